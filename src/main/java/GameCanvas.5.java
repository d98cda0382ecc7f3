import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static final int[][] collisionBoxes;
    static int animFrame;
    static int animFrame2;
    public static byte[] levelOrder = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
            23, 24};
    private static Graphics screenGraphics;
    private static int argTop;
    private static int subState;
    private static int charWidth;
    private static int deathTimer;
    private static int lineCount;
    private static int loadStep = 0;
    private static Sprite[] spriteSlots = new Sprite[2];
    /**
     * Each row is one effect: column 0 is its kind, column 1 the entity it is bound to (-1 for
     * none) and columns 2 to 6 are kind-specific. Only the first deathTimer rows are live.
     */
    private static int[][] effectQueue = new int[20][7];
    /**
     * Values pushed here before runDrawCommands are popped by that script's command 100, last
     * pushed first.
     */
    private static int[] argStack = new int[16];
    private static String[] logLines;
    private static int[][] alternateLayouts;
    private static String[] labels;
    private static short[] animIndices;
    private static short[] animDurations;
    private static DataInputStream dataStream;

    public static int animPhase;
    public static int frameCounter;
    public static int[] flags = new int[256];
    public static Sprite[] sprites = new Sprite[60];
    public static Scene player2;

    // Queues a timed effect; entries beyond the 20 slots are dropped.
    public static void enqueue(int kind, int target, int arg1, int arg2, int arg3, int arg4, int arg5) {
        // Kinds 6 and 13 replace any 6 or 13 already bound to the same target, so an entity
        // carries at most one of these texts at a time.
        if ((kind == 6 || kind == 13) && target != -1) {
            removeByTarget(target, 6);
            removeByTarget(target, 13);
        }

        if (deathTimer < 20) {
            effectQueue[deathTimer][0] = kind;
            effectQueue[deathTimer][1] = target;
            effectQueue[deathTimer][2] = arg1;
            effectQueue[deathTimer][3] = arg2;
            effectQueue[deathTimer][4] = arg3;
            effectQueue[deathTimer][5] = arg4;
            effectQueue[deathTimer][6] = arg5;
            deathTimer++;
        }
    }

    // Moves the last entry into the freed slot and returns the index to continue iterating from.
    private static int removeEffect(int index) {
        // Kinds 5 and 6 own the logLines slot named in column 2 and release it when removed.
        if (effectQueue[index][0] == 5 || effectQueue[index][0] == 6) {
            int textIndex = effectQueue[index][2];
            logLines[textIndex] = null;
        }

        // Swap-remove: the last live row fills the hole, so queue order is not kept. Returning
        // index - 1 makes the caller's index++ revisit the moved row. Removing the last row needs
        // no copy.
        deathTimer--;
        if (index < deathTimer) {
            System.arraycopy(effectQueue[deathTimer], 0, effectQueue[index], 0, effectQueue[deathTimer].length);
            index--;
        }

        return index;
    }

    public static void removeByTarget(int target, int kind) {
        for (int i = 0; i < deathTimer; i++) {
            // A kind of -1 matches every kind.
            if (effectQueue[i][1] == target && (kind == -1 || kind == effectQueue[i][0])) {
                i = removeEffect(i);
            }
        }
    }

    // A target of -1 advances all effects; otherwise only the effects bound to that target are drawn.
    static void updateEffects(int target) {
        if (deathTimer <= 0) {
            return;
        }

        for (int index = 0; index < deathTimer; index++) {
            // A pass for one target only draws. Advancing and expiry happen only on the -1 pass,
            // except for kind 7.
            if (target != -1 && effectQueue[index][1] != target) {
                continue;
            }

            switch (effectQueue[index][0]) {
                case 1: {
                    int spriteIndex = effectQueue[index][2];
                    Sprite sprite = sprites[spriteIndex];
                    // Column 4 is the frame. A negative frame delays the effect: it still counts
                    // up each tick but is not drawn until it reaches 0.
                    if (effectQueue[index][1] == target && effectQueue[index][4] >= 0) {
                        Entity entity = findEntity(target);
                        int mirror = 0;
                        // Sprite 16 is never mirrored by the entity's facing.
                        if (entity != null && spriteIndex != 16) {
                            mirror = entity.facing & 3;
                        }

                        sprite.draw(screenGraphics, effectQueue[index][3], effectQueue[index][4], effectQueue[index][5], effectQueue[index][6], mirror, 0, 0);
                        if (spriteIndex == 16 && effectQueue[index][3] == 76) {
                            drawText(screenGraphics, getString(1003), effectQueue[index][5], effectQueue[index][6] - 4, 1, 1, 1);
                        }
                    }

                    if (target == -1) {
                        effectQueue[index][4]++;
                        // The effect ends after the last frame of the animation in column 3.
                        if (effectQueue[index][4] >= sprite.frameCount(effectQueue[index][3])) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                }
                case 2:
                    if (effectQueue[index][1] == target) {
                        screenGraphics.setColor(effectQueue[index][2]);
                        screenGraphics.drawLine(effectQueue[index][3], effectQueue[index][4], effectQueue[index][5], effectQueue[index][6]);
                    }

                    // A line lasts for exactly one advancing pass.
                    if (target == -1) {
                        index = removeEffect(index);
                    }
                    break;
                case 5:
                    if (effectQueue[index][1] == target) {
                        drawText(screenGraphics, logLines[effectQueue[index][2]], effectQueue[index][3], effectQueue[index][4], 33, 0, effectQueue[index][6]);
                    }

                    if (target == -1) {
                        // Column 5 is the remaining life. The text rises 3 px per tick and stays
                        // for life + 1 ticks.
                        effectQueue[index][4] -= 3;
                        if (--effectQueue[index][5] < 0) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                case 6:
                    if (effectQueue[index][1] == target) {
                        int flip = 0;
                        // The last eight ticks are drawn with flip 0, the earlier ones with flip
                        // 1.
                        if (effectQueue[index][5] > 7) {
                            flip = 1;
                        }

                        Entity entity;
                        if ((entity = findEntity(target)) != null) {
                            // Entity coordinates are fixed point with 8 fractional bits, and the
                            // subtraction binds before the shift. For example, y = 0x1400 and z =
                            // 0x200 give (0x1200 >> 8) = 18 px.
                            drawText(screenGraphics, logLines[effectQueue[index][2]], (entity.x >> 8) + effectQueue[index][3], (entity.y - entity.z >> 8) + effectQueue[index][4], 33, flip, effectQueue[index][6]);
                        }
                    }

                    if (target == -1) {
                        effectQueue[index][4] -= 2;
                        if (--effectQueue[index][5] < 0) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                case 7: {
                    Entity entity;
                    if (effectQueue[index][1] == target && (entity = findEntity(target)) != null) {
                        entity.updateBounds();
                        int x = (Entity.bounds[0] + Entity.bounds[2]) / 2 >> 8;
                        int y = Entity.bounds[1] >> 8;
                        String string = getString(effectQueue[index][2]);

                        // This kind advances on the drawing pass. Every 25 calls it turns the page
                        // by two lines and re-wraps the text at width 80. It ends once the page
                        // reaches lineCount / 2. The break also skips drawing on that call.
                        if (++effectQueue[index][4] > 24) {
                            effectQueue[index][3] += 2;
                            effectQueue[index][4] = 0;
                            layoutText(string, 80, 0);
                            if (effectQueue[index][3] >= lineCount / 2) {
                                index = removeEffect(index);
                            }
                            break;
                        }

                        int width = measureText(string, 0, string.length(), 0);
                        // Three arguments for script 5. The string id is pushed last, so it binds
                        // to the script's first parameter pair.
                        argStack[argTop++] = (width > 35 ? 23 : 35);
                        argStack[argTop++] = effectQueue[index][3];
                        argStack[argTop++] = effectQueue[index][2];
                        screenGraphics.translate(x, y);
                        runDrawCommands(screenGraphics, 5);
                        screenGraphics.translate(-x, -y);
                    }

                    // Column 5 is an overall timeout, counted on the advancing pass.
                    if (target == -1 && --effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                    }
                    break;
                }
                case 8: {
                    int spriteIndex = effectQueue[index][2];
                    Sprite sprite = sprites[spriteIndex];
                    if (effectQueue[index][1] == target && effectQueue[index][4] >= 0) {
                        // The frame wraps, so the effect can outlast its animation. It sinks 2 px
                        // per tick and is removed after 30 ticks.
                        sprite.draw(screenGraphics, effectQueue[index][3], effectQueue[index][4] % sprite.frameCount(effectQueue[index][3]), effectQueue[index][5], effectQueue[index][6], 0, 0, 0);
                    }

                    if (target == -1) {
                        effectQueue[index][4]++;
                        effectQueue[index][6] += 2;
                        if (effectQueue[index][4] >= 30) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                }
                case 9: {
                    Entity entity;
                    if (effectQueue[index][1] == target && (entity = findEntity(target)) != null) {
                        int x = (entity.x >> 8) + effectQueue[index][3];
                        int y = (entity.y - entity.z >> 8) + effectQueue[index][4];
                        screenGraphics.translate(x, y);
                        // One argument for script 41.
                        argStack[argTop++] = effectQueue[index][2];
                        runDrawCommands(screenGraphics, 41);
                        screenGraphics.translate(-x, -y);
                    }

                    if (target == -1 && --effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                    }
                    break;
                }
                case 13:
                    if (effectQueue[index][1] == target) {
                        int flip = 0;
                        if (effectQueue[index][5] > 7) {
                            flip = 1;
                        }

                        Entity entity;
                        if ((entity = findEntity(target)) != null) {
                            drawText(screenGraphics, effectQueue[index][2], (entity.x >> 8) + effectQueue[index][3], (entity.y - entity.z >> 8) + effectQueue[index][4], 33, flip, effectQueue[index][6]);
                        }
                    }

                    if (target == -1) {
                        effectQueue[index][4] -= 2;
                        if (--effectQueue[index][5] < 0) {
                            index = removeEffect(index);
                        }
                    }
                    break;
            }
        }
    }

    private static void drawText(String text, int x, int y, int arg3, int arg4) {
        int length = text.length();

        drawText(screenGraphics, text, 120, 100, 17, 1, 0);

        for (int k = 0; k < length; k++) {
            char charAt;
            if ((charAt = text.charAt(k)) != ' ' && (charAt < '!' || charAt >= 127)) {
                int index = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßüАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ←↑→↓♀♂".indexOf(charAt);
            }

            if (arg4 == 1) {
                char ch = text.charAt(k);
            }

            arg4 -= 2;
        }
    }

    // Runs the draw-command script stored at the given index; each command is prefixed by its length.
    private static void runDrawCommands(Graphics graphics, int index) {
        int offsetX = 0;
        int offsetY = 0;
        // animDurations[index] points at the script's command count. Each command follows as a
        // length, then an opcode, then its parameters. The length counts the opcode plus its
        // parameters, so a fillRect command (length 5) takes 6 shorts.
        int pos = animDurations[index] + 1;

        for (int n = 0; n < animIndices[animDurations[index]]; n++) {
            switch (animIndices[pos + 1]) {
                case 1:
                    // The colour is split over two shorts. The low half is masked so sign
                    // extension does not clobber the high half: 0x00FF and (short) 0xFF00 give
                    // 0x00FFFF00.
                    graphics.setColor(animIndices[pos + 1 + 1] << 16 | (animIndices[pos + 1 + 2] & 0xFFFF));
                    break;
                case 2:
                    graphics.drawLine(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4]);
                    break;
                case 3:
                case 15:
                    graphics.drawRect(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4]);
                    break;
                case 4:
                    graphics.fillRect(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4]);
                    break;
                case 5:
                    graphics.fillTriangle(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                    break;
                case 6:
                case 14:
                case 16:
                    drawText(graphics, getString(animIndices[pos + 1 + 1]), animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                    break;
                case 7:
                    try {
                        // A negative animation number hides the sprite.
                        if (animIndices[pos + 1 + 2] >= 0) {
                            int frames = sprites[animIndices[pos + 1 + 1]].frameCount(animIndices[pos + 1 + 2]);
                            sprites[animIndices[pos + 1 + 1]].draw(graphics, animIndices[pos + 1 + 2], animFrame2 % frames, animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6], 0, 0);
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // an invalid sprite or animation is skipped
                    }
                    break;
                case 8:
                    graphics.setClip(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4]);
                    break;
                case 9: {
                    int active = 0;
                    int activeBefore = 0;
                    for (int k = 0; k < unitCounters.length; k++) {
                        if (unitCounters[k] != 0) {
                            active++;
                            // Active units before animPhase shift the start angle so that the unit
                            // at animPhase lands at 90 degrees. With 3 active units the step is
                            // 120.
                            if (k < animPhase) {
                                activeBefore++;
                            }
                        }
                    }

                    if (active != 0) {
                        int step = 360 / active;
                        int angle = 90 + activeBefore * step;
                        short spin;
                        // Parameter 4 is a spin countdown written back into the script data. Each
                        // call moves it one step toward 0 and offsets the angle proportionally, so
                        // the ring eases into place. Parameter 6 is the divisor and must not be 0
                        // while spinning.
                        if ((spin = animIndices[pos + 1 + 4]) != 0) {
                            int next = spin - (spin > 0 ? 1 : -1);
                            angle += step * next / animIndices[pos + 1 + 6];
                            animIndices[pos + 1 + 4] = (short) next;
                        }

                        short x0 = animIndices[pos + 1 + 1];
                        short y0 = animIndices[pos + 1 + 2];
                        short radius = animIndices[pos + 1 + 3];
                        Sprite ring = sprites[18];
                        int[][] layout;
                        if (subState != 3 && subState != 15 && subState != 19 && subState != 22) {
                            layout = collisionBoxes;
                        } else {
                            layout = alternateLayouts;
                        }

                        for (int j = 0; j < unitCounters.length; j++) {
                            if (unitCounters[j] != 0) {
                                // The trig lookup is scaled by 256, so the shift turns the offset
                                // back into pixels.
                                int px = x0 + (radius * lookupTrig(angle, false) >> 8);
                                int py = y0 + (radius * lookupTrig(angle, true) >> 8);
                                ring.draw(graphics, layout[j][1], 0, px, py, 0, 0, 0);
                                angle -= step;
                            }
                        }

                        int cx = x0 + (radius * lookupTrig(90, false) >> 8);
                        int cy = y0 + (radius * lookupTrig(90, true) >> 8);
                        int frames = sprites[16].frameCount(25);
                        // The marker at 90 degrees animates only when there is more than one unit
                        // to choose from.
                        sprites[16].draw(graphics, 25, active > 1 ? animFrame % frames : 0, cx, cy, 0, 0, 0);
                    }
                    break;
                }
                case 10: {
                    drawNumber(graphics, animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                    break;
                }
                case 11: {
                    drawText(graphics, String.valueOf((char) animIndices[pos + 1 + 1]), animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                    break;
                }
                case 12: {
                    drawTextSpan(graphics, getString(animIndices[pos + 1 + 1]), animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6], animIndices[pos + 1 + 7], animIndices[pos + 1 + 8], animIndices[pos + 1 + 9]);
                    break;
                }
                case 17:
                    graphics.translate(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2]);
                    // Translations accumulate and are undone after the last command, so the
                    // caller's origin is unchanged.
                    offsetX += animIndices[pos + 1 + 1];
                    offsetY += animIndices[pos + 1 + 2];
                    break;
                case 18: {
                    drawNumber(graphics, flags[animIndices[pos + 1 + 1]], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                    break;
                }
                case 19: {
                    short child;
                    // A nested script inherits the current translation and shares argStack.
                    runDrawCommands(graphics, child = animIndices[pos + 1 + 1]);
                    break;
                }
                case 20: {
                    // Parameter 5 is a percentage of the full width in parameter 3: 80 * 25 / 100
                    // = 20 px.
                    int width = animIndices[pos + 1 + 5] * animIndices[pos + 1 + 3] / 100;
                    graphics.fillRect(animIndices[pos + 1 + 1], animIndices[pos + 1 + 2], width, animIndices[pos + 1 + 4]);
                    break;
                }
                case 21:
                case 23: {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    if (animIndices[pos + 1] == 21) {
                        int clipW;
                        // The clip width is a percentage of parameter 7. A positive percentage
                        // that rounds down to 0 still shows 1 px: 9 * 5 / 100 = 0, so 1 is used.
                        if ((clipW = animIndices[pos + 1 + 9] * animIndices[pos + 1 + 7] / 100) <= 0 && animIndices[pos + 1 + 9] > 0) {
                            clipW = 1;
                        }

                        graphics.setClip(animIndices[pos + 1 + 5], animIndices[pos + 1 + 6], clipW, animIndices[pos + 1 + 8]);
                        int frames = sprites[animIndices[pos + 1 + 1]].frameCount(animIndices[pos + 1 + 2]);
                        sprites[animIndices[pos + 1 + 1]].draw(graphics, animIndices[pos + 1 + 2], animFrame % frames, animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], 0, 0, 0);
                    } else {
                        // Text is clipped from its x to 14 px short of the 240 px edge.
                        graphics.setClip(animIndices[pos + 1 + 2], clipY, 240 - animIndices[pos + 1 + 2] - 14, clipHeight);
                        if (getString(animIndices[pos + 1 + 1]).length() >= 12) {
                            drawText(graphics, getString(animIndices[pos + 1 + 1]), loadStep + animIndices[pos + 1 + 2] + animIndices[pos + 1 + 8], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                            // Strings of 12 or more chars scroll left 1 px per call. Once the
                            // whole string plus 5 px has passed, the scroll restarts 5 px to the
                            // right. loadStep is shared by every marquee.
                            if (--loadStep <= -(getString(animIndices[pos + 1 + 1]).length() * charWidth + 5)) {
                                loadStep = 5;
                            }
                        } else {
                            drawText(graphics, getString(animIndices[pos + 1 + 1]), animIndices[pos + 1 + 2] + animIndices[pos + 1 + 8], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                        }
                    }

                    // The clip is restored for both commands 21 and 23.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 22: {
                    drawTextSpan(graphics, getString(flags[animIndices[pos + 1 + 1]]), animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6], animIndices[pos + 1 + 7], animIndices[pos + 1 + 8], animIndices[pos + 1 + 9]);
                    break;
                }
                case 24:
                    if (labels != null && labels[animIndices[pos + 1 + 1]] != null) {
                        drawText(graphics, labels[animIndices[pos + 1 + 1]], animIndices[pos + 1 + 2], animIndices[pos + 1 + 3], animIndices[pos + 1 + 4], animIndices[pos + 1 + 5], animIndices[pos + 1 + 6]);
                    }
                    break;
                case 100: {
                    // Parameters come in pairs. Each pair takes one value from argStack, and the
                    // first number of the pair is offset by this command's position n. If too few
                    // values are stacked, none are taken.
                    int pairs = (animIndices[pos] - 1) / 2;
                    if (argTop >= pairs) {
                        for (int m = 1; m < animIndices[pos]; m += 2) {
                            setValue(index, animIndices[pos + 1 + m] + n, animIndices[pos + 1 + m + 1], argStack[--argTop]);
                        }
                    }
                    break;
                }
            }

            // Skips the length short itself plus the length it records.
            pos += animIndices[pos] + 1;
        }

        if (offsetX != 0 || offsetY != 0) {
            graphics.translate(-offsetX, -offsetY);
        }
    }

    private static void drawCommandsAt(Graphics graphics, int index, int dx, int dy) {
        // Shifts the script down by dy and restores the origin afterwards.
        graphics.translate(0, dy);
        runDrawCommands(graphics, index);
        graphics.translate(0, -dy);
    }
}
