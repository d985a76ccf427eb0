/**
 * Player values stored in static fields and serialised to the fixed 16-byte data buffer.
 */
public class PlayerState {
    /**
     * Seven shorts at offsets 0-13, then steps at 14 and ticks at 15.
     */
    public static byte[] data = new byte[16];
    public static short x;
    public static short y;
    public static short velX;
    public static short velY;
    public static short accumX;
    public static short accumY;
    public static short accumZ;
    public static byte steps;
    public static byte ticks;

    public PlayerState() {
        PlayerState.reset();
    }

    public static final void reset() {
        x = 0;
        y = 0;
        velX = 0;
        velY = 0;
        accumX = 0;
        accumY = 0;
        accumZ = 0;
        steps = 0;
        ticks = 0;
    }

    public static final boolean saveToBytes() {
        BufferUtil.writeShort(x, data, 0);
        BufferUtil.writeShort(y, data, 2);
        BufferUtil.writeShort(velX, data, 4);
        BufferUtil.writeShort(velY, data, 6);
        BufferUtil.writeShort(accumX, data, 8);
        BufferUtil.writeShort(accumY, data, 10);
        BufferUtil.writeShort(accumZ, data, 12);
        PlayerState.data[14] = steps;
        PlayerState.data[15] = ticks;
        return true;
    }

    public static final boolean loadFromBytes() {
        x = BufferUtil.readShort(data, 0);
        y = BufferUtil.readShort(data, 2);
        velX = BufferUtil.readShort(data, 4);
        velY = BufferUtil.readShort(data, 6);
        accumX = BufferUtil.readShort(data, 8);
        accumY = BufferUtil.readShort(data, 10);
        accumZ = BufferUtil.readShort(data, 12);
        steps = PlayerState.data[14];
        ticks = PlayerState.data[15];
        return true;
    }

    /**
     * Adds one GameState2 field to each player field per call; the sums are cast to short, so they
     * wrap silently on overflow. For example, 32767 + 1 becomes -32768.
     */
    public static final void update() {
        x = (short)(x + GameState2.scores[0]);
        y = (short)(y + GameState2.steals);
        velX = (short)(velX + GameState2.blocks);
        velY = (short)(velY + GameState2.shotsTried);
        accumX = (short)(accumX + GameState2.shotsMade);
        accumY = (short)(accumY + GameState2.threesTried);
        accumZ = (short)(accumZ + GameState2.threesMade);
        // Only in mode 4 do the counters advance; being bytes, they wrap after 127.
        if (GameState2.mode == 4) {
            ticks = (byte)(ticks + 1);
            if (GameState2.scores[0] > GameState2.scores[1]) {
                steps = (byte)(steps + 1);
            }
        }
    }
}
