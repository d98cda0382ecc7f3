/**
 * Drives an actor that takes over the canvas view while it is in range. Action 0 waits until the
 * actor is in range, then claims canvas.currentMenu. Action 101 then sets canvas.keyCount and
 * canvas.hpMax on each update, in the way chosen by params[5]. Leaving range hands the view back.
 * Positions are fixed point with 8 fractional bits, so they are shifted right by 8 before use.
 */
public class Actor extends Entity {

  int action;
  Actor parent;
  public static final byte[][] frameTable;
  public static short[] bounds;
  private static int cachedIndex;
  int[] area;
  private static byte[][] flagTable = {{0}, {1}};

  /**
   * Velocity is zeroed before event 3 and setAction, so the current action restarts from rest.
   * Bounds are recomputed last, so hitBox matches the state that setAction leaves.
   */
  public final void reset() {
    velX = 0;
    velY = 0;
    handleEvent(this, 3, 0, 0, 0);
    setAction(action);
    computeBounds();
  }


  public final void updateState2() {
    if ((flags & 65536) == 0) {
      return;
    }

    // hitBox is built lazily here because the mode 2 branch reads its corners.
    if (hitBox == null) {
      computeBounds();
    }

    short mode = params[5];
    switch (action) {
      case 0:
        if (isInRange()) {
          // Only one actor owns currentMenu at a time. The previous owner gets updateState(0)
          // before this actor takes over.
          if (canvas.currentMenu != null) {
            canvas.currentMenu.updateState(0);
            canvas.currentMenu = null;
            canvas.phase = 2;
          }
          canvas.currentMenu = this;
          action = 101;
          if (mode != 2) {
            handleEvent2(this, 19, 0, 0, 0);
          }
        }
        break;

      case 101:
        // Mode 4 keeps control even after isInRange turns false.
        if (mode == 4 || isInRange()) {
          switch (mode) {
            case 2:
              if ((flags & 536870912) == 0) {
                // hitBox holds fixed-point corners, so averaging and shifting gives the pixel
                // center. For example, corners 25600 and 76800 average to 51200, which shifts to
                // 200, and 200 - 120 = 80.
                int centerX = ((hitBox[0] + hitBox[2]) / 2 >> 8) - 120;
                int centerY = ((hitBox[1] + hitBox[3]) / 2 >> 8) - 140;
                // If either inset corner taken from canvas.filterIds is not free, the view is
                // pinned to the hitBox center. Otherwise params[9] becomes 15 and event 19 fires.
                if (!isFreeAt(canvas.filterIds[0] + 1, canvas.filterIds[1] + 1) || !isFreeAt(canvas.filterIds[2] - 1, canvas.filterIds[3] - 1)) {
                  canvas.phase = 2;
                  canvas.keyCount = centerX;
                  canvas.hpMax = centerY;
                  return;
                }
                params[9] = 15;
                handleEvent2(this, 19, 0, 0, 0);
                return;

              } else {
                // With flag bit 536870912 set, the view follows placeCamera plus the offsets in
                // params[6] and params[7], as in the default mode.
                canvas.placeCamera();
                canvas.keyCount += params[6];
                canvas.hpMax += params[7];
                return;

              }

            case 3:
              short targetId = params[8];
              Entity target = canvas.findEntity(targetId);
              // stop following once the target is no longer valid
              boolean targetValid = (target.flags & 65536) != 0 && (target.flags & 134348800) == 0;
              if (!targetValid) {
                canvas.currentMenu = null;
                canvas.phase = 2;
                updateState(0);
                handleEvent2(this, 20, 0, 0, 0);
                setActive(false);
                return;
              }
              // halfway point towards the target, clamped to 220 units
              Entity screen = canvas.activeScreen;
              int worldX = (target.posX - screen.posX) >> 8;
              int worldY = (target.posY - screen.posY) >> 8;

              int screenW = 220;
              int screenH = 220;
              // For example, (440, 110) takes the final branch when the angle is below 45 or above
              // 315. That gives worldY = 220*110/440 = 55 and worldX = 220. The other branches
              // scale against the negative y, negative x and positive y edges.
              if (Math.abs(worldX) > screenW || Math.abs(worldY) > screenH) {
                int angle = canvas.computeAngle(worldX, worldY);
                if (angle <= 315 && angle >= 45) {
                  if (angle > 225) {
                    worldX = (-screenH * worldX) / worldY;
                    worldY = -screenH;
                  } else if (angle > 135) {
                    worldY = (-screenW * worldY) / worldX;
                    worldX = -screenW;
                  } else {
                    worldX = (screenW * worldX) / worldY;
                    worldY = screenW;
                  }
                } else {
                  worldY = (screenW * worldY) / worldX;
                  worldX = screenW;
                }
              }

              // Continuing the example, halving adds 110 and 27 to the screen position.
              worldX = (screen.posX >> 8) + (worldX >> 1);
              worldY = (screen.posY >> 8) + (worldY >> 1);

              canvas.keyCount = worldX - 120 + params[6];
              canvas.hpMax = worldY - 140 + params[7];
              canvas.phase = 2;
              break;
            default:
              canvas.placeCamera();
              canvas.keyCount += params[6];
              canvas.hpMax += params[7];
              return;

          }

        } else {
          // The view is released only if this actor still owns it, so an actor that lost control
          // does not clear another actor's claim.
          if (canvas.currentMenu == this) {
            canvas.currentMenu = null;
            canvas.phase = 2;
            handleEvent2(this, 20, 0, 0, 0);
          }
          updateState(0);
        }
        break;

    }
  }


  private void updateBehavior() {
    switch (action) {
      case 0:
        canvas.enqueue(1, -1, 15, 1, 0, posX >> 8, posY >> 8);
        break;

      case 556:
        parent = canvas.player2;
        collideWithOthers(132608, 378452525050758368L);
        break;

      case 2:
        canvas.enqueue(1, -1, 15, 1, 0, posX >> 8, posY >> 8);
        // For example, from 18432 the timer reaches 6144 on the second call, where the hit check
        // can run, and 0 on the third.
        timer -= 6144;
        if (timer <= 6144 && isFreeAt(canvas.player2.hitBox)) {
          Actor owner = parent;
          // Walks up the parent links to the first ancestor in phase 32, which is passed as the
          // source of event 0. The chain must reach such an ancestor.
          for (; owner.phase != 32; owner = owner.parent) {
          }
          canvas.player2.handleEvent2(owner, 0, 0, 0, 256);
          canvas.startShake(4);
          if (params[4] == -1) {
            updateState(553);
            break;
          }
        }
        // At 0 the timer is clamped. State 553 is chosen when params[4] is -1, else 552. The hit
        // branch above has already broken out when it chose 553.
        if (timer <= 0) {
          timer = 0;
          canvas.setNextTrack(8);
          if (params[4] == -1) {
            updateState(553);
            canvas.startShake(4);
          } else {
            updateState(552);
          }
        }
        break;

    }
  }

  static {
    // Four rows of four bytes each.
    frameTable = (new byte[][]{
        {
            0, 2, 0, 0
        }, {
        0, 1, 0, 0
    }, {
        0, 0, 0, 0
    }, {
        1, 2, 0, 0
    }
    });
  }

}
