/*
 * Resolves how actors move against the tile map and against each other. slideAlongTiles finds the
 * leading sides of an actor's box from angle and the sign of frameDelay. It asks scanVerticalEdges
 * and scanHorizontalEdges which tiles along those sides canEnterTile reports as blocking, then
 * snaps the actor back to the tile boundary. resolveCollisions walks GameCanvas.messageQueue,
 * works out whether a parent or a surface at the same layer supports the actor, and pushes
 * overlapping actors apart when both sides' isBlockedBy agree. findOverlapping and
 * collideWithOthers test other entities against a kind bitmask. The static lastSide,
 * Scene.savedAngle and Entity.scratchBox carry state between these calls.
 */
import java.util.Vector;

public class Actor extends Entity {
    /**
     * Heading in degrees. The movement code treats 0, 90, 180 and 270 as axis directions and
     * values between them as diagonals; the starting value -1 matches none of them.
     */
    int angle = -1;
    int action;
    /**
     * Signed step along angle. offsetX(-frameDelay) and offsetY(-frameDelay) undo the last step, a
     * negative value means moving backward, and resolveCollisions treats zero as standing still.
     */
    int frameDelay;
    int frameOffset;
    /**
     * Support or owner of this actor. resolveCollisions can reassign it to the surface the actor
     * stands on, and isBlockedBy often excludes an actor's own parent.
     */
    Actor parent;
    private static int cachedIndex;
    int animation = -1;
    private static byte[][] byteFlags = {{0}, {1}};
    static short[][] animTable;
    /**
     * Box that collideWithOthers passes with each other entity's box to isDrawnBefore, right after
     * setAltBoundsFromTile is called.
     */
    int[] area;
    /**
     * Tile type one frameDelay step behind the actor. The scan methods set it before every
     * canEnterTile call, and canEnterTile reads it for kind 12.
     */
    static int lastSide;
    public static short[] bounds;
    private static boolean globalFlag;

    /**
     * Returns the first actor in GameCanvas.messageQueue that is not this one, whose kind bit is
     * set in mask and whose box meets this actor's swept box, or null if none does. Kinds 64 and
     * above are skipped because a long shift only uses the low six bits, so kind 64 would
     * otherwise alias kind 0. A candidate must be on layer 0 unless this actor is kind 70 or 41 or
     * the candidate is kind 32 or 48. A kind 13 candidate must also contain this actor's position.
     */
    public final Actor findOverlapping(long mask) {
        // Fills Entity.scratchBox, which the collidesWith calls in the loop read, so it has to run
        // before the loop.
        this.computeSweptBounds();
        for (int index = 0; index < GameCanvas.messageQueue.size(); ++index) {
            Actor other;
            if ((other = (Actor) GameCanvas.messageQueue.elementAt(index)) != this && other != null && other.kind < 64 && (1L << other.kind & mask) != 0L
                    && (this.kind == 70 || this.kind == 41 || other.kind == 32 || other.kind == 48 || other.layer == 0) && other.collidesWith(Entity.scratchBox)
                    && (other.kind != 13 || other.contains(this.x, this.y))) {
                return other;
            }
        }

        return null;
    }

    /**
     * Sends handleEvent2 with event 0, this actor's position and value to every entity that passes
     * the filters, and returns whether any was hit. Unlike findOverlapping it does not stop at the
     * first match.
     */
    public final boolean collideWithOthers(int value, long mask) {
        boolean hitAny = false;
        this.setAltBoundsFromTile();
        Vector entities = GameCanvas.messageQueue;
        // Masks reaching bit 31 or above, and kind 32 in stats[8] mode 1, use the second list.
        if ((mask & ~0x7fffffffL) != 0L) {
            entities = GameCanvas.globalQueue;
        } else if (this.kind == 32 && this.stats[8] == 1) {
            entities = GameCanvas.globalQueue;
        }

        // The size is read once, so entities that handleEvent2 appends during the loop are not
        // visited in this pass.
        int count = entities.size();
        Entity other;
        for (int index = 0; index < count; ++index) {
            // Besides the kind-mask test, kinds 5 and 43 are hit only if their own
            // isBlockedBy(this) agrees, kind 300 never hits its own parent, and kind 44 skips kind
            // 1 entities whose layer is 5120 or more. The cast to Actor happens only for kinds 5
            // and 43.
            if ((other = (Entity) entities.elementAt(index)).kind < 64 && (1L << other.kind & mask) != 0L && other != this && isDrawnBefore(other.box, this.area) && (other.kind != 5 && other.kind != 43 || ((Actor) other).isBlockedBy(this)) && (this.kind != 300 || this.parent == null || this.parent != other) && (this.kind != 44 || other.kind != 1 || other.layer < 5120)) {
                other.handleEvent2(this, 0, this.x, this.y, value);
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
    public boolean canEnterTile(byte tile) {
        if (this.kind == 12 && this.action == 101) {
            return false;
        } else if (this.kind == 8 && this.stats[8] >= 4) {
            return false;
        } else if (this.kind == 100) {
            return false;
        } else {
            // A tile is solid when its bit is set in the constant. An int shift uses only tile &
            // 31, so negative or larger byte values wrap onto one of those 32 bits.
            boolean solid = (1 << tile & 0xc0b10000) != 0;
            // For kind 12, a tile in 0..15 also counts as solid when it differs by more than 1
            // from lastSide, which must lie in the same range. With lastSide 3, tile 7 gives a
            // difference of 4 and is solid, while tile 4 is not.
            if (!solid && this.kind == 12 && tile >= 0 && tile <= 15 && lastSide >= 0 && lastSide <= 15 && Math.abs(tile - lastSide) > 1) {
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
                } else if (this.kind == 28 && (this.stats[5] == 4 || this.stats[5] == 5 || this.stats[5] == 6)) {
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
                if (GameCanvas.getTileTypeAt(this.x, this.y - this.layer) == 16) {
                    return false;
                } else if (other.kind == 28 && other.stage < 28 && other.stage != 61) {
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
                } else if (this.parent == GameCanvas.player2 && other.kind == 28) {
                    return false;
                } else if (other.kind != 13 && other.kind != 12 || this.layer <= other.layer + 8000 && this.layer >= other.layer) {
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
                if (this.layer == other.layer) {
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
                // Kind 13 ignores other kind 13 actors and blocks nothing while stats[7] is 6.
                return this.stats[7] != 6;
            }
        } else if (this.kind == 28) {
            // Kind 28 blocks nothing in actions 10 and 352, ignores kind 1 at stage 5 or 61, and
            // meets kind 48 only at stage 59.
            if (this.action != 10 && this.action != 352) {
                if ((this.stage == 5 || this.stage == 61) && other.kind == 1) {
                    return false;
                } else {
                    return other.kind != 48 || this.stage == 59;
                }
            } else {
                return false;
            }
        } else if (this.kind == 26 && other.kind == 1) {
            return false;
        } else if (this.kind == 44) {
            if (other.kind != 48 && this.stats[5] == 1 && this.action == 0) {
                return true;
            } else {
                return false;
            }
        } else if (this.kind == 8) {
            // For kind 8, stats[8] values 9 and 11 block nothing, and values 15, 13 and 14 exclude
            // kind 1, kind 1 and kind 20 respectively.
            if (this.stats[8] != 9 && this.stats[8] != 11) {
                if (this.stats[8] == 15 && other.kind == 1) {
                    return false;
                } else if (this.stats[8] == 14 && other.kind == 20) {
                    return false;
                } else {
                    return this.stats[8] != 13 || other.kind != 1;
                }
            } else {
                return false;
            }
        } else if (this.kind == 48) {
            // Kind 48 never collides with its parent, with another kind 48, or while in action 6.
            if (this.parent != other && other.kind != 48 && this.action != 6) {
                if (other.kind == 59 && this.parent == GameCanvas.player2 && ((Actor) GameCanvas.player2).parent == other) {
                    return false;
                } else if (this.parent != null && this.parent.kind == 32 && this.layer != 0) {
                    return false;
                } else if (GameCanvas.player2.owner == this) {
                    return false;
                } else if (other.kind == 61) {
                    return false;
                } else if (other.kind == 12 && other.layer == 0) {
                    return false;
                } else {
                    // The box is refreshed here, and against kind 59 it is shifted up by layer, so
                    // the collision box matches the raised position.
                    this.computeBounds();
                    if (other.kind == 59) {
                        this.box[1] -= this.layer;
                        this.box[3] -= this.layer;
                    }

                    return true;
                }
            } else {
                return false;
            }
        } else if (this.kind == 79) {
            if (other.kind != 54 && this.animation != 85 && this.stage == 5) {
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
                // Kind 61 collides only while the entity whose id is held in stats[4] has an
                // offset other than -1.
                Actor target = (Actor) GameCanvas.findEntity(this.stats[4]);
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
            if (this.layer != 0) {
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
        // Set first, because canEnterTile reads lastSide for kind 12.
        lastSide = GameCanvas.getTileTypeAt(actor.offsetX(-actor.frameDelay), actor.offsetY(-actor.frameDelay));
        int index = GameCanvas.tileIndexAt(x, y);
        byte tile = GameCanvas.getTileKind(index);
        if (actor.canEnterTile(tile)) {
            flags = flags | tile & 31;
            flags |= 128;
        }

        // Runs once per 20-unit tile row the span touches. For example, y 35 and length 30 cover
        // rows 1 to 3, which is three tiles.
        for (int row = y / 20; row <= (y + length) / 20; ++row) {
            tile = GameCanvas.getTileKind(index);
            if (actor.canEnterTile(tile)) {
                flags = flags | tile & 31;
                flags |= 32;
            }

            index += GameCanvas.keysDown;
        }

        index = GameCanvas.tileIndexAt(x, y + length);
        tile = GameCanvas.getTileKind(index);
        if (actor.canEnterTile(tile)) {
            flags = flags | tile & 31;
            flags |= 64;
        }

        // 224 is 128 | 64 | 32. When the tile 3 units above the span blocks but the tile 3 units
        // below it does not, the bottom-end bit (~64 is -65) is cleared, and the reverse case
        // clears the top-end bit (~128 is -129). Only the end that leads into open space is left
        // marked as open.
        if ((flags & 224) != 0) {
            if (actor.canEnterTile(GameCanvas.getTileTypeAt(x, y - 3)) && !actor.canEnterTile(GameCanvas.getTileTypeAt(x, y + length + 3))) {
                flags &= -65;
            } else if (!actor.canEnterTile(GameCanvas.getTileTypeAt(x, y - 3)) && actor.canEnterTile(GameCanvas.getTileTypeAt(x, y + length + 3))) {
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
        lastSide = GameCanvas.getTileTypeAt(actor.offsetX(-actor.frameDelay), actor.offsetY(-actor.frameDelay));
        int index = GameCanvas.tileIndexAt(x, y);
        byte tile = GameCanvas.getTileKind(index);
        if (actor.canEnterTile(tile)) {
            flags = flags | tile & 31;
            flags |= 128;
        }

        for (int column = x / 20; column <= (x + length) / 20; ++column) {
            tile = GameCanvas.getTileKind(index);
            if (actor.canEnterTile(tile)) {
                flags = flags | tile & 31;
                flags |= 32;
            }

            // Neighbouring columns are adjacent in the tile index, so the index advances by one.
            ++index;
        }

        index = GameCanvas.tileIndexAt(x + length, y);
        tile = GameCanvas.getTileKind(index);
        if (actor.canEnterTile(tile)) {
            flags = flags | tile & 31;
            flags |= 64;
        }

        if ((flags & 224) != 0) {
            if (actor.canEnterTile(GameCanvas.getTileTypeAt(x - 1, y)) && !actor.canEnterTile(GameCanvas.getTileTypeAt(x + length + 1, y))) {
                flags &= -65;
            } else if (!actor.canEnterTile(GameCanvas.getTileTypeAt(x - 1, y)) && actor.canEnterTile(GameCanvas.getTileTypeAt(x + length + 1, y))) {
                flags &= -129;
            }
        }

        return flags;
    }

    /**
     * Stores the previous angle in Scene.savedAngle, which resolveCollisions restores for kind 1
     * once it finishes. It then moves the actor half a frameDelay step along the new heading.
     */
    private void turnTo(int newAngle) {
        Scene.savedAngle = this.angle;
        this.angle = newAngle;
        this.x = this.offsetX(this.frameDelay >> 1);
        this.y = this.offsetY(this.frameDelay >> 1);
    }

    /**
     * Runs only when state bit 16 is set and bit 32 is clear. For each leading side that hits a
     * blocking tile, it computes the distance back to the tile boundary. It then moves the actor
     * along its original heading far enough to clear the nearer boundary, stops it, and reports
     * event 4 with the blocking tile kinds.
     */
    public final void slideAlongTiles() {
        if ((this.state & 16) != 0 && (this.state & 32) == 0) {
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
            if (this.angle == 180 && this.frameDelay > 0 || this.angle == 0 && this.frameDelay < 0) {
                movingLeft = true;
            } else if (this.angle == 0 && this.frameDelay > 0 || this.angle == 180 && this.frameDelay < 0) {
                movingRight = true;
            } else if (this.angle == 270 && this.frameDelay > 0 || this.angle == 90 && this.frameDelay < 0) {
                movingUp = true;
            } else if (this.angle == 90 && this.frameDelay > 0 || this.angle == 270 && this.frameDelay < 0) {
                movingDown = true;
            } else if (this.frameDelay >= 0) {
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
            // heading's lookupTrig components needed to cover dx or dy.
            if (blocked) {
                this.frameDelay = 0;
                this.frameOffset = 0;
                int stepX;
                // A zero component or zero dx makes stepX a large constant, so this axis cannot
                // win the minimum below.
                if (GameCanvas.lookupTrig(startAngle, false) != 0 && dx != 0L) {
                    stepX = (int) ((dx << 16) / (long) GameCanvas.lookupTrig(startAngle, false));
                } else {
                    stepX = 268435456;
                }

                int stepY;
                if (GameCanvas.lookupTrig(startAngle, true) != 0 && dy != 0L) {
                    stepY = (int) ((dy << 16) / (long) GameCanvas.lookupTrig(startAngle, true));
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
                int scaledX = step * GameCanvas.lookupTrig(startAngle, false);
                int scaledY = step * GameCanvas.lookupTrig(startAngle, true);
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
                this.handleEvent2((Entity) null, 4, this.x, this.y, hit & 31);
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
        if ((this.state & 16) != 0 && (this.state & 32) == 0) {
            boolean supported = true;
            // Off the ground (layer not 0) an actor starts unsupported, unless it is kind 1 in
            // action 166.
            if (this.layer != 0) {
                supported = false;
                if (this.kind == 1 && this.action == 166) {
                    supported = true;
                }
            }

            if (this.kind == 1 && this.parent != null) {
                // While the parent has state bit 1024 and kind 1 is not in actions 103, 104, 106
                // or 107, it must stay inside the parent. Leaving sends event 5, except over a
                // kind 60 parent, which undoes the step and sends event 4 with 31 instead.
                if ((this.parent.state & 1024) != 0 && this.action != 107 && this.action != 106 && this.action != 103 && this.action != 104) {
                    if (!this.parent.contains(this.x, this.y)) {
                        if (this.parent.kind != 60) {
                            this.handleEvent2(this, 5, 0, 0, 0);
                            return;
                        }

                        this.x = this.offsetX(-this.frameDelay);
                        this.y = this.offsetY(-this.frameDelay);
                        this.frameDelay = 0;
                        this.computeBounds();
                        this.handleEvent2(this.parent, 4, 0, 0, 31);
                        return;
                    }

                    supported = true;
                } else if ((this.parent.state & 1024) == 0 && this.parent.contains(this.x, this.y)) {
                    supported = true;
                    if (this.parent.kind == 12 && !this.parent.contains(this.x, this.y - 2048)) {
                        supported = false;
                    }
                }
            }

            // Read once, so actors appended to the queue by handleEvent2 calls in this loop are
            // skipped.
            int count = GameCanvas.messageQueue.size();
            for (int index = 0; index < count; ++index) {
                if (GameCanvas.messageQueue.elementAt(index) instanceof Actor) {
                    Actor other = (Actor) GameCanvas.messageQueue.elementAt(index);
                    if (this != other) {
                        if (!supported) {
                            // Surface height is layer + offset for kinds 12 and 13 and layer + 20
                            // for kind 60. For a kind 60 actor at layer 100, an actor at layer 120
                            // inside its box becomes supported.
                            int surface = 0;
                            if (other.kind == 12) {
                                surface = other.layer + other.offset;
                            } else if (other.kind == 13) {
                                surface = other.layer + other.offset;
                            } else if (other.kind == 60) {
                                surface = other.layer + 20;
                            }

                            if (this.layer == surface && other.contains(this.x, this.y)) {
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
                        if (this.layer != other.layer) {
                            if (this.frameDelay == 0 && other.frameDelay != 0) {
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
                            if (rider != null && rider.layer == 0 && this.kind != 48 || this.kind == 1 && this.layer != 0 && other.kind != 28 || this.kind != 57
                                    && other.kind != 57 && this.kind != 12 && other.kind != 12 && this.kind != 48 && other.kind != 48 && this.kind != 58
                                    && other.kind != 58 && this.kind != 20 && other.kind != 20 && this.kind != 1) {
                                continue;
                            }
                        }

                        // Both isBlockedBy checks must agree. other.isBlockedBy may recompute
                        // other.box, and the push-out below then uses that box.
                        if ((other.state & 16) != 0 && this.collidesWith(other.box) && other.isBlockedBy(this) && this.isBlockedBy(other)) {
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
                                if (this.frameDelay < 0) {
                                    direction += 180;
                                    direction %= 360;
                                }

                                if (this.kind == 1 && other.kind == 13 && this.frameDelay == 0) {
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
                                // A frameDelay of 1 and facing the target let slideAlongTiles
                                // treat the jump as movement toward newX and newY.
                                this.frameDelay = 1;
                                this.faceTowardPoint(newX, newY);
                                this.setPosition(newX, newY);
                                // Try the pushed-out position; keep it only if sliding leaves it unchanged.
                                this.state |= 33554432;
                                this.slideAlongTiles();
                                this.state &= -33554433;
                                if (this.x != newX || this.y != newY) {
                                    this.x = oldX;
                                    this.y = oldY;
                                }

                                this.angle = oldAngle;
                                this.frameDelay = 0;
                            } else if (this.frameDelay > 0 || other.frameDelay == 0) {
                                this.x = this.offsetX(-this.frameDelay);
                                this.y = this.offsetY(-this.frameDelay);
                                this.frameDelay = 0;
                            }

                            this.computeBounds();
                            this.handleEvent2(other, 4, this.x, this.y, 0);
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
                this.handleEvent2(this, 5, this.x, this.y, 0);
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

}
