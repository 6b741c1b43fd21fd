import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Runnable, ScreenLayout
{

    static Level stage;

    static Actor player = null;

    static Actor activeEvent = null;

    static int cameraX;

    static int battleWidth;

    static int battleHeight;

    static short cameraX2;

    static short cameraY;

    static short keyState;

    static Unit focusSprite = null;

    static Unit controlActor = null;

    static int gameMode = 0;

    static PoolNode enemyList = null;

    static PoolNode effectItems = null;

    static Graphics screenGraphics = null;

    static int[] actorFlags = new int[16];

    static int gold = 0;

    static long frameCounter = 0L;

    static int screenHeight = 0;

    static int screenWidth = 0;

    static byte inputState = 0;

    static int focusIndex = -1;

    static int[] flagTable = new int[190];

    static Unit[] actors = null;

    static Unit spriteSheet = null;

    static int drawCount = 0;

    static Unit[] allUnits = new Unit[256];

    static Unit dialogBox = null;

    static Unit[] partyMembers = null;

    static Unit[] iconSprites = null;

    static long lastFrameTime = GameCanvas.startTime;

    static boolean drawEnabled = true;

    static int lastMapX = -1;

    static int lastMapY = -1;

    static int activeMap = -1;

    static int introDone = 0;

    static int cutsceneTarget = 0;

    static int stageIndex = 0;

    static int cutsceneStart = 0;

    static int cameraX3 = 0;

    static int cameraY2 = 0;

    static int cameraZoom = 0;

    static int cameraAngle = 0;

    static int[] cutscenePoints = new int[3];

    static int cutsceneSpeed;

    static int pendingAction = -1;

    static int boxX = 0;

    static int boxY = 0;

    static int boxWidth = 0;

    static int boxHeight = 0;

    static int textX = 0;

    static int textY = 0;

    static int pendingLabel = 0;

    static int[] eventQueue2 = new int[128];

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

    static int enemyCount2;

    static int[] counterValues = new int[36];

    static int playerCount = 0;

    static String[] messageTexts;

    /**
     * Restores stats 3 and 5 to their maximums (stats 4 and 6), clears stat 21 and counters 26 to 43.
     */
    private static void resetAnimState(Unit unit) {
        // Stats 4 and 6 are the maximums for 3 and 5, so they must be set before this reset.
        unit.stats[3] = unit.stats[4];
        unit.stats[5] = unit.stats[6];
        unit.stats[21] = 0;
        for (int i = 26; i <= 43; i++) {
            unit.counters[i] = 0;
        }
    }

    private static void setActorState(int idx, int animId, boolean loop) {
        Unit u = getActor(idx);
        u.setAnimation(animId);
        u.looping = loop;
        u.animationId = animId;
    }

    private static void moveActor(int idx, int dx, int dy) {
        getActor(idx).move(dx, dy);
    }

    private static void actorAction(int idx, int x, int y) {
        Unit u = getActor(idx);
        u.setPosition(x, y);
        if (u.attributes[4] == 1 && gameMode == 2) {
            updateCamera();
        }
    }

    private static void setActorParam(int idx, int type, int value) {
        getActor(idx).setAttribute((byte) type, (short) value);
    }

    private static void setActorValue(int idx, int val, boolean flag) {
        Unit target1 = getActor(idx);
        target1.attributes[0] = (short) val;
        if (flag) {
            target1.busy = false;
        }
    }

    /**
     * Negative indices select a party member (-1 is slot 0), others an actor; null when out of range.
     */
    private static Unit getActor(int focusIndex) {
        boolean flag = focusIndex < 0;
        // -1 maps to party slot 0, -2 to slot 1 and so on, so 0 always means actor 0 and never a
        // party member.
        int index =  flag ? (Math.abs(focusIndex) - 1) : focusIndex ;
        Unit focusActor;

        if (flag) {
            // Only the upper bound is checked; Math.abs of Integer.MIN_VALUE stays negative and
            // would still index out of range.
            if (index < 6) {
                focusActor = partyMembers[index];
            } else {
                focusActor = null;
            }
        } else if (index < actors.length) {
            focusActor = actors[index];
        } else {
            focusActor = null;
        }

        return focusActor;
    }

    /**
     * Converts a negative actor index into a party slot, as getActor does.
     */
    private static int toIndex(int i) {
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
            // Negative lastMapX and lastMapY mean no target is pending and the player steers;
            // otherwise the actor is moved toward the stored free position.
            if ((lastMapX < 0) && (lastMapY < 0)) {
                controlActor.handleControl();
            } else {
                stepControlledActor(controlActor);
            }
        }
    }

    private static void seekFreePosition(Unit sprite) {
        int x = sprite.x;
        int y = sprite.y;
        // facing runs past 4 while moving, since startActor adds 8 or 4, so the remainder gives
        // the plain direction 0 to 3.
        int dir = sprite.facing % 4;
        short bx = sprite.bounds[0];
        short by = sprite.bounds[1];
        short bw = sprite.bounds[2];
        short bh = sprite.bounds[3];
        // The target is cleared first, so it stays at -1 if none of the three tries finds a free
        // spot or the search leaves the map.
        lastMapX = -1;
        lastMapY =  -1;

        // Up to three 16 px steps in the facing direction are tried; the four corner tests need
        // every corner of the bounds on a tile below 0, taken as free.
        for (int i = 0; i < 3; i++) {
            if ((tileIndexAt(x + bx, y + by) < 0) && (tileIndexAt(x + bx + bw, y + by) < 0)
                    && (tileIndexAt(x + bx, y + by + bh) < 0) && (tileIndexAt(x + bx + bw, y + by + bh) < 0)) {
                lastMapX = x;
                lastMapY = y;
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

            if (isOutOfBounds(x, y)) {
                return;
            }
        }

    }

    private static void stepControlledActor(Unit sprite) {
        int mapX = sprite.x;
        int mapY = sprite.y;

        // Arriving at the target only stops the actor once no active actor still overlaps it;
        // otherwise the target is dropped and control returns to the player.
        if ((mapX == lastMapX) && (mapY == lastMapY)) {
            boolean collision = false;

            for (int i = 0; i < actors.length; i++) {
                Unit other = actors[i];

                if ((other.attributes[0] != 4) && (other.attributes[1] == 1) && rectsOverlap(other.x + other.bounds[0], other.y + other.bounds[1], other.bounds[2], other.bounds[3], sprite.x + sprite.bounds[0], sprite.y + sprite.bounds[1], sprite.bounds[2], sprite.bounds[3])) {
                    collision = true;
                }
            }

            if (!(collision)) {
                stopActor(sprite);
                return;
            }

            lastMapX = -1;
            lastMapY = -1;
            return;
        }

        if (mapX > lastMapX) {
            // The actor moves at most 4 px per axis and update, so a 10 px gap closes over three
            // updates.
            sprite.x -= Math.min(4, mapX - lastMapX);
        } else if (mapX < lastMapX) {
            sprite.x += Math.min(4, lastMapX - mapX);
        }

        if (mapY > lastMapY) {
            sprite.y -= Math.min(4, mapY - lastMapY);
        } else if (mapY < lastMapY) {
            sprite.y += Math.min(4, lastMapY - mapY);
        }

    }

    private static void stopActor(Unit unit) {
        unit.attributes[5] = 0;
        // Subtracting 8 undoes startActor only for facing values 0 to 3; one that started at 4 to
        // 7 ends 4 lower than it began.
        unit.facing -= 8;
        lastMapX = -1;
        lastMapY = -1;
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
     * @return the largest gap to an overlapped actor in the given direction, or -1 if none is overlapped.
     */
    static int collisionDistance(int mapX, int mapY, int width, int height, int direction, int movement) {
        int maxDist = -1;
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

            if ((other.attributes[1] == 1) && rectsOverlap(rectX, rectY, rectW, rectH, other.x + other.bounds[0], other.y + other.bounds[1], other.bounds[2], other.bounds[3])) {
                switch (direction) {
                    case 0:
                        dist = mapY - (other.y + other.bounds[1] + other.bounds[3]);
                        break;
                    case 1:
                        dist = other.x + other.bounds[0] - (mapX + width);
                        break;
                    case 2:
                        dist = other.y + other.bounds[1] - (mapY + height);
                        break;
                    case 3:
                        dist = mapX - (other.x + other.bounds[0] + other.bounds[2]);
                        break;
                }

                // With several overlapped actors the largest gap wins, not the nearest one; a gap
                // can be negative when an actor already overlaps the start rectangle.
                maxDist = Math.max(maxDist, dist);
            }
        }

        return maxDist;
    }

    /**
     * Sets one stat of a party member. Values for stats 3 and 5 are capped by stats 4 and 6;
     * paramId 10 sets the level, recomputes the stats and restores stat 1 from stat 0.
     */
    private static void setAnimValue(int idx, int paramId, int v) {
        Unit target2 = partyMembers[idx];
        switch (paramId) {
            case 0:
                target2.stats[1] = v;
                break;

            case 1:
                // Stats 3 and 5 are capped by their maximums, so set the maximum (paramId 2 or 4)
                // first when raising both.
                target2.stats[3] = Math.min(v, target2.stats[4]);
                break;

            case 2:
                target2.stats[4] = v;
                break;

            case 3:
                target2.stats[5] = Math.min(v, target2.stats[6]);
                break;

            case 4:
                target2.stats[6] = v;
                break;

            case 5:
                target2.stats[7] = v;
                break;

            case 6:
                target2.stats[8] = v;
                break;

            case 7:
                target2.stats[9] = v;
                break;

            case 8:
                target2.stats[10] = v;
                break;

            case 9:
                target2.stats[11] = v;
                break;

            case 10:
                // The level is kept zero based: passing 5 stores 4.
                target2.stats[12] = v - 1;
                computeUnitStats(idx);
                // Stat 1 is reset from stat 0 after computeUnitStats so it matches the newly
                // computed level.
                target2.stats[1] = target2.stats[0];
                applyGroup(idx, false);
                break;

            case 11:
                target2.stats[13] = v;
                break;
        }

    }

    private static void drawHero(Graphics g) {
        // Only party slot 0 is drawn, and only when attribute 5 is at least 10; renderScene draws
        // it in sorted order below 10, so the hero never appears twice.
        for (int i = 0; i < 1; i++) {
            if ((partyMembers[i].attributes[1] == 1) && (partyMembers[i].attributes[5] >= 10) && partyMembers[i].isVisible(cameraX2, cameraY, screenWidth, screenHeight)) {
                partyMembers[i].draw(g, cameraX2, cameraY);
            }
        }

    }

    private static void renderScene(Graphics g) {
        drawCount = 0;
        g.setClip(0, 0, 240, 320);
        drawCount = 0;

        for (int j = 0; j < actors.length; j++) {
            if ((actors[j].attributes[1] == 1) && (actors[j].type != 9) && actors[j].isVisible(cameraX2, cameraY, screenWidth, screenHeight)) {
                addToDrawList(actors[j]);
            }
        }

        for (int j = 0; j < 1; j++) {
            if ((partyMembers[j].attributes[1] == 1) && partyMembers[j].isVisible(cameraX2, cameraY, screenWidth, screenHeight) &&  (partyMembers[j].attributes[5] < 10)) {
                addToDrawList(partyMembers[j]);
            }
        }

        // The draw list is sorted before drawing so later units overlap earlier ones; drawCount
        // must be reset first since addToDrawList appends.
        sortObjects(0, drawCount - 1);

        for (int j = 0; j < drawCount; j++) {
            if (allUnits[j].attributes[2] == 1) {
                dialogBox.setPosition(allUnits[j].x, allUnits[j].y);
                dialogBox.draw(g, cameraX2, cameraY);
            }

            allUnits[j].draw(g, cameraX2, cameraY);
            allUnits[j].drawOverlay(g, cameraX2, cameraY);
        }

        // When the last drawn unit has attribute 5 of 100 or more, drawing is switched off for the
        // next frame.
        if ((drawCount > 0) && (allUnits[drawCount - 1].attributes[5] >= 100)) {
            drawEnabled = false;
        } else {
            drawEnabled = true;
        }

    }

    private static void setControlActor(int idx) {
        activeMap = idx;
        // -999 is the marker for releasing control; activeMap keeps it so later code can see no
        // actor is controlled.
        if (idx == -999) {
            if (controlActor != null) {
                controlActor.controlled = false;
            }

            controlActor = null;
            return;
        }

        Unit actor = getActor(activeMap);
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
     * On a level up stats 3 and 5 are restored, an event is queued if flag is set, and applyGroup is called.
     */
    private static void advanceAnim(int idx, int v, boolean flag) {
        Unit target3 = partyMembers[idx];
        boolean levelUp = false;
        target3.stats[1] += v;

        // Each pass raises the level and recomputes stats, which must move stat 2 above stat 1 or
        // raise it; the stat 2 > 0 test stops an endless loop when the threshold is zero.
        while ((target3.stats[1] >= target3.stats[2]) && (target3.stats[2] > 0)) {
            target3.stats[12]++;
            computeUnitStats(idx);
            levelUp = true;
        }

        if (levelUp) {
            target3.stats[3] = target3.stats[4];
            target3.stats[5] = target3.stats[6];
            if (flag) {
                // The event carries the level plus one, matching case 10 of setAnimValue which
                // stores the given value minus one.
                queueActorEvent(2, idx, target3.stats[12] + 1, 0);
            }

            applyGroup(idx, flag);
        }

    }

    /**
     * Searches the party from slot start for members whose attribute field equals value,
     * skipping the first skip matches.
     *
     * @return the slot found, or -1
     */
    private static int findActor(int start, int skip, int field, int value) {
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

    private static void resetAnimTimers() {
        for (int i = 0; i < 6; i++) {
            if (partyMembers[i].stats[3] > 0) {
                partyMembers[i].stats[3] = partyMembers[i].stats[4];
                partyMembers[i].stats[5] = partyMembers[i].stats[6];
            }
        }

    }

    private static int getDifficulty() {
        int difficulty = 0;
        if (playerCount > 1) {
            // values 0 and 1 are swapped here
            if (enemyCount2 == 0) {
                return 1;
            } else if (enemyCount2 == 1) {
                return 0;
            } else {
                return enemyCount2;
            }
        } else {
            return enemyCount2;
        }
    }

    /**
     * Sets the message, icon alignment, box position and icon for the message box and loads the message.
     *
     * @param viewX index of the message text
     * @param viewZoom horizontal alignment of the icon (0 left, 1 center, 2 right)
     * @param viewAngle vertical position of the box (3 top, 4 middle, 5 bottom)
     * @param viewY index of the icon, or -1 for none
     */
    static void setViewport(int viewX, int viewZoom, int viewAngle, int viewY) {
        cameraX3 = viewX;
        cameraZoom = viewZoom;
        cameraAngle = viewAngle;
        cameraY2 = viewY;
        setStage(0);
    }

    /**
     * Draws the given screen: 0 message box, 1 centered text panel, 2 selection list.
     *
     * @param screen the screen to draw
     */
    static void drawScreen(int screen) {
        switch (screen) {
            case 0:
                drawMenu(screenGraphics);
                break;
            case 1:
                boxWidth = textWidth + 30;
                boxHeight = 40;
                boxX = 120 - (boxWidth >> 1);
                boxY = 160 - (boxHeight >> 1);
                textX = 120 - (textWidth >> 1);
                textY = 160 - (ScreenLayout.fontHeight >> 1);
                drawFramedPanel(screenGraphics, 2401697, false, boxX, boxY, boxWidth, boxHeight, 218, 218, 218, 218, 220, 219);
                drawText(screenGraphics, textX, textY + 0);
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
    private static void drawMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int menuY = 0;
        switch (cameraAngle) {
            case 3:
                // A top box is pushed 91 px down to leave room for an icon above it.
                menuY = cameraY2 == -1 ? 0 : 91;
                break;
            case 4:
                menuY = 160 - (ScreenLayout.footerHeight >> 1) - (cameraY2 == -1 ? 0 : 45);
                break;
            case 5:
                menuY = 320 - ScreenLayout.footerHeight;
                break;
        }

        if (cameraY2 != -1) {
            int iconX = 0;
            int iconY = 0;
            int iconWidth = iconSprites[cameraY2].width;
            int iconHeight = iconSprites[cameraY2].height;
            switch (cameraZoom) {
                case 0:
                    iconX = 0;
                    break;
                case 1:
                    iconX = 120 - iconWidth / 2;
                    break;
                case 2:
                    // Case 2 falls through into default, which does nothing, so the missing break
                    // has no effect.
                    iconX = 240 - iconWidth;
                default:
            }

            switch (cameraAngle) {
                case 3:
                    iconY = 0;
                    break;
                case 4:
                    iconY = 160 - (ScreenLayout.footerHeight >> 1) - (iconHeight >> 1);
                    break;
                case 5:
                    iconY = 320 - ScreenLayout.footerHeight - iconHeight;
                default:
            }

            iconSprites[cameraY2].drawFrame(g, iconX, iconY, 0);
        }

        drawFramedPanel(screenGraphics, 359339, false, 0, menuY, 240, ScreenLayout.footerHeight, 244, 244, 244, 244, 245, 246);
        spriteSheet.drawFrame(g, 235, menuY + ScreenLayout.footerHeight - 5, 65);
        spriteSheet.drawFrame(g, 5, menuY + 5, 66);
        drawText(g, 25, menuY + 8);
    }

    private static void drawSelectList(Graphics g) {
        // Each 10 scaled units of the title add one line; a title of 0 still takes one.
        int lines = scaleToScreen(cutsceneStart) / 10 + 1;
        int boxHeight = (cutsceneSpeed + lines) * ScreenLayout.fontHeight;
        // The highlight changes color every three frames, a six frame cycle.
        int blink = (int) (frameCounter % 6L);
        int blinkColor;
        if (blink < 3) {
            blinkColor = -22064;
        } else {
            blinkColor = -7249971;
        }

        int boxTop = 160 - (boxHeight >> 1);
        drawFramedPanel(screenGraphics, 2401697, false, 0, boxTop - 5, 240, boxHeight + 10, 218, 218, 218, 218, 220, 219);
        drawWrappedText(screenGraphics, cutsceneStart, 120, boxTop, 17, -16777216, -1, 10, 0);

        int itemY = boxTop + ScreenLayout.fontHeight * lines;

        for (int i = 0; i < cutsceneSpeed; i++) {
            // counterValues[15] holds the highlighted choice; setStage resets it to 0 and case 2
            // of handleInput copies it into flagTable.
            if (counterValues[15] == i) {
                drawOutlinedText(screenGraphics, cutscenePoints[i], 120, itemY + ScreenLayout.fontHeight * i, 17, -65536, -8942);
                drawRectOutline(g, blinkColor, 15, itemY + ScreenLayout.fontHeight * i + 0, 210, ScreenLayout.fontHeight);
            } else {
                drawOutlinedText(screenGraphics, cutscenePoints[i], 120, itemY + ScreenLayout.fontHeight * i, 17, -1, -16777216);
            }
        }

    }

    /**
     * Handles the keys for the given screen and sets introDone once it is finished.
     */
    static void handleInput(int screen) {
        int textResult = 0;
        // Key mask 2080 confirms on all three screens.
        boolean pressed = isKeyJustPressed(2080);

        switch (screen) {
            case 0:
                switch (pendingAction) {
                    case 0:
                        if (isKeyJustPressed(64)) {
                            introDone = 1;
                            pendingAction = -1;
                        }
                        break;
                    default:
                        textResult = advanceText(pressed);
                        if (pressed) {
                            if (textResult == 0) {
                                introDone = 1;
                            } else {
                                introDone = 0;
                            }

                            pendingAction = -1;
                        }
                }
                break;
            case 1:
                textResult = advanceText(pressed);
                if (textResult == 0) {
                    --pendingLabel;
                }

                // pendingLabel counts how many closings are still needed; the panel also finishes
                // once it reaches 0 without a key.
                if ((pressed && (textResult == 0)) || pendingLabel <= 0) {
                    introDone = 1;
                    break;
                }

                return;
            case 2:
                if (pressed) {
                    flagTable[cutsceneTarget] = counterValues[15];
                    introDone = 1;
                } else {
                    setChoiceState(15, cutsceneSpeed, isKeyJustPressed(16388), isKeyJustPressed(258), pressed, true);
                    return;
                }
        }

    }

    private static void setStage(int idx) {
        stageIndex = idx;
        introDone = 0;
        counterValues[15] = 0;
        switch (idx) {
            case 0:
                loadText(cameraX3, 200, 3);
                break;
            case 1:
                loadText(cameraX3, 240, 1);
        }

        inputState = 0;
    }

    /**
     * Adds an event to the event queue
     *
     * @param type type of the event
     * @param pParam event's parameter
     */
    private static void queueEvent(int type, int pParam) {
        // Each event takes two slots, so the 128-int queue holds at most 64 events; nothing here
        // wraps or bounds eventWritePos, and nothing shown resets the positions.
        eventQueue2[eventWritePos * 2] = type;
        eventQueue2[eventWritePos * 2 + 1] = pParam;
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
                Actor.eventType = eventQueue2[eventReadPos * 2];
                Actor.eventParam = eventQueue2[eventReadPos * 2 + 1];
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
        String text = messageTexts[index];
        textChars = text.toCharArray();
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
                    continue;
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
     * @param n5Pressed indicates if the key was pressed
     * @return the text state: 2 while revealing, 1 when a page is full, 0 when the text was closed
     */
    private static int advanceText(boolean n5Pressed) {
        if (!(n5Pressed)) {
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
        String text = messageTexts[idx];
        char[] chars = text.toCharArray();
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
        int q = 0;
        // The remainder test assumes a non-negative dividend; for a = -5, b = 2 the quotient is -2
        // and the remainder -1, giving -1, which rounds up as intended only by chance of
        // truncation toward zero. For a = 7, b = 2 the result is 3 + 1 = 4.
        q = a / b + (a % b == 0 ? 0 : 1);
        return q;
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
        int hitTest = -1;
        int entity_w = 0;
        int entity_h = 0;
        // Integer division truncates toward zero, so negative coordinates share tile 0 with the
        // first 16 positive ones; callers are expected to stay at or above 0.
        int offXTile = x / 16;
        int offYTile = y / 16;
        int hitValue = -1;
        switch (direction) {
            case 0:
                hitValue = y;
                entity_w = x;
                entity_h = y - maxValue;
                break;
            case 1:
                hitValue = x;
                entity_w = x + maxValue;
                entity_h = y;
                break;
            case 2:
                hitValue = y;
                entity_w = x;
                entity_h = y + maxValue;
                break;
            case 3:
                hitValue = x;
                entity_w = x - maxValue;
                entity_h = y;
                break;
        }

        int offXTileNew = entity_w / 16;
        int offYTileNew = entity_h / 16;
        // Only a move that crosses into another tile can hit a wall, so staying inside the current
        // 16 px tile returns maxValue without a lookup.
        if (offXTile != offXTileNew || offYTile != offYTileNew) {
            hitTest = tileIndexAt(entity_w, entity_h);
            if (hitTest < 0) {
                hitValue = maxValue;
            } else {
                switch (direction) {
                    case 0:
                        // The gap is measured to the bottom edge of the blocking tile: at y = 40
                        // moving up into tile row 1, the result is 40 - 32 = 8.
                        hitValue = y - (offYTileNew + 1) * 16;
                        break;
                    case 1:
                        // The -1 keeps the entity one pixel short of the blocking tile's left
                        // edge: x = 20 moving into tile column 2 gives 32 - 1 - 20 = 11.
                        hitValue = offXTileNew * 16 - 1 - x;
                        break;
                    case 2:
                        hitValue = offYTileNew * 16 - 1 - y;
                        break;
                    case 3:
                        hitValue = x - (offXTileNew + 1) * 16;
                }
            }
        } else {
            hitValue = maxValue;
        }

        return hitValue;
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
        return (left >= 0) && (left <= rectWidth) && (top >= 0) && (top <= rectHeight) ? true : false;
    }

}
