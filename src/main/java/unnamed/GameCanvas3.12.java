package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas3 extends Canvas
    implements Runnable, PlayerListener
{

    public static MIDlet midlet;

    public static GameCanvas3 instance;

    public static long lastFrameTime;

    public static boolean paused2;

    public static int channelVolume[] = new int[8];

    public static int pendingKey = 0;

    public static int clipRect[] = new int[5];

    public static int deltaBuf[] = new int[3];

    public static int enemyY[] = new int[3];

    public static int anchorY[] = new int[3];

    public static int enemyType[] = new int[3];

    public static byte textData[];

    public static Image images[];

    public static int cursorY2;

    public static Object fontHandles[];

    public static short animationFrames[][][];

    public static boolean musicEnabled;

    public static String hintLabels[];

    public static boolean keyPressedEdge[];

    public static int levelIndex2;

    public static int actionCounts[];

    public static boolean active;

    public static int bonusTimer2;

    public static int selected;

    public static boolean changed;

    public static boolean completed;

    public static int cacheBuffer[];

    public static int comboCount;

    public static int cursorX3;

    public static int pointX;

    public static int pointY;

    public static Panel focusedActor;

    public static int cursorMode;

    public static Panel hintBox;

    public static Vector effectList;

    public static int fadeAlpha;

    public static int cursorX;

    public static int cursorY;

    public static int messageWidth;

    public static int customData[];

    public static int ghostPositions[];

    public static int ghostStates[];

    public static short animIndex;

    public static short mapRows;

    public static short mapColumns;

    public static short tileCount;

    public static Image backgroundImages[];

    public static Unit2 actors[];

    public static int firstActor;

    public static int hudCol;

    public static int difficulty;

    public static int bonusActor;

    public static int countdown;

    public static boolean muted;

    public static int actorSlots[];

    public static int checkpointIndex;

    public static int cameraX2;

    public static int aimAngle;

    public static int actionCounter;

    public static int particleCount;

    public static int particleLife;

    public static int pressure;

    public static int enemyCount;

    public static int frameIndex;

    public static int comboStreak;

    public static int savedZ;

    public static int pauseTimer;

    public static int bonus;

    public static int combo;

    public static int chestCount;

    public static int keyCount;

    public static int cooldown;

    public static int bombCount;

    public static int bonusCount;

    public static int bossHp;

    public static int gemPoints;

    public static int hpCurrent;

    public static int manaCurrent;

    public static int minXPx;

    public static int minYPx;

    public static int maxXPx;

    public static int maxYPx;

    public static int scrollSpeed;

    public static int shakeTimer;

    public static int flashTimer;

    public static int hintTimer;

    public static int hintIndex;

    public static int hintCount;

    public static int menuTop;

    public static int menuBottom;

    public static Panel confirmBox;

    public static Panel rightActor;

    public static int frameDelay;

    public static int statCount;

    public static int mineCount;

    public static int mineTimer;

    public static int statScore;

    public static int scoreStats[];

    public static int baseCount;

    public static int currentCount;

    public static int exitTimer;

    public static int hitStreak;

    public static int rocketSpeed;

    public static int energyLevel;

    public static int energyMax;

    public static int energyCells[];

    public static int shieldCells[];

    public static int coreHp;

    public static int blockGrid[][];

    public static int blockHp[][];

    public static int blockColors[][];

    public static int blockFlags[][];

    public static int blockTimers[][];

    /**
     * Per-level progress: 0 locked, 1 unlocked, 3 complete.
     */
    public static int spawnTable[];

    public static int difficulty2;

    public static Panel activeMenu;

    public static int bufferA[];

    public static int bufferB[];

    public static int menuBuffer[];

    public static int bulletCount;

    public static int bombRadius;

    public static int bombDamage;

    public static int pickupRadius;

    public static int cameraOffset;

    public static int lootTimer;

    public static int lootTotal;

    public static int lootTable[];

    /**
     * Per story, one entry per step, each holding four ints read by loadStory.
     */
    public static int levelMaps[][][];

    public static int enemyPaths[][];

    public static int auraGrid[][];

    public static int missionProgress;

    public static int levelIndex;

    public static int levelLayout[][];

    private static void paintStats(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if ((frameDelay == 6 || frameDelay == 5))
        {
            if (isImageLoaded(0))
                drawSprite(graphics, 1090, 120, 160);
            // State 5 waits 8000 ticks with music on and 4000 with it off before playing sound 31
            // and moving to state 2.
            if (frameDelay == 5 && (cursorMode / (musicEnabled ? 8000 : 4000)) >= 1)
            {
                requestSound(31);
                frameDelay = 2;
            }
        } else
        {
            if (frameDelay == 2)
            {
                if (isImageLoaded(0))
                    drawSprite(graphics, 1090, 120, 160);
                drawFrame(graphics, 10, 10, 220, 13, 723967);
                drawText(getTextSlot(214), 0, 120, 16, 3);
            } else
            {
                drawPanel(graphics, getTextSlot(103));
            }
            drawFrame(graphics, 9, 39, 221, 254, 5478310);
            int y = 58;
            int x1 = 11;
            int x2 = 229;
            // each bit of energyLevel enables one row of the statistics table
            if ((energyLevel & 4) != 0)
            {
                drawText(getTextSlot(105), 0, x1, y, 6);
                drawText(new Panel(formatTime(statCount, true, true)), 0, x2, y, 10);
                y += 13;
            }
            // The bonus row also stays hidden while its value is 0, even with the bit set.
            if ((energyLevel & 0x100) != 0 && scoreStats[3] != 0)
            {
                drawText(confirmBox, 0, x1, y, 6);
                drawText(new Panel((new StringBuffer()).append("").append(scoreStats[3]).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 0x10) != 0)
            {
                drawText(getTextSlot(107), 0, x1, y, 6);
                drawText(new Panel((new StringBuffer()).append("").append(mineCount).append("/").append(mineTimer).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 8) != 0)
            {
                drawText(getTextSlot(106), 0, x1, y, 6);
                drawText(new Panel((new StringBuffer()).append("").append(scoreStats[1]).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 0x20) != 0)
            {
                drawText(getTextSlot(108), 0, x1, y, 6);
                drawText(new Panel((new StringBuffer()).append("").append(scoreStats[2]).toString()), 0, x2, y, 10);
                y += 13;
            }
            // This fixed extra gap separates the first group of rows from the score rows, whether
            // or not any row above was drawn.
            y += 13;
            if ((energyLevel & 0x40) != 0)
            {
                drawText(getTextSlot(110), 0, x1, y, 6);
                drawText(new Panel((new StringBuffer()).append("").append(scoreStats[4]).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 0x80) != 0)
            {
                drawText(getTextSlot(111), 0, x1, y, 6);
                drawText(new Panel((new StringBuffer()).append("").append(statScore).toString()), 0, x2, y, 10);
                y += 26;
            }
            if ((energyLevel & 0x200) != 0)
            {
                int h = getFontHeight(0);
                // The rating line is pulled up so its vertical centre stays no lower than 293,
                // leaving room for the soft-key headers below.
                if ((y + h / 2) > 293)
                    y = (293 - h / 2) - 1;
                // The rating is drawn twice, one pixel apart horizontally.
                for (int dy = -1; dy <= 0; dy++)
                    drawText(rightActor, 0, 120 + dy, y, 3);

            }
            // With no level selected through startMessage, only the single header is shown.
            if (energyMax == -1)
            {
                drawHeaders(graphics, getTextSlot(37), null);
            } else
            {
                drawHeaders(graphics, getTextSlot(35), getTextSlot(27));
            }
        }
    }

    private static void handleKeyPress(int key)
    {
        switch (frameDelay)
        {
        case 1:
            if (key == 7)
                returnToMenu();
            break;

        case 2:
            if (key == 7)
            {
                frameDelay = 6;
                cursorMode = 0;
            }
            break;

        case 3:
            // In the message state, keys 4 and 7 close it and key 8 returns to the menu.
            if (key == 4 || key == 7)
                cancelPause();
            if (key == 8)
                returnToMenu();
            break;

        case 4:
            if (key == 7)
                exitToTitle();
            break;

        default:
            break;
        }
    }

    private static void advanceTimer(int ticks)
    {
        switch (frameDelay)
        {
        case 5:
            // cursorMode >> 10 == 1 holds for 1024 to 2047, so sound 18 is requested on every tick
            // in that range while music is on.
            if (musicEnabled && cursorMode >> 10 == 1)
                requestSound(18);
            cursorMode += ticks;
            break;

        default:
            // Counting stops once 4000 is reached, so cursorMode stays below 4000 + ticks.
            if ((cursorMode / 4000) < 1)
                cursorMode += ticks;
            break;

        case 6:
            // showGameOver sets frameDelay to 0, so this fires on only one tick. State 6 is
            // entered from state 2 with cursorMode reset to 0, giving 4000 ticks before it fires.
            if ((cursorMode / 4000) >= 1)
                showGameOver();
            cursorMode += ticks;
            break;
        }
    }

    private static void startLevel()
    {
        frameDelay = 4;
        // The current bonusTimer2 is kept in rocketSpeed and written back by returnToMenu,
        // exitToTitle and cancelPause.
        rocketSpeed = bonusTimer2;
        bonusTimer2 = 11;
        showCurrentStats();
        energyLevel = 192;
        // A run at difficulty 0 shows the time row; any other difficulty shows the bonus row
        // instead.
        if (difficulty2 != 0)
            energyLevel = 0x100 | energyLevel;
        else
            energyLevel = 4 | energyLevel;
        // For difficulties other than 1 and 2, confirmBox keeps whatever label it already held.
        if (difficulty2 == 2)
            confirmBox = getTextSlot(112);
        if (difficulty2 == 1)
            confirmBox = getTextSlot(113);
    }

    private static void startMenu()
    {
        frameDelay = 1;
        markLevelVisited();
        rocketSpeed = bonusTimer2;
        bonusTimer2 = 11;
        energyMax = -1;
        showLevelStats();
        energyLevel = 764;
    }

    private static void startResults()
    {
        cursorMode = 0;
        frameDelay = 5;
        bonusTimer2 = 11;
        changeState(11, false, true, false);
        energyMax = -1;
        energyLevel = 764;
        showTotalStats();
    }

    public static void startMessage(int maxEnergy)
    {
        frameDelay = 3;
        rocketSpeed = bonusTimer2;
        bonusTimer2 = 11;
        energyMax = maxEnergy;
        // levelIndex is swapped for the duration of showLevelStats so it reads the requested
        // level, then restored. energyMax keeps that level and, being other than -1, makes
        // cancelPause select a mission.
        int savedLevel = levelIndex;
        energyLevel = 764;
        levelIndex = maxEnergy;
        showLevelStats();
        levelIndex = savedLevel;
    }

    private static void returnToMenu()
    {
        bonusTimer2 = rocketSpeed;
        if (levelIndex == 0 && allLevelsComplete())
        {
            setScene(getCurrentMissionId());
        } else
        {
            frameDelay = 0;
            energyMax = -1;
            setScene(getCurrentMissionId());
        }
    }

    private static void exitToTitle()
    {
        bonusTimer2 = rocketSpeed;
        frameDelay = 0;
        energyMax = -1;
        advanceMission();
    }

    private static void showGameOver()
    {
        frameDelay = 0;
        energyMax = -1;
        gotoState(3);
        selected = -1;
    }

    private static void cancelPause()
    {
        frameDelay = 0;
        bonusTimer2 = rocketSpeed;
        // A mission is selected only when the stats screen was opened by startMessage.
        if (energyMax != -1)
        {
            selectMission(Unit2.pendingCmd);
            energyMax = -1;
            advanceMission();
        }
    }

    private static void resetStats()
    {
        energyMax = -1;
        scoreStats = new int[6];
        initStats();
    }

    private static void saveLevelStats()
    {
        if (levelIndex < 0)
            return;
        // Per level and mission, these keep the best value seen rather than the latest.
        if (scoreStats[4] > blockFlags[levelIndex][missionProgress])
            blockFlags[levelIndex][missionProgress] = scoreStats[4];
        if (exitTimer > blockColors[levelIndex][missionProgress])
            blockColors[levelIndex][missionProgress] = exitTimer;
        if (hitStreak > blockHp[levelIndex][missionProgress])
            blockHp[levelIndex][missionProgress] = hitStreak;
        // Bits gathered this run are added to the level's set and never cleared here.
        shieldCells[levelIndex] |= scoreStats[0];
        if (missionProgress >= 0)
            blockGrid[levelIndex][missionProgress] = scoreStats[5];
    }

    private static void markLevelVisited()
    {
        // spawnTable holds 0 locked, 1 unlocked and 3 complete. The next level is raised only from
        // 0, so a completed level is not downgraded. Levels stop at index 4.
        spawnTable[levelIndex] = 3;
        if (levelIndex + 1 < 5 && spawnTable[levelIndex + 1] == 0)
            spawnTable[levelIndex + 1] = 1;
    }

    private static void finishLevel()
    {
        if (getCurrentSetting() != 0)
            coreHp = Unit2.collectedBits();
        else
            coreHp = 0;
        // Collected bits move from shieldCells to energyCells, so one bit is never set in both for
        // a level.
        energyCells[levelIndex] |= coreHp;
        shieldCells[levelIndex] &= ~coreHp;
        scoreStats[0] = 0;
        scoreStats[5] = 0;
        // -1 is the same "no value" marker initStats uses.
        blockGrid[getCurrentSetting()][missionProgress] = -1;
        baseCount = countAchievements(2);
        currentCount = exitTimer = hitStreak = 0;
        setLevel(0);
        setBonus(0);
    }

    public static void recordEvent(int index)
    {
        switch (actors[index].kind)
        {
        case 2:
        // Kinds 2 and 21 count toward both totals; kind 16 counts only toward exitTimer.
        case 21:
            exitTimer++;
            currentCount++;
            return;

        case 16:
            exitTimer++;
            break;
        }
    }

    public static void addEventScore(int index)
    {
        scoreStats[0] |= actors[index].bitOfLevel();
    }

    private static void initStats()
    {
        spawnTable = new int[levelLayout.length];
        energyCells = new int[levelLayout.length];
        shieldCells = new int[levelLayout.length];
        blockGrid = new int[levelLayout.length][];
        blockHp = new int[levelLayout.length][];
        blockTimers = new int[levelLayout.length][];
        blockColors = new int[levelLayout.length][];
        blockFlags = new int[levelLayout.length][];
        for (int i = 0; i < levelLayout.length; i++)
        {
            shieldCells[i] = 0;
            energyCells[i] = 0;
            spawnTable[i] = 0;
            blockGrid[i] = new int[levelLayout[i].length];
            blockFlags[i] = new int[levelLayout[i].length];
            blockHp[i] = new int[levelLayout[i].length];
            blockTimers[i] = new int[levelLayout[i].length];
            blockColors[i] = new int[levelLayout[i].length];
            for (int j = 0; j < levelLayout[i].length; j++)
            {
                // blockGrid starts at -1 for every mission, meaning no value recorded; the other
                // tables start at 0.
                blockGrid[i][j] = -1;
                blockFlags[i][j] = 0;
                blockHp[i][j] = 0;
                blockTimers[i][j] = 0;
                blockColors[i][j] = 0;
            }

        }

        // Level 1 is unlocked from the start, so levelLayout needs at least two entries.
        // isLevelUnlocked also treats level 1 as always unlocked.
        spawnTable[1] = 1;
    }

    private static void loadStats(DataInputStream stream)
        throws IOException
    {
        // Reads must stay in exactly the order saveStats writes, or every later table is misread.
        shieldCells = readIntArray(stream);
        blockGrid = readIntMatrix(stream);
        blockFlags = readIntMatrix(stream);
        blockHp = readIntMatrix(stream);
        blockTimers = readIntMatrix(stream);
        blockColors = readIntMatrix(stream);
        energyCells = readIntArray(stream);
        spawnTable = readIntArray(stream);
    }

    private static void saveStats(DataOutputStream stream)
        throws IOException
    {
        writeIntArray(stream, shieldCells);
        writeIntMatrix(stream, blockGrid);
        writeIntMatrix(stream, blockFlags);
        writeIntMatrix(stream, blockHp);
        writeIntMatrix(stream, blockTimers);
        writeIntMatrix(stream, blockColors);
        writeIntArray(stream, energyCells);
        writeIntArray(stream, spawnTable);
    }

    private static void addStepWait(int value)
    {
        // Only counts while bonusTimer2 is 9, the value set when play resumes from the pause menu.
        if (bonusTimer2 == 9)
        {
            // The scene opens only while the counter is still 0, so with positive values it runs
            // at most once per run.
            if (scoreStats[5] == 0 && getCurrentSetting() == 0 && unlockMenu())
            {
                openTextScene(activeMenu);
            }
            scoreStats[5] += value;
        }
    }

    private static void showLevelStats()
    {
        int shield = shieldCells[levelIndex];
        mineCount = Unit2.countBits(shield);
        int energy = energyCells[levelIndex];
        mineTimer = Unit2.countBits(energy);
        scoreStats[1] = 0;
        statCount = 0;
        scoreStats[2] = 0;
        statScore = 0;
        scoreStats[4] = 0;
        for (int i = 0; i < blockGrid[levelIndex].length; i++)
            statCount += blockGrid[levelIndex][i];

        for (int i = 0; i < blockColors[levelIndex].length; i++)
            scoreStats[1] += blockColors[levelIndex][i];

        for (int i = 0; i < blockHp[levelIndex].length; i++)
            scoreStats[2] += blockHp[levelIndex][i];

        // statScore is the summed mission priority for the level, the target that
        // chooseRatingLabel compares scoreStats[4] against.
        for (int i = 0; i < blockFlags[levelIndex].length; i++)
            statScore += getMissionPriority(getMissionAt(levelIndex, i));

        for (int i = 0; i < blockFlags[levelIndex].length; i++)
            scoreStats[4] += blockFlags[levelIndex][i];

        chooseRatingLabel();
    }

    private static void showCurrentStats()
    {
        int level = levelIndex;
        int mission = missionProgress;
        statScore = getMissionPriority(getCurrentMissionId());
        if (difficulty2 == 0)
            blockFlags[level][mission] = ((100 * (statScore << 10)) / blockGrid[level][mission]);
        mineCount = Unit2.countBits(scoreStats[0]);
        mineTimer = Unit2.countBits(coreHp);
        scoreStats[1] = exitTimer;
        scoreStats[2] = hitStreak;
        scoreStats[4] = blockFlags[level][mission];
        statCount = blockGrid[level][mission];
        chooseRatingLabel();
    }

    private static void showTotalStats()
    {
        int shieldsUnion = 0;
        // Level 0 is left out of both unions, although the summed totals below include it.
        for (int i = 1; i < shieldCells.length; i++)
            shieldsUnion |= shieldCells[i];

        mineCount = Unit2.countBits(shieldsUnion);
        int energyUnion = 0;
        for (int i = 1; i < energyCells.length; i++)
            energyUnion |= energyCells[i];

        mineTimer = Unit2.countBits(energyUnion);
        statCount = 0;
        for (int level = 0; level < blockGrid.length; level++)
        {
            for (int mission = 0; mission < blockGrid[level].length; mission++)
                statCount += blockGrid[level][mission];

        }

        scoreStats[1] = 0;
        for (int level = 0; level < blockColors.length; level++)
        {
            for (int mission = 0; mission < blockColors[level].length; mission++)
                scoreStats[1] += blockColors[level][mission];

        }

        scoreStats[2] = 0;
        for (int level = 0; level < blockHp.length; level++)
        {
            for (int mission = 0; mission < blockHp[level].length; mission++)
                scoreStats[2] += blockHp[level][mission];

        }

        scoreStats[4] = 0;
        for (int level = 0; level < blockFlags.length; level++)
        {
            for (int mission = 0; mission < blockFlags[level].length; mission++)
                scoreStats[4] += blockFlags[level][mission];

        }

        statScore = 0;
        for (int level = 0; level < blockFlags.length; level++)
        {
            for (int mission = 0; mission < blockFlags[level].length; mission++)
                statScore += getMissionPriority(getMissionAt(level, mission));

        }

        chooseRatingLabel();
    }

    private static void chooseRatingLabel()
    {
        // There are three bands relative to the target in statScore. Below target gives slot 117,
        // above 1.5x target gives 115, and anything else gives 116. With a target of 10, a score
        // of 9 gives 117, 10 to 15 give 116 and 16 gives 115, because 3 * 10 / 2 is 15 in integer
        // division.
        if (statScore > scoreStats[4])
            rightActor = getTextSlot(117);
        else
        if (3 * statScore / 2 < scoreStats[4])
            rightActor = getTextSlot(115);
        else
            rightActor = getTextSlot(116);
        // Slot 114 is placed in front of the chosen band text, so the band lookup must run first.
        rightActor = getTextSlot(114).append(rightActor);
    }

    public static boolean isStatComplete(int i)
    {
        (new StringBuffer()).append("_SettingID = ").append(i).append(" m_StatisticsSettingsComplete[_SettingID] = ").append(spawnTable[i]).toString();
        if (spawnTable[i] == 3)
            return true;
        return false;
    }

    public static boolean isLevelUnlocked(int i)
    {
        if (i == 1)
            return true;
        if (spawnTable[i] >= 1)
            return true;
        return false;
    }

    private static boolean allLevelsComplete()
    {
        // Level 0 is not required for completion.
        for (int i = 1; i < blockGrid.length; i++)
            if (!isStatComplete(i))
                return false;

        return true;
    }

    public static boolean hasFlag(int i)
    {
        int shieldsUnion = 0;
        // Unlike showTotalStats, this union includes level 0.
        for (int j = 0; j < shieldCells.length; j++)
            shieldsUnion |= shieldCells[j];

        if ((shieldsUnion & Unit2.flagMask(i)) != 0)
            return true;
        return false;
    }

    private static void incrementCombo()
    {
        hitStreak++;
    }

    private static void setLevel(int score)
    {
        (new StringBuffer()).append("SetLevel score = ").append(score).toString();
        scoreStats[4] = score;
        blockFlags[levelIndex][missionProgress] = score;
    }

    private static void setDifficulty(int difficulty)
    {
        difficulty2 = difficulty;
    }

    private static void setBonus(int bonus)
    {
        scoreStats[3] = bonus;
    }

    private static int sumKills(int i)
    {
        int sum = 0;
        for (int j = 0; j < blockHp[i].length; j++)
            sum += blockHp[i][j];

        return sum;
    }

    private static int sumHits(int i)
    {
        int sum = 0;
        for (int j = 0; j < blockColors[i].length; j++)
            sum += blockColors[i][j];

        return sum;
    }

    private static int flagsLabel(int i)
    {
        int shield = shieldCells[i];
        return Unit2.countBits(shield);
    }

    private static int getStepWait()
    {
        return scoreStats[5];
    }

    public static int countAchievements(int kind)
    {
        int count = 0;
        for (int i = 0; i < actors.length; i++)
            if (actors[i].kind == kind)
                count++;

        return count;
    }

    private static String formatTime(int ms, boolean withMinutes, boolean withSeconds)
    {
        String text = "";
        if (withMinutes)
        {
            int part;
            // For example, 125000 ms gives "02:05". Minutes are not capped, so 6000000 gives
            // "100:00". Without minutes the seconds are not reduced modulo 60, so 125000 gives
            // "125".
            if ((part = ms / 60000) < 10)
                text = (new StringBuffer()).append(text).append("0").toString();
            text = (new StringBuffer()).append(text).append(part).toString();
            if (withSeconds)
                text = (new StringBuffer()).append(text).append(":").toString();
            ms %= 60000;
        }
        if (withSeconds)
        {
            int part;
            if ((part = ms / 1000) < 10)
                text = (new StringBuffer()).append(text).append("0").toString();
            text = (new StringBuffer()).append(text).append(part).toString();
        }
        return text;
    }

    private static void loadAchievementData()
    {
        setMenuItems(bufferA);
        if (canContinue() && getCurrentSetting() != -1)
            cacheBuffer = removeValue(cacheBuffer, 54);
    }

    private static void clearPending()
    {
        setMenuItems(null);
    }

    private static void paintMenu3(Graphics graphics)
    {
        drawPanel(graphics, getTextSlot(58));
        drawBox(graphics, 19, 81, 202, 72);
        drawHeaders(graphics, getTextSlot(32), getTextSlot(27));
    }

    private static void handleMenuKey(int code)
    {
        switch (navigate(code))
        {
        case 42:
            gotoStateQuick(3);
            break;

        case 54:
            loadSavedGame();
            setScene(levelIndex2);
            break;

        case 55:
            if (canContinue())
            {
                beginStory(0);
            } else
            {
                focusedActor = getTextSlot(55);
                cursorX = 67;
                cursorY = 25;
                messageWidth = 26;
                gotoStateQuick(6);
            }
            break;

        default:
            break;
        }
    }

    private static void loadTileSet()
    {
        int buffer[] = bufferB;
        // Exactly one of items 60 and 57 is removed, depending on whether the setting is 0.
        if (getCurrentSetting() == 0)
            buffer = removeValue(buffer, 60);
        if (getCurrentSetting() != 0)
            buffer = removeValue(buffer, 57);
        setMenuItems(buffer);
    }

    private static void clearAndRefresh()
    {
        setMenuItems(null);
        restoreMenu();
    }

    private static void paintPause(Graphics graphics)
    {
        drawPanel(graphics, getTextSlot(59));
        drawBox(graphics, 33, 58, 174, 258);
        drawHeaders(graphics, getTextSlot(32), getTextSlot(27));
    }

    private static void handlePauseKey(int code)
    {
        switch (navigate(code))
        {
        case 38:
            focusedActor = getTextSlot(38);
            cursorX = 65;
            cursorY = 25;
            messageWidth = 26;
            gotoStateQuick(6);
            break;

        case 60:
            bonusTimer2 = 6;
            focusedActor = getTextSlot(60);
            cursorX = 73;
            cursorY = 25;
            messageWidth = 26;
            refreshSoftKeys();
            break;

        case 41:
            bonusTimer2 = 6;
            focusedActor = getTextSlot(0x29);
            cursorX = 68;
            cursorY = 25;
            messageWidth = 26;
            refreshSoftKeys();
            break;

        case 40:
            saveMenu();
            gotoStateQuick(5);
            break;

        case 52:
            saveMenu();
            focusedActor = getTextSlot(52);
            hintBox = getTextSlot(61);
            gotoStateQuick(4);
            break;

        case 57:
            saveMenu();
            gotoStateQuick(15);
            break;

        case 39:
        case 42:
            completed = true;
            muted = false;
            if (DemoMode.isEnabled())
            {
                System.out.println("..resume timer");
                DemoMode.setPaused(false);
            }
            clearAndRefresh();
            // 9 is the value addStepWait checks before counting.
            bonusTimer2 = 9;
            break;
        }
    }

    public static void resumeGame()
    {
        resumeOrLoad();
        bonusTimer2 = 14;
    }

    private static void resumeOrLoad()
    {
        if (DemoMode.isEnabled())
            DemoMode.end();
        else
            setMenuItems(menuBuffer);
    }

    private static void clearPendingAll()
    {
        setMenuItems(null);
    }

    private static void paintTitle(Graphics graphics)
    {
        paintScene(graphics);
        drawFrame(graphics, 25, 10, 190, 25, 255);
        drawText(getTextSlot(76), 0, 120, 22, 3);
        drawBox(graphics, 25, 84, 189, 39);
        drawGround(graphics);
        drawHeaders(graphics, getTextSlot(22), null);
    }

    private static void handleTitleKey(int code)
    {
        switch (navigate(code))
        {
        case 75:
            bonusTimer2 = 6;
            focusedActor = getTextSlot(41);
            cursorX = 77;
            cursorY = 25;
            messageWidth = 26;
            refreshSoftKeys();
            break;

        case 74:
            setScene(levelIndex2);
            break;
        }
    }

    private static void beginStory(int bulletCount)
    {
        GameCanvas3.bulletCount = bulletCount;
        // A story with no steps ends at once without entering state 16.
        if (levelMaps[GameCanvas3.bulletCount].length > 0)
        {
            gotoState(16);
        } else
        {
            endStory();
        }
    }

    private static void loadStory(DataInputStream stream)
        throws IOException
    {
        System.out.println("story init");
        gotoState(0);
        repaintScreen();
        // The story format is a short story count; per story a short step count; per step an int,
        // a short, an int and a boolean.
        levelMaps = new int[stream.readShort()][][];
        for (int i = 0; i < levelMaps.length; i++)
        {
            levelMaps[i] = new int[stream.readShort()][];
            for (int j = 0; j < levelMaps[i].length; j++)
            {
                levelMaps[i][j] = new int[4];
                levelMaps[i][j][0] = stream.readInt();
                levelMaps[i][j][1] = stream.readShort();
                levelMaps[i][j][2] = stream.readInt();
                // The short for field 1 is always read, even when the flag then replaces it with
                // cursorY2, so the stream stays aligned. Field 3 of each step is never read and
                // stays 0.
                if (stream.readBoolean())
                    levelMaps[i][j][1] = cursorY2;
            }

        }

    }

    private static void startStory()
    {
        bombRadius = -1;
        bombDamage = 0;
        System.out.println("story init");
        showStoryStep(0, true);
    }

    private static void releaseBuffers()
    {
        effectList = null;
        lootTable = null;
    }

    private static void tickStory(int value)
    {
        // A step index other than -1 is pending and is shown before any timing advances.
        if (bombDamage != -1)
        {
            showStoryStep(bombDamage, true);
        } else
        if (bombRadius < levelMaps[bulletCount].length)
        {
            pickupRadius += value;
            // cameraOffset is pickupRadius scaled by lootTotal as a 16.16 fixed-point factor. For
            // example, pickupRadius 500 and lootTotal 131072 (2.0) give 1000.
            cameraOffset = (pickupRadius * lootTotal) >> 16;
            // When the step's duration in lootTimer is reached, the next step is shown. Once the
            // index passes the last step, the story ends.
            if (pickupRadius >= lootTimer)
                showStoryStep(bombRadius + 1, false);
        } else
        {
            endStory();
        }
    }

    private static void endStory()
    {
        // Only story 0 has a follow-up; other stories end with no scene change.
        switch (bulletCount)
        {
        case 0:
            resetState();
            setScene(levelIndex2);
            break;
        }
    }
}
