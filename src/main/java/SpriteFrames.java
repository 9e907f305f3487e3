/*
 * Sprite whose image is a grid of equal frames, rows by columns, where row and column pick the
 * frame drawn. setImage must come before setRows or setColumns, because those divide the image
 * size; they leave the setting unchanged when the count is below one or the frames would be under
 * one pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteFrames extends Sprite { // Multiple frames sprite class
	protected int rows = 1;
	protected int columns = 1;

	protected int row = 0;
	protected int column = 0;

	protected int frameHeight = 1;
	protected int frameWidth = 1;

	public SpriteFrames() {
		super();
	}

	public final void setImage(Image img) {
		image = img;
		frameHeight = image.getHeight();
		frameWidth = image.getWidth();
	}

	public final int getColumn() {
		return column;
	}

	public final int getFrameHeight() {
		return frameHeight;
	}

	public final int getFrameWidth() {
		return frameWidth;
	}

	public final boolean setRows(int nRows) {
		if (nRows < 1)
			return false;

		// Example: a 30-pixel-high image with 3 rows gives 10-pixel frames, while 40 rows would
		// give 0 and is refused.
		int nFrameHeight = (image.getHeight() / nRows);
		if (nFrameHeight < 1)
			return false;

		rows = nRows;
		row = 0;
		frameHeight = nFrameHeight;
		return true;
	}

	public final boolean setColumns(int nCols) {
		if (nCols < 1)
			return false;

		int nFrameWidth = (image.getWidth() / nCols);
		if (nFrameWidth < 1)
			return false;

		columns = nCols;
		column = 0;
		frameWidth = nFrameWidth;
		return true;
	}

	public final boolean setRow(int nRow) {
		if ((nRow >= rows) || (nRow < 0))
			return false;

		// Asking for the current row also returns false, so false does not always mean an invalid
		// index.
		if (nRow == row)
			return false;

		row = nRow;
		return true;
	}

	public final boolean setColumn(int nColumn) {
		if ((nColumn >= columns) || (nColumn < 0))
			return false;

		if (nColumn == column)
			return false;

		column = nColumn;
		return true;
	}

	public void update(long timeElapsed) {
		super.update(timeElapsed);
	}

	public final void paint(Graphics g) {
		if (isVisible() == false)
			return;

		// Clipping to one frame and shifting the image by column frame widths and row frame
		// heights shows only the chosen frame; afterwards the clip is widened back to the whole
		// canvas.
		g.setClip(x, y, getFrameWidth(), getFrameHeight());
		g.drawImage(image, x - (getFrameWidth() * column), y - (getFrameHeight() * row), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
}
