/*
 * Records drawing operations as pooled Command records in ten numbered queues and replays them
 * later onto a Graphics. Each recording method takes the next Command from a fixed 256-entry pool,
 * sets its type code and arguments, and appends it to the current queue. render walks the queues
 * in index order and dispatches on the type code, and reset empties the queues and rewinds the
 * pool. Queue 0 is reserved for buffer mode: beginBuffer redirects recording to it, and endBuffer
 * renders only that queue to the saved Graphics and then discards it, leaving commands queued
 * earlier intact. All state is static, so every caller shares one set of queues.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawCommands {
    /**
     * Commands are reused rather than created per call; more than 256 recordings between resets
     * push poolIndex past the end and throw ArrayIndexOutOfBoundsException.
     */
    private static Command[] commandPool = new Command[256];
    /**
     * Next free pool slot; reset rewinds it to 0, or to savedPoolIndex while buffering.
     */
    private static int poolIndex = 0;
    private static ObjectList[] queues;
    /**
     * Read only by render outside buffer mode; a disabled queue keeps its commands but is skipped,
     * and queue 0's flag is never consulted.
     */
    private static boolean[] queueEnabled;
    /**
     * Queue the recording methods append to; 5 at start and after every reset outside buffer mode.
     */
    private static int currentQueue;
    private static boolean bufferMode;
    /**
     * savedQueue and savedPoolIndex are captured by beginBuffer so endBuffer can restore the queue
     * and reset can release only the slots used while buffering.
     */
    private static int savedQueue;
    private static int savedPoolIndex;
    private static Graphics bufferGraphics;
    static {
        for (int i = 0; i < commandPool.length; ++i)
            commandPool[i] = new Command();
        MemoryManager.allocate(commandPool.length * 60);
        queues = new ObjectList[10];
        queueEnabled = new boolean[10];
        for (int i = 0; i < queues.length; ++i) {
            queues[i] = new ObjectList();
            queueEnabled[i] = true;
        }
        currentQueue = 5;
    }
    public static void setQueueEnabled(int i, boolean b) {
        queueEnabled[i] = b;
    }
    public static void setCurrentQueue(int i) {
        // Only queues 1..9 can be chosen directly because queue 0 belongs to buffer mode, and
        // switching while buffering throws ScriptException code 4.
        if (i <= 0 || i > 9)
            throw new IllegalArgumentException();
        if (bufferMode)
            throw new ScriptException(4, "In bufferMode");
        currentQueue = i;
    }
    public static int getCurrentQueue() {
        return currentQueue;
    }
    public static void beginBuffer(Graphics g) {
        // A second call while already buffering is ignored, so the first Graphics and the first
        // saved state are kept.
        if (!bufferMode) {
            savedQueue = currentQueue;
            currentQueue = 0;
            savedPoolIndex = poolIndex;
            bufferGraphics = g;
            bufferMode = true;
        }
    }
    public static void endBuffer() {
        if (bufferMode) {
            // Rendering happens while bufferMode is still true, so only queue 0 is drawn.
            render(bufferGraphics);
            currentQueue = savedQueue;
            // reset must run before bufferMode is cleared so it takes its buffer branch, clearing
            // queue 0 and rewinding to savedPoolIndex instead of wiping every queue.
            reset();
            bufferGraphics = null;
            bufferMode = false;
        }
    }
    public static void setClip(int x, int y, int w, int h) {
        // Every recorder follows this pattern: claim the next pooled command, overwrite its type
        // and the arguments it needs, and append it; the remaining fields keep whatever an earlier
        // use left there.
        Command cmd = commandPool[poolIndex++];
        cmd.type = 1;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        queues[currentQueue].add(cmd);
    }
    public static void drawLine(int x0, int y0, int x1, int y1) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 11;
        cmd.arg0 = x0;
        cmd.arg1 = y0;
        cmd.arg2 = x1;
        cmd.arg3 = y1;
        queues[currentQueue].add(cmd);
    }
    public static void drawRect(int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 12;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        queues[currentQueue].add(cmd);
    }
    public static void fillRect(int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 13;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        queues[currentQueue].add(cmd);
    }
    public static void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 15;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        cmd.arg4 = startAngle;
        cmd.arg5 = arcAngle;
        queues[currentQueue].add(cmd);
    }
    public static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 16;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        cmd.arg4 = startAngle;
        cmd.arg5 = arcAngle;
        queues[currentQueue].add(cmd);
    }
    public static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 14;
        cmd.arg0 = x0;
        cmd.arg1 = y0;
        cmd.arg2 = x1;
        cmd.arg3 = y1;
        cmd.arg4 = x2;
        cmd.arg5 = y2;
        queues[currentQueue].add(cmd);
    }
    public static void clearScreen(int color) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 0;
        cmd.arg0 = color;
        queues[currentQueue].add(cmd);
    }
    public static void setColor(int color) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 10;
        cmd.arg0 = color;
        queues[currentQueue].add(cmd);
    }
    /**
     * When replayed, restores the font state saved by a preceding setTextFont.
     */
    public static void endTextBatch() {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 53;
        queues[currentQueue].add(cmd);
    }
    /**
     * Type 50 saves the font state before applying the style, so it is paired with endTextBatch to
     * restore it. The three values are applied as text colour index, shadow colour index and
     * shadow style, and -1 leaves that setting alone.
     */
    public static void setTextFont(int fontIdx, int otherTextColor, int shadowColor) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 50;
        cmd.arg0 = fontIdx;
        cmd.arg1 = otherTextColor;
        cmd.arg2 = shadowColor;
        queues[currentQueue].add(cmd);
    }
    /**
     * Type 51 applies the same three settings without saving state, so the changes persist until a
     * later restore or style command.
     */
    public static void setTextStyle(int colorTextColor, int otherTextColor, int shadowColor) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 51;
        cmd.arg0 = colorTextColor;
        cmd.arg1 = otherTextColor;
        cmd.arg2 = shadowColor;
        queues[currentQueue].add(cmd);
    }
    /**
     * At render time the host's drawCustom receives the whole Command: arg0 sits in target, and
     * arg1..arg8 land in cmd.arg0..arg7.
     */
    public static void addCustomCommand(ScriptEngine script, String arg0,
                                        int arg1, int arg2, int arg3, int arg4,
                                        int arg5, int arg6, int arg7, int arg8) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 90;
        cmd.host = script;
        cmd.target = arg0;
        cmd.arg0 = arg1;
        cmd.arg1 = arg2;
        cmd.arg2 = arg3;
        cmd.arg3 = arg4;
        cmd.arg4 = arg5;
        cmd.arg5 = arg6;
        cmd.arg6 = arg7;
        cmd.arg7 = arg8;
        queues[currentQueue].add(cmd);
    }
    public static void drawSprite(Sprite spr, int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 30;
        cmd.target = spr;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        queues[currentQueue].add(cmd);
    }
    /**
     * hflip is stored as 1 or 0; render sends any non-negative arg1 to drawList and compares it
     * with 1.
     */
    public static void drawSpriteFlipped(Sprite spr, int list, boolean hflip, int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 32;
        cmd.target = spr;
        cmd.arg0 = list;
        cmd.arg1 = hflip ? 1 : 0;
        cmd.arg2 = x;
        cmd.arg3 = y;
        cmd.arg4 = w;
        cmd.arg5 = h;
        queues[currentQueue].add(cmd);
    }
    /**
     * Shares type 32 with drawSpriteFlipped, storing the offset negated so render can tell them
     * apart by sign: offset 3 becomes -3 and is handed back to drawRow as 3. An offset of 0 stores
     * 0 and so replays through drawList without a flip.
     */
    public static void drawSpriteReversed(Sprite spr, int list, int offset, int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 32;
        cmd.target = spr;
        cmd.arg0 = list;
        cmd.arg1 = -offset;
        cmd.arg2 = x;
        cmd.arg3 = y;
        cmd.arg4 = w;
        cmd.arg5 = h;
        queues[currentQueue].add(cmd);
    }
    /**
     * Replayed through BitmapFont.drawNumber, with isEnv stored as 1 or 0.
     */
    public static void drawStyledText(int textIdx, boolean isEnv, int x, int y, int alignment) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 61;
        cmd.arg0 = textIdx;
        cmd.arg1 = isEnv ? 1 : 0;
        cmd.arg2 = x;
        cmd.arg3 = y;
        cmd.arg4 = alignment;
        queues[currentQueue].add(cmd);
    }
    public static void drawString(String str, int x, int y, int align) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 60;
        cmd.target = str;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = align;
        queues[currentQueue].add(cmd);
    }

    /**
     * A negative lineCount means every line of the block. The block's text movie advances each
     * time this command is replayed, so the same block queued twice advances twice per frame.
     */
    public static void drawScrollingText(TextBlock text,
                                         int startLine, int lineCount, int lineSpacing,
                                         int x, int y, int alignment) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 62;
        cmd.target = text;
        cmd.arg0 = startLine;
        cmd.arg1 = lineCount;
        cmd.arg2 = lineSpacing;
        cmd.arg3 = x;
        cmd.arg4 = y;
        cmd.arg5 = alignment;
        queues[currentQueue].add(cmd);
    }

    public static void drawChildren(Animation ani, int x, int y, int w, int h,
                                    int align, int sort, ObjectList vars) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 70;
        cmd.target = ani;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        cmd.arg4 = align;
        cmd.arg5 = sort;
        // Command has no list field, so vars is parked with Utils.pushObject and only the returned
        // int handle is kept; render resolves it through Utils.getPooled.
        cmd.arg6 = Utils.pushObject(vars);
        queues[currentQueue].add(cmd);
    }

    /**
     * render packs alpha into the top byte of color, so alpha 128 with color 0x00FF00 reaches
     * Sprite.fillScreen as 0x8000FF00.
     */
    public static void fillRectAlpha(int x, int y, int w, int h, int color, int alpha) {
        Command cmd = commandPool[poolIndex++];
        cmd.type = 2;
        cmd.target = null;
        cmd.arg0 = x;
        cmd.arg1 = y;
        cmd.arg2 = w;
        cmd.arg3 = h;
        cmd.arg4 = color;
        cmd.arg5 = alpha;
        queues[currentQueue].add(cmd);
    }

    public static void reset() {
        // Outside buffer mode every queue is emptied and the pool rewinds to 0; while buffering
        // only queue 0 and the slots taken since beginBuffer are released.
        if (!bufferMode) {
            for (int i = 0; i < queues.length; ++i) {
                queues[i].clear();
            }
            poolIndex = 0;
        } else {
            queues[0].clear();
            poolIndex = savedPoolIndex;
        }
        // Need to clear out references
        for (int i = poolIndex; i < commandPool.length; ++i) {
            // Only slots from poolIndex up are cleared, because in buffer mode the slots below
            // still hold live commands.
            commandPool[i].host = null;
            commandPool[i].target = null;
        }
        if (!bufferMode) {
            // Skipped while buffering, since setCurrentQueue throws there.
            setCurrentQueue(5);
        }
    }
    private static void applyTextStyle(BitmapFont font, int textColor, int shadowColor, int shadowStyle) {
        // Colours are indexes into Globals.values, and shadowStyle is passed through as is.
        if (textColor != -1) font.setTextColor(Globals.values[textColor]);
        if (shadowColor != -1) font.setShadowColor(Globals.values[shadowColor]);
        if (shadowStyle != -1) font.setShadowStyle(shadowStyle);
    }
    /**
     * Buffer mode draws queue 0 alone; otherwise queues 1..9 are drawn in ascending order, so a
     * higher queue paints over a lower one. The colour and clip set by one command carry into the
     * next, even across queues. Queues are not emptied here; that is reset's job.
     */
    public static void render(Graphics g) {
        Command cmd;
        BitmapFont font = BitmapFont.getInstance();
        for (int i = 0; i < queues.length; ++i) {
            if (bufferMode) {
                if (i > 0) break;
            } else if (i <= 0 || !queueEnabled[i]) continue;
            ObjectList queue = queues[i];
            for (int j = 0; j < queue.size(); ++j) {
                cmd = (Command)queue.get(j);
                switch (cmd.type) {
                    case 0: // clear screen
                        g.setColor(cmd.arg0);
                        // Covers 0,0 to the Globals ScreenW by ScreenH size; the current clip
                        // still applies.
                        g.fillRect(0, 0, Globals.getInt("ScreenW"), Globals.getInt("ScreenH"));
                        break;
                    case 1: // set clip
                        g.setClip(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                        break;
                    case 2: // fill rect with alpha
                        Sprite.fillScreen(g, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3,
                                          (cmd.arg5 << 24) | cmd.arg4);
                        break;
                    case 10: // set color
                        g.setColor(cmd.arg0);
                        break;
                    case 11: // draw line
                        g.drawLine(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                        break;
                    case 12: // draw rect
                        g.drawRect(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                        break;
                    case 13: // fill rect
                        g.fillRect(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                        break;
                    case 14: // fill triangle
                        g.fillTriangle(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                        break;
                    case 15: // draw arc
                        g.drawArc(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                        break;
                    case 16: // fill arc
                        g.fillArc(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                        break;
                    case 30: { // draw sprite
                            Sprite spr = (Sprite)cmd.target;
                            spr.draw(g, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                        }
                        break;
                    case 31: { // draw raw sprite region
                            Sprite spr = (Sprite)cmd.target;
                            spr.drawRegionRaw(g,
                                              cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3,
                                              cmd.arg4, cmd.arg5, cmd.arg6, cmd.arg7);
                        }
                        break;
                    case 32: { // draw sprite list, flipped or with offset
                            Sprite spr = (Sprite)cmd.target;
                            if (cmd.arg1 >= 0) {
                                spr.drawList(g, cmd.arg0, (cmd.arg1==1), cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                            } else {
                                spr.drawRow(g, cmd.arg0, (-cmd.arg1), cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                            }
                        }
                        break;
                    case 50: // save font state, then apply the style
                        font.saveState();
                        // fall through
                    case 51:
                        // Apply a custom text style
                        applyTextStyle(font, cmd.arg0, cmd.arg1, cmd.arg2);
                        break;
                    case 53: // restore font state
                        font.restoreState();
                        break;
                    case 60: // draw string
                        font.drawString((String)cmd.target, g, cmd.arg0, cmd.arg1, cmd.arg2);
                        break;
                    case 61: // draw styled text
                        font.drawNumber(g, cmd.arg0, (cmd.arg1 == 1), cmd.arg2, cmd.arg3, cmd.arg4);
                        break;
                    case 70: { // draw animation children
                            Animation ani = (Animation)cmd.target;
                            // The int handle stored by drawChildren is turned back into the
                            // variable list here.
                            ani.paint(g, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, (ObjectList)Utils.getPooled(cmd.arg6).getObject());
                        }
                        break;
                    case 62: { // draw scrolling text
                            TextBlock text = (TextBlock)cmd.target;
                            font.saveState();
                            int startLine = cmd.arg0;
                            int lineCount = cmd.arg1;
                            int lineSpacing = cmd.arg2;
                            int x = cmd.arg3;
                            int y = cmd.arg4;
                            int alignment = cmd.arg5;

                            Sprite iconSpr = null;
                            if (text.iconSprite != null)
                                iconSpr = Sprite.load(text.iconSprite);

                            // Line properties
                            int c1;
                            int c2;
                            int lineWidth;
                            // lineOffsets holds two ints per line, the start glyph index and the
                            // pixel width, so half its size is the line count.
                            int numLines = text.lineOffsets.size() / 2;
                            // end is exclusive and clamped: startLine 2 with lineCount 5 in a
                            // 4-line block gives end 4.
                            int end = lineCount < 0 ? numLines : startLine + lineCount;
                            if (end > numLines) end = numLines;
                            // For the height below, a negative lineCount counts every line, even
                            // when startLine skips some.
                            if (lineCount < 0) lineCount = numLines;
                            // The block is maxWidth*halfLine wide and
                            // (lineHeight+lineSpacing)*lineCount-lineSpacing tall; 3 lines of
                            // height 12 spaced 2 apart give 40. The Sprite offsets place it by
                            // alignment.
                            int baseX = x + Sprite.getOffsetX(alignment, text.maxWidth * text.halfLine);
                            int baseY = y + Sprite.getOffsetY(alignment, (text.lineHeight + lineSpacing) * lineCount - lineSpacing);

                            // Expand text
                            if (text.movieDuration <= 0)
                                text.movieIndex = Integer.MAX_VALUE;
                            else if (++text.movieTimer >= text.movieDuration) {
                                text.movieIndex += text.movieSpeed;
                                text.movieTimer = 0;
                            }

                            // State
                            int cx = baseX;
                            int cy = baseY;
                            boolean finished = true;
                            int numRevealed = 0;

                            // Draw lines
                            for (int line = startLine; line < end; ++line) {
                                c1 = text.lineOffsets.get(line << 1);
                                // A line whose start lies past the glyph list ends the loop.
                                if (c1 >= text.glyphs.size()) break;

                                // Determine the end of the line
                                c2 = line < numLines - 1 ? text.lineOffsets.get((line + 1) << 1) : text.glyphs.size();

                                // Reveal glyphs based on the text movie
                                numRevealed += c2 - c1;
                                if (numRevealed > text.movieIndex) {
                                    finished = false;
                                    c2 -= numRevealed - text.movieIndex;
                                }

                                // Don't draw if there is nothing to render
                                if (c2 < c1)
                                    break;

                                // Get the width of this line of text
                                lineWidth = text.lineOffsets.get((line << 1) + 1);

                                // Align
                                switch ((text.glyphs.get(c1) & 0xf000) >> 12) {
                                    case 0: cx = baseX; break;
                                    case 1: cx = baseX + (text.maxWidth * text.halfLine - lineWidth) / 2; break;
                                    case 2: cx = baseX + (text.maxWidth * text.halfLine) - lineWidth; break;
                                }

                                // Bits 6-11 index the colour in Globals.values, bits 0-5 hold an
                                // icon frame plus one, and the bits from 16 up hold the character.
                                int colorIdx = (text.glyphs.get(c1) & 0xfc0) >> 6;
                                font.setTextColor(Globals.values[colorIdx]);

                                boolean flushed = false;
                                int numBuffered = 0;
                                int advance = 0;
                                int drawOffset = 0;
                                // Draw the actual string
                                for (int c = c1; c < c2; ++c) {
                                    int glyph = text.glyphs.get(c);
                                    // look-ahead
                                    int nextGlyph = c < c2 - 1 ? text.glyphs.get(c + 1) : 0;
                                    // 1. Draw character
                                    int ch = glyph >>> 16;
                                    text.chars[numBuffered++] = (char)ch;
                                    int nextColor;
                                    if (((nextColor = (nextGlyph & 0xfc0) >> 6) != colorIdx) || (c == c2 - 1)) {
                                        font.drawChars(text.chars, 0, numBuffered, g, cx + drawOffset, cy, 0);
                                        flushed = true;
                                        font.setTextColor(Globals.values[nextColor]);
                                        colorIdx = nextColor;
                                        numBuffered = 0;
                                    }
                                    // 2. Draw icon
                                    int icon;
                                    // Drawn only when an icon sprite was loaded, at the advance
                                    // before this glyph and one lineHeight to the left.
                                    if ((icon = (glyph & 0x3f)) > 0 && iconSpr != null) {
                                        iconSpr.draw(g, icon - 1, cx + advance - text.lineHeight, cy, 0);
                                    }
                                    // 3. Advance
                                    if (ch >= 0 && ch <= 255)
                                        advance += text.halfLine;
                                    else
                                        advance += text.lineHeight;
                                    // After a flush, the next run starts just past the glyph that
                                    // was advanced over.
                                    if (flushed) {
                                        flushed = false;
                                        drawOffset = advance;
                                    }
                                }
                                cy += text.lineHeight + lineSpacing;
                            }
                            // Stop text movie if finished moving
                            if (finished) {
                                text.movieDuration = 0;
                                Globals.setBool("textMovie", false);
                            }

                            // Undoes the per-run colour changes by restoring the state saved at
                            // the top of this case.
                            font.restoreState();
                        }
                        break;
                    case 20: // save translation
                        Sprite.pushState();
                        break;
                    case 21: // restore translation
                        Sprite.popState();
                        break;
                    case 90: // custom command
                        cmd.host.drawCustom(g, cmd);
                        break;
                }
            }
        }
    }
}
