import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Seasons of 7: the schedule (NBA4SEA), the next opponent, the outcomes (15), the playoffs. Each test ends with no season. */
public class SeasonTest {
	@BeforeClass
	public static void start() throws Exception {
		Ui.toMainMenu();
		// every other draw names the opponent just met: the next one must be drawn again
		Field random = BufferUtil.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random() {
			boolean met;

			public int nextInt() {
				// Calls 1, 3, 5 … return the current opponent's index and calls 2, 4 … a real
				// draw, so every redraw path runs.
				return (met = !met) ? GameState2.opponentTeam.index : super.nextInt();
			}
		});
	}

	/** Plays the match from the match-up (6) to this final score and presses Next. */
	static void play(int us, int them) throws Exception {
		Ui.startMatch();
		Ui.endPeriod(us, them, true);
		Ui.command("Next", -1);
	}

	static int team(int i) {
		// With index 5 and 30 headers, team(0) is 6 and team(28) wraps to 4.
		return (GameState2.userTeam.index + 1 + i) % BufferUtil.headerCount;
	}

	/** A season saved as an earlier run leaves it, continued to the match-up: games won 9-2 or lost 2-9 against the teams after yours, playoffs against the first three. */
	static void continueSeason(int played, int won, boolean playoffs) throws Exception {
		Midp.run(() -> {
			GameState.level = 7;
			GameState.playoffTeams = 3;
			GameState.inPlayoffs = playoffs;
			for (int i = 0; i < 3; i++) GameState.playoffSeeds[i] = (byte) team(i);
			Cell.allocate();
			for (int i = 0; i < played; i++) {
				Cell c = Cell.cells[i];
				// A win is 9-2 with margin 7, a loss 2-9 with margin -7; the state holds the
				// opponent, cycling over seven teams.
				c.type = (short) (i < won ? 9 : 2);
				c.amount = (short) (11 - c.type);
				c.level = (short) (c.type - c.amount);
				c.state = (byte) team(i % 7);
			}
			BufferUtil.saveSchedule();
			BufferUtil.savePersonalData();
		});
		Ui.select(40, 8); // the main menu entered again offers Continue
		Ui.command("Back", 3);
		Ui.select(37, 6);
	}

	/** The outcome screen with this text; Menu leaves no season. */
	static void outcome(String text) throws Exception {
		Ui.await(() -> Ui.inMenu(15));
		assertEquals("\r" + text, Ui.text());
		Ui.command("Menu", 3);
		// Menu resets the level to 1 and deletes NBA4SEA.
		assertEquals(1, GameState.level);
		assertEquals(-2, MenuScreen.items[0]);
		assertNull(Ui.record("NBA4SEA"));
	}

	/** 7 games in NBA4SEA, each against a team not met yet; 5-2 makes the playoffs (76) against the closest games' opponents; 14 asks before a new season. */
	@Test
	public void sevenGamesMakeThePlayoffs() throws Exception {
		Ui.select(38, 4);
		Ui.key(Canvas.RIGHT);
		Ui.command("Select", 5);
		Ui.command("Select", 6);
		int[][] scores = {{14, 5}, {5, 10}, {15, 5}, {9, 5}, {5, 13}, {11, 5}, {12, 5}};
		int[] met = new int[7];
		for (int g = 0; g < 7; g++) {
			met[g] = GameState2.opponentTeam.index;
			// i = -1 checks that the opponent is not the user's own team.
			for (int i = -1; i < g; i++) assertNotEquals(i < 0 ? GameState2.userTeam.index : met[i], met[g]);
			play(scores[g][0], scores[g][1]);
			Ui.await(() -> Ui.inMenu(6) || Ui.inMenu(15));
			byte[] s = Ui.record("NBA4SEA");
			// Seven bytes per game: score, their score and margin as shorts, the opponent in byte
			// 6.
			assertEquals(scores[g][0] + " " + scores[g][1] + " " + (scores[g][0] - scores[g][1]) + " " + met[g],
					BufferUtil.readShort(s, g * 7) + " " + BufferUtil.readShort(s, g * 7 + 2) + " " + BufferUtil.readShort(s, g * 7 + 4) + " " + s[g * 7 + 6]);
			if (g == 0) { // left and continued
				Ui.command("Back", 3);
				Ui.select(37, 6);
			}
		}
		assertEquals("\r" + Ui.string(76), Ui.text());
		// The margins are 9, -5, 10, 4, -8, 6, 7; the three smallest in size, 4, 5 and 6, are
		// games 3, 1 and 5.
		assertArrayEquals(new byte[] {(byte) met[3], (byte) met[1], (byte) met[5]}, Arrays.copyOf(GameState.playoffSeeds, 3));
		Ui.command("Menu", 3);
		Ui.select(37, 6);
		// The first playoff game is against seed 0.
		assertEquals(met[3], GameState2.opponentTeam.index);

		Ui.command("Back", 3);
		Ui.select(38, 14);
		Ui.command("No", 3);
		// No keeps the season; Yes below starts over at level 1 without NBA4SEA.
		assertEquals(7, GameState.level);
		Ui.select(39, 14);
		Ui.command("Yes", 6);
		assertEquals(1, GameState.level);
		assertNull(Ui.record("NBA4SEA"));
		Ui.command("Back", 3);
	}

	/** The last playoff game won: champions (83). */
	@Test
	public void lastPlayoffWinTakesTheTitle() throws Exception {
		// 9 played: 7 season games and 2 playoff wins, so the third playoff game is against seed
		// 2.
		continueSeason(9, 9, true);
		assertEquals(team(2), GameState2.opponentTeam.index);
		play(10, 4);
		outcome(Ui.string(83));
	}

	/** A playoff game lost: eliminated (82). */
	@Test
	public void playoffLossEliminates() throws Exception {
		// 7 played: the first playoff game, against seed 0.
		continueSeason(7, 7, true);
		assertEquals(team(0), GameState2.opponentTeam.index);
		play(4, 10);
		outcome(Ui.string(82));
	}

	/** The season ends with more losses than wins: 81 with the wins and the games filled in. */
	@Test
	public void missedPlayoffsTellWinsOfGames() throws Exception {
		continueSeason(6, 2, false);
		play(4, 10);
		// Two wins in the first six and the seventh lost 4-10: 2 of 7.
		outcome("You won 2 of 7 games and missed the playoffs.");
	}
}
