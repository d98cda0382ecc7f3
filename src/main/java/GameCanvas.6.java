import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    private static int[] idTable = {1007, 1001, 1008, 1275, 1003};
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][][] frameData;
    public static byte[][] tileData;

    private static Sprite[] currentSprites = new Sprite[3];
    private static byte[][] altTileMaps;
    private static Sprite[] overlays = new Sprite[3];
    private static byte[] mapBytes2;

    public static int audioMode;
    public static int baseX;
    public static int frameCounter;
    public static Scene player2;
    public static Actor checkpoint;

    public static Vector messages = new Vector<>(10);
    public static int activeSlot = -1;
    public static String statusText;
    public static int currentLevel = -1;
    private static String[] stringTable;
    static boolean busy;
    private static int deathTimer;
    public static int chapter;
    public static int currentLevel2;
    public static int cameraX3;
    private static String lastHeader;
    private static String lastSubHeader;
    private static String helpText;
    private static String footerText;
    private static String errorText;
    private static String headerText;
    private static String hintText;
    private static String infoText;
    private static String pendingItem;
    private static String dialogText;
    private static String[] labels;
    public static int focusIndex = -1;
    private static int lastMap = -1;
    private static int loadStep;
    private static DataInputStream dataStream;
    private static Image backgroundImage;
    public static int[] flags = new int[256];
    private static boolean[] flags2 = new boolean[10];
    private static int condDepth;
    private static int stackTop;
    static int animFrame2;
    public static boolean jumped;
    private static int[] mapMinX = new int[1];
    private static int[] mapMinY = new int[1];
    private static int[] mapMaxX = new int[1];
    private static int[] mapMaxY = new int[1];
    public static int tileW;
    public static int tileH;
    private static int altMapCols;
    private static int altMapRows;
    static Actor menu;
    private static ParticleTrail[] clouds;
    public static int phase;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity activeScreen;
    private static Entity focusEntity;
    static boolean mapDirty;
    public static Actor currentMenu;
    private static int blinkTimer;
    private static int comboTimer;
    public static int bossHealth;
    public static int brightness;
    public static int bonusTimer = -1;
    private static boolean autoRepeat;
    private static int activeItemSlot = -1;
    private static Vector animatedEntities = new Vector<>(10);
    private static int enemyCooldown;
    public static Entity[] entities;
    public static int entityCount;
    private static long flagBits;
    private static int[] activeTiles;
    public static int pendingX;
    public static int pendingY;
    public static int pendingSpawnIndex;
    public static byte[] saveBuffer = new byte[1600];
    public static byte[] mapBytes = new byte[7268];
    public static int nextState = -1;
    private static String currentText;
    private static String[] logLines;
    static int actionIndex;
    public static final int[][] tileRecipes;

    // Builds the tile layers of a map from the micro-map pieces it references
    private static void loadTiles(DataInputStream input, int cols, int rows, byte[][] outMaps) {
        try {
            int i, j, k;
            int w = input.readByte();
            int h = input.readByte();
            
            // Two bytes per entry (piece id, flags) and three entries per cell, so w*h*6 bytes.
            // For example 2 by 1 cells give 12 bytes.
            byte[] tempMap = new byte[(w * h * 3) << 1];
            input.read(tempMap);
            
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
                boolean hasFlip = (assetStream.readByte() == 1);
                
                int assetSize = assetW * assetH;
                byte[][] assetData = new byte[2][assetSize];
                
                // When the flag byte is 1 only the first layer is read, and assetData[1] stays all
                // zero.
                for (int s = 0; s < (hasFlip ? 1 : 2); s++) {
                    assetStream.read(assetData[s]);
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
            String[] serializedBuf = new String[count];
            String playerName = "LOUIS";
            
            for (int i = 0; i < serializedBuf.length; i++) {
                String recipeStr = stream.readUTF();
                
                // Player name template replacement
                int index = recipeStr.indexOf("\\P1");
                while (index >= 0) {
                    recipeStr = recipeStr.substring(0, index) + playerName + recipeStr.substring(index + 3);
                    index = recipeStr.indexOf("\\P1");
                }
                
                // Version injection
                if (i == 389 && (index = recipeStr.indexOf("X.X.X")) >= 0) {
                    recipeStr = recipeStr.substring(0, index) + 
                                ((MIDlet) GloftMAM2.instance).getAppProperty("MIDlet-Version") + 
                                recipeStr.substring(index + 5);
                }
                
                serializedBuf[i] = recipeStr;
            }
            
            System.gc();
            return serializedBuf;
            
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
            if (loadStep > 16 && loadStep < 80) {
                // Chunk loading loop
                loadStep--;
                
                if (dataStream == null) {
                    if (currentLevel2 == 6 || currentLevel2 == 7 || currentLevel2 == 30) {
                        // Sets bit 32 so sprite 32 is loaded for levels 6, 7 and 30.
                        flagBits |= 0x100000000L;
                    }
                    dataStream = new DataInputStream(openResource("/sprites"));
                }
                
                byte spriteIndex = dataStream.readByte();
                
                if (spriteIndex >= 0) {
                    int dataSize = dataStream.readInt();
                    
                    if (dataSize > 0) {
                        // Java takes a long shift distance modulo 64, so indices of 64 or more
                        // test a lower bit. Only indices below sprites.length are ever loaded.
                        if ((flagBits & (1L << spriteIndex)) != 0 && spriteIndex < sprites.length) {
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
                                    sprites[spriteIndex].releaseImage();
                                }
                                sprites[spriteIndex] = null;
                            } else {
                                // An index past the array cancels this call's advance, so such
                                // records do not count toward the 80 limit.
                                loadStep--;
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
                    loadStep = 80;
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    
                    for (int i = 0; i < Sprite.effects.length; i++) {
                        Sprite.effects[i].setState(3);
                    }
                    for (int i = 0; i < Sprite.layers.length; i++) {
                        Sprite.layers[i].setState(3);
                    }
                    
                    Sprite.setVolume(0, 220);
                    Sprite.setVolume(3, 220);
                    
                    for (int i = 0; i < 2; i++) {
                        Object placeholder = null;
                        int counter = 0;
                    }
                }

            } else {
                switch (loadStep) {
                    case 0:
                        resetGame2();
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
                            // The loop ends only once loadConfig raises loadStep to 100. It is
                            // reset to 0 afterwards, so the final +2 continues at step 2.
                            for (loadStep = 0; loadStep < 100; ) {
                                loadConfig();
                            }
                            loadStep = 0;
                        }
                        break;
                        
                    case 2:
                        String resource;
                        // Levels up to 5 are in "/d1", 6 to 14 in "/d2" and the rest in "/d3".
                        if (currentLevel2 <= 5) resource = "/d1";
                        else if (currentLevel2 <= 14) resource = "/d2";
                        else resource = "/d3";
                        
                        dataStream = new DataInputStream(openResource(resource));
                        // Each record is an unsigned level id, an int length and a payload.
                        // Records are skipped until the id matches. The readInt after the loop
                        // discards the matched record's length.
                        while (dataStream.readUnsignedByte() != currentLevel2) {
                            int blockLen = dataStream.readInt();
                            dataStream.skipBytes(blockLen);
                        }
                        dataStream.readInt();
                        break;
                        
                    case 4:
                        int levelDataSize = dataStream.readInt();
                        if (currentLevel2 == 15) {
                            // Level 15 picks its tile recipe from flags[14].
                            activeTiles = tileRecipes[flags[14]];
                        }
                        randomRange(0, 2);
                        focusIndex = saveBuffer[55];
                        loadLevel(dataStream, levelDataSize);
                        break;
                        
                    case 6:
                        int scriptSize = dataStream.readInt();
                        byte[] scriptData = readBytes(dataStream, scriptSize);
                        parseScripts(scriptData);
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
                            tileW = readShortLE(tileStream);
                            tileH = readShortLE(tileStream);
                            int size1 = tileStream.readInt();
                            tileData[0] = readBytes(tileStream, size1);
                            int size2 = tileStream.readInt();
                            tileData[3] = readBytes(tileStream, size2);
                            headerText = tileStream.readUTF();
                            int size3 = tileStream.readInt();
                            tileData[1] = readBytes(tileStream, size3);
                            int size4 = tileStream.readInt();
                            tileData[4] = readBytes(tileStream, size4);
                            hintText = tileStream.readUTF();
                            int size5 = tileStream.readInt();
                            tileData[6] = readBytes(tileStream, size5);
                            mapBytes2 = tileData[6];
                        } else {
                            tileW = dataStream.readByte() & 0xFF;
                            tileH = dataStream.readByte() & 0xFF;
                            loadTiles(dataStream, tileW, tileH, tileData);
                            headerText = dataStream.readUTF();
                            hintText = dataStream.readUTF();
                        }
                        
                        mapBytes2 = tileData[6];
                        mapMinX[0] = 0;
                        mapMinY[0] = 1;
                        mapMaxX[0] = tileW;
                        mapMaxY[0] = tileH;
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
                            infoText = bgStream.readUTF();
                            
                            if (bgMode == 2) {
                                bgStream.close();
                            }
                        } else {
                            currentSprites[2] = null;
                            helpText = null;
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
                                pendingItem = altStream.readUTF();
                                int aSize3 = altStream.readInt();
                                altTileMaps[1] = readBytes(altStream, aSize3);
                                int aSize4 = altStream.readInt();
                                altTileMaps[4] = readBytes(altStream, aSize4);
                                dialogText = altStream.readUTF();
                                int aSize5 = altStream.readInt();
                                altTileMaps[6] = readBytes(altStream, aSize5);
                            } else {
                                altMapCols = dataStream.readByte() & 0xFF;
                                altMapRows = dataStream.readByte() & 0xFF;
                                loadTiles(dataStream, altMapCols, altMapRows, altTileMaps);
                                pendingItem = dataStream.readUTF();
                                dialogText = dataStream.readUTF();
                            }
                            
                            // Shares the main map's background arrays by reference, so this stage
                            // has to follow case 12.
                            altTileMaps[2] = tileData[2];
                            altTileMaps[5] = tileData[5];
                        } else {
                            overlays[0] = null;
                            overlays[1] = null;
                            overlays[2] = null;
                            footerText = null;
                            errorText = null;
                            pendingItem = null;
                            dialogText = null;
                        }
                        break;
                        
                    case 16:
                        dataStream.close();
                        dataStream = null;
                        break;
                        
                    case 82:
                        // Level ids start at 1. When the value changes, the cached file names are
                        // cleared so steps 84 to 90 reload instead of reusing.
                        if (cameraX3 != itemFlags[currentLevel2 - 1]) {
                            lastHeader = null;
                            lastSubHeader = null;
                            helpText = null;
                            footerText = null;
                            errorText = null;
                        }
                        cameraX3 = itemFlags[currentLevel2 - 1];
                        currentSprites[0] = new Sprite(200);
                        currentSprites[0].loadFile(headerText);
                        currentSprites[0].setState(1);
                        lastHeader = headerText;
                        headerText = null;
                        break;
                        
                    case 84:
                        // Reuses the header sprite when both layers name the same file. hintText
                        // is set in case 10 and must not be null here.
                        if (lastHeader != null && hintText.compareTo(lastHeader) == 0) {
                            currentSprites[1] = currentSprites[0];
                        } else {
                            currentSprites[1] = new Sprite(201);
                            currentSprites[1].loadFile(hintText);
                            currentSprites[1].setState(1);
                        }
                        lastSubHeader = hintText;
                        hintText = null;
                        break;
                        
                    case 86:
                        if (infoText != null) {
                            // Reuse order: the header sprite, then the sub-header sprite, then the
                            // previous third sprite if its file is unchanged.
                            if (lastHeader != null && lastHeader.compareTo(infoText) == 0) {
                                currentSprites[2] = currentSprites[0];
                            } else if (lastSubHeader != null && lastSubHeader.compareTo(infoText) == 0) {
                                currentSprites[2] = currentSprites[1];
                            } else if (helpText != null && helpText.compareTo(infoText) == 0) {
                                // Reuse existing
                            } else {
                                currentSprites[2] = new Sprite(202);
                                helpText = infoText;
                                currentSprites[2].loadFile(helpText);
                                currentSprites[2].setState(1);
                            }
                            overlays[2] = currentSprites[2];
                            infoText = null;
                        }
                        break;
                        
                    case 88:
                        // A new file name is remembered and loaded. With an unchanged name the
                        // sprite is still rebuilt from footerText.
                        if (pendingItem != null && (footerText == null || footerText.compareTo(pendingItem) != 0)) {
                            footerText = pendingItem;
                            overlays[0] = new Sprite(203);
                            overlays[0].loadFile(footerText);
                            overlays[0].setState(1);
                            pendingItem = null;
                            break;
                        }
                        if (footerText != null) {
                            overlays[0] = new Sprite(203);
                            overlays[0].loadFile(footerText);
                            overlays[0].setState(1);
                        }
                        break;
                        
                    case 90:
                        if (dialogText != null && (errorText == null || errorText.compareTo(dialogText) != 0)) {
                            errorText = dialogText;
                            // Shares overlay 0 when both overlays use the same file.
                            if (footerText != null && dialogText.compareTo(footerText) == 0) {
                                overlays[1] = overlays[0];
                                break;
                            }
                            overlays[1] = new Sprite(204);
                            overlays[1].loadFile(errorText);
                            overlays[1].setState(1);
                            break;
                        }
                        if (errorText != null) {
                            overlays[1] = new Sprite(204);
                            overlays[1].loadFile(errorText);
                            overlays[1].setState(1);
                        }
                        break;
                    
                    case 94:
                        Sprite.setVolume(1, 100);
                        cameraMinX = 0;
                        // For example tileW = 30 gives 600 - 240 = 360. Maps narrower than 12
                        // columns give a negative maximum.
                        cameraMaxX = (tileW * 20) - 240;
                        cameraMinY = 0;
                        cameraMaxY = (tileH * 20) - 280;
                        break;
                        
                    case 96:
                        for (int i = 0; i < entityCount; i++) {
                            Entity e = entities[i];
                            e.updateBox();
                            if (e.state == 1 || e.state == 77) {
                                e.update();
                                e.flags |= 128;
                            }
                            if (e.state == 0 && (e.flags & 16) != 0) {
                                // -17 is ~16, so this clears only bit 16 and applies the tile
                                // write once.
                                e.flags &= -17;
                                int tileX = e.posX >> 8;
                                int tileY = e.posY >> 8;
                                int tileIndex = tileIndexAt(tileX, tileY);
                                // Positions are shifted left by 8, so >>8 gives the coordinates
                                // passed to tileIndexAt. Out-of-range indices are ignored.
                                if (tileIndex >= 0 && tileIndex < mapBytes2.length) {
                                    mapBytes2[tileIndex] = (byte) 20;
                                }
                            }
                        }
                        // A zero coordinate means nothing is pending, so row 0 and column 0 cannot
                        // be spawn targets. The coordinates are cleared after use.
                        if (pendingX > 0 && pendingY > 0) {
                            player2.moveTo(pendingX << 8, pendingY << 8);
                            pendingX = 0;
                            pendingY = 0;
                            if (pendingSpawnIndex >= 0) {
                                player2.spawnIndex = pendingSpawnIndex;
                                player2.setMode(0);
                            }
                        }
                        activeTiles = null;
                        phase = 0;
                        break;
                        
                    case 98:
                        setKeyLock(-1, 1);
                        toggleSoundVolume();
                        // Levels not listed leave nextState unchanged.
                        switch (currentLevel2) {
                            case 1:
                            case 9:
                                nextState = 14;
                                break;
                            case 4:
                                nextState = 21;
                                break;
                            case 5:
                            case 25:
                            case 16:
                                nextState = 19;
                                break;
                            case 10:
                            case 22:
                                nextState = 19;
                                break;
                            case 23:
                                nextState = 14;
                                break;
                            case 7:
                            case 8:
                                nextState = 18;
                                break;
                        }
                        // Levels 10 and 12 get a single toggle. All other levels get two.
                        if (currentLevel2 != 10 && currentLevel2 != 12) {
                            toggleSoundVolume();
                        }
                        // mapBytes[1] differing from the level id means the level is being entered
                        // fresh. Otherwise the saved state is restored, and level 4's nextState is
                        // set again after loadGame.
                        if (mapBytes[1] != currentLevel2) {
                            mapDirty = true;
                            updateCamera();
                            // Levels 15, 31 and 32 are entered without saving.
                            if (currentLevel2 != 15 && currentLevel2 != 32 && currentLevel2 != 31) {
                                saveGame(0);
                            }
                            if (sprites[38] != null) {
                                if (currentLevel2 == 12) {
                                    sprites[38].setFrame(1);
                                } else {
                                    sprites[38].setFrame(0);
                                }
                            }
                            updateCamera();
                            separateWalls();
                            updateState();
                            jumped = true;
                        } else {
                            loadGame();
                            if (currentLevel2 == 4) {
                                nextState = 21;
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
        // increment moves loadStep forward by one per record.
        loadStep += 2;
    }
    
    private static void resetLevel() {
        setStage((byte)0, 0);
        labels = null;
        lastMap = -1;
        stackTop = 0;
        condDepth = 0;
        autoRepeat = false;
        activeSlot = -1;
        currentText = null;
        activeItemSlot = -1;
        // audioMode 2 is used only on level 26.
        if (currentLevel2 == 26) {
            audioMode = 2;
        } else {
            audioMode = 0;
        }
        checkpoint = null;
        Pickup.owner = null;
        Pickup.timer = 0;
        Scene.lockInput = false;
        Scene.paused = false;
        Scene.target = null;
        Scene.pendingScene = null;
        Scene.cursorX = -1;
        Scene.cursorY = -1;
        // logLines must already be allocated here.
        for (int s = 0; s < logLines.length; s++) {
            logLines[s] = null;
        }
        deathTimer = 0;
        // Brightness is kept while a bonus timer is still running.
        if (bonusTimer <= 0) {
            brightness = 0;
        }
        actionIndex = -1;
        activeScreen = null;
        focusEntity = null;
        currentMenu = null;
        bossHealth = 0;
        blinkTimer = 0;
        comboTimer = 0;
        // Unlike case 94, these bounds are offset by baseX.
        cameraMinX = baseX;
        cameraMaxX = baseX + tileW * 20 - 240;
        cameraMinY = 0;
        cameraMaxY = tileH * 20 - 280;
        menu = null;
        clouds = null;
        animatedEntities.removeAllElements();
        busy = false;
        enemyCooldown = 0;
    }
}
