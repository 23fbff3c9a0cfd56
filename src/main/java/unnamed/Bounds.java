package unnamed;

/**
 * A rectangle handed to Item.paint, which writes back the area it used.
 */
public final class Bounds {
	public int x;
	public int y;
	public int width;
	public int height;

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
