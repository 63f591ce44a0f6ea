/*
 * Detects a Facebook app by listing the activities that can receive a plain-text ACTION_SEND
 * share. The list is queried again on each evaluate, and bind registers nothing.
 */
package cz.dorvezo.forms.condition;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

import java.util.List;

public class FacebookInstalledCondition extends Condition {

	// <editor-fold defaultstate="collapsed" desc="=== Constructors">

	public FacebookInstalledCondition(@Nullable Json.Dict attributes) {
		super(attributes);
	}

	// </editor-fold>

	@Override
	protected boolean evaluate() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> activitiesList = AndroidUtil.getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		for(ResolveInfo activity : activitiesList)
		{
			// A match is any package name containing the substring "facebook", case-sensitive; the
			// first match returns true, and an empty list gives false.
			if(activity.activityInfo.applicationInfo.packageName.contains("facebook")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void bind(@NonNull Item item) {}
}
