import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in a headless MicroEmulator, presses its keys and reads what the
 * game holds by reflection. Every wait polls with a generous time-out.
 */
final class GameDriver {
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, MENU = Canvas.KEY_STAR,
            PAUSE = Canvas.KEY_POUND;

    interface Condition {
        boolean holds() throws Exception;
    }

    static TicTacBoomMIDlet midlet;
    static GameScreen screen;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TicTacBoomMIDlet"});
        midlet = (TicTacBoomMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) get(midlet, "canvas");
    }

    /** Ends the MIDlet as the Quit item does and waits until destroyApp has run. */
    static void quit() throws Exception {
        midlet.quitting = true;
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() throws Exception {
                return get(screen, "gameThread") == null;
            }
        });
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return ((Integer) get(screen, "state")).intValue();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    static void waitForState(final int wanted) throws Exception {
        waitFor("state " + wanted, new Condition() {
            public boolean holds() throws Exception {
                return state() == wanted;
            }
        });
    }

    /** Waits until the game loop has run the given number of frames. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            final Object last = get(screen, "lastTime");
            waitFor("a frame", new Condition() {
                public boolean holds() throws Exception {
                    return !last.equals(get(screen, "lastTime"));
                }
            });
        }
    }

    /** Holds the key for a few frames, then lets it go. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        frames(3);
        screen.keyReleased(keyCode);
        frames(3);
    }

    /** From the title: Fire, the name typed into the form, then OK back to the menu screen. */
    static void enterName(String name) throws Exception {
        waitForState(GameScreen.TITLE);
        final Object form = get(screen, "nameForm");
        final Display display = Display.getDisplay(midlet);
        press(FIRE);
        waitFor("the name form", new Condition() {
            public boolean holds() {
                return display.getCurrent() == form;
            }
        });
        ((TextField) get(form, "nameField")).setString(name);
        ((NameEntryForm) form).commandAction((Command) get(form, "okCommand"), (NameEntryForm) form);
        waitForState(GameScreen.MENU);
        waitFor("the game screen", new Condition() {
            public boolean holds() {
                return display.getCurrent() == screen;
            }
        });
    }

    /** Moves the menu selection to the item and fires it. */
    static void choose(int item) throws Exception {
        Object menu = get(screen, "menu");
        for (int i = 0; i < 8 && ((Integer) get(menu, "selected")).intValue() != item; i++)
            press(DOWN);
        press(FIRE);
    }

    /** New game from the menu, through the level banner into play. */
    static void newGame() throws Exception {
        choose(1);
        waitForState(GameScreen.READY);
        waitForState(GameScreen.PLAYING);
    }

    /** Makes every random move of the computer take the given cell. */
    static void computerPicks(final int offset) throws Exception {
        set(screen, "random", new Random() {
            public int nextInt() {
                return offset;
            }
        });
    }

    static int level() throws Exception {
        return ((Integer) get(screen, "level")).intValue();
    }

    static long remaining() throws Exception {
        return ((Long) get(screen, "remainingMillis")).longValue();
    }

    static BlinkingSprite cell(int offset) throws Exception {
        return ((BlinkingSprite[][]) get(screen, "cells"))[offset / 3][offset % 3];
    }

    /** Moves the cursor to each cell in turn, down and right only, and fires there. */
    static void mark(int... offsets) throws Exception {
        for (int offset : offsets) {
            for (int i = 0; i < 3 && ((Character) get(screen, "cursorRow")).charValue() != offset / 3; i++)
                press(DOWN);
            for (int i = 0; i < 3 && ((Character) get(screen, "cursorCol")).charValue() != offset % 3; i++)
                press(RIGHT);
            press(FIRE);
        }
    }
}
