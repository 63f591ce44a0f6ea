/*
 * Holds a boolean value that a switch mirrors. A tap on the switch, or anywhere on its row, flips
 * it, and any flip that differs from the value becomes the new value.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;

/**
 * A boolean value the user switches on and off.
 */
public class SwitchWidget extends KeyedWidget
{
	private static final Log LOG = createLog(SwitchWidget.class);

	@Nullable private SwitchCompat mSwitch;

	public SwitchWidget(@Nullable Json.Dict attributes)
	{
		// Subclasses use the protected constructor to pass their own log.
		this(LOG, attributes);
	}

	protected SwitchWidget(@NonNull Log log, @Nullable Json.Dict attributes)
	{
		super(log, attributes);
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		// Loading after the view exists moves the switch. The check in the change listener then
		// sees an equal value, so the load is not reported as a change.
		if (mSwitch != null)
			mSwitch.setChecked(Types.toBool(getValue()));
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		mSwitch = new SwitchCompat(activity);
		mSwitch.setChecked(Types.toBool(getValue()));
		mSwitch.setEnabled(!mReadOnly);
		mSwitch.setOnCheckedChangeListener((view, checked) ->
		{
			if (checked != Types.toBool(getValue()))
				valueChanged(checked);
		});
		LinearLayout row = createSwitchRow(activity, mSwitch);
		row.setOnClickListener(view ->
		{
			// Toggling runs the checked-change listener, which does the reporting.
			if (!mReadOnly)
				mSwitch.toggle();
		});
		return row;
	}
}
