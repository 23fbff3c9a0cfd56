package unnamed;

/**
 * A soft key label: type 1 is drawn over the right soft key, type 2 over the left one.
 */
public final class KeyBinding {
	public String label;
	public int type;

	public KeyBinding(String label, int type) {
		this.label = label;
		this.type = type;
	}
}
