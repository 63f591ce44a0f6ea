/*
 * Base for MVX view classes that keeps one root view and resolves child views, context, colors,
 * strings and drawables through it. Instance getters take Android resource ids and use the root
 * view's context or AndroidUtil. The static overloads take theme names and defer to Theme.
 * setRootView must run before findViewById, getString, getDrawable or getContext, since each of
 * them reads the root view.
 */
package cz.dorvezo.common.viewmvx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.Theme;

import org.jetbrains.annotations.Contract;

/**
 * Simple wrapper around root view to make root view access a bit easier.
 */
public abstract class
BaseViewMvx implements ViewMvx
{
	private View mRootView;

	@Override
	public View getRootView()
	{
		return mRootView;
	}

	protected void setRootView(View rootView)
	{
		mRootView = rootView;
	}

	/**
	 * Easy access to children views
	 */
	protected <T extends View> T findViewById(@IdRes int id)
	{
		// Searches only below the root view, so ids outside this MVX subtree return null.
		return getRootView().findViewById(id);
	}







	@CheckResult @ColorInt @Nullable
	protected int getColor(@ColorRes int colorResId)
	{
		return AndroidUtil.getColor(colorResId);
	}

	/**
	 * Returns a primitive int, unlike getColor(String), whose Integer result is null for a null
	 * name per its contract.
	 */
	@CheckResult @ColorInt
	public static int getColorInt(@Nullable String colorName)
	{
		return Theme.getColorInt(colorName);
	}

	@CheckResult @ColorInt @Nullable @Contract("null -> null")
	public static Integer getColor(@Nullable String colorName)
	{
		return Theme.getColor(colorName);
	}




	@CheckResult @Nullable
	protected String getString(@StringRes int resId)
	{
		// Uses the root view's context, unlike getColor(int), which goes through AndroidUtil.
		return getContext().getString(resId);
	}

	@CheckResult @Nullable @Contract("null -> null")
	public static String getString(@Nullable String stringName)
	{
		return Theme.getString(stringName);
	}




	@CheckResult @Nullable
	protected Drawable getDrawable(@DrawableRes int resId)
	{
		return getContext().getDrawable(resId);
	}


	@CheckResult @Nullable @Contract("null -> null")
	public static Drawable getDrawable(@Nullable String drawableName)
	{
		return Theme.getDrawable(drawableName);
	}





	/**
	 * Context shortcut for easier access to resources from the View.
	 */
	protected Context getContext()
	{
		// Every resource-id lookup here goes through this context, so it follows the root view's
		// theme and configuration.
		return this.getRootView().getContext();
	}
}
