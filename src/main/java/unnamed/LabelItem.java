package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Item
{
    public String text;
	public int lastKey = 0;
    public int recordId;

    public LabelItem(String text, int flags, int alignment)
    {
        super( flags, alignment );

		this.text = text;
    }
    /**
     * Writes the measured size back into bounds, so callers get the painted extent. The item's own
     * x and width are updated too.
     */
    public final void paint(Graphics g, Bounds bounds)
    {
		this.x = bounds.x;
		this.y = bounds.y;
		int w = bounds.width;

		int x = 0;
        int y = this.y;
		int existance = 0;
		int anchor = Graphics.LEFT | Graphics.TOP;

		// Item starts with the default font; a font set to null adopts g's font here.
		g.setFont( font );

		if ( font == null )
		{
			font = g.getFont();
		}

		width = font.stringWidth(this.text);
		height = font.getHeight();

		if ( alignment == 1 )
		{
			anchor = Graphics.HCENTER | Graphics.TOP;
			x = w/2;
			y = this.y;
			this.x = x - width/2;
			// existance is the left edge of the box: 8 px of padding on each side for a total
			// width+16. For example, with w=100 and width=40 the text starts at 30 and the box at
			// 22.
			existance = x - width/2 - 8;
		}
		else if ( alignment == 2 )
		{
			anchor = Graphics.RIGHT | Graphics.TOP;
			x = w; 
			y = this.y;
			this.x = x-width;
			// For right-aligned text the box is moved 16 px left of the text start and the text is
			// pulled 8 px in, so it sits inside the padded box.
			existance = x - width - 16;
			if ( ( flags & 8 ) == 8 )
			{
				x-=8;
			}
		}
		else
		{
			x = 0;
			y = this.y;
			if ( ( flags & 8 ) == 8 )
			{
				x+=8;
			}
		}

		// flag 8: rounded background box
		if ( ( flags & 8 ) == 8 )
		{
			y+=2;
			g.setColor(0x777777);
			g.fillRoundRect( existance, 0+this.y, width+16, height+8, 10, 10);
			// The box adds 16 px of width and 8 px of height, and its left edge becomes x. For left
			// alignment existance stays 0, so the box starts at the left edge.
			this.x = existance;
			width+=16;
			height+=8;
		}

		// flag 1: drop shadow
		if ( ( flags & 1 ) == 1 )
		{
			g.setColor(0x000000);
			g.drawString(text, x+1, y + 1, anchor);
			width+=1;
			height+=1;
		}

        g.setColor( color );
        g.drawString(text, x, y, anchor);

		bounds.x = this.x;
		bounds.y = this.y;
		bounds.width = width;
		bounds.height = height;
	}
    public final int keyPressed( int key, int keycode )
    {
        // FIRE or key 42 sends action 1 to every listener.
        if ( (keycode == Canvas.FIRE) || (key == 42) )
        {
            Enumeration e = listeners.elements();
            while ( e.hasMoreElements() )
            {
                ActionHandler handler;
                ( handler = (ActionHandler)e.nextElement() ).handleAction( 1, this );
            }
        }

		// Flag 0x20 sends any other key as action 2 with lastKey set: digits '0'-'9' (48-57), '#'
		// (35), FIRE and the four arrows are excluded.
		if ( ((flags & 0x20) == 0x20) )
		{
			if ( (key < 48 ) || (key > 57) )
			{
				if ( ( key != 42 ) && ( key != 35 ) )
				{
					if ( keycode != Canvas.FIRE ) // Fire is already taken in account
					{
						if ( keycode != Canvas.DOWN ) // Down
						{
							if ( keycode != Canvas.UP ) // Up
							{
								if ( keycode != Canvas.LEFT ) // Left
								{
									if ( keycode != Canvas.RIGHT ) // Right
									{
										this.lastKey = key;
										Enumeration e = listeners.elements();
										while ( e.hasMoreElements() )
										{
											ActionHandler handler;
											( handler = (ActionHandler)e.nextElement() ).handleAction( 2, this );
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return key;
    }
}
