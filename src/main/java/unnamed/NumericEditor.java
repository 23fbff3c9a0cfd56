package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
* Editable numeric text field with an optional separator character.
*/
public final class NumericEditor extends Item implements CommandListener {
	/**
	 * Stringbuffer containing input data.
	 */
	private StringBuffer text;
	
	/**
	 * Number of digits the field width is sized for.
	 */
	private int digitCount;
	
	/**
	 * Current index of offset into text buffer.
	 */
	private int cursor = 0;
	
	private int clipX, clipY, clipWidth, clipHeight;
	
	private int maxDigits, maxSegments;
	
	private char separator = '\0';
	
	public boolean editing = false;
	
	private Displayable previousDisplayable;
	
	private Command okCommand;
	
	private TextBox textBox;
	
	public String title;
	
	/**
	 * Constructor for a numeric editor with a pre-set value.
	 * 
	 * @param s Initial value as a string.
	 * @param flags Passed to the superclass constructor.
	 * @param alignment Passed to the superclass constructor.
	 * @param digits Number of digits the field width is sized for.
	 */
	public NumericEditor(final String s, final int flags, final int alignment, final int digits) {
		super(flags, alignment);
		text = new StringBuffer((s != null) ? s : "");
		digitCount = digits;
		this.flags |= 2;
		cursor = text.length();
	}
	
	/**
	 * Return String representation of current text buffer.
	 * 
	 * @return String
	 */
	public final String getText() {
		return text.toString();
	}
	
	/**
	 * Set the separator character and the limits enforced while editing.
	 * 
	 * @param sep Separator character.
	 * @param segments Maximum number of separators.
	 * @param digits Maximum number of digits between separators.
	 */
	public final void setSeparator(final char sep, final int segments, final int digits) {
		separator = sep;
		maxSegments = segments;
		maxDigits = digits;
	}
	
	/**
	 * Parse current input into integers, subdivided
	 * by separator if set. If all numbers are zero, return false.
	 * 
	 * @param arr byte[] to store integers from text buffer.
	 * @return boolean true if not all values are zeroes.
	 */
	public final boolean parseBytes(final byte[] arr) {
		boolean retval = false;
		// Holds one segment's digits. A segment longer than maxDigits overflows this array, so the
		// input must already be trimmed by enforceLimits, and maxDigits must be set through
		// setSeparator before parsing.
		final char[] buf = new char[maxDigits];
		int n = 0, index = 0;
		int len = text.length();
		char c;
		for (int i = 0; i < len; i++) {
			// With no separator set, the character '\0' never matches typed digits, so the whole
			// text is parsed as one segment.
			if ((c = text.charAt(i)) != separator) {
				buf[n++] = c;
			} else {
				// Consecutive or leading separators produce no entry; index advances only for
				// non-empty segments.
				if (n != 0) {
					// The cast keeps only the low eight bits, so 300 is stored as 44 and 200 as
					// -56.
					final byte b = (byte) parseDigits(buf, n);
					arr[index++] = b;
					if (b != 0)
						retval = true;
					n = 0;
				}
			}
		}
		if (n != 0) {
			final byte b = (byte) parseDigits(buf, n);
			arr[index] = b;
			if (b != 0)
				retval = true;
		}
		return retval;
	}
	
	/**
	 * Parse a char array containing digits into an integer.
	 * 
	 * @param arr Char array with digits to be parsed.
	 * @param n Number of digits in array.
	 * @return int
	 */
	private static int parseDigits(final char[] arr, final int n) {
		final char[] tmp = new char[n];
		for (int i = 0; i < n; i++) {
			tmp[i] = arr[i];
		}
		// A buffer with any non-digit character, such as text taken from the text box, makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(new String(tmp));
	}
	
	/**
	 * Return a String starting at char of cursor index to the end.
	 * 
	 * @return String
	 */
	private String getTextAfterCursor() {
		final int textLength = text.length();
		// Clamps a cursor left past the end, for example after commandAction replaced the text
		// with a shorter string.
		if (cursor >= textLength) {
			cursor = textLength;
		}
		char[] tmp = new char[textLength - cursor];
		text.getChars(cursor, textLength, tmp, 0);
		return new String(tmp);
	}
	
	/**
	 * Return a String from start until char before cursor index.
	 * 
	 * @return String
	 */
	private String getTextBeforeCursor() {
		final int textLength = text.length();
		if (cursor >= textLength) {
			cursor = textLength;
		}
		char[] tmp = new char[cursor];
		text.getChars(0, cursor, tmp, 0);
		return new String(tmp);
	}
	
	/**
	 * Draw text field and current content. String part up to cursor index,
	 * indicating edit mode.
	 * 
	 * @param graphics Graphics context.
	 * @param b Bounds.
	 */
	public final void paint(final Graphics graphics, final Bounds b) {
		x = b.x;
		y = b.y;
		int maxW = b.width;
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		
		// Item starts with the default font; a font set to null adopts the context's font here.
		graphics.setFont(font);
		
		if (font == null) {
			font = graphics.getFont();
		}
		// The field width is fixed by digitCount, not by the text; with "0" 6 pixels wide and 5
		// digits the box is 30 pixels plus a 5 pixel frame.
		width = font.stringWidth("0") * digitCount;
		height = font.getHeight();
		
		int frameX = 0;
		if (alignment == 1) {
			x = maxW / 2 - width / 2;
			frameX = x;
		} else if (alignment == 2) {
			x = maxW - width;
			frameX = x;
		}
		y = y + 2;
		
		graphics.setColor(0x000000);
		graphics.drawRect(frameX + 1, y + 1, width + 5, height + 5);
		
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(frameX, y, width + 5, height + 5);
		
		// The clip runs from just below the frame top to the bottom of the original clip,
		// converted to the translated coordinate space.
		int visibleHeight = clipHeight - (y + 1 + graphics.getTranslateY());
		
		graphics.setClip(frameX + 1, y + 1, width + 4, visibleHeight);
		
		final String chPre = getTextBeforeCursor();
		final String chPost = getTextAfterCursor();
		final int preWidth = font.stringWidth(chPre);
		
		// The shadow pass draws one pixel down and to the right, and the reported size grows by
		// one so the shadow stays inside the bounds.
		if ((this.flags & 1) == 1) { // draw shadow and increment bounds;
			graphics.setColor(0x000000);
			graphics.drawString(chPre, frameX + 1 + 2, y + 1 + 2, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(chPost, frameX + 1 + 2 + preWidth, y + 1 + 2, Graphics.TOP | Graphics.LEFT);
			if (editing) {
				graphics.drawLine(frameX + 2 + preWidth, y + 1 + 3, frameX + 2 + preWidth, y + 1 + height);
			}
			width++;
			height++;
		}
		
		graphics.setColor(color);
		graphics.drawString(chPre, frameX + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(chPost, frameX + 2 + preWidth, y + 2, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xCCCCCC);
		if (editing) {
			graphics.drawLine(frameX + 1 + preWidth, y + 3, frameX + 1 + preWidth, y + height);
		}
		// Accounts for the two-pixel frame offsets and padding drawn around the text.
		width += 6;
		height += 6;
		
		b.x = x;
		b.y = y;
		b.width = width;
		b.height = height;
		// Restores the clip saved at the start so later items are not clipped to this field.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Handle a key press. The '*' key acts as fire, '#' inserts the separator.
	 * 
	 * @param keyCode Key code of the pressed key.
	 * @param gameAction Game action of the pressed key.
	 * @return 0 if the key was consumed, otherwise the key code.
	 */
	public final int keyPressed(final int keyCode, final int gameAction) {
		int action = gameAction;
		// The '*' key is mapped to Canvas.FIRE.
		if (keyCode == Canvas.KEY_STAR) {
			action = Canvas.FIRE;
		}
		switch (action) {
			case Canvas.FIRE:
				// Digit keys may share a game action on some devices; they are excluded
				// so typing a digit never toggles editing or moves the cursor.
				if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
					// Flags 0x40 and 0x80 switch FIRE from inline editing to the full-screen text
					// box.
					if ((this.flags & 0x40) != 64 && (this.flags & 0x80) != 128) {
						if (editing) {
							editing = false;
							notifyListeners(2);
						} else {
							editing = true;
						}
					} else {
						openTextBox();
					}
				}
				break;
			case Canvas.LEFT:
				if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && editing) {
					if (cursor != 0) {
						cursor--;
					}
				}
				break;
			case Canvas.RIGHT:
				if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && editing) {
					cursor++;
					if (cursor > text.length()) {
						cursor = text.length();
					}
				}
				break;
		}
		if (editing) {
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				text.insert(cursor, (char) keyCode);
				cursor++;
			}
			// The delete key code is read from Utils.clearKey; nothing is removed when the cursor
			// is at the start.
			if (keyCode == Utils.clearKey && cursor != 0) {
				cursor--;
				text.deleteCharAt(cursor);
			}
			if (keyCode == Canvas.KEY_POUND && separator != '\0') {
				// No separator is inserted directly after another separator.
				if (cursor == 0 || text.charAt(cursor - 1) != separator) {
					text.insert(cursor, separator);
					cursor++;
				}
			}
			// Runs after every edit, so the text never holds more than maxSegments separators or
			// more than maxDigits digits per segment, which parseBytes relies on.
			if (separator != '\0') {
				enforceLimits();
			}
			// Digit keys are always consumed; UP and DOWN end editing and are passed back so the
			// container can move focus.
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				return 0;
			} else if (action == Canvas.DOWN || action == Canvas.UP) {
				editing = false;
				notifyListeners(2);
				return keyCode;
			}
			return 0;
		}
		return keyCode;
	}
	
	/**
	 * Remove separators beyond the maximum segment count and digits
	 * beyond the maximum digit count per segment.
	 */
	private void enforceLimits() {
		int n = 0, segments = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == separator) {
				segments++;
				if (segments > maxSegments) {
					// Stepping i back after deleting rechecks the character that slid into place; the
					// digits after it join the segment before, so its count goes on.
					text.deleteCharAt(i);
					i--;
					length--;
				} else {
					n = 0;
				}
			} else {
				n++;
				if (n > maxDigits) {
					text.deleteCharAt(i);
					i--;
					length--;
				}
			}
		}
	}
	
	/**
	 * Show a full screen text box for entering the value.
	 */
	private void openTextBox() {
		// Saves the current screen so commandAction can return to it.
		previousDisplayable = Utils.display.getCurrent();
		okCommand = new Command("Ok", Command.OK, 1);
		textBox = new TextBox(title, text.toString(), 96, TextField.INITIAL_CAPS_WORD);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);
		if ((flags & 128) == 128) {
			// Flag 128 restricts input to digits; with only flag 0x40 the box accepts any text.
			textBox.setConstraints(TextField.NUMERIC);
		}
		Utils.display.setCurrent(textBox);
	}
	
	/**
	 * Pass an action to all registered listeners.
	 * 
	 * @param n Id of action event.
	 */
	private void notifyListeners(final int n) {
		final Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			// Listeners are called in registration order with this editor as the source.
			((ActionHandler) enumeration.nextElement()).handleAction(n, this);
		}
	}
	
	/**
	 * Take over the text box content and return to the previous screen.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		if (c == okCommand) {
			text.setLength(0);
			// The text box content replaces the buffer unchecked; the cursor is clamped on the
			// next draw.
			text.insert(0, textBox.getString());
			Utils.display.setCurrent(previousDisplayable);
			okCommand = null;
			textBox = null;
		}
	}
}
