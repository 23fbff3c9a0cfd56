package unnamed;

/**
 * An interface for handling item events.
 */
public interface ActionHandler {
	/**
	 * Handle action on UI item.
	 * 
	 * @param n Id of action event.
	 * @param item Item that generated event.
	 */
	public void handleAction(final int n, final Item item);
}
