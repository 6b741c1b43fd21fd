import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout
{
    protected static final int SCREEN_HEIGHT = 320;
    protected static final int SCREEN_WIDTH = 240;

    static Level stage;
    static Actor activeDialog = null;
    static Actor menuActor = null;
    static Actor menuRoot = null;
    static Actor infoDialog = null;
    static Actor targetDialog = null;
    static int flashCount;
    static int flashTimer;
    static int flashColor;
    static int flashDelay;
    static short cameraX;
    static short cameraY;
    static short prevCameraX;
    static short prevCameraY;
    static int fadeFromColor;
    static int fadeToColor;
    static int fadeStep;
    static int fadeLevel;
    static short cameraTargetX;
    static short cameraTargetY;
    static short cameraVelocityX;
    static short cameraVelocityY;
    static short maxCameraX;
    static short maxCameraY;
    static Unit focusSprite = null;
    static Unit controlActor = null;
    static int pendingEventId = -1;
    static int cameraMode = 0;
    static int panReturnMode = -1;
    static PoolNode inventoryList = null;
    static PoolNode equipmentList = null;
    static PoolNode specialItemList = null;
    static PoolNode effectItems = null;
    static PoolNode spareList = null;
    static PoolNode itemList = null;
    static PoolNode questList = null;
    static int statusPanelX = 0;
    static byte[] keyStates;
    static byte[] keyCounters;
    static Graphics screenGraphics = null;
    static int[] spawnPoint = new int[4];
    static int[] slotValues = new int[16];
    static int[] counterLimits = new int[16];
    static byte[] counterModes = new byte[16];
    static short[] slotIds = new short[16];
    static int pageIndex = 0;
    static int gold = 0;
    static int loadMode = 0;
    static int loadFlags = 0;
    static int loadedFocusIndex = 0;
    static int textBaseCount = 0;
    static int textCount = 0;
    static int entityCount = 0;
    static int[] scriptPositions = null;
    static int[] scriptStates = null;
    static byte[] repeatFlags = null;
    static int[] triggerTypes = null;
    static int[] scriptWaitTargets = null;
    static int[] scriptWaitValues = null;
    static int[] scriptWaitExtras = null;
    static int[] commandStarts = null;
    static short[] argumentPool = null;
    static short[] argumentOffsets = null;
    static short[] scriptCode = null;
    static short[] triggerActorIds = null;
    static int selectedSlot = -1;
    static int currentQueueIndex = 0;
    static int queueEnd = 0;
    static byte[] queuedTypes = new byte[64];
    static short[] queuedTurns = new short[64];
    static int[] commandArgs = new int[448];
    static int forcedDamage = -1;
    static long frameCounter = 0L;
    static long frameTimeBase = 0L;
    static int layerCount = 0;
    static byte[] imageKeys;
    static int mapColumns;
    static int mapRows;
    static boolean fullRedraw;
    static Image mapBuf;
    static Graphics backGraphics;
    static Image[] tileImages;
    static int[] tilesetColumns;
    static short[][] tileMap;
    static byte[][] layerAttributes;
    static int collisionLayer = -1;
    static int bufferWidth = 0;
    static int bufferHeight = 0;
    static int viewHeight = 0;
    static int screenWidth = 0;
    static int viewTop = 0;
    static Random random = new Random();
    static DataInputStream reader;
    static boolean paused = false;
    static boolean running = true;
    static int loadStep = 0;
    static byte phase = 0;
    static byte subState = 0;
    static byte previousPhase = 0;
    static byte returnPhase = 0;
    static int focusIndex = -1;
    static int mapId = -1;
    static int[] flagTable = new int[190];
    static int enemyCount = -1;
    static Unit[] actors = null;
    static Image[] imageCache = null;
    static boolean[] enabledFlags = null;
    static Image tempImage = null;
    static Unit spriteSheet = null;
    static Unit hudSprite = null;
    static Image loadingImage = null;
    static Image logoImage = null;
    static Unit mainSprite = null;
    static int drawCount = 0;
    static Unit[] drawList = new Unit[256];
    static Unit shadowSprite = null;
    static Image shadowImage = null;
    static Unit[] partyMembers = null;
    static Image badgeImage = null;
    static Unit background = null;
    static Unit[] battleUnits = null;
    static Unit[] effectSprites = null;
    static Unit cursorSprite = null;
    static int targetMask = 0;
    static Unit[] spriteQueue = new Unit[16];
    static int spriteCount = 0;
    static Image[] iconImages = null;
    static Unit[] iconSprites = null;
    static Image[] images = null;
    static String errorMessage = "";
    static boolean transitioning;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = SCREEN_WIDTH;
    static int clipHeight = SCREEN_HEIGHT;
    static int introImageX = 0;
    static int introImageY = 0;
    static int introState = 0;
    static int[][] enemyTable;
    static int[][][] growthTable;
    static int[][] itemTable;
    static int[][] skillTable;
    static int[][] formationTable;
    static int[][] specialItemTable;
    static int[][] equipTable;
    static int[][] doorTable;
    static int[][] shopTable;
    static int[][] chestTable;
    static int itemTableSize = 0;
    static int equipTableSize = 0;
    static int specialItemTableSize = 0;
    static long frameStartTime = System.currentTimeMillis();
    static long waitStartTime = GameCanvas.frameStartTime;
    static boolean dirty = false;
    static int[] args = new int[8];
    static int drawnLeft;
    static int drawnRight;
    static int drawnTop;
    static int drawnBottom;
    static boolean drawEnabled = true;
    static String packName;
    static int[] packSizes;
    static int packCount;
    static DataInputStream dataStream;
    static long packPosition = 0L;
    static byte[] recordBuffer = new byte[8192];
    static byte[] slotBuffer = new byte[8192];
    static int[] optionIds;
    static int[] optionLevels;
    static int[] optionTypes;
    static boolean bannerVisible;
    static int bannerTimer;
    static int[][] slotSummaries;
    static int moveTargetX = -1;
    static int moveTargetY = -1;
    static int controlActorId = -1;
    static int textScreenDone = 0;
    static int choiceFlag = 0;
    static int stageIndex = 0;
    static int choiceTitleId = 0;
    static int messageTextId = 0;
    static int messageIcon = 0;
    static int messageIconAlign = 0;
    static int messageBoxPos = 0;
    static int[] choiceTextIds = new int[3];
    static int choiceCount;
    static int pendingAction = -1;
    static int[] eventStack = new int[64];
    static int boxX = 0;
    static int boxY = 0;
    static int boxWidth = 0;
    static int boxHeight = 0;
    static int textX = 0;
    static int textY = 0;
    static int messageTimer = 0;
    static int[] inputEvents = new int[128];
    static int eventReadPos = 0;
    static int eventWritePos = 0;
    static int textLength = 0;
    static int textWidth = 0;
    static char[] textChars;
    static int textPos = 0;
    static int textLines = 3;
    static int textWrapWidth = 240;
    static int textLineStart = 0;
    static int textLineEnd = 0;
    static boolean textPending = false;
    static int textState = 0;
    static int[] dropList = new int[128];
    static int dropCount = 0;
    static int[] battleParams = null;
    static int currentMode = 0;
    static int previousMode = -1;
    static int[] orderList = new int[6];
    static int battleUnitCount;
    static int targetIndex = 0;
    static Image backgroundImage;
    static int chapterIndex = 0;
    static int battleOutcome = 0;
    static boolean resultPending = false;
    static int battleTurn = 0;
    static int activeIndex = 0;
    static int[] enemyImageIds = new int[3];
    static int inputMode = 0;
    static int[] scriptedChoice = new int[4];
    static int[] eventQueue = new int[1024];
    static int eventCount = 0;
    static int eventCursor = 0;
    static Unit activeSprite = null;
    static int actionType = 0;
    static int actionIndex = 0;
    static int drawCommandCount;
    static int[] drawCommands = new int[80];
    static int clipMask = 0;
    static int clipShift = 0;
    static int actionLength = 0;
    static int targetFlags = 0;
    static boolean turnReady;
    static int resultCode = 0;
    static int[] bounceOffsets = {5, 8, 10, 8, 5, 0, 4, 6, 4, 0};
    static byte transitionStyle;
    static int transitionPos;
    static int transitionLimit;
    static short gameTick;
    static short timerLimit;
    static int[] counterValues = new int[36];
    static int pendingSelect = -1;
    static boolean refreshPending = false;
    static int currentChoice = 0;
    static int choiceLimit = 0;
    static int messageId;
    static String message = "";
    static int highlightColor;
    static int activeCount = 0;
    static int readyCount = 0;
    static int[] activeIndices = new int[6];
    static int[] readyIndices = new int[3];
    static int statDeltaCount;
    static int[] statDeltas = new int[8];
    static int[] statKinds = new int[8];
    static int[] choiceIds;
    static int[] ownedItemKeys;
    static int[] ownedItemTypes;
    static int[] ownedItemCounts;
    static int lastResult;
    static byte savedPhase = 0;
    static boolean purchaseActive = false;
    static int costAmount;
    static Image backdrop;
    static Unit hintSprite;
    static int[] equipBonus = new int[44];
    static int messageIndex = 0;
    static byte[] musicTracks = new byte[2];
    static byte[][] midiData;
    static boolean soundEnabled = false;
    static Player midiPlayer;
    static int musicTrack;
    static Image splashAnim = null;
    static int purchaseState;
    static int purchaseItem;
    static String smsText = "";
    static String smsErrorText = "";
    static String smsAddress = "";
    static boolean sendFailed = false;
    static int eventPurchaseId = -1;
    static MenuState productInfo;
    static int[] remainingMessages = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] totalMessages = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] orderStatus = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] orderRetries = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] orderMarks = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] paidSetup = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] freeSetup = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static boolean freeSmsMode = false;
    static String descriptionText = "";
    static String unitPriceText = "";
    static String totalPriceText = "";
    static String productCode = "";
    static String[] messageTexts;

    public GameCanvas()
    {
        this.setFullScreenMode(true);
        keyStates = new byte[20];
        keyCounters = new byte[20];
    }

    /**
     * Each paint call runs one logic step and then one draw. An exception is recorded in errorMessage,
     * but frameCounter still advances, so the loop keeps running after an error.
     */
    public final void paint(Graphics g)
    {
        screenGraphics = g;
        screenGraphics.setFont(ScreenLayout.font);
        try
        {
            updateGame();
            drawGame();
        } catch(Exception ex) {
            ex.printStackTrace();

            errorMessage = ex.getMessage();

            System.out.println("s_strErr: " + errorMessage);
        }

        frameCounter++;
    }

    /**
     * This advances the frame count of the current phase, reads keys, and dispatches on phase.
     * setState resets frameTimeBase, so each phase counts its frames from zero.
     */
    private static void updateGame()
    {
        frameTimeBase++;
        updateKeys();

        // Phase flow at start-up: 0 goes to 1 (load), then 2 (logo animation), then 3 (staged
        // loading). From there loadStartupStep moves to 4, where a soft key sets soundEnabled and opens
        // phase 6.
        switch(phase)
        {
            case 0:
                setState((byte)1);

                break;
            case 7:
                // The activeDialog takes priority over menuActor, both here and in
                // drawActiveScene.
                if(activeDialog != null)
                    activeDialog.update();
                else if(menuActor != null)
                    menuActor.update();
                break;
            case 1:
                loadResources();
                setState((byte)2);
                break;
            case 2:
                // The logo does not loop (looping is false in loadResources), so finished
                // eventually becomes true and phase 3 begins.
                if(!mainSprite.finished)
                    mainSprite.update();
                else
                    setState((byte)3);

                break;
            case 3:
                loadStartupStep();
                break;
            case 4:
                if(isKeyPressed(262144))
                {
                    soundEnabled = true;
                    setState((byte)6);
                }
                else if(isKeyPressed(524288))
                {
                    soundEnabled = false;

                    setState((byte)6);
                }
                break;
            case 5:
                updateIntro();
                break;
            case 6:
                runLoadStep();
                break;
            case 8:
                runLoadingStep();
                break;
            case 11:
                updateMapScreen();
                break;
            case 15:
                setState((byte)18);
                break;
            case 16:
                updatePauseScreen();
                break;
            case 18:
                exitGame();
                break;
            case 10:
                focusIndex = loadedFocusIndex;
                loadFlags = 6;
                setState((byte)8);
                break;
            case 13:
                // 0xFFFFF covers every key bit used in this file, so any key press leaves these
                // screens.
                if(isKeyPressed(0xFFFFF))
                    setState((byte)6);
                break;
            case 14:
                if(isKeyPressed(0xFFFFF))
                    setState((byte)6);
                break;
            case 12:
            case 17:
                break;
        }
    }

    private static void drawGame()
    {
        switch(phase)
        {
            case 1:
            {
                String text = "\u6b63\u5728\u8fdb\u5165\u6e38\u620f...";
                fillArea(screenGraphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // The text is centred by shifting (SCREEN_WIDTH - width) right by one, which halves it.
                drawOutlinedString(screenGraphics, text, SCREEN_WIDTH - ScreenLayout.font.stringWidth(text) >> 1, 160, 0, -1, -1);
                break;
            }
            case 2:
                drawLogoScreen();
                break;
            case 3:
                drawLoadingScreen(screenGraphics, loadStep, 10);
                break;
            case 7:
                drawActiveScene();
                break;
            case 5:
                drawIntro(screenGraphics);
                break;
            case 8:
                drawSaveScreen();
                break;
            case 16:
                drawPausedScreen();
                break;
            case 4:
                drawSoundPrompt();
                break;
            case 6:
                drawLoadScreen();
                break;
            case 11:
                drawState(screenGraphics);
                break;
            case 13:
                fillArea(screenGraphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
            case 14:
                drawBonusScreen();
                break;
            case 10:
                break;
        }
    }

    private static void drawBonusScreen()
    {
        fillArea(screenGraphics, -65536, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawWrappedText(screenGraphics, 947, 120, 140, 65, -1, -65536, 10, 0);
    }

    private static void drawSaveScreen()
    {
        drawLoadingScreen(screenGraphics, loadStep, 23);
        drawWrappedText(screenGraphics, messageIndex, 120, 40, 17, -1, -16777216, 9, 0);
    }

    private static void drawLoadScreen()
    {
        drawLoadingScreen(screenGraphics, loadStep, 8);
        drawWrappedText(screenGraphics, messageIndex, 120, 40, 17, -1, -16777216, 9, 0);
    }

    private static void drawActiveScene()
    {
        if(null != activeDialog)
        {
            activeDialog.draw(screenGraphics);
            return;
        }
        if(null != menuActor)
        {
            menuActor.draw(screenGraphics);
        }
    }

    private static void drawSoundPrompt()
    {
        fillArea(screenGraphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawOutlinedText(screenGraphics, 941, 120, 160, 65, -1, -1);
        drawOutlinedText(screenGraphics, 915, 4, ScreenLayout.softKeyY, 20, -1, -1);
        drawOutlinedText(screenGraphics, 916, 236, ScreenLayout.softKeyY, 24, -1, -1);
    }

    private static void drawPausedScreen()
    {
        fillArea(screenGraphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawOutlinedString(screenGraphics, "\u6e38\u620f\u5df2\u6682\u505c...",
                SCREEN_WIDTH - ScreenLayout.font.stringWidth("\u6e38\u620f\u5df2\u6682\u505c...") >> 1, 160, 0, -1, -1);
        drawOutlinedText(screenGraphics, 1063, 236, ScreenLayout.softKeyY, 24, -1, -1);
    }

    private static void drawLogoScreen()
    {
        fillArea(screenGraphics, -1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        mainSprite.drawAt(screenGraphics, 0, 0);
    }

    /**
     * The old sub-state is kept in previousPhase so sub-state 5 can return to it once its dialog
     * is gone.
     */
    private static void setSubState(byte state)
    {
        previousPhase = subState;
        subState = state;
        loadStep = 0;
    }

    /**
     * This sets the phase and its counter. Entering 6 or 8 picks a random loading tip, taking a
     * text id in the range 1056 to 1062 from randomRange. Entering 7 needs menuActor to be
     * non-null. Entering 16 stops music and clears keys. loadStep is reset last, after any entry
     * action.
     */
    private static void setState(byte state)
    {
        phase = state;
        frameTimeBase = 0L;

        switch(phase)
        {
            case 6:
            case 8:
                messageIndex = randomRange(1056, 1056 + 6);
                break;
            case 7:
                menuActor.isActive = true;
                menuActor.open();
                break;
            case 16:
                stopMusic();
                clearKeys();

                // paused is cleared here so run() draws the pause screen instead of calling
                // setState(16) again on every frame.
                paused = false;
                break;
            case 18:
                purchaseActive = true;
                break;
        }

        loadStep = 0;
    }

    private static void drawState(Graphics g)
    {
        // When a dialog redraw is pending in sub-state 5, the screen underneath (previousPhase) is
        // drawn instead, for one frame only.
        byte shownState = subState;

        if(subState == 5 && refreshPending)
        {
            refreshPending = false;
            shownState = previousPhase;
        }

        switch (shownState)
        {
            case 0:
                drawWorld(g);
                drawHud(g);
                drawTransition();
                break;
            case 1:
                drawWorld(g);
                drawTransition();
                drawScreen(stageIndex);
                break;
            case 2:
                // The wipe covers 240 * min(loadStep, 11) / 11 pixels. At loadStep 5 that is 109
                // pixels, and from step 11 onward it covers the full width.
                fillArea(g, -16777216, 0, 0, SCREEN_WIDTH * Math.min(loadStep, 11) / 11, SCREEN_HEIGHT);
                break;
            case 3:
                drawBattle(g);
                break;
            case 4:
                drawWorld(g);
                drawTransition();
                break;
            case 5:
                if(!Actor.hidden)
                {
                    if(dirty)
                    {
                        drawWorld(g);
                        dirty = false;
                    }

                    if(null != activeDialog)
                    {
                        activeDialog.draw(g);
                    }
                }
                break;
            case 6:
                drawTimerBars(g);
                drawTransition();
                break;
        }
    }

    private static void handleFieldKeys()
    {
        if(null != controlActor)
        {
            if(isKeyPressed(262144))
            {
                openPauseMenu();
                return;
            }
            if(isKeyPressed(8192))
            {
                openQuestJournal();
                return;
            }
            if(isKeyPressed(32768))
            {
                // When flagTable[2] is positive, the menu depends on attributes[5] of the selected
                // sprite: 10 or more opens the advanced menu. Otherwise, the key opens the dialog
                // only while flagTable[188] is 1.
                if(flagTable[2] > 0)
                {
                    if(controlActor.attributes[5] >= 10)
                    {
                        seekFreePosition(controlActor);
                        return;
                    }
                    startActor(controlActor);
                    return;
                }
                if(flagTable[188] == 1)
                {
                    activeDialog = Actor.create();
                    activeDialog.textId = 1109;
                    activeDialog.setType(39);
                    activeDialog.isActive = true;
                    activeDialog.open();
                    setSubState((byte)5);
                    return;
                }
            }
            else if(isKeyPressed(524288) && flagTable[188] == 1)
            {
                activeDialog = Actor.create();
                activeDialog.setType(35);
                counterValues[31] = 0;
                setSubState((byte)5);
            }
        }
    }

    private static void updateMapScreen()
    {
        shadowSprite.update();
        switch(subState)
        {
            case 0:
                spriteSheet.update();
                updateActors();
                runScripts();
                stepCounters();
                updateCamera();
                // A pending event runs after the field has updated, and it is cleared before any
                // keys are read, so an event and a menu never start in the same frame.
                if(pendingEventId >= 0)
                {
                    startBattle(pendingEventId, 1, 0);
                    pendingEventId = -1;
                    return;
                }
                handleFieldKeys();
                return;
            case 1:
                stepCounters();
                handleInput(stageIndex);
                // Any non-zero textScreenDone ends the screen and returns to returnPhase.
                if(textScreenDone != 0)
                {
                    setSubState(returnPhase);
                    return;
                }
                break;
            case 2:
                runPhase();
                return;
            case 3:
                updateState();
                return;
            case 4:
                advanceTransition();
                return;
            case 5:
                if(null != activeDialog)
                {
                    activeDialog.update();
                    return;
                }
                // Once the dialog has been cleared, control goes back to the sub-state that opened
                // it.
                setSubState(previousPhase);
                return;
            case 6:
                tickTimer();
                break;
        }
    }

    protected final void hideNotify()
    {
        paused = true;
    }

    protected final void showNotify()
    {
        paused = false;
    }

    private static void exitGame()
    {
        running = false;
        IMARPG2.instance.destroyApp(true);
    }

    public final void run()
    {
        while(running)
        {
            frameStartTime = System.currentTimeMillis();
            if(!paused)
            {
                this.repaint();
            }
            else if(!purchaseActive)
            {
                // The phase active at the moment of pausing is kept in savedPhase, but it is not
                // overwritten once the paused phase (16) is already set. Otherwise a second pass
                // would record 16 as the phase to return to.
                if(phase != 16)
                {
                    savedPhase = phase;
                }
                setState((byte)16);
            }
            // busy-wait so each frame takes at least 55 ms
            waitStartTime = System.currentTimeMillis();
            while(System.currentTimeMillis() - waitStartTime < 55L)
            {
                Thread.yield();
            }
        }
    }

    private static void loadResources()
    {
        initGameData();
        try
        {
            // anim.bin is read record by record until readSpriteSet returns false. The tables hold
            // 98 animations, so ids run from 0 to 97.
            reader = new DataInputStream(openResource("/anim.bin"));
            Unit.moduleRects = new short[98][];
            Unit.framePartOffsets = new short[98][];
            Unit.framePartData = new short[98][];
            Unit.actionStepStarts = new short[98][];
            Unit.stepFrames = new byte[98][];
            Unit.stepDurations = new byte[98][];
            Unit.stepDeltas = new byte[98][];
            while(readSpriteSet(reader)) {}
            reader.close();
            reader = null;
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        try
        {
            loadingImage = Image.createImage("/loading.png");
        } catch(IOException ex) {}
        try
        {
            logoImage = Image.createImage("/logo");
        } catch(IOException ex) {}
        mainSprite = new Unit(88, 88, 0, logoImage, true);
        mainSprite.setPosition(120, 160);
        mainSprite.setAnimation(0);
        mainSprite.looping = false;
    }

    /**
     * Sets up the sound table and the defaults of the global game variables: experience factor 1,
     * level cap 20 and gold factor 1 (record 1 stores them when it is first created).
     */
    private static void initGameData()
    {
        initSounds();
        flagTable[0] = 1;
        flagTable[3] = 20;
        flagTable[4] = 1;
    }

    // loads one resource group per call; loadStep advances only when the step succeeds
    private static void loadStartupStep()
    {
        try
        {
            switch(loadStep)
            {
                case 0:
                    // The logo sprite is released once, and later retries skip it because the
                    // sprite is set to null.
                    if(mainSprite != null)
                    {
                        mainSprite.release();
                        mainSprite = null;
                        logoImage = null;
                    }
                    break;
                case 1:
                    PoolNode.init();
                    Level.init();
                    Actor.init();
                    slotSummaries = new int[3][9];
                    battleParams = new int[4];
                    resetSlotRange(2);
                    menuActor = Actor.create();
                    menuActor.setType(1);
                    break;
                case 2:
                    System.gc();
                    inventoryList = PoolNode.acquire();
                    equipmentList = PoolNode.acquire();
                    specialItemList = PoolNode.acquire();
                    effectItems = PoolNode.acquire();
                    spareList = PoolNode.acquire();
                    itemList = PoolNode.acquire();
                    questList = PoolNode.acquire();
                    imageCache = new Image[98];
                    break;
                case 3:
                    tempImage = Image.createImage("/png7");
                    spriteSheet = new Unit(7, 7, -1, tempImage, false);
                    tempImage = Image.createImage("/png87");
                    hudSprite = new Unit(87, 87, -1, tempImage, false);
                    break;
                case 4:
                    initTextTable();
                    openPack("/3.pak");
                    seekPackEntry(0);
                    loadTextTable(dataStream);
                    // textBaseCount takes the count read from the pack header.
                    textBaseCount = textCount;
                    closePack();
                    break;
                case 5:
                    iconSprites = new Unit[7];
                    iconImages = new Image[7];
                    openPack("/4.pak");
                    for(int i = 0; i < 7; i++)
                    {
                        // Icon sprites use animation ids 89 to 95 and match entries 0 to 6 of the
                        // same pack. All seven are read before the pack is closed.
                        iconSprites[i] = new Unit(89 + i, 89 + i, -1);
                        byte[] data = readPackEntry(i);
                        iconImages[i] = Image.createImage(data, 0, data.length);
                        iconSprites[i].setImage(iconImages[i]);
                    }
                    closePack();
                    break;
                case 6:
                    loadAllSounds();
                    break;
                case 7:
                    syncRecordStore(false, -1);
                    break;
                case 10:
                    setState((byte)4);
                    break;
            }
            loadStep++;
        } catch(Exception ex) {
        }
    }

    static void drawSoundMenu(Graphics graphics)
    {
        // This centres four lines vertically on y = 160.
        int y = 160 - (4 * ScreenLayout.fontHeight >> 1);
        fillArea(graphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for(int textId = 1065; textId <= 1068; textId++)
        {
            int color;
            int outline;
            // Ids 1065 and 1066 are never highlighted. Only ids 1067 and 1068 can match
            // counterValues[32], whose values are 0 and 1.
            if(textId - 1067 == counterValues[32])
            {
                color = -8942;
                outline = -16777216;
            }
            else
            {
                color = -1;
                outline = -1;
            }
            drawOutlinedText(graphics, textId, SCREEN_WIDTH - measureText(textId) >> 1, y, 0, color, outline);
            y += ScreenLayout.fontHeight;
        }
        drawOutlinedText(screenGraphics, 1064, 4, ScreenLayout.softKeyY, 20, -1, -1);
        drawOutlinedText(screenGraphics, 1063, 236, ScreenLayout.softKeyY, 24, -1, -1);
    }

    static void updateSoundMenu(Actor dialog)
    {
        changeSelection(32, 2, isKeyPressed(16388), isKeyPressed(258), false, true);
        if(!isKeyPressed(524288))
        {
            if(isKeyPressed(264224))
            {
                // Choice 0 turns music on. The setting is applied on every frame this menu
                // updates, including after it closes.
                if(counterValues[32] == 0)
                    soundEnabled = true;
                else
                    soundEnabled = false;
                dialog.finish();
            }
        }
        else
        {
            dialog.finish();
        }
        if(soundEnabled)
        {
            playTrack(0);
            return;
        }
        stopMusic();
    }

    static void drawAbout(Graphics graphics)
    {
        // This centres the ten lines 1089 to 1098 vertically.
        int y = 160 - (10 * ScreenLayout.fontHeight >> 1);
        fillArea(graphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for(int textId = 1089; textId <= 1098; textId++)
        {
            drawOutlinedText(graphics, textId, SCREEN_WIDTH - measureText(textId) >> 1, y, 0, -1, -1);
            y += ScreenLayout.fontHeight;
        }
        drawOutlinedText(screenGraphics, 1063, 236, ScreenLayout.softKeyY, 24, -1, -1);
    }

    static void updateAbout(Actor dialog)
    {
        if(isKeyPressed(524288))
        {
            dialog.finish();
        }
    }

    static void drawHelp(Graphics graphics)
    {
        fillArea(graphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int y = 0;
        // counterValues[33] is the scroll offset, 0 to 19 as set in updateHelp. The soft-key band is
        // cleared afterwards so text never overlaps the button.
        for(int textId = 1069 + counterValues[33]; textId <= 1088; textId++)
        {
            drawOutlinedText(graphics, textId, SCREEN_WIDTH - measureText(textId) >> 1, y, 0, -1, -1);
            y += ScreenLayout.fontHeight;
        }
        fillArea(graphics, -16777216, 0, ScreenLayout.softKeyY, SCREEN_WIDTH, SCREEN_HEIGHT - ScreenLayout.softKeyY);
        drawOutlinedText(screenGraphics, 1063, 236, ScreenLayout.softKeyY, 24, -1, -1);
    }

    static void updateHelp(Actor dialog)
    {
        changeSelection(33, 19, isKeyHeld(16388), isKeyHeld(258), isKeyPressed(2080), false);
        if(isKeyPressed(524288))
        {
            // dirty asks drawState to redraw the screen under the dialog once.
            dirty = true;
            dialog.finish();
        }
    }

    private static void loadMap()
    {
        reader = new DataInputStream(openResource("/map" + mapId + ".bin"));
        // The layer count comes first and sizes every per-layer array below; collisionLayer is always
        // the last index, which is -1 when the file declares no layers.
        layerCount = readValue(reader, 0);
        collisionLayer = layerCount - 1;
        imageKeys = new byte[layerCount];
        tileImages = new Image[layerCount];
        tilesetColumns = new int[layerCount];
        tileMap = new short[layerCount][];
        layerAttributes = new byte[layerCount][];
        for(int i = 0; i < layerCount; i++)
        {
            imageKeys[i] = (byte)readValue(reader, 0);
        }
        mapColumns = readValue(reader, 1);
        mapRows = readValue(reader, 1);
        for(int i = 0; i < layerCount; i++)
        {
            // Every layer holds exactly mapColumns * mapRows tiles in row order, so a layer count
            // or map size that disagrees with the file throws an exception or misreads everything
            // after it.
            tileMap[i] = new short[mapColumns * mapRows];
            for(int j = 0; j < mapColumns * mapRows; j++)
            {
                tileMap[i][j] = (short)readValue(reader, 1);
            }
        }
        for(int i = 0; i < layerCount; i++)
        {
            // four cells share one byte, rounded up
            int size = (mapColumns * mapRows >> 2) + (mapColumns * mapRows % 4 == 0 ? 0 : 1);
            layerAttributes[i] = new byte[size];
            for(int j = 0; j < size; j++)
            {
                layerAttributes[i][j] = (byte)readValue(reader, 0);
            }
        }
        try
        {
            reader.close();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        reader = null;
        // The map arrays can be large, so a collection is requested straight after the stream is
        // dropped.
        System.gc();
    }

    private static void unloadMap()
    {
        imageKeys = null;
        tilesetColumns = null;
        // These arrays are recreated with layerCount slots and then cleared and nulled by the
        // blocks below, so after this method tileMap and layerAttributes are always null.
        tileMap = new short[layerCount][];
        layerAttributes = new byte[layerCount][];
        if(tileImages != null)
        {
            for(int i = 0; i < layerCount; i++)
            {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        if(null != tileMap)
        {
            for(int i = 0; i < tileMap.length; i++)
            {
                tileMap[i] = null;
            }
            tileMap = null;
        }
        if(null != layerAttributes)
        {
            for(int i = 0; i < layerAttributes.length; i++)
            {
                layerAttributes[i] = null;
            }
            layerAttributes = null;
        }
        System.gc();
    }

    // Scrolls the cursor through the list, or confirms / cancels the selection.
    static void updateBattleItems(Actor actor) {
        Actor first = actor.children[0];
        Actor second = actor.children[1];

        if (first.moveCommand == 0) {
            first.moveCommand = -1;

            first.open();

            // Moving the cursor advances cursorNode. listHead, the first visible row, scrolls only
            // when pendingShift says the cursor left the visible window. The flag is cleared so it
            // acts only once.
            first.cursorNode = first.cursorNode.next;
            if (first.pendingShift) {
                first.pendingShift = false;
                first.listHead = first.listHead.next;
            }
            return;
        }
        if (first.moveCommand == 1) {
            first.open();

            first.moveCommand = -1;
            first.cursorNode = first.cursorNode.prev;
            if (first.pendingShift) {
                first.pendingShift = false;
                first.listHead = first.listHead.prev;
            }
            return;
        }
        // Checks run in a fixed order and each handled event returns, so at most one state change
        // happens per call. A cancel (result 0) has priority over a confirm.
        if (first.result == 0) {
            first.result = -1;
            actor.finish();

            actor.hide();
            setSubState((byte) 3);
            return;
        }
        if (second.result == 1) {
            second.result = -1;
            first.open();
            return;
        }
        if (first.result == 1) {
            first.result = -1;
            // When a scripted choice is active (scriptedChoice[1] >= 0), choosing any other action
            // cancels the path and closes the menu instead of running the action.
            if ((scriptedChoice[1] >= 0) && (first.cursorNode.key != scriptedChoice[1])) {
                openConfirmMenu();
                actor.finish();

                actor.hide();
                return;
            }
            actionIndex = first.cursorNode.key;
            targetFlags = getTargetFlags(2, actionIndex);
            targetMask = buildTargetMask(targetFlags);

            // A path status of 0 sends focus to the second widget instead of entering targeting
            // mode. Otherwise the cost is read from column 3 and targeting starts at the next
            // reachable unit.
            if (targetMask == 0) {
                second.open();
                return;
            }
            actionLength = itemTable[first.cursorNode.key][3];
            targetIndex = nextReachableIndex(activeIndex, 1, true);
            setMode(3);
            actor.finish();

            actor.hide();
            setSubState((byte) 3);
            return;
        }
    }

    static void updateBattleShop(Actor actor) {
        Actor first = actor.children[0];
        Actor second = actor.children[1];
        Actor third = actor.children[2];
        Actor fourth = actor.children[3];

        if (first.result == 0) {
            first.result = -1;

            actor.finish();

            actor.hide();
            setSubState((byte) 3);
            return;
        }

        if (first.result == 1) {
            first.result = -1;

            second.open();
            costAmount = lookupPrice(0, first.cursorNode.flag, first.cursorNode.key);
            // The chosen quantity counter is reset to 0, so it starts at one unit. The shown
            // quantity is counter + 1.
            counterValues[second.counterSlot] = 0;
            return;
        }

        if (second.result == 0) {
            second.result = -1;

            first.open();
            return;
        }

        if (second.result == 1) {
            second.result = -1;

            third.open();
            return;
        }

        if (fourth.result == 1) {
            fourth.result = -1;

            first.open();
            return;
        }

        if (first.moveCommand == 0) {
            first.moveCommand = -1;

            first.open();

            first.cursorNode = first.cursorNode.next;
            if (first.pendingShift) {
                first.pendingShift = false;
                first.listHead = first.listHead.next;
            }
            return;
        }
        if (first.moveCommand == 1) {
            first.open();

            first.moveCommand = -1;
            first.cursorNode = first.cursorNode.prev;
            if (first.pendingShift) {
                first.pendingShift = false;
                first.listHead = first.listHead.prev;
            }
            return;
        }

        if (second.moveCommand >= 0) {
            second.open();

            int unitPrice = lookupPrice(0, first.cursorNode.flag, first.cursorNode.key);
            // The total cost follows the quantity: moveCommand 0 adds one unit price and moveCommand 1
            // removes one. For example, a price of 50 with three steps up gives 200.
            costAmount += (second.moveCommand == 0) ? unitPrice : -unitPrice;
            second.moveCommand = -1;
            return;
        }

        if (third.answer == 1) {
            third.answer = 0;
            // A purchase needs the full cost in gold. Otherwise message 904 is shown with six
            // choices and nothing is bought.
            if (gold >= costAmount) {
                // The quantity added is counter + 1, which matches the value shown in
                // drawBattleShop.
                addItem(first.cursorNode.key, 5, counterValues[second.counterSlot] + 1);
                gold -= costAmount;
                lastResult = getHeldCount(first.cursorNode.flag, first.cursorNode.key);
                first.open();
                return;
            }
            messageId = 904;
            fourth.open();
            fourth.followUp = 6;
            purchaseItem = 6;
            prepareSms();
            return;
        }

        if (third.answer == 2) {
            first.open();
            return;
        }
    }

    private static void updatePauseScreen() {
        if (isKeyPressed(524288)) {
            setState(savedPhase);

            // Only phases 5 and 3 mark the state dirty when leaving with the back key.
            if ((subState == 5) || (subState == 3)) {
                dirty = true;
            }
            // Music resumes only when the toggle is on. Otherwise the back key leaves music
            // stopped.
            if (soundEnabled) {
                playTrack(musicTrack);
            } else {
                stopMusic();
            }
        }
    }

    private static void countTabItems(Actor actor) {
        // counterValues[6] is the selected tab. Tab values map to item categories out of order (0
        // to 1, 1 to 2, 2 to 0). Any other value leaves itemCount as it was.
        switch (counterValues[6]) {
            case 0:
                actor.itemCount = countItems(1);
                break;
            case 1:
                actor.itemCount = countItems(2);
                break;
            case 2:
                actor.itemCount = countItems(0);
                break;
            case 3:
                actor.itemCount = countItems(4);
        }
    }

    private static void drawItemList(Graphics graphics, int x, int y, int mode, int nameTextBase, int descTextBase, int dx, int dy, Actor actor) {
        drawScrollArrows(graphics, actor.children[0], 80, 169, 118, -1, -1, -1);
        if (!actor.children[1].isActive) {
            PoolNode node = actor.children[0].listHead;
            int count = 0;
            for (; (count < actor.children[0].visibleRows); node = node.next, count++) {
                if (null == node) {
                    break;
                }

                int fg;
                int bg;
                // A row is highlighted only while the list has focus and the row is the selected
                // index counterValues[26] minus the scroll offset, which gives its on-screen
                // position.
                if (!actor.children[0].isActive ||
                    (count != (counterValues[26] - actor.children[0].scrollOffset))) {
                    fg = -1;
                    // Colors are ARGB ints: -1 is opaque white and -16777216 is opaque black.
                    bg = -16777216;

                    switch (mode) {
                        case 1:
                            // Items marked unusable in the current mode are drawn greyed, with the
                            // same color for text and outline. Mode 4 greys every row.
                            if (itemTable[node.key][4] == 1) {
                                fg = -4802890;
                                bg = -4802890;
                            }
                            break;
                        case 2:
                            if (equipTable[node.key][12] < 0) {
                                fg = -4802890;
                                bg = -4802890;
                            }
                            break;
                        case 4:
                            fg = -4802890;
                            bg = -4802890;
                    }
                } else {
                    fg = -8942;
                    bg = -16777216;

                    switch (mode) {
                        case 1:
                            if (itemTable[node.key][4] == 1) {
                                fg = -7453851;
                                bg = -16777216;
                            }
                            break;
                        case 2:
                            if (equipTable[node.key][12] < 0) {
                                fg = -7453851;
                                bg = -16777216;
                            }
                            break;
                        case 4:
                            fg = -7453851;
                            bg = -16777216;
                    }
                }
                drawOutlinedText(graphics, nameTextBase + node.key, x, y, 20, fg, bg);
                drawNumber(graphics, 0,
                        false, node.value, x + dx, y + dy, 17);
                // Rows are 22 pixels apart. This spacing matches drawBoxRows and the cursor math
                // in the other panels.
                y += 22;
            }
        }
        if (actor.children[0].isActive) {
            drawWrappedText(graphics, descTextBase + actor.children[0].cursorNode.key,
                    120, 177, 17, 16248976, 10234122, 9, 3);
        }
    }

    static void drawSkillMenu(Graphics graphics, Actor actor, int x, int y) {
        drawFramedPanel(graphics, 2401697, false, x, y, 176, 173, 218, 218, 218, 218, 220, 219);

        Unit unit;
        int portraitId = (unit = battleUnits[infoDialog.followUp]).stats[25];

        drawPortrait(graphics, portraitId, x + 6, y + 7);
        if (unit.stats[20] == 0) {
            drawBoxRows(graphics, x + 6, y + 76, 110, 22, x + 6 + 93, y + 76, 70, 22, 2);
        }
        PoolNode node = actor.listHead;
        int index = 0;
        // The loop stops at the visible count or at the end of the list, whichever comes first, so
        // a short list never reads past null.
        for (; (index < actor.visibleRows); node = node.next, index++) {
            if (null == node) {
                break;
            }
            int fg;
            int bg;
            if (index == (counterValues[actor.children[0].counterSlot] -
                    actor.children[0].scrollOffset)) {
                fg = -8942;
                bg = -16777216;
            } else {
                fg = -16777216;
                bg = -1;
            }
            drawOutlinedText(graphics, 442 + node.key, x + 6 + 55, y + 78 + 21 * index, 17, fg, bg);
            drawNumber(graphics, 0,
                    false, Math.max(skillTable[node.key][2], 0), x + 161, y + 85 + 21 * index, 24);
        }
        drawScrollArrows(graphics, actor.children[0], 147, 196, 102, -1, -1, -1);
        drawWrappedText(graphics, 511 + actor.cursorNode.key,
                x + 90, y + 128, 17, 16248976, 10234122, 9, 0);
    }

    static void drawBattleShop(Graphics graphics, Actor actor) {
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        drawBoxRows(graphics, 50, 89, 80, 22, 100, 89, 65, 22, 4);
        spriteSheet.drawModule(graphics, 54, 50, 77, 0);
        drawNumber(graphics, 0, false,
                gold, 65, 78, 20);
        PoolNode node = actor.children[0].listHead;
        int index;
        // At most four rows are drawn, matching the four box rows drawn above.
        for (index = 0; (index < 4) && (node != null); node = node.next, index++) {
            int y = 89 + 22 * index;
            int fg;
            int bg;
            if (index == (counterValues[actor.children[0].counterSlot] -
                    actor.children[0].scrollOffset)) {
                fg = -8942;
                bg = -16777216;
            } else {
                fg = -16777216;
                bg = -1;
            }
            drawOutlinedText(graphics, node.key, 90, y + 2, 17, fg, bg);
            drawNumber(graphics, 0,
                    false, itemTable[node.key][0], 157, y + 7, 24);
        }
        drawScrollArrows(graphics, actor.children[0], 83, 177, 118, -1, -1, -1);
        if (actor.children[1].isActive) {
            // The quantity box follows the selected row. It uses the same 22-pixel spacing, moved
            // up 2 pixels.
            int y = 89 + 22 * (counterValues[actor.children[0].counterSlot] - actor.children[0].scrollOffset) - 2;
            drawOutlinedText(graphics, 933, 182, y, 24, -16777216, -1);
            drawNumber(graphics, 0,
                    false, counterValues[29] + 1, 199, y + 7, 24);
            drawWrappedText(graphics, 948, 120, 184, 17, 16248976, 10234122, 9, 0);
        }
        if (actor.children[0].isActive) {
            drawWrappedText(graphics, 15 + actor.children[0].cursorNode.key,
                    120, 184, 17, 16248976, 10234122, 9, 3);
        }
    }

    static void drawBattleItems(Graphics graphics, Actor actor) {
        Actor first = actor.children[0];

        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);

        drawBoxRows(graphics, 50, 89, 80, 22, 100, 89, 65, 22, 4);
        drawScrollArrows(graphics, first, 83, 174, 118, -1, -1, -1);
        PoolNode node = first.listHead;
        for (int i = 0; i < first.visibleRows; i++) {
            int y = 89 + 22 * i;
            if (node == null) {
                break;
            }
            int fg;
            int bg;
            if (i == (counterValues[first.counterSlot] - first.scrollOffset)) {
                fg = -8942;
                bg = -16777216;
            } else {
                fg = -16777216;
                bg = -1;
            }
            drawOutlinedText(graphics, node.key, 90, y + 2, 17, fg, bg);
            drawNumber(graphics, 0,
                    false, node.value, 157, y + 7, 24);
            node = node.next;
        }
        drawWrappedText(graphics, 15 + first.cursorNode.key,
                120, 184, 17, 16248976, 10234122, 9, 3);
    }

    static void drawItemPage(Graphics graphics, Actor actor) {
        Actor first = actor.children[0];
        Actor second = actor.children[1];

        int listMode = 1;
        int nameTextBase = 0;
        int descTextBase = 15;

        // Each tab gives the item list its mode and the text id bases used to label the rows and
        // the cursor description.
        switch (counterValues[6]) {
            case 0:
                listMode = 1;
                nameTextBase = 0;
                descTextBase = 15;
                break;
            case 1:
                listMode = 2;
                nameTextBase = 30;
                descTextBase = 191;
                break;
            case 2:
                listMode = 0;
                nameTextBase = 352;
                descTextBase = 362;
                break;
            case 3:
                listMode = 4;
                nameTextBase = 372;
                descTextBase = 385;
        }

        drawLeftTab(graphics, second);
        drawTabFrame(graphics, actor, first);
        // The tab-dependent values fill the mode and the two id offset parameters. The other
        // arguments are fixed layout positions.
        drawItemList(graphics, 82, 84, listMode, nameTextBase, descTextBase, 105, 7, actor);
        drawMemberList(graphics, second);
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    private static void drawTabFrame(Graphics graphics, Actor actor, Actor first) {
        if (actor.isActive || first.isActive) {
            drawFramedPanel(graphics, -15828336,
                    false, 39, 77 + counterValues[6] * 22, 40, 30, 209, 209, 209, 209, 212, 210);
            spriteSheet.drawModule(graphics, 50 + counterValues[6], 51, 79 + counterValues[6] * 22, 0);
            spriteSheet.drawFrameAt(graphics, 51, 92 + counterValues[6] * 22, 61 + counterValues[6]);
        }
    }

    private static void drawLeftTab(Graphics graphics, Actor actor) {
        if (!actor.isActive) {
            drawBoxRows(graphics, 39, 82, 40, 22, 77, 82, 120, 22, 4);
            drawUnitRow(graphics, 51, 88,
                    0, 22, spriteSheet, 54, 4, 1, -1, 0);
        }
    }

    private static void drawMemberList(Graphics graphics, Actor actor) {
        if (actor.isActive) {
            // One row is drawn per level entry. findPartyMember maps the row to a party member key, and
            // that key also picks the name text.
            for (int i = 0; i < activeCount; i++) {
                int key = findPartyMember(0, i, 12, 1);
                int y = 92 + 22 * i;
                drawFramedPanel(graphics, -15828336,
                        false, 56, y, 80, 22, 209, 209, 209, 209, 212, 210);
                int fg;
                int bg;
                if (i == counterValues[26]) {
                    fg = -8942;
                    bg = -16777216;
                } else {
                    fg = -16777216;
                    bg = -1;
                }
                drawOutlinedText(graphics, 1003 + key, 96, y, 17, fg, bg);
            }
        }
    }

    private static void drawSoftKeyIcons(Graphics graphics, Actor actor, int x, int y) {
        int left = 0;
        int right = 0;

        // Each widget kind picks the soft-key icons. -1 hides an icon, because drawIcon skips
        // negative ids.
        switch (actor.kind) {
            case 6:
                left = 84;
                right = 92;
                if (actor.isActive) {
                    left = -1;
                    right = 92;
                }
                break;
            case 7:
            case 8:
            case 10:
            case 25:
            case 26:
            case 35:
                left = 84;
                right = 92;
                break;
            case 9:
                left = 84;
                right = 92;
                if (actor.isActive) {
                    left = 115;
                    right = 92;
                }
                break;
            case 11:
                left = 84;
                right = 92;
                if (actor.children[0].isActive) {
                    switch (counterValues[6]) {
                        case 0:
                            left = 84;
                            right = 92;
                            break;
                        case 1:
                            left = 243;
                            right = 92;
                            break;
                        case 2:
                            left = 242;
                            right = 92;
                            break;
                        case 3:
                            left = -1;
                            right = 92;
                    }
                }
                break;
            case 27:
                left = -1;
                right = 92;
        }
        drawIcon(graphics, left, x, y, 1);
        drawIcon(graphics, right, x + 122, y, 1);
    }

    private static void drawIcon(Graphics graphics, int icon, int x, int y, int kind) {
        // A negative icon id means nothing is drawn. The kind value picks text, a sprite frame, or
        // a positioned frame.
        if (icon >= 0) {
            switch (kind) {
                case 0:
                    drawOutlinedText(graphics, icon, x, y, 20, -8942, -16777216);
                    break;
                case 1:
                    spriteSheet.drawModule(graphics, icon, x, y, 0);
                    break;
                case 2:
                    spriteSheet.drawFrameAt(graphics, x, y, icon);
            }
        }
    }

    static void updateEquipPage(Actor actor) {
        int savedPage;
        // The party member is looked up through the current page in counterValues[3], so that
        // index must be valid before any branch runs.
        Unit unit = partyMembers[activeIndices[counterValues[3]]];

        Actor first = actor.children[0];
        Actor second = actor.children[1];
        Actor third = actor.children[2];
        Actor fourth = actor.children[3];
        Actor fifth = actor.children[4];

        // itemId and upgradeId are read up front, before any branch below changes choiceIds, so the
        // purchase step uses the values from before the change.
        int itemId = choiceIds[counterValues[26]];
        int upgradeId = equipTable[itemId][12];

        if (first.result == 0) {
            first.result = -1;
            actor.exit();
            return;
        }

        if (second.result == 0) {
            second.result = -1;
            actor.setChild(0);
            actor.activeChild = 0;
            // Going back to the slot list rebuilds it through collectStatDeltas, so its contents match
            // the current member.
            collectStatDeltas(false);
            return;
        }

        if (fourth.result == 0) {
            fourth.result = -1;
            actor.setChild(1);
            actor.activeChild = 1;
            prepareStatDeltas();
            return;
        }

        if (third.result == 1) {
            third.result = -1;
        }

        savedPage = counterValues[3];

        if (first.secondaryResult == 0) {
            changeSelection(3,
                    activeCount, true, false, false, true);
            first.secondaryResult = -1;
        } else if (first.secondaryResult == 1) {
            changeSelection(3,
                    activeCount, false, true, false, true);
            first.secondaryResult = -1;
        }

        // The slot list is rebuilt when the page changed or the first list moved. savedPage is
        // captured before changeSelection so a page change can be detected.
        if ((savedPage != counterValues[3]) || (first.moveCommand >= 0)) {
            first.moveCommand = -1;
            collectStatDeltas(false);
            if (first.pendingShift) {
                first.pendingShift = false;
            }
        }

        if (second.moveCommand >= 0) {
            second.moveCommand = -1;
            if (second.pendingShift) {
                second.pendingShift = false;
            }
            prepareStatDeltas();
        }

        if (first.selectIndex >= 0) {
            actor.setChild(1);
            actor.activeChild = 1;
            // itemCount starts at 1, so entry 0 is kept for the first row. Choosing row 0 takes
            // the unequip path below.
            second.itemCount = 1;
            actor.scrollOffset = 0;
            counterValues[26] = 0;
            second.scrollOffset = 0;
            // The scan starts at equipmentList.next because the list head holds no entry. Matching
            // items must fit the current slot type (counterValues[4]) and be either unrestricted
            // (column 13 == 0) or tied to this party member, whose index is stored plus one.
            for (PoolNode node = equipmentList.next; node != null; node = node.next) {
                if ((equipTable[node.key][0] == counterValues[4]) &&
                        ((equipTable[node.key][13] == 0) ||
                                (equipTable[node.key][13] == (activeIndices[counterValues[3]] + 1)))) {
                    choiceIds[second.itemCount] = node.key;
                    ownedItemCounts[second.itemCount] = node.value;
                    second.itemCount++;
                }
            }
            prepareStatDeltas();
        } else if (second.selectIndex >= 0) {
            int equippedId = unit.stats[counterValues[4] + 14];
            // Any row above 0 is an item, so this opens the action widget instead of unequipping.
            if (counterValues[26] > 0) {
                counterValues[5] = 0;
                actor.setChild(3);
                actor.activeChild = 3;
                actor.isActive = false;
                return;
            }
            // The slot is cleared before the old item goes back to the inventory. computeUnitStats
            // only runs if something was actually removed (equippedId >= 0).
            unit.stats[counterValues[4] + 14] = -1;
            if (equippedId >= 0) {
                addItem(equippedId, 2, 1);
                computeUnitStats(activeIndices[counterValues[3]]);
            }
            actor.setChild(0);
            actor.activeChild = 0;
            collectStatDeltas(false);
        } else if (fourth.selectIndex == 0) {
            int equippedId = unit.stats[counterValues[4] + 14];
            if (counterValues[26] > 0) {
                // The equip is refused when stats[12] is below the item's requirement in column
                // 11. A timed message (20 ticks) is shown instead, and nothing changes.
                if (unit.stats[12] < equipTable[choiceIds[counterValues[26]]][11]) {
                    actor.setChild(2);
                    third.isOpen = true;
                    third.timer = 20;
                    third.followUp = -1;
                    actor.activeChild = 1;
                    actor.isActive = false;
                    messageId = 881;
                    return;
                }
                // Equipping the item that is already in the slot is a no-op, so the inventory
                // counts do not change.
                if (equippedId != choiceIds[counterValues[26]]) {
                    unit.stats[counterValues[4] +
                            14] = choiceIds[counterValues[26]];
                    if (equippedId >= 0) {
                        addItem(equippedId, 2, 1);
                    }
                    // The new item is taken from the inventory only after the old one has been
                    // returned, so the net change is one item out and one item in.
                    addItem(choiceIds[counterValues[26]], 2, -1);

                    computeUnitStats(activeIndices[counterValues[3]]);
                }
                actor.setChild(0);
                actor.activeChild = 0;
            }
            collectStatDeltas(false);
        } else if (fourth.selectIndex == 1) {
            actor.activeChild = 1;
            actor.isActive = false;
            // A negative column 12 means the item has no upgrade target, so upgradeId is used as an
            // index only when it is >= 0.
            if (upgradeId < 0) {
                actor.setChild(2);
                third.isOpen = true;
                third.timer = 20;
                messageId = 937;
                third.followUp = -1;
            } else if (gold >= equipTable[upgradeId][9]) {
                actor.setChild(4);
                fifth.isOpen = true;
                fifth.textId = -1;
                actor.activeChild = 3;
                actor.isActive = false;
                // The confirm prompt is built from the upgrade target's price in column 9.
                message = new StringBuffer().append("所需").append(equipTable[upgradeId][9]).append("金？").toString();
            } else {
                actor.setChild(2);
                third.isOpen = true;
                third.timer = 20;
                messageId = 904;
                third.followUp = 6;
                eventPurchaseId = 1046;
                purchaseItem = 6;
                prepareSms();
            }
        }

        if (fifth.result == 1) {
            fifth.result = -1;
            actor.setChild(2);
            actor.isActive = false;
            third.isOpen = true;
            third.timer = 20;
            messageId = 938;
            third.followUp = -1;

            // Gold is only taken here, after the confirm widget returns result 1. The
            // earlier check only opened that widget once gold >= the price.
            gold -= equipTable[upgradeId][9];

            // One copy of the old item leaves the inventory and one copy of the upgraded item
            // joins it, so the total number of items stays the same.
            addItem(itemId, 2, -1);
            addItem(upgradeId, 2, 1);

            // The slot being bought for now holds the upgraded item id, so the list entry changes
            // in place instead of being added again.
            choiceIds[counterValues[26]] = upgradeId;
            // The entry stood for a stack of the old item; one of that stack has been upgraded, so
            // the stack count drops by one.
            ownedItemCounts[counterValues[26]]--;
            // If copies of the old item remain, they must stay listed: they are added to an
            // existing entry for the same id, or get a new entry appended at the end.
            if (ownedItemCounts[counterValues[26]] > 0) {
                int found = 0;
                // Index 0 is skipped because entry 0 is not filled from the item list; the scan
                // only covers entries 1 to itemCount - 1.
                for (int k = 1; k < second.itemCount; k++) {
                    if (choiceIds[k] == itemId) {
                        found = 1;
                        ownedItemCounts[k]++;
                        break;
                    }
                }
                if (found == 0) {
                    choiceIds[second.itemCount] = itemId;
                    // The appended entry takes the remaining count, for example 3 copies with one
                    // upgraded leaves 2. This must run before that count is reset to 1 below.
                    ownedItemCounts[second.itemCount] =
                            ownedItemCounts[counterValues[26]];
                    second.itemCount++;
                }
            }
            // The upgraded entry always represents exactly one item, whatever count the slot held
            // before.
            ownedItemCounts[counterValues[26]] = 1;
            prepareStatDeltas();
        } else if (fifth.result == 0) {
            fifth.result = -1;
            actor.setChild(3);
            actor.isActive = false;
        }

        // Only the child chosen above gets focus. Branches that set isActive to false leave focus
        // with the message or confirm widget.
        if (actor.isActive) {
            actor.children[actor.activeChild].open();
        }
    }

    static void drawPartyPage(Graphics graphics, Actor actor) {
        int color = -1;
        int shadow = -16777216;

        drawBoxRows(graphics, 56, 92, 80, 22, 131, 92, 50, 22, activeCount);
        for (int i = 0; i < activeCount; i++) {
            int key = findPartyMember(0, i, 12, 1);

            if (actor.isActive) {
                if (i == counterValues[actor.counterSlot]) {
                    color = -8942;
                    shadow = -16777216;
                } else {
                    color = -1;
                    shadow = -16777216;
                }
            }

            drawOutlinedText(graphics, 1003 + key, 96, 94 + 22 *
                    i, 17, color, shadow);

            if (partyMembers[key].attributes[13] == 1) {
                drawIcon(graphics, 82, 141, 99 + 22 * i, 1);
            }
        }
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    static void drawWidget(Graphics graphics, Actor actor) {
        actor.view.drawFrameAt(graphics, actor.bounds[0], actor.bounds[1], actor.frame);
    }

    static void updateSystemPage(Actor actor) {
        Actor first = actor.children[0];
        Actor second = actor.children[1];
        Actor third = actor.children[2];
        Actor fourth = actor.children[3];

        // A pending result from the second child is handled first and stops this frame's input
        // processing.
        if (second.answer == 1) {
            second.answer = 0;
            setState((byte) 15);
            return;
        }
        if (second.answer == 2) {
            second.answer = 0;
            second.finish();
            return;
        }
        // The menu has six entries, one for each case in the switch below.
        changeSelection(8,
                6, isKeyPressed(16388), isKeyPressed(258),
                isKeyPressed(264224), true);

        if (pendingSelect >= 0) {
            switch (pendingSelect) {
                case 0:
                    actor.parent.finish();
                    break;
                case 1:
                    // Entry 1 opens directly only when flagTable[1] is 1. Otherwise it leads to
                    // the prompt with a single choice.
                    if (flagTable[1] == 1) {
                        first.open();
                    } else {
                        third.open();
                        purchaseItem = 1;
                        third.textId = 1019;
                        prepareSms();
                    }
                    break;
                case 2:
                    // The toggle state is kept in soundEnabled, which updatePauseScreen reads when it
                    // decides whether to restart music.
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        playTrack(musicTracks[0]);
                    } else {
                        stopMusic();
                    }
                    break;
                case 3:
                    fourth.open();
                    break;
                case 4:
                    // activeDialog is set to null after close so later code does not use the closed
                    // widget.
                    activeDialog.finish();
                    activeDialog = null;
                    setState((byte) 6);
                    break;
                case 5:
                    second.textId = 893;
                    second.open();
            }
        }

        // The back key resets the selection counter so the menu opens at entry 0 next time.
        if (isKeyPressed(524288)) {
            counterValues[8] = 0;
            actor.exit();
        }
    }

    private static void clearLists() {
        // Every node after each list head goes back to its pool. Only the heads stay in place.
        for (PoolNode node = inventoryList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = equipmentList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = specialItemList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = effectItems.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = spareList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = itemList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = questList.next; node != null; node = node.next) {
            node.release();
        }


        // The heads are unlinked only after all the release loops have run. Each loop reads
        // node.next after releasing that node.
        inventoryList.next = null;
        equipmentList.next = null;
        specialItemList.next = null;
        effectItems.next = null;
        spareList.next = null;
        itemList.next = null;
        questList.next = null;
    }

    // Draws the wrapping tile buffer to the screen, first rendering any tile rows
    // or columns that scrolled into view since the last frame.
    private static void drawBackground(Graphics graphics) {
        int left = cameraX / 16;
        // Integer division rounds toward zero, so a negative camera offset that is not a multiple
        // of 16 needs one more step left to get the floor. For example, -5 / 16 is 0 but the tile
        // holding pixel -5 is column -1.
        if (cameraX < 0 && cameraX % 16 != 0) {
            left--;
        }
        // Sixteen columns, one more than the 240-pixel width, so a partly scrolled tile on each
        // edge is covered.
        int right = left + 15;
        int top = cameraY / 16;
        if (cameraY < 0 && cameraY % 16 != 0) {
            top--;
        }
        // One row past the last full row, so a row cut by the view's lower edge is still drawn.
        int bottom = top + viewHeight / 16 + 1;
        if (fullRedraw) {
            fullRedraw = false;
            drawTiles(backGraphics, left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        }
        // Only the newly exposed strip is drawn. When moving right it runs from the old right edge
        // plus one to the new right edge. When moving left it runs from the new left edge up to
        // the old left edge minus one. This assumes the camera moved less than the buffer width
        // since the last frame.
        if (drawnLeft != left) {
            int from;
            int to;
            if (drawnLeft < left) {
                from = drawnRight + 1;
                to = right;
            } else {
                from = left;
                to = drawnLeft - 1;
            }
            drawTiles(backGraphics, from, top, to, bottom);
            drawnLeft = left;
            drawnRight = right;
        }
        if (drawnTop != top) {
            int from;
            int to;
            if (drawnTop < top) {
                from = drawnBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = drawnTop - 1;
            }
            drawTiles(backGraphics, left, from, right, to);
            // Horizontal bounds were already updated above, so this strip covers the full new
            // column range.
            drawnTop = top;
            drawnBottom = bottom;
        }
        // Adding the buffer size before the modulo keeps the source offset non-negative for
        // cameras down to minus one buffer width.
        int srcX = (cameraX + bufferWidth) % bufferWidth;
        int srcY = (cameraY + bufferHeight) % bufferHeight;
        int endX = (cameraX + SCREEN_WIDTH) % bufferWidth;
        int endY = (cameraY + viewHeight) % bufferHeight;
        // If the view's end lies past its start inside the buffer, the view does not wrap on that
        // axis. Otherwise the image is drawn in two or four pieces, and each piece is placed at
        // the screen offset where the wrap happens.
        if (endX > srcX) {
            if (endY > srcY) {
                blitBuffer(graphics, srcX, srcY, SCREEN_WIDTH, viewHeight, 0, viewTop);
                return;
            }
            // The rows from srcY to the buffer bottom fill the top of the view, and the first endY
            // buffer rows fill the remainder below.
            blitBuffer(graphics, srcX, srcY, SCREEN_WIDTH, viewHeight - endY, 0, viewTop);
            blitBuffer(graphics, srcX, 0, SCREEN_WIDTH, endY, 0, viewTop + viewHeight - endY);
            return;
        }
        if (endY > srcY) {
            blitBuffer(graphics, srcX, srcY, SCREEN_WIDTH - endX, viewHeight, 0, viewTop);
            blitBuffer(graphics, 0, srcY, endX, viewHeight, SCREEN_WIDTH - endX, viewTop);
            return;
        }
        blitBuffer(graphics, srcX, srcY, SCREEN_WIDTH - endX, viewHeight - endY, 0, viewTop);
        blitBuffer(graphics, srcX, 0, SCREEN_WIDTH - endX, endY, 0, viewTop + viewHeight - endY);
        blitBuffer(graphics, 0, srcY, endX, viewHeight - endY, SCREEN_WIDTH - endX, viewTop);
        blitBuffer(graphics, 0, 0, endX, endY, SCREEN_WIDTH - endX, viewTop + viewHeight - endY);
    }

    private static void drawTopLayer(Graphics graphics) {
        if (null == tilesetColumns) {
            return;
        }
        // The top layer is the one at index layerCount - 2. drawTiles only draws layers below that
        // index.
        int columns = tilesetColumns[layerCount - 2];
        int left = cameraX / 16;
        int top = cameraY / 16;
        int right = ceilDiv(cameraX + SCREEN_WIDTH, 16);
        int bottom = ceilDiv(cameraY + SCREEN_HEIGHT, 16);
        if (drawEnabled) {
            for (int row = top; row <= bottom; row++) {
                int y = row * 16 - cameraY;
                for (int column = left; column <= right; column++) {
                    int index;
                    if (column >= 0 && column < mapColumns && row >= 0 && row < mapRows) {
                        index = row * mapColumns + column;
                    } else {
                        index = -1;
                    }
                    // Negative tile values mean empty cells. Cells outside the map get index -1
                    // and are skipped.
                    if (index >= 0 && tileMap[layerCount - 2][index] >= 0) {
                        int x = column * 16 - cameraX;
                        // two transform bits per tile, four tiles per byte
                        int transform = layerAttributes[layerCount - 2][index / 4] >> (3 - index % 4) * 2 & 3;
                        int srcX = tileMap[layerCount - 2][index] % columns * 16;
                        int srcY = tileMap[layerCount - 2][index] / columns * 16;
                        graphics.setClip(x, y, 16, 16);
                        graphics.drawRegion(tileImages[layerCount - 2], srcX, srcY, 16, 16, transform, x, y, 0);
                    }
                }
            }
        }
        // Every tile call narrows the clip, so the full screen clip is restored whether or not the
        // layer was drawn.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    // Renders a range of tiles into the wrapping back buffer.
    private static void drawTiles(Graphics graphics, int left, int top, int right, int bottom) {
        // Tile coordinates map into the back buffer modulo its size, so each tile always has the
        // same buffer slot. This is why drawBackground can repaint only the edge strips.
        int startX = (left * 16 + bufferWidth) % bufferWidth;
        int y = (top * 16 + bufferHeight) % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int x = startX;
            for (int column = left; column <= right; column++) {
                int index;
                if (column >= 0 && column < mapColumns && row >= 0 && row < mapRows) {
                    index = row * mapColumns + column;
                } else {
                    index = -1;
                }
                if (index >= 0) {
                    for (int layer = 0; layer < layerCount - 2; layer++) {
                        short tile;
                        if ((tile = tileMap[layer][index]) > -1) {
                            // Only the low 12 bits select the frame. Higher bits are ignored here,
                            // while drawTopLayer uses the whole value.
                            int frame = tile & 0xfff;
                            int columns = tilesetColumns[layer];
                            int srcY = frame / columns * 16;
                            int srcX = frame % columns * 16;
                            int transform = layerAttributes[layer][index / 4] >> (3 - index % 4) * 2 & 3;
                            graphics.setClip(x, y, 16, 16);
                            graphics.drawRegion(tileImages[layer], srcX, srcY, 16, 16, transform, x, y, 0);
                        }
                    }
                }
                x += 16;
                // Wrapping by subtraction assumes a single step never passes the buffer size
                // twice, which holds because steps are 16 pixels.
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += 16;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    private static void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip is the intersection of the global clip rectangle and the destination piece.
        // Without it, drawing the whole buffer would paint the other wrapped pieces into the wrong
        // place.
        int left = GameCanvas.clipX;
        int top = GameCanvas.clipY;
        int right = GameCanvas.clipX + clipWidth;
        int bottom = GameCanvas.clipY + clipHeight;
        int destRight = destX + width;
        int destBottom = destY + height;
        if (left < destX) {
            left = destX;
        }
        if (top < destY) {
            top = destY;
        }
        if (right > destRight) {
            right = destRight;
        }
        if (bottom > destBottom) {
            bottom = destBottom;
        }
        graphics.setClip(left, top, right - left, bottom - top);
        // The whole back buffer is offset so that (srcX, srcY) lands at (destX, destY). Anchor 20
        // is TOP|LEFT.
        graphics.drawImage(mapBuf, destX - srcX, destY - srcY, 20);
    }

    private static int tileAt(int x, int y) {
        int column = divide(x, 16);
        int index;
        // Only the upper bound is checked, so negative coordinates can produce a negative index. A
        // column past the map width wraps onto the next row rather than returning -1.
        if ((index = divide(y, 16) * mapColumns + column) < tileMap[collisionLayer].length) {
            return tileMap[collisionLayer][index];
        }
        return -1;
    }

    /**
     * Any out-of-range index, including -1 from neighbourIndex, reads as -1. A negative tile means
     * no collision.
     */
    private static int collisionTile(int index) {
        if (index >= 0 && index < tileMap[collisionLayer].length) {
            return tileMap[collisionLayer][index];
        }
        return -1;
    }

    /**
     * Both the cell and its neighbour must lie inside the map, or -1 is returned.
     */
    private static int neighbourIndex(int column, int row, int dx, int dy) {
        if (column + dx >= 0 && row + dy >= 0 && column + dx < mapColumns && row + dy < mapRows && column >= 0
                && column < mapColumns && row >= 0 && row < mapRows) {
            return (row + dy) * mapColumns + column + dx;
        }
        return -1;
    }

    // Distance from a point to the free corner beside the tile ahead, or -1 / MAX_VALUE
    // when there is nothing to slide around.
    private static int edgeDistance(int x, int y, int direction, boolean clockwise) {
        // Directions are 0 up, 1 right, 2 down and 3 left. The result is -1 when the tile ahead is
        // free, so no slide is needed. It is MAX_VALUE when the side tile or the corner tile is
        // blocked.
        int distance = Integer.MAX_VALUE;
        int column = x / 16;
        int row = y / 16;
        int cornerColumn = -1;
        int cornerRow = -1;
        switch (direction) {
            case 0:
                if (collisionTile(neighbourIndex(column, row, 0, -1)) < 0) {
                    return -1;
                }
                if (clockwise) {
                    if (collisionTile(neighbourIndex(column, row, 1, 0)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column + 1;
                    cornerRow = row - 1;
                } else {
                    if (collisionTile(neighbourIndex(column, row, -1, 0)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column - 1;
                    cornerRow = row - 1;
                }
                // The distance runs along the blocked axis to the corner tile's edge. For example,
                // y = 40 in row 2 gives cornerRow 1 and a distance of |40 - 16| = 24.
                distance = Math.abs(y - cornerRow * 16);
                break;
            case 1:
                if (collisionTile(neighbourIndex(column, row, 1, 0)) < 0) {
                    return -1;
                }
                if (clockwise) {
                    if (collisionTile(neighbourIndex(column, row, 0, 1)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column + 1;
                    cornerRow = row + 1;
                } else {
                    if (collisionTile(neighbourIndex(column, row, 0, -1)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column + 1;
                    cornerRow = row - 1;
                }
                distance = Math.abs(x - cornerColumn * 16);
                break;
            case 2:
                if (collisionTile(neighbourIndex(column, row, 0, 1)) < 0) {
                    return -1;
                }
                if (clockwise) {
                    if (collisionTile(neighbourIndex(column, row, -1, 0)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column - 1;
                    cornerRow = row + 1;
                } else {
                    if (collisionTile(neighbourIndex(column, row, 1, 0)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column + 1;
                    cornerRow = row + 1;
                }
                distance = Math.abs(y - cornerRow * 16);
                break;
            case 3:
                if (collisionTile(neighbourIndex(column, row, -1, 0)) < 0) {
                    return -1;
                }
                if (clockwise) {
                    if (collisionTile(neighbourIndex(column, row, 0, -1)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column - 1;
                    cornerRow = row - 1;
                } else {
                    if (collisionTile(neighbourIndex(column, row, 0, 1)) >= 0) {
                        return Integer.MAX_VALUE;
                    }
                    cornerColumn = column - 1;
                    cornerRow = row + 1;
                }
                distance = Math.abs(x - cornerColumn * 16);
                break;
            default:
                break;
        }
        // The corner is found without bounds checks, but an index outside the array reads as free.
        // A corner column off the map edge wraps onto the adjacent row.
        if (collisionTile(cornerRow * mapColumns + cornerColumn) >= 0) {
            distance = Integer.MAX_VALUE;
        }
        return distance;
    }

    // Picks the side to slide towards when a box moving in the given direction is blocked.
    static int slideDirection(int x, int y, int width, int height, int direction) {
        // Turning clockwise adds 1 and counter-clockwise adds 3, modulo 4. For example, up (0)
        // gives right (1) or left (3).
        int clockwiseDirection = (direction + 1) % 4;
        int counterDirection = (direction + 3) % 4;
        int firstX = -1;
        int firstY = -1;
        int secondX = -1;
        int secondY = -1;
        switch (direction) {
            case 0:
                // The two probe points are the leading corners of the box in the direction of
                // travel. The first is the one on the clockwise side.
                firstX = x + width;
                firstY = y;
                secondX = x;
                secondY = y;
                break;
            case 1:
                firstX = x + width;
                firstY = y + height;
                secondX = x + width;
                secondY = y;
                break;
            case 2:
                firstX = x;
                firstY = y + height;
                secondX = x + width;
                secondY = y + height;
                break;
            case 3:
                firstX = x;
                firstY = y;
                secondX = x;
                secondY = y + height;
                break;
            default:
                break;
        }
        int clockwiseDistance = edgeDistance(firstX, firstY, direction, true);
        int counterDistance = edgeDistance(secondX, secondY, direction, false);
        // The limit of 17 allows a slide only when a free corner is within about one tile. Both -1
        // results pass this check, so a free path ahead returns the clockwise direction.
        if (clockwiseDistance >= 17 && counterDistance >= 17) {
            return -1;
        }
        // Ties go to the clockwise side.
        if (clockwiseDistance <= counterDistance) {
            return clockwiseDirection;
        }
        return counterDirection;
    }

    static boolean isOutsideMap(int x, int y) {
        int width = mapColumns * 16;
        int height = mapRows * 16;
        // Both map edges count as outside, so only strictly interior pixels return false.
        if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
            return false;
        }
        return true;
    }

    // Reads a table whose columns each carry a value type.
    private static int[][] readTable(DataInputStream stream) {
        int columns = readValue(stream, 1);
        int rows;
        // Rows and columns are read before the type bytes, and values are then stored column by
        // column. Unknown column types leave their cells at 0.
        int[][] table = new int[rows = readValue(stream, 1)][columns];
        byte[] types = new byte[columns];
        try {
            // A short read is not checked. Missing type bytes stay 0.
            stream.read(types);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                switch (types[column]) {
                    case 0:
                        table[row][column] = readValue(stream, 0);
                        break;
                    case 1:
                        table[row][column] = readValue(stream, 1);
                        break;
                    case 2:
                        table[row][column] = readValue(stream, 2);
                        break;
                    default:
                        break;
                }
            }
        }
        return table;
    }

    private static void clearActors() {
        focusSprite = null;
        controlActor = null;
        drawCount = 0;
        // The back buffer is dropped here, so it must be rebuilt before the next background draw.
        mapBuf = null;
        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }
        if (null != actors) {
            for (int i = 0; i < actors.length; i++) {
                if (null != actors[i]) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (null != imageCache) {
            for (int i = 0; i < imageCache.length; i++) {
                if (null != imageCache[i]) {
                    imageCache[i] = null;
                }
            }
        }
    }

    private static void resetLevel() {
        resetSlotRange(1);
        fadeFromColor = -16777216;
        fadeToColor = -16777216;
        fadeStep = -1;
        fadeLevel = 0;
        flashCount = 0;
        flashTimer = 0;
        flashColor = 0;
        flashDelay = 0;
        // Every actor slot must be filled. A null entry throws here.
        for (int i = 0; i < actors.length; i++) {
            actors[i].reset();
        }
        // Six party members are assumed, so partyMembers must hold at least six entries.
        for (int i = 0; i < 6; i++) {
            partyMembers[i].frozen = false;
            partyMembers[i].visible = true;
        }
        cameraX = 0;
        cameraY = 0;
        partyMembers[0].setPosition(spawnPoint[0], spawnPoint[1]);
        partyMembers[0].setDirection(spawnPoint[3]);
        partyMembers[0].facing = spawnPoint[3];
        setCameraTarget(2, 0, 0, partyMembers[0], 0);
        updateCamera();
        currentQueueIndex = 0;
        queueEnd = 0;
    }

    private static void drawWorld(Graphics graphics) {
        drawBackground(graphics);
        drawHero(graphics);
        renderScene(graphics);
        drawTopLayer(graphics);
        drawEffects(graphics);
        // One flash frame is shown for every flashDelay + 1 frames until flashCount reaches 0. The
        // return only skips the timer increment.
        if (flashCount > 0) {
            if (flashTimer >= flashDelay) {
                fillArea(graphics, flashColor, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                flashCount--;
                flashTimer = 0;
                return;
            }
            flashTimer++;
        }
    }

    private static void drawHud(Graphics graphics) {
        if (counterModes[0] == 1 || counterModes[0] == 3) {
            drawOutlinedString(graphics, new StringBuffer().append("").append(slotValues[0]).append("/").append(counterLimits[0]).toString(), 237, 3, 24,
                    65280, -16777216);
        }
        if (bannerVisible && bannerTimer > 0) {
            drawFramedPanel(graphics, -15452590, false, 0, 0, 120, ScreenLayout.BANNER_HEIGHT, 35, 35, 35, 35, 226, 225);
            drawOutlinedText(graphics, focusIndex + 949, 60, 5, 17, -1, 0);
            bannerTimer--;
        }
        if (controlActor != null && controlActor.active) {
            if (flagTable[188] == 1) {
                spriteSheet.drawAt(graphics, 0, 0);
            }
            if (flagTable[2] > 0) {
                hudSprite.drawFrameAt(graphics, 120, 315, 0);
                return;
            }
            hudSprite.drawFrameAt(graphics, 120, 315, 1);
        }
    }

    private static void markPreloads() {
        enabledFlags[62] = true;
        for (int i = 0; i <= 5; i++) {
            enabledFlags[i] = true;
        }
        enabledFlags[6] = true;
        enabledFlags[56] = true;
    }

    private static void resetProgress() {
        focusIndex = 46;
        if (flagTable != null) {
            // Items are granted from vars 2 and 5 before vars 16 and above are cleared. Vars below
            // 16 are kept.
            if (flagTable[2] == 1) {
                addItem(11, 4, 1);
            }
            if (flagTable[5] == 1) {
                addItem(12, 4, 1);
            }
            for (int i = 16; i < flagTable.length; i++) {
                flagTable[i] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            spawnPoint[i] = 0;
        }
        gold = 0;
        bannerVisible = false;
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                setActorFrameIndex(i, 1);
                setActorSubIndex(i, 1);
            } else {
                setActorFrameIndex(i, 0);
                setActorSubIndex(i, 0);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        onKeyDown(keyCode);
    }

    // A key's counter grows while it is held and turns negative once released.
    private static void onKeyDown(int keyCode) {
        int key = mapKey(keyCode);
        // A held key ignores repeated press events. A released key, which is negative, restarts at
        // 1.
        if (keyCounters[key] > 0) {
            return;
        }
        if (keyCounters[key] < 0) {
            keyCounters[key] = 0;
        }
        // Counts stop at 126 so the byte cannot overflow past 127.
        if (keyCounters[key] < 126) {
            keyCounters[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        onKeyUp(keyCode);
    }

    private static void onKeyUp(int keyCode) {
        int key = mapKey(keyCode);
        if (keyCounters[key] > 0) {
            // Negating marks the key as released while keeping how long it was held. updateKeys
            // clears it on the next frame.
            keyCounters[key] *= -1;
        }
    }

    private static int mapKey(int keyCode) {
        int code;
        // The absolute value is used, so negative device game-key codes and positive ones share a
        // mapping. 35 and 42 are '#' and '*', and 48 to 57 are the digits '0' to '9'. Unknown
        // codes map to slot 0.
        if ((code = Math.abs(keyCode)) == 1) {
            return 1;
        }
        if (code == 3) {
            return 3;
        }
        if (code == 4) {
            return 4;
        }
        if (code == 2) {
            return 2;
        }
        if (code == 35) {
            return 17;
        }
        if (code == 42) {
            return 16;
        }
        if (code == 48) {
            return 6;
        }
        if (code == 49) {
            return 7;
        }
        if (code == 50) {
            return 8;
        }
        if (code == 51) {
            return 9;
        }
        if (code == 52) {
            return 10;
        }
        if (code == 53) {
            return 11;
        }
        if (code == 54) {
            return 12;
        }
        if (code == 55) {
            return 13;
        }
        if (code == 56) {
            return 14;
        }
        if (code == 57) {
            return 15;
        }
        if (code == 6) {
            return 18;
        }
        if (code == 7) {
            return 19;
        }
        if (code == 5) {
            return 5;
        }
        return 0;
    }

    // Copies the key counters into this frame's state and advances them.
    private static void updateKeys() {
        // Twenty slots match the mapKey results 0 to 19. A released key is seen for exactly one
        // frame as a negative state.
        for (int i = 0; i < 20; i++) {
            keyStates[i] = keyCounters[i];
            if (keyCounters[i] != 0) {
                if (keyCounters[i] < 0) {
                    keyCounters[i] = 0;
                } else if (keyCounters[i] < 126) {
                    keyCounters[i]++;
                    // The loop index never reaches 262144, so this branch does not run.
                    if (i >= 262144) {
                        keyCounters[i] *= -1;
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = 0;
            keyCounters[i] = 0;
        }
    }

    /**
     * Bit n of the mask selects key slot n. Slot 0, which holds unmapped keys, is never tested.
     */
    static final boolean isKeyHeld(int mask) {
        for (int key = 1; key < 20; key++) {
            if ((mask & 1 << key) != 0 && keyStates[key] > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyPressed(int mask) {
        for (int key = 1; key < 20; key++) {
            // A state of exactly 1 is the first frame after the press.
            if ((mask & 1 << key) != 0 && keyStates[key] == 1) {
                return true;
            }
        }
        return false;
    }

    private static void addToDrawList(Unit actor) {
        drawList[drawCount] = actor;
        drawCount++;
    }

    private static int compareOrder(int layer, int order, int otherLayer, int otherOrder) {
        if (layer < otherLayer) {
            return -1;
        }
        if (layer > otherLayer) {
            return 1;
        }
        if (order > otherOrder) {
            return 1;
        }
        // Equal orders return -1, so the result is never 0 and equal elements go to the lower
        // partition.
        if (order <= otherOrder) {
            return -1;
        }
        return 0;
    }

    // Quicksort of the draw list by layer, then by order.
    private static void sortDrawList(int low, int high) {
        if (low >= high) {
            return;
        }
        // The middle element is moved to low as the pivot, which avoids the worst case on an
        // already sorted list.
        swapDrawList(low, (low + high) / 2);
        int last = low;
        for (int i = low + 1; i <= high; i++) {
            if (compareOrder(drawList[i].attributes[5], drawList[i].order, drawList[low].attributes[5], drawList[low].order) == -1) {
                last++;
                swapDrawList(last, i);
            }
        }
        swapDrawList(low, last);
        sortDrawList(low, last - 1);
        sortDrawList(last + 1, high);
    }

    private static void swapDrawList(int first, int second) {
        Unit actor = drawList[first];
        drawList[first] = drawList[second];
        drawList[second] = actor;
    }

    /**
     * A resource held in memory whole, so that every read and skip moves as far as it is asked
     * to, as on the phone (the host's file streams may stop short); null when there is none.
     */
    private static InputStream openResource(String name) {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    // Opens a resource pack: an entry count, then each entry's size as a 7-bit varint.
    // Slot 0 of the size table holds the header length.
    private static void openPack(String name) {
        int headerSize = 0;
        packPosition = 0L;
        try {
            dataStream = new DataInputStream(openResource(name));
            // The entry count is read as a signed byte, so a pack can hold at most 127 entries.
            packCount = dataStream.readByte();
            packPosition += 1L;
            headerSize++;
            packSizes = new int[packCount + 1];
            for (int entry = 0; entry < packCount; entry++) {
                int shift = 0;
                int value;
                do {
                    value = dataStream.readUnsignedByte() & 0xff;
                    headerSize++;
                    packPosition += 1L;
                    // Sizes are little-endian base-128. For example, bytes 0x85 0x01 give 5 + (1
                    // << 7) = 133.
                    packSizes[entry + 1] += (value & 0x7f) << 7 * shift;
                    shift++;
                } while ((value & 0x80) != 0);
            }
            packSizes[0] = headerSize;
            GameCanvas.packName = name;
            return;
        } catch (IOException exception) {
            exception.printStackTrace();
            return;
        }
    }

    private static byte[] readPackEntry(int entry) {
        if (!seekPackEntry(entry)) {
            return null;
        }
        int size;
        // The entry length is taken from the size table. A short read is not checked.
        byte[] data = new byte[size = packSizes[entry + 1]];
        try {
            dataStream.read(data);
            packPosition += size;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return data;
    }

    // Moves the stream to an entry, reopening the pack when it has to go backwards.
    private static boolean seekPackEntry(int entry) {
        if (entry >= packCount) {
            return false;
        }
        long offset = 0L;
        // Slot 0 holds the header length, so summing slots 0..entry gives the byte offset of the
        // entry.
        for (int i = 0; i < entry + 1; i++) {
            offset += packSizes[i];
        }
        try {
            if (offset != packPosition) {
                if (offset - packPosition > 0L) {
                    dataStream.skip(offset - packPosition);
                    packPosition += offset - packPosition;
                } else {
                    // The stream cannot rewind, so it is reopened. openPack resets packPosition to
                    // the header end before the skip.
                    closePack();
                    openPack(packName);
                    // skip may move fewer bytes than asked, but the position is set as if it moved
                    // them all.
                    dataStream.skip(offset - packPosition);
                    packPosition = offset;
                }
            }
            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private static void closePack() {
        try {
            dataStream.close();
            dataStream = null;
            packCount = 0;
            packSizes = null;
            System.gc();
            return;
        } catch (IOException exception) {
            exception.printStackTrace();
            return;
        }
    }

    // Fills a rectangle by repeating one frame of the UI sprite.
    private static void tileSprite(Graphics graphics, int frame, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        int startX = x;
        int startY = y;
        int stepX = spriteSheet.moduleWidth(frame);
        int stepY = spriteSheet.moduleHeight(frame);
        // The last frame in each row and column may overhang the area and is cut off by the clip.
        // A frame size of 0 would loop forever.
        for (; height > y - startY; y += stepY) {
            for (; width > x - startX; x += stepX) {
                spriteSheet.drawModule(graphics, frame, x, y, 0);
            }
            x = startX;
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void setScriptWait(int script, int target, int value, int extra) {
        // State 5 is the waiting state, and its target, value and extra are stored alongside it.
        scriptStates[script] = 5;
        scriptWaitTargets[script] = target;
        scriptWaitValues[script] = value;
        scriptWaitExtras[script] = extra;
    }

    // Finds the closing token that matches the current block of a script.
    private static int findBlockEnd(int script, int openToken, int closeToken) {
        int result = Integer.MAX_VALUE;
        int position = scriptPositions[script];
        int start = commandStarts[script] + position;
        int length = commandLength(script);
        int end = commandStarts[script] + length;
        // Depth starts at -1 and the scan includes the current position, so the opening token
        // there brings it to 0. Its matching close token is then returned. MAX_VALUE means no
        // match was found.
        int depth = -1;
        for (int i = start; i < end; i++) {
            if (scriptCode[i] == closeToken) {
                if (depth == 0) {
                    return i;
                }
                depth--;
            } else if (scriptCode[i] == openToken) {
                depth++;
            }
        }
        return result;
    }

    private static boolean runCommand(int slot) {
        boolean keepGoing = false;
        int cmdPos = scriptPositions[slot];
        // scriptPositions holds the cursor relative to the slot's first command. Adding commandStarts
        // gives the absolute index into scriptCode, which holds the command types, and into
        // argumentOffsets.
        int cmdIndex = commandStarts[slot] + cmdPos;
        short cmdType = scriptCode[cmdIndex];
        // ScreenLayout.commandArgCounts gives the argument count for each command type. The copies go
        // into args, which has 8 entries, so no command type may take more than 8 arguments.
        int argCount = ScreenLayout.commandArgCounts[cmdType];
        short argStart = argumentOffsets[cmdIndex];
        for (int k = 0; k < argCount; k++) {
            args[k] = argumentPool[argStart + k];
        }
        switch (cmdType) {
            case 0: {
                if (evaluateCondition(args[0], args[1], args[2], args[3], args[4], args[5], args[6]) != 1) {
                    // When the condition is not 1, the cursor jumps to the earlier of the two
                    // indices found for command types 15 and 1. The target is stored relative to
                    // the slot start, and the increment at the end of this method then resumes
                    // execution just after the matched command.
                    int matchA = findBlockEnd(slot, 0, 15);
                    int matchB = findBlockEnd(slot, 0, 1);
                    if (matchA < matchB) {
                        scriptPositions[slot] = matchA - commandStarts[slot];
                    } else {
                        scriptPositions[slot] = matchB - commandStarts[slot];
                    }
                }
                // Returning true lets the next command run in the same update call, so conditions
                // never cost a frame.
                keepGoing = true;
                break;
            }
            case 1:
                keepGoing = true;
                break;
            case 2:
                endScript(slot);
                keepGoing = false;
                break;
            case 3:
                applyVariableOp(args[0], args[1], args[2], args[3], args[4]);
                keepGoing = true;
                break;
            case 4:
                // The argument order is shuffled. args[0] goes to spawnPoint[2], which also
                // becomes focusIndex, and args[3] goes to spawnPoint[3].
                spawnPoint[2] = args[0];
                spawnPoint[3] = args[3];
                spawnPoint[0] = args[1];
                spawnPoint[1] = args[2];
                endScript(slot);
                resetTimer();
                setSubState((byte) 6);
                focusIndex = spawnPoint[2];
                keepGoing = false;
                break;
            case 5:
                placeActor(args[0], args[1], args[2]);
                keepGoing = true;
                break;
            case 6: {
                getActor(args[0]).attributes[1] = (short) args[1];
                keepGoing = true;
                break;
            }
            case 7:
                // Text ids in script arguments are offsets from textBaseCount, so they become absolute
                // here.
                showMessageBox(textBaseCount + args[3], args[1], args[2], args[0]);
                setSubState((byte) 1);
                keepGoing = false;
                break;
            case 8:
                setActorParam(args[0], args[1], args[2]);
                setActorMotion(args[0], 1, true);
                keepGoing = true;
                break;
            case 9:
                setScriptWait(slot, args[0], 0, 0);
                keepGoing = false;
                break;
            case 10:
                setCameraTarget(3, args[0], args[1], null, args[2]);
                if (args[2] != 0) {
                    // A non-zero wait argument parks the slot in state 6 until cameraMode leaves 3.
                    // Otherwise the script continues immediately.
                    scriptStates[slot] = 6;
                    keepGoing = false;
                    break;
                }

                keepGoing = true;
                break;
            case 11:
                if (args[0] < 0) {
                    setCameraTarget(2, 0, 0, partyMembers[0], args[1]);
                } else {
                    setCameraTarget(2, 0, 0, actors[args[0]], args[1]);
                }

                if (args[1] != 0) {
                    scriptStates[slot] = 6;
                    keepGoing = false;
                    break;
                }

                keepGoing = true;
                break;
            case 12:
                setActorAnimation(args[0], args[1], args[2] == 1);
                keepGoing = true;
                break;
            case 13: {
                Unit unit;
                (unit = getActor(args[0])).attributes[0] = 2;
                // The step per update is ceilDiv(distance, args[3]). startX and startY hold the
                // destination, not the origin, and the sign of the velocity follows the direction.
                int delta = ceilDiv(args[2], args[3]);
                switch (args[1]) {
                    case 0: //上
                        unit.startX = unit.posX;
                        unit.startY = unit.posY - args[2];
                        unit.velX = 0;
                        unit.velY = (short) (-delta);
                        break;
                    case 1: //右
                        unit.startX = unit.posX + args[2];
                        unit.startY = unit.posY;
                        unit.velX = (short) delta;
                        unit.velY = 0;
                        break;
                    case 2: //下
                        unit.startX = unit.posX;
                        unit.startY = unit.posY + args[2];
                        unit.velX = 0;
                        unit.velY = (short) delta;
                        break;
                    case 3: //左
                        unit.startX = unit.posX - args[2];
                        unit.startY = unit.posY;
                        unit.velX = (short) (-delta);
                        unit.velY = 0;
                        break;
                }
                keepGoing = false;
                break;
            }
            case 14: {
                int slotId = allocateSlot(args[0]);
                // The allocated slot id is kept in scriptWaitTargets so state 1 can watch that slot's
                // health.
                scriptWaitTargets[slot] = slotId;
                scriptStates[slot] = 1;
                keepGoing = false;
                break;
            }
            case 15:
                System.out.println("unhandle cmdType: " + cmdType);
                keepGoing = false;
                break;
            case 16:
                // The title and all three choice texts are converted from offsets relative to
                // textBaseCount into absolute text ids.
                choiceTitleId = textBaseCount + args[1];
                choiceFlag = args[0];
                choiceTextIds[0] = textBaseCount + args[3];
                choiceTextIds[1] = textBaseCount + args[4];
                choiceTextIds[2] = textBaseCount + args[5];
                choiceCount = args[2];
                openTextScreen(2);
                setSubState((byte) 1);
                keepGoing = false;
                break;
            case 17: {
                int index = toPartySlot(args[0]);
                int flag = args[1];
                int value = args[2];
                setActorFrameIndex(index, flag);
                if (flag == 1) {
                    if (value == 1) {
                        setActorSubIndex(index, value);
                    }
                } else {
                    setActorSubIndex(index, 0);
                }

                countParty();
                keepGoing = true;
                break;
            }
            case 18: {
                int mode;
                switch (args[0]) {
                    case 0:
                        mode = 2;
                        break;
                    case 1:
                        setSubState((byte) 4);
                        mode = 1;
                        break;
                    case 2:
                        setSubState((byte) 4);
                        mode = 0;
                        break;
                    default:
                        mode = -1;
                        break;
                }
                startTransition(mode, 2);
                keepGoing = false;
                break;
            }
            case 19: {
                // The mask turns the sign-extended short back into its unsigned 16 bit id before
                // the type lookup.
                int typeId = getIdType(args[0] & 0xFFFF);
                addItem(getIdIndex(args[0]), typeId, args[1]);
                keepGoing = false;
                break;
            }
            case 20: {
                int unitIndex = args[0];
                int skillId = args[1];
                int level = args[2];
                partyMembers[unitIndex].setSkillLevel(skillId, level);
                keepGoing = false;
                break;
            }
            case 21:
                startBattle(args[0], args[1], args[2]);
                keepGoing = false;
                break;
            case 22:
                setState((byte) 6);
                keepGoing = false;
                break;
            case 23:
                setState((byte) 14);
                System.out.println("unhandle cmdType: " + cmdType);
                keepGoing = false;
                break;
            case 24:
                messageTextId = textBaseCount + args[0];
                messageTimer = args[1];
                openTextScreen(1);
                setSubState((byte) 1);
                keepGoing = false;
                break;
            case 25: {
                int itemId;
                // The id is masked to unsigned 16 bits before both index and type are taken from
                // it. The item count is stored in flagTable[args[1]] for later conditions.
                int idx = getIdIndex(itemId = args[0] & 0xFFFF);
                int typeId = getIdType(itemId);
                flagTable[args[1]] = getItemCount(idx, typeId);
                keepGoing = false;
                break;
            }
            case 26: {
                int key = args[3];
                // This toggles the key in questList. A present node is unlinked and returned to
                // the pool. An absent key gets a fresh node, inserted after the last node when
                // args[0] is 0, or otherwise at the sorted insert point.
                PoolNode node = questList.findByKey(key);
                if (null == node) {
                    PoolNode fresh;
                    (fresh = PoolNode.acquire()).key = key;
                    PoolNode anchor;
                    if (args[0] == 0) {
                        // questList must hold at least one node here, or there is no anchor to
                        // insert after.
                        anchor = questList.nodeAt(questList.size() - 1);
                    } else {
                        anchor = questList.findInsertPoint(key);
                    }

                    anchor.insertAfter(fresh);
                } else {
                    node.unlink();
                    node.release();
                }

                keepGoing = false;
                break;
            }
            case 27:
                setSlotState(args[0], args[1], args[2], 0xffff & args[3]);
                keepGoing = false;
                break;
            case 28:
                setControlActor(args[0]);
                keepGoing = false;
                break;
            case 29:
                moveActor(args[0], args[1], args[2]);
                break;
            case 30:
                flashCount = args[3];
                flashTimer = 0;
                flashColor = ((args[0] & 0xFFFF) << 16) + (args[1] & 0xFFFF);
                flashDelay = args[2];
                break;
            case 31:
                // Masking with 0xFFFF treats each short argument as unsigned before packing, so -1
                // and 0 give 0xFFFF0000.
                fadeFromColor = ((0xFFFF & args[0]) << 16) + (0xFFFF & args[1]);
                fadeToColor = ((0xFFFF & args[2]) << 16) + (0xFFFF & args[3]);
                fadeStep = args[4];
                fadeLevel = 0;
                break;
            case 32: {
                getActor(args[0]).attributes[5] = (short) args[1];
                keepGoing = true;
                break;
            }
            case 33: {
                Unit unit;
                (unit = getActor(args[0])).velX = (short) args[1];
                unit.velY = (short) args[2];
                unit.rangeX = (short) args[3];
                unit.rangeY = (short) args[4];
                keepGoing = true;
                break;
            }
            case 34: {
                Unit unit;
                (unit = getActor(args[0])).attributes[6] = 1;
                unit.attributes[8] = (short) args[1];
                unit.attributes[7] = (short) args[2];
                // Mode 0 sets state 0, while modes 1 and 2 both set state 4. All modes anchor
                // start and last position at the current position.
                switch (unit.attributes[7]) {
                    case 0:
                        unit.attributes[0] = 0;
                        unit.startX = unit.posX;
                        unit.startY = unit.posY;
                        break;
                    case 1:
                        unit.attributes[0] = 4;
                        unit.startX = unit.posX;
                        unit.startY = unit.posY;
                        break;
                    case 2:
                        unit.attributes[0] = 4;
                        unit.startX = unit.posX;
                        unit.startY = unit.posY;
                }

                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                keepGoing = true;
                break;
            }
            case 35:
                moveActor(args[0], args[1], args[2]);
                keepGoing = true;
                break;
            case 36: {
                for (int k = 0; k < actors.length; k++) {
                    // This only changes units previously marked by command 34, whose
                    // attributes[6] is 1.
                    if (actors[k].attributes[6] == 1) {
                        actors[k].attributes[1] = (short) args[0];
                    }
                }

                keepGoing = true;
                break;
            }
            case 37: {
                Unit unit;
                (unit = getActor(args[0])).attributes[11] = (short) args[1];
                unit.attributes[10] = (short) args[2];
                // The sprite is switched to the new kind and locked, so the unit's own animation
                // updates do not override it.
                unit.balloon.setAnimation(unit.attributes[11]);
                unit.balloon.attributes[1] = 1;
                unit.balloon.locked = true;
                keepGoing = true;
                break;
            }
            case 38: {
                int unitId = args[0];
                int valueIndex = args[1];
                int flagIndex = args[2];
                Unit unit = getActor(unitId);
                flagTable[flagIndex] = unit.stats[valueIndex];
                keepGoing = true;
                break;
            }
            case 39:
                setMemberStat(args[0], args[1], args[2]);
                keepGoing = true;
                break;
            case 40: {
                Unit unit;
                optionIds = new int[(unit = getActor(args[0])).pairCount];
                optionLevels = new int[optionIds.length];
                optionTypes = new int[optionIds.length];
                PoolNode node = spareList;
                // pairs holds the id at 2j and its amount or level at 2j+1. Type 65
                // units add the items directly. Other units append nodes after spareList,
                // advancing node so the list keeps the pairs' order.
                for (int j = 0; j < optionIds.length; j++) {
                    if(unit.type == 65){
                        optionTypes[j] = getIdType(unit.pairs[j << 1] & 0xFFFF);
                        optionIds[j] = getIdIndex(unit.pairs[j << 1]);
                        optionLevels[j] = unit.pairs[(j * 2) + 1];
                        addItem(optionIds[j],optionTypes[j],optionLevels[j]);
                    } else {
                        PoolNode entry;
                        (entry = PoolNode.acquire()).flag = (byte) getIdType(unit.pairs[j << 1] & 0xFFFF);
                        entry.key = getIdIndex(unit.pairs[j << 1]);
                        entry.value = unit.pairs[(j << 1) + 1];
                        node.insertAfter(entry);
                        node = node.next;
                    }

                }

                currentChoice = 0;
                choiceLimit = optionIds.length;
                setSubState((byte) 5);
                // Type 65 units also advance pendingOffset by 2 and get a different menu actor
                // with a fixed priority.
                if(unit.type == 65){
                    unit.pendingOffset += 2;
                    activeDialog = Actor.create();
                    activeDialog.setType(31);
                    activeDialog.timer = 36;
                    activeDialog.visible = true;
                    activeDialog.isActive = true;
                    activeDialog.isRoot = true;
                } else {
                    activeDialog = Actor.create();
                    activeDialog.setType(24);
                    activeDialog.visible = true;
                    activeDialog.isActive = true;
                    activeDialog.isRoot = true;
                }

                keepGoing = false;
                break;
            }
            case 41: {

                queuedTypes[queueEnd] = (byte) cmdType;
                // commandArgs stores 7 ints per entry. Since 448 / 7 = 64, this matches the 64
                // entries of queuedTypes and queuedTurns, so queueEnd must stay below 64.
                int base = queueEnd * 7;
                commandArgs[base + 0] = args[0];
                commandArgs[base + 1] = args[1];
                commandArgs[base + 2] = args[2];
                // Commands 41 and 45 store the text id relative to textBaseCount and seed the counter from
                // args[4]. They leave the seventh field untouched.
                commandArgs[base + 3] = textBaseCount + args[3];
                commandArgs[base + 4] = args[4];
                commandArgs[base + 5] = args[5];
                queuedTurns[queueEnd] = (short) args[4];
                queueEnd++;
                break;
            }
            case 42: {
                int base = queueEnd * 7;
                queuedTypes[queueEnd] = (byte) cmdType;
                commandArgs[base + 0] = args[0];
                commandArgs[base + 1] = args[1];
                commandArgs[base + 2] = args[2];
                commandArgs[base + 3] = args[3];
                commandArgs[base + 4] = args[4];
                commandArgs[base + 5] = args[5];
                commandArgs[base + 6] = args[6];
                // Commands 42, 43 and 44 seed the counter from args[0] instead.
                queuedTurns[queueEnd] = (short) args[0];
                queueEnd++;
                keepGoing = true;
                break;
            }
            case 43: {
                int base = queueEnd * 7;
                queuedTypes[queueEnd] = (byte) cmdType;
                commandArgs[base + 0] = args[0];
                commandArgs[base + 2] = args[2];
                commandArgs[base + 1] = args[1];
                commandArgs[base + 3] = args[3];
                commandArgs[base + 4] = args[4];
                commandArgs[base + 5] = args[5];
                queuedTurns[queueEnd] = (short) args[0];
                queueEnd++;
                keepGoing = true;
                break;
            }
            case 44: {
                int base = queueEnd * 7;
                queuedTypes[queueEnd] = (byte) cmdType;
                commandArgs[base + 0] = args[0];
                commandArgs[base + 1] = args[1];
                commandArgs[base + 2] = args[2];
                commandArgs[base + 3] = args[3];
                commandArgs[base + 4] = args[4];
                commandArgs[base + 5] = args[5];
                commandArgs[base + 6] = args[6];
                queuedTurns[queueEnd] = (short) args[0];
                queueEnd++;
                keepGoing = true;
                break;
            }
            case 45: {
                queuedTypes[queueEnd] = (byte) cmdType;
                int base = queueEnd * 7;
                commandArgs[base + 0] = args[0];
                commandArgs[base + 1] = args[1];
                commandArgs[base + 2] = args[2];
                commandArgs[base + 3] = textBaseCount + args[3];
                commandArgs[base + 4] = args[4];
                commandArgs[base + 5] = args[5];
                queuedTurns[queueEnd] = (short) args[4];
                queueEnd++;
                keepGoing = true;
                break;
            }
            case 46:
                restorePartyStats();
                keepGoing = true;
                break;
            case 47:
                chapterIndex = args[0];
                keepGoing = true;
                break;
            case 48: {
                int unitIndex = args[0];
                int valueIndex = args[1];
                int flagIndex = args[2];
                Unit unit = partyMembers[unitIndex];
                // Party members keep these values from offset 14 in stats.
                flagTable[flagIndex] = unit.stats[14 + valueIndex];
                keepGoing = true;
                break;
            }
            case 49: {
                int slotIndex = args[0];
                setSlot(slotIndex, args[1], getIdIndex(args[2]), true);
                computeUnitStats(slotIndex);
                keepGoing = true;
                break;
            }
            case 50: {
                int unitId = args[0];
                int valueIndex = args[1];
                int flagIndex = args[2];
                Unit unit = getActor(unitId);
                flagTable[flagIndex] = unit.attributes[valueIndex];
                keepGoing = true;
                break;
            }
            case 51: {
                int unitId = args[0];
                int valueIndex = args[1];
                int value = args[2];
                getActor(unitId).attributes[valueIndex] = (short) value;
                keepGoing = true;
                break;
            }
            case 52: {
                int track = args[0];
                int trackSlot = args[1];
                musicTracks[trackSlot] = (byte) track;
                // musicTracks[0] is always updated. The track only restarts immediately while
                // soundEnabled is set and phase is 11.
                if (soundEnabled && trackSlot == 0 && phase == 11) {
                    stopMusic();
                    playTrack(track);
                }

                keepGoing = true;
                break;
            }
            case 53:
                switch (args[0]) {
                    case 0:
                        openQuestJournal();
                        break;
                    case 1:
                        openPauseMenu();
                        openItemPage(2);
                        break;
                    case 2:
                        openPauseMenu();
                        openItemPage(1);
                        break;
                    case 3: {
                        openPauseMenu();
                        counterValues[1] = 1;
                        // Option 3 relies on player already having a first child after
                        // openPauseMenu.
                        activeDialog.children[0].setType(7);
                        activeDialog.children[0].open();
                        break;
                    }
                    case 4:
                        activeDialog = Actor.create();
                        activeDialog.setType(4);
                        activeDialog.isRoot = true;
                        activeDialog.open();
                        setSubState((byte) 5);
                        break;
                }

                keepGoing = false;
                break;
            case 54: {
                int choice;
                purchaseItem = choice = args[0];
                activeDialog = Actor.create();
                activeDialog.counterSlot = 31;
                activeDialog.setType(36);
                activeDialog.isRoot = true;
                // The animation code is offset by the given choice from 1018.
                activeDialog.textId = (short) (1018 + choice);
                activeDialog.open();
                prepareSms();
                setSubState((byte) 5);
                keepGoing = false;
                break;
            }
            case 55: {
                int unitId = args[0];
                int dir = args[1];
                int mode = args[2];
                getActor(unitId).setPose(dir, mode);
                keepGoing = true;
                break;
            }
            case 56: {
                bannerVisible = args[0] == 1;
                keepGoing = true;
                break;
            }
            case 57:
                messageTextId = textBaseCount + args[1];
                pendingAction = args[0];
                messageBoxPos = 5;
                openTextScreen(0);
                setSubState((byte) 1);
                keepGoing = false;
                break;
            default:
                System.out.println("unhandle cmdType: " + cmdType);
                keepGoing = false;
        }
        scriptPositions[slot]++;
        // After every command the cursor advances by one. Once it reaches the start of the next
        // slot's commands, the script is over: the slot is released and keepGoing is forced to
        // false, whatever the command returned. This also applies after a jump. commandStarts
        // therefore needs an entry one past the last slot.
        if (scriptPositions[slot] + commandStarts[slot] >= commandStarts[slot + 1]) {
            endScript(slot);
            keepGoing = false;
        }
        return keepGoing;
    }

    private static void endScript(int slot) {
        // Type 2 slots end in state 9 and must be left before they can re-arm. Other slots end in
        // state 8, and their interaction target is returned to its end frame unless its type is
        // 65.
        if (triggerTypes[slot] == 2) {
            scriptStates[slot] = 9;
        } else {
            scriptStates[slot] = 8;
            if (null != controlActor && null != controlActor.target) {
                if (controlActor.target.type != 65) {
                    controlActor.target.setAnimation(controlActor.target.sceneAction);
                }

                controlActor.target = null;
            }
        }

    }
    private static int commandLength(int index) {
        int length;
        if (index == entityCount - 1) {
            // The last slot has no following start index, so its length runs to the end of
            // scriptCode.
            length = scriptCode.length - commandStarts[index];
        } else {
            length = commandStarts[index + 1] - commandStarts[index];
        }
        return length;
    }

    private static boolean checkTrigger(int slot) {
        boolean keepGoing = false;
        switch (triggerTypes[slot]) {
            case 0:
                keepGoing = true;
                break;
            case 1: {
                Unit unit;
                // Type 1 fires only with the control actor overlapping the unit's bounds, grown by
                // about 4 pixels on each side. Key mask 2080 must also be just pressed, and
                // attributes[5] must be below 10. The unit becomes the target and, unless its
                // type is 65, turns toward the actor.
                if (null != controlActor && rectsOverlap((unit = getActor(triggerActorIds[slot])).posX + unit.bounds[0] - 1 - 4, unit.posY + unit.bounds[1] - 1 - 4, unit.bounds[2] + 8 + 1, unit.bounds[3] + 8 + 1, controlActor.posX + controlActor.bounds[0], controlActor.posY + controlActor.bounds[1], controlActor.bounds[2], controlActor.bounds[3]) && isKeyPressed(2080) && controlActor.attributes[5] < 10) {
                    controlActor.target = unit;
                    if (controlActor.target.type != 65) {
                        unit.alignTo(controlActor.posX, controlActor.posY, 0);
                    }

                    keepGoing = true;
                }
                break;
            }
            case 2: {
                Unit unit;
                // Type 2 fires on overlap alone, with a 4 pixel margin and no key press.
                if (null != controlActor && rectsOverlap((unit = getActor(triggerActorIds[slot])).posX + unit.bounds[0] - 4, unit.posY + unit.bounds[1] - 4, unit.bounds[2] + 8, unit.bounds[3] + 8, controlActor.posX + controlActor.bounds[0], controlActor.posY + controlActor.bounds[1], controlActor.bounds[2], controlActor.bounds[3])) {
                    keepGoing = true;
                }
                break;
            }
        }
        return keepGoing;
    }

    private static void rearmScript(int slot) {
        scriptPositions[slot] = 0;
        // State -1 means waiting for the trigger again, with the cursor back at the first command.
        scriptStates[slot] = -1;
    }

    private static void runScripts() {
        // Scripts do not run at all while frameTimeBase is 1 or less.
        if (frameTimeBase <= 1L)
            return;
        for (int i = 0; i < entityCount; i++) {
            updateScript(i);
        }
    }

    private static int evaluateCondition(int leftKind, int leftA, int leftB, int op, int rightKind, int rightA, int rightB) {
        return applyOp(resolveOperand(leftKind, leftA, leftB), op, resolveOperand(rightKind, rightA, rightB));
    }

    /**
     * Kind 0 is a literal, kind 1 reads flagTable[a] and kind 2 is a random value from a and b.
     * Any other kind yields 0.
     */
    private static int resolveOperand(int kind, int a, int b) { //解析操作数
        int value = 0;
        switch (kind) {
            case 0:
                value = a;
                break;
            case 1:
                value = flagTable[a];
                break;
            case 2:
                value = randomRange(a, b);
                break;
        }

        return value;
    }



    /**
     * This drives one slot's state machine, held in scriptStates. State -1 waits for a trigger and 0
     * runs commands. States 1, 5 and 6 wait on a condition. States 7, 8 and 9 mean finished or
     * released. A state change that allows progress loops again in the same call; any state
     * without a case exits.
     */
    private static void updateScript(int slot) {
        outer:
        while (true) {
            boolean keepGoing = true;
            while (keepGoing) {
                switch (scriptStates[slot]) {
                    // A fired trigger moves straight to running commands without waiting for the
                    // next frame.
                    case -1:
                        if (checkTrigger(slot)) {
                            scriptStates[slot] = 0;
                            continue;
                        }
                        keepGoing = false;
                        continue;
                    case 0:
                        keepGoing = runCommand(slot);
                        continue;
                    case 1: {
                        // State 1 was set by command 14. It waits until that slot's health reaches
                        // zero or below, then clears its byte stat and resumes the script.
                        int watchedSlot = scriptWaitTargets[slot];
                        if (slotValues[watchedSlot] <= 0) {
                            scriptStates[slot] = 0;
                            counterModes[watchedSlot] = 0;
                            continue outer;
                        }
                        keepGoing = false;
                        continue;
                    }
                    case 5: {
                        // State 5 resumes once the chosen state value of the unit equals the level
                        // stored for this slot.
                        if (getActor(scriptWaitTargets[slot]).attributes[scriptWaitValues[slot]] == scriptWaitExtras[slot]) {
                            scriptStates[slot] = 0;
                            continue outer;
                        }
                        keepGoing = false;
                        continue;
                    }
                    case 6: {
                        // State 6 was set by the camera commands when their wait argument was
                        // non-zero. It resumes as soon as cameraMode is no longer 3.
                        if (cameraMode != 3) {
                            scriptStates[slot] = 0;
                            continue outer;
                        }
                        keepGoing = false;
                        continue;
                    }
                    case 7:
                    case 8:
                        if (repeatFlags[slot] == 1) {
                            // Only slots with repeatFlags equal to 1 return to state -1 and can
                            // fire again. Others stay finished.
                            rearmScript(slot);
                        }
                        keepGoing = false;
                        continue;
                    // State 9 belongs to proximity-triggered slots. The slot stays here until the
                    // control actor's position leaves the unit's bounds, widened by 1 on each
                    // side. The target is then cleared and the slot drops to state 8, so standing
                    // still inside the area cannot fire the script repeatedly.
                    case 9: {
                        if (null != controlActor) {
                            Unit unit = getActor(triggerActorIds[slot]);
                            if (!rectContains(controlActor.posX, controlActor.posY, unit.posX + unit.bounds[0] - 1, unit.posY + unit.bounds[1] - 1, unit.bounds[2] + 2, unit.bounds[3] + 2)) {
                                scriptStates[slot] = 8;
                                if (null != controlActor && null != controlActor.target) {
                                    controlActor.target.setAnimation(controlActor.target.sceneAction);
                                    controlActor.target = null;
                                }
                            }
                        }
                        keepGoing = false;
                        continue;
                    }
                    default:
                }
            }
            return;
        }
    }

    /**
     * Reads the block at focusIndex from 6.pak. Its fields come in fixed order: trigger actor ids,
     * trigger types, repeat flags, command lengths, command words, then argument words. Errors are only
     * printed, so on failure the tables can be left half built.
     */
    private static void loadScripts() {
        try {
            openPack("/6.pak");
            seekPackEntry(focusIndex);
        	reader = dataStream;
            
            // entityCount sizes every per-entity array below; a zero count leaves them all empty.
            entityCount = readValue(reader,1);            
            scriptPositions = new int[entityCount];
            triggerTypes = new int[entityCount];
            repeatFlags = new byte[entityCount];
            scriptWaitTargets = new int[entityCount];
            scriptWaitValues = new int[entityCount];
            scriptWaitExtras = new int[entityCount];
            triggerActorIds = new short[entityCount];
            commandStarts = new int[entityCount + 1];
            scriptStates = new int[entityCount];
            selectedSlot = -1;
            for (int k = 0; k < entityCount; k++) {
                triggerActorIds[k] = (short)readValue(reader, 1);
            }
            for (int k = 0; k < entityCount; k++) {
                triggerTypes[k] = readValue(reader, 0);
                // Type 4 marks the selected slot. If several entities have type 4, the last one
                // wins; if none does, selectedSlot stays -1.
                if (triggerTypes[k] == 4) {
                    selectedSlot = k;
                    
                    scriptStates[selectedSlot] = 0;
                }
            }
            for (int k = 0; k < entityCount; k++) {
                repeatFlags[k] = (byte)readValue(reader, 0);
            }            
            // Lengths are turned into running starts. For example, lengths 2, 3, 1 give
            // commandStarts 0, 2, 5 and a final total of 6, so entity k owns entries
            // commandStarts[k] up to commandStarts[k+1].
            int commandTotal = 0;
            for (int i1 = 0; i1 < entityCount; i1++) {
                commandStarts[i1] = commandTotal;
                commandTotal += readValue(reader, 1);
            }
            commandStarts[entityCount] = commandTotal;
            scriptCode = new short[commandTotal];
            argumentOffsets = new short[commandTotal];
            for (int j1 = 0; j1 < commandTotal; j1++) {
                scriptCode[j1] = (short)readValue(reader, 1);
            }
            // Each command's argument count comes from commandArgCounts indexed by its scriptCode
            // value. The argument offsets are running sums: widths 1, 2, 0 give offsets 0, 1, 3
            // and a pool of 3. The total is a short and wraps past 32767.
            short argTotal = 0;
            for (int j1 = 0; j1 < commandTotal; j1++) {
                argumentOffsets[j1] = argTotal;
                argTotal += ScreenLayout.commandArgCounts[scriptCode[j1]];
            }
            argumentPool = new short[argTotal];
            for (int k1 = 0; k1 < argumentPool.length; k1++) {
                argumentPool[k1] = (short)readValue(reader, 1);
            }
            
            // The stream is closed before resetState runs, so resetState reads nothing more from
            // the file.
            closePack();
            reader = null;
            
            for (int i1 = 0; i1 < entityCount; i1++) {
                rearmScript(i1);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Releases only the per-entity tables. The command and argument tables and entityCount are
     * kept.
     */
    private static void clearScriptTables() {
        scriptPositions = null;
        triggerTypes = null;
        repeatFlags = null;
        scriptWaitTargets = null;
        scriptWaitValues = null;
        scriptWaitExtras = null;
        triggerActorIds = null;
        commandStarts = null;
        scriptStates = null;
    }

    /**
     * Applies an assignment or arithmetic operation (codes 6 to 11) to flagTable[flagIndex].
     * The operand is a constant, another flag or a random value, chosen by operandKind from a and b.
     */
    private static void applyVariableOp(int flagIndex, int op, int operandKind, int a, int b) {
        // Any other operandKind code leaves value 0. With op 10 or 11 a zero value throws
        // ArithmeticException.
        short value = 0;
        switch (operandKind) {
            case 0:
                value = (short) a;
                break;
            case 1:
                // The flag, or random value, is cut to a short before use, so values beyond the
                // range -32768 to 32767 wrap.
                value = (short) flagTable[a];
                break;
            case 2:
                value = (short) randomRange(a, b);
                break;
        }
        // Op codes outside 6 to 11 leave the flag unchanged.
        switch (op) {
            case 6:
                flagTable[flagIndex] = value;
                break;
            case 7:
                flagTable[flagIndex] += value;
                break;
            case 8:
                flagTable[flagIndex] -= value;
                break;
            case 9:
                flagTable[flagIndex] *= value;
                break;
            case 10:
                flagTable[flagIndex] /= value;
                break;
            case 11:
                flagTable[flagIndex] %= value;
                break;
        }
    }

    /**
     * Saves (bSave) or loads the slot at index. Record 1 holds the slot summaries,
     * the first 16 flags and the equipment tables; each slot lives in record index + 2.
     * Returns 1 on failure, else 0.
     */
    private static int syncRecordStore(boolean bSave, int index) {
        int result = 0;
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        int slotRecordId = index + 2;
        byte[] saveFData2 = recordBuffer;
        byte[] slotRecord = slotBuffer;
        // Zeroing both buffers first ensures unwritten tail bytes are saved as zero rather than
        // stale data from an earlier save.
        for (int i = 0; i < saveFData2.length; i++) {
            saveFData2[i] = 0;
        }
        for (int i = 0; i < slotRecord.length; i++) {
            slotRecord[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("RPG2", true);
            // If opening the store fails, recordEnum stays null. The next block then throws, the exception
            // is caught, and the call goes on with a null store.
            recordEnum = recordStore.enumerateRecords(null, null, false);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            errorMessage += exception.getMessage();
        }
        try {
            // On an empty store this creates record 1, which is 1024 bytes and holds the current
            // flags and equipment, followed by three zeroed 8192-byte slot records. That gives
            // record IDs 1 to 4, so only index 0 to 2 have a matching slot record.
            if (!recordEnum.hasNextElement()) {
                // Layout of record 1: bytes 0 to 107 hold three 9-int summaries (108 bytes); the
                // 16 flags start at 108, then the seven 9-short equipment tables. 108 + 64 + 126 =
                // 298 bytes in all.
                int n = 108;
                for (int i = 0; i < 16; i++) {
                    writeInt(saveFData2, n, flagTable[i]);
                    n += 4;
                }
                for (int i = 0; i < 9; i++) {
                    writeUnsignedShort(saveFData2, n, remainingMessages[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, totalMessages[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, orderStatus[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, orderRetries[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, orderMarks[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, paidSetup[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, freeSetup[i]);
                  n += 2;
                }
                // Only the first 1024 bytes of the shared buffer are stored as record 1; the
                // layout needs 298 of them.
                recordStore.addRecord(saveFData2, 0, 1024);
                for (int ix = 1; ix < 4; ix++) {
                    recordStore.addRecord(slotRecord, 0, slotRecord.length);
                }
            }
            else {
                saveFData2 = recordStore.getRecord(1);
                // The summaries, flags and equipment are loaded only for index 0 to 2. On a save
                // the values are skipped but still read, so the offsets stay in step.
                if (index < 3) {
                    for (int i = 0; i < 3; i++) {
                        int offset = i * 9 * 4;
                        for (int k = 0; k < 9; k++) {
                            slotSummaries[i][k] = readInt(saveFData2, offset);
                            offset += 4;
                        }
                    }
                    int n = 108;
                    for (int i = 0; i < 16; i++) {
                        if (!bSave) flagTable[i] = readInt(saveFData2, n);
                        n += 4;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) remainingMessages[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) totalMessages[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) orderStatus[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) orderRetries[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) orderMarks[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) paidSetup[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) freeSetup[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // On a negative index only record 1 is created or read; nothing is written.
            if (index >= 0) {
                if (bSave) {
                    int pos = 0;
                    // Slot layout: the focus byte, entityCount, then five ints per entity, then 16
                    // counter slots of 14 bytes each, then flags 16 to 189, the party, the actors,
                    // four lists, gold, controlActorId, bannerVisible and quest list. The load branch must read them
                    // in exactly this order.
                    slotRecord[pos++] = (byte)focusIndex;
                    writeInt(slotRecord, pos, entityCount);
                    pos += 4;
                    for (int k = 0; k < entityCount; k++) {
                        writeInt(slotRecord, pos, scriptPositions[k]);
                        pos += 4;
                        writeInt(slotRecord, pos, scriptStates[k]);
                        pos += 4;
                        writeInt(slotRecord, pos, scriptWaitTargets[k]);
                        pos += 4;
                        writeInt(slotRecord, pos, scriptWaitValues[k]);
                        pos += 4;
                        writeInt(slotRecord, pos, scriptWaitExtras[k]);
                        pos += 4;
                    }
                    for (int k = 0; k < 16; k++) {
                      writeInt(slotRecord, pos, counterModes[k]);
                      pos += 4;
                      writeInt(slotRecord, pos, slotValues[k]);
                      pos += 4;
                      writeShort(slotRecord, pos, slotIds[k]);
                      pos += 2;
                      writeInt(slotRecord, pos, counterLimits[k]);
                      pos += 4;
                    }
                    for (int kx = 0; kx < 190; kx++) {
                        // Flags 0 to 15 are skipped here because record 1 holds them, so 174 ints
                        // are written.
                        if (kx >= 16) {
                            writeInt(slotRecord, pos, flagTable[kx]);
                            pos += 4;
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        writeUnsignedShort(slotRecord, pos, partyMembers[i].sceneAction);
                        pos += 2;
                        writeShort(slotRecord, pos, partyMembers[i].posX);
                        pos += 2;
                        writeShort(slotRecord, pos, partyMembers[i].posY);
                        pos += 2;
                        for (int k = 0; k < partyMembers[i].stats.length; k++) {
                            writeInt(slotRecord, pos, partyMembers[i].stats[k]);
                            pos += 4;
                        }
                        // The inventory head node is a sentinel; only the nodes after it are
                        // counted and written.
                        if (null != partyMembers[i].skillList.next) {
                            writeInt(slotRecord, pos, partyMembers[i].skillList.next.size());
                            pos += 4;
                            PoolNode node;
                            for (node = partyMembers[i].skillList.next; node != null; node = node.next) {
                                writeInt(slotRecord, pos, node.key);
                                pos += 4;
                                writeInt(slotRecord, pos, node.value);
                                pos += 4;
                            }
                        }
                        else {
                            writeInt(slotRecord, pos, 0);
                            pos += 4;
                        }
                        for (int k = 0; k < partyMembers[i].attributes.length; k++) {
                            writeShort(slotRecord, pos, partyMembers[i].attributes[k]);
                            pos += 2;
                        }
                    }
                    // The actor count is written, but loading skips it and uses the current
                    // actors.length. Loading only lines up if the actor table has the same size
                    // and layout as when it was saved.
                    writeInt(slotRecord, pos, actors.length);
                    pos += 4;
                    for (int i = 0; i < actors.length; i++) {
                        writeUnsignedShort(slotRecord, pos, actors[i].sceneAction);
                        pos += 2;
                        writeShort(slotRecord, pos, actors[i].posX);
                        pos += 2;
                        writeShort(slotRecord, pos, actors[i].posY);
                        pos += 2;
                        for (int k = 0; k < actors[i].attributes.length; k++) {
                            writeShort(slotRecord, pos, actors[i].attributes[k]);
                            pos += 2;
                        }
                        writeUnsignedShort(slotRecord, pos, actors[i].pairCount);
                        pos += 2;
                        for (int k = 0; k < actors[i].pairCount; k++) {
                            writeUnsignedShort(slotRecord, pos, actors[i].pairs[k * 2]);
                            pos += 2;
                            writeUnsignedShort(slotRecord, pos, actors[i].pairs[(k * 2) + 1]);
                            pos += 2;
                        }
                    }
                    
                    // The count comes from countItems with the list's type code (1 inventoryList, 2
                    // equipmentList, 0 specialItemList, 4 effectItems). If it differs from the number of nodes walked
                    // next, loading reads the wrong entries.
                    writeInt(slotRecord, pos, countItems(1));
                    pos += 4;
                    for (PoolNode node = inventoryList.next; null != node; node = node.next) {
                        writeInt(slotRecord, pos, node.key);
                        pos += 4;
                        
                        writeInt(slotRecord, pos, node.value);
                        pos += 4;
                    }
                    writeInt(slotRecord, pos, countItems(2));
                    pos += 4;
                    for (PoolNode node = equipmentList.next; null != node; node = node.next) {
                        writeInt(slotRecord, pos, node.key);
                        pos += 4;
                        writeInt(slotRecord, pos, node.value);
                        pos += 4;
                    }
                    writeInt(slotRecord, pos, countItems(0));
                    pos += 4;
                    for (PoolNode node = specialItemList.next; null != node; node = node.next) {
                        writeInt(slotRecord, pos, node.key);
                        pos += 4;
                        
                        writeInt(slotRecord, pos, node.value);
                        pos += 4;
                    }
                    writeInt(slotRecord, pos, countItems(4));
                    pos += 4;
                    for (PoolNode node = effectItems.next; null != node; node = node.next) {
                        writeInt(slotRecord, pos, node.key);
                        pos += 4;
                        
                        writeInt(slotRecord, pos, node.value);
                        pos += 4;
                    }
                    writeInt(slotRecord, pos, gold);
                    pos += 4;
                    writeInt(slotRecord, pos, controlActorId);
                    pos += 4;
                    writeInt(slotRecord, pos, bannerVisible ? 1 : 0);
                    pos += 4;
                    // The quest list is written as its size minus one entries, which treats the head
                    // node as a sentinel. Each entry is an id followed by a zero placeholder int
                    // that loading skips.
                    int deckCount = questList.size() - 1;
                    writeInt(slotRecord, pos, deckCount);
                    pos += 4;
                    PoolNode node = questList.next;
                    for (int k = 0; k < deckCount; k++) {
                        writeInt(slotRecord, pos, node.key);
                        pos += 4;
                        writeInt(slotRecord, pos, 0);
                        pos += 4;
                        node = node.next;
                    }
                    // Writing past 8192 bytes would already have thrown
                    // ArrayIndexOutOfBoundsException, so this message is only set when the end
                    // lands exactly on 8192.
                    if (pos >= 8192) {
                        errorMessage = "过长 " + pos;
                    }
                    // The whole 8192-byte buffer is stored, whatever length was actually used.
                    recordStore.setRecord(slotRecordId, slotRecord, 0, slotRecord.length);
                    // The slot summary counts saves in entry 0, holds the focus in entry 4, and
                    // holds three findPartyMember results in entries 1 to 3. It is then copied into
                    // record 1 together with the current flags and equipment.
                    if (index < 3) {
                        // With index 0 to 2, slotSummaries must have been filled by the read of record
                        // 1 above; a brand-new store skips that read.
                        slotSummaries[index][0]++;
                        slotSummaries[index][4] = focusIndex;
                        for (int k = 0; k < 3; k++) {
                            slotSummaries[index][1 + k] = findPartyMember(0, k, 12, 1);
                        }
                        int offset = index * 9 * 4;
                        for (int h = 0; h < 9; h++) {
                            writeInt(saveFData2, offset, slotSummaries[index][h]);
                            offset += 4;
                        }
                        int n = 108;
                        for (int i = 0; i < 16; i++) {
                            writeInt(saveFData2, n, flagTable[i]);
                            n += 4;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, remainingMessages[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, totalMessages[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, orderStatus[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, orderRetries[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, orderMarks[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, paidSetup[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, freeSetup[i]);
                          n += 2;
                        }
                        // Unlike creation, this rewrite stores only the first n (298) bytes as
                        // record 1.
                        recordStore.setRecord(1, saveFData2, 0, n);
                    }
                }
                else {
                    slotRecord = recordStore.getRecord(slotRecordId);
                    int pos = 0;
                    // A negative first byte marks an unused slot; a zeroed slot has byte 0, so it
                    // still counts as used. The tables then keep their current values.
                    if (slotRecord[0] >= 0) {
                        focusIndex = slotRecord[0];
                        pos++;
                        // The stored count overwrites entityCount, but the arrays are not resized.
                        // A count larger than the loaded tables throws.
                        entityCount = readInt(slotRecord, 1);
                        pos += 4;
                        for (int k = 0; k < entityCount; k++) {
                            scriptPositions[k] = readInt(slotRecord, pos);
                            pos += 4;
                            scriptStates[k] = readInt(slotRecord, pos);
                            pos += 4;
                            scriptWaitTargets[k] = readInt(slotRecord, pos);
                            pos += 4;
                            scriptWaitValues[k] = readInt(slotRecord, pos);
                            pos += 4;
                            scriptWaitExtras[k] = readInt(slotRecord, pos);
                            pos += 4;
                        }
                        for (int k = 0; k < 16; k++) {
                          counterModes[k] = (byte)readInt(slotRecord, pos);
                          pos += 4;
                          slotValues[k] = readInt(slotRecord, pos);
                          pos += 4;
                          slotIds[k] = readShort(slotRecord, pos);
                          pos += 2;
                          counterLimits[k] = readInt(slotRecord, pos);
                          pos += 4;
                        }
                        for (int kx = 16; kx < 190; kx++) {
                            flagTable[kx] = readInt(slotRecord, pos);
                            pos += 4;
                        }
                        for (int i = 0; i < 6; i++) {
                            partyMembers[i].sceneAction = readShort(slotRecord, pos);
                            pos += 2;
                            partyMembers[i].posX = readShort(slotRecord, pos);
                            pos += 2;
                            partyMembers[i].posY = readShort(slotRecord, pos);
                            pos += 2;
                            for (int k = 0; k < partyMembers[i].stats.length; k++) {
                                partyMembers[i].stats[k] = readInt(slotRecord, pos);
                                pos += 4;
                            }
                            int count = readInt(slotRecord, pos);
                            pos += 4;
                            // Party inventory nodes are appended after the current head without
                            // clearing it, so loading into a party that already has items keeps
                            // those items.
                            PoolNode node = partyMembers[i].skillList;
                            for (int k = 0; k < count; k++) {
                                PoolNode entry = PoolNode.acquire();
                                entry.key = readInt(slotRecord, pos);
                                pos += 4;
                                
                                entry.value = readInt(slotRecord, pos);
                                pos += 4;
                                node.insertAfter(entry);
                                node = node.next;
                            }
                            for (int k = 0; k < partyMembers[i].attributes.length; k++) {
                                partyMembers[i].attributes[k] = readShort(slotRecord, pos);
                                pos += 2;
                            }
                        }
                        // The stored actor count is skipped; the current table decides the count.
                        pos += 4;
                        for (int i = 0; i < actors.length; i++) {
                          actors[i].sceneAction = readShort(slotRecord, pos);
                          pos += 2;
                          actors[i].posX = readShort(slotRecord, pos);
                          // The loaded position also becomes the actor's start position.
                          actors[i].startX = actors[i].posX;
                          pos += 2;
                          actors[i].posY = readShort(slotRecord, pos);
                          actors[i].startY = actors[i].posY;
                          pos += 2;
                          for (int k = 0; k < actors[i].attributes.length; k++) {
                            actors[i].attributes[k] = readShort(slotRecord, pos);
                            pos += 2;
                          }
                          short pairCount = readShort(slotRecord, pos);
                          pos += 2;
                          for (int k = 0; k < pairCount; k++) {
                            short first = readShort(slotRecord, pos);
                            pos += 2;
                            short second = readShort(slotRecord, pos);
                            pos += 2;
                            actors[i].addPair(first, second);
                          }
                        }
                        int count = readInt(slotRecord, pos);
                        pos += 4;
                        // Each list is extended from its head without being emptied first. The
                        // cast keeps the id as a short and the count as a byte.
                        PoolNode inventoryTail = inventoryList;
                        for (int k = 0; k < count; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.flag = 1;
                            
                            entry.key = (short) readInt(slotRecord, pos);
                            pos += 4;
                            
                            entry.value = (byte) readInt(slotRecord, pos);
                            pos += 4;
                            inventoryTail.insertAfter(entry);
                            inventoryTail = entry;
                        }
                        count = readInt(slotRecord, pos);
                        pos += 4;
                        PoolNode equipmentTail = equipmentList;
                        for (int k = 0; k < count; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.flag = 2;
                            
                            entry.key = (short) readInt(slotRecord, pos);
                            pos += 4;
                            
                            entry.value = (byte) readInt(slotRecord, pos);
                            pos += 4;
                            equipmentTail.insertAfter(entry);
                            equipmentTail = entry;
                        }
                        count = readInt(slotRecord, pos);
                        pos += 4;
                        PoolNode specialItemTail = specialItemList;
                        for (int k = 0; k < count; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.flag = 0;
                            
                            entry.key = (short) readInt(slotRecord, pos);
                            pos += 4;
                            
                            entry.value = (byte) readInt(slotRecord, pos);
                            pos += 4;
                            specialItemTail.insertAfter(entry);
                            specialItemTail = entry;
                        }
                        count = readInt(slotRecord, pos);
                        pos += 4;
                        PoolNode effectItemsTail = effectItems;
                        for (int k = 0; k < count; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.flag = 4;
                            
                            entry.key = (short) readInt(slotRecord, pos);
                            pos += 4;
                            
                            entry.value = (byte) readInt(slotRecord, pos);
                            pos += 4;
                            effectItemsTail.insertAfter(entry);
                            effectItemsTail = entry;
                        }
                        gold = readInt(slotRecord, pos);
                        pos += 4;
                        controlActorId = readInt(slotRecord, pos);
                        pos += 4;
                        // The controlled actor is set before the banner flag and quest list are read, so
                        // setControlActor sees the previous bannerVisible and quest list.
                        setControlActor(controlActorId);
                        bannerVisible = (readInt(slotRecord, pos) > 0);
                        pos += 4;
                        count = readInt(slotRecord, pos); pos += 4;
                        for (int k = 0; k < count; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.key = readInt(slotRecord, pos);
                            pos += 4;
                            // Quest entries are placed by findInsertPoint instead of being
                            // appended, so their order is rebuilt rather than copied. The second
                            // pos step skips the zero placeholder.
                            PoolNode anchor = questList.findInsertPoint(entry.key);
                            anchor.insertAfter(entry);
                            pos += 4;
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            errorMessage = exception.getMessage();
            result = 1;
        }
        finally {
            // Cleanup runs whether or not the block above failed.
            if (recordEnum != null) {
                recordEnum.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException exception1) {
                    exception1.printStackTrace();
                }
            }
            System.gc();
        }
        return result;
    }

    /**
     * Sets counter slot index. Code 0 starts counting from startValue and mirrors it to the linked
     * flag flagId. Codes 1 to 3 set states 4, 3 and 1 without touching the value. Code 4 frees the slot
     * and unlinks it from its flag.
     */
    private static void setSlotState(int index, int code, int flagId, int startValue) {
        switch (code) {
            case 0:
                slotValues[index] = startValue;
                counterLimits[index] = startValue;
                counterModes[index] = 1;
                slotIds[index] = (short)flagId;
                
                // A negative link (-1) means the slot mirrors no flag.
                if (slotIds[index] >= 0)
                    flagTable[slotIds[index]] = counterLimits[index];
                break;
            case 1:
                counterModes[index] = 4;
                slotIds[index] = (short)flagId;
            break;
            case 2:
                counterModes[index] = 3;
                slotIds[index] = (short)flagId;
                break;
            case 3:
                // Resumes counting from the current value without resetting it.
                counterModes[index] = 1;
                slotIds[index] = (short)flagId;
                break;
            case 4:
                counterModes[index] = 0;
                slotValues[index] = 0;
                slotIds[index] = -1;
                break;
        }
    }

    /** Counts every running slot one step towards zero (down for positive starts, else up). */
    private static void stepCounters() {
        // Only state 1 counts, and nothing stops at zero. For example, a start of 3 gives 2, 1, 0,
        // -1; a start of 0 counts up from 0.
        for (int i = 0; i < 16; i++) {
            if (counterModes[i] == 1) {
                if (counterLimits[i] > 0) {
                    slotValues[i]--;
                } else {
                    slotValues[i]++;
                }
                if (slotIds[i] >= 0)
                    flagTable[slotIds[i]] = slotValues[i];
            }
        }
    }

    /**
     * 0 clears the fixed slots 0 to 11, 1 clears the pool slots 12 to 15, and 2 clears all. Any
     * other code clears nothing.
     */
    private static void resetSlotRange(int range) {
        int minNum = 0;
        int maxNum = 0;
        switch (range) {
            case 0:
                minNum = 0;
                maxNum = 12;
                break;
            case 1:
                minNum = 12;
                maxNum = 16;
                break;
            case 2:
                minNum = 0;
                maxNum = 16;
                break;
        }
        for (int i = minNum; i < maxNum; ++i) {
            counterLimits[i] = 0;
            slotValues[i] = 0;
            counterModes[i] = 0;
            slotIds[i] = -1;
        }
    }

    /** Takes the first free slot among 12 to 15 and starts it at startValue; -1 if none is free. */
    private static int allocateSlot(int startValue) {
        for (int i = 0; i < 4; i++) {
            if (counterModes[12 + i] == 0) {
                counterModes[12 + i] = 1;
                slotValues[12 + i] = startValue;
                counterLimits[12 + i] = startValue;
                return 12 + i;
            }
        }
        return -1;
    }

    /**
     * Restores stats 3 and 5 to their maximums (stats 4 and 6), clears stat 21 and effects 26 to 43.
     */
    private static void restoreUnit(Unit unit) {
        // Stats 4 and 6 are the maximums for 3 and 5, so they must be set before this reset.
        unit.stats[3] = unit.stats[4];
        unit.stats[5] = unit.stats[6];
        unit.stats[21] = 0;
        for (int i = 26; i <= 43; i++) {
            unit.effects[i] = 0;
        }
    }

    private static void setActorAnimation(int idx, int animId, boolean loop) {
        Unit u = getActor(idx);
        u.setAnimation(animId);
        u.looping = loop;
        u.sceneAction = animId;
    }

    private static void moveActor(int idx, int dx, int dy) {
        getActor(idx).move(dx, dy);
    }

    private static void placeActor(int idx, int x, int y) {
        Unit u = getActor(idx);
        u.setPosition(x, y);
        if (u.attributes[4] == 1 && cameraMode == 2) {
            updateCamera();
        }
    }

    private static void setActorParam(int idx, int type, int value) {
        getActor(idx).setAttribute((byte) type, (short) value);
    }

    private static void setActorMotion(int idx, int state, boolean clearFinished) {
        Unit unit = getActor(idx);
        unit.attributes[0] = (short) state;
        if (clearFinished) {
            unit.finished = false;
        }
    }

    /**
     * Negative indices select a party member (-1 is slot 0), others an actor; null when out of range.
     */
    private static Unit getActor(int id) {
        boolean isParty = id < 0;
        // -1 maps to party slot 0, -2 to slot 1 and so on, so 0 always means actor 0 and never a
        // party member.
        int index =  isParty ? (Math.abs(id) - 1) : id ;
        Unit unit;

        if (isParty) {
            // Only the upper bound is checked; Math.abs of Integer.MIN_VALUE stays negative and
            // would still index out of range.
            if (index < 6) {
                unit = partyMembers[index];
            } else {
                unit = null;
            }
        } else if (index < actors.length) {
            unit = actors[index];
        } else {
            unit = null;
        }

        return unit;
    }

    /**
     * Converts a negative actor index into a party slot, as getActor does.
     */
    private static int toPartySlot(int i) {
        return Math.abs(i) - 1;
    }

    private static void updateActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].update();
        }

        for (int i = 0; i < partyMembers.length; i++) {
            if (null != partyMembers[i]) {
                partyMembers[i].update();
            }
        }

        if (null != controlActor) {
            // Negative moveTargetX and moveTargetY mean no target is pending and the player steers;
            // otherwise the actor is moved toward the stored free position.
            if ((moveTargetX < 0) && (moveTargetY < 0)) {
                controlActor.handleControl();
            } else {
                stepControlledActor(controlActor);
            }
        }
    }

    private static void seekFreePosition(Unit unit) {
        int x = unit.posX;
        int y = unit.posY;
        // facing runs past 4 while moving, since startActor adds 8 or 4, so the remainder gives
        // the plain direction 0 to 3.
        int dir = unit.facing % 4;
        short bx = unit.bounds[0];
        short by = unit.bounds[1];
        short bw = unit.bounds[2];
        short bh = unit.bounds[3];
        // The target is cleared first, so it stays at -1 if none of the three tries finds a free
        // spot or the search leaves the map.
        moveTargetX = -1;
        moveTargetY =  -1;

        // Up to three 16 px steps in the facing direction are tried; the four corner tests need
        // every corner of the bounds on a tile below 0, taken as free.
        for (int i = 0; i < 3; i++) {
            if ((tileAt(x + bx, y + by) < 0) && (tileAt(x + bx + bw, y + by) < 0)
                    && (tileAt(x + bx, y + by + bh) < 0) && (tileAt(x + bx + bw, y + by + bh) < 0)) {
                moveTargetX = x;
                moveTargetY = y;
                return;
            }

            switch (dir) {
                case 0:
                    y -= 16;
                    break;

                case 1:
                    x += 16;
                    break;

                case 2:
                    y += 16;
                    break;

                case 3:
                    x -= 16;
                    break;

                default:
                    break;
            }

            if (isOutsideMap(x, y)) {
                return;
            }
        }

    }

    private static void stepControlledActor(Unit unit) {
        int mapX = unit.posX;
        int mapY = unit.posY;

        // Arriving at the target only stops the actor once no active actor still overlaps it;
        // otherwise the target is dropped and control returns to the player.
        if ((mapX == moveTargetX) && (mapY == moveTargetY)) {
            boolean collision = false;

            for (int i = 0; i < actors.length; i++) {
                Unit other = actors[i];

                if ((other.attributes[0] != 4) && (other.attributes[1] == 1) && rectsOverlap(other.posX + other.bounds[0], other.posY + other.bounds[1], other.bounds[2], other.bounds[3], unit.posX + unit.bounds[0], unit.posY + unit.bounds[1], unit.bounds[2], unit.bounds[3])) {
                    collision = true;
                }
            }

            if (!(collision)) {
                stopActor(unit);
                return;
            }

            moveTargetX = -1;
            moveTargetY = -1;
            return;
        }

        if (mapX > moveTargetX) {
            // The actor moves at most 4 px per axis and update, so a 10 px gap closes over three
            // updates.
            unit.posX -= Math.min(4, mapX - moveTargetX);
        } else if (mapX < moveTargetX) {
            unit.posX += Math.min(4, moveTargetX - mapX);
        }

        if (mapY > moveTargetY) {
            unit.posY -= Math.min(4, mapY - moveTargetY);
        } else if (mapY < moveTargetY) {
            unit.posY += Math.min(4, moveTargetY - mapY);
        }

    }

    private static void stopActor(Unit unit) {
        unit.attributes[5] = 0;
        // Subtracting 8 undoes startActor only for facing values 0 to 3; one that started at 4 to
        // 7 ends 4 lower than it began.
        unit.facing -= 8;
        moveTargetX = -1;
        moveTargetY = -1;
    }

    private static void startActor(Unit unit) {
        unit.attributes[5] = 10;
        if (unit.facing < 4) {
            unit.facing += 8;
        } else if (unit.facing < 8) {
            unit.facing += 4;
        }

    }

    /**
     * Extends the given rectangle by the movement in the given direction (0 up, 1 right, 2 down, 3 left)
     * and checks it against all active actors.
     *
     * @param mapX the rectangle's x coord
     * @param mapY the rectangle's y coord
     * @param width the rectangle's width
     * @param height the rectangle's height
     * @param direction the movement direction
     * @param movement how far the rectangle wants to move at most
     *
     * @return the smallest gap to an overlapped actor in the given direction, or -1 if none is overlapped.
     */
    static int collisionDistance(int mapX, int mapY, int width, int height, int direction, int movement) {
        int nearestDist = -1;
        int dist = -1;
        int rectX = mapX;
        int rectY = mapY;
        int rectW = width;
        int rectH = height;
        // The rectangle is stretched only toward the movement, so actors behind the mover are
        // never reported.
        switch (direction) {
            case 0:
                rectY -= movement;
                rectH += movement;
                break;
            case 1:
                rectW += movement;
                break;
            case 2:
                rectH += movement;
                break;
            case 3:
                rectX -= movement;
                rectW += movement;
                break;
        }

        for (int i = 0; i < actors.length; i++) {
            Unit other = actors[i];

            if ((other.attributes[1] == 1) && rectsOverlap(rectX, rectY, rectW, rectH, other.posX + other.bounds[0], other.posY + other.bounds[1], other.bounds[2], other.bounds[3])) {
                switch (direction) {
                    case 0:
                        dist = mapY - (other.posY + other.bounds[1] + other.bounds[3]);
                        break;
                    case 1:
                        dist = other.posX + other.bounds[0] - (mapX + width);
                        break;
                    case 2:
                        dist = other.posY + other.bounds[1] - (mapY + height);
                        break;
                    case 3:
                        dist = mapX - (other.posX + other.bounds[0] + other.bounds[2]);
                        break;
                }

                // With several overlapped actors the nearest gap wins; a gap is negative when an
                // actor already overlaps the start rectangle, and such an actor does not count.
                if (dist >= 0 && (nearestDist < 0 || dist < nearestDist)) {
                    nearestDist = dist;
                }
            }
        }

        return nearestDist;
    }

    /**
     * Sets one stat of a party member. Values for stats 3 and 5 are capped by stats 4 and 6;
     * paramId 10 sets the level, recomputes the stats and restores stat 1 from stat 0.
     */
    private static void setMemberStat(int idx, int paramId, int v) {
        Unit member = partyMembers[idx];
        switch (paramId) {
            case 0:
                member.stats[1] = v;
                break;

            case 1:
                // Stats 3 and 5 are capped by their maximums, so set the maximum (paramId 2 or 4)
                // first when raising both.
                member.stats[3] = Math.min(v, member.stats[4]);
                break;

            case 2:
                member.stats[4] = v;
                break;

            case 3:
                member.stats[5] = Math.min(v, member.stats[6]);
                break;

            case 4:
                member.stats[6] = v;
                break;

            case 5:
                member.stats[7] = v;
                break;

            case 6:
                member.stats[8] = v;
                break;

            case 7:
                member.stats[9] = v;
                break;

            case 8:
                member.stats[10] = v;
                break;

            case 9:
                member.stats[11] = v;
                break;

            case 10:
                // The level is kept zero based: passing 5 stores 4.
                member.stats[12] = v - 1;
                computeUnitStats(idx);
                // Stat 1 is reset from stat 0 after computeUnitStats so it matches the newly
                // computed level.
                member.stats[1] = member.stats[0];
                applyGroup(idx, false);
                break;

            case 11:
                member.stats[13] = v;
                break;
        }

    }

    private static void drawHero(Graphics g) {
        // Only party slot 0 is drawn, and only when attribute 5 is at least 10; renderScene draws
        // it in sorted order below 10, so the hero never appears twice.
        for (int i = 0; i < 1; i++) {
            if ((partyMembers[i].attributes[1] == 1) && (partyMembers[i].attributes[5] >= 10) && partyMembers[i].isVisible(cameraX, cameraY, screenWidth, viewHeight)) {
                partyMembers[i].drawAt(g, cameraX, cameraY);
            }
        }

    }

    private static void renderScene(Graphics g) {
        drawCount = 0;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawCount = 0;

        for (int j = 0; j < actors.length; j++) {
            if ((actors[j].attributes[1] == 1) && (actors[j].type != 9) && actors[j].isVisible(cameraX, cameraY, screenWidth, viewHeight)) {
                addToDrawList(actors[j]);
            }
        }

        for (int j = 0; j < 1; j++) {
            if ((partyMembers[j].attributes[1] == 1) && partyMembers[j].isVisible(cameraX, cameraY, screenWidth, viewHeight) &&  (partyMembers[j].attributes[5] < 10)) {
                addToDrawList(partyMembers[j]);
            }
        }

        // The draw list is sorted before drawing so later units overlap earlier ones; drawCount
        // must be reset first since addToDrawList appends.
        sortDrawList(0, drawCount - 1);

        for (int j = 0; j < drawCount; j++) {
            if (drawList[j].attributes[2] == 1) {
                shadowSprite.setPosition(drawList[j].posX, drawList[j].posY);
                shadowSprite.drawAt(g, cameraX, cameraY);
            }

            drawList[j].drawAt(g, cameraX, cameraY);
            drawList[j].drawOverlay(g, cameraX, cameraY);
        }

        // When the last drawn unit has attribute 5 of 100 or more, drawing is switched off for the
        // next frame.
        if ((drawCount > 0) && (drawList[drawCount - 1].attributes[5] >= 100)) {
            drawEnabled = false;
        } else {
            drawEnabled = true;
        }

    }

    private static void setControlActor(int idx) {
        controlActorId = idx;
        // -999 is the marker for releasing control; controlActorId keeps it so later code can see no
        // actor is controlled.
        if (idx == -999) {
            if (controlActor != null) {
                controlActor.controlled = false;
            }

            controlActor = null;
            return;
        }

        Unit actor = getActor(controlActorId);
        if (null == actor) {
            System.out.println("Err: ControlActor");
            return;
        }

        // The old actor's flag is cleared before the new one is set, so the same actor passed
        // twice ends up controlled.
        if (controlActor != null) {
            controlActor.controlled = false;
        }

        controlActor = actor;
        actor.controlled = true;
    }

    /**
     * Adds v to stat 1 of a party member and raises the level (stat 12) while stat 1 reaches stat 2.
     * On a level up stats 3 and 5 are restored, an event is queued if announce is set, and applyGroup is called.
     */
    private static void addExperience(int idx, int v, boolean announce) {
        Unit member = partyMembers[idx];
        boolean levelUp = false;
        member.stats[1] += v;

        // Each pass raises the level and recomputes stats, which must move stat 2 above stat 1 or
        // raise it; the stat 2 > 0 test stops an endless loop when the threshold is zero.
        while ((member.stats[1] >= member.stats[2]) && (member.stats[2] > 0)) {
            member.stats[12]++;
            computeUnitStats(idx);
            levelUp = true;
        }

        if (levelUp) {
            member.stats[3] = member.stats[4];
            member.stats[5] = member.stats[6];
            if (announce) {
                // The event carries the level plus one, matching case 10 of setMemberStat which
                // stores the given value minus one.
                queueEvent(2, idx, member.stats[12] + 1, 0);
            }

            applyGroup(idx, announce);
        }

    }

    /**
     * Searches the party from slot start for members whose attribute field equals value,
     * skipping the first skip matches.
     *
     * @return the slot found, or -1
     */
    private static int findPartyMember(int start, int skip, int field, int value) {
        int remaining = skip;
        for (int i = start; i < 6; i++) {
            if (partyMembers[i].attributes[field] == value) {
                if (remaining == 0) {
                    return i;
                }

                remaining--;
            }
        }

        return -1;
    }

    private static void setActorFrameIndex(int idx, int animIdx) {
        partyMembers[idx].attributes[12] = (short) animIdx;
    }

    private static void setActorSubIndex(int idx, int subIdx) {
        partyMembers[idx].attributes[13] = (short) subIdx;
    }

    private static void restorePartyStats() {
        for (int i = 0; i < 6; i++) {
            if (partyMembers[i].stats[3] > 0) {
                partyMembers[i].stats[3] = partyMembers[i].stats[4];
                partyMembers[i].stats[5] = partyMembers[i].stats[6];
            }
        }

    }

    private static int nextBattleSlot() {
        if (readyCount > 1) {
            // values 0 and 1 are swapped here
            if (battleUnitCount == 0) {
                return 1;
            } else if (battleUnitCount == 1) {
                return 0;
            } else {
                return battleUnitCount;
            }
        } else {
            return battleUnitCount;
        }
    }

    /**
     * Sets the message, icon alignment, box position and icon for the message box and loads the message.
     *
     * @param textId index of the message text
     * @param iconAlign horizontal alignment of the icon (0 left, 1 center, 2 right)
     * @param boxPos vertical position of the box (3 top, 4 middle, 5 bottom)
     * @param iconIdx index of the icon, or -1 for none
     */
    static void showMessageBox(int textId, int iconAlign, int boxPos, int iconIdx) {
        messageTextId = textId;
        messageIconAlign = iconAlign;
        messageBoxPos = boxPos;
        messageIcon = iconIdx;
        openTextScreen(0);
    }

    /**
     * Draws the given screen: 0 message box, 1 centered text panel, 2 selection list.
     *
     * @param screen the screen to draw
     */
    static void drawScreen(int screen) {
        switch (screen) {
            case 0:
                drawMessageBox(screenGraphics);
                break;
            case 1:
                boxWidth = textWidth + 30;
                boxHeight = 40;
                boxX = 120 - (boxWidth >> 1);
                boxY = 160 - (boxHeight >> 1);
                textX = 120 - (textWidth >> 1);
                textY = 160 - (ScreenLayout.fontHeight >> 1);
                drawFramedPanel(screenGraphics, 2401697, false, boxX, boxY, boxWidth, boxHeight, 218, 218, 218, 218, 220, 219);
                drawText(screenGraphics, textX, textY);
                break;
            case 2:
                drawSelectList(screenGraphics);
                break;
        }

    }

    /**
     * Draws the message box with its optional icon and the current text.
     *
     * @param g the graphics context
     */
    private static void drawMessageBox(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int menuY = 0;
        switch (messageBoxPos) {
            case 3:
                // A top box is pushed 91 px down to leave room for an icon above it.
                menuY = messageIcon == -1 ? 0 : 91;
                break;
            case 4:
                menuY = 160 - (ScreenLayout.footerHeight >> 1) - (messageIcon == -1 ? 0 : 45);
                break;
            case 5:
                menuY = SCREEN_HEIGHT - ScreenLayout.footerHeight;
                break;
        }

        if (messageIcon != -1) {
            int iconX = 0;
            int iconY = 0;
            int iconWidth = iconSprites[messageIcon].width;
            int iconHeight = iconSprites[messageIcon].height;
            switch (messageIconAlign) {
                case 0:
                    iconX = 0;
                    break;
                case 1:
                    iconX = 120 - iconWidth / 2;
                    break;
                case 2:
                    // Case 2 falls through into default, which does nothing, so the missing break
                    // has no effect.
                    iconX = SCREEN_WIDTH - iconWidth;
                default:
            }

            switch (messageBoxPos) {
                case 3:
                    iconY = 0;
                    break;
                case 4:
                    iconY = 160 - (ScreenLayout.footerHeight >> 1) - (iconHeight >> 1);
                    break;
                case 5:
                    iconY = SCREEN_HEIGHT - ScreenLayout.footerHeight - iconHeight;
                default:
            }

            iconSprites[messageIcon].drawFrameAt(g, iconX, iconY, 0);
        }

        drawFramedPanel(screenGraphics, 359339, false, 0, menuY, SCREEN_WIDTH, ScreenLayout.footerHeight, 244, 244, 244, 244, 245, 246);
        spriteSheet.drawFrameAt(g, 235, menuY + ScreenLayout.footerHeight - 5, 65);
        spriteSheet.drawFrameAt(g, 5, menuY + 5, 66);
        drawText(g, 25, menuY + 8);
    }

    private static void drawSelectList(Graphics g) {
        // Each 10 scaled units of the title add one line; a title of 0 still takes one.
        int lines = measureTextChars(choiceTitleId) / 10 + 1;
        int listHeight = (choiceCount + lines) * ScreenLayout.fontHeight;
        // The highlight changes color every three frames, a six frame cycle.
        int blink = (int) (frameCounter % 6L);
        int blinkColor;
        if (blink < 3) {
            blinkColor = -22064;
        } else {
            blinkColor = -7249971;
        }

        int boxTop = 160 - (listHeight >> 1);
        drawFramedPanel(screenGraphics, 2401697, false, 0, boxTop - 5, SCREEN_WIDTH, listHeight + 10, 218, 218, 218, 218, 220, 219);
        drawWrappedText(screenGraphics, choiceTitleId, 120, boxTop, 17, -16777216, -1, 10, 0);

        int itemY = boxTop + ScreenLayout.fontHeight * lines;

        for (int i = 0; i < choiceCount; i++) {
            // counterValues[15] holds the highlighted choice; openTextScreen resets it to 0 and case 2
            // of handleInput copies it into flagTable.
            if (counterValues[15] == i) {
                drawOutlinedText(screenGraphics, choiceTextIds[i], 120, itemY + ScreenLayout.fontHeight * i, 17, -65536, -8942);
                drawRectOutline(g, blinkColor, 15, itemY + ScreenLayout.fontHeight * i, 210, ScreenLayout.fontHeight);
            } else {
                drawOutlinedText(screenGraphics, choiceTextIds[i], 120, itemY + ScreenLayout.fontHeight * i, 17, -1, -16777216);
            }
        }

    }

    /**
     * Handles the keys for the given screen and sets textScreenDone once it is finished.
     */
    static void handleInput(int screen) {
        int textResult = 0;
        // Key mask 2080 confirms on all three screens.
        boolean pressed = isKeyPressed(2080);

        switch (screen) {
            case 0:
                switch (pendingAction) {
                    case 0:
                        if (isKeyPressed(64)) {
                            textScreenDone = 1;
                            pendingAction = -1;
                        }
                        break;
                    default:
                        textResult = advanceText(pressed);
                        if (pressed) {
                            if (textResult == 0) {
                                textScreenDone = 1;
                            } else {
                                textScreenDone = 0;
                            }

                            pendingAction = -1;
                        }
                }
                break;
            case 1:
                textResult = advanceText(pressed);
                if (textResult == 0) {
                    --messageTimer;
                }

                // messageTimer counts how many closings are still needed; the panel also finishes
                // once it reaches 0 without a key.
                if ((pressed && (textResult == 0)) || messageTimer <= 0) {
                    textScreenDone = 1;
                    break;
                }

                return;
            case 2:
                if (pressed) {
                    flagTable[choiceFlag] = counterValues[15];
                    textScreenDone = 1;
                } else {
                    changeSelection(15, choiceCount, isKeyPressed(16388), isKeyPressed(258), pressed, true);
                    return;
                }
        }

    }

    private static void openTextScreen(int idx) {
        stageIndex = idx;
        textScreenDone = 0;
        counterValues[15] = 0;
        switch (idx) {
            case 0:
                loadText(messageTextId, 200, 3);
                break;
            case 1:
                loadText(messageTextId, 240, 1);
        }

        returnPhase = 0;
    }

    /**
     * Adds an event to the event queue
     *
     * @param type type of the event
     * @param param event's parameter
     */
    private static void queueInputEvent(int type, int param) {
        // Each event takes two slots, so the 128-int queue holds at most 64 events; nothing here
        // wraps or bounds eventWritePos, and nothing shown resets the positions.
        inputEvents[eventWritePos * 2] = type;
        inputEvents[eventWritePos * 2 + 1] = param;
        ++eventWritePos;
    }

    /**
     * Passes the next queued event, if any, to the given actor.
     *
     * @param actor the actor that handles the event
     */
    private static void dispatchEvent(Actor actor) {

        // Events stay queued while no actor is given; the read position only advances once an
        // actor takes the event.
        if ((eventWritePos > 0) && (eventReadPos < eventWritePos)) {
            if (null != actor) {
                // The event is published through static fields of Actor before handleEvent runs,
                // so the handler reads it from there rather than from arguments.
                Actor.eventPending = true;
                Actor.eventType = inputEvents[eventReadPos * 2];
                Actor.eventParam = inputEvents[eventReadPos * 2 + 1];
                ++eventReadPos;
                actor.handleEvent();
            }
        }
    }

    /**
     * Loads a message for display.
     *
     * @param index index of the message text
     * @param width wrap width in px
     * @param lines number of lines to show
     */
    private static void loadText(int index, int width, int lines) {
        textChars = messageTexts[index].toCharArray();
        textLength = textChars.length;
        textWrapWidth = width;
        textLines = lines;
        textPos = 0;
        textLineStart = 0;
        textLineEnd = 0;
        textState = 2;
        textPending = false;
        textWidth = measureText(index);
    }

    /**
     * Draws the current page of the loaded text at the given coords; "/b" and "/r" switch the color.
     */
    private static void drawText(Graphics g, int offX, int offY) {
        if (textChars == null) {
            return;
        }

        g.setColor(-1);
        int x = offX;
        int y = offY;
        int lineCount = 0;

        // Each call redraws the page from its start; in the revealing state textLineEnd grows by
        // one char per call, which gives the typing effect.
        textPos = textLineStart;
        while (true) {
            if (textPos < textLineEnd) {
                // A '/' and the following code char are both skipped; unknown codes are skipped
                // without a color change, and a '/' at the very end of the text would read past
                // it.
                if (textChars[textPos] == '/') {
                    ++textPos;
                    switch (textChars[textPos]) {
                        case 'b':
                            g.setColor(-1);
                            break;

                        case 'r':
                            g.setColor(-65536);
                            break;
                    }

                    ++textPos;
                    if (textPos < textLength) {
                        continue;
                    }
                    // A code that ends the text ends it as its last char would.
                    textState = 0;
                } else {
                    g.drawChar(textChars[textPos], x, y, 0);
                    x += ScreenLayout.font.charWidth(textChars[textPos]);
                    ++textPos;
                    if (textPos < textLength) {
                        // Wrapping is per char, not per word; a line breaks as soon as the next
                        // char would reach the wrap width.
                        if (x + ScreenLayout.font.charWidth(textChars[textPos]) <  (textWrapWidth + offX)) {
                            continue;
                        }

                        x = offX;
                        y += ScreenLayout.fontHeight;
                        ++lineCount;
                        // Reaching the line limit marks the page full; advanceText then starts the
                        // next page at textLineEnd.
                        if (lineCount == textLines) {
                            textState = 1;
                        } else {
                            continue;
                        }
                    } else {
                        textState = 0;
                        textPos = textLength;
                    }
                }
            }

            if (textState == 2) {
                ++textLineEnd;
                // After a key press during reveal the loop keeps extending textLineEnd until the
                // page is full or the text ends, showing it at once.
                if (textPending) {
                    continue;
                }
            }

            if (textPending) {
                textPending = false;
            }

            return;
        }
    }

    /**
     * Advances the text display when the key was pressed: finishes the page, turns to the next
     * page, or closes the text at its end.
     *
     * @param pressed indicates if the key was pressed
     * @return the text state: 2 while revealing, 1 when a page is full, 0 when the text was closed
     */
    private static int advanceText(boolean pressed) {
        if (!(pressed)) {
            return textState;
        }

        if (textState == 2) {
            textPending = true;
        } else if (textState == 1) {
            textState = 2;
            textLineStart = textLineEnd;
        } else if (textState == 0) {
            // Closing the text resets every text field to the defaults also set at their
            // declarations.
            textChars = null;
            textLength = 0;
            textWrapWidth = 240;
            textLines = 3;
            textPos = 0;
            textLineStart = 0;
            textLineEnd = 0;
            textState = 2;
            textPending = false;
            return 0;
        }

        return textState;
    }

    /**
     * Measures the pixel width of the text at the given index, skipping color codes. No line wrapping will be computed!
     */
    private static int measureText(int idx) {
        char[] chars = messageTexts[idx].toCharArray();
        int count = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '/') {
                // The char after '/' is skipped as a color code, so "/rAB" measures only A and B.
                ++i;
            } else {
                count += ScreenLayout.font.charWidth(chars[i]);
            }
        }

        return count;
    }

    /**
     * Divides a by b and rounds the result up.
     *
     * @param a the dividend
     * @param b the divisor
     * @return the rounded up quotient
     */
    static int ceilDiv(int a, int b) {
        // The remainder test assumes a non-negative dividend; for a = -5, b = 2 the quotient is -2
        // and the remainder -1, giving -1, which rounds up as intended only by chance of
        // truncation toward zero. For a = 7, b = 2 the result is 3 + 1 = 4.
        return a / b + (a % b == 0 ? 0 : 1);
    }

    /**
     * Applies an operation on two values and returns the result.
     * Operations 0 to 5 compare and give 1 or 0; 6 assigns b; 7 to 11 are +, -, *, / and %.
     *
     * @param a left operand
     * @param op operation to apply
     * @param b right operand
     *
     * @return the value calculated. If op is not known then a is returned as default.
     */
    static int applyOp(int a, int op, int b) {
        int res = a;
        switch (op) {
            case 0:
                res = a == b ? 1 : 0;
                break;
            case 1:
                res = a != b ? 1 : 0;
                break;
            case 2:
                res = a < b ? 1 : 0;
                break;
            case 3:
                res = a > b ? 1 : 0;
                break;
            case 4:
                res = a <= b ? 1 : 0;
                break;
            case 5:
                res = a >= b ? 1 : 0;
                break;
            case 6:
                res = b;
                break;
            case 7:
                res = a + b;
                break;
            case 8:
                res = a - b;
                break;
            case 9:
                res = a * b;
                break;
            case 10:
                // b of 0 throws ArithmeticException for ops 10 and 11; callers must not pass a
                // zero divisor.
                res = a / b;
                break;
            case 11:
                res = a % b;
        }

        return res;
    }

    /**
     * Writes an integer value to an array. The value will be placed at the given offset.
     * The value will be stored as 4 bytes in big endian order.
     *
     * @param target the byte array to write the value into
     * @param offset the offset into the array
     * @param val the value to write
     */
    private static void writeInt(byte[] target, int offset, int val) {
        for (int i = 3; i >= 0; --i) {
            target[offset + i] = (byte) (val & 255);
            // An unsigned shift is used so the loop needs exactly four steps for negative values
            // as well; every byte is written regardless of sign.
            val >>>= 8;
        }
    }

    /**
     * Writes a short value to an array. The value will be placed at the given offset.
     * The value will be stored as 2 bytes in big endian order.
     *
     * @param buf the byte array to write the value into
     * @param offset the offset into the array
     * @param s the value to write
     */
    private static void writeShort(byte buf[], int offset, short s) {
        for (int i = 1; i >= 0; --i) {
            buf[offset + i] = (byte) (s & 255);
            // The short is promoted to int, shifted and narrowed again, so only the low byte
            // written first is exact; with four bytes per call the higher byte still comes out
            // right for two iterations.
            s >>>= 8;
        }

    }

    /**
     * Checks how far an entity may move in the given direction (0 up, 1 right, 2 down, 3 left)
     * before it enters a blocking tile.
     *
     * @param x the x map position of the entity
     * @param y the y map position of the entity
     * @param direction the direction to search for
     * @param maxValue how far should be searched for a wall in the given direction.
     *
     * @return maxValue if the target stays in the same tile or is free, else the distance to the blocking tile
     */
    static int findBlockExit(int x, int y, int direction, int maxValue) {
        int targetX = 0;
        int targetY = 0;
        // Integer division truncates toward zero, so negative coordinates share tile 0 with the
        // first 16 positive ones; callers are expected to stay at or above 0.
        int tileX = x / 16;
        int tileY = y / 16;
        int distance = -1;
        switch (direction) {
            case 0:
                distance = y;
                targetX = x;
                targetY = y - maxValue;
                break;
            case 1:
                distance = x;
                targetX = x + maxValue;
                targetY = y;
                break;
            case 2:
                distance = y;
                targetX = x;
                targetY = y + maxValue;
                break;
            case 3:
                distance = x;
                targetX = x - maxValue;
                targetY = y;
                break;
        }

        int targetTileX = targetX / 16;
        int targetTileY = targetY / 16;
        // Only a move that crosses into another tile can hit a wall, so staying inside the current
        // 16 px tile returns maxValue without a lookup.
        if (tileX != targetTileX || tileY != targetTileY) {
            if (tileAt(targetX, targetY) < 0) {
                distance = maxValue;
            } else {
                switch (direction) {
                    case 0:
                        // The gap is measured to the bottom edge of the blocking tile: at y = 40
                        // moving up into tile row 1, the result is 40 - 32 = 8.
                        distance = y - (targetTileY + 1) * 16;
                        break;
                    case 1:
                        // The -1 keeps the entity one pixel short of the blocking tile's left
                        // edge: x = 20 moving into tile column 2 gives 32 - 1 - 20 = 11.
                        distance = targetTileX * 16 - 1 - x;
                        break;
                    case 2:
                        distance = targetTileY * 16 - 1 - y;
                        break;
                    case 3:
                        distance = x - (targetTileX + 1) * 16;
                }
            }
        } else {
            distance = maxValue;
        }

        return distance;
    }

    /**
     * Reads an integer from the given array at the specified offset.
     * The raw value is read as 4 bytes in big endian order.
     *
     * @param buf the byte array to read the integer from
     * @param offset the position where to read the integer from inside the array
     *
     * @return the integer read
     */
    private static int readInt(byte[] buf, int offset) {
        int result = 0;

        for (int i = 0; i < 4; i++) {
            int byteValue = buf[offset + i];
            // Masking with 0xff stops sign extension of negative bytes; without it a byte such as
            // 0x80 would fill the upper bits with ones and corrupt the bytes read before it.
            result = result << 8 | 0xff & byteValue;
        }

        return result;
    }

    /**
     * Reads a short from the given array at the specified offset.
     * The raw value is read as 2 bytes in big endian order.
     *
     * @param buf the byte array to read the short from
     * @param offset the position where to read the short from inside the array
     *
     * @return the short read
     */
    private static short readShort(byte buf[], int offset) {
        short s = 0;
        for (int i = 0; i < 2; i++) {
            int b = 0xff & buf[offset + i];
            // The cast back to short after each shift keeps the result signed, so bytes 0xFF 0xFE
            // give -2, not 65534.
            s = (short) (s << 8 | b);
        }

        return s;
    }

    /**
     * Writes the low 16 bits of a value to a byte array. The value will be placed at the given offset into the array.
     * The value will be stored in big endian order.
     *
     * @param target the byte array to write the value into
     * @param offset the offset into the array
     * @param val the value to write
     */
    private static void writeUnsignedShort(byte[] target, int offset, int val) {
        for (int i = 1; i >= 0; --i) {
            target[offset + i] = (byte) (val & 0xff);
            val >>>= 8;
        }
    }

    /**
     * Checks if the given point is inside the specified rectangle, given by its
     * left upper corner plus width and height; the edges count as inside.
     *
     * @param pointX x coordinate of the point to check
     * @param pointY y coordinate of the point to check
     * @param rectX x coordinate of the test rectangle
     * @param rectY y coordinate of the test rectangle
     * @param rectWidth width of the test rectangle
     * @param rectHeight height of the test rectangle
     *
     * @return true if pointX/pointY is within the rectangle
     */
    private static boolean rectContains(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        int left = pointX - rectX;
        int top = pointY - rectY;

        // Both edges count as inside, so a rectangle of width 10 covers 11 x positions.
        return (left >= 0) && (left <= rectWidth) && (top >= 0) && (top <= rectHeight);
    }


    /**
     * Edges are inclusive: rectangles that only touch (x + w == x2) still count as overlapping,
     * and so do zero-sized ones.
     */
    static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        boolean overlapX = false;
        boolean overlapY = false;
        if (x < x2) {
            overlapX = x + w >= x2;
        } else if (x2 + w2 < x) {
            overlapX = false;
        } else {
            overlapX = true;
        }

        if (y < y2) {
            overlapY = y + h >= y2;
        } else if (y2 + h2 < y) {
            overlapY = false;
        } else {
            overlapY = true;
        }
        if (!overlapX || !overlapY) {
            return false;
        } else {
            return true;
        }
    }

    private static int divide(int a, int b) {
        return a / b;
    }

    private static void drawUnitRow(Graphics g, int sx, int sy, int sdx, int sdy, Unit unit, int start, int count,
            int stride, int highlightIdx, int highlightOffset) {
        resetClip(g);
        for (int idx = 0; idx < count; ++idx) {
            int spriteId = start + idx * stride + (idx == highlightIdx ? highlightOffset : 0);
            unit.drawFrameAt(g, sx, sy, spriteId);
            sx += sdx;
            sy += sdy;
        }
    }

    private static void drawSpriteStrip(Graphics g, int spriteBase, int count, int sx, int sy, int sdx, int sdy,
            int highlightIdx) {
        for (int idx = 0; idx < count; ++idx) {
            if (highlightIdx == idx) {
                spriteSheet.drawFrameAt(g, sx, sy, spriteBase + idx * 2 + 1);
            } else {
                spriteSheet.drawFrameAt(g, sx, sy, spriteBase + idx * 2);
            }
            sx += sdx;
            sy += sdy;
        }
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * The fill is inset by the frame thickness minus one pixel so it sits just under the frame
     * edges. A missing frame id leaves its size at -1, which widens the fill by one pixel per
     * side. Corners use cornerTL's size for all four corners.
     */
    private static void drawFramedPanel(Graphics g, int fillColorIdx, boolean useTile, int x, int y, int width,
            int height, int cornerTL, int cornerTR, int cornerBL, int cornerBR, int hfrmID, int vfrmID) {
        int edgeY = -1;
        int cornerW = -1;
        int cornerH = -1;
        int hfrmH = -1;
        int vfrmW = -1;
        if (cornerTL >= 0) {
            cornerW = spriteSheet.moduleWidth(cornerTL);
            cornerH = spriteSheet.moduleHeight(cornerTL);
        }
        if (hfrmID >= 0) {
            hfrmH = spriteSheet.moduleHeight(hfrmID);
        }
        if (vfrmID >= 0) {
            vfrmW = spriteSheet.moduleWidth(vfrmID);
        }
        if (useTile) {
            tileSprite(g, fillColorIdx, x + vfrmW - 1, y + hfrmH - 1, width - vfrmW * 2 + 2, height - hfrmH * 2 + 2);
        } else {
            fillArea(g, fillColorIdx, x + vfrmW - 1, y + hfrmH - 1, width - vfrmW * 2 + 2, height - hfrmH * 2 + 2);
        }
        int cx = x + cornerW;
        int cy = y;
        // Edge tiles are clipped between the corners. The last tile is drawn flush to the far
        // edge, so a width that is not a multiple of the tile size overlaps instead of leaving a
        // gap.
        g.setClip(x + cornerW, y, width - cornerW * 2, height);
        if (hfrmID >= 0) {
            int offsetW = spriteSheet.moduleWidth(hfrmID);
            while (cx < width + x - offsetW) {
                spriteSheet.drawModule(g, hfrmID, cx, cy, 0);
                spriteSheet.drawModule(g, hfrmID, cx, cy + height - hfrmH, 1);
                cx += offsetW;
            }
            spriteSheet.drawModule(g, hfrmID, width + x - offsetW, cy, 0);
            spriteSheet.drawModule(g, hfrmID, width + x - offsetW, cy + height - hfrmH, 1);
        }
        g.setClip(x, y + cornerH, width, height - cornerH * 2);
        if (vfrmID >= 0) {
            cx = x;
            int offsetH = spriteSheet.moduleHeight(vfrmID);
            edgeY = y + cornerH;
            while (edgeY < height + y - offsetH) {
                spriteSheet.drawModule(g, vfrmID, cx, edgeY, 0);
                spriteSheet.drawModule(g, vfrmID, cx + width - vfrmW, edgeY, 2);
                edgeY += offsetH;
            }
            spriteSheet.drawModule(g, vfrmID, cx, y + height - offsetH, 0);
            spriteSheet.drawModule(g, vfrmID, cx + width - vfrmW, y + height - offsetH, 2);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (cornerTL >= 0) {
            spriteSheet.drawModule(g, cornerTL, x, y, 0);
        }
        if (cornerTR >= 0) {
            spriteSheet.drawModule(g, cornerTR, x + width - cornerW, y, 2);
        }
        if (cornerBL >= 0) {
            spriteSheet.drawModule(g, cornerBL, x, y + height - cornerH, 1);
        }
        if (cornerBR >= 0) {
            spriteSheet.drawModule(g, cornerBR, x + width - cornerW, y + height - cornerH, 3);
        }
    }

    static int randomRange(int a, int b) {
        // Returns a value in [a, b). b must be greater than a, or the modulus divides by zero or
        // yields values outside the range. Math.abs(Integer.MIN_VALUE) stays negative, so on that
        // rare draw the result can fall below a.
        return Math.abs(GameCanvas.random.nextInt()) % (b - a) + a;
    }

    /**
     * The outline is the text drawn one pixel off in the four axis directions, drawn first so the
     * main colour ends on top. Equal colours skip those four extra draws.
     */
    private static void drawOutlinedText(Graphics g, int textId, int x, int y, int anchor, int textColor,
            int outlineColor) {
        String txt = messageTexts[textId];
        if (textColor != outlineColor) {
            g.setColor(outlineColor);
            g.drawString(txt, x + 1, y, anchor);
            g.drawString(txt, x, y + 1, anchor);
            g.drawString(txt, x - 1, y, anchor);
            g.drawString(txt, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(txt, x, y, anchor);

    }

    private static void drawOutlinedNumber(Graphics g, long number, int x, int y, int anchor, int textColor,
            int outlineColor) {
        String txt = "" + number;
        if (textColor != outlineColor) {
            g.setColor(outlineColor);
            g.drawString(txt, x + 1, y, anchor);
            g.drawString(txt, x, y + 1, anchor);
            g.drawString(txt, x - 1, y, anchor);
            g.drawString(txt, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(txt, x, y, anchor);

    }

    private static void drawOutlinedString(Graphics g, String txt, int x, int y, int anchor, int textColor,
            int outlineColor) {
        if (textColor != outlineColor) {
            g.setColor(outlineColor);
            g.drawString(txt, x + 1, y, anchor);
            g.drawString(txt, x, y + 1, anchor);
            g.drawString(txt, x - 1, y, anchor);
            g.drawString(txt, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(txt, x, y, anchor);

    }

    private static void drawWrappedText(Graphics g, int textId, int x, int y, int anchor, int textColor,
            int outlineColor, int lineWidth, int maxLines) {
        String txt = messageTexts[textId];
        int totalLen = txt.length();
        int pos = 0;
        // Lines break by character count, not by word or pixel width. With maxLines <= 0 the count
        // is derived, e.g. 25 chars at width 10 gives 3 lines. lineWidth must not be 0.
        int linesToDraw = maxLines > 0 ? maxLines : totalLen / lineWidth + 1;
        for (int line = 0; line < linesToDraw && pos < totalLen; line++) {
            int currentLineLen = (pos + lineWidth >= totalLen) ? (totalLen - pos) : lineWidth;
            if (textColor != outlineColor) {
                g.setColor(outlineColor);
                g.drawSubstring(txt, pos, currentLineLen, x - 1, y + line * fontHeight, anchor);
                g.drawSubstring(txt, pos, currentLineLen, x + 1, y + line * fontHeight, anchor);
                g.drawSubstring(txt, pos, currentLineLen, x, y + line * fontHeight - 1, anchor);
                g.drawSubstring(txt, pos, currentLineLen, x, y + line * fontHeight + 1, anchor);
            }
            g.setColor(textColor);
            g.drawSubstring(txt, pos, currentLineLen, x, y + line * fontHeight, anchor);
            pos += currentLineLen;
        }
    }

    private static void drawWrappedString(Graphics g, String txt, int x, int y, int anchor, int textColor,
            int outlineColor, int lineWidth, int maxLines) {
        int totalLen = txt.length();
        int pos = 0;
        int linesToDraw = maxLines > 0 ? maxLines : totalLen / lineWidth + 1;
        for (int line = 0; line < linesToDraw && pos < totalLen; line++) {
            int currentLineLen = (pos + lineWidth >= totalLen) ? (totalLen - pos) : lineWidth;
            if (textColor != outlineColor) {
                g.setColor(outlineColor);
                g.drawSubstring(txt, pos, currentLineLen, x - 1, y + line * fontHeight, anchor);
                g.drawSubstring(txt, pos, currentLineLen, x + 1, y + line * fontHeight, anchor);
                g.drawSubstring(txt, pos, currentLineLen, x, y + line * fontHeight - 1, anchor);
                g.drawSubstring(txt, pos, currentLineLen, x, y + line * fontHeight + 1, anchor);
            }
            g.setColor(textColor);
            g.drawSubstring(txt, pos, currentLineLen, x, y + line * fontHeight, anchor);

            pos += currentLineLen;
        }
    }

    private static void fillArea(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void drawRectOutline(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawRect(x, y, width, height);
    }

    /**
     * No square root is taken, so compare the result with a squared radius. Differences above
     * about 46340 overflow int.
     */
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Returns 0 when the target is up (dy < 0), 2 when down, 3 when left and 1 when right, and -1
     * when both points are equal. Ties between |dx| and |dy| resolve to the vertical direction, so
     * (0,0) to (3,-3) gives 0.
     */
    static int directionTo(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            return -1;
        }
        int dy = y2 - y1;
        int dx = x2 - x1;
        if (Math.abs(dy) >= Math.abs(dx)) {
            if (dy < 0) {
                return 0;
            }
            return 2;
        } else if (dx < 0) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Digits map to glyphs startGlyph..startGlyph+9, '-' to startGlyph-1 and '+' to startGlyph-2,
     * so the sheet needs both sign glyphs just before the digits. With showSign, only positive
     * values gain a '+'; zero is drawn unsigned.
     */
    private static void drawNumber(Graphics g, int startGlyph, boolean showSign, int value, int x, int y, int justify) {
        int charCount = 0;
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        if (showSign) {
            if (value > 0) {
                sb.insert(0, "+");
            }
        }
        char[] chars = sb.toString().toCharArray();
        int sx = x;
        int sy = y;
        int glyph = 0;
        int glyphWidth = 0;
        charCount = chars.length;
        for (int i = 0; i < charCount; i++) {
            char chr = 0;
            // right-aligned numbers are laid out from the last character backwards
            chr = chars[justify != 0 && (justify & 4) == 0 ? charCount - 1 - i : i];
            glyph = 0;
            if (chr == '+') {
                glyph = startGlyph - 2;
            } else if (chr == '-') {
                glyph = startGlyph - 1;
            } else {
                glyph = startGlyph + (chr - '0');
            }
            glyphWidth = spriteSheet.moduleWidth(glyph);
            // A nonzero justify without bit 4 means right alignment: x is the right edge, and each
            // glyph's width is subtracted before it is drawn.
            if (justify != 0 && (justify & 4) == 0) {
                sx -= glyphWidth;
                spriteSheet.drawModule(g, glyph, sx, sy, 0);
                continue;
            } else {
                spriteSheet.drawModule(g, glyph, sx, sy, 0);
                sx += glyphWidth;
                continue;
            }
        }
    }

    private static void drawSoftKeys(Graphics g, int backTextId, int skipTextId, int textColor, int outlineColor) {
        drawOutlinedText(g, backTextId, 4, softKeyY, 20, textColor, outlineColor);

        drawOutlinedText(g, skipTextId, 236, softKeyY, 24, textColor, outlineColor);
    }

    /**
     * Type index 0 is a signed byte, 1 a short, 2 an int and 3 an unsigned byte; any other value
     * reads an unsigned short. A read failure is printed and 0 is returned, so a truncated stream
     * yields zeros instead of an error.
     */
    private static int readValue(DataInputStream in, int typeIdx) {
        int retValue = 0;
        try {
            switch (typeIdx) {
                case 0:
                    retValue = in.readByte();
                    break;
                case 1:
                    retValue = in.readShort();
                    break;
                case 2:
                    retValue = in.readInt();
                    break;
                case 3:
                    retValue = in.readUnsignedByte();
                    break;
                default:
                    retValue = in.readUnsignedShort();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retValue;
    }

    /**
     * A single read() may fill fewer than count bytes; the rest stay 0 and no error is raised.
     */
    private static byte[] readBytes(DataInputStream in, int count) {
        byte[] arr = new byte[count];
        try {
            in.read(arr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arr;
    }

    private static short[] readShorts(DataInputStream in, int count) {
        short[] arr = new short[count];
        try {
            for (int i = 0; i < count; ++i) {
                arr[i] = in.readShort();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arr;
    }

    /**
     * Six party members are assumed. Equipment slots 14..19 are emptied before the stats are
     * computed, then current values stats[3] and stats[5] are set to their maxima stats[4] and
     * stats[6].
     */
    private static void initUnitGroups() {
        for (int m = 0; m < 6; ++m) {
            partyMembers[m].stats[12] = 0;
            for (int s = 14; s <= 19; ++s) {
                partyMembers[m].stats[s] = -1;
            }

            computeUnitStats(m);
            partyMembers[m].stats[1] = 0;
            partyMembers[m].stats[3] = partyMembers[m].stats[4];
            partyMembers[m].stats[5] = partyMembers[m].stats[6];
            partyMembers[m].stats[20] = 0;
            partyMembers[m].attributes[3] = (short) m;
        }
    }

    /**
     * Skills are granted from rows 0..rank-1 of the member's layout. Negative ids are skipped, and
     * skills already held are not added again, so repeated calls are harmless.
     */
    private static void applyGroup(int memberIdx, boolean showEvent) {
        Unit u = partyMembers[memberIdx];

        int rank = u.stats[12];
        for (int s = 0; s < rank; ++s) {
            int skillID = growthTable[memberIdx][s][0];
            if (skillID < 0) {
                continue;
            }

            if (!u.hasSkill(skillID)) {
                u.addSkill(skillID, 1);
                if (showEvent) {
                    queueEvent(3, memberIdx, skillID, 0);
                }
            }
        }
    }

    private static void computeUnitStats(int memberIdx) {
        Unit u = partyMembers[memberIdx];
        int rank = partyMembers[memberIdx].stats[12];
        int[] bonus = new int[8];
        // Each equipped item holds up to four (attribute, amount) pairs at columns 1..8. An
        // attribute id of 0 means an empty pair, and ids must be in 0..7 to fit bonus.
        for (int eq = 14; eq <= 19; ++eq) {
            int itemId = partyMembers[memberIdx].stats[eq];
            if (itemId >= 0) {
                for (int col = 1; col <= 7; col += 2) {
                    if (equipTable[itemId][col] != 0) {
                        bonus[equipTable[itemId][col]] += equipTable[itemId][col + 1];
                    }
                }
            }
        }

        u.stats[0] = growthTable[memberIdx][rank][3];

        // stats[2] reads the next rank's value from column 3, and becomes 0 at the last rank.
        u.stats[2] = rank + 1 < growthTable[memberIdx].length ? growthTable[memberIdx][rank + 1][3] : 0;
        u.stats[4] = growthTable[memberIdx][rank][4] + bonus[4];
        u.stats[6] = growthTable[memberIdx][rank][5] + bonus[5];
        u.stats[7] = growthTable[memberIdx][rank][6] + bonus[1];
        u.stats[8] = growthTable[memberIdx][rank][7] + bonus[2];
        u.stats[9] = growthTable[memberIdx][rank][8] + bonus[3];
        u.stats[11] = growthTable[memberIdx][rank][10] + bonus[7];
        u.stats[10] = growthTable[memberIdx][rank][9] + bonus[6];
        u.stats[13] = growthTable[memberIdx][rank][11];
        u.stats[26] = growthTable[memberIdx][rank][12];

        // Current values are clamped after maxima are recomputed, so unequipping gear cannot leave
        // them above the new maximum.
        u.stats[3] = Math.min(u.stats[3], u.stats[4]);
        u.stats[5] = Math.min(u.stats[5], u.stats[6]);
    }

    /**
     * dropList holds (key, count) pairs, so at most 64 distinct keys fit. A repeated key adds
     * to its existing count.
     */
    private static void addDrop(int key, int count) {
        boolean found = false;
        for (int idx = 0; idx < dropCount; ++idx) {
            if (dropList[idx << 1] == key) {
                dropList[(idx << 1) + 1] += count;
                found = true;
                break;
            }
        }

        if (!found) {
            dropList[dropCount << 1] = key;
            dropList[(dropCount << 1) + 1] = count;
            ++dropCount;
        }
    }

    private static void startBattle(int formation, int escapeFlag, int defeatFlag) {
        battleParams[2] = formation;
        battleParams[0] = escapeFlag;
        battleParams[1] = defeatFlag;
        battleParams[3] = 1;
        battleTurn = 0;

        setSubState((byte) 2);
    }

    /**
     * previousMode keeps the mode set just before, so switching twice loses the older one.
     */
    private static void setMode(int newMode) {
        previousMode = currentMode;
        currentMode = newMode;
    }

    private static void updateState() {
        turnReady = false;
        for (int i = 0; i < battleUnitCount; ++i) {
            battleUnits[i].update();
        }

        background.update();
        turnReady = updateEffects();

        // Masks are reset every update, and some modes narrow them. A pending dirty flag later
        // forces the low three bits of clipShift back on.
        clipMask = 255;
        clipShift = 15;

        drawCommandCount = 0;
        switch (currentMode) {
            case 0:
                if (!runQueue()) {
                    beginPlayerTurn();
                }
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                runQueue();
                resetInputState();
                break;
            case 3:
                updateTargetCursor(targetDialog);
                break;
            case 4:
                processNextEvent();
                clipMask &= ~4;
                clipShift = 7;
                break;
            case 5:
                endBattle();
                break;
            case 6:
                handleResultInput();
                break;
            case 7:
                resolveStage();
                break;
            case 8:
                updateStage();
                break;
            case 10:
                finishAction();
                break;
            case 11:
                closeScreen();
                break;
            case 12:
                nextTurn();
                break;
            case 13:
                clipShift = 7;
                clipMask &= ~4;
                updateMessage();
                break;
            case 14:
                handleConfirm();
                break;
            case 15:
                handleCancel();
                break;
            default:
                break;
        }
        Actor.confirmed = false;

        if (dirty) {
            dirty = false;
            clipShift |= 7;
        }
    }

    /**
     * Level.finished is set before stage.update(), and the stage can clear it to stay open. The mode
     * switches only once it stays true, after the sprites are refreshed and the stage released.
     */
    private static void closeScreen() {
        Level.finished = true;
        stage.update();

        if (Level.finished) {
            refreshSprites();
            stage.release();
            stage = null;

            setMode(Level.nextMode);

            battleParams[3] = 1;
        }
    }

    /**
     * A stage resolves only once updateEffects reported true; until then the mode stays 7 and this
     * runs again next update. Both flags start true and are cleared by any unit that breaks the
     * rule, so an empty roster counts as a win.
     */
    private static void resolveStage() {
        boolean enemiesDown = true;
        boolean partyDown = true;
        boolean offerPurchase = false;
        if (turnReady) {
            for (int i = 0; i < battleUnitCount; i++) {
                Unit spr = battleUnits[i];

                // Bit 0 of stats[21] marks a unit as down. A side-1 unit that is down has attributes[1]
                // zeroed; any side-1 unit still up means the win branch is not taken.
                if (spr.stats[20] == 1) {
                    if ((spr.stats[21] & 1) != 0) {
                        spr.attributes[1] = 0;
                    } else {
                        enemiesDown = false;
                    }
                } else if (spr.stats[20] == 0) {
                    // Any side-0 unit that is still up keeps partyDown false, so the defeat branch
                    // needs every side-0 unit down.
                    if ((spr.stats[21] & 1) == 0) {
                        partyDown = false;
                    }
                }
            }

            if (enemiesDown) {
                battleOutcome = 0;
                applyBattleResult();
                // flagTable[14] is set to 1 as soon as this event fires, so the offer can trigger
                // at most once per flag table.
                if (flagTable[14] == 0) {
                    for (int i = 0; i < 6; i++) {
                        if (partyMembers[i].attributes[13] == 1 &&
                                (partyMembers[i].stats[21] & 1) == 0 && flagTable[3] == 20) {
                            if (partyMembers[i].stats[12] >= flagTable[3] - 1) {
                                offerPurchase = true;
                            }
                        }
                    }
                }

                if (offerPurchase) {
                    flagTable[14] = 1;
                    // The previous Actor is released before a new one is created so only one Actor
                    // is held in activeDialog at a time.
                    if (null != activeDialog) {
                        activeDialog.release();
                        activeDialog = null;
                    }
                    sendFailed = true;
                    activeDialog = Actor.create();
                    purchaseItem = 3;
                    activeDialog.setType(36);
                    activeDialog.isActive = true;
                    // textId is derived from purchaseItem: 1018 + 3 = 1021 here, and 1018 + 8 =
                    // 1026 in the defeat branch below.
                    activeDialog.textId = 1018 + purchaseItem;
                    eventPurchaseId = 1045;

                    activeDialog.open();

                    prepareSms();
                    setMode(15);
                } else {
                    setMode(4);
                }
                return;
            } else if (partyDown) {
                // When battleParams[1] is 1, a defeat ends the battle directly with battleOutcome 1
                // instead of opening the choice in mode 14.
                if (battleParams[1] == 1) {
                    battleOutcome = 1;
                    applyBattleResult();
                    setMode(4);
                    return;
                }

                if (null != activeDialog) {
                    activeDialog.release();
                    activeDialog = null;
                }

                activeDialog = Actor.create();
                purchaseItem = 8;
                activeDialog.setType(36);
                activeDialog.isActive = true;
                activeDialog.textId = 1018 + purchaseItem;

                activeDialog.open();

                prepareSms();
                setMode(14);
                return;
            } else {
                // Neither side is fully down, so play continues in mode 12.
                setMode(12);
            }
        }
    }

    private static void runPhase() {
        switch (loadStep) {
            case 0:
                if (soundEnabled) {
                    stopMusic();
                }
                battleTurn = 0;
                battleUnitCount = activeIndex = 0;
                spriteCount = eventCount = eventCursor = 0;
                clearStatusEffects();
                System.gc();
                break;

            case 1:
                menuRoot = Actor.create();
                menuRoot.setType(20);
                infoDialog = Actor.create();
                infoDialog.setType(0);
                menuRoot.addChild(infoDialog);
                targetDialog = Actor.create();
                targetDialog.setType(21);
                menuRoot.isActive = true;
                menuRoot.visible = true;
                targetDialog.isActive = false;
                targetDialog.visible = false;
                Actor purchaseDialog = Actor.create();
                purchaseDialog.setType(36);
                purchaseDialog.drawFlags = 1024;
                purchaseDialog.visible = false;
                purchaseDialog.isActive = false;
                menuRoot.addChild(purchaseDialog);
    
                break;

            case 2:
                for (int i = 0x0; i < eventStack.length; i++)
                    eventStack[i] = 0x0;
                flagTable[187] = 0;
                break;

            case 3: { // 把表中第4项为1的节点移到 itemList 后面
                // This walks inventoryList from the node after its head. nextNode is moved
                // forward before node is unlinked, so the loop never follows links from a node
                // that has already been detached.
                PoolNode nextNode = inventoryList.next;
                PoolNode lastMoved = itemList;
                PoolNode node = nextNode;
                while (null != node) {
                    // A node stays in place unless column 4 of its itemTable row equals 1.
                    if (itemTable[node.key][4] != 1) {
                        node = nextNode = nextNode.next;
                        continue;
                    }    
                    nextNode = nextNode.next;
                    node.unlink();
                    node.prev = null;
                    node.next = null;
                    // Moved nodes are inserted one after another after itemList's head, so they
                    // keep the order they had in inventoryList.
                    lastMoved.insertAfter(node);
                    lastMoved = lastMoved.next;
                    node = nextNode;
                }
                break;
            }

            case 4: {
                // 只加载本组敌人需要的图片，其余的释放
                for (int i = 0; i < 0x3; i++) {
                    // battleParams[2] selects the formation row. Columns 0 to 2 hold enemy ids,
                    // and a negative id means the slot is empty.
                    int enemyID = formationTable[battleParams[2]][i];
                    if (enemyID >= 0)
                        enemyImageIds[i] = 41 + enemyTable[enemyID][1];
                    else
                        enemyImageIds[i] = -1;
                    System.out.println("enemyID: " + enemyID);
                }
    
                int slot = 0;
                // 0x29 to 0x37 is the image index range 41 to 55, which is 41 plus enemyTable
                // column 1. Images this formation does not use are dropped so their memory can be
                // reclaimed.
                for (int k = 0x29; k <= 0x37; k++) {
                    // When the inner loop runs to the end, slot becomes 3, which marks "not
                    // used by this formation".
                    for (slot = 0; slot < 0x3; slot++)
                        if (enemyImageIds[slot] == k)
                            break;
                    if (slot < 0x3) {
                        if (null == imageCache[k]) {
                            try {
                                // If loading fails, the slot stays null and the failure is only
                                // printed.
                                imageCache[k] = Image.createImage("/png" + k);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        if (null != imageCache[k])
                            imageCache[k] = null;
                    }
                }
    
                break;
            }

            case 5:
                // This scans the six party members. Those with attributes[13] equal to 1 are
                // copied into battle units, up to three of them.
                for (int i = 0; i < 0x6; i++) {
                    Unit member = partyMembers[i];
                    if (member.attributes[0xd] == 0x1) {
                        // nextBattleSlot's result is used directly as an index into battleUnits and
                        // the ally position tables.
                        int slot = nextBattleSlot();
                        Unit battler = battleUnits[slot];
                        for (int a = 0x0; a < 0xe; a++)
                            battler.attributes[a] = 0x0;
                        // The battle image id is the party imageId plus 0x38. Case 6 uses the same
                        // offset to load that image.
                        battler.imageId = member.imageId + 0x38;
                        battler.defaultImageId = battler.imageId;
                        // When readyCount is 1 or less, the unit is placed at ally position 1
                        // whatever its slot is.
                        battler.posX = ScreenLayout.allyX[readyCount > 0x1 ? slot : 1];
                        battler.posY = ScreenLayout.allyY[readyCount > 0x1 ? slot : 1];
                        // copyFrom runs after the position and image are set. The effects, stats
                        // and skill list written below come after it, so they win over the
                        // copied values.
                        battler.copyFrom(member);
                        for (int c = 0; c < 0x2c; c++)
                            battler.effects[c] = 0;
                        // Bit 0 of stats[21] marks a unit that enters battle with stats[3] at or
                        // below zero. Case 6 uses this bit to pick pose 5.
                        if (battler.stats[3] <= 0)
                            battler.stats[21] |= 1;
                        else
                            battler.stats[21] = 0;
                        // stats[25] records the party index this battle unit came from.
                        battler.stats[25] = i;
                        battler.stats[26] = member.stats[26];
                        // The skill chain is shared with the party member rather than copied, so
                        // changes through one are seen by the other.
                        battler.skillList.next = member.skillList.next;
                        battler.attributes[1] = 1;
                        battler.stats[20] = 0;
                        battler.stats[0x1b] = 0x3;
                        battleUnitCount++;
                        // At most three party units are brought in, matching the break at three
                        // here.
                        if (battleUnitCount >= 3)
                            break;
                    }
                }
                break;

            case 6:
                for (int i = 0; i < 6; i++) {
                    Unit member = partyMembers[i];
                    // This uses the same 0x38 offset as case 5. Images for party members without
                    // the flag are released.
                    int imageIdx = 0x38 + member.imageId;
                    if (member.attributes[0xd] == 0x1) {
                        if (null == imageCache[imageIdx]) {
                            try {
                                imageCache[imageIdx] = Image.createImage("/png" + imageIdx);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        if (null != imageCache[imageIdx])
                            imageCache[imageIdx] = null;
                    }
                }
                // This loop runs over readyCount, not battleUnitCount. It expects the images loaded
                // just above to be in place for each unit's imageId.
                for (int j = 0; j < readyCount; j++) {
                    Unit battler = battleUnits[j];
                    battler.setImage(imageCache[battler.imageId]);
                    if ((0x1 & battler.stats[21]) != 0)
                        battler.setAnimation(0x5);
                        
                    else if (battler.stats[3] < battler.stats[4] / 3)
                        battler.setAnimation(0x6);
                    else
                        battler.setAnimation(0x0);
                    battler.setPosition(battler.posX, battler.posY);
                    battler.looping = true;
                }
                break;

            case 7:
                for (int i = 0; i < 0x3; i++) {
                    int enemyID = formationTable[battleParams[2]][i];
                    // Enemies are placed after the party units, starting at index battleUnitCount,
                    // which grows with each enemy added.
                    Unit enemy = battleUnits[battleUnitCount];
                    for (int c = 0x0; c < 0xe; c++)
                        enemy.attributes[c] = 0x0;
                    if (enemyID >= 0) {
                        enemy.defaultImageId = 41 + enemyTable[enemyID][1];
                        enemy.imageId = enemy.defaultImageId;
                        enemy.setImage(imageCache[41 + enemyTable[enemyID][1]]);
                        enemy.setAnimation(0x0);
                        enemy.attributes[1] = 1;
                        enemy.posX = ScreenLayout.enemyX[i];
                        enemy.posY = ScreenLayout.enemyY[i];
                        enemy.setPosition(enemy.posX, enemy.posY);
                        enemy.looping = true;
                        enemy.stats = new int[28];
                        enemy.attributes[3] = 0x6;
                        // stats[0x1b] is 0 when column 0 of the enemy's row is 1, and 3 otherwise.
                        if (enemyTable[enemyID][0] == 0x1)
                            enemy.stats[0x1b] = 0x0;
                        else
                            enemy.stats[0x1b] = 0x3;
                        // Columns 6 and 7 each fill both the current and the maximum value, so
                        // enemies start full.
                        enemy.stats[3] = enemyTable[enemyID][6];
                        enemy.stats[4] = enemyTable[enemyID][6];
                        enemy.stats[5] = enemyTable[enemyID][7];
                        enemy.stats[6] = enemyTable[enemyID][7];
                        enemy.stats[7] = enemyTable[enemyID][8];
                        enemy.stats[8] = enemyTable[enemyID][9];
                        enemy.stats[9] = enemyTable[enemyID][10];
                        enemy.stats[13] = enemyTable[enemyID][13];
                        enemy.stats[24] = enemyTable[enemyID][25];
                        enemy.stats[14] = -0x1;
                        enemy.stats[15] = -0x1;
                        enemy.stats[16] = -0x1;
                        enemy.stats[17] = -0x1;
                        enemy.stats[18] = -0x1;
                        enemy.stats[19] = -0x1;
                        enemy.stats[26] = enemyTable[enemyID][24];
                        for (int c = 0x0; c < 0x2; c++)
                            if (enemyTable[enemyID][14 + c * 0x2] > -0x1)
                                enemy.addSkill(enemyTable[enemyID][14 + c * 0x2], 0x1);
                        enemy.stats[20] = 0x1;
                        enemy.stats[21] = 0;  
                        enemy.stats[25] = enemyID;
                        battleUnitCount++;
                    }
                }
                break;

            case 8:
                // The image is loaded only when enabledFlags[6] is false. Otherwise imageCache[6]
                // must already be set.
                if (!enabledFlags[0x6])
                    try {
                    imageCache[0x6] = Image.createImage("/png6");
                } catch (IOException ex) {
                }
    
                for (int c = 0; c < 6; c++) {
                    // This uses indices 0 to 5 of both effectSprites and battleUnits, so both arrays
                    // need at least six entries.
                    effectSprites[c].setImage(imageCache[0x6]);
                    (effectSprites[c]).visible = true;
                    (effectSprites[c]).looping = false;
                    (effectSprites[c]).setPosition((battleUnits[c]).posX, (battleUnits[c]).posY);
                }
                if (null == cursorSprite) {
                    cursorSprite = new Unit(0x6, 0x6, -0x1);
                }
                cursorSprite.setImage(imageCache[0x6]);
                cursorSprite.visible = true;
                cursorSprite.looping = false;
                cursorSprite.setPosition(0x78, 0xa0);
                break;

            case 9:
                drawCount = 0;
                for (int c = 0; c < battleUnitCount; c++)
                    addToDrawList(battleUnits[c]);
                // Only the first battleUnitCount entries are cleared and filled, so entries past that
                // can hold data from an earlier battle.
                for (int c = 0; c < battleUnitCount; c++)
                    orderList[c] = -0x1;
                // 按 stats[13] 从小到大排出行动顺序
                for (int c = 0; c < battleUnitCount; c++) {
                    int agi = battleUnits[c].stats[13];
                    int index = c;
                    int otherAgi;
                    // This is an insertion sort into orderList. A slot still holding -1 counts as
                    // Integer.MAX_VALUE, so a new unit stops there before any empty entry.
                    for (int c2 = 0; c2 < c; c2++) {
                        if (orderList[c2] >= 0) {
                            otherAgi = battleUnits[orderList[c2]].stats[13];
                        }
                        else {
                            otherAgi = Integer.MAX_VALUE;
                        }
                        // The strict less-than keeps units with equal stats[13] in index order.
                        // Lower stats[13] acts first, so values {5, 2, 5} give the order 1, 0, 2.
                        if (agi < otherAgi) {
                            index = c2;
                            break;
                        }
                    }
                    // Entries from index up to c shift right by one to open the slot. This only
                    // works because orderList[c] was set to -1 in the loop above.
                    for (int c2 = c; c2 > index; c2--)
                        orderList[c2] = orderList[c2 - 0x1];
                    orderList[index] = c;
                }
                break;

            case 10: {
                GameCanvas.openPack("/0.pak");
                byte[] imageData;

                // The map image bytes come from the open pack file. They must be read before
                // closePack is called.
                backgroundImage = Image.createImage(imageData = readPackEntry(chapterIndex), 0, imageData.length);
                GameCanvas.closePack();
                if (null != background) {
                    background.release();
                    background = null;
                }
                if (null != badgeImage) {
                    badgeImage = null;
                }
                try {
                    // The chapter badge uses image number chapterIndex + 0x43.
                    badgeImage = Image.createImage("/png" + (chapterIndex + 0x43));
                    background = new
                    Unit((chapterIndex + 0x43), (chapterIndex + 0x43), 0x0, badgeImage, true);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case 11:
                battleTurn = -0x1;
                // The unit that acts first is the head of the sorted orderList from case 9.
                activeIndex = orderList[0x0];
                activeSprite = battleUnits[activeIndex];
                setMode(0xc);
                setSubState((byte) 0x3);
                if (soundEnabled)
                    playTrack(musicTracks[1]);
                else {
                    stopMusic();
                }
                break;

            default:
                break;
        }
        // Each call runs one setup step and moves to the next, so the steps run strictly in order
        // across calls.
        loadStep++;
    }

    private static boolean runQueue() {
        boolean keepGoing = true;
        boolean commandProcessed = false;
        while (keepGoing) {
            // Commands run only while their counter matches battleTurn and the index is still
            // below queueEnd. Each command takes 7 ints in commandArgs.
            if ((currentQueueIndex < queueEnd) && (queuedTurns[currentQueueIndex] == battleTurn)) {
                int offset = currentQueueIndex * 7;
                switch (queuedTypes[currentQueueIndex]) {
                    case 41: {
                        int side = -1;
                        switch (commandArgs[offset + 5]) {
                            case 0x0:
                                side = 0;
                                break;
                            case 0x1:
                                side = 2;
                                break;
                            default:
                                break;
                        }
                        // Argument 5 picks the side: 0 gives 0, 1 gives 2, and anything else gives
                        // -1, which never matches, so the queue stops there.
                        if (currentMode == side) {
                            Level level = Level.create();
                            level.eventType = 12;
                            level.commandIndex = currentQueueIndex;
                            if (null == stage) {
                                level.mode = 0;
                                stage = level;
                            } else {
                                level.mode = 1;
                                // If a stage already exists, the new level is added to the end of
                                // its chain instead of replacing it.
                                stage.tail().append(level);
                            }
                            Level.nextMode = currentMode;
                            currentQueueIndex++;
                            battleParams[3] = 0;
                            setMode(11);
                            commandProcessed = true;
                        } else {
                            keepGoing = false;
                        }
                        break;
                    }
                    case 42:
                        eventWritePos = 0x0;
                        eventReadPos = 0x0;
                        queueInputEvent(4, 0x0);
                        switch (commandArgs[offset + 0x1]) {
                            case 0x0:
                                queueInputEvent(1, 0x0);
                                queueInputEvent(2, commandArgs[offset + 0x3]);
                                break;
                            case 0x1:
                                queueInputEvent(1, 0x1);
                                queueInputEvent(2, 0x0);
                                queueInputEvent(1, commandArgs[offset + 0x3]);
                                queueInputEvent(2, 0x0);
                                queueInputEvent(1, commandArgs[offset + 0x2]);
                                queueInputEvent(2, 0x0);
                                if (commandArgs[offset + 0x5] >= 0) {
                                    forcedDamage = commandArgs[offset + 0x5];
                                }
                                break;
                            default:
                                break;
                        }
                        counterValues[0x10] = 0x0;
                        inputMode = 0x2;
                        currentQueueIndex++;
                        // Command 42 queues a full action script and then stops processing, so it
                        // can play before the next command runs.
                        keepGoing = false;
                        break;
                    case 43: {
                        Unit actor = GameCanvas.getActor(commandArgs[offset + 0x1]);
                        actor.setAnimation(commandArgs[offset + 0x2]);
                        actor.setPosition(commandArgs[offset + 0x3], commandArgs[offset + 0x4]);
                        // spriteQueue holds 16 entries. A script with more than 16 of these
                        // commands would run past the end.
                        spriteQueue[spriteCount++] = actor;
                        currentQueueIndex++;
                        break;
                    }
                    case 44:
                        scriptedChoice[0] = commandArgs[offset + 0x1];
                        scriptedChoice[1] = commandArgs[offset + 0x3];
                        // The order here is deliberate: argument 3 goes into scriptedChoice[1] and
                        // argument 2 into scriptedChoice[2].
                        scriptedChoice[2] = commandArgs[offset + 0x2];
                        currentQueueIndex++;
                        break;
                    case 45:
                        scriptedChoice[3] = currentQueueIndex;
                        currentQueueIndex++;
                        break;
                    default:
                        break;
                }
            } else {
                keepGoing = false;
            }
        }
        return commandProcessed;
    }

    private static void beginPlayerTurn() {
        // The same reset is repeated below. Both loops set all four entries to -1.
        for (int c = 0x0; c < 0x4; c++) {
            scriptedChoice[c] = -0x1;
        }
        clipMask = 0xff;
        forcedDamage = -0x1;
        for (int c = 0x0; c < 0x4; c++) {
            scriptedChoice[c] = -0x1;
        }
        statusPanelX = 0x50;
        resultCode = 0;
        stage = Level.create();
        stage.eventType = 0xd;
        stage.mode = 0x0;
        Level.nextMode = 0x1;
        activeSprite.tickEffects();
        selectInputMode();
    
        // A unit with skill 0x38 gets menu row 6, and all others get row 5.
        if (activeSprite.hasSkill(0x38)) {
            menuRoot.optionCount = 0x6;
        } else {
            menuRoot.optionCount = 0x5;
        }
        setMode(0xb);
    }

    private static void openActionMenu() {
        Unit unit = activeSprite;
        stage = Level.create();
        stage.eventType = 0xa;
        stage.mode = 0x0;
        stage.setup(activeIndex, 0x0, actionIndex, activeIndex, 0x1);
        if (unit.effects[0x1] > 0x0) {
            stage.addUnit(unit);
        }
    }

    private static void updateMenu() {
        if (stage == null) {
            openActionMenu();
        } else {
            Level.finished = true;
            stage.update();
            // finished is set to true before update, so it stays true unless update clears it.
            if (Level.finished) {
                activeSprite.stats[0x16] = 0;
                setMode(0xa);
            }
        }
    }

    private static void finishAction() {
        clipMask = 0xff;
        if (inputMode == 0x1) {
            planEnemyMove();
        }
        setMode(0x2);
        stage.release();
        stage = null;
    }

    private static void refreshSprites() {
        for (int m = 0; m < battleUnitCount; m++) {
            Unit unit = battleUnits[m];
            unit.setPosition(unit.posX, unit.posY);
        }
    }

    private static void planEnemyMove() {
        int skillChoice = -1;
        int ownSideAlive = 0;
        int actionKind = 0;
        // roll is a number from 0 to 100. Each skill's chance in column 15+2k is subtracted until roll
        // goes negative.
        int roll = randomRange(0, 100);
        Unit unit = activeSprite;
        int skillCount = unit.skillCount();
        if (unit.effects[0x12] > 0) {
            actionKind = 0;
            ownSideAlive = countAliveOnSide(unit.stats[0x14]);
        } else {
            // 按概率挑一个技能，技能消耗不够时跳过
            for (int k = 0; k < skillCount; k++) {
                int probability = enemyTable[activeSprite.stats[0x19]][15 + 2 * k];
                roll -= probability;
                if (roll < 0) {
                    int skillId = enemyTable[activeSprite.stats[0x19]][14 + 2 * k];
                    if (unit.stats[5] >= skillTable[skillId][2]) {
                        actionKind = 1;
                        skillChoice = k;
                        break;
                    } else {
                        roll += probability;
                    }
                }
            }
        }
        int targetSide = 0x0;
        // targetSide picks which side to target. It normally targets the side opposite stats[0x14], but
        // when effects[0x12] is set and more than one unit is alive it targets the unit's own side.
        if (unit.stats[0x14] == 0) {
            if (unit.effects[0x12] > 0x0 && ownSideAlive > 0x1) {
                targetSide = 0x0;
            } else {
                targetSide = 0x1;
            }
        } else {
            if (unit.effects[0x12] > 0x0 && ownSideAlive > 0x1) {
                targetSide = 0x1;
            } else {
                targetSide = 0x0;
            }
        }
    
        // The target is a random index among the alive units on the chosen side.
        int target = randomRange(0, countAliveOnSide(targetSide));
        eventWritePos = 0x0;
        eventReadPos = 0x0;
        switch (actionKind) {
            case 1:
                queueInputEvent(0x4, 0x0);
                queueInputEvent(0x1, 0x1);
                queueInputEvent(0x2, 0x0);
                queueInputEvent(0x1, skillChoice);
                queueInputEvent(0x2, 0x0);
                queueInputEvent(0x1, target);
                queueInputEvent(0x2, 0x0);
                break;
            case 0:
                queueInputEvent(0x4, 0x0);
                queueInputEvent(0x1, 0x0);
                queueInputEvent(0x2, 0x0);
                queueInputEvent(0x1, target);
                queueInputEvent(0x2, 0x0);
                break;
            default:
                break;
        }
        counterValues[0x10] = 0x0;
    }

    private static void resetInputState() {
        clipMask = 0xff;
        if (null != menuRoot && currentMode == 0x2)
            menuRoot.update();
        if (null != menuRoot && !menuRoot.isActive) {
            clipMask &= ~0x4;
            clipShift = 0x0;
        }
    }

    static void updateCommandBar(Actor menu) {
        boolean panelVisible = true;
        switch (inputMode) {
            case 0:
                if (menu.state == 0x1) {
                    menu.state = 0;
                    menu.children[0x1].open();
                    purchaseItem = 0x6;
                    return;
                }
                changeSelection(menu.counterSlot, menu.optionCount, isKeyPressed(
                                         0x1010),
                                isKeyPressed(0x408), isKeyPressed(
                                         0x820),
                                true);
                break;
            case 1:
            case 2:
                clipMask &= ~0x4;
                clipShift = 0x7;
                dispatchEvent(menu);    
                if (Actor.confirmed) {
                    pendingSelect = counterValues[menu.counterSlot];
                } else {
                    pendingSelect = -1;
                }
                panelVisible = false;
                break;
            case 0x3:
                setMode(0x7);
                return;
            default:
                break;
        }
        if (pendingSelect >= 0x0) {
            // When a scripted step expects a certain choice (scriptedChoice[0]), any other choice
            // opens the confirm menu instead.
            if (scriptedChoice[0] >= 0x0 && pendingSelect != scriptedChoice[0]) {
                openConfirmMenu();
                return;
            }
            switch (pendingSelect) {
                case 3:
                    infoDialog.setType(29);
                    infoDialog.open();
                    infoDialog.children[0].open();
                    break;
                case 1: 
                    actionType = 1;
                    if (activeSprite.skillCount() > 0) {
                        infoDialog.setType(28);
                        infoDialog.followUp = activeIndex;
                        infoDialog.open();
                        infoDialog.visible = panelVisible;
                    }
                    else {
                        messageId = 918;
                        infoDialog.setType(19);
                        infoDialog.open();
                    }
                    break;
                case 0x2:
                    actionType = 0x2;
                    if (itemList.size() - 0x1 > 0) {
                        infoDialog.setType(30);
                        infoDialog.open();
                        infoDialog.visible = panelVisible;
                        infoDialog.children[0].open();
                    } else {
                        messageId = 919;
                        infoDialog.setType(19);
                        infoDialog.open();
                    }
                    break;
                case 0x0:
                    actionType = 0x0;
                    if (activeSprite.effects[0x12] > 0) {
                        int sideBits = 0x0;
                        targetFlags = 40;
                        if (countAliveOnSide(activeSprite.stats[0x14]) > 0x1)
                            sideBits = 0x1;
                        else
                            sideBits = 2;
                        targetFlags |= sideBits;
                    } else {
                        targetFlags = 34;
                    }
    
                    targetMask = buildTargetMask(targetFlags);
                    targetIndex = nextReachableIndex(activeIndex, 1, true);
                    actionLength = 1;
                    setMode(0x3);
                    break;
                case 0x4:
                    // A positive battleParams[0] means escaping can work, with about a 50% chance.
                    // Otherwise the escape always fails.
                    if (battleParams[0x0] > 0) {
                        if (randomRange(0, 100) >= 50) {
                            actionType = 3;
                            messageTextId = 0x39b;
                        } else {
                            actionType = 4;
                            messageTextId = 0x39C;
                        }
                        counterValues[menu.counterSlot] = 0;
                    } else {
                        actionType = 5;
                        messageTextId = 0x39d;
                    }
                    messageTimer = 0x14;
                    openTextScreen(0x1);
                    setMode(0x6);
                    break;
                case 5:
                    actionType = 0x1;
                    actionIndex = 56;
                    // Skill 56 costs the absolute value of its cost column, and it is paid from
                    // gold instead of stats[5].
                    int cost = Math.abs(skillTable[actionIndex][2]);
                    if (gold >= cost) {
                        targetFlags = getTargetFlags(0x1, actionIndex);
                        targetMask = buildTargetMask(targetFlags);
                        actionLength = skillTable[actionIndex][1];
                        targetIndex = nextReachableIndex(activeIndex, 1, true);
                        setMode(0x3);
                    } else {
                        messageId = 904;
                        infoDialog.setType(19);
                        infoDialog.open();
                        menu.state = 0x1;
                        purchaseItem = 0x6;
                        prepareSms();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void openConfirmMenu() {
        stage = Level.create();
        stage.eventType = 0xc;
        stage.mode = 0x0;
        stage.commandIndex = scriptedChoice[3];
        battleParams[3] = 0;
        Level.nextMode = 2;
        setMode(0xb);
    }

    // 从 from 起按 direction 循环查找 targetMask 中置位的下一个单位
    private static int nextReachableIndex(int from, int direction,
                                      boolean wrap) {
        int counter = from;
        do {
            counter += direction;
            // Adding battleUnitCount before the modulo keeps the index non-negative when direction is
            // -1; with 3 units and counter -1 it gives (-1 + 3) % 3 = 2. battleUnitCount must be
            // non-zero or the division throws.
            counter = (counter + battleUnitCount) % battleUnitCount;
            // When wrap is false this returns -1 once the search comes back to the start. When
            // wrap is true it loops forever if no bit of targetMask is set, so the caller must
            // keep at least one bit set.
            if (!wrap && counter == from)
                return -1;
        }
        while ((targetMask & (1 << counter)) == 0);
        return counter;
    }

    static void updateTargetCursor(Actor dialog) {
        clipMask &= ~0x4;
        switch (inputMode) {
            case 0:
                if (isKeyPressed(0x80000)) {
                    setMode(0x2);
                    return;
                }
                if (isKeyPressed(0x102))
                    targetIndex = nextReachableIndex(targetIndex,-1, true);
                else if (isKeyPressed(0x4004))
                    targetIndex = nextReachableIndex(targetIndex,1, true);
                break;
            case 1:
            case 2:
                clipShift = 0x7;
                dispatchEvent(dialog);
                if (Actor.confirmed)
                    targetIndex = nextReachableIndex(targetIndex, (counterValues[dialog.counterSlot]),
                                        true);
                break;
            default:
                break;
        }
        if (isKeyPressed(0x820) || Actor.confirmed) {
            if (scriptedChoice[2] >= 0x0) {
                if (targetIndex != scriptedChoice[2]) {
                    openConfirmMenu();
                    return;
                }
            }
            switch (actionType) {
                case 0x1:
                    Unit caster = activeSprite;
                    PoolNode skillNode = caster.skillList.findByKey(
                                                  actionIndex);
                    // A non-negative cost comes from stats[5], and a negative cost comes from
                    // gold.
                    if (skillTable[actionIndex][2] >= 0)
                        caster.stats[0x5] -= skillTable[actionIndex][2];
                    else
                        gold -= Math.abs(skillTable[actionIndex][2]);
                    // findByKey must return a node here, because the selected skill has to be in
                    // the unit's effect list.
                    ++skillNode.value;
                    if (activeSprite.stats[0x14] == 0)
                        upgradeSkill(caster.stats[0x19], skillNode);
                    break;
                case 0x2:
                    addItem(actionIndex, 0x5, -0x1);
                    break;
                default:
                    break;
            }
            counterValues[0x10] = 0x0;
    
            stage = Level.create();
            stage.eventType = 0x0;
            stage.mode = 0x0;
            stage.setup(activeIndex, actionType, actionIndex,
                        targetIndex,
                        actionLength);
            drawCommandCount = 0;
            setMode(0x8);
        }
    }

    private static void upgradeSkill(int memberIdx, PoolNode skillNode) {
        int upgradeUses = 0;
        // Once the use count reaches column 0xa, the skill's key is replaced by the one in column
        // 9, and a message is queued for it.
        if ((upgradeUses = skillTable[skillNode.key][0xa]) >= 0 && skillTable[skillNode.key][0x9] >= 0) {
            if (skillNode.value >= upgradeUses) {
                eventStack[0] = 0x11;
                eventStack[1] = 0x1;
                eventStack[2] = memberIdx;
                eventStack[3] = skillNode.key;
                skillNode.key = skillTable[skillNode.key][0x9];
            }
        }
    }

    private static void clearActionAmounts() {
        for (int m = 0; m < battleUnitCount; m++) {
            Unit unit = battleUnits[m];
            unit.stats[0x16] = 0;
        }
    }


   private static void applyBattleResult() {
      int goldReward;
      int itemType;
      int index;
      switch(battleOutcome) {
      case 0:
         goldReward = 0;
         int[] expGain = new int[6];
         dropCount = 0;

         int i;
         for(i = 0; i < 3; ++i) {
            if ((index = formationTable[battleParams[2]][i]) >= 0) {
               goldReward = (goldReward + enemyTable[index][3]) * flagTable[4];

               for(int m = 0; m < 6; ++m) {
                  byte expPercent;
                  if ((partyMembers[m].stats[21] & 1) == 0) {
                     if (partyMembers[m].attributes[13] == 1) {
                        expPercent = 100;
                     } else if (partyMembers[m].attributes[12] == 1) {
                        expPercent = 10;
                     } else {
                        expPercent = 0;
                     }
                  } else {
                     expPercent = 0;
                  }

                  if (partyMembers[m].stats[12] >= flagTable[3] - 1) {
                     expPercent = 0;
                  }

                  int expShare = expPercent * (10 - Math.min(10, Math.max(0, partyMembers[m].stats[12] - enemyTable[index][2]))) / 10;
                  expGain[m] += enemyTable[index][5] * expShare / 100;
               }

               for(int k = 0; k < 3; ++k) {
                  int dropId;
                  int dropChance;
                  if ((dropId = enemyTable[index][18 + (k << 1)]) >= 0 && (dropChance = enemyTable[index][19 + (k << 1)]) > 0 && randomRange(0, 100) <= dropChance) {
                     addDrop(dropId, 1);
                  }
               }
            }
         }

         for(i = 0; i < dropCount; ++i) {
            int stackFull = 0;
            itemType = getIdType(dropList[i << 1] & 0xFFFF);
            index = getIdIndex(dropList[i << 1]);
            PoolNode held;
            if (itemType == 4 && (held = effectItems.findByKey(index)) != null && held.value >= shopTable[index][0]) {
               stackFull = 1;
            }

            if (stackFull == 0) {
               if (itemType == 1 && itemTable[index][4] == 1) {
                  itemType = 5;
               }

               if (itemType == 4 && dropList[(i << 1) + 1] >= shopTable[index][0]) {
                  dropList[(i << 1) + 1] = shopTable[index][0];
               }

               queueEvent(4, dropList[(i << 1) + 1], dropList[i << 1], 0);
               addItem(index, itemType, dropList[(i << 1) + 1]);
            }
         }

         queueEvent(5, goldReward, 0, 0);
         gold += goldReward;

         for(index = 0; index < 6; ++index) {
            if (expGain[index] > 0) {
               expGain[index] *= flagTable[0];
               boolean inParty = false;
               if (partyMembers[index].attributes[13] == 1) {
                  inParty = true;
               } else {
                  inParty = false;
               }

               if (inParty) {
                  queueEvent(0, index, expGain[index], 0);
               }

               addExperience(index, expGain[index], inParty);
            }
         }
         break;
      case 1:
         queueEvent(7, 0, 0, 0);
         break;
      case 2:
         queueEvent(6, 0, 0, 0);
      }

   }

   private static void nextTurn() {
      do {
         ++battleTurn;
         activeIndex = orderList[battleTurn % battleUnitCount];
         activeSprite = battleUnits[activeIndex];
      } while((activeSprite.stats[21] & 1) != 0);

      currentMode = 0;
   }

   private static void selectInputMode() {
      if (activeSprite.effects[18] <= 0) {
         if (activeSprite.effects[19] > 0) {
            inputMode = 3;
            return;
         }

         if (activeSprite.stats[20] == 0) {
            inputMode = 0;
            return;
         }
      }

      inputMode = 1;
   }

   private static void queueEvent(int type, int first, int second, int third) {
      int base = eventCount << 2;
      eventQueue[base + 0] = type;
      eventQueue[base + 1] = first;
      eventQueue[base + 2] = second;
      eventQueue[base + 3] = third;
      ++eventCount;
   }

   private static void endBattle() {
      finishBattle();
      spriteSheet.setAnimation(0);
      spriteSheet.setPosition(220, 310);
      spriteSheet.active = true;
   }

   private static void finishBattle() {
      switch(battleOutcome) {
      case 0:
         cleanupBattle();
         setSubState((byte)0);
         break;
      case 1:
         cleanupBattle();
         if (battleParams[1] == 1) {
            flagTable[187] = 1;

            for(int m = 0; m < 6; ++m) {
               Unit member;
               if ((member = partyMembers[m]).attributes[13] == 1) {
                  member.stats[3] = Math.max(member.stats[3], 1);
                  member.stats[21] = 0;
               }
            }

            setSubState((byte)0);
         } else {
            setState((byte)14);
         }
         break;
      case 2:
         cleanupBattle();
         setSubState((byte)0);
      }

      resultPending = false;
   }

   private static void updateMessage() {
      activeDialog.update();
      if (null != activeDialog) {
         clipMask |= 512;
      } else {
         setMode(previousMode);
      }
   }

   private static void processNextEvent() {
      if (eventCursor >= eventCount) {
         loadStep = 0;
         setMode(5);
      } else {
         int base = eventCursor << 2;
         switch(eventQueue[base]) {
         case 0:
            eventStack[2] = eventQueue[base + 1];
            eventStack[1] = eventQueue[base + 2];
            activeDialog = Actor.create();
            activeDialog.setType(14);
            setMode(13);
            break;
         case 2:
            eventStack[2] = eventQueue[base + 1];
            eventStack[1] = eventQueue[base + 2];
            activeDialog = Actor.create();
            activeDialog.setType(15);
            setMode(13);
            break;
         case 3:
            eventStack[2] = eventQueue[base + 1];
            eventStack[3] = eventQueue[base + 2];
            activeDialog = Actor.create();
            activeDialog.setType(18);
            setMode(13);
            break;
         case 4:
            int itemType = getIdType(eventQueue[base + 2] & 0xFFFF);
            int itemIndex = getIdIndex(eventQueue[base + 2]);
            eventStack[0] = itemType;
            eventStack[2] = itemIndex;
            eventStack[1] = eventQueue[base + 1];
            activeDialog = Actor.create();
            activeDialog.setType(13);
            setMode(13);
            break;
         case 5:
            eventStack[0] = 3;
            eventStack[1] = eventQueue[base + 1];
            activeDialog = Actor.create();
            activeDialog.setType(13);
            setMode(13);
            break;
         case 7:
            eventStack[0] = 922;
            activeDialog = Actor.create();
            activeDialog.setType(16);
            setMode(13);
         }

         if (activeDialog != null) {
            activeDialog.isRoot = true;
            activeDialog.isOpen = true;
            activeDialog.isActive = true;
            activeDialog.visible = true;
         }

         ++eventCursor;
      }
   }

   private static void handleResultInput() {
      if (isKeyPressed(2080)) {
         switch(actionType) {
         case 3:
            battleOutcome = 2;
            applyBattleResult();
            setMode(4);
            break;
         case 4:
            setMode(12);
            break;
         case 5:
            setMode(2);
         }

      }
   }

   private static void cleanupBattle() {
      if (soundEnabled) {
         stopMusic();
      }

      int i;
      for(i = 0; i < battleUnitCount; ++i) {
         Unit unit = battleUnits[i];

         for(int j = 0; j < 44; ++j) {
            unit.effects[j] = 0;
         }

         if (unit.stats[20] == 0) {
            unit.skillList.next = null;
         } else {
            unit.stats = null;

            PoolNode next;
            for(PoolNode node = unit.skillList.next; null != node; node = next) {
               next = node.next;
               node.unlink();
               node.release();
            }
         }
      }

      PoolNode node = itemList.next;
      while (null != node) {
         addItem(node.key, 1, node.value);
         PoolNode removed = node;
         node = node.next;
         removed.unlink();
         removed.reset();
         removed.release();
      }

      itemList.next = null;

      for(PoolNode spare = spareList.next; spare != null; spare = spare.next) {
         spare.release();
      }

      spareList.next = null;
      menuRoot.release();
      menuRoot = null;
      infoDialog = null;
      targetDialog.release();
      targetDialog = null;
      activeSprite = null;
      if (soundEnabled) {
         playTrack(musicTracks[0]);
      } else {
         stopMusic();
      }
   }

   private static void drawUnits(Graphics g) {
      int i;
      if ((clipShift & 1) != 0) {
         g.drawImage(backgroundImage, 0, 0, 0);
         background.drawAt(g, 0, 0);
      }

      sortDrawList(0, drawCount - 1);

      for(i = 0; i < drawCount; ++i) {
         Unit unit;
         if ((unit = drawList[i]).attributes[1] == 1) {
            if ((clipShift & 2) != 0) {
               unit.drawAt(g, 0, 0);
            }

            if ((clipShift & 4) != 0) {
               if ((unit.stats[21] & 1) == 0) {
                  drawRectOutline(g, -16777216, unit.drawX - 15 - 1, unit.drawY - 65 - 1, 31, 3);
                  fillArea(g, -1, unit.drawX - 15, unit.drawY - 65, 30, 2);
                  fillArea(g, -65536, unit.drawX - 15, unit.drawY - 65, 30 * unit.stats[3] / unit.stats[4], 2);
               }

               for(int icon = 0; icon < 4; ++icon) {
                  if (unit.effects[22 + icon] > 0) {
                     spriteSheet.drawModule(g, 55 + icon, unit.drawX + icon * 11 - 22, unit.drawY - 80, 0);
                  }
               }
            }
         }
      }

   }

   private static void drawPopups(Graphics g) {
      int base = 0;

      for(int i = 0; i < drawCommandCount; ++i) {
         base = i * 5;
         switch(drawCommands[base + 4]) {
         case 0:
         case 1:
         case 2:
            drawNumber(g, drawCommands[base + 3], true, drawCommands[base + 2], drawCommands[base + 0], drawCommands[base + 1], 20);
            break;
         case 3:
            spriteSheet.drawModule(g, drawCommands[base + 3], drawCommands[base + 0], drawCommands[base + 1], 0);
         }
      }

   }

   private static void drawAllEffects(Graphics g) {
      for(int i = 0; i < effectSprites.length; ++i) {
         if (!effectSprites[i].finished) {
            effectSprites[i].drawAt(g, 0, 0);
         }
      }

   }

   private static void drawActiveEffect(Graphics g) {
      if (!effectSprites[activeIndex].finished) {
         effectSprites[activeIndex].drawAt(g, 0, 0);
      }

   }

   private static void drawBattle(Graphics g) {
      if (currentMode != 5) {
         drawUnits(g);
         drawEffects(g);
      }

      Unit actor = activeSprite;

      if (activeDialog != null) {
         activeDialog.draw(g);
      }

      int slot;
      switch(currentMode) {
      case 1:
         drawPopups(g);
         break;
      case 2:
         if ((clipShift & 8) != 0) {
            spriteSheet.drawModule(g, 49, actor.homeX - 30 + (int)frameCounter % 2, actor.homeY - 30, 0);
         }
         break;
      case 3:
         slot = targetIndex;
         int targetCount = actionLength > 0 ? actionLength : countAliveOnSide(battleUnits[slot].stats[20]);

         for(int k = 0; k < targetCount && slot >= 0; slot = nextReachableIndex(slot, 1, true), ++k) {
            if (slot >= 0 && (targetMask & 1 << slot) != 0 && (clipShift & 8) != 0) {
               Unit target;
               if ((target = battleUnits[slot]).stats[20] == 0) {
                  spriteSheet.drawModule(g, 49, target.homeX - 30 + (int)frameCounter % 2, target.homeY - 30, 0);
               } else {
                  spriteSheet.drawModule(g, 49, target.homeX + 30 + (int)frameCounter % 2, target.homeY - 30, 2);
               }
            }
         }
         break;
      case 6:
         drawMenuScreen();
         break;
      case 7:
         drawAllEffects(g);
         break;
      case 8:
         drawPopups(g);
         break;
      case 10:
         drawActiveEffect(g);
         break;
      case 14:
      case 15:
         if (activeDialog != null) {
            activeDialog.draw(g);
         }
      case 4:
      case 5:
      case 9:
      default:
      }

      drawBattleHud(g);
   }

   private static void drawMenuScreen() {
      drawScreen(1);
   }

   private static void drawBattleHud(Graphics g) {
      Unit actor = activeSprite;
      int i;
      if ((clipMask & 256) != 0) {
         fillArea(g, -16777216, 0, 252, SCREEN_WIDTH, 68);
         drawMessageBox(g);
      }

      if ((clipMask & 1) != 0) {
         drawFramedPanel(g, -15452590, false, 0, 252, SCREEN_WIDTH, 68, 222, 222, 222, 222, 247, 248);
         spriteSheet.drawFrameAt(g, 4, 257, 59);
         spriteSheet.drawFrameAt(g, 140, 257, 59);
         spriteSheet.drawFrameAt(g, 140, 303, 58);
      }

      if ((clipMask & 8) != 0) {
         iconSprites[actor.attributes[3]].drawFrameAt(g, 0, 215, 0);
      }

      int x;
      if ((clipMask & 32) != 0 && (actor.stats[27] & 2) != 0) {
         spriteSheet.drawModule(g, 65, 5, 294, 0);
         x = 43 * actor.stats[3] / actor.stats[4];
         fillArea(g, -16777216, 28 + x, 305, 43 - x, 2);
         x = 43 * actor.stats[5] / actor.stats[6];
         fillArea(g, -16777216, 28 + x, 316, 43 - x, 2);
      }

      if ((clipMask & 64) != 0) {
         spriteSheet.drawModule(g, 21, 46, 297, 0);
         drawNumber(g, 10, false, actor.stats[3], 46, 297, 24);
         drawNumber(g, 10, false, actor.stats[4], 50, 297, 20);
         spriteSheet.drawModule(g, 21, 46, 308, 0);
         drawNumber(g, 10, false, actor.stats[5], 46, 308, 24);
         drawNumber(g, 10, false, actor.stats[6], 50, 308, 20);
      }

      if ((clipMask & 128) != 0) {
         x = statusPanelX;

         for(i = 0; i < battleUnitCount; ++i) {
            int unitIndex = orderList[(battleTurn + i + 1) % battleUnitCount];
            Unit unit;
            if (((unit = battleUnits[unitIndex]).stats[21] & 1) == 0) {
               drawFramedPanel(g, -13520426, false, x, 273, 52, 47, 224, 224, 224, 224, 226, 225);
               iconSprites[unit.attributes[3]].drawFrameAt(g, x + 4, 276, 4);
               drawStatusNumbers(g, x, unit);
               drawStatusBars(g, x, unit);
               x += 54;
            }
         }
      }

      menuRoot.draw(g);
      int j;
      if (battleParams[3] == 1) {
         for(i = j = 0; j < spriteCount; ++j) {
            spriteQueue[j].updateFrame();
            spriteQueue[j].drawAt(g, 0, 0);
         }
      }

      if ((clipMask & 4) != 0) {
         x = (int)(frameCounter % 2L + 70L + counterValues[16] % 6 * 25);
         spriteSheet.drawModule(g, 49, x, 252, 0);
      }

      if ((clipMask & 512) != 0) {
         activeDialog.draw(g);
      }

   }

   private static void drawStatusBars(Graphics g, int x, Unit unit) {
      drawRectOutline(g, -16777216, x + 4 - 1, 302, 44, 3);
      drawRectOutline(g, -16777216, x + 4 - 1, 313, 44, 3);
      fillArea(g, -1, x + 4, 303, 43, 2);
      fillArea(g, -1, x + 4, 314, 43, 2);
      fillArea(g, -65536, x + 4, 303, 43 * unit.stats[3] / unit.stats[4], 2);
      fillArea(g, -16759585, x + 4, 314, 43 * unit.stats[5] / unit.stats[6], 2);
   }

   private static void drawStatusNumbers(Graphics g, int x, Unit unit) {
      int midX = x + 24;
      spriteSheet.drawModule(g, 33, midX, 296, 0);
      drawNumber(g, 22, false, unit.stats[3], midX, 296, 24);
      drawNumber(g, 22, false, unit.stats[4], midX + 3, 296, 20);
      spriteSheet.drawModule(g, 33, midX, 307, 0);
      drawNumber(g, 22, false, unit.stats[5], midX, 307, 24);
      drawNumber(g, 22, false, unit.stats[6], midX + 3, 307, 20);
   }

   static void drawCommandBar(Graphics g, Actor menu) {
      if ((clipMask & 2) != 0) {
         for(int i = 0; i < 5; ++i) {
            drawFramedPanel(g, -15828336, false, 80 + i * 25, 252, 25, 20, 209, 209, 209, 209, 212, 210);
            spriteSheet.drawModule(g, 60 + i, 83 + i * 25, 254, 0);
         }

         if (menu.optionCount == 6) {
            spriteSheet.drawFrameAt(g, 221, 257, 51);
         }

      }
   }

   private static int getTargetFlags(int kind, int id) {
      short targetBits = 0;
      switch(kind) {
      case 0:
         targetBits = 34;
         break;
      case 1:
         targetBits = 0;
         switch(skillTable[id][0]) {
         case 0:
            targetBits = 33;
            break;
         case 1:
            targetBits = 34;
            break;
         case 2:
            targetBits = 36;
         }
         break;
      case 2:
         targetFlags = 0;
         targetBits = 0;
         switch(itemTable[id][2]) {
         case 0:
            targetBits = 33;
            break;
         case 1:
            targetBits = 34;
         }

         for(int col = 5; col <= 7; col += 2) {
            if (itemTable[id][col] == 17) {
               targetBits |= 16;
               targetBits &= -33;
               break;
            }
         }
      }

      return targetBits;
   }

   private static int buildTargetMask(int targetBits) {
      int mask = 0;
      int side = battleUnits[activeIndex].stats[20];

      for(int i = 0; i < battleUnitCount; ++i) {
         Unit unit = battleUnits[i];
         mask |= 1 << i;
         if ((targetBits & 16) != 0 && (unit.stats[21] & 1) == 0) {
            mask &= -1 - (1 << i);
         } else if ((targetBits & 32) != 0 && (unit.stats[21] & 1) != 0) {
            mask &= -1 - (1 << i);
         } else if ((targetBits & 4) != 0 && i != activeIndex) {
            mask &= -1 - (1 << i);
         } else if ((targetBits & 8) != 0 && i == activeIndex) {
            mask &= -1 - (1 << i);
         } else if ((targetBits & 1) != 0 && unit.stats[20] != side) {
            mask &= -1 - (1 << i);
         } else if ((targetBits & 2) != 0 && unit.stats[20] == side) {
            mask &= -1 - (1 << i);
         }
      }

      return mask;
   }

   private static int countAliveOnSide(int side) {
      int count = 0;

      for(int i = 0; i < battleUnitCount; ++i) {
         if ((battleUnits[i].stats[21] & 1) == 0 && battleUnits[i].stats[20] == side) {
            ++count;
         }
      }

      return count;
   }

   private static boolean updateEffects() {
      boolean allDone = true;

      int i;
      for(i = 0; i < battleUnitCount; ++i) {
         if (!effectSprites[i].finished) {
            effectSprites[i].update();
            allDone = false;
         }
      }

      if (null != cursorSprite && !cursorSprite.finished) {
         cursorSprite.update();
         allDone = false;
      }

      return allDone;
   }

   private static void drawEffects(Graphics g) {
      int i;
      for(i = 0; i < battleUnitCount; ++i) {
         if (!effectSprites[i].finished && effectSprites[i].attributes[1] == 1) {
            effectSprites[i].drawAt(g, 0, 0);
         }
      }

      if (null != cursorSprite && !cursorSprite.finished && cursorSprite.attributes[1] == 1) {
         cursorSprite.drawAt(g, 0, 0);
      }

   }

   private static void clearStatusEffects() {
      for(int i = 0; i < 44; ++i) {
         equipBonus[i] = 0;
      }

   }

   private static void rollStatusEffects(int skill, Unit target) {
      clearStatusEffects();

      for(int col = 3; col <= 6; col += 3) {
         int amount;
         int effect = skillTable[skill][col];
         amount = skillTable[skill][col + 1];
         int chance = skillTable[skill][col + 2];
         int roll = randomRange(0, 100);
         if (effect != 0 && roll < chance) {
            equipBonus[effect] = amount;
         }
      }

      if (equipBonus[17] > 0 && (target.stats[21] & 1) == 0) {
         equipBonus[17] = 0;
      }

      if ((equipBonus[2] > 0 || equipBonus[10] > 0) && target.stats[3] == target.stats[4]) {
         equipBonus[2] = 0;
         equipBonus[10] = 0;
      }

      if ((equipBonus[3] > 0 || equipBonus[11] > 0) && target.stats[5] == target.stats[6]) {
         equipBonus[3] = 0;
         equipBonus[11] = 0;
      }

   }

    // A non-negative forcedDamage forces a hit and fixes the damage to that value.
    private static void resolveAttack(int sourceIndex, int targetIndex, int kind, int itemIndex) {
        boolean missed = false;
        boolean critical = false;
        Unit attacker = battleUnits[sourceIndex];
        Unit target = battleUnits[targetIndex];
        int hitRoll = randomRange(0, 100);
        int critRoll = randomRange(0, 100);
        if (forcedDamage >= 0) {
            hitRoll = 100;
            critRoll = 0;
        }

        // A hit misses when the roll is below the target's evasion (stats[11] plus
        // effects[15]), capped at 99 so a roll of 99 always hits; a positive effects[19] on
        // activeSprite drops evasion to 0, so the attack never misses.
        if (hitRoll < Math.min(99, activeSprite.effects[19] > 0 ? 0 : target.stats[11] + target.effects[15])) {
            missed = true;
            equipBonus[1] = 0;
        }

        int baseMultiplier;
        // A crit roll below the attacker's crit chance (stats[10] plus effects[13], capped
        // at 99) gives multiplier 3, or 4 when the target's stats[20] is 1; otherwise the
        // multiplier is 2.
        if (critRoll < Math.min(99, attacker.stats[10] + attacker.effects[13])) {
            baseMultiplier = 3;
            critical = true;
            if (target.stats[20] == 1) {
                baseMultiplier = 4;
            }
        } else {
            baseMultiplier = 2;
            resultCode = 0;
        }

        // The random 80..120 scales the multiplier into hundredths, so a normal hit gets 160..240
        // and a crit 240..360 before the divide by 200 plus defense.
        baseMultiplier *= randomRange(80, 120);
        switch (kind) {
            case 0:
                int damage;
                if (!missed) {
                    if (critical) {
                        resultCode = 2;
                    }

                    // Shift binds looser than addition, so attack (stats[7] plus
                    // effects[14]) is doubled before the multiply, and the final shift halves
                    // the result. Example: attack 20, multiplier 200, defense 0 gives 40 * 200 /
                    // 200 >> 1 = 20.
                    damage = (attacker.stats[7] + attacker.effects[14] << 1) * baseMultiplier / (200 + target.stats[9] + target.effects[12]) >> 1;
                    equipBonus[1] = damage;
                } else {
                    resultCode = 1;
                }
                break;
            case 1:
                rollStatusEffects(actionIndex, target);
                // rollStatusEffects fills equipBonus[1] with the base amount; a negative column 2 in
                // skillTable keeps that amount unscaled and reports result 4.
                damage = equipBonus[1];
                if (skillTable[actionIndex][2] < 0) {
                    equipBonus[1] = damage;
                    resultCode = 4;
                } else {
                    if (damage > 0) {
                        // Same formula as a plain hit, but with stats[8] plus effects[16]
                        // plus the base amount as attack; a base of 0 or less skips the scaling.
                        damage = (attacker.stats[8] + damage + attacker.effects[16] << 1) * baseMultiplier / (200 + target.stats[9] + target.effects[12]) >> 1;
                        equipBonus[1] = damage;
                    }

                    if (critical && equipBonus[1] > 0) {
                        resultCode = 2;
                    } else {
                        resultCode = 4;
                    }
                }
                break;
            case 2:
                loadModifiers(itemIndex, target);
                resultCode = 3;
                break;
            case 6:
                resultCode = 0;
                clearStatusEffects();
                // This splits an amount by percent: stats[22] times effects[21] over 100,
                // e.g. 40 and 25 give 10.
                equipBonus[1] = attacker.stats[22] * attacker.effects[21] / 100;
        }

        // This runs after every branch, so a fixed value overrides even a miss or a zero result.
        if (forcedDamage >= 0) {
            equipBonus[1] = forcedDamage;
        }

    }

    static void updateUnitState(Level level) {
        Unit unit = battleUnits[level.targetSlot];
        unit.looping = false;
        // The outcome code from queueTurnResult picks the pose: 0, 2 and 4 use pose 3 only when an
        // amount was applied; 1 uses pose 4; 3 uses pose 0. Code 5 leaves busy untouched.
        switch(unit.stats[23]) {
            case 0:
            case 2:
            case 4:
                if (unit.stats[22] > 0) {
                    unit.setAnimation(3);
                } else {
                    unit.setAnimation(0);
                }

                unit.looping = false;
                unit.finished = false;
                break;
            case 1:
                unit.setAnimation(4);
                unit.looping = false;
                unit.finished = false;
                break;
            case 3:
                unit.setAnimation(0);
                unit.looping = false;
                unit.finished = false;
                break;
            case 5:
                unit.setAnimation(3);
                unit.looping = false;
        }

        level.addUnit(unit);
    }

    static void queueWait(Level level) {
        Level child = null;
        (child = Level.create()).setup(level.sourceIndex, level.kind, level.actionId, level.targetSlot, level.count);
        child.eventType = 2;
        child.mode = 0;
        level.addChild(child);
    }

    static void queueStrikeEffects(Level level) {
        int i = 0;
        Level child = null;
        (child = Level.create()).setup(level.sourceIndex, level.kind, level.actionId, level.targetSlot, level.count);
        child.eventType = 3;
        child.mode = 0;
        child.phase = 0;
        level.phase = 0;
        level.addChild(child);

        // Three type 8 children and three type 5 children are added, and all start finished
        // (status 3), so children 1 to 3 and 4 to 6 line up with the slots updateMoveSequence
        // walks.
        for(i = 0; i < 3; ++i) {
            (child = Level.create()).setup(level.sourceIndex, level.kind, level.actionId, level.targetSlot, level.count);
            child.eventType = 8;
            child.mode = 1;
            child.status = 3;
            level.addChild(child);
        }

        for(i = 0; i < 3; ++i) {
            (child = Level.create()).setup(level.sourceIndex, level.kind, level.actionId, 1, level.count);
            child.eventType = 5;
            child.mode = 1;
            child.status = 3;
            level.addChild(child);
        }

    }

    static void updateMoveSequence(Level level) {
        // This expects at least four children here; kinds 1 and 2 also use children 4 to 6, so it
        // relies on the layout built by queueStrikeEffects.
        Level child1 = level.children[0];
        Level child2 = level.children[1];
        Level child3 = level.children[2];
        Level child4 = level.children[3];
        Level effectChild = null;
        Level spriteChild = null;
        boolean complete = false;
        switch (level.phase) {
            case 0:
                if (child1.ready == 1) {
                    child1.ready = 3;
                    switch (level.kind) {
                        case 0:
                            child2.status = 3;
                            child3.status = 3;
                            child4.status = 3;
                            int index = level.targetSlot;
                            // A count of 0 means all the slots the unit's side allows.
                            if (level.count == 0) {
                                level.count = countAliveOnSide(battleUnits[index].stats[20]);
                            }

                            // nextReachableIndex can return a negative index once slots run out;
                            // later steps are then skipped, but the loop still counts them.
                            for(int i = 0; i < level.count; ++i) {
                                if (index >= 0) {
                                    Level effect = null;
                                    (effect = Level.create()).setup(level.sourceIndex, level.kind, level.actionId, index, 1);
                                    effect.eventType = 5;
                                    effect.mode = 0;
                                    effect.unitIndex = index;
                                    level.addChild(effect);
                                }

                                index = nextReachableIndex(index, 1, true);
                            }
                            break;
                        case 1:
                        case 2:
                            int slotIndex = level.targetSlot;
                            if (level.count == 0) {
                                // With no fixed count, child 2 gets slot -1, which phase 2 reads
                                // as a request to start every pending strike effect.
                                child2.targetSlot = -1;
                                child2.status = 1;
                                child3.status = 3;
                                child4.status = 3;
                            }

                            int moveCount;
                            if (level.count == 0) {
                                moveCount = 3;
                            } else {
                                moveCount = level.count;
                            }

                            // The move count never exceeds the side's slot limit, and the loop
                            // reads children 1 to 3 and 4 to 6, so the limit must stay at 3 or
                            // less.
                            moveCount = Math.min(moveCount, countAliveOnSide(battleUnits[slotIndex].stats[20]));
                            int activeSlot = level.targetSlot;

                            for(int i = 0; i < moveCount; ++i) {
                                effectChild = level.children[4 + i];
                                spriteChild = level.children[1 + i];
                                if (activeSlot >= 0) {
                                    spriteChild.status = 1;
                                    spriteChild.targetSlot = activeSlot;
                                    effectChild.status = 0;
                                } else {
                                    spriteChild.status = 3;
                                    effectChild.status = 3;
                                }

                                activeSlot = nextReachableIndex(activeSlot, 1, true);
                            }
                    }
                }

                // Ready 1 and ready 2 are separate signals from child 1; both are set to 3 once
                // handled so each is acted on only once.
                if (child1.ready == 2) {
                    child1.ready = 3;
                    switch (level.kind) {
                        case 0:
                            level.phase = 1;
                            break;
                        case 1:
                        case 2:
                            level.phase = 2;
                    }
                }
                break;
            case 1:
                if (level.isComplete()) {
                    complete = true;
                }
                break;
            case 2:
                int targetSlot = level.targetSlot;

                for(int i = 0; i < 3; ++i) {
                    child2 = level.children[1 + i];
                    effectChild = level.children[4 + i];
                    if (child2.ready == 1) {
                        child2.ready = 3;
                        // Slot -1 starts every remaining effect child among indices 4 to 6 that
                        // isn't already finished.
                        if (child2.targetSlot == -1) {
                            for(int j = 4; j < 7; ++j) {
                                if (level.children[j].status != 3) {
                                    level.children[j].status = 1;
                                }
                            }
                        } else {
                            // This reuses the existing effect child and re-initialises it for the
                            // current slot instead of adding a new one.
                            Level effect = effectChild;
                            effect.setup(level.sourceIndex, level.kind, level.actionId, targetSlot, 1);
                            effect.unitIndex = targetSlot;
                            effect.status = 1;
                        }
                    }

                    targetSlot = nextReachableIndex(targetSlot, 1, true);
                }

                if (level.isComplete()) {
                    // Pending entries in eventStack start an extra type 14 child, and phase 3
                    // waits for it before the sequence finishes.
                    if (eventStack[1] > 0) {
                        level.phase = 3;
                        effectChild = Level.create();
                        effectChild.eventType = 14;
                        effectChild.mode = 0;
                        level.addChild(effectChild);
                    } else {
                        complete = true;
                    }
                }
                break;
            case 3:
                if (level.isComplete()) {
                    complete = true;
                }
        }

        if (complete) {
            level.status = 3;
        }

    }

    static void finishWhenAllDone(Level level) {
        // With no members, allDone stays true and the level finishes at once.
        boolean allDone = true;

        for(int i = 0; i < level.memberCount; ++i) {
            Unit unit = level.members[i];
            if (!unit.finished) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            level.status = 3;
        }

    }

    static void updateAttackSequence(Level level) {
        Level child1 = level.children[0];
        Level child2 = null;
        switch (level.phase) {
            case 0:
                if (child1.ready == 1) {
                    child1.ready = 3;
                    child2 = Level.create();
                    child2.setup(level.sourceIndex, level.kind, level.actionId, level.targetSlot, level.count);
                    child2.eventType = 7;
                    child2.unitIndex = level.unitIndex;
                    child2.mode = 0;
                    // All 44 entries of stats are handed down so the child sees the same results
                    // as its parent.
                    System.arraycopy(level.stats, 0, child2.stats, 0, 44);
                    level.addChild(child2);
                    level.phase = 1;
                }
                break;
            case 1:
                if (level.children[1].status == 3) {
                    level.phase = 2;
                }
                break;
            case 2:
                if (level.isComplete()) {
                    // The saved results are put back into equipBonus before applyModifiers reads
                    // them.
                    System.arraycopy(level.stats, 0, equipBonus, 0, 44);
                    Unit target = battleUnits[level.unitIndex];
                    applyModifiers(target);
                    target.applyEffects();
                    (child2 = Level.create()).unitIndex = child1.unitIndex;
                    child2.eventType = 9;
                    child2.mode = 0;
                    level.addChild(child2);
                    level.phase = 3;
                }
                break;
            case 3:
                if (level.isComplete()) {
                    Unit target = battleUnits[level.unitIndex];
                    // A counter is only queued when the unit is still alive (stats[3] above 0)
                    // and has a positive amount in both effects[21] and stats[22], when
                    // this isn't already a counter (kind 6), and when actionId isn't 56. Source
                    // and slot are swapped so the counter strikes back.
                    if (target.stats[3] > 0 && target.effects[21] > 0 && target.stats[22] > 0 && level.kind != 6 && level.actionId != 56) {
                        (child2 = Level.create()).setup(level.targetSlot, 6, level.actionId, level.sourceIndex, 1);
                        child2.eventType = 5;
                        child2.unitIndex = level.sourceIndex;
                        child2.mode = 0;
                        effectSprites[level.unitIndex].setAnimation(13);
                        effectSprites[level.unitIndex].looping = false;
                        level.addChild(child2);
                        level.phase = 4;
                    } else {
                        level.status = 3;
                    }
                }
                break;
            case 4:
                if (level.isComplete()) {
                    level.status = 3;
                }
        }

    }

    static void queueTurnResult(Level level) {
        int attackerIndex = level.sourceIndex;
        int actionKind = level.kind;
        int actionId = level.actionId;
        int unitIndex = level.unitIndex;
        Unit unit = battleUnits[unitIndex];
        Level child = null;
        resolveAttack(attackerIndex, unitIndex, actionKind, actionId);
        // equipBonus is shared scratch space, so the results are copied at once, before another
        // resolveAttack overwrites them.
        System.arraycopy(equipBonus, 0, level.stats, 0, 44);
        // stats[23] holds the outcome code and stats[22] the amount; other handlers branch
        // on both.
        unit.stats[23] = resultCode;
        unit.stats[22] = equipBonus[1];
        Level root = Level.create();
        root.setup(level.sourceIndex, level.kind, level.actionId, level.targetSlot, level.count);
        root.unitIndex = level.unitIndex;
        root.mode = 0;
        root.ready = 1;
        System.arraycopy(equipBonus, 0, root.stats, 0, 44);
        child = root;
        switch (unit.stats[23]) {
            case 0:
            case 1:
            case 2:
                child = root;
                child.eventType = 4;
                level.addChild(child);
                break;
            case 3:
                child = root;
                child.eventType = 4;
                // For these outcomes the child is reparented to the level's own parent.
                child.parent = level.parent;
                level.addChild(child);
                break;
            case 4:
                if (equipBonus[1] > 0) {
                    child = root;
                    child.eventType = 4;
                    level.addChild(child);
                } else if (equipBonus[2] > 0 || equipBonus[10] > 0 || equipBonus[3] > 0 || equipBonus[11] > 0) {
                    child = root;
                    child.eventType = 4;
                    child.parent = level.parent;
                    level.addChild(child);
                } else {
                    child = root;
                    child.eventType = 4;
                    child.parent = level.parent;
                    level.addChild(child);
                }
        }

        level.phase = 0;
    }

    // Each draw command takes five ints: x, y, value and two drawing parameters.
    static void queueDrawCommands(Level level) {
        int base = 0;
        int unitIndex = level.unitIndex;
        int step = level.step;
        Unit unit = battleUnits[unitIndex];
        int x = unit.posX - 10;
        // bounceOffsets is indexed by step, so step has to stay within 0..9; the values lift the
        // number up and back down over the steps.
        int y = unit.posY - 70 - bounceOffsets[step];
        switch (unit.stats[23]) {
            case 0:
                // drawCommandCount counts queued commands; drawCommands holds 80 ints, so at most 16
                // commands fit before the index runs past the end.
                base = drawCommandCount * 5;
                drawCommands[base + 0] = x;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = -unit.stats[22];
                drawCommands[base + 3] = 130;
                drawCommands[base + 4] = 0;
                ++drawCommandCount;
                break;
            case 1:
                base = drawCommandCount * 5;
                drawCommands[base + 0] = x - 35;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = 0;
                drawCommands[base + 3] = 177;
                drawCommands[base + 4] = 3;
                ++drawCommandCount;
                break;
            case 2:
                base = drawCommandCount * 5;
                drawCommands[base + 0] = x - 35;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = 0;
                drawCommands[base + 3] = 176;
                drawCommands[base + 4] = 3;
                ++drawCommandCount;
                base = drawCommandCount * 5;
                drawCommands[base + 0] = x;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = -unit.stats[22];
                drawCommands[base + 3] = 142;
                drawCommands[base + 4] = 0;
                ++drawCommandCount;
                break;
            case 3:
                // Each gain is a flat part plus a percent of a maximum: level.stats[2] plus level.stats[10]%
                // of unit.stats[4], and level.stats[3] plus level.stats[11]% of unit.stats[6]. Example: 5 plus
                // 10% of 120 gives 17.
                int hpGain = level.stats[2] + level.stats[10] * unit.stats[4] / 100;
                int mpGain = level.stats[3] + level.stats[11] * unit.stats[6] / 100;
                if (hpGain != 0) {
                    base = drawCommandCount * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y - 10;
                    drawCommands[base + 2] = hpGain;
                    drawCommands[base + 3] = 166;
                    drawCommands[base + 4] = 0;
                    ++drawCommandCount;
                }

                if (mpGain != 0) {
                    base = drawCommandCount * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y;
                    drawCommands[base + 2] = mpGain;
                    drawCommands[base + 3] = 154;
                    drawCommands[base + 4] = 0;
                    ++drawCommandCount;
                }
                break;
            case 4:
                int hpDelta = level.stats[2] + level.stats[10] * unit.stats[4] / 100;
                int mpDelta = level.stats[3] + level.stats[11] * unit.stats[6] / 100;
                if (hpDelta != 0) {
                    base = drawCommandCount * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y - 10;
                    drawCommands[base + 2] = hpDelta;
                    drawCommands[base + 3] = 166;
                    drawCommands[base + 4] = 0;
                    ++drawCommandCount;
                }

                if (mpDelta != 0) {
                    base = drawCommandCount * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y;
                    drawCommands[base + 2] = mpDelta;
                    drawCommands[base + 3] = 154;
                    drawCommands[base + 4] = 0;
                    ++drawCommandCount;
                }

                if (level.stats[1] > 0) {
                    base = drawCommandCount * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y;
                    drawCommands[base + 2] = -level.stats[1];
                    drawCommands[base + 3] = 130;
                    drawCommands[base + 4] = 0;
                    ++drawCommandCount;
                }
                break;
            case 5:
                int hpChange = unit.effects[9];
                base = drawCommandCount * 5;
                drawCommands[base + 0] = x;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = hpChange;
                // Positive values use the gain style (166) and the rest use the damage style
                // (130).
                drawCommands[base + 3] = hpChange > 0 ? 166 : 130;
                drawCommands[base + 4] = 0;
                ++drawCommandCount;
        }

        if (level.step >= 9) {
            level.status = 3;
        }

    }

    static void checkRetreat(Level level) {
        if (level.isComplete()) {
            // Exactly two children gets one more type 9 child added; the level finishes on the
            // next completed pass once the count has changed.
            if (level.childCount == 2) {
                Level reset = null;
                (reset = Level.create()).unitIndex = level.targetSlot;
                reset.eventType = 9;
                reset.mode = 0;
                level.addChild(reset);
            } else {
                level.status = 3;
            }
        }
    }

    static void queueSetPose(Level level) {
        Unit unit = battleUnits[level.sourceIndex];
        unit.looping = false;
        unit.finished = false;
        switch (level.kind) {
            case 0:
                unit.setAnimation(1);
                break;
            case 1:
            case 2:
                unit.setAnimation(2);
        }

        level.addUnit(unit);
    }

    static void queueSpriteAction(Level level) {
        int spriteIndex = 0;
        switch (level.kind) {
            case 1:
                spriteIndex = skillTable[level.actionId][12];
                break;
            case 2:
                spriteIndex = itemTable[level.actionId][11];
        }

        // A positive count animates the enemy unit in this slot; otherwise the shared cursorSprite
        // plays the effect.
        if (level.count > 0) {
            Unit enemy = effectSprites[level.targetSlot];
            enemy.setAnimation(spriteIndex);
            enemy.looping = false;
            enemy.finished = false;
            level.addUnit(enemy);
        } else {
            Unit cursor = cursorSprite;
            cursor.setAnimation(spriteIndex);
            cursor.looping = false;
            cursor.finished = false;
            level.addUnit(cursor);
        }

    }

    static void updateDeathState(Level level) {
        int index = level.unitIndex;
        Unit unit = battleUnits[index];
        unit.drawX = unit.posX;
        unit.drawY = unit.posY;
        // Health at or below 0 is clamped to 0, stats[5] is cleared, and bit 0 of
        // stats[21] marks the unit down.
        if (unit.stats[3] <= 0) {
            unit.stats[3] = 0;
            unit.stats[5] = 0;
            unit.setAnimation(5);
            unit.stats[21] |= 1;
            unit.looping = false;
            if (unit.stats[20] == 1) {
                unit.attributes[1] = 0;
                effectSprites[index].setAnimation(36);
                effectSprites[index].looping = false;
            }
        } else {
            unit.looping = true;
            // On side 0, a unit at or below a third of its maximum (stats[4]) uses pose 6.
            // Example: max 90, health 30 or less.
            if (unit.stats[20] == 0 && unit.stats[3] <= unit.stats[4] / 3) {
                unit.setAnimation(6);
            } else {
                unit.setAnimation(0);
            }
        }

    }

    static void slidePanel(Level level) {
        clipShift = 7;
        if (level.step >= 5) {
            level.status = 3;
            statusPanelX = 80;
        } else {
            statusPanelX -= 10;
        }

    }

    static void startPanelSlide() {
        statusPanelX = 132;
        clipShift = 7;
    }

    static void advanceQueuedDialogs(Level level) {
        activeDialog.update();
        if (activeDialog == null) {
            --eventStack[1];
            if (eventStack[1] > 0) {
                activeDialog = Actor.create();
                activeDialog.setType(eventStack[eventStack[1] - 1]);
                activeDialog.visible = true;
                activeDialog.open();
            } else {
                level.status = 3;
            }
        }

    }

    static void openQueuedDialog() {
        activeDialog = Actor.create();
        activeDialog.setType(eventStack[eventStack[1] - 1]);
        activeDialog.visible = true;
        activeDialog.open();
    }

    static void startBattleMessage(Level level) {
        int base = level.commandIndex * 7;
        messageTextId = commandArgs[base + 3];
        messageIconAlign = commandArgs[base + 1];
        messageBoxPos = commandArgs[base + 2];
        messageIcon = commandArgs[base + 0];
        loadText(commandArgs[base + 3], 200, 3);
        clipShift = 3;
    }

    static void updateBattleMessage(Level level) {
        clipMask = 256;
        clipShift = 3;
        boolean pressed = isKeyPressed(2080);
        int flags = advanceText(pressed);
        if (pressed) {
            if (flags == 0) {
                textScreenDone = 1;
                level.status = 3;

                for(int i = 0; i < level.childCount; ++i) {
                    level.children[i].status = 1;
                }
            } else {
                textScreenDone = 0;
            }
        }

    }

    static void applyCounterDamage(Level level) {
        if (level.sourceIndex == level.targetSlot && activeSprite.effects[9] != 0) {
            activeSprite.stats[3] += activeSprite.effects[9];
            activeSprite.stats[23] = 5;
            activeSprite.stats[22] = -activeSprite.effects[9];
            // The counter change can't take the unit below 1 health.
            activeSprite.stats[3] = Math.max(activeSprite.stats[3], 1);
            Level child = null;
            (child = Level.create()).eventType = 7;
            child.mode = 0;
            child.unitIndex = level.targetSlot;
            level.addChild(child);
            (child = Level.create()).eventType = 4;
            child.mode = 0;
            child.targetSlot = level.targetSlot;
            level.addChild(child);
        }

    }

    static void finishHit(Level level) {
        Unit target = level.members[0];
        target.stats[23] = 0;
        // stats[22] holds the amount computed earlier; subtracting here is what applies it.
        target.stats[3] -= target.stats[22];
        target.setAnimation(level.actionId);
        target.looping = false;
        target.finished = false;
    }

    static void placeUnitInFormation(Level level) {
        Unit source = battleUnits[level.sourceIndex];
        int x = 0;
        int y = 0;
        source.setAnimation(0);
        source.looping = false;
        switch (level.kind) {
            case 0:
                source.looping = false;
                source.finished = false;
                break;
            case 1:
            case 2:
                source.looping = false;
                source.finished = false;
        }

        int count = 0;
        switch (actionType) {
            case 0:
                int index = targetIndex;
                int i = 0;

                // The loop stops at the first negative index, so count can end up 0 when
                // targetIndex is negative or level.count is 0, and the divide below would then
                // fail.
                while(i < level.count) {
                    if (index < 0) {
                        break;
                    }

                    Unit unit = battleUnits[index];
                    x += unit.posX;
                    y += unit.posY;
                    ++count;
                    index = nextReachableIndex(index, 1, true);
                    ++i;
                }

                x /= count;
                y /= count;
                if (activeSprite.stats[20] == 0) {
                    // Offset by 50 toward the side opposite the active unit.
                    x += 50;
                } else {
                    x -= 50;
                }
                break;
            case 1:
            case 2:
                x = source.posX;
                y = source.posY;
        }

        source.setPosition(x, y);
        level.addUnit(source);
    }

    private static void updateStage() {
        // stage.update() clears Level.finished when any level is still running; resources are
        // released only after a pass in which everything has finished.
        Level.finished = true;
        stage.update();
        if (Level.finished) {
            clearActionAmounts();
            refreshSprites();
            clearStatusEffects();
            setMode(7);
            stage.release();
            stage = null;
        }

    }

    private static void advanceTransition() {
        switch (transitionStyle) {
            case 0:
                stepTransition(4);
                break;
            case 1:
            case 2:
                stepTransition(10);
                break;
            case 3:
                stepTransition(15);
        }

    }

   // Moves the transition position toward its limit; when already there, advances the phase
   private static void stepTransition(int speed) {
      if(transitionPos < transitionLimit) {
         transitionPos += speed;
         if(transitionPos > transitionLimit) {
            transitionPos = transitionLimit;
            return;
         }
      } else if(transitionPos > transitionLimit) {
         transitionPos -= speed;
         if(transitionPos < transitionLimit) {
            transitionPos = transitionLimit;
         }

         if(transitionPos == transitionLimit) {
            transitioning = false;
            return;
         }
      } else {
         setSubState((byte)0);
      }
   }

   // Screen-wipe patterns, one per transition style
   private static void drawTransition() {
     if(transitioning) {
       screenGraphics.setClip(0, 0, 240, 240);
       switch(transitionStyle) {
       case 0:
         // A 6 x 8 grid of 40-pixel cells covers 240 x 320. Each cell is filled as a square of
         // side transitionPos, so 40 covers everything and 0 shows the scene.
         for(int i = 0; i < 6; ++i) {
           for(int j = 0; j < 8; ++j) {
             fillArea(screenGraphics, 0xFF000000, i * 40, j * 40, transitionPos, transitionPos);
           }
         }
         break;
       case 1:
         fillArea(screenGraphics, 0xFF000000, 0, 0, transitionPos, SCREEN_HEIGHT);
         // The trailing strips (15, 10 and 5 wide) follow the solid bar to give a stepped edge.
         fillArea(screenGraphics, 0xFF000000, transitionPos + 8, 0, 15, SCREEN_HEIGHT);
         fillArea(screenGraphics, 0xFF000000, transitionPos + 29, 0, 10, SCREEN_HEIGHT);
         fillArea(screenGraphics, 0xFF000000, transitionPos + 43, 0, 5, SCREEN_HEIGHT);
         return;
       case 2:
         // Even 32-pixel rows grow from the left and odd rows from the right, giving an
         // interlocking wipe.
         for(int i = 0; i < 10; i += 2) {
           fillArea(screenGraphics, 0xFF000000, 0, i * 32, transitionPos, 32);
         }

         for(int i = 1; i < 10; i += 2) {
           fillArea(screenGraphics, 0xFF000000, SCREEN_WIDTH - transitionPos, i * 32, transitionPos, 32);
         }
         break;
       case 3:
         // The clip is widened to the full 320 height because the arc's bounding box extends below
         // 240.
         screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         screenGraphics.setColor(0xFF000000);
         screenGraphics.fillArc(-80, -40, 400, 400, 0, transitionPos);
         break;
       default:
         break;
       }
     }
   }

   private static void startTransition(int page, int option) {
     pageIndex = page;
     switch(pageIndex) {
     // Page 0 keeps the current style and runs it in reverse, shrinking the cover from full back
     // to the limit. It needs the style chosen by an earlier page-1 call.
     case 0:
       {

         switch(transitionStyle) {
         case 0:
           transitionPos = 40;
           transitionLimit = 0;
           break;
         case 1:
           transitionPos = 240;
           // At -43 the widest trailing strip, drawn at pos + 43, starts at x = 0. The limit is
           // the negative of that offset so the whole pattern slides fully off the left edge.
           transitionLimit = -43;
           break;
         case 2:
           transitionPos = 240;
           transitionLimit = 0;
           break;
         case 3:
           // For style 3 the position is an arc angle in degrees: 360 is a full disc and 0 is
           // nothing.
           transitionPos = 360;
           transitionLimit = 0;
         }

         transitioning = true;
         return;
       }
     case 1:
       {

         // The unsigned shift makes the value non-negative, so the style is always 0..3 and
         // matches a case in drawTransition.
         transitionStyle = (byte)((random.nextInt() >>> 1) % 4);
         switch(transitionStyle) {
         case 0:
           transitionPos = 0;
           transitionLimit = 40;
           break;
         case 1:
           transitionPos = -43;
           transitionLimit = 240;
           break;
         case 2:
           transitionPos = 0;
           transitionLimit = 240;
           break;
         case 3:
           transitionPos = 0;
           transitionLimit = 360;
         }

         transitioning = true;
         return;
       }
     case 2:
       return;
     }
   }

   private static void resetTimer() {
     timerLimit = 0;
     gameTick = 0;
     // The timer expires when gameTick passes 16, that is on the 17th tickTimer call.
     timerLimit = 16;
   }

   private static void tickTimer() {
     ++gameTick;
     if(gameTick > timerLimit) {
       // On expiry loadFlags is set before the state change, so the new state can read it.
       loadFlags = 4;
       setState((byte)8);
     }

   }

   private static void drawTimerBars(Graphics g) {
     for(int i = 0; i < 15; ++i) {
       // There are 15 columns 16 pixels apart, each gameTick wide, so the screen fills as the
       // timer runs out.
       fillArea(g, 0xFF000000, 16 * i, 0, gameTick, SCREEN_HEIGHT);
     }

   }

   // Sizes the map back buffer and the camera bounds for the current map
   private static void initMap() {
     viewTop = 0;
     screenWidth = SCREEN_WIDTH;
     bufferWidth = 256;
     viewHeight = SCREEN_HEIGHT;
     // The height is rounded down to whole tiles plus two spare rows: 320 / 16 * 16 + 32 = 352.
     bufferHeight = viewHeight / 16 * 16 + 32;
     // The buffer is created only once, so a later, larger map keeps the first size.
     newMapBuffer();

     backGraphics = mapBuf.getGraphics();

     for(int i = 0; i < layerCount; ++i) {
       if(tileImages[i] != null) {
         tilesetColumns[i] = tileImages[i].getWidth() / 16;
       }
     }

     // These go negative when the map is smaller than the screen. updateCamera's clamping then
     // centres it instead.
     maxCameraX = (short)(mapColumns * 16 - SCREEN_WIDTH);
     maxCameraY = (short)(mapRows * 16 - viewHeight);
   }

   private static void newMapBuffer() {
     int w = bufferWidth, h = bufferHeight;
     if(null == mapBuf){
       // Maps narrower or shorter than the screen get a buffer of exactly their size.
       if(mapColumns * 16 < SCREEN_WIDTH && mapColumns > 0) {
         w = mapColumns * 16;
       }

       if(mapRows * 16 < SCREEN_HEIGHT && mapRows > 0) {
         h = mapRows * 16;
       }

       mapBuf = Image.createImage(w, h);
     }

   }

   private static void updateCamera() {
     prevCameraX = cameraX;
     prevCameraY = cameraY;

     switch(cameraMode) {
     case 2:
       cameraX = (short)(focusSprite.posX - 120);
       cameraY = (short)(focusSprite.posY - 160);
       break;
     case 3:
       // Mode 3 steps by the stored velocity. Math.min and Math.max stop the last step from
       // overshooting the target.
       if(cameraX < cameraTargetX) {
         cameraX = (short)Math.min(cameraTargetX, cameraX + cameraVelocityX);
       } else if(cameraX > cameraTargetX) {
         cameraX = (short)Math.max(cameraTargetX, cameraX + cameraVelocityX);
       }

       if(cameraY < cameraTargetY) {
         cameraY = (short)Math.min(cameraTargetY, cameraY + cameraVelocityY);
       } else if(cameraY > cameraTargetY) {
         cameraY = (short)Math.max(cameraTargetY, cameraY + cameraVelocityY);
       }

       if(cameraX == cameraTargetX && cameraY == cameraTargetY) {
         // panReturnMode holds the mode to return to after the pan; -1 means the default mode 1.
         cameraMode = panReturnMode == -1?1:panReturnMode;
       }
       break;
     }

     if(cameraX < 0) {
       cameraX = 0;
       if(mapColumns > 0 && mapColumns * 16 < SCREEN_WIDTH) {
         // Shift binds looser than +, so this is (map width - 240) / 2, a negative offset that
         // centres a narrow map. For 10 columns, (160 - 240) >> 1 = -40.
         cameraX = (short)(-SCREEN_WIDTH + mapColumns * 16 >> 1);
       }
     } else if(cameraX > maxCameraX) {
       // Without this reset a value above the bound would survive when mapColumns is 0.
       cameraX = 0;
       if(mapColumns > 0) {
         if(mapColumns * 16 >= SCREEN_WIDTH) {
           cameraX = maxCameraX;
         } else {
           cameraX = (short)(-SCREEN_WIDTH + mapColumns * 16 >> 1);
         }
       }
     }

     if(cameraY < 0) {
       cameraY = 0;
       // This test uses mapColumns, not mapRows, so vertical centring happens only when the map
       // has columns.
       if(mapColumns > 0 && mapRows * 16 < SCREEN_HEIGHT) {
         cameraY = (short)(-SCREEN_HEIGHT + mapRows * 16 >> 1);
       }
     } else if(cameraY > maxCameraY) {
       cameraY = 0;
       if(mapColumns > 0) {
         if(mapRows * 16 >= SCREEN_HEIGHT) {
           cameraY = maxCameraY;
         } else {
           cameraY = (short)(-SCREEN_HEIGHT + mapRows * 16 >> 1);
         }
       }
     }

     // A pan that the clamping has stopped short of its target would never arrive, so a camera
     // that did not move also ends mode 3.
     if(cameraMode == 3 && cameraX == prevCameraX && cameraY == prevCameraY) {
       cameraMode = panReturnMode == -1?1:panReturnMode;
     }

     // -1 means no fade. The tick counts up to the duration, then both reset.
     if(fadeStep >= 0) {
       if(fadeLevel >= fadeStep) {
         fadeStep = -1;
         fadeLevel = 0;
         return;
       }
       ++fadeLevel;
     }

   }

   private static void setCameraTarget(int mode, int x, int y, Unit focusTarget, int duration) {
     cameraMode = mode;
     // Duration 0 snaps the camera at once. Any other duration starts a mode-3 pan whose per-tick
     // velocity is the distance divided by duration.
     if(duration == 0) {
       cameraTargetX = (short)(x - 120);
       cameraTargetY = (short)(y - 160);
       cameraVelocityX = 0;
       cameraVelocityY = 0;
       switch(cameraMode) {
       case 0:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         panReturnMode = -1;
         return;
       case 1:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         panReturnMode = -1;
         return;
       case 2:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         focusSprite = focusTarget;
         // attributes[4] marks the one sprite the camera follows. Every branch clears it on the
         // previous sprite first.
         focusSprite.attributes[4] = 1;
         cameraX = (short)(focusSprite.posX - 120);
         cameraY = (short)(focusSprite.posY - 160);
         if(mapColumns > 0) {
           if(mapColumns * 16 < SCREEN_WIDTH) {
             cameraX = (short)(-SCREEN_WIDTH + mapColumns * 16 >> 1);
           }

           if(mapRows * 16 < SCREEN_HEIGHT) {
             cameraY = (short)(-SCREEN_HEIGHT + mapRows * 16 >> 1);
           }
         }

         panReturnMode = -1;
         return;
       case 3:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         focusSprite = focusTarget;
         panReturnMode = -1;
         cameraX = (short)(focusSprite.posX - 120);
         cameraY = (short)(focusSprite.posY - 160);
        break;
       }

       return;
     } else {
       cameraTargetX = (short)(x - 120);
       cameraTargetY = (short)(y - 160);
       // For example, a target 200 pixels away over 4 ticks gives 50 per tick. The clamp in
       // updateCamera absorbs any rounding overshoot.
       cameraVelocityX = (short)ceilDiv(cameraTargetX - cameraX, duration);
       cameraVelocityY = (short)ceilDiv(cameraTargetY - cameraY, duration);
       switch(cameraMode) {
       case 0:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         cameraMode = 3;
         // This records the requested mode so updateCamera can restore it when the pan ends.
         panReturnMode = 0;
         return;
       case 1:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         cameraMode = 3;
         panReturnMode = 1;
         return;
       case 2:
         // In mode 2 the target comes from the sprite, not from x and y.
         cameraTargetX = (short)(focusTarget.posX - 120);
         cameraTargetY = (short)(focusTarget.posY - 160);
         cameraVelocityX = (short)ceilDiv(cameraTargetX - cameraX, duration);
         cameraVelocityY = (short)ceilDiv(cameraTargetY - cameraY, duration);
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         focusSprite = focusTarget;
         focusSprite.attributes[4] = 1;
         cameraMode = 3;
         panReturnMode = 2;
         return;
       case 3:
         if(null != focusSprite) {
           focusSprite.attributes[4] = 0;
         }

         focusSprite = focusTarget;
         cameraVelocityX = (short)ceilDiv(cameraTargetX - cameraX, duration);
         cameraVelocityY = (short)ceilDiv(cameraTargetY - cameraY, duration);
         cameraMode = 3;
         panReturnMode = 1;
       }

     }
   }

   private static int changeSelection(int slot, int itemCount, boolean up, boolean down, boolean enter, boolean wrap) {
     pendingSelect = -1;
     // With no items the slot resets to 0 and no selection is reported.
     if(itemCount == 0) {
       return counterValues[slot] = 0;
     } else {
       if(up) {
         if(wrap) {
           // Wrapping mode uses modulo. Moving down adds itemCount - 1 so the value never goes
           // negative: with 6 items, down from 0 gives 5. The byte cast limits this to item counts
           // under 128.
           counterValues[slot] = (byte)((counterValues[slot] + 1) % itemCount);
         } else if(counterValues[slot] < itemCount - 1) {
           ++counterValues[slot];
         }
       } else if(down) {
         if(wrap) {
           counterValues[slot] = (byte)((counterValues[slot] + itemCount - 1) % itemCount);
         } else if(counterValues[slot] > 0) {
           --counterValues[slot];
         }
       } else if(enter) {
         // pendingSelect is set only on confirm and is cleared on every call, so it holds for one
         // frame.
         pendingSelect = counterValues[slot];
       }

       return counterValues[slot];
     }
   }

   private static void releaseImages() {
     if(backdrop != null) {
       backdrop = null;
     }

     if(hintSprite != null) {
       hintSprite = null;
     }

     if(splashAnim != null) {
       splashAnim = null;
     }

     if(null != images) {
       for(int i = 0; i < images.length; ++i) {
         if(null != images[i]) {
           images[i] = null;
         }
       }

       images = null;
     }

     introState = 0;
     introImageY = 0;
     // Only references are dropped here. Collection is requested so the images are actually freed
     // before the next loads.
     System.gc();
   }

   /**
    * Each call performs one step and then advances loadStep, spreading loading across frames. Step
    * 8 ends loading by switching to state 5.
    */
   private static void runLoadStep() {
     switch(loadStep) {
     case 0:
       if(soundEnabled) {
         stopMusic();
       }


       clearActors();
       break;
     case 1:
       unloadMap();
       break;
     case 2:
       clearScriptTables();
       clearLists();
       break;
     case 3:
       releaseResources();
       break;
     case 4:
       transitioning = false;
       layerCount = 0;
       if(null != shadowImage) {
         shadowImage = null;
       }
       break;
     case 5:
       if(splashAnim == null) {
         try {
           splashAnim = Image.createImage("/splashAnim");
         } catch (Exception ex) {
           ex.printStackTrace();
         }

         // The hint sprite is built even when the image fails to load.
         hintSprite = new Unit(77, 77, -1);
         hintSprite.setImage(splashAnim);
         hintSprite.setAnimation(0);
       }
       break;
     case 6:
       if(backdrop == null) {
         try {
           backdrop = Image.createImage("/splash_cmcc.png");
         } catch (IOException ex) {
           ex.printStackTrace();
         }
       }
       break;
     case 7:
       openPack("/2.pak");
       // Every block in the pack file becomes one image, indexed by block number.
       images = new Image[packCount];
       byte[] blockData = null;

       for(int i = 0; i < packCount; ++i) {
         blockData = readPackEntry(i);
         images[i] = Image.createImage(blockData, 0, blockData.length);
       }

       closePack();
       break;
     case 8:
       if(soundEnabled) {
         playTrack(0);
       } else {
         stopMusic();
       }

       setState((byte)5);
     }

     ++loadStep;
   }


   private static void openPauseMenu() {
       activeDialog = Actor.create();
       activeDialog.setType(5);
       counterValues[1] = 0;
       counterValues[6] = 0;
       // Slot 1 stores the selected hero, and mapSlot turns it into the group id used to build the
       // partner.
       int groupId = mapSlot(counterValues[1]);
       Actor partner;
       (partner = Actor.create()).setType(groupId);
       activeDialog.addChild(partner);
       partner.visible = true;
       activeDialog.visible = true;
       activeDialog.isActive = true;
       // Only the root player receives input while the partner stays inactive.
       partner.isActive = false;
       activeDialog.isRoot = true;
       setSubState((byte)5);
   }

   static void updatePartyPage(Actor actor) {
     Actor messageBox = actor.children[0];
     if(isKeyPressed(524288)) {
       actor.exit();
     } else {
       changeSelection(actor.counterSlot, activeCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(264224), false);
       if(pendingSelect >= 0) {
         int memberIndex = findPartyMember(0, pendingSelect, 12, 1);
         // attributes[13] marks a member as ready. Pressing confirm on a ready member withdraws it, and
         // on an unready one adds it.
         if(partyMembers[memberIndex].attributes[13] == 1) {
           setActorSubIndex(memberIndex, 0);
           if(readyCount > 1 && pendingSelect != 0) {
             int aliveCount = 0;

             // After a withdrawal, this counts the ready members who still have positive stats[3].
             // If none remain, the member is restored and message 946 explains why.
             for(int j = 0; j < 6; ++j) {
               if(partyMembers[j].attributes[13] == 1 && partyMembers[j].stats[3] > 0) {
                 ++aliveCount;
               }
             }

             if(aliveCount == 0) {
               setActorSubIndex(memberIndex, 1);
               messageBox.open();
               messageId = 946;
             }
           } else {
             setActorSubIndex(memberIndex, 1);
             messageBox.open();
             messageId = 945;
           }

           countParty();
         } else if(readyCount >= 3) {
           messageBox.open();
           messageId = 944;
         } else {
           setActorSubIndex(memberIndex, 1);
           countParty();
         }
       }

     }
   }

   static void drawMessage(Graphics g) {
     drawFramedPanel(g, 2401697, false, 32, 130, 176, 60, 218, 218, 218, 218, 220, 219);
     drawWrappedText(g, messageId, 120, 142, 17, 16248976, 10234122, 8, 0);
   }

   static void drawChestContents(Graphics g) {
     int textX = 0;
     drawFramedPanel(g, 2401697, false, 32, 130, 176, 60, 218, 218, 218, 218, 220, 219);
     switch(optionTypes[currentChoice]) {
     case 1:
       drawOutlinedText(g, 927, 120, 142, 17, 10169116, 16044154);
       drawOutlinedText(g, optionIds[currentChoice] + 0, 105, 161, 17, 10169116, 16044154);
       textX = measureText(optionIds[currentChoice] + 0) + 105;
       drawOutlinedString(g, (new StringBuffer()).append("X").append(optionLevels[currentChoice]).toString(), textX, 161, 17, 10169116, 16044154);
       break;
     case 2:
       drawOutlinedText(g, 927, 120, 142, 17, 10169116, 16044154);
       drawOutlinedText(g, optionIds[currentChoice] + 30, 105, 161, 17, 10169116, 16044154);
       textX = measureText(optionIds[currentChoice] + 30) + 105;
       drawOutlinedString(g, (new StringBuffer()).append("X").append(optionLevels[currentChoice]).toString(), textX, 161, 17, 10169116, 16044154);
       break;
     case 3:
       drawOutlinedText(g, 928, 120, 142, 17, 10169116, 16044154);
       drawOutlinedString(g, (new StringBuffer()).append(optionLevels[currentChoice]).append("两").toString(), 120, 161, 17, 10169116, 16044154);
       break;
     case 4:
       drawOutlinedText(g, 927, 120, 142, 17, 10169116, 16044154);
       drawOutlinedText(g, optionIds[currentChoice] + 372, 105, 161, 17, 10169116, 16044154);
       textX = measureText(optionIds[currentChoice] + 372) + 105;
       drawOutlinedString(g, (new StringBuffer()).append("X").append(optionLevels[currentChoice]).toString(), textX, 161, 17, 10169116, 16044154);
     }

   }

   static void drawYesNo(Graphics g) {
     drawFramedPanel(g, 2401697, false, 60, 130, 120, 60, 209, 209, 209, 209, 226, 225);
     drawOutlinedString(g, message, 120, 155, 65, 10169116, 16044154);
     int cursorX = 0;
     if(counterValues[23] == 0) {
       cursorX = 90;
     } else {
       cursorX = 150;
     }

     fillArea(g, 811621, cursorX - 10, 165, 20, 20);
     drawOutlinedText(g, 915, 90, 180, 65, 16044154, 10169116);
     drawOutlinedText(g, 916, 150, 180, 65, 16044154, 10169116);
   }

   static void releaseActiveDialog() {
     if(null != activeDialog) {
       activeDialog.isRoot = false;
       activeDialog.release();
     }

     activeDialog = null;
   }

   static void updateMessageBox(Actor actor) {
      actor.timer--;
      if(isKeyPressed(2080) || actor.timer < 0) {
		 currentChoice++;
      	 // The timer restarts at 36 ticks for the next step. Either the key or the timeout
      	 // advances it.
      	 actor.timer = 36;
         actor.exit();
         actor.visible = false;
         actor.result = 1;
      }
   }

   static void updateChestContents(Actor actor) {
     actor.timer--;
      if(isKeyPressed(2080) || actor.timer < 0) {
        currentChoice++;
        actor.timer = 36;
        // The wait closes only after every choice up to choiceLimit has been shown.
        if(currentChoice >= choiceLimit) {
          actor.exit();
        }
      }
   }

   static void updateResultPanel(Actor actor) {
     if(isKeyPressed(2080)) {
        actor.isActive = false;
        actor.answer = 1;
        if(null != actor.parent) {
            actor.parent.isActive = true;
        }
        // A root actor also releases the global player on close.
        if(actor.isRoot) {
            releaseActiveDialog();
        }
      }
   }

   private static void bindItemList(int slot, Actor actor) {
     actor.listHead = null;
     actor.cursorNode = null;
     switch(slot) {
       case 0:
         actor.listHead = inventoryList.next;
         actor.cursorNode = inventoryList.next;
         break;
       case 1:
         actor.listHead = equipmentList.next;
         actor.cursorNode = equipmentList.next;
         break;
       case 2:
         actor.listHead = specialItemList.next;
         actor.cursorNode = specialItemList.next;
         break;
       case 3:
         actor.listHead = effectItems.next;
         actor.cursorNode = effectItems.next;
         break;
       default:
         return;
     }
   }

   static void updateYesNo(Actor actor) {
       // Slot 23 holds a yes/no choice with wrapping. Choice 0 confirms and 1 declines, and the
       // back key acts like decline.
       changeSelection(23, 2, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(2080) | isKeyPressed(262144), true);
       switch(pendingSelect) {
       case 0:
         actor.finish();
         actor.answer = 1;
         actor.result = 1;
         break;
       case 1:
         actor.finish();
         actor.result = 0;
         actor.answer = 2;
         break;
       default:
         break;
       }
       if(isKeyPressed(524288)) {
         actor.finish();
         actor.answer = 2;
         actor.result = 0;
       }
   }

   static void drawYesNoQuestion(Graphics g, Actor actor) {
     drawFramedPanel(g, 2401697, false, 60, 130, 120, 60, 209, 209, 209, 209, 226, 225);
     if(actor.textId >= 0) {
       drawOutlinedText(g, actor.textId, 120, 155, 65, 10169116, 16044154);
     }

     int cursorX = 0;
     if(counterValues[actor.counterSlot] == 0) {
       cursorX = 90;
     } else {
       cursorX = 150;
     }

     fillArea(g, 811621, cursorX - 10, 165, 20, 20);
     drawOutlinedText(g, 915, 90, 180, 65, 16044154, 10169116);
     drawOutlinedText(g, 916, 150, 180, 65, 16044154, 10169116);
   }

   /**
    * Indices are rebuilt from the flags. attributes[12] marks members listed in the menu and attributes[13]
    * marks ready ones.
    */
   static void countParty() {
     activeCount = 0;
     readyCount = 0;

     for(int i = 0; i < 6; ++i) {
       if(partyMembers[i].attributes[12] == 1) {
         activeIndices[activeCount] = i;
         ++activeCount;
       }

       if(partyMembers[i].attributes[13] == 1) {
         readyIndices[readyCount] = i;
         ++readyCount;
       }
     }
   }

   static void updatePauseMenu(Actor actor) {
     Actor heroActor = actor.children[0];
     int previous = counterValues[1];
     changeSelection(1, 6, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(264224), true);
     // A changed hero selection replaces child 0 with a freshly built actor for the new slot.
     if(previous != counterValues[1]) {
        heroActor.release();
        actor.removeChild(0);
        int groupId = mapSlot(counterValues[1]);
        Actor heroSwap;
        (heroSwap = Actor.create()).setType(groupId);
        actor.addChild(heroSwap);
        heroSwap.visible = true;
     }

     if(pendingSelect >= 0) {
       heroActor.open();
     }
     if(isKeyPressed(524288)) {
       actor.finish();
     }

   }

   static void drawPauseMenu(Graphics g) {
     drawFramedPanel(g, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
     drawFramedPanel(g, -15828336, false, 32, 56, 176, 25, 214, 214, 214, 214, 216, 219);
     drawFramedPanel(g, -15828336, false, 32, 245, 176, 25, 214, 214, 214, 214, 216, 219);
     drawSpriteStrip(g, 0, 6, 43, 60, 25, 0, counterValues[1]);
     spriteSheet.drawModule(g, 54, 97, 250, 0);
     drawNumber(g, 0, false, gold, 109, 251, 20);
   }

  static void updateStatusPage(Actor actor) {
      changeSelection(2, activeCount, isKeyPressed(4112), isKeyPressed(1032), false, true);
      if(isKeyPressed(524288)) {
        actor.exit();
        // Leaving resets the cursor so the menu reopens at its first entry.
        counterValues[actor.counterSlot] = 0;
      }
   }

   static void drawStatusPage(Graphics g, Actor actor) {
     // counterValues[2] indexes the active list, so this needs activeCount above zero.
     int slot = activeIndices[counterValues[2]];
     drawPortrait(g, slot, 38, 80);
     drawNameTag(g, slot, 92, 82);
     drawMemberInfo(g, partyMembers[slot], 95, 107);
     drawGauge(g, partyMembers[slot].stats[12], 38, 150, 55, 20);
     drawHpStats(g, slot);
     drawMpStats(g, slot);
     drawSkillRows(g, slot, 38, 174);
     drawStatBars(g, slot, 114, 174);
     drawLabelBox(g, 127, 224);
     drawScrollArrows(g, actor, -1, -1, -1, 123, 186, 229);
     drawSoftKeyIcons(g, actor, 45, 249);
   }

   private static void drawLabelBox(Graphics g, int x, int y) {
     drawFramedPanel(g, -15828336, false, x, y, 60, 20, 209, 209, 209, 209, 212, 210);
     spriteSheet.drawFrameAt(g, 132, 228, 24);
   }

   private static void drawStatBars(Graphics g, int slot, int x, int y) {
     for(int i = 0; i < 2; ++i) {
       drawFramedPanel(g, -15452590, false, x + 50, y + i * 24, 40, 20, 224, 224, 224, 224, 226, 225);
       drawFramedPanel(g, -15828336, false, x, y + i * 24, 60, 20, 209, 209, 209, 209, 212, 210);
       spriteSheet.drawModule(g, 113 + i, x + 5, y + i * 24 + 3, 0);
       drawNumber(g, 0, false, partyMembers[slot].stats[7 + i], 198, 173 + i * 24 + 8, 24);
     }

   }

   private static void drawSkillRows(Graphics g, int slot, int x, int y) {
     for(int i = 0; i < 3; ++i) {
       drawFramedPanel(g, -15452590, false, x + 30, y + i * 24, 40, 20, 224, 224, 224, 224, 226, 225);
       drawFramedPanel(g, -15828336, false, x, y + i * 24, 40, 20, 209, 209, 209, 209, 212, 210);
       spriteSheet.drawModule(g, 46 + i, x + 5, y + i * 24 + 3, 0);
       drawNumber(g, 0, false, partyMembers[slot].stats[9 + i], 103, 166 + i * 24 + 15, 24);
     }

   }

   private static void drawMemberInfo(Graphics g, Unit unit, int x, int y) {
     int offsetX = 24;
      spriteSheet.drawFrameAt(g, x, y, 12);
      for(int i = 0; i < 3; ++i) {
         spriteSheet.drawModule(g, 45, x + 1 + offsetX, y + 17, 0);
         offsetX += 24;
      }

      spriteSheet.drawModule(g, 44, x + 1, y + 17, 0);
      spriteSheet.drawModule(g, 44, x + 82, y + 17, 2);
      spriteSheet.drawModule(g, 34, x + 62, y + 4, 0);
      drawNumber(g, 0, false, unit.stats[1], x + 62, y + 4, 24);
      drawNumber(g, 0, false, unit.stats[2], x + 69, y + 4, 20);
      g.setColor(highlightColor);
      // Progress bar width in pixels, 0..100 between stats[0] and stats[2]
      int barWidth = (unit.stats[1] - unit.stats[0]) * 100 / (unit.stats[2] - unit.stats[0]);
      g.drawLine(x + 3, y + 19, x + 3 + barWidth, y + 19);
      g.drawLine(x + 3, y + 20, x + 3 + barWidth, y + 20);
   }

    // 收集所选装备槽位中物品的属性加成
    static void collectStatDeltas(boolean mirror) {
        statDeltaCount = 0;
        int itemId;
        // Nothing is collected when the chosen slot holds a negative id, which marks it empty;
        // statDeltaCount stays 0 and no bonus icons are drawn.
        if ((itemId = partyMembers[activeIndices[counterValues[3]]].stats[counterValues[4] + 14]) > -1) {
            // The outer loop over kinds 1 to 7 orders the collected bonuses by attribute kind
            // rather than by column position in the table row.
            for (int kind = 1; kind < 8; kind++) {
                // Columns 1, 3, 5 and 7 of an equipment row hold an attribute kind, and the column
                // right after each holds its amount, so one item carries at most four bonuses.
                for (int j = 1; j <= 7; j += 2) {
                    // A kind that appears twice in a row is collected twice. statDeltas has only
                    // eight entries, so more than eight matches would overflow it.
                    if (equipTable[itemId][j] == kind) {
                        // With mirror set, the amounts are negated so the same slots can show what
                        // is lost on unequipping; for example, a bonus of 5 is stored as -5.
                        statDeltas[statDeltaCount] = mirror ? -equipTable[itemId][j + 1] : equipTable[itemId][j + 1];
                        statKinds[statDeltaCount] = kind;
                        statDeltaCount++;
                    }
                }
            }
        }
    }


    static void drawEquipPage(Graphics graphics, Actor actor) {
        int unitIndex = activeIndices[counterValues[3]];
        Actor slotList = actor.children[0];
        Actor choiceList = actor.children[1];
        Actor actionMenu = actor.children[3];
        Actor priceDialog = actor.children[4];
        drawPortrait(graphics, unitIndex, 38, 80);
        drawGauge(graphics, partyMembers[unitIndex].stats[12], 38, 150, 55, 20);
        drawBoxRows(graphics, 95, 83, 22, 22, 110, 83, 93, 22, 4);
        drawScrollArrows(graphics, slotList, 80, 173, 152, 39, 89, 112);
        drawScrollArrows(graphics, choiceList, 80, 173, 152, 39, 89, 112);
        drawEquipRows(graphics, unitIndex, slotList, choiceList, actionMenu, priceDialog);
        drawEquipActions(graphics, actionMenu);
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    private static void drawEquipActions(Graphics graphics, Actor actor) {
        if (actor.isActive) {
            drawFramedPanel(graphics, -15452590, false, 75, 180, 85, 50, 224, 224, 224, 224, 226, 225);
            for (int row = 0; row < 2; row++) {
                int fill = -1;
                int text = -16777216;
                int y = 185 + 22 * row;
                if (counterValues[5] == row) {
                    fill = -8942;
                    text = -16777216;
                }
                drawOutlinedText(graphics, 909 + row, 120, y, 17, fill, text);
            }
        }
    }

    private static void drawEquipRows(Graphics graphics, int unitIndex, Actor slotList, Actor choiceList, Actor actionMenu, Actor priceDialog) {
        int fillColor = -1;
        int textColor = -16777216;
        if (!choiceList.isActive && !actionMenu.isActive && !priceDialog.isActive) {
            for (int row = 0; row < 4; row++) {
                int y = 83 + 22 * row + 2;
                // Equipment slots start at stats index 14. Adding the scroll offset and the row
                // maps each visible row to its slot; for example, offset 1 and row 2 read
                // stats[17].
                int unitItem = partyMembers[activeIndices[counterValues[3]]].stats[14 + slotList.scrollOffset + row];
                spriteSheet.drawModule(graphics, 117 + slotList.scrollOffset + row, 97, y, 0);
                // The highlighted row is the selection counter minus the scroll offset, so the
                // highlight follows the cursor as the list scrolls.
                if (counterValues[4] - slotList.scrollOffset == row) {
                    if (slotList.isActive) {
                        fillColor = -8942;
                        textColor = -16777216;
                        if (unitItem > -1) {
                            drawOutlinedString(graphics,
                                    new StringBuffer().append(equipTable[unitItem][11] + 1).append("\u7ea7\u53ef\u7528").toString(),
                                    120, 224, 17, 16248976, 10234122);
                            drawItemSlots(graphics);
                        }
                    }
                } else {
                    fillColor = -1;
                    textColor = -16777216;
                }
                if (unitItem > -1) {
                    drawOutlinedText(graphics, unitItem + 30, 118, y, 20, fillColor, textColor);
                } else {
                    drawOutlinedText(graphics, 901, 118, y, 20, fillColor, textColor);
                }
            }
        } else {
            if (choiceList.isActive) {
                drawItemSlots(graphics);
            }
            for (int row = 0; row < 4; row++) {
                // Drawing stops at the last real choice, so a list shorter than four rows leaves
                // the remaining rows blank.
                if (row >= choiceList.itemCount) {
                    return;
                }
                int itemId = choiceIds[row + choiceList.scrollOffset];
                int level = partyMembers[unitIndex].stats[12];
                if (counterValues[26] - choiceList.scrollOffset == row) {
                    fillColor = -8942;
                    textColor = -16777216;
                    // Choice 0 is the unequip entry. It has no table row, so the level check and
                    // level hint are skipped for it.
                    if (counterValues[26] != 0) {
                        // When the unit's level is below the item's requirement, the highlighted
                        // row takes a different fill colour to show the item cannot be equipped.
                        if (level < equipTable[itemId][11]) {
                            fillColor = -7453851;
                            textColor = -16777216;
                        }
                        if (choiceList.isActive) {
                            drawOutlinedString(graphics,
                                    new StringBuffer().append(equipTable[choiceIds[counterValues[26]]][11] + 1).append("\u7ea7\u53ef\u7528")
                                            .toString(), 120, 224, 17, 16248976, 10234122);
                        }
                    }
                } else {
                    fillColor = -1;
                    textColor = -16777216;
                    // The same level check greys out non-selected rows, again skipping the unequip
                    // entry at position 0.
                    if (row + choiceList.scrollOffset != 0 && level < equipTable[itemId][11]) {
                        fillColor = -4802890;
                        textColor = -4802890;
                    }
                }
                int y = 83 + 22 * row + 2;
                // Position 0 is always drawn as the unequip label instead of an item name.
                if (row + choiceList.scrollOffset == 0) {
                    drawOutlinedString(graphics, "\u5378\u4e0b", 118, y, 20, fillColor, textColor);
                } else {
                    drawOutlinedText(graphics, choiceIds[row + choiceList.scrollOffset] + 30, 118, y, 20, fillColor, textColor);
                }
            }
        }
    }

    private static void drawScrollArrows(Graphics graphics, Actor actor, int upY, int downY, int arrowX, int leftX, int rightX, int arrowY) {
        if (actor.isActive) {
            // An argument of -1 turns off one group of arrows, either the vertical pair or the
            // horizontal pair.
            if (upY != -1 && downY != -1 && arrowX != -1) {
                if (actor.scrollOffset > 0) {
                    drawArrow(graphics, arrowX, upY, 0);
                }
                // The down arrow shows only while rows remain below the visible window; for
                // example, 6 items with 4 visible rows allow offsets up to 2.
                if (actor.scrollOffset < actor.itemCount - actor.visibleRows) {
                    drawArrow(graphics, arrowX, downY, 1);
                }
            }
            // The left and right arrows show only when there is more than one member to switch
            // between.
            if (leftX != -1 && rightX != -1 && arrowY != -1 && activeCount > 1) {
                drawArrow(graphics, leftX, arrowY, 2);
                drawArrow(graphics, rightX, arrowY, 3);
            }
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, int type) {
        // The frame counter modulo 4 makes arrows bob by 2 pixels, staying still for two frames
        // and shifted for the next two.
        int bobStep = (int) (frameCounter % 4L);
        switch (type) {
            case 0:
                spriteSheet.drawModule(graphics, 40, x, y - (bobStep < 2 ? 0 : 2), 0);
                return;
            case 1:
                spriteSheet.drawModule(graphics, 40, x, y - (bobStep < 2 ? 0 : 2), 3);
                return;
            case 2:
                spriteSheet.drawModule(graphics, 39, x - (bobStep < 2 ? 0 : 2), y, 3);
                return;
            case 3:
                spriteSheet.drawModule(graphics, 39, x + (bobStep < 2 ? 0 : 2), y, 0);
                break;
            default:
                break;
        }
    }

    private static void drawBoxRows(Graphics graphics, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int rows) {
        for (int row = 0; row < rows; row++) {
            drawFramedPanel(graphics, -15452590, false, x2, y2 + row * h2, w2, h2, 224, 224, 224, 224, 226, 225);
            drawFramedPanel(graphics, -15828336, false, x1, y1 + row * h1, w1, h1, 209, 209, 209, 209, 212, 210);
        }
    }

    private static void drawItemSlots(Graphics graphics) {
        for (int i = 0; i < statDeltaCount; i++) {
            // Bonus icons are laid out three per row, 52 pixels apart. Entries 3 and later all go
            // on a second row 18 pixels lower, so a third row would overlap it.
            int col = i % 3 * 52;
            int rowOffset = i / 3 == 0 ? 0 : 18;
            // Attribute kinds run from 1 to 7, and the icon frame is 178 plus the kind minus 1.
            drawIcon(graphics, 178 + statKinds[i] - 1, 47 + col, 184 + rowOffset, 1);
            // The sign of the value chooses between the gain icon and the loss icon. The magnitude
            // is always passed as a positive number to drawNumber.
            if (statDeltas[i] > 0) {
                drawIcon(graphics, 196, 62 + col, 186 + rowOffset, 1);
                drawNumber(graphics, 197, false, statDeltas[i], 72 + col, 184 + rowOffset, 20);
            } else {
                drawIcon(graphics, 185, 62 + col, 186 + rowOffset, 1);
                drawNumber(graphics, 186, false, -statDeltas[i], 72 + col, 184 + rowOffset, 20);
            }
        }
    }

    static void updateSkillPage(Actor actor) {
        PoolNode head = actor.children[0].listHead;

        // An action result of 0 on the page list means back was pressed. It is cleared to -1 so it
        // is handled only once, and the menu closes.
        if (actor.children[0].result == 0) {
            actor.children[0].result = -1;
            actor.exit();
            return;
        }

        if (actor.isActive) {
            // A member with no entries closes the menu immediately, since the cursor code below
            // would follow a null node.
            if (head == null) {
                actor.exit();
                return;
            }

            actor.children[0].open();
        }

        // The member counter is sampled before and after the switch keys are handled, so the list
        // is rebuilt only when the member actually changed.
        int before = counterValues[28];

        // A secondary result of 0 or 1 comes from the two switch keys in handleListInput and steps
        // the member backward or forward with wrapping.
        if (actor.children[0].secondaryResult == 0) {
            changeSelection(actor.counterSlot, activeCount, true, false, false, true);
            actor.children[0].secondaryResult = -1;
        } else if (actor.children[0].secondaryResult == 1) {
            changeSelection(actor.counterSlot, activeCount, false, true, false, true);
            actor.children[0].secondaryResult = -1;
        }

        int after = counterValues[28];

        if (before != after) {
            counterValues[26] = 0;
            actor.itemCount = partyMembers[activeIndices[after]].skillCount();
            actor.children[0].itemCount = partyMembers[activeIndices[after]].skillCount();
            actor.children[0].visibleRows = 2;
            actor.children[0].scrollOffset = 0;
            // The list head starts at the node after the sentinel, so the sentinel itself is never
            // shown.
            actor.children[0].listHead = partyMembers[activeIndices[after]].skillList.next;
            actor.children[0].cursorNode = actor.children[0].listHead;
        }

        if (actor.children[0].moveCommand == 0) {
            actor.children[0].moveCommand = -1;
            actor.children[0].cursorNode = actor.children[0].cursorNode.next;
            // The list head moves only when handleListInput scrolled the window. Otherwise the
            // cursor moves within the visible rows.
            if (actor.children[0].pendingShift) {
                actor.children[0].listHead = actor.children[0].listHead.next;
                actor.children[0].pendingShift = false;
                return;
            }
        } else if (actor.children[0].moveCommand == 1) {
            actor.children[0].moveCommand = -1;
            actor.children[0].cursorNode = actor.children[0].cursorNode.prev;
            if (actor.children[0].pendingShift) {
                actor.children[0].listHead = actor.children[0].listHead.prev;
                actor.children[0].pendingShift = false;
            }
        }
    }

    static void drawSkillPage(Graphics graphics, Actor actor, int x, int y) {
        // The actual party index is looked up from the selection counter, so the portrait and
        // stats match the member being shown.
        int unitIndex = findPartyMember(0, counterValues[28], 12, 1);
        Unit unit = partyMembers[unitIndex];
        drawPortrait(graphics, unitIndex, x + 6, y + 7);
        drawNameTag(graphics, unitIndex, x + 62, y + 8);
        drawGauge(graphics, unit.stats[12], x + 62, y + 30, 70, 20);
        drawBoxRows(graphics, x + 6, y + 76, 110, 22, x + 6 + 93, y + 76, 70, 22, 2);
        drawMemberInfo(graphics, unit, x + 62, y + 51);
        drawAbilityList(graphics, actor, x, y);
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    private static void drawAbilityList(Graphics graphics, Actor actor, int x, int y) {
        Actor page;
        if ((page = actor.children[0]).itemCount > 0) {
            int fill = -1;
            int text = -16777216;
            PoolNode node = page.listHead;
            int index = 0;
            // Drawing stops at the visible row count or at the end of the list, whichever comes
            // first.
            for (; index < page.visibleRows && null != node; node = node.next, index++) {
                if (page.isActive) {
                    if (index == counterValues[page.counterSlot] - page.scrollOffset) {
                        fill = -8942;
                        text = -16777216;
                    } else {
                        fill = -16777216;
                        text = -1;
                    }
                }
                drawOutlinedText(graphics, 442 + node.key, x + 11, y + 78 + 21 * index, 20, fill, text);
                // Column 2 of a skill row is its cost. A negative cost means payment in gold, so
                // negatives are shown as 0 here.
                drawNumber(graphics, 0, false, Math.max(skillTable[node.key][2], 0), x + 161, y + 85 + 21 * index, 24);
            }
            if (page.isActive && page.cursorNode != null) {
                drawWrappedText(graphics, 511 + page.cursorNode.key, x + 90, y + 128, 17, 16248976, 10234122, 9, 3);
            }
            drawScrollArrows(graphics, page, 148, 192, x + 80, 39, 89, 112);
        }
    }


    private static void drawPortrait(Graphics graphics, int index, int x, int y) {
        drawFramedPanel(graphics, -15828336, false, x, y, 54, 70, 209, 209, 209, 209, 212, 210);
        iconSprites[index].drawFrameAt(graphics, x + 3, y + 3, 3);
    }

    private static void drawNameTag(Graphics graphics, int index, int x, int y) {
        drawFramedPanel(graphics, -15828336, false, x, y, 70, 22, 209, 209, 209, 209, 212, 210);
        drawOutlinedText(graphics, 1003 + index, x + 35, y + 1, 17, -16777216, -1);
    }

    private static void drawGauge(Graphics graphics, int level, int x, int y, int w, int h) {
        drawFramedPanel(graphics, -15828336, false, x, y, w, h, 209, 209, 209, 209, 212, 210);
        spriteSheet.drawFrameAt(graphics, x + 9, y + 3, 23);
        drawNumber(graphics, 0, false, level + 1, x + 47, y + 6, 24);
    }

    private static void drawHpStats(Graphics graphics, int unitIndex) {
        spriteSheet.drawFrameAt(graphics, 95, 136, 13);
        spriteSheet.drawModule(graphics, 37, 136, 138, 0);
        spriteSheet.drawModule(graphics, 44, 150, 142, 0);
        spriteSheet.drawModule(graphics, 44, 174, 142, 2);
        spriteSheet.drawModule(graphics, 34, 169, 134, 0);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[3], 168, 134, 24);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[4], 177, 134, 20);
        // The bar width is 42 pixels scaled by current over maximum; for example, 30 of 60 gives
        // 21. A maximum of 0 throws an ArithmeticException.
        int barWidth = 42 * partyMembers[unitIndex].stats[3] / partyMembers[unitIndex].stats[4];
        graphics.setColor(16617109);
        graphics.drawLine(153, 144, 153 + barWidth, 144);
        graphics.setColor(15140874);
        graphics.drawLine(153, 145, 153 + barWidth, 145);
    }

    private static void drawMpStats(Graphics graphics, int unitIndex) {
        spriteSheet.drawFrameAt(graphics, 95, 151, 14);
        spriteSheet.drawModule(graphics, 38, 136, 154, 0);
        spriteSheet.drawModule(graphics, 44, 150, 158, 0);
        spriteSheet.drawModule(graphics, 44, 174, 158, 2);
        spriteSheet.drawModule(graphics, 34, 169, 150, 0);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[5], 168, 150, 24);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[6], 177, 150, 20);
        // This works the same way as the HP bar, using stats 5 and 6. A maximum of 0 also throws
        // here.
        int barWidth = 42 * partyMembers[unitIndex].stats[5] / partyMembers[unitIndex].stats[6];
        graphics.setColor(9427184);
        graphics.drawLine(153, 160, 153 + barWidth, 160);
        graphics.setColor(551408);
        graphics.drawLine(153, 161, 153 + barWidth, 161);
    }

    static void updateItemPage(Actor actor) {
        Actor list = actor.children[0];
        Actor messageBox = actor.children[3];
        Actor confirm = actor.children[2];
        Actor memberPicker = actor.children[1];
        Actor priceDialog = actor.children[4];
        // The parent's own move command is cleared each frame, because only the sub-lists act on
        // moves.
        actor.moveCommand = -1;
        if (memberPicker.moveCommand != -1) {
            if (memberPicker.moveCommand == 0) {
                memberPicker.moveCommand = -1;
                memberPicker.open();
                return;
            }
            if (memberPicker.moveCommand == 1) {
                memberPicker.moveCommand = -1;
                memberPicker.open();
                return;
            }
        }
        if (list.moveCommand == 0) {
            list.moveCommand = -1;
            list.open();
            list.cursorNode = list.cursorNode.next;
            if (list.pendingShift) {
                list.pendingShift = false;
                list.listHead = list.listHead.next;
            }
            return;
        }
        if (list.moveCommand == 1) {
            list.open();
            list.moveCommand = -1;
            list.cursorNode = list.cursorNode.prev;
            if (list.pendingShift) {
                list.pendingShift = false;
                list.listHead = list.listHead.prev;
            }
            return;
        }
        int previousTab = counterValues[actor.counterSlot];
        // The four item tabs cycle with wrapping off, and switching tabs rebuilds the list before
        // anything else runs this frame.
        int tab = changeSelection(actor.counterSlot, 4, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(264224), false);
        if (previousTab != tab) {
            bindItemList(tab, list);
            return;
        }
        // A pending pointer selection rebuilds the list first, and an empty result leaves
        // everything unchanged.
        if (pendingSelect >= 0) {
            countTabItems(list);
            if (list.itemCount <= 0) {
                return;
            }
            list.open();
            counterValues[26] = 0;
            list.scrollOffset = 0;
            bindItemList(tab, list);
            return;
        }
        if (list.result == 1) {
            int itemId = list.cursorNode.key;
            list.result = -1;
            switch (tab) {
                case 0:
                    actor.args[0] = 1;
                    actor.args[1] = list.cursorNode.key;
                    actor.args[3] = 0;
                    // A usable item with column 4 equal to 0 opens the member picker. Any other
                    // value shows a message instead of applying the item.
                    if (itemTable[list.cursorNode.key][4] == 0) {
                        memberPicker.open();
                        counterValues[26] = 0;
                        list.scrollOffset = 0;
                        return;
                    }
                    messageId = 882;
                    messageBox.open();
                    messageBox.timer = 20;
                    messageBox.followUp = -1;
                    return;
                case 1:
                    {
                        actor.args[0] = 2;
                        actor.args[3] = 1;
                        int upgradeId;
                        // A negative upgrade id in column 12 means the equipment has no upgrade.
                        if ((upgradeId = equipTable[itemId][12]) < 0) {
                            messageId = 937;
                            messageBox.open();
                            messageBox.timer = 20;
                            messageBox.followUp = -1;
                            return;
                        }
                        // The price is that of the upgraded item in column 9. Gold is checked
                        // here, but it is deducted only after the price dialog is confirmed.
                        if (gold >= equipTable[upgradeId][9]) {
                            confirm.textId = -1;
                            priceDialog.open();
                            message = new StringBuffer().append("\u6240\u9700").append(equipTable[upgradeId][9]).append("\u91d1\uff1f")
                                    .toString();
                            return;
                        }
                        messageId = 904;
                        messageBox.open();
                        messageBox.timer = 20;
                        messageBox.followUp = 6;
                        eventPurchaseId = 1046;
                        purchaseItem = 6;
                        prepareSms();
                        return;
                    }
                case 2:
                    actor.args[0] = 0;
                    actor.args[3] = 1;
                    // Facings 0 to 3 map to idle animations 19 to 22, so the leader stops walking
                    // before the item takes effect.
                    if (partyMembers[0].facing >= 0 && partyMembers[0].facing <= 3) {
                        partyMembers[0].setAnimation(partyMembers[0].facing + 19);
                        partyMembers[0].looping = false;
                    }
                    // Attribute 5 at 10 or more blocks using this kind of item, and nothing is
                    // consumed in that case.
                    if (partyMembers[0].attributes[5] >= 10) {
                        messageId = 1055;
                        messageBox.open();
                        messageBox.timer = 20;
                        messageBox.followUp = -1;
                        return;
                    }
                    partyMembers[0].applyItem(specialItemTable[itemId][0], 1);
                    addItem(itemId, 0, -1);
                    activeDialog.finish();
                    return;
                case 3:
                    actor.args[0] = 4;
                    break;
                default:
                    break;
            }
            return;
        }
        if (list.result == 0) {
            list.result = -1;
        }
        if (memberPicker.result == 0) {
            memberPicker.result = -1;
            list.open();
            countTabItems(list);
            bindItemList(tab, list);
            return;
        }
        if (memberPicker.result == 1) {
            actor.args[2] = findPartyMember(0, counterValues[memberPicker.counterSlot], 12, 1);
            memberPicker.result = -1;
            confirm.optionCount = 2;
            confirm.open();
            confirm.textId = 912;
            return;
        }
        if (confirm.result == 1) {
            switch (actor.args[3]) {
                case 0:
                    {
                        Unit member = partyMembers[actor.args[2]];
                        if (checkRequirements(actor.args[1], member)) {
                            loadModifiers(actor.args[1], member);
                            // An item is used up only when the roll succeeds. A failed roll shows
                            // a message and leaves the inventory unchanged.
                            if (countActiveEffects() == 0) {
                                messageId = 940;
                            } else {
                                messageId = 942;
                                applyModifiers(member);
                                addItem(list.cursorNode.key, 1, -1);
                                bindItemList(tab, list);
                            }
                        }
                        messageBox.open();
                        messageBox.timer = 20;
                        messageBox.followUp = -1;
                        break;
                    }
                default:
                    break;
            }
            confirm.result = -1;
            return;
        }
        if (confirm.result == 0) {
            confirm.result = -1;
        }
        if (priceDialog.result == 1) {
            int itemId = list.cursorNode.key;
            switch (actor.args[3]) {
                case 1:
                    {
                        int upgradeId = equipTable[itemId][12];
                        messageId = 938;
                        // The upgrade swaps the old item for the new one in inventory group 2
                        // after paying the upgrade price.
                        gold -= equipTable[upgradeId][9];
                        addItem(itemId, 2, -1);
                        addItem(upgradeId, 2, 1);
                        bindItemList(tab, list);
                        messageBox.open();
                        messageBox.timer = 20;
                        messageBox.followUp = -1;
                        break;
                    }
                default:
                    break;
            }
            priceDialog.result = -1;
            return;
        }
        priceDialog.result = -1;
        if (isKeyPressed(524288)) {
            counterValues[actor.counterSlot] = 0;
            bindItemList(0, list);
            actor.exit();
        }
    }

    // 处理列表的滚动、切换与返回按键
    static void handleListInput(Actor actor) {
        if (actor.scrollKeys != null) {
            int previous = counterValues[actor.counterSlot];
            int selection;
            // The new selection compared with the old one gives the move direction, which the
            // owner later uses to step its cursor node.
            if ((selection = changeSelection(actor.counterSlot, actor.itemCount, isKeyPressed(actor.scrollKeys[0]),
                    isKeyPressed(actor.scrollKeys[1]), isKeyPressed(actor.scrollKeys[2]), actor.wrap)) > previous) {
                actor.moveCommand = 0;
                // When the cursor passes the bottom of the window, the window scrolls one row and
                // pendingShift tells the owner to advance its list head as well.
                if (counterValues[actor.counterSlot] - actor.scrollOffset >= actor.visibleRows) {
                    actor.scrollOffset++;
                    actor.pendingShift = true;
                }
                actor.exit();
                Actor.dirty = true;
            } else if (selection < previous) {
                actor.moveCommand = 1;
                // When the cursor passes the top of the window, the window scrolls up one row.
                if (counterValues[actor.counterSlot] < actor.scrollOffset) {
                    actor.scrollOffset--;
                    actor.pendingShift = true;
                }
                actor.exit();
                Actor.dirty = true;
            }
            // A pointer selection acts as a confirm. It sets action result 1 and records the
            // chosen index.
            if (pendingSelect > -1) {
                actor.finish();
                actor.result = 1;
                actor.selectIndex = pendingSelect;
                Actor.dirty = true;
            }
        }
        if (actor.switchKeys != null) {
            for (int i = 0; i < 2; i++) {
                if (isKeyPressed(actor.switchKeys[i])) {
                    actor.secondaryResult = i;
                    actor.exit();
                    Actor.dirty = true;
                    return;
                }
            }
        }
        // The back key resets the selection and the scroll, and reports action result 0 to the
        // owner.
        if (isKeyPressed(524288)) {
            actor.exit();
            counterValues[actor.counterSlot] = 0;
            actor.scrollOffset = 0;
            actor.result = 0;
            Actor.dirty = true;
        }
    }

    static void updateSkillMenu(Actor actor) {
        int confirmed = 0;
        Actor list = actor.children[0];
        Actor messageBox = actor.children[1];
        switch (inputMode) {
            case 0:
                if (actor.exitRequest == 1) {
                    actor.exitRequest = 0;
                    actor.finish();
                    actor.hide();
                    setSubState((byte) 3);
                    menuRoot.exitRequest = 1;
                    return;
                }
                if (list.result == 0) {
                    list.result = -1;
                    actor.finish();
                    actor.hide();
                    setSubState((byte) 3);
                    return;
                }
                if (list.result == 1) {
                    list.result = -1;
                    confirmed = 1;
                }
                if (confirmed == 0) {
                    if (list.moveCommand == 0) {
                        list.moveCommand = -1;
                        actor.cursorNode = actor.cursorNode.next;
                        if (list.pendingShift) {
                            list.pendingShift = false;
                            actor.listHead = actor.listHead.next;
                        }
                    } else if (list.moveCommand == 1) {
                        list.moveCommand = -1;
                        actor.cursorNode = actor.cursorNode.prev;
                        if (list.pendingShift) {
                            list.pendingShift = false;
                            actor.listHead = actor.listHead.prev;
                        }
                    }
                    if (actor.isActive) {
                        list.open();
                    }
                }
                break;
            case 1:
            case 2:
                dispatchEvent(actor);
                if (Actor.confirmed) {
                    pendingSelect = counterValues[actor.counterSlot];
                    // A tap selects by index, so the cursor node is found again from the list
                    // head.
                    actor.cursorNode = actor.listHead.nodeAt(pendingSelect);
                    confirmed = 1;
                }
                break;
            default:
                break;
        }
        if (confirmed != 0) {
            actionIndex = actor.cursorNode.key;
            int cost = skillTable[actionIndex][2];
            PoolNode lockedNode = activeSprite.skillList.nodeAt(scriptedChoice[1] + 1);
            // While scriptedChoice[1] is 0 or more, only the skill at that position in the caster's
            // list may be picked. Any other choice is rejected.
            if (scriptedChoice[1] >= 0 && actor.cursorNode.key != lockedNode.key) {
                openConfirmMenu();
                return;
            }
            // 负的消耗值表示以金钱支付
            if (cost < 0) {
                // The cost is negated to compare it with gold; for example, a cost of -50 needs at
                // least 50 gold.
                if (gold >= Math.abs(cost)) {
                    targetFlags = getTargetFlags(1, actionIndex);
                    targetMask = buildTargetMask(targetFlags);
                    actionLength = skillTable[actionIndex][1];
                    targetIndex = nextReachableIndex(activeIndex, 1, true);
                    actor.finish();
                    actor.hide();
                    setMode(3);
                    return;
                }
                messageId = 904;
                messageBox.open();
                messageBox.timer = 15;
                actor.exitRequest = 1;
                return;
            }
            // A non-negative cost is paid from stat 5, the MP shown by drawMpStats.
            if (activeSprite.stats[5] >= cost) {
                targetFlags = getTargetFlags(1, actionIndex);
                targetMask = buildTargetMask(targetFlags);
                actionLength = skillTable[actionIndex][1];
                targetIndex = nextReachableIndex(activeIndex, 1, true);
                actor.finish();
                actor.hide();
                setMode(3);
                return;
            }
            messageId = 920;
            messageBox.open();
        }
    }

    static void drawSystemPage(Graphics graphics, Actor actor)
    {
        for(int i = 0; i < 6; i++)
        {
            drawFramedPanel(graphics, -15828336, false, 66, 88 + 25 * i, 110, 22, 209, 209, 209, 209, 212, 210);
        }

        drawUnitRow(graphics, 95, 93, 0, 25, spriteSheet, 26, 6, 1, actor.isActive ? counterValues[8] : -1, 6);
        int soundModule = soundEnabled ? 103 : 105;
        if(actor.isActive && counterValues[8] == 2)
            soundModule--;
        spriteSheet.drawModule(graphics, soundModule, 133, 143, 0);
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    private static void prepareStatDeltas()
    {
        statDeltaCount = 0;
        // The current row comes from the selected member's stats, offset by 14 from the chosen
        // column.
        int currentItem = partyMembers[activeIndices[counterValues[3]]].stats[counterValues[4] + 14];
        int newItem = -1;
        // Index 0 of choiceIds is never used here; a counter of 0 or less means nothing is picked,
        // so the slot list is gathered instead of a diff.
        if(counterValues[26] > 0)
            newItem = choiceIds[counterValues[26]];
        if(newItem == -1)
            collectStatDeltas(true);
        else
            collectStatDiffs(currentItem, newItem);
    }

    // Records, per stat kind, how the value changes when switching from item oldItem to item newItem
    private static void collectStatDiffs(int oldItem, int newItem)
    {
        // Same row means no change, so no deltas are recorded and statDeltaCount stays 0 from the
        // caller.
        if(oldItem == newItem)
            return;
        // Stat kinds 1 to 7 are checked; each row keeps up to four kind/value pairs in columns
        // 1-2, 3-4, 5-6 and 7-8.
        for(int kind = 1; kind < 8; kind++)
        {
            int oldValue = 0;
            int newValue = 0;
            for(int column = 1; column <= 7; column += 2)
            {
                // A negative oldItem means no current row, so every old value counts as 0 and the deltas
                // equal the new row's values.
                if(oldItem >= 0 && equipTable[oldItem][column] == kind)
                    oldValue = equipTable[oldItem][column + 1];
                if(equipTable[newItem][column] == kind)
                    newValue = equipTable[newItem][column + 1];
            }

            if(oldValue != newValue)
            {
                // Only kinds whose value differs are stored, as new minus old; going from 3 to 5
                // stores +2.
                statDeltas[statDeltaCount] = newValue - oldValue;
                statKinds[statDeltaCount] = kind;
                statDeltaCount++;
            }
        }
    }


    static void updateSaveSlots(Actor actor)
    {
        Actor confirmBox = actor.children[0];
        Actor messageBox = actor.children[1];
        if(confirmBox.answer == 1)
        {
            confirmBox.answer = 0;
            if(actor.kind == 3)
            {
                // Images are freed before entering the battle state so it can load its own.
                releaseImages();
                loadedFocusIndex = slotSummaries[counterValues[14]][4];
                loadMode = 3;
                actor.finish();
                setState((byte)10);
                menuActor.hide();
            } else
            if(actor.kind == 4)
            {
                syncRecordStore(true, counterValues[14]);
                // After saving, the dialog closes instead of starting a battle, so the chosen
                // slot's data stays as it was.
                actor.finish();
            }
        } else
        if(confirmBox.answer == 2)
        {
            confirmBox.answer = 0;
            counterValues[23] = 0;
        } else
        {
            changeSelection(14, 3, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(264224), true);
            if(pendingSelect >= 0)
            {
                if(actor.kind == 3)
                {
                    // An empty save slot cannot be used and only shows a message.
                    if(slotSummaries[counterValues[14]][0] > 0)
                    {
                        confirmBox.open();
                        confirmBox.textId = 894;
                    } else
                    {
                        messageBox.open();
                        messageId = 939;
                    }
                } else
                if(actor.kind == 4)
                {
                    confirmBox.open();
                    // Saving over an empty slot and over a used slot show different confirmation
                    // texts.
                    if(slotSummaries[counterValues[14]][0] == 0)
                        confirmBox.textId = 896;
                    else
                        confirmBox.textId = 895;
                }
            } else
            if(isKeyPressed(524288))
                actor.finish();
        }
    }

    static void drawSaveSlots(Graphics graphics)
    {
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        for(int i = 0; i < 3; i++)
        {
            int left;
            int top;
            int width;
            int height;
            int color;
            if(i == counterValues[14])
            {
                left = 48;
                top = 65;
                width = 144;
                height = 59;
                color = -8942;
            } else
            {
                left = 50;
                top = 67;
                width = 140;
                height = 55;
                color = -1;
            }
            // Rows are 57 pixels apart; the selected row is drawn 2 pixels larger on each side to
            // stand out.
            int rowY = top + i * 57;
            drawFramedPanel(graphics, 2401697, false, left, rowY + 10, width, height, 209, 209, 209, 209, 226, 225);
            if(slotSummaries[i][0] > 0)
            {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawOutlinedText(graphics, slotSummaries[i][4] + 949, 120, rowY + 44, 17, color, -16777216);
                // The first icon is always drawn, even when its id is 0; the other two only when
                // set.
                for(int i1 = 1; i1 <= 3; i1++)
                    if(slotSummaries[i][i1] > 0 || i1 == 1)
                        iconSprites[slotSummaries[i][i1]].drawFrameAt(graphics, 63 + (i1 - 1) * 40, 82 + i * 58, 2);

            } else
            {
                drawOutlinedText(graphics, 939, left + 20, rowY + 20, 0, color, -16777216);
            }
        }

    }

    static void drawTitleMenu(Graphics graphics)
    {
        fillArea(graphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if(backdrop != null)
            graphics.drawImage(backdrop, 0, -237, 0);
        // The hint sprite is drawn only when introImageY holds this exact value.
        if(introImageY == -237)
            hintSprite.drawAt(graphics, -120, -177);
        if(menuActor.isActive)
        {
            // The frame counter modulo 4 flips the arrows by 2 pixels every two frames, moving
            // them apart and back for a bob.
            int bobStep = (int)(frameCounter % 4L);
            graphics.drawImage(images[6], 120, 303 + (bobStep >= 2 ? 2 : 0), 3);
            graphics.drawImage(images[7], 120, 263 - (bobStep >= 2 ? 2 : 0), 3);
        }
        graphics.drawImage(images[counterValues[0]], 120, 283, 3);
    }



    static void updateTitleMenu(Actor actor)
    {
        Actor sub;
        if(hintSprite != null)
            hintSprite.update();
        if(actor.childCount > 0)
        {
            sub = actor.child(0);
            // A result of 2 skips any action, but the child is still released below in every case.
            if(sub.answer != 2)
            if(sub.answer == 1)
            {
                switch(counterValues[actor.counterSlot])
                {
                default:
                    break;

                case 1:
                    loadMode = 3;
                    setState((byte)10);
                    break;
                }
            }
            sub.release();
            return;
        }
        changeSelection(0, 6, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(264224), true);
        // Each menu choice returns at once, so only one action runs per frame.
        switch(pendingSelect)
        {
        case 0:
            loadFlags = 6;
            loadMode = 0;
            actor.finish();
            setState((byte)8);
            // Images are freed after the state change is requested, before this menu closes.
            releaseImages();
            actor.hide();
            return;

        case 1:
            sub = Actor.create();
            sub.setType(3);
            actor.addChild(sub);
            sub.open();
            return;

        case 2:
            sub = Actor.create();
            sub.setType(32);
            actor.addChild(sub);
            sub.open();
            return;

        case 3:
            sub = Actor.create();
            sub.setType(33);
            actor.addChild(sub);
            sub.open();
            return;

        case 4:
            sub = Actor.create();
            sub.setType(34);
            actor.addChild(sub);
            sub.open();
            return;

        case 5:
            setState((byte)15);
            return;
        }
    }

    static void drawQuestJournal(Graphics graphics, Actor actor)
    {
        PoolNode node = questList.next;
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        drawFramedPanel(graphics, 883343, false, 32, 56, 176, 25, 214, 214, 214, 214, 216, 219);
        drawFramedPanel(graphics, 883343, false, 32, 245, 176, 25, 214, 214, 214, 214, 216, 219);
        drawIcon(graphics, 83, 107, 60, 1);
        for(int i = 0; i < 2; i++)
            drawFramedPanel(graphics, -15828336, false, 35, 89 + i * 80, 25, 70, 209, 209, 209, 209, 212, 210);

        drawFramedPanel(graphics, -15452590, false, 60, 84, 140, 160, 224, 224, 224, 224, 226, 225);
        drawUnitRow(graphics, 40, 96, 0, 80, spriteSheet, 40, 2, 1, counterValues[12], 2);
        switch(counterValues[12])
        {
        case 0:
            // Keys of 41 and above have no description text, so the fallback text is shown.
            if(actor.itemCount > 0 && node.key < 41)
                drawWrappedText(graphics, 714 + node.key, 65, 89, 20, -1, 0, 7, -1);
            else
                drawWrappedText(graphics, 900, 65, 89, 20, -1, 0, 7, 0);
            break;

        case 1:
            int pageCount;
            // The first node is not counted as a page, so with 4 items the pager shows pages out
            // of 3.
            if((pageCount = actor.itemCount - 1) > 0)
            {
                drawWrappedText(graphics, 714 + node.nodeAt(counterValues[13] + 1).key, 65, 89, 20, -1, 0, 7, 0);
                drawOutlinedString(graphics, (new StringBuffer()).append("(").append(counterValues[13] + 1).append("/").append(pageCount).append(")").toString(), 120, 247, 17, -1, -16777216);
                if(pageCount > 1)
                    drawScrollArrows(graphics, actor, -1, -1, -1, 57, 203, 160);
            } else
            {
                drawWrappedText(graphics, 900, 65, 89, 20, -1, -16777216, 7, 0);
                drawOutlinedString(graphics, "(1/1)", 120, 247, 17, -1, -16777216);
            }
            break;
        }
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    static void updateQuestJournal(Actor actor)
    {
        changeSelection(12, 2, isKeyPressed(16388), isKeyPressed(258), false, false);
        if(counterValues[12] > 0) {
            int pageCount = actor.itemCount - 1;
            PoolNode node = questList.next;
            // Paging is enabled only when the first node has a description and there is at least
            // one page.
            if(node.key < 41 && pageCount > 0)
                changeSelection(13, pageCount, isKeyPressed(4112), isKeyPressed(1032), false, false);
        }
        if(isKeyPressed(524288))
            actor.finish();
    }

    private static void drawInfoPanel(Graphics graphics, Actor actor, boolean buying)
    {
        int heldCount;
        int icon;
        int textId;
        if(buying)
        {
            heldCount = lastResult;
            icon = 86;
            // Text ids are the key plus 15 for flag 1 and plus 191 otherwise.
            textId = actor.cursorNode.key + (actor.cursorNode.flag == 1 ? 15 : 191);
        } else
        {
            heldCount = ownedItemCounts[counterValues[17]];
            icon = 87;
            textId = ownedItemKeys[counterValues[17]] + (ownedItemTypes[counterValues[17]] == 1 ? 15 : 191);
        }
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        drawFramedPanel(graphics, 883343, false, 32, 56, 176, 25, 214, 214, 214, 214, 216, 219);
        drawFramedPanel(graphics, 883343, false, 32, 245, 176, 25, 214, 214, 214, 214, 216, 219);
        drawIcon(graphics, icon, 52, 60, 1);
        drawBoxRows(graphics, 50, 89, 80, 22, 100, 89, 65, 22, 4);
        drawOutlinedString(graphics, (new StringBuffer()).append("\u73B0\u6709\uFF1A").append(heldCount).toString(), 122, 57, 20, 16248976, 10234122);
        drawScrollArrows(graphics, actor, 83, 177, 118, -1, -1, -1);
        if(actor.isActive)
            drawWrappedText(graphics, textId, 120, 184, 17, 16248976, 10234122, 9, 3);
        if(actor.children[0].isActive)
        {
            // The quantity row is placed at the cursor's position in the visible window, 22 pixels
            // per row.
            int rowY = 89 + 22 * (counterValues[17] - actor.scrollOffset);
            drawOutlinedText(graphics, 933, 182, rowY, 24, -16777216, -1);
            drawNumber(graphics, 0, false, counterValues[29], 199, rowY + 6, 24);
            drawWrappedText(graphics, 948, 120, 184, 17, 16248976, 10234122, 9, 0);
        }
        spriteSheet.drawModule(graphics, 54, 97, 250, 0);
        drawNumber(graphics, 0, false, gold, 112, 250, 20);
        drawSoftKeyIcons(graphics, actor, 45, 249);
    }

    /**
     * Picks column 0 or 1 of the item table for type 1, or column 9 or 10 of the equipment table for
     * type 2; other types give 0.
     */
    private static int lookupPrice(int priceKind, int type, int id)
    {
        int price = 0;
        switch(type)
        {
        case 1:
            if(priceKind == 0)
                price = itemTable[id][0];
            else
                price = itemTable[id][1];
            break;

        case 2:
            if(priceKind == 0)
                price = equipTable[id][9];
            else
                price = equipTable[id][10];
            break;
        }
        return price;
    }


    static void drawExpPanel(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int y = actor.bounds[1] + 5;
        drawOutlinedText(graphics, 921, 120, y, 17, 15921042, 10364424);
        y += ScreenLayout.fontHeight;
        drawOutlinedText(graphics, eventStack[2] + 1003, 95, y, 24, 15921042, 10364424);
        drawOutlinedText(graphics, 926, 125, y, 17, 15921042, 10364424);
        drawOutlinedNumber(graphics, eventStack[1], 195, y, 24, 15921042, 10364424);
    }

    static void drawLevelUpPanel(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int y = ScreenLayout.levelUpPanelY + 5;
        drawOutlinedText(graphics, 921, 120, y, 17, 15921042, 10364424);
        y += ScreenLayout.fontHeight;
        drawOutlinedText(graphics, 929, 125, y, 17, 15921042, 10364424);
        drawOutlinedText(graphics, eventStack[2] + 1003, 95, y, 24, 15921042, 10364424);
        drawOutlinedNumber(graphics, eventStack[1], 157, y, 20, 15921042, 10364424);
        drawOutlinedText(graphics, 931, 175, y, 20, 15921042, 10364424);
    }

    static void drawSkillLearnedPanel(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int y = actor.bounds[1] + 5;
        drawOutlinedText(graphics, eventStack[2] + 1003, 110, y, 24, 15921042, 10364424);
        drawOutlinedText(graphics, 930, 130, y, 20, 15921042, 10364424);
        y += ScreenLayout.fontHeight;
        drawOutlinedText(graphics, 442 + eventStack[3], 120, y, 17, 15921042, 10364424);
    }

    static void drawDefeatPanel(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        drawOutlinedText(graphics, 922, 120, 150, 17, 15921042, 10364424);
    }

    static void drawSkillUpPanel(Graphics graphics, Actor actor)
    {
        int top = actor.bounds[1];
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], top, actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        drawOutlinedText(graphics, 1003 + eventStack[2], 100, top + 5, 17, 15921042, 10364424);
        drawOutlinedText(graphics, 1011, 138, top + 5, 20, 15921042, 10364424);
        drawOutlinedText(graphics, 442 + eventStack[3], 135, top + 5 + ScreenLayout.fontHeight, 24, 15921042, 10364424);
        drawOutlinedText(graphics, 1012, 138, top + 5 + ScreenLayout.fontHeight, 20, 15921042, 10364424);
    }

    static void drawRewardPanel(Graphics graphics, Actor actor) {
        int left = actor.bounds[0];
        drawFramedPanel(graphics, -15828336, false, left, actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int y = actor.bounds[1] + 5;
        drawOutlinedText(graphics, 921, 120, y, 17, 15921042, 10364424);
        switch(eventStack[0])
        {
        case 0:
            y += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 352, 125, y, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, left + 15, y, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, y, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, y, 17, 15921042, 10364424);
            break;

        case 1:
            y += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 0, 125, y, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, left + 15, y, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, y, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, y, 17, 15921042, 10364424);
            break;

        case 2:
            y += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 30, 125, y, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, left + 15, y, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, y, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, y, 17, 15921042, 10364424);
            break;

        case 3:
            y += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, 928, left + 13, y, 20, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 162, y, 24, 15921042, 10364424);
            drawOutlinedText(graphics, 932, 165, y, 20, 15921042, 10364424);
            break;

        case 4:
            y += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 372, 125, y, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, left + 15, y, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, y, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, y, 17, 15921042, 10364424);
            break;
        }
    }

    static void drawShopMenu(Graphics graphics)
    {
        drawFramedPanel(graphics, 2401697, false, 80, 110, 80, 70, 218, 218, 218, 218, 220, 219);
        drawIcon(graphics, 86, 115, 119, 1);
        drawIcon(graphics, 87, 115, 139, 1);
        drawIcon(graphics, 108, 115, 159, 1);
        spriteSheet.drawModule(graphics, 49, 93, 119 + counterValues[18] * 20, 0);
    }

    static void updateShopMenu(Actor actor)
    {
        changeSelection(18, actor.itemCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(2080), true);
        if(pendingSelect > -1)
        {
            counterValues[17] = 0;
            switch(pendingSelect)
            {
            case 0:
                actor.children[pendingSelect].open();
                actor.children[pendingSelect].scrollOffset = 0;
                actor.children[pendingSelect].cursorNode = spareList.next;
                actor.children[pendingSelect].listHead = spareList.next;
                // The held count for the first list node is shown as soon as the list opens.
                lastResult = getHeldCount(actor.children[pendingSelect].cursorNode.flag, actor.children[pendingSelect].cursorNode.key);
                break;

            case 1:
                // The effect list opens only when it has entries.
                actor.children[pendingSelect].itemCount = collectOwnedItems();
                if(actor.children[pendingSelect].itemCount > 0)
                {
                    actor.children[pendingSelect].open();
                    actor.children[pendingSelect].scrollOffset = 0;
                }
                break;

            case 2:
                actor.finish();
                clearSpareList();
                break;
            }
        }
        if(isKeyPressed(524288))
        {
            actor.finish();
            clearSpareList();
        }
    }

    /**
     * Returns how many of the given key are held: type 1 looks in inventoryList, type 2 in
     * equipmentList, and anything else or an absent key gives 0.
     */
    private static int getHeldCount(byte type, int key)
    {
        int count = 0;
        if(type == 1)
        {
            PoolNode node = inventoryList.findByKey(key);
            if(node != null)
                count = node.value;
        } else
        if(type == 2)
        {
            PoolNode node = equipmentList.findByKey(key);
            if(node != null)
                count = node.value;
        }
        return count;
    }

    // Releases every node hanging off spareList and detaches them
    private static void clearSpareList()
    {
        // The list must hold at least one node: spareList.next is read before any null check.
        PoolNode prev = spareList.next;
        PoolNode curr = prev.next;
        while(curr != null)
        {
            prev.release();
            prev = curr;
            // The loop stops with prev on the last node, which is released after the loop so every
            // node is freed exactly once.
            curr = curr.next;
        }

        prev.release();
        // Detaching the head last means later code sees an empty list rather than released nodes.
        spareList.next = null;
    }

    static void drawBuyList(Graphics graphics, Actor actor)
    {
        drawInfoPanel(graphics, actor, true);
        PoolNode curr = actor.listHead;
        for(int i = 0; i < 4; i++)
        {
            if(null == curr)
                return;
            int y = 89 + 22 * i;
            int textColor = -16777216;
            int outlineColor = -1;
            int textOffset = curr.flag == 1 ? 0 : 30;
            // Flag 1 prices come from the item table, all other flags from the equipment table.
            int price = curr.flag == 1 ? itemTable[curr.key][0] : equipTable[curr.key][9];
            if(counterValues[17] == actor.scrollOffset + i)
            {
                textColor = -8942;
                outlineColor = -16777216;
            }
            drawOutlinedText(graphics, curr.key + textOffset, 90, y, 17, textColor, outlineColor);
            drawNumber(graphics, 0, false, price, 158, y + 7, 24);
            curr = curr.next;
        }
    }

    static void drawSellList(Graphics graphics, Actor actor)
    {
        drawInfoPanel(graphics, actor, false);
        for(int i = 0; i < 4; i++)
        {
            // Rows stop at the end of the effect list, so a short list draws fewer than four rows.
            if(i + actor.scrollOffset >= actor.itemCount)
                return;
            int y = 89 + 22 * i;
            int key = ownedItemKeys[actor.scrollOffset + i];
            int textOffset = 0;
            int price = 0;
            int textColor = -16777216;
            int outlineColor = -1;
            switch(ownedItemTypes[actor.scrollOffset + i])
            {
            case 1:
                textOffset = 0;
                price = itemTable[key][1];
                break;

            case 2:
                textOffset = 30;
                price = equipTable[key][10];
                break;
            }
            if(counterValues[17] - actor.scrollOffset == i)
            {
                textColor = -8942;
                outlineColor = -16777216;
            }
            drawOutlinedText(graphics, key + textOffset, 90, y, 17, textColor, outlineColor);
            drawNumber(graphics, 0, false, price, 158, y + 7, 24);
        }

    }

    static void updateBuyList(Actor actor)
    {
        Actor quantityPicker = actor.children[0];
        Actor confirmBox = actor.children[1];
        Actor messageBox;
        // A pending state of 1 on the message box is acknowledged here by resetting it to -1, so
        // it is handled once.
        if((messageBox = actor.children[2]).result == 1)
            messageBox.result = -1;
        if(confirmBox.answer == 2)
            confirmBox.answer = 0;
        else if(confirmBox.answer == 1)
        {
            confirmBox.answer = 0;
            // Gold is only taken when the full cost is covered; otherwise the purchase is dropped
            // and a prompt is shown, with nothing added.
            if(gold >= costAmount)
            {
                addItem(actor.cursorNode.key, actor.cursorNode.flag, counterValues[actor.children[0].counterSlot]);
                gold -= costAmount;
                lastResult = getHeldCount(actor.cursorNode.flag, actor.cursorNode.key);
            } else
            {
                messageBox.open();
                messageBox.timer = 20;
                messageId = 904;
                purchaseItem = 6;
                prepareSms();
                messageBox.followUp = 6;
            }
        } else if(quantityPicker.result == 1)
        {
            quantityPicker.result = -1;
            if(counterValues[29] > 0)
            {
                actor.isActive = false;
                actor.setChild(1);
                confirmBox.isOpen = true;
            }
        } else
        if(quantityPicker.moveCommand != 0 && actor.children[0].moveCommand != 1)
        {
            if(isKeyPressed(264224))
            {
                // Stock at or above 99 blocks buying and shows a message instead of opening the
                // quantity picker.
                if(lastResult < 99)
                {
                    // The picker allows buying up to a stock of 99 plus one extra step, so with 90
                    // held the picker range is 10.
                    quantityPicker.itemCount = 99 - lastResult + 1;
                    quantityPicker.open();
                    costAmount = lookupPrice(0, actor.cursorNode.flag, actor.cursorNode.key);
                    counterValues[29] = 1;
                    actor.selectIndex = 0;
                    return;
                }
                messageId = 914;
                messageBox.open();
                messageBox.timer = 20;
                messageBox.followUp = -1;
                purchaseItem = 6;
                prepareSms();
            }
            if(isKeyPressed(524288))
            {
                actor.isOpen = false;
                actor.exit();
                dirty = true;
                return;
            }
            int previous = counterValues[actor.counterSlot];
            int selection = changeSelection(actor.counterSlot, actor.itemCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(2080), false);
            // A lower index after the selection step means the cursor moved up, so the linked
            // cursor walks back one node; the visible window scrolls only when the cursor leaves
            // its top.
            if(previous > selection)
            {
                actor.cursorNode = actor.cursorNode.prev;
                if(selection < actor.scrollOffset)
                {
                    actor.scrollOffset--;
                    actor.listHead = actor.listHead.prev;
                }
                lastResult = getHeldCount(actor.cursorNode.flag, actor.cursorNode.key);
            } else
            if(previous < selection)
            {
                actor.cursorNode = actor.cursorNode.next;
                // Scrolling down happens only once the cursor passes the last visible row, keeping
                // listHead as the first drawn node.
                if(selection - actor.scrollOffset >= actor.visibleRows)
                {
                    actor.scrollOffset++;
                    actor.listHead = actor.listHead.next;
                }
                lastResult = getHeldCount(actor.cursorNode.flag, actor.cursorNode.key);
            }
        } else
        {
            if(counterValues[29] == 0)
                counterValues[29] = 1;
            quantityPicker.open();
            int unitPrice = lookupPrice(0, actor.cursorNode.flag, actor.cursorNode.key);
            // The price of one unit is added or subtracted depending on the quantity picker's
            // direction, so costAmount tracks quantity times unit price; three steps up from a
            // price of 5 gives 15.
            costAmount += actor.children[0].moveCommand != 0 ? -unitPrice : unitPrice;
            // Clearing moveCommand to -1 marks this adjustment as consumed, so the next frame goes
            // back to normal list navigation instead of repeating the cost change.
            quantityPicker.moveCommand = -1;
        }
    }


	/**
	 * Copies inventoryList then equipmentList into the parallel effect arrays, so the arrays
	 * must hold at least both lists' lengths.
	 */
	private static int collectOwnedItems() {
		int count = 0;
		PoolNode node = inventoryList.next;

		while(node != null) {
			ownedItemKeys[count] = node.key;
			ownedItemTypes[count] = node.flag;
			ownedItemCounts[count] = node.value;
			node = node.next;
			++count;
		}

		node = equipmentList.next;

		while(node != null) {
			ownedItemKeys[count] = node.key;
			ownedItemTypes[count] = node.flag;
			ownedItemCounts[count] = node.value;
			node = node.next;
			++count;
		}

		return count;
	}

	static void updateSellList(Actor menu) {
		Actor quantityPicker = menu.children[0];
		Actor prompt;
		if ((prompt = menu.children[1]).answer == 2) {
			prompt.answer = 0;
		} else {
			int entry;
			int value;
			if (prompt.answer == 1) {
				entry = counterValues[menu.counterSlot];
				value = counterValues[quantityPicker.counterSlot];
				prompt.answer = 0;
				// Removing the chosen quantity from stock credits the running costAmount to gold
				// before the entry's count is reduced.
				addItem(ownedItemKeys[entry], ownedItemTypes[entry], -value);
				gold += costAmount;
				ownedItemCounts[entry] -= value;
				if (ownedItemCounts[entry] <= 0) {
					menu.itemCount--;

					// Close the gap left by the used-up entry
					for(int j = entry; j < menu.itemCount; ++j) {
						ownedItemKeys[j] = ownedItemKeys[j + 1];
						ownedItemTypes[j] = ownedItemTypes[j + 1];
						ownedItemCounts[j] = ownedItemCounts[j + 1];
					}

					// Scrolls up one line when the removed row was the only visible one below
					// scrollOffset.
					if (counterValues[17] - menu.scrollOffset == 0 && menu.scrollOffset > 0) {
						--menu.scrollOffset;
					}

					// Keeps the cursor on a valid row after the last entry is removed.
					if (entry == menu.itemCount) {
						--counterValues[17];
					}
				}

				if (menu.itemCount <= 0) {
					menu.isOpen = false;
					menu.exit();
					dirty = true;
				}
			} else {
				if (quantityPicker.result == 1) {
					entry = counterValues[quantityPicker.counterSlot];
					quantityPicker.result = -1;
					if (entry > 0) {
						menu.isActive = false;
						menu.setChild(1);
						prompt.isOpen = true;
					}
				} else if (quantityPicker.moveCommand != 0 && quantityPicker.moveCommand != 1) {
					// Opens the quantity list with count + 1 rows, so choices run from 0 to the
					// entry's full count.
					if (isKeyPressed(264224)) {
						entry = counterValues[menu.counterSlot];
						quantityPicker.open();
						costAmount = lookupPrice(1, ownedItemTypes[entry], ownedItemKeys[entry]);
						counterValues[quantityPicker.counterSlot] = 1;
						menu.selectIndex = 0;
						quantityPicker.itemCount = ownedItemCounts[entry] + 1;
						quantityPicker.visibleRows = quantityPicker.itemCount;
					} else if (isKeyPressed(524288)) {
						menu.isOpen = false;
						menu.exit();
						dirty = true;
					} else {
						entry = counterValues[menu.counterSlot];
						// Moves the menu cursor, then the following checks shift scrollOffset so the
						// cursor stays inside the visible window.
						value = changeSelection(menu.counterSlot, menu.itemCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(2080), false);
						if (entry > value) {
							if (value < menu.scrollOffset) {
								--menu.scrollOffset;
							}
						} else if (entry < value && value - menu.scrollOffset >= menu.visibleRows) {
							++menu.scrollOffset;
						}

					}
				} else {
					entry = counterValues[menu.counterSlot];
					quantityPicker.open();
					value = lookupPrice(1, ownedItemTypes[entry], ownedItemKeys[entry]);
					// Choice 0 adds one unit's value to the running total and choice 1 subtracts
					// it.
					costAmount += quantityPicker.moveCommand == 0 ? value : -value;
					quantityPicker.moveCommand = -1;
				}
			}

		}
	}

	private static void openQuestJournal() {
		activeDialog = Actor.create();
		activeDialog.setType(27);
		activeDialog.isOpen = true;
		activeDialog.isActive = true;
		activeDialog.visible = true;
		activeDialog.counterSlot = 12;
		// The last quest node is not counted as a selectable entry.
		activeDialog.itemCount = questList.size() - 1;
		setSubState( (byte) 5 );
	}

	private static void openItemPage(int tab) {
		counterValues[1] = 3;
		activeDialog.children[0].setType(11);
		activeDialog.children[0].open();
		activeDialog.children[0].children[0].open();
		counterValues[26] = 0;
		activeDialog.children[0].children[0].scrollOffset = 0;
		counterValues[6] = tab;
		bindItemList(counterValues[6], activeDialog.children[0].children[0]);
		countTabItems(activeDialog.children[0].children[0]);
	}

	/**
	 * Maps a party index 0..5 to its counter slot; any other index returns -1.
	 */
	private static int mapSlot(int index) {
		int slot = -1;
		switch(index) {
		case 0:
			slot = 6;
			break;
		case 1:
			slot = 7;
			break;
		case 2:
			slot = 8;
			break;
		case 3:
			slot = 11;
			break;
		case 4:
			slot = 9;
			break;
		case 5:
			slot = 10;
		}

		return slot;
	}

	private static int countActiveEffects() {
		int count = 0;

		for(int i = 0; i < 44; ++i) {
			if (equipBonus[i] > 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Applies the bonuses from loadModifiers, then clamps the two current stats to 0..their
	 * maximum.
	 */
	private static void applyModifiers(Unit unit) {
		int maxFirst = unit.stats[4];
		int maxSecond = unit.stats[6];
		int first = unit.stats[3];
		int second = unit.stats[5];
		int firstDelta = 0;
		int secondDelta = 0;

		for(int i = 0; i < 44; ++i) {
			if (equipBonus[i] > 0) {
				switch(i) {
				case 1:
					firstDelta -= equipBonus[i];
					break;
				case 2:
					firstDelta += equipBonus[i];
					break;
				case 3:
					secondDelta += equipBonus[i];
					break;
				case 9:
					firstDelta -= equipBonus[i];
					break;
				case 10:
					// Percentage bonuses scale the maximum, e.g. 25 with a maximum of 80 adds 20.
					firstDelta += equipBonus[i] * maxFirst / 100;
					break;
				case 11:
					secondDelta += equipBonus[i] * maxSecond / 100;
					break;
				case 17:
					unit.stats[21] = 0;
				}
			}
		}

		unit.stats[3] = Math.max(0, Math.min(first + firstDelta, maxFirst));
		unit.stats[5] = Math.max(0, Math.min(second + secondDelta, maxSecond));
		// A unit brought to 0 loses every effect from index 1 up; otherwise effects 26..43 are set
		// unless the matching bit in stats[24] blocks them.
		if (unit.stats[3] > 0) {
			for(int i = 26; i <= 43; ++i) {
				if (equipBonus[i] > 0) {
					// Bit i - 26 of stats[24] guards effect i, so effect 26 is guarded by bit 0.
					if ((unit.stats[24] & 1 << i - 26) == 0) {
						unit.effects[i] = equipBonus[i];
					}
				} else if (equipBonus[i] < 0) {
					unit.effects[i] = 0;
				}
			}
		} else {
			for(int i = 1; i < 44; ++i) {
				unit.effects[i] = 0;
			}
		}

	}

	/**
	 * An item with effect 17 only fits a unit with bit 0 of stats[21] set; that unit accepts only
	 * items whose first effect is 17. messageId names the refusal.
	 */
	private static boolean checkRequirements(int item, Unit unit) {
		int effect = 0;
		if ((unit.stats[21] & 1) == 0) {
			for(int column = 5; column <= 7; column += 2) {
				effect = itemTable[item][column];
				if (effect == 17) {
					messageId = 1009;
					return false;
				}
			}
		}

		if ((unit.stats[21] & 1) == 1) {
			for(int column = 5; column <= 7; column += 2) {
				effect = itemTable[item][column];
				if (effect == 17) {
					return true;
				}

				// Returns on the first column, so column 7 is never checked for such units.
				if (effect != 17) {
					messageId = 1010;
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Clears all 44 bonuses, then loads the item's two pairs; a later pair with the same effect
	 * overwrites the earlier one.
	 */
	private static void loadModifiers(int item, Unit unit) {

		for(int i = 0; i < 44; ++i) {
			equipBonus[i] = 0;
		}

		// Each item row holds two (effect, amount) pairs at columns 5/6 and 7/8
		for(int column = 5; column <= 7; column += 2) {
			int effect = itemTable[item][column];
			int amount = itemTable[item][column + 1];
			// The effect code indexes equipBonus directly and must be below 44.
			equipBonus[effect] = amount;
		}

		if (equipBonus[17] > 0 && (unit.stats[21] & 1) == 0) {
			equipBonus[17] = 0;
		}

		// Healing bonuses are dropped when the stat is already at its maximum.
		if ((equipBonus[2] > 0 || equipBonus[10] > 0) && unit.stats[3] == unit.stats[4]) {
			equipBonus[2] = 0;
			equipBonus[10] = 0;
		}

		if ((equipBonus[3] > 0 || equipBonus[11] > 0) && unit.stats[5] == unit.stats[6]) {
			equipBonus[3] = 0;
			equipBonus[11] = 0;
		}

	}

	/**
	 * Without force, equipping a positive id needs it in stock. The replaced item always goes back
	 * to stock.
	 */
	private static boolean setSlot(int member, int slot, int itemId, boolean force) {
		Unit unit = partyMembers[member];
		PoolNode node = findItem(2, itemId);
		if (!force && itemId >= 0) {
			if (null == node) {
				return false;
			}
		}
		if (null != node) {
			// Takes one out of stock when it is held, so force can equip an item that is not
			// owned.
			addItem(itemId, 2, -1);
		}

		int previous = unit.stats[14 + slot];
		unit.stats[14 + slot] = itemId;
		if (previous >= 0) {
			addItem(previous, 2, 1);
		}

		return true;
	}

	/**
	 * Returns the node after which a new id is inserted in the list for that type; type 3 or
	 * unknown types leave head null.
	 */
	private static PoolNode findInsertPoint(int type, int id) {
		PoolNode head = null;
		switch(type) {
		case 0:
			head = specialItemList;
			break;
		case 1:
			head = inventoryList;
			break;
		case 2:
			head = equipmentList;
			break;
		case 4:
			head = effectItems;
			break;
		case 5:
			head = itemList;
		}

		return head.findInsertPoint(id);
	}

	/**
	 * Type 5 is not counted here and yields 0.
	 */
	static int countItems(int type) {
		int count = 0;
		PoolNode node = null;
		switch(type) {
		case 0:
			node = specialItemList.next;
			break;
		case 1:
			node = inventoryList.next;
			break;
		case 2:
			node = equipmentList.next;
			break;
		case 4:
			node = effectItems.next;
		}

		while(null != node) {
			node = node.next;
			++count;
		}

		return count;
	}

	private static PoolNode findItem(int type, int id) {
		PoolNode node = null;
		switch(type) {
		case 0:
			node = specialItemList.next;
			break;
		case 1:
			node = inventoryList.next;
			break;
		case 2:
			node = equipmentList.next;
			break;
		case 4:
			node = effectItems.next;
			break;
		case 5:
			node = itemList.next;
		}

		for(; null != node; node = node.next) {
			if (node.key == id) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Type 3 only changes gold and has no list; a new entry stores delta unclamped and truncated
	 * to a byte.
	 */
	private static void addItem(int id, int type, int delta) {
		PoolNode node = null;
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
			node = findItem(type, id);
			if (null == node) {
				PoolNode created;
				(created = PoolNode.acquire()).flag = (byte)type;
				created.key = (short)id;
				created.value = (byte)delta;
				findInsertPoint(type, id).insertAfter(created);
				return;
			}

			// Amounts are kept within 0..100; an empty entry leaves the list
			int total = node.value + delta;
			int clamped = Math.min(total, 100);
			clamped = Math.max(clamped, 0);
			node.value = clamped;
			// An entry that reaches 0 is unlinked and returned to the pool, so findItem then
			// reports it missing.
			if (0 == clamped) {
				node.unlink();
				node.release();
			}

			return;
		case 3:
			gold += delta;
		}

	}

	/**
	 * Type 5 always counts 0 here, even when the dead list holds the id.
	 */
	private static int getItemCount(int id, int type) {
		int count = 0;
		PoolNode node = null;
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 4:
			node = findItem(type, id);
			if (null != node) {
				count = node.value;
			}
			break;
		case 3:
			count = gold;
		}

		return count;
	}

	private static void loadLevelData() {
		openPack("/1.pak");
		seekPackEntry(0);
		enemyTable = readTable(dataStream);
		int[][] layouts = readTable(dataStream);
		growthTable = new int[6][45][];
		int group = 0;
		int index = 0;

		for(int i = 0; i < layouts.length; ++i) {
			growthTable[group][index] = layouts[i];
			// Clears each source row after copying so the reader's array does not hold a second
			// reference.
			layouts[i] = null;
			// Rows are split into 6 groups of 45; row 47 lands in group 1 at index 2. More than
			// 270 rows would overrun the groups.
			if (++index == 45) {
				++group;
				index = 0;
			}
		}

		itemTable = readTable(dataStream);
		skillTable = readTable(dataStream);
		specialItemTable = readTable(dataStream);
		formationTable = readTable(dataStream);
		doorTable = readTable(dataStream);
		equipTable = readTable(dataStream);
		shopTable = readTable(dataStream);
		chestTable = readTable(dataStream);
		itemTableSize = itemTable.length;
 		equipTableSize = equipTable.length;
		specialItemTableSize = specialItemTable.length;
		closePack();
	}

	// Tells which table a combined id falls in; 65535 means no id
	private static int getIdType(int id) {
		int type = 0;
		if (id == 65535) {
			type = 3;
		} else if (id < itemTableSize) {
			type = 1;
		} else if (id < itemTableSize + equipTableSize) {
			type = 2;
		} else if (id < itemTableSize + equipTableSize + specialItemTableSize) {
			type = 0;
		} else {
			type = 4;
		}

		return type;
	}

	/**
	 * Uses the same ranges as getIdType and returns the offset within its range; id 12 in the
	 * example above gives index 2.
	 */
	private static int getIdIndex(int id) {
		int index = 0;
		if (id == 65535) {
			index = 0;
		} else if (id < itemTableSize) {
			index = id;
		} else if (id < itemTableSize + equipTableSize) {
			index = id - itemTableSize;
		} else if (id < itemTableSize + equipTableSize + specialItemTableSize) {
			index = id - itemTableSize - equipTableSize;
		} else {
			index = id - itemTableSize - equipTableSize - specialItemTableSize;
		}

		return index;
	}

	// Runs one loading stage per call; loadStep then moves to the next stage
	private static void runLoadingStep() {
		try {
			System.gc();
      
			switch(loadStep) {
				case 0:
					if ( soundEnabled )
						stopMusic();
					clearActors();
					System.gc();
					break;
				case 1:
					unloadMap();
					break;
				case 2:
					clearScriptTables();
					break;
				case 3:
					resetTextIndex();
					releaseResources();
					System.gc();
					break;
				// Party members are rebuilt only when feature bit 2 is set; later stages
				// dereference partyMembers without checking.
				case 4:
					if ((loadFlags & 2) != 0) {
						partyMembers = new Unit[6];

						for(int i = 0; i < 6; ++i) {
							partyMembers[i] = new Unit(i, i, -1);
							partyMembers[i].balloon = new Unit(62, 62, -1);
							partyMembers[i].skillList = PoolNode.acquire();
							partyMembers[i].skillList.key = -1;
							partyMembers[i].skillList.value = -1;
							partyMembers[i].stats = new int[28];
							partyMembers[i].bounds[0] = -6;
							partyMembers[i].bounds[1] = -10;
							partyMembers[i].bounds[2] = 12;
							partyMembers[i].bounds[3] = 12;
						}
					}

					switch(loadMode) {
						case 0:
							resetProgress();
							break;
						default:
					}
					break;
				case 5:
					if ((loadFlags & 2) != 0) {
						loadLevelData();
					}
					break;
				case 6:
					if ((loadFlags & 2) != 0) {
						choiceIds = null;
						ownedItemKeys = null;
						ownedItemTypes = null;
						ownedItemCounts = null;
						System.gc();
						// Freed and collected first so the old and new arrays are not held at
						// once.
						choiceIds = new int[equipTable.length];
						ownedItemKeys = new int[itemTable.length + equipTable.length];
						ownedItemTypes = new int[itemTable.length + equipTable.length];
						ownedItemCounts = new int[itemTable.length + equipTable.length];
					}
					break;
				case 7:
					if ((loadFlags & 2) != 0) {
						initUnitGroups();
					}
					break;
				case 8:
					for(int i = 0; i < 6; ++i) {
						partyMembers[i].attributes[5] = 0;
					}

					moveTargetX = -1;
					moveTargetY = -1;
					break;
				case 9:
					enabledFlags = new boolean[98];

					for(int i = 0; i < 98; ++i) {
						enabledFlags[i] = false;
					}

					markPreloads();
					break;
				case 10: {
					openPack("/5.pak");
					seekPackEntry(focusIndex);
					reader = dataStream;
					mapId = readValue(reader, 0);
					enemyCount = readValue(reader, 0);
					actors = new Unit[enemyCount];

					for(int n = 0; n < enemyCount; ++n) {
						int typeId = readValue(reader, 0);
						int imageId = readValue(reader, 0);
						// The image id indexes the 98-entry flag array set up in stage 9, which
						// must run before this one.
						enabledFlags[imageId] = true;
						int param = readValue(reader, 1);
						actors[n] = new Unit(typeId, imageId, param);
						actors[n].balloon = new Unit(62, 62, 0);
						int x = readValue(reader, 1);
						int y = readValue(reader, 1);

						for(int k = 0; k < actors[n].bounds.length; ++k) {
							actors[n].bounds[k] = (short)readValue(reader, 1);
						}

						int pointCount = readValue(reader, 0);
						actors[n].setPosition(x, y);
						if (0 != pointCount) {
							actors[n].scenePairs = new short[pointCount];

							for(int k = 0; k < pointCount; ++k) {
								actors[n].scenePairs[k] = (short)readValue(reader, 1);
							}
						}
					}

					closePack();
					reader = null;

					for(int i = 0; i < 6; ++i) {
						partyMembers[i].attributes[1] = 1;
					}
					break;
				}
				case 11:
					if (mapId >= 0) {
						loadMap();
						break;
					}
					layerCount = 0;
					break;
				case 12:
					if (mapId >= 0) {
						loadImages();
					}
					break;
				case 13:
					// Loads every flagged image not yet cached and drops cached images no longer
					// flagged.
					for(int i = 0; i < 98; ++i) {
						if (enabledFlags[i]) {
							if (null == imageCache[i]) {
								try {
									imageCache[i] = Image.createImage( new StringBuffer().append( "/png" ).append( i ).toString() );
								} catch ( IOException err ) {
									err.printStackTrace();
								}
							}
						} else if (imageCache[i] != null) {
							imageCache[i] = null;
						}
					}
					break;
				case 14:
					for(int i = 0; i <= 5; ++i) {
						partyMembers[i].setImage(imageCache[i]);
						partyMembers[i].balloon.setImage(imageCache[62]);
						partyMembers[i].attributes[2] = 1;
					}

					for(int i = 0; i < enemyCount; ++i) {
						actors[i].setImage(imageCache[actors[i].imageId]);
						actors[i].balloon.setImage(imageCache[62]);
					}

					if (null == shadowImage) {
						try {
							shadowImage = Image.createImage( "/png66" );
						} catch ( IOException err ) {
							err.printStackTrace();
						}

						shadowSprite = new Unit(66, 66, 0, shadowImage, true);
						shadowSprite.active = true;
					}

					spriteSheet.setAnimation(0);
					spriteSheet.setPosition(220, 310);
					spriteSheet.active = true;
					break;
				case 15:
					initMap();
					break;
				case 16: {
					int block = focusIndex + 1;
					openPack("/3.pak");
					seekPackEntry(block);
					loadTextTable(dataStream);
					closePack();
					break;
				}
				case 17:
					battleUnits = new Unit[6];
					effectSprites = new Unit[6];

					for(int i = 0; i < 6; ++i) {
						battleUnits[i] = new Unit(41, 41, -1);
						effectSprites[i] = new Unit(6, 6, -1);
						battleUnits[i].skillList = PoolNode.acquire();
						battleUnits[i].skillList.key = -1;
						battleUnits[i].skillList.value = -1;
						battleUnits[i].effects = new int[44];
					}

					cursorSprite = new Unit(6, 6, -1);
					break;
				case 18:
					resetLevel();
					loadScripts();
					if (selectedSlot >= 0) {
						scriptStates[selectedSlot] = 0;

						// Steps the selected slot from 0 until its count reaches exactly 8;
						// updateScript must move it there or this loop never ends.
						while(scriptStates[selectedSlot] != 8) {
							updateScript(selectedSlot);
						}
					}
					break;
				case 19:
					if (null != background) {
						background.release();
						background = null;
					}

					if (null != badgeImage) {
						badgeImage = null;
					}

					if (chapterIndex >= 0) {
						try {
							badgeImage = Image.createImage( new StringBuffer().append( "/png" ).append( 67 + chapterIndex ).toString() );
							background = new Unit(67 + chapterIndex, 67 + chapterIndex, 0, badgeImage, true);
						} catch (IOException err) {
							err.printStackTrace();
						}
					}
					break;
				case 20:
					if (chapterIndex >= 0) {
						openPack("/0.pak");
						byte[] data;
						backgroundImage = Image.createImage(data = readPackEntry(chapterIndex), 0, data.length);
						closePack();
					}
					break;
				case 21:
					switch(loadMode) {
						case 3: {
							syncRecordStore(false, counterValues[14]);
							PoolNode first = findItem(4, 11);
							PoolNode second = findItem(4, 12);
							if (null == first && flagTable[2] == 1) {
								addItem(11, 4, 1);
							}

							if (null == second && flagTable[5] == 1) {
								addItem(12, 4, 1);
							}
							break;
						}
						default:
					}
					break;
				case 23:
					countParty();
					loadMode = 2;
					setState( (byte) 11 );
					fullRedraw = true;
					setSubState( (byte) 0 );

					// bannerTimer is set to 40 both before and after the music change.
					if ( bannerVisible ) {
						bannerTimer = 40;
					}

					if ( soundEnabled ) {
						playTrack( musicTracks[ 0 ] );
					} else {
						stopMusic();
					}

					if ( bannerVisible ) {
						bannerTimer = 40;
					}
					break;
				default:
			}

			// Reached only when the stage finished without throwing; stage numbers with no case,
			// such as 22, simply pass through.
			++loadStep;
		} catch (Exception err) {
			;
		}

		System.gc();
	}

	private static void loadImages() {
		// The last key is never loaded, since the loop stops at layerCount - 1.
		for(int i = 0; i < layerCount - 1; ++i) {
			openPack("/7.pak");
			boolean shared = false;

			// Reuse an image already loaded for the same key
			for(int j = 0; j < i; ++j) {
				// Keys are compared as signed bytes, so two entries with equal key bytes share one
				// Image.
				if (imageKeys[i] == imageKeys[j]) {
					tileImages[i] = tileImages[j];
					shared = true;
					break;
				}
			}

			if (shared == false) {
				seekPackEntry(imageKeys[i]);

				try {
					tileImages[i] = Image.createImage(dataStream);
				} catch (IOException err) {
					err.printStackTrace();
				}
			}

			closePack();
		}

	}

	private static void releaseResources() {
		if (battleUnits != null) {
			for(int i = 0; i < 6; ++i) {
				if (battleUnits[i] != null) {
					battleUnits[i].release();
					battleUnits[i] = null;
				}

				if (effectSprites[i] != null) {
					effectSprites[i].release();
					effectSprites[i] = null;
				}
			}

			battleUnits = null;
			effectSprites = null;
		}

		if (cursorSprite != null) {
			cursorSprite.release();
			cursorSprite = null;
		}

		// Drops the decoded background so the collector can reclaim it before the next load stage
		// allocates.
		backgroundImage = null;
	}

	private static void drawLoadingScreen(Graphics g, int done, int total) {
		fillArea(g, 0xff000000, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Slides the progress image across the 240-pixel width, e.g. done 6 of total 24 draws it
		// at x = 60.
		g.drawImage(loadingImage, SCREEN_WIDTH * done / total, 240, 0);
	}

	private static void initSounds() {
		midiData = new byte[6][];
	}

	private static void loadSound(int index) {
		// Reads the whole sound resource in one call, sized by available(); a failure leaves that
		// track null.
		DataInputStream stream = new DataInputStream(openResource( new StringBuffer().append( "/sfx" ).append( index ).toString() ));
		try {
			midiData[index] = new byte[stream.available()];
			stream.read(midiData[index]);
			stream.close();
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}
	}

	private static void loadAllSounds() {
		for(int i = 0; i < 6; ++i) {
			loadSound(i);
		}

	}

	/**
	 * Any failure, including no player, is ignored, so it can be called when nothing is playing.
	 */
	private static void stopMusic() {
		try {
			midiPlayer.stop();
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		} catch (Exception ignored) {
			;
		}

	}

	/**
	 * Unlike playMidi, records the track in musicTrack even when it was not started.
	 */
	private static void playTrack(int trackId) {
		playMidi(trackId, -1);
		GameCanvas.musicTrack = trackId;
	}


    private static void playMidi(int trackId, int loopCount) {
        if (loopCount < 0) loopCount = 100;
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) return; // already playing
                stopMusic();
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(midiData[trackId]);
            midiPlayer = Manager.createPlayer(stream, "audio/midi");
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(loopCount);
            midiPlayer.start();
            musicTrack = trackId;
            stream.close();
        } catch (Exception e) {
            // silently ignore MIDI failures
        }
    }

    /** Reads one sprite set from the stream; returns false when no set is left. */
    private static boolean readSpriteSet(DataInputStream dataInputStream) {
        int action = 0;
        try {
            if (dataInputStream.available() <= 0) {
                return false;
            }
            int setId = readValue(dataInputStream, 3);
            if (setId == 255) {
                return false;
            }
            int stepCount = 0;
            int moduleCount = readValue(dataInputStream, 4);
            Unit.moduleRects[setId] = readShorts(dataInputStream, moduleCount << 2);
            int frameCount = readValue(dataInputStream, 3);
            Unit.framePartOffsets[setId] = new short[frameCount + 1];
            int partLength = 0;
            for (int frame = 1; frame <= frameCount; frame++) {
                partLength += readValue(dataInputStream, 3) << 2;
                Unit.framePartOffsets[setId][frame] = (short) partLength;
            }
            Unit.framePartData[setId] = readShorts(dataInputStream, partLength);
            System.gc();
            int actionTotal = readValue(dataInputStream, 3);
            Unit.actionStepStarts[setId] = new short[actionTotal + 1];
            while (action < actionTotal) {
                int nextAction = action + 1;
                stepCount += readValue(dataInputStream, 3);
                Unit.actionStepStarts[setId][nextAction] = (short) stepCount;
                action = nextAction;
            }
            Unit.stepFrames[setId] = readBytes(dataInputStream, stepCount);
            Unit.stepDurations[setId] = readBytes(dataInputStream, stepCount);
            Unit.stepDeltas[setId] = readBytes(dataInputStream, stepCount << 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Draws the scrolling intro image and, once it has stopped, the intro unit. */
    private static void drawIntro(Graphics gfx) {
        fillArea(gfx, 0xFF000000, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (backdrop != null) {
            gfx.drawImage(backdrop, introImageX, introImageY, 0);
        }
        if (introImageY == -237) {
            hintSprite.drawAt(gfx, -120, -177);
        }
    }

    private static void updateIntro() {
        switch (introState) {
            case 0:
                introImageY -= 5;
                if (introImageY < -237) {
                    introImageY = -237;
                    introState = 1;
                    return;
                }
                return;
            case 1:
                hintSprite.setAnimation(0);
                hintSprite.looping = false;
                introState = 2;
                return;
            case 2:
                if (!hintSprite.finished) {
                    hintSprite.update();
                    return;
                } else {
                    setState((byte) 7);
                    hintSprite.looping = true;
                    hintSprite.setAnimation(0);
                    hintSprite.setAnimation(1);
                    return;
                }
            default:
                return;
        }
    }

    private static void prepareSms() {
        switch (purchaseItem) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                productCode = String.valueOf(2);
                break;
            case 7:
                productCode = String.valueOf(4);
                break;
        }

        try {
            productInfo = SmsBilling.createPurchase("570", "004", "00", "000",
                    productCode);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (null != productInfo.getSmsText() && null != productInfo.getSmsNumber()) {
            if (paidSetup[purchaseItem] == -1) {
                // 基本数据赋值
                remainingMessages[purchaseItem] = productInfo.getCount();
                totalMessages[purchaseItem] = productInfo.getCount();
                paidSetup[purchaseItem] = 1;
            }
            // 需要缴费的总费用=费用*数量
            totalPriceText = String.valueOf(productInfo.getPrice()
                    * totalMessages[purchaseItem]);
            smsText = productInfo.getSmsText();
            smsAddress = new StringBuffer().append("sms://").append(
                    productInfo.getSmsNumber()).toString();
        }
        // 免费条数，发送的数据的第一条
        if (freeSmsMode) {
            if (freeSetup[purchaseItem] == -1) {
                remainingMessages[purchaseItem] = productInfo.getCount() + 1;
                totalMessages[purchaseItem] = productInfo.getCount() + 1;
                smsText = productInfo.getFreeSmsText();
                smsAddress = new StringBuffer().append("sms://").append(
                        productInfo.getFreeSmsNumber()).toString();
                freeSetup[purchaseItem] = 1;// 是用来标示是否第一次处理，防止处理重复
            }
            // 第一条免费，不计入总费用
            totalPriceText = String.valueOf(productInfo.getPrice()
                    * (totalMessages[purchaseItem] - 1));
        }
        unitPriceText = String.valueOf(productInfo.getPrice());
        descriptionText = productInfo.getDescription();
    }

    private static void handleConfirm() {
        clipMask = 0;
        if (activeDialog == null) {
            // 奖励标志：提升全队属性并恢复
            if (flagTable[8] == 1) {
                flagTable[8] = 0;
                for (int i = 0; i < 6; i++) {
                    Unit unit3 = partyMembers[i];
                    unit3.stats[12] = unit3.stats[12] + 2;
                    unit3.stats[12] = Math.min(unit3.stats[12],
                            flagTable[3] - 1);
                    // 应该在获取最新属性以后再更新数据
                    computeUnitStats(i);
                    unit3.stats[1] = unit3.stats[0];
                    applyGroup(i, false);
                }
                for (int i = 0; i < battleUnitCount; i++) {
                    if (battleUnits[i].stats[20] == 0) {
                        Unit unit6 = battleUnits[i];
                        restoreUnit(unit6);
                        unit6.setAnimation(0);
                        unit6.looping = true;
                    }
                }
                saveProgress();
                setMode(12);
                activeDialog = Actor.create();
                activeDialog.setType(19);
                activeDialog.isRoot = true;
                activeDialog.open();
                currentChoice = 0;
                messageId = 1110;
                setMode(13);
                return;
            }
            battleOutcome = 1;
            applyBattleResult();
            setMode(4);
            clipMask = 255;
            return;
        }
        activeDialog.update();
    }

    private static void handleCancel() {
        clipMask = 0;
        if (activeDialog == null) {
            setMode(4);
            return;
        }
        activeDialog.update();
    }

    static void drawPurchasePanel(Graphics gfx, Actor actor) {
        drawFramedPanel(gfx, 0xFF0E7A90, false, 0, 0, 240, 320, 209, 209, 209, 209,
                212, 210);
        switch (purchaseState) {
            case 0:// 点击点播前的界面
                drawWrappedText(gfx, actor.textId + 18, 10,
                        10, 0, 0xFFFFFFFF, 0xFF000000, 12,
                        0);
                if (totalMessages[purchaseItem] > 0) {
                    drawWrappedString(gfx,
                            new StringBuffer().append("信息费").append(
                                    unitPriceText).append("元/条，共").append(
                                    totalMessages[purchaseItem]).append("条，合计").append(
                                    totalPriceText).append("元，不含通信费。点击“点播”开始享受服务，返回则不扣费。")
                                    .toString(), 10, 120,
                            0, 0xFFFFFFFF, 0xFF000000, 12,
                            0);
                    drawOutlinedString(screenGraphics, "客服电话:010-55550100", 10,
                            220, 0, 0xFFFFFFFF, 0xFF000000);
                }
                if (freeSetup[purchaseItem] == 1) {
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append(
                                            "条,第一条免费短信是用来接受免费游戏信息.").toString(),
                            120, 250, 17, 0xFFFFDD12, 0xFF000000,
                            12, 0);
                } else {
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append("条")
                                    .toString(), 120, 250, 17,
                            0xFFFFDD12, 0xFF000000, 12, 0);
                }
                drawSoftKeys(gfx, 1116, 1063,
                        0xFFFFFFFF, 0xFF000000);
                return;
            case 1:// 点击点播后的确认界面
                if (freeSetup[purchaseItem] == 1) {
                    drawWrappedString(gfx,
                            new StringBuffer().append(descriptionText).append("本条信息免费").toString(),
                            10, 10, 0, 0xFFFFFFFF,
                            0xFF000000, 12, 0);
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append(
                                            "条,第一条免费短信是用来接受免费游戏信息.").toString(),
                            120, 250, 17, 0xFFFFDD12, 0xFF000000,
                            12, 0);
                } else {
                    drawWrappedString(gfx, descriptionText, 10, 10,
                            0, 0xFFFFFFFF, 0xFF000000,
                            12, 0);
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append("条")
                                    .toString(), 120, 250, 17,
                            0xFFFFDD12, 0xFF000000, 12, 0);
                }
                drawSoftKeys(gfx, 1115, 1063,
                        0xFFFFFFFF, 0xFF000000);
                return;
            case 2:
                drawWrappedText(gfx, 1062, 120, 120,
                        17, 0xFFFFFFFF, 0xFF000000, 12,
                        0);
                drawOutlinedText(gfx, 1063, 236, ScreenLayout.softKeyY, 24,
                        0xF7F090, 0x9C290A);
                return;
            case 3:
            case 4:// 发送短信
                drawOutlinedText(gfx, 1051, 120, 160,
                        65, 0xF7F090, 0x9C290A);
                return;
            case 5:// 订购完成
                drawOutlinedText(gfx, 1052, 120, 120,
                        65, 0xF7F090, 0x9C290A);
                if (purchaseItem == 6 || purchaseItem == 7) {
                    drawWrappedText(gfx, 1054, 120, 160,
                            65, 0xFFFFFFFF, 0xFF000000,
                            12, 0);
                }
                drawOutlinedText(gfx, 1063, 236, ScreenLayout.softKeyY, 24,
                        0xF7F090, 0x9C290A);
                return;
            case 6:// 短信发送失败
                drawOutlinedText(gfx, 1053, 115, 155,
                        65, 0xF7F090, 0x9C290A);
                drawOutlinedText(gfx, 1063, 236, ScreenLayout.softKeyY, 24,
                        0xF7F090, 0x9C290A);
                return;
            default:
                return;
        }
    }

    /** Draws the item list of the purchase menu; counterValues[31] is the highlighted item. */
    static void drawPurchaseMenu(Graphics gfx, Actor actor) {
        drawFramedPanel(gfx, 0x24A5A1, false, 32, 74,
                176, 173,
                218, 218, 218, 218, 220, 219);
        for (int i = 0; i < 4; i++) {
            drawFramedPanel(gfx, 0xFF0E7A90, false, 40,
                    84 + i * 24, 80, 22,
                    209, 209, 209, 209, 212, 210);
            int textColor = counterValues[31] < 4 && i == counterValues[31] ? 0xFFFFDD12
                    : 0xFFFFFFFF;
            int outlineColor = 0xFF000000;
            drawOutlinedText(gfx, 1018 + i, 80, 86 + i * 24,
                    17, textColor, outlineColor);
        }
        for (int i = 0; i < 3; i++) {
            drawFramedPanel(gfx, 0xFF0E7A90, false, 120,
                    84 + i * 24, 80, 22,
                    209, 209, 209, 209, 212, 210);
            int textColor = counterValues[31] >= 3 && counterValues[31] < 7
                    && i == counterValues[31] - 4 ? 0xFFFFDD12 : 0xFFFFFFFF;
            int outlineColor = 0xFF000000;
            drawOutlinedText(gfx, 1022 + i, 160, 86 + i * 24,
                    17, textColor, outlineColor);
        }
        drawWrappedText(gfx, 1027 + counterValues[31], 120,
                178, 17, 0xFFFFDD12, 0xFF000000, 9, 3);
        drawFramedPanel(gfx, 0x0D7A8F, false, 32, 245,
                176, 25, 214, 214, 214, 214, 216,
                219);
        drawSoftKeyIcons(gfx, actor, 45, 249);
    }

    static void updatePurchaseMenu(Actor actor) {
        int count = actor.itemCount;
        int selection = changeSelection(actor.counterSlot, count, isKeyPressed(actor.scrollKeys[0]),
                isKeyPressed(actor.scrollKeys[1]), isKeyPressed(actor.scrollKeys[2]), actor.wrap);
        if (isKeyPressed(1032)) {
            counterValues[actor.counterSlot] = (selection + count - 4) % count;
        } else if (isKeyPressed(4112)) {
            counterValues[actor.counterSlot] = (selection + count - 3) % count;
        }
        if (isKeyPressed(524288)) {
            actor.finish();
            return;
        }
        if (isKeyPressed(264224)) {
            switch (counterValues[31]) {
                case 0:// 点播1
                    purchaseItem = 0;
                    checkItemReady(actor, flagTable[0], 2);
                    break;
                case 1:// 点播2
                    purchaseItem = 1;
                    checkItemReady(actor, flagTable[1], 1);
                    break;
                case 2:// 点播3
                    purchaseItem = 2;
                    checkItemReady(actor, flagTable[2], 1);
                    break;
                case 3:// 点播4
                    purchaseItem = 3;
                    checkItemReady(actor, flagTable[3], 45);
                    break;
                case 4:// 点播5
                    purchaseItem = 4;
                    checkItemReady(actor, flagTable[4], 4);
                    break;
                case 5:// 点播6
                    purchaseItem = 5;
                    checkItemReady(actor, flagTable[5], 1);
                    break;
                case 6:// 点播7
                    purchaseItem = 6;
                    checkItemReady(actor, flagTable[6], -1);
                    break;
            }
            prepareSms();
        }
    }

    static void updateSms(Actor actor) {
        switch (purchaseState) {
            case 0:
                if (isKeyPressed(262144)) {
                    purchaseState = 1;
                    purchaseActive = true;
                    return;
                }
                if (isKeyPressed(524288)) {
                    if (sendFailed) {
                        sendFailed = false;
                        purchaseState = 2;
                    } else {// 直接点播回来
                        actor.finish();
                        actor.isOpen = false;
                        saveProgress();
                        purchaseActive = false;
                        dirty = true;
                    }
                    if (eventPurchaseId != -1) {
                        eventPurchaseId = -1;
                    }
                    if (freeSmsMode) {
                        freeSmsMode = false;
                    }
                    if (freeSetup[purchaseItem] == 1)// 退出免费游戏短信，此状态置回
                    {
                        freeSetup[purchaseItem] = -1;
                        return;
                    }
                }
                return;
            case 1:
                if (isKeyPressed(262144)) {// 同意，开始执行发送短信过程
                    purchaseState = 3;
                    purchaseActive = true;
                    return;
                }
                if (isKeyPressed(524288)) {
                    purchaseState = 0;
                    purchaseActive = true;
                    return;
                }
                return;
            case 2: //指令返回
                if (isKeyPressed(524288)) {
                    actor.finish();
                    actor.isOpen = false;
                    saveProgress();
                    purchaseActive = false;
                    dirty = true;
                    purchaseState = 0;
                    return;
                }
                return;
            case 3:
                purchaseState = 4;
                purchaseActive = true;
                return;
            case 4: //发送短信
                try {
                    MessageConnection messageConnection = (MessageConnection) Connector
                            .open(smsAddress);
                    TextMessage textMessage = (TextMessage) messageConnection
                            .newMessage("text");
                    textMessage.setPayloadText(smsText);
                    messageConnection.send(textMessage);
                    messageConnection.close();
                    purchaseActive = true;
                    remainingMessages[purchaseItem]--;
                    if (null != productInfo.getSmsText()
                            && null != productInfo.getSmsNumber()) {
                        smsText = productInfo.getSmsText();
                        smsAddress = new StringBuffer().append("sms://")
                                .append(productInfo.getSmsNumber()).toString();
                        paidSetup[purchaseItem] = 1;
                    }
                    if (freeSmsMode)// 清免费游戏短信
                    {
                        freeSetup[purchaseItem] = 0;
                        freeSmsMode = false;
                    }
                    if (remainingMessages[purchaseItem] <= 0) {
                        purchaseState = 5;
                        resetItemState();
                    } else {
                        purchaseState = 0;// 接着发下一条
                    }
                    saveProgress();
                }
                catch (NumberFormatException e) {
                    purchaseActive = true;
                    if (remainingMessages[purchaseItem] <= 0) {
                        purchaseState = 5;
                        resetItemState();
                    } else {
                        purchaseState = 0;
                        // 接着发下一条
                    }
                    saveProgress();
                }// 异常情况，记录异常提示信息
                catch (Exception e) {
                    smsErrorText = new StringBuffer()
                            .append(smsErrorText)
                            .append(e.getMessage()).append(e.toString())
                            .toString();
                    purchaseState = 6;
                    saveProgress();
                }
                return;
            case 5://短信发送结束
                if (isKeyPressed(524288)) {
                    purchaseState = 0;
                    actor.exit();
                    dirty = true;
                    actor.isOpen = false;
                    purchaseActive = false;
                    return;
                }
                return;
            case 6:// 异常退出，按键返回
                if (isKeyPressed(524288)) {
                    purchaseState = 0;
                    actor.exit();
                    dirty = true;
                    actor.isOpen = false;
                    purchaseActive = false;
                }
                return;
            default:
                break;
        }
    }

    static void updateTimedPrompt(Actor actor) {
        actor.timer--;
        if (actor.phase == 0) {
            if (isKeyPressed(2080) || actor.timer < 0) {
                if (actor.followUp >= 0) {
                    actor.children[0].open();
                    actor.children[0].textId = actor.followUp + 1018;
                    purchaseItem = actor.followUp;
                    actor.phase = 1;
                    return;
                }
                actor.exit();
                actor.isOpen = false;
                return;
            }
            return;
        }
        actor.phase = 0;
        actor.exit();
        actor.isOpen = false;
        actor.result = 1;
    }

    private static void checkItemReady(Actor actor, int current,
                                       int owned) {
        if (current != owned) {// 尚未拥有，显示点播说明
            purchaseItem = counterValues[actor.counterSlot];
            actor.children[0].open();
            actor.children[0].textId = 1018 + purchaseItem;
            return;
        }
        // 已经拥有
        actor.children[1].open();
        actor.children[1].timer = 20;
        messageId = 1047;
    }

    /** Grants the purchased item and clears its order state. */
    private static void resetItemState() {
        if (purchaseItem == 0) {
            flagTable[0] = 2;
        }
        if (purchaseItem == 1) {
            flagTable[1] = 1;
        }
        if (purchaseItem == 2) {
            flagTable[2] = 1;
            addItem(11, 4, 1);
        }
        if (purchaseItem == 3) {
            flagTable[3] = 45;
        }
        if (purchaseItem == 4) {
            flagTable[4] = 4;
        }
        if (purchaseItem == 5) {
            flagTable[5] = 1;
            addItem(12, 4, 1);
        }
        if (purchaseItem == 6) {
            gold = gold + 5000;
            remainingMessages[purchaseItem] = totalMessages[purchaseItem];
        }
        if (purchaseItem == 7) {
            flagTable[7] = 1;
        }
        if (purchaseItem == 8) {
            flagTable[8] = 1;
            remainingMessages[purchaseItem] = totalMessages[purchaseItem];
        }
        orderStatus[purchaseItem] = -1;
        orderRetries[purchaseItem] = -1;
        orderMarks[purchaseItem] = -1;
        paidSetup[purchaseItem] = -1;
        freeSetup[purchaseItem] = -1;
        freeSmsMode = false;
    }

    /** Writes the game variables and the order arrays into record 1 of the "RPG2" store, from byte 108 on. */
    private static void saveProgress() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        int cutVal = 0;
        int recordSize = 1;
        byte[] saveBuf = recordBuffer;

        for (int i2 = 0; i2 < saveBuf.length; i2++) {
            saveBuf[i2] = 0;
        }

        try {
            recordStore = RecordStore.openRecordStore("RPG2", true);
            recordEnumeration = recordStore.enumerateRecords(null, null,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = new StringBuffer().append(errorMessage)
                    .append(e.getMessage()).toString();
        }

        try {
            if (!recordEnumeration.hasNextElement()) {
                recordSize = recordStore.addRecord(saveBuf, 0,
                        saveBuf.length);
            } else {
                saveBuf = recordStore.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cutVal = 108;
            for (int i2 = 0; i2 < 16; i2++) {
                writeInt(saveBuf, cutVal, flagTable[0 + i2]);
                cutVal += 4;
            }

            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, remainingMessages[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, totalMessages[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, orderStatus[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, orderRetries[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, orderMarks[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, paidSetup[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, freeSetup[i2]);
                cutVal += 2;
            }
            recordStore.setRecord(recordSize, saveBuf, 0,
                    saveBuf.length);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } finally {
            try {
                recordEnumeration.destroy();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void loadTextTable(DataInputStream dataInputStream) {
        try {
            int messageCount = dataInputStream.readShort();
            // 读完字符串长度表
            dataInputStream.readFully(recordBuffer, 0, messageCount << 1);
            for (int i = 0; i < messageCount; i++) {
                // 拿长度
                short stringLength = readShort(recordBuffer, i << 1);
                // 读取单个消息
                dataInputStream.readFully(slotBuffer, 0, stringLength);
                // 转化为字符串
                messageTexts[textCount] = new String(slotBuffer, 0, stringLength, "UTF-8");
                textCount++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void initTextTable() {
        messageTexts = new String[10240];
        textBaseCount = 0;
        textCount = 0;
    }

    /** Measured width of the message divided by the layout's character width. */
    private static int measureTextChars(int messageIndex) {
        return measureText(messageIndex) / ScreenLayout.wideCharWidth;
    }

    /** Drops the texts loaded after the base table. */
    private static void resetTextIndex() {
        textCount = textBaseCount;
    }
}
