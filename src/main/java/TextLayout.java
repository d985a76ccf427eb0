/*
 * Renders text from a bitmap font image. glyphData holds two shorts for each byte from 32 upward,
 * the glyph's x in fontImage and its width; its first entry doubles as lineHeight because a space
 * is never drawn. drawText writes one block inside a clip box and acts on control bytes 10 (new
 * line), 9 (tab spread), 13 (centre) and 0 (end), and measureLineWidth and countTabs scan the same
 * way up to the first 10 or 0. findLineBreak and splitLines word-wrap text into lineStarts and
 * lineBuffer, which drawWrappedText uses to draw scrolled, centred or boxed paragraphs.
 * initClipRect must run before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLayout {
    public static short[] glyphWidths;
    public static short[] glyphOffsets;
    public static Rect clipRect;
    public Image fontImage = null;
    public short[] glyphData = null;
    public int lineHeight;
    /**
     * Start index of each wrapped line. splitLines fills it from slot 0, and drawWrappedText keeps
     * the text length in the last slot, 99.
     */
    public short[] lineStarts = null;
    /**
     * Holds the line currently being drawn, ended by a zero byte.
     */
    public byte[] lineBuffer = null;
    /**
     * Set by drawWrappedText when rows are taken from lineStarts instead of being wrapped on the
     * fly.
     */
    public boolean usingLineStarts = false;

    public TextLayout(byte fontIndex, short[] glyphs) {
        fontImage = ResourceLoader.images[fontIndex];
        this.glyphData = glyphs;
        lineHeight = this.glyphData[0];
        lineStarts = new short[100];
        lineBuffer = new byte[100];
    }

    public static final void initClipRect() {
        clipRect = new Rect();
    }

    public static final void drawText(Graphics g, byte[] s, int x, int y, Rect clipbox, TextLayout st) {
        if (st.fontImage == null || st.glyphData == null) return;
        int cx = clipbox.left + x;
        int cy = clipbox.top + y;
        boolean isFirstTab = true;
        int maxWidth = clipbox.width - x;
        int lineWidth = 0;
        int i = 0;
        int textLen = ByteString.length(s);
		for (int j = 0; j < textLen; j++) {
			// Rows wholly above the box are passed over without drawing, and the loop ends once
			// the pen drops below the box.
			if (cy + st.lineHeight >= clipbox.top) {
				if (cy > clipbox.bottom) break;
                byte c = s[j];
                int code = c - 32;
                int ci = code * 2;
                // Bytes below 32, including negative signed bytes, have no glyph and matter only
                // if they are one of the control bytes handled below. Each glyph advances the pen
                // by its width plus one pixel.
                if (code >= 0 && ci < st.glyphData.length) {
                    short w = st.glyphData[ci + 1];
                    // A space advances the pen but is not drawn. Other glyphs are clipped to the
                    // box, with the font image shifted so that the glyph's x lands at the pen.
                    if (c != 32) {
                        clipRect.setBounds(cx, cy, w, st.lineHeight);
                        if (clipRect.intersect(clipbox)) {
                            g.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
                            g.drawImage(st.fontImage, cx - st.glyphData[ci], cy, 20);
                        }
                    }
                    cx += w + 1;
                } else if (c == 10) {
                    cx = clipbox.left + x;
                    cy += st.lineHeight;
                } else if (c == 9) {
                    // tabs share the free space of the line; the first one also takes the remainder
                    int totalWidth = measureLineWidth(s, st);
                    // Both counts run over s from its start to the first 10 or 0. With 31 px free
                    // and 3 tabs, each tab adds 10 and the first adds 1 more.
                    int numTabs = countTabs(s, st);
                    int freeSpace = maxWidth - totalWidth;
                    cx += freeSpace / numTabs;
                    if (isFirstTab) {
                        cx += freeSpace % numTabs;
                        isFirstTab = false;
                    }
                } else if (c == 13) {
                    // Centring shifts the pen by half the spare width, measured from the start of
                    // s, and does nothing when 1 px or less is spare.
                    int lineW = measureLineWidth(s, st);
                    int freeSpace = maxWidth - lineW;
                    if (freeSpace > 1) {
                        cx += freeSpace / 2;
                    }
                } else if (c == 0) {
                    break;
                }
            }
        }
    }

    public static final int measureLineWidth(byte[] s, TextLayout st) {
        int w = 0;
        int i = 0;
        int textLen = ByteString.length(s);
        char prevC = ' ';
        boolean isFirst = true;
		for (int j = 0; j < textLen; j++) {
            byte thisC = s[j];
            int code = thisC - 32;
            int ci = code * 2;
            if (code >= 0 && ci < st.glyphData.length) {
                // Each glyph counts its width plus one spacing pixel, so two 5-px glyphs measure
                // 12; tabs and 13 add nothing.
                w += st.glyphData[ci + 1] + 1;
            } else if (thisC == 10 || thisC == 0) {
                break;
            }
        }
        return w;
    }

    public static final int countTabs(byte[] s, TextLayout st) {
        int numTabs = 0;
        int i = 0;
        int textLen = ByteString.length(s);
		for (int j = 0; j < textLen; j++) {
            byte thisC = s[j];
            if (thisC == 9) {
                numTabs++;
            } else if (thisC == 10 || thisC == 0) {
                break;
            }
        }
        return numTabs;
    }

    /**
     * Returns where the line starting at curLine should end: the index of a newline or terminator,
     * the text length, or the last space before the width would exceed maxWidth less a 4 px
     * margin. A word with no earlier space on the line is never split, because the break is taken
     * only once lastSpace is set.
     */
    public static final int findLineBreak(byte[] s, int curLine, int maxWidth, TextLayout st) {
        int w = 0;
        int textLen = ByteString.length(s);
        int lastSpace = -1;
        char prevC = ' ';
        boolean isFirst = true;
        int j;
		for (j = curLine; j < textLen; j++) {
            byte thisC = s[j];
            int code = thisC - 32;
            int ci = code * 2;
            if (code >= 0 && ci < st.glyphData.length) {
                w += st.glyphData[ci + 1];
                if (w <= maxWidth - 4 || lastSpace == -1) {
                    if (thisC == 32) {
                        lastSpace = j;
                    }
                    // The spacing pixel is added only once the line has some width.
                    if (w > 0) {
                        w++;
                    }
                } else {
                    // too wide: wrap at the last space seen
                    return lastSpace;
                }
            } else if (thisC == 10 || thisC == 0) {
                return j;
            }
        }
        return j;
    }

    /**
     * Fills lineStarts for the whole text after skipping a leading prefix of up to two bytes made
     * of 13 and 8. Each line starts one past the previous break, which skips the break byte. After
     * the last line one more start is stored, so every line ends at the next start minus one: 11
     * bytes wrapped at the space at index 5 give starts 0, 6 and 12.
     */
    public static final void splitLines(byte[] s, int maxWidth, TextLayout st) {
        int startLine = 0;
        int curLine = 0;
        byte CR = 13;
        byte BS = 8;
        if (s[0] == CR) {
            startLine = startLine == 0 ? startLine + 1 : startLine;
            if (s[1] == BS && startLine == 1) {
                startLine++;
            }
        } else if (s[0] == BS) {
            startLine = startLine == 0 ? startLine + 1 : startLine;
            if (s[1] == CR && startLine == 1) {
                startLine++;
            }
        }
        while (true) {
            int endLine = findLineBreak(s, startLine, maxWidth, st);
            System.arraycopy(s, startLine, st.lineBuffer, 0, endLine - startLine);
            st.lineBuffer[endLine - startLine] = 0;
            st.lineStarts[curLine++] = (short) startLine;
            startLine = endLine + 1;
            if (endLine >= ByteString.length(s)) {
                st.lineStarts[curLine++] = (short) startLine;
                break;
            }
        }
    }

    // numLines -1 only builds the line table, -2 draws from that table.
    // Returns bit 1 when text lies above the box, bit 2 when it runs past its bottom.
    public static final byte drawWrappedText(Graphics g, byte[] s, int x, int y, Rect clipbox, int numLines, TextLayout st) {
        // Width left after the x inset. The same value limits wrapping, so wrapped lines fit what
        // drawText can show.
        int maxWidth = clipbox.width - x;
		int startLine=0, endLine, curLine =0;
		int startY = y, txtLen =0, rowCount;
		int startX = x;
		int rfv = 0;
		boolean isBS = false, isCR = false;
		Object preBuffer =null;
		byte CR = 13;
		byte BS = 8;
		// Number of whole lines that y places above the box; with lineHeight 12 and y at -30 this
		// is 2.
		rowCount = Math.abs(y / st.lineHeight);
        if (numLines == -1) {
            splitLines(s, maxWidth, st);
            startLine =0;
            st.usingLineStarts = true;
            // The text length kept here later limits how far rows are drawn from the table.
            st.lineStarts[99] = (short) ByteString.length(s);
            return 0;
        } else {
            if (numLines == -2) {
                st.usingLineStarts = true;
                txtLen = st.lineStarts[99];
                startLine = st.lineStarts[0];
                // Only the part-line remainder of y is kept, and drawing begins at table row
                // rowCount: y at -30 with lineHeight 12 starts at row 2 with y at -6.
                y %= st.lineHeight;
            } else {
                st.usingLineStarts = false;
                txtLen = ByteString.length(s);
            }
            if (y < -st.lineHeight) {
                curLine = st.lineStarts[rowCount];
            }
            // A leading 13 centres every line by putting a 13 in front of each one. A leading 8
            // paints a black backing with half a line of padding above and below, then frames it.
            // Either byte may come first, and the start moves past both.
            if (s[0] == CR) {
                isCR = true;
                curLine = curLine == 0 ? curLine + 1 : curLine;
                if (s[1] == BS) {
                    isBS = true;
                    curLine = curLine == 1 ? curLine + 1 : curLine;
                }
            } else if (s[0] == BS) {
                isBS = true;
                curLine = curLine == 0 ? curLine + 1 : curLine;
                if (s[1] == CR) {
                    isCR = true;
                    curLine = curLine == 1 ? curLine + 1 : curLine;
                }
            }
            // One Rect is reused for every fill clip and frame clip below.
            preBuffer = new Rect();
            if (isBS) {
                g.setColor(0);
                ((Rect)preBuffer).setBounds(clipbox.left + startX, clipbox.top + y, clipbox.width, st.lineHeight / 2);
                if (((Rect)preBuffer).intersect(clipbox)) {
                    g.setClip(((Rect)preBuffer).left, ((Rect)preBuffer).top, ((Rect)preBuffer).width, ((Rect)preBuffer).height);
                    g.fillRect(clipbox.left + startX, clipbox.top + y, clipbox.width, st.lineHeight / 2);
                }
                y += st.lineHeight / 2;
            }
            while (true) {
                if (!st.usingLineStarts) {
                    endLine = findLineBreak(s, curLine, maxWidth, st);
                } else {
                    // From the table, a row ends one before the next row's start, which leaves out
                    // the space or newline where it broke.
                    curLine = st.lineStarts[rowCount];
                    rowCount++;
                    endLine = st.lineStarts[rowCount] - 1;
                }
                System.arraycopy(s, curLine, st.lineBuffer, 0, endLine - curLine);
                st.lineBuffer[endLine - curLine] = 0;
                if (isBS) {
                    g.setColor(0);
                    ((Rect)preBuffer).setBounds(clipbox.left + startX, clipbox.top + y, clipbox.width, st.lineHeight);
                    if (((Rect)preBuffer).intersect(clipbox)) {
                        g.setClip(((Rect)preBuffer).left, ((Rect)preBuffer).top, ((Rect)preBuffer).width, ((Rect)preBuffer).height);
                        g.fillRect(clipbox.left + startX, clipbox.top + y, clipbox.width, st.lineHeight);
                    }
                }
                if (isCR) {
                    // The 13 put in front makes drawText centre this line by itself, since its
                    // widths are measured over lineBuffer only.
                    ByteString.insertByte(st.lineBuffer, 0, CR);
                }
                drawText(g, st.lineBuffer, startX, y, clipbox, st);
                curLine = endLine;
                curLine++;
                // Lines continue while the next line's top is within the box height and text
                // remains.
                if ((y = y + st.lineHeight) <= clipbox.height && endLine < txtLen) continue;
                break;
            }
            if (isBS) {
                g.setColor(0);
                ((Rect)preBuffer).setBounds(clipbox.left + startX, clipbox.top + y, clipbox.width, st.lineHeight / 2);
                if (((Rect)preBuffer).intersect(clipbox)) {
                    g.setClip(((Rect)preBuffer).left, ((Rect)preBuffer).top, ((Rect)preBuffer).width, ((Rect)preBuffer).height);
                    g.fillRect(clipbox.left + startX, clipbox.top + y, clipbox.width, st.lineHeight / 2);
                }
                y += st.lineHeight / 2;
                // The frame spans from startY down to the final y, taking in both paddings.
                g.setColor(240, 240, 240);
                ((Rect)preBuffer).setBounds(clipbox.left + x, clipbox.top + startY, clipbox.width, y);
                if (((Rect)preBuffer).intersect(clipbox)) {
                    g.setClip(((Rect)preBuffer).left, ((Rect)preBuffer).top, ((Rect)preBuffer).width + 1, ((Rect)preBuffer).height + 1);
                    g.drawRect(clipbox.left, clipbox.top, clipbox.width, y);
                }
            }
            byte retval = 0;
            if (startY < 0) {
                retval = (byte)(retval | 1);
            }
            if (y > clipbox.height) {
                retval = (byte)(retval | 2);
            }
            return retval;
        }
    }
}
