/*
 * Runs the whole game shell on a 352-pixel-wide canvas. A single screenState byte drives two
 * methods: tick advances timers and reacts to the keys read for the frame, and render paints the
 * matching screen. setState does each state's entry work, such as loading sprites, building
 * MenuItem text boxes or creating the active mini-game screen. Progress lives in up to three save
 * slots, each split into record parts that saveRecord writes and loadRecord and readValue read
 * back through shared static buffers and cursors, so the byte order of a part must match on both
 * sides. Daily history fills a 90-day window of byte arrays and nibble-packed flag arrays, which
 * the slot-opening branch of tick shifts once the window is exceeded. Interruptions reported to
 * hideNotify freeze the state machine behind a message until a key is pressed.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Builds on GameBase, whose inherited helpers (loadBytes, saveBytes, playSlot, getString, allocId,
 * imageSize, drawImage and the key masks) are used throughout. All layout here assumes a
 * 352-pixel-wide screen that is screenHeight pixels tall.
 */
public final class GameCanvas extends GameBase
{
    /**
     * Set in state 17 just before exitApp. Once true, tick and render return at once, so no
     * further frame runs against the closing application.
     */
    public boolean exiting = false;
    /**
     * Shared parse state for readByte, readShort, readInt and readString. recordBuffer holds the
     * bytes being parsed and readPos is the next index to read. Every reader advances readPos, and
     * each caller sets recordBuffer back to null when finished so a later parse cannot pick up
     * stale bytes.
     */
    public static byte[] recordBuffer;
    public static int readPos;
    /**
     * Output counterpart of recordBuffer. saveRecord sizes writeBuffer for the part it writes, and
     * the write helpers advance writePos. A buffer that is too small makes the helpers throw
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] writeBuffer;
    private static int writePos;
    /**
     * Milliseconds since the previous tick, measured at the start of each tick. Every state timer,
     * the drawBar marquee and advanceScroll add it to their own counters.
     */
    public static int frameTime;
    /**
     * Filled by onResponse. responseOk becomes true only for code 200 and that method never resets
     * it, while responseData is replaced on every call whatever the code.
     */
    public volatile boolean responseOk = false;
    private volatile int responseCode;
    public volatile byte[] responseData;
    /**
     * Created on the first onResponse call and then used to guard the three response fields while
     * they are written together.
     */
    private Object responseLock;
    public LoadThread loader;
    /**
     * Built anew on entry to states 30, 33 and 36 from the texts to send. The waiting states poll
     * ready(), and the result states 31, 34 and 37 call check with answerIndex and then read
     * code() or message().
     */
    private CodeGen codeGen = null;
    /**
     * Top-level state read by tick and render. setState assigns it, except in state 40, which sets
     * 16 directly to keep the existing puzzle screen.
     */
    public static byte screenState;
    /**
     * Screen object for the timed states 2, 4, 9 and 51. It is replaced on entry to each of them
     * and set to null when a state with its own screen takes over.
     */
    private TimedScreen timedScreen;
    /**
     * Key bits for the current tick, read from GameUtils only when some key is pressed. They are
     * zeroed at the end of every tick that is not interrupted, so a key acts for one tick only.
     */
    public static int keyFlags;
    public static int holdTime;
    public static int subState;
    public static int keysDown;
    public static int currentGame;
    private int titleHeight;
    /**
     * A tenth of the panel height left over after the header lines, prompt lines and one input
     * line in states 28 and 35; render uses it as the vertical gap between those blocks.
     */
    private int gapHeight;
    /**
     * Height against which the soft-key frames are placed at the end of render. It is set back to
     * screenHeight after they are drawn.
     */
    private int clipLimit;
    public int gamesPlayed;
    /**
     * Daily counters saved as shorts in part 0, so larger values wrap on save. loadRecord zeroes
     * todayScore, todayCorrect and todayTime when the saved hour has already passed.
     */
    public int todayTime = 0;
    public int streakCount = 0;
    public int todayScore = 0;
    public int todayCorrect = 0;
    public int cleanCount = 0;
    public int speedTotal = 0;
    public int speedChecks = 0;
    /**
     * Set by state 13 so that the next state 12 starts its game with mode 1 instead of 0. State 12
     * clears it right after use.
     */
    private boolean pendingReset = false;
    public static int language;
    /**
     * True after playMusic restarts a track and false after a slot is cleared or closed in states
     * 20 and 21. tick resumes music after an interruption only while it is true.
     */
    public boolean canResume = true;
    public boolean soundOn = false;
    /**
     * Hide-notification handling. pendingHide is raised by hideNotify while an alert is shown.
     * tick turns it into waitingHide, during which hideNotify ignores calls until hideTimer passes
     * 2000 ms.
     */
    private boolean pendingHide = false;
    private int hideTimer = 0;
    private boolean waitingHide = false;
    /**
     * 0 while running. 1 after a hide with no game screen to pause, or after a failed music probe.
     * 2 after a hide that put a game screen into state 20. Either nonzero value freezes the state
     * switch in tick and makes render overlay messageLines until a key is pressed.
     */
    private int interruptState = 0;
    /**
     * Interrupt text, wrapped to 316 pixels by loadText whenever the language is loaded.
     */
    private String[] messageLines;
    /**
     * False when a slot summary needs more than two lines beside the avatar. The summary then
     * spans the avatar width too, and the slot rows are laid out by rowPitch instead of being
     * centered.
     */
    private boolean fitsOneLine = true;
    private String[] helpLines;
    public int[] savedPageIds;
    public int[] savedPageTypes;
    public int[] savedPageScrolls;
    public int savedDepth;
    public boolean flagCleared = false;
    public MIDlet midlet;
    private boolean nameSaved = false;
    /**
     * Soft-key frame indices set by setSoftKeys. -1 draws nothing. A left value of 3 or more draws
     * frame value minus 3 from panelSprite instead of hudSprite.
     */
    private static int hudLeft = -1;
    private static int hudRight = -1;
    /**
     * State to enter after the help overlay 43. setState stores it when it redirects a state
     * listed in skipStates.
     */
    private byte savedState;
    /**
     * When set and the state is 9, drawBar uses only a quarter of the tab height for the body and
     * leaves out the bottom corners.
     */
    public boolean headerCompressed = false;
    public MatchScreen screen;
    private BoardScene boardScene;
    public PuzzleScreen2 puzzleScreen;
    public boolean hardMode = false;
    /**
     * Milliseconds spent in the current timed state (1, 6, 7, 8, 17 and 50). States reset it on
     * entry.
     */
    private int stateTimer;
    /**
     * Pixels of the title icon that have slid in from the right edge in state 7, from 0 up to the
     * icon width.
     */
    private int scrollOffset;
    private boolean blinkOn;
    public int[] dealtCards;
    /**
     * Game id chosen by pickCombo mode 1. It rotates with dayIndex through the unlocked games
     * whose bit is in mask 0x2650.
     */
    public int picked;
    /**
     * Index returned by codeGen.addRandom, passed to codeGen.check in the result states.
     * answerTimer counts the wait in states 30, 33 and 36 against the 15-second limit.
     */
    private int answerIndex;
    private int answerTimer;
    /**
     * Achievement bits. initData sets bit 0, successive badges set bits 1 to 5, type 2 events set
     * 0x40 and 0x80, and type 3 sets 0x100. addFlag turns newly set bits into achievementText.
     */
    private int eventFlags;
    /**
     * Number of badges earned, 0 to 5. Badge n sets bit n of eventFlags.
     */
    private byte badgeCount;
    /**
     * Bit n unlocks game 400 + n for isUnlocked. The start value 8214 sets bits 1, 2, 4 and 13, so
     * games 401, 402, 404 and 413 are open on a fresh slot.
     */
    private int unlockBits = 8214;
    /**
     * One bit per game. isUnseen tests bit id minus 400, while setSeenFlag takes the raw bit
     * index. It is saved as a single byte, so only bits 0 to 7 survive a save and load.
     */
    private int seenBits;
    public String achievementText = "";
    public String playerName = "";
    /**
     * Random ten-character string made in state 30, saved in part 0 and sent again in state 33. It
     * is emptied when the state 31 check fails or the slot is cleared.
     */
    private String secret = "";
    public String answerText = "";
    /**
     * Result of the last codeGen.check. In states 31, 34 and 37 it decides which keys lead where.
     */
    private boolean codeMatched = false;
    /**
     * Day index stored in the second int of part 0. loadRecord compares it with the freshly
     * computed dayIndex, so visitsToday survives only a reload on the same day.
     */
    private int lastDay;
    /**
     * Number of earlier days with a nonzero value in any of the three day arrays. It is counted
     * when a slot is opened and picks special greetings in state 27 at exactly 7 and 30.
     */
    private int dayTally;
    public int slotIndex;
    public int bestDayScore;
    /**
     * Day count per slot shown in the slot list. State 19 adds the days moved out of the window to
     * it.
     */
    public int[] dayScores;
    /**
     * startTime is the wall clock in milliseconds, taken at construction and again when a slot is
     * opened. Hours derived from it by dividing by 3600000 drive dayIndex and the saved-hour
     * checks.
     */
    public Calendar calendar = Calendar.getInstance();
    public long startTime = calendar.getTime().getTime();
    /**
     * Hour count of the slot's first day, the first int of part 0. dayIndex counts whole days from
     * it, and the window shift moves it forward.
     */
    private int startHour;
    /**
     * Today's position in the 90-entry history arrays. After a slot is opened in state 19 it is at
     * most 89.
     */
    public int dayIndex;
    public int lastLevel;
    public long startMillis;
    /**
     * Visits counted on the current day. Part 0 stores it plus one only when the save happens on
     * the day last loaded; otherwise it stores 0.
     */
    private byte visitsToday;
    /**
     * Hour count at which part 0 was last saved. A current hour below it means the clock went
     * back, which sends the player to state 17.
     */
    private int savedHour;
    /**
     * True when no slot holds a name (state 50) and after any initData call. It selects timed
     * screen 0 instead of 1 when state 50 ends.
     */
    private boolean allLocked;
    /**
     * One byte per day across the 90-day window, indexed by dayIndex. getDayValue turns each byte
     * into a rounded score, and sumA, sumB and sumC collect the scores of days shifted out of the
     * window.
     */
    public byte[] dayValuesA;
    public byte[] dayValuesB;
    public byte[] dayValuesC;
    public int sumA;
    public int sumB;
    public int sumC;
    /**
     * Two days per byte: even days use the low nibble and odd days the high nibble, so 45 bytes
     * cover 90 days. setDayFlag sets bits in it and findDayFlag returns the lowest bit set for a
     * day.
     */
    private byte[] dayFlagsA;
    /**
     * Per-game level. -1 means none, and values of 13 or more mean the level plus 13 with a mark;
     * see getLevel.
     */
    private byte[] gameLevels;
    private int lastDayOffset;
    /**
     * Speed result per day, 0 for days without one. lastSpeed scans back from today for the newest
     * nonzero entry.
     */
    public byte[] daySpeeds;
    /**
     * Same two-days-per-byte packing as dayFlagsA. Bits 0 to 2 of a day's nibble mark which of the
     * three dealt games are done, and bit 3 is a separate flag read by countFlagBits.
     */
    private byte[] dayFlagsC;
    /**
     * Best score per game, with -128 meaning no score yet after initData(2).
     */
    public byte[] bestScores;
    /**
     * Play counts indexed [kind][game] for two kinds and 15 games. State 36 sends them with the
     * best scores.
     */
    public int[][] levelPlays;
    /**
     * Best scores indexed [kind][game]; -128 means none. State 36 adds 128 before sending, which
     * maps -128..127 onto 0..255.
     */
    public byte[][] levelBestScores;
    /**
     * Slot list selection. listCursor is the highlighted slot (0 to 2) and listTop the first
     * visible row. tick moves listTop so that the cursor stays within visibleRows rows of it.
     */
    private int listCursor = 0;
    private int listTop = 0;
    /**
     * Slot rows that fit in the panel for rowPitch, capped at 3 by setState(19).
     */
    private int visibleRows;
    /**
     * Name per slot, loaded in state 50 from offset 55 of part 0. null marks an empty slot, and
     * loadRecord returns false while currentSlot's entry is null.
     */
    public String[] playerNames;
    /**
     * Summary text box per slot row, built in setState(19). render repositions each box every
     * frame.
     */
    private MenuItem[] rowItems;
    /**
     * Slot chosen in the slot list. saveRecord and loadRecord index dayScores and packedFields
     * with it.
     */
    public int currentSlot;
    /**
     * Result of the blocked-name check in state 39. While false, state 24 ignores the confirm key
     * and only offers going back.
     */
    private boolean nameAvailable = true;
    public MenuItem menuView;
    private MenuItem headerView;
    public static int hudHeight;
    private InputField inputField = null;
    private int tabIndex = 0;
    // Key sequence entered on the title screen that unlocks every mini-game
    private int[] cheatMasks = { 4096, 16384, 65536, 1024 };
    /**
     * Position in cheatMasks reached so far. Any tick with keys that miss the expected mask sets
     * it back to 0.
     */
    private int cheatIndex = 0;
    /**
     * Once set, isUnlocked returns true for every id and isUnseen returns false. No save method
     * writes it.
     */
    public boolean cheatActivated = false;
    /**
     * Packed look value per slot, read from offset 31 of part 0 in state 19 and edited through
     * Avatar's getPackedField and setPackedField.
     */
    public int[] packedFields;
    /**
     * Height one filled slot row needs: the name line, the separator and the tallest summary, or
     * the avatar height if larger. When the summary wraps beside the avatar it is the summary plus
     * the avatar height.
     */
    private int rowPitch;
    /**
     * String 223 of the current language, inserted into several dialogs and greetings.
     */
    public String pronoun;
    /**
     * MIDlet the constructor copies into midlet, so it has to be assigned before a canvas is
     * built.
     */
    public static MIDlet appMidlet = null;
    private CalendarScreen calendarScreen = null;
    public int weekdayOffset;
    private ChoiceMenu quizScreen = null;
    /**
     * Holds the soft-key frames used when hudLeft is 3 or more. The state 49 exit releases it.
     */
    private Sprite panelSprite;
    /**
     * Static fonts shared with other screens. loadTextFonts rebuilds menuFont on every call, while
     * titleFont and lineFont are built only when null.
     */
    public static BitmapFont menuFont = null;
    public static BitmapFont titleFont = null;
    public BitmapFont bodyFont = null;
    public static BitmapFont lineFont = null;
    public BitmapFont altFont = null;
    public BitmapFont selectedFont = null;
    public BitmapFont buttonFont = null;
    public BitmapFont labelFont = null;
    public BitmapFont smallFont = null;
    public BitmapFont dimFont = null;
    public BitmapFont accentFont = null;
    public static BitmapFont currentFont = null;
    /**
     * Soft-key frames. setSoftKeys copies its frameOffsets[3] into hudHeight whenever it is
     * loaded.
     */
    public static Sprite hudSprite;
    /**
     * Small icon frames for drawSmallIcon, drawTinyIcon and the minimum box height in createBox.
     */
    public static Sprite sharedSprite;
    private Sprite progressSprite;
    public Sprite hintSprite;
    public Avatar avatar;
    private Sprite iconSprite;
    public Sprite trophySprite;
    public Sprite gaugeSprite;
    private Sprite sliderA;
    private Sprite sliderB;
    private Sprite sliderC;
    public int rowCount;
    /**
     * Image handles from allocId, drawn with drawImage and measured with imageSize. releaseImage
     * frees them when the intro and title states end.
     */
    private int backdropId;
    public Sprite trackSprite;
    public Sprite thumbSprite;
    private Sprite headerSprite;
    private Sprite buttonSprite;
    public Sprite cursorSprite;
    private int titleImageId;
    private int introImageId;
    private int noticeImageId;
    /**
     * Arrow image handles from loadMenuIcons, used for scroll hints in the slot list and the state
     * 49 table.
     */
    public int upArrowId;
    public int downArrowId;
    public int rightArrowId;
    /**
     * Panel rectangle set by layoutScreen and used by drawPanel, createMenuItem and the slot list
     * layout.
     */
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = 0;
    public int panelHeight = 0;
    /**
     * Wall-clock time of the previous tick, the base for frameTime.
     */
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Help page state. pageIndex is the page shown, pageTextBase + pageIndex is the string id of
     * its text, and handleScrollKeys keeps pageIndex between 0 and pageCount - 1.
     */
    public static byte pageCount = 0;
    public byte pageIndex = 0;
    public static byte prevPage;
    public static int scrollTimer;
    public static int pageTextBase;
    /**
     * 0 or 1, added to 2 to choose arrowImages[2] or [3] under the help text. It flips when a
     * slide finishes.
     */
    private int arrowFrame = 0;
    /**
     * Direction of the next help page slide. -1 slides the page up to -scrollRange and 0 slides it
     * back to 0.
     */
    private int scrollDir = 0;
    /**
     * Which end the help page rests at: 1 at the start position and 0 after sliding up. It decides
     * which key may start the next slide.
     */
    private int scrollMode = 0;
    public boolean scrolling = false;
    public boolean demoMode = false;
    public boolean hasSavedPath = false;
    public Image[] arrowImages;
    /**
     * Vertical slide of the help page. scrollPos runs between 0 and -scrollRange over 600 ms,
     * timed by scrollElapsed.
     */
    private int scrollPos = 0;
    private int scrollRange = 0;
    private int scrollElapsed = 0;
    /**
     * Board puzzle state stored in part 3: the two active pieces, eight progress bytes, the active
     * index and a move counter. initData(3) resets the pieces to {0, -1}.
     */
    public byte[] activePieces = new byte[2];
    public boolean hintOn = false;
    public byte activeIndex = 0;
    public byte[] pieceProgress = new byte[8];
    public byte moveCount = 0;
    public byte partnerChoice = -1;
    public boolean hasSaveFlag = false;
    /**
     * -1 means unset. Each of these is stored as an int in part 3.
     */
    public int randomLooks = -1;
    private int bestMoves = -1;
    private int bestTries = -1;
    /**
     * Saved puzzle deck in part 5. Its first byte is a kind that fixes the length on load: 19
     * bytes for kind 5, 28 for kind 6, 39 otherwise.
     */
    public byte[] deckData;
    /**
     * Set once part 5 has loaded in state 9, so later visits to state 9 do not read the deck
     * again.
     */
    public boolean recordLoaded = false;
    private int savedUnlock = 0;
    /**
     * Canvas height used by every layout calculation; widths are fixed at 352.
     */
    public static int screenHeight = 416;
    private String platformTag = "";
    /**
     * Set in state 100 when the Mg-Impl application property equals "wap".
     */
    public static boolean muted = false;
    private static int lastKey;
    /**
     * States that setState first routes through the help overlay 43. It starts empty, and loadText
     * wraps helpLines only when it is not.
     */
    private static int[] skipStates = new int[0];
    /**
     * Toggle used by hideNotify while a timed screen has exitRequested set: the first such call
     * only clears it, and the second clears exitRequested and sets it again.
     */
    private boolean resumeFlag = true;
    /**
     * Marquee state for drawBar. textScroll is the current pixel offset, scrollSign the direction
     * (-1 or 1), scrollStep the milliseconds since the last reversal and scrollSpeed the pixels
     * per second. textPadding is the overscroll allowed at each end.
     */
    private int textPadding;
    private byte scrollSign;
    private int scrollStep;
    private int scrollSpeed;
    private int textScroll;
    /**
     * Index of the music last started by playMusic, or -1 for none. tick restarts it after an
     * interruption and probes its player.
     */
    private int musicIndex;
    /**
     * Loop setting per music index, set by setTrack in state 4 and passed to playSlot.
     */
    private int[] trackLoops;

    /**
     * Sets the marquee defaults (8 pixels of padding, 10 pixels per second, moving left first) and
     * takes the MIDlet from appMidlet, which getAppProperty relies on.
     */
    public GameCanvas()
    {
        textPadding = 8;
        scrollSign = -1;
        scrollSpeed = 10;
        musicIndex = -1;
        trackLoops = new int[5];
        midlet = appMidlet;
    }

    /**
     * Reacts to the canvas being hidden by recording what must be paused. It does nothing while an
     * earlier hide is pending or still inside its 2-second window.
     */
    public final void hideNotify()
    {
        if (!waitingHide && !pendingHide)
        {
            // A timed screen that asked to exit is handled apart: with an alert showing, the hide
            // is deferred to tick through pendingHide; otherwise calls alternate between only
            // clearing resumeFlag and clearing exitRequested.
            if (timedScreen != null && timedScreen.exitRequested)
            {
                if (Bootstrap.app.alert != null)
                {
                    pendingHide = true;
                    return;
                }
                if (resumeFlag)
                {
                    resumeFlag = false;
                    return;
                }
                timedScreen.exitRequested = false;
                resumeFlag = true;
                return;
            }
            super.hideNotify();
            // A game screen in state 4, 5, 6, 8 or 9 is put into its state 20, and interruptState
            // 2 records that a game, not a menu, was paused.
            if (screen != null
                && (screen.state == 4 || screen.state == 5 || screen.state == 8 || screen.state == 9 || screen.state == 6))
            {
                interruptState = 2;
                screen.setState(20);
                return;
            }
            // States 0, 1, 50 and 100 are skipped, so startup and splash screens run on through a
            // hide. Any other state without a game in those states freezes with interruptState 1.
            if (screenState > 0 && screenState != 100 && screenState != 1 && screenState != 50)
            {
                interruptState = 1;
            }
        }
    }

    /**
     * Advances one frame. It probes music, measures frameTime, reads keys, clears an interruption
     * on a key press, and then runs the branch for screenState. Synchronized so a frame does not
     * overlap other synchronized calls on this canvas, such as startLoad.
     */
    public final synchronized void tick()
    {
        // The player state is queried only while menu music should be playing. If getState throws
        // in state 9 or 15 before Bootstrap.ready is set, the frame is paused the same way as a
        // hide.
        if (interruptState != 1 && soundOn && musicIndex != -1 && screen == null)
        {
            try
            {
                super.soundPlayers[super.slotIndexMap[musicIndex]].getState();
            }
            catch (Exception e)
            {
                if ((screenState == 9 || screenState == 15) && !Bootstrap.ready)
                {
                    interruptState = 1;
                }
            }
        }
        if (exiting)
        {
            return;
        }
        // frameTime is taken before the exiting check could matter for timers, and lastFrameTime
        // is set right after so the next tick measures from here.
        frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();
        if (hasKeyFlag())
        {
            keyFlags = GameUtils.readKeyFlags(this, (byte) 0);
            // The key that dismisses the interrupt message is used up: keyFlags is cleared and the
            // tick returns before any state sees it. Music resumes only without a game screen and
            // while canResume is set.
            if (interruptState == 1 || interruptState == 2)
            {
                interruptState = 0;
                if (screen == null && canResume)
                {
                    playMusic(musicIndex);
                }
                keyFlags = 0;
                return;
            }
        }
        // A hide deferred during an alert becomes a 2-second ignore window, and music index 0 is
        // started again.
        if (pendingHide)
        {
            waitingHide = true;
            pendingHide = false;
            hideTimer = 0;
            playMusic(0);
        }
        // The check comes before the increment, so the window closes on the first tick after the
        // timer has passed 2000 ms.
        if (hideTimer > 2000)
        {
            waitingHide = false;
        }
        if (waitingHide)
        {
            hideTimer += frameTime;
        }
        // While interrupted, no state advances, and keyFlags is kept as it is until the dismissing
        // key press clears it.
        if (interruptState != 1 && interruptState != 2)
        {
            switch (screenState)
            {
                // State 0 runs initialize once and moves to 100, whose entry reads the platform
                // property.
                case 0:
                    initialize();
                    setState((byte) 100);
                    break;
                case 1:
                    stateTimer += frameTime;
                    // Cheat detection: each tick with keys must match the next mask in cheatMasks
                    // or the sequence starts again. The four masks must arrive on four separate
                    // keyed ticks within the 3 seconds of this state.
                    if (!cheatActivated && keyFlags != 0)
                    {
                        if ((keyFlags & cheatMasks[cheatIndex]) != 0)
                        {
                            cheatIndex++;
                        }
                        else
                        {
                            cheatIndex = 0;
                        }
                    }
                    if (cheatIndex == cheatMasks.length)
                    {
                        cheatActivated = true;
                    }
                    // After 3000 ms the notice screen gives way to the intro state 50.
                    if (stateTimer >= 3000)
                    {
                        setState((byte) 50);
                    }
                    break;
                case 2:
                case 4:
                case 9:
                case 51:
                    timedScreen.update();
                    break;
                // Holds the title for one second before the icon starts to slide.
                case 6:
                    stateTimer += frameTime;
                    if (stateTimer >= 1000)
                    {
                        setState((byte) 7);
                    }
                    break;
                case 7:
                {
                    // The icon slides in at its own width per second. With a width of 120, after
                    // 500 ms scrollOffset is 60. The first tick past 1000 ms gives more than 120,
                    // which is clamped and leads to state 8.
                    int iconWidth = iconSprite.frameOffsets[2];
                    stateTimer += frameTime;
                    scrollOffset = iconWidth * stateTimer / 1000;
                    if (scrollOffset > iconWidth)
                    {
                        scrollOffset = iconWidth;
                        stateTimer = 0;
                        setState((byte) 8);
                    }
                    break;
                }
                // Blinks the prompt by flipping blinkOn every second. Any key frees the title
                // resources and opens the slot list.
                case 8:
                    stateTimer += frameTime;
                    if (stateTimer >= 1000)
                    {
                        blinkOn = !blinkOn;
                        stateTimer = 0;
                    }
                    if (hasKeyFlag())
                    {
                        releaseIconSprite();
                        releaseCursorSprite();
                        releaseImage(titleImageId);
                        releaseTrackSprites();
                        setState((byte) 19);
                    }
                    break;
                // Game screens update themselves. The screen field must be set, which setState
                // does for 11, 12 and 14 through startGame.
                case 11:
                case 12:
                case 14:
                    screen.update();
                    break;
                // The calendar and puzzle screens get keys only on ticks where a key is pressed,
                // while the puzzle updates every tick.
                case 15:
                    if (hasKeyFlag())
                    {
                        calendarScreen.handleKey(keyFlags);
                    }
                    break;
                case 16:
                    if (hasKeyFlag())
                    {
                        puzzleScreen.handleKey(keyFlags);
                    }
                    puzzleScreen.update();
                    break;
                // Shown when the clock is earlier than the last save. The menu text scrolls with
                // the keys.
                case 17:
                    if (menuView != null)
                    {
                        menuView.handleKey(keyFlags);
                    }
                    // Key 0x40 wipes the slot: all four parts are reset and saved, a fresh set of
                    // games is dealt, and the greeting state 27 follows. allLocked is cleared
                    // because initData sets it.
                    if ((keyFlags & 0x40) != 0)
                    {
                        initData(0);
                        initData(1);
                        initData(2);
                        initData(3);
                        saveRecord(0, currentSlot);
                        saveRecord(1, currentSlot);
                        saveRecord(2, currentSlot);
                        saveRecord(3, currentSlot);
                        pickCombo(0);
                        allLocked = false;
                        stateTimer = 0;
                        menuView = null;
                        releaseHeaderSprite();
                        setState((byte) 27);
                        break;
                    }
                    // Mask 0x1000a0 exits the application from this screen.
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        exiting = true;
                        exitApp();
                    }
                    break;
                case 19:
                    // Up (mask 0x401) and down (mask 0x10002) move between the three slots,
                    // shifting listTop when the cursor leaves the visible rows.
                    if ((keyFlags & 0x401) != 0 && listCursor > 0)
                    {
                        listCursor--;
                        if (listCursor < listTop)
                        {
                            listTop--;
                        }
                    }
                    if ((keyFlags & 0x10002) != 0 && listCursor < 2)
                    {
                        listCursor++;
                        if (listCursor > listTop + visibleRows - 1)
                        {
                            listTop++;
                        }
                    }
                    // Selecting a slot tries to open it. An empty slot starts the new-player flow
                    // in state 22.
                    if ((keyFlags & 0x2050) != 0)
                    {
                        currentSlot = listCursor;
                        playerName = "";
                        secret = "";
                        // The clock is read again here because loadRecord computes dayIndex and
                        // visitsToday from startTime.
                        calendar = Calendar.getInstance();
                        startTime = calendar.getTime().getTime();
                        if (loadRecord(0, currentSlot))
                        {
                            // Keep only the last 90 days of history, shifting older days out
                            boolean shifted;
                            if (dayIndex >= 90 && dayIndex < 180)
                            {
                                loadRecord(1, currentSlot);
                                loadRecord(2, currentSlot);
                                loadRecord(3, currentSlot);
                                int days;
                                // days is how many days the window must drop so that today becomes
                                // index 89. dayIndex 95 gives days 6, which shifts the nibble
                                // arrays by 3 whole bytes and the day arrays by 6 entries.
                                if ((days = dayIndex - 90 + 1) >> 1 > 0)
                                {
                                    for (int n = 0; n < dayFlagsC.length - (days >> 1); n++)
                                    {
                                        dayFlagsC[n] = dayFlagsC[n + (days >> 1)];
                                    }
                                    for (int n = dayFlagsC.length - (days >> 1); n < dayFlagsC.length; n++)
                                    {
                                        dayFlagsC[n] = 0;
                                    }
                                }
                                // An odd day count needs another half-byte shift. Each byte takes
                                // its old high nibble as its low one and the next byte's low
                                // nibble as its high one. days 7 moves 3 bytes and then one
                                // nibble.
                                if (days % 2 == 1)
                                {
                                    for (int n = 0; n < dayFlagsC.length - 1; n++)
                                    {
                                        dayFlagsC[n] = (byte) ((dayFlagsC[n] & 0xf0) >> 4);
                                        dayFlagsC[n] += (byte) ((dayFlagsC[n + 1] & 0xf) << 4);
                                    }
                                    dayFlagsC[dayFlagsC.length - 1] = (byte) ((dayFlagsC[dayFlagsC.length - 1] & 0xf0) >> 4);
                                }
                                if (days >> 1 > 0)
                                {
                                    for (int n = 0; n < dayFlagsA.length - (days >> 1); n++)
                                    {
                                        dayFlagsA[n] = dayFlagsA[n + (days >> 1)];
                                    }
                                    for (int n = dayFlagsA.length - (days >> 1); n < dayFlagsA.length; n++)
                                    {
                                        dayFlagsA[n] = 0;
                                    }
                                }
                                if (days % 2 == 1)
                                {
                                    for (int n = 0; n < dayFlagsA.length - 1; n++)
                                    {
                                        dayFlagsA[n] = (byte) ((dayFlagsA[n] & 0xf0) >> 4);
                                        dayFlagsA[n] += (byte) ((dayFlagsA[n + 1] & 0xf) << 4);
                                    }
                                    dayFlagsA[dayFlagsA.length - 1] = (byte) ((dayFlagsA[dayFlagsA.length - 1] & 0xf0) >> 4);
                                }
                                // The scores of the days about to drop out are added to the
                                // running totals before the arrays move. sumDayValues covers days
                                // 0 to days - 1.
                                sumA += sumDayValues(6, 0, days);
                                sumB += sumDayValues(7, 0, days);
                                sumC += sumDayValues(8, 0, days);
                                for (int n = 0; n < 90 - days; n++)
                                {
                                    dayValuesA[n] = dayValuesA[n + days];
                                    dayValuesB[n] = dayValuesB[n + days];
                                    dayValuesC[n] = dayValuesC[n + days];
                                    daySpeeds[n] = daySpeeds[n + days];
                                }
                                // The freed tail of each day array is zeroed so the new days start
                                // empty.
                                for (int n = 90 - days; n < 90; n++)
                                {
                                    dayValuesA[n] = 0;
                                    dayValuesB[n] = 0;
                                    dayValuesC[n] = 0;
                                    daySpeeds[n] = 0;
                                }
                                dayScores[currentSlot] += days;
                                // Moving startHour forward by days * 24 hours keeps startHour +
                                // dayIndex * 24 on the same day once dayIndex becomes 89.
                                startHour += days * 24;
                                dayIndex = 89;
                                calendar.get(5);
                                startMillis = startHour * 3600000L;
                                // All four parts are written at once so the shifted window and the
                                // adjusted counters persist together.
                                saveRecord(0, currentSlot);
                                saveRecord(1, currentSlot);
                                saveRecord(2, currentSlot);
                                saveRecord(3, currentSlot);
                                shifted = true;
                            }
                            else if (dayIndex >= 180)
                            {
                                // At 180 days or more, no day of the window stays inside it. The
                                // whole arrays are folded into the sums and parts 1 and 2 are
                                // reset, while today still becomes index 89.
                                int days = dayIndex - 90 + 1;
                                loadRecord(2, currentSlot);
                                loadRecord(3, currentSlot);
                                sumA += sumDayValues(6, 0, dayValuesA.length);
                                sumB += sumDayValues(7, 0, dayValuesA.length);
                                sumC += sumDayValues(8, 0, dayValuesA.length);
                                initData(1);
                                initData(2);
                                // initData sets allLocked, so it is cleared again here.
                                allLocked = false;
                                dayScores[currentSlot] += days;
                                startHour += days * 24;
                                startMillis = startHour * 3600000L;
                                dayIndex = 89;
                                calendar.get(5);
                                saveRecord(0, currentSlot);
                                saveRecord(1, currentSlot);
                                saveRecord(2, currentSlot);
                                saveRecord(3, currentSlot);
                                shifted = true;
                            }
                            else
                            {
                                shifted = false;
                            }
                            // Without a shift, parts 1 and 2 are loaded now. The language byte
                            // that loadRecord took from part 0 in state 19 is applied to the
                            // strings and written back by saveLanguage.
                            if (!shifted)
                            {
                                loadRecord(1, currentSlot);
                                loadRecord(2, currentSlot);
                                loadText();
                                saveLanguage();
                            }
                            // The clock is earlier than the saved day
                            if (startTime / 3600000L < savedHour)
                            {
                                // The clock is earlier than the last save: the slot list resources
                                // are freed and the reset-or-exit screen opens.
                                releaseWidgets();
                                setState((byte) 17);
                                break;
                            }
                            dayTally = 0;
                            // Counts earlier days that hold any value, for the milestone greetings
                            // in state 27.
                            for (int day = dayIndex - 1; day >= 0; day--)
                            {
                                if (dayValuesA[day] != 0 || dayValuesB[day] != 0 || dayValuesC[day] != 0)
                                {
                                    dayTally++;
                                }
                            }
                            releaseWidgets();
                            // nameSaved is true only when a name was just created in state 24,
                            // which skips the greeting and goes straight to state 9.
                            setState(nameSaved ? (byte) 9 : (byte) 27);
                            // A fresh deal happens only when loadRecord dropped today's
                            // dealtCards. Otherwise mode 1 only picks the rotating game.
                            pickCombo(dealtCards == null ? 0 : 1);
                            break;
                        }
                        // loadRecord found no name for this slot, so the new-player dialog opens.
                        releaseWidgets();
                        releaseButtonSprite();
                        setState((byte) 22);
                    }
                    break;
                case 22:
                    if (menuView != null)
                    {
                        menuView.handleKey(keyFlags);
                    }
                    // 0x2050 moves on to name entry and 0x1000a0 returns to the slot list.
                    if ((keyFlags & 0x2050) != 0)
                    {
                        setState((byte) 23);
                        break;
                    }
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 19);
                    }
                    break;
                case 23:
                    // Typing works by time-outs: expireTap commits a pending multi-tap character
                    // before the next key text is added.
                    inputField.expireTap();
                    inputField.typeKey(GameUtils.readText(this, (byte) 1));
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        // The back mask deletes one character while there is any text, and leaves
                        // the state only when the field is empty.
                        if (inputField.getInput().length() > 0)
                        {
                            inputField.deleteLast();
                            break;
                        }
                        setState((byte) 22);
                        break;
                    }
                    // A confirm needs 0x50 without 0x2000 and a non-empty name. A name that
                    // matches another slot goes to 41, any other to the blocked-name check in 39.
                    if ((keyFlags & 0x50) != 0 && (keyFlags & 0x2000) == 0 && inputField.getInput().length() > 0)
                    {
                        for (int slot = 0; slot < 3; slot++)
                        {
                            if (inputField.getInput().equals(playerNames[slot]))
                            {
                                setState((byte) 41);
                                return;
                            }
                        }
                        setState((byte) 39);
                    }
                    break;
                case 24:
                    if (menuView != null)
                    {
                        menuView.handleKey(keyFlags);
                    }
                    if (nameAvailable && (keyFlags & 0x2050) != 0)
                    {
                        // Creates the player: the name is stored, all four parts are reset and
                        // written for currentSlot, games are dealt, and the avatar editor opens.
                        playerNames[currentSlot] = inputField.getInput();
                        initData(0);
                        initData(1);
                        initData(2);
                        initData(3);
                        saveRecord(0, currentSlot);
                        saveRecord(1, currentSlot);
                        saveRecord(2, currentSlot);
                        saveRecord(3, currentSlot);
                        pickCombo(dealtCards == null ? 0 : 1);
                        setState((byte) 46);
                        inputField = null;
                    }
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 23);
                    }
                    break;
                case 27:
                    // 0x2050 leaves the greeting for the main menu (state 9) and starts music
                    // index 0.
                    if ((keyFlags & 0x2050) != 0)
                    {
                        setState((byte) 9);
                        playMusic(0);
                    }
                    break;
                case 28:
                    inputField.expireTap();
                    inputField.typeKey(GameUtils.readText(this, (byte) 1));
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        if (inputField.getInput().length() > 0)
                        {
                            inputField.deleteLast();
                            break;
                        }
                        playMusic(0);
                        setState((byte) 9);
                        break;
                    }
                    if ((keyFlags & 0x50) != 0 && (keyFlags & 0x2000) == 0 && inputField.getInput().length() > 0)
                    {
                        // A name of one or two characters is refused in state 29. Three or more
                        // starts the request in state 30.
                        if (inputField.getInput().length() < 3)
                        {
                            setState((byte) 29);
                            break;
                        }
                        setState((byte) 30);
                    }
                    break;
                case 29:
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 28);
                    }
                    break;
                case 30:
                case 33:
                case 36:
                    answerTimer += frameTime;
                    // Wait for the request to finish, at most 15 seconds
                    if (!codeGen.ready() && answerTimer <= 15000)
                    {
                        break;
                    }
                    // The wait ends when codeGen is ready or after 15000 ms, whichever comes
                    // first. The result state is the waiting state plus one.
                    switch (screenState)
                    {
                        case 30:
                            setState((byte) 31);
                            break;
                        case 33:
                            setState((byte) 34);
                            break;
                        case 36:
                            setState((byte) 37);
                            break;
                        default:
                            break;
                    }
                    // Keys are cleared and the tick returns early, so a key pressed while waiting
                    // is not taken as an answer on the result screen.
                    keyFlags = 0;
                    lastKey = 0;
                    return;
                case 31:
                    // After a match, back returns to the menu and 0x2050 goes on to the second
                    // entry in state 35. Without a match, back returns to name entry.
                    if (codeMatched)
                    {
                        if ((keyFlags & 0x1000a0) != 0)
                        {
                            playMusic(0);
                            setState((byte) 9);
                        }
                        if ((keyFlags & 0x2050) != 0)
                        {
                            setState((byte) 35);
                        }
                        break;
                    }
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 28);
                    }
                    break;
                case 34:
                    // After state 33 either outcome leads back to the menu, with 0x2050 on a match
                    // and with back otherwise.
                    if (codeMatched)
                    {
                        if ((keyFlags & 0x2050) != 0)
                        {
                            playMusic(0);
                            setState((byte) 9);
                        }
                        break;
                    }
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        playMusic(0);
                        setState((byte) 9);
                    }
                    break;
                case 35:
                    inputField.expireTap();
                    inputField.typeKey(GameUtils.readText(this, (byte) 1));
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        if (inputField.getInput().length() > 0)
                        {
                            inputField.deleteLast();
                            break;
                        }
                        playMusic(0);
                        setState((byte) 9);
                        break;
                    }
                    // Any non-empty text can be confirmed here and is sent by state 36.
                    if ((keyFlags & 0x50) != 0 && (keyFlags & 0x2000) == 0 && inputField.getInput().length() > 0)
                    {
                        setState((byte) 36);
                    }
                    break;
                case 37:
                    // A failed check returns to the entry in state 35 so the text can be typed
                    // again.
                    if (codeMatched)
                    {
                        if ((keyFlags & 0x2050) != 0)
                        {
                            playMusic(0);
                            setState((byte) 9);
                        }
                        break;
                    }
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 35);
                    }
                    break;
                case 39:
                    // State 39 did its check in setState; this tick moves straight on to 24 to
                    // show the result.
                    setState((byte) 24);
                    break;
                case 40:
                    // Two tabs, 0 and 1. The up and down masks move between them without wrapping.
                    if ((keyFlags & 0x401) != 0)
                    {
                        if (tabIndex > 0)
                        {
                            tabIndex--;
                        }
                        break;
                    }
                    if ((keyFlags & 0x10002) != 0)
                    {
                        if (tabIndex <= 0)
                        {
                            tabIndex++;
                        }
                        break;
                    }
                    if ((keyFlags & 0x2050) != 0)
                    {
                        // Set directly instead of through setState, so the existing puzzleScreen
                        // is kept rather than built again.
                        screenState = 16;
                        if (tabIndex == 1)
                        {
                            puzzleScreen.setState((byte) 5);
                            break;
                        }
                        setSoftKeys(-1, 2);
                    }
                    break;
                case 41:
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 23);
                    }
                    break;
                case 42:
                    menuView.handleKey(keyFlags);
                    if ((keyFlags & 0x1000a0) != 0)
                    {
                        setState((byte) 9);
                    }
                    break;
                case 43:
                    // Leaves the help overlay for the state that setState put aside in savedState.
                    // Because screenState is 43, setState does not redirect it again.
                    setState(savedState);
                    break;
                case 46:
                {
                    Avatar current = avatar;
                    // The avatar editor handles keys only on ticks where a key is pressed.
                    if (current.screen.hasKeyFlag())
                    {
                        int keys = keyFlags;
                        boolean changed = false;
                        if (current.menuItem != null)
                        {
                            current.menuItem.handleKey(keys);
                        }
                        // 0x1004 steps the selected field down. Field 0 switches between 0 and 1,
                        // and fields 1 to 4 go 2, 1, 0 and then wrap to 2.
                        if ((keys & 0x1004) != 0)
                        {
                            switch (current.selection)
                            {
                                case 0:
                                    if (current.getPackedField((byte) 0) > 0)
                                    {
                                        current.setPackedField((byte) 0, current.getPackedField((byte) 0) - 1);
                                        break;
                                    }
                                    current.setPackedField((byte) 0, 1);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if (current.getPackedField(current.selection) > 0)
                                    {
                                        current.setPackedField(current.selection, current.getPackedField(current.selection) - 1);
                                        break;
                                    }
                                    current.setPackedField(current.selection, 2);
                                    break;
                                default:
                                    break;
                            }
                            changed = true;
                        }
                        // 0x4008 steps the selected field up. Field 0 switches between 0 and 1,
                        // and fields 1 to 4 go 0, 1, 2 and then wrap to 0.
                        if ((keys & 0x4008) != 0)
                        {
                            switch (current.selection)
                            {
                                case 0:
                                    if (current.getPackedField((byte) 0) <= 0)
                                    {
                                        current.setPackedField((byte) 0, current.getPackedField((byte) 0) + 1);
                                        break;
                                    }
                                    current.setPackedField((byte) 0, 0);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if (current.getPackedField(current.selection) < 2)
                                    {
                                        current.setPackedField(current.selection, current.getPackedField(current.selection) + 1);
                                        break;
                                    }
                                    current.setPackedField(current.selection, 0);
                                    break;
                                default:
                                    break;
                            }
                            changed = true;
                        }
                        // In the stacked layout the selection stops at 0 and 4 and also needs the
                        // menu's scrollLine to allow the move. Otherwise it wraps between 0 and 4.
                        if (current.stacked)
                        {
                            if ((keys & 0x401) != 0 && current.selection > 0 && current.menuItem.scrollLine != -1)
                            {
                                current.selection--;
                                changed = true;
                            }
                            if ((keys & 0x10002) != 0 && current.selection < 4
                                && current.menuItem.scrollLine != current.menuItem.lines.length)
                            {
                                current.selection++;
                                changed = true;
                            }
                        }
                        else
                        {
                            if ((keys & 0x401) != 0)
                            {
                                if (current.selection > 0)
                                {
                                    current.selection--;
                                }
                                else
                                {
                                    current.selection = 4;
                                }
                                changed = true;
                            }
                            if ((keys & 0x10002) != 0)
                            {
                                if (current.selection < 4)
                                {
                                    current.selection++;
                                }
                                else
                                {
                                    current.selection = 0;
                                }
                                changed = true;
                            }
                        }
                        // Confirming closes the editor through state 47, which saves part 0.
                        if ((keys & 0x2050) != 0)
                        {
                            current.screen.setState((byte) 47);
                        }
                        // 0x80 drops the new player: the name and the slot records are removed and
                        // name entry opens again.
                        if ((keys & 0x80) != 0)
                        {
                            current.screen.playerNames[current.screen.currentSlot] = null;
                            current.screen.clearSlot(current.screen.currentSlot);
                            current.screen.setState((byte) 23);
                        }
                        // The hint text is rebuilt only when a field or the selection changed.
                        if (changed)
                        {
                            current.buildHint();
                        }
                    }
                    break;
                }
                case 47:
                    // Frees the editor, then saves part 0 so the packed look persists. The
                    // greeting is skipped when the name was just created.
                    avatar.release(46);
                    avatar = null;
                    saveRecord(0, currentSlot);
                    if (nameSaved)
                    {
                        playMusic(0);
                    }
                    setState(nameSaved ? (byte) 9 : (byte) 27);
                    break;
                case 48:
                    boardScene.update();
                    break;
                case 49:
                {
                    ChoiceMenu quiz = quizScreen;
                    switch (quiz.stage)
                    {
                        // Stage 5 waits for the quiz request for up to 15000 ms, then moves to
                        // stage 6 whether it is ready or not.
                        case 5:
                            quiz.waitTime += frameTime;
                            if (!quiz.request.ready() && quiz.waitTime <= 15000)
                            {
                                break;
                            }
                            quiz.setStage(6);
                            break;
                        default:
                            break;
                    }
                    if (hasKeyFlag())
                    {
                        quiz = quizScreen;
                        int keys = keyFlags;
                        // With loaded data in stage 6, only the confirm key acts. It lays out the
                        // table and enters stage 0, and no other key is handled that tick.
                        if (quiz.loaded && quiz.stage == 6)
                        {
                            if ((keys & 0x2050) != 0)
                            {
                                // Lay out the result table
                                subState = 6;
                                // Tabs share 320 pixels evenly, and the table is centered with
                                // 24-pixel margins in the 352-pixel width.
                                quiz.tabWidth = 320 / quiz.tabFrames.length;
                                quiz.gap = quiz.canvas.bodyFont.stringWidth(" ", 0);
                                quiz.barTop = 8;
                                quiz.tabHeight = quiz.tabSprite.frameHeight(9) + quiz.canvas.trackSprite.frameHeight(7);
                                quiz.tabHeight += quiz.canvas.trackSprite.frameHeight(7);
                                quiz.tabTop = quiz.barTop + 2 * quiz.canvas.gaugeSprite.frameHeight(0);
                                quiz.listHeight = screenHeight - hudHeight - quiz.tabTop - quiz.tabHeight;
                                quiz.arrowWidth = quiz.canvas.imageSize(quiz.canvas.upArrowId, -1, 0, 0);
                                quiz.arrowHeight = quiz.canvas.imageSize(quiz.canvas.upArrowId, -1, 0, 1);
                                quiz.rowHeight = quiz.canvas.bodyFont.lineHeight << 1;
                                quiz.tableX = 24;
                                quiz.tableY = quiz.tabTop + quiz.tabHeight + quiz.arrowHeight;
                                quiz.tableWidth = 352 - 2 * quiz.tableX;
                                // Row height is first two text lines. The list then takes as many
                                // rows as fit, and the row height is widened so they fill the
                                // space. For example, 300 pixels with 28-pixel rows gives 10 rows
                                // of 30 pixels.
                                int listH = quiz.listHeight - quiz.arrowHeight;
                                quiz.rowCapacity = listH / quiz.rowHeight;
                                quiz.rowHeight = listH / quiz.rowCapacity;
                                quiz.tableHeight = quiz.rowCapacity * quiz.rowHeight;
                                quiz.listHeight += quiz.arrowHeight;
                                quiz.buttonTextWidth = ChoiceMenu.max(
                                    lineFont.stringWidth(quiz.canvas.getString(51), 0),
                                    lineFont.stringWidth(quiz.canvas.getString(53), 0));
                                quiz.canvas.playMusic(0);
                                quiz.setStage(0);
                            }
                            break;
                        }
                        // 0x80 leaves the quiz for the menu and frees its sprites. It is refused
                        // while stage 5 still waits for the request.
                        if ((keys & 0x80) != 0 && screenState == 49)
                        {
                            if (quiz.stage == 5)
                            {
                                break;
                            }
                            if (quiz.stage == 6)
                            {
                                quiz.canvas.playMusic(0);
                            }
                            quiz.canvas.setState((byte) 9);
                            quiz.canvas.releaseHeaderSprite();
                            quiz.canvas.releaseButtonSprite();
                            GameCanvas owner = quiz.canvas;
                            if (owner.panelSprite != null)
                            {
                                owner.panelSprite.release();
                                owner.panelSprite = null;
                            }
                            if (quiz.tabSprite != null)
                            {
                                quiz.tabSprite.release();
                                quiz.tabSprite = null;
                            }
                            if (quiz.headingSprite != null)
                            {
                                quiz.headingSprite.release();
                                quiz.headingSprite = null;
                            }
                            if (quiz.markSprite != null)
                            {
                                quiz.markSprite.release();
                                quiz.markSprite = null;
                            }
                            if (quiz.frameSprite != null)
                            {
                                quiz.frameSprite.release();
                                quiz.frameSprite = null;
                            }
                            if (quiz.request != null)
                            {
                                quiz.request = null;
                            }
                            quiz.canvas.releaseTrackSprites();
                        }
                        if ((keys & 0x401) != 0)
                        {
                            quiz.scrollUp(false);
                        }
                        if ((keys & 0x10002) != 0)
                        {
                            quiz.scrollDown(false);
                        }
                        // Stages 0 to 3 form a ring. 0x1004 moves back (0 to 3, 1 to 0, and so on)
                        // and 0x4008 moves forward (3 to 0). Each move restarts the title marquee.
                        switch (quiz.stage)
                        {
                            case 0:
                                if ((keys & 0x1004) != 0)
                                {
                                    quiz.setStage(3);
                                    quiz.canvas.resetScroll();
                                }
                                if ((keys & 0x4008) != 0)
                                {
                                    quiz.setStage(1);
                                    quiz.canvas.resetScroll();
                                }
                                break;
                            case 1:
                                if ((keys & 0x1004) != 0)
                                {
                                    quiz.setStage(0);
                                    quiz.canvas.resetScroll();
                                    break;
                                }
                                if ((keys & 0x4008) != 0)
                                {
                                    quiz.setStage(2);
                                    quiz.canvas.resetScroll();
                                }
                                break;
                            case 2:
                                if ((keys & 0x1004) != 0)
                                {
                                    quiz.setStage(1);
                                    quiz.canvas.resetScroll();
                                    break;
                                }
                                if ((keys & 0x4008) != 0)
                                {
                                    quiz.setStage(3);
                                    quiz.canvas.resetScroll();
                                }
                                break;
                            case 3:
                                if ((keys & 0x1004) != 0)
                                {
                                    quiz.setStage(2);
                                    quiz.canvas.resetScroll();
                                }
                                if ((keys & 0x4008) != 0)
                                {
                                    quiz.setStage(0);
                                    quiz.canvas.resetScroll();
                                }
                                // Only stage 3 switches the kind: 0x200 selects kind 0 and 0x800
                                // kind 1, each with view mode 1.
                                if ((keys & 0x200) != 0 && quiz.kind != 0)
                                {
                                    quiz.setMenu(quiz.stage, 0, 1);
                                    quiz.canvas.resetScroll();
                                }
                                if ((keys & 0x800) != 0 && quiz.kind != 1)
                                {
                                    quiz.setMenu(quiz.stage, 1, 1);
                                    quiz.canvas.resetScroll();
                                }
                                break;
                            default:
                                break;
                        }
                        // On a scrollable stage the confirm key switches viewMode between 0 and 1.
                        if (quiz.scrollable && (keys & 0x2050) != 0)
                        {
                            quiz.setMenu(quiz.stage, quiz.kind, Math.abs(quiz.viewMode - 1));
                        }
                    }
                    break;
                }
                case 50:
                    // After 3000 ms the intro ends. With no named slot, timed screen 0 (state 2)
                    // opens, otherwise timed screen 1 (state 4), and both splash images are freed.
                    stateTimer += frameTime;
                    if (stateTimer >= 3000)
                    {
                        setState(allLocked ? (byte) 2 : (byte) 4);
                        releaseImage(introImageId);
                        releaseImage(noticeImageId);
                    }
                    break;
                default:
                    break;
            }
            // Keys are cleared at the end of a normal tick, so states that break early do not
            // leave keys for the next frame.
            keyFlags = 0;
            lastKey = 0;
        }
    }

    /**
     * Starts a new LoadThread for url with this canvas as its owner. The field then refers only to
     * the newest thread.
     */
    public final synchronized void startLoad(String url)
    {
        loader = null;
        loader = new LoadThread();
        loader.owner = this;
        loader.url = url;
        loader.start();
    }

    /**
     * Stores the result of a request under responseLock. The lock is made on the first call, so
     * calls before that share no lock.
     */
    public final void onResponse(int code, byte[] data)
    {
        if (responseLock == null)
        {
            responseLock = new Object();
        }
        synchronized (responseLock)
        {
            responseCode = code;
            if (responseCode == 200)
            {
                responseOk = true;
            }
            responseData = data;
        }
    }

    // Always produces 10 characters from [0-9a-z]
    private static String randomString(int length)
    {
        // Each character comes from a non-negative random value modulo 36: 0 to 9 become digits
        // and 10 to 35 the letters a to z, so 12 gives 'c'.
        String text = "";
        for (int n = 0; n < 10; n++)
        {
            int digit;
            if ((digit = GameUtils.nextNonNegative() % 36) < 10)
            {
                text = text + Integer.toString(digit);
            }
            else
            {
                text = text + (char) (digit + 97 - 10);
            }
        }
        return text;
    }

    /**
     * True when any of the low 27 key bits is pressed.
     */
    public final boolean hasKeyFlag()
    {
        // This gives the same result as testing pressedKeys against one mask of bits 0 to 26;
        // higher bits never count as a key.
        for (int bit = 0; bit < 27; bit++)
        {
            if (hasFlag(1 << bit))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints the screen for screenState, then the interrupt message if a hide is pending, then the
     * soft keys. States 40 and 43 and unknown states paint only part of this, as their cases show.
     */
    public final void render(Graphics g)
    {
        if (exiting)
        {
            return;
        }
        // States that fall to the default case leave out the soft-key frames.
        boolean drawHud = true;
        switch (screenState)
        {
            case 0:
            case 100:
                g.setColor(0);
                g.fillRect(0, 0, 352, screenHeight);
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 352, screenHeight);
                // The notice image is centered at (176, 208), the middle of a 352 by 416 screen.
                drawImage(g, noticeImageId, -1, 176, 208, 3);
                break;
            case 2:
            case 4:
            case 9:
            case 51:
                drawBackground(g);
                timedScreen.paint(g);
                break;
            case 6:
                drawHeader(g);
                break;
            case 7:
                drawHeader(g);
                // The icon slides from the right edge by scrollOffset. Its y is the larger of
                // screenHeight minus its height offset and the title image height, so it never
                // covers the title.
                if (imageSize(titleImageId, -1, 0, 1) < screenHeight - iconSprite.frameOffsets[3])
                {
                    iconSprite.drawAt(g, 0, 352 - scrollOffset, screenHeight - iconSprite.frameOffsets[3]);
                    break;
                }
                iconSprite.drawAt(g, 0, 352 - scrollOffset, imageSize(titleImageId, -1, 0, 1));
                break;
            case 8:
            {
                drawHeader(g);
                if (imageSize(titleImageId, -1, 0, 1) < screenHeight - iconSprite.frameOffsets[3])
                {
                    iconSprite.drawAt(g, 0, 352 - iconSprite.frameOffsets[2], screenHeight - iconSprite.frameOffsets[3]);
                }
                else
                {
                    iconSprite.drawAt(g, 0, 352 - iconSprite.frameOffsets[2], imageSize(titleImageId, -1, 0, 1));
                }
                // Switching between bodyFont and altFont each second makes the prompt blink.
                if (blinkOn)
                {
                    menuView.font = bodyFont;
                }
                else
                {
                    menuView.font = altFont;
                }
                int boxHeight;
                // The box is at least as tall as two edge frames plus the side frame 11, and the
                // text is centered in it.
                if ((boxHeight = menuView.height()) < 2 * cursorSprite.frameHeight(0) + cursorSprite.frameHeight(11))
                {
                    boxHeight = 2 * cursorSprite.frameHeight(0) + cursorSprite.frameHeight(11);
                }
                drawDialogBox(g, 1, menuView.left - 4, menuView.getLineY(0) - 4 - ((boxHeight - menuView.height()) >> 1),
                    menuView.boxWidth + 12, boxHeight + 8);
                menuView.paint(g);
                break;
            }
            case 11:
            case 12:
            case 14:
                drawBackground(g);
                screen.render(g);
                break;
            case 15:
                drawBackground(g);
                calendarScreen.paint(g);
                break;
            case 16:
                puzzleScreen.paint(g);
                break;
            case 17:
                drawBackground(g);
                drawButton(g, 15726587, 4, 4, 344, screenHeight - 8, 20);
                menuView.paintAligned(g, 5);
                lineFont.drawText(g, getString(135), 8, screenHeight - 4 - 4 - lineFont.lineHeight, 20);
                lineFont.drawText(g, getString(34), 344, screenHeight - 4 - 4 - lineFont.lineHeight, 24);
                break;
            case 19:
            {
                drawBackground(g);
                drawPanel(g);
                int avatarWidth = avatar.spriteWidth();
                int avatarHeight = avatar.spriteHeight();
                int arrowHeight = imageSize(upArrowId, -1, 0, 0);
                // Each row gets an equal share of the panel between the two arrows, minus a
                // 4-pixel gap. Panel height 328, arrow 16 and 3 rows give 296 / 3 - 4 = 94.
                int rowHeight = (panelHeight - (arrowHeight << 1)) / visibleRows - 4;
                int rowY = panelY + arrowHeight;
                int shown = 0;
                for (int row = listTop; row < listTop + visibleRows; row++)
                {
                    // An empty slot's text is centered in its row. A filled slot is placed by the
                    // avatar code below instead.
                    if (playerNames[row] == null)
                    {
                        int offset = (rowHeight - rowItems[row].height()) >> 1;
                        rowItems[row].setTop(rowY + offset);
                    }
                    else
                    {
                        avatar.setFocus(row);
                    }
                    int iconWidth = imageSize(rightArrowId, -1, 0, 0) + 4;
                    // The selected row uses another color and titleFont, the others menuFont.
                    if (row == listCursor)
                    {
                        drawButton(g, 16422712, panelX, rowY, panelWidth, rowHeight, 20);
                        rowItems[row].font = titleFont;
                    }
                    else
                    {
                        drawButton(g, 15726587, panelX, rowY, panelWidth, rowHeight, 20);
                        rowItems[row].font = menuFont;
                    }
                    if (playerNames[row] != null)
                    {
                        int avatarY;
                        // Short summaries are centered against the avatar. Wrapped ones are placed
                        // within rowPitch, 4 pixels below the centered pitch.
                        if (fitsOneLine)
                        {
                            avatarY = rowY + ((rowHeight - avatarHeight) >> 1);
                        }
                        else
                        {
                            avatarY = rowY + (((rowHeight - rowPitch) >> 1) + 4);
                        }
                        avatar.paintCell(g, panelX + panelWidth - avatarWidth, avatarY);
                        int nameY;
                        // The name line, a one-pixel separator and the summary form one block. Its
                        // top is set so the block is centered against the avatar, or sits just
                        // inside rowPitch when the summary wrapped.
                        if (fitsOneLine)
                        {
                            nameY = avatarY + ((avatarHeight >> 1) - ((rowItems[row].height() + buttonFont.lineHeight + 1) >> 1));
                        }
                        else
                        {
                            nameY = avatarY + (rowPitch - (rowItems[row].height() + buttonFont.lineHeight + 1) - 4);
                        }
                        drawImage(g, rightArrowId, -1, panelX + 4, nameY + (buttonFont.lineHeight >> 1), 6);
                        if (row == listCursor)
                        {
                            buttonFont.drawText(g, playerNames[row], panelX + 4 + iconWidth, nameY, 20);
                            g.setColor(16761186);
                        }
                        else
                        {
                            selectedFont.drawText(g, playerNames[row], panelX + 4 + iconWidth, nameY, 20);
                            g.setColor(9873074);
                        }
                        int lineY = nameY + buttonFont.lineHeight;
                        // The separator stops short of the avatar, and the summary starts one
                        // pixel below it.
                        g.drawLine(panelX + 4, lineY, panelX + panelWidth - 8 - avatarWidth, lineY);
                        rowItems[row].setTop(lineY + 1);
                    }
                    rowItems[row].paint(g);
                    // Rows are placed from panelY rather than by adding to rowY, so rounding does
                    // not add up across rows.
                    rowY = panelY + arrowHeight + (rowHeight + 4) * (shown + 1);
                    shown++;
                }
                // Arrows show whether rows exist above listTop or below the last visible row, out
                // of the three slots.
                if (listTop > 0)
                {
                    drawImage(g, upArrowId, -1, panelX + (panelWidth >> 1), panelY, 17);
                }
                if (listTop + visibleRows < 3)
                {
                    drawImage(g, downArrowId, -1, panelX + (panelWidth >> 1), panelY + panelHeight, 33);
                }
                break;
            }
            case 22:
            case 24:
            case 27:
            case 41:
                drawBackground(g);
                drawDialogPanel(g, true);
                menuView.paintAligned(g, 5);
                break;
            case 23:
                drawBackground(g);
                drawDialogPanel(g, true);
                menuView.paint(g);
                inputField.draw(g, 104 - menuFont.lineHeight);
                break;
            case 28:
            case 35:
            {
                drawBackground(g);
                drawPanel(g);
                int boxY;
                // The header box starts 8 pixels below the panel top unless gapHeight is smaller.
                if ((boxY = panelY + 8) > panelY + gapHeight)
                {
                    boxY = panelY + gapHeight;
                }
                int boxHeight = headerView.lines.length * smallFont.lineHeight + 8;
                drawButton(g, 16578011, panelX + (panelWidth >> 1), boxY, panelWidth, boxHeight, 17);
                headerView.setTop(boxY + 4);
                headerView.paint(g);
                // Header, prompt and input field are stacked with gapHeight between them.
                int textY = boxY + (boxHeight + gapHeight);
                menuView.setTop(textY);
                menuView.paint(g);
                int inputY = textY + (menuView.lines.length * bodyFont.lineHeight + gapHeight);
                inputField.draw(g, inputY);
                break;
            }
            case 29:
            case 30:
            case 31:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
                drawBackground(g);
                drawPanel(g);
                menuView.paint(g);
                break;
            case 40:
                break;
            case 42:
                drawBackground(g);
                drawPanel(g);
                if (menuView != null)
                {
                    menuView.paint(g);
                }
                break;
            // The help overlay draws its box and then falls into the default case, so no soft keys
            // are drawn over it.
            case 43:
                drawMessageBox(g, helpLines);
                // falls through
            default:
                drawHud = false;
                break;
            case 46:
            {
                drawBackground(g);
                if (avatar.fullScreen)
                {
                    drawPanelBox(g, 4, true);
                }
                else
                {
                    drawPanelBox(g, 4, false);
                }
                Avatar current = avatar;
                // The full-screen layout starts at lineGap; otherwise the hint box starts at the
                // panel top.
                int y = current.fullScreen ? current.lineGap : current.screen.panelY;
                current.screen.drawButton(g, 16578011, current.screen.panelX + (current.screen.panelWidth >> 1), y,
                    current.screen.panelWidth - 8, current.hintHeight + 8, 1);
                for (int line = 0; line < current.hintLines.length; line++)
                {
                    current.screen.smallFont.drawText(g, current.hintLines[line],
                        current.screen.panelX + (current.screen.panelWidth >> 1),
                        y + 4 + line * current.screen.smallFont.lineHeight, 17);
                }
                int labelY = y + (current.hintHeight + 8 + current.margin);
                int lowerY;
                // Stacked layout puts the options under the preview box. Side-by-side layout puts
                // them next to it and continues below the taller of the two.
                if (current.stacked)
                {
                    current.paintBox(g, current.panelLeft, labelY);
                    int secondY = labelY + (current.listHeight + current.boxHeight + current.margin);
                    current.paintOptions(g, current.listX, secondY);
                    lowerY = secondY + current.margin;
                }
                else
                {
                    current.paintBox(g, current.panelLeft, labelY);
                    current.paintOptions(g, current.listX, labelY);
                    lowerY = labelY + ((current.listHeight > current.boxHeight ? current.listHeight : current.boxHeight) + current.margin);
                }
                // With three lower lines in the framed layout, each line is drawn one line higher
                // and the offset is undone afterwards. The full-screen layout lifts the text when
                // field 4 is selected and adds a line before the second one.
                for (int line = 0; line < current.lowerLines.length; line++)
                {
                    if (current.lowerLines.length == 3 && !current.fullScreen)
                    {
                        lowerY -= lineFont.lineHeight;
                    }
                    if (current.fullScreen)
                    {
                        if (current.selection == 4)
                        {
                            lowerY -= lineFont.lineHeight;
                        }
                        if (line == 1)
                        {
                            lowerY += lineFont.lineHeight;
                        }
                    }
                    lineFont.drawText(g, current.lowerLines[line], current.screen.panelX + (current.screen.panelWidth >> 1),
                        lowerY + line * lineFont.lineHeight, 3);
                    if (current.lowerLines.length == 3 && !current.fullScreen)
                    {
                        lowerY += lineFont.lineHeight;
                    }
                }
                if (current.lowerLines.length == 3 && !current.fullScreen)
                {
                    lowerY -= lineFont.lineHeight;
                }
                // Two images flank the lower text, each titleWidth / 2 + 4 pixels inside either
                // edge of the avatar panel and centered on the text block.
                current.screen.drawImage(g, current.titleImage, -1,
                    current.screen.panelX + (current.screen.panelWidth >> 1) - (current.panelWidth >> 1) + 4 + (current.titleWidth >> 1),
                    lowerY + ((current.lowerLines.length - 1) * lineFont.lineHeight >> 1), 3);
                current.screen.drawImage(g, current.headerImage, -1,
                    current.screen.panelX + (current.screen.panelWidth >> 1) + (current.panelWidth >> 1) - 4 - (current.titleWidth >> 1),
                    lowerY + ((current.lowerLines.length - 1) * lineFont.lineHeight >> 1), 3);
                break;
            }
            case 48:
                boardScene.draw(g);
                break;
            case 49:
            {
                drawBackground(g);
                ChoiceMenu quiz = quizScreen;
                // Stages 5 and 6 (waiting and ready) show only the panel and menuView. The table
                // is drawn for stages 0 to 3.
                if (quiz.stage != 5 && quiz.stage != 6)
                {
                    quiz.canvas.drawBar(g, quiz.barTop, screenHeight, quiz.title, quiz.barWidth, false, false);
                    GameUtils.drawTrack(g, quiz.canvas.trackSprite, quiz.tabFrames.length, quiz.menuType, quiz.tabTop,
                        quiz.tabHeight, 8, 0);
                    GameUtils.drawTrack(g, quiz.canvas.trackSprite, quiz.tabFrames.length, quiz.menuType,
                        quiz.tabTop + quiz.tabHeight, quiz.listHeight, 8, 1);
                    g.setColor(12369084);
                    g.drawRect(quiz.tableX, quiz.tableY, quiz.tableWidth, quiz.tableHeight);
                    g.setColor(16777215);
                    g.fillRect(quiz.tableX + 1, quiz.tableY + 1, quiz.tableWidth - 1, quiz.tableHeight - 1);
                    int tabY = quiz.tabTop + 1;
                    int tabHeight = quiz.tabHeight;
                    for (int tab = 0; tab < quiz.tabFrames.length; tab++)
                    {
                        quiz.tabSprite.drawFrame(g, quiz.menuType == tab ? quiz.activeTabFrames[tab] : quiz.tabFrames[tab],
                            16 + tab * quiz.tabWidth + (quiz.tabWidth >> 1), tabY + tabHeight / 2, 3);
                        if (tab == quiz.menuType)
                        {
                            quiz.markSprite.drawFrame(g, quiz.viewMode, 16 + tab * quiz.tabWidth + (quiz.tabWidth >> 1),
                                tabY + tabHeight / 2 + (quiz.markSprite.frameHeight(quiz.viewMode) >> 1), 3);
                        }
                    }
                    g.setColor(16382454);
                    g.fillRect(quiz.tableX + 1, quiz.tableY + 1, quiz.tableWidth - 1, quiz.rowHeight - 1);
                    g.setColor(12896456);
                    g.drawLine(quiz.tableX + 1, quiz.tableY + quiz.rowHeight - 1, quiz.tableX + quiz.tableWidth - 1,
                        quiz.tableY + quiz.rowHeight - 1);
                    int shade = 0;
                    // items[0] holds the player's own rank as text. Minus one, it is the row to
                    // highlight in view mode 1.
                    int ownRow = Integer.parseInt(quiz.items[0]) - 1;
                    // The table shows pageRows - 1 data rows from offset, under a header row, with
                    // alternating colors.
                    for (int row = quiz.offset; row < quiz.offset + quiz.pageRows - 1; row++)
                    {
                        if (row % 2 != 0)
                        {
                            g.setColor(15331055);
                        }
                        else
                        {
                            g.setColor(16382454);
                        }
                        if (quiz.viewMode == 1 && row == ownRow)
                        {
                            g.setColor(16772022);
                        }
                        g.fillRect(quiz.tableX + 1, quiz.tableY + (shade + 1) * quiz.rowHeight, quiz.tableWidth - 1,
                            quiz.rowHeight);
                        shade++;
                    }
                    quiz.canvas.drawImage(g, quiz.canvas.downArrowId, -1, quiz.tableX + quiz.arrowWidth,
                        quiz.tableY + (quiz.rowHeight >> 1), 3);
                    lineFont.drawText(g, quiz.canvas.getString(302), quiz.tableX + (quiz.arrowWidth << 1),
                        quiz.tableY + (quiz.rowHeight >> 1), 6);
                    switch (quiz.stage)
                    {
                        case 0:
                        {
                            quiz.headingSprite.drawFrame(g, 0, quiz.contentRight - (quiz.rightWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            quiz.headingSprite.drawFrame(g, 3, quiz.innerRight - (quiz.midWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            quiz.headingSprite.drawFrame(g, 2, quiz.innerLeft - (quiz.leftWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            int rowY = quiz.tableY + quiz.rowHeight;
                            for (int row = quiz.offset; row < quiz.offset + quiz.pageRows - 1; row++)
                            {
                                if (quiz.viewMode == 1)
                                {
                                    quiz.cellIndex = quiz.columnCount + 2;
                                }
                                else
                                {
                                    quiz.cellIndex = 5 * (quiz.itemCount + 1) + 2;
                                }
                                // In view mode 0 the row whose first cell equals items[0] is
                                // highlighted, and that cell supplies the rank text. View mode 1
                                // numbers the rows itself.
                                if (quiz.viewMode == 0
                                    && quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex].equals(quiz.items[0]))
                                {
                                    g.setColor(16772022);
                                    g.fillRect(quiz.tableX + 1, rowY, quiz.tableWidth - 1, quiz.rowHeight);
                                }
                                quiz.canvas.bodyFont.drawText(g,
                                    (quiz.viewMode == 1 ? Integer.toString(row + 1)
                                        : quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex++])
                                        + ". " + quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex++],
                                    quiz.tableX + 8, rowY, 20);
                                quiz.canvas.bodyFont.drawText(g, quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex++],
                                    quiz.innerLeft, rowY + quiz.rowHeight, 40);
                                quiz.canvas.bodyFont.drawText(g, quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex++],
                                    quiz.innerRight, rowY + quiz.rowHeight, 40);
                                // The last cell is parsed. When it is 0, flag becomes 1 and the
                                // next cell is drawn with string 303; otherwise the cell itself is
                                // drawn with string 304.
                                int flag = Integer.parseInt(quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex]) == 0 ? 1 : 0;
                                String mark = " " + (flag == 0 ? quiz.canvas.getString(304) : quiz.canvas.getString(303));
                                lineFont.drawText(g, mark, quiz.contentRight, rowY + quiz.rowHeight, 40);
                                quiz.canvas.bodyFont.drawText(g,
                                    quiz.items[row * (quiz.columnCount + 1) + quiz.cellIndex + flag],
                                    quiz.contentRight - lineFont.stringWidth(mark), rowY + quiz.rowHeight, 40);
                                rowY += quiz.rowHeight;
                            }
                            break;
                        }
                        case 1:
                            quiz.headingSprite.drawFrame(g, 2, quiz.innerLeft - (quiz.leftWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            quiz.headingSprite.drawFrame(g, 1, quiz.innerRight - (quiz.midWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            break;
                        case 2:
                            quiz.headingSprite.drawFrame(g, 3, quiz.innerLeft - (quiz.leftWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            quiz.headingSprite.drawFrame(g, 1, quiz.innerRight - (quiz.midWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            break;
                        case 3:
                            quiz.headingSprite.drawFrame(g, 0, quiz.innerLeft - (quiz.leftWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            quiz.headingSprite.drawFrame(g, 1, quiz.innerRight - (quiz.midWidth >> 1),
                                quiz.tableY + (quiz.rowHeight >> 1), 3);
                            quiz.drawKeyButton(g, quiz.tableX + 8,
                                quiz.tableY + quiz.pageRows * quiz.rowHeight + (quiz.rowHeight >> 1), 0);
                            quiz.drawKeyButton(g, quiz.tableX + quiz.tableWidth - 8 - quiz.buttonWidth,
                                quiz.tableY + quiz.pageRows * quiz.rowHeight + (quiz.rowHeight >> 1), 1);
                            break;
                        default:
                            break;
                    }
                    // The other stages have one cell fewer per row, so rows are taken at row *
                    // columnCount + cellIndex.
                    if (quiz.stage != 0)
                    {
                        int rowY = quiz.tableY + quiz.rowHeight;
                        for (int row = quiz.offset; row < quiz.offset + quiz.pageRows - 1; row++)
                        {
                            if (quiz.viewMode == 1)
                            {
                                quiz.cellIndex = quiz.columnCount + 1;
                            }
                            else
                            {
                                quiz.cellIndex = (quiz.columnCount - 1) * (quiz.itemCount + 1) + 2;
                            }
                            if (quiz.viewMode == 0 && quiz.items[row * quiz.columnCount + quiz.cellIndex].equals(quiz.items[0]))
                            {
                                g.setColor(16772022);
                                g.fillRect(quiz.tableX + 1, rowY, quiz.tableWidth - 1, quiz.rowHeight);
                            }
                            quiz.canvas.bodyFont.drawText(g,
                                (quiz.viewMode == 1 ? Integer.toString(row + 1)
                                    : quiz.items[row * quiz.columnCount + quiz.cellIndex++])
                                    + ". " + quiz.items[row * quiz.columnCount + quiz.cellIndex++],
                                quiz.tableX + 8, rowY, 20);
                            quiz.canvas.bodyFont.drawText(g, quiz.items[row * quiz.columnCount + quiz.cellIndex++],
                                quiz.innerLeft, rowY + quiz.rowHeight, 40);
                            quiz.canvas.bodyFont.drawText(g, quiz.items[row * quiz.columnCount + quiz.cellIndex],
                                quiz.innerRight, rowY + quiz.rowHeight, 40);
                            rowY += quiz.rowHeight;
                        }
                    }
                    // scrollUp(true) and scrollDown(true) are used here only as checks for whether
                    // more rows exist, to decide whether the arrows are shown.
                    if (quiz.scrollUp(true))
                    {
                        quiz.canvas.drawImage(g, quiz.canvas.upArrowId, -1, 176, quiz.tableY, 33);
                    }
                    if (quiz.scrollDown(true))
                    {
                        quiz.canvas.drawImage(g, quiz.canvas.downArrowId, -1, 176, quiz.tableY + quiz.tableHeight, 17);
                    }
                    break;
                }
                quiz.canvas.drawPanel(g);
                quiz.canvas.menuView.paint(g);
                break;
            }
            case 50:
                g.setColor(0);
                g.fillRect(0, 0, 352, screenHeight);
                g.setColor(16777215);
                g.fillRect(0, (screenHeight - titleHeight) >> 1, 352, titleHeight);
                drawImage(g, introImageId, -1, 176, (screenHeight - titleHeight) >> 1, 17);
                break;
        }
        // The interrupt message is drawn over any state while tick is frozen.
        if (interruptState == 1 || interruptState == 2)
        {
            drawMessageBox(g, messageLines);
        }
        if (drawHud)
        {
            // The left soft key comes from panelSprite for indices 3 and above; the right one
            // always comes from hudSprite, and -1 on either side hides it.
            if (hudSprite != null)
            {
                if (hudLeft >= 3)
                {
                    panelSprite.drawFrameOffset(g, hudLeft - 3, 0, clipLimit - panelSprite.frameOffsets[3], 0);
                }
                else if (hudLeft != -1)
                {
                    hudSprite.drawFrame(g, hudLeft, 0, clipLimit - hudSprite.frameOffsets[3], 0);
                }
                if (hudRight != -1)
                {
                    hudSprite.drawFrame(g, hudRight, 352, clipLimit - hudSprite.frameOffsets[3], 24);
                }
                clipLimit = screenHeight;
            }
        }
    }

    /**
     * Draws lines centered in a band across the full width, two lines taller than the text. The
     * text fonts are loaded first if they are not loaded yet.
     */
    private void drawMessageBox(Graphics g, String[] lines)
    {
        if (selectedFont == null)
        {
            loadTextFonts();
        }
        int boxHeight = (lines.length + 2) * bodyFont.lineHeight;
        int boxY = (screenHeight - boxHeight) >> 1;
        g.setColor(6566400);
        g.fillRect(0, boxY - 4, 352, boxHeight + 8);
        g.setColor(16769217);
        g.fillRect(0, boxY, 352, boxHeight);
        int textY = (screenHeight - lines.length * bodyFont.lineHeight) >> 1;
        for (int line = 0; line < lines.length; line++)
        {
            bodyFont.drawText(g, lines[line], 176, textY + line * bodyFont.lineHeight, 17);
        }
    }

    /**
     * Draws a framed bar with a title tab. A fixed text width of -1 sizes the
     * tab to the text; otherwise text wider than the tab scrolls back and forth.
     */
    public final void drawBar(Graphics g, int top, int height, String text, int fixedWidth, boolean first, boolean second)
    {
        // The border's color and sprite depend on the two flags: one set, the other set, both, or
        // neither, each with its own sprite and fill color.
        int edge = gaugeSprite.frameWidth(0);
        Sprite sprite;
        int color;
        if (first && !second)
        {
            sprite = sliderA;
            color = 14518582;
        }
        else if (second && !first)
        {
            sprite = sliderB;
            color = 12989468;
        }
        else if (first && second)
        {
            sprite = sliderC;
            color = 10887692;
        }
        else
        {
            sprite = gaugeSprite;
            color = 14986591;
        }
        // The body height leaves room for the tab on top. In state 9 with headerCompressed only a
        // quarter of the tab height is taken off and the bottom corners are left out.
        int innerHeight = height - gaugeSprite.frameHeight(1);
        if (screenState == 9 && headerCompressed)
        {
            innerHeight = height - (gaugeSprite.frameHeight(1) >> 2);
        }
        int innerWidth = 344 - (edge << 1);
        g.setColor(color);
        int tabHeight = gaugeSprite.frameHeight(1);
        // The sides and top edge are tiled by whole frames. The count rounds down and one more
        // side frame is added.
        int sideCount = innerHeight / gaugeSprite.frameHeight(6) + 1;
        for (int n = 0; n < sideCount; n++)
        {
            sprite.drawFrame(g, 6, 4, top + tabHeight + n * edge, 20);
        }
        for (int n = 0; n < sideCount; n++)
        {
            sprite.drawFrame(g, 7, 348, top + tabHeight + n * edge, 24);
        }
        int topCount = innerWidth / gaugeSprite.frameWidth(4);
        for (int n = 0; n < topCount; n++)
        {
            sprite.drawFrame(g, 4, 4 + (n + 1) * edge, top + tabHeight, 36);
        }
        sprite.drawFrame(g, 0, 4, top + tabHeight, 36);
        sprite.drawFrame(g, 5, 348, top + tabHeight, 40);
        sprite.drawFrame(g, 4, 348 - edge, top + tabHeight, 40);
        if (screenState != 9 || !headerCompressed)
        {
            sprite.drawFrame(g, 6, 4, top + tabHeight + innerHeight, 36);
            sprite.drawFrame(g, 7, 348, top + tabHeight + innerHeight, 40);
            sprite.drawFrame(g, 6, 4, top + tabHeight + innerHeight - edge, 36);
            sprite.drawFrame(g, 7, 348, top + tabHeight + innerHeight - edge, 40);
        }
        g.fillRect(edge + 4, top + tabHeight, innerWidth, innerHeight);
        int textWidth;
        if (fixedWidth != -1)
        {
            textWidth = fixedWidth;
        }
        else
        {
            textWidth = smallFont.stringWidth(text, 0);
        }
        // The tab is frame 1, then as many copies of frame 2 as fit the text width, then frames 2
        // and 3 at its right end.
        int tabCount = textWidth / gaugeSprite.frameWidth(2);
        int tabOffset = gaugeSprite.frameWidth(1);
        if (fixedWidth != -1)
        {
            // A fixed-width tab is centered. With inner width 320, fixed width 200 and an
            // end-frame width of 10, the offset is 10 + 50 = 60.
            tabOffset += (innerWidth - fixedWidth - (gaugeSprite.frameWidth(1) << 1)) >> 1;
        }
        sprite.drawFrame(g, 1, edge + 4 + tabOffset, top, 24);
        for (int n = 0; n < tabCount; n++)
        {
            sprite.drawFrame(g, 2, edge + 4 + tabOffset + n * gaugeSprite.frameWidth(2), top, 20);
        }
        sprite.drawFrame(g, 2, edge + 4 + tabOffset + (fixedWidth != -1 ? fixedWidth : smallFont.stringWidth(text, 0)), top, 24);
        sprite.drawFrame(g, 3, edge + 4 + tabOffset + (fixedWidth != -1 ? fixedWidth : smallFont.stringWidth(text, 0)), top, 20);
        if (fixedWidth != -1)
        {
            // Text wider than the tab is drawn clipped and slides back and forth. At 10 pixels per
            // second, text 150 wide in a 100-pixel tab with 8 pixels of padding moves between -8
            // and 58.
            if (smallFont.stringWidth(text, 0) > fixedWidth)
            {
                g.setClip(edge + 4 + tabOffset, top, fixedWidth, smallFont.lineHeight << 1);
                smallFont.drawText(g, text, edge + 4 + tabOffset - textScroll, top + (gaugeSprite.frameHeight(2) >> 1), 6);
                int start;
                if (scrollSign == -1)
                {
                    start = -textPadding;
                }
                else
                {
                    start = smallFont.stringWidth(text, 0) - fixedWidth + textPadding;
                }
                // textScroll is recomputed from the run's start and the elapsed time. Passing
                // either end flips scrollSign and restarts scrollStep at 0.
                textScroll = start - scrollSign * (scrollSpeed * scrollStep / 1000);
                if (textScroll > smallFont.stringWidth(text, 0) - fixedWidth + textPadding || textScroll + textPadding < 0)
                {
                    scrollSign = (byte) -scrollSign;
                    scrollStep = 0;
                }
                scrollStep += frameTime;
                // The clip is set back to the full screen after the marquee.
                g.setClip(0, 0, 352, screenHeight);
                return;
            }
            // Text that fits resets the marquee so a later overflow starts from the left.
            scrollStep = 0;
            scrollSign = -1;
            smallFont.drawText(g, text, edge + 4 + tabOffset + (fixedWidth >> 1), top + (gaugeSprite.frameHeight(2) >> 1), 3);
            return;
        }
        smallFont.drawText(g, text, edge + 4 + tabOffset, top + (gaugeSprite.frameHeight(2) >> 1), 6);
    }

    /**
     * Restarts the drawBar marquee from its left end. The quiz calls it on every stage change.
     */
    public final void resetScroll()
    {
        scrollSign = -1;
        scrollStep = 0;
    }

    /**
     * Draws the standard ruled panel 20 pixels in from each side.
     */
    public final void drawPanel(Graphics g)
    {
        drawPanelBox(g, 20, false);
    }

    /**
     * Draws a framed white panel with horizontal rules. In state 46 it is 382 tall, or full screen
     * with fullHeight. For height 356 the grid is 340 tall, and rules run every 21 pixels from 42
     * to 294 below its top, which makes 13 lines.
     */
    private void drawPanelBox(Graphics g, int left, boolean fullHeight)
    {
        int top = 30;
        int width = 352 - (left << 1);
        int height = 356;
        if (screenState == 46)
        {
            height = 382;
            if (fullHeight)
            {
                top = 0;
                height = screenHeight;
            }
        }
        g.setColor(7144452);
        g.fillRect(left, top, width, height);
        g.setColor(13333590);
        g.fillRect(left + 1, top + 1, width - 2, height - 2);
        int gridHeight = height - 16;
        int gridWidth = width - 16;
        int gridY = top + 8;
        int gridX = left + 8;
        g.setColor(16777215);
        g.fillRect(gridX, gridY, gridWidth, gridHeight);
        int lineY = gridY + (gridHeight >> 3);
        g.setColor(13883867);
        g.drawRect(gridX, gridY, gridWidth - 1, gridHeight - 1);
        for (; lineY <= gridY + gridHeight - (gridHeight >> 3); lineY += gridHeight >> 4)
        {
            g.drawLine(gridX, lineY, gridX + gridWidth - 1, lineY);
        }
    }

    /**
     * Paints the title background: colored fills, the progress strip at the bottom, and the title
     * image inside a trackSprite frame with an 8-pixel margin.
     */
    private void drawHeader(Graphics g)
    {
        g.setColor(15983510);
        g.fillRect(0, 0, 352, screenHeight - imageSize(backdropId, -1, 0, 1));
        g.setColor(12048636);
        g.fillRect(0, 0, 352, screenHeight);
        g.setColor(9352781);
        g.fillRect(0, screenHeight - progressSprite.frameHeight(16) + progressSprite.frameBounds[1], 352, screenHeight);
        progressSprite.drawFrame(g, 16, 176, screenHeight, 33);
        drawSpriteFrame(g, trackSprite, ((352 - imageSize(titleImageId, -1, 0, 0)) >> 1) - 8, 8,
            imageSize(titleImageId, -1, 0, 0) + 16, imageSize(titleImageId, -1, 0, 1) + 16);
        drawImage(g, titleImageId, -1, 176, 16, 17);
    }

    /**
     * Draws a nine-part frame: four corner frames, edges tiled under clips so partial tiles are
     * cut off, and a center tiled with frame 8 for trackSprite or filled with a solid color for
     * other sprites. The caller's clip is saved first and restored at the end.
     */
    public final void drawSpriteFrame(Graphics g, Sprite sprite, int x, int y, int width, int height)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        sprite.drawFrame(g, 3, x, y, 20);
        sprite.drawFrame(g, 2, x + width, y, 24);
        sprite.drawFrame(g, 0, x, y + height, 36);
        sprite.drawFrame(g, 1, x + width, y + height, 40);
        int edgeHeight = sprite.frameHeight(0);
        int edgeWidth = sprite.frameWidth(0);
        // Left and right edges
        int edgeX = x + width - edgeWidth;
        // The first pass tiles the right edge with frame 4 and the second the left edge with frame
        // 6. The do-while draws at least one tile even when the edge is shorter than a frame.
        for (int side = 0; side < 2; side++)
        {
            int drawY = y + edgeHeight;
            g.setClip(edgeX, drawY, edgeWidth, height - (edgeHeight << 1));
            do
            {
                if (side == 0)
                {
                    sprite.drawFrame(g, 4, x + width, drawY, 24);
                }
                else
                {
                    sprite.drawFrame(g, 6, x, drawY, 20);
                }
            }
            while ((drawY += sprite.frameHeight(4)) <= y + height - edgeHeight);
            edgeX = x;
        }
        // Top and bottom edges
        int edgeY = y;
        // The first pass tiles the top with frame 7 and the second the bottom with frame 5.
        for (int side = 0; side < 2; side++)
        {
            int drawX = x + edgeWidth;
            g.setClip(drawX, edgeY, width - (edgeWidth << 1), edgeHeight);
            do
            {
                if (side == 0)
                {
                    sprite.drawFrame(g, 7, drawX, edgeY, 20);
                }
                else
                {
                    sprite.drawFrame(g, 5, drawX, edgeY + edgeHeight, 36);
                }
            }
            while ((drawX += sprite.frameWidth(7)) <= x + width - edgeWidth);
            edgeY = y + height - edgeHeight;
        }
        if (sprite == trackSprite)
        {
            int drawY = y + edgeHeight;
            g.setClip(x + edgeWidth, drawY, width - (edgeWidth << 1), height - (edgeHeight << 1));
            do
            {
                int drawX = x + edgeWidth;
                do
                {
                    sprite.drawFrame(g, 8, drawX, drawY, 20);
                }
                while ((drawX += sprite.frameWidth(8)) <= x + width - edgeWidth);
            }
            while ((drawY += sprite.frameHeight(8)) <= y + height - edgeHeight);
        }
        else
        {
            g.setColor(16252158);
            g.setClip(x + edgeWidth, y + edgeHeight, width - (edgeWidth << 1), height - (edgeHeight << 1));
            g.fillRect(x + edgeWidth, y + edgeHeight, width - (edgeWidth << 1), height - (edgeHeight << 1));
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a white box framed by cursorSprite. type -1 adds nothing, and types 0 to 4 add one
     * extra frame at the left, right or bottom middle. The clip ends up reset to the full screen,
     * not to the caller's clip.
     */
    public final void drawDialogBox(Graphics g, int type, int left, int top, int width, int height)
    {
        g.setColor(16777215);
        int edge = cursorSprite.frameWidth(0);
        g.fillRect(left + edge, top + edge, width - (edge << 1), height - (edge << 1));
        // Edges are tiled by a whole number of frames. The bottom and right leftovers next to the
        // bottom-right corner are filled below with one clipped tile each.
        int columns = (width - (edge << 1)) / cursorSprite.frameWidth(4);
        for (int n = 0; n < columns; n++)
        {
            cursorSprite.drawFrame(g, 4, left + edge + n * cursorSprite.frameWidth(4), top, 20);
        }
        for (int n = 0; n < columns; n++)
        {
            cursorSprite.drawFrame(g, 7, left + edge + n * cursorSprite.frameWidth(7), top + height, 36);
        }
        int rows = (height - (edge << 1)) / cursorSprite.frameHeight(5);
        for (int n = 0; n < rows; n++)
        {
            cursorSprite.drawFrame(g, 5, left, top + edge + n * cursorSprite.frameHeight(5), 20);
        }
        for (int n = 0; n < rows; n++)
        {
            cursorSprite.drawFrame(g, 6, left + width, top + edge + n * cursorSprite.frameHeight(6), 24);
        }
        cursorSprite.drawFrame(g, 3, left, top + height, 36);
        cursorSprite.drawFrame(g, 2, left + width, top + height, 40);
        cursorSprite.drawFrame(g, 5, left, top + height - edge, 36);
        cursorSprite.drawFrame(g, 0, left, top, 20);
        cursorSprite.drawFrame(g, 1, left + width, top, 24);
        cursorSprite.drawFrame(g, 4, left + width - edge, top, 24);
        // Fill the remaining gaps next to the bottom right corner
        int restWidth = width - (edge << 1) - columns * cursorSprite.frameWidth(7);
        g.setClip(left + width - edge - restWidth, top + height - edge, restWidth, edge);
        cursorSprite.drawFrame(g, 7, left + width - edge, top + height, 40);
        int restHeight = height - (edge << 1) - rows * cursorSprite.frameHeight(6);
        g.setClip(left + width - edge, top + height - edge - restHeight, edge, restHeight);
        cursorSprite.drawFrame(g, 6, left + width, top + height - edge, 40);
        g.setClip(0, 0, 352, screenHeight);
        if (type != -1)
        {
            switch (type)
            {
                case 0:
                    cursorSprite.drawFrame(g, 9, left + edge, top + (height >> 1), 10);
                    return;
                case 1:
                    cursorSprite.drawFrame(g, 11, left + width - edge, top + (height >> 1), 6);
                    break;
                case 2:
                    cursorSprite.drawFrame(g, 8, left + (width >> 1), top + height - edge, 20);
                    return;
                case 3:
                    cursorSprite.drawFrame(g, 13, left + (width >> 1), top + height - edge, 24);
                    return;
                case 4:
                    cursorSprite.drawFrame(g, 12, left + (width >> 1), top + height - edge, 17);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a bordered box filled with the given color. Anchor bit 2 centers
     * it vertically, bit 1 horizontally.
     */
    public final void drawButton(Graphics g, int color, int x, int y, int width, int height, int anchor)
    {
        // The box is moved by half its size when anchor bit 2 or bit 1 is set, before any drawing.
        if ((anchor & 2) != 0)
        {
            y -= height >> 1;
        }
        if ((anchor & 1) != 0)
        {
            x -= width >> 1;
        }
        Sprite sprite;
        // Callers choose the sprite by color: exactly 15726587 uses headerSprite, any other value
        // buttonSprite. The chosen sprite must be loaded.
        if (color == 15726587)
        {
            sprite = headerSprite;
        }
        else
        {
            sprite = buttonSprite;
        }
        int edge = sprite.frameWidth(0);
        g.setColor(color);
        g.fillRect(x + edge, y + edge, width - (edge << 1), height - (edge << 1));
        // Same tiling as drawDialogBox: whole frames along each edge, corners on top, and the last
        // edge tile placed against each corner so no gap is left.
        int columns = (width - (edge << 1)) / sprite.frameWidth(1);
        for (int n = 0; n < columns; n++)
        {
            sprite.drawFrame(g, 1, x + edge + n * sprite.frameWidth(1), y, 20);
        }
        for (int n = 0; n < columns; n++)
        {
            sprite.drawFrame(g, 6, x + edge + n * sprite.frameWidth(6), y + height, 36);
        }
        int rows = (height - (edge << 1)) / sprite.frameHeight(3);
        for (int n = 0; n < rows; n++)
        {
            sprite.drawFrame(g, 3, x, y + edge + n * sprite.frameHeight(3), 20);
        }
        for (int n = 0; n < rows; n++)
        {
            sprite.drawFrame(g, 4, x + width, y + edge + n * sprite.frameHeight(4), 24);
        }
        sprite.drawFrame(g, 0, x, y, 20);
        sprite.drawFrame(g, 2, x + width, y, 24);
        sprite.drawFrame(g, 1, x + width - edge, y, 24);
        sprite.drawFrame(g, 5, x, y + height, 36);
        sprite.drawFrame(g, 7, x + width, y + height, 40);
        sprite.drawFrame(g, 6, x + width - edge, y + height, 40);
        sprite.drawFrame(g, 3, x, y + height - edge, 36);
        sprite.drawFrame(g, 4, x + width, y + height - edge, 40);
    }

    /**
     * Result screens reuse the upper dialog panel with the icon.
     */
    public final void drawResultBackground(Graphics g)
    {
        drawDialogPanel(g, true);
    }

    /**
     * The dialog panel covers the upper half of the screen, 4 pixels in from the edges.
     */
    public final void drawDialogPanel(Graphics g, boolean withIcon)
    {
        drawScrollPanel(g, withIcon, 4, 4, 344, (screenHeight >> 1) - 8);
    }

    /**
     * Draws the framed box at the top of the screen with the given height and puts the icon just
     * below it on the right.
     */
    public final void drawIconDialog(Graphics g, boolean withIcon, int x, int y, int width, int height, int anchor)
    {
        drawDialogBox(g, 2, 4, 4, 344, height);
        iconSprite.drawAt(g, 0, 352 - iconSprite.frameOffsets[2], height + 4 - 5);
    }

    /**
     * The icon goes on the screen's bottom edge when the box ends above it; otherwise 8 pixels
     * below the box.
     */
    public final void drawScrollPanel(Graphics g, boolean withIcon, int x, int y, int width, int height)
    {
        drawDialogBox(g, 2, 4, y, 344, height);
        if (withIcon)
        {
            if (y + height < screenHeight - iconSprite.frameOffsets[3])
            {
                iconSprite.drawAt(g, 0, 352 - iconSprite.frameOffsets[2], screenHeight - iconSprite.frameOffsets[3]);
                return;
            }
            iconSprite.drawAt(g, 0, 352 - iconSprite.frameOffsets[2], y + height + 8);
        }
    }

    /**
     * Both icon helpers need sharedSprite loaded by loadSharedSprite first.
     */
    public static void drawSmallIcon(Graphics g, int x, int y)
    {
        sharedSprite.drawFrameOffset(g, 0, x, y, 0);
    }

    public static void drawTinyIcon(Graphics g, int x, int y)
    {
        sharedSprite.drawFrameOffset(g, 1, x, y, 0);
    }

    /**
     * Changes screenState and does the new state's entry work. onStateChange runs first, and a
     * target listed in skipStates is swapped for the help overlay, with the real target kept in
     * savedState.
     */
    public final void setState(byte newState)
    {
        // States listed in skipStates first show the help overlay (state 43)
        retry: while (true)
        {
            onStateChange(newState);
            // Checking screenState 43 lets the overlay hand over to savedState without being
            // redirected again.
            if (screenState == 43)
            {
                break;
            }
            for (int n = 0; n < skipStates.length; n++)
            {
                if (newState == skipStates[n])
                {
                    savedState = newState;
                    newState = 43;
                    continue retry;
                }
            }
            break;
        }
        // previousState keeps the old value for entry logic that depends on where the change came
        // from.
        byte previousState = screenState;
        screenState = newState;
        switch (newState)
        {
            case 1:
                // The notice screen resets the board pieces and loads its image from set 35.
                setStrings(" ", " ");
                activePieces[0] = 0;
                activePieces[1] = -1;
                loadSet(35);
                noticeImageId = allocId(773, -1, 1, false);
                stateTimer = 0;
                return;
            case 2:
                timedScreen = new TimedScreen(this, 0);
                timedScreen.start(0);
                return;
            case 4:
                // The five music slots are prepared with their loop settings before the timed
                // screen starts.
                setTrack(0, 0, 0);
                setTrack(1, 1, 1);
                setTrack(2, 2, 1);
                setTrack(3, 3, 1);
                setTrack(4, 4, 0);
                timedScreen = null;
                timedScreen = new TimedScreen(this, 1);
                timedScreen.start(100);
                return;
            case 6:
            {
                stateTimer = 0;
                timedScreen = null;
                loadSet(35);
                titleImageId = allocId(765 + language, -1, 1, false);
                loadSet(39);
                progressSprite = new Sprite(840, 16, (byte) 0);
                loadIconSprite();
                loadCursorSprite();
                loadTrackSprites();
                // The prompt text is wrapped in the width left of the icon and centered vertically
                // in the space below the title image.
                int textWidth = 344 - iconSprite.frameOffsets[2];
                String[] lines = GameUtils.wrapText(bodyFont, textWidth, getString(116), true);
                int textHeight = lines.length * bodyFont.lineHeight;
                int space = screenHeight - (imageSize(titleImageId, -1, 0, 1) + 4 + 16);
                int textY = imageSize(titleImageId, -1, 0, 1) + 4 + 16 + ((space - textHeight) >> 1);
                menuView = new MenuItem(bodyFont, getString(116), 8, textY, textWidth, textHeight, 3);
                setSoftKeys(-1, -1);
                return;
            }
            case 7:
                stateTimer = 0;
                scrollOffset = 0;
                return;
            case 9:
                nameSaved = false;
                subState = 0;
                // subState is reset on entry to the menu whatever the previous state was.
                if (previousState != 42)
                {
                    subState = 0;
                }
                releaseButtonSprite();
                timedScreen = new TimedScreen(this, 3);
                timedScreen.start(200);
                // The saved deck in part 5 is loaded the first time the menu opens. recordLoaded
                // keeps it from loading again.
                if (!recordLoaded)
                {
                    recordLoaded = loadRecord(5, currentSlot);
                    return;
                }
                break;
            case 11:
                // State 11 reuses an existing game screen and only restores the soft keys; without
                // one it starts currentGame with mode 3.
                releaseBarSprites();
                if (screen == null)
                {
                    startGame(currentGame, (byte) 3);
                    return;
                }
                setSoftKeys(0, 2);
                return;
            case 12:
                // The next game is the first undone one in dealt order. countFlagBits(1) counts
                // today's done games, so with two done it is dealtCards[2].
                currentGame = dealtCards[countFlagBits(1)];
                startGame(currentGame, pendingReset ? (byte) 1 : (byte) 0);
                pendingReset = false;
                return;
            case 13:
                // State 13 frees the current game, then restarts the dealt game through state 12
                // with the reset mode.
                if (screen != null)
                {
                    screen.dispose();
                    screen = null;
                }
                System.gc();
                pendingReset = true;
                setState((byte) 12);
                return;
            case 14:
                startGame(currentGame, (byte) 2);
                return;
            case 15:
                timedScreen = null;
                calendarScreen = new CalendarScreen(this);
                setSoftKeys(-1, 1);
                return;
            case 16:
                timedScreen = null;
                releaseBarSprites();
                clearCache();
                puzzleScreen = new PuzzleScreen2(this, (byte) slotIndex, hardMode);
                return;
            case 17:
            {
                setSoftKeys(-1, -1);
                loadHeaderSprite(-1);
                // The message compares the dates of the last save and of now, each formatted as
                // day/month/year from Calendar, with the month made one-based.
                calendar.setTime(new Date(startTime));
                String today = calendar.get(5) + "/" + (calendar.get(2) + 1) + "/" + calendar.get(1);
                calendar.setTime(new Date(savedHour * 3600000L));
                String savedDay = calendar.get(5) + "/" + (calendar.get(2) + 1) + "/" + calendar.get(1);
                menuView = new MenuItem(bodyFont, getString(136) + " " + savedDay + getString(137) + " " + today + ". "
                    + getString(138) + pronoun + getString(139), 8, 8, 332, screenHeight - 20 - lineFont.lineHeight, 3);
                return;
            }
            case 19:
            {
                // Opening the slot list replaces the title resources with the list's sprites,
                // fonts and avatar.
                timedScreen = null;
                if (progressSprite != null)
                {
                    progressSprite.release();
                    progressSprite = null;
                }
                releaseHeaderSprite();
                releaseButtonSprite();
                layoutScreen();
                loadHeaderSprite(-1);
                loadButtonSprite(468);
                loadMenuIcons();
                releaseCursorSprite();
                loadCursorSprite();
                loadSet(14);
                backdropId = allocId(576, -1, 1, false);
                fitsOneLine = true;
                titleFont = new BitmapFont(917, 918, 920);
                selectedFont = new BitmapFont(921, 922, 928);
                buttonFont = new BitmapFont(921, 922, 927);
                avatar = new Avatar(this, 19);
                rowItems = new MenuItem[3];
                int avatarHeight = 0;
                int tallest = 0;
                for (int slot = 0; slot < 3; slot++)
                {
                    if (playerNames[slot] != null)
                    {
                        // For each named slot, the look value, the speed history and the first
                        // hour are read without fully loading the slot. dayIndex is worked out
                        // from the first hour to show the day count and the last speed.
                        Object looks = readField(slot, 31);
                        packedFields[slot] = ((Integer) looks).intValue();
                        Object speeds = readValue(slot, 270, 2);
                        Object firstHour;
                        if ((firstHour = readValue(slot, 0, 0)) != null)
                        {
                            dayIndex = (int) ((startTime / 3600000L - ((Integer) firstHour).intValue()) / 24L);
                        }
                        daySpeeds = (byte[]) speeds;
                        int speed = lastSpeed();
                        Object days;
                        if ((days = readField(slot, 12)) != null)
                        {
                            dayScores[slot] = ((Integer) days).intValue();
                            dayScores[slot] += dayIndex;
                        }
                        String text = getString(120) + ": " + (dayScores[slot] < 0 ? 0 : dayScores[slot]) + "\n"
                            + getString(23) + ": " + (speed == -1 ? "?" : String.valueOf(speed));
                        int avatarWidth = avatar.spriteWidth();
                        avatarHeight = avatar.spriteHeight();
                        int textWidth = panelWidth - 16 - avatarWidth;
                        String[] lines;
                        // A summary longer than two lines beside the avatar is wrapped again
                        // across the avatar width, which switches the list to the wrapped row
                        // layout.
                        if ((lines = GameUtils.wrapText(menuFont, textWidth, text, true)).length > 2)
                        {
                            textWidth += avatarWidth;
                            lines = GameUtils.wrapText(menuFont, textWidth, text, true);
                            fitsOneLine = false;
                        }
                        rowItems[slot] = new MenuItem(menuFont, text, panelX + 8, 0, textWidth, lines.length * menuFont.lineHeight, 20);
                    }
                    else
                    {
                        String text = getString(141) + (slot + 1) + "\n" + getString(142);
                        rowItems[slot] = new MenuItem(menuFont, text, panelX + 4, 0, panelWidth - 8, menuFont.lineHeight << 2, 3);
                    }
                    if (tallest < rowItems[slot].height())
                    {
                        tallest = rowItems[slot].height();
                    }
                }
                // rowPitch is the name line, separator and tallest summary plus 8 pixels of
                // padding, raised to at least the avatar height.
                rowPitch = 8 + buttonFont.lineHeight + tallest + 1;
                if (rowPitch < avatarHeight)
                {
                    rowPitch = avatarHeight;
                }
                if (!fitsOneLine)
                {
                    rowPitch = tallest + avatarHeight;
                }
                // Rows that fit between the two arrows, at most the three slots.
                visibleRows = (panelHeight - (imageSize(upArrowId, -1, 0, 0) << 1)) / rowPitch;
                if (visibleRows > 3)
                {
                    visibleRows = 3;
                }
                savedUnlock = unlockBits;
                clearCache();
                setSoftKeys(0, -1);
                return;
            }
            // State 20 deletes the current slot and state 21 keeps it; both return to the slot
            // list with music resuming turned off.
            case 20:
                clearSlot(currentSlot);
                timedScreen = null;
                hasSavedPath = false;
                canResume = false;
                setState((byte) 19);
                return;
            case 21:
                timedScreen = null;
                hasSavedPath = false;
                canResume = false;
                setState((byte) 19);
                return;
            case 22:
                loadIconSprite();
                loadCursorSprite();
                menuView = createDialogItem(getString(18) + pronoun + getString(19), bodyFont, 0, 3);
                setSoftKeys(0, 1);
                return;
            case 23:
                loadIconSprite();
                loadCursorSprite();
                setSoftKeys(-1, 1);
                // A fresh empty field, placed by menuView below the prompt.
                inputField = new InputField(8, 0, "");
                currentFont = lineFont;
                menuView = new MenuItem(menuFont, getString(145), 20, 104 - menuFont.lineHeight, 312, menuFont.lineHeight + 1, 33);
                return;
            case 24:
            {
                // The message either confirms the typed name or reports that it is blocked. Only
                // an available name offers the confirm soft key.
                String text = nameAvailable
                    ? getString(143) + " " + inputField.getInput() + getString(144)
                    : getString(221);
                nameSaved = nameAvailable;
                menuView = createDialogItem(text, bodyFont, 0, 3);
                setSoftKeys(nameAvailable ? 0 : -1, 1);
                return;
            }
            case 27:
            {
                loadIconSprite();
                loadCursorSprite();
                String name = playerNames[currentSlot];
                String greeting;
                // Greeting choice: 7 or 30 active days first, then 6 or more visits today, then
                // exactly 3 visits, and otherwise a coin toss between a time-of-day greeting and
                // one of twelve general ones.
                if (dayTally == 7)
                {
                    greeting = getString(193);
                }
                else if (dayTally == 30)
                {
                    greeting = getString(188) + name + getString(189);
                }
                else if (visitsToday >= 6)
                {
                    greeting = getString(190) + name + getString(191) + visitsToday + getString(192);
                }
                else if (visitsToday == 3)
                {
                    greeting = getString(194);
                }
                else if (GameUtils.nextNonNegative() % 2 == 0)
                {
                    // Greeting that depends on the time of day
                    int variant = GameUtils.nextNonNegative() % 2;
                    int textId;
                    // Calendar hour of day picks the greeting set: 6 to 11, 12 to 17, 18 to 23, or
                    // 0 to 5, with two variants each. The name goes between string textId and
                    // textId + 2.
                    if (calendar.get(11) >= 6 && calendar.get(11) < 12)
                    {
                        textId = variant + 195;
                    }
                    else if (calendar.get(11) >= 12 && calendar.get(11) < 18)
                    {
                        textId = variant + 199;
                    }
                    else if (calendar.get(11) >= 18 && calendar.get(11) < 24)
                    {
                        textId = variant + 203;
                    }
                    else
                    {
                        textId = variant + 207;
                    }
                    greeting = getString(textId) + name + getString(textId + 2);
                }
                else
                {
                    // Variants 0 to 8 wrap the name between strings textId and textId + 12, so
                    // variant 3 uses 167 and 179. Variants 9 to 11 are single strings, and variant
                    // 11 starts with the pronoun.
                    int variant = GameUtils.nextNonNegative() % 12;
                    int textId;
                    greeting = (textId = variant + 164) >= 173
                        ? (variant == 11 ? pronoun : "") + getString(textId)
                        : (variant == 11 ? pronoun : "") + getString(textId) + name + getString(textId + 12);
                }
                menuView = createDialogItem(greeting, bodyFont, 0, 3);
                setSoftKeys(0, -1);
                return;
            }
            case 28:
            case 35:
            {
                timedScreen = null;
                releaseBarSprites();
                subState = 0;
                loadHeaderSprite(-1);
                // The button sprite is released first because loadButtonSprite loads only when
                // none is held, and this screen needs palette 467.
                releaseButtonSprite();
                loadButtonSprite(467);
                layoutScreen();
                int left = panelX + 4;
                String header;
                String text;
                if (newState == 28)
                {
                    // State 28 asks for a name of up to 10 characters. State 35 shows the saved
                    // player name and asks for a shorter second entry.
                    header = getString(320);
                    text = getString(331);
                    inputField = new InputField(10, 0, "");
                }
                else
                {
                    header = getString(323);
                    text = getString(324) + " " + playerName + "\n" + getString(325);
                    inputField = new InputField(4, 3, "");
                }
                headerView = new MenuItem(smallFont, header, left, 0, panelWidth - 8, (smallFont.lineHeight << 1) + 8, 3);
                menuView = new MenuItem(bodyFont, text, left, 0, panelWidth - 8, bodyFont.lineHeight * 3, 17);
                // The space left after header, prompt and one input line is divided into ten parts
                // to give the gap used in render.
                gapHeight = (panelHeight - (headerView.lines.length * smallFont.lineHeight
                    + menuView.lines.length * bodyFont.lineHeight + lineFont.lineHeight)) / 10;
                setSoftKeys(0, 1);
                return;
            }
            case 29:
                subState = 0;
                menuView = createMenuItem(getString(321), bodyFont);
                setSoftKeys(-1, 1);
                return;
            case 30:
                subState = 0;
                setSoftKeys(-1, -1);
                // A new random secret is sent with the entered name. answerIndex marks the random
                // part that check compares against.
                secret = randomString(10);
                codeGen = new CodeGen(this);
                codeGen.addText(inputField.getInput());
                codeGen.addText(secret);
                answerIndex = codeGen.addRandom(10, 13);
                codeGen.build();
                menuView = createMenuItem(getString(322) + "\n\n" + getString(249), bodyFont);
                answerTimer = 0;
                return;
            case 31:
                // On a match the returned code and the entered name are saved at once in part 0.
                // On a failure the secret is emptied so it is not sent again.
                codeMatched = codeGen.check(answerIndex);
                if (codeMatched)
                {
                    answerText = codeGen.code();
                    playerName = inputField.getInput();
                    saveRecord(0, currentSlot);
                    setSoftKeys(0, 1);
                }
                else
                {
                    secret = "";
                    setSoftKeys(-1, 1);
                }
                menuView = createMenuItem(codeGen.message(), bodyFont);
                inputField = null;
                return;
            // State 33 sends the stored name and secret again with a different random part.
            case 33:
                subState = 0;
                setSoftKeys(-1, -1);
                codeGen = new CodeGen(this);
                codeGen.addText(playerName);
                codeGen.addText(secret);
                answerIndex = codeGen.addRandom(14, 13);
                codeGen.build();
                menuView = createMenuItem(getString(322) + "\n\n" + getString(249), bodyFont);
                answerTimer = 0;
                return;
            case 34:
                codeMatched = codeGen.check(answerIndex);
                if (codeMatched)
                {
                    answerText = codeGen.code();
                    saveRecord(0, currentSlot);
                    setSoftKeys(0, -1);
                }
                else
                {
                    setSoftKeys(-1, 1);
                }
                menuView = createMenuItem(codeGen.message(), bodyFont);
                inputField = null;
                break;
            case 36:
            {
                subState = 0;
                setSoftKeys(-1, -1);
                codeGen = new CodeGen(this);
                codeGen.addText(playerName);
                codeGen.addText(inputField.getInput());
                codeGen.addText(Integer.toString(gamesPlayed));
                codeGen.addText(Integer.toString(streakCount));
                // Average speed is speedTotal / speedChecks, or 0 when there have been no checks.
                codeGen.addText(Integer.toString(speedChecks > 0 ? speedTotal / speedChecks : speedChecks));
                codeGen.addText(Integer.toString(speedChecks));
                int unlocked = 0;
                // The unlocked games are counted first and then listed, each with its one-based
                // number, best scores offset by 128 and play counts for both kinds.
                for (int game = 0; game < 15; game++)
                {
                    if (isUnlocked(game + 400))
                    {
                        unlocked++;
                    }
                }
                codeGen.addText(Integer.toString(unlocked));
                for (int game = 0; game < 15; game++)
                {
                    if (isUnlocked(game + 400))
                    {
                        codeGen.addText(Integer.toString(game + 1));
                        codeGen.addText(Integer.toString(levelBestScores[0][game] + 128));
                        codeGen.addText(Integer.toString(levelPlays[0][game]));
                        codeGen.addText(Integer.toString(levelBestScores[1][game] + 128));
                        codeGen.addText(Integer.toString(levelPlays[1][game]));
                    }
                }
                answerIndex = codeGen.addRandom(11, 3);
                codeGen.build();
                menuView = createMenuItem(getString(322) + "\n\n" + getString(249), bodyFont);
                answerTimer = 0;
                return;
            }
            case 37:
                codeMatched = codeGen.check(answerIndex);
                if (codeMatched)
                {
                    setSoftKeys(0, -1);
                }
                else
                {
                    setSoftKeys(-1, 1);
                }
                menuView = createMenuItem(codeGen.message(), bodyFont);
                inputField = null;
                return;
            case 39:
            {
                // Names listed in resource 279 cannot be used
                loadSet(6);
                // Resource 279 lists the blocked names as an int count followed by length-prefixed
                // byte strings. The scan stops at the first name equal to the input, with
                // nameAvailable left false.
                recordBuffer = loadResource(279);
                readPos = 0;
                int count = readInt();
                nameAvailable = true;
                for (int n = 0; n < count; n++)
                {
                    byte length;
                    byte[] bytes = new byte[length = readByte()];
                    for (int c = 0; c < length; c++)
                    {
                        bytes[c] = readByte();
                    }
                    nameAvailable = !inputField.getInput().equals(new String(bytes));
                    if (!nameAvailable)
                    {
                        break;
                    }
                }
                recordBuffer = null;
                return;
            }
            case 41:
                setSoftKeys(-1, 1);
                menuView = createDialogItem(getString(220), bodyFont, 0, 3);
                return;
            case 42:
                timedScreen = null;
                releaseBarSprites();
                setSoftKeys(-1, 1);
                return;
            case 46:
                avatar = new Avatar(this, 46);
                return;
            case 48:
                timedScreen = null;
                releaseBarSprites();
                boardScene = new BoardScene(this);
                return;
            case 49:
                timedScreen = null;
                quizScreen = new ChoiceMenu(this);
                return;
            case 50:
            {
                // Intro entry sets the record prefix, then loads fonts, slot names and the
                // language. Names must be loaded before the prefix is used by readValue.
                GameBase.appVersion = "1";
                GameBase.dataVersion = "1";
                super.recordPrefix = "BC3_";
                loadTextFonts();
                playerNames = new String[3];
                dayScores = new int[3];
                packedFields = new int[3];
                // A slot counts as taken when offset 55 of its part 0 holds a name. No taken slot
                // sets allLocked.
                int named = 0;
                for (int slot = 0; slot < 3; slot++)
                {
                    playerNames[slot] = (String) readValue(slot, 55, 0);
                    if (playerNames[slot] != null)
                    {
                        named++;
                    }
                }
                if (named == 0)
                {
                    allLocked = true;
                }
                language = 0;
                for (int slot = 0; slot < 3; slot++)
                {
                    Object saved;
                    // The language comes from the first slot that has a part-0 record.
                    if ((saved = readValue(slot, 30, 0)) != null)
                    {
                        language = ((Integer) saved).intValue();
                        break;
                    }
                }
                loadText();
                loadSet(35);
                introImageId = allocId(772, -1, 1, false);
                // The intro image height sets the white band drawn behind it in render.
                titleHeight = imageSize(introImageId, -1, 0, 1);
                loadSet(14);
                backdropId = allocId(576, -1, 1, false);
                loadMenuIcons();
                if (hudSprite == null)
                {
                    hudSprite = new Sprite(764);
                }
                stateTimer = 0;
                return;
            }
            case 51:
                return;
            case 100:
                // A missing property leaves muted false.
                platformTag = getAppProperty("Mg-Impl");
                if (platformTag != null && platformTag.equals("wap"))
                {
                    muted = true;
                }
                setState((byte) 1);
                return;
            default:
                break;
        }
    }

    /**
     * Records which soft-key frames render draws and refreshes hudHeight from the soft-key sprite
     * when it is loaded.
     */
    public static void setSoftKeys(int left, int right)
    {
        hudLeft = left;
        hudRight = right;
        if (hudSprite != null)
        {
            hudHeight = hudSprite.frameOffsets[3];
        }
    }

    /**
     * A text box covering the whole panel, with alignment 3, used for status messages.
     */
    public final MenuItem createMenuItem(String text, BitmapFont font)
    {
        return new MenuItem(font, text, panelX, panelY, panelWidth, panelHeight, 3);
    }

    /**
     * Builds the box through createBox with alignment 3, unwrapped, at the given top.
     */
    public final MenuItem createDialogItem(String text, BitmapFont font, int top, int align)
    {
        return createBox(text, font, top, 3, false);
    }

    /**
     * The box ends 20 pixels above the middle of the screen, 188 for a height of 416. On screens
     * under 128 pixels it is stretched to at least one text line plus two sharedSprite frames.
     */
    public static MenuItem createBox(String text, BitmapFont font, int top, int align, boolean wrapped)
    {
        int bottom = (screenHeight >> 1) - 20;
        if (screenHeight < 128)
        {
            int minHeight = 0;
            if (sharedSprite != null)
            {
                minHeight = font.lineHeight + (sharedSprite.frameHeight(0) << 1);
            }
            if (bottom - top < minHeight)
            {
                bottom = minHeight + top;
            }
        }
        return new MenuItem(font, text, 8, top + 8, 332, bottom - top, align, wrapped);
    }

    /**
     * Fills the area above the backdrop image with a solid color, then draws the backdrop at the
     * bottom edge.
     */
    public final void drawBackground(Graphics g)
    {
        g.setColor(15983510);
        g.fillRect(0, 0, 352, screenHeight - imageSize(backdropId, -1, 0, 1));
        drawImage(g, backdropId, -1, 0, screenHeight, 36);
    }

    /**
     * Frees the menu screen's resources, then builds the screen class for game id 400 to 414 with
     * the given mode. An unknown id changes currentGame but keeps the old screen.
     */
    public final void startGame(int id, byte mode)
    {
        timedScreen = null;
        releaseBarSprites();
        clearCache();
        currentGame = id;
        switch (id)
        {
            case 400:
                screen = new SumElevenScreen(this, mode);
                return;
            case 401:
                screen = new RankScreen(this, mode);
                return;
            case 402:
                screen = new OptionScreen(this, mode);
                return;
            case 403:
                screen = new HelpScreen(this, mode);
                return;
            case 404:
                screen = new CalendarScreen2(this, mode);
                return;
            case 405:
                screen = new PuzzleScreen(this, mode);
                return;
            case 406:
                screen = new PuzzleScreen3(this, mode);
                return;
            case 407:
                screen = new MemoryGame(this, mode);
                return;
            case 408:
                screen = new PatternScreen(this, mode);
                return;
            case 409:
                screen = new MemoryBoardScreen(this, mode);
                return;
            case 410:
                screen = new DigitChoiceScreen(this, mode);
                return;
            case 411:
                screen = new SimonGame(this, mode);
                return;
            case 412:
                screen = new TimedRollScreen(this, mode);
                return;
            case 413:
                screen = new ShapeScreen(this, mode);
                return;
            case 414:
                screen = new AnimScreen(this, mode);
                break;
            default:
                break;
        }
    }

    public static void useFont(BitmapFont font)
    {
        currentFont = font;
    }

    /**
     * Number of today's three dealt games already done.
     */
    public final int getRound()
    {
        return countFlagBits(1);
    }

    /** Today's brain speed, 0 until the speed check has been played today. */
    public final int getTodaySpeed()
    {
        // dayIndex has to be within the 90-day arrays; opening a slot keeps it at 89 or below.
        return daySpeeds[dayIndex];
    }

    /**
     * Ends the current game. A game in mode 4 returns to the board scene instead of the menu.
     * Otherwise the game or puzzle screen is freed and the menu opens with music 0.
     */
    public final void closeScreen()
    {
        if (screen != null)
        {
            screen.dispose();
            if (screen.mode == 4)
            {
                // The board scene resumes in state 9 when BoardScene.enabled is set, or restarts
                // its music and goes to state 4. The flag is cleared either way.
                if (BoardScene.enabled)
                {
                    boardScene.setState((byte) 9);
                }
                else
                {
                    playMusic(4);
                    boardScene.setState((byte) 4);
                }
                screen = null;
                BoardScene.enabled = false;
                return;
            }
            screen = null;
        }
        else if (puzzleScreen != null)
        {
            puzzleScreen.release();
            puzzleScreen = null;
        }
        playMusic(0);
        setState((byte) 9);
    }

    /**
     * Leaving the board scene saves parts 0 and 3 so the board progress persists before the menu
     * opens.
     */
    public final void quitToMenu()
    {
        if (boardScene != null)
        {
            boardScene.release();
            screen = null;
            saveRecord(0, currentSlot);
            saveRecord(3, currentSlot);
        }
        playMusic(0);
        setState((byte) 9);
    }

    /**
     * Resets one record part in memory without saving it. Every part sets allLocked, which callers
     * clear when they need to.
     */
    private void initData(int part)
    {
        allLocked = true;
        switch (part)
        {
            // Part 0 resets all counters, restarts the slot's day count at the current clock and
            // restores the default unlocks, without touching the slot name.
            case 0:
                eventFlags = 1;
                dayTally = 0;
                lastDayOffset = 0;
                lastDay = 0;
                sumA = 0;
                sumC = 0;
                sumB = 0;
                dayScores[currentSlot] = 0;
                dayIndex = 0;
                bestDayScore = 0;
                todayScore = 0;
                todayCorrect = 0;
                todayTime = 0;
                streakCount = 0;
                gamesPlayed = 0;
                speedTotal = 0;
                speedChecks = 0;
                calendar.setTime(new Date(startTime));
                startTime = calendar.getTime().getTime();
                startHour = (int) (startTime / 3600000L);
                startMillis = startTime;
                savedHour = 0;
                dealtCards = null;
                badgeCount = 0;
                gamesPlayed = 0;
                visitsToday = 0;
                unlockBits = 8214;
                seenBits = 0;
                return;
            case 1:
                // Part 1 is the 45-byte game-done nibble array for 90 days.
                dayFlagsC = new byte[45];
                return;
            case 2:
                dayValuesB = new byte[90];
                dayValuesC = new byte[90];
                dayValuesA = new byte[90];
                dayFlagsA = new byte[45];
                gameLevels = new byte[15];
                for (int n = 0; n < gameLevels.length; n++)
                {
                    // -1 in gameLevels and -128 in the level bytes mark "no result yet";
                    // getAverageLevel skips negative levels.
                    gameLevels[n] = -1;
                }
                daySpeeds = new byte[90];
                bestScores = new byte[15];
                for (int n = 0; n < bestScores.length; n++)
                {
                    bestScores[n] = -128;
                }
                levelBestScores = new byte[2][15];
                for (int kind = 0; kind < 2; kind++)
                {
                    for (int game = 0; game < 15; game++)
                    {
                        levelBestScores[kind][game] = -128;
                    }
                }
                levelPlays = new int[2][15];
                for (int kind = 0; kind < 2; kind++)
                {
                    for (int game = 0; game < 15; game++)
                    {
                        levelPlays[kind][game] = 0;
                    }
                }
                break;
            case 3:
                // Part 3 resets the board puzzle to one active piece and no saved progress.
                moveCount = 0;
                activePieces = new byte[] { 0, -1 };
                pieceProgress = new byte[8];
                activeIndex = 0;
                hasSaveFlag = false;
                hintOn = false;
                bestMoves = -1;
                bestTries = -1;
                randomLooks = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Writes one part of a slot's record; the record index is part + slot * 4.
     */
    public final boolean saveRecord(int part, int slot)
    {
        // Builds the bytes of one part in writeBuffer and stores them. Part 0 mixes slot-indexed
        // names with currentSlot-indexed counters, so slot must equal currentSlot.
        switch (part)
        {
            case 0:
                // Part 0 layout, which readValue depends on: startHour at 0, dayIndex at 4,
                // bestDayScore at 8, dayScores at 12, saved hour at 16, lastDayOffset at 20, eventFlags
                // at 24, badge byte at 28, language at 29 and 30, packedFields at 31, three sums
                // at 35, four shorts at 47, and the slot name string at 55. Changing the write
                // order here also shifts every fixed offset read elsewhere.
                writeBuffer = new byte[66 + playerNames[slot].length() + playerName.length() + secret.length() + 12];
                writePos = 0;
                writeInt(startHour);
                writeInt(dayIndex);
                writeInt(bestDayScore);
                writeInt(dayScores[currentSlot]);
                writeInt((int) (startTime / 3600000L));
                writeInt(lastDayOffset);
                writeInt(eventFlags);
                writeByte(badgeCount);
                writeByte((byte) language);
                writeByte((byte) language);
                writeInt(packedFields[currentSlot]);
                writeInt(sumA);
                writeInt(sumB);
                writeInt(sumC);
                writeShort((short) todayScore);
                writeShort((short) todayCorrect);
                writeShort((short) todayTime);
                writeShort((short) gamesPlayed);
                writeString(playerNames[slot]);
                writeString(playerName);
                // Stored as visitsToday + 1 only when the record is written on the same day it was
                // last loaded, so repeated saves within a day do not keep growing the count.
                writeByte((byte) (lastDay == dayIndex ? visitsToday + 1 : 0));
                // The three dealt games are stored as offsets from 400, one byte each. With no
                // deal these bytes are left out.
                if (dealtCards != null)
                {
                    for (int n = 0; n < dealtCards.length; n++)
                    {
                        writeByte((byte) (dealtCards[n] - 400));
                    }
                }
                writeInt(unlockBits);
                writeByte((byte) seenBits);
                writeShort((short) speedTotal);
                writeShort((short) speedChecks);
                writeString(secret);
                writeShort((short) streakCount);
                break;
            case 1:
                // Part 1 stores the live dayFlagsC array itself as the buffer.
                writeBuffer = dayFlagsC;
                writePos = 0;
                break;
            case 2:
                // Part 2 order must match loadRecord: the three day arrays, speeds, best scores,
                // flags A, levels, the two best-score rows, then the play counts as ints.
                writeBuffer = new byte[dayValuesC.length + dayValuesB.length + dayValuesA.length + daySpeeds.length
                    + bestScores.length + dayFlagsA.length + gameLevels.length + 240];
                writePos = 0;
                for (int n = 0; n < dayValuesA.length; n++)
                {
                    writeByte(dayValuesA[n]);
                }
                for (int n = 0; n < dayValuesB.length; n++)
                {
                    writeByte(dayValuesB[n]);
                }
                for (int n = 0; n < dayValuesC.length; n++)
                {
                    writeByte(dayValuesC[n]);
                }
                for (int n = 0; n < daySpeeds.length; n++)
                {
                    writeByte(daySpeeds[n]);
                }
                for (int n = 0; n < bestScores.length; n++)
                {
                    writeByte(bestScores[n]);
                }
                for (int n = 0; n < dayFlagsA.length; n++)
                {
                    writeByte(dayFlagsA[n]);
                }
                for (int n = 0; n < gameLevels.length; n++)
                {
                    writeByte(gameLevels[n]);
                }
                for (int kind = 0; kind < 2; kind++)
                {
                    for (int game = 0; game < 15; game++)
                    {
                        writeByte(levelBestScores[kind][game]);
                    }
                }
                for (int kind = 0; kind < 2; kind++)
                {
                    for (int game = 0; game < 15; game++)
                    {
                        writeInt(levelPlays[kind][game]);
                    }
                }
                break;
            case 3:
                // Part 3 is exactly 27 bytes: four flag bytes, eight progress bytes, three
                // counters and three ints.
                writeBuffer = new byte[27];
                writePos = 0;
                writeByte(activePieces[0]);
                writeByte(activePieces[1]);
                writeByte(hintOn ? (byte) 1 : (byte) 0);
                writeByte(hasSaveFlag ? (byte) 1 : (byte) 0);
                for (int n = 0; n < 8; n++)
                {
                    writeByte(pieceProgress[n]);
                }
                writeByte(activeIndex);
                writeByte(moveCount);
                writeByte(partnerChoice);
                writeInt(randomLooks);
                writeInt(bestMoves);
                writeInt(bestTries);
                break;
            case 5:
                writeBuffer = new byte[deckData.length];
                writePos = 0;
                for (int n = 0; n < deckData.length; n++)
                {
                    writeByte(deckData[n]);
                }
                break;
            default:
                break;
        }
        // Each slot owns four consecutive record indices: part + slot * 4. Part 5, the saved
        // puzzle, is kept after all of them, at 12 + slot.
        boolean saved = saveBytes(writeBuffer, part == 5 ? 12 + slot : part + slot * 4);
        // The buffer is dropped after saving, and the result of saveBytes is returned.
        writeBuffer = null;
        return saved;
    }

    /**
     * Empties currentSlot's name, code strings and look value in memory, and deletes the record
     * stores named recordPrefix plus index for indices slot * 4 + 1 to slot * 4 + 4.
     */
    public final void clearSlot(int slot)
    {
        recordBuffer = null;
        playerNames[currentSlot] = null;
        playerName = "";
        secret = "";
        packedFields[currentSlot] = 0;
        deleteRecord(0 + slot * 4 + 1);
        deleteRecord(1 + slot * 4 + 1);
        deleteRecord(2 + slot * 4 + 1);
        deleteRecord(3 + slot * 4 + 1);
    }

    /**
     * Any exception while deleting, such as a store that does not exist, is swallowed.
     */
    private void deleteRecord(int index)
    {
        try
        {
            RecordStore.deleteRecordStore(super.recordPrefix + index);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Shortcut for reading a value from part 0.
     */
    private Object readField(int slot, int offset)
    {
        return readValue(slot, offset, 0);
    }

    /**
     * Reads a single value at a byte offset in one part of a slot's
     * record, or null when the record does not exist.
     */
    private Object readValue(int slot, int offset, int part)
    {
        // Only the offsets listed below return a value; any other offset yields null.
        recordBuffer = loadBytes(part + slot * 4);
        readPos = offset;
        Object value = null;
        if (recordBuffer != null)
        {
            if (part == 0)
            {
                switch (offset)
                {
                    // Offset 0 is startHour, 12 the day score, 31 packedFields, 29/30 the two
                    // language bytes and 55 the slot name (see the layout in saveRecord).
                    case 0:
                        value = new Integer(readInt());
                        break;
                    case 12:
                    case 31:
                        value = new Integer(readInt());
                        break;
                    case 29:
                        value = new Integer(readByte());
                        break;
                    case 30:
                        value = new Integer(readByte());
                        break;
                    case 55:
                        value = readString();
                        break;
                    default:
                        break;
                }
            }
            if (part == 2)
            {
                switch (offset)
                {
                    // Offset 270 in part 2 is where daySpeeds begins, after the three 90-byte
                    // arrays A, B and C.
                    case 270:
                        daySpeeds = new byte[90];
                        for (int n = 0; n < daySpeeds.length; n++)
                        {
                            daySpeeds[n] = readByte();
                        }
                        value = daySpeeds;
                        break;
                    default:
                        break;
                }
            }
        }
        // recordBuffer is cleared whether or not a value was found.
        recordBuffer = null;
        return value;
    }

    // Stores the language in the first existing slot record
    public final void saveLanguage()
    {
        for (int slot = 0; slot < 3; slot++)
        {
            // Only the first slot that has a part-0 record is rewritten; byte 30 is the second
            // language byte, which is the one read back at startup in state 50.
            if ((recordBuffer = loadBytes(slot * 4)) != null)
            {
                // The record is copied whole so that only byte 30 changes when it is saved again.
                writeBuffer = new byte[recordBuffer.length];
                System.arraycopy(recordBuffer, 0, writeBuffer, 0, recordBuffer.length);
                writePos = 30;
                writeByte((byte) language);
                saveBytes(writeBuffer, slot * 4);
                recordBuffer = null;
                writeBuffer = null;
                return;
            }
        }
    }

    /**
     * Loads one part of slot into memory and returns false when currentSlot has no name, or when
     * part 3 or 5 has no record. Several fields are indexed by currentSlot, so slot must equal it.
     */
    public final boolean loadRecord(int part, int slot)
    {
        recordBuffer = loadBytes(part == 5 ? 12 + slot : part + slot * 4);
        if (playerNames[currentSlot] == null)
        {
            recordBuffer = null;
            return false;
        }
        readPos = 0;
        switch (part)
        {
            case 0:
            {
                // Fields are read in exactly the order saveRecord wrote them.
                startHour = readInt();
                lastDay = readInt();
                bestDayScore = readInt();
                dayScores[currentSlot] = readInt();
                savedHour = readInt();
                lastDayOffset = readInt();
                eventFlags = readInt();
                badgeCount = readByte();
                // The language is adopted from the record only while the slot list is active;
                // otherwise the byte is skipped to keep the read position aligned.
                if (screenState == 19)
                {
                    language = readByte();
                }
                else
                {
                    readByte();
                }
                // Skips the second language byte and the packedFields int, which state 19 reads
                // separately through readField.
                readByte();
                readInt();
                sumA = readInt();
                sumB = readInt();
                sumC = readInt();
                todayScore = readShort();
                todayCorrect = readShort();
                todayTime = readShort();
                gamesPlayed = readShort();
                startMillis = startHour * 3600000L;
                // The slot name is skipped because state 50 already placed it in playerNames.
                readString();
                playerName = readString();
                visitsToday = readByte();
                long nowHour;
                // The first int of part 0 is startHour and the fifth is the saved hour (savedHour).
                // When the clock has passed that hour, the day's counters are reset and the three
                // dealt-card bytes are skipped rather than read.
                if ((nowHour = startTime / 3600000L) > savedHour)
                {
                    todayScore = 0;
                    todayCorrect = 0;
                    todayTime = 0;
                    dealtCards = null;
                    readPos += 3;
                }
                else
                {
                    dealtCards = new int[3];
                    for (int n = 0; n < 3; n++)
                    {
                        dealtCards[n] = readByte() + 400;
                    }
                }
                // dayIndex counts whole days since startHour and is then corrected by calendar
                // dates within a month. Starting at 20:00 on the 1st and loading at 10:00 on the
                // 3rd gives 38 hours, so 1 day, and the date difference from the 2nd adds 1,
                // giving 2. Across a month change one day is added.
                dayIndex = (int) ((nowHour - startHour) / 24L);
                calendar.setTime(new Date((startHour + dayIndex * 24L) * 3600000L));
                int savedDate = calendar.get(5);
                int savedMonth = calendar.get(2);
                calendar.setTime(new Date(startTime));
                int nowDate = calendar.get(5);
                if (savedMonth == calendar.get(2))
                {
                    dayIndex += nowDate - savedDate;
                }
                else
                {
                    dayIndex++;
                }
                calendar.get(5);
                // lastDay is the dayIndex stored when the record was written, so the count
                // survives only a reload on the same calendar day.
                if (lastDay != dayIndex)
                {
                    visitsToday = 0;
                }
                // Fields after the dealt cards, read at a position that does not depend on the
                // branch above.
                unlockBits = readInt();
                seenBits = readByte();
                speedTotal = readShort();
                speedChecks = readShort();
                secret = readString();
                streakCount = readShort();
                break;
            }
            case 1:
                // Parts 1 and 2 are read back into freshly allocated arrays of fixed size, so a
                // stored record must be at least that long.
                dayFlagsC = new byte[45];
                for (int n = 0; n < dayFlagsC.length; n++)
                {
                    dayFlagsC[n] = readByte();
                }
                break;
            case 2:
                dayValuesA = new byte[90];
                for (int n = 0; n < dayValuesA.length; n++)
                {
                    dayValuesA[n] = readByte();
                }
                dayValuesB = new byte[90];
                for (int n = 0; n < dayValuesB.length; n++)
                {
                    dayValuesB[n] = readByte();
                }
                dayValuesC = new byte[90];
                for (int n = 0; n < dayValuesC.length; n++)
                {
                    dayValuesC[n] = readByte();
                }
                daySpeeds = new byte[90];
                for (int n = 0; n < daySpeeds.length; n++)
                {
                    daySpeeds[n] = readByte();
                }
                bestScores = new byte[15];
                for (int n = 0; n < bestScores.length; n++)
                {
                    bestScores[n] = readByte();
                }
                dayFlagsA = new byte[45];
                for (int n = 0; n < dayFlagsA.length; n++)
                {
                    dayFlagsA[n] = readByte();
                }
                gameLevels = new byte[15];
                for (int n = 0; n < gameLevels.length; n++)
                {
                    gameLevels[n] = readByte();
                }
                levelBestScores = new byte[2][15];
                for (int kind = 0; kind < 2; kind++)
                {
                    for (int game = 0; game < 15; game++)
                    {
                        levelBestScores[kind][game] = readByte();
                    }
                }
                levelPlays = new int[2][15];
                for (int kind = 0; kind < 2; kind++)
                {
                    for (int game = 0; game < 15; game++)
                    {
                        levelPlays[kind][game] = readInt();
                    }
                }
                break;
            case 3:
                if (recordBuffer == null)
                {
                    return false;
                }
                activePieces[0] = readByte();
                activePieces[1] = readByte();
                hintOn = readByte() != 0;
                hasSaveFlag = readByte() != 0;
                for (int n = 0; n < 8; n++)
                {
                    pieceProgress[n] = readByte();
                }
                activeIndex = readByte();
                moveCount = readByte();
                partnerChoice = readByte();
                randomLooks = readInt();
                bestMoves = readInt();
                bestTries = readInt();
                break;
            case 5:
            {
                if (recordBuffer == null)
                {
                    return false;
                }
                // The first byte selects the deck size
                byte kind;
                if ((kind = readByte()) == 5)
                {
                    deckData = new byte[19];
                }
                else if (kind == 6)
                {
                    deckData = new byte[28];
                }
                else
                {
                    deckData = new byte[39];
                }
                // The kind byte itself stays at the start of deckData, so the array matches what
                // saveRecord writes.
                deckData[0] = kind;
                for (int n = 1; n < deckData.length; n++)
                {
                    deckData[n] = readByte();
                }
                break;
            }
            default:
                break;
        }
        recordBuffer = null;
        return true;
    }

    /**
     * Records a level for game. Modes 0 and 2 keep the higher raw value. Mode 1 stores the level
     * plus 13, the marked form, when it is not below the current unmarked level.
     */
    public final void setMark(int game, byte level, int mode)
    {
        switch (mode)
        {
            case 0:
            case 2:
                if (gameLevels[game] <= level)
                {
                    gameLevels[game] = level;
                    return;
                }
                break;
            case 1:
                if (getLevel(game) <= level)
                {
                    gameLevels[game] = (byte) (level + 13);
                }
                break;
            default:
                break;
        }
    }

    // Values of 13 and above carry an extra mark on top of the level
    public final byte getLevel(int game)
    {
        // Removes the mark offset: a stored 15 is level 2 with a mark, and -1 stays -1.
        if (gameLevels[game] >= 13)
        {
            return (byte) (gameLevels[game] - 13);
        }
        return gameLevels[game];
    }

    /**
     * 1 when the stored value carries the plus-13 mark, else 0.
     */
    public final byte hasMark(int game)
    {
        if (gameLevels[game] >= 13)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Integer mean of the levels that are not negative, or -1 when no game has one. Levels 2 and 3
     * give 2.
     */
    public final byte getAverageLevel()
    {
        int total = 0;
        int count = 0;
        for (int game = 0; game < 15; game++)
        {
            if (getLevel(game) >= 0)
            {
                total += getLevel(game);
                count++;
            }
        }
        if (count == 0)
        {
            return -1;
        }
        return (byte) (total / count);
    }

    // Each day uses one nibble of dayFlagsA
    public final void setDayFlag(int flag)
    {
        // The shift is 0 for even days and 4 for odd days. Days past the 45 bytes are ignored.
        int shift = dayIndex % 2 << 2;
        if (dayIndex >> 1 < dayFlagsA.length)
        {
            dayFlagsA[dayIndex >> 1] |= 1 << flag + shift;
        }
    }

    /**
     * Returns the lowest of the four bits set in day's nibble, or -1 when none is set.
     */
    public final int findDayFlag(int day)
    {
        int shift = day % 2 << 2;
        if ((dayFlagsA[day / 2] & 1 << shift + 0) != 0)
        {
            return 0;
        }
        if ((dayFlagsA[day / 2] & 1 << shift + 1) != 0)
        {
            return 1;
        }
        if ((dayFlagsA[day / 2] & 1 << shift + 2) != 0)
        {
            return 2;
        }
        if ((dayFlagsA[day / 2] & 1 << shift + 3) != 0)
        {
            return 3;
        }
        return -1;
    }

    /**
     * Sets bit flag of today's nibble, in the low half on even days and the high half on odd days.
     * Days past the array are ignored.
     */
    public final void markDone(int flag)
    {
        if (dayIndex >> 1 < dayFlagsC.length)
        {
            if (dayIndex % 2 == 0)
            {
                dayFlagsC[dayIndex >> 1] |= 1 << flag;
                return;
            }
            dayFlagsC[dayIndex >> 1] |= 1 << flag + 4;
        }
    }

    /**
     * With mode 1 returns how many of today's three games are done, otherwise
     * whether today's fourth flag is set.
     */
    public final int countFlagBits(int mode)
    {
        // Same nibble layout as markDone: bits 0 to 2 are today's three games and bit 3 the
        // separate flag.
        int shift = dayIndex % 2 << 2;
        if (mode == 1)
        {
            int count = 0;
            for (int bit = 0; bit < 3; bit++)
            {
                if ((dayFlagsC[dayIndex / 2] & 1 << bit + shift) != 0)
                {
                    count++;
                }
            }
            return count;
        }
        if ((dayFlagsC[dayIndex / 2] & 1 << shift + 3) != 0)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Mode 0 deals three balanced unlocked games and then also picks the game
     * for mode 1.
     */
    private void pickCombo(int mode)
    {
        int combos = 0;
        Vector triples = new Vector();
        loadSet(1);
        // table has nine ints per game from resource 278. Entry 0 is the game id stored in
        // dealtCards and picked, and entries 6 to 8 are three values that are summed column by
        // column for each triple.
        int[] table = (int[]) GameUtils.decodeTable((byte) 0, 278);
        switch (mode)
        {
            case 0:
            {
                byte unlocked = 0;
                for (int game = 0; game < 15; game++)
                {
                    if (isUnlocked(game + 400))
                    {
                        unlocked++;
                    }
                }
                int[] best = new int[4];
                // Every unordered triple of unlocked games is tried once: first < second < third
                // across ids 400 to 414.
                for (int first = 0; first < 13; first++)
                {
                    for (int second = first + 1; second < 14; second++)
                    {
                        for (int third = second + 1; third < 15; third++)
                        {
                            if (isUnlocked(first + 400) && isUnlocked(second + 400) && isUnlocked(third + 400))
                            {
                                int max = 0;
                                int min = 10;
                                int total = 0;
                                for (int k = 0; k < 3; k++)
                                {
                                    int sum;
                                    if ((sum = table[first * 9 + 6 + k] + table[second * 9 + 6 + k] + table[third * 9 + 6 + k]) < min)
                                    {
                                        min = sum;
                                    }
                                    if (sum > max)
                                    {
                                        max = sum;
                                    }
                                    total += sum;
                                }
                                // balance rewards a high total with little spread between the
                                // three sums. Sums 1, 3 and 2 give 600 / 3 = 200, and 0, 4 and 1
                                // give 500 / 5 = 100.
                                int balance = total * 100 / (max - min + 1);
                                // A triple qualifies at 125 when exactly four games are unlocked
                                // and at 161 otherwise, with a total of at least 5. Rejected
                                // triples keep the best balance seen as a fallback.
                                if (balance >= (unlocked == 4 ? 125 : 161) && total >= 5)
                                {
                                    triples.addElement(new Integer(table[first * 9]));
                                    triples.addElement(new Integer(table[second * 9]));
                                    triples.addElement(new Integer(table[third * 9]));
                                    combos++;
                                }
                                else if (best[3] < balance)
                                {
                                    best[0] = table[first * 9];
                                    best[1] = table[second * 9];
                                    best[2] = table[third * 9];
                                    best[3] = balance;
                                }
                            }
                        }
                    }
                }
                // When no triple qualifies, the best-balanced one is dealt instead.
                if (combos == 0)
                {
                    triples.addElement(new Integer(best[0]));
                    triples.addElement(new Integer(best[1]));
                    triples.addElement(new Integer(best[2]));
                    combos++;
                }
                // start selects one stored triple (three entries each), and shuffleSubset
                // supplies an ordering of offsets 0-2 within it.
                int start = GameUtils.nextNonNegative() % combos * 3;
                dealtCards = (int[]) GameUtils.shuffleSubset(3, 3, 3);
                for (int k = 0; k < 3; k++)
                {
                    dealtCards[k] = ((Integer) triples.elementAt(start + dealtCards[k])).intValue();
                }
            }
            // falls through
            case 1:
            {
                // Counts unlocked games with a bit in 0x2650 (bits 4, 6, 9, 10 and 13), then picks
                // the one at position dayIndex modulo that count. With 3 such games on day 7 the
                // second one is picked.
                int count = 0;
                for (int game = 0; game < 15; game++)
                {
                    if ((0x2650 & unlockBits & 1 << game) != 0)
                    {
                        count++;
                    }
                }
                int target = dayIndex % count;
                int seen = -1;
                for (int game = 0; game < 15; game++)
                {
                    if ((0x2650 & unlockBits & 1 << game) != 0 && ++seen == target)
                    {
                        picked = table[game * 9];
                    }
                }
                break;
            }
            default:
                break;
        }
        // The deal and pick are saved at once in part 0.
        saveRecord(0, currentSlot);
    }

    /**
     * id is a game id from 400. The cheat opens every id, and bit id - 400 of unlockBits opens the
     * rest.
     */
    public final boolean isUnlocked(int id)
    {
        if (cheatActivated)
        {
            return true;
        }
        if ((unlockBits & 1 << id - 400) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Records an achievement and builds achievementText for the newly earned
     * ones. Returns false when nothing new was earned.
     */
    public final boolean addFlag(int type, int value)
    {
        // achievementText is emptied first, so it only describes what this call added.
        achievementText = "";
        int previousFlags = eventFlags;
        switch (type)
        {
            case 0:
            case 1:
                // At most five badges. Each sets bit badgeCount after counting up, so the first
                // badge sets 0x2 and the fifth 0x20.
                if (badgeCount >= 5)
                {
                    return false;
                }
                eventFlags |= 1 << ++badgeCount;
                break;
            case 2:
            {
                boolean changed = false;
                // A type 2 event first sets 0x40, and 0x80 once value is 60 or less. A call that
                // sets neither returns false without saving.
                if ((eventFlags & 0x40) == 0)
                {
                    eventFlags |= 0x40;
                    changed = true;
                }
                if (value <= 60 && (eventFlags & 0x80) == 0)
                {
                    eventFlags |= 0x80;
                    changed = true;
                }
                if (!changed)
                {
                    return false;
                }
                break;
            }
            case 3:
                // A type 3 value above 144 sets 0x100 once and opens bit 15 of unlockBits.
                if (value > 144 && (eventFlags & 0x100) == 0)
                {
                    eventFlags |= 0x100;
                    if ((eventFlags & 0x100) != 0)
                    {
                        unlockBits |= 0x8000;
                    }
                    break;
                }
                return false;
            default:
                break;
        }
        saveRecord(0, currentSlot);
        int added;
        // & binds before ^, so added holds the bits among the low 11 that differ from before. Each
        // one adds its own lines of text.
        if ((added = previousFlags & 0x7ff ^ eventFlags & 0x7ff) != 0)
        {
            if ((added & 1) != 0)
            {
                achievementText = achievementText + getString(48) + "\n" + getString(39) + "\n" + getString(36) + "\n"
                    + getString(37) + "\n";
            }
            if ((added & 2) != 0)
            {
                achievementText = achievementText + getString(43) + "\n" + getString(38) + "\n";
            }
            if ((added & 4) != 0)
            {
                achievementText = achievementText + getString(46) + "\n" + getString(35) + "\n";
            }
            if ((added & 8) != 0)
            {
                achievementText = achievementText + getString(41) + "\n" + getString(44) + "\n";
            }
            if ((added & 0x10) != 0)
            {
                achievementText = achievementText + getString(40) + "\n" + getString(47) + "\n";
            }
            if ((added & 0x20) != 0)
            {
                achievementText = achievementText + getString(45) + "\n";
            }
            if ((added & 0x40) != 0)
            {
                achievementText = achievementText + getString(49) + "\n";
            }
            if ((added & 0x80) != 0)
            {
                achievementText = achievementText + getString(42) + "\n";
            }
            if ((added & 0x100) != 0)
            {
                achievementText = achievementText + getString(336) + "\n";
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a JAD or manifest property through the stored MIDlet.
     */
    public final String getAppProperty(String key)
    {
        return midlet.getAppProperty(key);
    }

    /**
     * Scans back from today for the newest nonzero speed. It returns 0 when none exists or when
     * dayIndex lies past the array.
     */
    public final int lastSpeed()
    {
        byte value = 0;
        for (int day = dayIndex; day >= 0; day--)
        {
            if (day >= daySpeeds.length)
            {
                return 0;
            }
            if (daySpeeds[day] != 0)
            {
                value = daySpeeds[day];
                break;
            }
        }
        return value;
    }

    /**
     * Turns a stored day byte into a score by dividing by 13 and rounding up from a remainder of 6
     * (5 for type 8). 20 gives 2 and 6 gives 1. A byte from 1 to 6 that is not rounded up gives
     * -1, and 0 gives 0.
     */
    public final int getDayValue(int type, int day)
    {
        switch (type)
        {
            case 6:
            {
                int value = dayValuesA[day] / 13;
                if (dayValuesA[day] == 0)
                {
                    value = 0;
                }
                else if (dayValuesA[day] % 13 >= 6)
                {
                    value++;
                }
                else if (dayValuesA[day] < 7)
                {
                    value = -1;
                }
                return value;
            }
            case 7:
            {
                int value = dayValuesB[day] / 13;
                if (dayValuesB[day] == 0)
                {
                    value = 0;
                }
                else if (dayValuesB[day] % 13 >= 6)
                {
                    value++;
                }
                else if (dayValuesB[day] < 7)
                {
                    value = -1;
                }
                return value;
            }
            case 8:
            {
                int value = dayValuesC[day] / 13;
                if (dayValuesC[day] == 0)
                {
                    value = 0;
                }
                else if (dayValuesC[day] % 13 >= 5)
                {
                    value++;
                }
                else if (dayValuesC[day] < 7)
                {
                    value = -1;
                }
                return value;
            }
            default:
                return 0;
        }
    }

    /**
     * Adds the scores of days 0 to count - 1 for type, setting the running sum back to 0 whenever
     * it drops below zero.
     */
    private int sumDayValues(int type, int first, int count)
    {
        int sum = 0;
        for (int day = 0; day < count; day++)
        {
            if ((sum += getDayValue(type, day)) < 0)
            {
                sum = 0;
            }
        }
        return sum;
    }

    public final void setSound(boolean enable)
    {
        soundOn = enable;
    }

    /**
     * A key press clears Bootstrap.ready, so a later music probe failure is treated as an
     * interruption.
     */
    public final void keyPressed(int code)
    {
        super.keyPressed(code);
        lastKey = code;
        Bootstrap.ready = false;
    }

    public final void keyReleased(int code)
    {
        super.keyReleased(code);
    }

    /**
     * Loads the strings for language, then the text built from them: the interrupt message, the
     * help lines when skipStates is not empty, and the pronoun.
     */
    public final void loadText()
    {
        loadLanguage(language);
        messageLines = GameUtils.wrapText(bodyFont, 316, getString(333), false);
        if (skipStates.length > 0)
        {
            helpLines = GameUtils.wrapText(bodyFont, 316, getString(249), false);
        }
        pronoun = getString(223);
    }

    /**
     * menuFont is rebuilt on every call. The other fonts are built only when missing, so resetting
     * one to null rebuilds it on the next call.
     */
    public final void loadTextFonts()
    {
        menuFont = new BitmapFont(917, 918);
        if (titleFont == null)
        {
            titleFont = new BitmapFont(917, 918, 920);
        }
        if (bodyFont == null)
        {
            bodyFont = new BitmapFont(921, 922, 924);
        }
        if (lineFont == null)
        {
            lineFont = new BitmapFont(921, 922, 925);
        }
        if (selectedFont == null)
        {
            selectedFont = new BitmapFont(921, 922, 928);
        }
        if (labelFont == null)
        {
            labelFont = new BitmapFont(921, 922, 929);
        }
        if (altFont == null)
        {
            altFont = new BitmapFont(921, 922, 926);
        }
        if (smallFont == null)
        {
            smallFont = new BitmapFont(930, 931, 933);
        }
    }

    /**
     * Frees what the slot list built. The avatar must still be present, as it is released without
     * a check.
     */
    private void releaseWidgets()
    {
        releaseHeaderSprite();
        releaseButtonSprite();
        selectedFont = null;
        buttonFont = null;
        rowItems = null;
        avatar.release(19);
        avatar = null;
    }

    /**
     * Each load helper creates its sprite only when the field is null, and each release helper
     * frees it and sets it to null. Repeated calls are harmless.
     */
    public final void loadHintSprite()
    {
        if (hintSprite == null)
        {
            hintSprite = new Sprite(727);
        }
    }

    public final void loadTrophySprite()
    {
        if (trophySprite == null)
        {
            trophySprite = new Sprite(677);
        }
    }

    public final void releaseHintSprite()
    {
        if (hintSprite != null)
        {
            hintSprite.release();
            hintSprite = null;
        }
    }

    /**
     * Fixed panel inside the 352-pixel width: x 32 and width 284, with 42 pixels above and 46
     * below, so the height is 328 for a screen 416 tall.
     */
    public final void layoutScreen()
    {
        panelX = 32;
        panelWidth = 352 - (panelX << 1) - 4;
        panelY = 42;
        panelHeight = screenHeight - panelY - 46;
    }

    /**
     * The four border sprites drawBar chooses from. releaseBarSprites frees them when a full
     * screen replaces the menu.
     */
    public final void loadBarSprites()
    {
        if (gaugeSprite == null)
        {
            gaugeSprite = new Sprite(595);
        }
        if (sliderA == null)
        {
            sliderA = new Sprite(612);
        }
        if (sliderB == null)
        {
            sliderB = new Sprite(629);
        }
        if (sliderC == null)
        {
            sliderC = new Sprite(646);
        }
    }

    public final void releaseBarSprites()
    {
        if (gaugeSprite != null)
        {
            gaugeSprite.release();
            gaugeSprite = null;
        }
        if (sliderA != null)
        {
            sliderA.release();
            sliderA = null;
        }
        if (sliderB != null)
        {
            sliderB.release();
            sliderB = null;
        }
        if (sliderC != null)
        {
            sliderC.release();
            sliderC = null;
        }
    }

    public final void loadCursorSprite()
    {
        if (cursorSprite == null)
        {
            cursorSprite = new Sprite(550);
        }
    }

    public final void releaseCursorSprite()
    {
        if (cursorSprite != null)
        {
            cursorSprite.release();
            cursorSprite = null;
        }
    }

    public final void loadIconSprite()
    {
        if (iconSprite == null)
        {
            iconSprite = new Sprite(687);
        }
    }

    public final void loadTrackSprites()
    {
        if (trackSprite == null)
        {
            trackSprite = new Sprite(504);
        }
        if (thumbSprite == null)
        {
            thumbSprite = new Sprite(521);
        }
    }

    public final void releaseIconSprite()
    {
        if (iconSprite != null)
        {
            iconSprite.release();
            iconSprite = null;
        }
    }

    public final void releaseTrackSprites()
    {
        if (trackSprite != null)
        {
            trackSprite.release();
            trackSprite = null;
        }
        if (thumbSprite != null)
        {
            thumbSprite.release();
            thumbSprite = null;
        }
    }

    public final void loadPanelSprite()
    {
        if (panelSprite == null)
        {
            panelSprite = new Sprite(803);
        }
    }

    public static void loadSharedSprite()
    {
        if (sharedSprite == null)
        {
            sharedSprite = new Sprite(693);
        }
    }

    /**
     * Header and button share sprite 485 in different palettes. Since these load only when null, a
     * palette change needs a release first.
     */
    public final void loadHeaderSprite(int palette)
    {
        if (headerSprite == null)
        {
            headerSprite = new Sprite(485, palette);
        }
    }

    public final void releaseHeaderSprite()
    {
        if (headerSprite != null)
        {
            headerSprite.release();
            headerSprite = null;
        }
    }

    public final void loadButtonSprite(int palette)
    {
        if (buttonSprite == null)
        {
            buttonSprite = new Sprite(485, palette);
        }
    }

    public final void releaseButtonSprite()
    {
        if (buttonSprite != null)
        {
            buttonSprite.release();
            buttonSprite = null;
        }
    }

    /**
     * Loads the arrow images from set 33 and keeps their handles. Image 280 is allocated without
     * keeping a handle.
     */
    public final void loadMenuIcons()
    {
        loadSet(33);
        upArrowId = allocId(284, -1, 1, false);
        downArrowId = allocId(286, -1, 1, false);
        rightArrowId = allocId(282, -1, 1, false);
        allocId(280, -1, 1, false);
    }

    /**
     * Reads at readPos in recordBuffer and advances it. The buffer must be set and long enough.
     */
    public static byte readByte()
    {
        return recordBuffer[readPos++];
    }

    /**
     * Big-endian: only the lowest byte is masked, and the first byte keeps its sign in bits 24 to
     * 31.
     */
    public static int readInt()
    {
        return recordBuffer[readPos++] << 24 | (recordBuffer[readPos++] & 0xff) << 16
            | (recordBuffer[readPos++] & 0xff) << 8 | recordBuffer[readPos++] & 0xff;
    }

    /**
     * Length-prefixed by a short. Each byte becomes one character from 0 to 255, the inverse of
     * writeString.
     */
    private static String readString()
    {
        short length;
        char[] chars = new char[length = readShort()];
        for (int n = 0; n < length; n++)
        {
            chars[n] = (char) (recordBuffer[readPos + n] & 0xff);
        }
        readPos += length;
        return new String(chars);
    }

    /**
     * Big-endian short, the high byte taken with its sign.
     */
    private static short readShort()
    {
        return (short) (recordBuffer[readPos++] << 8 | recordBuffer[readPos++] & 0xff);
    }

    /**
     * Writes the four bytes of value high byte first, matching readInt.
     */
    private static void writeInt(int value)
    {
        writeBuffer[writePos] = (byte) (value >> 24);
        writePos++;
        writeBuffer[writePos] = (byte) (value >> 16);
        writePos++;
        writeBuffer[writePos] = (byte) (value >> 8);
        writePos++;
        writeBuffer[writePos] = (byte) value;
        writePos++;
    }

    private static void writeByte(byte value)
    {
        writeBuffer[writePos] = value;
        writePos++;
    }

    /**
     * Writes the high byte first, matching readShort.
     */
    private static void writeShort(short value)
    {
        writeBuffer[writePos] = (byte) (value >> 8);
        writePos++;
        writeBuffer[writePos] = (byte) value;
        writePos++;
    }

    /**
     * Writes the length as a short, then one byte per character, keeping only the low 8 bits of
     * each.
     */
    private static void writeString(String value)
    {
        int length;
        writeShort((short) (length = value.length()));
        for (int n = 0; n < length; n++)
        {
            writeBuffer[writePos] = (byte) value.charAt(n);
            writePos++;
        }
    }

    /**
     * Tests the keys held down at the moment; hasDownFlag tests GameBase.downKeys instead.
     */
    public static boolean hasFlag(int flag)
    {
        if ((GameBase.pressedKeys & flag) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean hasDownFlag(int flag)
    {
        if ((GameBase.downKeys & flag) != 0)
        {
            return true;
        }
        return false;
    }

    public final void exitGame()
    {
        exitApp();
    }

    /**
     * Stores the loop setting for music index and prepares the player for track.
     */
    private void setTrack(int index, int track, int loop)
    {
        trackLoops[index] = loop;
        preparePlayer(track);
    }

    /**
     * Plays music index through its mapped player slot when sound is on. An index of -1 or sound
     * off does nothing and keeps the old musicIndex.
     */
    public final void playMusic(int index)
    {
        if (soundOn && index != -1)
        {
            // Music is restarted only when sound is on; the index is remembered so tick can
            // retry it after an interruption.
            canResume = true;
            musicIndex = index;
            playSlot(super.slotIndexMap[index], 0, trackLoops[index]);
        }
    }

    /**
     * True for a game whose seen bit (id - 400) is clear, and false for every game once the cheat
     * is active.
     */
    public final boolean isUnseen(int id)
    {
        if (!cheatActivated && (seenBits & 1 << id - 400) == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the raw bit id in unlockBits, unlike isUnlocked, which subtracts 400.
     */
    public final void unlock(int id, boolean flag)
    {
        unlockBits |= 1 << id;
    }

    /**
     * Sets raw bit id when flag is 1 and clears it for any other value.
     */
    public final void setSeenFlag(int id, int flag)
    {
        if (flag == 1)
        {
            seenBits |= 1 << id;
            return;
        }
        seenBits &= ~(1 << id);
    }

    /**
     * Builds page text between the two side arrows and resets the slide to its starting position.
     * scrollRange is the height of header and text plus 16 pixels.
     */
    private void showPage(int page)
    {
        menuView = new MenuItem(menuFont, getString(pageTextBase + page), 16 + arrowImages[0].getWidth(),
            headerView.lines.length * lineFont.lineHeight, 320 - 2 * arrowImages[0].getWidth(), screenHeight, 17);
        scrollRange = 16 + headerView.lines.length * lineFont.lineHeight + menuView.lines.length * menuView.font.lineHeight;
        scrollPos = 0;
        scrollMode = 1;
        scrollDir = -1;
        scrolling = false;
        arrowFrame = 0;
        menuView.top = headerView.lines.length * lineFont.lineHeight + scrollPos;
        headerView.top = scrollPos + 4;
    }

    public final void handleScrollKeys(int keys)
    {
        // Up (0x401) from the start position starts a slide upward, and down (0x10002) after one
        // slides back. A slide in progress ignores both.
        if (!scrolling)
        {
            if (scrollMode == 1 && (keys & 0x401) != 0)
            {
                scrollMode = 0;
                scrollElapsed = 0;
                scrolling = true;
                scrollDir = -1;
            }
            if (scrollMode == 0 && (keys & 0x10002) != 0)
            {
                scrollMode = 1;
                scrollElapsed = 0;
                scrolling = true;
                scrollDir = 0;
            }
        }
        // Left and right change page within range and restart the page timer. Right is checked
        // first and returns.
        if ((keys & 0x4008) != 0 && pageIndex < pageCount - 1)
        {
            scrollTimer = 0;
            showPage(++pageIndex);
            return;
        }
        if ((keys & 0x1004) != 0 && pageIndex > 0)
        {
            scrollTimer = 0;
            showPage(--pageIndex);
        }
    }

    /**
     * Loads the four arrow images from set 33 and frees the set, keeping the images. The title
     * comes from the current game screen, so screen must be set.
     */
    public final void loadHelpPages()
    {
        loadSet(33);
        arrowImages = new Image[4];
        arrowImages[0] = loadImage(280);
        arrowImages[1] = loadImage(282);
        arrowImages[2] = loadImage(284);
        arrowImages[3] = loadImage(286);
        GameBase.releaseSet(33);
        loadCursorSprite();
        headerView = new MenuItem(lineFont, screen.titleText, 16, 0, 320, 3 * lineFont.lineHeight, 17);
        showPage(0);
        pageIndex = 0;
        prevPage = 0;
        pageCount = 0;
        scrollTimer = 0;
    }

    /**
     * The dialog box moves with scrollPos and covers the header, text and arrow. Side arrows are
     * shown only where another page exists.
     */
    public final void drawHelpPage(Graphics g)
    {
        drawDialogBox(g, -1, 8, scrollPos - cursorSprite.frameHeight(4), 336, scrollRange + (arrowImages[3].getHeight() << 1) + 4);
        headerView.paint(g);
        menuView.paint(g);
        g.drawImage(arrowImages[2 + arrowFrame], 176,
            menuView.top + menuView.lines.length * menuView.font.lineHeight + arrowImages[3].getHeight(), 17);
        if (pageIndex > 0)
        {
            g.drawImage(arrowImages[0], 12, menuView.top + (menuView.lines.length * menuView.font.lineHeight >> 1), 6);
        }
        if (pageIndex < pageCount - 1)
        {
            g.drawImage(arrowImages[1], 340, menuView.top + (menuView.lines.length * menuView.font.lineHeight >> 1), 10);
        }
    }

    // Slides the page up or down over 600 ms
    public final void advanceScroll()
    {
        // The slide covers scrollRange pixels in 600 ms. With a range of 300, after 200 ms the
        // page has moved 100 pixels. Passing the end snaps it into place, stops the slide and
        // flips arrowFrame.
        scrollElapsed += frameTime;
        int distance = scrollRange * scrollElapsed / 600;
        if (scrollDir == -1)
        {
            scrollPos = -distance;
            if (distance > scrollRange)
            {
                scrollElapsed = 0;
                scrollPos = -scrollRange;
                scrolling = false;
                arrowFrame = 1;
            }
        }
        else
        {
            scrollPos = -scrollRange + distance;
            if (distance > scrollRange)
            {
                scrollElapsed = 0;
                scrollPos = 0;
                scrolling = false;
                arrowFrame = 0;
            }
        }
        menuView.top = headerView.lines.length * lineFont.lineHeight + scrollPos;
        headerView.top = scrollPos + 4;
    }
}
