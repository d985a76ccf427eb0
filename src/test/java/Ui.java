import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

/** Plays NBAMidlet as a user does, on its event thread: keys, the commands the canvas offers, matches. */
class Ui {
	static int introTrack = -2; // asked for by the intro title (state 2)

	/** Starts the MIDlet (with these Headless options) and passes splash, intro title and intro text with FIRE. */
	static void toMainMenu(String... options) throws Exception {
		Midp.start(NBAMidlet.class, options);
		// Splash (0), intro title (2), intro text (1), in the order they come.
		for (int s : new int[] {0, 2, 1}) {
			await(() -> Game.menuScreen != null && MenuScreen.state == s && MenuScreen.titleImage != null);
			// The track is taken only while the intro title shows.
			introTrack = s == 2 ? MusicPlayer.currentTrack : introTrack;
			key(Canvas.FIRE);
		}
		await(() -> inMenu(3));
	}

	/** Waits for the condition, then for the event the game is in to end (a state is set before it is entered). */
	static void await(BooleanSupplier condition) throws Exception {
		assertTrue(Midp.waitFor(condition, 20000));
		// callSerially runs the empty task after the event in progress, so its return means that
		// event has ended.
		Midp.run(() -> {});
	}

	static boolean inMenu(int state) {
		return Game.app.state == 2 && Game.currentScreen == Game.menuScreen && MenuScreen.state == state;
	}

	static void key(int gameAction) throws Exception {
		// getKeyCode gives this canvas's key code for the game action.
		Midp.run(() -> press(AppController.canvas.getKeyCode(gameAction)));
	}

	static void press(int code) {
		// Press and release in one event-thread call, as a single keystroke.
		AppController.canvas.keyPressed(code);
		AppController.canvas.keyReleased(code);
	}

	/** Moves the cursor down to this item, presses FIRE and waits for the menu state (none when negative). */
	static void select(int item, int state) throws Exception {
		// Fails after items.length moves, so a missing item cannot loop forever.
		for (int i = 0; MenuScreen.items[MenuScreen.selectedIndex] != item; i++) {
			assertTrue("no item " + item, i < MenuScreen.items.length);
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
		if (state >= 0) await(() -> inMenu(state));
	}

	/** Fires the command with this label that the canvas offers, through its listener, and waits for the menu state (none when negative). */
	static void command(String label, int state) throws Exception {
		Midp.run(() -> {
			try {
				// MIDP's Displayable has no public way to list its commands or get its listener,
				// so these methods of the emulator's Displayable are reached by reflection.
				Method commands = Displayable.class.getDeclaredMethod("getCommands"), listener = Displayable.class.getDeclaredMethod("getCommandListener");
				commands.setAccessible(true);
				listener.setAccessible(true);
				// The first command with the label is fired; none fails with the menu state in the
				// message.
				Object c = ((Vector<?>) commands.invoke(AppController.canvas)).stream().filter(x -> ((Command) x).getLabel().equals(label))
						.findFirst().orElseThrow(() -> new AssertionError("no " + label + " in menu state " + MenuScreen.state));
				((CommandListener) listener.invoke(AppController.canvas)).commandAction((Command) c, AppController.canvas);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		if (state >= 0) await(() -> inMenu(state));
	}

	/** From the match-up (6): Play, Play, the load and the tip-off (5), into play (mode 0). */
	static void startMatch() throws Exception {
		command("Play", 7);
		// No state to wait for here: tipOff waits for app state 3.
		command("Play", -1);
		tipOff();
	}

	/** The tip-off: 5 pressed until play runs (mode 0). */
	static void tipOff() throws Exception {
		await(() -> Game.app.state == 3);
		// Each round waits up to 100 ms for play and presses 5 only during the tip-off (mode 1);
		// 100 rounds take at least 10 seconds.
		for (int i = 0; i < 100 && !Midp.waitFor(() -> GameState2.mode == 0, 100); i++)
			Midp.run(() -> {
				if (GameState2.mode == 1) press(53);
			});
		await(() -> GameState2.mode == 0);
	}

	/**
	 * Ends the period at once (the clock at its last millisecond) with this score, to the results (12). A basket may
	 * still fall in the last frame: the final score is set again on the results, before Next or Menu record it.
	 */
	static void endPeriod(int us, int them, boolean last) throws Exception {
		Runnable score = () -> {
			GameState2.scores[0] = (short) us;
			GameState2.scores[1] = (short) them;
		};
		Midp.run(() -> {
			if (last) GameState2.period = 1; // no halftime
			score.run();
			// 1 ms left: the next frame ends the period.
			GameState2.gameClock = 1;
		});
		await(() -> inMenu(12));
		if (last) Midp.run(score);
	}

	static String text() {
		return new String(MenuScreen.text, 0, ByteString.length(MenuScreen.text));
	}

	/** The string with this id, as the game reads it from its data. */
	static String string(int id) {
		byte[] s = MenuScreen.getString((byte) id);
		return new String(s, 0, ByteString.length(s));
	}

	/** The one record of a store, null when it has none. */
	static byte[] record(String name) throws Exception {
		// An array, so the lambda can hand the record back.
		byte[][] r = {null};
		Midp.run(() -> {
			try {
				// Opening with create true makes a missing store exist empty; either way no record
				// gives null.
				RecordStore store = RecordStore.openRecordStore(name, true);
				if (store.getNumRecords() > 0) r[0] = store.enumerateRecords(null, null, false).nextRecord();
				store.closeRecordStore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return r[0];
	}
}
