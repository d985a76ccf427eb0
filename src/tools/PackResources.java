/*
 * Turns the text files under the data directory into the game's three fixed-layout archives and
 * three short MIDI tracks, checking every value on the way. main first reads tables.txt and
 * fonts.txt into one map of named int arrays, then the frame boxes and art.txt, and then assembles
 * data.mrg, images.mrg and anims.mrg through pack, which copies each entry into its slot and
 * rejects any entry that overflows it. The readers share static state: dir names the input folder,
 * where prefixes error messages with the file being read, and teamKeys, filled by teams, is what
 * players groups by, so teams must run before players. Data errors are thrown through bad as
 * IllegalArgumentException, which main turns into exit status 1.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the game's resources from the readable data in src/main/data: /data.mrg, /images.mrg and
 * /anims.mrg with every entry at the fixed offset ResourceLoader reads it from, and the tracks
 * /1.mid../3.mid. Art and music are flat placeholders made here. Run by the build (generate-resources):
 * java src/tools/PackResources.java DATA_DIR OUT_DIR. Exits 1 with a message on any bad data.
 */
public class PackResources {

    // Entry offsets and archive sizes of ResourceLoader (offsets0/1/2, totals in readChunk).
    static final int[] ANIMS = {0, 812, 1820, 2556, 3309, 4663, 6004, 7713, 9864, 12008, 14929, 18068};
    /**
     * Entry i of data.mrg fills bytes DATA[i] up to DATA[i+1], so these 13 offsets give 12 slots
     * and a 24420-byte file; slot 0, for example, is 1920 bytes, exactly the 480 four-byte colours
     * that palette writes.
     */
    static final int[] DATA = {0, 1920, 1992, 2658, 2882, 7645, 9274, 9996, 10399, 22426, 23186, 24006, 24420};
    /**
     * 22 offsets give 21 image slots and a 43617-byte images.mrg; main builds one PNG per slot.
     */
    static final int[] IMAGES = {0, 929, 1065, 4367, 4547, 8057, 8386, 8838, 9706, 10209, 10344, 10495, 11149,
        12052, 12646, 25374, 29487, 30385, 40576, 41929, 43161, 43617};
    // PlayerController.initTables frameTable: groups and frames per group of each animation row.
    static final int[][] ROWS = {{6, 1}, {6, 1}, {3, 2}, {3, 2}, {3, 3}, {3, 3}, {3, 3}, {6, 2}, {6, 2}, {6, 3}, {6, 3}};
    /**
     * SCRIPTS is how many scripts must be defined, ids 0 to 82, and also the upper bound on GOTO
     * and IF targets; STRINGS is the size of the string table, ids 0 to 105.
     */
    static final int SCRIPTS = 83, STRINGS = 106;
    // The arrays GameEngine.loadData reads, in its order ("s" short, "b" byte); then the 83 scripts.
    static final String[] ARRAYS = {"s spriteX", "s spriteY", "s spriteFrames", "s spriteWidths", "s spriteHeights",
        "s animDelays", "s sinTable", "s scaleTable", "s cosTable", "s angleTable", "s flipTable", "s @small", "s @large",
        "b textItems", "b mainMenuItems", "b optionItems", "b selectItems", "b readyItems", "b helpItems",
        "b statsItems", "b resultItems", "b confirmItems", "b resetItems", "b settingsItems", "b newGameItems",
        "b quitItems", "s stateFrames", "s frameCodes"};
    // runScript opcodes 6144-6179 (6164 is no opcode) and how many values follow each.
    static final String[] OPS = {"STOP 0", "ACC 3", "ACCY 1", "ACCXZ 2", "TOGOAL 1", "LOOP 0", "GOTO 1", "IF 3",
        "SHOOT 3", "SHOOT8 24", "PASS 3", "WAITLAND 0", "WAITRISE 0", "LOCK 0", "UNLOCK 0", "JUMPTO 4", "GROUND 1",
        "ADDPOS 3", "DUNK 0", "STEAL 0", "-", "DELAY 1", "STAMP 1", "SETFRAME 3", "BLOCKJUMP 0", "FRAMEA 2", "IDLE 0",
        "IDLE2 0", "TURN 0", "NOP 0", "MARK 1", "BLOCK 0", "SUB2 0", "END 0", "SKIP 1", "FRAMEB 2"};

    /**
     * Set once by main; lines, strings and text resolve their file names against it.
     */
    static Path dir;
    /**
     * Each reader sets it to "file: ", and main prints it before the message of a caught failure,
     * so the error names its file; pack clears it because its own messages name the archive.
     */
    static String where = "";

    /**
     * Exit status 2 means wrong arguments and 1 means bad data; any other exception, such as a
     * missing input file, propagates out of main.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java PackResources.java DATA_DIR OUT_DIR");
            System.exit(2);
        }
        dir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        try {
            Files.createDirectories(out);
            // The font arrays join this map, so arrayEntries finds "@small" and "@large" beside
            // the tables, and check can look up stateFrames and frameCodes in it.
            Map<String, int[]> tables = arrays("tables.txt");
            Map<String, int[]> fonts = fonts();
            tables.putAll(fonts);
            // Read before packing because the boxes feed both data.mrg entry 2 and the sheet sizes
            // of anims.mrg.
            List<int[]> boxes = frames();
            Map<String, String> art = art();

            // Java evaluates the array initializer left to right, so teams() fills teamKeys before
            // players() reads it; the two nulls are slots 3 and 4, which pack fills from tables.
            pack(out.resolve("data.mrg"), DATA, new byte[][] {
                palette(), marks(), boxBytes(boxes), null, null, strings(), teams(), text("intro.txt"),
                players(), text("about.txt"), text("help1.txt"), text("help2.txt")}, tables);
            // images.mrg entry i comes from the art.txt line whose key is i.
            byte[][] images = new byte[21][];
            for (int i = 0; i < 21; i++)
                images[i] = image(i, art, fonts);
            pack(out.resolve("images.mrg"), IMAGES, images, null);
            // One indexed sheet per animation row, each filled with the single palette index that
            // art.txt gives under the key anim.
            byte[][] sheets = new byte[11][];
            for (int r = 0; r < 11; r++)
                sheets[r] = sheet(r, boxes, Integer.parseInt(art.get("anim")));
            pack(out.resolve("anims.mrg"), ANIMS, sheets, null);
            // In each tune the first value is the MIDI program and the rest are note numbers, as
            // midi reads them.
            int[][] tunes = {{0, 72, 76, 79, 84, 79, 84}, {56, 84, 84}, {0, 79, 84}};
            for (int t = 0; t < 3; t++)
                Files.write(out.resolve((t + 1) + ".mid"), midi(tunes[t]));
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException too, so a malformed number in
            // any reader also ends here, with the file prefix.
            System.err.println("PackResources: " + where + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Data errors are thrown as IllegalArgumentException, the type main catches and reports.
     */
    static IllegalArgumentException bad(String message) {
        return new IllegalArgumentException(message);
    }

    // ---- archives ----

    /** Writes the entries at their offsets, each padded with zeros to the next one. */
    static void pack(Path file, int[] offsets, byte[][] entries, Map<String, int[]> tables) throws Exception {
        where = "";
        // The buffer starts as zeros, so the gap between an entry's end and the next offset is
        // zero padding; entries must hold offsets.length - 1 elements.
        byte[] all = new byte[offsets[offsets.length - 1]];
        // Only data.mrg passes tables; the index size handed on is its slot width, 2882 - 2658 =
        // 224 bytes.
        if (tables != null) { // data.mrg entries 3 and 4: the array offsets and the arrays
            byte[][] e = arrayEntries(tables, offsets[4] - offsets[3]);
            entries[3] = e[0];
            entries[4] = e[1];
        }
        for (int i = 0; i < entries.length; i++) {
            int room = offsets[i + 1] - offsets[i];
            // An entry even one byte larger than its slot throws rather than running into the next
            // entry's offset.
            if (entries[i].length > room)
                throw bad(file.getFileName() + " entry " + i + " is " + entries[i].length
                    + " bytes, its slot holds " + room);
            System.arraycopy(entries[i], 0, all, offsets[i], entries[i].length);
        }
        Files.write(file, all);
        System.out.println("PackResources: " + file.getFileName() + " " + all.length + " bytes");
    }

    /**
     * Builds two entries: an index of little-endian shorts, each the byte offset of one array in
     * the body, plus a final end offset, and the body with all arrays back to back. The order is
     * ARRAYS then scripts 0 to 82, 28 + 83 = 111 arrays, so the index is 112 shorts, 224 bytes,
     * and must equal indexSize exactly.
     */
    static byte[][] arrayEntries(Map<String, int[]> tables, int indexSize) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        List<String> order = new ArrayList<>(Arrays.asList(ARRAYS));
        for (int i = 0; i < SCRIPTS; i++)
            order.add("s script " + i);
        Map<String, int[]> scripts = scripts(tables);
        for (String spec : order) {
            String name = spec.substring(2);
            // The spec "s script 12" gives the name "script 12", and substring(7) yields "12", the
            // key scripts() stores it under.
            int[] values = name.startsWith("script") ? scripts.get(name.substring(7)) : tables.get(name);
            if (values == null)
                throw bad("no array " + name);
            // The offset is taken before the values are written, so it points at the array's first
            // byte; byte arrays take one byte per value, short arrays two.
            short16(index, body.size());
            for (int v : values) {
                if (spec.charAt(0) == 'b') {
                    if (v < -128 || v > 127)
                        throw bad(name + ": " + v + " is no byte");
                    body.write(v);
                } else {
                    if (v < -32768 || v > 32767)
                        throw bad(name + ": " + v + " is no short");
                    short16(body, v);
                }
            }
        }
        // This closing offset lets a reader take each array's length as the next offset minus its
        // own.
        short16(index, body.size());
        if (index.size() != indexSize)
            throw bad("array table is " + index.size() + " bytes, entry 3 is " + indexSize);
        return new byte[][] {index.toByteArray(), body.toByteArray()};
    }

    /**
     * Low byte first: 300 is written as 0x2C, 0x01 and -1 as 0xFF, 0xFF.
     */
    static void short16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    // ---- readable data ----

    static List<String> lines(String name) throws Exception {
        where = name + ": ";
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.US_ASCII)) {
            // Everything from '#' on is dropped, then the rest is trimmed and blank lines skipped;
            // strings() reads its file itself because a '#' inside quoted text must survive.
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty())
                result.add(line);
        }
        return result;
    }

    static List<String> tokens(String name) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : lines(name))
            result.addAll(Arrays.asList(line.split("[\\s,]+")));
        return result;
    }

    /** A number, or F<row>.<group>: the frame code ((row + 1) << 8) | group. */
    static int value(String token) {
        if (token.startsWith("F")) {
            String[] rg = token.substring(1).split("\\.");
            int row = Integer.parseInt(rg[0]), group = Integer.parseInt(rg[1]);
            if (row < 0 || row > 10 || group < 0 || group >= ROWS[row][0])
                throw bad("no frame group " + token);
            // F2.1 names row 2, group 1, which is below ROWS[2][0] = 3, so the code is (3 << 8) |
            // 1 = 769.
            return ((row + 1) << 8) | group;
        }
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw bad("not a number: " + token);
        }
    }

    /** "@name" starts an array; its values follow. */
    static Map<String, int[]> arrays(String file) throws Exception {
        // Tokens before the first "@" collect into a list that is then dropped; a name given twice
        // keeps its later values.
        Map<String, int[]> result = new HashMap<>();
        String name = null;
        List<Integer> values = new ArrayList<>();
        List<String> all = tokens(file);
        // The trailing lone "@" flushes the last array; the empty array it opens, named "", is
        // never stored.
        all.add("@");
        for (String t : all) {
            if (t.startsWith("@")) {
                if (name != null)
                    result.put(name, values.stream().mapToInt(Integer::intValue).toArray());
                name = t.substring(1);
                values = new ArrayList<>();
            } else {
                values.add(value(t));
            }
        }
        return result;
    }

    /**
     * A token ending in ':' opens a script whose id is the text before the colon, and the appended
     * "end:" closes the last one.
     */
    static Map<String, int[]> scripts(Map<String, int[]> tables) {
        Map<String, int[]> result = new HashMap<>();
        try {
            String id = null;
            List<Integer> code = new ArrayList<>();
            List<String> all = tokens("scripts.txt");
            all.add("end:");
            for (int i = 0; i < all.size(); i++) {
                String t = all.get(i);
                if (t.endsWith(":")) {
                    if (id != null)
                        result.put(id, check(id, code, tables));
                    id = t.substring(0, t.length() - 1);
                    code = new ArrayList<>();
                } else {
                    // A mnemonic becomes 6144 plus its place in OPS only when "name count" matches
                    // an entry; for a number argCount gives -1, nothing matches, and the token
                    // goes to value.
                    int op = Arrays.asList(OPS).indexOf(t + " " + argCount(t));
                    code.add(op >= 0 ? 6144 + op : value(t));
                }
            }
        } catch (Exception e) {
            // Any failure inside, from a parse error to a rule broken in check, is rewrapped so
            // that main reports it.
            throw bad(e.getMessage());
        }
        // Each id from "0" to "82" must be present, and the size check then rejects any extra id.
        for (int i = 0; i < SCRIPTS; i++)
            if (!result.containsKey("" + i))
                throw bad("script " + i + " is missing");
        if (result.size() != SCRIPTS)
            throw bad(result.size() + " scripts, the game reads " + SCRIPTS);
        return result;
    }

    /**
     * Returns -1 when no opcode has this mnemonic.
     */
    static int argCount(String mnemonic) {
        for (String op : OPS)
            if (op.startsWith(mnemonic + " "))
                return Integer.parseInt(op.substring(mnemonic.length() + 1));
        return -1;
    }

    /** Walks a script as runScript does: frames are valid, and it never runs off its end. */
    static int[] check(String id, List<Integer> code, Map<String, int[]> tables) {
        // The code mixes opcodes, each followed by its values, with plain frame steps of three
        // words (frame code, sub-frame, ticks); a lone 0 is skipped. ends records whether the last
        // instruction walked cannot fall through, waits whether any frame has positive ticks.
        int[] sc = code.stream().mapToInt(Integer::intValue).toArray();
        int pc = 0;
        boolean waits = false, ends = false;
        while (pc < sc.length) {
            int v = sc[pc];
            // 6164 is the "-" slot in OPS, so that value is read as a frame code rather than an
            // opcode.
            if (v >= 6144 && v <= 6179 && v != 6164) {
                String[] op = OPS[v - 6144].split(" ");
                int n = Integer.parseInt(op[1]);
                // With n values the instruction covers pc to pc + n, so pc + n must still lie
                // inside the script.
                if (pc + n >= sc.length)
                    throw bad("script " + id + ": " + op[0] + " lacks its values");
                // FRAMEA and FRAMEB take their frame code from a table, so the sub-frame is
                // checked against every code in stateFrames or frameCodes.
                if (op[0].startsWith("FRAME")) {
                    int[] codes = tables.get(op[0].equals("FRAMEA") ? "stateFrames" : "frameCodes");
                    for (int c : codes)
                        frame(id, c, sc[pc + 1]);
                    waits |= sc[pc + 2] > 0;
                }
                if (op[0].equals("SETFRAME")) {
                    frame(id, sc[pc + 1], sc[pc + 2]);
                    waits |= sc[pc + 3] > 0;
                }
                // GOTO's one value and IF's last two values are script ids; -1 is also accepted as
                // a target.
                if (op[0].equals("GOTO") || op[0].equals("IF"))
                    for (int k = op[0].equals("IF") ? 2 : 1; k <= n; k++)
                        if (sc[pc + k] < -1 || sc[pc + k] >= SCRIPTS)
                            throw bad("script " + id + ": no script " + sc[pc + k]);
                // An IF ends the script only when neither of its targets is -1.
                ends = Arrays.asList("LOOP", "IDLE", "IDLE2", "END", "GOTO").contains(op[0])
                    || op[0].equals("IF") && sc[pc + 2] != -1 && sc[pc + 3] != -1;
                pc += 1 + n;
            } else {
                if (v == 0) {
                    pc++;
                    continue;
                }
                // A frame step needs its sub-frame and tick count after it: 769 1 4 shows frame
                // 769, sub-frame 1, for 4 ticks.
                if (pc + 2 >= sc.length)
                    throw bad("script " + id + ": frame " + v + " lacks sub-frame and ticks");
                frame(id, v, sc[pc + 1]);
                waits |= sc[pc + 2] > 0;
                // A frame step after a closing instruction means the script can run on again, so
                // ends is reset.
                ends = false;
                pc += 3;
            }
        }
        if (!ends)
            throw bad("script " + id + " runs off its end (end it with LOOP, IDLE, GOTO, IF or END)");
        // 6149 is LOOP; a script containing it must have some frame with positive ticks.
        if (code.contains(6149) && !waits)
            throw bad("script " + id + " loops without a frame that waits");
        return sc;
    }

    static void frame(String id, int code, int sub) {
        // The inverse of value: 769 gives row 2 and group 1, and the sub-frame must then be below
        // ROWS[2][1] = 2.
        int row = (code >> 8) - 1, group = code & 255;
        if (row < 0 || row > 10 || group >= ROWS[row][0] || sub < 0 || sub >= ROWS[row][1])
            throw bad("script " + id + ": no frame " + code + " sub-frame " + sub);
    }

    static Map<String, int[]> fonts() throws Exception {
        // After the height come triples of character code, x and width, one per character from
        // space upward with no gaps; a height and 95 triples make 286 values.
        Map<String, int[]> result = arrays("fonts.txt");
        for (String name : new String[] {"small", "large"}) {
            int[] t = result.get(name);
            if (t == null || (t.length - 1) % 3 != 0)
                throw bad("font " + name + ": height, then code x width per line");
            // Two values per character, x then width, at index (code - 32) * 2; the raw arrays
            // stay in the map under the plain names for image().
            int[] glyphs = new int[(t.length - 1) / 3 * 2];
            for (int i = 1, c = 32; i < t.length; i += 3, c++) {
                if (t[i] != c)
                    throw bad("font " + name + ": character " + t[i] + " where " + c + " is due");
                glyphs[(c - 32) * 2] = t[i + 1];
                glyphs[(c - 32) * 2 + 1] = t[i + 2];
            }
            // The "@" keys are the names listed in ARRAYS, so these tables land in data.mrg.
            result.put("@" + name, glyphs);
        }
        return result;
    }

    static List<int[]> frames() throws Exception {
        // Each "@row" line starts the next row, and the row before must then hold groups times
        // frames boxes; row 4 needs 3 × 3 = 9.
        List<int[]> boxes = new ArrayList<>();
        int row = -1, inRow = 0;
        for (String line : lines("frames.txt")) {
            if (line.startsWith("@row")) {
                if (row >= 0 && inRow != ROWS[row][0] * ROWS[row][1])
                    throw bad("row " + row + " has " + inRow + " boxes");
                row++;
                inRow = 0;
                continue;
            }
            int[] box = Arrays.stream(line.split("\\s+")).mapToInt(Integer::parseInt).toArray();
            // The six numbers are x1, y1, x2, y2 and two more; x2 and y2 must exceed x1 and y1,
            // and each must fit in a byte because boxBytes stores one byte per value.
            if (box.length != 6 || box[2] <= box[0] || box[3] <= box[1] || Arrays.stream(box).anyMatch(v -> v < 0 || v > 255))
                throw bad("bad box: " + line);
            boxes.add(new int[] {row, box[0], box[1], box[2], box[3], box[4], box[5]});
            inRow++;
        }
        // With every row full there are 111 boxes, 666 bytes, exactly the slot DATA[3] - DATA[2] =
        // 2658 - 1992.
        if (row != 10 || inRow != ROWS[10][0] * ROWS[10][1])
            throw bad("11 rows of boxes expected");
        return boxes;
    }

    static byte[] boxBytes(List<int[]> boxes) {
        // The row number that frames prepends is dropped; only the six values are stored.
        byte[] b = new byte[boxes.size() * 6];
        for (int i = 0; i < boxes.size(); i++)
            for (int k = 0; k < 6; k++)
                b[i * 6 + k] = (byte) boxes.get(i)[k + 1];
        return b;
    }

    static byte[] palette() throws Exception {
        List<String> colours = tokens("palette.txt");
        if (colours.size() != 480)
            throw bad(colours.size() + " colours, 480 needed");
        byte[] b = new byte[1920];
        for (int i = 0; i < 480; i++) {
            int rgb = rgb(colours.get(i));
            // Each colour takes four bytes, blue, green, red, then a zero: 123456 is stored as 56
            // 34 12 00.
            b[i * 4] = (byte) rgb;
            b[i * 4 + 1] = (byte) (rgb >> 8);
            b[i * 4 + 2] = (byte) (rgb >> 16);
        }
        return b;
    }

    static int rgb(String hex) {
        if (!hex.matches("[0-9a-fA-F]{6}"))
            throw bad("not a colour: " + hex);
        return Integer.parseInt(hex, 16);
    }

    /** Entry 1: three complete 4-colour PLTE chunks, 24 bytes each. */
    static byte[] marks() throws Exception {
        // Each chunk is 4 length + 4 type + 12 data + 4 CRC = 24 bytes, so the three fill 72
        // bytes, the slot DATA[2] - DATA[1].
        List<String> colours = tokens("markers.txt");
        if (colours.size() != 12)
            throw bad("three palettes of four colours expected");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < 3; p++) {
            byte[] data = new byte[12];
            for (int c = 0; c < 4; c++) {
                int rgb = rgb(colours.get(p * 4 + c));
                // PLTE holds red, green, blue in that order, the reverse of the palette entry.
                data[c * 3] = (byte) (rgb >> 16);
                data[c * 3 + 1] = (byte) (rgb >> 8);
                data[c * 3 + 2] = (byte) rgb;
            }
            chunk(out, "PLTE", data);
        }
        return out.toByteArray();
    }

    /** Entry 5: a count, the start of each string (then the end of the last), the strings. */
    static byte[] strings() throws Exception {
        where = "strings.txt: ";
        String[] texts = new String[STRINGS];
        // A line is an id, then text in double quotes that end the line; \n, \r, \t and \" are
        // unescaped, and any id left without a line throws below.
        for (String line : Files.readAllLines(dir.resolve("strings.txt"), StandardCharsets.US_ASCII)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int q = line.indexOf('"');
            if (q < 0 || !line.endsWith("\"") || q == line.length() - 1)
                throw bad("id \"text\" expected: " + line);
            int id = Integer.parseInt(line.substring(0, q).trim());
            if (id < 0 || id >= STRINGS || texts[id] != null)
                throw bad("bad or repeated id " + id);
            String s = line.substring(q + 1, line.length() - 1).replace("\\n", "\n").replace("\\r", "\r")
                .replace("\\t", "\t").replace("\\\"", "\"");
            // InfoPanel.text holds 60 bytes: a 2-byte prefix, a name of up to 14 and the message.
            if (s.length() > (id >= 1 && id <= 36 ? 43 : 99))
                throw bad("string " + id + " is too long");
            texts[id] = s;
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        short16(head, STRINGS);
        // Offsets count from the entry's start: a 2-byte count and 107 shorts (106 starts plus the
        // end) put the first string at byte 216.
        int base = 2 + (STRINGS + 1) * 2;
        for (int i = 0; i < STRINGS; i++) {
            if (texts[i] == null)
                throw bad("string " + i + " is missing");
            short16(head, base + body.size());
            body.write(ascii(texts[i]), 0, texts[i].length());
        }
        // The extra end offset lets the last string's length be found like the others.
        short16(head, base + body.size());
        head.write(body.toByteArray(), 0, body.size());
        return head.toByteArray();
    }

    /**
     * Accepts only printable ASCII 32 to 126 plus newline, carriage return and tab, so each
     * character becomes one byte.
     */
    static byte[] ascii(String s) {
        for (char c : s.toCharArray())
            if (c > 126 || c < 32 && c != '\n' && c != '\r' && c != '\t')
                throw bad("not plain ASCII: " + s);
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Team abbreviations in file order; a team's place here is the index stored in its header and
     * the team byte of its players.
     */
    static List<String> teamKeys = new ArrayList<>();

    /** Entry 6: a count, then Header's 24 bytes per team. */
    static byte[] teams() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> lines = lines("teams.txt");
        short16(out, lines.size());
        for (String line : lines) {
            // Fields are split on "|" with any spaces around it.
            String[] f = line.split("\\s*\\|\\s*");
            if (f.length != 4 || f[0].length() != 3 || f[1].length() > 14)
                throw bad("ABB | name of up to 14 | number | uniform blocks: " + line);
            int[] n = Arrays.stream((f[2] + " " + f[3]).split("\\s+")).mapToInt(Integer::parseInt).toArray();
            if (n.length != 5 || Arrays.stream(n, 1, 5).anyMatch(v -> v < 0 || v > 9))
                throw bad("a number and four uniform blocks 0-9 expected: " + line);
            // Layout: bytes 0-2 the abbreviation, 3-16 the name padded with spaces, 17 the number,
            // 18 left zero, 19-22 the four uniform blocks, 23 the index.
            byte[] h = new byte[24];
            Arrays.fill(h, 3, 17, (byte) ' ');
            System.arraycopy(ascii(f[0]), 0, h, 0, 3);
            System.arraycopy(ascii(f[1]), 0, h, 3, f[1].length());
            h[17] = (byte) n[0];
            for (int k = 0; k < 4; k++)
                h[19 + k] = (byte) n[k + 1];
            h[23] = (byte) teamKeys.size(); // the team's own index, saved with a match
            teamKeys.add(f[0]);
            out.write(h, 0, 24);
        }
        // Checked after all headers are written: the file must hold 2 to 30 team lines.
        if (lines.size() < 2 || lines.size() > 30)
            throw bad("2 to 30 teams fit");
        return out.toByteArray();
    }

    /** Entry 8: a count, then SaveRecord's 25 bytes per player, grouped by team in team order. */
    static byte[] players() throws Exception {
        // Layout per player: bytes 0-13 the name padded with spaces, 14 the team index, 15-22 the
        // eight values, 23-24 the record id low byte first.
        List<String> lines = lines("players.txt");
        List<byte[]> records = new ArrayList<>();
        // Looping over teams outside puts the records in team order, each team's players in file
        // order; three players of team 0 get ids 0 to 2, and team 1's first gets 3.
        for (int team = 0; team < teamKeys.size(); team++) {
            int count = 0;
            for (String line : lines) {
                String[] f = line.split("\\s*\\|\\s*");
                if (f.length != 3 || f[1].length() > 14 || !teamKeys.contains(f[0]))
                    throw bad("team | name of up to 14 | skin hair and six ratings: " + line);
                // Every line is validated on each pass, so a line naming an unknown team fails
                // while team 0 is collected.
                if (teamKeys.indexOf(f[0]) != team)
                    continue;
                int[] n = Arrays.stream(f[2].split("\\s+")).mapToInt(Integer::parseInt).toArray();
                if (n.length != 8 || Arrays.stream(n).anyMatch(v -> v < 0 || v > 127))
                    throw bad("eight values 0-127 expected: " + line);
                byte[] r = new byte[25];
                Arrays.fill(r, 0, 14, (byte) ' ');
                System.arraycopy(ascii(f[1]), 0, r, 0, f[1].length());
                r[14] = (byte) team;
                for (int k = 0; k < 8; k++)
                    r[15 + k] = (byte) n[k];
                r[23] = (byte) records.size(); // the record id is its place in this list
                r[24] = (byte) (records.size() >> 8);
                records.add(r);
                count++;
            }
            // Each team must end up with two players at least.
            if (count < 2)
                throw bad("team " + teamKeys.get(team) + " needs two players at least");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, records.size());
        for (byte[] r : records)
            out.write(r, 0, 25);
        return out.toByteArray();
    }

    static byte[] text(String name) throws Exception {
        where = name + ": ";
        // Carriage returns are removed, so lines end in a bare newline, and leading and trailing
        // whitespace is trimmed.
        String s = new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.US_ASCII).replace("\r", "").trim();
        return ascii(s);
    }

    // ---- placeholder art ----

    /** art.txt: "entry kind width height colour"; kinds rgb (RRGGBB), quad (palette index 0-3), font. */
    static Map<String, String> art() throws Exception {
        Map<String, String> result = new HashMap<>();
        for (String line : lines("art.txt")) {
            // The key is the first field, an images.mrg entry number or "anim", and the value the
            // rest of the line.
            String[] f = line.split("\\s+", 2);
            result.put(f[0], f[1]);
        }
        return result;
    }

    static byte[] image(int entry, Map<String, String> art, Map<String, int[]> fonts) throws Exception {
        where = "art.txt: ";
        String spec = art.get("" + entry);
        if (spec == null)
            throw bad("no line for images.mrg entry " + entry);
        String[] f = spec.split("\\s+");
        if (f[0].equals("font")) { // a strip as wide as the glyph table needs
            int[] t = fonts.get(f[1]);
            // The strip's width is the largest x plus width over the raw triples from index 4 on,
            // and its height the font's height t[0].
            int width = 1;
            for (int i = 4; i < t.length; i += 3)
                width = Math.max(width, t[i + 1] + t[i + 2]);
            return png(width, t[0], 2, 8, rgb(f[2]), true);
        }
        int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
        // rgb gives an 8-bit truecolour image; quad gives a 2-bit indexed one with the same index
        // 0 to 3 in every pixel.
        if (f[0].equals("rgb"))
            return png(w, h, 2, 8, rgb(f[3]), true);
        if (f[0].equals("quad")) // PLTE left out: ResourceLoader.loadImages puts one at byte 33
            return png(w, h, 3, 2, Integer.parseInt(f[3]), false);
        throw bad("unknown kind " + f[0]);
    }

    /** An 8-bit indexed sheet of one colour without PLTE, as large as the row's boxes need. */
    static byte[] sheet(int row, List<int[]> boxes, int index) throws Exception {
        // The size is the largest x2 and y2 among the row's boxes, so every box of the row lies
        // inside the sheet.
        int w = 0, h = 0;
        for (int[] b : boxes)
            if (b[0] == row) {
                w = Math.max(w, b[3]);
                h = Math.max(h, b[4]);
            }
        return png(w, h, 3, 8, index, false);
    }

    /** A PNG of one colour: colour type 2 (value RGB) or 3 (value index, PLTE omitted). */
    static byte[] png(int w, int h, int type, int depth, int value, boolean ordinary) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // The 8-byte signature and this chunk, 4 + 4 + 13 + 4 bytes, end at byte 33, where IDAT
        // follows directly.
        chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
            (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, (byte) depth, (byte) type, 0, 0, 0});
        // Bytes per row: three per pixel for truecolour, else w × depth bits rounded up; a
        // 10-pixel 2-bit row needs (20 + 7) / 8 = 3.
        int rowBytes = type == 2 ? w * 3 : (w * depth + 7) / 8;
        byte[] raw = new byte[h * (rowBytes + 1)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < rowBytes; x++) {
                // Each row starts with a filter-type byte left at 0, so its pixel data begins one
                // byte later.
                int at = y * (rowBytes + 1) + 1 + x;
                // Truecolour cycles red, green, blue through shifts of 16, 8 and 0; 2-bit packs
                // four equal pixels per byte, index 2 giving 0xAA; 8-bit writes the index itself.
                if (type == 2)
                    raw[at] = (byte) (value >> (16 - 8 * (x % 3)));
                else if (depth == 2)
                    raw[at] = (byte) (value * 0x55);
                else
                    raw[at] = (byte) value;
            }
        // The whole image goes through the deflater at level 9 in one call, into a buffer 64 bytes
        // larger than the raw data.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] z = new byte[raw.length + 64];
        int n = deflater.deflate(z);
        chunk(out, "IDAT", Arrays.copyOf(z, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * A PNG chunk: big-endian data length, the four-letter type, the data, then the CRC-32 of type
     * and data, as the PNG format defines.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    // ---- placeholder music ----

    /** A format-0 MIDI file: program, then each note an eighth long at 120 bpm. */
    static byte[] midi(int[] tune) {
        // Every event has delta time 0 except each note-off, whose 48 ticks are half the 96 per
        // quarter note set in the header, an eighth; with no tempo event MIDI assumes 120 beats
        // per minute. Notes start at velocity 100.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // A program change on channel 0 to tune[0].
        track.write(new byte[] {0, (byte) 0xC0, (byte) tune[0]}, 0, 3);
        for (int i = 1; i < tune.length; i++)
            track.write(new byte[] {0, (byte) 0x90, (byte) tune[i], 100, 48, (byte) 0x80, (byte) tune[i], 0}, 0, 8);
        // The end-of-track meta event closes the track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk: length 6, format 0, one track, division 96; of the four track-length bytes
        // only the low two come from track.size().
        out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0,
            (byte) (track.size() >> 8), (byte) track.size()}, 0, 22);
        out.write(track.toByteArray(), 0, track.size());
        return out.toByteArray();
    }
}
