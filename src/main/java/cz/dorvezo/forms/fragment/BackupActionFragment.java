/*
 * Shows a bottom sheet listing the action titles from a string array resource, and tapping a row
 * runs the matching action on the event history backup file before dismissing the sheet. The
 * tapped row's position is compared with the ACTION_* constants, so the resource array must list
 * its titles in that order. Share copies the file into cache and opens a share chooser. Restore
 * asks GuiContext to restore the history and, on success, shows a dialog whose OK runs
 * Application.terminator. Delete removes the file and reports the result to a
 * WidgetRefreshListener, which is told only if it was set before the tap.
 */
package cz.dorvezo.forms.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This BackupActionFragment class creates item view which consists of titles associated with list of actions to be performed on backup file
 * For each list item listener is attached to perform actions items like share, restore, cancel and delete
 */
public class BackupActionFragment extends BottomSheetDialogFragment
{
	/**
	 * Row positions in the action list; onItemClick switches on the tapped position, so
	 * R.array.history_backup_actions must list its titles in this order.
	 */
	public static final int ACTION_SHARE = 0;
	public static final int ACTION_RESTORE = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_CANCEL = 3;
	/**
	 * MIME type given to the share intent for the backup file.
	 */
	public static final String MIME_TYPE = "text/plain";

	/**
	 * Optional callback for deletes; when it is null the file is still deleted but nobody is told.
	 */
	private WidgetRefreshListener mWidgetRefreshListener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setStyle has to run in onCreate, before the dialog is created, for the bottom-sheet
		// theme to apply.
		setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.HistoryBackupBottomSheetDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = new ListView(getActivity());
		listView.setBackgroundColor(Theme.getColor("@toolbar_background"));
		listView.setDividerHeight(0);
		listView.setAdapter(getAdapter());
		// The action runs before dismiss, so getActivity() and getString() are called in
		// onItemClick while the fragment is still attached.
		listView.setOnItemClickListener((adapterView, view, position, l) -> {
			BackupActionFragment.this.onItemClick(adapterView, view, position, l);
			dismiss();
		});

		return listView;
	}

	private BackupActionItemAdapter getAdapter()
	{
		// Each title from the resource array is wrapped as a font spannable string for the adapter
		// to display.
		String[] backupActions = AndroidUtil.getStringArray(R.array.history_backup_actions);
		List<SpannableString> actionList = new ArrayList<>();
		for (String actionTitle : backupActions)
		{
			actionList.add(Util.getFontSpannableString(actionTitle));
		}

		return new BackupActionItemAdapter(getActivity(), actionList);
	}

	/**
	 * Performs selected action on item click
	 */
	private void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The path is read again on every tap, so the action always targets GuiContext's current
		// backup path.
		File backupFile = new File(GuiContext.instance().getEventHistoryBackupFilePath());
		// ACTION_CANCEL and any other position have no case here, so tapping them only dismisses
		// the sheet.
		switch (position)
		{
			case ACTION_SHARE :
				// Copies the backup into cache storage, keeping its file name, to get a Uri that
				// can be shared.
				Uri URI = FileStorageManager.saveToCache(backupFile, backupFile.getName());
				Util.shareFile(getActivity(),
						URI,
						getString(R.string.share_event_history),
						MIME_TYPE,
						getString(R.string.event_history_backup),
						null,
						null);
				break;

			case ACTION_RESTORE :
				// A false result means the restore failed, and a long toast is shown instead of
				// the dialog.
				if (GuiContext.instance().restoreEventHistory())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setTitle(R.string.success);
					builder.setPositiveButton(R.string.ok, (dialog, id1) ->
					{
						dialog.dismiss();
						// The dialog cannot be canceled and has only this button, so confirming
						// the message always ends in the terminator running.
						Application.terminator.execute();
					});
					builder.setMessage(R.string.backup_restored_msg);

					AlertDialog dialog = builder.create();
					dialog.setCancelable(false);
					ViewUtil.setDialogShowListener(dialog);
					dialog.show();
				}
				else
				{
					Toast.makeText(getContext(), R.string.unable_to_restore_history, Toast.LENGTH_LONG).show();
				}
				break;

			case ACTION_DELETE :
				// Refresh top backup info item on delete
				boolean refresh = backupFile.delete();
				// The listener receives the result of File.delete, which is false when the file
				// was missing or could not be removed.
				if (mWidgetRefreshListener != null)
					mWidgetRefreshListener.refreshOnDelete(refresh);
				break;
		}
	}

	public void setWidgetRefreshListener(WidgetRefreshListener listener)
	{
		mWidgetRefreshListener = listener;
	}

	/**
	 * WidgetRefreshListener interface method to refresh and update item view on delete action.
	 */
	public interface WidgetRefreshListener
	{
		void refreshOnDelete(boolean deleted);
	}

	/**
	 * Row adapter for the action titles that uses a view holder; getView delegates to
	 * getDropDownView, so list rows and drop-down rows are built the same way.
	 */
	class BackupActionItemAdapter extends ArrayAdapter<SpannableString>
	{
		private Context mContext;

		public BackupActionItemAdapter(Context context, List<SpannableString> actionList)
		{
			super(context, R.layout.history_backup_action_item, actionList);
			mContext = context;
		}

		@NonNull
		@Override
		public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				// Inflated without a parent; the recycled view is reused on later calls.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.history_backup_action_item, null);

				viewHolder = new ViewHolder();
				viewHolder.mItemView = convertView.findViewById(R.id.item_view);
				// The holder is kept in the view's tag, so a recycled convertView skips
				// findViewById.
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.mItemView.setText(getItem(position));

			return convertView;
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return getDropDownView(position, convertView, parent);
		}

		class ViewHolder
		{
			TextView mItemView;
		}
	}
}
