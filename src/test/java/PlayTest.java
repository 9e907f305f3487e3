/*
 * Plays through the game screen with GameDriver. Each test starts a new MIDlet at the menu, starts
 * a game, and checks the level, countdown, cells, cursor and state after key presses. Where the
 * computer's answer matters, computerPicks fixes its random cell, so each sequence of marks leads
 * to the board described beside it. Cells are numbered 0 to 8 row by row: offset / 3 is the row
 * and offset % 3 is the column. Owner 0 is the player and owner 1 is the computer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of a game in progress, each from a fresh start with a named player at the menu. */
public class PlayTest {
    @Before
    public void startAtTheMenu() throws Exception {
        GameDriver.start();
        GameDriver.enterName("Ann");
    }

    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    @Test
    public void newGameShowsTheLevelOneBannerThenCountsDown() throws Exception {
        // Level 1 shows its banner in READY with 20000 ms on the clock, and the countdown drops
        // only once PLAYING has run some frames.
        GameDriver.choose(1);
        GameDriver.waitForState(GameScreen.READY);
        assertEquals(1, GameDriver.level());
        assertEquals(20000, GameDriver.remaining());
        GameDriver.waitForState(GameScreen.PLAYING);
        GameDriver.frames(5);
        assertTrue(GameDriver.remaining() < 20000);
    }

    @Test
    public void cursorWrapsFireMarksAFreeCellOnlyAndTheComputerAnswers() throws Exception {
        GameDriver.newGame();
        // The cursor starts in the centre, so two LEFTs move the column 1 to 0 and then wrap it to
        // 2, two UPs do the same to the row, and the cursor ends on cell 8.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals("2 2", (int) (Character) GameDriver.get(GameDriver.screen, "cursorRow") + " "
                + (int) (Character) GameDriver.get(GameDriver.screen, "cursorCol"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.cell(8).getOwner());
        // With no line to complete or block, the computer takes the centre.
        assertTrue(GameDriver.cell(4).isTaken());
        assertEquals(1, GameDriver.cell(4).getOwner());
        // Firing on the computer's centre changes nothing: the owner stays 1, and movesLeft is 7
        // after two marks out of nine.
        GameDriver.mark(4);
        assertEquals(1, GameDriver.cell(4).getOwner());
        assertEquals(7, ((Integer) GameDriver.get(GameDriver.screen, "movesLeft")).intValue());
        // 6 and 8 threaten 7, which the computer blocks.
        GameDriver.mark(6);
        assertTrue(GameDriver.cell(7).isTaken());
        assertEquals(1, GameDriver.cell(7).getOwner());
    }

    @Test
    public void playersLinesCompleteEachLevelThenYouWinTheCreditsAndTheScores() throws Exception {
        // Starting times for levels 1 to 5; after level n is completed, times[n] is what level n +
        // 1 must show.
        final long[] times = {20000, 15000, 10000, 5000, 3000};
        GameDriver.newGame();
        GameDriver.computerPicks(2);
        for (int level = 1; level <= 5; level++) {
            // Centre, then random 2, then a block at 7 leave 0-3-6 open.
            GameDriver.mark(0, 8, 6, 3);
            // Every won level passes through LEVEL_COMPLETE; below level 5 the next banner must
            // show the next level number and its time.
            GameDriver.waitForState(GameScreen.LEVEL_COMPLETE);
            if (level < 5) {
                GameDriver.waitForState(GameScreen.READY);
                assertEquals(level + 1, GameDriver.level());
                assertEquals(times[level], GameDriver.remaining());
                GameDriver.waitForState(GameScreen.PLAYING);
            }
        }
        GameDriver.waitForState(GameScreen.CREDITS);
        // After five won levels the score is 15, and Fire during the credits leads to the
        // high-score table.
        assertEquals(15, GameDriver.screen.score);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(GameScreen.HIGH_SCORES);
    }

    @Test
    public void computersLineIsGameOverThenTheMenuForAPlayerNotInTheTable() throws Exception {
        GameDriver.newGame();
        GameDriver.computerPicks(2);
        // The computer blocks at 2, then completes 2-4-6.
        GameDriver.mark(0, 1, 5);
        // Cell 6 belonging to the computer completes its diagonal 2-4-6.
        assertEquals(1, GameDriver.cell(6).getOwner());
        GameDriver.waitForState(GameScreen.GAME_OVER);
        GameDriver.waitForState(GameScreen.MENU);
        // This player has no place in the table, so Game Over goes back to the menu, where the
        // first item is hidden again.
        assertFalse(((Menu) GameDriver.get(GameDriver.screen, "menu")).showFirstItem);
    }

    @Test
    public void bombAtZeroHidesTheBoardAndEndsInGameOver() throws Exception {
        GameDriver.newGame();
        GameDriver.mark(4);
        final TimedBlinker bomb = (TimedBlinker) GameDriver.get(GameDriver.screen, "bomb");
        // Cutting remainingMillis to 100 brings the countdown to zero within a few frames, which
        // must start the bomb.
        GameDriver.set(GameDriver.screen, "remainingMillis", Long.valueOf(100));
        GameDriver.waitFor("the bomb", new GameDriver.Condition() {
            public boolean holds() {
                return bomb.isStarted();
            }
        });
        GameDriver.waitForState(GameScreen.GAME_OVER);
        // When the bomb animation is done the game is over, and all nine cells are hidden.
        assertTrue(bomb.isDone());
        for (int i = 0; i < 9; i++)
            assertFalse(GameDriver.cell(i).isVisible());
    }

    @Test
    public void fullBoardWithNoLineStartsANewBoardAtTheSameLevelWithoutTheBanner() throws Exception {
        GameDriver.newGame();
        GameDriver.computerPicks(7);
        // Centre, random 7, then blocks at 2 and 3; the player's fifth mark fills the board.
        GameDriver.mark(0, 8, 1, 6, 5);
        // A full board with no line keeps the state at PLAYING and the level at 1, clears every
        // cell, and skips the READY banner.
        assertEquals(GameScreen.PLAYING, GameDriver.state());
        assertEquals(1, GameDriver.level());
        for (int i = 0; i < 9; i++)
            assertFalse(GameDriver.cell(i).isTaken());
    }

    @Test
    public void pauseStopsTheCountdownAndTheMovesUntilPressedAgain() throws Exception {
        GameDriver.newGame();
        // While paused, LEFT leaves the cursor in its centre column and the countdown holds
        // exactly; a second PAUSE lets it fall again.
        GameDriver.press(GameDriver.PAUSE);
        long left = GameDriver.remaining();
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, (int) (Character) GameDriver.get(GameDriver.screen, "cursorCol"));
        assertEquals(left, GameDriver.remaining());
        GameDriver.press(GameDriver.PAUSE);
        GameDriver.frames(5);
        assertTrue(GameDriver.remaining() < left);
    }

    @Test
    public void inGameMenuOpensOnResumeWhichReturnsToTheGame() throws Exception {
        GameDriver.newGame();
        GameDriver.mark(4);
        // UP moves the cursor to row 0 before the menu opens, so the checks after resuming show
        // that both the board and the cursor were kept.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.MENU);
        Menu menu = (Menu) GameDriver.get(GameDriver.screen, "menu");
        assertEquals(GameScreen.MENU, GameDriver.state());
        assertTrue(menu.showFirstItem);
        assertEquals(0, menu.selected);
        // In a game the menu opens with item 0 shown and selected, and Fire on it returns to
        // PLAYING.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(GameScreen.PLAYING, GameDriver.state());
        assertEquals(0, GameDriver.cell(4).getOwner());
        assertEquals(0, (int) (Character) GameDriver.get(GameDriver.screen, "cursorRow"));
    }
}
