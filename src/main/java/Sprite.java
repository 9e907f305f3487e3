/*
 * Base sprite state: canvas, position, visibility, and an elapsed counter with a frame delay in
 * milliseconds that subclasses use to time their frames.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
	protected GameScreen canvas;
	
	protected int x, y;

	protected boolean visible;

	protected long elapsed;
	protected long frameDelay;

	protected Image image;

	public Sprite() {
		super();
		
	    canvas = null;
        y = 0;
		x = 0;
		image = null;
		visible = true;
		elapsed = 0;
		frameDelay = 15;
	}

	public final void setElapsed(long ms) {
		elapsed = ms;
	}

	public final void setFrameDelay(long ms) {
		frameDelay = ms;
	}

	public final void setVisible(boolean vis) {
		visible = vis;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setX(int n) {
		x = n;
	}

	public final void setY(int n) {
		y = n;
	}

	public final void setPosition(int nX, int nY) {
		setX(nX);
		setY(nY);
	}

	public void update(long timeElapsed) {
		// A hidden sprite stops here, but the return only ends this method, so subclass code after
		// super.update still runs.
		if (isVisible() == false)
			return;
	}
}
