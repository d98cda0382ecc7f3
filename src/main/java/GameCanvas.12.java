import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int gameState = -1;
	private static boolean initialized;
	private static int[] soundIds = new int[] { 1007, 1001, 1008, 1275, 1003 };
	private static Sprite[] spriteSlots = new Sprite[2];
	public static Sprite[] sprites = new Sprite[60];
	public static byte[][][] frameData;
	private static byte[][][] altFrameData;
	private static byte[] configData;
	private static Sprite[] overlays = new Sprite[3];
	public static boolean soundEnabled;
	public static int audioMode;
	public static boolean soundOn;
	public static int frameCounter;
	public static Scene player2;
	public static Vector<Object> effectList = new Vector<>(20);
	public static Vector<Object> messageQueue = new Vector<>(10);
	public static int focusedIndex = -1;
	public static int lastTarget = -1;
	public static String statusText;
	public static String statusText2;
	public static int cursorX = -1;
	public static int currentLevel = -1;
	public static final int[][] collisionBoxes;
	private static String[] stringTable;
	private static Graphics screenGraphics;
	public static int chapter;
	public static int currentLevel2;
	public static byte[] levelOrder = { 1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
	        23, 24 };
	private static byte[][][] collisionLayers;
	public static int[] flags = new int[256];
	public static byte[] extraData;
	static int animFrame;
	static int animFrame2;
	public static boolean jumped;
	public static int keysPressed;
	public static int phase;
	public static int camY;
	public static int cameraX;
	public static int heroY;
	public static int cameraX2;
	public static int cameraY;
	public static Entity activeScreen;
	static boolean mapDirty;
	public static Actor currentMenu;
	private static boolean confirmHeld;
	public static Entity[] entities;
	private static int entityCount2;
	public static int entityCount;
	private static int[][] entityStates;
	private static int gridSize;
	private static long flagBits;
	public static byte[] saveBuffer = new byte[1600];
	private static boolean autoRepeat2;
	public static byte[] mapBytes = new byte[7268];
	private static byte[][][] audioBanks;
	private static short[] levelIndex;
	public static short[] blockPositions;
	public static short[] frameOffsets;
	public static byte[] blockFlags;
	private static int loopEnd;
	private static Player player;
	private static int currentMusicId = -1;
	public static int nextState = -1;

	public static void runEntities () {
		for (int i = 0; i < entityCount; i++) {
			Entity entity = entities[i];
			boolean selfActivate = false;
			// Bit 31 set and bit 30 clear means created at run time and not held by a running
			// script. Such entities are dropped, except type 51 and type 24 with sprite kind 13. i
			// is decremented because removal moves another entity into this slot.
			if ((entity.bits & 0xc0000000) == Integer.MIN_VALUE && entity.type != 51 && (entity.type != 24 || entity.sprite.kind != 13)) {
				removeEntity(entity);
				i--;
				continue;
			}
			if (entity instanceof Pickup && entity.type != 1) {
				selfActivate = false;
				// Type 41 pickups are hidden without getting bit 0x10.
				if (entity.type != 41) entity.bits |= 0x10;
				((Pickup)entity).setVisible(false);
			} else if (entity.type == 31) {
				selfActivate = true;
			}
			if (selfActivate) {
				setupEntity(entity.type, entity);
				// A self-activating entity is set up again, has bits 0x20000 and 8 cleared and
				// returns to state 0.
				entity.bits &= ~0x20000;
				entity.bits &= ~8;
				((Actor)entity).setState(0);
				entity.updateBounds();
			}
		}
	}

	public static void removeEntity (Entity entity) {
		// Only slots entityCount-1 down to 1 are searched, so slot 0 is never removed here. The
		// last entity fills the hole and the order is restored from one slot earlier.
		for (int i = entityCount; --i > 0; ) {
			if (entities[i] != entity) continue;
			entityCount--;
			entities[i] = entities[entityCount];
			entities[entityCount] = null;
			sortEntities(i - 1);
			return;
		}
	}
	public static Actor createEntity (int type, int kind, int x, int y) {
		Actor entity = type == 10 || type == 36 ? new Pickup() : new Actor();
		if (type == 10 || type == 36) entity.bits |= 0x10;
		// add to list
		entity.id = entityCount2 + entityCount;
		// There is no bounds check, so entities must have a free slot.
		entities[entityCount++] = entity;
		entity.type = type;
		if (kind != -1) entity.sprite = GameCanvas.sprites[kind];
		// Bit 31 marks a run-time entity; runEntities and loadGame remove entities carrying it.
		entity.bits |= 0x80000080;
		entity.x = x;
		entity.y = y;
		if (type != 10) entity.updateBounds();
		entity.prepare();
		entity.activate();
		entity.setState(0);
		return entity;
	}

	// copy values of an existing entity into a pickup, new or found by id
	public static Pickup cloneEntity (int source, int id) {
		Entity source2 = (Actor)findEntity(source);
		Pickup entity = null;
		if (id == -1) {
			entity = new Pickup();
			entity.id = entityCount2 + entityCount;
			GameCanvas.entities[entityCount++] = entity;
		} else {
			// An id other than -1 must name an existing Pickup. Otherwise the cast fails, or the
			// copy below hits null.
			entity = (Pickup)GameCanvas.findEntity(id);
		}
		if (source2 != null) {
			entity.type = source2.type;
			entity.kind = source2.type;
			entity.bits = source2.bits;
			entity.data = new short[source2.data.length];
			((Actor)entity).target = null;
			System.arraycopy(source2.data, 0, entity.data, 0, entity.data.length);
		}
		return entity;
	}

	static void setupEntity (int type, Entity entity) {
		entity.sprite = null;
		if (1 == type) {
			if (GameCanvas.flags[213] == 0) {
				((Actor)entity).frames = GameCanvas.frameData[0][2];
				altFrameData[0][2][0]++;
				if (chapter == 4)
					altFrameData[0][24][0]++;
				else if (chapter == 30 || chapter == 24)
					flagBits |= 0x100000000L;
				altFrameData[0][25][0]++;
				// restore the saved frames when the saved map belongs to this chapter
				if (mapBytes[1] == chapter) {
					// mapBytes[1] holds the chapter written by saveGame. The saved frames are
					// restored only for that chapter.
					System.arraycopy(saveBuffer, 56, GameCanvas.frameData[0][2], 0, GameCanvas.frameData[0][2].length);
				}
				flagBits |= 0x10000000L;
				altFrameData[1][3][0]++;
				loadPlayerStats();
			}
			if (chapter == 18) flagBits |= 0x10000000000L;
		} else if (58 == type) {
			if (entity.data[8] == 2) altFrameData[0][18][0]++;
		}

		if (0 == type) {
			entity.sprite = sprites[entity.data[4]];
			if (entity.sprite.kind == 0) altFrameData[0][18][0]++;
		} else if (8 == type) {
			short kind = entity.data[12];
			entity.sprite = sprites[kind];
			((Actor)entity).frames = frameData[kind == 0 ? 0 : 1][entity.data[10]];
			altFrameData[kind == 0 ? 0 : 1][entity.data[10]][0]++;
			if (entity.data[8] == 10 || entity.data[8] == 11) flagBits |= 0x2000L;
		} else if (3 == type) {
			((Actor)entity).frames = GameCanvas.frameData[1][3];
			altFrameData[1][3][0]++;
		} else if (2 == type) {
			((Actor)entity).frames = GameCanvas.frameData[0][entity.data[4]];
			altFrameData[0][entity.data[4]][0]++;
		} else if (10 == type) {
			if (entity.data[9] == 4) {
				entity.sprite = sprites[22];
				flagBits |= 0x200000L;
			}
		} else if (28 == type) {
			if (entity.data[4] == 1) {
				entity.sprite = sprites[8];
			} else {
				entity.sprite = sprites[12];
			}
		} else if (22 == type) {
			entity.sprite = sprites[entity.data[6]];
		} else if (90 == type) {
			short kind = entity.data[4];
			entity.sprite = sprites[kind];
		} else if (48 == type) {
			entity.sprite = sprites[entity.data[4]];
		} else if (40 == type) {
			if (entity.data[8] == 1) entity.sprite = sprites[8];
		} else if (23 == type) {
			if (entity.data[9] != 1 && entity.data[9] != 2) entity.sprite = sprites[16];
			else entity.sprite = sprites[30];
		} else if (27 == type) {
			if (entity.data[5] == 11) flagBits |= 0x40000000L;
		} else if (51 == type) {
			flagBits |= 0x2000L;
		} else if (39 == type) {
			((Actor)entity).frames = GameCanvas.frameData[0][17];
			altFrameData[0][17][0]++;
		} else if (32 == type) {
			if (entity.data[8] == 0) {
				flagBits |= 0x20L;
				flagBits |= 0x10000000L;
			} else if (entity.data[8] == 3) {
				flagBits |= 0x80000000000L;
				flagBits |= 0x20L;
			}
		}

		// A negative configData entry means the type has no default sprite; the default applies
		// only when no branch above set one.
		byte spriteIndex = GameCanvas.configData[entity.type];
		if (entity.sprite == null && spriteIndex >= 0) {
			entity.sprite = GameCanvas.sprites[spriteIndex];
		}
	}

	/**
	 * entityCount must be at least 1, or the id recount reads index -1.
	 */
	private static void sortEntities (int start) {
		// order entities from start onwards by ascending id
		for (int i = start; i < entityCount - 1; i++) {
			for (int i2 = i; i2 < entityCount; i2++) {
				if (entities[i].id <= entities[i2].id) continue;
				Entity entity = entities[i];
				entities[i] = entities[i2];
				entities[i2] = entity;
			}
		}
		// Keeps entityCount2 + entityCount one above the highest id. With ids 0 to 4 and id 2
		// removed, entityCount is 4, so entityCount2 = 4 - 4 + 1 = 1 and the next id is 1 + 4 = 5,
		// never a reused 2.
		entityCount2 = entities[entityCount - 1].id - entityCount
		        + 1;
	}

	public static void buildSaveData () {
		int offset = 0;
		int length = frameData[0][2].length;
		// saveBuffer layout: frames from byte 56, 256 four-byte flags, extraData, cursorX,
		// currentLevel, then two length-prefixed UTF-16 strings. All of it must fit in the 1600
		// bytes.
		System.arraycopy(frameData[0][2], 0, saveBuffer, 56, length);
		offset += length + 56;
		for (int i = 0; i < flags.length; i++) {
			writeInt(saveBuffer, offset, flags[i]);
			offset += 4;
		}
		for (int i = 0; i < extraData.length; i++) saveBuffer[offset++] = extraData[i];
		writeShort(saveBuffer, offset, (short)cursorX);
		offset += 2;
		writeShort(saveBuffer, offset, (short)currentLevel);
		offset += 2;
		// Null and empty text are both stored as length 0.
		if (statusText != null) {
			char[] cString = statusText.toCharArray();
			writeShort(saveBuffer, offset, (short)cString.length);
			offset += 2;
			for (int i = 0; i < cString.length; i++) {
				writeShort(saveBuffer, offset, (short)cString[i]);
				offset += 2;
			}
		} else {
			writeShort(saveBuffer, offset, (short)0);
			offset += 2;
		}
		if (statusText2 != null) {
			char[] cString = statusText2.toCharArray();
			writeShort(saveBuffer, offset, (short)cString.length);
			offset += 2;
			for (int i = 0; i < cString.length; i++) {
				writeShort(saveBuffer, offset, (short)cString[i]);
				offset += 2;
			}
		} else {
			writeShort(saveBuffer, offset, (short)0);
		}
	}

	public static void saveGame (int type) {
		int offset = 0;
		// A positive type always rebuilds both buffers, type 0 rebuilds them only when the stored
		// chapter differs, and a negative type writes the buffers as they are.
		if (type > 0 || type == 0 && mapBytes[1] != (byte)chapter) {
			autoRepeat2 = false;
			buildSaveData();
			mapBytes[offset++] = (byte)currentLevel2;
			mapBytes[offset++] = (byte)chapter;
			mapBytes[offset++] = (byte)(soundEnabled ? 1 : 0);
			mapBytes[offset++] = (byte)(soundOn ? 1 : 0);
			// -1 is stored unless a track is actually playing, so loadGame leaves nextState alone.
			if (currentMusicId >= 0 && player != null && player.getState() == Player.STARTED) mapBytes[offset++] = (byte)currentMusicId;
			else mapBytes[offset++] = (byte)-1;
			mapBytes[offset++] = (byte)audioMode;
			// copy blockFlags
			for (int i = 0; i < blockFlags.length; i++) mapBytes[offset++] = blockFlags[i];
			writeShort(mapBytes, offset, currentMenu == null ? (short)0 : (short)currentMenu.id);
			offset += 2;
			writeShort(mapBytes, offset, (short)cameraX);
			offset += 2;
			writeShort(mapBytes, offset, (short)heroY);
			offset += 2;
			writeShort(mapBytes, offset, (short)cameraX2);
			offset += 2;
			writeShort(mapBytes, offset, (short)cameraY);
			offset += 2;
			// copy entities
			for (int i = 0; i < entityCount; i++) {
				offset = entities[i].writeTo(mapBytes, offset);
			}
		}
		// if doesn't exist, create
		try {
			RecordStore recordstore = RecordStore.openRecordStore("MM2", true);
			int n;
			// Record 1 holds saveBuffer and record 2 holds mapBytes. Every failure is swallowed,
			// so a failed save gives no sign.
			if ((n = recordstore.getNumRecords()) < 2) {
				try {
					recordstore.deleteRecord(1);
				} catch (Exception e) {
				}
				try {
					recordstore.deleteRecord(2);
				} catch (Exception e) {
				}
				recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
				recordstore.addRecord(mapBytes, 0, mapBytes.length);
			} else {
				// update save
				recordstore.setRecord(1, saveBuffer, 0, saveBuffer.length);
				recordstore.setRecord(2, mapBytes, 0, mapBytes.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception e2) {
		}
	}

	private static void loadGame () {
		int offset = 0;
		// Only a save whose chapter byte (mapBytes[1]) matches the current chapter is loaded.
		if (mapBytes[1] != chapter) return;
		stopTrack();
		int length = frameData[0][2].length;
		System.arraycopy(saveBuffer, 56, frameData[0][2], 0, length);
		offset += 56 + length;
		// clear the last byte of every collision layer
		for (int i = 0; i < collisionLayers.length; i++) {
			for (int i2 = 0; i2 < collisionLayers[i].length; i2++) {
				collisionLayers[i][i2][collisionLayers[i][i2].length - 1] = 0;
			}
		}
		for (int i = 0; i < flags.length; i++) {
			flags[i] = readInt2(saveBuffer, offset);
			offset += 4;
		}
		for (int i = 0; i < extraData.length; i++) extraData[i] = saveBuffer[offset++];
		cursorX = readShort(saveBuffer, offset);
		offset += 2;
		currentLevel = readShort(saveBuffer, offset);
		offset += 2;
		focusedIndex = -1;
		lastTarget = -1;
		int n2 = readShort(saveBuffer, offset);
		offset += 2;
		// A length of 0 leaves statusText unchanged rather than clearing it.
		if (n2 > 0) {
			char[] cString = new char[n2];
			for (int i = 0; i < cString.length; i++) {
				cString[i] = (char)readShort(saveBuffer, offset);
				offset += 2;
			}
			statusText = new String(cString);
		}
		n2 = readShort(saveBuffer, offset);
		offset += 2;
		if (n2 > 0) {
			char[] cString = new char[n2];
			for (int i = 0; i < cString.length; i++) {
				cString[i] = (char)readShort(saveBuffer, offset);
				offset += 2;
			}
			statusText2 = new String(cString);
		}
		// Switches to mapBytes. Bytes 0 and 1 (level and chapter) are skipped, and the rest is
		// read in the order saveGame wrote it.
		offset = 2;
		for (int i = 0; i < blockPositions.length; i++) {
			blockFlags[i] &= ~2;
			stopScript(i);
		}
		resetLevel();
		for (int i = 0; i < gridSize; i++) {
			entityStates[i][4] = 0;
		}
		activeScreen = player2;
		if (mapBytes[offset++] != (byte)(soundEnabled ? 1 : 0)) toggleMirrorMode();
		if (mapBytes[offset++] != (byte)(soundOn ? 1 : 0)) toggleSoundVolume();
		byte savedMusic;
		if ((savedMusic = mapBytes[offset++]) >= 0) {
			nextState = savedMusic;
		}
		audioMode = mapBytes[offset++];
		effectList.removeAllElements();
		messageQueue.removeAllElements();
		for (int i = 0; i < blockFlags.length; i++) {
			blockFlags[i] = mapBytes[offset++];
			blockFlags[i] &= ~2;
		}
		// Run-time entities are removed before the saved entity states are read.
		for (int i = 0; i < entityCount; i++) {
			if ((entities[i].bits & 0x80000000) == 0) continue;
			removeEntity(entities[i]);
			i--;
		}
		currentMenu = (Actor)findEntity(readShort(mapBytes, offset));
		offset += 2;
		cameraX = readShort(mapBytes, offset);
		offset += 2;
		heroY = readShort(mapBytes, offset);
		offset += 2;
		cameraX2 = readShort(mapBytes, offset);
		offset += 2;
		cameraY = readShort(mapBytes, offset);
		offset += 2;
		for (int i = 0; i < entityCount; i++) {
			offset = entities[i].readFrom(mapBytes, offset);
		}
		player2.reset();
		player2.scrollX = flags[206];
		player2.scrollY = flags[207];
		player2.sendEvent(null, 21, 0, 0, 0);
		player2.setState(0);
		mapDirty = true;
		phase = 0;
		autoRepeat2 = false;
		updateCamera();
		separateWalls();
		updateState();
		jumped = true;
	}

	/**
	 * Little-endian and signed: bytes 0x2C 0x01 read as 300, and 0xFF 0xFF read as -1.
	 */
	public static short readShort (byte[] byteBuffer, int n) {
		return (short)((0xFF & byteBuffer[n++]) + ((0xFF & byteBuffer[n]) << 8));
	}
	public static void writeShort (byte[] byteBuffer, int n, short n2) {
		byteBuffer[n++] = (byte)n2;
		byteBuffer[n] = (byte)(n2 >> 8 & 0xFF);
	}
	/**
	 * Low byte first; the top byte supplies the sign.
	 */
	public static int readInt2 (byte[] byteBuffer, int n) {
		return (0xFF & byteBuffer[n++]) + ((0xFF & byteBuffer[n++]) << 8) + ((0xFF & byteBuffer[n++]) << 16) + ((0xFF & byteBuffer[n]) << 24);
	}
	public static void writeInt (byte[] byteBuffer, int n, int n2) {
		byteBuffer[n++] = (byte)n2;
		byteBuffer[n++] = (byte)(n2 >> 8 & 0xFF);
		byteBuffer[n++] = (byte)(n2 >> 16 & 0xFF);
		byteBuffer[n] = (byte)(n2 >> 24);
	}

	// splits the script table into scripts and their steps, measuring each step by
	// walking its commands and noting which frames and flags the scripts need
	private static void parseScripts (byte[] dataBytes2) {
		int offset = 0;
		// The count is a signed byte, so a table holds at most 127 scripts; a higher byte value
		// makes a negative size and the array allocation throws.
		audioBanks = new byte[(int)dataBytes2[offset++]][][];
		levelIndex = new short[audioBanks.length];
		frameOffsets = new short[audioBanks.length];
		for (int i = 0; i < audioBanks.length; i++) {
			int maxTrigger = 0;
			int id = readShort(dataBytes2, offset);
			offset += 2;
			levelIndex[i] = (short)id;
			int offset2;
			int blockCount = dataBytes2[offset++];
			offset += 2;
			audioBanks[i] = new byte[blockCount][];
			for (int i3 = 0; i3 < blockCount; i3++) {
				offset2 = offset;
				int id2 = dataBytes2[offset++];
				offset++; // skip length byte
				int spriteType = -1;
				switch (id2) {
					case 2: {
						Entity entity;
						if ((entity = findEntity(readShort(dataBytes2, offset))) != null && entity.sprite != null) {
							spriteType = entity.sprite.kind;
						}
						offset += 2;
						break;
					}
					case 3:
						spriteType = readShort(dataBytes2, offset);
						offset += 2;
						// The shift count is taken modulo 64, so only kinds 0 to 63 map to
						// distinct bits.
						flagBits |= 1L << spriteType;
						break;
					default:
						break;
				}
				short numcommands = readShort(dataBytes2, offset);
				offset += 2;
				for (int j = 0; j < numcommands; j++) {
					short dataLength = readShort(dataBytes2, offset);
					offset += 2;
					if (dataLength > maxTrigger) maxTrigger = dataLength;
					int lengthBytes = dataBytes2[offset++];
					for (int command = 0; command < lengthBytes; command++) {
						switch (0xFF & dataBytes2[offset++]) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								offset += 4;
								break;
							case 22:
							case 42:
								offset++;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								offset += 4;
								break;
							case 32:
								offset += 2;
								break;
							case 39:
								// Opcode 39 skips 6 bytes in all: these 2 plus 4 from the shared
								// case below.
								offset += 2;
								// fall through
							case 38:
							case 124:
							case 125:
								offset += 4;
								break;
							case 101:
							case 102:
							case 103:
							case 104:
							case 110:
							case 111:
							case 112:
							case 113:
							case 114:
							case 121:
								offset += 2;
								break;
							case 106: {
								short param = readShort(dataBytes2, offset);
								offset += 2;
								if (spriteType == 0) altFrameData[0][param][0]++;
								else if (spriteType == 28) altFrameData[1][param][0]++;
								break;
							}
							case 116: {
								short param2 = readShort(dataBytes2, offset);
								offset += 2;
								if (param2 == 4) flagBits |= 0x800000000000L;
								offset += 2;
								break;
							}
							default:
								break;
						}
					}
				}
				int scriptLength2 = offset - offset2;
				audioBanks[i][i3] = new byte[scriptLength2 + 2]; // two extra bytes hold a short written at run time
				System.arraycopy(dataBytes2, offset2, audioBanks[i][i3], 0, scriptLength2);
			}
			// Holds the largest trigger value over all commands of this script.
			frameOffsets[i] = (short)maxTrigger;
		}
		blockPositions = new short[audioBanks.length];
		// -1 means not started; runScript sets 0 and stopScript sets -2.
		for (int i3 = 0; i3 < blockPositions.length; i3++) blockPositions[i3] = -1;
		blockFlags = new byte[audioBanks.length];
	}

	static int findScriptIndex (int level) {
		for (int i = 0; i < levelIndex.length; i++)
			if (levelIndex[i] == level) return i;
		return -1;
	}
	static void runScript (int index) {
		// A script does not start while player2.scrollX is 0 or less.
		if (player2.scrollX <= 0) return;
		byte[][] scriptSteps = audioBanks[index];
		blockPositions[index] = 0;
		blockFlags[index] |= 1;
		confirmHeld = true;
		for (int i = 0; i < scriptSteps.length; i++) {
			byte[] command = scriptSteps[i];
			byte opcode = command[0];
			Entity target = null;
			// Offset of the first command. Opcode, length byte and the two-byte command count fill
			// bytes 0 to 3, so it is 4; opcodes 2 and 3 carry a two-byte argument before the
			// count, giving 6. It goes into the two spare bytes at the end of the step.
			int start = 4;
			switch (opcode) {
				case 1:
					phase = 1;
					break;
				case 2:
					target = findEntity(readShort(command, 2));
					// Bit 30 keeps a run-time entity alive in runEntities while the script holds
					// it.
					target.bits |= 0x40000000;
					if (target == player2) player2.sendEvent(null, 28, 0, 0, 0);
					start += 2;
					break;
				case 3: // spawns an entity of the given sprite kind and stores its id in the step
					short kind = readShort(command, 2);
					if ((blockFlags[index] & 2) == 0) {
						if (sprites[kind] == null) {
							target = createEntity(24, 0, 0, 0);
						} else {
							target = createEntity(24, kind, 0, 0);
							if (kind == 28)
								((Actor)target).frames = frameData[1][3];
							else if (kind == 0)
								((Actor)target).frames = frameData[0][3];
							else if (kind == 3) ((Actor)target).frames = Pickup.sharedFrames[0];
							else if (kind == 2) ((Actor)target).frames = Pickup.sharedAltFrames[0];
						}
						// Replaces the sprite kind stored in the step with the spawned entity's
						// id. stopScript reads that id back and writes the kind again, so the next
						// run spawns a fresh entity.
						writeShort(command, 2, (short)target.id);
						target.bits |= 0x40002300;
					}
					start += 2;
					break;
				default:
					break;
			}
			// store where the step's commands begin
			writeShort(command, command.length - 2, (short)start);
		}
	}

	static void stopScript (int index) {
		// Does nothing for scripts never started (-1) or already stopped (-2).
		if (blockPositions[index] < 0) return;
		byte[][] scriptSteps2 = audioBanks[index];
		blockPositions[index] = -2;
		blockFlags[index] |= 4;
		blockFlags[index] &= ~1;
		for (int i = 0; i < scriptSteps2.length; i++) {
			byte[] command = scriptSteps2[i];
			byte opcode = command[0];
			Entity target = null;
			switch (opcode) {
				case 1:
					// Phase 2 is set only when loopEnd is at most 1.
					if (loopEnd <= 1) phase = 2;
					break;
				case 2:
					target = findEntity(readShort(command, 2));
					target.bits &= 0xbfffffff;
					target.sendEvent(target, 25, 0, 0, 0);
					break;
				case 3:
					short kind = readShort(command, 2);
					// Blockflag bit 2 suppresses spawning in runScript, and this matches it, so a
					// step that never spawned does not have its id looked up.
					if ((blockFlags[index] & 2) == 0) {
						target = findEntity(kind);
						writeShort(command, 2, (short)target.sprite.kind);
						target.setEnabled(true);
					}
					break;
				default:
					break;
			}
		}
	}
}
