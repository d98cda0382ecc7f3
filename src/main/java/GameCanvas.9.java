import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener {

private static boolean paused;
private static int[] resourceIds = {1007, 1001, 1008, 1275, 1003};

public static int choice;
public static int category;

public static byte[][] tileData;
private static Sprite[] currentSprites = new Sprite[3];

public static boolean frozen;
public static int tickCount;

public static Scene player2;

public static Vector effectList = new Vector(20);
public static Vector messageQueue = new Vector(10);

public static int activeSlot = -1;

public static final int[][] collisionBoxes;

public static int currentLevel;

public static int[] flags = new int[256];

static int animFrame;
static int frameTime;

private static Image[] backImages = new Image[1];
private static Graphics[] backGraphics = new Graphics[1];

private static int bufferW;
private static int bufferH;
private static int viewX;
private static int viewY;
private static int viewWidth;
private static int viewHeight;

static Actor menu;

private static int cloudTimer;

private static ParticleTrail[] clouds;

public static int waitScreen;

public static int camX;
public static int camY;
public static int posX;
public static int posY;

private static int animFrame3;
private static int animFrame2;

public static int cgX;
public static int cgX2;
public static int cgY;
public static int cgY2;

public static Entity activeScreen;
private static Entity focusEntity;

static boolean mapDirty;

public static Actor currentMenu;

// camera bounds in 8-bit fixed point: left, top, right, bottom
public static int[] filterIds = new int[4];

private static int comboTimer;

public static int bossHealth;
private static int returnTimer;

private static int cameraSpeedX;
private static int cameraSpeedY;

private static int[] pathStepTable = {
    2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2,
};

private static int shakeIndex, shakePhase;

public static int branchFlag;
private static int progress;
private static int fadeLevel;

private static boolean loadFrontEnd;

public static Entity[] entities;
public static int entityCount;

public static int nextState = -1;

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
    menu.update();
    // While this flag bit is set, a random animation is chosen on every call.
    if ((menu.stateFlags & 0x10000000) != 0) {
        menu.setAnimation(ParticleTrail.random(12));
    }
    for (int i = 0; i < 7; i++) {
        clouds[i].paint(graphics);
    }
}

// Draws tile columns tx..tw and rows ty..th of the given layers, wrapping around the map and the back buffer
private static void drawTileRegion(Graphics graphics, int tx, int ty, int tw, int th, int layerFrom, int layerTo, int numTilesX, int numTilesY) {
    // Buffer positions wrap at 280 px, 14 tiles. With tx = -1 and 30 map columns, px is -20 % 280
    // = -20, fixed to 260, and tx becomes column 29, with tw shifted by the same 30.
    int px = tx * 20 % bufferW;
    if (tx < 0 || tx >= numTilesX) {
        int wrappedX = tx % numTilesX;
        if (wrappedX < 0) {
            wrappedX += numTilesX;
            px = (bufferW + px) % bufferW;
        }
        tw = wrappedX + tw - tx;
        tx = wrappedX;
    }

    int py = ty * 20 % bufferH;
    if (ty < 0 || ty >= numTilesY) {
        int wrappedY = ty % numTilesY;
        if (wrappedY < 0) {
            wrappedY += numTilesY;
            py = (bufferH + py) % bufferH;
        }
        th = wrappedY + th - ty;
        ty = wrappedY;
    }
    for (int j = ty; j <= th; j++) {
        int py2 = j;
        if (j >= numTilesY) {
            py2 %= numTilesY;
        }
        int px2 = px;
        int tileNum = py2 * numTilesX + tx;
        for (int i = tx; i <= tw; i++) {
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
                        graphics.fillRect(px2, py, 20, 20);
                    }
                    drawTile(graphics, k, tileNum, px2, py);
                } catch (Exception e) {
                }
            }
            tileNum++;
            px2 += 20;
            if (px2 >= bufferW) {
                px2 -= bufferW;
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
    bossHealth = 1;
    comboTimer = ticks;
}

static void updateCamera() {
    int posX2, posY2;

    switch(waitScreen) {
        case 1:
            break; // camera held in place
        default:
            cameraSpeedX = 13;
            cameraSpeedY = 13;
            if(currentMenu != null && currentMenu.action != 0) {
                currentMenu.driveCamera();
            } else {
                placeCamera();
            }

            // A dirty map snaps straight to the target and drops any leftover velocity.
            if(mapDirty) {
                camX = posX;
                camY = posY;

                mapDirty = false;

                animFrame3 = 0;
                animFrame2 = 0;
            } else {
                if(activeScreen == player2) {
                    // Mode 2 targets a fixed point and returns to normal following once the camera
                    // reaches it exactly.
                    if(waitScreen == 2) {
                        if(camX == posX && camY == posY) {
                            waitScreen = 0;
                        }
                    } else if((player2.action == 0 || player2.action == 156 || player2.action == 111) && branchFlag != 7) {
                        // If the hero has been idle more than one frame, velocity resets. The
                        // break also skips the returnTimer countdown, but shake and clamping below
                        // still run.
                        if(animFrame - player2.lastActiveFrame > 1) {
                            animFrame3 = 0;
                            animFrame2 = 0;
                            break;
                        }
                        // A camera at rest does not start following until 8 frames have passed
                        // since the hero's last activity.
                        if(animFrame3 == 0 && animFrame2 == 0 && animFrame - player2.lastActiveFrame < 8) {
                            break;
                        }
                        // where the hero goes
                        if(player2.baseAction == 0 || player2.baseAction == 156) {
                            posX = player2.x >> 8;
                            posY = (player2.y >> 8) - 10 -
                                    (player2.z >> 8);
                            posX -= 120;
                            posY -= 140;
                        }
                    }
                }

                posX2 = posX - camX;
                posY2 = posY - camY;

                // Easing: within twice the speed limit, the limit becomes half the remaining
                // distance. With 10 px left and speed 13, the step is capped at 5.
                if ( Math.abs(posX2) <= (cameraSpeedX<<1) ) {
                    if( Math.abs(posX2) > 1 )
                        cameraSpeedX = Math.abs(posX2)/2;
                    else
                        cameraSpeedX = Math.abs(posX2);
                }

                // Velocity builds up by 3 px per tick in the direction of the target, up to the
                // current speed limit.
                animFrame3 += (posX2 > 0) ? 3 : -3;
                animFrame3 = clamp(animFrame3, -cameraSpeedX, cameraSpeedX);
                if(animFrame3 != 0) {
                    int cnd = animFrame3 > 0 ? 2 : 0;
                    int nextBox = filterIds[cnd] + (animFrame3 << 8);
                    if (getTileTypeAt(nextBox, filterIds[1]) == 30 ||
                            getTileTypeAt(nextBox, filterIds[3]) == 30
                    ) {
                        int tmpX;
                        tmpX = (nextBox >> 8);
                        // Snaps the view next to the blocking tile. If the right edge would reach
                        // 413, the tile starts at 400, camX becomes 160 and the right edge 399.
                        // Moving left from 95 gives 115 - 15 = 100, the start of the tile after
                        // the wall.
                        if(animFrame3 > 0)
                            tmpX = tmpX - (tmpX % 20) - 240;
                        else
                            tmpX = tmpX + 20 - (tmpX + 20) % 20;
                        camX = tmpX;
                        animFrame3 = 0;
                    }
                }

                if(Math.abs(posY2) <= (cameraSpeedY<<1)) {
                    if( Math.abs(posY2) > 1 )
                        cameraSpeedY = Math.abs(posY2)/2;
                    else
                        cameraSpeedY = Math.abs(posY2);
                }

                animFrame2 += (posY2 > 0) ? 3 : -3;
                animFrame2 = clamp(animFrame2, -cameraSpeedY, cameraSpeedY);
                if(animFrame2 != 0) {
                    int cnd = animFrame2 > 0 ? 3 : 1;
                    int nextBox = filterIds[cnd] + (animFrame2 << 8);
                    if (getTileTypeAt(filterIds[0], nextBox) == 30 ||
                            getTileTypeAt(filterIds[2], nextBox) == 30
                    ) {
                        int tmpY = (nextBox >> 8);
                        if(animFrame2 > 0)
                            tmpY = tmpY - (tmpY % 20) - 280;
                        else
                            tmpY = tmpY + 20 - (tmpY + 20) % 20;
                        camY = tmpY;
                        animFrame2 = 0;
                    }
                }

                camX += animFrame3;
                camY += animFrame2;
            }

            // returnTimer counts down only while the camera and its target stand still, then hands
            // focus back to player2.
            if (returnTimer > 0 && animFrame3 == 0 && animFrame2 == 0 &&
                    !(activeScreen instanceof Actor &&
                        ((Actor)activeScreen).speed != 0)
            ) { // not moving
                if(--returnTimer == 0) {
                    setActiveTarget(player2, true, 0);
                }
            }
            break;
    }

    // Shake: the offset flips sign every tick and shrinks by one on each positive turn.
    // startShake(3) adds -3, +2, -2, +1, -1 to camY, then bossHealth drops to 0.
    if(bossHealth != 0) {
        // inverse comboTimer
        bossHealth = -bossHealth;
        if(( comboTimer = -comboTimer ) > 0)
            --comboTimer;
        if( comboTimer == 0 )
            bossHealth = 0;
    } else if (currentLevel == 6 && !frozen) {
        switch (shakePhase) {
            case 0:
                comboTimer = pathStepTable[shakeIndex];
                if (++shakeIndex >= pathStepTable.length) {
                    shakePhase = 1;
                    shakeIndex = 0;
                }
                break;
            case 1:
                comboTimer = -pathStepTable[shakeIndex];
                if (++shakeIndex >= pathStepTable.length) {
                    shakePhase = 0;
                    shakeIndex = 0;
                }
                break;
            default:
                break;
        }
    }
    camX = camX;
    camY = camY + comboTimer;

    camX = clamp( camX, cgX, cgX2 );
    camY = clamp( camY, cgY, cgY2 );

    // View rectangle in 8-bit fixed point. The right and bottom edges are inclusive, so the width
    // is 240 and the height 280.
    filterIds[0] = (camX << 8);
    filterIds[1] = (camY << 8);
    filterIds[2] = ((camX + 239) << 8);
    filterIds[3] = ((camY + 279) << 8);
}

static void placeCamera() {
    if(activeScreen == player2 || branchFlag == 7) {
        Actor newEnt = ((Actor)player2).linked;
        cameraSpeedX = 10;
        cameraSpeedY = 10;

        if(newEnt != null && (newEnt.type == 60 || newEnt.type == 61)) {
            posX = newEnt.x >> 8;
            posY = ( newEnt.y - newEnt.z >> 8 ) - 10;
            waitScreen = 2;
            cameraSpeedX = 78;
            cameraSpeedY = 78;

            posX = newEnt.projectX(newEnt.speed << 1) >> 8;
            posY = newEnt.projectY(newEnt.speed << 1) >> 8;
        } else if (((Actor)player2).linked != null &&
                ((Actor)player2).linked.type == 13 &&
                ((Actor)player2).linked.params[7] == 5
        ) {
            posX = ((Actor)player2).linked.x >> 8;
            posY = (((Actor)player2).linked.y >> 8) + 40;
            waitScreen = 2;
        } else {
            // Looks ahead 6400, i.e. 25 px, along the hero's projected movement.
            posX = player2.projectX(6400) >> 8;
            posY = (player2.projectY(6400) >> 8) - 10 - (player2.z >> 8);
        }

        if( 7 == branchFlag ) {
            cameraSpeedX = 20;
            cameraSpeedY = 20;
        }
    } else {
        if( activeScreen.type == 13 ) {
            posX =  (activeScreen.x >> 8) + randomRange(0, 4);
            posY =  (activeScreen.y - activeScreen.z >> 8) - 20 + randomRange(0, 4) + 140;
            cameraSpeedX = 26;
            cameraSpeedY = 26;
        }
        else if( activeScreen.type == 32 ) {
            posX =  (activeScreen.x >> 8);
            posY =  (activeScreen.y >> 8) + 70;
        }
        else {
            posX =  (activeScreen.x >> 8);
            posY =  (activeScreen.y - activeScreen.z >> 8) - 10;
            cameraSpeedX = 26;
            cameraSpeedY = 26;
        }
    }
    // Subtracting half the view turns the target point into the view's top-left corner.
    posX -= 120;
    posY -= 140;
}

// Pushes the camera out of solid tiles that cover a whole edge of the view
static void separateWalls() {
    int topLeft = getTileTypeAt(filterIds[0], filterIds[1]) == 30 ? 1 : 0;
    int topRight = getTileTypeAt(filterIds[2], filterIds[1]) == 30 ? 1 : 0;
    int bottomLeft = getTileTypeAt(filterIds[0], filterIds[3]) == 30 ? 1 : 0;
    int bottomRight = getTileTypeAt(filterIds[2], filterIds[3]) == 30 ? 1 : 0;
    int ctr;
    int newPos;

    int leftBlocked = topLeft != 0 && bottomLeft != 0 ? 1 : 0;
    // Acts only when both corners of one edge are solid (type 30). A single solid corner leaves
    // the camera alone.
    if (leftBlocked != 0 || topRight != 0 && bottomRight != 0) {
        int dx = leftBlocked != 0 ? 5120 : -5120;
        newPos = dx > 0 ? filterIds[0] : filterIds[2];
        // 5120 is one 20 px tile in 8-bit fixed point. The scan steps a tile at a time until
        // either corner of the moved edge is not solid.
        for( ctr = dx;
             getTileTypeAt( newPos + ctr, filterIds[1] ) == 30 &&
             getTileTypeAt( newPos + ctr, filterIds[3] ) == 30;
             ctr += dx ) ;
        // Aligns the view to the first free tile. Moving right from left edge 105 px: 105 % 20 =
        // 5, so the shift is 20 - 5 = 15 and the left edge lands at 120. Moving left, the +256 is
        // the one pixel of the inclusive right edge. A right edge at 250 moves by -11 to 239, the
        // last pixel of a tile.
        newPos = ctr - ( (dx > 0) ? newPos % dx : dx + newPos % dx + 256 );
        camX += (newPos >> 8);
        filterIds[0] += newPos;
        filterIds[2] += newPos;
    }

    int topBlocked = topLeft != 0 && topRight != 0 ? 1 : 0;
    if (topBlocked != 0 || bottomLeft != 0 && bottomRight != 0) {
        int dy = topBlocked != 0 ? 5120 : -5120;
        newPos = dy > 0 ? filterIds[1] : filterIds[3];
        for( ctr = dy;
            getTileTypeAt( filterIds[0], newPos + ctr ) == 30 &&
            getTileTypeAt( filterIds[2], newPos + ctr ) == 30;
            ctr += dy ) ;
        newPos = ctr - ( (dy > 0) ? newPos % dy : dy + newPos % dy + 256 );
        camY += (newPos >> 8);
        filterIds[1] += newPos;
        filterIds[3] += newPos;
    }
}

static boolean collidesWith(int[] box) {
    return Entity.intersects(box, filterIds);
}

static void setActiveTarget( Entity e, boolean dirty, int timeout ) {
    // Null restores the previous focus, falling back to player2 if there is none.
    if( e == null ) {
        activeScreen = focusEntity;
        mapDirty = dirty;
        if( null == activeScreen )
            activeScreen = player2;
        returnTimer = timeout;
        return;
    }

    // Re-targeting the current entity changes nothing; dirty and timeout are ignored.
    if( e == activeScreen )
        return;

    focusEntity = activeScreen;
    activeScreen = e;
    mapDirty = dirty;
    returnTimer = timeout;
}

public static int clamp( int x, int min, int max ) {
    return Math.min( Math.max( x, min ), max );
}

public static void setStage(byte newBranch, int newProgress) {
    int i;
    int nn;
    Actor frog;
    Entity ent;

    // Leaving branch 15 sets action 331 on at most 9 type-93 entities and deactivates them.
    if (branchFlag == 15) {
        flags[0] = 0;
        nn = 0;
        for (i = 0; i < entityCount; i++) {
            ent = entities[i];
            if (ent.type == 93) {
                frog = (Actor) ent;
                frog.setAction(331);
                ent.setActive(false);
                nn++;
            }
            if (nn == 9) {
                break;
            }
        }
    }
    branchFlag = newBranch;
    progress = newProgress;
    fadeLevel = 0;

    if (newBranch == 18) {
        fadeLevel = 120;
        return;
    }
    if (newBranch == 10) {
        return;
    }
    if (newBranch == 11) {
        choice = 0;
        resetInput();
        // updateState runs with fadeLevel briefly at 100, then fadeLevel goes back to 0.
        if (!loadFrontEnd) {
            fadeLevel = 100;
            updateState();
            fadeLevel = 0;
        }
        return;
    }
    if (newBranch == 12) {
        // Spawns the new entity 7680 (30 px) above the linked entity.
        frog = createEntity(84, 33, ((Actor)player2).linked.x, ((Actor)player2).linked.y - 7680);
        ((Actor)player2).linked.linked = frog;
        player2.mode = 0;
        player2.setAction(251);
        frog.pendingAction = Actor.mapAction(113);
        frog.setAction(0);
        flags[13] = 0;
        fadeLevel = 10;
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
        ((Actor)player2).linked = createEntity(0, 47, camX + 120 << 8, camY + 140 << 8);
        ((Actor)player2).linked.stateFlags |= 0x800;
        ((Actor)player2).linked.z = -35840;
        for( i = 0; i < 3; i++) {
            frog = createEntity(92, 47, camX + 35 << 8, camY + 220 + i * 18 << 8);
            frog.stateFlags |= 0x800;
            frog.action = 12;
            frog.index = i;
            frog.setAnimation(1);
        }
        flags[27] = 50;
        player2.setAction(111);
        stopTrack();
        int newState = 17;
        nextState = 17;
        return;
    }

    // branchFlag already holds newBranch here, so this is the branch being entered.
    if (branchFlag == 6) {
        short ob;
        setValue(activeSlot, 3, 8, 0);
        ob = getValue(activeSlot, 2, 1);
        switch(ob) {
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

}
