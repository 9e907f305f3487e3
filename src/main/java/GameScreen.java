import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The commandAction method is empty, so registered commands have no effect; all input arrives
 * through the key callbacks.
 */
final class GameScreen extends Canvas implements CommandListener, Runnable {

    private Image buffer;
    private final TicTacBoomMIDlet midlet;
    private final Display display;
    /**
     * Volatile so the loop in run sees stop() setting this to null and exits at its next check.
     */
    private volatile Thread gameThread;
    /**
     * Target frame length. Frames shorter than this are padded by a wait, so at most about 50
     * frames run per second.
     */
    private static final int FRAME_DELAY = 20; // ms per frame
    /**
     * Set by start and reset by startGameOver and startLevelComplete, so the next frameDelta is
     * measured from that moment.
     */
    private long lastTime;          // time of the last frame in ms
    /**
     * Added to every running timer and to the countdown. Frames are never padded upward, so one
     * slow frame can add a large step at once.
     */
    private long frameDelta;        // time since last repaint in ms

    // States
    public static final int LOADING = 0;
    public static final int PUBLISHER_LOGO = 1;
    public static final int DEVELOPER_LOGO = 2;
    public static final int INTRO = 3;
    public static final int TITLE = 4;
    public static final int MENU = 5;
    public static final int READY = 6;
    public static final int PLAYING = 7;
    public static final int GAME_OVER = 8;
    public static final int LEVEL_COMPLETE = 9;
    public static final int HELP = 10;
    public static final int CREDITS = 11;
    public static final int HIGH_SCORES = 12;
    /**
     * One of the int constants above. It selects the branch in both update and paint.
     */
    private int state = LOADING;
    /**
     * Saved when the menu key opens the menu, and restored when the menu's Resume action runs.
     */
    public int lastState = LOADING;
    private boolean paused = false;
    /**
     * Latch for the pause key. It is set on the first frame the key is held and cleared only once
     * the key is up.
     */
    private boolean pauseKeyDown = false;
    
    // Images
    public Image background,
            developerLogo,
            titleImage,
            publisherLogo,
            menuBackground,
            selectorImage,
            itemsImage,
            explodeImage;
    private Font smallFont, mediumFont, boldFont;
    
    // For the computer's random moves
    private Random random;
    
    // Timer variables
    private long stateTimer = 0;
    /**
     * Counts the publisher logo time. Unlike the other timers, it is never set back to zero.
     */
    private long logoTimer = 0;
    /**
     * Time spent on the READY message. After 3000 ms it is reset, and play starts.
     */
    private long messageTimer = 0;
    /**
     * Time on the level-complete message. At 3000 ms it moves to the next level or to the credits.
     */
    private long levelCompleteTimer = 0;
    private long gameOverTimer = 0;
    private long introTimer = 0;
    /**
     * Drives a 500 ms on/off toggle of blinkOn. The title prompt and the pause text share it.
     */
    private long blinkTimer = 0;
    private boolean blinkOn = true;
    
    // Input menu
    private String[] menuItems = {
            Strings.get(0), 
            Strings.get(1), 
            Strings.get(29), 
            Strings.get(2),
            Strings.get(3), 
            Strings.get(4), 
            Strings.get(5),
            Strings.get(6)
        };
    /**
     * Built in loadResources with this menuItems array, so it is null until start() has run.
     */
    private Menu menu;

    // Music & sounds
    public MidiPlayer music;
    /**
     * Controls both the background music and the effect sounds, because playSound returns early
     * when it is false.
     */
    private boolean musicOn = true;
    public Player selectSound, explodeSound;

    /**
     * Y of the first credit line. It falls by one pixel per painted credits frame.
     */
    private int creditsY;

    // High scores
    private HighScores highScores;
    private NameEntryForm nameForm;
    /**
     * True only after the player completes a line. It decides whether leaving the credits offers
     * the high-score screen.
     */
    private boolean levelCompleted = false;
    public BoundedValue sparkle;

    // Game variables
    public Rect gridRect = new Rect(0, 33, 176, 209);
    public int score;
    private int level;
    private boolean gameInProgress;
    /**
     * One latch for each of left, right, up, down and fire. A held key acts once per press, not
     * once per frame.
     */
    private boolean[] directionHeld = new boolean[5];
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Countdown per move for levels 1 to 5, indexed by level minus one. Level 3, for example,
     * gives 10000 ms.
     */
    private int[] levelTimes = {
        20 * 1000,
        15 * 1000,
        10 * 1000,
         5 * 1000,
         3 * 1000
    };
    /**
     * Countdown for the current move. Each player placement resets it to the level's full time,
     * and it is clamped at zero once it runs out.
     */
    private long remainingMillis;
    /**
     * Cursor column 0 to 2, held in a char and used directly as an array index. cursorRow works
     * the same way.
     */
    private char cursorCol;
    private char cursorRow;
    private TimedSprite cursor;
    /**
     * Indexed [row][col]. cell(offset) maps a 0-8 offset to it row by row.
     */
    private BlinkingSprite[][] cells;
    private TimedBlinker bomb;
    /**
     * Counts down from 9 by one for each placed mark from either side. When it reaches zero
     * without a line, the turn restarts.
     */
    private int movesLeft;

    // Keys
    public boolean[] keysHeld = new boolean[7];
    /**
     * Set on release and cleared on the next press. Screens that wait for fire consume it and also
     * clear it when they open, so an earlier release cannot skip them.
     */
    public boolean[] keysReleased = new boolean[7];

    // Indices into the key state arrays
    private static final int MENU_KEY = 0;
    private static final int PAUSE_KEY = 1;
    private static final int LEFT_KEY = 2;
    private static final int RIGHT_KEY = 3;
    static final int UP_KEY = 4;
    static final int DOWN_KEY = 5;
    static final int FIRE_KEY = 6;

    // ======== Implements Canvas::Canvas ================================
    public GameScreen(TicTacBoomMIDlet aMidlet, Display display) {
        // Only basic fields are set here. Images, sounds, the grid, menu and high scores are
        // created later in loadResources, which start() calls.
        cursorCol = 0;
        cursorRow = 0;
        gameInProgress = false;
        paused = false;
        movesLeft = 9;
        state = LOADING;
        score = 0;

        // Full-screen mode must be set before the size is read, because getWidth and getHeight
        // feed the centring offsets computed later.
        setFullScreenMode(true);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
        // Requests an early paint while state is LOADING. The buffer is still null, so paint shows
        // a black screen with the loading text.
        repaint();
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_LARGE);

        midlet = aMidlet;
        this.display = display;
        buffer = null;
        frameDelta = 0;
        random = new Random();
    }


    // ======== Private methods ======================================

    // Create and initialize the grid of cells
    private void createGrid() {

        // Each cell is 57 px apart. For example, row 1, col 2 sits at gridRect.left+114,
        // gridRect.top+57.
        cells = new BlinkingSprite[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                cells[row][col] = new BlinkingSprite(this, itemsImage);
                cells[row][col].setPosition(
                    gridRect.left + col * 57, gridRect.top + row * 57);
                cells[row][col].reset();
            }
        }
        // The cursor and the bomb are created once here. startLevel and restartTurn only reset and
        // reposition them.
        cursor = new TimedSprite(this, selectorImage);
        bomb = new TimedBlinker(this, explodeImage);
    }

    // Load all game resources
    private void loadResources() {

        musicOn = true;
        // Music starts during loading. showTitleScreen later switches it to looping.
        music = new MidiPlayer();
        music.play("bgm.mid");

        // Load the special effects
        explodeSound = createPlayer("/explode.wav", "audio/x-wav");
        selectSound = createPlayer("/select.wav", "audio/x-wav");

        // Load images
        publisherLogo = TicTacBoomMIDlet.loadImage("xingmobile");
        developerLogo = TicTacBoomMIDlet.loadImage("condetsoft");
        titleImage = TicTacBoomMIDlet.loadImage("title");
        background = TicTacBoomMIDlet.loadImage("bkg");
        menuBackground = TicTacBoomMIDlet.loadImage("menu_bkg");
        selectorImage = TicTacBoomMIDlet.loadImage("selector");
        itemsImage = TicTacBoomMIDlet.loadImage("items");
        explodeImage = TicTacBoomMIDlet.loadImage("explode");

        // Get the buffer ready for drawing
        createBuffer(getWidth(), getHeight());

        // Calculate the grid offset
        offsetX = (getWidth() - 176) / 2;
        offsetY = (getHeight() - 208) / 2;

        // Shift the game area to match that of the device
        gridRect.left += offsetX;
        gridRect.top += offsetY;
        gridRect.right += offsetX;
        gridRect.bottom += offsetY;

        sparkle = new BoundedValue(offsetX + 6, offsetY + 6, 30, 6,
            255, 255, 255, 255, 0, 0, 3);

        createGrid();
        // The menu gets a rectangle covering the whole canvas, not just the 176x208 area.
        menu = new Menu(menuItems, 8, new Rect(0, 0, getWidth(), getHeight()),
            smallFont);
        nameForm = new NameEntryForm(display, this);
        highScores = new HighScores(nameForm, getWidth(), getHeight(), smallFont);
        // Clears the press latches so a key held during loading is treated as a fresh press.
        for (int i = 0; i < 5; i++)
            directionHeld[i] = false;

    }

    // Create the off-screen buffer
    private void createBuffer(int width, int height) {
        // The off-screen image is the size of the whole canvas and filled black, so drawBuffer
        // clears every frame to black.
        buffer = Image.createImage(width, height);
        Graphics g = buffer.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
    }

    // ======== Start/stop ==========================================
    public final synchronized void start() {
        // Resources load on the calling thread before the game thread exists, so run and paint can
        // use them without null checks.
        loadResources();
        gameThread = new Thread(this);
        // Set just before the thread starts, so the first frameDelta is only the startup delay.
        lastTime = System.currentTimeMillis();
        gameThread.start();
    }
    public final synchronized void stop() {
        // The run loop compares itself with this field and ends on its next pass once it no longer
        // matches.
        gameThread = null;
    }

    // ======== Implements Runnable ==================================
    public final void run() {
        try {
            final Thread currentThread = Thread.currentThread();
            // LOADING lasts only until the thread begins. After that, the intro sequence starts
            // with the publisher logo.
            state = PUBLISHER_LOGO;
            long newTime;
            // Stops on stop(), or when the menu's Quit action sets midlet.quitting.
            while ((currentThread == gameThread) && (currentThread != null) && !midlet.quitting) {
                // Calculate how much time has passed
                newTime = System.currentTimeMillis();
                frameDelta = newTime - lastTime;
                // Don't overcalculate
                if (frameDelta == 0) {
                    // Skips a frame that lasted zero ms, because a zero delta would advance
                    // nothing. The loop polls the clock again without waiting.
                    continue;
                }
                lastTime = newTime;
                update();
                // serviceRepaints blocks until paint has run, so the state changes made inside
                // paint are done before the next update.
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                // Example: a 12 ms frame waits 8 ms so it fills the 20 ms target. A frame of 20 ms
                // or more only yields.
                if (frameDelta < FRAME_DELAY) {
                    synchronized (this) {
                        this.wait(FRAME_DELAY - frameDelta);
                    }
                } else {
                    // Give other threads a chance to work
                    if (currentThread != null) {
                        Thread.yield();
                    }
                }
            }
            // Reached only when the loop ends normally. An interrupt during wait skips this
            // cleanup and the quit call.
            music.close();
            if (midlet != null) {
                midlet.quit();
            }
        } catch (InterruptedException ie) {
        }
    } // End run

    // ======== Show double-buffered content ==============================
    private void drawBuffer(Graphics g) {
        // Before createBuffer runs, the screen is simply filled black instead.
        if (buffer == null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ======== Implements Canvas::paint ================================
    public final void paint(Graphics g) {
        // Besides drawing, several cases add frameDelta to their timers and change state. Each
        // paint therefore advances the intro, READY, game-over and level-complete screens.
        switch (state) {
            case LOADING:
                drawBuffer(g);
                drawCenteredText(g, Strings.get(7), smallFont);
                break;
            case PUBLISHER_LOGO:
                drawBuffer(g);
                g.setColor(0xffffff);
                // Fills a white 176x208 panel behind the publisher logo, placed at the centring
                // offsets.
                g.fillRect(offsetX, offsetY, 176, 208);
                drawCentered(g, publisherLogo);
                logoTimer += frameDelta;
                // Moves on after more than 1000 ms. DEVELOPER_LOGO then counts its own 1000 ms
                // with stateTimer.
                if (logoTimer > 1000) {
                    state = DEVELOPER_LOGO;
                    stateTimer = 0;
                }
                break;
            case DEVELOPER_LOGO:
                drawBuffer(g);
                drawMenuBackground(g);
                drawCentered(g, developerLogo);
                stateTimer += frameDelta;
                if (stateTimer > 1000) {
                    state = INTRO;
                    stateTimer = 0;
                }
                break;
            case INTRO:
                drawBuffer(g);
                drawMenuBackground(g);
                drawCenteredText(g, Strings.get(8), mediumFont);
                introTimer += frameDelta;
                if (introTimer > 1000) {
                    showTitleScreen();
                    introTimer = 0;
                }
                break;
            case TITLE:
                drawBuffer(g);
                drawTitle(g);
                break;
            case HELP:
                drawBuffer(g);
                drawMenuBackground(g);
                drawKeyHelp(g);
                break;
            case CREDITS:
                drawBuffer(g);
                drawMenuBackground(g);
                drawCentered(g, developerLogo);
                drawCredits(g);
                drawLetterbox(g);
                break;
            case MENU:
                drawBuffer(g);
                drawMenuBackground(g);
                menu.paint(g);
                break;
            case HIGH_SCORES:
                drawBuffer(g);
                drawMenuBackground(g);
                highScores.draw(g);
                break;
            case READY:
                drawBuffer(g);
                drawMenuBackground(g);
                // Shows the READY text with the level number appended after a space. After 3000
                // ms, showPlay starts the round.
                drawCenteredText(g, Strings.get(9) + " " + level, mediumFont);
                messageTimer += frameDelta;
                if (messageTimer > 3000) {
                    messageTimer = 0;
                    showPlay();
                }
                break;
            case PLAYING:
                drawGame(g);
                break;
            case GAME_OVER:
                drawGame(g);
                // While paused, the overlay text is hidden and the 3000 ms wait does not advance.
                if (!paused) {
                    drawCenteredText(g, Strings.get(10), boldFont);
                    gameOverTimer += frameDelta;
                    if (gameOverTimer > 3000) {
                        gameOverTimer = 0;
                        // After 3000 ms, the high-score screen appears only when findPlayerIndex
                        // returns an index; -1 goes straight to the menu.
                        if (highScores.findPlayerIndex() != -1) {
                            showResult();
                        } else {
                            showMenu();
                        }
                    }
                }
                break;
            case LEVEL_COMPLETE:
                drawGame(g);
                if (!paused) {
                    drawCenteredText(g,
                        (level == 5) ? Strings.get(11) : Strings.get(12), 
                            boldFont);
                    levelCompleteTimer += frameDelta;
                    if (levelCompleteTimer > 3000) {
                        levelCompleteTimer = 0;
                        if (level == 5) {
                            gameInProgress = false;
                            showCreditsScroll();
                        } else {
                            startLevel(level + 1);
                        }
                    }
                }
                break;
        }
    } // End of paint

    /**
     * Clears a stale fire release, so the title waits for a new press. It also switches the music
     * to looping.
     */
    private void showTitleScreen() {
        blinkTimer = 0;
        blinkOn = true;
        // Without this, a fire release left over from the intro would pass the title on its first
        // update.
        keysReleased[FIRE_KEY] = false;
        music.loop(true);
        state = TITLE;
    }

    private void showKeyHelp() {
        state = HELP;
    }

    private void showResult() {
        keysReleased[FIRE_KEY] = false;
        state = HIGH_SCORES;
    }

    // Draw the title
    private void drawTitle(Graphics g) {
        // Centres the title image on the full canvas. The prompt text goes 197 px down the design
        // area, below the title.
        final int x = (getWidth() - titleImage.getWidth()) / 2;
        final int y = (getHeight() - titleImage.getHeight()) / 2;
        g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (blinkOn) {
            drawOutlinedText(g, Strings.get(13), smallFont, 
                getWidth() / 2, 197 + offsetY);
        }
        blinkTimer += frameDelta;
        if (blinkTimer > 500) {
            // Toggles every 500 ms, so the prompt is visible for half of each second.
            blinkOn = !blinkOn;
            blinkTimer = 0;
        }
    }

    // Draws the given text alternately at the centre
    private void drawBlinkText(Graphics g, String text, Font font) {
        // Uses the same timer and flag as drawTitle. Each caller starts the blink with
        // blinkTimer=0 and blinkOn=true.
        if (blinkOn) {
            drawCenteredText(g, text, font);
        }
        blinkTimer += frameDelta;
        if (blinkTimer > 500) {
            blinkOn = !blinkOn;
            blinkTimer = 0;
        }
    }

    // Draw the given image at the center of the screen
    private void drawCentered(Graphics g, Image image) {
        // Centres on the full canvas, not the 176x208 area. On most screens both give the same
        // centre, because the area is itself centred.
        g.drawImage(image, (getWidth() - image.getWidth()) / 2,
            (getHeight() - image.getHeight()) / 2, 
                Graphics.TOP | Graphics.LEFT);
    }

    // Draw the given text horizontally & vertically centered on the given point
    private static void drawOutlinedText(Graphics g, String text, Font font,
            int x, int y) {
        // Adjust horizontal offset based on width of text
        final int xadj = font.stringWidth(text) / 2;
        // Adjust vertical offset based on height of text
        final int yadj = font.getHeight() / 2;
        // Example: a 60 px wide, 14 px tall string at (88, 14) starts at (58, 7).
        final int newX = x - xadj;
        final int newY = y - yadj;
        g.setFont(font);
        g.setColor(0x202020);
        // Two dark copies offset by 0 and 2 px, with a white copy between them at 1 px, give white
        // text with a dark edge. Drawing the white copy last keeps it on top.
        g.drawString(text, newX, newY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x202020);
        g.drawString(text, newX + 2, newY + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(text, newX + 1, newY + 1, Graphics.TOP | Graphics.LEFT);
    }

    // Draw the given string centered in the middle of the screen
    private void drawCenteredText(Graphics g, String text, Font font) {
        // Uses the same three-pass dark and white drawing as drawOutlinedText, but centres on the
        // whole canvas instead of a given point.
        int midX = (getWidth() - font.stringWidth(text)) / 2;
        int midY = (getHeight() - font.getHeight()) / 2;
        g.setFont(font);
        g.setColor(0x202020);
        g.drawString(text, midX, midY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x202020);
        g.drawString(text, midX + 2, midY + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(text, midX + 1, midY + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCredits(Graphics g) {
        final String[] credits = {
            "Tic Tac Boom!", "Version 1.0", "",
            "Design & Programming",
            "Alex Doe", "", "Arts", "Alex Doe", "",
            "Thanks to", "Sam Roe & Kim Poe"
        };
        // Full height of the credits block: lines times font height plus 3 px between lines. With
        // 11 lines and a 14 px font that is 154 + 30 = 184.
        int blockHeight = credits.length * smallFont.getHeight() + (3 * (credits.length - 1));
        // Each line is 3 px below the previous line's height. The loop advances y even for skipped
        // lines, so spacing stays fixed.
        int y = creditsY;
        g.setFont(smallFont);
        for (int i = 0; i < credits.length; i++) {
            // Draws only lines whose top lies within the 208 px design area: below its top minus
            // one line height, and at or above its bottom.
            if (y > offsetY - smallFont.getHeight() && y <= offsetY + 208) {
                int midX = (getWidth() - smallFont.stringWidth(credits[i])) / 2;
                g.setColor(0x404040);
                g.drawString(credits[i], midX, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(credits[i], midX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            y += smallFont.getHeight() + 3;
        }
        // Scrolls one pixel per painted frame, so speed depends on frame rate. Once the whole
        // block has left the top, it restarts from the bottom of the canvas.
        creditsY--;
        if (creditsY <= -blockHeight) {
            creditsY = getHeight();
        }
    }

    private void drawKeyHelp(Graphics g) {
        final String KEY_HELP_TITLE = Strings.get(14);
        // The first entry comes from Strings. The rest are keypad labels; the same keys are mapped
        // in keyPressed.
        final String[] KEY_NAMES = {
            Strings.get(15),
            "2", "8", "4", "6", "5", "*", "#"
        };
        final String[] KEY_DESCS = {
            Strings.get(27),
            Strings.get(17), Strings.get(18), Strings.get(19), Strings.get(20), Strings.get(21),
            Strings.get(22), Strings.get(23)
        };
        // Centres a block of 8 entries plus 3 extra line heights and 10 px. With a 14 px font on a
        // 208 px canvas, that is (208 - 164) / 2 = 22.
        int startY = (getHeight()
            - (smallFont.getHeight() * (KEY_NAMES.length + 3) + 10)) / 2;
        int startX;
        int x, y;

        g.setFont(smallFont);

        // Center the title horizontally
        startX = (getWidth() - smallFont.stringWidth(KEY_HELP_TITLE)) / 2;
        y = startY;
        g.setColor(0x808080);
        g.drawString(KEY_HELP_TITLE, startX, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(KEY_HELP_TITLE, startX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        // Leaves one empty line under the title, then steps down with 1 px gaps, as in the loop
        // below.
        y = startY + smallFont.getHeight();
        y += smallFont.getHeight() + 1;

        // Let the longest string determine the starting horizontal offset
        startX = (getWidth()
                - smallFont.stringWidth(Strings.get(15) + "   " + KEY_DESCS[5])) / 2;
        // The description column starts after the first key name plus three spaces, so it lines up
        // for every row.
        x = startX + smallFont.stringWidth(Strings.get(15) + "   ");
        for (int i = 0; i < KEY_NAMES.length; i++) {
            g.setColor(0x808080);
            g.drawString(KEY_NAMES[i], startX, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(KEY_NAMES[i], startX + 1, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(0x808080);
            g.drawString(KEY_DESCS[i], x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(KEY_DESCS[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            y += smallFont.getHeight() + 1;
        }
    }

    // Start the given level
    private void startLevel(int aLevel) {
        // Level must be 1 to 5, because it indexes levelTimes directly.
        level = aLevel;
        paused = false;
        gameInProgress = true;
        // Only a fresh game from level 1 clears the score. Later levels keep adding to it.
        if (level == 1) {
            score = 0;
        }
        sparkle.setValue(3);
        levelCompleted = false;
        messageTimer = 0;
        // Every level starts with a cleared board, a reset bomb centred in gridRect and the cursor
        // in the centre cell. The round then waits in READY.
        remainingMillis = levelTimes[level - 1];
        movesLeft = 9;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                cells[row][col].reset();
            }
        }
        bomb.reset();
        bomb.setPosition(
            gridRect.left + (gridRect.width() - bomb.getFrameWidth()) / 2,
            gridRect.top + (gridRect.height() - bomb.getFrameHeight()) / 2);
        cursorCol = 1;
        cursorRow = 1;
        state = READY;
    }

    // Restart the turn
    private void restartTurn() {
        // Restarts the round after a full board with no line, without changing level or score and
        // without the READY message.
        remainingMillis = levelTimes[level - 1];
        movesLeft = 9;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                cells[row][col].reset();
            }
        }
        bomb.reset();
        bomb.setPosition(
           gridRect.left + (gridRect.width() - bomb.getFrameWidth()) / 2,
           gridRect.top + (gridRect.height() - bomb.getFrameHeight()) / 2);
        cursorCol = 1;
        cursorRow = 1;
        showPlay();
    }

    // Show the play screen
    private void showPlay() {
        state = PLAYING;
    }

    // Return a random index based on the given count
    private int randomIndex(int aLimit) {
        // The remainder can be negative. Math.abs folds it into 0 to aLimit-1; for example, -17 %
        // 9 = -8 gives 8.
        return Math.abs(random.nextInt() % aLimit);
    }

    /**
     * Clearing gameInProgress hides the menu's Resume item. The score is submitted and saved
     * before the game-over message appears.
     */
    private void startGameOver() {
        gameInProgress = false;
        highScores.submitScore(score);
        highScores.saveScores();
        gameOverTimer = 0;
        // Restarts frame timing, so time spent saving is not counted in the 3000 ms game-over
        // delay.
        lastTime = System.currentTimeMillis();
        state = GAME_OVER;
    }

    private void showCreditsScroll() {
        // Credits start just below the bottom of the canvas and scroll up into view.
        creditsY = getHeight();
        keysReleased[FIRE_KEY] = false;
        state = CREDITS;
    }

    private void startLevelComplete() {
        // Also set when a level is won before level 5. It stays set until startLevel clears it, so
        // credits opened from the menu may still offer the scores.
        levelCompleted = true;
        highScores.submitScore(score);
        highScores.saveScores();
        levelCompleteTimer = 0;
        // Same reset for the 3000 ms delay in LEVEL_COMPLETE.
        lastTime = System.currentTimeMillis();
        state = LEVEL_COMPLETE;
    }

    // Update the grid
    private void update() {
        // Handles screens that wait only for a fire release. Each one consumes the release and
        // returns, so nothing else runs that frame.
        if (state == TITLE) { // Waiting for fire
            if (keysReleased[FIRE_KEY]) {
                keysReleased[FIRE_KEY] = false;
                // Hands the display to the name entry form. This canvas stops being the current
                // screen, and the thread keeps looping.
                display.setCurrent(nameForm);
                return;
            }
        } else if (state == HIGH_SCORES) { // Waiting to leave the high scores
            if (keysReleased[FIRE_KEY]) {
                keysReleased[FIRE_KEY] = false;
                showMenu();
                return;
            }
        } else if (state == HELP) {
            if (keysReleased[FIRE_KEY]) {
                keysReleased[FIRE_KEY] = false;
                showMenu();
                return;
            }
        } else if (state == CREDITS) {
            if (keysReleased[FIRE_KEY]) {
                keysReleased[FIRE_KEY] = false;
                // levelCompleted is set only by startLevelComplete, so scores are offered here only
                // after a round the player won.
                if (levelCompleted && highScores.findPlayerIndex() != -1) {
                    showResult();
                } else {
                    showMenu();
                }
                return;
            }
        } else {
            // While the menu is open, all input goes to the menu object. The menu and pause keys
            // below are not checked.
            if (state == MENU) {
                menu.handleInput(this);
                return;
            }
            // On the next frame state is MENU, so this check is not reached again. lastState keeps
            // the state from before the menu.
            if (keysHeld[MENU_KEY]) {
                lastState = state;
                showMenu();
            }
            if (keysHeld[PAUSE_KEY]) {
                // pauseKeyDown latches the pause key, so holding it toggles pause once instead of
                // every frame.
                if (!pauseKeyDown) {
                    pauseKeyDown = true;
                    paused = !paused;
                    // Pausing stops the music. Unpausing restarts it only when sound is switched
                    // on.
                    if (paused) {
                        blinkTimer = 0;
                        blinkOn = true;
                        music.stop();
                    } else if (musicOn) {
                        music.loop(true);
                    }
                }
            } else {
                pauseKeyDown = false;
            }
            // Runs for every state not handled above. It returns at once unless the game is
            // PLAYING and not paused.
            handleInput();
        }
    } // End update

    private void handleInput() {
        // Cursor and placement input count only during live play, so READY, GAME_OVER and
        // LEVEL_COMPLETE ignore them.
        if (state != PLAYING || paused) {
            return;
        }
        // The direction keys move the selection square
        if (keysHeld[LEFT_KEY]) { // Left
            if (!directionHeld[0]) {
                // Moves wrap around. Left from column 0 goes to column 2, and right from column 2
                // goes back to 0; rows work the same way.
                cursorCol = (char)((cursorCol == 0) ? 2 : cursorCol - 1);
                directionHeld[0] = true;
            }
        } else {
            directionHeld[0] = false;
        }
        if (keysHeld[RIGHT_KEY]) { // Right
            if (!directionHeld[1]) {
                cursorCol = (char)((cursorCol == 2) ? 0 : cursorCol + 1);
                directionHeld[1] = true;
            }
        } else {
            directionHeld[1] = false;
        }
        if (keysHeld[UP_KEY]) { // Up
            if (!directionHeld[2]) {
                cursorRow = (char)((cursorRow == 0) ? 2 : cursorRow - 1);
                directionHeld[2] = true;
            }
        } else {
            directionHeld[2] = false;
        }
        if (keysHeld[DOWN_KEY]) { // Down
            if (!directionHeld[3]) {
                cursorRow = (char)((cursorRow == 2) ? 0 : cursorRow + 1);
                directionHeld[3] = true;
            }
        } else {
            directionHeld[3] = false;
        }

        // Fire places our symbol on the selected square
        if (keysHeld[FIRE_KEY]) { // Fire
            if (!directionHeld[4]) {
                // Check if selected cell is free
                if (!cells[cursorRow][cursorCol].isTaken()) {
                    cells[cursorRow][cursorCol].setOwner(0); // Player
                    cells[cursorRow][cursorCol].setVisible(true);
                    // Each player placement resets the countdown to the level's full time, so the
                    // bomb limit applies per move.
                    remainingMillis = levelTimes[level - 1];
                    movesLeft--;
                    int win;
                    // checkWin returns -1 when no line is complete. A completed line has already
                    // changed state inside checkWin through winLine, so only the -1 case
                    // continues.
                    if (((win = checkWin()) != 0) && (win != 1)) {
                        // Nobody has won yet, the computer moves
                        if (movesLeft > 0) {
                            computerMove();
                            movesLeft--;
                            // Also ends the turn when the computer's move fills the board without
                            // a line.
                            if ((win = checkWin()) == -1) {
                                if (movesLeft <= 0) {
                                    restartTurn();
                                }
                            } 
                        } else {
                            restartTurn();
                        }
                    }
                    // The select sound plays for every accepted placement, even when that move
                    // ended the round.
                    playSound(selectSound);
                }
                directionHeld[4] = true;
            }
        } else {
            directionHeld[4] = false;
        }
    }

    // If the actual screen is larger than our canvas, we add a black border,
    // or letterbox, around the canvas so that we do not have to re-calculate
    // anything regarding image positions etc.
    private void drawLetterbox(Graphics g) {
        // Only runs when the screen is larger than the 176x208 design area. It blacks out the
        // canvas outside that centred area.
        if ((getWidth() > 176) || (getHeight() > 208)) {
            final int right = offsetX + 176;
            final int bottom = offsetY + 208;
            g.setColor(0x000000);
            g.fillRect(0, 0, offsetX, getHeight()); // Left
            g.fillRect(right, 0, getWidth(), getHeight()); // Right
            g.fillRect(offsetX, 0, right, offsetY); // Top
            g.fillRect(offsetX, bottom, right, getHeight()); // Bottom
        }
    }

    // Draw the game
    private synchronized void drawGame(Graphics g) {
        // The bomb has finished while playing: the board is hidden and the round ends through
        // startGameOver. This runs inside paint, so the switch happens on the painting frame.
        if ((state == PLAYING) && !paused && bomb.isDone()) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                     cells[row][col].setVisible(false);
                }
            }
            startGameOver();
        }
        g.drawImage(background, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        // Update and draw the cells
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // While paused, cell animation stops, but the cells are still drawn.
                if (!paused) 
                    cells[row][col].update(frameDelta);
                cells[row][col].paint(g);
            }
        }
        if ((state == PLAYING) && !paused) {
            bomb.update(frameDelta);
        }
        bomb.paint(g);
        if ((state == PLAYING) && !paused) {
            // The cursor is drawn 1 px inside the 57 px cell. It is hidden outside live play and
            // while paused.
            cursor.setPosition(gridRect.left + cursorCol * 57 + 1,
                gridRect.top + cursorRow * 57 + 1);
            cursor.update(frameDelta);
            cursor.paint(g);
            // The countdown only runs while PLAYING and unpaused. When it reaches zero it is
            // clamped there, and the bomb is started once; the isStarted guard stops a restart on
            // later frames.
            remainingMillis -= frameDelta;
            if (remainingMillis < 0) {
                remainingMillis = 0;
                if (!bomb.isStarted()) {
                    bomb.start();
                    playSound(explodeSound);
                }
            }
        }

        // Whole seconds, shown as mm:ss. For example, 15500 ms becomes 15 s, shown as 00:15.
        long remainingSeconds = remainingMillis / 1000;
        String time = pad2(String.valueOf(
            (remainingSeconds % 3600) / 60)) + ":" +
            pad2(String.valueOf(
            (remainingSeconds % 3600) % 60));

        // Draw the remaining time
        drawOutlinedText(g, Strings.get(32) + ": " + time, 
            mediumFont, offsetX + 88, offsetY + 14);
        if (paused) {
            drawBlinkText(g, Strings.get(24), mediumFont);
        }
        drawLetterbox(g);
    }

    /**
     * Public so other screens can return to the menu. It resets the selection and clears stale
     * fire, up and down releases before showing it.
     */
    public final void showMenu() {
        // gameInProgress is true from startLevel until a round ends, and only then does the menu
        // show its first item, Resume.
        menu.showFirstItem = gameInProgress;
        menu.resetSelection();
        keysReleased[FIRE_KEY] = false;
        // Releases of up and down left from play would move the selection off its first item.
        keysReleased[UP_KEY] = false;
        keysReleased[DOWN_KEY] = false;
        state = MENU;
    }

    /**
     * Action numbers follow the order of menuItems: 0 resume, 1 new game, 2 sound toggle, 3
     * scores, 4 keys, 5 how to play, 6 credits, 7 quit.
     */
    public final void onMenuAction(int action) {
        switch (action) {
            case 0: // Return
                // Returns to the state saved when the menu key was pressed, with no timers or
                // board reset.
                state = lastState;
                break;
            case 1: // Start game
                startLevel(1);
                break;
            case 2: // Sound
                // Changes the label at index 2 of the shared menuItems array between two strings,
                // and starts or stops the music.
                musicOn = !musicOn;
                if (musicOn) {
                    menuItems[2] = Strings.get(29);
                    music.loop(true);
                } else {
                    menuItems[2] = Strings.get(30);
                    music.stop();
                }
                break;
            case 3: // High scores
                showResult();
                break;
            case 4: // Help
                showKeyHelp();
                break;
            case 5: // How to play
                MessageAlert.showAlert(display);
                break;
            case 6: // Credits
                showCreditsScroll();
                break;
            case 7: // Quit
                // Only raises the flag. The run loop sees it on its next check, closes the music
                // and calls midlet.quit.
                midlet.quitting = true;
                break;
        }
    }

    // ======== Implements CommandListener ============================
    public final void commandAction(Command c, Displayable d) {
    }

    // ======== Implements Canvas::keyPressed =========================
    public final void keyPressed(int keyCode) {
        // Game actions are checked first. On devices that map the keypad to game actions, the
        // digit keys arrive through this switch.
        final int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.FIRE:
                keysHeld[FIRE_KEY] = true;
                keysReleased[FIRE_KEY] = false;
                break;
            case Canvas.UP:
                keysHeld[UP_KEY] = true;
                keysReleased[UP_KEY] = false;
                break;
            case Canvas.LEFT:
                keysHeld[LEFT_KEY] = true;
                keysReleased[LEFT_KEY] = false;
                break;
            case Canvas.RIGHT:
                keysHeld[RIGHT_KEY] = true;
                keysReleased[RIGHT_KEY] = false;
                break;
            case Canvas.DOWN:
                keysHeld[DOWN_KEY] = true;
                keysReleased[DOWN_KEY] = false;
                break;
        }

        // Number keys only count when the key has no game action
        if (gameAction == 0) {
            switch (keyCode) {
                case KEY_NUM2:
                    keysHeld[UP_KEY] = true;
                    keysReleased[UP_KEY] = false;
                    break;
                case KEY_NUM8:
                    keysHeld[DOWN_KEY] = true;
                    keysReleased[DOWN_KEY] = false;
                    break;
                case KEY_NUM4:
                    keysHeld[LEFT_KEY] = true;
                    keysReleased[LEFT_KEY] = false;
                    break;
                case KEY_NUM6:
                    keysHeld[RIGHT_KEY] = true;
                    keysReleased[RIGHT_KEY] = false;
                    break;
                case KEY_NUM5:
                    keysHeld[FIRE_KEY] = true;
                    keysReleased[FIRE_KEY] = false;
                    break;
            }
        }

        // Star and pound are checked by key code regardless of game action. They open the menu and
        // toggle pause.
        if (keyCode == KEY_STAR) {
            keysHeld[MENU_KEY] = true;
            keysReleased[MENU_KEY] = false;
        } else if (keyCode == KEY_POUND) {
            keysHeld[PAUSE_KEY] = true;
            keysReleased[PAUSE_KEY] = false;
        }
    }

    // ======== Implements Canvas::keyReleased ===========================
    public final void keyReleased(int keyCode) {
        // Mirrors keyPressed. A release clears the held flag and records the release for the
        // screens that wait on fire.
        final int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.FIRE:
                keysHeld[FIRE_KEY] = false;
                keysReleased[FIRE_KEY] = true;
                break;
            case Canvas.UP:
                keysHeld[UP_KEY] = false;
                keysReleased[UP_KEY] = true;
                break;
            case Canvas.LEFT:
                keysHeld[LEFT_KEY] = false;
                keysReleased[LEFT_KEY] = true;
                break;
            case Canvas.RIGHT:
                keysHeld[RIGHT_KEY] = false;
                keysReleased[RIGHT_KEY] = true;
                break;
            case Canvas.DOWN:
                keysHeld[DOWN_KEY] = false;
                keysReleased[DOWN_KEY] = true;
                break;
        }

        // Number keys only count when the key has no game action
        if (gameAction == 0) {
            switch (keyCode) {
                case KEY_NUM2:
                    keysHeld[UP_KEY] = false;
                    keysReleased[UP_KEY] = true;
                    break;
                case KEY_NUM8:
                    keysHeld[DOWN_KEY] = false;
                    keysReleased[DOWN_KEY] = true;
                    break;
                case KEY_NUM4:
                    keysHeld[LEFT_KEY] = false;
                    keysReleased[LEFT_KEY] = true;
                    break;
                case KEY_NUM6:
                    keysHeld[RIGHT_KEY] = false;
                    keysReleased[RIGHT_KEY] = true;
                    break;
                case KEY_NUM5:
                    keysHeld[FIRE_KEY] = false;
                    keysReleased[FIRE_KEY] = true;
                    break;
            }
        }

        if (keyCode == KEY_STAR) {
            keysHeld[MENU_KEY] = false;
            keysReleased[MENU_KEY] = true;
        } else if (keyCode == KEY_POUND) {
            keysHeld[PAUSE_KEY] = false;
            keysReleased[PAUSE_KEY] = true;
        }
    }

    // Draws the menu background
    private void drawMenuBackground(Graphics g)
    {
        // Draws at the centring offsets. drawBuffer has already filled the rest of the canvas
        // black.
        g.drawImage(menuBackground, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // Build a player for the given filename and content type
    private Player createPlayer(String playerFile, String contentType) {
        // Returns null when the resource is missing or the player cannot be created. All three
        // exception types are swallowed here.
        Player result = null;
        InputStream stream;
        try {
            stream = getClass().getResourceAsStream(playerFile);
            result = Manager.createPlayer(stream, contentType);
            // Prefetching now, during loading, reduces the delay when the sound is first started.
            result.prefetch();
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (RuntimeException e) {
        }
        return result;
    }

    private void playSound(Player aPlayer) {
        // Effects follow the same on/off switch as the music.
        if (!musicOn) {
            return;
        }
        if (aPlayer != null) {
            try {
                // Stopping and rewinding first makes a sound that is still playing restart from
                // the beginning.
                aPlayer.stop();
                aPlayer.setMediaTime(0);
                aPlayer.start();
            } catch (MediaException ex) {
            }
        }
    }

    // Pad the given string with zeroes up to length 2
    private static String pad2(String s) {
        // One-digit values get a leading zero, so 7 becomes "07" and 15 stays as it is.
        return (s.length() < 2) ? "0" + s : s;
    }

    private BlinkingSprite cell(int aOffset) {
        // Offsets run row by row. For example, 7 is row 2, column 1.
        return cells[aOffset / 3][aOffset % 3];
    }

    /**
     * A player line (owner 0) goes through startLevelComplete into LEVEL_COMPLETE with
     * levelCompleted set. A computer line goes through startGameOver into GAME_OVER. Both paths
     * submit and save the score.
     */
    private void winLine(int c0, int c1, int c2, int owner) {
        // Both branches start the animation of the three winning cells. Only a player win adds
        // points, one per level number, so winning on level 3 adds 3.
        if (owner == 0) {// We won!
            cell(c0).setRunning(true);
            cell(c1).setRunning(true);
            cell(c2).setRunning(true);
            score += level;
            startLevelComplete();
        } else { // Computer won!
            cell(c0).setRunning(true);
            cell(c1).setRunning(true);
            cell(c2).setRunning(true);
            startGameOver();
        }
    }

    // Cells are numbered 0-8 row by row.
    // Return 0 for player won, 1 for computer won, -1 if no line is complete
    private int checkWin() {
        // Checks rows, then columns, then diagonals, and stops at the first complete line. The
        // owner of that line's first cell becomes the result.
        int result = -1;
        // Check horizontal lines
        if ((cell(0).getOwner() == cell(1).getOwner()) &&
            (cell(0).getOwner() == cell(2).getOwner()) &&
            (cell(0).isTaken()) &&
            (cell(1).isTaken()) &&
            (cell(2).isTaken())) {
            result = cell(0).getOwner();
            // Has side effects: winLine changes state right away, so callers must not treat this
            // method as a plain query.
            winLine(0, 1, 2, result);
        } else if ((cell(3).getOwner() == cell(4).getOwner()) &&
            (cell(3).getOwner() == cell(5).getOwner()) &&
            (cell(3).isTaken()) &&
            (cell(4).isTaken()) &&
            (cell(5).isTaken())) {
            result = cell(3).getOwner();
            winLine(3, 4, 5, result);
        } else if ((cell(6).getOwner() == cell(7).getOwner()) &&
            (cell(6).getOwner() == cell(8).getOwner()) &&
            (cell(6).isTaken()) &&
            (cell(7).isTaken()) &&
            (cell(8).isTaken())) {
            result = cell(6).getOwner();
            winLine(6, 7, 8, result);
        // Check vertical lines
        } else if ((cell(0).getOwner() == cell(3).getOwner()) &&
            (cell(0).getOwner() == cell(6).getOwner()) &&
            (cell(0).isTaken()) &&
            (cell(3).isTaken()) &&
            (cell(6).isTaken())) {
            result = cell(0).getOwner();
            winLine(0, 3, 6, result);
        } else if ((cell(1).getOwner() == cell(4).getOwner()) &&
            (cell(1).getOwner() == cell(7).getOwner()) &&
            (cell(1).isTaken()) &&
            (cell(4).isTaken()) &&
            (cell(7).isTaken())) {
            result = cell(1).getOwner();
            winLine(1, 4, 7, result);
        } else if ((cell(2).getOwner() == cell(5).getOwner()) &&
            (cell(2).getOwner() == cell(8).getOwner()) &&
            (cell(2).isTaken()) &&
            (cell(5).isTaken()) &&
            (cell(8).isTaken())) {
            result = cell(2).getOwner();
            winLine(2, 5, 8, result);
        // Check diagonals
        } else if ((cell(0).getOwner() == cell(4).getOwner()) &&
            (cell(0).getOwner() == cell(8).getOwner()) &&
            (cell(0).isTaken()) &&
            (cell(4).isTaken()) &&
            (cell(8).isTaken())) {
            result = cell(0).getOwner();
            winLine(0, 4, 8, result);
        } else if ((cell(2).getOwner() == cell(4).getOwner()) &&
            (cell(2).getOwner() == cell(6).getOwner()) &&
            (cell(2).isTaken()) &&
            (cell(4).isTaken()) &&
            (cell(6).isTaken())) {
            result = cell(2).getOwner();
            winLine(2, 4, 6, result);
        }
        return result;
    }

    private void computerMove() {
        // Tries, in this order: complete its own line, block the player's line, take the centre,
        // then any random free square.
        int offset = findOwnWin();
        if (offset == -1) {
            offset = findBlock();
        }
        if ((offset == -1) && !cell(4).isTaken()) {
            offset = 4;
        }
        if (offset == -1) {
            offset = randomFreeCell();
        }
        cell(offset).setOwner(1); // Computer
        cell(offset).setVisible(true);
    }

    private int findOwnWin() {
        return findLine("O");
    }

    private int findBlock() {
        return findLine("X");
    }

    // Return the free cell that completes a line in which the given side
    // already holds two cells, or -1 if there is none
    private int findLine(String owner) {
        int sum;
        int[] cellOwners = new int[9];
        for (int i = 0; i < 9; i++) {
            // Reads ownership from which animation frame the cell shows. One frame counts as -1,
            // the other as +1, and any other cell counts as 0.
            if (cell(i).isFrameOne())
                cellOwners[i] = -1;
            else if (cell(i).isFrameZero())
                cellOwners[i] = 1;
            else
                cellOwners[i] = 0;
        }
        // findOwnWin passes "O" and targets -2. Anything else targets 2. With values limited to
        // -1, 0 and 1, a sum of -2 or 2 means two cells of one kind and one empty.
        sum = (owner == "O") ? -2 : 2;
        if (cellOwners[0] + cellOwners[1] + cellOwners[2] == sum) {
            // Returns the empty cell of the first matching line. Lines are checked in the same
            // order as checkWin.
            if (cellOwners[0] == 0)
                return 0;
            if (cellOwners[1] == 0)
                return 1;
            return 2;
        } else if (cellOwners[3] + cellOwners[4] + cellOwners[5] == sum) {
            if (cellOwners[3] == 0)
                return 3;
            if (cellOwners[4] == 0)
                return 4;
            return 5;
        } else if (cellOwners[6] + cellOwners[7] + cellOwners[8] == sum) {
            if (cellOwners[6] == 0)
                return 6;
            if (cellOwners[7] == 0)
                return 7;
            return 8;
        // Verticals
        } else if (cellOwners[0] + cellOwners[3] + cellOwners[6] == sum) {
            if (cellOwners[0] == 0)
                return 0;
            if (cellOwners[3] == 0)
                return 3;
            return 6;
        } else if (cellOwners[1] + cellOwners[4] + cellOwners[7] == sum) {
            if (cellOwners[1] == 0)
                return 1;
            if (cellOwners[4] == 0)
                return 4;
            return 7;
        } else if (cellOwners[2] + cellOwners[5] + cellOwners[8] == sum) {
            if (cellOwners[2] == 0)
                return 2;
            if (cellOwners[5] == 0)
                return 5;
            return 8;
        // Diagonals
        } else if (cellOwners[0] + cellOwners[4] + cellOwners[8] == sum) {
            if (cellOwners[0] == 0)
                return 0;
            if (cellOwners[4] == 0)
                return 4;
            return 8;
        } else if (cellOwners[2] + cellOwners[4] + cellOwners[6] == sum) {
            if (cellOwners[2] == 0)
                return 2;
            if (cellOwners[4] == 0)
                return 4;
            return 6;
        }
        // -1 means no line is one move from completion for that side.
        return -1;
    }

    private int randomFreeCell() {
        int offset = 0;
        // Retries random offsets until one is free, so the number of tries varies from call to
        // call.
        do {
            offset = randomIndex(9);
            if (!cell(offset).isTaken()) {
                break;
            }
        } while (true);
        return offset;
    }
}
