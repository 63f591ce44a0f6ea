/*
 * Supplies the app-specific steps for the base command processor. A decoded command that names a
 * known Tab is opened in HomeActivity, and any other command goes to CloudphoneContext.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;

/**
 * Cloudphone implementation of AndroidUrlCommandProcessor
 *
 * Implements showing of the tabs and handling of the other commands
 */
public class CloudphoneAndroidUrlCommandProcessor extends AndroidUrlCommandProcessor
{
	@Override
	protected boolean handleUrlCommand(String command)
	{
		return CloudphoneContext.instance().handleUrlCommand(command);
	}

	@Override
	protected boolean isValidTabTag(String command)
	{
		return Tab.getTabByTag(command) != null;
	}

	@Override
	protected boolean showTabWithId(String tabId)
	{
		// NEW_TASK is needed because the activity is started through AndroidUtil's context rather
		// than from an Activity. The tab id travels as an extra under the SHOW_TAB action.
		Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("cz.dorvezo.softphone.TAB_ID", tabId);
		intent.setAction("cz.dorvezo.softphone.SHOW_TAB");
		AndroidUtil.getContext().startActivity(intent);

		return true;
	}

}
