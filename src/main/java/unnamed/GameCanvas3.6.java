package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;

    public static boolean running;

    public static int slotCounts[] = new int[8];

    public static int anchorX[] = new int[3];
    public static int anchorY[] = new int[3];
    public static int enemyType[] = new int[3];
    public static int speeds[] = new int[3];
    public static int scores[];

    public static TextBlock[] actorArray;

    public static Image[] frameImages;

    public static boolean demoPlaying;

    /**
     * In level 1, fadeOut, dragging and confirmOpen together hold the state of a step machine
     * driven by events 40 to 48. Opening events 40, 43 and 46 need fadeOut and clear it. Closing
     * events need dragging (41, 44, 47) or confirmOpen (42, 45, 48), and all of them except 48 set
     * fadeOut back to true. An event that arrives in the wrong state is ignored. The field default
     * is false, so fadeOut must be set to true before any opening event has an effect.
     */
    public static boolean fadeOut;
    public static boolean dragging;
    public static boolean confirmOpen;

    /**
     * Selects the case in handleKey. Values 9 and 12, negatives and anything above 25 have no
     * case, so every event is ignored while levelIndex2 holds one of them.
     */
    public static int levelIndex2;
    public static byte saveData[];

    /**
     * Level 25 reads actors[33], actors[38] and actors[41]. While that level runs, the array must
     * be non-null, hold at least 42 entries and have those three slots filled, or handleKey
     * throws.
     */
    public static Unit2 actors[];

    public static boolean flashing;

    public static boolean allCleared;

    public static boolean muted;

    public static int ammoCount;

    public static int bonusScore;

    public static int bonusTotal2;

    public static int cameraY;

    public static int sceneTable[][];
    public static int blockFlags[][];

    // Level script: reacts to event j in the current level; i identifies the source that raised it.
    public static void handleKey(int i, int j)
    {
    	// Within each case every event number is tested by one branch only, so the order of the if
    	// blocks inside a case does not change the result. The blocks are plain ifs, not else-if,
    	// so a new branch that reuses a number already tested in that case would run as well.
    	// There is no default case: an event not listed for the current level does nothing. Levels
    	// 0 to 5, 10, 11 and 16 to 24 never look at i. Levels 6, 7, 8, 13, 14, 15 and 25 gate some
    	// events on i, and there the same number from a different source has no effect.
    	switch(levelIndex2){
    	
    		// Level 0 ends on event 43. Events 40, 41 and 42 each switch a group of actors. Timer
    		// 11 is started only once while it runs.
    		case 0:
                if(40 == j){
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(41, false);
                    setActorActive(27, true);
                    setActorActive(28, true);
                    setActorActive(32, true);
                    // The timer is started only while isTimerRunning(11) is false, so a repeated
                    // event 40 leaves a running timer alone. Most timer starts in this method use
                    // the same guard. The unguarded ones run again on every occurrence of their
                    // event.
                    if(!isTimerRunning(11))
                        setTimer(11, 2000);
                }
                if(41 == j)
                {
                    setActorActive(16, false);
                    setActorActive(24, false);
                    setActorActive(25, false);
                    setActorActive(33, true);
                    setActorActive(34, true);
                    setActorActive(35, true);
                }
                if(42 == j)
                    setActorActive(36, true);
                if(43 == j)
                    endLevel();
    			break;
    		
    		// Level 1 ends on event 49. Events 40 to 48 are gated by the three state flags
    		// described at the field declarations. The other events act unconditionally.
    		case 1:
                if(100 == j)
                    setTimer(4, 2000);
                if(60 == j)
                {
                    setActorActive(43, true);
                    setActorActive(33, true);
                    // Unguarded: runs on every event 60, whatever the state of timer 6.
                    setTimer(6, 2000);
                }
                if(61 == j)
                {
                    setActorActive(29, false);
                    setActorActive(30, false);
                    setActorActive(31, false);
                    setActorActive(32, false);
                    setActorActive(39, true);
                    setActorActive(38, true);
                    // Unguarded: runs on every event 61, whatever the state of timer 5.
                    setTimer(5, 2000);
                    setActorActive(35, true);
                    setActorActive(41, true);
                }
                if(62 == j)
                {
                    setActorActive(33, false);
                    setActorActive(34, false);
                    setActorActive(36, false);
                    setActorActive(43, false);
                    setActorActive(44, true);
                    // Every angle passed to setActorAngle in this method is 0, 90, 180 or 270, and
                    // every setActorFrame call uses frame 4.
                    setActorAngle(44, 0);
                }
                if(63 == j)
                {
                    setActorActive(37, false);
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(35, false);
                    setActorActive(41, false);
                }
                if(40 == j && fadeOut)
                {
                    // focusOn and playSound always receive 120 as their second argument in this
                    // method. Only the first argument changes between branches.
                    focusOn(64, 120);
                    fadeOut = false;
                    dragging = true;
                    setActorActive(59, true);
                    // Unguarded, but reachable only while fadeOut is true, and the branch clears
                    // fadeOut. Another event 40 cannot set timer 2 again until a closing event has
                    // restored fadeOut.
                    setTimer(2, 500);
                    setActorActive(45, true);
                    setActorAngle(45, 90);
                }
                if(41 == j && dragging)
                {
                    focusOn(0, 120);
                    fadeOut = true;
                    dragging = false;
                }
                // Also calls resetLanes after switching off actors 60, 64 and 44.
                if(42 == j && confirmOpen)
                {
                    focusOn(0, 120);
                    confirmOpen = false;
                    dragging = false;
                    fadeOut = true;
                    setActorActive(60, false);
                    setActorActive(64, false);
                    setActorActive(44, false);
                    resetLanes();
                }
                // Opening event: it sets dragging and confirmOpen together, so both closing paths,
                // 44 and 45, become possible.
                if(43 == j && fadeOut)
                {
                    fadeOut = false;
                    dragging = true;
                    confirmOpen = true;
                    setActorActive(10, true);
                    setActorActive(61, true);
                    setActorActive(15, true);
                    focusOn(10, 120);
                    setActorActive(46, true);
                    setActorAngle(46, 180);
                }
                if(44 == j && dragging)
                {
                    setActorActive(44, false);
                    focusOn(0, 120);
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = false;
                }
                // Actor 45 was switched on by event 40. It is swapped here for actor 47 at angle 0
                // before the lanes are reset.
                if(45 == j && confirmOpen)
                {
                    setActorActive(45, false);
                    setActorActive(47, true);
                    setActorAngle(47, 0);
                    focusOn(0, 120);
                    confirmOpen = false;
                    dragging = false;
                    fadeOut = true;
                    setActorActive(10, false);
                    setActorActive(63, false);
                    resetLanes();
                }
                if(46 == j && fadeOut)
                {
                    setActorActive(48, true);
                    setActorAngle(48, 0);
                    setActorActive(11, true);
                    setActorActive(62, true);
                    setActorActive(49, true);
                    setActorActive(20, true);
                    setActorActive(27, true);
                    focusOn(11, 120);
                    fadeOut = false;
                    dragging = true;
                    confirmOpen = true;
                }
                if(47 == j && dragging)
                {
                    focusOn(0, 120);
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = false;
                    // Actor 42 is switched on only while its flag 2 is clear. The flag and camera
                    // state are already reset above, whatever the outcome of this check.
                    if(!hasActorFlag(42, 2))
                        setActorActive(42, true);
                }
                // This is the one closing event that clears only confirmOpen. It leaves fadeOut
                // and dragging as they were, unlike 42 and 45.
                if(48 == j && confirmOpen)
                {
                    focusOn(0, 120);
                    confirmOpen = false;
                    setActorActive(11, false);
                    setActorActive(58, false);
                    setActorActive(1, true);
                    setActorActive(23, true);
                    setActorActive(25, true);
                    setActorActive(46, false);
                    setActorActive(47, false);
                    resetLanes();
                    setActorActive(24, true);
                }
                if(49 == j)
                    endLevel();
                if(50 == j)
                    setActorActive(26, true);
    			break;
    		
    		// Level 2 ends on event 54. Event 35 sets actor 0's speed to 5000, as do levels 20 and
    		// 22.
    		case 2:
                if(35 == j)
                    setActorSpeed(0, 5000);
                // Events 40, 41 and 42 are an open, close and finish group. 40 passes true to
                // moveCamera(41) and false to moveCamera(40). 41 swaps the two back and undoes
                // actor 10. 42 passes false for camera 42 and calls resetLanes. The opening event
                // plays a non-zero sound id and the others play sound 0. The same shape repeats
                // for 43 to 45 and 46 to 48, and for 49 to 51 without resetLanes.
                if(j == 40)
                {
                    setActorActive(10, true);
                    moveCamera(41, true);
                    moveCamera(40, false);
                    playSound(1, 120);
                }
                if(j == 41)
                {
                    setActorActive(10, false);
                    moveCamera(41, false);
                    moveCamera(40, true);
                    playSound(0, 120);
                }
                if(j == 42)
                {
                    moveCamera(42, false);
                    playSound(0, 120);
                    setActorActive(14, false);
                    setActorActive(28, true);
                    resetLanes();
                }
                if(j == 43)
                {
                    setActorActive(17, true);
                    moveCamera(44, true);
                    moveCamera(43, false);
                    playSound(16, 120);
                }
                if(j == 44)
                {
                    setActorActive(17, false);
                    moveCamera(44, false);
                    moveCamera(43, true);
                    playSound(0, 120);
                }
                if(j == 45)
                {
                    moveCamera(45, false);
                    playSound(0, 120);
                    resetLanes();
                }
                if(j == 46)
                {
                    setActorActive(24, true);
                    setActorActive(32, true);
                    setActorActive(46, true);
                    moveCamera(47, true);
                    moveCamera(46, false);
                    playSound(23, 120);
                }
                if(j == 47)
                {
                    setActorActive(24, false);
                    setActorActive(32, false);
                    moveCamera(47, false);
                    moveCamera(46, true);
                    playSound(0, 120);
                }
                if(j == 48)
                {
                    moveCamera(48, false);
                    playSound(0, 120);
                    setActorActive(29, true);
                    resetLanes();
                }
                if(j == 49)
                {
                    setActorActive(38, true);
                    setActorActive(39, true);
                    playSound(45, 120);
                    moveCamera(49, false);
                    moveCamera(50, true);
                }
                if(j == 50)
                {
                    moveCamera(50, false);
                    moveCamera(49, true);
                    playSound(0, 120);
                }
                if(j == 51)
                {
                    moveCamera(51, false);
                    playSound(0, 120);
                    setActorActive(29, false);
                    setActorActive(40, true);
                    setActorActive(41, true);
                }
                if(j == 52)
                {
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(44, true);
                    setActorActive(43, true);
                }
                if(j == 53)
                {
                    setActorActive(42, true);
                    setActorActive(47, true);
                }
                // Actor 31 is switched on by event 105 only while its flag 2 is clear. This level
                // has no matching 106.
                if(j == 105 && !hasActorFlag(31, 2))
                    setActorActive(31, true);
                if(j == 54)
                    endLevel();
    			break;
    		
    		// Level 3 ends on event 44. Event 42 switches on the next group before switching off
    		// actors 25 to 32.
    		case 3:
                if(j == 40)
                {
                    setActorActive(25, true);
                    setActorActive(26, true);
                    setActorActive(29, true);
                    setActorActive(30, true);
                    resetLanes();
                    if(!isTimerRunning(0))
                        setTimer(0, 4000);
                }
                if(j == 41)
                {
                    setActorActive(33, true);
                    setActorActive(34, true);
                }
                if(j == 42)
                {
                    setActorActive(35, true);
                    setActorActive(36, true);
                    setActorActive(39, true);
                    setActorActive(40, true);
                    if(!isTimerRunning(3))
                        setTimer(3, 4000);
                    setActorActive(25, false);
                    setActorActive(26, false);
                    setActorActive(29, false);
                    setActorActive(30, false);
                    setActorActive(27, false);
                    setActorActive(28, false);
                    setActorActive(31, false);
                    setActorActive(32, false);
                }
                if(j == 43)
                {
                    setActorAngle(1, 270);
                    setActorActive(41, true);
                    setActorActive(43, true);
                }
                if(j == 44)
                    endLevel();
    			break;
    		// Level 4 ends on event 48. The branches are not in numeric order, which does not
    		// matter because each number appears once.
    		case 4:
    			if(41 == j)
    			{
    				setActorActive(44, true);
    				setActorActive(45, true);
    			}
    			if(42 == j)
    			{
    				setActorActive(47, true);
    				setActorActive(46, true);
    				setActorActive(20, false);
    				setActorActive(27, false);
    				setActorActive(25, false);
    				setActorActive(26, false);
    			}
    			if(43 == j)
    			{
    				setActorActive(28, true);
    				setActorActive(30, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 4000);
    				setActorActive(44, false);
    				setActorActive(45, false);
    			}
    			if(44 == j)
    			{
    				setActorActive(46, false);
    				setActorActive(47, false);
    				setActorActive(48, true);
    				setActorActive(49, true);
    			}
    			if(45 == j)
    			{
    				setActorActive(32, true);
    				setActorActive(33, true);
    				setActorActive(34, true);
    				if(!isTimerRunning(4))
    					setTimer(4, 2000);
    				setActorActive(28, false);
    				setActorActive(30, false);
    				setActorActive(29, false);
    				setActorActive(31, false);
    			}
    			if(47 == j)
    			{
    				setActorActive(43, true);
    				setActorActive(39, true);
    				setActorActive(41, true);
    				setActorActive(53, true);
    				if(!isTimerRunning(5))
    					setTimer(5, 2000);
    			}
    			if(j == 48)
    				endLevel();
    			if(46 == j)
    			{
    				setActorActive(50, true);
    				setActorActive(51, true);
    				setActorActive(32, false);
    				setActorActive(33, false);
    				setActorActive(34, false);
    				setActorActive(35, false);
    				setActorActive(36, false);
    				setActorActive(37, false);
    			}
    			if(40 == j)
    			{
    				setActorActive(20, true);
    				resetLanes();
    				setActorActive(27, true);
    				if(!isTimerRunning(3))
    					setTimer(3, 2000);
    			}
    			break;
    		// Level 5 ends on event 45. Event 40 resets the lanes before showing progress 1 and 2.
    		case 5:
    			if(40 == j)
    			{
    				resetLanes();
    				showProgress(1);
    				showProgress(2);
    				setActorActive(26, true);
    				setActorActive(28, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 4000);
    			}
    			if(41 == j)
    			{
    				setActorActive(22, true);
    				setActorActive(23, true);
    			}
    			if(43 == j)
    			{
    				setActorActive(29, true);
    				setActorActive(30, true);
    				if(!isTimerRunning(2))
    					setTimer(2, 4000);
    			}
    			if(42 == j)
    				setActorActive(24, true);
    			if(j == 45)
    				endLevel();
    			if(j == 46)
    				setActorActive(31, true);
    			if(44 == j)
    			{
    				setActorActive(35, true);
    				setActorActive(37, true);
    				// Two independent timers start here, 3 with 4000 and 4 with 6000. Each is left
    				// alone if it is already running, so a repeated event 44 can start one without
    				// the other.
    				if(!isTimerRunning(3))
    					setTimer(3, 4000);
    				if(!isTimerRunning(4))
    					setTimer(4, 6000);
    			}
    			break;
    		// Level 6 ends on event 110. Events 58 and 86 need source 0, and every other event
    		// here is accepted from any source.
    		case 6:   			
    			if(j == 54)
    			{
    				setActorActive(7, true);
    				setActorActive(82, true);
    			}
    			if(j == 55)
    			{
    				setActorActive(5, false);
    				removeActor(15);
    				removeActor(19);
    				playClip(4);
    			}
    			if(j == 56)
    			{
    				removeActor(16);
    				setActorActive(7, false);
    				setActorActive(10, false);
    			}
    			if(j == 57)
    			{
    				setActorActive(17, true);
    				setActorActive(18, true);
    				setActorActive(83, true);
    				setActorActive(82, false);
    			}
    			// Only source 0 lifts the pause and hides actor 76.
    			if(i == 0 && j == 58)
    			{
    				// Every call that passes false to setPaused3 in this method is guarded by i ==
    				// 0. Calls passing true come from any source or from sources 1 or 47.
    				setPaused3(false);
    				setActorActive(76, false);
    			}
    			if(j == 59)
    			{
    				removeActor(22);
    				setActorActive(87, true);
    			}
    			if(j == 60)
    			{
    				setActorActive(23, true);
    				setActorActive(24, true);
    				setActorActive(83, false);
    			}

    			if(j == 61)
    				removeActor(29);
    			if(j == 62)
    			{
    				setActorActive(27, true);
    				setActorActive(26, true);
    				setActorActive(25, true);
    				setActorActive(22, false);
    				setActorActive(87, false);
    			}
    			if(j == 63)
    			{
    				removeActor(30);
    				setActorActive(88, true);
    			}
    			if(j == 64)
    			{
    				removeActor(32);
    				setActorActive(24, false);
    				setActorActive(23, false);
    			}
    			if(j == 65)
    			{
    				removeActor(31);
    				removeActor(33);
    				setActorActive(29, false);
    			}
    			if(j == 66)
    			{
    				removeActor(34);
    				removeActor(35);
    				setActorActive(30, false);
    				setActorActive(84, true);
    				setActorActive(88, false);
    			}
    			if(j == 67)
    			{
    				setActorActive(27, false);
    				setActorActive(26, false);
    				setActorActive(25, false);
    			}
    			if(j == 68)
    			{
    				removeActor(36);
    				removeActor(37);
    				removeActor(38);
    				setActorActive(31, false);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(j == 77)
    			{
    				setActorActive(50, true);
    				setActorAngle(50, 180);
    				setActorActive(49, true);
    				setActorAngle(49, 180);
    			}
    			if(j == 69)
    			{
    				setActorActive(34, false);
    				setActorActive(35, false);
    			}
    			if(j == 70)
    			{
    				removeActor(42);
    				removeActor(41);
    				removeActor(43);
    			}
    			if(j == 71)
    			{
    				setActorActive(44, true);
    				setActorActive(84, false);
    				setActorActive(89, true);
    			}
    			if(j == 72)
    			{
    				setActorActive(36, false);
    				setActorActive(37, false);
    				setActorActive(38, false);
    			}
    			if(j == 73)
    			{
    				setActorActive(43, false);
    				setActorActive(42, false);
    				setActorActive(41, false);
    				setActorActive(89, false);
    			}
    			if(j == 74)
    			{
    				removeActor(47);
    				removeActor(48);
    			}
    			if(j == 75)
    			{
    				removeActor(45);
    				removeActor(46);
    			}
    			if(j == 76)
    			{
    				setActorActive(51, true);
    				setActorActive(52, true);
    			}
    			// Events 78 and 79 both remove actors 57, 58 and 59 and switch off 54 and 55.
    			// Whichever arrives first clears that group, and the second repeats the same
    			// calls.
    			if(j == 78)
    			{
    				setActorActive(51, false);
    				setActorActive(52, false);
    				setActorActive(47, false);
    				setActorActive(48, false);
    				removeActor(57);
    				removeActor(58);
    				removeActor(59);
    				setActorActive(55, false);
    				setActorActive(54, false);
    			}
    			if(j == 79)
    			{
    				setActorActive(50, false);
    				setActorActive(49, false);
    				setActorActive(45, false);
    				setActorActive(46, false);
    				setActorActive(55, false);
    				setActorActive(54, false);
    				removeActor(57);
    				removeActor(58);
    				removeActor(59);
    			}
    			if(j == 80)
    			{
    				setActorActive(53, true);
    				setActorActive(90, true);
    			}
    			if(j == 81)
    				removeActor(56);
    			if(j == 82)
    			{
    				setActorActive(53, false);
    				setActorActive(90, false);
    			}
    			if(j == 83)
    				setActorActive(56, false);
    			if(j == 84)
    			{
    				setActorActive(61, true);
    				setActorActive(91, true);
    			}
    			if(j == 85)
    			{
    				setActorActive(59, false);
    				setActorActive(57, false);
    				setActorActive(58, false);
    				setActorActive(67, false);
    			}
    			// Only source 0 runs this end-of-section group. Actor 91, switched on by event 84,
    			// is switched off at the end.
    			if(j == 86 && i == 0)
    			{
    				resetLanes();
    				// Every call to setState(-1) in this method sits behind an i == 0 test (levels
    				// 6, 7, 13, 14 and 15). In each place it comes with resetLanes, and usually
    				// with a showProgress call and frame 4 on a pair of actors.
    				setState(-1);
    				setActorActive(69, true);
    				setActorActive(85, true);
    				setActorActive(86, true);
    				setActorFrame(85, 4);
    				setActorFrame(86, 4);
    				showProgress(1);
    				moveCamera(86, false);
    				playClip(7);
    				setActorActive(91, false);
    			}
    			// Events 105 and 106 form a pair used in several levels. 105 switches the listed
    			// actors on only while their flag 2 is clear, so an actor carrying that flag keeps
    			// its current state. 106 switches the same actors off without any check.
    			if(j == 106)
    			{
    				setActorActive(66, false);
    				setActorActive(6, false);
    			}
    			if(j == 105)
    			{
    				if(!hasActorFlag(66, 2))
    					setActorActive(66, true);
    				if(!hasActorFlag(6, 2))
    					setActorActive(6, true);
    			}
    			if(j == 40)
    			{
    				removeActor(8);
    				removeActor(2);
    				setActorActive(77, true);
    			}
    			if(j == 41)
    			{
    				removeActor(1);
    				setActorActive(78, true);
    			}
    			if(j == 42)
    			{
    				setActorActive(9, true);
    				setActorActive(3, false);
    			}
    			if(j == 43)
    			{
    				setActorActive(2, false);
    				setActorActive(8, false);
    				removeActor(11);
    				setActorActive(79, true);
    			}
    			if(j == 45)
    			{
    				setActorActive(1, false);
    				setActorActive(9, false);
    				setActorActive(78, false);
    				playClip(6);
    			}
    			if(j == 46)
    				removeActor(4);
    			if(j == 44)
    			{
    				setActorActive(63, true);
    				setActorActive(64, true);
    				setActorActive(65, true);
    				setActorActive(77, false);
    			}
    			if(j == 47)
    			{
    				setActorActive(11, false);
    				setActorActive(80, true);
    			}
    			if(j == 49)
    				setActorActive(12, true);
    			if(j == 48)
    			{
    				setActorActive(63, false);
    				setActorActive(64, false);
    				setActorActive(65, false);
    				setActorActive(79, false);
    			}
    			if(j == 50)
    			{
    				setActorActive(12, false);
    				setActorActive(4, false);
    				setActorActive(14, true);
    				setActorAngle(14, 180);
    				setActorActive(13, true);
    				setActorAngle(13, 180);
    				removeActor(5);
    			}
    			if(j == 51)
    			{
    				setActorActive(14, false);
    				setActorActive(13, false);
    			}
    			if(j == 52)
    			{
    				setActorActive(4, false);
    				removeActor(10);
    				setActorActive(80, false);
    			}
    			if(j == 107)
    			{
    				setActorActive(70, true);
    				setActorActive(71, true);
    				setActorActive(72, true);
    				if(!isTimerRunning(4))
    					setTimer(4, 4000);
    			}
    			if(j == 108)
    			{
    				setActorActive(75, true);
    			}
    			if(j == 109)
    				setActorActive(74, true);
    			if(j == 110)
    				endLevel();
    			break;
    		
    		// Level 7 ends on event 75 from source 0 only. Events 70, 73, 74, 98 and 119 also need
    		// source 0.
    		case 7:   	
    			if(j == 106)
    			{
    				setActorActive(18, false);
    				setActorActive(13, false);
    			}
    			if(j == 105)
    			{
    				if(!hasActorFlag(18, 2))
    					setActorActive(18, true);
    				if(!hasActorFlag(13, 2))
    					setActorActive(13, true);
    			}
    			if(j == 40)
    			{
    				removeActor(2);
    				setActorActive(58, false);
    				setActorActive(59, false);
    				setActorActive(57, false);
    			}
    			if(j == 41)
    			{
    				removeActor(3);
    				setActorActive(4, true);
    				setActorAngle(4, 180);
    				setActorActive(5, true);
    				setActorAngle(5, 180);
    			}
    			if(j == 42)
    			{
    				setActorActive(4, false);
    				setActorActive(5, false);
    				setActorActive(3, false);
    				removeActor(7);
    			}
    			if(j == 43)
    			{
    				setActorActive(2, false);
    				removeActor(6);
    			}
    			if(j == 44)
    			{
    				setActorActive(6, false);
    				setActorActive(8, true);
    				setActorAngle(8, 180);
    				setActorActive(9, true);
    				setActorAngle(9, 180);
    			}
    			if(j == 45)
    			{
    				setActorActive(7, false);
    				removeActor(10);
    			}
    			if(j == 46)
    			{
    				setActorActive(8, false);
    				setActorActive(9, false);
    				setActorActive(11, true);
    			}
    			if(j == 47)
    				removeActor(12);
    			if(j == 48)
    			{
    				setActorActive(10, false);
    				setActorActive(11, false);
    			}
    			if(j == 49)
    			{
    				setActorActive(12, false);
    				setActorActive(14, true);
    				setActorActive(15, true);
    			}
    			if(j == 50)
    			{
    				setActorActive(13, false);
    				setActorActive(14, false);
    				setActorActive(15, false);
    				setActorActive(16, true);
    			}
    			if(j == 51)
    			{
    				setActorActive(21, false);
    				setActorActive(22, false);
    				setActorActive(19, true);
    				setActorActive(20, true);
    			}
    			if(j == 52)
    			{
    				setActorActive(19, false);
    				setActorActive(20, false);
    				setActorActive(21, true);
    				setActorActive(22, true);
    				setActorAngle(21, 180);
    				setActorAngle(22, 180);
    			}
    			if(j == 53)
    			{
    				setActorActive(19, false);
    				setActorActive(20, false);
    				setActorActive(21, false);
    				setActorActive(22, false);
    				setActorActive(16, false);
    			}
    			if(j == 54)
    			{
    				removeActor(44);
    				setActorActive(45, true);
    				removeActor(30);
    				setActorActive(16, false);
    				setActorActive(56, false);
    			}
    			if(j == 55)
    				setActorActive(26, true);
    			if(j == 56)
    			{
    				setActorActive(44, false);
    				setActorActive(30, false);
    				removeActor(29);
    				removeActor(27);
    			}
    			if(j == 57)
    				setActorActive(17, true);
    			if(j == 59)
    				removeActor(31);
    			if(j == 60)
    			{
    				setActorActive(32, true);
    				setActorAngle(32, 180);
    				setActorActive(33, true);
    				setActorAngle(33, 180);
    				setActorActive(17, false);
    			}
    			if(j == 61)
    				removeActor(34);
    			if(j == 62)
    			{
    				setActorActive(29, false);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(j == 64)
    			{
    				setActorActive(31, false);
    				removeActor(35);
    			}
    			if(j == 65)
    			{
    				removeActor(37);
    				removeActor(36);
    			}
    			if(j == 66)
    				setActorActive(38, true);
    			if(j == 67)
    			{
    				setActorActive(37, false);
    				setActorActive(35, false);
    				setActorActive(36, false);
    			}
    			// Progress 1 is shown only while actor 38 is visible. In this level actor 38 is
    			// switched on by event 66.
    			if(j == 71 && isActorVisible(38))
    				showProgress(1);
    			if(j == 68)
    			{
    				setActorActive(39, true);
    				setActorAngle(39, 180);
    				setActorActive(40, true);
    				setActorAngle(40, 180);
    				removeActor(43);
    			}
    			if(j == 69)
    			{
    				setActorActive(39, false);
    				setActorActive(40, false);
    				setActorActive(42, true);
    			}
    			// Only source 0 reaches this branch. Source 0 also triggers events 73, 74 and 75
    			// below, and 75 ends the level.
    			if(i == 0 && j == 70)
    			{
    				setState(-1);
    				setActorActive(28, true);
    				setActorActive(47, true);
    				setActorActive(53, true);
    				setActorFrame(47, 4);
    				setActorFrame(53, 4);
    				showProgress(4);
    				resetLanes();
    			}
    			// Unlike the other pause calls, this one takes event 72 from any source. Source 0
    			// lifts it with event 119 below.
    			if(j == 72)
    				setPaused3(true);
    			if(i == 0 && j == 73)
    				setActorActive(48, true);
    			if(i == 0 && j == 74)
    			{
    				setActorActive(49, true);
    				setActorActive(51, true);
    				setActorActive(54, true);
    				setActorActive(55, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 2000);
    			}
    			if(i == 0 && j == 75)
    				endLevel();
    			if(i == 0 && j == 119)
    				setPaused3(false);
    			if(i == 0 && j == 98)
    			{
    				// Event 98 from source 0 and event 99 in level 8 use the same three steps:
    				// setState(3), setTileX(1), then angle 270 for actor 1.
    				setState(3);
    				setTileX(1);
    				setActorAngle(1, 270);
    			}
    			break;
    		// Most events in level 8 need i != 0. Only 110, 99 and 88 require i == 0, and 112,
    		// 113, 114, 107 and 106 are accepted from any source. Event 40 from source 0, for
    		// example, does nothing here.
    		case 8:
    			// Only source 0 starts this group. It switches on actors 16, 18, 58 and 59, with
    			// frame 4 on the last two.
    			if(j == 110 && i == 0)
    			{
    				setActorActive(16, true);
    				setActorActive(18, true);
    				setActorActive(58, true);
    				setActorActive(59, true);
    				setActorFrame(58, 4);
    				setActorFrame(59, 4);
    				showProgress(3);
    				resetLanes();
    			}
    			// Progress 1 is shown only while actor 38 is visible. In this level actor 38 is
    			// switched on by event 43 from a nonzero source.
    			if(j == 111 && i != 0)
    			{
    				if(isActorVisible(38))
    					showProgress(1);
    			}
    			if(j == 112)
    			{
    				setActorActive(53, true);
    				setActorActive(28, true);
    				setActorActive(51, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 2000);
    			}
    			if(j == 113)
    			{
    				setActorActive(16, false);
    				setActorActive(18, false);
    				setActorActive(23, true);
    			}
    			if(j == 114)
    				setActorActive(54, true);
    			// Only source 0 switches to state 3 here. Progress 4 is shown before the tile and
    			// angle of actor 1 are set.
    			if(j == 99 && i == 0)
    			{
    				setState(3);
    				showProgress(4);
    				setTileX(1);
    				setActorAngle(1, 270);
    			}
    			if(j == 107)
    				endLevel();
    			// Only source 0 lifts the pause here, and actors 56 and 57 are hidden with it.
    			if(i == 0 && j == 88)
    			{
    				setPaused3(false);
    				setActorActive(56, false);
    				setActorActive(57, false);
    			}
    			// This event and every numbered event from 41 to 67 below are ignored when they
    			// come from source 0.
    			if(i != 0 && j == 40)
    			{
    				removeActor(2);
    				setActorActive(4, true);
    				setActorActive(5, true);
    			}
    			if(i != 0 && j == 41)
    			{
    				removeActor(3);
    				setActorActive(4, false);
    				setActorActive(5, false);
    				setActorActive(8, true);
    				setActorActive(9, true);
    			}
    			if(i != 0 && j == 42)
    			{
    				setActorActive(2, false);
    				removeActor(7);
    			}
    			if(i != 0 && j == 43)
    			{
    				setActorActive(3, false);
    				removeActor(6);
    				setActorActive(38, true);
    			}
    			// Event 70 in this level comes from a nonzero source, unlike level 7, where event
    			// 70 needs source 0.
    			if(i != 0 && j == 70)
    			{
    				setActorActive(8, false);
    				setActorActive(9, false);
    			}
    			if(i != 0 && j == 44)
    			{
    				setActorActive(6, false);
    				setActorActive(7, false);
    			}
    			if(i != 0 && j == 45)
    			{
    				removeActor(10);
    				removeActor(12);
    			}
    			if(i != 0 && j == 46)
    			{
    				removeActor(13);
    				setActorActive(11, true);
    			}
    			if(i != 0 && j == 47)
    			{
    				setActorActive(12, false);
    				setActorActive(10, false);
    				setActorActive(21, true);
    				setActorAngle(21, 180);
    				setActorActive(22, true);
    				setActorAngle(22, 180);
    				setActorActive(19, true);
    				setActorActive(20, true);
    				setActorActive(24, true);
    			}
    			if(i != 0 && j == 48)
    			{
    				setActorActive(13, false);
    				setActorActive(19, false);
    				setActorActive(20, false);
    				setActorActive(21, false);
    				setActorActive(22, false);
    				setActorActive(41, true);
    			}
    			if(i != 0 && j == 49)
    			{
    				setActorActive(55, false);
    				removeActor(30);
    				removeActor(45);
    				removeActor(44);
    			}
    			if(i != 0 && j == 50)
    			{
    				setActorActive(46, true);
    				setActorActive(40, true);
    				setActorActive(39, true);
    			}
    			if(i != 0 && j == 52)
    			{
    				setActorActive(30, false);
    				setActorActive(45, false);
    				setActorActive(44, false);
    			}
    			if(i != 0 && j == 54)
    			{
    				setActorActive(46, false);
    				setActorActive(40, false);
    				setActorActive(39, false);
    				setActorActive(32, true);
    				setActorAngle(32, 180);
    				setActorActive(33, true);
    				setActorAngle(33, 180);
    			}
    			if(i != 0 && j == 55)
    			{
    				removeActor(31);
    				removeActor(34);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(i != 0 && j == 56)
    				removeActor(35);
    			if(i != 0 && j == 57)
    			{
    				removeActor(27);
    				removeActor(29);
    			}
    			if(i != 0 && j == 58)
    				setActorActive(17, true);
    			if(i != 0 && j == 59)
    			{
    				setActorActive(27, false);
    				setActorActive(29, false);
    			}
    			if(i != 0 && j == 60)
    				setActorActive(17, false);
    			if(i != 0 && j == 61)
    			{
    				removeActor(37);
    				removeActor(36);
    			}
    			if(i != 0 && j == 62)
    			{
    				setActorActive(29, false);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(i != 0 && j == 64)
    			{
    				setActorActive(35, false);
    				setActorActive(14, true);
    				setActorAngle(14, 180);
    				setActorActive(15, true);
    				setActorAngle(15, 180);
    			}
    			if(i != 0 && j == 65)
    			{
    				setActorActive(37, false);
    				setActorActive(36, false);
    			}
    			if(i != 0 && j == 66)
    			{
    				removeActor(43);
    				setActorActive(42, true);
    			}
    			if(i != 0 && j == 67)
    			{
    				setActorActive(14, false);
    				setActorActive(15, false);
    			}
    			// Event 105 acts only for a source other than 0, while 106 below acts for every
    			// source, so a source-0 105 leaves actors 47 and 48 as they are.
    			if(i != 0 && j == 105)
    			{
    				if(!hasActorFlag(48, 2))
    					removeActor(48);
    				if(!hasActorFlag(47, 2))
    					setActorActive(47, true);
    			}
    			if(j == 106)
    			{
    				setActorActive(48, false);
    				setActorActive(47, false);
    			}
    			break;
    		
    		// Level 10 ends on event 47. Its timer starts are unguarded.
    		case 10:
                if(j == 40)
                    setActorActive(47, true);
                if(j == 41)
                    setActorActive(48, true);
                if(j == 42)
                {
                    setActorActive(35, true);
                    setActorActive(37, true);
                    setActorActive(39, true);
                    // Unguarded: runs on every event 42, unlike the guarded timer starts in the
                    // other levels.
                    setTimer(3, 2000);
                    setActorActive(28, false);
                    setActorActive(29, false);
                    setActorActive(30, false);
                    setActorActive(31, false);
                    setActorActive(32, false);
                    setActorActive(33, false);
                }
                if(j == 43)
                {
                    setActorActive(40, true);
                    setActorActive(42, true);
                    setActorActive(44, true);
                    // Unguarded: runs on every event 43, whatever the state of timer 4.
                    setTimer(4, 2000);
                }
                // Actors 47 and 48 were switched on by events 40 and 41. This event switches both
                // off again and brings in actor 27.
                if(j == 44)
                {
                    setActorActive(27, true);
                    setActorActive(47, false);
                    setActorActive(48, false);
                }
                if(j == 45)
                    setActorActive(26, true);
                if(j == 46)
                    setActorActive(46, true);
                if(j == 47)
                    endLevel();
        		break;
    		
    		// Level 11 ends on event 45. Timers 0 and 2 start only if they are not already
    		// running.
    		case 11:
                if(j == 40)
                {
                    setActorActive(24, true);
                    setActorActive(25, true);
                    resetLanes();
                }
                if(j == 41)
                {
                    setActorActive(26, true);
                    setActorActive(27, true);
                }
                if(j == 42)
                {
                    setActorActive(31, true);
                    setActorActive(28, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                }
                if(j == 43)
                {
                    // Timers 0 and 2 are started by different events, each only if not already
                    // running.
                    setActorActive(34, true);
                    setActorActive(35, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                if(j == 44)
                {
                    setActorActive(36, true);
                    setActorActive(37, true);
                    setActorActive(38, true);
                }
                if(j == 45)
                    endLevel();
    			break;
    		
    		// Level 13 ends on event 102 from source 0 only. Events 88, 100 and 101 also need
    		// source 0, and event 90 needs source 47.
    		case 13:
    			 if(j == 40)
    	                setActorActive(1, true);
    	         if(j == 112)
    	         {
    	                setActorActive(3, true);
    	                setActorAngle(3, 180);
    	                setActorActive(4, true);
    	                setActorAngle(4, 180);
    	                setActorActive(5, true);
    	                setActorAngle(5, 180);
    	         }
    	         if(j == 41)
    	         {
    	                setActorActive(3, false);
    	                setActorActive(4, false);
    	                setActorActive(5, false);
    	         }
    	         if(j == 42)
    	         {
    	                setActorActive(6, true);
    	                setActorActive(7, true);
    	                setActorActive(8, true);
    	         }
    	         if(j == 43)
    	        	 setActorActive(1, false);
    	         if(j == 44)
    	         {
    	                removeActor(10);
    	                removeActor(11);
    	         }
    	         if(j == 45)
    	         {
    	                setActorActive(6, false);
    	                setActorActive(7, false);
    	                setActorActive(8, false);
    	         }
    	         if(j == 46)
    	         {
    	                setActorActive(14, true);
    	                setActorAngle(14, 180);
    	                setActorActive(15, true);
    	                setActorAngle(15, 180);
    	                setActorActive(16, true);
    	                setActorAngle(16, 180);
    	                setActorActive(12, true);
    	         }
    	         if(j == 47)
    	         {
    	                setActorActive(10, false);
    	                setActorActive(11, false);
    	         }
    	         if(j == 48)
    	         {
    	                setActorActive(17, true);
    	                setActorActive(18, true);
    	                setActorActive(19, true);
    	                setActorActive(13, true);
    	         }
    	         if(j == 49)
    	         {
    	                setActorActive(14, false);
    	                setActorActive(15, false);
    	                setActorActive(16, false);
    	                setActorActive(12, false);
    	         }
    	         if(j == 50)
    	         {
    	                setActorActive(17, false);
    	                setActorActive(18, false);
    	                setActorActive(19, false);
    	                setActorActive(13, false);
    	         }
    	         if(j == 51)
    	                removeActor(40);
    	         if(j == 52)
    	                setActorActive(40, false);
    	         if(j == 53 && !hasActorFlag(20, 2))
    	                setActorActive(20, true);
    	         if(j == 54)
    	         {
    	                removeActor(22);
    	                removeActor(23);
    	                removeActor(21);
    	         }
    	         if(j == 55)
    	                setActorActive(25, true);
    	         if(j == 58)
    	         {
    	                setActorActive(25, false);
    	                setActorActive(21, false);
    	                setActorActive(22, false);
    	                setActorActive(23, false);
    	         }
    	         if(j == 57)
    	                setActorActive(26, true);
    	         if(j == 59)
    	                removeActor(46);
    	         if(j == 60)
    	                setActorActive(26, false);
    	         if(j == 61)
    	                setActorActive(27, true);
    	         if(j == 62)
    	         {
    	                setActorActive(27, false);
    	                setActorActive(46, false);
    	                setActorActive(51, true);
    	         }
    	         if(j == 63)
    	                setActorActive(39, true);
    	         if(j == 64)
    	         {
    	                setActorActive(66, false);
    	                removeActor(37);
    	         }
    	         if(j == 65)
    	                setActorActive(28, true);
    	         if(j == 66)
    	                setActorActive(37, false);
    	         if(j == 67)
    	                removeActor(43);
    	         if(j == 71)
    	                removeActor(2);
    	         if(j == 68)
    	         {
    	                setActorActive(28, false);
    	                removeActor(9);
    	         }
    	         if(j == 69)
    	                setActorActive(29, true);
    	         if(j == 70)
    	                removeActor(44);
    	         if(j == 72)
    	         {
    	                setActorActive(43, false);
    	                setActorActive(2, false);
    	         }
    	         if(j == 73)
    	                setActorActive(29, false);
    	         if(j == 74)
    	                setActorActive(30, true);
    	         if(j == 75)
    	         {
    	                setActorActive(44, false);
    	                setActorActive(9, false);
    	                setActorActive(31, true);
    	                setActorAngle(3, 180);
    	                setActorActive(32, true);
    	                setActorAngle(4, 180);
    	                setActorActive(33, true);
    	                setActorAngle(4, 180);
    	         }
    	         if(j == 81)
    	                setActorActive(30, false);
    	         if(j == 76)
    	         {
    	                removeActor(42);
    	                removeActor(38);
    	         }
    	         if(j == 77)
    	         {
    	                setActorActive(31, false);
    	                setActorActive(32, false);
    	                setActorActive(33, false);
    	         }
    	         if(j == 78)
    	                removeActor(41);
    	         if(j == 79)
    	         {
    	                setActorActive(34, true);
    	                setActorActive(35, true);
    	                setActorActive(36, true);
    	         }
    	         if(j == 105)
    	         {
    	                if(!hasActorFlag(52, 2))
    	                       setActorActive(52, true);
    	                if(!hasActorFlag(45, 2))
    	                       setActorActive(45, true);
    	         }
    	         if(j == 106)
    	         {
    	                setActorActive(52, false);
    	                setActorActive(45, false);
    	         }
    	         if(j == 80)
    	                setActorActive(24, true);
    	         // Only source 0 triggers this. Event 101 from source 0 starts the next group, and
    	         // 102 from source 0 ends the level.
    	         if(j == 100 && i == 0)
    	         {
    	                setState(-1);
    	                setActorActive(68, true);
    	                setActorActive(69, true);
    	                setActorFrame(68, 4);
    	                setActorFrame(69, 4);
    	                showProgress(1);
    	                resetLanes();
    	         }
    	         // Only source 47 pauses here and starts timer 2. The pause is lifted by event 88
    	         // from source 0 further down.
    	         if(j == 90 && i == 47)
    	         {
    	                setPaused3(true);
    	                if(!isTimerRunning(2))
    	                       setTimer(2, 2000);
    	         }
    	         if(i == 0 && j == 88)
    	                setPaused3(false);
    	         if(j == 101 && i == 0)
    	         {
    	                setActorActive(64, true);
    	                setActorActive(63, true);
    	                setActorActive(55, true);
    	                setActorActive(60, true);
    	                setActorActive(61, true);
    	                setActorActive(58, true);
    	                if(!isTimerRunning(3))
    	                       setTimer(3, 2000);
    	         }
    	         if(j == 102 && i == 0)
    	                endLevel();
    			break;
    		// Level 14 ends on event 77, which also switches off actor 60 first. Events 74, 75 and
    		// 76 need source 0, and 73 needs source 1.
    		case 14:
    			if(j == 40)
                    removeActor(2);
                if(j == 41)
                {
                    removeActor(4);
                    setActorActive(29, true);
                }
                if(j == 42)
                {
                    setActorActive(3, true);
                    setActorAngle(3, 0);
                }
                if(j == 43)
                    removeActor(5);
                if(j == 44)
                {
                    setActorActive(2, false);
                    removeActor(6);
                }
                if(j == 45)
                {
                    removeActor(8);
                    removeActor(7);
                    removeActor(9);
                }
                if(j == 46)
                {
                    setActorActive(4, false);
                    setActorActive(3, false);
                    setActorActive(29, false);
                }
                if(j == 47)
                {
                    setActorActive(6, false);
                    setActorActive(5, false);
                    setActorActive(13, true);
                }
                if(j == 48)
                {
                    setActorActive(45, true);
                    setActorAngle(45, 180);
                    setActorActive(44, true);
                    setActorAngle(44, 180);
                }
                // Events 37 and 38 reuse actors 44 to 47 from event 48. 37 turns 44 and 45 to 270
                // and 46 and 47 to 180, and 38 switches 46 and 47 off.
                if(j == 37)
                {
                    setActorActive(47, true);
                    setActorAngle(45, 270);
                    setActorActive(46, true);
                    setActorAngle(44, 270);
                    setActorAngle(46, 180);
                    setActorAngle(47, 180);
                }
                if(j == 38)
                {
                    setActorActive(47, false);
                    setActorActive(46, false);
                }
                if(j == 49)
                {
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setActorActive(9, false);
                    setActorActive(40, true);
                    setActorActive(15, true);
                    setActorAngle(15, 0);
                }
                if(j == 50)
                    setActorActive(13, false);
                if(j == 51)
                {
                    setActorActive(44, false);
                    setActorActive(45, false);
                }
                if(j == 52)
                {
                    setActorActive(14, false);
                    removeActor(17);
                    setActorActive(40, false);
                }
                if(j == 53)
                {
                    removeActor(18);
                    removeActor(19);
                    removeActor(20);
                }
                if(j == 54)
                    removeActor(23);
                if(j == 55)
                    removeActor(24);
                if(j == 56)
                    removeActor(25);
                if(j == 57)
                {
                    setActorActive(18, false);
                    setActorActive(19, false);
                    setActorActive(20, false);
                    setActorActive(23, false);
                    setActorActive(26, true);
                }
                if(j == 58)
                    setActorActive(24, false);
                if(j == 59)
                {
                    setActorActive(25, false);
                    removeActor(27);
                }
                if(j == 60)
                    setActorActive(26, false);
                if(j == 61)
                    removeActor(30);
                if(j == 62)
                {
                    setActorActive(27, false);
                    removeActor(31);
                }
                if(j == 63)
                    setActorActive(41, true);
                if(j == 64)
                {
                    setActorActive(31, false);
                    setActorActive(34, true);
                    setActorAngle(34, 0);
                }
                if(j == 65)
                {
                    setActorActive(36, true);
                    setActorActive(38, true);
                }
                // Event 66 turns actors 36 and 38 to 90. Event 67 below sets actor 38 back to 0
                // and switches 36 off.
                if(j == 66)
                {
                    setActorActive(41, false);
                    setActorActive(34, false);
                    setActorActive(37, true);
                    setActorActive(39, true);
                    setActorAngle(36, 90);
                    setActorAngle(38, 90);
                }
                if(j == 67)
                {
                    setActorActive(37, false);
                    setActorActive(39, false);
                    setActorActive(36, false);
                    setActorAngle(38, 0);
                }
                if(j == 68)
                {
                    setActorActive(38, false);
                    removeActor(28);
                }
                if(j == 69)
                    removeActor(42);
                if(j == 70)
                    setActorActive(35, true);
                if(j == 72)
                {
                    setActorActive(42, false);
                    setActorActive(48, true);
                    setActorActive(49, true);
                }
               
                if(j == 105)
                {
                    if(!hasActorFlag(43, 2))
                        setActorActive(43, true);
                    if(!hasActorFlag(16, 2))
                        setActorActive(16, true);
                }
                if(j == 106)
                {
                    setActorActive(43, false);
                    setActorActive(16, false);
                }
                // Only source 1 pauses here. Timer 2 is started only if it is not already running.
                if(j == 73 && i == 1)
                {
                    setPaused3(true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                // Only source 0 reaches this, and actor 35 is switched off after the lanes are
                // reset. Events 75 and 76 below also require source 0.
                if(j == 74 && i == 0)
                {
                    setState(-1);
                    resetLanes();
                    setActorActive(35, false);
                    showProgress(1);
                }
                if(j == 75 && i == 0)
                {
                    setActorActive(50, true);
                    setActorActive(51, true);
                    setActorActive(52, true);
                    setActorActive(59, true);
                    if(!isTimerRunning(3))
                        setTimer(3, 2000);
                }
                if(j == 76 && i == 0)
                {
                    setActorActive(48, false);
                    setActorActive(49, false);
                    setActorActive(53, true);
                }
                if(j == 77)
                {
                    setActorActive(60, false);
                    endLevel();
                }
                
    			break;
    		// Level 15 ends on event 83. Event 60 and event 76 need source 0, and event 75 needs
    		// source 1.
    		case 15:
    			if(j == 40)
                    removeActor(2);
                if(j == 41)
                {
                    setActorActive(10, true);
                    setActorActive(12, true);
                }
                if(j == 42)
                {
                    setActorActive(2, false);
                    removeActor(15);
                    removeActor(56);
                }
                if(j == 43)
                {
                    removeActor(9);
                    removeActor(8);
                    removeActor(7);
                    setActorActive(10, false);
                    setActorActive(12, false);
                }
                if(j == 44)
                    setActorActive(36, true);
                if(j == 45)
                {
                    setActorActive(38, true);
                    setActorActive(56, false);
                    setActorActive(15, false);
                }
                // Actors 36 and 38 are turned to 90 here, and event 47 below switches off 36, 37
                // and 39.
                if(j == 46)
                {
                    setActorAngle(36, 90);
                    setActorAngle(38, 90);
                    setActorActive(37, true);
                    setActorActive(39, true);
                }
                if(j == 47)
                {
                    setActorActive(37, false);
                    setActorActive(39, false);
                    setActorActive(36, false);
                }
                if(j == 48)
                {
                    removeActor(14);
                    setActorActive(38, false);
                    setActorActive(28, true);
                }
                if(j == 49)
                {
                    removeActor(16);
                    setActorActive(38, false);
                }
                if(j == 50)
                {
                    setActorActive(4, true);
                    setActorActive(5, true);
                    setActorAngle(4, 180);
                    setActorAngle(5, 180);
                }
                // Actors 4 and 5 were turned to 180 by event 50. This event turns them to 270.
                if(j == 51)
                {
                    setActorActive(48, true);
                    setActorActive(41, true);
                    setActorAngle(48, 180);
                    setActorAngle(41, 180);
                    setActorAngle(4, 270);
                    setActorAngle(5, 270);
                }
                if(j == 52)
                {
                    setActorActive(48, false);
                    setActorActive(41, false);
                    setActorActive(16, false);
                    removeActor(23);
                }
                if(j == 53)
                    removeActor(49);
                if(j == 54)
                {
                    setActorActive(14, false);
                    setActorActive(28, false);
                    removeActor(50);
                }
                if(j == 55)
                {
                    setActorActive(49, false);
                    removeActor(24);
                }
                if(j == 56)
                    setActorActive(50, false);
                if(j == 57)
                {
                    setActorActive(17, false);
                    removeActor(18);
                }
                if(j == 58)
                {
                    setActorActive(13, true);
                    setActorActive(23, false);
                    setActorActive(24, false);
                }
                if(j == 59)
                {
                    removeActor(3);
                    setActorActive(20, true);
                    removeActor(11);
                    setActorActive(13, false);
                    removeActor(25);
                }
                if(i == 0 && j == 60)
                {
                    setPaused3(false);
                    setActorActive(3, false);
                    setActorActive(29, false);
                }
                if(j == 64)
                    removeActor(32);
                if(j == 65)
                {
                    removeActor(52);
                    removeActor(53);
                    removeActor(42);
                }
                if(j == 66)
                {
                    removeActor(30);
                    removeActor(33);
                    setActorActive(32, false);
                }
                if(j == 67)
                    removeActor(31);
                if(j == 68)
                    removeActor(44);
                if(j == 69)
                {
                    removeActor(22);
                    removeActor(26);
                    removeActor(34);
                }
                if(j == 70)
                {
                    removeActor(43);
                    removeActor(45);
                }
                // Events 71 and 74 both remove actor 46, so either one is enough.
                if(j == 71)
                    removeActor(46);
                if(j == 74)
                    removeActor(46);
                if(j == 105)
                {
                    if(!hasActorFlag(55, 2))
                        setActorActive(55, true);
                    if(!hasActorFlag(55, 2))
                        setActorActive(27, true);
                }
                if(j == 106)
                {
                    setActorActive(55, false);
                    setActorActive(27, false);
                }
                // Only source 0 calls setState(-1) here. The matching frame and progress setup is
                // done by event 75 from source 1 below.
                if(j == 76 && i == 0)
                {
                    setState(-1);
                    resetLanes();
                }
                // Only source 1 pauses here. Source 0 lifts the pause through event 60 above.
                if(j == 75 && i == 1)
                {
                    setPaused3(true);
                    setActorActive(47, true);
                    setActorActive(51, true);
                    setActorFrame(47, 4);
                    setActorFrame(51, 4);
                    showProgress(1);
                    if(!isTimerRunning(3))
                        setTimer(3, 2000);
                }
                if(j == 77)
                {
                    setActorActive(58, true);
                    setActorActive(57, true);
                    setActorActive(62, true);
                    setActorActive(61, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 4000);
                }
                if(j == 78)
                {
                    setActorActive(65, true);
                    setActorActive(66, true);
                }
                if(j == 79)
                {
                    setActorActive(72, true);
                    setActorActive(78, true);
                    setActorActive(74, true);
                    setActorActive(76, true);
                    if(!isTimerRunning(1))
                        setTimer(1, 2000);
                }
                if(j == 80)
                    setActorActive(67, true);
                if(j == 82)
                {
                    setActorActive(71, true);
                    setActorActive(69, true);
                    setActorActive(80, true);
                    if(!isTimerRunning(4))
                        setTimer(4, 2000);
                }
                if(j == 83)
                    endLevel();
    			break;
    		// Level 16 ends on event 52. Event 43 switches on a new group before switching off
    		// actors 39 to 50.
    		case 16:
    			if(j == 40)
                {
                    setActorActive(48, true);
                    setActorActive(49, true);
                    setActorActive(50, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                }
                if(j == 41)
                {
                    setActorActive(40, true);
                    setActorActive(42, true);
                    setActorActive(43, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                if(j == 42)
                {
                    setActorActive(38, true);
                    setActorActive(37, true);
                }
                if(j == 43)
                {
                    setActorActive(36, true);
                    setActorActive(56, true);
                    setActorActive(54, true);
                    setActorActive(52, true);
                    if(!isTimerRunning(3))
                        setTimer(3, 2000);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(41, false);
                    setActorActive(42, false);
                    setActorActive(43, false);
                    setActorActive(44, false);
                    setActorActive(45, false);
                    setActorActive(46, false);
                    setActorActive(47, false);
                    setActorActive(48, false);
                    setActorActive(49, false);
                    setActorActive(50, false);
                }
                if(j == 44)
                    setActorActive(57, true);
                if(j == 45)
                {
                    moveCamera(45, false);
                    setActorActive(37, false);
                    setActorActive(38, false);
                    setActorActive(59, true);
                }
                if(j == 46)
                {
                    moveCamera(46, false);
                    setActorActive(59, false);
                    setActorActive(58, true);
                    setActorActive(15, true);
                    playSound(0, 120);
                    // getActor(58) is dereferenced, so actor 58 must exist in this level or this
                    // line throws. Its value is read after actor 58 was switched on above, and is
                    // passed to restartActor for actor 0.
                    restartActor(0, getActor(58).value);
                    setActorActive(1, true);
                    setActorActive(35, false);
                    setActorActive(36, false);
                    setActorActive(51, false);
                    setActorActive(52, false);
                    setActorActive(55, false);
                    setActorActive(56, false);
                    setActorActive(53, false);
                    setActorActive(54, false);
                }
                if(j == 47)
                {
                    // setState(1) is paired with timer 4 at 1000, the shortest duration set
                    // anywhere in this method. The timer is started only if not already running.
                    setState(1);
                    if(!isTimerRunning(4))
                        setTimer(4, 1000);
                    setActorAngle(0, 0);
                    setActorActive(57, false);
                    moveCamera(47, false);
                }
                if(j == 48)
                {
                    setActorActive(60, true);
                    setActorActive(61, true);
                }
                if(j == 49)
                {
                    setActorActive(66, true);
                    resetLanes();
                }
                if(j == 50)
                {
                    setActorActive(68, true);
                    setActorActive(69, true);
                    setActorActive(78, true);
                    setActorActive(79, true);
                    if(!isTimerRunning(5))
                        setTimer(5, 2000);
                }
                if(j == 51)
                {
                    setActorActive(60, false);
                    setActorActive(61, false);
                    setActorActive(81, true);
                }
                if(j == 52)
                    endLevel();
    			break;
    		// Level 17 ends on event 44.
    		case 17:
    			if(j == 40)
                {
                    setActorActive(14, true);
                    setActorActive(15, true);
                    resetLanes();
                }
                if(j == 41)
                    setActorActive(23, true);
                if(j == 42)
                    setActorActive(16, true);
                if(j == 43)
                {
                    setActorActive(17, true);
                    setActorActive(20, true);
                    setActorActive(22, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 4000);
                }
                if(j == 44)
                    endLevel();
    			break;
    		// Level 18 ends on event 47. Event 45 undoes the actors switched on by event 40.
    		case 18:
    			if(j == 40)
                {
                    setActorActive(3, true);
                    setActorActive(9, true);
                    setActorActive(10, true);
                    resetLanes();
                }
                if(j == 41)
                {
                    setActorActive(2, true);
                    setActorActive(11, true);
                    setActorActive(19, true);
                    setActorActive(31, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                }
                if(j == 42)
                {
                    setActorActive(32, true);
                    setActorActive(33, true);
                    setActorActive(37, true);
                    if(!isTimerRunning(4))
                        setTimer(4, 2000);
                }
                if(j == 43)
                {
                    setActorActive(38, true);
                    setActorActive(40, true);
                    setActorActive(43, true);
                    if(!isTimerRunning(5))
                        setTimer(5, 2000);
                }
                if(j == 44)
                {
                    setActorActive(46, true);
                    setActorActive(45, true);
                    setActorActive(44, true);
                }
                if(j == 45)
                {
                    setActorActive(3, false);
                    setActorActive(9, false);
                    setActorActive(10, false);
                }
                if(j == 46)
                    setActorActive(47, true);
                if(j == 47)
                    endLevel();
    			break;
    		// Level 19 has a single event: 40 ends the level.
    		case 19:
    			if(j == 40)
                    endLevel();
    			break;
    		// Level 20 ends on event 55.
    		case 20:
    			if(35 == j)
    	            setActorSpeed(0, 5000);
    	        // Same open, close and finish groups as level 2: 40 to 42, 43 to 45 and 47 to 48.
    	        // Each close event swaps back the camera flags its opening event set.
    	        if(j == 40)
    	        {
    	            setActorActive(11, true);
    	            setActorActive(66, true);
    	            moveCamera(41, true);
    	            moveCamera(40, false);
    	            playSound(10, 120);
    	        }
    	        if(j == 41)
    	        {
    	            setActorActive(11, false);
    	            setActorActive(66, false);
    	            moveCamera(41, false);
    	            moveCamera(40, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 42)
    	        {
    	            moveCamera(42, false);
    	            playSound(0, 120);
    	            resetLanes();
    	        }
    	        if(j == 43)
    	        {
    	            setActorActive(18, true);
    	            setActorActive(68, true);
    	            setActorActive(38, true);
    	            setActorActive(45, true);
    	            moveCamera(44, true);
    	            moveCamera(43, false);
    	            playSound(17, 120);
    	        }
    	        if(j == 44)
    	        {
    	            setActorActive(18, false);
    	            setActorActive(68, false);
    	            setActorActive(38, false);
    	            moveCamera(44, false);
    	            moveCamera(43, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 45)
    	        {
    	            playSound(0, 120);
    	            moveCamera(45, false);
    	            setActorActive(74, true);
    	            setActorActive(77, true);
    	            setActorActive(76, true);
    	            resetLanes();
    	            setActorActive(39, true);
    	            setActorFrame(39, 4);
    	            setActorActive(47, true);
    	            setActorFrame(47, 4);
    	        }
    	        if(j == 46)
    	        {
    	            setActorActive(71, true);
    	            setActorActive(72, true);
    	            setActorActive(73, true);
    	            setActorActive(70, true);
    	        }
    	        if(j == 47)
    	        {
    	            setActorActive(74, false);
    	            playSound(75, 120);
    	            moveCamera(47, false);
    	            moveCamera(48, true);
    	        }
    	        if(j == 48)
    	        {
    	            playSound(0, 120);
    	            moveCamera(48, false);
    	            moveCamera(47, true);
    	        }
    	        // Actor 9 is switched on by event 105 only while its flag 2 is clear.
    	        if(j == 105 && !hasActorFlag(9, 2))
    	            setActorActive(9, true);
    	        // Actors 64 and 63 are switched on here only without flag 2, but event 51 below
    	        // switches both off without checking the flag.
    	        if(j == 49)
    	        {
    	            if(!hasActorFlag(64, 2))
    	                setActorActive(64, true);
    	            if(!hasActorFlag(63, 2))
    	                setActorActive(63, true);
    	        }
    	        if(j == 50)
    	        {
    	            setActorActive(48, true);
    	            setActorActive(49, true);
    	        }
    	        // Each of actors 62, 61 and 60 is checked on its own, so any mix of them may stay
    	        // off.
    	        if(j == 51)
    	        {
    	            if(!hasActorFlag(62, 2))
    	                setActorActive(62, true);
    	            if(!hasActorFlag(61, 2))
    	                setActorActive(61, true);
    	            if(!hasActorFlag(60, 2))
    	                setActorActive(60, true);
    	            setActorActive(64, false);
    	            setActorActive(63, false);
    	        }
    	        if(j == 52)
    	        {
    	            setActorActive(48, false);
    	            setActorActive(49, false);
    	            setActorActive(50, true);
    	            setActorActive(51, true);
    	        }
    	        if(j == 53)
    	        {
    	            setActorActive(56, true);
    	            setActorActive(53, true);
    	            setActorActive(54, true);
    	            setActorActive(59, true);
    	            if(!isTimerRunning(0))
    	                setTimer(0, 2000);
    	        }
    	        if(j == 54)
    	        {
    	            setActorActive(65, true);
    	            setActorActive(67, true);
    	        }
    	        if(j == 55)
    	            endLevel();
    	        break;			
    		case 21:
    			// Same open, close and finish groups as level 2: 40 to 42, 43 to 45 and 46 to 48.
    			// The finish events 42 and 45 also call resetLanes and switch on further actors.
    			if(j == 40)
    	        {
    	            setActorActive(11, true);
    	            moveCamera(41, true);
    	            moveCamera(40, false);
    	            playSound(10, 120);
    	            setActorActive(9, false);
    	            setActorActive(46, false);
    	        }
    	        if(j == 41)
    	        {
    	            setActorActive(11, false);
    	            moveCamera(41, false);
    	            moveCamera(40, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 42)
    	        {
    	            moveCamera(42, false);
    	            playSound(0, 120);
    	            resetLanes();
    	            setActorActive(65, true);
    	            setActorActive(66, true);
    	            setActorActive(67, true);
    	            setActorActive(64, true);
    	            setActorActive(68, true);
    	            setActorFrame(68, 4);
    	            setActorActive(69, true);
    	            setActorFrame(69, 4);
    	            setActorActive(70, true);
    	            setActorActive(71, true);
    	        }
    	        if(j == 43)
    	        {
    	            playSound(20, 120);
    	            moveCamera(43, false);
    	            moveCamera(44, true);
    	        }
    	        if(j == 44)
    	        {
    	            playSound(0, 120);
    	            moveCamera(44, false);
    	            moveCamera(43, true);
    	        }
    	        if(j == 45)
    	        {
    	            moveCamera(45, false);
    	            playSound(0, 120);
    	            setActorActive(42, true);
    	            resetLanes();
    	        }
    	        if(j == 46)
    	        {
    	            setActorActive(22, true);
    	            moveCamera(47, true);
    	            moveCamera(46, false);
    	            playSound(21, 120);
    	        }
    	        if(j == 47)
    	        {
    	            setActorActive(22, false);
    	            moveCamera(47, false);
    	            moveCamera(46, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 48)
    	        {
    	            moveCamera(48, false);
    	            playSound(0, 120);
    	        }
    	        if(j == 60)
    	        {
    	            resetLanes();
    	            setActorActive(63, true);
    	            setActorActive(40, true);
    	            setActorActive(41, true);
    	        }
    	        if(j == 49)
    	        {
    	            setActorActive(72, true);
    	            setActorActive(73, true);
    	            setActorActive(74, true);
    	        }
    	        if(j == 50)
    	        {
    	            setActorActive(63, false);
    	            setActorActive(40, false);
    	            setActorActive(41, false);
    	        }
    	        if(j == 54)
    	        {
    	            setActorActive(48, true);
    	            setActorActive(47, true);
    	            setActorActive(49, true);
    	        }
    	        if(j == 55)
    	        {
    	            setActorActive(50, true);
    	            setActorActive(54, true);
    	            setActorActive(52, true);
    	            // Unguarded: runs on every event 55, whatever the state of timer 0.
    	            setTimer(0, 2000);
    	            setActorActive(56, true);
    	            setActorActive(57, true);
    	            setActorActive(75, true);
    	        }
    	        if(j == 56)
    	        {
    	            setActorActive(58, true);
    	            setActorPos(0, 223, 1155);
    	            playSound(0, 120);
    	            // Actor 0 is given position (223, 1155) before restartActor runs. As in level
    	            // 16, getActor(58) must not return null, and its value is read after actor 58
    	            // is switched on.
    	            restartActor(0, getActor(58).value);
    	        }
    	        // Actor 61 is switched on by event 105 only while its flag 2 is clear.
    	        if(j == 105 && !hasActorFlag(61, 2))
    	            setActorActive(61, true);
    	        // Unguarded: runs on every event 57, whatever the state of timer 1.
    	        if(j == 57)
    	            setTimer(1, 2000);
    	        if(j == 80)
    	        {
    	            setActorActive(9, true);
    	            setActorActive(46, true);
    	        }
    	        break;
    		// Level 22 ends on event 56.
    		case 22:
    			 if(35 == j)
    	                setActorSpeed(0, 5000);
    	            // Events 43 to 45, 46 to 48 and 49 to 51 follow the camera group pattern of
    	            // level 2. Event 35 sets actor 0's speed as in levels 2 and 20.
    	            if(j == 40)
    	            {
    	                setActorActive(23, true);
    	                setActorActive(49, true);
    	                if(!isTimerRunning(1))
    	                    setTimer(1, 2000);
    	            }
    	            if(j == 42)
    	                resetLanes();
    	            if(j == 43)
    	            {
    	                setActorActive(14, true);
    	                setActorActive(27, true);
    	                setActorActive(33, true);
    	                moveCamera(44, true);
    	                moveCamera(43, false);
    	                playSound(1, 120);
    	            }
    	            if(j == 44)
    	            {
    	                setActorActive(14, false);
    	                setActorActive(27, false);
    	                moveCamera(44, false);
    	                moveCamera(43, true);
    	                playSound(0, 120);
    	            }
    	            if(j == 45)
    	            {
    	                moveCamera(45, false);
    	                playSound(0, 120);
    	                resetLanes();
    	                setActorActive(55, true);
    	                setActorActive(56, true);
    	                setActorActive(57, true);
    	                setActorActive(58, true);
    	                setActorActive(59, true);
    	            }
    	            if(j == 46)
    	            {
    	                setActorActive(26, true);
    	                setActorFrame(26, 4);
    	                setActorActive(25, true);
    	                setActorFrame(25, 4);
    	                moveCamera(47, true);
    	                moveCamera(46, false);
    	                playSound(18, 120);
    	            }
    	            if(j == 47)
    	            {
    	                moveCamera(47, false);
    	                moveCamera(46, true);
    	                playSound(0, 120);
    	            }
    	            if(j == 48)
    	            {
    	                moveCamera(48, false);
    	                playSound(0, 120);
    	                resetLanes();
    	            }
    	            if(j == 49)
    	            {
    	                setActorActive(20, true);
    	                setActorActive(24, true);
    	                setActorActive(34, true);
    	                moveCamera(50, true);
    	                moveCamera(49, false);
    	                playSound(19, 120);
    	            }
    	            if(j == 50)
    	            {
    	                setActorActive(20, false);
    	                setActorActive(24, false);
    	                moveCamera(50, false);
    	                moveCamera(49, true);
    	                playSound(0, 120);
    	            }
    	            if(j == 51)
    	            {
    	                moveCamera(41, false);
    	                playSound(0, 120);
    	                setActorActive(35, true);
    	                setActorActive(36, true);
    	                resetLanes();
    	            }
    	            if(j == 52)
    	                setActorActive(47, true);
    	            if(j == 53)
    	            {
    	                setActorActive(46, true);
    	                setActorActive(45, true);
    	            }
    	            if(j == 54)
    	            {
    	                setActorActive(37, true);
    	                setActorActive(38, true);
    	                setActorActive(43, true);
    	                setActorActive(44, true);
    	                if(!isTimerRunning(0))
    	                    setTimer(0, 2000);
    	            }
    	            if(j == 55)
    	            {
    	                setActorActive(48, true);
    	                setActorActive(12, true);
    	                setActorAngle(12, 90);
    	                setActorActive(13, true);
    	            }
    	            if(j == 56)
    	                endLevel();
    	            break;
    		// Level 23 ends on event 44. Event 42 undoes actors 28 and 31 from event 40.
    		case 23:
    			if(j == 40)
                {
                    setActorActive(28, true);
                    setActorActive(31, true);
                    moveCamera(40, false);
                }
                if(j == 41)
                {
                    setActorActive(44, true);
                    setActorActive(47, true);
                    setActorActive(49, true);
                    setActorActive(51, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                    setActorActive(34, false);
                    setActorActive(35, false);
                    setActorActive(36, false);
                    setActorActive(37, false);
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(41, false);
                    setActorActive(42, false);
                }
                if(j == 42)
                {
                    setActorActive(28, false);
                    setActorActive(31, false);
                    setActorActive(32, true);
                    setActorActive(33, true);
                }
                if(j == 43)
                {
                    setActorActive(53, true);
                    setActorActive(54, true);
                }
                if(j == 44)
                    endLevel();
    			break;
    		// Level 24 ends on event 43. Timers 2 and 0 start only if not already running.
    		case 24:
    			if(j == 40)
                {
                    setActorActive(30, true);
                    setActorActive(28, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                if(j == 41)
                {
                    setActorActive(25, true);
                    setActorActive(26, true);
                }
                if(j == 42)
                {
                    setActorActive(31, true);
                    setActorActive(33, true);
                    setActorActive(35, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                    setActorActive(38, true);
                }
                if(j == 43)
                    endLevel();
    			break;
    		// Level 25 acts only on sound state. It changes no actors.
    		case 25:
    			// This return leaves handleKey at once, so level 25 handles source 0 only. Each of
    			// 110, 111 and 112 mutes only when isSoundFinished accepts the level value of its
    			// actor (38, 41 or 33), read fresh on every event. No branch in this method passes
    			// false to setMuted.
    			if(i != 0)
    	            return;
    	        // The three checks differ only in the event number and the actor whose level value
    	        // is tested.
    	        if(j == 110 && isSoundFinished(actors[38].level))
    	            setMuted(true);
    	        if(j == 111 && isSoundFinished(actors[41].level))
    	            setMuted(true);
    	        if(j == 112 && isSoundFinished(actors[33].level))
    	        {
    	            setMuted(true);
    	        }
    	        break;
    	}
    }

}
