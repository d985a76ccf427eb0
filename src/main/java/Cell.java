/**
 * Keeps one Cell object per slot plus a parallel byte buffer with a 7-byte record each: type,
 * amount and level as shorts at offsets 0, 2 and 4, and state as a byte at 6. load and store copy
 * between the record at a given byte offset and a Cell; state -1 marks an unused cell.
 */
public class Cell {

    public short type = 0;
    public short amount = 0;
    public short level = 0;
    public byte state = -1;

    public static Cell[] cells = null;
    public static byte[] buffer = null;

    public Cell() {
        reset(this);
    }

    public static void reset(Cell cell) {
        cell.type   =  0;
        cell.amount =  0;
        cell.level  =  0;
        cell.state  = -1;
    }

    public static final boolean load(int offset, Cell cell) {
        // Returns false before allocate has created the buffer; store has no such check.
        if (buffer == null)
            return false;

        cell.type   = BufferUtil.readShort (buffer, offset + 0);
        cell.amount = BufferUtil.readShort (buffer, offset + 2);
        cell.level  = BufferUtil.readShort (buffer, offset + 4);
        cell.state  = buffer[offset + 6];

        return true;
    }

    public static final boolean store(int offset, Cell cell) {
        BufferUtil.writeShort (cell.type,     buffer, offset + 0);
        BufferUtil.writeShort (cell.amount,   buffer, offset + 2);
        BufferUtil.writeShort (cell.level,    buffer, offset + 4);
                        buffer[offset + 6] = cell.state;

        return true;
    }

    public static final void allocate() {
        // One record per cell for level + playoffTeams cells, e.g. level 10 and 2 playoff teams give
        // 12 cells and an 84-byte buffer.
        int size = GameState.level + GameState.playoffTeams;

        // Allocate a 7-byte record per cell and the cells themselves
		buffer = new byte [size * 7];
        cells = new Cell[size];

        for (int index = 0; index < size; index++)
            cells[index] = new Cell();
    }

    public static short count() {
        short result = 0;
        if (cells != null) {
            // Stops at the first cell with negative state; cells with level above zero add 1 and
            // others add 256, so levels 2, 0, 1 give 1 + 256 + 1 = 258.
            for (int i = 0; i < GameState.level && cells[i].state >= 0; i++) {
                if (cells[i].level > 0)
                    result++;
                else
                    result += 256;
            }
        }
        return result;
    }

}
