import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  private static int hudBase;
  private static int hudLimit;
  private static boolean initialized = false;
  public static int pendingState = -1;
  private static boolean modeFlag;
  private static int stepCount;
  private static int[] mainMenuIds = new int[] { 1007, 1001, 1002, 1008, 1275, 1003 };
  private static int[] soundIds = new int[] { 1007, 1001, 1008, 1275, 1003 };
  private static int[] menuIds;
  public static int choice;
  public static int animPhase;
  private static int pendingCols;
  private static int pendingRows;
  private static Sprite[] spriteSlots = new Sprite[2];
  public static Sprite[] sprites = new Sprite[60];
  public static byte[][][] frameData;
  private static byte[][][] altFrameData;
  private static byte[] tileBuffer;
  public static byte[][] tileData;
  private static Sprite[] currentSprites = new Sprite[3];
  private static byte[][] altTileMaps;
  private static Sprite[] overlays = new Sprite[3];
  private static byte[] mapBytes2;
  public static boolean soundEnabled;
  public static int audioMode;
  public static boolean soundOn;
  public static int baseX;
  public static int frameCount;
  public static Scene player2;
  public static Actor player;
  private static Actor secondActor;
  public static Random random = new Random();
  public static Vector effectList = new Vector(20);
  public static Vector messageQueue = new Vector(10);
  public static int activeSlot = -1;
  public static int focusedIndex = -1;
  public static int lastTarget = -1;
  public static String statusText;
  public static String statusText2;
  public static int heldKeys;
  public static int cursorX = -1;
  public static int currentLevel = -1;
  private static int viewIndex;
  public static final int[][] collisionBoxes;
  /**
   * boxStates gets one entry per row of collisionBoxes, whose array is assigned inside this
   * initializer. Adding a row grows both.
   */
  private static int[] boxStates = new int[(collisionBoxes = new int[][] { { 1026, 0, 50, 50, 0, 0, 9, 1037, 40 },
      { 1027, 1, 500, 200, 0, 0, 9, 1038, 20 }, { 1028, 2, 2000, 0, 150, 0, 9, 1039, 10 },
      { 1030, 3, 3000, 9999, 9999, -1, 1, 1033, 6 }, { 1276, 12, 2000, 0, 0, 0, 9, 1277, 6 },
      { 1278, 11, 2000, 0, 0, 0, 9, 1279, 6 }, { 1280, 13, 3000, 0, 0, 0, 9, 1281, 6 },
      { 1282, 14, 2000, 0, 0, 0, 9, 1283, 6 } }).length];
  private static String[] stringTable;
  private static String[] extraStrings;
  private static int[] argStack = new int[16];
  private static int argTop;
  private static Graphics screenGraphics;
  private static int[] iconIds = new int[] { 1098, 1097, 1099, 1008, 1275, 1101, 1003 };
  private static int cheatStep;
  private static boolean waiting;
  static boolean busy;
  private static int speedSetting = 6;
  private static int difficulty = 2;
  private static int[] comboCounters = new int[5];
  private static long lastTickTime;
  private static int[][] effectQueue = new int[20][7];
  private static int deathTimer;
  /**
   * The count is 29 plus the length of the extra character list, so editing that list changes
   * charSetSize.
   */
  private static int charSetSize = 29
      + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642"
      .length();
  private static int loadStep = 0;
  public static int chapter;
  public static int gameState;
  public static byte[] levelOrder = new byte[] { 1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11,
      12, 13, 14, 22, 23, 24 };
  private static int[] itemTextIds = new int[] { 1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334,
      1335, 1336, 1337, 1412, 1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347,
      1143, 1358 };
  private static int[] itemFlags = new int[] { 17043521, 17043521, 17043521, 51130563, 51130563, 51130563, 51130563,
      17043521, 17043521, 34095234, 17055809, 34087042, 17043521, 17043521, 17043521, 17043521, 51130563, 0, 17043976,
      51130563, 17043521, 17043521, 17055809, 17055809, 17043521, 17043716, 0, 0, 0, 51130563, 17043521, 17043521,
      51130563 };
  public static int cameraX3;
  private static String lastHeader;
  private static String lastSubHeader;
  private static String footerText;
  private static String headerText;
  private static String hintText;
  private static String infoText;
  private static String pendingItem;
  private static String dialogText;
  private static String titleText;
  private static String captionText;
  public static final short[][][] animationFrames = new short[5][][];
  private static String[] labels;
  public static short[][][] animationFrames2;
  public static int focusIndex = -1;
  private static int lastMap = -1;
  private static short[] animationTable;
  private static short[] animationOffsets;
  private static int loadStep2;
  private static DataInputStream dataStream;
  private static Image backgroundImage;
  private static Image buttonImage;
  private static byte[][][] imageData;
  public static byte[] actionTable;
  public static int[] flags = new int[256];
  public static byte[] scriptData;
  private static boolean[] flags2 = new boolean[10];
  private static int flagIndex;
  private static byte[] keyStates = new byte[10];
  private static int stackTop;
  public static int flagWord = 16416;
  static boolean gameOver;
  static boolean bossActive;
  static int animFrame;
  static int animFrame2;
  private static int tickCount;
  private static long lastKeyTime;
  private static boolean keyRepeat = false;
  private long gcTimer;
  public static MIDlet midlet;
  private static GameCanvas instance;
  private static Image[] backImages = new Image[1];
  private static Graphics[] backGraphics = new Graphics[1];
  private static int bufferW;
  private static int bufferH;
  public static boolean jumped;
  private static int[] cachedX = new int[1];
  private static int[] cachedY = new int[1];
  private static int[] cachedWidth = new int[1];
  private static int[] cachedHeight = new int[1];
  private static int[] mapMinX = new int[1];
  private static int[] mapMinY = new int[1];
  private static int[] mapMaxX = new int[1];
  private static int[] mapMaxY = new int[1];
  private static int keysDown;
  private static int keysPressed;
  private static int keysReleased;
  private static int keysHeld;
  public static int mapCols;
  public static int mapRows;
  private static int altMapCols;
  private static int altMapRows;
  static Actor menu;
  private static int unitCount;
  private static Unit[] units;
  public static int phase;
  public static int camX;
  public static int camY;
  public static int keyCount;
  public static int hpMax;
  private static int fireCooldown;
  private static int fireTimer;
  public static int cameraX;
  public static int heroY;
  public static int cameraX2;
  public static int cameraY;
  public static Entity activeScreen;
  private static Entity focusEntity;
  static boolean mapDirty;
  public static Actor cursorActor;
  public static int[] filterIds = new int[4];
  private static int blinkTimer;
  private static int comboTimer;
  public static int bossHealth;
  private static int returnTimer;
  private static int cameraSpeedX;
  private static int cameraSpeedY;
  private static int[] pathStepTable = new int[] { 2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2 };
  private static int shakeIndex;
  private static int shakePhase;
  public static int branchFlag;
  private static int cursorBlink;
  private static int progress;
  private static int fadeLevel;
  public static int brightness;
  private static int overlayAlpha;
  public static int bonusTimer = -1;
  private static boolean bonusActive;
  private static boolean confirmHeld;
  private static int activeItemSlot = -1;
  private static int elapsedBase;
  public static int drawCount;
  private static int[] digitValues = new int[4];
  private static Vector effectList2 = new Vector(10);
  private static Vector animatedEntities = new Vector(10);
  private static int enemyCooldown;
  static int flashFrames;
  public static Entity[] entities;
  private static int entityCount2;
  public static int entityCount;
  private static int[][] entityStates;
  private static int gridSize;
  private static long stateTime;
  private static int[] stateValues;
  public static int dropCount;
  public static int pendingY;
  public static int bossCount;
  public static byte[] saveBuffer = new byte[1600];
  private static boolean saveDirty;
  public static byte[] mapBytes = new byte[7268];
  private static byte[][][] audioBanks;
  private static short[] levelIndex;
  public static short[] blockPositions;
  public static short[] frameOffsets;
  public static byte[] blockFlags;
  private static int titleTimer;
  private static int titleAlpha;
  private static long[] keyDownTime = new long[22];
  private static long[] keyDuration = new long[22];
  private static int keyPending;
  private static int keyReleasedMask;
  private static int dragX = 0;
  private static int dragY = 0;
  private static int keysNewlyPressed = 0;
  private static int keysNewlyReleased = 0;
  private static int musicVolume;
  private static int musicTrack;
  private static boolean soundEnabled2 = true;
  private static byte[][] musicPatterns;
  private static Player musicPlayer;
  private static int currentMusicId = -1;
  private static int queuedMusicId = -1;
  private static int lastSong = -1;
  private static int musicFadeTimer = 0;
  public static int nextState = -1;
  private static int[] fontSizes = new int[] { 12, 24 };
  private static int charSpacing = -1;
  private static int textColor;
  private static int shadowColor;
  private static boolean showHighlight;
  private static Font smallFont;
  private static int lineHeight;
  private static int charWidth;
  private static int splashFrame;
  private static Image splashImage;
  private static boolean showHud;
  private static char[] charBuffer;
  private static int[] lineBounds;
  private static int lineCount;
  private static String currentText;
  private static String nextMessage;
  private static int lineGap;
  private static int messageTimer;
  private static int menuColumns;
  private static String[] logLines;
  private static int[] lineStarts;
  private static int[] lineEnds;
  private static int[] enemyX;
  private static int[] enemyY;
  private static int[] enemyHp;
  private static int[] enemyType;
  private static byte[] enemyState;
  private static int nextEnemySlot;
  private static int enemyLimit;
  private static boolean hudVisible;
  private static boolean particlesInited;
  private static int cachedSprite;
  private static final int[] directionDeltas;
  private static boolean cloudsInitialized;
  static int actionIndex;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static int[] actionTargets;
  private static int[] actionKeys;
  private static int[] actionIcons;
  public static final int[][] tileRecipes;
  private static int[][] alternateLayouts;
  private static byte[] keyCaptureMap;
  private static int stringCount;
  private static long nextJumpTime;
  private static long nextClimbTime;
  private static byte[] scriptBuffer;
  private static int inputPos;
  private static short[] dataTable;

  static {
    int[] colors = new int[] { 16297016, 3670016, 0, 16777215 };
    textColor = 16562763;
    shadowColor = 0;
    showHighlight = true;
    smallFont = Font.getFont(0, 0, 8);
    lineHeight = 15;
    charWidth = 12;
    splashFrame = 0;
    showHud = true;
    charBuffer = new char[16];
    lineBounds = new int[400];
    lineGap = 5;
    menuColumns = 2;
    logLines = new String[20];
    // These five arrays are parallel, indexed by the same enemy slot, with room for 120 enemies.
    enemyX = new int[120];
    enemyY = new int[120];
    enemyHp = new int[120];
    enemyType = new int[120];
    enemyState = new byte[120];
    hudVisible = false;
    particlesInited = false;
    directionDeltas = new int[] { -1, 1 };
    actionIndex = -1;
    actionTargets = new int[] { 275, 277, 278, 279, 280 };
    actionKeys = new int[] { 16416, 1028, 2304, 8256 };
    actionIcons = new int[] { 53, 50, 56, 54 };
    tileRecipes = new int[][] { { 17 }, { 17, 19 }, { 6 }, { 9, 7 }, { 6, 20, 65 }, { 6, 32, 20 }, { 12, 20 },
        { 12, 47 }, { 12, 7, 20 }, { 12, 7, 35 }, { 13, 7, 35 }, { 21, 6, 7 }, { 13, 12, 21 }, { 7, 35, 36 },
        { 13, 48, 49 }, { 11 }, { 9, 17 }, { 9, 7 }, { 9, 15, 53 }, { 9, 21, 67 } };
    alternateLayouts = new int[][] { { 1041, 6 }, { 1041, 7 }, { 1041, 8 }, { 1041, 9 }, { 1041, 10 } };
  }

  public GameCanvas() {
    setFullScreenMode(true);
    instance = this;
    if (!initialized) {
      initialized = true;
    }
    hudBase = 247;
    // hudLimit is always 28 pixels past hudBase, which gives 275.
    hudLimit = 28 + hudBase;
  }

  public static int readUnsignedShortLE(DataInputStream dis) {
    try {
      // Java evaluates operands left to right, so the first byte read is the low byte. Example:
      // 0x34 then 0x12 gives 0x1234 = 4660. At end of stream read() returns -1, which the mask
      // turns into 0xFF.
      return (dis.read() & 0xFF) + ((dis.read() & 0xFF) << 8);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static short readShortLE(DataInputStream dis) {
    try {
      // The cast sign-extends bit 15, so bytes 0xFF, 0xFF give -1 rather than 65535.
      return (short)((dis.read() & 0xFF) + ((dis.read() & 0xFF) << 8));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static int readIntLE(DataInputStream dis) {
    try {
      // Bytes are little endian, and the top byte lands in the sign bit, so 0x80 as the last byte
      // gives a negative result.
      return (dis.read() & 0xFF) + ((dis.read() & 0xFF) << 8) + ((dis
        .read() & 0xFF) << 16) + ((dis.read() & 0xFF) << 24);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static byte[] readBytes(DataInputStream dis, int count) {
    // The result always has exactly count bytes. A single read() may fill fewer, and any bytes it
    // leaves stay zero. Exceptions are swallowed, and the buffer is returned anyway.
    byte[] buffer = new byte[count];

    try { dis.read(buffer); }
    catch (Exception exception) {} return buffer;
  }

  public static byte getTileTypeAt(int x, int y) {
    // World coordinates are 8.8 fixed point; >> 8 converts them to pixels before the tile lookup.
    return getTileKind(tileIndexAt(x >> 8, y >> 8));
  }

  public static byte getTileType(int index) {
    if (index >= 0 && index < mapBytes2.length) {
      return mapBytes2[index];
    }
    // Any index outside the current layer, including the -1 from tileIndexAt, reads as kind 30.
    return 30;
  }

  // Resolves a tile's effective kind; tiles 17-19 take the kind of the tile above them.
  public static byte getTileKind(int index) {
    byte type;
    if ((type = getTileType(index)) == 17 || type == 18 || type == 19) {

      if ((type = getTileKind(index - mapCols)) == 30)
      {
        type = 31;
      }
    }
    else if (type == 24 || type == 25) {

      type = 20;
    } else if (type == -1) {

      type = 31;
    } else if (type == -2) {

      type = 30;
    }

    return type;
  }

  public static void fillTileRect(int x1, int y1, int x2, int y2, byte value) {
    // Positions are 8.8 fixed point, so >> 8 gives pixels. The +10 and -10 keep only tiles the
    // rectangle covers by more than half a 20-pixel tile. Example with baseX 0: x1 = 35 px gives
    // 45 / 20 = column 2, so column 1 (pixels 20-39) stays untouched. Rows never subtract baseX.
    int left = ((x1 >> 8) + 10 - baseX) / 20;
    int top = ((y1 >> 8) + 10) / 20;
    int right = ((x2 >> 8) - 10 - baseX) / 20;
    int bottom = ((y2 >> 8) - 10) / 20;

    // Nothing is bounds-checked here, so the rectangle must lie inside the current map; a column
    // past mapCols spills into the next row.
    for (int row = top; row <= bottom; row++) {
      int cell = row * mapCols + left; int col;
      for (col = left; col <= right; col++) {
        mapBytes2[cell++] = value;
      }
    }
  }

  public static void fillTileRect(int[] coords, byte value) {
    fillTileRect(coords[0], coords[1], coords[2], coords[3], value);
  }

  /**
   * Takes pixels, not fixed point. Returns a row-major index into the current map, or -1 when the
   * point is left of baseX, above 0 or past the map edge.
   */
  public static int tileIndexAt(int x, int y) {
    int localX = x - baseX;
    int localY = y;

    if (localX >= 0 && localY >= 0) {
      int col = localX / 20;
      int row = localY / 20;

      if (col < mapCols && row < mapRows) {
        return row * mapCols + col;
      }
    }
    return -1;
  }

  public static void toggleMirrorMode() {
    soundEnabled = !soundEnabled;
    // flags[53] mirrors the toggle so the current map choice is kept with the other flags.
    flags[53] = soundEnabled ? 1 : 0;

    if (soundEnabled) {
      // baseX is computed before the maps are swapped below, so it uses the width of the map being
      // left: the mirrored map sits directly to the right of the normal one in world pixels, and
      // every tile lookup subtracts this offset.
      baseX = mapCols * 20;
      mapMinX[0] = 0;
      mapMinY[0] = 1;
    } else {
      baseX = 0;
    }

    byte[][] tmpMap = tileData;
    tileData = altTileMaps;
    altTileMaps = tmpMap;

    // getTileType reads layer 6 of whichever map set is active, so this must follow the tileData
    // swap.
    mapBytes2 = tileData[6];

    int tmpCols = mapCols;
    mapCols = altMapCols;
    altMapCols = tmpCols;

    int tmpRows = mapRows;
    mapRows = altMapRows;
    altMapRows = tmpRows;

    Sprite[] tmpSprites = currentSprites;
    currentSprites = overlays;
    overlays = tmpSprites;

    // cameraX is set to baseX, and heroY becomes the right-hand limit, baseX + width - 240.
    // Example: a 30-column map is 600 px wide, so heroY = baseX + 360. These use the dimensions
    // after the swap.
    heroY = (cameraX = baseX) + mapCols * 20 - 240;
    cameraX2 = 0;
    cameraY = 0 + mapRows * 20 - 280;

    mapDirty = true;
    updateCamera();
    jumped = true;

    // Set after the swap, so the bounds are those of the map just entered. mapMinX and mapMinY are
    // only reset when entering the mirrored map.
    mapMaxX[0] = mapCols;
    mapMaxY[0] = mapRows;
  }

  public static void toggleSoundVolume() {
    soundOn = !soundOn;
    flags[9] = (short)(soundOn ? 1 : 0);

    int soundFlag = soundOn ? 1 : 0;

    // The branch order matters. State 19 forces variant 3 and state 26 forces 2. State 9 keeps the
    // on/off value but sets audioMode 2, states 2 and 3 set audioMode 1, and state 30 forces 1.
    if (gameState == 19) {
      soundFlag = 3;
    } else if (gameState == 26) {

      soundFlag = 2;
      audioMode = 2;
    } else if (gameState == 9) {

      audioMode = 2;
    } else if (gameState != 2 && gameState != 3) {
      if (gameState == 30)
      {
        soundFlag = 1;
      }
    } else {
      audioMode = 1;
    }

    // Both current sprite slots must be filled; the overlay slots may be empty and are checked.
    currentSprites[0].setVariant(soundFlag);
    currentSprites[1].setVariant(soundFlag);
    if (overlays[0] != null)  overlays[0].setVariant(soundFlag);
    if (overlays[1] != null)  overlays[1].setVariant(soundFlag);

    // Entity flags are only reworked in states 4 and above, except 10. The masks each clear one
    // bit: 0xF7FFFFFF clears 0x8000000, 0xFFBFFFFF clears 0x400000, 0xFF7FFFFF clears 0x800000 and
    // 0xFFFEFFFF clears 0x10000.
    if (gameState >= 4 && gameState != 10) {

      if (soundOn) { int index;
        // Every slot below entityCount must hold an entity; template may be null and is checked.
        for (index = 0; index < entityCount; index++) {

          Entity entity;
          if ((entity = entities[index]).template != null && entity.template.type == 8) {

            if (entity.state == 0)
            {
              entity.setState(1);
            }
          }

          // Entities with 0x200 set only drop 0x8000000, and toggle when 0x800000 is set. All
          // others keep 0x400000 only if both 0x80 and 0x10000 are set, then gain 0x8000000 and
          // lose 0x10000.
          if ((entity.flags & 0x200) != 0) {

            entity.flags &= 0xF7FFFFFF;

            if ((entity.flags & 0x800000) != 0)
              entity.toggle();
          } else {

            if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0) {
              entity.flags |= 0x400000;
            } else {
              entity.flags &= 0xFFBFFFFF;
            }
            entity.flags |= 0x8000000;
            entity.flags &= 0xFFFEFFFF;
          }
        }
      } else { int index;
        for (index = 0; index < entityCount; index++) {

          Entity entity;
          if ((entity = entities[index]).template != null && entity.template.type == 8) {

            if (entity.state == 1)
            {
              entity.setState(0);
            }
          }

          // Mirror of the branch above for sound off: 0x100 selects the entities that toggle,
          // keyed on 0x400000, and 0x800000 is the bit kept or cleared.
          if ((entity.flags & 0x100) != 0) {

            entity.flags &= 0xF7FFFFFF;

            if ((entity.flags & 0x400000) != 0)
              entity.toggle();
          } else {

            if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0) {
              entity.flags |= 0x800000;
            } else {
              entity.flags &= 0xFF7FFFFF;
            }
            entity.flags |= 0x8000000;
            entity.flags &= 0xFFFEFFFF;
          }
        }
      }
    }

    // Column 4 of each of the first gridSize entity state rows is cleared on every toggle.
    for (int i = 0; i < gridSize; i++) {
      entityStates[i][4] = 0;
    }
    jumped = true;
  }

  public static boolean isKeyPressed(int key) {
    // cursorX and currentLevel both start at -1, so a query for -1 is true until either is
    // assigned.
    return ((cursorX != key && currentLevel != key)) ? false : true;
  }
}
