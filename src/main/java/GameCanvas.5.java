import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
    static Level stage;

    static Actor player = null;

    static Actor secondaryActor = null;
    static Actor actorZ = null;
    static Actor boss = null;

    static short battleFrame;

    static short keyState;
    static int battleTick;
    static int battleStep;
    static int battleResult;
    static int cursorY;
    static short cursorX;
    static short cameraVelocityX;
    static short cameraVelocityY;
    static short battleSpeed;
    static Unit focusSprite = null;
    static int gameMode = 0;
    static int activeUnitIndex = -1;
    static PoolNode debuffList = null;

    static PoolNode effectItems = null;

    static PoolNode bulletList = null;

    static PoolNode deadList = null;

    static byte[] saveBuffer;
    static Graphics screenGraphics = null;
    static int selectedSlot = -1;
    static int inputHeld = 0;
    static int inputPressed = 0;
    static Random random = new Random();
    static int focusIndex = -1;
    static int[] flagTable = new int[190];
    static Unit spriteSheet = null;
    static Unit[] partyMembers = null;

    static Unit background = null;
    static Unit[] playerUnits = null;
    static int[][][] mapLayouts;
    static int[][] unitTable2;
    static long lastFrameTime = startTime;
    static boolean dirty = false;
    static int[] actionQueue = new int[128];
    static int actionCount = 0;
    static int[] flagTable2 = null;
    static int currentMode = 0;
    static int previousMode = -1;
    static int enemyCount2;
    static int battlePhase = 0;
    static int dialogFlag = 0;
    static int actionTimer;
    static int clipMask = 0;
    static int clipShift = 0;
    static boolean turnReady;

    static int choiceCount;
    static boolean battleStarted = false;
    static int eventId = -1;

    static String[] messageTexts;

    /**
     * Edges are inclusive: rectangles that only touch (x + w == x2) still count as overlapping,
     * and so do zero-sized ones.
     */
    static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        boolean overlapX = false;
        boolean overlapY = false;
        if (x < x2) {
            overlapX = x + w < x2 ? false : true;
        } else if (x2 + w2 < x) {
            overlapX = false;
        } else {
            overlapX = true;
        }

        if (y < y2) {
            overlapY = y + h < y2 ? false : true;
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
        int c = 0;
        c = a / b;
        return c;
    }

    private static void drawUnitRow(Graphics g, int sx, int sy, int sdx, int sdy, Unit unit, int start, int count,
            int stride, int highlightIdx, int highlightOffset) {
        resetClip(g);
        for (int idx = 0; idx < count; ++idx) {
            int spriteId = start + idx * stride + (idx == highlightIdx ? highlightOffset : 0);
            unit.drawFrame(g, sx, sy, spriteId);
            sx += sdx;
            sy += sdy;
        }
    }

    private static void drawSpriteStrip(Graphics g, int spriteBase, int count, int sx, int sy, int sdx, int sdy,
            int highlightIdx) {
        for (int idx = 0; idx < count; ++idx) {
            if (highlightIdx == idx) {
                spriteSheet.drawFrame(g, sx, sy, spriteBase + idx * 2 + 1);
            } else {
                spriteSheet.drawFrame(g, sx, sy, spriteBase + idx * 2);
            }
            sx += sdx;
            sy += sdy;
        }
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The fill is inset by the frame thickness minus one pixel so it sits just under the frame
     * edges. A missing frame id leaves its size at -1, which widens the fill by one pixel per
     * side. Corners use cornerTL's size for all four corners.
     */
    private static void drawFramedPanel(Graphics g, int fillColorIdx, boolean useTile, int x, int y, int width,
            int height, int cornerTL, int cornerTR, int cornerBL, int cornerBR, int hfrmID, int vfrmID) {
        int i = -1;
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
            fillTiled(g, fillColorIdx, x + vfrmW - 1, y + hfrmH - 1, width - vfrmW * 2 + 2, height - hfrmH * 2 + 2);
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
        if (vfrmID >= 0) {
            cx = x;
            int offsetH = spriteSheet.moduleHeight(vfrmID);
            i = y + cornerH;
            while (i < height + y - offsetH) {
                spriteSheet.drawModule(g, vfrmID, cx, i, 0);
                spriteSheet.drawModule(g, vfrmID, cx + width - vfrmW, i, 2);
                i += offsetH;
            }
            spriteSheet.drawModule(g, vfrmID, cx, y + height - offsetH, 0);
            spriteSheet.drawModule(g, vfrmID, cx + width - vfrmW, y + height - offsetH, 2);
        }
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
        // The clip is restored to the full 240x320 screen that the other draw helpers also assume.
        g.setClip(0, 0, 240, 320);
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
        g.setClip(0, 0, 240, 320);
    }

    private static void drawRectOutline(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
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
        int text_len = 0;
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        if (showSign) {
            if (value > 0) {
                sb.insert(0, "+");
            }
        }
        char[] char_arr = sb.toString().toCharArray();
        int sx = x;
        int sy = y;
        int stx = 0;
        int charw = 0;
        text_len = char_arr.length;
        for (int i = 0; i < text_len; i++) {
            char chr = 0;
            // right-aligned numbers are laid out from the last character backwards
            chr = char_arr[justify != 0 && (justify & 4) == 0 ? text_len - 1 - i : i];
            stx = 0;
            if (chr == '+') {
                stx = startGlyph - 2;
            } else if (chr == '-') {
                stx = startGlyph - 1;
            } else {
                stx = startGlyph + (chr - '0');
            }
            charw = spriteSheet.moduleWidth(stx);
            // A nonzero justify without bit 4 means right alignment: x is the right edge, and each
            // glyph's width is subtracted before it is drawn.
            if (justify != 0 && (justify & 4) == 0) {
                sx -= charw;
                spriteSheet.drawModule(g, stx, sx, sy, 0);
                continue;
            } else {
                spriteSheet.drawModule(g, stx, sx, sy, 0);
                sx += charw;
                continue;
            }
        }
    }

    private static void drawHudFrame(Graphics g, int backTextId, int skipTextId, int textColor, int outlineColor) {
        drawOutlinedText(g, backTextId, 4, footerY, 20, textColor, outlineColor);

        drawOutlinedText(g, skipTextId, 236, footerY, 24, textColor, outlineColor);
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
     * computed, then current values attrs[3] and attrs[5] are set to their maxima attrs[4] and
     * attrs[6].
     */
    private static void initUnitGroups() {
        for (int g = 0; g < 6; ++g) {
            partyMembers[g].attrs[12] = 0;
            for (int s = 14; s <= 19; ++s) {
                partyMembers[g].attrs[s] = -1;
            }

            computeUnitStats(g);
            partyMembers[g].attrs[1] = 0;
            partyMembers[g].attrs[3] = partyMembers[g].attrs[4];
            partyMembers[g].attrs[5] = partyMembers[g].attrs[6];
            partyMembers[g].attrs[20] = 0;
            partyMembers[g].props[3] = (short) g;
        }
    }

    /**
     * Skills are granted from rows 0..rank-1 of the member's layout. Negative ids are skipped, and
     * skills already held are not added again, so repeated calls are harmless.
     */
    private static void applyGroup(int groupInd, boolean showEvent) {
        Unit u = partyMembers[groupInd];

        int rank = u.attrs[12];
        for (int s = 0; s < rank; ++s) {
            int skillID = mapLayouts[groupInd][s][0];
            if (skillID < 0) {
                continue;
            }

            if (!u.hasSkill(skillID)) {
                u.addSkill(skillID, 1);
                if (showEvent) {
                    applyTrigger(3, groupInd, skillID, 0);
                }
            }
        }
    }

    private static void computeUnitStats(int groupInd) {
        Unit u = partyMembers[groupInd];
        int rank = partyMembers[groupInd].attrs[12];
        int[] bonus = new int[8];
        // Each equipped item holds up to four (attribute, amount) pairs at columns 1..8. An
        // attribute id of 0 means an empty pair, and ids must be in 0..7 to fit bonus.
        for (int eq = 14; eq <= 19; ++eq) {
            int itemId = partyMembers[groupInd].attrs[eq];
            if (itemId >= 0) {
                for (int attrId = 1; attrId <= 7; attrId += 2) {
                    if (unitTable2[itemId][attrId] != 0) {
                        bonus[unitTable2[itemId][attrId]] += unitTable2[itemId][attrId + 1];
                    }
                }
            }
        }

        u.attrs[0] = mapLayouts[groupInd][rank][3];

        // attrs[2] reads the next rank's value from column 3, and becomes 0 at the last rank.
        u.attrs[2] = rank + 1 < mapLayouts[groupInd].length ? mapLayouts[groupInd][rank + 1][3] : 0;
        u.attrs[4] = mapLayouts[groupInd][rank][4] + bonus[4];
        u.attrs[6] = mapLayouts[groupInd][rank][5] + bonus[5];
        u.attrs[7] = mapLayouts[groupInd][rank][6] + bonus[1];
        u.attrs[8] = mapLayouts[groupInd][rank][7] + bonus[2];
        u.attrs[9] = mapLayouts[groupInd][rank][8] + bonus[3];
        u.attrs[11] = mapLayouts[groupInd][rank][10] + bonus[7];
        u.attrs[10] = mapLayouts[groupInd][rank][9] + bonus[6];
        u.attrs[13] = mapLayouts[groupInd][rank][11];
        u.attrs[26] = mapLayouts[groupInd][rank][12];

        // Current values are clamped after maxima are recomputed, so unequipping gear cannot leave
        // them above the new maximum.
        u.attrs[3] = Math.min(u.attrs[3], u.attrs[4]);
        u.attrs[5] = Math.min(u.attrs[5], u.attrs[6]);
    }

    /**
     * actionQueue holds (key, count) pairs, so at most 64 distinct keys fit. A repeated key adds
     * to its existing count.
     */
    private static void addCount(int key, int count) {
        boolean found = false;
        for (int idx = 0; idx < actionCount; ++idx) {
            if (actionQueue[idx << 1] == key) {
                actionQueue[(idx << 1) + 1] += count;
                found = true;
                break;
            }
        }

        if (!found) {
            actionQueue[actionCount << 1] = key;
            actionQueue[(actionCount << 1) + 1] = count;
            ++actionCount;
        }
    }

    private static void setDialogParams(int a, int b, int c) {
        flagTable2[2] = a;
        flagTable2[0] = b;
        flagTable2[1] = c;
        flagTable2[3] = 1;
        dialogFlag = 0;

        setNextPhase((byte) 2);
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
        for (int i = 0; i < enemyCount2; ++i) {
            playerUnits[i].update();
        }

        background.update();
        turnReady = isTurnReady();

        // Masks are reset every update, and some modes narrow them. A pending dirty flag later
        // forces the low three bits of clipShift back on.
        clipMask = 255;
        clipShift = 15;

        actionTimer = 0;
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
                handleUnitInput(boss);
                break;
            case 4:
                runBullets();
                clipMask &= ~4;
                clipShift = 7;
                break;
            case 5:
                runDebuffs();
                break;
            case 6:
                runDeaths();
                break;
            case 7:
                resolveStage();
                break;
            case 8:
                releaseResources2();
                break;
            case 10:
                runTurnEnd();
                break;
            case 11:
                closeScreen();
                break;
            case 12:
                runOutcome();
                break;
            case 13:
                clipShift = 7;
                clipMask &= ~4;
                runEffects();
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
        Actor.changed = false;

        if (dirty) {
            dirty = false;
            clipShift |= 7;
        }
    }

    /**
     * Level.done is set before stage.update(), and the stage can clear it to stay open. The mode
     * switches only once it stays true, after the sprites are refreshed and the stage released.
     */
    private static void closeScreen() {
        Level.done = true;
        stage.update();

        if (Level.done) {
            refreshSprites();
            stage.release();
            stage = null;

            setMode(Level.nextMode);

            flagTable2[3] = 1;
        }
    }

    /**
     * A stage resolves only once isTurnReady reported true; until then the mode stays 7 and this
     * runs again next update. Both flags start true and are cleared by any unit that breaks the
     * rule, so an empty roster counts as a win.
     */
    private static void resolveStage() {
        boolean flag = true;
        boolean flag1 = true;
        boolean needAmbush = false;
        if (turnReady) {
            for (int i = 0; i < enemyCount2; i++) {
                Unit spr = playerUnits[i];

                // Bit 0 of attrs[21] marks a unit as down. A side-1 unit that is down has props[1]
                // zeroed; any side-1 unit still up means the win branch is not taken.
                if (spr.attrs[20] == 1) {
                    if ((spr.attrs[21] & 1) != 0) {
                        spr.props[1] = 0;
                    } else {
                        flag = false;
                    }
                } else if (spr.attrs[20] == 0) {
                    // Any side-0 unit that is still up keeps flag1 false, so the defeat branch
                    // needs every side-0 unit down.
                    if ((spr.attrs[21] & 1) == 0) {
                        flag1 = false;
                    }
                }
            }

            if (flag) {
                battlePhase = 0;
                finishBattle();
                // flagTable[14] is set to 1 as soon as this event fires, so the ambush can trigger
                // at most once per flag table.
                if (flagTable[14] == 0) {
                    for (int i = 0; i < 6; i++) {
                        if (partyMembers[i].props[13] == 1 &&
                                (partyMembers[i].attrs[21] & 1) == 0 && flagTable[3] == 20) {
                            if (partyMembers[i].attrs[12] >= flagTable[3] - 1) {
                                needAmbush = true;
                            }
                        }
                    }
                }

                if (needAmbush) {
                    flagTable[14] = 1;
                    // The previous Actor is released before a new one is created so only one Actor
                    // is held in player at a time.
                    if (null != player) {
                        player.release();
                        player = null;
                    }
                    battleStarted = true;
                    player = Actor.create();
                    choiceCount = 3;
                    player.load(36);
                    player.active = true;
                    // messageId is derived from choiceCount: 1018 + 3 = 1021 here, and 1018 + 8 =
                    // 1026 in the defeat branch below.
                    player.messageId = 1018 + choiceCount;
                    eventId = 1045;

                    player.start();

                    prepareSms();
                    setMode(15);
                } else {
                    setMode(4);
                }
                return;
            } else if (flag1) {
                // When flagTable2[1] is 1, a defeat ends the battle directly with battlePhase 1
                // instead of opening the choice in mode 14.
                if (flagTable2[1] == 1) {
                    battlePhase = 1;
                    finishBattle();
                    setMode(4);
                    return;
                }

                if (null != player) {
                    player.release();
                    player = null;
                }

                player = Actor.create();
                choiceCount = 8;
                player.load(36);
                player.active = true;
                player.messageId = 1018 + choiceCount;

                player.start();

                prepareSms();
                setMode(14);
                return;
            } else {
                // Neither side is fully down, so play continues in mode 12.
                setMode(12);
            }
        }
    }
}
