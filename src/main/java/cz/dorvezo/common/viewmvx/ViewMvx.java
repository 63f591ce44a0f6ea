package cz.dorvezo.common.viewmvx;

import android.view.View;

/**
 * The view part of a screen (MVX): it owns a tree of views whose root the controller puts on screen.
 */
public interface
ViewMvx
{
	/**
	 * The root of the view tree this view owns, for the controller to put on screen.
	 */
	View getRootView();
}
