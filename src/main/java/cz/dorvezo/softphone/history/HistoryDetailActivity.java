/*
 * Shows one history group. The group's calls are loaded from the event ids in the starting intent.
 * The toolbar shows the party's name, plus its transport URI when that differs, and a
 * HistoryDetailAdapter fills the list. The options menu switches between a normal mode offering
 * Edit and an edit mode offering Delete and Cancel. mEditMode decides which items
 * onPrepareOptionsMenu shows, setEditMode makes the menu refresh after each switch, and the
 * adapter keeps the selection itself.
 */
package cz.dorvezo.softphone.history;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.theme.Theme;

/**
 * The calls of one history group ({@link #EXTRA_EVENT_IDS}) by date ({@link HistoryDetailAdapter}): a tap calls the
 * party back, a recording plays. Edit selects calls to delete.
 */
public class HistoryDetailActivity extends Activity {
	/** The ids of the group's calls, a long[]. */
	public static final String EXTRA_EVENT_IDS = "eventIds";

	private HistoryDetailAdapter mAdapter;
	private boolean mEditMode;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HistoryGroup group = HistoryUtil.loadGroup(getIntent().getLongArrayExtra(EXTRA_EVENT_IDS));
		// An empty group closes the activity at once, before any layout or adapter is set up.
		if (group.isEmpty()) {
			finish();
			return;
		}
		setContentView(R.layout.history_detail_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(group.getDisplayName());
		RemoteUser user = group.getRemoteUser();
		// The transport URI goes in the subtitle only when the title does not already show that
		// same text.
		if (user != null && !user.getTransportUri().equals(group.getDisplayName())) toolbar.setSubtitle(user.getTransportUri());
		setSupportActionBar(toolbar);
		RecyclerView list = findViewById(R.id.history_detail_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new HistoryDetailAdapter(this, group, Theme.getColorInt("@toolbar_background"));
		list.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_detail, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Edit shows only outside edit mode; Delete and Cancel show only inside it.
		menu.findItem(R.id.history_detail_edit).setVisible(!mEditMode);
		menu.findItem(R.id.history_detail_delete).setVisible(mEditMode);
		menu.findItem(R.id.history_detail_cancel).setVisible(mEditMode);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.history_detail_edit) {
			mAdapter.startEditMode();
			setEditMode(true);
		} else if (id == R.id.history_detail_delete) {
			// Delete with nothing selected just leaves edit mode. Either way the menu then goes
			// back to showing Edit.
			if (mAdapter.getDeleteCount() > 0) mAdapter.deleteSelectedItems();
			else mAdapter.endEditMode();
			setEditMode(false);
		} else if (id == R.id.history_detail_cancel) {
			mAdapter.endEditMode();
			setEditMode(false);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setEditMode(boolean editMode) {
		mEditMode = editMode;
		// invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, which is what swaps
		// the visible items.
		invalidateOptionsMenu();
	}
}
