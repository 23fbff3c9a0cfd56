package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Menu of icons laid out in rows, with the selected entry's label below them. LEFT and RIGHT move
 * the selection (action 2); FIRE, or the digit a label starts with, chooses an entry (action 4).
 * The item's rectangle and focus row are those of the selected cell.
 */
public final class IconGrid extends Item {
	/**
	 * Space between a cell's edge and its icon.
	 */
	private static final int PADDING = 2;

	/**
	 * Index of the selected entry.
	 */
	public int selected = 0;

	/**
	 * Bar whose commandIndex follows the selection, so it inserts the selected template.
	 */
	public Bar linkedBar;

	private final String[] labels;

	private final Image[] icons;

	private final Bounds[] regions;

	/**
	 * Cell rectangles and row heights from the last paint, in canvas coordinates.
	 */
	private final int[] cellX, cellY, cellWidth, cellHeight, rowHeight;

	/**
	 * Constructor for a grid; the item is always selectable.
	 * 
	 * @param labels Entry labels, "1. ..." to "0. ..." for the digit keys.
	 * @param icons Image of each entry; null entries (an image that failed to load) are left blank.
	 * @param regions Part of each image to draw, which also sizes the cell.
	 * @param flags Passed to the superclass constructor.
	 * @param alignment Passed to the superclass constructor.
	 */
	public IconGrid(final String[] labels, final Image[] icons, final Bounds[] regions, final int flags,
			final int alignment) {
		super(flags, alignment);
		this.labels = labels;
		this.icons = icons;
		this.regions = regions;
		this.flags |= 2;
		final int n = this.labels.length;
		cellX = new int[n];
		cellY = new int[n];
		cellWidth = new int[n];
		cellHeight = new int[n];
		rowHeight = new int[n];
	}

	/**
	 * Handle a key press. Digit keys choose the entry whose label starts with that digit and never
	 * count as arrows or FIRE.
	 * 
	 * @param keyCode Key code of the pressed key.
	 * @param gameAction Game action of the pressed key.
	 * @return 0 if the key was consumed, otherwise the key code.
	 */
	public final int keyPressed(final int keyCode, final int gameAction) {
		final int n = labels.length;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			for (int i = 0; i < n; i++) {
				if (labels[i].charAt(0) == keyCode) {
					select(i);
					notifyListeners(4);
					return 0;
				}
			}
			return keyCode;
		}
		switch (gameAction) {
			case Canvas.LEFT:
				select((selected + n - 1) % n);
				notifyListeners(2);
				return 0;
			case Canvas.RIGHT:
				select((selected + 1) % n);
				notifyListeners(2);
				return 0;
			case Canvas.FIRE:
				select(selected);
				notifyListeners(4);
				return 0;
		}
		return keyCode;
	}

	/**
	 * Draw the icons in rows across the width, the selected one framed, and the selected label
	 * below. The whole grid area is written back into b.
	 * 
	 * @param g Graphics context.
	 * @param b Bounds.
	 */
	public final void paint(final Graphics g, final Bounds b) {
		g.setFont(font);
		final int n = labels.length;
		final boolean shadow = (flags & 1) == 1;

		// Lay out the cells, starting a new row when the next cell would pass the right edge.
		int rowStart = 0;
		int rowX = 0;
		int rowY = b.y + 2;
		int rowH = 0;
		for (int i = 0; i < n; i++) {
			final int w = regions[i].width + 2 * PADDING;
			final int h = regions[i].height + 2 * PADDING;
			if (rowX > 0 && rowX + w > b.width) {
				finishRow(rowStart, i, rowX, rowH, b);
				rowY += rowH;
				rowStart = i;
				rowX = 0;
				rowH = 0;
			}
			cellX[i] = rowX;
			cellY[i] = rowY;
			cellWidth[i] = w;
			cellHeight[i] = h;
			rowX += w;
			if (h > rowH) {
				rowH = h;
			}
		}
		finishRow(rowStart, n, rowX, rowH, b);
		rowY += rowH;

		for (int i = 0; i < n; i++) {
			if (icons[i] != null) {
				final Bounds r = regions[i];
				g.drawRegion(icons[i], r.x, r.y, r.width, r.height, Sprite.TRANS_NONE, cellX[i] + PADDING,
						cellY[i] + PADDING, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (shadow) {
			g.setColor(0x000000);
			g.drawRect(cellX[selected] + 1, cellY[selected] + 1, cellWidth[selected] - 1, cellHeight[selected] - 1);
		}
		g.setColor(color);
		g.drawRect(cellX[selected], cellY[selected], cellWidth[selected] - 1, cellHeight[selected] - 1);

		final String label = labels[selected];
		final int labelY = rowY + 2;
		final int labelWidth = font.stringWidth(label);
		int labelX = b.x;
		if (alignment == 1) {
			labelX = b.x + (b.width - labelWidth) / 2;
		} else if (alignment == 2) {
			labelX = b.x + b.width - labelWidth - (shadow ? 1 : 0);
		}
		if (shadow) {
			g.setColor(0x000000);
			g.drawString(label, labelX + 1, labelY + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
		final int bottom = labelY + font.getHeight() + (shadow ? 1 : 0);

		updateFocus();
		// b keeps its x, y and full width; its height now covers the rows and the label.
		b.height = bottom + 2 - b.y;
	}

	/**
	 * Shift the cells start..end-1 of one row for the alignment and record the row height.
	 */
	private void finishRow(final int start, final int end, final int rowWidth, final int rowH, final Bounds b) {
		int shift = b.x;
		if (alignment == 1) {
			shift += (b.width - rowWidth) / 2;
		} else if (alignment == 2) {
			shift += b.width - rowWidth;
		}
		for (int i = start; i < end; i++) {
			cellX[i] += shift;
			rowHeight[i] = rowH;
		}
	}

	/**
	 * Select entry i and hand it to the linked bar; the item's rectangle follows at once, so
	 * listeners see the new cell before the next paint.
	 */
	private void select(final int i) {
		selected = i;
		linkedBar.commandIndex = i;
		updateFocus();
	}

	/**
	 * Set the item's rectangle to the selected cell of the last layout and the focus row to its
	 * row.
	 */
	private void updateFocus() {
		x = cellX[selected];
		y = cellY[selected];
		width = cellWidth[selected];
		height = cellHeight[selected];
		focusY = cellY[selected];
		focusHeight = rowHeight[selected];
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
