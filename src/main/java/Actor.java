/*
 * Draws and moves one game actor whose behaviour depends on its numeric type, action and params
 * fields. paint draws type-specific decorations around drawBody, picks a sprite remap table for
 * the stage mode and finishes with GameCanvas.updateEffects. move advances the actor along its angle by
 * moveSpeed on each call, and uses dragAlong to drag riders and linked entities along.
 * updateState switches the action, then acts on a next-action code read from the shared animData
 * table, which findDataIndex and readData index into. Positions carry 8 fractional bits, so >> 8
 * turns them into pixels and << 8 turns pixels back.
 */
import javax.microedition.lcdui.Graphics;
import java.util.Vector;

public class Actor extends Entity {

    /**
     * Heading in degrees, fed to GameCanvas.sinCos through offsetX and offsetY; turnAround keeps a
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
    int moveSpeed;
    /**
     * move adds this to moveSpeed on each call as an acceleration; in move's hop branch it is
     * instead vertical speed, added to height and lowered by 640 per call.
     */
    int frameOffset;
    /**
     * The actor this one hangs from. paint and move compare the player's parent with an actor to
     * tell whether the player is on it, and move walks this link for type 1.
     */
    Actor parent;
    private static int lastHitFrame;
    int delay;
    int counter;
    /**
     * Passed to GameCanvas.executeBlock when the action becomes -2.
     */
    int linkId = -1;
    /**
     * For type 302, goalX and goalY hold the far end of the drawn beam, in the same fixed-point
     * units as x and y.
     */
    int goalX;
    int goalY;
    int goalHeight;

    /**
     * Index into animStarts; -1 means no animation and makes findDataIndex return -1.
     */
    int animation = -1;
    /**
     * Start of the current record in animData, or -1 when there is none; readData adds its offset
     * to this.
     */
    int animIndex = -1;
    /**
     * animStarts[animation] gives the position in animData of that animation's record count.
     */
    public static short[] animStarts;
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
    byte[] frames;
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

    static short[][] statTable;
    static short[][] animTable;
    static short[][] statScales;
    static short[][] statBuffers = new short[3][];

    static String label;

    static int scratch;

    private static boolean enabled;

    int elevation;
    int timer;
    int value;
    int offset;
    Actor carried;
    Actor target;

    static int imageFor(int x) {
        return x;
    }

    /**
     * paint draws type-specific decorations before and after the body, then calls GameCanvas.updateEffects
     * with this actor's id. Type 91 returns early after painting the overlay, so it skips both the
     * body and updateEffects.
     */
    public void draw(Graphics g) {
        // In stage mode 8, type 24 with spriteAnim 3 or 4 gets a marker drawn under the body, raised
        // by height.
        if (kind == 24 && sprite.kind == 8 && (spriteAnim == 3 || spriteAnim == 4)) {
            Sprite sp = GameCanvas.sprites[15];
            int frame = sp.findFrame(8, 0);
            sp.drawFrame(g, frame, (x) >> 8, (y - height) >> 8, 0);
        }
        // Types 35 and 13 draw an extra sprite in these actions. For action 101 the frame is half
        // the ticks elapsed since frameMark, modulo the frame count.
        if ((kind == 35 && (angle == 90) && (action == 104 || action == 106)) || (kind == 13 && (action == 101 || action == 106))) {
            int frameNum = 1;
            int yPos = delay;
            // Type 13 places the sprite delay units above y, while type 35 uses delay itself as
            // the y coordinate.
            if (kind == 13) {
                frameNum = 5;
                yPos = y - delay;
            }
            if (action == 101) {
                GameCanvas.sprites[15].draw(g, 7, (GameCanvas.animFrame - frameMark) / 2 % GameCanvas.sprites[15].frameCount(7), (x) >> 8, (yPos) >> 8, flags, 0, 0);
            } else {
                GameCanvas.sprites[15].draw(g, frameNum, 0, (x) >> 8, (yPos) >> 8, flags, 0, 0);
            }
        } else if (kind == 8) {
            // Icon over a type 8 actor that is not focused and lacks flag 0x40000000. delay values
            // 1 to 4 pick the icon; any other non-zero value leaves iconAnim at -1.
            if (delay != 0 && GameCanvas.cursorActor != this && (flags & 0x40000000) == 0) {
                int iconAnim = -1;
                if (delay == 1) {
                    iconAnim = 26;
                } else if (delay == 3) {
                    iconAnim = 27;
                } else if (delay == 2) {
                    iconAnim = 28;
                } else if (delay == 4) {
                    iconAnim = 31;
                }
                // The icon sits 56 pixels above the feet, or 28 pixels in stage mode 8 and for
                // spriteAnim 187 in mode 0.
                int iconOffset = 56;
                if (sprite.kind == 8) {
                    iconOffset = 28;
                } else if (sprite.kind == 0 && spriteAnim == 187) {
                    iconOffset = 28;
                }
                GameCanvas.sprites[16].draw(g, iconAnim, GameCanvas.animFrame % GameCanvas.sprites[16].frameCount(iconAnim), (x) >> 8, (y >> 8) - iconOffset, 0, 0, 0);
            }
            if (attrs[8] == 10 || attrs[8] == 12) {
                if (action == 213 || action == 214) {
                    GameCanvas.sprites[16].draw(g, 32, GameCanvas.animFrame % 12 / 2, (x) >> 8, (y >> 8) - 50, 0, 0, 0);
                }
                // In action 214 the projectile blinks, showing only for the first 3 of every 6
                // ticks; action 213 hides it.
                if (action != 213 && (action != 214 || GameCanvas.animFrame % 6 < 3)) {
                    // spriteAnim values map to headings in steps of 90: 93 gives 270, 94 gives 0 and 95
                    // gives 90. Facing bit 1 turns the heading round by 180.
                    int projAngle = ((spriteAnim - 93) % 3 * 90 + 270) % 360;
                    if ((flags & 1) != 0) {
                        projAngle += 180;
                    }
                    // The projectile sprite sits 27 pixels out along that heading, with trig's
                    // product shifted down 8 bits. getBox then fills Entity.scratchBox with its box
                    // before drawOverlay is called.
                    int projX = (x >> 8) + (27 * GameCanvas.sinCos(projAngle, false) >> 8);
                    int projY = (y >> 8) + (27 * GameCanvas.sinCos(projAngle, true) >> 8);
                    Sprite sp = GameCanvas.sprites[13];
                    int frame = sp.findFrame(2, 0);
                    sp.drawFrame(g, frame, projX, projY, 0);
                    sp.getBox(Entity.scratchBox, frame, projX << 8, projY << 8, 0, 0, 0);
                    drawOverlay(g, false);
                }
            } else if (attrs[8] == 11) {
                GameCanvas.sprites[13].draw(g, 1, 0, (x) >> 8, (y >> 8), 0, 0, 0);
            } else if (attrs[8] == 11) {
                GameCanvas.sprites[13].draw(g, 1, 0, (x) >> 8, (y >> 8), 0, 0, 0);
            } else if (GameCanvas.cursorActor == this && (sprite.kind == 0 || sprite.kind == 28)) {
                GameCanvas.sprites[16].draw(g, 42, 0, (x) >> 8, (y >> 8) - 56, 0, 0, 0);
            } else if (attrs[8] == 2) {
                if (sprite.kind == 8 && spriteAnim == 23) {
                    GameCanvas.sprites[15].draw(g, 1, 0, (x) >> 8, (y >> 8), 0, 0, 0);
                }
            }
        } else if (kind == 91) {
            // Flag 0x1000 suppresses the overlay. The translate is undone after painting so later
            // actors draw in world coordinates.
            if ((flags & 0x1000) == 0) {
                g.translate(GameCanvas.camX, GameCanvas.camY - 40);
                GameCanvas.cloudActor = this;
                GameCanvas.drawClouds(g);
                g.translate(-GameCanvas.camX, -GameCanvas.camY + 40);
            }
            return;
        } else if (kind == 63) {
            Entity pulledEntity;
            // The chain is drawn only when attrs[4] names a type 28 entity.
            if ((pulledEntity = GameCanvas.findEntity(attrs[4])) != null && pulledEntity.kind == 28) {
                // Segments run from attrs[0] to 3 pixels right of this actor, 4 pixels apart.
                // Frame 52 replaces 51 while the player rides this actor and is moving, or when
                // the end is away from the start.
                int startX = attrs[0];
                int endX = (x >> 8) + 3;
                int step = 4;
                if (endX < startX) {
                    step = -step;
                }
                int frame = 51;
                if (GameCanvas.heroActor.parent == this && GameCanvas.heroActor.moveSpeed != 0) {
                    frame = 52;
                } else if (startX != endX - 3) {
                    frame = 52;
                }

                for (int segmentX = startX; step > 0 ? segmentX < endX : segmentX > endX; segmentX += step) {
                    GameCanvas.sprites[8].draw(g, frame, GameCanvas.animFrame % GameCanvas.sprites[8].frameCount(frame), segmentX, attrs[1], 0, 0, 0);
                }
            }
        } else if (kind == 66) {
            // For type 66, paint selects a stage option by GameCanvas.stageId: option 0 in stage 10,
            // option 1 in stage 12.
            if (GameCanvas.stageId == 10) {
                sprite.setVariant(0);
            } else if (GameCanvas.stageId == 12) {
                sprite.setVariant(1);
            }
        } else if (kind == 73 && (flags & 0x10000) != 0 && GameCanvas.heroActor.parent != this) {
            GameCanvas.sprites[16].draw(g, 15, GameCanvas.animFrame % 2, (x) >> 8, (y) >> 8, 0, 0, 0);
        }
        if (sprite != null) {
            // Sprite.remap is static, so it is set on every paint. The table chosen here replaces
            // whatever the previous actor left in it.
            if (sprite.kind == 40) {
                if (kind == 22 && attrs[4] >= 4 && attrs[4] <= 6) {
                    if (action == 112) {
                        frames = frameTable[0];
                    } else if (action == 111) {
                        frames = frameTable[1];
                    } else if (action == 113) {
                        frames = frameTable[2];
                    } else if (action == -2) {
                        frames = frameTable[1];
                    }
                } else if (kind == 70 && GameCanvas.cameraMode == 24) {
                    frames = frameTable[3];
                } else {
                    frames = frameTable[2];
                }
            } else if (sprite.kind == 45) {
                if (kind == 37) {
                    frames = flagTable[1];
                } else {
                    frames = flagTable[0];
                }
            }
        }
        Sprite.remap = frames;
        // The body is skipped in states where the extra sprite drawn above stands in for it, and
        // for type 45 while GameCanvas.modeFlag is set.
        if ((kind != 35 || action != 104) && (kind != 13 || action != 101) && (kind != 26 || action != 151) && (kind != 8 || attrs[8] != 11) && (kind != 45 || !GameCanvas.modeFlag)) {
            drawBody(g);
            // Flag 0x200000 shows counter as a bar. The full value is 40; it is 60 for type 4 and
            // for type 8 with attrs[8] 13, and 300 for type 8 with attrs[8] 15.
            if ((flags & 0x200000) != 0) {
                int maxVal = 40;
                if (kind == 4 || (kind == 8 && attrs[8] == 13)) {
                    maxVal = 60;
                } else if (kind == 8 && attrs[8] == 15) {
                    maxVal = 300;
                }
                drawBar(g, counter, maxVal);
            }
        }
        if (kind == 26 && action == 151) {
            GameCanvas.sprites[11].draw(g, 25, (GameCanvas.animFrame - frameMark) % 10, (x) >> 8, (y) >> 8, 0, 0, 0);
        }
        // This second chain runs after the body, so its markers are drawn on top.
        if (kind == 37) {
            // The marker shows while the actor is in action 0 and not carried by the player.
            if (GameCanvas.heroActor.carried != this && action == 0) {
                GameCanvas.sprites[16].draw(g, 40, GameCanvas.animFrame % GameCanvas.sprites[16].frameCount(40), (x) >> 8, (y >> 8) - 20, 0, 0, 0);
            }
        } else if (kind == 11) {
            if (action == 555) {
                // The vertical offset drops by 20 pixels for each unit of attrs[4]: 0 gives +40,
                // 2 gives 0.
                GameCanvas.sprites[16].draw(g, 15, GameCanvas.animFrame % GameCanvas.sprites[16].frameCount(15), (x) >> 8, (y >> 8) - attrs[4] * 20 + 40, 0, 0, 0);
            }
        } else if (kind == 13) {
            // type 13 has nothing more to draw here
        } else if (kind == 15) {
            Actor tower;
            // Draws a cable to the entity named by attrs[4], with both ends raised by the same
            // amount: a centre line between two edge lines one pixel above and below.
            if ((tower = (Actor) GameCanvas.findEntity(attrs[4])) != null) {
                GameCanvas.enqueue(2, -1, 3485228, (x) >> 8, ((y - 15360) >> 8) - 1, (tower.x) >> 8, ((tower.y - 15360) >> 8) - 1);
                GameCanvas.enqueue(2, -1, 3485228, (x) >> 8, ((y - 15360) >> 8) + 1, (tower.x) >> 8, ((tower.y - 15360) >> 8) + 1);
                GameCanvas.enqueue(2, -1, 10910801, (x) >> 8, (y - 15360) >> 8, (tower.x) >> 8, (tower.y - 15360) >> 8);
            }
        } else if (kind == 65) {
            // attrs[4] and attrs[5] name the left and right posts. The frame is a vertical line
            // at each post plus a top bar 82 pixels above this actor, each drawn twice, one pixel
            // apart, in two colours.
            Actor wallL = (Actor) GameCanvas.findEntity(attrs[4]);
            Actor wallR = (Actor) GameCanvas.findEntity(attrs[5]);
            g.setColor(10910801);
            g.drawLine((wallL.x >> 8) - 1, (y >> 8) - 82, (wallL.x >> 8) - 1, (wallL.y >> 8));
            g.setColor(3485228);
            g.drawLine((wallL.x >> 8), (y >> 8) - 82, (wallL.x >> 8), (wallL.y >> 8));
            g.setColor(10910801);
            g.drawLine((wallL.x >> 8), (y >> 8) - 82 - 1, (wallR.x >> 8), (y >> 8) - 82 - 1);
            g.setColor(3485228);
            g.drawLine((wallL.x >> 8), (y >> 8) - 82, (wallR.x >> 8), (y >> 8) - 82);
            g.setColor(10910801);
            g.drawLine((wallR.x >> 8) - 1, (y >> 8) - 82, (wallR.x >> 8) - 1, (wallR.y >> 8));
            g.setColor(3485228);
            g.drawLine((wallR.x >> 8), (y >> 8) - 82, (wallR.x >> 8), (wallR.y >> 8));
        } else if (kind == 17) {
            if (action == -2 || action == 6) {
                // Drawn 150 pixels below the actor while it is in action -2 or 6.
                GameCanvas.sprites[11].draw(g, 18, GameCanvas.animFrame % GameCanvas.sprites[11].frameCount(18), (x) >> 8, (y >> 8) + 150, 0, 0, 0);
            } else if ((flags & 0x10000) != 0) {
                GameCanvas.sprites[16].draw(g, 73, GameCanvas.animFrame % 4, x >> 8, (y >> 8) + 25, 0, 0, 0);
            }
        } else if (kind == 9) {
            if (action == 0) {
                GameCanvas.sprites[16].draw(g, 4, GameCanvas.animFrame % 2, x >> 8, (y - height >> 8) + 95, 0, 0, 0);
            }
        } else if (kind == 61) {
            // Hidden while the player is in action 147, 148 or 155.
            if (GameCanvas.heroActor.action != 148 && GameCanvas.heroActor.action != 155 && GameCanvas.heroActor.action != 147) {
                GameCanvas.sprites[16].draw(g, 31, GameCanvas.animFrame % 2, x >> 8, (y - height) >> 8, 0, 0, 0);
            }
        } else if (kind == 62) {
            if (delay == 0 && (flags & 0x10000) != 0) {
                GameCanvas.sprites[16].draw(g, 31, GameCanvas.animFrame % 2, x >> 8, (y - height - 4800) >> 8, 0, 0, 0);
            }
        } else if (kind == 48) {
            if (action == 181 || action == 183) {
                // Countdown: elapsed ticks times 83, divided by 1000, subtracted from 9 in action
                // 181 or from 3 in action 183. For example, 24 ticks since frameMark gives
                // 1992/1000 = 1, so action 181 shows 8.
                int elapsedSeconds = (GameCanvas.animFrame - frameMark) * 83 / 1000;
                int secondsLeft;
                if (action == 181) {
                    secondsLeft = 9 - elapsedSeconds;
                } else {
                    secondsLeft = 3 - elapsedSeconds;
                }
                GameCanvas.drawText(g, Integer.toString(secondsLeft), (x) >> 8, ((y - height) >> 8) - 25, 1, 0, 0);
            }
            // && binds tighter than ||, so this means action 181 in stage mode 5, or action 0; in
            // both cases the actor must not be carried by the player.
            if (action == 181 && sprite.kind == 5 && GameCanvas.heroActor.carried != this || action == 0 && GameCanvas.heroActor.carried != this) {
                GameCanvas.sprites[16].draw(g, 40, GameCanvas.animFrame % 2, x >> 8, ((y - height) >> 8) - 25, 0, 0, 0);
            }
        } else if (kind == 63) {
            // An arrow beside the actor, mirrored by facing, shows while flag 0x10000 is set and
            // the actor is within 14720 units of its anchor attrs[0]. When the player rides it,
            // the frame is 5 or 3 by the player's facing.
            boolean isActive = (flags & 0x10000) != 0;
            int statusFrame = 4;
            if (GameCanvas.heroActor.parent == this) {
                statusFrame = (GameCanvas.heroActor.flags & 1) != 0 ? 5 : 3;
            }
            boolean inRange = Math.abs((attrs[0] << 8) - x) <= 14720;
            if (isActive && inRange) {
                GameCanvas.sprites[16].draw(g, statusFrame, (GameCanvas.animFrame % 2), (x >> 8) + ((flags & 1) != 0 ? -15 : 15), ((y - height) >> 8) - 25, 0, 0, 0);
            }
        } else if (kind == 302) {
            // Beam from this position to (goalX, goalY). dx and dy are the trig step for the
            // heading 90 degrees on, so the side lines sit one and two steps either side of the
            // white centre line.
            int x1 = x;
            int y1 = y;
            int x2 = goalX;
            int y2 = goalY;
            int dx = 256 * GameCanvas.sinCos((angle + 90) % 360, false) >> 8;
            int dy = 256 * GameCanvas.sinCos((angle + 90) % 360, true) >> 8;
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
        GameCanvas.updateEffects(id);
    }

    /**
     * Fills val / max of the bar width in red inside a green outline. Type 32 uses an 80-pixel bar
     * at a fixed spot in the view; other types use a 40-pixel bar above the actor. With max 40 and
     * val 10 the fill is 10 pixels. With max 300 and val 1 the division gives 0, which is raised
     * to 2 so a non-zero value stays visible. max must not be 0.
     */
    final void drawBar(Graphics g, int val, int max) {
        int barWidth = kind == 32 ? 80 : 40;
        int barY = kind == 32 ? GameCanvas.camY + 20 : ((y - height) >> 8) - 50 - 10;
        int barX = kind == 32 ? GameCanvas.camX + 120 : (x >> 8);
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
        // A Pickup in action 3 snaps to its target when within moveSpeed, which here serves as a
        // pickup range rather than a speed.
        if (action == 3 && this instanceof Pickup && (nearest = ((Pickup) this).findTarget()) != null && isWithin(nearest.x, nearest.y, moveSpeed)) {
            moveTo(nearest.x, nearest.y);
            return;
        }
        if (moveSpeed != 0) {
            // An animation record whose third value is 32767 makes the actor hop. frameOffset acts
            // as vertical speed: height rises by it on each call while frameOffset drops by 640.
            // Starting at 1280, height goes 1280, 1920, 1920, 1280, 0, and the hop ends on the
            // fifth call.
            if (animIndex != -1 && readData(2) == 32767) {
                byte zone;
                // While falling, a tile value below 16 that stands high enough above elevation for
                // the current height ends the hop early, taking height off y to land the actor
                // on it.
                if (frameOffset < 0 && (zone = GameCanvas.getTileTypeAt(x, y)) < 16 && zone - elevation >= ((height) >> 8) / 20 + 1) {
                    moveSpeed = 0;
                    frameOffset = 0;
                    y -= height;
                    height = 0;
                }
                height += frameOffset;
                frameOffset -= 640;
                if (height <= 0) {
                    moveSpeed = 0;
                    frameOffset = 0;
                    height = 0;
                }
            } else {
                // Without the marker, frameOffset accelerates the ground speed instead.
                moveSpeed += frameOffset;
            }

            // Type 32 with attrs[8] 0 moves by elevation in x and moveSpeed in y, instead of
            // along angle.
            if (kind == 32 && attrs[8] == 0) {
                x += elevation;
                y += moveSpeed;
            } else {
                x = offsetX(moveSpeed);
                y = offsetY(moveSpeed);
            }
            computeBounds();

            // Type 60 carries other entities: its attrs[4] entity; the entities named in
            // attrs[6] and attrs[7] when they are type 8 or inside box and not carried by the
            // player; and the player, plus whatever the player carries, when the player rides it.
            // computeBounds runs first so box reflects the new position.
            if (kind == 60) {
                Entity towedEntity = GameCanvas.findEntity(attrs[4]);
                if (towedEntity != null) {
                    dragAlong(towedEntity);
                }
                computeBounds();

                for (int i = 0; i < 2; i++) {
                    Entity passenger = GameCanvas.findEntity(attrs[i + 6]);
                    if (passenger != null && (passenger.kind == 8 || Entity.contains(passenger.x, passenger.y, box)) && GameCanvas.heroActor.carried != passenger) {
                        dragAlong(passenger);
                        // A type 6 in action 116 also brings its own parent along.
                        if (passenger.kind == 6 && ((Actor) passenger).action == 116) {
                            dragAlong(((Actor) passenger).parent);
                        }
                    }
                }
                if (GameCanvas.heroActor.parent == this) {
                    dragAlong(GameCanvas.heroActor);
                    if (GameCanvas.heroActor.carried != null) {
                        dragAlong(GameCanvas.heroActor.carried);
                    }
                }
            } else if (kind == 1 && action == 152) {
                Actor chainLink = parent;
                // If the parent is more than 14720 units from its anchor attrs[0], this step is
                // undone, the actor returns to action 0 and drops the link.
                boolean far = Math.abs((chainLink.attrs[0] << 8) - chainLink.x) > 14720;
                if (far) {
                    x = offsetX(-moveSpeed);
                    y = offsetY(-moveSpeed);
                    computeBounds();
                    updateState(0);
                    parent = null;
                    return;
                }
                // Otherwise every link moves with this actor. A type 63 link measures its pixel
                // distance from its anchor attrs[0], then sets the type 28 or 59 entity named by
                // its attrs[4] to attrs[1] minus that distance, which ends the walk. Any other
                // link ends the walk at once.
                while (chainLink != null) {
                    dragAlong(chainLink);
                    if (chainLink.kind == 63) {
                        int dist = Math.abs((chainLink).x - (chainLink.attrs[0] << 8)) >> 8;
                        chainLink = (Actor) (GameCanvas.findEntity(chainLink.attrs[4]));
                        if (chainLink != null && (chainLink.kind == 28 || chainLink.kind == 59)) {
                            chainLink.y = ((chainLink.attrs[1] - dist) << 8);
                            chainLink.computeBounds();
                            chainLink = null;
                        }
                    } else {
                        chainLink = null;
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
        int smallerSide;
        int largerSide;
        if (dx < dy) {
            smallerSide = dx;
            largerSide = dy;
        } else {
            smallerSide = dy;
            largerSide = dx;
        }
        return ((largerSide << 8) - (largerSide << 3) - (largerSide << 1) + ((smallerSide << 6) + (smallerSide << 5) + (smallerSide << 2) + (smallerSide << 1))) >> 8;
    }

    /**
     * The test is inclusive: a distance equal to range counts as within.
     */
    public final boolean isWithin(int x, int y, int range) {
        boolean bl = false;
        if (approxDistance(this.x - x, this.y - y) <= range) {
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
                GameCanvas.removeByTarget(id, -1);
                flags |= 8;
            } else if ((flags & 8) != 0 && nextAction != -1) {
                flags &= -9;
                setState(nextAction);
            } else if (nextAction == -3) {
                flags &= -9;
            } else if (nextAction != -4) {
                setState(nextAction);
                // In stage mode 11, starting next action 4, 5, 9, 15 or 44 also sends signal 13.
                if (sprite != null && sprite.kind == 11 && (nextAction == 5 || nextAction == 4 || nextAction == 15 || nextAction == 9 || nextAction == 44)) {
                    GameCanvas.setSoundId(13);
                }
            }
        }

        // Action -2 marks the actor dead and notifies its link. Without an animation the slot is
        // cleared here, since the code above did not run.
        if (action == -2) {
            if (animIndex == -1) {
                GameCanvas.removeByTarget(id, -1);
                flags |= 8;
            }
            deactivate(true);
            GameCanvas.executeBlock(linkId, 2, this);
            // Flag 0x40000 adds to the count in GameCanvas.flags[250] and posts events to the player. With a
            // task active, the player's linkId takes the task's destination. When the count
            // reaches byte 11 of this level's 13-byte row in actionTable, bit 2 is set in the task's
            // progress entry and the task ends. That entry is 45 plus five per GameCanvas.flags[251] plus
            // focusIndex, so GameCanvas.flags[251] 1 with task 2 marks entry 52.
            if ((flags & 0x40000) != 0) {
                GameCanvas.flags[250]++;
                GameCanvas.heroActor.receiveEvent(this, 21, 0, 0, 1);
                if (GameCanvas.focusIndex != -1) {
                    short destMap = GameCanvas.destinationTables[GameCanvas.flags[251]][GameCanvas.focusIndex][1];
                    GameCanvas.heroActor.linkId = destMap;
                    GameCanvas.heroActor.receiveEvent(this, 1, 0, 0, 0);
                    int levelRow = GameCanvas.levelId * 13;
                    byte required = GameCanvas.actionTable[levelRow + 11];
                    if (GameCanvas.flags[250] >= required) {
                        int progressEntry = 45 + GameCanvas.flags[251] * 5 + GameCanvas.focusIndex;
                        GameCanvas.saveBuffer[progressEntry] |= 2;
                        GameCanvas.focusIndex = -1;
                        GameCanvas.saveBuffer[55] = -1;
                    }
                }
            }
        }
        // Runs on every path so the bounds follow the new action.
        computeBounds();
    }

    /**
     * Searches the current animation's records in animData for one whose first value equals
     * actionCode. animStarts[animation] points at a count followed by that many 5-short records; with
     * the count at index 10 holding 2, the records start at 11 and 16. Returns the index of the
     * match, or -1.
     */
    final int findDataIndex(int actionCode) {
        if (animation == -1) {
            return -1;
        }
        short countIndex = animStarts[animation];
        for (int i = 0; i < animData[countIndex]; i++) {
            int idx = countIndex + 1 + i * 5;
            if (animData[idx] == actionCode) {
                return idx;
            }
        }
        return -1;
    }

    final int offsetX(int distance) {
        // The product is shifted down 8 bits, so trig's result acts as a factor over 256 on the
        // fixed-point distance.
        return x + (distance * GameCanvas.sinCos(angle, false) >> 8);
    }

    final int offsetY(int distance) {
        return y + (distance * GameCanvas.sinCos(angle, true) >> 8);
    }

    /**
     * Moves e by the same step this actor takes: moveSpeed along this actor's angle. For an
     * Actor, its angle is swapped for this one's so its own offsetX and offsetY can be used, then
     * restored.
     */
    private void dragAlong(Entity e) {
        if (e instanceof Actor) {
            Actor actor = (Actor) e;
            int oldAngle = actor.angle;
            actor.angle = angle;
            actor.x = actor.offsetX(moveSpeed);
            actor.y = actor.offsetY(moveSpeed);
            actor.angle = oldAngle;
            actor.computeBounds();
        } else {
            // Adding the difference keeps e at the same offset from this actor.
            e.x += offsetX(moveSpeed) - x;
            e.y += offsetY(moveSpeed) - y;
            e.computeBounds();
        }
    }

    public final void turnAround() {
        // For example, 270 becomes 450 % 360 = 90.
        angle += 180;
        angle %= 360;
    }

    // Fills the shared rectangle with the absolute box given by attrs[0..1] and attrs[4..7].
    final int[] computeCorners() {
        // attrs[0..1] plus attrs[4..5] give the corner in pixels, and attrs[6..7] the size.
        // attrs[0] 100, attrs[4] 5 and attrs[6] 20 give x from 105 to 125 pixels, stored in
        // fixed point. The array is shared, so getBox or a later call overwrites it.
        Entity.scratchBox[0] = (attrs[4] + attrs[0]) << 8;
        Entity.scratchBox[1] = (attrs[5] + attrs[1]) << 8;
        Entity.scratchBox[2] = (attrs[6] << 8) + Entity.scratchBox[0];
        Entity.scratchBox[3] = (attrs[7] << 8) + Entity.scratchBox[1];
        return Entity.scratchBox;
    }

/*
 * Extends Entity with collision boxes chosen per kind, facing and directional frame selection,
 * stat scaling, damage rolls and a timer that moves an actor from one action to the next.
 * computeBounds and the tile helpers fill box or area around the current position, in units scaled
 * by 256. Each box either has a fixed size for its kind or comes from rectangles stored in the
 * sprite's sequence data. Facing is kept in angle as degrees, and setDirectionalFrame turns a base
 * frame plus that angle into a frame offset and the mirror bit 1 of spriteLoadMask. computeDamage scales
 * attacker and victim stat rows through scaleStats, which writes into the shared statBuffers
 * buffers, and reports misses and crits through the static label. setAction and updateAnimation
 * use frameMark and the animation entry at animIndex to time each action and chain to the next.
 */
  /**
   * Elapsed time of the current action, 83 per animation frame since frameMark; static, so each
   * updateAnimation call overwrites it for all actors.
   */
  public static int elapsedTime;


  /**
   * Returns box as left, top, right, bottom around x and y in 256-scaled units, so 2560 is 10
   * units; for kind 20 that spans x - 2560 to x + 2560 and y - 2560 to y + 7360. Kinds not listed
   * use the Entity box.
   */
  int[] computeBounds() {
    if (box == null) {
      box = new int[4];
    }
    if (kind == 12) {
      box[0] = x - 5760;
      box[1] = y - 6400;
      box[2] = box[0] + 11520;
      box[3] = box[1] + 9600;
    } else if (kind == 13 && (action != 104) && (action != 105) && (action != 102)) {
      // The wide fixed box applies only while attrs[4] is negative and neither frame nor attrs[7]
      // is one of the excluded values. Otherwise the Entity box is used, narrowed by 2560 on each
      // side when attrs[7] is 6.
      if ((attrs[4] < 0) && (spriteAnim != 5) && (attrs[7] != 5) && (attrs[7] != 6)) {
        box[0] = x - 7360;
        box[1] = y;
        box[2] = box[0] + 15040;
        box[3] = box[1] + 11520;
        if (action == 103) {
          box[0] -= 640;
          box[2] += 640;
        }
      } else {
        box = super.computeBounds();
        if (attrs[7] == 6) {
          box[0] += 2560;
          box[2] -= 2560;
        }
      }
    } else if (kind == 20) {
      box[0] = x - 2560;
      box[1] = y - 2560;
      box[2] = box[0] + 5120;
      box[3] = box[1] + 9920;
    } else if (kind == 57) {
      if ((spriteAnim >= 6) && (spriteAnim <= 8)) {
        box[0] = x - 2560;
        box[1] = y - 2560;
        box[2] = box[0] + 4800;
        box[3] = box[1] + 9920;
      } else {
        box[0] = x - 2560;
        box[1] = y - 2560;
        box[2] = box[0] + 4800;
        box[3] = box[1] + 4800;
      }
    } else if (kind == 2 || kind == 8 || kind == 37 || kind == 61 || kind == 18) {
      box[0] = x - 2560;
      box[1] = y - 2560;
      box[2] = box[0] + 4800;
      box[3] = box[1] + 4800;
      if (kind == 8) {
        // Kind 8 adjusts the small default box by the sub-type in attrs[8]: 9 raises the top, 22
        // or 4 to 7 with flag 0x2000 lowers the bottom, and 20 pushes the left edge far out.
        // Sub-types 2 and 3 replace the box entirely.
        if (attrs[8] == 9) {
          box[1] -= 5120;
        } else if ((attrs[8] == 22 || (attrs[8] >= 4 && attrs[8] <= 7)) && (flags & 0x2000) != 0) {
          box[3] += 10240;
        } else if (attrs[8] == 20) {
          box[0] -= 25600;
        }
        if ((attrs[8] == 2) && (spriteAnim == 23 || sprite.kind == 28)) {
          box[0] = x - 5120;
          box[1] = y - 640;
          box[2] = box[0] + 10240;
          box[3] = box[1] + 7680;
        }
        if (attrs[8] == 3) {
          box[0] = x - 3840;
          box[1] = y - 4800;
          box[2] = box[0] + 7360;
          box[3] = box[1] + 7360;
        }
      }
    } else if (kind == 26 || kind == 51) {
      box[0] = x - 2560;
      box[1] = y - 2560;
      box[2] = box[0] + 4800;
      box[3] = box[1] + 4800;
    } else if (kind == 48 || (kind == 35 && action == 0) || kind == 24 || kind == 11) {
      box[0] = x - 3200;
      box[1] = y - 3200;
      box[2] = box[0] + 6400;
      box[3] = box[1] + 6400;
    } else if (kind == 70) {
      // With attrs[6] at 0, box is returned as it was: left over from the previous call, or all
      // zeros if it was just allocated.
      if (attrs[6] == 0) {
        return box;
      }
      if (attrs[10] == 1 || attrs[10] == 4) {
        box[0] = x - 3840;
        box[1] = y - 10240;
        box[2] = box[0] + 7680;
        box[3] = box[1] + 14720;
      } else {
        // Other modes copy the four values from computeCorners into the existing box array.
        System.arraycopy(computeCorners(), 0, box, 0, box.length);
      }
    } else if (kind == 79) {
      box[0] = x - 3840;
      box[1] = y + 5120;
      box[2] = box[0] + 7680;
      box[3] = box[1] + 3200;
    } else if (kind == 3 || kind == 4 || kind == 21) {
      box[0] = x - 2560;
      box[1] = y - 1920;
      box[2] = box[0] + 5120;
      box[3] = box[1] + 3840;
    } else if (kind == 60) {
      box[0] = x - 11520;
      box[1] = y - 6400;
      box[2] = box[0] + 23040;
      box[3] = box[1] + 19840;
    } else if (kind == 63) {
      box[0] = x - 1920;
      box[1] = y + 3200;
      box[2] = box[0] + 3840;
      box[3] = box[1] + 3840;
    } else if (kind == 62) {
      box[0] = x - 5120;
      box[1] = y - 3840;
      box[2] = box[0] + 10240;
      box[3] = box[1] + 5760;
    } else if (kind == 93) {
      box[0] = x - 3200;
      box[1] = y - 3200;
      box[2] = box[0] + 6400;
      box[3] = box[1] + 5120;
    } else if (kind == 81) {
      // Box taken from stats as whole units: left and top from attrs[0] and attrs[1], width and
      // height from attrs[3] and attrs[4], all shifted left by 8.
      box[0] = attrs[0] << 8;
      box[1] = attrs[1] << 8;
      box[2] = (attrs[0] + attrs[3]) << 8;
      box[3] = (attrs[1] + attrs[4]) << 8;
    } else if (kind == 28 || kind == 22) {
      setBoundsFromFrame();
      // An empty tile rectangle leaves box[3] at 0, which switches to the Entity box instead.
      if (box[3] == 0) {
        box = super.computeBounds();
      }
    } else if (kind == 9 || kind == 76) {
      setBoundsFromFrame();
    } else if (kind == 77) {
      box[0] = x;
      box[1] = y;
      box[2] = box[0] + (attrs[3] << 8);
      box[3] = box[1] + (attrs[4] << 8);
    } else if (kind == 72) {
      box[0] = x;
      box[1] = y;
      box[2] = x + (attrs[3] << 8);
      box[3] = y + (attrs[4] << 8);
    } else if (kind == 25 && (action == 375 || action == 377)) {
      // For these actions only the top-left corner takes the position; right and bottom are set to
      // 0.
      box[0] = x;
      box[1] = y;
      box[2] = 0;
      box[3] = 0;
    } else {
      box = super.computeBounds();
      if (kind == 28) {
        box[3] -= 320;
      } else if (kind == 59) {
        box[3] += 3840;
      }
    }
    return box;
  }

  /**
   * Reads the first rectangle of the current frame. frameStarts[k] to frameStarts[k + 1] is the
   * frame's range of rectangles, and each rectangle is four bytes of boxData starting at
   * start * 4. Offsets are read as signed bytes and sizes as unsigned, all shifted left by 8.
   * Without sprite data an existing box is left untouched.
   */
  final void setBoundsFromFrame() {
    if (box == null) {
      box = new int[4];
    }
    if (sprite == null || sprite.frameStarts == null) {
      return;
    }
    int frameIndex = sprite.findFrame(spriteAnim, time);
    short start = sprite.frameStarts[frameIndex];
    short end = sprite.frameStarts[frameIndex + 1];
    int rectCount = (end - start);
    // A frame with no rectangles gives an all-zero box, which computeBounds detects through
    // box[3].
    if (rectCount < 1) {
      box[0] = 0;
      box[1] = 0;
      box[2] = 0;
      box[3] = 0;
      return;
    }

    int idx = start << 2;
    // Bit 1 of spriteLoadMask mirrors horizontally, making the left edge x minus the offset minus the
    // width. Offset 0 and width 8 give x to x + 2048 unmirrored, and x - 2048 to x mirrored.
    if ((flags & 1) == 0) {
      box[0] = x + (sprite.boxData[idx++] << 8);
      box[1] = y + (sprite.boxData[idx++] << 8);
      box[2] = box[0] + ((sprite.boxData[idx++] & 0xff) << 8);
      box[3] = box[1] + ((sprite.boxData[idx] & 0xff) << 8);
    } else {
      // mirrored: flip the box around the x position
      box[0] = x - (sprite.boxData[idx++] << 8) - (sprite.boxData[idx + 1] << 8);
      box[1] = y + (sprite.boxData[idx++] << 8);
      box[2] = box[0] + ((sprite.boxData[idx++] & 0xff) << 8);
      box[3] = box[1] + ((sprite.boxData[idx] & 0xff) << 8);
    }
  }

  /**
   * Fills area the same way from the frame's second rectangle, at (start + 1) * 4; a frame with
   * fewer than two rectangles gives an all-zero area.
   */
  void setAreaFromFrame() {
    if (area == null) {
      area = new int[4];
    }
    if (sprite == null || sprite.frameStarts == null) {
      return;
    }
    int frameIndex = sprite.findFrame(spriteAnim, time);
    short start = sprite.frameStarts[frameIndex];
    short end = sprite.frameStarts[frameIndex + 1];
    int frameRectCount = (end - start);
    if (frameRectCount > 1) {
      int idx = (start + 1) << 2;
      if ((flags & 1) == 0) {
        area[0] = x + (sprite.boxData[idx++] << 8);
        area[1] = y + (sprite.boxData[idx++] << 8);
        area[2] = area[0] + ((sprite.boxData[idx++] & 0xff) << 8);
        area[3] = area[1] + ((sprite.boxData[idx] & 0xff) << 8);
      } else {
        area[0] = x - (sprite.boxData[idx++] << 8) - (sprite.boxData[idx + 1] << 8);
        area[1] = y + (sprite.boxData[idx++] << 8);
        area[2] = area[0] + ((sprite.boxData[idx++] & 0xff) << 8);
        area[3] = area[1] + ((sprite.boxData[idx] & 0xff) << 8);
      }
    } else {
      area[0] = 0;
      area[1] = 0;
      area[2] = 0;
      area[3] = 0;
    }
  }

  final void aimAt(int pointX, int pointY) {
    // Deltas are passed to computeAngle in whole units after dropping 8 bits; with an active
    // entry, its slot 1 value is reapplied as the base frame so the sprite follows the new facing.
    angle = GameCanvas.computeAngle(pointX - x >> 8, pointY - y >> 8);
    if (animIndex != -1) {
      setDirectionalFrame(readData(1));
    }
  }

  /**
   * Derives angle from the current frame, taken in groups of three: remainder 0 gives 270,
   * remainder 1 gives 0 (180 when mirrored), and remainder 2 gives 90. For example, mirrored frame
   * 7 gives 180. Frame 38 gives 270, while frames 198 and 99 to 101 keep their angle.
   */
  final void updateFacing() {
    if (spriteAnim == 198 || (spriteAnim >= 99 && spriteAnim <= 101)) {
      return;
    }
    if (spriteAnim == 38) {
      angle = 270;
      return;
    }
    if ((spriteAnim % 3) == 0) {
      angle = 270;
      return;
    }
    if ((spriteAnim % 3) == 1) {
      if ((flags & 1) != 0) {
        angle = 180;
        return;
      }
      angle = 0;
      return;
    }
    if ((spriteAnim % 3) == 2) {
      angle = 90;
    }
  }

  // Picks the frame variant and mirroring for the current facing angle
  final void setDirectionalFrame(int baseFrame) {
    // A negative base frame leaves frame and flags unchanged.
    if (baseFrame < 0) {
      return;
    }
    // Some kinds first shift the base frame into their own range; kind 3 with a parent turns base
    // 2 into 20, and kind 44 with attrs[3] of 53 adds 47.
    if ((kind == 1) && (GameCanvas.heroActor.dataSource != null)) {
      if ((baseFrame >= 6) && (baseFrame <= 12)) {
        baseFrame += 99;
      }
    } else if (kind == 3 && parent != null && pendingAction != 126) {
      if ((baseFrame >= 0) && (baseFrame <= 3)) {
        baseFrame += 18;
      } else if (baseFrame == 24) {
        baseFrame = 21;
      }
    } else if (kind == 8 && attrs[8] == 15) {
      if ((parent != null) && (baseFrame >= 0) && (baseFrame <= 3)) {
        baseFrame += 12;
      }
    } else if (kind == 44 && attrs[5] == 0 && (attrs[3] == 53 || attrs[3] == 50 || attrs[3] == 56)) {
      baseFrame += attrs[3] - 6;
    }

    int facingAngle = angle % 360;
    if ((sprite != GameCanvas.sprites[0] || baseFrame >= 186)) {
      // Frames 237 and 238 of sprites[0] also use bit 2 of spriteLoadMask, which is set only for angles
      // 45 to 135.
      if (sprite == GameCanvas.sprites[0] && (baseFrame == 237 || baseFrame == 238)) {
        if (facingAngle > 135 && facingAngle < 225) {
          setState(baseFrame + 1);
          flags |= 1;
          flags &= ~2;
        } else if (facingAngle >= 45 && facingAngle <= 135) {
          setState(baseFrame);
          flags &= ~1;
          flags |= 2;
        } else if (facingAngle >= 225 && facingAngle <= 315) {
          setState(baseFrame);
          flags &= ~1;
          flags &= ~2;
        } else if (facingAngle > 315 || facingAngle < 45) {
          setState(baseFrame + 1);
          flags &= ~1;
          flags &= ~2;
        }
      } else if ((sprite == GameCanvas.sprites[17] && baseFrame < 24) || (sprite == GameCanvas.sprites[28] && baseFrame < 33) || sprite == GameCanvas.sprites[27] || sprite == GameCanvas.sprites[3] || (sprite == GameCanvas.sprites[21] && baseFrame < 12) || (sprite == GameCanvas.sprites[2] && baseFrame < 27) || (sprite == GameCanvas.sprites[26] && baseFrame < 24)) {
        // Three frames per base: 225 to 315 uses the base, 45 to 135 uses base + 2, and the rest
        // use base + 1, mirrored only strictly between 135 and 225. So 180 gives base + 1 with bit
        // 1 set.
        if (facingAngle > 135 && facingAngle < 225) {
          setState(baseFrame + 1);
          flags |= 1;
        } else if (facingAngle >= 45 && facingAngle <= 135) {
          setState(baseFrame + 2);
          flags &= ~1;
        } else if (facingAngle >= 225 && facingAngle <= 315) {
          setState(baseFrame);
          flags &= ~1;
        } else if (facingAngle > 315 || facingAngle < 45) {
          setState(baseFrame + 1);
          flags &= ~1;
        }
      } else if ((sprite == GameCanvas.sprites[26] && baseFrame >= 44) || sprite == GameCanvas.sprites[36] || (sprite == GameCanvas.sprites[20] && baseFrame == 6) || (sprite == GameCanvas.sprites[0] && baseFrame >= 239 && baseFrame <= 244)) {
        // Covers only 0 to 180: 0 to 45 uses the base, 45 to 75 base + 1, 75 to 115 base + 2 with
        // the mirror bit kept, 115 to 135 base + 1 mirrored, and 135 to 180 the base mirrored.
        // Angles above 180 match no branch and change nothing.
        if (facingAngle >= 0 && facingAngle < 45) {
          setState(baseFrame);
          flags &= ~1;
        } else if (facingAngle > 135 && facingAngle <= 180) {
          setState(baseFrame);
          flags |= 1;
        } else if (facingAngle >= 45 && facingAngle < 75) {
          setState(baseFrame + 1);
          flags &= ~1;
        } else if (facingAngle > 115 && facingAngle < 145) {
          setState(baseFrame + 1);
          flags |= 1;
        } else if (facingAngle >= 75 && facingAngle <= 115) {
          setState(baseFrame + 2);
        }
      } else if ((sprite == GameCanvas.sprites[29] && baseFrame < 12) || sprite == GameCanvas.sprites[34] || sprite == GameCanvas.sprites[42]) {
        if (facingAngle > 135 && facingAngle < 225) {
          setState(baseFrame + 1);
          flags |= 1;
        } else if (facingAngle >= 45 && facingAngle <= 135) {
          setState(baseFrame + 2);
          flags &= ~1;
        } else if (facingAngle >= 225 && facingAngle <= 315) {
          setState(baseFrame);
          flags &= ~1;
        } else if (facingAngle > 315 || facingAngle < 45) {
          setState(baseFrame + 1);
          flags &= ~1;
        }
      } else if (sprite == GameCanvas.sprites[24] && baseFrame < 12) {
        // Two frames only: mirrored strictly between 90 and 270, base frame above 180 and base + 1
        // otherwise, so 200 gives the base mirrored.
        if (facingAngle > 90 && facingAngle < 270) {
          flags |= 1;
        } else {
          flags &= ~1;
        }

        if (facingAngle > 180) {
          setState(baseFrame);
        } else {
          setState(baseFrame + 1);
        }
      } else {
        // Other sprites keep the base frame and change the mirror bit only at exactly 0 or 180.
        if (facingAngle == 180) {
          flags |= 1;
        } else if (facingAngle == 0) {
          flags &= ~1;
        }
        setState(baseFrame);
      }
    } else {
      // sprites[0] below frame 186 uses the same three-frame mapping.
      if (facingAngle > 135 && facingAngle < 225) {
        setState(baseFrame + 1);
        flags |= 1;
      } else if (facingAngle >= 45 && facingAngle <= 135) {
        setState(baseFrame + 2);
        flags &= ~1;
      } else if (facingAngle >= 225 && facingAngle <= 315) {
        setState(baseFrame);
        flags &= ~1;
      } else if (facingAngle > 315 || facingAngle < 45) {
        setState(baseFrame + 1);
        flags &= ~1;
      }
    }
  }

  public final void setGoal(int toX, int toY, int toHeight) {
    goalX = toX;
    goalY = toY;
    goalHeight = toHeight;
  }


  /**
   * Snaps facing to the nearest axis angle; when both deltas have equal size the horizontal one
   * wins, and a target at the actor's own position gives 180.
   */
  public final void faceTowardPoint(int towardX, int towardY) {
    int deltaX = towardX - x;
    int deltaY = towardY - y;
    if (Math.abs(deltaX) < Math.abs(deltaY)) {
      if (deltaY > 0) {
        angle = 90;
      } else {
        angle = 270;
      }
    } else if (deltaX > 0) {
      angle = 0;
    } else {
      angle = 180;
    }
  }

  /**
   * The key comes from attrs[9] for kinds 47 and 10 and from attrs[8] for 54, 32 and 58, and is 0
   * for any other kind. The first statScales row matching both kind and key is returned, or row 0
   * when none matches. attrs must be non-null for every listed kind except 10.
   */
  public final short[] findStatRow() {
    short statKey = 0;
    if (kind == 47) {
      statKey = attrs[9];
    } else if (kind == 10 && attrs != null) {
      statKey = attrs[9];
    } else if (kind == 54) {
      statKey = attrs[8];
    } else if (kind == 32) {
      statKey = attrs[8];
    } else if (kind == 58) {
      statKey = attrs[8];
    } else if (kind == 54) {
      statKey = attrs[8];
    }
    for (int index = 0; index < statScales.length; index++) {
      if (kind == statScales[index][0] && statKey == statScales[index][1]) {
        return statScales[index];
      }
    }
    return statScales[0];
  }

  /**
   * Copies source into statBuffers[slot], which must be at least source.length long, then scales
   * columns 6, 2, 3, 4, 7 and 12 by findStatRow columns 3 to 8.
   */
  public final short[] scaleStats(short[] source, int slot) {
    short[] result = statBuffers[slot];
    System.arraycopy(source, 0, result, 0, source.length);
    short[] scaleRow = findStatRow();
    // multipliers are 8.8 fixed point, rounded
    result[6] = (short) (((long) result[6] * scaleRow[3] + 128L) >> 8);
    result[2] = (short) (((long) result[2] * scaleRow[4] + 128L) >> 8);
    result[3] = (short) (((long) result[3] * scaleRow[5] + 128L) >> 8);
    result[4] = (short) (((long) result[4] * scaleRow[6] + 128L) >> 8);
    result[7] = (short) (((long) result[7] * scaleRow[7] + 128L) >> 8);
    result[12] = (short) (((long) result[12] * scaleRow[8] + 128L) >> 8);
    // Kind 1 replaces columns 2 to 4 with GameCanvas.flags values, discarding their scaling.
    if (kind == 1) {
      result[2] = (short) GameCanvas.flags[203];
      result[3] = (short) GameCanvas.flags[204];
      result[4] = (short) GameCanvas.flags[205];
    }
    // Flag 0x8000 raises five columns by half with integer division, so 7 becomes 10. Otherwise,
    // on level 15, column 6 becomes its value times (flags[15] + 2) / 2 and column 7 is multiplied
    // by flags[15] + 1.
    if ((flags & 0x8000) != 0) {
      result[2] = (short) ((result[2] * 3) / 2);
      result[3] = (short) ((result[3] * 3) / 2);
      result[4] = (short) ((result[4] * 3) / 2);
      result[7] = (short) ((result[7] * 3) / 2);
      result[12] = (short) ((result[12] * 3) / 2);
    } else if (GameCanvas.levelId == 15) {
      int boost = GameCanvas.flags[15] + 1;
      result[6] = (short) ((result[6] * boost + result[6]) / 2);
      result[7] = (short) (result[7] * boost);
    }
    // Column 3 is a divisor in computeDamage, so 0 becomes 1.
    if (result[3] == 0) {
      result[3] = 1;
    }
    return result;
  }

  /**
   * Pickups read column 7 of their own tier's scaled row; other actors read column 1 of heroActor's
   * tier. The short is read unsigned and the result is at least 1.
   */
  public final int getMaxValue() {
    int tier = 0;
    int index = 7;

    if (this instanceof Pickup) {
      tier = ((Pickup) this).tier;
    } else {
      tier = GameCanvas.heroActor.tier;
      index = 1;
    }
    return Math.max(1, scaleStats(statTable[tier], 0)[index] & 0xffff);
  }

  /**
   * Only a Pickup target, or kind 8 or 3 using heroActor's stats, goes through the stat formula; any
   * other target gets baseDamage back unchanged.
   */
  public final int computeDamage(Actor attacker, int baseDamage) {
    if (baseDamage == 0) {
      return 0;
    }

    // Damage from kind 20 with any parent, or from kinds 300 and 11 whose parent is a Pickup, is
    // credited to that parent.
    if (attacker.kind == 20 && attacker.parent != null) {
      attacker = attacker.parent;
    }
    if (attacker.kind == 300 && attacker.parent != null && (attacker.parent instanceof Pickup)) {
      attacker = attacker.parent;
    }

    if (attacker.kind == 11 && attacker.parent != null && (attacker.parent instanceof Pickup)) {
      attacker = attacker.parent;
    }

    Pickup victim = null;
    if (this instanceof Pickup) {
      victim = (Pickup) this;
    } else if (kind == 8 || kind == 3) {
      victim = GameCanvas.heroActor;
    }
    if (victim == null) {
      return baseDamage;
    }
    if (attacker instanceof Pickup) {
      Pickup attackerPickup = (Pickup) attacker;
      short[] attackerStats = attackerPickup.scaleStats(statTable[attackerPickup.tier], 1);
      short attackPower;
      // Kind 1 attacks with column 9 and others with column 6. Weapon type 5 doubles column 2 and
      // halves column 3, and type 7 doubles column 4, changing only the cached copies.
      if (attacker.kind == 1) {
        attackPower = attackerStats[9];
        if (Scene.weaponSlot != -1) {
          if (Scene.weaponType == 5) {
            attackerStats[2] <<= 1;
            attackerStats[3] /= 2;
          } else if (Scene.weaponType == 7) {
            attackerStats[4] <<= 1;
          }
        }
      } else {
        attackPower = attackerStats[6];
      }

      // Slot 2 keeps the victim row from overwriting the attacker row in slot 1.
      short[] victimStats = victim.scaleStats(statTable[victim.tier], 2);
      if (victim.kind == 1 && Scene.weaponSlot != -1) {
        if (Scene.weaponType == 5) {
          victimStats[2] <<= 1;
          // Column 3 is a divisor below, so halving stops at 1.
          victimStats[3] = (short) Math.max(1, victimStats[3] / 2);
        } else if (Scene.weaponType == 7) {
          victimStats[4] <<= 1;
        }
      }

      // Rounded base * attacker column 2 * power / victim column 3, still scaled by 256; base 1,
      // 10 and 20 over 8 give (200 + 4) / 8 = 25.
      int adjusted = (int) ((((long) baseDamage * attackerStats[2] * attackPower) + (victimStats[3] / 2)) / victimStats[3]);
      int roll = GameCanvas.randomRange(1, 100);

      // Miss chance is 5 plus about 5 times the victim's relative lead in column 4, clamped to
      // 0..75. Victim 30 against attacker 20 gives 5 + ((2560 * 5 / 20 + 128) >> 8) = 8. Both
      // column 4 values are divisors here and must not be zero.
      int missChance = 5 + ((((victimStats[4] - attackerStats[4]) << 8) * 5 / attackerStats[4] + 128) >> 8);
      if (missChance < 0) {
        missChance = 0;
      }
      missChance = Math.min(missChance, 75);
      // Crit chance is 5 plus about 5 times attacker over victim column 4, with the same clamp; 20
      // against 30 gives 5 + ((25600 / 30 + 128) >> 8) = 8.
      int critChance = 5 + ((((attackerStats[4]) << 8) * 5 / victimStats[4] + 128) >> 8);
      if (critChance < 0) {
        critChance = 0;
      }
      critChance = Math.min(critChance, 75);

      // Rolls from 1 to missChance miss unless bit 0x40000 of adjusted is set; with missChance 8
      // that is rolls 1 to 8.
      if (roll <= missChance && (adjusted & 0x40000) == 0) {
        label = GameCanvas.getString(1159);
        return 0;
      }

      // Rolls of 100 - critChance and above double the damage, so critChance 8 covers 92 to 100.
      if (roll >= 100 - critChance) {
        adjusted <<= 1;
      }
      // random spread of 90% to 110%, then back from 8.8 fixed point
      int finalDamage = GameCanvas.randomRange((adjusted * 90 + 50) / 100, (adjusted * 110 + 50) / 100) >> 8;
      // A hit never reports zero.
      if (finalDamage == 0) {
        finalDamage = 1;
      }
      if (roll >= 100 - critChance) {
        label = -finalDamage + " " + GameCanvas.getString(1158);
      } else {
        label = null;
      }
      return finalDamage;
    } else {
      // Non-Pickup attackers use heroActor's unscaled row, column 6, with the same 90% to 110%
      // spread but no shift by 8.
      short[] playerRow = statTable[GameCanvas.heroActor.tier];
      int dmg = GameCanvas.randomRange((playerRow[6] * 90 + 50) / 100, (playerRow[6] * 110 + 50) / 100);
      label = null;
      return dmg;
    }
  }

  /**
   * Asks GameCanvas.createEntity for an entity at the position, links it to owner through parent, and
   * stores param with bit 0x100 added.
   */
  static Actor spawnAt(Actor owner, int x, int y, int value) {
    Actor a;
    (a = GameCanvas.createEntity(300, 11, x, y)).parent = owner;
    a.value = value | 0x100;
    return a;
  }

  /**
   * Creates an effect at the position with depth 8000 beyond the owner's, sets flag 0x10 and
   * parent, then picks its frame from base 237 and the given facing.
   */
  static void spawnEffect(Actor owner, int x, int y, int facing) {
    Actor effect;
    (effect = GameCanvas.createEntity(57, 0, x, y)).height = owner.height + 8000;
    effect.angle = facing;
    effect.flags |= 0x10;
    effect.parent = owner;
    effect.setDirectionalFrame(237);
  }


  /**
   * Fires event 18 with the old action when the action changes, and event 10 with the new one just
   * before storing it. A pending action overrides requestedAction after the frameMark decision, and
   * animIndex, moveSpeed and frameOffset come from the matching entry.
   */
  void setAction(int requestedAction) {
    if (action != requestedAction) {
      handleEvent(this, 18, 0, 0, action);
    }
    // Kind 1 is cast to Scene here, so it must be one; its action 0 becomes 128 while scriptData
    // is set.
    if ((kind == 1) && (requestedAction == 0) && (((Scene) this).scriptData != null)) {
      requestedAction = 128;
    }
    // For kinds 7, 54, 56, 47, 36 and 43, the timer is not restarted when the new action is 5,
    // 102, 193, 146 or 135, or when kind 36 is already in action 5.
    if ((kind != 7 && kind != 54 && kind != 56 && kind != 47 && kind != 36 && kind != 43)) {
      frameMark = GameCanvas.animFrame;
    } else if (((kind != 36) || action != 5) && (requestedAction != 5) && (requestedAction != 102) && (requestedAction != 193) && (requestedAction != 146) && requestedAction != 135) {
      frameMark = GameCanvas.animFrame;
    }
    if (pendingAction != -1) {
      requestedAction = pendingAction;
    }

    animIndex = findDataIndex(requestedAction);
    if (animIndex != -1) {
      moveSpeed = readData(3);
      // A duration of 32767 sets frameOffset to 768, and updateAnimation then ends the action by
      // time or once moveSpeed is 0.
      if (readData(2) == 32767) {
        frameOffset = 768;
      }
    } else {
      moveSpeed = 0;
    }

    handleEvent(this, 10, 0, 0, requestedAction);
    action = requestedAction;
  }

  /**
   * Elapsed time grows by 83 per animation frame, so 12 frames give 996 and end an action whose
   * slot 2 duration is 996 or less. Without an entry, or with duration 0, only flag 0x10000000
   * forces the advance.
   */
  public final void updateAnimation() {
    boolean advance = false;
    elapsedTime = (GameCanvas.animFrame - frameMark) * 83;

    if (animIndex != -1 && readData(2) != 0) {
      if (elapsedTime >= readData(2)) {
        advance = true;
      } else if (readData(2) == 32767 && moveSpeed == 0) {
        advance = true;
      }
    } else if ((flags & 0x10000000) != 0) {
      advance = true;
    }
    // A pending action takes precedence over the entry's follow-up in slot 4. elapsedTime is
    // recomputed after updateState so it is measured against the frame mark as it stands
    // afterwards.
    if (advance && pendingAction != -1) {
      updateState(pendingAction);
      elapsedTime = (GameCanvas.animFrame - frameMark) * 83;
      return;
    }

    // A slot 4 value of -1 means no follow-up, so the action stays.
    if (advance && animIndex != -1 && readData(4) != -1) {
      updateState(readData(4));
      elapsedTime = (GameCanvas.animFrame - frameMark) * 83;
    }
  }

/*
 * Handles three event ids for an actor, branching first on eventId and then on this actor's kind,
 * and for eventId 18 and 10 also on seq. eventId 3 resets action to -1 and picks the starting animation,
 * pendingAction, counter and flags from kind and attrs. A second switch then links the actor to other
 * entities or gives it a start state. eventId 10 holds the waypoint walk shared by kinds 3, 4, 8 and
 * 60: it faces the goalX/goalY point, tests arrival with isWithin, lets the waypoint's linked
 * entity choose the next action, and steps value along the chain through each waypoint's
 * attrs[3]. Actors are tied together through parent, and all lookups, spawns and queued events go
 * through the shared GameCanvas.
 */
    /**
     * Compared with 11 by kind 28 on eventId 10, and set to 322 by kind 77's eventId 3 setup.
     */
    int mode;
    // The result byte a query trigger (0x101) of executeBlock reports.
    int triggerValue;

    // Script op 5 and code 5 stop the requested mode before the action is set.
    final void clearMode() {
        mode = 0;
    }

    // The unit a summon item calls up takes the item's type.
    final void setType(int type) {
        kind = type;
    }

    // Whether e's box touches this actor's box.
    final boolean isAt(Entity e) {
        return e != null && collidesWith(e.box);
    }

    // Reacts to eventId (18, 10 or 3) according to this actor's kind; seq selects the reaction.
    public void handleEvent(Entity other, int eventId, int sourceX, int sourceY, int seq) {
        // Each eventId block ends in a return, so a call runs at most one of the three blocks.
        if (eventId == 18) {
            switch (this.kind) {
                case 3:
                    if (seq == 148 || seq == 155) {
                        // Steps the angle a quarter turn and wraps it into 0..359; for example 270
                        // becomes 360 and then 0.
                        this.angle += 90;
                        this.angle %= 360;
                        alignTo(this.parent);
                        return;
                    }
                    if (seq == 126) {
                        // Places the parent on this actor, sets its height to this height plus
                        // 11200, sends it event 1, and recomputes its bounds only after all three
                        // fields are written; parent must be non-null for seq 126.
                        this.parent.x = this.x;
                        this.parent.y = this.y;
                        this.parent.height = this.height + 11200;
                        this.parent.receiveEvent(this, 1, 0, 0, 0);
                        this.parent.computeBounds();
                        return;
                    }
                    if (seq == 4) {
                        // Spawns the effect 4480 units out from the actor along its angle, as
                        // given by offsetX and offsetY.
                        spawnEffect(this, offsetX(4480), offsetY(4480), this.angle);
                        return;
                    }
                    break;
                case 8:
                    // Creates a kind 20 entity 9600 above this actor, with this actor facing the
                    // parent and the spawn facing 6400 above it. The two are then cross-linked, so
                    // parent must be non-null here.
                    if (this.attrs[8] == 14 && seq == 532) {
                        Actor spawned = GameCanvas.createEntity(20, 11, this.x, this.y - 9600);
                        spawned.flags |= 16;
                        aimAt(this.parent.x, this.parent.y);
                        spawned.aimAt(this.parent.x, this.parent.y - 6400);
                        spawned.parent = this;
                        this.parent.parent = spawned;
                        spawned.animation = 62;
                        spawned.updateState(1);
                        return;
                    }
                    break;
                case 22:
                    if (seq == 113) {
                        // Sends event 9 to the entity named by attrs[5], passing attrs[4] - 4 as
                        // the last argument (attrs[4] = 7 passes 3); attrs[5] must name an
                        // existing Actor.
                        Actor switchEnt = (Actor) GameCanvas.findEntity(this.attrs[5]);
                        switchEnt.receiveEvent(this, 9, 0, 0, this.attrs[4] - 4);
                        return;
                    }
                    break;
                case 26:
                    if (seq == 153) {
                        // Positions are kept scaled by 256, as the << 8 and >> 8 conversions show,
                        // so x >> 8 passes the unscaled value.
                        GameCanvas.enqueue(1, this.id, 11, 26, 0, this.x >> 8, this.y >> 8);
                        return;
                    }
                    break;
                case 28:
                    if (seq == 1 && this.attrs[5] == 0) {
                        setState(5);
                        // Subtraction binds tighter than the shift, so this passes (y - height) >>
                        // 8.
                        GameCanvas.enqueue(1, this.id, 11, 0, 0, this.x >> 8, this.y - this.height >> 8);
                        return;
                    }
                    break;
                case 61:
                    if (seq == 1) {
                        // Each seq 1 event advances a kind 28 target one state, wrapping from 46
                        // back to 39 (45 goes to 46, then 39). On the sixth such event the target
                        // also gets updateState(-2).
                        Actor target = (Actor) GameCanvas.findEntity(this.attrs[4]);
                        if (target.kind == 28) {
                            this.counter++;
                            if (target.spriteAnim == 46) {
                                target.setState(39);
                            } else {
                                target.setState(target.spriteAnim + 1);
                            }
                            if (this.counter >= 6) {
                                target.updateState(-2);
                                return;
                            }
                        }
                    }
                    break;
                case 93:
                    if (seq == 335 || seq == 334) {
                        // The decrement stops at 0; -17 is the complement of 16, so the next step
                        // clears bit 16 of flags.
                        if (GameCanvas.flags[24] > 0) {
                            GameCanvas.flags[24]--;
                        }
                        this.flags &= -17;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // eventId 10 reactions also end in a return after the switch.
        if (eventId == 10) {
            switch (this.kind) {
                case 3:
                case 4:
                case 8:
                case 60: {
                    // Removes the vertical offset: height is taken out of y and out of the parent's
                    // height (unless the parent is kind 12), then zeroed. For example y = 5000 and
                    // height = 1200 leave y = 3800.
                    if (this.kind == 3 && (seq == 104 || seq == 216)) {
                        this.delay = 0;
                        if (this.parent != null && this.parent.kind != 12) {
                            this.parent.height -= this.height;
                        }
                        this.y -= this.height;
                        this.height = 0;
                        computeBounds();
                    }
                    // A kind 8 actor with no waypoint in attrs[13] either wanders or faces a fixed
                    // angle. For attrs[8] of 0, 10, 11, 12 or 14, or for seq 7, seq 2 picks a
                    // random point inside computeCorners's rectangle. Any other attrs[8] sets the angle
                    // to 90.
                    if (this.kind == 8 && this.attrs[13] == -1) {
                        if (this.attrs[8] == 0 || this.attrs[8] == 10 || this.attrs[8] == 11
                                || this.attrs[8] == 12 || this.attrs[8] == 14 || seq == 7) {
                            if (seq == 2) {
                                // The corners are read as x1, y1, x2, y2 for the two randomRange
                                // calls.
                                int[] corners = computeCorners();
                                setGoal(GameCanvas.randomRange(corners[0], corners[2]),
                                        GameCanvas.randomRange(corners[1], corners[3]), 0);
                                aimAt(this.goalX, this.goalY);
                            }
                        } else {
                            this.angle = 90;
                        }
                    }
                    // Chooses the attrs slot that holds the first waypoint id: 4 for kinds 3 and
                    // 4, 5 for kind 60, 13 for kind 8.
                    int srcIndex = 13;
                    if (this.kind == 3) {
                        srcIndex = 4;
                    } else if (this.kind == 4) {
                        srcIndex = 4;
                    } else if (this.kind == 60) {
                        srcIndex = 5;
                    }
                    if (this.attrs[srcIndex] != -1) {
                        // Kind 3 keeps its angle during seq 147, 148, 155 and 4, so the quarter
                        // turns made on eventId 18 are not overwritten.
                        if (this.kind != 3 || (seq != 147 && seq != 148 && seq != 155 && seq != 4)) {
                            aimAt(this.goalX, this.goalY);
                        }
                        if (seq == 212) {
                            turnAround();
                        }
                        // The arrival step runs on seq 0, or on seq 2 for kind 60.
                        if ((this.kind != 60 && seq == 0)
                                || (this.kind == 60 && seq == 2)) {
                            // value holds the id of the current waypoint entity, where 0 means
                            // the walk has not started.
                            if (this.value > 0) {
                                Entity waypoint = GameCanvas.findEntity(this.value);
                                // The arrival radius is in scaled units: 1536 is 6 whole units.
                                // Kind 60 widens it to 2560, or to 5120 once moveSpeed exceeds
                                // readData(3).
                                int range = 1536;
                                if (this.kind == 60) {
                                    range = 2560;
                                    if (this.moveSpeed > readData(3)) {
                                        range = 5120;
                                    }
                                }
                                // Not close enough yet, so it returns without advancing to the
                                // next waypoint.
                                if (!isWithin(waypoint.x, waypoint.y, range)) {
                                    return;
                                }
                                // A waypoint's attrs[5] may name a linked entity, and that entity
                                // decides the action on arrival.
                                if (waypoint.attrs[5] != -1) {
                                    Entity linked = GameCanvas.findEntity(waypoint.attrs[5]);
                                    // A kind 12 link with zero height: if its attrs[5] is 2, the
                                    // actor snaps onto it one unit lower in y and records the link
                                    // id in delay. For any other attrs[5] the action is just
                                    // 103.
                                    if (linked.kind == 12 && linked.height == 0) {
                                        if (linked.attrs[5] == 2) {
                                            this.x = linked.x;
                                            this.y = linked.y + 1;
                                            // Multiplication binds before the shift, so attrs[5] =
                                            // 2 gives (2 * 20) << 8 = 10240, which is also added
                                            // to the parent's height; parent must be non-null here.
                                            this.height = linked.attrs[5] * 20 << 8;
                                            this.parent.height += this.height;
                                            computeBounds();
                                            this.delay = linked.id;
                                            this.action = 128;
                                        } else {
                                            this.action = 103;
                                        }
                                    } else if ((linked.kind != 27 || (linked.flags & 131072) == 0)
                                            && (linked.kind != 28 || (linked.flags & 131072) == 0)
                                            && linked.kind != 99) {
                                        // A kind 51 link must be within 1536, or the action
                                        // becomes 0 and the walk stops. Otherwise it becomes the
                                        // parent with action 126, which the eventId 18 handler for seq
                                        // 126 then answers by moving that parent onto this actor.
                                        if (linked.kind == 51) {
                                            if (!isWithin(linked.x, linked.y, 1536)) {
                                                this.action = 0;
                                                return;
                                            }
                                            this.parent = (Actor) linked;
                                            this.action = 126;
                                        } else if (linked.kind == 61) {
                                            if (((Actor) linked).counter < 6) {
                                                // Integer division rounds the angle down to a
                                                // quarter turn, so 135 becomes 90.
                                                this.angle = (this.angle / 90) * 90;
                                                alignTo(linked);
                                                this.parent = (Actor) linked;
                                                this.action = 147;
                                                return;
                                            }
                                        } else if (linked.kind == 1) {
                                            // A kind 1 link is accepted within 32000; any other
                                            // link kind stops the walk with action 0.
                                            if (!isWithin(linked.x, linked.y, 32000)) {
                                                this.action = 0;
                                                return;
                                            }
                                        } else {
                                            this.action = 0;
                                            return;
                                        }
                                    }
                                }
                                // Waypoint attrs[4] values 103 and 201 set action 103 or 215. Both
                                // drop a parent that is not kind 51, and neither returns, so the
                                // walk still advances below.
                                if (waypoint.attrs[4] == 103) {
                                    if (this.parent != null && this.parent.kind != 51) {
                                        this.parent = null;
                                    }
                                    this.action = 103;
                                } else if (waypoint.attrs[4] == 201) {
                                    if (this.parent != null && this.parent.kind != 51) {
                                        this.parent = null;
                                    }
                                    this.action = 215;
                                }
                            }
                            // With value 0 the walk starts at the attrs[srcIndex] waypoint.
                            // Otherwise it follows the current waypoint's attrs[3] to the next
                            // one, and a value that is not positive ends the chain with no new
                            // target.
                            if (this.value == 0) {
                                this.value = this.attrs[srcIndex];
                                Entity next = GameCanvas.findEntity(this.value);
                                setGoal(next.x, next.y, next.height);
                                aimAt(this.goalX, this.goalY);
                            } else if (this.value > 0) {
                                this.value = GameCanvas.findEntity(this.value).attrs[3];
                            }
                            // The next waypoint's x, y and height become the new target point for
                            // later steps.
                            if (this.value > 0) {
                                Entity next = GameCanvas.findEntity(this.value);
                                setGoal(next.x, next.y, next.height);
                                return;
                            }
                        }
                    }
                    break;
                }
                case 9:
                    // If the parent has bit 65536 set, it gets updateState(106). Otherwise focus
                    // returns to GameCanvas.heroActor and the link is dropped with action 0; parent must
                    // be non-null.
                    if (seq == 102) {
                        if ((this.parent.flags & 65536) != 0) {
                            this.parent.updateState(106);
                            computeBounds();
                            return;
                        }
                        GameCanvas.setActiveTarget(GameCanvas.heroActor, false, 0);
                        this.parent = null;
                        this.action = 0;
                        return;
                    }
                    break;
                case 11:
                    if (seq == 552) {
                        // The state is 8 - attrs[4] (attrs[4] = 2 gives 6); seq 551 uses 5 -
                        // attrs[4] and also starts a shake.
                        setState(7 - this.attrs[4] + 1);
                        return;
                    }
                    if (seq == 551) {
                        setState(4 - this.attrs[4] + 1);
                        GameCanvas.startShake(4);
                        return;
                    }
                    // Passes event 5 to heroActor only when heroActor is attached to this actor
                    // through its parent.
                    if (seq == 6 && GameCanvas.heroActor.parent == this) {
                        GameCanvas.heroActor.receiveEvent(this, 5, 0, 0, 0);
                        return;
                    }
                    break;
                case 12:
                    if (seq == 102) {
                        // Seq 102 and seq 0 switch the sprite between GameCanvas.sprites[11] and
                        // GameCanvas.sprites[6].
                        this.sprite = GameCanvas.sprites[11];
                        return;
                    }
                    if (seq == 0) {
                        this.sprite = GameCanvas.sprites[6];
                        return;
                    }
                    break;
                case 13:
                    // Runs only while delay is 0, which the code sets back to 0 once the
                    // drop ends.
                    if (seq == 101) {
                        if (this.delay != 0) {
                            return;
                        }
                        int oldY = this.y;
                        int boxLeft;
                        int boxTop;
                        int width;
                        int boxHeight;
                        // Move down until the bottom edge meets solid ground.
                        do {
                            // Each step moves down 2560 (10 units) and rebuilds box. The loop
                            // ends only when scanHorizontalEdges returns non-zero for the bottom
                            // edge.
                            this.y += 2560;
                            computeBounds();
                            // box is read as left, top, right, bottom in scaled units;
                            // boxHeight is its height in whole units.
                            boxLeft = this.box[0] >> 8;
                            boxTop = this.box[1] >> 8;
                            width = (this.box[2] - this.box[0]) >> 8;
                            boxHeight = (this.box[3] - this.box[1]) >> 8;
                        } while (scanHorizontalEdges(this, boxLeft, boxTop + boxHeight, width) == 0);
                        // Snaps to one unit above the 20-unit grid line at or above the bottom
                        // edge: a bottom edge of 47 gives 40 - 1 = 39, scaled to 9984.
                        int snappedBottom = (((boxTop + boxHeight) / 20) * 20 - 1) << 8;
                        // Moves y so that box[3] lands on the snapped value while keeping the
                        // offset between y and the bottom edge.
                        this.y = snappedBottom + (this.y - this.box[3]);
                        // height keeps the net change in y since oldY, so the landing depth
                        // survives for later use.
                        this.height = this.y - oldY;
                        computeBounds();
                        this.delay = 0;
                        return;
                    }
                    if (seq == 102) {
                        // Moves the attrs[5] entity to this y, storing the y difference in its
                        // height and this delay + value in its delay. A missing
                        // entity falls out of the switch.
                        Actor pickup = (Actor) GameCanvas.findEntity(this.attrs[5]);
                        if (pickup != null) {
                            pickup.height = this.y - pickup.y;
                            pickup.y = this.y;
                            pickup.delay = this.delay + this.value;
                            pickup.computeBounds();
                            return;
                        }
                        break;
                    }
                    if (seq == 107) {
                        this.sprite = GameCanvas.sprites[11];
                        return;
                    }
                    // Sends event 5 before clearing heroActor's parent, so the handler still sees
                    // the link.
                    if (seq == -2 && GameCanvas.heroActor.parent == this) {
                        GameCanvas.heroActor.angle = 90;
                        GameCanvas.heroActor.receiveEvent(this, 5, 0, 0, 0);
                        GameCanvas.heroActor.parent = null;
                        return;
                    }
                    break;
                case 20:
                    if (seq == 1) {
                        this.flags |= 2048;
                        return;
                    }
                    break;
                case 26:
                    // Seq 152 and 153 both copy attrs[8] into angle first. Seq 0 sets delay
                    // to a random value between 5000 and 15000.
                    if (seq == 152) {
                        this.angle = this.attrs[8];
                        GameCanvas.enqueue(1, this.id, 11, 26, 0, this.x >> 8, this.y >> 8);
                        return;
                    }
                    if (seq == 153) {
                        this.angle = this.attrs[8];
                        turnAround();
                        return;
                    }
                    if (seq == 0) {
                        this.delay = GameCanvas.randomRange(5000, 15000);
                        return;
                    }
                    break;
                case 28:
                    // Kind 28 only reacts when attrs[5] is 1 or 3. Seq 351, 9 and 11 step the
                    // state by one, and seq 0 in mode 11 resets it to attrs[3].
                    if (this.attrs[5] != 1 && this.attrs[5] != 3) {
                        break;
                    }
                    if (seq == 351 || seq == 9) {
                        setState(this.spriteAnim + 1);
                        return;
                    }
                    if (seq == 11) {
                        setState(this.spriteAnim + 1);
                        return;
                    }
                    if (seq == 0 && this.mode == 11) {
                        setState(this.attrs[3]);
                        return;
                    }
                    break;
                case 35:
                    // -3 is the complement of 2, so this clears bit 2; seq 0 and seq 106 restore
                    // sprites[5].
                    if (seq == 102) {
                        this.sprite = GameCanvas.sprites[11];
                        this.flags &= -3;
                        GameCanvas.startShake(4);
                        return;
                    }
                    if (seq == 0 || seq == 106) {
                        this.sprite = GameCanvas.sprites[5];
                        return;
                    }
                    break;
                case 48:
                    if (seq == 6) {
                        // Releases heroActor's rider if it is this actor, then spawns a unit from
                        // the parent with flag 262144, copies bit 2048 to it, and zeroes height.
                        if (GameCanvas.heroActor.carried == this) {
                            GameCanvas.heroActor.carried = null;
                            GameCanvas.heroActor.updateState(0);
                        }
                        Actor spawned = spawnAt(this.parent, this.x, this.y, 262144);
                        if ((this.flags & 2048) != 0) {
                            spawned.flags |= 2048;
                        }
                        this.height = 0;
                        return;
                    }
                    if (seq == 182 || seq == 183) {
                        // A tile type outside 0..15 triggers updateState(6); the parent link is
                        // dropped in either case.
                        int tmpTile = GameCanvas.getTileTypeAt(this.x, this.y);
                        if (tmpTile < 0 || tmpTile >= 16) {
                            updateState(6);
                        }
                        this.parent = null;
                        return;
                    }
                    break;
                case 50:
                    if (seq == 3 && this.parent != null) {
                        this.parent.receiveEvent(this, 6, 0, 0, 0);
                        return;
                    }
                    break;
                case 57:
                    if (seq == 6) {
                        // Uses flag 131072 unless the parent is a Pickup other than heroActor, in
                        // which case it uses 0. The unit spawns 4000 below the unraised y.
                        int spawnValue = 131072;
                        if (this.parent instanceof Pickup && this.parent != GameCanvas.heroActor) {
                            spawnValue = 0;
                        }
                        Actor spawned = spawnAt(this.parent, this.x, this.y - this.height + 4000, spawnValue);
                        spawned.setState(34);
                        spawned.flags |= 2048;
                        return;
                    }
                    break;
                case 62:
                    if (seq == 241 && this.attrs[5] == 0) {
                        // Spawns a kind 57 entity 4800 out along the angle and 2560 higher,
                        // sharing this angle and parent.
                        Actor skullExp = GameCanvas.createEntity(57, 36, offsetX(4800), offsetY(4800) - 2560);
                        skullExp.angle = this.angle;
                        skullExp.setDirectionalFrame(6);
                        skullExp.flags |= 16;
                        skullExp.parent = this.parent;
                        skullExp.updateState(1);
                        return;
                    }
                    break;
                case 70:
                    // attrs[10] selects the variant. On seq 0, variant 3 resets to state attrs[3]
                    // and the others set bit 8.
                    if (seq == 0) {
                        if (this.attrs[10] == 3) {
                            setState(this.attrs[3]);
                        } else {
                            this.flags |= 8;
                        }
                        return;
                    } else if (seq == 281) {
                        // On seq 281, variant 3 moves to attrs[3] + 1 and every variant but 4
                        // clears bit 8. Variant 0 then copies value into bit 1 (zero clears it),
                        // and variant 2 does the reverse, turning bit 1 into value 180 or 0.
                        // Every other variant, including 3, sets value to 270.
                        if (this.attrs[10] == 3) {
                            setState(this.attrs[3] + 1);
                        } else if (this.attrs[10] != 4) {
                            this.flags &= -9;
                        }
                        if (this.attrs[10] == 0) {
                            if (this.value == 0) {
                                this.flags &= -2;
                            } else {
                                this.flags |= 1;
                            }
                        } else if (this.attrs[10] == 2) {
                            if ((this.flags & 1) != 0) {
                                this.value = 180;
                            } else {
                                this.value = 0;
                            }
                        } else {
                            this.value = 270;
                        }
                        return;
                    }
                    break;
                case 77:
                    if (seq == 323) {
                        this.value = 0;
                        return;
                    }
                    break;
                case 79:
                    if (seq == 202) {
                        // Animation 85 is what eventId 3 gives kind 79 when attrs[3] is non-zero, and
                        // it selects variant 4 here.
                        int variant = 3;
                        if (this.animation == 85) {
                            variant = 4;
                        }
                        GameCanvas.enqueue(1, this.id, 30, variant, 0, this.x >> 8, this.y >> 8);
                        return;
                    }
                    break;
                case 100:
                    if (seq == 1) {
                        this.flags &= -9;
                        this.angle = 90;
                        return;
                    }
                    break;
                case 105:
                    // Seq 12 sets bit 8, clears bit 16, queues an event, and activates the
                    // attrs[4] entity if one is named. Seq 0 with bit 65536 does the reverse on
                    // bits 8 and 16.
                    if (seq == 12) {
                        this.flags |= 8;
                        this.flags &= -17;
                        GameCanvas.enqueue(1, -1, 11, 41, 0, this.x >> 8, this.y >> 8);
                        if (this.attrs[4] != -1) {
                            GameCanvas.findEntity(this.attrs[4]).setActive(true);
                            return;
                        }
                        break;
                    }
                    if (seq == 0 && (this.flags & 65536) != 0) {
                        this.flags |= 16;
                        this.flags &= -9;
                        return;
                    }
                    break;
                case 300:
                    if (seq == 6) {
                        this.sprite = GameCanvas.sprites[11];
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // eventId 3 sets up the actor. The first switch picks visuals and counters, and the second
        // makes links and start states.
        if (eventId == 3) {
            this.action = -1;
            switch (this.kind) {
                case 3:
                    // Animation 5 marks a kind 3 actor that has a waypoint in attrs[4], and 3 one
                    // that has none.
                    this.animation = 3;
                    if (this.attrs[4] != -1) {
                        this.animation = 5;
                    }
                    this.counter = 40;
                    break;
                case 4:
                    this.animation = 26;
                    this.counter = 60;
                    break;
                case 8:
                    // The angle comes from attrs[14], and animation 25 is kept unless attrs[8]
                    // overrides it; some variants also set counter or call updateState.
                    this.angle = this.attrs[14];
                    this.animation = 25;
                    if (this.attrs[8] == 2 || this.attrs[8] == 3) {
                        this.animation = -1;
                    } else if (this.attrs[8] == 0) {
                        this.animation = 18;
                        updateState(2);
                    } else if (this.attrs[8] == 9) {
                        this.animation = 24;
                    } else if (this.attrs[8] == 10 || this.attrs[8] == 11) {
                        this.animation = 20;
                    } else if (this.attrs[8] == 12) {
                        this.animation = 21;
                        updateState(0);
                    } else if (this.attrs[8] == 13) {
                        this.animation = 26;
                        this.counter = 60;
                    } else if (this.attrs[8] == 16) {
                        this.animation = 112;
                    } else if (this.attrs[8] == 14) {
                        this.animation = 3;
                        if (this.attrs[13] != -1) {
                            this.animation = 5;
                        }
                        this.counter = 40;
                    } else if (this.attrs[8] == 15) {
                        if (this.attrs[13] != -1) {
                            this.animation = 6;
                        } else {
                            this.animation = 4;
                        }
                        this.counter = 300;
                    }
                    // Runs after the attrs[8] choice, so attrs[12] = 27 overrides it with 23
                    // (attrs[3] at least 6) or 22, or with -1 when attrs[8] is 1. attrs[8] = 18 is
                    // checked last and wins over both.
                    if (this.attrs[12] == 27 && this.attrs[8] != 20) {
                        if (this.attrs[3] >= 6) {
                            this.animation = 23;
                        } else {
                            this.animation = 22;
                        }
                        if (this.attrs[8] == 1) {
                            this.animation = -1;
                        }
                    }
                    if (this.attrs[8] == 18) {
                        this.animation = 117;
                        updateState(12);
                    }
                    this.linkId = this.attrs[9];
                    break;
                case 9:
                    this.animation = 55;
                    break;
                case 12:
                    this.animation = 68;
                    break;
                case 13:
                    this.animation = 75;
                    break;
                case 14:
                    this.animation = 81;
                    break;
                case 17:
                    this.animation = 56;
                    this.angle = 90;
                    break;
                case 18:
                    this.pendingAction = 10;
                    break;
                case 20:
                    this.animation = 61;
                    break;
                case 21:
                    this.animation = 86;
                    break;
                case 22:
                    // attrs[4] values 0, 7 and 3 break early without a state change. Values 1, 2
                    // and 4 or more choose an animation and then updateState(112); negative values
                    // leave the animation as it was.
                    if (this.attrs[4] == 0) {
                        this.animation = 76;
                        break;
                    }
                    if (this.attrs[4] == 7) {
                        this.animation = 134;
                        break;
                    }
                    if (this.attrs[4] == 3) {
                        this.animation = 79;
                        break;
                    }
                    if (this.attrs[4] == 2) {
                        this.animation = 77;
                    } else if (this.attrs[4] == 1) {
                        this.animation = 78;
                    } else if (this.attrs[4] >= 4) {
                        this.animation = 80;
                    }
                    if ((this.flags & 8) != 0) {
                        updateState(112);
                        this.flags |= 8;
                    } else {
                        updateState(112);
                    }
                    break;
                case 25:
                    this.animation = 120;
                    this.flags |= 1024;
                    break;
                case 26:
                    this.animation = 53;
                    this.pendingAction = 4;
                    break;
                case 28:
                    // A pendingAction taken from attrs[6] gives animation 71. Otherwise attrs[5] of 1
                    // to 3 gives 70, and 4 to 6 give 72, 73 or 74, with bit 1 choosing angle 180
                    // or 0 and a move to state 1.
                    this.animation = 69;
                    this.pendingAction = this.attrs[6];
                    if (this.pendingAction != -1) {
                        this.animation = 71;
                    } else if (this.attrs[5] == 1 || this.attrs[5] == 2 || this.attrs[5] == 3) {
                        this.animation = 70;
                    } else if (this.attrs[5] == 4 || this.attrs[5] == 5 || this.attrs[5] == 6) {
                        this.animation = 72;
                        if (this.attrs[5] == 5) {
                            this.animation = 73;
                        } else if (this.attrs[5] == 6) {
                            this.animation = 74;
                        }
                        if ((this.flags & 1) != 0) {
                            this.angle = 180;
                        } else {
                            this.angle = 0;
                        }
                        updateState(1);
                    }
                    break;
                case 31:
                    this.animation = 82;
                    if (this.attrs[3] >= 44) {
                        this.animation = 83;
                    }
                    this.pendingAction = 12;
                    break;
                case 35:
                    this.animation = 57;
                    break;
                case 37:
                    this.animation = 91;
                    // Picks a random value from 0 to one less than the sprite's frameCount for
                    // the current state, so sprite must be non-null.
                    this.time = GameCanvas.randomRange(0, this.sprite.frameCount(this.spriteAnim) - 1);
                    break;
                case 44:
                    if (this.attrs[5] == 1) {
                        this.animation = 88;
                    } else if (this.attrs[5] == 2) {
                        this.animation = 89;
                    } else {
                        this.animation = 87;
                    }
                    break;
                case 45:
                    this.animation = 90;
                    this.time = GameCanvas.randomRange(0, this.sprite.frameCount(this.spriteAnim) - 1);
                    break;
                case 46:
                    this.animation = 115;
                    break;
                case 48:
                    if (this.sprite != null && this.sprite.kind == 33 && this.attrs[3] == 6) {
                        this.animation = 94;
                        break;
                    }
                    this.animation = 93;
                    break;
                case 50:
                    this.pendingAction = 5;
                    this.animation = 95;
                    break;
                case 55:
                    this.animation = 116;
                    break;
                case 57:
                    // The animation depends only on whether GameCanvas.levelId is 24.
                    if (GameCanvas.levelId == 24) {
                        this.animation = 65;
                    } else {
                        this.animation = 64;
                    }
                    break;
                case 60: {
                    this.animation = 100;
                    this.flags |= 1024;
                    this.flags |= 4096;
                    // Runs the eventId 10 handler with seq 0. For kind 60 that only faces the
                    // goalX/goalY point, since its arrival step needs seq 2.
                    handleEvent(this, 10, 0, 0, 0);
                    if (this.attrs[8] == 1) {
                        this.animation = 101;
                    }
                    // With no attrs[4] entity the animation is 103 or 102, depending on attrs[8];
                    // a link whose attrs[5] is 1 gives 104.
                    Actor link = (Actor) GameCanvas.findEntity(this.attrs[4]);
                    if (link == null) {
                        if (this.attrs[8] == 1) {
                            this.animation = 103;
                        } else {
                            this.animation = 102;
                        }
                    } else if (link.attrs[5] == 1) {
                        this.animation = 104;
                    }
                    break;
                }
                case 61: {
                    this.animation = 105;
                    if (this.attrs[5] == 1) {
                        this.animation = 106;
                    }
                    Entity leader = GameCanvas.findEntity(this.attrs[4]);
                    // When attrs[4] names a kind 60 entity, y and height are shifted by 20.
                    if (leader != null && leader.kind == 60) {
                        this.y += 20;
                        this.height = 20;
                    }
                    break;
                }
                case 62: {
                    this.animation = 107;
                    Actor newParent = (Actor) GameCanvas.findEntity(this.attrs[4]);
                    // The parent is only replaced when the attrs[4] lookup finds an entity.
                    if (newParent != null) {
                        this.parent = newParent;
                    }
                    break;
                }
                case 63:
                    if ((this.flags & 1) != 0) {
                        this.angle = 180;
                    }
                    break;
                case 66:
                    this.animation = 109;
                    this.time = GameCanvas.randomRange(0, this.sprite.frameCount(this.spriteAnim) - 1);
                    // attrs[4] = 1 switches to animation 110 and state 261; bit 16384 is set
                    // either way.
                    if (this.attrs[4] == 1) {
                        this.animation = 110;
                        updateState(261);
                    }
                    this.flags |= 16384;
                    break;
                case 76:
                    this.animation = 92;
                    break;
                case 77: {
                    this.animation = 118;
                    this.pendingAction = this.attrs[7];
                    this.mode = 322;
                    GameCanvas.layerCounters[68] = 0;
                    // The recipe row is chosen by GameCanvas.flags[14].
                    int[] recipe = GameCanvas.pickupSets[GameCanvas.flags[14]];
                    // Collect up to three entities of kind 75 to place the recipe's pickups on.
                    Entity[] spots = new Entity[3];
                    // The loop stops at three matches, which keeps the index inside the three-slot
                    // array.
                    int found = 0;
                    for (int j = 0; j < GameCanvas.entities.length; j++) {
                        Entity entity = GameCanvas.entities[j];
                        if (entity.kind == 75) {
                            spots[found++] = entity;
                        }
                        if (found == 3) {
                            break;
                        }
                    }
                    int spotIndex = 0;
                    // Each recipe id that resolves to a Pickup is placed on the next kind 75
                    // entity in turn, and its id is stored in that entity's attrs[3]. The recipe
                    // must hold no more Pickups than kind 75 entities were found.
                    for (int k = 0; k < recipe.length; k++) {
                        Entity e = GameCanvas.findEntity(recipe[k]);
                        if (e instanceof Pickup) {
                            Pickup recipePickup = (Pickup) e;
                            recipePickup.place(spots[spotIndex].x >> 8, spots[spotIndex].y >> 8, 40, 107, 320, 332);
                            spots[spotIndex].attrs[3] = (short) recipePickup.id;
                            spotIndex++;
                            recipePickup.updateState(0);
                        }
                    }
                    break;
                }
                case 79:
                    if (this.attrs[3] == 0) {
                        this.animation = 84;
                    } else {
                        this.animation = 85;
                    }
                    // attrs[3] is used as the state index when drawing the random start value.
                    this.time = GameCanvas.randomRange(0, this.sprite.frameCount(this.attrs[3]) - 1);
                    break;
                case 93:
                    this.animation = 121;
                    updateState(331);
                    break;
                case 100:
                    this.animation = 128;
                    this.flags |= 8;
                    computeBounds();
                    break;
                case 105:
                    this.animation = 132;
                    break;
                case 300:
                    this.animation = 98;
                    break;
                case 302:
                    // Kind 302 keeps its spawn position as its target point.
                    this.goalX = this.x;
                    this.goalY = this.y;
                    break;
                default:
                    break;
            }
            // Runs after the first switch for the same kind.
            switch (this.kind) {
                case 3:
                case 8:
                case 60: {
                    // Uses the same attrs slot as the eventId 10 waypoint walk and faces the first
                    // waypoint if it exists.
                    int srcIndex = 13;
                    if (this.kind == 3) {
                        srcIndex = 4;
                    } else if (this.kind == 60) {
                        srcIndex = 5;
                    }
                    Entity linked = GameCanvas.findEntity(this.attrs[srcIndex]);
                    if (linked != null) {
                        aimAt(linked.x, linked.y);
                        return;
                    }
                    break;
                }
                case 9:
                    // In state 1, creates a kind 35 entity 32000 below with angle 270. Its
                    // delay is set to its own y minus attrs[5] scaled by 256, and the two
                    // are cross-linked through parent. Any other state goes to updateState(103).
                    if (this.spriteAnim == 1) {
                        Actor weatherEffect = GameCanvas.createEntity(35, 5, this.x, this.y);
                        weatherEffect.y += 32000;
                        weatherEffect.angle = 270;
                        weatherEffect.flags |= 2;
                        weatherEffect.animation = 58;
                        weatherEffect.delay = weatherEffect.y - (this.attrs[5] << 8);
                        weatherEffect.parent = this;
                        this.parent = weatherEffect;
                        return;
                    }
                    updateState(103);
                    return;
                case 11:
                    this.flags |= 1024;
                    if (this.attrs != null) {
                        // Scales attrs[4] by 20 and by 256: attrs[4] = 3 gives 15360.
                        this.value = this.attrs[4] * 20 << 8;
                    }
                    break;
                case 12: {
                    // value comes from attrs[5] in the same way. The attrs[4] actor, if present,
                    // gets bit 32 like this one, its height becomes this height + value, and its y
                    // becomes this y + 20.
                    this.value = this.attrs[5] * 20 << 8;
                    Actor linkedActor = (Actor) GameCanvas.findEntity(this.attrs[4]);
                    if (linkedActor != null) {
                        this.flags |= 32;
                        linkedActor.flags |= 32;
                        linkedActor.height = this.height + this.value;
                        linkedActor.y = this.y + 20;
                        return;
                    }
                    break;
                }
                case 13:
                    // value starts from attrs[6], and the attrs[7] cases 5 and 6 then overwrite
                    // it. The eventId 10 seq 102 handler later adds this value into a pickup's
                    // delay.
                    this.angle = 90;
                    this.value = this.attrs[6] * 20 << 8;
                    if (this.attrs[7] == 5) {
                        this.value = 4;
                        this.delay = 0;
                        updateState(108);
                        return;
                    }
                    if (this.attrs[7] == 6) {
                        updateState(112);
                        this.value = 20;
                        return;
                    }
                    if (this.attrs[7] == 4) {
                        updateState(102);
                        return;
                    }
                    // With no attrs[4] entity, attrs[3] picks the state: 104 for 2 or 4, 102 for 3
                    // or 5, and otherwise 103 with bit 1024 and value 4.
                    if (this.attrs[4] == -1) {
                        if (this.attrs[3] == 2 || this.attrs[3] == 4) {
                            updateState(104);
                            return;
                        }
                        if (this.attrs[3] == 3 || this.attrs[3] == 5) {
                            updateState(102);
                            return;
                        } else {
                            this.flags |= 1024;
                            this.value = 4;
                            updateState(103);
                            return;
                        }
                    }
                    break;
                case 26:
                    updateState(0);
                    return;
                case 35:
                    // Without attrs only bit 16 is cleared. With attrs[5] = 0, delay becomes
                    // attrs[1] scaled by 256, and y starts 32000 above that value.
                    if (this.attrs == null) {
                        this.flags &= -17;
                        return;
                    }
                    if (this.attrs[5] == 0) {
                        this.angle = 90;
                        this.delay = this.attrs[1] << 8;
                        this.y = this.delay - 32000;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

/*
 * Gives an entity its actor state and one event handler, receiveEvent, which reacts to events that
 * another entity sends. The handler first runs steps shared by every kind: a script trigger on
 * eventCode 1, damage scaling on eventCode 0 and a frame stamp on eventCode 6. It then branches on this
 * actor's kind and the eventCode. Branches change state through updateState, reach other
 * entities by ids stored in attrs through GameCanvas.findEntity or GameCanvas.activateEntity, and often
 * forward a new event to them, so one call can cascade through several actors. Fields such as
 * counter, delay, slot and parent mean different things per kind, and the static lastHitFrame and
 * label are shared by all actors.
 */

    /**
     * Reacts to one event. entity is the sender and may be null for some eventCode 4 events, which
     * kinds 12, 13 and 48 test for. For eventCode 0, damage is the hit value, and for eventCode 22 it
     * carries an entity id. Every branch ends either by returning early or by falling out of the
     * kind chain.
     */
    public void receiveEvent(Entity entity, int eventCode, int eventX, int eventY, int damage)
    {
        // Actors in state -2 ignore every event.
        if (action == -2)
            return;

        // Kind 8 is excluded because its own eventCode 1 branch runs the script with extra checks.
        // speaker is set before the block runs and cleared when executeBlock returns false,
        // so a failed block leaves no speaker behind.
        if (eventCode == 1 && kind != 8)
        {
            GameCanvas.speaker = this;
            if (!GameCanvas.executeBlock(linkId, 1, this))
                GameCanvas.speaker = null;
        }

        Actor senderActor = null;
        if (entity instanceof Actor)
            senderActor = (Actor) entity;
        int incomingDamage = 0;
        // eventCode 0 is a hit, and a zero hit is dropped before any kind sees it. incomingDamage
        // keeps the raw value because computeDamage rewrites damage while kind 13 still tests the
        // raw 0x40000 bit. The sender of a hit must be an Actor for this cast.
        if (eventCode == 0)
        {
            if (damage == 0)
                return;
            incomingDamage = damage;
            damage = computeDamage((Actor) entity, damage);
        }
        if (eventCode == 6)
        {
            // Every kind records the frame at which eventCode 6 arrived.
            frameMark = GameCanvas.animFrame;
        }

        if (kind == 12)
        {
            if (eventCode == 0)
            {
                // Reached when the hitter is neither kind 1 nor kind 300, or when this actor is
                // already in state 102; such hits end it only when delay is non-zero. The else
                // branch handles hits from kinds 1 and 300.
                if (entity.kind != 1 && entity.kind != 300 || action == 102)
                {
                    // States 102 and -2 are excluded so that a later hit neither restarts 102 nor
                    // replays track 9. heroActor is detached first so it does not stay attached to
                    // an actor that is changing state.
                    if (delay != 0 && action != 102 && action != -2)
                    {
                        if (GameCanvas.heroActor.parent == this)
                            GameCanvas.heroActor.parent = null;
                        updateState(102);
                        GameCanvas.setSoundId(9);
                        return;
                    }
                }
                else
                {
                    Actor monster = (Actor) GameCanvas.findEntity(attrs[4]);
                    // this.spriteAnim is the actor's own field, not the eventCode parameter.
                    // For own spriteAnim values outside 1, 4, 5, 6 and 7, the hit also wakes the entity
                    // named by attrs[4] if it is idle in state 0, and hands it this actor's
                    // elevation as its delay.
                    if (this.spriteAnim != 1 && this.spriteAnim != 4 && this.spriteAnim != 5 &&
                            this.spriteAnim != 7 && this.spriteAnim != 6)
                    {
                        if (monster != null && monster.action == 0)
                        {
                            monster.delay = height;
                            monster.angle = 90;
                            // Clears bit 0x20; the mask 0xffffffdf keeps every other bit.
                            monster.flags &= 0xffffffdf;
                            monster.updateState(101);
                        }
                        updateState(102);
                        GameCanvas.setSoundId(9);
                        return;
                    }
                    // Actors with the listed own spriteAnim values fall to state 102 only while heroActor is
                    // in state 153 or 154.
                    if (GameCanvas.heroActor.action == 154 ||
                            GameCanvas.heroActor.action == 153)
                    {
                        updateState(102);
                        GameCanvas.setSoundId(9);
                        return;
                    }
                }
            }
            else if (eventCode == 4)
            {
                // On tile type 21 the actor shifts by offsetX(3072), turns to 90 degrees and
                // enters 103. If heroActor was attached, it is first returned to state 0 and
                // detached.
                if (GameCanvas.getTileTypeAt(x, y) == 21)
                {
                    x = offsetX(3072);
                    angle = 90;
                    if (GameCanvas.heroActor.parent == this)
                    {
                        GameCanvas.heroActor.updateState(0);
                        GameCanvas.heroActor.parent = null;
                    }
                    updateState(103);
                    return;
                }
                // A second eventCode 4 while in state 103 moves the actor on to 104.
                if (action == 103)
                {
                    updateState(104);
                    return;
                }
                // With attrs[6] equal to 2 and a null sender carrying 31, the tiles under pos are
                // filled with 31, and a band from pos[1] - 15360 up to pos[1] is filled with the
                // current tile type plus attrs[5], cast to byte. For example, tile 3 and attrs[5]
                // of 2 give a bandTile of 5.
                if (attrs[6] == 2 && entity == null && damage == 31)
                {
                    int tile = GameCanvas.getTileTypeAt(x, y);
                    byte bandTile = (byte) (tile + attrs[5]);
                    GameCanvas.fillTileRect(box, (byte) 31);
                    GameCanvas.fillTileRect(box[0], box[1] - 15360, box[2]
                            , box[1], bandTile);
                    setActive(true);
                    if (GameCanvas.heroActor.parent == this)
                    {
                        GameCanvas.heroActor.parent = null;
                        return;
                    }
                }
                else if (entity == null)
                {
                    // Any other eventCode 4 with a null sender ends in state 104.
                    updateState(104);
                    return;
                }
            }
            else if (eventCode == 9)
            {
                // eventCode 9 from kind 22 ends this actor in state 102 unless it is already in 102
                // or 6. From any other sender it only sets delay to 1, which arms the delay test
                // in the eventCode 0 path above. entity must be non-null here.
                if (entity.kind == 22)
                {
                    if (action == 102 || action == 6)
                        return;
                }
                else
                {
                    delay = 1;
                    return;
                }

                if (GameCanvas.heroActor.parent == this)
                    GameCanvas.heroActor.parent = null;

                updateState(102);
                return;
            }
            else if (eventCode == 0x16)
            {
                // eventCode 0x16 likewise only arms delay.
                delay = 1;
                return;
            }
        }
        else if (kind == 105)
        {
            if (eventCode == 0)
            {
                updateState(12);
                return;
            }
        }
        else if (kind == 13)
        {
            // Kind 13, eventCode 4 with no sender: a carried value of 30 forces state 107. Otherwise
            // state 104 moves to 105 and state 109 moves to 110, each with a shake.
            if (eventCode == 4)
            {
                if (entity == null)
                {
                    if (damage == 30)
                    {
                        updateState(107);
                        return;
                    }
                    if (action == 104)
                    {
                        updateState(105);
                        GameCanvas.startShake(4);
                        return;
                    }
                    if (action == 109)
                    {
                        updateState(110);
                        GameCanvas.startShake(4);
                        return;
                    }
                }
                else if (entity instanceof Pickup)
                {
                    // In these states the actor crushes a pickup: the pickup gets an eventCode 0 hit
                    // of 65535 and loses bit 0x10, and this actor requests its current state
                    // again.
                    if (action == 1 || action == 104 || action == 105 || action == 109 || action == 110)
                    {
                        entity.receiveEvent(this, 0, 0, 0, 65535);
                        entity.flags &= ~0x10;
                        updateState(action);
                        GameCanvas.setSoundId(7);
                        return;
                    }
                }
                else if (entity.kind == 12)
                {
                    // The kind 12 sender is sent to 102; senderActor is the same object, cast to Actor
                    // at the top of the method.
                    senderActor.updateState(102);
                    updateState(action);
                    GameCanvas.startShake(4);
                    return;
                }
            }
            else if (eventCode == 6)
            {
                // Shift binds looser than minus, so the threshold is (floorLevel - 75) << 8; with
                // floorLevel 200 that is 125 << 8 = 32000. Only actors with attrs[7] of 5, y below
                // that value and an unblocked area snap to it and enter 109, and computeBounds
                // refreshes the box after the move.
                if (attrs[7] == 5 && y < GameCanvas.floorLevel - 75 << 8 && !GameCanvas.isAreaBlocked(this.box))
                {
                    y = GameCanvas.floorLevel - 75 << 8;
                    updateState(109);
                    computeBounds();
                    return;
                }
            }
            else if (eventCode == 0)
            {
                // A hit from an actor that heroActor carries, while heroActor is in state 153 or 154,
                // sends this actor to 107.
                if (((Actor) entity).parent == GameCanvas.heroActor &&
                        (GameCanvas.heroActor.action == 154 || GameCanvas.heroActor.action == 153))
                {
                    updateState(107);
                    return;
                }
                // Bit 0x20000000 makes this happen once. The first raw hit with 0x40000 set
                // activates attrs[5], and later hits skip on to the next checks.
                if ((flags & 0x20000000) == 0 && (incomingDamage & 0x40000) != 0)
                {
                    flags |= 0x20000000;
                    GameCanvas.activateEntity(attrs[5]);
                    return;
                }
                // damage here is the value after computeDamage. A value of 30 or 65535 from a kind
                // 32 sender sets bit 0x800 and ends in 107.
                if ((damage == 30 || damage == 65535) && entity.kind == 32)
                {
                    flags |= 0x800;
                    updateState(107);
                    return;
                }
            }
            else if (eventCode == 27)
            {
                // eventCode 27 copies the sender's facing; moveSpeed 960 is the same value that
                // kind 63 sets.
                angle = ((Actor) entity).angle;
                moveSpeed = 960;
                return;
            }
        }
        else if (kind == 63)
        {
            if (eventCode == 27)
            {
                // Kind 63 faces opposite to the sender: 270 becomes 450 % 360 = 90, and 0 becomes
                // 180. The event then passes to attrs[4] with this actor as sender, so a kind 13
                // target copies the reversed angle.
                angle = ((Actor) entity).angle + 180;
                angle %= 360;
                moveSpeed = 960;
                Entity linked;
                if ((linked = GameCanvas.findEntity(attrs[4])) != null)
                {
                    linked.receiveEvent(this, 27, 0, 0, 0);
                    return;
                }
            }
        }
        else if (kind == 62)
        {
            if (eventCode == 8)
            {
                // Kind 62 on eventCode 8 removes its linked actor and clears both the link and
                // delay.
                GameCanvas.removeEntity(parent);
                parent = null;
                delay = 0;
                return;
            }
        }
        else if (kind == 51)
        {
            if (eventCode == 6)
            {
                // Kind 51 spawns its helper at most once, while parent is null, and sets bits
                // 0x3000 on it before setState(1).
                if (parent == null)
                {
                    parent = GameCanvas.createEntity(24, 13, x, y);
                    parent.flags |= 0x3000;
                    parent.setState(1);
                    return;
                }
            }
            else if (eventCode == 7)
            {
                // parent must already hold the helper from eventCode 6; it is made visible and then
                // removed.
                parent.setActive(true);
                GameCanvas.removeEntity(parent);
                parent = null;
                return;
            }
        }
        else if (kind == 48)
        {
            if (eventCode == 4)
            {
                // Kind 48 in state 8 settles onto the sender. Onto a kind 59 it copies the
                // sender's position, resets elevation, enters 182 and activates the sender's
                // attrs[5].
                if (entity != null)
                {
                    if (action == 8)
                    {
                        if (entity.kind == 59)
                        {
                            x = entity.x;
                            y = entity.y;
                            height = 0;
                            computeBounds();
                            updateState(182);
                            GameCanvas.activateEntity(entity.attrs[5]);
                        }
                        else
                        {
                            if (entity.kind == 9 && entity.spriteAnim == 1)
                            {
                                Actor spawned = GameCanvas.createEntity(0x23, 5,
                                        entity.x,
                                        entity.y + 0x5400);
                                Actor linkedActor = (Actor) entity;
                                linkedActor.parent = spawned;
                                // The spawned actor's delay is the linked actor's y minus attrs[5]
                                // shifted left by 8; for example, y 20480 and attrs[5] 40 give
                                // 20480 - 10240 = 10240.
                                spawned.delay = linkedActor.y - (linkedActor.attrs[5] << 8);
                                spawned.angle = 270;
                                // Sets bits 0x02 and 0x800 and clears bit 0x10 on the spawned
                                // actor, then links it and the linked actor to each other through
                                // parent.
                                spawned.flags |= 0x02;
                                spawned.flags |= 0x800;
                                spawned.flags &= 0xffffffef;
                                spawned.animation = 58;
                                spawned.parent = linkedActor;
                                if (linkedActor.attrs[4] == 0)
                                {
                                    GameCanvas.heroActor.parent = linkedActor;
                                }
                                linkedActor.updateState(104);
                                GameCanvas.setActiveTarget(spawned, true, 0);
                                setActive(true);

                            }
                            else
                            {
                                // At 90 or 270 degrees the actor lines up on the sender's y and
                                // drops its elevation; at other angles it lines up on x only.
                                // State 6 follows either way.
                                if (angle == 90 || angle == 270)
                                {
                                    y = entity.y;
                                    height = 0;
                                }
                                else
                                {
                                    x = entity.x;
                                }
                                if (entity.kind == 13)
                                {
                                    flags |= 0x800;

                                }
                                updateState(6);
                            }
                        }
                    }
                    else if (entity.kind == 13 &&
                            ((Actor) entity).action != 6)
                    {
                        // Outside state 8, touching a kind 13 actor that is not in state 6 still
                        // sends this one to 6.
                        updateState(6);
                    }
                }
                else if (entity == null && animation == 94)
                {
                    // With no sender and animation 94, the actor only returns to ground level.
                    height = 0;
                }
            }
            else if (eventCode == 6)
            {
                // Clears bit 8 with the mask 0xfffffff7; kinds 22, 28 and 69 and kind 8 flavor 9
                // use the same mask on eventCode 6.
                flags &= 0xfffffff7;
            }
        }
        else if (kind == 9)
        {
            if (eventCode != 1)
                return;
            // Kind 9 reacts only from idle: it enters state 101, then hands its parent to
            // setActiveTarget.
            if (action == 0)
            {
                updateState(101);
                GameCanvas.setActiveTarget(parent, false, 0x18);
            }
        }
        else if (kind == 35)
        {
            // Kind 35 goes to 104 only on eventCode 6 with the top bit 0x80000000 set.
            if (eventCode != 6 || (flags & 0x80000000) == 0)
                return;
            updateState(104);
        }
        else if (kind == 17)
        {
            if (eventCode != 0)
                return;
            // Hits carrying 0x20000 are ignored; the kind 20/57 branch below sets that bit in
            // several of the hit values it builds.
            if ((damage & 0x20000) != 0)
                return;
            Actor workingTarget = (Actor) GameCanvas.findEntity(attrs[4]);
            if (workingTarget != null)
            {
                // A kind 5 target with attrs[9] other than -1 gets its delay set from attrs[10]
                // instead of a state change. This actor enters 6 whether or not the target exists.
                if (workingTarget.kind == 5 && workingTarget.attrs[9] != -1)
                    workingTarget.delay = workingTarget.attrs[10];
                else
                    workingTarget.updateState(6);
            }
            updateState(6);
        }
        else if (kind == 22)
        {
            if (eventCode == 0)
            {
                // Only attrs[4] of 0, or of 7 from chapter 2 on, reaches the stepped path below;
                // every other value returns here after the attrs[4] 3 case.
                if (attrs[4] != 0 && (attrs[4] != 7 || GameCanvas.chapter < 2))
                {
                    // Value 3 is tripped only by a kind 300 hit without bit 0x20000 while idle,
                    // which makes the same change as eventCode 1 below and passes eventCode 1 on to
                    // attrs[5].
                    if (attrs[4] == 3 && entity.kind == 300 && (damage & 0x20000) == 0 && action == 0)
                    {
                        updateState(9);
                        Entity linkedTarget;
                        if ((linkedTarget = GameCanvas.findEntity(attrs[5])) != null)
                        {
                            linkedTarget.receiveEvent(this, 1, 0, 0, 0);
                        }
                    }
                    return;
                }
                if (action == 10)
                    return;
                // From idle, the first hit requests 0x65 (101) when attrs[4] is 0 or 0x68 (104)
                // otherwise. Each hit enqueues an effect at x >> 8, y >> 8, the position with its
                // low 8 bits dropped.
                if (action == 0)
                {
                    if (attrs[4] == 0)
                        updateState(0x65);
                    else
                        updateState(0x68);
                    GameCanvas.enqueue(1, id, 0xa, 0xa, 0,
                            (x >> 8), y >> 8);
                    return;
                }
                // Later hits request action + 1 when attrs[4] is 0, or jump straight to 0x6d (109)
                // otherwise. State 10, and states from 109 up, take no hits. With attrs[4] at 0
                // the chain runs 101, 102 and on to 109.
                if (action >= 109)
                    return;
                if (attrs[4] == 0)
                    updateState(action + 1);
                else
                    updateState(0x6d);
                GameCanvas.enqueue(1, id, 0xa, 0xa, 0,
                        (x >> 8), y >> 8);
                // The test follows updateState, so it sees the state just requested. On 0x6d,
                // track 16 plays and attrs[5] is activated and sent eventCode 9 with this position.
                if (action == 0x6d)
                {
                    GameCanvas.setSoundId(16);
                    Entity activatedTarget = GameCanvas.activateEntity(attrs[5]);
                    if (activatedTarget != null)
                    {
                        activatedTarget.receiveEvent(this, 9, x, y, 0);
                    }
                }
                return;
            }

            if (eventCode == 1)
            {
                if (attrs[4] != 3 || action != 0)
                {
                    return;
                }
                updateState(9);

                Entity linkedTarget;
                if ((linkedTarget = GameCanvas.findEntity(attrs[5])) != null)
                {
                    linkedTarget.receiveEvent(this, 1, 0, 0, 0);
                }

                return;
            }

            if (eventCode == 6)
            {
                // Only attrs[4] values 4 to 6 clear bit 8; kind 72 collects these same actors.
                if (attrs[4] >= 4 && attrs[4] <= 6)
                    flags &= 0xfffffff7;
            }
        }
        else if (kind == 69)
        {
            if (eventCode == 1)
            {
                // attrs[8] of 0 is the ordered mode: attrs[4] to attrs[7] name the sources in the
                // order they must fire. slot records the first sender and delay counts accepted
                // events.
                if (attrs[8] == 0)
                {
                    if (value == 0)
                        value = entity.id;
                    if (delay > 0)
                    {
                        // After the first event, the first sender must be attrs[4] and the current
                        // one attrs[4 + delay]. Otherwise every non-idle source goes to state 11
                        // and slot and delay reset, with delay reaching 0 after the increment
                        // below. For example, with ids A, B, C and D, the events A then C fail at
                        // delay 1 because C is not attrs[5].
                        if (value != attrs[4] || entity.id != attrs[4 + delay])
                        {
                            for (int i = 0; i < 4; i++)
                            {
                                Actor sourceActor = (Actor) GameCanvas.findEntity(attrs[i + 4]);
                                if (sourceActor != null && sourceActor.action != 0)
                                    sourceActor.updateState(11);
                            }
                            value = 0;
                            delay = -1;
                        }
                    }
                    if (delay > 0)
                    {
                        // Counts the sources that exist. With all four present, the goal attrs[3]
                        // fires when delay is 3, that is, on the fourth correct event of A, B, C,
                        // D.
                        int sourceCount = 0;
                        for (int i = 0; i < 4; i++)
                        {
                            Actor sourceActor = (Actor) GameCanvas.findEntity(attrs[i + 4]);
                            if (sourceActor == null)
                                continue;
                            sourceCount++;
                        }
                        if (delay == sourceCount - 1)
                            GameCanvas.activateEntity(attrs[3]);
                    }
                    delay++;
                    return;
                }
                // Other modes fire when every one of the four sources is in state 9 or 0x6f. A
                // source that cannot be found also counts, so four missing sources also pass. The
                // sources are then moved to state 10 and attrs[3] is activated.
                int readyCount = 0;
                for (int i = 0; i < 4; i++)
                {
                    Actor sourceActor = (Actor) GameCanvas.findEntity(attrs[i + 4]);
                    if (sourceActor != null && sourceActor.action != 9 && sourceActor.action != 0x6f)
                        continue;
                    readyCount++;
                }
                if (readyCount == 4)
                {
                    for (int i = 0; i < 4; i++)
                    {
                        Actor sourceActor = (Actor) GameCanvas.findEntity(attrs[i + 4]);
                        if (sourceActor != null)
                            sourceActor.updateState(10);
                    }
                    GameCanvas.activateEntity(attrs[3]);
                }
            }
            else if (eventCode == 6)
            {
                flags &= 0xfffffff7;
            }
        }
        else if (kind == 72)
        {
            // Kind 72 counts eventCode 9 events. counter holds the id of the last counted sender, so
            // repeats from that sender are ignored. slot is the expected carried value, cycling 0,
            // 1, 2, 0; for example 2 + 1 = 3 and 3 % 3 = 0.
            if (eventCode == 9 && entity.id != counter)
            {
                if ((entity != this) && ((Actor) entity).action != 113)
                {
                    // A correct event needs the expected value and a sender in state 112, and each
                    // one raises delay. When delay reaches attrs[5], attrs[6] is activated and
                    // every kind 22 actor with attrs[4] of 4 to 6 inside this actor's area is set
                    // to -2.
                    if (damage == value && ((Actor) entity).action == 112)
                    {
                        value++;
                        value %= 3;
                        delay++;
                        counter = entity.id;
                        if (delay == attrs[5])
                        {
                            GameCanvas.activateEntity(attrs[6]);
                            for (int i = 0; i < GameCanvas.activeEntities.size(); i++)
                            {
                                Entity other = (Entity) GameCanvas.activeEntities.elementAt(i);
                                if (other.kind != 22 || other.attrs[4] < 4 || other.attrs[4] > 6 || !contains(other.x, other.y))
                                    continue;
                                ((Actor) other).updateState(-2);
                            }
                        }
                    }
                    else
                    {
                        // A wrong value resets slot and counter and sends the sender to 113; delay
                        // keeps its count.
                        value = 0;
                        counter = 0;
                        ((Actor) entity).updateState(113);
                    }
                }
                else
                {
                    // An event from this actor itself, or from a sender in 113, clears all
                    // progress and returns the overlapping kind 22 actors to state 0x70.
                    if (delay > 0)
                    {
                        value = 0;
                        delay = 0;
                        counter = 0;
                        for (int j = 0; j < GameCanvas.activeEntities.size(); j++)
                        {
                            Entity other = (Entity) GameCanvas.activeEntities.elementAt(j);
                            if (other.kind != 22 || other.attrs[4] < 4 || other.attrs[4] > 6 || !contains(other.x, other.y))
                                continue;
                            ((Actor) other).updateState(0x70);
                        }
                    }
                }
            }
        }
        else if (kind == 46)
        {
            // Kinds 46 and 55 go to state 6 on any hit.
            if (eventCode == 0)
            {
                updateState(6);
            }
        }
        else if (kind == 55)
        {
            if (eventCode == 0)
            {
                updateState(6);
            }
        }
        else if (kind == 28)
        {
            // Kind 28 ignores eventCode 9.
            if (eventCode == 9)
                return;
            if (eventCode == 4)
            {
                // moveSpeed is refreshed from readData(3) on every eventCode 4.
                moveSpeed = readData(3);
                if (attrs[5] == 4 || attrs[5] == 5 || attrs[5] == 6)
                {
                    if (entity != null)
                    {
                        if (attrs[5] == 5 || attrs[5] == 6)
                        {
                            // attrs[5] of 5 or 6 checks collisions with the mask 0xffff. When the
                            // sender is kind 28 or 12, this actor and its partner attrs[7] both go
                            // to the same state: 271, or 0 when the sender is kind 12. A kind 12
                            // sender is also sent to 104 after heroActor is released from it.
                            collideWithOthers(0xffff, 2L);
                            if (entity.kind == 28 || entity.kind == 12)
                            {
                                GameCanvas.startShake(4);
                                int newState = 271;
                                if (entity.kind == 12)
                                {
                                    newState = 0;
                                    Actor creatureEntity = (Actor) entity;
                                    if (GameCanvas.heroActor.parent == creatureEntity)
                                    {
                                        GameCanvas.heroActor.parent = null;
                                        GameCanvas.heroActor.updateState(0);
                                    }
                                    creatureEntity.updateState(104);
                                }
                                updateState(newState);
                                Actor partnerActor = (Actor) GameCanvas.findEntity(attrs[7]);
                                if (partnerActor != null)
                                {
                                    partnerActor.updateState(newState);
                                }
                            }
                        }
                        else
                        {
                            // attrs[5] of 4 uses a different collision call.
                            collideWithOthers(50, 288371113640067106L);
                        }
                    }
                }
            }
            else if (eventCode == 7 || eventCode == 8)
            {
                // eventCode 7 or 8 sets bit 8 and eventCode 6 clears it, except when attrs[5] is 1.
                if (attrs[5] != 1)
                    flags |= 8;
            }
            else if (eventCode == 6)
            {
                if (attrs[5] != 1)
                    flags &= 0xfffffff7;
            }
            else if (eventCode == 1)
            {
                // eventCode 1 arms an idle actor with no script into state 9, unless attrs[5] is 3.
                if (linkId == -1 && action == 0 && attrs[5] != 3)
                    updateState(9);
            }
            else if (eventCode == 0)
            {
                // entity.spriteAnim is the sender's own field. A sender with spriteAnim 28 to 48,
                // carried by heroActor while heroActor is in 153 or 154, removes this actor with an
                // effect.
                if (entity.spriteAnim >= 28 && entity.spriteAnim <= 48 &&
                            ((Actor) entity).parent == GameCanvas.heroActor &&
                            (GameCanvas.heroActor.action == 154 || GameCanvas.heroActor.action == 153))
                {
                    GameCanvas.enqueue(1, id, 11, 10, 0, x >> 8, y >> 8);
                    updateState(-2);
                }
            }
        }
        else if (kind == 8)
        {

            // flavor selects the kind 8 behaviour for every eventCode below.
            short flavor = attrs[8];
            if (eventCode == 1)
            {
                if (linkId >= 0)
                {

                    // Flavors 10 to 12 run the block with speaker set and no other state
                    // handling.
                    if (flavor == 10 || flavor == 11 || flavor == 12)
                    {
                        GameCanvas.speaker = this;
                        GameCanvas.executeBlock(linkId, 1, this);
                    }
                    else
                    {
                        // Other flavors face the sender and remember this actor's and heroActor's
                        // states, so after the block only the states the block left unchanged are
                        // adjusted. Success moves this actor to 7. Failure returns it to 0, except
                        // for flavor 18, and returns heroActor to 0.
                        faceTowardPoint(entity.x, entity.y);
                        int actionBefore = action;
                        int playerActionBefore = GameCanvas.heroActor.action;
                        if (GameCanvas.executeBlock(linkId, 1, this))
                        {
                            if (action == actionBefore)
                                updateState(7);
                            GameCanvas.speaker = this;
                        }
                        else
                        {
                            if (flavor != 18 && action == actionBefore)
                                updateState(0);
                            if (GameCanvas.heroActor.action == playerActionBefore)
                                GameCanvas.heroActor.updateState(0);
                            GameCanvas.speaker = null;
                        }
                    }
                }
                else
                {
                    // Without a block, heroActor is returned to state 0.
                    GameCanvas.speaker = null;
                    GameCanvas.heroActor.updateState(0);
                }

                // Flavor 8 with attrs[13] set is reset after the trigger: state 0, with animation
                // and slot at -1.
                if (flavor == 8 && attrs[13] != -1)
                {
                    updateState(0);
                    animation = -1;
                    value = -1;
                    return;
                }

            }
            else if (eventCode == 7)
            {
                // Flavors 13 to 15 share Pickup.busy: eventCode 6 stores this actor there and
                // eventCode 7 clears it.
                if (flavor == 13 || flavor == 14 || flavor == 15)
                {
                    Pickup.busy = null;
                    return;
                }

            }
            else if (eventCode == 6)
            {
                if (flavor == 13 || flavor == 14 || flavor == 15)
                    Pickup.busy = this;
                if (flavor == 9)
                    flags &= 0xfffffff7;

                // eventCode 6 and 0x10 run the block with the argument 0x101 instead of 1.
                GameCanvas.executeBlock(linkId, 0x101, this);
                return;

            }
            else if (eventCode == 0x10)
            {
                GameCanvas.executeBlock(linkId, 0x101, this);
                return;
            }

            else if (eventCode == 0x16)
            {
                // For eventCode 0x16, damage carries an entity id, and flavor 15 takes that entity
                // as parent and enters 126. Other flavors reset when attrs[13] is set, or else
                // replay eventCode 1 as if heroActor had sent it.
                if (flavor == 15)
                {
                    this.parent = (Actor) GameCanvas.findEntity(damage);
                    updateState(126);
                }
                else
                {
                    if (attrs[13] != -1)
                    {
                        updateState(0);
                        animation = -1;
                        value = -1;
                    }
                    else
                    {
                        receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                    }
                }
                return;

            }
            else if (eventCode == 4)
            {

                if (flavor == 10)
                {
                    if (entity != null && entity.kind == 1)
                    {
                        // Flavor 10 packs the position as (x >> 8) << 16 plus (y >> 8); x 5120 and
                        // y 2560 give 20 * 65536 + 10 = 1310730. A kind 1 contact at the same
                        // packed position as the last one sets heroActor to 111, triggers the script
                        // and enters 211. A contact elsewhere stores the new position and enters
                        // 212.
                        int oldCounter = counter;
                        counter = (x >> 8 << 16) + (y >> 8);
                        if (oldCounter == counter)
                        {
                            GameCanvas.heroActor.updateState(111);
                            receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                            updateState(211);
                        }
                        else
                        {
                            updateState(212);
                        }
                        return;
                    }
                }
                else if (flavor == 12 && entity != null && entity.kind == 1)
                {
                    // Flavor 12 triggers on any kind 1 contact.
                    GameCanvas.heroActor.updateState(111);
                    receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                    return;
                }

                // Any other eventCode 4 returns state 2 to 0.
                if (action == 2)
                {
                    updateState(0);
                }
            }
            else if (eventCode == 0)
            {
                // A kind 0x36 hit clears the shared cooldown and zeroes the hit points, so the
                // counted hit below brings counter to 0 or less whenever damage is not negative.
                if (entity.kind == 0x36)
                {
                    lastHitFrame = -1;
                    counter = 0;
                }
                if (flavor == 13 || flavor == 14 || flavor == 15)
                {
                    // || binds looser than &&, so kind 1 is always ignored and kind 300 only when
                    // it has a parent of kind 0x27.
                    if (entity.kind == 1 || entity.kind == 300 &&
                            ((Actor) entity).parent != null &&
                            ((Actor) entity).parent.kind == 0x27)
                    {
                        return;
                    }

                    // The cooldown lapses after more than 12 frames: 13 * 83 = 1079 exceeds 1000,
                    // while 12 * 83 = 996 does not. lastHitFrame is static, so a counted hit on any
                    // actor of kind 3, 4 or 8 blocks counted hits on all of them until it lapses.
                    if (lastHitFrame != -1 && (GameCanvas.animFrame - lastHitFrame)
                            * 83 > 1000)
                    {
                        lastHitFrame = -1;
                    }

                    // States 5 and 6 take no counted hits.
                    if (action != 6 && action != 5 && lastHitFrame == -1)
                    {
                        lastHitFrame = GameCanvas.animFrame;
                        counter -= damage;
                        // At zero hit points, bit 0x40000000 selects state -2 and is then cleared
                        // with the mask 0xbfffffff; without that bit the actor enters 6.
                        if (counter <= 0)
                        {
                            counter = 0;
                            if ((flags & 0x40000000) != 0)
                            {
                                updateState(-2);
                                flags &= 0xbfffffff;
                            }
                            else
                                updateState(6);
                        }
                        else
                        {
                            // (y - elevation >> 8) - 40 means ((y - elevation) >> 8) - 40; y 25600
                            // with elevation 5120 gives 80 - 40 = 40.
                            GameCanvas.enqueue(1, id, 11, GameCanvas.randomRange(11, 14), 0, x >> 8, (y - height >> 8) - 40);
                            if (attrs[8] == 13)
                            {
                                updateState(5);
                                GameCanvas.setSoundId(10);
                            }
                            // While still alive, flavor 13 always shows state 5 with track 10, and
                            // so does any actor with slot set and bit 0x40000000 clear.
                            if (value != -1 && (flags & 0x40000000) == 0)
                            {
                                updateState(5);
                            }
                        }
                        // A popup follows every counted hit, fatal or not.
                        if (label != null)
                        {
                            GameCanvas.enqueue(6, id, GameCanvas.addLogLine(label), 0, -40, 8, 1);
                        }
                        else
                        {
                            GameCanvas.enqueue(13, id, -damage, 0, -40, 8, 1);
                        }
                        return;
                    }
                }
                else
                {
                    // Flavors outside 13 to 15 never lose hit points; for flavors 10 to 12 a hit
                    // only triggers the script.
                    if (linkId >= 0 && (flavor == 10 || flavor == 11 || flavor == 12))
                    {
                        GameCanvas.speaker = this;
                        GameCanvas.executeBlock(linkId, 1, this);
                    }
                    return;
                }
            }
        }
        else if (kind == 31)
        {
            if (eventCode != 0)
                return;
            // Kind 31 breaks once, since state 6 blocks repeats.
            if (action != 6)
            {
                updateState(6);
                int count = 0;
                // A spawn happens when randomRange(0, 5) gives 0 or flags[210] is below 50. count
                // is the larger of randomRange(1, 3) and 50 - flags[210], so flags[210] of 45
                // gives at least 5.
                if (GameCanvas.randomRange(0, 5) == 0 || GameCanvas.flags[210] < 50)
                {
                    count = Math.max(GameCanvas.randomRange(1, 3), 50 - GameCanvas.flags[210]);
                }
                if (count > 0)
                {
                    // The spawned actor gets bit 0x2000, slot set to count and delay 210 before
                    // setState(5).
                    Actor spawned = GameCanvas.createEntity(0x0e, 18, x, y);
                    spawned.flags |= 0x2000;
                    spawned.value = count;
                    spawned.delay = 210;
                    spawned.setState(5);
                }
                GameCanvas.setSoundId(5);
                return;
            }
        }
        else if (kind == 21)
        {
            if (eventCode != 1)
                return;
            // Kind 21 acts on eventCode 1 only, and only from idle or from state 7.
            if (action == 0)
            {
                int bonusFlag = attrs[4];
                short bonusAmount = attrs[5];
                // A negative attrs[4] takes the type from damage; if damage is also not positive,
                // setStage(22, id) runs instead. The type and attrs[5] go to heroActor as eventCode
                // 0x17, in eventX and damage.
                if (bonusFlag < 0 && damage <= 0)
                {
                    GameCanvas.setStage((byte) 22, id);
                    return;
                }
                if (bonusFlag < 0)
                    bonusFlag = damage;
                GameCanvas.heroActor.receiveEvent(this, 0x17, bonusFlag, 0,
                       bonusAmount);
                updateState(7);
                return;
            }
            if (action != 7)
                return;
            // A second eventCode 1 in state 7 clears GameCanvas.activeSlot and finishes in state 9.
            GameCanvas.activeSlot = -1;
            updateState(0x09);
        }
        else if (kind == 60)
        {
            if (eventCode == 9)
            {
                Actor trigger;
                // A linked trigger with attrs[5] of 1 puts heroActor in 169 and itself in 391.
                if ((trigger = (Actor) GameCanvas.findEntity(attrs[4])) != null && trigger.attrs[5] == 1)
                {
                    GameCanvas.heroActor.updateState(169);
                    trigger.updateState(391);
                }
                // slot stores the current waypoint id, and while it is 0 or below the route starts
                // from attrs[5]. Each event walks to the waypoint's attrs[5] and stores that id,
                // and -1 there ends the route.
                Entity waypoint = GameCanvas.findEntity(value);
                if (value <= 0)
                    waypoint = GameCanvas.findEntity(attrs[5]);
                if (action == 0)
                    updateState(2);
                if (waypoint.attrs[5] != -1)
                {
                    value = waypoint.attrs[5];
                    Entity next = GameCanvas.findEntity(value);
                    setGoal(next.x, next.y, next.height);
                    // A kind 68 sender stretches moveSpeed by half: readData(3) of 40 gives 60,
                    // and 41 gives 61 after integer division.
                    if (entity.kind == 68)
                    {
                        moveSpeed = readData(3) * 3 / 2;
                        return;
                    }
                }
            }
        }
        else if (kind == 86)
        {
            if (eventCode == 7)
            {
                // Kind 86 on eventCode 7 returns to state 0. If it owns the camera zone, it first
                // restores the limits by sending itself eventCode 20, then releases the zone and
                // sets cameraMode 2.
                updateState(0);
                if (GameCanvas.cameraOwner == this)
                {
                    receiveEvent(this, 20, 0, 0, 0);
                    GameCanvas.cameraOwner = null;
                    GameCanvas.cameraMode = 2;
                    return;
                }
            }
            else if (eventCode == 19)
            {
                // Limit the camera to the sides of this zone selected by attrs[9].
                if ((flags & 0x20000000) == 0)
                {
                    // Bit 0x20000000 makes the limits apply once per entry and tells eventCode 20
                    // that there is something to restore. pos is read as x0, y0, x1, y1 and
                    // shifted down by 8; for example, attrs[9] of 5 sets only camMinX and
                    // camMaxX. The current camera is clamped into the new limits at once.
                    short sides = attrs[9];
                    int[] box = this.box;
                    if ((sides & 1) != 0)
                        GameCanvas.camMinX = box[0] >> 8;
                    if ((sides & 4) != 0)
                        GameCanvas.camMaxX = (box[2] >> 8) - 240;
                    if ((sides & 2) != 0)
                        GameCanvas.camMinY = box[1] >> 8;
                    if ((sides & 8) != 0)
                        GameCanvas.camMaxY = (box[3] >> 8) - 280;
                    GameCanvas.camX = GameCanvas.clamp(GameCanvas.camX, GameCanvas.camMinX, GameCanvas.camMaxX);
                    GameCanvas.camY = GameCanvas.clamp(GameCanvas.camY, GameCanvas.camMinY, GameCanvas.camMaxY);
                    flags |= 0x20000000;
                    return;
                }
            }
            else if (eventCode == 20 && (flags & 0x20000000) != 0)
            {
                // Give the selected sides back to the map limits.
                short sides;
                // X limits come from baseX and mapCols * 20 - 240, and Y limits from 0 and
                // mapRows * 20 - 280; mapCols 40 gives a maximum of baseX + 560.
                if (((sides = attrs[9]) & 1) != 0)
                    GameCanvas.camMinX = GameCanvas.baseX;
                if ((sides & 4) != 0)
                    GameCanvas.camMaxX = GameCanvas.baseX + GameCanvas.mapCols * 20 - 240;
                if ((sides & 2) != 0)
                    GameCanvas.camMinY = 0;
                if ((sides & 8) != 0)
                    GameCanvas.camMaxY = 0 + GameCanvas.mapRows * 20 - 280;
                GameCanvas.camX = GameCanvas.clamp(GameCanvas.camX, GameCanvas.camMinX, GameCanvas.camMaxX);
                GameCanvas.camY = GameCanvas.clamp(GameCanvas.camY, GameCanvas.camMinY, GameCanvas.camMaxY);
                // Clearing bit 0x20000000 lets a later eventCode 19 apply the limits again.
                flags &= 0xdfffffff;
                return;
            }
        }
        else if (kind == 45)
        {
            // On eventCode 6, kind 45 with attrs[9] of 1 enters 177 and is raised to elevation
            // 35840.
            if (eventCode == 6 && attrs[9] == 1)
            {
                updateState(177);
                height = 35840;
                return;
            }
        }
        else if (kind == 56)
        {
            // Kind 56 in state 295 passes a hit of 40 to a touching kind 1 or kind 56 actor, for
            // any eventCode.
            if (action == 295 && entity != null && (entity.kind == 1 || entity.kind == 56))
            {
                entity.receiveEvent(this, 0, 0, 0, 40);
                return;
            }
        }
        else if (kind == 81)
        {
            // Kind 81 relies on attrs[5] naming its guard actor.
            Actor guard = (Actor) GameCanvas.findEntity(attrs[5]);
            if (eventCode == 6 || eventCode == 1)
            {
                Entity chosen = null;
                for (int i = 0; i < GameCanvas.activeEntities.size(); i++)
                {
                    Entity other;
                    // Candidates are kind 28, spriteAnim 5 effects that overlap this actor's pos. The
                    // first becomes chosen, and each later one replaces it when randomRange(1, 10)
                    // gives 10, unless the guard is already parented to it. On eventCode 1,
                    // candidates within 19200 of heroActor are set to state 1.
                    if ((other = (Entity) GameCanvas.activeEntities.elementAt(i)).kind == 28 && other.spriteAnim == 5 && collidesWith(other.box))
                    {
                        if (eventCode == 1 && GameCanvas.heroActor.isWithin(other.x, other.y, 19200))
                        {
                            ((Actor) other).updateState(1);
                        }
                        if (chosen == null)
                        {
                            chosen = other;
                        }
                        else if (GameCanvas.randomRange(1, 10) == 10 && guard.parent != other)
                        {
                            chosen = other;
                        }
                    }
                }
                // eventCode 6 places the guard on the chosen spot at once. eventCode 1 makes it walk
                // there, but only when it is within 19200 of heroActor.
                if (eventCode == 6)
                {
                    guard.parent = this;
                    guard.moveTo(chosen.x, chosen.y);
                    guard.updateState(0);
                }
                else if (guard.isWithin(GameCanvas.heroActor.x, GameCanvas.heroActor.y, 19200))
                {
                    guard.setGoal(chosen.x, chosen.y, 0);
                    guard.updateState(2);
                }
            }
            if (eventCode == 7)
            {
                // eventCode 7 clears bit 0x01000000 on heroActor with the mask 0xfeffffff and detaches
                // heroActor from this actor.
                GameCanvas.heroActor.flags &= 0xfeffffff;
                if (GameCanvas.heroActor.parent == this)
                {
                    GameCanvas.heroActor.parent = null;
                }
            }
        }
        else if (kind == 3 || kind == 4)
        {
            // Kinds 3 and 4 use the same hit-point scheme and shared cooldown as kind 8 flavors 13
            // to 15, with three differences. Only state 6 blocks hits, the hit effect is enqueued
            // on even frames only, and no flag selects state -2.
            if (eventCode == 0)
            {
                if (entity.kind == 0x36)
                {
                    lastHitFrame = -1;
                    counter = 0;
                }
                if (lastHitFrame != -1 && (GameCanvas.animFrame - lastHitFrame) * 83 > 1000)
                    lastHitFrame = -1;
                if (action != 6 && lastHitFrame == -1)
                {
                    counter -= damage;
                    lastHitFrame = GameCanvas.animFrame;
                    if (counter <= 0)
                    {
                        counter = 0;
                        updateState(6);
                    }
                    else if (value != -1)
                        updateState(5);
                    if (GameCanvas.animFrame % 2 == 0)
                    {
                        GameCanvas.enqueue(1, id, 11, GameCanvas.randomRange(11, 14), 0, x >> 8, (y - height >> 8) - 40);
                    }
                    if (label != null)
                        GameCanvas.enqueue(6, id, GameCanvas.addLogLine(label), 0, -40, 8, 1);
                    else
                        GameCanvas.enqueue(13, id, -damage, 0, -40, 8, 1);
                    return;
                }
            }
            else if (eventCode == 6)
            {
                // Pickup.busy is used as in kind 8.
                Pickup.busy = this;
            }
            else if (eventCode == 7)
            {
                Pickup.busy = null;
            }
            else if (eventCode == 22)
            {
                // damage carries an entity id; state 126 is requested and then 0 straight after
                // it.
                parent = (Actor) GameCanvas.findEntity(damage);
                updateState(126);
                updateState(0);
            }
        }
        else if (kind == 20 || kind == 57)
        {
            if (eventCode == 4)
            {
                if (entity != null)
                {
                    // Builds the hit value sent to what this projectile touches, 0x100 when it has
                    // no owner. A kind 1 owner picks by GameCanvas.flags[0xd4]: 1, 2 or 3 give
                    // 0x20200, 0x20300 or 0x20400, and anything else gives 0x200. Owners of kind 8
                    // or 3 give 0x20100, and other owners that are not pickups take the value from
                    // heroActor.computeDamage.
                    int hitValue = 0x100;
                    if (parent != null)
                    {
                        if (parent.kind == 1)
                        {
                            int weapon = GameCanvas.flags[0xd4];
                            if (weapon == 1)
                                hitValue = 0x20200;
                            else if (weapon == 2)
                                hitValue = 0x20300;
                            else if (weapon == 3)
                                hitValue = 0x20400;
                            else
                                hitValue = 0x200;
                        }
                        else if (parent.kind == 8 || parent.kind == 3)
                        {
                            hitValue = 0x20100;
                        }
                        else if (!(parent instanceof Pickup))
                        {
                            hitValue = GameCanvas.heroActor.computeDamage(parent, 0x100);
                        }
                    }
                    // The owner is reported as the attacker, except that a kind 0x14 projectile
                    // owned by kind 1 or 0x27 reports itself, as does any projectile without an
                    // owner.
                    Actor parentToDamage = parent != null && (kind != 0x14 || parent.kind != 1)
                            && (kind != 0x14 || parent.kind != 0x27) ? parent : this;
                    Pickup pickup = null;
                    long oldStamp = -1;
                    if (entity instanceof Pickup)
                    {
                        pickup = (Pickup) entity;
                        // stamp is read before the hit; if it was -1 then, it is set to five
                        // frames ahead after the hit.
                        oldStamp = pickup.stamp;
                    }
                    entity.receiveEvent(parentToDamage, 0, x, y, hitValue);
                    if (pickup != null && oldStamp == -1)
                    {
                        pickup.stamp = GameCanvas.animFrame + 5;
                    }
                }
                // Unless animation is 66, the projectile clears bit 0x10, moves x and y by offsetX
                // and offsetY of readData(3), or of half that when it struck a kind 12, and enters
                // 6.
                if (animation != 66)
                {
                    flags &= 0xffffffef;
                    if (entity != null && entity.kind == 12)
                    {
                        x = offsetX(readData(3) / 2);
                        y = offsetY(readData(3) / 2);
                    }
                    else
                    {
                        x = offsetX(readData(3));
                        y = offsetY(readData(3));
                    }
                    updateState(6);
                    return;
                }
                if (animation == -1)
                {
                    updateState(-2);
                    return;
                }
            }
            else if (eventCode == 0 && parent != entity && parent != null && parent.kind != 6)
            {
                // A hit from anything other than its owner deflects the projectile. A kind 0x27
                // sender aims it at heroActor, and any other sender reverses it, so 300 + 180 = 480
                // and 480 % 360 = 120. moveSpeed grows by 128 and the sender becomes the new
                // owner, so later hits are credited to it.
                if (entity.kind == 0x27)
                    aimAt(GameCanvas.heroActor.x, GameCanvas.heroActor.y);
                else
                {
                    angle += 180;
                    angle %= 360;
                }
                moveSpeed += 128;
                parent = (Actor) entity;
            }
        }
    }

/*
 * Resolves how actors move against the tile map and against each other. slideAlongTiles finds the
 * leading sides of an actor's box from angle and the sign of moveSpeed. It asks scanVerticalEdges
 * and scanHorizontalEdges which tiles along those sides isBlockingTile reports as blocking, then
 * snaps the actor back to the tile boundary. resolveCollisions walks GameCanvas.activeColliders,
 * works out whether a parent or a surface at the same layer supports the actor, and pushes
 * overlapping actors apart when both sides' isBlockedBy agree. findOverlapping and
 * collideWithOthers test other entities against a kind bitmask. The static tileBehind,
 * Scene.savedAngle and Entity.scratchBox carry state between these calls.
 */
    /**
     * Tile type one moveSpeed step behind the actor. The scan methods set it before every
     * isBlockingTile call, and isBlockingTile reads it for kind 12.
     */
    static int tileBehind;

    /**
     * Returns the first actor in GameCanvas.activeColliders that is not this one, whose kind bit is
     * set in mask and whose box meets this actor's swept box, or null if none does. Kinds 64 and
     * above are skipped because a long shift only uses the low six bits, so kind 64 would
     * otherwise alias kind 0. A candidate must be on layer 0 unless this actor is kind 70 or 41 or
     * the candidate is kind 32 or 48. A kind 13 candidate must also contain this actor's position.
     */
    public final Actor findOverlapping(long mask) {
        // Fills Entity.scratchBox, which the isInView calls in the loop read, so it has to run
        // before the loop.
        this.computeSweptBounds();
        for (int index = 0; index < GameCanvas.activeColliders.size(); ++index) {
            Actor other;
            if ((other = (Actor) GameCanvas.activeColliders.elementAt(index)) != this && other != null && other.kind < 64 && (1L << other.kind & mask) != 0L
                    && (this.kind == 70 || this.kind == 41 || other.kind == 32 || other.kind == 48 || other.height == 0) && other.collidesWith(Entity.scratchBox)
                    && (other.kind != 13 || other.contains(this.x, this.y))) {
                return other;
            }
        }

        return null;
    }

    /**
     * Sends receiveEvent with event 0, this actor's position and value to every entity that passes
     * the filters, and returns whether any was hit. Unlike findOverlapping it does not stop at the
     * first match.
     */
    public final boolean collideWithOthers(int value, long mask) {
        boolean hitAny = false;
        this.setAreaFromFrame();
        Vector entities = GameCanvas.activeColliders;
        // Masks reaching bit 31 or above, and kind 32 in attrs[8] mode 1, use the second list.
        if ((mask & ~0x7fffffffL) != 0L) {
            entities = GameCanvas.activeEntities;
        } else if (this.kind == 32 && this.attrs[8] == 1) {
            entities = GameCanvas.activeEntities;
        }

        // The size is read once, so entities that receiveEvent appends during the loop are not
        // visited in this pass.
        int count = entities.size();
        Entity other;
        for (int index = 0; index < count; ++index) {
            // Besides the kind-mask test, kinds 5 and 43 are hit only if their own
            // isBlockedBy(this) agrees, kind 300 never hits its own parent, and kind 44 skips kind
            // 1 entities whose layer is 5120 or more. The cast to Actor happens only for kinds 5
            // and 43.
            if ((other = (Entity) entities.elementAt(index)).kind < 64 && (1L << other.kind & mask) != 0L && other != this && intersects(other.box, this.area) && (other.kind != 5 && other.kind != 43 || ((Actor) other).isBlockedBy(this)) && (this.kind != 300 || this.parent == null || this.parent != other) && (this.kind != 44 || other.kind != 1 || other.height < 5120)) {
                other.receiveEvent(this, 0, this.x, this.y, value);
                hitAny = true;
            }
        }

        return hitAny;
    }

    /**
     * Returns true when the tile kind should stop this actor, and the scan methods then record
     * that tile. Some kinds or actions are never stopped, some are stopped by only one tile kind,
     * and the rest fall back to the solid test below.
     */
    public boolean isBlockingTile(byte tile) {
        if (this.kind == 12 && this.action == 101) {
            return false;
        } else if (this.kind == 8 && this.attrs[8] >= 4) {
            return false;
        } else if (this.kind == 100) {
            return false;
        } else {
            // A tile is solid when its bit is set in the constant. An int shift uses only tile &
            // 31, so negative or larger byte values wrap onto one of those 32 bits.
            boolean solid = (1 << tile & 0xc0b10000) != 0;
            // For kind 12, a tile in 0..15 also counts as solid when it differs by more than 1
            // from tileBehind, which must lie in the same range. With tileBehind 3, tile 7 gives a
            // difference of 4 and is solid, while tile 4 is not.
            if (!solid && this.kind == 12 && tile >= 0 && tile <= 15 && tileBehind >= 0 && tileBehind <= 15 && Math.abs(tile - tileBehind) > 1) {
                solid = true;
            }

            if (this.kind == 12) {
                // In action 103 kind 12 is stopped only by tile 20. Otherwise it is stopped by any
                // solid tile except 21.
                if (this.action == 103) {
                    if (tile == 20) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (solid && tile != 21) {
                    return true;
                } else {
                    return false;
                }
            } else if (this.kind == 48 && this.animation != 94) {
                return false;
            } else if (this.kind != 20 && this.kind != 57) {
                if (this.kind == 13) {
                    // Kind 13 is stopped only by tile 30 in actions 104 and 110 and never in
                    // action 111. Otherwise it is stopped by solid tiles other than 16, 31 and 23.
                    if (this.action == 104) {
                        if (tile == 30) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (this.action == 110) {
                        if (tile == 30) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (this.action == 111) {
                        return false;
                    } else if (solid && tile != 16 && tile != 31 && tile != 23) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (this.kind == 26) {
                    return false;
                } else if (this.kind == 3 && (this.action == 104 || this.action == 216)) {
                    return false;
                } else if (this.kind == 60) {
                    return false;
                } else if (this.kind == 61) {
                    return false;
                } else if (this.kind == 62) {
                    return false;
                } else if (this.kind == 35) {
                    return false;
                } else if (this.kind == 28 && (this.attrs[5] == 4 || this.attrs[5] == 5 || this.attrs[5] == 6)) {
                    return false;
                } else if (this.kind == 37) {
                    return false;
                } else {
                    return solid;
                }
            } else if (tile == 30) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Decides, by this actor's kind, whether other counts as a collider. resolveCollisions needs
     * both a.isBlockedBy(b) and b.isBlockedBy(a), and collideWithOthers asks it of kinds 5 and 43.
     * Kinds without a branch use the final rule. The kind 48 branch also recomputes and shifts
     * this actor's box, and resolveCollisions uses that box for its push-out distances.
     */
    public boolean isBlockedBy(Actor other) {
        if (this.kind == 20) {
            if (other.kind != 6 && other.kind != 7 && other.kind != 20 && other.kind != 35) {
                // Kind 20 blocks nothing while the tile under its raised position (y minus layer)
                // has type 16.
                if (GameCanvas.getTileTypeAt(this.x, this.y - this.height) == 16) {
                    return false;
                } else if (other.kind == 28 && other.spriteAnim < 28 && other.spriteAnim != 61) {
                    return false;
                } else if (other.kind == 24) {
                    return false;
                } else if (other.kind == 48 && this.animation != 94) {
                    return false;
                } else {
                    // Otherwise kind 20 collides with everything except its own parent.
                    return this.parent != other;
                }
            } else {
                return false;
            }
        } else if (this.kind == 57) {
            // Kind 57 never collides with its parent, and collides with kind 1 only when its
            // parent is a Pickup.
            if (this.parent != other && (other.kind != 1 || this.parent instanceof Pickup)) {
                if (other.kind == 3 && this.parent.kind == 1) {
                    return false;
                } else if (other.kind == 48) {
                    return false;
                } else if (this.parent == GameCanvas.heroActor && other.kind == 28) {
                    return false;
                } else if (other.kind != 13 && other.kind != 12 || this.height <= other.height + 8000 && this.height >= other.height) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (this.kind == 12) {
            // Kind 12 in action 102 ignores kind 13, and two kind 12 actors collide only on the
            // same layer.
            if (this.action == 102 && other.kind == 13) {
                return false;
            } else if (other.kind == 12) {
                if (this.height == other.height) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else if (this.kind == 13) {
            if (other.kind == 13) {
                return false;
            } else {
                // Kind 13 ignores other kind 13 actors and blocks nothing while attrs[7] is 6.
                return this.attrs[7] != 6;
            }
        } else if (this.kind == 28) {
            // Kind 28 blocks nothing in actions 10 and 352, ignores kind 1 at stage 5 or 61, and
            // meets kind 48 only at stage 59.
            if (this.action != 10 && this.action != 352) {
                if ((this.spriteAnim == 5 || this.spriteAnim == 61) && other.kind == 1) {
                    return false;
                } else {
                    return other.kind != 48 || this.spriteAnim == 59;
                }
            } else {
                return false;
            }
        } else if (this.kind == 26 && other.kind == 1) {
            return false;
        } else if (this.kind == 44) {
            if (other.kind != 48 && this.attrs[5] == 1 && this.action == 0) {
                return true;
            } else {
                return false;
            }
        } else if (this.kind == 8) {
            // For kind 8, attrs[8] values 9 and 11 block nothing, and values 15, 13 and 14 exclude
            // kind 1, kind 1 and kind 20 respectively.
            if (this.attrs[8] != 9 && this.attrs[8] != 11) {
                if (this.attrs[8] == 15 && other.kind == 1) {
                    return false;
                } else if (this.attrs[8] == 14 && other.kind == 20) {
                    return false;
                } else {
                    return this.attrs[8] != 13 || other.kind != 1;
                }
            } else {
                return false;
            }
        } else if (this.kind == 48) {
            // Kind 48 never collides with its parent, with another kind 48, or while in action 6.
            if (this.parent != other && other.kind != 48 && this.action != 6) {
                if (other.kind == 59 && this.parent == GameCanvas.heroActor && GameCanvas.heroActor.parent == other) {
                    return false;
                } else if (this.parent != null && this.parent.kind == 32 && this.height != 0) {
                    return false;
                } else if (GameCanvas.heroActor.carried == this) {
                    return false;
                } else if (other.kind == 61) {
                    return false;
                } else if (other.kind == 12 && other.height == 0) {
                    return false;
                } else {
                    // The box is refreshed here, and against kind 59 it is shifted up by layer, so
                    // the collision box matches the raised position.
                    this.computeBounds();
                    if (other.kind == 59) {
                        this.box[1] -= this.height;
                        this.box[3] -= this.height;
                    }

                    return true;
                }
            } else {
                return false;
            }
        } else if (this.kind == 79) {
            if (other.kind != 54 && this.animation != 85 && this.spriteAnim == 5) {
                return true;
            } else {
                return false;
            }
        } else if (this.kind == 73) {
            return other.parent != this;
        } else if (this.kind == 3) {
            if (other.kind == 12) {
                return false;
            } else if (other.kind == 61) {
                return false;
            } else {
                return this.action != 104 && this.action != 216;
            }
        } else if (this.kind == 60) {
            return false;
        } else if (this.kind == 61) {
            if (other.kind == 20) {
                return false;
            } else {
                // Kind 61 collides only while the entity whose id is held in attrs[4] has an
                // offset other than -1.
                Actor target = (Actor) GameCanvas.findEntity(this.attrs[4]);
                return target.offset != -1;
            }
        } else if (this.kind == 62) {
            if (other.kind == 57) {
                return false;
            } else {
                return other.parent != this;
            }
        } else if (this.kind == 35) {
            if (other.kind == 20) {
                return false;
            } else {
                return this.action != 106;
            }
        } else if (this.kind == 51) {
            // Kind 51 collides only on layer 0, and then only with kind 1.
            if (this.height != 0) {
                return false;
            } else {
                return other.kind == 1;
            }
        } else {
            // Every kind without its own branch collides, except kind 100 and kind 11 in action 6.
            return this.kind != 100 && (this.kind != 11 || this.action != 6);
        }
    }

    /**
     * Scans the tile column holding x from y to y + length and returns flags. The low five bits OR
     * together every blocking tile kind. Bit 128 marks a blocked top end, bit 64 a blocked bottom
     * end, and bit 32 any blocked tile in the run. slideAlongTiles reads a clear 128 or 64 as the
     * end of the edge that is open.
     */
    private static int scanVerticalEdges(Actor actor, int x, int y, int length) {
        int flags = 0;
        // Set first, because isBlockingTile reads tileBehind for kind 12.
        tileBehind = GameCanvas.getTileTypeAt(actor.offsetX(-actor.moveSpeed), actor.offsetY(-actor.moveSpeed));
        int index = GameCanvas.tileIndexAt(x, y);
        byte tile = GameCanvas.getTileKind(index);
        if (actor.isBlockingTile(tile)) {
            flags = flags | tile & 31;
            flags |= 128;
        }

        // Runs once per 20-unit tile row the span touches. For example, y 35 and length 30 cover
        // rows 1 to 3, which is three tiles.
        for (int row = y / 20; row <= (y + length) / 20; ++row) {
            tile = GameCanvas.getTileKind(index);
            if (actor.isBlockingTile(tile)) {
                flags = flags | tile & 31;
                flags |= 32;
            }

            index += GameCanvas.mapCols;
        }

        index = GameCanvas.tileIndexAt(x, y + length);
        tile = GameCanvas.getTileKind(index);
        if (actor.isBlockingTile(tile)) {
            flags = flags | tile & 31;
            flags |= 64;
        }

        // 224 is 128 | 64 | 32. When the tile 3 units above the span blocks but the tile 3 units
        // below it does not, the bottom-end bit (~64 is -65) is cleared, and the reverse case
        // clears the top-end bit (~128 is -129). Only the end that leads into open space is left
        // marked as open.
        if ((flags & 224) != 0) {
            if (actor.isBlockingTile(GameCanvas.getTileTypeAt(x, y - 3)) && !actor.isBlockingTile(GameCanvas.getTileTypeAt(x, y + length + 3))) {
                flags &= -65;
            } else if (!actor.isBlockingTile(GameCanvas.getTileTypeAt(x, y - 3)) && actor.isBlockingTile(GameCanvas.getTileTypeAt(x, y + length + 3))) {
                flags &= -129;
            }
        }

        return flags;
    }

    /**
     * Row version of scanVerticalEdges. It scans along y from x to x + length, using 128 and 64
     * for the left and right ends, and checks tiles 1 unit beyond each end.
     */
    private static int scanHorizontalEdges(Actor actor, int x, int y, int length) {
        int flags = 0;
        tileBehind = GameCanvas.getTileTypeAt(actor.offsetX(-actor.moveSpeed), actor.offsetY(-actor.moveSpeed));
        int index = GameCanvas.tileIndexAt(x, y);
        byte tile = GameCanvas.getTileKind(index);
        if (actor.isBlockingTile(tile)) {
            flags = flags | tile & 31;
            flags |= 128;
        }

        for (int column = x / 20; column <= (x + length) / 20; ++column) {
            tile = GameCanvas.getTileKind(index);
            if (actor.isBlockingTile(tile)) {
                flags = flags | tile & 31;
                flags |= 32;
            }

            // Neighbouring columns are adjacent in the tile index, so the index advances by one.
            ++index;
        }

        index = GameCanvas.tileIndexAt(x + length, y);
        tile = GameCanvas.getTileKind(index);
        if (actor.isBlockingTile(tile)) {
            flags = flags | tile & 31;
            flags |= 64;
        }

        if ((flags & 224) != 0) {
            if (actor.isBlockingTile(GameCanvas.getTileTypeAt(x - 1, y)) && !actor.isBlockingTile(GameCanvas.getTileTypeAt(x + length + 1, y))) {
                flags &= -65;
            } else if (!actor.isBlockingTile(GameCanvas.getTileTypeAt(x - 1, y)) && actor.isBlockingTile(GameCanvas.getTileTypeAt(x + length + 1, y))) {
                flags &= -129;
            }
        }

        return flags;
    }

    /**
     * Stores the previous angle in Scene.savedAngle, which resolveCollisions restores for kind 1
     * once it finishes. It then moves the actor half a moveSpeed step along the new heading.
     */
    private void turnTo(int newAngle) {
        Scene.savedAngle = this.angle;
        this.angle = newAngle;
        this.x = this.offsetX(this.moveSpeed >> 1);
        this.y = this.offsetY(this.moveSpeed >> 1);
    }

    /**
     * Runs only when state bit 16 is set and bit 32 is clear. For each leading side that hits a
     * blocking tile, it computes the distance back to the tile boundary. It then moves the actor
     * along its original heading far enough to clear the nearer boundary, stops it, and reports
     * event 4 with the blocking tile kinds.
     */
    public final void slideAlongTiles() {
        if ((this.flags & 16) != 0 && (this.flags & 32) == 0) {
            if (this.box == null) {
                this.computeBounds();
            }

            // Box values carry 8 fractional bits. Subtraction binds tighter than the shift, so
            // width is (box[2] - box[0]) >> 8 in whole units, matching the 20-unit tiles.
            int left = this.box[0] >> 8;
            int top = this.box[1] >> 8;
            int width = this.box[2] - this.box[0] >> 8;
            int height = this.box[3] - this.box[1] >> 8;
            int hit = 0;
            int startAngle = this.angle;
            boolean blocked = false;
            long dx = 0L;
            long dy = 0L;
            boolean movingLeft = false;
            boolean movingRight = false;
            boolean movingUp = false;
            boolean movingDown = false;
            // Work out which sides of the box lead the movement.
            if (this.angle == 180 && this.moveSpeed > 0 || this.angle == 0 && this.moveSpeed < 0) {
                movingLeft = true;
            } else if (this.angle == 0 && this.moveSpeed > 0 || this.angle == 180 && this.moveSpeed < 0) {
                movingRight = true;
            } else if (this.angle == 270 && this.moveSpeed > 0 || this.angle == 90 && this.moveSpeed < 0) {
                movingUp = true;
            } else if (this.angle == 90 && this.moveSpeed > 0 || this.angle == 270 && this.moveSpeed < 0) {
                movingDown = true;
            } else if (this.moveSpeed >= 0) {
                if (this.angle > 0 && this.angle < 90) {
                    movingDown = true;
                    movingRight = true;
                } else if (this.angle > 270) {
                    movingRight = true;
                    movingUp = true;
                } else if (this.angle > 180 && this.angle < 270) {
                    movingUp = true;
                    movingLeft = true;
                } else if (this.angle > 90 && this.angle < 180) {
                    movingLeft = true;
                    movingDown = true;
                }
            } else if (this.angle > 0 && this.angle < 90) {
                movingUp = true;
                movingLeft = true;
            } else if (this.angle > 270) {
                movingLeft = true;
                movingDown = true;
            } else if (this.angle > 180 && this.angle < 270) {
                movingDown = true;
                movingRight = true;
            } else if (this.angle > 90 && this.angle < 180) {
                movingRight = true;
                movingUp = true;
            }

            if (movingLeft && (hit = scanVerticalEdges(this, left, top, height)) != 0) {
                blocked = true;
                // The left side snaps to the start of the next tile column. With left 47, edge is
                // (2 + 1) * 20 = 60 and dx is 13; a negative left clamps the edge to 0.
                long edge = (long) ((left / 20 + 1) * 20);
                if (left < 0) {
                    edge = 0L;
                }

                dx = edge - (long) left;
                // An axis-aligned kind 1 actor turns toward the open end of the blocked side. A
                // clear 128 means the top is open, so it turns to 270; otherwise a clear 64 turns
                // it to 90.
                if (this.kind == 1 && this.angle % 90 == 0) {
                    if ((hit & 128) == 0) {
                        this.turnTo(270);
                    } else if ((hit & 64) == 0) {
                        this.turnTo(90);
                    }
                }
            }

            if (movingRight && (hit = scanVerticalEdges(this, left + width, top, height)) != 0) {
                blocked = true;
                // The right side snaps to the last unit before the blocking column. With left 47
                // and width 10, 57 / 20 * 20 = 40, so edge is 40 - 1 - 10 = 29, dx is -18, and the
                // right side lands on 39.
                long edge = (long) ((left + width) / 20 * 20 - 1 - width);
                if (left < 0) {
                    edge = 0L;
                }

                dx = edge - (long) left;
                if (this.kind == 1 && this.angle % 90 == 0) {
                    if ((hit & 128) == 0) {
                        this.turnTo(270);
                    } else if ((hit & 64) == 0) {
                        this.turnTo(90);
                    }
                }
            }

            if (movingUp && (hit = scanHorizontalEdges(this, left, top, width)) != 0) {
                blocked = true;
                // Same rule as the left side, applied to top.
                long edge = (long) ((top / 20 + 1) * 20);
                if (top < 0) {
                    edge = 0L;
                }

                dy = edge - (long) top;
                if (this.kind == 1 && this.angle % 90 == 0) {
                    if ((hit & 128) == 0) {
                        this.turnTo(180);
                    } else if ((hit & 64) == 0) {
                        this.turnTo(0);
                    }
                }
            }

            if (movingDown && (hit = scanHorizontalEdges(this, left, top + height, width)) != 0) {
                blocked = true;
                // Same rule as the right side, applied to the bottom edge.
                long edge = (long) ((top + height) / 20 * 20 - 1 - height);
                if (top < 0) {
                    edge = 0L;
                }

                dy = edge - (long) top;
                if (this.kind == 1 && this.angle % 90 == 0) {
                    if ((hit & 128) == 0) {
                        this.turnTo(180);
                    } else if ((hit & 64) == 0) {
                        this.turnTo(0);
                    }
                }
            }

            // Movement stops. stepX and stepY are the fractions (times 2^16) of the original
            // heading's sinCos components needed to cover dx or dy.
            if (blocked) {
                this.moveSpeed = 0;
                this.frameOffset = 0;
                int stepX;
                // A zero component or zero dx makes stepX a large constant, so this axis cannot
                // win the minimum below.
                if (GameCanvas.sinCos(startAngle, false) != 0 && dx != 0L) {
                    stepX = (int) ((dx << 16) / (long) GameCanvas.sinCos(startAngle, false));
                } else {
                    stepX = 268435456;
                }

                int stepY;
                if (GameCanvas.sinCos(startAngle, true) != 0 && dy != 0L) {
                    stepY = (int) ((dy << 16) / (long) GameCanvas.sinCos(startAngle, true));
                } else {
                    stepY = 268435456;
                }

                int step;
                // Keeps the step with the smaller magnitude, which is the boundary reached first
                // along the heading.
                if (Math.min(Math.abs(stepX), Math.abs(stepY)) == Math.abs(stepX)) {
                    step = stepX;
                } else {
                    step = stepY;
                }

                // step * trig is about dx << 16 for the chosen axis, so >> 8 leaves the move in
                // the 8-fractional-bit units of x and y.
                int scaledX = step * GameCanvas.sinCos(startAngle, false);
                int scaledY = step * GameCanvas.sinCos(startAngle, true);
                int moveX = scaledX >> 8;
                int moveY = scaledY >> 8;
                if (Math.abs(moveX) < Math.abs(dx)) {
                    moveX = (int) dx;
                }

                if (Math.abs(moveY) < Math.abs(dy)) {
                    moveY = (int) dy;
                }

                this.x += moveX;
                this.y += moveY;
                // Masking with -256 rounds down to a whole unit. Adding 255 first makes actors
                // moving left or up round up instead, so x 0x1280 becomes 0x137F and then 0x1300.
                if (movingLeft) {
                    this.x += 255;
                }

                if (movingUp) {
                    this.y += 255;
                }

                this.x &= -256;
                this.y &= -256;
                // Event 4 carries the OR of the blocking tile kinds that the scans gathered.
                this.receiveEvent(null, 4, this.x, this.y, hit & 31);
                this.computeBounds();
            }
        }
    }

    /**
     * Runs only when state bit 16 is set and bit 32 is clear. It first decides whether the actor
     * is supported by its parent or by a surface at its own layer. It then pushes it out of every
     * overlapping actor whose isBlockedBy check agrees both ways, and sends event 5 to itself if
     * nothing supports it.
     */
    public final void resolveCollisions() {
        if ((this.flags & 16) != 0 && (this.flags & 32) == 0) {
            boolean supported = true;
            // Off the ground (layer not 0) an actor starts unsupported, unless it is kind 1 in
            // action 166.
            if (this.height != 0) {
                supported = false;
                if (this.kind == 1 && this.action == 166) {
                    supported = true;
                }
            }

            if (this.kind == 1 && this.parent != null) {
                // While the parent has state bit 1024 and kind 1 is not in actions 103, 104, 106
                // or 107, it must stay inside the parent. Leaving sends event 5, except over a
                // kind 60 parent, which undoes the step and sends event 4 with 31 instead.
                if ((this.parent.flags & 1024) != 0 && this.action != 107 && this.action != 106 && this.action != 103 && this.action != 104) {
                    if (!this.parent.contains(this.x, this.y)) {
                        if (this.parent.kind != 60) {
                            this.receiveEvent(this, 5, 0, 0, 0);
                            return;
                        }

                        this.x = this.offsetX(-this.moveSpeed);
                        this.y = this.offsetY(-this.moveSpeed);
                        this.moveSpeed = 0;
                        this.computeBounds();
                        this.receiveEvent(this.parent, 4, 0, 0, 31);
                        return;
                    }

                    supported = true;
                } else if ((this.parent.flags & 1024) == 0 && this.parent.contains(this.x, this.y)) {
                    supported = true;
                    if (this.parent.kind == 12 && !this.parent.contains(this.x, this.y - 2048)) {
                        supported = false;
                    }
                }
            }

            // Read once, so actors appended to the queue by receiveEvent calls in this loop are
            // skipped.
            int count = GameCanvas.activeColliders.size();
            for (int index = 0; index < count; ++index) {
                if (GameCanvas.activeColliders.elementAt(index) instanceof Actor) {
                    Actor other = (Actor) GameCanvas.activeColliders.elementAt(index);
                    if (this != other) {
                        if (!supported) {
                            // Surface height is layer + offset for kinds 12 and 13 and layer + 20
                            // for kind 60. For a kind 60 actor at layer 100, an actor at layer 120
                            // inside its box becomes supported.
                            int surface = 0;
                            if (other.kind == 12) {
                                surface = other.height + other.offset;
                            } else if (other.kind == 13) {
                                surface = other.height + other.offset;
                            } else if (other.kind == 60) {
                                surface = other.height + 20;
                            }

                            if (this.height == surface && other.contains(this.x, this.y)) {
                                supported |= true;
                                // The supporting actor becomes the parent when there is none, or
                                // when it has the same kind as a different current parent. A kind
                                // 1 actor that stays with a kind 12 parent not reaching 8 units
                                // higher loses support.
                                if (this.parent != null && this.parent.kind == other.kind && this.parent != other) {
                                    this.parent = other;
                                } else if (this.parent == null) {
                                    this.parent = other;
                                } else if (this.parent != null && this.kind == 1 && this.parent.kind == 12 && !this.parent.contains(this.x, this.y - 2048)) {
                                    supported = false;
                                }
                            }
                        }

                        // On different layers, a still actor never yields to a moving one, and
                        // only the kind pairings not excluded below are pushed apart.
                        if (this.height != other.height) {
                            if (this.moveSpeed == 0 && other.moveSpeed != 0) {
                                continue;
                            }

                            Entity rider = null;
                            if (this.kind == 1) {
                                rider = this;
                            } else if (other.kind == 1) {
                                rider = other;
                            }

                            // && binds tighter than ||, so three cases skip the pair. The first is
                            // a kind 1 rider on layer 0 when this actor is not kind 48. The second
                            // is this kind 1 off the ground against anything but kind 28. The
                            // third is neither actor being kind 57, 12, 48, 58 or 20 and this
                            // actor not being kind 1.
                            if (rider != null && rider.height == 0 && this.kind != 48 || this.kind == 1 && this.height != 0 && other.kind != 28 || this.kind != 57
                                    && other.kind != 57 && this.kind != 12 && other.kind != 12 && this.kind != 48 && other.kind != 48 && this.kind != 58
                                    && other.kind != 58 && this.kind != 20 && other.kind != 20 && this.kind != 1) {
                                continue;
                            }
                        }

                        // Both isBlockedBy checks must agree. other.isBlockedBy may recompute
                        // other.box, and the push-out below then uses that box.
                        if ((other.flags & 16) != 0 && this.collidesWith(other.box) && other.isBlockedBy(this) && this.isBlockedBy(other)) {
                            int newX = this.x;
                            int newY = this.y;
                            // Width, height and the anchor offset from the box corner let the new
                            // position keep the same relation to its box.
                            int width = this.box[2] - this.box[0];
                            int height = this.box[3] - this.box[1];
                            int anchorX = this.x - this.box[0];
                            int anchorY = this.y - this.box[1];
                            // An axis-aligned kind 1 actor is pushed out past the other box along
                            // its direction of travel, which is reversed by 180 when backing up.
                            if (this.kind == 1 && this.angle % 90 == 0) {
                                int direction = this.angle;
                                if (this.moveSpeed < 0) {
                                    direction += 180;
                                    direction %= 360;
                                }

                                if (this.kind == 1 && other.kind == 13 && this.moveSpeed == 0) {
                                    this.faceTowardPoint(other.x, other.y);
                                    direction = this.angle;
                                }

                                // A vertical push goes to the side of the other box where this
                                // actor actually is. Heading 270 with the other box's centre below
                                // y becomes 90, placing this actor above it.
                                if (direction == 270) {
                                    if ((other.box[1] + other.box[3]) / 2 > this.y) {
                                        direction = 90;
                                    }
                                } else if (direction == 90 && (other.box[1] + other.box[3]) / 2 < this.y) {
                                    direction = 270;
                                }

                                if (direction == 180) {
                                    if (this.x <= (other.box[0] + other.box[2]) / 2) {
                                        // This leaves a 256 (one unit) gap. With other box x
                                        // 10240..15360, width 2560 and anchorX 1280, newX is 10240
                                        // - 2560 - 256 + 1280 = 8704, so the right side lands at
                                        // 9984.
                                        newX = other.box[0] - width - 256 + anchorX;
                                    } else {
                                        newX = other.box[2] + 256 + anchorX;
                                    }
                                } else if (direction == 0) {
                                    if (this.x < (other.box[0] + other.box[2]) / 2) {
                                        newX = other.box[0] - width - 256 + anchorX;
                                    } else {
                                        newX = other.box[2] + 256 + anchorX;
                                    }
                                }

                                if (direction == 270) {
                                    newY = other.box[3] + 256 + anchorY;
                                } else if (direction == 90) {
                                    newY = other.box[1] - height - 256 + anchorY;
                                }

                                int oldX = this.x;
                                int oldY = this.y;
                                int oldAngle = this.angle;
                                // A moveSpeed of 1 and facing the target let slideAlongTiles
                                // treat the jump as movement toward newX and newY.
                                this.moveSpeed = 1;
                                this.faceTowardPoint(newX, newY);
                                this.moveTo(newX, newY);
                                // Try the pushed-out position; keep it only if sliding leaves it unchanged.
                                this.flags |= 33554432;
                                this.slideAlongTiles();
                                this.flags &= -33554433;
                                if (this.x != newX || this.y != newY) {
                                    this.x = oldX;
                                    this.y = oldY;
                                }

                                this.angle = oldAngle;
                                this.moveSpeed = 0;
                            } else if (this.moveSpeed > 0 || other.moveSpeed == 0) {
                                this.x = this.offsetX(-this.moveSpeed);
                                this.y = this.offsetY(-this.moveSpeed);
                                this.moveSpeed = 0;
                            }

                            this.computeBounds();
                            this.receiveEvent(other, 4, this.x, this.y, 0);
                        }
                    }
                }
            }

            // Restores the heading that turnTo stored during slideAlongTiles, and clears the store
            // with -1.
            if (this.kind == 1 && Scene.savedAngle != -1) {
                this.angle = Scene.savedAngle;
                Scene.savedAngle = -1;
            }

            if (!supported) {
                this.receiveEvent(this, 5, this.x, this.y, 0);
            }
        }
    }

    /**
     * Copies the refreshed box into the shared Entity.scratchBox and stretches it 1024 (4 units)
     * ahead along an axis heading. For kind 3 it grows 8 units left and up and 16 units right and
     * down. The returned array is shared and overwritten by the next call.
     */
    final int[] computeSweptBounds() {
        this.computeBounds();
        System.arraycopy(this.box, 0, Entity.scratchBox, 0, Entity.scratchBox.length);
        if (this.angle == 180) {
            Entity.scratchBox[0] -= 1024;
        } else if (this.angle == 0) {
            Entity.scratchBox[2] += 1024;
        }

        if (this.angle == 270) {
            Entity.scratchBox[1] -= 1024;
        } else if (this.angle == 90) {
            Entity.scratchBox[3] += 1024;
        }

        if (this.kind == 3) {
            Entity.scratchBox[0] -= 2048;
            Entity.scratchBox[1] -= 2048;
            Entity.scratchBox[2] += 4096;
            Entity.scratchBox[3] += 4096;
        }

        return Entity.scratchBox;
    }

    /**
     * Places the actor at a fixed offset from target that depends on which axis angle it faces.
     * Any other angle leaves the position unchanged, but the bounds are still recomputed.
     */
    public final void alignTo(Entity target) {
        if (this.angle == 180) {
            this.x = target.x + 640;
            this.y = target.y + 1920;
        } else if (this.angle == 0) {
            this.x = target.x - 640;
            this.y = target.y - 4480;
        } else if (this.angle == 270) {
            this.x = target.x - 4800;
            this.y = target.y + 2880;
        } else if (this.angle == 90) {
            this.x = target.x + 4800;
            this.y = target.y - 3200;
        }

        this.computeBounds();
    }


/*
 * Drives an actor that takes over the canvas view while it is in range. Action 0 waits until the
 * actor is in range, then claims GameCanvas.cameraOwner. Action 101 then sets GameCanvas.camTargetX and
 * GameCanvas.camTargetY on each update, in the way chosen by attrs[5]. Leaving range hands the view back.
 * Positions are fixed point with 8 fractional bits, so they are shifted right by 8 before use.
 */

  /**
   * Velocity is zeroed before event 3 and setAction, so the current action restarts from rest.
   * Bounds are recomputed last, so box matches the state that setAction leaves.
   */
  public final void reset() {
    moveSpeed = 0;
    frameOffset = 0;
    handleEvent(this, 3, 0, 0, 0);
    setAction(action);
    computeBounds();
  }


  public final void driveCamera() {
    if ((flags & 65536) == 0) {
      return;
    }

    // box is built lazily here because the mode 2 branch reads its corners.
    if (box == null) {
      computeBounds();
    }

    short mode = attrs[5];
    switch (action) {
      case 0:
        if (touchesPlayer()) {
          // Only one actor owns cameraOwner at a time. The previous owner gets updateState(0)
          // before this actor takes over.
          if (GameCanvas.cameraOwner != null) {
            GameCanvas.cameraOwner.updateState(0);
            GameCanvas.cameraOwner = null;
            GameCanvas.cameraMode = 2;
          }
          GameCanvas.cameraOwner = this;
          action = 101;
          if (mode != 2) {
            receiveEvent(this, 19, 0, 0, 0);
          }
        }
        break;

      case 101:
        // Mode 4 keeps control even after touchesPlayer turns false.
        if (mode == 4 || touchesPlayer()) {
          switch (mode) {
            case 2:
              if ((flags & 536870912) == 0) {
                // box holds fixed-point corners, so averaging and shifting gives the pixel
                // center. For example, corners 25600 and 76800 average to 51200, which shifts to
                // 200, and 200 - 120 = 80.
                int centerX = ((box[0] + box[2]) / 2 >> 8) - 120;
                int centerY = ((box[1] + box[3]) / 2 >> 8) - 140;
                // If either inset corner taken from GameCanvas.camBox is not free, the view is
                // pinned to the box center. Otherwise attrs[9] becomes 15 and event 19 fires.
                if (!contains(GameCanvas.camBox[0] + 1, GameCanvas.camBox[1] + 1) || !contains(GameCanvas.camBox[2] - 1, GameCanvas.camBox[3] - 1)) {
                  GameCanvas.cameraMode = 2;
                  GameCanvas.camTargetX = centerX;
                  GameCanvas.camTargetY = centerY;
                  return;
                }
                attrs[9] = 15;
                receiveEvent(this, 19, 0, 0, 0);
                return;

              } else {
                // With flag bit 536870912 set, the view follows placeCamera plus the offsets in
                // attrs[6] and attrs[7], as in the default mode.
                GameCanvas.placeCamera();
                GameCanvas.camTargetX += attrs[6];
                GameCanvas.camTargetY += attrs[7];
                return;

              }

            case 3:
              short targetId = attrs[8];
              Entity target = GameCanvas.findEntity(targetId);
              // stop following once the target is no longer valid
              boolean targetValid = (target.flags & 65536) != 0 && (target.flags & 134348800) == 0;
              if (!targetValid) {
                GameCanvas.cameraOwner = null;
                GameCanvas.cameraMode = 2;
                updateState(0);
                receiveEvent(this, 20, 0, 0, 0);
                setActive(false);
                return;
              }
              // halfway point towards the target, clamped to 220 units
              Entity screen = GameCanvas.camFocus;
              int worldX = (target.x - screen.x) >> 8;
              int worldY = (target.y - screen.y) >> 8;

              int screenW = 220;
              int screenH = 220;
              // For example, (440, 110) takes the final branch when the angle is below 45 or above
              // 315. That gives worldY = 220*110/440 = 55 and worldX = 220. The other branches
              // scale against the negative y, negative x and positive y edges.
              if (Math.abs(worldX) > screenW || Math.abs(worldY) > screenH) {
                int angle = GameCanvas.computeAngle(worldX, worldY);
                if (angle <= 315 && angle >= 45) {
                  if (angle > 225) {
                    worldX = (-screenH * worldX) / worldY;
                    worldY = -screenH;
                  } else if (angle > 135) {
                    worldY = (-screenW * worldY) / worldX;
                    worldX = -screenW;
                  } else {
                    worldX = (screenW * worldX) / worldY;
                    worldY = screenW;
                  }
                } else {
                  worldY = (screenW * worldY) / worldX;
                  worldX = screenW;
                }
              }

              // Continuing the example, halving adds 110 and 27 to the screen position.
              worldX = (screen.x >> 8) + (worldX >> 1);
              worldY = (screen.y >> 8) + (worldY >> 1);

              GameCanvas.camTargetX = worldX - 120 + attrs[6];
              GameCanvas.camTargetY = worldY - 140 + attrs[7];
              GameCanvas.cameraMode = 2;
              break;
            default:
              GameCanvas.placeCamera();
              GameCanvas.camTargetX += attrs[6];
              GameCanvas.camTargetY += attrs[7];
              return;

          }

        } else {
          // The view is released only if this actor still owns it, so an actor that lost control
          // does not clear another actor's claim.
          if (GameCanvas.cameraOwner == this) {
            GameCanvas.cameraOwner = null;
            GameCanvas.cameraMode = 2;
            receiveEvent(this, 20, 0, 0, 0);
          }
          updateState(0);
        }
        break;

    }
  }


  private void updateBehavior() {
    switch (action) {
      case 0:
        GameCanvas.enqueue(1, -1, 15, 1, 0, x >> 8, y >> 8);
        break;

      case 556:
        parent = GameCanvas.heroActor;
        collideWithOthers(132608, 378452525050758368L);
        break;

      case 2:
        GameCanvas.enqueue(1, -1, 15, 1, 0, x >> 8, y >> 8);
        // For example, from 18432 the timer reaches 6144 on the second call, where the hit check
        // can run, and 0 on the third.
        timer -= 6144;
        if (timer <= 6144 && collidesWith(GameCanvas.heroActor.box)) {
          Actor owner = parent;
          // Walks up the parent links to the first ancestor in phase 32, which is passed as the
          // source of event 0. The chain must reach such an ancestor.
          for (; owner.kind != 32; owner = owner.parent) {
          }
          GameCanvas.heroActor.receiveEvent(owner, 0, 0, 0, 256);
          GameCanvas.startShake(4);
          if (attrs[4] == -1) {
            updateState(553);
            break;
          }
        }
        // At 0 the timer is clamped. State 553 is chosen when attrs[4] is -1, else 552. The hit
        // branch above has already broken out when it chose 553.
        if (timer <= 0) {
          timer = 0;
          GameCanvas.setSoundId(8);
          if (attrs[4] == -1) {
            updateState(553);
            GameCanvas.startShake(4);
          } else {
            updateState(552);
          }
        }
        break;

    }
  }

/*
 * Runs one frame of behaviour for a game object and saves or restores its state, with the
 * behaviour picked by the inherited `kind` code and, within a kind, by the current `action`.
 * `update` first advances the animation and runs the object's linked script block; then the kind
 * branch reads shared game state on `GameCanvas` (the player, camera, keys, `score`, script
 * tables) and moves to new states through `updateState`, `setState` or `receiveEvent`. Many
 * branches also act on other objects: the player, the `parent` chain, or entities found by id from
 * `stats`. Fixed-point units appear throughout: positions are in 1/256 pixel, so `>> 8` gives
 * pixels and `<< 8` turns a pixel value from `stats` into position units. `writeState` and
 * `readState` must add and read the same fields in the same order for each kind, or every later
 * object in the buffer is read at the wrong offset.
 */
    /**
     * Shared counter that many kinds compare against a `stats` value times 100; for example
     * `attrs[4]` = 3 makes kind 13 leave action 0 once `score` passes 300.
     */
    public static int      score;

    /**
     * Advances animation, runs the linked script block, then does the kind-specific step; a
     * `return` inside a branch ends the frame for this object at once, while a `break` lets that
     * branch's later code run.
     */
    public void update() {
        updateAnimation();

        GameCanvas.executeBlock(linkId, 16, this);

        switch (kind) {
            case 3:
            case 4:
                // A spontaneous reaction happens only when the object is idle or walking, carries
                // nothing and `attrs[4]` is not -1.
                if ((action == 0 || action == 2) && parent == null && attrs[4] != -1) {
                    computeSweptBounds();

                    Entity nearbyCreature;
                    // The random test comes first, so the neighbour search runs only on the frames
                    // that pass the roll.
                    if (GameCanvas.randomRange(0, 16) == 0
                            && (nearbyCreature = findOverlapping(306394308242572512L)) != null) {
                        faceTowardPoint(nearbyCreature.x, nearbyCreature.y);

                        // The old action is stored after `updateState(4)` runs, so `pendingAction`
                        // keeps the action from before the change whatever `updateState` writes.
                        int previousAction = action;
                        updateState(4);
                        pendingAction = previousAction;
                        return;
                    }
                }

                // Carries a kind-51 object along unless either the current or the pending action
                // is 126; the carried object sits 11200 height units (14 × 800) above this one.
                if (parent != null && parent.kind == 51 && action != 126 && pendingAction != 126) {
                    parent.moveTo(x, y);
                    parent.height = height + 14 * 800;

                    // Actions 104 (13 × 8) and 216 (27 × 8) lift the carried object a further 5120
                    // units, so it ends up at height + 16320.
                    if (action == 13 * 8 || action == 27 * 8) {
                        parent.height += 640 * 8;
                    }

                    if (parent.parent != null) {
                        parent.parent.moveTo(x, y);
                    }
                }

                switch (action) {
                    case 157:
                        // Queues a visual effect at this object's screen position; the y is the
                        // ground y minus the height, turned into pixels.
                        GameCanvas.enqueue(1, id, 11, GameCanvas.randomRange(11, 14), 0, x >> 8, (y - height) >> 8);
                        break;

                    case 2:
                        // Loads the walking speed from the data only once, while it is still zero.
                        if (moveSpeed == 0) {
                            moveSpeed = readData(3);
                        }

                        aimAt(goalX, goalY);

                        // Within 1536 units (6 pixels) of the target point, the walk ends and the
                        // object goes back to action 0.
                        if (isWithin(goalX, goalY, 1536)) {
                            updateState(0);
                            return;
                        }
                        break;

                    case 147:
                        if (parent.kind == 61 && parent.counter >= 6) {
                            updateState(0);
                            return;
                        }

                        // Integer division snaps the facing down to a multiple of 90, so 135
                        // becomes 90 and 359 becomes 270.
                        angle = angle / 90 * 90;

                        updateState(148);
                        parent.updateState(1);
                        return;

                    case 128:
                        if (isWithin(goalX, goalY, 1536)) {
                            updateState(0);
                        }

                        // A positive `delay` here is an entity id, and this object copies that
                        // entity's position every frame.
                        if (delay > 0) {
                            Entity entity = GameCanvas.findEntity(delay);
                            x = entity.x;
                            y = entity.y;
                            computeBounds();
                        }
                        break;
                }
                break;

            case 8:
                if (parent != null && parent.kind == 51 && action != 126 && pendingAction != 126) {
                    // When `attrs[8]` is 15, the carried object is held at a fixed height of 8000
                    // instead of following this object's height.
                    if (attrs[8] == 15) {
                        parent.height = 10 * 800;
                    } else {
                        parent.height = height + 14 * 800;

                        if (action == 13 * 8 || action == 27 * 8) {
                            parent.height += 640 * 8;
                        }
                    }

                    parent.moveTo(x, y);

                    if (parent.parent != null) {
                        parent.parent.moveTo(x, y);
                    }
                }

                // Variant 2 with spriteAnim 23 shows an effect above the player, and on a tap of key
                // mask 16416 it turns the player toward this object and fires event 1.
                if (attrs[8] == 2 && spriteAnim == 23) {
                    int[] playerBox = GameCanvas.heroActor.computeBounds();

                    // Expands the player's box into the shared scratch box: the first two values
                    // go back by 1024 and the last two go forward by 2048.
                    Entity.scratchBox[0] = playerBox[0] - 4 * 256;
                    Entity.scratchBox[1] = playerBox[1] - 4 * 256;
                    Entity.scratchBox[2] = playerBox[2] + 8 * 256;
                    Entity.scratchBox[3] = playerBox[3] + 8 * 256;

                    if (collidesWith(Entity.scratchBox)) {
                        // The effect is drawn 56 pixels above the player's head position.
                        GameCanvas.enqueue(1, GameCanvas.heroActor.id, 16, 42, 0, GameCanvas.heroActor.x >> 8, ((GameCanvas.heroActor.y - GameCanvas.heroActor.height) >> 8) - 56);

                        if (GameCanvas.isKeyTapped(16416)) {
                            GameCanvas.heroActor.faceTowardPoint(x, y);
                            receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                        }
                    }
                } else if (!(attrs[8] == 13 && value != -1)) {
                    // Other variants show the same effect only when `attrs[9]` is set, flag 0x10
                    // is on and the player's swept box touches this object; variant 13 with a
                    // `value` set shows nothing.
                    if (attrs[9] != -1 && (flags & 0x10) != 0 && collidesWith(GameCanvas.heroActor.computeSweptBounds())) {
                        GameCanvas.enqueue(1, GameCanvas.heroActor.id, 16, 42, 0, GameCanvas.heroActor.x >> 8, ((GameCanvas.heroActor.y - GameCanvas.heroActor.height) >> 8) - 56);
                    }
                }

                if (attrs[8] == 8) {
                    // Variant 8 catches the player only once: `counter` is set to 1 after the
                    // first hit.
                    if (counter == 0 && collidesWith(GameCanvas.heroActor.computeSweptBounds())) {
                        GameCanvas.heroActor.updateState(111);
                        receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                        counter = 1;
                    }
                } else if (attrs[8] == 10 || attrs[8] == 11 || (attrs[8] == 12 && action != 213 && action != 214)) {
                    // The facing is changed only for the test below and put back afterwards, so
                    // the object's real facing is left as it was.
                    int previousAngle = angle;
                    // The test point lies 27 pixels ahead along the facing; variant 11 tests at
                    // its own position instead.
                    int checkX = offsetX(27 * 256);
                    int checkY = offsetY(27 * 256);

                    if (attrs[8] == 11) {
                        checkX = x;
                        checkY = y;
                    } else {
                        // Rounds the facing to the nearest multiple of 90 for the probe: 44 gives
                        // 0 and 135 gives 180.
                        angle = (angle + 45) / 90 * 90;
                        checkX = offsetX(27 * 256);
                        checkY = offsetY(27 * 256);
                    }

                    // The player is caught only if within 27 pixels of the test point and not in
                    // action 144 (18 × 8).
                    if (GameCanvas.heroActor.action != 18 * 8 && GameCanvas.heroActor.isWithin(checkX, checkY, 27 * 256)) {
                        GameCanvas.heroActor.updateState(111);
                        receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                        updateState(211);
                    }

                    angle = previousAngle;

                    // Actions 211 and 212 each show their own effect, the second one 50 pixels
                    // higher.
                    if (action == 211) {
                        GameCanvas.enqueue(1, id, 16, 13, 0, x >> 8, (y - height) >> 8);
                    } else if (action == 212) {
                        GameCanvas.enqueue(1, id, 16, 28, 0, x >> 8, ((y - height) >> 8) - 50);
                    }
                } else if (attrs[8] == 22 && action == 12) {
                    // Variant 22 reaching action 12 opens scene 18 with choice 0 and resets this
                    // object to action 0.
                    GameCanvas.setScene(18);
                    GameCanvas.choice = 0;
                    updateState(0);
                }

                switch (action) {
                    case 2:
                        if (moveSpeed == 0) {
                            moveSpeed = readData(3);
                        }

                        aimAt(goalX, goalY);

                        if (isWithin(goalX, goalY, 1536)) {
                            updateState(0);
                            return;
                        }
                        break;

                    // Action 216 (27 × 8) goes on to action 105 (13 × 8 + 1) once it is within 6
                    // pixels of its target point.
                    case 27 * 8:
                        if (isWithin(goalX, goalY, 1536)) {
                            updateState(13 * 8 + 1);
                        }
                        break;
                }
                break;

            case 9:
                // Shows an effect on the player only while the player rides this object and
                // `attrs[4]` is 0, at frames chosen by `animFrame` modulo the sprite's
                // `random(4)`.
                if (GameCanvas.heroActor.parent == this && attrs[4] == 0 && GameCanvas.animFrame % GameCanvas.sprites[16].random(4) == 0) {
                    GameCanvas.enqueue(1, GameCanvas.heroActor.id, 16, 4, 0, GameCanvas.heroActor.x >> 8, ((GameCanvas.heroActor.y - GameCanvas.heroActor.height) >> 8) - 56);
                }
                break;

            case 11:
                updateBehavior();
                break;

            case 12:
                if (action == 101) {
                    // Falls by 3200 height units per frame until it reaches the resting height in
                    // `delay`, then stops there exactly, shakes the screen and goes back to action
                    // 0.
                    height -= 8 * 400;

                    if (height <= delay) {
                        height = delay;
                        updateState(0);

                        // Flag 0x20 is cleared on landing only when `attrs[5]` is 2 or less.
                        if (attrs[5] <= 2) {
                            flags &= ~0x20;
                        }

                        GameCanvas.startShake(4);
                    }
                }
                break;

            case 13:
                switch (action) {
                    case 0:
                        // Starts to fall once `score` passes `attrs[4]` × 100.
                        if (score > attrs[4] * 100) {
                            updateState(101);
                            return;
                        }
                        break;

                    case 103:
                    case 111:
                        // While the player is on it, the player is pushed 640 units down the
                        // screen; if that takes the player off, the player is released with event
                        // 5, and faces 90 degrees if now below the box.
                        if (touchesPlayer()) {
                            GameCanvas.heroActor.y += 5 * 128;
                            GameCanvas.heroActor.computeBounds();

                            if (!touchesPlayer()) {
                                if (GameCanvas.heroActor.y > box[3]) {
                                    GameCanvas.heroActor.angle = 90;
                                }

                                GameCanvas.heroActor.receiveEvent(this, 5, x, y, 0);
                                return;
                            }
                        }
                        break;

                    case 102:
                        // Holds a riding player at most 5120 units (20 pixels) above this object,
                        // but only while the player's height equals this object's height plus
                        // `attrs[6]` × 20 pixels.
                        if (GameCanvas.heroActor.parent == this && attrs[4] >= 0 && GameCanvas.heroActor.height == height + (attrs[6] * 20 << 8)) {
                            GameCanvas.heroActor.y = Math.max(y - 5120, GameCanvas.heroActor.y);
                            GameCanvas.heroActor.computeBounds();
                            return;
                        }
                        break;

                    case 106:
                        // Drops 4800 height units per frame, and hurts the player only while the
                        // two heights are within 5120 units of each other and the boxes overlap.
                        height -= 4800;

                        if (Math.abs(height - GameCanvas.heroActor.height) <= 10 * 512 && collidesWith(GameCanvas.heroActor.box)) {
                            GameCanvas.heroActor.receiveEvent(this, 0, 0, 0, 0xffff);
                        }

                        // Landing clamps to `delay`, shakes the screen, changes the music track
                        // and goes to action 102.
                        if (height <= delay) {
                            height = delay;
                            GameCanvas.startShake(4);
                            updateState(102);
                            GameCanvas.setSoundId(6);
                            return;
                        }
                        break;

                    case 109:
                    case 110:
                        // Moves a riding player down 1920 units per frame in action 109 and 3200
                        // in action 110, and lets go of the player once off the object.
                        if (GameCanvas.heroActor.parent == this) {
                            if (action == 109) {
                                GameCanvas.heroActor.y += 1920;
                            } else {
                                GameCanvas.heroActor.y += 3200;
                            }

                            GameCanvas.heroActor.computeBounds();

                            if (GameCanvas.animFrame % 2 != 0 && action != 110) {
                                GameCanvas.enqueue(1, GameCanvas.heroActor.id, 16, 2, 0, GameCanvas.heroActor.x >> 8, ((GameCanvas.heroActor.y - GameCanvas.heroActor.height) >> 8) - 56);
                            }

                            if (!touchesPlayer()) {
                                if (GameCanvas.heroActor.y > box[3]) {
                                    GameCanvas.heroActor.angle = 90;
                                }

                                GameCanvas.heroActor.receiveEvent(this, 5, x, y, 0);
                            }
                        }

                        // `delay` records that the object has touched the collision map; the first
                        // frame after touching stops while clear gives state -2.
                        if (GameCanvas.isInView(computeBounds())) {
                            delay = 1;
                            return;
                        } else if (delay == 1) {
                            updateState(-2);
                        }
                        break;

                    case 112:
                        if (touchesPlayer()) {
                            updateState(111);
                            return;
                        }
                        break;
                }
                break;

            case 14:
                // Fires only for a player standing on the ground who lacks flag 0x40000000 and is
                // not in action 105 (5 × 21) or 103; event 23 carries `delay` and `value`, then
                // this object goes to state -2 so it fires once.
                if (collidesWith(GameCanvas.heroActor.box)
                        && (GameCanvas.heroActor.flags & 0x40000000) == 0
                        && GameCanvas.heroActor.height == 0
                        && GameCanvas.heroActor.action != 5 * 21
                        && GameCanvas.heroActor.action != 103) {
                    GameCanvas.heroActor.receiveEvent(this, 23, delay, 0, value);
                    updateState(-2);
                }
                break;

            case 21:
                if (action == 0) {
                    // Shows an effect while the player overlaps this object, timed by `animFrame`
                    // modulo the sprite's `random(38)`.
                    if (collidesWith(GameCanvas.heroActor.computeSweptBounds()) && (GameCanvas.animFrame % GameCanvas.sprites[16].random(38)) == 0) {
                        GameCanvas.enqueue(1, GameCanvas.heroActor.id, 16, 38, 0, GameCanvas.heroActor.x >> 8, ((GameCanvas.heroActor.y - GameCanvas.heroActor.height) >> 8) - 56);
                    }
                } else if (action == 7 && GameCanvas.heroActor.action != 131) {
                    updateState(9);
                }
                break;

            case 22: {
                // `attrs[4]` chooses the mode: 0 and 7 do nothing here, 3 only waits on `score`, 4
                // to 6 react to the player standing on this object, and the rest react to a nearby
                // object found by `findOverlapping`.
                short mode = attrs[4];

                if (mode == 0 || mode == 7) {
                    break;
                }

                if (mode == 3) {
                    // In mode 3, action 9 returns to 0 once `score` passes `attrs[7]` × 100, if
                    // `attrs[7]` is set.
                    if (action == 9 && attrs[7] != -1 && score > attrs[7] * 100) {
                        updateState(0);
                    }
                    break;
                }

                Actor neighbor = null;

                if (mode >= 4 && mode <= 6) {
                    if (touchesPlayer()) {
                        neighbor = GameCanvas.heroActor;
                    }
                } else {
                    neighbor = findOverlapping(351843720892682L);
                }

                Actor entity;

                // The target in `attrs[5]` gets a reaction that depends on its kind and action,
                // but only when that target exists.
                if ((entity = (Actor) GameCanvas.findEntity(attrs[5])) != null) {
                    // A kind 48, 46 or 1 neighbour that cannot stand here is ignored, except that
                    // a kind-1 neighbour is kept in modes other than 1 and 2.
                    if (neighbor != null
                            && (neighbor.kind == 48 || neighbor.kind == 46 || neighbor.kind == 1)
                            && !contains(neighbor.x, neighbor.y)
                            && (neighbor.kind != 1 || attrs[4] == 1 || attrs[4] == 2)) {
                        neighbor = null;
                    }

                    if (neighbor != null) {
                        // A kind-48 neighbour in action 8 is snapped onto this object, stopped and
                        // put on the ground; in mode 1 it also gets action 6.
                        if (neighbor.kind == 48 && neighbor.action == 8) {
                            neighbor.moveTo(x, y);
                            neighbor.moveSpeed = 0;
                            neighbor.height = 0;

                            if (attrs[4] == 1) {
                                neighbor.updateState(6);
                            }
                        }

                        if (entity.kind == 44 && entity.attrs[5] == 2) {
                            entity.updateState(162);
                        } else if (entity.kind == 22 && entity.attrs[4] == 1) {
                            if ((entity.flags & 0x10000) == 0) {
                                entity.releasePlayer();
                            }

                            entity.updateState(112);
                        } else if (entity.kind == 28 && entity.action == 0) {
                            entity.updateState(351);
                        } else if (entity.kind == 44 && entity.action == 0) {
                            entity.updateState(9);
                        } else if (entity.kind == 72 && action != 113) {
                            entity.receiveEvent(this, 9, 0, 0, mode - 4);
                        }
                    } else if ((entity.kind == 28 || entity.kind == 44)
                            && (entity.action == 10 || entity.action == 352)) {
                        entity.updateState(11);
                    }
                }

                switch (action) {
                    case 111:
                        // Action 111 fires only when nothing is present and the mode is 2: it
                        // starts script `attrs[7]`, then moves to 112.
                        GameCanvas.findEntity(attrs[5]);

                        if (neighbor != null || mode != 2) {
                            break;
                        }

                        int scriptIndex;

                        if ((scriptIndex = GameCanvas.findScriptIndex(attrs[7])) >= 0) {
                            int offset = 0;
                            int blockIndex;

                            if ((blockIndex = GameCanvas.findScriptIndex(attrs[8])) >= 0) {
                                if (GameCanvas.blockPositions[blockIndex] >= 0) {
                                    short blockPosition = GameCanvas.blockPositions[blockIndex];

                                    // Playback offset of the running script `attrs[8]`, taken
                                    // before it is stopped; it is written into the new script's
                                    // position after `runScript`, so it replaces whatever
                                    // `runScript` set there.
                                    offset = GameCanvas.scriptLengths[blockIndex] - blockPosition;
                                    GameCanvas.stopScript(blockIndex);
                                }
                            }

                            GameCanvas.runScript(scriptIndex);
                            GameCanvas.blockPositions[scriptIndex] = (short) offset;
                        } else {
                            // When `attrs[7]` names no script, it is treated as an entity id and
                            // activated.
                            GameCanvas.activateEntity(attrs[7]);
                        }

                        updateState(112);
                        return;

                    case 112:
                        if (neighbor == null) {
                            break;
                        }

                        // Action 112 fires again only when a neighbour is present and standing at
                        // height 0; it first returns to action 111.
                        if (neighbor.height != 0) {
                            break;
                        } else {
                            updateState(111);

                            // When the target is a script whose block flag 4 is set, script
                            // `attrs[7]` is stopped and `attrs[8]` is started at the carried
                            // offset, and nothing else happens this frame.
                            if ((scriptIndex = GameCanvas.findScriptIndex(attrs[5])) >= 0
                                    && (GameCanvas.blockFlags[scriptIndex] & 4) != 0) {
                                int blockIndex = GameCanvas.findScriptIndex(attrs[7]);
                                int offset = 0;

                                if (blockIndex >= 0 && GameCanvas.blockPositions[blockIndex] >= 0) {
                                    short blockPosition = GameCanvas.blockPositions[blockIndex];

                                    offset = GameCanvas.scriptLengths[blockIndex] - blockPosition;
                                    GameCanvas.stopScript(blockIndex);
                                }

                                int targetIndex;

                                if ((targetIndex = GameCanvas.findScriptIndex(attrs[8])) >= 0) {
                                    GameCanvas.runScript(targetIndex);
                                    GameCanvas.blockPositions[targetIndex] = (short) offset;
                                }

                                return;
                            }

                            // Otherwise `attrs[5]` is activated as an entity; in mode 1 or modes 4
                            // to 6 it gets event 9 (kind 60), action 162 (kind 44 with `attrs[5]`
                            // 2), or state -2 for any other kind but 72.
                            if ((entity = (Actor) GameCanvas.activateEntity(attrs[5])) != null
                                    && (mode == 1 || mode >= 4 && mode <= 6)) {
                                if (entity.kind == 60) {
                                    entity.receiveEvent(this, 9, 0, 0, 0);

                                    return;
                                }

                                if (entity.kind == 44 && entity.attrs[5] == 2) {
                                    entity.updateState(162);

                                    return;
                                }

                                if (entity.kind != 72) {
                                    entity.updateState(-2);

                                    return;
                                }
                            } else {
                                if (entity == null) {
                                    break;
                                }

                                // In the other modes the activated entity gets event 1 unless it
                                // is kind 28 with `attrs[5]` equal to 3.
                                if ((entity.kind != 28 || entity.attrs[5] != 3)) {
                                    entity.receiveEvent(this, 1, 0, 0, 0);

                                    return;
                                }
                            }
                        }
                }

                break;
            }

            case 25:
                switch (action) {
                    case 0:
                        // Two thresholds: action 0 goes to 375 once `score` reaches `attrs[5]` ×
                        // 100, and action 376 goes to 377 at `attrs[4]` × 100.
                        if (score >= attrs[5] * 100) {
                            updateState(375);
                            return;
                        }
                        break;

                    case 376:
                        if (score >= attrs[4] * 100) {
                            updateState(377);
                        }
                        break;
                }
                break;

            case 26:
                // spriteAnim values 6 and up also accept key 26 as the use key.
                boolean hasKey = spriteAnim >= 6;
                boolean interact;

                // The player can use this object only in actions 154 or 155 while overlapping it.
                if ((GameCanvas.isItemHeld(3) || (GameCanvas.isItemHeld(26) && hasKey)) && (action == 154 || action == 155) && collidesWith(GameCanvas.heroActor.box)) {
                    interact = true;
                } else {
                    interact = false;
                }

                if (!interact) {
                    // `value` counts the frames in which the object is not used.
                    value++;

                    switch (action) {
                        case 0:
                            // Key 26 switches an active object with spriteAnim 6 or higher back to
                            // animation 53, unlinks its script and clears the shared `enabled`
                            // flag.
                            if (GameCanvas.isItemHeld(26) && enabled && spriteAnim >= 6) {
                                int pending = animation = 53;
                                linkId = -1;
                                enabled = false;
                            }

                            // When `score` passes `delay`, the object is put back at its spawn
                            // point from `attrs[0]` and `attrs[1]` (pixels shifted into position
                            // units), on the ground, facing `attrs[8]`.
                            if (score > delay) {
                                x = attrs[0] << 8;
                                y = attrs[1] << 8;
                                height = 0;
                                angle = attrs[8];

                                // After more than 60 idle frames, key 26 plus a random roll can
                                // switch on animation 54, script block 72 and the shared flag, and
                                // the idle count restarts.
                                if (GameCanvas.isItemHeld(26) && value > 60 && !enabled && GameCanvas.randomRange(0, 2) == 0) {
                                    int pending = animation = 54;
                                    linkId = 72;
                                    enabled = true;
                                    value = 0;
                                }

                                updateState(151);
                                return;
                            }
                            break;

                        case 155:
                            // Turns 45 degrees per frame and wraps with modulo, so 315 becomes 0,
                            // then picks the matching frame.
                            angle += 45;
                            angle %= 360;
                            setDirectionalFrame(readData(1));
                            break;
                    }
                } else {
                    // On use, the player takes over this object's script block, fires event 1 on
                    // itself, records this object as its `source` and enters action 131; this
                    // object is reset and the music track changes.
                    GameCanvas.heroActor.linkId = linkId;
                    GameCanvas.heroActor.receiveEvent(GameCanvas.heroActor, 1, 0, 0, 0);
                    GameCanvas.heroActor.carried = this;
                    GameCanvas.heroActor.updateState(131);
                    setState(hasKey ? 6 : 0);
                    GameCanvas.setSoundId(11);
                    updateState(0);
                    return;
                }
                break;

            case 28:
                if (action == 271) {
                    // Flag bit 1 picks the direction, so the movement stops at the x in `attrs[0]`
                    // from either side; the object is clamped there and goes to action 1.
                    if ((flags & 1) != 0 ? x > attrs[0] << 8 : x < attrs[0] << 8) {
                        x = attrs[0] << 8;
                        updateState(1);
                    }
                }
                break;

            case 31:
                // Goes to action 172 when the player overlaps it with a nonzero `moveSpeed`.
                if (action == 0 && GameCanvas.heroActor.moveSpeed != 0 && collidesWith(GameCanvas.heroActor.box)) {
                    updateState(172);
                }
                break;

            case 35:
                switch (action) {
                    case 0:
                        // Starts to move once `score` passes `attrs[4]` × 100, but only when
                        // `attrs[5]` is 0; flag 0x10 is cleared while it moves.
                        if (attrs != null && attrs[5] == 0 && score > attrs[4] * 100) {
                            updateState(104);

                            flags &= ~0x10;
                            return;
                        }
                        break;

                    case 102:
                        // While the player rides it, a nearby object is sent event 0 with this
                        // position; a kind-Pickup `stamp` more than 250 is reset to -1 once the
                        // frame gap times 83 exceeds 250, for example a gap of 4 frames gives 332.
                        if (parent == GameCanvas.heroActor) {
                            Entity entity;
                            if ((entity = findOverlapping(378452525050758368L)) != null) {
                                entity.receiveEvent(GameCanvas.heroActor, 0, x, y, 0x20100);

                                if ((GameCanvas.animFrame - ((Pickup) entity).stamp) * 83L > 250L) {
                                    ((Pickup) entity).stamp = -1L;
                                }
                            }
                        } else {
                            Entity entity;
                            // When not ridden, it sends event 0 with mask 0xffff to a nearby
                            // object and ends the frame.
                            if ((entity = findOverlapping(4295098370L)) != null) {
                                entity.receiveEvent(this, 0, x, y, 0xffff);
                                return;
                            }
                        }
                        break;

                    case 103:
                        flags |= 0x10;

                        // Removed, and the player reset to action 0, only when `score` passes 1000
                        // while it faces 270 degrees and is the active screen.
                        if (score > 1000 && angle == 270 && GameCanvas.camFocus == this) {
                            updateState(-2);
                            GameCanvas.heroActor.updateState(0);
                        }
                        break;

                    case 106:
                        if (angle == 270 && score >= 500) {
                            frameOffset = -150;
                        }

                        // Travel ends at the y in `delay`: going down (90 degrees) when y reaches
                        // it, going up (270) when y falls to it; y is then clamped and the object
                        // goes back to 102.
                        if ((angle == 90 && y >= delay) || (angle == 270 && y <= delay)) {
                            y = delay;
                            frameOffset = 0;

                            updateState(102);
                            return;
                        }
                        break;
                }
                break;

            case 44:
                switch (action) {

                    case 0:
                        // `attrs[5]` selects the behaviour: 0 waits for `score` to reach
                        // `attrs[4]` × 100, and 1 checks collisions every frame with a strength of
                        // 256.
                        if (attrs[5] == 0) {
                            if (score >= attrs[4] * 100) {
                                updateState(161);
                                return;
                            }
                        } else if (attrs[5] == 1) {
                            collideWithOthers(256, 2L);
                            return;
                        }
                        break;

                    case 162:
                    case 164:
                        collideWithOthers(256, 2L);
                        break;
                }
                break;

            case 45:
                if (action == 0) {
                    // Wakes when the player comes within 50 pixels, facing `attrs[8]`.
                    if (isWithin(GameCanvas.heroActor.x, GameCanvas.heroActor.y, 50 * 256)) {
                        angle = attrs[8];
                        updateState(175);
                    }
                } else if (action == 177 && score > GameCanvas.randomRange(5000, 10000)) {
                    int extra = GameCanvas.randomRange(30, 140);

                    x = (GameCanvas.camX - 30) << 8;
                    y = height + ((GameCanvas.camY + extra) << 8);

                    aimAt(((GameCanvas.camX + 240) + 30) << 8, height + ((GameCanvas.camY + GameCanvas.randomRange(0, 140)) << 8));
                    updateState(176);
                }
                break;

            case 50:
                if (action == 2) {
                    // Walks to its target point and stops exactly on it once within 6 pixels.
                    aimAt(goalX, goalY);

                    if (isWithin(goalX, goalY, 1536)) {
                        moveTo(goalX, goalY);
                        updateState(0);
                    }

                    // Touching the player sets flag 8, kills this object and fires event 1 on
                    // itself.
                    if (collidesWith(GameCanvas.heroActor.box)) {
                        flags |= 8;
                        deactivate(true);
                        receiveEvent(this, 1, 0, 0, 0);
                    }
                }
                break;

            case 59:
                // While the player stands on it and is not in actions 103 to 105, it sinks one
                // pixel per frame down to `attrs[1]` + 24, and the two objects linked through
                // `attrs[4]` rise one pixel each.
                if (GameCanvas.heroActor.parent == this && GameCanvas.heroActor.action != 104 && GameCanvas.heroActor.action != 105 && GameCanvas.heroActor.action != 103) {
                    if (y >> 8 < attrs[1] + 24) {
                        y += 256;

                        computeBounds();

                        Entity other;

                        (other = GameCanvas.findEntity(attrs[4])).setState(1);
                        Entity neighbor1 = GameCanvas.findEntity(other.attrs[4]);
                        Entity neighbor2 = GameCanvas.findEntity(other.attrs[5]);

                        if (neighbor1 != this) {
                            neighbor1.y -= 256;
                            neighbor1.computeBounds();
                        }

                        if (neighbor2 != this) {
                            neighbor2.y -= 256;
                            neighbor2.computeBounds();
                        }
                    }

                    // The rider is kept on the platform's position every frame.
                    GameCanvas.heroActor.moveTo(x, y);
                    break;
                } else {
                    Entity entity;
                    if ((entity = GameCanvas.findEntity(attrs[5])) == null) {
                        break;
                    }

                    Entity other = GameCanvas.findEntity(attrs[4]);

                    // When the player is not on it, entity `attrs[4]` shows state `attrs[3]` + 1
                    // while the object in `attrs[5]` is at a different y, and state `attrs[3]`
                    // when it is level and has flag 0x10000000; the `attrs[5]` object is then
                    // snapped here.
                    if (entity.y != y) {
                        other.setState(other.attrs[3] + 1);
                    } else if ((entity.flags & 0x10000000) != 0) {
                        other.setState(other.attrs[3]);
                    }

                    entity.moveTo(x, y);
                }
                break;

            case 60:
                switch (action) {
                    case 2:
                        aimAt(goalX, goalY);

                        // The stopping distance is 10 pixels, or 20 once `moveSpeed` exceeds the
                        // value read from the data.
                        int range = 10 * 256;

                        if (moveSpeed > readData(3)) {
                            range = 20 * 256;
                        }

                        if (isWithin(goalX, goalY, range)) {
                            // A positive `value` keeps the object walking (state 2) after it
                            // arrives; otherwise it goes back to action 0.
                            if (value > 0) {
                                updateState(2);
                            } else {
                                updateState(0);
                            }
                        }
                        break;

                    case 231:
                        Entity entity;

                        // Follows a chain: `value` names an entity whose `attrs[5]` names the
                        // place to walk to; on arrival `value` becomes that place's `id` and
                        // the new point is set, and a broken link returns to action 0.
                        if ((entity = GameCanvas.findEntity(value)) != null) {
                            Entity other;

                            if ((other = GameCanvas.findEntity(entity.attrs[5])) != null) {
                                aimAt(other.x, other.y);

                                if (isWithin(other.x, other.y, 10 * 256)) {
                                    value = other.id;
                                    setGoal(other.x, other.y, 0);
                                }
                            } else {
                                updateState(0);
                            }
                        } else {
                            updateState(0);
                        }
                        break;
                }
                break;

            case 63:
                // Does nothing while the player rides it or while it sits at the x in `attrs[0]`.
                if (GameCanvas.heroActor.parent == this || x >> 8 == attrs[0]) {
                    break;
                } else {
                    GameCanvas.findEntity(attrs[4]);

                    Actor chainMember = this;
                    int index = 0;

                    // Moves this object, and each object it is linked to, 100 units backward along
                    // this object's facing; each facing is lent and put back, so only positions
                    // change.
                    while (chainMember != null) {
                        int oldAngle = chainMember.angle;

                        chainMember.angle = angle;

                        int distance = 25 * -4;

                        chainMember.moveTo(chainMember.offsetX(distance), chainMember.offsetY(distance));
                        chainMember.angle = oldAngle;

                        if (chainMember.kind == 63) {
                            // The gap from the home x in pixels raises the linked kind 28 or 59
                            // object by the same amount above `attrs[1]`: a gap of 10 pixels puts
                            // it at `attrs[1]` - 10; that ends the walk along the links.
                            int diff = Math.abs(chainMember.x - (chainMember.attrs[0] << 8)) >> 8;

                            // A linked object of any other kind is not ended here, so it becomes
                            // the next object in the loop and is moved too.
                            if ((chainMember = (Actor) GameCanvas.findEntity(chainMember.attrs[4])) != null && (chainMember.kind == 28 || chainMember.kind == 59)) {
                                chainMember.y = ((chainMember.attrs[1] - diff) << 8);
                                chainMember.computeBounds();

                                chainMember = null;
                            }
                        } else {
                            chainMember = null;
                        }
                    }
                }
                break;

            case 66: {
                boolean isClose = false;
                Entity entity = null;
                // Sets `isClose` when a kind-51 object tied to the player or to `Pickup.leader` is
                // within 75 pixels.
                Actor target = GameCanvas.heroActor;

                if (GameCanvas.heroActor.carried != null && GameCanvas.heroActor.carried.kind == 51) {
                    entity = GameCanvas.heroActor.carried;
                }

                if (GameCanvas.heroActor.parent != null && GameCanvas.heroActor.parent.kind == 62 && GameCanvas.heroActor.parent.attrs[5] == 1) {
                    entity = GameCanvas.heroActor.parent.parent;
                }

                if (entity != null) {
                    isClose = isWithin(entity.x, entity.y, 75 * 256);
                }

                if (Pickup.leader != null && Pickup.leader.parent != null && Pickup.leader.parent.kind == 51) {
                    entity = Pickup.leader.parent;
                }

                if (entity != null) {
                    isClose = isClose || isWithin(entity.x, entity.y, 75 * 256);
                }

                // On even frames the leader is the target instead of the player.
                if (Pickup.leader != null && (GameCanvas.animFrame % 2 == 0)) {
                    target = Pickup.leader;
                }

                switch (action) {
                    case 0:
                        if (isClose) {
                            updateState(6);
                        } else {
                            computeBounds();

                            // When nothing is close, a target on the ground that can stand here
                            // and is not already in action 157 is moved onto this object and put
                            // in action 157.
                            if (target.action != 157 && target.height == 0 && contains(target.x, target.y)) {
                                target.moveTo(x, y);
                                target.updateState(157);

                                updateState(4);
                            }
                        }
                        break;

                    case 261:
                        // Leaves action 261 once nothing is close, and, when `attrs[4]` is 1, also
                        // once `score` reaches `attrs[5]` × 100.
                        if (!isClose && (attrs[4] != 1 || score >= attrs[5] * 100)) {
                            updateState(262);
                        }
                        break;
                }
                break;
            }

            case 70:
                Actor pushedActor;

                switch (action) {
                    case 281:
                        // The entity in `attrs[12]` is started (kind 31) or pushed by ±416 units
                        // of `value` (kind 32) while it lies inside this object's corners and its
                        // `value` magnitude is under 2048; a kind-32 link ends the frame's work.
                        if ((pushedActor = (Actor) GameCanvas.findEntity(attrs[12])) != null) {
                            if (pushedActor.kind == 31) {
                                if (pushedActor.action == 0) {
                                    pushedActor.updateState(171);
                                }
                            } else if (pushedActor.kind == 32) {
                                if (Entity.contains(pushedActor.x, pushedActor.y, computeCorners()) && Math.abs(pushedActor.value) < 8 * 256) {
                                    if ((flags & 1) == 0) {
                                        pushedActor.value += 26 * 16;
                                    } else {
                                        pushedActor.value -= 26 * 16;
                                    }
                                }
                                break;
                            }
                        }

                        // Stops once `score` reaches `attrs[8]` × 100; when `attrs[10]` is 0 it
                        // also reverses the push direction held in `value`, so 90 becomes 270.
                        if (score >= attrs[8] * 100) {
                            updateState(0);

                            if (attrs[10] == 0) {
                                value += 180;
                                value %= 360;
                            }
                            break;
                        }

                        if (spriteAnim < 7) {
                            // spriteAnim values below 7 send event 9 to a player in action 125 inside this
                            // object's corners.
                            if (GameCanvas.heroActor.action == 125 && Entity.intersects(computeCorners(), GameCanvas.heroActor.box)) {
                                GameCanvas.heroActor.receiveEvent(this, 9, 0, 0, 0);
                            }

                            // A kind-1 object is left alone while the player has a `source` and is
                            // alive, and the frame stops for it while the player is in action 104
                            // or alive.
                            if ((pushedActor = findOverlapping(281474976710658L)) == null
                                    || (pushedActor.kind == 1 && GameCanvas.heroActor.carried != null && GameCanvas.heroActor.health > 0)) {
                                // nothing to move
                            } else if (pushedActor.kind == 1 && (GameCanvas.heroActor.action == 13 * 8 || GameCanvas.heroActor.health > 0)) {
                                break;
                            } else {
                                // Modes 1 and 4 lift the object: a kind-1 object is placed here in
                                // action 166 and becomes the `parent`, then it rises 960 units in
                                // mode 1 or 416 otherwise; a kind-48 object is moved up the screen
                                // instead.
                                if (attrs[10] == 1 || attrs[10] == 4) {
                                    if (!contains(pushedActor.x, pushedActor.y) || pushedActor.action == 103 || pushedActor.action == 104) {
                                        break;
                                    }

                                    if (pushedActor.kind == 48 && pushedActor.action == 8) {
                                        pushedActor.x = pushedActor.offsetX(10 * 256);
                                        pushedActor.y = pushedActor.offsetY(10 * 256);
                                        pushedActor.moveSpeed = 0;
                                        pushedActor.computeBounds();
                                    }

                                    if (pushedActor.kind == 1 && pushedActor.action != 166) {
                                        pushedActor.updateState(166);

                                        pushedActor.x = x;
                                        pushedActor.y = y;

                                        parent = pushedActor;
                                    }

                                    int distance = 26 * 16;

                                    if (attrs[10] == 1) {
                                        distance = 3 * 320;
                                    }

                                    if (pushedActor.kind == 1) {
                                        pushedActor.height += distance;
                                    } else if (pushedActor.kind == 48) {
                                        pushedActor.y -= distance;
                                    }

                                    pushedActor.computeBounds();

                                    // Once the lifted point leaves this object's corners, the
                                    // object faces `attrs[11]`, turns round if entity `attrs[12]`
                                    // is kind 13 with flag 0x10000, and is released with event 5.
                                    if (!Entity.contains(pushedActor.x, pushedActor.y - pushedActor.height, computeCorners())) {
                                        pushedActor.angle = attrs[11];

                                        Entity entity;
                                        if ((entity = GameCanvas.findEntity(attrs[12])) != null && entity.kind == 13 && (entity.flags & 0x10000) != 0) {
                                            pushedActor.turnAround();
                                        }

                                        pushedActor.receiveEvent(this, 5, 0, 0, 0);
                                        return;
                                    }
                                } else {
                                    if (pushedActor.kind == 1 && (pushedActor.action == 106 || pushedActor.action == 107)) {
                                        break;
                                    }

                                    // Other modes push the object one step along `value` at speed
                                    // 416 by borrowing its angle and speed and marking it with
                                    // flag bit 25.
                                    int tmpAngle = pushedActor.angle;
                                    int tmpSpeed = pushedActor.moveSpeed;

                                    pushedActor.angle = value;
                                    pushedActor.flags |= 1 << 25;
                                    pushedActor.moveSpeed = 26 * 16;
                                    pushedActor.tick();
                                    pushedActor.slideAlongTiles();
                                    pushedActor.resolveCollisions();

                                    // If none of the three calls above cleared bit 25, the
                                    // borrowed angle and speed are put back and the box is
                                    // refreshed.
                                    if ((pushedActor.flags & (1 << 25)) != 0) {
                                        pushedActor.flags &= ~(1 << 25);
                                        pushedActor.angle = tmpAngle;
                                        pushedActor.moveSpeed = tmpSpeed;

                                        pushedActor.computeBounds();
                                    }
                                }
                            }
                        }
                        break;

                    case 0:
                        // Starts pushing once `score` reaches `attrs[9]` × 100; until then, a held
                        // `parent` is released with event 5 and forgotten.
                        if (score >= attrs[9] * 100) {
                            updateState(281);
                            return;
                        } else if (parent != null) {
                            parent.receiveEvent(this, 5, 0, 0, 0);
                            parent = null;
                            return;
                        }
                        break;
                }
                break;

            case 72:
                // Keeps sending itself event 9 with an all-ones mask while it has no target and
                // `delay` is below `attrs[5]`.
                if (!touchesPlayer() && delay < attrs[5]) {
                    receiveEvent(this, 9, 0, 0, 0xffffffff);
                }
                break;

            case 76:
                setAreaFromFrame();

                if (GameCanvas.heroActor.collidesWith(area)) {
                    // The player is sent event 0 with a tenth of column 1 of `statTable` for the
                    // player's index.
                    GameCanvas.heroActor.receiveEvent(this, 0, 0, 0, statTable[GameCanvas.heroActor.tier][1] / 10);
                }

                // `outside` is true when the player is mounted on a kind-51 object other than
                // spriteAnim 27 while overlapping this object, or, when `attrs[8]` is 0, when the
                // player does not overlap it; action 0 goes to 101 when not outside, and action 4
                // goes to 102 when outside.
                boolean outside = false;

                if (GameCanvas.heroActor.carried != null && GameCanvas.heroActor.carried.kind == 51 && GameCanvas.heroActor.carried.spriteAnim != 27 && Entity.intersects(GameCanvas.heroActor.box, computeCorners())) {
                    outside = true;
                }

                if (attrs[8] == 0 && !Entity.intersects(GameCanvas.heroActor.box, computeCorners())) {
                    outside = true;
                }

                if (action == 0) {
                    if (!outside) {
                        updateState(101);
                    }
                } else if (action == 4 && outside) {
                    updateState(102);
                }
                break;

            case 77:
                // Action 322 hands script block `attrs[7]` to the player and fires event 1.
                if (action == 322) {
                    GameCanvas.heroActor.linkId = attrs[7];
                    GameCanvas.heroActor.receiveEvent(this, 1, 0, 0, 0);

                } else if (action == 323) {
                    boolean complete = true;

                    // Checks every entity: the level is complete only if no `Pickup` that is not a
                    // `Scene` still has health above 0.
                    for (int j = 0; j < GameCanvas.entityCount; j++) {
                        Entity levelEntity;

                        if ((levelEntity = GameCanvas.entities[j]) instanceof Pickup && !(levelEntity instanceof Scene) && ((Pickup) levelEntity).health > 0) {
                            complete = false;
                            break;
                        }
                    }

                    // While incomplete and the player is alive, nothing further happens.
                    if (!complete && GameCanvas.heroActor.health > 0) {
                        return;
                    }

                    // When `value` is 29, the result label is shown, built from string 7, the
                    // total in `flags[16]` and string 8.
                    if (complete && value == 0x1d) {
                        GameCanvas.setLabel(0, new StringBuffer().append(GameCanvas.getString(7)).append(" ").append(GameCanvas.flags[16]).append(" ").append(GameCanvas.getString(8)).toString());
                    }

                    // After 31 frames the total is credited as `flags[14]` × 30 × (`flags[15]` +
                    // 1), so 5 and 1 add 300, and the action is set straight to 324 without
                    // `updateState`.
                    if (value++ >= 30) {
                        if (complete) {
                            GameCanvas.flags[16] += GameCanvas.flags[0xe] * 30 * (GameCanvas.flags[0xf] + 1);
                        }

                        GameCanvas.heroActor.linkId = attrs[7];
                        GameCanvas.heroActor.receiveEvent(this, 1, 0, 0, 0);

                        action = 324;

                        return;
                    }
                } else if (action == 324 && (GameCanvas.flags[0xe] >= 20 || GameCanvas.flags[0xff] == 1)) {
                    GameCanvas.heroActor.receiveEvent(this, 23, 210, 0, GameCanvas.flags[16]);
                }
                break;

            case 81:
                computeBounds();

                Actor linked = (Actor) GameCanvas.findEntity(attrs[5]);

                // While the player stands on it, the player gets flag bit 24, and it becomes the
                // player's `parent` when `attrs[5]` names an existing entity; both are undone when
                // the player leaves.
                if (touchesPlayer()) {
                    GameCanvas.heroActor.flags |= 1 << 24;

                    if (linked != null) {
                        GameCanvas.heroActor.parent = this;
                    }
                } else {
                    GameCanvas.heroActor.flags &= ~(1 << 24);

                    if (GameCanvas.heroActor.parent == this) {
                        GameCanvas.heroActor.parent = null;
                    }
                }
                break;

            case 86:
                // Takes the path in `driveCamera` unless it is the `cameraOwner`.
                if (GameCanvas.cameraOwner != this) {
                    driveCamera();
                    return;
                }
                break;

            case 92:
                if (action == 12) {
                    // Action 12 pins the cursor 35 pixels right of the camera on row `value`, 18
                    // pixels per row from `camY` + 220, and shows state 2 while that row's key is
                    // tapped.
                    moveTo((GameCanvas.camX + 35) << 8, (GameCanvas.camY + 220 + (value * 18)) << 8);

                    if ((GameCanvas.isKeyTapped(1028) && y == (GameCanvas.camY + 220) << 8)
                     || (GameCanvas.isKeyTapped(16416) && y == (GameCanvas.camY + 220 + 18) << 8)
                     || (GameCanvas.isKeyTapped(2304) && y == (GameCanvas.camY + 220 + 36) << 8)) {
                        setState(2);
                    } else {
                        setState(1);
                    }
                } else {
                    // A note that scrolls 10 pixels past the left edge of the camera is removed
                    // and costs 10 from `flags[27]`.
                    if (x >> 8 < GameCanvas.camX - 10) {
                        deactivate(true);
                        GameCanvas.flags[0x1b] -= 10;
                    }

                    if (Math.abs((x >> 8) - (GameCanvas.camX + 35)) < 10) {
                        // The shift amount is (spriteAnim - 81) × 3 + 2, so spriteAnim values 81, 82 and 83
                        // give 4, 32 and 256, which map to key masks 1028, 16416 and 2304, the
                        // same keys as rows 0 to 2 above.
                        int mask = 1 << (spriteAnim - 81) * 3 + 2;

                        if (mask == 4) {
                            mask = 1028;
                        } else if (mask == 32) {
                            mask = 16416;
                        } else if (mask == 256) {
                            mask = 2304;
                        }

                        // A matching tap within 10 pixels of the hit line removes the note, shows
                        // an effect and adds 2 to `flags[27]` while it is below 100; any other
                        // press, or passing the line, shows state 84.
                        if (GameCanvas.isKeyTapped(mask)) {
                            deactivate(true);
                            GameCanvas.enqueue(1, -1, 11, 55, 0, GameCanvas.camX + 35, y >> 8);

                            if (GameCanvas.flags[0x1b] < 100) {
                                GameCanvas.flags[0x1b] += 2;
                            }
                        } else if (GameCanvas.isPressed()) {
                            setState(84);
                        }
                    } else if (x >> 8 < GameCanvas.camX + 35 - 10) {
                        setState(84);
                    }
                }
                break;

            case 93:
                switch (action) {
                    case 331:
                        // Flag 0x10 stays set only on the frame of a random trigger, which
                        // requires `flags[24]` above 0; one roll goes to 332, the other to 338.
                        flags &= ~0x10;

                        if (GameCanvas.randomRange(0, 300) <= 1 && GameCanvas.flags[24] > 0) {
                            flags |= 0x10;

                            if (GameCanvas.randomRange(0, 2) < 2) {
                                updateState(332);
                                break;
                            } else {
                                updateState(338);
                                return;
                            }
                        }
                        break;

                    case 332:
                    case 336:
                    case 337:
                        // The player's alternate bounds are refreshed before the test, since the
                        // player's `area` is what is checked.
                        GameCanvas.heroActor.setAreaFromFrame();

                        if (collidesWith(GameCanvas.heroActor.area)) {
                            updateState(333);
                            // States 332, 336 and 337 add 100 to `flags[26]` on contact; states
                            // 338 and 339 take 50 away.
                            GameCanvas.flags[26] += 100;
                        }
                        break;

                    case 338:
                    case 339:
                        GameCanvas.heroActor.setAreaFromFrame();

                        if (collidesWith(GameCanvas.heroActor.area)) {
                            updateState(340);
                            GameCanvas.flags[26] -= 50;
                            return;
                        }
                        break;
                }
                break;

            case 100:
                switch (action) {
                    case 1:
                        // Draws a marker at the landing point each frame while the object falls,
                        // and switches to 102 once y reaches it.
                        GameCanvas.enqueue(1, id, 15, 1, 0, goalX >> 8, goalY >> 8);

                        if (y >= goalY) {
                            updateState(102);
                            return;
                        }
                        break;

                    case 102:
                        flags |= 8;

                        GameCanvas.enqueue(1, -1, 11, 5, 0, goalX >> 8, goalY >> 8);

                        // The impact hits the player within 10240 units (40 pixels) with event 0
                        // and a value of 100.
                        if (isWithin(GameCanvas.heroActor.x, GameCanvas.heroActor.y, 10 * 1024)) {
                            GameCanvas.heroActor.receiveEvent(this, 0, 0, 0, 100);
                        }
                        break;

                    case 12:
                        // On touching the collision map, the landing point is taken from
                        // `attrs[0]` and `attrs[1]`, and the object restarts 71680 units (280
                        // pixels) above it to fall.
                        if (GameCanvas.isInView(box)) {
                            goalX = attrs[0] << 8;
                            goalY = attrs[1] << 8;

                            moveTo(goalX, goalY - 70 * 1024);
                            updateState(1);
                            return;
                        }
                        break;
                }
                break;

            case 300:
                if (parent == null || parent.kind != 32 || parent.attrs[8] != 0) {
                    // Zero marks an unset strength, so it is set only once, to a fifth of the
                    // player's maximum.
                    if (value == 0) {
                        value = GameCanvas.heroActor.getMaxValue() / 5;
                    }

                    collideWithOthers(value, 306466878161827042L);
                }
                break;

            case 302:
                switch (action) {
                    case 0:
                        // `value` is the current length of the line from this object to its far
                        // end, capped at 19200 (75 pixels); reaching the cap switches to 401 with
                        // speed 3072.
                        value = approxDistance(x - goalX, y - goalY);

                        if (value >= 75 * 256) {
                            value = 75 * 256;
                            updateState(401);

                            moveSpeed = 3072;
                        }
                        break;

                    case 401:
                        // The line is killed once it leaves `camBox`; otherwise the far end is
                        // kept `value` behind along the facing.
                        if (!Entity.withinBounds(x, y, goalX, goalY, GameCanvas.camBox)) {
                            deactivate(true);
                        } else {
                            goalX = offsetX(-value);
                            goalY = offsetY(-value);
                        }

                        // When the line reaches its `parent`'s box, the parent gets action 501 and
                        // the line starts to retract.
                        if (parent != null && Entity.withinBounds(x, y, goalX, goalY, parent.box)) {
                            parent.updateState(501);
                            updateState(402);

                            moveSpeed = 12 * 256;
                        }
                        break;

                    case 402:
                        // Retracts 3072 units per frame from both ends; from 19200 that takes 7
                        // frames, since 6 steps leave 768.
                        value -= moveSpeed;

                        x = offsetX(-moveSpeed);
                        y = offsetY(-moveSpeed);

                        goalX = offsetX(-value);
                        goalY = offsetY(-value);

                        if (value <= 0) {
                            deactivate(true);
                        }
                        break;
                }

                // Any frame in which the line crosses the player's box sends the player event 0
                // from the `parent` with mask 0x100.
                if (Entity.withinBounds(x, y, goalX, goalY, GameCanvas.heroActor.box)) {
                    GameCanvas.heroActor.receiveEvent(parent, 0, 0, 0, 0x100);
                }
                break;
        }
    }

    /**
     * Adds this object's state at `offs` and returns the offset just past it; the layout is action
     * (4 bytes), the parent's `id` or -1 (2 bytes), the base state, then fields that only
     * some kinds save.
     */
    public int writeState(byte[] out, int offs) {

        // entities flagged with the top bit are not saved
        if ((flags & 0x80000000) != 0) {
            return offs;
        }

        GameCanvas.writeInt(out, offs, action);
        offs += 4;

        if (parent != null) {
            // The parent is stored by `id` and truncated to a short; `readState` looks it up
            // again with `findEntity`.
            GameCanvas.writeShort(out, offs, (short) parent.id);
        } else {
            GameCanvas.writeShort(out, offs, (short) -1);
        }
        offs += 2;

        offs = super.writeState(out, offs);

        // These kind lists must stay the same as those in `readState`, since each extra field
        // moves every later offset.
        if (kind == 3 || kind == 36 || kind == 4 || kind == 8 || kind == 60 || kind == 69) {
            GameCanvas.writeShort(out, offs, (short) value);
            offs += 2;
        }

        if (kind == 12 || kind == 13 || kind == 51) {
            GameCanvas.writeInt(out, offs, height);
            offs += 4;
        }

        if ((this instanceof Pickup) || kind == 69 || kind == 12 || kind == 62) {
            GameCanvas.writeShort(out, offs, (short) delay);
            offs += 2;
        }

        if (kind == 61 || kind == 8 || kind == 36) {
            GameCanvas.writeShort(out, offs, (short) counter);
            offs += 2;
        }

        return offs;
    }

    /**
     * Reads back what `writeState` wrote, in the same order, and returns the offset past it;
     * objects flagged with the top bit consume no bytes, as when saving.
     */
    public int readState(byte[] in, int offs) {

        if ((flags & 0x80000000) != 0) {
            return offs;
        }

        int readAction = GameCanvas.readIntAt(in, offs);
        int previousAction = this.action;

        this.action = readAction;
        offs += 4;

        short parentId = GameCanvas.readShort(in, offs);
        offs += 2;

        // Only a positive stored id restores a parent; the -1 written for no parent leaves it
        // null.
        if (parentId > 0) {
            parent = (Actor) GameCanvas.findEntity(parentId);
        } else {
            parent = null;
        }

        offs = super.readState(in, offs);

        if (kind == 3 || kind == 36 || kind == 4 || kind == 8 || kind == 60 || kind == 69) {
            value = GameCanvas.readShort(in, offs);
            offs += 2;

            Entity walkTarget;

            // Walk targets are rebuilt from the saved entity id in `value`, using that entity's
            // position and height; kind 69 saves a `value` but skips this step.
            if (kind != 69 && value > 0 && (walkTarget = GameCanvas.findEntity(value)) != null) {
                setGoal(walkTarget.x, walkTarget.y, walkTarget.height);
            }
        }

        if (kind == 12 || kind == 13 || kind == 51) {
            height = GameCanvas.readIntAt(in, offs);
            offs += 4;

            // For kinds 12 and 13 the counter and parent are reset after the height is read; kind
            // 51 keeps them.
            if (kind != 51) {
                counter = 0;
                parent = null;
            }
        }

        if ((this instanceof Pickup) || kind == 69 || kind == 12 || kind == 62) {
            delay = GameCanvas.readShort(in, offs);
            offs += 2;
        }

        if (kind == 61 || kind == 8 || kind == 36) {
            counter = GameCanvas.readShort(in, offs);
            offs += 2;
        }

        // A kind-5 object with flag 0x20000000 is turned into kind 6 on load.
        if (kind == 5 && (flags & 0x20000000) != 0) {
            kind = 6;
        }

        if (kind == 13 && previousAction != readAction) {
            updateState(readAction);
        }

        return offs;
    }

    final boolean contains(int px, int py) {
        return contains(px, py, box);
    }

    final boolean touchesPlayer() {
        return collidesWith(GameCanvas.heroActor.box);
    }

    final void releasePlayer() {
        if (GameCanvas.heroActor.parent == this) {
            GameCanvas.heroActor.parent = null;
        }
    }

    static int mapAction(int action) {
        return action;
    }
}
