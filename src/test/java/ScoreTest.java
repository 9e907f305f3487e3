import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ScoreTest {
    @Test
    public void aWonLevelEntersTheTableAndTheRecordStore() throws Exception {
        GameDriver.start();
        GameDriver.enterName("Ann");
        GameDriver.newGame();
        // The computer's only random move takes cell 2.
        GameDriver.computerPicks(2);
        // Centre, then random 2, then a block at 7 leave 0-3-6 open.
        GameDriver.mark(0, 8, 6, 3);
        GameDriver.waitForState(GameScreen.READY);
        GameDriver.waitForState(GameScreen.PLAYING);
        // Level 2: after blocking at 2 the computer completes 2-4-6.
        GameDriver.mark(0, 1, 5);
        GameDriver.waitForState(GameScreen.GAME_OVER);
        // After Game Over the table stays up until the player presses Fire.
        GameDriver.waitForState(GameScreen.HIGH_SCORES);
        GameDriver.frames(10);
        assertEquals(GameScreen.HIGH_SCORES, GameDriver.state());
        HighScores stored = new HighScores((NameEntryForm) GameDriver.get(GameDriver.screen, "nameForm"),
                176, 208, Font.getDefaultFont());
        ScoreEntry first = (ScoreEntry) ((Vector) GameDriver.get(stored, "scores")).elementAt(0);
        assertEquals("Ann 1", first.name + " " + first.score);
    }
}
