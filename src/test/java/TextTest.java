import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Zero-terminated byte strings and the font-table rules of TextLayout (no images needed). */
public class TextTest {
	static byte[] bytes(String s, int size) {
		// The array starts zeroed, so any size above the string's length leaves a 0 terminator
		// after it.
		byte[] b = new byte[size];
		System.arraycopy(s.getBytes(), 0, b, 0, s.length());
		return b;
	}

	static String string(byte[] b) {
		return new String(b, 0, ByteString.length(b));
	}

	/** The '%' fill MenuScreen does: each placeholder replaced by one, two or three digits. */
	@Test
	public void percentPlaceholdersTakeNumbers() {
		// the shared text buffer still holds a longer string past the terminator
		byte[] text = bytes("% won, % of %!\0%%%%%%%%%%%%%%%%", 32);
		for (int value : new int[] {7, 15, 105}) {
			// Each pass takes the first '%' left: 7, then 15, then 105.
			int at = ByteString.indexOf(text, (byte) '%');
			ByteString.remove(text, at, 1);
			ByteString.insertInt(text, at, value);
		}
		assertEquals("7 won, 15 of 105!", string(text));
		// The '%' past the terminator are not found: the search ends at the 0.
		assertEquals(-1, ByteString.indexOf(text, (byte) '%'));
	}

	static TextLayout font() {
		ResourceLoader.initBuffers();
		// pairs (x, width) from ' ': the space is 2 wide, every other glyph 3; entry 0 is also the line height
		short[] glyphs = new short[2 * 95];
		for (int i = 0; i < 95; i++) glyphs[2 * i + 1] = 3;
		// Entry 0 is the space's x, used as the line height.
		glyphs[0] = 10;
		glyphs[1] = 2;
		return new TextLayout((byte) 7, glyphs);
	}

	/** A line is its glyphs plus one pixel each; codes with no glyph add nothing; a newline ends it. */
	@Test
	public void lineWidthAndTabsStopAtNewline() {
		TextLayout font = font();
		byte[] s = bytes("a\tb c\u007f\n\tzz", 20);
		// a, b and c each count 3 + 1 and the space 2 + 1: 15. The tab and code 127 add nothing,
		// and the line ends at the newline.
		assertEquals(4 + 4 + 3 + 4, TextLayout.measureLineWidth(s, font));
		// Only the tab before the newline counts.
		assertEquals(1, TextLayout.countTabs(s, font));
	}

	/** Lines break at the last space that fits (maxWidth - 4), at a newline, and a word longer than a line is kept whole. */
	@Test
	public void linesBreakAtSpacesAndNewlines() {
		TextLayout font = font();
		TextLayout.splitLines(bytes("aa b c\ndddddd ee", 40), 20, font);
		// The lines "aa", "b c", "dddddd" and "ee" start at 0, 3, 7 and 14; "dddddd" is 24 wide,
		// more than 20 - 4, yet kept whole.
		assertArrayEquals(new short[] {0, 3, 7, 14, 17}, Arrays.copyOf(font.lineStarts, 5));
		// a leading CR (centre the text) is not part of the first line
		TextLayout.splitLines(bytes("\raaa", 40), 20, font);
		// The CR at 0 is skipped, so the first line starts at 1.
		assertArrayEquals(new short[] {1, 5}, Arrays.copyOf(font.lineStarts, 2));
	}
}
