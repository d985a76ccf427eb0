/**
 * Edits zero-terminated byte strings held in fixed arrays: length scans to the first zero or the
 * array end, and each append, insert or remove shifts bytes and rewrites the terminator in place,
 * so callers must size buffers for the result plus its zero. The numeric helpers write the decimal
 * digits of the value's last three places.
 */
public class ByteString {

    public static byte[] scratch;

    public static final void initScratch() {
        scratch = new byte[3];
    }

    public static final void append(byte[] buf, byte[] src) {
        int srcLen = length(src);
        int dstLen = length(buf);

        System.arraycopy(src, 0, buf, dstLen, srcLen);
        buf[dstLen + srcLen] = 0;
    }

    public static final void appendByte(byte[] buf, byte value) {
        int len = length(buf);

        buf[len] = value;
        buf[len + 1] = 0;
    }

    public static final void assign(byte[] buf, byte[] src) {
        buf[0] = 0;
        append(buf, src);
    }

    public static final void assignByte(byte[] buf, byte value) {
        buf[0] = value;
        buf[1] = 0;
    }

    /**
     * Writes up to three digits without leading zeros by overwriting one slot until a nonzero
     * digit advances len; e.g. 7 writes '0', '0' then '7' at the same slot giving "7", while 105
     * advances after '1' and, since hundreds is nonzero, after '0', giving "105".
     */
    public static final void appendInt(byte[] buf, int value) {
        int len = length(buf);
        byte ones = (byte) (value %  10);
        byte tens = (byte)((value % 100) / 10);
        byte hundreds = (byte)((value % 1000) / 100);

        buf[len] = (byte)(hundreds + 48);
        if (hundreds > 0)
            len++;

        buf[len] = (byte)(tens + 48);
        if (hundreds > 0 || tens > 0)
            len++;

        buf[len] = (byte)(ones + 48);
        len++;

        buf[len] = 0;
    }

    public static final void appendShort(byte[] buf, short value) {
        appendInt(buf, value);
    }

    public static final void appendNumber(byte[] buf, byte value) {
        // Masking with 255 prints the byte as unsigned, so -1 gives "255".
        appendInt(buf, value & 255);
    }

    public static final void insertByte(byte[] buf, int index, byte value) {
        // Moves the tail including its terminator, hence the + 1, one place right before writing.
        System.arraycopy(buf, index, buf, index + 1, length(buf) - index + 1);
        buf[index] = value;
    }

    public static final void insert(byte[] buf, int index, byte[] src) {
        int srcLen = length(src);

        System.arraycopy(buf, index, buf, index + srcLen, length(buf) - index + 1);
        System.arraycopy(src, 0, buf, index, srcLen);
    }

    public static final void insertInt(byte[] buf, int index, int value) {
        int len = length(buf);
        byte ones = (byte)(value % 10);
        byte tens = (byte)((value % 100) / 10);
        byte hundreds = (byte)((value % 1000) / 100);

        // Only the digit count picks the shift, so 120 still takes three places and writes "120".
        if (hundreds > 0) {
            System.arraycopy(buf, index,     buf, index + 3, len - index + 1);
                buf[index] = (byte)(hundreds + 48);
                buf[index + 1] = (byte)(tens + 48);
                buf[index + 2] = (byte)(ones + 48);
        }

        else if (tens > 0) {
            System.arraycopy(buf, index,     buf, index + 2, len - index + 1);
                buf[index] = (byte)(tens + 48);
                buf[index + 1] = (byte)(ones + 48);
        }

        else {
            System.arraycopy(buf, index,     buf, index + 1, len - index + 1);
                buf[index] = (byte)(ones + 48);
        }
    }

    public static final void clear(byte[] buf) {
        buf[0] = 0;
    }

    public static final int indexOf(byte[] buf, byte value) {
        int len = length(buf);

        for (int i = 0; i < len; i++) {
            if (buf[i] == value)
                return i;
        }

        return -1;
    }

    public static final void remove(byte[] buf, int index, int count) {
        // Copies the tail after the removed span, terminator included, down over it; e.g. length
        // 5, index 1, count 2 moves 3 bytes from 3 to 1.
        System.arraycopy(buf, index + count, buf, index, length(buf) - (index + count) + 1);
    }

    public static final int length(byte[] buf) {
        int n;
        for (n = 0; n < buf.length && buf[n] != 0; n++);

        return n;
    }

}
