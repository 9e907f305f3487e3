/*
 * Plays a 15-frame strip once: start shows frame 0, and update moves on one frame each time more
 * than 16 ms has built up, hiding the sprite after the last frame. isDone then reports the
 * finished run until reset clears started.
 */
import javax.microedition.lcdui.Image;

final class TimedBlinker extends BasicSprite {
	private boolean started;

	public TimedBlinker(GameScreen canvas, Image img) {
		super();

		this.canvas = canvas;

		setPosition(0, 0);
		setImage(img);

		setElapsed(0);
		setFrameDelay(2 * 8);

		setVisible(false);

		setRows(1);
		setColumns(15);
		setRow(0);
		setColumn(0);
		setVisible(false);

		reset();
	}

	public final void reset() {
		setRow(0);
		setColumn(0);

		elapsed = 0;
		started = false;

		setVisible(false);
	}

	public final boolean isStarted() {
		return started;
	}

	/**
	 * started is set by start, so this is true only once a started run has played through and
	 * hidden itself.
	 */
	public final boolean isDone() {
		if (isStarted() && !this.isVisible())
			return true;
		return false;
	}

	public final void start() {
		elapsed = 0;
		column = 0;
		started = true;

		setVisible(true);
	}

	public final void update(long timeElapsed) {
		super.update(timeElapsed);

		if (started) {
			elapsed += timeElapsed;

			// Example: at 10 ms per update, elapsed reaches 20 on the second update and the frame
			// advances.
			if (elapsed > this.frameDelay) {
				int next = column + 1;

				// elapsed is not cleared here, so every later update takes this branch again and
				// keeps the sprite hidden.
				if (next >= columns) {
					setVisible(false);
					return;
				}

				column = next;
				elapsed = 0;
			}
		}
	}
};
