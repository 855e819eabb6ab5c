package unnamed;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends BaseInputCanvas implements Runnable, Constants {
   private static final int DAMAGE_VS_DRAGON = 10000;
   private static final int DEFEAT_FADE_FRAMES = 1500;
   private static final int ALERT_DURATION_MS = 2000;
   private static final int ALERT_EXPIRY_MS = 1000;
   private static final int BAR_MAX_LENGTH = 900;
   private static final int BAR_MAX_PERCENT = 100;
   private static final int BAR_ANIM_DIVISOR = 100;
   private static final int WORLD_OFFSET_X = 120;
   private static final int WORLD_OFFSET_Y = 160;

   public Graphics graphics;
   public boolean running;
   public Archive archive;
   public String message;
   public InputStream resourceStream;
   public String[] strings = new String[297];
   public Vector sprites;
   public Vector effects;
   public Font buttonDown;
   public Font buttonSelect;
   public Font buttonBack;
   public Font buttonStart;
   public boolean chaseActive;
   public int frameCount2;
   public boolean exitRequested;
   public boolean dirty;
   public AudioController audioController;
   public int state;
   public int frameCounter;
   public int mode;
   public int level;
   public int frameCount3;
   public int coins;
   public int frameCount4;
   public int bestStreak;
   public int counter;
   public SpriteSheet tileSheet;
   public Sprite2[] dartSprites = new Sprite2[10];
   public Sprite2[] barsLeft = new Sprite2[10];
   public Sprite2[] barsRight = new Sprite2[10];
   public Sprite2[] barsShadow = new Sprite2[10];
   public Sprite2 defaultSprite;
   public Sprite2 hudLayer;
   public long currentTime;
   public long alertUntil;
   public long chaseUntil;
   public long freezeUntil;
   public long spawnUntil;
   public long stealthUntil;
   public long rushUntil;
   public long hideUntil;
   public int frameIndex;
   public Point camera;
   public Unit player;
   public Unit nearestEnemy;
   public Unit nearestAny;
   public Unit activeSprite;
   public int spawnLimit;
   public int mapHeight;
   public int mapWidth;
   public int[][] damageTable;
   public long bonusPoints;

   private void initLayers() {
      tileSheet = new SpriteSheet(2, 93);
      defaultSprite = new Sprite2(tileSheet);
      updateLoading();
      SpriteSheet hudSheet = new SpriteSheet(2, 93, readPalette(26));
      hudLayer = new Sprite2(hudSheet);
      updateLoading();
   }

   public final void updateGame() {
      System.currentTimeMillis();
      int bestDist = 55;
      int bestAnyDist = Integer.MAX_VALUE;
      nearestEnemy = null;
      nearestAny = null;

      if (mode == 1) {

         // savedSize being nonzero marks active stealth. Clearing it makes the restore run once.
         if (stealthUntil < currentTime && player.savedSize != 0) {
            audioController.queueRelease(11);
            player.size = player.savedSize;
            player.savedSize = 0;
            player.updateArmOffsets();
            player.timers[11] = DEFEAT_FADE_FRAMES + currentTime;
            player.arenaFlag2 = 1;
         }

         if (spawnUntil > currentTime) {
            frameIndex = (frameIndex + 1) % 4;
         }

         // Mode 1 ends once the chase is on and the alert window has passed.
         if (chaseActive && alertUntil < currentTime) {
            state = 10;
            return;
         }
      } else if (mode == 0 && state == 5) {
         if ((player.flags & 0x400) != 0) {
            bestDist += 30;
         } else if ((player.flags & 0x200) != 0) {
            bestDist += 20;
         } else if ((player.flags & 0x100) != 0) {
            bestDist += 10;
         }
         // The search radius is squared so it can be compared with dx*dx+dy*dy without a square
         // root. Only the highest flag adds to it: with 0x200 set, 55 becomes 75 and then 5625.
         bestDist *= bestDist;

         if (chaseUntil > currentTime) {
            player.hasDesiredAngle = false;
            if (player.target != null && !player.target.removable) {
               int angle = angleBetween(player.position, player.target.position);
               int angleDiff;
               // a zero angle is compared as a full turn
               if (Math.abs(angleDiff = player.targetAngle - (angle == 0 ? 256 : angle)) <= player.turnSpeed) {
                  player.targetAngle = angle;
               } else if ((angleDiff & 0xff) < 128) {
                  player.targetAngle -= player.turnSpeed;
               } else {
                  player.targetAngle += player.turnSpeed;
               }
            }
            // This keeps the angle in 0..255 after the step above.
            player.targetAngle &= 0xFF;

            player.angle = player.targetAngle;

            if (frameCount4 > 0 && dirty) {
               chaseUntil = 0L;
               player.target = null;
               player.speed = Math.min(player.speed, player.maxSpeed);
            }
         } else {
            chaseUntil = 0L;
            player.target = null;
         }

         // Reaching the level limit puts the player at full speed. It also creates one kind-50
         // unit at the player's position, guarded by chaseActive. A non-aggressive player ends the
         // round here.
         if (frameCount3 >= Constants.levelLimits[level]) {
            player.speed = player.maxSpeed;

            if (!chaseActive) {
               chaseActive = true;
               activeSprite = new Unit(this, 50, 0, 0);
               activeSprite.position = player.position.copy();
            }

            placeSprite(player);

            if (!player.aggressive) {
               state = 10;
               return;
            }
         }

         if (barsLeft[player.character] != null || barsRight[player.character] != null) {
            // The bar is shorter the closer speed is to maxSpeed. maxSpeed must be nonzero. The
            // percent is capped at 100, and each percent is worth 9. Speed 3 of 6 gives 50%, so
            // the target is 900 - 450 = 450; full speed gives 0.
            int barTarget = BAR_MAX_LENGTH
                  - Math.min(BAR_MAX_PERCENT, player.speed * BAR_MAX_PERCENT / player.maxSpeed) * (BAR_MAX_LENGTH / BAR_MAX_PERCENT);
            if (barsLeft[player.character] != null && barsLeft[player.character].barLength != barTarget) {
               // Each frame the bar moves one hundredth of its remaining gap, worked out in fixed
               // point.
               barsLeft[player.character].barLength += fromFixed(toFixed(barTarget - barsLeft[player.character].barLength) / BAR_ANIM_DIVISOR);
            }
            if (barsRight[player.character] != null && barsRight[player.character].barLength != barTarget) {
               barsRight[player.character].barLength += fromFixed(toFixed(barTarget - barsRight[player.character].barLength) / BAR_ANIM_DIVISOR);
               // The shadow copies the right bar, so barsShadow must be set wherever barsRight is
               // set.
               barsShadow[player.character].barLength = barsRight[player.character].barLength;
            }
         }

         if (dartSprites[player.character] != null
               && (player.flags & 4) != 0
               && player.actionTime < currentTime
               && dartSprites[player.character].dartPhase == 0) {
            dartSprites[player.character].dartPhase = 3;
            dartSprites[player.character].dartTime = currentTime;
         }

         // A timer of 0 means disarmed. It is cleared after its sound is queued so the release
         // fires once.
         if (player.timers[3] < currentTime && player.timers[3] != 0L) {
            audioController.queueRelease(17);
            player.timers[3] = 0L;
         }

         if (player.timers[2] < currentTime && player.timers[2] != 0L) {
            try {
               // This blocks the calling thread for 60 ms before the release is queued.
               // Interruption is ignored.
               Thread.sleep(60L);
            } catch (Exception err) {
            }
            audioController.queueRelease(15);
            player.timers[2] = 0L;
         }

         if (player.timers[0] < currentTime && player.timers[0] != 0L) {
            audioController.queueRelease(18);
            player.timers[0] = 0L;
         }
      }

      // The camera position is wrapped onto the map. Java's % keeps the sign of the dividend, so a
      // negative result is shifted up by one map size: -30 with mapWidth 1000 becomes 970.
      int px = fromFixed(camera.x * 2 >> 1) % mapWidth;
      int py = fromFixed(camera.y * 2 >> 1) % mapHeight;
      if (px < 0) {
         px += mapWidth;
      }
      if (py < 0) {
         py += mapHeight;
      }

      // checkTiles is given the point 120 to the left of and 160 above the wrapped camera
      // position.
      int cx = px - WORLD_OFFSET_X;
      int cy = py - WORLD_OFFSET_Y;

      // spriteCount is read once. Each removal decrements both i and the count, so the element
      // that moves into slot i is still visited. Units appended during this pass are left for the
      // second loop.
      int spriteCount = sprites.size();
      for (int i = 0; i < spriteCount; ++i) {
         Unit sprite;
         sprite = (Unit) sprites.elementAt(i);

         if (sprite.target != null && sprite.target.removable) {
            sprite.target = null;
         }

         if (sprite.removable) {
            // Behavior 18 is not dropped from the list. With flag 0x1000 it is reset in place;
            // without it, removing it ends the round.
            if (sprite.behavior != 18) {
               if (mode == 0) {
                  if (sprite.behavior == 13) {
                     // Setting the count to the limit makes the chase start on the next frame.
                     // Behavior 14 instead adds one eighteenth of the limit: a limit of 90 adds 5.
                     frameCount3 = Constants.levelLimits[level];
                  } else if (sprite.behavior == 14) {
                     frameCount3 += Constants.levelLimits[level] / 18;

                     // A removed behavior 14 unit must have an owner. The owner is revived, aimed
                     // at the player and made faster.
                     Unit owner = sprite.owner;
                     owner.companion = null;
                     // aimAngle is read where a behavior 13 unit is hit. While it is positive,
                     // that contact changes who attacks.
                     owner.aimAngle--;

                     if (sprite.health <= 0) {
                        owner.health = owner.maxHealth;
                     }

                     owner.active = true;
                     owner.actionTime = currentTime + 3000L;
                     owner.target = player;
                     owner.targetDistance = 0;
                     owner.maxSpeed += 2;
                     owner.turnSpeed++;
                     sprite.spawnRing(4, -1);
                  }
               }

               sprites.removeElementAt(i--);
               --spriteCount;

               // activeSprite must be reassigned before the respawn below reads
               // activeSprite.position.
               if (sprite.equals(activeSprite)) {
                  selectLast();
               }

               // respawning units come back at a random spot
               if ((sprite.flags & 0x1000) != 0) {
                  Unit spawned = new Unit(this, sprite.kind, randomBelow(mapWidth), randomBelow(mapHeight));
                  spawned.targetAngle = spawned.angle = randomBelow(256);
                  spawned.speed = spawned.maxSpeed;
                  sprites.addElement(spawned);
                  placeSprite(spawned);

                  if (spawned.aggressive) {
                     // An aggressive respawn is pushed half a map size from the active unit along
                     // the angle between them, then placed again.
                     int angle = angleBetween(activeSprite.position, spawned.position);

                     spawned.position.x += (mapWidth >> 1) * sin(angle);
                     spawned.position.y += (mapHeight >> 1) * cos(angle);

                     placeSprite(spawned);
                  }

                  // All trail points start at the new position.
                  if (spawned.trail != null) {
                     for (int k = 0; k < spawned.trail.length; ++k) {
                        spawned.trail[k].x = spawned.position.x;
                        spawned.trail[k].y = spawned.position.y;
                     }
                  }
               }
            } else if ((sprite.flags & 0x1000) != 0) {
               sprite.removable = false;
               sprite.targetAngle = sprite.angle = randomBelow(256);
               sprite.position.x = randomBelow(mapWidth);
               sprite.position.y = randomBelow(mapHeight);
               placeSprite(sprite);
            } else {
               sprites.removeElementAt(i--);
               --spriteCount;

               if (sprite.equals(activeSprite)) {
                  selectLast();
               }

               state = 10;
               chaseActive = true;
            }
         } else {
            sprite.fleeing = false;
            if (mode == 0 && sprite.behavior != 0) {
               if ((sprite.flags & 0x2000) == 0) {
                  int dx = fromFixed(sprite.position.x - player.position.x);
                  int dy = fromFixed(sprite.position.y - player.position.y);
                  int distSq = dx * dx + dy * dy;

                  // Only units smaller than the player count, and only while frameCount2 is below
                  // 64. nearestEnemy must lie inside the squared radius; nearestAny has no limit.
                  if (frameCount2 < 64
                        && sprite.size < player.size) {
                     if (distSq < bestDist) {
                        bestDist = distSq;
                        nearestEnemy = sprite;
                     }

                     if (distSq < bestAnyDist) {
                        bestAnyDist = distSq;
                        nearestAny = sprite;
                     }
                  }
               }

               if (chaseActive && sprite.behavior == 12 && sprite.owner != null) {
                  sprite.active = true;
               }
            }
         }
      }

      int spriteCount2 = sprites.size();
      for (int i = 0; i < spriteCount2; ++i) {
         Unit sprite = (Unit) sprites.elementAt(i);
         boolean frozen = false;

         if (mode == 1) {
            switch (sprite.behavior) {
               case 0:
                  break;
               case 23:
               case 24:
                  if (rushUntil > currentTime
                        && (sprite.kind == 42 || spawnLimit == -1)) {
                     if (sprite.position.targetX != player.position.x || sprite.position.targetY != player.position.y) {
                        if (sprite.position.travelTime == 0L) {
                           sprite.position.moveTo(fromFixed(player.position.x), fromFixed(player.position.y), 910L, currentTime);
                        } else {
                           sprite.position.followTarget(player.position, currentTime);
                        }
                     }
                     sprite.position.advance(currentTime);
                  }
                  break;
               default:
                  // The || short-circuit decrements size only when the unit is in mode 1 or a
                  // chase is on. A unit that reaches size 0 is marked removable and skips update
                  // and collision for the frame.
                  if ((sprite.mode != 1 && !chaseActive) || --sprite.size != 0) {
                     break;
                  }
                  sprite.removable = true;

                  if (sprite.mode == 1) {
                     // ITEM_POINT_VALUES is indexed by kind - 38, so such units need kind 38 or
                     // higher.
                     bonusPoints += 1000L;
                     archive.addStat(3, 1, sprite.kind);

                     Point pos = sprite.position.copy();
                     // 192 is three quarters of the 256-step circle. The popup starts 15 units off
                     // in that direction.
                     int offX = 15 * sin(192);
                     int offY = 15 * cos(192);
                     pos.setTarget(fromFixed(sprite.position.x + offX), fromFixed(sprite.position.y + offY), 25);
                     addPopup(2, Integer.toString(Constants.ITEM_POINT_VALUES[sprite.kind - 38]), pos, buttonBack);
                  }
                  continue;
            }
         }
         // Apart from the exempt behaviors, frozen units update only on frames where frameCounter
         // is a multiple of 4, so they move at a quarter of their rate.
         if (freezeUntil > currentTime
               && sprite.behavior != 0
               && sprite.behavior != 23
               && sprite.behavior != 12
               && frameCounter % 4 != 0) {
            frozen = true;
         }

         if (!frozen) {
            // While timer 0 or 5 runs, other units crawl at speed 2 on even frames. Unless timer 3
            // runs they also jitter by -32..31 steps.
            if (!sprite.equals(player)
                  && (sprite.timers[0] > currentTime
                  || sprite.timers[5] > currentTime)
                  && (frameCounter & 1) == 0) {
               sprite.speed = 2;

               if (sprite.timers[3] < currentTime) {
                  sprite.targetAngle = (sprite.targetAngle + (randomBelow(64) - 32)) & 255;
                  sprite.angle = (sprite.angle + (randomBelow(64) - 32)) & 255;
               }
            }

            sprite.update(1);
         }
         if (mode == 0 && (sprite.flags & 0x2000) == 0) {
            checkTiles(sprite, cx, cy);
         }
         // Starting j at i + 1 tests each pair once per frame. In mode 0 a non-aggressive unit is
         // skipped as the second body but still tested as the first.
         for (int j = i + 1; j < spriteCount2; ++j) {
            Unit other = (Unit) sprites.elementAt(j);
            if (!(mode == 0 && !other.aggressive) && !other.removable) {
               resolveCollision(sprite, other, spriteCount2);
            }
         }
         // When the active unit is not aggressive, only it is placed.
         if (activeSprite.aggressive || sprite.equals(activeSprite)) {
            placeSprite(sprite);
         }
      }
   }

   private void resolveCollision(Unit sprite, Unit spawned, int sprites2) {
      // invMass holds the sum of both radii; contact means the distance is below it.
      int invMass = spawned.radius + sprite.radius;
      int dx = fromFixed(sprite.position.x - spawned.position.x);
      int dy = fromFixed(sprite.position.y - spawned.position.y);
      int distSq = dx * dx + dy * dy;

      // an overflowed distance just slows both units down
      if (dx * dx >= 0 && dy * dy >= 0 && distSq >= 0) {
         int dist;
         int gap;
         // gap is negative when the bodies overlap. Units that target each other always consider
         // each other, whatever the gap.
         if ((gap = (dist = fromFixed(fixedSqrt(distSq))) - invMass) < 200 || sprite.target == spawned || spawned.target == sprite) {
            sprite.considerTarget(spawned, gap);
            spawned.considerTarget(sprite, gap);
         }
         if (dist < invMass) {
            sprite.onCollide(spawned);
            spawned.onCollide(sprite);

            if (mode != 1) {
               // During the chase, such contact deals the large hit to the non-player body, or to
               // sprite when neither is the player.
               if (chaseActive && bodiesOnLayer(sprite, spawned, 0) && !bodiesOnLayer(sprite, spawned, 16)
                     && !bodiesOnLayer(sprite, spawned, 1)) {
                  Unit spawned4 = sprite.equals(player) ? spawned : sprite;
                  spawned4.takeHit(DAMAGE_VS_DRAGON);
                  return;
               }

               if (bodiesOnLayer(sprite, spawned, 7)) {
                  if (!bodiesOnLayer(sprite, spawned, 12)) {
                     collideBodies(sprite, spawned, distSq, dx, dy);
                     return;
                  }
               } else {
                  Unit spawned2 = null;
                  Unit spawned3 = null;
                  boolean handled = false;
                  boolean touchSprite2 = false;

                  // The larger body attacks. At equal size the player attacks only its own target.
                  // Otherwise a player pair gets touchSprite2, which stops the player from being
                  // hurt and stops the other body being eaten. Equal behaviors just push apart.
                  if (sprite.behavior != spawned.behavior) {
                     if (sprite.size > spawned.size) {
                        spawned2 = sprite;
                        spawned3 = spawned;
                     } else if (sprite.size < spawned.size) {
                        spawned2 = spawned;
                        spawned3 = sprite;
                     } else if (sprite.equals(player) && spawned == player.target) {
                        spawned2 = player;
                        spawned3 = spawned;
                     } else {
                        if (sprite.equals(player) || spawned.equals(player)) {
                           spawned2 = sprite.equals(player) ? spawned : sprite;
                           spawned3 = sprite.equals(player) ? sprite : spawned;
                           touchSprite2 = true;
                        }
                        handled = true;
                     }
                  } else {
                     handled = true;
                  }

                  if (handled) {
                     collideBodies(sprite, spawned, distSq, dx, dy);
                  }

                  // on attack contact
                  if (spawned2 != null && spawned3 != null) {
                     // Any of these pairings cancels the attack.
                     if ((spawned2.behavior == 17 && spawned3.behavior == 1)
                           || (spawned2.behavior == 13 && spawned3.behavior == 14)
                           || (spawned2.behavior == 13 && spawned3.behavior == 1)
                           || (spawned3.behavior == 9)
                           || (spawned3.behavior == 12)
                           || (spawned2.behavior == spawned3.behavior)) {
                        spawned2 = null;
                     } else if (spawned3.behavior == 13
                           && spawned3.aimAngle > 0) {
                        if (spawned2.behavior == 0) {
                           Unit tmp = spawned2;
                           spawned2 = spawned3;
                           spawned3 = tmp;
                        } else {
                           spawned3 = null;
                        }
                     } else if (spawned3.behavior == 15
                           && (spawned3.flags & 0x10) != 0) {
                        if (spawned2.equals(player)) {
                           chaseUntil = 0L;
                           exitRequested = false;
                        }
                        collideBodies(spawned2, spawned3, distSq, dx, dy);
                        spawned3 = null;
                     } else if (spawned2.behavior == 11
                           && spawned2.mode == 2) {
                        spawned3.takeHit(spawned2.damage);
                        collideBodies(spawned2, spawned3, distSq, dx, dy);
                        spawned2.mode = 0;
                        spawned2.speed = 2;
                     } else if (spawned2.behavior == 10
                           && spawned3.behavior == 11
                           && spawned3.mode == 2) {
                        spawned2.takeHit(spawned2.damage);
                        collideBodies(spawned2, spawned3, distSq, dx, dy);
                        spawned2.timers[5] = currentTime + 2500L;
                     } else if (bodiesOnLayer(spawned2, spawned3, 16)) {
                        spawned2.onCollide(spawned3);
                        spawned3.onCollide(spawned2);
                        spawned2 = null;
                        spawned3 = null;
                     }
                  }

                  if (spawned2 != null && spawned3 != null) {
                     if (spawned3.behavior == 0) {
                        boolean checkDirection = true;
                        int angle = angleBetween(player.position, spawned2.position);
                        int angle1;
                        // The player counters only when the attacker lies within 64 steps, a
                        // quarter turn, of its facing. Timers 6 and 7 add 4 and 10, and a behavior
                        // 10 attacker takes just 1.
                        if ((angle1 = 255 & (player.angle - angle)) < 64 || angle1 > 192) {
                           int angle2 = 0;

                           if (player.timers[6] > currentTime) {
                              angle2 += 4;
                              spawned2.setTimer(5, 2500);
                              audioController.queueItem(6);
                           }

                           if (player.timers[7] > currentTime) {
                              angle2 += 10;

                              if (player.timers[6] <= currentTime) {
                                 audioController.queueItem(6);
                              }
                           }

                           if (angle2 > 0) {
                              if (spawned2.behavior == 10) {
                                 angle2 = 1;
                              }
                              spawned2.takeHit(angle2);
                              // The doubled range lasts for this one push and is halved right
                              // after.
                              player.range <<= 1;
                              collideBodies(spawned2, player, distSq, dx, dy);
                              player.range >>= 1;
                              spawned2.angle = spawned2.targetAngle;
                              player.angle = player.targetAngle;

                              checkDirection = false;
                           }
                        }

                        if (checkDirection && !touchSprite2) {
                           if (spawned2.behavior != 6 || spawned2.cycle != 0) {
                              // Damage is size / 9 clamped to 1..12: size 45 gives 5, size 200
                              // gives 12.
                              player.takeHit(Math.max(1, Math.min(12, spawned2.size / 9)));
                           }
                           if (spawned2.behavior == 11
                                 && player.timers[3] > currentTime) {
                              spawned2.takeHit(damageTable[34][2]);
                              spawned2.mode = 0;
                              spawned2.setTimer(5, 2500);
                           }
                           if ((player.flags & 0x10) != 0) {
                              player.timers[9] = currentTime + 3000L;
                              spawned2.takeHit(4);
                              // The range is raised 16-fold for this push only, with the velocity
                              // set along the player's facing.
                              player.range <<= 4;
                              player.velocity.x = fixedMultiply(2560, sin(player.targetAngle));
                              player.velocity.y = fixedMultiply(2560, cos(player.targetAngle));
                              collideBodies(spawned2, player, distSq, dx, dy);
                              player.range >>= 4;
                              spawned2.angle = spawned2.targetAngle;
                              player.angle = player.targetAngle;
                           }
                        }
                        if (player == spawned2.target
                              && spawned2.kind != 27) {
                           spawned2.speed = 2;
                           return;
                        }
                     } else {
                        if (spawned3.behavior == 18) {
                           spawned3.takeHit(Math.max(1, Math.min(12, spawned2.size / 9)));
                           return;
                        }
                        if (!touchSprite2) {
                           if (spawned2.behavior == 0) {
                              if (spawned2.target == spawned3) {
                                 spawned2.target = null;
                              }

                              // From here a behavior 0 body eats the smaller one.
                              archive.addStat(0, 1, spawned3.size);

                              if (!archive.autoSave
                                    && level < 3
                                    && chaseUntil < currentTime) {
                                 hideUntil = currentTime + 2000L;
                              } else if (chaseUntil > currentTime) {
                                 archive.autoSave = true;
                                 hideUntil = 0L;
                              }

                              // Level 14 never advances the count.
                              if (level != 14) {
                                 frameCount3++;
                              }

                              // The streak grows only while the alert window is open. Otherwise it
                              // restarts at 1.
                              if (alertUntil > currentTime && frameCount4 > 0) {
                                 frameCount4++;

                                 if (frameCount4 > bestStreak) {
                                    bestStreak = frameCount4;
                                    archive.addStat(2, frameCount4, frameCount4);
                                 }
                                 Point pos = player.position.copy();
                                 int offX = 40 * (sin(128 + player.targetAngle) + 128);
                                 int offY = 40 * (cos(128 + player.targetAngle) + 128);
                                 pos.setTarget(fromFixed(player.position.x + offX), fromFixed(player.position.y + offY), 25);
                                 Font font;
                                 if (frameCount4 < 5) {
                                    font = buttonBack;
                                 } else if (frameCount4 < 10) {
                                    font = buttonStart;
                                 } else {
                                    font = buttonDown;
                                 }
                                 addPopup(0, Integer.toString(frameCount4), pos, font);
                              } else {
                                 frameCount4 = 1;
                              }

                              // Coins accrue only below size 65. The base is a third of the
                              // victim's size with a minimum of 1, plus a per-streak share of one
                              // twentieth.
                              if (player.size < 65) {
                                 int scale;
                                 scale = Math.max(1, spawned3.size / 3);
                                 int streakBonus;
                                 streakBonus = frameCount4 * fromFixed(toFixed(scale) / 20);
                                 scale += streakBonus;
                                 coins += scale;
                              }

                              // A full bar of coins, equal to the current size, is spent to grow
                              // by 14 up to 65: size 51 becomes 65.
                              if (coins >= player.size) {
                                 coins -= player.size;
                                 player.timers[11] = DEFEAT_FADE_FRAMES + currentTime;
                                 player.arenaFlag2 = 1;
                                 player.size = Math.min(65, player.size + 14);
                                 player.updateArmOffsets();
                                 audioController.queueItem(7);
                              }

                              // Each extra eat under the limit keeps the streak window open for
                              // 2000 ms. Hitting the limit exactly gives 1000 ms.
                              if (frameCount4 > 1
                                    && frameCount3 < Constants.levelLimits[level]) {
                                 alertUntil = currentTime + ALERT_DURATION_MS;
                              } else if (frameCount3 == Constants.levelLimits[level]) {
                                 alertUntil = currentTime + ALERT_EXPIRY_MS;
                              }

                              audioController.queueItem(1);

                              Unit nextTarget = null;

                              // The follow-on search uses a squared radius, 55 plus a bonus from
                              // flag 0x200 or 0x100. Flag 0x400 is not counted here.
                              if (exitRequested) {
                                 int range = 55;
                                 if ((player.flags & 0x200) != 0) {
                                    range += 20;
                                 } else if ((player.flags & 0x100) != 0) {
                                    range += 10;
                                 }

                                 int rangeSq = range * range;
                                 // The search covers the sprites2 entries passed in by the caller.
                                 for (int k = 0; k < sprites2; k++) {
                                    Unit candidate = (Unit) sprites.elementAt(k);

                                    if (!candidate.equals(player)
                                          && !candidate.equals(spawned3)
                                          && !candidate.removable
                                          && candidate.size < player.size
                                          && (candidate.flags & 0x2000) == 0) {
                                       int candX = fromFixed(candidate.position.x - player.position.x);
                                       int candY = fromFixed(candidate.position.y - player.position.y);
                                       int candDistSq;
                                       if ((candDistSq = candX * candX + candY * candY) < rangeSq) {
                                          nextTarget = sprite;
                                          rangeSq = candDistSq;
                                       }
                                    }
                                 }
                              }

                              // With no follow-on target the chase stops and speed drops to a
                              // third.
                              if (nextTarget == null) {
                                 chaseUntil = 0L;
                                 player.target = null;
                                 player.speed /= 3;
                                 exitRequested = false;
                              }
                           } else if (spawned2.behavior == 18) {
                              // Behavior 18 heals by a quarter of the victim's size, at least 1,
                              // plus a flag bonus, capped at maxHealth.
                              int scale = Math.max(1, spawned3.size >> 2);

                              if ((spawned2.flags & 0x400) != 0) {
                                 scale += 5;
                              } else if ((spawned2.flags & 0x200) != 0) {
                                 scale++;
                              }

                              if (spawned2.aggressive && !chaseActive) {
                                 audioController.queueItem(1);
                              }

                              spawned2.health = Math.min(spawned2.maxHealth, spawned2.health + scale);
                           }

                           // Bodies of the same kind are never eaten.
                           if (spawned2.kind != spawned3.kind) {
                              if (spawned3.kind == 28) {
                                 spawned3.onCollide(spawned2);
                              }

                              spawned3.removable = true;

                              if (spawned3.timers[3] > currentTime) {
                                 spawned2.setTimer(0, 10000);
                                 Point pos = sprite.position.copy();
                                 int offX = 15 * sin(192);
                                 int offY = 15 * cos(192);
                                 pos.setTarget(fromFixed(sprite.position.x + offX), fromFixed(sprite.position.y + offY), 25);
                                 // The popup is placed from sprite, the first argument, whichever
                                 // body attacked.
                                 addPopup(2, strings[151], pos, buttonDown);
                              }

                              // activeSprite moves to the eater so it never stays on a removed
                              // unit.
                              if (spawned3.equals(activeSprite)) {
                                 activeSprite = spawned2;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         return;
      }
      // This is reached only when a squared distance overflowed.
      sprite.speed = 2;
      spawned.speed = 2;
   }

}
