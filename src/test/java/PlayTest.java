import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A Quick game: the actors are placed, the keys pressed and the frames stepped on the event thread, 15 to a second of
 * game time, through GameScreen.update; the court's ends are x -11008 (team 0's basket) and 11584, the sides z -6400 and
 * 6400. Time runs out last: it ends the match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		// From the main menu to the match-up (state 6) and into play; every test here starts from
		// a running match.
		Ui.toMainMenu();
		Ui.select(39, 6);
		Ui.startMatch();
	}

	/** Steps up to n frames until the condition holds; then the clocks take the next real frame's time afresh. */
	static boolean frames(int n, BooleanSupplier until) {
		// Checked before the first step, so a condition already true steps no frame at all.
		boolean done = until.getAsBoolean();
		for (int i = 0; i < n && !done; i++) {
			// Each step is 66 ms past tickStart: 1000 / 15 rounds down to 66, one frame of game
			// time.
			Game.gameScreen.update(Hud.tickStart + 66);
			done = until.getAsBoolean();
		}
		Hud.tickStart = 0;
		return done;
	}

	/** Play (mode 0) with actor i at x, z = xz[2i], xz[2i+1], the user on actor 0; the ball drops to the holder. */
	static void play(int holder, int... xz) {
		GameEngine.startRound((short) 0);
		GameEngine.ready = false;
		GameEngine.setSelected((byte) -1);
		GameEngine.resetTimer();
		GameScreen.players[0].claimTurn();
		for (int i = 0; i < 4; i++) {
			GameScreen.players[i].reset();
			// Axis 0 takes x and axis 2 takes z; xz holds four pairs, one per actor 0-3.
			GameScreen.players[i].sprite.setVelocityAxis(0, xz[2 * i]);
			GameScreen.players[i].sprite.setVelocityAxis(2, xz[2 * i + 1]);
		}
		RaceController.focusOnCar(holder);
		RaceController.state = 1;
		RaceController.cooldown = 0;
		// If the ball does not reach the holder within 10 frames, the assertion fails on the event
		// thread and Midp.run rethrows it.
		assertTrue(frames(10, () -> GameEngine.selectedSlot == holder));
	}

	/** The ball, once taken in the inbound after a basket or violation, is the other team's. */
	static void inboundedBy(int team) {
		assertEquals(2, GameState2.mode);
		// The inbounder may take up to 400 frames, about 26 seconds of game time, to hold the
		// ball.
		assertTrue(frames(400, () -> GameEngine.selectedSlot >= 0));
		assertEquals(GameEngine.phase, GameEngine.selectedSlot);
		assertEquals(team, GameEngine.phase / 2);
		assertEquals(team, GameEngine.facing);
	}

	/** Key 5 from beyond the arc: a jump shot worth 3; under the basket: a layup or dunk worth 2. Then team 1 inbounds. */
	@Test
	public void aBasketCountsTwoOrThreeAndTheOtherTeamInbounds() throws Exception {
		// -4400 is 6608 from team 0's basket at -11008, beyond the arc, and -9900 is 1108 from it,
		// so 3 then 2 points are due.
		for (int x : new int[] {-4400, -9900}) {
			int[] made = {0};
			// A shot may miss and score 0, so up to 30 tries, each placing the actors afresh.
			for (int i = 0; i < 30 && made[0] == 0; i++)
				Midp.run(() -> {
					play(0, x, 0, 11000, 6000, 11000, 6000, 11000, -6000);
					int before = GameState2.scores[0];
					// 53 is the key code of the 5 key (Canvas.KEY_NUM5).
					Ui.press(53);
					// Stops at the inbound (mode 2) or once no actor holds the ball while
					// RaceController.state is 1.
					assertTrue(frames(60, () -> GameState2.mode == 2 || RaceController.state == 1 && GameEngine.selectedSlot < 0));
					made[0] = GameState2.scores[0] - before;
					if (made[0] != 0) inboundedBy(1);
				});
			// Only the position under the basket is past -9000.
			assertEquals(x < -9000 ? 2 : 3, made[0]);
		}
	}

	/** Key 0 in front of the computer's ball carrier takes the ball; a computer defender jumps at the user's shot and blocks it loose. */
	@Test
	public void aStealTakesTheBallAndABlockKnocksItLoose() throws Exception {
		boolean[] done = {false};
		for (int i = 0; i < 30 && !done[0]; i++)
			Midp.run(() -> {
				int steals = GameState2.steals;
				// The user stands at x 2000 in front of actor 2, team 1's carrier at 0, 0; 48 is
				// the key code of the 0 key.
				play(2, 2000, 0, 11000, -6000, 0, 0, 11000, 6000);
				Ui.press(48);
				frames(8, () -> GameState2.steals > steals);
				done[0] = GameEngine.selectedSlot == 0;
				// A steal must both be counted and hand the ball to actor 0; when neither happens,
				// team 1 still has it (facing 1).
				assertEquals(done[0], GameState2.steals > steals);
				assertEquals(done[0] ? 0 : 1, GameEngine.facing);
			});
		assertTrue(done[0]);
		done[0] = false;
		for (int i = 0; i < 40 && !done[0]; i++)
			Midp.run(() -> {
				int blocks = GameState2.opponentBlocks, score = GameState2.scores[0];
				play(0, -9300, 0, -11000, 6000, -8500, 300, 11000, 6000);
				Ui.press(53);
				assertTrue(frames(60, () -> GameState2.mode == 2 || RaceController.state == 1 && GameEngine.selectedSlot < 0));
				done[0] = GameState2.opponentBlocks > blocks;
				if (done[0]) {
					// A block adds no points and leaves the ball with nobody (-1).
					assertEquals(score, GameState2.scores[0]);
					assertEquals(-1, GameEngine.selectedSlot);
				}
			});
		assertTrue(done[0]);
	}

	/** A computer defender jumps at the user's shot from 6000 out (past 4096) towards the middle between shooter and basket. */
	@Test
	public void aBlockerJumpsMidwayAtAShotFromOutside() throws Exception {
		boolean[] done = {false};
		for (int i = 0; i < 40 && !done[0]; i++)
			Midp.run(() -> {
				// The shooter is 6008 from the basket at -11008; the midpoint between them is
				// -8004, left of defender 2 at -6500, so its jump must head towards negative x.
				play(0, -5000, 0, 11000, 6000, -6500, 0, 11000, -6000);
				Ui.press(53);
				// Only the first 8 frames count: the defender must react at once.
				done[0] = frames(8, () -> GameScreen.players[2].sprite.scriptId == 56);
				if (done[0]) assertTrue(GameScreen.players[2].sprite.acceleration[0] < 0);
			});
		assertTrue(done[0]);
	}

	/** The user holds the ball as the shot clock runs out: the violation, and team 1 inbounds; the other way round team 0 does, the hint bouncing over its inbounder. */
	@Test
	public void theShotClockTurnsTheBallOver() throws Exception {
		Midp.run(() -> {
			play(0, 9000, 5000, -11000, 6000, -11000, -6000, -11000, 6000);
			// 20 frames are 20 × 66 = 1320 ms of game time, more than the 1000 left on the shot
			// clock.
			GameState2.shotClock = 1000;
			assertTrue(frames(20, () -> GameState2.mode == 2));
			assertEquals(Ui.string(7), new String(InfoPanel.text, 0, ByteString.length(InfoPanel.text)).trim());
			inboundedBy(1);
		});
		Midp.run(() -> {
			play(2, -11000, 6000, -11000, -6000, 9000, 5000, -11000, 6000);
			GameState2.shotClock = 70;
			assertTrue(frames(20, () -> GameState2.mode == 2));
			inboundedBy(0);
			// The hint must show within 2 frames of team 0's inbound.
			assertTrue(frames(2, () -> Hud.hintIcon.visible));
		});
	}

	/** The computer passes with the user's player at the ball: once the user intercepts, no other roll follows in that frame. */
	@Test
	public void anInterceptionTakesThePassOnce() throws Exception {
		boolean[] done = {false};
		for (int i = 0; i < 40 && !done[0]; i++)
			Midp.run(() -> {
				play(2, 2000, 0, -11000, 6000, 9000, 0, -1000, 0);
				GameScreen.players[0].sprite.setVelocityAxis(0, 8000);
				RaceController.startFollowing(2, 3, 0, 0, 0);
				// A condition that never holds steps exactly one frame.
				frames(1, () -> false);
				done[0] = GameEngine.selectedSlot == 0;
				if (done[0]) assertFalse(RaceController.collisionDisabled);
			});
		assertTrue(done[0]);
	}

	/** Team 1's carrier, alone 6000 out, lets the ball go on its own, in a shot (72-79: jump shot, layup or dunk). */
	@Test
	public void aComputerPlayerLeftAloneShoots() throws Exception {
		Midp.run(() -> {
			play(2, -11000, 6000, -11000, -6000, 6000, 2000, -11000, 6000);
			// 150 frames are 10 seconds of game time.
			assertTrue(frames(150, () -> GameEngine.selectedSlot == -1));
			assertTrue(GameScreen.players[2].isAttacking());
		});
	}

	/** Time up: halftime (3), results, Play, a 2-minute half; at a tie overtime (5), results, Play, a minute more; then game over (4). */
	@Test
	public void timeUpGivesHalftimeThenOvertimeOnATieThenGameOver() throws Exception {
		// Each row: our score, theirs, the mode due, then the next period's clock in ms and the
		// overtimes so far; 120000 is 2 minutes, 60000 one.
		for (int[] end : new int[][] {{10, 8, 3, 120000, 0}, {20, 20, 5, 60000, 1}, {26, 22, 4}}) {
			Midp.run(() -> play(0, 9000, 5000, -11000, 6000, -11000, -6000, -11000, 6000));
			Ui.endPeriod(end[0], end[1], false);
			assertEquals(end[2], GameState2.mode);
			// The last row has no clock: game over ends the loop.
			if (end.length < 4) break;
			Ui.command("Play", -1);
			Ui.tipOff();
			assertEquals(end[4], GameState2.overtimes);
			// 2000 ms of slack for the clock the tip-off runs down.
			assertEquals(end[3], GameState2.gameClock, 2000);
		}
		// Two halves and one overtime make period 3.
		assertEquals(3, GameState2.period);
		assertEquals("26 22", GameState2.scores[0] + " " + GameState2.scores[1]);
	}
}
