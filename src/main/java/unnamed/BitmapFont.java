/*
 * Draws text onto an MIDP Graphics from a bitmap glyph resource, or from the small plain system
 * font when that resource fails to load. initialize reads the settings from Globals and builds the
 * single shared instance, so it must run before getInstance is used. Each draw measures the
 * characters (code points above 0xFF take fontSize pixels, the rest take half of that). It then
 * decodes their glyphs side by side into one ARGB buffer, first in the shadow color and then in
 * the text color, and blits each pass with drawRGB. saveState and restoreState push and pop text
 * color, shadow color and shadow style as a group.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Used only when the glyph tables are null after a failed load.
     */
    private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * When set, glyph data is 2 bits per pixel indexing colorTable instead of 1 bit, and the
     * style-1 shadow is a single diagonal copy.
     */
    private static boolean useShortAdvance;
    private static BitmapFont instance;
    private static int fontSize;
    /**
     * Advance of characters up to 0xFF and width of the narrow glyphs, e.g. 6 for a 12-pixel font.
     */
    private static int narrowWidth;
    /**
     * Bytes per wide glyph; narrow glyphs use half. For size 16 it is 32 at 1 bit per pixel and 64
     * at 2 bits.
     */
    private static int bytesPerGlyph;
    /**
     * Four-entry alpha palette for 2-bit glyphs, rebuilt on each fillGlyphPixels call and shared
     * by all instances.
     */
    private static int[] colorTable = new int[4];
    private static int screenWidth;
    /**
     * For each block of 32 code points (2048 blocks cover all 65536 chars), the index of that
     * block's first entry in charCodes.
     */
    private short[] charIndex;
    /**
     * Low 5 bits of each glyph's code point, ascending within a block; entry i's glyph starts at i
     * * bytesPerGlyph in wideGlyphs.
     */
    private byte[] charCodes;
    private byte[] wideGlyphs;
    /**
     * 96 glyphs for codes 32 to 127, each bytesPerGlyph / 2 bytes long.
     */
    private byte[] narrowGlyphs;
    /**
     * Scratch chars for drawString and drawNumber, sized to the number of narrow characters one
     * screen width holds, plus one.
     */
    private char[] textBuffer;
    /**
     * ARGB scratch of screenWidth columns by fontSize + 1 rows; every fillGlyphPixels call
     * rewrites it, so a draw must blit it before filling again.
     */
    private int[] pixelBuffer;
    /**
     * Byte offset of the full-width question mark, drawn for wide characters that have no glyph.
     */
    private int defaultGlyphOffset;
    private int textColor = Globals.values[1];
    private int shadowColor = Globals.values[0];
    /**
     * ORed into every color so drawRGB, which here processes alpha, shows glyph pixels as opaque
     * and the zero background as transparent.
     */
    private int opaqueMask = 0xFF000000;
    private int shadowStyle;
    /**
     * Holds triples of text color, shadow color and style.
     */
    private IntStack savedState = new IntStack(16);

    /**
     * Must run before getInstance or any width call, since every static size starts at zero.
     * Example: FontSize 12 without FontAdvance gives narrowWidth 6 and bytesPerGlyph 144 / 8 = 18.
     */
    public static void initialize() {
        useShortAdvance = Globals.getBool("FontAdvance");
        fontSize = Globals.getInt("FontSize");
        narrowWidth = fontSize / 2;
        screenWidth = Globals.getInt("ScreenW");
        bytesPerGlyph = (fontSize * fontSize) / (useShortAdvance ? 4 : 8);
        // A failed load still leaves an instance, and that instance draws with the system font.
        instance = new BitmapFont("/font");
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static BitmapFont getInstance() {
        return instance;
    }

    /**
     * Reads the resource as an int glyph count, 2048 shorts of block starts, that many code bytes,
     * the wide glyph bytes and then 96 narrow glyphs. Each size is reported to MemoryManager
     * before its arrays are made.
     */
    private BitmapFont(String path) {
        MemoryManager.allocate(screenWidth * (fontSize + 1) << 2);
        MemoryManager.allocate(screenWidth / narrowWidth + 1 << 1);
        pixelBuffer = new int[screenWidth * (fontSize + 1)];
        textBuffer = new char[screenWidth / narrowWidth + 1];
        int totalBytes = 0;

        try {
            DataInputStream stream = Utils.openResource(path);
            int charCount = stream.readInt();
            // Mirrors the reads below, where 4096 is the 2048-short index in bytes.
            totalBytes = charCount + 4096 + charCount * bytesPerGlyph + 96 * bytesPerGlyph / 2 + 256;
            MemoryManager.allocate(totalBytes);
            short[] indexTable = new short[2048];

            for (int i = 0; i < indexTable.length; i++) {
                indexTable[i] = stream.readShort();
            }

            charIndex = indexTable;
            // One slot longer than the codes read; findGlyphOffset uses codes.length - 1 as the
            // end of the last block.
            byte[] codeTable = new byte[charCount + 1];

            for (int i = 0; i < charCount; i++) {
                codeTable[i] = stream.readByte();
            }

            charCodes = codeTable;
            byte[] wideGlyphTable = new byte[charCount * bytesPerGlyph];

            for (int i = 0; i < wideGlyphTable.length; i++) {
                wideGlyphTable[i] = stream.readByte();
            }

            wideGlyphs = wideGlyphTable;
            byte[] narrowGlyphTable = new byte[96 * bytesPerGlyph / 2];

            for (int i = 0; i < narrowGlyphTable.length; i++) {
                narrowGlyphTable[i] = stream.readByte();
            }

            narrowGlyphs = narrowGlyphTable;
            // Looked up after the tables are assigned, since findGlyphOffset reads those fields.
            defaultGlyphOffset = findGlyphOffset('\uff1f');
            stream.close();
        } catch (Exception e) {
            charIndex = null;
            charCodes = null;
            wideGlyphs = null;
            narrowGlyphs = null;
            MemoryManager.free(totalBytes);
        }
    }

    public final void saveState() {
        savedState.push(textColor);
        savedState.push(shadowColor);
        savedState.push(shadowStyle);
    }

    /**
     * Pops in reverse push order; an empty stack leaves the current settings unchanged.
     */
    public final void restoreState() {
        if (savedState.size <= 0) {
            return;
        }

        shadowStyle = savedState.pop();
        shadowColor = savedState.pop();
        textColor = savedState.pop();
    }

    public final void setShadowStyle(int style) {
        shadowStyle = style;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final void setShadowColor(int color) {
        shadowColor = color;
    }

    /**
     * Example: 0x336699 becomes 0xFF336699.
     */
    private int withOpaqueMask(int color) {
        int result = color | opaqueMask;
        return result;
    }

    /**
     * Cuts the text at the first character that would pass screenWidth, so the copy fits
     * textBuffer. Example: with screenWidth 240 and narrowWidth 6, 40 ASCII characters are kept;
     * the 41st would make the width 246 and ends the copy.
     */
    public final void drawString(String text, Graphics graphics, int x, int y, int anchor) {
        int textLength = text.length();
        int totalWidth = 0;

        for (int i = 0; i < textLength; i++) {
            if ((totalWidth += text.charAt(i) > '\u00ff' ? fontSize : narrowWidth) > screenWidth) {
                textLength = i;
                break;
            }
        }

        for (int i = 0; i < textLength; i++) {
            textBuffer[i] = text.charAt(i);
        }

        drawChars(textBuffer, 0, textLength, graphics, x, y, anchor);
    }

    public final void drawChars(char[] chars, int offset, int length, Graphics graphics, int x, int y, int anchor) {
        if (charIndex == null) {
            // bitmap font missing: fall back to the system font
            int width = measureChars(chars, offset, length);
            int height = fontSize;
            x += Sprite.getOffsetX(anchor, width);
            y += Sprite.getOffsetY(anchor, height);
            graphics.setFont(defaultFont);

            // Style 1 draws shadow copies to the right and down-right, and style 2 a one-pixel
            // outline on four sides; any other value draws no shadow.
            switch (shadowStyle) {
                case 1:
                    graphics.setColor(withOpaqueMask(shadowColor));
                    graphics.drawChars(chars, offset, length, x + 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChars(chars, offset, length, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    break;

                case 2:
                    graphics.setColor(withOpaqueMask(shadowColor));
                    graphics.drawChars(chars, offset, length, x + 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChars(chars, offset, length, x - 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChars(chars, offset, length, x, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChars(chars, offset, length, x, y + 1, Graphics.LEFT | Graphics.TOP);
            }

            graphics.setColor(withOpaqueMask(textColor));
            graphics.drawChars(chars, offset, length, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }

        // clipOffset is the first pixelBuffer index to blit. Left and top clipping advance it,
        // while overflow to the right and bottom is left to the Graphics clip.
        int clipOffset = 0;
        int[] source = pixelBuffer;
        int rowStride = screenWidth;
        int width = measureChars(chars, offset, length);
        int height = fontSize;
        x += Sprite.getOffsetX(anchor, width);
        y += Sprite.getOffsetY(anchor, height);

        // Example: x = -5 drops 5 columns, so width shrinks by 5 and the blit starts at column 5
        // of the buffer.
        if (x < 0) {
            width += x;
            clipOffset -= x;
            x = 0;
        }

        if (y < 0) {
            height += y;
            // Skipped rows move the offset by whole strides of screenWidth.
            clipOffset -= y * rowStride;
            y = 0;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        // Shadows are filled and blitted before the text fill, because each fill overwrites the
        // same buffer.
        switch (shadowStyle) {
            case 1:
                fillGlyphPixels(chars, offset, length, withOpaqueMask(shadowColor));
                graphics.drawRGB(source, clipOffset, rowStride, x + 1, y + 1, width, height, true);

                // With 2-bit glyphs the style-1 shadow is only the diagonal copy.
                if (!useShortAdvance) {
                    graphics.drawRGB(source, clipOffset, rowStride, x + 1, y, width, height, true);
                }
                break;

            case 2:
                fillGlyphPixels(chars, offset, length, withOpaqueMask(shadowColor));
                graphics.drawRGB(source, clipOffset, rowStride, x + 1, y, width, height, true);
                graphics.drawRGB(source, clipOffset, rowStride, x - 1, y, width, height, true);
                graphics.drawRGB(source, clipOffset, rowStride, x, y + 1, width, height, true);
                graphics.drawRGB(source, clipOffset, rowStride, x, y - 1, width, height, true);
        }

        fillGlyphPixels(chars, offset, length, withOpaqueMask(textColor));
        graphics.drawRGB(source, clipOffset, rowStride, x, y, width, height, true);
    }

    /**
     * Reads Utils.toDigits as a count in digits[0], a sign flag in digits[1] and digit values from
     * digits[2]. The digits go to textBuffer[1] onward so slot 0 is free for the sign, and without
     * showMinus the draw starts at slot 1. Example: count 3 with values 1, 2, 5 gives "125", or
     * "-125" when showMinus is set and the flag is 0.
     */
    public final void drawNumber(Graphics graphics, int number, boolean showMinus, int x, int y, int anchor) {
        int[] digits = Utils.toDigits(number);
        int prefixOffset = 1;

        for (int i = 0; i < digits[0]; i++) {
            textBuffer[i + 1] = (char) (digits[i + 2] + 48);
        }

        if (showMinus) {
            textBuffer[0] = digits[1] == 0 ? '-' : '+';
            prefixOffset = 0;
        }

        drawChars(textBuffer, prefixOffset, digits[0] + 1 - prefixOffset, graphics, x, y, anchor);
    }

    /**
     * Uses the same width rule as drawString but does not cut at the screen width.
     */
    public static int stringWidth(String text) {
        int len = text.length();
        int width = 0;

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            width += ch > '\u00ff' ? fontSize : narrowWidth;
        }

        return width;
    }

    // renders the glyphs side by side into the pixel buffer in the given color
    private void fillGlyphPixels(char[] chars, int offset, int length, int color) {
        // Builds the 2-bit palette: 0 for transparent, then about 30% and 70% alpha of the color,
        // then the color itself. With opaqueMask alpha 255 the middle alphas are 76 and 178.
        if (useShortAdvance) {
            int rgb = color & 0xFFFFFF;
            int alpha = opaqueMask >>> 24;
            colorTable[0] = 0;
            colorTable[1] = alpha * 3 / 10 << 24 | rgb;
            colorTable[2] = alpha * 7 / 10 << 24 | rgb;
            colorTable[3] = color;
        }

        // Column where the next glyph starts in each row of pixelBuffer. It advances even for
        // glyphs that don't fit, and those glyphs are skipped.
        int rowOffset = 0;

        for (int i = 0; i < length; i++) {
            char ch = chars[offset + i];

            if (ch > '\u00ff') {
                // A glyph is decoded only if it fits wholly within the buffer width.
                if (rowOffset + fontSize <= screenWidth) {
                    int index = color;
                    int baseOffset = rowOffset;
                    int charOffset = findGlyphOffset(ch);

                    if (charOffset == -1) {
                        charOffset = defaultGlyphOffset;
                    }

                    // Only sizes 12 and 16 are decoded; other sizes leave the buffer as it was.
                    switch (fontSize) {
                        case 12: {
                            byte[] wideData = wideGlyphs;
                            int[] px = pixelBuffer;
                            int pitch = screenWidth;

                            // every 3 bytes hold two rows of 12 pixels
                            for (int row = 0; row < 12; row += 2) {
                                // The first byte isn't masked, but its sign bits lie above bit 23,
                                // which no mask tests.
                                int bits = wideData[charOffset++] << 16 | (wideData[charOffset++] & 255) << 8 | wideData[charOffset++] & 255;
                                int mask = 16777216;
                                int pixel = baseOffset - 1;

                                // Bits 23 to 12 give the upper row, most significant bit leftmost.
                                // The loop leaves mask at 2048, so shifting it back makes the next
                                // loop start at bit 11.
                                while ((mask >>= 1) >= 4096) {
                                    pixel++;

                                    if ((bits & mask) != 0) {
                                        px[pixel] = index;
                                    } else {
                                        px[pixel] = 0;
                                    }
                                }

                                mask = mask << 1;
                                int nextRow = baseOffset + pitch;
                                pixel = nextRow - 1;

                                while ((mask >>= 1) > 0) {
                                    pixel++;

                                    if ((bits & mask) != 0) {
                                        px[pixel] = index;
                                    } else {
                                        px[pixel] = 0;
                                    }
                                }

                                baseOffset = nextRow + pitch;
                            }
                            break;
                        }

                        case 16: {
                            if (useShortAdvance) {
                                byte[] data = wideGlyphs;
                                int[] buffer = pixelBuffer;
                                int[] palette = colorTable;
                                int stride = screenWidth;

                                // 2 bits per pixel, indexing the alpha palette
                                for (int row = 0; row < 16; row++) {
                                    // Four bytes per row of 16 pixels. Pixels are taken from the
                                    // lowest two bits up, so the leftmost pixel is the low pair of
                                    // the fourth byte; a low pair of 3 paints it in the full
                                    // color.
                                    int packed = ((data[charOffset++] & 255)) << 24 | ((data[charOffset++] & 255)) << 16 | ((data[charOffset++] & 255)) << 8 | data[charOffset++] & 255;
                                    int shift = baseOffset - 1;

                                    for (int j = 0; j < 32; j += 2) {
                                        buffer[++shift] = palette[packed >>> j & 3];
                                    }

                                    baseOffset += stride;
                                }
                                break;
                            }

                            byte[] bytes = wideGlyphs;
                            int[] pixels = pixelBuffer;
                            int st = screenWidth;

                            for (int row = 0; row < 16; row++) {
                                // Two bytes per row with bit 15 leftmost; the unmasked first byte
                                // only sign-extends above the tested bits.
                                int packed = (bytes[charOffset++] << 8) | bytes[charOffset++] & 255;
                                int shift = baseOffset - 1, bit = 65536;

                                while ((bit >>= 1) > 0) {
                                    pixels[++shift] = (packed & bit) == 0 ? 0 : index;
                                }

                                baseOffset += st;
                            }
                            break;
                        }
                    }
                }

                rowOffset += fontSize;
            } else {
                if (rowOffset + narrowWidth <= screenWidth) {
                    int index = color;
                    int baseOffset = rowOffset;
                    // Narrow glyphs cover 96 codes starting at the space. Example for size 12: 'A'
                    // (65) gives (65 - 32) * 18 / 2 = 297.
                    int charOffset = (ch - 32) * bytesPerGlyph / 2;

                    switch (fontSize) {
                        case 12: {
                            byte[] narrowData = narrowGlyphs;
                            int[] px = pixelBuffer;
                            int pitch = screenWidth;

                            // every 3 bytes hold four rows of 6 pixels
                            for (int row = 0; row < 12; row += 4) {
                                // The four rows take bits 23-18, 17-12, 11-6 and 5-0 in turn. Each
                                // shift back undoes the extra halving that ended the previous
                                // loop.
                                int bits = narrowData[charOffset++] << 16 | (narrowData[charOffset++] & 255) << 8 | narrowData[charOffset++] & 255;
                                int mask = 16777216;
                                int pixel = baseOffset - 1;

                                while ((mask >>= 1) >= 262144) {
                                    pixel++;

                                    if ((bits & mask) != 0) {
                                        px[pixel] = index;
                                    } else {
                                        px[pixel] = 0;
                                    }
                                }

                                mask = mask << 1;
                                int secondRow = baseOffset + pitch;
                                pixel = secondRow - 1;

                                while ((mask >>= 1) >= 4096) {
                                    pixel++;

                                    if ((bits & mask) != 0) {
                                        px[pixel] = index;
                                    } else {
                                        px[pixel] = 0;
                                    }
                                }

                                mask = mask << 1;
                                int thirdRow = secondRow + pitch;
                                pixel = thirdRow - 1;

                                while ((mask >>= 1) >= 64) {
                                    pixel++;

                                    if ((bits & mask) != 0) {
                                        px[pixel] = index;
                                    } else {
                                        px[pixel] = 0;
                                    }
                                }

                                mask = mask << 1;
                                int fourthRow = thirdRow + pitch;
                                pixel = fourthRow - 1;

                                while ((mask >>= 1) > 0) {
                                    pixel++;

                                    if ((bits & mask) != 0) {
                                        px[pixel] = index;
                                    } else {
                                        px[pixel] = 0;
                                    }
                                }

                                baseOffset = fourthRow + pitch;
                            }
                            break;
                        }

                        case 16: {
                            if (useShortAdvance) {
                                byte[] data = narrowGlyphs;
                                int[] buffer = pixelBuffer;
                                int[] palette = colorTable;
                                int stride = screenWidth;

                                for (int row = 0; row < 16; row++) {
                                    // Two bytes per row of 8 pixels at 2 bits each, lowest pair
                                    // leftmost.
                                    int packed = data[charOffset++] << 8 | data[charOffset++] & 255;
                                    int shift = baseOffset - 1;

                                    for (int j = 0; j < 16; j += 2) {
                                        buffer[++shift] = palette[packed >>> j & 3];
                                    }

                                    baseOffset += stride;
                                }
                                break;
                            }

                            byte[] bytes = narrowGlyphs;
                            int[] pixels = pixelBuffer;
                            int st = screenWidth;

                            for (int row = 0; row < 16; row++) {
                                // One byte per row, bit 7 leftmost.
                                byte packed = bytes[charOffset++];
                                int shift = baseOffset - 1, bit = 256;

                                while ((bit >>= 1) > 0) {
                                    pixels[++shift] = (packed & bit) == 0 ? 0 : index;
                                }

                                baseOffset += st;
                            }
                            break;
                        }
                    }
                }

                rowOffset += narrowWidth;
            }
        }
    }

    /**
     * Sums the same per-character widths as stringWidth over a slice of the array.
     */
    private static int measureChars(char[] chars, int offset, int length) {
        int totalWidth = 0;

        for (int i = 0; i < length; i++) {
            char ch = chars[offset + i];
            totalWidth += ch < 0 || ch > 255 ? fontSize : narrowWidth;
        }

        return totalWidth;
    }

    // binary search for the character within its block of 32 codes; returns the glyph's byte offset or -1
    private int findGlyphOffset(char character) {
        if (character < 0) {
            character += 65535;
        }

        byte[] codes = charCodes;
        int groupIndex = character & 31;
        int baseIndex = character >> 5;
        int start = charIndex[baseIndex];
        // A block ends where the next one starts; the last block runs to the final code slot.
        int end = baseIndex + 1 < charIndex.length ? charIndex[baseIndex + 1] : codes.length - 1;

        // Keeps the range from being inverted, so at least one code is compared.
        if (end < start) {
            end = start;
        }

        while (end >= start) {
            int mid = start + (end - start >> 1);
            int code = codes[mid];

            if (groupIndex == code) {
                // Position mid in charCodes is also the glyph's ordinal in wideGlyphs.
                return mid * bytesPerGlyph;
            } else if (groupIndex > code) {
                start = mid + 1;
            } else {
                end = mid - 1;
            }
        }

        return -1;
    }
}
