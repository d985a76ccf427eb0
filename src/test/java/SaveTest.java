import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** The save records the game writes to RMS and reads back, through BufferUtil's stores. */
public class SaveTest {
	/**
	 * A MIDlet that does nothing, so the RMS stores work without the game. Midp.start ignores it
	 * if another test class in this JVM started a MIDlet first.
	 */
	public static class Host extends MIDlet {
		protected void startApp() {} protected void pauseApp() {} protected void destroyApp(boolean u) {}
	}

	@BeforeClass
	public static void start() throws Exception {
		Midp.start(Host.class);
	}

	/** Every field of o (the statics of c when o is null) but the byte buffers the records pass through. */
	static String dump(Class<?> c, Object o) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Field f : c.getDeclaredFields()) {
			Object v = f.get(o);
			// Statics only when o is null, instance fields only otherwise. buffer and data are the
			// bytes under test and are zeroed before loading, so they stay out of the snapshot.
			if (Modifier.isStatic(f.getModifiers()) == (o == null) && !f.getName().matches("buffer|data"))
				s.append(f.getName()).append('=').append(v instanceof SaveRecord ? dump(SaveRecord.class, v)
						: o instanceof SaveRecord && v instanceof byte[] ? new String((byte[]) v, 0, ByteString.length((byte[]) v)) // a name ends at its 0
						: Arrays.deepToString(new Object[] {v})).append(' ');
		}
		return s.toString();
	}

	@Test
	public void personalDataKeepsItsLayout() throws Exception {
		GameState.level = 10; GameState.stage = 3; GameState.playoffTeams = 2; GameState.seasonOutcome = 4; GameState.matchMinutes = 2; GameState.difficulty = 9;
		GameState.hasKey = GameState.hasWeapon = GameState.vibrateOn = true;
		GameState.hasShield = GameState.inPlayoffs = GameState.soundOn = false;
		GameState.playoffSeeds = new byte[] {6, 5, 4, 3, 2, 1, 0};
		// bytes 10-14 come from the first team and its first two player records
		GameState2.userTeam = new Header();
		GameState.teamIndex = GameState2.userTeam.index = 5;
		GameState.firstPlayerId = GameState2.slot0.score = 300;
		GameState.secondPlayerId = GameState2.slot1.score = -2;
		// The snapshot is taken before the three ids are zeroed: the load must bring them back
		// from the team header and the player records.
		String saved = dump(GameState.class, null);
		GameState.teamIndex = 0; GameState.firstPlayerId = GameState.secondPlayerId = 0;
		BufferUtil.savePersonalData();
		assertTrue(BufferUtil.hasPersonalData());
		GameState.resetState();
		// Set opposite to the saved false, so a load that skips it shows in the snapshot.
		GameState.soundOn = true;
		Arrays.fill(GameState.buffer, (byte) 0);
		BufferUtil.loadPersonalData();
		// 300 is 0x012C, stored as 44, 1, low byte first; -2 is stored as -2, -1; the seven seeds
		// follow as set.
		assertArrayEquals(new byte[] {10, 3, 2, 4, 2, 9, -1, 0, -1, 0, 5, 44, 1, -2, -1, 6, 5, 4, 3, 2, 1, 0, 0, -1}, GameState.buffer);
		assertEquals(saved, dump(GameState.class, null));
	}

	@Test
	public void statsKeepTheirLittleEndianLayout() throws Exception {
		PlayerState.points = -300; PlayerState.steals = 0x1280; PlayerState.blocks = 32767; PlayerState.shotsTried = -32768;
		PlayerState.shotsMade = 1; PlayerState.threesTried = -1; PlayerState.threesMade = 256; PlayerState.wins = -3; PlayerState.games = 127;
		String saved = dump(PlayerState.class, null);
		BufferUtil.saveStats();
		PlayerState.reset();
		Arrays.fill(PlayerState.data, (byte) 0);
		BufferUtil.loadStats();
		// -300 (0xFED4) gives -44, -2; 0x1280 gives -128, 18; 32767 gives -1, 127; -32768 gives 0,
		// -128; 256 gives 0, 1. wins and games take one byte each.
		assertArrayEquals(new byte[] {-44, -2, -128, 18, -1, 127, 0, -128, 1, 0, -1, -1, 0, 1, -3, 127}, PlayerState.data);
		assertEquals(saved, dump(PlayerState.class, null));
	}

	@Test
	public void clearedStatsReadAsZeroAndAreRefilledWithDefaults() {
		PlayerState.points = 5;
		BufferUtil.saveStats();
		BufferUtil.clearStats();
		// A cleared store is left with no records.
		assertFalse(BufferUtil.hasRecords("NBA4STT"));
		PlayerState.points = 9;
		BufferUtil.loadStats(); // an empty store: the cleared values
		assertEquals(0, PlayerState.points);
		PlayerState.points = 9;
		BufferUtil.loadStatsOrInit(); // an empty store: written with defaults
		assertEquals(0, PlayerState.points);
		assertTrue(BufferUtil.hasRecords("NBA4STT"));
		PlayerState.points = 9;
		BufferUtil.loadStatsOrInit(); // a stored record: left alone
		assertEquals(9, PlayerState.points);
	}

	static String cells() throws Exception {
		String s = "";
		for (Cell c : Cell.cells) s += dump(Cell.class, c);
		return s;
	}

	@Test
	public void scheduleKeepsEachCellIn7Bytes() throws Exception {
		GameState.level = 3; GameState.playoffTeams = 1;
		Cell.allocate();
		Cell c = Cell.cells[1];
		// Three shorts and a byte per cell: type 300 becomes 44, 1; amount 95 becomes 95, 0; level
		// -15 becomes -15, -1; state 4 takes one byte.
		c.type = 300; c.amount = 95; c.level = -15; c.state = 4;
		String saved = cells();
		BufferUtil.saveSchedule();
		assertTrue(BufferUtil.hasSchedule());
		Cell.allocate();
		BufferUtil.loadSchedule();
		assertEquals(saved, cells());
		// Bytes 7-20 are cells 1 and 2; the untouched cell 2 reads back with state -1.
		assertArrayEquals(new byte[] {44, 1, 95, 0, -15, -1, 4, 0, 0, 0, 0, 0, 0, -1}, Arrays.copyOfRange(Cell.buffer, 7, 21));
	}

	/** Wins in the low byte, the rest (level 0 or less) in the high byte, up to the first unplayed cell. */
	@Test
	public void countTalliesPlayedCellsWithinTheSeason() {
		GameState.level = 4; GameState.playoffTeams = 2;
		Cell.allocate();
		short[] levels = {5, -2, 0, 0, 3, 3};
		byte[] states = {0, 1, 2, -1, 3, 4};
		for (int i = 0; i < 6; i++) { Cell.cells[i].level = levels[i]; Cell.cells[i].state = states[i]; }
		// One win (cell 0, level 5) in the low byte and two others (cells 1 and 2) in the high
		// byte; cell 3's state -1 stops the count.
		assertEquals(0x201, Cell.count());
		Cell.cells[3].state = 5;
		// With cell 3 played, three others; cells 4 and 5 still add no win despite level 3.
		assertEquals(0x301, Cell.count());
	}

	@Test
	public void gameSaveRestoresStateTeamsAndPlayers() throws Exception {
		ResourceLoader.initBuffers();
		// the archives are read through AppController.midlet; made on a thread of its own so this one keeps no MIDlet context
		Thread t = new Thread(() -> AppController.midlet = new NBAMidlet());
		t.start();
		t.join();
		BufferUtil.initData();
		// The load must restore this selection rather than keep the (0, 0) selected next.
		BufferUtil.selectHeaders(BufferUtil.headerCount - 1, 1);
		fill(1);
		String saved = dump(GameState2.class, null);
		BufferUtil.saveGameState();
		assertTrue(BufferUtil.hasGameSave());
		BufferUtil.selectHeaders(0, 0);
		fill(2);
		// fill(2) and the zeroed buffer leave nothing of the saved values in place, so each field
		// must come from the record.
		Arrays.fill(GameState2.data, (byte) 0);
		BufferUtil.loadGameState();
		assertEquals(saved, dump(GameState2.class, null));
	}

	/** Gives each number in GameState2 a value that differs from field to field and from seed to seed. */
	static void fill(int seed) throws Exception {
		int i = seed;
		// getFields gives public fields only; the others keep one value for both snapshots.
		for (Field f : GameState2.class.getFields()) {
			Object v = f.get(null);
			// Adding 37 per field makes values differ between fields; the seed shifts them all.
			i += 37;
			if (v instanceof Short) f.setShort(null, (short) (-i * 131));
			if (v instanceof Integer) f.setInt(null, -i * 70001);
			if (v instanceof Byte) f.setByte(null, (byte) -i);
			if (v instanceof Boolean) f.setBoolean(null, seed == 1);
			// Only the first two shorts and three ints of each array are set, so every such array
			// must hold at least that many.
			if (v instanceof short[]) for (int k = 0; k < 2; k++) ((short[]) v)[k] = (short) (i * 99 + k);
			if (v instanceof int[]) for (int k = 0; k < 3; k++) ((int[]) v)[k] = -i * 1000003 + k;
		}
	}
}
