/*
 * An actor with stats: the level's creatures (types 5, 6, 7, 10, 32, 36, 39, 41, 43, 47, 54, 56
 * and 58) and, through Scene, the hero. Its stats are row tier of Actor.statTable, scaled by
 * scaleStats; hits (event 0) take health, and at 0 it goes to action 6.
 */
public class Pickup extends Actor {

    int tier;
    int health;
    /**
     * Frame until which hits are ignored, -1 for none; a projectile's hit sets it 5 frames ahead.
     */
    long stamp = -1;
    /**
     * The type this pickup was cloned from.
     */
    int baseKind;

    /**
     * Set by kind 8 flavors 13 to 15 while one of them is busy.
     */
    static Actor busy;
    static Actor leader;
    static Actor owner;
    static int timer;
    /**
     * Drawn over the button-mash stage when set.
     */
    static Entity overlay;
    static byte[][] sharedFrames;
    static byte[][] sharedAltFrames;

    Pickup() {
        health = getMaxValue();
    }

    Entity findTarget() {
        return target;
    }

    /**
     * Puts the pickup at pixel position (px, py). The four values after it (40, 107, 320, 332 from
     * the kind 77 recipe) are not read here.
     */
    void place(int px, int py, int a, int b, int c, int d) {
        moveTo(px << 8, py << 8);
    }

    /**
     * On set-up (event 3) a creature takes the records of animation set kind and the stat row tier
     * attrs[9].
     */
    public void handleEvent(Entity other, int event, int sourceX, int sourceY, int seq) {
        super.handleEvent(other, event, sourceX, sourceY, seq);
        if (event == 3 && kind != 1) {
            animation = kind;
            tier = attrs[9];
            health = getMaxValue();
        }
    }

    /**
     * Kind 10 is taken when the hero reaches it: XP from column 6 and gold from column 7 of its
     * row. Kind 5 walks (2) to the hero once he is within 80 pixels and, when he is within the 4
     * pixels computeSweptBounds adds ahead, attacks (4) and hits him.
     */
    public void update() {
        super.update();
        Scene hero = GameCanvas.heroActor;
        if (kind == 10 && collidesWith(hero.computeSweptBounds())) {
            short[] row = scaleStats(statTable[tier], 0);
            hero.receiveEvent(this, 23, 210, 0, row[7]);
            hero.receiveEvent(this, 17, 0, 0, row[6]);
            deactivate(true);
        } else if (kind == 5 && (action == 0 || action == 2 || action == -1)) {
            int next = 0;
            int heading = angle;
            if (hero.health > 0 && isWithin(hero.x, hero.y, 80 << 8)) {
                faceTowardPoint(hero.x, hero.y);
                next = findOverlapping(2L) != null ? 4 : 2;
            }
            if (next != action || angle != heading) {
                updateState(next);
                if (animIndex != -1) {
                    setDirectionalFrame(readData(1));
                }
                if (next == 4) {
                    hero.receiveEvent(this, 0, x, y, 0x100);
                }
            }
        }
    }

    public void receiveEvent(Entity source, int code, int eventX, int eventY, int value) {
        if (code != 0 || value == 0 || action == -2 || health <= 0 || GameCanvas.animFrame < stamp) {
            super.receiveEvent(source, code, eventX, eventY, value);
            return;
        }
        int damage = computeDamage((Actor) source, value);
        health -= damage;
        if (label != null) {
            GameCanvas.enqueue(6, id, GameCanvas.addLogLine(label), 0, -40, 8, 1);
        } else {
            GameCanvas.enqueue(13, id, -damage, 0, -40, 8, 1);
        }
        if (health <= 0) {
            health = 0;
            updateState(6);
        }
    }
}
