/**
 * Drives one participant per side: it maps input codes and commands onto its PlayerController's
 * script, facing and locked action (lastAction, -1 when none), queues turns with a short delay,
 * scores its own position, and places itself for moves. begin must run first because it sets up
 * the sprite and registers the Motion. Each frame, update ticks the turn delay and cooldown,
 * advances the motion of inactive sides and refreshes the sprite. State is shared through static
 * GameEngine fields (frameCounter, selectedSlot, facing, playerSide) and through
 * GameScreen.players, which methods index by side to reach partners and opponents.
 */
public class Actor {
    public byte side;
    /**
     * Team half, set to side >> 1 in begin, so sides 0 and 1 get 0 and sides 2 and 3 get 1. It
     * picks which end of the x axis is this actor's base, exit and forward direction.
     */
    private byte facing;
    public PlayerController sprite = null;
    public Motion motion;

    private int turnFrame;       // GameEngine.frameCounter when pendingDir was last set
    private short pendingDir;    // queued direction slot, -1 none
    private short prevDir;       // direction replaced when a turn delay starts
    /**
     * Set to 2 by queueDirection and counted down once per update while GameEngine.ready is false.
     */
    private short turnDelay;     // frames left in the current turn delay
    /**
     * Set only by command 53 when no impulse is chosen, to true when canMoveForward fails; while
     * true, computeScore multiplies by 217/256 instead of 256/256.
     */
    private boolean reloading;
    /**
     * -1 means no cached score; any other value is returned by computeScore unchanged until
     * updateCache(false) or invalidateCache clears it.
     */
    private int cachedScore;
    private short straightCount;
    private short turnCount;
    /**
     * 0 after resetCounters, 1 after advanceStraight, 2 after advanceTurn.
     */
    private short stateKind;
    /**
     * Frame stored by stampLastFrame; command 53 flips its aim when this lies within the last 6
     * frames.
     */
    private int lastFrame;
    private boolean paused = false;
    /**
     * Set to 20 by claimTurn; when update counts it down to zero, the locked direction is
     * released.
     */
    public int cooldown;
    public Point limits = new Point();
    public boolean bounded = false;

    /**
     * Raised by finishMove and cleared only by resetEndRequested; shared by every Actor.
     */
    public static boolean endRequested = false;

    public Actor() {
        // Both helpers exist from construction, so begin and reset can call them without
        // allocating.
        sprite = new PlayerController();
        motion = new Motion();
    }

    /** Clears the end-requested flag. */
    public static final void resetEndRequested() {
	    endRequested = false;
    }

    /** Initialize the player on a lane and set up its sprite. */
    public boolean begin(byte side) {
        this.side = side;
        // Example: side 3 gives facing 1, side 1 gives facing 0.
        this.facing = (byte) (side >> 1);

        cooldown = 0;

        if (GameState2.slot0 == null) {
        }
        // No turn is queued, so the next direction in queueDirection is stored rather than
        // buffered.
        pendingDir = -1;
        if (sprite == null) {
        }
        // A failed sprite setup returns false before the motion is registered or the counters are
        // reset.
        if (!sprite.setup(this.side, 1)) {
            return false;
        }
        refreshAnimation();
        if (motion == null) {
        }
        // Registration happens after the first script is set, so the motion starts from a prepared
        // sprite.
        motion.register(this);
        // Clears any cached score and the sprite's pending effect.
        updateCache(false);
        resetCounters();
        lastFrame = 0;
        paused = false;
        System.gc();
        return true;
    }

    /** Restore the player to its initial state on its current lane -- visuals and
     *  motion only, without reloading resources. */
    public void reset() {
        // Keeps side and facing and does not call sprite.setup or motion.register, so begin must
        // have succeeded earlier.
        sprite.resetState();
        motion.clear();
        updateCache(false);
        resetCounters();
        lastFrame = 0;
        paused = false;
        refreshAnimation();
        System.gc();
    }

    /** Set the sprite to its first frame for the facing direction. */
    public void refreshAnimation() {
        // Facing 1 starts on script 14 and facing 0 on script 18.
        int anim = facing != 0 ? 14 : 18;
        sprite.setScript(anim);
        sprite.update();
        sprite.resetForKind();
    }

    /** Frame update -- release expired input locks, tick the cooldown and refresh
     *  the sprite (non-active lanes just advance their motion). */
    public void update() {
        // While GameEngine.ready is set, nothing advances, including the turn delay and cooldown.
        if (GameEngine.ready) {
            return;
        }
        if (turnDelay != 0) {
            turnDelay--;
        }
        // Inactive sides only advance their motion; the active side runs the cooldown instead.
        if (side != GameEngine.getSide()) {
            motion.advance();
        } else {
            // Short-circuit order matters: the cooldown drops only when nonzero, and the release
            // fires only on the frame it reaches zero, with the sprite free and a direction
            // locked. lastAction % 8 is turned into a direction code so that releaseSlot can map
            // it back.
            if (cooldown != 0 && --cooldown == 0 &&
                    !sprite.stunned && sprite.lastAction != -1) {
                releaseSlot(GameEngine.directionIndex[sprite.lastAction % 8]);
            }
        }
        sprite.update();
        // Drops the cached score while some other player is selected.
        invalidateCache();
    }

    /** If the given slot's direction is still the locked one, unlock it and
     *  restore the idle sprite. */
    public void releaseSlot(int slot) {
        if (GameEngine.ready) {
            return;
        }
        int dir = slot;
        if (sprite.stunned) {
            return;
        }
        short idx = -1;
        // There is no break, so if a code appears twice the last matching index wins;
        // handleInput's lookup behaves the same way.
        for (short k = 0; k < GameEngine.directionIndex.length; k++) {
            if (dir == GameEngine.directionIndex[k]) {
                idx = k;
            }
        }
        // Unlocks only when the released code maps to the action still locked; a stale release of
        // an older direction does nothing.
        if (idx != -1 && sprite.lastAction != -1 && idx == sprite.lastAction) {
            sprite.lastAction = -1;
            short k = (short) (idx % 8);
            // The idle script comes from spriteX, offset by 8 for the selected player.
            sprite.setScript(GameEngine.spriteX[k + (isSelected() ? 8 : 0)]);
        }
    }

    /** Handle an input code: codes 256-1280 set the sprite directly, direction
     *  codes queue a turn, anything else goes to handleCommand. */
    public void handleInput(int input) {
        if (GameEngine.ready) {
            return;
        }
        int key = input;
        if (sprite.stunned) {
            return;
        }
        // The high byte picks the case and the low nibble is the new facing. Example: 0x305 (773)
        // gives case 768, facing 5 and script 65, while 0x302 gives script 64. Case 512 changes
        // only the script and leaves facing and the lock alone.
        if (key >= 256 && key <= 1280) {
            switch (key & 0xff00) {
                case 256:
                    sprite.facing = (short) (key & 0xf);
                    sprite.lastAction = -1;
                    sprite.setScript(GameEngine.spriteX[sprite.facing]);
                    break;
                case 512:
                    sprite.setScript(GameEngine.spriteHeights[sprite.facing]);
                    break;
                case 768:
                    sprite.facing = (short) (key & 0xf);
                    sprite.lastAction = -1;
                    sprite.setScript((key & 0xf) == 2 ? 64 : 65);
                    break;
                case 1024:
                    sprite.facing = (short) (key & 0xf);
                    sprite.lastAction = -1;
                    sprite.setScript(GameEngine.spriteX[sprite.facing + 8]);
                    break;
                case 1280:
                    sprite.facing = (short) (key & 0xf);
                    sprite.lastAction = -1;
                    sprite.setScript(GameEngine.spriteHeights[sprite.facing + 8]);
                    break;
            }
            return;
        } else {
            // Codes outside 256-1280 are looked up as direction codes; a miss falls through to
            // handleCommand.
            short idx = -1;
            for (short k = 0; k < GameEngine.directionIndex.length; k++) {
                if (key == GameEngine.directionIndex[k]) {
                    idx = k;
                }
            }
            if (idx != -1) {
                // Queued before facing changes, because queueDirection compares against the
                // previously pending slot.
                queueDirection(idx);
                // Slots 0 and 4 become diagonals on the current half. Example: idx 0 with facing 2
                // gives 1, and with facing 6 gives 7.
                if (idx == 0) {
                    sprite.facing = (short) (sprite.facing < 4 ? 1 : 7);
                } else if (idx == 4) {
                    sprite.facing = (short) (sprite.facing < 4 ? 3 : 5);
                } else {
                    sprite.facing = idx;
                }
                // The script restarts only when the locked direction changes, so repeating the
                // same direction does not restart its animation.
                if (sprite.lastAction == -1 || idx != sprite.lastAction) {
                    sprite.lastAction = idx;
                    sprite.setScript(GameEngine.spriteFrames[idx + (isSelected() ? 8 : 0)]);
                }
            } else {
                handleCommand(key);
            }
        }
    }

    /** Handle a command key (codes 35, 42, 48 and 53) that is not a direction. */
    public void handleCommand(int input) {
        // Commands 42, 53 and 35 take this branch when this actor's facing equals
        // GameEngine.facing; otherwise 48, 53 and 42 take the branches below.
        if (facing == GameEngine.facing) {
            if (input == 42) {
                if (GameState2.mode == 2 && GameEngine.getSide() == this.side) {
                    GameEngine.hardMode = true;
                } else if (isSelected()) {
                    // The selected player turns toward its partner, side ^ 1, and unlocks.
                    short dir = directionTo(this.side ^ 1, true);
                    sprite.setScript(GameEngine.spriteY[dir]);
                    sprite.lastAction = -1;
                    sprite.facing = dir;
                } else if (GameEngine.selectedSlot == -1 && RaceController.state != 2) {
                    // Only when no one is selected, RaceController.state is not 2 and the frame is
                    // stalled: the side from GameEngine.getOppositeSide claims the turn, this
                    // actor's motion switches to mode 7, and the frame mark is saved.
                    if (GameEngine.isFrameStalled()) {
                        GameScreen.players[GameEngine.getOppositeSide()].claimTurn();
                        setMotionMode(7);
                        GameEngine.saveFrameMark();
                    }
                }
            } else if (input == 53) {
                if (GameState2.mode == 2 && GameEngine.getSide() == this.side) {
                    GameEngine.hardMode = true;
                } else if (isSelected()) {
                    boolean inRange =
							(squaredDistanceToBase() <= 16777216 );
                    int impulse = 0;
					// Out of range, the slot defaults to 2 for facing 0 or 6 for facing 1, but
					// impulse stays 0, so this slot goes unused.
					short dirSlot = (short) (facing == 0 ? 2 : 6);
                    if (inRange) {
                        boolean rival = false;
						if (lastFrame + 6 > GameEngine.frameCounter) {
                            rival = true;
                        }
                        Point point = getPathInfo(false);
                        // A path x below 14 on facing 0, or above 214 on facing 1, also flips the
                        // aim.
                        if (facing == 0 && point.x < 14 || facing == 1 && point.x > 214) {
                            rival = true;
                        }
						int face = rival ? facing ^ 1 : facing;
                        // The lateral position picks the slot. Example with face 0: z = -3000
                        // gives 5, z = 3000 gives 7, and anything from -2133 to 2133 gives 6.
                        if (getPosition(2) < -2133) {
                            dirSlot = (short) (face != 0 ? 3 : 5);
                        } else if (getPosition(2) > 2133) {
							dirSlot = (short) (face != 0 ? 1 : 7);
                        } else {
							dirSlot = (short) (face != 0 ? 2 : 6);
                        }
                        // A flipped aim always uses impulse 1; otherwise GameEngine.randomRange(1,
                        // 2) decides.
                        impulse = rival ? 1 : GameEngine.randomRange(1, 2);
                    }
                    if (impulse != 0) {
                        sprite.facing = dirSlot;
                        sprite.lastAction = dirSlot;
                        // The impulse selects the row, so impulse 2 reads dirSlot + 8; the slot is
                        // also locked.
                        sprite.setScript(GameEngine.spriteWidths[dirSlot + (impulse - 1) * 8]);
                        reloading = false;
                    } else {
                        // Out of range, script 81 plays unlocked, and reloading records whether
                        // forward movement is blocked.
                        reloading = !canMoveForward();
                        sprite.lastAction = -1;
                        sprite.setScript(81);
                    }
                }
            } else if (input == 35 && isSelected() && GameState2.fireLevel == 3) {
                // Command 35 reaches finishMove only for the selected player at fireLevel 3 who
                // also passes canAttack.
                if (canAttack()) {
					finishMove();
				}
            }
        } else if (input == 48) {
            short slot = getSlot();
            if (GameEngine.selectedSlot != -1) {
                // With a selected player, the facing points at it; otherwise the current slot is
                // kept.
                slot = directionTo(GameEngine.selectedSlot, true);
            }
            // Reduced modulo 8 because it becomes both the locked action and the facing.
            short s = (short) (slot % 8);
            sprite.setScript(GameEngine.animDelays[s]);
            sprite.lastAction = s;
            sprite.facing = s;
        } else if (input == 53) {
            // Like 48 but without the modulo, using spriteHeights, and it leaves the direction
            // unlocked.
            short slot = getSlot();
            if (GameEngine.selectedSlot != -1) {
                slot = directionTo(GameEngine.selectedSlot, true);
            }
            sprite.setScript(GameEngine.spriteHeights[slot]);
            sprite.lastAction = -1;
            sprite.facing = slot;
        } else if (input == 42) {
            if (this.side == GameEngine.getSide()) {
                // Only the active side acts, and in mode 2 not while GameEngine.phase equals the
                // opposite side.
                if ((GameState2.mode != 2 || GameEngine.phase != GameEngine.getOppositeSide())) {
                    if (sprite.lastAction != -1) {
                        // The partner (side ^ 1) is fed this actor's locked direction as if it
                        // were a direction input.
                        GameScreen.players[getOpponentSide()].handleInput(GameEngine.directionIndex[sprite.lastAction]);
                    }
                    // The frame mark is saved only when the claim succeeds, but mode 7 is set
                    // either way.
                    if (GameScreen.players[GameEngine.getOppositeSide()].claimTurn()) {
                        GameEngine.saveFrameMark();
                    }
                    setMotionMode(7);
                }
            }
        }
    }

    /** True when this player is the selected slot. */
    /** True while a computer player is moving to the point in limits. */
    public boolean isBounded() {
        return bounded;
    }

    public boolean isSelected() {
        return side == GameEngine.selectedSlot;
    }

    /** Unless the sprite is locked, switch to the idle sprite matching the
     *  current script and set the queued action and facing to match. */
    public void updateIdleSprite() {
        if (!sprite.stunned) {
            short script;
            int action;
            short face;
            // Maps the running script to a locked idle pose. Scripts 2, 3, 5, 6 and 7 map to 20 +
            // id with the same action and face. Scripts 8 and 9 lock action 0 with face 1 or 7,
            // and 10 and 11 lock action 4 with face 3 or 5. Example: scriptId 9 gives script 29,
            // action 0, face 7. Anything else, including 0, 1 and 4, unlocks and uses the spriteX
            // idle pose offset by 8.
            switch (sprite.scriptId) {
                default: {
                    script = GameEngine.spriteX[sprite.facing % 8 + 8];
                    action = -1;
                    face = (short) (sprite.facing % 8);
                    break;
                }
                case 2: {
                    script = 22;
                    action = 2;
                    face = 2;
                    break;
                }
                case 3: {
                    script = 23;
                    action = 3;
                    face = 3;
                    break;
                }
                case 5: {
                    script = 25;
                    action = 5;
                    face = 5;
                    break;
                }
                case 6: {
                    script = 26;
                    action = 6;
                    face = 6;
                    break;
                }
                case 7: {
                    script = 27;
                    action = 7;
                    face = 7;
                    break;
                }
                case 8: {
                    script = 28;
                    action = 0;
                    face = 1;
                    break;
                }
                case 9: {
                    script = 29;
                    action = 0;
                    face = 7;
                    break;
                }
                case 10: {
                    script = 30;
                    action = 4;
                    face = 3;
                    break;
                } case 11: {
                    script = 31;
                    action = 4;
                    face = 5;
                    break;
                }
            }
            sprite.setScript(script);
            sprite.lastAction = (short) action;
            sprite.facing = face;
        }
    }

    /** Make this player the active side, starting the cooldown if a direction
     *  is locked. Returns false if it already is the active side. */
    public boolean claimTurn() {
        if (GameEngine.getSide() == side) {
            return false;
        }
        // With a direction locked, update releases it after 20 frames as the active side.
        if (!sprite.stunned && sprite.lastAction != -1) {
            cooldown = 20;
        }
        GameEngine.playerSide = side;
        return true;
    }

    public short directionTo(int target, boolean z) {
        // Uses the target's x (axis 0) and lateral (axis 2) coordinates and passes the flag
        // through.
        return computeDirection(GameScreen.players[target].getPosition(0), GameScreen.players[target].getPosition(2), z);
    }

    public short headingTo(int target) {
        // Adding 8 keeps the result non-negative. Example: direction 1 while facing slot 6 gives
        // (1 + 8 - 6) % 8 = 3.
        return (short) ((directionTo(target, false) + 8 - getSlot()) % 8);
    }

    public short directionToExit(boolean z) {
        // The exit point is x 11584 for facing 1 or -11008 for facing 0, always at lateral 0.
        return computeDirection(facing != 0 ? 11584 : -11008, 0, z);
    }

    public short computeDirection(int x, int y, boolean z) {
        // Measures from this actor's own coordinates, read from sprite.velocity as getPosition
        // does.
        return GameEngine.directionBetween(sprite.velocity[0], sprite.velocity[2], x, y, z);
    }

    public void resetToIdle() {
        reloading = false;
        sprite.setScript(GameEngine.spriteX[sprite.facing]);
        // Unlike releaseSlot, this leaves slot 0 as the locked action rather than -1.
        sprite.lastAction = 0;
    }

    public int bestMoveScore() {
        // The out-of-bounds test chooses computeScore's branch: speed and distance-based scaling
        // when true, attack otherwise.
        return computeScore(GameEngine.isOutOfBounds(getPosition(0), getPosition(2), facing));
    }

    public int computeScore(boolean z) {
        // A cached value wins even when the flag differs from the one it was computed with.
        if (cachedScore != -1) {
            return cachedScore;
        }
        // A player past the centre line into the other half scores 2.
        if (facing == 0 && getPosition(0) > 0 || facing == 1 && getPosition(0) < 0) {
            return 2;
        }
        // Fixed point with 256 meaning 1.0; each >> 16 removes the scale of two multiplied
        // factors.
        int base = 256;
        int distSq = squaredDistanceToBase();
        int table = GameEngine.lookupTable(distSq);
        int scale;
        if (distSq < 16777216) {
            scale = 217;
        } else {
            if (!z) {
                scale = 217;
            } else {
                // The table value is clamped to 6912-11008, giving 192, capped to 179, at the low
                // end and (79104 - 77056) / 160 = 12 at the high end.
                scale = (79104 - 7 * Math.max(Math.min(table, 11008), 6912)) / 160;
                if (scale > 179) {
                    scale = 179;
                }
            }
        }
        int stat = z ? scaledSpeed() : scaledAttack();
        // The two players on the other team (side ^ 2 and side ^ 3) each halve the score when
        // close.
        int factorA = distanceFactor(side ^ 2);
        int factorB = distanceFactor(side ^ 3);
        boolean near = squaredDistanceToBase() <= 16777216;
        int bonus = 256;
        if (near && GameState2.getSlot(side).lives == 1) {
            // Near base with one life left, the bonus becomes 256 * 307 >> 8 = 307, about 1.2.
            bonus = bonus * 307 >> 8;
        }
        // Trace with scale 217, stat 256, both factors 256, bonus 256 and forward free:
        // 256*217*256>>16 = 217, 217*256*256>>16 = 217, then 217*256*256>>16 = 217.
        int result = ((base * scale * stat >> 16) * factorA * factorB >> 16) * bonus * (!reloading && canMoveForward() ? 256 : 217) >> 16;
        // For the active side, results from 182 to 217 are raised to 218, so the 217 above becomes
        // 218.
        if (side == GameEngine.getSide() && result >= 182 && result < 218) {
            result = 218;
        }
        return result;
    }

    public int distanceFactor(int target) {
        Actor other = GameScreen.players[target];
        int base = 256;
        int dx = other.getPosition(0) - sprite.velocity[0];
        int dy = other.getPosition(2) - sprite.velocity[2];
        int dist = dx * dx + dy * dy;
        // Opponents count as close within 1792 units, other players within 2816; close returns 128
        // instead of 256.
        int limit = other.isOpponent() ? 1792 : 2816;
        if (dist > limit * limit) {
            return base;
        }
        return base - 128;
    }

    public int squaredDistToTarget() {
        int unusedA = 0;
        int unusedB = 0;
        int targetX;
        int targetY;
        // With no one selected, the target is RaceController's position; otherwise it is the
        // selected player.
        if (GameEngine.selectedSlot == -1) {
            targetX = RaceController.getPosition(0);
            targetY = RaceController.getPosition(2);
        } else {
            targetX = GameScreen.players[GameEngine.selectedSlot].getPosition(0);
            targetY = GameScreen.players[GameEngine.selectedSlot].getPosition(2);
        }
        int dx = targetX - getPosition(0);
        int dy = targetY - getPosition(2);
        return dx * dx + dy * dy;
    }

    public int squaredDistanceTo(int target) {
        // Indexes outside 0-3 return 0, the same as a player on the same spot.
        if (target >= 0 && target < 4) {
            Actor other = GameScreen.players[target];
            int dx = other.getPosition(0) - getPosition(0);
            int dy = other.getPosition(2) - getPosition(2);
            return dx * dx + dy * dy;
        }
        return 0;
    }

    public int squaredDistanceToBase() {
        // The base sits at x 10560 for facing 1 or -10560 for facing 0, lateral 0.
        int dx = getPosition(0) - (facing != 0 ? 10560 : -10560);
        int dy = getPosition(2) - 0;
        return dx * dx + dy * dy;
    }

    /** Remaining motion time, or -1 for the active side. */
    public int remainingTime() {
        if (side == GameEngine.getSide()) {
            return -1;
        }
        return motion.remaining;
    }

    public int scaledHealth() {
        // The stat is multiplied by the difficulty scale and divided by 100. Example: stage 50 at
        // scale 256 gives 128.
        return GameState2.getSlot(side).stage * difficultyScale() / 100;
    }

    public int scaledArmor() {
        return GameState2.getSlot(side).row * difficultyScale() / 100;
    }

    public int scaledAttack() {
        return GameState2.getSlot(side).column * difficultyScale() / 100;
    }

    public int scaledSpeed() {
        return GameState2.getSlot(side).type * difficultyScale() / 100;
    }

    public int difficultyScale() {
        // Difficulty 0 favours facing 0 (307 against 205), difficulty 2 favours facing 1 (359
        // against 256), and any other value gives 256.
        switch (GameState.difficulty) {
            case 0:
                return facing != 0 ? 205 : 307;
            case 1:
                return facing != 0 ? 256 : 256;
            case 2:
                return facing != 0 ? 359 : 256;
        }
        return 256;
    }

    /** Place the sprite for the given move; move 3 also takes over the
     *  selected slot. */
    public void applyMove(short s) {
        // Every move clears vertical velocity and acceleration; move 0 does nothing more.
        sprite.setVelocityAxis(1, 0);
        sprite.acceleration[1] = 0;
        if (s != 0) {
            if (s == 3) {
                // Move 3 restores facing and coordinates from GameState2 values 1, 0 and 2, and
                // restores the selection from GameEngine.lastSelected.
                sprite.facing = (short) GameState2.getValue(side, 1);
                GameEngine.selectedSlot = GameEngine.lastSelected;
                GameEngine.facing = (byte) (GameEngine.selectedSlot >> 1);
                if (GameEngine.selectedSlot == side) {
                    sprite.setScript(GameEngine.spriteX[sprite.facing + 8]);
                    GameEngine.facing = (byte) (side >> 1);
                } else {
                    sprite.setScript(GameEngine.spriteX[sprite.facing]);
                }
                sprite.setVelocityAxis(0, GameState2.getValue(side, 0));
                sprite.setVelocityAxis(2, GameState2.getValue(side, 2));
            } else {
                sprite.setScript(GameEngine.spriteX[sprite.facing + (isSelected() ? 8 : 0)]);
                if (isSelected()) {
                    // The selected player goes to x ±12408 (sign set by facing) and lateral -6200,
                    // and a teammate of GameEngine.facing goes to ±4700 on lateral 0.
                    sprite.setVelocityAxis(0, facing != 0 ? -12408 : 12408);
                    sprite.setVelocityAxis(2, -6200);
                } else if (facing == GameEngine.facing) {
                    sprite.setVelocityAxis(0, facing != 0 ? -4700 : 4700);
                    sprite.setVelocityAxis(2, 0);
                } else {
                    // side ^ 1 is zero only for side 1, so side 1 lands on lateral 3200 and every
                    // other side on -3200.
                    if ((side ^ 1) != 0) {
                        sprite.setVelocityAxis(0, facing != 0 ? 6016 : -6016);
                        sprite.setVelocityAxis(2, -3200);
                    } else {
                        sprite.setVelocityAxis(0, facing != 0 ? 6016 : -6016);
                        sprite.setVelocityAxis(2, 3200);
                    }
                }
            }
        }
    }

    /** True when the player is inside the field bounds. */
    public boolean isInsideBounds() {
        // All four bounds are inclusive: x within ±12032 and lateral within ±6400.
        if (getPosition(0) >= -12032 && getPosition(0) <= 12032 && getPosition(2) >= -6400 && getPosition(2) <= 6400) {
            return true;
        }
        return false;
    }

    /** Queue a direction; two close directions in quick succession start a
     *  short turn delay instead. */
    private void queueDirection(short slot) {
        // A turn delay starts only if every test passes: same team as GameEngine.facing, a pending
        // slot, and a queue no older than 8 frames.
        boolean buffer = true;
        if (facing != GameEngine.facing) {
            buffer = false;
        }
        if (buffer && pendingDir == -1) {
            buffer = false;
        }
        if (buffer && GameEngine.frameCounter - turnFrame > 8) {
            buffer = false;
        }
        if (buffer) {
            short minDir = slot > pendingDir ? pendingDir : slot;
            // Keeps buffering only when the slots differ by 3, 4 or 5. Example: 1 and 5 give (4 +
            // 5) % 8 = 1, kept; 1 and 2 give 6, dropped.
            if ((short) (((slot > pendingDir ? slot : pendingDir) - minDir + 5) % 8) > 2) {
                buffer = false;
            }
        }
        if (buffer) {
            int dy = 0 - getPosition(2);
            // dx is the distance to the exit point along x and dy the lateral offset; the earlier
            // check keeps pendingDir from being -1 when it indexes zones.
            int dx = facing != 0 ? 11584 - getPosition(0) : getPosition(0) - -11008;
            boolean[] zones = new boolean[]{false, false, false, false, false, false, false, false};
            // Slots 2 and 6 block when the x distance dominates, otherwise 0 and 4; positive dy
            // (lateral below 0) blocks 1 and 5, otherwise 3 and 7.
            if (dx > Math.abs(dy)) {
                zones[2] = true;
                zones[6] = true;
            } else {
                zones[0] = true;
                zones[4] = true;
            }
            if (dy > 0) {
                zones[1] = true;
                zones[5] = true;
            } else {
                zones[3] = true;
                zones[7] = true;
            }
            if (zones[slot] || zones[pendingDir]) {
                buffer = false;
            }
        }
        if (buffer) {
            // The delay replaces the queue, and prevDir remembers the displaced slot for
            // getPrevDir.
            turnDelay = 2;
            prevDir = pendingDir;
            pendingDir = -1;
        } else {
            turnFrame = GameEngine.frameCounter;
            pendingDir = slot;
        }
    }

    public void updateCache(boolean flag) {
        if (!flag) {
            cachedScore = -1;
        } else {
            // If a score is already cached, bestMoveScore returns it, so clear first to force a
            // fresh value.
            cachedScore = bestMoveScore();
        }
        sprite.setPendingEffect(flag);
    }

    public boolean canMoveForward() {
        // The lateral thresholds are the same ±2133 that command 53 and finishMove use.
        boolean west = getPosition(2) < -2133;
        boolean east = getPosition(2) > 2133;
        boolean[] zones = new boolean[]{false, false, false, false, false, false, false, false};
        if (facing == 0) {
            zones[1] = true;
            zones[2] = true;
            zones[3] = true;
        } else {
            zones[5] = true;
            zones[6] = true;
            zones[7] = true;
        }
        if (west) {
            zones[1] = true;
            zones[7] = true;
        }
        if (east) {
            zones[3] = true;
            zones[5] = true;
        }
        // sprite.facing must be 0-7 here to index zones. Example: facing 0 at lateral -3000 blocks
        // 1, 2, 3 and 7, so sprite facing 0 returns true.
        return !zones[sprite.facing];
    }

    private void invalidateCache() {
        // Cleared only while a player other than this one is selected.
        if (cachedScore != -1 && GameEngine.selectedSlot != -1 && GameEngine.selectedSlot != side) {
            updateCache(false);
        }
    }

    public boolean isOpponent() {
        return side != GameEngine.getSide();
    }

    public void resetCounters() {
        straightCount = 0;
        turnCount = 0;
        stateKind = 0;
    }

    public void advanceStraight() {
        straightCount++;
        turnCount = 0;
        stateKind = 1;
    }

    public void advanceTurn() {
        turnCount++;
        straightCount = 0;
        stateKind = 2;
    }

    public void stampLastFrame() {
        lastFrame = GameEngine.frameCounter;
    }

    public boolean isAttacking() {
        // Scripts 72 to 80 inclusive count as attacking.
        if (sprite.scriptId >= 72 && sprite.scriptId <= 80) {
            return true;
        }
        return false;
    }

    public int getPosition(int axis) {
        // Axis 0 is x and axis 2 is the lateral coordinate, read from sprite.velocity.
        return sprite.velocity[axis];
    }

    public byte getFacing() {
        return facing;
    }

    public byte getOppositeFacing() {
        return (byte) (facing ^ 1);
    }

    public byte getSide() {
        return side;
    }

    public byte getOpponentSide() {
        return (byte) (side ^ 1);
    }

    public short getQueuedSlot() {
        // -1 when no direction is locked.
        return sprite.lastAction;
    }

    public short getSlot() {
        return sprite.facing;
    }

    public int getSpriteFrame() {
        return sprite.savedLane;
    }

    public int getSpriteExtra() {
        return sprite.savedSlot;
    }

    public boolean isReloading() {
        return reloading;
    }

    public void clearReloading() {
        reloading = false;
    }

    public boolean isSpriteLocked() {
        return sprite.stunned;
    }

    public void setMotionMode(int mode) {
        motion.setMode((byte) mode);
    }

    public Point getPathInfo(boolean isOpponent) {
        return sprite.getPosition(isOpponent);
    }

    public boolean isTurnDelayed() {
        return turnDelay != 0;
    }

    public short getPrevDir() {
        return prevDir;
    }

    public int getMotionTimer() {
        return motion.elapsed;
    }

    public byte[] getStatsData() {
        return GameState2.getSlot(side).name;
    }

    public void onHookIdle() {
    }

    public short getStraightCount() {
        return straightCount;
    }

    public short getTurnCount() {
        return turnCount;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setSpriteFrame(int frame) {
        sprite.setScript(frame);
    }

    public final boolean canAttack() {
        // Requires facing 0, a mode other than 1 or 2, and being the active side.
        if (getFacing() == 1) {
            return false;
        }
        if (GameState2.mode == 2) {
            return false;
        }
        if (GameState2.mode == 1) {
            return false;
        }
        if (getSide() != GameEngine.getSide()) {
            return false;
        }
        return true;
    }

    public final void finishMove() {
		int unused = 0;
		int dirSlot;
		// Chooses the slot from the lateral position as command 53 does, without flipping.
		// Example: facing 0 at lateral 3000 gives 7 and script spriteWidths[23].
		if (getPosition(2) < -2133) {
			dirSlot = getFacing() != 0 ? 3 : 5;
		} else if (getPosition(2) > 2133) {
			dirSlot = getFacing() != 0 ? 1 : 7;
		} else {
			dirSlot = getFacing() != 0 ? 2 : 6;
		}

		sprite.facing = (short) dirSlot;
		sprite.lastAction = -1;
		sprite.setScript(GameEngine.spriteWidths[dirSlot + 16]);
		// Set last, after the pose is applied and unlocked.
		endRequested = true;
    }
}
