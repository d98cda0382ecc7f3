/*
 * Lays out and draws upper-cased text on a 176 by 220 screen, and adds a trig lookup, a circular
 * vignette, a table of string slots and a reader for an indexed data file. layoutText splits text
 * at character 96, wraps each part by measured width, and writes start/end pairs into
 * GameState.lineBounds with their count in GameState.lineCount. drawLayoutText and
 * updateTextStatus read those fields right after calling it. Layout is cached on
 * GameState.currentText, so passing the same String object again reuses the old bounds. loadData
 * builds the offset table and can preload entries, which readEntry then serves from memory or
 * rereads from the file.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    /**
     * Codes above 127 are measured with GameState.font, 33 to 126 with glyph code - 33 of
     * fonts[variant] plus fontSpacing, and any other code is looked up in the extra-glyph list,
     * giving 0 when absent.
     */
    public static int charWidth(int code, int variant) {
        if (code > 127) {
            return GameState.font.charWidth((char) code);
        }
        if (code >= 33 && code < 127) {
            int i = variant;
            // variant is not range-checked here; for example 'A' (65) reads glyph 32 of that font.
            return GameState.fonts[i].glyphWidth(code - 33) + GameState.fontSpacing;
        }
        // Extra glyphs are stored in the font after the printable ASCII range
        int extraIndex = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642".indexOf(code);
        if (extraIndex >= 0) {
            // Extra glyph extraIndex sits at index extraIndex + 94, right after '~' at 93.
            int i2 = GameState.fonts[variant].glyphWidth((extraIndex + 126) - 33 + 1);
            int i3 = GameState.fontSpacing;
            return i2 + i3;
        }
        return 0;
    }

    // Splits str at every occurrence of the separator character
    private static String[] splitString(String str, int sep) {
        int i;
        int numParts = 0;
        int strLen = str.length();
        // The first pass counts one part per separator found plus the remainder, so a single
        // trailing separator adds no empty part and an empty string gives zero parts.
        for (int start = 0; start < strLen; start = i + 1) {
            i = str.indexOf(sep, start);
            numParts++;
            if (i == -1) {
                break;
            }
        }
        String[] result = new String[numParts];
        int p = 0;
        int searchFrom = 0;
        int partIndex = 0;
        while (searchFrom < strLen) {
            int partEnd = str.indexOf(sep, searchFrom);
            // indexOf gives -1 once no separator remains, which is below p, so the last part runs
            // to the end of the string; an empty part such as the one between two adjacent
            // separators comes out as "".
            if (partEnd < p) {
                partEnd = strLen;
            }
            result[partIndex] = str.substring(p, partEnd);
            p = partEnd + 1;
            searchFrom = p;
            partIndex++;
        }
        return result;
    }

    // Breaks the text into lines no wider than rectWidth and stores start/end index pairs in lineBounds;
    // -2 marks an empty line
    public static void layoutText(String text, int rectWidth) {
        // The cache test compares references, so an equal but distinct String is laid out again,
        // and null leaves the previous bounds and lineCount in place.
        if (GameState.currentText != text && text != null) {
            GameState.currentText = text;
            int lpos = 0;
            int stringOff = 0;
            String capitalized = text.toUpperCase();
            // Each part's bounds are offset by the lengths of earlier parts (stringOff) plus
            // lineIdx, the number of separators skipped before it.
            String[] lines = splitString(capitalized, 96);
            for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                String str = lines[lineIdx];
                if (str.length() == 0) {
                    GameState.lineBounds[lpos] = -2;
                    GameState.lineBounds[lpos + 1] = -2;
                    lpos += 2;
                } else {
                    char[] c = str.toCharArray();
                    // A part that begins with a space has its first start index moved back by one.
                    boolean isSpaceingLine = str.charAt(0) == ' ';
                    int lineStartAdj = isSpaceingLine ? -1 : 0;
                    int lineNum = 1;
                    String lineText = "";
                    for (int i = 0; i < c.length; i++) {
                        lineText = new StringBuffer().append(lineText).append(c[i]).toString();
                        TextMetrics.stringWidth(lineText, 0, lineText.length());
                        if (i < c.length - 1) {
                            // A break is chosen by measuring the line with the next character
                            // appended: if each glyph measured 6 pixels and rectWidth were 20,
                            // "ABC" gives 18 and "ABCD" 24, so the line ends after C.
                            int nextWidth = TextMetrics.stringWidth(new StringBuffer().append(lineText).append(c[i + 1]).toString(), 0, lineText.length() + 1);
                            if (nextWidth > rectWidth) {
                                lineNum++;
                                GameState.lineBounds[lpos] = stringOff + lineIdx + lineStartAdj;
                                GameState.lineBounds[lpos + 1] = stringOff + lineIdx + 0 + i + 1;
                                lineStartAdj = 0 + i + 1;
                                // When the character that would open the next line is one of these
                                // four codes, the end and the next start both move back one, so
                                // that code never begins a wrapped line.
                                if (c[i + 1] == 12290 || c[i + 1] == 65292 || c[i + 1] == 65281 || c[i + 1] == 65311) {
                                    GameState.lineBounds[lpos + 1]--;
                                    lineStartAdj--;
                                }
                                lpos += 2;
                                lineText = "";
                            }
                        } else {
                            // The last character always closes the part's final line, so every
                            // non-empty part yields at least one pair.
                            GameState.lineBounds[lpos] = stringOff + lineIdx + lineStartAdj;
                            GameState.lineBounds[lpos + 1] = stringOff + lineIdx + 0 + i + lineNum;
                            lpos += 2;
                            lineText = "";
                        }
                    }
                    stringOff += str.length();
                }
            }
            // lineCount counts array entries, two per line, not lines; other methods halve or
            // double values against it.
            GameState.lineCount = lpos;
        }
    }

    /**
     * Indices from 1000 up select extraStrings[idx - 1000], 0 to strings.length - 1 select
     * strings, and anything else, including negatives and the range between strings.length and
     * 999, gives null; for example 1002 returns extraStrings[2].
     */
    public static String getText(int textIdx) {
        if (textIdx >= 1000) {
            int i = textIdx - 1000;
            if (i < GameState.extraStrings.length) {
                return GameState.extraStrings[i];
            }
            return null;
        } else if (textIdx >= 0 && textIdx < GameState.strings.length) {
            return GameState.strings[textIdx];
        } else {
            return null;
        }
    }

    /**
     * Lays out text val at the width held in value 7 of record (group, page) and stores val as
     * value 1; only when flag 32116 is set does it move on to the paging step, otherwise it
     * returns 0.
     */
    public static int updateTextStatus(int group, int page, int val) {
        String str = getText(val);
        int winWidth = RecordStore2.getValue(group, page, 7);
        RecordStore2.getValue(group, page, 5);
        layoutText(str, winWidth);
        RecordStore2.setValue(group, page, 1, val);
        if (!FlagStore.isFlagSet(32116)) {
            return 0;
        }
        int barCount = RecordStore2.getValue(group, page, 9);
        int cursor = RecordStore2.getValue(group, page, 8);
        // Values 9 and 8 are line numbers, so their sum is doubled against lineCount: with value 9
        // = 3, value 8 = 3 and six lines (lineCount 12), 12 >= 12 resets value 8 to 0, sets flag
        // 16416 to 4 and returns 1; with value 8 = 0 it updates value 8 with 3, sets flag 32116 to
        // 2 and returns 0.
        if ((barCount + cursor) * 2 >= GameState.lineCount) {
            RecordStore2.setValue(group, page, 8, 0);
            FlagStore.setFlag(16416, 4);
            return 1;
        }
        RecordStore2.updateValue(group, page, 8, barCount);
        FlagStore.setFlag(32116, 2);
        return 0;
    }

    public static boolean drawLayoutText(Graphics g, String s, int textX, int lineY, int alignFlags, int fontIndex, int color, int wrapWidth, int startLine, int maxLines) {
        if (s == null) {
            return true;
        }
        layoutText(s, wrapWidth);
        if (GameState.lineCount <= 0) {
            return true;
        }
        // The line pitch is fontWidths + 2, and lineCount is twice the line count, so for a
        // 12-pixel pitch and 3 lines (lineCount 6) flag 2 lifts by 12*6/2/2 = 18, half the block,
        // and flag 32 by 36, the whole block.
        if ((alignFlags & 2) != 0) {
            lineY -= (GameState.fontWidths[fontIndex] + 2) * GameState.lineCount / 2 / 2;
        } else if ((alignFlags & 32) != 0) {
            lineY -= (GameState.fontWidths[fontIndex] + 2) * GameState.lineCount / 2;
        }
        // Last entry index to draw is (startLine + maxLines - 1) * 2, clamped to lineCount - 1, so at
        // most maxLines lines are drawn from line startLine.
        int lastEntry = Math.min((startLine + maxLines) - 1 << 1, GameState.lineCount - 1);
        // chars starts at the end index of the last line and drops by each drawn line's length
        // (end - start + 1).
        int chars = GameState.lineBounds[GameState.lineCount - 1];
        int drawnX = 0;
        int j = startLine;
        GameState.colour = color;
        int i = j << 1;
        while (i <= lastEntry) {
            int lineLength = (GameState.lineBounds[i + 1] - GameState.lineBounds[i]) + 1;
            // A line at least as long as the remaining chars is drawn only from its start to start
            // + chars, and the method then returns false at once.
            if (lineLength < chars) {
                // Only lines whose y falls in the band are drawn: 0 to 220 normally, or strictly
                // between 174 and 194 in narrow mode; lines outside the band leave chars
                // unchanged.
                if ((lineY >= 0 && lineY <= 220 && !GameState.narrowMode) || (GameState.narrowMode && lineY > 174 && lineY < 194)) {
                    drawnX = GameDataLoader.drawStringRange(g, s, textX, lineY, alignFlags, fontIndex, GameState.colour, GameState.lineBounds[i], GameState.lineBounds[i + 1]);
                    chars -= (GameState.lineBounds[i + 1] - GameState.lineBounds[i]) + 1;
                }
                // drawnX keeps its last value, so a line outside the visible band still advances y
                // unless the last drawn line returned -1.
                if (drawnX != -1) {
                    lineY += GameState.fontWidths[fontIndex] + 2;
                }
                i += 2;
                continue;
            }
            if ((lineY >= 0 && lineY <= 220 && !GameState.narrowMode) || (GameState.narrowMode && lineY > 174 && lineY < 194)) {
                GameDataLoader.drawStringRange(g, s, textX, lineY, alignFlags, fontIndex, GameState.colour, GameState.lineBounds[i], GameState.lineBounds[i] + chars);
            }
            return false;
        }
        // True when every entry up to lastEntry was handled as a whole line, and also when s is
        // null or lays out to no lines.
        return true;
    }

    /**
     * Stores an upper-cased copy in the first null slot and returns its index; with no free slot
     * nothing is stored and slots.length is returned, which releaseSlot cannot take.
     */
    public static int addString(String text) {
        int index = 0;
        while (true) {
            if (index >= GameState.slots.length) {
                break;
            } else if (GameState.slots[index] == null) {
                GameState.slots[index] = text.toUpperCase();
                break;
            } else {
                index++;
            }
        }
        return index;
    }

    /**
     * The freed slot becomes the first candidate addString finds if it is the lowest null index.
     */
    public static void releaseSlot(int index) {
        GameState.slots[index] = null;
    }

    // Looks up sine (useSine == true) or cosine of an angle in degrees from the quarter-wave table
    public static int lookupTrig(int angle, boolean useSine) {
        // Java % keeps the sign, so negative remainders are moved into 0..359 next. The table
        // needs entries 0 to 90. For example, -450 becomes 270, giving -sinTable[90] with useSine
        // true and sinTable[0] otherwise.
        if (angle > 360 || angle < -360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        // Sine mirrors 181 to 359 onto 1 to 179 with a negative sign, then folds above 90; cosine
        // folds onto 0 to 180, negates above 90 and uses 90 - angle as a sine index, so cosine of
        // 120 gives 180 - 120 = 60, coef -1, index 30, that is -sinTable[30].
        int coef = 1;
        if (useSine) {
            if (angle > 180) {
                coef = -1;
                angle -= 180;
            }
            if (angle > 90) {
                angle = 180 - angle;
            }
        } else {
            if (angle > 180) {
                angle = 360 - angle;
            }
            if (angle > 90) {
                coef = -1;
                angle = 180 - angle;
            }
            angle = 90 - angle;
        }
        return GameState.sinTable[angle] * coef;
    }

    /**
     * Blacks out everything outside a circle of radius rad about (x, y): rings fill from rad to
     * about 277/256 of it, corner triangles with legs of 150/256 of rad have hypotenuses touching
     * the circle, and four rectangles cover the rest of the screen; for rad 100 the rings run from
     * 100 to 107 or 108 and the legs are 58.
     */
    public static void drawVignette(Graphics g, int x, int y, int rad) {
        // A negative radius is clamped to 0, keeping loop bounds and triangle sizes non-negative.
        int rad2 = Math.max(rad, 0);
        int radc = (150 * rad2) >> 8;
        g.setColor(-16777216);
        for (int i2 = rad2; i2 < (rad2 * 277) >> 8; i2++) {
            g.drawArc(x - i2, y - i2, 2 * i2, 2 * i2, 0, 360);
        }
        // These two loops redraw the rings shifted one pixel left and right and include the outer
        // radius.
        for (int i3 = rad2; i3 <= (rad2 * 277) >> 8; i3++) {
            g.drawArc((x - i3) - 1, y - i3, 2 * i3, 2 * i3, 0, 360);
        }
        for (int i4 = rad2; i4 <= (rad2 * 277) >> 8; i4++) {
            g.drawArc((x - i4) + 1, y - i4, 2 * i4, 2 * i4, 0, 360);
        }
        g.fillTriangle((x + rad2) - radc, y - rad2, x + rad2, y - rad2, x + rad2, (y - rad2) + radc);
        g.fillTriangle((x + rad2) - radc, y + rad2, x + rad2, y + rad2, x + rad2, (y + rad2) - radc);
        g.fillTriangle((x - rad2) + radc, y + rad2, x - rad2, y + rad2, x - rad2, (y + rad2) - radc);
        g.fillTriangle((x - rad2) + radc, y - rad2, x - rad2, y - rad2, x - rad2, (y - rad2) + radc);
        if (y - rad2 > 0) {
            g.fillRect(0, 0, 176, y - rad2);
        }
        if (x - rad2 > 0) {
            g.fillRect(0, 0, x - rad2, 220);
        }
        if (176 - x + rad2 > 0) {
            g.fillRect(x + rad2, 0, 176 - x + rad2, 220);
        }
        if (220 - y + rad2 > 0) {
            g.fillRect(0, y + rad2, 176, 220 - y + rad2);
        }
    }

    /**
     * The header is little-endian: a 16-bit entry count (bytes 3, 0 give 3) and one 32-bit offset
     * per entry; with saveEntries, entries 0 to count - 2 are read back to back, entry k sized
     * offsets[k + 1] - offsets[k], so the last offset only marks the end of the data. Any
     * exception returns false, leaving fileName and offsets as far as they were set.
     */
    public static boolean loadData(String filename, boolean saveEntries) {
        reset();
        GameState.fileName = filename;
        try {
            GameState.resetStream();
            InputStream in = GameState.openStream(filename);
            GameState.resetStream();
            int i = in.read();
            GameState.entryCount = 0 | (i & 255);
            int i2 = in.read();
            GameState.entryCount |= (i2 & 255) << 8;
            GameState.offsets = new int[GameState.entryCount];
            for (int i3 = 0; i3 < GameState.entryCount; i3++) {
                int i4 = in.read();
                GameState.offsets[i3] = 0 | (i4 & 255);
                int i5 = in.read();
                GameState.offsets[i3] = GameState.offsets[i3] | ((i5 & 255) << 8);
                int i6 = in.read();
                GameState.offsets[i3] = GameState.offsets[i3] | ((i6 & 255) << 16);
                int i7 = in.read();
                GameState.offsets[i3] = GameState.offsets[i3] | ((i7 & 255) << 24);
            }
            if (saveEntries) {
                GameState.entryData = new byte[GameState.entryCount][];
                for (int count = 0; count < GameState.entryCount - 1; count++) {
                    int size = GameState.offsets[count + 1] - GameState.offsets[count];
                    // An entry of size 0 keeps a null slot and reads nothing.
                    if (size > 0) {
                        GameState.entryData[count] = new byte[size];
                        new DataInputStream(in).readFully(GameState.entryData[count]);
                    }
                }
            }
            in.close();
            GameState.resetStream();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With entryCount at 0, readEntry's range check rejects every index until loadData succeeds
     * again.
     */
    public static void reset() {
        GameState.fileName = null;
        GameState.offsets = null;
        GameState.entryData = (byte[][]) null;
        GameState.entryCount = 0;
        GameState.resetStream();
    }

    /**
     * Valid indices are 0 to entryCount - 2, matching loadData, and an empty entry gives null;
     * without copy the stored array itself is returned, so changes to it change the cached entry.
     */
    public static byte[] readEntry(int idx, boolean copy) {
        if (idx < 0 || idx >= GameState.entryCount - 1) {
            return null;
        }
        int size = GameState.offsets[idx + 1] - GameState.offsets[idx];
        if (size == 0) {
            return null;
        }
        if (GameState.entryData != null) {
            if (copy) {
                byte[] data = new byte[size];
                System.arraycopy(GameState.entryData[idx], 0, data, 0, size);
                return data;
            }
            return GameState.entryData[idx];
        }
        byte[] fileData = null;
        try {
            // Offsets count from the end of the header: with entryCount 3 and offsets[1] = 40,
            // entry 1 begins at byte 2 + 12 + 40 = 54.
            InputStream in = GameState.openStream(GameState.fileName);
            // Skip the header (entry count and offset table) and the preceding entries
            in.skip(2 + (4 * GameState.entryCount) + GameState.offsets[idx]);
            fileData = new byte[size];
            new DataInputStream(in).readFully(fileData);
            in.close();
        } catch (Exception e) {
        }
        // The stream is reset whether or not the read succeeded, and a failed open leaves fileData
        // null.
        GameState.resetStream();
        return fileData;
    }
}
