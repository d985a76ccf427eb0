import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus without a match. Quit runs last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		// the host's MIDlet-Version, from a jad here (the system class loader reads no manifest)
		File jad = File.createTempFile("nba", ".jad");
		jad.deleteOnExit();
		// This is matched against the "Version 2.5.1" that About shows.
		Files.write(jad.toPath(), "MIDlet-Version: 2.5.1\n".getBytes());
		Ui.toMainMenu("--propertiesjad", jad.getPath());
	}

	/** Season length 1/7/15/29 both ways with playoffs 0 or 3/5 (item 45 skipped without a season), minutes 4/8/12, level; Back drops the season. */
	@Test
	public void optionsChangeWithLeftAndRight() throws Exception {
		Ui.select(38, 4);
		String seen = "";
		for (int key : new int[] {0, RIGHT, RIGHT, RIGHT, RIGHT, LEFT, LEFT, LEFT, LEFT, DOWN, RIGHT, RIGHT, LEFT, DOWN, RIGHT, RIGHT, RIGHT, UP, UP, RIGHT, DOWN, RIGHT, LEFT}) {
			if (key != 0) Ui.key(key);
			// Records level/playoffs/minutes/difficulty@row after each key; the leading 0 records
			// the start.
			seen += " " + GameState.level + "/" + GameState.playoffTeams + "/" + GameState.matchMinutes + "/" + GameState.difficulty + "@" + MenuScreen.selectedIndex;
		}
		assertEquals(" 1/0/4/0@0 7/3/4/0@0 15/3/4/0@0 29/3/4/0@0 1/0/4/0@0 29/3/4/0@0 15/3/4/0@0 7/3/4/0@0 1/0/4/0@0"
				+ " 1/0/4/0@2 1/0/8/0@2 1/0/12/0@2 1/0/8/0@2 1/0/8/0@3 1/0/8/1@3 1/0/8/2@3 1/0/8/0@3"
				+ " 1/0/8/0@2 1/0/8/0@0 7/3/8/0@0 7/3/8/0@1 7/5/8/0@1 7/3/8/0@1", seen);
		Ui.command("Back", 3);
		assertEquals(1, GameState.level);
		assertEquals(0, GameState.playoffTeams);
	}

	/** Your team, your two players (each over the team's others, never the one the other holds), the opponent; Quick game keeps them. */
	@Test
	public void playersAreChosenFromYourTeamNeverTheSameTwice() throws Exception {
		Ui.select(38, 4);
		Ui.command("Select", 5);
		// The team index wraps at headerCount.
		int team = (GameState2.userTeam.index + 1) % BufferUtil.headerCount;
		Ui.key(RIGHT); // on 53
		Header h = GameState2.userTeam;
		assertEquals(team + " " + (h.firstRecord + 1), h.index + " " + GameState2.slot1.score);
		for (SaveRecord mine : new SaveRecord[] {GameState2.slot0, GameState2.slot1}) {
			SaveRecord other = mine == GameState2.slot0 ? GameState2.slot1 : GameState2.slot0;
			Ui.key(DOWN);
			int seen = 0;
			for (int i = 0; i < h.recordCount; i++) {
				Ui.key(mine == GameState2.slot0 ? RIGHT : LEFT);
				seen |= 1 << (mine.score - h.firstRecord);
			}
			// Every player of the team except the one the other slot holds. With 4 players and the
			// other at offset 1, this is 15 - 2 = 13.
			assertEquals((1 << h.recordCount) - 1 - (1 << (other.score - h.firstRecord)), seen);
		}
		Ui.key(DOWN); // past the label, to 54
		int opponent = (GameState2.opponentTeam.index + 1) % BufferUtil.headerCount;
		Ui.key(RIGHT);
		assertEquals(opponent, GameState2.opponentTeam.index);
		String chosen = SaveTest.dump(GameState2.class, null);
		Ui.command("Select", 6);
		assertEquals(team + " " + GameState2.slot0.score + " " + GameState2.slot1.score, GameState.teamIndex + " " + GameState.firstPlayerId + " " + GameState.secondPlayerId);
		Ui.command("Back", 5);
		Ui.command("Back", 4);
		Ui.command("Back", 3);
		Ui.select(39, 6);
		// Quick game keeps the choice made for the new game.
		assertEquals(chosen, SaveTest.dump(GameState2.class, null));
		Ui.command("Back", 3);
	}

	/** Help's two texts (9, 10), About (13) with the host's MIDlet-Version, Credits (17). */
	@Test
	public void helpAboutAndCreditsShowTheirTexts() throws Exception {
		Ui.select(40, 8);
		Ui.select(60, 9);
		assertTrue(Ui.text().startsWith("\rHOW TO PLAY\n"));
		Ui.command("Back", 8);
		Ui.select(61, 10);
		assertTrue(Ui.text().startsWith("\rCONTROLS\n"));
		Ui.command("Back", 8);
		Ui.command("Back", 3);
		Ui.select(67, 13);
		assertTrue(Ui.text().startsWith("\rTWO ON TWO HOOPS\n"));
		assertTrue(Ui.text().contains("placeholders.\n \nVersion 2.5.1\n"));
		Ui.command("Back", 3);
		Ui.select(101, 17);
		assertEquals("\r" + Ui.string(102), Ui.text());
		Ui.command("Back", 3);
	}

	/** The host pauses and resumes the MIDlet in a menu: the same menu comes back, with its commands. */
	@Test
	public void hostPauseInAMenuBringsItBack() throws Exception {
		Ui.select(40, 8);
		Midp.run(() -> AppController.midlet.pauseApp());
		Midp.run(() -> AppController.midlet.startApp());
		// Awaited, since the menu comes back in a later event.
		Ui.await(() -> Ui.inMenu(8));
		Ui.command("Back", 3);
	}

	/** Quit asks (21): No comes back, Yes ends the MIDlet. */
	@Test
	public void quitAsksAndYesEndsTheMidlet() throws Exception {
		// This name sorts last under NAME_ASCENDING, which it needs, since Yes ends the MIDlet.
		Ui.command("Quit", 21);
		Ui.command("No", 3);
		Ui.command("Quit", 21);
		Ui.command("Yes", -1);
		assertTrue(Midp.waitFor(() -> Game.exitRequested && NBAMidlet.game == null, 5000));
	}
}
