/*
 * Checks the game's rules directly on a second GameScreen built on the running MIDlet's display
 * but never started. Its resources come from calling loadResources by reflection, and private
 * methods such as checkWin, findLine and computerMove are called through GameDriver.call. The
 * high-score tests build tables against the ttb.hsc record store, set the form's player name by
 * reflection, and read each table's scores vector. The board and form are static and shared, so
 * the board tests clear all nine cells through marks before setting up each position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** The rules the jobs rest on, on a second game screen that is loaded but never started. */
public class RulesTest {
    /**
     * The eight winning lines of the 3x3 board as cell offsets: rows, then columns, then the two
     * diagonals.
     */
    private static final int[][] LINES = {
        {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}
    };
    /**
     * What a table holds when no scores could be read: six Noname rows with 0.
     */
    private static final String EMPTY_TABLE = "Noname 0, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0";

    private static GameScreen board;
    private static NameEntryForm form;

    @BeforeClass
    public static void loadABoard() throws Exception {
        GameDriver.start();
        // The screen is built and its resources are loaded, but it is not started, so its rules
        // are checked by direct calls instead of key presses.
        board = new GameScreen(GameDriver.midlet, Display.getDisplay(GameDriver.midlet));
        GameDriver.call(board, "loadResources");
        // HighScores is built with this form, and submit sets the form's player name before each
        // score is submitted.
        form = (NameEntryForm) GameDriver.get(board, "nameForm");
    }

    private static HighScores emptyTable() throws Exception {
        // Deleting the store first gives each new table a clean start; a store that does not exist
        // yet is ignored.
        try {
            RecordStore.deleteRecordStore("ttb.hsc");
        } catch (RecordStoreNotFoundException e) {
        }
        return new HighScores(form, 176, 208, Font.getDefaultFont());
    }

    private static void submit(HighScores table, String name, int score) throws Exception {
        // Sets the name the table will record without going through the form's text field.
        GameDriver.set(form, "playerName", name);
        table.submitScore(score);
    }

    private static String rows(HighScores table) throws Exception {
        StringBuffer rows = new StringBuffer();
        Vector scores = (Vector) GameDriver.get(table, "scores");
        for (int i = 0; i < scores.size(); i++) {
            ScoreEntry entry = (ScoreEntry) scores.elementAt(i);
            // Each row is written as a name and a score, joined by commas, so a whole table can be
            // compared as one string.
            rows.append(i == 0 ? "" : ", ").append(entry.name).append(' ').append(entry.score);
        }
        return rows.toString();
    }

    @Test
    public void listedPlayerMatchedIgnoringCaseKeepsOnlyTheirBest() throws Exception {
        HighScores table = emptyTable();
        // Names match without regard to case: ANN's 3 is below Ann's 5 and is dropped, while ann's
        // 7 replaces the row and takes its spelling.
        submit(table, "Ann", 5);
        submit(table, "ANN", 3);
        assertEquals("Ann 5, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0", rows(table));
        submit(table, "ann", 7);
        assertEquals("ann 7, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0", rows(table));
    }

    @Test
    public void newcomerMustBeatTheLastEntryAndEqualScoresKeepTheirOrder() throws Exception {
        HighScores table = emptyTable();
        String[] names = {"A", "B", "C", "D", "E", "F"};
        for (int i = 0; i < names.length; i++)
            submit(table, names[i], 60 - 10 * i);
        // Tie's 10 only equals F's last score, so it stays out; H's 40 goes after C's equal 40 and
        // pushes F off the end.
        submit(table, "Tie", 10);
        submit(table, "H", 40);
        assertEquals("A 60, B 50, C 40, H 40, D 30, E 20", rows(table));
    }

    @Test
    public void emptyOrUnreadableStoreGivesSixPlaceholderRows() throws Exception {
        assertEquals(EMPTY_TABLE, rows(emptyTable()));
        // With a valid name-and-score record followed by a record that is not one, a new table
        // must show only placeholders, without the valid record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Ann");
        out.writeInt(5);
        RecordStore store = RecordStore.openRecordStore("ttb.hsc", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.addRecord(new byte[] {0, 3, 'B'}, 0, 3);
        store.closeRecordStore();
        assertEquals(EMPTY_TABLE, rows(new HighScores(form, 176, 208, Font.getDefaultFont())));
    }

    @Test
    public void aStoreThatFailsToOpenGivesPlaceholderRowsAndASaveThatKeepsTheTable() throws Exception {
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        final RecordStoreManager manager = emulator.getRecordStoreManager();
        // From here every openRecordStore call through the emulator throws
        // RecordStoreFullException, and every other call goes to the saved manager.
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
            RecordStoreManager.class.getClassLoader(), new Class[] {RecordStoreManager.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("openRecordStore"))
                        throw new RecordStoreFullException();
                    return method.invoke(manager, args);
                }
            }));
        // The finally block puts the real manager back, so later tests that share the emulator can
        // open stores again.
        try {
            HighScores table = new HighScores(form, 176, 208, Font.getDefaultFont());
            assertEquals(EMPTY_TABLE, rows(table));
            // Even though the save cannot open the store, the table in memory keeps the submitted
            // row.
            submit(table, "Ann", 5);
            table.saveScores();
            assertEquals("Ann 5, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0", rows(table));
        } finally {
            emulator.setRecordStoreManager(manager);
        }
    }

    @Test
    public void framesRefuseZeroOrTooManyRowsAndColumns() {
        // For a 4x2 image, columns must be from 1 to the width 4 and rows from 1 to the height 2;
        // a refused count leaves the frame 4 wide, while 4 columns make each frame 1 wide.
        BasicSprite sprite = new BasicSprite();
        sprite.setImage(Image.createImage(4, 2));
        assertFalse(sprite.setColumns(0));
        assertFalse(sprite.setColumns(5));
        assertEquals(4, sprite.getFrameWidth());
        assertTrue(sprite.setColumns(4));
        assertEquals(1, sprite.getFrameWidth());
        assertFalse(sprite.setRows(0));
        assertFalse(sprite.setRows(3));
        assertTrue(sprite.setRows(2));
        assertEquals(1, sprite.getFrameHeight());
    }

    @Test
    public void setColumnChangesOnlyToAnotherColumnInRange() {
        BasicSprite sprite = new BasicSprite();
        sprite.setImage(Image.createImage(4, 2));
        sprite.setColumns(4);
        // setColumn returns true only when the column changes: 2 again is refused, and 4 and -1
        // lie outside 0 to 3, so the column stays 2.
        assertTrue(sprite.setColumn(2));
        assertFalse(sprite.setColumn(2));
        sprite.setColumn(4);
        sprite.setColumn(-1);
        assertEquals(2, sprite.getColumn());
    }

    @Test
    public void timedBlinkerRunsItsFifteenFramesOnceThenHidesAndIsDone() {
        // Over fifteen updates of 17 ms, the blinker stays visible through the first 14 and ends
        // on column 14; the fifteenth makes it done, and further updates keep it done.
        TimedBlinker bomb = new TimedBlinker(board, board.explodeImage);
        assertFalse(bomb.isDone());
        bomb.start();
        for (int i = 0; i < 14; i++) {
            assertTrue(bomb.isVisible());
            bomb.update(17);
        }
        assertEquals(14, bomb.getColumn());
        assertFalse(bomb.isDone());
        bomb.update(17);
        assertTrue(bomb.isDone());
        bomb.update(17);
        assertTrue(bomb.isDone());
    }

    @Test
    public void blinkingSpriteAlternatesPhasesAndStopsVisible() {
        // While running, 300 ms updates give hidden, hidden, shown, shown, hidden, so the phase
        // flips every second update; once stopped, the sprite is visible even after a 600 ms
        // update.
        BlinkingSprite sprite = new BlinkingSprite(board, board.itemsImage);
        sprite.setRunning(true);
        boolean[] expected = {false, false, true, true, false};
        for (int i = 0; i < expected.length; i++) {
            sprite.update(300);
            assertEquals("update " + i, expected[i], sprite.isVisible());
        }
        sprite.setRunning(false);
        sprite.update(600);
        assertTrue(sprite.isVisible());
    }

    private static BlinkingSprite cell(int offset) throws Exception {
        return ((BlinkingSprite[][]) GameDriver.get(board, "cells"))[offset / 3][offset % 3];
    }

    /** Clears the board, then marks the cells for owner 0 and owner 1. */
    private static void marks(int[] player, int[] computer) throws Exception {
        // All nine cells are reset first, so only the given offsets are taken, and each mark is
        // made visible as a placed piece.
        for (int i = 0; i < 9; i++)
            cell(i).reset();
        int[][] owners = {player, computer};
        for (int owner = 0; owner < 2; owner++) {
            for (int i = 0; i < owners[owner].length; i++) {
                cell(owners[owner][i]).setOwner(owner);
                cell(owners[owner][i]).setVisible(true);
            }
        }
    }

    @Test
    public void checkWinFindsEveryCompleteLineOfEitherSide() throws Exception {
        // For each line, three player cells give 0 and three computer cells give 1; the two ends
        // for the player with the middle for the computer give -1, meaning no winner.
        for (int i = 0; i < LINES.length; i++) {
            marks(LINES[i], new int[0]);
            assertEquals(0, GameDriver.call(board, "checkWin"));
            marks(new int[0], LINES[i]);
            assertEquals(1, GameDriver.call(board, "checkWin"));
            marks(new int[] {LINES[i][0], LINES[i][2]}, new int[] {LINES[i][1]});
            assertEquals(-1, GameDriver.call(board, "checkWin"));
        }
    }

    @Test
    public void findLineGivesTheFreeCellOfAnyTwoInALine() throws Exception {
        for (int i = 0; i < LINES.length; i++) {
            for (int free = 0; free < 3; free++) {
                int[] two = {LINES[i][(free + 1) % 3], LINES[i][(free + 2) % 3]};
                marks(two, new int[0]);
                assertEquals(LINES[i][free], GameDriver.call(board, "findLine", "X"));
                assertEquals(-1, GameDriver.call(board, "findLine", "O"));
                marks(new int[0], two);
                assertEquals(LINES[i][free], GameDriver.call(board, "findLine", "O"));
            }
        }
    }

    @Test
    public void computerCompletesItsLineThenBlocksThenTakesTheCentreThenAFreeCell() throws Exception {
        // In order: 0-1 against 6-7 lets the computer win at 8, 0-1 against 5 makes it block at 2,
        // a lone 0 leaves it the centre 4, and the player's centre sends it to a random cell.
        int[][][] boards = {
            {{0, 1}, {6, 7}}, {{0, 1}, {5}}, {{0}, {}}, {{4}, {}}
        };
        int[] answers = {8, 2, 4, 5};
        // Random moves try the taken centre first, then cell 5.
        GameDriver.set(board, "random", new Random() {
            private int calls = 0;

            public int nextInt() {
                return calls++ == 0 ? 4 : 5;
            }
        });
        // The boards are set up in order, and the counter of the shared random carries over from
        // one to the next.
        for (int i = 0; i < boards.length; i++) {
            marks(boards[i][0], boards[i][1]);
            GameDriver.call(board, "computerMove");
            assertTrue(cell(answers[i]).isTaken());
            assertEquals(1, cell(answers[i]).getOwner());
        }
    }
}
