/*
 * Drives the title and menu of a running MIDlet in a headless MicroEmulator through GameDriver.
 * Each test starts a new MIDlet, answers the name form so it sits at the menu, presses keys, and
 * then checks the screen's state, menu fields or display by reflection. Every wait polls until a
 * condition holds rather than sleeping for a fixed time. Items are picked by index with
 * GameDriver.choose, so the indices used here must follow the menu's item order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the title and the menu, each from a fresh start with a named player at the menu. */
public class MenuTest {
    /**
     * Runs before every test, so each one begins from a newly started MIDlet whose name form has
     * been answered and whose screen is back at MENU.
     */
    @Before
    public void startAtTheMenu() throws Exception {
        GameDriver.start();
        GameDriver.enterName("Ann");
    }

    /**
     * Waits for the game thread to be gone, so no loop left from one test is still running when
     * the next test starts.
     */
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    private static Menu menu() throws Exception {
        return (Menu) GameDriver.get(GameDriver.screen, "menu");
    }

    /** The item opens its screen, and Fire there returns to the menu. */
    private static void showsUntilFire(int item, int state) throws Exception {
        GameDriver.choose(item);
        GameDriver.waitForState(state);
        // The ten extra frames check that the screen stays in its state on its own and leaves only
        // when Fire is pressed.
        GameDriver.frames(10);
        assertEquals(state, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(GameScreen.MENU);
    }

    @Test
    public void nameFormOkReturnsToTheMenuWithTheNameAndAnEmptyOneIsPlayer() throws Exception {
        // The name typed during setup is what getName returns.
        NameEntryForm form = (NameEntryForm) GameDriver.get(GameDriver.screen, "nameForm");
        assertEquals("Ann", form.getName());
        ((TextField) GameDriver.get(form, "nameField")).setString("");
        // OK on an empty field falls back to the default name Player.
        form.commandAction((Command) GameDriver.get(form, "okCommand"), form);
        assertEquals("Player", form.getName());
    }

    @Test
    public void menuOutsideAGameSkipsResumeStartsAtNewGameAndWraps() throws Exception {
        // Outside a game the first item is hidden, so the selection starts at 1; UP from 1 wraps
        // to 7, the last item, and DOWN from 7 wraps back to 1, passing over 0.
        assertFalse(menu().showFirstItem);
        assertEquals(1, menu().selected);
        GameDriver.press(GameDriver.UP);
        assertEquals(7, menu().selected);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, menu().selected);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(GameScreen.READY);
    }

    @Test
    public void soundItemSwitchesItsLabelAndEffectsAreSkippedWhileOff() throws Exception {
        // The test keeps the label array itself, so later reads show the labels as the game
        // rewrites them in that same array.
        String[] items = (String[]) GameDriver.get(GameDriver.screen, "menuItems");
        GameDriver.choose(2);
        assertEquals("Sound Off", items[2]);
        // A MIDI player from the bgm.mid resource is set as the select sound, so its state shows
        // whether the effect was played after a move.
        Player effect = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
        GameDriver.screen.selectSound = effect;
        GameDriver.newGame();
        // With every random pick fixed at cell 0, marking the centre is a known move; with sound
        // off the effect must not reach STARTED.
        GameDriver.computerPicks(0);
        GameDriver.mark(4);
        assertNotEquals(Player.STARTED, effect.getState());
        // MENU during play opens the menu with item 0 shown, so item 2 turns the sound back on and
        // item 0 returns to the same game, where marking cell 5 must start the effect.
        GameDriver.press(GameDriver.MENU);
        GameDriver.choose(2);
        assertEquals("Sound On", items[2]);
        GameDriver.choose(0);
        GameDriver.mark(5);
        assertEquals(Player.STARTED, effect.getState());
    }

    @Test
    public void highScoresShowTheTableUntilFire() throws Exception {
        showsUntilFire(3, GameScreen.HIGH_SCORES);
    }

    @Test
    public void gameControlsShowTheKeyHelpUntilFire() throws Exception {
        showsUntilFire(4, GameScreen.HELP);
    }

    @Test
    public void howToPlayShowsItsTextInAnAlert() throws Exception {
        // Item 5 shows an Alert rather than changing the game state, so the test waits on the
        // display's current screen and compares the alert's text with string 33.
        GameDriver.choose(5);
        final Display display = Display.getDisplay(GameDriver.midlet);
        GameDriver.waitFor("the alert", new GameDriver.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Alert;
            }
        });
        assertEquals(Strings.get(33), ((Alert) display.getCurrent()).getString());
    }

    @Test
    public void creditsScrollUntilFire() throws Exception {
        GameDriver.choose(6);
        GameDriver.waitForState(GameScreen.CREDITS);
        // A smaller creditsY after five frames shows the credits moving up the screen while the
        // state stays CREDITS.
        int y = ((Integer) GameDriver.get(GameDriver.screen, "creditsY")).intValue();
        GameDriver.frames(5);
        assertTrue(((Integer) GameDriver.get(GameDriver.screen, "creditsY")).intValue() < y);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(GameScreen.MENU);
    }

    @Test
    public void quitDestroysTheMidlet() throws Exception {
        // UP from New Game wraps the selection to item 7, the last item.
        GameDriver.press(GameDriver.UP);
        // Fire without waiting for frames after it: the game loop ends.
        GameDriver.screen.keyPressed(GameDriver.FIRE);
        // The release is still sent to the screen; the test then waits until the bridge reports a
        // different current MIDlet.
        GameDriver.frames(3);
        GameDriver.screen.keyReleased(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to be destroyed", new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GameDriver.midlet;
            }
        });
    }
}
