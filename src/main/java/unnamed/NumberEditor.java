package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Numeric spinner: LEFT and RIGHT step the value through min..max, or along a list of allowed
 * values, and report every change to the listeners as action 2.
 */
public final class NumberEditor extends Item {
	/**
	 * Current value.
	 */
	public int value;

	/**
	 * Width of the value area between the arrows; 0 sizes it from the digits and images.
	 */
	public int fixedWidth = 0;

	private final int min;

	private final int max;

	/**
	 * The only values the editor may take, in stepping order, or null for every value in
	 * min..max.
	 */
	private int[] allowed;

	private int stepBase;

	private int stepIncrease;

	/**
	 * Largest number of steps one press may move; 0 when setAcceleration was not called.
	 */
	private int stepLimit = 0;

	/**
	 * Direction of the current run of presses (-1 left, 1 right, 0 none).
	 */
	private int runDirection = 0;

	/**
	 * Number of presses in the current run, counting from 1.
	 */
	private int runLength = 0;

	/**
	 * The picture of each value that has one: an Integer value mapped to { Image, Bounds }.
	 */
	private Hashtable pictures = new Hashtable();

	/**
	 * Constructor for a spinner; the editor is always selectable.
	 * 
	 * @param min Smallest value.
	 * @param max Largest value.
	 * @param value Initial value, clamped to min..max.
	 * @param flags Passed to the superclass constructor.
	 * @param alignment Passed to the superclass constructor.
	 */
	public NumberEditor(final int min, final int max, final int value, final int flags, final int alignment) {
		super(flags, alignment);
		this.min = min;
		this.max = max;
		this.flags |= 2;
		setValue(value);
	}

	/**
	 * Restrict the editor to the given values and set the value to the one nearest to value.
	 * 
	 * @param values Allowed values in stepping order.
	 * @param value New value.
	 */
	public final void setAllowedValues(final int[] values, final int value) {
		allowed = values;
		setValue(value);
	}

	/**
	 * Accelerate repeated presses: the n-th press of a run in one direction moves
	 * start + n * increase steps, at least 1 and at most limit.
	 * 
	 * @param start Steps added to every press.
	 * @param increase Steps added per press of the run.
	 * @param limit Largest number of steps per press.
	 */
	public final void setAcceleration(final int start, final int increase, final int limit) {
		stepBase = start;
		stepIncrease = increase;
		stepLimit = limit;
		resetRun();
	}

	/**
	 * Draw the given region of an image instead of the digits while the editor shows value.
	 * A null image keeps the digits.
	 * 
	 * @param img Image holding the picture.
	 * @param value Value the picture stands for.
	 * @param region Part of img to draw.
	 */
	public final void addImage(final Image img, final int value, final Bounds region) {
		if (img != null) {
			pictures.put(new Integer(value), new Object[] { img, region });
		}
	}

	/**
	 * Set the value, snapped to the nearest allowed value if any, else clamped to min..max.
	 * Listeners are not notified.
	 * 
	 * @param v New value.
	 */
	public final void setValue(final int v) {
		if (allowed != null) {
			value = allowed[nearestIndex(v)];
		} else if (v < min) {
			value = min;
		} else if (v > max) {
			value = max;
		} else {
			value = v;
		}
	}

	/**
	 * Handle a key press. LEFT and RIGHT change the value; digit keys never count as arrows.
	 * 
	 * @param keyCode Key code of the pressed key.
	 * @param gameAction Game action of the pressed key.
	 * @return 0 if the key was consumed, otherwise the key code.
	 */
	public final int keyPressed(final int keyCode, final int gameAction) {
		int direction = 0;
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
			if (gameAction == Canvas.LEFT) {
				direction = -1;
			} else if (gameAction == Canvas.RIGHT) {
				direction = 1;
			}
		}
		if (direction == 0) {
			// Any other key ends the run of presses.
			resetRun();
			return keyCode;
		}
		if (direction == runDirection) {
			runLength++;
		} else {
			runDirection = direction;
			runLength = 1;
		}
		int steps = 1;
		if (stepLimit > 0) {
			steps = stepBase + runLength * stepIncrease;
			if (steps > stepLimit) {
				steps = stepLimit;
			}
			if (steps < 1) {
				steps = 1;
			}
		}
		final int old = value;
		move(direction * steps);
		if (value != old) {
			notifyListeners(2);
		}
		return 0;
	}

	/**
	 * Draw the framed value (or its picture) between a left and a right arrow. The area used,
	 * including a two pixel margin above and below, is written back into b.
	 * 
	 * @param g Graphics context.
	 * @param b Bounds.
	 */
	public final void paint(final Graphics g, final Bounds b) {
		g.setFont(font);
		final int fontHeight = font.getHeight();
		final int arrow = fontHeight / 5 + 1;
		final int contentWidth = (fixedWidth != 0) ? fixedWidth : contentWidth();
		int contentHeight = fontHeight;
		for (Enumeration e = pictures.elements(); e.hasMoreElements();) {
			final Bounds r = (Bounds) ((Object[]) e.nextElement())[1];
			if (r.height > contentHeight) {
				contentHeight = r.height;
			}
		}
		final boolean shadow = (flags & 1) == 1;
		// Frame, 2 px padding, arrow and 3 px gap on each side of the value area; the shadow adds
		// one pixel to the right and below.
		width = contentWidth + 2 * (arrow + 6);
		height = contentHeight + 4;
		place(b);

		if (shadow) {
			drawFace(g, x + 1, y + 1, contentWidth, contentHeight, arrow, 0x000000, 0x000000, 0x000000, 0x000000,
					true);
		}
		drawFace(g, x, y, contentWidth, contentHeight, arrow, 0xFFFFFF, color, isAtStart() ? 0x777777 : 0xCCCCCC,
				isAtEnd() ? 0x777777 : 0xCCCCCC, false);

		b.x = x;
		b.width = width;
		b.height = height + 4;
	}

	/**
	 * Draw frame, arrows and value with their top left corner at (left, top).
	 */
	private void drawFace(final Graphics g, final int left, final int top, final int contentWidth,
			final int contentHeight, final int arrow, final int frameColor, final int textColor,
			final int leftColor, final int rightColor, final boolean shadow) {
		final int w = contentWidth + 2 * (arrow + 6);
		final int h = contentHeight + 4;
		final int midY = top + h / 2;
		g.setColor(frameColor);
		g.drawRect(left, top, w - 1, h - 1);

		final int leftTip = left + 3;
		g.setColor(leftColor);
		g.fillTriangle(leftTip, midY, leftTip + arrow, midY - arrow, leftTip + arrow, midY + arrow);
		final int rightTip = left + w - 4;
		g.setColor(rightColor);
		g.fillTriangle(rightTip, midY, rightTip - arrow, midY - arrow, rightTip - arrow, midY + arrow);

		final int contentX = left + arrow + 6;
		final Object[] picture = (Object[]) pictures.get(new Integer(value));
		if (picture != null) {
			// Pictures get no shadow; only their frame and arrows do.
			if (!shadow) {
				final Bounds r = (Bounds) picture[1];
				g.drawRegion((Image) picture[0], r.x, r.y, r.width, r.height, Sprite.TRANS_NONE,
						contentX + (contentWidth - r.width) / 2, top + 2 + (contentHeight - r.height) / 2,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setColor(textColor);
			g.drawString(String.valueOf(value), contentX + contentWidth / 2,
					top + 2 + (contentHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Width of the value area: room for the longest of min and max in digits, the current value
	 * and every picture.
	 */
	private int contentWidth() {
		int digits = String.valueOf(min).length();
		if (String.valueOf(max).length() > digits) {
			digits = String.valueOf(max).length();
		}
		int w = font.stringWidth("0") * digits;
		final int current = font.stringWidth(String.valueOf(value));
		if (current > w) {
			w = current;
		}
		for (Enumeration e = pictures.elements(); e.hasMoreElements();) {
			final Bounds r = (Bounds) ((Object[]) e.nextElement())[1];
			if (r.width > w) {
				w = r.width;
			}
		}
		return w;
	}

	/**
	 * Move the value by delta steps, stopping at the ends.
	 */
	private void move(final int delta) {
		if (allowed != null) {
			int i = nearestIndex(value) + delta;
			if (i < 0) {
				i = 0;
			} else if (i >= allowed.length) {
				i = allowed.length - 1;
			}
			value = allowed[i];
		} else {
			setValue(value + delta);
		}
	}

	/**
	 * Index of the allowed value nearest to v; on a tie the earlier one.
	 */
	private int nearestIndex(final int v) {
		int best = 0;
		int bestDistance = Math.abs(allowed[0] - v);
		for (int i = 1; i < allowed.length; i++) {
			final int d = Math.abs(allowed[i] - v);
			if (d < bestDistance) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	/**
	 * True if LEFT cannot lower the value any further.
	 */
	private boolean isAtStart() {
		return (allowed != null) ? nearestIndex(value) == 0 : value <= min;
	}

	/**
	 * True if RIGHT cannot raise the value any further.
	 */
	private boolean isAtEnd() {
		return (allowed != null) ? nearestIndex(value) == allowed.length - 1 : value >= max;
	}

	/**
	 * Start the next press as the first of a new run.
	 */
	private void resetRun() {
		runDirection = 0;
		runLength = 0;
	}

	/**
	 * Pass an action to all registered listeners.
	 * 
	 * @param n Id of action event.
	 */
	private void notifyListeners(final int n) {
		final Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((ActionHandler) e.nextElement()).handleAction(n, this);
		}
	}
}
