package cz.dorvezo.forms.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.fragment.BackupActionFragment;

/**
 * The event history backup that a reset left (shown while there is one: EventHistoryBackupAvailableCondition). A tap
 * opens its actions (share, restore, delete); a delete hides it.
 */
public class EventHistoryBackupWidget extends Widget implements BackupActionFragment.WidgetRefreshListener
{
	private static final Log LOG = createLog(EventHistoryBackupWidget.class);

	public EventHistoryBackupWidget(@Nullable Json.Dict attributes)
	{
		super(LOG, attributes);
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		View view = createTexts(activity);
		view.setOnClickListener(v ->
		{
			BackupActionFragment actions = new BackupActionFragment();
			// The fragment calls back after a delete, so the widget refreshes and hides once the
			// backup is gone.
			actions.setWidgetRefreshListener(this);
			// Shown with no tag, so each tap opens a new fragment.
			actions.show(activity.getSupportFragmentManager(), null);
		});
		return view;
	}

	@Override
	public void refreshOnDelete(boolean deleted)
	{
		// Refreshes whether or not the delete happened.
		refresh();
	}
}
