/*
 * Keeps a static, fixed-capacity list of sprites and walks it layer by layer. add appends sprites
 * in insertion order. refreshDirty marks each layer that holds a visible sprite and records the
 * lowest and highest such layer. paint and dispatch then visit layers upward, drawing or
 * offsetting the sprites of each marked layer in insertion order. initRange must run before
 * setLimit, and every layer value must be below the length of dirty.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteManager {
    public static int count;
    public static int capacity;
    public static int limit;
    public static Rect owner;
    public static Sprite[] nodes;
    /**
     * Indexed by layer number; a visible sprite on a layer at or beyond its length makes
     * refreshDirty throw.
     */
    public static boolean[] dirty;
    /**
     * Holds the lowest visible layer at [0] and the highest at [1]; refreshDirty resets both to 0.
     */
    public static int[] range;

    static {
        count = 0;
        limit = 0;
    }

    public static final void initRange() {
        range = new int[2];
    }

    public static final void attach(Rect rect, int newCapacity, int newLimit) {
        SpriteManager.owner = rect;
        SpriteManager.setCapacity(newCapacity);
        SpriteManager.setLimit(newLimit);
    }

    /**
     * Only grows: a smaller capacity keeps the longer array, but add then stops at the new
     * capacity. Growing from 10 to 16 copies the 10 entries and leaves entries 10-15 null.
     */
    public static final void setCapacity(int newCapacity) {
        SpriteManager.capacity = newCapacity;
        if (nodes == null) {
            nodes = new Sprite[capacity];
        } else if (nodes.length < capacity) {
            Sprite[] grown = new Sprite[capacity];
            int i = 0;
            while (i < capacity) {
                if (i < SpriteManager.nodes.length) {
                    grown[i] = SpriteManager.nodes[i];
                } else {
                    grown[i] = null;
                }
                ++i;
            }
            SpriteManager.nodes = grown;
            Object object = null;
            System.gc();
        }
    }

    public static final void setLimit(int newLimit) {
        SpriteManager.limit = newLimit;
        // A limit of zero or less leaves dirty and range as they were; otherwise dirty is reused
        // if it is long enough, and is cleared either way.
        if (SpriteManager.limit > 0) {
            if (dirty == null) {
                dirty = new boolean[limit];
            } else if (dirty.length < limit) {
                dirty = new boolean[limit];
            }
            int i = 0;
            while (i < SpriteManager.dirty.length) {
                SpriteManager.dirty[i] = false;
                ++i;
            }
            SpriteManager.range[0] = 0;
            SpriteManager.range[1] = 0;
        }
    }

    // Marks the layers used by visible sprites and tracks their lowest and highest index.
    public static final void refreshDirty() {
        int i = 0;
        while (i < SpriteManager.dirty.length) {
            SpriteManager.dirty[i] = false;
            SpriteManager.range[0] = 0;
            SpriteManager.range[1] = 0;
            ++i;
        }
        if (count <= 0) {
            return;
        }
        int index = 0;
        while (index < count) {
            if (SpriteManager.nodes[index].visible) {
                int layer = SpriteManager.nodes[index].layer;
                // Because range[0] starts at 0, visible layers 2 and 5 give a range of 0-5 with
                // only dirty[2] and dirty[5] set, so callers step over layers 0, 1, 3 and 4.
                if (layer < SpriteManager.range[0]) {
                    SpriteManager.range[0] = layer;
                } else if (layer > SpriteManager.range[1]) {
                    SpriteManager.range[1] = layer;
                }
                dirty[layer] = true;
            }
            ++index;
        }
    }

    public static final void add(Sprite sprite) {
        // The sprite is dropped without notice if the list is full or was never sized by
        // setCapacity.
        if (nodes != null && count < capacity) {
            SpriteManager.nodes[count] = sprite;
            sprite.index = count;
            ++count;
        }
    }

    public static final void clear() {
        int i = 0;
        while (i < count) {
            if (i == count) {
                SpriteManager.nodes[i] = null;
            }
            ++i;
        }
        // Later add calls overwrite entries from index 0.
        count = 0;
    }

    public static final void dispatch(int dx, int dy) {
        // A zero move skips the scan entirely.
        if (dx == 0 && dy == 0) {
            return;
        }
        SpriteManager.refreshDirty();
        int layer = range[0];
        while (layer <= SpriteManager.range[1]) {
            if (dirty[layer]) {
                int i = 0;
                // Stops at the first null entry, even when count is higher.
                while (i < count && nodes[i] != null) {
                    if (SpriteManager.nodes[i].layer == layer) {
                        SpriteManager.nodes[i].position.offset(dx, dy);
                    }
                    ++i;
                }
            }
            ++layer;
        }
    }

    public static final void paint(Graphics graphics) {
        SpriteManager.refreshDirty();
        int layer = range[0];
        // Lower layers are drawn first, so higher layers appear on top.
        while (layer <= SpriteManager.range[1]) {
            if (dirty[layer]) {
                int i = 0;
                while (i < count && nodes[i] != null) {
                    if (SpriteManager.nodes[i].layer == layer) {
                        SpriteManager.nodes[i].paint(graphics);
                    }
                    ++i;
                }
            }
            ++layer;
        }
    }
}
