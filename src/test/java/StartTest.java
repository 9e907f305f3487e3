/*
 * Starts the MIDlet and records each change of GameScreen state until the title appears, then
 * expects the publisher logo, the developer logo and the intro, in that order, with no key
 * pressed.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void passesTheLogosAndPresentsByItselfAndReachesTheTitle() throws Exception {
        GameDriver.start();
        final List<Integer> seen = new ArrayList<Integer>();
        GameDriver.waitFor("the title", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                int state = GameDriver.state();
                // Only changes are recorded, so a state seen over many polls appears once; subList
                // then drops anything before the publisher logo.
                if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
                    seen.add(state);
                return state == GameScreen.TITLE;
            }
        });
        assertEquals("[" + GameScreen.PUBLISHER_LOGO + ", " + GameScreen.DEVELOPER_LOGO + ", "
                + GameScreen.INTRO + ", " + GameScreen.TITLE + "]", seen.subList(seen.indexOf(GameScreen.PUBLISHER_LOGO), seen.size()).toString());
    }
}
