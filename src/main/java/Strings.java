/**
 * Holds the game's texts as sets of strings indexed by position. get returns entry nString from
 * the first set only, so the second set is never read. Other classes rely on fixed indices: 2 for
 * High scores, 4 for How to play, 25 and 26 for the name form, and 33 for the rules text.
 */
public final class Strings {
    /**
     * Both sets hold the same 34 entries in the same order; adding or removing an entry shifts
     * every later index and changes what callers receive.
     */
    private static final String[][] table = new String[][] {
        {
            "Resume",
            "New game",
            "High scores",
            "Game controls",
            "How to play",
            "Credits",
            "Quit",
            "Loading, please wait...",
            "Presents",
            "Level",
            "Game Over",
            "You Win",
            "Level Completed",
            "Press Fire to Start",
            "Controls",
            "Keys",
            "Actions",
            "Move up",
            "Move down",
            "Move left",
            "Move right",
            "Select or Fire",
            "Menu",
            "Pause",
            "Paused",
            "Enter your name",
            "OK",
            "Actions",
            "Score",
            "Sound On",
            "Sound Off",
            "Highscore",
            "Time Bomb",
            "The object of the game is to get three stars in a straight row, vertically, horizontally, or diagonally.\nAt the same time, use the stars to block your opponent.\n"
        }
        ,
        {
            "Resume",
            "New game",
            "High scores",
            "Game controls",
            "How to play",
            "Credits",
            "Quit",
            "Loading, please wait...",
            "Presents",
            "Level",
            "Game Over",
            "You Win",
            "Level Completed",
            "Press Fire to Start",
            "Controls",
            "Keys",
            "Actions",
            "Move up",
            "Move down",
            "Move left",
            "Move right",
            "Select or Fire",
            "Menu",
            "Pause",
            "Paused",
            "Enter your name",
            "OK",
            "Actions",
            "Score",
            "Sound On",
            "Sound Off",
            "Highscore",
            "Time Bomb",
            "The object of the game is to get three stars in a straight row, vertically, horizontally, or diagonally.\nAt the same time, use the stars to block your opponent.\n"
        }
    };

    /**
     * An index outside 0..33 throws ArrayIndexOutOfBoundsException.
     */
    public static String get(int nString) {
        return table[0][nString];
    }
}
