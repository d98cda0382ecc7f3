import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int tickCount;
    public static int currentState;
    public static Vector messageQueue = new Vector(10);
    public static String statusText2;
    private static Graphics screenGraphics;
    private static String helpText;
    private static boolean[] flags2 = new boolean[10];
    public static int camX;
    public static int camY;
    public static int gameState;
    private static int[] enemyY;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] enemyType;
    private static byte[] enemyState;
    private static int nextEnemySlot;
    private static int enemyLimit;
    private static boolean hudVisible;
    private static boolean particlesInited;

    private static final int[] directionDeltas;
    private static boolean cloudsInitialized;
    static int actionIndex;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static byte[] compressedData;
    private static int cameraShakeTimer;
    private static long lastInputTime;
    private static long lastFrameTime;
    private static byte[] decodedData;
    private static int inputPos;
    private static short[] animationTable;

    // Returns the angle in degrees (0..359) of the vector (dx, dy), using a fixed-point tangent table.
    static int computeAngle(int dx, int dy) {
        boolean negX = false;
        boolean negY = false;
        if (dx < 0) {
            dx = 0 - dx;
            negX = true;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negY = true;
        }
        // (0,0) lands here and returns 90.
        if (dx == 0) {
            return negY ? 270 : 90;
        } else if (dy == 0) {
            return negX ? 180 : 0;
        } else {
            // ratio is dy/dx in 16.16 fixed point, so dx 4 and dy 2 give 32768. A dy of 32768 or
            // more overflows the shift. The loop reads enemyY[1..89], so that table must be filled
            // first.
            int ratio = (dy << 16) / dx;
            int angle = 1;
            while (angle < 90 && ratio >= enemyY[angle]) {
                angle++;
            }
            // Folds the first-quadrant angle back out by the original signs.
            if (!negX) {
                return !negY ? angle : 360 - angle;
            } else {
                return !negY ? 180 - angle : angle + 180;
            }
        }
    }

    private static void drawRain(Graphics g, int color) {
        Random rnd = new Random();

        // nextInt()%100 lies in -99..99, so drops start within ±237 px of camX and ±277 px of
        // camY. The drift and size flags are -1, 0 or 1.
        if (!hudVisible) {
            for (int i = 0; i < 120; i++) {
                particleX[i] = rnd.nextInt() % 100 * 240 / 100 + camX;
                particleY[i] = rnd.nextInt() % 100 * 280 / 100 + camY;
                enemyType[i] = rnd.nextInt() % 2;
                enemyState[i] = (byte) (rnd.nextInt() % 2);
            }
            particlesInited = false;
            hudVisible = true;
        }
        g.setColor(color);
        // The wind in nextEnemySlot steps one unit toward zero every third frame, then holds at
        // zero for about 51..109 frames before a new value in -7..7 is picked.
        if (gameState == 0) {
            if (enemyLimit > 1) {
                enemyLimit--;
            } else if (nextEnemySlot != 0) {
                nextEnemySlot -= nextEnemySlot > 0 ? 1 : -1;
                enemyLimit = 3;
                if (nextEnemySlot == 0) {
                    enemyLimit = 80 + rnd.nextInt() % 30;
                }
            } else {
                enemyLimit = 80 + rnd.nextInt() % 30;
                nextEnemySlot = randomRange(-7, 7);
            }
        }
        for (int i = 0; i < 120; i++) {
            if (gameState == 0) {
                particleX[i] += enemyType[i] + nextEnemySlot;
                particleY[i]++;
                if (enemyState[i] == 0) {
                    particleY[i]++;
                }
                // Wraps drops into the 240x280 window at the camera. The +240/+280 keeps the
                // remainder non-negative while one step stays under the window size.
                particleX[i] = (particleX[i] - camX + 240) % 240 + camX;
                particleY[i] = (particleY[i] - camY + 280) % 280 + camY;
            }
            // Zero-flag drops fall two pixels and draw as 2x2 squares; the others fall one pixel
            // and draw as single points.
            if (enemyState[i] != 0) {
                g.drawLine(particleX[i] - camX, particleY[i] - camY, particleX[i] - camX, particleY[i] - camY);
            } else {
                g.drawRect(particleX[i] - camX, particleY[i] - camY, 1, 1);
            }
        }
    }

    private static void drawClouds2(Graphics g) {
        // Shares particleX/particleY with drawRain and overwrites the first five slots.
        if (!cloudsInitialized) {
            for (int i = 0; i < 5; i++) {
                particleX[i] = randomRange(0, 240);
                particleY[i] = 40;
            }
            cloudsInitialized = true;
        }
        int lineCount = randomRange(1, 3);
        // setColor ignores the top byte, so the 255<<24 has no effect.
        g.setColor(255 << 24 | 53 << 16 | 46 << 8 | 44);
        for (int l = 0; l < lineCount; l++) {
            int divisions = randomRange(1, 3);
            int segHeight = 280 / divisions;
            // Dividing by divisions keeps a line's total horizontal drift within about ±8 px.
            int stepX = randomRange(-8, 8) / divisions;
            if (randomRange(0, 50) == 0) {
                particleX[l] = randomRange(0, 240);
            } else {
                particleX[l] += 1 + randomRange(-1, 1);
            }
            int x0 = particleX[l];
            int y0 = particleY[l];
            for (int j = 0; j < divisions; j++) {
                g.drawLine(x0, y0 + randomRange(-23, 23), x0 + (stepX), y0 + (segHeight) + randomRange(-23, 23));
                y0 += segHeight;
                x0 += stepX;
            }
        }
        int dustCount = randomRange(2, 8);
        for (int l = 0; l < dustCount; l++) {
            int sx = randomRange(10, 220);
            int sy = randomRange(50, 260);
            int len = randomRange(3, 10);
            for (int j = 0; j < len; j++) {
                g.drawLine(sx, sy, sx, sy);
                if (randomRange(0, 1) == 0) {
                    sx += directionDeltas[randomRange(0, 1)];
                } else {
                    sy += directionDeltas[randomRange(0, 1)];
                }
            }
        }
    }

    private static void drawSunRays() {
        int sunX = scrollTargetX - camX;
        int sunY = scrollTargetY - camY + 40;
        // actionIndex runs 0..20 and resets to -1 so the next call starts at 0. Each step turns
        // the wedges 20 degrees.
        actionIndex++;
        int rays = 6;
        int color = 255 << 16 | 255 << 8 | 255;
        screenGraphics.setColor(color);
        int radius = 240;
        for (int i = 0; i < rays; i++) {
            // Six 20-degree wedges sit 60 degrees apart, and radius 240 keeps them past the screen
            // edge.
            screenGraphics.fillArc(sunX - (radius), sunY - (radius), (radius * 2), (radius * 2), i * 360 / rays + 30 + actionIndex * 20, 20);
        }
        if (actionIndex >= 20) {
            actionIndex = -1;
        }
    }

    private static void drawVignette(Graphics g, int cx, int cy, int r) {
        int x = Math.max(r, 0);
        // corner is about 0.59·x and the rings run from x to about 1.08·x. For example, r=100
        // gives corner 58 and rings 100..108.
        int corner = x * 150 >> 8;
        g.setColor(255 << 24 | 0 << 16 | 0 << 8 | 0);
        for (int k = x; k < x * 277 >> 8; k++) {
            g.drawArc(cx - k, cy - k, k * 2, k * 2, 0, 360);
        }
        // Rings shifted one pixel left and right fill gaps left between integer arcs.
        for (int k = x; k <= x * 277 >> 8; k++) {
            g.drawArc(cx - k - 1, cy - k, k * 2, k * 2, 0, 360);
        }
        for (int k = x; k <= x * 277 >> 8; k++) {
            g.drawArc(cx - k + 1, cy - k, k * 2, k * 2, 0, 360);
        }
        g.fillTriangle(cx + x - corner, cy - x, cx + x, cy - x, cx + x, cy - x + corner);
        g.fillTriangle(cx + x - corner, cy + x, cx + x, cy + x, cx + x, cy + x - corner);
        g.fillTriangle(cx - x + corner, cy + x, cx - x, cy + x, cx - x, cy + x - corner);
        g.fillTriangle(cx - x + corner, cy - x, cx - x, cy - x, cx - x, cy - x + corner);
        // Areas outside the square around the circle are painted solid on a 240x320 screen.
        if (cy - x > 0) {
            g.fillRect(0, 0, 240, cy - x);
        }
        if (cx - x > 0) {
            g.fillRect(0, 0, cx - x, 320);
        }
        if (240 - cx + x > 0) {
            g.fillRect(cx + x, 0, 240 - cx + x, 320);
        }
        if (320 - cy + x > 0) {
            g.fillRect(0, cy + x, 240, 320 - cy + x);
        }
    }


    // Next byte of the compressed input, or 0xFF past its end.
    private static int readInputByte() {
        // cameraShakeTimer holds the input length here.
        if (inputPos == cameraShakeTimer) {
            return 255;
        }
        return compressedData[inputPos++] & 255;
    }

    // Range-decoder bit with adaptive probability at the given index.
    private static int decodeBit(int index) {
        // lastInputTime holds the coder range and lastFrameTime the code value. Probabilities are
        // 11-bit (2048 means certain), so range>>11 scales the split point, and each update moves
        // the probability 1/32 of the way toward the decoded bit.
        long bound = (lastInputTime >> 11) * (animationTable[index]);
        if (lastFrameTime < bound) {
            lastInputTime = bound;
            int delta = 2048 - (animationTable[index]);
            animationTable[index] += delta >> 5;
            // Renormalise once the range drops below 2^24 so the top byte keeps its precision; one
            // input byte is shifted in per step.
            if (lastInputTime < 16777216L) {
                lastFrameTime = lastFrameTime << 8 | readInputByte();
                lastInputTime <<= 8;
            }
            return 0;
        }
        lastInputTime -= bound;
        lastFrameTime -= bound;
        animationTable[index] -= animationTable[index] >> 5;
        if (lastInputTime < 16777216L) {
            lastFrameTime = lastFrameTime << 8 | readInputByte();
            lastInputTime <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int base, int bits) {
        int m = 1;
        for (int k = bits; k > 0; k--) {
            m = (m << 1) + decodeBit(base + m);
        }
        // Strips the leading 1 bit, so 3 bits give 0..7.
        return m - (1 << bits);
    }

    /**
     * Lengths 0..7 and 8..15 use 8-entry trees per posState, while 16..271 share one 8-bit tree.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 2 + 128 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 2 + 256, 8);
    }

    /**
     * Bits come least-significant first, unlike decodeBitTree.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int m = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    // Decodes an LZMA stream (13-byte header, then payload) into decodedData.
    private static void decompressLzma(byte[] data) {
        byte[] header = new byte[13];
        byte[] payload = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);

        int[] props = new int[5];
        for (int h = 0; h < 5; h++) {
            props[h] = header[h] & 255;
        }

        int outSize = 0;
        // Only the low four bytes of the size field are read and header bytes 9..12 are ignored,
        // so the output size must fit in an int.
        for (int k = 0; k < 4; k++) {
            outSize += (header[k + 5] & 255) << (k << 3);
        }

        // The properties byte packs (pb*5+lp)*9+lc. For example, 93 gives pb=2, lp=0, lc=3 and
        // probCount = 1846 + (768<<3) = 7990.
        int d = props[0];
        int pb = 0;
        while (d >= 45) {
            pb++;
            d -= 45;
        }
        int lp = 0;
        while (d >= 9) {
            lp++;
            d -= 9;
        }
        int lc = d;
        int probCount = 1846 + (768 << (lc + lp));
        decodedData = new byte[outSize];
        animationTable = new short[probCount];
        int outLen = outSize;
        byte[] inBuf = payload;
        int pbBits = pb;
        int lpBits = lp;
        int lcBits = lc;

        int probsDoubled = probCount << 1;
        int inLen = inBuf.length;
        int probLimit = 1846 + (768 << (lcBits + lpBits));
        short[] probs = animationTable;
        int state = 0;
        boolean afterMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pbBits) - 1;
        int lpMask = (1 << lpBits) - 1;

        int spare = 0;

        if (probsDoubled >= probLimit << 1) {
            for (int j = 0; j < probLimit; j++) {
                probs[j] = 1024;
            }

            int inEnd = inLen;
            byte[] payloadCopy = inBuf;
            compressedData = payloadCopy;
            cameraShakeTimer = inEnd;
            inputPos = 0;
            lastFrameTime = 0L;
            lastInputTime = 4294967295L;

            // The first of the five priming bytes lands in bits 32..39. The stream format keeps it
            // zero so the code stays below the 32-bit range.
            for (int k = 0; k < 5; k++) {
                lastFrameTime = lastFrameTime << 8 | readInputByte();
            }

            // Decoding stops on output size alone; an end marker is never looked for.
            while (outPos < outLen) {
                int posState = outPos & pbMask;
                // Probability layout: 0 match flags, 192..239 rep flags, 240 rep0-long, 432
                // distance slots, 688 distance extras, 802 align bits, 818 match lengths, 1332 rep
                // lengths, 1846 literals (768 per context).
                if (decodeBit(0 + (state << 4) + posState) == 0) {
                    // The literal context is the low lp bits of the position plus the top lc bits
                    // of the previous byte.
                    int probBase = 1846 + 768 * (((outPos & lpMask) << lcBits) + ((prevByte & 0xFF) >> (8 - lcBits)));
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }

                    // After a match, the literal is coded against the byte at distance rep0 until
                    // the first differing bit, then falls back to the plain tree.
                    if (afterMatch) {
                        afterMatch = false;
                        byte matchByte = decodedData[(outPos - rep0)];
                        int base = probBase;
                        int bitIdx = 1;
                        do {
                            int matchBit = (matchByte >> 7) & 1;
                            matchByte <<= 1;
                            int idx = (matchBit + 1 << 8) + bitIdx;
                            int bit = decodeBit(base + idx);
                            bitIdx = bitIdx << 1 | bit;
                            if (matchBit != bit) {
                                while (bitIdx < 256) {
                                    bitIdx = bitIdx << 1 | decodeBit(base + bitIdx);
                                }
                                break;
                            }
                        } while (bitIdx < 256);
                        prevByte = bitIdx & 255;
                    } else {
                        int base = probBase;
                        int bitIdx = 1;
                        while (true) {
                            bitIdx = bitIdx << 1 | decodeBit(base + bitIdx);
                            if (bitIdx >= 256) {
                                break;
                            }
                        }
                        prevByte = bitIdx & 255;
                    }

                    decodedData[outPos++] = (byte) prevByte;
                } else {
                    afterMatch = true;
                    int len;
                    if (decodeBit(state + 192) == 1) {
                        int rep;
                        if (decodeBit(state + 204) == 0) {
                            // A zero here means a one-byte repeat from rep0, with no length
                            // decoded.
                            if (decodeBit((state << 4) + posState + 240) == 0) {
                                state = state < 7 ? 9 : 11;
                                prevByte = decodedData[(outPos - rep0)] & 255;
                                decodedData[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            if (decodeBit(state + 216) == 0) {
                                rep = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    rep = rep2;
                                } else {
                                    rep = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = rep;
                        }
                        len = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        len = decodeLength(818, posState);
                        int ls = len < 4 ? len : 3;
                        int distSlot = decodeBitTree(432 + (ls << 6), 6);
                        if (distSlot >= 4) {
                            // From slot 4 upward the distance is base plus numBits extra bits. For
                            // example, slot 9 gives numBits 3 and base 24, so the distance is
                            // 24..31, or 25..32 after the increment.
                            int numBits = (distSlot >> 1) - 1;
                            int base = (2 | distSlot & 1) << numBits;
                            if (distSlot < 14) {
                                rep0 = base + decodeReverseBits(base + 688 - distSlot - 1, numBits);
                            } else {
                                // Slots 14 and up take numBits-4 bits at even odds straight from
                                // the range coder, then four reverse-coded align bits.
                                int directBitCount = numBits - 4;
                                long range = lastInputTime;
                                long code = lastFrameTime;
                                int direct = 0;
                                for (int j = directBitCount; j > 0; j--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | readInputByte();
                                    }
                                }
                                lastInputTime = range;
                                lastFrameTime = code;
                                int dist;
                                rep0 = (dist = base + (direct << 4)) + decodeReverseBits(802, 4);
                            }
                        } else {
                            rep0 = distSlot;
                        }
                        rep0++;
                    }
                    // Stored lengths are 0..271, so copies are 2..273 bytes. A copy is cut short
                    // at outSize. A distance reaching before the buffer start throws, and
                    // openResource turns that into null.
                    len += 2;
                    do {
                        prevByte = decodedData[(outPos - rep0)] & 255;
                        decodedData[outPos++] = (byte) prevByte;
                    } while (--len > 0 && outPos < outLen);
                }
            }
        }
        // Decoder state is all static, so this is not reentrant. The probability array and input
        // are dropped here to free memory.
        animationTable = null;
        compressedData = null;
        System.gc();
    }

    // Opens a resource stored as a length-prefixed LZMA block; returns null on any failure.
    public static InputStream openResource(String name) {
        try {
            // name.getClass() is String's class, so relative names resolve under java/lang and
            // names must be absolute. A missing resource throws and null is returned.
            DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
            // The block is a big-endian int length followed by that many LZMA bytes.
            byte[] data = new byte[dis.readInt()];
            dis.readFully(data);
            dis.close();
            decompressLzma(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(decodedData);
            // Cleared so the static field does not keep the buffer alive; the stream now holds it.
            decodedData = null;
            return bais;
        } catch (Exception e) {
            return null;
        }
    }
}
