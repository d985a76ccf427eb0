/**
 * Parses a fixed-layout header from a byte array: a three-byte signature made zero-terminated, a
 * space-trimmed title from byte 3, then single-byte fields at offsets 17 to 23; size, type, index,
 * firstRecord and recordCount are not filled by this parsing.
 */
public class Header {

    public byte[] signature = new byte[4];
    public byte[] title = new byte[15];

    public byte version;
    public byte flags;
    public byte mode;

    public byte[] widths = {0, 0};
    public byte[] heights = {0, 0};

    public short size;
    public byte type;
    public byte index;
    public short firstRecord;
    public short recordCount;

    public static byte[] buffer;

    public Header() {
    }

    public Header(byte[] buf) {
        System.arraycopy(buf, 0, this.signature, 0, 3);
        this.signature[3] = 0;

        // trim trailing spaces of the title
        int end = 13;
        // Checks bytes 16 down to 4, so byte 3 is always kept.
        while (end > 0 && buf[end + 3] == ' ')
            end--;

        // copy title (at most bytes 3..16)
        System.arraycopy(buf, 3, this.title, 0, end + 1);
        this.title[end + 1] = 0;

        // fixed offsets
        this.version = buf[17];
        this.flags   = buf[18];

        this.widths[0]  = buf[19];
        this.widths[1]  = buf[20];

        this.heights[0] = buf[21];
        this.heights[1] = buf[22];

        this.mode = buf[23];
    }

}
