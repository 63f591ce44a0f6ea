package cz.dorvezo.common.viewmvx;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * All of the {@link ViewMvx}s should be observable by its listener type. Using this interface
 * is the easiest way to provide such functionality.
 *
 * Class provides basic implementation of all observable MVX {@link #registerListener} and {@link #unregisterListener}
 * methods and protected {@link #getListeners} getter (see its documentation for more notes).
 * This class also provides a public {@link #getRootView}, which is useful for constructing the layout
 * programmatically.
 */
public class
BaseObservableViewMvx<ListenerType> extends BaseViewMvx implements ObservableViewMvx<ListenerType>
{
	//region Fields
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The root view is an UI entry point of the view class which is per definition composition of
	 * {@link ViewMvx}s.
	 */
	private View mRootView;

	//endregion
	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Listeners
	////////////////////////////////////////////////////////////////////////////////////////////////

	private Set<ListenerType> mListeners = new HashSet<>();

	/**
	 * Implementation of {@link ObservableViewMvx} methods
	 */
	@Override
	public void registerListener(ListenerType listener)
	{
		// Null listeners are ignored. Because the set drops duplicates, a single unregister
		// removes a listener however often it was registered.
		if (listener != null)
			mListeners.add(listener);
	}

	/**
	 * Implementation of {@link ObservableViewMvx} methods
	 */
	@Override
	public void unregisterListener(ListenerType listener)
	{
		// Removing an unknown or null listener changes nothing.
		mListeners.remove(listener);
	}

	/**
	 * This is the main method to access listeners. It does not return SIDE COPY but the REFERENCE
	 * to the set of listeners, which can be therefore used for two things:
	 *
	 * 	- to get the actual set of listeners when posting the events
	 * 	- to add or remove listeners when overriding this class
	 */
	protected Set<ListenerType> getListeners()
	{
		// This is the live set, and its iteration order is not defined. A listener that registers
		// or unregisters during iteration over it can cause ConcurrentModificationException, so
		// iterate a copy in that case.
		return mListeners;
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Root view and its helpers
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Implementation of {@link ViewMvx} methods
	 */
	@Override
	public View getRootView()
	{
		// This class keeps its own root view field and overrides both accessors. BaseViewMvx
		// helpers still work because they go through getRootView.
		return mRootView;
	}

	/**
	 * Internal @NonNull enforcer
	 */
	@Override
	protected void setRootView(@NonNull View view)
	{
		mRootView = view;
	}

	/**
	 * Easy access to children views
	 */
	@Override
	protected final <T extends View> T findViewById(@IdRes int id)
	{
		// Throws NullPointerException if setRootView has not been called yet.
		return getRootView().findViewById(id);
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////////////////////////
}
