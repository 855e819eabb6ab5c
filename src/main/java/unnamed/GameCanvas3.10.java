package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

//Classe principal do jogo: canvas, laco de execucao e estado global dos modos de gameplay
public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener
{

    public static MIDlet midlet;
    public static GameCanvas3 instance;
    public static long startTime;
    public static long lastTime;
    public static boolean stopped;
    public static boolean[] keyStates = new boolean[21]; //Mapa de teclas pressionadas
    public static int[] recordIds = new int[8];
    public static int[] recordValues = new int[8];
    public static int[] recordFlags = new int[8];
    public static int volumeLevel = 50;
    public static boolean initialized = false;
    public static int[] bonusCounts2 = new int[5];
    public static int[] deltaBuf = new int[3]; //Vetor auxiliar de posicao
    public static int[] enemyY = new int[3]; //Vetor auxiliar de posicao
    public static int[] anchorX = new int[3];
    public static int[] anchorY = new int[3];
    public static short[] shortValues;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static SceneScript sceneScript;
    public static int[] bounds;
    public static Object[] argBuffer;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static int[] tableData;
    public static int stateIndex;
    public static boolean redraw;
    public static int[] rowData;
    public static int rowCount;
    public static boolean loaded;
    public static int[] layerData;
    public static int[] tileData;
    public static int tileCount;
    public static int[] animData;
    public static int animFrame;
    public static int animTimer;
    public static int frameCounter;
    public static final int[] lookupTable;
    public static int menuIndex;
    public static int menuCount;
    public static Unit2[] actors; //Unidades da cena
    public static int[][][] routes; //Trajetos indexados por pathId
    public static Unit2 player;
    public static int gameMode;
    public static boolean bonusActive;
    public static int subMode;
    public static int nextMode;
    public static int difficulty; //Estado do minigame de lancamento
    public static int bonusActor; //Indice da unidade lancada
    public static int score;
    public static int countdown;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static boolean activityPending;
    public static int roundIndex;
    public static int roundCount;
    public static int stageIndex;
    public static int stageCount;
    public static int itemIndex;
    public static int itemCount;
    public static int messageIndex;
    public static int messageTimer;
    public static int aimTimer;
    public static int aimActor;
    public static int aimX;
    public static int aimY;
    public static int attackCooldown;
    public static int savedX;
    public static int savedY;
    public static int pressure; //Forca acumulada do lancamento (ponto fixo 16.16)
    public static int pressureStep; //Variacao da forca por segundo
    public static int anchorActor;
    public static int savedScrollX;
    public static int savedScrollY;
    public static int savedZoom;
    public static int exitDelay;
    public static int[][][] frames;
    public static int[] minimapCells;
    public static int[] minimapSeen;
    public static int bonus;
    public static int combo;
    public static int chestCount; //Angulo atual da mira
    public static int keyCount; //Alcance exibido da mira
    public static int cooldown; //Indice do alvo travado
    public static int ammo;
    public static int bombCount; //Fase da mira: 0 procura, 1 puxa, 2 lanca
    public static int[] bulletXs;
    public static int[] bulletYs;
    public static int bonusCount;
    public static int bossHp;
    public static int fireRate;
    public static boolean hasFired;
    public static int hpCurrent; //Limite superior do angulo da mira
    public static int manaCurrent; //Limite inferior do angulo da mira
    public static int[] candidates;
    public static int candidateCount;
    public static int escortActor;
    public static int itemTimer;
    public static int enemyTimer; //Indice da unidade que mira
    public static int backupActor;
    public static int jumpTimer;
    public static int fallTimer;
    public static int climbTimer;
    public static boolean hasBackup;
    public static int boostTimer;
    public static int dashTimer;
    public static int bonusScore;
    public static int bonusTotal;
    public static int scrollX;
    public static int scrollY;
    public static int zoom;
    public static int[][] clipTable;
    public static MapData mapData;
    public static int[][] missionTable;

    //Mira a unidade selecionada no ponto indicado ou no alvo informado
    private static boolean aimAndFire(int actorref)
    {
        // The timer is rearmed even when no unit is aimed.
        aimTimer = 3000;
        if (aimActor == -1)
        {
            return false;
        }
        Unit2 aimed = actors[aimActor];
        int ihat[] = currentRoute();

        // If a unit is found near the second point of the launched unit's route, the call ends
        // with true and no goal is set.
        if (null != findActor(ihat[0], ihat[1], aimed.stats[2], 8, 3))
        {
            return true;
        }
        aimed.flags |= 4;

        // aimX and aimY are 16.16. The whole-pixel part is shifted by the camera and 10 pixels
        // down, then turned back into 16.16 for the goal.
        int x = ((aimX >> 16) - getCameraOffsetX()) + 0;
        int y = ((aimY >> 16) - getCameraOffsetY()) + 10;

        x = x << 16;
        y = y << 16;
        Unit2.scratchF[0] = x;
        Unit2.scratchF[1] = y;
        if (actorref != -1)
        {
            aimed.assignTarget(actorref);
        }
        else
        {
            aimed.setGoal(Unit2.scratchF);
        }
        aimed.setSelected(true);

        return true;
    }

    /**
     * This is the second point ([1]) of the launched unit's route.
     */
    private static int[] currentRoute()
    {
        return routes[actors[bonusActor].pathId][1];
    }

    private static int computeAccuracy()
    {
        if (attackCooldown == 0)
        {
            return 0;
        }
        // This is a percentage, guarded only against attackCooldown being zero. For example,
        // target 6, attackCooldown 8 and spawnCount 2 give 60.
        return getCurrentMissionTarget() * 100 / (attackCooldown + Unit2.spawnCount);
    }

    private static void startLevel2()
    {
        anchorActor = -1;
        player.setMode(0);
        actors[bonusActor].setSelected(false);
        // Pressure starts at 20.0, midway in its 0 to 40.0 swing, and rises at 80.0 per second.
        pressure = 0x140000;
        pressureStep = 0x500000;
        // retreatActor and resetPlayerActor put the launched unit back at this saved spot.
        savedX = player.pos[0];
        savedY = player.pos[1];
        resetTimers();
        exitDelay = -1;
        setMusicEnabled(false);
        playClip(1);
        bonusActive = true;
        // These are restored when state 5 ends in updateState2.
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        savedZoom = zoom;
    }

    private static void resetPlayerActor()
    {
        Unit2 actor3 = actors[bonusActor];
        // -3 is ~2, so only bit 2 is cleared. The same pattern clears 0x40 with -65 and 0x100 with
        // -257.
        actor3.flags &= -3;
        actor3.setMode(0);
        actor3.pos[0] = savedX;
        actor3.pos[1] = savedY;
        actor3.hitPoints = actor3.stats[4];
        setPhase(0);
    }

    private static void retreatActor()
    {
        Unit2 actor3 = actors[bonusActor];
        actor3.flags &= -3;
        actor3.setMode(0);
        actor3.hitPoints = actor3.stats[4];
        actor3.setSelected(false);
        // With an anchor, both the player and the launched unit move to it. Otherwise the unit
        // returns to the saved spot and the player follows.
        if (anchorActor != -1)
        {
            player.setPosFrom(actors[anchorActor].pos);
            player.syncScreen();
            actors[bonusActor].setPosFrom(actors[anchorActor].pos);
        }
        else
        {
            actor3.pos[0] = savedX;
            actor3.pos[1] = savedY;
            player.setPosFrom(actor3.pos);
        }
        focusOnSprite(bonusActor, 0, 0, -50);
    }

    private static boolean updateState2(int dt)
    {
        switch (difficulty)
        {
            default:
                break;

            case 2:
                // This uses the same 60.0 per second as the base launch speed; reaching zero ends
                // the flight through destroyActor.
                actors[bonusActor].moveSpeed -= (dt * 0x3c0000) >> 10;

                if (actors[bonusActor].moveSpeed <= 0)
                {
                    destroyActor();
                }
                break;

            // dt is in milliseconds and >>10 divides by 1024, close to one second. With the step
            // at 0x500000 (80.0 per second), 100 ms adds 512000, about 7.8. The product fits in an
            // int only while dt stays under 410.
            case 4:
                //A forca oscila entre 0 e 0x280000
                pressure += (pressureStep * dt) >> 10;

                if (pressure > 0x280000)
                {
                    pressure = 0x280000;
                    pressureStep = -pressureStep;
                }

                if (pressure < 0)
                {
                    pressure = 0;
                    pressureStep = -pressureStep;
                }
                break;

            case 5:
                if (player.mode == 11)
                {
                    break;
                }

                // Selects the launched unit on the frame where the player's mode timer would reach
                // zero.
                if (player.modeTimer - dt <= 0)
                {
                    actors[bonusActor].setSelected(true);
                }

                updateTimers(dt);
                if (!steerPlayer(dt))
                {
                    // This is only armed when not already counting, so the 500 ms are not
                    // restarted on every frame after steering ends. startLevel2 leaves it at -1.
                    if (exitDelay <= 0)
                    {
                        exitDelay = 500;
                    }
                }

                if (exitDelay > 0)
                {
                    exitDelay -= dt;
                    // On expiry the minigame returns to state 1 and the scroll and zoom saved by
                    // startLevel2 come back.
                    if (exitDelay <= 0)
                    {
                        difficulty = 1;
                        retreatActor();
                        scrollX = savedScrollX;
                        scrollY = savedScrollY;
                        zoom = savedZoom;
                        exitDelay = 0;
                    }
                }
                break;
        }
        return false;
    }

    private static boolean handleBackKey(int type)
    {
        // Only event type 4 is handled; every other type is returned as false.
        if (type != 4)
        {
            return false;
        }

        // State 1 waits. Type 4 here moves it to 4, where pressure swings. A second type 4
        // launches and moves it to 5, where the unit is steered. Both changes need player mode 0
        // or 12, but the sound and timer reset in state 1 run regardless.
        switch (difficulty)
        {
            case 1:
                {
                    if (player.mode == 0 || player.mode == 12)
                    {
                        difficulty = 4;
                    }
                    resetTimers();
                    playClip(2);
                    return true;
                }

            case 4:
                if (player.mode == 0 || player.mode == 12)
                {
                    player.pushMode(11);
                    launchActor();
                    actors[bonusActor].setSelected(false);
                    difficulty = 5;
                }
                return true;
        }
        return false;
    }

    private static void paintState2(Graphics g)
    {
        switch (difficulty)
        {
            case 4:
                paintHud(g);
                break;

            case 5:
                drawCounter(g, null);
                break;

            case 1:
                drawSprite(g, 851, 120, 0xa9);
                break;

            default:
                break;
        }
    }

    //Desenha a barra de forca com o marcador na altura correspondente
    private static void paintHud(Graphics g)
    {
        short sprite = getSpriteHeight(821);
        short top = getSpriteHeight(822);
        // Bar height in pixels is proportional to pressure over its 0x280000 maximum. Half
        // pressure on a 60-pixel sprite gives 30.
        int height = (pressure * sprite) / 0x280000;
        int arrowHeight = top >> 1;
        drawClipped(g, 228, 273, 225, 243 - height + sprite, 7, sprite, 820, 821);
        drawSprite(g, 822, 228, 243 - height + sprite - arrowHeight);
    }

    private static void launchActor()
    {
        Unit2 actor3;
        if (anchorActor != -1)
        {
            actor3 = actors[anchorActor];
        }
        else
        {
            actor3 = null;
        }

        Unit2 actor2 = actors[bonusActor];
        if (actor3 != null)
        {
            player.attachTo(actor3);
        }
        player.setAngle(actor2.pos[3]);
        actor2.attachTo(player);
        //Gira pi/8 para posicionar a unidade ao lado do jogador
        actor2.pos[3] += 0x6488;
        // Places the unit 20.0 units (0x140000) from the player, then restores the angle so only
        // the position carries the offset.
        setFromAngle(deltaBuf, actor2.pos[3], 0x140000);
        addVec2(actor2.pos, deltaBuf, player.pos);
        actor2.pos[3] -= 0x6488;
        actor2.syncScreen();
        actors[bonusActor].resetTarget();
        // Launch speed is 60.0 plus the charged pressure, so it runs from 60.0 to 100.0. State 2
        // takes off 60.0 per second, so the unit stops after roughly one to one and two-thirds
        // seconds.
        actor2.moveSpeed = 0x3c0000 + pressure;
        focusOnSprite(bonusActor, 140, 0, -50);
    }

    private static boolean steerPlayer(int dt)
    {
        Unit2 actor2 = actors[bonusActor];
        // Returning false ends steering, and updateState2 then starts the 500 ms exit delay.
        if (0 != (actor2.flags & 1))
        {
            return false;
        }
        if (2 == actor2.mode)
        {
            return false;
        }
        if (!Unit2.isActiveRound())
        {
            return true;
        }
        int limit = (0x280000 * dt) >> 10;
        copyVec2(deltaBuf, actor2.pos);
        //Com |sen| abaixo de sen(45 graus) as teclas movem no eixo vertical
        if (Math.abs(sinFixed(actor2.pos[3])) < 46340)
        {
            if (keyStates[0])
            {
                deltaBuf[1] -= limit;
            }
            else if (keyStates[2])
            {
                deltaBuf[1] += limit;
            }
        }
        else
        if (keyStates[3])
        {
            deltaBuf[0] -= limit;
        }
        else
        if (keyStates[1])
        {
            deltaBuf[0] += limit;
        }
        if (actor2.pos[0] == deltaBuf[0] && actor2.pos[1] == deltaBuf[1])
        {
            return true;
        }
        subVec2(enemyY, deltaBuf, player.pos);
        // The step is rejected when the direction from the player to the new spot is more than
        // 0x6488 off the player's facing. The unit keeps its place and steering goes on.
        if (Math.abs(angleDiff(Math.abs(vecAngle(enemyY)), player.pos[3])) > 0x6488)
        {
            return true;
        } else
        {
            copyVec2(actor2.pos, deltaBuf);
            actor2.syncScreen();
            return true;
        }
    }

    private static void enterState(boolean flag)
    {
        if (flag)
        {
            difficulty = 2;
        }
        else
        {
            difficulty = 1;
            destroyActor();
            retreatActor();
        }
    }

    private static void destroyActor()
    {
        actors[bonusActor].moveSpeed = 0;
        actors[bonusActor].setMode(0);
        // Scene event 6 is raised only while the unit's flag 2 is clear.
        if ((actors[bonusActor].flags & 2) == 0)
        {
            onSceneEvent(6, bonusActor, 0);
        }
    }

    //Prepara os tipos de unidade, índices e contadores exibidos para a fase secundária
    private static void initBattle()
    {
        hasBackup = false;
        bonusScore = 0;
        bonusTotal = 0;
        pickWingmen(); //Seleciona as unidades dos tipos 65 e 35 e a unidade que mira
        collectCandidates(); //Guarda ate 12 unidades do tipo 8 ainda indisponiveis
        // spawnParticle spreads offsets across combo*distance, centred on zero. Since combo is
        // twice tan(0x323d), particles stay within plus or minus tan(0x323d) times their range.
        combo = tanFixed(0x323d) << 1;
        keyCount = 0x960000;
        cooldown = -1;
        bombCount = 0;
        bossHp = 0x780000;
        fireRate = 0xa00000;
        hasFired = false;
        ammo = -1;
        int shipRoute[][] = routes[actors[enemyTimer].pathId];
        // The initial aim follows the first segment of the aiming unit's route. The limits below
        // allow 0x1d999 above and 0x10000 below that heading.
        chestCount = atan2Fixed(shipRoute[1][0] - shipRoute[0][0], shipRoute[1][1] - shipRoute[0][1]);
        hpCurrent = chestCount + 0x1d999;
        manaCurrent = chestCount - 0x10000;
        boostTimer = 0;
        // Exactly 25 particles are used, so minimapCells and minimapSeen need at least that many
        // entries.
        for (int i = 0; i < 25; i++)
        {
            spawnParticle(i);
        }

        buildQueue(); //Monta a fila com as unidades de orderCode 3 cujo level coincide com o das unidades escolhidas
        switchEscort();
        resetTimers();
        setPhase(1);
        setWaiting(true);
    }

    private static void pickWingmen()
    {
        jumpTimer = -1;
        fallTimer = -1;
        backupActor = -1;
        Unit2 actor3;
        if ((actor3 = findObjectByType(65)) != null)
        {
            actor3.setSelected(true);
            jumpTimer = actor3.uid;
        }
        Unit2 actor2;
        if ((actor2 = findObjectByType(65)) != null)
        {
            actor2.setSelected(true);
            fallTimer = actor2.uid;
        }
        if (jumpTimer == -1)
        {
            Unit2 actor1 = findObjectByType(35);
            actor1.setSelected(true);
            backupActor = actor1.uid;
        }
        if (backupActor != -1)
        {
            // hasBackup is true only when the type 35 unit has level 0.
            hasBackup = actors[backupActor].level == 0;
        }
        else
        {
            hasBackup = false;
        }
        Unit2 actor;
        if ((actor = findObjectByType(41)) != null)
        {
            escortActor = actor.uid;
            // The escort comes back 10 to 20 s later.
            dashTimer = 10000 + randomBelow(10000);
        }
        else
        {
            escortActor = -1;
        }
        enemyTimer = findNearestObject(12, player.uid).uid;
        actors[enemyTimer].flags |= 0x40;
        actors[enemyTimer].setMode(0);
    }

    private static void buildQueue()
    {
        int count = 0;
        // Queue entries are units with nonzero level and orderCode 3 whose level matches a chosen
        // unit.
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i].level == 0 || actors[i].orderCode != 3)
            {
                continue;
            }
            if (fallTimer != -1 && actors[fallTimer].level == actors[i].level)
            {
                count++;
            }
            if (jumpTimer != -1 && actors[jumpTimer].level == actors[i].level)
            {
                count++;
            }
            if (backupActor != -1 && actors[backupActor].level == actors[i].level)
            {
                count++;
            }
        }

        // In the counting pass an actor adds one for each chosen unit of the same level. The
        // filling pass stores it once, so slots it does not reach keep -1.
        bulletXs = new int[count];
        for (int i = 0; i < bulletXs.length; i++)
        {
            bulletXs[i] = -1;
        }
        int slot = 0;
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i].level == 0 || actors[i].orderCode != 3)
            {
                continue;
            }
            if (fallTimer != -1 && actors[fallTimer].level == actors[i].level)
            {
                bulletXs[slot++] = actors[i].uid;
            }
            else
            if (jumpTimer != -1 && actors[jumpTimer].level == actors[i].level)
            {
                bulletXs[slot++] = actors[i].uid;
            }
            else
            if (backupActor != -1 && actors[backupActor].level == actors[i].level)
            {
                bulletXs[slot++] = actors[i].uid;
            }
        }

    }

    private static void collectCandidates()
    {
        candidateCount = 0;
        for (int i = 0; i < actors.length; i++)
        {
            Unit2 actor1;
            if ((actor1 = actors[i]).kind != 8 || actor1.orderCode == 40 || actor1.isAvailable())
            {
                continue;
            }
            // There are at most 12 entries, so candidates needs room for that many.
            candidates[candidateCount++] = actor1.uid;
            if (candidateCount >= 12)
            {
                return;
            }
        }

    }

    private static void endBattle()
    {
        actors[enemyTimer].flags &= -65;
        setLevel(getProgressPercent());
        setBonus(bonusTotal);
        setWaiting(false);
        stopCountdown();
    }

    private static boolean updateBattle(int dt)
    {
        updateTimers(dt);
        // With a backup, new units are sent on the 3000 ms timer set by switchEscort. Otherwise a
        // new one is sent once the last thrown unit raises flag 1.
        if (hasBackup)
        {
            climbTimer -= dt;
            if (climbTimer < 0)
            {
                switchEscort();
            }
        }
        else if (ammo != -1 && (actors[ammo].flags & 1) != 0)
        {
            switchEscort();
        }

        bonusScore += dt;
        // bonusScore cycles through 0 to 1000 ms.
        if (bonusScore > 1000)
        {
            bonusScore = 0;
        }

        // Thanks to short-circuit evaluation, dashTimer only counts down while the escort exists
        // and is unavailable.
        if (escortActor != -1 && !actors[escortActor].isAvailable() && (dashTimer -= dt) <= 0)
        {
            respawnEscort();
        }

        if (boostTimer > 0)
        {
            boostTimer -= dt;
        }

        switch (bombCount)
        {
            case 0:
                steerTurret(dt);
                break;

            case 1:
                updateShot(dt);
                break;

            case 2:
                updateLock(dt);
                break;
        }

        // From here on dt is a distance at 60.0 units per second in 16.16. For 100 ms,
        // 0x3c0000*100>>10 is 384000, about 5.9 units.
        dt = (0x3c0000 * dt) >> 10;

        for (int i = 0; i < 25; i++)
        {
            minimapCells[i] -= dt;
            if (minimapCells[i] > 0xa0000)
            {
                // The sideways offset shrinks by the same fraction dt/distance as the range, so
                // each particle drifts along its ray toward the apex. The branch condition keeps
                // the divisor above 0xa0000, so it is never zero.
                minimapSeen[i] = fixedMul(minimapSeen[i], 0x10000 - fixedDiv(dt, minimapCells[i]));
            }
            else
            {
                spawnParticle(i);
            }
        }
        return false;
    }

    private static void paintBattle(Graphics g)
    {
        if (-1 == enemyTimer)
        {
            return;
        }

        // The forward axis (cos, sin) and the perpendicular axis (-sin, cos) turn each particle's
        // range and offset into screen coordinates.
        deltaBuf[0] = cosFixed(chestCount);
        deltaBuf[1] = sinFixed(chestCount);
        enemyY[0] = -sinFixed(chestCount);
        enemyY[1] = cosFixed(chestCount);
        int shipRoute[][] = routes[actors[enemyTimer].pathId];

        g.setColor(boostTimer > 0 ? 0xff0000 : 0xffffff);
        // The origin is the end of the aiming route; index 2 is height, which is subtracted from
        // y.
        g.translate(getCameraOffsetX() + (shipRoute[shipRoute.length - 1][0] >> 16),
                    getCameraOffsetY() + ((shipRoute[shipRoute.length - 1][1] - shipRoute[shipRoute.length - 1][2]) >> 16));
        for (int i = 0; i < 25; i++)
        {
            if (minimapCells[i] > keyCount)
            {
                continue;
            }
            int x = fixedToInt(fixedMul(deltaBuf[0], minimapCells[i]) + fixedMul(enemyY[0], minimapSeen[i]));
            int y = fixedToInt(fixedMul(deltaBuf[1], minimapCells[i]) + fixedMul(enemyY[1], minimapSeen[i]));
            g.drawLine(x, y - 1, x, y + 1);
            g.drawLine(x - 1, y, x + 1, y);
        }

        // Resets the translation to zero, whatever it was before.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (2 == bombCount)
        {
            g.translate(getCameraOffsetX(), getCameraOffsetY());
            if (hasFired)
            {
                g.setColor(0xff0000);
            }
            else
            {
                g.setColor(65280);
            }
            drawRoute(g, frames[bonus]);
            g.translate(-getCameraOffsetX(), -getCameraOffsetY());
        }
        if (enemyTimer != -1)
        {
            // Flag 0x40 is dropped only for this paint. The camera shift applies to this call
            // alone, syncScreen recomputes the screen position, and the flag is set back.
            actors[enemyTimer].flags &= -65;
            actors[enemyTimer].screenX += getCameraOffsetX();
            actors[enemyTimer].screenY += getCameraOffsetY();
            actors[enemyTimer].paint(g);
            actors[enemyTimer].syncScreen();
            actors[enemyTimer].flags |= 0x40;
        }
        drawCounter(g, null);
    }

    private static boolean handleFireKey(int type)
    {
        if (4 != type)
        {
            return false;
        }
        switch (bombCount)
        {
            case 0:
                if (-1 == cooldown)
                {
                    return true;
                }
                // The pull starts from the target's current position, and bonusCount measures how
                // far it has come.
                copyVec3(bulletYs, actors[cooldown].pos);
                bonusCount = 0;
                actors[cooldown].setGrabbed(true);
                actors[cooldown].flags &= -257;
                bombCount = 1;
                return true;

            case 2:
                launchShot();
                return true;
        }
        return false;
    }

    private static void launchShot()
    {
        // This counts throws; endBattle passes the total to setBonus.
        bonusTotal++;
        actors[cooldown].setAngle(chestCount);
        actors[cooldown].setMode(3);
        actors[cooldown].pos[2] = 10;
        actors[cooldown].flags &= -257;
        actors[cooldown].moveSpeed = actors[cooldown].stats[6];
        actors[cooldown].setPath(frames[bonus]);
        actors[cooldown].counter = 0;
        // ammo keeps the last thrown unit.
        ammo = cooldown;
        bombCount = 0;
        keyCount = 0x960000;
        cooldown = -1;
        hasFired = false;
        actors[enemyTimer].pushMode(5);
        countdown = 0;
        // This cycles through frames 0 to 3, so frames needs at least 4 entries.
        bonus = (bonus + 1) % 4;
    }

    private static void spawnParticle(int index)
    {
        int distance = randomBelow(0x960000);
        int maxDrift = fixedMul(combo, distance);
        minimapCells[index] = distance;
        minimapSeen[index] = randomBelow(maxDrift) - (maxDrift >> 1);
    }

    //Procura a primeira unidade dentro do alcance e do cone da mira
    private static void findTarget()
    {
        int lastTarget = cooldown;
        cooldown = -1;
        int route[][] = routes[actors[enemyTimer].pathId];
        for (int i = 0; i < actors.length; i++)
        {
            // A target must be available, have flag 2 clear and be within 150.0 of the aiming
            // unit. It must also be either kind 8 in mode 0 or 1, or kind 2 while the boost timer
            // runs. The first match in actor order wins, not the nearest.
            if (!actors[i].isAvailable() ||
                actors[i].kind == 8 &&
                actors[i].mode != 0 &&
                actors[i].mode != 1 ||
                actors[i].kind != 8 &&
                actors[i].kind != 2 ||
                (actors[i].flags & 2) != 0 ||
                actors[i].kind == 2 &&
                boostTimer <= 0 ||
                actors[enemyTimer].distanceToUnit(actors[i]) > 0x960000)
            {
                continue;
            }
            subVec2(deltaBuf, actors[i].pos, route[route.length - 1]);
            int angle = vecAngle(deltaBuf);
            // The cone half-width is 25722, slightly narrower than 0x6488.
            if (Math.abs(angleDiff(angle, chestCount)) <= 25722)
            {
                cooldown = i;
                break;
            }
        }

        // For an unchanged target, only its mode 1 mark is renewed and the stored screen position
        // is kept. Kind 2 units never have their mode changed here.
        if (cooldown == lastTarget)
        {
            if (cooldown != -1 && actors[cooldown].kind != 2)
            {
                actors[cooldown].setMode(1);
            }
            return;
        }
        if (-1 != lastTarget && actors[lastTarget].kind != 2)
        {
            actors[lastTarget].setMode(0);
        }
        if (-1 != cooldown)
        {
            if (actors[cooldown].kind != 2)
            {
                actors[cooldown].setMode(1);
            }
            // The target's screen position is kept in 16.16 and set only when the lock changes.
            bossHp = getCameraOffsetX() + (actors[cooldown].pos[0] >> 16);
            fireRate = getCameraOffsetY() + ((actors[cooldown].pos[1] - actors[cooldown].pos[2]) >> 16);
            bossHp <<= 16;
            fireRate <<= 16;
        }
    }

    private static void steerTurret(int dt)
    {
        if (keyStates[1])
        {
            // The turn rate is 0xc8f5 per second, clamped to the limits set in initBattle. For
            // non-negative dt, the unsigned shift gives the same result as the signed one in
            // updateLock.
            chestCount = Math.min(hpCurrent, chestCount + (0xc8f5 * dt >>> 10));
        }
        else
        if (keyStates[3])
        {
            chestCount = Math.max(manaCurrent, chestCount - (0xc8f5 * dt >>> 10));
        }
        findTarget();
        if (-1 != cooldown)
        {
            // The lock sound plays on every frame a target is held, not only when the lock
            // changes.
            playClip(27);
        }
        actors[enemyTimer].setAngle(chestCount);
    }

    //Puxa o alvo travado ate a unidade que mira
    private static void updateShot(int dt)
    {
        int shipRoute[][] = routes[actors[enemyTimer].pathId];
        Unit2 actor3;
        (actor3 = actors[cooldown]).faceTowards(shipRoute[shipRoute.length - 1]);
        int distance = approxDistance(actor3.pos, actors[enemyTimer].pos);
        dt = (actors[enemyTimer].stats[6] * dt) >> 10;
        // Kind 2 targets are pulled twice as fast.
        bonusCount += actor3.kind != 2 ? dt : dt << 1;

        // On arrival, kind 2 takes damage equal to its hit points. orderCode 40 grants a boost for
        // stats[5] ms, which makes kind 2 targetable. Anything else moves to phase 2 for throwing.
        if (bonusCount >= distance)
        {
            planRoute();
            bonusCount = distance;
            bombCount = 2;
            actors[enemyTimer].pushMode(7);
            if (actor3.kind == 2)
            {
                actor3.takeDamage(actor3.hitPoints);
                addEffect(0, actor3.pos, null);
                bonusCount = 0;
                bombCount = 0;
                keyCount = 0x960000;
                return;
            }
            if (actor3.orderCode == 40)
            {
                actor3.setSelected(false);
                bombCount = 0;
                boostTimer = actor3.stats[5];
                keyCount = 0x960000;
                startCountdown(boostTimer);
                playClip(30);
                return;
            }
            playClip(28);
        }
        lerpVec2(actor3.pos, bulletYs, shipRoute[shipRoute.length - 1], 0, distance, bonusCount);
        actor3.syncScreen();
        int tileType = getLayerTile(actor3.tilePos[0], actor3.tilePos[1]);
        // Tiles 1 and 5 end the pull at once by setting progress to the full distance. A kind 8
        // unit on tile 5 is lost and a new one is sent.
        if ((actor3.kind == 2 || actor3.kind == 8) && (tileType == 1 || tileType == 5))
        {
            bonusCount = distance;
        }

        if (actor3.kind == 8 && tileType == 5)
        {
            addEffect(0, actor3.pos, null);
            actor3.setSelected(false);
            bonusCount = 0;
            bombCount = 0;
            keyCount = 0x960000;
            planRoute();
            switchEscort();
            return;
        }

        // This limits drawn particles to the remaining distance, capped at the 150.0 range.
        keyCount = Math.min(0x960000, actor3.distanceToPoint(shipRoute[shipRoute.length - 1]));
    }

    private static void updateLock(int dt)
    {
        if (keyStates[1])
        {
            chestCount = Math.min(hpCurrent, chestCount + ((0xc8f5 * dt) >> 10));
        }
        else
        if (keyStates[3])
        {
            chestCount = Math.max(manaCurrent, chestCount - ((0xc8f5 * dt) >> 10));
        }
        actors[enemyTimer].setAngle(chestCount);
        planRoute();
    }

    private static int pickNextRoute()
    {
        int keylevel = -1;
        if (fallTimer != -1)
        {
            // With two picked type 65 units, one is chosen by coin flip and put in mode 2. The
            // backup unit is only a fallback and gets no mode change.
            if (randomBelow(2) == 1)
            {
                keylevel = fallTimer;
            }
            else
            {
                keylevel = jumpTimer;
            }
        }
        else
        if (jumpTimer != -1)
        {
            keylevel = jumpTimer;
        }
        if (keylevel != -1)
        {
            actors[keylevel].pushMode(2);
        }
        else
        {
            keylevel = backupActor;
        }
        // Scans the queue from a random start, wrapping round, for a route of the same level. If
        // none is found, the chosen unit's own path is used.
        int index = randomBelow(bulletXs.length);
        int level = actors[keylevel].level;
        int route = -1;
        for (int i = 0; i < bulletXs.length; i++)
        {
            if (actors[bulletXs[index]].level == level)
            {
                route = bulletXs[index];
                break;
            }
            index++;
            index %= bulletXs.length;
        }

        if (route != -1)
        {
            return actors[route].pathId;
        }
        else
        {
            return actors[keylevel].pathId;
        }
    }

    private static void switchEscort()
    {
        ammo = -1;
        // Starts at a random candidate and wraps round, taking the first one not yet available. If
        // all are available, nothing is sent and ammo stays -1.
        int candidate = randomBelow(candidateCount);
        int i;
        for (i = 0; i < candidateCount && actors[candidates[candidate]].isAvailable(); i++)
        {
            candidate++;
            candidate %= candidateCount;
        }

        if (i == candidateCount)
        {
            return;
        }
        itemTimer = candidates[candidate];
        Unit2 slot = actors[itemTimer];
        int originalPath = slot.pathId;
        // The path is swapped only for followPath and then restored, so the unit keeps its own
        // pathId. It starts at the first point of the new path.
        slot.pathId = pickNextRoute();
        slot.followPath();
        slot.pathId = originalPath;
        slot.setPosFrom(slot.path[0]);
        slot.syncScreen();
        slot.flags &= -3;
        slot.setMode(0);
        if (hasBackup)
        {
            // With a backup, the unit gets a slow 15.0 speed and a 3000 ms timer. Otherwise it
            // moves at the aiming unit's stats[6] speed.
            slot.moveSpeed = 0xf0000;
            climbTimer = 3000;
        }
        else
        {
            slot.moveSpeed = actors[enemyTimer].stats[6];
        }
        slot.flags |= 0x100;
        slot.setSelected(true);
    }

    private static void respawnEscort()
    {
        dashTimer = 10000 + randomBelow(10000);
        // The timer is rearmed to 10 to 20 s even when nothing resumes.
        if (escortActor == -1 || !activityPending)
        {
            return;
        }
        actors[escortActor].resumePath();
        playClip(29);
    }
}
