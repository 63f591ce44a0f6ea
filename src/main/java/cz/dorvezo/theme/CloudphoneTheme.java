package cz.dorvezo.theme;

import androidx.annotation.Nullable;

import cz.dorvezo.cloudsoftphone.content.ContextInterface;

import java.io.File;

/**
 * The Cloud Softphone theme: the theme downloaded with provisioning overrides the shipped one.
 */
public class CloudphoneTheme extends Theme {
	public ContextInterface mContextInterface;

	@Nullable
	@Override
	protected File getThemePath() {
		// Without the context interface, only the shipped theme is used.
		return mContextInterface == null ? null : mContextInterface.getThemePath();
	}
}
