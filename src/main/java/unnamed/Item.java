/*
 * Base class holding a position, layout numbers, a font and a list of listeners; subclasses
 * may override paint, which does nothing here, and keyPressed, which returns keyCode unchanged.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Item {
  public int x;
  public int y;
  public int color = 0xFFFFFF;
  public int width;
  public int height;
  public int focusY;
  public int focusHeight;
  public int alignment;
  public int zIndex;
  public int scale;
  public int flags;
  public Vector listeners = new Vector();
  // Graphics.setFont(null) means the default font on a phone, but the emulator throws on it.
  public Font font = Font.getDefaultFont();
  
  public int keyPressed(int keyCode, int gameAction) {
    return keyCode;
  }

  public void paint(Graphics g, Bounds bounds) { }

  public final void addListener(ActionHandler listener) {
    // A null listener is ignored, so listeners never holds null.
    if(listener == null) return;

    this.listeners.addElement(listener);
  }

  public Item(int flags, int alignment) {
    this.flags = flags;
    this.alignment = alignment;
  }

  /**
   * Adds the shadow's pixel (flag 1) to width and height, then places the item in b by its
   * alignment, two pixels below b's top.
   */
  final void place(Bounds b) {
    if ((flags & 1) == 1) {
      width++;
      height++;
    }
    if (alignment == 1) {
      x = b.x + (b.width - width) / 2;
    } else if (alignment == 2) {
      x = b.x + b.width - width;
    } else {
      x = b.x;
    }
    y = b.y + 2;
  }

  public final void setFont(int face, int style, int size) {
    // Font.getFont takes face, style and size constants, which are passed through unchanged.
    this.font = Font.getFont(face, style, size);
  }
}
