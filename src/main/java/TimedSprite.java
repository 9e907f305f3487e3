/*
 * Loops a four-frame strip forever, advancing one column each time more than 60 ms has built up
 * and wrapping from the last frame back to 0, whether visible or not.
 */
import javax.microedition.lcdui.Image;

final class TimedSprite extends SpriteFrames { // Cyclic animation repeating all frames every time

	public TimedSprite() {
		super();
		
		rows = 1;
		columns = 1;

		row = 0;
		column = 0;

		frameHeight = 1;
		frameWidth = 1;
	}

	public TimedSprite(GameScreen canvas, Image img) {
		super();

		this.canvas = canvas;

		setPosition(0, 0);
		setImage(img);

		setElapsed(0);
		setFrameDelay(60);

		setVisible(false);

		setRows(1);
		setColumns(4);
		setRow(0);
		setColumn(0);
		setVisible(true);
	}

	public final void update(long timeElapsed) {
		super.update(timeElapsed);

		elapsed = elapsed + timeElapsed;

		if (elapsed > this.frameDelay) {
			column++;

			if (column == columns) {
				column = 0;
			}

			// Time beyond the delay is dropped: with 25 ms steps, the frame advances at 75 ms and
			// the count restarts from 0.
			elapsed = 0;
		}
	}
}
