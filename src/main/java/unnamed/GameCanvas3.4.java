package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so every instance shares one game state. updateFrame drives the countdown
 * slots, the periodic pairs in scatter and the per-level proximity checks each frame.
 */
public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
    public static boolean initialized;
    public static int[] stateValues = new int[8];
    public static int[] slotValues = new int[3];
    public static int[] slotTargets = new int[3];
    public static int[] slotSteps = new int[3];
    public static int frameCounter;
    public static Image[] images;
    public static short[] tileData;
    public static Image[] sprites;
    public static boolean stateChanged;
    public static int currentLevel;
    /**
     * One countdown per event slot, decreased by dt in updateFrame. A value at or below 0 means
     * the slot is idle.
     */
    public static int[] eventTimer;
    // pairs of (elapsed time, interval) for periodic actions
    public static int[] scatter;
    public static int currentSelection;
    public static int tickCount;
    public static byte[] levelData;
    public static boolean actorsReady;
    public static int worldOffset;
    public static boolean waitingForInput;
    public static int loadProgress;
    public static int progressValue;
    public static int focusTarget;
    public static int restartCount;
    public static int endDelay;
    public static int laneCount;
    public static int[][] actorData;
    public static boolean timersFrozen;
    public static int[][] clipData;
    public static int[][] stepTable;
    /**
     * Holds a System.currentTimeMillis() value. The sound retry in updateFrame waits more than
     * 3000 ms past it.
     */
    public static long lastHideTime;

    private static void updateFrame(int dt) {
        // This runs before the timersFrozen check, so the sound request is retried even while
        // timers are frozen. It waits until more than 3000 ms of wall-clock time have passed since
        // lastHideTime. It also requires currentSelection to be other than -1, getStepWait() to be
        // positive, and that sound not to be playing already.
        if (-1 != currentSelection && getStepWait() > 0 && !isSoundPlaying(currentSelection)
                && System.currentTimeMillis() - lastHideTime > 3000L) {
            requestSound(currentSelection);
        }
        // Frozen timers skip everything below: the countdowns, updateScene, the periodic actions
        // and the per-level checks. No events fire until this flag is cleared.
        if (timersFrozen) {
            return;
        }
        // There are sixteen countdown slots, so eventTimer must hold at least 16 entries. A slot
        // at or below zero is idle and is skipped, so it neither counts down further nor fires
        // again.
        for (int i2 = 0; i2 < 16; ++i2) {
            if (eventTimer[i2] <= 0) continue;
            eventTimer[i2] = eventTimer[i2] - dt;
            // The event fires only on the frame a running slot reaches zero or below. Any
            // overshoot past zero is discarded, not carried into the next run: 100 with dt=130
            // fires once and leaves -30. triggerEvent receives the slot index as its id.
            if (eventTimer[i2] <= 0) {
                triggerEvent(i2);
            }
        }
        // updateScene runs after this frame's countdown events and before the periodic actions and
        // the per-level checks. Moving it changes which of these steps see the others' changes
        // within the same frame.
        updateScene(dt);
        // fire each periodic action at every multiple of its interval passed during this frame
        for (int i3 = 0; i3 < scatter.length; i3 += 2) {
            // An interval of 0 marks an unused pair, and this test also keeps the modulo below
            // from dividing by zero. scatter.length must be even, because each pair is read at i3
            // and i3 + 1.
            if (0 == scatter[i3 + 1]) continue;
            int n = scatter[i3 + 1];
            int v = scatter[i3 + 0];
            int w = scatter[i3 + 0] + dt;
            // j starts at the first multiple of n strictly above the old elapsed time v and runs
            // up to the new elapsed time w inclusive, so each multiple fires exactly once across
            // frames. With n=500, v=400 and dt=1200, w is 1600 and the action fires for 500, 1000
            // and 1500. The next frame starts from v=1600, so its first j is 2000. A multiple that
            // lands exactly on w fires now and is not repeated next frame, because the start is
            // strictly above v. Elapsed time 0 itself never fires.
            for (int j = v - v % n + n; j <= w; j += n) {
                // The second argument is the elapsed multiple j, not the interval n, so handlers
                // match absolute times such as 500 or 1500. A handler time that is not a multiple
                // of the pair's interval is never passed in. With n=1000, for example, a case for
                // 500 never runs.
                handleAction(i3 / 2, j);
                // n was read before this loop, so stepping keeps using the old interval even if
                // the handler changed it. Only an interval left at 0 stops the remaining multiples
                // of this frame.
                if (0 != scatter[i3 + 1]) continue;
                break;
            }
            // Elapsed time still advances by the full dt when the loop broke early, so multiples
            // dropped after the interval went to 0 are not replayed later.
            scatter[i3 + 0] += dt;
        }
        // Each check below fires when checkNearestActor(0, n, 10) holds for an active actor n.
        // Clearing n inside the branch makes a check fire once. Checks run in source order, so
        // activating the next actor of a chain lets a later check fire in the same frame. In level
        // 1, reaching 59 activates 16, and 16 is tested a few lines later, so both can fire in one
        // frame.
        switch (currentLevel) {
            case 1:
                if (isActorActive(59) && checkNearestActor(0, 59, 10)) {
                    setActorActive(16, true);
                    focusOn(60, 120);
                    setActorActive(59, false);
                }
                // Actor 49 is cleared in the same branch, so slot 5 is armed only once. When the
                // slot expires, triggerEvent's level-1 case with id 5 activates actors 37 and 40.
                if (hasFlag(42, 2) && checkNearestActor(0, 49, 26) && isActorActive(49)) {
                    setActorActive(49, false);
                    setTimer(5, 2000);
                }
                if (isActorActive(16) && checkNearestActor(0, 16, 10)) {
                    focusOn(17, 120);
                    setActorActive(16, false);
                }
                if (isActorActive(61) && checkNearestActor(0, 61, 10)) {
                    setActorActive(18, true);
                    focusOn(63, 120);
                    setActorActive(61, false);
                }
                if (isActorActive(18) && checkNearestActor(0, 18, 10)) {
                    focusOn(19, 120);
                    setActorActive(18, false);
                }
                if (isActorActive(62) && checkNearestActor(0, 62, 10)) {
                    setActorActive(12, true);
                    focusOn(58, 120);
                    setActorActive(62, false);
                    // When slot 3 expires, triggerEvent's level-1 case with id 3 plays clip 25.
                    setTimer(3, 500);
                }
                if (isActorActive(12) && checkNearestActor(0, 12, 10)) {
                    focusOn(13, 120);
                    setActorActive(12, false);
                }
                break;
            case 2:
                // Chain 10, then 12, then 14. Each next actor is tested later in this same frame,
                // so all three steps can fire at once.
                if (isActorActive(10) && checkNearestActor(0, 10, 10)) {
                    setActorActive(10, false);
                    setActorActive(12, true);
                    playSound(11, 120);
                }
                if (isActorActive(12) && checkNearestActor(0, 12, 10)) {
                    setActorActive(12, false);
                    setActorActive(14, true);
                    playSound(13, 120);
                }
                if (isActorActive(14) && checkNearestActor(0, 14, 10)) {
                    focusOn(15, 120);
                    setActorActive(14, false);
                }
                if (isActorActive(17) && checkNearestActor(0, 17, 10)) {
                    focusOn(18, 120);
                    setActorActive(17, false);
                    setActorActive(19, true);
                    setActorActive(28, false);
                }
                if (isActorActive(19) && checkNearestActor(0, 19, 10)) {
                    focusOn(20, 120);
                    setActorActive(19, false);
                    setActorActive(21, true);
                }
                if (isActorActive(21) && checkNearestActor(0, 21, 10)) {
                    focusOn(22, 120);
                    setActorActive(21, false);
                }
                if (isActorActive(24) && checkNearestActor(0, 24, 10)) {
                    focusOn(25, 120);
                    setActorActive(24, false);
                    setActorActive(26, true);
                }
                if (isActorActive(26) && checkNearestActor(0, 26, 10)) {
                    focusOn(27, 120);
                    setActorActive(26, false);
                }
                break;
            case 20:
                // Actors 11 and 66 are alternative triggers with the same effect: both clear 10
                // and activate 13.
                if (isActorActive(11) && checkNearestActor(0, 11, 10)) {
                    playSound(12, 120);
                    setActorActive(11, false);
                    setActorActive(10, false);
                    setActorActive(13, true);
                }
                if (isActorActive(66) && checkNearestActor(0, 66, 10)) {
                    playSound(12, 120);
                    setActorActive(66, false);
                    setActorActive(10, false);
                    setActorActive(13, true);
                }
                // Reaching 13 also clears 11 and 12, so the alternative branch above can no longer
                // fire afterwards.
                if (isActorActive(13) && checkNearestActor(0, 13, 10)) {
                    playSound(14, 120);
                    setActorActive(11, false);
                    setActorActive(12, false);
                    setActorActive(13, false);
                    setActorActive(15, true);
                }
                if (isActorActive(15) && checkNearestActor(0, 15, 10)) {
                    playSound(16, 120);
                    setActorActive(14, false);
                    setActorActive(15, false);
                }
                // Actors 18 and 68 are alternative triggers. Either one activates 20, which is
                // tested just below in the same frame.
                if (isActorActive(18) && checkNearestActor(0, 18, 10)) {
                    playSound(19, 120);
                    setActorActive(18, false);
                    setActorActive(20, true);
                }
                if (isActorActive(68) && checkNearestActor(0, 68, 10)) {
                    playSound(19, 120);
                    setActorActive(68, false);
                    setActorActive(20, true);
                }
                if (isActorActive(20) && checkNearestActor(0, 20, 10)) {
                    playSound(21, 120);
                    setActorActive(20, false);
                    setActorActive(22, true);
                }
                if (isActorActive(22) && checkNearestActor(0, 22, 10)) {
                    playSound(23, 120);
                    setActorActive(22, false);
                    setActorActive(24, true);
                }
                if (isActorActive(24) && checkNearestActor(0, 24, 10)) {
                    playSound(25, 120);
                    setActorActive(24, false);
                }
                if (isActorActive(27) && checkNearestActor(0, 27, 10)) {
                    playSound(29, 120);
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (isActorActive(28) && checkNearestActor(0, 28, 10)) {
                    playSound(29, 120);
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (isActorActive(69) && checkNearestActor(0, 69, 10)) {
                    playSound(29, 120);
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (isActorActive(30) && checkNearestActor(0, 30, 10)) {
                    playSound(33, 120);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (isActorActive(31) && checkNearestActor(0, 31, 10)) {
                    playSound(33, 120);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (isActorActive(32) && checkNearestActor(0, 32, 10)) {
                    playSound(33, 120);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (isActorActive(34) && checkNearestActor(0, 34, 10)) {
                    playSound(35, 120);
                }
                if (isActorActive(36) && checkNearestActor(0, 36, 10)) {
                    playSound(35, 120);
                }
                break;
            case 21:
                if (isActorActive(11) && checkNearestActor(0, 11, 10)) {
                    setActorActive(11, false);
                    playSound(12, 120);
                }
                if (isActorActive(22) && checkNearestActor(0, 22, 10)) {
                    focusOn(23, 120);
                    setActorActive(22, false);
                    setActorActive(24, true);
                    setActorActive(25, true);
                }
                // Actor 24 opens both 27 and 30. Actor 30 is tested later in this frame. Actors 24
                // and 25 both focus on 26.
                if (isActorActive(24) && checkNearestActor(0, 24, 10)) {
                    focusOn(26, 120);
                    setActorActive(24, false);
                    setActorActive(27, true);
                    setActorActive(30, true);
                }
                if (isActorActive(25) && checkNearestActor(0, 25, 10)) {
                    focusOn(26, 120);
                    setActorActive(25, false);
                }
                if (isActorActive(30) && checkNearestActor(0, 30, 10)) {
                    focusOn(31, 120);
                    setActorActive(30, false);
                }
                break;
            case 22:
                if (isActorActive(14) && checkNearestActor(0, 14, 10)) {
                    playSound(15, 120);
                    setActorActive(14, false);
                    setActorActive(16, true);
                }
                if (isActorActive(16) && checkNearestActor(0, 16, 10)) {
                    playSound(17, 120);
                    setActorActive(16, false);
                }
                if (isActorActive(20) && checkNearestActor(0, 20, 10)) {
                    playSound(21, 120);
                    setActorActive(20, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * id is the index of the eventTimer slot that just expired. Its meaning depends on
     * currentLevel, and ids or levels not listed do nothing. The id tests use separate ifs on an
     * id that does not change, so at most one branch per call matches.
     */
    private static void triggerEvent(int id) {
        switch (currentLevel){
            case 0:
                if (id==0) {
                    setActorActive(26, true);
                    setState(-1);
                    // Actor 26 is activated before its pathId is read. Actor 0 is moved to fixed
                    // coordinates and then restarted on that path. The later branches that call
                    // setActorPos and restartActor keep the same order.
                    setActorPos(0, 160, 256);
                    playSound(0, 120);
                    restartActor(0, getActor(26).pathId);
                    setActorActive(16, true);
                    setActorActive(24, true);
                    setActorActive(25, true);
                    resetLanes();
                }
                if (id==1) {
                    setActorActive(3, true);
                }
                if (id==9) {
                    playClip(11);
                    // Slot 10 is armed only when it is idle. An id-9 event while slot 10 is still
                    // counting therefore leaves its remaining time unchanged, and clip 19 is not
                    // pushed later.
                    if (!isTimerRunning(10)) {
                        setTimer(10, 1000);
                    }
                }
                if (id==10) {
                    playClip(19);
                }
                if (id==11) {
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(29, true);
                }
                break;
            case 1:
                if (id==2) {
                    playClip(20);
                    playClip(21);
                    playClip(22);
                    playClip(23);
                    playClip(24);
                }
                if (id==3) {
                    playClip(25);
                }
                if (id==4) {
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (id==5) {
                    setActorActive(37, true);
                    setActorActive(40, true);
                }
                if (id==6) {
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (id==7) {
                    playClip(8);
                }
                break;
            case 2:
                break;
            case 3:
                // Levels 3, 4, 17, 18 and 19 use the same meaning for id 1, which activates actor
                // 5, and for id 2, which calls restartLevel.
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==4) {
                    playClip(34);
                    playClip(26);
                    playClip(27);
                    playClip(28);
                }
                if (id==0) {
                    setActorActive(27, true);
                    setActorActive(28, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (id==3) {
                    setActorActive(37, true);
                    setActorActive(38, true);
                }
                break;
            case 4:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    setActorActive(25, true);
                    setActorActive(26, true);
                }
                if (id==0) {
                    setActorActive(29, true);
                    setActorActive(31, true);
                }
                if (id==4) {
                    setActorActive(35, true);
                    setActorActive(36, true);
                    setActorActive(37, true);
                }
                if (id==5) {
                    setActorActive(38, true);
                    setActorActive(40, true);
                    setActorActive(42, true);
                }
                if (id==6) {
                    setActorActive(54, true);
                }
                break;
            case 5:
                if (id==1) {
                    setActorActive(21, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(21).pathId);
                }
                if (id==0) {
                    setActorActive(25, true);
                    setActorActive(27, true);
                }
                if (id==2) {
                    setActorActive(32, true);
                    setActorActive(33, true);
                    setActorActive(34, true);
                }
                if (id==3) {
                    setActorActive(36, true);
                    setActorActive(38, true);
                }
                if (id==4) {
                    setActorActive(39, true);
                    setActorActive(40, true);
                }
                if (id==5) {
                    playClip(32);
                }
                if (id==6) {
                    playClip(15);
                }
                break;
            case 6:
                if (id==2) {
                    setActorActive(20, true);
                    setActorPos(0, 156, 2943);
                    playSound(0, 120);
                    restartActor(0, getActor(20).pathId);
                }
                if (id==3) {
                    setActorActive(62, true);
                    setActorPos(0, 205, 889);
                    playSound(0, 120);
                    restartActor(0, getActor(62).pathId);
                    setActorActive(28, false);
                }
                if (id==4) {
                    setActorActive(73, true);
                }
                break;
            case 7:
                if (id==2) {
                    setActorActive(41, true);
                    setActorPos(0, 124, 2705);
                    playSound(0, 120);
                    restartActor(0, getActor(41).pathId);
                }
                if (id==3) {
                    setActorActive(46, true);
                    setActorPos(0, 154, 815);
                    playSound(0, 120);
                    restartActor(0, getActor(46).pathId);
                }
                if (id==0) {
                    setActorActive(50, true);
                    setActorActive(52, true);
                }
                break;
            case 8:
                if (id==2) {
                    setActorActive(25, true);
                    setActorPos(0, 271, 3025);
                    playSound(0, 120);
                    restartActor(0, getActor(25).pathId);
                }
                if (id==3) {
                    setState(-1);
                    setActorActive(49, true);
                    setActorPos(0, 208, 832);
                    playSound(0, 120);
                    restartActor(0, getActor(49).pathId);
                }
                if (id==0) {
                    setActorActive(50, true);
                    setActorActive(26, true);
                    setActorActive(52, true);
                }
                break;
            case 9:
                if (id==0) {
                    levelEnd();
                }
                if (id==1) {
                    playClip(33);
                    setActorActive(28, true);
                }
                if (id==2) {
                    playClip(18);
                }
                break;
            case 10:
                if (id==1) {
                    levelEnd();
                }
                if (id==0) {
                    setActorActive(25, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(25).pathId);
                    setActorActive(28, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                    setTimer(2, 2000);
                }
                if (id==2) {
                    setActorActive(29, true);
                    setActorActive(30, true);
                    setActorActive(33, true);
                }
                if (id==3) {
                    setActorActive(34, true);
                    setActorActive(36, true);
                    setActorActive(38, true);
                }
                if (id==4) {
                    setActorActive(41, true);
                    setActorActive(43, true);
                    setActorActive(45, true);
                }
                break;
            case 11:
                if (id==1) {
                    setActorActive(22, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(22).pathId);
                    showProgress(1);
                }
                if (id==0) {
                    setActorActive(30, true);
                    setActorActive(29, true);
                }
                if (id==2) {
                    setActorActive(32, true);
                    setActorActive(33, true);
                }
                if (id==3) {
                    playClip(12);
                    setActorActive(45, true);
                }
                if (id==4) {
                    playClip(12);
                }
                break;
            case 13:
                if (id==2) {
                    setActorActive(50, true);
                    setActorPos(0, 184, 2224);
                    playSound(0, 120);
                    restartActor(0, getActor(50).pathId);
                }
                if (id==3) {
                    setActorActive(59, true);
                    setActorActive(56, true);
                    setActorActive(57, true);
                    setActorActive(62, true);
                }
                if (id==1) {
                    setActorActive(65, true);
                    setActorPos(0, 182, 542);
                    playSound(0, 120);
                    restartActor(0, getActor(65).pathId);
                }
                break;
            case 14:
                if (id==2) {
                    setActorActive(54, true);
                    setActorPos(0, 151, 742);
                    playSound(0, 120);
                    restartActor(0, getActor(54).pathId);
                }
                if (id==3) {
                    setActorActive(55, true);
                    setActorActive(56, true);
                    setActorActive(57, true);
                    setActorActive(58, true);
                }
                break;
            case 15:
                if (id==2) {
                    setActorActive(19, true);
                    setActorPos(0, 176, 2763);
                    playSound(0, 120);
                    restartActor(0, getActor(19).pathId);
                    moveCamera(60, true);
                }
                if (id==3) {
                    setActorActive(54, true);
                    setActorPos(0, 228, 1029);
                    playSound(0, 120);
                    restartActor(0, getActor(54).pathId);
                }
                if (id==0) {
                    setActorActive(59, true);
                    setActorActive(63, true);
                    setActorActive(60, true);
                    setActorActive(64, true);
                }
                if (id==1) {
                    setActorActive(79, true);
                    setActorActive(73, true);
                    setActorActive(77, true);
                    setActorActive(75, true);
                }
                if (id==4) {
                    setActorActive(68, true);
                    setActorActive(70, true);
                }
                break;
            case 16:
                if (id==1) {
                    setActorActive(67, true);
                    setState(-1);
                    moveCamera(46, false);
                    setActorPos(0, 66, 139);
                    playSound(0, 120);
                    restartActor(0, getActor(67).pathId);
                }
                if (id==0) {
                    setActorActive(45, true);
                    setActorActive(44, true);
                    setActorActive(46, true);
                    setActorActive(47, true);
                }
                if (id==2) {
                    setActorActive(39, true);
                    setActorActive(41, true);
                }
                if (id==3) {
                    setActorActive(35, true);
                    setActorActive(55, true);
                    setActorActive(51, true);
                    setActorActive(53, true);
                }
                if (id==4) {
                    focusOn(4, 120);
                    setActorActive(2, true);
                    setActorActive(3, true);
                    setActorActive(21, true);
                }
                if (id==5) {
                    setActorActive(72, true);
                    setActorActive(73, true);
                    setActorActive(70, true);
                    setActorActive(71, true);
                }
                break;
            case 17:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    playSound(0, 180);
                }
                if (id==0) {
                    setActorActive(21, true);
                }
                break;
            case 18:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    setActorActive(49, true);
                    setState(-1);
                    setActorActive(21, false);
                    playSound(0, 120);
                    restartActor(0, getActor(49).pathId);
                }
                if (id==0) {
                    setActorActive(12, true);
                    setActorActive(13, true);
                    setActorActive(17, true);
                    setActorActive(18, true);
                }
                if (id==4) {
                    setActorActive(34, true);
                    setActorActive(35, true);
                    setActorActive(36, true);
                }
                if (id==5) {
                    setActorActive(42, true);
                    setActorActive(39, true);
                    setActorActive(41, true);
                }
                if (id==6) {
                    setActorActive(55, true);
                }
                if (id==7) {
                    setActorActive(54, true);
                }
                break;
            case 19:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    setActorActive(26, true);
                    playSound(0, 120);
                    restartActor(0, getActor(26).pathId);
                }
                break;
            case 20:
                if (id==0) {
                    setActorActive(52, true);
                    setActorActive(57, true);
                    setActorActive(58, true);
                    setActorActive(55, true);
                }
                break;
            case 21:
                if (id==0) {
                    setActorActive(51, true);
                    setActorActive(53, true);
                    setActorActive(55, true);
                }
                if (id==1) {
                    levelEnd();
                }
                break;
            case 22:
                if (id==0) {
                    setActorActive(40, true);
                    setActorActive(39, true);
                    setActorActive(41, true);
                    setActorActive(42, true);
                }
                if (id==1) {
                    setActorActive(22, true);
                }
                break;
            case 23:
                if (id==1) {
                    setActorActive(52, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(52).pathId);
                    setActorActive(34, true);
                    setActorActive(35, true);
                    setActorActive(38, true);
                    setActorActive(42, true);
                    setActorActive(40, true);
                    // As in level 0, slot 0 is armed only when idle, so a repeated id-1 event does
                    // not restart its countdown.
                    if (!isTimerRunning(0)) {
                        setTimer(0, 2000);
                    }
                }
                if (id==0) {
                    setActorActive(37, true);
                    setActorActive(41, true);
                    setActorActive(36, true);
                    setActorActive(39, true);
                }
                if (id==2) {
                    setActorActive(43, true);
                    setActorActive(48, true);
                    setActorActive(50, true);
                    setActorActive(45, true);
                    setActorActive(46, true);
                }
                break;
            case 24:
                if (id==1) {
                    setActorActive(37, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(37).pathId);
                    showProgress(1);
                    setActorActive(23, true);
                    setActorActive(24, true);
                }
                if (id==2) {
                    setActorActive(27, true);
                    setActorActive(29, true);
                }
                if (id==0) {
                    setActorActive(32, true);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                break;
            case 25:
                // Ids 1 and 3 both end the level.
                if (id==1) {
                    levelEnd();
                }
                if (id==0) {
                    playClip(35);
                    playClip(13);
                }
                if (id==2) {
                    playClip(31);
                }
                if (id==3) {
                    levelEnd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * typeIndex is the pair index in scatter (i3 / 2). interval receives the elapsed multiple j,
     * not the pair's interval. Only pair 3 in levels 1 and 20 reacts: it calls focusOn at 500,
     * then stopFocus and clearTimerValue at 1500. Multiples not listed, such as 1000 with an
     * interval of 500, fall through and do nothing.
     */
    private static void handleAction(int typeIndex, int interval) {
        switch (currentLevel){
            case 1:
                switch (typeIndex) {
                    case 3:
                        switch (interval) {
                            case 500: {
                                focusOn(0, 120);
                                break;
                            }
                            case 1500: {
                                stopFocus();
                                // If this leaves the pair's interval at 0, updateFrame stops
                                // firing further multiples for this pair in the current frame.
                                clearTimerValue(typeIndex);
                                break;
                            }
                        }
                        break;
                }
                break;
            case 20:
                switch (typeIndex) {
                    case 3:
                        switch (interval) {
                            case 500: {
                                focusOn(0, 120);
                                break;
                            }
                            case 1500: {
                                stopFocus();
                                clearTimerValue(typeIndex);
                                break;
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

}
