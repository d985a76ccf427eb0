/*
 * Keeps the game's static tables and match state and supplies the math the other classes share.
 * initGame calls loadData first, which walks an offset index in ResourceLoader's buffer, reads
 * each table in a fixed order from the raw resource data, copies the text and header blocks out,
 * and then drops both working references. The other methods reset or advance match counters and
 * selection, draw random values, and turn court positions into screen points and directions.
 * projectPoint always returns the single pointBuffer object, so each call overwrites the previous
 * result and any caller that edits it edits that shared object.
 */
import java.util.Random;

public class GameEngine {

    private static final Random random = new Random();
    public static short[] spriteX = null;
    public static short[] spriteY = null;
    public static short[] spriteFrames = null;
    public static short[] spriteWidths = null;
    public static short[] spriteHeights = null;
    public static short[] animDelays = null;
    public static short[] sinTable = null;
    public static short[] cosTable = null;
    public static short[] scaleTable = null;
    public static short[] angleTable;
    public static short[] flipTable;
    public static int[] directionIndex;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static boolean busy;
    public static boolean ready;
    public static boolean hardMode;
    public static boolean touchHeld;
    public static boolean singlePlayer;
    public static int[] counters;
    public static boolean bonusPending;
    public static boolean dirty;
    public static byte playerSide;
    public static byte selectedSlot;
    public static byte lastSelected;
    public static byte phase;
    public static byte facing;
    public static int selectTime;
    public static int frameCounter;
    public static int frameMark;
    public static boolean gameOver;
    public static Rect viewport;
    public static Point pointBuffer;
    public static short dataPos = 0;
    public static byte[] dataStream = null;
    public static byte[] dataBuffer = null;

    public static final void initGame() {
        loadData();
        GameEngine.counters = new int[4];
        GameEngine.boundLeft = -6016 * 2;
        GameEngine.boundRight = 6016 * 2;
        GameEngine.boundTop = -3200 * 2;
        GameEngine.boundBottom = 3200 * 2;
        GameEngine.busy = false;
        GameEngine.ready = true;

        GameEngine.bonusPending = false;
        GameEngine.playerSide = 0;
        GameEngine.selectedSlot = -1;

        GameEngine.facing = -1;
        GameEngine.frameCounter = 0;
        GameEngine.frameMark = 0;
        GameEngine.gameOver = false;
        GameState2.scores[0] = 0;
        GameState2.scores[1] = 0;
        GameEngine.directionIndex = new int[8];
        GameEngine.directionIndex[0] = 50;
        GameEngine.directionIndex[1] = 51;
        GameEngine.directionIndex[2] = 54;
        GameEngine.directionIndex[3] = 57;
        GameEngine.directionIndex[4] = 56;
        GameEngine.directionIndex[5] = 55;
        GameEngine.directionIndex[6] = 52;
        GameEngine.directionIndex[7] = 49;
        GameEngine.viewport = new Rect(0, 0, Game.screenWidth, Game.screenHeight);
        GameEngine.pointBuffer = new Point();
        System.gc();
    }

    public static final void loadData() {
        GameEngine.dataPos = 0;
        // dataStream holds 16-bit offsets into dataBuffer and dataPos moves one entry per table,
        // so the read order below must match the order of the tables in the resource.
        GameEngine.dataStream = ResourceLoader.buffer;
        ResourceLoader.readChunk(1, 3, GameEngine.dataStream, 0, -1, 0);
        ResourceLoader.loadGroup(4);
        GameEngine.dataBuffer = ResourceLoader.rawData;
        GameEngine.spriteX = readShortArray();
        GameEngine.spriteY = readShortArray();
        GameEngine.spriteFrames = readShortArray();
        GameEngine.spriteWidths = readShortArray();
        GameEngine.spriteHeights = readShortArray();
        GameEngine.animDelays = readShortArray();
        GameEngine.sinTable = readShortArray();
        GameEngine.scaleTable = readShortArray();
        GameEngine.cosTable = readShortArray();
        GameEngine.angleTable = readShortArray();
        GameEngine.flipTable = readShortArray();
        TextLayout.glyphOffsets = readShortArray();
        TextLayout.glyphWidths = readShortArray();
        MenuScreen.textItems = readByteArray();
        MenuScreen.mainMenuItems = readByteArray();
        MenuScreen.optionItems = readByteArray();
        MenuScreen.selectItems = readByteArray();
        MenuScreen.readyItems = readByteArray();
        MenuScreen.helpItems = readByteArray();
        MenuScreen.statsItems = readByteArray();
        MenuScreen.resultItems = readByteArray();
        MenuScreen.confirmItems = readByteArray();
        MenuScreen.resetItems = readByteArray();
        MenuScreen.settingsItems = readByteArray();
        MenuScreen.newGameItems = readByteArray();
        MenuScreen.quitItems = readByteArray();
        PlayerController.stateFrames = readShortArray();
        PlayerController.frameCodes = readShortArray();
        // One table is read for each script slot, so the array's length decides how many index
        // entries are consumed here.
        for (int i = 0; i < PlayerController.scripts.length; i++) {
            PlayerController.scripts[i] = readShortArray();
        }

        //Extract Text archive from resource and copy into memory
        int textStart = ResourceLoader.offsets1[5];
        int textLen = ResourceLoader.offsets1[6] - textStart;
        // offsets1[4] is where the loaded group starts, so subtracting it turns an absolute offset
        // into an index in dataBuffer. Example: offsets 1000, 1200 and 1500 at positions 4, 5 and
        // 6 copy 300 bytes from index 200.
        int textSrc = textStart - ResourceLoader.offsets1[4];
        MenuScreen.stringTable = new byte[ResourceLoader.offsets1[6] - ResourceLoader.offsets1[5]];
        System.arraycopy(GameEngine.dataBuffer, textSrc, MenuScreen.stringTable, 0, textLen);

        //Extract Header from resource and copy into memory
        int dataStart = ResourceLoader.offsets1[6];
        int dataLen = ResourceLoader.offsets1[7] - dataStart;
        int dataSrc = dataStart - ResourceLoader.offsets1[4];
        Header.buffer = new byte[dataLen];
        System.arraycopy(GameEngine.dataBuffer, dataSrc, Header.buffer, 0, dataLen);

        // Both references are cleared after every table is copied out, so the read helpers work
        // only while loadData is running.
        GameEngine.dataStream = null;
        GameEngine.dataBuffer = null;
    }

    public static final short[] readShortArray() {
        int address = 0;
        address = BufferUtil.readShort(GameEngine.dataStream, GameEngine.dataPos);
        // Each table ends where the next begins, read two bytes further on, so n tables need n + 1
        // offsets. Example: offsets 40 then 50 give (50 - 40) / 2 = 5 shorts from dataBuffer bytes
        // 40 to 49.
        int length = (BufferUtil.readShort(GameEngine.dataStream, GameEngine.dataPos + 2) - address) / 2;

        GameEngine.dataPos += 2;
        short[] data = new short[length];
        for (int i = 0; i < length; i++) {
            int address2 = address + (i * 2);
            data[i] = BufferUtil.readShort(GameEngine.dataBuffer, address2);
        }
        return data;
    }

    public static final byte[] readByteArray() {
        int address = 0;
        address = BufferUtil.readShort(GameEngine.dataStream, GameEngine.dataPos);
        int length = BufferUtil.readShort(
                GameEngine.dataStream,
                GameEngine.dataPos + 2) - address;
        // Same index walk as readShortArray, but the byte distance is the length itself: offsets
        // 40 and 50 give 10 bytes.
        GameEngine.dataPos += 2;
        byte[] data = new byte[length];
        for (int x = 0; x < length; x++) {
            data[x] = GameEngine.dataBuffer[address + x];
        }

        return data;
    }

    public static final void saveFrameMark() {
        GameEngine.frameMark = GameEngine.frameCounter;
    }

    public static final boolean isFrameStalled() {
        // True once more than 10 ticks have passed since saveFrameMark: a mark at 100 turns it
        // true from frame 111.
        return GameEngine.frameCounter - GameEngine.frameMark > 10;
    }

    public static final boolean resetMatch() {
        // The multiplication runs before the division, so the default of 4 minutes gives 60000 * 4
        // / 2 = 120000.
        GameState2.gameClock = 60000 * GameState.matchMinutes / 2;
        GameEngine.resetTimer();
        GameEngine.ready = true;
        GameEngine.busy = false;
        System.gc();
        return true;
    }

    // Table lookup scaled by the magnitude of value; negative values yield -1
    public static final int lookupTable(int value) {
        // Each band shifts the value so the index lands in 64..255 and scales the result by a
        // factor that doubles for every fourfold rise in value, so sinTable needs at least 256
        // entries. Example: 1 << 20 = 1048576 takes the inner 1 << 20 branch, index 1048576 >> 14
        // = 64, result sinTable[64] << 3.
        if (value >= 1 << 16) {
            if (value >= 1 << 24) {
                if (value >= 1 << 28) {
                    if (value >= 1 << 30) {
                        return GameEngine.sinTable[value >> 24] << 8;
                    }
                    return GameEngine.sinTable[value >> 22] << 7;
                } else if (value >= 1 << 26) {
                    return GameEngine.sinTable[value >> 20] << 6;
                } else {

                    return GameEngine.sinTable[value >> 18] << 5;
                }
            } else if (value >= 1 << 20) {
                if (value >= 1 << 22) {
                    return GameEngine.sinTable[value >> 16] << 4;
                } else {
                    return GameEngine.sinTable[value >> 14] << 3;
                }
            } else if (value >= 1 << 18) {
                return GameEngine.sinTable[value >> 12] << 2;
            } else {
                return GameEngine.sinTable[value >> 10] << 1;
            }
        } else // value < 1<<16
        {
            if (value >= 1 << 8) {
                if (value >= 1 << 12) {
                    if (value >= 1 << 14) {
                        return GameEngine.sinTable[value >> 8];
                    }
                    return GameEngine.sinTable[value >> 6] >> 1;
                } else if (value >= 1 << 10) {
                    return GameEngine.sinTable[value >> 4] >> 2;
                } else {
                    // 1<<8 <= value < 1<<10
                    return GameEngine.sinTable[value >> 2] >> 3;
                }
            } else // value < 1<<8
            {
                if (value >= 0) {

                    return GameEngine.sinTable[value] >> 4;
                }
            }
        }
        // Only negative values reach this line.
        return -1;
    }

    public static final int randomInt() {
        return Math.abs(GameEngine.random.nextInt());
    }

    public static final short randomByte() {
        return (short) (Math.abs(GameEngine.random.nextInt()) & 0xFF);
    }

    public static final boolean randomBool() {
        return (Math.abs(GameEngine.random.nextInt()) & 0x01) == 1;
    }

    /**
     * Inclusive at both ends: randomRange(0, 2) gives 0, 1 or 2. A reversed range returns min
     * without drawing a number.
     */
    public static final int randomRange(int min, int max) {
        if (min > max) {
            return min;
        }
        return Math.abs(GameEngine.random.nextInt()) % (max - min + 1) + min;
    }

    public static final void startRound(short round) {
        GameEngine.frameCounter = 0;
        // Camera.update reads this mode and always centers when it is 1.
        GameState2.mode = round;
        GameEngine.counters[0] = 0;
        GameEngine.counters[1] = 0;
        GameEngine.counters[2] = 0;
        GameEngine.counters[3] = 0;
    }

    public static final void tick() {
        GameEngine.frameCounter++;
    }

    public static final void resetTimer() {
        GameState2.shotClock = 60 * 400;
        GameEngine.bonusPending = false;
    }

    public static final void advanceAll(int amount) {
        for (int i = 0; i < 4; i++) {
            // Indexes players 0 to 3, so players must already hold at least four actors.
            GameScreen.players[i].setMotionMode(amount);
        }
    }

    public static final void resetAll() {
        GameEngine.selectedSlot = -1;
        GameEngine.facing = -1;
        for (int i = 0; i < 4; i++) {
            GameScreen.players[i].reset();
        }
        RaceController.reset();
        GameEngine.resetTimer();
        GameEngine.busy = false;
    }

    public static final void setSelected(byte slot) {
        if (slot == GameEngine.selectedSlot) {
            return;
        }
        GameEngine.selectedSlot = slot;
        // selectTime is stamped only on a real change, and lastSelected never takes -1, so it
        // keeps the last real slot after the selection is cleared.
        GameEngine.selectTime = GameEngine.frameCounter;
        if (slot != -1) {
            GameEngine.lastSelected = slot;
        }
    }

    public static final void setFacing(byte facing) {
        if (GameEngine.facing != facing) {
            GameEngine.facing = facing;
        }
    }

    public static final int getSide() {
        // Only the low bit counts, so this gives 0 or 1 and getOppositeSide the other value;
        // Camera uses it to index players and to compare car indices.
        return GameEngine.playerSide & 1;
    }

    public static final int getOppositeSide() {
        return (GameEngine.playerSide ^ 1) & 1;
    }

    public static final void releaseAll() {
        for (int i = 0; i < 4; i++) {
            GameScreen.players[i].setPaused(false);
        }
    }

    public static final int pickRandom(int first, int second) {
        return GameEngine.randomBool() ? first : second;
    }

    public static final int pickOne(int first, int second, int third) {
        switch (GameEngine.randomRange(0, 2)) {
            case 1:
                return second;
            case 2:
                return third;
            default:
                return first;

        }
    }

    public static final short computeSkill() {
        final int minSkill = 0;
        final int maxSkill = 4;
        short skill = 2;
        int defaultMax = maxSkill;
        // scores[1] leading by 6 lowers skill and caps the result at 2; leading by 10 caps it at
        // 0. scores[0] leading by 8 or 16 raises skill by one each time. The result is min(skill,
        // cap), so it falls in 0..3.
        if (GameState2.scores[1] - GameState2.scores[0] >= 6) {
            skill--;
            defaultMax = 2;
        }
        if (GameState2.scores[1] - GameState2.scores[0] >= 10) {
            defaultMax = 0;
        }
        if (GameState2.scores[0] - GameState2.scores[1] >= 8) {
            skill++;
        }
        if (GameState2.scores[0] - GameState2.scores[1] >= 16) {
            skill++;
        }
        if (skill < minSkill) {
            skill = (short) minSkill;
        }
        // Example: scores[1] 20 and scores[0] 14 lower skill to 1 under a cap of 2, giving 1;
        // scores[0] 10 and scores[1] 0 raise it to 3 under a cap of 4, giving 3.
        if (skill < defaultMax) {
            defaultMax = skill;
        }
        return (short) defaultMax;
    }

    public static final int pickHeightFromTable(int variant) {
        short skill = computeSkill();
        if (variant != 0) {
            // computeSkill returns 0 to 3, so angleTable and flipTable each need four entries;
            // pickWidthFromTable reads the same two tables the same way.
            return GameEngine.angleTable[skill];
        }
        return GameEngine.flipTable[skill];
    }

    public static final int pickWidthFromTable(int variant) {
        short skill = computeSkill();
        if (variant != 0) {
            return GameEngine.angleTable[skill];
        }
        return GameEngine.flipTable[skill];
    }

    // Projects court coordinates into the shared screen point buffer
    public static final Point projectPoint(int lane, int offset, int depth) {
        final int depthThreshold = 6400;

        boolean flag = depth >= depthThreshold;
        int adjustedDepth = flag ? depth - 1 : depth;
        // Depths of 6400 and above lose one before this term. The shift applies to the whole sum,
        // since + and - bind tighter than >>.
        int heightProjection = 68 * adjustedDepth / 50 + (Game.bottomAreaY + Game.bottomY) * 128 - offset >> 8;

        int widthProjection = 0;
        // Lane 0 gives x = 119 at any depth, and a larger depth raises the factor 256 + depth /
        // 472, spreading lanes further apart.
        widthProjection = 119 + (114 * lane * (256 + depth / 472) / 48 >> 16);

        GameEngine.pointBuffer.setPosition(widthProjection, heightProjection);
        return GameEngine.pointBuffer;
    }

    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        return dx * dx + dy * dy;
    }

    public static final boolean isOutOfBounds(int lane, int depth, int upper) {
        Point p = projectPoint(lane, 0, depth);
        boolean outside;
        int zero = 0;

        // Points whose y is outside bottomAreaY up to but not including bottomY are outside.
        // Inside, cosTable holds two limits per row counted from bottomAreaY: with upper nonzero,
        // x left of the odd entry is outside; otherwise x right of the even entry is.
        if (p.y < Game.bottomAreaY || p.y >= Game.bottomY) {
            outside = true;
        } else if (upper != 0) {
            outside = p.x < GameEngine.cosTable[(p.y -
                    Game.bottomAreaY) * 2 + 1];
        } else {
            outside = p.x > GameEngine.cosTable[(p.y -
                    Game.bottomAreaY) * 2 + 0];
        }

        return outside;
    }

    public static final int scaleByDistance(int distance) {
        int range = 1600 * 4;
        // Maps -6400..6400 onto 3..30 and clamps beyond that: distance 0 gives 3 + 179200 / 12801
        // = 16, distance 6400 gives 30 and -6400 gives 3.
        int scale = 3 + 28 * (distance + range) / (2 * range + 1);
        if (scale < 3) {
            scale = 3;
        }
        if (scale > 30) {
            scale = 30;
        }
        return scale;
    }

    public static final int sinLookup(int angle) {
        // A full turn is 32 steps; this table covers one quarter and peaks at 256 on step 8.
        short[] sinTable = {
            0, 50, 98, 142, 181, 213, 237, 251, 256
        };
        int negate = 0;
        if (angle < 0) {

            // Raises a negative angle by a multiple of 32 so the modulus is never negative: -5
            // becomes 27.
            angle += ((-angle / 32) + 1) * 32;
        }
        int index = angle % 32;
        // Steps 17 to 31 mirror the first half and flip the sign, and steps 9 to 16 mirror within
        // the quarter. Example: 20 becomes 12, then 4, giving -181.
        if (index > 16) {
            index = 32 - index;
            negate = 1;
        }
        if (index > 8) {
            index = 16 - index;
        }

        return negate != 0 ? -sinTable[index] : sinTable[index];
    }

    public static final int cosLookup(int angle) {
        // Eight steps is a quarter turn, so this reads sine a quarter turn ahead.
        return sinLookup(angle + 8);
    }

    public static final short directionBetween(int x1, int y1, int x2, int y2, boolean strict) {
        return quadrantOf(x2 - x1, y2 - y1, strict);
    }

    public static final short quadrantOf(int dx, int dy, boolean strict) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int quadrant = 0;
        // quadrant ends up 0 for dx >= 0 and dy <= 0, 1 for dx >= 0 and dy > 0, 2 for dx < 0 and
        // dy > 0, and 3 for dx < 0 and dy <= 0.
        if (dy > 0) {
            quadrant++;
        }
        if (dx < 0) {
            quadrant = 3 - quadrant;
        }
        int sector;
        // Sector 0 is mostly horizontal, 2 mostly vertical and 1 between; strict turns every case
        // that is not mostly horizontal into 1.
        if (ax > 2 * ay) {
            sector = 0;
        } else if (ax > ay / 2 || strict) {
            sector = 1;
        } else {
            sector = 2;
        }
        short[][] lookup = {
            {2, 1, 0},
            {2, 3, 4},
            {6, 5, 4},
            {6, 7, 0}
        };
        // Gives a direction from 0 to 7. Example: dx 10 and dy 1 are quadrant 1 and sector 0,
        // giving 2; dx 0 and dy -5 are quadrant 0 and sector 2, giving 0.
        return lookup[quadrant][sector];
    }
}
