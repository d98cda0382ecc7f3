import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	public static int gameState = -1;

	private static boolean stateFlag;

	private static int subState;

	public static int choice;

	private static int loadedMapRows;

	private static byte[][] byteTables;

	public static boolean featureEnabled;

	public static boolean soundOn;

	public static int sharedValue;

	public static Scene player2;

	public static int activeSlot = -1;

	public static int focusedIndex = -1;

	public static int lastTarget = -1;

	public static String statusText;

	public static String statusText2;

	public static int cursorX = -1;

	public static int currentLevel = -1;

	private static int attackTimer;

	private static int[] stack = new int[16];

	private static int stackIndex;

	private static int[] savedFlags = new int[5];

	public static int currentLevel2;

	public static byte[] entryOrder = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
			23, 24};

	public static int selectedTarget = -1;

	private static int pendingTarget = -1;

	private static int loadStep2;

	private static DataInputStream dataStream;

	private static byte[][][] collisionLayers;

	public static byte[] actionTable;

	public static int[] flags = new int[256];

	public static byte[] extraData;

	private static boolean[] flags2 = new boolean[10];

	private static int pos;

	private static byte[] keyStates = new byte[10];

	private static int stackTop;

	public static int flagWord = 16416;

	static boolean gameOver;

	static boolean bossActive;

	static int animFrame2;

	private static int gcCounter;

	private static long frameTimeMs;

	private static boolean frameReady = false;

	private long gcTimer;

	public static MIDlet midlet;

	public static boolean jumped;

	public static int frameCounter;

	static boolean mapDirty;

	public static int branchFlag;

	private static int fadeLevel;

	public static int brightness;

	public static byte[] saveBuffer = new byte[1600];

	private static boolean autoRepeat2;

	private static Player player;

	private static int currentMusicId = -1;

	private static int queuedMusicId = -1;

	private static int lastSong = -1;

	private static int musicFadeTimer = 0;

	public static int nextState = -1;

	private static int lineCount;

	private static int[][] alternateLayouts;

	/*
	 * Runs the script blocks of a layer whose trigger mask matches. The last byte of a
	 * block holds the position to resume from; returns true when a block stops midway.
	 */
	public static boolean executeBlock(final int layer, final int trigger, final Actor actor)
	{
		if (layer >= 0 && layer < collisionLayers.length)
		{
			final byte[][] blocks = collisionLayers[layer];
			// Scans from the last block to the first. The first matching block that suspends ends
			// the call.
			for (int i = blocks.length - 1; i >= 0; --i)
			{
				final byte[] block = blocks[i];
				if ((block[0] & trigger) == 0)
				{
					continue;
				}
				// After the next line j is 2, past the trigger mask and the condition byte.
				// Condition operands follow in the order 0x20, 0x1, 0x2, 0x4.
				int j = 1;
				++j;
				final byte flag;
				if ((flag = block[1]) != 0)
				{

					if ((flag & 0x20) != 0)
					{
						// Bit 0x20 uses block[2] as an item id that must be held in cursorX or
						// currentLevel.
						++j;
						final int integer = block[2] & 0xFF;
						if (cursorX != integer && currentLevel != integer)
						{
							continue;
						}

					}
					// Bits 0x1 and 0x2 give a flag slot with a minimum and a maximum. Bit 0x4
					// gives a minimum for extraData[layer].
					if ((flag & 1) != 0)
					{
						final int integer2 = block[j++] & 0xFF;
						final int index2 = block[j++] & 0xFF;
						if (flags[integer2] < index2)
						{
							continue;
						}

					}
					if ((flag & 2) != 0)
					{
						final int integer3 = block[j++] & 0xFF;
						final int index2 = block[j++] & 0xFF;
						if (flags[integer3] > index2)
						{
							continue;
						}

					}
					if ((flag & 4) != 0 && extraData[layer] < (block[j++] & 0xFF))
					{
						continue;
					}
				}
				final byte result = block[j++];
				// A trigger with both 0x100 and 0x1 set is a query: it only reports the block's
				// result byte to the actor and runs no ops.
				if ((trigger & 0x101) == 257)
				{
					actor.triggerValue = result;
					return false;
				}
				final int numArgs = block.length - 1;
				// The last byte of a block is the resume offset, read unsigned. Zero means start
				// after the header, so ops must sit at offsets 1 to 255 for a suspend to be stored
				// and found again.
				int opStart = block[block.length - 1] & 0xFF;
				int resumePos = 0;
				if (opStart > 0)
				{
					j = opStart;
					// resumePos marks the op that suspended this block. Ops compare opStart with
					// it to run their second half (apply or finish) instead of starting over.
					resumePos = opStart;
				}
				boolean active = true;
				flagWord = 16416;
				boolean moveGroup = false;
				boolean restartScan = false;

				// Operands are read even when inactive so that j stays aligned with the next
				// opcode.
				while (j < numArgs)
				{
					opStart = j;
					final byte op;
					switch (op = block[j++])
					{
						case 49:
						{
							gameState = 9;
							break;
						}
						case 48:
						{
							final short value = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							// On resume this op finishes only once flags[255] is -1. It then
							// clears the resume offset and ends the call without running later
							// ops.
							if (opStart == resumePos)
							{
								if (flags[255] == -1)
								{
									stackTop = 0;
									block[block.length - 1] = 0;
									return false;
								}
								break;
							}
							player2.sendCommand(actor, 26, 0, 0, 0);
							if (value == 21)
							{
								// Copies five flags, 215 to 219, before switching to scene 13.
								System.arraycopy(flags, 215, savedFlags, 0, savedFlags.length);
								setScene(13);
								break;
							}
							activeSlot = value;
							setStage((byte) 11, 0);
							fadeLevel = 4;
							moveGroup = true;
							break;
						}
						case 47:
						{
							final short key = readShort(block, j);
							j += 2;
							final byte mode = block[j++];
							if (!active)
							{
								break;
							}
							// The key must name an Actor; the result is cast and used without a
							// null check.
							final Actor target = (Actor) findEntity(key);
							if (mode == 5)
							{
								target.stop();
							}
							target.setAction(mode);
							break;
						}
						case 46:
						{
							// flags2 is a stack of saved active states indexed by pos. Pushes
							// pre-increment from 0, so at most nine levels can nest.
							active = flags2[pos--];
							break;
						}
						case 45:
						{
							// Inverts only when the enclosing level was active, so an else branch
							// never runs inside a skipped block.
							if (flags2[pos])
							{
								active = !active;
								break;
							}
							break;
						}
						case 44:
						{
							flags2[++pos] = active;
							final int slot = block[j++] & 0xFF;
							final byte mode2 = block[j++];
							final short value = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							// Mode 0 tests >=, mode 1 tests <= and mode 2 tests ==. Any other mode
							// makes the branch inactive.
							if ((mode2 == 0 && flags[slot] >= value) || (mode2 == 1 && flags[slot] <= value) || (mode2 == 2 && flags[slot] == value))
							{
								active = true;
								break;
							}
							active = false;
							break;
						}
						case 43:
						{
							final short key1 = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							// A key of zero or less targets the acting actor itself.
							final Entity target1 = (key1 <= 0 ? actor : findEntity(key1));
							// Clears the 0x8000000 bit that op 42 sets. Ops 40 and 41 clear and
							// set bit 0x8.
							target1.flags &= 0xF7FFFFFF;
							break;
						}
						case 42:
						{
							final short key2 = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							final Entity target2 = (key2 <= 0 ? actor : findEntity(key2));
							target2.flags |= 0x8000000;
							break;
						}
						case 41:
						{
							final short key3 = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							final Entity target3 = (key3 <= 0 ? actor : findEntity(key3));
							target3.flags |= 0x8;
							break;
						}
						case 40:
						{
							final short key4 = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							final Entity target4 = (key4 <= 0 ? actor : findEntity(key4));
							target4.flags &= 0xFFFFFFF7;
							break;
						}
						case 39:
						{
							if (active)
							{
								toggleMirrorMode();
								break;
							}
							break;
						}
						case 38:
						{
							if (active)
							{
								setStage((byte) 5, 0);
								fadeLevel = 255;
								brightness = 255;
								break;
							}
							break;
						}
						case 37:
						{
							if (active && opStart != resumePos)
							{
								setStage((byte) 4, 0);
								moveGroup = true;
								break;
							}
							break;
						}
						case 36:
						{
							if (active && !soundOn)
							{
								toggleSoundVolume();
								nextState = 19;
								break;
							}
							break;
						}
						case 35:
						{
							if (active && soundOn)
							{
								toggleSoundVolume();
								nextState = 19;
								break;
							}
							break;
						}
						case 34:
						{
							if (active)
							{
								toggleSoundVolume();
								nextState = 19;
								break;
							}
							break;
						}
						case 30:
						{
							if (active)
							{
								if (actor.type == 8 && actor.stats[8] == 4)
								{
									setValue(48, 0, 5, 1);
									for (int idx = 0; idx < unitCounters.length; ++idx)
									{
										unitCounters[idx] = 0;
									}
									for (int idx = 0; idx < alternateLayouts.length; ++idx)
									{
										unitCounters[idx] = -1;
									}
									setScene(3);
								}
								else
								{
									boolean found = false;
									for (int idx = 230; idx <= 237; ++idx)
									{
										if (flags[idx] > 0)
										{
											found = true;
											break;
										}
									}
									if (found)
									{
										setValue(33, 0, 5, 1);
										for (int idx = 0; idx < unitCounters.length; ++idx)
										{
											unitCounters[idx] = 0;
										}
										// The first eight counters take flags 230 to 237, the same
										// range tested above.
										System.arraycopy(flags, 230, unitCounters, 0, 8);
										setScene(1);
									}
								}
								break;
							}
							break;
						}
						case 29:
						{
							if (active)
							{
								if (actor.type == 8 && actor.stats[8] == 4)
								{
									setValue(48, 0, 5, 0);
									for (int idx = 0; idx < unitCounters.length; ++idx)
									{
										unitCounters[idx] = 0;
									}
									for (int idx = 0; idx < alternateLayouts.length; ++idx)
									{
										unitCounters[idx] = -1;
									}
									setScene(3);
								}
								else
								{
									setValue(33, 0, 5, 0);
									for (int idx = 0; idx < unitCounters.length; ++idx)
									{
										unitCounters[idx] = 0;
									}
									for (int idx = 0; idx <= 7; ++idx)
									{
										unitCounters[idx] = -1;
									}
									setScene(1);
								}
								break;
							}
							break;
						}
						case 28:
						{
							final short key5 = readShort(block, j);
							j += 2;
							if (active && (cursorX == key5 || currentLevel == key5))
							{
								// actionTable records are 13 bytes long; for example key 3 starts
								// at byte 39. Bytes 2, 4 and 6 hold the bonuses shown below.
								final int k2 = key5 * 13;
								final short value2 = readShort(actionTable, k2 + 2);
								final short value3 = readShort(actionTable, k2 + 4);
								final short value4 = readShort(actionTable, k2 + 6);
								// The first pass only shows the bonus text and suspends. The
								// resumed pass applies the bonuses and clears whichever slot held
								// the item.
								if (opStart == resumePos)
								{
									if (value3 > 0)
									{
										player2.sendCommand(actor, 17, 0, 0, value3);
									}
									if (value2 > 0)
									{
										player2.sendCommand(actor, 23, 210, 0, value2);
									}
									if (cursorX == key5)
									{
										cursorX = -1;
										focusedIndex = -1;
										statusText = null;
									}
									if (currentLevel == key5)
									{
										currentLevel = -1;
										lastTarget = -1;
										statusText2 = null;
									}
									player2.sendCommand(null, 13, 0, 0, key5);
									if (currentLevel2 != 6)
									{
										autoRepeat2 = true;
									}
									restartScan = true;
									break;
								}
								String s = new String();
								if (value3 > 0)
								{
									s = s + getString(1017);
									s = s + " + " + value3;
								}
								if (value2 > 0)
								{
									s = String.valueOf(s) + getString(1019) + " + " + value2;
								}
								if (value4 > 0)
								{
									s = s + getString(1021);
									s = s + " + " + value4;
								}
								setString(1041, s);
								setScene(7);
								nextState = 16;
								moveGroup = true;
								break;
							}
							break;
						}
						case 27:
						{
							final short key5 = readShort(block, j);
							j += 2;
							if (active && cursorX != key5 && currentLevel != key5)
							{
								if (opStart != resumePos)
								{
									final int k2 = key5 * 13;
									final short value2 = readShort(actionTable, k2);
									final short value3 = readShort(actionTable, k2 + 2);
									final short value4 = readShort(actionTable, k2 + 4);
									final short value5 = readShort(actionTable, k2 + 6);

									setString(1054, getString(value2));
									String s2 = new String();
									if (value4 > 0)
									{
										s2 = String.valueOf(s2) + getString(1017) + " + " + value4;
									}
									if (value3 > 0)
									{
										s2 = String.valueOf(s2) + getString(1019) + " + " + value3;
									}
									if (value5 > 0)
									{
										s2 = String.valueOf(s2) + getString(1021) + " + " + value5;
									}
									setString(1041, s2);
									// Byte 12 of the record is kept in attackTimer. Its bit 0
									// picks scene 11 over scene 5.
									if (((attackTimer = actionTable[k2 + 12]) & 0x1) == 0x0)
									{
										setScene(5);
									}
									else
									{
										setScene(11);
									}
									moveGroup = true;
									break;
								}
								break;
							}
							break;
						}
						case 26:
						case 22:
						{

							// When closing a branch whose parent was active, the saved entry from
							// keyStates is popped back into flags[255].
							if (flags2[pos])
							{
								flags[255] = keyStates[stackTop--];
								player2.sendCommand(null, 21, 0, 0, 0);
							}
							active = flags2[pos--];
							break;
						}
						case 25:
						{
							if (flags2[pos])
							{
								if (flags[255] == 2)
								{
									active = true;
									break;
								}
								active = false;
								break;
							}
							break;
						}
						case 24:
						case 21:
						{
							if (flags2[pos])
							{
								if (flags[255] == 1)
								{
									active = true;
									break;
								}
								active = false;
								break;
							}
							break;
						}
						case 20:

						case 23:
						{
							flags2[++pos] = active;
							if (active)
							{
								if (flags[255] == 0)
								{
									active = true;
									break;
								}
								active = false;
								break;
							}
							break;
						}
						case 19:
						{
							if (flags2[pos])
							{
								flags[255] = keyStates[stackTop--];
								if (!active)
								{
									player2.sendCommand(null, 21, 0, 0, 0);
								}
							}
							active = flags2[pos--];
							break;
						}
						case 18:
						{
							if (flags2[pos])
							{
								active = !active;
							}
							pendingTarget = -1;
							break;
						}
						case 17:
						{
							flags2[++pos] = active;
							if (!active)
							{
								break;
							}
							if (flags[255] == 0)
							{
								active = true;
								// Reads the two bytes just before this opcode, so op 17 must
								// directly follow an op whose last operand is a short item id (for
								// example op 27 or 28).
								final short itemId = readShort(block, (j - 3));
								final int offset = itemId * 13;
								final String name = getString(readShort(actionTable, (offset + 8)));
								// Bit 0x2 of byte 12 sends the item to the cursorX slot; otherwise
								// it goes to currentLevel.
								if ((actionTable[offset + 12] & 0x2) != 0x0)
								{
									cursorX = itemId;
									statusText = name;
								}
								else
								{
									currentLevel = itemId;
									statusText2 = name;
									selectedTarget = pendingTarget;
									// saveBuffer[55] keeps selectedTarget truncated to a byte.
									saveBuffer[55] = (byte) selectedTarget;
									pendingTarget = -1;
								}
								player2.sendCommand(null, 14, 0, 0, itemId);
								break;
							}
							active = false;
							break;
						}
						case 16:
						case 15:
						{
							final short textId = readShort(block, j);
							j += 2;
							final short value3 = readShort(block, j);
							j += 2;
							final short value6 = readShort(block, j);
							j += 2;
							short value7 = 0;
							if (op == 15)
							{
								value7 = readShort(block, j);
								j += 2;
							}
							if (!active)
							{
								break;
							}
							flagWord = 28784;
							if (opStart != resumePos)
							{
								if (actor.type == 8 && actor.stats[11] > 0)
								{
									// Op 15 pushes five ints and op 16 pushes four onto the
									// 16-entry stack.
									stack[stackIndex++] = actor.stats[11];
								}
								else
								{
									stack[stackIndex++] = getValue(6, 2, 1);
								}
								wrapText(getString(textId), 220, 0);
								// Two wrapped lines make a page. For example, five lines give two
								// pages and select the multi-page slot.
								final int pages = lineCount / 2;
								if (op == 15)
								{
									stack[stackIndex++] = value7;
									if (pages > 1)
									{
										activeSlot = 68;
									}
									else
									{
										activeSlot = 1;
									}
								}
								else if (pages > 1)
								{
									activeSlot = 67;
								}
								else
								{
									activeSlot = 2;
								}
								stack[stackIndex++] = value6;
								stack[stackIndex++] = value3;
								stack[stackIndex++] = textId;
								player2.sendCommand(actor, 26, 0, 0, 0);
								setStage((byte) 11, 0);
								moveGroup = true;
								break;
							}
							break;
						}
						case 9:
						{
							final short sceneId = readShort(block, j);
							j += 2;
							short value8 = readShort(block, j);
							j += 2;
							if (!active || opStart == resumePos)
							{
								break;
							}
							player2.sendCommand(actor, 26, 0, 0, 0);
							activeSlot = 6;
							// A negative value falls back to stats[11] of a type 8 actor.
							if (value8 < 0 && actor.type == 8 && actor.stats[11] > 0)
							{
								value8 = actor.stats[11];
							}
							setValue(activeSlot, 2, 1, value8);
							setValue(activeSlot, 3, 1, sceneId);
							setStage((byte) 6, sceneId);
							moveGroup = true;
							break;
						}
						case 8:
						{
							final short key6 = readShort(block, j);
							j += 2;
							final Entity target6;
							if (active && (target6 = getEntity(key6 <= 0 ? actor.id : (int) key6)) != null && target6.script != null)
							{
								target6.flags &= ~8;
							}
							break;
						}
						case 7:
						{
							final byte mode2 = block[j++];
							final int amount = block[j++] & 0xFF;
							if (!active)
							{
								break;
							}
							if (mode2 == 2)
							{
								// Byte arithmetic wraps; for example 250 + 10 stores 4. The 0x4
								// condition compares the signed byte, so stored values above 127
								// count as negative there.
								extraData[layer] = (byte) (extraData[layer] - amount);
							}
							else if (mode2 == 1)
							{
								extraData[layer] = (byte) (extraData[layer] + amount);
							}
							else
							{
								extraData[layer] = (byte) amount;
							}
							// Re-queries the layer with trigger 257 so actor.triggerValue reflects
							// the changed counter.
							executeBlock(layer, 257, actor);
							break;
						}
						case 5:
						{
							final int slot2 = block[j++] & 0xFF;
							final byte mode3 = block[j++];
							final int amount = block[j++] & 0xFF;
							if (!active || opStart == resumePos)
							{
								break;
							}
							if (mode3 == 2)
							{
								player2.sendCommand(actor, 23, slot2, 0, -amount);
							}
							else if (mode3 == 1)
							{
								player2.sendCommand(actor, 23, slot2, 0, amount);
							}
							else
							{
								flags[slot2] = (short) amount;
							}
							player2.sendCommand(actor, 21, 0, 0, 1);
							if (branchFlag != 0)
							{
								moveGroup = true;
								break;
							}
							break;
						}
						case 4:
						{
							final short key7 = readShort(block, j);
							j += 2;
							final Entity target7;
							if (!active || (target7 = selectEntity((key7 <= 0) ? actor.id : (int) key7, false)) == null)
							{
								break;
							}
							target7.flags |= 0x88;
							break;
						}
						case 2:
						{
							final short value9 = readShort(block, j);
							j += 2;
							if (active)
							{
								player2.sendCommand(actor, 17, 0, 0, value9);
							}
							break;
						}
						case 1:
						{
							final byte mode2 = block[j++];
							final short value10 = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							if (mode2 == 2)
							{
								player2.sendCommand(actor, 23, 210, 0, -value10);
								break;
							}
							if (mode2 == 1)
							{
								player2.sendCommand(actor, 23, 210, 0, value10);
								break;
							}
							flags[210] = value10;
							break;
						}
						case 0:
						{
							final short x = readShort(block, j);
							j += 2;
							final short y = readShort(block, j);
							j += 2;
							final short cameraY = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							// Tile units become 8-bit fixed point scaled by 5/4; for example x =
							// 16 gives 5120.
							player2.setPosition((x << 8) * 5 / 4, (y << 8) * 5 / 4);
							// A negative cameraY leaves the camera as it is.
							if (cameraY >= 0)
							{
								player2.cameraY = cameraY;
								player2.setMode(0);
							}
							setKeyLock(-1, 4);
							GameCanvas.mapDirty = true;
							GameCanvas.jumped = true;
							updateCamera();
							break;
						}
					}
					if (moveGroup)
					{
						break;
					}
				}
				// Only a run that reached the end clears the resume offset and the keyStates
				// index.
				if (!moveGroup && j >= numArgs)
				{
					block[block.length - 1] = 0;
					stackTop = 0;
					if (restartScan && i < blocks.length - 1)
					{
						// Setting i to blocks.length makes the loop's decrement restart the scan
						// from the last block.
						i = blocks.length;
						continue;
					}
					return false;
				}
				// Stores the op that stopped the loop, so the next call resumes at it. A true
				// return tells the caller the block is still pending.
				block[block.length - 1] = (byte) opStart;
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public final void run()
	{
		gameState = 17;
		gameOver = false;
		while (!gameOver)
		{
			// While bossActive, set by hideNotify, is true, the loop only spins.
			if (!bossActive)
			{
				final long tick = System.currentTimeMillis();
				++animFrame2;
				final long now = System.currentTimeMillis();
				if (musicFadeTimer > 0)
				{
					// When the countdown ends, queued music is started unless the game is in state
					// 3 with subState 0.
					if (--musicFadeTimer == 0 && (gameState != 3 || subState != 0) && queuedMusicId >= 0)
					{
						nextState = queuedMusicId;
						queuedMusicId = -1;
					}

				}
				else
				{
					repaint();
					// Waits until frameReady is set before the next frame, then clears it.
					while (!frameReady)
					{
						Thread.yield();
					}
					frameReady = false;
				}
				Thread.yield();
				// Collects garbage every 101 frames, and also below once the measured time passes
				// 2000 ms.
				if (++gcCounter > 100)
				{
					gcCounter = 0;
					System.gc();
				}
				final long n = System.currentTimeMillis() - now;
				gcTimer += n;
				if (gcTimer > 2000L)
				{
					gcTimer = 0L;
					System.gc();
				}
				// Caps a frame at about 83 ms. The cap is skipped while loadStep2 is between 1 and
				// 95.
				if (n < 83L && (loadStep2 == 0 || loadStep2 > 95))
				{
					try
					{
						Thread.sleep(83L - n);
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
				GameCanvas.frameTimeMs = System.currentTimeMillis() - tick;
			}
		}
		Display.getDisplay(midlet).setCurrent(null);
		midlet.notifyDestroyed();
	}

	@Override
	public final void hideNotify()
	{
		bossActive = true;
		musicFadeTimer = 4;
		// 400 is Player.STARTED; only playing music is remembered so it can restart on show.
		if (currentMusicId >= 0 && player != null && player.getState() == 400)
		{
			queuedMusicId = currentMusicId;
			stopTrack();
		}
	}

	@Override
	public final void showNotify()
	{
		if (gameState == 7 || gameState == 9 || gameState == 25)
		{
			choice = 1;
		}
		musicFadeTimer = 4;
		bossActive = false;
		resetInput();
		if (gameState == 2)
		{
			setScene(0);
			// In state 2 the queued track becomes lastSong instead of being restarted below.
			lastSong = queuedMusicId;
			queuedMusicId = -1;
		}
		else if (gameState == 3)
		{
			if (subState != 25 && subState != 24 && subState != 23 && subState != 15)
			{
				// Resets loadedMapRows except in subStates 15 and 23 to 25, where choice is set to
				// 1 instead.
				loadedMapRows = 0;
			}
			else
			{
				choice = 1;
			}
		}
		else if (gameState == 25 || gameState == 24)
		{
			choice = 1;
		}
		if (queuedMusicId >= 0)
		{
			nextState = queuedMusicId;
			queuedMusicId = -1;
		}
	}

}
