/*
 * Loads images either as plain PNG files or as a packed format holding region, frame and entry
 * tables plus masked image bytes, and keeps them in a shared ResourceCache keyed by path. Memory
 * is charged either to MemoryManager or to a byte budget set from the ImageMemory global, and
 * loading evicts cached resources one at a time when the budget runs short. Regions are source
 * rectangles, frames list a bounding box and a run of entries, and each entry draws a region or,
 * when its reference is negative, a nested frame. drawEntries recurses through nested frames while
 * mirrorStack accumulates transforms that flip offsets and pick the drawRegion transform; the
 * digit helpers and fillScreen are built on the same drawing calls and a shared pixel buffer.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements Resource {
    /**
     * Indexed by the transform codes used in the tables and passed straight to drawRegion as its
     * transform argument.
     */
    public static final int[] TRANSFORM_MAP = { 0, 5, 3, 6, 2, 7, 1, 4 };
    /**
     * Indexed by drawRegionRaw's rotate argument; the chosen value is passed as drawRegion's
     * anchor.
     */
    private static int[] ROTATE_MAP = { 20, 17, 24, 10, 40, 33, 36, 6, 3 };
    /**
     * Scratch pixels for fillScreen, created by initMemory only when EffectBuffer is positive.
     */
    private static int[] buffer;
    private static ResourceCache cache;
    /**
     * Bytes left in the image budget; ImageMemory is in kilobytes, so 512 becomes 524288.
     */
    private static int memoryLeft;
    private static int[] saveStack;
    private static int saveTop;
    private static int saveValue;
    private static int[] boxScratch;
    /**
     * Slot 0 holds how many transforms are stacked and slots 1 upward hold them from outermost to
     * innermost, so at most nine fit.
     */
    private static int[] mirrorStack;
    /**
     * Scratch offsets shared by drawEntries across recursive calls; each use sets them before
     * reading them.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Four shorts per region: source x, y, width and height.
     */
    private short[] regions;
    /**
     * Six shorts per frame: start index into entries, bounding box x, y, width and height, then
     * the entry count.
     */
    private short[] frames;
    /**
     * Four shorts per entry: region index or negative nested-frame reference, x offset, y offset
     * and transform.
     */
    private short[] entries;
    private Image image;
    private int width;
    private int height;
    private String path;
    private boolean hasAlpha;
    /**
     * Bytes charged to MemoryManager for this sprite, reported by getLength.
     */
    private int imageBytes;
    /**
     * Bytes taken from memoryLeft, handed back by release.
     */
    private int pendingBytes;
    private int lastUsed;

    /**
     * EffectBuffer counts ints, so four bytes each are reported to MemoryManager before the buffer
     * is created.
     */
    public static void initMemory() {
        memoryLeft = Globals.getInt("ImageMemory") << 10;
        int bufferLength;
        if ((bufferLength = Globals.getInt("EffectBuffer")) <= 0) {
            return;
        }
        MemoryManager.allocate(bufferLength << 2);
        buffer = new int[bufferLength];
    }

    /**
     * Evicts one cached resource at a time until enough budget is free, stopping when an eviction
     * frees nothing; unlike waitMemory it neither throws nor deducts.
     */
    public static synchronized void reserveMemory(int bytes) {
        while (memoryLeft < bytes) {
            int before = memoryLeft;
            cache.releaseLoaded(1);
            if (memoryLeft == before) {
                break;
            }
        }
    }

    /**
     * Evicts like reserveMemory but throws when an eviction frees nothing while still short, then
     * takes the bytes from the budget; progress is judged only by memoryLeft changing.
     */
    private static synchronized void waitMemory(int bytes) {
        while (memoryLeft < bytes) {
            int before = memoryLeft;
            cache.releaseLoaded(1);
            if (memoryLeft == before) {
                throw new ScriptException(1,
                        "Memory remain " + memoryLeft + " need " + bytes);
            }
        }
        memoryLeft -= bytes;
    }

    private static synchronized void releaseMemory(int bytes) {
        memoryLeft += bytes;
    }

    public static int getMemoryLeft() {
        return memoryLeft;
    }

    public static void pushState() {
        saveStack[saveTop++] = saveValue;
    }

    public static void popState() {
        saveValue = saveStack[--saveTop];
    }

    /**
     * Clips the rectangle to the screen, fills as many whole rows of buffer as fit with the
     * colour, then blits that block in horizontal strips. With clipWidth 100, a 1024-int buffer
     * and clipHeight 25, rows is 10 and strips of 10, 10 and 5 rows are drawn; drawRGB gets
     * processAlpha true.
     */
    public static void fillScreen(Graphics graphics, int x, int y, int width, int height, int color) {
        int clipWidth;
        if ((clipWidth = Math.min((x + width), Globals.getInt("ScreenW")) - Math.max(0, x)) <= 0) {
            return;
        }
        int clipHeight;
        if ((clipHeight = Math.min((y + height), Globals.getInt("ScreenH")) - Math.max(0, y)) <= 0) {
            return;
        }
        int[] pixels;
        int rows = Math.min((pixels = buffer).length / clipWidth, clipHeight);
        int fillCount = (clipWidth * rows);
        for (int idx = 0; idx < fillCount; idx++) {
            pixels[idx] = color;
        }
        int startX = Math.max(0, x);
        int startY = Math.max(0, y);
        for (int row = 0; row < clipHeight; row += rows) {
            graphics.drawRGB(pixels, 0, clipWidth, startX, startY + row, clipWidth, Math.min(clipHeight - row, rows),
                    true);
        }
    }

    /**
     * Directions 1, 8 and 5 shift left by half the amount, 2, 3 and 4 by the whole amount, and any
     * other by nothing; amount 30 in direction 1 gives -15.
     */
    public static int getOffsetX(int direction, int amount) {
        if (direction != 1 && direction != 8 && direction != 5) {
            if (direction != 2 && direction != 3 && direction != 4) {
                return 0;
            } else {
                return -amount;
            }
        } else {
            return -amount / 2;
        }
    }

    /**
     * Directions 7, 8 and 3 shift up by half the amount, 6, 5 and 4 by the whole amount, and any
     * other by nothing.
     */
    public static int getOffsetY(int direction, int amount) {
        if (direction != 7 && direction != 8 && direction != 3) {
            if (direction != 6 && direction != 5 && direction != 4) {
                return 0;
            } else {
                return -amount;
            }
        } else {
            return -amount / 2;
        }
    }

    /**
     * Folds the stacked transforms into direction, from the innermost slot out to slot 1. A zero
     * entry keeps the current value, a current value other than 2, 4 or 6 is replaced by the
     * entry, and 2, 4 and 6 combine pairwise by the table below. With stack {2, 4, 2} and
     * direction 0, slot 2 turns 0 into 2, then slot 1 combines 2 with 4 into 6.
     */
    public static final int rotateDirection(int[] stack, int direction) {
        for (int index = stack[0]; index > 0; index--) {
            int entry = stack[index];
            int current = direction;
            int next;
            if (entry == 0) {
                next = current;
            } else {
                switch (current) {
                    case 2:
                        next = entry == 4 ? 6 : (entry == 2 ? 0 : 4);
                        break;
                    case 4:
                        next = entry == 4 ? 0 : (entry == 2 ? 6 : 2);
                        break;
                    case 6:
                        next = entry == 4 ? 2 : (entry == 2 ? 4 : 0);
                        break;
                    default:
                        next = entry;
                        break;
                }
            }
            direction = next;
        }
        return direction;
    }

    /**
     * A cache hit skips loading; either way lastUsed is stamped with the current frame tick, which
     * isLoaded compares against.
     */
    public static Sprite load(String path) {
        Sprite sprite;
        if ((sprite = (Sprite) cache.find(path)) == null) {
            sprite = new Sprite(path);
            System.gc();
            cache.add(sprite);
        }
        sprite.lastUsed = GameCanvas.getFrameTick();
        return sprite;
    }

    /**
     * On any failure the partly charged budget is returned by release and a ScriptException naming
     * the path is thrown.
     */
    private Sprite(String path) {
        this.path = path;
        try {
            DataInputStream stream = Utils.openResource(path);
            if (path.endsWith(".png")) {
                // Before decoding a PNG, room for ScreenW times ScreenH is requested, through
                // MemoryManager when ImageMemory is 0 and otherwise through the sprite budget.
                int pixels = Globals.getInt("ScreenW") * Globals.getInt("ScreenH");
                if (Globals.getInt("ImageMemory") == 0) {
                    MemoryManager.tryAllocate(pixels);
                } else {
                    Sprite.reserveMemory(pixels);
                }
                this.image = Image.createImage(stream);
                stream.close();
                this.height = this.image.getHeight();
                this.width = this.image.getWidth();
                // PNGs are always treated as having alpha, so they cost four bytes per pixel; a
                // 100 by 50 image charges 20000.
                this.hasAlpha = true;
                int pixelBytes = this.width * this.height
                        * (this.hasAlpha ? 4 : Globals.getInt("PixelByte"));
                if (Globals.getInt("ImageMemory") == 0) {
                    this.imageBytes += pixelBytes;
                    MemoryManager.allocate(pixelBytes);
                } else {
                    Sprite.waitMemory(pixelBytes);
                    this.pendingBytes += pixelBytes;
                }
                this.imageBytes += 64;
                MemoryManager.allocate(64);
                // A PNG gets one region covering the whole image and one frame whose single entry,
                // all zeros, draws region 0 at offset 0 with transform 0.
                this.regions = new short[4];
                this.regions[2] = (short) this.width;
                this.regions[3] = (short) this.height;
                this.frames = new short[6];
                this.frames[3] = (short) this.width;
                this.frames[4] = (short) this.height;
                this.frames[5] = 1;
                this.entries = new short[4];
                return;
            }
            // Packed files must start with the int 100.
            if (stream.readInt() != 100) {
                throw new RuntimeException();
            }
            this.width = stream.readInt();
            this.height = stream.readInt();
            this.hasAlpha = stream.readBoolean();
            short regionCount = stream.readShort();
            short frameCount = stream.readShort();
            short entryCount = stream.readShort();
            // Each table entry is charged at two bytes per short; 3 regions, 2 frames and 5
            // entries cost 24 + 24 + 40 = 88 bytes.
            int structBytes = (regionCount << 2 << 1) + (frameCount * 6 << 1) + (entryCount << 2 << 1);
            this.imageBytes += structBytes;
            MemoryManager.allocate(structBytes);
            this.regions = new short[regionCount << 2];
            for (int i = 0; i < regionCount; i++) {
                int base = i << 2;
                this.regions[base] = stream.readShort();
                this.regions[base + 1] = stream.readShort();
                this.regions[base + 2] = stream.readShort();
                this.regions[base + 3] = stream.readShort();
            }
            this.frames = new short[frameCount * 6];
            for (int i = 0; i < frameCount; i++) {
                int base = i * 6;
                this.frames[base] = stream.readShort();
                this.frames[base + 1] = stream.readShort();
                this.frames[base + 2] = stream.readShort();
                this.frames[base + 3] = stream.readShort();
                this.frames[base + 4] = stream.readShort();
                this.frames[base + 5] = stream.readShort();
            }
            this.entries = new short[entryCount << 2];
            for (int i = 0; i < entryCount; i++) {
                int base = i << 2;
                this.entries[base] = stream.readShort();
                this.entries[base + 1] = stream.readShort();
                this.entries[base + 2] = stream.readShort();
                this.entries[base + 3] = stream.readShort();
            }
            int pixelBytes = this.width * this.height
                    * (this.hasAlpha ? 4 : Globals.getInt("PixelByte"));
            // ImageMemory 0 routes pixel costs to MemoryManager; otherwise they come out of the
            // sprite budget and are remembered in pendingBytes so release can return them.
            if (Globals.getInt("ImageMemory") == 0) {
                this.imageBytes += pixelBytes;
                MemoryManager.allocate(pixelBytes);
            } else {
                Sprite.waitMemory(pixelBytes);
                this.pendingBytes += pixelBytes;
            }
            int dataLength;
            MemoryManager.tryAllocate(dataLength = stream.readInt());
            byte[] bytes = new byte[dataLength];
            stream.readFully(bytes);
            stream.close();
            // The image bytes are unmasked with Utils.xorBytes, keyed by the decimal text of their
            // length, before decoding.
            Utils.xorBytes(bytes, String.valueOf(dataLength).getBytes());
            this.image = Image.createImage(bytes, 0, bytes.length);
            return;
        } catch (Exception ex) {
            this.release();
            ex.printStackTrace();
            throw new ScriptException(1,
                    "Don't load image " + path);
        }
    }

    public final int getLength() {
        return this.imageBytes;
    }

    /**
     * True once the frame tick has moved past the last load call for this sprite.
     */
    public final boolean isLoaded() {
        if (this.lastUsed < GameCanvas.getFrameTick())
            return true;
        return false;
    }

    /**
     * Only pendingBytes goes back to the sprite budget; amounts charged to MemoryManager are not
     * reported back here.
     */
    public final void release() {
        this.image = null;
        this.regions = null;
        this.frames = null;
        this.entries = null;
        this.imageBytes = 0;
        Sprite.releaseMemory(this.pendingBytes);
        this.pendingBytes = 0;
    }

    /**
     * Returns the shared boxScratch array, so a later call overwrites the result.
     */
    public final int[] getFrameBox(int frame) {
        int base = frame * 6;
        boxScratch[0] = this.frames[base + 1];
        boxScratch[1] = this.frames[base + 2];
        boxScratch[2] = this.frames[base + 3];
        boxScratch[3] = this.frames[base + 4];
        return boxScratch;
    }

    public final int getFrameWidth(int frame) {
        return this.frames[(frame * 6) + 3];
    }
    
    public final int getFrameHeight(int frame) {
        return this.frames[(frame * 6) + 4];
    }

    public final Object getImage() {
        return this.image;
    }

    /**
     * Clears mirrorStack and pushes a nonzero flags value as the outermost transform, then draws
     * regionIndex as a frame through drawEntries.
     */
    public final void draw(Graphics graphics, int regionIndex, int x, int y, int flags) {
        if ((flags & 2) == 1) {
            throw new ScriptException(2, "Don't support paramert");
        }
        mirrorStack[0] = 0;
        if (flags != 0) {
            mirrorStack[++mirrorStack[0]] = flags;
        }
        this.drawEntries(graphics, regionIndex, x, y);
    }

    /**
     * Utils.toDigits supplies the digit count at slot 0 and the digits from slot 2. Every glyph
     * uses frame 0's width plus spacing, and a sign slot uses frame 10 for positive or 11 for
     * negative values. For 42 with a sign, width 8 and spacing 2, textWidth is 10 × 3 - 2 = 28. A
     * zero value reserves the sign slot's width but draws no sign.
     */
    public final void drawList(Graphics graphics, int index, boolean leadingSign, int spacing, int x, int y,
            int orientation) {
        int[] digits;
        int totalWidth = (digits = Utils.toDigits(index))[0];
        int charWidth = this.getFrameWidth(0) + spacing;
        int textWidth = charWidth * (totalWidth + (leadingSign ? 1 : 0)) - spacing;
        int curX = x + getOffsetX(orientation, textWidth);
        int offY = getOffsetY(orientation, this.getFrameHeight(0));
        int curY = y + offY;
        if (leadingSign && index != 0) {
            this.drawFrame(graphics, index > 0 ? 10 : 11, curX, curY, 0);
            curX += charWidth;
        }
        for (int i = 0; i < totalWidth; i++) {
            this.drawFrame(graphics, digits[i + 2], curX, curY, 0);
            curX += charWidth;
        }
    }

    /**
     * Pads the value to minDigits slots by drawing frame 0 in the leading slots. 42 with minDigits
     * 4 gives padStart 2: frame 0 twice, then the two digits. With more digits than slots,
     * padStart is negative and the leading digits are dropped.
     */
    public final void drawRow(Graphics graphics, int index, int minDigits, int spacing, int x, int y,
            int orientation) {
        int[] digits;
        int totalWidth = (digits = Utils.toDigits(index))[0];
        int charWidth = this.getFrameWidth(0) + spacing;
        int totalWidthPx = minDigits * charWidth - spacing;
        int curX = x + getOffsetX(orientation, totalWidthPx);
        int offY = getOffsetY(orientation, this.getFrameHeight(0));
        int curY = y + offY;
        int padStart = minDigits - totalWidth;
        for (int i = 0; i < minDigits; i++) {
            if (i >= padStart) {
                this.drawFrame(graphics, digits[i - padStart + 2], curX, curY, 0);
            } else {
                this.drawFrame(graphics, 0, curX, curY, 0);
            }
            curX += charWidth;
        }
    }

    /**
     * Picks the source rectangle from the regions table using frame as its index, and draws it
     * with anchor 0.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
        int base = frame << 2;
        short sx = this.regions[base];
        short sy = this.regions[base + 1];
        short sw = this.regions[base + 2];
        short sh = this.regions[base + 3];
        graphics.drawRegion(this.image, sx, sy, sw, sh, TRANSFORM_MAP[transform], x, y, 0);
    }

    /**
     * Draws an arbitrary source rectangle, bypassing the tables.
     */
    public final void drawRegionRaw(Graphics graphics, int sx, int sy, int sw, int sh, int x, int y, int rotate,
            int transform) {
        graphics.drawRegion(this.image, sx, sy, sw, sh, TRANSFORM_MAP[transform], x, y, ROTATE_MAP[rotate]);
    }

    /**
     * Walks the frame's entries four shorts at a time, from frames[base] up to the start plus four
     * times the entry count.
     */
    private void drawEntries(Graphics graphics, int index, int x, int y) {
        int base = index * 6;
        short entryStart;
        int entryEnd = (entryStart = this.frames[base]) + (this.frames[base + 5] << 2);
        for (int e = entryStart; e < entryEnd; e += 4) {
            short entryRef = this.entries[e];
            short dx = this.entries[e + 1];
            short dy = this.entries[e + 2];
            short entryTransform = this.entries[e + 3];
            if (entryRef < 0) {
                // negative reference points to a nested frame
                int rotation = Sprite.rotateDirection(mirrorStack, 0);
                switch (rotation) {
                    case 0:
                        Sprite.offsetX = dx;
                        Sprite.offsetY = dy;
                        break;
                    case 2:
                        Sprite.offsetX = -dx;
                        Sprite.offsetY = -dy;
                        break;
                    case 4:
                        Sprite.offsetX = -dx;
                        Sprite.offsetY = dy;
                        break;
                    case 6:
                        Sprite.offsetX = dx;
                        Sprite.offsetY = -dy;
                        break;
                }
                if (entryTransform != 0) {
                    mirrorStack[++mirrorStack[0]] = entryTransform;
                    this.drawEntries(graphics, -entryRef - 1, x + offsetX, y + offsetY);
                    mirrorStack[0]--;
                } else {
                    this.drawEntries(graphics, -entryRef - 1, x + offsetX, y + offsetY);
                }
            } else {
                int regionBase = entryRef << 2;
                short sx = this.regions[regionBase];
                short sy = this.regions[regionBase + 1];
                short sw = this.regions[regionBase + 2];
                short sh = this.regions[regionBase + 3];
                // The region's drawRegion transform combines the stack with the entry's own
                // transform.
                int transform = Sprite.rotateDirection(mirrorStack, entryTransform);
                int ty = dy;
                int tx = dx;
                Sprite.offsetX = dx;
                Sprite.offsetY = ty;
                // Each stacked transform, innermost first, flips the running offset and subtracts
                // the region size on the flipped axis. With one stacked 4, width 20 and dx 5,
                // offsetX becomes -25, so the region ends 5 pixels left of x.
                for (int i = mirrorStack[0]; i > 0; i--) {
                    switch (mirrorStack[i]) {
                        case 0:
                            Sprite.offsetX = tx;
                            Sprite.offsetY = ty;
                            break;
                        case 2:
                            Sprite.offsetX = -tx - sw;
                            Sprite.offsetY = -ty - sh;
                            break;
                        case 4:
                            Sprite.offsetX = -tx - sw;
                            Sprite.offsetY = ty;
                            break;
                        case 6:
                            Sprite.offsetX = tx;
                            Sprite.offsetY = -ty - sh;
                            break;
                    }
                    tx = Sprite.offsetX;
                    ty = Sprite.offsetY;
                }
                graphics.drawRegion(this.image, sx, sy, sw, sh, TRANSFORM_MAP[transform],
                        x + Sprite.offsetX, y + Sprite.offsetY, 0);
            }
        }
    }

    /**
     * Compares the path with the argument, so a Sprite equals its own path string rather than
     * another Sprite.
     */
    public final boolean equals(Object o) {
        return this.path.equals(o);
    }

    static {
        // The sprite cache is registered with MemoryManager once, and the scratch arrays are
        // sized: 16 saved states, a 4-value box and 10 mirrorStack slots.
        MemoryManager.register(cache = new ResourceCache());
        saveStack = new int[16];
        saveTop = 0;
        boxScratch = new int[4];
        mirrorStack = new int[10];
    }
}
