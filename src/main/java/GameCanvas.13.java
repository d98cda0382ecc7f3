import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static int       levelSeconds;
    public static int     gameState = -1;
    private static boolean   paused;
    private static int[]     soundIds = {1007, 1001, 1008, 1275, 1003};
    public static int     animPhase;
    private static Sprite[] spriteSlots = new Sprite[2];
    public static Sprite[] sprites      = new Sprite[60];
    public static byte[][][] frameData;
    private static byte[][][] altFrameData;
    public static byte[][]   tileData;
    private static Sprite[] currentSprites = new Sprite[3];
    private static byte[][] altTileMaps;
    private static Sprite[] overlays = new Sprite[3];
    public static boolean  soundEnabled;
    public static int  audioMode;
    public static boolean soundOn;
    public static int  baseX;
    public static int  frameCounter;
    public static Scene  player2;
    public static Actor     checkpoint;
    public static Vector    messageQueue = new Vector(10);
    public static int       activeSlot = -1;
    private static Graphics screenGraphics;
    private static long     lastTickTime;
    public static int       chapter;
    public static int       currentLevel2;
    /**
     * Indexed by chapter to choose the next level.
     */
    public static byte[]    levelOrder = {
        1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26,
        8, 9, 10, 21, 19, 11, 12, 13, 14, 22, 23, 24
    };
    public static int cameraX3 ;
    public static int focusIndex = -1;
    public static int[] flags            = new int[256];
    static int                 animFrame;
    static int                 animFrame2;
    private static long        frameTimeMs;
    public static boolean      jumped;
    public static int           phase      = 0;
    public static int           camX,
                         camY;                   // camera position
    private static int         fadeLevel;
    public static int           brightness;            // fade level (0-255)
    private static int         overlayAlpha;          // overlay alpha (0-255)
    public static int           bonusTimer = -1;
    private static boolean       autoRepeat;
    private static boolean       confirmHeld;
    private static int         activeItemSlot = -1;
    private static int         elapsedBase;
    private static Vector      animatedEntities = new Vector(10);
    private static int         enemyCooldown;
    public static Entity[]  entities;
    private static int  entityCount2;
    public static int  entityCount;
    public static int  dropCount;
    /**
     * Byte 1 + level is a per-level counter incremented on completing chapter 0.
     */
    public static byte[]    saveBuffer = new byte[100 * 16];
    private static byte[][][] scriptTracks;
    private static short[]   levelIndex;
    public static short[] blockPositions;
    public static byte[] blockFlags;
    private static int   loopEnd;
    /**
     * Indexed by the bit position of a key's mask, so key masks must use bits 0 to 21.
     */
    private static long[]    keyDownTime = new long[22];
    private static long[]    keyDuration = new long[22];
    private static int  keyReleasedMask;
    private static int  keyPending;
    private static int            keysDown = 0;
    private static int            immediateReleaseMask = 0;
    private static int      keysNewlyPressed  = 0;
    private static int      keysNewlyReleased = 0;
    private static int        frameTimer;
    private static int         lockMask;
    public static int            nextState              = -1;

    static int actionIndex;
    private static int         scrollTargetX;
    private static int         scrollTargetY;

    // ====================================================================
    // Script system
    // ====================================================================

    private static int runScripts() {
        int activeCount = 0;

        loopEnd = 0;
        for (int i = 0; i < levelIndex.length; ++i) {
            // A negative position marks a script that is not running.
            if (blockPositions[i] >= 0) {
                // Only running scripts without the loop bit are counted, so the return value is
                // the number of one-shot scripts still in progress.
                if ((blockFlags[i] & 0x02) == 0) {
                    activeCount++;
                }

                int finished = 1;
                byte[][] track = scriptTracks[i];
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
                                entity.stateFlags |= 1 << 30;
                                if ((entity.stateFlags & (1 << 16)) == 0) {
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
                                        if (param != entity.state) {
                                            entity.setState(param);
                                        }
                                        if (entity.sprite == sprites[11]
                                                && (param == 4 || param == 5 || param == 44)) {
                                            startShake(4);
                                            nextState = 13;
                                        }
                                    } break;
                                }
                                case 23:
                                case 43: {
                                    value = readInt2(cmd, pos);
                                    pos += 4;
                                    if (keyTime == time) {
                                        // Bit 0x800000 in the operand stands for bit 3 of
                                        // stateFlags. For example, 0x800001 becomes 0x000009
                                        // before it is applied.
                                        if ((value & 0x800000) != 0) {
                                            value = (value & ~0x800000) | 8;
                                        }
                                        entity.stateFlags |= value;
                                    } break;
                                }
                                case 24:
                                case 44: {
                                    value = readInt2(cmd, pos);
                                    pos += 4;
                                    if (keyTime == time) {
                                        if ((value & 0x800000) != 0) {
                                            value = (value & ~0x800000) | 8;
                                        }
                                        entity.stateFlags &= ~value;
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
                                    int idVal;
                                    if (keyTime == time) {
                                        if (subType < 0) {
                                            subType = -subType;
                                        }
                                        switch (subType) {
                                            case 1: {
                                                idVal = 6;
                                                activeSlot = idVal;
                                                setValue(idVal, 3, 1, dataId);

                                                if (entity == null || entity.type != 8) {
                                                    setValue(activeSlot, 2, 1, 1082);
                                                } else {
                                                    setValue(activeSlot, 2, 1, entity.params[11]);
                                                }
                                                setStage((byte) 6, dataId);
                                                player2.handleEvent(null, 26, 0, 0, 0);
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
                                                if (!autoRepeat) {
                                                    gameState = 14;
                                                    brightness = 255;
                                                    animPhase = 0;
                                                    fadeLevel = 0;
                                                } else if (chapter == 0) {
                                                    // Only in chapter 0 does this record progress for
                                                    // the current level and advance to the next level
                                                    // given by levelOrder.
                                                    saveBuffer[1 + currentLevel2]++;
                                                    gameState = 11;
                                                    chapter++;
                                                    currentLevel2 = levelOrder[ chapter ];
                                                } break;
                                            }
                                            case 7: {
                                                activateEntity(dataId);
                                                break;
                                            }
                                            case 8: {
                                                Entity tp;
                                                if ((tp = selectEntity(dataId, false)) != null) {
                                                    tp.stateFlags |= (1 << 7);
                                                } break;
                                            }
                                            case 9: {
                                                // checkpoint
                                                checkpoint = player2;
                                                player2.checkpointId = dataId;
                                                player2.handleEvent(player2, 1, 0, 0, 0);
                                                break;
                                            }
                                            case 10: {
                                                setStage((byte) 8, 50);
                                                break;
                                            }
                                            case 11: {
                                                // Sound is toggled only when the requested state
                                                // (dataId 1 means on) differs from the current one.
                                                if ((dataId == 1) != soundOn) {
                                                    toggleSoundVolume();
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
                                                stopTrack();
                                                if (currentLevel2 == 31) {
                                                    gameState = 8;
                                                } else {
                                                    gameState = 22;
                                                    paused = true;
                                                    elapsedBase = levelSeconds * 1000;
                                                }
                                                animPhase = 0;
                                                nextState = 18;
                                                // Returning here ends processing for this tick, so
                                                // later tracks and scripts are not run. The count
                                                // covers only the scripts seen so far.
                                                return activeCount;
                                            }
                                            case 21: {
                                                enemyCooldown = dataId;
                                                break;
                                            }
                                        }

                                    } if (time >= keyTime) {
                                        idVal = time - keyTime + 1;
                                        if (subType == 4) {
                                            if (time < keyTime + dataId) {
                                                // Fade-in over dataId ticks: n counts from 1, so
                                                // dataId 5 gives 51, 102, 153, 204 and 255.
                                                brightness = 255 * idVal / dataId;
                                            }
                                        } else if (subType == 12) {
                                            if (time < keyTime + dataId) {
                                                // Fade-out over dataId ticks: dataId 5 gives 204,
                                                // 153, 102, 51 and 0.
                                                brightness = 255 - 255 * idVal / dataId;
                                            }
                                        } else if (subType == 0) {
                                            // This has no end tick and clamps at 255. dataId must
                                            // be nonzero here and in the two fades above, or the
                                            // division throws ArithmeticException.
                                            brightness = 255 * idVal / dataId;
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
                                    short reservedParam = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        switch (subType) {
                                            case 1: {
                                                int ttid = 6;
                                                activeSlot = ttid;
                                                setValue(ttid, 2, 1, reservedParam);
                                                setValue(activeSlot, 3, 1, dataId);
                                                setStage((byte) 6, dataId);
                                                player2.handleEvent(null, 26, 0, 0, 0);
                                                break;
                                            }
                                            case 2: {
                                                if (!autoRepeat) {
                                                    actionIndex = 0;
                                                    scrollTargetX = dataId;
                                                    scrollTargetY = reservedParam;
                                                } break;
                                            }
                                            case 3: {
                                                Entity tp;
                                                if ((tp = findEntity(dataId)) != null) {
                                                    tp.stateFlags |= reservedParam;
                                                }
                                                // register in the message queue if flag 0x10 is set
                                                if (reservedParam == 16 && tp != null && (tp.stateFlags & (1 << 16)) != 0) {
                                                    if (!messageQueue.contains(tp)) {
                                                        messageQueue.addElement(tp);
                                                    }
                                                } break;
                                            }
                                            case 4: {
                                                Entity tp;
                                                if ((tp = findEntity(dataId)) != null) {
                                                    tp.stateFlags &= ~reservedParam;
                                                } break;
                                            }
                                            case 5: {
                                                Entity tp;
                                                if ((tp = findEntity(dataId)) instanceof Scene) {
                                                    ((Scene) tp).setMode(0);
                                                    ((Scene) tp).setMode(reservedParam);
                                                } break;
                                            }
                                            case 6: {
                                                value = dataId;
                                                activeSlot = dataId;
                                                flags[22] = reservedParam;
                                                setStage((byte) 11, 0);
                                                break;
                                            }
                                        }
                                    }
                                    if (time >= keyTime) {
                                        if (subType == 16) {
                                            bonusTimer = dataId;
                                            int value1 = time - keyTime;
                                            if (value1 <= 6) {
                                                // Overlay cycle counted in ticks since the key.
                                                // Alpha falls from 255 to 0 over ticks 0 to 6, stays
                                                // 0 until reservedParam + 6, then rises back to 255
                                                // over 4 ticks, then is cleared. With reservedParam
                                                // 20, ticks 26 to 30 give 0, 63, 127, 191 and 255,
                                                // and tick 31 ends the bonus.
                                                overlayAlpha = 255 - 255 * value1 / 6;
                                            } else if (value1 < reservedParam + 6) {
                                                overlayAlpha = 0;
                                            } else if (value1 <= reservedParam + 10) {
                                                overlayAlpha = 255 * (value1 - (reservedParam + 6)) / 4;
                                            } else {
                                                overlayAlpha = 0;
                                                bonusTimer = -1;
                                            }
                                        } else if (subType == 7) {
                                            activeItemSlot = dataId;
                                            if (keyTime == time) {
                                                // The countdown restarts from 260000 on the key
                                                // tick. It is then reduced on every tick, the key
                                                // tick included, by reservedParam times the frame
                                                // time.
                                                elapsedBase = 260000;
                                            }
                                            elapsedBase -= reservedParam * frameTimeMs;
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
                                    if (keyTime == time && (trash = selectEntity(id, false)) != null) {
                                        int v11 = (1 << 7);
                                        trash.stateFlags |= v11;
                                    } break;
                                }
                                case 103: {
                                    int subType = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        nextState = subType;
                                    } break;
                                }
                                case 104: {
                                    int value1 = 0;
                                    // The two operand bytes are skipped unread.
                                    pos += 2;
                                    if (keyTime == time) {
                                        stopTrack();
                                    } break;
                                }
                                case 106: {
                                    int subType = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        ((Actor) entity).frames = frameData[(entity.sprite.variant == 0 ? 0 : 1)][subType];
                                    } break;
                                }
                                case 107: {
                                    if (keyTime == time) {
                                        entity.stateFlags |= (1 << 11);
                                    } break;
                                }
                                case 108: {
                                    if (keyTime == time) {
                                        entity.deactivate(false);
                                        entity.stateFlags |= (1 << 7);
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
                                        entity.handleEvent(null, 22, 0, 0, subType);
                                    } break;
                                }
                                case 111: {
                                    int mask = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        entity.stateFlags |= mask;
                                        // Setting bit 4 also queues the entity once; clearing it
                                        // in action 112 takes it out of the queue.
                                        if ((mask & (1 << 4)) != 0) {
                                            if (!messageQueue.contains(entity)) {
                                                messageQueue.addElement(entity);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 112: {
                                    int mask = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        entity.stateFlags &= ~mask;
                                        if ((mask & (1 << 4)) != 0) {
                                            messageQueue.removeElement(entity);
                                        }
                                    }
                                    break;
                                }
                                case 113: {
                                    int value2 = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime < time) {
                                        moved = 1;
                                        targetX = (entity.x >> 8) + value2 * (keyTime - time + 1);
                                        targetY = entity.y >> 8;
                                        endTime = keyTime;
                                    }
                                    break;
                                }
                                case 114: {
                                    int value1 = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime < time) {
                                        moved = 1;
                                        targetX = (entity.x >> 8);
                                        targetY = (entity.y >> 8) + value1;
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
                                    Actor pp;
                                    int subType = readShort(cmd, pos);
                                    pos += 2;
                                    int reserved = readShort(cmd, pos);
                                    pos += 2;
                                    if (keyTime == time) {
                                        pp = (Actor) player2;
                                        pp.target = (Actor) entity;

                                        switch (subType) {
                                            case 1:
                                                setStage((byte) 12, 0);
                                                break;
                                            case 3:
                                                setStage((byte) 10, 10);
                                                break;
                                            case 4:
                                                setStage((byte) 14, reserved);
                                                break;
                                            case 5:
                                                setStage((byte) 15, 0);
                                                break;
                                        }
                                    } break;
                                }
                                case 117: {
                                    if (keyTime == time) {
                                        entity.stateFlags |= (1 << 21);
                                    } break;
                                }
                                case 118: {
                                    if (keyTime == time) {
                                        entity.stateFlags &= ~(1 << 21);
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
                                        mob.setMode(subType);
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
                                    if (keyTime == time && !autoRepeat) {
                                        // An entity with bit 3 set is enqueued under id -1 instead
                                        // of its own id.
                                        enqueue(7, ((entity.stateFlags & (1 << 3)) == 0 ? entity.id : -1), value, 0, 0, duration, 1);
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
                                // confirmHeld on every tick the scan passes this keyframe.
                                case 126: {
                                    confirmHeld = false;
                                    break;
                                }
                                case 127: {
                                    if (keyTime == time) {
                                        runEntities();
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
                        loopEnd++;
                        phase = 1;
                        if (endTime >= 0) {
                            // Linear interpolation that reaches the target exactly at endTime.
                            // With camX 0, target 100 and endTime four ticks ahead, the step is
                            // 100 / 5 = 20 per tick. Truncated remainders are absorbed on the last
                            // tick, where the divisor is 1.
                            int value5 = (targetX - camX) / (endTime - time + 1);
                            int value6 = (targetY - camY) / (endTime - time + 1);

                            // A camera step of 240 or more horizontally, or 280 or more
                            // vertically, in one tick is flagged as a jump rather than a scroll.
                            if (value5 >= 240 || value5 <= -240
                                    || value6 >= 280 || value6 <= -280) {
                                jumped = true;
                            } // end if

                            camX += value5;
                            camY += value6;
                        } // end if
                    } else if (entity != null && endTime >= 0) {
                        // Entity positions are fixed point with 8 fractional bits, while targets
                        // are in whole units. Target 10 becomes 2560 here, and x >> 8 elsewhere
                        // converts back. The camera is moved in whole units without this shift.
                        int tpx = targetX << 8;
                        int tpy = targetY << 8;
                        entity.x += (tpx - entity.x) / (endTime - time + 1);
                        entity.y += (tpy - entity.y) / (endTime - time + 1);
                        entity.updatePosition();

                    } // end if
                } // end for(trackNum)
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
        // entityCount2 - 1. For example, with 10 entities, id 4 and entityCount2 0, only indices 3
        // to 4 are searched.
        int h = Math.min(entityCount - 1, id);
        int l = Math.max(0, id - entityCount2 - 1);
        int m = h;
        while (l <= h) {
            int dx;
            if ((dx = entities[m].id) > id) {
                h = m;
            } else {
                if (dx >= id) {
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
            if ((entity = findEntity(id)) != null && (entity.stateFlags & (1 << 31)) == 0) {
                entity.activate();
                return entity;
            } int index;
            if ((index = findScriptIndex(id)) >= 0 && blockPositions[index] < 0) {
                runScript(index);
            }
        } return null;
    }

    public static Entity selectEntity(int id, boolean b) {
        if (id > 0) {
            Entity entity;
            if ((entity = findEntity(id)) != null && (entity.stateFlags & (1 << 31)) == 0) {
                entity.deactivate(b);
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
        if (frameTimer > 0 && (lockMask & mask) != 0) {
            return;
        }
        keysDown |= mask;
        keyPending     &= ~mask;
        // index of the highest set bit of mask
        int digit;
        int threshold;
        // This finds the index of the highest set bit of mask by binary search. For mask 0x20:
        // below 65536, so digit 0 and threshold 256. Then 32 < 256 gives threshold 16, 32 >= 16
        // gives digit 4 and threshold 64, 32 < 64 gives threshold 32, and 32 >= 32 gives digit 5.
        // A zero or negative mask ends in slot 0. With several bits set, only the highest one is
        // recorded.
        if (mask >= 65536) {
            digit = 16;
            threshold = 16777216;
        } else {
            digit = 0;
            threshold = 256;
        }
        if (mask >= threshold) {
            digit += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }
        if (mask >= threshold) {
            digit += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }
        if (mask >= threshold) {
            digit += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }
        if (mask >= threshold) {
            digit++;
        }
        // This stores the time between the last two presses of the same key, in animFrame units.
        keyDuration[digit] = animFrame - keyDownTime[digit];
        keyDownTime[digit] = animFrame;
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        if (frameTimer > 0 && (lockMask & mask) != 0) {
            return;
        }
        // Keys outside immediateReleaseMask are not released at once. They are only marked in
        // keyReleasedMask and stay in keysDown for now.
        if ((mask & immediateReleaseMask) == 0) {
            keyReleasedMask |= mask;
            return;
        }
        keysDown &= ~mask;
    }

    public static void setKeyLock(int keys, int delay) {
        lockMask = keys;
        frameTimer = delay;
        // Locked keys are cleared from every input mask, so a key held when the lock starts does
        // not stay down or pending through it.
        int clr = lockMask;
        keysDown           &= ~clr;
        immediateReleaseMask &= ~clr;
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
    public static boolean isSpecialKeyDown(int k) {
        return (keysNewlyReleased & 0x4020) != 0;
    }


}
