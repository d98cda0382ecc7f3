import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int gameState = -1;
    private static boolean isRunning;
    private static int subState;
    private static Sprite[] animCache = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static boolean soundEnabled;
    public static int audioMode;
    public static int baseX;
    public static int frameCounter;
    public static Scene player2;
    public static Actor checkpoint;
    private static Actor lastCheckpoint;
    public static Vector messageQueue = new Vector(10);
    public static int TOP_HUD = -1;
    public static int textBonus = -1;
    public static int lastTarget = -1;
    public static String statusText;
    public static int heldKeys;
    public static int cursorX = -1;
    private static int[] argStack = new int[16];
    private static int argTop;
    private static Graphics screenGraphics;
    public static int currentLevel2;
    public static byte[] levelOrder = new byte[]{1, 4, 5, 25, 6, 16, 7, 30, 1, 2,
            3, 17, 33, 26, 8, 9, 10, 21, 19, 11,
            12, 13, 14, 22, 23, 24};
    public static short[][][] animationFrames2;
    public static int focusIndex = -1;
    private static DataInputStream dataStream;
    public static int[] flags = new int[256];
    static int animFrame;
    private static Image[] backImages = new Image[1];
    private static Graphics[] backGraphics = new Graphics[1];
    private static int bufferW;
    private static int bufferH;
    public static boolean jumped;
    private static int[] cachedX = new int[1];
    private static int[] cachedY = new int[1];
    private static int[] cachedWidth = new int[1];
    private static int[] cachedHeight = new int[1];
    private static int[] mapMinX = new int[1];
    private static int[] mapMinY = new int[1];
    private static int[] mapMaxX = new int[1];
    private static int[] mapMaxY = new int[1];
    private static int tileOriginX;
    private static int transitionTarget;
    private static int transitionStep;
    public static int keysDown;
    public static int phase;
    public static int camX;
    public static int camY;
    public static int[] filterIds = new int[4];
    public static int branchFlag;
    private static int progress;
    private static int fadeLevel;
    public static int brightness;
    public static int bonusTimer = -1;
    private static boolean showSkipHint;
    private static int floatingTextId = -1;
    private static int elapsedBase;
    public static int drawCount;
    private static Vector effectList2 = new Vector(10);
    private static Vector animatedEntities = new Vector(10);
    private static int enemyCooldown;
    static int flashFrames;
    public static Entity[] entities;
    public static int entityCount;
    private static int[][] entityStates;
    private static int gridSize;
    private static long flagBits;
    private static int[] activeTiles;
    private static int fadeInTimer;
    private static int[] fontSizes = new int[]{12, 24};
    private static int[] particleX;
    private static int[] particleY;
    private static int[] sparkleY;
    private static int[] sparkleX;
    private static byte[] particleKind;
    private static int enemyLimit;
    private static boolean hudVisible;
    private static boolean particlesInited;
    private static int blinkTimer2;
    static int actionIndex;
    private static int scrollTargetX;
    private static int scrollTargetY;

    /**
     * Draws one frame: tiles, world entities and effects inside the play area below the 40-pixel
     * top band, then HUD, fades and overlays in screen coordinates. It also advances timers, the
     * refill and the countdown, so it must run exactly once per frame.
     */
    private static void renderFrame() {
        if (branchFlag != 20) {
            // While enemyCooldown runs, the play area stays black; on reaching zero the stage
            // switches to 5 with full brightness and fadeLevel.
            if (enemyCooldown > 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 40, 240, 280);
                if (--enemyCooldown == 0) {
                    brightness = 254;
                    setStage((byte) 5, progress);
                    fadeLevel = 255;
                }
            } else {
                int scrollX = camX - baseX;
                int scrollY = camY;
                int startX = scrollX / 20;
                if (scrollX < 0) {
                    startX -= 20;
                }
                int startY = scrollY / 20;
                if (scrollY < 0) {
                    startY -= 20;
                }
                // Tiles are 20 pixels, so a 240-pixel view covers 12 tiles and one more is added
                // for a partly visible column.
                int endX = startX + transitionTarget / 20 + 1;
                int endY = startY + transitionStep / 20 + 1;
                // jumped forces a full redraw of the visible tile range and resets the cache, so
                // the incremental path below only ever compares against a consistent cached range.
                if (jumped) {
                    drawTileRegion(backGraphics[0], startX, startY, endX, endY, mapMinX[0], mapMinY[0], mapMaxX[0], mapMaxY[0]);
                    cachedX[0] = startX;
                    cachedY[0] = startY;
                    cachedWidth[0] = endX;
                    cachedHeight[0] = endY;
                    jumped = false;
                } else {
                    // Redraw only the tile columns that scrolled into view
                    if (cachedX[0] != startX || cachedWidth[0] != endX) {
                        int from;
                        int to;
                        // cachedWidth[0] and cachedHeight[0] hold the last end tile index, not a
                        // width. If both edges moved left or stayed, the new columns are
                        // startX..cachedX[0]-1; otherwise they are the ones after the old end
                        // tile.
                        if (cachedX[0] >= startX && cachedWidth[0] >= endX) {
                            from = startX;
                            to = cachedX[0] - 1;
                        } else {
                            from = cachedWidth[0] + 1;
                            to = endX;
                        }
                        drawTileRegion(backGraphics[0], from, startY, to, endY, mapMinX[0], mapMinY[0], mapMaxX[0], mapMaxY[0]);
                        cachedX[0] = startX;
                        cachedWidth[0] = endX;
                    }

                    // Redraw only the tile rows that scrolled into view
                    if (cachedY[0] != startY || cachedHeight[0] != endY) {
                        int from;
                        int to;
                        if (cachedY[0] >= startY && cachedHeight[0] >= endY) {
                            from = startY;
                            to = cachedY[0] - 1;
                        } else {
                            from = cachedHeight[0] + 1;
                            to = endY;
                        }
                        drawTileRegion(backGraphics[0], startX, from, endX, to, mapMinX[0], mapMinY[0], mapMaxX[0], mapMaxY[0]);
                        cachedY[0] = startY;
                        cachedHeight[0] = endY;
                    }
                }

                // The back buffer wraps around, so it may take up to four blits to copy it
                int srcX;
                // Java's % keeps the sign of the dividend, so a negative scroll gives a negative
                // remainder that is moved into 0..bufferW-1. Example: scrollX -30 with bufferW 260
                // becomes 230.
                if ((srcX = scrollX % bufferW) < 0) {
                    srcX += bufferW;
                }

                int srcY;
                if ((srcY = scrollY % bufferH) < 0) {
                    srcY += bufferH;
                }

                // wrapX is where the view's far edge lands in the buffer; when it is not past srcX
                // the view crosses the buffer edge and is split. Example: bufferW 260, srcX 230,
                // width 240 gives wrapX 210, so 30 columns come from 230..259 and 210 from 0
                // onward, placed at x 30. drawRegion takes width and height, then transform, then
                // destination x and y, then anchor, so tileOriginX is the destination y.
                int wrapX = (srcX + transitionTarget) % bufferW;
                int wrapY = (srcY + transitionStep) % bufferH;
                if (wrapX > srcX) {
                    if (wrapY > srcY) {
                        screenGraphics.drawRegion(backImages[0], srcX, srcY, transitionTarget, transitionStep, 0, 0, tileOriginX, 0);
                    } else {
                        screenGraphics.drawRegion(backImages[0], srcX, srcY, transitionTarget, transitionStep - wrapY, 0, 0, tileOriginX, 0);
                        screenGraphics.drawRegion(backImages[0], srcX, 0, transitionTarget, wrapY, 0, 0, tileOriginX + transitionStep - wrapY, 0);
                    }
                } else if (wrapY > srcY) {
                    screenGraphics.drawRegion(backImages[0], srcX, srcY, transitionTarget - wrapX, transitionStep, 0, 0, tileOriginX, 0);
                    screenGraphics.drawRegion(backImages[0], 0, srcY, wrapX, transitionStep, 0, 0 + transitionTarget - wrapX, tileOriginX, 0);
                } else {
                    screenGraphics.drawRegion(backImages[0], srcX, srcY, transitionTarget - wrapX, transitionStep - wrapY, 0, 0, tileOriginX, 0);
                    screenGraphics.drawRegion(backImages[0], srcX, 0, transitionTarget - wrapX, wrapY, 0, 0, tileOriginX + transitionStep - wrapY, 0);
                    screenGraphics.drawRegion(backImages[0], 0, srcY, wrapX, transitionStep - wrapY, 0, 0 + transitionTarget - wrapX, tileOriginX, 0);
                    screenGraphics.drawRegion(backImages[0], 0, 0, wrapX, wrapY, 0, 0 + transitionTarget - wrapX, tileOriginX + transitionStep - wrapY, 0);
                }
            }

            screenGraphics.setClip(0, 40, 240, 280);
            // From here entities draw in world coordinates; the +40 shifts them below the top
            // band.
            screenGraphics.translate(-camX, -camY + 40);
            if (player2.action == 195 || player2.action == 258 && flags[212] == 8) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(camX, camY, 240, 320);
                // Three frames into the blackout action, sun rays are started at the player, 25
                // pixels above.
                if (animFrame - player2.actionStart == 3) {
                    actionIndex = 0;
                    scrollTargetX = player2.posX >> 8;
                    scrollTargetY = (player2.posY >> 8) - 25;
                }
            }

            drawCount = 0;
            effectList2.removeAllElements();
            int frontCount = 0;
            int layerEnd = 0;

            // Collect the visible entities into draw order
            for (int i = 0; i < entityCount; ++i) {
                Entity entity;
                if ((entity = entities[i]).type == 302 || entity.sprite != null && (entity.stateFlags & 0x8000008) == 0
                        && (entity.type == 15 || entity.type == 91 && (entity.stateFlags & 0x10000) != 0
                        || Entity.overlaps(entity.getBounds(), filterIds))) {
                    int entityY = entity.posY;
                    if ((entity.stateFlags & 0x4000) != 0) {
                        entity.draw(screenGraphics);
                    } else if ((entity.stateFlags & 0x800) != 0) {
                        int pos;
                        // The >= comparison places an entity after existing ones with the same
                        // posY, so equal heights keep their load order.
                        for (pos = layerEnd; pos < effectList2.size() && entityY >= ((Entity) effectList2.elementAt(pos)).posY; ++pos) {
                        }

                        effectList2.insertElementAt(entity, pos);
                    } else if ((entity.stateFlags & 0x1000) != 0) {
                        int pos;
                        // Each band is built by insertion, so frontCount and layerEnd must grow
                        // together with every insert ahead of them.
                        for (pos = 0; pos < frontCount && !isDrawnBefore(entity, (Entity) effectList2.elementAt(pos)); ++pos) {
                        }

                        effectList2.insertElementAt(entity, pos);
                        ++frontCount;
                        ++layerEnd;
                    } else {
                        int pos;
                        for (pos = frontCount; pos < layerEnd && !isDrawnBefore(entity, (Entity) effectList2.elementAt(pos)); ++pos) {
                        }

                        effectList2.insertElementAt(entity, pos);
                        ++layerEnd;
                    }
                }
            }

            for (int i = 0; i < effectList2.size(); ++i) {
                ((Entity) effectList2.elementAt(i)).draw(screenGraphics);
            }

            if (branchFlag == 8) {
                int frame = progress / 10;
                if (currentLevel2 == 24) {
                    frame = 14 + progress / 20;
                }

                sprites[32].drawFrame(screenGraphics, frame, animFrame % 2, camX + 120, camY + 140, 0, 0, 0);
                sprites[16].drawFrame(screenGraphics, 4, animFrame % 2, camX + 120 + 40, camY + 140, 0, 0, 0);
                if (Pickup.overlay != null) {
                    Pickup.overlay.draw(screenGraphics);
                }
            }

            updateEffects(-1);
            // Undo the world translation; everything after this is in screen coordinates.
            screenGraphics.translate(camX, camY - 40);
            if (branchFlag == 14 && flags[27] > 0) {
                sprites[19].drawFrame(screenGraphics, 16, 0, 35, 225, 0, 0, 0);
                // flags[27] is a percentage of a 118-pixel bar. Example: 50 clips to 59 pixels.
                screenGraphics.setClip(35, 225, flags[27] * 118 / 100, 8);
                int barAnim = flags[27] > 75 ? 31 : 17;
                int frameCount = sprites[19].getFrameCount(barAnim);
                sprites[19].drawFrame(screenGraphics, barAnim, animFrame % frameCount, 35, 225, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 320);
            }

            if (!soundEnabled && audioMode > 0) {
                if (audioMode == 1) {
                    Graphics g = screenGraphics;
                    Random random = new Random();
                    if (!particlesInited) {
                        for (int i = 0; i < 20; ++i) {
                            particleX[i] = i << 3;
                            particleY[i] = random.nextInt() % 100 * 280 / 100;
                            sparkleX[i] = Math.abs(random.nextInt()) % 100 * 240 / 100;
                            sparkleY[i] = Math.abs(random.nextInt()) % 100 * 280 / 100;
                            particleKind[i] = (byte) (random.nextInt() % 6);
                        }

                        hudVisible = false;
                        particlesInited = true;
                    }

                    g.setColor(-808464433);
                    if (branchFlag == 0 && enemyLimit <= 1) {
                        // nextInt() % 80 can be negative, so this gives 1..159.
                        enemyLimit = 80 + random.nextInt() % 80;
                    }

                    int slot = animFrame % 3;

                    for (int i = 0; i < 20; ++i) {
                        if (branchFlag == 0) {
                            if (particleKind[i] == 0) {
                                particleY[i] += 45;
                                particleX[i] -= 18;
                            } else {
                                particleY[i] += 47;
                                particleX[i] -= 18;
                            }

                            // Particles wrap into the 240 by 280 window that follows the camera.
                            particleY[i] = (particleY[i] - camY + 280) % 280 + camY;
                            particleX[i] = (particleX[i] - camX + 240) % 240 + camX;
                            // Only every third sparkle moves each frame, chosen by animFrame % 3.
                            if (slot == i % 3) {
                                sparkleX[i] = Math.abs(random.nextInt()) % 100 * 240 / 100;
                                sparkleY[i] = Math.abs(random.nextInt()) % 100 * 280 / 100;
                            }
                        }

                        if (i % 2 == 0) {
                            sprites[23].drawFrame(screenGraphics, 0, animFrame % 3, sparkleX[i], sparkleY[i], 0, 0, 0);
                        }

                        if (particleKind[i] != 0) {
                            g.setClip(0, 40, 240, 280);
                            g.drawLine(particleX[i] - camX, particleY[i] - camY, particleX[i] - camX - 7, particleY[i] - camY + 13);
                        }
                    }

                    if (blinkTimer2 > 0) {
                        if (++blinkTimer2 >= randomRange(2, 3)) {
                            blinkTimer2 = 0;
                        }
                    } else if (randomRange(0, 200) < 1) {
                        blinkTimer2 = 1;
                    }
                } else {
                    drawRain(screenGraphics, 16777215);
                }
            }

            if (branchFlag == 23 && progress == 8) {
                drawRain(screenGraphics, 14614528);
            }

            if (currentLevel2 == 19) {
                drawClouds2(screenGraphics);
            }
        }

        // Countdown timer, shown as minutes : seconds
        if (flags[0] > 0) {
            if (animFrame % 12 == 0 && (branchFlag == 0 || branchFlag == 15) && gameState == 2) {
                flags[0]--;
                if (flags[0] == 0 && branchFlag == 0) {
                    if (cursorX == 23) {
                        checkpoint = player2;
                        player2.nextAction = 57;
                        player2.startAction(null, 1, 0, 0, 0);
                    } else {
                        setScene(9);
                    }
                }
            }

            int minutes = flags[0] / 60;
            int seconds = flags[0] % 60;
            // Seconds under 10 get a leading zero. Example: 125 shows as "2 : 05".
            String timeText = new StringBuffer().append("").append(minutes).append(seconds >= 10 ? " : " : " : 0").append(seconds).toString();
            drawText(screenGraphics, timeText, 120, 60, 17, 1, 0);
        } else if (flags[24] > 0) {
            drawText(screenGraphics, new StringBuffer().append(getString(52)).append(flags[24]).toString(), 120, 20, 17, 0, 0);
        }

        if (actionIndex >= 0) {
            drawSunRays();
        }

        screenGraphics.setClip(0, 0, 240, 320);
        // Health and energy refill by a fixed step each frame, clamped to flags[206] and
        // flags[207]; the refill stops once both are full.
        if (Scene.labels && branchFlag == 0 && gameState == 2) {
            if (player2.health < flags[206]) {
                player2.health += Scene.healthStep;
            }

            if (player2.health >= flags[206]) {
                player2.health = flags[206];
            }

            if (player2.energy < flags[207]) {
                player2.energy += Scene.energyStep;
            } else {
                player2.energy = flags[207];
            }

            if (player2.health >= flags[206] && player2.energy >= flags[207]) {
                Scene.labels = false;
            }
        }

        // In phase 1 the black bars grow by 4 pixels a frame up to 40; outside it they shrink back
        // and clear bonusTimer at zero.
        if (phase == 1 && fadeInTimer < 40) {
            fadeInTimer += 4;
        }

        Graphics g = screenGraphics;
        if (branchFlag != 14) {
            int hudY = 302;
            // Each set bit of the mask marks a level number that shows lastTarget: bits 0, 4, 16,
            // 17, 25, 26 and 30. The shift is an int shift, so level numbers of 32 and above reuse
            // bit (level mod 32).
            if (lastTarget != -1 && (0x46030011L & 1 << currentLevel2) != 0L) {
                runDrawCommands(screenGraphics, lastTarget);
                hudY = 284;
            }

            if (textBonus != -1) {
                setValue(textBonus, 0, 2, hudY);
                runDrawCommands(screenGraphics, textBonus);
            }
        }

        if (gameState == 2) {
            runDrawCommands(g, 45);
        }

        flags[201] = (short) player2.health;
        flags[202] = (short) player2.energy;
        // Two percentages are pushed onto argStack, energy first and then health, ahead of the
        // draw commands; flags[207] and flags[206] must not be zero or the division throws.
        argStack[argTop++] = player2.energy * 100 / flags[207];
        argStack[argTop++] = player2.health * 100 / flags[206];
        int hpWidth;
        if (flags[209] == 0) {
            hpWidth = 0;
        } else {
            // The bar is 190 pixels at full and is clamped to 0..190 below. Example: flags[208] 30
            // of flags[209] 60 gives 95.
            hpWidth = flags[208] * 190 / flags[209];
        }

        setValue(23, 7, 3, hpWidth > 0 ? (hpWidth > 190 ? 190 : hpWidth) : 0);
        // Health at or below 20 percent switches the bar to the low-health value.
        if (flags[201] * 100 / flags[206] <= 20) {
            setValue(23, 3, 2, 48);
        } else {
            setValue(23, 3, 2, 1);
        }

        runDrawCommands(g, 23);
        int gauge = Scene.gaugeValue;
        // Example: gaugeValue 60 pushes 37.
        argStack[argTop++] = 32 + gauge / 12;
        runDrawCommands(g, 51);
        if (flashFrames > 0) {
            --flashFrames;
            runDrawCommands(g, 43);
        }

        // While heldKeys counts down the values are left alone; at 1, and every frame after
        // reaching 0, they are reset to 5 and 20.
        if (heldKeys > 0) {
            if (--heldKeys == 1) {
                if (lastTarget != -1 && getValue(lastTarget, 2, 2) != 5) {
                    setValue(lastTarget, 2, 2, 5);
                }

                if (textBonus != -1 && getValue(textBonus, 2, 2) != 20) {
                    setValue(textBonus, 2, 2, 20);
                }
            }
        } else {
            if (lastTarget != -1) {
                setValue(lastTarget, 2, 2, 5);
            }

            if (textBonus != -1) {
                setValue(textBonus, 2, 2, 20);
            }
        }

        if (fadeInTimer > 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 240, fadeInTimer);
            screenGraphics.fillRect(0, 320 - fadeInTimer, 240, fadeInTimer);
            if (phase != 1) {
                if ((fadeInTimer -= 4) > 140) {
                    if (bonusTimer >= 0) {
                        drawWrappedText(screenGraphics, getString(bonusTimer), 120, 120, 17, 1, 0, 200, 0, 255);
                    }
                } else if (fadeInTimer <= 0) {
                    bonusTimer = -1;
                }
            } else if (fadeInTimer == 40 && showSkipHint) {
                drawText(screenGraphics, getString(1093), 120, 320 - (40 + fontSizes[0]) / 2 + 15, 1, 0, 0);
            }

            if (showSkipHint) {
                drawText(screenGraphics, getString(1093), 120, 320 - (40 + fontSizes[0]) / 2 + 15, 1, 0, 0);
            }

            runDrawCommands(screenGraphics, 58);
        }

        if (brightness > 0 && (gameState != 3 || subState != 10)) {
            // Above 128 the whole screen is blacked out before animatedEntities draw on top.
            if (brightness > 128) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
            }

            screenGraphics.translate(-camX, -camY + 40);

            for (int i = 0; i < animatedEntities.size(); ++i) {
                ((Entity) animatedEntities.elementAt(i)).draw(screenGraphics);
            }

            screenGraphics.translate(camX, camY - 40);
            if (bonusTimer >= 0 && brightness >= 254 && 11 != gameState) {
                int textY = 120;
                // Text 1124 is centred in the top band: (40 - 12) / 2 gives y 14.
                if (bonusTimer == 1124) {
                    textY = (40 - fontSizes[0]) / 2;
                }
                drawWrappedText(screenGraphics, getString(bonusTimer), 120, textY, 17, 1, 0, 130, 0, 255);
            }
        }

        if (floatingTextId > 0) {
            screenGraphics.setClip(0, 60, 240, 200);
            // elapsedBase is in thousandths of a pixel; the text draws for one frame only, since
            // the id is cleared after.
            drawWrappedText(screenGraphics, getString(floatingTextId), 120, elapsedBase / 1000, 17, 1, 0, 150, 0, 50);
            screenGraphics.setClip(0, 40, 240, 280);
            floatingTextId = -1;
        }

        if (TOP_HUD != -1) {
            screenGraphics.setClip(0, 0, 240, 320);
            int command = TOP_HUD;
            // Speech bubble grows out of the speaker over three frames
            if (fadeLevel < 3 && lastCheckpoint != checkpoint) {
                if (fadeLevel == 0) {
                    command = 18;
                } else if (fadeLevel == 1) {
                    command = 19;
                } else if (fadeLevel == 2) {
                    command = 20;
                    lastCheckpoint = checkpoint;
                }

                if (checkpoint != null) {
                    int bubbleX = (checkpoint.posX >> 8) - camX;
                    int bubbleY;
                    // Keep the bubble below the 40-pixel top band.
                    if ((bubbleY = (checkpoint.posY >> 8) - camY - 25) < 40) {
                        bubbleY = 40;
                    }

                    // The bubble moves a third of the way from the speaker toward (120, 0) per
                    // stage. Example: bubbleX 60 at fadeLevel 1 gives 60 + 60 * 1 / 3 = 80.
                    setValue(command, 0, 1, bubbleX + (120 - bubbleX) * fadeLevel / 3);
                    setValue(command, 0, 2, bubbleY + (0 - bubbleY) * fadeLevel / 3);
                }
            }

            runDrawCommands(screenGraphics, command);
        } else {
            lastCheckpoint = checkpoint;
        }

        if (branchFlag == 18 || branchFlag == 19) {
            int centerX;
            int centerY;
            if (progress > 0) {
                Entity target;
                // progress must name an existing entity here, as the result is used without a
                // check.
                centerX = ((target = findEntity(progress)).posX >> 8) - camX;
                centerY = (target.posY >> 8) - camY;
            } else {
                centerX = 120;
                centerY = 140;
            }

            drawVignette(screenGraphics, centerX, centerY, fadeLevel);
        }
    }

    /**
     * The two labels share the bottom row, one at each screen edge.
     */
    private static void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
        drawText(g, getString(leftKey), 1, 308, 4, 0, 0);
        drawText(g, getString(rightKey), 239, 308, 8, 0, 0);
    }

    /**
     * Reads length bytes of packed entity records and rebuilds entities, the type 83 rectangles
     * and flagBits from scratch. entities holds at most 500.
     */
    private static void loadEntities(DataInputStream stream, int length) {
        try {
            flagBits = 580973149106833696L;
            byte[] data = new byte[length];
            stream.read(data);
            entities = new Entity[500];
            entityCount = 0;
            entityStates = new int[30][];
            gridSize = 0;
            short pos = 0;
            while (pos < length) {
                // Each record: a count byte, then that many little-endian shorts
                int count = data[pos++] & 0xff;
                short[] record = new short[count];
                for (int i = 0; i < count; i++) {
                    int low = data[pos++] & 0xff;
                    record[i] = (short) (low | (data[pos++] & 0xff) << 8);
                }

                // A record needs at least two shorts for type and id; type 0 reads params[4] and
                // type 24 reads params[2], so those need more.
                short type = record[0];
                short id = record[1];
                short[] params = new short[record.length - 2];
                for (int i = 0; i < params.length; i++) {
                    params[i] = record[i + 2];
                }

                Entity entity;
                switch (type) {
                    case 0:
                        if (params[4] == 13) {
                            entity = new Actor();
                            break;
                        }
                        entity = new Entity();
                        break;
                    case 1:
                        entity = player2 = new Scene();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 21:
                    case 22:
                    case 25:
                    case 26:
                    case 28:
                    case 31:
                    case 35:
                    case 37:
                    case 44:
                    case 45:
                    case 46:
                    case 48:
                    case 50:
                    case 51:
                    case 55:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 65:
                    case 66:
                    case 69:
                    case 70:
                    case 72:
                    case 73:
                    case 76:
                    case 77:
                    case 79:
                    case 81:
                    case 86:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 100:
                    case 105:
                        entity = new Actor();
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 32:
                    case 36:
                    case 39:
                    case 41:
                    case 43:
                    case 47:
                    case 54:
                    case 56:
                    case 58:
                        entity = new Pickup();
                        break;
                    case 24:
                        if ((params[2] & 0x10) != 0) {
                            entity = new Actor();
                            break;
                        }
                        entity = new Entity();
                        break;
                    default:
                        entity = new Entity();
                        break;
                }

                entity.type = type;
                entity.id = id;
                entity.params = params;
                // Positions are stored with 8 fractional bits, as the >> 8 elsewhere undoes.
                // Example: params[0] 100 gives posX 25600.
                entity.posX = entity.params[0] << 8;
                entity.posY = entity.params[1] << 8;
                entity.stateFlags |= entity.params[2] & 0xffff;
                if (focusIndex != -1) {
                    short[] focus;
                    int focusType = (focus = animationFrames2[flags[251]][focusIndex])[4];
                    int conditional = 0;
                    // A focus type above 1000 means the match also needs the entity's 0x8000 flag.
                    // Example: 1024 means type 24, conditional.
                    if (focusType > 1000) {
                        conditional = 1;
                        focusType -= 1000;
                    }

                    if (focus[3] == currentLevel2 && focusType == type) {
                        if (conditional == 0) {
                            entity.stateFlags |= 0x40000;
                        } else if ((entity.stateFlags & 0x8000) != 0) {
                            entity.stateFlags |= 0x40000;
                        }
                    }
                }

                initEntity(type, entity);
                if (entity.params.length > 3 && entity.sprite != null) {
                    entity.setState(entity.params[3]);
                }

                // Pickups are only kept when the active list allows their id
                if (activeTiles != null && entity.type != 1 && entity instanceof Pickup) {
                    boolean keep = false;
                    for (int i = 0; i < activeTiles.length; i++) {
                        if (entity.id == activeTiles[i]) {
                            keep = true;
                            break;
                        }
                        if (entity.id == -activeTiles[i]) {
                            keep = false;
                            break;
                        }
                    }
                    if (!keep) {
                        continue;
                    }
                }

                // Type 83 records are not kept as entities; they become rectangles of x1, y1, x2,
                // y2 in fixed point, with params[3] and params[4] as width and height.
                // entityStates holds at most 30 of them.
                if (entity.type == 83) {
                    entityStates[gridSize] = new int[5];
                    entityStates[gridSize][0] = entity.posX;
                    entityStates[gridSize][1] = entity.posY;
                    entityStates[gridSize][2] = entity.posX + (entity.params[3] << 8);
                    entityStates[gridSize][3] = entity.posY + (entity.params[4] << 8);
                    ++gridSize;
                } else {
                    entities[entityCount++] = entity;
                }

                if (entity.sprite != null) {
                    // flagBits gains one bit per sprite index in use; a long shift uses only the
                    // low six bits, so index 64 would collide with 0.
                    flagBits |= 1L << entity.sprite.index;
                }
            }

            // Sorting runs once, after every record is in entities.
            sortEntities(0);
        } catch (Exception e) {
        }
    }
}
