/**
 * Moves the view's horizontal scroll toward a target chosen each frame from where the controlled
 * actor and a second position stand. update first lets trySnap jump straight to the projected race
 * position. Otherwise it classifies both positions with regionOf, looks up a mode in stateTable
 * and passes the matching target to setTarget, then moves scroll toward that target by a bounded
 * step. The applied change is passed to SpriteManager.dispatch. initMap must run before update
 * because stateTable is only built there, and resetScroll recenters scroll and target.
 */
public class Camera {

    public static final int minOffset = Game.screenWidth - 240;
    /**
     * Half of minOffset, used as the centered scroll; with a screen width of 200, minOffset is -40
     * and this is -20.
     */
    public static final int centerOffset = minOffset / 2;
    public static byte[][] stateTable;
    public static int scroll;
    public static int targetScroll;
    /**
     * When set, the next update moves the whole remaining distance at once; update and trySnap
     * both clear it.
     */
    public static boolean snapPending;


    public static final void initMap() {
        final byte t0 = 0;
        final byte t1 = 1;
        final byte t2 = 2;
        final byte t3 = 3;
        final byte t4 = 4;

        // Scroll mode indexed by [other region][actor region]
        stateTable=new byte[][]{
            {t0,t0,t0,t0},
            {t0,t3,t1,t1},
            {t1,t1,t4,t2},
            {t2,t2,t2,t2},
        };
        System.gc();
    }

    public static final boolean resetScroll() {
        scroll = centerOffset;
        targetScroll = centerOffset;
        snapPending = false;
        System.gc();
        return true;
    }

    public static final int getScroll() {
        return scroll;
    }

    /**
     * Returns early for an unchanged target; otherwise clamps to at most 0 and then to at least
     * minOffset, with the lower bound applied last.
     */
    public static void setTarget(int target) {
        if (targetScroll == target) {
            return;
        }
        targetScroll = target;
        if (targetScroll > 0) {
            targetScroll = 0;
        }
        if (targetScroll < minOffset) {
            targetScroll = minOffset;
        }
    }

    public static void update() {
        if (trySnap()) {
            return;
        }

        final Actor actor = GameScreen.players[GameEngine.getSide()];
        // other is null when no slot is selected, and the race controller's position is then used
        // for the row.
        final Actor other = GameEngine.selectedSlot == -1 ? null : GameScreen.players[GameEngine.selectedSlot];

        final int col = regionOf(actor.getPosition(0));
        final int row = regionOf(
                other != null ? other.getPosition(0) : RaceController.getPosition(0));

        // Example: actor at 1000 (region 2) and other at -5000 (region 0) read stateTable[0][2] =
        // 0, a target of 0.
        byte flags = stateTable[row][col];
        // Mode 1, set through GameEngine.startRound, ignores the table and always centers.
        if(GameState2.mode==1){
            flags=1;
        }

        switch (flags) {
            case 0:
                setTarget(0);
                break;
            case 1:
                setTarget(centerOffset);
                break;
            case 2:
                setTarget(minOffset);
                break;
            case 3:
                setTarget(GameEngine.facing == 0 ? 0 : centerOffset);
                break;
            case 4:
                setTarget(GameEngine.facing == 0 ? centerOffset : minOffset);
                break;
        }

        final Point p = GameScreen.players[GameEngine.getSide()].getPathInfo(false);

        int delta = targetScroll - scroll;
        // Step limit per call: 6 normally, 12 while an end is requested or while the actor's path
        // point lies more than 4 pixels beyond either screen edge. Example: scroll -40 and target
        // 0 give delta 40, cut to 6, so scroll becomes -34.
        int maxStep = 6;

        if (snapPending) {
            snapPending = false;
        } else {
            if (Actor.endRequested) {
                maxStep = 12;
            } else if (p.x < -4 || p.x > Game.screenWidth + 4) {
                maxStep = 12;
            }

            if (delta < -maxStep) {
                delta = -maxStep;
            }
            if (delta > maxStep) {
                delta = maxStep;
            }
        }

        scroll += delta;
        SpriteManager.dispatch(delta, 0);
    }




    /**
     * Four bands with edges at -3840, 0 and 3840: below -3840 is 0, -3840 to -1 is 1, 0 to 3840
     * inclusive is 2, above is 3, matching stateTable's four rows and columns.
     */
    public static int regionOf(int pos) {
        if (pos < -240 * 16) {
            return 0;
        }
        if (pos < 0) {
            return 1;
        }
        if (pos <= 240 * 16) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns true when update must do nothing else this frame. It acts only with no selected
     * slot: a snap is wanted in race state 2 with collision enabled and the opposite side's car
     * active, or in state 3 while facing is 0.
     */
    public static boolean trySnap() {
        boolean shouldSnap = false;

        if (GameEngine.selectedSlot == -1) {
            snapPending = false;

            if (RaceController.state == 2
                    && !RaceController.collisionDisabled
                    && RaceController.getActiveCarIndex() == (GameEngine.getSide() ^ 1)) {
                shouldSnap = true;
            }

            if (RaceController.state == 3 && GameEngine.facing == 0) {
                shouldSnap = true;
            }

            if (!shouldSnap) {
                return false;
            }

            Point p = GameEngine.projectPoint(
                    RaceController.getPosition(0),
                    RaceController.getPosition(1),
                    RaceController.getPosition(2));

            // projectPoint returns GameEngine's shared point, so this rewrites it in place. x
            // becomes the scroll that centers the point: with width 240 and a projected x of 150,
            // p.x is -(150 - 120) = -30.
            p.x -= (Game.screenWidth / 2);
            p.x = -p.x;

            int diff = 0;

            // The target only follows the direction of travel: with positive velocity a value
            // above the current target is ignored, otherwise one below it, yet true is still
            // returned so update leaves scroll unchanged.
            if (RaceController.getVelocity(0) > 0) {
                if (p.x > targetScroll) {
                    return true;
                }
            } else {
                if (p.x < targetScroll) {
                    return true;
                }
            }

            setTarget(p.x);

            // Unlike update, the whole clamped distance is applied in one step.
            diff = targetScroll - scroll;
            scroll += diff;
            SpriteManager.dispatch(diff, 0);

            return true;
        } else {
            return false;
        }
    }
}
