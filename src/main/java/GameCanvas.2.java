import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Drives the whole game from paint(): each paint reads input edges, then updates and draws the
 * screen for the current gameState. All state is static and every screen assumes a 240x320
 * display.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int hudTop;
    private static int textSpeed;
    public static int gameState = -1;
    private static boolean paused;
    private static int subState;
    private static int[] gameMenuIds = {1007, 1001, 1008, 1275, 1003};
    private static int[] activeMenuIds;
    public static int choice;
    public static int animPhase;
    private static int loadedMapCols;
    private static int loadedMapRows;
    private static Sprite[] spriteSlots = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    private static Sprite[] extraSprites = new Sprite[3];
    public static boolean actionFlag;
    public static int stageCounter;
    public static PlayerState player2;
    public static int focusedIndex = -1;
    public static int lastTarget = -1;
    public static String statusText;
    public static String statusText2;
    public static int storedIndex;
    public static int cursorX = -1;
    public static int currentLevel = -1;
    private static int argTop;
    private static Graphics screenGraphics;
    private static int[] iconIds = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
    private static int cheatStep;
    private static boolean bonusActive;
    private static int[] comboCounters = new int[5];
    public static int chapter;
    public static int currentLevel2;
    /**
     * Maps chapter to level number; level 1 appears twice, at chapters 0 and 8.
     */
    public static byte[] levelOrder = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13,
            14, 22, 23, 24};
    private static int[] hintTextIds = {1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334, 1335, 1336,
            1337, 1412, 1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347, 1143,
            1358};
    public static int extraMode;
    public static final short[][][] shortTables = new short[5][][];
    public static int focusIndex = -1;
    private static int lastMap = -1;
    private static int loadStep2;
    private static DataInputStream dataStream;
    private static Image backgroundImage;
    private static Image buttonImage;
    public static int[] flags = new int[256];
    public static byte[] extraData;
    private static boolean[] switchFlags = new boolean[10];
    static boolean gameOver;
    static int animFrame;
    static int animFrame2;
    private static boolean frameReady = false;
    public static int stateTimer;
    public static int stateParam;
    public static int phase;
    public static int camX;
    public static int camY;
    public static int branchFlag;
    private static int cursorBlink;
    private static int fadeLevel;
    public static int brightness;
    public static int bonusTimer = -1;
    private static boolean autoRepeat;
    private static boolean confirmHeld;
    private static int elapsedBase;
    private static int[] digitValues = new int[4];
    /**
     * Save image: byte 1 + level counts completions of that level, and offset 0x29 holds the hint
     * override read in state 1.
     */
    public static byte[] saveBuffer = new byte[1600];
    public static byte[] mapBytes = new byte[7268];
    private static int fadeInTimer;
    private static int keysReleased;
    private static int keyPending;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int keysNewlyPressed = 0;
    private static int keysNewlyReleased = 0;
    private static int frameCounter;
    private static boolean soundEnabled2 = true;
    private static Player player;
    private static int currentMusicId = -1;
    private static int lastSong = -1;
    public static int nextState = -1;
    private static int[] fontSizes = {12, 24};
    private static int splashFrame;
    private static Image splashImage;
    private static boolean showHud;
    private static int lineGap;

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
            dragX &= ~keyPending;
            keyPending = keysReleased;
            keysReleased = 0;
            // dragY still holds last frame's key bits here, so these two masks are the edges since
            // the previous paint; dragY must be updated only after both are computed.
            keysNewlyPressed = ~dragY & dragX;
            keysNewlyReleased = dragY & ~dragX;
            dragY = dragX;
            frameCounter--;
            screenGraphics = g;

            switch (gameState) {
                case 0:
                    loadSplash();
                    drawMenu(g);

                    // A fixed key sequence on the menu unlocks cheat mode
                    if (!bonusActive) {
                        if ((cheatStep == 0 && isKeyTapped(UP)) || (cheatStep == 1 && isKeyTapped(64)) || (cheatStep == 2 && isKeyTapped(8)) || (cheatStep == 3 && isKeyTapped(UP))) {
                            cheatStep++;
                        } else if (isPressed()) {
                            cheatStep = 0;
                        }

                        if (cheatStep == 4) {
                            bonusActive = true;
                        }
                    }

                    if (bonusActive) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0xff);
                        screenGraphics.drawString("Cheat mode enabled", 0, 0, 0);
                    }

                    paused = false;

                    break;

                case 1:
                    int i = -1;

                    // A positive int stored at offset 0x29 of the save overrides the per-level
                    // hint; otherwise currentLevel2 must be 1 to 33, the length of hintTextIds.
                    if ((bonusTimer = readInt2(saveBuffer, 0x29)) <= 0) {
                        bonusTimer = hintTextIds[currentLevel2 - 1];
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    if (currentLevel2 == 0xf) {
                        if (loadStep2 == 0) {
                            setString(1041, getString(1104) + " " + (flags[0xe] + 1));
                        }

                        i = 1115 + flags[0xf];
                        bonusTimer = 1041;
                    } else if (saveBuffer[1 + currentLevel2] == 0) {
                        if (currentLevel2 == 1) {
                            i = 1378;
                        }

                        if (currentLevel2 == 4) {
                            i = 1379;
                        }

                        if (currentLevel2 == 25) {
                            i = 1380;
                        }

                        if (currentLevel2 == 8) {
                            i = 1382;
                        }

                        if (currentLevel2 == 19) {
                            i = 1383;
                        }

                        if (currentLevel2 == 22) {
                            i = 1384;
                        }
                    } else if (saveBuffer[1 + currentLevel2] == 1 && currentLevel2 == 1) {
                        i = 1381;
                    }

                    if (i >= 0) {
                        if (currentLevel2 != 0xf) {
                            // The heading number is i - 1378, e.g. 1382 gives 4; 1378 itself gets
                            // a fixed prefix instead of a number.
                            if (i - 1378 == 0) {
                                drawText(g, new StringBuffer().append("\u521d").append(getString(1417)).toString(), 120, 80 - fontSizes[1], 17, 1, 0);
                            } else {
                                drawText(g, new StringBuffer().append("\u7b2c").append(i - 1378).append(getString(1417)).toString(),
                                    120, 80 - fontSizes[1], 17, 1, 0);
                            }
                        }

                        drawWrappedText(screenGraphics, getString(i), 120, 80, 17, 1, 0, 240, 0, 0xff);
                    }

                    drawWrappedText(screenGraphics, getString(bonusTimer), 120, 138, 17, 0, 0, 240, 0, 0xff);

                    // Fade-in climbs 40 per frame and clamps at 255, so from 0 it takes seven
                    // frames (0, 40, ..., 240) before the load bar appears.
                    if (loadStep2 < 100 && brightness < 0xff) {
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
                        // Bar width scales loadStep2 (0 to 100) across 240 pixels, e.g. 50 gives
                        // 120.
                        g.drawLine(0, 257, 240 * loadStep2 / 100, 257);

                        if (loadStep2 < 100) {
                            advanceLoad();
                        } else if (bonusTimer >= 0 && brightness > 0) {
                            if ((brightness -= 40) < 0) {
                                brightness = 0;
                                bonusTimer = -1;
                                gameState = 2;
                                loadStep2 = 0;
                            }

                            screenGraphics.setColor(255 - brightness << 24);
                            g.fillRect(0, 0, 240, 320);
                        } else {
                            gameState = 2;
                            loadStep2 = 0;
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
                    g.drawLine(0, 257, 240 * loadStep2 / 100, 257);

                    if (loadStep2 < 100) {
                        advanceLoad();
                        break;
                    }

                    loadStep2 = 0;
                    gameState = 2;
                    fadeInTimer = 40;
                    break;

                case 2:
                    long l3 = System.currentTimeMillis();
                    long l2 = 0L;

                    if (bonusActive) {
                        // Runs one extra update with branchFlag forced to 7, then restores the
                        // saved value so normal play continues unchanged.
                        cursorBlink = branchFlag;

                        if (isKeyTapped(512)) {
                            branchFlag = 7;
                            updateState();
                            branchFlag = cursorBlink;
                        }
                    }

                    // Runs updateState repeatedly within a single paint, with no rendering in
                    // between, until phase leaves 1 or the game leaves state 2; argTop is cleared
                    // on every pass.
                    if (confirmHeld && phase == 1 && isKeyTapped(UP)) {
                        autoRepeat = true;

                        while (phase == 1 && gameState == 2) {
                            updateState();
                            argTop = 0;
                        }

                        autoRepeat = false;
                    } else if (branchFlag != 0xb) {
                        if (isKeyTapped(2162688)) {
                            setScene(0);

                            // 400 is Player.STARTED; the track is remembered in lastSong only when
                            // it was actually playing.
                            if (currentMusicId >= 0 && player != null && player.getState() == 400) {
                                lastSong = currentMusicId;
                                stopTrack();
                            }

                            animPhase = 0;

                            if (soundEnabled2) {
                                // The third-from-last menu entry shows the sound toggle, so its
                                // text id follows soundEnabled2.
                                activeMenuIds[activeMenuIds.length - 3] = 0x3f0;
                            } else {
                                activeMenuIds[activeMenuIds.length - 3] = 0x3f1;
                            }
                        } else if (isKeyTapped(0x8000) && currentLevel2 != 0x1f && chapter != 0) {
                            // Copies flags 215 to 219 (five entries, the length of comboCounters)
                            // before scene 13 opens.
                            System.arraycopy(flags, 0xd7, comboCounters, 0, comboCounters.length);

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
                        currentLevel2 = 31;

                        animFrame = 0;
                        buttonImage = null;
                    }

                    break;

                case 7:
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 240, 320);

                    setValue(53, 1, 1, 1010);
                    setValue(53, 4, 5, getValue(53, 2 + choice, 3));

                    int b = 53;
                    runDrawCommands(g, b);

                    drawSoftKeys(g, 1077, 1058);

                    if (isKeyTapped(3332)) {
                        // Toggles choice between 0 and 1.
                        choice = ++choice % 2;
                    } else if (isKeyTapped(49184)) {
                        soundEnabled2 = choice == 0;
                        iconIds[3] = soundEnabled2 ? 1008 : 1009;
                        gameState = 4;
                    } else if (loadStep2 < 100) {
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
                            animPhase = 1;
                        } else {
                            animPhase = 0;
                        }
                    }

                    break;

                case 9:
                    bonusTimer = -1;
                    brightness = 0;
                    loadGame();
                    fadeInTimer = 40;
                    gameState = 2;
                    resetInput();
                    break;

                case 10:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    sprites[16].draw(g, 86, 0, 120, 180, 0, 0, 0);
                    sprites[11].draw(g, 57, 0, 120, 190, 0, 0, 0);

                    // The sheet must be switched before sprite 0 is drawn so the portrait uses the
                    // player's stage.
                    Sprite.sheet = player2.stageId;

                    sprites[0].draw(g, 187, 0, 120, 200, 0, 0, 0);

                    drawText(g, getString(1391), 120, 80, 17, 1, 0);
                    drawSoftKeys(g, 1002, 1001);

                    if (isKeyTapped(49184)) {
                        gameState = 9;
                    } else if (isKeyTapped(0x10000)) {
                        resetGame2();
                        loadSplash();

                        nextState = 18;

                        gameState = 0;
                        subState = 0;

                        animPhase = 1;
                    }

                    break;

                case 11:
                    resetGame2();

                    // Once chapter runs past the end of levelOrder, play returns to the menu
                    // instead of loading another level.
                    if (chapter >= levelOrder.length) {
                        loadSplash();
                        nextState = 18;
                        gameState = 0;
                        subState = 0;
                        animPhase = 0;
                    } else {
                        gameState = 1;
                    }

                    break;

                case 14:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);

                    int k = lineGap;
                    lineGap = 25;

                    // lineGap is forced to 25 only for this call and restored right after, so
                    // other text keeps its spacing.
                    boolean flag = !drawWrappedText(g, getString(0), 120, 80, 17, 0, 2, 150, 0, animPhase + 1);

                    lineGap = k;
                    // brightness falls 63 per frame; once it reaches zero, fadeLevel counts
                    // frames: after 10 the next step starts, after 36 the screen goes white, after
                    // 60 play resumes.
                    brightness -= 63;

                    // Skipping zeroes brightness and adds 12 to fadeLevel, shortening the wait.
                    if (isKeyTapped(16416)) {
                        brightness = 0;
                        fadeLevel += 12;
                    }

                    if (brightness <= 0 && ++fadeLevel > 10) {
                        if (flag) {
                            if (fadeLevel > 36) {
                                g.setColor(0xffffff);
                                g.fillRect(0, 0, 240, 320);

                                if (fadeLevel > 60) {
                                    brightness = 255;
                                    fadeLevel = 0;

                                    if (chapter == 0) {
                                        loadSplash();
                                        gameState = 0xf;

                                        digitValues[0] = 0xc4;
                                        digitValues[1] = 0xc6;
                                        digitValues[2] = 0xc7;
                                        digitValues[3] = 0xc8;

                                        for (int j = 0; j < 4; j++) {
                                            Actor a1;
                                            (a1 = (Actor) findEntity(digitValues[j])).state |= 0x800;
                                            a1.anchorY = a1.poseTable[8];
                                            a1.setDelay(17 * 10 + 5);
                                        }
                                    } else {
                                        gameState = 2;
                                    }
                                }
                            }
                        } else {
                            // The text is not finished yet: animPhase moves to the next part,
                            // which is drawn after the same wait.
                            fadeLevel = 0;
                            brightness = 255;
                            animPhase++;
                        }
                    }

                    break;

                case 15:
                    // fadeLevel grows every frame and brightness drops by it, so the fade speeds
                    // up; once below zero it grows twice per frame until it passes 60.
                    fadeLevel++;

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
                        if (++fadeLevel > 60) {
                            // Counts the completion of this level; state 1 reads this byte to
                            // choose the intro text.
                            saveBuffer[1 + currentLevel2]++;

                            gameState = 11;
                            chapter++;
                            currentLevel2 = levelOrder[chapter];
                        }
                    } else {
                        brightness -= fadeLevel;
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

                        spriteSlots[0] = new Sprite(58);
                        sprites[58] = spriteSlots[0];

                        dataStream = new DataInputStream(openResource("/fonts"));
                        // The three sheets are read in sequence from one stream, each preceded by
                        // its length, so the load order here must match the order in the file.
                        spriteSlots[0].load(dataStream, dataStream.readInt());
                        spriteSlots[0].setMode(2);
                        spriteSlots[1] = new Sprite(59);
                        spriteSlots[1].load(dataStream, dataStream.readInt());
                        spriteSlots[1].setMode(2);
                        sprites[16] = new Sprite(16);
                        sprites[16].load(dataStream, dataStream.readInt());
                        sprites[16].setMode(2);
                        Sprite.setPalette(2, 150);
                        dataStream.close();
                        dataStream = null;
                        sprites[59] = spriteSlots[1];

                        // Runs the loader to completion inside this one frame, then resets
                        // loadStep2 so the next progress-bar loader starts from 0.
                        while (loadStep2 < 100) {
                            loadConfig();
                        }

                        loadStep2 = 0;
                    } catch (Exception e) {
                    }

                    gameState = 5;
                    break;

                case 16:
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 240, 320);

                    g.setColor(0xffffff);

                    g.drawString(getString(1351), 120, 213, 17);

                    gameOver = true;
                    break;

                case 22:
                    loadSplash();

                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);

                    g.setClip(0, 44, 240, hudTop - 18);

                    boolean flag1 = drawScrollingText(screenGraphics, getString(1389), elapsedBase / 1000, -1, 0, 28, hudTop);

                    // The scroll offset is elapsedBase / 1000, so it changes by 2.5 per frame,
                    // e.g. 4 frames move it by 10.
                    elapsedBase -= 2500;

                    g.setClip(0, 0, 240, 320);

                    if (paused) {
                        drawSoftKeys(g, 1058, 1440);

                        if (isKeyTapped(0x10000) || flag1) {
                            paused = false;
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

                        if (flag1) {
                            // When the text has scrolled through, it restarts from textSpeed *
                            // 1000.
                            elapsedBase = textSpeed * 0x3e8;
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

                    byte b3 = 53;
                    runDrawCommands(g, b3);

                    drawSoftKeys(g, 1077, 1058);

                    if (isKeyTapped(3332)) {
                        choice = ++choice % 2;
                    } else if (isKeyTapped(49184)) {
                        if (choice == 0) {
                            resetGame();
                        } else {
                            animPhase = 1;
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

                    byte b1 = 53;
                    runDrawCommands(g, b1);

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
        animPhase = 0;

        loadedMapCols = 0;
        loadedMapRows = 0;

        subState = 1;
        subState = 2;
        animPhase = 0;

        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }

        for (int i = 0; i < extraData.length; i++) {
            extraData[i] = 0;
        }

        mapBytes[1] = (byte) -1;

        // Index 0 of saveBuffer is kept; all other save bytes are cleared.
        for (int i = 1; i < saveBuffer.length; i++) {
            saveBuffer[i] = 0;
        }

        cursorX = -1;
        currentLevel = -1;
        statusText2 = null;
        statusText = null;
        focusedIndex = -1;
        lastTarget = -1;
        focusIndex = -1;
        lastMap = -1;

        // mapBytes[1] = -1 marks that no stored game exists, the check used in state 8.
        saveBuffer[55] = (byte) -1;

        mapBytes[1] = (byte) -1;

        // With cheat mode on, the reset stays on the menu instead of starting level loading.
        if (!bonusActive) {
            backgroundImage = null;

            System.gc();

            // animPhase is 0 here, so a new game starts at the first entry of levelOrder.
            chapter = animPhase;
            currentLevel2 = levelOrder[chapter];
            gameState = 1;

            nextState = 2;
        }
    }
}
