import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite of one animation set: a field actor (party member or NPC with its scripted
 * movement and wandering), the player-steered actor, a battler with its stats, effect counters
 * and skill list, or a plain sheet the canvas draws modules and frames from.
 */
public class Unit {

    // Animation sets, indexed by set id 0..97 and filled by GameCanvas.readSpriteSet.
    /** Per set: x, y, w, h of each module (a region of the set's image). */
    static short[][] moduleRects;
    /** Per set: start of each frame's parts in framePartData, one more entry than frames. */
    static short[][] framePartOffsets;
    /** Per set: frame parts, 4 shorts each: module, dx, dy, transform. */
    static short[][] framePartData;
    /** Per set: first step of each action, one more entry than actions. */
    static short[][] actionStepStarts;
    /** Per set: frame index of each action step. */
    static byte[][] stepFrames;
    /** Per set: duration of each action step in update() ticks. */
    static byte[][] stepDurations;
    /** Per set: dx, dy of each action step. */
    static byte[][] stepDeltas;

    /** Field actions are FACING_ACTION + facing: 19..22 stand, 23..26 walk, 27..30 fly (up, right, down, left). */
    private static final int FACING_ACTION = 19;
    /** Key masks: arrow key or its digit (2, 8, 4, 6). */
    private static final int KEY_UP = 258;
    private static final int KEY_DOWN = 16388;
    private static final int KEY_LEFT = 1032;
    private static final int KEY_RIGHT = 4112;
    /** Pixels per update of the steered actor, on foot and flying. */
    private static final int WALK_SPEED = 4;
    private static final int FLY_SPEED = 6;
    /** Step of an NPC whose velocity is 0 on the axis it walks along. */
    private static final int NPC_SPEED = 2;
    /** Ticks a wandering NPC keeps its choice when attributes[8] gives none. */
    private static final int WANDER_TICKS = 20;

    /**
     * One generator serves every wandering NPC, so their choices interleave in update order.
     */
    private static final Random random = new Random();
    /**
     * Scratch output of frameBox, shared by all units; read it right after frameBox returns true,
     * because the next call overwrites it.
     */
    private static final int[] box = new int[4];

    /** Animation set of this unit. */
    private int set;
    private Image image;
    /** Current action (-1 none), its current step and the ticks spent on that step. */
    private int action = -1;
    private int step;
    private int tick;
    /** The last step of the action completed during the latest advance. */
    private boolean ended;
    /** Facing the shown field action belongs to (-1 none). */
    private int poseFacing = -1;
    /** Wandering: ticks left of the current choice and its direction (-1 rest). */
    private int aiTimer;
    private int aiDir = -1;

    int imageId;
    int defaultImageId;
    /** NPC type from the scene data: 65 chest, 9 not drawn. */
    int type;

    short posX;
    short posY;
    /** Destination of a scripted walk (state 2) and anchor of wandering (state 4). */
    int startX;
    int startY;
    /** Position before the latest AI step. */
    int lastX;
    int lastY;
    short velX;
    short velY;
    short rangeX;
    short rangeY;
    /** Battle HP bar and cursor anchors. */
    int drawX;
    int drawY;
    int homeX;
    int homeY;
    /** Draw-sort key after attributes[5]; follows posY. */
    int order;
    /** Size of frame 0 (portraits). */
    int width;
    int height;
    /** Collision box x, y, w, h relative to the position. */
    short[] bounds = new short[4];
    /**
     * Script state: [0] AI state (0 idle, 1 busy until its action ends, 2 walk to start, 4 wander),
     * [1] shown, [2] ground shadow, [3] portrait, [4] camera, [5] layer (10 flying), [6] marked,
     * [7] wander mode (1 random, 2 patrol), [8] wander ticks, [10] balloon ticks, [11] balloon action.
     */
    short[] attributes = new short[14];
    int[] stats = new int[28];
    /** Battle effects: 26..43 timed effects, 8..25 the live values derived from them. */
    int[] effects = new int[44];
    /** Sentinel head of the skill list (key skill id, value level). */
    PoolNode skillList;
    /** (id, amount) pairs: goods of a shop, contents of a chest. */
    short[] pairs;
    int pairCount;
    int pendingOffset;
    /** (id, amount) list of the unit's scene entry; reset() makes it the pairs. */
    short[] scenePairs;

    /** 0-3 up, right, down, left; +4 walking, +8 flying. */
    int facing;
    /** Persistent action set by the scripts (saved with the scene). */
    int sceneAction;
    boolean looping = true;
    boolean finished;
    boolean active = true;
    boolean visible = true;
    boolean frozen;
    boolean controlled;
    /** An overlay whose action was set by a script; it is shown until it runs out. */
    boolean locked;
    Unit target;
    /** Balloon drawn over the unit. */
    Unit balloon;

    Unit(int anim, int imageIndex, int npcType) {
        set = anim;
        imageId = imageIndex;
        defaultImageId = imageIndex;
        type = npcType;
        attributes[1] = 1;
        measure();
    }

    /** As above with its image; play starts action 0 at once. */
    Unit(int anim, int imageIndex, int npcType, Image img, boolean play) {
        this(anim, imageIndex, npcType);
        setImage(img);
        if (play) {
            setAnimation(0);
        }
    }

    // ----- animation tables

    private int actionCount() {
        // Any missing table gives 0 actions, so hasAction, currentFrame and drawing all turn into
        // no-ops for this set.
        if (actionStepStarts == null || set < 0 || set >= actionStepStarts.length || actionStepStarts[set] == null
                || stepFrames == null || stepFrames[set] == null || stepDurations == null || stepDurations[set] == null) {
            return 0;
        }
        // The table ends with the end marker of the last action, so starts {0, 3, 5} hold 2
        // actions.
        return actionStepStarts[set].length - 1;
    }

    private boolean hasAction(int a) {
        if (a < 0 || a >= actionCount()) {
            return false;
        }
        // Action a covers steps start[a]..start[a+1]-1; with starts {0, 3, 5}, action 1 is steps 3
        // and 4. An empty or reversed range is no action.
        int end = actionStepStarts[set][a + 1];
        return end > actionStepStarts[set][a] && actionStepStarts[set][a] >= 0 && end <= stepFrames[set].length
                && end <= stepDurations[set].length;
    }

    /** dx (i 0) or dy (i 1) of the current step. */
    private int stepOffset(int i) {
        byte[] deltas = stepDeltas == null ? null : stepDeltas[set];
        // Two deltas per step, so dy (i 1) of step 3 sits at index 7. Missing deltas read as 0.
        int k = (step << 1) + i;
        return deltas != null && k < deltas.length ? deltas[k] : 0;
    }

    private boolean hasFrame(int f) {
        // f + 1 must be in range too, because the end of frame f is the start entry of frame f +
        // 1.
        return framePartOffsets != null && set >= 0 && set < framePartOffsets.length && framePartOffsets[set] != null
                && framePartData != null && framePartData[set] != null && f >= 0 && f + 1 < framePartOffsets[set].length;
    }

    private boolean hasModule(int m) {
        // Four shorts per module, so module 2 needs index 11 (its height) to exist.
        return moduleRects != null && set >= 0 && set < moduleRects.length && moduleRects[set] != null && m >= 0
                && (m << 2) + 3 < moduleRects[set].length;
    }

    /** Box of frame f (left, top, right, bottom from its origin) into box; false when it has no module. */
    private boolean frameBox(int f) {
        if (!hasFrame(f)) {
            return false;
        }
        boolean any = false;
        short[] parts = framePartData[set];
        // Clipped so that p + 3 stays inside the array when the last part is cut short.
        int end = Math.min(framePartOffsets[set][f + 1], parts.length - 3);
        for (int p = framePartOffsets[set][f]; p < end; p += 4) {
            if (!hasModule(parts[p])) {
                continue;
            }
            int l = parts[p + 1];
            int t = parts[p + 2];
            int r = l + moduleWidth(parts[p]);
            int b = t + moduleHeight(parts[p]);
            // The first module seeds all four sides. When no module is valid, box keeps stale
            // values, which is why the caller must check the return.
            if (!any || l < box[0]) box[0] = l;
            if (!any || t < box[1]) box[1] = t;
            if (!any || r > box[2]) box[2] = r;
            if (!any || b > box[3]) box[3] = b;
            any = true;
        }
        return any;
    }

    /** Takes width and height from frame 0, or from the image when the set has no frames. */
    private void measure() {
        if (frameBox(0)) {
            // Parts at left -8 (16 wide) and left 4 (12 wide) span -8..16, so the width is 24.
            width = box[2] - box[0];
            height = box[3] - box[1];
        } else if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    /** Frame shown by the current step, or -1. */
    private int currentFrame() {
        if (!hasAction(action)) {
            return -1;
        }
        // Read unsigned, so frame indices 128..255 stay positive.
        return stepFrames[set][step] & 0xff;
    }

    // ----- animation

    /** Selects action a of the set and restarts it. */
    void setAnimation(int a) {
        select(a);
    }

    private void select(int a) {
        action = a;
        tick = 0;
        ended = false;
        finished = false;
        // An unknown action leaves step 0; updateFrame then reports it ended on every tick.
        step = hasAction(a) ? actionStepStarts[set][a] : 0;
    }

    /** Advances the current action by one tick; the animation part of update(). */
    void updateFrame() {
        // Cleared on every tick, so ended is true only on the tick that completes the action,
        // except for a finished one-shot, which reports it every tick.
        ended = false;
        if (!hasAction(action)) {
            ended = true;
            if (!looping) {
                finished = true;
            }
            return;
        }
        int first = actionStepStarts[set][action];
        int last = actionStepStarts[set][action + 1] - 1;
        // Set or action changed under the current step: restart at the action's first step.
        if (step < first || step > last) {
            step = first;
            tick = 0;
        }
        if (finished && !looping) {
            ended = true;
            return;
        }
        // A duration of 0 counts as 1. With a duration of 3, the step shows for 3 calls and moves
        // on during the third.
        int duration = Math.max(1, stepDurations[set][step] & 0xff);
        if (++tick < duration) {
            return;
        }
        if (step < last) {
            step++;
            tick = 0;
            return;
        }
        ended = true;
        if (looping) {
            step = first;
            tick = 0;
        } else {
            // Holds the last step: the next calls return at the finished check above without
            // moving.
            tick = duration;
            finished = true;
        }
    }

    /** Animation, script state and balloon of one frame. */
    void update() {
        // Frozen also stops the balloon countdown and the AI state.
        if (frozen) {
            return;
        }
        updateFrame();
        order = posY;
        // State 1 lasts until the current action completes once. With looping on, that is the end
        // of its first pass.
        switch (attributes[0]) {
            case 1:
                if (ended) {
                    attributes[0] = 0;
                }
                break;
            case 2:
                walkToStart();
                break;
            case 4:
                // No wandering while a script or player steers this unit, or while the steered
                // actor has it as target.
                if (!controlled && (GameCanvas.controlActor == null || GameCanvas.controlActor.target != this)) {
                    wander();
                }
                break;
        }
        if (balloon != null && balloon.locked) {
            balloon.updateFrame();
            // A balloon ends at once on a negative attributes[11], after attributes[10] ticks when
            // that is positive, else when its own action ends.
            if (attributes[11] < 0) {
                balloon.locked = false;
            } else if (attributes[10] > 0) {
                if (--attributes[10] == 0) {
                    balloon.locked = false;
                }
            } else if (balloon.ended) {
                balloon.locked = false;
            }
        }
    }

    // ----- drawing

    /** Draws module m of the set's image with its top-left corner at x, y. */
    void drawModule(Graphics g, int m, int x, int y, int transform) {
        Image img = image;
        // Without its own image the unit draws from the canvas image cache by imageId.
        if (img == null && GameCanvas.imageCache != null && imageId >= 0 && imageId < GameCanvas.imageCache.length) {
            img = GameCanvas.imageCache[imageId];
        }
        if (img == null || !hasModule(m)) {
            return;
        }
        short[] r = moduleRects[set];
        int i = m << 2;
        int sx = r[i];
        int sy = r[i + 1];
        int w = r[i + 2];
        int h = r[i + 3];
        // drawRegion throws for a region outside the source image, so such a module is skipped.
        if (w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        int t;
        // Part transforms: 1 flips vertically (mirror plus 180°), 2 mirrors, 3 turns 180°,
        // anything else none.
        switch (transform) {
            case 1:
                t = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 2:
                t = Sprite.TRANS_MIRROR;
                break;
            case 3:
                t = Sprite.TRANS_ROT180;
                break;
            default:
                t = Sprite.TRANS_NONE;
        }
        // The anchor places the transformed region by its top-left corner, so part offsets are not
        // mirrored with it.
        g.drawRegion(img, sx, sy, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    int moduleWidth(int m) {
        return hasModule(m) ? moduleRects[set][(m << 2) + 2] : 0;
    }

    int moduleHeight(int m) {
        return hasModule(m) ? moduleRects[set][(m << 2) + 3] : 0;
    }

    /** Draws every part of frame f at x, y plus its offset. */
    void drawFrameAt(Graphics g, int x, int y, int f) {
        if (!hasFrame(f)) {
            return;
        }
        short[] parts = framePartData[set];
        int end = Math.min(framePartOffsets[set][f + 1], parts.length - 3);
        for (int p = framePartOffsets[set][f]; p < end; p += 4) {
            drawModule(g, parts[p], x + parts[p + 1], y + parts[p + 2], parts[p + 3]);
        }
    }

    /** Draws the current step at the position minus the camera. */
    void drawAt(Graphics g, int camX, int camY) {
        int f = currentFrame();
        if (!visible || !active || f < 0) {
            return;
        }
        drawFrameAt(g, posX - camX + stepOffset(0), posY - camY + stepOffset(1), f);
    }

    /** Draws the balloon over the unit while a script shows it. */
    void drawOverlay(Graphics g, int camX, int camY) {
        if (balloon != null && balloon.locked) {
            // Follows the owner each frame. setPosition also resets the balloon's anchors.
            balloon.setPosition(posX, posY);
            balloon.drawAt(g, camX, camY);
        }
    }

    /** Whether the current frame overlaps the w x h view at the camera. */
    boolean isVisible(int camX, int camY, int w, int h) {
        int f = currentFrame();
        if (f < 0 || !frameBox(f)) {
            return false;
        }
        int x = posX - camX + stepOffset(0);
        int y = posY - camY + stepOffset(1);
        // The box holds edges, which are turned into width and height for the overlap test.
        return GameCanvas.rectsOverlap(x + box[0], y + box[1], box[2] - box[0], box[3] - box[1], 0, 0, w, h);
    }

    // ----- position and pose

    /** Moves to x, y; the battle anchors and the sort key follow. */
    void setPosition(int x, int y) {
        // Stored as short, so coordinates outside -32768..32767 wrap.
        posX = (short) x;
        posY = (short) y;
        // Battle anchors move too, so a battler moved this way gets a new home.
        drawX = x;
        drawY = y;
        homeX = x;
        homeY = y;
        order = y;
    }

    void move(int dx, int dy) {
        setPosition(posX + dx, posY + dy);
    }

    /** Stands facing dir. */
    void setDirection(int dir) {
        setPose(dir, 0);
    }

    /** Turns toward x, y in the given mode (0 stand, 1 walk, 2 fly). */
    void alignTo(int x, int y, int mode) {
        int dir = GameCanvas.directionTo(posX, posY, x, y);
        if (dir >= 0) {
            setPose(dir, mode);
        }
    }

    /** Facing dir in the given mode (0 stand, 1 walk, 2 fly) with its field action (script command 55). */
    void setPose(int dir, int mode) {
        // dir is taken modulo 4 and mode is clamped to 0..2. For example, dir 5 with mode 3 gives
        // 1 + 8 = 9, flying right, action 28.
        facing = (dir & 3) + (Math.max(0, Math.min(2, mode)) << 2);
        showFacing();
    }

    /**
     * Shows the field action of facing, else the standing one; a set without either keeps its
     * action (action 0 when it shows none).
     */
    private void showFacing() {
        int a = FACING_ACTION + facing;
        if (!hasAction(a)) {
            a = FACING_ACTION + (facing & 3);
        }
        if (!hasAction(a) && !hasAction(action)) {
            a = 0;
        }
        // Already showing it: no restart, so a walk cycle keeps its step across repeated calls.
        if (a != action && hasAction(a)) {
            select(a);
            looping = true;
        }
        // Recorded even when nothing changed, so handleControl does not retry every tick.
        poseFacing = facing;
    }

    // ----- attributes and images

    void setAttribute(int index, int value) {
        if (index >= 0 && index < attributes.length) {
            attributes[index] = (short) value;
        }
    }

    /** Field item on the leader: sets the attribute the item names, for the scene scripts to see. */
    void applyItem(int index, int value) {
        setAttribute(index, value);
    }

    void setImage(Image img) {
        image = img;
        // Only an unmeasured unit takes its size from the new image.
        if (width == 0 && height == 0) {
            measure();
        }
    }

    /** Drops the image, the balloon's too. */
    void release() {
        image = null;
        if (balloon != null) {
            balloon.image = null;
        }
    }

    /**
     * Start of a scene: shown, idle, anchored where it stands, playing its own action, holding the
     * (id, amount) list of its scene entry as its goods.
     */
    void reset() {
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = 0;
        }
        attributes[1] = 1;
        // Wandering and scripted walks are anchored at the position held when the scene starts.
        startX = lastX = posX;
        startY = lastY = posY;
        velX = velY = rangeX = rangeY = 0;
        aiTimer = 0;
        aiDir = -1;
        target = null;
        // The array is kept and refilled from scenePairs. A repeated id there keeps only its last
        // amount.
        pairCount = 0;
        if (scenePairs != null) {
            for (int i = 0; i + 1 < scenePairs.length; i += 2) {
                addPair(scenePairs[i], scenePairs[i + 1]);
            }
        }
        if (balloon != null) {
            balloon.locked = false;
        }
        looping = true;
        // Restarts the scene action even when it is already showing.
        setAnimation(sceneAction);
    }

    /** Puts an (id, amount) pair: an id already held takes the amount, a new one is appended. */
    void addPair(int id, int amount) {
        for (int i = 0; i < pairCount; i++) {
            // Ids compare as stored shorts, so id 70000 matches a stored 4464.
            if (pairs[i << 1] == (short) id) {
                pairs[(i << 1) + 1] = (short) amount;
                return;
            }
        }
        if (pairs == null) {
            // Starts at 4 pairs and doubles when full, copying only the pairs in use.
            pairs = new short[8];
        } else if ((pairCount << 1) + 2 > pairs.length) {
            short[] grown = new short[pairs.length << 1];
            System.arraycopy(pairs, 0, grown, 0, pairCount << 1);
            pairs = grown;
        }
        pairs[pairCount << 1] = (short) id;
        pairs[(pairCount << 1) + 1] = (short) amount;
        pairCount++;
    }

    // ----- skills and battle

    /** Inserts a skill, keeping the ids ascending. */
    void addSkill(int id, int level) {
        PoolNode node = PoolNode.acquire();
        node.key = id;
        node.value = level;
        // Needs the sentinel head; unlike hasSkill, this does not accept a null skillList.
        skillList.findInsertPoint(id).insertAfter(node);
    }

    boolean hasSkill(int id) {
        return skillList != null && skillList.findByKey(id) != null;
    }

    /** Number of skills after the head. */
    int skillCount() {
        int n = 0;
        for (PoolNode node = skillList == null ? null : skillList.next; node != null; node = node.next) {
            n++;
        }
        return n;
    }

    /** Teaches skill id (script command 20): added if new, else its level is set. */
    void setSkillLevel(int id, int level) {
        // Needs the sentinel head as well.
        PoolNode node = skillList.findByKey(id);
        if (node == null) {
            addSkill(id, level);
        } else {
            node.value = level;
        }
    }

    /**
     * Battle clone of party member u: shares its stats, so the battle's changes stay with the
     * member, and takes its portrait index.
     */
    void copyFrom(Unit u) {
        // The same array, not a copy: HP and exp changed in battle are the member's. effects and
        // the skill list stay the clone's own.
        stats = u.stats;
        attributes[3] = u.attributes[3];
    }

    /** Start of this unit's turn: each timed effect loses one turn, then the live values follow. */
    void tickEffects() {
        for (int i = 26; i <= 43; i++) {
            if (effects[i] > 0) {
                // An effect at 1 drops to 0 this turn. Counters at 0 stay there.
                effects[i]--;
            }
        }
        applyEffects();
    }

    /** Live effect values 8..25 from the timed effects 26..43 (after applyModifiers changed them). */
    void applyEffects() {
        for (int i = 26; i <= 43; i++) {
            // Timed effect 26 feeds live value 8, and so on up to 43 into 25.
            effects[i - 18] = effects[i];
        }
    }

    // ----- field movement

    /** Moves the steered actor from the arrow keys: walking collides with the map and actors, flying only stays on the map. */
    void handleControl() {
        // Only an idle actor (AI state 0) takes keys, so scripted walks and busy actions are never
        // interrupted.
        if (frozen || attributes[0] != 0) {
            return;
        }
        boolean flying = attributes[5] >= 10;
        int dir = -1;
        // With several keys held: up, then down, then left, then right.
        if (GameCanvas.isKeyHeld(KEY_UP)) {
            dir = 0;
        } else if (GameCanvas.isKeyHeld(KEY_DOWN)) {
            dir = 2;
        } else if (GameCanvas.isKeyHeld(KEY_LEFT)) {
            dir = 3;
        } else if (GameCanvas.isKeyHeld(KEY_RIGHT)) {
            dir = 1;
        }
        // For example: no key while walking down (6) gives standing down (2); left while flying
        // gives 3 + 8 = 11.
        int want = (dir < 0 ? facing & 3 : dir) + (flying ? 8 : dir < 0 ? 0 : 4);
        // poseFacing catches a facing that was set without its action being shown.
        if (want != facing || poseFacing != facing) {
            facing = want;
            showFacing();
        }
        if (dir < 0) {
            return;
        }
        if (flying) {
            int d = FLY_SPEED;
            // Near the edge the flight shortens. Two pixels from it, only 2 are flown; at the
            // edge, none.
            while (d > 0 && GameCanvas.isOutsideMap(posX + stepX(dir, d), posY + stepY(dir, d))) {
                d--;
            }
            shift(dir, d);
        } else if (tryStep(dir, WALK_SPEED) == 0 && mapLoaded() && mapRoom(dir, WALK_SPEED) == 0) {
            int side = GameCanvas.slideDirection(posX + bounds[0], posY + bounds[1], bounds[2], bounds[3], dir);
            if (side >= 0) {
                // The side step goes through the same map and actor checks.
                tryStep(side, WALK_SPEED);
            }
        }
        order = posY;
    }

    private static int stepX(int dir, int d) {
        return dir == 1 ? d : dir == 3 ? -d : 0;
    }

    private static int stepY(int dir, int d) {
        return dir == 2 ? d : dir == 0 ? -d : 0;
    }

    private void shift(int dir, int d) {
        posX += stepX(dir, d);
        posY += stepY(dir, d);
    }

    /** A map with a collision layer is loaded. */
    private static boolean mapLoaded() {
        return GameCanvas.tileMap != null && GameCanvas.collisionLayer >= 0
                && GameCanvas.collisionLayer < GameCanvas.tileMap.length && GameCanvas.tileMap[GameCanvas.collisionLayer] != null;
    }

    /**
     * How far (0..d) the collision box can move in dir before a blocked tile, tested every 16 px
     * along its leading edge, without leaving the map.
     */
    private int mapRoom(int dir, int d) {
        int x = posX + bounds[0];
        int y = posY + bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        // The leading edge: the right side for right, the bottom for down. Up and left test the
        // top-left side itself.
        if (dir == 1) {
            x += w;
        } else if (dir == 2) {
            y += h;
        }
        // Moving vertically samples along the width, horizontally along the height.
        int len = dir == 0 || dir == 2 ? w : h;
        int room = d;
        // Samples every 16 px plus the far end: a width of 40 tests 0, 16, 32 and 40. A width of 0
        // tests one point.
        for (int o = 0; ; o += 16) {
            int along = Math.min(o, len);
            int px = dir == 0 || dir == 2 ? x + along : x;
            int py = dir == 0 || dir == 2 ? y : y + along;
            if (mapLoaded()) {
                // Without a collision layer only the map edge limits the step.
                room = Math.min(room, GameCanvas.findBlockExit(px, py, dir, d));
            }
            while (room > 0 && GameCanvas.isOutsideMap(px + stepX(dir, room), py + stepY(dir, room))) {
                room--;
            }
            if (along >= len) {
                break;
            }
        }
        return Math.max(0, room);
    }

    /** Moves up to d in dir, stopped by the map, the shown actors and the steered actor; returns the distance. */
    private int tryStep(int dir, int d) {
        int room = mapRoom(dir, d);
        int gap = GameCanvas.collisionDistance(posX + bounds[0], posY + bounds[1], bounds[2], bounds[3], dir, d);
        // A negative gap means no actor in the way.
        if (gap >= 0 && gap < room) {
            room = gap;
        }
        Unit player = GameCanvas.controlActor;
        // The steered actor is tested only at the full room. An overlap there cancels the step
        // entirely rather than shortening it.
        if (room > 0 && player != null && player != this && GameCanvas.rectsOverlap(posX + bounds[0] + stepX(dir, room),
                posY + bounds[1] + stepY(dir, room), bounds[2], bounds[3], player.posX + player.bounds[0],
                player.posY + player.bounds[1], player.bounds[2], player.bounds[3])) {
            room = 0;
        }
        // Recorded even when the unit does not move.
        lastX = posX;
        lastY = posY;
        shift(dir, room);
        return room;
    }

    /** State 2: steps by the velocity toward start; within one step it arrives and idles. */
    private void walkToStart() {
        int dx = startX - posX;
        int dy = startY - posY;
        // It arrives within one step. With velocity (3, 4) that is within 5 px; with zero velocity
        // it jumps at once.
        if (GameCanvas.distanceSquared(posX, posY, startX, startY) <= velX * velX + velY * velY
                || velX == 0 && velY == 0) {
            lastX = posX;
            lastY = posY;
            posX = (short) startX;
            posY = (short) startY;
            attributes[0] = 0;
            setPose(facing, 0);
            return;
        }
        // Ties go vertical: dx 3 with dy -3 faces up.
        int dir = Math.abs(dy) >= Math.abs(dx) ? (dy < 0 ? 0 : 2) : (dx < 0 ? 3 : 1);
        if (facing != dir + 4) {
            setPose(dir, 1);
        }
        lastX = posX;
        lastY = posY;
        // An axis with zero velocity snaps straight to the start coordinate.
        posX = (short) (velX == 0 ? startX : approach(posX, startX, velX));
        posY = (short) (velY == 0 ? startY : approach(posY, startY, velY));
    }

    private static int approach(int from, int to, int v) {
        int n = from + v;
        // Clamps only when passing the target in the direction of v. From 10 to 12 with v 3, it
        // stops at 12.
        return (v > 0 && n > to || v < 0 && n < to) ? to : n;
    }

    /**
     * State 4 around start within rangeX/rangeY: mode 2 patrols back and forth along its velocity
     * (turning at the range or an obstacle), other modes take a random step or rest for
     * attributes[8] ticks at a time.
     */
    private void wander() {
        if (attributes[7] == 2) {
            // Direction from the velocity; x wins when both are set.
            int dir = velX > 0 ? 1 : velX < 0 ? 3 : velY > 0 ? 2 : velY < 0 ? 0 : -1;
            if (dir < 0) {
                return;
            }
            if (!stepInRange(dir, Math.abs(dir == 1 || dir == 3 ? velX : velY))) {
                velX = (short) -velX;
                velY = (short) -velY;
                // Faces back and stands. For example, dir 3 + 2 = 5 is taken modulo 4 as right;
                // the next tick walks the reversed way.
                setPose(dir + 2, 0);
            }
            return;
        }
        if (--aiTimer <= 0) {
            aiTimer = attributes[8] > 0 ? attributes[8] : WANDER_TICKS;
            // Gives -1..3, so the unit rests one time in five.
            aiDir = random.nextInt(5) - 1;
            if (aiDir < 0) {
                setPose(facing, 0);
            }
        }
        if (aiDir >= 0 && !stepInRange(aiDir, speed(aiDir))) {
            // Blocked: the choice is dropped and a new one is drawn next tick.
            aiTimer = 0;
            setPose(aiDir, 0);
        }
    }

    /** One NPC step of d in dir unless it leaves the range around start or is blocked; false when it did not move. */
    private boolean stepInRange(int dir, int d) {
        int nx = Math.abs(posX + stepX(dir, d) - startX);
        int ny = Math.abs(posY + stepY(dir, d) - startY);
        // A step leaving the range is refused only if it gets farther away. With rangeX 32, at 40
        // px out, a step back to 38 is allowed.
        if (nx > rangeX && nx > Math.abs(posX - startX) || ny > rangeY && ny > Math.abs(posY - startY)
                || tryStep(dir, d) == 0) {
            return false;
        }
        if (facing != dir + 4) {
            setPose(dir, 1);
        }
        return true;
    }

    /** NPC step along dir: the velocity on that axis, or NPC_SPEED. */
    private int speed(int dir) {
        int v = Math.abs(dir == 1 || dir == 3 ? velX : velY);
        return v > 0 ? v : NPC_SPEED;
    }
}
