/*
 * Shows the call history as a list of groups. reload takes the groups from HistoryUtil.loadGroups,
 * hands them to the adapter and shows the empty text when there are none. The fragment listens for
 * history changes only between onStart and onStop. It reloads once on start to pick up changes
 * made while it was stopped, and again on every change. Each row shows the group's name and the
 * direction, result and relative time of its first call, and a tap passes the group's event ids to
 * HistoryDetailActivity.
 */
package cz.dorvezo.softphone.history;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab: the call history in groups of consecutive calls with the same party, newest first. A tap opens the
 * group's detail ({@link HistoryDetailActivity}). The list follows the history while the tab is started.
 */
public class HistoryFragment extends Fragment implements Listeners.OnEventsChanged {
	@NonNull private final GroupAdapter mAdapter = new GroupAdapter();
	@Nullable private TextView mEmptyView;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_fragment, container, false);
		RecyclerView list = view.findViewById(R.id.history_list);
		list.setLayoutManager(new LinearLayoutManager(requireContext()));
		list.setAdapter(mAdapter);
		mEmptyView = view.findViewById(R.id.history_empty);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Application.listeners.register(this);
		// Registering before the first reload means a change arriving between the two still
		// triggers another reload, so none is lost.
		reload();
	}

	@Override
	public void onStop() {
		// While stopped, no reloads happen; the reload in onStart catches up on anything missed.
		Application.listeners.unregister(this);
		super.onStop();
	}

	@Override
	public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
		reload();
	}

	private void reload() {
		// The whole list is replaced and redrawn on every change, with no diffing. mEmptyView
		// stays null until onCreateView has run, hence the check below.
		mAdapter.mGroups = HistoryUtil.loadGroups();
		mAdapter.notifyDataSetChanged();
		if (mEmptyView != null) mEmptyView.setVisibility(mAdapter.mGroups.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void openDetail(@NonNull HistoryGroup group) {
		startActivity(new Intent(requireContext(), HistoryDetailActivity.class)
				.putExtra(HistoryDetailActivity.EXTRA_EVENT_IDS, group.getEventIds()));
	}

	private class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
		@NonNull List<HistoryGroup> mGroups = new ArrayList<>();

		@NonNull
		@Override
		public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
			HistoryGroup group = mGroups.get(position);
			// A row needs a group with at least one call, since its details come from get(0).
			CallEvent latest = group.get(0);
			holder.group = group;
			// A group of three calls shows the name together with the count 3 through
			// history_group_count. A group of one call shows the name alone.
			holder.nameView.setText(group.size() > 1
					? AndroidUtil.getString(R.string.history_group_count, group.getDisplayName(), group.size())
					: group.getDisplayName());
			// Any direction other than incoming is shown as outgoing.
			String direction = AndroidUtil.getString(latest.getDirection() == Event.DIRECTION_INCOMING
					? R.string.history_incoming : R.string.history_outgoing);
			holder.infoView.setText(direction + " · " + CallEvent.Result.toString(latest.getResult()));
			// The time is relative to now, such as "5 minutes ago". It changes only when the row
			// is bound again, for example on the next reload.
			holder.timeView.setText(DateUtils.getRelativeTimeSpanString(latest.getTimestamp().toMilliseconds()));
		}

		@Override
		public int getItemCount() {
			return mGroups.size();
		}
	}

	private class GroupHolder extends RecyclerView.ViewHolder {
		/**
		 * Set on each bind, so the click listener, created once per holder, opens the group the
		 * row shows now rather than the one it was first bound to.
		 */
		@Nullable HistoryGroup group;
		final TextView nameView;
		final TextView infoView;
		final TextView timeView;

		GroupHolder(@NonNull View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.history_item_name);
			infoView = itemView.findViewById(R.id.history_item_info);
			timeView = itemView.findViewById(R.id.history_item_time);
			itemView.setOnClickListener(v -> {
				// A holder that has not been bound yet has no group, so a tap on it does nothing.
				if (group != null) openDetail(group);
			});
		}
	}
}
