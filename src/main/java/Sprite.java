import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite sheet: one PNG, the rectangles cut from it, frames made of those rectangles, and
 * animations made of frames. The data (data/sprites.py writes it) is big-endian:
 *
 *   u8  bands              the image holds this many colour variants as equal bands stacked
 *                          top to bottom; setVariant(v) draws from band v
 *   u16 R, then R times    u16 x, u16 y, u8 w, u8 h: a rectangle of band 0
 *   u16 F, (F + 1) times u16 partStart, then partStart[F] parts: u16 rect, s16 dx, s16 dy,
 *                          s8 slot. Frame k is parts partStart[k] .. partStart[k + 1] - 1; a
 *                          part draws its rectangle with the top left corner at (x + dx, y + dy).
 *                          A slot of 0 or more lets the remap table pick another rectangle:
 *                          rect + remap[slot] while remap is set and long enough.
 *   u8  boxes              0 for none; 1: (F + 1) times u16 frameStarts, the boxes of frame
 *                          k being frameStarts[k] .. frameStarts[k + 1] - 1 (the first is the
 *                          body box, the second the area box), then frameStarts[F] boxes of
 *                          s8 x, s8 y, u8 w, u8 h (boxData), in pixels from the point the
 *                          frame is drawn at
 *   u16 A, (A + 1) times u16 stepStart, then stepStart[A] steps: u16 frame, u8 ticks.
 *                          Animation a is steps stepStart[a] .. stepStart[a + 1] - 1; its time
 *                          runs from 0 to the sum of its ticks
 *   the rest               the PNG
 *
 * Bit 0 of the draw flags mirrors (left edge x - dx - w), bit 1 flips (top edge y - dy - h).
 * In "/fonts" and "/sprites" each sheet is preceded by its size; a tileset file is one sheet.
 */
public final class Sprite {
    // Set before an actor's body is drawn: the actor's row of GameCanvas.frameData, or null.
    static byte[] remap;
    // Sprites that still need setState(3) once the sprite files are read; this format has none.
    static Sprite[] effects = new Sprite[0];
    static Sprite[] layers = new Sprite[0];

    // The slot number the sprite was made for.
    int kind;
    // 0 until loaded, 1 loaded, 2 kept when a level is loaded (the fonts and the UI sheet).
    int mode;
    short[] frameStarts;
    byte[] boxData;

    private Image image;
    private int bandHeight;
    private int variant;
    private int[] rectX, rectY, rectW, rectH;
    private short[] partStart, partRect, partX, partY;
    private byte[] partSlot;
    private short[] stepStart, stepFrame;
    private byte[] stepTicks;

    Sprite(int slot) {
        kind = slot;
    }

    // Reads exactly size bytes: the tables, then the PNG that fills the rest.
    void load(DataInputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        in.readFully(data);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream d = new DataInputStream(bytes);
        int bands = d.readUnsignedByte();
        int n = d.readUnsignedShort();
        rectX = new int[n];
        rectY = new int[n];
        rectW = new int[n];
        rectH = new int[n];
        for (int i = 0; i < n; i++) {
            rectX[i] = d.readUnsignedShort();
            rectY[i] = d.readUnsignedShort();
            rectW[i] = d.readUnsignedByte();
            rectH[i] = d.readUnsignedByte();
        }
        int frames = d.readUnsignedShort();
        partStart = readShorts(d, frames + 1);
        n = partStart[frames];
        partRect = new short[n];
        partX = new short[n];
        partY = new short[n];
        partSlot = new byte[n];
        for (int i = 0; i < n; i++) {
            partRect[i] = d.readShort();
            partX[i] = d.readShort();
            partY[i] = d.readShort();
            partSlot[i] = d.readByte();
        }
        if (d.readUnsignedByte() != 0) {
            frameStarts = readShorts(d, frames + 1);
            boxData = new byte[frameStarts[frames] * 4];
            d.readFully(boxData);
        }
        stepStart = readShorts(d, d.readUnsignedShort() + 1);
        n = stepStart[stepStart.length - 1];
        stepFrame = new short[n];
        stepTicks = new byte[n];
        for (int i = 0; i < n; i++) {
            stepFrame[i] = d.readShort();
            stepTicks[i] = d.readByte();
        }
        int at = size - bytes.available();
        image = Image.createImage(data, at, size - at);
        bandHeight = image.getHeight() / bands;
        mode = 1;
    }

    private static short[] readShorts(DataInputStream d, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = d.readShort();
        }
        return a;
    }

    // A tileset file: one sheet through openResource.
    void loadFile(String name) throws IOException {
        InputStream in = GameCanvas.openResource(name);
        load(new DataInputStream(in), in.available());
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    // Called with 1 after a tileset is loaded and with 3 on effects and layers; the sheet is
    // complete once load returns, so there is nothing left to prepare.
    void setState(int state) {
    }

    void unload() {
        image = null;
        rectX = rectY = null;
        rectW = rectH = null;
        partStart = partRect = partX = partY = null;
        partSlot = null;
        frameStarts = null;
        boxData = null;
        stepStart = stepFrame = null;
        stepTicks = null;
        mode = 0;
    }

    // Draws animation anim at time (0 .. frameCount(anim) - 1). The last two arguments are
    // always 0.
    void draw(Graphics g, int anim, int time, int x, int y, int flags, int unused1, int unused2) {
        drawFrame(g, findFrame(anim, time), x, y, flags);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // MIDP transforms: TRANS_MIRROR is 2, TRANS_MIRROR_ROT180 (a vertical flip) is 1, and
        // both together make TRANS_ROT180, 3.
        int transform = (flags & 1) << 1 | (flags >> 1 & 1);
        for (int p = partStart[frame]; p < partStart[frame + 1]; p++) {
            int r = partRect[p];
            int slot = partSlot[p];
            if (remap != null && slot >= 0 && slot < remap.length) {
                r += remap[slot];
            }
            int w = rectW[r];
            int h = rectH[r];
            int px = (flags & 1) == 0 ? x + partX[p] : x - partX[p] - w;
            int py = (flags & 2) == 0 ? y + partY[p] : y - partY[p] - h;
            g.drawRegion(image, rectX[r], rectY[r] + variant * bandHeight, w, h, transform, px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Number of ticks the animation lasts.
    int frameCount(int anim) {
        int ticks = 0;
        for (int s = stepStart[anim]; s < stepStart[anim + 1]; s++) {
            ticks += stepTicks[s] & 0xFF;
        }
        return ticks;
    }

    // The frame shown at time; a time past the end shows the last step.
    int findFrame(int anim, int time) {
        int s = stepStart[anim];
        while (s < stepStart[anim + 1] - 1 && time >= (stepTicks[s] & 0xFF)) {
            time -= stepTicks[s++] & 0xFF;
        }
        return stepFrame[s];
    }

    // Fills out with the first box of frame, for a frame drawn at (x, y) in 8.8 fixed point.
    void getBox(int[] out, int frame, int x, int y, int flags, int unused1, int unused2) {
        int i = frameStarts[frame] << 2;
        int w = (boxData[i + 2] & 0xFF) << 8;
        int h = (boxData[i + 3] & 0xFF) << 8;
        out[0] = (flags & 1) == 0 ? x + (boxData[i] << 8) : x - (boxData[i] << 8) - w;
        out[1] = (flags & 2) == 0 ? y + (boxData[i + 1] << 8) : y - (boxData[i + 1] << 8) - h;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    // Width of a glyph frame: the width of its first rectangle.
    int charAdvance(int glyph) {
        return rectW[partRect[partStart[glyph]]];
    }

    // Chooses the colour variant (the band of the image) drawn from now on.
    void setVariant(int variant) {
        this.variant = variant;
    }

    // A tileset's variant picks the fill behind its tiles: 0 day, 1 dusk, others night.
    int getStyle() {
        return variant;
    }

    // Called when a level's sprites are about to be dropped and loaded: no remap table is left
    // over from the previous level.
    static void reset(int phase) {
        remap = null;
    }

    // Called with (2, 150) after the fonts, (0, 220) and (3, 220) after the sprite files and
    // (1, 100) after the tilesets; this format has no palettes to adjust.
    static void setPalette(int group, int level) {
    }

    // 1 .. n: callers take a tick counter modulo the result.
    static int random(int n) {
        return 1 + (GameCanvas.random.nextInt() & 0x0fff) % n;
    }
}
