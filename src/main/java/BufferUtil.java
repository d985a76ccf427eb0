/*
 * Turns packed resource data into a table of Header entries and 25-byte SaveRecord sections, loads
 * chosen header pairs into the four GameState2 slots, records finished games in Cell.cells and
 * derives GameState outcomes and playoff seeds from them. It also saves and restores each kind of
 * state in its own record store. initData must run before the selection methods, since they index
 * headers and draw from random. Every record-store helper works through the single static store
 * field, so each save or load opens one store, finishes with it and closes it before the next one
 * starts.
 */
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class BufferUtil {
   /**
    * Only a starting value: initData overwrites it with the count stored in the header data, and
    * the random selections draw indexes below it.
    */
   public static byte headerCount = 29;
   public static SaveRecord[] records = null;
   public static Header[] headers = null;
   private static Random random;
   private static RecordEnumeration enumeration = null;
   /**
    * The record store the helpers below act on; openStore replaces it and closeStore clears it, so
    * only one store can be in use at a time and calls must not interleave.
    */
   private static RecordStore store = null;

   /**
    * Parses the header and record tables only on the first call, while headers is null; every call
    * then makes a new Random, resets GameState2 defaults and draws a fresh user and opponent pair.
    */
   public static final void initData() {
      byte[] data = ResourceLoader.rawData;
      // One scratch array serves both the 24-byte header entries and the 25-byte record entries,
      // so it is sized for the larger of the two.
      byte[] entry = new byte[30];
      if(headers == null) {
         if(Header.buffer == null) {
            // With no cached header buffer, the header table is read into the shared raw buffer
            // over its whole length.
            ResourceLoader.readChunk(1, 6, data, 0, data.length, 0);
         } else {
            data = Header.buffer;
         }

         // The table starts with a little-endian 16-bit count: bytes 29 and 0 give 29 headers.
         headerCount = (byte)(((data[1] & 255) << 8) + (data[0] & 255));
         headers = new Header[headerCount];

         for(int headerIndex = 0; headerIndex < headerCount; ++headerIndex) {
            // Entries follow the two count bytes at a 24-byte stride, so header 2 starts at byte
            // 50.
            System.arraycopy(data, headerIndex * 24 + 2, entry, 0, 24);
            headers[headerIndex] = new Header(entry);
            headers[headerIndex].index = (byte)headerIndex;
         }

         // Only the cached reference is dropped; data may still point at the same array, which is
         // reused for the record table below.
         Header.buffer = null;
         System.gc();
         if(SaveRecord.buffer == null) {
            ResourceLoader.readChunk(1, 8, data, 0, data.length, 0);
         } else {
            data = SaveRecord.buffer;
         }

         // Same little-endian count layout, but for the 25-byte record entries that follow it.
         short recordTotal = (short)(((data[1] & 255) << 8) + (data[0] & 255));
         byte lastGroup = -1;
         int headerIndex = -1;

         // Records are grouped by byte 14; each group belongs to the next header
         for(int recordIndex = 0; recordIndex < recordTotal; ++recordIndex) {
            System.arraycopy(data, recordIndex * 25 + 2, entry, 0, 25);
            // A new run starts whenever byte 14 differs from the previous record's, so runs must
            // appear in header order and there must be no more runs than headers. Byte-14 values
            // 4, 4, 7, 7, 7 give header 0 firstRecord 0 with count 2 and header 1 firstRecord 2
            // with count 3; a value seen again after a different one opens another run.
            if(entry[14] != lastGroup) {
               lastGroup = entry[14];
               ++headerIndex;
               headers[headerIndex].firstRecord = (short)recordIndex;
               headers[headerIndex].recordCount = 0;
            }

            ++headers[headerIndex].recordCount;
         }

         MenuScreen.loadStrings();
      }

      data = null;
      // A new generator is made on every call, including later calls that skip parsing.
      random = new Random();
      GameState2.resetDefaults();
      pickInitialSlot();
   }

   /**
    * Loads the first two records of each given header, the user side into slot0 and slot1 and the
    * opponent side into slot2 and slot3. A negative index leaves that side untouched. Each header
    * must own at least two consecutive records.
    */
   public static final void selectHeaders(int first, int second) {
      if(first >= 0) {
         GameState2.userTeam = headers[first];
         short firstRecord = headers[first].firstRecord;
         loadSection(GameState2.slot0, firstRecord);
         loadSection(GameState2.slot1, (short)(firstRecord + 1));
      }

      if(second >= 0) {
         GameState2.opponentTeam = headers[second];
         short secondRecord = headers[second].firstRecord;
         loadSection(GameState2.slot2, secondRecord);
         loadSection(GameState2.slot3, (short)(secondRecord + 1));
      }

   }

   /**
    * Draws a random user header, loads its two records and then draws an opponent that differs
    * from it.
    */
   public static final void pickInitialSlot() {
      int choice = randomBelow(headerCount);
      GameState2.userTeam = headers[choice];
      short firstRecord = headers[choice].firstRecord;
      loadSection(GameState2.slot0, firstRecord);
      loadSection(GameState2.slot1, (short)(firstRecord + 1));
      pickNextSlot(true);
   }

   /**
    * Keeps drawing until a header passes, loading its two records into slot2 and slot3 on every
    * attempt, so the last loaded pair belongs to the accepted opponent. With anyOther true only
    * the user header is excluded; otherwise any index already stored as a cell state is excluded
    * too. The loop ends only once such a header is drawn.
    */
   public static final void pickNextSlot(boolean anyOther) {
      while(true) {
         int choice = randomBelow(headerCount);
         GameState2.opponentTeam = headers[choice];
         short firstRecord = headers[choice].firstRecord;
         loadSection(GameState2.slot2, (short)firstRecord);
         loadSection(GameState2.slot3, (short)(firstRecord + 1));
         if(anyOther) {
            if(GameState2.opponentTeam.index != GameState2.userTeam.index) {
               break;
            }
         } else if(!containsKind(GameState2.opponentTeam.index) && GameState2.opponentTeam.index != GameState2.userTeam.index) {
            break;
         }
      }

   }

   public static final void rankSlots() {
      // Candidates are the first GameState.level cells, and the number kept is
      // GameState.playoffTeams.
      byte slotCount = GameState.playoffTeams;
      byte cellCount = GameState.level;
      // The arrays have 7 entries, so GameState.playoffTeams must not exceed 7. A cell whose absolute
      // level is 127 or more is never ranked, and slots left unfilled stay -1.
      byte[] ranked = new byte[7];
      byte[] margins = new byte[7];

      int index;
      for(index = 0; index < slotCount; ++index) {
         ranked[index] = -1;
         margins[index] = 127;
      }

      // Keep the cells with the smallest absolute level, sorted ascending
      for(index = 0; index < cellCount; ++index) {
         for(int slot = 0; slot < slotCount; ++slot) {
            if(Math.abs(Cell.cells[index].level) < margins[slot]) {
               // This is an insertion into a list kept sorted by margin: entries from the slot
               // onward shift down one and the last drops off. With 2 playoff teams and cell levels -3, 1,
               // 5, the result is margins 1, 3 holding the states of cells 1 and 0.
               for(int shift = slotCount - 1; shift > slot; --shift) {
                  margins[shift] = margins[shift - 1];
                  ranked[shift] = ranked[shift - 1];
               }

               // The byte cast is exact, because only values below the slot's margin, at most 127,
               // get here.
               margins[slot] = (byte)Math.abs(Cell.cells[index].level);
               ranked[slot] = Cell.cells[index].state;
               break;
            }
         }
      }

      // Seeds are copied in margin order, then the flag and seeds are written with the personal
      // data.
      for(index = 0; index < slotCount; ++index) {
         GameState.playoffSeeds[index] = ranked[index];
      }

      GameState.inPlayoffs = true;
      savePersonalData();
   }

   public static final void selectEmptySlot() {
      int slot;
      // Finds the first empty cell (state -1) after the first GameState.level cells. Its offset
      // also selects the header through playoffSeeds.
      for(slot = 0; slot < GameState.playoffTeams && Cell.cells[slot + GameState.level].state != -1; ++slot) {
         ;
      }

      // When every one of those cells is filled, the opponent and its slots stay as they were.
      if(slot < GameState.playoffTeams) {
         GameState2.opponentTeam = headers[GameState.playoffSeeds[slot]];
         short firstRecord = headers[GameState.playoffSeeds[slot]].firstRecord;
         loadSection(GameState2.slot2, firstRecord);
         loadSection(GameState2.slot3, (short)(firstRecord + 1));
      }
   }

   /**
    * Returns 0 to bound-1 for a positive bound: the remainder keeps the sign of nextInt and has
    * magnitude below bound, so its absolute value is in range. For nextInt -7 and bound 3, -7 % 3
    * is -1 and the result is 1. A bound of 0 returns 0 instead of dividing by zero.
    */
   public static final int randomBelow(int bound) {
      return bound == 0?0:Math.abs(random.nextInt() % bound);
   }

   /**
    * Scans every cell except the last for the given state; with 10 cells, indexes 0 to 8 are
    * checked.
    */
   public static final boolean containsKind(byte kind) {
      int last = Cell.cells.length - 1;

      for(int index = 0; index < last; ++index) {
         if(Cell.cells[index].state == kind) {
            return true;
         }
      }

      return false;
   }

   /**
    * Gets record recordIndex at the same 25-byte stride initData uses, record 3 starting at byte
    * 77: streamed from resource chunk 1, 8 into ResourceLoader.buffer when no SaveRecord buffer is
    * cached, otherwise copied from that buffer into SaveRecord.scratch. Both arrays are shared and
    * overwritten by the next call.
    */
   public static final void loadSection(SaveRecord target, short recordIndex) {
      byte[] section;
      if(SaveRecord.buffer == null) {
         section = ResourceLoader.buffer;
         ResourceLoader.readChunk(1, 8, section, recordIndex * 25 + 2, 25, 0);
      } else {
         section = SaveRecord.scratch;
         System.arraycopy(SaveRecord.buffer, recordIndex * 25 + 2, section, 0, 25);
      }

      target.load(section);
      // This clears only the local reference; the shared array stays allocated.
      section = null;
      System.gc();
   }

   /**
    * Little-endian: the low byte goes first, and bits above 16 are dropped by the casts.
    */
   public static final void writeShort(short value, byte[] bytes, int offset) {
      bytes[offset] = (byte)value;
      bytes[offset + 1] = (byte)(value >>> 8);
   }

   public static final short readShort(byte[] bytes, int offset) {
      int value = bytes[offset] & 255;
      // The high byte is sign-extended and the short cast keeps only the low 16 bits: bytes 0xFE,
      // 0xFF give 0xFFFFFFFE, which is -2.
      value |= bytes[offset + 1] << 8;
      return (short)value;
   }

   public static final void writeInt(int value, byte[] bytes, int offset) {
      bytes[offset] = (byte)value;
      bytes[offset + 1] = (byte)(value >>> 8);
      bytes[offset + 2] = (byte)(value >>> 16);
      bytes[offset + 3] = (byte)(value >>> 24);
   }

   /**
    * Rebuilds the four little-endian bytes written by writeInt, lowest first; masking each with
    * 255 stops sign extension, and the offset increments change only the local copy.
    */
   public static final int readInt(byte[] bytes, int offset) {
      int value = 0;

      for(int shift = 0; shift < 32; shift += 8) {
         value |= (bytes[offset++] & 255) << shift;
      }

      return value;
   }

   /**
    * Snapshots the running game into GameState2 and saves it: stops the info panel timer, frees
    * cached images, picks the mode to restore, copies each of the four players' sprite velocity
    * and facing, settles the engine facing and writes the game store.
    */
   public static final void commitState() {
      InfoPanel.setTimer(0);
      ImageCache.releaseImages();
      // Mode 0 resumes as 3, modes 1, 3 and 5 as 0, mode 2 as 1 and mode 4 as 2; modes 3 and 5
      // also reset the engine first. Any other mode keeps the previous restoreMode.
      switch(GameState2.mode) {
      case 0:
         GameState2.restoreMode = 3;
         break;
      case 1:
         GameState2.restoreMode = 0;
         break;
      case 2:
         GameState2.restoreMode = 1;
         break;
      case 3:
         GameEngine.resetAll();
         GameState2.restoreMode = 0;
         break;
      case 4:
         GameState2.restoreMode = 2;
         break;
      case 5:
         GameEngine.resetAll();
         GameState2.restoreMode = 0;
      }

      // Each counts array holds velocity[0] in index 0, facing in index 1 and velocity[2] in index
      // 2.
      GameState2.counts0[0] = GameScreen.players[0].sprite.velocity[0];
      GameState2.counts0[2] = GameScreen.players[0].sprite.velocity[2];
      GameState2.counts1[0] = GameScreen.players[1].sprite.velocity[0];
      GameState2.counts1[2] = GameScreen.players[1].sprite.velocity[2];
      GameState2.counts2[0] = GameScreen.players[2].sprite.velocity[0];
      GameState2.counts2[2] = GameScreen.players[2].sprite.velocity[2];
      GameState2.counts3[0] = GameScreen.players[3].sprite.velocity[0];
      GameState2.counts3[2] = GameScreen.players[3].sprite.velocity[2];
      GameState2.counts0[1] = GameScreen.players[0].sprite.facing;
      GameState2.counts1[1] = GameScreen.players[1].sprite.facing;
      GameState2.counts2[1] = GameScreen.players[2].sprite.facing;
      GameState2.counts3[1] = GameScreen.players[3].sprite.facing;
      // An unset facing of -1 becomes 1; in race state 4 with no selected slot, facings 0 and 1
      // swap. The resulting facing is the one saved.
      if(GameEngine.facing == -1) {
         GameEngine.setFacing((byte)1);
      } else if(RaceController.state == 4 && GameEngine.selectedSlot == -1) {
         GameEngine.setFacing((byte)(GameEngine.facing == 0?1:0));
      }

      GameState2.savedFacing = GameEngine.facing;
      GameState2.savedSelected = GameEngine.lastSelected;
      GameState2.paused = true;
      saveGameState();
   }

   /**
    * Reloads the game store and rebuilds engine state from the restoreMode that commitState chose.
    */
   public static final void restoreState() {
      InfoPanel.setTimer(0);
      loadGameState();
      System.gc();
      // The engine starts ready only for restoreMode 0 or 2.
      if(GameState2.restoreMode != 0 && GameState2.restoreMode != 2) {
         GameEngine.ready = false;
      } else {
         GameEngine.ready = true;
      }

      if(GameState2.restoreMode != 0) {
         // Mode 3 puts back the saved facing and selection and hands the turn to that player;
         // other nonzero modes clear hard mode, select slot 3 when facing is nonzero and slot 1
         // otherwise, use that as the phase and give player 0 the turn.
         if(GameState2.restoreMode == 3) {
            GameEngine.setFacing(GameState2.savedFacing);
            GameEngine.setSelected(GameState2.savedSelected);
            GameScreen.players[GameState2.savedSelected].claimTurn();
            RaceController.setShadowVisible(false);
         } else {
            GameEngine.hardMode = false;
            GameEngine.setFacing(GameState2.savedFacing);
            GameEngine.setSelected((byte)(GameEngine.facing != 0?3:1));
            GameEngine.phase = GameEngine.selectedSlot;
            GameScreen.players[0].claimTurn();
            RaceController.setShadowVisible(false);
         }
      }

      // Every player gets frameIndex -1, the move for restoreMode and a frame from spriteX: a
      // selected player in slot 2 uses spriteX[10], an unselected one spriteX[2].
      for(int index = 0; index < 4; ++index) {
         Actor player = GameScreen.players[index];
         player.sprite.frameIndex = -1;
         player.applyMove(GameState2.restoreMode);
         player.setSpriteFrame(GameEngine.spriteX[player.getSlot() + (player.isSelected()?8:0)]);
      }

   }

   /**
    * Fills PlayerState from the stats store; if the store cannot be opened, PlayerState keeps its
    * current data.
    */
   public static final void loadStats() {
      if(openStore("NBA4STT") != null) {
         readAllRecords(PlayerState.data);
         PlayerState.loadFromBytes();
         closeStore();
      }

   }

   /**
    * Loads stats, lets PlayerState update them and writes both the stats and the personal stores
    * back.
    */
   public static final void resetAll() {
      Object released = null;
      loadStats();
      PlayerState.update();
      saveStats();
      savePersonalData();
   }

   public static final void evaluateMove() {
      int cellIndex = 0;

      // Fills only the first empty cell (state -1), storing the two scores and their difference as
      // its level. Afterwards cellIndex counts the cells up to and including it, or equals the
      // array length when none was empty.
      while(cellIndex < Cell.cells.length) {
         if(Cell.cells[cellIndex].state != -1) {
            ++cellIndex;
            continue;
         }

         Cell.cells[cellIndex].type = GameState2.scores[0];
         Cell.cells[cellIndex].amount = GameState2.scores[1];
         Cell.cells[cellIndex].level = (short)(GameState2.scores[0] - GameState2.scores[1]);
         Cell.cells[cellIndex].state = GameState2.opponentTeam.index;
         ++cellIndex;
         break;
      }

      // The schedule store is rewritten with the filled cell before any outcome is decided.
      saveSchedule();
      // Outcome 1 or 3 follows when the cell just filled was cell number GameState.level.
      // Cell.count packs two 7-bit tallies, in the low byte and in bits 8 to 14; 0x0507 compares 7
      // with 5, so outcome 1 and the ranking follow.
      if(cellIndex == GameState.level) {
         short totals = Cell.count();
         if((totals & 127) > (totals & 0x7f00) >>> 8) {
            GameState.seasonOutcome = 1;
            rankSlots();
         } else {
            GameState.seasonOutcome = 3;
         }
      } else if(cellIndex == Cell.cells.length && GameState2.scores[0] > GameState2.scores[1]) {
         GameState.seasonOutcome = 2;
      } else if(cellIndex > GameState.level && GameState2.scores[0] < GameState2.scores[1]) {
         GameState.seasonOutcome = 4;
      } else {
         GameState.seasonOutcome = 0;
      }

      savePersonalData();
   }

   public static final void loadGameState() {
      // Reads the game store into GameState2.data and parses it; nothing changes if the store
      // cannot be opened.
      if(openStore("NBA4GAME") != null) {
         readAllRecords(GameState2.data);
         GameState2.loadFromBytes();
         closeStore();
      }

   }

   public static final void saveGameState() {
      // Nothing is written unless serialization reports success; the store is then emptied and
      // given one record, so it holds just the latest snapshot.
      if(GameState2.saveToBytes()) {
         if(openStore("NBA4GAME") != null) {
            deleteAllRecords();
            appendRecord(GameState2.data);
            closeStore();
         }

      }
   }

   public static final boolean hasGameSave() {
      return hasRecords("NBA4GAME");
   }

   /**
    * Resets and serializes PlayerState but leaves the stats store empty, so the next
    * loadStatsOrInit finds no records and writes fresh stats.
    */
   public static final void clearStats() {
      PlayerState.reset();
      PlayerState.saveToBytes();
      if(openStore("NBA4STT") != null) {
         deleteAllRecords();
         closeStore();
      }

   }

   public static final void saveStats() {
      if(PlayerState.saveToBytes() && openStore("NBA4STT") != null) {
         deleteAllRecords();
         appendRecord(PlayerState.data);
         closeStore();
      }

   }

   /**
    * Fresh stats are written when the store is empty, cannot be opened, or its record count cannot
    * be read.
    */
   public static final void loadStatsOrInit() {
      boolean hasStats = false;
      if(openStore("NBA4STT") != null) {
         try {
            if(store.getNumRecords() != 0) {
               hasStats = true;
            }
         } catch (Exception exception) {
            System.err.println(new StringBuffer().append("rSSI ").append(exception.toString()).toString());
         }

         closeStore();
      }

      if(!hasStats) {
         PlayerState.reset();
         saveStats();
      }

   }

   public static final void saveSchedule() {
      int index;
      if(openStore("NBA4SEA") != null) {
         deleteAllRecords();

         // Each cell is packed into Cell.buffer at a 7-byte stride, cell 3 at byte 21, and the
         // whole buffer is stored as one record.
         for(index = 0; index < Cell.cells.length; ++index) {
            Cell.store(index * 7, Cell.cells[index]);
         }

         appendRecord(Cell.buffer);
         closeStore();
      }

   }

   public static final void clearSchedule() {
      if(openStore("NBA4SEA") != null) {
         deleteAllRecords();
         closeStore();
      }

      // With cells dropped, Cell.allocate must run before anything indexes Cell.cells again.
      Cell.cells = null;
   }

   public static final void loadSchedule() {
      int cellCount = GameState.level + GameState.playoffTeams;
      if(openStore("NBA4SEA") != null) {
         // The schedule record fills Cell.buffer, which is unpacked with the same 7-byte stride
         // saveSchedule uses; cells are allocated first if they were cleared.
         readAllRecords(Cell.buffer);
         if(Cell.cells == null) {
            Cell.allocate();
         }

         for(int index = 0; index < Cell.cells.length; ++index) {
            Cell.load(index * 7, Cell.cells[index]);
         }

         closeStore();
      }

   }

   public static final boolean hasSchedule() {
      return hasRecords("NBA4SEA");
   }

   public static final void savePersonalData() {
      if(GameState.saveState()) {
         if(openStore("NBA4PERS") != null) {
            deleteAllRecords();
            appendRecord(GameState.buffer);
            closeStore();
         }

      }
   }

   public static final void loadPersonalData() {
      if(openStore("NBA4PERS") != null) {
         readAllRecords(GameState.buffer);
         GameState.loadState();
         closeStore();
      }

   }

   public static final boolean hasPersonalData() {
      return hasRecords("NBA4PERS");
   }

   /**
    * Clears the cells, their buffer and the schedule store, then resets GameState and saves it as
    * the new personal data.
    */
   public static final void resetSave() {
      Cell.cells = null;
      Cell.buffer = null;
      clearSchedule();
      GameState.resetState();
      savePersonalData();
   }

   /**
    * Opens the named store, creating it when absent, and returns it, or returns null after
    * printing the error. The result is also kept in store for the other helpers.
    */
   public static final RecordStore openStore(String name) {
      store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("openRecStore ").append(exception.toString()).toString());
      }

      return store;
   }

   /**
    * If closing throws, store keeps its old reference.
    */
   public static final void closeStore() {
      try {
         store.closeRecordStore();
         store = null;
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("cRS ").append(exception.toString()).toString());
      }

   }

   public static final void appendRecord(byte[] bytes) {
      try {
         store.addRecord(bytes, 0, bytes.length);
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("wR ").append(exception.toString()).toString());
      }

   }

   /**
    * Copies every record into target from offset 0, so with several records the last one read
    * remains. Returns false when a store call throws.
    */
   public static final boolean readAllRecords(byte[] target) {
      try {
         if(store.getNumRecords() > 0) {
            enumeration = store.enumerateRecords(null, null, false);
            enumeration.rebuild();
         }
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("rRU ").append(exception.toString()).toString());
         return false;
      }

      try {
         while(enumeration.hasNextElement()) {
            store.getRecord(enumeration.nextRecordId(), target, 0);
         }

         enumeration.destroy();
         return true;
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("rRU ").append(exception.toString()).toString());
         return false;
      }
   }

   public static final void deleteRecord(int recordId) {
      try {
         store.deleteRecord(recordId);
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("dR ").append(exception.toString()).toString());
      }

   }

   /**
    * Record ids come from an enumeration; a record that fails to delete is reported by
    * deleteRecord and the rest are still deleted.
    */
   public static final void deleteAllRecords() {
      try {
         if(store.getNumRecords() > 0) {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            records.rebuild();

            while(records.hasNextElement()) {
               deleteRecord(records.nextRecordId());
            }

            records.destroy();
         }
      } catch (Exception exception) {
         System.err.println(new StringBuffer().append("dAR ").append(exception.toString()).toString());
      }

   }

   /**
    * Reports whether the named store has any record; opening creates an empty store if none
    * exists, and any error counts as no records.
    */
   public static final boolean hasRecords(String name) {
      boolean found = false;
      if(openStore(name) != null) {
         try {
            int count = store.getNumRecords();
            if(count != 0) {
               found = true;
            }
         } catch (Exception exception) {
            System.err.println(new StringBuffer().append(name).append(" ").append(exception.toString()).toString());
         }

         closeStore();
      }

      return found;
   }
}
