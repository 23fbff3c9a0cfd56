/*
 * Base class holding a position, layout numbers, a font and a list of child handlers; subclasses
 * may override paint, which does nothing here, and mapValue, which returns val unchanged.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Item {
  public int x;
  public int y;
  public int color = 0xFFFFFF;
  public int padding;
  public int margin;
  public int borderWidth;
  public int spacing;
  public int alignment;
  public int zIndex;
  public int scale;
  public int flags;
  public Vector children = new Vector();
  public Font font;
  
  public int mapValue(int val, int max) {
    return val;
  }

  public void paint(Graphics g, Bounds bounds) { }

  public final void addChild(ActionHandler child) {
    // A null child is ignored, so children never holds null.
    if(child == null) return;

    this.children.addElement(child);
  }

  public Item(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void setFont(int font, int style, int size) {
    // Font.getFont takes face, style and size constants, which are passed through unchanged.
    this.font = Font.getFont(font, style, size);
  }
}
