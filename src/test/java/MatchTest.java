import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Single games from the menus: results, career stats, Pause and Continue, the host's pause, Sound. Each test ends in the main menu. */
public class MatchTest {
	@BeforeClass
	public static void start() throws Exception {
		Ui.toMainMenu();
	}

	static void finish() throws Exception {
		// Ends the match at 9-5. The saved state and stats checks rely on that score.
		Ui.endPeriod(9, 5, true);
		Ui.command("Menu", 3);
	}

	static String score() {
		return GameState2.scores[0] + "-" + GameState2.scores[1];
	}

	/** A match's saved state in NBA4GAME: paused, score. */
	static String saved() throws Exception {
		byte[] b = Ui.record("NBA4GAME");
		// Byte 52 is -1 while paused and 0 after a finish. The shorts at 10 and 12 are the two
		// scores.
		return b[52] + " " + BufferUtil.readShort(b, 10) + "-" + BufferUtil.readShort(b, 12);
	}

	/** The points line stats screen 11 shows. */
	static String points() throws Exception {
		String[] s = {null};
		Midp.run(() -> { // in one event: every frame draws the items into the same buffer
			MenuScreen.buildItemText((byte) 69);
			s[0] = Ui.text();
		});
		return s[0];
	}

	/** New game; halftime results, Play, the second half; final results, Menu; the game counted once in NBA4STT, shown in 11, reset (16) after Yes. */
	@Test
	public void singleGameGoesThroughResultsIntoCareerStats() throws Exception {
		byte[] before = Ui.record("NBA4STT");
		Ui.select(38, 4);
		Ui.command("Select", 5);
		Ui.command("Select", 6);
		Ui.startMatch();
		Ui.endPeriod(4, 2, false);
		assertEquals(3, GameState2.mode);
		String half = score();
		Ui.command("Play", -1);
		Ui.await(() -> Game.app.state == 3 && !GameState2.paused);
		assertEquals(1, GameState2.period);
		assertEquals(half, score());
		Ui.tipOff();
		finish();
		assertEquals(-2, MenuScreen.items[0]); // nothing to continue, after a restart neither
		assertEquals("0 9-5", saved());
		byte[] after = Ui.record("NBA4STT");
		// finish adds 9 points, one game and, at 9-5, one win.
		assertEquals(BufferUtil.readShort(before, 0) + 9, BufferUtil.readShort(after, 0)); // points
		assertEquals(before[15] + 1, after[15]); // games
		assertEquals(before[14] + 1, after[14]); // wins

		Ui.select(40, 8);
		Ui.select(62, 11);
		assertEquals("Points\t" + BufferUtil.readShort(after, 0), points());
		Ui.command("Back", 8);
		Ui.select(63, 16);
		Ui.command("No", 8);
		// No leaves the record unchanged. Yes deletes it, after which the stats screen shows 0.
		assertArrayEquals(after, Ui.record("NBA4STT"));
		Ui.select(63, 16);
		Ui.command("Yes", 8);
		assertNull(Ui.record("NBA4STT"));
		Ui.select(62, 11);
		assertEquals("Points\t0", points());
		Ui.command("Back", 8);
		Ui.command("Back", 3);
	}

	/** Pause saves the match (NBA4GAME) and offers Continue (37), which resumes it; 20 asks before New or Quick game drops it. */
	@Test
	public void pausedMatchContinuesWhereItStood() throws Exception {
		Ui.select(39, 6);
		Ui.startMatch();
		Midp.run(() -> {
			GameState2.scores[0] = 7;
			GameState2.scores[1] = 4;
		});
		Ui.command("Pause", 3);
		// Read after the pause instead of taken from the values set, since play runs in between.
		String at = score(); // 7-4, unless a basket fell meanwhile
		assertEquals("-1 " + at, saved());
		assertEquals(37, MenuScreen.items[MenuScreen.selectedIndex]);
		Ui.select(38, 20);
		Ui.command("No", 3);
		Ui.select(37, -1);
		Ui.await(() -> Game.app.state == 3 && !GameState2.paused);
		assertEquals(at, score());

		Ui.command("Pause", 3);
		Ui.select(39, 20);
		Ui.command("Yes", 6);
		Ui.startMatch();
		assertEquals("0-0", score()); // a new match
		finish();
	}

	/** The host pauses the MIDlet in a match: the match is saved; on resume play comes back with its score. */
	@Test
	public void hostPauseInAMatchSavesItAndPlayComesBack() throws Exception {
		Ui.select(39, 6);
		Ui.startMatch();
		String[] at = {null};
		Midp.run(() -> {
			GameState2.scores[0] = 3;
			GameState2.scores[1] = 8;
			// The scores are set and the pause is made in one event, so no frame plays in between.
			AppController.midlet.pauseApp();
		});
		assertEquals("-1 3-8", saved());
		Midp.run(() -> {
			AppController.midlet.startApp();
			at[0] = score();
		});
		assertEquals(3, Game.app.state);
		assertEquals("3-8", at[0]);
		Ui.await(() -> GameState2.mode == 0); // after the countdown
		finish();
	}

	/** Sound on plays (the intro's track 1, track 3 when turned on); off stops it and keeps the match silent; both settings kept in NBA4PERS. */
	@Test
	public void soundOffSilencesTheMatchAndSettingsAreKept() throws Exception {
		assertEquals(1, Ui.introTrack);
		Ui.select(41, 18);
		Ui.key(RIGHT);
		assertEquals(-1, MusicPlayer.currentTrack);
		Ui.key(DOWN);
		Ui.key(LEFT);
		Ui.command("Back", 3);
		// Bytes 22 and 23 hold the two settings: 0 off, -1 on.
		assertArrayEquals(new byte[] {0, 0}, Arrays.copyOfRange(Ui.record("NBA4PERS"), 22, 24));
		Ui.select(39, 6);
		Ui.startMatch(); // the tip-off and the final whistle ask for track 2
		finish();
		assertEquals(-1, MusicPlayer.currentTrack);

		Ui.select(41, 18);
		Ui.key(LEFT);
		assertEquals(3, MusicPlayer.currentTrack);
		Ui.key(DOWN);
		Ui.key(RIGHT);
		Ui.command("Back", 3);
		assertArrayEquals(new byte[] {-1, -1}, Arrays.copyOfRange(Ui.record("NBA4PERS"), 22, 24));
	}
}
