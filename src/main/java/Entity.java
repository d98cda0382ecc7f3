/*
 * One object of the level map. The level loader makes plain Entities for scenery and triggers;
 * Actor and its subclasses add behaviour. Positions and boxes carry 8 fractional bits, so >> 8
 * turns them into pixels. An entity is active while flag 0x10000 is set: activation puts it into
 * GameCanvas.activeEntities (ticked and updated every frame) and, with flag 0x10, into
 * GameCanvas.activeColliders (the collidables); updateTriggerRegions drops inactive ones from both.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {

    int x;
    int y;
    /**
     * Height above the ground; drawing lifts the body by it.
     */
    int height;
    int kind;
    int id;
    /**
     * Bit 0 mirrors the sprite, bit 1 flips it; 0x10000 active, 0x20000 killed, 0x8000000 hidden,
     * 0x40000000 held by a script, 0x80000000 created at run time.
     */
    int flags;
    /**
     * The level record after the type and id: [0], [1] position in pixels, [2] low flag bits, [3]
     * start animation.
     */
    short[] attrs;
    /**
     * Left, top, right, bottom, filled by computeBounds.
     */
    int[] box;
    Sprite sprite;
    /**
     * Current animation of sprite, and the step reached in it.
     */
    int spriteAnim;
    int time;
    static int[] scratchBox = new int[4];

    /**
     * The rectangle of the current frame, or 10 pixels square around the position without a
     * sprite.
     */
    int[] computeBounds() {
        if (box == null) {
            box = new int[4];
        }
        if (sprite != null) {
            sprite.getBox(box, sprite.findFrame(spriteAnim, time), x, y, flags, 0, 0);
        } else {
            box[0] = x - 1280;
            box[1] = y - 1280;
            box[2] = x + 1280;
            box[3] = y + 1280;
        }
        return box;
    }

    int[] getBounds() {
        return box == null ? computeBounds() : box;
    }

    void setState(int n) {
        spriteAnim = n;
        time = 0;
    }

    void draw(Graphics g) {
        drawBody(g);
    }

    /**
     * The graphics are translated to world pixels, so the body is drawn at the position itself.
     */
    void drawBody(Graphics g) {
        if (sprite != null) {
            sprite.draw(g, spriteAnim, time, x >> 8, (y - height) >> 8, flags & 3, 0, 0);
        }
    }

    /**
     * Called after a projectile's box was put into scratchBox; nothing more is drawn for it.
     */
    void drawOverlay(Graphics g, boolean filled) {
    }

    void update() {
    }

    /**
     * Advances the animation one step, looping at its end.
     */
    void tick() {
        if (sprite != null && ++time >= sprite.frameCount(spriteAnim)) {
            time = 0;
        }
    }

    /**
     * Events: 0 hit, 1 run the link script, others by kind; a plain entity ignores them.
     */
    void receiveEvent(Entity source, int code, int eventX, int eventY, int value) {
    }

    void setActive(boolean on) {
        if (!on) {
            flags &= ~0x10000;
            return;
        }
        flags |= 0x10000;
        if (!GameCanvas.activeEntities.contains(this)) {
            GameCanvas.activeEntities.addElement(this);
        }
        if ((flags & 0x10) != 0 && !GameCanvas.activeColliders.contains(this)) {
            GameCanvas.activeColliders.addElement(this);
        }
    }

    /**
     * Activation by id or script also brings back a killed entity.
     */
    void activate() {
        flags &= ~0x20000;
        setActive(true);
    }

    /**
     * A killed entity is not activated again by entering the view.
     */
    void deactivate(boolean kill) {
        if (kill) {
            flags |= 0x20000;
        }
        setActive(false);
    }

    /**
     * The view reached this entity: it starts afresh (an Actor's reset runs its kind's set-up).
     */
    void touch() {
        reset();
        setActive(true);
    }

    void setEnabled(boolean on) {
        if (on) {
            flags &= ~0x20000;
        } else {
            flags |= 0x20000;
        }
    }

    void toggle() {
        setActive((flags & 0x10000) == 0);
    }

    void reset() {
    }

    boolean collidesWith(int[] r) {
        return intersects(getBounds(), r);
    }

    void moveTo(int newX, int newY) {
        x = newX;
        y = newY;
        computeBounds();
    }

    static boolean contains(int px, int py, int[] r) {
        return px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3];
    }

    static boolean intersects(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Whether the line from (x1, y1) to (x2, y2) reaches into r, tested by its bounding box.
     */
    static boolean withinBounds(int x1, int y1, int x2, int y2, int[] r) {
        return Math.min(x1, x2) <= r[2] && Math.max(x1, x2) >= r[0] && Math.min(y1, y2) <= r[3] && Math.max(y1, y2) >= r[1];
    }

    /**
     * Saves flags, animation and position, 14 bytes, and returns the offset after them.
     */
    int writeState(byte[] out, int offs) {
        GameCanvas.writeInt(out, offs, flags);
        GameCanvas.writeShort(out, offs + 4, (short) spriteAnim);
        GameCanvas.writeInt(out, offs + 6, x);
        GameCanvas.writeInt(out, offs + 10, y);
        return offs + 14;
    }

    /**
     * loadGame empties activeEntities first, so an entity saved active is put back into it.
     */
    int readState(byte[] in, int offs) {
        flags = GameCanvas.readIntAt(in, offs);
        setState(GameCanvas.readShort(in, offs + 4));
        moveTo(GameCanvas.readIntAt(in, offs + 6), GameCanvas.readIntAt(in, offs + 10));
        if ((flags & 0x10000) != 0) {
            setActive(true);
        }
        return offs + 14;
    }
}
