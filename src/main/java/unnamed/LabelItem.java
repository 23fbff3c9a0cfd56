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

		int textX = 0;
        int textY = this.y;
		int boxX = 0;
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
			textX = w/2;
			textY = this.y;
			this.x = textX - width/2;
			// boxX is the left edge of the box: 8 px of padding on each side for a total
			// width+16. For example, with w=100 and width=40 the text starts at 30 and the box at
			// 22.
			boxX = textX - width/2 - 8;
		}
		else if ( alignment == 2 )
		{
			anchor = Graphics.RIGHT | Graphics.TOP;
			textX = w; 
			textY = this.y;
			this.x = textX-width;
			// For right-aligned text the box is moved 16 px left of the text start and the text is
			// pulled 8 px in, so it sits inside the padded box.
			boxX = textX - width - 16;
			if ( ( flags & 8 ) == 8 )
			{
				textX-=8;
			}
		}
		else
		{
			textX = 0;
			textY = this.y;
			if ( ( flags & 8 ) == 8 )
			{
				textX+=8;
			}
		}

		// flag 8: rounded background box
		if ( ( flags & 8 ) == 8 )
		{
			textY+=2;
			g.setColor(0x777777);
			g.fillRoundRect( boxX, this.y, width+16, height+8, 10, 10);
			// The box adds 16 px of width and 8 px of height, and its left edge becomes x. For left
			// alignment boxX stays 0, so the box starts at the left edge.
			this.x = boxX;
			width+=16;
			height+=8;
		}

		// flag 1: drop shadow
		if ( ( flags & 1 ) == 1 )
		{
			g.setColor(0x000000);
			g.drawString(text, textX+1, textY + 1, anchor);
			width+=1;
			height+=1;
		}

        g.setColor( color );
        g.drawString(text, textX, textY, anchor);

		bounds.x = this.x;
		bounds.y = this.y;
		bounds.width = width;
		bounds.height = height;
	}
    public final int keyPressed( int keyCode, int gameAction )
    {
        // FIRE or '*' sends action 1 to every listener.
        if ( (gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_STAR) )
        {
            Enumeration e = listeners.elements();
            while ( e.hasMoreElements() )
            {
                ((ActionHandler)e.nextElement()).handleAction( 1, this );
            }
        }

		// Flag 0x20 sends any other key as action 2 with lastKey set: digits '0'-'9', '*', '#',
		// FIRE and the four arrows are excluded.
		if ( ((flags & 0x20) == 0x20) )
		{
			if ( (keyCode < Canvas.KEY_NUM0 ) || (keyCode > Canvas.KEY_NUM9) )
			{
				if ( ( keyCode != Canvas.KEY_STAR ) && ( keyCode != Canvas.KEY_POUND ) )
				{
					if ( gameAction != Canvas.FIRE ) // Fire is already taken in account
					{
						if ( gameAction != Canvas.DOWN ) // Down
						{
							if ( gameAction != Canvas.UP ) // Up
							{
								if ( gameAction != Canvas.LEFT ) // Left
								{
									if ( gameAction != Canvas.RIGHT ) // Right
									{
										this.lastKey = keyCode;
										Enumeration e = listeners.elements();
										while ( e.hasMoreElements() )
										{
											((ActionHandler)e.nextElement()).handleAction( 2, this );
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return keyCode;
    }
}
