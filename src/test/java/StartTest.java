import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** NBAMidlet started in MicroEmulator: the load stages read the three archives, then splash, intro and main menu. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Midp.start(NBAMidlet.class);
	}

	@Test
	public void startsOverTheArchivesToTheMainMenu() throws Exception {
		// State 0 is the splash; the archives must be read before it shows.
		assertTrue(Midp.waitFor(() -> Game.menuScreen != null && MenuScreen.state == 0 && MenuScreen.titleImage != null, 20000));
		// the archives, whole, as the load stages and the menu read them
		for (int i = 0; i < ResourceLoader.images.length; i++) assertNotNull("image " + i, ResourceLoader.images[i]);
		for (int i = 0; i < MenuScreen.images.length; i++) assertNotNull("menu image " + i, MenuScreen.images[i]);
		for (short[] script : PlayerController.scripts) assertTrue(script.length > 0);
		assertEquals(256, GameEngine.sinTable.length);
		assertEquals(-2, MenuScreen.mainMenuItems[5]);
		assertEquals(30, BufferUtil.headers.length);
		for (Header h : BufferUtil.headers) assertTrue(h.recordCount >= 3);
		assertEquals("Continue", Ui.string(37));
		// the sprite sheets of both teams with their palettes put in
		ImageCache.loadAll();
		for (int page = 0; page < 4; page++)
			for (int row = 0; row < 11; row++)
				assertEquals(page + "/" + row, page < 2 ? row != 5 : row != 4 && row != 6, ImageCache.images[page][row] != null);
		// Then the intro title (2) and the intro text (1), as in Ui.toMainMenu.
		assertTrue(Midp.waitFor(() -> MenuScreen.state == 2, 10000));
		assertTrue(Midp.waitFor(() -> MenuScreen.state == 1, 10000));
		Ui.key(Canvas.FIRE);
		// the cursor starts below the hidden Continue (0), skips slot 5, and wraps both ways
		assertTrue(Midp.waitFor(() -> MenuScreen.state == 3 && MenuScreen.selectedIndex == 1, 5000));
		assertFalse(Game.loadBarVisible);
		Ui.key(Canvas.UP);
		// From 1, UP wraps past the hidden 0 to 7.
		assertTrue(Midp.waitFor(() -> MenuScreen.selectedIndex == 7, 2000));
		Ui.key(Canvas.UP);
		Ui.key(Canvas.UP);
		// Then 6, and a second UP skips 5 to 4.
		assertTrue(Midp.waitFor(() -> MenuScreen.selectedIndex == 4, 2000));
		Ui.key(Canvas.DOWN);
		// DOWN from 4 skips 5 to 6.
		assertTrue(Midp.waitFor(() -> MenuScreen.selectedIndex == 6, 2000));
		Ui.key(Canvas.DOWN);
		Ui.key(Canvas.DOWN);
		// Then 7, and DOWN wraps past 0 to 1.
		assertTrue(Midp.waitFor(() -> MenuScreen.selectedIndex == 1, 2000));
	}
}
