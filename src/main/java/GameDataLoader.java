/*
 * Loads the game's data resources step by step and supplies the helpers used around them:
 * little-endian decoding, entity lookup and copying, sprite assignment, saved settings, key edge
 * tracking, outlined text and angle lookup. Every method works on static state in MM2_MIDlet and
 * its sibling classes rather than on objects passed in. assignTileSprite and computeAngle index
 * tables (type sprite ids, sprites, tangent table) that loadGameStep fills, so they depend on
 * loading having run. The entity array is kept sorted by id, with idBase recomputed by
 * sortEntitiesFrom, and findEntityById and copyOrCreateEntity rely on that order.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameDataLoader {
    /**
     * Reads an unsigned Little-Endian 16-bit value from a stream
     */
    public static int readUnsignedShortLE(DataInputStream stream) throws IOException {
        // Java evaluates the left operand first, so the first byte read is the low byte: bytes
        // 0x34 then 0x12 give 0x1234. The result lies in 0 to 65535.
        return (stream.read() & 255) + ((stream.read() & 255) << 8);
    }

    /**
     * Reads a signed Little-Endian 16-bit value from a stream
     */
    public static short readShortLE(DataInputStream stream) throws IOException {
        // The same sum as the unsigned reader, narrowed to short so bit 15 becomes the sign: bytes
        // 0xFF, 0xFF give 65535, which the cast turns into -1.
        return (short) ((stream.read() & 255) + ((stream.read() & 255) << 8));
    }

    /**
     * Loads game data progressively, one step per call.
     */
    public static void loadGameStep() {
        // Each call performs the step chosen by loadStep: zero or below reads /config, 1 and 2
        // open /sprites10, 3 to 80 read one sprite record each, 82 loads the first area, and any
        // other value does nothing. Exceptions are printed and swallowed.
        try {
            // Called once per frame. marqueeOffset advances after every call, even when a step throws,
            // so a failed step is skipped and not retried.
            if (MM2_MIDlet.loadStep <= 0) {
                MM2_MIDlet.dataStream = new DataInputStream(MM2_MIDlet.openResource(
                        "/config"));
                // The first byte gives the entry count; each entry is a signed default sprite slot
                // per entity type, which assignTileSprite reads by typeId.
                MM2_MIDlet.typeSpriteIds = new byte[MM2_MIDlet.dataStream.readUnsignedByte()];
                MM2_MIDlet.dataStream.readFully(MM2_MIDlet.typeSpriteIds);
                // Load config data
                MM2_MIDlet.config = GameData.readConfig(MM2_MIDlet.dataStream);
                // DataInputStream.readShort is big-endian, so these dimensions and entries use the
                // opposite byte order from the little-endian helpers above.
                short size1 = MM2_MIDlet.dataStream.readShort();
                short size2 = MM2_MIDlet.dataStream.readShort();
                MovingEntity.waypoints = new short[size1][size2];
                for (int i = 0; i < size1; ++i) {
                    for (int j = 0; j < size2; ++j) {
                        MovingEntity.waypoints[i][j] = MM2_MIDlet.dataStream.readShort();
                    }
                }
                // Allocated here because its column count is the waypoint table's second
                // dimension, before size2 is reused for the next table.
                MovingEntity.turnSequences = new short[3][size2];
                size1 = MM2_MIDlet.dataStream.readShort();
                size2 = MM2_MIDlet.dataStream.readShort();
                MovingEntity.nextWaypoints = new short[size1][size2];
                for (int i = 0; i < size1; ++i) {
                    for (int j = 0; j < size2; ++j) {
                        MovingEntity.nextWaypoints[i][j] = MM2_MIDlet.dataStream.readShort();
                    }
                }
                size1 = MM2_MIDlet.dataStream.readShort();
                size2 = MM2_MIDlet.dataStream.readShort();
                MovingEntity.exitDirections = new short[size1][size2];
                for (int i = 0; i < size1; ++i) {
                    for (int j = 0; j < size2; ++j) {
                        MovingEntity.exitDirections[i][j] = MM2_MIDlet.dataStream.readShort();
                    }
                }
                size1 = MM2_MIDlet.dataStream.readShort();
                MovingEntity.carNextWaypoints = new short[size1];
                for (int i = 0; i < MovingEntity.carNextWaypoints.length; ++i) {
                    MovingEntity.carNextWaypoints[i] = MM2_MIDlet.dataStream.readShort();
                }
                size1 = MM2_MIDlet.dataStream.readShort();
                MovingEntity.carExitTriggers = new short[size1];
                for (int i = 0; i < MovingEntity.carExitTriggers.length; ++i) {
                    MovingEntity.carExitTriggers[i] = MM2_MIDlet.dataStream.readShort();
                }
                // Each one-dimensional table is a big-endian short count followed by that many
                // shorts; a count of zero gives an empty array.
                MM2_MIDlet.carDefaultWaypoints = new short[MM2_MIDlet.dataStream.readShort()];
                for (int i = 0; i < MM2_MIDlet.carDefaultWaypoints.length; ++i) {
                    MM2_MIDlet.carDefaultWaypoints[i] = MM2_MIDlet.dataStream.readShort();
                }
                MM2_MIDlet.carStopTriggers = new short[MM2_MIDlet.dataStream.readShort()];
                for (int i = 0; i < MM2_MIDlet.carStopTriggers.length; ++i) {
                    MM2_MIDlet.carStopTriggers[i] = MM2_MIDlet.dataStream.readShort();
                }
                // Angle and tangent tables
                MM2_MIDlet.angleTable = new int[MM2_MIDlet.dataStream.readByte()];
                // The length comes from a signed byte, so each of these tables holds at most 127
                // big-endian ints; computeAngle indexes tangentTable up to 89, so it needs at
                // least 90 entries.
                for (int i = 0; i < MM2_MIDlet.angleTable.length; ++i) {
                    MM2_MIDlet.angleTable[i] = MM2_MIDlet.dataStream.readInt();
                }
                MM2_MIDlet.tangentTable = new int[MM2_MIDlet.dataStream.readByte()];
                for (int i = 0; i < MM2_MIDlet.tangentTable.length; ++i) {
                    MM2_MIDlet.tangentTable[i] = MM2_MIDlet.dataStream.readInt();
                }
                // Nulling the stream lets the next step see that no stream is open.
                MM2_MIDlet.dataStream.close();
                MM2_MIDlet.dataStream = null;
            } else if (MM2_MIDlet.loadStep <= 2) {
                // Step 1 opened the stream already; step 2 opens it again from the start.
                if (MM2_MIDlet.dataStream != null) {
                    MM2_MIDlet.dataStream.close();
                }
                MM2_MIDlet.dataStream = new DataInputStream(MM2_MIDlet.openResource(
                        "/sprites10"));
                MM2_MIDlet.spriteCounter = 0;
            } else if (MM2_MIDlet.loadStep <= 80) { // do sprites
                byte sprnum;
                // A non-negative byte is a sprite slot, followed by a big-endian int size; a
                // negative size stores nothing, so the slot keeps whatever it held.
                if ((sprnum = MM2_MIDlet.dataStream.readByte()) >= 0) {
                    // A size of zero makes this sprite the same as sprite zero.
                    int spritesize = MM2_MIDlet.dataStream.readInt();
                System.out.println("Loading sprite id = " + sprnum);
                    if (spritesize > 0) {
                        MM2_MIDlet.sprites[sprnum] = new Sprite(sprnum);
                        MM2_MIDlet.sprites[sprnum].load(MM2_MIDlet.dataStream);
                    } else if (spritesize == 0) {
                        MM2_MIDlet.sprites[sprnum] = MM2_MIDlet.sprites[0];
                    }
                } else {
                    // -1 ends the sprite data; -2 or below switches to the resource named by the
                    // negated value, so -3 unloads the current sprites and opens /sprites3.
                    if (sprnum <= -2) {
                        // Close current resource file
                        MM2_MIDlet.dataStream.close();
                        MM2_MIDlet.dataStream = null;
                        // Un-load and read next Sprite Set resource file
                        MM2_MIDlet.unloadSprites();
                        MM2_MIDlet.dataStream = new DataInputStream(
                                MM2_MIDlet.openResource("/sprites" + (-sprnum)));
                    } else {
                        // End of sprite data: close and finish loading sprites
                        MM2_MIDlet.dataStream.close();
                        // With loadStep forced to 80, the increment below makes it 81, which
                        // matches no branch; the call after that reaches 82 and loads the first
                        // area.
                        MM2_MIDlet.dataStream = null;
                        // Terminate this loading sequence
                        MM2_MIDlet.loadStep = 80;
                    }
                }
            } else if (MM2_MIDlet.loadStep > 81 && MM2_MIDlet.loadStep <= 82) {
                // Load first Area map and process its Route Objects
                GameData.loadFirstArea();
                RouteObjects.process();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Nothing here signals completion other than loadStep passing 82; the caller keeps calling
        // until then.
        ++MM2_MIDlet.loadStep;
    }

    /**
     * Copies an entity into an existing entity or into a newly created one
     */
    public static SpawnedEntity copyOrCreateEntity(int src, int tgt) {
        MovingEntity source;
        SpawnedEntity target;
        // findEntityById returns null for ids of zero or below, so a non-positive src leaves the
        // target's fields untouched.
        source = (MovingEntity) findEntityById(src);
        target = null;
        // Obtain the target Entity
        if (tgt == -1) {
            // A consistent idBase (largest id minus entityCount plus one) makes the new id one
            // above the largest, keeping the array sorted for findEntityById: ids 5, 7, 9 give
            // idBase 7 and the new id 10.
            target = new SpawnedEntity();
            // create an Id = id base + entity count
            target.id = (MM2_MIDlet.idBase + MM2_MIDlet.entityCount);
            MM2_MIDlet.entities[MM2_MIDlet.entityCount++] = target;
        } else {
            // Any other target is looked up by id and cast; when src is found the copy writes
            // through target, so this lookup has to succeed.
            target = (SpawnedEntity) findEntityById(tgt);
        }
        // Copy the source into target
        if (source != null) {
            target.typeId = source.typeId;
            target.baseTypeId = source.typeId;
            target.state = source.state;
            // params gets a fresh array of the source length so later changes to either entity do
            // not reach the other; the route is cleared rather than shared.
            target.params = new short[source.params.length];
            ((MovingEntity) target).route = null;
            System.arraycopy(source.params, 0, target.params, 0,
                    target.params.length);
        }
        return target;
    }

    /**
     * Assigns a sprite to an entity based on the tile type
     */
    public static void assignTileSprite(int tileType,
            Entity entity) {
        int spriteSlot = 0;
        entity.sprite = null;
        // Each case picks a slot from one of the entity's params, picks a fixed slot, or only sets
        // a bit in levelFlags; case 27 and unlisted types leave sprite null.
        switch (tileType) {
            case 1:
                MM2_MIDlet.levelFlags |= 0x10000000L;
                break;
            case 22:
                entity.sprite = MM2_MIDlet.sprites[entity.params[6]];
                break;
            case 28:
                if (entity.params[4] == 1) {
                    entity.sprite = MM2_MIDlet.sprites[8];
                } else {
                    entity.sprite = MM2_MIDlet.sprites[12];
                }
                break;
            case 0:
                entity.sprite = MM2_MIDlet.sprites[entity.params[4]]; 
                break;
            case 8:
                spriteSlot = entity.params[12];
                entity.sprite = MM2_MIDlet.sprites[spriteSlot];
                break;
            case 90:
                spriteSlot = entity.params[4];
                entity.sprite = MM2_MIDlet.sprites[spriteSlot];
                break;
            case 48:
                entity.sprite = MM2_MIDlet.sprites[entity.params[4]];
                break;
            case 40:
                if (entity.params[8] == 1) {
                    entity.sprite = MM2_MIDlet.sprites[8];
                }
                break;
            case 23:
                // Values 1 and 2 leave sprite null here, so the type default below decides.
                if ((entity.params[9] == 1 || entity.params[9] == 2)) {
                    break;
                } else {
                    entity.sprite = MM2_MIDlet.sprites[16];
                }
                break;
            case 27:
                if (entity.params[5] == 11) {
                }
                break;
            case 51:
                MM2_MIDlet.levelFlags |= 0x2000L;
                break;
        }
        // Fall back to the default sprite of the entity type (negative means none)
        spriteSlot = MM2_MIDlet.typeSpriteIds[entity.typeId];
        // The default applies whenever the switch left sprite null, including when the chosen
        // sprites slot was itself null; it is indexed by typeId, not tileType.
        if (entity.sprite == null && spriteSlot >= 0) {
            entity.sprite = MM2_MIDlet.sprites[spriteSlot];
        }
    }

    /**
     * Sorts entities by Id starting at specified entity index and
     * recalculates the Id base.
     */
    public static void sortEntitiesFrom(int startEntity) {
        Entity entity;
        // Exchange sort: each pass swaps any later entity with a smaller id into slot i, so slot i
        // ends with the smallest remaining id. Slots before startEntity are untouched and must
        // already be in order. Afterwards idBase becomes the last id minus entityCount plus one,
        // so ids 3, 8, 12 give 10; entityCount must be at least 1.
        for (int i = startEntity; i < MM2_MIDlet.entityCount - 1; ++i) {
            for (int j = i; j < MM2_MIDlet.entityCount; ++j) {
                // Swap entities to sort by Id                
                if (MM2_MIDlet.entities[i].id
                        > MM2_MIDlet.entities[j].id) {
                    entity = MM2_MIDlet.entities[i];
                    MM2_MIDlet.entities[i] = MM2_MIDlet.entities[j];
                    MM2_MIDlet.entities[j] = entity;
                }
            }
        }
        // Recalculate the Id base
        MM2_MIDlet.idBase = MM2_MIDlet.entities[MM2_MIDlet.entityCount - 1].id
                - MM2_MIDlet.entityCount
                + 1;
    }

    /*
     * WRITES AND READS SETTINGS
     * TO AND FROM THEIR BUFFERS
     */
    /**
     * Saves settings in a buffer
     */
    public static void writeSettingsBuffer() {
        // Layout from offset 56: savedProgress, then one short per savedValues entry, then the two
        // options at fixed offsets 155 and 157 whatever the array length.
        int idx = 56;
        ByteUtil.writeShort(MM2_MIDlet.saveBuffer, idx, GameState.savedProgress);
        idx += 2;
        for (int i = 0; i < MM2_MIDlet.savedValues.length; ++i) {
            ByteUtil.writeShort(MM2_MIDlet.saveBuffer, idx, MM2_MIDlet.savedValues[i]);
            idx += 2;
        }
            // options are bytes widened to short; readSettingsBuffer reads these offsets back into
            // firstOption and secondOption, not into options.
            ByteUtil.writeShort(MM2_MIDlet.saveBuffer, 155, (short) MM2_MIDlet.options[0]);
            ByteUtil.writeShort(MM2_MIDlet.saveBuffer, 157, (short) MM2_MIDlet.options[1]);
    }

    /**
     * Reads settings from buffer
     */
    public static void readSettingsBuffer() {
        // Mirrors writeSettingsBuffer offset for offset, decoding with the little-endian
        // readShortAt.
        int idx = 56;
        GameState.savedProgress = readShortAt(MM2_MIDlet.saveBuffer, idx);
        idx += 2;
        for (int i = 0; i < MM2_MIDlet.savedValues.length; ++i) {
            MM2_MIDlet.savedValues[i] = readShortAt(MM2_MIDlet.saveBuffer, idx);
            idx += 2;
        }
            MM2_MIDlet.firstOption = readShortAt(MM2_MIDlet.saveBuffer, 155);
            MM2_MIDlet.secondOption = readShortAt(MM2_MIDlet.saveBuffer, 157);
    }

    /**
     * Persistent storage: loads saved settings from the record store
     */
    public static void loadRecordStore() {
        try {
            // Opened with create set to true, so a missing store is created empty and then skipped
            // by the record count check.
            RecordStore stor = RecordStore.openRecordStore("MM2", true);
            // Only a store with exactly one record is read; record 1 is copied into saveBuffer
            // from offset 0.
            if (stor.getNumRecords() == 1) {
                stor.getRecord(1, MM2_MIDlet.saveBuffer, 0);
                // Read configuration
                readSettingsBuffer();
                // readSettingsBuffer filled firstOption and secondOption; these lines also narrow
                // the same two shorts to bytes for options, which writeSettingsBuffer saves.
                MM2_MIDlet.options[0] = (byte) readShortAt(MM2_MIDlet.saveBuffer, 155);
                MM2_MIDlet.options[1] = (byte) readShortAt(MM2_MIDlet.saveBuffer, 157);
            }
            stor.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Persistent storage: saves settings to the record store
     */
    public static void saveRecordStore() {
        RecordStore stor;
        int recordCount;
        try {
            stor = RecordStore.openRecordStore("MM2", true);
            recordCount = stor.getNumRecords();
            // Save configuration
            writeSettingsBuffer();
            // An empty store gets the buffer as a new record; deleteRecord throws for a missing
            // record and the empty catch ignores it. A store with records has record 1 overwritten
            // in place.
            if (recordCount < 1) {
                try {
                    stor.deleteRecord(1);
                } catch (Exception ex) {
                }
                stor.addRecord(MM2_MIDlet.saveBuffer, 0, MM2_MIDlet.saveBuffer.length);
            } else {
                stor.setRecord(1, MM2_MIDlet.saveBuffer, 0, MM2_MIDlet.saveBuffer.length);
            }
            stor.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads 2 bytes at specified index of Little-Endian encoded byte array
     */
    public static short readShortAt(byte[] array, int index) {
        // Low byte first: bytes 0x10, 0x80 give 0x8010, which the cast turns into -32752.
        return (short) ((array[index++] & 255)
                + ((array[index] & 255) << 8));
    }
    
    /**
     * Writes down an Integer value (4-bytes) into specified index of
     * byte array with Little-Endian byte order
     */
    public static void writeIntAt(byte[] array, int index, int value) {
        // Low byte first: 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12. The arithmetic shift of
        // the top mask leaves sign bits above bit 7, which the byte cast drops.
        array[index++] = (byte)(value & 255);
        array[index++] = (byte)((value & 65280) >> 8);
        array[index++] = (byte)((value & 16711680) >> 16);
        array[index] = (byte)((value & -16777216) >> 24);
    }

    /**
     * Return entity that matches Id (binary search over the sorted entities)
     */
    public static Entity findEntityById(int id) {
        int low, high, index, mid;
        int entityId;
        if (id <= 0) {
            return null;
        }
        // Sorted distinct positive ids put id N at index N-1 or earlier, capping high; with idBase
        // from sortEntitiesFrom, id N sits at index N-idBase or later, and low starts one below
        // that.
        high = Math.min(MM2_MIDlet.entityCount - 1, id);
        low = Math.max(0, id - MM2_MIDlet.idBase - 1);
        index = high;
        // Bounds move onto the probed index rather than past it, and the loop stops once the
        // midpoint repeats. With ids 2, 3, 5, 8 (idBase 5), id 5 probes index 3 (8), then 1 (3),
        // then 2, where it is found.
        while (low <= high) {
            entityId = MM2_MIDlet.entities[index].id;
            if (entityId > id) {
                high = index;
            } else if (entityId < id) {
                low = index;
            } else {
                return MM2_MIDlet.entities[index];
            }
            mid = (low + high) / 2;
            if (index == mid) {
                break;
            }
            index = mid;
        }
        return null;
    }

    /**
     * Updates information about key presses
     */
    public static void updateKeyState() {
        // A queued release is moved to keysToRelease and cleared from keysDown only on the
        // following update, so the key still counts as down during this one.
        MM2_MIDlet.keysDown &= ~MM2_MIDlet.keysToRelease;
        MM2_MIDlet.keysToRelease = MM2_MIDlet.keysReleasedQueue;
        MM2_MIDlet.keysReleasedQueue = 0;
        // Edges against the previous update: keysPressed holds bits that became set, keysReleased
        // bits that became clear.
        MM2_MIDlet.keysPressed = ~MM2_MIDlet.keysPrevious & MM2_MIDlet.keysDown;
        MM2_MIDlet.keysReleased = MM2_MIDlet.keysPrevious & (~MM2_MIDlet.keysDown);
        MM2_MIDlet.keysPrevious = MM2_MIDlet.keysDown;
        // keyTimer drops by one per update with no floor.
        --MM2_MIDlet.keyTimer;
    }

    /**
     * Checks if specified key is pressed
     */
    public static boolean isKeyPressed(int keyType) {
        // keyType is a bit mask; the result is true when any of its bits is held or newly pressed.
        return (((MM2_MIDlet.keysDown | MM2_MIDlet.keysPressed) & keyType) != 0);
    }

    /**
     * Clears the trailing entries of the menu bar
     */
    public static void clearTrailingSlots() {
        // The last slot is always cleared; the one before it is kept only when secondOption is 1
        // or 9.
        MM2_MIDlet.menuBarItems[MM2_MIDlet.menuBarItems.length - 1] = null;
        if (MM2_MIDlet.secondOption != 1 && MM2_MIDlet.secondOption != 9) {
            MM2_MIDlet.menuBarItems[MM2_MIDlet.menuBarItems.length - 2] = null;
        }
    }

    /**
     * Draws a string with a one pixel outline
     */
    public static int drawString(Graphics tar, String str, int x, int y,
            int align, int slotnum, int color) {
        // A null string draws nothing and returns x unchanged; otherwise the result is the x after
        // the last drawn character.
        if (str == null) {
            return x;
        }
        return drawStringRange(tar, str, x, y, align, slotnum, color,
                0, str.length());
    }

    /**
     * Draw portion of a string with given color and readable outline in target
     */
    public static int drawStringRange(Graphics tar, String str, int x, int y,
            int align, int slotnum, int color,
            int start, int end) {
        // A negative color draws nothing; x comes back as given.
        if (str == null || color < 0) {
            return x;
        }
        tar.setFont(MM2_MIDlet.font);
        try {
            // align uses the Graphics anchor bits: HCENTER (1) subtracts half the width rounded
            // up, RIGHT (8) the full width, with HCENTER winning if both are set, so a width of 41
            // centred moves x left by 21. BOTTOM (32) raises y by one font height.
            if ((align & 9) != 0) {
                int widthInPixels = GameData.stringWidth(str, start, end);
                if ((align & 1) != 0) {
                    x -= widthInPixels + 1 >> 1;
                } else {
                    x -= widthInPixels;
                }
            }
            if ((align & 32) != 0) {
                y -= MM2_MIDlet.fontHeight;
            }
            // Line breaks return to this aligned start, so every line shares the first line's
            // alignment offset.
            int lineStartX = x;
            MM2_MIDlet.textSlots[slotnum].color = color;
            MM2_MIDlet.textColor = color;
            for (int i = start; i < end; ++i) {
                char ch;
                // A backquote starts a new line, 3 pixels below the font height.
                if ((ch = str.charAt(i)) == '`') {
                    // Line break
                    x = lineStartX;
                    y += MM2_MIDlet.fontHeight + 3;
                } else {
                    // Check for color and number escape sequences
                    if (ch == '\\') {
                        int newColor;
                        char code;
                        char idx;
                        // An escape consumes the two characters after the backslash: C with a
                        // digit selects that colour number, CR switches to the previous colour,
                        // and N with a digit draws numberValues at that index. A backslash too
                        // near the end throws, and the catch keeps what was already drawn.
                        code = str.charAt(++i);
                        idx = str.charAt(++i);
                        if (code == 'C' || code == 'c') {
                            if (idx == 'R' || idx == 'r') {
                                newColor = MM2_MIDlet.previousTextColor;
                            } else {
                                newColor = (int) (idx - '0');
                            }
                            // The colour being left becomes the previous one, so repeated CR
                            // escapes toggle between the same two colours.
                            MM2_MIDlet.previousTextColor = MM2_MIDlet.textColor;
                            MM2_MIDlet.textColor = newColor;
                            MM2_MIDlet.textSlots[slotnum].color = MM2_MIDlet.textColor;
                            continue;
                        } else if (code == 'N' || code == 'n') {
                            // Only values 0 to 9 yield a digit character. Codes other than C and N
                            // draw the backslash itself, with both following characters skipped.
                            ch = (char) (MM2_MIDlet.numberValues[(int) (idx - '0')] + '0');
                        }
                    }
                    // choose color
                    if (MM2_MIDlet.textColor == 1) {
                        // Colour 1 fills light blue and any other value orange; both first draw
                        // black copies one pixel off in each of four directions, forming the
                        // outline. MIDP treats anchor 0 as top-left.
                        tar.setColor(0);
                        tar.drawChar(ch, x - 1, y, 0);
                        tar.drawChar(ch, x + 1, y, 0);
                        tar.drawChar(ch, x, y - 1, 0);
                        tar.drawChar(ch, x, y + 1, 0);
                        tar.setColor(0x66AAFF);
                        tar.drawChar(ch, x, y, 0);
                    } else {
                        tar.setColor(0);
                        tar.drawChar(ch, x - 1, y, 0);
                        tar.drawChar(ch, x + 1, y, 0);
                        tar.drawChar(ch, x, y - 1, 0);
                        tar.drawChar(ch, x, y + 1, 0);
                        tar.setColor(0xFFCC77);
                        tar.drawChar(ch, x, y, 0);
                    }
                    // Advances by the drawn character's width, so a substituted digit advances by
                    // the digit's width.
                    x += MM2_MIDlet.font.charWidth(ch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return x;
    }

    /**
     * Scrolls a string message and composites it with the buffer.
     * Returns true when the end of the text is reached.
     */
    public static boolean drawScrollingItem(Graphics target, String str,
            int offset, int width, int slot, int top, int bottom) {
        // The canvas works as a ring of 20-pixel rows one row taller than the screen: a screen
        // height of 208 gives range 220.
        int range = (MM2_MIDlet.screenHeight / 20 + 1) * 20;
        int imageY, breakIndex;

        // Layout runs on every call, before lineBreaks and lineCount are read.
        TextLayout.layoutText(str, width);
        // Index of the first line break to draw
        breakIndex = (MM2_MIDlet.scrollPosition - offset) / 20 * 2;
        if (breakIndex >= MM2_MIDlet.lineCount) {
            // Indicate end of scrolling
            return true;
        }
        // Draw text line into the sub-image
        imageY = (((breakIndex / 2 * 20) % range));
        MM2_MIDlet.scrollCanvases[0].setColor(0);
        // The row is cleared to black across 176 pixels and the line is drawn centred at x 88
        // (HCENTER|TOP), two pixels down, in colour 0, which drawStringRange renders orange.
        MM2_MIDlet.scrollCanvases[0].fillRect(0, imageY, 176, 20);
        drawStringRange(MM2_MIDlet.scrollCanvases[0],
                str, 88, imageY + 2, 17, slot, 0,
                MM2_MIDlet.lineBreaks[breakIndex],
                MM2_MIDlet.lineBreaks[breakIndex + 1]);
        // Draw sub-image (offset-based calculation)
        imageY = ((offset - top) % range);
        // Anchor 20 is TOP|LEFT. Java's remainder keeps the sign of offset - top, so imageY is
        // negative when offset is below top.
        target.drawImage(MM2_MIDlet.scrollImages[0], 0, imageY + top, 20);
        // Draw sub-image again to cover the wrapped part
        if (imageY + range < bottom) {
            target.drawImage(MM2_MIDlet.scrollImages[0], 0, imageY + top + range, 20);
        }
        // false means lines remain; true is returned once the scroll passes the last line.
        return false;
    }

    /**
     * Computes an integer angle (0--360 degrees) from rise/run slope
     * by looking it up in the tangent table.
     */
    public static int computeAngle(int x, int y) {
        int slope;
        int degree;
        boolean xNegative, yNegative;
        xNegative = false;
        yNegative = false;
        // Signs are stripped and remembered so the lookup only handles the first quadrant.
        if (x < 0) {
            x = 0 - x;
            xNegative = true;
        }
        if (y < 0) {
            y = 0 - y;
            yNegative = true;
        }
        // The axis cases avoid dividing by zero; with both inputs zero the result is 90.
        if (x == 0) {
            return yNegative == true ? 270 : 90;
        } else if (y == 0) {
            return xNegative == true ? 180 : 0;
        }
        // y over x in 16.16 fixed point, so a ratio of 1 gives 65536; the magnitude of y must stay
        // below 32768 for the shift not to overflow.
        slope = (y << 16) / x;
        // Linear scan: degree becomes the first index from 1 whose tangentTable entry exceeds
        // slope, or 90 when none of entries 1 to 89 does, so the result is 1 to 90 before the
        // quadrant mapping.
        for (degree = 1; degree < 90 && slope >= MM2_MIDlet.tangentTable[degree]; degree++) {
        }
        // Quadrants: x 3, y -4 maps degree d to 360 - d; x -3, y 4 to 180 - d; both negative to
        // 180 + d.
        if (xNegative == false) {// Right side
            return yNegative == false ? degree : (360 - degree);
        }
        // Left side
        return yNegative == false ? (180 - degree) : (180 + degree);
    }
}
