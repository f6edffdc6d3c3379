/*
 * Lays out marked-up text into packed glyph tokens and wrapped lines of a fixed width. layout
 * first converts the input to tokens, handling $ codes for style, color, inline images and
 * newlines. It then walks the tokens to fill glyphs and pushes, for each line, the first glyph
 * index and the pixel width into lineOffsets. Characters below 256 count as one width unit and all
 * others as two, where a unit is half the font size.
 */
package unnamed;

public final class TextBlock {
    public int lineHeight = BitmapFont.getFontSize();
    public int halfLine = lineHeight / 2;
    public IntStack glyphs;
    public int maxWidth;
    public IntStack lineOffsets;
    public char[] chars;
    private String text;
    public String iconSprite;
    private int measuredWidth;
    private int defaultColor;
    public int movieDuration;
    public int movieSpeed;
    public int movieTimer;
    public int movieIndex;

    public TextBlock() {
        this.glyphs = new IntStack();
        this.lineOffsets = new IntStack();
    }

    public final void layout(String input, String iconSprite, int width, int defaultColor) {
        // Strings are compared by identity, so an equal but distinct String is laid out again.
        if (this.text == input && this.iconSprite == iconSprite && this.maxWidth == width && this.defaultColor == defaultColor)
            return;
        this.text = input;
        this.iconSprite = iconSprite;
        this.maxWidth = width;
        this.defaultColor = defaultColor;
        this.chars = new char[width + 1];
        this.glyphs.size = 0;
        this.lineOffsets.size = 0;
        this.measuredWidth = 0;
        int style = 0;
        int color = defaultColor;
        int inlineImage = 0;
        IntStack tokens = new IntStack(input.length());

        int code;
        for (int i = 0; i < input.length(); i++) {
            if ((code = input.charAt(i)) == '$') {
                i++;
                switch (code = input.charAt(i)) {
                    case 'A':
                    case 'a':
                        // Style has four bits in the packed token and color has six, so values
                        // above 15 or 63 spill into neighbouring fields.
                        style = Utils.parseIntRange(input, i + 1, i + 3);
                        i += 2;
                        break;
                    case 'C':
                    case 'c':
                        color = Utils.parseIntRange(input, i + 1, i + 3);
                        i += 2;
                        break;
                    case 'I':
                    case 'i':
                        // The index is stored plus one, so 0 means no image; it rides on the next
                        // ordinary character.
                        inlineImage = Utils.parseIntRange(input, i + 1, i + 3) + 1;
                        tokens.add(805306368);
                        i += 2;
                        break;
                    case 'N':
                    case 'n':
                        tokens.add(0);
                }
            } else {
                if (code < 256)
                    this.measuredWidth += 1;
                else
                    this.measuredWidth += 2;
                // token layout: char << 16 | style << 12 | color << 6 | inline image (index + 1, first char only)
                tokens.add(code << 16 | style << 12 | color << 6 | inlineImage);
                inlineImage = 0;
            }
        }

        int lineChars = 0;
        boolean nlcr = false;
        int lineWidth = 0;
        int firstChar = 0;

        // lineWidth is measured in units on the current line, firstChar is the line's start, and
        // lineChars counts characters since the last explicit newline.
        for (code = 0; code < tokens.size; code++) {
            int token = tokens.data[code];
            int c = token >>> 16 & '\uffff';
            int glyphWidth = c > 255 ? 2 : 1;

            if (c == 0) {
                // The index steps back after the removal so the next token is not skipped. A
                // leading newline is ignored, but repeated newlines give empty lines; e.g.
                // "A$N$NB" yields A, an empty line and B.
                tokens.removeAt(code--);
                if (lineWidth != 0 || nlcr) {
                    this.lineOffsets.add(firstChar);
                    this.lineOffsets.add(lineWidth * this.halfLine);
                    firstChar = code + 1;
                    lineWidth = 0;
                    lineChars = 0;
                    nlcr = true;
                }
            } else {
                boolean newLine = false;
                int i;
                // At the start of a word, up to maxWidth further word characters are measured to
                // see whether the word fits.
                if (glyphWidth == 1 && "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-*/=.%".indexOf(c) >= 0
                        && (code == 0 || "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-*/=.%".indexOf(tokens.data[code - 1] >>> 16) < 0)) {
                    for (i = code + 1; i < tokens.size && i - (code + 1) < this.maxWidth; i++) {
                        int nextC = tokens.data[i] >>> 16 & '\uffff';
                        if ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-*/=.%".indexOf(nextC) < 0)
                            break;
                    }

                    int wordLen = i - (code + 1);
                    // wordLen leaves out the first character, so this breaks only when the full
                    // word overruns. Otherwise all but the last character are emitted here; e.g.
                    // "abc" emits a and b and leaves c to the path below.
                    if (lineWidth > 0 && lineWidth + wordLen >= this.maxWidth) {
                        this.lineOffsets.add(firstChar);
                        this.lineOffsets.add(lineWidth * this.halfLine);
                        firstChar = code;
                        lineWidth = 0;
                        newLine = true;
                        nlcr = false;
                    } else {
                        for (i = code; i < code + wordLen; i++) {
                            this.glyphs.add(tokens.data[i]);
                            lineWidth++;
                        }

                        c = (token = tokens.data[code + wordLen]) >>> 16 & '\uffff';
                        glyphWidth = 1;
                        code += wordLen;
                    }
                }

                // This also splits a word that is longer than maxWidth.
                if (lineWidth + glyphWidth > this.maxWidth) {
                    this.lineOffsets.add(firstChar);
                    this.lineOffsets.add(lineWidth * this.halfLine);
                    firstChar = code;
                    lineWidth = 0;
                    newLine = true;
                    nlcr = false;
                }

                // closing punctuation stays on the previous line
                if (lineWidth == 0 && lineChars > 0 && code > 0 && " ,.!?:;'\"])".indexOf(c) >= 0) {
                    // The previous line widens by the glyph and the new line starts one token
                    // later. The lineChars > 0 test rules out both the start of the text and the
                    // start after a newline.
                    i = this.lineOffsets.size - 1;
                    this.lineOffsets.data[i] += glyphWidth * this.halfLine;
                    this.glyphs.add(token);
                    ++firstChar;
                } else {
                    // an opening bracket at the end of a line moves to the next one
                    if (lineWidth == 0 && newLine) {
                        // The previous line gives up the bracket's width and the new line starts
                        // one token earlier.
                        i = code - 1;
                        int prevC = tokens.data[i] >>> 16 & '\uffff';
                        if ("([\"'".indexOf(prevC) >= 0) {
                            glyphWidth = prevC > 255 ? 2 : 1;
                            i = this.lineOffsets.size - 1;
                            this.lineOffsets.data[i] -= glyphWidth * this.halfLine;
                            --firstChar;
                        }
                    }

                    lineWidth += glyphWidth;
                    ++lineChars;
                    this.glyphs.add(token);
                }
            }
        }

        this.lineOffsets.add(firstChar);
        this.lineOffsets.add(lineWidth * this.halfLine);
        code = this.lineOffsets.size - 1;
        // A trailing zero-width line is dropped, both its width and its start index.
        if (this.lineOffsets.data[code] == 0) {
            this.lineOffsets.removeAt(code--);
            this.lineOffsets.removeAt(code);
        }

    }

    public final void startMovie(int duration, int speed) {
        // The global textMovie flag mirrors whether duration is positive.
        this.movieDuration = this.movieTimer = duration;
        this.movieSpeed = speed;
        this.movieIndex = 0;
        Globals.setBool("textMovie", duration > 0);
    }

    public final boolean isMovieRunning() {
        return this.movieDuration > 0;
    }

    public final int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public final int getLineCount() {
        return this.lineOffsets.size / 2;
    }
}
