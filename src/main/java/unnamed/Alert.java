/*
 * Keeps an ordered list of Items drawn one below another and tracks one selected item plus a
 * vertical scroll offset. Each paint lays the children out from the given bounds and reads back
 * the height each one wrote. Bit 2 of an item's flags marks it as selectable. moveDown and moveUp walk
 * to the next selectable item, read its rectangle from x, y, width and height,
 * and compute a pending scroll. focusSelected and handleKey pass that rectangle to the canvas as
 * its target.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list of items with a selected item
 */
public final class Alert 
{
	private Vector items=new Vector();
	public int availableWidth;
	public int availableHeight;
	public int scrollOffset=0;
	/**
	 * Pending scroll set by moveDown and moveUp; it becomes scrollOffset only in focusSelected.
	 */
	public int scrollAdjust;
	/**
	 * Rectangle of the selected item in content coordinates, read from the fields its last paint
	 * filled in.
	 */
	public int selectedX;
	public int selectedY;
	public int selectedWidth;
	public int selectedHeight;
	private int originX;
	private int originY;
	public int drawX;
	public int drawY;
	public int selectedIndex=-1;
	public Item selected=null;
	/**
	 * False until the first paint after construction or reset; that paint chooses the first
	 * selectable item.
	 */
	public boolean initialized=false;

	public final void addItem( final Item item )
	{
		items.addElement(item);
	}
	
	/**
	 * Forces the next paint to select from the top again with no scroll.
	 */
	public final void reset()
	{
		initialized=false;
		scrollOffset=0;
		scrollAdjust=0;
	}
	
	public final void attachListener( final ActionHandler listener )
	{
		for( Enumeration e=items.elements(); e.hasMoreElements(); ) {
			((Item)e.nextElement()).addListener(listener);
		}
	}
	
	// paint this element and its child elements
	public final void paint( MetronomeCanvas canvas, Graphics g,Bounds bounds )
	{
		// calculate starting point
		originX=bounds.x;
		originY=bounds.y;
		drawX=originX+1; // shift to 1 to offset box border
		drawY=originY+1;
		g.translate(this.drawX,this.drawY);
		drawX=0;
		drawY=0;
		this.availableWidth=bounds.width-1; // reduce by 1 for box borders
		this.availableHeight=bounds.height-1;

		// repeatedly paint children and account for their height
		for( Enumeration e=items.elements(); e.hasMoreElements(); ) {
			// The caller's bounds object is reused for each child, and the child writes its used
			// height into it, which advances drawY.
			bounds.x=this.drawX;
			bounds.y=this.drawY;
			bounds.width=availableWidth;
			bounds.height=availableHeight;
			((Item)e.nextElement()).paint(g,bounds);
			this.drawY+=bounds.height;
		}

		// scrollOffset is zero or negative, so the content overflows below when its end, moved up
		// by the offset, passes the available height.
		if( drawY+scrollOffset > availableHeight ) {
			paintDownArrow(g, this.availableWidth, this.availableHeight);
		}
		if( scrollOffset < 0 ) {
			paintUpArrow(g, this.availableWidth);
		}
		// Starting at -1, moveDown lands on the first selectable item, and focusSelected then
		// commits its scroll.
		if( !initialized ) {
			selectedIndex=-1;
			initialized=true;
			moveDown();
			focusSelected(canvas);
		}
	}
	
	private void paintDownArrow(Graphics g,final int width,final int bottom)
	{
		int fh=g.getFont().getHeight();
		// Forcing the half font height odd gives the triangle a centre pixel, e.g. font height 16
		// gives 8|1=9, plus 2 gives 11.
		int arrowHeight=(fh>>1)|1;
		arrowHeight+=2;
		int baseX=width-arrowHeight-2;
		int baseY=bottom-(arrowHeight>>1)+1-3;
		g.setColor(0x777777);
		g.fillTriangle(baseX,baseY-scrollOffset,
					   baseX+arrowHeight,
					   baseY-scrollOffset,
					   baseX+(arrowHeight>>1),
					   baseY+((arrowHeight>>1)+1)-scrollOffset);
	}
	
	private void paintUpArrow(Graphics g,final int width)
	{
		int fh=g.getFont().getHeight();
		int arrowHeight=(fh>>1)|1;
		arrowHeight+=4;
		int baseX=width-arrowHeight-2+1;
		int baseY=(arrowHeight>>1)+1;
		g.setColor(0x777777);
		g.fillTriangle(baseX+(arrowHeight>>1),
					   baseY-(arrowHeight>>1)-scrollOffset,
					   baseX+arrowHeight,
					   baseY-scrollOffset,
					   baseX,
					   baseY-scrollOffset);
	}
	
	/**
	 * Stays on the last index when it can't advance; if that item isn't selectable, it falls back
	 * through moveUp to the last selectable one, unless no item has been selectable.
	 */
	private void moveDown()
	{
		int nextItemHeight;
		int count=items.size();
		while( count>0 && selectedIndex<count ) {
			if( selectedIndex != count-1 ) {
				++selectedIndex;
			}
			Item item=(Item)items.elementAt(selectedIndex);
			if( selectedIndex != count-1 ) {
				nextItemHeight=((Item)items.elementAt(selectedIndex+1)).height;
			} else {
				nextItemHeight=0;
			}
			
			// Selectable items stop the walk, and any other item is skipped.
			if( (item.flags & 2)==2 ) {
				selected=item;
				selectedX=item.x;
				selectedY=item.y;
				selectedWidth=item.width;
				selectedHeight=item.height;
				// keep the selected item and the following one in view
				if( availableHeight < selectedY+selectedHeight+scrollOffset+nextItemHeight ) {
					// Scrolls so the item and the next one fit, e.g. height 100, item at 90 and 20
					// high, next one 15 high, offset 0 gives scrollAdjust 100-90-20-15=-25.
					scrollAdjust=availableHeight-selectedY-selectedHeight-nextItemHeight;
				}
				break;
			} else if( selectedIndex==count-1 ) {
				// No selectable item lies below, so moveUp reselects the one above, and the view
				// scrolls to show the end of the content. With none selected, none lies above either.
				if( selected!=null ) {
					moveUp();
				}
				if( availableHeight < item.y+item.height+scrollOffset ) {
					scrollAdjust=availableHeight-drawY;
				}
				break;
			}
			
		}
	}
	
	/**
	 * Mirrors moveDown; when nothing above is selectable, it walks down from the first item and
	 * pins the view at the top.
	 */
	private void moveUp()
	{
		int prevItemHeight;
		while( selectedIndex>=0 ) {
			if( selectedIndex!=0 ) {
				--selectedIndex;
			}
			Item item=(Item)items.elementAt(selectedIndex);
			if( selectedIndex != 0 ) {
				prevItemHeight=((Item)items.elementAt(selectedIndex-1)).height;
			} else {
				prevItemHeight=0;
			}
			
			if( (item.flags & 2)==2 ) {
				selected=item;
				selectedX=item.x;
				selectedY=item.y;
				selectedWidth=item.width;
				selectedHeight=item.height;
				// Scrolls down just far enough that the item and the one above it are visible.
				if( selectedY+scrollOffset-prevItemHeight < 0 ) {
					scrollAdjust=0-selectedY+prevItemHeight;
				}
				break;
			} else if( selectedIndex==0 ) {
				// check one more item to set scrollAdjust
				moveDown();
				scrollAdjust=0; // keep window at top
				break;
			}
		}
	}

	/**
	 * Rereads the rectangle because the last paint may have moved the item, and only here does the
	 * pending scroll become scrollOffset.
	 */
	private void focusSelected(final MetronomeCanvas canvas)
	{
		if( selected != null ) {
			selectedX=selected.x;
			selectedY=selected.y;
			selectedWidth=selected.width;
			selectedHeight=selected.height;
			scrollOffset=scrollAdjust;
			canvas.setTarget(selectedX,selectedY,selectedWidth,selectedHeight);
			canvas.wakeRenderer();
		}
	}

	// handle key events
	public final void handleKey( MetronomeCanvas canvas,int keyCode, final int gameAction ) 
	{
		if( selected!=null ) {
			// The selected item may map the key first; a result of zero stops UP and DOWN from
			// moving the selection.
			keyCode=selected.keyPressed(keyCode,gameAction);
		}
		canvas.repaint();
		switch( gameAction ) {
			case Canvas.UP:
				if( keyCode!=0 ) {
					moveUp();
					canvas.setTarget(selectedX,selectedY,selectedWidth,selectedHeight);
					canvas.wakeRenderer();
				}
				break;
			case Canvas.DOWN:
				if( keyCode!=0 ) {
					moveDown();
					canvas.setTarget(selectedX,selectedY,selectedWidth,selectedHeight);
					canvas.wakeRenderer();
				}
				break;
		}
	}

}
