package unnamed;

/**
 * Plain data holder; allowedValues is stored as passed, not copied.
 */
public final class Rhythm {
	public int max;

	public int min;

	public int defaultValue;

	public int[] allowedValues;

	// The first two arguments are not used.
	public Rhythm(int commandType, int argIndex, int min, int max, int defaultValue, int[] allowedValues) {
		this.min = min;
		this.max = max;
		this.defaultValue = defaultValue;
		this.allowedValues = allowedValues;
	}
}
