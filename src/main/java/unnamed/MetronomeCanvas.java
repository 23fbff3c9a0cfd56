package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MetronomeCanvas extends Canvas
		implements Runnable {
	private Vector items = new Vector();
	private int width;
	private int height;
	private int popupMarginX;
	private int popupMarginY;
	public int scrollY = 0;
	private int targetScrollY;
	public int highlightX = 0;
	public int highlightY = 0;
	public int highlightWidth = 0;
	public int highlightHeight = 0;
	private int targetX;
	private int targetY;
	private int targetWidth;
	private int targetHeight;
	private int layoutX;
	private int layoutY;
	private boolean initialized = false;
	private Item selectedItem = null;
	public int selectedIndex = -1;
	private Thread thread;
	private boolean stopped = false;
	private boolean finished = false;
	private Object wakeLock = new Object();
	private Object stopLock = new Object();
	private Alert popup = null;
	private int[] overlayPixels = null;
	private Image overlayImage;
	private KeyBinding leftLabel;
	private KeyBinding rightLabel;
	public VMetronome metronome;


	/**
	 * The canvas constructor
	 */
	public MetronomeCanvas() {
		// Full-screen mode is set before the thread starts, so the first getWidth/getHeight in
		// paint covers the whole display.
		setFullScreenMode(true);
		// The render thread starts blocked in run() and does nothing until wakeRenderer() or
		// stop() notifies wakeLock.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the rendering thread
	 */
	public final void stop() {
		// The flag is set before the notify so the woken thread sees it and leaves its loop after
		// one final snap and repaint.
		stopped = true;
		synchronized (wakeLock) {
			wakeLock.notify();
		}

		// This blocks the caller until run() notifies stopLock on exit; a notify sent before the
		// wait is not missed, since run() sets finished with it.
		synchronized (stopLock) {
			try {
				if (!finished) stopLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		thread = null;
	}

	/**
	 * Adds an item to the canvas.
	 *
	 * @param item
	 */
	public final void addItem(Item item) {
		if (item != null) {
			items.addElement(item);
		}
	}

	/**
	 * Adds the handler to the listeners of every item.
	 *
	 * @param handler event handler
	 */
	public final void attachListener(ActionHandler handler) {
		Enumeration itemEnumeration = items.elements();

		while (itemEnumeration.hasMoreElements()) {
			((Item) itemEnumeration.nextElement()).addListener(handler);
		}

	}

	/**
	 * Opens a popup dialog, shifts canvas visible viewport
	 *
	 * @param alert dialog to be displayed
	 */
	public final void openPopup(Alert alert) {
		this.popup = alert;
		// The margins are 10% per side, so the popup covers the middle 80% of each dimension, e.g.
		// 240x320 gives 24 and 32.
		popupMarginX = width / 10;
		popupMarginY = height / 10;
		// This moves the highlight from canvas coordinates into popup-relative ones; closePopup
		// adds the same offsets back.
		applyOffset();
	}

	/**
	 * Hides the dialog
	 */
	public final void closePopup() {
		popup.reset();
		popup = null;
		// The target returns to the canvas item, and the current highlight is shifted back by the
		// popup offsets so the animation starts from where it was drawn.
		setTarget(selectedItem.x, selectedItem.y, selectedItem.width, selectedItem.height);
		highlightX += popupMarginX;
		highlightY += popupMarginY - scrollY;
		wakeRenderer();
	}

	/**
	 * Seeks the View to display specified Item
	 * @param item
	 */
	public final void scrollToItem(Item item) {
		int itemsSize = items.size();

		selectedIndex = -1;
		// The index never passes itemsSize - 1, so only the break statements end this loop.
		while (selectedIndex < itemsSize) {
			if (selectedIndex != itemsSize - 1) {
				++selectedIndex;
			}
			Item currentItem = (Item) items.elementAt(selectedIndex);
			int nextItemHeight = 0;
			if (selectedIndex != itemsSize - 1) {
				nextItemHeight = ((Item) items.elementAt(selectedIndex + 1)).height;
			}

			int prevItemHeight = 0;
			if (selectedIndex != 0) {
				prevItemHeight = ((Item) items.elementAt(selectedIndex - 1)).height;
			}

			if (currentItem == item) {
				selectedItem = currentItem;
				targetX = currentItem.x;
				targetY = currentItem.y;
				targetWidth = currentItem.width;
				targetHeight = currentItem.height;
				// Grids and bars scroll by their focus row (focusY/focusHeight) rather than their
				// whole height, so a tall item can show its focused part.
				if (currentItem instanceof IconGrid
						|| currentItem instanceof Bar) {
					if (height < currentItem.focusY
							+ currentItem.focusHeight
							+ scrollY
							+ nextItemHeight) {
						// A negative scroll keeps the item's bottom plus the next item's height
						// inside the view. For example, height 300, focus bottom 320 and next item
						// 40 give -60.
						targetScrollY =
								height
								- currentItem.focusY
								- currentItem.focusHeight
								- nextItemHeight;
					}

					// The upward check runs second, so if both fire, showing the previous item
					// above wins.
					if (currentItem.y + scrollY - prevItemHeight < 0) {
						targetScrollY = 0 - currentItem.focusY + prevItemHeight;
					}
				} else {
					if (height < targetY + targetHeight + scrollY + nextItemHeight) {
						targetScrollY = height - targetY - targetHeight - nextItemHeight;
					}

					if (targetY + scrollY - prevItemHeight < 0) {
						targetScrollY = 0 - targetY + prevItemHeight;
					}
				}
				break;
			}

			// If the item is not found, focus falls back to the last selectable item, and the view
			// scrolls so the content's end meets the bottom edge.
			if (selectedIndex == itemsSize - 1) {
				focusPrevious();
				if (scrollY != 0) {
					targetScrollY = height - layoutY;
				}
				break;
			}
		}

		wakeRenderer();

	}

	/**
	 * Focus on next selectable Item
	 */
	private void focusNext() {
		int itemsSize = items.size();
		Item currentItem;

		// At the last index the index stops advancing, so the tail check below ends the loop.
		while (selectedIndex < itemsSize) {
			if (selectedIndex != itemsSize - 1) {
				++selectedIndex;
			}

			int nextItemHeight;
			// flag bit 2 marks a selectable item
			if (((currentItem = (Item) items.elementAt(selectedIndex)).flags & 2)
					== 2) {
				selectedItem = currentItem;
				targetX = currentItem.x;
				targetY = currentItem.y;
				targetWidth = currentItem.width;
				targetHeight = currentItem.height;
				nextItemHeight = 0;
				if (selectedIndex != itemsSize - 1) {
					nextItemHeight =
							((Item) items.elementAt(
									selectedIndex
											+ 1))
									.height;
				}

				if (currentItem instanceof IconGrid
						|| currentItem instanceof Bar) {
					if (height
							< currentItem.focusY
							+ currentItem.focusHeight
							+ scrollY
							+ nextItemHeight) {
						targetScrollY =
								height
								- currentItem.focusY
								- currentItem.focusHeight
								- nextItemHeight;
						break;
					}
				} else if (height < targetY + targetHeight + scrollY + nextItemHeight) {
					targetScrollY = height - targetY - targetHeight - nextItemHeight;
					break;
				}
				break;
			}

			// If no selectable item follows, focus goes back to the last selectable one. If the
			// view was scrolled, it is pinned to the bottom of the content.
			if (selectedIndex == itemsSize - 1) {
				focusPrevious();
				if (scrollY != 0) {
					targetScrollY = height - layoutY;
					return;
				}
				break;
			}
		}

	}


	/**
	 * Focus on previous selectable Item
	 */
	private void focusPrevious() {
		while (selectedIndex >= 0) {
			if (selectedIndex != 0) {
				--selectedIndex;
			}
			Item currentItem;
			int itemHeightBefore = 0;
			if (selectedIndex != 0) {
				itemHeightBefore =
						((Item) items
								.elementAt(selectedIndex - 1)).height;
			}

			// flag bit 2 marks a selectable item
			if (((currentItem = (Item) items.elementAt(selectedIndex)).flags & 2)
					== 2) {
				selectedItem = currentItem;
				targetX = currentItem.x;
				targetY = currentItem.y;
				targetWidth = currentItem.width;
				targetHeight = currentItem.height;
				if (currentItem instanceof IconGrid
						|| currentItem instanceof Bar) {
					if (currentItem.focusY + scrollY - itemHeightBefore < 0) {
						targetScrollY = 0 - currentItem.focusY + itemHeightBefore;
						break;
					}
				} else if (targetY + scrollY - itemHeightBefore < 0) {
					targetScrollY = 0 - targetY + itemHeightBefore;
					break;
				}
				break;
			}

			// If no selectable item comes before, focusNext picks the first one and the view snaps
			// to the top.
			if (selectedIndex == 0) {
				focusNext();
				targetScrollY = 0;
				break;
			}
		}
	}

	/**
	 * Paints the whole canvas, handles the viewport
	 * @param graphics
	 */
	public final void paint(Graphics graphics) {
		Bounds bounds = new Bounds();

		width = getWidth();
		height = getHeight();
		// A null background gives solid black. Otherwise the first paint only scales and caches
		// the image into scaledBackground, and later paints draw that centred.
		if (Utils.backgroundImage == null) {
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, width, height);
		} else if (Utils.scaledBackground != null) {
			graphics.drawImage(Utils.scaledBackground, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			int bgWidth = Utils.backgroundImage.getWidth();
			int bgHeight =
					Utils.backgroundImage.getHeight();
			int scaledWidth;
			int scaledHeight;

			// The image is scaled along the side where the screen exceeds it more, keeping the
			// aspect ratio. For example, a 240x320 screen with a 100x200 image gives 240x480.
			if (width - bgWidth > height - bgHeight) {
				scaledWidth = width;
				scaledHeight = width * bgHeight / bgWidth;
			} else {
				scaledWidth = height * bgWidth / bgHeight;
				scaledHeight = height;
			}

			Utils.scaledBackground =
					Utils.scaleImage(Utils.backgroundImage, scaledWidth, scaledHeight);
		}

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		if (leftLabel != null) {
			// The labels sit on the bottom edge.
			graphics.drawString(leftLabel.label, 0 + 2, height, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightLabel != null) {
			graphics.drawString(rightLabel.label, width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (leftLabel != null || rightLabel != null) {
			// When a label is shown, the height available to items, scrolling and arrows shrinks
			// by one text row.
			height -= font.getHeight();
			graphics.setClip(0, 0, width, height);
		}

		// scrollY is zero or negative, so this shifts content upward.
		graphics.translate(0, scrollY);
		if (popup == null && selectedItem != null) {
			// Highlight color
			graphics.setColor(0xFF9900);
			graphics.fillRoundRect(
					highlightX - 4, highlightY - 2, highlightWidth + 6, highlightHeight + 4, 10, 10);
		}

		Enumeration itemEnumeration = items.elements();
		layoutX = 0;
		layoutY = 0;

		// Each item gets the full width and height and reports its used height back through
		// bounds.height, which stacks items vertically.
		while (itemEnumeration.hasMoreElements()) {
			bounds.x = layoutX;
			bounds.y = layoutY;
			bounds.width = width;
			bounds.height = height;
			((Item) itemEnumeration.nextElement()).paint(
					graphics, bounds);
			layoutY += bounds.height;
		}

		// The down arrow shows while content extends below the view. For a font height of 16,
		// iconSize is (8|1)+2 = 11.
		if (layoutY + scrollY > height) {
			// down arrow
			{
				// The "| 1" makes the half-height odd.
				int iconSize =
						(graphics.getFont().getHeight() >> 1 | 1)
								+ 2;      // aligned up
				// Subtracting scrollY cancels the translate, so the arrows stay fixed on screen.
				int x =
						width - iconSize - 2;
				int y =
						height
								- (iconSize
								>> 1)
								+ 1 - 3;
				graphics.setColor(0x777777);

				graphics.fillTriangle(
						x,
						y - scrollY,
						x + iconSize,
						y - scrollY,
						x + (iconSize >> 1),
						y + ((iconSize >> 1) + 1) - scrollY);
			}
		}

		if (scrollY < 0) {
			// up arrow
			{
				int iconSize =
						(graphics.getFont().getHeight() >> 1 | 1)
								+ 4;    // aligned up
				int x = width - iconSize - 2 + 1;
				int y = (iconSize >> 1) + 1;
				graphics.setColor(0x777777);
				graphics.fillTriangle(
						x + (iconSize
								>> 1),
						y - (iconSize >> 1) - scrollY,
						x + iconSize,
						y - scrollY,
						x, y - scrollY);
			}
		}

		// On the first paint the layout is known, so the first selectable item is focused and the
		// view jumps to it without animation.
		if (!initialized) {
			if (selectedIndex == -1) {
				focusNext();
			}

			applySelectionScroll();
			initialized = true;
			repaint();
		}

		if (popup != null) {
			// Translation is reset so the popup is placed in screen coordinates, independent of
			// the canvas scroll.
			graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
			bounds.x = popupMarginX;
			bounds.y = popupMarginY;
			bounds.width = width - popupMarginX - popupMarginX;
			bounds.height = height - popupMarginY - popupMarginY;
			// The backdrop image is rebuilt only when the popup size changes. Alpha 0xE3 leaves
			// the canvas faintly visible.
			if (overlayPixels == null
					|| overlayPixels.length
					!= bounds.width * bounds.height) {
				overlayPixels =
						new int[bounds.width * bounds.height];
				int index = overlayPixels.length;

				// semi-transparent black backdrop
				while (index > 0) {
					overlayPixels[--index] = 0xE3000000;
				}

				overlayImage =
						Image.createRGBImage(overlayPixels, bounds.width,
								bounds.height, true);
			}

			graphics.drawImage(overlayImage, bounds.x, bounds.y, 0);
			graphics.setColor(0x999999);
			graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
			graphics.setClip(
					bounds.x + 1,
					bounds.y + 1,
					bounds.width
							- 1,
					bounds.height
							- 1);
			graphics.translate(0, popup.scrollOffset);
			if (popup.selected != null) {
				graphics.setColor(0xFF9900);
				graphics.fillRoundRect(
						highlightX - 4 + popupMarginX + 1,
						highlightY - 2 + popupMarginY + 1,
						highlightWidth + 6,
						highlightHeight + 2,
						10, 10);
			}

			popup.paint(this, graphics, bounds);
		}

	}


	/**
	 * Performs the viewport scroll to match currently selected Item
	 */
	private void applySelectionScroll() {
		if (selectedItem != null) {
			setTarget(
					selectedItem.x,
					selectedItem.y,
					selectedItem.width,
					selectedItem.height);
			scrollY = targetScrollY;
			wakeRenderer();
		}

	}

	/**
	 * Keypress handler
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = 0;
		// The key code equal to Utils.clearKey is kept out of getGameAction mapping, and the
		// check below also keeps it from moving focus.
		if (keyCode != Utils.clearKey) {
			gameAction = getGameAction(keyCode);
		}

		if (keyCode == Utils.leftSoftKey) {
			notifyMetronome(2, leftLabel);
		}

		if (keyCode == Utils.rightSoftKey) {
			notifyMetronome(1, rightLabel);
		}

		if (popup != null) {
			popup.handleKey(this, keyCode, gameAction);
		} else {
			// selectedItem must be non-null here. An item returns a nonzero key it did not
			// consume, and UP/DOWN in that key move focus between items.
			int outputKeyCode =
					selectedItem.keyPressed(keyCode, gameAction);
			repaint();
			if (outputKeyCode != 0
					&& outputKeyCode != Utils.clearKey) {
				switch (getGameAction(outputKeyCode)) {
					case Canvas.UP:
						focusPrevious();
						wakeRenderer();
						break;
					case Canvas.DOWN:
						focusNext();
						wakeRenderer();
				}
			}

			// After every key, the metronome gets action 3 (Delete label in place of Menu) while an
			// item is edited on a phone without a clear key, and action 4 otherwise.
			if (isEditingWithoutClearKey()) {
				notifyMetronome(3, null);
			} else {
				notifyMetronome(4, null);
			}
		}

	}

	/**
	 * Back button handler
	 */
	public final void handleBack() {
		if (Utils.noClearKey) {
			// Without a clear key, the Delete soft label sends raw key -8 in its place.
			keyPressed(-8);
		}

	}

	/**
	 * Returns true if there is no clear key and the selected item is being edited
	 * @return
	 */
	private boolean isEditingWithoutClearKey() {
		if (Utils.noClearKey) {
			if (selectedItem instanceof NumericEditor && ((NumericEditor) selectedItem).editing) {
				return true;
			}

			if (selectedItem instanceof Bar && ((Bar) selectedItem).active) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Canvas thread, smooth scrolling routine
	 */
	public final void run() {

		while (!stopped) {
			synchronized (wakeLock) {
				try {
					if (!stopped) wakeLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// animate smoothly only while effects are on
			if (Utils.getEffects() == 0) {
				// With effects on the values close half the remaining distance in each of 5 steps,
				// about 10 ms apart. For example, a distance of 64 goes 32, 16, 8, 4, 2.
				for (int i = 0; i < 5; ++i) {
					this.highlightX += (this.targetX - this.highlightX) / 2;
					this.highlightY += (this.targetY - this.highlightY) / 2;
					this.highlightWidth += (this.targetWidth - this.highlightWidth) / 2;
					this.highlightHeight += (this.targetHeight - this.highlightHeight) / 2;
					this.scrollY += (this.targetScrollY - this.scrollY) / 2;
					if (this.popup != null) {
						this.popup.scrollOffset +=
								(this.popup.scrollAdjust
										- this.popup.scrollOffset)
										/ 2;
					}

					repaint();

					try {
						Thread.sleep(10L);
					} catch (Exception ignored) {
					}

				}
			}

			// The values always snap to their targets afterwards, so integer halving leaves no
			// leftover offset.
			highlightX = targetX;
			highlightY = targetY;
			highlightWidth = targetWidth;
			highlightHeight = targetHeight;
			scrollY = targetScrollY;
			if (popup != null) {
				popup.scrollOffset = popup.scrollAdjust;
			}

			repaint();
		}

		synchronized (stopLock) {
			finished = true;
			stopLock.notify();
		}

	}

	/**
	 * Sets the target X/Y coordinates for animation thread
	 */
	public final void setTarget(int targetX, int targetY, int targetW, int targetH) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.targetWidth = targetW;
		this.targetHeight = targetH;
	}

	/**
	 * Sets current X/Y coordinates for animation thread.
	 */
	public final void setCurrent(int x, int y, int w, int h) {
		this.highlightX = x;
		this.highlightY = y;
		this.highlightWidth = w;
		this.highlightHeight = h;
	}

	/**
	 * Offsets the X/Y coordinates
	 */
	private void applyOffset() {
		this.highlightX -= popupMarginX;
		this.highlightY -= popupMarginY - scrollY;
	}

	/**
	 * Displays the soft label.
	 *
	 * @param label
	 */
	public final void showLabel(KeyBinding label) {
		// Type 1 is the right soft label and type 2 the left one. Other types are ignored.
		switch (label.type) {
			case 1:
				rightLabel = label;
				break;
			case 2:
				leftLabel = label;
				return;
			default:
				break;
		}

	}

	/**
	 * Hides soft labels
	 *
	 * @param label
	 */
	public final void hideLabel(KeyBinding label) {
		switch (label.type) {
			case 1:
				rightLabel = null;
				break;
			case 2:
				leftLabel = null;
				return;
			default:
				break;
		}

	}


	/**
	 * Passes an action to the Metronome
	 * @param actionId
	 * @param softLabel
	 */
	private void notifyMetronome(int actionId, KeyBinding softLabel) {
		if (metronome != null) {
			metronome.metroSoftAction(actionId, softLabel);
		}

	}

	/**
	 * Wakes the animation thread to render the canvas
	 */
	public final void wakeRenderer() {
		synchronized (wakeLock) {
			wakeLock.notify();
		}

	}
}
