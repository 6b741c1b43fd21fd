import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable, GameConstants
{
    protected static final int SCREEN_HEIGHT = 320;
    protected static final int SCREEN_WIDTH = 240;

    static Stage stage;
    static Dialog player = null;
    static Dialog activeEvent = null;
    static Dialog popupDialog = null;
    static Dialog infoDialog = null;
    static Dialog confirmDialog = null;
    static int mapOffsetX;
    static int mapOffsetY;
    static int mapTargetX;
    static int mapTargetY;
    static short tileStartX;
    static short tileStartY;
    static short tileEndX;
    static short tileEndY;
    static int scrollX;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static short clipLeft;
    static short clipTop;
    static short clipRight;
    static short clipBottom;
    static short clipWidth;
    static short clipHeight;
    static Sprite targetSprite = null;
    static Sprite selectedSprite = null;
    static int pendingEventId = -1;
    static int eventParam = 0;
    static int lastEventId = -1;
    static Effect hitEffect = null;
    static Effect healEffect = null;
    static Effect skillEffect = null;
    static Effect buffEffect = null;
    static Effect debuffEffect = null;
    static Effect deathEffect = null;
    static Effect levelUpEffect = null;
    static int effectCount = 0;
    static byte[] smsBuffer;
    static byte[] KEY_STAR_MASK;
    static Graphics screenGraphics = null;
    static int[] menuParams = new int[4];
    static int[] popupX = new int[16];
    static int[] popupY = new int[16];
    static byte[] popupType = new byte[16];
    static short[] popupValue = new short[16];
    static int popupCount = 0;
    static int popupHead = 0;
    static int popupTail = 0;
    static int featureFlags = 0;
    static int cardCost = 0;
    static int resourceIndex = 0;
    static int resourceCount = 0;
    static int resourceOffset = 0;
    static int[] tileIds = null;
    static int[] tileFlags = null;
    static byte[] tileTypes = null;
    static int[] objectX = null;
    static int[] objectY = null;
    static int[] objectIds = null;
    static int[] objectStates = null;
    static int[] objectFrames = null;
    static short[] npcX = null;
    static short[] npcY = null;
    static short[] npcDirections = null;
    static short[] npcActions = null;
    static int selectedObject = -1;
    static int objectCount = 0;
    static int npcCount = 0;
    static byte[] eventFlags = new byte[64];
    static short[] eventValues = new short[64];
    static int[] variables = new int[448];
    static int currentTrack = -1;
    static long frameCounter = 0L;
    static long frameTimeBase = 0L;
    static int layerCount = 0;
    static byte[] layerTypes;
    static int mapColumns;
    static int mapRows;
    static boolean mapLoaded;
    static Image mapBuffer;
    static Graphics mapBufferGraphics;
    static Image[] layerImages;
    static int[] layerImageIds;
    static short[][] layerTiles;
    static byte[][] layerAttributes;
    static int topLayer = -1;
    static int cameraX = 0;
    static int cameraY = 0;
    static int cameraTargetX = 0;
    static int cameraTargetY = 0;
    static int cameraSpeed = 0;
    static Random random = new Random();
    static DataInputStream input;
    static boolean paused = false;
    static boolean running = true;
    static int loadStep = 0;
    static byte phase = 0;
    static byte phase2 = 0;
    static byte previousPhase = 0;
    static byte returnPhase = 0;
    static int focusIndex = -1;
    static int mapId = -1;
    static int[] gameVars = new int[190];
    static int selectedItem = -1;
    static Sprite[] npcSprites = null;
    static Image[] animImages = null;
    static boolean[] animImageLoaded = null;
    static Image tempImage = null;
    static Sprite uiSprite = null;
    static Sprite frameSprite = null;
    static Image loadingImage = null;
    static Image logoImage = null;
    static Sprite mainSprite = null;
    static int spriteCount = 0;
    static Sprite[] sprites = new Sprite[256];
    static Sprite hudSprite = null;
    static Image hudImage = null;
    static Sprite[] portraitSprites = null;
    static Image portraitImage = null;
    static Sprite portraitSprite = null;
    static Sprite[] enemySprites = null;
    static Sprite[] allySprites = null;
    static Sprite bossSprite = null;
    static int effectSpriteCount = 0;
    static Sprite[] effectSprites = new Sprite[16];
    static int iconCount = 0;
    static Image[] iconImages = null;
    static Sprite[] iconSprites = null;
    static Image[] faceImages = null;
    static String s_strErr = "";
    static boolean errorShown;
    static int viewportX = 0;
    static int viewportY = 0;
    static int viewportWidth = 240;
    static int viewportHeight = 320;
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTime = 0;
    static int[][] mapEvents;
    static int[][][] eventScripts;
    static int[][] itemTable;
    static int[][] skillTable;
    static int[][] monsterTable;
    static int[][] equipTable;
    static int[][] shopTable;
    static int[][] taskTable;
    static int[][] npcTable;
    static int[][] levelTable;
    static int gold = 0;
    static int playTime = 0;
    static int stepCount = 0;
    static long frameStartTime = System.currentTimeMillis();
    static long waitStartTime = MainCanvas.frameStartTime;
    static boolean dirty = false;
    static int[] keyCodes = new int[8];
    static int touchX;
    static int touchY;
    static int touchStartX;
    static int touchStartY;
    static boolean soundEnabled = true;
    static String currentText;
    static int[] textLineStarts;
    static int textLineCount;
    static DataInputStream packInput;
    static long packOffset = 0L;
    static byte[] readBuffer = new byte[8192];
    static byte[] decodeBuffer = new byte[8192];
    static int[] packOffsets;
    static int[] packSizes;
    static int[] packIds;
    static boolean packOpened;
    static int packEntryCount;
    static int[][] partyStats;
    static int selectedMember = -1;
    static int selectedSkill = -1;
    static int selectedTarget = -1;
    static int transitionResult = 0;
    static int transitionTimer = 0;
    static int stageIndex = 0;
    static int battleRound = 0;
    static int battleTurn = 0;
    static int battleTimer = 0;
    static int battleResult = 0;
    static int battleReward = 0;
    static int[] enemyIds = new int[3];
    static int enemyCount;
    static int targetIndex = -1;
    static int[] actionQueue = new int[64];
    static int actionQueueLength = 0;
    static int actionIndex = 0;
    static int actionTimer = 0;
    static int actionState = 0;
    static int actorIndex = 0;
    static int damageValue = 0;
    static int damageTimer = 0;
    static int[] messageQueue = new int[128];
    static int messageHead = 0;
    static int messageTail = 0;
    static int messageTimer = 0;
    static int messageLine = 0;
    static char[] messageChars;
    static int messageCursor = 0;
    static int messageSpeed = 3;
    static int messageWidth = 240;
    static int messageScroll = 0;
    static int messageDelay = 0;
    static boolean messageWaiting = false;
    static int eventCursor = 0;
    static int[] eventStack = new int[128];
    static int eventStackTop = 0;
    static int[] partyMembers = null;
    static int partySize = 0;
    static int partyLeader = -1;
    static int[] equipment = new int[6];
    static int equipCount;
    static int equipCursor = 0;
    static Image backgroundImage;
    static int backgroundX = 0;
    static int backgroundY = 0;
    static boolean backgroundVisible = false;
    static int menuCursor = 0;
    static int menuScroll = 0;
    static int[] menuStack = new int[3];
    static int menuDepth = 0;
    static int[] menuItems = new int[4];
    static int[] inventory = new int[1024];
    static int inventoryCount = 0;
    static int inventoryCursor = 0;
    static Sprite itemSprite = null;
    static int itemScroll = 0;
    static int itemPage = 0;
    static int itemTotal;
    static int[] shopItems = new int[80];
    static int shopItemCount = 0;
    static int shopCursor = 0;
    static int shopScroll = 0;
    static int shopMode = 0;
    static boolean shopOpen;
    static int animationTick = 0;
    static int[] bounceOffsets = {5, 8, 10, 8, 5, 0, 4, 6, 4, 0};
    static byte direction;
    static int moveX;
    static int moveY;
    static short stepX;
    static short stepY;
    static int[] menuState = new int[36];
    static int menuSelection = -1;
    static boolean refreshPending = false;
    static int promptTimer = 0;
    static int promptState = 0;
    static int promptResult;
    static String promptText = "";
    static int promptWidth;
    static int tipTimer = 0;
    static int tipIndex = 0;
    static int[] statBonus = new int[6];
    static int[] levelUpStats = new int[3];
    static int levelUpCount;
    static int[] particleX = new int[8];
    static int[] particleY = new int[8];
    static int[] particleDx;
    static int[] particleDy;
    static int[] particleLife;
    static int[] particleColor;
    static int particleCount;
    static byte savedPhase = 0;
    static boolean exitRequested = false;
    static int flashTimer;
    static Image flashImage;
    static Sprite flashSprite;
    static int[] achievements = new int[44];
    static int messageIndex = 0;
    static byte[] saveHeader = new byte[2];
    static byte[][] saveSlots;
    static boolean flagLayout = false;
    static Player musicPlayer;
    static int musicTrack;
    static Image splashImage = null;
    static int splashX;
    static int splashY;
    static String titleText = "";
    static String infoText = "";
    static String hintText = "";
    static boolean infoVisible = false;
    static int infoIndex = -1;
    static GameInfo gameInfo;
    static int[] slotLevels = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotMaps = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotTimes = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotGold = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotX = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotY = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static boolean slotsLoaded = false;
    static String versionText = "";
    static String vendorText = "";
    static String contactText = "";
    static String aboutText = "";
    static String[] helpLines;

    public MainCanvas()
    {
        this.setFullScreenMode(true);
        smsBuffer = new byte[20];
        KEY_STAR_MASK = new byte[20];
    }

    /**
     * Each paint call runs one logic step and then one draw. An exception is recorded in s_strErr,
     * but frameCounter still advances, so the loop keeps running after an error.
     */
    public final void paint(Graphics arg0)
    {
        screenGraphics = arg0;
        screenGraphics.setFont(GameConstants.font);
        try
        {
            updateGame();
            drawGame();
        } catch(Exception tagException) {
            tagException.printStackTrace();

            s_strErr = tagException.getMessage();

            System.out.println("s_strErr: " + s_strErr);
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
        pollKeys();

        // Phase flow at start-up: 0 goes to 1 (load), then 2 (logo animation), then 3 (staged
        // loading). From there loadStage moves to 4, where a soft key sets flagLayout and opens
        // phase 6.
        switch(phase)
        {
            case 0:
                setState((byte)1);

                break;
            case 7:
                // The player dialog takes priority over activeEvent, both here and in
                // drawActiveScene.
                if(player != null)
                    player.update();
                else if(activeEvent != null)
                    activeEvent.update();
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
                loadStage();
                break;
            case 4:
                if(isKeyJustPressed(262144))
                {
                    flagLayout = true;
                    setState((byte)6);
                }
                else if(isKeyJustPressed(524288))
                {
                    flagLayout = false;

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
                handleBackKey();
                break;
            case 18:
                exitGame();
                break;
            case 10:
                focusIndex = cardCost;
                featureFlags = 6;
                setState((byte)8);
                break;
            case 13:
                // 0xFFFFF covers every key bit used in this file, so any key press leaves these
                // screens.
                if(isKeyJustPressed(0xFFFFF))
                    setState((byte)6);
                break;
            case 14:
                if(isKeyJustPressed(0xFFFFF))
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
                fillRect(screenGraphics, -16777216, 0, 0, 240, 320);
                // The text is centred by shifting (240 - width) right by one, which halves it.
                drawString(screenGraphics, text, 240 - GameConstants.font.stringWidth(text) >> 1, 160, 0, -1, -1);
                break;
            }
            case 2:
                drawMapScreen();
                break;
            case 3:
                drawLoadingScreen(screenGraphics, loadStep, 10);
                break;
            case 7:
                drawActiveScene();
                break;
            case 5:
                drawLoading(screenGraphics);
                break;
            case 8:
                drawSaveScreen();
                break;
            case 16:
                drawPausedScreen();
                break;
            case 4:
                drawMainMenu();
                break;
            case 6:
                drawLoadScreen();
                break;
            case 11:
                drawState(screenGraphics);
                break;
            case 13:
                fillRect(screenGraphics, -16777216, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
        fillRect(screenGraphics, -65536, 0, 0, 240, 320);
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
        if(null != player)
        {
            player.draw(screenGraphics);
            return;
        }
        if(null != activeEvent)
        {
            activeEvent.draw(screenGraphics);
        }
    }

    private static void drawMainMenu()
    {
        fillRect(screenGraphics, -16777216, 0, 0, 240, 320);
        drawText(screenGraphics, 941, 120, 160, 65, -1, -1);
        drawText(screenGraphics, 915, 4, GameConstants.softKeyY, 20, -1, -1);
        drawText(screenGraphics, 916, 236, GameConstants.softKeyY, 24, -1, -1);
    }

    private static void drawPausedScreen()
    {
        fillRect(screenGraphics, -16777216, 0, 0, 240, 320);
        drawString(screenGraphics, "\u6e38\u620f\u5df2\u6682\u505c...",
                240 - GameConstants.font.stringWidth("\u6e38\u620f\u5df2\u6682\u505c...") >> 1, 160, 0, -1, -1);
        drawText(screenGraphics, 1063, 236, GameConstants.softKeyY, 24, -1, -1);
    }

    private static void drawMapScreen()
    {
        fillRect(screenGraphics, -1, 0, 0, 240, 320);
        mainSprite.draw(screenGraphics, 0, 0);
    }

    /**
     * The old sub-state is kept in previousPhase so sub-state 5 can return to it once its dialog
     * is gone.
     */
    private static void setSubState(byte state)
    {
        previousPhase = phase2;
        phase2 = state;
        loadStep = 0;
    }

    /**
     * This sets the phase and its counter. Entering 6 or 8 picks a random loading tip, taking a
     * text id in the range 1056 to 1062 from randomRange. Entering 7 needs activeEvent to be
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
                activeEvent.active = true;
                activeEvent.open();
                break;
            case 16:
                stopMusic();
                clearKeyStates();

                // paused is cleared here so run() draws the pause screen instead of calling
                // setState(16) again on every frame.
                paused = false;
                break;
            case 18:
                exitRequested = true;
                break;
        }

        loadStep = 0;
    }

    private static void drawState(Graphics g)
    {
        // When a dialog redraw is pending in sub-state 5, the screen underneath (previousPhase) is
        // drawn instead, for one frame only.
        byte phase = phase2;

        if(phase2 == 5 && refreshPending)
        {
            refreshPending = false;
            phase = previousPhase;
        }

        switch (phase)
        {
            case 0:
                handleInput(g);
                drawHud(g);
                drawTransition();
                break;
            case 1:
                handleInput(g);
                drawTransition();
                drawScreen(stageIndex);
                break;
            case 2:
                // The wipe covers 240 * min(loadStep, 11) / 11 pixels. At loadStep 5 that is 109
                // pixels, and from step 11 onward it covers the full width.
                fillRect(g, -16777216, 0, 0, 240 * Math.min(loadStep, 11) / 11, 320);
                break;
            case 3:
                drawBottomBar(g);
                break;
            case 4:
                handleInput(g);
                drawTransition();
                break;
            case 5:
                if(!Dialog.hidden)
                {
                    if(dirty)
                    {
                        handleInput(g);
                        dirty = false;
                    }

                    if(null != player)
                    {
                        player.draw(g);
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
        if(null != selectedSprite)
        {
            if(isKeyJustPressed(262144))
            {
                openSystemMenu();
                return;
            }
            if(isKeyJustPressed(8192))
            {
                openStatusScreen();
                return;
            }
            if(isKeyJustPressed(32768))
            {
                // When gameVars[2] is positive, the menu depends on attributes[5] of the selected
                // sprite: 10 or more opens the advanced menu. Otherwise, the key opens the dialog
                // only while gameVars[188] is 1.
                if(gameVars[2] > 0)
                {
                    if(selectedSprite.attributes[5] >= 10)
                    {
                        openAdvancedMenu(selectedSprite);
                        return;
                    }
                    openBasicMenu(selectedSprite);
                    return;
                }
                if(gameVars[188] == 1)
                {
                    player = Dialog.create();
                    player.textId = 1109;
                    player.load(39);
                    player.active = true;
                    player.open();
                    setSubState((byte)5);
                    return;
                }
            }
            else if(isKeyJustPressed(524288) && gameVars[188] == 1)
            {
                player = Dialog.create();
                player.load(35);
                menuState[31] = 0;
                setSubState((byte)5);
            }
        }
    }

    private static void updateMapScreen()
    {
        hudSprite.update();
        switch(phase2)
        {
            case 0:
                uiSprite.update();
                updateHero();
                updateNpcs();
                updateEvents();
                updateCamera();
                // A pending event runs after the field has updated, and it is cleared before any
                // keys are read, so an event and a menu never start in the same frame.
                if(pendingEventId >= 0)
                {
                    runEvent(pendingEventId, 1, 0);
                    pendingEventId = -1;
                    return;
                }
                handleFieldKeys();
                return;
            case 1:
                updateEvents();
                updateScreen(stageIndex);
                // Any non-zero transitionResult ends the screen and returns to returnPhase.
                if(transitionResult != 0)
                {
                    setSubState(returnPhase);
                    return;
                }
                break;
            case 2:
                updateWipe();
                return;
            case 3:
                updateBottomBar();
                return;
            case 4:
                updateFieldMenu();
                return;
            case 5:
                if(null != player)
                {
                    player.update();
                    return;
                }
                // Once the dialog has been cleared, control goes back to the sub-state that opened
                // it.
                setSubState(previousPhase);
                return;
            case 6:
                updateTimerBars();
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
            else if(!exitRequested)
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
            // anim.bin is read record by record until readAnimation returns false. The tables hold
            // 98 animations, so ids run from 0 to 97.
            input = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            Sprite.frameTable = new short[98][];
            Sprite.moduleTable = new short[98][];
            Sprite.actionTable = new short[98][];
            Sprite.offsetTable = new short[98][];
            Sprite.frameCountTable = new byte[98][];
            Sprite.flagTable = new byte[98][];
            Sprite.durationTable = new byte[98][];
            while(readAnimation(input)) {}
            input.close();
            input = null;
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
        mainSprite = new Sprite(88, 88, 0, logoImage, true);
        mainSprite.setPosition(120, 160);
        mainSprite.setAction(0);
        mainSprite.looping = false;
    }

    // loads one resource group per call; loadStep advances only when the step succeeds
    private static void loadStage()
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
                    Effect.init();
                    Stage.init();
                    Dialog.init();
                    partyStats = new int[3][9];
                    partyMembers = new int[4];
                    initParty(2);
                    activeEvent = Dialog.create();
                    activeEvent.load(1);
                    break;
                case 2:
                    System.gc();
                    hitEffect = Effect.create();
                    healEffect = Effect.create();
                    skillEffect = Effect.create();
                    buffEffect = Effect.create();
                    debuffEffect = Effect.create();
                    deathEffect = Effect.create();
                    levelUpEffect = Effect.create();
                    animImages = new Image[98];
                    break;
                case 3:
                    tempImage = Image.createImage("/png7");
                    uiSprite = new Sprite(7, 7, -1, tempImage, false);
                    tempImage = Image.createImage("/png87");
                    frameSprite = new Sprite(87, 87, -1, tempImage, false);
                    break;
                case 4:
                    resetGame();
                    openPack("/3.pak");
                    seekPackEntry(0);
                    readPackHeader(packInput);
                    // resourceIndex takes the count read from the pack header.
                    resourceIndex = resourceCount;
                    closePack();
                    break;
                case 5:
                    iconSprites = new Sprite[7];
                    iconImages = new Image[7];
                    openPack("/4.pak");
                    for(int i = 0; i < 7; i++)
                    {
                        // Icon sprites use animation ids 89 to 95 and match entries 0 to 6 of the
                        // same pack. All seven are read before the pack is closed.
                        iconSprites[i] = new Sprite(89 + i, 89 + i, -1);
                        byte[] data = readPackEntry(i);
                        iconImages[i] = Image.createImage(data, 0, data.length);
                        iconSprites[i].setImage(iconImages[i]);
                    }
                    closePack();
                    break;
                case 6:
                    loadTexts();
                    break;
                case 7:
                    loadSaveSlots(false, -1);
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
        int y = 160 - (4 * GameConstants.lineHeight >> 1);
        fillRect(graphics, -16777216, 0, 0, 240, 320);
        for(int textId = 1065; textId <= 1068; textId++)
        {
            int color;
            int outline;
            // Ids 1065 and 1066 are never highlighted. Only ids 1067 and 1068 can match
            // menuState[32], whose values are 0 and 1.
            if(textId - 1067 == menuState[32])
            {
                color = -8942;
                outline = -16777216;
            }
            else
            {
                color = -1;
                outline = -1;
            }
            drawText(graphics, textId, 240 - textWidth(textId) >> 1, y, 0, color, outline);
            y += GameConstants.lineHeight;
        }
        drawText(screenGraphics, 1064, 4, GameConstants.softKeyY, 20, -1, -1);
        drawText(screenGraphics, 1063, 236, GameConstants.softKeyY, 24, -1, -1);
    }

    static void updateSoundMenu(Dialog dialog)
    {
        moveCursor(32, 2, isKeyJustPressed(16388), isKeyJustPressed(258), false, true);
        if(!isKeyJustPressed(524288))
        {
            if(isKeyJustPressed(264224))
            {
                // Choice 0 turns music on. The setting is applied on every frame this menu
                // updates, including after it closes.
                if(menuState[32] == 0)
                    flagLayout = true;
                else
                    flagLayout = false;
                dialog.close();
            }
        }
        else
        {
            dialog.close();
        }
        if(flagLayout)
        {
            playMusic(0);
            return;
        }
        stopMusic();
    }

    static void drawAbout(Graphics graphics)
    {
        // This centres the ten lines 1089 to 1098 vertically.
        int y = 160 - (10 * GameConstants.lineHeight >> 1);
        fillRect(graphics, -16777216, 0, 0, 240, 320);
        for(int textId = 1089; textId <= 1098; textId++)
        {
            drawText(graphics, textId, 240 - textWidth(textId) >> 1, y, 0, -1, -1);
            y += GameConstants.lineHeight;
        }
        drawText(screenGraphics, 1063, 236, GameConstants.softKeyY, 24, -1, -1);
    }

    static void updateAbout(Dialog dialog)
    {
        if(isKeyJustPressed(524288))
        {
            dialog.close();
        }
    }

    static void drawHelp(Graphics graphics)
    {
        fillRect(graphics, -16777216, 0, 0, 240, 320);
        int y = 0;
        // menuState[33] is the scroll offset, 0 to 19 as set in updateHelp. The soft-key band is
        // cleared afterwards so text never overlaps the button.
        for(int textId = 1069 + menuState[33]; textId <= 1088; textId++)
        {
            drawText(graphics, textId, 240 - textWidth(textId) >> 1, y, 0, -1, -1);
            y += GameConstants.lineHeight;
        }
        fillRect(graphics, -16777216, 0, GameConstants.softKeyY, 240, 320 - GameConstants.softKeyY);
        drawText(screenGraphics, 1063, 236, GameConstants.softKeyY, 24, -1, -1);
    }

    static void updateHelp(Dialog dialog)
    {
        moveCursor(33, 19, isKeyHeld(16388), isKeyHeld(258), isKeyJustPressed(2080), false);
        if(isKeyJustPressed(524288))
        {
            // dirty asks drawState to redraw the screen under the dialog once.
            dirty = true;
            dialog.close();
        }
    }

    private static void loadMap()
    {
        input = new DataInputStream("".getClass().getResourceAsStream("/map" + mapId + ".bin"));
        // The layer count comes first and sizes every per-layer array below; topLayer is always
        // the last index, which is -1 when the file declares no layers.
        layerCount = readValue(input, 0);
        topLayer = layerCount - 1;
        layerTypes = new byte[layerCount];
        layerImages = new Image[layerCount];
        layerImageIds = new int[layerCount];
        layerTiles = new short[layerCount][];
        layerAttributes = new byte[layerCount][];
        for(int i = 0; i < layerCount; i++)
        {
            layerTypes[i] = (byte)readValue(input, 0);
        }
        mapColumns = readValue(input, 1);
        mapRows = readValue(input, 1);
        for(int i = 0; i < layerCount; i++)
        {
            // Every layer holds exactly mapColumns * mapRows tiles in row order, so a layer count
            // or map size that disagrees with the file throws an exception or misreads everything
            // after it.
            layerTiles[i] = new short[mapColumns * mapRows];
            for(int j = 0; j < mapColumns * mapRows; j++)
            {
                layerTiles[i][j] = (short)readValue(input, 1);
            }
        }
        for(int i = 0; i < layerCount; i++)
        {
            // four cells share one byte, rounded up
            int size = (mapColumns * mapRows >> 2) + (mapColumns * mapRows % 4 == 0 ? 0 : 1);
            layerAttributes[i] = new byte[size];
            for(int j = 0; j < size; j++)
            {
                layerAttributes[i][j] = (byte)readValue(input, 0);
            }
        }
        try
        {
            input.close();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        input = null;
        // The map arrays can be large, so a collection is requested straight after the stream is
        // dropped.
        System.gc();
    }

    private static void unloadMap()
    {
        layerTypes = null;
        layerImageIds = null;
        // These arrays are recreated with layerCount slots and then cleared and nulled by the
        // blocks below, so after this method layerTiles and layerAttributes are always null.
        layerTiles = new short[layerCount][];
        layerAttributes = new byte[layerCount][];
        if(layerImages != null)
        {
            for(int i = 0; i < layerCount; i++)
            {
                layerImages[i] = null;
            }
            layerImages = null;
        }
        if(null != layerTiles)
        {
            for(int i = 0; i < layerTiles.length; i++)
            {
                layerTiles[i] = null;
            }
            layerTiles = null;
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
}
