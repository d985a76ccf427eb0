/*
 * A game screen that loads four actors, starts or resumes a match, and then drives it one step at
 * a time. Each `update` ticks `GameEngine`, runs the step method chosen by `GameState2.mode`, and
 * then updates the camera, race controller, actors, HUD and info panel. The step methods share
 * static state: `GameEngine.counters[0]` holds the current step within a mode, and `counters[1]`
 * counts the calls spent in that step, reset to 0 whenever the step changes. `load` has to run
 * before `startGame`, which calls it itself if `players` is still null. `startGame` installs a
 * Pause command, and its handler commits state and requests the next screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen implements CommandListener {
    /**
     * Four actors indexed 0 to 3. They are created once in `load` and reused by later loads;
     * `currentPlayer` picks one by `GameEngine.getSide()`.
     */
    public static Actor[] players;
    public static byte stage;
    /**
     * `addCommands` and `removeCommands` loop only up to `commandCount`, so this array must hold
     * at least that many entries.
     */
    public static Command[] commands = null;
    public static byte commandCount = 0;
    /**
     * `runCountdown` sets the character and box, and `render` draws them only in mode 6.
     */
    public static char countdownChar;
    public static Rect countdownBox;
    public static Font font;

    /**
     * Removing the commands stops Pause from firing while suspended, and the cleared image cache
     * is refilled by `ImageCache.loadAll` in `startGame`.
     */
    public void pause() {
        removeCommands();
        ImageCache.clearCache();
    }

    /**
     * Each stage that can fail returns false before any later stage runs. On success the load bar
     * advances six times, once per stage.
     */
    public boolean load() {
        if (!GameEngine.resetMatch()) {
            return false;
        }
        Game.advanceLoadBar(true);
        if (players == null) {
            players = new Actor[4];
            players[0] = new Actor();
            players[1] = new Actor();
            players[2] = new Actor();
            players[3] = new Actor();
        }
        Game.advanceLoadBar(true);
        if (Hud.textBuffer == null) {
            Hud.init();
        }
        Game.advanceLoadBar(true);
        if (!Camera.resetScroll()) {
            return false;
        }
        Game.advanceLoadBar(true);
        if (!RaceController.initSprites()) {
            return false;
        }
        Game.advanceLoadBar(true);

        // Mode 1 makes `update` run `runIntro`, and it makes `handleKey` and `handleEvent` keep
        // input away from the actors.
        GameState2.mode = 1;
        players[0].begin((byte)0);
        players[1].begin((byte)1);
        players[2].begin((byte)2);
        players[3].begin((byte)3);
        Game.advanceLoadBar(true);
        System.gc();
        return true;
    }

    /**
     * Two paths: a resume when GameState2.paused is set, else a fresh match. Both return early
     * when Game.exitRequested is set after an image load.
     */
    public final void startGame() {
        if (players == null) {
            load();
        }
        Game.advanceLoadBar(true);
        if (Game.exitRequested) {
            return;
        }
        if (GameState2.paused) {
            BufferUtil.restoreState();
            Game.advanceLoadBar(true);

            ImageCache.loadAll();
            Game.advanceLoadBar(true);
            if (Game.exitRequested) {
                return;
            }
            // On resume, each actor's sprite frame comes from `GameEngine.spriteX` at its slot,
            // plus 8 when selected; for example, a selected actor in slot 2 reads index 10.
            for (int i = 0; i < 4; i++) {
                System.gc();
                Actor player = players[i];
                player.sprite.frameIndex = -1;
                player.reset();
                player.applyMove(GameState2.restoreMode);
                player.setSpriteFrame(GameEngine.spriteX[player.getSlot() + (player.isSelected() ? 8 : 0)]);
                player.sprite.update();
            }

            Game.advanceLoadBar(true);

            // `restoreMode` picks the round to restart: 0 gives round 1, 1 gives round 2, 2 gives
            // round 4 without `advanceAll`, and any other value gives round 6.
            if (GameState2.restoreMode == 0) {
                GameEngine.advanceAll(5);
                GameEngine.startRound((short) 1);
            } else if (GameState2.restoreMode == 1) {
                GameEngine.advanceAll(5);
                GameEngine.startRound((short) 2);
            } else if (GameState2.restoreMode == 2) {
                GameEngine.startRound((short) 4);
            } else {
                GameEngine.advanceAll(5);
                GameEngine.startRound((short) 6);
            }
            Game.advanceLoadBar(true);

            // Clearing `paused` makes the next `startGame` take the fresh-match path.
            GameState2.paused = false;
            Hud.tickStart = 0;
        } else {
            // Period 0 makes `handleRestart` go to round 3 when the clock first runs out.
            GameState2.period = 0;
            GameEngine.resetMatch();
            Game.advanceLoadBar(true);

            GameEngine.startRound((short) 1);
            players[0].reset();
            players[1].reset();
            players[2].reset();
            players[3].reset();
            Game.advanceLoadBar(true);

            // A `selectedSlot` of -1 means no selection, which `handleRestart` and `runSetup` test
            // for.
            GameEngine.selectedSlot = -1;
            GameEngine.setFacing((byte) -1);
            RaceController.reset();
            ImageCache.loadAll();
            Game.advanceLoadBar(true);
            if (Game.exitRequested) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                System.gc();
                Actor player2 = players[i];
                player2.sprite.frameIndex = -1;
                player2.applyMove(GameState2.restoreMode);
                player2.setSpriteFrame((GameEngine.spriteX[player2.getSlot() + (player2.isSelected() ? 8 : 0)]));
                player2.sprite.update();
            }
            Game.advanceLoadBar(true);
        }
        if (Game.exitRequested) {
            return;
        }
        // The single Pause command uses type 4 (OK) with priority 1; `commandCount` bounds the
        // loops that add and remove it.
        commandCount = 1;
        commands = new Command[1];
        commands[0] = new Command("Pause", 4, 1);
        addCommands();
        Game.advanceLoadBar(true);
        Game.hideLoadBar();
    }

    /**
     * `touchHeld` and `singlePlayer` are cleared on every call and set true only in mode 0, just
     * before `handleRestart`. A mode outside 0 to 6 runs no step, but the shared updates below
     * still run.
     */
    public void update(long time) {
        GameEngine.touchHeld = false;
        GameEngine.singlePlayer = false;
        GameEngine.tick();
        switch (GameState2.mode) {
            case 0:
                GameEngine.touchHeld = true;
                GameEngine.singlePlayer = true;
                handleRestart();
                break;
            case 1:
                runIntro();
                break;
            case 2:
                runSetup();
                break;
            case 3:
                runRound();
                break;
            case 4:
                runWinScreen();
                break;
            case 5:
                runTimedRound();
                break;
            case 6:
                runCountdown();
                break;
        }
        Camera.update();
        RaceController.update();
        for (int i = 0; i < 4; i++) {
            players[i].update();
        }
        Hud.update(time);
        InfoPanel.update();
    }

    /**
     * Key 53 is the MIDP code for the '5' key; the `busy` flag it sets is what step 7 of
     * `runIntro` waits for.
     */
    private void checkStartKey(int keyCode) {
        if (keyCode == 53) {
            GameEngine.busy = true;
        }
    }

    /**
     * The loop repeats only while `advance` is false, which only step 0 causes. From step 0 a
     * single call therefore sets step 5, re-runs the switch, and ends in the block that moves to
     * step 6.
     */
    private void runIntro() {
        int previous = GameEngine.counters[0];
        boolean advance;
        do {
            advance = true;
            switch (GameEngine.counters[0]) {
                case 0:
                    // Stage is 1 or 3, so `stage / 2` gives facing 0 or 1.
                    stage = GameEngine.randomBool() ? (byte)1 : (byte)3;
                    GameEngine.setFacing((byte)(stage / 2));
                    GameEngine.counters[0] = 5;
                    advance = false;
                    break;
                case 1:
                    GameEngine.counters[0] = 2;
                    GameEngine.dirty = false;
                    // In a do-while, `continue` jumps to the condition. Because `advance` is true
                    // here, the loop ends without running the advance block.
                    continue;
                case 3:
                    GameEngine.counters[0] = 4;
                    GameEngine.dirty = false;
                    continue;
                case 4:
                    // Step 4 waits until a key press sets `dirty`, then goes to step 5 and on to 6
                    // through the advance block.
                    if (!GameEngine.dirty) {
                        continue;
                    }
                    GameEngine.counters[0] = 5;
                    break;
                case 5:
                    break;
                case 6:
                    if (!GameEngine.dirty) {
                        continue;
                    }
                    // Step 6 waits for a key press and then falls into step 7 in the same call, so
                    // a start key already pressed is honoured at once.
                    InfoPanel.setTimer(0);
                    GameEngine.counters[0] = 7;
                    // falls through
                case 7:
                    if (GameEngine.busy) {
                        Game.sendInput(2, false);
                        GameEngine.counters[0] = 8;
                    }
                    continue;
                case 8:
                    // Because `counters[1]` resets to 0 when step 8 is entered, it reaches 5 on
                    // the sixth call spent in step 8.
                    if (GameEngine.counters[1] == 5) {
                        GameEngine.ready = false;
                        GameEngine.counters[0] = 9;
                    }
                    continue;
                case 9:
                    if (GameEngine.counters[1] == 3) {
                        players[0].handleInput(512);
                        players[2].handleInput(512);
                        GameEngine.counters[0] = 10;
                    }
                    continue;
                case 10:
                    if (GameEngine.counters[1] == 10) {
                        // Step 10 is the last step: after ten calls in it, the crash starts for
                        // the chosen stage and round 0 begins.
                        RaceController.startCrash(stage);
                        GameEngine.startRound((short) 0);
                    }
                    continue;
                default:
                    continue;
            }
            if (advance) {
                InfoPanel.showId(1);
                InfoPanel.setTimer(-1);
                GameEngine.counters[0] = 6;
                GameEngine.dirty = false;
            }
        } while (!advance);
        // If the step is unchanged the counter increases by one; if the step changed it restarts
        // at 0.
        GameEngine.counters[1] = GameEngine.counters[0] == previous ? GameEngine.counters[1] + 1 : 0;
    }

    private void handleRestart() {
        // When time runs out, the first period leads to round 3. After that, equal scores give
        // round 5 and unequal scores give round 4.
        if (GameState2.gameClock == 0) {
            if (GameState2.period == 0) {
                GameState2.period = 1;
                GameEngine.startRound((short) 3);
            } else if (GameState2.scores[0] == GameState2.scores[1]) {
                GameEngine.startRound((short) 5);
            } else {
                GameEngine.startRound((short) 4);
            }
        } else if (GameEngine.bonusPending) {
            Game.sendInput(2, false);
            if (GameEngine.selectedSlot != -1) {
                // `getSide()` chooses which actor drops back to idle while the car of
                // `selectedSlot` gets the focus.
                Actor player = players[GameEngine.getSide()];
                player.resetToIdle();
                RaceController.focusOnCar(GameEngine.selectedSlot);
                GameEngine.setSelected((byte) -1);
            }
            RaceController.state = 4;
            GameEngine.startRound((short) 2);
            GameEngine.hardMode = false;
            GameEngine.phase = (byte) -1;
            GameEngine.advanceAll(5);
            GameEngine.resetTimer();
            GameEngine.releaseAll();
            InfoPanel.showId(7);
            InfoPanel.setTimer(-1);
        }
    }

    /**
     * With a selection, step 0 waits for 15 calls before going to step 2. Without one, it clears
     * the phase and goes to step 1, which also waits 15 calls.
     */
    private void runSetup() {
        int previous = GameEngine.counters[0];
        switch (GameEngine.counters[0]) {
            case 0:
                GameEngine.hardMode = false;
                if (GameEngine.selectedSlot != -1) {
                    if (GameEngine.counters[1] >= 15) {
                        GameEngine.counters[0] = 2;
                        break;
                    }
                } else {
                    GameEngine.phase = (byte) -1;
                    GameEngine.counters[0] = 1;
                    break;
                }
                break;
            case 1:
                if (GameEngine.counters[1] >= 15) {
                    if (GameEngine.facing == 0) {
                        // With facing 0, the phase goes to whichever of actors 2 and 3 is nearer
                        // its target; comparing squared distances avoids a square root, and a tie
                        // picks 3. Otherwise, XOR with 1 swaps side 0 and 1.
                        GameEngine.phase = (byte) ((players[2].squaredDistToTarget() < players[3].squaredDistToTarget()) ? 2 : 3);
                    } else {
                        GameEngine.phase = (byte) (GameEngine.getSide() ^ 1);
                    }
                    // The sign of position 0 follows facing: ±12408. Positions 1 and 2 are fixed.
                    RaceController.setPosition(0, (GameEngine.facing != 0) ? 12408 : -12408);
                    RaceController.setPosition(1, 768);
                    RaceController.setPosition(2, -6200);
                    RaceController.resetVelocity();
                    GameEngine.counters[0] = 2;
                    break;
                }
                break;
        }
        GameEngine.counters[1] = (GameEngine.counters[0] == previous) ? (GameEngine.counters[1] + 1) : 0;
    }

    /**
     * Step 0 runs once to show the result panel and move to step 1. Step 1 finishes on the fifth
     * call, when `counters[1]` first exceeds 3.
     */
    private void runWinScreen() {
        int counter = GameEngine.counters[0];
        switch (GameEngine.counters[0]) {
            case 0:
                GameEngine.ready = true;
                removeCommands();
                Game.sendInput(2, false);
                // Which panel is shown depends only on whether scores[0] is strictly greater; a
                // tie shows 6.
                InfoPanel.showId((GameState2.scores[0] > GameState2.scores[1]) ? 5 : 6);
                InfoPanel.setTimer(-1);
                int[] counters = GameEngine.counters;
                counters[0]++;
                break;
            case 1:
                if (GameEngine.counters[1] > 3) {
                    GameState2.period = 3;
                    // Period 3 is stored before the commit, so the saved state records that the
                    // match has ended.
                    BufferUtil.commitState();
                    InfoPanel.setTimer(0);
                    Game.requestAdvance();

                    break;
                }
                break;
        }
        GameEngine.counters[1] = (GameEngine.counters[0] == counter) ? (GameEngine.counters[1] + 1) : 0;
    }

    private void runTimedRound() {
        int counter = GameEngine.counters[0];
        switch (GameEngine.counters[0]) {
            case 0:
                GameEngine.ready = true;
                removeCommands();
                GameState2.overtimes++;
                // The panel depends on the overtime count: 2 shows 8, 3 shows 9, and any other
                // count, including 1, shows 3.
                switch (GameState2.overtimes) {
                    default:
                        InfoPanel.showId(3);
                        break;
                    case 2:
                        InfoPanel.showId(8);
                        break;
                    case 3:
                        InfoPanel.showId(9);
                        break;
                }
                Game.sendInput(2, false);
                InfoPanel.setTimer(-1);
                int[] counters = GameEngine.counters;
                counters[0]++;
                break;
            case 1:
                if (GameEngine.counters[1] > 3) {
                    InfoPanel.setTimer(0);
                    // The new clock is half the match length in milliseconds, capped at one
                    // minute. For example, 4 minutes gives 120000, which is capped to 60000, while
                    // 1 minute gives 30000.
                    GameState2.gameClock = Math.min(((GameState.matchMinutes * 60) * 1000) / 2, 60000);
                    GameState2.period = 2;
                    BufferUtil.commitState();
                    Game.requestAdvance();
                    break;
                }
                break;
        }
        GameEngine.counters[1] = (GameEngine.counters[0] == counter) ? (GameEngine.counters[1] + 1) : 0;
    }

    private void runRound() {
        int counter = GameEngine.counters[0];
        switch (GameEngine.counters[0]) {
            case 0:
                GameEngine.ready = true;
                removeCommands();
                Game.sendInput(2, false);
                InfoPanel.showId(2);
                InfoPanel.setTimer(-1);
                int[] counters = GameEngine.counters;
                counters[0]++;
                break;
            case 1:
                if (GameEngine.counters[1] > 3) {
                    InfoPanel.setTimer(0);
                    // Half the match length in milliseconds; for example, 4 minutes gives 4 × 60 ×
                    // 1000 / 2 = 120000.
                    GameState2.gameClock = ((GameState.matchMinutes * 60) * 1000) / 2;
                    GameState2.period = 1;
                    BufferUtil.commitState();
                    Game.requestAdvance();

                    break;
                }
                break;
        }
        GameEngine.counters[1] = (GameEngine.counters[0] == counter) ? (GameEngine.counters[1] + 1) : 0;
    }

    /**
     * The counter is set to 45 and decremented in the same call. So '3' shows for the first 14
     * calls (values 44 to 31), '2' from 30, '1' from 15, and round 0 starts on the 45th call, when
     * the value reaches 0.
     */
    public final void runCountdown() {
        if (GameEngine.counters[0] == 0) {
            GameEngine.ready = true;
            GameEngine.counters[0] = 45;
            countdownChar = '3';

            // Font arguments 0, 1 and 16 are the MIDP system face, bold style and large size.
            font = Font.getFont(0, 1, 16);
            // The box is the glyph width plus 4 by the font height plus 2, centred on the screen.
            // `render` draws the glyph at offset (2, 1) inside it.
            int width = font.charWidth(countdownChar) + 4;
            int height = font.getHeight() + 2;
            if (countdownBox == null) {
                countdownBox = new Rect();
            }

            countdownBox.setBounds((Game.screenWidth - width) / 2, (Game.screenHeight - height) / 2,
                    width, height);
        }
        int[] counters = GameEngine.counters;
        counters[0]--;
        if (GameEngine.counters[0] == 30) {
            countdownChar = '2';
        }
        if (GameEngine.counters[0] == 15) {
            countdownChar = '1';
        }
        if (GameEngine.counters[0] == 0) {
            GameEngine.startRound((short) 0);
            GameEngine.ready = false;
        }
    }

    /**
     * Key 8 is remapped to 53, so it also acts as the start key. Any key marks `dirty` unless the
     * game is over, and that is what intro steps 4 and 6 wait for.
     */
    public void handleKey(int keyCode) {
        if (keyCode == 8) {
            keyCode = 53;
        }
        if (!GameEngine.gameOver) {
            GameEngine.dirty = true;
        }
        if (GameState2.mode == 1) {
            checkStartKey(keyCode);
        }
        // Key 35 is the MIDP '#' key. It shows panel 36 for 30 unless `fireLevel` is 3.
        if (keyCode == 35 && GameState2.fireLevel != 3) {
            InfoPanel.showId(36);
            InfoPanel.setTimer(30);
        }
        if (GameState2.mode != 1) {
            currentPlayer().handleInput(keyCode);
        }
    }

    /**
     * As in `handleKey`, the event is not passed to an actor during the intro (mode 1).
     */
    public void handleEvent(int eventType) {
        if (GameState2.mode != 1) {
            currentPlayer().releaseSlot(eventType);
        }
    }

    public Actor currentPlayer() {
        return players[GameEngine.getSide()];
    }

    public final void render(Graphics graphics) {
        // In modes 3, 4 and 5, drawing stops once the step is past 0 and more than one call has
        // been spent in it, so the result panel's last frame stays on screen.
        if ((GameState2.mode == 3 || GameState2.mode == 5 || GameState2.mode == 4) && GameEngine.counters[0] > 0 && GameEngine.counters[1] > 1) {
            return;
        }

        // Later calls draw over earlier ones, so the countdown box covers sprites and panels, and
        // the timer is drawn last.
        Hud.paintBar(graphics);

        SpriteManager.paint(graphics);

        InfoPanel.paint(graphics);

        if (GameState2.mode == 6) {
            // The clip limits drawing to the box; the black fill and white glyph use anchor 20,
            // which is TOP plus LEFT.
            graphics.setClip(countdownBox.left, countdownBox.top, countdownBox.width, countdownBox.height);
            graphics.setColor(0);
            graphics.fillRect(countdownBox.left, countdownBox.top, countdownBox.width, countdownBox.height);
            graphics.setFont(font);
            graphics.setColor(16777215);
            graphics.drawChar(countdownChar, countdownBox.left + 2, countdownBox.top + 1, 20);
        }

        Hud.paintTimer(graphics);
    }

    @Override
    public final void commandAction(Command cmd, Displayable display) {
        // Pause shows a load bar, detaches the commands so Pause cannot fire twice, commits the
        // game state, and requests the next screen.
        if (cmd == commands[0]) {
            Game.startLoadBar(false, 7);
            Game.advanceLoadBar(true);
            removeCommands();
            BufferUtil.commitState();
            Game.requestAdvance();
        }
    }

    public void addCommands() {
        for (int i = 0; i < commandCount; i++) {
            AppController.canvas.addCommand(commands[i]);
        }
        // Registering this screen as listener routes command presses to `commandAction`.
        AppController.canvas.setCommandListener(this);
    }

    public void removeCommands() {
        for (int i = 0; i < commandCount; i++) {
            if (commands[i] != null) {
                AppController.canvas.removeCommand(commands[i]);
            }
        }
        // Null entries are skipped, and clearing the listener stops `commandAction` from receiving
        // any further presses.
        AppController.canvas.setCommandListener(null);
    }
}
