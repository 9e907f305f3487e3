/*
 * MIDlet entry point that builds the game canvas in its constructor and shows and starts it on the
 * first startApp; later startApp calls return early, so resuming does not restart the game.
 * destroyApp stops the canvas, and quit also tells the platform the MIDlet has finished.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TicTacBoomMIDlet extends MIDlet {
	private GameScreen canvas = null;
	private boolean started = false;

    public boolean quitting = false;
    
	public TicTacBoomMIDlet() {
		started = false;
        quitting = false;
		canvas = new GameScreen(this, Display.getDisplay(this));
	}

	protected void startApp() throws MIDletStateChangeException {
		if (started) {
			return;
		}

		started = true;
        quitting = false;
        
		Display.getDisplay(this).setCurrent(canvas);
		
        canvas.start();
	}

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
        }
	}

	final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Loads /name.png from the root of the resources; on failure it prints a message and returns
	 * null.
	 */
	protected static Image loadImage(String sName) {
		Image image = null;
		try {
			image = Image.createImage("/" + sName + ".png");
		} catch (IOException ex) {
			System.out.println("Image " + sName + " could not be loaded.");
		}

		return image;
	}
}
