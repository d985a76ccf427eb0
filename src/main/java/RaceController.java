/*
 * Simulates one moving object with a three-part fixed-point position and velocity, and draws it as
 * two sprites: one at its height and one on the ground plane. update() advances it each frame
 * through states 1 to 4. In states 1 and 4 an actor that comes close enough takes it through
 * GameEngine.setSelected, and the sprites are hidden. The entry points (launch, follow, crash,
 * overtake, elimination, focus) set position, velocity and state, and the outcomes update the
 * GameState2 tallies. initArrays must run before any other method, because all of them index
 * position and velocity.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceController
{

	/**
	 * When set, state 2 skips the per-actor interception roll. startCrash sets it and so does the
	 * first failed roll; startFollowing clears it.
	 */
	public static boolean collisionDisabled;

	/**
	 * Values in use: 1 is free physics with a pickup check for all actors; 2 moves toward
	 * activeCar over phaseTimer frames; 3 is flight toward a goal; 4 is free physics without the
	 * bounds clamp, and a pickup check only in mode 2.
	 */
	public static int state;

	/**
	 * Index 0 is x, 1 is height and 2 is depth. updateShadows projects the ground marker with
	 * index 1 set to 0.
	 */
	public static int[] position;

	public static int[] velocity;

	public static Sprite carShadow;

	public static Sprite groundShadow;

	public static int activeCar;

	/**
	 * Frames left in state 2. Each frame divides the remaining x and z gap by this value, so the
	 * object closes in evenly until the value reaches 1.
	 */
	public static int phaseTimer;

	/**
	 * Rolled when the object is launched or when a car is eliminated. In state 3 it decides
	 * between scoring and a rebound.
	 */
	public static boolean qualified;

	/**
	 * Set by launchCar when findNearbyTarget succeeds. With countdown at 1, the flight is cut off
	 * on the next state-3 frame.
	 */
	public static boolean hasTarget;

	public static boolean bonusMode;

	public static int countdown;

	/**
	 * Slot of the intercepting actor. applyRandomPush uses it to pick a pair of entries in
	 * GameEngine.scaleTable.
	 */
	public static short targetId;

	public static int selectedIndex;

	/**
	 * While this is nonzero, states 1 and 4 do not hand the object to an actor. update() lowers it
	 * once per frame, even while a slot is selected.
	 */
	public static int cooldown;

	public static int nearestIndex;

	public static final void initArrays()
	{
		RaceController.position = new int[3];
		RaceController.velocity = new int[3];
		System.gc();
	}

	/**
	 * The object starts in state 4 at height 7680 rising at 1536. carShadow uses
	 * ResourceLoader.images[1], so ResourceLoader.loadImages must already have run.
	 */
	public static final boolean initSprites()
	{
		RaceController.qualified = true;
		position[0] = 0;
		position[1] = 7680;
		position[2] = 0;
		velocity[0] = 0;
		velocity[1] = 1536;
		velocity[2] = 0;
		cooldown = 0;
		RaceController.state = 4;
		Image image = ResourceLoader.images[1];
		Point point = new Point(50, 50);
		carShadow = new Sprite(image, point, 1);
		if (carShadow == null)
			return false;
		// Ground marker: a 5x2 image filled black.
		Image image2 = Image.createImage(5, 2);
		Graphics g = image2.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 5, 2);
		// Both sprites share the same point object
		point.setPosition(0, 0);
		groundShadow = new Sprite(image2, point, 2);
		if (groundShadow == null)
			return false;
		updateShadows();
		if (RaceController.state == 0)
			setShadowVisible(false);
		System.gc();
		return true;
	}

	public static final int getPosition(int coord)
	{
		return position[coord];
	}

	public static final int getVelocity(int coord)
	{
		return velocity[coord];
	}

	public static final void resetVelocity()
	{
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
	}

	/**
	 * Restores the same start values as initSprites without rebuilding the sprites, and shows them
	 * again.
	 */
	public static final void reset()
	{
		position[0] = 0;
		position[1] = 7680;
		position[2] = 0;
		velocity[0] = 0;
		velocity[1] = 1536;
		velocity[2] = 0;
		RaceController.state = 4;
		updateShadows();
		setShadowVisible(true);
	}

	/**
	 * Per-frame step; skipped entirely while GameEngine.ready is set, and the state switch is skipped
	 * while a slot is selected, though cooldown still counts down.
	 */
	public static final void update()
	{
		if (GameEngine.ready)
			return;
		if (cooldown != 0)
			cooldown--;
		if (GameEngine.selectedSlot != -1)
			return;
		switch (RaceController.state)
		{
		case 1:
			stepPhysics();
			// Checks each of the 4 actors against a box around the object. The actor whose index
			// equals GameEngine.getSide() gets a box of 1536/6144/1536 on x/height/z; the others
			// get 1024/4096/1024. The first actor in index order inside its box wins. If cooldown
			// is still running, the loop stops without a pickup.
			for (int i = 0; i < 4; i++)
			{
				boolean nearX = Math.abs(GameScreen.players[i].getPosition(0) - position[0]) <= (i == GameEngine
						.getSide() ? 1536 : 1024);
				if (!nearX)
					continue;
				boolean nearY = Math.abs(GameScreen.players[i].getPosition(1) - position[1]) <= (i == GameEngine
						.getSide() ? 6144 : 4096);
				if (!nearY)
					continue;
				boolean nearZ = Math.abs(GameScreen.players[i].getPosition(2) - position[2]) <= (i == GameEngine
						.getSide() ? 1536 : 1024);
				if (!nearZ)
					continue;
				if (cooldown != 0)
					break;
				setShadowVisible(false);
				GameEngine.setSelected((byte)i);
				// The engine timer restarts only when the pickup changes which facing the engine
				// holds.
				if (GameEngine.facing != GameScreen.players[i].getFacing())
				{
					GameEngine.setFacing((byte) GameScreen.players[i].getFacing());
					GameEngine.resetTimer();
				}
				if (GameScreen.players[i].getFacing() == 0)
					GameScreen.players[i].claimTurn();
				for (int p = 0; p < 4; p++)
					GameScreen.players[p].setMotionMode(4);
				GameScreen.players[i].updateIdleSprite();
				break;
			}
			// After a pickup the sprites are hidden, so their positions are not refreshed.
			if (GameEngine.selectedSlot == -1)
				updateShadows();
			break;
		case 2:
			// Example: an x gap of 1000 with phaseTimer 10 moves 100 this frame; the next frame
			// divides the remaining 900 by 9, again 100. Integer division drops remainders, so a
			// small gap can remain when the else branch hands the object to activeCar.
			if (phaseTimer > 1)
			{
				int i = GameScreen.players[activeCar].getPosition(0);
				int dz = GameScreen.players[activeCar].getPosition(2);
				i = (i - position[0]) / phaseTimer;
				dz = (dz - position[2]) / phaseTimer;
				position[0] += i;
				position[2] += dz;
				// Gravity is 136 per frame. Below 768 the overshoot is mirrored above the floor,
				// and the speed is reversed, lowered by 136 and cut to 6/8. For example, -1000
				// becomes 864 and then 648.
				velocity[1] = velocity[1] - 136;
				position[1] += velocity[1];
				if (position[1] < 768)
				{
					position[1] += 2 * (768 - position[1]);
					velocity[1] = -velocity[1];
					velocity[1] -= 136;
					velocity[1] = velocity[1] * 6;
					velocity[1] = velocity[1] >> 3;
				}
				if (RaceController.collisionDisabled)
					;
				else
				{
					// Only actors whose facing differs from GameEngine.facing are tested, within a
					// squared distance of 1048576. The chance is 1024 minus lookupTable(distance),
					// scaled to 0..128, then times scaledHealth over 256. Example: a lookup of 512
					// and a health of 256 give 64, so a roll below 64 hits. The first miss
					// disables the test for the rest of this approach.
					for (int n = 0; n < 4; n++)
					{
						Actor actor = (GameScreen.players[n]);
						if (actor.getFacing() != GameEngine.facing)
						{
							int distance = GameEngine.distanceSquared(actor.getPosition(0),
									actor.getPosition(2), position[0], position[2]);
							if (distance <= 1048576)
							{
								i = 1024 - GameEngine.lookupTable(distance);
								i = 128 * i / 1024;
								i = i * actor.scaledHealth() >> 8;
								int roll = GameEngine.randomByte();
								boolean hit = roll < i;
								if (!hit)
								{
									RaceController.collisionDisabled = true;
									break;
								}
								GameEngine.setSelected((byte)n);
								GameEngine.setFacing((byte) actor.getFacing());
								GameScreen.players[n].updateIdleSprite();
								for (int p = 0; p < 4; p++)
									GameScreen.players[p].setMotionMode(2);
								setShadowVisible(false);
								if (actor.getFacing() == 0)
									GameScreen.players[n].claimTurn();
								GameEngine.resetTimer();
								break;
							}
						}
					}
				}
				phaseTimer--;
				updateShadows();
			}
			else
			{
				// Reached once phaseTimer is 1 or less. Control passes to activeCar, which gets
				// motion mode 1.
				setShadowVisible(false);
				GameEngine.setSelected((byte)activeCar);
				GameEngine.setFacing((byte) GameScreen.players[activeCar].getFacing());
				(GameScreen.players[activeCar]).updateIdleSprite();
				(GameScreen.players[activeCar]).setMotionMode(1);
			}
			break;
		case 3:
			// Flight uses the same gravity integration as stepPhysics, but with no bounds clamp
			// and no floor bounce.
			position[0] += velocity[0];
			position[1] += velocity[1] - 68;
			position[2] += velocity[2];
			velocity[1] = velocity[1] - 136;
			// countdown was set to 1 by launchCar, so an intercepted launch ends on the first
			// flight frame: the object is pushed away and returns to state 1.
			if (hasTarget && --countdown == 0)
			{
				RaceController.state = 1;
				applyRandomPush();
				GameEngine.advanceAll(3);
				GameEngine.releaseAll();
				playEventSound(selectedIndex, 3);
			}
			else if (velocity[1] < 0 && position[1] < 13824)
			{
				GameEngine.resetTimer();
				GameEngine.releaseAll();
				if (qualified)
				{
					Game.sendInput(3, false);
					// Button 0 is used for the negative-x goal and 1 for the positive one.
					Hud.pendingButton = (position[0] < 0 ? 0 : 1);
					position[0] = position[0] < 0 ? -11008 : 11584;
					position[1] = 13824;
					position[2] = 0;
					velocity[0] = 0;
					velocity[1] = 0;
					velocity[2] = 0;
					RaceController.state = 4;
					if (position[0] < 0)
					{
						// A success at the negative-x goal adds to the GameState2 tallies without
						// the opponent prefix and raises fireLevel by one, up to 3. The positive-x
						// goal adds to the opponent tallies only.
						if (bonusMode)
						{
							GameState2.threesMade++;
							GameState2.shotsMade++;
						}
						else
							GameState2.shotsMade++;
						if (GameState2.fireLevel < 3)
							GameState2.fireLevel++;
					}
					else if (bonusMode)
					{
						GameState2.opponentThreesMade++;
						GameState2.opponentShotsMade++;
					}
					else
						GameState2.opponentShotsMade++;
					(GameScreen.players[selectedIndex]).advanceStraight();
					// Score slot 0 belongs to the negative-x goal and slot 1 to the positive one;
					// a bonus success adds 3 instead of 2.
					GameState2.scores[position[0] < 0 ? 0 : 1] += bonusMode ? 3 : 2;
					playEventSound(selectedIndex, bonusMode ? 2 : 1);
					GameEngine.advanceAll(5);
					GameEngine.startRound((short)2);
					GameEngine.hardMode = false;
					// A phase of -1 also turns off the state-4 pickup check below until the phase
					// is set again.
					GameEngine.phase = -1;
				}
				else
				{
					(GameScreen.players[selectedIndex]).advanceTurn();
					playEventSound(selectedIndex, bonusMode ? 5 : 4);
					if (GameState.vibrateOn)
						AppController.display.vibrate(200);
					// chooseVelocity snaps the object to the goal and picks a rebound velocity;
					// free physics then takes over in state 1.
					chooseVelocity();
					RaceController.state = 1;
					// Only indices 0 and 1 reset fireLevel on a miss, and a value of 3 is kept.
					if (selectedIndex < 2)
					{
						if (GameState2.fireLevel != 3)
							GameState2.fireLevel = 0;
					}
				}
			}
			updateShadows();
			break;
		case 4:
			stepPhysics();
			updateShadows();
			// In mode 2, only the actor at index GameEngine.phase is checked, with the fixed
			// 1024/4096/1024 box.
			if (GameState2.mode != 2 || GameEngine.phase == -1)
				break;
			{
				Actor actor = GameScreen.players[GameEngine.phase];
				if (Math.abs(actor.getPosition(0) - position[0]) > 1024
						|| Math.abs(actor.getPosition(1) - position[1]) > 4096
						|| Math.abs(actor.getPosition(2) - position[2]) > 1024)
					break;
				if (cooldown == 0)
				{
					setShadowVisible(false);
					GameEngine.setSelected(GameEngine.phase);
					GameEngine.setFacing((byte) actor.getFacing());
					for (int i = 0; i < 4; i++)
						GameScreen.players[i].setMotionMode(6);
					actor.updateIdleSprite();
				}
			}
			break;
		}
	}

	/**
	 * Both points are shifted 3 pixels left and up and then moved by the camera scroll. The ground
	 * marker is projected at height 0 and drawn 1 pixel lower. carShadow.layer comes from the
	 * depth alone.
	 */
	public static final void updateShadows()
	{
		Point point = GameEngine.projectPoint(position[0], position[1], position[2]);
		point.x -= 3;
		point.y -= 3;
		point.x += Camera.getScroll();
		carShadow.position.setPosition(point.x, point.y);
		int i = GameEngine.scaleByDistance(position[2]);
		carShadow.layer = i;
		point = GameEngine.projectPoint(position[0], 0, position[2]);
		point.x -= 3;
		point.y -= 3;
		point.x += Camera.getScroll();
		groundShadow.position.setPosition(point.x, point.y + 1);
	}

	/**
	 * Places the object at an offset from actor refIndex, clears any selection, and starts a
	 * 10-frame state-2 approach to carIndex with interception rolls turned on.
	 */
	public static final void startFollowing(int refIndex, int carIndex, int dx, int dy, int dz)
	{
		Actor actor = (GameScreen.players[refIndex]);
		activeCar = carIndex;
		RaceController.state = 2;
		GameEngine.setSelected((byte)-1);
		phaseTimer = 10;
		actor.setMotionMode(0);
		position[0] = actor.getPosition(0) + dx;
		position[1] = actor.getPosition(1) + dy;
		position[2] = actor.getPosition(2) + dz;
		velocity[0] = 0;
		velocity[1] = GameEngine.randomBool() ? 0 : 0;
		velocity[2] = 0;
		collisionDisabled = false;
		setShadowVisible(true);
		updateShadows();
	}

	/**
	 * The goal is chosen by the shooter's facing: nonzero aims at x 11584, zero at -11008. When
	 * isOutOfBounds sets bonusMode, the flight takes 15 frames; otherwise it takes 12.
	 */
	public static final void launchCar(int refIndex, int dx, int dy, int dz)
	{
		Actor actor = (GameScreen.players[refIndex]);
		RaceController.state = 3;
		GameEngine.setSelected((byte)-1);
		// Must be set before findNearbyTarget below, which reads the shooter from selectedIndex.
		selectedIndex = refIndex;
		for (int i = 0; i < 4; i++)
			GameScreen.players[i].setMotionMode(3);
		position[0] = actor.getPosition(0) + dx;
		position[1] = actor.getPosition(1) + dy;
		position[2] = actor.getPosition(2) + dz;
		int i = actor.getFacing() != 0 ? 11584 : -11008;
		bonusMode = GameEngine.isOutOfBounds(actor.getPosition(0), actor.getPosition(2),
				actor.getFacing());
		int steps = 0;
		if (bonusMode)
		{
			steps = 15;
			if (actor.getFacing() == 0)
			{
				GameState2.threesTried++;
				GameState2.shotsTried++;
			}
			else
			{
				GameState2.opponentThreesTried++;
				GameState2.opponentShotsTried++;
			}
		}
		else
		{
			steps = 12;
			if (actor.getFacing() == 0)
				GameState2.shotsTried++;
			else
				GameState2.opponentShotsTried++;
		}
		// Solves for a start velocity that reaches the goal after steps frames under the state-3
		// integration. Height gained is steps*v - 68*steps², so v = gap/steps + 68*steps. Example:
		// 12 steps from height 1200 gives 12624/12 + 816 = 1868.
		velocity[0] = (i - position[0]) / steps;
		velocity[1] = (13824 - position[1]) / steps - (steps * -136 / 2);
		velocity[2] = (0 - position[2]) / steps;
		actor.onHookIdle();
		int threshold = actor.computeScore(bonusMode);
		// The outcome is rolled at launch: the shot scores if randomByte falls below the actor's
		// computeScore threshold.
		qualified = GameEngine.randomByte() < threshold;
		hasTarget = findNearbyTarget(false);
		if (hasTarget)
		{
			countdown = 1;
			targetId = (GameScreen.players[nearestIndex].getSlot());
			if (nearestIndex == GameEngine.getSide())
				GameState2.blocks++;
			if (GameScreen.players[nearestIndex].getFacing() == 1)
				GameState2.opponentBlocks++;
		}
		setShadowVisible(true);
		updateShadows();
	}

	public static final void chooseVelocity()
	{
		// The object is snapped to the goal on the side of its current x. The new upward speed is
		// between half the incoming downward speed and 75% more than that. For example, -800 gives
		// a range of 400 to 700.
		position[0] = position[0] < 0 ? -11008 : 11584;
		position[1] = 13824;
		position[2] = 0;
		int i = -velocity[1] >> 1;
		velocity[1] = GameEngine.randomRange(i, i + 3 * i / 4);
		// The horizontal speed comes from lookupTable of the squared horizontal speed, with a
		// floor of 100, then halved and given the same +75% spread.
		i = velocity[0] * velocity[0] + velocity[2] * velocity[2];
		i = GameEngine.lookupTable(i);
		if (i < 100)
			i = 100;
		i /= 2;
		i = GameEngine.randomRange(i, i + 3 * i / 4);
		boolean useAngle = GameEngine.randomBool();
		// Either a table angle from -8 to 8 is used, moved by 16 on the positive-x side, or the
		// object is aimed using a randomly chosen actor's position, with the terms shifted down by
		// 13 bits.
		if (useAngle)
		{
			int angle = GameEngine.randomRange(-8, 8);
			if (position[0] > 0)
				angle += 16;
			velocity[0] = i * GameEngine.cosLookup(angle) >> 8;
			velocity[2] = i * GameEngine.sinLookup(angle) >> 8;
		}
		else
		{
			int playerIndex = GameEngine.randomRange(0, 3);
			Actor actor = (GameScreen.players[playerIndex]);
			velocity[0] = -(i * (position[0] - actor.getPosition(0)) >> 5 >> 8);
			velocity[2] = i * (actor.getPosition(2) >> 5) >> 8;
		}
	}

	/**
	 * Starts a 10-frame state-2 approach to carIndex with interception disabled and an upward
	 * start of -1280. Only car indices 0 and 1 claim the turn. x is reset to -1 or 1 from the
	 * car's side of x.
	 */
	public static final void startCrash(int carIndex)
	{
		activeCar = carIndex;
		RaceController.state = 2;
		phaseTimer = 10;
		collisionDisabled = true;
		if (carIndex / 2 == 0)
			GameScreen.players[carIndex].claimTurn();
		for (int i = 0; i < 4; i++)
			GameScreen.players[i].setMotionMode(2);
		Actor actor = (GameScreen.players[carIndex]);
		velocity[0] = 0;
		velocity[1] = -1280;
		velocity[2] = 0;
		position[0] = actor.getPosition(0) < 0 ? -1 : 1;
	}

	/**
	 * Position gets velocity minus half a gravity step before velocity loses the full 136. This
	 * matches exact constant-acceleration motion and the solve in launchCar.
	 */
	public static final void stepPhysics()
	{
		position[0] += velocity[0];
		position[1] += velocity[1] - 68;
		position[2] += velocity[2];
		velocity[1] = velocity[1] - 136;
		// In state 4 the object may pass the GameEngine bounds. Otherwise each axis is clamped and
		// its velocity is zeroed.
		if (RaceController.state != 4)
		{
			if (position[0] < GameEngine.boundLeft)
			{
				position[0] = GameEngine.boundLeft;
				velocity[0] = 0;
			}
			if (position[0] > GameEngine.boundRight)
			{
				position[0] = GameEngine.boundRight;
				velocity[0] = 0;
			}
			if (position[2] < GameEngine.boundTop)
			{
				position[2] = GameEngine.boundTop;
				velocity[2] = 0;
			}
			if (position[2] > GameEngine.boundBottom)
			{
				position[2] = GameEngine.boundBottom;
				velocity[2] = 0;
			}
		}
		// Unlike state 2, the floor snaps the object to 768 rather than mirroring it. Vertical
		// speed keeps 5/8 after losing 136, so -1000 becomes 540, and the horizontal speeds are
		// halved.
		if (position[1] < 768)
		{
			position[1] = 768;
			velocity[1] = -velocity[1];
			velocity[1] -= 136;
			velocity[1] = velocity[1] * 5;
			velocity[1] /= 8;
			velocity[0] /= 2;
			velocity[2] /= 2;
		}
	}

	public static final void setShadowVisible(boolean visible)
	{
		carShadow.visible = visible;
		groundShadow.visible = visible;
	}

	/**
	 * Acts only when actor index currently holds the selection. The object is placed 10000 above
	 * that actor, a block is counted, and it is pushed away from targetIndex in state 1.
	 */
	public static final void onOvertake(int index, int targetIndex)
	{
		Actor actor = (GameScreen.players[index]);
		selectedIndex = index;
		if (GameEngine.selectedSlot != index)
			return;
		RaceController.state = 4;
		GameEngine.setSelected((byte)-1);
		setShadowVisible(true);
		position[0] = actor.getPosition(0);
		position[1] = actor.getPosition(1) + 10000;
		position[2] = actor.getPosition(2);
		GameEngine.releaseAll();
		if (targetIndex == GameEngine.getSide())
			GameState2.blocks++;
		if (GameScreen.players[targetIndex].getFacing() == 1)
			GameState2.opponentBlocks++;
		playEventSound(selectedIndex, 3);
		GameEngine.advanceAll(3);
		targetId = GameScreen.players[targetIndex].getSlot();
		applyRandomPush();
		RaceController.state = 1;
		updateShadows();
	}

	/**
	 * Acts only if index is the selected slot. Side index>>1 picks the goal: indices 0 and 1 use
	 * -11008, and 2 and 3 use 11584.
	 */
	public static final void onCarEliminated(int index)
	{
		Actor actor = (GameScreen.players[index]);
		selectedIndex = index;
		int i = index >> 1;
		if (GameEngine.selectedSlot != index)
			return;
		RaceController.state = 4;
		GameEngine.setSelected((byte)-1);
		setShadowVisible(true);
		position[0] = i != 0 ? 11584 : -11008;
		position[1] = 13824;
		position[2] = 0;
		actor.onHookIdle();
		int threshold = actor.computeScore(false);
		qualified = GameEngine.randomByte() < threshold;
		GameEngine.releaseAll();
		if (actor.getFacing() == 0)
			qualified = true;
		if (!qualified)
		{
			(GameScreen.players[index]).advanceTurn();
			// Seeds chooseVelocity. A downward speed of 2048 gives a rebound range of 1024 to
			// 1792.
			velocity[0] = 256;
			velocity[1] = -2048;
			velocity[2] = 0;
			chooseVelocity();
			if (GameState.vibrateOn)
				AppController.display.vibrate(200);
			GameEngine.advanceAll(3);
			RaceController.state = 1;
			GameEngine.resetTimer();
		}
		else
		{
			Game.sendInput(3, false);
			if (i == 0)
			{
				GameState2.shotsTried++;
				GameState2.shotsMade++;
				if (GameState2.fireLevel < 3)
					GameState2.fireLevel++;
			}
			else
			{
				GameState2.opponentShotsTried++;
				GameState2.opponentShotsMade++;
			}
			(GameScreen.players[index]).advanceStraight();
			GameEngine.advanceAll(5);
			velocity[0] = 0;
			velocity[1] = -1024;
			velocity[2] = 0;
			GameState2.scores[i] += 2;
			playEventSound(index, 0);
			GameEngine.startRound((short)2);
			GameEngine.hardMode = false;
			GameEngine.phase = -1;
			GameEngine.resetTimer();
			// When fireLevel has reached 3 for the engine's own side and Actor.endRequested is
			// set, both are cleared.
			if (GameState2.fireLevel == 3 && index == GameEngine.getSide())
			{
				if (Actor.endRequested)
				{
					Actor.endRequested = false;
					GameState2.fireLevel = 0;
				}
			}
		}
		updateShadows();
	}

	/**
	 * Returns -1 unless the object is in state 2 with no slot selected.
	 */
	public static final int getActiveCarIndex()
	{
		if (GameEngine.selectedSlot != -1)
			return -1;
		if (RaceController.state != 2)
			return -1;
		return activeCar;
	}

	/**
	 * Only the two actors on the opposite facing (indices 2f and 2f+1) are tried. Each must be
	 * within a squared distance of 4194304, with a frame difference from -6 to 4. The chance is
	 * base (140, or 179 near base) times scaledArmor times 171 when attacking or 256 otherwise,
	 * shifted down 16 bits, then times the width factor over 256. Example: 140, armor 256, not
	 * attacking and width 256 give 140. The first success wins.
	 */
	public static final boolean findNearbyTarget(boolean flag)
	{
		Actor actor = (GameScreen.players[selectedIndex]);
		for (int i = actor.getOppositeFacing() * 2; i < actor.getOppositeFacing() * 2 + 2; i++)
		{
			Actor other = GameScreen.players[i];
			int rowDiff = actor.getSpriteFrame() - other.getSpriteExtra();
			if (GameEngine.distanceSquared(actor.getPosition(0), actor.getPosition(2),
					other.getPosition(0), other.getPosition(2)) <= 4194304 && rowDiff <= 4
					&& rowDiff >= -6)
			{
				int base = 140;
				if (actor.squaredDistanceToBase() < 16777216)
					base = 179;
				int chance = other.scaledArmor();
				int widthFactor = GameEngine.pickWidthFromTable(other.getFacing());
				int speedFactor = actor.isAttacking() ? 171 : 256;
				chance = base * chance * speedFactor >> 16;
				chance = chance * widthFactor >> 8;
				int roll = GameEngine.randomByte();
				if (roll <= chance)
				{
					nearestIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The object is held 5120 above the actor with zero velocity in state 4, so it falls from
	 * there under free physics.
	 */
	public static final void focusOnCar(int index)
	{
		Actor actor = (GameScreen.players[index]);
		position[0] = actor.getPosition(0);
		position[1] = actor.getPosition(1) + 5120;
		position[2] = actor.getPosition(2);
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
		RaceController.state = 4;
		setShadowVisible(true);
	}

	public static final void setPosition(int coord, int value)
	{
		position[coord] = value;
	}

	/**
	 * Push strength is a random value from 128 to 512, applied to the targetId pair from
	 * scaleTable and shifted down 8 bits.
	 */
	public static final void applyRandomPush()
	{
		int i = GameEngine.randomRange(128, 512);
		velocity[0] = GameEngine.scaleTable[targetId * 2 + 0] * i >> 8;
		velocity[1] = 0;
		velocity[2] = GameEngine.scaleTable[targetId * 2 + 1] * i >> 8;
	}

	public static final void playEventSound(int index, int eventType)
	{
		boolean messageA = false;
		boolean messageB = false;
		// index % 4 lets callers pass any non-negative index.
		Actor actor = (GameScreen.players[index % 4]);
		int i = 0;
		// A streak of 4 or more straights or turns sets the matching flag and resets the actor's
		// counters. If both are reached, the reset happens twice.
		if (actor.getStraightCount() >= 4)
		{
			messageA = true;
			actor.resetCounters();
		}
		if (actor.getTurnCount() >= 4)
		{
			messageB = true;
			actor.resetCounters();
		}
		// Types 1 and 4 show a message only on a streak and return otherwise. An unknown type
		// shows nothing.
		switch (eventType)
		{
		case 0:
			i = messageA ? GameEngine.pickRandom(34, 35) : GameEngine.pickOne(10, 11, 12);
			break;
		case 1:
			if (messageA)
				i = GameEngine.pickRandom(34, 35);
			else
				return;
			break;
		case 2:
			if (messageA)
				i = GameEngine.pickRandom(34, 35);
			else
				i = GameEngine.randomRange(0, 7) + 14;
			break;
		case 3:
			i = GameEngine.randomRange(0, 3) + 22;
			break;
		case 4:
			if (messageB)
				i = 33;
			else
				return;
			break;
		case 5:
			if (messageB)
				i = 33;
			else
				i = GameEngine.randomRange(0, 6) + 26;
			break;
		default:
			return;
		}
		// Message ids 22 and 23 are shown by id alone; every other id is shown with the actor's
		// stats. Each message stays on the panel for 30 ticks.
		if (i == 22 || i == 23)
			InfoPanel.showId(i);
		else
			InfoPanel.showText(i, actor.getStatsData());
		InfoPanel.setTimer(30);
	}
}
