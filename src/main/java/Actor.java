/*
 * Draws and moves one game actor whose behaviour depends on its numeric type, action and params
 * fields. paint draws type-specific decorations around drawBody, picks a sprite remap table for
 * the stage mode and finishes with Game.endPaint. move advances the actor along its angle by
 * frameDelay on each call, and uses followTarget to drag riders and linked entities along.
 * updateState switches the action, then acts on a next-action code read from the shared animData
 * table, which findDataIndex and readData index into. Positions carry 8 fractional bits, so >> 8
 * turns them into pixels and << 8 turns pixels back.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends Entity {

    /**
     * Heading in degrees, fed to Game.trig through offsetX and offsetY; turnAround keeps a
     * non-negative heading within 0 to 359.
     */
    int angle = -1;
    int action;
    /**
     * Reset to -1 by updateState before every action change.
     */
    int pendingAction = -1;
    int frameMark;
    /**
     * move uses this as the distance travelled along angle on each call, so zero means the actor
     * is not moving; paint also reads the player's value to pick a chain frame.
     */
    int frameDelay;
    /**
     * move adds this to frameDelay on each call as an acceleration; in move's hop branch it is
     * instead vertical speed, added to height and lowered by 640 per call.
     */
    int frameOffset;
    /**
     * The actor this one hangs from. paint and move compare the player's parent with an actor to
     * tell whether the player is on it, and move walks this link for type 1.
     */
    Actor parent;
    private static int cachedIndex;
    int delay;
    int counter;
    /**
     * Passed to Game.notifyLink when the action becomes -2.
     */
    int linkId = -1;
    /**
     * For type 302, colorR and colorG hold the far end of the drawn beam, in the same fixed-point
     * units as posX and posY.
     */
    int colorR;
    int colorG;
    int colorB;

    /**
     * Index into bounds; -1 means no animation and makes findDataIndex return -1.
     */
    int animation = -1;
    /**
     * Start of the current record in animData, or -1 when there is none; readData adds its offset
     * to this.
     */
    int animIndex = -1;
    /**
     * bounds[animation] gives the position in animData of that animation's record count.
     */
    public static short[] bounds;
    public static short[] animData;

    /**
     * Callers check animIndex != -1 first. updateState reads offset 1 as the next-action code, and
     * move reads offset 2 as the hop marker.
     */
    final int readData(int offset) {
        return animData[animIndex + offset];
    }

    /**
     * paint hands this table to Sprite.remap; it keeps its last value when the stage mode selects
     * no table.
     */
    byte[] data;
    public static int pendingSpawn;
    /**
     * paint picks a row from this table in stage mode 40, by type and action.
     */
    public static final byte[][] frameTable = { { 0, 2, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 1, 2, 0, 0 } };
    /**
     * paint picks a row from this table in stage mode 45: row 1 for type 37, row 0 otherwise.
     */
    private static byte[][] flagTable = { { 0 }, { 1 } };

    int[] area;

    static short[][] mapData;
    static short[][] animTable;
    static short[][] costTable;
    static short[][] spriteCache = new short[3][];

    static String label;

    static int scratch;

    private static boolean enabled;

    static int identity(int x) {
        return x;
    }

    /**
     * paint draws type-specific decorations before and after the body, then calls Game.endPaint
     * with this actor's id. Type 91 returns early after painting the overlay, so it skips both the
     * body and endPaint.
     */
    public void paint(Graphics g) {
        // In stage mode 8, type 24 with subtype 3 or 4 gets a marker drawn under the body, raised
        // by height.
        if (type == 24 && stage.mode == 8 && (subtype == 3 || subtype == 4)) {
            Sprite sp = Game.sprites[15];
            int frame = sp.frameFor(8, 0);
            sp.drawFrame(g, frame, (posX) >> 8, (posY - height) >> 8, 0);
        }
        // Types 35 and 13 draw an extra sprite in these actions. For action 101 the frame is half
        // the ticks elapsed since frameMark, modulo the frame count.
        if ((type == 35 && (angle == 90) && (action == 104 || action == 106)) || (type == 13 && (action == 101 || action == 106))) {
            int frameNum = 1;
            int yPos = delay;
            // Type 13 places the sprite delay units above posY, while type 35 uses delay itself as
            // the y coordinate.
            if (type == 13) {
                frameNum = 5;
                yPos = posY - delay;
            }
            if (action == 101) {
                Game.sprites[15].draw(g, 7, (Game.tick - frameMark) / 2 % Game.sprites[15].frameCount(7), (posX) >> 8, (yPos) >> 8, flags, 0, 0);
            } else {
                Game.sprites[15].draw(g, frameNum, 0, (posX) >> 8, (yPos) >> 8, flags, 0, 0);
            }
        } else if (type == 8) {
            // Icon over a type 8 actor that is not focused and lacks flag 0x40000000. delay values
            // 1 to 4 pick the icon; any other non-zero value leaves id at -1.
            if (delay != 0 && Game.focused != this && (flags & 0x40000000) == 0) {
                int id = -1;
                if (delay == 1) {
                    id = 26;
                } else if (delay == 3) {
                    id = 27;
                } else if (delay == 2) {
                    id = 28;
                } else if (delay == 4) {
                    id = 31;
                }
                // The icon sits 56 pixels above the feet, or 28 pixels in stage mode 8 and for
                // subtype 187 in mode 0.
                int hpOffset = 56;
                if (stage.mode == 8) {
                    hpOffset = 28;
                } else if (stage.mode == 0 && subtype == 187) {
                    hpOffset = 28;
                }
                Game.sprites[16].draw(g, id, Game.tick % Game.sprites[16].frameCount(id), (posX) >> 8, (posY >> 8) - hpOffset, 0, 0, 0);
            }
            if (params[8] == 10 || params[8] == 12) {
                if (action == 213 || action == 214) {
                    Game.sprites[16].draw(g, 32, Game.tick % 12 / 2, (posX) >> 8, (posY >> 8) - 50, 0, 0, 0);
                }
                // In action 214 the projectile blinks, showing only for the first 3 of every 6
                // ticks; action 213 hides it.
                if (action != 213 && (action != 214 || Game.tick % 6 < 3)) {
                    // Subtypes map to headings in steps of 90: 93 gives 270, 94 gives 0 and 95
                    // gives 90. Facing bit 1 turns the heading round by 180.
                    int projAngle = ((subtype - 93) % 3 * 90 + 270) % 360;
                    if ((flags & 1) != 0) {
                        projAngle += 180;
                    }
                    // The projectile sprite sits 27 pixels out along that heading, with trig's
                    // product shifted down 8 bits. getBox then fills Entity.tempRect with its box
                    // before drawOverlay is called.
                    int projX = (posX >> 8) + (27 * Game.trig(projAngle, false) >> 8);
                    int projY = (posY >> 8) + (27 * Game.trig(projAngle, true) >> 8);
                    Sprite sp = Game.sprites[13];
                    int frame = sp.frameFor(2, 0);
                    sp.drawFrame(g, frame, projX, projY, 0);
                    sp.getBox(Entity.tempRect, frame, projX << 8, projY << 8, 0, 0, 0);
                    drawOverlay(g, false);
                }
            } else if (params[8] == 11) {
                Game.sprites[13].draw(g, 1, 0, (posX) >> 8, (posY >> 8), 0, 0, 0);
            } else if (params[8] == 11) {
                Game.sprites[13].draw(g, 1, 0, (posX) >> 8, (posY >> 8), 0, 0, 0);
            } else if (Game.focused == this && (stage.mode == 0 || stage.mode == 28)) {
                Game.sprites[16].draw(g, 42, 0, (posX) >> 8, (posY >> 8) - 56, 0, 0, 0);
            } else if (params[8] == 2) {
                if (stage.mode == 8 && subtype == 23) {
                    Game.sprites[15].draw(g, 1, 0, (posX) >> 8, (posY >> 8), 0, 0, 0);
                }
            }
        } else if (type == 91) {
            // Flag 0x1000 suppresses the overlay. The translate is undone after painting so later
            // actors draw in world coordinates.
            if ((flags & 0x1000) == 0) {
                g.translate(Game.viewX, Game.viewY - 40);
                Game.paintOwner = this;
                Game.paintOverlay(g);
                g.translate(-Game.viewX, -Game.viewY + 40);
            }
            return;
        } else if (type == 63) {
            Entity sir;
            // The chain is drawn only when params[4] names a type 28 entity.
            if ((sir = Game.findEntity(params[4])) != null && sir.type == 28) {
                // Segments run from params[0] to 3 pixels right of this actor, 4 pixels apart.
                // Frame 52 replaces 51 while the player rides this actor and is moving, or when
                // the end is away from the start.
                int startX = params[0];
                int endX = (posX >> 8) + 3;
                int step = 4;
                if (endX < startX) {
                    step = -step;
                }
                int frame = 51;
                if (((Actor) Game.player).parent == this && Game.player.frameDelay != 0) {
                    frame = 52;
                } else if (startX != endX - 3) {
                    frame = 52;
                }

                for (int x = startX; x < endX; x += step) {
                    Game.sprites[8].draw(g, frame, Game.tick % Game.sprites[8].frameCount(frame), x, params[1], 0, 0, 0);
                }
            }
        } else if (type == 66) {
            // For type 66, paint selects a stage option by Game.phase: option 0 in phase 10,
            // option 1 in phase 12.
            if (Game.phase == 10) {
                stage.select(0);
            } else if (Game.phase == 12) {
                stage.select(1);
            }
        } else if (type == 73 && (flags & 0x10000) != 0 && ((Actor) Game.player).parent != this) {
            Game.sprites[16].draw(g, 15, Game.tick % 2, (posX) >> 8, (posY) >> 8, 0, 0, 0);
        }
        if (stage != null) {
            // Sprite.remap is static, so it is set on every paint. The table chosen here replaces
            // whatever the previous actor left in it.
            if (stage.mode == 40) {
                if (type == 22 && params[4] >= 4 && params[4] <= 6) {
                    if (action == 112) {
                        data = frameTable[0];
                    } else if (action == 111) {
                        data = frameTable[1];
                    } else if (action == 113) {
                        data = frameTable[2];
                    } else if (action == -2) {
                        data = frameTable[1];
                    }
                } else if (type == 70 && Game.phase == 24) {
                    data = frameTable[3];
                } else {
                    data = frameTable[2];
                }
            } else if (stage.mode == 45) {
                if (type == 37) {
                    data = flagTable[1];
                } else {
                    data = flagTable[0];
                }
            }
        }
        Sprite.remap = data;
        // The body is skipped in states where the extra sprite drawn above stands in for it, and
        // for type 45 while Game.hideFlag is set.
        if ((type != 35 || action != 104) && (type != 13 || action != 101) && (type != 26 || action != 151) && (type != 8 || params[8] != 11) && (type != 45 || !Game.hideFlag)) {
            drawBody(g);
            // Flag 0x200000 shows counter as a bar. The full value is 40; it is 60 for type 4 and
            // for type 8 with params[8] 13, and 300 for type 8 with params[8] 15.
            if ((flags & 0x200000) != 0) {
                int maxVal = 40;
                if (type == 4 || (type == 8 && params[8] == 13)) {
                    maxVal = 60;
                } else if (type == 8 && params[8] == 15) {
                    maxVal = 300;
                }
                drawBar(g, counter, maxVal);
            }
        }
        if (type == 26 && action == 151) {
            Game.sprites[11].draw(g, 25, (Game.tick - frameMark) % 10, (posX) >> 8, (posY) >> 8, 0, 0, 0);
        }
        // This second chain runs after the body, so its markers are drawn on top.
        if (type == 37) {
            // The marker shows while the actor is in action 0 and not carried by the player.
            if (Game.player.carried != this && action == 0) {
                Game.sprites[16].draw(g, 40, Game.tick % Game.sprites[16].frameCount(40), (posX) >> 8, (posY >> 8) - 20, 0, 0, 0);
            }
        } else if (type == 11) {
            if (action == 555) {
                // The vertical offset drops by 20 pixels for each unit of params[4]: 0 gives +40,
                // 2 gives 0.
                Game.sprites[16].draw(g, 15, Game.tick % Game.sprites[16].frameCount(15), (posX) >> 8, (posY >> 8) - params[4] * 20 + 40, 0, 0, 0);
            }
        } else if (type == 13) {
            // type 13 has nothing more to draw here
        } else if (type == 15) {
            Actor tower;
            // Draws a cable to the entity named by params[4], with both ends raised by the same
            // amount: a centre line between two edge lines one pixel above and below.
            if ((tower = (Actor) Game.findEntity(params[4])) != null) {
                Game.drawLine(2, -1, 3485228, (posX) >> 8, ((posY - 15360) >> 8) - 1, (tower.posX) >> 8, ((tower.posY - 15360) >> 8) - 1);
                Game.drawLine(2, -1, 3485228, (posX) >> 8, ((posY - 15360) >> 8) + 1, (tower.posX) >> 8, ((tower.posY - 15360) >> 8) + 1);
                Game.drawLine(2, -1, 10910801, (posX) >> 8, (posY - 15360) >> 8, (tower.posX) >> 8, (tower.posY - 15360) >> 8);
            }
        } else if (type == 65) {
            // params[4] and params[5] name the left and right posts. The frame is a vertical line
            // at each post plus a top bar 82 pixels above this actor, each drawn twice, one pixel
            // apart, in two colours.
            Actor wallL = (Actor) Game.findEntity(params[4]);
            Actor wallR = (Actor) Game.findEntity(params[5]);
            g.setColor(10910801);
            g.drawLine((wallL.posX >> 8) - 1, (posY >> 8) - 82, (wallL.posX >> 8) - 1, (wallL.posY >> 8));
            g.setColor(3485228);
            g.drawLine((wallL.posX >> 8), (posY >> 8) - 82, (wallL.posX >> 8), (wallL.posY >> 8));
            g.setColor(10910801);
            g.drawLine((wallL.posX >> 8), (posY >> 8) - 82 - 1, (wallR.posX >> 8), (posY >> 8) - 82 - 1);
            g.setColor(3485228);
            g.drawLine((wallL.posX >> 8), (posY >> 8) - 82, (wallR.posX >> 8), (posY >> 8) - 82);
            g.setColor(10910801);
            g.drawLine((wallR.posX >> 8) - 1, (posY >> 8) - 82, (wallR.posX >> 8) - 1, (wallR.posY >> 8));
            g.setColor(3485228);
            g.drawLine((wallR.posX >> 8), (posY >> 8) - 82, (wallR.posX >> 8), (wallR.posY >> 8));
        } else if (type == 17) {
            if (action == -2 || action == 6) {
                // Drawn 150 pixels below the actor while it is in action -2 or 6.
                Game.sprites[11].draw(g, 18, Game.tick % Game.sprites[11].frameCount(18), (posX) >> 8, (posY >> 8) + 150, 0, 0, 0);
            } else if ((flags & 0x10000) != 0) {
                Game.sprites[16].draw(g, 73, Game.tick % 4, posX >> 8, (posY >> 8) + 25, 0, 0, 0);
            }
        } else if (type == 9) {
            if (action == 0) {
                Game.sprites[16].draw(g, 4, Game.tick % 2, posX >> 8, (posY - height >> 8) + 95, 0, 0, 0);
            }
        } else if (type == 61) {
            // Hidden while the player is in action 147, 148 or 155.
            if (Game.player.action != 148 && Game.player.action != 155 && Game.player.action != 147) {
                Game.sprites[16].draw(g, 31, Game.tick % 2, posX >> 8, (posY - height) >> 8, 0, 0, 0);
            }
        } else if (type == 62) {
            if (delay == 0 && (flags & 0x10000) != 0) {
                Game.sprites[16].draw(g, 31, Game.tick % 2, posX >> 8, (posY - height - 4800) >> 8, 0, 0, 0);
            }
        } else if (type == 48) {
            if (action == 181 || action == 183) {
                // Countdown: elapsed ticks times 83, divided by 1000, subtracted from 9 in action
                // 181 or from 3 in action 183. For example, 24 ticks since frameMark gives
                // 1992/1000 = 1, so action 181 shows 8.
                int i = (Game.tick - frameMark) * 83 / 1000;
                int d;
                if (action == 181) {
                    d = 9 - i;
                } else {
                    d = 3 - i;
                }
                Game.drawText(g, Integer.toString(d), (posX) >> 8, ((posY - height) >> 8) - 25, 1, 0, 0);
            }
            // && binds tighter than ||, so this means action 181 in stage mode 5, or action 0; in
            // both cases the actor must not be carried by the player.
            if (action == 181 && stage.mode == 5 && Game.player.carried != this || action == 0 && Game.player.carried != this) {
                Game.sprites[16].draw(g, 40, Game.tick % 2, posX >> 8, ((posY - height) >> 8) - 25, 0, 0, 0);
            }
        } else if (type == 63) {
            // An arrow beside the actor, mirrored by facing, shows while flag 0x10000 is set and
            // the actor is within 14720 units of its anchor params[0]. When the player rides it,
            // the frame is 5 or 3 by the player's facing.
            boolean isRiding = (flags & 0x10000) != 0;
            int statusFrame = 4;
            if (((Actor) Game.player).parent == this) {
                statusFrame = (Game.player.flags & 1) != 0 ? 5 : 3;
            }
            boolean inRange = Math.abs((params[0] << 8) - posX) <= 14720;
            if (isRiding && inRange) {
                Game.sprites[16].draw(g, statusFrame, (Game.tick % 2), (posX >> 8) + ((flags & 1) != 0 ? -15 : 15), ((posY - height) >> 8) - 25, 0, 0, 0);
            }
        } else if (type == 302) {
            // Beam from this position to (colorR, colorG). dx and dy are the trig step for the
            // heading 90 degrees on, so the side lines sit one and two steps either side of the
            // white centre line.
            int x1 = posX;
            int y1 = posY;
            int x2 = colorR;
            int y2 = colorG;
            int dx = 256 * Game.trig((angle + 90) % 360, false) >> 8;
            int dy = 256 * Game.trig((angle + 90) % 360, true) >> 8;
            g.setColor(16737538);
            g.drawLine((x1 + dx) >> 8, (y1 + dy) >> 8, (x2 + dx) >> 8, (y2 + dy) >> 8);
            g.drawLine((x1 - dx) >> 8, (y1 - dy) >> 8, (x2 - dx) >> 8, (y2 - dy) >> 8);
            dx <<= 1;
            dy <<= 1;
            g.setColor(16711680);
            g.drawLine((x1 + dx) >> 8, (y1 + dy) >> 8, (x2 + dx) >> 8, (y2 + dy) >> 8);
            g.drawLine((x1 - dx) >> 8, (y1 - dy) >> 8, (x2 - dx) >> 8, (y2 - dy) >> 8);
            g.setColor(16777215);
            g.drawLine((x1) >> 8, (y1) >> 8, (x2) >> 8, (y2) >> 8);
        }
        // Reached on every path except type 91's early return.
        Game.endPaint(id);
    }

    /**
     * Fills val / max of the bar width in red inside a green outline. Type 32 uses an 80-pixel bar
     * at a fixed spot in the view; other types use a 40-pixel bar above the actor. With max 40 and
     * val 10 the fill is 10 pixels. With max 300 and val 1 the division gives 0, which is raised
     * to 2 so a non-zero value stays visible. max must not be 0.
     */
    final void drawBar(Graphics g, int val, int max) {
        int barWidth = type == 32 ? 80 : 40;
        int barY = type == 32 ? Game.viewY + 20 : ((posY - height) >> 8) - 50 - 10;
        int barX = type == 32 ? Game.viewX + 120 : (posX >> 8);
        int width;
        if ((width = val * barWidth / max) <= 0 && val > 0) {
            width = 2;
        }
        g.setColor(0xff0000);
        g.fillRect(barX - barWidth / 2, barY, width, 5);
        g.setColor(0x00ff00);
        g.drawRect(barX - barWidth / 2, barY, barWidth, 5);
    }

    final void move() {
        // Flag 32 freezes the actor for this call.
        if ((flags & 32) != 0) {
            return;
        }
        Entity nearest;
        // A Pickup in action 3 snaps to its target when within frameDelay, which here serves as a
        // pickup range rather than a speed.
        if (action == 3 && this instanceof Pickup && (nearest = ((Pickup) this).findTarget()) != null && isWithin(nearest.posX, nearest.posY, frameDelay)) {
            moveTo(nearest.posX, nearest.posY);
            return;
        }
        if (frameDelay != 0) {
            // An animation record whose third value is 32767 makes the actor hop. frameOffset acts
            // as vertical speed: height rises by it on each call while frameOffset drops by 640.
            // Starting at 1280, height goes 1280, 1920, 1920, 1280, 0, and the hop ends on the
            // fifth call.
            if (animIndex != -1 && readData(2) == 32767) {
                byte zone;
                // While falling, a tile value below 16 that stands high enough above elevation for
                // the current height ends the hop early, taking height off posY to land the actor
                // on it.
                if (frameOffset < 0 && (zone = Game.tileAt(posX, posY)) < 16 && zone - elevation >= ((height) >> 8) / 20 + 1) {
                    frameDelay = 0;
                    frameOffset = 0;
                    posY -= height;
                    height = 0;
                }
                height += frameOffset;
                frameOffset -= 640;
                if (height <= 0) {
                    frameDelay = 0;
                    frameOffset = 0;
                    height = 0;
                }
            } else {
                // Without the marker, frameOffset accelerates the ground speed instead.
                frameDelay += frameOffset;
            }

            // Type 32 with params[8] 0 moves by elevation in x and frameDelay in y, instead of
            // along angle.
            if (type == 32 && params[8] == 0) {
                posX += elevation;
                posY += frameDelay;
            } else {
                posX = offsetX(frameDelay);
                posY = offsetY(frameDelay);
            }
            computeBounds();

            // Type 60 carries other entities: its params[4] entity; the entities named in
            // params[6] and params[7] when they are type 8 or inside hitBox and not carried by the
            // player; and the player, plus whatever the player carries, when the player rides it.
            // computeBounds runs first so hitBox reflects the new position.
            if (type == 60) {
                Entity target = Game.findEntity(params[4]);
                if (target != null) {
                    followTarget(target);
                }
                computeBounds();

                for (int i = 0; i < 2; i++) {
                    Entity pickup = Game.findEntity(params[i + 6]);
                    if (pickup != null && (pickup.type == 8 || Entity.contains(pickup.posX, pickup.posY, hitBox)) && Game.player.carried != pickup) {
                        followTarget(pickup);
                        // A type 6 in action 116 also brings its own parent along.
                        if (pickup.type == 6 && ((Actor) pickup).action == 116) {
                            followTarget(((Actor) pickup).parent);
                        }
                    }
                }
                if (((Actor) (Game.player)).parent == this) {
                    followTarget(Game.player);
                    if (Game.player.carried != null) {
                        followTarget(Game.player.carried);
                    }
                }
            } else if (type == 1 && action == 152) {
                Actor b = parent;
                // If the parent is more than 14720 units from its anchor params[0], this step is
                // undone, the actor returns to action 0 and drops the link.
                boolean far = Math.abs((b.params[0] << 8) - b.posX) > 14720;
                if (far) {
                    posX = offsetX(-frameDelay);
                    posY = offsetY(-frameDelay);
                    computeBounds();
                    updateState(0);
                    parent = null;
                    return;
                }
                // Otherwise every link moves with this actor. A type 63 link measures its pixel
                // distance from its anchor params[0], then sets the type 28 or 59 entity named by
                // its params[4] to params[1] minus that distance, which ends the walk. Any other
                // link ends the walk at once.
                while (b != null) {
                    followTarget(b);
                    if (b.type == 63) {
                        int dist = Math.abs((b).posX - (b.params[0] << 8)) >> 8;
                        b = (Actor) (Game.findEntity(b.params[4]));
                        if (b != null && (b.type == 28 || b.type == 59)) {
                            b.posY = ((b.params[1] - dist) << 8);
                            b.computeBounds();
                            b = null;
                        }
                    } else {
                        b = null;
                    }
                }
            }
        }
    }

    // Approximates sqrt(dx * dx + dy * dy) with shifts only.
    public static int approxDistance(int dx, int dy) {
        // This gives about 246/256 of the larger side plus 102/256 of the smaller. For example, dx
        // 3 and dy 4 give (984 + 306) >> 8 = 5.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int a;
        int b;
        if (dx < dy) {
            a = dx;
            b = dy;
        } else {
            a = dy;
            b = dx;
        }
        return ((b << 8) - (b << 3) - (b << 1) + ((a << 6) + (a << 5) + (a << 2) + (a << 1))) >> 8;
    }

    /**
     * The test is inclusive: a distance equal to range counts as within.
     */
    public final boolean isWithin(int x, int y, int range) {
        boolean bl = false;
        if (approxDistance(posX - x, posY - y) <= range) {
            bl = true;
        }
        return bl;
    }

    /**
     * After setAction, the next-action code at readData(1) decides what follows. -2 clears the
     * slot and sets flag 8. With flag 8 set, any code other than -1 clears the flag and starts
     * that animation. -3 only clears flag 8, and -4 leaves things as they are. Any other value is
     * started as the next animation.
     */
    final void updateState(int newAction) {
        pendingAction = -1;
        setAction(newAction);
        if (animIndex != -1) {
            int nextAction;
            if ((nextAction = readData(1)) == -2) {
                Game.setSlot(id, -1);
                flags |= 8;
            } else if ((flags & 8) != 0 && nextAction != -1) {
                flags &= -9;
                startAnimation(nextAction);
            } else if (nextAction == -3) {
                flags &= -9;
            } else if (nextAction != -4) {
                startAnimation(nextAction);
                // In stage mode 11, starting next action 4, 5, 9, 15 or 44 also sends signal 13.
                if (stage != null && stage.mode == 11 && (nextAction == 5 || nextAction == 4 || nextAction == 15 || nextAction == 9 || nextAction == 44)) {
                    Game.signal(13);
                }
            }
        }

        // Action -2 marks the actor dead and notifies its link. Without an animation the slot is
        // cleared here, since the code above did not run.
        if (action == -2) {
            if (animIndex == -1) {
                Game.setSlot(id, -1);
                flags |= 8;
            }
            setDead(true);
            Game.notifyLink(linkId, 2, this);
            // Flag 0x40000 adds to the count in vars[250] and posts events to the player. With a
            // task active, the player's linkId takes the task's destination. When the count
            // reaches byte 11 of this level's 13-byte row in levelData, bit 2 is set in the task's
            // progress entry and the task ends. That entry is 45 plus five per vars[251] plus
            // activeTask, so vars[251] 1 with task 2 marks entry 52.
            if ((flags & 0x40000) != 0) {
                Game.vars[250]++;
                Game.player.postEvent(this, 21, 0, 0, 1);
                if (Game.activeTask != -1) {
                    short destMap = Game.taskTable[Game.vars[251]][Game.activeTask][1];
                    Game.player.linkId = destMap;
                    Game.player.postEvent(this, 1, 0, 0, 0);
                    int offset = Game.levelIndex * 13;
                    byte required = Game.levelData[offset + 11];
                    if (Game.vars[250] >= required) {
                        int subId = 45 + Game.vars[251] * 5 + Game.activeTask;
                        Game.progress[subId] |= 2;
                        Game.activeTask = -1;
                        Game.progress[55] = -1;
                    }
                }
            }
        }
        // Runs on every path so the bounds follow the new action.
        computeBounds();
    }

    /**
     * Searches the current animation's records in animData for one whose first value equals
     * direction. bounds[animation] points at a count followed by that many 5-short records; with
     * the count at index 10 holding 2, the records start at 11 and 16. Returns the index of the
     * match, or -1.
     */
    final int findDataIndex(int direction) {
        if (animation == -1) {
            return -1;
        }
        short offset = bounds[animation];
        for (int i = 0; i < animData[offset]; i++) {
            int idx = offset + 1 + i * 5;
            if (animData[idx] == direction) {
                return idx;
            }
        }
        return -1;
    }

    final int offsetX(int distance) {
        // The product is shifted down 8 bits, so trig's result acts as a factor over 256 on the
        // fixed-point distance.
        return posX + (distance * Game.trig(angle, false) >> 8);
    }

    final int offsetY(int distance) {
        return posY + (distance * Game.trig(angle, true) >> 8);
    }

    /**
     * Moves e by the same step this actor takes: frameDelay along this actor's angle. For an
     * Actor, its angle is swapped for this one's so its own offsetX and offsetY can be used, then
     * restored.
     */
    private void followTarget(Entity e) {
        if (e instanceof Actor) {
            Actor actor = (Actor) e;
            int oldAngle = actor.angle;
            actor.angle = angle;
            actor.posX = actor.offsetX(frameDelay);
            actor.posY = actor.offsetY(frameDelay);
            actor.angle = oldAngle;
            actor.computeBounds();
        } else {
            // Adding the difference keeps e at the same offset from this actor.
            e.posX += offsetX(frameDelay) - posX;
            e.posY += offsetY(frameDelay) - posY;
            e.computeBounds();
        }
    }

    public final void turnAround() {
        // For example, 270 becomes 450 % 360 = 90.
        angle += 180;
        angle %= 360;
    }

    // Fills the shared rectangle with the absolute box given by params[0..1] and params[4..7].
    final int[] computeCorners() {
        // params[0..1] plus params[4..5] give the corner in pixels, and params[6..7] the size.
        // params[0] 100, params[4] 5 and params[6] 20 give x from 105 to 125 pixels, stored in
        // fixed point. The array is shared, so getBox or a later call overwrites it.
        Entity.tempRect[0] = (params[4] + params[0]) << 8;
        Entity.tempRect[1] = (params[5] + params[1]) << 8;
        Entity.tempRect[2] = (params[6] << 8) + Entity.tempRect[0];
        Entity.tempRect[3] = (params[7] << 8) + Entity.tempRect[1];
        return Entity.tempRect;
    }

}
