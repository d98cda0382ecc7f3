/**
 * Gives an entity its actor state and one event handler, handleEvent2, which reacts to events that
 * another entity sends. The handler first runs steps shared by every kind: a script trigger on
 * subtype 1, damage scaling on subtype 0 and a frame stamp on subtype 6. It then branches on this
 * actor's kind and the event subtype. Branches change state through updateState, reach other
 * entities by ids stored in attrs through canvas.findEntity or canvas.activateEntity, and often
 * forward a new event to them, so one call can cascade through several actors. Fields such as
 * counter, delay, slot and parent mean different things per kind, and the static cachedIndex and
 * label are shared by all actors.
 */
public class Actor extends Entity
{

    /**
     * Facing in degrees, -1 until set; branches that add 180 take % 360 to keep it within 0 to
     * 359.
     */
    int angle = -1;

    int action;

    int frameMark;

    int frameDelay;

    /**
     * Linked actor whose meaning depends on kind: a spawned helper for kind 51, the current owner
     * for kinds 20 and 57, a found entity for kinds 3, 4 and 8 on subtype 22. When player2's
     * parent points at this actor, player2 is attached to it, and several branches undo that
     * before changing state.
     */
    Actor parent;

    /** Frame of the last counted hit, used to space out repeated hits. */
    private static int cachedIndex;

    /**
     * Per-kind counter or flag: the step count for kind 69, the correct-event count for kind 72,
     * and set to 1 by kind 12 on some events.
     */
    int delay;

    /**
     * For kinds 3, 4 and 8 this holds the remaining hit points, which counted hits reduce; kind 8
     * flavor 10 reuses it for a packed position and kind 72 for the id of the last counted sender.
     */
    int counter;

    /**
     * Script block id passed to canvas.executeBlock; -1 means none, and kinds 8 and 28 test for
     * that before running or arming.
     */
    int linkId = -1;

    public static short bounds[];

    int animation = -1;

    private static byte[][] flagTable = {{0}, {1}};

    int[] area;

    static short mapData[][];

    /**
     * Shared by all actors; when it is non-null, damage popups enqueue its registered name instead
     * of the negative damage number.
     */
    static String label;

    private static boolean enabled;

    /**
     * Reacts to one event. entity is the sender and may be null for some subtype 4 events, which
     * kinds 12, 13 and 48 test for. For subtype 0, damage is the hit value, and for subtype 22 it
     * carries an entity id. Every branch ends either by returning early or by falling out of the
     * kind chain.
     */
    public void handleEvent2(Entity entity, int subtype, int eventX, int eventY, int damage)
    {
        // Actors in state -2 ignore every event.
        if (action == -2)
            return;

        // Kind 8 is excluded because its own subtype 1 branch runs the script with extra checks.
        // The checkpoint is set before the block runs and cleared when executeBlock returns false,
        // so a failed block leaves no checkpoint behind.
        if (subtype == 1 && kind != 8)
        {
            canvas.checkpoint = this;
            if (!canvas.executeBlock(linkId, 1, this))
                canvas.checkpoint = null;
        }

        Actor entity1 = null;
        if (entity instanceof Actor)
            entity1 = (Actor) entity;
        int incomingDamage = 0;
        // Subtype 0 is a hit, and a zero hit is dropped before any kind sees it. incomingDamage
        // keeps the raw value because computeDamage rewrites damage while kind 13 still tests the
        // raw 0x40000 bit. The sender of a hit must be an Actor for this cast.
        if (subtype == 0)
        {
            if (damage == 0)
                return;
            incomingDamage = damage;
            damage = computeDamage((Actor) entity, damage);
        }
        if (subtype == 6)
        {
            // Every kind records the frame at which subtype 6 arrived.
            frameMark = canvas.animFrame;
        }

        if (kind == 12)
        {
            if (subtype == 0)
            {
                // Reached when the hitter is neither kind 1 nor kind 300, or when this actor is
                // already in state 102; such hits end it only when delay is non-zero. The else
                // branch handles hits from kinds 1 and 300.
                if (entity.kind != 1 && entity.kind != 300 || action == 102)
                {
                    // States 102 and -2 are excluded so that a later hit neither restarts 102 nor
                    // replays track 9. Player2 is detached first so it does not stay attached to
                    // an actor that is changing state.
                    if (delay != 0 && action != 102 && action != -2)
                    {
                        Entity entity2 = canvas.player2;
                        if (((Actor) entity2).parent == this)
                            ((Actor) entity2).parent = null;
                        updateState(102);
                        canvas.setNextTrack(9);
                        return;
                    }
                }
                else
                {
                    Actor monster = (Actor) canvas.findEntity(attrs[4]);
                    // this.subtype is the actor's own field, which the subtype parameter shadows.
                    // For own subtypes outside 1, 4, 5, 6 and 7, the hit also wakes the entity
                    // named by attrs[4] if it is idle in state 0, and hands it this actor's
                    // elevation as its delay.
                    if (this.subtype != 1 && this.subtype != 4 && this.subtype != 5 &&
                            this.subtype != 7 && this.subtype != 6)
                    {
                        if (monster != null && monster.action == 0)
                        {
                            monster.delay = elevation;
                            monster.angle = 90;
                            // Clears bit 0x20; the mask 0xffffffdf keeps every other bit.
                            monster.bits &= 0xffffffdf;
                            monster.updateState(101);
                        }
                        updateState(102);
                        canvas.setNextTrack(9);
                        return;
                    }
                    // Actors with the listed own subtypes fall to state 102 only while player2 is
                    // in state 153 or 154.
                    if (canvas.player2.action == 154 ||
                            canvas.player2.action == 153)
                    {
                        updateState(102);
                        canvas.setNextTrack(9);
                        return;
                    }
                }
            }
            else if (subtype == 4)
            {
                // On tile type 21 the actor shifts by offsetX(3072), turns to 90 degrees and
                // enters 103. If player2 was attached, it is first returned to state 0 and
                // detached.
                if (canvas.getTileTypeAt(x, y) == 21)
                {
                    x = offsetX(3072);
                    angle = 90;
                    Entity entity2 = canvas.player2;
                    if (((Actor) entity2).parent == this)
                    {
                        canvas.player2.updateState(0);
                        ((Actor) entity2).parent = null;
                    }
                    updateState(103);
                    return;
                }
                // A second subtype 4 while in state 103 moves the actor on to 104.
                if (action == 103)
                {
                    updateState(104);
                    return;
                }
                // With attrs[6] equal to 2 and a null sender carrying 31, the tiles under pos are
                // filled with 31, and a band from pos[1] - 15360 up to pos[1] is filled with the
                // current tile type plus attrs[5], cast to byte. For example, tile 3 and attrs[5]
                // of 2 give a flag of 5.
                if (attrs[6] == 2 && entity == null && damage == 31)
                {
                    int tile = canvas.getTileTypeAt(x, y);
                    byte flag = (byte) (tile + attrs[5]);
                    canvas.fillTileRect(pos, (byte) 31);
                    canvas.fillTileRect(pos[0], pos[1] - 15360, pos[2]
                            , pos[1], flag);
                    setVisible(true);
                    if (((Actor) canvas.player2).parent == this)
                    {
                        ((Actor) canvas.player2).parent = null;
                        return;
                    }
                }
                else if (entity == null)
                {
                    // Any other subtype 4 with a null sender ends in state 104.
                    updateState(104);
                    return;
                }
            }
            else if (subtype == 9)
            {
                // Subtype 9 from kind 22 ends this actor in state 102 unless it is already in 102
                // or 6. From any other sender it only sets delay to 1, which arms the delay test
                // in the subtype 0 path above. entity must be non-null here.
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

                Entity entity2 = canvas.player2;
                if (((Actor) entity2).parent == this)
                    ((Actor) entity2).parent = null;

                updateState(102);
                return;
            }
            else if (subtype == 0x16)
            {
                // Subtype 0x16 likewise only arms delay.
                delay = 1;
                return;
            }
        }
        else if (kind == 105)
        {
            if (subtype == 0)
            {
                updateState(12);
                return;
            }
        }
        else if (kind == 13)
        {
            // Kind 13, subtype 4 with no sender: a carried value of 30 forces state 107. Otherwise
            // state 104 moves to 105 and state 109 moves to 110, each with a shake.
            if (subtype == 4)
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
                        canvas.startShake(4);
                        return;
                    }
                    if (action == 109)
                    {
                        updateState(110);
                        canvas.startShake(4);
                        return;
                    }
                }
                else if (entity instanceof Pickup)
                {
                    // In these states the actor crushes a pickup: the pickup gets a subtype 0 hit
                    // of 65535 and loses bit 0x10, and this actor requests its current state
                    // again.
                    if (action == 1 || action == 104 || action == 105 || action == 109 || action == 110)
                    {
                        entity.handleEvent2(this, 0, 0, 0, 65535);
                        entity.bits &= ~0x10;
                        updateState(action);
                        canvas.setNextTrack(7);
                        return;
                    }
                }
                else if (entity.kind == 12)
                {
                    // The kind 12 sender is sent to 102; entity1 is the same object, cast to Actor
                    // at the top of the method.
                    entity1.updateState(102);
                    updateState(action);
                    canvas.startShake(4);
                    return;
                }
            }
            else if (subtype == 6)
            {
                // Shift binds looser than minus, so the threshold is (floorLevel - 75) << 8; with
                // floorLevel 200 that is 125 << 8 = 32000. Only actors with attrs[7] of 5, y below
                // that value and an unblocked area snap to it and enter 109, and computeBounds
                // refreshes the box after the move.
                if (attrs[7] == 5 && y < canvas.floorLevel - 75 << 8 && !canvas.isAreaBlocked(this.pos))
                {
                    y = canvas.floorLevel - 75 << 8;
                    updateState(109);
                    computeBounds();
                    return;
                }
            }
            else if (subtype == 0)
            {
                // A hit from an actor that player2 carries, while player2 is in state 153 or 154,
                // sends this actor to 107.
                if (((Actor) entity).parent == canvas.player2 &&
                        (canvas.player2.action == 154 || canvas.player2.action == 153))
                {
                    updateState(107);
                    return;
                }
                // Bit 0x20000000 makes this happen once. The first raw hit with 0x40000 set
                // activates attrs[5], and later hits skip on to the next checks.
                if ((bits & 0x20000000) == 0 && (incomingDamage & 0x40000) != 0)
                {
                    bits |= 0x20000000;
                    canvas.activateEntity(attrs[5]);
                    return;
                }
                // damage here is the value after computeDamage. A value of 30 or 65535 from a kind
                // 32 sender sets bit 0x800 and ends in 107.
                if ((damage == 30 || damage == 65535) && entity.kind == 32)
                {
                    bits |= 0x800;
                    updateState(107);
                    return;
                }
            }
            else if (subtype == 27)
            {
                // Subtype 27 copies the sender's facing; frameDelay 960 is the same value that
                // kind 63 sets.
                angle = ((Actor) entity).angle;
                frameDelay = 960;
                return;
            }
        }
        else if (kind == 63)
        {
            if (subtype == 27)
            {
                // Kind 63 faces opposite to the sender: 270 becomes 450 % 360 = 90, and 0 becomes
                // 180. The event then passes to attrs[4] with this actor as sender, so a kind 13
                // target copies the reversed angle.
                angle = ((Actor) entity).angle + 180;
                angle %= 360;
                frameDelay = 960;
                Entity linked;
                if ((linked = canvas.findEntity(attrs[4])) != null)
                {
                    linked.handleEvent2(this, 27, 0, 0, 0);
                    return;
                }
            }
        }
        else if (kind == 62)
        {
            if (subtype == 8)
            {
                // Kind 62 on subtype 8 removes its linked actor and clears both the link and
                // delay.
                canvas.removeEntity(parent);
                parent = null;
                delay = 0;
                return;
            }
        }
        else if (kind == 51)
        {
            if (subtype == 6)
            {
                // Kind 51 spawns its helper at most once, while parent is null, and sets bits
                // 0x3000 on it before setState(1).
                if (parent == null)
                {
                    parent = canvas.createEntity(24, 13, x, y);
                    parent.bits |= 0x3000;
                    parent.setState(1);
                    return;
                }
            }
            else if (subtype == 7)
            {
                // parent must already hold the helper from subtype 6; it is made visible and then
                // removed.
                parent.setVisible(true);
                canvas.removeEntity(parent);
                parent = null;
                return;
            }
        }
        else if (kind == 48)
        {
            if (subtype == 4)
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
                            elevation = 0;
                            computeBounds();
                            updateState(182);
                            canvas.activateEntity(entity.attrs[5]);
                        }
                        else
                        {
                            if (entity.kind == 9 && sibling.attrs == 5)
                            {
                                Actor infinity = canvas.createEntity(0x23, 5,
                                        entity.x,
                                        entity.y + 0x5400);
                                Actor patron = (Actor) entity;
                                patron.parent = infinity;
                                // The spawned actor's delay is the patron's y minus attrs[5]
                                // shifted left by 8; for example, y 20480 and attrs[5] 40 give
                                // 20480 - 10240 = 10240.
                                int g = patron.y - (patron.attrs[5] << 8);
                                infinity.delay = g;
                                infinity.angle = 270;
                                // Sets bits 0x02 and 0x800 and clears bit 0x10 on the spawned
                                // actor, then links it and the patron to each other through
                                // parent.
                                infinity.bits |= 0x02;
                                infinity.bits |= 0x800;
                                infinity.bits &= 0xffffffef;
                                int count = 58;
                                infinity.animation = count;
                                infinity.parent = patron;
                                if (patron.attrs[4] == 0)
                                {
                                    ((Actor) canvas.player2).parent = patron;
                                }
                                patron.updateState(104);
                                canvas.setActiveTarget(infinity, true, 0);
                                setVisible(true);

                            }
                            else
                            {
                                // At 90 or 270 degrees the actor lines up on the sender's y and
                                // drops its elevation; at other angles it lines up on x only.
                                // State 6 follows either way.
                                if (angle == 90 || angle == 270)
                                {
                                    y = entity.y;
                                    elevation = 0;
                                }
                                else
                                {
                                    x = entity.x;
                                }
                                if (entity.kind == 13)
                                {
                                    bits |= 0x800;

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
                    elevation = 0;
                }
            }
            else if (subtype == 6)
            {
                // Clears bit 8 with the mask 0xfffffff7; kinds 22, 28 and 69 and kind 8 flavor 9
                // use the same mask on subtype 6.
                bits &= 0xfffffff7;
            }
        }
        else if (kind == 9)
        {
            if (subtype != 1)
                return;
            // Kind 9 reacts only from idle: it enters state 101, then hands its parent to
            // setActiveTarget.
            if (action == 0)
            {
                updateState(101);
                canvas.setActiveTarget(parent, false, 0x18);
            }
        }
        else if (kind == 35)
        {
            // Kind 35 goes to 104 only on subtype 6 with the top bit 0x80000000 set.
            if (subtype != 6 || (bits & 0x80000000) == 0)
                return;
            updateState(104);
        }
        else if (kind == 17)
        {
            if (subtype != 0)
                return;
            // Hits carrying 0x20000 are ignored; the kind 20/57 branch below sets that bit in
            // several of the hit values it builds.
            if ((damage & 0x20000) != 0)
                return;
            Actor workingTarget = (Actor) canvas.findEntity(attrs[4]);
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
            if (subtype == 0)
            {
                // Only attrs[4] of 0, or of 7 from chapter 2 on, reaches the stepped path below;
                // every other value returns here after the attrs[4] 3 case.
                if (attrs[4] != 0 && (attrs[4] != 7 || scene.chapter < 2))
                {
                    // Value 3 is tripped only by a kind 300 hit without bit 0x20000 while idle,
                    // which makes the same change as subtype 1 below and passes subtype 1 on to
                    // attrs[5].
                    if (attrs[4] == 3 && entity.kind == 300 && (damage & 0x20000) == 0 && action == 0)
                    {
                        updateState(9);
                        Entity entity2;
                        if ((entity2 = canvas.findEntity(attrs[5])) != null)
                        {
                            entity2.handleEvent2(this, 1, 0, 0, 0);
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
                    canvas.enqueue(1, id, 0xa, 0xa, 0,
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
                canvas.enqueue(1, id, 0xa, 0xa, 0,
                        (x >> 8), y >> 8);
                // The test follows updateState, so it sees the state just requested. On 0x6d,
                // track 16 plays and attrs[5] is activated and sent subtype 9 with this position.
                if (action == 0x6d)
                {
                    canvas.setNextTrack(16);
                    Entity vendor = canvas.activateEntity(attrs[5]);
                    if (vendor != null)
                    {
                        vendor.handleEvent2(this, 9, x, y, 0);
                    }
                }
                return;
            }

            if (subtype == 1)
            {
                if (attrs[4] != 3 || action != 0)
                {
                    return;
                }
                updateState(9);

                Entity entity2;
                if ((entity2 = canvas.findEntity(attrs[5])) != null)
                {
                    entity2.handleEvent2(this, 1, 0, 0, 0);
                }

                return;
            }

            if (subtype == 6)
            {
                // Only attrs[4] values 4 to 6 clear bit 8; kind 72 collects these same actors.
                if (attrs[4] >= 4 && attrs[4] <= 6)
                    bits &= 0xfffffff7;
            }
        }
        else if (kind == 69)
        {
            if (subtype == 1)
            {
                // attrs[8] of 0 is the ordered mode: attrs[4] to attrs[7] name the sources in the
                // order they must fire. slot records the first sender and delay counts accepted
                // events.
                if (attrs[8] == 0)
                {
                    if (slot == 0)
                        slot = entity.id;
                    if (delay > 0)
                    {
                        // After the first event, the first sender must be attrs[4] and the current
                        // one attrs[4 + delay]. Otherwise every non-idle source goes to state 11
                        // and slot and delay reset, with delay reaching 0 after the increment
                        // below. For example, with ids A, B, C and D, the events A then C fail at
                        // delay 1 because C is not attrs[5].
                        if (slot != attrs[4] || entity.id != attrs[4 + delay])
                        {
                            for (int i = 0; i < 4; i++)
                            {
                                Actor myParent2 = (Actor) canvas.findEntity(attrs[i + 4]);
                                if (myParent2 != null && myParent2.action != 0)
                                    myParent2.updateState(11);
                            }
                            slot = 0;
                            delay = -1;
                        }
                    }
                    if (delay > 0)
                    {
                        // Counts the sources that exist. With all four present, the goal attrs[3]
                        // fires when delay is 3, that is, on the fourth correct event of A, B, C,
                        // D.
                        int solvedMirrorCount = 0;
                        for (int i = 0; i < 4; i++)
                        {
                            Actor myParent2 = (Actor) canvas.findEntity(attrs[i + 4]);
                            if (myParent2 == null)
                                continue;
                            solvedMirrorCount++;
                        }
                        if (delay == solvedMirrorCount - 1)
                            canvas.activateEntity(attrs[3]);
                    }
                    delay++;
                    return;
                }
                // Other modes fire when every one of the four sources is in state 9 or 0x6f. A
                // source that cannot be found also counts, so four missing sources also pass. The
                // sources are then moved to state 10 and attrs[3] is activated.
                int myParent = 0;
                for (int i = 0; i < 4; i++)
                {
                    Actor myParent2 = (Actor) canvas.findEntity(attrs[i + 4]);
                    if (myParent2 != null && myParent2.action != 9 && myParent2.action != 0x6f)
                        continue;
                    myParent++;
                }
                if (myParent == 4)
                {
                    for (int i = 0; i < 4; i++)
                    {
                        Actor myParent2 = (Actor) canvas.findEntity(attrs[i + 4]);
                        if (myParent2 != null)
                            myParent2.updateState(10);
                    }
                    canvas.activateEntity(attrs[3]);
                }
            }
            else if (subtype == 6)
            {
                bits &= 0xfffffff7;
            }
        }
        else if (kind == 72)
        {
            // Kind 72 counts subtype 9 events. counter holds the id of the last counted sender, so
            // repeats from that sender are ignored. slot is the expected carried value, cycling 0,
            // 1, 2, 0; for example 2 + 1 = 3 and 3 % 3 = 0.
            if (subtype == 9 && entity.id != counter)
            {
                if ((entity != this) && ((Actor) entity).action != 113)
                {
                    // A correct event needs the expected value and a sender in state 112, and each
                    // one raises delay. When delay reaches attrs[5], attrs[6] is activated and
                    // every kind 22 actor with attrs[4] of 4 to 6 inside this actor's area is set
                    // to -2.
                    if (damage == slot && ((Actor) entity).action == 112)
                    {
                        slot++;
                        slot %= 3;
                        delay++;
                        counter = entity.id;
                        if (delay == attrs[5])
                        {
                            canvas.activateEntity(attrs[6]);
                            for (int i = 0; i < canvas.effectList.size(); i++)
                            {
                                Entity other = (Entity) canvas.effectList.elementAt(i);
                                if (other.kind != 22 || other.attrs[4] < 4 || other.attrs[4] > 6 || !overlaps(other.x, other.y))
                                    continue;
                                ((Actor) other).updateState(-2);
                            }
                        }
                    }
                    else
                    {
                        // A wrong value resets slot and counter and sends the sender to 113; delay
                        // keeps its count.
                        slot = 0;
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
                        slot = 0;
                        delay = 0;
                        counter = 0;
                        for (int j = 0; j < canvas.effectList.size(); j++)
                        {
                            Entity other = (Entity) canvas.effectList.elementAt(j);
                            if (other.kind != 22 || other.attrs[4] < 4 || other.attrs[4] > 6 || !overlaps(other.x, other.y))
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
            if (subtype == 0)
            {
                updateState(6);
            }
        }
        else if (kind == 55)
        {
            if (subtype == 0)
            {
                updateState(6);
            }
        }
        else if (kind == 28)
        {
            // Kind 28 ignores subtype 9.
            if (subtype == 9)
                return;
            if (subtype == 4)
            {
                // frameDelay is refreshed from readData(3) on every subtype 4.
                frameDelay = readData(3);
                if (attrs[5] == 4 || attrs[5] == 5 || attrs[5] == 6)
                {
                    if (entity != null)
                    {
                        if (attrs[5] == 5 || attrs[5] == 6)
                        {
                            // attrs[5] of 5 or 6 checks collisions with the mask 0xffff. When the
                            // sender is kind 28 or 12, this actor and its partner attrs[7] both go
                            // to the same state: 271, or 0 when the sender is kind 12. A kind 12
                            // sender is also sent to 104 after player2 is released from it.
                            collideWithOthers(0xffff, 2L);
                            if (entity.kind == 28 || entity.kind == 12)
                            {
                                canvas.startShake(4);
                                int newState = 271;
                                if (entity.kind == 12)
                                {
                                    newState = 0;
                                    Actor creatureEntity = (Actor) entity;
                                    if (((Actor) canvas.player2).parent == creatureEntity)
                                    {
                                        ((Actor) canvas.player2).parent = null;
                                        canvas.player2.updateState(0);
                                    }
                                    creatureEntity.updateState(104);
                                }
                                updateState(newState);
                                Actor entity2 = (Actor) canvas.findEntity(attrs[7]);
                                if (entity2 != null)
                                {
                                    entity2.updateState(newState);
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
            else if (subtype == 7 || subtype == 8)
            {
                // Subtype 7 or 8 sets bit 8 and subtype 6 clears it, except when attrs[5] is 1.
                if (attrs[5] != 1)
                    bits |= 8;
            }
            else if (subtype == 6)
            {
                if (attrs[5] != 1)
                    bits &= 0xfffffff7;
            }
            else if (subtype == 1)
            {
                // Subtype 1 arms an idle actor with no script into state 9, unless attrs[5] is 3.
                if (linkId == -1 && action == 0 && attrs[5] != 3)
                    updateState(9);
            }
            else if (subtype == 0)
            {
                // entity.subtype is the sender's own field. A sender with subtype 28 to 48,
                // carried by player2 while player2 is in 153 or 154, removes this actor with an
                // effect.
                if (entity.subtype >= 28 && entity.subtype <= 48 &&
                            ((Actor) entity).parent == canvas.player2 &&
                            (canvas.player2.action == 154 || canvas.player2.action == 153))
                {
                    canvas.enqueue(1, id, 11, 10, 0, x >> 8, y >> 8);
                    updateState(-2);
                }
            }
        }
        else if (kind == 8)
        {

            // flavor selects the kind 8 behaviour in every subtype below.
            short flavor = attrs[8];
            if (subtype == 1)
            {
                if (linkId >= 0)
                {

                    // Flavors 10 to 12 run the block with the checkpoint set and no other state
                    // handling.
                    if (flavor == 10 || flavor == 11 || flavor == 12)
                    {
                        canvas.checkpoint = this;
                        canvas.executeBlock(linkId, 1, this);
                    }
                    else
                    {
                        // Other flavors face the sender and remember this actor's and player2's
                        // states, so after the block only the states the block left unchanged are
                        // adjusted. Success moves this actor to 7. Failure returns it to 0, except
                        // for flavor 18, and returns player2 to 0.
                        faceTowardPoint(entity.x, entity.y);
                        int act = action;
                        int act2 = canvas.player2.action;
                        if (canvas.executeBlock(linkId, 1, this))
                        {
                            if (action == act)
                                updateState(7);
                            canvas.checkpoint = this;
                        }
                        else
                        {
                            if (flavor != 18 && action == act)
                                updateState(0);
                            if (canvas.player2.action == act2)
                                canvas.player2.updateState(0);
                            canvas.checkpoint = null;
                        }
                    }
                }
                else
                {
                    // Without a block, player2 is returned to state 0.
                    canvas.checkpoint = null;
                    canvas.player2.updateState(0);
                }

                // Flavor 8 with attrs[13] set is reset after the trigger: state 0, with animation
                // and slot at -1.
                if (flavor == 8 && attrs[13] != -1)
                {
                    updateState(0);
                    animation = -1;
                    slot = -1;
                    return;
                }

            }
            else if (subtype == 7)
            {
                // Flavors 13 to 15 share Pickup.busy: subtype 6 stores this actor there and
                // subtype 7 clears it.
                if (flavor == 13 || flavor == 14 || flavor == 15)
                {
                    Pickup.busy = null;
                    return;
                }

            }
            else if (subtype == 6)
            {
                if (flavor == 13 || flavor == 14 || flavor == 15)
                    Pickup.busy = this;
                if (flavor == 9)
                    bits &= 0xfffffff7;

                // Subtypes 6 and 0x10 run the block with the argument 0x101 instead of 1.
                canvas.executeBlock(linkId, 0x101, this);
                return;

            }
            else if (subtype == 0x10)
            {
                canvas.executeBlock(linkId, 0x101, this);
                return;
            }

            else if (subtype == 0x16)
            {
                // For subtype 0x16, damage carries an entity id, and flavor 15 takes that entity
                // as parent and enters 126. Other flavors reset when attrs[13] is set, or else
                // replay subtype 1 as if player2 had sent it.
                if (flavor == 15)
                {
                    this.parent = (Actor) canvas.findEntity(damage);
                    updateState(126);
                }
                else
                {
                    if (attrs[13] != -1)
                    {
                        updateState(0);
                        animation = -1;
                        slot = -1;
                    }
                    else
                    {
                        handleEvent2(canvas.player2, 1, 0, 0, 0);
                    }
                }
                return;

            }
            else if (subtype == 4)
            {

                if (flavor == 10)
                {
                    if (entity != null && entity.kind == 1)
                    {
                        // Flavor 10 packs the position as (x >> 8) << 16 plus (y >> 8); x 5120 and
                        // y 2560 give 20 * 65536 + 10 = 1310730. A kind 1 contact at the same
                        // packed position as the last one sets player2 to 111, triggers the script
                        // and enters 211. A contact elsewhere stores the new position and enters
                        // 212.
                        int oldCounter = counter;
                        counter = (x >> 8 << 16) + (y >> 8);
                        if (oldCounter == counter)
                        {
                            canvas.player2.updateState(111);
                            handleEvent2(canvas.player2, 1, 0, 0, 0);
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
                    canvas.player2.updateState(111);
                    handleEvent2(canvas.player2, 1, 0, 0, 0);
                    return;
                }

                // Any other subtype 4 returns state 2 to 0.
                if (action == 2)
                {
                    updateState(0);
                }
            }
            else if (subtype == 0)
            {
                // A kind 0x36 hit clears the shared cooldown and zeroes the hit points, so the
                // counted hit below brings counter to 0 or less whenever damage is not negative.
                if (entity.kind == 0x36)
                {
                    cachedIndex = -1;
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
                    // while 12 * 83 = 996 does not. cachedIndex is static, so a counted hit on any
                    // actor of kind 3, 4 or 8 blocks counted hits on all of them until it lapses.
                    if (cachedIndex != -1 && (canvas.animFrame - cachedIndex)
                            * 83 > 1000)
                    {
                        cachedIndex = -1;
                    }

                    // States 5 and 6 take no counted hits.
                    if (action != 6 && action != 5 && cachedIndex == -1)
                    {
                        cachedIndex = canvas.animFrame;
                        counter -= damage;
                        // At zero hit points, bit 0x40000000 selects state -2 and is then cleared
                        // with the mask 0xbfffffff; without that bit the actor enters 6.
                        if (counter <= 0)
                        {
                            counter = 0;
                            if ((bits & 0x40000000) != 0)
                            {
                                updateState(-2);
                                bits &= 0xbfffffff;
                            }
                            else
                                updateState(6);
                        }
                        else
                        {
                            // (y - elevation >> 8) - 40 means ((y - elevation) >> 8) - 40; y 25600
                            // with elevation 5120 gives 80 - 40 = 40.
                            canvas.enqueue(1, id, 11, canvas.randomRange(11, 14), 0, x >> 8, (y - elevation >> 8) - 40);
                            if (attrs[8] == 13)
                            {
                                updateState(5);
                                canvas.setNextTrack(10);
                            }
                            // While still alive, flavor 13 always shows state 5 with track 10, and
                            // so does any actor with slot set and bit 0x40000000 clear.
                            if (slot != -1 && (bits & 0x40000000) == 0)
                            {
                                updateState(5);
                            }
                        }
                        // A popup follows every counted hit, fatal or not.
                        if (label != null)
                        {
                            canvas.enqueue(6, id, canvas.registerName(label), 0, -40, 8, 1);
                        }
                        else
                        {
                            canvas.enqueue(13, id, -damage, 0, -40, 8, 1);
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
                        canvas.checkpoint = this;
                        canvas.executeBlock(linkId, 1, this);
                    }
                    return;
                }
            }
        }
        else if (kind == 31)
        {
            if (subtype != 0)
                return;
            // Kind 31 breaks once, since state 6 blocks repeats.
            if (action != 6)
            {
                updateState(6);
                int count = 0;
                // A spawn happens when randomRange(0, 5) gives 0 or flags[210] is below 50. count
                // is the larger of randomRange(1, 3) and 50 - flags[210], so flags[210] of 45
                // gives at least 5.
                if (canvas.randomRange(0, 5) == 0 || canvas.flags[210] < 50)
                {
                    count = Math.max(canvas.randomRange(1, 3), 50 - canvas.flags[210]);
                }
                if (count > 0)
                {
                    // The spawned actor gets bit 0x2000, slot set to count and delay 210 before
                    // setState(5).
                    Actor gush = canvas.createEntity(0x0e, 18, x, y);
                    gush.bits |= 0x2000;
                    gush.slot = count;
                    gush.delay = 210;
                    gush.setState(5);
                }
                canvas.setNextTrack(5);
                return;
            }
        }
        else if (kind == 21)
        {
            if (subtype != 1)
                return;
            // Kind 21 acts on subtype 1 only, and only from idle or from state 7.
            if (action == 0)
            {
                int spawnType = attrs[4];
                short chapt = attrs[5];
                // A negative attrs[4] takes the type from damage; if damage is also not positive,
                // setStage(22, id) runs instead. The type and attrs[5] go to player2 as subtype
                // 0x17, in eventX and damage.
                if (spawnType < 0 && damage <= 0)
                {
                    canvas.setStage((byte) 22, id);
                    return;
                }
                if (spawnType < 0)
                    spawnType = damage;
                canvas.player2.handleEvent2(this, 0x17, spawnType, 0,
                       chapt);
                updateState(7);
                return;
            }
            if (action != 7)
                return;
            // A second subtype 1 in state 7 clears canvas.activeSlot and finishes in state 9.
            canvas.activeSlot = -1;
            updateState(0x09);
        }
        else if (kind == 60)
        {
            if (subtype == 9)
            {
                Actor trigger;
                // A linked trigger with attrs[5] of 1 puts player2 in 169 and itself in 391.
                if ((trigger = (Actor) canvas.findEntity(attrs[4])) != null && trigger.attrs[5] == 1)
                {
                    canvas.player2.updateState(169);
                    trigger.updateState(391);
                }
                // slot stores the current waypoint id, and while it is 0 or below the route starts
                // from attrs[5]. Each event walks to the waypoint's attrs[5] and stores that id,
                // and -1 there ends the route.
                Entity waypoint = canvas.findEntity(slot);
                if (slot <= 0)
                    waypoint = canvas.findEntity(attrs[5]);
                if (action == 0)
                    updateState(2);
                if (waypoint.attrs[5] != -1)
                {
                    slot = waypoint.attrs[5];
                    Entity next = canvas.findEntity(slot);
                    walkTo(next.x, next.y, next.elevation);
                    // A kind 68 sender stretches frameDelay by half: readData(3) of 40 gives 60,
                    // and 41 gives 61 after integer division.
                    if (entity.kind == 68)
                    {
                        frameDelay = readData(3) * 3 / 2;
                        return;
                    }
                }
            }
        }
        else if (kind == 86)
        {
            if (subtype == 7)
            {
                // Kind 86 on subtype 7 returns to state 0. If it owns the camera zone, it first
                // restores the limits by sending itself subtype 20, then releases the zone and
                // sets cameraMode 2.
                updateState(0);
                if (canvas.cameraZone == this)
                {
                    handleEvent2(this, 20, 0, 0, 0);
                    canvas.cameraZone = null;
                    canvas.cameraMode = 2;
                    return;
                }
            }
            else if (subtype == 19)
            {
                // Limit the camera to the sides of this zone selected by attrs[9].
                if ((bits & 0x20000000) == 0)
                {
                    // Bit 0x20000000 makes the limits apply once per entry and tells subtype 20
                    // that there is something to restore. pos is read as x0, y0, x1, y1 and
                    // shifted down by 8; for example, attrs[9] of 5 sets only minCameraX and
                    // maxCameraX. The current camera is clamped into the new limits at once.
                    short sides = attrs[9];
                    int[] box = this.pos;
                    if ((sides & 1) != 0)
                        canvas.minCameraX = box[0] >> 8;
                    if ((sides & 4) != 0)
                        canvas.maxCameraX = (box[2] >> 8) - 240;
                    if ((sides & 2) != 0)
                        canvas.minCameraY = box[1] >> 8;
                    if ((sides & 8) != 0)
                        canvas.maxCameraY = (box[3] >> 8) - 280;
                    canvas.cameraX = canvas.clamp(canvas.cameraX, canvas.minCameraX, canvas.maxCameraX);
                    canvas.cameraY = canvas.clamp(canvas.cameraY, canvas.minCameraY, canvas.maxCameraY);
                    bits |= 0x20000000;
                    return;
                }
            }
            else if (subtype == 20 && (bits & 0x20000000) != 0)
            {
                // Give the selected sides back to the map limits.
                short sides;
                // X limits come from mapOriginX and mapWidth * 20 - 240, and Y limits from 0 and
                // mapHeight * 20 - 280; mapWidth 40 gives a maximum of mapOriginX + 560.
                if (((sides = attrs[9]) & 1) != 0)
                    canvas.minCameraX = canvas.mapOriginX;
                if ((sides & 4) != 0)
                    canvas.maxCameraX = canvas.mapOriginX + canvas.mapWidth * 20 - 240;
                if ((sides & 2) != 0)
                    canvas.minCameraY = 0;
                if ((sides & 8) != 0)
                    canvas.maxCameraY = 0 + canvas.mapHeight * 20 - 280;
                canvas.cameraX = canvas.clamp(canvas.cameraX, canvas.minCameraX, canvas.maxCameraX);
                canvas.cameraY = canvas.clamp(canvas.cameraY, canvas.minCameraY, canvas.maxCameraY);
                // Clearing bit 0x20000000 lets a later subtype 19 apply the limits again.
                bits &= 0xdfffffff;
                return;
            }
        }
        else if (kind == 45)
        {
            // On subtype 6, kind 45 with attrs[9] of 1 enters 177 and is raised to elevation
            // 35840.
            if (subtype == 6 && attrs[9] == 1)
            {
                updateState(177);
                elevation = 35840;
                return;
            }
        }
        else if (kind == 56)
        {
            // Kind 56 in state 295 passes a hit of 40 to a touching kind 1 or kind 56 actor, for
            // any subtype.
            if (action == 295 && entity != null && (entity.kind == 1 || entity.kind == 56))
            {
                entity.handleEvent2(this, 0, 0, 0, 40);
                return;
            }
        }
        else if (kind == 81)
        {
            // Kind 81 relies on attrs[5] naming its guard actor.
            Actor guard = (Actor) canvas.findEntity(attrs[5]);
            if (subtype == 6 || subtype == 1)
            {
                Entity chosen = null;
                for (int i = 0; i < canvas.effectList.size(); i++)
                {
                    Entity other;
                    // Candidates are kind 28, subtype 5 effects that overlap this actor's pos. The
                    // first becomes chosen, and each later one replaces it when randomRange(1, 10)
                    // gives 10, unless the guard is already parented to it. On subtype 1,
                    // candidates within 19200 of player2 are set to state 1.
                    if ((other = (Entity) canvas.effectList.elementAt(i)).kind == 28 && other.subtype == 5 && collidesWith(other.pos))
                    {
                        if (subtype == 1 && canvas.player2.isWithin(other.x, other.y, 19200))
                        {
                            ((Actor) other).updateState(1);
                        }
                        if (chosen == null)
                        {
                            chosen = other;
                        }
                        else if (canvas.randomRange(1, 10) == 10 && guard.parent != other)
                        {
                            chosen = other;
                        }
                    }
                }
                // Subtype 6 places the guard on the chosen spot at once. Subtype 1 makes it walk
                // there, but only when it is within 19200 of player2.
                if (subtype == 6)
                {
                    guard.parent = this;
                    guard.placeAt(chosen.x, chosen.y);
                    guard.updateState(0);
                }
                else if (guard.isWithin(canvas.player2.x, canvas.player2.y, 19200))
                {
                    guard.walkTo(chosen.x, chosen.y, 0);
                    guard.updateState(2);
                }
            }
            if (subtype == 7)
            {
                // Subtype 7 clears bit 0x01000000 on player2 with the mask 0xfeffffff and detaches
                // player2 from this actor.
                canvas.player2.bits &= 0xfeffffff;
                if (((Actor) canvas.player2).parent == this)
                {
                    ((Actor) canvas.player2).parent = null;
                }
            }
        }
        else if (kind == 3 || kind == 4)
        {
            // Kinds 3 and 4 use the same hit-point scheme and shared cooldown as kind 8 flavors 13
            // to 15, with three differences. Only state 6 blocks hits, the hit effect is enqueued
            // on even frames only, and no flag selects state -2.
            if (subtype == 0)
            {
                if (entity.kind == 0x36)
                    counter = 0;
                if (cachedIndex != -1 && (canvas.animFrame - cachedIndex) * 83 > 1000)
                    cachedIndex = -1;
                if (action != 6 && cachedIndex == -1)
                {
                    counter -= damage;
                    cachedIndex = canvas.animFrame;
                    if (counter <= 0)
                    {
                        counter = 0;
                        updateState(6);
                    }
                    else if (slot != -1)
                        updateState(5);
                    if (canvas.animFrame % 2 == 0)
                    {
                        canvas.enqueue(1, id, 11, canvas.randomRange(11, 14), 0, x >> 8, (y - elevation >> 8) - 40);
                    }
                    if (label != null)
                        canvas.enqueue(6, id, canvas.registerName(label), 0, -40, 8, 1);
                    else
                        canvas.enqueue(13, id, -damage, 0, -40, 8, 1);
                    return;
                }
            }
            else if (subtype == 6)
            {
                // Pickup.busy is used as in kind 8.
                Pickup.busy = this;
            }
            else if (subtype == 7)
            {
                Pickup.busy = null;
            }
            else if (subtype == 22)
            {
                // damage carries an entity id; state 126 is requested and then 0 straight after
                // it.
                parent = (Actor) canvas.findEntity(damage);
                updateState(126);
                updateState(0);
            }
        }
        else if (kind == 20 || kind == 57)
        {
            if (subtype == 4)
            {
                if (entity != null)
                {
                    // Builds the hit value sent to what this projectile touches, 0x100 when it has
                    // no owner. A kind 1 owner picks by canvas.flags[0xd4]: 1, 2 or 3 give
                    // 0x20200, 0x20300 or 0x20400, and anything else gives 0x200. Owners of kind 8
                    // or 3 give 0x20100, and other owners that are not pickups take the value from
                    // player2.computeDamage.
                    int instanceOjectId = 0x100;
                    if (parent != null)
                    {
                        if (parent.kind == 1)
                        {
                            int weapon = canvas.flags[0xd4];
                            if (weapon == 1)
                                instanceOjectId = 0x20200;
                            else if (weapon == 2)
                                instanceOjectId = 0x20300;
                            else if (weapon == 3)
                                instanceOjectId = 0x20400;
                            else
                                instanceOjectId = 0x200;
                        }
                        else if (parent.kind == 8 || parent.kind == 3)
                        {
                            instanceOjectId = 0x20100;
                        }
                        else if (!(parent instanceof Pickup))
                        {
                            instanceOjectId = canvas.player2.computeDamage(parent, 0x100);
                        }
                    }
                    // The owner is reported as the attacker, except that a kind 0x14 projectile
                    // owned by kind 1 or 0x27 reports itself, as does any projectile without an
                    // owner.
                    Actor parentToDamage = parent != null && (kind != 0x14 || parent.kind != 1)
                            && (kind != 0x14 || parent.kind != 0x27) ? parent : this;
                    Pickup pickup = null;
                    long pass = -1;
                    if (entity instanceof Pickup)
                    {
                        pickup = (Pickup) entity;
                        // expiresAt is read before the hit; if it was -1 then, it is set to five
                        // frames ahead after the hit.
                        pass = pickup.expiresAt;
                    }
                    entity.handleEvent2(parentToDamage, 0, x, y, instanceOjectId);
                    if (pickup != null && pass == -1)
                    {
                        pickup.expiresAt = canvas.animFrame + 5;
                    }
                }
                // Unless animation is 66, the projectile clears bit 0x10, moves x and y by offsetX
                // and offsetY of readData(3), or of half that when it struck a kind 12, and enters
                // 6.
                if (animation != 66)
                {
                    bits &= 0xffffffef;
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
            else if (subtype == 0 && parent != entity && parent != null && parent.kind != 6)
            {
                // A hit from anything other than its owner deflects the projectile. A kind 0x27
                // sender aims it at player2, and any other sender reverses it, so 300 + 180 = 480
                // and 480 % 360 = 120. frameDelay grows by 128 and the sender becomes the new
                // owner, so later hits are credited to it.
                if (entity.kind == 0x27)
                    faceTowardsTile(canvas.player2.x, canvas.player2.y);
                else
                {
                    angle += 180;
                    angle %= 360;
                }
                frameDelay += 128;
                parent = (Actor) entity;
            }
        }
    }
}
