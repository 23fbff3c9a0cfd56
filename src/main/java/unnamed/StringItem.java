/*
 * Holds a text and, on each paint, word-wraps it into 90% of the given width with a small left
 * indent. It draws each word, optionally with a black shadow offset by one pixel. The resulting
 * rectangle is stored in x, y, width and height and written back into bounds,
 * where Alert reads it for stacking and highlighting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StringItem extends Item
{
	private StringBuffer text;
	
	public StringItem(String str,int flags,int alignment)
	{
		super(flags,alignment);
		text=new StringBuffer(str);
	}

	public final void paint( Graphics g, Bounds bounds )
	{
		x=bounds.x;
		y=bounds.y;
		
		int fullWidth=bounds.width;
		// E.g. width 200 gives a 180-pixel text width and a 9-pixel indent.
		int maxWidth=fullWidth-(fullWidth/10); // 90% width
		x+=(maxWidth/20);
		int availWidth=maxWidth;
		
		g.setFont(font);
		// Item starts with the default font; a font set to null adopts g's font here.
		if( font==null ) {
			font=g.getFont();
		}
		int fontHeight=font.getHeight();
		
		int wordX=x;
		int lineY=y;
		int lineCount=1;
		int max=text.length();
		for( int i=0; i<max; ++i ) {
			int sw=i;
			// Scans up to the next space or the end; the loop's ++i then skips that space, so two
			// spaces give an empty word that still advances by one space width.
			while( text.charAt(i)!=' ' ) { // calculate next word width
				if( ++i >= max ) {
					break;
				}
			}
			char[] chars=new char[i-sw];
			text.getChars(sw,i,chars,0); // extract chars
			String strword=new String(chars);
			
			sw=font.stringWidth(strword);
			
			// A word too wide for the rest of the line starts a new line, unless it is already
			// first on its line, where it is drawn anyway.
			if( availWidth < sw ) { 
				if( wordX!=x ) { // ONLY newline if not starting a new text line
					// increment height for next line
					lineY+=fontHeight;
					// next line text starts at beginning
					wordX=x;
					availWidth=maxWidth;
					++lineCount;
				}
			}
			
			// Flag bit 1 draws a black copy one pixel down and right before the coloured text.
			if( (flags&1)==1 ) {
				g.setColor(0);
				g.drawString(strword,wordX+1,lineY+1,Graphics.LEFT|Graphics.TOP);
			}
			g.setColor(color);
			g.drawString(strword,wordX,lineY,Graphics.LEFT|Graphics.TOP);
			int spw=font.stringWidth(" ");
			availWidth-=sw+spw;
			wordX+=sw+spw;
			
		}
		// The height is one font height per line, and the width is always the full 90% text width,
		// whatever the longest line.
		width=maxWidth; // width for highlight box
		height=fontHeight*lineCount;
		bounds.x=x;
		bounds.y=y;
		bounds.width=width;
		bounds.height=height;
	}

}
