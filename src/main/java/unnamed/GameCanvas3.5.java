package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that also runs as a thread body and receives media player events. Its static state
 * is shared by the level script below.
 */
public final class GameCanvas3
extends Canvas
implements Runnable, PlayerListener {

    public static boolean isController;
    /**
     * Starts at 50. The arrays below all hold three entries each, so index 0 to 2 is the valid
     * range.
     */
    public static int frameRate = 50;
    public static int[] orientation = new int[3];
    public static int[] mode = new int[3];
    public static int[] anchorX = new int[3];
    public static int[] anchorY = new int[3];
    public static boolean submenuSelecting;
    public static boolean dirty2;
    public static int levelIndex2;
    public static byte[] saveData;
    /**
     * Indexed by actor number throughout the level scripts. Every index a script passes to
     * actors[...] must exist in the array for the current level.
     */
    public static Actor[] actors;
    public static boolean levelEnded;
    public static int menuIndex;
    /**
     * Blank static final: Java requires it to be assigned exactly once in a static initializer of
     * this class, and it never changes after that.
     */
    public static final int bonusLimit;
    public static int menuLength;
    public static int[][] tileIds;
    public static int[][] levelMap;

    // Per-level script: reacts to the given actor, activates the next actors of the chain and schedules timers.
    public static void onTileChanged(final int levelIndex) {
        // The switch picks the script by levelIndex2. The parameter levelIndex is only used as an
        // index into actors and compared with actor numbers. A levelIndex2 value with no case here
        // (12, or anything above 25) does nothing.
        switch (levelIndex2) {
            case 8: {
                if (levelIndex == 1) {
                    showProgress(2);
                }
                if (levelIndex == 48) {
                    updateActor(47);
                }
                if (levelIndex == 24) {
                    setPaused3(true);
                    // Timers 2 and 3 are only set when not already running. Repeated events from
                    // the same actor therefore call setTimer once per run, while setPaused3(true)
                    // is still called every time.
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                if (levelIndex == 42) {
                    setPaused3(true);
                    if (!isTimerRunning(3)) {
                        setTimer(3, 2000);
                    }
                }
                break;
            }
            case 7: {
                if (levelIndex == 1) {
                    showProgress(2);
                }
                if (levelIndex == 13) {
                    updateActor(18);
                }
                if (levelIndex == 26) {
                    setPaused3(true);
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                if (levelIndex == 42) {
                    setPaused3(true);
                    if (!isTimerRunning(3)) {
                        setTimer(3, 2000);
                    }
                }
                break;
            }
            case 6: {
                if (levelIndex == 28) {
                    setActorActive(3, true);
                }
                if (levelIndex == 18) {
                    setPaused3(true);
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                if (levelIndex == 61) {
                    setPaused3(true);
                    // Actor 68 is activated by the same event that pauses and arms timer 3. This
                    // is the only trigger in this level that does all three.
                    setActorActive(68, true);
                    if (!isTimerRunning(3)) {
                        setTimer(3, 2000);
                    }
                }
                if (levelIndex == 6) {
                    updateActor(66);
                }
                break;
            }
            case 5: {
                // Precondition for every case that reads actors[levelIndex].kind: actors is
                // non-null and levelIndex is within its bounds. Otherwise the read throws before
                // any chain step runs.
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Each test reads the flags as they are at that moment, top to bottom, in a single
                // pass. One call can pass through several stages only if their prerequisites
                // already hold. An event from any kind-2 actor re-checks every stage from the
                // start.
                if (hasActorFlag(2, 2) && !hasActorFlag(3, 2)) {
                    // The !hasActorFlag guard means setActorActive runs only for actors that do
                    // not yet carry flag 2. Repeat events therefore leave actors that already have
                    // the flag alone.
                    setActorActive(3, true);
                }
                if (hasActorFlag(3, 2) && !hasActorFlag(18, 2)) {
                    setActorActive(18, true);
                }
                if (hasActorFlag(3, 2) && hasActorFlag(18, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2)) {
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                }
                if (hasActorFlag(15, 2) && hasActorFlag(16, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                // Level-complete test: all 17 actors of the chain (2, 3, 18, 5 through 16, 20, 19)
                // must carry flag 2. Only then is clip 16 played and timer 1 armed.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(18, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(15, 2) && hasActorFlag(16, 2) && hasActorFlag(20, 2) && hasActorFlag(19, 2)) {
                    playClip(16);
                    // Once the level is complete, every later kind-2 event passes the test above
                    // again. The isTimerRunning check stops each of those events from calling
                    // setTimer(1, ...) a second time while the timer runs.
                    if (!isTimerRunning(1)) {
                        setTimer(1, 4000);
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 15) {
                    // Actor 52 is activated first, and its pathId is then passed to restartActor
                    // for actor 0. A change to which actor is activated here must change both
                    // numbers together.
                    setActorActive(52, true);
                    playSound(0, 120);
                    // getActor(52) is read after setActorActive(52, true), so restartActor
                    // receives the pathId as it is after activation.
                    restartActor(0, getActor(52).pathId);
                    // setState(-1) comes last, after the sound, path restart and progress display
                    // for this event.
                    setState(-1);
                    showProgress(1);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 3: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 15) {
                    setActorActive(42, true);
                    // This differs from level 4 only in using actor 42 as the path source and in
                    // this setActorPos call on actor 0 before its path is restarted.
                    setActorPos(0, 45, 255);
                    playSound(0, 120);
                    restartActor(0, getActor(42).pathId);
                    setState(-1);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 2: {
                // In levels 1, 2, 20, 21 and 22 the only scripted reaction is restartLevel when
                // actor 0 is reported.
                if (levelIndex == 0) {
                    restartLevel();
                }
                break;
            }
            case 1: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 0: {
                // Actor 0 triggers restartLevel, but the code does not return. The tests below
                // still run for the same call.
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (levelIndex == 3) {
                    // Actor 3 activates 17 and 5 without a flag check. These two are the entry
                    // pair of the chain below.
                    setActorActive(17, true);
                    setActorActive(5, true);
                }
                if (levelIndex == 38) {
                    // removeActor(38) must leave actors[38] non-null, because the kind test below
                    // reads it for this same call.
                    removeActor(38);
                    startActorAnim(39);
                    startActorAnim(40);
                    startActorAnim(41);
                }
                // Only kind-2 actors advance the chain. The direct triggers above run for any
                // kind.
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                if (hasActorFlag(17, 2) && hasActorFlag(5, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                }
                if (hasActorFlag(20, 2) && hasActorFlag(18, 2)) {
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(23, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                    if (!hasActorFlag(4, 2)) {
                        setActorActive(4, true);
                    }
                }
                if (hasActorFlag(21, 2) && hasActorFlag(4, 2)) {
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                    if (!hasActorFlag(42, 2)) {
                        setActorActive(42, true);
                    }
                }
                if (hasActorFlag(19, 2) && hasActorFlag(42, 2)) {
                    if (!hasActorFlag(43, 2)) {
                        setActorActive(43, true);
                    }
                    if (!hasActorFlag(49, 2)) {
                        setActorActive(49, true);
                    }
                }
                if (hasActorFlag(43, 2) && hasActorFlag(49, 2)) {
                    if (!hasActorFlag(48, 2)) {
                        setActorActive(48, true);
                    }
                    if (!hasActorFlag(46, 2)) {
                        setActorActive(46, true);
                    }
                }
                if (hasActorFlag(48, 2) && hasActorFlag(46, 2)) {
                    if (!hasActorFlag(44, 2)) {
                        setActorActive(44, true);
                    }
                    if (!hasActorFlag(47, 2)) {
                        setActorActive(47, true);
                    }
                }
                if (hasActorFlag(44, 2) && hasActorFlag(47, 2)) {
                    if (!hasActorFlag(45, 2)) {
                        setActorActive(45, true);
                    }
                    if (!hasActorFlag(50, 2)) {
                        setActorActive(50, true);
                    }
                }
                // The completion test covers all 19 chain actors, including actor 3, which starts
                // the chain.
                if (hasActorFlag(3, 2) && hasActorFlag(4, 2) && hasActorFlag(5, 2) && hasActorFlag(17, 2) && hasActorFlag(20, 2) && hasActorFlag(18, 2) && hasActorFlag(23, 2) && hasActorFlag(22, 2) && hasActorFlag(19, 2) && hasActorFlag(21, 2) && hasActorFlag(42, 2) && hasActorFlag(43, 2) && hasActorFlag(49, 2) && hasActorFlag(48, 2) && hasActorFlag(46, 2) && hasActorFlag(44, 2) && hasActorFlag(47, 2) && hasActorFlag(50, 2) && hasActorFlag(45, 2)) {
                    // This setTimer has no isTimerRunning guard. It is called again on every
                    // kind-2 event after all 19 flags are set.
                    setTimer(0, 1000);
                    break;
                }
                break;
            }
            case 9: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                // Actor 28 seeds the chain with 9 and 11 before the kind test. This happens
                // whatever kind actor 28 has.
                if (levelIndex == 28) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                if (hasActorFlag(9, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(31, 2)) {
                        setActorActive(31, true);
                    }
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                }
                if (hasActorFlag(31, 2) && hasActorFlag(29, 2)) {
                    if (!hasActorFlag(33, 2)) {
                        setActorActive(33, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                }
                if (hasActorFlag(33, 2) && hasActorFlag(10, 2)) {
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                }
                // Stages here are not all pairs. 30 and 27 unlock only 12, and 12 alone unlocks 34
                // and 32. The same narrowing happens at 2, 3 and then 1.
                if (hasActorFlag(30, 2) && hasActorFlag(27, 2) && !hasActorFlag(12, 2)) {
                    setActorActive(12, true);
                }
                if (hasActorFlag(12, 2)) {
                    if (!hasActorFlag(34, 2)) {
                        setActorActive(34, true);
                    }
                    if (!hasActorFlag(32, 2)) {
                        setActorActive(32, true);
                    }
                }
                if (hasActorFlag(34, 2) && hasActorFlag(32, 2)) {
                    if (!hasActorFlag(35, 2)) {
                        setActorActive(35, true);
                    }
                    if (!hasActorFlag(37, 2)) {
                        setActorActive(37, true);
                    }
                }
                if (hasActorFlag(35, 2) && hasActorFlag(37, 2)) {
                    if (!hasActorFlag(36, 2)) {
                        setActorActive(36, true);
                    }
                    if (!hasActorFlag(38, 2)) {
                        setActorActive(38, true);
                    }
                }
                if (hasActorFlag(36, 2) && hasActorFlag(38, 2)) {
                    if (!hasActorFlag(2, 2)) {
                        setActorActive(2, true);
                    }
                    if (!hasActorFlag(3, 2)) {
                        setActorActive(3, true);
                    }
                }
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && !hasActorFlag(1, 2)) {
                    setActorActive(1, true);
                }
                if (hasActorFlag(1, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                    if (!hasActorFlag(4, 2)) {
                        setActorActive(4, true);
                    }
                }
                if (hasActorFlag(15, 2) && hasActorFlag(4, 2)) {
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                }
                // Unlike the other levels, only the last stage (15, 16, 17) and its two
                // prerequisites (4, 21) are tested, not the whole chain. Timer 0 is re-armed on
                // every qualifying event.
                if (hasActorFlag(15, 2) && hasActorFlag(16, 2) && hasActorFlag(17, 2) && hasActorFlag(4, 2) && hasActorFlag(21, 2)) {
                    setTimer(0, 2000);
                    break;
                }
                break;
            }
            case 10: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Actor 2 alone opens the chain here, with no partner flag needed.
                if (hasActorFlag(2, 2)) {
                    if (!hasActorFlag(3, 2)) {
                        setActorActive(3, true);
                    }
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                }
                if (hasActorFlag(3, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(9, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(10, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(19, 2) && hasActorFlag(18, 2)) {
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    // setMute(false) runs on every kind-2 event for as long as 17, 19 and 18 all
                    // carry flag 2. It is not limited to the first time.
                    setMute(false);
                }
                // 20 actors must carry flag 2. Then timer 0 is armed and progress steps 1, 2 and 3
                // are all shown in the same call.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(23, 2) && hasActorFlag(22, 2)) {
                    setTimer(0, 1000);
                    showProgress(1);
                    showProgress(2);
                    showProgress(3);
                    break;
                }
                break;
            }
            case 11: {
                // Actor 40 arms timer 3 at most once per run, before the restart check and the
                // kind test.
                if (levelIndex == 40 && !isTimerRunning(3)) {
                    setTimer(3, 2000);
                }
                if (levelIndex == 0) {
                    restartLevel();
                }
                // Both kind 2 and kind 21 advance this chain. Other kinds skip it entirely.
                if (actors[levelIndex].kind == 2 || actors[levelIndex].kind == 21) {
                    if (hasActorFlag(21, 2) && hasActorFlag(2, 2)) {
                        if (!hasActorFlag(5, 2)) {
                            setActorActive(5, true);
                        }
                        if (!hasActorFlag(3, 2)) {
                            setActorActive(3, true);
                        }
                    }
                    if (hasActorFlag(5, 2) && hasActorFlag(3, 2)) {
                        if (!hasActorFlag(7, 2)) {
                            setActorActive(7, true);
                        }
                        if (!hasActorFlag(6, 2)) {
                            setActorActive(6, true);
                        }
                        if (!hasActorFlag(8, 2)) {
                            setActorActive(8, true);
                        }
                    }
                    if (hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(6, 2)) {
                        if (!hasActorFlag(9, 2)) {
                            setActorActive(9, true);
                        }
                        if (!hasActorFlag(10, 2)) {
                            setActorActive(10, true);
                        }
                    }
                    if (hasActorFlag(9, 2) && hasActorFlag(10, 2)) {
                        if (!hasActorFlag(12, 2)) {
                            setActorActive(12, true);
                        }
                        if (!hasActorFlag(13, 2)) {
                            setActorActive(13, true);
                        }
                        if (!hasActorFlag(11, 2)) {
                            setActorActive(11, true);
                        }
                    }
                    if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(11, 2)) {
                        if (!hasActorFlag(14, 2)) {
                            setActorActive(14, true);
                        }
                        if (!hasActorFlag(17, 2)) {
                            setActorActive(17, true);
                        }
                    }
                    if (hasActorFlag(17, 2) && hasActorFlag(14, 2)) {
                        if (!hasActorFlag(16, 2)) {
                            setActorActive(16, true);
                        }
                        if (!hasActorFlag(23, 2)) {
                            setActorActive(23, true);
                        }
                        if (!hasActorFlag(18, 2)) {
                            setActorActive(18, true);
                        }
                    }
                    if (hasActorFlag(16, 2) && hasActorFlag(18, 2) && hasActorFlag(23, 2)) {
                        if (!hasActorFlag(19, 2)) {
                            setActorActive(19, true);
                        }
                        if (!hasActorFlag(20, 2)) {
                            setActorActive(20, true);
                        }
                    }
                    // Besides the 19 chain actors, the completion test also needs actors 40 and
                    // 45. That makes 21 flags in all, and neither of these two is activated by
                    // this chain.
                    if (hasActorFlag(2, 2) && hasActorFlag(21, 2) && hasActorFlag(3, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(16, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(40, 2) && hasActorFlag(45, 2) && hasActorFlag(20, 2) && hasActorFlag(23, 2)) {
                        setTimer(1, 1000);
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (levelIndex == 45) {
                    updateActor(52);
                }
                if (levelIndex == 24) {
                    // Timer 1 is armed before pausing and before actors 53 and 54 are activated.
                    // The timer check keeps repeat events from calling setTimer again while it
                    // runs.
                    if (!isTimerRunning(1)) {
                        setTimer(1, 2000);
                    }
                    setPaused3(true);
                    setActorActive(53, true);
                    setActorActive(54, true);
                    break;
                }
                break;
            }
            case 14: {
                if (levelIndex == 16) {
                    updateActor(43);
                    break;
                }
                break;
            }
            case 15: {
                if (levelIndex == 27) {
                    updateActor(55);
                }
                // dirty2 is cleared before pausing. Only the first event from actor 3 or 11 after
                // dirty2 is set pauses and arms timer 2; later ones skip this block.
                if (dirty2 && (levelIndex == 3 || levelIndex == 11)) {
                    dirty2 = false;
                    setPaused3(true);
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                // Actor 11 sets actor 3's speed on every event, whether or not the dirty2 block
                // above ran.
                if (levelIndex == 11) {
                    setActorSpeed(3, 100);
                    break;
                }
                break;
            }
            case 16: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (levelIndex == 15) {
                    // removeActor(15) must leave actors[15] non-null, because the kind test below
                    // reads it for this same call.
                    removeActor(15);
                    startActorAnim(83);
                    startActorAnim(82);
                    startActorAnim(16);
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Three actors (2, 3, 21) open this chain. Each later stage needs all three actors
                // of the stage before it.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2)) {
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                }
                if (hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2)) {
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                }
                if (hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(33, 2)) {
                        setActorActive(33, true);
                    }
                    if (!hasActorFlag(34, 2)) {
                        setActorActive(34, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(33, 2) && hasActorFlag(34, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    if (!hasActorFlag(32, 2)) {
                        setActorActive(32, true);
                    }
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                }
                if (hasActorFlag(23, 2) && hasActorFlag(32, 2) && hasActorFlag(25, 2)) {
                    if (!hasActorFlag(26, 2)) {
                        setActorActive(26, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                    if (!hasActorFlag(28, 2)) {
                        setActorActive(28, true);
                    }
                }
                if (hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(28, 2)) {
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                    if (!hasActorFlag(31, 2)) {
                        setActorActive(31, true);
                    }
                }
                // 30 actors must carry flag 2 before timer 1 is armed. This setTimer is not
                // guarded and repeats on every later kind-2 event.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(33, 2) && hasActorFlag(34, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2) && hasActorFlag(23, 2) && hasActorFlag(32, 2) && hasActorFlag(25, 2) && hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(28, 2) && hasActorFlag(29, 2) && hasActorFlag(30, 2) && hasActorFlag(31, 2)) {
                    setTimer(1, 1000);
                    break;
                }
                break;
            }
            case 17: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                    // Actor 6 both continues the fixed sequence (7) and, once only, activates
                    // actor 18 if it lacks flag 2.
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(11, true);
                }
                if (levelIndex == 11) {
                    setActorActive(13, true);
                }
                if (levelIndex == 13) {
                    // The sequence runs 5, 6, 7, 8, 11, 13, 12 here. Actor 12 ends it by arming
                    // timer 3 and calling setState(-1).
                    setActorActive(12, true);
                    setMute(false);
                }
                if (levelIndex == 12) {
                    setTimer(3, 1000);
                    setState(-1);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 18: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                }
                // Actors 50 and 54 each arm their own timer (7 and 6). They are also two of the
                // four flags that decide completion below.
                if (levelIndex == 50) {
                    setTimer(7, 2000);
                }
                if (levelIndex == 54) {
                    setTimer(6, 2000);
                }
                // The fixed-sequence triggers above run for any kind. Only kind 2 or 21 reaches
                // the completion test.
                if (actors[levelIndex].kind != 2 && actors[levelIndex].kind != 21) {
                    break;
                }
                // All of 15, 50, 54 and 55 must carry flag 2. Timer 3 is then set again on every
                // qualifying event.
                if (hasActorFlag(15, 2) && hasActorFlag(50, 2) && hasActorFlag(54, 2) && hasActorFlag(55, 2)) {
                    setTimer(3, 2000);
                    break;
                }
                break;
            }
            case 19: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                    // Same side activation as level 17, but for actor 25. Here the sequence ends
                    // at actor 15, which arms timer 3.
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 15) {
                    setTimer(3, 2000);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 25: {
                // Level 25 has no kind test, so every reported actor re-evaluates the chain. The
                // stages are groups of four, for example 20 to 23 unlock 29 to 32.
                if (hasActorFlag(20, 2) && hasActorFlag(21, 2) && hasActorFlag(22, 2) && hasActorFlag(23, 2)) {
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                    if (!hasActorFlag(31, 2)) {
                        setActorActive(31, true);
                    }
                    if (!hasActorFlag(32, 2)) {
                        setActorActive(32, true);
                    }
                }
                if (hasActorFlag(29, 2) && hasActorFlag(30, 2) && hasActorFlag(31, 2) && hasActorFlag(32, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2)) {
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                    if (!hasActorFlag(26, 2)) {
                        setActorActive(26, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                    if (!hasActorFlag(28, 2)) {
                        setActorActive(28, true);
                    }
                }
                if (hasActorFlag(25, 2) && hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(28, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(15, 2) && hasActorFlag(16, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(24, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2)) {
                    // Unguarded: timer 3 is set again on every event once 9 through 12 all carry
                    // flag 2.
                    setTimer(3, 3000);
                }
                // Here the restart check for actor 0 runs after the chain, unlike the other
                // levels, where it comes first.
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 24: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Levels 24 and 23 open with the same pair (3 and 2), which unlocks 5 and 21. Each
                // stage then needs both actors of the one before it.
                if (hasActorFlag(3, 2) && hasActorFlag(2, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(10, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(15, 2)) {
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                }
                if (hasActorFlag(16, 2) && hasActorFlag(17, 2)) {
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                // 18 flags must be set for completion here.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(15, 2) && hasActorFlag(16, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2)) {
                    setTimer(1, 1000);
                    break;
                }
                break;
            }
            case 23: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                if (hasActorFlag(3, 2) && hasActorFlag(2, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(23, 2) && hasActorFlag(25, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(26, 2)) {
                        setActorActive(26, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                }
                // 25 flags must be set for completion here. Progress step 1 is shown in the same
                // call that arms timer 1.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(23, 2) && hasActorFlag(25, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2) && hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(29, 2) && hasActorFlag(30, 2)) {
                    setTimer(1, 1000);
                    showProgress(1);
                    break;
                }
                break;
            }
            case 22: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 21: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 20: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
        }
    }
}
