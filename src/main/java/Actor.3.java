/**
 * Handles three event ids for an actor, branching first on the id and then on this actor's kind,
 * and for ids 18 and 10 also on seq. Id 3 resets action to -1 and picks the starting animation,
 * nextEvent, counter and flags from kind and attrs. A second switch then links the actor to other
 * entities or gives it a start state. Id 10 holds the waypoint walk shared by kinds 3, 4, 8 and
 * 60: it faces the colorR/colorG point, tests arrival with isNear, lets the waypoint's linked
 * entity choose the next action, and steps tilePos along the chain through each waypoint's
 * attrs[3]. Actors are tied together through parent, and all lookups, spawns and queued events go
 * through the shared canvas.
 */
public class Actor extends Entity {
    public static short[] bounds;
    static short[][] mapData;
    static short[][] costTable;
    private static boolean enabled;
    private static int cachedIndex;
    private static byte[][] flagTable = { { 0 }, { 1 } };
    /**
     * Compared with 11 by kind 28 on id 10, and set to 322 by kind 77's id 3 setup.
     */
    int mode;
    /**
     * Next action code chosen by the waypoint logic; every id 3 event resets it to -1.
     */
    int action = -1;
    int moveTime;
    /**
     * Holds a different value per kind: a linked entity id for kind 3, a random delay for kind 26,
     * and a scaled y target for kinds 9 and 35.
     */
    int actionTimer;
    /**
     * For kind 61, counts seq 1 events that reached a kind 28 target; kind 3 only attaches to a
     * kind 61 link while this is below 6.
     */
    int counter;
    /**
     * colorR and colorG are the point faceTowardsTile is aimed at in the id 10 logic; kind 302
     * stores its own x and y here on id 3.
     */
    int colorR;
    int colorG;
    /**
     * Starts at -1 and is chosen from kind and attrs on id 3.
     */
    int animation = -1;
    int[] path;
    /**
     * Starts at -1; id 3 fills it from an attrs slot or a fixed value, depending on kind.
     */
    int nextEvent = -1;
    /**
     * Links run both ways in places: kinds 8 and 9 make the spawned actor and this actor point at
     * each other.
     */
    Actor parent;
    /**
     * Starts at -1; the shown code sets it in quarter turns (0, 90, 180, 270) or copies it from
     * attrs.
     */
    int angle = -1;

    // Reacts to event id (18, 10 or 3) according to this actor's kind; seq selects the reaction.
    public void handleEvent(Entity other, int id, int sourceX, int sourceY, int seq) {
        // Each id block ends in a return, so a call runs at most one of the three blocks.
        if (id == 18) {
            switch (this.kind) {
                case 3:
                    if (seq == 148 || seq == 155) {
                        // Steps the angle a quarter turn and wraps it into 0..359; for example 270
                        // becomes 360 and then 0.
                        this.angle += 90;
                        this.angle %= 360;
                        alignTo((Entity) this.parent);
                        return;
                    }
                    if (seq == 126) {
                        // Places the parent on this actor, sets its initY to this initY plus
                        // 11200, sends it event 1, and recomputes its bounds only after all three
                        // fields are written; parent must be non-null for seq 126.
                        this.parent.x = this.x;
                        this.parent.y = this.y;
                        this.parent.initY = this.initY + 11200;
                        this.parent.handleEvent2(this, 1, 0, 0, 0);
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
                        Actor spawned = canvas.createEntity(20, 11, this.x, this.y - 9600);
                        spawned.flags |= 16;
                        faceTowardsTile(this.parent.x, this.parent.y);
                        spawned.faceTowardsTile(this.parent.x, this.parent.y - 6400);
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
                        Actor switchEnt = (Actor) canvas.findEntity(this.attrs[5]);
                        switchEnt.handleEvent2(this, 9, 0, 0, this.attrs[4] - 4);
                        return;
                    }
                    break;
                case 26:
                    if (seq == 153) {
                        // Positions are kept scaled by 256, as the << 8 and >> 8 conversions show,
                        // so x >> 8 passes the unscaled value.
                        canvas.enqueue(1, this.id, 11, 26, 0, this.x >> 8, this.y >> 8);
                        return;
                    }
                    break;
                case 28:
                    if (seq == 1 && this.attrs[5] == 0) {
                        setState(5);
                        // Subtraction binds tighter than the shift, so this passes (y - initY) >>
                        // 8.
                        canvas.enqueue(1, this.id, 11, 0, 0, this.x >> 8, this.y - this.initY >> 8);
                        return;
                    }
                    break;
                case 61:
                    if (seq == 1) {
                        // Each seq 1 event advances a kind 28 target one state, wrapping from 46
                        // back to 39 (45 goes to 46, then 39). On the sixth such event the target
                        // also gets updateState(-2).
                        Actor target = (Actor) canvas.findEntity(this.attrs[4]);
                        if (target.kind == 28) {
                            this.counter++;
                            if (target.state == 46) {
                                target.setState(39);
                            } else {
                                target.setState(target.state + 1);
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
                        if (canvas.flags[24] > 0) {
                            canvas.flags[24]--;
                        }
                        this.flags &= -17;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Id 10 reactions also end in a return after the switch.
        if (id == 10) {
            switch (this.kind) {
                case 3:
                case 4:
                case 8:
                case 60: {
                    // Removes the vertical offset: initY is taken out of y and out of the parent's
                    // initY (unless the parent is kind 12), then zeroed. For example y = 5000 and
                    // initY = 1200 leave y = 3800.
                    if (this.kind == 3 && (seq == 104 || seq == 216)) {
                        this.actionTimer = 0;
                        if (this.parent != null && this.parent.kind != 12) {
                            this.parent.initY -= this.initY;
                        }
                        this.y -= this.initY;
                        this.initY = 0;
                        computeBounds();
                    }
                    // A kind 8 actor with no waypoint in attrs[13] either wanders or faces a fixed
                    // angle. For attrs[8] of 0, 10, 11, 12 or 14, or for seq 7, seq 2 picks a
                    // random point inside getArea's rectangle. Any other attrs[8] sets the angle
                    // to 90.
                    if (this.kind == 8 && this.attrs[13] == -1) {
                        if (this.attrs[8] == 0 || this.attrs[8] == 10 || this.attrs[8] == 11
                                || this.attrs[8] == 12 || this.attrs[8] == 14 || seq == 7) {
                            if (seq == 2) {
                                // The corners are read as x1, y1, x2, y2 for the two randomRange
                                // calls.
                                int[] corners = getArea();
                                setColor(canvas.randomRange(corners[0], corners[2]),
                                        canvas.randomRange(corners[1], corners[3]), 0);
                                faceTowardsTile(this.colorR, this.colorG);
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
                        // turns made on id 18 are not overwritten.
                        if (this.kind != 3 || (seq != 147 && seq != 148 && seq != 155 && seq != 4)) {
                            faceTowardsTile(this.colorR, this.colorG);
                        }
                        if (seq == 212) {
                            turnAround();
                        }
                        // The arrival step runs on seq 0, or on seq 2 for kind 60.
                        if ((this.kind != 60 && seq == 0)
                                || (this.kind == 60 && seq == 2)) {
                            // tilePos holds the id of the current waypoint entity, where 0 means
                            // the walk has not started.
                            if (this.tilePos > 0) {
                                Entity waypoint = canvas.findEntity(this.tilePos);
                                // The arrival radius is in scaled units: 1536 is 6 whole units.
                                // Kind 60 widens it to 2560, or to 5120 once moveTime exceeds
                                // readData(3).
                                int range = 1536;
                                if (this.kind == 60) {
                                    range = 2560;
                                    if (this.moveTime > readData(3)) {
                                        range = 5120;
                                    }
                                }
                                // Not close enough yet, so it returns without advancing to the
                                // next waypoint.
                                if (!isNear(waypoint.x, waypoint.y, range)) {
                                    return;
                                }
                                // A waypoint's attrs[5] may name a linked entity, and that entity
                                // decides the action on arrival.
                                if (waypoint.attrs[5] != -1) {
                                    Entity linked = canvas.findEntity(waypoint.attrs[5]);
                                    // A kind 12 link with zero initY: if its attrs[5] is 2, the
                                    // actor snaps onto it one unit lower in y and records the link
                                    // id in actionTimer. For any other attrs[5] the action is just
                                    // 103.
                                    if (linked.kind == 12 && linked.initY == 0) {
                                        if (linked.attrs[5] == 2) {
                                            this.x = linked.x;
                                            this.y = linked.y + 1;
                                            // Multiplication binds before the shift, so attrs[5] =
                                            // 2 gives (2 * 20) << 8 = 10240, which is also added
                                            // to the parent's initY; parent must be non-null here.
                                            this.initY = linked.attrs[5] * 20 << 8;
                                            this.parent.initY += this.initY;
                                            computeBounds();
                                            this.actionTimer = linked.id;
                                            this.action = 128;
                                        } else {
                                            this.action = 103;
                                        }
                                    } else if ((linked.kind != 27 || (linked.flags & 131072) == 0)
                                            && (linked.kind != 28 || (linked.flags & 131072) == 0)
                                            && linked.kind != 99) {
                                        // A kind 51 link must be within 1536, or the action
                                        // becomes 0 and the walk stops. Otherwise it becomes the
                                        // parent with action 126, which the id 18 handler for seq
                                        // 126 then answers by moving that parent onto this actor.
                                        if (linked.kind == 51) {
                                            if (!isNear(linked.x, linked.y, 1536)) {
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
                                            if (!isNear(linked.x, linked.y, 32000)) {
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
                            // With tilePos 0 the walk starts at the attrs[srcIndex] waypoint.
                            // Otherwise it follows the current waypoint's attrs[3] to the next
                            // one, and a value that is not positive ends the chain with no new
                            // target.
                            if (this.tilePos == 0) {
                                this.tilePos = this.attrs[srcIndex];
                                Entity next = canvas.findEntity(this.tilePos);
                                setColor(next.x, next.y, next.initY);
                                faceTowardsTile(this.colorR, this.colorG);
                            } else if (this.tilePos > 0) {
                                this.tilePos = canvas.findEntity(this.tilePos).attrs[3];
                            }
                            // The next waypoint's x, y and initY become the new target point for
                            // later steps.
                            if (this.tilePos > 0) {
                                Entity next = canvas.findEntity(this.tilePos);
                                setColor(next.x, next.y, next.initY);
                                return;
                            }
                        }
                    }
                    break;
                }
                case 9:
                    // If the parent has bit 65536 set, it gets updateState(106). Otherwise focus
                    // returns to canvas.player2 and the link is dropped with action 0; parent must
                    // be non-null.
                    if (seq == 102) {
                        if ((this.parent.flags & 65536) != 0) {
                            this.parent.updateState(106);
                            computeBounds();
                            return;
                        }
                        canvas.setFocus(canvas.player2, false, 0);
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
                        canvas.startShake(4);
                        return;
                    }
                    // Passes event 5 to player2 only when player2 is attached to this actor
                    // through its parent.
                    if (seq == 6 && ((Actor) canvas.player2).parent == this) {
                        canvas.player2.handleEvent2(this, 5, 0, 0, 0);
                        return;
                    }
                    break;
                case 12:
                    if (seq == 102) {
                        // Seq 102 and seq 0 switch the sprite between canvas.sprites[11] and
                        // canvas.sprites[6].
                        this.sprite = canvas.sprites[11];
                        return;
                    }
                    if (seq == 0) {
                        this.sprite = canvas.sprites[6];
                        return;
                    }
                    break;
                case 13:
                    // Runs only while actionTimer is 0, which the code sets back to 0 once the
                    // drop ends.
                    if (seq == 101) {
                        if (this.actionTimer != 0) {
                            return;
                        }
                        int oldY = this.y;
                        int x;
                        int y;
                        int width;
                        int ironLance;
                        // Move down until the bottom edge meets solid ground.
                        do {
                            // Each step moves down 2560 (10 units) and rebuilds hitBox. The loop
                            // ends only when scanHorizontalEdges returns non-zero for the bottom
                            // edge.
                            this.y += 2560;
                            computeBounds();
                            // hitBox is read as left, top, right, bottom in scaled units;
                            // ironLance is its height in whole units.
                            x = this.hitBox[0] >> 8;
                            y = this.hitBox[1] >> 8;
                            width = (this.hitBox[2] - this.hitBox[0]) >> 8;
                            ironLance = (this.hitBox[3] - this.hitBox[1]) >> 8;
                        } while (scanHorizontalEdges(this, x, y + ironLance, width) == 0);
                        // Snaps to one unit above the 20-unit grid line at or above the bottom
                        // edge: a bottom edge of 47 gives 40 - 1 = 39, scaled to 9984.
                        int xx = (((y + ironLance) / 20) * 20 - 1) << 8;
                        // Moves y so that hitBox[3] lands on the snapped value while keeping the
                        // offset between y and the bottom edge.
                        this.y = xx + (this.y - this.hitBox[3]);
                        // initY keeps the net change in y since oldY, so the landing depth
                        // survives for later use.
                        this.initY = this.y - oldY;
                        computeBounds();
                        this.actionTimer = 0;
                        return;
                    }
                    if (seq == 102) {
                        // Moves the attrs[5] entity to this y, storing the y difference in its
                        // initY and this actionTimer + tilePos in its actionTimer. A missing
                        // entity falls out of the switch.
                        Actor pickup = (Actor) canvas.findEntity(this.attrs[5]);
                        if (pickup != null) {
                            pickup.initY = this.y - pickup.y;
                            pickup.y = this.y;
                            pickup.actionTimer = this.actionTimer + this.tilePos;
                            pickup.computeBounds();
                            return;
                        }
                        break;
                    }
                    if (seq == 107) {
                        this.sprite = canvas.sprites[11];
                        return;
                    }
                    // Sends event 5 before clearing player2's parent, so the handler still sees
                    // the link.
                    if (seq == -2 && ((Actor) canvas.player2).parent == this) {
                        canvas.player2.angle = 90;
                        canvas.player2.handleEvent2(this, 5, 0, 0, 0);
                        ((Actor) canvas.player2).parent = null;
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
                    // Seq 152 and 153 both copy attrs[8] into angle first. Seq 0 sets actionTimer
                    // to a random value between 5000 and 15000.
                    if (seq == 152) {
                        this.angle = this.attrs[8];
                        canvas.enqueue(1, this.id, 11, 26, 0, this.x >> 8, this.y >> 8);
                        return;
                    }
                    if (seq == 153) {
                        this.angle = this.attrs[8];
                        turnAround();
                        return;
                    }
                    if (seq == 0) {
                        this.actionTimer = canvas.randomRange(5000, 15000);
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
                        setState(this.state + 1);
                        return;
                    }
                    if (seq == 11) {
                        setState(this.state + 1);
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
                        this.sprite = canvas.sprites[11];
                        this.flags &= -3;
                        canvas.startShake(4);
                        return;
                    }
                    if (seq == 0 || seq == 106) {
                        this.sprite = canvas.sprites[5];
                        return;
                    }
                    break;
                case 48:
                    if (seq == 6) {
                        // Releases player2's rider if it is this actor, then spawns a unit from
                        // the parent with flag 262144, copies bit 2048 to it, and zeroes initY.
                        if (canvas.player2.rider == this) {
                            canvas.player2.rider = null;
                            canvas.player2.updateState(0);
                        }
                        Actor ship = createSpawnUnit(this.parent, this.x, this.y, 262144);
                        if ((this.flags & 2048) != 0) {
                            ship.flags |= 2048;
                        }
                        this.initY = 0;
                        return;
                    }
                    if (seq == 182 || seq == 183) {
                        // A tile type outside 0..15 triggers updateState(6); the parent link is
                        // dropped in either case.
                        int tmpTile = canvas.getTileTypeAt(this.x, this.y);
                        if (tmpTile < 0 || tmpTile >= 16) {
                            updateState(6);
                        }
                        this.parent = null;
                        return;
                    }
                    break;
                case 50:
                    if (seq == 3 && this.parent != null) {
                        this.parent.handleEvent2(this, 6, 0, 0, 0);
                        return;
                    }
                    break;
                case 57:
                    if (seq == 6) {
                        // Uses flag 131072 unless the parent is a Pickup other than player2, in
                        // which case it uses 0. The unit spawns 4000 below the unraised y.
                        int flags = 131072;
                        if (this.parent instanceof Pickup && this.parent != canvas.player2) {
                            flags = 0;
                        }
                        Actor spawned = createSpawnUnit(this.parent, this.x, this.y - this.initY + 4000, flags);
                        spawned.setState(34);
                        spawned.flags |= 2048;
                        return;
                    }
                    break;
                case 62:
                    if (seq == 241 && this.attrs[5] == 0) {
                        // Spawns a kind 57 entity 4800 out along the angle and 2560 higher,
                        // sharing this angle and parent.
                        Actor skullExp = canvas.createEntity(57, 36, offsetX(4800), offsetY(4800) - 2560);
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
                        // clears bit 8. Variant 0 then copies tilePos into bit 1 (zero clears it),
                        // and variant 2 does the reverse, turning bit 1 into tilePos 180 or 0.
                        // Every other variant, including 3, sets tilePos to 270.
                        if (this.attrs[10] == 3) {
                            setState(this.attrs[3] + 1);
                        } else if (this.attrs[10] != 4) {
                            this.flags &= -9;
                        }
                        if (this.attrs[10] == 0) {
                            if (this.tilePos == 0) {
                                this.flags &= -2;
                            } else {
                                this.flags |= 1;
                            }
                        } else if (this.attrs[10] == 2) {
                            if ((this.flags & 1) != 0) {
                                this.tilePos = 180;
                            } else {
                                this.tilePos = 0;
                            }
                        } else {
                            this.tilePos = 270;
                        }
                        return;
                    }
                    break;
                case 77:
                    if (seq == 323) {
                        this.tilePos = 0;
                        return;
                    }
                    break;
                case 79:
                    if (seq == 202) {
                        // Animation 85 is what id 3 gives kind 79 when attrs[3] is non-zero, and
                        // it selects variant 4 here.
                        int variant = 3;
                        if (this.animation == 85) {
                            variant = 4;
                        }
                        canvas.enqueue(1, this.id, 30, variant, 0, this.x >> 8, this.y >> 8);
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
                        canvas.enqueue(1, -1, 11, 41, 0, this.x >> 8, this.y >> 8);
                        if (this.attrs[4] != -1) {
                            canvas.findEntity(this.attrs[4]).setActive(true);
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
                        this.sprite = canvas.sprites[11];
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Id 3 sets up the actor. The first switch picks visuals and counters, and the second
        // makes links and start states.
        if (id == 3) {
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
                    this.nextEvent = this.attrs[9];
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
                    this.nextEvent = 10;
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
                    this.nextEvent = 4;
                    break;
                case 28:
                    // A nextEvent taken from attrs[6] gives animation 71. Otherwise attrs[5] of 1
                    // to 3 gives 70, and 4 to 6 give 72, 73 or 74, with bit 1 choosing angle 180
                    // or 0 and a move to state 1.
                    this.animation = 69;
                    this.nextEvent = this.attrs[6];
                    if (this.nextEvent != -1) {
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
                    this.nextEvent = 12;
                    break;
                case 35:
                    this.animation = 57;
                    break;
                case 37:
                    this.animation = 91;
                    // Picks a random value from 0 to one less than the sprite's sequenceLength for
                    // the current state, so sprite must be non-null.
                    this.sequenceLength = canvas.randomRange(0, this.sprite.sequenceLength(this.state) - 1);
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
                    this.sequenceLength = canvas.randomRange(0, this.sprite.sequenceLength(this.state) - 1);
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
                    this.nextEvent = 5;
                    this.animation = 95;
                    break;
                case 55:
                    this.animation = 116;
                    break;
                case 57:
                    // The animation depends only on whether canvas.currentLevel2 is 24.
                    if (canvas.currentLevel2 == 24) {
                        this.animation = 65;
                    } else {
                        this.animation = 64;
                    }
                    break;
                case 60: {
                    this.animation = 100;
                    this.flags |= 1024;
                    this.flags |= 4096;
                    // Runs the id 10 handler with seq 0. For kind 60 that only faces the
                    // colorR/colorG point, since its arrival step needs seq 2.
                    handleEvent(this, 10, 0, 0, 0);
                    if (this.attrs[8] == 1) {
                        this.animation = 101;
                    }
                    // With no attrs[4] entity the animation is 103 or 102, depending on attrs[8];
                    // a link whose attrs[5] is 1 gives 104.
                    Actor link = (Actor) canvas.findEntity(this.attrs[4]);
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
                    Entity leader = canvas.findEntity(this.attrs[4]);
                    // When attrs[4] names a kind 60 entity, y and initY are shifted by 20.
                    if (leader != null && leader.kind == 60) {
                        this.y += 20;
                        this.initY = 20;
                    }
                    break;
                }
                case 62: {
                    this.animation = 107;
                    Actor p = (Actor) canvas.findEntity(this.attrs[4]);
                    // The parent is only replaced when the attrs[4] lookup finds an entity.
                    if (p != null) {
                        this.parent = p;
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
                    this.sequenceLength = canvas.randomRange(0, this.sprite.sequenceLength(this.state) - 1);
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
                    this.nextEvent = this.attrs[7];
                    this.mode = 322;
                    canvas.extraData[68] = 0;
                    // The recipe row is chosen by canvas.flags[14].
                    int[] recipe = canvas.tileRecipes[canvas.flags[14]];
                    // Collect up to three entities of kind 75 to place the recipe's pickups on.
                    Entity[] effects = new Entity[3];
                    // The loop stops at three matches, which keeps the index inside the three-slot
                    // array.
                    int found = 0;
                    for (int j = 0; j < canvas.entities.length; j++) {
                        Entity entity = canvas.entities[j];
                        if (entity.kind == 75) {
                            effects[found++] = entity;
                        }
                        if (found == 3) {
                            break;
                        }
                    }
                    int selectedCombat = 0;
                    // Each recipe id that resolves to a Pickup is placed on the next kind 75
                    // entity in turn, and its id is stored in that entity's attrs[3]. The recipe
                    // must hold no more Pickups than kind 75 entities were found.
                    for (int k = 0; k < recipe.length; k++) {
                        Entity e = canvas.findEntity(recipe[k]);
                        if (e instanceof Pickup) {
                            Pickup lg = (Pickup) e;
                            lg.place(effects[selectedCombat].x >> 8, effects[selectedCombat].y >> 8, 40, 107, 320, 332);
                            effects[selectedCombat].attrs[3] = (short) lg.id;
                            selectedCombat++;
                            lg.updateState(0);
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
                    this.sequenceLength = canvas.randomRange(0, this.sprite.sequenceLength(this.attrs[3]) - 1);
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
                    this.colorR = this.x;
                    this.colorG = this.y;
                    break;
                default:
                    break;
            }
            // Runs after the first switch for the same kind.
            switch (this.kind) {
                case 3:
                case 8:
                case 60: {
                    // Uses the same attrs slot as the id 10 waypoint walk and faces the first
                    // waypoint if it exists.
                    int srcIndex = 13;
                    if (this.kind == 3) {
                        srcIndex = 4;
                    } else if (this.kind == 60) {
                        srcIndex = 5;
                    }
                    Entity linked = canvas.findEntity(this.attrs[srcIndex]);
                    if (linked != null) {
                        faceTowardsTile(linked.x, linked.y);
                        return;
                    }
                    break;
                }
                case 9:
                    // In state 1, creates a kind 35 entity 32000 below with angle 270. Its
                    // actionTimer is set to its own y minus attrs[5] scaled by 256, and the two
                    // are cross-linked through parent. Any other state goes to updateState(103).
                    if (this.state == 1) {
                        Actor weatherEffect = canvas.createEntity(35, 5, this.x, this.y);
                        weatherEffect.y += 32000;
                        weatherEffect.angle = 270;
                        weatherEffect.flags |= 2;
                        weatherEffect.animation = 58;
                        weatherEffect.actionTimer = weatherEffect.y - (this.attrs[5] << 8);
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
                        this.tilePos = this.attrs[4] * 20 << 8;
                    }
                    break;
                case 12: {
                    // tilePos comes from attrs[5] in the same way. The attrs[4] actor, if present,
                    // gets bit 32 like this one, its initY becomes this initY + tilePos, and its y
                    // becomes this y + 20.
                    this.tilePos = this.attrs[5] * 20 << 8;
                    Actor a1 = (Actor) canvas.findEntity(this.attrs[4]);
                    if (a1 != null) {
                        this.flags |= 32;
                        a1.flags |= 32;
                        a1.initY = this.initY + this.tilePos;
                        a1.y = this.y + 20;
                        return;
                    }
                    break;
                }
                case 13:
                    // tilePos starts from attrs[6], and the attrs[7] cases 5 and 6 then overwrite
                    // it. The id 10 seq 102 handler later adds this tilePos into a pickup's
                    // actionTimer.
                    this.angle = 90;
                    this.tilePos = this.attrs[6] * 20 << 8;
                    if (this.attrs[7] == 5) {
                        this.tilePos = 4;
                        this.actionTimer = 0;
                        updateState(108);
                        return;
                    }
                    if (this.attrs[7] == 6) {
                        updateState(112);
                        this.tilePos = 20;
                        return;
                    }
                    if (this.attrs[7] == 4) {
                        updateState(102);
                        return;
                    }
                    // With no attrs[4] entity, attrs[3] picks the state: 104 for 2 or 4, 102 for 3
                    // or 5, and otherwise 103 with bit 1024 and tilePos 4.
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
                            this.tilePos = 4;
                            updateState(103);
                            return;
                        }
                    }
                    break;
                case 26:
                    updateState(0);
                    return;
                case 35:
                    // Without attrs only bit 16 is cleared. With attrs[5] = 0, actionTimer becomes
                    // attrs[1] scaled by 256, and y starts 32000 above that value.
                    if (this.attrs == null) {
                        this.flags &= -17;
                        return;
                    }
                    if (this.attrs[5] == 0) {
                        this.angle = 90;
                        this.actionTimer = this.attrs[1] << 8;
                        this.y = this.actionTimer - 32000;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
