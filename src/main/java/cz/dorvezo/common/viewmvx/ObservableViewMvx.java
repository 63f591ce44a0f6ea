package cz.dorvezo.common.viewmvx;

/**
 * All of the {@link ViewMvx}s should be observable by its listener type. This interfaces enforces
 * it with two simple methods
 */
public interface
ObservableViewMvx<ListenerType> extends ViewMvx
{
	/**
	 * Listeners are typed by ListenerType. Each registration is undone with unregisterListener.
	 */
	void registerListener(ListenerType listener);
	void unregisterListener(ListenerType listener);
}
