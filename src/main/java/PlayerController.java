/*
 * Animates and moves one actor's sprite and its shadow marker, driven by scripts of short values
 * that a small interpreter steps through each tick. update runs the script, which sets frame
 * codes, wait times and per-tick displacements; applyPhysics then moves the stored world position
 * within limits that depend on side and mode, and any frame, marker or position change is pushed
 * to the two sprites through updateSprites. Frame rectangles and pivots come from frameData, which
 * initTables reads once from a resource chunk, so initAll must run before any instance is set up,
 * and setup before update. Frame images, scripts, scratch points and the marker animation counters
 * are static and shared by every instance, while kind selects the player slot, image sheet and
 * start position.
 */
import javax.microedition.lcdui.Image;

public class PlayerController {
    // --- 渲染精灵 ---
    public Sprite sprite;
    /**
     * Marker drawn one layer below the sprite at the ground point; visible only while effectIndex
     * is non-zero, with its image chosen from the shared frames by effectIndex.
     */
    public Sprite shadow;

    // --- 帧与动画 ---
    public int animRow;
    public int prevRow;
    /**
     * Index into frameData[animRow] of the current frame's six values: x, y, width, height and the
     * two pivot offsets subtracted in getPosition.
     */
    public int frameOffset;
    /**
     * Packed frame: high byte is row plus one, low byte is the group column; -1 after a reset so
     * the first scripted frame always counts as a change in update.
     */
    public short frameCode;
    public byte frameIndex;
    /**
     * Index passed to getScript; the -1 set on reset falls outside 0..82, so the interpreter then
     * runs scripts[0].
     */
    public int scriptId;
    /**
     * Position within the current script where the next tick resumes.
     */
    public int scriptPos;
    /**
     * Ticks left before the interpreter runs again; runScript decrements it and executes only
     * while it is zero, so 1 means run on the next tick and a negative value parks the script.
     */
    public int waitTicks;
    public boolean onGround;
    public boolean stunned;
    public byte kind;
    /**
     * Direction 0..7 that indexes the per-facing tables and operand groups; opcode 6172 rotates it
     * step by step.
     */
    public short facing;
    public short lastAction;

    // --- 物理 ---
    public int[] velocity = new int[3];
    /**
     * Per-tick displacement that applyPhysics adds to the position; scripts set it directly or as
     * a distance divided by a tick count.
     */
    public int[] acceleration = new int[3];
    /**
     * Frame counter captured by opcode 6166 with selector 0.
     */
    public int savedLane;
    /**
     * Frame counter captured by opcode 6166 with selector 1; opcode 6168 compares it with the
     * target's sprite frame.
     */
    public int savedSlot;
    /**
     * Marker image number 0..6 from computeLane; 0 hides the shadow.
     */
    public int effectIndex;
    /**
     * Marker number frozen by setPendingEffect; while it is non-zero computeLane returns it
     * instead of recomputing.
     */
    public int pendingEffect;

    // --- 共享静态资源 ---
    public static Image[] frames;
    /**
     * Column 0..4 of the fire-level-3 marker strip; static, so one counter serves every instance.
     */
    public static int animTick;
    /**
     * Flips between 1 and 0 on each qualifying update so the strip advances every second tick.
     */
    public static int toggle;
    /**
     * Script table of 83 entries indexed by scriptId; initAll only allocates it, so entries must
     * be filled before an instance runs them.
     */
    public static short[][] scripts;
    /**
     * Per-row unsigned frame values from initTables, six per frame, with the third and fourth
     * already turned into width and height.
     */
    public static int[][] frameData;
    /**
     * Scratch points shared by all instances and overwritten by opcode 6168 on each use, so they
     * carry nothing between calls.
     */
    public static Point tmpPoint;
    public static Point tmpVector;

    /**
     * Rows of {offset in the chunk, value count, frames per group}; the offsets run back to back,
     * each equal to the previous offset plus its length, for 666 bytes in total.
     */
    public static int[][] frameTable;
    // 按朝向索引的帧码表
    public static short[] stateFrames = null;
    // 按朝向索引的帧码表
    public static short[] frameCodes = null;

    /**
     * Builds the frame tables before allocating the script table and scratch points, requesting
     * garbage collection between the allocations.
     */
    public static final void initAll() {
        initTables();
        System.gc();
        scripts = new short[83][];
        collectGarbage();
        System.gc();
        tmpPoint = new Point();
        tmpVector = new Point();
        System.gc();
    }

    /**
     * Resets animation and script state, creates both sprites from the first shared frame and
     * places the actor by kind; it always returns true, and frames is fetched only on the first
     * call.
     */
    public final boolean setup(byte kind, int layer) {
        if (frames == null) {
            frames = ResourceLoader.extraImages;
        }
        // animTick and toggle are static, so setting up any instance restarts the shared marker
        // animation for all of them.
        animTick = 0;
        toggle = 1;
        animRow = 0;
        prevRow = -1;
        scriptId = -1;
        lastAction = -1;
        scriptPos = 0;
        waitTicks = 1;
        frameCode = -1;
        frameIndex = 0;
        this.kind = kind;
        stunned = false;
        onGround = false;
        // Both sprites start on frames[0]; the shadow's layer is replaced by updateSprites, which
        // resetForKind calls next.
        sprite = new Sprite(frames[0], layer);
        shadow = new Sprite(frames[0], 0);
        resetForKind();
        System.gc();
        return true;
    }

    /**
     * Clears script and animation state as setup does but keeps the sprites, position,
     * displacement, facing and the shared marker counters.
     */
    public final void resetState() {
        animRow = 0;
        prevRow = -1;
        scriptId = -1;
        lastAction = -1;
        scriptPos = 0;
        waitTicks = 1;
        frameCode = -1;
        frameIndex = 0;
        stunned = false;
        onGround = false;
        System.gc();
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Any id outside 0..82, including the -1 set on reset, falls back to script 0 instead of
     * throwing.
     */
    public final short[] getScript(int i) {
        if (i < 0 || i >= 83)
            return scripts[0];
        return scripts[i];
    }

    /**
     * Places the actor at its start point and facing by kind, then zeroes height, marker and
     * displacement; kinds 0 and 1 start at x 1536 and 3840, kinds 2 and 3 mirror them at negative
     * x, and any other kind keeps its facing at the origin.
     */
    public final void resetForKind() {
        switch (kind) {
            case 0:
                facing = 6;
                velocity[0] = 1536;
                velocity[2] = 0;
                break;
            case 1:
                facing = 7;
                velocity[0] = 3840;
                velocity[2] = 2048;
                break;
            case 2:
                facing = 2;
                velocity[0] = -1536;
                velocity[2] = 0;
                break;
            case 3:
                facing = 3;
                velocity[0] = -3840;
                velocity[2] = -2048;
                break;
            default:
                velocity[0] = 0;
                velocity[2] = 0;
                break;
        }
        velocity[1] = 0;
        effectIndex = 0;
        // Runs before displacement is cleared; updateSprites reads only position, frame and
        // marker, so the order does not change the result.
        updateSprites();
        acceleration[0] = 0;
        acceleration[1] = 0;
        acceleration[2] = 0;
    }

    /**
     * 每帧更新：运行脚本、物理与动画。
     */
    public final void update() {
        // Old frame values let update detect whether the script picked a new frame this tick.
        short oldCode = frameCode;
        byte oldIndex = frameIndex;

        runScript();
        boolean moved = false;
        if (applyPhysics()) moved = true;

        if (frameCode != oldCode || frameIndex != oldIndex) {
            // Example: frameCode 0x0302 with frameIndex 1 gives row 2 and column 2; row 2 has 2
            // frames per group, so the offset is 2*2*6 + 1*6 = 30, the last six of its 36 values.
            animRow = ((frameCode & 0xFF00) >> 8) - 1;
            short col = (short) (frameCode & 0xFF);
            // The image is picked by kind and row, so each kind has its own sheet per row while
            // the rectangles in frameData are shared.
            sprite.image = ImageCache.images[kind][animRow];
            frameOffset = col * frameTable[animRow][2] * 6 + frameIndex * 6;
            sprite.bounds.setBounds(frameData[animRow][frameOffset],
                    frameData[animRow][frameOffset + 1],
                    frameData[animRow][frameOffset + 2],
                    frameData[animRow][frameOffset + 3]);
            moved = true;
        }
        prevRow = animRow;

        // The marker number can change without any script step, for example when the selection
        // moves, so it is rechecked every tick.
        int lane = computeLane();
        if (lane != effectIndex) {
            effectIndex = lane;
            moved = true;
        }
        if (moved) updateSprites();

        // Under fire level 3 the controlled side's marker plays a five-cell strip: toggle flips
        // each tick and every second tick animTick moves on, so cells at x 0, 25, 50, 75 and 100
        // each show for two ticks.
        if (GameState2.fireLevel == 3 && kind == GameEngine.getSide()) {
            if (toggle == 1) {
                toggle = 0;
            } else {
                toggle = 1;
                animTick = ++animTick % 5;
                shadow.bounds.setBounds(animTick * 25, 0, 25, 10);
            }
        }
    }

    /**
     * Starts the script from its beginning: waitTicks 1 drops to 0 on the next runScript, which
     * then executes at once.
     */
    public final void setScript(int id) {
        scriptId = id;
        scriptPos = 0;
        waitTicks = 1;
    }

    /**
     * Writes one position axis and redraws immediately, bypassing the range clamps in
     * applyPhysics.
     */
    public final void setVelocityAxis(int axis, int value) {
        velocity[axis] = value;
        updateSprites();
    }

    /**
     * With lockOnly it clears the pending value first so computeLane computes afresh instead of
     * returning the old lock, then freezes and shows that result; otherwise it releases the lock
     * so the next tick recomputes.
     */
    public final void setPendingEffect(boolean lockOnly) {
        if (lockOnly) {
            pendingEffect = 0;
            pendingEffect = computeLane();
            effectIndex = pendingEffect;
        } else {
            pendingEffect = 0;
        }
    }

    /**
     * 计算指示标记的图像编号（0 表示不显示）。
     */
    public final int computeLane() {
        // Only the controlled side among kinds 0 and 1, and the selected slot among kinds 2 and 3,
        // get a marker; results are 1..3 for kinds 0 and 1 and 4..6 for kinds 2 and 3, matching
        // frames[0..5] in updateSprites.
        int effect = 1;
        Actor p = GameScreen.players[kind];
        boolean eligible = kind < 2
                ? (kind == GameEngine.getSide())
                : (kind == GameEngine.selectedSlot);
        if (!eligible) return 0;
        // A frozen value is returned as is, without the +3 shift applied below to kinds above 1.
        if (pendingEffect != 0) { effect = pendingEffect; return effect; }
        // The controlled side shows plain marker 1 while it is not the selected slot.
        if (kind != GameEngine.selectedSlot && kind == GameEngine.getSide()) { effect = 1; return effect; }
        int d = p.bestMoveScore();
        // Example: while selected, a bestMoveScore of 150 gives 2, 200 gives 3, and anything below
        // 76 gives 1.
        if (d >= 76 && kind == GameEngine.selectedSlot) {
            effect = d < 182 ? 2 : 3;
        } else {
            effect = 1;
        }
        // Kinds 2 and 3 move to the second set of three markers: 1, 2 and 3 become 4, 5 and 6.
        if (kind > 1) effect = 1 + effect + 2;
        return effect;
    }

    // ------------------------------------------------------------------
    //  物理系统
    //  流程：
    //    1. 根据 kind 和比赛模式确定 X/Z 轴范围
    //    2. 非本方、无选中车时施加摩擦
    //    3. 加速度累加到位置，并按范围约束（已越界时只允许向范围内移动）
    //    4. 离地时施加重力
    // ------------------------------------------------------------------
    public boolean applyPhysics() {
        // Returns true whenever a step ran, even if clamping left the position unchanged; no step
        // runs while displacement is zero and the height is zero.
        boolean moved = false;
        // In mode 2 the kind equal to GameEngine.phase also skips the final hard clamp, so only
        // its wide range applies.
        boolean blockRange = GameState2.mode == 2 && kind == GameEngine.phase;
        Actor followed = null;
        if (GameEngine.selectedSlot != -1)
            followed = GameScreen.players[GameEngine.selectedSlot];
        // Reference x for the side test: the selected slot's x if there is one, otherwise the race
        // controller's.
        int targetX = followed != null
                ? followed.getPosition(0)
                : RaceController.getPosition(0);
        int clampLo, clampHi, clampZLo, clampZHi;

        if (GameState2.mode == 2 && kind == GameEngine.phase) {
            // 宽范围，无方向限制
            clampLo = -24064;
            clampHi = 24064;
            clampZLo = -12800;
            clampZHi = 12800;
            InfoPanel.setTimer(0);
        } else if (GameState2.mode == 2 && kind == (GameEngine.phase ^ 1)) {
            // 锁定在各自一侧
            clampLo = (kind / 2 != 0) ? -12032 : 1;
            // Kinds 2 and 3 (kind/2 is 1) are held to x in -12032..-1, and kinds 0 and 1 to
            // 1..12032.
            clampHi = (kind / 2 != 0) ? -1 : 12032;
            clampZLo = -6400;
            clampZHi = 6400;
            InfoPanel.setTimer(0);
        } else if (kind / 2 == GameEngine.facing
                && ((kind / 2 != 0) ? targetX > 0 : targetX < 0)
                && RaceController.state != 4) {
            // 同侧且越界 → 反向锁定
            clampLo = (kind / 2 != 0) ? 1 : -12032;
            // Applies only when GameEngine.facing equals kind/2 and race state is not 4: kinds 2
            // and 3 get 1..12032 when the reference x is above 0, kinds 0 and 1 get -12032..-1
            // when it is below 0.
            clampHi = (kind / 2 != 0) ? 12032 : -1;
            clampZLo = -6400;
            clampZHi = 6400;
        } else {
            // 默认范围
            clampLo = -12032;
            clampHi = 12032;
            clampZLo = -6400;
            clampZHi = 6400;
        }

        // A step runs only if some displacement is set or the actor is above the ground.
        if (acceleration[0] != 0 || acceleration[1] != 0 || acceleration[2] != 0
                || velocity[1] != 0) {
            int frictionX = 0, frictionZ = 0;

            if (kind != GameEngine.getSide()
                    && GameEngine.selectedSlot == -1
                    && RaceController.state == 1) {
                // Example: displacement 100 with friction nets 100 - 30 = 70 per tick; integer
                // division truncates toward zero, so a displacement of size 3 or less gets no
                // friction.
                frictionX = (acceleration[0] * -3) / 10;
                frictionZ = (acceleration[2] * -3) / 10;
            }

            int newVelX = velocity[0] + acceleration[0] + frictionX;
            // Off the ground the height also loses 68 every step on top of the displacement.
            int newVelY = velocity[1] + acceleration[1] + (onGround ? 0 : -68);
            int newVelZ = velocity[2] + acceleration[2] + frictionZ;

            Actor p = GameScreen.players[kind];
            // A bounded actor stops exactly at its limit: the product is positive only when the
            // limit lies strictly between the old and new value, so a move from 100 to 300 past
            // limit 200 ends at 200.
            if (p.isBounded()) {
                int bx = p.limits.x, bz = p.limits.y;
                if ((newVelX - bx) * (bx - velocity[0]) > 0) newVelX = bx;
                if ((newVelZ - bz) * (bz - velocity[2]) > 0) newVelZ = bz;
            }

            // 已越界时只允许向范围内移动
            int maxX = velocity[0] < clampLo
                    ? Math.max(velocity[0], newVelX)
                    : Math.max(clampLo, newVelX);
            // An out-of-range actor cannot move further out but may come back: with range 1..12032
            // and old x -500, a new x of -600 stays at -500 while -400 is accepted.
            velocity[0] = velocity[0] > clampHi
                    ? Math.min(velocity[0], maxX)
                    : Math.min(clampHi, maxX);
            // Reaching or passing the ground ends the fall and cancels vertical displacement.
            if (newVelY <= 0) {
                newVelY = 0;
                acceleration[1] = 0;
            }
            velocity[1] = newVelY;
            int maxZ = velocity[2] < clampZLo
                    ? Math.max(velocity[2], newVelZ)
                    : Math.max(clampZLo, newVelZ);
            velocity[2] = velocity[2] > clampZHi
                    ? Math.min(velocity[2], maxZ)
                    : Math.min(clampZHi, maxZ);

            // While airborne the upward displacement shrinks by 136 each step, so a jump slows,
            // peaks and comes down.
            if (velocity[1] > 0 && !onGround) {
                acceleration[1] -= 136;
            }

            // Every actor except the mode-2 phase kind is finally forced into ±12032 by ±6400,
            // which overrides the inward-only allowance above.
            if (blockRange == false) {
                velocity[0] = Math.max(velocity[0], -12032);
                velocity[0] = Math.min(velocity[0], 12032);
                velocity[2] = Math.max(velocity[2], -6400);
                velocity[2] = Math.min(velocity[2], 6400);
            }
            moved = true;
        }
        return moved;
    }

    /** 从世界坐标获取渲染位置，并同步阴影位置。 */
    public Point getPosition(boolean usePivot) {
        // The shadow uses the ground point with height 0, shifted by 13 and 5, about half of the
        // 25 by 10 marker cell, so it stays below the actor during a jump.
        Point p = GameEngine.projectPoint(velocity[0], 0, velocity[2]);
        p.x += Camera.getScroll();
        shadow.position.setPosition(p.x - 13, p.y - 5);

        // The sprite point includes height; with usePivot the frame's two pivot values shift it so
        // the frame's anchor sits on the projected point.
        p = GameEngine.projectPoint(velocity[0], velocity[1], velocity[2]);
        p.x += Camera.getScroll();
        if (usePivot) {
            p.x -= frameData[animRow][frameOffset + 4];
            p.y -= frameData[animRow][frameOffset + 5];
        }
        return p;
    }

    /** 根据当前位置更新精灵位置和层级。 */
    public void updateSprites() {
        // Uses the pivot at the current frameOffset, so frameOffset must already match the current
        // row when this runs.
        sprite.position.copyFrom(getPosition(true));

        int layer = GameEngine.scaleByDistance(velocity[2]);
        // Layers of 3 or less are raised to 4 so the shadow, one layer under, stays at 3 or above.
        if (layer <= 3) layer = 4;
        sprite.layer = layer;
        shadow.layer = layer - 1;
        shadow.visible = effectIndex != 0;

        if (effectIndex != 0) {
            // Under fire level 3 kinds 0 and 1 show frames[6] and keep the strip cell set in
            // update; any other case resets to the first 25 by 10 cell of the chosen marker image.
            if (GameState2.fireLevel == 3 && kind < 2) {
                shadow.image = frames[6];
            } else {
                shadow.bounds.setBounds(0, 0, 25, 10);
                shadow.image = frames[effectIndex - 1];
            }
        }
    }

    // ------------------------------------------------------------------
    //  Actor 脚本解释器
    // ------------------------------------------------------------------

    /**
     * 运行当前脚本，直到需要等待为止。
     */
    public void runScript() {
        // Opcodes run from 6144 (0x1800) upward, whose high byte 24 exceeds any row number a frame
        // code carries for the 11 rows, so every other non-zero value is read by default as a
        // frame triple.
        short[] sc = getScript(scriptId);
        int pc = scriptPos;
        Actor p = GameScreen.players[kind];
        // Instructions run only on the tick the count reaches zero and continue until one sets
        // waitTicks non-zero, so a frame triple with 0 ticks falls straight through to the next
        // instruction.
        waitTicks--;
        while (waitTicks == 0) {
            switch (sc[pc]) {
                // A zero can never be a usable frame code because its row would be -1.
                case 0: { // NOP
                    pc++;
                    break;
                }
                case 6144: { // 停止移动, 重置加速度
                    lastAction = -1;
                    acceleration[0] = 0;
                    acceleration[1] = 0;
                    acceleration[2] = 0;
                    ++pc;
                    break;
                }
                case 6145: { // 设置加速度 [x,y,z]
                    ++pc;
                    acceleration[0] = sc[pc++];
                    acceleration[1] = sc[pc++];
                    acceleration[2] = sc[pc++];
                    break;
                }
                case 6146: { // 设置 Y 加速度
                    ++pc;
                    acceleration[1] = sc[pc++];
                    break;
                }
                case 6147: { // 设置 X,Z 加速度
                    ++pc;
                    acceleration[0] = sc[pc++];
                    acceleration[2] = sc[pc++];
                    break;
                }
                // Sets a constant step reaching x 10560 when facing is non-zero, else -9984, and
                // depth 0 after the given ticks; from x 0 over 10 ticks the step is 1056, and a
                // count of 0 would divide by zero.
                case 6148: { // 在指定帧数内移向固定目标点
                    ++pc;
                    short frames = sc[pc++];
                    int targetX = p.getFacing() != 0 ? 0x2940 : -0x2700;
                    int targetZ = 0;
                    acceleration[0] = (targetX - velocity[0]) / frames;
                    acceleration[2] = (targetZ - velocity[2]) / frames;
                    break;
                }
                // Restarts the current script; without a wait before it, the run loops forever
                // within one tick.
                case 6149: { // 跳回 0 (循环)
                    pc = 0;
                    break;
                }
                case 6150: { // 替换当前脚本
                    scriptId = sc[++pc];
                    scriptPos = 0;
                    sc = getScript(scriptId);
                    pc = scriptPos;
                    break;
                }
                // Condition 0 tests facing below 4 and condition 1 tests selection; any other
                // condition leaves r at 0 and takes the second of the two target operands.
                case 6151: { //条件分支
                    ++pc;
                    int r = 0;
                    switch (sc[pc++]) {
                        case 0:
                            r = facing < 4 ? 1 : 0;
                            break;
                        case 1:
                            r = kind == GameEngine.selectedSlot ? 1 : 0;
                    }
                    // -1 表示不跳转，跳过两个分支目标
                    if ((r != 0 ? sc[pc] : sc[pc + 1]) == -1) {
                        pc += 2;
                        break;
                    }
                    // The chosen script starts from its beginning within the same tick.
                    scriptId = r != 0 ? sc[pc] : sc[pc + 1];
                    scriptPos = 0;
                    sc = getScript(scriptId);
                    pc = scriptPos;
                    break;
                }
                // When this actor holds the selection it launches with the three operands;
                // otherwise it only releases any frozen marker, and either way the actor stamps
                // its last frame.
                case 6152: { // 发射
                    ++pc;
                    short dx = sc[pc++];
                    short dy = sc[pc++];
                    short dz = sc[pc++];
                    if (kind == GameEngine.selectedSlot) {
                        RaceController.launchCar(kind, dx, dy, dz);
                    } else {
                        pendingEffect = 0;
                    }
                    p.stampLastFrame();
                    break;
                }
                case 6153: { // 发射（按朝向选取 8 组参数之一）
                    ++pc;
                    // Operands are eight x,y,z triples, one per facing; example: facing 2 reads
                    // the triple at offset 6, and pc then moves past all 24 values.
                    int s = pc + 3 * facing;
                    short dx = sc[s++];
                    short dy = sc[s++];
                    short dz = sc[s++];
                    pc = s + 3 * (7 - facing);
                    if (kind == GameEngine.selectedSlot) {
                        RaceController.launchCar(kind, dx, dy, dz);
                    } else {
                        pendingEffect = 0;
                    }
                    p.stampLastFrame();
                    break;
                }
                case 6154: { // 与相邻玩家联动
                    ++pc;
                    // Pairs kind 0 with 1 and kind 2 with 3.
                    int otherSlot = kind ^ 1;
                    short dx = sc[pc++];
                    short dy = sc[pc++];
                    short dz = sc[pc++];
                    if (kind == GameEngine.selectedSlot) {
                        RaceController.startFollowing(kind, otherSlot, dx, dy, dz);
                        if (GameState2.mode == 2) {
                            GameEngine.startRound((short) 0);
                        }
                        if (kind < 2) {
                            GameScreen.players[p.getOpponentSide()].claimTurn();
                        }
                    }
                    break;
                }
                case 6155: { // 等待垂直运动停止
                    // Waiting keeps pc on this opcode and sets waitTicks 1, so the test repeats
                    // each tick until height and vertical displacement are both zero.
                    if (acceleration[1] != 0 || velocity[1] != 0) {
                        waitTicks = 1;
                    } else {
                        ++pc;
                    }
                    break;
                }
                case 6156: { // 上升中时等待
                    // Waits while vertical displacement is positive, so the script resumes from
                    // the jump's peak onward.
                    if (acceleration[1] > 0) {
                        waitTicks = 1;
                    } else {
                        ++pc;
                    }
                    break;
                }
                case 6157: { // 设置眩晕
                    ++pc;
                    stunned = true;
                    break;
                }
                case 6158: { // 清除眩晕
                    ++pc;
                    stunned = false;
                    break;
                }
                // Operands are air ticks, then x, height and depth offsets; x aims at -11008 for
                // kinds 0 and 1 or 11584 otherwise, depth at 0, and the upward step adds 68 per
                // air tick to offset the 136 decay. Example: kind 0 at x 0, air 10, offsets 0
                // gives x step -1100 and upward step 1382 + 680 = 2062; air 0 would divide by
                // zero.
                case 6159: { // jump
                    ++pc;
                    short air = sc[pc++];
                    int hDir = kind < 2 ? -11008 : 11584;
                    int gravity = -136;
                    int apexVY = 0;
                    int s = air;
                    int jumpH = 13824;
                    int totalGrav = gravity;
                    acceleration[0] = (hDir - (velocity[0] + 101 * sc[pc++])) / air;
                    acceleration[1] = (jumpH - 256 * sc[pc++]) / s - s * totalGrav / 2;
                    acceleration[2] = (apexVY - (velocity[2] + 101 * sc[pc++])) / s;
                    break;
                }
                case 6160: { // set grounded
                    ++pc;
                    // Operand 0 sets the on-ground flag, any other value clears it.
                    onGround = sc[pc++] == 0;
                    break;
                }
                case 6161: { // add velocity
                    ++pc;
                    short dx = sc[pc++];
                    short dy = sc[pc++];
                    short dz = sc[pc++];
                    // Moves the position directly; clamping waits for the next physics step.
                    velocity[0] += dx;
                    velocity[1] += dy;
                    velocity[2] += dz;
                    break;
                }
                case 6162: { // 炸毁触发
                    ++pc;
                    RaceController.onCarEliminated(kind);
                    break;
                }
                // A steal needs mode 0 and a selected target that faces the other way, is headed
                // at most 2 or at least 6 toward this actor, is not sprite-locked and lies within
                // squared distance 9437184, or 14155776 for the controlled side.
                case 6163: { // 尝试触发被攻击的事件
                    ++pc;
                    if (GameState2.mode == 0 && GameEngine.selectedSlot != -1) {
                        Actor target = GameScreen.players[GameEngine.selectedSlot];
                        if (target.getFacing() != p.getFacing()) {
                            short behavior = target.headingTo(kind);
                            if (behavior <= 2 || behavior >= 6) {
                                if (!target.isSpriteLocked()) {
                                    int dist = GameEngine.distanceSquared(
                                            velocity[0], velocity[2],
                                            target.getPosition(0), target.getPosition(2));
                                    if (dist <= 14155776 && (dist <= 9437184 || kind == GameEngine.getSide())) {
                                        // Since 128*256 >> 16 halves, threshold = (scaledHealth /
                                        // 2) * table value >> 8; example: scaled health 200 and
                                        // table value 128 give 100*128 >> 8 = 50, so a random byte
                                        // below 50 succeeds.
                                        int threshold = (128 * p.scaledHealth() * 256 >> 16) * GameEngine.pickHeightFromTable(p.getFacing()) >> 8;
                                        boolean success = GameEngine.randomByte() < threshold;
                                        if (success) {
                                            // On success this actor takes the selection and its
                                            // facing, everyone advances and the target goes idle;
                                            // steals count for facing 0 and opponent steals
                                            // otherwise.
                                            GameEngine.setSelected(kind);
                                            GameEngine.setFacing((byte) p.getFacing());
                                            if (kind < 2) {
                                                p.claimTurn();
                                            }
                                            GameEngine.advanceAll(2);
                                            target.resetToIdle();
                                            GameEngine.resetTimer();
                                            if (p.getFacing() == 0) {
                                                ++GameState2.steals;
                                            } else {
                                                ++GameState2.opponentSteals;
                                            }
                                            // pc returns to scriptPos, where this tick's run began
                                            // unless a script switch reset it to 0, so those
                                            // instructions run again under the new selection.
                                            pc = scriptPos;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 6165: { // 调整等待帧数
                    ++pc;
                    short delay = sc[pc++];
                    // Skipped entirely in mode 2; otherwise difficulty 0 adds 5 and difficulty 2
                    // subtracts 3, and the wait applies only to actors off the controlled side and
                    // only when non-zero. Example: delay 10 at difficulty 0 waits 15 ticks.
                    if (GameState2.mode != 2 && (delay += (GameState.difficulty == 0
                            ? 5
                            : (GameState.difficulty == 2 ? -3 : 0))) != 0 && p.getSide() != GameEngine.getSide()) {
                        waitTicks = delay;
                    }
                    break;
                }
                case 6166: { // 记录当前帧计数
                    ++pc;
                    // Selectors other than 0 and 1 consume the operand and store nothing.
                    switch (sc[pc++]) {
                        case 0:
                            savedLane = GameEngine.frameCounter;
                            break;
                        case 1:
                            savedSlot = GameEngine.frameCounter;
                    }
                    break;
                }
                case 6167: { // 设置直接帧 [code, 子帧, ticks]
                    ++pc;
                    frameCode = sc[pc++];
                    frameIndex = (byte) sc[pc++];
                    waitTicks = sc[pc++];
                    break;
                }
                case 6168: { // 朝选中车一侧的目标点移动
                    ++pc;
                    // Upward displacement is set even when nothing is selected and the instruction
                    // ends early.
                    acceleration[1] = 1066;
                    if (GameEngine.selectedSlot == -1) {
                        break;
                    }
                    Actor target = GameScreen.players[GameEngine.selectedSlot];
                    // tmpPoint holds x and depth: x 11584 when the target's facing is non-zero,
                    // else -11008, with depth 0.
                    tmpPoint.setPosition(target.getFacing() != 0 ? 0x2d40 : -11008, 0);
                    int distToTaget = GameEngine.distanceSquared(target.getPosition(0), target.getPosition(2), tmpPoint.x, tmpPoint.y);
                    // lookupTable maps the squared gap to the value compared with 8192 below; the
                    // same lookup gives the lengths used for normalising and capping.
                    int dist        = GameEngine.lookupTable(distToTaget);

                    int tx, tz;
                    // 16777216 is 4096 squared. Within that range the target point itself is used,
                    // as long as this player's saved counter is no more than 6 frames after the
                    // target's and the target is ready.
                    if (distToTaget <= 16777216) {
                        if (savedSlot - target.getSpriteFrame() <= 6 && target.isAttacking()) {
                            tx = tmpPoint.x;
                            tz = tmpPoint.y;
                            // chance = 179 * armor * table value >> 16; a lower random byte pauses
                            // this actor, which opcode 6175 later checks.
                            int chance = 179 * p.scaledArmor() * GameEngine.pickWidthFromTable(p.getFacing()) >> 16;
                            if (GameEngine.randomByte() < chance) {
                                p.setPaused(true);
                            }
                        } else {
                            tmpPoint.setPosition(target.getPosition(0), target.getPosition(2));
                            tx = tmpPoint.x;
                            tz = tmpPoint.y;
                        }
                    } else if (dist <= 8192) {
                        // The middle band aims halfway between the target and the point.
                        tx = target.getPosition(0) + tmpPoint.x >> 1;
                        tz = target.getPosition(2) + tmpPoint.y >> 1;
                    } else {
                        // The far band aims 1024 units from the target toward the point; it is
                        // reached only when the squared gap exceeds 16777216, so the vector is
                        // non-zero.
                        tmpVector.setPosition(
                                tmpPoint.x - target.getPosition(0),
                                tmpPoint.y - target.getPosition(2));
                        int len = GameEngine.lookupTable(
                                tmpVector.x * tmpVector.x + tmpVector.y * tmpVector.y);
                        tmpVector.x = (tmpVector.x * 1024) / len;
                        tmpVector.y = (tmpVector.y * 1024) / len;
                        tx = target.getPosition(0) + tmpVector.x;
                        tz = target.getPosition(2) + tmpVector.y;
                    }

                    // The aim is split over 15 ticks and then capped: if the magnitude looked up
                    // for the step exceeds 128, both parts scale by 128/mag, keeping the
                    // direction.
                    int ticks = 15;
                    acceleration[0] = (tx - velocity[0]) / ticks;
                    acceleration[2] = (tz - velocity[2]) / ticks;
                    int mag = GameEngine.lookupTable(
                            acceleration[0] * acceleration[0] + acceleration[2] * acceleration[2]);
                    if (mag > 128) {
                        acceleration[0] = (128 * acceleration[0]) / mag;
                        acceleration[2] = (128 * acceleration[2]) / mag;
                    }
                    break;
                }
                case 6169: { // 按朝向设置帧 [子帧, ticks]
                    ++pc;
                    // The frame code comes from stateFrames by facing; the operands give sub-frame
                    // and ticks.
                    frameCode = stateFrames[facing];
                    frameIndex = (byte) sc[pc++];
                    waitTicks = sc[pc++];
                    break;
                }
                case 6170: { // 按朝向切换脚本
                    ++pc;
                    // Script slots 0..7 serve unselected actors and 8..15 selected ones, each
                    // indexed by facing.
                    int slot = facing + (p.isSelected() ? 8 : 0);
                    scriptId = GameEngine.spriteX[slot];
                    scriptPos = 0;
                    sc = getScript(scriptId);
                    pc = scriptPos;
                    lastAction = -1;
                    break;
                }
                case 6171: { // 按朝向切换脚本
                    ++pc;
                    // Same behaviour as opcode 6170.
                    int slot = facing + (p.isSelected() ? 8 : 0);
                    scriptId = GameEngine.spriteX[slot];
                    scriptPos = 0;
                    sc = getScript(scriptId);
                    pc = scriptPos;
                    lastAction = -1;
                    break;
                }
                case 6172: { // 逐步转向目标朝向（跳过 0 和 4）
                    ++pc;
                    // Turns one step toward the exit direction: +1 when (facing - goal) mod 8
                    // exceeds 4, else -1, skipping 0 and 4. Example: facing 1 toward 3 gives 6, so
                    // facing becomes 2; facing 5 toward 2 gives 3, stepping to 4, which is
                    // skipped, ending at 3.
                    short import_facing = p.directionToExit(true);
                    if (facing != import_facing) {
                        short dir = (short) ((facing + 8 - import_facing) % 8 > 4 ? 1 : 7);
                        do {
                            facing = (short) ((facing + dir) % 8);
                        } while (facing == 0 || facing == 4);
                    }
                    break;
                }
                case 6173: { // 空指令
                    ++pc;
                    break;
                }
                case 6174: { // 设置阻挡标志
                    ++pc;
                    boolean hitFlag;
                    // Selector 0 acts only for actors off the controlled side, 1 only for those on
                    // it, and any other value always.
                    switch (sc[pc++]) {
                        case 0:
                            hitFlag = p.getSide() != GameEngine.getSide();
                            break;
                        case 1:
                            hitFlag = p.getSide() == GameEngine.getSide();
                            break;
                        default:
                            hitFlag = true;
                    }
                    if (hitFlag) {
                        p.updateCache(true);
                        break;
                    }
                    break;
                }
                case 6175: { // 检查是否可以超车
                    ++pc;
                    // The pause flag is cleared before the checks, so a failed check is not
                    // retried on later ticks.
                    if (p.isPaused() && !Actor.endRequested) {
                        p.setPaused(false);
                        if (GameEngine.selectedSlot == -1) {
                            break;
                        }
                        Actor target = GameScreen.players[GameEngine.selectedSlot];
                        // An overtake needs the selected target to face the other way, be
                        // attacking and lie within squared distance 5308416.
                        if (target.getFacing() == p.getFacing() || !target.isAttacking() || target.squaredDistanceTo(kind) > 5308416) {
                            break;
                        }
                        RaceController.onOvertake(target.getSide(), kind);
                        RaceController.cooldown = 5;
                        target.setSpriteFrame(82);
                        break;
                    }
                    break;
                }
                case 6176: { // 設置固定幀
                    ++pc;
                    // Fixes sub-frame 2 without changing frameCode and ends this tick's run.
                    frameIndex = 2;
                    waitTicks = 1;
                    break;
                }
                case 6177: { // 停止腳本
                    // pc stays on this opcode and waitTicks goes negative, so later decrements
                    // move away from zero and the loop stays idle until setScript sets it to 1.
                    waitTicks = -1;
                    break;
                }
                case 6178: { // 跳过一个参数
                    // Skips this opcode and its one operand.
                    pc += 2;
                    break;
                }
                case 6179: { // 按朝向设置帧 [子帧, ticks]
                    ++pc;
                    // Same as opcode 6169 but reads frameCodes.
                    frameCode = frameCodes[facing];
                    frameIndex = (byte) sc[pc++];
                    waitTicks = sc[pc++];
                    break;
                }
                default: { // 非命令，直接設置帧码
                    // Frame triple: packed code, sub-frame within the group, ticks to hold.
                    frameCode = sc[pc++];
                    frameIndex = (byte) sc[pc++];
                    waitTicks = sc[pc++]; // wait ticks
                }
            }
        }
        // Saved even after a script switch, so the next tick resumes in the new script at the
        // right place.
        scriptPos = pc;
    }

    // ------------------------------------------------------------------
    //  帧表初始化
    // ------------------------------------------------------------------

    public static final void initTables() {
        // 帧表结构：{数据偏移, 数据长度, 每行帧数}
        frameTable = new int[][]{
                {0, 36, 1},
                {36, 36, 1},
                {72, 36, 2},
                {108, 36, 2},
                {144, 54, 3},
                {198, 54, 3},
                {252, 54, 3},
                {306, 72, 2},
                {378, 72, 2},
                {450, 108, 3},
                {558, 108, 3}
        };

        // 从资源包读取帧数据
        frameData = new int[frameTable.length][];
        // Reads one resource chunk into the shared buffer; each byte is then widened to an
        // unsigned value 0..255 with & 0xFF.
        ResourceLoader.readChunk(1, 2, ResourceLoader.buffer, 0, -1, 0);
        for (int i = frameTable.length - 1; i >= 0; --i) {
            frameData[i] = new int[frameTable[i][1]];
            for (int j = frameData[i].length - 1; j >= 0; --j) {
                frameData[i][j] = ResourceLoader.buffer[j + frameTable[i][0]] & 0xFF;
            }
        }

        // 计算帧范围 [x, y, width, height, kx, ky]
        for (int k = frameTable.length - 1; k >= 0; --k) {
            // Groups per row = count / frames per group / 6; example: row 4 has 54 / 3 / 6 = 3
            // groups of 3 frames.
            for (int g = frameTable[k][1] / frameTable[k][2] / 6 - 1; g >= 0; --g) {
                for (int i = frameTable[k][2] - 1; i >= 0; --i) {
                    int boxOffset = g * frameTable[k][2] * 6 + i * 6;
                    // 将右下角坐标转换为宽高
                    frameData[k][boxOffset + 2] -= frameData[k][boxOffset];
                    frameData[k][boxOffset + 3] -= frameData[k][boxOffset + 1];
                }
            }
        }
    }
}
