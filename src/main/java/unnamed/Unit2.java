/*
 * Implements every kind of game actor in one class, switching on kind for spawning, per-frame
 * updates, drawing and key handling. GameCanvas3 calls initState (directly or through launch) to
 * reset a unit, tick each frame with elapsed milliseconds, and paint to draw it. Each of these
 * dispatches to per-kind init, update and paint methods. Positions live in pos as 16.16 fixed
 * point, and syncScreen or syncPosition must run after any move so screenX/screenY and tilePos
 * stay derived from it. Units act on each other through GameCanvas3.actors, indexed by uid, via
 * checkCollision, applyHit and die, and through tile values written into the collision layer by
 * markArea. Static fields are shared scratch vectors and globals, so two methods that both use one
 * scratch vector overwrite each other's contents.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit2 {
	// shared scratch vectors (16.16 fixed point)
	public static int[] tmpVec = new int[4];
	public static int[] spareVec = new int[4];
	/**
	 * Aim point used by tracePath and updateBullet (a few pixels above the target's screen
	 * position) and route position for paintTower.
	 */
	public static int[] anchorVec = new int[4];
	/**
	 * Written by computeSidePoints as the two probe points for checkCollision; canStep also reuses
	 * sidePointA for the goal tile, and paintRider reuses it for a route position, so any
	 * collision check overwrites them.
	 */
	public static int[] sidePointA = new int[4];
	public static int[] sidePointB = new int[4];
	/**
	 * Holds the pre-check position in tryAct so a same-kind overlap can be restored, and the
	 * interpolated spark position in paintSparks.
	 */
	public static int[] workPos = new int[4];
	/**
	 * wanderNearGoal puts its next target one tile ahead of the unit, along the heading held in
	 * wanderTarget[3].
	 */
	public static int[] wanderTarget = new int[4];
	public static int[] scratchA = new int[4];
	public static int[] scratchB = new int[4];
	public static int[] scratchF = new int[4];

	// intrusive linked list of active units
	public int nextIndex = -1;
	/**
	 * damageArea walks these links through nextIndex, starting at GameCanvas3.cameraMinX and
	 * stopping at -1.
	 */
	public int prevIndex = -1;

	public int kind; // unit/object type
	public int uid; // unique id
	public int variant;
	public int subtype;
	/**
	 * Index use in this class: [1] animation base added to mode, [2] size or x half-extent in
	 * 16.16, [3] y half-extent for markArea and isInRange (also a start distance for launchers and
	 * a touch range for walker subtype 60), [4] maximum hit points, [5] damage dealt, [6] move
	 * speed.
	 */
	public int[] stats; // per-unit stat block (hp/speed/size/anim base/...)
	public int screenX;
	public int screenY;
	/**
	 * syncScreen sets this to screenY, syncPosition to the raw 16.16 height pos[2], and
	 * updateBullet to one above the unit it hit.
	 */
	public int altitude;
	public int[] prevPos = new int[4]; // position before the current step
	public int[] pos = new int[4]; // [0:x,1:y,2:z,3:angle]
	/**
	 * Derived from pos by shifting with GameCanvas3.shiftX and shiftY, so it is only current after
	 * syncScreen or syncPosition.
	 */
	public int[] tilePos = new int[4]; // tile coords
	public int pathId;
	public int[][] path; // current route
	/**
	 * Distance in the route's 16.16 units, advanced by moveSpeed*dt>>>10 per walkPath call and
	 * compared with pathLength.
	 */
	public int pathStep; // distance travelled along the route
	public int pathLength; // total route length
	/**
	 * Starts at -1 in initState, so the first updateTile always fires leaveTile and enterTile.
	 */
	public int lastTile; // tile the unit stood on last update
	/**
	 * Reused per kind: a re-plan budget reduced by distance moved for pathing units, a remaining
	 * duration in ms for riders in modes 5 and 8, the next mode to push for traps, and a saved
	 * rider heading for catapults and launchers.
	 */
	public int attackTimer;
	/**
	 * Bits used here: 1 set by setSelected(false) and skipped by paint and isAvailable, 2 set by
	 * die, 8 makes a unit a collision target, 0x10 a pushed mode awaiting restore, 0x20 set only
	 * during spawnChild, 0x40 skipped by paint, 0x80 tile tracking, 0x100 route walking inside
	 * tick, 0x200 no forward offset in collision probes, 0x400 relaunch when the death animation
	 * ends.
	 */
	public int flags; // status bitfield
	public boolean grabbed;
	public int savedMode; // mode to return to after a temporary mode
	public int mode; // current mode id
	public int modeTimer; // ms since mode start
	/**
	 * Reused per kind: attack exchanges for fighters, kill count for bullets, damage cooldown for
	 * patrollers, mode timer for turrets, saved rider speed or heading for slides, catapults and
	 * launchers, and the group id for signs (-1 means none).
	 */
	public int counter;
	public int moveSpeed;
	public int hitPoints;

	/**
	 * Index of the unit found by the last checkCollision that returned 2.
	 */
	public static int targetIndex;
	public static int flipIndex;
	/**
	 * Closest attacker distance and its index, gathered through updateMinDist by units calling
	 * arriveAtTarget on GameCanvas3.player, and read and reset by attackNearby.
	 */
	public static int minDist;
	public static int bestIndex;
	/**
	 * Milliseconds with no attacker; attackNearby pushes mode 12 after 10000 unless holdPosition
	 * is set.
	 */
	public static int idleTime;
	/**
	 * Set to 300 by summonHelper(true); updateTower counts it down and calls summonHelper(false)
	 * when it reaches zero or below.
	 */
	public static int retreatTimer;
	public static int killCount;
	/**
	 * Set from tiles 100..103 by onCommand (to 3, 2, 1 and 4) and acted on by handleTowerKey; -1
	 * means none.
	 */
	public static int pendingCmd;
	public static int savedHitPoints;
	public static int healTimer;
	/**
	 * Stops attackNearby after its path walk; setRunning(false) and tryRetreat set it, resetFlags
	 * clears it.
	 */
	public static boolean paused;
	public static boolean holdPosition;
	public static boolean escaping;
	public static boolean isRetreating;
	public static boolean respawnPending;
	public static boolean autoHeal;
	/**
	 * Set by a key press that handleTowerKey did not consume; handleBack only acts on a release of
	 * key 4 that follows such a press.
	 */
	public static boolean pressSeen;
	/**
	 * Alternates between the two hit sounds in applyTick.
	 */
	public static int flipCount;
	public static int auxCounter;
	public static int[] savedPos = new int[4];
	public static int[] resetPos = new int[4];
	public static int spawnCount;
	/**
	 * Soldier goal: [0..2] a position, [3] the soldier state read by updateMarch (0 follow a
	 * target, 1 walk to the goal, 2 wait for a nearby target, 3 wander near the goal).
	 */
	public int[] moveGoal;

	// slots of bombState
	public static int IDX_PROGRESS = 0;
	public static int IDX_LENGTH = 1;
	public static int IDX_MODE = 2;
	public static int IDX_TIME_LEFT = 3;
	public static int IDX_DAMAGE = 4;
	public static int IDX_RADIUS = 5;
	public static int IDX_CHARGE = 6;
	public static int IDX_TARGET = 7;
	public static int STATE_SLOTS = 8;
	/**
	 * Allocated only for kind 5 by initBombState and filled by launchAt or initBomb; PROGRESS and
	 * LENGTH are 16.16 distances compared by isInFlight, and CHARGE runs from 0 to 1000 to scale
	 * RADIUS in damageArea.
	 */
	public int[] bombState;

	/** Unit the rider is currently attached to; -1 when none. */
	public static int rideTarget;
	/**
	 * Kind 15 only: fifteen spark lifetimes in 16.16 (65536 is one unit) and their spawn points,
	 * filled by spawnSpark.
	 */
	public int[] sparkTimers;
	public int[][] sparkPos;
	/**
	 * Set by hitUnit from a shell's IDX_TARGET slot when it first kills a kind 16 unit;
	 * onWalkerDeath passes it to fireBullet.
	 */
	public static int lastSlot;
	/**
	 * One bit per pickup variant already collected, set through bitFor in collect.
	 */
	public static int killedMask;
	public static int damageOverride = 0;
	public static int iconId = 0;
	/**
	 * Sprite ids that paintGroup draws at waypoints, picked by types[index] % 3.
	 */
	public static final int[] levelGlyphs = {630, 631, 632};
	/**
	 * Set from a shell's IDX_TARGET slot when it hits a kind 23 unit; updateEnemy passes it to
	 * recordHit in state 1.
	 */
	public static int rallyIndex;
	public int fadeTimer;
	public boolean fading;
	/**
	 * planPath turns index i into heading 102944 * i, so {1,0} is heading 0 and {-1,0} is 205888.
	 */
	public static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
	public static int retryCount;
	/**
	 * Scratch tile coordinate shared by directionIndex, canStep and planPath.
	 */
	public static int[] stepTile = new int[4];
	/**
	 * Actor index this unit chases or aims at; -1 means none.
	 */
	public int targetUid;

	public Unit2(int kind) {
		this.kind = kind;
	}

	/**
	 * Sets iconId from GameCanvas3.countAchievements and clears the collected-pickup mask.
	 */
	public static void resetGlobals() {
		initIconId();
		clearKilledMask();
	}

	/**
	 * Resets the shared unit state, places the unit at its current screenX/screenY (which must
	 * already be set) and then runs the per-kind init; kinds without a case, such as 4 or 6, get
	 * only the common reset.
	 */
	public final void initState() {
		// Overwrites every flag bit and leaves only bit 1, so the unit is not painted until its
		// kind init or launch calls setSelected(true).
		flags = 1;
		hitPoints = stats[4];
		path = null;
		pathStep = 0;
		lastTile = -1;
		// placeAt runs before the kind init because initTower copies pos into savedPos.
		placeAt(screenX, screenY);
		switch (kind) {
			case 1 :
				initTower();
				return;
			case 2 :
				initEnemy();
				return;
			case 3 :
				initSoldier();
				return;
			case 5 :
				initBombState();
				return;
			case 7 :
				initRider();
				return;
			case 8 :
				initBullet();
				return;
			case 9 :
				initObstacle();
				return;
			case 10 :
				initPatroller();
				return;
			case 11 :
				initTrap();
				return;
			case 12 :
				initSlide();
				return;
			case 13 :
				initCatapult();
				return;
			case 14 :
				initLauncher();
				return;
			case 15 :
				initSwarm();
				return;
			case 16 :
				initWalker();
				return;
			case 17 :
				initBomber();
				return;
			case 18 :
				initPickup();
				return;
			case 19 :
				initGate();
				return;
			case 20 :
				initMover();
				return;
			case 21 :
				initTurret();
				return;
			case 22 :
				initSign();
				return;
			case 23 :
				initHide();
				break;
			default :
				break;
		}
	}

	public final void tick(int dt) {
		modeTimer += dt;
		// prevPos is taken before any movement this frame; checkCollision restores it on contact
		// and approxDistance measures the step from it.
		prevPos[0] = pos[0];
		prevPos[1] = pos[1];
		prevPos[2] = pos[2];
		// animationIds holds the duration of each animation; once a dead unit's current one has
		// played, bit 0x400 relaunches it, otherwise it is hidden.
		if (0 != (flags & 2) && modeTimer >= GameCanvas3.animationIds[stats[1] + mode]) {
			if (0 != (flags & 0x400)) {
				launch();
				return;
			}
			setSelected(false);
		}
		// A grabbed unit is moved by the battle's pull alone.
		if (grabbed) {
			return;
		}
		// A mode set by pushMode lasts for its animation length, then the saved mode returns.
		if (0 != (flags & 0x10) && modeTimer >= GameCanvas3.animationIds[stats[1] + mode]) {
			setMode(savedMode);
		}
		// With bit 0x100 the route walk replaces the kind update; when the walk ends the unit goes
		// idle in mode 0 and checks its tile once.
		if (0 != (flags & 0x100)) {
			if (!walkPath(dt)) {
				flags &= ~0x100;
				setMode(0);
				if (0 != (flags & 0x80)) {
					updateTile();
				}
			}
			return;
		}
		switch (kind) {
			case 1 :
				updateTower(dt);
				break;
			case 2 :
				updateEnemy(dt);
				break;
			case 3 :
				updateMarch(dt);
				break;
			case 5 :
				updateShell(dt);
				break;
			case 7 :
				updateRider(dt);
				break;
			case 8 :
				updateBullet(dt);
				break;
			case 10 :
				updatePatroller(dt);
				break;
			case 11 :
				updateTrap();
				break;
			case 12 :
				updateSlide(dt);
				break;
			case 13 :
				updateCatapult(dt);
				break;
			case 14 :
				updateLauncher(dt);
				break;
			case 15 :
				updateSparks(dt);
				break;
			case 16 :
				updateWalker(dt);
				break;
			case 18 :
				updatePickup();
				break;
			case 20 :
				updateMover(dt);
				break;
			case 21 :
				updateTurret(dt);
				break;
			case 23 :
				updateFade(dt);
				break;
			default :
				break;
		}
		// Runs after movement so tile enter and leave events see this frame's position.
		if (0 != (flags & 0x80)) {
			updateTile();
		}
	}

	public final void paint(Graphics graphics) {
		// 0x41 tests two bits together, so a unit is skipped when either bit 1 or bit 0x40 is set.
		if (0 != (flags & 0x41)) {
			return;
		}
		switch (kind) {
			case 1 :
				paintTower(graphics);
				return;
			case 7 :
				paintRider(graphics);
				return;
			case 15 :
				paintSparks(graphics);
				return;
			case 18 :
				paintPickup(graphics);
				return;
			case 22 :
				paintGroup(graphics);
				return;
			default :
				paintFrame(graphics);
				return;
		}
	}

	/**
	 * Picks the sprite for base + mode: the frame set is chosen by heading through scaleAngle, and
	 * the frame by time. For example, with 4 frames and a 400 ms animation, modeTimer 250 gives
	 * 250*4/400 = 2, and 450 wraps to 4 % 4 = 0. Returns -1 when either array is empty.
	 */
	private int action(int base) {
		int index = base + mode;
		short[][] frames = GameCanvas3.animationFrames[index];
		short duration = GameCanvas3.animationIds[index];
		if (0 == frames.length) {
			return -1;
		}
		short[] sequence = frames[GameCanvas3.scaleAngle(pos[3], frames.length, false)];
		if (0 == sequence.length) {
			return -1;
		}
		switch (mode) {
			case 3 :
				if (kind == 1) {
					// the tower animates with the shared progress counters
					return sequence[GameCanvas3.ballVx * sequence.length / GameCanvas3.ballVy % sequence.length];
				}
				break;
			default :
				break;
		}
		return sequence[modeTimer * sequence.length / duration % sequence.length];
	}

	private void paintFrame(Graphics graphics) {
		int index = action(stats[1]);
		if (-1 != index) {
			GameCanvas3.drawSprite(graphics, index, screenX, screenY);
		}
	}

	private void paintFrameAt2(Graphics graphics, int base) {
		int index = action(base);
		if (-1 != index) {
			GameCanvas3.drawSprite(graphics, index, screenX, screenY);
		}
	}

	/**
	 * Only kind 1 handles presses; the return value tells the caller whether the key was consumed.
	 */
	public final boolean onKeyPress(int key) {
		switch (kind) {
			case 1 :
				return handleTowerKey(key);
			default :
				return false;
		}
	}

	/**
	 * A kind 1 unit consumes every release, even when handleBack ignores the key.
	 */
	public final boolean onKeyRelease(int key) {
		switch (kind) {
			case 1 : {
				handleBack(key);
				return true;
			}
			default :
				return false;
		}
	}

	/**
	 * True when every required bit is set and no excluded bit is; for example hasFlags(8, 3) needs
	 * bit 8 with bits 1 and 2 both clear.
	 */
	public final boolean hasFlags(int required, int excluded) {
		if ((flags & required) == required && (flags & excluded) == 0) {
			return true;
		}
		return false;
	}

	public final boolean isNear(int x, int y, int margin) {
		// The addition binds before the shift, so margin is 16.16 like stats[2]; size 10<<16 and
		// margin 5<<16 give 15 pixels, compared with the larger of the x and y pixel gaps.
		if (Math.max(Math.abs(x - screenX), Math.abs(y - screenY)) < stats[2] + margin >> 16) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 0x20 is set on this unit only while findActor runs, and is also forced into the flags
	 * passed to it.
	 */
	public final Unit2 spawnChild(int first, int second, int third, int fourth, int spawnFlags) {
		flags |= 0x20;
		Unit2 child = GameCanvas3.findActor(first, second, third, fourth, spawnFlags | 0x20);
		flags &= ~0x20;
		return child;
	}

	/**
	 * Builds two probe points on either side of the unit, offset by stats[2] across the axis the
	 * heading mostly follows and, unless bit 0x200 is set, pushed stats[2] ahead. At heading 0,
	 * cos is 65536, so stepX equals the size and both points move ahead in x, one size above and
	 * one below in y. Height is zeroed.
	 */
	private void computeSidePoints(int[] left, int[] right) {
		left[0] = pos[0];
		left[1] = pos[1];
		left[2] = 0;
		right[0] = pos[0];
		right[1] = pos[1];
		right[2] = 0;
		int stepX = GameCanvas3.fixedMul(stats[2], GameCanvas3.cosFixed(pos[3]));
		int stepY = GameCanvas3.fixedMul(stats[2], GameCanvas3.sinFixed(pos[3]));
		if (Math.abs(stepX) >= Math.abs(stepY)) {
			if ((flags & 0x200) == 0) {
				left[0] += stepX;
				right[0] += stepX;
			}
			left[1] += stats[2];
			right[1] -= stats[2];
			return;
		}
		if ((flags & 0x200) == 0) {
			left[1] += stepY;
			right[1] += stepY;
		}
		left[0] += stats[2];
		right[0] -= stats[2];
	}

	/**
	 * Converts pixel coordinates to 16.16 and puts the unit on the ground.
	 */
	public final void placeAt(int x, int y) {
		pos[0] = x << 16;
		pos[1] = y << 16;
		pos[2] = 0;
		syncScreen();
	}

	public final void setPosFrom(int[] source) {
		pos[0] = source[0];
		pos[1] = source[1];
		pos[2] = source[2];
	}

	public final void setPosFromUnit(Unit2 other) {
		pos[0] = other.pos[0];
		pos[1] = other.pos[1];
		pos[2] = other.pos[2];
	}

	public final void syncScreen() {
		screenX = pos[0] >> 16;
		// Height is subtracted before the shift, so a raised unit is drawn higher on screen while
		// its ground position is unchanged.
		screenY = pos[1] - pos[2] >> 16;
		altitude = screenY;
		tilePos[0] = pos[0] >> GameCanvas3.shiftX;
		tilePos[1] = pos[1] >> GameCanvas3.shiftY;
	}

	/**
	 * Chebyshev distance in 16.16, the measure the range constants in this class are compared
	 * against; 3276800 is 50<<16, so it means within 50 pixels on both axes.
	 */
	public final int distanceTo(Unit2 other) {
		return Math.max(Math.abs(other.pos[0] - pos[0]), Math.abs(other.pos[1] - pos[1]));
	}

	public final int distanceToPoint(int[] point) {
		return Math.max(Math.abs(point[0] - pos[0]), Math.abs(point[1] - pos[1]));
	}

	public final void setAngle(int angle) {
		pos[3] = GameCanvas3.normalizeAngle(angle);
	}

	private void setAngleToward(int dx, int dy) {
		setAngle(GameCanvas3.atan2Fixed(dx, dy));
	}

	public final void faceTowards(int[] point) {
		setAngleToward(point[0] - pos[0], point[1] - pos[1]);
	}

	private void faceUnit(Unit2 other) {
		faceTowards(other.pos);
	}

	/**
	 * Starts the route from its beginning and caches its total length for walkPath.
	 */
	public final void setPath(int[][] route) {
		path = route;
		pathStep = 0;
		pathLength = GameCanvas3.routeTotalLength(path);
	}

	/**
	 * Returns false and leaves the current path untouched when the unit has no route id.
	 */
	public final boolean followPath() {
		if (-1 == pathId) {
			return false;
		}
		setPath(GameCanvas3.getRoute(pathId));
		return true;
	}

	public final void clearPath(boolean cancel) {
		path = null;
		if (cancel) {
			cancelAction();
		}
	}

	/**
	 * Advances along the route and returns false when it cannot: no route, hit mode 6, dead, or
	 * the end reached (which also clears the path and runs cancelAction). For example, moveSpeed
	 * 3932160 at dt 50 gives 3932160*50>>>10 = 192000, about 2.9 pixels.
	 */
	private boolean walkPath(int dt) {
		if (null == path) {
			return false;
		}
		if (mode == 6) {
			return false;
		}
		if (0 != (flags & 2)) {
			return false;
		}
		if (pathLength - pathStep <= 0) {
			clearPath(true);
			return false;
		}
		pathStep += moveSpeed * dt >>> 10;
		int angle;
		// distanceAlongRoute returns Integer.MIN_VALUE when the step lies outside the route;
		// otherwise the heading it returns is stored in pos[3].
		if ((angle = GameCanvas3.distanceAlongRoute(path, pathStep)) == Integer.MIN_VALUE) {
			clearPath(true);
			return false;
		}
		pos[3] = angle;
		GameCanvas3.moveAlongRoute(pos, path, pathStep);
		syncScreen();
		return true;
	}

	/**
	 * The player's damage goes through applyTick; others lose hit points, stop at 0 and die, or
	 * else restart their timer and play hit mode 6 unless they are walking a route.
	 */
	public final void applyHit(int damage) {
		if (GameCanvas3.player == this) {
			applyTick(damage);
			return;
		}
		hitPoints -= damage;
		if (hitPoints <= 0) {
			hitPoints = 0;
			die();
			return;
		}
		modeTimer = 0;
		if ((flags & 0x100) == 0) {
			pushMode(6);
		}
	}

	private void die() {
		// notifyDeath fires only on the first death, with the unit already marked dead (the level
		// scripts test its flag 2); later calls still reset speed, mode and sound.
		if ((flags & 2) == 0) {
			flags |= 2;
			GameCanvas3.onTileChanged(uid);
		}
		moveSpeed = 0;
		flags |= 2;
		// Deaths of units other than GameCanvas3.player are reported to recordEvent.
		if (GameCanvas3.player.uid != uid) {
			GameCanvas3.recordEvent(uid);
		}
		// The death sound depends on subtype first and then on kind; every branch ends in mode 2.
		switch (subtype) {
			case 38 :
			case 53 :
				if (!GameCanvas3.isSoundPlaying(20)) {
					GameCanvas3.requestSound(20);
				}
				break;
			default :
				switch (kind) {
					case 2 :
					case 3 :
					case 21 :
						if (!GameCanvas3.isSoundPlaying(21)) {
							GameCanvas3.requestSound(21);
						}
						setMode(2);
						return;
					case 7 :
						if (!GameCanvas3.isSoundPlaying(19)) {
							GameCanvas3.requestSound(19);
						}
						setMode(2);
						return;
					case 16 :
						onWalkerDeath();
						if (!GameCanvas3.isSoundPlaying(21)) {
							GameCanvas3.requestSound(21);
						}
						setMode(2);
						return;
					default :
						setMode(2);
						return;
				}
		}
		setMode(2);
	}

	/**
	 * Runs when a path is cleared with cancel; only kind 1 reacts, by idling and clearing paused.
	 */
	private void cancelAction() {
		switch (kind) {
			case 1 :
				resetFlags();
				break;
			default :
				break;
		}
	}

	private void maybeSteer(boolean visible) {
		// A kind 20 unit that is being hidden writes tile value 1 over its own area.
		if (!visible && kind == 20) {
			markArea(pos, 1);
		}
	}

	/**
	 * Does nothing when the unit is already in the requested state (bit 1 clear means shown), so
	 * link and unlink calls never repeat.
	 */
	public final void setSelected(boolean visible) {
		if (visible != ((flags & 1) != 0)) {
			return;
		}
		if (visible) {
			flags &= ~1;
			GameCanvas3.linkObject(uid);
		} else {
			flags |= 1;
			GameCanvas3.unlinkObject(uid);
		}
		maybeSteer(visible);
	}

	public final boolean isAvailable() {
		if (0 == (flags & 1)) {
			return true;
		}
		return false;
	}

	/**
	 * The same mode does not restart its timer; a new mode clears bit 0x10, so a pending pushed
	 * mode is dropped rather than restored.
	 */
	public final void setMode(int newMode) {
		grabbed = false;
		if (newMode == mode) {
			return;
		}
		mode = newMode;
		modeTimer = 0;
		flags &= ~0x10;
	}

	/** Set when the battle starts pulling this unit; the next mode it is given (the throw sets 3) lets it go. */
	public final void setGrabbed(boolean grabbed) {
		this.grabbed = grabbed;
	}

	/**
	 * If a pushed mode is already pending, the saved mode is restored first so savedMode never
	 * holds a temporary mode. For example, from mode 1, pushMode(6) saves 1; a later pushMode(5)
	 * restores 1, saves it again and plays 5.
	 */
	public final void pushMode(int newMode) {
		if (newMode == mode) {
			return;
		}
		if (0 != (flags & 0x10)) {
			setMode(savedMode);
		}
		savedMode = mode;
		mode = newMode;
		modeTimer = 0;
		flags |= 0x10;
	}

	private void moveForward(int dt) {
		if (moveSpeed == 0) {
			return;
		}
		// Steps moveSpeed*dt>>>10 along the heading, split into x and y by cos and sin.
		int step = moveSpeed * dt >>> 10;
		pos[0] += GameCanvas3.fixedMul(step, GameCanvas3.cosFixed(pos[3]));
		pos[1] += GameCanvas3.fixedMul(step, GameCanvas3.sinFixed(pos[3]));
		syncScreen();
	}

	/**
	 * Fires leave and enter only when the layer tile under the unit changes.
	 */
	private void updateTile() {
		int tile = GameCanvas3.getLayerTile(tilePos[0], tilePos[1]);
		if (lastTile != tile) {
			leaveTile(lastTile);
			enterTile(tile);
			lastTile = tile;
		}
	}

	/**
	 * The tile argument is not passed on; GameCanvas3 is told only the unit's uid.
	 */
	private void leaveTile(int tile) {
		GameCanvas3.onKeyRelease(uid);
	}

	private void enterTile(int tile) {
		GameCanvas3.handleKey(uid, tile);
		switch (kind) {
			case 1 :
				onCommand(tile);
				break;
			default :
				break;
		}
	}

	/**
	 * Re-runs the full reset, snaps to the first waypoint of the unit's route when it has one,
	 * then shows it.
	 */
	public final void launch() {
		initState();
		if (pathId != -1) {
			GameCanvas3.copyVec2(pos, GameCanvas3.routes[pathId][0]);
		}
		syncScreen();
		setSelected(true);
	}

	/** Returns 0 when free, 1 on a wall, 2 on a unit (targetIndex), 3 on a special tile. */
	private int checkCollision() {
		// Tile checks give 3 for tile 4 under the centre, then 1 for tile 1 at any probe point,
		// overriding 3; tile 2 also blocks, except for kinds 5 and 8.
		int result = 0;
		computeSidePoints(sidePointA, sidePointB);
		int centerTile = GameCanvas3.getLayerTile(tilePos[0], tilePos[1]);
		int leftTile = GameCanvas3.getLayerTile(sidePointA[0] >> GameCanvas3.shiftX, sidePointA[1] >> GameCanvas3.shiftY);
		int rightTile = GameCanvas3.getLayerTile(sidePointB[0] >> GameCanvas3.shiftX, sidePointB[1] >> GameCanvas3.shiftY);
		if (4 == centerTile) {
			result = 3;
		}
		if (1 == centerTile || 1 == leftTile || 1 == rightTile) {
			result = 1;
		}
		if (5 != kind && 8 != kind && (2 == centerTile || 2 == leftTile || 2 == rightTile)) {
			result = 1;
		}
		// Units are only tested when the tiles are clear; the first collidable unit in
		// activeIndices within the sum of both sizes wins.
		if (0 == result) {
			for (int index = 0; index < GameCanvas3.activeIndices.length; index++) {
				Unit2 other = GameCanvas3.actors[GameCanvas3.activeIndices[index]];
				if (this != other && other.isAvailable() && 0 != (other.flags & 8)
						&& distanceTo(other) < stats[2] + other.stats[2]) {
					targetIndex = GameCanvas3.activeIndices[index];
					result = 2;
					break;
				}
			}
		}
		// Any contact puts the unit back at prevPos, so callers must have moved it after tick
		// stored prevPos.
		if (0 != result) {
			GameCanvas3.copyVec3(pos, prevPos);
			syncScreen();
		}
		return result;
	}

	private void initTower() {
		// Bits 0x80 and 8 give this unit tile events and make it a collision target; the remaining
		// lines reset the statics it shares with the other kind 1 helpers.
		flags |= 0x88;
		pendingCmd = -1;
		flipIndex = 0;
		retreatTimer = 0;
		idleTime = 0;
		healTimer = 0;
		spawnCount = 0;
		setIdleAllowed(true);
		setRunning(true);
		isRetreating = false;
		savedPos[0] = pos[0];
		savedPos[1] = pos[1];
		savedPos[2] = pos[2];
		respawnPending = false;
		escaping = false;
		GameCanvas3.setMuted(false);
	}

	/**
	 * Brings a dead unit back: clears the dead and hidden bits and restores hit points and
	 * position from savedHitPoints and resetPos.
	 */
	private void resetToHome() {
		flags &= ~2;
		flags &= ~1;
		hitPoints = savedHitPoints;
		pos[0] = resetPos[0];
		pos[1] = resetPos[1];
		pos[2] = resetPos[2];
		syncScreen();
		setMode(0);
		GameCanvas3.focusOn(uid, 0);
		respawnPending = false;
	}

	private void updateTower(int dt) {
		// A dead unit waits until the death animation has hidden it (tick sets bit 1), then either
		// respawns at home or calls resumeGame.
		if (0 != (flags & 2)) {
			if (0 != (flags & 1)) {
				if (respawnPending) {
					resetToHome();
					return;
				}
				GameCanvas3.resumeGame();
			}
			return;
		}
		// When GameCanvas3.currentState is not -1 the unit fights on its own through attackNearby
		// instead of reading keys.
		if (-1 != GameCanvas3.currentState) {
			attackNearby(dt);
			return;
		}
		if (retreatTimer > 0) {
			retreatTimer -= dt;
			if (retreatTimer <= 0) {
				summonHelper(false);
			}
		}
		minDist = Integer.MAX_VALUE;
		bestIndex = -1;
		// Integer.MIN_VALUE stands for no heading, both when input is locked and when no direction
		// key is held.
		int heading = GameCanvas3.inputLocked ? Integer.MIN_VALUE : headingFromKeys();
		switch (mode) {
			case 0 :
				if (heading != Integer.MIN_VALUE) {
					pos[3] = heading;
					moveSpeed = stats[6];
					setMode(1);
				}
				break;
			case 1 :
				if (heading == Integer.MIN_VALUE) {
					moveSpeed = 0;
					setMode(0);
					break;
				}
				pos[3] = heading;
				break;
			default :
				break;
		}
		if (heading != Integer.MIN_VALUE) {
			// Movement only happens in modes 0 and 1, so a pushed mode such as hit mode 6 stops
			// the unit; walking into a kind 18 unit collects it.
			switch (mode) {
				case 0 :
				case 1 : {
					moveForward(dt);
					if (checkCollision() == 2 && GameCanvas3.actors[targetIndex].kind == 18) {
						GameCanvas3.actors[targetIndex].collect();
					}
					break;
				}
				default :
					break;
			}
		}
		if (autoHeal) {
			// 65536*dt>>10 is 64 per millisecond, so each hit point takes just over 1024 ms, and
			// hit points never rise above stats[4].
			healTimer += 65536 * dt >> 10;
			if (healTimer > 65536) {
				hitPoints = Math.min(hitPoints + 1, stats[4]);
				healTimer -= 65536;
			}
		}
	}

	private void paintTower(Graphics graphics) {
		switch (GameCanvas3.currentState) {
			case 0 : {
				int x;
				int y;
				// In state 0 with difficulty 5, sprite 657 is drawn at the point ballVx along
				// obstacleMap instead of under the unit.
				if (GameCanvas3.difficulty == 5) {
					GameCanvas3.positionOnRoute(GameCanvas3.obstacleMap, GameCanvas3.ballVx, anchorVec);
					x = anchorVec[0] >> 16;
					y = anchorVec[1] >> 16;
				} else {
					x = pos[0] >> 16;
					y = pos[1] >> 16;
				}
				GameCanvas3.drawSprite(graphics, 657, x, y);
				break;
			}
			default : {
				GameCanvas3.drawSprite(graphics, 657, pos[0] >> 16, pos[1] >> 16);
				break;
			}
		}
		paintFrame(graphics);
	}

	private boolean handleTowerKey(int key) {
		// Keys 7 and 4 act on a pending command: in setting 0 a completed stat shows its message,
		// otherwise an unlocked level (or any in debug mode) is selected and started; in other
		// settings the command is dropped.
		if (pendingCmd != -1 && (7 == key || 4 == key)) {
			if (GameCanvas3.getCurrentSetting() == 0) {
				if (GameCanvas3.isStatComplete(pendingCmd)) {
					GameCanvas3.startMessage(pendingCmd);
				} else if (GameCanvas3.debugMode || GameCanvas3.isLevelUnlocked(pendingCmd)) {
					GameCanvas3.selectMission(pendingCmd);
					GameCanvas3.advanceMission();
				}
			} else {
				pendingCmd = -1;
			}
			return true;
		}
		// allWon is true only during this onSceneEvent call.
		if (GameCanvas3.exitAvailable && 4 == key) {
			GameCanvas3.allWon = true;
			GameCanvas3.onSceneEvent(5, 0, lastTile);
			GameCanvas3.allWon = false;
		}
		pressSeen = true;
		return false;
	}

	/**
	 * Acts only on a release of key 4 that follows an unconsumed press and comes while no retreat
	 * timer runs; then, if escaping is set, summonHelper(true) starts.
	 */
	private boolean handleBack(int key) {
		if (key != 4) {
			return true;
		}
		if (!pressSeen) {
			return true;
		}
		pressSeen = false;
		if (retreatTimer > 0) {
			return true;
		}
		if (escaping) {
			summonHelper(true);
		}
		return true;
	}

	/**
	 * Direction 1 maps to 0, 2 to 102944, 3 to 205888 and 0 to 308832 (three times 102944); any
	 * other value gives Integer.MIN_VALUE.
	 */
	public static int angleForDirection(int direction) {
		switch (direction) {
			case 0 :
				return 308832;
			case 1 :
				return 0;
			case 2 :
				return 102944;
			case 3 :
				return 205888;
			default :
				return Integer.MIN_VALUE;
		}
	}

	/** Heading from the pressed direction keys, or Integer.MIN_VALUE when none is held. */
	public static int headingFromKeys() {
		int heading = Integer.MIN_VALUE;
		// When several keys are held, flags[1] wins over flags[2], then flags[3], then flags[0].
		if (GameCanvas3.flags[1]) {
			heading = angleForDirection(1);
		} else if (GameCanvas3.flags[2]) {
			heading = angleForDirection(2);
		} else if (GameCanvas3.flags[3]) {
			heading = angleForDirection(3);
		} else if (GameCanvas3.flags[0]) {
			heading = angleForDirection(0);
		}
		return heading;
	}

	private void onCommand(int tile) {
		// Tile 9 switches to state 0 and looks for a puzzle at the unit; tiles 100 to 103 select
		// commands 3, 2, 1 and 4 in setting 0 only, and any other tile drops the pending command.
		switch (tile) {
			case 9 :
				GameCanvas3.setState(0);
				syncScreen();
				GameCanvas3.findPuzzleAt(pos[0], pos[1]);
				break;
			case 100 :
				if (GameCanvas3.getCurrentSetting() == 0) {
					pendingCmd = 3;
				}
				break;
			case 101 :
				if (GameCanvas3.getCurrentSetting() == 0) {
					pendingCmd = 2;
				}
				break;
			case 102 :
				if (GameCanvas3.getCurrentSetting() == 0) {
					pendingCmd = 1;
				}
				break;
			case 103 :
				if (GameCanvas3.getCurrentSetting() == 0) {
					pendingCmd = 4;
				}
				break;
			default :
				pendingCmd = -1;
				break;
		}
		// Sound 9 is requested for a command whose spawnTable entry is 0.
		if (pendingCmd != -1 && GameCanvas3.spawnTable[pendingCmd] == 0 && !GameCanvas3.isSoundPlaying(9)) {
			GameCanvas3.requestSound(9);
		}
	}

	private void summonHelper(boolean summon) {
		int nearest = Integer.MAX_VALUE;
		int nearestIndex = -1;
		// Finds the nearest available kind 2 unit; because of <=, the last of equally near units
		// wins, and with none, nearest stays Integer.MAX_VALUE.
		for (int index = 0; index < GameCanvas3.actors.length; index++) {
			Unit2 other;
			int dist;
			if ((other = GameCanvas3.actors[index]) != this && other.isAvailable() && other.kind == 2
					&& (dist = distanceTo(other)) <= nearest) {
				nearest = dist;
				nearestIndex = index;
			}
		}
		// Summoning faces the nearest unit if it is within 70 pixels (4587520) and starts a 300 ms
		// timer; when the timer expires, that unit is dealt its full hit points and killCount
		// drops whether or not one was hit.
		if (summon) {
			retreatTimer = 300;
			pushMode(10);
			if (nearest < 4587520) {
				faceUnit(GameCanvas3.actors[nearestIndex]);
			}
		} else {
			if (nearest < 4587520) {
				GameCanvas3.actors[nearestIndex].applyHit(GameCanvas3.actors[nearestIndex].hitPoints);
			}
			killCount--;
		}
		if (!GameCanvas3.isSoundPlaying(22)) {
			GameCanvas3.requestSound(22);
		}
	}

	/**
	 * Fights with data gathered since the last call: units that reached this one called
	 * updateMinDist, leaving the nearest in bestIndex, which is reset at the end for the next
	 * round.
	 */
	private void attackNearby(int dt) {
		if (walkPath(dt)) {
			return;
		}
		if (paused) {
			return;
		}
		if (-1 == bestIndex) {
			idleTime += dt;
			if (idleTime >= 10000 && !holdPosition) {
				pushMode(12);
				idleTime = 0;
			}
		} else {
			idleTime = 0;
		}
		if (pathId != -1 && tryRetreat()) {
			return;
		}
		// Attacks only from idle mode 0 and only an attacker whose counter is still positive;
		// spawnCount grows when this hit will finish it.
		if (-1 != bestIndex && GameCanvas3.actors[bestIndex].counter > 0 && 0 == mode) {
			pushMode(7 + flipIndex);
			flipIndex = (flipIndex + 1) % 1;
			if (GameCanvas3.actors[bestIndex].hitPoints - stats[5] <= 0) {
				spawnCount++;
			}
			faceUnit(GameCanvas3.actors[bestIndex]);
			GameCanvas3.actors[bestIndex].applyHit(stats[5]);
			GameCanvas3.actors[bestIndex].counter--;
		}
		minDist = Integer.MAX_VALUE;
		bestIndex = -1;
	}

	private boolean tryRetreat() {
		boolean threatened = false;
		// A threat is any living kind 2 or 16 unit within 70 pixels of the home position in
		// savedPos.
		for (int index = 0; index < GameCanvas3.actors.length && !threatened; index++) {
			Unit2 other;
			switch ((other = GameCanvas3.actors[index]).kind) {
				case 2 :
				case 16 :
					if (other.distanceToPoint(savedPos) < 4587520 && 0 == (other.flags & 2)) {
						threatened = true;
					}
					break;
				default :
					break;
			}
		}
		// With no threat left, a retreating unit walks the route again from its midpoint; a
		// threatened unit that is not retreating walks only the first half, because pathLength is
		// halved. With a 200-long route the outbound walk stops at 100 and the return starts at
		// 100.
		if (isRetreating && !threatened && followPath()) {
			isRetreating = false;
			setMode(1);
			moveSpeed = stats[6];
			paused = true;
			pathStep = pathLength / 2;
		} else {
			if (isRetreating || !threatened || !followPath()) {
				return false;
			}
			pathLength /= 2;
			isRetreating = true;
			setMode(1);
			moveSpeed = stats[6];
			paused = true;
		}
		return true;
	}

	private void resetFlags() {
		setMode(0);
		paused = false;
	}

	/**
	 * Keeps the strictly smaller distance, so the first of equally near units stays.
	 */
	private static void updateMinDist(int index, int dist) {
		if (dist < minDist) {
			minDist = dist;
			bestIndex = index;
		}
	}

	public final void applyTick(int damage) {
		// Damage is skipped only when debugMode and godMode are both set.
		if (!GameCanvas3.debugMode || !GameCanvas3.godMode) {
			hitPoints -= damage;
		}
		if (hitPoints <= 0) {
			hitPoints = 0;
			GameCanvas3.toggleSound();
			die();
			return;
		}
		// State 0 takes damage without any reaction; states 1, 2 and 4 play alternating sounds 27
		// and 28 only when effects are on and never enter the hit mode; other states play 29 and
		// 30 and push hit mode 6 unless walking a route.
		switch (GameCanvas3.currentState) {
			case 0 :
				return;
			case 1 :
			case 2 :
			case 4 :
				if (GameCanvas3.effectsEnabled) {
					GameCanvas3.requestSound((flipCount++ & 1) == 0 ? 27 : 28);
					return;
				}
				break;
			default :
				if (GameCanvas3.effectsEnabled) {
					GameCanvas3.requestSound((flipCount++ & 1) == 0 ? 29 : 30);
				}
				modeTimer = 0;
				if ((flags & 0x100) == 0) {
					pushMode(6);
				}
				break;
		}
	}

	public static void setRunning(boolean running) {
		paused = !running;
	}

	public static void setEscaping(boolean value) {
		escaping = value;
	}

	public static void setIdleAllowed(boolean allowed) {
		holdPosition = !allowed;
	}

	/**
	 * The heal timer restarts, so partial progress toward the next hit point is lost.
	 */
	public static void setAutoHeal(boolean enabled) {
		autoHeal = enabled;
		healTimer = 0;
	}

	/**
	 * Enemies start out aimed at the player and walk their route first; updateEnemy walks it
	 * itself, since bit 0x100 is not set.
	 */
	private void initEnemy() {
		resetSelf();
		targetUid = GameCanvas3.player.uid;
		setMode(1);
		moveSpeed = stats[6];
		followPath();
	}

	private void updateEnemy(int dt) {
		// Dead enemies are skipped; any live enemy on screen sets enemyVisible for the frame.
		if (hasFlags(2, 0)) {
			return;
		}
		if (isOnScreen()) {
			GameCanvas3.enemyVisible = true;
		}
		if (walkPath(dt)) {
			// Reaching tile 5 while on screen kills the enemy and scores it: recordHit with
			// rallyIndex in state 1, a countdown step otherwise.
			if (GameCanvas3.getLayerTile(tilePos[0], tilePos[1]) == 5 && isOnScreen()) {
				die();
				if (GameCanvas3.currentState == 1) {
					GameCanvas3.recordHit(rallyIndex);
					return;
				}
				GameCanvas3.countdown++;
			}
			return;
		}
		if (-1 == targetUid) {
			targetPlayer();
		}
		switch (subtype) {
			case 38 :
				updateCharger(dt);
				return;
			case 39 :
				updateRammer(dt);
				return;
			default :
				chaseTarget(dt);
				return;
		}
	}

	private void chaseTarget(int dt) {
		if (-1 == targetUid) {
			setMode(0);
			moveSpeed = 0;
			return;
		}
		Unit2 target;
		// A dead target is dropped, the attack counter cleared and the heading rounded down to a
		// multiple of 102944; for example 150000 - 150000 % 102944 = 102944.
		if ((target = GameCanvas3.actors[targetUid]).hasFlags(2, 0)) {
			counter = 0;
			targetUid = -1;
			pos[3] -= pos[3] % 102944;
			return;
		}
		// Out of range, planPath steps toward the target and returns true only when already beside
		// it; otherwise seekTarget handles collisions and nearer targets.
		if (!isTargetInRange()) {
			moveSpeed = stats[6];
			setMode(1);
			if (!planPath(target.pos, dt)) {
				seekTarget(dt);
				return;
			}
		}
		arriveAtTarget();
	}

	private void updateCharger(int dt) {
		// Mode 5 is a 2500 ms fuse; then every actor within 35 pixels (2293760) is hit, except
		// those with both bits 1 and 2 set, and the unit dies. Before that it switches to mode 5
		// once within 50 pixels of its target.
		if (mode == 5) {
			if (modeTimer >= 2500) {
				for (int index = 0; index < GameCanvas3.actors.length; index++) {
					if (!GameCanvas3.actors[index].hasFlags(3, 0) && distanceTo(GameCanvas3.actors[index]) <= 2293760) {
						GameCanvas3.actors[index].applyHit(stats[5]);
					}
				}
				GameCanvas3.addEffect(0, pos, null);
				setMode(2);
				die();
			}
		} else if (distanceTo(GameCanvas3.actors[targetUid]) < 3276800) {
			setMode(5);
		}
		switch (mode) {
			case 1 :
			case 5 : {
				Unit2 target = GameCanvas3.actors[targetUid];
				moveSpeed = stats[6];
				planPath(target.pos, dt);
				checkChargeCollision(dt);
				break;
			}
			default :
				break;
		}
	}

	private void updateRammer(int dt) {
		// Within 50 pixels of the target the speed doubles; an idle rammer starts charging in mode
		// 5.
		switch (mode) {
			case 0 :
				if (distanceTo(GameCanvas3.actors[targetUid]) < 3276800) {
					setMode(5);
					moveSpeed = 2 * stats[6];
					return;
				}
				break;
			case 1 :
			case 5 : {
				if (distanceTo(GameCanvas3.actors[targetUid]) < 3276800) {
					moveSpeed = 2 * stats[6];
				} else {
					moveSpeed = stats[6];
				}
				planPath(GameCanvas3.actors[targetUid].pos, dt);
				checkRamCollision(dt);
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Always returns false; its effect is on the unit. The re-plan budget shrinks by the distance
	 * just moved; a wall clears it and turns the unit, and a fighter met heading the opposite way
	 * (angle difference 205888) also turns it.
	 */
	private boolean checkChargeCollision(int dt) {
		int hit = checkCollision();
		attackTimer -= GameCanvas3.approxDistance(pos, prevPos);
		switch (hit) {
			case 1 :
				attackTimer = 0;
				turnAround();
				break;
			case 2 : {
				Unit2 other;
				if ((other = GameCanvas3.actors[targetIndex]).uid == targetUid) {
					return false;
				}
				if ((2 == other.kind || 3 == other.kind) && 205888 == GameCanvas3.angleDiff(other.pos[3], pos[3])) {
					turnAround();
				}
				return false;
			}
			default :
				break;
		}
		return false;
	}

	/**
	 * Any wall or unit contact ends the ram: a unit contact deals stats[5] and counts a spawn, and
	 * both cases add effect 0 and kill the rammer.
	 */
	private boolean checkRamCollision(int dt) {
		int hit = checkCollision();
		attackTimer -= GameCanvas3.approxDistance(pos, prevPos);
		switch (hit) {
			case 1 : {
				GameCanvas3.addEffect(0, pos, null);
				setMode(2);
				die();
				break;
			}
			case 2 : {
				Unit2 other = GameCanvas3.actors[targetIndex];
				spawnCount++;
				other.applyHit(stats[5]);
				GameCanvas3.addEffect(0, pos, null);
				setMode(2);
				die();
				return false;
			}
			default :
				break;
		}
		return false;
	}

	/**
	 * If tryAct found the target or an opponent, attacks; otherwise switches to any soldier or
	 * player within 28 pixels (1835008).
	 */
	private void seekTarget(int dt) {
		if (tryAct(dt)) {
			arriveAtTarget();
			return;
		}
		int nearest;
		if ((nearest = findNearestTarget(1835008)) != -1) {
			targetUid = nearest;
			arriveAtTarget();
			return;
		}
	}

	private void targetPlayer() {
		targetUid = GameCanvas3.player.uid;
	}

	/**
	 * Soldiers start with a fresh goal in state 0, so updateMarch begins by following a target.
	 */
	private void initSoldier() {
		resetSelf();
		targetUid = -1;
		moveGoal = new int[4];
		moveGoal[3] = 0;
	}

	private void moveToGoal(int dt) {
		// Within 10 pixels (655360) of the goal, subtype 53 waits for targets in state 2 and plays
		// clip 19, while others start wandering in state 3.
		if (distanceToPoint(moveGoal) < 655360) {
			if (subtype == 53) {
				moveGoal[3] = 2;
				setMode(0);
				GameCanvas3.playClip(19);
				return;
			}
			moveGoal[3] = 3;
			return;
		}
		setMode(1);
		moveSpeed = stats[6];
		planPath(moveGoal, dt);
		tryPathing(dt);
		if (targetUid != -1) {
			arriveAtTarget();
			targetUid = -1;
		}
	}

	private void findTargetNearby() {
		// Waits in place until a target comes within 35 pixels.
		targetUid = findNearestTarget(2293760);
		if (targetUid != -1) {
			arriveAtTarget();
		}
	}

	private void wanderNearGoal(int dt) {
		// A wanderer more than 30 pixels (1966080) from its goal walks back to it.
		if (distanceToPoint(moveGoal) > 1966080) {
			moveGoal[3] = 1;
			return;
		}
		wanderTarget[0] = pos[0] + GameCanvas3.tileWidth * GameCanvas3.cosFixed(wanderTarget[3]);
		wanderTarget[1] = pos[1] + GameCanvas3.tileHeight * GameCanvas3.sinFixed(wanderTarget[3]);
		moveSpeed = stats[6];
		planPath(wanderTarget, dt);
		tryPathing(dt);
		if (targetUid != -1) {
			arriveAtTarget();
		}
	}

	private void followFormation(int dt) {
		// Without a target, and unless bonusActive is set, picks the closest kind 2 unit at any
		// range; with none found the soldier stands in mode 1 at speed 0.
		if (-1 == targetUid && !GameCanvas3.bonusActive) {
			findClosestTarget(Integer.MAX_VALUE);
		}
		if (-1 == targetUid) {
			setMode(1);
			moveSpeed = 0;
			return;
		}
		Unit2 target;
		// When the target dies, subtype 53 adopts the target's position as its next goal, while
		// others clear their counter and square their heading.
		if ((target = GameCanvas3.actors[targetUid]).hasFlags(2, 0)) {
			if (subtype == 53) {
				GameCanvas3.copyVec3(moveGoal, target.pos);
				moveGoal[3] = 1;
			} else {
				counter = 0;
				pos[3] -= pos[3] % 102944;
			}
			targetUid = -1;
			return;
		}
		if (!isTargetInRange()) {
			moveSpeed = stats[6];
			planPath(target.pos, dt);
			tryPathing(dt);
			return;
		}
		arriveAtTarget();
	}

	private void tryPathing(int dt) {
		if (tryAct(dt)) {
			arriveAtTarget();
			return;
		}
		int nearest;
		// Same as seekTarget, except subtype 53 searches 35 pixels instead of 28.
		if ((nearest = findNearestTarget(subtype == 53 ? 2293760 : 1835008)) != -1) {
			targetUid = nearest;
			arriveAtTarget();
			return;
		}
	}

	private void updateMarch(int dt) {
		// Returns when bit 4 is clear, so soldiers only update while bit 4 is set.
		if (hasFlags(0, 4)) {
			return;
		}
		if (hasFlags(2, 0)) {
			return;
		}
		if (-1 == targetUid && !GameCanvas3.bonusActive && subtype != 53) {
			findClosestTarget(2293760);
		}
		// Tile 5 ends a soldier: subtype 53 explodes, others just die.
		if (GameCanvas3.getLayerTile(tilePos[0], tilePos[1]) == 5) {
			if (subtype == 53) {
				detonateBomb();
				return;
			}
			die();
			return;
		}
		switch (moveGoal[3]) {
			case 1 :
				moveToGoal(dt);
				return;
			case 2 :
				findTargetNearby();
				return;
			case 3 :
				wanderNearGoal(dt);
				return;
			default :
				followFormation(dt);
				return;
		}
	}

	private void findClosestTarget(int range) {
		int nearest = Integer.MAX_VALUE;
		targetUid = -1;
		for (int index = 0; index < GameCanvas3.actors.length; index++) {
			int dist;
			// Considers only available, living kind 2 units within range, keeping the strictly
			// nearest.
			if (GameCanvas3.actors[index].isAvailable() && (GameCanvas3.actors[index].flags & 2) == 0
					&& 2 == GameCanvas3.actors[index].kind && (dist = distanceTo(GameCanvas3.actors[index])) <= range
					&& dist < nearest) {
				nearest = dist;
				targetUid = index;
			}
		}
		// Targeting is made mutual: the chosen enemy turns its targetUid to this soldier.
		if (-1 != targetUid) {
			assignTarget(targetUid);
			GameCanvas3.actors[targetUid].targetUid = uid;
		}
	}

	public final void setGoal(int[] goal) {
		GameCanvas3.copyVec3(moveGoal, goal);
		moveGoal[3] = 1;
	}

	/**
	 * Moves the soldier to state 0 so updateMarch follows the new target.
	 */
	public final void assignTarget(int index) {
		moveSpeed = stats[6];
		targetUid = index;
		moveGoal[3] = 0;
		setMode(1);
	}

	/**
	 * Within 17.5 pixels (1146880) a unit takes full stats[5], out to 35 pixels it takes half; for
	 * example stats[5] 10 at 20 pixels deals 5. Kills are counted, and countdown advances for
	 * kills that are not soldiers.
	 */
	private int detonateBomb() {
		int killed = 0;
		for (int index = 0; index < GameCanvas3.actors.length; index++) {
			Unit2 other;
			if (((other = GameCanvas3.actors[index]).flags & 1) == 0 && (other.flags & 2) == 0 && uid != index) {
				int dist = distanceTo(other);
				switch (other.kind) {
					case 1 :
					case 2 :
					case 3 :
					case 16 :
						if (dist < 2293760 && 0 == (other.flags & 2)) {
							other.applyHit(dist < 1146880 ? stats[5] : stats[5] / 2);
							GameCanvas3.addEffect(0, other.pos, null);
							if ((other.flags & 2) != 0) {
								killed++;
								if (other.kind != 3) {
									GameCanvas3.countdown++;
								}
							}
						}
						break;
					default :
						break;
				}
				// A kind 23 unit always kills the bomb and adds an effect at it; within 35 pixels
				// it also starts that unit's 200 ms fade.
				if (other.kind == 23) {
					die();
					if (dist < 2293760 && 0 == (other.flags & 2)) {
						other.fadeTimer = 200;
						other.fading = true;
					}
					GameCanvas3.addEffect(0, pos, null);
				}
			}
		}
		die();
		GameCanvas3.addEffect(0, pos, null);
		return killed;
	}

	private void initBombState() {
		bombState = new int[STATE_SLOTS];
	}

	private void updateShell(int dt) {
		// Once a dead shell's animation has played, the dead bit is cleared and the shell hidden,
		// so launchAt can reuse it.
		if (0 != (flags & 2)) {
			if (modeTimer >= GameCanvas3.animationIds[stats[1] + mode]) {
				flags &= ~2;
				setSelected(false);
				return;
			}
		} else {
			if (3 != mode) {
				int hit = tracePath(dt, true);
				// Subtype 43 reacts only to its own target: it damages that unit and dies, and
				// passes through any other unit by stepping once more without collision.
				if (subtype == 43) {
					if (hit == 2) {
						if (targetIndex != targetUid) {
							tracePath(dt, false);
						} else {
							// A non-zero damageOverride replaces stats[5] as damage.
							int damage = damageOverride == 0 ? stats[5] : damageOverride;
							GameCanvas3.actors[targetUid].applyHit(damage);
							die();
						}
					}
					// A wall sets the flight length to the distance flown, so deployByMode deploys
					// at once.
					if (hit == 1) {
						bombState[IDX_LENGTH] = bombState[IDX_PROGRESS];
					}
					deployByMode();
					return;
				}
				// when set, the shell stops where it is and deploys
				boolean stop = false;
				switch (hit) {
					case 1 :
						stop = true;
						break;
					case 2 : {
						tracePath(dt, false);
						Unit2 other = GameCanvas3.actors[targetIndex];
						if (0 != (other.flags & 2)) {
							break;
						}
						switch (other.kind) {
							case 0 :
								break;
							case 1 : {
								// Hitting a kind 1 unit takes counter from the distance flown and
								// steps again without collision.
								bombState[IDX_PROGRESS] -= counter;
								tracePath(dt, false);
								break;
							}
							case 2 :
								hitUnit(other, stats[5]);
								stop = true;
								break;
							case 17 : {
								int kills;
								// Kind 17 only explodes when it is the shell's own target; more
								// than one kill adds them all to countdown.
								if (targetUid == other.uid && (kills = other.explodeNearby()) > 1) {
									GameCanvas3.countdown += kills;
								}
								break;
							}
							case 18 :
								GameCanvas3.actors[targetIndex].collect();
								break;
							case 21 :
								hitUnit(other, stats[5]);
								stop = true;
								break;
							default :
								hitUnit(other, stats[5]);
								stop = true;
								break;
						}
						break;
					}
					default :
						break;
				}
				if (stop) {
					bombState[IDX_LENGTH] = bombState[IDX_PROGRESS];
				}
				deployByMode();
				return;
			}
			// Mode 3 is the deployed state, counted down by updateTimers.
			updateTimers(dt);
		}
	}

	private void deployByMode() {
		// Deploys once the flown distance reaches the flight length: IDX_MODE 0, 1 and 2 add
		// effects 2, 3 and 4, any other value just kills the shell. placeAt also zeroes the
		// height, so the shell lands 7 pixels lower.
		if (!isInFlight()) {
			switch (bombState[IDX_MODE]) {
				case 0 : {
					GameCanvas3.addEffect(2, pos, null);
					break;
				}
				case 1 : {
					GameCanvas3.addEffect(3, pos, null);
					break;
				}
				case 2 : {
					GameCanvas3.addEffect(4, pos, null);
					break;
				}
				default :
					die();
					return;
			}
			setMode(3);
			counter = 0;
			placeAt(screenX, screenY + 7);
			if (!GameCanvas3.isSoundPlaying(25)) {
				GameCanvas3.requestSound(25);
			}
		}
	}

	private void updateTimers(int dt) {
		// Charge climbs by dt up to 1000 while more than a second remains, then falls back over
		// the last second; with a 3000 ms duration it is full from about 1000 ms to 2000 ms.
		if (bombState[IDX_TIME_LEFT] > 1000) {
			if (bombState[IDX_CHARGE] < 1000) {
				bombState[IDX_CHARGE] += dt;
			}
		} else if (bombState[IDX_CHARGE] > 0) {
			bombState[IDX_CHARGE] -= dt;
		}
		bombState[IDX_TIME_LEFT] -= dt;
		damageArea();
	}

	private void damageArea() {
		// Radius in pixels is the CHARGE fraction of IDX_RADIUS; the subtraction in the test binds
		// before the shift, so the target's size is taken off its distance before it is turned
		// into pixels.
		int radius = bombState[IDX_CHARGE] * bombState[IDX_RADIUS] / 1000;
		for (int index = GameCanvas3.cameraMinX; index != -1; index = GameCanvas3.actors[index].nextIndex) {
			Unit2 other;
			// Every shown unit in range is affected each frame: kind 17 explodes, kinds 2, 16 and
			// 21 take IDX_DAMAGE.
			if (((other = GameCanvas3.actors[index]).flags & 1) == 0 && radius >= other.distanceTo(this) - other.stats[2] >> 16) {
				if (other.kind == 17) {
					int kills;
					if ((kills = other.explodeNearby()) > 1) {
						GameCanvas3.countdown += kills;
					}
				} else if (other.kind == 2 || other.kind == 16 || other.kind == 21) {
					hitUnit(other, bombState[IDX_DAMAGE]);
				}
			}
		}
		if (bombState[IDX_TIME_LEFT] < 0) {
			die();
		}
	}

	/**
	 * A kill caused here is reported with the shell's slot through recordHit, except for kind 23,
	 * which returns early after storing the slot in rallyIndex.
	 */
	private void hitUnit(Unit2 other, int damage) {
		boolean wasDead = other.hasFlags(2, 0);
		switch (other.kind) {
			case 16 :
				if (!wasDead) {
					lastSlot = bombState[IDX_TARGET];
				}
				other.die();
				break;
			case 21 :
				// A kind 21 unit is only hurt when not in mode 0, and the shell then moves halfway
				// toward it.
				if (other.mode != 0) {
					other.applyHit(damage);
					pos[0] = (other.pos[0] + pos[0]) / 2;
					pos[1] = (other.pos[1] + pos[1]) / 2;
					syncScreen();
				}
				break;
			case 23 :
				rallyIndex = bombState[IDX_TARGET];
				other.applyHit(damage);
				return;
			default :
				other.applyHit(damage);
				break;
		}
		if (other.hasFlags(2, 0) && !wasDead) {
			GameCanvas3.recordHit(bombState[IDX_TARGET]);
		}
	}

	/**
	 * Sets up a homing shot from origin at the given height toward the target actor; IDX_LENGTH
	 * stays 0, which isInFlight treats as no end, and tracePath then overwrites it each step while
	 * the target lives.
	 */
	private void initBomb(int[] origin, int height, int target) {
		bombState[IDX_PROGRESS] = 0;
		bombState[IDX_RADIUS] = 0;
		bombState[IDX_LENGTH] = 0;
		bombState[IDX_TARGET] = -1;
		bombState[IDX_DAMAGE] = 0;
		bombState[IDX_MODE] = 0;
		bombState[IDX_TIME_LEFT] = 0;
		pos[0] = origin[0];
		pos[1] = origin[1];
		pos[2] = height;
		targetUid = target;
		setAngle(target);
		syncPosition();
		moveSpeed = stats[6];
		setMode(0);
		counter = 0;
		setSelected(true);
	}

	/**
	 * Fires from the source actor's position along angle for range, storing deploy mode, duration,
	 * damage, radius and slot for deployByMode and damageArea.
	 */
	public final void launchAt(int sourceIndex, int angle, int range, int deployMode, int duration, int damage,
			int radius, int height, int target, int slot) {
		counter = 0;
		bombState[IDX_PROGRESS] = 0;
		bombState[IDX_CHARGE] = 0;
		Unit2 source = GameCanvas3.actors[sourceIndex];
		pos[0] = source.pos[0];
		pos[1] = source.pos[1];
		pos[2] = height;
		pos[3] = angle;
		syncPosition();
		moveSpeed = stats[6];
		setMode(0);
		hitPoints = stats[4];
		bombState[IDX_RADIUS] = radius;
		bombState[IDX_MODE] = deployMode;
		bombState[IDX_TIME_LEFT] = duration;
		bombState[IDX_DAMAGE] = damage;
		bombState[IDX_LENGTH] = range;
		bombState[IDX_TARGET] = slot;
		targetUid = target;
		setSelected(true);
	}

	/**
	 * A length of 0 means no limit, so the shell stays in flight.
	 */
	private boolean isInFlight() {
		if (0 == bombState[IDX_LENGTH]) {
			return true;
		}
		if (bombState[IDX_LENGTH] <= bombState[IDX_PROGRESS]) {
			return false;
		}
		return true;
	}

	private int tracePath(int dt, boolean collide) {
		if (moveSpeed == 0) {
			if (collide) {
				return checkCollision();
			}
			return 0;
		}
		Unit2 anchor;
		// The aim point is 5 pixels above the target's screen position, or above the shell's own
		// when it has no target; offset is the gap from that aim point back to the ground
		// position.
		int targetScreenX = (anchor = GameCanvas3.actors[targetUid == -1 ? uid : targetUid]).screenX;
		int targetScreenY = anchor.screenY - 5;
		anchorVec[0] = targetScreenX << 16;
		anchorVec[1] = targetScreenY << 16;
		int offsetX = anchor.pos[0] - anchorVec[0];
		int offsetY = anchor.pos[1] - anchorVec[1];
		int step = moveSpeed * dt >>> 10;
		if (targetUid != -1 && GameCanvas3.actors[targetUid].kind == 21 && GameCanvas3.actors[targetUid].mode == 0) {
			targetUid = -1;
		}
		// Homing shells face the aim point and drop targets that are dead or are kind 21 in mode
		// 0; while homing, the length is reset to the current distance and progress to 0, so only
		// a lost target lets the flight length run out. Non-homing shells clip the last step to
		// the remaining length.
		if (targetUid != -1) {
			faceTowards(anchorVec);
			if ((GameCanvas3.actors[targetUid].flags & 2) != 0) {
				targetUid = -1;
			}
			if (targetUid != -1) {
				bombState[IDX_LENGTH] = distanceTo(GameCanvas3.actors[targetUid]);
				bombState[IDX_PROGRESS] = 0;
			}
		} else if (bombState[IDX_PROGRESS] + step > bombState[IDX_LENGTH]) {
			step = bombState[IDX_LENGTH] - bombState[IDX_PROGRESS];
		}
		bombState[IDX_PROGRESS] += step;
		pos[0] += GameCanvas3.fixedMul(step, GameCanvas3.cosFixed(pos[3]));
		pos[1] += GameCanvas3.fixedMul(step, GameCanvas3.sinFixed(pos[3]));
		syncPosition();
		if (!collide) {
			return 0;
		}
		// The collision probe is shifted by offset; on a hit checkCollision has already put the
		// shell back at prevPos, otherwise the shift is undone.
		pos[0] += offsetX;
		pos[1] += offsetY;
		int hit;
		if ((hit = checkCollision()) == 0) {
			pos[0] -= offsetX;
			pos[1] -= offsetY;
		}
		return hit;
	}

	/**
	 * Same as syncScreen, except that altitude keeps the raw 16.16 height.
	 */
	private void syncPosition() {
		screenX = pos[0] >> 16;
		screenY = pos[1] - pos[2] >> 16;
		altitude = pos[2];
		tilePos[0] = pos[0] >> GameCanvas3.shiftX;
		tilePos[1] = pos[1] >> GameCanvas3.shiftY;
	}

	public static int baseOffset() {
		return 0;
	}

	/**
	 * Negates a 16.16 value and converts it to pixels; 5<<16 gives -5.
	 */
	public static int toScreenOffset(int value) {
		return -value >> 16;
	}

	private void initRider() {
		// Riders get tile events (0x80), and their collision probes are not pushed ahead (0x200).
		flags |= 0x80;
		flags |= 0x200;
	}

	/**
	 * Starts a free ride at speed 3932160, which is 60 in 16.16.
	 */
	public final void resetRider() {
		rideTarget = -1;
		setSelected(true);
		setMode(1);
		moveSpeed = 3932160;
	}

	private void rideStep(int dt) {
		// A rider attached to something is moved by that object, so it does nothing here.
		if (-1 != rideTarget) {
			return;
		}
		moveForward(dt);
		applyCurrent(dt);
		// tmpVec keeps the moved position; checkCollision resets pos to prevPos on contact, and a
		// unit that does not attach gets the moved position back, so the rider does not stop at
		// it.
		GameCanvas3.copyVec2(tmpVec, pos);
		switch (checkCollision()) {
			// Walls and special tiles end a mode 7 rider by hiding it and kill any other rider
			// with its own hit points; the special tile also adds effect 6.
			case 1 :
				if (mode == 7) {
					setSelected(false);
					return;
				}
				applyHit(hitPoints);
				break;
			case 2 :
				if (!applyEffect(GameCanvas3.actors[targetIndex])) {
					GameCanvas3.copyVec2(pos, tmpVec);
					return;
				}
				setRideTarget(GameCanvas3.actors[targetIndex].uid);
				return;
			case 3 : {
				GameCanvas3.addEffect(6, pos, null);
				if (mode == 7) {
					setSelected(false);
					return;
				}
				applyHit(hitPoints);
				return;
			}
			default :
				break;
		}
	}

	private void updateRider(int dt) {
		if (0 != (flags & 2)) {
			return;
		}
		// Only the bonus actor updates, or any rider while in state 3.
		if (uid != GameCanvas3.bonusActor && 3 != GameCanvas3.currentState) {
			return;
		}
		switch (mode) {
			// Mode 1 switches to a pushed mode 3 while attached, mode 3 returns to the saved mode
			// once free, and modes 5 and 8 fall back to mode 1 after attackTimer runs out.
			case 1 :
				rideStep(dt);
				if (rideTarget != -1) {
					pushMode(3);
					return;
				}
				break;
			case 3 :
				rideStep(dt);
				if (rideTarget == -1 && 0 == (flags & 2)) {
					setMode(savedMode);
					return;
				}
				break;
			case 5 :
				rideStep(dt);
				attackTimer -= dt;
				if (attackTimer < 0) {
					setMode(1);
					return;
				}
				break;
			case 7 :
				rideStep(dt);
				return;
			case 8 :
				rideStep(dt);
				attackTimer -= dt;
				if (attackTimer < 0) {
					setMode(1);
				}
				break;
			default :
				break;
		}
	}

	private void paintRider(Graphics graphics) {
		int halfHeight = GameCanvas3.getSpriteHeight(657) >> 1;
		switch (mode) {
			case 3 : {
				// Mode 3 draws sprite 588 at the route position with a y offset that grows to 20
				// at the midpoint; with half 100, step 50 and step 150 both give 10.
				if (path == null) {
					break;
				}
				if (pathStep < 0) {
					pathStep = 0;
				}
				GameCanvas3.positionOnRoute(path, pathStep, sidePointA);
				int half = GameCanvas3.routeTotalLength(path) / 2;
				int lift;
				if (pathStep < half) {
					lift = pathStep * 20 / half;
				} else {
					lift = (2 * half - pathStep) * 20 / half;
				}
				GameCanvas3.drawSprite(graphics, 588, sidePointA[0] >> 16, (sidePointA[1] >> 16) + lift);
				break;
			}
			case 5 : {
				GameCanvas3.drawSprite(graphics, 588, screenX, screenY + halfHeight);
				break;
			}
			default : {
				GameCanvas3.drawSprite(graphics, 657, screenX, screenY + halfHeight);
				break;
			}
		}
		paintFrame(graphics);
	}

	/** Drift on current tiles (10..13) and speed up or brake along the flow. */
	private void applyCurrent(int dt) {
		// Tiles 10 to 13 become currents 0 to 3; this lookup divides by tile size instead of
		// shifting.
		int current = GameCanvas3.getLayerTile(pos[0] / GameCanvas3.tileWidth, pos[1] / GameCanvas3.tileHeight) - 10;
		int cos = GameCanvas3.cosFixed(pos[3]);
		int sin = GameCanvas3.sinFixed(pos[3]);
		// 1310720 is 20 in 16.16, so drift and braking scale with dt at 20 per 1024 ms.
		int brake = 1310720 * dt >> 10;
		int drift = 1310720 * dt >> 10;
		switch (current) {
			case 0 :
			case 1 :
				GameCanvas3.scaleVec2(GameCanvas3.anchorX, GameCanvas3.directionVectors[current], drift);
				GameCanvas3.addVec2(pos, pos, GameCanvas3.anchorX);
				syncScreen();
				// Speed only changes when the heading mostly follows the current's axis:
				// 46340/65536 is about 0.707.
				if (Math.abs(cos) > 46340) {
					moveSpeed += GameCanvas3.fixedMul(brake, cos);
					return;
				}
				break;
			case 2 :
			case 3 :
				GameCanvas3.scaleVec2(GameCanvas3.anchorX, GameCanvas3.directionVectors[current], drift);
				GameCanvas3.addVec2(pos, pos, GameCanvas3.anchorX);
				syncScreen();
				if (Math.abs(sin) > 46340) {
					moveSpeed += GameCanvas3.fixedMul(brake, -sin);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Returns true only for kinds 12, 13 and 14, which start moving the rider; every other contact
	 * acts on the other unit and returns false.
	 */
	private boolean applyEffect(Unit2 other) {
		if (other.uid == GameCanvas3.player.uid) {
			return false;
		}
		switch (other.kind) {
			case 7 :
				return false;
			case 9 :
				interactWith(other.uid);
				return false;
			case 12 :
				other.startSlide();
				return true;
			case 13 :
				other.startCatapult();
				return true;
			case 14 :
				other.startLauncher();
				return true;
			case 17 :
				GameCanvas3.countdown += other.explodeNearby();
				return false;
			case 18 :
				other.collect();
				return false;
			case 19 :
				// Gates without bit 8 are ignored; a rider in mode 8 opens the gate, any other
				// rider dies against it.
				if ((other.flags & 8) == 0) {
					return false;
				}
				if (mode == 8) {
					other.openGate();
				} else {
					die();
				}
				return false;
			default : {
				boolean wasDead = other.hasFlags(2, 0);
				other.applyHit(other.hitPoints);
				if (other.hasFlags(2, 0) && !wasDead) {
					GameCanvas3.addEffect(5, pos, null);
					GameCanvas3.countdown++;
				}
				return false;
			}
		}
	}

	private void interactWith(int index) {
		// Hides the obstacle, then acts by subtype: 18 and 44 give the rider timed modes 5 and 8
		// lasting obstacle.stats[4] ms, 20 sets two kind 7 units off along waypoints 1 and 2 of
		// the obstacle's route at the bonus actor's speed, and 31 stores three canvas values.
		Unit2 obstacle;
		(obstacle = GameCanvas3.actors[index]).setSelected(false);
		switch (obstacle.subtype) {
			case 18 :
				setMode(5);
				attackTimer = obstacle.stats[4];
				return;
			case 20 : {
				setMode(1);
				obstacle.die();
				Unit2 left;
				(left = GameCanvas3.findObjectByKind(7)).setSelected(true);
				left.flags &= ~0x80;
				Unit2 right;
				(right = GameCanvas3.findObjectByKind(7)).setSelected(true);
				right.flags &= ~0x80;
				if (!obstacle.followPath()) {
					return;
				}
				left.setPosFromUnit(obstacle);
				left.faceTowards(obstacle.path[1]);
				left.setMode(7);
				left.moveSpeed = GameCanvas3.actors[GameCanvas3.bonusActor].moveSpeed;
				right.setPosFromUnit(obstacle);
				right.faceTowards(obstacle.path[2]);
				right.setMode(7);
				right.moveSpeed = GameCanvas3.actors[GameCanvas3.bonusActor].moveSpeed;
				left.syncScreen();
				right.syncScreen();
				return;
			}
			case 31 :
				GameCanvas3.anchorActor = obstacle.uid;
				obstacle.die();
				GameCanvas3.savedScrollX = GameCanvas3.currentCount;
				GameCanvas3.savedScrollY = GameCanvas3.exitTimer;
				GameCanvas3.savedZoom = GameCanvas3.hitStreak;
				break;
			case 44 :
				setMode(8);
				attackTimer = obstacle.stats[4];
				return;
			default :
				break;
		}
	}

	private static void setRideTarget(int index) {
		rideTarget = index;
	}

	/**
	 * Frees the rider; a rider whose last tile was 1 dies there with effect 8 and is hidden.
	 */
	private static void releaseRide() {
		rideTarget = -1;
		Unit2 rider;
		if ((rider = GameCanvas3.actors[GameCanvas3.bonusActor]).lastTile == 1) {
			GameCanvas3.addEffect(8, rider.pos, null);
			rider.die();
			rider.setSelected(false);
		}
	}

	public static boolean noRideTarget() {
		if (rideTarget == -1) {
			return true;
		}
		return false;
	}

	private void initBullet() {
		moveSpeed = stats[6];
		flags |= 8;
		counter = 0;
	}

	private void updateBullet(int dt) {
		// With hasBackup set, bullets still in mode 0 die, except subtype 40; only mode 3 bullets
		// move.
		if (GameCanvas3.hasBackup && mode == 0 && subtype != 40) {
			die();
			return;
		}
		if (3 != mode) {
			return;
		}
		navigate(dt, true);
		// The collision probe is shifted to the gap between the bullet and a point 10 pixels above
		// its screen position, and the shift is undone when nothing is hit.
		int targetScreenX = screenX;
		int targetScreenY = screenY - 10;
		anchorVec[0] = targetScreenX << 16;
		anchorVec[1] = targetScreenY << 16;
		int offsetX = pos[0] - anchorVec[0];
		int offsetY = pos[1] - anchorVec[1];
		pos[0] += offsetX;
		pos[1] += offsetY;
		int hit = checkCollision();
		if (0 == hit) {
			pos[0] -= offsetX;
			pos[1] -= offsetY;
		}
		if (3 == hit) {
			navigate(dt, false);
			return;
		}
		// On a wall, a bullet following a route moves on instead of dying.
		if (1 == hit) {
			if (path != null) {
				navigate(dt, false);
				return;
			}
			die();
			GameCanvas3.addEffect(0, pos, null);
			counter = 0;
			return;
		}
		if (0 != hit) {
			navigate(dt, false);
			// A hit on the player only steps the bullet without advancing its route.
			if (2 == hit && targetIndex == GameCanvas3.player.uid) {
				return;
			}
			navigate(dt, true);
			if (2 == hit && targetIndex != -1) {
				altitude = GameCanvas3.actors[targetIndex].altitude + 1;
				Unit2 other;
				boolean wasDead = ((other = GameCanvas3.actors[targetIndex]).flags & 2) != 0;
				switch (other.kind) {
					case 0 :
						break;
					case 8 :
						return;
					// Killing a subtype 41 walker puts the actor found by findObjectByType(40) in
					// its place, shown in mode 0.
					case 16 :
						if (other.subtype == 41) {
							other.setMode(2);
							other.die();
							Unit2 replacement;
							if ((replacement = GameCanvas3.findObjectByType(40)) == null) {
								break;
							}
							replacement.setPosFrom(pos);
							replacement.syncScreen();
							replacement.setMode(0);
							replacement.setSelected(true);
						}
						break;
					case 17 : {
						other.explodeNearby();
						break;
					}
					case 18 :
						other.collect();
						break;
					default :
						other.applyHit(other.hitPoints);
						break;
				}
				if ((other.flags & 2) == 0) {
					GameCanvas3.addEffect(0, pos, null);
				}
				// The first kill adds nothing, the second adds 2 to countdown and later ones 1
				// each; kills 1, 2 and 3 add 0, 2 and 1.
				if (!wasDead && (other.flags & 2) != 0) {
					counter++;
					if (counter == 2) {
						GameCanvas3.countdown += 2;
						return;
					}
					if (counter >= 2) {
						GameCanvas3.countdown++;
					}
				}
			}
		}
	}

	private void navigate(int dt, boolean advance) {
		// A bullet off screen or on tile 5 explodes; with advance false the route step is put back
		// after walking, so pathStep does not grow.
		if (GameCanvas3.getLayerTile(tilePos[0], tilePos[1]) != 5 && isOnScreen()) {
			int savedStep = pathStep;
			if (path == null) {
				moveForward(dt);
			} else if (!walkPath(dt)) {
				moveForward(dt);
				path = null;
			} else if (!advance) {
				pathStep = savedStep;
			}
			syncScreen();
			return;
		}
		GameCanvas3.addEffect(0, pos, null);
		die();
	}

	private void initObstacle() {
		flags |= 8;
		setMode(0);
		moveSpeed = 0;
	}

	private void initPatroller() {
		setMode(0);
		moveSpeed = stats[6];
		counter = 0;
	}

	private void updatePatroller(int dt) {
		// A route that ends is restarted through followPath; a unit without a route does nothing.
		if (!walkPath(dt) && !followPath()) {
			return;
		}
		// Stamps its area into the tile layer: clears the old area and writes 1 in states 1 and 3
		// or 5 in state 4 at the new position.
		if (GameCanvas3.currentState != 3 && GameCanvas3.currentState != 1) {
			if (GameCanvas3.currentState == 4) {
				markArea(prevPos, 0);
				markArea(pos, 5);
			} else {
				markArea(prevPos, 0);
			}
		} else {
			markArea(prevPos, 0);
			markArea(pos, 1);
		}
		// Hurts the player by half the player's maximum hit points at most once per 1000 ms.
		if (counter <= 0) {
			int damage = GameCanvas3.player.stats[4] / 2;
			if (isInRange(pos, true, damage)) {
				counter = 1000;
				return;
			}
		} else {
			counter -= dt;
		}
	}

	/**
	 * Tests the player's tile against a box of stats[2] by stats[3] around area; damage only
	 * applies to a living player in state -1, and onSceneEvent 2 fires first when the hit will be
	 * lethal.
	 */
	private boolean isInRange(int[] area, boolean hurt, int damage) {
		int minX = area[0] - stats[2] >> GameCanvas3.shiftX;
		int maxX = area[0] + stats[2] >> GameCanvas3.shiftX;
		int minY = area[1] - stats[3] >> GameCanvas3.shiftY;
		int maxY = area[1] + stats[3] >> GameCanvas3.shiftY;
		if (GameCanvas3.player.tilePos[0] <= maxX && GameCanvas3.player.tilePos[0] >= minX
				&& GameCanvas3.player.tilePos[1] <= maxY && GameCanvas3.player.tilePos[1] >= minY) {
			if (hurt && (GameCanvas3.player.flags & 2) == 0 && GameCanvas3.currentState == -1) {
				if (GameCanvas3.player.hitPoints <= damage) {
					GameCanvas3.onSceneEvent(2, uid, 0);
				}
				GameCanvas3.player.applyHit(damage);
				GameCanvas3.toggleSound();
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes value into every tile of the box, edges included.
	 */
	private void markArea(int[] area, int value) {
		int minX = area[0] - stats[2] >> GameCanvas3.shiftX;
		int maxX = area[0] + stats[2] >> GameCanvas3.shiftX;
		int minY = area[1] - stats[3] >> GameCanvas3.shiftY;
		int maxY = area[1] + stats[3] >> GameCanvas3.shiftY;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				GameCanvas3.setLayerTile(x, y, value);
			}
		}
	}

	private void initTrap() {
		setMode(0);
		if (variant == 5) {
			setMode(3);
		}
		// attackTimer holds the next mode that updateTrap pushes, alternating 1 and 3.
		attackTimer = 1;
	}

	private void updateTrap() {
		if (0 != (flags & 2)) {
			return;
		}
		// A trap in mode 1 during state -1 hurts the player by a third of maximum hit points and
		// jumps straight to mode 3; bit 0x10 from the earlier push is still set, so tick later
		// restores mode 0.
		if (mode == 1 && GameCanvas3.currentState == -1 && isInRange(pos, true, GameCanvas3.player.stats[4] / 3)) {
			attackTimer = 3;
			savedMode = 0;
			mode = 3;
			markArea(pos, 0);
			return;
		}
		// Outside states 1 and 2, each return to mode 0 pushes the next mode: mode 1 stamps the
		// variant (or 1 in state 3, 5 in state 4) and mode 3 clears the tiles.
		if (GameCanvas3.currentState != 1 && GameCanvas3.currentState != 2) {
			if (mode != 0) {
				return;
			}
			pushMode(attackTimer);
			switch (attackTimer) {
				case 1 :
					if (GameCanvas3.currentState == 3) {
						markArea(pos, variant == 0 ? 1 : variant);
					} else if (GameCanvas3.currentState == 4) {
						markArea(pos, variant == 0 ? 5 : variant);
					}
					attackTimer = 3;
					return;
				case 3 :
					markArea(pos, 0);
					attackTimer = 1;
					break;
				default :
					break;
			}
			return;
		}
		// In states 1 and 2 the tiles follow the current mode.
		if (mode == 1) {
			markArea(pos, variant == 0 ? 5 : variant);
			return;
		}
		markArea(pos, 0);
	}

	private void initSlide() {
		flags |= 8;
	}

	private void updateSlide(int dt) {
		// Only acts while the rider is attached to this slide; when the route ends the rider gets
		// back the heading saved in counter.
		if (rideTarget != uid) {
			return;
		}
		Unit2 rider;
		if (!(rider = GameCanvas3.actors[GameCanvas3.bonusActor]).walkPath(dt)) {
			rider.pos[3] = counter;
			GameCanvas3.addEffect(8, rider.pos, null);
			releaseRide();
		}
	}

	/**
	 * Saves the rider's heading and puts the rider on this slide's route.
	 */
	private void startSlide() {
		Unit2 rider = GameCanvas3.actors[GameCanvas3.bonusActor];
		counter = rider.pos[3];
		pushMode(2);
		rider.setPath(GameCanvas3.getRoute(pathId));
	}

	private void initCatapult() {
		flags |= 8;
		setMode(0);
	}

	private void updateCatapult(int dt) {
		if (rideTarget != uid) {
			return;
		}
		finishCatapult(dt);
	}

	/**
	 * Saves the rider's speed and heading and sets bit 0x40 on it, so it is not painted during the
	 * flight; finishCatapult restores all three when the route ends.
	 */
	private void startCatapult() {
		setMode(1);
		Unit2 rider;
		(rider = GameCanvas3.actors[GameCanvas3.bonusActor]).setPath(GameCanvas3.routes[pathId]);
		rider.flags |= 0x40;
		counter = rider.moveSpeed;
		attackTimer = rider.pos[3];
	}

	private void finishCatapult(int dt) {
		Unit2 rider;
		if (!(rider = GameCanvas3.actors[GameCanvas3.bonusActor]).walkPath(dt)) {
			rider.pos[3] = attackTimer;
			rider.moveSpeed = counter;
			releaseRide();
			rider.flags &= ~0x40;
			setMode(0);
		}
	}

	private void initLauncher() {
		flags |= 8;
		setMode(0);
	}

	private void updateLauncher(int dt) {
		if (rideTarget != uid) {
			return;
		}
		Unit2 rider = GameCanvas3.actors[GameCanvas3.bonusActor];
		switch (mode) {
			case 1 : {
				// On the first attached tick the rider has no path: it is put on the route at
				// stats[3], and walkPath(0) places it there without moving further; later ticks
				// walk it.
				if (null != rider.path) {
					finishLauncher(dt);
					return;
				}
				rider.setPath(GameCanvas3.routes[pathId]);
				rider.flags &= ~0x40;
				rider.moveSpeed = stats[6];
				rider.pathStep = stats[3];
				rider.walkPath(0);
				GameCanvas3.addEffect(7, rider.pos, null);
				if (!GameCanvas3.isSoundPlaying(23)) {
					GameCanvas3.requestSound(23);
				}
				return;
			}
			default :
				return;
		}
	}

	/**
	 * The launcher plays a pushed mode 5 and then returns to mode 1, where updateLauncher acts.
	 */
	private void startLauncher() {
		setMode(1);
		pushMode(5);
		Unit2 rider = GameCanvas3.actors[GameCanvas3.bonusActor];
		rider.flags |= 0x40;
		counter = rider.moveSpeed;
		attackTimer = rider.pos[3];
	}

	private void finishLauncher(int dt) {
		Unit2 rider;
		if (!(rider = GameCanvas3.actors[GameCanvas3.bonusActor]).walkPath(dt)) {
			setMode(0);
			rider.pos[3] = attackTimer;
			rider.moveSpeed = counter;
			GameCanvas3.addEffect(8, rider.pos, null);
			releaseRide();
		}
	}

	private void initSwarm() {
		sparkTimers = new int[15];
		sparkPos = new int[15][4];
		for (int index = 0; index < 15; index++) {
			spawnSpark(index);
		}
	}

	private void spawnSpark(int index) {
		int life;
		// Lifetime is random in [0, 65536), and distance spans 5 to 55 pixels with it; a lifetime
		// of 32768 gives 25 + 5 = 30 pixels, within 24576 either side of the unit's heading.
		int distance = GameCanvas3.fixedMul(life = GameCanvas3.randomBelow(65536), 3276800) + 327680;
		sparkTimers[index] = life;
		int angle = GameCanvas3.randomBelow(49152) - 24576 + pos[3];
		sparkPos[index][0] = pos[0] + GameCanvas3.fixedMul(distance, GameCanvas3.cosFixed(angle));
		sparkPos[index][1] = pos[1] + GameCanvas3.fixedMul(distance, GameCanvas3.sinFixed(angle));
		sparkPos[index][3] = angle;
	}

	private void updateSparks(int dt) {
		// Timers drop by 64 per millisecond, one unit per 1024 ms, and a spark respawns once its
		// timer goes negative.
		int decay = 65536 * dt >> 10;
		for (int index = 0; index < 15; index++) {
			sparkTimers[index] -= decay;
			if (sparkTimers[index] < 0) {
				spawnSpark(index);
			}
		}
		// The swarm hides itself once the bonus actor is more than 550 pixels away (36044800).
		if (GameCanvas3.bonusActor != -1 && distanceTo(GameCanvas3.actors[GameCanvas3.bonusActor]) > 36044800) {
			setSelected(false);
		}
	}

	private void paintSparks(Graphics graphics) {
		graphics.setColor(16777215);
		for (int index = 0; index < 15; index++) {
			if (sparkTimers[index] <= 65536) {
				// lerpVec2 computes each drawn position from pos, the spark's point and its timer,
				// and a three-pixel cross is drawn there in white.
				GameCanvas3.lerpVec2(workPos, pos, sparkPos[index], 65536, 0, sparkTimers[index]);
				int x = workPos[0] >> 16;
				int y = workPos[1] - workPos[2] >> 16;
				graphics.drawLine(x, y - 1, x, y + 1);
				graphics.drawLine(x - 1, y, x + 1, y);
			}
		}
		paintFrame(graphics);
	}

	private void initWalker() {
		setMode(1);
		moveSpeed = stats[6];
		followPath();
		flags |= 8;
	}

	private void updateWalker(int dt) {
		if (hasFlags(2, 0)) {
			return;
		}
		// Subtypes 41 and 42 are hidden at the end of their route (42 also dies on tile 5);
		// subtype 60 explodes when it has no route to restart and, on touching the player, deals
		// half the player's maximum hit points and dies; others loop their route.
		switch (subtype) {
			case 41 :
				if (!walkPath(dt)) {
					setSelected(false);
					return;
				}
				break;
			case 42 :
				if (!walkPath(dt)) {
					setSelected(false);
					return;
				}
				if (GameCanvas3.getLayerTile(tilePos[0], tilePos[1]) == 5) {
					die();
					return;
				}
				break;
			case 60 :
				if (!walkPath(dt) && !followPath()) {
					detonateBomb();
					return;
				}
				if (distanceTo(GameCanvas3.player) < stats[3] + GameCanvas3.player.stats[2]) {
					GameCanvas3.player.applyHit(GameCanvas3.player.stats[4] / 2);
					GameCanvas3.addEffect(0, pos, null);
					die();
					return;
				}
				break;
			default :
				if (!walkPath(dt) && !followPath()) {
					return;
				}
				break;
		}
	}

	private void onWalkerDeath() {
		switch (subtype) {
			case 41 :
				if (!GameCanvas3.isSoundPlaying(26)) {
					GameCanvas3.requestSound(26);
					return;
				}
				break;
			case 42 : {
				// Fires a bullet at each waypoint from index 1 below min(route length - 1, 6) on
				// the alpha actor's route: a route of 8 gives waypoints 1 to 5, one of 4 gives 1
				// and 2.
				int[][] route = GameCanvas3.getRoute(GameCanvas3.actors[GameCanvas3.alpha].pathId);
				for (int index = 1; index < Math.min(route.length - 1, 6); index++) {
					GameCanvas3.fireBullet(uid, -1, route[index], 2, lastSlot);
				}
				if (!GameCanvas3.isSoundPlaying(26)) {
					GameCanvas3.requestSound(26);
					return;
				}
				break;
			}
			case 60 :
				if (!GameCanvas3.isSoundPlaying(20)) {
					GameCanvas3.requestSound(20);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Needs a route: the unit comes back alive at its first waypoint, walking in mode 1.
	 */
	public final void respawnOnPath() {
		setSelected(true);
		setMode(1);
		flags &= ~2;
		followPath();
		setPosFrom(path[0]);
		syncScreen();
		moveSpeed = stats[6];
	}

	private void initBomber() {
		flags |= 8;
		setMode(0);
	}

	/** Kills nearby enemies and soldiers, then destroys itself; returns the number hit. */
	private int explodeNearby() {
		// Dead or hidden bombers return 0, so a second trigger neither repeats the blast nor
		// counts again.
		if ((flags & 2) != 0) {
			return 0;
		}
		if ((flags & 1) != 0) {
			return 0;
		}
		int killed = 0;
		for (int index = 0; index < GameCanvas3.actors.length; index++) {
			Unit2 other;
			switch ((other = GameCanvas3.actors[index]).kind) {
				case 2 :
				case 3 :
				case 16 :
					// Every living kind 2, 3 or 16 unit within 50 pixels is dealt its full hit
					// points and counted.
					if (distanceTo(other) < 3276800 && 0 == (other.flags & 2)) {
						other.applyHit(other.hitPoints);
						GameCanvas3.addEffect(0, other.pos, null);
						killed++;
					}
					break;
				default :
					break;
			}
		}
		die();
		GameCanvas3.addEffect(0, pos, null);
		if (!GameCanvas3.isSoundPlaying(20)) {
			GameCanvas3.requestSound(20);
		}
		return killed;
	}

	private void initPickup() {
		// When whether the setting is 0 differs from hasFlag(variant), the pickup gets bit 0x40:
		// it is not painted and collect ignores it.
		if (GameCanvas3.getCurrentSetting() == 0 != GameCanvas3.hasFlag(variant)) {
			flags |= 0x40;
			return;
		}
		setMode(0);
		moveSpeed = stats[6];
		setSelected(true);
		flags |= 8;
	}

	private void updatePickup() {
		switch (mode) {
			case 2 :
				setSelected(false);
				break;
			default :
				break;
		}
	}

	private void paintPickup(Graphics graphics) {
		int frameBase;
		// getBonusScore returning -1 means nothing is drawn.
		if ((frameBase = GameCanvas3.getBonusScore(variant)) == -1) {
			return;
		}
		paintFrameAt2(graphics, frameBase);
	}

	public final void collect() {
		// Collecting works only outside setting 0; it kills the pickup and clears bit 8 so it is
		// no longer hit, and scores and plays sound 11 only for a variant not yet in killedMask.
		if (GameCanvas3.getCurrentSetting() != 0 && 0 == (flags & 0x40)) {
			die();
			flags &= ~8;
			int previous = killedMask;
			killedMask |= bitFor(variant);
			if (previous != killedMask) {
				GameCanvas3.addEventScore(uid);
				if (GameCanvas3.effectsEnabled && !GameCanvas3.isSoundPlaying(11)) {
					GameCanvas3.requestSound(11);
				}
			}
			return;
		}
	}

	/**
	 * Pickups sharing a variant share one bit.
	 */
	public static int collectableMask() {
		int mask = 0;
		for (int index = 0; index < GameCanvas3.actors.length; index++) {
			if (GameCanvas3.actors[index].kind == 18 && GameCanvas3.actors[index].isAvailable()) {
				mask |= bitFor(GameCanvas3.actors[index].variant);
			}
		}
		return mask;
	}

	/**
	 * Counts set bits of a non-negative value; 0b1011 gives 3.
	 */
	public static int bitCount(int value) {
		int count = 0;
		for (int rest = value; rest != 0; rest >>= 1) {
			if ((rest & 1) != 0) {
				count++;
			}
		}
		return count;
	}

	public final int bitMask() {
		return 1 << variant;
	}

	/**
	 * Bit for a pickup variant; variants must stay below 32.
	 */
	public static int bitFor(int bit) {
		return 1 << bit;
	}

	private static void clearKilledMask() {
		killedMask = 0;
	}

	private void initGate() {
		flags |= 8;
		setMode(0);
		moveSpeed = 0;
	}

	/**
	 * The gate plays mode 2 once, then rests in mode 1 and stops being a collision target.
	 */
	private void openGate() {
		setMode(1);
		pushMode(2);
		flags &= ~8;
		if (!GameCanvas3.isSoundPlaying(10)) {
			GameCanvas3.requestSound(10);
		}
	}

	private void initMover() {
		setMode(0);
		moveSpeed = stats[6];
	}

	private void updateMover(int dt) {
		// Fills the tiles it left with 1 and clears the tiles under it.
		if (!walkPath(dt) && !followPath()) {
			return;
		}
		markArea(prevPos, 1);
		markArea(pos, 0);
	}

	private static void initIconId() {
		iconId = GameCanvas3.countAchievements(21);
	}

	private void initTurret() {
		moveSpeed = stats[6];
		flags |= 8;
		setMode(0);
		// The first rise comes after 8 to 16 s.
		counter = GameCanvas3.randomBelow(8000) + 8000;
	}

	/** Hidden -> raised -> shooting cycle driven by random timers. */
	private void updateTurret(int dt) {
		if (hasFlags(2, 0)) {
			return;
		}
		counter -= dt;
		// Mode 0 waits out of reach (bit 8 clear), then rises in mode 1 for 4 to 8 s; mode 6 with
		// a pushed mode 5 follows, and tick restores 6 with modeTimer 0 before this runs, which
		// fires one shot.
		switch (mode) {
			case 0 :
				if (counter > 0) {
					flags &= ~8;
					return;
				}
				flags |= 8;
				counter = GameCanvas3.randomBelow(4000) + 4000;
				setMode(1);
				return;
			case 1 :
				if (counter > 0) {
					return;
				}
				counter = GameCanvas3.randomBelow(8000) + 8000;
				setMode(6);
				pushMode(5);
				counter = GameCanvas3.randomBelow(4000) + 4000;
				return;
			case 6 :
				if (modeTimer <= 0) {
					spawnDecoy();
				}
				if (counter > 0) {
					return;
				}
				// Once the random 4 to 8 s runs out, the turret drops back into mode 0 for another
				// 8 to 16 s.
				flags &= ~8;
				counter = GameCanvas3.randomBelow(8000) + 8000;
				setMode(0);
				break;
			default :
				break;
		}
	}

	/**
	 * Fetches an actor through findObjectByType(43) and aims it at the player from 7 pixels high
	 * (458752), starting at the turret or at waypoint 1 of its route.
	 */
	private void spawnDecoy() {
		Unit2 shot = GameCanvas3.findObjectByType(43);
		if (shot == null) {
			return;
		}
		if (pathId == -1) {
			shot.initBomb(pos, 458752, GameCanvas3.player.uid);
			return;
		}
		shot.initBomb(GameCanvas3.routes[pathId][1], 458752, GameCanvas3.player.uid);
	}

	/**
	 * Counter -1 means paintGroup draws no glyphs.
	 */
	private void initSign() {
		counter = -1;
		setSelected(true);
	}

	private void paintGroup(Graphics graphics) {
		paintFrame(graphics);
		if (counter != -1 && pathId != -1) {
			int[] types = GameCanvas3.getRotations(counter);
			int[][] waypoints = GameCanvas3.getRoute(pathId);
			// Glyph index pairs with waypoint index + 1, and drawing stops at the shorter of the
			// two lists.
			for (int index = 0; index < Math.min(types.length, waypoints.length - 1); index++) {
				int x = waypoints[index + 1][0] >> 16;
				int y = waypoints[index + 1][1] - waypoints[index + 1][2] >> 16;
				GameCanvas3.drawSprite(graphics, levelGlyphs[types[index] % levelGlyphs.length], x, y);
			}
			return;
		}
	}

	private void initHide() {
		flags |= 8;
		setMode(0);
		fadeTimer = 0;
		fading = false;
	}

	private void updateFade(int dt) {
		// detonateBomb starts the fade with 200 ms; the unit dies on the first tick after the
		// timer goes negative.
		if (fading) {
			if (fadeTimer < 0) {
				die();
				fading = false;
				return;
			}
			fadeTimer -= dt;
		}
	}

	/**
	 * Shared fighter reset: collidable, standing still in mode 0 with no target and a spent
	 * re-plan budget.
	 */
	private void resetSelf() {
		flags |= 8;
		moveSpeed = 0;
		attackTimer = 0;
		setMode(0);
		targetUid = -1;
	}

	private void arriveAtTarget() {
		// Acts only from modes 0 and 1; attacking the player is skipped while the player is in hit
		// mode 6, and the distance is offered to the player's best-attacker selection.
		if (0 != mode && 1 != mode) {
			return;
		}
		if (targetUid == GameCanvas3.player.uid) {
			if (GameCanvas3.player.mode == 6) {
				return;
			}
			updateMinDist(uid, distanceTo(GameCanvas3.player));
		}
		// Outside state -1, a unit that still has pending exchanges waits for the player's side to
		// answer.
		if (-1 != GameCanvas3.currentState && counter > 0) {
			return;
		}
		if (subtype == 53) {
			detonateBomb();
			return;
		}
		Unit2 target = GameCanvas3.actors[targetUid];
		moveSpeed = 0;
		setMode(0);
		// Both units face each other; a soldier with no exchanges left is not attacked, otherwise
		// one hit lands and the exchange count moves from target to attacker (the player's count
		// is left alone).
		faceUnit(target);
		target.faceUnit(this);
		if (target.kind == 3 && target.counter == 0) {
			return;
		}
		pushMode(5);
		target.applyHit(stats[5]);
		counter++;
		if (target != GameCanvas3.player) {
			target.counter--;
		}
	}

	/**
	 * Builds a one-tile step along axis and returns its DIRECTIONS index; delta (-3, 2) on axis 0
	 * gives (-1, 0), index 2 and heading 205888, while a zero delta matches nothing and gives 0.
	 */
	private static int directionIndex(int[] delta, int axis, int crossAxis) {
		stepTile[axis] = GameCanvas3.sign(delta[axis]);
		stepTile[crossAxis] = 0;
		for (int index = 0; index < DIRECTIONS.length; index++) {
			if (stepTile[0] == DIRECTIONS[index][0] && stepTile[1] == DIRECTIONS[index][1]) {
				return index;
			}
		}
		return 0;
	}

	/** Checks that the tiles and units between here and the goal along one axis are free. */
	private boolean canStep(int[] goal, int axis) {
		sidePointA[0] = goal[0] >> GameCanvas3.shiftX;
		sidePointA[1] = goal[1] >> GameCanvas3.shiftY;
		int crossAxis = (axis + 1) % 2;
		int along = sidePointA[axis] - tilePos[axis];
		int across = sidePointA[crossAxis] - tilePos[crossAxis];
		int direction = GameCanvas3.sign(along);
		// A goal level on this axis but more than one tile across cannot be reached by this axis
		// at all.
		if (0 == along && Math.abs(across) > 1) {
			return false;
		}
		GameCanvas3.copyVec2(stepTile, tilePos);
		stepTile[axis] += direction;
		// Each tile strictly between here and the goal is checked together with its two neighbours
		// across, a three-tile-wide corridor; the paired ++ and -- leave the cross coordinate
		// where it started.
		while (stepTile[axis] != sidePointA[axis]) {
			if (GameCanvas3.isTileBlocked(stepTile[0], stepTile[1])) {
				return false;
			}
			stepTile[crossAxis]++;
			if (GameCanvas3.isTileBlocked(stepTile[0], stepTile[1])) {
				return false;
			}
			stepTile[crossAxis]--;
			stepTile[crossAxis]--;
			if (GameCanvas3.isTileBlocked(stepTile[0], stepTile[1])) {
				return false;
			}
			stepTile[crossAxis]++;
			stepTile[axis] += direction;
		}
		int min = Math.min(pos[axis], goal[axis]);
		int max = Math.max(pos[axis], goal[axis]);
		// Also blocked by any collidable live unit between here and the goal along the axis that
		// overlaps across by the sum of sizes, unless it is the target or a kind 2 or 3 fighter.
		for (int index = 0; index < GameCanvas3.activeIndices.length; index++) {
			Unit2 other;
			boolean isFighter = (other = GameCanvas3.actors[GameCanvas3.activeIndices[index]]).kind == 2 || other.kind == 3;
			if (other.hasFlags(8, 3) && other.uid != targetUid && !isFighter && this != other && other.pos[axis] >= min
					&& other.pos[axis] <= max && Math.abs(other.pos[crossAxis] - pos[crossAxis]) < stats[2] + other.stats[2]) {
				return false;
			}
		}
		return true;
	}

	private void turnAround() {
		// Turns a quarter either way at random; from heading 0 the quadrant becomes -1 or 1 and
		// wraps to 308832 or 102944.
		int quadrant = pos[3] / 102944 + (2 * GameCanvas3.randomBelow(2) - 1);
		pos[3] = 102944 * ((quadrant + 4) % 4);
	}

	/** Steers toward the goal on the tile grid; returns true when already adjacent to the target. */
	private boolean planPath(int[] goal, int dt) {
		if (mode == 6) {
			return false;
		}
		GameCanvas3.copyVec2(sidePointB, goal);
		sidePointB[0] = goal[0] >> GameCanvas3.shiftX;
		sidePointB[1] = goal[1] >> GameCanvas3.shiftY;
		GameCanvas3.subVec2(tmpVec, sidePointB, tilePos);
		// Units other than subtypes 38, 39 and 53 that have a target stop when one tile away
		// straight across, not diagonally.
		if (subtype != 38 && subtype != 39 && subtype != 53 && targetUid != -1
				&& Math.max(Math.abs(tmpVec[0]), Math.abs(tmpVec[1])) <= 1
				&& Math.min(Math.abs(tmpVec[0]), Math.abs(tmpVec[1])) == 0) {
			return true;
		}
		int axis;
		// Moves along the axis with the larger gap, choosing at random on a tie.
		if (Math.abs(tmpVec[0]) > Math.abs(tmpVec[1]) && Math.abs(tmpVec[0]) > 0) {
			axis = 0;
		} else if (Math.abs(tmpVec[0]) < Math.abs(tmpVec[1]) && Math.abs(tmpVec[1]) > 0) {
			axis = 1;
		} else {
			axis = GameCanvas3.randomBelow(2);
		}
		// The heading is only re-chosen when the budget has run out; it tries the main axis, then
		// the other, and keeps the old heading if both are blocked.
		if (attackTimer <= 0) {
			int crossAxis = (axis + 1) % 2;
			if (canStep(goal, axis)) {
				pos[3] = 102944 * directionIndex(tmpVec, axis, crossAxis);
			} else if (canStep(goal, crossAxis)) {
				pos[3] = 102944 * directionIndex(tmpVec, crossAxis, axis);
			}
			attackTimer = Math.min(GameCanvas3.tileWidth, GameCanvas3.tileHeight);
		}
		GameCanvas3.copyVec2(stepTile, tilePos);
		moveForward(dt);
		if (GameCanvas3.getLayerTile(tilePos[0], tilePos[1]) == 5) {
			die();
		}
		return false;
	}

	/**
	 * Classifies contact after a move: walls spend the budget and make two random quarter turns
	 * (net no turn or a full reversal); reaching the target, or meeting an opposing fighter, which
	 * then targets each other, returns true.
	 */
	private boolean tryAct(int dt) {
		GameCanvas3.copyVec3(workPos, pos);
		int hit = checkCollision();
		attackTimer -= GameCanvas3.approxDistance(pos, prevPos);
		switch (hit) {
			case 1 :
				attackTimer = 0;
				turnAround();
				turnAround();
				return false;
			case 2 : {
				retryCount++;
				Unit2 other;
				if ((other = GameCanvas3.actors[targetIndex]).uid == targetUid) {
					turnAround();
					return true;
				}
				// Same-kind units get back the position from before the check, so they can
				// overlap; subtype 53 instead takes the other unit as its target.
				if (kind == other.kind) {
					if (subtype == 53) {
						targetUid = other.uid;
						return true;
					}
					GameCanvas3.copyVec3(pos, workPos);
					mode = 1;
					return false;
				}
				setMode(0);
				if (3 == kind && 2 == other.kind || 2 == kind && 3 == other.kind) {
					targetUid = other.uid;
					other.targetUid = uid;
					return true;
				}
				if ((2 == other.kind || 3 == other.kind) && 205888 == GameCanvas3.angleDiff(other.pos[3], pos[3])) {
					turnAround();
				}
				return false;
			}
			default :
				return false;
		}
	}

	private int findNearestTarget(int range) {
		Unit2 nearest = null;
		int best = 2 * range;
		for (int index = 0; index < GameCanvas3.actors.length; index++) {
			Unit2 other;
			int dist;
			// Enemies (kind 2) look for soldiers or the player, all other kinds for kind 23 or
			// kind 2 units; only units that are neither hidden nor dead count.
			if (((other = GameCanvas3.actors[index]).flags & 1) == 0 && (other.flags & 2) == 0
					&& (kind == 2 ? other.kind == 3 || other.uid == GameCanvas3.player.uid : other.kind == 23 || other.kind == 2)
					&& (dist = distanceTo(other)) < range && dist < best) {
				nearest = other;
				best = dist;
			}
		}
		if (nearest != null && best < range) {
			return nearest.uid;
		}
		return -1;
	}

	private boolean isOnScreen() {
		int left = -GameCanvas3.getCameraOffsetX();
		int top = -GameCanvas3.getCameraOffsetY();
		// Uses a 240 by 320 pixel window placed from the camera offsets, edges included.
		if (screenX >= left && screenY >= top && screenX <= left + 240 && screenY <= top + 320) {
			return true;
		}
		return false;
	}

	private boolean isTargetInRange() {
		if (targetUid == -1) {
			return false;
		}
		int range;
		// Range is 35 pixels for subtype 53 and 28 pixels otherwise, measured by distanceTo.
		switch (subtype) {
			case 53 :
				range = 2293760;
				break;
			default :
				range = 1835008;
				break;
		}
		if (distanceTo(GameCanvas3.actors[targetUid]) < range) {
			return true;
		}
		return false;
	}
}
