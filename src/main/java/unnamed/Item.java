/*
 * Base class holding a position, layout numbers, a font and a list of child handlers; subclasses
 * may override paint, which does nothing here, and keyPressed, which returns val unchanged.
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
  
  public int keyPressed(int val, int max) {
    return val;
  }

  public void paint(Graphics g, Bounds bounds) { }

  public final void addListener(ActionHandler child) {
    // A null child is ignored, so listeners never holds null.
    if(child == null) return;

    this.listeners.addElement(child);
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

  public final void setFont(int font, int style, int size) {
    // Font.getFont takes face, style and size constants, which are passed through unchanged.
    this.font = Font.getFont(font, style, size);
  }
}
