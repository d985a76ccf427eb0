/**
 * Holds one saved entry that load parses from a byte record. The name runs from index 0 up to
 * index 13 with trailing spaces dropped and a zero byte appended (index 0 is always kept);
 * single-byte fields sit at indexes 15 to 22 and the score is a short read at 23. allocBuffer
 * fills the static buffer with a chunk read through ResourceLoader: a new array sized from
 * offsets1 for record 1, and ResourceLoader.rawData for any other record. release drops the
 * buffer.
 */
public class SaveRecord {
    public static byte[] buffer;
    public static byte[] scratch = new byte[25];
    public byte[] name = new byte[15];
    public byte status;
    public byte lives;
    public byte difficulty;
    public byte speed;
    public byte stage;
    public byte row;
    public byte column;
    public byte type;
    public short score;

    public final void load(byte[] data) {
        int i = 13;
		while (i > 0 && data[i] == 32){
			--i;
		}
		
        System.arraycopy(data, 0, name, 0, i + 1);
        name[i + 1] = 0;
        difficulty = data[15];
        speed = data[16];
        lives = data[17];
        stage = data[18];
        row = data[19];
        column = data[20];
        type = data[21];
        status = data[22];
        score = BufferUtil.readShort(data, 23);
    }

    public static final void allocBuffer(int record) {
        if (record == 1) {
            buffer = new byte[ResourceLoader.offsets1[9] - ResourceLoader.offsets1[8]];
        } else {
            buffer = ResourceLoader.rawData;
        }
        ResourceLoader.readChunk(1, 8, buffer,0,-1,0);
    }

    public static final void release() {
        buffer = null;
        System.gc();
    }
}
