/*
 * Builds four recoloured palettes and decodes per-slot PNG frames with them. buildPages assembles
 * one 252-byte PLTE chunk per player slot from a colour table read through ResourceLoader. It
 * picks colour ranges by each slot's difficulty and speed and by the team's widths and heights,
 * and stamps each chunk's CRC-32 from crcTable. loadAll then extracts each frame into buffer,
 * splices a slot's chunk in at offset 33 and decodes the result into images[page][frame], filling
 * pages 0-1 before pages 2-3 and skipping frames already decoded. init must run first to allocate
 * the arrays and the table.
 */
import javax.microedition.lcdui.Image;

public class ImageCache {
    /**
     * Identity map 0-10 from frame position to the id passed to ResourceLoader.extractFrame; its
     * length, 11, sets the number of frames per page.
     */
    public static byte[] indices;
    /**
     * Indexed as images[page][frame]: pages 0 and 1 use the user team's palettes, and pages 2 and
     * 3 the opponent's.
     */
    public static Image[][] images;
    /**
     * Holds the current extracted frame; loadImage overwrites its palette bytes in place, so both
     * pages of a frame use it in turn.
     */
    public static byte[] buffer;
    /**
     * One complete PLTE chunk per slot, 252 bytes: 4 length bytes, 4 type bytes, 240 colour bytes
     * and 4 CRC bytes.
     */
    public static byte[][] pages;
    public static int[] crcTable;
    /**
     * Running CRC register shared by buildPages and updateCrc, so only one checksum can be in
     * progress at a time.
     */
    public static int crc;

    public static final void init() {
        indices = new byte[11];
        int index = indices.length - 1;
        while (index >= 0) {
            ImageCache.indices[index] = (byte)index;
            --index;
        }
        images = new Image[4][indices.length];
        crcTable = new int[256];
        ImageCache.buildCrcTable();
        pages = new byte[4][];
        int page = 0;
        while (page < 4) {
            pages[page] = new byte[252];
            ++page;
        }
    }

    /**
     * Palettes are rebuilt first because every decode below splices a chunk from pages. Each check
     * of Game.exitRequested abandons the load part-way; images already decoded stay cached, and
     * the null checks skip them on a later call.
     */
    public static final void loadAll() {
        ImageCache.buildPages();
        if (Game.exitRequested) {
            return;
        }
        // Group 3 serves frames 10 and 9, and group 2 replaces it from frame 8 downward, because
        // the loop counts down.
        ResourceLoader.loadGroup(3);
        int index = indices.length - 1;
        while (index >= 0) {
            // Frame 5 is skipped for pages 0-1, so this pass handles 10 frames and makes 10
            // load-bar steps; the second pass skips frames 4 and 6 and makes 9 more.
            if (index != 5) {
                if (Game.exitRequested) {
                    return;
                }
                if (index == 8) {
                    ResourceLoader.loadGroup(2);
                }
                // extractFrame receives the chunk length, 252, alongside the frame id.
                buffer = ResourceLoader.extractFrame(indices[index], pages[0].length);
                if (images[0][index] == null) {
                    // Both pages decode from the same buffer; the page 1 call overwrites the
                    // palette bytes written for page 0 after that image has already been decoded.
                    ImageCache.loadImage(index, 0);
                }
                if (images[1][index] == null) {
                    ImageCache.loadImage(index, 1);
                }
                if (Game.exitRequested) {
                    return;
                }
                Game.advanceLoadBar(true);
            }
            --index;
        }
        if (Game.exitRequested) {
            return;
        }
        // Group 3 is loaded again because the first pass ended with group 2 loaded.
        ResourceLoader.loadGroup(3);
        int secondIndex = indices.length - 1;
        while (secondIndex >= 0) {
            if (secondIndex != 4 && secondIndex != 6) {
                if (Game.exitRequested) {
                    return;
                }
                if (secondIndex == 8) {
                    ResourceLoader.loadGroup(2);
                }
                buffer = ResourceLoader.extractFrame(indices[secondIndex], pages[0].length);
                if (images[2][secondIndex] == null) {
                    ImageCache.loadImage(secondIndex, 2);
                }
                if (images[3][secondIndex] == null) {
                    ImageCache.loadImage(secondIndex, 3);
                }
                if (Game.exitRequested) {
                    return;
                }
                Game.advanceLoadBar(true);
            }
            --secondIndex;
        }
    }

    // Inserts the palette page at offset 33 (after the PNG signature and IHDR chunk) and decodes the image.
    public static final void loadImage(int index, int page) {
        // buffer must hold at least 285 bytes (33 + 252), because the palette replaces bytes
        // 33-284.
        System.arraycopy(pages[page], 0, buffer, 33, pages[page].length);
        images[page][index] = ResourceLoader.createImage(buffer, 0, buffer.length);
        System.gc();
    }

    /**
     * Clears every page from the given one through page 3; for example, clearImages(2) empties
     * pages 2 and 3 and keeps pages 0 and 1.
     */
    public static final void clearImages(int page) {
        while (page < 4) {
            int index = 0;
            while (index < indices.length) {
                ImageCache.images[page][index] = null;
                ++index;
            }
            ++page;
        }
        System.gc();
    }

    public static final void releaseImages() {
        int player = 0;
        while (player < 4) {
            // Nulls the image of all four player sprites, then clears only the opponent pages 2
            // and 3.
            GameScreen.players[player].sprite.sprite.image = null;
            ++player;
        }
        ImageCache.clearImages(2);
    }

    public static final void clearCache() {
        ImageCache.clearImages(0);
    }

    // Builds one PNG PLTE chunk per slot: length, type, 80 RGB colours and CRC.
    public static void buildPages() {
        // Colour-table entry offsets: entries 0-31 are shared, 32-95 and 96-159 hold two 32-entry
        // blocks each, and from 160 on, 320 entries are addressed in steps of 32 by team width and
        // height. In all, 480 entries of 4 bytes are read, 1920 bytes.
        int firstBlock = 32;
        int secondBlock = firstBlock + 64;
        int thirdBlock = secondBlock + 64;
        int colorCount = thirdBlock + 320;
        byte[] source = ResourceLoader.buffer;
        ResourceLoader.readChunk(1, 0, source, 0, colorCount * 4, 0);
        int[] difficulties = new int[]{GameState2.slot0.difficulty, GameState2.slot1.difficulty, GameState2.slot2.difficulty, GameState2.slot3.difficulty};
        int[] speeds = new int[]{GameState2.slot0.speed, GameState2.slot1.speed, GameState2.slot2.speed, GameState2.slot3.speed};
        int slot = 0;
        while (slot < 4) {
            ImageCache.pages[slot][0] = 0;
            ImageCache.pages[slot][1] = 0;
            ImageCache.pages[slot][2] = 0;
            // The big-endian length field is 0xF0 = 240, which is 80 colours times 3 bytes.
            ImageCache.pages[slot][3] = -16;
            ImageCache.pages[slot][4] = 80;
            ImageCache.pages[slot][5] = 76;
            ImageCache.pages[slot][6] = 84;
            ImageCache.pages[slot][7] = 69;
            // Difficulty 1 uses entries 32-39; any other value uses entries 64-71.
            int primaryStart = difficulties[slot] == 1 ? firstBlock : firstBlock + 32;
            int widthStart;
            int heightStart;
            if (slot < 2) {
                widthStart = thirdBlock + GameState2.userTeam.widths[1] * 32;
                heightStart = thirdBlock + GameState2.userTeam.heights[1] * 32;
            } else {
                widthStart = thirdBlock + GameState2.opponentTeam.widths[0] * 32;
                heightStart = thirdBlock + GameState2.opponentTeam.heights[0] * 32;
            }
            int accentStart;
            // Speed 3 takes accent colours from entry 128, speed 2 from 96, and any other speed
            // repeats the primary block.
            if (speeds[slot] == 3) {
                accentStart = secondBlock + 32;
            } else if (speeds[slot] == 2) {
                accentStart = secondBlock;
            } else {
                accentStart = primaryStart;
            }
            // Colour bytes start after the 8-byte header; 8 primary, 7 accent, 1 fixed, 16 height,
            // 16 width and 32 shared colours bring pos to 248, exactly where the CRC goes.
            int pos = 8;
            int primaryColor = 0;
            while (primaryColor < 8) {
                // Each 4-byte source entry is copied as its bytes 2, 1 and 0, reversing the stored
                // order into the RGB order the chunk uses.
                ImageCache.pages[slot][pos] = source[(primaryStart + primaryColor) * 4 + 2];
                ImageCache.pages[slot][pos + 1] = source[(primaryStart + primaryColor) * 4 + 1];
                ImageCache.pages[slot][pos + 2] = source[(primaryStart + primaryColor) * 4];
                ++primaryColor;
                pos += 3;
            }
            // Starting at 1 skips each accent block's first entry, giving 7 colours so the total
            // stays at 80.
            int accentColor = 1;
            while (accentColor < 8) {
                ImageCache.pages[slot][pos] = source[(accentStart + accentColor) * 4 + 2];
                ImageCache.pages[slot][pos + 1] = source[(accentStart + accentColor) * 4 + 1];
                ImageCache.pages[slot][pos + 2] = source[(accentStart + accentColor) * 4];
                ++accentColor;
                pos += 3;
            }
            ImageCache.pages[slot][pos] = -1;
            ImageCache.pages[slot][pos + 1] = -83;
            ImageCache.pages[slot][pos + 2] = 53;
            pos += 3;
            int heightColor = 0;
            while (heightColor < 16) {
                ImageCache.pages[slot][pos] = source[(heightStart + heightColor) * 4 + 2];
                ImageCache.pages[slot][pos + 1] = source[(heightStart + heightColor) * 4 + 1];
                ImageCache.pages[slot][pos + 2] = source[(heightStart + heightColor) * 4];
                ++heightColor;
                pos += 3;
            }
            int widthColor = 0;
            while (widthColor < 16) {
                ImageCache.pages[slot][pos] = source[(widthStart + widthColor) * 4 + 2];
                ImageCache.pages[slot][pos + 1] = source[(widthStart + widthColor) * 4 + 1];
                ImageCache.pages[slot][pos + 2] = source[(widthStart + widthColor) * 4];
                ++widthColor;
                pos += 3;
            }
            int sharedColor = 0;
            while (sharedColor < 32) {
                ImageCache.pages[slot][pos] = source[sharedColor * 4 + 2];
                ImageCache.pages[slot][pos + 1] = source[sharedColor * 4 + 1];
                ImageCache.pages[slot][pos + 2] = source[sharedColor * 4];
                ++sharedColor;
                pos += 3;
            }
            // CRC-32 is taken over the type and data bytes, 4 to 247, as PNG specifies: preset to
            // all ones, run through updateCrc, inverted, then stored big-endian in the last four
            // bytes.
            ImageCache.crc = -1;
            ImageCache.updateCrc(ImageCache.pages[slot], 4, pages[slot].length - 8);
            ImageCache.crc ^= 0xFFFFFFFF;
            ImageCache.pages[slot][pages[slot].length - 4] = (byte)((crc & 0xFF000000) >>> 24);
            ImageCache.pages[slot][pages[slot].length - 3] = (byte)((crc & 0xFF0000) >>> 16);
            ImageCache.pages[slot][pages[slot].length - 2] = (byte)((crc & 0xFF00) >>> 8);
            ImageCache.pages[slot][pages[slot].length - 1] = (byte)(crc & 0xFF);
            ++slot;
        }
        System.gc();
    }

    // Standard CRC-32 lookup table (polynomial 0xEDB88320).
    public static final void buildCrcTable() {
        int length = ImageCache.crcTable.length;
        for (int i = 0; i < length; ++i) {
            int value = i;
            for (int j = 0; j < 8; ++j) {
                // Each of the 8 steps shifts right and XORs in the polynomial when the dropped bit
                // was 1, the reflected form used by PNG and zip.
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ 0xEDB88320;
                    continue;
                }
                value >>>= 1;
            }
            ImageCache.crcTable[i] = value;
        }
    }

    /**
     * Folds bytes[offset] through bytes[offset + length - 1] into crc one byte at a time through
     * the table; the caller presets crc beforehand and inverts it afterwards.
     */
    public static final void updateCrc(byte[] bytes, int offset, int length) {
        int i = offset;
        while (i < length + offset) {
            ImageCache.crc = ImageCache.crc >>> 8 ^ ImageCache.crcTable[(ImageCache.crc ^ bytes[i]) & 0xFF];
            ++i;
        }
    }
}
