/**
 * Extends Entity with collision boxes chosen per kind, facing and directional frame selection,
 * stat scaling, damage rolls and a timer that moves an actor from one action to the next.
 * computeBounds and the tile helpers fill box or area around the current position, in units scaled
 * by 256. Each box either has a fixed size for its kind or comes from rectangles stored in the
 * sprite's sequence data. Facing is kept in angle as degrees, and setDirectionalFrame turns a base
 * frame plus that angle into a frame offset and the mirror bit 1 of flagBits. computeDamage scales
 * attacker and victim stat rows through scaleStats, which writes into the shared spriteCache
 * buffers, and reports misses and crits through the static label. setAction and updateAnimation
 * use frameMark and the animation entry at animIndex to time each action and chain to the next.
 */
public class Actor extends Entity {

  /**
   * Facing in degrees, -1 until set; since -1 % 360 is -1 in Java, it matches no angle range that
   * requires 0 or more.
   */
  int angle = -1;
  int action;
  /**
   * When not -1, setAction switches to this action instead of the requested one, and
   * updateAnimation moves to it as soon as the current action's time is up.
   */
  int pendingAction = -1;
  /**
   * Value of canvas.animFrame when the current action's timer started; updateAnimation measures
   * elapsed time from it.
   */
  int frameMark;
  int frameDelay;
  int frameOffset;
  Actor parent;
  private static int cachedIndex;
  int colorR;
  int colorG;
  int colorB;
  public static short[] bounds;
  /**
   * Entry found by findDataIndex for the current action, or -1 when there is none, in which case
   * the readData-based timing and facing refresh are skipped.
   */
  int animIndex = -1;
  /**
   * Elapsed time of the current action, 83 per animation frame since frameMark; static, so each
   * updateAnimation call overwrites it for all actors.
   */
  public static int remainingTime;
  public static final byte[][] frameTable = {
      {0, 2, 0, 0},
      {0, 1, 0, 0},
      {0, 0, 0, 0},
      {1, 2, 0, 0}};

  private static byte[][] flagTable = {{0}, {1}};
  /**
   * Second box in the same left, top, right, bottom layout as box, filled by setAltBoundsFromTile.
   */
  int[] area;

  static short[][] mapData;
  static short[][] animTable;
  /**
   * Rows start with a kind and a sub-key; findStatRow returns a whole row, and scaleStats reads
   * multipliers from its columns 3 to 8.
   */
  static short[][] costTable;
  /**
   * Reusable output buffers for scaleStats. Slot 0 serves getMaxValue, and slots 1 and 2 hold the
   * attacker and victim rows in computeDamage. Each slot must be allocated before use and is
   * overwritten by the next call with the same slot.
   */
  static short[][] spriteCache = new short[3][];
  /**
   * Text from the last computeDamage call: the miss string, the negative damage with the crit
   * string, or null.
   */
  static String label;
  private static boolean staticFlag;


  /**
   * Returns box as left, top, right, bottom around x and y in 256-scaled units, so 2560 is 10
   * units; for kind 20 that spans x - 2560 to x + 2560 and y - 2560 to y + 7360. Kinds not listed
   * use the Entity box.
   */
  int[] computeBounds() {
    if (box == null) {
      box = new int[4];
    }
    if (kind == 12) {
      box[0] = x - 5760;
      box[1] = y - 6400;
      box[2] = box[0] + 11520;
      box[3] = box[1] + 9600;
    } else if (kind == 13 && (action != 104) && (action != 105) && (action != 102)) {
      // The wide fixed box applies only while stats[4] is negative and neither frame nor stats[7]
      // is one of the excluded values. Otherwise the Entity box is used, narrowed by 2560 on each
      // side when stats[7] is 6.
      if ((stats[4] < 0) && (frame != 5) && (stats[7] != 5) && (stats[7] != 6)) {
        box[0] = x - 7360;
        box[1] = y;
        box[2] = box[0] + 15040;
        box[3] = box[1] + 11520;
        if (action == 103) {
          box[0] -= 640;
          box[2] += 640;
        }
      } else {
        box = super.computeBounds();
        if (stats[7] == 6) {
          box[0] += 2560;
          box[2] -= 2560;
        }
      }
    } else if (kind == 20) {
      box[0] = x - 2560;
      box[1] = y - 2560;
      box[2] = box[0] + 5120;
      box[3] = box[1] + 9920;
    } else if (kind == 57) {
      if ((frame >= 6) && (frame <= 8)) {
        box[0] = x - 2560;
        box[1] = y - 2560;
        box[2] = box[0] + 4800;
        box[3] = box[1] + 9920;
      } else {
        box[0] = x - 2560;
        box[1] = y - 2560;
        box[2] = box[0] + 4800;
        box[3] = box[1] + 4800;
      }
    } else if (kind == 2 || kind == 8 || kind == 37 || kind == 61 || kind == 18) {
      box[0] = x - 2560;
      box[1] = y - 2560;
      box[2] = box[0] + 4800;
      box[3] = box[1] + 4800;
      if (kind == 8) {
        // Kind 8 adjusts the small default box by the sub-type in stats[8]: 9 raises the top, 22
        // or 4 to 7 with flag 0x2000 lowers the bottom, and 20 pushes the left edge far out.
        // Sub-types 2 and 3 replace the box entirely.
        if (stats[8] == 9) {
          box[1] -= 5120;
        } else if ((stats[8] == 22 || (stats[8] >= 4 && stats[8] <= 7)) && (flagBits & 0x2000) != 0) {
          box[3] += 10240;
        } else if (stats[8] == 20) {
          box[0] -= 25600;
        }
        if ((stats[8] == 2) && (frame == 23 || sprite.type == 28)) {
          box[0] = x - 5120;
          box[1] = y - 640;
          box[2] = box[0] + 10240;
          box[3] = box[1] + 7680;
        }
        if (stats[8] == 3) {
          box[0] = x - 3840;
          box[1] = y - 4800;
          box[2] = box[0] + 7360;
          box[3] = box[1] + 7360;
        }
      }
    } else if (kind == 26 || kind == 51) {
      box[0] = x - 2560;
      box[1] = y - 2560;
      box[2] = box[0] + 4800;
      box[3] = box[1] + 4800;
    } else if (kind == 48 || (kind == 35 && action == 0) || kind == 24 || kind == 11) {
      box[0] = x - 3200;
      box[1] = y - 3200;
      box[2] = box[0] + 6400;
      box[3] = box[1] + 6400;
    } else if (kind == 70) {
      // With stats[6] at 0, box is returned as it was: left over from the previous call, or all
      // zeros if it was just allocated.
      if (stats[6] == 0) {
        return box;
      }
      if (stats[10] == 1 || stats[10] == 4) {
        box[0] = x - 3840;
        box[1] = y - 10240;
        box[2] = box[0] + 7680;
        box[3] = box[1] + 14720;
      } else {
        // Other modes copy the four values from computeCorners into the existing box array.
        System.arraycopy(computeCorners(), 0, box, 0, box.length);
      }
    } else if (kind == 79) {
      box[0] = x - 3840;
      box[1] = y + 5120;
      box[2] = box[0] + 7680;
      box[3] = box[1] + 3200;
    } else if (kind == 3 || kind == 4 || kind == 21) {
      box[0] = x - 2560;
      box[1] = y - 1920;
      box[2] = box[0] + 5120;
      box[3] = box[1] + 3840;
    } else if (kind == 60) {
      box[0] = x - 11520;
      box[1] = y - 6400;
      box[2] = box[0] + 23040;
      box[3] = box[1] + 19840;
    } else if (kind == 63) {
      box[0] = x - 1920;
      box[1] = y + 3200;
      box[2] = box[0] + 3840;
      box[3] = box[1] + 3840;
    } else if (kind == 62) {
      box[0] = x - 5120;
      box[1] = y - 3840;
      box[2] = box[0] + 10240;
      box[3] = box[1] + 5760;
    } else if (kind == 93) {
      box[0] = x - 3200;
      box[1] = y - 3200;
      box[2] = box[0] + 6400;
      box[3] = box[1] + 5120;
    } else if (kind == 81) {
      // Box taken from stats as whole units: left and top from stats[0] and stats[1], width and
      // height from stats[3] and stats[4], all shifted left by 8.
      box[0] = stats[0] << 8;
      box[1] = stats[1] << 8;
      box[2] = (stats[0] + stats[3]) << 8;
      box[3] = (stats[1] + stats[4]) << 8;
    } else if (kind == 28 || kind == 22) {
      setBoundsFromTile();
      // An empty tile rectangle leaves box[3] at 0, which switches to the Entity box instead.
      if (box[3] == 0) {
        box = super.computeBounds();
      }
    } else if (kind == 9 || kind == 76) {
      setBoundsFromTile();
    } else if (kind == 77) {
      box[0] = x;
      box[1] = y;
      box[2] = box[0] + (stats[3] << 8);
      box[3] = box[1] + (stats[4] << 8);
    } else if (kind == 72) {
      box[0] = x;
      box[1] = y;
      box[2] = x + (stats[3] << 8);
      box[3] = y + (stats[4] << 8);
    } else if (kind == 25 && (action == 375 || action == 377)) {
      // For these actions only the top-left corner takes the position; right and bottom are set to
      // 0.
      box[0] = x;
      box[1] = y;
      box[2] = 0;
      box[3] = 0;
    } else {
      box = super.computeBounds();
      if (kind == 28) {
        box[3] -= 320;
      } else if (kind == 59) {
        box[3] += 3840;
      }
    }
    return box;
  }

  /**
   * Reads the first rectangle of the current frame. frameStarts[k] to frameStarts[k + 1] is the
   * frame's range of rectangles, and each rectangle is four bytes of sequenceData starting at
   * start * 4. Offsets are read as signed bytes and sizes as unsigned, all shifted left by 8.
   * Without sprite data an existing box is left untouched.
   */
  final void setBoundsFromTile() {
    if (box == null) {
      box = new int[4];
    }
    if (sprite == null || sprite.frameStarts == null) {
      return;
    }
    int frameIndex = sprite.findFrame(frame, time);
    short start = sprite.frameStarts[frameIndex];
    short end = sprite.frameStarts[frameIndex + 1];
    int col = (end - start);
    // A frame with no rectangles gives an all-zero box, which computeBounds detects through
    // box[3].
    if (col < 1) {
      box[0] = 0;
      box[1] = 0;
      box[2] = 0;
      box[3] = 0;
      return;
    }

    int idx = start << 2;
    // Bit 1 of flagBits mirrors horizontally, making the left edge x minus the offset minus the
    // width. Offset 0 and width 8 give x to x + 2048 unmirrored, and x - 2048 to x mirrored.
    if ((flagBits & 1) == 0) {
      box[0] = x + (sprite.sequenceData[idx++] << 8);
      box[1] = y + (sprite.sequenceData[idx++] << 8);
      box[2] = box[0] + ((sprite.sequenceData[idx++] & 0xff) << 8);
      box[3] = box[1] + ((sprite.sequenceData[idx] & 0xff) << 8);
    } else {
      // mirrored: flip the box around the x position
      box[0] = x - (sprite.sequenceData[idx++] << 8) - (sprite.sequenceData[idx + 1] << 8);
      box[1] = y + (sprite.sequenceData[idx++] << 8);
      box[2] = box[0] + ((sprite.sequenceData[idx++] & 0xff) << 8);
      box[3] = box[1] + ((sprite.sequenceData[idx] & 0xff) << 8);
    }
  }

  /**
   * Fills area the same way from the frame's second rectangle, at (start + 1) * 4; a frame with
   * fewer than two rectangles gives an all-zero area.
   */
  void setAltBoundsFromTile() {
    if (area == null) {
      area = new int[4];
    }
    if (sprite == null || sprite.frameStarts == null) {
      return;
    }
    int frameIndex = sprite.findFrame(frame, time);
    short start = sprite.frameStarts[frameIndex];
    short end = sprite.frameStarts[frameIndex + 1];
    int col = (end - start);
    if (col > 1) {
      int idx = (start + 1) << 2;
      if ((flagBits & 1) == 0) {
        area[0] = x + (sprite.sequenceData[idx++] << 8);
        area[1] = y + (sprite.sequenceData[idx++] << 8);
        area[2] = area[0] + ((sprite.sequenceData[idx++] & 0xff) << 8);
        area[3] = area[1] + ((sprite.sequenceData[idx] & 0xff) << 8);
      } else {
        area[0] = x - (sprite.sequenceData[idx++] << 8) - (sprite.sequenceData[idx + 1] << 8);
        area[1] = y + (sprite.sequenceData[idx++] << 8);
        area[2] = area[0] + ((sprite.sequenceData[idx++] & 0xff) << 8);
        area[3] = area[1] + ((sprite.sequenceData[idx] & 0xff) << 8);
      }
    } else {
      area[0] = 0;
      area[1] = 0;
      area[2] = 0;
      area[3] = 0;
    }
  }

  final void faceTowardsTile(int i, int j) {
    // Deltas are passed to computeAngle in whole units after dropping 8 bits; with an active
    // entry, its slot 1 value is reapplied as the base frame so the sprite follows the new facing.
    angle = canvas.computeAngle(i - x >> 8, j - y >> 8);
    if (animIndex != -1) {
      setDirectionalFrame(readData(1));
    }
  }

  /**
   * Derives angle from the current frame, taken in groups of three: remainder 0 gives 270,
   * remainder 1 gives 0 (180 when mirrored), and remainder 2 gives 90. For example, mirrored frame
   * 7 gives 180, while frames 198 and 99 to 101 keep their angle.
   */
  final void updateFacing() {
    if (frame == 198 || (frame >= 99 && frame <= 101)) {
      return;
    }
    if (frame == 38) {
      angle = 270;
    }
    if ((frame % 3) == 0) {
      angle = 270;
      return;
    }
    if ((frame % 3) == 1) {
      if ((flagBits & 1) != 0) {
        angle = 180;
        return;
      }
      angle = 0;
      return;
    }
    if ((frame % 3) == 2) {
      angle = 90;
    }
  }

  // Picks the frame variant and mirroring for the current facing angle
  final void setDirectionalFrame(int i) {
    // A negative base frame leaves frame and flags unchanged.
    if (i < 0) {
      return;
    }
    // Some kinds first shift the base frame into their own range; kind 3 with a parent turns base
    // 2 into 20, and kind 44 with stats[3] of 53 adds 47.
    if ((kind == 1) && (canvas.player2.dataSource != null)) {
      if ((i >= 6) && (i <= 12)) {
        i += 99;
      }
    } else if (kind == 3 && parent != null && pendingAction != 126) {
      if ((i >= 0) && (i <= 3)) {
        i += 18;
      } else if (i == 24) {
        i = 21;
      }
    } else if (kind == 8 && stats[8] == 15) {
      if ((parent != null) && (i >= 0) && (i <= 3)) {
        i += 12;
      }
    } else if (kind == 44 && stats[5] == 0 && (stats[3] == 53 || stats[3] == 50 || stats[3] == 56)) {
      i += stats[3] - 6;
    }

    int j1 = angle % 360;
    if ((sprite != canvas.sprites[0] || i >= 186)) {
      // Frames 237 and 238 of sprites[0] also use bit 2 of flagBits, which is set only for angles
      // 45 to 135.
      if (sprite == canvas.sprites[0] && (i == 237 || i == 238)) {
        if (j1 > 135 && j1 < 225) {
          setFrame(i + 1);
          flagBits |= 1;
          flagBits &= ~2;
        } else if (j1 >= 45 && j1 <= 135) {
          setFrame(i);
          flagBits &= ~1;
          flagBits |= 2;
        } else if (j1 >= 225 && j1 <= 315) {
          setFrame(i);
          flagBits &= ~1;
          flagBits &= ~2;
        } else if (j1 > 315 || j1 < 45) {
          setFrame(i + 1);
          flagBits &= ~1;
          flagBits &= ~2;
        }
      } else if ((sprite == canvas.sprites[17] && i < 24) || (sprite == canvas.sprites[28] && i < 33) || sprite == canvas.sprites[27] || sprite == canvas.sprites[3] || (sprite == canvas.sprites[21] && i < 12) || (sprite == canvas.sprites[2] && i < 27) || (sprite == canvas.sprites[26] && i < 24)) {
        // Three frames per base: 225 to 315 uses the base, 45 to 135 uses base + 2, and the rest
        // use base + 1, mirrored only strictly between 135 and 225. So 180 gives base + 1 with bit
        // 1 set.
        if (j1 > 135 && j1 < 225) {
          setFrame(i + 1);
          flagBits |= 1;
        } else if (j1 >= 45 && j1 <= 135) {
          setFrame(i + 2);
          flagBits &= ~1;
        } else if (j1 >= 225 && j1 <= 315) {
          setFrame(i);
          flagBits &= ~1;
        } else if (j1 > 315 || j1 < 45) {
          setFrame(i + 1);
          flagBits &= ~1;
        }
      } else if ((sprite == canvas.sprites[26] && i >= 44) || sprite == canvas.sprites[36] || (sprite == canvas.sprites[20] && i == 6) || (sprite == canvas.sprites[0] && i >= 239 && i <= 244)) {
        // Covers only 0 to 180: 0 to 45 uses the base, 45 to 75 base + 1, 75 to 115 base + 2 with
        // the mirror bit kept, 115 to 135 base + 1 mirrored, and 135 to 180 the base mirrored.
        // Angles above 180 match no branch and change nothing.
        if (j1 >= 0 && j1 < 45) {
          setFrame(i);
          flagBits &= ~1;
        } else if (j1 > 135 && j1 <= 180) {
          setFrame(i);
          flagBits |= 1;
        } else if (j1 >= 45 && j1 < 75) {
          setFrame(i + 1);
          flagBits &= ~1;
        } else if (j1 > 115 && j1 < 145) {
          setFrame(i + 1);
          flagBits |= 1;
        } else if (j1 >= 75 && j1 <= 115) {
          setFrame(i + 2);
        }
      } else if ((sprite == canvas.sprites[29] && i < 12) || sprite == canvas.sprites[34] || sprite == canvas.sprites[42]) {
        if (j1 > 135 && j1 < 225) {
          setFrame(i + 1);
          flagBits |= 1;
        } else if (j1 >= 45 && j1 <= 135) {
          setFrame(i + 2);
          flagBits &= ~1;
        } else if (j1 >= 225 && j1 <= 315) {
          setFrame(i);
          flagBits &= ~1;
        } else if (j1 > 315 || j1 < 45) {
          setFrame(i + 1);
          flagBits &= ~1;
        }
      } else if (sprite == canvas.sprites[24] && i < 12) {
        // Two frames only: mirrored strictly between 90 and 270, base frame above 180 and base + 1
        // otherwise, so 200 gives the base mirrored.
        if (j1 > 90 && j1 < 270) {
          flagBits |= 1;
        } else {
          flagBits &= ~1;
        }

        if (j1 > 180) {
          setFrame(i);
        } else {
          setFrame(i + 1);
        }
      } else {
        // Other sprites keep the base frame and change the mirror bit only at exactly 0 or 180.
        if (j1 == 180) {
          flagBits |= 1;
        } else if (j1 == 0) {
          flagBits &= ~1;
        }
        setFrame(i);
      }
    } else {
      // sprites[0] below frame 186 uses the same three-frame mapping.
      if (j1 > 135 && j1 < 225) {
        setFrame(i + 1);
        flagBits |= 1;
      } else if (j1 >= 45 && j1 <= 135) {
        setFrame(i + 2);
        flagBits &= ~1;
      } else if (j1 >= 225 && j1 <= 315) {
        setFrame(i);
        flagBits &= ~1;
      } else if (j1 > 315 || j1 < 45) {
        setFrame(i + 1);
        flagBits &= ~1;
      }
    }
  }

  public final void setColor(int i, int j, int k) {
    colorR = i;
    colorG = j;
    colorB = k;
  }


  /**
   * Snaps facing to the nearest axis angle; when both deltas have equal size the horizontal one
   * wins, and a target at the actor's own position gives 180.
   */
  public final void faceTowardPoint(int k, int l) {
    int i1 = k - x;
    int j1 = l - y;
    if (Math.abs(i1) < Math.abs(j1)) {
      if (j1 > 0) {
        angle = 90;
      } else {
        angle = 270;
      }
    } else if (i1 > 0) {
      angle = 0;
    } else {
      angle = 180;
    }
  }

  /**
   * The key comes from stats[9] for kinds 47 and 10 and from stats[8] for 54, 32 and 58, and is 0
   * for any other kind. The first costTable row matching both kind and key is returned, or row 0
   * when none matches. stats must be non-null for every listed kind except 10.
   */
  public final short[] findStatRow() {
    short i = 0;
    if (kind == 47) {
      i = stats[9];
    } else if (kind == 10 && stats != null) {
      i = stats[9];
    } else if (kind == 54) {
      i = stats[8];
    } else if (kind == 32) {
      i = stats[8];
    } else if (kind == 58) {
      i = stats[8];
    } else if (kind == 54) {
      i = stats[8];
    }
    for (int index = 0; index < costTable.length; index++) {
      if (kind == costTable[index][0] && i == costTable[index][1]) {
        return costTable[index];
      }
    }
    return costTable[0];
  }

  /**
   * Copies source into spriteCache[slot], which must be at least source.length long, then scales
   * columns 6, 2, 3, 4, 7 and 12 by findStatRow columns 3 to 8.
   */
  public final short[] scaleStats(short[] source, int slot) {
    short[] result = spriteCache[slot];
    System.arraycopy(source, 0, result, 0, source.length);
    short[] stats = findStatRow();
    // multipliers are 8.8 fixed point, rounded
    result[6] = (short) (((long) result[6] * stats[3] + 128L) >> 8);
    result[2] = (short) (((long) result[2] * stats[4] + 128L) >> 8);
    result[3] = (short) (((long) result[3] * stats[5] + 128L) >> 8);
    result[4] = (short) (((long) result[4] * stats[6] + 128L) >> 8);
    result[7] = (short) (((long) result[7] * stats[7] + 128L) >> 8);
    result[12] = (short) (((long) result[12] * stats[8] + 128L) >> 8);
    // Kind 1 replaces columns 2 to 4 with canvas.flags values, discarding their scaling.
    if (kind == 1) {
      result[2] = (short) canvas.flags[203];
      result[3] = (short) canvas.flags[204];
      result[4] = (short) canvas.flags[205];
    }
    // Flag 0x8000 raises five columns by half with integer division, so 7 becomes 10. Otherwise,
    // on level 15, column 6 becomes its value times (flags[15] + 2) / 2 and column 7 is multiplied
    // by flags[15] + 1.
    if ((flagBits & 0x8000) != 0) {
      result[2] = (short) ((result[2] * 3) / 2);
      result[3] = (short) ((result[3] * 3) / 2);
      result[4] = (short) ((result[4] * 3) / 2);
      result[7] = (short) ((result[7] * 3) / 2);
      result[12] = (short) ((result[12] * 3) / 2);
    } else if (canvas.currentLevel2 == 15) {
      int boost = canvas.flags[15] + 1;
      result[6] = (short) ((result[6] * boost + result[6]) / 2);
      result[7] = (short) (result[7] * boost);
    }
    // Column 3 is a divisor in computeDamage, so 0 becomes 1.
    if (result[3] == 0) {
      result[3] = 1;
    }
    return result;
  }

  /**
   * Pickups read column 7 of their own tier's scaled row; other actors read column 1 of player2's
   * tier. The short is read unsigned and the result is at least 1.
   */
  public final int getMaxValue() {
    int tier = 0;
    int index = 7;

    if (this instanceof Pickup) {
      tier = ((Pickup) this).tier;
    } else {
      tier = canvas.player2.tier;
      index = 1;
    }
    return Math.max(1, scaleStats(mapData[tier], 0)[index] & 0xffff);
  }

  /**
   * Only a Pickup target, or kind 8 or 3 using player2's stats, goes through the stat formula; any
   * other target gets baseDamage back unchanged.
   */
  public final int computeDamage(Actor attacker, int baseDamage) {
    if (baseDamage == 0) {
      return 0;
    }

    // Damage from kind 20 with any parent, or from kinds 300 and 11 whose parent is a Pickup, is
    // credited to that parent.
    if (attacker.kind == 20 && attacker.parent != null) {
      attacker = attacker.parent;
    }
    if (attacker.kind == 300 && attacker.parent != null && (attacker.parent instanceof Pickup)) {
      attacker = attacker.parent;
    }

    if (attacker.kind == 11 && attacker.parent != null && (attacker.parent instanceof Pickup)) {
      attacker = attacker.parent;
    }

    Pickup victim = null;
    if (this instanceof Pickup) {
      victim = (Pickup) this;
    } else if (kind == 8 || kind == 3) {
      victim = canvas.player2;
    }
    if (victim == null) {
      return baseDamage;
    }
    if (attacker instanceof Pickup) {
      Pickup attackerPickup = (Pickup) attacker;
      short[] attackerStats = attackerPickup.scaleStats(mapData[attackerPickup.tier], 1);
      short attackPower;
      // Kind 1 attacks with column 9 and others with column 6. Weapon type 5 doubles column 2 and
      // halves column 3, and type 7 doubles column 4, changing only the cached copies.
      if (attacker.kind == 1) {
        attackPower = attackerStats[9];
        if (Scene.weaponSlot != -1) {
          if (Scene.weaponType == 5) {
            attackerStats[2] <<= 1;
            attackerStats[3] /= 2;
          } else if (Scene.weaponType == 7) {
            attackerStats[4] <<= 1;
          }
        }
      } else {
        attackPower = attackerStats[6];
      }

      // Slot 2 keeps the victim row from overwriting the attacker row in slot 1.
      short[] victimStats = victim.scaleStats(mapData[victim.tier], 2);
      if (victim.kind == 1 && Scene.weaponSlot != -1) {
        if (Scene.weaponType == 5) {
          victimStats[2] <<= 1;
          victimStats[3] /= 2;
        } else if (Scene.weaponType == 7) {
          victimStats[4] <<= 1;
        }
      }

      // Rounded base * attacker column 2 * power / victim column 3, still scaled by 256; base 1,
      // 10 and 20 over 8 give (200 + 4) / 8 = 25.
      int adjusted = (int) ((((long) baseDamage * attackerStats[2] * attackPower) + (victimStats[3] / 2)) / victimStats[3]);
      int roll = canvas.randomRange(1, 100);

      // Miss chance is 5 plus about 5 times the victim's relative lead in column 4, clamped to
      // 0..75. Victim 30 against attacker 20 gives 5 + ((2560 * 5 / 20 + 128) >> 8) = 8. Both
      // column 4 values are divisors here and must not be zero.
      int missChance = 5 + ((((victimStats[4] - attackerStats[4]) << 8) * 5 / attackerStats[4] + 128) >> 8);
      if (missChance < 0) {
        missChance = 0;
      }
      missChance = Math.min(missChance, 75);
      // Crit chance is 5 plus about 5 times attacker over victim column 4, with the same clamp; 20
      // against 30 gives 5 + ((25600 / 30 + 128) >> 8) = 8.
      int critChance = 5 + ((((attackerStats[4]) << 8) * 5 / victimStats[4] + 128) >> 8);
      if (critChance < 0) {
        critChance = 0;
      }
      critChance = Math.min(critChance, 75);

      // Rolls from 1 to missChance miss unless bit 0x40000 of adjusted is set; with missChance 8
      // that is rolls 1 to 8.
      if (roll <= missChance && (adjusted & 0x40000) == 0) {
        label = canvas.getString(1159);
        return 0;
      }

      // Rolls of 100 - critChance and above double the damage, so critChance 8 covers 92 to 100.
      if (roll >= 100 - critChance) {
        adjusted <<= 1;
      }
      // random spread of 90% to 110%, then back from 8.8 fixed point
      int finalPct = canvas.randomRange((adjusted * 90 + 50) / 100, (adjusted * 110 + 50) / 100) >> 8;
      // A hit never reports zero.
      if (finalPct == 0) {
        finalPct = 1;
      }
      if (roll >= 100 - critChance) {
        label = -finalPct + " " + canvas.getString(1158);
      } else {
        label = null;
      }
      return finalPct;
    } else {
      // Non-Pickup attackers use player2's unscaled row, column 6, with the same 90% to 110%
      // spread but no shift by 8.
      short[] stats = mapData[canvas.player2.tier];
      int dmg = canvas.randomRange((stats[6] * 90 + 50) / 100, (stats[6] * 110 + 50) / 100);
      label = null;
      return dmg;
    }
  }

  /**
   * Asks canvas.createEntity for an entity at the position, links it to owner through parent, and
   * stores param with bit 0x100 added.
   */
  static Actor createSpawnUnit(Actor owner, int x, int y, int param) {
    Actor a;
    (a = canvas.createEntity(300, 11, x, y)).parent = owner;
    a.param = param | 0x100;
    return a;
  }

  /**
   * Creates an effect at the position with depth 8000 beyond the owner's, sets flag 0x10 and
   * parent, then picks its frame from base 237 and the given facing.
   */
  static void spawnEffect(Actor owner, int x, int y, int facing) {
    Actor effect;
    (effect = canvas.createEntity(57, 0, x, y)).depth = owner.depth + 8000;
    effect.angle = facing;
    effect.flagBits |= 0x10;
    effect.parent = owner;
    effect.setDirectionalFrame(237);
  }


  /**
   * Fires event 18 with the old action when the action changes, and event 10 with the new one just
   * before storing it. A pending action overrides i after the frameMark decision, and animIndex,
   * frameDelay and frameOffset come from the matching entry.
   */
  private void setAction(int i) {
    if (action != i) {
      handleEvent(this, 18, 0, 0, action);
    }
    // Kind 1 is cast to Scene here, so it must be one; its action 0 becomes 128 while scriptData
    // is set.
    if ((kind == 1) && (i == 0) && (((Scene) this).scriptData != null)) {
      i = 128;
    }
    // For kinds 7, 54, 56, 47, 36 and 43, the timer is not restarted when the new action is 5,
    // 102, 193, 146 or 135, or when kind 36 is already in action 5.
    if ((kind != 7 && kind != 54 && kind != 56 && kind != 47 && kind != 36 && kind != 43)) {
      frameMark = canvas.animFrame;
    } else if (((kind != 36) || action != 5) && (i != 5) && (i != 102) && (i != 193) && (i != 146) && i != 135) {
      frameMark = canvas.animFrame;
    }
    if (pendingAction != -1) {
      i = pendingAction;
    }

    animIndex = findDataIndex(i);
    if (animIndex != -1) {
      frameDelay = readData(3);
      // A duration of 32767 sets frameOffset to 768, and updateAnimation then ends the action by
      // time or once frameDelay is 0.
      if (readData(2) == 32767) {
        frameOffset = 768;
      }
    } else {
      frameDelay = 0;
    }

    handleEvent(this, 10, 0, 0, i);
    action = i;
  }

  /**
   * Elapsed time grows by 83 per animation frame, so 12 frames give 996 and end an action whose
   * slot 2 duration is 996 or less. Without an entry, or with duration 0, only flag 0x10000000
   * forces the advance.
   */
  public final void updateAnimation() {
    boolean advance = false;
    remainingTime = (canvas.animFrame - frameMark) * 83;

    if (animIndex != -1 && readData(2) != 0) {
      if (remainingTime >= readData(2)) {
        advance = true;
      } else if (readData(2) == 32767 && frameDelay == 0) {
        advance = true;
      }
    } else if ((flagBits & 0x10000000) != 0) {
      advance = true;
    }
    // A pending action takes precedence over the entry's follow-up in slot 4. remainingTime is
    // recomputed after updateState so it is measured against the frame mark as it stands
    // afterwards.
    if (advance && pendingAction != -1) {
      updateState(pendingAction);
      remainingTime = (canvas.animFrame - frameMark) * 83;
      return;
    }

    // A slot 4 value of -1 means no follow-up, so the action stays.
    if (advance && animIndex != -1 && readData(4) != -1) {
      updateState(readData(4));
      remainingTime = (canvas.animFrame - frameMark) * 83;
    }
  }
}
