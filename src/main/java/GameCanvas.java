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
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  private static int hudBase;
  private static int hudLimit;
  private static boolean initialized = false;
  public static int gameState = -1;
  static boolean modeFlag;
  private static int stepCount;
  private static int[] pauseMenuIds = new int[] { 1007, 1001, 1002, 1008, 1275, 1003 };
  private static int[] pauseMenuIdsNoLoad = new int[] { 1007, 1001, 1008, 1275, 1003 };
  private static int[] menuIds;
  public static int choice;
  public static int menuCursor;
  private static int pendingCols;
  private static int pendingRows;
  private static Sprite[] fontSprites = new Sprite[2];
  public static Sprite[] sprites = new Sprite[60];
  public static byte[][][] frameData;
  private static byte[][][] altFrameData;
  private static byte[] tileBuffer;
  public static byte[][] tileData;
  private static Sprite[] currentSprites = new Sprite[3];
  private static byte[][] altTileMaps;
  private static Sprite[] altTileSprites = new Sprite[3];
  private static byte[] tileKinds;
  public static boolean mirrorMode;
  public static int weatherMode;
  public static boolean variantOn;
  public static int baseX;
  public static int frameCount;
  public static Scene heroActor;
  private static Actor secondActor;
  public static Random random = new Random();
  public static Vector activeEntities = new Vector(20);
  public static Vector activeColliders = new Vector(10);
  public static int activeSlot = -1;
  public static int focusedIndex = -1;
  public static int lastTarget = -1;
  public static String heldItemName1;
  public static String heldItemName2;
  public static int heldKeys;
  public static int heldItem1 = -1;
  public static int heldItem2 = -1;
  private static int itemSlotFlags;
  public static final int[][] consumableTable;
  /**
   * ringCounts gets one entry per row of consumableTable, whose array is assigned inside this
   * initializer. Adding a row grows both.
   */
  private static int[] ringCounts = new int[(consumableTable = new int[][] { { 1026, 0, 50, 50, 0, 0, 9, 1037, 40 },
      { 1027, 1, 500, 200, 0, 0, 9, 1038, 20 }, { 1028, 2, 2000, 0, 150, 0, 9, 1039, 10 },
      { 1030, 3, 3000, 9999, 9999, -1, 1, 1033, 6 }, { 1276, 12, 2000, 0, 0, 0, 9, 1277, 6 },
      { 1278, 11, 2000, 0, 0, 0, 9, 1279, 6 }, { 1280, 13, 3000, 0, 0, 0, 9, 1281, 6 },
      { 1282, 14, 2000, 0, 0, 0, 9, 1283, 6 } }).length];
  private static String[] stringTable;
  private static String[] extraStrings;
  private static int[] argStack = new int[16];
  private static int argTop;
  private static Graphics screenGraphics;
  private static int[] titleMenuIds = new int[] { 1098, 1097, 1099, 1008, 1275, 1101, 1003 };
  private static int cheatStep;
  private static boolean waiting;
  static boolean busy;
  private static int helpPageCount = 6;
  private static int firstPicturePage = 2;
  private static int[] savedEquipment = new int[5];
  private static long sceneTicks;
  private static int[][] effectQueue = new int[20][7];
  private static int effectCount;
  /**
   * The count is 29 plus the length of the extra character list, so editing that list changes
   * charSetSize.
   */
  private static int charSetSize = 29
      + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642"
      .length();
  private static int marqueeOffset = 0;
  public static int chapter;
  public static int levelId;
  // Ground line, in pixels, that an actor with attrs[7] 5 is snapped to (Actor, event subtype 6).
  static int floorLevel;
  public static byte[] levelOrder = new byte[] { 1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11,
      12, 13, 14, 22, 23, 24 };
  private static int[] levelTextIds = new int[] { 1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334,
      1335, 1336, 1337, 1412, 1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347,
      1143, 1358 };
  private static int[] levelSpriteKeys = new int[] { 17043521, 17043521, 17043521, 51130563, 51130563, 51130563, 51130563,
      17043521, 17043521, 34095234, 17055809, 34087042, 17043521, 17043521, 17043521, 17043521, 51130563, 0, 17043976,
      51130563, 17043521, 17043521, 17055809, 17055809, 17043521, 17043716, 0, 0, 0, 51130563, 17043521, 17043521,
      51130563 };
  public static int loadedSpriteKey;
  private static String loadedLayer0File;
  private static String loadedLayer1File;
  private static String loadedAltLayer0File;
  private static String layer0File;
  private static String layer1File;
  private static String backLayerFile;
  private static String altLayer0File;
  private static String altLayer1File;
  private static String titleText;
  private static String captionText;
  public static final short[][][] equipmentTables = new short[5][][];
  private static String[] labels;
  public static short[][][] destinationTables;
  public static int focusIndex = -1;
  private static int pendingDestination = -1;
  private static short[] lzmaProbs;
  private static short[] animationOffsets;
  private static int loadProgress;
  private static DataInputStream dataStream;
  private static Image backgroundImage;
  private static Image buttonImage;
  private static byte[][][] imageData;
  public static byte[] actionTable;
  public static int[] flags = new int[256];
  public static byte[] scriptData;
  private static boolean[] condStack = new boolean[10];
  private static int condDepth;
  private static byte[] choiceStack = new byte[10];
  private static int stackTop;
  public static int flagWord = 16416;
  static boolean quitRequested;
  static boolean appHidden;
  static int animFrame;
  static int runFrame;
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
  public static boolean redrawTiles;
  private static int[] cachedX = new int[1];
  private static int[] cachedY = new int[1];
  private static int[] cachedEndX = new int[1];
  private static int[] cachedEndY = new int[1];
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
  static Actor cloudActor;
  private static int unitCount;
  public static int cameraMode;
  public static int camX;
  public static int camY;
  public static int camTargetX;
  public static int camTargetY;
  private static int camVelX;
  private static int camVelY;
  public static int camMinX;
  public static int camMaxX;
  public static int camMinY;
  public static int camMaxY;
  public static Entity camFocus;
  private static Entity prevCamFocus;
  static boolean camSnap;
  public static Actor cursorActor;
  public static int[] camBox = new int[4];
  private static int blinkTimer;
  private static int shakeOffset;
  public static int shakeSign;
  private static int returnTimer;
  private static int cameraSpeedX;
  private static int cameraSpeedY;
  private static int[] pathStepTable = new int[] { 2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2 };
  private static int shakeIndex;
  private static int shakePhase;
  public static int stageId;
  private static int savedStageId;
  private static int stageParam;
  private static int stageTimer;
  public static int brightness;
  private static int overlayAlpha;
  public static int captionTextId = -1;
  private static boolean cheatsEnabled;
  private static boolean skipAllowed;
  private static int scrollTextId = -1;
  private static int textScrollY;
  public static int drawCount;
  private static int[] digitValues = new int[4];
  private static Vector drawList = new Vector(10);
  private static Vector animatedEntities = new Vector(10);
  private static int blackoutTimer;
  static int flashFrames;
  public static Entity[] entities;
  private static int entityIdBase;
  public static int entityCount;
  private static int[][] triggerRegions;
  private static int triggerRegionCount;
  private static long stateTime;
  private static int[] stateValues;
  public static int dropCount;
  public static int pendingY;
  public static int bossCount;
  public static byte[] saveBuffer = new byte[1600];
  private static boolean saveDirty;
  public static byte[] mapBytes = new byte[7268];
  private static byte[][][] levelScripts;
  private static short[] scriptIds;
  public static short[] blockPositions;
  public static short[] scriptLengths;
  public static byte[] blockFlags;
  private static int titleTimer;
  private static int titleAlpha;
  private static long[] keyDownTime = new long[22];
  private static long[] keyDuration = new long[22];
  private static int keyPending;
  private static int keyReleasedMask;
  private static int keysNewlyPressed = 0;
  private static int keysNewlyReleased = 0;
  private static int musicVolume;
  private static int musicTrack;
  private static boolean audioEnabled = true;
  private static byte[][] musicPatterns;
  private static Player player;
  private static int currentMusicId = -1;
  private static int queuedMusicId = -1;
  private static int lastSong = -1;
  private static int musicFadeTimer = 0;
  public static int pendingSound = -1;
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
  private static int[] sineTable;
  private static int[] tanTable;
  private static int[] particleX;
  private static int[] particleY;
  private static int[] sparkleX;
  private static int[] sparkleY;
  private static int[] dropDrift;
  private static byte[] dropKind;
  private static int windSpeed;
  private static int windTimer;
  private static boolean dropsInited;
  private static boolean particlesInited;
  private static int cachedSprite;
  private static final int[] directionDeltas;
  private static boolean cloudsInitialized;
  static int sunRayFrame;
  private static int sunRayX;
  private static int sunRayY;
  private static int[] actionTargets;
  private static int[] actionKeys;
  private static int[] actionIcons;
  public static final int[][] pickupSets;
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
    // Weather particles, 120 slots each: dropDrift holds a drop's drift and dropKind its kind.
    particleX = new int[120];
    particleY = new int[120];
    sparkleX = new int[120];
    sparkleY = new int[120];
    dropDrift = new int[120];
    dropKind = new byte[120];
    dropsInited = false;
    particlesInited = false;
    directionDeltas = new int[] { -1, 1 };
    sunRayFrame = -1;
    actionTargets = new int[] { 275, 277, 278, 279, 280 };
    actionKeys = new int[] { 16416, 1028, 2304, 8256 };
    actionIcons = new int[] { 53, 50, 56, 54 };
    pickupSets = new int[][] { { 17 }, { 17, 19 }, { 6 }, { 9, 7 }, { 6, 20, 65 }, { 6, 32, 20 }, { 12, 20 },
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

  static RuntimeException rethrow(Throwable e) {
    // CLDC has no cause constructor, so a checked exception travels as its message.
    if (e instanceof RuntimeException) {
      return (RuntimeException) e;
    }
    return new RuntimeException(e.toString());
  }

  private static byte[] readBytes(DataInputStream dis, int count) {
    // The result always has exactly count bytes. If the stream ends first, the bytes not read
    // stay zero. Exceptions are swallowed, and the buffer is returned anyway.
    byte[] buffer = new byte[count];

    try { dis.readFully(buffer); }
    catch (Exception exception) {} return buffer;
  }

  public static byte getTileTypeAt(int x, int y) {
    // World coordinates are 8.8 fixed point; >> 8 converts them to pixels before the tile lookup.
    return getTileKind(tileIndexAt(x >> 8, y >> 8));
  }

  public static byte getTileType(int index) {
    if (index >= 0 && index < tileKinds.length) {
      return tileKinds[index];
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
        tileKinds[cell++] = value;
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
    mirrorMode = !mirrorMode;
    // flags[53] mirrors the toggle so the current map choice is kept with the other flags.
    flags[53] = mirrorMode ? 1 : 0;

    if (mirrorMode) {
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
    tileKinds = tileData[6];

    int tmpCols = mapCols;
    mapCols = altMapCols;
    altMapCols = tmpCols;

    int tmpRows = mapRows;
    mapRows = altMapRows;
    altMapRows = tmpRows;

    Sprite[] tmpSprites = currentSprites;
    currentSprites = altTileSprites;
    altTileSprites = tmpSprites;

    // camMinX is set to baseX, and camMaxX becomes the right-hand limit, baseX + width - 240.
    // Example: a 30-column map is 600 px wide, so camMaxX = baseX + 360. These use the dimensions
    // after the swap.
    camMaxX = (camMinX = baseX) + mapCols * 20 - 240;
    camMinY = 0;
    camMaxY = 0 + mapRows * 20 - 280;

    camSnap = true;
    updateCamera();
    redrawTiles = true;

    // Set after the swap, so the bounds are those of the map just entered. mapMinX and mapMinY are
    // only reset when entering the mirrored map.
    mapMaxX[0] = mapCols;
    mapMaxY[0] = mapRows;
  }

  public static void toggleVariant() {
    variantOn = !variantOn;
    flags[9] = (short)(variantOn ? 1 : 0);

    int variantFrame = variantOn ? 1 : 0;

    // The branch order matters. Level 19 forces variant 3 and level 26 forces 2. Level 9 keeps the
    // on/off value but sets weatherMode 2, levels 2 and 3 set weatherMode 1, and level 30 forces 1.
    if (levelId == 19) {
      variantFrame = 3;
    } else if (levelId == 26) {

      variantFrame = 2;
      weatherMode = 2;
    } else if (levelId == 9) {

      weatherMode = 2;
    } else if (levelId != 2 && levelId != 3) {
      if (levelId == 30)
      {
        variantFrame = 1;
      }
    } else {
      weatherMode = 1;
    }

    // Both current sprite slots must be filled; the overlay slots may be empty and are checked.
    currentSprites[0].setVariant(variantFrame);
    currentSprites[1].setVariant(variantFrame);
    if (altTileSprites[0] != null)  altTileSprites[0].setVariant(variantFrame);
    if (altTileSprites[1] != null)  altTileSprites[1].setVariant(variantFrame);

    // Entity flags are only reworked on levels 4 and above, except 10. The masks each clear one
    // bit: 0xF7FFFFFF clears 0x8000000, 0xFFBFFFFF clears 0x400000, 0xFF7FFFFF clears 0x800000 and
    // 0xFFFEFFFF clears 0x10000.
    if (levelId >= 4 && levelId != 10) {

      if (variantOn) { int index;
        // Every slot below entityCount must hold an entity; sprite may be null and is checked.
        for (index = 0; index < entityCount; index++) {

          Entity entity;
          if ((entity = entities[index]).sprite != null && entity.sprite.kind == 8) {

            if (entity.spriteAnim == 0)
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
          if ((entity = entities[index]).sprite != null && entity.sprite.kind == 8) {

            if (entity.spriteAnim == 1)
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

    // Column 4 of each of the first triggerRegionCount entity state rows is cleared on every toggle.
    for (int i = 0; i < triggerRegionCount; i++) {
      triggerRegions[i][4] = 0;
    }
    redrawTiles = true;
  }

  public static boolean isItemHeld(int wantedItem) {
    // heldItem1 and heldItem2 both start at -1, so a query for -1 is true until either is
    // assigned.
    return ((heldItem1 != wantedItem && heldItem2 != wantedItem)) ? false : true;
  }
    private static boolean endingCredits;
    private static int subState;
    private static int[] activeMenuIds;
    private static int listCursor;
    private static int listTop;
    public static byte[] layerCounters;
    private static boolean frameReady = false;
    private static boolean skippingCutscene;
    private static int letterboxHeight;

    // Any key that went down since the last frame.
    public static boolean isPressed() {
        return keysNewlyPressed != 0;
    }

    public final void paint(Graphics g) {
        // frameReady stays false while a frame is being built and is set true again on every exit
        // path: the splash return below and the finally block.
        frameReady = false;

        if (showHud) {
            try {
                // Frames 0 to 14 show the first image and 15 to 39 the second; at frame 40 the
                // image is released and the splash ends.
                if (splashFrame == 0) {
                    splashImage = Image.createImage("/m.png");
                }

                if (splashFrame == 15) {
                    splashImage = Image.createImage("/b.png");
                }
            } catch (Exception e) {
            }

            if (splashFrame < 0x28) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(splashImage, 120, 160, 3);
            }

            if (splashFrame == 0x28) {
                splashImage = null;
                showHud = false;
                choice = 1;
            }

            splashFrame++;
            frameReady = true;
            return;
        }

        try {
            // Key edge detection: bits that went down and bits that went up since the last frame
            keysDown &= ~keyPending;
            keyPending = keyReleasedMask;
            keyReleasedMask = 0;
            // prevKeysDown still holds last frame's key bits here, so these two masks are
            // the edges since the previous paint; it must be updated only after both are computed.
            keysNewlyPressed = ~prevKeysDown & keysDown;
            keysNewlyReleased = prevKeysDown & ~keysDown;
            prevKeysDown = keysDown;
            keyLockTimer--;
            screenGraphics = g;

            switch (gameState) {
                case 0:
                    loadSplash();
                    drawMenu(g);

                    // A fixed key sequence on the menu unlocks cheat mode
                    if (!cheatsEnabled) {
                        if ((cheatStep == 0 && isKeyTapped(1)) || (cheatStep == 1 && isKeyTapped(64)) || (cheatStep == 2 && isKeyTapped(8)) || (cheatStep == 3 && isKeyTapped(1))) {
                            cheatStep++;
                        } else if (isPressed()) {
                            cheatStep = 0;
                        }

                        if (cheatStep == 4) {
                            cheatsEnabled = true;
                        }
                    }

                    if (cheatsEnabled) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0xff);
                        screenGraphics.drawString("Cheat mode enabled", 0, 0, 0);
                    }

                    endingCredits = false;

                    break;

                case 1:
                    int introTextId = -1;

                    // A positive int stored at offset 0x29 of the save overrides the per-level
                    // hint; otherwise levelId must be 1 to 33, the length of levelTextIds.
                    if ((captionTextId = readIntAt(saveBuffer, 0x29)) <= 0) {
                        captionTextId = levelTextIds[levelId - 1];
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    if (levelId == 0xf) {
                        if (loadProgress == 0) {
                            setString(1041, getString(1104) + " " + (flags[0xe] + 1));
                        }

                        introTextId = 1115 + flags[0xf];
                        captionTextId = 1041;
                    } else if (saveBuffer[1 + levelId] == 0) {
                        if (levelId == 1) {
                            introTextId = 1378;
                        }

                        if (levelId == 4) {
                            introTextId = 1379;
                        }

                        if (levelId == 25) {
                            introTextId = 1380;
                        }

                        if (levelId == 8) {
                            introTextId = 1382;
                        }

                        if (levelId == 19) {
                            introTextId = 1383;
                        }

                        if (levelId == 22) {
                            introTextId = 1384;
                        }
                    } else if (saveBuffer[1 + levelId] == 1 && levelId == 1) {
                        introTextId = 1381;
                    }

                    if (introTextId >= 0) {
                        if (levelId != 0xf) {
                            // The heading number is introTextId - 1378, e.g. 1382 gives 4; 1378 itself gets
                            // a fixed prefix instead of a number.
                            if (introTextId - 1378 == 0) {
                                drawText(g, new StringBuffer().append("\u521d").append(getString(1417)).toString(), 120, 80 - fontSizes[1], 17, 1, 0);
                            } else {
                                drawText(g, new StringBuffer().append("\u7b2c").append(introTextId - 1378).append(getString(1417)).toString(),
                                    120, 80 - fontSizes[1], 17, 1, 0);
                            }
                        }

                        drawWrappedText(screenGraphics, getString(introTextId), 120, 80, 17, 1, 0, 240, 0, 0xff);
                    }

                    drawWrappedText(screenGraphics, getString(captionTextId), 120, 138, 17, 0, 0, 240, 0, 0xff);

                    // Fade-in climbs 40 per frame and clamps at 255, so from 0 it takes seven
                    // frames (0, 40, ..., 240) before the load bar appears.
                    if (loadProgress < 100 && brightness < 0xff) {
                        screenGraphics.setColor(255 - brightness << 24);
                        g.fillRect(0, 0, 240, 320);

                        if ((brightness += 40) > 255) {
                            brightness = 255;
                        }
                    } else {
                        g.setColor(0xffffff);
                        drawText(g, getString(1047), 120, 240, 17, 0, 0);
                        g.setColor(0xffffff);
                        g.drawLine(0, 257, 240, 257);
                        g.setColor(0xff);
                        // Bar width scales loadProgress (0 to 100) across 240 pixels, e.g. 50 gives
                        // 120.
                        g.drawLine(0, 257, 240 * loadProgress / 100, 257);

                        if (loadProgress < 100) {
                            advanceLoad();
                        } else if (captionTextId >= 0 && brightness > 0) {
                            if ((brightness -= 40) < 0) {
                                brightness = 0;
                                captionTextId = -1;
                                gameState = 2;
                                loadProgress = 0;
                            }

                            screenGraphics.setColor(255 - brightness << 24);
                            g.fillRect(0, 0, 240, 320);
                        } else {
                            gameState = 2;
                            loadProgress = 0;
                        }
                    }

                    break;

                case 3:
                    paintState(g);
                    break;

                case 4:
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    drawText(g, getString(1047), 120, 240, 17, 0, 0);
                    g.setColor(0xffffff);
                    g.drawLine(0, 257, 240, 257);
                    g.setColor(0xff);
                    g.drawLine(0, 257, 240 * loadProgress / 100, 257);

                    if (loadProgress < 100) {
                        advanceLoad();
                        break;
                    }

                    loadProgress = 0;
                    gameState = 2;
                    letterboxHeight = 40;
                    break;

                case 2:
                    long l3 = System.currentTimeMillis();
                    long l2 = 0L;

                    if (cheatsEnabled) {
                        // Runs one extra update with stageId forced to 7, then restores the
                        // saved value so normal play continues unchanged.
                        savedStageId = stageId;

                        if (isKeyTapped(512)) {
                            stageId = 7;
                            updateState();
                            stageId = savedStageId;
                        }
                    }

                    // Runs updateState repeatedly within a single paint, with no rendering in
                    // between, until cameraMode leaves 1 or the game leaves state 2; argTop is cleared
                    // on every pass.
                    if (skipAllowed && cameraMode == 1 && isKeyTapped(1)) {
                        skippingCutscene = true;

                        while (cameraMode == 1 && gameState == 2) {
                            updateState();
                            argTop = 0;
                        }

                        skippingCutscene = false;
                    } else if (stageId != 0xb) {
                        if (isKeyTapped(2162688)) {
                            setScene(0);

                            // The track is remembered in lastSong only when it was actually playing.
                            if (currentMusicId >= 0 && player != null && player.getState() == Player.STARTED) {
                                lastSong = currentMusicId;
                                stopSound();
                            }

                            menuCursor = 0;

                            if (audioEnabled) {
                                // The third-from-last menu entry shows the sound toggle, so its
                                // text id follows audioEnabled.
                                activeMenuIds[activeMenuIds.length - 3] = 0x3f0;
                            } else {
                                activeMenuIds[activeMenuIds.length - 3] = 0x3f1;
                            }
                        } else if (isKeyTapped(0x8000) && levelId != 0x1f && chapter != 0) {
                            // Copies flags 215 to 219 (five entries, the length of savedEquipment)
                            // before scene 13 opens.
                            System.arraycopy(flags, 0xd7, savedEquipment, 0, savedEquipment.length);

                            setScene(0xd);
                        }
                    }

                    updateState();

                    if (gameState == 2) {
                        long l4 = System.currentTimeMillis();
                        renderFrame();
                        l4 = System.currentTimeMillis();
                    }

                    break;

                case 5:
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);

                    if (buttonImage == null) {
                        buttonImage = Image.createImage("/logo.png");
                    }

                    if (buttonImage != null) {
                        g.drawImage(buttonImage, 120, 160, 3);
                    }

                    // The logo stays for 21 frames before the sound prompt.
                    if (++animFrame > 20) {
                        gameState = 7;
                        levelId = 31;

                        animFrame = 0;
                        buttonImage = null;
                    }

                    break;

                case 7:
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 240, 320);

                    setValue(53, 1, 1, 1010);
                    setValue(53, 4, 5, getValue(53, 2 + choice, 3));

                    runDrawCommands(g, 53);

                    drawSoftKeys(g, 1077, 1058);

                    if (isKeyTapped(3332)) {
                        // Toggles choice between 0 and 1.
                        choice = ++choice % 2;
                    } else if (isKeyTapped(49184)) {
                        audioEnabled = choice == 0;
                        titleMenuIds[3] = audioEnabled ? 1008 : 1009;
                        gameState = 4;
                    } else if (loadProgress < 100) {
                        advanceLoad();
                    }

                    break;

                case 8:
                    loadSplash();
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);

                    g.drawImage(backgroundImage, 0, 0, 0);

                    // The prompt shows on 3 of every 8 frames (remainders 5, 6, 7).
                    if (++animFrame % 8 > 4) {
                        drawText(g, getString(1066), 120, 288, 17, 0, 0);
                    }

                    if (isPressed()) {
                        gameState = 0;
                        subState = 0;

                        if (mapBytes[1] >= 0) {
                            menuCursor = 1;
                        } else {
                            menuCursor = 0;
                        }
                    }

                    break;

                case 9:
                    captionTextId = -1;
                    brightness = 0;
                    loadGame();
                    letterboxHeight = 40;
                    gameState = 2;
                    resetInput();
                    break;

                case 10:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    sprites[16].draw(g, 86, 0, 120, 180, 0, 0, 0);
                    sprites[11].draw(g, 57, 0, 120, 190, 0, 0, 0);

                    // The remap table must be set before sprite 0 is drawn so the portrait uses the
                    // player's colours.
                    Sprite.remap = heroActor.frames;

                    sprites[0].draw(g, 187, 0, 120, 200, 0, 0, 0);

                    drawText(g, getString(1391), 120, 80, 17, 1, 0);
                    drawSoftKeys(g, 1002, 1001);

                    if (isKeyTapped(49184)) {
                        gameState = 9;
                    } else if (isKeyTapped(0x10000)) {
                        unloadLevel();
                        loadSplash();

                        pendingSound = 18;

                        gameState = 0;
                        subState = 0;

                        menuCursor = 1;
                    }

                    break;

                case 11:
                    unloadLevel();

                    // Once chapter runs past the end of levelOrder, play returns to the menu
                    // instead of loading another level.
                    if (chapter >= levelOrder.length) {
                        loadSplash();
                        pendingSound = 18;
                        gameState = 0;
                        subState = 0;
                        menuCursor = 0;
                    } else {
                        gameState = 1;
                    }

                    break;

                case 14:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);

                    int savedLineGap = lineGap;
                    lineGap = 25;

                    // lineGap is forced to 25 only for this call and restored right after, so
                    // other text keeps its spacing.
                    boolean textEnded = !drawWrappedText(g, getString(0), 120, 80, 17, 0, 2, 150, 0, menuCursor + 1);

                    lineGap = savedLineGap;
                    // brightness falls 63 per frame; once it reaches zero, stageTimer counts
                    // frames: after 10 the next step starts, after 36 the screen goes white, after
                    // 60 play resumes.
                    brightness -= 63;

                    // Skipping zeroes brightness and adds 12 to stageTimer, shortening the wait.
                    if (isKeyTapped(16416)) {
                        brightness = 0;
                        stageTimer += 12;
                    }

                    if (brightness <= 0 && ++stageTimer > 10) {
                        if (textEnded) {
                            if (stageTimer > 36) {
                                g.setColor(0xffffff);
                                g.fillRect(0, 0, 240, 320);

                                if (stageTimer > 60) {
                                    brightness = 255;
                                    stageTimer = 0;

                                    if (chapter == 0) {
                                        loadSplash();
                                        gameState = 0xf;

                                        digitValues[0] = 0xc4;
                                        digitValues[1] = 0xc6;
                                        digitValues[2] = 0xc7;
                                        digitValues[3] = 0xc8;

                                        for (int j = 0; j < 4; j++) {
                                            Actor a1;
                                            (a1 = (Actor) findEntity(digitValues[j])).flags |= 0x800;
                                            a1.angle = a1.attrs[8];
                                            a1.updateState(17 * 10 + 5);
                                        }
                                    } else {
                                        gameState = 2;
                                    }
                                }
                            }
                        } else {
                            // The text is not finished yet: menuCursor moves to the next part,
                            // which is drawn after the same wait.
                            stageTimer = 0;
                            brightness = 255;
                            menuCursor++;
                        }
                    }

                    break;

                case 15:
                    // stageTimer grows every frame and brightness drops by it, so the fade speeds
                    // up; once below zero it grows twice per frame until it passes 60.
                    stageTimer++;

                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);

                    g.drawImage(backgroundImage, 0, 0, 0);

                    if (brightness < 180) {
                        // Actors are in world coordinates, so the camera offset is applied for
                        // them and undone before anything else is drawn.
                        g.translate(-camX, -camY);

                        for (int j = 0; j < 4; j++) {
                            Actor a1;
                            (a1 = (Actor) findEntity(digitValues[j])).update();
                            a1.tick();
                            a1.draw(g);
                        }

                        g.translate(camX, camY);
                    }

                    if (brightness < 0) {
                        if (++stageTimer > 60) {
                            // Counts the completion of this level; state 1 reads this byte to
                            // choose the intro text.
                            saveBuffer[1 + levelId]++;

                            gameState = 11;
                            chapter++;
                            if (chapter < levelOrder.length) {
                                levelId = levelOrder[chapter];
                            }
                        }
                    } else {
                        brightness -= stageTimer;
                    }

                    break;

                case 17:
                    try {
                        // Set before the record store is read, so mapBytes[1] becomes non-negative
                        // only if a stored record overwrites it; state 8 relies on this to offer
                        // continuing.
                        mapBytes[1] = -1;
                        RecordStore rs;

                        try {
                            // Records are copied in only when exactly two exist; any other count
                            // leaves the defaults in place.
                            if ((rs = RecordStore.openRecordStore("MM2", true)).getNumRecords() == 2) {
                                rs.getRecord(1, saveBuffer, 0);
                                rs.getRecord(2, mapBytes, 0);
                            }

                            rs.closeRecordStore();
                        } catch (Exception e) {
                        }

                        fontSprites[0] = new Sprite(58);
                        sprites[58] = fontSprites[0];

                        dataStream = new DataInputStream(openResource("/fonts"));
                        // The three sheets are read in sequence from one stream, each preceded by
                        // its length, so the load order here must match the order in the file.
                        fontSprites[0].load(dataStream, dataStream.readInt());
                        fontSprites[0].setMode(2);
                        fontSprites[1] = new Sprite(59);
                        fontSprites[1].load(dataStream, dataStream.readInt());
                        fontSprites[1].setMode(2);
                        sprites[16] = new Sprite(16);
                        sprites[16].load(dataStream, dataStream.readInt());
                        sprites[16].setMode(2);
                        Sprite.setPalette(2, 150);
                        dataStream.close();
                        dataStream = null;
                        sprites[59] = fontSprites[1];

                        // Runs the loader to completion inside this one frame, then resets
                        // loadProgress so the next progress-bar loader starts from 0.
                        while (loadProgress < 100) {
                            loadConfig();
                        }

                        loadProgress = 0;
                    } catch (Exception e) {
                    }

                    gameState = 5;
                    break;

                case 16:
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 240, 320);

                    g.setColor(0xffffff);

                    g.drawString(getString(1351), 120, 213, 17);

                    quitRequested = true;
                    break;

                case 22:
                    loadSplash();

                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);

                    g.setClip(0, 44, 240, hudBase - 18);

                    boolean scrollDone = drawScrollingText(screenGraphics, getString(1389), textScrollY / 1000, -1, 0, 28, hudBase);

                    // The scroll offset is textScrollY / 1000, so it changes by 2.5 per frame,
                    // e.g. 4 frames move it by 10.
                    textScrollY -= 2500;

                    g.setClip(0, 0, 240, 320);

                    if (endingCredits) {
                        drawSoftKeys(g, 1058, 1440);

                        if (isKeyTapped(0x10000) || scrollDone) {
                            endingCredits = false;
                            gameState = 22;
                            choice = 0;
                        }
                    } else {
                        drawSoftKeys(g, 1058, 1061);

                        if (isKeyTapped(0x10000)) {
                            backgroundImage = null;

                            gameState = 0;
                            choice = 0;
                        }

                        if (scrollDone) {
                            // When the text has scrolled through, it restarts from hudLimit *
                            // 1000.
                            textScrollY = hudLimit * 0x3e8;
                        }
                    }

                    break;

                case 23:
                    drawHelpScreen(g);
                    break;

                case 24:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    g.drawImage(backgroundImage, 0, 0, 0);

                    g.fillRect(0, 0, 240, 320);

                    setValue(53, 1, 1, 1385);
                    setValue(53, 4, 5, getValue(53, 2 + choice, 3));

                    runDrawCommands(g, 53);

                    drawSoftKeys(g, 1077, 1058);

                    if (isKeyTapped(3332)) {
                        choice = ++choice % 2;
                    } else if (isKeyTapped(49184)) {
                        if (choice == 0) {
                            resetGame();
                        } else {
                            menuCursor = 1;
                            gameState = 0;
                        }
                    }

                    break;

                case 25:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);

                    g.drawImage(backgroundImage, 0, 0, 0);

                    g.fillRect(0, 0, 240, 320);

                    setValue(53, 1, 1, 1386);
                    setValue(53, 4, 5, getValue(53, 2 + choice, 3));

                    runDrawCommands(g, 53);

                    drawSoftKeys(g, 1077, 1058);

                    if (isKeyTapped(3332)) {
                        choice = ++choice % 2;
                        break;
                    }

                    if (isKeyTapped(49184)) {
                        if (choice == 0) {
                            gameState = 16;
                            break;
                        }

                        gameState = 0;
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        } finally {
            frameReady = true;
        }
    }

    private static void resetGame() {
        gameState = 0;

        choice = 0;
        menuCursor = 0;

        listCursor = 0;
        listTop = 0;

        subState = 1;
        subState = 2;
        menuCursor = 0;

        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }

        for (int i = 0; i < layerCounters.length; i++) {
            layerCounters[i] = 0;
        }

        mapBytes[1] = (byte) -1;

        // Index 0 of saveBuffer is kept; all other save bytes are cleared.
        for (int i = 1; i < saveBuffer.length; i++) {
            saveBuffer[i] = 0;
        }

        heldItem1 = -1;
        heldItem2 = -1;
        heldItemName2 = null;
        heldItemName1 = null;
        focusedIndex = -1;
        lastTarget = -1;
        focusIndex = -1;
        pendingDestination = -1;

        // mapBytes[1] = -1 marks that no stored game exists, the check used in state 8.
        saveBuffer[55] = (byte) -1;

        mapBytes[1] = (byte) -1;

        // With cheat mode on, the reset stays on the menu instead of starting level loading.
        if (!cheatsEnabled) {
            backgroundImage = null;

            System.gc();

            // menuCursor is 0 here, so a new game starts at the first entry of levelOrder.
            chapter = menuCursor;
            levelId = levelOrder[chapter];
            gameState = 1;

            pendingSound = 2;
        }
    }

	private static void drawHelpScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		switch (choice) {
		case 0:
			int descFrames = GameCanvas.sprites[16].frameCount(88);
			GameCanvas.sprites[16].draw(g, 88, runFrame % descFrames, 120, 113, 0, 0, 0);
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
			int rulesFrames = GameCanvas.sprites[16].frameCount(88);
			GameCanvas.sprites[16].draw(g, 88, runFrame % rulesFrames, 120, 113, 0, 0, 0);
			drawText(g, "\u6e38\u620f\u89c4\u5219", 120, 5, 17, 0, 0);
			int savedGap2 = lineGap;
			lineGap = 7;
			drawWrappedText(g, "\u626e\u6f14\u52c7\u731b\u65e0\u754f\u7684\u6218\u58eb\uff0c\u8fd0\u7528\u4f60\u7684\u5b9d\u5251\u548c\u5492\u8bed\u6d88\u706d\u654c\u4eba\u3002", 120, 85, 17, 0, 0, 130, 0, 100);
			lineGap = savedGap2;
			break;
		default:
			// With firstPicturePage 2, pages 2 to 5 show pictures 61 to 64.
			drawHelpPicture(g, 61 + choice - firstPicturePage);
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

	// Help pages 2 to 5 show animations 61 to 64 of the UI sheet, as pages 0 and 1 show 88.
	private static void drawHelpPicture(Graphics g, int picture) {
		GameCanvas.sprites[16].draw(g, picture, runFrame % GameCanvas.sprites[16].frameCount(picture), 120, 160, 0, 0, 0);
	}

	private static void drawMenu(Graphics g) {
		g.setColor(-1);
		int menuLength = 0;
		g.fillRect(0, 0, 240, 320);
		g.drawImage(backgroundImage, 0, 0, 0);
		switch (subState) {
		case 0:
			setValue(0, 2, 1, titleMenuIds[menuCursor]);
			setValue(0, 2, 3, -4);
			int n4 = 0;
			String label;
			int labelHalfWidth = measureText(label = getString(titleMenuIds[menuCursor]), 0, label.length(), 0) / 2;
			int labelShift = 0;
			// Half the label width beyond 26 px shifts the label left, e.g. half width 35 moves x
			// from 120 to 111.
			if (labelHalfWidth > 26) {
				labelShift = labelHalfWidth - 26;
			}
			Math.max(labelHalfWidth, 30);
			if (titleMenuIds[menuCursor] == 1099) {
				if (saveBuffer[0] == 0)
					GameCanvas.sprites[16].draw(g, 85, ++animFrame % GameCanvas.sprites[16].frameCount(85), 141, 292, 0, 0, 0);
				setValue(0, 2, 6, 3);
			} else {
				setValue(0, 2, 6, 0);
			}
			setValue(0, 1, 4, 120 - labelShift);
			int n7 = 0;
			drawCommandsAt(g, 0, 0, 288);
			drawSoftKeys(g, 1077, 1058);
			if (isKeyTapped(49184)) {
				if (titleMenuIds[menuCursor] == 1098 || titleMenuIds[menuCursor] == 1097) {
					// mapBytes[1] >= 0 marks stored progress; 1097 resumes at the chapter and
					// level held in mapBytes[0] and mapBytes[1].
					if (titleMenuIds[menuCursor] == 1097 && mapBytes[1] >= 0) {
						// Drop the menu background before entering state 1 so its memory can be
						// reclaimed.
						backgroundImage = null;
						System.gc();
						chapter = mapBytes[0];
						levelId = mapBytes[1];
						gameState = 1;
					} else if (mapBytes[1] >= 0) {
						gameState = 24;
						choice = 1;
					} else {
						resetGame();
					}
				} else if (titleMenuIds[menuCursor] == 1003) {
					gameState = 25;
					choice = 1;
				} else if (titleMenuIds[menuCursor] == 1009) {
					audioEnabled = true;
					titleMenuIds[menuCursor] = 1008;
					pendingSound = 18;
				} else if (titleMenuIds[menuCursor] == 1008) {
					audioEnabled = false;
					titleMenuIds[menuCursor] = 1009;
					stopSound();
				} else if (titleMenuIds[menuCursor] == 1101) {
					gameState = 22;
					// The scroll offset is textScrollY / 1000, so the credits start at hudBase.
					textScrollY = hudBase * 1000;
				} else if (titleMenuIds[menuCursor] == 1275) {
					gameState = 23;
					choice = 0;
				}
				pendingSound = 2;
			}
			menuLength = titleMenuIds.length;
			break;
		case 2:
			for (int j = 0; j < levelOrder.length; j++) {
				boolean isSelected = j == menuCursor;
				// Rows stack upward from the bottom edge: with 26 entries the first is drawn at y
				// 60 and the last at y 310. levelOrder values start at 1, hence the -1 index.
				drawText(g, getString(levelTextIds[levelOrder[j] - 1]), 120, 320 + (j - levelOrder.length) * 10, 17, 0, isSelected ? 1 : 0);
			}
			if (isKeyTapped(49184)) {
				backgroundImage = null;
				System.gc();
				// Clearing the stored level makes the main menu hide the 1097 entry afterwards.
				mapBytes[1] = -1;
				chapter = menuCursor;
				levelId = levelOrder[chapter];
				gameState = 1;
				pendingSound = 2;
			}
			menuLength = levelOrder.length;
			break;
		}
		// move the cursor, skipping entries that are hidden in the main menu
		if (isKeyTapped(5140)) {
			if (--menuCursor < 0) {
				menuCursor = menuLength - 1;
			}
			// Order matters: 1097 sits just below 1099 in titleMenuIds, so moving up from index 3 skips
			// 1099 to index 1, then skips 1097 to index 0 when no progress is stored.
			if (0 == subState && titleMenuIds[menuCursor] == 1099) {
				--menuCursor;
			}
			if (0 == subState && titleMenuIds[menuCursor] == 1097 && mapBytes[1] < 0) {
				--menuCursor;
			}
			pendingSound = 1;
		} else if (isKeyTapped(10560)) {
			// Wraps to 0 past the last entry before the hidden-entry skips run.
			menuCursor = ++menuCursor % menuLength;
			// Mirror order of the upward skip: from index 0, a hidden 1097 steps to 1099, which
			// then steps on to index 3.
			if (0 == subState && titleMenuIds[menuCursor] == 1097 && mapBytes[1] < 0) {
				++menuCursor;
			}
			if (0 == subState && titleMenuIds[menuCursor] == 1099) {
				++menuCursor;
			}
			pendingSound = 1;
		} else if (isKeyTapped(65536) && subState != 0) {
			subState = 0;
			menuCursor = 0;
		}
	}

	private static void applyEquipmentRemap() {
		for (int n = 0; n < 5; ++n) {
			int equipRow;
			// Row index is the flag value minus the table's first key; below that key the stats
			// for this group stay unchanged.
			if ((equipRow = flags[n + 215] - equipmentTables[n][0][0]) >= 0) {
				byte b2 = (byte) equipmentTables[n][equipRow][1];
				byte b3 = (byte) equipmentTables[n][equipRow][2];
				if (n == 0) {
					heroActor.frames[0] = b2;
					heroActor.frames[1] = b3;
				} else if (n == 1) {
					heroActor.frames[2] = b2;
					heroActor.frames[3] = b3;
					heroActor.frames[4] = (byte) equipmentTables[n][equipRow][14];
					heroActor.frames[5] = (byte) equipmentTables[n][equipRow][15];
					heroActor.frames[10] = (byte) equipmentTables[n][equipRow][16];
					heroActor.frames[11] = (byte) equipmentTables[n][equipRow][17];
				} else if (n == 2) {
					heroActor.frames[6] = b2;
					heroActor.frames[7] = b3;
				} else if (n == 3) {
					heroActor.frames[14] = b2;
					heroActor.frames[15] = b3;
				}
			}
		}
	}

	public static void setScene(int screenId) {
		if (screenId == 12) {
			if (levelId == 15) {
				return;
			}
			// find a filled slot in 230..237, keeping the remembered one while it is still filled
			boolean slotFound = false;
			int slotFlag = 230;
			while (slotFlag <= 237) {
				if (flags[slotFlag] > 0) {
					if (Scene.ringItemFlag < 0 || flags[Scene.ringItemFlag] <= 0) {
						Scene.ringItemFlag = slotFlag;
					}
					slotFound = true;
					break;
				}
				++slotFlag;
			}
			if (!slotFound) {
				return;
			}
			// Slot 230..237 becomes a cursor position 0..7.
			menuCursor = Scene.ringItemFlag - 230;
		} else {
			menuCursor = 0;
		}
		gameState = 3;
		subState = screenId;
		listCursor = 0;
		listTop = 0;
		sceneTicks = 0L;
		if (screenId == 20) {
			heroActor.flags |= 8;
		}
		// Level 15 uses pauseMenuIdsNoLoad, the main list without 1002.
		if (screenId == 0) {
			if (levelId == 15) {
				activeMenuIds = pauseMenuIdsNoLoad;
			} else {
				activeMenuIds = pauseMenuIds;
			}
		}
	}
	public static Actor speaker;

	/**
	 * Draws the screen for subState and handles its input. sceneTicks grows by one on every
	 * call, and the checks against 4, 8 and 30 hold back input or transitions until that many
	 * calls have passed.
	 */
	private static void paintState(Graphics g)
	{
		renderFrame();
		sceneTicks += 1L;
		switch (subState)
		{
			case 1:
			case 2:
			case 21:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				boolean selling = getValue(33, 0, 5) == 1;
				if (selling && flags[menuCursor + 230] <= 0)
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
					// is positive, which needs consumableTable to have at most eight rows so every
					// menuCursor maps into that range.
					do
					{
						if (--menuCursor < 0)
						{
							menuCursor = consumableTable.length - 1;
						}
					} while (flags[menuCursor + 230] <= 0);
				}
				// Integer math truncates. With base 250 the price is 200 when variantOn and 250
				// otherwise. With base 13 and variantOn, 104/10 gives 10. Selling then takes a
				// fifth, so 200 becomes 40.
				int price = consumableTable[menuCursor][2] * (variantOn ? 8 : 10) / 10;
				if (selling)
				{
					price /= 5;
				}
				argStack[argTop++] = consumableTable[menuCursor][7];
				argStack[argTop++] = consumableTable[menuCursor][0];
				argStack[argTop++] = consumableTable[menuCursor][6];
				argStack[argTop++] = flags[menuCursor + 230];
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
					setValue(4, 5, 4, (20 + listCursor * 70) * 240 / 176);
					if (isKeyTapped(4112))
					{
						// listCursor is the two-option cursor of the confirm dialog. Only
						// option 0 carries out the trade.
						if (--listCursor < 0)
						{
							listCursor = 1;
						}
						pendingSound = 1;
					}
					else if (isKeyTapped(8256))
					{
						if (++listCursor > 1)
						{
							listCursor = 0;
						}
						pendingSound = 1;
					}
					else if (isKeyTapped(49184))
					{
						if (listCursor == 0)
						{
							// A sale removes one unit and credits the price to flag 210 through
							// event 23. A purchase adds one and debits it. ringItemFlag takes this
							// slot only when no slot is selected yet.
							if (selling)
							{
								ringCounts[menuCursor]--;
								flags[menuCursor + 230]--;
								heroActor.receiveEvent(null, 23, 210, 0, price);
							}
							else
							{
								flags[menuCursor + 230]++;
								heroActor.receiveEvent(null, 23, 210, 0, -price);
								if (Scene.ringItemFlag < 0)
								{
									Scene.ringItemFlag = menuCursor + 230;
								}
							}
							pendingSound = 11;
						}
						subState = 1;
					}
					else if (isKeyTapped(65536))
					{
						subState = 1;
						pendingSound = 2;
					}
				}
				else
				{
					int previous = menuCursor;
					if (isKeyTapped(4112))
					{
						// Skips rows whose ringCounts entry is 0. At least one entry must be
						// non-zero or this loop never ends. The same applies to each stepping loop
						// below.
						do
						{
							if (--menuCursor < 0)
							{
								menuCursor = consumableTable.length - 1;
							}
						} while (ringCounts[menuCursor] == 0);
						if (menuCursor != previous)
						{
							setValue(33, 0, 4, 3);
							pendingSound = 1;
						}
					}
					else if (isKeyTapped(8256))
					{
						do
						{
							if (++menuCursor > consumableTable.length - 1)
							{
								menuCursor = 0;
							}
						} while (ringCounts[menuCursor] == 0);
						if (menuCursor != previous)
						{
							setValue(33, 0, 4, -3);
							pendingSound = 1;
						}
					}
					else if (isKeyTapped(49184))
					{
						if (getValue(33, 0, 5) == 1)
						{
							if (flags[menuCursor + 230] > 0)
							{
								subState = 2;
							}
						}
						else if (flags[210] < price)
						{
							subState = 21;
							setValue(57, 2, 1, 1354);
						}
						else if (flags[menuCursor + 230] >= consumableTable[menuCursor][6])
						{
							subState = 21;
							setValue(57, 2, 1, 1355);
						}
						else
						{
							subState = 2;
						}
						listCursor = 0;
						pendingSound = 2;
					}
					else if (isKeyTapped(65536))
					{
						gameState = 2;
						subState = 0;
						pendingSound = 1;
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
							if (--menuCursor < 0)
							{
								menuCursor = alternateLayouts.length - 1;
							}
						} while (ringCounts[menuCursor] == 0);
						listCursor = 0;
						listTop = 0;
						pendingSound = 1;
					}
					else if (isKeyTapped(8256))
					{
						setValue(48, 0, 4, -3);
						do
						{
							if (++menuCursor > alternateLayouts.length - 1)
							{
								menuCursor = 0;
							}
						} while (ringCounts[menuCursor] == 0);
						listCursor = 0;
						listTop = 0;
						pendingSound = 1;
					}
				}
				// count the entries that can be listed
				int count = 0;
				for (int i = first; i < equipmentTables[menuCursor].length; i++)
				{
					short id;
					// Buying lists rows whose level requirement [13] is at most the player's
					// level. Otherwise it lists owned rows, and outside subState 17 the equipped
					// id appears only when more than one is owned, so the equipped copy cannot be
					// sold.
					if ((id = equipmentTables[menuCursor][i][0]) > 0 && (buying && heroActor.tier >= equipmentTables[menuCursor][i][13]
							|| !buying && flags[id] > 0 && (subState == 17 || flags[215 + menuCursor] != id || flags[id] > 1)))
					{
						// A negative listCursor asks to place the cursor on the equipped entry.
						// The top row is moved so that entry fits the four-line window: equipped
						// at list index 5 gives top row 2, showing rows 2 to 5.
						if (listCursor < 0 && flags[215 + menuCursor] == id)
						{
							listCursor = count;
							listTop = Math.max(0, listCursor - 3);
						}
						count++;
					}
				}
				if (isKeyTapped(1028))
				{
					// Moving above the window top scrolls up one row. Moving below the fourth
					// visible line scrolls down one row.
					if (listCursor > 0 && --listCursor < listTop)
					{
						listTop = listCursor;
					}
					pendingSound = 1;
				}
				else if (isKeyTapped(2304))
				{
					if (listCursor < count - 1 && ++listCursor > listTop + 3)
					{
						listTop++;
					}
					pendingSound = 1;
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
					for (; row < equipmentTables[menuCursor].length; row++)
					{
						if ((id = equipmentTables[menuCursor][row][0]) > 0 && (buying && heroActor.tier >= equipmentTables[menuCursor][row][13]
								|| !buying && flags[id] > 0 && (subState == 17 || flags[215 + menuCursor] != id || flags[id] > 1)))
						{
							visible++;
							if (visible >= listTop)
							{
								break;
							}
						}
					}
					if (row < equipmentTables[menuCursor].length)
					{
						setValue(37, line + 4, 1, equipmentTables[menuCursor][row][3]);
						// & 0xffff reads the stored short as unsigned, so prices up to 65535 fit.
						// A stored -25536 reads as 40000 and sells for 8000.
						setValue(37, line + 8, 1, (equipmentTables[menuCursor][row][4] & 0xffff) / (buying ? 1 : 5));
						setValue(37, line + 8, 6, 1);
						// The equipped copy is left out of the sellable count.
						setValue(37, line + 12, 1, !buying && subState != 17 && flags[215 + menuCursor] == id ? flags[id] - 1 : flags[id]);
						setValue(37, line + 12, 6, 1);
						setValue(37, line + 16, 6, 1);
						if (visible == listCursor)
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
				for (int i = 0; i < equipmentTables[menuCursor].length; i++)
				{
					if (equipmentTables[menuCursor][i][0] == flags[215 + menuCursor])
					{
						equippedRow = i;
						break;
					}
				}
				// compare the three stats of the equipped and the selected entry
				for (int stat = 0; stat < 3; stat++)
				{
					short current = equippedRow >= 0 ? equipmentTables[menuCursor][equippedRow][stat + 5] : (short) 0;
					short candidate = selectedRow >= 0 ? equipmentTables[menuCursor][selectedRow][stat + 5] : current;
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
					int equipFlag = 215 + menuCursor;
					int saved = flags[equipFlag];
					flags[equipFlag] = equipmentTables[menuCursor][selectedRow][0];
					applyEquipmentRemap();
					flags[equipFlag] = saved;
				}
				Sprite.remap = heroActor.frames;
				if (selectedRow >= 0 && isKeyTapped(49184) && sceneTicks > 4L)
				{
					pendingSound = 2;
					if (subState == 17)
					{
						flags[215 + menuCursor] = equipmentTables[menuCursor][selectedRow][0];
						heroActor.applyChanges();
						applyEquipmentRemap();
						subState = 13;
						runDrawCommands(g, 46);
						return;
					}
					short id = equipmentTables[menuCursor][selectedRow][0];
					// A purchase needs enough in flags[210] and fewer than 9 already owned.
					if (buying && flags[210] < (equipmentTables[menuCursor][selectedRow][4] & 0xffff))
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
				else if (isKeyTapped(65536) && sceneTicks > 4L)
				{
					if (subState == 17)
					{
						subState = 13;
						applyEquipmentRemap();
						runDrawCommands(g, 46);
					}
					else
					{
						gameState = 2;
						subState = 0;
						applyEquipmentRemap();
					}
					pendingSound = 2;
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
				if (isKeyTapped(49184) && sceneTicks > 4L)
				{
					// heldItem1 applies when bit 2 of itemSlotFlags is set, and heldItem2
					// applies otherwise.
					if (heldItem1 >= 0 && (itemSlotFlags & 2) != 0 || heldItem2 >= 0 && (itemSlotFlags & 2) == 0)
					{
						subState = 6;
						menuCursor = 1;
						if ((itemSlotFlags & 2) != 0)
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
						choiceStack[++stackTop] = (byte) flags[255];
						flags[255] = 0;
						if (speaker != null)
						{
							speaker.receiveEvent(heroActor, 1, 0, 0, 0);
						}
						setKeyLock(-1, 0);
					}
					pendingSound = 2;
					return;
				}
				if (isKeyTapped(65536))
				{
					gameState = 2;
					subState = 0;
					pendingSound = 2;
					choiceStack[++stackTop] = (byte) flags[255];
					flags[255] = 1;
					if (speaker != null)
					{
						speaker.receiveEvent(heroActor, 1, 0, 0, 0);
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
					if (++menuCursor >= 2)
					{
						menuCursor = 0;
					}
				}
				else if (isKeyTapped(10560))
				{
					menuCursor = ++menuCursor % 2;
				}
				else if (isKeyTapped(65536))
				{
					menuCursor = 1;
				}
				setValue(16, 5, 4, 70 + menuCursor * 58);
				runDrawCommands(g, 16);
				if (isKeyTapped(49184) && sceneTicks > 4L)
				{
					if (menuCursor == 1)
					{
						if (6 == subState)
						{
							choiceStack[++stackTop] = (byte) flags[255];
							flags[255] = 1;
							if (speaker != null)
							{
								speaker.receiveEvent(heroActor, 1, 0, 0, 0);
							}
						}
						else
						{
							heroActor.clearMode();
							heroActor.moveTo(heroActor.offsetX(5120), heroActor.offsetY(5120));
						}
						gameState = 2;
						subState = 0;
						pendingSound = 2;
						return;
					}
					if ((itemSlotFlags & 2) == 0 && heldItem2 == 13)
					{
						executeBlock(65, 1, heroActor);
					}
					if (6 == subState)
					{
						choiceStack[++stackTop] = (byte) flags[255];
						flags[255] = 0;
						if (speaker != null)
						{
							speaker.receiveEvent(heroActor, 1, 0, 0, 0);
						}
					}
					else
					{
						heldItem2 = -1;
						lastTarget = -1;
						heldItemName2 = null;
					}
					gameState = 2;
					subState = 0;
					pendingSound = 2;
					return;
				}
				return;
			}
			case 7:
			{
				runDrawCommands(g, 12);
				if (isPressed() && sceneTicks > 4L)
				{
					gameState = 2;
					subState = 0;
					pendingSound = 2;
					if (speaker != null)
					{
						speaker.receiveEvent(heroActor, 1, 0, 0, 0);
					}
					setKeyLock(-1, 0);
					return;
				}
				return;
			}
			case 8:
				return;
			case 9:
			{
				runDrawCommands(g, 13);
				if (isPressed() && sceneTicks > 4L)
				{
					gameState = 2;
					subState = 0;
					pendingSound = 2;
					heroActor.receiveEvent(null, 21, 0, 0, heldItem1);
					focusedIndex = -1;
					heldItem1 = -1;
					heldItemName1 = null;
					heroActor.clearMode();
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
				if (isKeyTapped(49184) && sceneTicks > 8L)
				{
					Scene.rewardFlag = 0;
					gameState = 2;
					subState = 0;
					pendingSound = 2;
					return;
				}
				return;
			}
			case 11:
			{
				runDrawCommands(g, 11);
				if (isPressed() && sceneTicks > 4L)
				{
					gameState = 2;
					subState = 0;
					pendingSound = 2;
					choiceStack[++stackTop] = (byte) flags[255];
					flags[255] = 0;
					if (speaker != null)
					{
						speaker.receiveEvent(heroActor, 1, 0, 0, 0);
					}
					setKeyLock(-1, 0);
					return;
				}
				return;
			}
			case 12:
			{
				if (heroActor.health <= 0)
				{
					gameState = 2;
					subState = 0;
					return;
				}
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// Refresh ringCounts from the stock flags so the stepping below skips rows that
				// have run out.
				System.arraycopy(flags, 230, ringCounts, 0, ringCounts.length);
				setValue(33, 0, 5, 2);
				argStack[argTop++] = consumableTable[menuCursor][7];
				argStack[argTop++] = consumableTable[menuCursor][0];
				argStack[argTop++] = consumableTable[menuCursor][6];
				argStack[argTop++] = flags[menuCursor + 230];
				runDrawCommands(g, 33);
				drawSoftKeys(g, 1077, 1061);
				if (getValue(33, 0, 4) == 0)
				{
					if (isKeyPressedOrTapped(4112))
					{
						int previous = menuCursor;
						do
						{
							if (--menuCursor < 0)
							{
								menuCursor = consumableTable.length - 1;
							}
						} while (ringCounts[menuCursor] <= 0);
						if (menuCursor != previous)
						{
							setValue(33, 0, 4, 3);
							pendingSound = 1;
							return;
						}
						return;
					}
					if (isKeyPressedOrTapped(8256))
					{
						int previous = menuCursor;
						do
						{
							if (++menuCursor > consumableTable.length - 1)
							{
								menuCursor = 0;
							}
						} while (ringCounts[menuCursor] <= 0);
						if (menuCursor != previous)
						{
							setValue(33, 0, 4, -3);
							pendingSound = 1;
							return;
						}
						return;
					}
					if (isKeyTapped(49184))
					{
						// ringItemFlag becomes the flag index of the used slot, and item is the
						// matching row of consumableTable.
						int item = (Scene.ringItemFlag = 230 + menuCursor) - 230;
						int healAmount = consumableTable[item][3];
						int energyAmount = consumableTable[item][4];
						if (healAmount > 0)
						{
							heroActor.receiveEvent(heroActor, 23, 201, 0, healAmount);
						}
						if (energyAmount > 0)
						{
							heroActor.receiveEvent(heroActor, 23, 202, 0, energyAmount);
						}
						Scene.usedItemRow = item;
						if (item == 4)
						{
							Scene.footerText = flagWord;
						}
						else if (item == 5)
						{
							Scene.footerText = flagWord;
						}
						else if (item == 6)
						{
							Scene.footerText = flagWord;
						}
						else if (item == 7)
						{
							Scene.footerText = flagWord;
						}
						else
						{
							Scene.footerText = -1;
						}
						// When the slot runs out, search forward through 230..237 and wrap from
						// 237 to 230 for a slot that still has stock. ringItemFlag becomes -1 if none
						// is found.
						if (--flags[Scene.ringItemFlag] <= 0)
						{
							// used up: move the selection to the next slot that still holds items
							int slot = Scene.ringItemFlag;
							Scene.ringItemFlag = -1;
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
									Scene.ringItemFlag = slot;
									break;
								}
							} while (slot != start);
						}
						heroActor.summonedUnit = createEntity(14, 18, heroActor.x, heroActor.y);
						heroActor.summonedUnit.setType(consumableTable[item][1]);
						placeActor(heroActor.summonedUnit);
						heroActor.updateState(132);
						gameState = 2;
						subState = 0;
						pendingSound = 16;
						return;
					}
					if (isKeyTapped(65544))
					{
						Scene.ringItemFlag = 230 + menuCursor;
						gameState = 2;
						subState = 0;
						return;
					}
				}
				return;
			}
			case 13:
			{
				Sprite.remap = heroActor.frames;
				runDrawCommands(g, 46);
				if (isKeyTapped(1028))
				{
					if (--menuCursor < 0)
					{
						menuCursor = alternateLayouts.length - 1;
					}
					listCursor = -1;
					pendingSound = 1;
				}
				else if (isKeyTapped(2304))
				{
					if (++menuCursor > alternateLayouts.length - 1)
					{
						menuCursor = 0;
					}
					listCursor = -1;
					pendingSound = 1;
				}
				else if (isKeyTapped(16416))
				{
					subState = 17;
					listCursor = -1;
					pendingSound = 2;
				}
				else if (isKeyTapped(32768))
				{
					gameState = 2;
					subState = 0;
				}
				// Tabs are 18 pixels apart.
				setValue(21, 2, 5, 210 + 18 * menuCursor);
				setValue(21, 1, 2, 205 + 18 * menuCursor);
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
					pendingSound = 1;
				}
				else if (isKeyTapped(8256))
				{
					if (++choice > 1)
					{
						choice = 0;
					}
					pendingSound = 1;
				}
				else if (isKeyTapped(49184) && sceneTicks > 4L)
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
								flags[210] -= equipmentTables[menuCursor][digitValues[0]][4] & 0xffff;
								flags[equipmentTables[menuCursor][digitValues[0]][0]]++;
								subState = 19;
								pendingSound = 11;
							}
							else
							{
								flags[210] += (equipmentTables[menuCursor][digitValues[0]][4] & 0xffff) / 5;
								flags[equipmentTables[menuCursor][digitValues[0]][0]]--;
							}
						}
						else
						{
							flags[215 + menuCursor] = equipmentTables[menuCursor][digitValues[0]][0];
							heroActor.applyChanges();
							subState = 3;
						}
					}
					else
					{
						subState = 3;
					}
					pendingSound = 2;
				}
				Sprite.remap = heroActor.frames;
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
				short[][] destinations = destinationTables[flags[251]];
				int base = flags[251] * 5;
				// bit 1 marks destinations above the player's level
				for (int i = 0; i < destinations.length; i++)
				{
					if (destinations[i][2] >= heroActor.tier + 3)
					{
						saveBuffer[base + 45 + i] = 1;
					}
					else
					{
						saveBuffer[base + 45 + i] &= ~1;
					}
				}
				// Four lines are drawn from the top index menuCursor, so the group needs at least
				// menuCursor + 4 destinations.
				for (int i = 0; i < 4; i++)
				{
					byte state;
					if (((state = saveBuffer[base + 45 + menuCursor + i]) & 1) != 0)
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
					setLabel(i, getString(1443) + " " + destinations[i + menuCursor][2] + "    " + getString(destinations[i + menuCursor][0]));
				}
				// Cursor row relative to the window top, 24 pixels per line: choice 3 with top 1
				// gives 166.
				int cursorY = 118 + (choice - menuCursor) * 24;
				setValue(49, 13, 5, cursorY);
				setValue(49, 4, 2, cursorY);
				runDrawCommands(g, 49);
				if (subState != 26 && subState != 27)
				{
					if (choice > 0 && isKeyTapped(1028))
					{
						if (--choice < menuCursor)
						{
							menuCursor--;
							return;
						}
						return;
					}
					if (choice < destinations.length - 1 && isKeyTapped(2304))
					{
						if (++choice >= menuCursor + 4)
						{
							menuCursor++;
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
						pendingDestination = choice;
						heldKeys = 0;
						// Bit 4 records that this destination has been travelled to. An entry
						// whose state byte is still 0 gets marker 85 when drawn.
						saveBuffer[base + 45 + choice] |= 4;
						flags[250] = 0;
						heroActor.linkId = destinations[choice][1];
						heroActor.receiveEvent(heroActor, 1, 0, 0, 0);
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
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.fillRect(0, 0, 240, 320);
				drawWrappedText(screenGraphics, getString(subState == 26 ? 1414 : 1416), 120, 140, 17, 0, 1, 140, 0, 10);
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
				drawMarquee(getString(1353), 240, 120, 100, (int) sceneTicks);
				Sprite sprite = sprites[0];
				Sprite.remap = heroActor.frames;
				sprite.draw(screenGraphics, 198, (int) (sceneTicks % sprite.frameCount(198)), 120, 244, 0, 0, 0);
				if (sceneTicks > 30L)
				{
					if (Scene.rewardFlag > 0)
					{
						setScene(10);
					}
					else
					{
						gameState = 2;
						subState = 0;
					}
					heroActor.flags &= ~8;
					return;
				}
				return;
			}
			case 22:
			{
				Sprite.remap = heroActor.frames;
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
				screenGraphics.setColor(0);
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
					setScene(0);
					return;
				}
				return;
			}
			case 24:
			{
				screenGraphics.setColor(0);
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
						pendingSound = 18;
						gameState = 0;
						subState = 0;
						menuCursor = 1;
						return;
					}
					setScene(0);
					return;
				}
				return;
			}
			case 25:
			{
				screenGraphics.setColor(0);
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
					setScene(0);
					return;
				}
				return;
			}
			case 28:
				drawHelpScreen(screenGraphics);
				return;
			default:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				drawText(g, getString(1006), 120, 86, 17, 0, 1);
				// On this menu listTop is the highlighted entry index.
				for (int i = 0; i < activeMenuIds.length; i++)
				{
					int entryColor;
					if (i != listTop)
					{
						entryColor = 0;
					}
					else
					{
						entryColor = 1;
					}
					drawText(g, getString(activeMenuIds[i]), 120, 160 + i * (lineHeight + 4) - 30, 17, 0, entryColor);
					if (showHighlight && i == listTop)
					{
						int frameCount = sprites[16].frameCount(72);
						// Places the highlight 22 pixels left of the centred text. Six characters
						// with charWidth 6 give 60/2 = 30, so x = 68.
						sprites[16].draw(g, 72, animFrame % frameCount, 120 - (getString(activeMenuIds[i]).length() * (charWidth + 4) >> 1) - 22,
								160 + i * (lineHeight + 4) - 26, 0, 0, 0);
					}
				}
				if (isKeyTapped(49184))
				{
					pendingSound = 2;
					switch (activeMenuIds[listTop])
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
							if (levelId == 4)
							{
								pendingSound = 21;
								break;
							}
							if (lastSong >= 0)
							{
								pendingSound = lastSong;
								lastSong = -1;
							}
							break;
						case 1008:
							audioEnabled = false;
							// The sound entry must sit third from the end of activeMenuIds.
							// titleMenuIds[3] is switched along with it so both lists show the same
							// entry.
							activeMenuIds[activeMenuIds.length - 3] = 1009;
							titleMenuIds[3] = 1009;
							break;
						case 1009:
							audioEnabled = true;
							activeMenuIds[activeMenuIds.length - 3] = 1008;
							titleMenuIds[3] = 1008;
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
					break;
				}
				if (isKeyTapped(1028))
				{
					if (--listTop < 0)
					{
						listTop = activeMenuIds.length - 1;
					}
					pendingSound = 1;
					break;
				}
				if (isKeyTapped(2304))
				{
					listTop = ++listTop % activeMenuIds.length;
					pendingSound = 1;
				}
				break;
			}
		}
		// Reached only from cases that break, which are 13 and the menu. Every other case returns
		// earlier and draws its own soft keys if any.
		drawSoftKeys(g, 1077, 1058);
	}

	/**
	 * Sets a summoned unit down beside the player, on the side he faces, and refreshes its bounds.
	 */
	private static void placeActor(Entity unit)
	{
		Actor actor = (Actor) unit;
		actor.angle = heroActor.angle;
		actor.alignTo(heroActor);
	}
    private static short[] drawRecords;
    private static short[] drawRecordOffsets;

    // Queues a timed effect; entries beyond the 20 slots are dropped.
    public static void enqueue(int kind, int target, int arg1, int arg2, int arg3, int arg4, int arg5) {
        // Kinds 6 and 13 replace any 6 or 13 already bound to the same target, so an entity
        // carries at most one of these texts at a time.
        if ((kind == 6 || kind == 13) && target != -1) {
            removeByTarget(target, 6);
            removeByTarget(target, 13);
        }

        if (effectCount < 20) {
            effectQueue[effectCount][0] = kind;
            effectQueue[effectCount][1] = target;
            effectQueue[effectCount][2] = arg1;
            effectQueue[effectCount][3] = arg2;
            effectQueue[effectCount][4] = arg3;
            effectQueue[effectCount][5] = arg4;
            effectQueue[effectCount][6] = arg5;
            effectCount++;
        }
    }

    // Moves the last entry into the freed slot and returns the index to continue iterating from.
    private static int removeEffect(int index) {
        // Kinds 5 and 6 own the logLines slot named in column 2 and release it when removed.
        if (effectQueue[index][0] == 5 || effectQueue[index][0] == 6) {
            int textIndex = effectQueue[index][2];
            logLines[textIndex] = null;
        }

        // Swap-remove: the last live row fills the hole, so queue order is not kept. Returning
        // index - 1 makes the caller's index++ revisit the moved row. Removing the last row needs
        // no copy.
        effectCount--;
        if (index < effectCount) {
            System.arraycopy(effectQueue[effectCount], 0, effectQueue[index], 0, effectQueue[effectCount].length);
            index--;
        }

        return index;
    }

    public static void removeByTarget(int target, int kind) {
        for (int i = 0; i < effectCount; i++) {
            // A kind of -1 matches every kind.
            if (effectQueue[i][1] == target && (kind == -1 || kind == effectQueue[i][0])) {
                i = removeEffect(i);
            }
        }
    }

    // A target of -1 advances all effects; otherwise only the effects bound to that target are drawn.
    static void updateEffects(int target) {
        if (effectCount <= 0) {
            return;
        }

        for (int index = 0; index < effectCount; index++) {
            // A pass for one target only draws. Advancing and expiry happen only on the -1 pass,
            // except for kind 7.
            if (target != -1 && effectQueue[index][1] != target) {
                continue;
            }

            switch (effectQueue[index][0]) {
                case 1: {
                    int spriteIndex = effectQueue[index][2];
                    Sprite sprite = sprites[spriteIndex];
                    // Column 4 is the frame. A negative frame delays the effect: it still counts
                    // up each tick but is not drawn until it reaches 0.
                    if (effectQueue[index][1] == target && effectQueue[index][4] >= 0) {
                        Entity entity = findEntity(target);
                        int mirror = 0;
                        // Sprite 16 is never mirrored by the entity's facing.
                        if (entity != null && spriteIndex != 16) {
                            mirror = entity.flags & 3;
                        }

                        sprite.draw(screenGraphics, effectQueue[index][3], effectQueue[index][4], effectQueue[index][5], effectQueue[index][6], mirror, 0, 0);
                        if (spriteIndex == 16 && effectQueue[index][3] == 76) {
                            drawText(screenGraphics, getString(1003), effectQueue[index][5], effectQueue[index][6] - 4, 1, 1, 1);
                        }
                    }

                    if (target == -1) {
                        effectQueue[index][4]++;
                        // The effect ends after the last frame of the animation in column 3.
                        if (effectQueue[index][4] >= sprite.frameCount(effectQueue[index][3])) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                }
                case 2:
                    if (effectQueue[index][1] == target) {
                        screenGraphics.setColor(effectQueue[index][2]);
                        screenGraphics.drawLine(effectQueue[index][3], effectQueue[index][4], effectQueue[index][5], effectQueue[index][6]);
                    }

                    // A line lasts for exactly one advancing pass.
                    if (target == -1) {
                        index = removeEffect(index);
                    }
                    break;
                case 5:
                    if (effectQueue[index][1] == target) {
                        drawText(screenGraphics, logLines[effectQueue[index][2]], effectQueue[index][3], effectQueue[index][4], 33, 0, effectQueue[index][6]);
                    }

                    if (target == -1) {
                        // Column 5 is the remaining life. The text rises 3 px per tick and stays
                        // for life + 1 ticks.
                        effectQueue[index][4] -= 3;
                        if (--effectQueue[index][5] < 0) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                case 6:
                    if (effectQueue[index][1] == target) {
                        int flip = 0;
                        // The last eight ticks are drawn with flip 0, the earlier ones with flip
                        // 1.
                        if (effectQueue[index][5] > 7) {
                            flip = 1;
                        }

                        Entity entity;
                        if ((entity = findEntity(target)) != null) {
                            // Entity coordinates are fixed point with 8 fractional bits, and the
                            // subtraction binds before the shift. For example, y = 0x1400 and
                            // height = 0x200 give (0x1200 >> 8) = 18 px.
                            drawText(screenGraphics, logLines[effectQueue[index][2]], (entity.x >> 8) + effectQueue[index][3], (entity.y - entity.height >> 8) + effectQueue[index][4], 33, flip, effectQueue[index][6]);
                        }
                    }

                    if (target == -1) {
                        effectQueue[index][4] -= 2;
                        if (--effectQueue[index][5] < 0) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                case 7: {
                    Entity entity;
                    if (effectQueue[index][1] == target && (entity = findEntity(target)) != null) {
                        int[] bounds = entity.computeBounds();
                        int x = (bounds[0] + bounds[2]) / 2 >> 8;
                        int y = bounds[1] >> 8;
                        String string = getString(effectQueue[index][2]);

                        // This kind advances on the drawing pass. Every 25 calls it turns the page
                        // by two lines and re-wraps the text at width 80. It ends once the page
                        // reaches lineCount / 2. The break also skips drawing on that call.
                        if (++effectQueue[index][4] > 24) {
                            effectQueue[index][3] += 2;
                            effectQueue[index][4] = 0;
                            layoutText(string, 80, 0);
                            if (effectQueue[index][3] >= lineCount / 2) {
                                index = removeEffect(index);
                            }
                            break;
                        }

                        int width = measureText(string, 0, string.length(), 0);
                        // Three arguments for script 5. The string id is pushed last, so it binds
                        // to the script's first parameter pair.
                        argStack[argTop++] = (width > 35 ? 23 : 35);
                        argStack[argTop++] = effectQueue[index][3];
                        argStack[argTop++] = effectQueue[index][2];
                        screenGraphics.translate(x, y);
                        runDrawCommands(screenGraphics, 5);
                        screenGraphics.translate(-x, -y);
                    }

                    // Column 5 is an overall timeout, counted on the advancing pass.
                    if (target == -1 && --effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                    }
                    break;
                }
                case 8: {
                    int spriteIndex = effectQueue[index][2];
                    Sprite sprite = sprites[spriteIndex];
                    if (effectQueue[index][1] == target && effectQueue[index][4] >= 0) {
                        // The frame wraps, so the effect can outlast its animation. It sinks 2 px
                        // per tick and is removed after 30 ticks.
                        sprite.draw(screenGraphics, effectQueue[index][3], effectQueue[index][4] % sprite.frameCount(effectQueue[index][3]), effectQueue[index][5], effectQueue[index][6], 0, 0, 0);
                    }

                    if (target == -1) {
                        effectQueue[index][4]++;
                        effectQueue[index][6] += 2;
                        if (effectQueue[index][4] >= 30) {
                            index = removeEffect(index);
                        }
                    }
                    break;
                }
                case 9: {
                    Entity entity;
                    if (effectQueue[index][1] == target && (entity = findEntity(target)) != null) {
                        int x = (entity.x >> 8) + effectQueue[index][3];
                        int y = (entity.y - entity.height >> 8) + effectQueue[index][4];
                        screenGraphics.translate(x, y);
                        // One argument for script 41.
                        argStack[argTop++] = effectQueue[index][2];
                        runDrawCommands(screenGraphics, 41);
                        screenGraphics.translate(-x, -y);
                    }

                    if (target == -1 && --effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                    }
                    break;
                }
                case 13:
                    if (effectQueue[index][1] == target) {
                        int flip = 0;
                        if (effectQueue[index][5] > 7) {
                            flip = 1;
                        }

                        Entity entity;
                        if ((entity = findEntity(target)) != null) {
                            drawNumber(screenGraphics, effectQueue[index][2], (entity.x >> 8) + effectQueue[index][3], (entity.y - entity.height >> 8) + effectQueue[index][4], 33, flip, effectQueue[index][6]);
                        }
                    }

                    if (target == -1) {
                        effectQueue[index][4] -= 2;
                        if (--effectQueue[index][5] < 0) {
                            index = removeEffect(index);
                        }
                    }
                    break;
            }
        }
    }

    // Scrolls the text leftward across width pixels centred on x, 8 px per tick of time, and
    // starts over once it has passed.
    private static void drawMarquee(String text, int width, int x, int y, int time) {
        int span = width + measureText(text, 0, text.length(), 1);
        drawText(screenGraphics, text, x + width / 2 - time * 8 % span, y, 20, 1, 0);
    }

    // Runs the draw-command script stored at the given index; each command is prefixed by its length.
    private static void runDrawCommands(Graphics graphics, int index) {
        int offsetX = 0;
        int offsetY = 0;
        // drawRecordOffsets[index] points at the script's command count. Each command follows as a
        // length, then an opcode, then its parameters. The length counts the opcode plus its
        // parameters, so a fillRect command (length 5) takes 6 shorts.
        int pos = drawRecordOffsets[index] + 1;

        for (int n = 0; n < drawRecords[drawRecordOffsets[index]]; n++) {
            switch (drawRecords[pos + 1]) {
                case 1:
                    // The colour is split over two shorts. The low half is masked so sign
                    // extension does not clobber the high half: 0x00FF and (short) 0xFF00 give
                    // 0x00FFFF00.
                    graphics.setColor(drawRecords[pos + 1 + 1] << 16 | (drawRecords[pos + 1 + 2] & 0xFFFF));
                    break;
                case 2:
                    graphics.drawLine(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4]);
                    break;
                case 3:
                case 15:
                    graphics.drawRect(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4]);
                    break;
                case 4:
                    graphics.fillRect(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4]);
                    break;
                case 5:
                    graphics.fillTriangle(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                    break;
                case 6:
                case 14:
                case 16:
                    drawText(graphics, getString(drawRecords[pos + 1 + 1]), drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                    break;
                case 7:
                    try {
                        // A negative animation number hides the sprite.
                        if (drawRecords[pos + 1 + 2] >= 0) {
                            int frames = sprites[drawRecords[pos + 1 + 1]].frameCount(drawRecords[pos + 1 + 2]);
                            sprites[drawRecords[pos + 1 + 1]].draw(graphics, drawRecords[pos + 1 + 2], runFrame % frames, drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6], 0, 0);
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // an invalid sprite or animation is skipped
                    }
                    break;
                case 8:
                    graphics.setClip(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4]);
                    break;
                case 9: {
                    int active = 0;
                    int activeBefore = 0;
                    for (int k = 0; k < ringCounts.length; k++) {
                        if (ringCounts[k] != 0) {
                            active++;
                            // Active units before menuCursor shift the start angle so that the unit
                            // at menuCursor lands at 90 degrees. With 3 active units the step is
                            // 120.
                            if (k < menuCursor) {
                                activeBefore++;
                            }
                        }
                    }

                    if (active != 0) {
                        int step = 360 / active;
                        int angle = 90 + activeBefore * step;
                        short spin;
                        // Parameter 4 is a spin countdown written back into the script data. Each
                        // call moves it one step toward 0 and offsets the angle proportionally, so
                        // the ring eases into place. Parameter 6 is the divisor and must not be 0
                        // while spinning.
                        if ((spin = drawRecords[pos + 1 + 4]) != 0) {
                            int next = spin - (spin > 0 ? 1 : -1);
                            angle += step * next / drawRecords[pos + 1 + 6];
                            drawRecords[pos + 1 + 4] = (short) next;
                        }

                        short x0 = drawRecords[pos + 1 + 1];
                        short y0 = drawRecords[pos + 1 + 2];
                        short radius = drawRecords[pos + 1 + 3];
                        Sprite ring = sprites[18];
                        int[][] layout;
                        if (subState != 3 && subState != 15 && subState != 19 && subState != 22) {
                            layout = consumableTable;
                        } else {
                            layout = alternateLayouts;
                        }

                        for (int j = 0; j < ringCounts.length; j++) {
                            if (ringCounts[j] != 0) {
                                // The trig lookup is scaled by 256, so the shift turns the offset
                                // back into pixels.
                                int px = x0 + (radius * sinCos(angle, false) >> 8);
                                int py = y0 + (radius * sinCos(angle, true) >> 8);
                                ring.draw(graphics, layout[j][1], 0, px, py, 0, 0, 0);
                                angle -= step;
                            }
                        }

                        int cx = x0 + (radius * sinCos(90, false) >> 8);
                        int cy = y0 + (radius * sinCos(90, true) >> 8);
                        int frames = sprites[16].frameCount(25);
                        // The marker at 90 degrees animates only when there is more than one unit
                        // to choose from.
                        sprites[16].draw(graphics, 25, active > 1 ? animFrame % frames : 0, cx, cy, 0, 0, 0);
                    }
                    break;
                }
                case 10: {
                    drawNumber(graphics, drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                    break;
                }
                case 11: {
                    drawText(graphics, String.valueOf((char) drawRecords[pos + 1 + 1]), drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                    break;
                }
                case 12: {
                    drawWrappedText(graphics, getString(drawRecords[pos + 1 + 1]), drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6], drawRecords[pos + 1 + 7], drawRecords[pos + 1 + 8], drawRecords[pos + 1 + 9]);
                    break;
                }
                case 17:
                    graphics.translate(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2]);
                    // Translations accumulate and are undone after the last command, so the
                    // caller's origin is unchanged.
                    offsetX += drawRecords[pos + 1 + 1];
                    offsetY += drawRecords[pos + 1 + 2];
                    break;
                case 18: {
                    drawNumber(graphics, flags[drawRecords[pos + 1 + 1]], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                    break;
                }
                case 19: {
                    // A nested script inherits the current translation and shares argStack.
                    runDrawCommands(graphics, drawRecords[pos + 1 + 1]);
                    break;
                }
                case 20: {
                    // Parameter 5 is a percentage of the full width in parameter 3: 80 * 25 / 100
                    // = 20 px.
                    int width = drawRecords[pos + 1 + 5] * drawRecords[pos + 1 + 3] / 100;
                    graphics.fillRect(drawRecords[pos + 1 + 1], drawRecords[pos + 1 + 2], width, drawRecords[pos + 1 + 4]);
                    break;
                }
                case 21:
                case 23: {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    if (drawRecords[pos + 1] == 21) {
                        int clipW;
                        // The clip width is a percentage of parameter 7. A positive percentage
                        // that rounds down to 0 still shows 1 px: 9 * 5 / 100 = 0, so 1 is used.
                        if ((clipW = drawRecords[pos + 1 + 9] * drawRecords[pos + 1 + 7] / 100) <= 0 && drawRecords[pos + 1 + 9] > 0) {
                            clipW = 1;
                        }

                        graphics.setClip(drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6], clipW, drawRecords[pos + 1 + 8]);
                        int frames = sprites[drawRecords[pos + 1 + 1]].frameCount(drawRecords[pos + 1 + 2]);
                        sprites[drawRecords[pos + 1 + 1]].draw(graphics, drawRecords[pos + 1 + 2], animFrame % frames, drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], 0, 0, 0);
                    } else {
                        // Text is clipped from its x to 14 px short of the 240 px edge.
                        graphics.setClip(drawRecords[pos + 1 + 2], clipY, 240 - drawRecords[pos + 1 + 2] - 14, clipHeight);
                        if (getString(drawRecords[pos + 1 + 1]).length() >= 12) {
                            drawText(graphics, getString(drawRecords[pos + 1 + 1]), marqueeOffset + drawRecords[pos + 1 + 2] + drawRecords[pos + 1 + 8], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                            // Strings of 12 or more chars scroll left 1 px per call. Once the
                            // whole string plus 5 px has passed, the scroll restarts 5 px to the
                            // right. marqueeOffset is shared by every marquee.
                            if (--marqueeOffset <= -(getString(drawRecords[pos + 1 + 1]).length() * charWidth + 5)) {
                                marqueeOffset = 5;
                            }
                        } else {
                            drawText(graphics, getString(drawRecords[pos + 1 + 1]), drawRecords[pos + 1 + 2] + drawRecords[pos + 1 + 8], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                        }
                    }

                    // The clip is restored for both commands 21 and 23.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 22: {
                    drawWrappedText(graphics, getString(flags[drawRecords[pos + 1 + 1]]), drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6], drawRecords[pos + 1 + 7], drawRecords[pos + 1 + 8], drawRecords[pos + 1 + 9]);
                    break;
                }
                case 24:
                    if (labels != null && labels[drawRecords[pos + 1 + 1]] != null) {
                        drawText(graphics, labels[drawRecords[pos + 1 + 1]], drawRecords[pos + 1 + 2], drawRecords[pos + 1 + 3], drawRecords[pos + 1 + 4], drawRecords[pos + 1 + 5], drawRecords[pos + 1 + 6]);
                    }
                    break;
                case 100: {
                    // Parameters come in pairs. Each pair takes one value from argStack, and the
                    // first number of the pair is offset by this command's position n. If too few
                    // values are stacked, none are taken.
                    int pairs = (drawRecords[pos] - 1) / 2;
                    if (argTop >= pairs) {
                        for (int m = 1; m < drawRecords[pos]; m += 2) {
                            setValue(index, drawRecords[pos + 1 + m] + n, drawRecords[pos + 1 + m + 1], argStack[--argTop]);
                        }
                    }
                    break;
                }
            }

            // Skips the length short itself plus the length it records.
            pos += drawRecords[pos] + 1;
        }

        if (offsetX != 0 || offsetY != 0) {
            graphics.translate(-offsetX, -offsetY);
        }
    }

    private static void drawCommandsAt(Graphics graphics, int index, int dx, int dy) {
        // Shifts the script down by dy and restores the origin afterwards.
        graphics.translate(0, dy);
        runDrawCommands(graphics, index);
        graphics.translate(0, -dy);
    }
    private static String loadedBackLayerFile;
    private static String loadedAltLayer1File;
    private static ParticleTrail[] clouds;
    public static Actor cameraOwner;
    private static long spriteLoadMask;
    private static int[] allowedPickups;
    public static int pendingX;
    public static int pendingSpawnIndex;

    // Builds the tile layers of a map from the micro-map pieces it references
    private static void loadTiles(DataInputStream input, int cols, int rows, byte[][] outMaps) {
        try {
            int i, j, k;
            int w = input.readByte();
            int h = input.readByte();
            
            // Two bytes per entry (piece id, flags) and three entries per cell, so w*h*6 bytes.
            // For example 2 by 1 cells give 12 bytes.
            byte[] tempMap = new byte[(w * h * 3) << 1];
            input.readFully(tempMap);
            
            int totalTiles = cols * rows;
            byte[][] tempLayers = new byte[5][totalTiles];
            for (j = 0; j < 5; j++) {
                for (k = 0; k < totalTiles; k++) {
                    // 0xFE marks tiles no piece covers. After 2-bit packing it becomes value 2.
                    tempLayers[j][k] = (byte) 0xFE;
                }
            }
            
            DataInputStream assetStream = new DataInputStream(openResource("/micromaps"));
            int assetCount = (assetStream.readByte() & 0xFF);
            
            for (int a = 0; a < assetCount; a++) {
                int assetW = assetStream.readByte();
                int assetH = assetStream.readByte();
                boolean singleLayer = (assetStream.readByte() == 1);
                
                int assetSize = assetW * assetH;
                byte[][] assetData = new byte[2][assetSize];
                
                // When the flag byte is 1 only the first layer is read, and assetData[1] stays all
                // zero.
                for (int s = 0; s < (singleLayer ? 1 : 2); s++) {
                    assetStream.readFully(assetData[s]);
                }
                
                int tempMapCount = tempMap.length / 2;
                for (int t = 0; t < tempMapCount; t++) {
                    int assetId = tempMap[t << 1] & 0xFF;
                    // Every map entry is rescanned for each asset. Id 0xFF means an empty slot.
                    if (assetId != 0xFF && assetId == a) {
                        // The high bit of the flag byte mirrors the piece horizontally.
                        boolean needFlip = ((tempMap[(t << 1) + 1] & 0x80) == 0x80);
                        int srcOffset = 0;
                        // Each micro-map cell covers 14 by 14 map tiles. Entries come three per
                        // cell, so t/3 is the cell, t/3%w its column and t/3/w its row. With w=2
                        // and cols=28, t=7 is cell 2, row 1, column 0, giving base 14*28 = 392.
                        int targetBase = (t / 3 / w * 14 * cols) + (t / 3 % w * 14);
                        // Slot t%3 picks the layer pair. Slot 0 writes layers 0 and 1, slot 1
                        // writes 2 and 3, and slot 2 writes only layer 4 because of the cap at 5.
                        int startLayer = (t % 3) << 1;
                        int endLayer = Math.min(startLayer + 2, 5);
                        
                        for (i = 0; i < assetH; i++) {
                            for (j = startLayer; j < endLayer; j++) {
                                int layerIdx = j - startLayer;
                                int targetPos = targetBase;
                                
                                if (needFlip) {
                                    int srcPos = srcOffset + assetW - 1;
                                    // When mirrored, odd layers also have their value's low bit
                                    // toggled.
                                    boolean isSeaLayer = (j % 2 == 1);
                                    for (k = 0; k < assetW; k++) {
                                        tempLayers[j][targetPos] = assetData[layerIdx][srcPos--];
                                        if (isSeaLayer) {
                                            tempLayers[j][targetPos] ^= 1;
                                        }
                                        targetPos++;
                                    }
                                } else {
                                    System.arraycopy(assetData[layerIdx], srcOffset, tempLayers[j], targetBase, assetW);
                                }
                            }
                            srcOffset += assetW;
                            // Moves to the next source row and the next map row. targetBase holds
                            // its value across the layer loop, so both layers of a row start at
                            // the same column.
                            targetBase += cols;
                        }
                    }
                }
            }
            assetStream.close();
            
            // Output layout: slot 0 gets layer 0, slot 1 layer 2, slot 6 layer 4, and slots 3 and
            // 4 get layers 1 and 3 packed. Slots 2 and 5 are left for the background stage.
            outMaps[0] = tempLayers[0];
            int outIdx = 3;
            int shift = 0;
            int bits = 0;
            
            for (int i2 = 1; i2 < 4; i2 += 2) {
                outMaps[outIdx] = new byte[(tempLayers[i2].length + 3) / 4];
                int packIdx = 0;
                
                for (int k2 = 0; k2 < tempLayers[i2].length; k2++) {
                    byte val = (byte) (tempLayers[i2][k2] & 0x3);
                    // Four 2-bit values per byte, with the first in the top bits. For example
                    // 1,2,3,0 packs to 0x6C.
                    bits |= val << (6 - (shift << 1));
                    shift++;
                    
                    if (shift == 4) {
                        outMaps[outIdx][packIdx++] = (byte) bits;
                        bits = 0;
                        shift = 0;
                    }
                }
                
                // Flushes a trailing partial byte and resets the counters, so the second packed
                // layer starts on a byte boundary.
                if (shift != 0) {
                    outMaps[outIdx][packIdx] = (byte) bits;
                    bits = 0;
                    shift = 0;
                }
                outIdx++;
            }
            
            outMaps[1] = tempLayers[2];
            outMaps[6] = tempLayers[4];
        } catch (Exception e) {
        }
    }

    private static String[] loadStrings(DataInputStream stream) {
        try {
            // The count is little-endian. A negative count throws and the method returns null.
            short count = readShortLE(stream);
            String[] loadedStrings = new String[count];
            String playerName = "LOUIS";
            
            for (int i = 0; i < loadedStrings.length; i++) {
                String entryText = stream.readUTF();
                
                // Player name template replacement
                int index = entryText.indexOf("\\P1");
                while (index >= 0) {
                    entryText = entryText.substring(0, index) + playerName + entryText.substring(index + 3);
                    index = entryText.indexOf("\\P1");
                }
                
                // Version injection
                if (i == 389 && (index = entryText.indexOf("X.X.X")) >= 0) {
                    entryText = entryText.substring(0, index) + 
                                GloftMAM2.instance.getAppProperty("MIDlet-Version") + 
                                entryText.substring(index + 5);
                }
                
                loadedStrings[i] = entryText;
            }
            
            System.gc();
            return loadedStrings;
            
        } catch (Exception e) {
            return null;
        }
    }
    
    private static void advanceLoad() {
        System.gc();

        try {
            // Sprite records: a byte of 0 or more is a sprite index followed by an int size. A
            // byte of -2 or less switches to the next "/sprites" file. A byte of -1 ends the
            // sequence and jumps to step 80, so the next call runs case 82.
            if (loadProgress > 16 && loadProgress < 80) {
                // Chunk loading loop
                loadProgress--;
                
                if (dataStream == null) {
                    if (levelId == 6 || levelId == 7 || levelId == 30) {
                        // Sets bit 32 so sprite 32 is loaded for levels 6, 7 and 30.
                        spriteLoadMask |= 0x100000000L;
                    }
                    dataStream = new DataInputStream(openResource("/sprites"));
                }
                
                byte spriteIndex = dataStream.readByte();
                
                if (spriteIndex >= 0) {
                    int dataSize = dataStream.readInt();
                    
                    if (dataSize > 0) {
                        // Java takes a long shift distance modulo 64, so indices of 64 or more
                        // test a lower bit. Only indices below sprites.length are ever loaded.
                        if ((spriteLoadMask & (1L << spriteIndex)) != 0 && spriteIndex < sprites.length) {
                            if (sprites[spriteIndex].mode == 0) {
                                sprites[spriteIndex].load(dataStream, dataSize);
                            } else {
                                // A sprite whose mode is not 0 is kept as it is and its bytes are
                                // skipped.
                                dataStream.skipBytes(dataSize);
                            }
                        } else {
                            if (spriteIndex < sprites.length) {
                                if (sprites[spriteIndex] != null) {
                                    sprites[spriteIndex].unload();
                                }
                                sprites[spriteIndex] = null;
                            } else {
                                // An index past the array cancels this call's advance, so such
                                // records do not count toward the 80 limit.
                                loadProgress--;
                            }
                            dataStream.skipBytes(dataSize);
                        }
                        System.gc();
                    } else if (dataSize == 0) {
                        // A size of 0 makes this slot share the sprite-0 object rather than hold
                        // its own.
                        sprites[spriteIndex] = sprites[0];
                    }
                    
                } else if (spriteIndex <= -2) {
                    // Open next resource chunk
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    // The chunk number is the negated byte, for example -2 opens "/sprites2".
                    dataStream = new DataInputStream(openResource("/sprites" + (-spriteIndex)));
                } else {
                    // End of load sequence
                    loadProgress = 80;
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    
                    for (int i = 0; i < Sprite.effects.length; i++) {
                        Sprite.effects[i].setState(3);
                    }
                    for (int i = 0; i < Sprite.layers.length; i++) {
                        Sprite.layers[i].setState(3);
                    }
                    
                    Sprite.setPalette(0, 220);
                    Sprite.setPalette(3, 220);
                    
                    for (int i = 0; i < 2; i++) {
                        Object placeholder = null;
                        int counter = 0;
                    }
                }

            } else {
                switch (loadProgress) {
                    case 0:
                        unloadLevel();
                        Sprite.reset(0);
                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i] == null) {
                                // Fills empty slots so the sprite loop can read .mode without a
                                // null check.
                                sprites[i] = new Sprite(i);
                            }
                        }
                        backgroundImage = null;
                        System.gc();
                        if (chapter == 0) {
                            // The loop ends only once loadConfig raises loadProgress to 100. It is
                            // reset to 0 afterwards, so the final +2 continues at step 2.
                            for (loadProgress = 0; loadProgress < 100; ) {
                                loadConfig();
                            }
                            loadProgress = 0;
                        }
                        break;
                        
                    case 2:
                        String resource;
                        // Levels up to 5 are in "/d1", 6 to 14 in "/d2" and the rest in "/d3".
                        if (levelId <= 5) resource = "/d1";
                        else if (levelId <= 14) resource = "/d2";
                        else resource = "/d3";
                        
                        dataStream = new DataInputStream(openResource(resource));
                        // Each record is an unsigned level id, an int length and a payload.
                        // Records are skipped until the id matches. The readInt after the loop
                        // discards the matched record's length.
                        while (dataStream.readUnsignedByte() != levelId) {
                            int blockLen = dataStream.readInt();
                            dataStream.skipBytes(blockLen);
                        }
                        dataStream.readInt();
                        break;
                        
                    case 4:
                        int levelDataSize = dataStream.readInt();
                        if (levelId == 15) {
                            // Level 15 picks its tile recipe from flags[14].
                            allowedPickups = pickupSets[flags[14]];
                        }
                        randomRange(0, 2);
                        focusIndex = saveBuffer[55];
                        loadEntities(dataStream, levelDataSize);
                        break;
                        
                    case 6:
                        int scriptSize = dataStream.readInt();
                        byte[] levelScript = readBytes(dataStream, scriptSize);
                        parseScripts(levelScript);
                        break;
                        
                    case 8:
                        stringTable = loadStrings(dataStream);
                        break;
                        
                    case 10:
                        tileData = new byte[7][];
                        int mode = dataStream.readUnsignedByte();
                        DataInputStream tileStream = dataStream;
                        
                        // Mode 0 reads the layers inline and mode 2 reads them from a named
                        // resource. Any other mode builds them from micro-map pieces.
                        if (mode == 2) {
                            String tileRes = dataStream.readUTF();
                            tileStream = new DataInputStream(openResource(tileRes));
                        }
                        
                        if (mode == 0 || mode == 2) {
                            mapCols = readShortLE(tileStream);
                            mapRows = readShortLE(tileStream);
                            int size1 = tileStream.readInt();
                            tileData[0] = readBytes(tileStream, size1);
                            int size2 = tileStream.readInt();
                            tileData[3] = readBytes(tileStream, size2);
                            layer0File = tileStream.readUTF();
                            int size3 = tileStream.readInt();
                            tileData[1] = readBytes(tileStream, size3);
                            int size4 = tileStream.readInt();
                            tileData[4] = readBytes(tileStream, size4);
                            layer1File = tileStream.readUTF();
                            int size5 = tileStream.readInt();
                            tileData[6] = readBytes(tileStream, size5);
                            tileKinds = tileData[6];
                            if (mode == 2) {
                                tileStream.close();
                            }
                        } else {
                            mapCols = dataStream.readByte() & 0xFF;
                            mapRows = dataStream.readByte() & 0xFF;
                            loadTiles(dataStream, mapCols, mapRows, tileData);
                            layer0File = dataStream.readUTF();
                            layer1File = dataStream.readUTF();
                        }
                        
                        tileKinds = tileData[6];
                        mapMinX[0] = 0;
                        mapMinY[0] = 1;
                        mapMaxX[0] = mapCols;
                        mapMaxY[0] = mapRows;
                        break;
                        
                    case 12:
                        // A zero byte means the level has no background layer, so its sprite and
                        // name are cleared.
                        if (dataStream.readUnsignedByte() != 0) {
                            int bgMode = dataStream.readUnsignedByte();
                            DataInputStream bgStream = null;
                            
                            if (bgMode == 0) {
                                bgStream = dataStream;
                            } else if (bgMode == 2) {
                                String bgRes = dataStream.readUTF();
                                bgStream = new DataInputStream(openResource(bgRes));
                            }
                            
                            readShortLE(bgStream); // width
                            readShortLE(bgStream); // height
                            int bgSize1 = bgStream.readInt();
                            tileData[2] = readBytes(bgStream, bgSize1);
                            int bgSize2 = bgStream.readInt();
                            tileData[5] = readBytes(bgStream, bgSize2);
                            backLayerFile = bgStream.readUTF();
                            
                            if (bgMode == 2) {
                                bgStream.close();
                            }
                        } else {
                            currentSprites[2] = null;
                            loadedBackLayerFile = null;
                        }
                        break;
                        
                    case 14:
                        altTileMaps = new byte[7][];
                        // A zero byte means the level has no alternate map, so all overlay state
                        // is dropped.
                        if (dataStream.readUnsignedByte() != 0) {
                            int altMode = dataStream.readUnsignedByte();
                            DataInputStream altStream = dataStream;
                            
                            if (altMode == 2) {
                                String altRes = dataStream.readUTF();
                                altStream = new DataInputStream(openResource(altRes));
                            }
                            
                            if (altMode == 0 || altMode == 2) {
                                altMapCols = readShortLE(altStream);
                                altMapRows = readShortLE(altStream);
                                int aSize1 = altStream.readInt();
                                altTileMaps[0] = readBytes(altStream, aSize1);
                                int aSize2 = altStream.readInt();
                                altTileMaps[3] = readBytes(altStream, aSize2);
                                altLayer0File = altStream.readUTF();
                                int aSize3 = altStream.readInt();
                                altTileMaps[1] = readBytes(altStream, aSize3);
                                int aSize4 = altStream.readInt();
                                altTileMaps[4] = readBytes(altStream, aSize4);
                                altLayer1File = altStream.readUTF();
                                int aSize5 = altStream.readInt();
                                altTileMaps[6] = readBytes(altStream, aSize5);
                                if (altMode == 2) {
                                    altStream.close();
                                }
                            } else {
                                altMapCols = dataStream.readByte() & 0xFF;
                                altMapRows = dataStream.readByte() & 0xFF;
                                loadTiles(dataStream, altMapCols, altMapRows, altTileMaps);
                                altLayer0File = dataStream.readUTF();
                                altLayer1File = dataStream.readUTF();
                            }
                            
                            // Shares the main map's background arrays by reference, so this stage
                            // has to follow case 12.
                            altTileMaps[2] = tileData[2];
                            altTileMaps[5] = tileData[5];
                        } else {
                            altTileSprites[0] = null;
                            altTileSprites[1] = null;
                            altTileSprites[2] = null;
                            loadedAltLayer0File = null;
                            loadedAltLayer1File = null;
                            altLayer0File = null;
                            altLayer1File = null;
                        }
                        break;
                        
                    case 16:
                        dataStream.close();
                        dataStream = null;
                        break;
                        
                    case 82:
                        // Level ids start at 1. When the value changes, the cached file names are
                        // cleared so steps 84 to 90 reload instead of reusing.
                        if (loadedSpriteKey != levelSpriteKeys[levelId - 1]) {
                            loadedLayer0File = null;
                            loadedLayer1File = null;
                            loadedBackLayerFile = null;
                            loadedAltLayer0File = null;
                            loadedAltLayer1File = null;
                        }
                        loadedSpriteKey = levelSpriteKeys[levelId - 1];
                        currentSprites[0] = new Sprite(200);
                        currentSprites[0].loadFile(layer0File);
                        currentSprites[0].setState(1);
                        loadedLayer0File = layer0File;
                        layer0File = null;
                        break;
                        
                    case 84:
                        // Reuses the header sprite when both layers name the same file. layer1File
                        // is set in case 10 and must not be null here.
                        if (loadedLayer0File != null && layer1File.compareTo(loadedLayer0File) == 0) {
                            currentSprites[1] = currentSprites[0];
                        } else {
                            currentSprites[1] = new Sprite(201);
                            currentSprites[1].loadFile(layer1File);
                            currentSprites[1].setState(1);
                        }
                        loadedLayer1File = layer1File;
                        layer1File = null;
                        break;
                        
                    case 86:
                        if (backLayerFile != null) {
                            // Reuse order: the header sprite, then the sub-header sprite, then the
                            // previous third sprite if its file is unchanged.
                            if (loadedLayer0File != null && loadedLayer0File.compareTo(backLayerFile) == 0) {
                                currentSprites[2] = currentSprites[0];
                            } else if (loadedLayer1File != null && loadedLayer1File.compareTo(backLayerFile) == 0) {
                                currentSprites[2] = currentSprites[1];
                            } else if (loadedBackLayerFile != null && loadedBackLayerFile.compareTo(backLayerFile) == 0) {
                                // Reuse existing
                            } else {
                                currentSprites[2] = new Sprite(202);
                                loadedBackLayerFile = backLayerFile;
                                currentSprites[2].loadFile(loadedBackLayerFile);
                                currentSprites[2].setState(1);
                            }
                            altTileSprites[2] = currentSprites[2];
                            backLayerFile = null;
                        }
                        break;
                        
                    case 88:
                        // A new file name is remembered and loaded. With an unchanged name the
                        // sprite is still rebuilt from loadedAltLayer0File.
                        if (altLayer0File != null && (loadedAltLayer0File == null || loadedAltLayer0File.compareTo(altLayer0File) != 0)) {
                            loadedAltLayer0File = altLayer0File;
                            altTileSprites[0] = new Sprite(203);
                            altTileSprites[0].loadFile(loadedAltLayer0File);
                            altTileSprites[0].setState(1);
                            altLayer0File = null;
                            break;
                        }
                        if (loadedAltLayer0File != null) {
                            altTileSprites[0] = new Sprite(203);
                            altTileSprites[0].loadFile(loadedAltLayer0File);
                            altTileSprites[0].setState(1);
                        }
                        break;
                        
                    case 90:
                        if (altLayer1File != null && (loadedAltLayer1File == null || loadedAltLayer1File.compareTo(altLayer1File) != 0)) {
                            loadedAltLayer1File = altLayer1File;
                            // Shares altTileSprites[0] when both alternate layers use the same file.
                            if (loadedAltLayer0File != null && altLayer1File.compareTo(loadedAltLayer0File) == 0) {
                                altTileSprites[1] = altTileSprites[0];
                                break;
                            }
                            altTileSprites[1] = new Sprite(204);
                            altTileSprites[1].loadFile(loadedAltLayer1File);
                            altTileSprites[1].setState(1);
                            break;
                        }
                        if (loadedAltLayer1File != null) {
                            altTileSprites[1] = new Sprite(204);
                            altTileSprites[1].loadFile(loadedAltLayer1File);
                            altTileSprites[1].setState(1);
                        }
                        break;
                    
                    case 94:
                        Sprite.setPalette(1, 100);
                        camMinX = 0;
                        // For example mapCols = 30 gives 600 - 240 = 360. Maps narrower than 12
                        // columns give a negative maximum.
                        camMaxX = (mapCols * 20) - 240;
                        camMinY = 0;
                        camMaxY = (mapRows * 20) - 280;
                        break;
                        
                    case 96:
                        for (int i = 0; i < entityCount; i++) {
                            Entity e = entities[i];
                            e.computeBounds();
                            if (e.spriteAnim == 1 || e.spriteAnim == 77) {
                                e.update();
                                e.flags |= 128;
                            }
                            if (e.kind == 0 && (e.flags & 16) != 0) {
                                // -17 is ~16, so this clears only bit 16 and applies the tile
                                // write once.
                                e.flags &= -17;
                                int pixelX = e.x >> 8;
                                int pixelY = e.y >> 8;
                                int tileIndex = tileIndexAt(pixelX, pixelY);
                                // Positions are shifted left by 8, so >>8 gives the coordinates
                                // passed to tileIndexAt. Out-of-range indices are ignored.
                                if (tileIndex >= 0 && tileIndex < tileKinds.length) {
                                    tileKinds[tileIndex] = (byte) 20;
                                }
                            }
                        }
                        // A zero coordinate means nothing is pending, so row 0 and column 0 cannot
                        // be spawn targets. The coordinates are cleared after use.
                        if (pendingX > 0 && pendingY > 0) {
                            heroActor.moveTo(pendingX << 8, pendingY << 8);
                            pendingX = 0;
                            pendingY = 0;
                            if (pendingSpawnIndex >= 0) {
                                heroActor.angle = pendingSpawnIndex;
                                heroActor.updateState(0);
                            }
                        }
                        allowedPickups = null;
                        cameraMode = 0;
                        break;
                        
                    case 98:
                        setKeyLock(-1, 1);
                        toggleVariant();
                        // Levels not listed leave pendingSound unchanged.
                        switch (levelId) {
                            case 1:
                            case 9:
                                pendingSound = 14;
                                break;
                            case 4:
                                pendingSound = 21;
                                break;
                            case 5:
                            case 25:
                            case 16:
                                pendingSound = 19;
                                break;
                            case 10:
                            case 22:
                                pendingSound = 19;
                                break;
                            case 23:
                                pendingSound = 14;
                                break;
                            case 7:
                            case 8:
                                pendingSound = 18;
                                break;
                        }
                        // Levels 10 and 12 get a single toggle. All other levels get two.
                        if (levelId != 10 && levelId != 12) {
                            toggleVariant();
                        }
                        // mapBytes[1] differing from the level id means the level is being entered
                        // fresh. Otherwise the saved state is restored, and level 4's pendingSound is
                        // set again after loadGame.
                        if (mapBytes[1] != levelId) {
                            camSnap = true;
                            updateCamera();
                            // Levels 15, 31 and 32 are entered without saving.
                            if (levelId != 15 && levelId != 32 && levelId != 31) {
                                saveGame(0);
                            }
                            if (sprites[38] != null) {
                                if (levelId == 12) {
                                    sprites[38].setVariant(1);
                                } else {
                                    sprites[38].setVariant(0);
                                }
                            }
                            updateCamera();
                            separateWalls();
                            updateState();
                            redrawTiles = true;
                        } else {
                            loadGame();
                            if (levelId == 4) {
                                pendingSound = 21;
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Silent catch
        }
        
        // Runs even when a stage throws, so a failed stage is skipped rather than retried. Even
        // steps 0 to 16 read level data. Inside the sprite loop the decrement above plus this
        // increment moves loadProgress forward by one per record.
        loadProgress += 2;
    }
    
    private static void resetLevel() {
        setStage((byte)0, 0);
        labels = null;
        pendingDestination = -1;
        stackTop = 0;
        condDepth = 0;
        skippingCutscene = false;
        activeSlot = -1;
        currentText = null;
        scrollTextId = -1;
        // weatherMode 2 is used only on level 26.
        if (levelId == 26) {
            weatherMode = 2;
        } else {
            weatherMode = 0;
        }
        speaker = null;
        Pickup.owner = null;
        Pickup.timer = 0;
        Scene.lockInput = false;
        Scene.paused = false;
        Scene.pendingTarget = null;
        Scene.pendingScene = null;
        Scene.cursorX = -1;
        Scene.cursorY = -1;
        // logLines must already be allocated here.
        for (int s = 0; s < logLines.length; s++) {
            logLines[s] = null;
        }
        effectCount = 0;
        // Brightness is kept while a bonus timer is still running.
        if (captionTextId <= 0) {
            brightness = 0;
        }
        sunRayFrame = -1;
        camFocus = null;
        prevCamFocus = null;
        cameraOwner = null;
        shakeSign = 0;
        blinkTimer = 0;
        shakeOffset = 0;
        // Unlike case 94, these bounds are offset by baseX.
        camMinX = baseX;
        camMaxX = baseX + mapCols * 20 - 240;
        camMinY = 0;
        camMaxY = mapRows * 20 - 280;
        cloudActor = null;
        clouds = null;
        animatedEntities.removeAllElements();
        busy = false;
        blackoutTimer = 0;
    }
	public static int baseY;

    private static void unloadLevel()
    {
        resetLevel();
        Sprite.reset(1);
        for (int i = 0; i < sprites.length; i++)
        {
            // these slots survive a reset
            if (i == 16 || i == 58 || i == 59)
            {
                continue;
            }
            if (sprites[i] != null)
            {
                sprites[i].unload();
                sprites[i] = null;
            }
        }
		tileData = null;
		altTileMaps = null;
		tileKinds = null;
		levelScripts = null;
		blockPositions = null;
		scriptLengths = null;
		blockFlags = null;
		scriptIds = null;
		entityCount = 0;
		entities = null;
		triggerRegionCount = 0;
		triggerRegions = null;
		drawList.removeAllElements();
		activeEntities.removeAllElements();
		activeColliders.removeAllElements();
		heroActor = null;
		stringTable = null;
		clearPickupActors();
		// This must run before mirrorMode is cleared below, since the flag decides whether the
		// two arrays trade places.
		if (mirrorMode){
			Sprite[] swap = currentSprites;
			currentSprites = altTileSprites;
			altTileSprites = swap;
		}
		mirrorMode = false;
		variantOn = false;
		baseX = baseY = 0;
		// Only slot 0 of each entry is reset; the data bytes loaded from the config stay.
		for (int i2=0 ; i2<altFrameData.length ; i2++) {
			for (int i3=0 ; i3<altFrameData[i2].length ; i3++){
				altFrameData[i2][i3][0] = 0;
			}
		}
		// Fills each back buffer with colour 0 across the full bufferW by bufferH area.
		for (int i2=0 ; i2<backGraphics.length ; i2++){
			if (backGraphics[i2] != null){
				backGraphics[i2].setColor(0);
				backGraphics[i2].fillRect(0,0,bufferW,bufferH);
			}
		}
		Sprite.reset(3);
		// Runs after the level data references above have been dropped.
		System.gc();
    }

	// Drops the actors still held in Pickup's static slots, so they go with the rest of the level.
	private static void clearPickupActors()
	{
		Pickup.busy = null;
		Pickup.leader = null;
		Pickup.overlay = null;
	}

	/**
	 * The labels array is created on first use with four slots, so labelIndex must be 0 to 3.
	 */
	static void setLabel(int labelIndex, String labelText){
		if (labels == null){
			labels = new String[4];
		}
		labels[labelIndex] = labelText;
	}

	public static int identity(int value)
	{
		return value;
	}

    /**
     * Finds a value in drawRecords. A record starts at drawRecordOffsets[record]; its first two shorts
     * are skipped, and every entry after that is one length short followed by that many values.
     * For example, with a start of 10 and a length of 3 at index 11, entry 0 holds 12..14, the
     * next length sits at 15 and entry 1 starts at 16. Neither entry nor index is range-checked.
     */
    private static int computeOffset(int record, int entry, int index)
	{
		int valueOffset = drawRecordOffsets[record];
		valueOffset++;
		valueOffset++;
		// each entry is prefixed by its length
		for (int j=0 ; j<entry ; j++)
			valueOffset += drawRecords[valueOffset-1]+1;
		valueOffset += index;
		return valueOffset;
    }

	public static void setValue(int record, int entry, int index, int value)
	{
		// Values outside the short range are cut down to 16 bits.
		drawRecords[computeOffset(record, entry, index)] = (short)value;
	}

	private static short getValue(int record, int entry, int index)
	{
		return drawRecords[computeOffset(record, entry, index)];
	}

    private static byte[] configData;
    private static byte[][][] blockLayers;

    /**
     * Load config file
     */
    private static void loadConfig()
    {
        try
        {
            // Every read below must follow the exact field order of the config file; one wrong
            // read shifts all later fields.
            if (loadProgress <= 0)
            {
                // The first byte gives the size of configData, so it holds 0 to 255 bytes.
                configData = new byte[(dataStream = new DataInputStream(openResource("/config"))).readUnsignedByte()];
                dataStream.readFully(configData);

                frameData = new byte[dataStream.readUnsignedByte()][][];
                for (int i = 0; i < frameData.length; i++)
                {
                    // The row count and the row width are read once per table, so all rows of one
                    // table have the same length.
                    frameData[i] = new byte[dataStream.readUnsignedByte()][dataStream.readUnsignedByte()];
                    for (int j = 0; j < frameData[i].length; j++)
                    {
                        dataStream.readFully(frameData[i][j]);
                    }
                }
                altFrameData = new byte[frameData.length][][];
                for (int i = 0; i < altFrameData.length; i++)
                {
                    altFrameData[i] = new byte[frameData[i].length][];
                    for (int j = 0; j < altFrameData[i].length; j++)
                    {
                        // slot 0 is left free
                        int length = dataStream.readUnsignedByte();
                        length++;
                        altFrameData[i][j] = new byte[length];
                        for (int k = 1; k < length; k++)
                        {
                            altFrameData[i][j][k] = dataStream.readByte();
                        }
                    }
                }
                // strings
                extraStrings = loadStrings(dataStream);

                short rows = dataStream.readShort();
                short cols = dataStream.readShort();
                Actor.statTable = new short[rows][cols];
                for (int i = 0; i < rows; i++)
                {
                    for (int j = 0; j < cols; j++)
                    {
                        Actor.statTable[i][j] = dataStream.readShort();
                    }
                }
                // Three rows, each as wide as a row of statTable.
                Actor.statBuffers = new short[3][cols];

                short attrRows = dataStream.readShort();
                short attrCols = dataStream.readShort();
                Actor.animTable = new short[attrRows][attrCols];
                for (int i = 0; i < attrRows; i++)
                {
                    for (int j = 0; j < attrCols; j++)
                    {
                        Actor.animTable[i][j] = dataStream.readShort();
                    }
                }

                short offsetRows = dataStream.readShort();
                short offsetCols = dataStream.readShort();
                Actor.statScales = new short[offsetRows][offsetCols];
                for (int i = 0; i < offsetRows; i++)
                {
                    for (int j = 0; j < offsetCols; j++)
                    {
                        Actor.statScales[i][j] = dataStream.readShort();
                    }
                }

                for (int i = 0; i < equipmentTables.length; i++)
                {
                    short frameRows = dataStream.readShort();
                    short frameCols = dataStream.readShort();
                    equipmentTables[i] = new short[frameRows][frameCols];
                    for (int j = 0; j < frameRows; j++)
                    {
                        for (int k = 0; k < frameCols; k++)
                        {
                            equipmentTables[i][j][k] = dataStream.readShort();
                        }
                    }
                }

                // This count and the enemy counts are read as signed bytes, so they must stay at
                // or below 127.
                destinationTables = new short[dataStream.readByte()][][];

                for (int i = 0; i < destinationTables.length; i++)
                {
                    destinationTables[i] = new short[dataStream.readShort()][];
                    short entryLength = dataStream.readShort();
                    for (int j = 0; j < destinationTables[i].length; j++)
                    {
                        // only the first five values are stored
                        destinationTables[i][j] = new short[entryLength];
                        destinationTables[i][j][0] = dataStream.readShort();
                        destinationTables[i][j][1] = dataStream.readShort();
                        destinationTables[i][j][2] = dataStream.readShort();
                        destinationTables[i][j][3] = dataStream.readShort();
                        destinationTables[i][j][4] = dataStream.readShort();
                    }
                }

                Actor.animStarts = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.animStarts.length; i++)
                {
                    Actor.animStarts[i] = dataStream.readShort();
                }
                Actor.animData = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.animData.length; i++)
                {
                    Actor.animData[i] = dataStream.readShort();
                }

                // start offsets of the records in drawRecords
                drawRecordOffsets = new short[dataStream.readShort()];
                for (int i = 0; i < drawRecordOffsets.length; i++)
                {
                    drawRecordOffsets[i] = dataStream.readShort();
                }
                // variable sized section
                drawRecords = new short[dataStream.readShort()];
                for (int i = 0; i < drawRecords.length; i++)
                {
                    drawRecords[i] = dataStream.readShort();
                }
                sineTable = new int[dataStream.readByte()];
                for (int i = 0; i < sineTable.length; i++)
                {
                    sineTable[i] = dataStream.readInt();
                }
                tanTable = new int[dataStream.readByte()];
                for (int i = 0; i < tanTable.length; i++)
                {
                    tanTable[i] = dataStream.readInt();
                }
                dataStream.close();
                dataStream = null;
            }
            else if (loadProgress > 2 && loadProgress > 81)
            {
                if (loadProgress <= 82)
                {
                    loadSounds();
                    createBackBuffer();
                }
                else if (loadProgress <= 83)
                {
                    loadScripts();
                }
            }
        }
        catch (Exception ex)
        {
        }
        // The step advances even when the work above threw, so a failed step is never retried.
        loadProgress++;
    }

    /**
     * Load splash image
     */
    private static void loadSplash()
    {
        try
        {
            // The image is loaded only once; if loading fails it stays null and the next call
            // tries again.
            if (backgroundImage == null)
            {
                backgroundImage = Image.createImage("/splash.png");
                System.gc();
            }
        }
        catch (Exception ex)
        {
        }
    }

    private static void loadScripts()
    {
        try
        {
            DataInputStream dis;
            // readShortLE is used for both counts, while the bodies use DataInputStream reads.
            // Only IOException is caught here; other exceptions go up to the caller.
            short count = readShortLE(dis = new DataInputStream(openResource("/scripts")));
            blockLayers = new byte[count][][];
            // Sized per script here but not filled in this method.
            layerCounters = new byte[count];
            for (int i = 0; i < count; i++)
            {
                int entries = dis.readUnsignedByte();
                blockLayers[i] = new byte[entries][];
                for (int j = 0; j < entries; j++)
                {
                    int length = dis.readUnsignedByte();
                    // One byte more than is read, so the last byte of each layer stays zero.
                    blockLayers[i][j] = new byte[length + 1];
                    dis.readFully(blockLayers[i][j], 0, length);
                }
            }
            count = readShortLE(dis);
            // Thirteen bytes per action record.
            actionTable = new byte[count * 13];
            dis.readFully(actionTable);

            dis.close();
        }
        catch (IOException ex)
        {
        }
    }

	private static int gcCounter;

	private static long frameTimeMs;

	private static boolean autosavePending;

	/*
	 * Runs the script blocks of a layer whose trigger mask matches. The last byte of a
	 * block holds the position to resume from; returns true when a block stops midway.
	 */
	public static boolean executeBlock(final int layer, final int trigger, final Actor actor)
	{
		if (layer >= 0 && layer < blockLayers.length)
		{
			final byte[][] blocks = blockLayers[layer];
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
				final byte conditions;
				if ((conditions = block[1]) != 0)
				{

					if ((conditions & 0x20) != 0)
					{
						// Bit 0x20 uses block[2] as an item id that must be held in heldItem1 or
						// heldItem2.
						++j;
						final int requiredItem = block[2] & 0xFF;
						if (heldItem1 != requiredItem && heldItem2 != requiredItem)
						{
							continue;
						}

					}
					// Bits 0x1 and 0x2 give a flag slot with a minimum and a maximum. Bit 0x4
					// gives a minimum for layerCounters[layer].
					if ((conditions & 1) != 0)
					{
						final int minFlag = block[j++] & 0xFF;
						final int minValue = block[j++] & 0xFF;
						if (flags[minFlag] < minValue)
						{
							continue;
						}

					}
					if ((conditions & 2) != 0)
					{
						final int maxFlag = block[j++] & 0xFF;
						final int maxValue = block[j++] & 0xFF;
						if (flags[maxFlag] > maxValue)
						{
							continue;
						}

					}
					if ((conditions & 4) != 0 && layerCounters[layer] < (block[j++] & 0xFF))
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
				final int opsEnd = block.length - 1;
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
				boolean blockSuspended = false;
				boolean restartScan = false;

				// Operands are read even when inactive so that j stays aligned with the next
				// opcode.
				while (j < opsEnd)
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
							heroActor.receiveEvent(actor, 26, 0, 0, 0);
							if (value == 21)
							{
								// Copies five flags, 215 to 219, before switching to scene 13.
								System.arraycopy(flags, 215, savedEquipment, 0, savedEquipment.length);
								setScene(13);
								break;
							}
							activeSlot = value;
							setStage((byte) 11, 0);
							stageTimer = 4;
							blockSuspended = true;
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
								target.clearMode();
							}
							target.setAction(mode);
							break;
						}
						case 46:
						{
							// condStack is a stack of saved active states indexed by condDepth. Pushes
							// pre-increment from 0, so at most nine levels can nest.
							active = condStack[condDepth--];
							break;
						}
						case 45:
						{
							// Inverts only when the enclosing level was active, so an else branch
							// never runs inside a skipped block.
							if (condStack[condDepth])
							{
								active = !active;
								break;
							}
							break;
						}
						case 44:
						{
							condStack[++condDepth] = active;
							final int slot = block[j++] & 0xFF;
							final byte compareMode = block[j++];
							final short value = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							// Mode 0 tests >=, mode 1 tests <= and mode 2 tests ==. Any other mode
							// makes the branch inactive.
							if ((compareMode == 0 && flags[slot] >= value) || (compareMode == 1 && flags[slot] <= value) || (compareMode == 2 && flags[slot] == value))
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
								stageTimer = 255;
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
								blockSuspended = true;
								break;
							}
							break;
						}
						case 36:
						{
							if (active && !variantOn)
							{
								toggleVariant();
								pendingSound = 19;
								break;
							}
							break;
						}
						case 35:
						{
							if (active && variantOn)
							{
								toggleVariant();
								pendingSound = 19;
								break;
							}
							break;
						}
						case 34:
						{
							if (active)
							{
								toggleVariant();
								pendingSound = 19;
								break;
							}
							break;
						}
						case 30:
						{
							if (active)
							{
								if (actor.kind == 8 && actor.attrs[8] == 4)
								{
									setValue(48, 0, 5, 1);
									for (int idx = 0; idx < ringCounts.length; ++idx)
									{
										ringCounts[idx] = 0;
									}
									for (int idx = 0; idx < alternateLayouts.length; ++idx)
									{
										ringCounts[idx] = -1;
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
										for (int idx = 0; idx < ringCounts.length; ++idx)
										{
											ringCounts[idx] = 0;
										}
										// The first eight counters take flags 230 to 237, the same
										// range tested above.
										System.arraycopy(flags, 230, ringCounts, 0, 8);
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
								if (actor.kind == 8 && actor.attrs[8] == 4)
								{
									setValue(48, 0, 5, 0);
									for (int idx = 0; idx < ringCounts.length; ++idx)
									{
										ringCounts[idx] = 0;
									}
									for (int idx = 0; idx < alternateLayouts.length; ++idx)
									{
										ringCounts[idx] = -1;
									}
									setScene(3);
								}
								else
								{
									setValue(33, 0, 5, 0);
									for (int idx = 0; idx < ringCounts.length; ++idx)
									{
										ringCounts[idx] = 0;
									}
									for (int idx = 0; idx <= 7; ++idx)
									{
										ringCounts[idx] = -1;
									}
									setScene(1);
								}
								break;
							}
							break;
						}
						case 28:
						{
							final short questItem = readShort(block, j);
							j += 2;
							if (active && (heldItem1 == questItem || heldItem2 == questItem))
							{
								// actionTable records are 13 bytes long; for example key 3 starts
								// at byte 39. Bytes 2, 4 and 6 hold the bonuses shown below.
								final int recordStart = questItem * 13;
								final short goldReward = readShort(actionTable, recordStart + 2);
								final short expReward = readShort(actionTable, recordStart + 4);
								final short value4 = readShort(actionTable, recordStart + 6);
								// The first pass only shows the bonus text and suspends. The
								// resumed pass applies the bonuses and clears whichever slot held
								// the item.
								if (opStart == resumePos)
								{
									if (expReward > 0)
									{
										heroActor.receiveEvent(actor, 17, 0, 0, expReward);
									}
									if (goldReward > 0)
									{
										heroActor.receiveEvent(actor, 23, 210, 0, goldReward);
									}
									if (heldItem1 == questItem)
									{
										heldItem1 = -1;
										focusedIndex = -1;
										heldItemName1 = null;
									}
									if (heldItem2 == questItem)
									{
										heldItem2 = -1;
										lastTarget = -1;
										heldItemName2 = null;
									}
									heroActor.receiveEvent(null, 13, 0, 0, questItem);
									if (levelId != 6)
									{
										autosavePending = true;
									}
									restartScan = true;
									break;
								}
								String s = new String();
								if (expReward > 0)
								{
									s = s + getString(1017);
									s = s + " + " + expReward;
								}
								if (goldReward > 0)
								{
									s = s + getString(1019) + " + " + goldReward;
								}
								if (value4 > 0)
								{
									s = s + getString(1021);
									s = s + " + " + value4;
								}
								setString(1041, s);
								setScene(7);
								pendingSound = 16;
								blockSuspended = true;
								break;
							}
							break;
						}
						case 27:
						{
							final short questItem = readShort(block, j);
							j += 2;
							if (active && heldItem1 != questItem && heldItem2 != questItem)
							{
								if (opStart != resumePos)
								{
									final int recordStart = questItem * 13;
									final short nameTextId = readShort(actionTable, recordStart);
									final short goldReward = readShort(actionTable, recordStart + 2);
									final short expReward = readShort(actionTable, recordStart + 4);
									final short value5 = readShort(actionTable, recordStart + 6);

									setString(1054, getString(nameTextId));
									String s2 = new String();
									if (expReward > 0)
									{
										s2 = s2 + getString(1017) + " + " + expReward;
									}
									if (goldReward > 0)
									{
										s2 = s2 + getString(1019) + " + " + goldReward;
									}
									if (value5 > 0)
									{
										s2 = s2 + getString(1021) + " + " + value5;
									}
									setString(1041, s2);
									// Byte 12 of the record is kept in itemSlotFlags. Its bit 0
									// picks scene 11 over scene 5.
									if (((itemSlotFlags = actionTable[recordStart + 12]) & 0x1) == 0x0)
									{
										setScene(5);
									}
									else
									{
										setScene(11);
									}
									blockSuspended = true;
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
							// choiceStack is popped back into flags[255].
							if (condStack[condDepth])
							{
								flags[255] = choiceStack[stackTop--];
								heroActor.receiveEvent(null, 21, 0, 0, 0);
							}
							active = condStack[condDepth--];
							break;
						}
						case 25:
						{
							if (condStack[condDepth])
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
							if (condStack[condDepth])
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
							condStack[++condDepth] = active;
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
							if (condStack[condDepth])
							{
								flags[255] = choiceStack[stackTop--];
								if (!active)
								{
									heroActor.receiveEvent(null, 21, 0, 0, 0);
								}
							}
							active = condStack[condDepth--];
							break;
						}
						case 18:
						{
							if (condStack[condDepth])
							{
								active = !active;
							}
							pendingDestination = -1;
							break;
						}
						case 17:
						{
							condStack[++condDepth] = active;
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
								// Bit 0x2 of byte 12 sends the item to the heldItem1 slot; otherwise
								// it goes to heldItem2.
								if ((actionTable[offset + 12] & 0x2) != 0x0)
								{
									heldItem1 = itemId;
									heldItemName1 = name;
								}
								else
								{
									heldItem2 = itemId;
									heldItemName2 = name;
									focusIndex = pendingDestination;
									// saveBuffer[55] keeps focusIndex truncated to a byte.
									saveBuffer[55] = (byte) focusIndex;
									pendingDestination = -1;
								}
								heroActor.receiveEvent(null, 14, 0, 0, itemId);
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
								if (actor.kind == 8 && actor.attrs[11] > 0)
								{
									// Op 15 pushes five ints and op 16 pushes four onto the
									// 16-entry stack.
									argStack[argTop++] = actor.attrs[11];
								}
								else
								{
									argStack[argTop++] = getValue(6, 2, 1);
								}
								layoutText(getString(textId), 220, 0);
								// Two wrapped lines make a page. For example, five lines give two
								// pages and select the multi-page slot.
								final int pages = lineCount / 2;
								if (op == 15)
								{
									argStack[argTop++] = value7;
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
								argStack[argTop++] = value6;
								argStack[argTop++] = value3;
								argStack[argTop++] = textId;
								heroActor.receiveEvent(actor, 26, 0, 0, 0);
								setStage((byte) 11, 0);
								blockSuspended = true;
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
							heroActor.receiveEvent(actor, 26, 0, 0, 0);
							activeSlot = 6;
							// A negative value falls back to attrs[11] of a type 8 actor.
							if (value8 < 0 && actor.kind == 8 && actor.attrs[11] > 0)
							{
								value8 = actor.attrs[11];
							}
							setValue(activeSlot, 2, 1, value8);
							setValue(activeSlot, 3, 1, sceneId);
							setStage((byte) 6, sceneId);
							blockSuspended = true;
							break;
						}
						case 8:
						{
							final short key6 = readShort(block, j);
							j += 2;
							final Entity target6;
							if (active && (target6 = findEntity(key6 <= 0 ? actor.id : (int) key6)) != null && target6.sprite != null)
							{
								target6.flags &= ~8;
							}
							break;
						}
						case 7:
						{
							final byte updateMode = block[j++];
							final int amount = block[j++] & 0xFF;
							if (!active)
							{
								break;
							}
							if (updateMode == 2)
							{
								// Byte arithmetic wraps; for example 250 + 10 stores 4. The 0x4
								// condition compares the signed byte, so stored values above 127
								// count as negative there.
								layerCounters[layer] = (byte) (layerCounters[layer] - amount);
							}
							else if (updateMode == 1)
							{
								layerCounters[layer] = (byte) (layerCounters[layer] + amount);
							}
							else
							{
								layerCounters[layer] = (byte) amount;
							}
							// Re-queries the layer with trigger 257 so actor.triggerValue reflects
							// the changed counter.
							executeBlock(layer, 257, actor);
							break;
						}
						case 5:
						{
							final int slot2 = block[j++] & 0xFF;
							final byte updateMode = block[j++];
							final int amount = block[j++] & 0xFF;
							if (!active || opStart == resumePos)
							{
								break;
							}
							if (updateMode == 2)
							{
								heroActor.receiveEvent(actor, 23, slot2, 0, -amount);
							}
							else if (updateMode == 1)
							{
								heroActor.receiveEvent(actor, 23, slot2, 0, amount);
							}
							else
							{
								flags[slot2] = (short) amount;
							}
							heroActor.receiveEvent(actor, 21, 0, 0, 1);
							if (stageId != 0)
							{
								blockSuspended = true;
								break;
							}
							break;
						}
						case 4:
						{
							final short key7 = readShort(block, j);
							j += 2;
							final Entity target7;
							if (!active || (target7 = deactivateEntity((key7 <= 0) ? actor.id : (int) key7, false)) == null)
							{
								break;
							}
							target7.flags |= 0x88;
							break;
						}
						case 2:
						{
							final short expGain = readShort(block, j);
							j += 2;
							if (active)
							{
								heroActor.receiveEvent(actor, 17, 0, 0, expGain);
							}
							break;
						}
						case 1:
						{
							final byte updateMode = block[j++];
							final short goldAmount = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							if (updateMode == 2)
							{
								heroActor.receiveEvent(actor, 23, 210, 0, -goldAmount);
								break;
							}
							if (updateMode == 1)
							{
								heroActor.receiveEvent(actor, 23, 210, 0, goldAmount);
								break;
							}
							flags[210] = goldAmount;
							break;
						}
						case 0:
						{
							final short x = readShort(block, j);
							j += 2;
							final short y = readShort(block, j);
							j += 2;
							final short facing = readShort(block, j);
							j += 2;
							if (!active)
							{
								break;
							}
							// Tile units become 8-bit fixed point scaled by 5/4; for example x =
							// 16 gives 5120.
							heroActor.moveTo((x << 8) * 5 / 4, (y << 8) * 5 / 4);
							// A negative facing leaves the player turned as he is.
							if (facing >= 0)
							{
								heroActor.angle = facing;
								heroActor.updateState(0);
							}
							setKeyLock(-1, 4);
							GameCanvas.camSnap = true;
							GameCanvas.redrawTiles = true;
							// The view jumps with him; as on entering a level, it is then pushed
							// off walls that cover a whole edge, or it could not scroll along them.
							updateCamera();
							separateWalls();
							break;
						}
					}
					if (blockSuspended)
					{
						break;
					}
				}
				// Only a run that reached the end clears the resume offset and the choiceStack
				// index.
				if (!blockSuspended && j >= opsEnd)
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
		quitRequested = false;
		while (!quitRequested)
		{
			// While appHidden, set by hideNotify, is true, the loop only spins.
			if (!appHidden)
			{
				final long tick = System.currentTimeMillis();
				++runFrame;
				final long now = System.currentTimeMillis();
				if (musicFadeTimer > 0)
				{
					// When the countdown ends, queued music is started unless the game is in state
					// 3 with subState 0.
					if (--musicFadeTimer == 0 && (gameState != 3 || subState != 0) && queuedMusicId >= 0)
					{
						pendingSound = queuedMusicId;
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
				final long busyMillis = System.currentTimeMillis() - now;
				gcTimer += busyMillis;
				if (gcTimer > 2000L)
				{
					gcTimer = 0L;
					System.gc();
				}
				// Caps a frame at about 83 ms. The cap is skipped while loadProgress is between 1 and
				// 95.
				if (busyMillis < 83L && (loadProgress == 0 || loadProgress > 95))
				{
					try
					{
						Thread.sleep(83L - busyMillis);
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
		appHidden = true;
		musicFadeTimer = 4;
		// Only playing music is remembered so it can restart on show.
		if (currentMusicId >= 0 && player != null && player.getState() == Player.STARTED)
		{
			queuedMusicId = currentMusicId;
			stopSound();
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
		appHidden = false;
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
				// Resets listTop except in subState 15 and 23 to 25, where choice is set to
				// 1 instead.
				listTop = 0;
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
			pendingSound = queuedMusicId;
			queuedMusicId = -1;
		}
	}
private static int[] resourceIds = {1007, 1001, 1008, 1275, 1003};
public static int category;

public static boolean frozen;
static int frameTime;
private static int viewX;
private static int viewY;
private static int viewWidth;
private static int viewHeight;

private static int cloudTimer;

private static boolean loadFrontEnd;

private static void createBackBuffer() {
    viewX = 0;
    viewY = 40;
    viewWidth = 240;
    viewHeight = 280;
    // The buffer is two tiles (40 px) larger than the 240x280 view on each axis, leaving room for
    // strips drawn before they scroll in.
    bufferW = 280;
    bufferH = 320;

    for(int i = 0; i < 1; i++) {
        backImages[0] = Image.createImage(bufferW, bufferH);
        backGraphics[0] = backImages[0].getGraphics();
    }
}

static void drawClouds(Graphics graphics) {
    if(clouds == null) {
        clouds = new ParticleTrail[7];
        for(int i = 0; i < 7; i++) {
            clouds[i] = new ParticleTrail(i % 4);
        }
    }

    int spawnX = (ParticleTrail.random(1800) >> 2) + 150 + 1;
    int spawnY = (ParticleTrail.random(32) >> 1) + 16 + 1;
    cloudTimer++;
    for(int i = 0; i < 7; i++) {
        // cloudTimer resets on a respawn, so at most one trail respawns per call, and then not for
        // another five calls.
        if (clouds[i].done && cloudTimer > 4) {
            clouds[i].init(spawnX, spawnY, ParticleTrail.random(3) == 0);
            cloudTimer = 0;
        }
        clouds[i].advance();
    }
    cloudActor.update();
    // While this flag bit is set, a random animation is chosen on every call.
    if ((cloudActor.flags & 0x10000000) != 0) {
        cloudActor.setState(ParticleTrail.random(12));
    }
    for (int i = 0; i < 7; i++) {
        clouds[i].paint(graphics);
    }
}

// Draws tile columns tx..txEnd and rows ty..tyEnd of the given layers, wrapping around the map and the back buffer
private static void drawTileRegion(Graphics graphics, int tx, int ty, int txEnd, int tyEnd, int layerFrom, int layerTo, int numTilesX, int numTilesY) {
    // Buffer positions wrap at 280 px, 14 tiles. With tx = -1 and 30 map columns, px is -20 % 280
    // = -20, fixed to 260, and tx becomes column 29, with txEnd shifted by the same 30.
    int px = tx * 20 % bufferW;
    if (tx < 0 || tx >= numTilesX) {
        int wrappedX = tx % numTilesX;
        if (wrappedX < 0) {
            wrappedX += numTilesX;
            px = (bufferW + px) % bufferW;
        }
        txEnd = wrappedX + txEnd - tx;
        tx = wrappedX;
    }

    int py = ty * 20 % bufferH;
    if (ty < 0 || ty >= numTilesY) {
        int wrappedY = ty % numTilesY;
        if (wrappedY < 0) {
            wrappedY += numTilesY;
            py = (bufferH + py) % bufferH;
        }
        tyEnd = wrappedY + tyEnd - ty;
        ty = wrappedY;
    }
    for (int j = ty; j <= tyEnd; j++) {
        int mapRow = j;
        if (j >= numTilesY) {
            mapRow %= numTilesY;
        }
        int cellX = px;
        int tileNum = mapRow * numTilesX + tx;
        for (int i = tx; i <= txEnd; i++) {
            // Crossing the right map edge wraps back to column 0 of the same row.
            if (i == numTilesX)
                tileNum -= numTilesX;
            int tileType = currentSprites[0].getStyle();
            int color = tileType == 0 ? 4887035
                      : tileType == 1 ? 13444646
                      : 855324;
            for (int k = layerFrom; k <= layerTo; k++) {
                try {
                    // The background colour is filled once per cell, under the lowest layer only.
                    if (layerFrom == k) {
                        graphics.setColor(color);
                        graphics.fillRect(cellX, py, 20, 20);
                    }
                    drawTile(graphics, k, tileNum, cellX, py);
                } catch (Exception e) {
                }
            }
            tileNum++;
            cellX += 20;
            if (cellX >= bufferW) {
                cellX -= bufferW;
            }
        }
        py += 20;
        if (py >= bufferH) {
            py -= bufferH;
        }
    }
}

public static void drawTile(Graphics graphics, int layer, int tileNum, int px, int py) {
    int tile = tileData[layer][tileNum] & 0xFF;
    // Tile values 240..255 draw nothing over the background fill.
    if( (tile & 0xF0) == 0xF0 ) return;

    int transform = 0;
    int transPx = px;
    int transPy = py;
    // two flip bits per tile, four tiles per byte
    byte flags = tileData[layer + 3][tileNum >> 2];
    int shift = tileNum & 3;
    shift <<= 1;
    shift = 7 - shift;
    int mask = 1 << shift;
    if( (flags & mask) != 0 ) {
        transform = 2;
        transPy += 20;
    }
    mask >>= 1;
    if( (flags & mask) != 0 ) {
        transform |= 1;
        transPx += 20;
    }

    try {
        currentSprites[layer].drawFrame(graphics, tile, transPx, transPy, transform);
    } catch( Exception e ) {
    }
}

static void startShake(int ticks) {
    shakeSign = 1;
    shakeOffset = ticks;
}

static void updateCamera() {
    int distX, distY;

    switch(cameraMode) {
        case 1:
            break; // camera held in place
        default:
            cameraSpeedX = 13;
            cameraSpeedY = 13;
            if(cameraOwner != null && cameraOwner.action != 0) {
                cameraOwner.driveCamera();
            } else {
                placeCamera();
            }

            // A dirty map snaps straight to the target and drops any leftover velocity.
            if(camSnap) {
                camX = camTargetX;
                camY = camTargetY;

                camSnap = false;

                camVelX = 0;
                camVelY = 0;
            } else {
                if(camFocus == heroActor) {
                    // Mode 2 targets a fixed point and returns to normal following once the camera
                    // reaches it exactly.
                    if(cameraMode == 2) {
                        if(camX == camTargetX && camY == camTargetY) {
                            cameraMode = 0;
                        }
                    } else if((heroActor.action == 0 || heroActor.action == 156 || heroActor.action == 111) && stageId != 7) {
                        // If the hero has been idle more than one frame, velocity resets. The
                        // break also skips the returnTimer countdown, but shake and clamping below
                        // still run.
                        if(animFrame - heroActor.lastActiveFrame > 1) {
                            camVelX = 0;
                            camVelY = 0;
                            break;
                        }
                        // A camera at rest does not start following until 8 frames have passed
                        // since the hero's last activity.
                        if(camVelX == 0 && camVelY == 0 && animFrame - heroActor.lastActiveFrame < 8) {
                            break;
                        }
                        // where the hero goes
                        if(heroActor.baseAction == 0 || heroActor.baseAction == 156) {
                            camTargetX = heroActor.x >> 8;
                            camTargetY = (heroActor.y >> 8) - 10 -
                                    (heroActor.height >> 8);
                            camTargetX -= 120;
                            camTargetY -= 140;
                        }
                    }
                }

                distX = camTargetX - camX;
                distY = camTargetY - camY;

                // Easing: within twice the speed limit, the limit becomes half the remaining
                // distance. With 10 px left and speed 13, the step is capped at 5.
                if ( Math.abs(distX) <= (cameraSpeedX<<1) ) {
                    if( Math.abs(distX) > 1 )
                        cameraSpeedX = Math.abs(distX)/2;
                    else
                        cameraSpeedX = Math.abs(distX);
                }

                // Velocity builds up by 3 px per tick in the direction of the target, up to the
                // current speed limit.
                camVelX += (distX > 0) ? 3 : -3;
                camVelX = clamp(camVelX, -cameraSpeedX, cameraSpeedX);
                if(camVelX != 0) {
                    int leadEdge = camVelX > 0 ? 2 : 0;
                    int nextEdge = camBox[leadEdge] + (camVelX << 8);
                    if (getTileTypeAt(nextEdge, camBox[1]) == 30 ||
                            getTileTypeAt(nextEdge, camBox[3]) == 30
                    ) {
                        int tmpX;
                        tmpX = (nextEdge >> 8);
                        // Snaps the view next to the blocking tile. If the right edge would reach
                        // 413, the tile starts at 400, camX becomes 160 and the right edge 399.
                        // Moving left from 95 gives 115 - 15 = 100, the start of the tile after
                        // the wall.
                        if(camVelX > 0)
                            tmpX = tmpX - (tmpX % 20) - 240;
                        else
                            tmpX = tmpX + 20 - (tmpX + 20) % 20;
                        camX = tmpX;
                        camVelX = 0;
                    }
                }

                if(Math.abs(distY) <= (cameraSpeedY<<1)) {
                    if( Math.abs(distY) > 1 )
                        cameraSpeedY = Math.abs(distY)/2;
                    else
                        cameraSpeedY = Math.abs(distY);
                }

                camVelY += (distY > 0) ? 3 : -3;
                camVelY = clamp(camVelY, -cameraSpeedY, cameraSpeedY);
                if(camVelY != 0) {
                    int leadEdge = camVelY > 0 ? 3 : 1;
                    int nextEdge = camBox[leadEdge] + (camVelY << 8);
                    if (getTileTypeAt(camBox[0], nextEdge) == 30 ||
                            getTileTypeAt(camBox[2], nextEdge) == 30
                    ) {
                        int tmpY = (nextEdge >> 8);
                        if(camVelY > 0)
                            tmpY = tmpY - (tmpY % 20) - 280;
                        else
                            tmpY = tmpY + 20 - (tmpY + 20) % 20;
                        camY = tmpY;
                        camVelY = 0;
                    }
                }

                camX += camVelX;
                camY += camVelY;
            }

            // returnTimer counts down only while the camera and its target stand still, then hands
            // focus back to heroActor.
            if (returnTimer > 0 && camVelX == 0 && camVelY == 0 &&
                    !(camFocus instanceof Actor &&
                        ((Actor)camFocus).moveSpeed != 0)
            ) { // not moving
                if(--returnTimer == 0) {
                    setActiveTarget(heroActor, true, 0);
                }
            }
            break;
    }

    // Shake: the offset flips sign every tick and shrinks by one on each positive turn.
    // startShake(3) adds -3, +2, -2, +1, -1 to camY, then shakeSign drops to 0.
    if(shakeSign != 0) {
        // inverse shakeOffset
        shakeSign = -shakeSign;
        if(( shakeOffset = -shakeOffset ) > 0)
            --shakeOffset;
        if( shakeOffset == 0 )
            shakeSign = 0;
    } else if (levelId == 6 && !frozen) {
        switch (shakePhase) {
            case 0:
                shakeOffset = pathStepTable[shakeIndex];
                if (++shakeIndex >= pathStepTable.length) {
                    shakePhase = 1;
                    shakeIndex = 0;
                }
                break;
            case 1:
                shakeOffset = -pathStepTable[shakeIndex];
                if (++shakeIndex >= pathStepTable.length) {
                    shakePhase = 0;
                    shakeIndex = 0;
                }
                break;
            default:
                break;
        }
    }
    camY = camY + shakeOffset;

    camX = clamp( camX, camMinX, camMaxX );
    camY = clamp( camY, camMinY, camMaxY );

    // View rectangle in 8-bit fixed point. The right and bottom edges are inclusive, so the width
    // is 240 and the height 280.
    camBox[0] = (camX << 8);
    camBox[1] = (camY << 8);
    camBox[2] = ((camX + 239) << 8);
    camBox[3] = ((camY + 279) << 8);
}

static void placeCamera() {
    if(camFocus == heroActor || stageId == 7) {
        Actor heroParent = heroActor.parent;
        cameraSpeedX = 10;
        cameraSpeedY = 10;

        if(heroParent != null && (heroParent.kind == 60 || heroParent.kind == 61)) {
            camTargetX = heroParent.x >> 8;
            camTargetY = ( heroParent.y - heroParent.height >> 8 ) - 10;
            cameraMode = 2;
            cameraSpeedX = 78;
            cameraSpeedY = 78;

            camTargetX = heroParent.offsetX(heroParent.moveSpeed << 1) >> 8;
            camTargetY = heroParent.offsetY(heroParent.moveSpeed << 1) >> 8;
        } else if (heroActor.parent != null &&
                heroActor.parent.kind == 13 &&
                heroActor.parent.attrs[7] == 5
        ) {
            camTargetX = heroActor.parent.x >> 8;
            camTargetY = (heroActor.parent.y >> 8) + 40;
            cameraMode = 2;
        } else {
            // Looks ahead 6400, i.e. 25 px, along the hero's projected movement.
            camTargetX = heroActor.offsetX(6400) >> 8;
            camTargetY = (heroActor.offsetY(6400) >> 8) - 10 - (heroActor.height >> 8);
        }

        if( 7 == stageId ) {
            cameraSpeedX = 20;
            cameraSpeedY = 20;
        }
    } else {
        if( camFocus.kind == 13 ) {
            camTargetX =  (camFocus.x >> 8) + randomRange(0, 4);
            camTargetY =  (camFocus.y - camFocus.height >> 8) - 20 + randomRange(0, 4) + 140;
            cameraSpeedX = 26;
            cameraSpeedY = 26;
        }
        else if( camFocus.kind == 32 ) {
            camTargetX =  (camFocus.x >> 8);
            camTargetY =  (camFocus.y >> 8) + 70;
        }
        else {
            camTargetX =  (camFocus.x >> 8);
            camTargetY =  (camFocus.y - camFocus.height >> 8) - 10;
            cameraSpeedX = 26;
            cameraSpeedY = 26;
        }
    }
    // Subtracting half the view turns the target point into the view's top-left corner.
    camTargetX -= 120;
    camTargetY -= 140;
}

// Pushes the camera out of solid tiles that cover a whole edge of the view
static void separateWalls() {
    int topLeft = getTileTypeAt(camBox[0], camBox[1]) == 30 ? 1 : 0;
    int topRight = getTileTypeAt(camBox[2], camBox[1]) == 30 ? 1 : 0;
    int bottomLeft = getTileTypeAt(camBox[0], camBox[3]) == 30 ? 1 : 0;
    int bottomRight = getTileTypeAt(camBox[2], camBox[3]) == 30 ? 1 : 0;
    int ctr;
    int newPos;

    int leftBlocked = topLeft != 0 && bottomLeft != 0 ? 1 : 0;
    // Acts only when both corners of one edge are solid (type 30). A single solid corner leaves
    // the camera alone.
    if (leftBlocked != 0 || topRight != 0 && bottomRight != 0) {
        int dx = leftBlocked != 0 ? 5120 : -5120;
        newPos = dx > 0 ? camBox[0] : camBox[2];
        // 5120 is one 20 px tile in 8-bit fixed point. The scan steps a tile at a time until
        // either corner of the moved edge is not solid.
        for( ctr = dx;
             getTileTypeAt( newPos + ctr, camBox[1] ) == 30 &&
             getTileTypeAt( newPos + ctr, camBox[3] ) == 30;
             ctr += dx ) ;
        // Aligns the view to the first free tile. Moving right from left edge 105 px: 105 % 20 =
        // 5, so the shift is 20 - 5 = 15 and the left edge lands at 120. Moving left, the +256 is
        // the one pixel of the inclusive right edge. A right edge at 250 moves by -11 to 239, the
        // last pixel of a tile.
        newPos = ctr - ( (dx > 0) ? newPos % dx : dx + newPos % dx + 256 );
        camX += (newPos >> 8);
        camBox[0] += newPos;
        camBox[2] += newPos;
    }

    int topBlocked = topLeft != 0 && topRight != 0 ? 1 : 0;
    if (topBlocked != 0 || bottomLeft != 0 && bottomRight != 0) {
        int dy = topBlocked != 0 ? 5120 : -5120;
        newPos = dy > 0 ? camBox[1] : camBox[3];
        for( ctr = dy;
            getTileTypeAt( camBox[0], newPos + ctr ) == 30 &&
            getTileTypeAt( camBox[2], newPos + ctr ) == 30;
            ctr += dy ) ;
        newPos = ctr - ( (dy > 0) ? newPos % dy : dy + newPos % dy + 256 );
        camY += (newPos >> 8);
        camBox[1] += newPos;
        camBox[3] += newPos;
    }
}

static boolean isInView(int[] box) {
    return Entity.intersects(box, camBox);
}

// A box is blocked when one of its corners stands on a kind 30 tile, as outside the map.
static boolean isAreaBlocked(int[] box) {
    return getTileTypeAt(box[0], box[1]) == 30 || getTileTypeAt(box[2], box[1]) == 30
        || getTileTypeAt(box[0], box[3]) == 30 || getTileTypeAt(box[2], box[3]) == 30;
}

static void setActiveTarget( Entity e, boolean dirty, int timeout ) {
    // Null restores the previous focus, falling back to heroActor if there is none.
    if( e == null ) {
        camFocus = prevCamFocus;
        camSnap = dirty;
        if( null == camFocus )
            camFocus = heroActor;
        returnTimer = timeout;
        return;
    }

    // Re-targeting the current entity changes nothing; dirty and timeout are ignored.
    if( e == camFocus )
        return;

    prevCamFocus = camFocus;
    camFocus = e;
    camSnap = dirty;
    returnTimer = timeout;
}

public static int clamp( int x, int min, int max ) {
    return Math.min( Math.max( x, min ), max );
}

public static void setStage(byte newBranch, int newProgress) {
    int i;
    int nn;
    Actor actor;
    Entity ent;

    // Leaving branch 15 sets action 331 on at most 9 type-93 entities and deactivates them.
    if (stageId == 15) {
        flags[0] = 0;
        nn = 0;
        for (i = 0; i < entityCount; i++) {
            ent = entities[i];
            if (ent.kind == 93) {
                actor = (Actor) ent;
                actor.setAction(331);
                ent.setActive(false);
                nn++;
            }
            if (nn == 9) {
                break;
            }
        }
    }
    stageId = newBranch;
    stageParam = newProgress;
    stageTimer = 0;

    if (newBranch == 18) {
        stageTimer = 120;
        return;
    }
    if (newBranch == 10) {
        return;
    }
    if (newBranch == 11) {
        choice = 0;
        resetInput();
        // updateState runs with stageTimer briefly at 100, then stageTimer goes back to 0.
        if (!loadFrontEnd) {
            stageTimer = 100;
            updateState();
            stageTimer = 0;
        }
        return;
    }
    if (newBranch == 12) {
        // Spawns the new entity 7680 (30 px) above the linked entity.
        actor = createEntity(84, 33, heroActor.parent.x, heroActor.parent.y - 7680);
        heroActor.parent.parent = actor;
        heroActor.mode = 0;
        heroActor.setAction(251);
        actor.pendingAction = Actor.mapAction(113);
        actor.setAction(0);
        flags[13] = 0;
        stageTimer = 10;
        return;
    }
    if (newBranch == 15) {
        flags[24] = 20;
        return;
    }
    if (newBranch == 11) {
        setKeyLock(-1, 3);
        return;
    }
    if (newBranch == 14) {
        heroActor.parent = createEntity(0, 47, camX + 120 << 8, camY + 140 << 8);
        heroActor.parent.flags |= 0x800;
        heroActor.parent.height = -35840;
        for( i = 0; i < 3; i++) {
            actor = createEntity(92, 47, camX + 35 << 8, camY + 220 + i * 18 << 8);
            actor.flags |= 0x800;
            actor.action = 12;
            actor.value = i;
            actor.setState(1);
        }
        flags[27] = 50;
        heroActor.setAction(111);
        stopSound();
        int newState = 17;
        pendingSound = 17;
        return;
    }

    // stageId already holds newBranch here, so this is the branch being entered.
    if (stageId == 6) {
        short nameId;
        setValue(activeSlot, 3, 8, 0);
        nameId = getValue(activeSlot, 2, 1);
        switch(nameId) {
            case 18:
            case 1352:
                nn = 39;
                break;
            case 1083:
                nn = 36;
                break;
            case 1091:
                nn = 18;
                break;
            case 1092:
                nn = 37;
                break;
            case 1316:
                nn = 38;
                break;
            case 1317:
                nn = 40;
                break;
            case 1410:
                nn = 46;
                break;
            default:
                nn = -1;
        }

        setValue(activeSlot, 4, 1, 19);
        setValue(activeSlot, 4, 2, nn);

        if(nn >= 0) {
            setValue(activeSlot, 2, 2, 34);
            setValue(activeSlot, 3, 2, 34);
            setValue(activeSlot, 3, 7, 110);
            return;
        }
        setValue(activeSlot, 2, 2, 10);
        setValue(activeSlot, 3, 2, 10);
        setValue(activeSlot, 3, 7, 140);
    }
}

	// Runs one frame: the active special mode first, then the regular entity update.
	private static void updateState()
	{
		// Modes that set syncCam tick only flagged entities and return. Modes that break without
		// it fall through to the regular update below. Modes that return skip both, including
		// animFrame++.
		if(stageId != 0)
		{
			boolean syncCam = false;

			switch(stageId)
			{
				default:
					break;

				case 4:
					// Adds 50 a frame, so the fade from 0 passes 255 on the sixth frame (300).
					if((stageTimer += 50) > 255)
					{
						if(stageParam == 0)
						{
							setStage((byte)0, 0);
							if(speaker != null)
								speaker.receiveEvent(heroActor, 1, 0, 0, 0);
							break;
						}
						brightness = 254;
						setStage((byte)5, stageParam);
						// Assigned after setStage so stage 5 starts from 255.
						stageTimer = 255;
						if(stageParam > 0)
						{
							findEntity(stageParam).update();
							syncCam = true;
						}
						break;
					}
					brightness = stageTimer;
					syncCam = true;
					break;

				case 12:
				{
					Actor leader = heroActor.carried;
					Actor target = leader.carried;
					heroActor.countdown = 0;
					if(stageTimer > 8 && isKeyTapped(16416))
					{
						heroActor.updateState(252);
						stageTimer = 0;
					}
					// Positions are 8-bit fixed point: 3072 is 12 px, 9216 is 36 px and 1024 is 4
					// px.
					boolean shortLead = stageParam < flags[13] - 6;
					if(target.timer == 0)
					{
						if(shortLead)
						{
							if(leader.x - target.x < 3072)
								leader.setState(31);
						} else
						if(leader.x - target.x < 9216)
							leader.setState(31);
					}
					if(!shortLead && Math.abs(target.x - leader.x) <= 3072)
					{
						target.updateState(4);
						target.moveSpeed += flags[13] << 8;
						target.timer = 180;
					}
					if(leader.spriteAnim == 31 && (leader.flags & 0x10000000) != 0)
						leader.setState(1);
					heroActor.refreshTarget();
					if(target.isAt(heroActor.target))
					{
						// Timer still at 180 means the boost set this frame was not used up, so
						// flags[13] rises.
						if(target.timer == 180)
							flags[13]++;
						target.timer = 0;
						stageParam = randomRange(0, 9);
					}
					stageTimer++;
					boolean finished = false;
					if(target.x - leader.x > 1024)
					{
						flags[20] = 2;
						finished = true;
					} else
					if(heroActor.x - target.x > 1024)
					{
						flags[20] = 1;
						finished = true;
					}
					if(finished)
					{
						setStage((byte)0, 0);
						target.setActive(true);
						heroActor.updateState(0);
						executeBlock(heroActor.carried.linkId, 1, heroActor);
					}
					break;
				}

				case 5:
					syncCam = true;
					if(captionTextId >= 0)
					{
						brightness = 255;
						// Holds full brightness until stageTimer passes 271, about 16 frames from
						// 255, then fades out.
						if(++stageTimer > 271)
						{
							captionTextId = -1;
							stageTimer = 255;
						}
					} else
					{
						// Level 31 fades at 12 a frame instead of 50 and does not tick entities
						// meanwhile.
						if(levelId == 31)
						{
							syncCam = false;
							stageTimer -= 12;
						} else
							stageTimer -= 50;
						if(stageTimer < 0)
						{
							syncCam = false;
							brightness = 0;
							setStage((byte)0, 0);
						} else
						{
							brightness = stageTimer;
						}
					}
					break;

				case 23:
				{
					if(stageParam == 8 && animFrame % 5 == 0)
					{
						startShake(4);
						enqueue(1, -1, 30, 7, 0, camX + randomRange(40, 200), camY - 5);
					}
					heroActor.lastActiveFrame = animFrame;
					// Each frame adds 83 and each counted tap subtracts 83, so tapping pushes the
					// window back. Frame gaps 4 to 27 give 332 to 2241 (inside 300..2300), and the
					// effect ends from gap 43 (3569 >= 3500).
					int elapsed = (animFrame - heroActor.frameMark) * 83;
					if(stageParam == 7)
					{
						if(animFrame % 2 == 0)
						{
							int markerY = ((heroActor.y - heroActor.height) >> 8) - 56;
							if(heroActor.carried != null && heroActor.carried.kind == 32)
								markerY = heroActor.carried.y >> 8;
							enqueue(1, heroActor.id, 16, 4, 0, heroActor.x >> 8, markerY);
						}
						if(elapsed > 300 && elapsed < 2500 && isKeyTapped(16416))
							heroActor.frameMark++;
					}
					if(elapsed < 3500 && (stageParam != 5 || elapsed < 2300))
					{
						if(elapsed > 300 && elapsed < 2300)
						{
							if(stageParam == 5)
							{
								if(animFrame % 3 == 0)
								{
									for(int i = 0; i < 4; i++)
									{
										Actor spark = createEntity(11, 43, heroActor.x, heroActor.y);
										spark.timer = i * 90;
										// The shift binds after the addition, so this is (40*k +
										// 40) << 8. For elapsed 830: k = 530/83/3 = 2, giving a
										// radius of 120 px, or 30720.
										int radius = 40 * ((elapsed - 300) / 83 / 3) + 40 << 8;
										spark.x = spark.offsetX(radius);
										spark.y = spark.offsetY(radius);
										spark.animation = Actor.imageFor(131);
										spark.flags &= ~0x10;
										spark.carried = heroActor;
										spark.updateState(556);
									}

								}
								break;
							}
							if(stageParam != 6 && stageParam != 7 && stageParam != 8)
								break;
							// Progress 6 drops two per frame, 7 and 8 one each. Coordinates are
							// fixed point, since << binds after +.
							for(int i = 0; i < (stageParam != 6 ? 1 : 2); i++)
							{
								int dropX = camX + randomRange(0, 240) << 8;
								int dropY = camY + randomRange(0, 320) << 8;
								if(stageParam == 8)
									Actor.spawnAt(heroActor, dropX, dropY, 0xa0000);
								else
								{
									// Starts at the camera's top row and heads for the random
									// dropY stored in value.
									Actor drop = createEntity(35, 5, dropX, camY << 8);
									drop.value = dropY;
									drop.carried = heroActor;
									drop.timer = 90;
									if(stageParam == 6)
										drop.animation = Actor.imageFor(59);
									else
										drop.animation = Actor.imageFor(60);
									drop.flags &= ~0x10;
									drop.updateState(106);
								}
							}

						}
						break;
					}
					if(stageParam != 5)
					{
						int damage = 1;
						if(stageParam == 6)
							damage = 4;
						else
						if(stageParam == 7)
							damage = 5;
						else
						if(stageParam == 8)
							damage = 10;
						for(int i = 0; i < activeEntities.size(); i++)
						{
							Entity entity = (Entity)activeEntities.elementAt(i);
							if((entity instanceof Pickup) && entity.kind != 1 && Entity.intersects(entity.getBounds(), camBox))
							{
								((Pickup)entity).stamp = -1L;
								// Damage rides in bits 8 and up of the last argument, e.g.
								// stageParam 8 gives 0x20000 | 0xA00 = 0x20A00.
								entity.receiveEvent(heroActor, 0, 0, 0, 0x20000 | (damage << 8));
							}
						}

					}
					heroActor.lastActiveFrame = animFrame - 5;
					setStage((byte)0, 0);
					break;
				}

				case 9:
					updateCamera();
					// Returns without animFrame++ or the regular update until both counters reach
					// 0.
					if(camVelX == 0 && camVelY == 0)
						setStage((byte)0, 0);
					return;

				case 11:
				{
					stageTimer++;
					int optionCount = 0;
					boolean hasCancel = false;
					for(int i = 0; i < drawRecords[drawRecordOffsets[activeSlot]]; i++)
					{
						short opcode = getValue(activeSlot, i, 0);
						if(opcode == 14 || opcode == 15)
						{
							if(optionCount == choice)
							{
								if(opcode == 14)
								{
									// Opcode 14 writes column 2 minus 10 and column 3 plus 4 into
									// columns 4 and 5 of the slot's last row.
									setValue(activeSlot, drawRecords[drawRecordOffsets[activeSlot]] - 1, 4, getValue(activeSlot, i, 2) - 10);
									setValue(activeSlot, drawRecords[drawRecordOffsets[activeSlot]] - 1, 5, (getValue(activeSlot, i, 3) - 1) + 5);
								} else
								if(opcode == 15)
								{
									// Opcode 15 copies four values from column 1 of the option's
									// row into column 1 of the last row.
									System.arraycopy(drawRecords, computeOffset(activeSlot, i, 1), drawRecords, computeOffset(activeSlot, drawRecords[drawRecordOffsets[activeSlot]] - 1, 1), 4);
								}
							}
							optionCount++;
						}
						if(opcode == 16)
							hasCancel = true;
					}

					if(optionCount > 0 && isKeyTapped(5140))
					{
						// Choice wraps at both ends. Every branch of this case returns, so the
						// menu never falls into the regular update.
						choice--;
						if(choice < 0)
						{
							choice = optionCount - 1;
							return;
						}
					} else
					if(optionCount > 0 && isKeyTapped(10560))
					{
						choice++;
						if(choice >= optionCount)
						{
							choice = 0;
							return;
						}
					} else
					if(hasCancel && isKeyTapped(0x10000))
					{
						setStage((byte)0, 0);
						activeSlot = -1;
						// choiceStack holds 10 entries. A push needs stackTop below 9, or the store
						// throws. The byte cast keeps only the low 8 bits of flags[255].
						choiceStack[++stackTop] = (byte)flags[255];
						flags[255] = -1;
						if(speaker != null)
						{
							speaker.receiveEvent(heroActor, 1, 0, 0, 0);
							return;
						}
					} else
					if(skippingCutscene || stageTimer > 4 && isKeyTapped(49184))
					{
						setStage((byte)0, 0);
						activeSlot = -1;
						if(optionCount > 0)
						{
							choiceStack[++stackTop] = (byte)flags[255];
							flags[255] = (short)choice;
						}
						if(speaker != null)
							speaker.receiveEvent(heroActor, 1, 0, 0, 0);
						pendingSound = 2;
					}
					return;
				}

				case 13:
					stageTimer++;
					activeSlot = 6;
					if(heroActor.carried != null)
					{
						setValue(activeSlot, 4, 1, heroActor.carried.parent.spriteAnim);
						setValue(activeSlot, 4, 2, heroActor.carried.action);
						setValue(activeSlot, 3, 2, 40);
					} else
					{
						setValue(activeSlot, 4, 2, -1);
					}
					setValue(activeSlot, 2, 1, -1);
					setValue(activeSlot, 3, 1, stageParam);
					if(heroActor.mode == 131 && Scene.pendingItem != -1)
					{
						activeSlot = 52;
						if(isKeyTapped(8) && Scene.pendingItem >= 230 && Scene.pendingItem <= 237)
						{
							setStage((byte)0, 0);
							activeSlot = -1;
							Scene.pendingItem = -1;
							setScene(12);
							break;
						}
					}
					if(skippingCutscene || stageTimer > 4 && updateTextBox(activeSlot, 3, getValue(activeSlot, 3, 1)) != 0)
					{
						setStage((byte)0, 0);
						activeSlot = -1;
						// Each pickup range fills its flag only while that flag is still 0; a
						// later item in the same range is not stored.
						if(Scene.pendingItem >= 99 && Scene.pendingItem < 128 && flags[216] == 0)
						{
							heroActor.updateState(0);
							flags[216] = (short)Scene.pendingItem;
							applyEquipmentRemap();
							heroActor.applyChanges();
						}
						if(Scene.pendingItem >= 157 && Scene.pendingItem < 163 && flags[218] == 0)
						{
							flags[218] = Scene.pendingItem;
							applyEquipmentRemap();
							heroActor.applyChanges();
						}
						Scene.pendingItem = -1;
						if(speaker != null)
							speaker.receiveEvent(heroActor, 1, 0, 0, 0);
					}
					// Clears input every frame of this stage so keys do not leak into the next
					// one.
					resetInput();
					return;

				case 14:
					heroActor.carried.moveTo((camX + 120) << 8, (camY + 140) << 8);
					if(stageTimer < 256 && stageTimer % 8 == 0)
					{
						int lane = randomRange(0, 2);
						// Spawns every 8th frame below 256, 32 minions in all. They enter at the
						// right edge in one of three lanes 18 px apart (y = 220, 238 or 256 px).
						Actor minion = createEntity(92, 16, (camX + 240) << 8, (camY + 220 + lane * 18) << 8);
						minion.flags |= 0x800;
						minion.setState(lane + 81);
						minion.timer = 180;
						minion.moveSpeed = 1024;
					}
					stageTimer++;
					for(int i = 0; i < activeEntities.size(); i++)
					{
						Entity entity = (Entity)activeEntities.elementAt(i);
						if(entity.kind == 92)
						{
							entity.update();
						}
					}

					updateTriggerRegions();
					// Skipping forces the end condition below on this same frame.
					if(isKeyTapped(524288))
					{
						flags[27] = 100;
						stageTimer = 337;
					}
					if(stageTimer > 336 || flags[27] < 0)
					{
						for(int i = 0; i < activeEntities.size(); i++)
						{
							Entity entity = (Entity)activeEntities.elementAt(i);
							if(entity.kind == 92)
								entity.setActive(true);
						}

						heroActor.carried.setActive(true);
						heroActor.linkId = stageParam;
						heroActor.updateState(0);
						setStage((byte)0, 0);
						heroActor.receiveEvent(heroActor, 1, 0, 0, 0);
					}
					syncCam = true;
					break;

				case 8:
					// Tapping adds 5, idling loses 1 or 2. Reaching 0 hands over to gameState 10;
					// reaching 100 ends the stage.
					if(isKeyTapped(16416))
						stageParam += 5;
					else
						stageParam -= randomRange(1, 2);
					if(stageParam <= 0)
					{
						stageParam = 0;
						gameState = 10;
						pendingSound = 19;
					} else
					if(stageParam >= 100)
					{
						stageParam = 100;
						setStage((byte)0, 0);
					}
					updateCamera();
					syncCam = true;
					break;

				case 15:
					if(flags[0] <= 0)
					{
						setStage((byte)0, 0);
						heroActor.linkId = 86;
						heroActor.receiveEvent(heroActor, 1, 0, 0, 0);
					}
					break;

				case 18:
					// Moves stageTimer by 5 a frame toward -40 (case 18) or 120 (case 19).
					if(stageTimer > -40)
						stageTimer -= 5;
					else
						setStage((byte)0, 0);
					break;

				case 19:
					if(stageTimer < 120)
						stageTimer += 5;
					else
						setStage((byte)0, 0);
					break;

				case 22:
				{
					for(int k = 0; k < 8; k++)
						ringCounts[k] = -1;

					activeSlot = 50;
					if(isKeyTapped(16416) && stageTimer < 400)
						stageTimer = 400;
					if(getValue(activeSlot, 0, 4) == 0)
					{
						if(++stageTimer < 500)
						{
							// Stops at random once slowed; a higher menuCursor makes stopping less
							// likely. The result 230 + menuCursor (230..237) is the item range case
							// 13 accepts.
							if(stageTimer >= 416 && randomRange(0, 16) >= menuCursor + 8)
							{
								stageTimer = 500;
								return;
							}
							int step = 0;
							if(stageTimer >= 400)
								step = (stageTimer - 400) / 4;
							setValue(activeSlot, 0, 6, step + 1);
							setValue(activeSlot, 0, 4, -step);
							// Parenthesised, this reads menuCursor = (menuCursor + 1) % 8, cycling
							// 0..7.
							menuCursor = ++menuCursor % 8;
							return;
						}
						if(stageTimer > 500 || isKeyTapped(16416))
						{
							Actor actor = (Actor)findEntity(stageParam);
							int result = 230 + menuCursor;
							setStage((byte)0, 0);
							actor.receiveEvent(heroActor, 1, 0, 0, result);
							activeSlot = -1;
						}
					}
					return;
				}

				case 7:
				{
					if(isKeyPressedOrTapped(4112))
						heroActor.x -= 3840;
					if(isKeyPressedOrTapped(8256))
						heroActor.x += 3840;
					if(isKeyPressedOrTapped(1028))
						heroActor.y -= 3840;
					if(isKeyPressedOrTapped(2304))
						heroActor.y += 3840;
					heroActor.applyInput();
					updateCamera();
					int repeats = 0;
					// The same key that entered this stage from the regular update leaves it.
					if(!skippingCutscene && !isKeyTapped(0x40000))
					{
						if(isKeyTapped(1))
							repeats = 1;
						else
						if(isKeyTapped(512))
							repeats = 10;
						else
						if(isKeyTapped(0x80000) && cheatsEnabled)
						{
							for(int i = 0; i < entityCount; i++)
							{
								Entity entity = entities[i];
								if((entity instanceof Pickup) && !(entity instanceof Scene) && ((Pickup)entity).health > 0 && Entity.intersects(entity.getBounds(), camBox))
								{
									((Pickup)entity).health = 0;
									((Pickup)entity).updateState(6);
								}
							}

						}
					} else
					{
						setStage((byte)0, 0);
					}
					for(int i = 0; i < repeats; i++)
					{
						heroActor.receiveEvent(null, 17, 0, 0, Actor.statTable[heroActor.tier][10]);
						heroActor.health = flags[201] = flags[206];
						heroActor.energy = flags[202] = flags[207];
					}

					if(isKeyTapped(128))
						busy = !busy;
					if(isKeyTapped(8))
						heroActor.receiveEvent(null, 23, 210, 0, 0x2710);
					syncCam = true;
					break;
				}

				case 10:
				{
					if(stageTimer % 43 == 0)
					{
						int pick;
						// Rerolls until the prompt differs from the last one; actionKeys must hold
						// at least two entries or this never ends.
						for(pick = randomRange(1, actionKeys.length); pick == stageParam; pick = randomRange(1, actionKeys.length));
						stageParam = pick;
					}
					int hit = -1;
					if(stageTimer % 43 < 15)
					{
						if(isKeyTapped(actionKeys[stageParam - 1]))
						{
							activateEntity(actionTargets[stageParam - 1]);
							// Jumps to frame 15 of the current 43-frame beat so the window closes,
							// e.g. 90 becomes 86 + 15 = 101. The stageTimer++ below then moves past
							// 15, so the miss at frame 15 is not also triggered.
							stageTimer = (stageTimer / 43) * 43 + 15;
							flags[21]++;
							hit = 1;
						} else
						if(isPressed())
						{
							activateEntity(actionTargets[actionTargets.length - 1]);
							stageTimer = (stageTimer / 43) * 43 + 15;
							hit = 0;
						}
						if(stageTimer % 2 == 0)
						{
							// Icon numbers skip two values: raw 3 and above shift down by one, and
							// 7 and above after that by one more.
							int icon = actionIcons[stageParam - 1] - 48;
							if(icon >= 3)
								icon--;
							if(icon >= 7)
								icon--;
							enqueue(1, -1, 16, icon, 0, heroActor.x >> 8, ((heroActor.y - heroActor.height) >> 8) - 50);
						}
					} else
					if(stageTimer % 43 == 15)
					{
						activateEntity(actionTargets[actionTargets.length - 1]);
						hit = 0;
					}
					if(hit >= 0)
					{
						for(int i = 0; i < activeEntities.size(); i++)
						{
							Entity entity = (Entity)activeEntities.elementAt(i);
							if(entity.kind == 8 && randomRange(0, 3) == 0)
								enqueue(7, ((Actor)entity).id, hit != 1 ? 1068 : 1067, 0, 0, 15, 1);
						}

					}
					runScripts();
					stageTimer++;
					// 430 frames is 10 beats of 43.
					if(stageTimer >= 430)
					{
						setStage((byte)0, 0);
						heroActor.linkId = 77;
						heroActor.receiveEvent(heroActor, 1, 0, 0, 0);
					}
					syncCam = true;
					break;
				}

				case 6:
					stageTimer++;
					if(!skippingCutscene)
					{
						if(stageTimer <= 4)
							return;
						if(updateTextBox(6, 3, getValue(6, 3, 1)) == 0)
							return;
					}
					setStage((byte)0, 0);
					activeSlot = -1;
					if(speaker != null)
					{
						speaker.receiveEvent(heroActor, 1, 0, 0, 0);
						// Returns if the speaker started another stage, so the regular update
						// does not also run this frame.
						if(stageId != 0)
							return;
					}
					break;
			}
			if(syncCam)
			{
				for(int i = 0; i < entityCount; i++)
				{
					Entity entity = entities[i];
					if((entity.flags & 0x40000000) != 0 || (entity.flags & 0x10000) != 0)
						entity.tick();
				}

				animFrame++;
				return;
			}
		}
		animFrame++;
		if(cheatsEnabled && isKeyTapped(0x40000))
		{
			if(heroActor.mode == 255)
				heroActor.updateState(1);
			else
				heroActor.mode = 1;
			setStage((byte)7, 0);
		}

		for(int j = 0; j < activeEntities.size(); j++)
		{
			Entity entity = (Entity)activeEntities.elementAt(j);
			entity.tick();
		}

		updateTriggerRegions();
		for(int k = 0; k < activeEntities.size(); k++)
		{
			Entity entity = (Entity)activeEntities.elementAt(k);
			if((entity.flags & 0x40000000) != 0 || (entity.flags & 0x10000) == 0)
				continue;
			// During stage 23, pickups and types 66 and 13 are frozen: they neither move nor
			// update.
			if((entity instanceof Actor) && (stageId != 23 || !(entity instanceof Pickup) && entity.kind != 66 && entity.kind != 13))
			{
				((Actor)entity).move();
				((Actor)entity).resolveCollisions();
			}
			if(stageId == 23 && ((entity instanceof Pickup) || entity.kind == 66 || entity.kind == 13))
				continue;
			entity.update();
		}

		int scriptResult = runScripts();
		updateCamera();
		if(heroActor.health > 0 && autosavePending && scriptResult == 0 && speaker == null && mapBytes[1] == levelId)
			saveGame(heroActor.id);
	}

	static void updateTriggerRegions()
	{
		for(int i = 0; i < triggerRegionCount; i++)
		{
			int region[] = triggerRegions[i];
			if(Entity.intersects(region, camBox))
			{
				// Column 4 records whether a region was already entered. Entities inside are
				// touched only on the entering frame and deactivated only on the leaving frame.
				if(triggerRegions[i][4] == 0)
				{
					triggerRegions[i][4] = 0x10000;
					for(int j = 0; j < entityCount; j++)
					{
						Entity collider = entities[j];
						if((collider.flags & 0x8030080) == 0 && Entity.contains(collider.x, collider.y, region))
							collider.touch();
					}

				}
				continue;
			}
			if(triggerRegions[i][4] != 0)
			{
				triggerRegions[i][4] = 0;
				for(int k = 0; k < activeEntities.size(); k++)
				{
					Entity collider = (Entity)activeEntities.elementAt(k);
					if((collider.flags & 0x8000080) == 0 && Entity.contains(collider.x, collider.y, region))
						collider.setActive(false);
				}

			}
		}

		for(int l = 0; l < activeEntities.size(); l++)
		{
			Entity entity = (Entity)activeEntities.elementAt(l);
			// Keeps only entities whose masked flags are exactly 0x10000. The l-- undoes the shift
			// caused by removeElementAt, so the next element is not skipped.
			if((entity.flags & 0x8030000) != 0x10000)
			{
				activeColliders.removeElement(entity);
				activeEntities.removeElementAt(l--);
			}
		}

	}

	private static boolean isDrawnBefore(Entity a, Entity b)
	{
		// Overlapping pairs of these types sort by Z alone. Otherwise Y decides and Z breaks ties.
		// Equal positions return false, so the order is strict.
		if(a.kind == 13 && (b.kind == 1 || b.kind == 13) || a.kind == 12 && (b.kind == 1 || b.kind == 12))
		{
			if(a.collidesWith(b.box))
			{
				if(a.height < b.height)
					return true;
			} else
			{
				if(a.y < b.y)
					return true;
				if(a.y == b.y && a.height < b.height)
					return true;
			}
		} else
		{
			if(a.y < b.y)
				return true;
			if(a.y == b.y && a.height < b.height)
				return true;
		}
		return false;
	}
	public static int frameCounter;
    private static boolean isRunning;
    private static Sprite[] animCache = new Sprite[2];
    private static Actor lastSpeaker;
    private static int blinkTimer2;

    /**
     * Draws one frame: tiles, world entities and effects inside the play area below the 40-pixel
     * top band, then HUD, fades and overlays in screen coordinates. It also advances timers, the
     * refill and the countdown, so it must run exactly once per frame.
     */
    private static void renderFrame() {
        if (stageId != 20) {
            // While blackoutTimer runs, the play area stays black; on reaching zero the stage
            // switches to 5 with full brightness and stageTimer.
            if (blackoutTimer > 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 40, 240, 280);
                if (--blackoutTimer == 0) {
                    brightness = 254;
                    setStage((byte) 5, stageParam);
                    stageTimer = 255;
                }
            } else {
                int scrollX = camX - baseX;
                int scrollY = camY;
                int startX = scrollX / 20;
                if (scrollX < 0) {
                    startX--;
                }
                int startY = scrollY / 20;
                if (scrollY < 0) {
                    startY--;
                }
                // Tiles are 20 pixels, so a 240-pixel view covers 12 tiles and one more is added
                // for a partly visible column.
                int endX = startX + viewWidth / 20 + 1;
                int endY = startY + viewHeight / 20 + 1;
                // redrawTiles forces a full redraw of the visible tile range and resets the cache, so
                // the incremental path below only ever compares against a consistent cached range.
                if (redrawTiles) {
                    drawTileRegion(backGraphics[0], startX, startY, endX, endY, mapMinX[0], mapMinY[0], mapMaxX[0], mapMaxY[0]);
                    cachedX[0] = startX;
                    cachedY[0] = startY;
                    cachedEndX[0] = endX;
                    cachedEndY[0] = endY;
                    redrawTiles = false;
                } else {
                    // Redraw only the tile columns that scrolled into view
                    if (cachedX[0] != startX || cachedEndX[0] != endX) {
                        int from;
                        int to;
                        // cachedEndX[0] and cachedEndY[0] hold the last end tile index, not a
                        // width. If both edges moved left or stayed, the new columns are
                        // startX..cachedX[0]-1; otherwise they are the ones after the old end
                        // tile.
                        if (cachedX[0] >= startX && cachedEndX[0] >= endX) {
                            from = startX;
                            to = cachedX[0] - 1;
                        } else {
                            from = cachedEndX[0] + 1;
                            to = endX;
                        }
                        drawTileRegion(backGraphics[0], from, startY, to, endY, mapMinX[0], mapMinY[0], mapMaxX[0], mapMaxY[0]);
                        cachedX[0] = startX;
                        cachedEndX[0] = endX;
                    }

                    // Redraw only the tile rows that scrolled into view
                    if (cachedY[0] != startY || cachedEndY[0] != endY) {
                        int from;
                        int to;
                        if (cachedY[0] >= startY && cachedEndY[0] >= endY) {
                            from = startY;
                            to = cachedY[0] - 1;
                        } else {
                            from = cachedEndY[0] + 1;
                            to = endY;
                        }
                        drawTileRegion(backGraphics[0], startX, from, endX, to, mapMinX[0], mapMinY[0], mapMaxX[0], mapMaxY[0]);
                        cachedY[0] = startY;
                        cachedEndY[0] = endY;
                    }
                }

                // The back buffer wraps around, so it may take up to four blits to copy it
                int srcX;
                // Java's % keeps the sign of the dividend, so a negative scroll gives a negative
                // remainder that is moved into 0..bufferW-1. Example: scrollX -30 with bufferW 260
                // becomes 230.
                if ((srcX = scrollX % bufferW) < 0) {
                    srcX += bufferW;
                }

                int srcY;
                if ((srcY = scrollY % bufferH) < 0) {
                    srcY += bufferH;
                }

                // wrapX is where the view's far edge lands in the buffer; when it is not past srcX
                // the view crosses the buffer edge and is split. Example: bufferW 260, srcX 230,
                // width 240 gives wrapX 210, so 30 columns come from 230..259 and 210 from 0
                // onward, placed at x 30. drawRegion takes width and height, then transform, then
                // destination x and y, then anchor, so viewY is the destination y.
                int wrapX = (srcX + viewWidth) % bufferW;
                int wrapY = (srcY + viewHeight) % bufferH;
                if (wrapX > srcX) {
                    if (wrapY > srcY) {
                        screenGraphics.drawRegion(backImages[0], srcX, srcY, viewWidth, viewHeight, 0, 0, viewY, 0);
                    } else {
                        screenGraphics.drawRegion(backImages[0], srcX, srcY, viewWidth, viewHeight - wrapY, 0, 0, viewY, 0);
                        screenGraphics.drawRegion(backImages[0], srcX, 0, viewWidth, wrapY, 0, 0, viewY + viewHeight - wrapY, 0);
                    }
                } else if (wrapY > srcY) {
                    screenGraphics.drawRegion(backImages[0], srcX, srcY, viewWidth - wrapX, viewHeight, 0, 0, viewY, 0);
                    screenGraphics.drawRegion(backImages[0], 0, srcY, wrapX, viewHeight, 0, 0 + viewWidth - wrapX, viewY, 0);
                } else {
                    screenGraphics.drawRegion(backImages[0], srcX, srcY, viewWidth - wrapX, viewHeight - wrapY, 0, 0, viewY, 0);
                    screenGraphics.drawRegion(backImages[0], srcX, 0, viewWidth - wrapX, wrapY, 0, 0, viewY + viewHeight - wrapY, 0);
                    screenGraphics.drawRegion(backImages[0], 0, srcY, wrapX, viewHeight - wrapY, 0, 0 + viewWidth - wrapX, viewY, 0);
                    screenGraphics.drawRegion(backImages[0], 0, 0, wrapX, wrapY, 0, 0 + viewWidth - wrapX, viewY + viewHeight - wrapY, 0);
                }
            }

            screenGraphics.setClip(0, 40, 240, 280);
            // From here entities draw in world coordinates; the +40 shifts them below the top
            // band.
            screenGraphics.translate(-camX, -camY + 40);
            if (heroActor.action == 195 || heroActor.action == 258 && flags[212] == 8) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(camX, camY, 240, 320);
                // Three frames into the blackout action, sun rays are started at the player, 25
                // pixels above.
                if (animFrame - heroActor.frameMark == 3) {
                    sunRayFrame = 0;
                    sunRayX = heroActor.x >> 8;
                    sunRayY = (heroActor.y >> 8) - 25;
                }
            }

            drawCount = 0;
            drawList.removeAllElements();
            int frontCount = 0;
            int layerEnd = 0;

            // Collect the visible entities into draw order
            for (int i = 0; i < entityCount; ++i) {
                Entity entity;
                if ((entity = entities[i]).kind == 302 || entity.sprite != null && (entity.flags & 0x8000008) == 0
                        && (entity.kind == 15 || entity.kind == 91 && (entity.flags & 0x10000) != 0
                        || Entity.intersects(entity.getBounds(), camBox))) {
                    int entityY = entity.y;
                    if ((entity.flags & 0x4000) != 0) {
                        entity.draw(screenGraphics);
                    } else if ((entity.flags & 0x800) != 0) {
                        int pos;
                        // The >= comparison places an entity after existing ones with the same
                        // y, so equal heights keep their load order.
                        for (pos = layerEnd; pos < drawList.size() && entityY >= ((Entity) drawList.elementAt(pos)).y; ++pos) {
                        }

                        drawList.insertElementAt(entity, pos);
                    } else if ((entity.flags & 0x1000) != 0) {
                        int pos;
                        // Each band is built by insertion, so frontCount and layerEnd must grow
                        // together with every insert ahead of them.
                        for (pos = 0; pos < frontCount && !isDrawnBefore(entity, (Entity) drawList.elementAt(pos)); ++pos) {
                        }

                        drawList.insertElementAt(entity, pos);
                        ++frontCount;
                        ++layerEnd;
                    } else {
                        int pos;
                        for (pos = frontCount; pos < layerEnd && !isDrawnBefore(entity, (Entity) drawList.elementAt(pos)); ++pos) {
                        }

                        drawList.insertElementAt(entity, pos);
                        ++layerEnd;
                    }
                }
            }

            for (int i = 0; i < drawList.size(); ++i) {
                ((Entity) drawList.elementAt(i)).draw(screenGraphics);
            }

            if (stageId == 8) {
                int frame = stageParam / 10;
                if (levelId == 24) {
                    frame = 14 + stageParam / 20;
                }

                sprites[32].draw(screenGraphics, frame, animFrame % 2, camX + 120, camY + 140, 0, 0, 0);
                sprites[16].draw(screenGraphics, 4, animFrame % 2, camX + 120 + 40, camY + 140, 0, 0, 0);
                if (Pickup.overlay != null) {
                    Pickup.overlay.draw(screenGraphics);
                }
            }

            updateEffects(-1);
            // Undo the world translation; everything after this is in screen coordinates.
            screenGraphics.translate(camX, camY - 40);
            if (stageId == 14 && flags[27] > 0) {
                sprites[19].draw(screenGraphics, 16, 0, 35, 225, 0, 0, 0);
                // flags[27] is a percentage of a 118-pixel bar. Example: 50 clips to 59 pixels.
                screenGraphics.setClip(35, 225, flags[27] * 118 / 100, 8);
                int barAnim = flags[27] > 75 ? 31 : 17;
                int frameCount = sprites[19].frameCount(barAnim);
                sprites[19].draw(screenGraphics, barAnim, animFrame % frameCount, 35, 225, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 320);
            }

            if (!mirrorMode && weatherMode > 0) {
                if (weatherMode == 1) {
                    Graphics g = screenGraphics;
                    Random random = new Random();
                    if (!particlesInited) {
                        for (int i = 0; i < 20; ++i) {
                            particleX[i] = i << 3;
                            particleY[i] = random.nextInt() % 100 * 280 / 100;
                            sparkleX[i] = Math.abs(random.nextInt()) % 100 * 240 / 100;
                            sparkleY[i] = Math.abs(random.nextInt()) % 100 * 280 / 100;
                            dropKind[i] = (byte) (random.nextInt() % 6);
                        }

                        dropsInited = false;
                        particlesInited = true;
                    }

                    g.setColor(-808464433);
                    if (stageId == 0 && windTimer <= 1) {
                        // nextInt() % 80 can be negative, so this gives 1..159.
                        windTimer = 80 + random.nextInt() % 80;
                    }

                    int slot = animFrame % 3;

                    for (int i = 0; i < 20; ++i) {
                        if (stageId == 0) {
                            if (dropKind[i] == 0) {
                                particleY[i] += 45;
                                particleX[i] -= 18;
                            } else {
                                particleY[i] += 47;
                                particleX[i] -= 18;
                            }

                            // Particles wrap into the 240 by 280 window that follows the camera.
                            particleY[i] = (particleY[i] - camY + 280) % 280 + camY;
                            particleX[i] = (particleX[i] - camX + 240) % 240 + camX;
                            // Only every third sparkle moves each frame, chosen by animFrame % 3.
                            if (slot == i % 3) {
                                sparkleX[i] = Math.abs(random.nextInt()) % 100 * 240 / 100;
                                sparkleY[i] = Math.abs(random.nextInt()) % 100 * 280 / 100;
                            }
                        }

                        if (i % 2 == 0) {
                            sprites[23].draw(screenGraphics, 0, animFrame % 3, sparkleX[i], sparkleY[i], 0, 0, 0);
                        }

                        if (dropKind[i] != 0) {
                            g.setClip(0, 40, 240, 280);
                            g.drawLine(particleX[i] - camX, particleY[i] - camY, particleX[i] - camX - 7, particleY[i] - camY + 13);
                        }
                    }

                    if (blinkTimer2 > 0) {
                        if (++blinkTimer2 >= randomRange(2, 3)) {
                            blinkTimer2 = 0;
                        }
                    } else if (randomRange(0, 200) < 1) {
                        blinkTimer2 = 1;
                    }
                } else {
                    drawRain(screenGraphics, 16777215);
                }
            }

            if (stageId == 23 && stageParam == 8) {
                drawRain(screenGraphics, 14614528);
            }

            if (levelId == 19) {
                drawClouds2(screenGraphics);
            }
        }

        // Countdown timer, shown as minutes : seconds
        if (flags[0] > 0) {
            if (animFrame % 12 == 0 && (stageId == 0 || stageId == 15) && gameState == 2) {
                flags[0]--;
                if (flags[0] == 0 && stageId == 0) {
                    if (heldItem1 == 23) {
                        speaker = heroActor;
                        heroActor.linkId = 57;
                        heroActor.receiveEvent(null, 1, 0, 0, 0);
                    } else {
                        setScene(9);
                    }
                }
            }

            int minutes = flags[0] / 60;
            int seconds = flags[0] % 60;
            // Seconds under 10 get a leading zero. Example: 125 shows as "2 : 05".
            String timeText = new StringBuffer().append("").append(minutes).append(seconds >= 10 ? " : " : " : 0").append(seconds).toString();
            drawText(screenGraphics, timeText, 120, 60, 17, 1, 0);
        } else if (flags[24] > 0) {
            drawText(screenGraphics, new StringBuffer().append(getString(52)).append(flags[24]).toString(), 120, 20, 17, 0, 0);
        }

        if (sunRayFrame >= 0) {
            drawSunRays();
        }

        screenGraphics.setClip(0, 0, 240, 320);
        // Health and energy refill by a fixed step each frame, clamped to flags[206] and
        // flags[207]; the refill stops once both are full.
        if (Scene.refilling && stageId == 0 && gameState == 2) {
            if (heroActor.health < flags[206]) {
                heroActor.health += Scene.healthStep;
            }

            if (heroActor.health >= flags[206]) {
                heroActor.health = flags[206];
            }

            if (heroActor.energy < flags[207]) {
                heroActor.energy += Scene.energyStep;
            }

            if (heroActor.energy >= flags[207]) {
                heroActor.energy = flags[207];
            }

            if (heroActor.health >= flags[206] && heroActor.energy >= flags[207]) {
                Scene.refilling = false;
            }
        }

        // In cameraMode 1 the black bars grow by 4 pixels a frame up to 40; outside it they shrink back
        // and clear captionTextId at zero.
        if (cameraMode == 1 && letterboxHeight < 40) {
            letterboxHeight += 4;
        }

        Graphics g = screenGraphics;
        if (stageId != 14) {
            int hudY = 302;
            // Each set bit of the mask marks a level number that shows lastTarget: bits 0, 4, 16,
            // 17, 25, 26 and 30. The shift is an int shift, so level numbers of 32 and above reuse
            // bit (level mod 32).
            if (lastTarget != -1 && (0x46030011L & 1 << levelId) != 0L) {
                runDrawCommands(screenGraphics, lastTarget);
                hudY = 284;
            }

            if (focusedIndex != -1) {
                setValue(focusedIndex, 0, 2, hudY);
                runDrawCommands(screenGraphics, focusedIndex);
            }
        }

        if (gameState == 2) {
            runDrawCommands(g, 45);
        }

        flags[201] = (short) heroActor.health;
        flags[202] = (short) heroActor.energy;
        // Two percentages are pushed onto argStack, energy first and then health, ahead of the
        // draw commands; flags[207] and flags[206] must not be zero or the division throws.
        argStack[argTop++] = heroActor.energy * 100 / flags[207];
        argStack[argTop++] = heroActor.health * 100 / flags[206];
        int expWidth;
        if (flags[209] == 0) {
            expWidth = 0;
        } else {
            // The bar is 190 pixels at full and is clamped to 0..190 below. Example: flags[208] 30
            // of flags[209] 60 gives 95.
            expWidth = flags[208] * 190 / flags[209];
        }

        setValue(23, 7, 3, expWidth > 0 ? (expWidth > 190 ? 190 : expWidth) : 0);
        // Health at or below 20 percent switches the bar to the low-health value.
        if (flags[201] * 100 / flags[206] <= 20) {
            setValue(23, 3, 2, 48);
        } else {
            setValue(23, 3, 2, 1);
        }

        runDrawCommands(g, 23);
        // Example: gaugeValue 60 pushes 37.
        argStack[argTop++] = 32 + Scene.gaugeValue / 12;
        runDrawCommands(g, 51);
        if (flashFrames > 0) {
            --flashFrames;
            runDrawCommands(g, 43);
        }

        // While heldKeys counts down the values are left alone; at 1, and every frame after
        // reaching 0, they are reset to 5 and 20.
        if (heldKeys > 0) {
            if (--heldKeys == 1) {
                if (lastTarget != -1 && getValue(lastTarget, 2, 2) != 5) {
                    setValue(lastTarget, 2, 2, 5);
                }

                if (focusedIndex != -1 && getValue(focusedIndex, 2, 2) != 20) {
                    setValue(focusedIndex, 2, 2, 20);
                }
            }
        } else {
            if (lastTarget != -1) {
                setValue(lastTarget, 2, 2, 5);
            }

            if (focusedIndex != -1) {
                setValue(focusedIndex, 2, 2, 20);
            }
        }

        if (letterboxHeight > 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 240, letterboxHeight);
            screenGraphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
            if (cameraMode != 1) {
                if ((letterboxHeight -= 4) > 140) {
                    if (captionTextId >= 0) {
                        drawWrappedText(screenGraphics, getString(captionTextId), 120, 120, 17, 1, 0, 200, 0, 255);
                    }
                } else if (letterboxHeight <= 0) {
                    captionTextId = -1;
                }
            } else if (letterboxHeight == 40 && skipAllowed) {
                drawText(screenGraphics, getString(1093), 120, 320 - (40 + fontSizes[0]) / 2 + 15, 1, 0, 0);
            }

            if (skipAllowed) {
                drawText(screenGraphics, getString(1093), 120, 320 - (40 + fontSizes[0]) / 2 + 15, 1, 0, 0);
            }

            runDrawCommands(screenGraphics, 58);
        }

        if (brightness > 0 && (gameState != 3 || subState != 10)) {
            // Above 128 the whole screen is blacked out before animatedEntities draw on top.
            if (brightness > 128) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
            }

            screenGraphics.translate(-camX, -camY + 40);

            for (int i = 0; i < animatedEntities.size(); ++i) {
                ((Entity) animatedEntities.elementAt(i)).draw(screenGraphics);
            }

            screenGraphics.translate(camX, camY - 40);
            if (captionTextId >= 0 && brightness >= 254 && 11 != gameState) {
                int textY = 120;
                // Text 1124 is centred in the top band: (40 - 12) / 2 gives y 14.
                if (captionTextId == 1124) {
                    textY = (40 - fontSizes[0]) / 2;
                }
                drawWrappedText(screenGraphics, getString(captionTextId), 120, textY, 17, 1, 0, 130, 0, 255);
            }
        }

        if (scrollTextId > 0) {
            screenGraphics.setClip(0, 60, 240, 200);
            // textScrollY is in thousandths of a pixel; the text draws for one frame only, since
            // the id is cleared after.
            drawWrappedText(screenGraphics, getString(scrollTextId), 120, textScrollY / 1000, 17, 1, 0, 150, 0, 50);
            screenGraphics.setClip(0, 40, 240, 280);
            scrollTextId = -1;
        }

        if (activeSlot != -1) {
            screenGraphics.setClip(0, 0, 240, 320);
            int command = activeSlot;
            // Speech bubble grows out of the speaker over three frames
            if (stageTimer < 3 && lastSpeaker != speaker) {
                if (stageTimer == 0) {
                    command = 18;
                } else if (stageTimer == 1) {
                    command = 19;
                } else if (stageTimer == 2) {
                    command = 20;
                    lastSpeaker = speaker;
                }

                if (speaker != null) {
                    int bubbleX = (speaker.x >> 8) - camX;
                    int bubbleY;
                    // Keep the bubble below the 40-pixel top band.
                    if ((bubbleY = (speaker.y >> 8) - camY - 25) < 40) {
                        bubbleY = 40;
                    }

                    // The bubble moves a third of the way from the speaker toward (120, 0) per
                    // stage. Example: bubbleX 60 at stageTimer 1 gives 60 + 60 * 1 / 3 = 80.
                    setValue(command, 0, 1, bubbleX + (120 - bubbleX) * stageTimer / 3);
                    setValue(command, 0, 2, bubbleY + (0 - bubbleY) * stageTimer / 3);
                }
            }

            runDrawCommands(screenGraphics, command);
        } else {
            lastSpeaker = speaker;
        }

        if (stageId == 18 || stageId == 19) {
            int centerX;
            int centerY;
            if (stageParam > 0) {
                Entity target;
                // stageParam must name an existing entity here, as the result is used without a
                // check.
                centerX = ((target = findEntity(stageParam)).x >> 8) - camX;
                centerY = (target.y >> 8) - camY;
            } else {
                centerX = 120;
                centerY = 140;
            }

            drawVignette(screenGraphics, centerX, centerY, stageTimer);
        }
    }

    /**
     * The two labels share the bottom row, one at each screen edge.
     */
    private static void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
        drawText(g, getString(leftKey), 1, 308, 4, 0, 0);
        drawText(g, getString(rightKey), 239, 308, 8, 0, 0);
    }

    /**
     * Reads length bytes of packed entity records and rebuilds entities, the type 83 rectangles
     * and spriteLoadMask from scratch. entities holds at most 500.
     */
    private static void loadEntities(DataInputStream stream, int length) {
        try {
            spriteLoadMask = 580973149106833696L;
            byte[] data = new byte[length];
            stream.readFully(data);
            entities = new Entity[500];
            entityCount = 0;
            triggerRegions = new int[30][];
            triggerRegionCount = 0;
            short pos = 0;
            while (pos < length) {
                // Each record: a count byte, then that many little-endian shorts
                int count = data[pos++] & 0xff;
                short[] record = new short[count];
                for (int i = 0; i < count; i++) {
                    int low = data[pos++] & 0xff;
                    record[i] = (short) (low | (data[pos++] & 0xff) << 8);
                }

                // A record needs at least two shorts for type and id; type 0 reads params[4] and
                // type 24 reads params[2], so those need more.
                short type = record[0];
                short id = record[1];
                short[] params = new short[record.length - 2];
                for (int i = 0; i < params.length; i++) {
                    params[i] = record[i + 2];
                }

                Entity entity;
                switch (type) {
                    case 0:
                        if (params[4] == 13) {
                            entity = new Actor();
                            break;
                        }
                        entity = new Entity();
                        break;
                    case 1:
                        entity = heroActor = new Scene();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 21:
                    case 22:
                    case 25:
                    case 26:
                    case 28:
                    case 31:
                    case 35:
                    case 37:
                    case 44:
                    case 45:
                    case 46:
                    case 48:
                    case 50:
                    case 51:
                    case 55:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 65:
                    case 66:
                    case 69:
                    case 70:
                    case 72:
                    case 73:
                    case 76:
                    case 77:
                    case 79:
                    case 81:
                    case 86:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 100:
                    case 105:
                        entity = new Actor();
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 32:
                    case 36:
                    case 39:
                    case 41:
                    case 43:
                    case 47:
                    case 54:
                    case 56:
                    case 58:
                        entity = new Pickup();
                        break;
                    case 24:
                        if ((params[2] & 0x10) != 0) {
                            entity = new Actor();
                            break;
                        }
                        entity = new Entity();
                        break;
                    default:
                        entity = new Entity();
                        break;
                }

                entity.kind = type;
                entity.id = id;
                entity.attrs = params;
                // Positions are stored with 8 fractional bits, as the >> 8 elsewhere undoes.
                // Example: params[0] 100 gives x 25600.
                entity.x = entity.attrs[0] << 8;
                entity.y = entity.attrs[1] << 8;
                entity.flags |= entity.attrs[2] & 0xffff;
                if (focusIndex != -1) {
                    short[] focus;
                    int focusType = (focus = destinationTables[flags[251]][focusIndex])[4];
                    int conditional = 0;
                    // A focus type above 1000 means the match also needs the entity's 0x8000 flag.
                    // Example: 1024 means type 24, conditional.
                    if (focusType > 1000) {
                        conditional = 1;
                        focusType -= 1000;
                    }

                    if (focus[3] == levelId && focusType == type) {
                        if (conditional == 0) {
                            entity.flags |= 0x40000;
                        } else if ((entity.flags & 0x8000) != 0) {
                            entity.flags |= 0x40000;
                        }
                    }
                }

                setupEntity(type, entity);
                if (entity.attrs.length > 3 && entity.sprite != null) {
                    entity.setState(entity.attrs[3]);
                }

                // Pickups are only kept when the active list allows their id
                if (allowedPickups != null && entity.kind != 1 && entity instanceof Pickup) {
                    boolean keep = false;
                    for (int i = 0; i < allowedPickups.length; i++) {
                        if (entity.id == allowedPickups[i]) {
                            keep = true;
                            break;
                        }
                        if (entity.id == -allowedPickups[i]) {
                            keep = false;
                            break;
                        }
                    }
                    if (!keep) {
                        continue;
                    }
                }

                // Type 83 records are not kept as entities; they become rectangles of x1, y1, x2,
                // y2 in fixed point, with params[3] and params[4] as width and height.
                // triggerRegions holds at most 30 of them.
                if (entity.kind == 83) {
                    triggerRegions[triggerRegionCount] = new int[5];
                    triggerRegions[triggerRegionCount][0] = entity.x;
                    triggerRegions[triggerRegionCount][1] = entity.y;
                    triggerRegions[triggerRegionCount][2] = entity.x + (entity.attrs[3] << 8);
                    triggerRegions[triggerRegionCount][3] = entity.y + (entity.attrs[4] << 8);
                    ++triggerRegionCount;
                } else {
                    entities[entityCount++] = entity;
                }

                if (entity.sprite != null) {
                    // spriteLoadMask gains one bit per sprite index in use; a long shift uses only the
                    // low six bits, so index 64 would collide with 0.
                    spriteLoadMask |= 1L << entity.sprite.kind;
                }
            }

            // Sorting runs once, after every record is in entities.
            sortEntities(0);
        } catch (Exception e) {
        }
    }
	private static int camTrackCount;

	public static void resetEntities () {
		for (int i = 0; i < entityCount; i++) {
			Entity entity = entities[i];
			boolean selfActivate = false;
			// Bit 31 set and bit 30 clear means created at run time and not held by a running
			// script. Such entities are dropped, except type 51 and type 24 with sprite kind 13. i
			// is decremented because removal moves another entity into this slot.
			if ((entity.flags & 0xc0000000) == Integer.MIN_VALUE && entity.kind != 51 && (entity.kind != 24 || entity.sprite.kind != 13)) {
				removeEntity(entity);
				i--;
				continue;
			}
			if (entity instanceof Pickup && entity.kind != 1) {
				selfActivate = false;
				// Type 41 pickups are hidden without getting bit 0x10.
				if (entity.kind != 41) entity.flags |= 0x10;
				entity.setActive(false);
			} else if (entity.kind == 31) {
				selfActivate = true;
			}
			if (selfActivate) {
				setupEntity(entity.kind, entity);
				// A self-activating entity is set up again, has bits 0x20000 and 8 cleared and
				// returns to state 0.
				entity.flags &= ~0x20000;
				entity.flags &= ~8;
				((Actor)entity).setState(0);
				entity.computeBounds();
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
	public static Actor createEntity (int type, int spriteKind, int x, int y) {
		Actor entity = type == 10 || type == 36 ? new Pickup() : new Actor();
		if (type == 10 || type == 36) entity.flags |= 0x10;
		// add to list
		entity.id = entityIdBase + entityCount;
		// There is no bounds check, so entities must have a free slot.
		entities[entityCount++] = entity;
		entity.kind = type;
		if (spriteKind != -1) entity.sprite = GameCanvas.sprites[spriteKind];
		// Bit 31 marks a run-time entity; resetEntities and loadGame remove entities carrying it.
		entity.flags |= 0x80000080;
		entity.x = x;
		entity.y = y;
		if (type != 10) entity.computeBounds();
		entity.updateFacing();
		entity.activate();
		entity.setState(0);
		return entity;
	}

	// copy values of an existing entity into a pickup, new or found by id
	public static Pickup cloneEntity (int sourceId, int id) {
		Entity sourceEntity = (Actor)findEntity(sourceId);
		Pickup entity = null;
		if (id == -1) {
			entity = new Pickup();
			entity.id = entityIdBase + entityCount;
			GameCanvas.entities[entityCount++] = entity;
		} else {
			// An id other than -1 must name an existing Pickup. Otherwise the cast fails, or the
			// copy below hits null.
			entity = (Pickup)GameCanvas.findEntity(id);
		}
		if (sourceEntity != null) {
			entity.kind = sourceEntity.kind;
			entity.baseKind = sourceEntity.kind;
			entity.flags = sourceEntity.flags;
			entity.attrs = new short[sourceEntity.attrs.length];
			entity.target = null;
			System.arraycopy(sourceEntity.attrs, 0, entity.attrs, 0, entity.attrs.length);
		}
		return entity;
	}

	static void setupEntity (int type, Entity entity) {
		entity.sprite = null;
		if (1 == type) {
			if (GameCanvas.flags[213] == 0) {
				((Actor)entity).frames = GameCanvas.frameData[0][2];
				altFrameData[0][2][0]++;
				if (levelId == 4)
					altFrameData[0][24][0]++;
				else if (levelId == 30 || levelId == 24)
					spriteLoadMask |= 0x100000000L;
				altFrameData[0][25][0]++;
				// restore the saved frames when the saved map belongs to this level
				if (mapBytes[1] == levelId) {
					// mapBytes[1] holds the level written by saveGame. The saved frames are
					// restored only for that level.
					System.arraycopy(saveBuffer, 56, GameCanvas.frameData[0][2], 0, GameCanvas.frameData[0][2].length);
				}
				spriteLoadMask |= 0x10000000L;
				altFrameData[1][3][0]++;
				applyEquipmentRemap();
			}
			if (levelId == 18) spriteLoadMask |= 0x10000000000L;
		} else if (58 == type) {
			if (entity.attrs[8] == 2) altFrameData[0][18][0]++;
		}

		if (0 == type) {
			entity.sprite = sprites[entity.attrs[4]];
			if (entity.sprite.kind == 0) altFrameData[0][18][0]++;
		} else if (8 == type) {
			short kind = entity.attrs[12];
			entity.sprite = sprites[kind];
			((Actor)entity).frames = frameData[kind == 0 ? 0 : 1][entity.attrs[10]];
			altFrameData[kind == 0 ? 0 : 1][entity.attrs[10]][0]++;
			if (entity.attrs[8] == 10 || entity.attrs[8] == 11) spriteLoadMask |= 0x2000L;
		} else if (3 == type) {
			((Actor)entity).frames = GameCanvas.frameData[1][3];
			altFrameData[1][3][0]++;
		} else if (2 == type) {
			((Actor)entity).frames = GameCanvas.frameData[0][entity.attrs[4]];
			altFrameData[0][entity.attrs[4]][0]++;
		} else if (10 == type) {
			if (entity.attrs[9] == 4) {
				entity.sprite = sprites[22];
				spriteLoadMask |= 0x200000L;
			}
		} else if (28 == type) {
			if (entity.attrs[4] == 1) {
				entity.sprite = sprites[8];
			} else {
				entity.sprite = sprites[12];
			}
		} else if (22 == type) {
			entity.sprite = sprites[entity.attrs[6]];
		} else if (90 == type) {
			short kind = entity.attrs[4];
			entity.sprite = sprites[kind];
		} else if (48 == type) {
			entity.sprite = sprites[entity.attrs[4]];
		} else if (40 == type) {
			if (entity.attrs[8] == 1) entity.sprite = sprites[8];
		} else if (23 == type) {
			if (entity.attrs[9] != 1 && entity.attrs[9] != 2) entity.sprite = sprites[16];
			else entity.sprite = sprites[30];
		} else if (27 == type) {
			if (entity.attrs[5] == 11) spriteLoadMask |= 0x40000000L;
		} else if (51 == type) {
			spriteLoadMask |= 0x2000L;
		} else if (39 == type) {
			((Actor)entity).frames = GameCanvas.frameData[0][17];
			altFrameData[0][17][0]++;
		} else if (32 == type) {
			if (entity.attrs[8] == 0) {
				spriteLoadMask |= 0x20L;
				spriteLoadMask |= 0x10000000L;
			} else if (entity.attrs[8] == 3) {
				spriteLoadMask |= 0x80000000000L;
				spriteLoadMask |= 0x20L;
			}
		}

		// A negative configData entry means the type has no default sprite; the default applies
		// only when no branch above set one.
		byte spriteIndex = GameCanvas.configData[entity.kind];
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
		// Keeps entityIdBase + entityCount one above the highest id. With ids 0 to 4 and id 2
		// removed, entityCount is 4, so entityIdBase = 4 - 4 + 1 = 1 and the next id is 1 + 4 = 5,
		// never a reused 2.
		entityIdBase = entities[entityCount - 1].id - entityCount
		        + 1;
	}

	public static void buildSaveData () {
		int offset = 0;
		int length = frameData[0][2].length;
		// saveBuffer layout: frames from byte 56, 256 four-byte flags, layerCounters, heldItem1,
		// heldItem2, then two length-prefixed UTF-16 strings. All of it must fit in the 1600
		// bytes.
		System.arraycopy(frameData[0][2], 0, saveBuffer, 56, length);
		offset += length + 56;
		for (int i = 0; i < flags.length; i++) {
			writeInt(saveBuffer, offset, flags[i]);
			offset += 4;
		}
		for (int i = 0; i < layerCounters.length; i++) saveBuffer[offset++] = layerCounters[i];
		writeShort(saveBuffer, offset, (short)heldItem1);
		offset += 2;
		writeShort(saveBuffer, offset, (short)heldItem2);
		offset += 2;
		// Null and empty text are both stored as length 0.
		if (heldItemName1 != null) {
			char[] cString = heldItemName1.toCharArray();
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
		if (heldItemName2 != null) {
			char[] cString = heldItemName2.toCharArray();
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
		// level differs, and a negative type writes the buffers as they are.
		if (type > 0 || type == 0 && mapBytes[1] != (byte)levelId) {
			autosavePending = false;
			buildSaveData();
			mapBytes[offset++] = (byte)chapter;
			mapBytes[offset++] = (byte)levelId;
			mapBytes[offset++] = (byte)(mirrorMode ? 1 : 0);
			mapBytes[offset++] = (byte)(variantOn ? 1 : 0);
			// -1 is stored unless a track is actually playing, so loadGame leaves pendingSound alone.
			if (currentMusicId >= 0 && player != null && player.getState() == Player.STARTED) mapBytes[offset++] = (byte)currentMusicId;
			else mapBytes[offset++] = (byte)-1;
			mapBytes[offset++] = (byte)weatherMode;
			// copy blockFlags
			for (int i = 0; i < blockFlags.length; i++) mapBytes[offset++] = blockFlags[i];
			writeShort(mapBytes, offset, cameraOwner == null ? (short)0 : (short)cameraOwner.id);
			offset += 2;
			writeShort(mapBytes, offset, (short)camMinX);
			offset += 2;
			writeShort(mapBytes, offset, (short)camMaxX);
			offset += 2;
			writeShort(mapBytes, offset, (short)camMinY);
			offset += 2;
			writeShort(mapBytes, offset, (short)camMaxY);
			offset += 2;
			// copy entities
			for (int i = 0; i < entityCount; i++) {
				offset = entities[i].writeState(mapBytes, offset);
			}
		}
		// if doesn't exist, create
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("MM2", true);
			// Record 1 holds saveBuffer and record 2 holds mapBytes. Every failure is swallowed,
			// so a failed save gives no sign.
			if (recordstore.getNumRecords() < 2) {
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
		} catch (Exception e2) {
		} finally {
			try {
				recordstore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void loadGame () {
		int offset = 0;
		// Only a save whose level byte (mapBytes[1]) matches the current level is loaded.
		if (mapBytes[1] != levelId) return;
		stopSound();
		int length = frameData[0][2].length;
		System.arraycopy(saveBuffer, 56, frameData[0][2], 0, length);
		offset += 56 + length;
		// clear the last byte of every collision layer
		for (int i = 0; i < blockLayers.length; i++) {
			for (int i2 = 0; i2 < blockLayers[i].length; i2++) {
				blockLayers[i][i2][blockLayers[i][i2].length - 1] = 0;
			}
		}
		for (int i = 0; i < flags.length; i++) {
			flags[i] = readIntAt(saveBuffer, offset);
			offset += 4;
		}
		for (int i = 0; i < layerCounters.length; i++) layerCounters[i] = saveBuffer[offset++];
		heldItem1 = readShort(saveBuffer, offset);
		offset += 2;
		heldItem2 = readShort(saveBuffer, offset);
		offset += 2;
		focusedIndex = -1;
		lastTarget = -1;
		int textLength = readShort(saveBuffer, offset);
		offset += 2;
		// A length of 0 leaves heldItemName1 unchanged rather than clearing it.
		if (textLength > 0) {
			char[] cString = new char[textLength];
			for (int i = 0; i < cString.length; i++) {
				cString[i] = (char)readShort(saveBuffer, offset);
				offset += 2;
			}
			heldItemName1 = new String(cString);
		}
		textLength = readShort(saveBuffer, offset);
		offset += 2;
		if (textLength > 0) {
			char[] cString = new char[textLength];
			for (int i = 0; i < cString.length; i++) {
				cString[i] = (char)readShort(saveBuffer, offset);
				offset += 2;
			}
			heldItemName2 = new String(cString);
		}
		// Switches to mapBytes. Bytes 0 and 1 (chapter and level) are skipped, and the rest is
		// read in the order saveGame wrote it.
		offset = 2;
		for (int i = 0; i < blockPositions.length; i++) {
			blockFlags[i] &= ~2;
			stopScript(i);
		}
		resetLevel();
		for (int i = 0; i < triggerRegionCount; i++) {
			triggerRegions[i][4] = 0;
		}
		camFocus = heroActor;
		if (mapBytes[offset++] != (byte)(mirrorMode ? 1 : 0)) toggleMirrorMode();
		if (mapBytes[offset++] != (byte)(variantOn ? 1 : 0)) toggleVariant();
		byte savedMusic;
		if ((savedMusic = mapBytes[offset++]) >= 0) {
			pendingSound = savedMusic;
		}
		weatherMode = mapBytes[offset++];
		activeEntities.removeAllElements();
		activeColliders.removeAllElements();
		for (int i = 0; i < blockFlags.length; i++) {
			blockFlags[i] = mapBytes[offset++];
			blockFlags[i] &= ~2;
		}
		// Run-time entities are removed before the saved entity states are read.
		for (int i = 0; i < entityCount; i++) {
			if ((entities[i].flags & 0x80000000) == 0) continue;
			removeEntity(entities[i]);
			i--;
		}
		cameraOwner = (Actor)findEntity(readShort(mapBytes, offset));
		offset += 2;
		camMinX = readShort(mapBytes, offset);
		offset += 2;
		camMaxX = readShort(mapBytes, offset);
		offset += 2;
		camMinY = readShort(mapBytes, offset);
		offset += 2;
		camMaxY = readShort(mapBytes, offset);
		offset += 2;
		for (int i = 0; i < entityCount; i++) {
			offset = entities[i].readState(mapBytes, offset);
		}
		heroActor.reset();
		heroActor.health = flags[206];
		heroActor.energy = flags[207];
		heroActor.receiveEvent(null, 21, 0, 0, 0);
		heroActor.setState(0);
		camSnap = true;
		cameraMode = 0;
		autosavePending = false;
		updateCamera();
		separateWalls();
		updateState();
		redrawTiles = true;
	}

	/**
	 * Little-endian and signed: bytes 0x2C 0x01 read as 300, and 0xFF 0xFF read as -1.
	 */
	public static short readShort (byte[] byteBuffer, int byteOffset) {
		return (short)((0xFF & byteBuffer[byteOffset++]) + ((0xFF & byteBuffer[byteOffset]) << 8));
	}
	public static void writeShort (byte[] byteBuffer, int byteOffset, short shortValue) {
		byteBuffer[byteOffset++] = (byte)shortValue;
		byteBuffer[byteOffset] = (byte)(shortValue >> 8 & 0xFF);
	}
	/**
	 * Low byte first; the top byte supplies the sign.
	 */
	public static int readIntAt (byte[] byteBuffer, int byteOffset) {
		return (0xFF & byteBuffer[byteOffset++]) + ((0xFF & byteBuffer[byteOffset++]) << 8) + ((0xFF & byteBuffer[byteOffset++]) << 16) + ((0xFF & byteBuffer[byteOffset]) << 24);
	}
	public static void writeInt (byte[] byteBuffer, int byteOffset, int int32Value) {
		byteBuffer[byteOffset++] = (byte)int32Value;
		byteBuffer[byteOffset++] = (byte)(int32Value >> 8 & 0xFF);
		byteBuffer[byteOffset++] = (byte)(int32Value >> 16 & 0xFF);
		byteBuffer[byteOffset] = (byte)(int32Value >> 24);
	}

	// splits the script table into scripts and their steps, measuring each step by
	// walking its commands and noting which frames and flags the scripts need
	private static void parseScripts (byte[] scriptTable) {
		int offset = 0;
		// The count is a signed byte, so a table holds at most 127 scripts; a higher byte value
		// makes a negative size and the array allocation throws.
		levelScripts = new byte[(int)scriptTable[offset++]][][];
		scriptIds = new short[levelScripts.length];
		scriptLengths = new short[levelScripts.length];
		for (int i = 0; i < levelScripts.length; i++) {
			int maxTrigger = 0;
			int id = readShort(scriptTable, offset);
			offset += 2;
			scriptIds[i] = (short)id;
			int stepOffset;
			int blockCount = scriptTable[offset++];
			offset += 2;
			levelScripts[i] = new byte[blockCount][];
			for (int i3 = 0; i3 < blockCount; i3++) {
				stepOffset = offset;
				int stepType = scriptTable[offset++];
				offset++; // skip length byte
				int spriteType = -1;
				switch (stepType) {
					case 2: {
						Entity entity;
						if ((entity = findEntity(readShort(scriptTable, offset))) != null && entity.sprite != null) {
							spriteType = entity.sprite.kind;
						}
						offset += 2;
						break;
					}
					case 3:
						spriteType = readShort(scriptTable, offset);
						offset += 2;
						// The shift count is taken modulo 64, so only kinds 0 to 63 map to
						// distinct bits.
						spriteLoadMask |= 1L << spriteType;
						break;
					default:
						break;
				}
				short keyframeCount = readShort(scriptTable, offset);
				offset += 2;
				for (int j = 0; j < keyframeCount; j++) {
					short keyframeTime = readShort(scriptTable, offset);
					offset += 2;
					if (keyframeTime > maxTrigger) maxTrigger = keyframeTime;
					int actionCount = scriptTable[offset++];
					for (int command = 0; command < actionCount; command++) {
						switch (0xFF & scriptTable[offset++]) {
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
								short param = readShort(scriptTable, offset);
								offset += 2;
								if (spriteType == 0) altFrameData[0][param][0]++;
								else if (spriteType == 28) altFrameData[1][param][0]++;
								break;
							}
							case 116: {
								short param2 = readShort(scriptTable, offset);
								offset += 2;
								if (param2 == 4) spriteLoadMask |= 0x800000000000L;
								offset += 2;
								break;
							}
							default:
								break;
						}
					}
				}
				int stepLength = offset - stepOffset;
				levelScripts[i][i3] = new byte[stepLength + 2]; // two extra bytes hold a short written at run time
				System.arraycopy(scriptTable, stepOffset, levelScripts[i][i3], 0, stepLength);
			}
			// Holds the largest trigger value over all commands of this script.
			scriptLengths[i] = (short)maxTrigger;
		}
		blockPositions = new short[levelScripts.length];
		// -1 means not started; runScript sets 0 and stopScript sets -2.
		for (int i3 = 0; i3 < blockPositions.length; i3++) blockPositions[i3] = -1;
		blockFlags = new byte[levelScripts.length];
	}

	static int findScriptIndex (int level) {
		for (int i = 0; i < scriptIds.length; i++)
			if (scriptIds[i] == level) return i;
		return -1;
	}
	static void runScript (int index) {
		// A script does not start while heroActor.health is 0 or less.
		if (heroActor.health <= 0) return;
		byte[][] scriptSteps = levelScripts[index];
		blockPositions[index] = 0;
		blockFlags[index] |= 1;
		skipAllowed = true;
		for (int i = 0; i < scriptSteps.length; i++) {
			byte[] stepBytes = scriptSteps[i];
			byte opcode = stepBytes[0];
			Entity target = null;
			// Offset of the first command. Opcode, length byte and the two-byte command count fill
			// bytes 0 to 3, so it is 4; opcodes 2 and 3 carry a two-byte argument before the
			// count, giving 6. It goes into the two spare bytes at the end of the step.
			int start = 4;
			switch (opcode) {
				case 1:
					cameraMode = 1;
					break;
				case 2:
					target = findEntity(readShort(stepBytes, 2));
					// Bit 30 keeps a run-time entity alive in resetEntities while the script holds
					// it.
					target.flags |= 0x40000000;
					if (target == heroActor) heroActor.receiveEvent(null, 28, 0, 0, 0);
					start += 2;
					break;
				case 3: // spawns an entity of the given sprite kind and stores its id in the step
					short kind = readShort(stepBytes, 2);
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
						writeShort(stepBytes, 2, (short)target.id);
						target.flags |= 0x40002300;
					}
					start += 2;
					break;
				default:
					break;
			}
			// store where the step's commands begin
			writeShort(stepBytes, stepBytes.length - 2, (short)start);
		}
	}

	static void stopScript (int index) {
		// Does nothing for scripts never started (-1) or already stopped (-2).
		if (blockPositions[index] < 0) return;
		byte[][] scriptSteps2 = levelScripts[index];
		blockPositions[index] = -2;
		blockFlags[index] |= 4;
		blockFlags[index] &= ~1;
		for (int i = 0; i < scriptSteps2.length; i++) {
			byte[] stepBytes = scriptSteps2[i];
			byte opcode = stepBytes[0];
			Entity target = null;
			switch (opcode) {
				case 1:
					// Phase 2 is set only when camTrackCount is at most 1.
					if (camTrackCount <= 1) cameraMode = 2;
					break;
				case 2:
					target = findEntity(readShort(stepBytes, 2));
					target.flags &= 0xbfffffff;
					target.receiveEvent(target, 25, 0, 0, 0);
					break;
				case 3:
					short spawnedId = readShort(stepBytes, 2);
					// Blockflag bit 2 suppresses spawning in runScript, and this matches it, so a
					// step that never spawned does not have its id looked up.
					if ((blockFlags[index] & 2) == 0) {
						target = findEntity(spawnedId);
						writeShort(stepBytes, 2, (short)target.sprite.kind);
						target.setEnabled(true);
					}
					break;
				default:
					break;
			}
		}
	}
    private static int            prevKeysDown = 0;
    private static int        keyLockTimer;
    private static int         lockMask;

    // ====================================================================
    // Script system
    // ====================================================================

    private static int runScripts() {
        int activeCount = 0;

        camTrackCount = 0;
        for (int i = 0; i < scriptIds.length; ++i) {
            // A negative position marks a script that is not running.
            if (blockPositions[i] >= 0) {
                // Only running scripts without the loop bit are counted, so the return value is
                // the number of one-shot scripts still in progress.
                if ((blockFlags[i] & 0x02) == 0) {
                    activeCount++;
                }

                int finished = 1;
                byte[][] track = levelScripts[i];
                // time is the tick this call works on; the stored position moves on by one for the
                // next call.
                short time = blockPositions[i]++;

                // traverse timeline in this script
                for (int j = 0; j < track.length; ++j) {
                    int pos;
                    int end;
                    byte[] cmd = track[j];
                    int offset = 0;
                    byte op = cmd[offset];
                    int keyTime = offset;

                    Entity entity = null;

                    switch (op) {
                        case 2:
                        case 3: {
                            int id = readShort(cmd, 2);
                            if ((entity = findEntity(id)) != null) {
                                entity.flags |= 1 << 30;
                                if ((entity.flags & (1 << 16)) == 0) {
                                    // reset runs on every tick this track is processed, not once,
                                    // whenever bit 16 is clear.
                                    entity.reset();
                                }
                            } else {
                                // A track whose entity cannot be found is skipped whole. It never
                                // clears finished, so it cannot keep its script alive.
                                continue;
                            } break;
                        }
                        default: {
                            break;
                        }
                    }
                    // the last two bytes hold the offset of the current keyframe
                    pos = end = cmd.length - 2;

                    // this is where all actions are performed
                    int targetX = 0;
                    int targetY = 0;
                    int endTime = -1;
                    int moved = 0;

                    // The last two bytes of each track hold a cursor: the offset of the keyframe
                    // to start scanning from. Each keyframe is a 2-byte time, a 1-byte action
                    // count, then that many actions, each a 1-byte opcode followed by its
                    // operands.
                    pos = readShort(cmd, pos);
                    while (pos < end) {
                        keyTime = readShort(cmd, pos);
                        if (time < keyTime) {       // keyframe not reached yet
                            finished = 0;

                            // When this keyframe falls on the next tick, its offset is written
                            // back into the track. Later ticks then start scanning here and skip
                            // the keyframes already passed. This changes the track bytes
                            // themselves.
                            if (time + 1 == keyTime) {
                                writeShort(cmd, cmd.length - 2, (short) pos);
                            }
                        }
                        int value;
                        int action;
                        int param;

                        pos += 2;
                        int argCount = cmd[pos++];

                        moved = 0;
                        // Every action must move pos past its full operand bytes even when its
                        // keyTime does not match, or the next opcode is read from the middle of an
                        // operand. Sizes are 4 bytes for 11/12/21/31/41, 1 for 22/42, 4 for
                        // 23/24/43/44, 2 for 32, 4 for 38, 6 for 39, 2 for 101-104, 106, 110-114
                        // and 121, 4 for 116, 124 and 125, and none for the rest.
                        for (int l = 0; l < argCount; ++l) {
                            action = cmd[pos++] & 0xff;
                            switch (action) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    int px = readShort(cmd, pos);
                                    pos += 2;
                                    int py = readShort(cmd, pos);
                                    pos += 2;
                                    // Move actions take effect only from a keyframe at or after
                                    // the current time, and the first such keyframe in the track
                                    // decides the target and end time.
                                    if (keyTime >= time) {
                                        moved = 1;
                                        targetX = px;
                                        targetY = py;
                                        if (action == 12) {
                                            targetX -= 120;
                                            targetY -= 140;
                                        }
                                        endTime = keyTime;
                                    } break;
                                }
                                case 22:
                                case 42: {
                                    param = cmd[pos++] & 0xff;
                                    if (keyTime == time) {
                                        // setState is called only on a real change, so repeating
                                        // the current state does not restart it.
                                        if (param != entity.spriteAnim) {
                                            entity.setState(param);
                                        }
                                        if (entity.sprite == sprites[11]
                                                && (param == 4 || param == 5 || param == 44)) {
                                            startShake(4);
                                            pendingSound = 13;
                                        }
                                    } break;
                                }
                                case 23:
                                case 43: {
                                    value = readIntAt(cmd, pos);
                                    pos += 4;
                                    if (keyTime == time) {
                                        // Bit 0x800000 in the operand stands for bit 3 of
                                        // entity.flags. For example, 0x800001 becomes 0x000009
                                        // before it is applied.
                                        if ((value & 0x800000) != 0) {
                                            value = (value & ~0x800000) | 8;
                                        }
                                        entity.flags |= value;
                                    } break;
                                }
                                case 24:
                                case 44: {
                                    value = readIntAt(cmd, pos);
                                    pos += 4;
                                    if (keyTime == time) {
                                        if ((value & 0x800000) != 0) {
                                            value = (value & ~0x800000) | 8;
                                        }
                                        entity.flags &= ~value;
                                    } break;
                                }
                                case 32:
                                    // The operand is unused but must still be skipped to keep the
                                    // parse aligned.
                                    pos += 2;
                                    break;
                                case 38: {
                                    int subType = readShort(cmd, pos);
                                    pos += 2;
                                    short dataId = readShort(cmd, pos);
                                    pos += 2;
                                    int elapsedTicks;
                                    if (keyTime == time) {
                                        if (subType < 0) {
                                            subType = -subType;
                                        }
                                        switch (subType) {
                                            case 1: {
                                                activeSlot = 6;
                                                setValue(6, 3, 1, dataId);

                                                if (entity == null || entity.kind != 8) {
                                                    setValue(activeSlot, 2, 1, 1082);
                                                } else {
                                                    setValue(activeSlot, 2, 1, entity.attrs[11]);
                                                }
                                                setStage((byte) 6, dataId);
                                                heroActor.receiveEvent(null, 26, 0, 0, 0);
                                                break;
                                            }
                                            case 2: {
                                                setStage((byte) 4, -1);
                                                break;
                                            }
                                            case 3: {
                                                toggleMirrorMode();
                                                break;
                                            }
                                            case 5: {
                                                if (!skippingCutscene) {
                                                    gameState = 14;
                                                    brightness = 255;
                                                    menuCursor = 0;
                                                    stageTimer = 0;
                                                } else if (chapter == 0) {
                                                    // Only in chapter 0 does this record progress for
                                                    // the current level and advance to the next level
                                                    // given by levelOrder.
                                                    saveBuffer[1 + levelId]++;
                                                    gameState = 11;
                                                    chapter++;
                                                    levelId = levelOrder[ chapter ];
                                                } break;
                                            }
                                            case 7: {
                                                activateEntity(dataId);
                                                break;
                                            }
                                            case 8: {
                                                Entity tp;
                                                if ((tp = deactivateEntity(dataId, false)) != null) {
                                                    tp.flags |= (1 << 7);
                                                } break;
                                            }
                                            case 9: {
                                                // checkpoint
                                                speaker = heroActor;
                                                heroActor.linkId = dataId;
                                                heroActor.receiveEvent(heroActor, 1, 0, 0, 0);
                                                break;
                                            }
                                            case 10: {
                                                setStage((byte) 8, 50);
                                                break;
                                            }
                                            case 11: {
                                                // Sound is toggled only when the requested state
                                                // (dataId 1 means on) differs from the current one.
                                                if ((dataId == 1) != variantOn) {
                                                    toggleVariant();
                                                } break;
                                            }
                                            case 14: {
                                                setStage((byte) 18, dataId);
                                                break;
                                            }
                                            case 15: {
                                                setStage((byte) 19, dataId);
                                                break;
                                            }
                                            case 17: {
                                                value = findScriptIndex(dataId);
                                                if (value >= 0) {
                                                    stopScript(value);
                                                } break;
                                            }
                                            case 18: {
                                                stopSound();
                                                if (levelId == 31) {
                                                    gameState = 8;
                                                } else {
                                                    gameState = 22;
                                                    endingCredits = true;
                                                    textScrollY = hudBase * 1000;
                                                }
                                                menuCursor = 0;
                                                pendingSound = 18;
                                                // Returning here ends processing for this tick, so
                                                // later tracks and scripts are not run. The count
                                                // covers only the scripts seen so far.
                                                return activeCount;
                                            }
                                            case 21: {
                                                blackoutTimer = dataId;
                                                break;
                                            }
                                        }

                                    } if (time >= keyTime) {
                                        elapsedTicks = time - keyTime + 1;
                                        if (subType == 4) {
                                            if (time < keyTime + dataId) {
                                                // Fade-in over dataId ticks: n counts from 1, so
                                                // dataId 5 gives 51, 102, 153, 204 and 255.
                                                brightness = 255 * elapsedTicks / dataId;
                                            }
                                        } else if (subType == 12) {
                                            if (time < keyTime + dataId) {
                                                // Fade-out over dataId ticks: dataId 5 gives 204,
                                                // 153, 102, 51 and 0.
                                                brightness = 255 - 255 * elapsedTicks / dataId;
                                            }
                                        } else if (subType == 0) {
                                            // This has no end tick and clamps at 255. dataId must
                                            // be nonzero here and in the two fades above, or the
                                            // division throws ArithmeticException.
                                            brightness = 255 * elapsedTicks / dataId;
                                            if (brightness > 255) {
                                                brightness = 255;
                                            }
                                        }
                                    } break;
                                }
                                case 39: {
                                    short subType = readShort(cmd, pos);
                                    pos += 2;
                                    short dataId = readShort(cmd, pos);
                                    pos += 2;
                                    short secondArg = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        switch (subType) {
                                            case 1: {
                                                activeSlot = 6;
                                                setValue(6, 2, 1, secondArg);
                                                setValue(activeSlot, 3, 1, dataId);
                                                setStage((byte) 6, dataId);
                                                heroActor.receiveEvent(null, 26, 0, 0, 0);
                                                break;
                                            }
                                            case 2: {
                                                if (!skippingCutscene) {
                                                    sunRayFrame = 0;
                                                    sunRayX = dataId;
                                                    sunRayY = secondArg;
                                                } break;
                                            }
                                            case 3: {
                                                Entity tp;
                                                if ((tp = findEntity(dataId)) != null) {
                                                    tp.flags |= secondArg;
                                                }
                                                // register in the message queue if flag 0x10 is set
                                                if (secondArg == 16 && tp != null && (tp.flags & (1 << 16)) != 0) {
                                                    if (!activeColliders.contains(tp)) {
                                                        activeColliders.addElement(tp);
                                                    }
                                                } break;
                                            }
                                            case 4: {
                                                Entity tp;
                                                if ((tp = findEntity(dataId)) != null) {
                                                    tp.flags &= ~secondArg;
                                                } break;
                                            }
                                            case 5: {
                                                Entity tp;
                                                if ((tp = findEntity(dataId)) instanceof Scene) {
                                                    ((Scene) tp).updateState(0);
                                                    ((Scene) tp).updateState(secondArg);
                                                } break;
                                            }
                                            case 6: {
                                                value = dataId;
                                                activeSlot = dataId;
                                                flags[22] = secondArg;
                                                setStage((byte) 11, 0);
                                                break;
                                            }
                                        }
                                    }
                                    if (time >= keyTime) {
                                        if (subType == 16) {
                                            captionTextId = dataId;
                                            int ticksSinceKey = time - keyTime;
                                            if (ticksSinceKey <= 6) {
                                                // Overlay cycle counted in ticks since the key.
                                                // Alpha falls from 255 to 0 over ticks 0 to 6, stays
                                                // 0 until secondArg + 6, then rises back to 255
                                                // over 4 ticks, then is cleared. With secondArg
                                                // 20, ticks 26 to 30 give 0, 63, 127, 191 and 255,
                                                // and tick 31 ends the bonus.
                                                overlayAlpha = 255 - 255 * ticksSinceKey / 6;
                                            } else if (ticksSinceKey < secondArg + 6) {
                                                overlayAlpha = 0;
                                            } else if (ticksSinceKey <= secondArg + 10) {
                                                overlayAlpha = 255 * (ticksSinceKey - (secondArg + 6)) / 4;
                                            } else {
                                                overlayAlpha = 0;
                                                captionTextId = -1;
                                            }
                                        } else if (subType == 7) {
                                            scrollTextId = dataId;
                                            if (keyTime == time) {
                                                // The countdown restarts from 260000 on the key
                                                // tick. It is then reduced on every tick, the key
                                                // tick included, by secondArg times the frame
                                                // time.
                                                textScrollY = 260000;
                                            }
                                            textScrollY -= secondArg * frameTimeMs;
                                        }
                                    } break;
                                }
                                case 101: {
                                    int id = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        activateEntity(id);
                                    } break;
                                }
                                case 102: {
                                    int id = readShort(cmd, pos);
                                    pos += 2;
                                    Entity trash;
                                    if (keyTime == time && (trash = deactivateEntity(id, false)) != null) {
                                        trash.flags |= 1 << 7;
                                    } break;
                                }
                                case 103: {
                                    int soundId = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        pendingSound = soundId;
                                    } break;
                                }
                                case 104: {
                                    int value1 = 0;
                                    // The two operand bytes are skipped unread.
                                    pos += 2;
                                    if (keyTime == time) {
                                        stopSound();
                                    } break;
                                }
                                case 106: {
                                    int frameSet = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        ((Actor) entity).frames = frameData[(entity.sprite.kind == 0 ? 0 : 1)][frameSet];
                                    } break;
                                }
                                case 107: {
                                    if (keyTime == time) {
                                        entity.flags |= (1 << 11);
                                    } break;
                                }
                                case 108: {
                                    if (keyTime == time) {
                                        entity.deactivate(false);
                                        entity.flags |= (1 << 7);
                                    } break;
                                }
                                case 109: {
                                    if (keyTime == time) {
                                        entity.activate();
                                    } break;
                                }
                                case 110: {
                                    short subType = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        entity.receiveEvent(null, 22, 0, 0, subType);
                                    } break;
                                }
                                case 111: {
                                    int mask = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        entity.flags |= mask;
                                        // Setting bit 4 also queues the entity once; clearing it
                                        // in action 112 takes it out of the queue.
                                        if ((mask & (1 << 4)) != 0) {
                                            if (!activeColliders.contains(entity)) {
                                                activeColliders.addElement(entity);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 112: {
                                    int mask = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        entity.flags &= ~mask;
                                        if ((mask & (1 << 4)) != 0) {
                                            activeColliders.removeElement(entity);
                                        }
                                    }
                                    break;
                                }
                                case 113: {
                                    int shiftX = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime < time) {
                                        moved = 1;
                                        targetX = (entity.x >> 8) + shiftX * (keyTime - time + 1);
                                        targetY = entity.y >> 8;
                                        endTime = time;
                                    }
                                    break;
                                }
                                case 114: {
                                    int shiftY = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime < time) {
                                        moved = 1;
                                        targetX = (entity.x >> 8);
                                        targetY = (entity.y >> 8) + shiftY;
                                        // endTime equal to time makes the divisor 1, so the whole
                                        // offset is applied in a single tick.
                                        endTime = time;
                                    }
                                    break;
                                }
                                case 115: {
                                    int tpx,
                                     tpy;
                                    if (keyTime >= time) {
                                        if (op == 1) {
                                            tpx = camX;
                                            tpy = camY;
                                        } else {
                                            tpx = entity.x >> 8;
                                            tpy = entity.y >> 8;
                                        }
                                        moved = 1;
                                        targetX = tpx;
                                        targetY = tpy;
                                        endTime = keyTime;
                                    } break;
                                }
                                case 116: {
                                    int subType = readShort(cmd, pos);
                                    pos += 2;
                                    int stageProgress = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        heroActor.target = (Actor) entity;

                                        switch (subType) {
                                            case 1:
                                                setStage((byte) 12, 0);
                                                break;
                                            case 3:
                                                setStage((byte) 10, 10);
                                                break;
                                            case 4:
                                                setStage((byte) 14, stageProgress);
                                                break;
                                            case 5:
                                                setStage((byte) 15, 0);
                                                break;
                                        }
                                    } break;
                                }
                                case 117: {
                                    if (keyTime == time) {
                                        entity.flags |= (1 << 21);
                                    } break;
                                }
                                case 118: {
                                    if (keyTime == time) {
                                        entity.flags &= ~(1 << 21);
                                    } break;
                                }
                                case 119: {
                                    if (keyTime == time) {
                                        animatedEntities.addElement(entity);
                                    } break;
                                }
                                case 120: {
                                    if (keyTime == time) {
                                        animatedEntities.removeElement(entity);
                                    } break;
                                }
                                case 121: {
                                    short subType = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        Actor mob = (Actor) entity;
                                        if (subType == 5) {
                                            mob.clearMode();
                                        }
                                        mob.updateState(subType);
                                    } break;
                                }
                                case 122: {
                                    if (keyTime == time) {
                                        flags[38] = 1;
                                    } break;
                                }
                                case 123: {
                                    if (keyTime == time) {
                                        flags[38] = 0;
                                    } break;
                                }
                                case 124: {
                                    value = readShort(cmd, pos);
                                    pos += 2;
                                    int duration = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time && !skippingCutscene) {
                                        // An entity with bit 3 set is enqueued under id -1 instead
                                        // of its own id.
                                        enqueue(7, ((entity.flags & (1 << 3)) == 0 ? entity.id : -1), value, 0, 0, duration, 1);
                                    } break;
                                }
                                case 125: {
                                    int dx = readShort(cmd, pos);
                                    pos += 2;
                                    int dy = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime >= time) {
                                        moved = 1;
                                        targetX = (entity.x >> 8) + dx;
                                        targetY = (entity.y >> 8) + dy;
                                        endTime = keyTime;
                                    } break;
                                }
                                // Unlike the other actions this has no time check. It clears
                                // skipAllowed on every tick the scan passes this keyframe.
                                case 126: {
                                    skipAllowed = false;
                                    break;
                                }
                                case 127: {
                                    if (keyTime == time) {
                                        resetEntities();
                                    } break;
                                }
                                case 128: {
                                    if (keyTime == time) {
                                        Scene.flagA = !Scene.flagA;
                                    } break;
                                }
                                case 129: {
                                    if (keyTime == time) {
                                        Scene.flagB = !Scene.flagB;
                                    } break;
                                }

                            } // end switch
                        } // end for(argc)
                        // Only a keyframe that contains a move action ends the scan. Keyframes
                        // with state, flag or event actions alone are applied and the scan carries
                        // on to the next one.
                        if (moved == 0) {
                            continue;
                        }
                        // A move keyframe reached exactly this tick, with more keyframes after it,
                        // keeps the script alive. The cursor also advances if the following
                        // keyframe starts on the next tick.
                        if (time == keyTime && pos < end) {
                            finished = 0;
                            if (time + 1 == readShort(cmd, pos)) {
                                writeShort(cmd, cmd.length - 2, (short) pos);
                            }
                        }
                        break;
                    }

                    if (op == 1) {
                        // camera track
                        camTrackCount++;
                        cameraMode = 1;
                        if (endTime >= 0) {
                            // Linear interpolation that reaches the target exactly at endTime.
                            // With camX 0, target 100 and endTime four ticks ahead, the step is
                            // 100 / 5 = 20 per tick. Truncated remainders are absorbed on the last
                            // tick, where the divisor is 1.
                            int camStepX = (targetX - camX) / (endTime - time + 1);
                            int camStepY = (targetY - camY) / (endTime - time + 1);

                            // A camera step of 240 or more horizontally, or 280 or more
                            // vertically, in one tick is flagged as a jump rather than a scroll.
                            if (camStepX >= 240 || camStepX <= -240
                                    || camStepY >= 280 || camStepY <= -280) {
                                redrawTiles = true;
                            } // end if

                            camX += camStepX;
                            camY += camStepY;
                        } // end if
                    } else if (entity != null && endTime >= 0) {
                        // Entity positions are fixed point with 8 fractional bits, while targets
                        // are in whole units. Target 10 becomes 2560 here, and x >> 8 elsewhere
                        // converts back. The camera is moved in whole units without this shift.
                        int tpx = targetX << 8;
                        int tpy = targetY << 8;
                        entity.x += (tpx - entity.x) / (endTime - time + 1);
                        entity.y += (tpy - entity.y) / (endTime - time + 1);
                        entity.computeBounds();

                    } // end if
                } // end for(j)
                // A script ends once no track has a keyframe still ahead. A script with bit 0x02
                // set in blockFlags is stopped and started again at once, so it loops.
                if (finished != 0) {
                    stopScript(i);
                    if ((blockFlags[i] & 2) != 0) {
                        runScript(i);
                    }
                }
            }
        }

        return activeCount;
    }

    // binary search of the entities sorted by id
    public static Entity findEntity(int id) {
        // Ids of zero or below never match an entity.
        if (id <= 0) {
            return null;
        }

        // The bounds rely on entities being sorted by ascending, distinct, positive id, so an id
        // can sit no higher than index id. The lower bound assumes its index is at least id -
        // entityIdBase - 1. For example, with 10 entities, id 4 and entityIdBase 0, only indices 3
        // to 4 are searched.
        int h = Math.min(entityCount - 1, id);
        int l = Math.max(0, id - entityIdBase - 1);
        int m = h;
        while (l <= h) {
            int midId;
            if ((midId = entities[m].id) > id) {
                h = m;
            } else {
                if (midId >= id) {
                    return entities[m];
                }
                l = m;
            } // if
            // h and l move to m rather than past it, so the loop stops once the midpoint no longer
            // changes. Without this check it would repeat the same index forever.
            int mid = (l + h) / 2;
            if (m == mid) {
                break;
            }
            m = mid;
        }
        return null;
    }

    public static Entity activateEntity(int id) {
        if (id > 0) {
            Entity entity;
            // An entity with bit 31 set is treated as absent here. The id is then looked up as a
            // script, which is started only if it is not already running. The script path always
            // returns null.
            if ((entity = findEntity(id)) != null && (entity.flags & (1 << 31)) == 0) {
                entity.activate();
                return entity;
            } int index;
            if ((index = findScriptIndex(id)) >= 0 && blockPositions[index] < 0) {
                runScript(index);
            }
        } return null;
    }

    public static Entity deactivateEntity(int id, boolean markKilled) {
        if (id > 0) {
            Entity entity;
            if ((entity = findEntity(id)) != null && (entity.flags & (1 << 31)) == 0) {
                entity.deactivate(markKilled);
                return entity;
            } int index;
            if ((index = findScriptIndex(id)) >= 0) {
                // Clearing the loop bit lets a running script end after its current pass instead
                // of starting over.
                blockFlags[index] &= ~2;
            }
        } return null;
    }


    // ====================================================================
    // Input handling
    // ====================================================================

    protected final void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        // While the lock timer runs, presses of locked keys are dropped entirely, leaving no trace
        // in any key mask or timing slot.
        if (keyLockTimer > 0 && (lockMask & mask) != 0) {
            return;
        }
        keysDown |= mask;
        keyPending     &= ~mask;
        // index of the highest set bit of mask
        int bitIndex;
        int threshold;
        // This finds the index of the highest set bit of mask by binary search. For mask 0x20:
        // below 65536, so bitIndex 0 and threshold 256. Then 32 < 256 gives threshold 16, 32 >= 16
        // gives bitIndex 4 and threshold 64, 32 < 64 gives threshold 32, and 32 >= 32 gives bitIndex 5.
        // A zero or negative mask ends in slot 0. With several bits set, only the highest one is
        // recorded.
        if (mask >= 65536) {
            bitIndex = 16;
            threshold = 16777216;
        } else {
            bitIndex = 0;
            threshold = 256;
        }
        if (mask >= threshold) {
            bitIndex += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }
        if (mask >= threshold) {
            bitIndex += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }
        if (mask >= threshold) {
            bitIndex += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }
        if (mask >= threshold) {
            bitIndex++;
        }
        // This stores the time between the last two presses of the same key, in animFrame units.
        keyDuration[bitIndex] = animFrame - keyDownTime[bitIndex];
        keyDownTime[bitIndex] = animFrame;
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        if (keyLockTimer > 0 && (lockMask & mask) != 0) {
            return;
        }
        // Keys outside prevKeysDown are not released at once. They are only marked in
        // keyReleasedMask and stay in keysDown for now.
        if ((mask & prevKeysDown) == 0) {
            keyReleasedMask |= mask;
            return;
        }
        keysDown &= ~mask;
    }

    public static void setKeyLock(int keys, int delay) {
        lockMask = keys;
        keyLockTimer = delay;
        // Locked keys are cleared from every input mask, so a key held when the lock starts does
        // not stay down or pending through it.
        int clr = lockMask;
        keysDown           &= ~clr;
        prevKeysDown &= ~clr;
        keysNewlyPressed  &= ~clr;
        keysNewlyReleased &= ~clr;
        keyPending       &= ~clr;
        keyReleasedMask   &= ~clr;
    }

    public static boolean isKeyDown(int k) {
        return (keysDown & k) != 0;
    }
    public static boolean isKeyTapped(int k) {
        return (keysNewlyPressed & k) != 0;
    }
    public static boolean isKeyPressedOrTapped(int k) {
        return ((keysDown | keysNewlyPressed) & k) != 0;
    }
    public static boolean isConfirmReleased(int k) {
        return (keysNewlyReleased & 0x4020) != 0;
    }

	// onscreen positioning
	private static boolean statusFlag;
	private static byte sounds[][];
	private static int fontFrame;
	private static int prevFontFrame;

	public static boolean hasKeysDown() {
		if ( keysDown != 0 ) return true;
		return false;
	}

	private static void resetInput() {
		keysNewlyPressed = keysNewlyReleased = keysDown = keyReleasedMask = prevKeysDown = 0;
	}

	// maps a key code to its input bit
	private static int keyMask( int rawKeyCode ) {
		// Digits take bits 0..9, directions 10..13, fire 14, codes -6 and -7 bits 15 and 16, '*'
		// 18, '#' 19, and 23 or 24 share bit 21; unknown codes give 0 and are ignored.
		switch ( rawKeyCode ) {
        case -7:
            return 1 << 16;

        case -6:
            return 1 << 15;

        case -5: // fire
            return 1 << 14;

        case -4: // RIGHT
            return 1 << 13;

        case -3: // LEFT
            return 1 << 12;

        case -2: // DOWN
            return 1 << 11;

        case -1: // UP
            return 1 << 10;

        case 23:
        case 24:
            return 1 << 21;

        case KEY_POUND:
            return 1 << 19;

        case KEY_STAR:
            return 1 << 18;

        // real keys
        case KEY_NUM0:
            return 1 << 0;

        case KEY_NUM1:
            return 1 << 1;

        case KEY_NUM2:
            return 1 << 2;

        case KEY_NUM3:
            return 1 << 3;

        case KEY_NUM4:
            return 1 << 4;

        case KEY_NUM5:
            return 1 << 5;

        case KEY_NUM6:
            return 1 << 6;

        case KEY_NUM7:
            return 1 << 7;

        case KEY_NUM8:
            return 1 << 8;

        case KEY_NUM9:
            return 1 << 9;

        default:
            return 0;
        }
	}

	public static int randomRange( int min, int max ) {
		if ( max == min ) return min;
		if ( max < min ) {
			int tmp = min;
			min = max;
			max = tmp;
		}
		int r;
		if ( ( r = random.nextInt() ) < 0 ) r = -r;
		// Inclusive of both ends; randomRange(3, 1) is swapped to 1..3 and returns r % 3 + 1.
		return r % ( max - min + 1 ) + min;
	}

	/**
	 * Resource layout: an unsigned byte count, then per sound an int length and that many bytes; a
	 * length of 0 or less leaves that slot null. Any failure is ignored and can leave the table
	 * null or partly filled.
	 */
	private static void loadSounds() {
		try {
			sounds = null;
			player = null;
			DataInputStream is = new DataInputStream( openResource( "/sound" ) );
			int count = is.readUnsignedByte();
			sounds = new byte[ count ][];
			for ( int id = 0; id < count; id++ ) {
				int len;
				if ( ( len = is.readInt() ) > 0 ) {
					byte[] data = new byte[ len ];
					is.readFully( data );
					sounds[ id ] = data;
				}
			}
			is.close();
			currentMusicId = -1;
		}
		catch ( Exception e ) {
		}
	}

	public static void setSoundId( int id ) {
		pendingSound = id;
	}

	static public synchronized void playSound( int id ) {
		// While skippingCutscene is set only id 18 may play.
		if ( audioEnabled && id >= 0 && ( !skippingCutscene || id == 18 ) ) {
			try {
				// An id past the table, or a table left null by a failed load, throws and is
				// swallowed, so nothing plays.
				if ( sounds[ id ] == null ) return;
				if ( currentMusicId >= 0 && player != null && player.getState() == Player.STARTED ) {
					// A playing sound is only interrupted by a higher id; equal or lower ids are
					// dropped.
					if ( currentMusicId >= id ) return;
					stopSound();
				}
				// if we're forced to interrupt the current sound do it here!
				if ( player != null ) {
					try {
						if ( player.getState() == Player.STARTED ) {
							try {
								player.stop();
							}
							catch ( Exception e ) {
							}
						}
						if ( player.getState() != Player.CLOSED ) {
							player.deallocate();
						}
					}
					catch ( Exception e ) {
					}
					finally {
						// Closing runs even if stop or deallocate threw, so the old player is not
						// left open before a new one is made.
						player.close();
					}
					player = null;
				}

				// create it
				InputStream is = new ByteArrayInputStream( sounds[ id ] );
				// The leading bytes pick the content type: one four-byte header means WAV, one
				// five-byte header AMR, anything else is treated as MIDI.
				if ( sounds[ id ][ 0 ] == 82 && sounds[ id ][ 1 ] == 73 && sounds[ id ][ 2 ] == 70 && sounds[ id ][ 3 ] == 70 )
					player = Manager.createPlayer( is, "audio/x-wav" );
				else if ( sounds[ id ][ 0 ] == 35 && sounds[ id ][ 1 ] == 33 && sounds[ id ][ 2 ] == 65 && sounds[ id ][ 3 ] == 77 && sounds[ id ][ 4 ] == 82 )
					player = Manager.createPlayer( is, "audio/amr" );

				// MIDIS
				else
					player = Manager.createPlayer( is, "audio/midi" );
				// Only this sound in level 4 gets the listener, which restarts it at end of media
				// so it loops.
				if ( id == 21 && levelId == 4 ) player.addPlayerListener( instance );
				is.close();
				player.realize();
				player.start();
				// Recorded after start so the priority check above sees what is playing.
				currentMusicId = id;
			}
			catch ( Exception e ) {
			}
		}
	}

	static public void stopSound() {
		try {
			if ( currentMusicId >= 0 && player != null && player.getState() == Player.STARTED ) {
				// Cleared before stopping so the id reads as idle even if stopping throws.
				currentMusicId = -1;

				try {
					player.stop();
				}
				catch ( Exception e ) {
				}

				if ( player.getState() != Player.CLOSED ) {
					player.deallocate();
				}
				player.close();
				player = null;
			}
			// Reset even when nothing was playing, so the next playSound never defers to a stale
			// id.
			currentMusicId = -1;
		}
		catch ( Exception ignored ) {
		}
	}

	public final void playerUpdate( Player player, String eventName, Object eventData ) {
		try {
			if ( eventName == PlayerListener.END_OF_MEDIA && levelId == 4 && audioEnabled )
				player.start();
		}
		catch ( Exception e ) {
		}
	}

	static int drawText( Graphics g, String s, int x, int y, int anchor, int font, int color ) {
		if ( s == null ) return x;
		if ( showHighlight ) {
			drawSystemText( g, s, x, y, anchor );
			return x;
		}
		return drawTextRange( g, s, x, y, anchor, font, color, 0, s.length() );
	}

	// draws with the device font, mapping the game's anchors to Graphics anchors
	private static void drawSystemText( Graphics g, String s, int x, int y, int anchor ) {
		// Game anchors become top-aligned Graphics anchors (17 centre, 20 left, 24 right) with y
		// raised half a line, so text is centred on y; other values pass through unshifted.
		switch ( anchor ) {
		case 1:
			anchor = 17;
			y -= lineHeight >> 1;
			break;
		case 2:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		case 3:
			anchor = 17;
			y -= lineHeight >> 1;
			break;
		case 4:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		case 6:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		case 8:
			anchor = 24;
			y -= lineHeight >> 1;
			break;
		case 10:
			anchor = 24;
			y -= lineHeight >> 1;
			break;
		case 18:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		default:
			break;
		}
		g.setFont( smallFont );
		if ( textColor != 0 ) {
			g.setColor( 0 );
			// A non-black colour gets a black copy one pixel down and right as a shadow.
			g.drawString( s, x + 1, y + 1, anchor );
		}
		g.setColor( textColor );
		g.drawString( s, x, y, anchor );
		g.drawString( s, x, y, anchor );
	}

	// '`' starts a new line, "\Cn" switches the font colour ("\CR" restores the previous one),
	// "\Nn" prints the digit held in digitValues[n]
	private static int drawTextRange( Graphics g, String s, int x, int y, int anchor, int font, int color, int start, int end ) {
		if ( showHighlight ) {
			drawSystemText( g, s.substring( start, end ), x, y, anchor );
			return x;
		}
		// Font 1 has only colour frames 0 and 1.
		if ( font == 1 && color > 1 ) color = 1;
		if ( s != null && color >= 0 ) {
			try {
				if ( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 ) {
					int width = measureText( s, start, end, font );
					// Centring rounds the width up: width 7 moves x left by 4.
					if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= ( width + 1 ) >> 1;
					else x -= width;
				}
				if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= fontSizes[ font ];
				int lineX = x;
				fontSprites[ font ].setVariant( color );
				fontFrame = color;
				for ( int i = start; i < end; i++ ) {
					char c;
					if ( ( c = s.charAt( i ) ) == '`' ) {
						x = lineX;
						y += fontSizes[ font ] + 2;
					}
					else {
						// An escape uses the next two characters; one at the end of s throws,
						// which is caught and ends drawing at the x reached.
						if ( c == '\\' ) {
							i++;
							char code = s.charAt( i );
							i++;
							char arg = s.charAt( i );
							if ( code == 'C' || code == 'c' ) {
								int next;
								if ( arg != 'R' && arg != 'r' ) next = arg - 48;
								else next = prevFontFrame;
								prevFontFrame = fontFrame;
								fontFrame = next;
								fontSprites[ font ].setVariant( fontFrame );
								continue;
							}
							if ( code == 'N' || code == 'n' ) {
								// A digitValues entry outside 0..9 selects a non-digit glyph.
								c = (char) ( digitValues[ arg - 48 ] + 48 );
							}
						}
						if ( c != ' ' && c != '_' ) {
							if ( c >= '!' && c < '\u007f' ) {
								fontSprites[ font ].drawFrame( g, c - 33, x, y, 0 );
							}
							else {
								int extraIndex;
								if ( ( extraIndex = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642".indexOf( c ) ) >= 0 ) {
									// Listed extra characters follow the 94 ASCII frames, so the
									// first one is frame 94. Unlisted characters draw nothing but
									// still advance 4 pixels.
									fontSprites[ font ].drawFrame( g, extraIndex + 126 - 33 + 1, x, y, 0 );
								}
							}
						}
						x += charWidth( c, font );
					}
				}
			}
			catch ( Exception exception ) {
				exception.printStackTrace();
			}
			return x;
		}
		return x;
	}

	private static int drawNumber( Graphics g, int numValue, int drawX, int drawY, int anchorFlags, int fontId, int colorFrame ) {
		// A negative colour frame draws nothing and returns x unchanged.
		if ( colorFrame < 0 ) return drawX;
		int digitCount = 0, absValue = numValue;
		if ( numValue < 0 ) absValue = -numValue;
		do {
			// Digits are stored least significant first and drawn in reverse; 305 is stored as
			// '5','0','3'.
			charBuffer[ digitCount++ ] = (char) ( '0' + absValue % 10 );
		}
		while ( ( absValue /= 10 ) > 0 );
		int textWidth = 0;
		try {
			if ( ( anchorFlags & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 ) {
				if ( numValue < 0 ) textWidth += charWidth( '-', fontId );
				for ( int j2 = 0; j2 < digitCount; j2++ ) {
					textWidth += charWidth( charBuffer[ j2 ], fontId );
				}
				if ( ( anchorFlags & Graphics.HCENTER ) != 0 ) drawX -= ( textWidth + 1 ) >> 1;
				else drawX -= textWidth;
			}
			if ( ( anchorFlags & Graphics.BOTTOM ) != 0 ) drawY -= fontSizes[ fontId ];
			Sprite sprite = fontSprites[ fontId ];
			sprite.setVariant( colorFrame );
			if ( numValue < 0 ) {
				// Frame 12 is the '-' glyph, since frames start at '!'.
				sprite.drawFrame( g, 12, drawX, drawY, 0 );
				drawX += charWidth( '-', fontId );
			}
			for ( int k2 = digitCount - 1; k2 >= 0; k2-- ) {
				sprite.drawFrame( g, charBuffer[ k2 ] - 33, drawX, drawY, 0 );
				drawX += charWidth( charBuffer[ k2 ], fontId );
			}

		}
		catch ( Exception exception ) {
			exception.printStackTrace();
		}
		return drawX;
	}

	private static int measureText( String s, int startIndex, int endIndex, int fontId ) {
		int textWidth = 0;
		for ( int charIndex = startIndex; charIndex < endIndex; charIndex++ ) {
			char c;
			// Of the escapes only "\N" adds width, that of the digit it draws.
			if ( ( c = s.charAt( charIndex ) ) == '\\' ) {
				if ( s.charAt( charIndex + 1 ) == 'N' || s.charAt( charIndex + 1 ) == 'n' ) textWidth += charWidth( digitValues[ s.charAt( charIndex + 2 ) - 48 ] + 48, fontId );
				charIndex += 2;
			}
			else textWidth += charWidth( c, fontId );
		}
		return textWidth;
	}

	private static int charWidth( int charCode, int fontId ) {
		if ( charCode == 32 || charCode == '_' ) return 4;
		if ( charCode >= 33 && charCode < 127 ) return fontSprites[ fontId ].charAdvance( charCode - 33 ) + charSpacing;
		int extraIndex;
		if ( ( extraIndex = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642".indexOf( charCode ) ) >= 0 ) return fontSprites[ fontId ].charAdvance( extraIndex + 126 - 33 + 1 ) + charSpacing;
		else return 4;
	}

	private static String[] splitString( String s, int sepChar ) {
		int count = 0;
		int length = s.length();
		// The first pass counts separators plus one, so "A`B" makes 2 pieces; an empty string
		// makes an empty array.
		for ( int j = 0; j < length; j++ ) {
			j = s.indexOf( sepChar, j );
			count++;
			if ( j == -1 ) break;
		}
		String as[] = new String[ count ];
		int pieceStart = 0, sepPos = 0, pieceCount = 0;
		while ( sepPos < length ) {
			// No separator at or after l means the rest of the string is the last piece.
			if ( ( sepPos = s.indexOf( sepChar, sepPos ) ) < pieceStart )
				sepPos = length;

			as[ pieceCount++ ] = s.substring( pieceStart, sepPos );
			pieceStart = ++sepPos;
		}
		return as;
	}

	// fills lineBounds with start/end index pairs of each line; empty paragraphs get -2, -2
	private static void layoutText( String s, int maxWidth, int fontId ) {
		// The cache compares references, so passing the same String object again skips layout even
		// if width or font changed.
		if ( currentText != s && s != null ) {
			currentText = s;
			String upperText = s.toUpperCase();

			// The system-font widths do not depend on case, so its pieces keep the case of s.
			String[] lines = splitString( showHighlight ? s : upperText, '`' );
			int curChar = 0;
			int lineStart;
			int lineWidth;
			int boundIndex = 0;

			if ( showHighlight ) {
				StringBuffer restoredLine = new StringBuffer();
				for ( int i3 = 0; i3 < lines.length; i3++ ) {
					if ( lines[ i3 ].length() == 0 ) {
						lineBounds[ boundIndex ] = -2;
						lineBounds[ boundIndex + 1 ] = -2;
						boundIndex += 2;
					}
					else {
						int mWidth = maxWidth;
						String rem = lines[ i3 ];
						Vector<String> brokenWordsDynamic = new Vector<String>();
						int pos = 0;
						for ( int charPos = 0; charPos <= rem.length(); charPos++ ) {
							char nextChar = '\n';
							if ( charPos < rem.length() ) nextChar = rem.charAt( charPos );

							if ( nextChar == '\n' || nextChar == '$' ) {
								brokenWordsDynamic.addElement( rem.substring( pos, charPos ) );
								pos = charPos + 1;
							}
							else {
								// Widths above 200 are clamped to 140; a negative width never
								// wraps, so only '\n' and '$' break the paragraph.
								if ( mWidth > 200 ) mWidth = 140;
								if ( mWidth > 0 ) {

									String testSeg = rem.substring( pos, charPos );
									int testSegLen = ( testSeg == null || testSeg.equals( "" ) ? 0 : charWidth * testSeg.length() );

									if ( testSegLen > mWidth ) {
										String seg;
										// A break pulls one of the four listed punctuation marks
										// onto the line it closes so no line starts with it.
										if ( charPos != rem.length() && ( ( seg = rem.substring( charPos, charPos + 1 ) ).equals( "\u3002" ) || seg.equals( "\uff0c" ) || seg.equals( "\uff01" ) || seg.equals( "\uff1f" ) ) ) charPos++;

										brokenWordsDynamic.addElement( rem.substring( pos, charPos ) );
										pos = charPos;
									}
									else if ( charPos == rem.length() ) {
										brokenWordsDynamic.addElement( rem.substring( pos, charPos ) );
										pos = charPos;
									}
								}
							}
						}

						String[] lineBrokenWords = new String[ brokenWordsDynamic.size() ];
						brokenWordsDynamic.copyInto( lineBrokenWords );

						pos = restoredLine.length();

						for ( int i14 = 0; i14 < lineBrokenWords.length; i14++ ) {
							lineBounds[ boundIndex ] = pos;
							lineBounds[ boundIndex + 1 ] = pos + lineBrokenWords[ i14 ].length();
							pos = lineBounds[ boundIndex + 1 ];

							restoredLine.append( lineBrokenWords[ i14 ] );
							boundIndex += 2;
						}

						// In this mode the bounds index into nextMessage, the joined pieces of all
						// paragraphs, not into s; callers must draw from nextMessage.
						nextMessage = restoredLine.toString();
					} // para loop
				} // lines length loop
				lineCount = boundIndex;
			}
			else {
				for ( int j4 = 0; j4 < lines.length; j4++ ) {
					if ( lines[ j4 ].length() == 0 ) {
						lineBounds[ boundIndex ] = -2;
						lineBounds[ boundIndex + 1 ] = -2;
						boundIndex += 2;
					}
					else {
						String[] curSpaces = splitString( lines[ j4 ], ' ' );
						lineStart = 0;

						if ( lines[ j4 ].charAt( 0 ) == ' ' ) lineStart = -1;

						lineWidth = 0;
						int charNbr = 0;
						for ( int curCharBoundUp = 0; curCharBoundUp < curSpaces.length; curCharBoundUp++ ) {
							charNbr += curSpaces[ curCharBoundUp ].length();
							lineWidth += charWidth( 32, fontId ) + measureText( curSpaces[ curCharBoundUp ], 0, curSpaces[ curCharBoundUp ].length(), fontId );
							if ( curCharBoundUp < curSpaces.length - 1 ) {
								int lengthSoFar = lineWidth + charWidth( 32, fontId ) + measureText( curSpaces[ curCharBoundUp + 1 ], 0, curSpaces[ curCharBoundUp + 1 ].length(), fontId );
								if ( lengthSoFar > maxWidth ) {
									lineWidth = 0;
									// Bounds index into s: curChar counts characters of earlier
									// paragraphs and j4 adds one for each '`' that splitString
									// removed.
									lineBounds[ boundIndex ] = curChar + j4 + lineStart;
									lineBounds[ boundIndex + 1 ] = curChar + j4 + charNbr + curCharBoundUp;

									lineStart = charNbr + curCharBoundUp + 1;
									boundIndex += 2;
								}
							}
							else {
								// A trailing space is counted into the last line's end bound.
								if ( lines[ j4 ].length() > 1 && lines[ j4 ].charAt( lines[ j4 ].length() - 1 ) == ' ' ) {
									charNbr = charNbr + 1;
								}
								lineBounds[ boundIndex ] = curChar + j4 + lineStart;
								lineBounds[ boundIndex + 1 ] = curChar + j4 + charNbr + curCharBoundUp;

								boundIndex += 2;
							}
						} // cur spaces loop

						curChar += lines[ j4 ].length();
					} // end if (lines[j4].length() != 0)
				} // end lines length loop
			}
			lineCount = boundIndex;
		}
	}

	public static String getString( int stringId ) {
		if ( stringId >= 1000 ) {
			int extraIndex;
			// Ids from 1000 read the second table; out-of-range or negative ids give null.
			if ( ( extraIndex = stringId - 1000 ) < extraStrings.length )
				return extraStrings[ extraIndex ];
		}
		else if ( stringId >= 0 && stringId < stringTable.length ) return stringTable[ stringId ];
		return null;
	}

	/**
	 * Unlike getString, ids are not range-checked; an out-of-range id throws.
	 */
	public static void setString( int stringId, String text ) {
		if ( stringId >= 1000 )
			extraStrings[ stringId - 1000 ] = text;
		else
			stringTable[ stringId ] = text;
	}

	// returns 1 once the last page of the text box has been passed
	private static int updateTextBox( int textRecord, int textEntry, int stringId ) {
		layoutText( getString( stringId ), getValue( textRecord, 3, 7 ), getValue( textRecord, 3, 5 ) );
		setValue( textRecord, 3, 1, stringId );
		if ( isKeyTapped( 32116 ) ) {
			short linesPerPage = getValue( textRecord, 3, 9 );
			short firstLine;
			// Shifting binds looser than addition, so this is (firstLine + linesPerPage) * 2,
			// compared with lineCount, which counts two bounds per line; firstLine 4 and 3 lines
			// per page give 14, the last page when the text has 7 lines.
			if ( ( firstLine = getValue( textRecord, 3, 8 ) ) + linesPerPage << 1 >= lineCount ) {
				setValue( textRecord, 3, 8, 0 );
				setKeyLock( 16416, 4 );
				return 1;
			}
			drawRecords[ computeOffset( textRecord, 3, 8 ) ] += linesPerPage;
			setKeyLock( 32116, 2 );
		}
		return 0;
	}

	private static boolean drawWrappedText( Graphics g, String s, int x, int y, int anchor, int font, int color, int width, int firstLine, int lines ) {
		if ( s == null ) return true;
		layoutText( s, width, font );
		if ( showHighlight ) {
			s = nextMessage;
		}
		if ( lineCount <= 0 ) return true;
		if ( ( anchor & Graphics.VCENTER ) != 0 ) {
			// lineCount holds two bounds per line, so dividing by 2 gives lines; the second
			// halving centres the block on y.
			y -= ( fontSizes[ font ] + lineGap ) * lineCount / 2 / 2;
		}
		else if ( ( anchor & Graphics.BOTTOM ) != 0 ) {
			y -= ( fontSizes[ font ] + lineGap ) * lineCount / 2;
		}
		// Parsed as (firstLine + lines - 1) << 1, the bounds index of the last line on the page,
		// clamped to the final stored bound.
		int last = Math.min( firstLine + lines - 1 << 1, lineCount - 1 );
		int textEnd = lineBounds[ lineCount - 1 ];
		fontFrame = color;
		int boundPos = firstLine << 1;
		while ( boundPos <= last ) {
			// The line ending at the text's final bound is drawn and returns false; true means the
			// page ended before it, or there was nothing to draw.
			if ( lineBounds[ boundPos + 1 ] != textEnd ) {
				if ( drawTextRange( g, s, x, y, anchor, font, fontFrame, lineBounds[ boundPos ], lineBounds[ boundPos + 1 ] ) != -1 ) {
					y += fontSizes[ font ] + lineGap;
				}
				boundPos += 2;
				continue;
			}
			if ( showHighlight ) {
				drawTextRange( g, s, x, y, anchor, font, fontFrame, lineBounds[ boundPos ], lineBounds[ boundPos + 1 ] );
			}
			else {
				drawTextRange( g, s, x, y, anchor, font, fontFrame, lineBounds[ boundPos ], lineBounds[ boundPos + 1 ] );
			}
			return false;
		}
		return true;
	}

	// renders one line at a time into a wrapping back buffer of 21 pixel rows
	private static boolean drawScrollingText( Graphics g, String s, int y, int x, int anchor, int font, int bottom ) {
		// The back buffer height is rounded up past hudBase to whole 21-pixel rows; hudBase
		// 247 gives 252.
		int bufferHeight = ( hudBase / 21 + 1 ) * 21;
		// Width -1 puts every word on its own line in the proportional layout, and breaks only at
		// '\n' or '$' in the fixed-width one.
		layoutText( s, -1, 0 );
		if ( showHighlight ) {
			s = nextMessage.toUpperCase();
		}
		int line;
		// Index of the line that has scrolled up to hudLimit, doubled for lineBounds; true means
		// every line has been passed.
		if ( ( line = ( hudLimit - y ) / 21 << 1 ) >= lineCount ) {
			return true;
		}
		// Each line owns one 21-pixel slot of the ring buffer, reused every bufferHeight pixels.
		int rowY = line / 2 * 21 % bufferHeight;
		backGraphics[ 0 ].setColor( 0 );
		backGraphics[ 0 ].fillRect( 0, rowY, 240, 21 );
		try {
			drawTextRange( backGraphics[ 0 ], s, 120, rowY + 2, 17, 0, 0, lineBounds[ line ], lineBounds[ line + 1 ] );
		}
		catch ( Exception e ) {
			// A drawing failure is reported as finished scrolling.
			return true;
		}
		int offset = ( y - 28 ) % bufferHeight;
		g.drawImage( backImages[ 0 ], 0, offset + 28, 20 );
		// A second copy below the first covers the screen past the wrap point.
		if ( offset + bufferHeight < bottom ) {
			g.drawImage( backImages[ 0 ], 0, offset + 28 + bufferHeight, 20 );
		}
		return false;
	}

	public static int addLogLine( String s ) {
		int i;
		for ( i = 0; i < logLines.length; i++ ) {
			if ( logLines[ i ] == null ) {
				logLines[ i ] = s.toUpperCase();
				break;
			}
		}
		// Returns the slot used, or logLines.length when every slot is full and the line is
		// dropped.
		return i;
	}

	// sine (or cosine) of an angle in degrees, read from a 0..90 degree table
	public static int sinCos( int angle, boolean sine ) {
		int sign = 1;
		// Angles of exactly +-360 pass untouched; -360 becomes 0 below.
		if ( angle > 360 || angle < -360 ) angle %= 360;
		if ( angle < 0 ) angle += 360;
		if ( sine ) {
			if ( angle > 180 ) {
				angle -= 180;
				sign = -1;
			}
			if ( angle > 90 ) angle = 180 - angle;
			// The table covers 0..90 only: sine of 200 folds to 20 with sign -1.
			return sineTable[ angle ] * sign;
		}
		if ( angle > 180 ) angle = 360 - angle;
		if ( angle > 90 ) {
			angle = 180 - angle;
			sign = -1;
		}
		// Cosine reads the table at 90 minus the folded angle: 300 folds to 60 and reads entry 30;
		// 120 folds to 60 with sign -1.
		return sineTable[ 90 - angle ] * sign;
	}
    public static int currentState;
    private static byte[] compressedData;
    private static int inputEnd;
    private static long rcRange;
    private static long rcCode;
    private static byte[] decodedData;

    // Returns the angle in degrees (0..359) of the vector (dx, dy), using a fixed-point tangent table.
    static int computeAngle(int dx, int dy) {
        boolean negX = false;
        boolean negY = false;
        if (dx < 0) {
            dx = 0 - dx;
            negX = true;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negY = true;
        }
        // (0,0) lands here and returns 90.
        if (dx == 0) {
            return negY ? 270 : 90;
        } else if (dy == 0) {
            return negX ? 180 : 0;
        } else {
            // ratio is dy/dx in 16.16 fixed point, so dx 4 and dy 2 give 32768. A dy of 32768 or
            // more overflows the shift. The loop reads tanTable[1..89], so that table must be filled
            // first.
            int ratio = (dy << 16) / dx;
            int angle = 1;
            while (angle < 90 && ratio >= tanTable[angle]) {
                angle++;
            }
            // Folds the first-quadrant angle back out by the original signs.
            if (!negX) {
                return !negY ? angle : 360 - angle;
            } else {
                return !negY ? 180 - angle : angle + 180;
            }
        }
    }

    private static void drawRain(Graphics g, int color) {
        Random rnd = new Random();

        // nextInt()%100 lies in -99..99, so drops start within ±237 px of camX and ±277 px of
        // camY. The drift and size flags are -1, 0 or 1.
        if (!dropsInited) {
            for (int i = 0; i < 120; i++) {
                particleX[i] = rnd.nextInt() % 100 * 240 / 100 + camX;
                particleY[i] = rnd.nextInt() % 100 * 280 / 100 + camY;
                dropDrift[i] = rnd.nextInt() % 2;
                dropKind[i] = (byte) (rnd.nextInt() % 2);
            }
            particlesInited = false;
            dropsInited = true;
        }
        g.setColor(color);
        // The wind in windSpeed steps one unit toward zero every third frame, then holds at
        // zero for about 51..109 frames before a new value in -7..7 is picked.
        if (stageId == 0) {
            if (windTimer > 1) {
                windTimer--;
            } else if (windSpeed != 0) {
                windSpeed -= windSpeed > 0 ? 1 : -1;
                windTimer = 3;
                if (windSpeed == 0) {
                    windTimer = 80 + rnd.nextInt() % 30;
                }
            } else {
                windTimer = 80 + rnd.nextInt() % 30;
                windSpeed = randomRange(-7, 7);
            }
        }
        for (int i = 0; i < 120; i++) {
            if (stageId == 0) {
                particleX[i] += dropDrift[i] + windSpeed;
                particleY[i]++;
                if (dropKind[i] == 0) {
                    particleY[i]++;
                }
                // Wraps drops into the 240x280 window at the camera. The +240/+280 keeps the
                // remainder non-negative while one step stays under the window size.
                particleX[i] = (particleX[i] - camX + 240) % 240 + camX;
                particleY[i] = (particleY[i] - camY + 280) % 280 + camY;
            }
            // Zero-flag drops fall two pixels and draw as 2x2 squares; the others fall one pixel
            // and draw as single points.
            if (dropKind[i] != 0) {
                g.drawLine(particleX[i] - camX, particleY[i] - camY, particleX[i] - camX, particleY[i] - camY);
            } else {
                g.drawRect(particleX[i] - camX, particleY[i] - camY, 1, 1);
            }
        }
    }

    private static void drawClouds2(Graphics g) {
        // Shares particleX/particleY with drawRain and overwrites the first five slots.
        if (!cloudsInitialized) {
            for (int i = 0; i < 5; i++) {
                particleX[i] = randomRange(0, 240);
                particleY[i] = 40;
            }
            cloudsInitialized = true;
        }
        int lineCount = randomRange(1, 3);
        // setGoal ignores the top byte, so the 255<<24 has no effect.
        g.setColor(255 << 24 | 53 << 16 | 46 << 8 | 44);
        for (int l = 0; l < lineCount; l++) {
            int divisions = randomRange(1, 3);
            int segHeight = 280 / divisions;
            // Dividing by divisions keeps a line's total horizontal drift within about ±8 px.
            int stepX = randomRange(-8, 8) / divisions;
            if (randomRange(0, 50) == 0) {
                particleX[l] = randomRange(0, 240);
            } else {
                particleX[l] += 1 + randomRange(-1, 1);
            }
            int x0 = particleX[l];
            int y0 = particleY[l];
            for (int j = 0; j < divisions; j++) {
                g.drawLine(x0, y0 + randomRange(-23, 23), x0 + (stepX), y0 + (segHeight) + randomRange(-23, 23));
                y0 += segHeight;
                x0 += stepX;
            }
        }
        int dustCount = randomRange(2, 8);
        for (int l = 0; l < dustCount; l++) {
            int sx = randomRange(10, 220);
            int sy = randomRange(50, 260);
            int len = randomRange(3, 10);
            for (int j = 0; j < len; j++) {
                g.drawLine(sx, sy, sx, sy);
                if (randomRange(0, 1) == 0) {
                    sx += directionDeltas[randomRange(0, 1)];
                } else {
                    sy += directionDeltas[randomRange(0, 1)];
                }
            }
        }
    }

    private static void drawSunRays() {
        int sunX = sunRayX - camX;
        int sunY = sunRayY - camY + 40;
        // sunRayFrame runs 0..20 and resets to -1 so the next call starts at 0. Each step turns
        // the wedges 20 degrees.
        sunRayFrame++;
        int rays = 6;
        int color = 255 << 16 | 255 << 8 | 255;
        screenGraphics.setColor(color);
        int radius = 240;
        for (int i = 0; i < rays; i++) {
            // Six 20-degree wedges sit 60 degrees apart, and radius 240 keeps them past the screen
            // edge.
            screenGraphics.fillArc(sunX - (radius), sunY - (radius), (radius * 2), (radius * 2), i * 360 / rays + 30 + sunRayFrame * 20, 20);
        }
        if (sunRayFrame >= 20) {
            sunRayFrame = -1;
        }
    }

    private static void drawVignette(Graphics g, int cx, int cy, int r) {
        int innerRadius = Math.max(r, 0);
        // corner is about 0.59·innerRadius and the rings run from innerRadius to about 1.08·innerRadius. For example, r=100
        // gives corner 58 and rings 100..108.
        int corner = innerRadius * 150 >> 8;
        g.setColor(255 << 24 | 0 << 16 | 0 << 8 | 0);
        for (int k = innerRadius; k < innerRadius * 277 >> 8; k++) {
            g.drawArc(cx - k, cy - k, k * 2, k * 2, 0, 360);
        }
        // Rings shifted one pixel left and right fill gaps left between integer arcs.
        for (int k = innerRadius; k <= innerRadius * 277 >> 8; k++) {
            g.drawArc(cx - k - 1, cy - k, k * 2, k * 2, 0, 360);
        }
        for (int k = innerRadius; k <= innerRadius * 277 >> 8; k++) {
            g.drawArc(cx - k + 1, cy - k, k * 2, k * 2, 0, 360);
        }
        g.fillTriangle(cx + innerRadius - corner, cy - innerRadius, cx + innerRadius, cy - innerRadius, cx + innerRadius, cy - innerRadius + corner);
        g.fillTriangle(cx + innerRadius - corner, cy + innerRadius, cx + innerRadius, cy + innerRadius, cx + innerRadius, cy + innerRadius - corner);
        g.fillTriangle(cx - innerRadius + corner, cy + innerRadius, cx - innerRadius, cy + innerRadius, cx - innerRadius, cy + innerRadius - corner);
        g.fillTriangle(cx - innerRadius + corner, cy - innerRadius, cx - innerRadius, cy - innerRadius, cx - innerRadius, cy - innerRadius + corner);
        // Areas outside the square around the circle are painted solid on a 240x320 screen.
        if (cy - innerRadius > 0) {
            g.fillRect(0, 0, 240, cy - innerRadius);
        }
        if (cx - innerRadius > 0) {
            g.fillRect(0, 0, cx - innerRadius, 320);
        }
        if (240 - cx + innerRadius > 0) {
            g.fillRect(cx + innerRadius, 0, 240 - cx + innerRadius, 320);
        }
        if (320 - cy + innerRadius > 0) {
            g.fillRect(0, cy + innerRadius, 240, 320 - cy + innerRadius);
        }
    }


    // Next byte of the compressed input, or 0xFF past its end.
    private static int readInputByte() {
        // inputEnd holds the input length here.
        if (inputPos == inputEnd) {
            return 255;
        }
        return compressedData[inputPos++] & 255;
    }

    // Range-decoder bit with adaptive probability at the given index.
    private static int decodeBit(int index) {
        // rcRange holds the coder range and rcCode the code value. Probabilities are
        // 11-bit (2048 means certain), so range>>11 scales the split point, and each update moves
        // the probability 1/32 of the way toward the decoded bit.
        long bound = (rcRange >> 11) * (lzmaProbs[index]);
        if (rcCode < bound) {
            rcRange = bound;
            int delta = 2048 - (lzmaProbs[index]);
            lzmaProbs[index] += delta >> 5;
            // Renormalise once the range drops below 2^24 so the top byte keeps its precision; one
            // input byte is shifted in per step.
            if (rcRange < 16777216L) {
                rcCode = rcCode << 8 | readInputByte();
                rcRange <<= 8;
            }
            return 0;
        }
        rcRange -= bound;
        rcCode -= bound;
        lzmaProbs[index] -= lzmaProbs[index] >> 5;
        if (rcRange < 16777216L) {
            rcCode = rcCode << 8 | readInputByte();
            rcRange <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int base, int bits) {
        int m = 1;
        for (int k = bits; k > 0; k--) {
            m = (m << 1) + decodeBit(base + m);
        }
        // Strips the leading 1 bit, so 3 bits give 0..7.
        return m - (1 << bits);
    }

    /**
     * Lengths 0..7 and 8..15 use 8-entry trees per posState, while 16..271 share one 8-bit tree.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 2 + 128 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 2 + 256, 8);
    }

    /**
     * Bits come least-significant first, unlike decodeBitTree.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int m = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    // Decodes an LZMA stream (13-byte header, then payload) into decodedData.
    private static void decompressLzma(byte[] data) {
        byte[] header = new byte[13];
        byte[] payload = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);

        int[] props = new int[5];
        for (int h = 0; h < 5; h++) {
            props[h] = header[h] & 255;
        }

        int outSize = 0;
        // Only the low four bytes of the size field are read and header bytes 9..12 are ignored,
        // so the output size must fit in an int.
        for (int k = 0; k < 4; k++) {
            outSize += (header[k + 5] & 255) << (k << 3);
        }

        // The properties byte packs (pb*5+lp)*9+lc. For example, 93 gives pb=2, lp=0, lc=3 and
        // probCount = 1846 + (768<<3) = 7990.
        int d = props[0];
        int pb = 0;
        while (d >= 45) {
            pb++;
            d -= 45;
        }
        int lp = 0;
        while (d >= 9) {
            lp++;
            d -= 9;
        }
        int lc = d;
        int probCount = 1846 + (768 << (lc + lp));
        decodedData = new byte[outSize];
        lzmaProbs = new short[probCount];
        int outLen = outSize;
        byte[] inBuf = payload;
        int pbBits = pb;
        int lpBits = lp;
        int lcBits = lc;

        int probsDoubled = probCount << 1;
        int inLen = inBuf.length;
        int probLimit = 1846 + (768 << (lcBits + lpBits));
        short[] probs = lzmaProbs;
        int state = 0;
        boolean afterMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pbBits) - 1;
        int lpMask = (1 << lpBits) - 1;

        int spare = 0;

        if (probsDoubled >= probLimit << 1) {
            for (int j = 0; j < probLimit; j++) {
                probs[j] = 1024;
            }

            compressedData = inBuf;
            inputEnd = inLen;
            inputPos = 0;
            rcCode = 0L;
            rcRange = 4294967295L;

            // The first of the five priming bytes lands in bits 32..39. The stream format keeps it
            // zero so the code stays below the 32-bit range.
            for (int k = 0; k < 5; k++) {
                rcCode = rcCode << 8 | readInputByte();
            }

            // Decoding stops on output size alone; an end marker is never looked for.
            while (outPos < outLen) {
                int posState = outPos & pbMask;
                // Probability layout: 0 match flags, 192..239 rep flags, 240 rep0-long, 432
                // distance slots, 688 distance extras, 802 align bits, 818 match lengths, 1332 rep
                // lengths, 1846 literals (768 per context).
                if (decodeBit(0 + (state << 4) + posState) == 0) {
                    // The literal context is the low lp bits of the position plus the top lc bits
                    // of the previous byte.
                    int probBase = 1846 + 768 * (((outPos & lpMask) << lcBits) + ((prevByte & 0xFF) >> (8 - lcBits)));
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }

                    // After a match, the literal is coded against the byte at distance rep0 until
                    // the first differing bit, then falls back to the plain tree.
                    if (afterMatch) {
                        afterMatch = false;
                        byte matchByte = decodedData[(outPos - rep0)];
                        int base = probBase;
                        int bitIdx = 1;
                        do {
                            int matchBit = (matchByte >> 7) & 1;
                            matchByte <<= 1;
                            int idx = (matchBit + 1 << 8) + bitIdx;
                            int bit = decodeBit(base + idx);
                            bitIdx = bitIdx << 1 | bit;
                            if (matchBit != bit) {
                                while (bitIdx < 256) {
                                    bitIdx = bitIdx << 1 | decodeBit(base + bitIdx);
                                }
                                break;
                            }
                        } while (bitIdx < 256);
                        prevByte = bitIdx & 255;
                    } else {
                        int base = probBase;
                        int bitIdx = 1;
                        while (true) {
                            bitIdx = bitIdx << 1 | decodeBit(base + bitIdx);
                            if (bitIdx >= 256) {
                                break;
                            }
                        }
                        prevByte = bitIdx & 255;
                    }

                    decodedData[outPos++] = (byte) prevByte;
                } else {
                    afterMatch = true;
                    int len;
                    if (decodeBit(state + 192) == 1) {
                        int rep;
                        if (decodeBit(state + 204) == 0) {
                            // A zero here means a one-byte repeat from rep0, with no length
                            // decoded.
                            if (decodeBit((state << 4) + posState + 240) == 0) {
                                state = state < 7 ? 9 : 11;
                                prevByte = decodedData[(outPos - rep0)] & 255;
                                decodedData[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            if (decodeBit(state + 216) == 0) {
                                rep = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    rep = rep2;
                                } else {
                                    rep = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = rep;
                        }
                        len = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        len = decodeLength(818, posState);
                        int ls = len < 4 ? len : 3;
                        int distSlot = decodeBitTree(432 + (ls << 6), 6);
                        if (distSlot >= 4) {
                            // From slot 4 upward the distance is base plus numBits extra bits. For
                            // example, slot 9 gives numBits 3 and base 24, so the distance is
                            // 24..31, or 25..32 after the increment.
                            int numBits = (distSlot >> 1) - 1;
                            int base = (2 | distSlot & 1) << numBits;
                            if (distSlot < 14) {
                                rep0 = base + decodeReverseBits(base + 688 - distSlot - 1, numBits);
                            } else {
                                // Slots 14 and up take numBits-4 bits at even odds straight from
                                // the range coder, then four reverse-coded align bits.
                                int directBitCount = numBits - 4;
                                long range = rcRange;
                                long code = rcCode;
                                int direct = 0;
                                for (int j = directBitCount; j > 0; j--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | readInputByte();
                                    }
                                }
                                rcRange = range;
                                rcCode = code;
                                rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                            }
                        } else {
                            rep0 = distSlot;
                        }
                        rep0++;
                    }
                    // Stored lengths are 0..271, so copies are 2..273 bytes. A copy is cut short
                    // at outSize. A distance reaching before the buffer start throws, and
                    // openResource turns that into null.
                    len += 2;
                    do {
                        prevByte = decodedData[(outPos - rep0)] & 255;
                        decodedData[outPos++] = (byte) prevByte;
                    } while (--len > 0 && outPos < outLen);
                }
            }
        }
        // Decoder state is all static, so this is not reentrant. The probability array and input
        // are dropped here to free memory.
        lzmaProbs = null;
        compressedData = null;
        System.gc();
    }

    // Opens a resource stored as a length-prefixed LZMA block; returns null on any failure.
    public static InputStream openResource(String name) {
        try {
            // name.getClass() is String's class, so relative names resolve under java/lang and
            // names must be absolute. A missing resource throws and null is returned.
            DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
            // The block is a big-endian int length followed by that many LZMA bytes.
            byte[] data = new byte[dis.readInt()];
            dis.readFully(data);
            dis.close();
            decompressLzma(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(decodedData);
            // Cleared so the static field does not keep the buffer alive; the stream now holds it.
            decodedData = null;
            return bais;
        } catch (Exception e) {
            return null;
        }
    }
}
