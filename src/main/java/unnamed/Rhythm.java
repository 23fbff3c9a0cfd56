package unnamed;

/**
 * Plain data holder; pattern is stored as passed, not copied.
 */
public final class Rhythm {
	public int tempo;

	public int accent;

	public int repeat;

	public int[] pattern;

	// The first two arguments are not used.
	public Rhythm(int legacyRepeat, int legacyTempo, int accent, int tempo, int repeat, int[] pattern) {
		this.accent = accent;
		this.tempo = tempo;
		this.repeat = repeat;
		this.pattern = pattern;
	}
}
