/**
 * Single-frame sprite whose update adds nothing beyond the base class.
 */
class BasicSprite extends SpriteFrames {

	public BasicSprite() {
		super();

		rows = 1;
		columns = 1;

		row = 0;
		column = 0;

		frameHeight = 1;
		frameWidth = 1;
	}

	public void update(long nTimeElapsed) {
		super.update(nTimeElapsed);
	}
}
