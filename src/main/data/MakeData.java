import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the data of IMARPG2 in its plainest working form (placeholder art, small tables,
 * a two-scene start of the game). Run by hand:
 *
 *     java src/main/data/MakeData.java src/main/resources
 *
 * Byte layouts follow ../shared/design/resources.md, checked against the readers in
 * GameCanvas.java (openPack, readSpriteSet, loadMap, readTable, loadTextTable,
 * runLoadingStep, loadScripts, runCommand). Everything is big-endian.
 *
 * Milestone 1 (start-up and title): /anim.bin, /loading.png, /logo, /png7, /png87, /3.pak entry 0,
 * /4.pak, /sfx0../sfx5, /splashAnim, /splash_cmcc.png, /2.pak.
 * Milestone 2 (new game and field): /1.pak, /5.pak, /6.pak, /3.pak scene entries, /map0.bin,
 * /map1.bin, /7.pak, /png0../png6, /png8, /png9, /png41../png43, /png56../png62, /png66, /png67, /0.pak.
 */
public class MakeData {

    static File outDir;

    public static void main(String[] args) throws Exception {
        // This is set before any image or font is created so that AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The output folder comes from the first argument, defaulting to src/main/resources
        // relative to the working directory, and is created if missing.
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();

        // ---- milestone 1: start-up, logo, loading, sound prompt, title ----
        writeAnimBin();
        writeFile("loading.png", png(loadingImage()));
        writeFile("logo", png(logoImage()));
        writeFile("png7", png(uiSheetImage()));
        writeFile("png87", png(hudImage()));
        // Entry 0 is the base text table; entries 1..54 are the scene texts.
        writeFile("3.pak", pack(textPackEntries()));
        writeFile("4.pak", pack(portraitEntries()));
        for (int i = 0; i < SONGS.length; i++) {
            writeFile("sfx" + i, midi(SONGS[i]));
        }
        writeFile("splashAnim", png(titleLogoImage()));
        writeFile("splash_cmcc.png", png(splashImage()));
        writeFile("2.pak", pack(titleMenuEntries()));

        // ---- milestone 2: new game, field scenes 46 and 47 ----
        writeFile("1.pak", pack(List.of(levelTables())));
        writeFile("5.pak", pack(sceneHeaderEntries()));
        writeFile("6.pak", pack(sceneScriptEntries()));
        writeFile("map0.bin", villageMap());
        writeFile("map1.bin", houseMap());
        writeFile("7.pak", pack(List.of(png(tilesetImage()))));
        // Party member m gets /png m on the field and /png(56 + m) in battle, giving 0..5 and
        // 56..61.
        for (int m = 0; m < 6; m++) {
            writeFile("png" + m, png(characterImage(MEMBER_COLORS[m], HAIR_COLORS[m])));   // field party
            writeFile("png" + (56 + m), png(battlerImage(-1, MEMBER_COLORS[m])));          // battle party
        }
        writeFile("png6", png(effectImage()));
        writeFile("png8", png(characterImage(0xFF8A6A3A, 0xFFB0B0B0)));   // villager NPC
        writeFile("png9", png(triggerImage()));
        // CHEST_SET is 14, so the image is /png14, matching sprite set 14.
        writeFile("png" + CHEST_SET, png(chestImage()));   // chest of scene 46
        for (int e = 0; e < MONSTER_COLORS.length; e++) {
            writeFile("png" + (41 + e), png(battlerImage(e, MONSTER_COLORS[e])));
        }
        writeFile("png62", png(shadowImage()));
        writeFile("png66", png(ringImage()));
        writeFile("png67", png(badgeImage()));
        writeFile("0.pak", pack(List.of(png(battleBackgroundImage()))));
    }

    // =====================================================================================
    // Small writers
    // =====================================================================================

    static void writeFile(String name, byte[] data) throws IOException {
        // An existing file with the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(outDir, name))) {
            out.write(data);
        }
        System.out.printf("%-16s %7d bytes%n", "/" + name, data.length);
    }

    /** Pack: s8 entry count, LEB128 size of each entry, then the entries back to back. */
    static byte[] pack(List<byte[]> entries) {
        // The count is written as one signed byte, so more than 127 entries would read back
        // negative. /3.pak holds 55 entries: the base table and 54 scenes.
        if (entries.size() > 127) {
            throw new IllegalArgumentException("a pack holds at most 127 entries (count is a signed byte)");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.size());
        for (byte[] entry : entries) {
            int size = entry.length;
            // Each size is LEB128: low 7 bits first, with the high bit set while more groups
            // follow. 300 is written as AC 02 and 100 as 64. A size of 0 still gives one byte, 00,
            // because the loop body runs once.
            do {
                int b = size & 0x7F;
                size >>>= 7;
                out.write(size != 0 ? (b | 0x80) : b);
            } while (size != 0);
        }
        // All sizes are written before any entry data, so an entry starts after the header at the
        // sum of the sizes before it.
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /** Collects big-endian values into a byte array. */
    static class Bytes {
        /**
         * DataOutputStream writes straight through to buf without a buffer of its own, so raw()
         * writing to buf directly stays in order with the typed writes.
         */
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        /**
         * Both signed (-128..-1) and unsigned (128..255) forms are accepted. writeByte keeps the
         * low 8 bits, so -1 and 255 both become FF; the end marker of anim.bin relies on this.
         */
        Bytes s8(int v) {
            check(v >= -128 && v <= 255, "byte out of range: " + v);
            try { out.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); }
            return this;
        }

        /**
         * The same holds for shorts: 65535 and -1 both become FF FF, which is how GOLD gets
         * written.
         */
        Bytes s16(int v) {
            check(v >= -32768 && v <= 65535, "short out of range: " + v);
            try { out.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); }
            return this;
        }

        /**
         * Any int is valid and is written as four bytes, most significant first.
         */
        Bytes s32(int v) {
            try { out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); }
            return this;
        }

        Bytes raw(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Table (readTable): s16 columns, s16 rows, one type byte per column, then the values column by
     * column. Type 0 = s8, 1 = s16, 2 = s32.
     */
    static byte[] table(int[] types, int[][] rows) {
        // For example, one s16 column with one row holding 0 gives 00 01 00 01 01 00 00. With no
        // columns and no rows the result is the 4 bytes 00 00 00 00.
        Bytes b = new Bytes();
        b.s16(types.length).s16(rows.length);
        for (int t : types) {
            b.s8(t);
        }
        // Values are written column by column: all rows of column 0, then all rows of column 1.
        for (int c = 0; c < types.length; c++) {
            for (int[] row : rows) {
                check(row.length == types.length, "table row has " + row.length + " columns, expected " + types.length);
                switch (types[c]) {
                    case 0: b.s8(row[c]); break;
                    // This is stricter than s16(): a cell above 32767 is refused because it would
                    // read back negative as a signed short.
                    case 1: check(row[c] >= -32768 && row[c] <= 32767, "s16 cell " + row[c]); b.s16(row[c]); break;
                    case 2: b.s32(row[c]); break;
                    default: throw new IllegalArgumentException("column type " + types[c]);
                }
            }
        }
        return b.bytes();
    }

    /** Same type for every column. */
    static int[] types(int count, int type) {
        int[] t = new int[count];
        java.util.Arrays.fill(t, type);
        return t;
    }

    /** Text table (loadTextTable): s16 count, count x s16 UTF-8 length, then the UTF-8 bytes. */
    static byte[] textTable(String[] texts) {
        check(texts.length <= 4096, "too many texts");
        Bytes b = new Bytes();
        // All lengths come before any text bytes, so text i starts after the lengths and the bytes
        // of texts 0..i-1.
        b.s16(texts.length);
        byte[][] utf = new byte[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            check(texts[i] != null, "text " + i + " is null");
            utf[i] = texts[i].getBytes(StandardCharsets.UTF_8);
            // The length written counts UTF-8 bytes, not characters: "药水" is 2 characters but 6
            // bytes.
            check(utf[i].length <= 8192, "text too long");
            b.s16(utf[i].length);
        }
        for (byte[] u : utf) {
            b.raw(u);
        }
        return b.bytes();
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MIDI file, format 0, one track, 96 ticks per quarter note, 120 bpm. Each note is
     * {pitch, length in ticks}; pitch 0 is a rest.
     */
    static byte[] midi(int[] song) {
        // song[0] is the MIDI program number, followed by (pitch, length) pairs, so the length is
        // odd. The village song has 1 + 2 × 10 = 21 values.
        check(song.length % 2 == 1, "a song is an instrument and (pitch, length) pairs");
        int program = song[0];
        Bytes track = new Bytes();
        track.raw(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
        track.raw(new byte[] {0, (byte) 0xC0, (byte) program});                   // instrument
        // Rests write no event. Their length is carried into the delta time of the next note-on,
        // or of the end-of-track event, so consecutive rests add up.
        int pendingDelta = 0;
        for (int i = 1; i + 1 < song.length; i += 2) {
            int pitch = song[i];
            int length = song[i + 1];
            if (pitch == 0) {
                pendingDelta += length;
                continue;
            }
            // A note-on on channel 0 at velocity 0x60 comes after the gathered rest time, and its
            // note-off comes exactly length ticks later, so notes never overlap.
            track.raw(varLength(pendingDelta)).raw(new byte[] {(byte) 0x90, (byte) pitch, 0x60});
            track.raw(varLength(length)).raw(new byte[] {(byte) 0x80, (byte) pitch, 0x40});
            pendingDelta = 0;
        }
        // The trailing rest each song ends with becomes this delta, so the track lasts past its
        // last note, for example by one quarter (96 ticks) in the title song.
        track.raw(varLength(pendingDelta)).raw(new byte[] {(byte) 0xFF, 0x2F, 0});   // end of track
        byte[] t = track.bytes();
        Bytes file = new Bytes();
        // The header chunk gives length 6, format 0, one track and 96 ticks per quarter note,
        // which matches Q, E and H.
        file.raw("MThd".getBytes(StandardCharsets.US_ASCII)).s32(6).s16(0).s16(1).s16(96);
        file.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).s32(t.length).raw(t);
        return file.bytes();
    }

    static byte[] varLength(int value) {
        // This is a MIDI variable-length quantity: 7-bit groups, most significant first, with the
        // high bit set on all but the last. The groups are gathered in reverse order in an int,
        // which holds up to four groups (values below 2^28), and then emitted from the low byte.
        // 200 gives 81 48 (1 × 128 + 72), and 0 gives 00.
        int buffer = value & 0x7F;
        while ((value >>>= 7) > 0) {
            buffer <<= 8;
            buffer |= ((value & 0x7F) | 0x80);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each emitted byte that has its high bit set is followed by another.
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) {
                buffer >>>= 8;
            } else {
                break;
            }
        }
        return out.toByteArray();
    }

    // =====================================================================================
    // Sounds: track 0 title, 1 village (field), 2 battle, 3 house, 4 victory, 5 sad
    // =====================================================================================

    static final int Q = 96, E = 48, H = 192;
    /**
     * Durations are Q = 96 ticks (a quarter note at 96 per quarter), E = 48 (an eighth) and H =
     * 192 (a half). The index in SONGS is the N of /sfxN, which scripts pick with cmd 52.
     */
    static final int[][] SONGS = {
        {0, 60, E, 64, E, 67, E, 72, E, 71, E, 67, E, 64, Q, 65, E, 69, E, 72, E, 69, E, 67, H, 0, Q},   // title, piano
        {73, 67, Q, 69, E, 71, E, 72, Q, 67, Q, 65, E, 64, E, 62, Q, 60, H, 0, Q},                        // village, flute
        {48, 57, E, 57, E, 60, E, 57, E, 64, E, 62, E, 60, E, 59, E, 57, Q, 0, E},                        // battle, strings
        {24, 60, Q, 64, Q, 67, Q, 64, Q, 62, Q, 65, Q, 64, H, 0, Q},                                      // house, guitar
        {56, 60, E, 64, E, 67, E, 72, H, 0, Q},                                                           // victory, trumpet
        {19, 57, H, 55, Q, 53, Q, 52, H, 0, Q},                                                           // sad, organ
    };

    // =====================================================================================
    // Drawing helpers (flat-colour placeholders; text only when a font is available)
    // =====================================================================================

    static boolean fontsWork = true;

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // With antialiasing off, shape edges stay hard, so sprites hold only the given colours and
        // fully transparent pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void fill(Graphics2D g, int argb, int x, int y, int w, int h) {
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
    }

    static void oval(Graphics2D g, int argb, int x, int y, int w, int h) {
        g.setColor(new Color(argb, true));
        g.fillOval(x, y, w, h);
    }

    static void triangle(Graphics2D g, int argb, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.setColor(new Color(argb, true));
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    /** Draws text centred in a box; silently skipped when no font can be used. */
    static void text(Graphics2D g, String s, int x, int y, int w, int h, int size, int argb) {
        // A font failure, such as a headless setup without fonts, is caught once and turns text
        // off for the rest of the run. Images are still written, just without labels.
        if (!fontsWork) {
            return;
        }
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            // This centres the string: a 40 px wide string in a 120 px box starts 40 px in, and
            // the line height sits in the middle of h.
            int tx = x + (w - fm.stringWidth(s)) / 2;
            int ty = y + (h - fm.getHeight()) / 2 + fm.getAscent();
            g.setColor(new Color(argb, true));
            g.drawString(s, tx, ty);
        } catch (Throwable t) {
            fontsWork = false;
        }
    }

    static int darker(int argb) {
        // Each colour channel is multiplied by 3/5 and alpha is kept, so 0xFFC03030 becomes
        // 0xFF731C1C. Using >>> keeps an alpha of 0xFF from spreading its sign.
        int a = argb >>> 24, r = (argb >> 16) & 255, gg = (argb >> 8) & 255, b = argb & 255;
        return (a << 24) | ((r * 3 / 5) << 16) | ((gg * 3 / 5) << 8) | (b * 3 / 5);
    }

    static int lighter(int argb) {
        // Each channel moves halfway to 255 and alpha is kept, so 0xFFC03030 becomes 0xFFDF9797.
        int a = argb >>> 24, r = (argb >> 16) & 255, gg = (argb >> 8) & 255, b = argb & 255;
        return (a << 24) | ((r + (255 - r) / 2) << 16) | ((gg + (255 - gg) / 2) << 8) | (b + (255 - b) / 2);
    }

    // =====================================================================================
    // Sprite sets (/anim.bin)
    // =====================================================================================

    /**
     * One sprite set. modules = x,y,w,h regions of the set's image; frames = lists of parts
     * {module, dx, dy, transform} drawn relative to the unit's position; actions = lists of
     * steps {frame, duration in ticks, dx, dy}.
     */
    static class AnimSet {
        final int id;
        final List<int[]> modules = new ArrayList<>();
        final List<int[][]> frames = new ArrayList<>();
        final List<int[][]> actions = new ArrayList<>();

        AnimSet(int id) {
            this.id = id;
        }

        int module(int x, int y, int w, int h) {
            modules.add(new int[] {x, y, w, h});
            return modules.size() - 1;
        }

        int frame(int[]... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        /** A frame made of one module, with its top-left corner at (dx, dy). */
        int frameOf(int module, int dx, int dy) {
            return frame(part(module, dx, dy, 0));
        }

        /** A frame made of one module, centred on the unit's position. */
        int centred(int module) {
            int[] m = modules.get(module);
            // The minus is applied before the integer division: a 16x16 module is drawn from (-8,
            // -8), and a 7x11 digit from (-3, -5).
            return frameOf(module, -m[2] / 2, -m[3] / 2);
        }

        int action(int[]... steps) {
            actions.add(steps);
            return actions.size() - 1;
        }

        byte[] bytes() {
            // Ids stay below 98, so no set's id byte can equal FF, the end marker written after
            // the last set.
            check(id >= 0 && id < 98, "set id " + id);
            // These counts are written in one byte, so 255 is the largest allowed.
            check(frames.size() <= 255 && actions.size() <= 255, "set " + id + ": too many frames/actions");
            Bytes b = new Bytes();
            // Layout: s8 id, then the s16 module count and the modules (x, y, w, h), then the s8
            // frame count, all part counts and all parts. Next come the s8 action count and all
            // step counts, then all step frames, all durations and all (dx, dy) pairs, each group
            // running over every action in turn.
            b.s8(id);
            b.s16(modules.size());
            for (int[] m : modules) {
                check(m[2] > 0 && m[3] > 0, "set " + id + ": empty module");
                b.s16(m[0]).s16(m[1]).s16(m[2]).s16(m[3]);
            }
            b.s8(frames.size());
            for (int[][] f : frames) {
                check(f.length >= 1 && f.length <= 255, "set " + id + ": frame part count");
                b.s8(f.length);
            }
            for (int[][] f : frames) {
                for (int[] p : f) {
                    check(p[0] >= 0 && p[0] < modules.size(), "set " + id + ": bad module " + p[0]);
                    check(p[3] >= 0 && p[3] <= 3, "set " + id + ": bad transform");
                    b.s16(p[0]).s16(p[1]).s16(p[2]).s16(p[3]);
                }
            }
            b.s8(actions.size());
            for (int[][] a : actions) {
                check(a.length >= 1 && a.length <= 255, "set " + id + ": action step count");
                b.s8(a.length);
            }
            // Step frame indices and durations are signed bytes in Unit.stepFrames/stepDurations, so they
            // must stay within 0..127.
            for (int[][] a : actions) {
                for (int[] s : a) {
                    check(s[0] >= 0 && s[0] < frames.size() && s[0] <= 127, "set " + id + ": bad step frame " + s[0]);
                    b.s8(s[0]);
                }
            }
            for (int[][] a : actions) {
                for (int[] s : a) {
                    check(s[1] >= 1 && s[1] <= 127, "set " + id + ": bad duration");
                    b.s8(s[1]);
                }
            }
            for (int[][] a : actions) {
                for (int[] s : a) {
                    b.s8(s[2]).s8(s[3]);
                }
            }
            return b.bytes();
        }
    }

    static int[] part(int module, int dx, int dy, int transform) {
        return new int[] {module, dx, dy, transform};
    }

    /**
     * Steps built here never move the unit, because dx and dy are 0.
     */
    static int[] step(int frame, int duration) {
        return new int[] {frame, duration, 0, 0};
    }

    static void writeAnimBin() throws IOException {
        List<AnimSet> sets = new ArrayList<>();
        for (int m = 0; m < 6; m++) {
            sets.add(characterSet(m));     // 0..5 party members on the field (images /png0../png5)
        }
        sets.add(effectSet());             // 6 battle cursor and effects (/png6)
        sets.add(uiSet());                 // 7 UI sheet (/png7)
        sets.add(characterSet(8));         // 8 villager NPC (/png8)
        sets.add(triggerSet());            // 9 invisible touch-trigger area (/png9, never drawn)
        // Sets are listed in ascending id order.
        sets.add(chestSet());              // 14 chest: action 0 shut, 1 open (/png14)
        sets.add(battlerSet());            // 41 every battle unit (/png41.. enemies, /png56.. party)
        sets.add(shadowSet());             // 62 shadow under field units (/png62)
        sets.add(ringSet());               // 66 marker under the party leader (/png66)
        sets.add(badgeSet());              // 67 battle overlay badge (/png67)
        sets.add(titleLogoSet());          // 77 title logo on the intro/title screen (/splashAnim)
        sets.add(hudSet());                // 87 field HUD (/png87)
        sets.add(logoSet());               // 88 start-up logo (/logo)
        // Portraits 89..95 match /4.pak entries 0..6 in order.
        for (int p = 0; p < 7; p++) {
            sets.add(portraitSet(89 + p)); // 89..95 portraits (/4.pak entries 0..6)
        }
        Bytes b = new Bytes();
        for (AnimSet s : sets) {
            b.raw(s.bytes());
        }
        b.s8(255);                         // end marker
        writeFile("anim.bin", b.bytes());
    }

    // ---- field characters: sets 0..5 (party) and 8 (villager) ----
    // Image: 3 poses (stand, step A, step B) x 4 directions (0 up, 1 right, 2 down, 3 left),
    // cells of 16x24, the feet at the unit's position.
    static final int CW = 16, CH = 24;

    static AnimSet characterSet(int id) {
        AnimSet s = new AnimSet(id);
        for (int dir = 0; dir < 4; dir++) {
            for (int pose = 0; pose < 3; pose++) {
                // Frame index = dir * 3 + pose; facing left (3) in step B (2) is frame 11. The -8,
                // -22 offset puts the bottom of the 24 px cell 2 px below the unit position.
                s.frameOf(s.module(pose * CW, dir * CH, CW, CH), -8, -22);   // frame = dir * 3 + pose
            }
        }
        for (int d = 0; d < 4; d++) {       // 0..3 stand, by facing
            s.action(step(d * 3, 1));
        }
        for (int d = 0; d < 4; d++) {       // 4..7 walk, by facing
            // One walk cycle is 4 steps of 3 ticks, or 12 ticks; the run below takes 2 + 1 + 2 + 1
            // = 6.
            s.action(step(d * 3 + 1, 3), step(d * 3, 3), step(d * 3 + 2, 3), step(d * 3, 3));
        }
        for (int d = 0; d < 4; d++) {       // 8..11 run, by facing
            s.action(step(d * 3 + 1, 2), step(d * 3, 1), step(d * 3 + 2, 2), step(d * 3, 1));
        }
        for (int d = 0; d < 4; d++) {       // 12..15 talk (small nod), by facing
            s.action(step(d * 3, 6), step(d * 3 + 1, 2));
        }
        // Frames 0, 3, 6 and 9 are the standing poses facing up, right, down and left.
        s.action(step(0, 2), step(3, 2), step(6, 2), step(9, 2));   // 16 spin
        s.action(step(6, 8), step(7, 2), step(6, 8), step(8, 2));   // 17 marking time, facing down
        s.action(step(7, 3), step(6, 3), step(8, 3), step(6, 3));   // 18 walk down (spare)
        // Action numbers are positional. 19 + facing must land here, so inserting an action
        // earlier would shift these numbers, and scripts would also lose 21, idle facing down.
        for (int d = 0; d < 4; d++) {       // 19..22 idle, by facing (GameCanvas uses facing + 19)
            s.action(step(d * 3, 12));
        }
        return s;
    }

    static BufferedImage characterImage(int body, int hair) {
        BufferedImage img = image(3 * CW, 4 * CH);
        Graphics2D g = graphics(img);
        int skin = 0xFFF2C8A0;
        for (int dir = 0; dir < 4; dir++) {
            for (int pose = 0; pose < 3; pose++) {
                int x = pose * CW, y = dir * CH;
                // Each step pose shortens one leg to 3 px: pose 1 the left leg, pose 2 the right.
                fill(g, darker(body), x + 4, y + 19, 3, pose == 1 ? 3 : 5);     // legs
                fill(g, darker(body), x + 9, y + 19, 3, pose == 2 ? 3 : 5);
                fill(g, body, x + 3, y + 10, 10, 10);                             // body
                fill(g, skin, x + 4, y + 2, 8, 8);                                // head
                // Seen from behind (dir 0), the hair covers the whole head and no eyes are drawn.
                fill(g, hair, x + 4, y + 1, 8, dir == 0 ? 9 : 3);                 // hair (all of it seen from behind)
                switch (dir) {                                                    // eyes show the facing
                    case 1: fill(g, 0xFF000000, x + 10, y + 5, 1, 2); break;
                    case 2: fill(g, 0xFF000000, x + 6, y + 5, 1, 2); fill(g, 0xFF000000, x + 9, y + 5, 1, 2); break;
                    case 3: fill(g, 0xFF000000, x + 5, y + 5, 1, 2); break;
                    default: break;
                }
                // This is drawn last so the highlight stays on top of the body's top row.
                fill(g, lighter(body), x + 3, y + 10, 10, 1);
            }
        }
        g.dispose();
        return img;
    }

    static final int[] MEMBER_COLORS = {0xFFC03030, 0xFF3050C0, 0xFF308040, 0xFF8040B0, 0xFFD08020, 0xFF208888};
    static final int[] HAIR_COLORS = {0xFF402010, 0xFF202020, 0xFF605040, 0xFFE0D060, 0xFF703010, 0xFF101040};

    // ---- set 9: touch-trigger area (type 9 units are never drawn) ----
    static AnimSet triggerSet() {
        AnimSet s = new AnimSet(9);
        s.centred(s.module(0, 0, 16, 16));
        // There are 23 actions, 0..22, so any action number a field NPC can be given, up to idle
        // facing left (22), also exists on a trigger.
        for (int a = 0; a <= 22; a++) {     // every action a field NPC could be given
            s.action(step(0, 1));
        }
        return s;
    }

    static BufferedImage triggerImage() {
        BufferedImage img = image(16, 16);
        Graphics2D g = graphics(img);
        // drawRect covers width + 1 by height + 1 pixels, so (0, 0, 15, 15) outlines the whole
        // 16x16 image.
        g.setColor(new Color(0xC0FFFF40, true));
        g.drawRect(0, 0, 15, 15);
        g.dispose();
        return img;
    }

    // ---- set 14: chest (type-65 NPC). Image 32x16: shut, open ----
    static AnimSet chestSet() {
        AnimSet s = new AnimSet(CHEST_SET);
        s.frameOf(s.module(0, 0, 16, 16), -8, -12);    // the bottom edge 4 px below the position
        s.frameOf(s.module(16, 0, 16, 16), -8, -12);
        // CHEST_SHUT and CHEST_OPEN serve both as frame numbers here and as action numbers in
        // SET_ANIM. That holds because frames and actions are added in the same order.
        s.action(step(CHEST_SHUT, 1));
        s.action(step(CHEST_OPEN, 1));
        return s;
    }

    static BufferedImage chestImage() {
        BufferedImage img = image(32, 16);
        Graphics2D g = graphics(img);
        for (int open = 0; open < 2; open++) {
            // The open chest's box starts 2 px lower, leaving room for the lid drawn above it.
            int x = open * 16, top = open == 1 ? 5 : 3;
            fill(g, 0xFF8A5A2A, x + 1, top, 14, 16 - top);                // box
            fill(g, 0xFF5A3A1A, x + 1, 9, 14, 1);                          // rim
            fill(g, 0xFFE0C040, x + 7, 8, 2, 3);                           // lock
            if (open == 1) {
                // This is drawn after the box and lock so that the open state covers them.
                fill(g, 0xFF2A1A0A, x + 2, 5, 12, 3);                      // the dark inside
                fill(g, 0xFFA06A32, x + 1, 0, 14, 4);                      // the lid standing up
            }
        }
        g.dispose();
        return img;
    }

    // ---- set 62: shadow ----
    static AnimSet shadowSet() {
        AnimSet s = new AnimSet(62);
        s.frameOf(s.module(0, 0, 12, 6), -6, -3);
        s.action(step(0, 1));
        return s;
    }

    static BufferedImage shadowImage() {
        BufferedImage img = image(12, 6);
        Graphics2D g = graphics(img);
        oval(g, 0x60000000, 0, 0, 12, 6);
        g.dispose();
        return img;
    }

    // ---- set 66: marker drawn under the party leader on the field ----
    static AnimSet ringSet() {
        AnimSet s = new AnimSet(66);
        s.frameOf(s.module(0, 0, 16, 8), -8, -4);
        s.frameOf(s.module(0, 8, 16, 8), -8, -4);
        // This alternates the two halves of the image every 4 ticks.
        s.action(step(0, 4), step(1, 4));
        return s;
    }

    static BufferedImage ringImage() {
        BufferedImage img = image(16, 16);
        Graphics2D g = graphics(img);
        g.setStroke(new BasicStroke(1));
        g.setColor(new Color(0xFFFFE040, true));
        // drawOval also covers w + 1 by h + 1 pixels, so this outline fills the top 16x8 module
        // and the fainter one below sits inside the second.
        g.drawOval(0, 0, 15, 7);
        g.setColor(new Color(0x80FFE040, true));
        g.drawOval(1, 9, 13, 5);
        g.dispose();
        return img;
    }

    // ---- set 67: battle overlay badge (a band along the top of the battle screen) ----
    static AnimSet badgeSet() {
        AnimSet s = new AnimSet(67);
        // The badge is 240 px wide, the screen width; the 0, 0 offset makes its position the
        // top-left corner.
        s.frameOf(s.module(0, 0, 240, 8), 0, 0);
        s.action(step(0, 1));
        return s;
    }

    static BufferedImage badgeImage() {
        BufferedImage img = image(240, 8);
        Graphics2D g = graphics(img);
        fill(g, 0xA0302010, 0, 0, 240, 8);
        fill(g, 0xFFC8A040, 0, 7, 240, 1);
        g.dispose();
        return img;
    }

    // ---- set 41: battle units. One image per battler, 4 poses of 32x32 ----
    // poses: 0 stand, 1 attack, 2 hurt, 3 down; the feet at the unit's position.
    static AnimSet battlerSet() {
        AnimSet s = new AnimSet(41);
        for (int pose = 0; pose < 4; pose++) {
            // -16, -32 puts the bottom centre of each 32x32 pose on the unit position.
            s.frameOf(s.module(pose * 32, 0, 32, 32), -16, -32);
        }
        s.action(step(0, 8));                                          // 0 idle
        s.action(step(1, 3), step(1, 3), step(0, 2));                  // 1 attack
        s.action(step(1, 4), step(0, 2), step(1, 4), step(0, 2));      // 2 cast skill / use item
        s.action(step(2, 3), step(0, 2), step(2, 3));                  // 3 hurt
        s.action(step(0, 2), step(0, 2));                              // 4 evade / miss
        s.action(step(3, 1));                                          // 5 down (stays on its last step)
        s.action(step(2, 6), step(0, 6));                              // 6 weak (low HP)
        // The spare actions keep 13 ("struck") at its number.
        for (int a = 7; a <= 12; a++) {
            s.action(step(0, 8));                                      // 7..12 spare idles
        }
        s.action(step(2, 3), step(0, 3));                              // 13 struck
        s.action(step(0, 8));                                          // 14 spare
        s.action(step(0, 8));                                          // 15 spare
        return s;
    }

    /**
     * Index e is the value of T0 column 1 and selects the image /png(41 + e); monster 3 reuses
     * image 0.
     */
    static final int[] MONSTER_COLORS = {0xFF40B040, 0xFF8050A0, 0xFF907050};   // slime, bat, wolf

    /** kind: -1 party member, 0 slime, 1 bat, 2 wolf. */
    static BufferedImage battlerImage(int kind, int color) {
        BufferedImage img = image(128, 32);
        Graphics2D g = graphics(img);
        for (int pose = 0; pose < 4; pose++) {
            int x = pose * 32;
            // The hurt pose (2) is lightened twice, so 0xFF40B040 becomes 0xFFCFEBCF.
            int c = pose == 2 ? lighter(lighter(color)) : pose == 3 ? 0xFF707070 : color;
            // The attack pose is drawn 4 px to the left. The lying pose ignores both shape and
            // colour.
            int shift = pose == 1 ? -4 : 0;
            if (pose == 3) {
                oval(g, c, x + 4, 24, 24, 8);                                 // lying down
                continue;
            }
            switch (kind) {
                case 0:
                    oval(g, c, x + 6 + shift, 14, 20, 18);
                    fill(g, 0xFF000000, x + 12 + shift, 20, 2, 3);
                    fill(g, 0xFF000000, x + 18 + shift, 20, 2, 3);
                    break;
                case 1:
                    triangle(g, c, x + 2 + shift, 8, x + 16 + shift, 16, x + 6 + shift, 24);
                    triangle(g, c, x + 30 + shift, 8, x + 16 + shift, 16, x + 26 + shift, 24);
                    oval(g, darker(c), x + 11 + shift, 10, 10, 12);
                    break;
                case 2:
                    fill(g, c, x + 4 + shift, 14, 22, 10);
                    fill(g, c, x + 2 + shift, 8, 10, 10);
                    fill(g, darker(c), x + 6 + shift, 24, 3, 8);
                    fill(g, darker(c), x + 20 + shift, 24, 3, 8);
                    break;
                default:
                    fill(g, darker(c), x + 11 + shift, 24, 4, 8);
                    fill(g, darker(c), x + 17 + shift, 24, 4, 8);
                    fill(g, c, x + 9 + shift, 12, 14, 13);
                    oval(g, 0xFFF2C8A0, x + 10 + shift, 2, 12, 11);
                    if (pose == 1) {
                        // The swing is placed without the shift, at the left edge of the pose
                        // cell.
                        fill(g, 0xFFE0E0E0, x + 1, 10, 8, 2);                 // weapon swing
                    }
                    break;
            }
        }
        g.dispose();
        return img;
    }

    // ---- set 6: battle cursor and effects (16x16 modules in one strip) ----
    static AnimSet effectSet() {
        AnimSet s = new AnimSet(6);
        for (int m = 0; m < 8; m++) {
            // Frames 0..7 are modules 0..7 centred, so a step's frame number picks the effect
            // drawn at the unit position.
            s.centred(s.module(m * 16, 0, 16, 16));   // frames 0..7 = modules 0..7 centred
        }
        // Frame 8 is the cursor 2 px higher than in frame 0; alternating the two in action 0 makes
        // it bob.
        int cursorUp = s.frameOf(0, -8, -10);                                  // 8 cursor raised
        int triple = s.frame(part(2, -16, -8, 0), part(2, 0, -8, 0), part(3, -8, -16, 0));   // 9 wide burst
        // The same step arrays are added to several actions; bytes() only reads them.
        int[][] hit = {step(1, 2), step(2, 2), step(3, 2), step(2, 1)};
        int[][] heal = {step(4, 3), step(5, 3), step(4, 2)};
        int[][] mana = {step(6, 3), step(6, 3)};
        int[][] big = {step(1, 2), step(triple, 3), step(3, 2)};
        int[][] smoke = {step(7, 3), step(7, 3), step(7, 3)};
        // There are 37 actions, 0..36. The action number is the effect number used by T2 column 11
        // and T3 column 12 (12 potion, 14 ether, 15 revive, 8 to 11 and 13 for skills), so unused
        // numbers still get an action.
        for (int a = 0; a <= 36; a++) {
            switch (a) {
                case 0: s.action(step(0, 3), step(cursorUp, 3)); break;   // target cursor (loops)
                case 9: case 12: case 15: s.action(heal); break;          // heal skill, potion, revive
                case 10: case 11: s.action(big); break;                   // fire, thunder
                case 14: s.action(mana); break;                           // ether
                case 36: s.action(smoke); break;                          // enemy defeated
                default: s.action(hit); break;                            // 1..8, 13 struck, others
            }
        }
        return s;
    }

    static BufferedImage effectImage() {
        BufferedImage img = image(128, 16);
        Graphics2D g = graphics(img);
        triangle(g, 0xFFFFE040, 2, 2, 14, 2, 8, 12);                 // 0 cursor (points down)
        oval(g, 0xFFFFFFFF, 16 + 5, 5, 6, 6);                          // 1 spark
        oval(g, 0xFFFFA030, 32 + 2, 2, 12, 12);                        // 2 burst
        oval(g, 0xFFE03020, 48, 0, 16, 16);                            // 3 big burst
        oval(g, 0xFFFFFF80, 48 + 4, 4, 8, 8);
        fill(g, 0xFF60E060, 64 + 7, 2, 2, 12);                         // 4 sparkle
        fill(g, 0xFF60E060, 64 + 2, 7, 12, 2);
        oval(g, 0xA060E060, 80, 0, 16, 16);                            // 5 big sparkle
        fill(g, 0xFFC0FFC0, 80 + 7, 1, 2, 14);
        fill(g, 0xFFC0FFC0, 80 + 1, 7, 14, 2);
        oval(g, 0xFF4080FF, 96 + 3, 3, 10, 10);                        // 6 mana orb
        oval(g, 0xB0808080, 112, 2, 16, 12);                           // 7 smoke
        g.dispose();
        return img;
    }

    // ---- set 7: UI sheet. 256 modules, one per 16x16 cell, module i at cell (i % 16, i / 16) ----
    // Digit runs start at 0, 10, 22, 130, 142, 154, 166, 186, 197 ('+' and '-' two and one
    // before a run where the slot is free); 21 is the '/' between HP numbers; panel pieces
    // (corners 8x8, horizontal edges 8x4, vertical edges 4x8) at 35, 209..226, 244..248;
    // 176 and 177 are the wide "crit" and "miss" labels; everything else is a 16x16 icon.
    static final int[] DIGIT_RUNS = {0, 10, 22, 130, 142, 154, 166, 186, 197};
    /**
     * This is the colour of each digit run, indexed by its position in DIGIT_RUNS.
     */
    static final int[] DIGIT_COLORS = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFE070, 0xFFFF5040, 0xFFFFA020, 0xFF60A0FF, 0xFF60E060, 0xFFFFFFFF, 0xFFFFE070};
    static final int[] PANEL_CORNERS = {35, 209, 214, 218, 222, 224, 244};
    static final int[] PANEL_HEDGES = {212, 216, 220, 226, 245, 247};
    static final int[] PANEL_VEDGES = {210, 219, 225, 246, 248};

    /**
     * This returns the index in DIGIT_RUNS of the run holding module m, or -1. Modules 0..9 give
     * 0, 22..31 give 2, and 20 and 21 give -1.
     */
    static int digitRun(int m) {
        for (int r = 0; r < DIGIT_RUNS.length; r++) {
            if (m >= DIGIT_RUNS[r] && m < DIGIT_RUNS[r] + 10) {
                return r;
            }
        }
        return -1;
    }

    /** '+', '-', '/' or 0 for none. */
    static char signGlyph(int m) {
        if (m == 21) {
            return '/';
        }
        for (int r = 0; r < DIGIT_RUNS.length; r++) {
            int start = DIGIT_RUNS[r];
            // '+' goes two slots before a run and '-' one slot before it, but only where that slot
            // is not inside another run. So 20 is '+', 128 is '+', 129 is '-' and 196 is '-',
            // while 195 is the 9 of the run at 186. The '/' test comes first so that 21 is not
            // taken as '-'.
            if (start >= 2 && digitRun(start - 2) < 0 && m == start - 2) {
                return '+';
            }
            if (start >= 1 && digitRun(start - 1) < 0 && m == start - 1) {
                return '-';
            }
        }
        return 0;
    }

    static boolean contains(int[] list, int v) {
        for (int x : list) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    static int panelColor(int m) {
        switch (m) {
            case 209: case 210: case 212: return 0xFFC8A040;   // gold
            case 214: case 216: return 0xFF30A0A0;             // teal
            case 218: case 219: case 220: return 0xFF5080E0;   // blue
            case 222: case 247: case 248: return 0xFF606060;   // grey
            case 244: case 245: case 246: return 0xFFE0E0E0;   // white
            default: return 0xFF50B050;                        // green (35, 224, 225, 226)
        }
    }

    /** Module rectangle of the UI sheet. */
    static int[] uiModule(int m) {
        // Module m sits in grid column m % 16 and row m / 16, 16 px each, so module 35 is at (48,
        // 32).
        int x = m % 16 * 16, y = m / 16 * 16;
        // The two wide labels sit below the 256x256 grid, at y 256, which is why the sheet is 272
        // px tall. Their own grid cells stay empty.
        if (m == 176) {
            return new int[] {0, 256, 32, 12};
        }
        if (m == 177) {
            return new int[] {32, 256, 32, 12};
        }
        if (digitRun(m) >= 0 || signGlyph(m) != 0) {
            // Digits and signs are 7x11 from the cell's top-left corner, and '/' is 5x11.
            return new int[] {x, y, signGlyph(m) == '/' ? 5 : 7, 11};
        }
        if (contains(PANEL_CORNERS, m)) {
            return new int[] {x, y, 8, 8};
        }
        if (contains(PANEL_HEDGES, m)) {
            return new int[] {x, y, 8, 4};
        }
        if (contains(PANEL_VEDGES, m)) {
            return new int[] {x, y, 4, 8};
        }
        return new int[] {x, y, 16, 16};
    }

    static AnimSet uiSet() {
        AnimSet s = new AnimSet(7);
        for (int m = 0; m < 256; m++) {
            int[] r = uiModule(m);
            s.module(r[0], r[1], r[2], r[3]);
        }
        // There are only 255 frames, so module 255 has no frame.
        for (int f = 0; f < 255; f++) {     // frame f = module f centred (255 = most a u8 count allows)
            s.centred(f);
        }
        // This blinks between frames 65 and 66 every 8 ticks.
        s.action(step(65, 8), step(66, 8)); // 0: the blinking hint drawn at (220, 310) on the field
        return s;
    }

    static BufferedImage uiSheetImage() {
        BufferedImage img = image(256, 272);
        Graphics2D g = graphics(img);
        for (int m = 0; m < 256; m++) {
            int[] r = uiModule(m);
            int x = r[0], y = r[1], w = r[2], h = r[3];
            int run = digitRun(m);
            char sign = signGlyph(m);
            if (m == 176 || m == 177) {
                fill(g, m == 176 ? 0xFFE04020 : 0xFF808080, x, y, w, h);
                text(g, m == 176 ? "CRIT" : "MISS", x, y, w, h, 9, 0xFFFFFFFF);
            } else if (run >= 0) {
                text(g, String.valueOf(m - DIGIT_RUNS[run]), x, y, w, h, 10, DIGIT_COLORS[run]);
            } else if (sign != 0) {
                text(g, String.valueOf(sign), x, y, w, h, 10, 0xFFFFFFFF);
            } else if (contains(PANEL_CORNERS, m)) {
                int c = panelColor(m);
                fill(g, darker(c), x + 1, y, 7, 1);          // outer outline
                fill(g, darker(c), x, y + 1, 1, 7);
                fill(g, c, x + 1, y + 1, 7, 3);              // top band
                fill(g, c, x + 1, y + 1, 3, 7);              // left band
                fill(g, lighter(c), x + 2, y + 2, 6, 1);
                fill(g, lighter(c), x + 2, y + 2, 1, 6);
            } else if (contains(PANEL_HEDGES, m)) {
                int c = panelColor(m);
                fill(g, darker(c), x, y, w, 1);
                fill(g, c, x, y + 1, w, 2);
                fill(g, lighter(c), x, y + 2, w, 1);
                fill(g, darker(c), x, y + 3, w, 1);
            } else if (contains(PANEL_VEDGES, m)) {
                int c = panelColor(m);
                fill(g, darker(c), x, y, 1, h);
                fill(g, c, x + 1, y, 2, h);
                fill(g, lighter(c), x + 2, y, 1, h);
                fill(g, darker(c), x + 3, y, 1, h);
            } else if (m == 39 || m == 49) {                 // right-pointing arrow / menu cursor
                triangle(g, 0xFFFFE040, x + 3, y + 2, x + 13, y + 8, x + 3, y + 14);
            } else if (m == 40) {                            // up-pointing arrow
                triangle(g, 0xFFFFE040, x + 2, y + 13, x + 8, y + 3, x + 14, y + 13);
            } else {                                         // generic icon: a coloured tile
                // The hue steps by 0.137 of the circle per module so neighbouring icons differ:
                // module 1 is at 0.137 and module 2 at 0.274.
                int c = Color.HSBtoRGB((m * 0.137f) % 1f, 0.55f, 0.9f);
                fill(g, darker(c), x + 1, y + 1, 14, 14);
                fill(g, c, x + 2, y + 2, 12, 12);
                fill(g, lighter(c), x + 3, y + 3, 4, 4);
            }
        }
        g.dispose();
        return img;
    }

    // ---- set 87: field HUD, frames 0 (menu bought) and 1 (not bought), drawn at (120, 315) ----
    static AnimSet hudSet() {
        AnimSet s = new AnimSet(87);
        // With a bottom-centre anchor at (120, 315), the HUD spans x 88..152 and y 301..315.
        s.frameOf(s.module(0, 0, 64, 14), -32, -14);
        s.frameOf(s.module(0, 14, 64, 14), -32, -14);
        s.action(step(0, 1));
        return s;
    }

    static BufferedImage hudImage() {
        BufferedImage img = image(64, 28);
        Graphics2D g = graphics(img);
        fill(g, 0xC0203050, 0, 0, 64, 14);
        fill(g, 0xFFC8A040, 0, 0, 64, 1);
        text(g, "菜单", 0, 0, 64, 14, 10, 0xFFFFFFFF);
        fill(g, 0xC0303030, 0, 14, 64, 14);
        fill(g, 0xFF808080, 0, 14, 64, 1);
        text(g, "菜单", 0, 14, 64, 14, 10, 0xFF909090);
        g.dispose();
        return img;
    }

    // ---- set 88: start-up logo, drawn at (120, 160); action 0 ends after 28 ticks ----
    static AnimSet logoSet() {
        AnimSet s = new AnimSet(88);
        int plate = s.module(0, 0, 160, 64);
        int shine = s.module(160, 0, 8, 64);
        int still = s.frameOf(plate, -80, -32);
        int glowA = s.frame(part(plate, -80, -32, 0), part(shine, -60, -32, 0));
        int glowB = s.frame(part(plate, -80, -32, 0), part(shine, 0, -32, 0));
        int glowC = s.frame(part(plate, -80, -32, 0), part(shine, 60, -32, 0));
        // 10 + 3 + 3 + 3 + 9 = 28 ticks. The shine crosses the plate at -60, 0 and 60 from its
        // centre.
        s.action(step(still, 10), step(glowA, 3), step(glowB, 3), step(glowC, 3), step(still, 9));
        return s;
    }

    static BufferedImage logoImage() {
        BufferedImage img = image(168, 64);
        Graphics2D g = graphics(img);
        fill(g, 0xFF203060, 0, 0, 160, 64);
        fill(g, 0xFFC8A040, 0, 0, 160, 3);
        fill(g, 0xFFC8A040, 0, 61, 160, 3);
        oval(g, 0xFFC8A040, 8, 12, 40, 40);
        oval(g, 0xFF203060, 16, 20, 24, 24);
        text(g, "LOGO", 48, 0, 112, 64, 22, 0xFFFFFFFF);
        // The shine strip lies right of the plate, at x 160..167, as a module of its own.
        fill(g, 0x80FFFFFF, 160, 0, 8, 64);
        g.dispose();
        return img;
    }

    // ---- set 77: title logo, drawn at (120, 177); action 0 ends after 20 ticks, action 1 loops ----
    static AnimSet titleLogoSet() {
        AnimSet s = new AnimSet(77);
        int plate = s.module(0, 0, 200, 48);
        int shine = s.module(200, 0, 12, 48);
        int still = s.frameOf(plate, -100, -24);
        int glowA = s.frame(part(plate, -100, -24, 0), part(shine, -90, -24, 0));
        int glowB = s.frame(part(plate, -100, -24, 0), part(shine, -6, -24, 0));
        int glowC = s.frame(part(plate, -100, -24, 0), part(shine, 78, -24, 0));
        // 6 + 3 + 3 + 3 + 5 = 20 ticks; the idle loop below takes 30 + 2 + 2 + 2 = 36 ticks.
        s.action(step(still, 6), step(glowA, 3), step(glowB, 3), step(glowC, 3), step(still, 5));   // 0 appear
        s.action(step(still, 30), step(glowA, 2), step(glowB, 2), step(glowC, 2));                 // 1 idle loop
        return s;
    }

    static BufferedImage titleLogoImage() {
        BufferedImage img = image(212, 48);
        Graphics2D g = graphics(img);
        fill(g, 0xE0402010, 0, 0, 200, 48);
        fill(g, 0xFFC8A040, 0, 0, 200, 2);
        fill(g, 0xFFC8A040, 0, 46, 200, 2);
        fill(g, 0xFFC8A040, 0, 0, 2, 48);
        fill(g, 0xFFC8A040, 198, 0, 2, 48);
        text(g, "角色扮演", 0, 0, 200, 48, 24, 0xFFFFE070);
        fill(g, 0x70FFFFFF, 200, 0, 12, 48);
        g.dispose();
        return img;
    }

    // ---- sets 89..95: portraits, images in /4.pak. Image 48x64 ----
    // Every frame has its top-left corner at the point it is drawn at.
    // frames 0 and 3: whole portrait (message box, battle, menu panel); frame 1: 32x32 head;
    // frames 2 and 4: 24x24 face (save slots, battle status panel).
    static AnimSet portraitSet(int id) {
        AnimSet s = new AnimSet(id);
        // Head and face are crops of the same 48x64 image: the head from (8, 4) and the face from
        // (12, 10).
        int whole = s.module(0, 0, 48, 64);
        int head = s.module(8, 4, 32, 32);
        int face = s.module(12, 10, 24, 24);
        s.frameOf(whole, 0, 0);
        s.frameOf(head, 0, 0);
        s.frameOf(face, 0, 0);
        // Frames 3 and 4 repeat frames 0 and 2 so that every frame number used for a portrait
        // exists.
        s.frameOf(whole, 0, 0);
        s.frameOf(face, 0, 0);
        s.action(step(0, 1));
        return s;
    }

    static List<byte[]> portraitEntries() {
        List<byte[]> list = new ArrayList<>();
        for (int p = 0; p < 7; p++) {
            // Portrait 6 uses the villager's colours, matching /png8; it is VILLAGER_ICON in
            // messages.
            int body = p < 6 ? MEMBER_COLORS[p] : 0xFF8A6A3A;
            int hair = p < 6 ? HAIR_COLORS[p] : 0xFFB0B0B0;
            BufferedImage img = image(48, 64);
            Graphics2D g = graphics(img);
            fill(g, darker(darker(body)), 0, 0, 48, 64);
            fill(g, body, 4, 40, 40, 24);                 // shoulders
            oval(g, 0xFFF2C8A0, 10, 8, 28, 30);            // face
            fill(g, hair, 10, 4, 28, 10);                  // hair
            fill(g, 0xFF000000, 17, 22, 3, 3);             // eyes
            fill(g, 0xFF000000, 28, 22, 3, 3);
            fill(g, 0xFFA04040, 21, 30, 6, 2);             // mouth
            g.dispose();
            list.add(png(img));
        }
        return list;
    }

    // =====================================================================================
    // Start-up and title images
    // =====================================================================================

    /** Slides across the loading screen at y = 240. */
    static BufferedImage loadingImage() {
        BufferedImage img = image(24, 24);
        Graphics2D g = graphics(img);
        oval(g, 0xFFC8A040, 2, 2, 20, 20);
        oval(g, 0xFFFFE070, 7, 7, 10, 10);
        g.dispose();
        return img;
    }

    /** Intro backdrop, 240x557: scrolled up to y = -237, so rows 237..556 are the title screen. */
    static BufferedImage splashImage() {
        // 557 = 237 + 320, so after scrolling up by 237 the last 320 rows fill the 240x320 screen.
        BufferedImage img = image(240, 557);
        Graphics2D g = graphics(img);
        for (int y = 0; y < 557; y++) {                 // night sky turning to dawn
            float t = y / 556f;
            int r = (int) (10 + 120 * t), gg = (int) (10 + 60 * t), b = (int) (60 + 40 * t);
            fill(g, 0xFF000000 | (r << 16) | (gg << 8) | b, 0, y, 240, 1);
        }
        java.util.Random stars = new java.util.Random(46);   // fixed seed: same image every run
        for (int i = 0; i < 60; i++) {
            // Stars appear only in rows 0..299, above the hills.
            fill(g, 0xFFFFFFE0, stars.nextInt(240), stars.nextInt(300), 1, 1);
        }
        g.setColor(new Color(0xFF304020, true));       // hills
        g.fillPolygon(new int[] {0, 0, 60, 130, 190, 240, 240}, new int[] {557, 470, 430, 455, 420, 445, 557}, 7);
        fill(g, 0xFF203018, 0, 500, 240, 57);
        g.dispose();
        return img;
    }

    /** /2.pak: entries 0..5 title-menu labels, 6 down arrow, 7 up arrow. */
    static final String[] MENU_LABELS = {"新游戏", "读取进度", "音乐设置", "游戏帮助", "关于游戏", "退出游戏"};

    static List<byte[]> titleMenuEntries() {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < MENU_LABELS.length; i++) {
            BufferedImage img = image(120, 22);
            Graphics2D g = graphics(img);
            int c = Color.HSBtoRGB(0.08f + i * 0.12f, 0.6f, 0.55f);
            fill(g, 0xFFC8A040, 0, 0, 120, 22);
            fill(g, c, 2, 2, 116, 18);
            text(g, MENU_LABELS[i], 0, 0, 120, 22, 13, 0xFFFFFFFF);
            g.dispose();
            list.add(png(img));
        }
        // The arrows are entries 6 and 7, right after the six labels, so adding a label would move
        // their entry numbers.
        BufferedImage down = image(16, 9);
        Graphics2D g = graphics(down);
        triangle(g, 0xFFFFE070, 0, 0, 16, 0, 8, 9);
        g.dispose();
        list.add(png(down));
        BufferedImage up = image(16, 9);
        g = graphics(up);
        triangle(g, 0xFFFFE070, 0, 9, 16, 9, 8, 0);
        g.dispose();
        list.add(png(up));
        return list;
    }

    // =====================================================================================
    // Texts (/3.pak): entry 0 = base table, entry s+1 = texts of scene s
    // =====================================================================================

    static final int BASE_TEXT_COUNT = 1117;
    /**
     * With 54 scenes, the names take 949..1002 and the member names start right after, at 1003.
     * /3.pak, /5.pak and /6.pak each hold one entry per scene.
     */
    static final int SCENE_COUNT = 54;          // scene ids 0..53 (names 949..1002)
    static final int FIRST_SCENE = 46, HOUSE_SCENE = 47;

    static String[] baseTexts() {
        // There are 1117 texts, ids 0..1116, and the highest id set below is 1116, so any new id
        // above that needs this raised.
        String[] t = new String[BASE_TEXT_COUNT];
        for (int i = 0; i < t.length; i++) {
            // Every slot gets a placeholder, so the base table never has a null, which textTable
            // refuses.
            t[i] = "文本" + i;      // placeholder for every id without a real label
        }
        // Note: '/' starts a colour code in texts, so normal texts never contain it.
        // type-1 items (consumables): name 0+id, description 15+id
        String[][] items = {
            {"药水", "恢复50点生命"}, {"魔法水", "恢复30点魔法"},
            {"复活草", "救起倒下的同伴"}, {"大药水", "恢复150点生命"}, {"伤药", "战斗中恢复40点生命"}};
        // Descriptions start 15 ids after the names, so up to 15 type-1 items fit before the two
        // ranges overlap. Item 4 has name 4 and description 19.
        for (int i = 0; i < items.length; i++) {
            t[i] = items[i][0];
            t[15 + i] = items[i][1];
        }
        // type-2 items (equipment): name 30+id, description 191+id
        String[][] gear = {
            {"木剑", "攻击加5"}, {"铁剑", "攻击加12"}, {"布衣", "防御加4"},
            {"皮甲", "防御加9，生命加20"}, {"皮帽", "防御加3"}, {"护身符", "魔法加10，闪避加3"},
            {"木杖", "魔法加8，苏雨专用"}};
        // Equipment names are 30+id and descriptions 191+id, so 木剑 uses 30 and 191.
        for (int i = 0; i < gear.length; i++) {
            t[30 + i] = gear[i][0];
            t[191 + i] = gear[i][1];
        }
        t[352] = "旧地图";          // type-0 item
        // type-4 items (key items): name 372+id
        String[] keyItems = {"村长的信", "旧钥匙", "草药篮", "铜钥匙", "银钥匙", "金钥匙", "神秘石",
            "古书", "地图碎片", "护符碎片", "船票", "冒险手册", "幸运符"};
        for (int i = 0; i < keyItems.length; i++) {
            t[372 + i] = keyItems[i];
        }
        // skills: name 442+id, description 511+id
        String[][] skills = {
            {"重击", "全力一击，伤害较高"}, {"治疗术", "恢复一名同伴的生命"},
            {"火球术", "火焰攻击一名敌人"}, {"雷暴", "雷电攻击全体敌人"},
            {"冰箭", "冰冷的箭攻击一名敌人"}, {"回复术", "大量恢复一名同伴的生命"},
            {"鼓舞", "全队恢复少量生命"}, {"疾风斩", "快速斩击一名敌人"}};
        // Skill descriptions sit 69 ids after the names (511 - 442).
        for (int i = 0; i < skills.length; i++) {
            t[442 + i] = skills[i][0];
            t[511 + i] = skills[i][1];
        }
        t[714] = "去村长家看看";    // task log 714+k
        t[715] = "收下村民的药水";
        t[716] = "和苏雨一起出发";
        t[717] = "打败村外的怪物";
        // UI texts
        t[881] = "等级不足";
        t[882] = "这里不能使用";
        t[893] = "确定退出游戏吗？";
        t[894] = "读取这个进度吗？";
        t[895] = "覆盖这个进度吗？";
        t[896] = "保存到这里吗？";
        t[900] = "暂无任务";
        t[901] = "无";
        t[904] = "金钱不足";
        t[909] = "装备";
        t[910] = "卸下";
        t[911] = "强化";
        t[912] = "使用这个物品吗？";
        t[914] = "这个物品已经带满了";    // shop: 99 or more held, nothing is bought
        t[915] = "是";              // left soft key (sound prompt: music on); left choice of yes/no panels
        t[916] = "否";              // right soft key (music off); right choice
        t[918] = "没有可用的技能";
        t[919] = "没有可用的物品";
        t[920] = "魔法不足";
        t[921] = "战斗胜利";
        t[922] = "战斗失败";
        t[923] = "逃跑成功";
        t[924] = "逃跑失败";
        t[925] = "这场战斗无法逃跑";
        t[926] = "获得经验";
        t[927] = "获得";
        t[928] = "获得金钱";
        t[929] = "升到";
        t[930] = "学会了";
        t[931] = "级";
        t[932] = "两";
        t[933] = "×";
        t[937] = "无法再强化";
        t[938] = "强化成功";
        t[939] = "空";              // empty save slot
        t[940] = "没有效果";
        t[941] = "是否开启音乐？";
        t[942] = "使用成功";
        t[944] = "队伍已满";
        t[945] = "主角必须留在队伍中";
        t[946] = "队伍中必须有能战斗的同伴";
        t[947] = "全军覆没，游戏结束";
        t[948] = "请选择数量";
        // scene names 949+s
        for (int s = 0; s < SCENE_COUNT; s++) {
            t[949 + s] = "场景" + s;
        }
        // These override the generic names set in the loop above, so that loop must stay first.
        t[949 + FIRST_SCENE] = "新手村";
        t[949 + HOUSE_SCENE] = "村长家";
        // party member names 1003+m
        String[] members = {"林风", "苏雨", "石磊", "月儿", "阿木", "夜影"};
        for (int m = 0; m < members.length; m++) {
            t[1003 + m] = members[m];
        }
        t[1009] = "该同伴没有倒下";
        t[1010] = "该同伴已经倒下";
        t[1011] = "的";
        t[1012] = "升级了";
        // purchases: item names 1018+k, menu descriptions 1027+k, panel descriptions 1036+k
        String[][] buy = {
            {"双倍经验", "战斗经验变为两倍", "购买后战斗获得的经验变为两倍。"},
            {"开启存档", "可以在游戏中存档", "购买后可以在菜单中保存进度。"},
            {"冒险手册", "开启野外菜单", "购买后获得冒险手册，可在野外打开菜单。"},
            {"等级上限", "等级上限提升到45", "购买后角色的等级上限提升到45级。"},
            {"四倍金钱", "战斗金钱变为四倍", "购买后战斗获得的金钱变为四倍。"},
            {"幸运符", "获得幸运符", "购买后获得幸运符。"},
            {"五千金", "获得5000两", "购买后立即获得5000两。"},
            {"完整剧情", "开启后续剧情", "购买后可以继续后面的冒险。"},
            {"原地复活", "战败后原地复活", "购买后全员复活并提升2级，继续战斗。"}};
        // The nine purchases fill 1018..1026, 1027..1035 and 1036..1044, and 1045 follows
        // directly.
        for (int k = 0; k < buy.length; k++) {
            t[1018 + k] = buy[k][0];
            t[1027 + k] = buy[k][1];
            t[1036 + k] = buy[k][2];
        }
        t[1045] = "要购买这个功能吗？";
        t[1046] = "金钱不足，要购买金钱吗？";
        t[1047] = "已经购买过了";
        t[1051] = "正在发送短信……";
        t[1052] = "购买成功！";
        t[1053] = "发送失败";
        t[1054] = "物品已放入背包";
        t[1055] = "现在不能使用";
        // loading tips 1056..1061
        t[1056] = "提示：多和村民交谈会有收获";
        t[1057] = "提示：按确认键和人物对话";
        t[1058] = "提示：记得装备新买的武器";
        t[1059] = "提示：生命不足时及时使用药水";
        t[1060] = "提示：技能需要消耗魔法";
        t[1061] = "提示：走到出口可以进入新区域";
        t[1062] = "短信功能暂时不能使用，请稍后再试";
        t[1063] = "返回";           // right soft key
        t[1064] = "确定";           // left soft key
        // sound menu 1065..1068 (1067 and 1068 are the two choices)
        t[1065] = "音乐设置";
        t[1066] = "请选择";
        t[1067] = "开";
        t[1068] = "关";
        // help 1069..1088
        String[] help = {
            "游戏帮助",
            "方向键或2468键：移动",
            "确认键或5键：对话和确认",
            "左软键：确定",
            "右软键：返回",
            "靠近人物按确认键对话",
            "走到出口进入下一个区域",
            "左软键在野外打开菜单",
            "7键查看任务日志",
            "菜单中可查看状态和装备",
            "战斗中可攻击、用技能和物品",
            "技能需要消耗魔法",
            "打败怪物获得经验和金钱",
            "经验足够时等级提升",
            "等级提升后能力增强",
            "商店中可以买卖物品",
            "装备武器防具提高能力",
            "复活草能救起倒下的同伴",
            "主菜单中可以读取进度",
            "祝你冒险愉快！"};
        for (int i = 0; i < help.length; i++) {
            t[1069 + i] = help[i];
        }
        // about 1089..1098
        String[] about = {
            "关于游戏",
            "IMARPG2",
            "角色扮演游戏",
            "版本 1.0",
            "屏幕 240×320",
            "图像和文字为占位内容",
            "数据由MakeData生成",
            "上下键选择，确认键进入",
            "右软键返回",
            "感谢游玩"};
        for (int i = 0; i < about.length; i++) {
            t[1089 + i] = about[i];
        }
        t[1109] = "需要冒险手册才能打开菜单";
        t[1110] = "同伴复活了！";
        t[1115] = "发送";            // purchase confirm page, left soft key
        t[1116] = "点播";            // purchase offer page, left soft key
        // This check covers only the base table. Scene texts such as VILLAGE_TEXTS[5] use '/'
        // colour codes on purpose.
        for (String s : t) {
            check(s.indexOf('/') < 0, "'/' in a base text: " + s);
        }
        return t;
    }

    // Texts of scene 46 (relative ids used by its scripts)
    static final int T_LATER = 0, T_HELLO = 1, T_ASK = 2, T_YES = 3, T_NO = 4, T_GOT = 5, T_REFUSE = 6;
    static final String[] VILLAGE_TEXTS = {
        "村民：药水要省着点用，路上小心！",
        "村民：你好，年轻人！最近村子外面不太平。",
        "我这里有些药水，你要收下吗？",
        "收下",
        "不用了",
        "得到了/r药水/b×3！",
        "村民：需要的时候再来找我吧。",
        "箱子是空的。"};
    static final int T_CHEST_EMPTY = 7;

    static List<byte[]> textPackEntries() {
        List<byte[]> list = new ArrayList<>();
        list.add(textTable(baseTexts()));
        for (int s = 0; s < SCENE_COUNT; s++) {
            // Entry s + 1 holds scene s, after the base table at 0. Scenes with no texts still get
            // a table with count 0 (00 00), not an empty entry.
            list.add(textTable(s == FIRST_SCENE ? VILLAGE_TEXTS : new String[0]));   // entry s+1
        }
        return list;
    }

    // =====================================================================================
    // Tables (/1.pak entry 0): T0 monsters, T1 growth, T2 items, T3 skills, T4 field items,
    // T5 formations, T6 unused, T7 equipment, T8 key items, T9 unused
    // =====================================================================================

    static byte[] levelTables() {
        Bytes b = new Bytes();
        // The tables are identified only by position, T0 to T9, so T6 and T9 remain as empty
        // tables to keep the later ones in place.
        b.raw(table(types(26, 1), MONSTERS));
        b.raw(table(GROWTH_TYPES, growthRows()));
        b.raw(table(types(12, 1), ITEMS));
        b.raw(table(types(13, 1), SKILLS));
        b.raw(table(types(1, 1), FIELD_ITEMS));
        b.raw(table(types(3, 1), FORMATIONS));
        // An empty table is 4 bytes: zero columns and zero rows.
        b.raw(table(new int[0], new int[0][]));
        b.raw(table(types(14, 1), EQUIPMENT));
        b.raw(table(types(1, 1), KEY_ITEMS));
        b.raw(table(new int[0], new int[0][]));
        return b.bytes();
    }

    // T0 monsters: 0 boss flag, 1 image (png41+v), 2 level, 3 gold, 4 -, 5 exp, 6 HP, 7 MP,
    // 8 attack, 9 magic, 10 defence, 11 -, 12 -, 13 speed (lower acts first), 14/16 skill ids,
    // 15/17 skill chances (-1 = none),
    // 18/20/22 drop global item ids, 19/21/23 drop chances %, 24, 25 extra stats.
    static final int[][] MONSTERS = {
        // 0  1  2   3  4   5   6  7   8  9  10 11 12  13  14  15  16  17  18  19  20 21  22 23 24 25
        {0, 0, 1,  5, 0,  6, 30, 4,  8, 2,  3, 0, 0, 30, -1, -1, -1, -1,  0, 30, -1, 0, -1, 0, 0, 0},   // 0 slime
        {0, 1, 2,  8, 0, 10, 24, 5, 10, 6,  2, 0, 0, 20, -1, -1, -1, -1,  1, 20, -1, 0, -1, 0, 0, 0},   // 1 bat
        {0, 2, 3, 12, 0, 15, 45, 4, 13, 2,  5, 0, 0, 25, -1, -1, -1, -1,  0, 25,  2, 5, -1, 0, 0, 0},   // 2 wolf
        {0, 0, 1,  7, 0, 20, 40, 9,  9, 4,  3, 0, 0, 10,  2, 100, -1, -1,  1, 100, -1, 0, -1, 0, 0, 0}, // 3 fire slime
    };
    // (max MP, column 7, must be above 0: the battle HUD divides by it)

    // T1 growth: row = member * 45 + level index. Columns: 0 skill learned (<0 none),
    // 1-2 unused, 3 total exp of the level (s32), 4 max HP, 5 max MP, 6 attack, 7 magic,
    // 8 defence, 9 critical %, 10 evasion %, 11 speed (lower acts first), 12 extra stat.
    static final int[] GROWTH_TYPES = {1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    // per member: HP, +HP, MP, +MP, attack, +attack, magic, +magic, defence, +defence, crit, evade, speed
    static final int[][] MEMBER_GROWTH = {
        {60, 14, 10, 3, 12, 3,  4, 1,  8, 2,  5,  5, 20},   // 林风, swordsman
        {45, 10, 30, 6,  6, 1, 12, 3,  5, 1,  3,  8, 22},   // 苏雨, healer
        {80, 18,  5, 2, 10, 2,  2, 1, 12, 3,  3,  3, 30},   // 石磊, guard
        {40,  9, 35, 7,  5, 1, 14, 3,  4, 1,  4, 10, 24},   // 月儿, mage
        {55, 12, 15, 3, 11, 2,  6, 1,  7, 2, 12, 12, 18},   // 阿木, hunter
        {50, 11, 15, 3, 10, 2,  5, 1,  6, 2, 15, 15, 15},   // 夜影, thief
    };
    // {member, level index, skill}: the skill is learned on reaching level index + 1
    static final int[][] LEARNED = {
        {0, 0, 0}, {0, 4, 7}, {1, 0, 1}, {1, 5, 5}, {2, 2, 6},
        {3, 0, 2}, {3, 3, 4}, {3, 7, 3}, {4, 1, 4}, {5, 1, 7}};

    static int[][] growthRows() {
        // 6 members × 45 levels gives 270 rows; member 1 at level index 0 is row 45.
        int[][] rows = new int[6 * 45][];
        for (int m = 0; m < 6; m++) {
            int[] g = MEMBER_GROWTH[m];
            for (int l = 0; l < 45; l++) {
                int skill = -1;
                // If two LEARNED rows name the same member and level, the later one wins.
                for (int[] learn : LEARNED) {
                    if (learn[0] == m && learn[1] == l) {
                        skill = learn[2];
                    }
                }
                int exp = 10 * l * l + 20 * l;     // 0, 30, 80, 150, ... 20240: strictly increasing
                // Stats grow linearly with the level index, so 林风 at level index 4 has 60 + 14 × 4
                // = 116 HP. Crit, evade, speed and the extra stat stay fixed.
                rows[m * 45 + l] = new int[] {skill, 0, 0, exp,
                    g[0] + g[1] * l, g[2] + g[3] * l, g[4] + g[5] * l, g[6] + g[7] * l,
                    g[8] + g[9] * l, g[10], g[11], g[12], 0};
            }
        }
        return rows;
    }

    // T2 type-1 items: 0 buy, 1 sell, 2 target (0 ally, 1 enemy), 3 number of targets,
    // 4 (0 usable in the field menu, 1 battle only), 5/6 and 7/8 (effect, amount: 2 HP, 3 MP,
    // 17 revive), 9-10 unused, 11 effect action of set 6.
    static final int[][] ITEMS = {
        { 20, 10, 0, 1, 0,  2,  50, 0,  0, 0, 0, 12},   // 0 药水
        { 40, 20, 0, 1, 0,  3,  30, 0,  0, 0, 0, 14},   // 1 魔法水
        {100, 50, 0, 1, 0, 17,   1, 2, 30, 0, 0, 15},   // 2 复活草
        { 80, 40, 0, 1, 0,  2, 150, 0,  0, 0, 0, 12},   // 3 大药水
        { 30, 15, 0, 1, 1,  2,  40, 0,  0, 0, 0, 12},   // 4 伤药 (battle item: column 4 = 1)
    };

    // T3 skills: 0 target (0 ally, 1 enemy, 2 all), 1 number of targets (0 = all on the side),
    // 2 MP cost, 3-5 and 6-8 (effect, amount, chance %: 1 damage, 2 HP, 10 HP %), 9 evolves to,
    // 10 uses needed (-1 none), 11 unused, 12 effect action of set 6.
    static final int[][] SKILLS = {
        {1, 1,  3,  1, 20, 100, 0, 0, 0, -1, -1, 0,  8},   // 0 重击
        {0, 1,  4,  2, 40, 100, 0, 0, 0, -1, -1, 0,  9},   // 1 治疗术
        {1, 1,  5,  1, 30, 100, 0, 0, 0, -1, -1, 0, 10},   // 2 火球术
        {2, 0, 10,  1, 25, 100, 0, 0, 0, -1, -1, 0, 11},   // 3 雷暴
        {1, 1,  4,  1, 24, 100, 0, 0, 0, -1, -1, 0, 13},   // 4 冰箭
        {0, 1,  8,  2, 80, 100, 0, 0, 0, -1, -1, 0,  9},   // 5 回复术
        {0, 0,  6, 10, 20, 100, 0, 0, 0, -1, -1, 0,  9},   // 6 鼓舞
        {1, 1,  6,  1, 35, 100, 36, 2, 100, -1, -1, 0,  8},   // 7 疾风斩 (+ 2 turns of effect 36 = effects[18], confusion)
    };

    // T4 type-0 items (used in the field): 0 value passed to leader.applyItem
    static final int[][] FIELD_ITEMS = {{0}};                 // 0 旧地图

    // T5 battle formations: three T0 ids, -1 = empty
    static final int[][] FORMATIONS = {
        {0, -1, -1}, {0, 0, -1}, {1, -1, -1}, {1, 0, -1}, {2, -1, -1}, {2, 0, 1}, {3, -1, -1}};

    // T7 type-2 items (equipment): 0 slot, 1..8 four (attribute, amount) pairs (1 attack,
    // 2 magic, 3 defence, 4 HP, 5 MP, 6 crit, 7 evade), 9 buy, 10 sell, 11 required level index,
    // 12 upgrade to (<0 none), 13 wearer (0 anyone, else member + 1).
    static final int[][] EQUIPMENT = {
        {0, 1,  5, 0,  0, 0, 0, 0, 0,  50,  25, 0,  1, 0},   // 0 木剑
        {0, 1, 12, 0,  0, 0, 0, 0, 0, 150,  75, 4, -1, 0},   // 1 铁剑
        {1, 3,  4, 0,  0, 0, 0, 0, 0,  40,  20, 0,  3, 0},   // 2 布衣
        {1, 3,  9, 4, 20, 0, 0, 0, 0, 120,  60, 3, -1, 0},   // 3 皮甲
        {2, 3,  3, 0,  0, 0, 0, 0, 0,  30,  15, 0, -1, 0},   // 4 皮帽
        {3, 5, 10, 7,  3, 0, 0, 0, 0, 200, 100, 5, -1, 0},   // 5 护身符
        {0, 2,  8, 0,  0, 0, 0, 0, 0,  60,  30, 0, -1, 2},   // 6 木杖 (only 苏雨, member 1, wears it)
    };

    // T8 type-4 items (key items): 0 max stack. Items 11 and 12 are granted by purchases.
    static final int[][] KEY_ITEMS = {
        {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {9}, {9}, {1}, {1}, {1}};

    // Global item ids (scripts, drops): [0,5) items, [5,12) equipment, [12,13) field items,
    // [13,26) key items.
    static final int POTION = 0;

    // =====================================================================================
    // Scenes: /5.pak headers, /6.pak scripts, maps and tilesets
    // =====================================================================================

    static final int VILLAGE_MAP = 0, HOUSE_MAP = 1;

    // Scene 46 (new game): village, map 0 (20 x 25 tiles). Pixel positions are tile * 16 + 8.
    static final int START_X = 168, START_Y = 344;          // leader start, tile (10, 21), facing up
    /**
     * A pixel position is tile * 16 + 8, the centre of the tile: tile 6 gives 104 and tile 11
     * gives 184.
     */
    static final int VILLAGER_X = 104, VILLAGER_Y = 184;    // NPC 0, tile (6, 11)
    static final int DOOR46_X = 168, DOOR46_Y = 72;         // NPC 1 = trigger, house door tile (10, 4)
    static final int BATTLE46_X = 280, BATTLE46_Y = 168;    // NPC 2 = trigger, monster grass tile (17, 10)
    /**
     * These are passed in this order as the three arguments of cmd 21. Formation 0 is the first
     * row of FORMATIONS, a single slime.
     */
    static final int BATTLE46_FORMATION = 0, BATTLE_CAN_ESCAPE = 1, BATTLE_GAME_OVER = 0;   // cmd 21 args
    /**
     * This is three tiles south of the door trigger at (10, 4), so coming out of the house does
     * not step straight back in.
     */
    static final int BACK46_X = 168, BACK46_Y = 120;        // arrival from scene 47, tile (10, 7), facing down
    // Scene 47: house, map 1 (15 x 20 tiles)
    static final int DOOR47_X = 120, DOOR47_Y = 296;        // NPC 0 = trigger, exit tile (7, 18)
    /**
     * This is two tiles north of the exit trigger at (7, 18), whose box spans y 288..303, so
     * arriving in the house does not land on it.
     */
    static final int ARRIVE47_X = 120, ARRIVE47_Y = 256;    // arrival from scene 46, tile (7, 16), facing up

    /**
     * Variable numbers are shared by the scripts of every scene (VAR_FROM_HOUSE links scenes 46
     * and 47), so two meanings must not use the same number.
     */
    static final int VAR_TALKED = 20, VAR_CHOICE = 21, VAR_FROM_HOUSE = 23;   // saved script variables
    static final int VAR_STARTED = 24;      // the new-game gifts of scene 46 were given
    static final int VAR_SHOP_OPEN = 188;   // the right soft key opens the purchase menu in the field

    static final int TYPE_NORMAL = 0, TYPE_HIDDEN = 9;   // NPC type (Unit param): 9 = never drawn

    /** One NPC of a scene header: anim set, image, type, position, collision box. */
    static byte[] npc(int anim, int image, int type, int x, int y, int bx, int by, int bw, int bh) {
        // Layout: s8 anim set, s8 image, s16 type, s16 x and y, then the collision box as an
        // offset and size from the position. The villager box -6, -10, 12, 12 covers x -6..5 and y
        // -10..1 around the feet.
        return new Bytes().s8(anim).s8(image).s16(type).s16(x).s16(y)
            .s16(bx).s16(by).s16(bw).s16(bh)
            .s8(0)                          // no (item, count) list
            .bytes();
    }

    // Shop and chest of scene 46 (cmd 40). NPC 3 = shopkeeper at tile (2, 16), NPC 4 = chest at tile (2, 20).
    static final int SHOP46 = 3, CHEST46 = 4;
    /**
     * Positions are tile * 16 + 8: 2 gives 40, 16 gives 264 and 20 gives 328.
     */
    static final int SHOP46_X = 40, SHOP46_Y = 264, CHEST46_X = 40, CHEST46_Y = 328;
    static final int TYPE_CHEST = 65;       // cmd 40 on a type-65 unit hands out its list instead of selling it
    static final int CHEST_SET = 14;        // sprite set and image of the chest: action 0 shut, 1 open
    static final int CHEST_SHUT = 0, CHEST_OPEN = 1;
    static final int VAR_CHEST_OPENED = 30; // the chest of scene 46 was opened
    static final int GOLD = 0xFFFF;         // global id of gold in an (id, count) list
    static final int SHOP = 40;             // script cmd 40: shop or chest of the actor

    /** Global item id of equipment i (type-2 ids follow the type-1 items). */
    static int gear(int i) {
        // Type-2 ids come right after the ITEMS rows, so gear(0) is 5 and gear(6) is 11. Adding a
        // row to ITEMS moves every equipment id, including the literal 5 and 7 given in the scene
        // 46 setup.
        return ITEMS.length + i;
    }

    /** The shopkeeper's goods: (global item id, stock); the price comes from the item's table. */
    static int[][] shopGoods() {
        // Each good has a stock of 99; ids 0 and 1 are 药水 and 魔法水.
        return new int[][] {{POTION, 99}, {1, 99}, {gear(0), 99}, {gear(2), 99}};   // 药水 魔法水 木剑 布衣
    }

    /** The chest's loot: (global item id, count). */
    static int[][] chestLoot() {
        // GOLD (0xFFFF) passes s16 as 65535 and is written as FF FF.
        return new int[][] {{3, 2}, {gear(4), 1}, {GOLD, 100}};   // 大药水 ×2, 皮帽, 100 两
    }

    /** An NPC with an (id, count) list: the goods of a shop or the loot of a chest (cmd 40). */
    static byte[] npc(int anim, int image, int type, int x, int y, int bx, int by, int bw, int bh, int[][] pairs) {
        Bytes b = new Bytes().s8(anim).s8(image).s16(type).s16(x).s16(y)
            .s16(bx).s16(by).s16(bw).s16(bh)
            .s8(pairs.length * 2);          // count of shorts: two per pair
        for (int[] p : pairs) {
            b.s16(p[0]).s16(p[1]);
        }
        return b.bytes();
    }

    static byte[] sceneHeader(int mapId, byte[]... npcs) {
        // s8 map id, then s8 NPC count. An NPC's index in this list is its actor number in
        // scripts.
        Bytes b = new Bytes().s8(mapId).s8(npcs.length);
        for (byte[] n : npcs) {
            b.raw(n);
        }
        return b.bytes();
    }

    static List<byte[]> sceneHeaderEntries() {
        List<byte[]> list = new ArrayList<>();
        for (int s = 0; s < SCENE_COUNT; s++) {
            if (s == FIRST_SCENE) {
                // The order fixes actor numbers: villager 0, door 1, grass 2, shopkeeper 3
                // (SHOP46) and chest 4 (CHEST46).
                list.add(sceneHeader(VILLAGE_MAP,
                    npc(8, 8, TYPE_NORMAL, VILLAGER_X, VILLAGER_Y, -6, -10, 12, 12),   // 0 villager
                    npc(9, 9, TYPE_HIDDEN, DOOR46_X, DOOR46_Y, -8, -8, 16, 16),        // 1 house door
                    npc(9, 9, TYPE_HIDDEN, BATTLE46_X, BATTLE46_Y, -8, -8, 16, 16),    // 2 monster grass
                    npc(8, 8, TYPE_NORMAL, SHOP46_X, SHOP46_Y, -6, -10, 12, 12, shopGoods()),            // 3 shopkeeper
                    npc(CHEST_SET, CHEST_SET, TYPE_CHEST, CHEST46_X, CHEST46_Y, -8, -8, 16, 16, chestLoot())));   // 4 chest
            } else if (s == HOUSE_SCENE) {
                list.add(sceneHeader(HOUSE_MAP,
                    npc(9, 9, TYPE_HIDDEN, DOOR47_X, DOOR47_Y, -8, -8, 16, 16)));      // 0 exit
            } else {
                // Every scene id from 0 to 53 needs a header; the unused ones point at map 0 with
                // no NPCs.
                list.add(sceneHeader(VILLAGE_MAP));   // unused scene: map 0, nobody (never entered)
            }
        }
        return list;
    }

    // Script commands. ARGC = argument count of each opcode (ScreenLayout.commandArgCounts).
    static final int[] ARGC = {7, 0, 0, 5, 4, 3, 2, 4, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 1, 2, 3, 3, 0, 0, 2, 2, 4,
        4, 1, 3, 4, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 6, 7, 6, 7, 6, 0, 1, 3, 3, 3, 3, 2, 1, 1, 3, 1, 2};

    /**
     * These are opcode numbers, and each must agree with its place in ARGC.
     */
    static final int IF = 0, ENDIF = 1, VAR = 3, CHANGE_SCENE = 4, PLACE = 5, SHOW = 6, MESSAGE = 7,
        SET_ANIM = 12, CHOICE = 16, PARTY = 17, GIVE_ITEM = 19, TEACH = 20, BATTLE = 21, TASK = 26, CONTROL = 28,
        MUSIC = 52, BANNER = 56;
    static final int EQ = 0, NE = 1;            // IF comparisons
    static final int LITERAL = 0, VARIABLE = 1; // IF / VAR operand kinds
    static final int ASSIGN = 6;                // VAR operation
    /**
     * Actor -1 stands for party member 0 in PLACE, CONTROL and as a script's actor.
     */
    static final int LEADER = -1;               // actor index of party member 0
    static final int BOX_BOTTOM = 5, NO_ICON = -1, VILLAGER_ICON = 6;

    static int[] cmd(int op, int... args) {
        // A wrong argument count would shift every later argument of every later script in the
        // entry, so it is refused while the data is built. ARGC is indexed by opcode, so opcodes
        // run 0..57.
        check(args.length == ARGC[op], "opcode " + op + " takes " + ARGC[op] + " arguments");
        int[] c = new int[args.length + 1];
        c[0] = op;
        System.arraycopy(args, 0, c, 1, args.length);
        return c;
    }

    static int[] ifVar(int var, int op, int value) {
        // This compares variable var with a literal; the two zeros fill out the seven fixed
        // arguments of cmd 0.
        return cmd(IF, VARIABLE, var, 0, op, LITERAL, value, 0);
    }

    static int[] setVar(int var, int value) {
        // cmd 3 with operation 6 stores the literal in var.
        return cmd(VAR, var, ASSIGN, LITERAL, value, 0);
    }

    /** cmd 7: portrait icon (-1 none, 0..6), icon alignment, box position, relative text id. */
    static int[] message(int icon, int text) {
        // This always uses the bottom box and icon alignment 0. The text is a relative id into the
        // current scene's table, so T_HELLO is VILLAGE_TEXTS[1].
        return cmd(MESSAGE, icon, 0, BOX_BOTTOM, text);
    }

    /** One script: trigger actor, type (0 auto, 1 talk, 2 touch, 4 at load), repeat flag, commands. */
    static class Script {
        final int actor, type, repeat;
        final int[][] commands;

        Script(int actor, int type, int repeat, int[]... commands) {
            check(commands.length > 0, "a script needs at least one command");
            this.actor = actor;
            this.type = type;
            this.repeat = repeat;
            this.commands = commands;
        }
    }

    /** /6.pak entry: s16 n, actors, types, repeat flags, command counts, opcodes, arguments. */
    static byte[] scripts(Script... list) {
        // Scripts are stored as parallel arrays: all actors, then all types, repeat flags and
        // command counts, then every opcode of every script, then every argument. No per-command
        // argument count is written, so arguments can only be located through ARGC.
        Bytes b = new Bytes().s16(list.length);
        for (Script s : list) b.s16(s.actor);
        for (Script s : list) b.s8(s.type);
        for (Script s : list) b.s8(s.repeat);
        for (Script s : list) b.s16(s.commands.length);
        for (Script s : list) for (int[] c : s.commands) b.s16(c[0]);
        // Arguments follow all opcodes, in the same script and command order. The house setup, for
        // example, contributes 2 + 1 + 1 = 4 shorts (MUSIC, CONTROL, BANNER).
        for (Script s : list) for (int[] c : s.commands) for (int i = 1; i < c.length; i++) b.s16(c[i]);
        return b.bytes();
    }

    static byte[] villageScripts() {
        // This runs once at load (type 4, no repeat). VAR_FROM_HOUSE is tested first and then
        // cleared, so only an arrival straight from the house keeps cmd 4's position; any other
        // entry puts the leader at START_X, START_Y. The gifts sit behind VAR_STARTED, which is
        // set inside the same block, so they are given once. SET_ANIM 21 is the idle action facing
        // down (19 + 2). GIVE_ITEM 5 and 7 are gear(0) and gear(2) only while ITEMS has five rows.
        Script setup = new Script(LEADER, 4, 0,
            ifVar(VAR_FROM_HOUSE, EQ, 0),          // a new game: the leader starts on the path
                cmd(PLACE, LEADER, START_X, START_Y),
            cmd(ENDIF),                            // (coming out of the house: cmd 4 placed him)
            setVar(VAR_FROM_HOUSE, 0),
            cmd(SHOW, 0, 1),                       // villager visible
            cmd(SET_ANIM, 0, 21, 1),               // villager idles facing down (looping)
            cmd(SET_ANIM, SHOP46, 21, 1),          // shopkeeper idles facing down
            ifVar(VAR_CHEST_OPENED, NE, 0),        // an opened chest stays open
                cmd(SET_ANIM, CHEST46, CHEST_OPEN, 1),
            cmd(ENDIF),
            cmd(MUSIC, 1, 0),                      // field music = sfx1
            cmd(MUSIC, 2, 1),                      // battle music = sfx2
            ifVar(VAR_STARTED, EQ, 0),             // a new game, once: what the field menus show
                cmd(PARTY, 2, 1, 0),               // member 1 (苏雨) joins the list, not the active party
                cmd(GIVE_ITEM, 5, 1),              // equipment 0 木剑
                cmd(GIVE_ITEM, 7, 1),              // equipment 2 布衣
                cmd(GIVE_ITEM, gear(6), 1),        // equipment 6 木杖 (苏雨 only)
                cmd(GIVE_ITEM, gear(EQUIPMENT.length), 1),                          // field item 0 旧地图
                cmd(GIVE_ITEM, gear(EQUIPMENT.length) + FIELD_ITEMS.length, 1),     // key item 0
                cmd(TEACH, 0, 0, 1),               // 林风: skills 0 重击 and 7 疾风斩
                cmd(TEACH, 0, 7, 1),
                cmd(TEACH, 1, 1, 1),               // 苏雨: skill 1 治疗术
                cmd(TASK, 0, 0, 0, 0),             // quest log: texts 714, 715, 716
                cmd(TASK, 0, 0, 0, 1),
                cmd(TASK, 0, 0, 0, 2),
                setVar(VAR_STARTED, 1),
                setVar(VAR_SHOP_OPEN, 1),
            cmd(ENDIF),
            cmd(CONTROL, LEADER),                  // the player steers the leader
            cmd(BANNER, 1));                       // scene-name banner on
        // A repeatable talk script. The "already talked" test comes before the first-talk block on
        // purpose: accepting sets VAR_TALKED inside the second block, and with the blocks swapped
        // the same talk would go on to show T_LATER. Refusing leaves VAR_TALKED at 0, so the offer
        // is made again next time.
        Script villager = new Script(0, 1, 1,
            ifVar(VAR_TALKED, NE, 0),              // already got the potions
                message(VILLAGER_ICON, T_LATER),
            cmd(ENDIF),
            ifVar(VAR_TALKED, EQ, 0),              // first time (or refused before)
                message(VILLAGER_ICON, T_HELLO),
                cmd(CHOICE, VAR_CHOICE, T_ASK, 2, T_YES, T_NO, T_NO),
                ifVar(VAR_CHOICE, EQ, 0),          // "收下"
                    cmd(GIVE_ITEM, POTION, 3),
                    message(NO_ICON, T_GOT),
                    setVar(VAR_TALKED, 1),
                cmd(ENDIF),
                ifVar(VAR_CHOICE, NE, 0),          // "不用了"
                    message(VILLAGER_ICON, T_REFUSE),
                cmd(ENDIF),
            cmd(ENDIF));
        // A touch trigger that enters the house at (7, 16), facing up (0).
        Script door = new Script(1, 2, 1,
            cmd(CHANGE_SCENE, HOUSE_SCENE, ARRIVE47_X, ARRIVE47_Y, 0));
        // A repeating touch trigger. After the battle the leader is put 32 px (two tiles) left of
        // the trigger, at (248, 168), outside its 16x16 box, so standing still does not start
        // another battle at once.
        Script monsters = new Script(2, 2, 1,      // touching the grass starts a battle
            cmd(BATTLE, BATTLE46_FORMATION, BATTLE_CAN_ESCAPE, BATTLE_GAME_OVER),
            cmd(PLACE, LEADER, BATTLE46_X - 32, BATTLE46_Y));   // then the leader stands off it, tile (15, 10)
        Script shop = new Script(SHOP46, 1, 1,     // talking to the shopkeeper opens his shop
            cmd(SHOP, SHOP46));
        // This uses the same ordering as the villager. The "empty" test comes before the block
        // that sets VAR_CHEST_OPENED, so the first opening does not also print T_CHEST_EMPTY. The
        // lid switches to the open action before cmd 40 shows and hands out the loot.
        Script chest = new Script(CHEST46, 1, 1,
            ifVar(VAR_CHEST_OPENED, NE, 0),        // opened before: empty
                message(NO_ICON, T_CHEST_EMPTY),
            cmd(ENDIF),
            ifVar(VAR_CHEST_OPENED, EQ, 0),        // first time: the lid opens and the loot is shown and given
                cmd(SET_ANIM, CHEST46, CHEST_OPEN, 1),
                setVar(VAR_CHEST_OPENED, 1),
                cmd(SHOP, CHEST46),
            cmd(ENDIF));
        return scripts(setup, villager, door, monsters, shop, chest);
    }

    static byte[] houseScripts() {
        Script setup = new Script(LEADER, 4, 0,
            cmd(MUSIC, 3, 0),                      // house music = sfx3
            cmd(CONTROL, LEADER),
            cmd(BANNER, 1));
        // VAR_FROM_HOUSE is set before the scene change so that the load script of scene 46 sees
        // it. That script then skips placing the leader and keeps the position and facing that cmd
        // 4 gave.
        Script exit = new Script(0, 2, 1,
            setVar(VAR_FROM_HOUSE, 1),             // tells scene 46 not to move the leader
            cmd(CHANGE_SCENE, FIRST_SCENE, BACK46_X, BACK46_Y, 2));
        return scripts(setup, exit);
    }

    static List<byte[]> sceneScriptEntries() {
        List<byte[]> list = new ArrayList<>();
        for (int s = 0; s < SCENE_COUNT; s++) {
            if (s == FIRST_SCENE) {
                list.add(villageScripts());
            } else if (s == HOUSE_SCENE) {
                list.add(houseScripts());
            } else {
                list.add(scripts());   // unused scene: no scripts (a 0-byte entry would read the next entry)
            }
        }
        return list;
    }

    // ---- tileset (/7.pak entry 0): 8 x 2 tiles of 16x16 ----
    static final int GRASS = 0, FLOWERS = 1, PATH = 2, WALL = 3, WATER = 4, FLOOR = 5, ROCK = 6,
        TRUNK = 7, TREETOP = 8, DOORMAT = 9, HOUSEWALL = 10, CARPET = 11, TABLE = 12, FENCE = 13,
        ROOF = 14, DARK = 15;

    static BufferedImage tilesetImage() {
        BufferedImage img = image(128, 32);
        Graphics2D g = graphics(img);
        for (int t = 0; t < 16; t++) {
            // Tile t sits at column t % 8 and row t / 8, so WATER (4) is at (64, 0) and CARPET
            // (11) at (48, 16).
            int x = t % 8 * 16, y = t / 8 * 16;
            switch (t) {
                case GRASS: fill(g, 0xFF48A040, x, y, 16, 16); fill(g, 0xFF58B050, x + 3, y + 5, 2, 2); fill(g, 0xFF58B050, x + 11, y + 10, 2, 2); break;
                case FLOWERS: fill(g, 0xFF48A040, x, y, 16, 16); fill(g, 0xFFFF6080, x + 4, y + 4, 3, 3); fill(g, 0xFFFFE060, x + 10, y + 9, 3, 3); break;
                case PATH: fill(g, 0xFFC0A070, x, y, 16, 16); fill(g, 0xFFB09060, x + 5, y + 7, 3, 2); break;
                case WALL: fill(g, 0xFF808080, x, y, 16, 16); fill(g, 0xFF606060, x, y + 7, 16, 1); fill(g, 0xFF606060, x + 7, y, 1, 7); fill(g, 0xFF606060, x + 3, y + 8, 1, 8); break;
                case WATER: fill(g, 0xFF3070D0, x, y, 16, 16); fill(g, 0xFF80B0F0, x + 3, y + 5, 6, 1); fill(g, 0xFF80B0F0, x + 8, y + 11, 5, 1); break;
                case FLOOR: fill(g, 0xFFB08050, x, y, 16, 16); fill(g, 0xFF906838, x, y + 15, 16, 1); fill(g, 0xFF906838, x + 8, y, 1, 8); break;
                case ROCK: fill(g, 0xFF48A040, x, y, 16, 16); oval(g, 0xFF909090, x + 1, y + 3, 14, 12); oval(g, 0xFFB0B0B0, x + 4, y + 5, 5, 4); break;
                // The crown oval starts 8 px above the cell, so in this top-row tile only its
                // lower part lands in the image.
                case TRUNK: fill(g, 0xFF48A040, x, y, 16, 16); fill(g, 0xFF805020, x + 6, y, 4, 14); oval(g, 0xFF287020, x + 1, y - 8, 14, 14); break;
                // The corners stay transparent because TREETOP is an overlay tile drawn over the
                // actors.
                case TREETOP: oval(g, 0xFF287020, x, y + 1, 16, 15); oval(g, 0xFF389030, x + 3, y + 3, 6, 5); break;   // transparent corners
                case DOORMAT: fill(g, 0xFFB08050, x, y, 16, 16); fill(g, 0xFFA03030, x + 2, y + 3, 12, 10); fill(g, 0xFFD06060, x + 3, y + 4, 10, 1); break;
                case HOUSEWALL: fill(g, 0xFFD8C8A0, x, y, 16, 16); fill(g, 0xFFA89870, x, y + 14, 16, 2); break;
                case CARPET: fill(g, 0xFF803040, x, y, 16, 16); fill(g, 0xFFC0A040, x + 1, y + 1, 14, 1); fill(g, 0xFFC0A040, x + 1, y + 14, 14, 1); break;
                case TABLE: fill(g, 0xFFB08050, x, y, 16, 16); fill(g, 0xFF704818, x + 1, y + 2, 14, 10); fill(g, 0xFF906030, x + 2, y + 3, 12, 2); break;
                case FENCE: fill(g, 0xFF48A040, x, y, 16, 16); fill(g, 0xFFE0D0B0, x, y + 5, 16, 2); fill(g, 0xFFE0D0B0, x, y + 10, 16, 2); fill(g, 0xFFC0B090, x + 3, y + 2, 2, 12); fill(g, 0xFFC0B090, x + 11, y + 2, 2, 12); break;
                case ROOF: fill(g, 0xFFA04030, x, y, 16, 16); fill(g, 0xFF803020, x, y + 4, 16, 1); fill(g, 0xFF803020, x, y + 10, 16, 1); break;
                default: fill(g, 0xFF101010, x, y, 16, 16); break;
            }
        }
        g.dispose();
        return img;
    }

    /**
     * Map file: s8 layer count, s8 tileset key per layer (7.pak entry), s16 columns, s16 rows,
     * the tiles of every layer (s16, row by row, -1 = empty), then 2-bit transforms (all 0).
     * Layers: 0 ground, 1 overlay drawn over the actors, 2 collision (>= 0 blocked).
     */
    static byte[] mapFile(int cols, int rows, short[][] layers) {
        Bytes b = new Bytes().s8(layers.length);
        for (int i = 0; i < layers.length; i++) {
            // Each layer gets one tileset key byte, always 0, which is the only entry of /7.pak.
            b.s8(0);                               // every layer uses tileset 0 (the last is unused)
        }
        b.s16(cols).s16(rows);
        for (short[] layer : layers) {
            check(layer.length == cols * rows, "layer size");
            for (short v : layer) b.s16(v);
        }
        // Transforms take two bits per tile, rounded up to whole bytes. 20 × 25 = 500 tiles give
        // 125 bytes per layer, and 15 × 20 = 300 give 75.
        int transformBytes = (cols * rows + 3) / 4;
        for (int i = 0; i < layers.length; i++) {
            for (int k = 0; k < transformBytes; k++) b.s8(0);
        }
        return b.bytes();
    }

    /** Ground, overlay and collision layers being built for one map. */
    static class MapBuilder {
        final int cols, rows;
        final short[] ground, overlay, collision;

        MapBuilder(int cols, int rows, int floor) {
            this.cols = cols;
            this.rows = rows;
            ground = new short[cols * rows];
            overlay = new short[cols * rows];
            collision = new short[cols * rows];
            java.util.Arrays.fill(ground, (short) floor);
            // An overlay value of -1 draws nothing. In collision, -1 is free and 0 is blocked, so
            // a fresh map is all walkable floor.
            java.util.Arrays.fill(overlay, (short) -1);
            java.util.Arrays.fill(collision, (short) -1);
        }

        /**
         * The index is r * cols + c, row by row as mapFile writes the tiles.
         */
        void ground(int c, int r, int tile) { ground[r * cols + c] = (short) tile; }
        void overlay(int c, int r, int tile) { overlay[r * cols + c] = (short) tile; }
        void block(int c, int r) { collision[r * cols + c] = 0; }
        void solid(int c, int r, int tile) { ground(c, r, tile); block(c, r); }

        void rect(int c0, int r0, int w, int h, int tile, boolean blocked) {
            for (int r = r0; r < r0 + h; r++) {
                for (int c = c0; c < c0 + w; c++) {
                    ground(c, r, tile);
                    if (blocked) block(c, r);
                }
            }
        }

        void border(int tile) {
            for (int c = 0; c < cols; c++) { solid(c, 0, tile); solid(c, rows - 1, tile); }
            for (int r = 0; r < rows; r++) { solid(0, r, tile); solid(cols - 1, r, tile); }
        }

        /** A tree: trunk blocks the cell, its crown is drawn over actors on the cell above. */
        void tree(int c, int r) {
            // The crown goes on the row above, so r must be at least 1 or the index falls outside
            // the array.
            solid(c, r, TRUNK);
            overlay(c, r - 1, TREETOP);
        }

        byte[] bytes() {
            return mapFile(cols, rows, new short[][] {ground, overlay, collision});
        }
    }

    /** map0.bin: the village of scene 46, 20 x 25 tiles. */
    static byte[] villageMap() {
        MapBuilder m = new MapBuilder(20, 25, GRASS);
        // The border is drawn first so that later rects inside the map override it.
        m.border(WALL);
        m.rect(9, 5, 3, 19, PATH, false);          // path from the south up to the house
        m.rect(6, 1, 9, 2, ROOF, true);            // house: roof rows 1-2, wall rows 3-4
        m.rect(6, 3, 9, 2, HOUSEWALL, true);
        m.ground(10, 4, DOORMAT);                  // house door (walkable; touch trigger)
        // ground() leaves collision alone, so the door cell blocked by the wall rect above is
        // cleared here, letting the leader reach the trigger. This must stay after that rect.
        m.collision[4 * 20 + 10] = -1;
        m.solid(3, 8, ROCK);                       // a few obstacles
        m.solid(4, 8, ROCK);
        m.solid(15, 14, ROCK);
        m.solid(16, 14, ROCK);
        m.solid(15, 15, ROCK);
        m.rect(13, 18, 4, 3, WATER, true);         // pond
        m.tree(3, 15);
        m.tree(5, 19);
        m.tree(16, 7);
        m.tree(2, 4);
        // The fence runs along row 12, columns 2..7, just south of the villager at (6, 11).
        for (int c = 2; c <= 7; c++) {
            m.solid(c, 12, FENCE);                 // fence south of the villager
        }
        m.ground(4, 10, FLOWERS);
        m.ground(8, 16, FLOWERS);
        m.ground(14, 10, FLOWERS);
        return m.bytes();
    }

    /** map1.bin: the house of scene 47, 15 x 20 tiles. */
    static byte[] houseMap() {
        MapBuilder m = new MapBuilder(15, 20, FLOOR);
        m.border(HOUSEWALL);
        m.rect(1, 1, 13, 2, HOUSEWALL, true);      // back wall
        m.rect(5, 8, 5, 6, CARPET, false);
        m.solid(3, 5, TABLE);
        m.solid(4, 5, TABLE);
        m.solid(10, 10, TABLE);
        m.solid(11, 10, TABLE);
        // Only the ground is set, so the cell stays walkable and the leader can reach the exit
        // trigger on it.
        m.ground(7, 18, DOORMAT);                  // exit (walkable; touch trigger)
        return m.bytes();
    }

    // =====================================================================================
    // Battle background (/0.pak entry 0), 240x320
    // =====================================================================================

    static BufferedImage battleBackgroundImage() {
        BufferedImage img = image(240, 320);
        Graphics2D g = graphics(img);
        for (int y = 0; y < 320; y++) {
            // Sky rows 0..139 brighten downwards (red 60..129, green 110..179, blue 220). Ground
            // rows 140..319 fall from green 120 towards 76 while red rises to 89.
            int c = y < 140 ? 0xFF000000 | ((60 + y / 2) << 16) | ((110 + y / 2) << 8) | 220
                            : 0xFF000000 | ((60 + (y - 140) / 6) << 16) | ((120 - (y - 140) / 4) << 8) | 50;
            fill(g, c, 0, y, 240, 1);
        }
        g.setColor(new Color(0xFF407030, true));
        // The hills lie between y 95 and 150, covering the bottom of the sky and the start of the
        // ground.
        g.fillPolygon(new int[] {0, 0, 50, 120, 180, 240, 240}, new int[] {150, 120, 100, 125, 95, 115, 150}, 7);
        g.dispose();
        return img;
    }
}
