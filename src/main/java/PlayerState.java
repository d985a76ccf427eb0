/**
 * Keeps the user's running career totals across matches. update adds the finished match's
 * user-side figures from GameState2, and saveToBytes and loadFromBytes move the totals to and from
 * the 16-byte data buffer at fixed offsets. reset zeroes everything, and the constructor only
 * calls it on the shared static fields.
 */
public class PlayerState {
    /**
     * Seven shorts at offsets 0-13, then wins at 14 and games at 15.
     */
    public static byte[] data = new byte[16];
    public static short points;
    public static short steals;
    public static short blocks;
    public static short shotsTried;
    public static short shotsMade;
    public static short threesTried;
    public static short threesMade;
    public static byte wins;
    public static byte games;

    public PlayerState() {
        PlayerState.reset();
    }

    public static final void reset() {
        points = 0;
        steals = 0;
        blocks = 0;
        shotsTried = 0;
        shotsMade = 0;
        threesTried = 0;
        threesMade = 0;
        wins = 0;
        games = 0;
    }

    public static final boolean saveToBytes() {
        BufferUtil.writeShort(points, data, 0);
        BufferUtil.writeShort(steals, data, 2);
        BufferUtil.writeShort(blocks, data, 4);
        BufferUtil.writeShort(shotsTried, data, 6);
        BufferUtil.writeShort(shotsMade, data, 8);
        BufferUtil.writeShort(threesTried, data, 10);
        BufferUtil.writeShort(threesMade, data, 12);
        // Each count fits one signed byte, so it wraps from 127 to -128.
        PlayerState.data[14] = wins;
        PlayerState.data[15] = games;
        return true;
    }

    public static final boolean loadFromBytes() {
        points = BufferUtil.readShort(data, 0);
        steals = BufferUtil.readShort(data, 2);
        blocks = BufferUtil.readShort(data, 4);
        shotsTried = BufferUtil.readShort(data, 6);
        shotsMade = BufferUtil.readShort(data, 8);
        threesTried = BufferUtil.readShort(data, 10);
        threesMade = BufferUtil.readShort(data, 12);
        wins = PlayerState.data[14];
        games = PlayerState.data[15];
        return true;
    }

    public static final void update() {
        // Each sum is cast back to short, so totals wrap past 32767; for example, 32000 + 1000
        // gives -32536.
        points = (short)(points + GameState2.scores[0]);
        steals = (short)(steals + GameState2.steals);
        blocks = (short)(blocks + GameState2.blocks);
        shotsTried = (short)(shotsTried + GameState2.shotsTried);
        shotsMade = (short)(shotsMade + GameState2.shotsMade);
        threesTried = (short)(threesTried + GameState2.threesTried);
        threesMade = (short)(threesMade + GameState2.threesMade);
        // Only mode 4 counts a game, while the stat sums above are added in any mode; a tied score
        // adds a game but no win.
        if (GameState2.mode == 4) {
            games = (byte)(games + 1);
            if (GameState2.scores[0] > GameState2.scores[1]) {
                wins = (byte)(wins + 1);
            }
        }
    }
}
