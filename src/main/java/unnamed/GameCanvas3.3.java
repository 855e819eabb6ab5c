package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

//---------------------------------------------------------------------------
// Class GameCanvas3: Main gameplay canvas, also drives sound playback
//---------------------------------------------------------------------------
public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static GameCanvas3 instance;
    public static boolean paused2;
    public static int[] channelPitch = new int[8];
    public static int[] slotCounts = new int[8];
    public static boolean debugMode = false;
    public static int[] bonusCounts2 = new int[5];
    public static int[] enemyY = new int[3];
    public static int[] anchorX = new int[3];
    public static int[] anchorY = new int[3];
    public static int[] enemyType = new int[3];
    public static int[] speeds = new int[3];
    // Resource arrays
    public static Image[] images;
    public static short[] frameOffsets;
    public static int[] scores;
    public static Image[] frameImages;
    public static int[] bounds;
    public static boolean demoPlaying;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static boolean inputLocked2;
    public static String[] hintLabels;
    public static String[] hintTexts;
    public static javax.microedition.media.Player[] players;
    public static int[] priorities;
    public static boolean[] keyHeld;
    public static boolean[] keyPressedEdge;
    public static Thread gameThread;
    /**
     * Guards the pending request and the players between the sound thread, callers and player
     * events.
     */
    public static Object lock;
    /**
     * Index of the pending sound request. -1 means none is pending.
     */
    public static int elapsedBonus;
    public static boolean fadeOut;
    public static boolean dragging;
    public static boolean confirmOpen;
    public static boolean dirty2;
    public static int levelIndex2;
    public static boolean cameraFollow;
    public static boolean dirty3;
    public static int[] actionTimers;
    public static int[] actionCounts;
    public static int pointerX;
    public static boolean active;
    public static int cameraX;
    public static int cursorY;
    public static javax.microedition.lcdui.Image[] backgroundImages;
    public static boolean debugOverlay;
    public static Unit2[] actors;
    public static Vector commandQueue;
    public static boolean allCleared;
    public static boolean allWon;
    public static int cameraX2;
    public static int cameraY;
    public static int ammoCount;
    public static int bestScore;
    public static int bonusTimer;
    public static final int fontSizeDefault;
    public static int alphaLevel;
    public static int bonusState;
    public static int comboStreak;
    public static int bonusTotal;
    public static int bonusBonus;
    public static int cameraMinXPx;
    public static int[][] sceneTable;
    public static boolean exitRequested;
    public static boolean cheatEnabled;

    private static void loadSounds(DataInputStream stream) throws IOException {
        try {
            // The count is read as a signed short, so it can be at most 32767.
            int count = stream.readShort();
            hintLabels = new String[count];
            hintTexts = new String[count];
            players = new javax.microedition.media.Player[count];
            priorities = new int[count];
            keyHeld = new boolean[count];
            keyPressedEdge = new boolean[count];

            // Load objects info
            for (int i = 0; i < players.length; i++) {
                new StringBuffer().append("Loading sound: ").append(i).toString();
                // Each record holds the resource path, content type, priority, release-when-done
                // flag and music flag, in that order. A read failure is swallowed and leaves the
                // later entries null or false.
                hintLabels[i] = stream.readUTF();
                hintTexts[i] = stream.readUTF();
                priorities[i] = stream.readInt();
                keyHeld[i] = stream.readBoolean();
                keyPressedEdge[i] = stream.readBoolean();
            }
        } catch (Exception e) {
        }

        // Stop all sounds
        stopAllSounds(false);

        // Create thread that plays each requested sound
        gameThread = new Thread(new Runnable() {
            public final void run() {
                // The loop only sees gameThread set to null after its next wake-up, because it
                // blocks in wait() while holding the lock.
                while (null != GameCanvas3.gameThread) {
                    synchronized (GameCanvas3.lock) {
                        try {
                            GameCanvas3.lock.wait();
                            // playSound runs while this thread holds the lock. stopPlayingSounds,
                            // stopAllSounds and playerUpdate therefore block until it returns.
                            GameCanvas3.playSound(GameCanvas3.elapsedBonus);
                            // Resetting to -1 reopens the single request slot, because
                            // requestSound drops every request while the slot holds another value.
                            // A wake-up while the slot is still -1 reaches playSound and is
                            // rejected by its range check.
                            GameCanvas3.elapsedBonus = -1;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        gameThread.start();
    }

    private static boolean prepareSound(int num) {
        // A cached player is reused as it is.
        if (null != players[num]) {
            return true;
        }
        // An entry with an empty path or content type cannot be played and is never cached.
        if ((hintLabels[num].length() == 0) || (hintTexts[num].length() == 0)) {
            return false;
        }
        new StringBuffer().append("Sound_Cache: ").append(num).toString();
        try {
            // hintLabels gives the resource path and hintTexts the content type passed to
            // Manager.createPlayer.
            final javax.microedition.media.Player snd = javax.microedition.media.Manager.createPlayer(instance.getClass().getResourceAsStream(hintLabels[num]), hintTexts[num]);

            // All player events go to the shared canvas, so instance must be set before any sound
            // is prepared.
            snd.addPlayerListener(instance);
            snd.realize();

            javax.microedition.media.control.VolumeControl cv = (javax.microedition.media.control.VolumeControl) (
                    (javax.microedition.media.Controllable) snd).getControl("javax.microedition.media.control.VolumeControl");
            if (null != cv) {
                // 100 is the top of the VolumeControl level range.
                cv.setLevel(100);
            }

            // The player is stored before the state check, so every later call takes the early
            // return above without checking state again.
            players[num] = snd;

            return (snd.getState() >= javax.microedition.media.Player.REALIZED);

        } catch (Exception e) {
        }
        return false;
    }

    private static void releaseSound(int num) {
        if (null == players[num]) {
            return;
        }
        try {
            // Errors from close are ignored. The slot is cleared either way, so the next play
            // creates a new player.
            players[num].close();
        } catch (Exception ex) {
        }
        players[num] = null;
        new StringBuffer().append("Sound_Release: ").append(num).toString();
    }

    private static void releaseAllSounds() {
        for (int i = 0; i < players.length; i++) {
            releaseSound(i);
        }
    }

    private static void stopAllSounds(boolean isMenu) {
        synchronized (GameCanvas3.lock) {
            try {
                for (int i = 0; i < players.length; ++i) {
                    javax.microedition.media.Player snd = players[i];
                    // With isMenu true nothing is stopped, but the lock is still taken.
                    if ((null != snd) && (!isMenu)) {
                        snd.stop();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void requestSound(int soundIndex) {
        // Only one request can be pending at a time. A new request is dropped, not queued, until
        // the sound thread has taken the previous one.
        if (elapsedBonus != -1) {
            return;
        }
        // Entries flagged in keyPressedEdge obey the music setting, and all other entries obey the
        // effects setting.
        if (keyPressedEdge[soundIndex] && !musicEnabled) {
            return;
        }
        if (!keyPressedEdge[soundIndex] && !effectsEnabled) {
            return;
        }

        synchronized (lock) {
            // The index is written and notify is sent under the lock, so the sound thread reads
            // the value only after its wait() returns.
            elapsedBonus = soundIndex;
            lock.notify();
        }
    }

    public static void playSound(int num) {
        if (inputLocked2 || !demoPlaying || ((num < 0) || (num >= players.length))) {
            return;
        }

        // A request only plays if its priority is strictly higher than the priority of the sound
        // already playing. Equal priority also returns, so num itself is never STARTED past this
        // point.
        if ((-1 != findPlayingSound()) && (priorities[num] <= (priorities[findPlayingSound()]))) {
            return;
        }

        try {
            // Release every other loaded sound
            int loaded = 0;
            for (int i = 0; i < players.length; i++) {
                if (null != players[i]) {
                    loaded++;
                    // The counter is at least 1 right after each increment, so every cached player
                    // except num is closed here, and afterwards only the requested sound stays
                    // loaded. With slots 2 and 5 cached and num 5, slot 2 is released and slot 5
                    // is kept.
                    if ((loaded >= 1) && (i != num)) {
                        releaseSound(i);
                        loaded--;
                    }
                }
            }

            if (!prepareSound(num)) {
                return;
            }

            javax.microedition.media.Player snd = players[num];

            // Stop all other playing sounds before playing this one
            for (int i = 0; i < players.length; i++) {
                javax.microedition.media.Player e = players[i];
                if (((null != e) && (e != snd)) && (e.getState() == javax.microedition.media.Player.STARTED)) {
                    e.stop();
                }
            }

            // This plays the sound once. The loop count must be set while the player is not
            // started, which the priority check above ensures for num.
            snd.setLoopCount(1);
            snd.prefetch();
            // Rewinds a cached player so that a repeated sound starts from the beginning instead
            // of its last position.
            snd.setMediaTime(0);
            snd.start();

        } catch (Throwable th) {
        }
    }

    private static void stopPlayingSounds() {

        synchronized (GameCanvas3.lock) {
            // players stays null until loadSounds has allocated it.
            if (players == null) {
                return;
            }
            // Clears any pending request so the sound thread cannot start it after this stop.
            elapsedBonus = -1;

            try {
                for (int i = 0; i < players.length; i++) {
                    javax.microedition.media.Player snd = players[i];
                    if ((null != snd) && (snd.getState() == javax.microedition.media.Player.STARTED)) {
                        snd.stop();
                    }
                }
            } catch (MediaException me) {
            }
        }
    }

    private static int findPlayingSound() {
        // Scans from the highest index down, so when several players are started the highest index
        // wins. Returns -1 when none is started.
        for (int i = players.length - 1; i >= 0; i--) {
            javax.microedition.media.Player snd = players[i];
            if ((null != snd) && (snd.getState() == javax.microedition.media.Player.STARTED)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSoundPlaying(int num) {
        // There is no range check here, so num must be a valid index.
        javax.microedition.media.Player snd = players[num];
        if (null == snd) {
            return false;
        }
        if (snd.getState() == javax.microedition.media.Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(javax.microedition.media.Player player, final String what, final Object data) {
        synchronized (lock) {
            // This compares by reference. It matches because the player passes the PlayerListener
            // event constants, and equal string literals are interned.
            if ("endOfMedia" == what) {
                try {
                    player.stop();
                } catch (javax.microedition.media.MediaException me) {
                }
            }
            if (("endOfMedia" == what) || ("stopped" == what)) {
                for (int i = 0; i < keyHeld.length; i++) {
                    // Only sounds marked in keyHeld are closed once they end or stop, while the
                    // others stay cached for replay. Only the first slot holding this player is
                    // released.
                    if (keyHeld[i] && (players[i] == player)) {
                        releaseSound(i);
                        break;
                    }
                }
            }
        }
    }

    private static void resetSceneState() {
        // -1 marks that no level is set, and initScene falls to its default branch for it.
        levelIndex2 = -1;
        cameraFollow = false;
        dirty3 = false;
    }

    private static void setScene(int level) {
        gotoState(0);
        repaintScreen();
        System.out.println("scene_none");
        // Level -1 only resets the display state and leaves sounds, images and the snapshot as
        // they are.
        if (-1 == level) {
            return;
        }
        cameraFollow = true;
        exitRequested = false;
        pointerX = -1;

        // Sounds are stopped before the players are closed.
        stopPlayingSounds();
        releaseAllSounds();
        releaseImage(0);
        // The snapshot is cleared only when the level actually changes, so re-entering the same
        // level keeps it.
        if (GameCanvas3.levelIndex2 != level) {
            clearSnapshot();
        }
        GameCanvas3.levelIndex2 = level;
        changeState(10, false, false, true);
        changeState(9, true, true, false);
    }

    private static void resetGame() {
        Unit2.setAutoHeal(false);

        debugOverlay = true;

        // Every action timer and count starts at zero on each reset.
        for (int i = 0; i < actionTimers.length; i++) {
            actionTimers[i] = 0;
        }
        for (int i = 0; i < actionCounts.length; i++) {
            actionCounts[i] = 0;
        }

        // The countdown is reset before the level setup runs.
        resetCountdown();
        initScene();
        // When exitRequested is set at this point, a countdown of 120000 starts and waiting is
        // switched on.
        if (exitRequested) {
            startCountdown(120000);
            setWaiting(true);
        }

        cameraFollow = false;
        finishLevel();
        restoreSnapshot();
        chooseNextScene();

        // This runs last, so anything still playing or pending after setup is stopped and the
        // request slot is cleared.
        stopPlayingSounds();
    }

    private static void initScene() {
        // Sets up the level held in levelIndex2. cheatEnabled selects an alternate setup in most
        // cases, and unlisted levels, including -1, change nothing.
        switch (levelIndex2) {
            case 6: {
                if (!cheatEnabled) {
                    setActorActive(76, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setTileX(28);
                    setActorAngle(28, 270);
                    setActorActive(3, true);
                    break;
                }
                setActorActive(69, true);
                setActorActive(68, true);
                setActorActive(85, true);
                setActorActive(86, true);
                setActorFrame(85, 4);
                setActorFrame(86, 4);
                showProgress(1);
                moveCamera(86, false);
                break;
            }
            case 1: {
                if (!cheatEnabled) {
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = true;
                    setSpriteStep(getActor(22).pathId, 15000, 0);
                    setActorActive(29, true);
                    setActorActive(30, true);
                } else {
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = true;
                }
                setMute(true);
                break;
            }
            case 9: {
                setActorActive(5, true);
                setActorActive(6, true);
                focusOn(18, 0);
                setState(2);
                setTimer(1, 1000);
                setTimer(2, 2000);
                setActorAngle(0, 90);
                break;
            }
            case 20: {
                moveCamera(41, false);
                moveCamera(44, false);
                playSoundEffect(2500);
                setActorActive(37, true);
                setActorActive(44, true);
                setActorActive(43, true);
                moveCamera(48, false);
                setActorAngle(0, 270);
                setSpriteStep(getActor(43).pathId, 15000, 0);
                setMute(true);
                break;
            }
            case 2: {
                setActorAngle(0, 180);
                setActorActive(30, true);
                setActorActive(37, true);
                moveCamera(41, false);
                moveCamera(44, false);
                moveCamera(47, false);
                moveCamera(50, false);
                setSpriteStep(getActor(36).pathId, 15000, 0);
                setMute(true);
                break;
            }
            case 7: {
                if (!cheatEnabled) {
                    setActorActive(56, true);
                    setActorAngle(0, 270);
                    setActorActive(58, true);
                    setActorActive(59, true);
                    setActorActive(57, true);
                    break;
                }
                setActorActive(28, true);
                setActorActive(47, true);
                setActorActive(53, true);
                setActorFrame(47, 4);
                setActorFrame(53, 4);
                showProgress(4);
                break;
            }
            case 25: {
                setEffectsEnabled(false);
                setTimer(0, 3000);
                // Each satisfied hasSound check below overwrites the custom data, so the last
                // satisfied check decides it. When check 4 holds, it ends up null.
                setCustomData(actors[2].pos);
                if (hasSound(1)) {
                    showProgress(2);
                    setActorActive(3, true);
                    setActorActive(4, true);
                    setCustomData(actors[1].pos);
                } else {
                    setActorActive(1, true);
                    setActorActive(3, true);
                    setActorActive(4, true);
                }
                if (hasSound(2)) {
                    showProgress(1);
                    setActorActive(3, false);
                    setActorActive(4, true);
                    setCustomData(actors[3].pos);
                }
                if (hasSound(3)) {
                    showProgress(3);
                    setActorActive(4, false);
                    setCustomData(actors[4].pos);
                }
                if (hasSound(4)) {
                    setCustomData(null);
                }
                if (hasSound(4)) {
                    markExit();
                    showProgress(4);
                    showProgress(5);
                    showProgress(6);
                    showProgress(7);
                    showProgress(8);
                    setActorActive(1, true);
                    setActorActive(3, true);
                    setActorActive(4, true);
                    setActorActive(2, true);
                    moveCamera(110, false);
                    moveCamera(111, false);
                    moveCamera(112, false);
                    setTimer(2, 1000);
                    setMusicActive(true);
                    setActorActive(20, true);
                    setActorActive(21, true);
                    setActorActive(22, true);
                    setActorActive(23, true);
                }
                break;
            }
            case 17: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    setActorActive(10, true);
                    focusOn(4, 0);
                    setActorAngle(1, 270);
                    setActorAngle(0, 180);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    clearKeyState();
                    break;
                }
                setActorActive(14, true);
                setActorActive(15, true);
                setActorActive(1, true);
                setActorActive(10, true);
                break;
            }
            case 0: {
                if (!cheatEnabled) {
                    setActorActive(38, true);
                    setActorActive(39, true);
                    setActorActive(40, true);
                    setActorActive(41, true);
                    setLevelTime(10000);
                    setTimer(1, 1000);
                    setTimer(9, 5000);
                    setActorActive(1, true);
                    setActorActive(2, true);
                    focusOn(7, 0);
                    setActorAngle(0, 90);
                    setState(2);
                    break;
                }
                setActorActive(16, true);
                setActorActive(24, true);
                setActorActive(25, true);
                setActorActive(1, true);
                setActorActive(2, true);
                break;
            }
            case 14: {
                if (!cheatEnabled) {
                    setActorActive(60, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setTileX(1);
                    setActorAngle(1, 270);
                    break;
                }
                setActorActive(48, true);
                setActorActive(49, true);
                break;
            }
            case 8: {
                if (!cheatEnabled) {
                    setActorActive(55, true);
                    setActorAngle(0, 270);
                    setActorActive(56, true);
                    setActorActive(57, true);
                    break;
                }
                setActorActive(16, true);
                setActorActive(18, true);
                setActorActive(58, true);
                setActorActive(59, true);
                setActorFrame(58, 4);
                setActorFrame(59, 4);
                showProgress(3);
                break;
            }
            case 16: {
                if (!cheatEnabled) {
                    setActorActive(16, true);
                    setActorActive(82, true);
                    setActorActive(83, true);
                    setActorAngle(0, 270);
                    break;
                }
                setActorActive(60, true);
                setActorActive(61, true);
                setActorActive(66, true);
                setActorActive(1, true);
                break;
            }
            case 3: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    focusOn(4, 0);
                    setActorAngle(1, 200);
                    setActorAngle(0, 270);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    setTimer(4, 500);
                    clearKeyState();
                } else {
                    setState(-1);
                }
                setMute(true);
                break;
            }
            case 18: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    setActorActive(50, true);
                    setActorActive(25, true);
                    setActorActive(53, true);
                    focusOn(4, 0);
                    setActorAngle(1, 200);
                    setActorAngle(0, 270);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    clearKeyState();
                    break;
                }
                setActorActive(1, true);
                setActorActive(25, true);
                setActorActive(53, true);
                setActorActive(3, true);
                setActorActive(9, true);
                setActorActive(10, true);
                break;
            }
            case 10: {
                setActorActive(1, true);
                setActorActive(16, true);
                setActorActive(15, true);
                focusOn(4, 0);
                setState(1);
                setActorActive(2, true);
                break;
            }
            case 11: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    setActorActive(40, true);
                    setActorActive(39, true);
                    focusOn(4, 0);
                    setState(1);
                    setActorActive(2, true);
                    setActorActive(21, true);
                    setMusicVolume(15);
                    // The timer starts only if it is not already running, so repeating this setup
                    // does not restart it.
                    if (!isTimerRunning(4)) {

                        setTimer(4, 2000);
                    }
                    break;
                }
                setActorActive(24, true);
                setActorActive(25, true);
                showProgress(1);
                break;
            }
            case 23: {
                setActorActive(1, true);
                setActorAngle(1, 180);
                setActorAngle(0, 180);
                setActorActive(2, true);
                setActorActive(3, true);
                focusOn(4, 0);
                setState(1);
                break;
            }
            case 15: {
                if (!cheatEnabled) {
                    setActorActive(29, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setTileX(1);
                    setActorAngle(1, 270);
                    dirty2 = true;
                    break;
                }
                setActorActive(47, true);
                setActorActive(51, true);
                setActorFrame(47, 4);
                setActorFrame(51, 4);
                showProgress(1);
                break;
            }
            case 4: {
                if (!cheatEnabled) {
                    setActorActive(55, true);
                    setTimer(6, 3000);
                    setActorActive(1, true);
                    focusOn(4, 0);
                    setActorAngle(1, 270);
                    setActorAngle(0, 270);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    clearKeyState();
                    break;
                }
                setActorActive(20, true);
                setActorActive(1, true);
                setActorActive(27, true);
                // The timer starts only if it is not already running, so repeating this setup does
                // not restart it.
                if (!isTimerRunning(3)) {

                    setTimer(3, 2000);
                    break;
                }
                break;
            }
            case 24: {
                setActorActive(1, true);
                setActorActive(39, true);
                setActorActive(2, true);
                setActorActive(3, true);
                setActorAngle(0, 270);
                focusOn(4, 0);
                setState(1);
                setMusicVolume(20);
                break;
            }
            case 19: {
                setActorActive(1, true);
                setActorActive(21, true);
                focusOn(4, 0);
                setActorAngle(1, 270);
                setActorAngle(0, 270);
                setState(4);
                setActorActive(5, false);
                setActorActive(6, false);
                setActorActive(7, false);
                setActorActive(8, false);
                setTimer(1, 2000);
                clearKeyState();
                break;
            }
            case 21: {
                playSoundEffect(2000);
                moveCamera(41, false);
                moveCamera(44, false);
                moveCamera(47, false);
                moveCamera(50, false);
                moveCamera(53, false);
                setActorActive(45, true);
                setSpriteStep(getActor(45).pathId, 15000, 0);
                setActorActive(59, true);
                setActorAngle(0, 270);
                setMute(true);
                break;
            }
            case 22: {
                setActorAngle(0, 180);
                moveCamera(41, false);
                moveCamera(44, false);
                moveCamera(47, false);
                moveCamera(50, false);
                playSoundEffect(1500);
                setActorActive(50, true);
                setActorActive(32, true);
                setSpriteStep(getActor(32).pathId, 15000, 0);
                setMute(true);
                break;
            }
            case 5: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    focusOn(4, 0);
                    setState(1);
                    setActorActive(2, true);
                    setTimer(5, 1000);
                    setTimer(6, 2000);
                    break;
                }
                showProgress(1);
                showProgress(2);
                setActorActive(1, true);
                setActorActive(26, true);
                setActorActive(28, true);
                // The timer starts only if it is not already running, so repeating this setup does
                // not restart it.
                if (!isTimerRunning(0)) {

                    setTimer(0, 4000);
                    break;
                }
                break;
            }
            case 13: {
                if (!cheatEnabled) {
                    setActorActive(66, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setTileX(47);
                    setActorAngle(47, 270);
                    break;
                }
                setActorActive(68, true);
                setActorActive(69, true);
                setActorFrame(68, 4);
                setActorFrame(69, 4);
                showProgress(1);
                setActorActive(53, true);
                setActorActive(54, true);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void chooseNextScene() {
        pointerX = -1;
        // Settings 1 and 4 both map to 16. Any value not listed leaves pointerX at -1.
        switch (getCurrentSetting()) {
            case 0: {
                pointerX = 17;
                break;
            }
            case 1: {
                pointerX = 16;
                break;
            }
            case 4: {
                pointerX = 16;
                break;
            }
            case 2: {
                pointerX = 15;
                break;
            }
            case 3: {
                pointerX = 13;
                break;
            }
            default: {
                break;
            }
        }
    }
}
