import javax.microedition.lcdui.Font;

/**
 * Layout constants of the 240x320 screen, implemented by the canvas: the text font and the
 * heights derived from it, the battle slot positions and the argument count of each script
 * command.
 */
public interface ScreenLayout {

    /** The one text font; charWidth/stringWidth are used for wrapping and centring. */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Line spacing. */
    static final int fontHeight = font.getHeight();

    /** Width of one CJK glyph; a measured width divided by it gives a character count. */
    static final int wideCharWidth = font.charWidth('\u4e00');

    /** y of the soft-key labels; the band from here to the bottom is cleared before they are drawn. */
    static final int softKeyY = 320 - fontHeight - 2;

    /** Height of the message box: three text lines from +8, the arrow at footerHeight-5. */
    static final int footerHeight = 3 * fontHeight + 16;

    /** Height of the scene-name banner: one text line at y 5. */
    static final int BANNER_HEIGHT = fontHeight + 10;

    /** Top y of the level-up result panel (the other result panels draw at their bounds). */
    static final int levelUpPanelY = 120;

    /**
     * Argument count of each script command type (0..57); the scene script pack stores the
     * arguments of all commands one after another.
     */
    static final short[] commandArgCounts = {
        7, 0, 0, 5, 4, 3, 2, 4, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 1, 2,
        3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 4, 5, 2, 5, 3, 3, 1, 3, 3, 3,
        1, 6, 7, 6, 7, 6, 0, 1, 3, 3, 3, 3, 2, 1, 1, 3, 1, 2
    };

    /** Battle slots of the party (right side). */
    static final short[] allyX = { 190, 210, 190 };
    /**
     * The middle slot sits 20 px nearer the screen edge than the other two.
     */
    static final short[] allyY = { 130, 175, 220 };

    /** Battle slots of the enemies (left side). */
    static final short[] enemyX = { 55, 35, 55 };
    static final short[] enemyY = { 130, 175, 220 };
}
