/*
 * Edits and encodes a space-separated text of bar and tempo commands, where each command is a word
 * of numbers and separators such as "x/x*x" and 'x' marks an unfilled number. Key presses flow
 * through keyPressed into cursor moves, template insertion, digit entry and backspace, and each
 * move validates the word being left via validateCommand, which clamps numbers to the limits in
 * the commands table and rewrites them in place. paint wraps the text with wrapLines, scrolls one
 * line toward the cursor and draws characters, symbol icons and a cursor. encode checks the whole
 * text with validate and turns commands into a byte stream; in partial mode it stops at each 'P',
 * so repeated calls, steered by setTarget and reset, play the text in pieces. cursor, commandType
 * and argIndex are shared scratch state, so any call that classifies a word changes what later
 * steps see.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The text is the only model: commands are found again by scanning words on each call rather than
 * being kept in parsed form.
 */
public final class Bar extends Item {

    /**
     * Command text, with words separated by spaces; every template ends with a space, and the
     * scanning helpers rely on that.
     */
    public StringBuffer text;
    /**
     * Reused by every encode call and reset before writing.
     */
    private ByteArrayOutputStream output;
    /**
     * Character offset into text, from 0 to text.length(); most editing starts from it.
     */
    private int cursor = 0;
    /**
     * Pixel offset of the cursor within its wrapped line, set by wrapLines.
     */
    private int cursorX;
    private int cursorLine;
    private int clipX, clipY, clipWidth, clipHeight;
    /**
     * While false, arrow and typing keys are ignored; FIRE or '*' toggles it.
     */
    public boolean active = false;
    /**
     * Selects the template insertTemplate inserts, 0 to 7; any other value inserts nothing.
     */
    public int commandIndex = 0;
    private int lineCount;
    /**
     * Offset where underlining starts in paint, or -1 for none; underlining lasts until the next
     * space.
     */
    private int highlightPos = -1;
    private Font underlinedFont = null;
    /**
     * Count of numbers per command type, indexed by commandType: 0 bar, 1 tempo, 2 sub, 3 group, 4
     * polyrhythm, 5 Accel, 6 P, 7 barno.
     */
    public static final int[] ARG_COUNTS = {
        3, 2, 1, 4, 3, 0, 0, 1
    };
    /**
     * Limit entries looked up at commandType * 4 + i for a command's i-th number; slots a type
     * does not use hold null.
     */
    public Vector commands = new Vector(24);
    /**
     * Offset of the first character of each wrapped line; only the first lineCount entries are
     * meaningful.
     */
    private int[] lineStarts;
    /**
     * Alternating icon and source Bounds, so symbol k has its icon at 2k and its region at 2k + 1.
     */
    private Vector symbols;
    /**
     * Characters drawn as icons instead of glyphs, in the order they were added; 10 fit, but
     * isSymbol and paint check only the first 6.
     */
    private char[] symbolChars;
    private int symbolCount = 0;
    /**
     * Width of the most recently added symbol, used as the advance for every symbol.
     */
    private int symbolWidth;
    /**
     * First wrapped line drawn; scrollToCursor moves it by at most one per paint.
     */
    private int firstLine = 0;
    /**
     * Net change in text length caused by the last validateCommand, so callers can shift a saved
     * cursor.
     */
    private int lengthDelta = 0;
    /**
     * Number slot the cursor is in within the current command, counted from 1; 0 for commands
     * without numbers or after leaving a command.
     */
    private int argIndex = 0;
    /**
     * Type of the word last classified by selectCommandAt, -1 before any; left unchanged when a
     * word matches no type.
     */
    private int commandType = -1;
    /**
     * How many 'P' commands partial encoding has already stopped at; the next partial encode
     * resumes after that many.
     */
    private int pausesPassed = 0;
    private int heightPercent;
    private int pauseCount;
    /**
     * Set when an encode reached the end of the text without stopping at a 'P'.
     */
    public boolean complete = false;
    /**
     * Tempo and beat value carried into the leading 'T' record of the next partial chunk.
     */
    private int tempo = 120;
    private int beatValue = 4;
    private int pauseIndex;
    public String errorMessage;
    /**
     * True while the text is empty or no digit has been typed.
     */
    public boolean fresh = true;
    /**
     * Bar the next partial encode starts from, 0 for none; encode clears it once used.
     */
    private int targetBar = 0;
    /**
     * Bars of the starting bar command that lie before targetBar, dropped once by encode.
     */
    private int barsToSkip = 0;

    /**
     * heightPercent is the share of the content height the box takes in paint. The commands table
     * and output buffer are built here, so later methods can index them freely.
     */
    public Bar(String text, int flags, int heightPercent) {
        super(flags, 0);
        this.text = new StringBuffer(text);
        this.heightPercent = heightPercent;
        this.flags |= 2;
        cursor = 0;
        this.font = Font.getDefaultFont();
        // Same face and size as the default font, but underlined, for highlighted words.
        this.underlinedFont = Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize());
        initCommands();
        output = new ByteArrayOutputStream();
    }

    public final void activate() {
        active = true;
    }

    /**
     * Registers symbol to be drawn as the symbolBounds region of icon; symbolWidth becomes this
     * region's width for all symbols.
     */
    public final void addSymbol(Image icon, Bounds symbolBounds, char symbol) {
        if (symbols == null) {
            symbols = new Vector();
        }
        if (symbolChars == null) {
            symbolChars = new char[10];
        }
        symbols.addElement(icon);
        symbols.addElement(symbolBounds);
        symbolChars[symbolCount++] = symbol;
        symbolWidth = symbolBounds.width;
    }

    /**
     * Lays out four slots per command type, slot i holding the limits of that command's i-th
     * number, so validateCommand can index commandType * 4 + i.
     */
    private void initCommands() {
        int[] noteValues = new int[6];
        noteValues[0] = 1;
        noteValues[1] = 2;
        noteValues[2] = 4;
        noteValues[3] = 8;
        noteValues[4] = 16;
        noteValues[5] = 32;
        // Bar command: beat count, note value, number of bars, as encode reads them.
        commands.addElement(new Rhythm(0, 0, 1, 16, 4, null));
        commands.addElement(new Rhythm(0, 1, 1, 32, 4, noteValues));
        commands.addElement(new Rhythm(0, 2, 1, 1000, 1, null));
        commands.addElement(null);
        // Tempo command: the beat value after the fixed "1/", then the tempo.
        commands.addElement(new Rhythm(1, 0, 1, 32, 4, noteValues));
        commands.addElement(new Rhythm(1, 1, 40, 255, 120, null));
        commands.addElement(null);
        commands.addElement(null);
        int[] choices = new int[10];
        choices[0] = 1;
        choices[1] = 2;
        choices[2] = 3;
        choices[3] = 4;
        choices[4] = 6;
        choices[5] = 8;
        choices[6] = 12;
        choices[7] = 16;
        choices[8] = 24;
        choices[9] = 32;
        // Sub command: its single number, snapped to the nearest of these choices.
        commands.addElement(new Rhythm(2, 0, 1, 32, 8, choices));
        commands.addElement(null);
        commands.addElement(null);
        commands.addElement(null);
        // Four slots for the group command's numbers, then three for polyrhythm.
        commands.addElement(new Rhythm(3, 0, 0, 99, 0, null));
        commands.addElement(new Rhythm(3, 1, 0, 99, 0, null));
        commands.addElement(new Rhythm(3, 2, 0, 99, 0, null));
        commands.addElement(new Rhythm(3, 3, 0, 99, 0, null));
        commands.addElement(new Rhythm(4, 0, 0, 99, 0, null));
        commands.addElement(new Rhythm(4, 1, 0, 99, 0, null));
        commands.addElement(new Rhythm(4, 2, 0, 99, 0, null));
        commands.addElement(null);
        // Slots for Accel and P, which take no numbers.
        for (int i = 0; i < 8; ++i) {
            commands.addElement(null);
        }
        // Barno command: its bar number.
        commands.addElement(new Rhythm(7, 0, 1, 10000, 1, null));
        commands.addElement(null);
        commands.addElement(null);
        commands.addElement(null);
    }

    /**
     * Parses the first len characters of chars as a decimal int; callers pass at most 8 digits,
     * which fit an int.
     */
    private static int parseDigits(char[] chars, int len) {
        char[] digits = new char[len];
        for (int i = 0; i < len; i++) {
            digits[i] = chars[i];
        }
        return Integer.parseInt(new String(digits));
    }

    private boolean isSymbol(char ch) {
        for (int i = 0; i < 6; ++i) {
            if (ch == symbolChars[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits text into lines narrower than width pixels, breaking after the last space seen on the
     * line when there is one and mid-word otherwise. It also records cursorX and lineCount. After
     * a break the loop index is moved back to the new line start, so those characters are measured
     * again.
     */
    private int[] wrapLines(Font f, int width) {
        lineStarts = new int[50];
        int line = 0;
        int lineWidth = 0;
        int hasSpace = 0;
        int length = text.length();
        lineStarts[line++] = 0;
        char ch;
        for (int i = 0; i < length; ++i) {
            if ((ch = text.charAt(i)) == ' ') {
                hasSpace = 1;
            }
            // The fit test uses the glyph width even for symbol characters, while the advance
            // below uses symbolWidth.
            if (lineWidth + f.charWidth(ch) >= width) {
                lineWidth = 0;
                if (hasSpace == 1) {
                    // Back up to the space; the new line begins after it unless i is within the
                    // last two offsets.
                    for (; i >= 0 && text.charAt(i) != ' '; --i) {
                    }
                    if (i < length - 2) {
                        ++i;
                    }
                }
                ch = text.charAt(i);
                lineStarts[line++] = i;
                hasSpace = 0;
            }
            // cursorX is the width of the line before the cursor character.
            if (i == cursor) {
                cursorX = lineWidth;
            }
            if (isSymbol(ch)) {
                lineWidth += symbolWidth;
            } else {
                lineWidth += f.charWidth(ch);
            }
            // Grows the array by 50 before the next break could write past its end.
            if (line == lineStarts.length - 1) {
                int[] tmp = new int[lineStarts.length + 50];
                for (int j = 0; j < lineStarts.length; ++j) {
                    tmp[j] = lineStarts[j];
                }
                lineStarts = tmp;
            }
        }
        // A cursor after the last character sits at the end of the last line.
        if (cursor == length) {
            cursorX = lineWidth;
        }
        lineCount = line;
        return lineStarts;
    }

    /**
     * Draws a bordered box at contentBounds' origin, sized by heightPercent and the right edge,
     * then writes the box back into contentBounds for the caller.
     */
    public final void paint(Graphics g, Bounds contentBounds) {
        x = contentBounds.x;
        this.y = contentBounds.y;
        int right = contentBounds.width;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setFont(font);
        if (font == null) {
            font = g.getFont();
        }
        // Example: content height 300, y 20 and heightPercent 50 give 139; the box is never
        // shorter than three text lines.
        height = (contentBounds.height - contentBounds.y) * heightPercent / 100 - 1;
        if (height < font.getHeight() * 3) {
            height = font.getHeight() * 3;
        }
        width = (right - x) - 1;
        g.setColor(7829367);
        g.drawRect(x, this.y, width, height);
        int dy = g.getTranslateY();
        int lastPixel;
        // Narrows the clip to the box, shortened when the box's bottom lies past the current clip
        // height.
        if ((lastPixel = this.y + height - 1 + dy) > clipHeight) {
            lastPixel -= clipHeight;
            g.setClip(x + 1, this.y + dy, width + 4, height - lastPixel - dy);
        } else {
            g.setClip(x + 1, this.y + dy, width + 4, height - dy);
        }
        // Wraps before scrolling so that lineStarts and lineCount match the current text.
        lineStarts = wrapLines(font, right - 2);
        int y = this.y + 1;
        int startX = x + 1;
        scrollToCursor();
        for (int i = firstLine; i < lineCount; i++) {
            int lineStart = lineStarts[i];
            int lineEnd = i < lineCount - 1 ? lineStarts[i + 1] : text.length();
            for (int pos = lineStart; pos < lineEnd; pos++) {
                char ch = text.charAt(pos);
                // Underlining starts at highlightPos and ends at the next space, where the normal
                // font returns.
                if (pos == highlightPos) {
                    g.setFont(underlinedFont);
                }
                if (ch == ' ') {
                    g.setFont(font);
                }
                g.setColor(16777215);
                if (isSymbol(ch)) {
                    // Finds the symbol's slot so its icon and region can be read from symbols.
                    int symbolIndex = 0;
                    for (; symbolIndex < 6 && ch != symbolChars[symbolIndex]; ++symbolIndex) {
                    }
                    Bounds symbolBounds = (Bounds) symbols.elementAt(symbolIndex * 2 + 1);
                    Image symbolIcon = (Image) symbols.elementAt(symbolIndex * 2);
                    g.drawRegion(symbolIcon, symbolBounds.x, symbolBounds.y, symbolBounds.width,
                            symbolBounds.height, Sprite.TRANS_NONE, startX, y, Graphics.TOP | Graphics.LEFT);
                    startX += symbolWidth;
                } else {
                    g.drawChar(ch, startX, y, Graphics.TOP | Graphics.LEFT);
                    startX += font.charWidth(ch);
                }
            }
            startX = x + 1;
            // The cursor belongs to the line holding it, or to the last line when it is at the
            // very end; focusY and focusHeight are set even while inactive.
            if ((cursor >= lineStart && cursor < lineEnd) || (i == lineCount - 1 && cursor == lineEnd)) {
                g.setColor(16750848);
                if (active) {
                    g.drawLine(x + cursorX, y, x + cursorX, y + font.getHeight());
                    g.drawLine(x + cursorX + 1, y, x + cursorX + 1, y + font.getHeight());
                }
                this.focusY = y;
                this.focusHeight = font.getHeight();
            }
            y += font.getHeight();
            // Lines below the box are not drawn.
            if (y > this.y + height) {
                break;
            }
        }
        contentBounds.x = x;
        contentBounds.y = this.y;
        contentBounds.width = width;
        contentBounds.height = height;
        // height is one more after painting than during, and the caller's clip is restored.
        height++;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // @param key pressed
    public final int keyPressed(int keyCode, int gameAction) {
        // '*' acts as FIRE. Digit keys never navigate, even when the device maps them to game
        // actions, so they can be typed. Arrows work only while active; each validates the word
        // being left via checkPrevious, moves, then reclassifies the word at the new cursor.
        if (keyCode == Canvas.KEY_STAR) {
            gameAction = Canvas.FIRE;
        }
        switch (gameAction) {
            case Canvas.UP:
                if (keyCode >= '0' && keyCode <= '9' || !active) {
                    break;
                }
                checkPrevious();
                moveUp(lineOf(cursor));
                selectCommandAt(cursor);
                break;
            case Canvas.LEFT:
                if (keyCode >= '0' && keyCode <= '9' || !active) {
                    break;
                }
                checkPrevious();
                moveToPrevWord();
                selectCommandAt(cursor);
                break;
            case Canvas.RIGHT:
                if (keyCode >= '0' && keyCode <= '9' || !active) {
                    break;
                }
                checkPrevious();
                advanceToWordEnd();
                // RIGHT also drops the underline.
                highlightPos = -1;
                selectCommandAt(cursor);
                break;
            case Canvas.DOWN:
                if (keyCode >= '0' && keyCode <= '9' || !active) {
                    break;
                }
                checkPrevious();
                moveDown(lineOf(cursor));
                selectCommandAt(cursor);
                break;
            case Canvas.FIRE:
                if (keyCode >= '0' && keyCode <= '9') {
                    break;
                } else if (active) {
                    active = false;
                    notifyListeners(4);
                    break;
                } else {
                    active = true;
                    break;
                }
            default:
                break;
        }
        if (active) {
            if (keyCode >= '0' && keyCode <= '9') {
                insertDigit(keyCode);
                fresh = false;
            }
            // On an 'x', moveToNextSlot leaves the cursor there. If that 'x' is past the command's
            // first number, the command is finished instead: it is validated so defaults fill its
            // empty slots, the cursor moves past it, and a space under the cursor is stepped over
            // too.
            if (keyCode == '#') {
                boolean onSlot = false;
                int len = text.length();
                if (cursor < len && text.charAt(cursor) == 'x') {
                    onSlot = true;
                }
                moveToNextSlot();
                if (argIndex > 1 && onSlot) {
                    advanceToWordEnd();
                    validateCommand();
                    if (text.charAt(cursor) == ' ') {
                        moveToNextSlot();
                    }
                }
            }
            // Emptying the text by backspacing makes it fresh again.
            if (keyCode == Utils.clearKey) {
                backspace();
                if (text.length() == 0) {
                    fresh = true;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the wrapped line holding offset; the last line also holds text.length(), and 0 is
     * returned when nothing matches.
     */
    private int lineOf(int offset) {
        int line = 0;
        for (int i = 0; i < lineCount; ++i) {
            if (i < lineCount - 1) {
                if (offset >= lineStarts[i] && offset < lineStarts[i + 1]) {
                    line = i;
                    break;
                }
            } else if (offset >= lineStarts[i] && offset <= text.length()) {
                line = i;
                break;
            }
        }
        return line;
    }

    /**
     * Keeps the column in characters, clamped to the end of the line above. Example: lineStarts 0,
     * 10, 20 and cursor 14 give column 4, so the cursor goes to 4 and then snaps to a word edge.
     */
    private void moveUp(int line) {
        if (line == 0) {
            cursor = 0;
            return;
        }
        int linePos = cursor - lineStarts[line];

        int aboveLinePos;
        if ((aboveLinePos = lineStarts[line - 1] + linePos) >= lineStarts[line]) {
            aboveLinePos = lineStarts[line] - 1;
        }
        cursor = aboveLinePos;
        snapToWord();
    }

    /**
     * Same column rule downward; on the last line the cursor goes to the end of the text.
     */
    private void moveDown(int line) {
        if (line == lineCount - 1) {
            cursor = text.length();
            return;
        }
        int linePos = cursor - lineStarts[line];
        // For the second-to-last line the bound is text.length() - 1.
        int belowLineEnd = line + 2 < lineCount ? lineStarts[line + 2] : text.length() - 1;
        int belowLinePos;
        if ((belowLinePos = lineStarts[line + 1] + linePos) >= belowLineEnd) {
            belowLinePos = belowLineEnd - 1;
        }
        cursor = belowLinePos;
        snapToWord();
    }

    /**
     * Moves the cursor to the nearer edge of its word, ties going back. Example: word at 20 to 25
     * and cursor 22 give 2 back and 4 forward, so the cursor becomes 20. Offset 0 and the last two
     * offsets are left alone.
     */
    private void snapToWord() {
        if (cursor == 0) {
            return;
        } else if (cursor >= text.length() - 1) {
            return;
        }
        int charsBack = 0;
        int charsForward = 0;
        for (int i = cursor; i > 0 && i != 0 && text.charAt(i - 1) != ' '; --i) {
            ++charsBack;
        }
        int len = text.length();
        for (int i = cursor; i < len && text.charAt(i) != ' '; ++i) {
            ++charsForward;
        }
        if (charsBack <= charsForward) {
            cursor -= charsBack;
        } else {
            cursor += charsForward;
        }
    }

    /**
     * Uses focusHeight from the previous paint as the line height, so nothing scrolls before the
     * first paint. firstLine moves one line at most, so a long jump catches up over several
     * paints.
     */
    private void scrollToCursor() {
        if (focusHeight == 0) {
            return;
        }
        updateCursorLine();
        int lines = height / focusHeight;
        if (cursorLine > lines - 1 + firstLine && firstLine < lineCount - 1) {
            ++firstLine;
        }
        if (cursorLine < firstLine && firstLine > 0) {
            --firstLine;
        }
    }

    /**
     * Same line rule as paint: the last line also holds the end of the text.
     */
    private void updateCursorLine() {
        for (int i = 0; i < lineCount; ++i) {
            int lineStart = lineStarts[i];
            int lineEnd = i < lineCount - 1 ? lineStarts[i + 1] : text.length();
            if ((cursor >= lineStart && cursor < lineEnd) || (i == lineCount - 1 && cursor == lineEnd)) {
                cursorLine = i;
            }
        }
    }

    /**
     * At a command boundary, inserts the skeleton for commandIndex with 'x' for each number,
     * underlines it and moves to its first 'x'. Returns true only when something was inserted; in
     * the middle of a word it does nothing.
     */
    private boolean insertTemplate() {
        boolean inserted = false;
        if ((atCommandBoundary() & 1) == 1) {
            inserted = true;
            switch (commandIndex) {
                case 0:
                    text.insert(cursor, "x/x*x ");
                    break;
                case 1:
                    text.insert(cursor, "1/x=x ");
                    break;
                case 2:
                    text.insert(cursor, "sub=1/x ");
                    break;
                case 3:
                    text.insert(cursor, "x+x+x+x ");
                    break;
                case 4:
                    text.insert(cursor, "x:x:x ");
                    break;
                case 5:
                    text.insert(cursor, "Accel ");
                    break;
                case 6:
                    text.insert(cursor, "P ");
                    break;
                case 7:
                    text.insert(cursor, "barno=x ");
                    break;
                default:
                    return false;
            }
            highlightPos = cursor;
            moveToNextSlot();
        }
        return inserted;
    }

    /**
     * Returns 1 at the start of the text or just after a space, else 0. Empty text or offset 0
     * also sets cursor to 0.
     */
    private int atCommandBoundary() {
        int len = text.length();
        int boundary = 0;
        if (len == 0 || cursor == 0) {
            boundary = 1;
            cursor = 0;
        }
        if (cursor > 0 && text.charAt(cursor - 1) == ' ') {
            boundary = 1;
        }
        return boundary;
    }

    /**
     * Finds the start of the word at offset, stepping back off a space onto the word before,
     * classifies it by the first match in a fixed priority list, then sets argIndex. Order
     * matters: "1/x=x" also holds '/', and "sub=1/x" holds '=' and '/', so 's' and '=' are tested
     * before '/'. Offsets at or past the end change nothing.
     */
    private void selectCommandAt(int offset) {
        if (offset >= text.length()) {
            return;
        }
        int idx = offset;
        if (text.charAt(idx) == ' ') {
            --idx;
        }
        for (; idx > 0; --idx) {
            if (text.charAt(idx) == ' ') {
                break;
            }
        }
        if (text.charAt(idx) == ' ') {
            ++idx;
        }
        if (wordContains('s', idx)) {
            commandType = 2;
        } else if (wordContains('A', idx)) {
            commandType = 5;
        } else if (wordContains('P', idx)) {
            commandType = 6;
        } else if (wordContains('b', idx)) {
            commandType = 7;
        } else if (wordContains(':', idx)) {
            commandType = 4;
        } else if (wordContains('+', idx)) {
            commandType = 3;
        } else if (wordContains('=', idx)) {
            commandType = 1;
        } else if (wordContains('/', idx)) {
            commandType = 0;
        }
        computeArgIndex(idx, offset);
    }

    /**
     * Scans from offset to the next space or the end of the text.
     */
    private boolean wordContains(char needle, int offset) {
        boolean found = false;
        int len = text.length();
        char ch;
        for (; (ch = text.charAt(offset)) != ' '; ++offset) {
            if (ch == needle) {
                found = true;
            }
            if (offset + 1 >= len) {
                break;
            }
        }
        return found;
    }

    /**
     * Counts separators from the word start up to cursorPos, starting at 1. Example: "4/4*8" with
     * cursorPos on the '8' meets '/' and '*', so argIndex is 3. Commands with a single number or
     * none get fixed values.
     */
    private void computeArgIndex(int startWord, int cursorPos) {
        if (commandType == 5 || commandType == 6) {
            argIndex = 0;
            return;
        } else if (commandType == 7) {
            argIndex = 1;
            return;
        } else if (commandType == 2) {
            argIndex = 1;
            return;
        }
        int len = text.length();
        argIndex = 1;
        if (commandType == 1) {
            // Skips the fixed "1/" so its '/' is not counted.
            startWord += 2;
        }
        if (commandType == 0 || commandType == 3 || commandType == 4 || commandType == 1) {
            char ch;
            for (int i = startWord; i < len; ++i) {
                if ((ch = text.charAt(i)) == ' ') {
                    break;
                }
                if (ch == '*' || ch == '+' || ch == '/'
                        || ch == '=' || ch == ':' || ch == '\'') {
                    ++argIndex;
                }
                if (i == cursorPos) {
                    break;
                }
            }
        }
    }

    /**
     * Example: empty text, commandIndex 0 and key '4' insert "x/x*x ", land on the first 'x' and
     * overwrite it, giving "4/x*x " with the cursor at 1.
     */
    private void insertDigit(int key) {
        char overChar;
        boolean inserted = insertTemplate();
        overChar = ' ';
        if (cursor < text.length()) {
            overChar = text.charAt(cursor);
        }
        if (overChar == 'x') {
            text.setCharAt(cursor, (char) key);
            ++cursor;
        } else if (!inserted) {
            text.insert(cursor, (char) key);
            ++cursor;
        }
    }

    /**
     * Moves the cursor to the next 'x' in the current command, or just past the space that ends
     * it. With empty text, or at the end after a trailing space, nothing moves.
     */
    private void moveToNextSlot() {
        int len = text.length();
        char ch;
        if (len == 0) {
            return;
        }
        if (cursor == len) {
            if (text.charAt(cursor - 1) == ' ') {
                return;
            }
        }
        // Passing the space means the command was left, so it is validated and argIndex restarts.
        for (int i = cursor; i < len; ++i) {
            if ((ch = text.charAt(i)) == ' ') {
                cursor = i + 1;
                validateCommand();
                argIndex = 0;
                break;
            }
            if (ch == 'x') {
                cursor = i;
                ++argIndex;
                break;
            }
        }
        // selectCommandAt then recomputes argIndex for the new position, unless the cursor is at
        // the end.
        selectCommandAt(cursor);
    }

    /**
     * Deletes backward one digit or slot, with command-level rules for spaces and first numbers. A
     * digit under the cursor leaves the text unchanged.
     */
    private void backspace() {
        char ch;
        if (cursor == 0) {
            return;
        } else if (atCommandBoundary() == 1) {
            --cursor;
            selectCommandAt(cursor);
            argIndex = ARG_COUNTS[commandType];
            return;
        }
        switch ((ch = text.charAt(cursor))) {
            case '*':
            case '+':
            case '/':
            case '=':
            case ':':
            case '\'':
            case ' ':
                // On the space after a command without numbers, the whole command is removed.
                if (ch == ' ') {
                    selectCommandAt(cursor);
                    argIndex = ARG_COUNTS[commandType];
                    if (argIndex == 0) {
                        deleteCommand();
                        return;
                    }
                }
                --cursor;
                // Example: "12/4" with the cursor on '/' steps to 1, sees '1' before it and
                // deletes the '2', leaving "1/4".
                if (cursor != 0 && isDigit(text.charAt(cursor - 1))) {
                    text.deleteCharAt(cursor);
                } else {
                    // A one-digit number turns back into 'x'; doing this to the command's first
                    // number removes the whole command.
                    text.setCharAt(cursor, 'x');
                    if (argIndex == 1) {
                        deleteCommand();
                        return;
                    }
                }
                break;
            // On an 'x', step back toward the previous slot.
            case 'x':
                --cursor;
                --argIndex;
                break;
        }
    }

    /**
     * Moves to the start of the word and deletes through the space after it, relying on the
     * trailing space every template has.
     */
    private void deleteCommand() {
        if (cursor != 0) {
            do {
                if (text.charAt(cursor - 1) == ' ') {
                    break;
                }
                --cursor;
            } while (cursor != 0);
        }
        for (; text.charAt(cursor) != ' '; text.deleteCharAt(cursor)) {
        }
        text.deleteCharAt(cursor);
        argIndex = 0;
    }

    private static boolean isDigit(char testChar) {
        if (testChar >= 48 && testChar <= 57) {
            return true;
        }
        return false;
    }

    /**
     * Moves just past the next space, or onto it when it is the last character; with no space
     * ahead the cursor stays.
     */
    private void advanceToWordEnd() {
        int len = text.length();
        for (int i = cursor; i < len; ++i) {
            if (text.charAt(i) == ' ') {
                if (i < len - 1) {
                    ++i;
                }
                cursor = i;
                break;
            }
        }
    }

    /**
     * Moves to the start of the current or previous word and underlines it. Just after a space it
     * only steps onto the space and clears the underline.
     */
    private void moveToPrevWord() {
        if (cursor == 0) {
            highlightPos = -1;
        }
        int idx;
        if (cursor > 0) {
            if (text.charAt(cursor - 1) == ' ') {
                --cursor;
                highlightPos = -1;
                return;
            }
            if (text.charAt(cursor) == ' ') {
                --cursor;
            }
            idx = cursor;
            int i = idx;
            while (i >= 0) {
                if (text.charAt(i) == ' ' || i == 0) {
                    if (i != 0) {
                        i += 1;
                    }
                    idx = i;
                    highlightPos = idx;
                    cursor = idx;
                    return;
                }
                i -= 1;
            }
        }
    }

    /**
     * Validates the command holding the cursor, then puts the cursor back shifted by lengthDelta
     * so it still points at the same text after numbers change length. Returns whether anything
     * was rewritten.
     */
    private boolean checkPrevious() {
        int saveCursor = cursor;
        advanceToWordEnd();
        boolean changed = validateCommand();
        cursor = saveCursor + lengthDelta;
        return changed;
    }

    /**
     * Same as checkPrevious, but validates the command containing newCursor.
     */
    private boolean checkAt(int newCursor) {
        int cursorBack = cursor;
        cursor = newCursor;
        advanceToWordEnd();
        boolean changed = validateCommand();
        cursor = cursorBack + lengthDelta;
        return changed;
    }

    /**
     * Works on the command ending just before the cursor, so the cursor must be past its numbers.
     * Each number is replaced with its defaulted, clamped or snapped form, and the return value
     * tells whether any changed.
     */
    private boolean validateCommand() {
        boolean changed = false;
        lengthDelta = 0;
        if (cursor == 0) {
            return false;
        }
        int scan = cursor;
        // Step back over the space that ends the command, then back to its first character.
        --scan;
        if (text.charAt(scan) == ' ') {
            --scan;
        }
        for (; scan > 0; --scan) {
            if (text.charAt(scan) == ' ') {
                break;
            }
        }
        if (text.charAt(scan) == ' ') {
            ++scan;
        }
        selectCommandAt(scan);
        if (commandType == 5 || commandType == 6) {
            return false;
        }
        // For sub and tempo commands, the numbers start after the '/'.
        if (commandType == 2 || commandType == 1) {
            for (; text.charAt(scan) != '/'; ++scan) {
            }
            ++scan;
        }
        if (commandType == 7) {
            // The number or its unfilled 'x' follows the "barno=" prefix.
            scan = text.toString().indexOf('=', scan) + 1;
        }
        int count = ARG_COUNTS[commandType];
        for (int i = 0; i < count; ++i) {
            int num;
            Rhythm c = (Rhythm) commands.elementAt(commandType * 4 + i);

            // An unfilled 'x' takes the entry's defaultValue. A typed number is clamped so that
            // min <= num <= max.
            if (text.charAt(scan) == 'x') {
                num = c.defaultValue;
                changed = true;
            } else {
                if ((num = parseNumberAt(scan)) < c.min) {
                    num = c.min;
                    changed = true;
                }
                if (num > c.max) {
                    num = c.max;
                    changed = true;
                }
            }
            // Snaps to the nearest allowed value, the first one winning ties. Example: with
            // allowed values 1, 2, 4, 8, 16, 32, a typed 6 is 2 away from both 4 and 8, so it
            // becomes 4.
            if (c.allowedValues != null) {
                int best = Integer.MAX_VALUE;
                int bestPlace = 0;
                for (int j = 0; j < c.allowedValues.length; ++j) {
                    if (num == c.allowedValues[j]) {
                        bestPlace = j;
                        break;
                    } else {
                        int dist;
                        if ((dist = Math.abs(c.allowedValues[j] - num)) < best) {
                            best = dist;
                            bestPlace = j;
                        }
                    }
                }
                if (num != c.allowedValues[bestPlace]) {
                    changed = true;
                }
                num = c.allowedValues[bestPlace];
            }
            // Replaces the old digits or 'x' with the canonical number; cursor and lengthDelta
            // follow the change. Example: "007" becomes "7", reducing both by 2.
            int numLen = 0;
            while (isDigit(text.charAt(scan)) || text.charAt(scan) == 'x') {
                text.deleteCharAt(scan);
                ++numLen;
            }
            cursor -= numLen;
            String numString = num + "";
            lengthDelta += numString.length() - numLen;
            cursor += numString.length();
            text.insert(scan, numString);
            // Steps over the number and its separator to the next number.
            scan = skipNumber(scan);
        }
        return changed;
    }

    public final void reset() {
        complete = false;
        pausesPassed = 0;
        // Like a full pass, a rewind starts the next encode from the default tempo.
        tempo = 120;
        beatValue = 4;
    }

    /**
     * Returns 0 when no pause has been passed. With fewer 'P' commands than pausesPassed, the scan
     * runs to length and encode then writes no commands.
     */
    private int findPauseOffset(int length) {
        if (pausesPassed == 0) {
            return 0;
        }
        int pausesLeft = pausesPassed;
        int offset;
        // Stop on the pausesPassed-th 'P'. The +2 steps over "P " to the next command.
        for (offset = 0; offset < length && !(text.charAt(offset) == 'P' && --pausesLeft == 0); ++offset) {
        }
        return offset + 2;
    }

    /**
     * Walks the commands, summing each bar's third number until a bar ends past targetBar. A
     * barno command resets the count to its number minus 1. Returns 0 when targetBar is 0 or
     * never reached. pauseIndex and pauseCount are left as the number of 'P' commands passed.
     */
    private int findTargetOffset(int length) {
        if (targetBar == 0) {
            return 0;
        }
        int pos = 0;
        int barNo = 0;
        boolean found = false;
        // tempoBefore marks tempo or Accel commands met since the last bar or P, and tempoStart is
        // the first of them.
        boolean tempoBefore = false;
        int tempoStart = 0;
        pauseCount = 0;
        pauseIndex = 0;
        while (pos < length) {
            selectCommandAt(pos);
            if (commandType == 1 || commandType == 5) {
                if (!tempoBefore) {
                    tempoStart = pos;
                }
                tempoBefore = true;
            }
            if (commandType == 6) {
                ++pauseCount;
                ++pauseIndex;
                tempoBefore = false;
            }
            if (commandType == 7) {
                // pos moves onto the barno digits; the next skipToken still lands on the following
                // word.
                pos = skipNonDigits(pos);
                barNo = parseNumberAt(pos) - 1;
            }
            if (commandType == 0) {
                int bars = parseNumberAt(skipNumber(skipNumber(pos)));
                barNo += bars;
                // Example: barNo 8 before a command of 8 bars and targetBar 10 make barNo 16; 16 -
                // 10 = 6 <= 8, so barsToSkip is 2.
                if (targetBar < barNo) {
                    if (barNo - targetBar <= bars) {
                        barsToSkip = bars - (barNo - targetBar);
                    } else {
                        barsToSkip = 0;
                    }
                    found = true;
                    break;
                }
                tempoBefore = false;
            }
            pos = skipToken(pos);
        }
        // When the found bar is preceded by tempo or Accel commands, playback starts at them so
        // their settings apply.
        if (tempoBefore) {
            pos = tempoStart;
        }
        if (found) {
            return pos;
        }
        return 0;
    }

    /**
     * Returns the bar at which the pause-th 'P' command sits, counting bars as findTargetOffset
     * does. With pause 0 it returns the first barno value minus 1. It returns 0 when no such P
     * exists.
     */
    public final int barOfPause(int pause) {
        int pos = 0;
        int barNo = 0;
        boolean found = false;
        pauseIndex = 0;
        for (int length = text.length(); pos < length; pos = skipToken(pos)) {
            selectCommandAt(pos);
            if (commandType == 6) {
                ++pauseCount;
            }
            if (commandType == 7) {
                pos = skipNonDigits(pos);
                barNo = parseNumberAt(pos) - 1;
                // With pause 0 the first barno decides the result; with no barno, pauseIndex never
                // equals 0 and 0 is returned.
                if (pause == 0) {
                    return barNo;
                }
            }
            if (commandType == 6) {
                ++pauseIndex;
                if (pauseIndex == pause) {
                    found = true;
                    break;
                }
            }
            if (commandType == 0) {
                barNo += parseNumberAt(skipNumber(skipNumber(pos)));
            }
        }
        if (!found) {
            barNo = 0;
        }
        return barNo;
    }

    /**
     * Runs findTargetOffset only for its count of 'P' commands before bar. targetBar and
     * barsToSkip are restored, but pauseCount, commandType and argIndex keep what that walk set.
     */
    public final int countPausesAt(int bar) {
        int savedTarget = targetBar;
        int savedSkip = barsToSkip;
        targetBar = bar;
        findTargetOffset(text.length());
        targetBar = savedTarget;
        barsToSkip = savedSkip;
        // For bar 0, findTargetOffset returns at once without touching pauseIndex, so it is zeroed
        // here.
        if (bar == 0) {
            pauseIndex = 0;
        }
        return pauseIndex;
    }

    public final byte[] toBytes() {
        return encode(false);
    }

    /**
     * Returns the byte stream, or null when validate fails and has set errorMessage. With
     * everything false it encodes from the resume point set by setTarget or earlier pauses up to
     * the next 'P'; with everything true it encodes from the start, writing 'P' as 'S'.
     */
    public final byte[] encode(boolean everything) {
        int needLeadTempo = 1;
        int stop = 0;
        // Validate the command under the cursor first; if it changed, move on to the next slot.
        if (checkPrevious()) {
            moveToNextSlot();
        }
        if (!validate()) {
            return null;
        }
        int len = text.length();
        int pos = 0;
        if (!everything) {
            if (pausesPassed != 0) {
                pos = findPauseOffset(len);
            }
            // A target bar overrides the pause offset, and pausesPassed becomes the count of 'P'
            // commands before it so later chunks resume from there.
            if (targetBar != 0) {
                pos = findTargetOffset(len);
                targetBar = 0;
                pausesPassed = pauseCount;
            }
        }
        complete = true;
        output.reset();
        // Replays the tempo commands before the start point so that the leading 'T' record carries
        // the tempo in force there.
        for (int i = 0; i < pos; i = skipToken(i)) {
            selectCommandAt(i);
            if (commandType == 1) {
                i = skipNumber(i);
                beatValue = parseNumberAt(i);
                i = skipNumber(i);
                tempo = parseNumberAt(i);
            }
        }
        while (pos < text.length()) {
            // Validates the command at pos and sets commandType to its type; any rewrite lies
            // after pos, so pos stays valid.
            checkAt(pos);
            // In partial mode one leading 'T' record goes out before the first non-tempo command.
            if (commandType != 1 && needLeadTempo != 0) {
                if (!everything) {
                    output.write('T');
                    output.write(beatValue);
                    output.write(tempo);
                    needLeadTempo = 0;
                }
            }
            switch (commandType) {
                case 0:
                    // Example: at "4/4*8 ", the three reads give 4, 4 and 8, and pos ends on the
                    // next word.
                    int beat = parseNumberAt(pos);
                    pos = skipNumber(pos);
                    int noteValue = parseNumberAt(pos);
                    pos = skipNumber(pos);
                    int total = parseNumberAt(pos);
                    pos = skipNumber(pos);
                    // When playback starts inside a bar command, findTargetOffset leaves in
                    // barsToSkip how many of its bars lie before the target. They are dropped once
                    // and then cleared. Example: target bar 10 in a command of total 8 spanning
                    // bars 8 to 16 gives barsToSkip 2, so 6 is written.
                    total -= barsToSkip;
                    barsToSkip = 0;
                    output.write(beat);
                    output.write(noteValue);
                    // The bar count is written as two bytes, high first; the other fields are
                    // written by write(int), which keeps only the low 8 bits.
                    output.write((total >> 8) & 0xff);
                    output.write((total & 0xff));
                    break;
                case 1:
                    pos = skipNumber(pos);
                    beatValue = parseNumberAt(pos);
                    output.write('T');
                    output.write(beatValue);
                    pos = skipNumber(pos);
                    tempo = parseNumberAt(pos);
                    output.write(tempo);
                    pos = skipNumber(pos);
                    break;
                case 2:
                    output.write('U');
                    // Lands on the "1" of "sub=1/x", then skips "1/" to reach the number.
                    pos = skipNonDigits(pos);
                    pos = skipNumber(pos);
                    output.write(parseNumberAt(pos));
                    pos = skipNumber(pos);
                    break;
                case 3:
                    output.write('I');
                    for (int i = 0; i < 4; ++i) {
                        output.write(parseNumberAt(pos));
                        pos = skipNumber(pos);
                    }
                    break;
                case 4:
                    output.write('P');
                    for (int i = 0; i < 3; ++i) {
                        output.write(parseNumberAt(pos));
                        pos = skipNumber(pos);
                    }
                    break;
                case 5:
                    output.write('A');
                    pos = skipToken(pos);
                    break;
                case 6:
                    // In partial mode a 'P' ends this chunk without being written. complete turns
                    // false and pausesPassed grows, so the next call resumes after this P.
                    if (!everything) {
                        stop = 1;
                        break;
                    }
                    output.write('S');
                    pos = skipToken(pos);
                    break;
                case 7:
                    output.write('N');
                    pos = skipNonDigits(pos);
                    int barNumber = parseNumberAt(pos);
                    output.write((barNumber >> 8) & 0xff);
                    output.write((barNumber & 0xff));
                    pos = skipNumber(pos);
                    break;
            }
            if (stop != 0) {
                complete = false;
                ++pausesPassed;
                break;
            }
        }
        // 0xff ends the stream. A finished pass clears the resume state and restores the default
        // tempo.
        output.write(0xff);
        if (complete) {
            pausesPassed = 0;
            tempo = 120;
            beatValue = 4;
        }
        return output.toByteArray();
    }

    /**
     * Reads at most 8 digits from start, up to the first non-digit.
     */
    private int parseNumberAt(int start) {
        char[] numberChars = new char[8];
        int count = 0;
        int len = text.length();
        for (int i = start; i < len; ++i) {
            char c = text.charAt(i);
            if (c < 48 || c > 57) {
                break;
            }
            numberChars[count++] = c;
            if (count >= 8) {
                break;
            }
        }
        return parseDigits(numberChars, count);
    }

    /**
     * Returns the offset after the first non-digit following start, so from the start of "4/4*8"
     * it returns 2, the next number; at the end it returns length + 1.
     */
    private int skipNumber(int start) {
        int len = text.length();
        while (start < len) {
            char c = text.charAt(start);
            if (c < 48 || c > 57) {
                break;
            }
            start++;
        }
        return start + 1;
    }

    /**
     * Returns the offset just past the next space, or length + 1 when no space remains.
     */
    private int skipToken(int start) {
        int len = text.length();
        while (start < len) {
            if (text.charAt(start) == ' ') {
                break;
            }
            ++start;
        }
        ++start;
        return start;
    }

    /**
     * Returns the offset of the next digit, or length when there is none.
     */
    private int skipNonDigits(int start) {
        int len = text.length();
        while (start < len) {
            char c = text.charAt(start);
            if (c >= 48 && c <= 57) {
                break;
            }
            start++;
        }
        return start;
    }

    /**
     * Checks the order of commands across the whole text and sets errorMessage, cursor and
     * highlightPos at the first problem. An Accel must be followed by a bar and then a tempo
     * before any other tempo, P or barno.
     */
    private boolean validate() {
        int scan = 0;
        int len = text.length();
        boolean ok = true;
        boolean afterBar = false;
        boolean inAccel = false;
        boolean accelBar = false;
        boolean moveCursor = false;
        boolean accelOk = true;
        String commandName = "";
        if (0 == len) {
            return true;
        }
        while (scan < len) {
            selectCommandAt(scan);
            // Subdivide, group and polyrhythm must follow a bar. afterBar is set by a bar and
            // cleared by a tempo, P or barno command.
            if ((commandType == 2
                    || commandType == 4
                    || commandType == 3) && !afterBar) {
                ok = false;
                switch (commandType) {
                    case 2:
                        commandName = "subdivide";
                        break;
                    case 3:
                        commandName = "group";
                        break;
                    case 4:
                        commandName = "polyrythm";
                        break;
                }
                cursor = scan;
                highlightPos = scan;
                break;
            }
            if (commandType == 1) {
                // A tempo after an Accel and its bar closes the Accel section.
                if (inAccel && accelBar) {
                    accelOk = true;
                    inAccel = false;
                    accelBar = false;
                }
            }
            if (commandType == 1
                    || commandType == 6
                    || commandType == 7) {
                afterBar = false;
                // A tempo, P or barno after an Accel but before its bar is an error.
                if (inAccel) {
                    cursor = scan;
                    highlightPos = -1;
                    accelOk = false;
                    break;
                }
            }
            moveCursor = false;
            if (commandType == 0) {
                afterBar = true;
                if (inAccel) {
                    accelBar = true;
                    moveCursor = true;
                }
            }
            if (commandType == 5) {
                inAccel = true;
                accelOk = false;
                moveCursor = true;
            }
            scan = skipToken(scan);
        }
        if (!ok) {
            errorMessage = "You need to insert a bar at the cursor or delete the underlined "
                    + commandName + " command. ";
        }
        // When both errors apply, this message replaces the one above.
        if (!accelOk) {
            errorMessage = "After an Accel command you should enter a bar command and a tempo command. F. ex: Accel 4/4*1 1/4=72";
            ok = false;
        }
        // moveCursor reflects the last command handled before the loop ended: after an Accel or a
        // bar inside an Accel section, the cursor moves to scan.
        if (moveCursor) {
            cursor = scan;
            highlightPos = -1;
        }
        return ok;
    }

    /**
     * Empties the text and resets the cursor and underline, but leaves the pause and target state
     * alone.
     */
    public final void clear() {
        text.setLength(0);
        cursor = 0;
        highlightPos = -1;
        fresh = true;
    }

    /**
     * Used by the next partial encode: start at bar, with pauses 'P' commands already passed.
     */
    public final void setTarget(int bar, int pauses) {
        targetBar = bar;
        pausesPassed = pauses;
    }

    /**
     * Passes event and this item to each registered ActionHandler in turn.
     */
    private void notifyListeners(int event) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ((ActionHandler) e.nextElement()).handleAction(event, this);
        }
    }
}
