/*
 * Shows the current dial options as a dialog list whose labels come from the config's actions. A
 * pick places the call to the config's URI through the GUI context's call handler, with the
 * config's account and the picked action. Every dismissal (pick, cancel or back) clears the
 * application's current config and finishes the activity.
 */
package cz.dorvezo.content;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.util.ViewUtil;

/**
 * The dial options ({@link Application#getCurrentActionSheetConfig}) as a list to pick from; the picked action
 * dials the number through the call handler. The screen closes with the list.
 */
public class CallActionSheetConfigDialogActivity extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
		// With no config or an empty action list there is nothing to offer, so the activity closes
		// without showing a dialog.
		if (config == null || config.actions.length == 0) {
			finish();
			return;
		}
		String[] labels = new String[config.actions.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = config.actions[i].getLabel();
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lbl_dial_options, config.uri))
				.setItems(labels, (d, which) -> GuiContext.instance().getCallHandler()
						.call(new CallEvent(config.uri), config.accountId, config.actions[which]))
				.setNegativeButton(R.string.cancel, null)
				.create();
		// Clearing the config here means a later onCreate finds null and finishes at once rather
		// than offering these options again.
		dialog.setOnDismissListener(d -> {
			Application.instance().setCurrentActionSheetConfig(null);
			finish();
		});
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}
}
