import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static int stageSeconds;
	public static int gameState = -1;
	private static boolean pending;
	private static int subState;
	private static int[] mainMenuIds = { 1007, 1001, 1002, 1008, 1275, 1003 };
	private static int[] soundIds = { 1007, 1001, 1008, 1275, 1003 };
	private static int[] activeMenuIds;
	public static int choice;
	public static int animPhase;
	private static int loadedMapCols;
	private static int loadedMapRows;
	public static Sprite[] sprites = new Sprite[60];
	private static Sprite[] currentSprites = new Sprite[3];
	public static boolean soundEnabled;
	public static int frameCounter;
	public static Scene player2;
	public static int heldKeys;
	public static int cursorX = -1;
	private static int[] iconIds = new int[] { 1098, 1097, 1099, 1008, 1275, 1101, 1003 };
	private static int helpPageCount = 6;
	private static int difficulty = 2;
	private static long lastTickTime;
	public static int chapter;
	public static int currentLevel2;
	public static byte[] levelOrder = new byte[] { 1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
			23, 24 };
	private static int[] hintTextIds = new int[] { 1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334, 1335, 1336, 1337,
			1412, 1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347, 1143, 1358 };
	public static final short[][][] animationFrames = new short[5][][];
	private static DataInputStream dataStream;
	private static Image backgroundImage;
	public static int[] flags = new int[256];
	static int animFrame;
	static int animFrame2;
	private static int elapsedBase;
	public static byte[] saveBuffer = new byte[1600];
	public static byte[] mapBytes = new byte[7268];
	private static boolean soundEnabled2 = true;
	// id of the sound effect requested by the menus, -1 for none
	public static int soundToPlay = -1;
	private static int lineGap;

	private static void drawHelpScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		switch (choice) {
		case 0:
			int n = GameCanvas.sprites[16].getFrameCount(88);
			GameCanvas.sprites[16].drawFrame(g, 88, animFrame2 % n, 120, 113, 0, 0, 0);
			drawText(g, "\u6e38\u620f\u63cf\u8ff0", 120, 5, 17, 0, 0);
			// The tighter gap of 7 applies only to this block and is restored afterwards.
			int savedGap = lineGap;
			lineGap = 7;
			drawWrappedText(g,
					"\u626e\u6f14\u52c7\u731b\u65e0\u754f\u7684\u6218\u58eb\u3002\u4e16\u754c\u548c\u5e73\u518d\u6b21\u53d7\u5230\u5a01\u80c1\u3002\u4e00\u652f\u6076\u9b54\u519b\u961f\u5df2\u7ecf\u5165\u4fb5\u7f8e\u4e3d\u516c\u4e3b\u7d22\u975e\u4e9a\u7684\u738b\u56fd\u3002\u51ed\u501f\u4e00\u8eab\u7684\u52c7\u6c14\uff0c\u4f60\u51b3\u5b9a\u79bb\u5f00\u6751\u5e84\uff0c\u9a71\u9664\u8fd9\u79cd\u5a01\u80c1\u3002\u4f46\u662f\u901a\u5411\u80dc\u5229\u7684\u9053\u8def\u9065\u8fdc\u800c\u6f2b\u957f\uff0c\u4f7f\u547d\u5c06\u5e26\u4f60\u8fdb\u5165\u827e\u62c9\u897f\u4e9a\u6240\u6709\u88ab\u5404\u79cd\u90aa\u6076\u52bf\u529b\u4fb5\u6270\u7684\u5730\u533a\u3002\u4e00\u4e2a\u63a5\u4e00\u4e2a\u7684\u4efb\u52a1\uff0c\u4e00\u6b21\u53c8\u4e00\u6b21\u7684\u4ea4\u6218\uff0c\u4f60\u5c06\u8d8a\u6765\u8d8a\u63a5\u8fd1\u53d1\u751f\u8fd9\u573a\u707e\u7978\u7684\u6e90\u5934\u3002",
					120, 32, 17, 0, 0, 130, 0, 100);
			lineGap = savedGap;
			break;
		case 1:
			int n2 = GameCanvas.sprites[16].getFrameCount(88);
			GameCanvas.sprites[16].drawFrame(g, 88, animFrame2 % n2, 120, 113, 0, 0, 0);
			drawText(g, "\u6e38\u620f\u89c4\u5219", 120, 5, 17, 0, 0);
			int savedGap2 = lineGap;
			lineGap = 7;
			drawWrappedText(g, "\u626e\u6f14\u52c7\u731b\u65e0\u754f\u7684\u6218\u58eb\uff0c\u8fd0\u7528\u4f60\u7684\u5b9d\u5251\u548c\u5492\u8bed\u6d88\u706d\u654c\u4eba\u3002", 120, 85, 17, 0, 0, 130, 0, 100);
			lineGap = savedGap2;
			break;
		default:
			// With difficulty 2, pages 2 to 5 show pictures 61 to 64.
			int n3 = 61 + choice - difficulty;
			drawHelpPicture(g, n3);
			if (choice == 5)
				drawText(g, "\u6e38\u620f\u754c\u9762", 120, 5, 17, 0, 0);
			else
				drawText(g, "\u6e38\u620f\u64cd\u4f5c", 120, 5, 17, 0, 0);
			if (choice == 2) {
				drawText(g, "/\u5bfc\u822a\u952e\u4e0a", 90, 98, 20, 0, 0);
				drawText(g, "/\u5bfc\u822a\u952e\u5de6", 90, 163, 20, 0, 0);
				drawText(g, "/\u5bfc\u822a\u952e\u53f3", 90, 228, 20, 0, 0);
			}
			if (choice == 3) {
				drawText(g, "/\u5bfc\u822a\u952e\u4e0b", 90, 98, 20, 0, 0);
				drawText(g, "/\u5bfc\u822a\u952e\u786e\u8ba4", 90, 163, 20, 0, 0);
			}
		}
		drawText(g, "" + (choice + 1) + " / " + helpPageCount, 120, 290, 17, 1, 0);
		g.setClip(0, 0, 240, 320);
		drawSoftKeys(g, 1058, 1061);
		// previous page, next page, back
		if (isKeyTapped(4112)) {
			// Adding helpPageCount keeps the result non-negative: page 0 goes back to page 5.
			choice = (choice - 1 + helpPageCount) % helpPageCount;
		} else if (isKeyTapped(8256)) {
			choice = (choice + 1) % helpPageCount;
		} else if (isKeyTapped(65536)) {
			// Help opened as state 23 returns to state 0; otherwise it is a menu sub screen and
			// goes back to subState 0.
			if (gameState == 23) {
				gameState = 0;
				choice = 0;
			} else {
				subState = 0;
				choice = 0;
			}
		}
	}

	private static void drawMenu(Graphics g) {
		g.setColor(-1);
		int n = 0;
		g.fillRect(0, 0, 240, 320);
		g.drawImage(backgroundImage, 0, 0, 0);
		switch (subState) {
		case 0:
			setValue(0, 2, 1, iconIds[animPhase]);
			setValue(0, 2, 3, -4);
			int n4 = 0;
			String label;
			int n5 = measureText(label = getString(iconIds[animPhase]), 0, label.length(), 0) / 2;
			int n6 = 0;
			// Half the label width beyond 26 px shifts the label left, e.g. half width 35 moves x
			// from 120 to 111.
			if (n5 > 26) {
				n6 = n5 - 26;
			}
			Math.max(n5, 30);
			if (iconIds[animPhase] == 1099) {
				if (saveBuffer[0] == 0)
					GameCanvas.sprites[16].drawFrame(g, 85, ++animFrame % GameCanvas.sprites[16].getFrameCount(85), 141, 292, 0, 0, 0);
				setValue(0, 2, 6, 3);
			} else {
				setValue(0, 2, 6, 0);
			}
			setValue(0, 1, 4, 120 - n6);
			int n7 = 0;
			drawCommandsAt(g, 0, 0, 288);
			drawSoftKeys(g, 1077, 1058);
			if (isKeyTapped(49184)) {
				if (iconIds[animPhase] == 1098 || iconIds[animPhase] == 1097) {
					// mapBytes[1] >= 0 marks stored progress; 1097 resumes at the chapter and
					// level held in mapBytes[0] and mapBytes[1].
					if (iconIds[animPhase] == 1097 && mapBytes[1] >= 0) {
						// Drop the menu background before entering state 1 so its memory can be
						// reclaimed.
						backgroundImage = null;
						System.gc();
						chapter = mapBytes[0];
						currentLevel2 = mapBytes[1];
						gameState = 1;
					} else if (mapBytes[1] >= 0) {
						gameState = 24;
						choice = 1;
					} else {
						resetGame();
					}
				} else if (iconIds[animPhase] == 1003) {
					gameState = 25;
					choice = 1;
				} else if (iconIds[animPhase] == 1009) {
					soundEnabled2 = true;
					iconIds[animPhase] = 1008;
					soundToPlay = 18;
				} else if (iconIds[animPhase] == 1008) {
					soundEnabled2 = false;
					iconIds[animPhase] = 1009;
					stopTrack();
				} else if (iconIds[animPhase] == 1101) {
					gameState = 22;
					// Convert the stage time from seconds to milliseconds.
					elapsedBase = stageSeconds * 1000;
				} else if (iconIds[animPhase] == 1275) {
					gameState = 23;
					choice = 0;
				}
				soundToPlay = 2;
			}
			n = iconIds.length;
			break;
		case 2:
			for (int j = 0; j < levelOrder.length; j++) {
				boolean bl2 = j == animPhase;
				// Rows stack upward from the bottom edge: with 26 entries the first is drawn at y
				// 60 and the last at y 310. levelOrder values start at 1, hence the -1 index.
				drawText(g, getString(hintTextIds[levelOrder[j] - 1]), 120, 320 + (j - levelOrder.length) * 10, 17, 0, bl2 ? 1 : 0);
			}
			if (isKeyTapped(49184)) {
				backgroundImage = null;
				System.gc();
				// Clearing the stored level makes the main menu hide the 1097 entry afterwards.
				mapBytes[1] = -1;
				chapter = animPhase;
				currentLevel2 = levelOrder[chapter];
				gameState = 1;
				soundToPlay = 2;
			}
			n = levelOrder.length;
			break;
		}
		// move the cursor, skipping entries that are hidden in the main menu
		if (isKeyTapped(5140)) {
			if (--animPhase < 0) {
				animPhase = n - 1;
			}
			// Order matters: 1097 sits just below 1099 in iconIds, so moving up from index 3 skips
			// 1099 to index 1, then skips 1097 to index 0 when no progress is stored.
			if (0 == subState && iconIds[animPhase] == 1099) {
				--animPhase;
			}
			if (0 == subState && iconIds[animPhase] == 1097 && mapBytes[1] < 0) {
				--animPhase;
			}
			soundToPlay = 1;
		} else if (isKeyTapped(10560)) {
			// Wraps to 0 past the last entry before the hidden-entry skips run.
			animPhase = ++animPhase % n;
			// Mirror order of the upward skip: from index 0, a hidden 1097 steps to 1099, which
			// then steps on to index 3.
			if (0 == subState && iconIds[animPhase] == 1097 && mapBytes[1] < 0) {
				++animPhase;
			}
			if (0 == subState && iconIds[animPhase] == 1099) {
				++animPhase;
			}
			soundToPlay = 1;
		} else if (isKeyTapped(65536) && subState != 0) {
			subState = 0;
			animPhase = 0;
		}
	}

	private static void loadPlayerStats() {
		for (int n = 0; n < 5; ++n) {
			int n2;
			// Row index is the flag value minus the table's first key; below that key the stats
			// for this group stay unchanged.
			if ((n2 = flags[n + 215] - animationFrames[n][0][0]) >= 0) {
				byte b2 = (byte) animationFrames[n][n2][1];
				byte b3 = (byte) animationFrames[n][n2][2];
				if (n == 0) {
					player2.stats[0] = b2;
					player2.stats[1] = b3;
				} else if (n == 1) {
					player2.stats[2] = b2;
					player2.stats[3] = b3;
					player2.stats[4] = (byte) animationFrames[n][n2][14];
					player2.stats[5] = (byte) animationFrames[n][n2][15];
					player2.stats[10] = (byte) animationFrames[n][n2][16];
					player2.stats[11] = (byte) animationFrames[n][n2][17];
				} else if (n == 2) {
					player2.stats[6] = b2;
					player2.stats[7] = b3;
				} else if (n == 3) {
					player2.stats[14] = b2;
					player2.stats[15] = b3;
				}
			}
		}
	}

	public static void setScene(int n) {
		int n3;
		if (n == 12) {
			if (currentLevel2 == 15) {
				return;
			}
			// find a filled slot in 230..237, keeping the remembered one while it is still filled
			boolean bl = false;
			int n2 = 230;
			while (n2 <= 237) {
				if (flags[n2] > 0) {
					if (Scene.targetSlot < 0 || flags[Scene.targetSlot] <= 0) {
						Scene.targetSlot = n2;
					}
					bl = true;
					break;
				}
				++n2;
			}
			if (!bl) {
				return;
			}
			// Slot 230..237 becomes a cursor position 0..7.
			n3 = Scene.targetSlot - 230;
			animPhase = n3;
		} else {
			animPhase = 0;
		}
		gameState = 3;
		subState = n;
		loadedMapCols = 0;
		loadedMapRows = 0;
		lastTickTime = 0L;
		if (n == 20) {
			player2.flags |= 8;
		}
		// Level 15 uses soundIds, the main list without 1002.
		if (n == 0) {
			if (currentLevel2 == 15) {
				activeMenuIds = soundIds;
			} else {
				activeMenuIds = mainMenuIds;
			}
		}
	}
}
