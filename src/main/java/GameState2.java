/**
 * Holds one match's state in static fields shared program-wide: the two team headers, four player
 * slots, both sides' scores and their shot, steal and block tallies, the clocks, the period and
 * four three-element counter groups. saveToBytes packs all of it into the 103-byte data buffer at
 * fixed offsets, and loadFromBytes unpacks the same offsets, so the two methods must change
 * together. Team headers are stored as one byte each and restored by indexing BufferUtil.headers.
 * Slots are stored as a short that is passed to BufferUtil.loadSection. reset clears the per-play
 * tallies and clocks, while linkReferences fills the user team and the first two slots from
 * GameState.
 */
public class GameState2 {
    /**
     * Serialised layout: bytes 0-1 are team indices, 2-39 are shorts, 40-47 are the two clock
     * ints, 48-52 are single bytes, 53-100 are twelve counter ints and 101-102 are two bytes, 103
     * in all.
     */
    public static byte[] data = new byte[103];
    public static Header userTeam = null;
    public static Header opponentTeam = null;
    /**
     * Slots 0 and 1 belong to the user team and slots 2 and 3 to the opponent, which is how
     * ImageCache.buildPages picks their palettes.
     */
    public static SaveRecord slot0 = new SaveRecord();
    public static SaveRecord slot1 = new SaveRecord();
    public static SaveRecord slot2 = new SaveRecord();
    public static SaveRecord slot3 = new SaveRecord();
    /**
     * Index 0 is the user side and index 1 the opponent: PlayerState.update credits scores[0] and
     * counts a win only when it exceeds scores[1].
     */
    public static short[] scores = new short[2];
    public static short shotsTried;
    public static short shotsMade;
    public static short threesTried;
    public static short threesMade;
    public static short steals;
    public static short blocks;
    /**
     * Stored as a short at offset 38; reset sets it to 1, and PlayerState.update counts a finished
     * game only when it equals 4.
     */
    public static short mode;
    public static short opponentShotsTried;
    public static short opponentShotsMade;
    public static short opponentThreesTried;
    public static short opponentThreesMade;
    public static short opponentSteals;
    public static short opponentBlocks;
    public static int shotClock;
    public static int gameClock;
    public static byte savedFacing;
    public static byte period;
    public static byte overtimes;
    public static byte restoreMode;
    /**
     * Saved as -1 or 0 in byte 52 and restored as true for any nonzero byte.
     */
    public static boolean paused = false;
    /**
     * Four groups of three ints, read through getValue; reset leaves them alone, so among the
     * methods here only loadFromBytes overwrites them.
     */
    public static int[] counts0 = {0, 0, 0};
    public static int[] counts1 = {0, 0, 0};
    public static int[] counts2 = {0, 0, 0};
    public static int[] counts3 = {0, 0, 0};
    public static byte savedSelected;
    public static byte fireLevel;

    /**
     * Every field is static, so constructing an instance only resets the shared state that all
     * other code sees.
     */
    public GameState2() {
        GameState2.reset();
    }

    /**
     * Clears the play fields back to their starting values, with mode set to 1 rather than 0;
     * restoreMode, savedSelected, the counts arrays and the slots are left untouched.
     */
    public static final void reset() {
        scores[0] = 0;
        scores[1] = 0;
        shotsTried = 0;
        shotsMade = 0;
        threesTried = 0;
        threesMade = 0;
        steals = 0;
        blocks = 0;
        opponentShotsTried = 0;
        opponentShotsMade = 0;
        opponentThreesTried = 0;
        opponentThreesMade = 0;
        opponentSteals = 0;
        opponentBlocks = 0;
        savedFacing = 0;
        shotClock = 0;
        gameClock = 0;
        period = 0;
        overtimes = 0;
        GameState2.paused = false;
        mode = 1;
        fireLevel = 0;
    }

    /**
     * Assigns exactly what reset assigns, including mode = 1, and leaves the same fields
     * untouched.
     */
    public static final void resetDefaults() {
        scores[0] = 0;
        scores[1] = 0;
        shotsTried = 0;
        shotsMade = 0;
        threesTried = 0;
        threesMade = 0;
        steals = 0;
        blocks = 0;
        opponentShotsTried = 0;
        opponentShotsMade = 0;
        opponentThreesTried = 0;
        opponentThreesMade = 0;
        opponentSteals = 0;
        opponentBlocks = 0;
        savedFacing = 0;
        shotClock = 0;
        gameClock = 0;
        period = 0;
        overtimes = 0;
        GameState2.paused = false;
        mode = 1;
        fireLevel = 0;
    }

    // Packs the state into the 103-byte data buffer.
    public static final boolean saveToBytes() {
        // Writes each header's mode byte, and loadFromBytes uses that byte as an index into
        // BufferUtil.headers, so the round trip restores the same header only when its mode equals
        // its position there. Both team fields must be set, or this throws NullPointerException.
        GameState2.data[0] = userTeam.mode;
        GameState2.data[1] = opponentTeam.mode;
        // Only each slot's score is stored; loadFromBytes passes it back to BufferUtil.loadRecord as
        // the record id.
        BufferUtil.writeShort(slot0.score, data, 2);
        BufferUtil.writeShort(slot1.score, data, 4);
        BufferUtil.writeShort(slot2.score, data, 6);
        BufferUtil.writeShort(slot3.score, data, 8);
        // Scores and user tallies go at 10-25 and opponent tallies at 26-37, each a 2-byte short
        // at an even offset.
        BufferUtil.writeShort(scores[0], data, 10);
        BufferUtil.writeShort(scores[1], data, 12);
        BufferUtil.writeShort(steals, data, 14);
        BufferUtil.writeShort(blocks, data, 16);
        BufferUtil.writeShort(shotsTried, data, 18);
        BufferUtil.writeShort(shotsMade, data, 20);
        BufferUtil.writeShort(threesTried, data, 22);
        BufferUtil.writeShort(threesMade, data, 24);
        BufferUtil.writeShort(opponentSteals, data, 26);
        BufferUtil.writeShort(opponentBlocks, data, 28);
        BufferUtil.writeShort(opponentShotsTried, data, 30);
        BufferUtil.writeShort(opponentShotsMade, data, 32);
        BufferUtil.writeShort(opponentThreesTried, data, 34);
        BufferUtil.writeShort(opponentThreesMade, data, 36);
        BufferUtil.writeShort(mode, data, 38);
        // Ints take 4 bytes each, so shotClock occupies 40-43 and gameClock 44-47.
        BufferUtil.writeInt(shotClock, data, 40);
        BufferUtil.writeInt(gameClock, data, 44);
        GameState2.data[48] = savedFacing;
        GameState2.data[49] = period;
        GameState2.data[50] = overtimes;
        GameState2.data[51] = restoreMode;
        GameState2.data[52] = (byte)(GameState2.paused ? -1 : 0);
        // The counter groups follow row by row, 4 bytes each: counts0 at 53-64, counts1 at 65-76,
        // counts2 at 77-88 and counts3 at 89-100.
        BufferUtil.writeInt(counts0[0], data, 53);
        BufferUtil.writeInt(counts0[1], data, 57);
        BufferUtil.writeInt(counts0[2], data, 61);
        BufferUtil.writeInt(counts1[0], data, 65);
        BufferUtil.writeInt(counts1[1], data, 69);
        BufferUtil.writeInt(counts1[2], data, 73);
        BufferUtil.writeInt(counts2[0], data, 77);
        BufferUtil.writeInt(counts2[1], data, 81);
        BufferUtil.writeInt(counts2[2], data, 85);
        BufferUtil.writeInt(counts3[0], data, 89);
        BufferUtil.writeInt(counts3[1], data, 93);
        BufferUtil.writeInt(counts3[2], data, 97);
        GameState2.data[101] = savedSelected;
        GameState2.data[102] = fireLevel;
        return true;
    }

    // Restores the state from the data buffer written by saveToBytes.
    public static final boolean loadFromBytes() {
        // The stored byte is signed, so a header index above 127 reads back negative and the
        // lookup throws ArrayIndexOutOfBoundsException; only indices 0-127 round-trip.
        userTeam = BufferUtil.headers[GameState2.data[0]];
        opponentTeam = BufferUtil.headers[GameState2.data[1]];
        // Each short is the value saveToBytes took from the slot's score field, and loadSection
        // refills the existing slot object with it.
        short recordId = BufferUtil.readShort(GameState2.data, 2);
        BufferUtil.loadSection(slot0, recordId);
        recordId = BufferUtil.readShort(GameState2.data, 4);
        BufferUtil.loadSection(slot1, recordId);
        recordId = BufferUtil.readShort(GameState2.data, 6);
        BufferUtil.loadSection(slot2, recordId);
        recordId = BufferUtil.readShort(GameState2.data, 8);
        BufferUtil.loadSection(slot3, recordId);
        scores[0] = BufferUtil.readShort(GameState2.data, 10);
        scores[1] = BufferUtil.readShort(GameState2.data, 12);
        steals = BufferUtil.readShort(GameState2.data, 14);
        blocks = BufferUtil.readShort(GameState2.data, 16);
        shotsTried = BufferUtil.readShort(GameState2.data, 18);
        shotsMade = BufferUtil.readShort(GameState2.data, 20);
        threesTried = BufferUtil.readShort(GameState2.data, 22);
        threesMade = BufferUtil.readShort(GameState2.data, 24);
        opponentSteals = BufferUtil.readShort(GameState2.data, 26);
        opponentBlocks = BufferUtil.readShort(GameState2.data, 28);
        opponentShotsTried = BufferUtil.readShort(GameState2.data, 30);
        opponentShotsMade = BufferUtil.readShort(GameState2.data, 32);
        opponentThreesTried = BufferUtil.readShort(GameState2.data, 34);
        opponentThreesMade = BufferUtil.readShort(GameState2.data, 36);
        mode = BufferUtil.readShort(GameState2.data, 38);
        shotClock = BufferUtil.readInt(GameState2.data, 40);
        gameClock = BufferUtil.readInt(GameState2.data, 44);
        savedFacing = GameState2.data[48];
        period = GameState2.data[49];
        overtimes = GameState2.data[50];
        restoreMode = GameState2.data[51];
        GameState2.paused = GameState2.data[52] != 0;
        // Counters are written into the existing arrays, so references to counts0 through counts3
        // held elsewhere see the restored values.
        counts0[0] = BufferUtil.readInt(GameState2.data, 53);
        counts0[1] = BufferUtil.readInt(GameState2.data, 57);
        counts0[2] = BufferUtil.readInt(GameState2.data, 61);
        counts1[0] = BufferUtil.readInt(GameState2.data, 65);
        counts1[1] = BufferUtil.readInt(GameState2.data, 69);
        counts1[2] = BufferUtil.readInt(GameState2.data, 73);
        counts2[0] = BufferUtil.readInt(GameState2.data, 77);
        counts2[1] = BufferUtil.readInt(GameState2.data, 81);
        counts2[2] = BufferUtil.readInt(GameState2.data, 85);
        counts3[0] = BufferUtil.readInt(GameState2.data, 89);
        counts3[1] = BufferUtil.readInt(GameState2.data, 93);
        counts3[2] = BufferUtil.readInt(GameState2.data, 97);
        savedSelected = GameState2.data[101];
        fireLevel = GameState2.data[102];
        return true;
    }

    /**
     * Rebinds only the user team and slots 0 and 1, using GameState's team index and player ids;
     * opponentTeam and slots 2 and 3 keep their previous contents.
     */
    public static void linkReferences() {
        userTeam = BufferUtil.headers[GameState.teamIndex];
        BufferUtil.loadSection(slot0, GameState.firstPlayerId);
        BufferUtil.loadSection(slot1, GameState.secondPlayerId);
    }

    /**
     * Any group other than 0, 1 or 2, negatives included, falls through to counts3, so getValue(7,
     * 1) returns counts3[1]; index must be 0-2, or the array access throws.
     */
    public static int getValue(int group, int index) {
        if (group == 0) {
            return counts0[index];
        }
        if (group == 1) {
            return counts1[index];
        }
        if (group == 2) {
            return counts2[index];
        }
        return counts3[index];
    }

    /**
     * Likewise any slot outside 0-2 returns slot3, for example getSlot(-1).
     */
    public static SaveRecord getSlot(int slot) {
        if (slot == 0) {
            return slot0;
        }
        if (slot == 1) {
            return slot1;
        }
        if (slot == 2) {
            return slot2;
        }
        return slot3;
    }
}
