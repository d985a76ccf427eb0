/**
 * The brain of an actor the player does not control (Actor.update calls advance() every frame for
 * all but the controlled one). It presses the keys a player would (directions of
 * GameEngine.directionIndex, 42 pass, 53 shoot or block, 48 steal) and runs to actor.limits,
 * where PlayerController.applyPhysics stops it. Modes set by the play: 0 pass thrown, 1 caught,
 * 2 steal, 3 shot or block, 4 loose ball taken, 5 basket, 6 inbound taken, 7 control switched.
 */
public class Motion {
    public int remaining;   // frames to the next decision
    public int elapsed;     // frames since the mode was set
    public byte mode;
    public Actor actor;
    private int hold;       // frames the keys are left alone after a command
    private int role;       // last decision: 1 carry, 2 get open, 3 defend, 4 chase, 5 rebound, 6 inbound

    public void register(Actor actor) {
        this.actor = actor;
        clear();
    }

    public void clear() {
        mode = 0;
        remaining = 0;
        elapsed = 0;
        hold = 0;
        role = 0;
        if (actor != null) {
            actor.bounded = false;
        }
    }

    /** A catch, a steal or a pick-up gives a short reaction delay; a pass is let follow through. */
    public void setMode(byte mode) {
        this.mode = mode;
        elapsed = 0;
        // A catch, steal, pick-up or inbound delays the next decision by 6 frames.
        remaining = mode == 1 || mode == 2 || mode == 4 || mode == 6 ? 6 : 0;
        if (mode == 0) {
            // max keeps a longer hold that is already running from an earlier press.
            hold = Math.max(hold, 6);
        }
    }

    public void advance() {
        // This is counted before the early returns, so elapsed grows while the actor waits too.
        elapsed++;
        Actor a = actor;
        // Only a computer player runs to a point, so the one the user holds drops its point.
        GameScreen.players[GameEngine.getSide()].bounded = false;
        // && binds tighter than ||, so this returns when ready is set or when the mode is neither
        // 0 nor 2.
        if (GameEngine.ready || GameState2.mode != 0 && GameState2.mode != 2) {
            return;
        }
        if (hold > 0) {
            hold--;
            return;
        }
        // Keys are left alone while a script locks the sprite or the actor is in the air.
        if (a.isSpriteLocked() || a.getPosition(1) > 0) {
            return;
        }
        int sel = GameEngine.selectedSlot;
        Actor c = sel < 0 ? null : GameScreen.players[sel];
        boolean defence = c != null && c.getFacing() != a.getFacing();
        // A shot is answered at once: the block must start within 6 frames of the shooter's stamp
        // (opcode 6166) for RaceController.findNearbyTarget to count it. A roll each of those
        // frames: about one shot in two is answered.
        int t = c == null ? -1 : GameEngine.frameCounter - c.getSpriteFrame();
        if (defence && GameState2.mode == 0 && (c.isAttacking() || c.sprite.scriptId == 81)
                && t >= 0 && t <= 5 && a.squaredDistanceTo(sel) <= 4194304
                && GameEngine.randomByte() < 32) {
            press(53, 24);
            return;
        }
        // A new decision comes every randomRange(6, 12) frames. If it pressed a key, steering
        // waits until the hold runs out.
        if (--remaining <= 0) {
            remaining = GameEngine.randomRange(6, 12);
            decide(a, sel, c, defence);
            if (hold > 0) {
                return;
            }
        }
        // The chase target is refreshed every frame, since the ball keeps moving.
        if (role == 4) {
            go(RaceController.getPosition(0), RaceController.getPosition(2));
        }
        steer(a);
    }

    private void decide(Actor a, int sel, Actor c, boolean defence) {
        int side = a.getSide();
        int team = a.getFacing();
        // The x of the basket this team attacks, matching in() and defend().
        int g = team != 0 ? 11584 : -11008;
        int r = GameEngine.randomByte();
        if (GameState2.mode == 2) {
            // Inbound: the phase actor takes the ball and passes it in, its teammate waits in the
            // backcourt, the other team picks up its men.
            int ph = GameEngine.phase;
            // ph >> 1 is compared with getFacing(), so it is the team of slot ph. With ph below 0,
            // it is the team other than GameEngine.facing.
            int off = ph >= 0 ? ph >> 1 : (GameEngine.facing ^ 1) & 1;
            if (side == ph) {
                // The role must be set before go(), because go() reads it to skip the court clamp.
                role(6);
                if (!a.isSelected()) {
                    go(RaceController.getPosition(0), RaceController.getPosition(2));
                } else if (GameEngine.hardMode || elapsed > 24 && r < 96) {
                    press(42, 12);
                } else {
                    stop(a);
                }
            } else if (team == off) {
                if (role(2)) {
                    // This is set only when the role starts. -g * 5 / 8 is in the backcourt, for
                    // example -7240 for g = 11584.
                    go(-g * 5 / 8, GameEngine.randomRange(-3000, 3000));
                }
            } else {
                defend(side ^ 2, team);
            }
        } else if (sel == side) {
            if (role(1)) {
                a.clearReloading();
                a.bounded = false;
            }
            int s = a.bestMoveScore();
            // 16777216 is 4096 squared.
            boolean near = a.squaredDistanceToBase() <= 16777216;
            // shotClock is in milliseconds, so with under 4 seconds left the carrier always
            // shoots.
            if (s >= 218 || near && (s >= 96 || r < 64) || s >= 140 && r < 40 || GameState2.shotClock < 4000) {
                press(53, 30);
            } else if (elapsed > 12 && GameScreen.players[side ^ 1].bestMoveScore() > s + 40 && r < 128) {
                press(42, 12);
            } else if (!a.bounded) {
                go(in(g, GameEngine.randomRange(1200, 3200)), GameEngine.randomRange(-2400, 2400));
            }
        } else if (c != null && !defence) {
            // Get open: a frontcourt spot across from the carrier, now and then a new one.
            if (role(2) || !a.bounded && r < 40) {
                int z = GameEngine.randomRange(1200, 5600);
                // The spot's z is on the side opposite the carrier's.
                go(in(g, GameEngine.randomRange(2000, 7000)), c.getPosition(2) > 0 ? -z : z);
            }
        } else if (c != null) {
            int h = c.headingTo(side);
            // 6250000 is 2500 squared.
            if (a.squaredDistToTarget() <= 6250000 && (h <= 2 || h >= 6) && r < 48) {
                press(48, 16);
            } else {
                defend(side ^ 2, team);
            }
        } else if (RaceController.state == 1) {
            role(4);
        } else if (RaceController.state == 3) {
            if (role(5)) {
                int t = GameScreen.players[RaceController.selectedIndex].getFacing();
                go(in(t != 0 ? 11584 : -11008, GameEngine.randomRange(1000, 3000)),
                        GameEngine.randomRange(-2400, 2400));
            }
        } else if (RaceController.state == 2 && RaceController.activeCar != side
                && team != GameEngine.facing) {
            defend(side ^ 2, team);
        } else {
            role(0);
            stop(a);
        }
    }

    /** Stand between the man and the basket he attacks, 3/16 of the way, and close up to a
     *  ball carrier, but not to an inbounder: a pass thrown past a defender at arm's length is
     *  often intercepted (RaceController state 2). */
    private void defend(int man, int team) {
        role(3);
        Actor m = GameScreen.players[man];
        int x = m.getPosition(0);
        int z = m.getPosition(2);
        // For example, a team 0 defender on a man at x 2000 gets (11584 - 2000) * 3 / 16 = 1797,
        // cut to 1400 when that man holds the ball in play.
        int d = ((team != 0 ? -11008 : 11584) - x) * 3 / 16;
        if (m.isSelected() && GameState2.mode == 0) {
            d = Math.max(-1400, Math.min(1400, d));
        }
        // This moves z 3/16 of the way toward the centre line.
        go(x + d, z - z * 3 / 16);
    }

    /** Press the direction toward limits, or let it go there. */
    private void steer(Actor a) {
        if (!a.bounded) {
            return;
        }
        int dx = a.limits.x - a.getPosition(0);
        int dz = a.limits.y - a.getPosition(2);
        // Within 256 units (65536 = 256²) the actor stops.
        if (dx * dx + dz * dz <= 65536) {
            stop(a);
            return;
        }
        short dir = a.computeDirection(a.limits.x, a.limits.y, false);
        // A direction is pressed only when it changes, and not while a turn is delayed.
        if (dir != a.getQueuedSlot() && !a.isTurnDelayed()) {
            a.handleInput(GameEngine.directionIndex[dir]);
        }
    }

    private void stop(Actor a) {
        a.bounded = false;
        int q = a.getQueuedSlot();
        // Only queued slots 0 to 7 index directionIndex.
        if (q >= 0 && q < 8) {
            a.releaseSlot(GameEngine.directionIndex[q]);
        }
    }

    private void press(int key, int frames) {
        // Clearing bounded stops steer from overriding the key just pressed.
        actor.bounded = false;
        hold = frames;
        actor.handleInput(key);
    }

    /** Run to (x, z), kept on the court but for the inbounder. */
    private void go(int x, int z) {
        if (role != 6) {
            x = Math.max(-11776, Math.min(11776, x));
            z = Math.max(-6144, Math.min(6144, z));
        }
        actor.limits.setPosition(x, z);
        actor.bounded = true;
    }

    private boolean role(int r) {
        // True only when the role changes, so each role's one-off setup runs once.
        boolean changed = role != r;
        role = r;
        return changed;
    }

    /** The point d in from the basket at x g, toward the centre line. */
    private static int in(int g, int d) {
        // For example, in(-11008, 2000) = -9008 and in(11584, 2000) = 9584.
        return g < 0 ? g + d : g - d;
    }
}
