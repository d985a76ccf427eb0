/**
 * Holds season progress, match settings and the sound and vibration switches in static fields and
 * packs them to and from the 24-byte buffer. saveState writes each field to a fixed byte and
 * loadState reads the same positions back, while resetState restores defaults and also resets
 * GameState2. Nothing here fills or stores buffer; loadState only decodes whatever it holds.
 */
public class GameState {

    /**
     * Fixed at 24 bytes to match the layout that loadState decodes.
     */
    public static byte[] buffer = new byte[24];
    public static byte level = 1;
    public static byte stage = 0;
    public static byte playoffTeams = 0;
    public static byte seasonOutcome = 0;
    public static byte matchMinutes = 4;
    public static byte difficulty = 0;
    public static byte teamIndex = 0;
    public static short firstPlayerId = 0;
    public static short secondPlayerId = 1;
    public static boolean hasKey=false;
    public static boolean hasShield = false;
    public static boolean hasWeapon = false;
    public static boolean inPlayoffs = false;
    /**
     * The seven seeds map to bytes 15 to 21, and resetState sets each one back to -1.
     */
    public static byte[] playoffSeeds = new byte[]{-1, -1, -1, -1, -1, -1, -1};
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;


    public GameState() {
        // Sound and vibration are switched on after resetState because resetState leaves those two
        // switches untouched.
        resetState();
        GameState.soundOn = true;
        GameState.vibrateOn = true;
    }

    public static void resetState() {
        level = 1;
        stage = 0;
        playoffTeams = 0;
        seasonOutcome = 0;
        matchMinutes = 4;
        difficulty = 0;
        teamIndex = 0;
        firstPlayerId = 0;
        secondPlayerId = 1;
        hasKey = false;
        hasShield = false;
        hasWeapon = false;
        inPlayoffs = false;
        playoffSeeds[6] = (byte) -1;
        playoffSeeds[5] = (byte) -1;
        playoffSeeds[4] = (byte) -1;
        playoffSeeds[3] = (byte) -1;
        playoffSeeds[2] = (byte) -1;
        playoffSeeds[1] = (byte) -1;
        playoffSeeds[0] = (byte) -1;
        GameState2.reset();
    }

    /**
     * Decodes the 24-byte buffer. Layout: bytes 0-5 level, stage, playoffTeams, seasonOutcome,
     * matchMinutes, difficulty; 6-9 flags; 10 teamIndex; 11-12 and 13-14 shorts; 15-21 playoff
     * seeds; 22-23 sound and vibrate. Any nonzero flag byte reads as true.
     */
    public static final boolean loadState() {
        level = buffer[0];
        stage = buffer[1];
        playoffTeams = buffer[2];
        seasonOutcome = buffer[3];
        matchMinutes = buffer[4];
        difficulty = buffer[5];
        hasKey = buffer[6] != 0;
        hasShield = buffer[7] != 0;
        hasWeapon = buffer[8] != 0;
        inPlayoffs = buffer[9] != 0;
        teamIndex = buffer[10];
        // Each short takes two bytes, so the seeds start at byte 15; byte order follows
        // BufferUtil.
        firstPlayerId = BufferUtil.readShort(buffer, 11);
        secondPlayerId = BufferUtil.readShort(buffer, 13);
        System.arraycopy(buffer, 15, playoffSeeds, 0, 7);
        soundOn = buffer[22] != 0;
        vibrateOn = buffer[23] != 0;
        // The bytes are not range-checked, so any stored value loads as it is.
        return true;
    }

    public static final boolean saveState() {
        buffer[0] = level;
        buffer[1] = stage;
        buffer[2] = playoffTeams;
        buffer[3] = seasonOutcome;
        buffer[4] = matchMinutes;
        buffer[5] = difficulty;
        // true is stored as 255, which is -1 as a byte, and loadState accepts any nonzero value as
        // true.
        buffer[6] = (byte) (hasKey ? 255 : 0);
        buffer[7] = (byte) (hasShield ? 255 : 0);
        buffer[8] = (byte) (hasWeapon ? 255 : 0);
        buffer[9] = (byte) (inPlayoffs ? 255 : 0);
        // Bytes 10-14 come from GameState2, not from teamIndex, firstPlayerId or secondPlayerId. A save
        // followed by a load therefore copies those GameState2 values into these fields.
        buffer[10] = GameState2.userTeam.index;
        BufferUtil.writeShort(GameState2.slot0.score, buffer, 11);
        BufferUtil.writeShort(GameState2.slot1.score, buffer, 13);
        System.arraycopy(playoffSeeds, 0, buffer, 15, 7);
        buffer[22] = (byte) (soundOn ? 255 : 0);
        buffer[23] = (byte) (vibrateOn ? 255 : 0);
        return true;
    }
}
