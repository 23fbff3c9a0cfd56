package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One line choice between a few texts: LEFT and RIGHT step through them, wrapping at both ends,
 * and report every change to the listeners as action 2.
 */
public final class WrappingChoice extends Item {
	/**
	 * Index of the chosen option.
	 */
	public int selected;

	private final String[] options;

	/**
	 * Constructor for a choice; the item is always selectable.
	 * 
	 * @param options Texts to choose from.
	 * @param selected Index of the initial option; out of range means 0.
	 * @param flags Passed to the superclass constructor.
	 * @param alignment Passed to the superclass constructor.
	 */
	public WrappingChoice(final String[] options, final int selected, final int flags, final int alignment) {
		super(flags, alignment);
		this.options = options;
		// A stored index out of range falls back to the first option.
		this.selected = (selected < 0 || selected >= options.length) ? 0 : selected;
		this.flags |= 2;
	}

	/**
	 * Handle a key press. LEFT and RIGHT change the option; digit keys never count as arrows.
	 * 
	 * @param keyCode Key code of the pressed key.
	 * @param gameAction Game action of the pressed key.
	 * @return 0 if the key was consumed, otherwise the key code.
	 */
	public final int keyPressed(final int keyCode, final int gameAction) {
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || (gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT)) {
			return keyCode;
		}
		final int n = options.length;
		if (gameAction == Canvas.LEFT) {
			selected = (selected + n - 1) % n;
		} else {
			selected = (selected + 1) % n;
		}
		notifyListeners(2);
		return 0;
	}

	/**
	 * Draw the chosen option between "<" and ">" marks. The item is as wide as the widest option,
	 * so the focus frame keeps its size; the area used, including a two pixel margin above and
	 * below, is written back into b.
	 * 
	 * @param g Graphics context.
	 * @param b Bounds.
	 */
	public final void paint(final Graphics g, final Bounds b) {
		g.setFont(font);
		width = 0;
		for (int i = 0; i < options.length; i++) {
			final int w = font.stringWidth(textOf(i));
			if (w > width) {
				width = w;
			}
		}
		height = font.getHeight();
		final boolean shadow = (flags & 1) == 1;
		place(b);

		final String text = textOf(selected);
		// Centred in the item's width, so shorter options do not jump to one side.
		final int textX = x + (width - font.stringWidth(text)) / 2;
		if (shadow) {
			g.setColor(0x000000);
			g.drawString(text, textX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, textX, y, Graphics.TOP | Graphics.LEFT);

		b.x = x;
		b.width = width;
		b.height = height + 4;
	}

	/**
	 * Text drawn for option i, with its arrow marks.
	 */
	private String textOf(final int i) {
		return "< " + options[i] + " >";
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
