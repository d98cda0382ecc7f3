import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int gameState = -1;
	private static int subState;
	private static int[] menuIds = { 1007, 1001, 1008, 1275, 1003 };
	private static int[] activeMenuIds;
	public static int choice;
	public static int animPhase;
	private static int loadedMapCols;
	private static int loadedMapRows;
	public static Sprite[] sprites = new Sprite[60];
	private static Sprite[] currentSprites = new Sprite[3];
	private static Sprite[] overlays = new Sprite[3];
	public static boolean soundEnabled;
	public static boolean soundOn;
	public static int frameCounter;
	public static Scene player2;
	public static Actor checkpoint;
	public static int focusedIndex = -1;
	public static int lastTarget = -1;
	public static String statusText;
	public static String statusText2;
	public static int travelTimer;
	public static int currentEvent = -1;
	public static int currentEvent2 = -1;
	private static int eventFlags;
	// Shop table: [0], [6], [7] are shown in the shop panel, [1] item type, [2] price, [3] gold and [4] wood bonus
	public static final int[][] collisionBoxes;
	/**
	 * Holds 16 values. Each shop draw pushes four in the order [7], [0], [6], stock.
	 */
	private static int[] argStack = new int[16];
	private static int argTop;
	private static Graphics g2;
	private static int[] iconIds = { 1098, 1097, 1099, 1008, 1275, 1101, 1003 };
	private static long lastTickTime;
	public static int currentLevel2;
	public static final short[][][] animationFrames = new short[5][][];
	public static short[][][] animationFrames2;
	public static int focusIndex = -1;
	private static int lastMap = -1;
	private static DataInputStream dataStream;
	/**
	 * Indexed by id: 210 is compared with prices, 215 + n holds the equipped id of category n,
	 * 230..237 hold shop stock, 251 selects the destination group, and 255 is saved to stateStack.
	 */
	public static int[] flags = new int[256];
	private static byte[] stateStack = new byte[10];
	private static int stackTop;
	static int footerCode;
	static int scrollTick;
	public static int page;
	private static int[] digitValues = new int[4];
	public static byte[] saveBuffer = new byte[1600];
	private static boolean soundEnabled2 = true;
	private static int lastSong = -1;
	public static int nextState = -1;
	private static boolean showHighlight;
	private static int lineHeight;
	private static int charWidth;
	private static int[][] alternateLayouts;

	/**
	 * Draws the screen for subState and handles its input. lastTickTime grows by one on every
	 * call, and the checks against 4, 8 and 30 hold back input or transitions until that many
	 * calls have passed.
	 */
	private static void paintState(Graphics g)
	{
		renderFrame();
		lastTickTime += 1L;
		switch (subState)
		{
			case 1:
			case 2:
			case 21:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				boolean selling = getValue(33, 0, 5) == 1;
				if (selling && flags[animPhase + 230] <= 0)
				{
					boolean anyLeft = false;
					for (int i = 230; i <= 237; i++)
					{
						if (flags[i] > 0)
						{
							anyLeft = true;
							break;
						}
					}
					if (!anyLeft)
					{
						gameState = 2;
						subState = 0;
						return;
					}
					// Step backward to a stocked slot. The loop ends because some flag in 230..237
					// is positive, which needs collisionBoxes to have at most eight rows so every
					// animPhase maps into that range.
					do
					{
						if (--animPhase < 0)
						{
							animPhase = collisionBoxes.length - 1;
						}
					} while (flags[animPhase + 230] <= 0);
				}
				// Integer math truncates. With base 250 the price is 200 when soundOn and 250
				// otherwise. With base 13 and soundOn, 104/10 gives 10. Selling then takes a
				// fifth, so 200 becomes 40.
				int price = collisionBoxes[animPhase][2] * (soundOn ? 8 : 10) / 10;
				if (selling)
				{
					price /= 5;
				}
				argStack[argTop++] = collisionBoxes[animPhase][7];
				argStack[argTop++] = collisionBoxes[animPhase][0];
				argStack[argTop++] = collisionBoxes[animPhase][6];
				argStack[argTop++] = flags[animPhase + 230];
				setLabel(0, "" + price + " " + getString(1442));
				runDrawCommands(g, 3);
				if (subState == 21)
				{
					if (isPressed())
					{
						subState = 1;
					}
					runDrawCommands(g, 57);
				}
				else if (subState == 2)
				{
					setLabel(1, "" + price + " " + getString(1442) + ", " + getString(1035));
					runDrawCommands(g, 4);
					// Column position in a 176-wide layout scaled to the 240-pixel screen. Column
					// 0 gives 27 and column 1 gives 21600/176 = 122.
					setValue(4, 5, 4, (20 + loadedMapCols * 70) * 240 / 176);
					if (isKeyTapped(4112))
					{
						// loadedMapCols is the two-option cursor of the confirm dialog. Only
						// option 0 carries out the trade.
						if (--loadedMapCols < 0)
						{
							loadedMapCols = 1;
						}
						nextState = 1;
					}
					else if (isKeyTapped(8256))
					{
						if (++loadedMapCols > 1)
						{
							loadedMapCols = 0;
						}
						nextState = 1;
					}
					else if (isKeyTapped(49184))
					{
						if (loadedMapCols == 0)
						{
							// A sale removes one unit and credits the price to flag 210 through
							// event 23. A purchase adds one and debits it. goldSpent takes this
							// slot only when no slot is selected yet.
							if (selling)
							{
								unitCounters[animPhase]--;
								flags[animPhase + 230]--;
								player2.sendEvent(null, 23, 210, 0, price);
							}
							else
							{
								flags[animPhase + 230]++;
								player2.sendEvent(null, 23, 210, 0, -price);
								if (Scene.goldSpent < 0)
								{
									Scene.goldSpent = animPhase + 230;
								}
							}
							nextState = 11;
						}
						subState = 1;
					}
					else if (isKeyTapped(65536))
					{
						subState = 1;
						nextState = 2;
					}
				}
				else
				{
					int previous = animPhase;
					if (isKeyTapped(4112))
					{
						// Skips rows whose unitCounters entry is 0. At least one entry must be
						// non-zero or this loop never ends. The same applies to each stepping loop
						// below.
						do
						{
							if (--animPhase < 0)
							{
								animPhase = collisionBoxes.length - 1;
							}
						} while (unitCounters[animPhase] == 0);
						if (animPhase != previous)
						{
							setValue(33, 0, 4, 3);
							nextState = 1;
						}
					}
					else if (isKeyTapped(8256))
					{
						do
						{
							if (++animPhase > collisionBoxes.length - 1)
							{
								animPhase = 0;
							}
						} while (unitCounters[animPhase] == 0);
						if (animPhase != previous)
						{
							setValue(33, 0, 4, -3);
							nextState = 1;
						}
					}
					else if (isKeyTapped(49184))
					{
						if (getValue(33, 0, 5) == 1)
						{
							if (flags[animPhase + 230] > 0)
							{
								subState = 2;
							}
						}
						else if (flags[210] < price)
						{
							subState = 21;
							setValue(57, 2, 1, 1354);
						}
						else if (flags[animPhase + 230] >= collisionBoxes[animPhase][6])
						{
							subState = 21;
							setValue(57, 2, 1, 1355);
						}
						else
						{
							subState = 2;
						}
						loadedMapCols = 0;
						nextState = 2;
					}
					else if (isKeyTapped(65536))
					{
						gameState = 2;
						subState = 0;
						nextState = 1;
					}
				}
				drawSoftKeys(g, 1077, 1061);
				return;
			}
			case 3:
			case 17:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// Layout 48 value 0 means buying. subState 17 always lists owned entries for
				// equipping, and only the shop screen skips row 0.
				boolean buying = getValue(48, 0, 5) == 0 && subState != 17;
				int first = 0;
				if (subState != 17)
				{
					first = 1;
					if (buying)
					{
						setValue(35, 1, 1, 1023);
					}
					else
					{
						setValue(35, 1, 1, 1024);
					}
					if (isKeyTapped(4112))
					{
						setValue(48, 0, 4, 3);
						do
						{
							if (--animPhase < 0)
							{
								animPhase = alternateLayouts.length - 1;
							}
						} while (unitCounters[animPhase] == 0);
						loadedMapCols = 0;
						loadedMapRows = 0;
						nextState = 1;
					}
					else if (isKeyTapped(8256))
					{
						setValue(48, 0, 4, -3);
						do
						{
							if (++animPhase > alternateLayouts.length - 1)
							{
								animPhase = 0;
							}
						} while (unitCounters[animPhase] == 0);
						loadedMapCols = 0;
						loadedMapRows = 0;
						nextState = 1;
					}
				}
				// count the entries that can be listed
				int count = 0;
				for (int i = first; i < animationFrames[animPhase].length; i++)
				{
					short id;
					// Buying lists rows whose level requirement [13] is at most the player's
					// level. Otherwise it lists owned rows, and outside subState 17 the equipped
					// id appears only when more than one is owned, so the equipped copy cannot be
					// sold.
					if ((id = animationFrames[animPhase][i][0]) > 0 && (buying && player2.level >= animationFrames[animPhase][i][13]
							|| !buying && flags[id] > 0 && (subState == 17 || flags[215 + animPhase] != id || flags[id] > 1)))
					{
						// A negative loadedMapCols asks to place the cursor on the equipped entry.
						// The top row is moved so that entry fits the four-line window: equipped
						// at list index 5 gives top row 2, showing rows 2 to 5.
						if (loadedMapCols < 0 && flags[215 + animPhase] == id)
						{
							loadedMapCols = count;
							loadedMapRows = Math.max(0, loadedMapCols - 3);
						}
						count++;
					}
				}
				if (isKeyTapped(1028))
				{
					// Moving above the window top scrolls up one row. Moving below the fourth
					// visible line scrolls down one row.
					if (loadedMapCols > 0 && --loadedMapCols < loadedMapRows)
					{
						loadedMapRows = loadedMapCols;
					}
					nextState = 1;
				}
				else if (isKeyTapped(2304))
				{
					if (loadedMapCols < count - 1 && ++loadedMapCols > loadedMapRows + 3)
					{
						loadedMapRows++;
					}
					nextState = 1;
				}
				int row = first;
				int visible = -1;
				int selectedRow = -1;
				setValue(37, 1, 2, 1521);
				setValue(37, 3, 5, 1526);
				int line = 0;
				while (line < 4)
				{
					short id = 0;
					// Skip to the next listable row. The break fires only once visible reaches the
					// top row, so the first line starts at the window top and later lines take
					// each following listable row.
					for (; row < animationFrames[animPhase].length; row++)
					{
						if ((id = animationFrames[animPhase][row][0]) > 0 && (buying && player2.level >= animationFrames[animPhase][row][13]
								|| !buying && flags[id] > 0 && (subState == 17 || flags[215 + animPhase] != id || flags[id] > 1)))
						{
							visible++;
							if (visible >= loadedMapRows)
							{
								break;
							}
						}
					}
					if (row < animationFrames[animPhase].length)
					{
						setValue(37, line + 4, 1, animationFrames[animPhase][row][3]);
						// & 0xffff reads the stored short as unsigned, so prices up to 65535 fit.
						// A stored -25536 reads as 40000 and sells for 8000.
						setValue(37, line + 8, 1, (animationFrames[animPhase][row][4] & 0xffff) / (buying ? 1 : 5));
						setValue(37, line + 8, 6, 1);
						// The equipped copy is left out of the sellable count.
						setValue(37, line + 12, 1, !buying && subState != 17 && flags[215 + animPhase] == id ? flags[id] - 1 : flags[id]);
						setValue(37, line + 12, 6, 1);
						setValue(37, line + 16, 6, 1);
						if (visible == loadedMapCols)
						{
							selectedRow = row;
							setValue(37, 1, 2, 21 + line * 15);
							setValue(37, 3, 5, 26 + line * 15);
						}
					}
					else
					{
						setValue(37, line + 4, 1, -1);
						setValue(37, line + 8, 6, -1);
						setValue(37, line + 12, 6, -1);
						setValue(37, line + 16, 6, -1);
					}
					line++;
					row++;
				}
				int equippedRow = -1;
				for (int i = 0; i < animationFrames[animPhase].length; i++)
				{
					if (animationFrames[animPhase][i][0] == flags[215 + animPhase])
					{
						equippedRow = i;
						break;
					}
				}
				// compare the three stats of the equipped and the selected entry
				for (int stat = 0; stat < 3; stat++)
				{
					short current = equippedRow >= 0 ? animationFrames[animPhase][equippedRow][stat + 5] : (short) 0;
					short candidate = selectedRow >= 0 ? animationFrames[animPhase][selectedRow][stat + 5] : current;
					int diff = candidate - current;
					int slot = stat << 1;
					// The sign and magnitude of each stat change are drawn separately: colour 3
					// for a lower value and 1 for a higher one.
					if (diff == 0)
					{
						setValue(38, slot, 1, 32);
						setValue(38, slot + 1, 6, -1);
					}
					else if (diff < 0)
					{
						setValue(38, slot, 1, 45);
						setValue(38, slot, 6, 3);
						setValue(38, slot + 1, 6, 3);
					}
					else
					{
						setValue(38, slot, 1, 43);
						setValue(38, slot, 6, 1);
						setValue(38, slot + 1, 6, 1);
					}
					setValue(38, slot + 1, 1, Math.abs(diff));
				}
				if (selectedRow >= 0)
				{
					// preview the stats with the selected entry equipped
					int flagIndex = 215 + animPhase;
					int saved = flags[flagIndex];
					flags[flagIndex] = animationFrames[animPhase][selectedRow][0];
					loadPlayerStats();
					flags[flagIndex] = saved;
				}
				Sprite.target = player2.cameraAngle;
				if (selectedRow >= 0 && isKeyTapped(49184) && lastTickTime > 4L)
				{
					nextState = 2;
					if (subState == 17)
					{
						flags[215 + animPhase] = animationFrames[animPhase][selectedRow][0];
						player2.applyChanges();
						loadPlayerStats();
						subState = 13;
						runDrawCommands(g, 46);
						return;
					}
					short id = animationFrames[animPhase][selectedRow][0];
					// A purchase needs enough in flags[210] and fewer than 9 already owned.
					if (buying && flags[210] < (animationFrames[animPhase][selectedRow][4] & 0xffff))
					{
						subState = 22;
						setValue(57, 2, 1, 1354);
					}
					else if (buying && flags[id] >= 9)
					{
						subState = 22;
						setValue(57, 2, 1, 1073);
					}
					else
					{
						choice = 0;
						// Keeps the selected row and the owned count for the confirm screen in
						// case 15.
						digitValues[0] = selectedRow;
						digitValues[1] = flags[id];
						subState = 15;
					}
				}
				else if (isKeyTapped(65536) && lastTickTime > 4L)
				{
					if (subState == 17)
					{
						subState = 13;
						loadPlayerStats();
						runDrawCommands(g, 46);
					}
					else
					{
						gameState = 2;
						subState = 0;
						loadPlayerStats();
					}
					nextState = 2;
					return;
				}
				if (subState == 17)
				{
					runDrawCommands(g, 46);
					drawCommandsAt(g, 36, 0, 210);
					drawCommandsAt(g, 38, 0, 95);
				}
				else
				{
					runDrawCommands(g, 48);
				}
				drawSoftKeys(g, 1077, 1061);
				return;
			}
			case 5:
			{
				runDrawCommands(g, 10);
				if (isKeyTapped(49184) && lastTickTime > 4L)
				{
					// currentEvent applies when bit 2 of eventFlags is set, and currentEvent2
					// applies otherwise.
					if (currentEvent >= 0 && (eventFlags & 2) != 0 || currentEvent2 >= 0 && (eventFlags & 2) == 0)
					{
						subState = 6;
						animPhase = 1;
						if ((eventFlags & 2) != 0)
						{
							setValue(16, 2, 1, 1063);
						}
						else
						{
							setValue(16, 2, 1, 1126);
						}
					}
					else
					{
						gameState = 2;
						subState = 0;
						// stackTop is incremented before the write, so starting from 0 the first
						// push lands at index 1 and nine pushes fill the ten bytes. The cast keeps
						// only the low byte of flags[255].
						stateStack[++stackTop] = (byte) flags[255];
						flags[255] = 0;
						if (checkpoint != null)
						{
							checkpoint.sendEvent(player2, 1, 0, 0, 0);
						}
						changeState(-1, 0);
					}
					nextState = 2;
					return;
				}
				if (isKeyTapped(65536))
				{
					gameState = 2;
					subState = 0;
					nextState = 2;
					stateStack[++stackTop] = (byte) flags[255];
					flags[255] = 1;
					if (checkpoint != null)
					{
						checkpoint.sendEvent(player2, 1, 0, 0, 0);
						return;
					}
				}
				return;
			}
			case 6:
			case 14:
			{
				if (isKeyTapped(5140))
				{
					if (++animPhase >= 2)
					{
						animPhase = 0;
					}
				}
				else if (isKeyTapped(10560))
				{
					animPhase = ++animPhase % 2;
				}
				else if (isKeyTapped(65536))
				{
					animPhase = 1;
				}
				setValue(16, 5, 4, 70 + animPhase * 58);
				runDrawCommands(g, 16);
				if (isKeyTapped(49184) && lastTickTime > 4L)
				{
					if (animPhase == 1)
					{
						if (6 == subState)
						{
							stateStack[++stackTop] = (byte) flags[255];
							flags[255] = 1;
							if (checkpoint != null)
							{
								checkpoint.sendEvent(player2, 1, 0, 0, 0);
							}
						}
						else
						{
							player2.stop();
							player2.setPosition(player2.locateX(5120), player2.locateY(5120));
						}
						gameState = 2;
						subState = 0;
						nextState = 2;
						return;
					}
					if ((eventFlags & 2) == 0 && currentEvent2 == 13)
					{
						triggerEvent(65, 1, player2);
					}
					if (6 == subState)
					{
						stateStack[++stackTop] = (byte) flags[255];
						flags[255] = 0;
						if (checkpoint != null)
						{
							checkpoint.sendEvent(player2, 1, 0, 0, 0);
						}
					}
					else
					{
						currentEvent2 = -1;
						lastTarget = -1;
						statusText2 = null;
					}
					gameState = 2;
					subState = 0;
					nextState = 2;
					return;
				}
				return;
			}
			case 7:
			{
				runDrawCommands(g, 12);
				if (isPressed() && lastTickTime > 4L)
				{
					gameState = 2;
					subState = 0;
					nextState = 2;
					if (checkpoint != null)
					{
						checkpoint.sendEvent(player2, 1, 0, 0, 0);
					}
					changeState(-1, 0);
					return;
				}
				return;
			}
			case 8:
				return;
			case 9:
			{
				runDrawCommands(g, 13);
				if (isPressed() && lastTickTime > 4L)
				{
					gameState = 2;
					subState = 0;
					nextState = 2;
					player2.sendEvent(null, 21, 0, 0, currentEvent);
					focusedIndex = -1;
					currentEvent = -1;
					statusText = null;
					player2.clearEvent();
					return;
				}
				return;
			}
			case 10:
			{
				// flags[rewardFlag] counts from 1, so level picks string id offset 0 for the first
				// level.
				int level = flags[Scene.rewardFlag] - 1;
				if (Scene.rewardFlag == 226)
				{
					setValue(8, 5, 1, 65280);
					setValue(8, 5, 2, 59686);
					setValue(17, 2, 1, 1124);
					setValue(17, 4, 1, level + 1418);
					setValue(17, 5, 1, -1);
					setValue(17, 6, 1, 1435);
				}
				else if (Scene.rewardFlag == 212)
				{
					setValue(8, 5, 1, 65280);
					setValue(8, 5, 2, 29439);
					setValue(17, 2, 1, 1127);
					setValue(17, 4, 1, level + 1426);
					setValue(17, 5, 1, 1128);
					setValue(17, 6, 1, 1088);
				}
				else if (Scene.rewardFlag == 211)
				{
					setValue(8, 5, 1, 65535);
					setValue(8, 5, 2, 16962);
					setValue(17, 2, 1, 1130);
					setValue(17, 4, 1, level + 1421);
					setValue(17, 5, 1, 1129);
					setValue(17, 6, 1, 1434);
				}
				runDrawCommands(g, 17);
				// Restore layout 8 colours after drawing so other screens keep their own values.
				setValue(8, 5, 1, 65334);
				setValue(8, 5, 2, 10518);
				drawSoftKeys(g, 1077, 1058);
				if (isKeyTapped(49184) && lastTickTime > 8L)
				{
					Scene.rewardFlag = 0;
					gameState = 2;
					subState = 0;
					nextState = 2;
					return;
				}
				return;
			}
			case 11:
			{
				runDrawCommands(g, 11);
				if (isPressed() && lastTickTime > 4L)
				{
					gameState = 2;
					subState = 0;
					nextState = 2;
					stateStack[++stackTop] = (byte) flags[255];
					flags[255] = 0;
					if (checkpoint != null)
					{
						checkpoint.sendEvent(player2, 1, 0, 0, 0);
					}
					changeState(-1, 0);
					return;
				}
				return;
			}
			case 12:
			{
				if (player2.health <= 0)
				{
					gameState = 2;
					subState = 0;
					return;
				}
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// Refresh unitCounters from the stock flags so the stepping below skips rows that
				// have run out.
				System.arraycopy(flags, 230, unitCounters, 0, unitCounters.length);
				setValue(33, 0, 5, 2);
				argStack[argTop++] = collisionBoxes[animPhase][7];
				argStack[argTop++] = collisionBoxes[animPhase][0];
				argStack[argTop++] = collisionBoxes[animPhase][6];
				argStack[argTop++] = flags[animPhase + 230];
				runDrawCommands(g, 33);
				drawSoftKeys(g, 1077, 1061);
				if (getValue(33, 0, 4) == 0)
				{
					if (isKeyPressedOrTapped(4112))
					{
						int previous = animPhase;
						do
						{
							if (--animPhase < 0)
							{
								animPhase = collisionBoxes.length - 1;
							}
						} while (unitCounters[animPhase] <= 0);
						if (animPhase != previous)
						{
							setValue(33, 0, 4, 3);
							nextState = 1;
							return;
						}
						return;
					}
					if (isKeyPressedOrTapped(8256))
					{
						int previous = animPhase;
						do
						{
							if (++animPhase > collisionBoxes.length - 1)
							{
								animPhase = 0;
							}
						} while (unitCounters[animPhase] <= 0);
						if (animPhase != previous)
						{
							setValue(33, 0, 4, -3);
							nextState = 1;
							return;
						}
						return;
					}
					if (isKeyTapped(49184))
					{
						// goldSpent becomes the flag index of the used slot, and item is the
						// matching row of collisionBoxes.
						int item = (Scene.goldSpent = 230 + animPhase) - 230;
						int gold = collisionBoxes[item][3];
						int wood = collisionBoxes[item][4];
						if (gold > 0)
						{
							player2.sendEvent(player2, 23, 201, 0, gold);
						}
						if (wood > 0)
						{
							player2.sendEvent(player2, 23, 202, 0, wood);
						}
						Scene.goldIndex = item;
						if (item == 4)
						{
							Scene.footerText = footerCode;
						}
						else if (item == 5)
						{
							Scene.footerText = footerCode;
						}
						else if (item == 6)
						{
							Scene.footerText = footerCode;
						}
						else if (item == 7)
						{
							Scene.footerText = footerCode;
						}
						else
						{
							Scene.footerText = -1;
						}
						// When the slot runs out, search forward through 230..237 and wrap from
						// 237 to 230 for a slot that still has stock. goldSpent becomes -1 if none
						// is found.
						if (--flags[Scene.goldSpent] <= 0)
						{
							// used up: move the selection to the next slot that still holds items
							int slot = Scene.goldSpent;
							Scene.goldSpent = -1;
							if (slot < 0)
							{
								slot = 230;
							}
							int start = slot;
							do
							{
								if (++slot > 237)
								{
									slot = 230;
								}
								if (slot < 230)
								{
									slot = 237;
								}
								if (flags[slot] > 0)
								{
									Scene.goldSpent = slot;
									break;
								}
							} while (slot != start);
						}
						player2.entity = createEntity(14, 18, player2.spawnX, player2.spawnY);
						player2.entity.setType(collisionBoxes[item][1]);
						placeActor(player2.entity);
						player2.playEffect(132);
						gameState = 2;
						subState = 0;
						nextState = 16;
						return;
					}
					if (isKeyTapped(65544))
					{
						Scene.goldSpent = 230 + animPhase;
						gameState = 2;
						subState = 0;
						return;
					}
				}
				return;
			}
			case 13:
			{
				Sprite.target = player2.cameraAngle;
				runDrawCommands(g, 46);
				if (isKeyTapped(1028))
				{
					if (--animPhase < 0)
					{
						animPhase = alternateLayouts.length - 1;
					}
					loadedMapCols = -1;
					nextState = 1;
				}
				else if (isKeyTapped(2304))
				{
					if (++animPhase > alternateLayouts.length - 1)
					{
						animPhase = 0;
					}
					loadedMapCols = -1;
					nextState = 1;
				}
				else if (isKeyTapped(16416))
				{
					subState = 17;
					loadedMapCols = -1;
					nextState = 2;
				}
				else if (isKeyTapped(32768))
				{
					gameState = 2;
					subState = 0;
				}
				// Tabs are 18 pixels apart.
				setValue(21, 2, 5, 210 + 18 * animPhase);
				setValue(21, 1, 2, 205 + 18 * animPhase);
				runDrawCommands(g, 21);
				break;
			}
			case 15:
			case 19:
			{
				boolean buying = getValue(48, 0, 5) == 0;
				if (isKeyTapped(4112))
				{
					if (--choice < 0)
					{
						choice = 1;
					}
					nextState = 1;
				}
				else if (isKeyTapped(8256))
				{
					if (++choice > 1)
					{
						choice = 0;
					}
					nextState = 1;
				}
				else if (isKeyTapped(49184) && lastTickTime > 4L)
				{
					if (choice == 0)
					{
						if (subState != 19)
						{
							subState = 3;
							if (buying)
							{
								// A purchase charges the full price, then moves to subState 19 to
								// offer equipping. A sale returns a fifth of the price and sets
								// subState 3.
								flags[210] -= animationFrames[animPhase][digitValues[0]][4] & 0xffff;
								flags[animationFrames[animPhase][digitValues[0]][0]]++;
								subState = 19;
								nextState = 11;
							}
							else
							{
								flags[210] += (animationFrames[animPhase][digitValues[0]][4] & 0xffff) / 5;
								flags[animationFrames[animPhase][digitValues[0]][0]]--;
							}
						}
						else
						{
							flags[215 + animPhase] = animationFrames[animPhase][digitValues[0]][0];
							player2.applyChanges();
							subState = 3;
						}
					}
					else
					{
						subState = 3;
					}
					nextState = 2;
				}
				Sprite.target = player2.cameraAngle;
				setValue(47, 5, 4, 73 + choice * 60);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				runDrawCommands(g, 48);
				setValue(47, 4, 1, subState == 19 ? 1263 : buying ? 1261 : 1311);
				runDrawCommands(g, 47);
				return;
			}
			case 16:
				return;
			case 18:
			case 26:
			case 27:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				short[][] destinations = animationFrames2[flags[251]];
				int base = flags[251] * 5;
				// bit 1 marks destinations above the player's level
				for (int i = 0; i < destinations.length; i++)
				{
					if (destinations[i][2] >= player2.level + 3)
					{
						saveBuffer[base + 45 + i] = 1;
					}
					else
					{
						saveBuffer[base + 45 + i] &= ~1;
					}
				}
				// Four lines are drawn from the top index animPhase, so the group needs at least
				// animPhase + 4 destinations.
				for (int i = 0; i < 4; i++)
				{
					byte state;
					if (((state = saveBuffer[base + 45 + animPhase + i]) & 1) != 0)
					{
						setValue(49, i + 5, 6, 3);
						setValue(49, i + 9, 2, -1);
					}
					else if ((state & 2) != 0)
					{
						setValue(49, i + 5, 6, 1);
						setValue(49, i + 9, 2, 97);
					}
					else
					{
						if (state == 0)
						{
							setValue(49, i + 9, 2, 85);
						}
						else
						{
							setValue(49, i + 9, 2, -1);
						}
						setValue(49, i + 5, 6, 0);
					}
					setLabel(i, getString(1443) + " " + destinations[i + animPhase][2] + "    " + getString(destinations[i + animPhase][0]));
				}
				// Cursor row relative to the window top, 24 pixels per line: choice 3 with top 1
				// gives 166.
				int cursorY = 118 + (choice - animPhase) * 24;
				setValue(49, 13, 5, cursorY);
				setValue(49, 4, 2, cursorY);
				runDrawCommands(g, 49);
				if (subState != 26 && subState != 27)
				{
					if (choice > 0 && isKeyTapped(1028))
					{
						if (--choice < animPhase)
						{
							animPhase--;
							return;
						}
						return;
					}
					if (choice < destinations.length - 1 && isKeyTapped(2304))
					{
						if (++choice >= animPhase + 4)
						{
							animPhase++;
							return;
						}
						return;
					}
					if (isKeyTapped(65536))
					{
						gameState = 2;
						subState = 0;
						return;
					}
					if (isKeyTapped(16416))
					{
						byte state;
						if (((state = saveBuffer[base + 45 + choice]) & 1) != 0)
						{
							subState = 26;
							return;
						}
						if ((state & 2) != 0)
						{
							subState = 27;
							return;
						}
						lastMap = choice;
						travelTimer = 0;
						// Bit 4 records that this destination has been travelled to. An entry
						// whose state byte is still 0 gets marker 85 when drawn.
						saveBuffer[base + 45 + choice] |= 4;
						flags[250] = 0;
						player2.targetMap = destinations[choice][1];
						player2.sendEvent(player2, 1, 0, 0, 0);
						if (subState != 5 && subState != 11)
						{
							gameState = 2;
							subState = 0;
							return;
						}
					}
					return;
				}
				g.setColor(0);
				g2.setClip(0, 0, 240, 320);
				g2.fillRect(0, 0, 240, 320);
				drawTextBox(g2, getString(subState == 26 ? 1414 : 1416), 120, 140, 17, 0, 1, 140, 0, 10);
				if (isPressed())
				{
					subState = 18;
					return;
				}
				return;
			}
			case 20:
			{
				g.setColor(0);
				g.fillRect(0, 40, 240, 280);
				drawMarquee(getString(1353), 240, 120, 100, (int) lastTickTime);
				Sprite sprite = sprites[0];
				Sprite.target = player2.cameraAngle;
				sprite.paintFrame(g2, 198, (int) (lastTickTime % sprite.frameCount(198)), 120, 244, 0, 0, 0);
				if (lastTickTime > 30L)
				{
					if (Scene.rewardFlag > 0)
					{
						changeSubState(10);
					}
					else
					{
						gameState = 2;
						subState = 0;
					}
					player2.stateFlags &= ~8;
					return;
				}
				return;
			}
			case 22:
			{
				Sprite.target = player2.cameraAngle;
				runDrawCommands(g, 48);
				runDrawCommands(g, 57);
				if (isPressed())
				{
					subState = 3;
					return;
				}
				return;
			}
			case 23:
			{
				g2.setColor(0);
				g.fillRect(0, 0, 240, 320);
				setValue(53, 1, 1, 1386);
				setValue(53, 4, 5, getValue(53, 2 + choice, 3));
				runDrawCommands(g, 53);
				drawSoftKeys(g, 1077, 1058);
				if (isKeyTapped(3332))
				{
					// choice alternates 0 and 1. These dialogs open with choice 1, so confirming
					// acts only after moving to option 0.
					choice = ++choice % 2;
					return;
				}
				if (isKeyTapped(49184))
				{
					if (choice == 0)
					{
						gameState = 16;
						return;
					}
					changeSubState(0);
					return;
				}
				return;
			}
			case 24:
			{
				g2.setColor(0);
				g.fillRect(0, 0, 240, 320);
				setValue(53, 1, 1, 1387);
				setValue(53, 4, 5, getValue(53, 2 + choice, 3));
				runDrawCommands(g, 53);
				drawSoftKeys(g, 1077, 1058);
				if (isKeyTapped(3332))
				{
					choice = ++choice % 2;
					return;
				}
				if (isKeyTapped(49184))
				{
					if (choice == 0)
					{
						resetGame();
						nextState = 18;
						gameState = 0;
						subState = 0;
						animPhase = 1;
						return;
					}
					changeSubState(0);
					return;
				}
				return;
			}
			case 25:
			{
				g2.setColor(0);
				g.fillRect(0, 0, 240, 320);
				setValue(53, 1, 1, 1388);
				setValue(53, 4, 5, getValue(53, 2 + choice, 3));
				runDrawCommands(g, 53);
				drawSoftKeys(g, 1077, 1058);
				if (isKeyTapped(3332))
				{
					choice = ++choice % 2;
					return;
				}
				if (isKeyTapped(49184))
				{
					if (choice == 0)
					{
						gameState = 9;
						return;
					}
					changeSubState(0);
					return;
				}
				return;
			}
			case 28:
				paintSubMenu(g2);
				return;
			default:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				drawText(g, getString(1006), 120, 86, 17, 0, 1);
				// On this menu loadedMapRows is the highlighted entry index.
				for (int i = 0; i < activeMenuIds.length; i++)
				{
					int type;
					if (i != loadedMapRows)
					{
						type = 0;
					}
					else
					{
						type = 1;
					}
					drawText(g, getString(activeMenuIds[i]), 120, 160 + i * (lineHeight + 4) - 30, 17, 0, type);
					if (showHighlight && i == loadedMapRows)
					{
						int frameCount = sprites[16].frameCount(72);
						// Places the highlight 22 pixels left of the centred text. Six characters
						// with charWidth 6 give 60/2 = 30, so x = 68.
						sprites[16].paintFrame(g, 72, scrollTick % frameCount, 120 - (getString(activeMenuIds[i]).length() * (charWidth + 4) >> 1) - 22,
								160 + i * (lineHeight + 4) - 26, 0, 0, 0);
					}
				}
				if (isKeyTapped(49184))
				{
					switch (activeMenuIds[loadedMapRows])
					{
						case 1001:
							subState = 24;
							choice = 1;
							break;
						case 1002:
							subState = 25;
							choice = 1;
							break;
						case 1003:
							subState = 23;
							choice = 1;
							break;
						case 1007:
							gameState = 2;
							if (currentLevel2 == 4)
							{
								nextState = 21;
								break;
							}
							if (lastSong >= 0)
							{
								nextState = lastSong;
								lastSong = -1;
							}
							break;
						case 1008:
							soundEnabled2 = false;
							// The sound entry must sit third from the end of activeMenuIds.
							// iconIds[3] is switched along with it so both lists show the same
							// entry.
							activeMenuIds[activeMenuIds.length - 3] = 1009;
							iconIds[3] = 1009;
							break;
						case 1009:
							soundEnabled2 = true;
							activeMenuIds[activeMenuIds.length - 3] = 1008;
							iconIds[3] = 1008;
							break;
						case 1134:
							subState = 13;
							break;
						case 1275:
							subState = 28;
							choice = 0;
							break;
						default:
							break;
					}
					nextState = 2;
					break;
				}
				if (isKeyTapped(1028))
				{
					if (--loadedMapRows < 0)
					{
						loadedMapRows = activeMenuIds.length - 1;
					}
					nextState = 1;
					break;
				}
				if (isKeyTapped(2304))
				{
					loadedMapRows = ++loadedMapRows % activeMenuIds.length;
					nextState = 1;
				}
				break;
			}
		}
		// Reached only from cases that break, which are 13 and the menu. Every other case returns
		// earlier and draws its own soft keys if any.
		drawSoftKeys(g, 1077, 1058);
	}
}
