import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
    static Mobile currentMobile;
    static ScriptMachine script = null;
    static ScriptMachine pendingScript = null;
    static ScriptMachine eventScript = null;
    static ScriptMachine backgroundScript = null;
    static int flashCount;
    static int flashTimer;
    static int flashColor;
    static int flashDelay;
    static short cameraX;
    static short cameraY;
    static int fadeFromColor;
    static int fadeToColor;
    static int fadeStep;
    static int fadeLevel;
    static Actor targetActor = null;
    static Actor playerActor = null;
    static Overlay overlay = null;
    static byte[] keyStates;
    static byte[] keyCounters;
    static int[] spawnPoint = new int[4];
    static int[] counterValues = new int[16];
    static int[] counterLimits = new int[16];
    static byte[] counterModes = new byte[16];
    static int questStep = 0;
    static int[] scriptPositions = null;
    static int[] scriptStates = null;
    static int[] scriptWaitTargets = null;
    static int[] scriptWaitValues = null;
    static int[] scriptWaitExtras = null;
    static int[] scriptBases = null;
    static short[] scriptCode = null;
    static int scrollOffsetX = 0;
    static int scrollOffsetY = 0;
    static int layerCount = 0;
    static int mapWidth;
    static int mapHeight;
    static boolean fullRedraw;
    static Image backBuffer;
    static Graphics backGraphics;
    static Image[] tileImages;
    static int[] tilesetColumns;
    static short[][] tileMap;
    static byte[][] tileTransforms;
    static int collisionLayer = -1;
    static int bufferWidth = 0;
    static int bufferHeight = 0;
    static int viewHeight = 0;
    static int viewTop = 0;
    static int chapterIndex = -1;
    static int[] gameVars = new int[190];
    static Actor[] actors = null;
    static Image[] actorImages = null;
    static boolean[] preloadFlags = null;
    static Actor uiSprite = null;
    static Actor hudSprite = null;
    static int drawCount = 0;
    static Actor[] drawList = new Actor[256];
    static Actor[] partyActors = null;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 240;
    static int clipHeight = 320;
    static int drawnLeft;
    static int drawnRight;
    static int drawnTop;
    static int drawnBottom;
    static boolean topLayerEnabled = true;
    static String packName;
    static int[] packSizes;
    static int packCount;
    static DataInputStream packStream;
    static long packPosition = 0L;
    static boolean bannerVisible;
    static int bannerTimer;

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
        int right = left + 15 + 0;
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
        int endX = (cameraX + 240) % bufferWidth;
        int endY = (cameraY + viewHeight) % bufferHeight;
        // If the view's end lies past its start inside the buffer, the view does not wrap on that
        // axis. Otherwise the image is drawn in two or four pieces, and each piece is placed at
        // the screen offset where the wrap happens.
        if (endX > srcX) {
            if (endY > srcY) {
                blitBuffer(graphics, srcX, srcY, 240, viewHeight, 0, viewTop);
                return;
            }
            // The rows from srcY to the buffer bottom fill the top of the view, and the first endY
            // buffer rows fill the remainder below.
            blitBuffer(graphics, srcX, srcY, 240, viewHeight - endY, 0, viewTop);
            blitBuffer(graphics, srcX, 0, 240, endY, 0, viewTop + viewHeight - endY);
            return;
        }
        if (endY > srcY) {
            blitBuffer(graphics, srcX, srcY, 240 - endX, viewHeight, 0, viewTop);
            blitBuffer(graphics, 0, srcY, endX, viewHeight, 240 - endX, viewTop);
            return;
        }
        blitBuffer(graphics, srcX, srcY, 240 - endX, viewHeight - endY, 0, viewTop);
        blitBuffer(graphics, srcX, 0, 240 - endX, endY, 0, viewTop + viewHeight - endY);
        blitBuffer(graphics, 0, srcY, endX, viewHeight - endY, 240 - endX, viewTop);
        blitBuffer(graphics, 0, 0, endX, endY, 240 - endX, viewTop + viewHeight - endY);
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
        int right = ceilDiv(cameraX + 240, 16);
        int bottom = ceilDiv(cameraY + 320, 16);
        if (topLayerEnabled) {
            for (int row = top; row <= bottom; row++) {
                int y = row * 16 - cameraY + 0;
                for (int column = left; column <= right; column++) {
                    int index;
                    if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                        index = row * mapWidth + column;
                    } else {
                        index = -1;
                    }
                    // Negative tile values mean empty cells. Cells outside the map get index -1
                    // and are skipped.
                    if (index >= 0 && tileMap[layerCount - 2][index] >= 0) {
                        int x = column * 16 - cameraX - 0;
                        // two transform bits per tile, four tiles per byte
                        int transform = tileTransforms[layerCount - 2][index / 4] >> (3 - index % 4) * 2 & 3;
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
        graphics.setClip(0, 0, 240, 320);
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
                if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                    index = row * mapWidth + column;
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
                            int transform = tileTransforms[layer][index / 4] >> (3 - index % 4) * 2 & 3;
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
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
    }

    private static int tileAt(int x, int y) {
        int column = floorDiv(x, 16);
        int row;
        int index;
        // Only the upper bound is checked, so negative coordinates can produce a negative index. A
        // column past the map width wraps onto the next row rather than returning -1.
        if ((index = (row = floorDiv(y, 16)) * mapWidth + column) < tileMap[collisionLayer].length) {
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
        if (column + dx >= 0 && row + dy >= 0 && column + dx < mapWidth && row + dy < mapHeight && column >= 0
                && column < mapWidth && row >= 0 && row < mapHeight) {
            return (row + dy) * mapWidth + column + dx;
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
        int cornerIndex;
        // The corner is found without bounds checks, but an index outside the array reads as free.
        // A corner column off the map edge wraps onto the adjacent row.
        if (collisionTile(cornerIndex = cornerRow * mapWidth + cornerColumn) >= 0) {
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
                secondX = x + 0;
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
                firstY = y + 0;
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
        int width = mapWidth * 16;
        int height = mapHeight * 16;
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
        targetActor = null;
        playerActor = null;
        drawCount = 0;
        // The back buffer is dropped here, so it must be rebuilt before the next background draw.
        backBuffer = null;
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
        if (null != actorImages) {
            for (int i = 0; i < actorImages.length; i++) {
                if (null != actorImages[i]) {
                    actorImages[i] = null;
                }
            }
        }
    }

    private static void resetLevel() {
        changeState(1);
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
        // Six party members are assumed, so partyActors must hold at least six entries.
        for (int i = 0; i < 6; i++) {
            partyActors[i].frozen = false;
            partyActors[i].visible = true;
        }
        cameraX = 0;
        cameraY = 0;
        partyActors[0].setPosition(spawnPoint[0], spawnPoint[1]);
        partyActors[0].setDirection(spawnPoint[3]);
        partyActors[0].facing = spawnPoint[3];
        bindCamera(2, 0, 0, partyActors[0], 0);
        centerCamera();
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    private static void drawWorld(Graphics graphics) {
        drawBackground(graphics);
        drawLowerLayer(graphics);
        drawActors(graphics);
        drawTopLayer(graphics);
        drawEffects(graphics);
        // One flash frame is shown for every flashDelay + 1 frames until flashCount reaches 0. The
        // return only skips the timer increment.
        if (flashCount > 0) {
            if (flashTimer >= flashDelay) {
                fillArea(graphics, flashColor, 0, 0, 240, 320);
                flashCount--;
                flashTimer = 0;
                return;
            }
            flashTimer++;
        }
    }

    private static void drawHud(Graphics graphics) {
        if (counterModes[0] == 1 || counterModes[0] == 3) {
            drawString(graphics, new StringBuffer().append("").append(counterValues[0]).append("/").append(counterLimits[0]).toString(), 237, 3, 24,
                    65280, -16777216);
        }
        if (bannerVisible && bannerTimer > 0) {
            drawPanel(graphics, -15452590, false, 0, 0, 120, ScreenLayout.BANNER_HEIGHT, 35, 35, 35, 35, 226, 225);
            drawText(graphics, chapterIndex + 949, 60, 5, 17, -1, 0);
            bannerTimer--;
        }
        if (playerActor != null && playerActor.active) {
            if (gameVars[188] == 1) {
                uiSprite.drawAt(graphics, 0, 0);
            }
            if (gameVars[2] > 0) {
                hudSprite.drawState(graphics, 120, 315, 0);
                return;
            }
            hudSprite.drawState(graphics, 120, 315, 1);
        }
    }

    private static void markPreloads() {
        preloadFlags[62] = true;
        for (int i = 0; i <= 5; i++) {
            preloadFlags[i] = true;
        }
        preloadFlags[6] = true;
        preloadFlags[56] = true;
    }

    private static void resetProgress() {
        chapterIndex = 46;
        if (gameVars != null) {
            // Items are granted from vars 2 and 5 before vars 16 and above are cleared. Vars below
            // 16 are kept.
            if (gameVars[2] == 1) {
                grantItem(11, 4, 1);
            }
            if (gameVars[5] == 1) {
                grantItem(12, 4, 1);
            }
            for (int i = 16; i < gameVars.length; i++) {
                gameVars[i] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            spawnPoint[i] = 0;
        }
        questStep = 0;
        bannerVisible = false;
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                setMemberJoined(i, 1);
                setMemberShown(i, 1);
            } else {
                setMemberJoined(i, 0);
                setMemberShown(i, 0);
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

    private static void addToDrawList(Actor actor) {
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
            if (compareOrder(drawList[i].params[5], drawList[i].order, drawList[low].params[5], drawList[low].order) == -1) {
                last++;
                swapDrawList(last, i);
            }
        }
        swapDrawList(low, last);
        sortDrawList(low, last - 1);
        sortDrawList(last + 1, high);
    }

    private static void swapDrawList(int first, int second) {
        Actor actor = drawList[first];
        drawList[first] = drawList[second];
        drawList[second] = actor;
    }

    // Opens a resource pack: an entry count, then each entry's size as a 7-bit varint.
    // Slot 0 of the size table holds the header length.
    private static void openPack(String name) {
        int headerSize = 0;
        packPosition = 0L;
        try {
            packStream = new DataInputStream("".getClass().getResourceAsStream(name));
            // The entry count is read as a signed byte, so a pack can hold at most 127 entries.
            packCount = packStream.readByte();
            packPosition += 1L;
            headerSize++;
            packSizes = new int[packCount + 1];
            for (int entry = 0; entry < packCount; entry++) {
                int shift = 0;
                int value;
                do {
                    value = packStream.readUnsignedByte() & 0xff;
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
            packStream.read(data);
            packPosition += (long) size;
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
            offset += (long) packSizes[i];
        }
        try {
            if (offset != packPosition) {
                if (offset - packPosition > 0L) {
                    packStream.skip(offset - packPosition);
                    packPosition += offset - packPosition;
                } else {
                    // The stream cannot rewind, so it is reopened. openPack resets packPosition to
                    // the header end before the skip.
                    closePack();
                    openPack(packName);
                    // skip may move fewer bytes than asked, but the position is set as if it moved
                    // them all.
                    packStream.skip(offset - packPosition);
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
            packStream.close();
            packStream = null;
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
        int stepX = uiSprite.getFrameWidth(frame);
        int stepY = uiSprite.getFrameHeight(frame);
        // The last frame in each row and column may overhang the area and is cut off by the clip.
        // A frame size of 0 would loop forever.
        for (; height > y - startY; y += stepY) {
            for (; width > x - startX; x += stepX) {
                uiSprite.drawFrame(graphics, frame, x, y, 0);
            }
            x = startX;
        }
        graphics.setClip(0, 0, 240, 320);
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
        int start = scriptBases[script] + position;
        int length = scriptLength(script);
        int end = scriptBases[script] + length;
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
}
