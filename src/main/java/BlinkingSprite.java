/*
 * Board cell mark with two frames, 0 for the player and 1 for the computer, where being visible
 * means the cell is taken. While running, update blinks it: hidden first, then shown, switching
 * after each stretch of more than 500 ms. Stopping the blink leaves it shown.
 */
import javax.microedition.lcdui.Image;

final class BlinkingSprite extends SpriteFrames {

	private boolean	flag;
	
	private boolean running;
	private boolean phase;
	
	private long	phaseElapsed;

	public BlinkingSprite(GameScreen canvas, Image img) {
		super();

		this.canvas = canvas;

		setPosition(0, 0);
		setImage(img);

		setElapsed(0);
		setFrameDelay(20);
		setFlag(false);

		setRows(1);
		setColumns(2);
		setRow(0);
		setColumn(0);

		setRunning(false);
	}

	public final void reset() {
		setRunning(false);
		
		// setRunning(false) shows the sprite, so the setVisible(false) below must come after it to
		// leave the cell empty.
		elapsed = 0;
		setFlag(false);
		setVisible(false);
		setRow(0);
		setColumn(0);
	}

	public final void update(long timeElapsed) {
		super.update(timeElapsed);
		
		// This runs even while hidden, because the base update's early return only ends that
		// method; without this, the hidden phase could never end.
		if(running) {
            if (phase) {
                setVisible(true);
                
                phaseElapsed += timeElapsed;
                if (phaseElapsed > 500) {
                    phaseElapsed = 0;
                    phase = false;
                }
            } else {
                setVisible(false);
                
                phaseElapsed += timeElapsed;
                if (phaseElapsed > 500) {
                    phaseElapsed = 0;
                    phase = true;
                }
            }
		}
	}

    final void setRunning(boolean run) {
        running = run;
        phaseElapsed = 0;
        if (running) {
            phase = false;
        }
        else
            setVisible(true);
    }

	private void setFlag(boolean fc) {
		flag = fc;
		if (flag)
			column = 16;
	}

	public final boolean isFrameOne() {
		// While blinking, a cell in its hidden phase reads as neither frame and as not taken.
		if (isVisible() && getColumn() == 1)
			return true;
		return false;
	}

	public final boolean isFrameZero() {
		if (isVisible() && getColumn() == 0)
			return true;
		return false;
	}

	/**
	 * The owner is the frame shown: 0 is the player's mark and 1 the computer's.
	 */
	public final void setOwner(int owner) {
		setColumn(owner);
	}

	public final int getOwner() {
		return getColumn();
	}

	/**
	 * A cell is taken while it shows a mark; reset hides it again.
	 */
	public final boolean isTaken() {
		return isVisible();
	}
}
