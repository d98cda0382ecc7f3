/**
 * Runs one frame of behaviour for a game object and saves or restores its state, with the
 * behaviour picked by the inherited `kind` code and, within a kind, by the current `action`.
 * `update` first advances the animation and runs the object's linked script block; then the kind
 * branch reads shared game state on `GameCanvas` (the player, camera, keys, `score`, script
 * tables) and moves to new states through `updateState`, `setState` or `handleEvent2`. Many
 * branches also act on other objects: the player, the `parent` chain, or entities found by id from
 * `stats`. Fixed-point units appear throughout: positions are in 1/256 pixel, so `>> 8` gives
 * pixels and `<< 8` turns a pixel value from `stats` into position units. `writeState` and
 * `readState` must add and read the same fields in the same order for each kind, or every later
 * object in the buffer is read at the wrong offset.
 */
public class Actor extends Entity {
    /**
     * Facing in degrees, as snapped and wrapped with 90 and 360 in `update`; starts at -1.
     */
    int              angle            = -1;
    int              action;
    /**
     * An action remembered for later; kinds 3 and 4 save their previous action here, and the value
     * 126 here, as in `action`, stops the attached kind-51 object from being moved along.
     */
    int              pendingAction    = -1;
    /**
     * Serves as a speed: kind 70 puts 416 here before calling `tick` on a pushed object, and kind
     * 302 puts its retract step here; kinds 3, 4 and 8 load it from `readData(3)` when it is zero.
     */
    int              frameDelay;
    /**
     * Set to -150 and then back to 0 by the kind-35 lift while it moves up.
     */
    int              frameOffset;
    /**
     * The object this one carries or is tied to; for kinds 3, 4 and 8 a kind-51 `parent` is
     * dragged to this position every frame, together with that object's own `parent`.
     */
    Actor            parent;
    private static int cachedIndex;
    /**
     * Reused by each kind: a resting height for the falling kinds 12 and 13, an entity id to
     * follow for action 128, a target y for kind 35, a limit for kind 72, and a one-shot mark for
     * kind 13's actions 109 and 110.
     */
    int              delay;
    /**
     * Per-object counter; kind 8 sets it to 1 after its one trigger so that the trigger fires
     * once, and it is saved for kinds 61, 8 and 36.
     */
    int              counter;
    /**
     * Script block id that `update` passes to `GameCanvas.executeBlock` each frame; -1 is the
     * default, and the kind-26 actor copies it to the player.
     */
    int              linkId           = -1;
    /**
     * Used as an x coordinate in position units rather than as a colour: the point walk states
     * turn toward, or the far end of the kind-302 line.
     */
    int              colorR;
    /**
     * The y coordinate paired with `colorR`.
     */
    int              colorG;
    public static short[] bounds;
    int              animation        = -1;
    byte[]           actionData;
    /**
     * Shared counter that many kinds compare against a `stats` value times 100; for example
     * `stats[4]` = 3 makes kind 13 leave action 0 once `score` passes 300.
     */
    public static int      score;
    private static byte[][]       flagTable       = new byte[][] { { 0 }, { 1 } };
    /**
     * Rectangle that kind 76 tests the player against right after `setAltBoundsFromTile`; kind 93
     * uses the player's `area` the same way.
     */
    int[]            area;
    static short[][]       mapData;
    static short[][]       animTable;
    static short[][]       costTable;
    static String    label;
    /**
     * Static, so it is shared by every kind-26 object: one of them sets it when it switches to
     * animation 54 and clears it when it switches to 53.
     */
    private static boolean         enabled;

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
                // nothing and `stats[4]` is not -1.
                if ((action == 0 || action == 2) && parent == null && stats[4] != -1) {
                    computeSweptBounds();

                    Entity spawnedNpc;
                    // The random test comes first, so the neighbour search runs only on the frames
                    // that pass the roll.
                    if (GameCanvas.randomRange(0, 16) == 0
                            && (spawnedNpc = findNeighbor(306394308242572512L)) != null) {
                        faceTowardPoint(spawnedNpc.posX, spawnedNpc.posY);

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
                    parent.moveTo(posX, posY);
                    parent.height = height + 14 * 800;

                    // Actions 104 (13 × 8) and 216 (27 × 8) lift the carried object a further 5120
                    // units, so it ends up at height + 16320.
                    if (action == 13 * 8 || action == 27 * 8) {
                        parent.height += 640 * 8;
                    }

                    if (parent.parent != null) {
                        parent.parent.moveTo(posX, posY);
                    }
                }

                switch (action) {
                    case 157:
                        // Queues a visual effect at this object's screen position; the y is the
                        // ground y minus the height, turned into pixels.
                        GameCanvas.enqueue(1, spriteId, 11, GameCanvas.randomRange(11, 14), 0, posX >> 8, (posY - height) >> 8);
                        break;

                    case 2:
                        // Loads the walking speed from the data only once, while it is still zero.
                        if (frameDelay == 0) {
                            frameDelay = readData(3);
                        }

                        faceTowardsTile(colorR, colorG);

                        // Within 1536 units (6 pixels) of the target point, the walk ends and the
                        // object goes back to action 0.
                        if (isNear(colorR, colorG, 1536)) {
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
                        if (isNear(colorR, colorG, 1536)) {
                            updateState(0);
                        }

                        // A positive `delay` here is an entity id, and this object copies that
                        // entity's position every frame.
                        if (delay > 0) {
                            Entity entity = GameCanvas.findEntity(delay);
                            posX = entity.posX;
                            posY = entity.posY;
                            computeBounds();
                        }
                        break;
                }
                break;

            case 8:
                if (parent != null && parent.kind == 51 && action != 126 && pendingAction != 126) {
                    // When `stats[8]` is 15, the carried object is held at a fixed height of 8000
                    // instead of following this object's height.
                    if (stats[8] == 15) {
                        parent.height = 10 * 800;
                    } else {
                        parent.height = height + 14 * 800;

                        if (action == 13 * 8 || action == 27 * 8) {
                            parent.height += 640 * 8;
                        }
                    }

                    parent.moveTo(posX, posY);

                    if (parent.parent != null) {
                        parent.parent.moveTo(posX, posY);
                    }
                }

                // Variant 2 with subtype 23 shows an effect above the player, and on a tap of key
                // mask 16416 it turns the player toward this object and fires event 1.
                if (stats[8] == 2 && subtype == 23) {
                    int[] playerBox = GameCanvas.player2.computeBounds();

                    // Expands the player's box into the shared scratch box: the first two values
                    // go back by 1024 and the last two go forward by 2048.
                    Entity.scratchBox[0] = playerBox[0] - 4 * 256;
                    Entity.scratchBox[1] = playerBox[1] - 4 * 256;
                    Entity.scratchBox[2] = playerBox[2] + 8 * 256;
                    Entity.scratchBox[3] = playerBox[3] + 8 * 256;

                    if (collidesWith(Entity.scratchBox)) {
                        // The effect is drawn 56 pixels above the player's head position.
                        GameCanvas.enqueue(1, GameCanvas.player2.spriteId, 16, 42, 0, GameCanvas.player2.posX >> 8, ((GameCanvas.player2.posY - GameCanvas.player2.height) >> 8) - 56);

                        if (GameCanvas.isKeyTapped(16416)) {
                            GameCanvas.player2.faceTowardPoint(posX, posY);
                            handleEvent2(GameCanvas.player2, 1, 0, 0, 0);
                        }
                    }
                } else if (!(stats[8] == 13 && value != -1)) {
                    // Other variants show the same effect only when `stats[9]` is set, flag 0x10
                    // is on and the player's swept box touches this object; variant 13 with a
                    // `value` set shows nothing.
                    if (stats[9] != -1 && (flags & 0x10) != 0 && collidesWith(GameCanvas.player2.computeSweptBounds())) {
                        GameCanvas.enqueue(1, GameCanvas.player2.spriteId, 16, 42, 0, GameCanvas.player2.posX >> 8, ((GameCanvas.player2.posY - GameCanvas.player2.height) >> 8) - 56);
                    }
                }

                if (stats[8] == 8) {
                    // Variant 8 catches the player only once: `counter` is set to 1 after the
                    // first hit.
                    if (counter == 0 && collidesWith(GameCanvas.player2.computeSweptBounds())) {
                        GameCanvas.player2.updateState(111);
                        handleEvent2(GameCanvas.player2, 1, 0, 0, 0);
                        counter = 1;
                    }
                } else if (stats[8] == 10 || stats[8] == 11 || (stats[8] == 12 && action != 213 && action != 214)) {
                    // The facing is changed only for the test below and put back afterwards, so
                    // the object's real facing is left as it was.
                    int previousAngle = angle;
                    // The test point lies 27 pixels ahead along the facing; variant 11 tests at
                    // its own position instead.
                    int checkX = offsetX(27 * 256);
                    int checkY = offsetY(27 * 256);

                    if (stats[8] == 11) {
                        checkX = posX;
                        checkY = posY;
                    } else {
                        // Rounds the facing to the nearest multiple of 90 for the probe: 44 gives
                        // 0 and 135 gives 180.
                        angle = (angle + 45) / 90 * 90;
                    }

                    // The player is caught only if within 27 pixels of the test point and not in
                    // action 144 (18 × 8).
                    if (GameCanvas.player2.action != 18 * 8 && GameCanvas.player2.isNear(checkX, checkY, 27 * 256)) {
                        GameCanvas.player2.updateState(111);
                        handleEvent2(GameCanvas.player2, 1, 0, 0, 0);
                        updateState(211);
                    }

                    angle = previousAngle;

                    // Actions 211 and 212 each show their own effect, the second one 50 pixels
                    // higher.
                    if (action == 211) {
                        GameCanvas.enqueue(1, spriteId, 16, 13, 0, posX >> 8, (posY - height) >> 8);
                    } else if (action == 212) {
                        GameCanvas.enqueue(1, spriteId, 16, 28, 0, posX >> 8, ((posY - height) >> 8) - 50);
                    }
                } else if (stats[8] == 22 && action == 12) {
                    // Variant 22 reaching action 12 opens scene 18 with choice 0 and resets this
                    // object to action 0.
                    GameCanvas.setScene(18);
                    GameCanvas.choice = 0;
                    updateState(0);
                }

                switch (action) {
                    case 2:
                        if (frameDelay == 0) {
                            frameDelay = readData(3);
                        }

                        faceTowardsTile(colorR, colorG);

                        if (isNear(colorR, colorG, 1536)) {
                            updateState(0);
                            return;
                        }
                        break;

                    // Action 216 (27 × 8) goes on to action 105 (13 × 8 + 1) once it is within 6
                    // pixels of its target point.
                    case 27 * 8:
                        if (isNear(colorR, colorG, 1536)) {
                            updateState(13 * 8 + 1);
                        }
                        break;
                }
                break;

            case 9:
                // Shows an effect on the player only while the player rides this object and
                // `stats[4]` is 0, at frames chosen by `animFrame` modulo the sprite's
                // `random(4)`.
                if (((Actor) GameCanvas.player2).parent == this && stats[4] == 0 && GameCanvas.animFrame % GameCanvas.sprites[16].random(4) == 0) {
                    GameCanvas.enqueue(1, GameCanvas.player2.spriteId, 16, 4, 0, GameCanvas.player2.posX >> 8, ((GameCanvas.player2.posY - GameCanvas.player2.height) >> 8) - 56);
                }
                break;

            case 11:
                updateSpecial();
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

                        // Flag 0x20 is cleared on landing only when `stats[5]` is 2 or less.
                        if (stats[5] <= 2) {
                            flags &= ~0x20;
                        }

                        GameCanvas.startShake(4);
                    }
                }
                break;

            case 13:
                switch (action) {
                    case 0:
                        // Starts to fall once `score` passes `stats[4]` × 100.
                        if (score > stats[4] * 100) {
                            updateState(101);
                            return;
                        }
                        break;

                    case 103:
                    case 111:
                        // While the player is on it, the player is pushed 640 units down the
                        // screen; if that takes the player off, the player is released with event
                        // 5, and faces 90 degrees if now below the box.
                        if (hasTarget()) {
                            GameCanvas.player2.posY += 5 * 128;
                            GameCanvas.player2.computeBounds();

                            if (!hasTarget()) {
                                if (GameCanvas.player2.posY > box[3]) {
                                    GameCanvas.player2.angle = 90;
                                }

                                GameCanvas.player2.handleEvent2(this, 5, posX, posY, 0);
                                return;
                            }
                        }
                        break;

                    case 102:
                        // Holds a riding player at most 5120 units (20 pixels) above this object,
                        // but only while the player's height equals this object's height plus
                        // `stats[6]` × 20 pixels.
                        if (((Actor) GameCanvas.player2).parent == this && stats[4] >= 0 && GameCanvas.player2.height == height + (stats[6] * 20 << 8)) {
                            GameCanvas.player2.posY = Math.max(posY - 5120, GameCanvas.player2.posY);
                            GameCanvas.player2.computeBounds();
                            return;
                        }
                        break;

                    case 106:
                        // Drops 4800 height units per frame, and hurts the player only while the
                        // two heights are within 5120 units of each other and the boxes overlap.
                        height -= 4800;

                        if (Math.abs(height - GameCanvas.player2.height) <= 10 * 512 && collidesWith(GameCanvas.player2.box)) {
                            GameCanvas.player2.handleEvent2(this, 0, 0, 0, 0xffff);
                        }

                        // Landing clamps to `delay`, shakes the screen, changes the music track
                        // and goes to action 102.
                        if (height <= delay) {
                            height = delay;
                            GameCanvas.startShake(4);
                            updateState(102);
                            GameCanvas.setNextTrack(6);
                            return;
                        }
                        break;

                    case 109:
                    case 110:
                        // Moves a riding player down 1920 units per frame in action 109 and 3200
                        // in action 110, and lets go of the player once off the object.
                        if (((Actor) GameCanvas.player2).parent == this) {
                            if (action == 109) {
                                GameCanvas.player2.posY += 1920;
                            } else {
                                GameCanvas.player2.posY += 3200;
                            }

                            GameCanvas.player2.computeBounds();

                            if (GameCanvas.animFrame % 2 != 0 && action != 110) {
                                GameCanvas.enqueue(1, GameCanvas.player2.spriteId, 16, 2, 0, GameCanvas.player2.posX >> 8, ((GameCanvas.player2.posY - GameCanvas.player2.height) >> 8) - 56);
                            }

                            if (!hasTarget()) {
                                if (GameCanvas.player2.posY > box[3]) {
                                    GameCanvas.player2.angle = 90;
                                }

                                GameCanvas.player2.handleEvent2(this, 5, posX, posY, 0);
                            }
                        }

                        // `delay` records that the object has touched the collision map; the first
                        // frame after touching stops while clear gives state -2.
                        if (GameCanvas.collidesWith(computeBounds())) {
                            delay = 1;
                            return;
                        } else if (delay == 1) {
                            updateState(-2);
                        }
                        break;

                    case 112:
                        if (hasTarget()) {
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
                if (collidesWith(GameCanvas.player2.box)
                        && (GameCanvas.player2.flags & 0x40000000) == 0
                        && GameCanvas.player2.height == 0
                        && GameCanvas.player2.action != 5 * 21
                        && GameCanvas.player2.action != 103) {
                    GameCanvas.player2.handleEvent2(this, 23, delay, 0, value);
                    updateState(-2);
                }
                break;

            case 21:
                if (action == 0) {
                    // Shows an effect while the player overlaps this object, timed by `animFrame`
                    // modulo the sprite's `random(38)`.
                    if (collidesWith(GameCanvas.player2.computeSweptBounds()) && (GameCanvas.animFrame % GameCanvas.sprites[16].random(38)) == 0) {
                        GameCanvas.enqueue(1, GameCanvas.player2.spriteId, 16, 38, 0, GameCanvas.player2.posX >> 8, ((GameCanvas.player2.posY - GameCanvas.player2.height) >> 8) - 56);
                    }
                } else if (action == 7 && GameCanvas.player2.action != 131) {
                    updateState(9);
                }
                break;

            case 22: {
                // `stats[4]` chooses the mode: 0 and 7 do nothing here, 3 only waits on `score`, 4
                // to 6 react to the player standing on this object, and the rest react to a nearby
                // object found by `findNeighbor`.
                short mode = stats[4];

                if (mode == 0 || mode == 7) {
                    break;
                }

                if (mode == 3) {
                    // In mode 3, action 9 returns to 0 once `score` passes `stats[7]` × 100, if
                    // `stats[7]` is set.
                    if (action == 9 && stats[7] != -1 && score > stats[7] * 100) {
                        updateState(0);
                    }
                    break;
                }

                Actor neighbor = null;

                if (mode >= 4 && mode <= 6) {
                    if (hasTarget()) {
                        neighbor = GameCanvas.player2;
                    }
                } else {
                    neighbor = findNeighbor(351843720892682L);
                }

                Actor entity;

                // The target in `stats[5]` gets a reaction that depends on its kind and action,
                // but only when that target exists.
                if ((entity = (Actor) GameCanvas.findEntity(stats[5])) != null) {
                    // A kind 48, 46 or 1 neighbour that cannot stand here is ignored, except that
                    // a kind-1 neighbour is kept in modes other than 1 and 2.
                    if (neighbor != null
                            && (neighbor.kind == 48 || neighbor.kind == 46 || neighbor.kind == 1)
                            && !canStandAt(neighbor.posX, neighbor.posY)
                            && (neighbor.kind != 1 || stats[4] == 1 || stats[4] == 2)) {
                        neighbor = null;
                    }

                    if (neighbor != null) {
                        // A kind-48 neighbour in action 8 is snapped onto this object, stopped and
                        // put on the ground; in mode 1 it also gets action 6.
                        if (neighbor.kind == 48 && neighbor.action == 8) {
                            neighbor.moveTo(posX, posY);
                            neighbor.frameDelay = 0;
                            neighbor.height = 0;

                            if (stats[4] == 1) {
                                neighbor.updateState(6);
                            }
                        }

                        if (entity.kind == 44 && entity.stats[5] == 2) {
                            entity.updateState(162);
                        } else if (entity.kind == 22 && entity.stats[4] == 1) {
                            if ((entity.flags & 0x10000) == 0) {
                                entity.releaseTarget();
                            }

                            entity.updateState(112);
                        } else if (entity.kind == 28 && entity.action == 0) {
                            entity.updateState(351);
                        } else if (entity.kind == 44 && entity.action == 0) {
                            entity.updateState(9);
                        } else if (entity.kind == 72 && action != 113) {
                            entity.handleEvent2(this, 9, 0, 0, mode - 4);
                        }
                    } else if ((entity.kind == 28 || entity.kind == 44)
                            && (entity.action == 10 || entity.action == 352)) {
                        entity.updateState(11);
                    }
                }

                switch (action) {
                    case 111:
                        // Action 111 fires only when nothing is present and the mode is 2: it
                        // starts script `stats[7]`, then moves to 112.
                        GameCanvas.findEntity(stats[5]);

                        if (neighbor != null || mode != 2) {
                            break;
                        }

                        int scriptIndex;

                        if ((scriptIndex = GameCanvas.findScriptIndex(stats[7])) >= 0) {
                            int offset = 0;
                            int blockIndex;

                            if ((blockIndex = GameCanvas.findScriptIndex(stats[8])) >= 0) {
                                if (GameCanvas.blockPositions[blockIndex] >= 0) {
                                    short blockPosition = GameCanvas.blockPositions[blockIndex];

                                    // Playback offset of the running script `stats[8]`, taken
                                    // before it is stopped; it is written into the new script's
                                    // position after `runScript`, so it replaces whatever
                                    // `runScript` set there.
                                    offset = GameCanvas.frameOffsets[blockIndex] - blockPosition;
                                    GameCanvas.stopScript(blockIndex);
                                }
                            }

                            GameCanvas.runScript(scriptIndex);
                            GameCanvas.blockPositions[scriptIndex] = (short) offset;
                        } else {
                            // When `stats[7]` names no script, it is treated as an entity id and
                            // activated.
                            GameCanvas.activateEntity(stats[7]);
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
                            // `stats[7]` is stopped and `stats[8]` is started at the carried
                            // offset, and nothing else happens this frame.
                            if ((scriptIndex = GameCanvas.findScriptIndex(stats[5])) >= 0
                                    && (GameCanvas.blockFlags[scriptIndex] & 4) != 0) {
                                int blockIndex = GameCanvas.findScriptIndex(stats[7]);
                                int offset = 0;

                                if (blockIndex >= 0 && GameCanvas.blockPositions[blockIndex] >= 0) {
                                    short blockPosition = GameCanvas.blockPositions[blockIndex];

                                    offset = GameCanvas.frameOffsets[blockIndex] - blockPosition;
                                    GameCanvas.stopScript(blockIndex);
                                }

                                int targetIndex;

                                if ((targetIndex = GameCanvas.findScriptIndex(stats[8])) >= 0) {
                                    GameCanvas.runScript(targetIndex);
                                    GameCanvas.blockPositions[targetIndex] = (short) offset;
                                }

                                return;
                            }

                            // Otherwise `stats[5]` is activated as an entity; in mode 1 or modes 4
                            // to 6 it gets event 9 (kind 60), action 162 (kind 44 with `stats[5]`
                            // 2), or state -2 for any other kind but 72.
                            if ((entity = (Actor) GameCanvas.activateEntity(stats[5])) != null
                                    && (mode == 1 || mode >= 4 && mode <= 6)) {
                                if (entity.kind == 60) {
                                    entity.handleEvent2(this, 9, 0, 0, 0);

                                    return;
                                }

                                if (entity.kind == 44 && entity.stats[5] == 2) {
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
                                // is kind 28 with `stats[5]` equal to 3.
                                if ((entity.kind != 28 || entity.stats[5] != 3)) {
                                    entity.handleEvent2(this, 1, 0, 0, 0);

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
                        // Two thresholds: action 0 goes to 375 once `score` reaches `stats[5]` ×
                        // 100, and action 376 goes to 377 at `stats[4]` × 100.
                        if (score >= stats[5] * 100) {
                            updateState(375);
                            return;
                        }
                        break;

                    case 376:
                        if (score >= stats[4] * 100) {
                            updateState(377);
                        }
                        break;
                }
                break;

            case 26:
                // Subtypes 6 and up also accept key 26 as the use key.
                boolean hasKey = subtype >= 6;
                boolean interact;

                // The player can use this object only in actions 154 or 155 while overlapping it.
                if ((GameCanvas.isKeyPressed(3) || (GameCanvas.isKeyPressed(26) && hasKey)) && (action == 154 || action == 155) && collidesWith(GameCanvas.player2.box)) {
                    interact = true;
                } else {
                    interact = false;
                }

                if (!interact) {
                    // `value` counts the frames in which the object is not used.
                    value++;

                    switch (action) {
                        case 0:
                            // Key 26 switches an active subtype-6-or-higher object back to
                            // animation 53, unlinks its script and clears the shared `enabled`
                            // flag.
                            if (GameCanvas.isKeyPressed(26) && enabled && subtype >= 6) {
                                int pending = animation = 53;
                                linkId = -1;
                                enabled = false;
                            }

                            // When `score` passes `delay`, the object is put back at its spawn
                            // point from `stats[0]` and `stats[1]` (pixels shifted into position
                            // units), on the ground, facing `stats[8]`.
                            if (score > delay) {
                                posX = stats[0] << 8;
                                posY = stats[1] << 8;
                                height = 0;
                                angle = stats[8];

                                // After more than 60 idle frames, key 26 plus a random roll can
                                // switch on animation 54, script block 72 and the shared flag, and
                                // the idle count restarts.
                                if (GameCanvas.isKeyPressed(26) && value > 60 && !enabled && GameCanvas.randomRange(0, 2) == 0) {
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
                    GameCanvas.player2.linkId = linkId;
                    GameCanvas.player2.handleEvent2(GameCanvas.player2, 1, 0, 0, 0);
                    GameCanvas.player2.source = this;
                    GameCanvas.player2.updateState(131);
                    setState(hasKey ? 6 : 0);
                    GameCanvas.setNextTrack(11);
                    updateState(0);
                    return;
                }
                break;

            case 28:
                if (action == 271) {
                    // Flag bit 1 picks the direction, so the movement stops at the x in `stats[0]`
                    // from either side; the object is clamped there and goes to action 1.
                    if ((flags & 1) != 0 ? posX > stats[0] << 8 : posX < stats[0] << 8) {
                        posX = stats[0] << 8;
                        updateState(1);
                    }
                }
                break;

            case 31:
                // Goes to action 172 when the player overlaps it with a nonzero `frameDelay`.
                if (action == 0 && GameCanvas.player2.frameDelay != 0 && collidesWith(GameCanvas.player2.box)) {
                    updateState(172);
                }
                break;

            case 35:
                switch (action) {
                    case 0:
                        // Starts to move once `score` passes `stats[4]` × 100, but only when
                        // `stats[5]` is 0; flag 0x10 is cleared while it moves.
                        if (stats != null && stats[5] == 0 && score > stats[4] * 100) {
                            updateState(104);

                            flags &= ~0x10;
                            return;
                        }
                        break;

                    case 102:
                        // While the player rides it, a nearby object is sent event 0 with this
                        // position; a kind-Pickup `stamp` more than 250 is reset to -1 once the
                        // frame gap times 83 exceeds 250, for example a gap of 4 frames gives 332.
                        if (parent == GameCanvas.player2) {
                            Entity entity;
                            if ((entity = findNeighbor(378452525050758368L)) != null) {
                                entity.handleEvent2(GameCanvas.player2, 0, posX, posY, 0x20100);

                                if ((GameCanvas.animFrame - ((Pickup) entity).stamp) * 83L > 250L) {
                                    ((Pickup) entity).stamp = -1L;
                                }
                            }
                        } else {
                            Entity entity;
                            // When not ridden, it sends event 0 with mask 0xffff to a nearby
                            // object and ends the frame.
                            if ((entity = findNeighbor(4295098370L)) != null) {
                                entity.handleEvent2(this, 0, posX, posY, 0xffff);
                                return;
                            }
                        }
                        break;

                    case 103:
                        flags |= 0x10;

                        // Removed, and the player reset to action 0, only when `score` passes 1000
                        // while it faces 270 degrees and is the active screen.
                        if (score > 1000 && angle == 270 && GameCanvas.activeScreen == this) {
                            updateState(-2);
                            GameCanvas.player2.updateState(0);
                        }
                        break;

                    case 106:
                        if (angle == 270 && score >= 500) {
                            frameOffset = -150;
                        }

                        // Travel ends at the y in `delay`: going down (90 degrees) when y reaches
                        // it, going up (270) when y falls to it; y is then clamped and the object
                        // goes back to 102.
                        if ((angle == 90 && posY >= delay) || (angle == 270 && posY <= delay)) {
                            posY = delay;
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
                        // `stats[5]` selects the behaviour: 0 waits for `score` to reach
                        // `stats[4]` × 100, and 1 checks collisions every frame with a strength of
                        // 256.
                        if (stats[5] == 0) {
                            if (score >= stats[4] * 100) {
                                updateState(161);
                                return;
                            }
                        } else if (stats[5] == 1) {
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
                    // Wakes when the player comes within 50 pixels, facing `stats[8]`.
                    if (isNear(GameCanvas.player2.posX, GameCanvas.player2.posY, 50 * 256)) {
                        angle = stats[8];
                        updateState(175);
                    }
                } else if (action == 177 && score > GameCanvas.randomRange(5000, 10000)) {
                    int extra = GameCanvas.randomRange(30, 140);

                    posX = (GameCanvas.camX - 30) << 8;
                    posY = height + ((GameCanvas.camY + extra) << 8);

                    faceTowardsTile(((GameCanvas.camX + 240) + 30) << 8, height + ((GameCanvas.camY + GameCanvas.randomRange(0, 140)) << 8));
                    updateState(176);
                }
                break;

            case 50:
                if (action == 2) {
                    // Walks to its target point and stops exactly on it once within 6 pixels.
                    faceTowardsTile(colorR, colorG);

                    if (isNear(colorR, colorG, 1536)) {
                        moveTo(colorR, colorG);
                        updateState(0);
                    }

                    // Touching the player sets flag 8, kills this object and fires event 1 on
                    // itself.
                    if (collidesWith(GameCanvas.player2.box)) {
                        flags |= 8;
                        kill(true);
                        handleEvent2(this, 1, 0, 0, 0);
                    }
                }
                break;

            case 59:
                // While the player stands on it and is not in actions 103 to 105, it sinks one
                // pixel per frame down to `stats[1]` + 24, and the two objects linked through
                // `stats[4]` rise one pixel each.
                if (((Actor) GameCanvas.player2).parent == this && GameCanvas.player2.action != 104 && GameCanvas.player2.action != 105 && GameCanvas.player2.action != 103) {
                    if (posY >> 8 < stats[1] + 24) {
                        posY += 256;

                        computeBounds();

                        Entity other;

                        (other = GameCanvas.findEntity(stats[4])).setState(1);
                        Entity neighbor1 = GameCanvas.findEntity(other.stats[4]);
                        Entity neighbor2 = GameCanvas.findEntity(other.stats[5]);

                        if (neighbor1 != this) {
                            neighbor1.posY -= 256;
                            neighbor1.computeBounds();
                        }

                        if (neighbor2 != this) {
                            neighbor2.posY -= 256;
                            neighbor2.computeBounds();
                        }
                    }

                    // The rider is kept on the platform's position every frame.
                    GameCanvas.player2.moveTo(posX, posY);
                    break;
                } else {
                    Entity entity;
                    if ((entity = GameCanvas.findEntity(stats[5])) == null) {
                        break;
                    }

                    Entity other = GameCanvas.findEntity(stats[4]);

                    // When the player is not on it, entity `stats[4]` shows state `stats[3]` + 1
                    // while the object in `stats[5]` is at a different y, and state `stats[3]`
                    // when it is level and has flag 0x10000000; the `stats[5]` object is then
                    // snapped here.
                    if (entity.posY != posY) {
                        other.setState(other.stats[3] + 1);
                    } else if ((entity.flags & 0x10000000) != 0) {
                        other.setState(other.stats[3]);
                    }

                    entity.moveTo(posX, posY);
                }
                break;

            case 60:
                switch (action) {
                    case 2:
                        faceTowardsTile(colorR, colorG);

                        // The stopping distance is 10 pixels, or 20 once `frameDelay` exceeds the
                        // value read from the data.
                        int range = 10 * 256;

                        if (frameDelay > readData(3)) {
                            range = 20 * 256;
                        }

                        if (isNear(colorR, colorG, range)) {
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

                        // Follows a chain: `value` names an entity whose `stats[5]` names the
                        // place to walk to; on arrival `value` becomes that place's `spriteId` and
                        // the new point is set, and a broken link returns to action 0.
                        if ((entity = GameCanvas.findEntity(value)) != null) {
                            Entity other;

                            if ((other = GameCanvas.findEntity(entity.stats[5])) != null) {
                                faceTowardsTile(other.posX, other.posY);

                                if (isNear(other.posX, other.posY, 10 * 256)) {
                                    value = other.spriteId;
                                    setColor(other.posX, other.posY, 0);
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
                // Does nothing while the player rides it or while it sits at the x in `stats[0]`.
                if (((Actor) GameCanvas.player2).parent == this || posX >> 8 == stats[0]) {
                    break;
                } else {
                    GameCanvas.findEntity(stats[4]);

                    Actor ptr = this;
                    int index = 0;

                    // Moves this object, and each object it is linked to, 100 units backward along
                    // this object's facing; each facing is lent and put back, so only positions
                    // change.
                    while (ptr != null) {
                        int oldAngle = ptr.angle;

                        ptr.angle = angle;

                        int distance = 25 * -4;

                        ptr.moveTo(ptr.offsetX(distance), ptr.offsetY(distance));
                        ptr.angle = oldAngle;

                        if (ptr.kind == 63) {
                            // The gap from the home x in pixels raises the linked kind 28 or 59
                            // object by the same amount above `stats[1]`: a gap of 10 pixels puts
                            // it at `stats[1]` - 10; that ends the walk along the links.
                            int diff = Math.abs(ptr.posX - (ptr.stats[0] << 8)) >> 8;

                            // A linked object of any other kind is not ended here, so it becomes
                            // the next object in the loop and is moved too.
                            if ((ptr = (Actor) GameCanvas.findEntity(ptr.stats[4])) != null && (ptr.kind == 28 || ptr.kind == 59)) {
                                ptr.posY = ((ptr.stats[1] - diff) << 8);
                                ptr.computeBounds();

                                ptr = null;
                            }
                        } else {
                            ptr = null;
                        }
                    }
                }
                break;

            case 66: {
                boolean isClose = false;
                Entity entity = null;
                // Sets `isClose` when a kind-51 object tied to the player or to `Pickup.leader` is
                // within 75 pixels.
                Actor target = GameCanvas.player2;

                if (GameCanvas.player2.source != null && GameCanvas.player2.source.kind == 51) {
                    entity = GameCanvas.player2.source;
                }

                if (((Actor) GameCanvas.player2).parent != null && ((Actor) GameCanvas.player2).parent.kind == 62 && ((Actor) GameCanvas.player2).parent.stats[5] == 1) {
                    entity = ((Actor) ((Actor) GameCanvas.player2).parent).parent;
                }

                if (entity != null) {
                    isClose = isNear(entity.posX, entity.posY, 75 * 256);
                }

                if (Pickup.leader != null && Pickup.leader.parent != null && Pickup.leader.parent.kind == 51) {
                    entity = Pickup.leader.parent;
                }

                if (entity != null) {
                    isClose = isClose || isNear(entity.posX, entity.posY, 75 * 256);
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
                            if (target.action != 157 && target.height == 0 && canStandAt(target.posX, target.posY)) {
                                target.moveTo(posX, posY);
                                target.updateState(157);

                                updateState(4);
                            }
                        }
                        break;

                    case 261:
                        // Leaves action 261 once nothing is close, and, when `stats[4]` is 1, also
                        // once `score` reaches `stats[5]` × 100.
                        if (!isClose && (stats[4] != 1 || score >= stats[5] * 100)) {
                            updateState(262);
                        }
                        break;
                }
                break;
            }

            case 70:
                Actor entity2;

                switch (action) {
                    case 281:
                        // The entity in `stats[12]` is started (kind 31) or pushed by ±416 units
                        // of `value` (kind 32) while it lies inside this object's corners and its
                        // `value` magnitude is under 2048; a kind-32 link ends the frame's work.
                        if ((entity2 = (Actor) GameCanvas.findEntity(stats[12])) != null) {
                            if (entity2.kind == 31) {
                                if (entity2.action == 0) {
                                    entity2.updateState(171);
                                }
                            } else if (entity2.kind == 32) {
                                if (Entity.withinRange(entity2.posX, entity2.posY, computeCorners()) && Math.abs(entity2.value) < 8 * 256) {
                                    if ((flags & 1) == 0) {
                                        entity2.value += 26 * 16;
                                    } else {
                                        entity2.value -= 26 * 16;
                                    }
                                }
                                break;
                            }
                        }

                        // Stops once `score` reaches `stats[8]` × 100; when `stats[10]` is 0 it
                        // also reverses the push direction held in `value`, so 90 becomes 270.
                        if (score >= stats[8] * 100) {
                            updateState(0);

                            if (stats[10] == 0) {
                                value += 180;
                                value %= 360;
                            }
                            break;
                        }

                        if (subtype < 7) {
                            // Subtypes below 7 send event 9 to a player in action 125 inside this
                            // object's corners.
                            if (GameCanvas.player2.action == 125 && Entity.overlaps(computeCorners(), GameCanvas.player2.box)) {
                                GameCanvas.player2.handleEvent2(this, 9, 0, 0, 0);
                            }

                            // A kind-1 object is left alone while the player has a `source` and is
                            // alive, and the frame stops for it while the player is in action 104
                            // or alive.
                            if ((entity2 = findNeighbor(281474976710658L)) == null
                                    || (entity2.kind == 1 && GameCanvas.player2.source != null && GameCanvas.player2.health > 0)) {
                                // nothing to move
                            } else if (entity2.kind == 1 && (GameCanvas.player2.action == 13 * 8 || GameCanvas.player2.health > 0)) {
                                break;
                            } else {
                                // Modes 1 and 4 lift the object: a kind-1 object is placed here in
                                // action 166 and becomes the `parent`, then it rises 960 units in
                                // mode 1 or 416 otherwise; a kind-48 object is moved up the screen
                                // instead.
                                if (stats[10] == 1 || stats[10] == 4) {
                                    if (!canStandAt(entity2.posX, entity2.posY) || entity2.action == 103 || entity2.action == 104) {
                                        break;
                                    }

                                    if (entity2.kind == 48 && entity2.action == 8) {
                                        entity2.posX = entity2.offsetX(10 * 256);
                                        entity2.posY = entity2.offsetY(10 * 256);
                                        entity2.frameDelay = 0;
                                        entity2.computeBounds();
                                    }

                                    if (entity2.kind == 1 && entity2.action != 166) {
                                        entity2.updateState(166);

                                        entity2.posX = posX;
                                        entity2.posY = posY;

                                        parent = entity2;
                                    }

                                    int distance = 26 * 16;

                                    if (stats[10] == 1) {
                                        distance = 3 * 320;
                                    }

                                    if (entity2.kind == 1) {
                                        entity2.height += distance;
                                    } else if (entity2.kind == 48) {
                                        entity2.posY -= distance;
                                    }

                                    entity2.computeBounds();

                                    // Once the lifted point leaves this object's corners, the
                                    // object faces `stats[11]`, turns round if entity `stats[12]`
                                    // is kind 13 with flag 0x10000, and is released with event 5.
                                    if (!Entity.withinRange(entity2.posX, entity2.posY - entity2.height, computeCorners())) {
                                        entity2.angle = stats[11];

                                        Entity entity;
                                        if ((entity = GameCanvas.findEntity(stats[12])) != null && entity.kind == 13 && (entity.flags & 0x10000) != 0) {
                                            entity2.turnAround();
                                        }

                                        entity2.handleEvent2(this, 5, 0, 0, 0);
                                        return;
                                    }
                                } else {
                                    if (entity2.kind == 1 && (entity2.action == 106 || entity2.action == 107)) {
                                        break;
                                    }

                                    // Other modes push the object one step along `value` at speed
                                    // 416 by borrowing its angle and speed and marking it with
                                    // flag bit 25.
                                    int tmpAngle = entity2.angle;
                                    int tmpSpeed = entity2.frameDelay;

                                    entity2.angle = value;
                                    entity2.flags |= 1 << 25;
                                    entity2.frameDelay = 26 * 16;
                                    entity2.tick();
                                    entity2.slideAlongTiles();
                                    entity2.resolveCollisions();

                                    // If none of the three calls above cleared bit 25, the
                                    // borrowed angle and speed are put back and the box is
                                    // refreshed.
                                    if ((entity2.flags & (1 << 25)) != 0) {
                                        entity2.flags &= ~(1 << 25);
                                        entity2.angle = tmpAngle;
                                        entity2.frameDelay = tmpSpeed;

                                        entity2.computeBounds();
                                    }
                                }
                            }
                        }
                        break;

                    case 0:
                        // Starts pushing once `score` reaches `stats[9]` × 100; until then, a held
                        // `parent` is released with event 5 and forgotten.
                        if (score >= stats[9] * 100) {
                            updateState(281);
                            return;
                        } else if (parent != null) {
                            parent.handleEvent2(this, 5, 0, 0, 0);
                            parent = null;
                            return;
                        }
                        break;
                }
                break;

            case 72:
                // Keeps sending itself event 9 with an all-ones mask while it has no target and
                // `delay` is below `stats[5]`.
                if (!hasTarget() && delay < stats[5]) {
                    handleEvent2(this, 9, 0, 0, 0xffffffff);
                }
                break;

            case 76:
                setAltBoundsFromTile();

                if (GameCanvas.player2.collidesWith(area)) {
                    // The player is sent event 0 with a tenth of column 1 of `mapData` for the
                    // player's index.
                    GameCanvas.player2.handleEvent2(this, 0, 0, 0, mapData[GameCanvas.player2.index][1] / 10);
                }

                // `outside` is true when the player is mounted on a kind-51 object other than
                // subtype 27 while overlapping this object, or, when `stats[8]` is 0, when the
                // player does not overlap it; action 0 goes to 101 when not outside, and action 4
                // goes to 102 when outside.
                boolean outside = false;

                if (GameCanvas.player2.source != null && GameCanvas.player2.source.kind == 51 && GameCanvas.player2.source.subtype != 27 && Entity.overlaps(GameCanvas.player2.box, computeCorners())) {
                    outside = true;
                }

                if (stats[8] == 0 && !Entity.overlaps(GameCanvas.player2.box, computeCorners())) {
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
                // Action 322 hands script block `stats[7]` to the player and fires event 1.
                if (action == 322) {
                    GameCanvas.player2.linkId = stats[7];
                    GameCanvas.player2.handleEvent2(this, 1, 0, 0, 0);

                } else if (action == 323) {
                    boolean complete = true;

                    // Checks every entity: the level is complete only if no `Pickup` that is not a
                    // `Scene` still has health above 0.
                    for (int j = 0; j < GameCanvas.entityCount; j++) {
                        Entity entity3;

                        if ((entity3 = GameCanvas.entities[j]) instanceof Pickup && !(entity3 instanceof Scene) && ((Pickup) entity3).health > 0) {
                            complete = false;
                            break;
                        }
                    }

                    // While incomplete and the player is alive, nothing further happens.
                    if (!complete && GameCanvas.player2.health > 0) {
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

                        GameCanvas.player2.linkId = stats[7];
                        GameCanvas.player2.handleEvent2(this, 1, 0, 0, 0);

                        action = 324;

                        return;
                    }
                } else if (action == 324 && (GameCanvas.flags[0xe] >= 20 || GameCanvas.flags[0xff] == 1)) {
                    GameCanvas.player2.handleEvent2(this, 23, 210, 0, GameCanvas.flags[16]);
                }
                break;

            case 81:
                computeBounds();

                Actor linked = (Actor) GameCanvas.findEntity(stats[5]);

                // While the player stands on it, the player gets flag bit 24, and it becomes the
                // player's `parent` when `stats[5]` names an existing entity; both are undone when
                // the player leaves.
                if (hasTarget()) {
                    GameCanvas.player2.flags |= 1 << 24;

                    if (linked != null) {
                        GameCanvas.player2.parent = this;
                    }
                } else {
                    GameCanvas.player2.flags &= ~(1 << 24);

                    if (GameCanvas.player2.parent == this) {
                        GameCanvas.player2.parent = null;
                    }
                }
                break;

            case 86:
                // Takes the path in `update2` unless it is the current menu.
                if (GameCanvas.currentMenu != this) {
                    update2();
                    return;
                }
                break;

            case 92:
                if (action == 12) {
                    // Action 12 pins the cursor 35 pixels right of the camera on row `value`, 18
                    // pixels per row from `camY` + 220, and shows state 2 while that row's key is
                    // tapped.
                    moveTo((GameCanvas.camX + 35) << 8, (GameCanvas.camY + 220 + (value * 18)) << 8);

                    if ((GameCanvas.isKeyTapped(1028) && posY == (GameCanvas.camY + 220) << 8)
                     || (GameCanvas.isKeyTapped(16416) && posY == (GameCanvas.camY + 220 + 18) << 8)
                     || (GameCanvas.isKeyTapped(2304) && posY == (GameCanvas.camY + 220 + 36) << 8)) {
                        setState(2);
                    } else {
                        setState(1);
                    }
                } else {
                    // A note that scrolls 10 pixels past the left edge of the camera is removed
                    // and costs 10 from `flags[27]`.
                    if (posX >> 8 < GameCanvas.camX - 10) {
                        kill(true);
                        GameCanvas.flags[0x1b] -= 10;
                    }

                    if (Math.abs((posX >> 8) - (GameCanvas.camX + 35)) < 10) {
                        // The shift amount is (subtype - 81) × 3 + 2, so subtypes 81, 82 and 83
                        // give 4, 32 and 256, which map to key masks 1028, 16416 and 2304, the
                        // same keys as rows 0 to 2 above.
                        int mask = 1 << (subtype - 81) * 3 + 2;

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
                            kill(true);
                            GameCanvas.enqueue(1, -1, 11, 55, 0, GameCanvas.camX + 35, posY >> 8);

                            if (GameCanvas.flags[0x1b] < 100) {
                                GameCanvas.flags[0x1b] += 2;
                            }
                        } else if (GameCanvas.isPressed()) {
                            setState(84);
                        }
                    } else if (posX >> 8 < GameCanvas.camX + 35 - 10) {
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
                        GameCanvas.player2.setAltBoundsFromTile();

                        if (collidesWith(GameCanvas.player2.area)) {
                            updateState(333);
                            // States 332, 336 and 337 add 100 to `flags[26]` on contact; states
                            // 338 and 339 take 50 away.
                            GameCanvas.flags[26] += 100;
                        }
                        break;

                    case 338:
                    case 339:
                        GameCanvas.player2.setAltBoundsFromTile();

                        if (collidesWith(GameCanvas.player2.area)) {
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
                        GameCanvas.enqueue(1, spriteId, 15, 1, 0, colorR >> 8, colorG >> 8);

                        if (posY >= colorG) {
                            updateState(102);
                            return;
                        }
                        break;

                    case 102:
                        flags |= 8;

                        GameCanvas.enqueue(1, -1, 11, 5, 0, colorR >> 8, colorG >> 8);

                        // The impact hits the player within 10240 units (40 pixels) with event 0
                        // and a value of 100.
                        if (isNear(GameCanvas.player2.posX, GameCanvas.player2.posY, 10 * 1024)) {
                            GameCanvas.player2.handleEvent2(this, 0, 0, 0, 100);
                        }
                        break;

                    case 12:
                        // On touching the collision map, the landing point is taken from
                        // `stats[0]` and `stats[1]`, and the object restarts 71680 units (280
                        // pixels) above it to fall.
                        if (GameCanvas.collidesWith(box)) {
                            colorR = stats[0] << 8;
                            colorG = stats[1] << 8;

                            moveTo(colorR, colorG - 70 * 1024);
                            updateState(1);
                            return;
                        }
                        break;
                }
                break;

            case 300:
                if (parent == null || parent.kind != 32 || parent.stats[8] != 0) {
                    // Zero marks an unset strength, so it is set only once, to a fifth of the
                    // player's maximum.
                    if (value == 0) {
                        value = GameCanvas.player2.getMaxValue() / 5;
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
                        value = approxDistance(posX - colorR, posY - colorG);

                        if (value >= 75 * 256) {
                            value = 75 * 256;
                            updateState(401);

                            frameDelay = 3072;
                        }
                        break;

                    case 401:
                        // The line is killed once it leaves `filterIds`; otherwise the far end is
                        // kept `value` behind along the facing.
                        if (!Entity.withinBounds(posX, posY, colorR, colorG, GameCanvas.filterIds)) {
                            kill(true);
                        } else {
                            colorR = offsetX(-value);
                            colorG = offsetY(-value);
                        }

                        // When the line reaches its `parent`'s box, the parent gets action 501 and
                        // the line starts to retract.
                        if (parent != null && Entity.withinBounds(posX, posY, colorR, colorG, parent.box)) {
                            parent.updateState(501);
                            updateState(402);

                            frameDelay = 12 * 256;
                        }
                        break;

                    case 402:
                        // Retracts 3072 units per frame from both ends; from 19200 that takes 7
                        // frames, since 6 steps leave 768.
                        value -= frameDelay;

                        posX = offsetX(-frameDelay);
                        posY = offsetY(-frameDelay);

                        colorR = offsetX(-value);
                        colorG = offsetY(-value);

                        if (value <= 0) {
                            kill(true);
                        }
                        break;
                }

                // Any frame in which the line crosses the player's box sends the player event 0
                // from the `parent` with mask 0x100.
                if (Entity.withinBounds(posX, posY, colorR, colorG, GameCanvas.player2.box)) {
                    GameCanvas.player2.handleEvent2(parent, 0, 0, 0, 0x100);
                }
                break;
        }
    }

    /**
     * Adds this object's state at `offs` and returns the offset just past it; the layout is action
     * (4 bytes), the parent's `spriteId` or -1 (2 bytes), the base state, then fields that only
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
            // The parent is stored by `spriteId` and truncated to a short; `readState` looks it up
            // again with `findEntity`.
            GameCanvas.writeShort(out, offs, (short) parent.spriteId);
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

        int readAction = GameCanvas.readInt2(in, offs);

        this.action = readAction;
        offs += 4;

        short index = GameCanvas.readShort(in, offs);
        offs += 2;

        // Only a positive stored id restores a parent; the -1 written for no parent leaves it
        // null.
        if (index > 0) {
            parent = (Actor) GameCanvas.findEntity(index);
        } else {
            parent = null;
        }

        offs = super.readState(in, offs);

        if (kind == 3 || kind == 36 || kind == 4 || kind == 8 || kind == 60 || kind == 69) {
            value = GameCanvas.readShort(in, offs);
            offs += 2;

            Entity parent;

            // Walk targets are rebuilt from the saved entity id in `value`, using that entity's
            // position and height; kind 69 saves a `value` but skips this step.
            if (kind != 69 && value > 0 && (parent = GameCanvas.findEntity(value)) != null) {
                setColor(parent.posX, parent.posY, parent.height);
            }
        }

        if (kind == 12 || kind == 13 || kind == 51) {
            height = GameCanvas.readInt2(in, offs);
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

        if (kind == 13 && this.action != readAction) {
            updateState(readAction);
        }

        return offs;
    }
}
