/*
 * The hero, GameCanvas.heroActor. Its level is flags[211] and picks the stat row tier of
 * Actor.statTable: column 1 is the most health, 2 to 4 the base attack, defence and agility, 8 the
 * most energy and 10 the experience a level takes. applyChanges adds the equipped items (columns 5
 * to 7 of their equipmentTables rows) and keeps the results in flags: 203 to 205 the three stats,
 * 206 and 207 the most health and energy, 208 and 209 the experience and the next level's need.
 * renderFrame copies health and energy to flags[201] and flags[202] every frame.
 */
public class Scene extends Pickup {

    int energy;
    /**
     * While set, action 0 becomes 128 (setAction).
     */
    short[] scriptData;
    Object dataSource;
    /**
     * The effect of the item last used from the ring.
     */
    Actor summonedUnit;
    int countdown;
    int baseAction;
    /**
     * The last frame the hero was active; updateCamera waits on it.
     */
    int lastActiveFrame;

    static int weaponSlot = -1;
    static int weaponType;
    static int savedAngle = -1;
    /**
     * The flag (230 to 237) of the item the ring shows first.
     */
    static int ringItemFlag = -1;
    static int usedItemRow;
    static int footerText;
    /**
     * The flag whose rise the reward screen (subState 10) shows: 211 the hero's level.
     */
    static int rewardFlag;
    static int pendingItem;
    /**
     * While refilling is set, renderFrame refills health and energy by these steps up to the most.
     */
    static int healthStep;
    static int energyStep;
    static boolean refilling;
    static int gaugeValue;
    static boolean flagA;
    static boolean flagB;
    static boolean lockInput;
    static boolean paused;
    static Entity pendingTarget;
    static Entity pendingScene;
    static int cursorX = -1;
    static int cursorY = -1;

    /**
     * The hero's actions are the records of animation 0 in Actor.animStarts; he collides (flag 0x10).
     */
    Scene() {
        animation = 0;
        flags = 0x10;
        // The camera follows the hero of a level from its start.
        GameCanvas.camFocus = this;
        applyChanges();
        health = GameCanvas.flags[206];
        energy = GameCanvas.flags[207];
    }

    void applyChanges() {
        int[] f = GameCanvas.flags;
        short[] row = statTable[tier = f[211]];
        for (int i = 0; i < 3; i++) {
            int value = row[i + 2];
            // As in applyEquipmentRemap, the equipped id minus the group's first id is the row.
            for (int n = 0; n < 5; n++) {
                int r = f[215 + n] - GameCanvas.equipmentTables[n][0][0];
                if (r >= 0) {
                    value += GameCanvas.equipmentTables[n][r][i + 5];
                }
            }
            f[203 + i] = value;
        }
        f[206] = row[1];
        f[207] = row[8];
        f[209] = row[10];
    }

    /**
     * 17 adds experience, 23 adds value to flags[eventX] (201 and 202 stand for health and
     * energy); a hit that ends the hero's health ends the game.
     */
    public void receiveEvent(Entity source, int code, int eventX, int eventY, int value) {
        int[] f = GameCanvas.flags;
        if (code == 17) {
            f[208] += value;
            if (f[208] >= f[209] && tier + 1 < statTable.length) {
                f[208] -= f[209];
                f[211]++;
                applyChanges();
                health = f[206];
                energy = f[207];
                rewardFlag = 211;
                GameCanvas.setScene(20);
            }
        } else if (code == 23) {
            if (eventX == 201) {
                health = Math.min(health + value, f[206]);
            } else if (eventX == 202) {
                energy = Math.min(energy + value, f[207]);
            } else {
                f[eventX] += value;
            }
        }
        super.receiveEvent(source, code, eventX, eventY, value);
        if (code == 0 && health <= 0) {
            GameCanvas.gameState = 10;
            GameCanvas.pendingSound = 19;
        }
    }

    public void update() {
        super.update();
        applyInput();
    }

    // Stage 12 tests its runner against the target that timeline op 116 gave the hero.
    void refreshTarget() {
        target.computeBounds();
    }

    /**
     * While he stands (0, or -1 after reset) or walks (2), the arrows walk him (2) at the speed of
     * the action's record, no key makes him stand (0), and FIRE or 5 talks to a type-8 actor with a
     * block script (attrs[9], the one Actor marks as talkable) within the 4 pixels
     * computeSweptBounds adds ahead of him, or else starts action 4 and hits the
     * first creature there. The step is tried
     * here because slideAlongTiles works on a step taken: at a wall it stops him there and move
     * has nothing left to do.
     */
    void applyInput() {
        if (action != 0 && action != 2 && action != -1) {
            return;
        }
        Actor npc;
        if (GameCanvas.isKeyTapped(16416) && (npc = findOverlapping(1L << 8)) != null && npc.attrs[9] != -1) {
            npc.receiveEvent(this, 1, 0, 0, 0);
            return;
        }
        // 3 opens the item ring (setScene(12) stays in play when no item 230..237 is held).
        if (GameCanvas.isKeyTapped(8)) {
            GameCanvas.setScene(12);
            return;
        }
        int heading = GameCanvas.isKeyPressedOrTapped(4112) ? 180 : GameCanvas.isKeyPressedOrTapped(8256) ? 0 : GameCanvas.isKeyPressedOrTapped(1028) ? 270 : GameCanvas.isKeyPressedOrTapped(2304) ? 90 : -1;
        int next = GameCanvas.isKeyTapped(16416) ? 4 : heading < 0 ? 0 : 2;
        if (next != action || heading >= 0 && heading != angle) {
            if (heading >= 0) {
                angle = heading;
            }
            updateState(next);
            if (animIndex != -1) {
                setDirectionalFrame(readData(1));
            }
            Actor foe;
            if (next == 4 && (foe = findOverlapping(378452525050758368L)) != null) {
                foe.receiveEvent(this, 0, x, y, 0x100);
            }
        }
        if (next == 2 && animIndex != -1) {
            moveSpeed = readData(3);
            int oldX = x;
            int oldY = y;
            x = offsetX(moveSpeed);
            y = offsetY(moveSpeed);
            computeBounds();
            slideAlongTiles();
            if (moveSpeed != 0) {
                x = oldX;
                y = oldY;
                computeBounds();
            }
        }
    }

    /**
     * The level and the equipment come back with the flags, so the stats are made again.
     */
    public int readState(byte[] in, int offs) {
        offs = super.readState(in, offs);
        applyChanges();
        return offs;
    }
}
