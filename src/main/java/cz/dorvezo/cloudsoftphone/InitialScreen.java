package cz.dorvezo.cloudsoftphone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.util.Types;

/**
 * The screen shown before the app is provisioned, as assets/initialScreen.xml describes it: the login screen's
 * title and whether the device's integrity is checked before there are settings that say so.
 */
public class InitialScreen
{
	/** The title of the login screen, or null for the app's own. */
	@Nullable public final String title;
	/** Whether the device's integrity is checked while the app is not running. */
	public final boolean detectJailbreak;

	public InitialScreen(@NonNull Xml xml)
	{
		// A null title, which the field allows, makes LoginActivity fall back to
		// R.string.login_title.
		title = xml.getChildValue("title");
		// Both values are read once here; the fields are final, so a changed file needs a new
		// InitialScreen.
		detectJailbreak = Types.toBool(xml.getChildValue("detectJailbreak"));
	}
}
