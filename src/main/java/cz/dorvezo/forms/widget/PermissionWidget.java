package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

/**
 * Whether the app holds an Android permission (the value, a boolean). A tap asks for the permission, or opens the
 * app's system settings where it can be taken back.
 */
public class PermissionWidget extends Widget
{
	/**
	 * The permission is read from the system, not from a storage, so this widget keeps no key.
	 */
	private static final Log LOG = createLog(PermissionWidget.class);
	private static final int REQUEST_CODE = 0x7e;

	public static class Attributes extends Widget.Attributes
	{
		/** The permission's name, e.g. "android.permission.CAMERA". */
		public static final String PERMISSION = "permission";
	}

	/**
	 * Null when the attributes name no permission; the widget then stays off and ignores taps.
	 */
	@Nullable private final String mPermission;
	@Nullable private SwitchCompat mSwitch;

	public PermissionWidget(@Nullable Json.Dict attributes)
	{
		super(LOG, attributes);
		mPermission = attributes == null ? null : Types.asString(attributes.get(Attributes.PERMISSION));
		if (mPermission == null)
			LOG.error("Permission widget without permission");
		// Set without telling listeners: the first value is not a change.
		setValue(isGranted());
	}

	private boolean isGranted()
	{
		return mPermission != null && AndroidUtil.checkPermission(mPermission);
	}

	/** Checks the permission again; a change is the widget's new value. */
	@Override
	public void refresh()
	{
		super.refresh();
		boolean granted = isGranted();
		// Listeners hear only a real change, e.g. after the user answered the request or came back
		// from the settings.
		if (granted != Types.toBool(getValue()))
			valueChanged(granted);
		if (mSwitch != null)
			mSwitch.setChecked(granted);
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		mSwitch = new SwitchCompat(activity);
		mSwitch.setChecked(isGranted());
		// Taps go to the row, so the switch shows the state but never flips by itself.
		mSwitch.setClickable(false);
		LinearLayout row = createSwitchRow(activity, mSwitch);
		row.setOnClickListener(view ->
		{
			if (mReadOnly || mPermission == null)
				return;
			// A granted permission can't be taken back by a request, only in the app's settings.
			if (isGranted())
				Util.showAppSettings();
			else
				ActivityCompat.requestPermissions(activity, new String[] {mPermission}, REQUEST_CODE);
		});
		return row;
	}
}
