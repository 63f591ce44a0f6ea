/*
 * Shows each call event of one history group as a row in a detail list, and lets the user either
 * delete selected events or call the remote party back. Rows are bound by position from the group,
 * and a date header appears only where the day changes from the row above. startEditMode turns
 * taps into selection toggles, which are stored as event IDs. deleteSelectedItems passes those IDs
 * to Instance.Events.remove, drops the matching rows from the group and ends edit mode. Outside
 * edit mode, a tap, double tap or long press reloads the event by ID and dials its remote user.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.PlaybackControlsView;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;

public class HistoryDetailAdapter extends DetailActivityAdapter<HistoryDetailAdapter.HistoryDetailHolder> {

    private static final Log LOG = new Log(HistoryDetailAdapter.class);

    /**
     * Loaded lazily once and cached; getDefaultInfoBg hands each row a fresh copy of it rather
     * than this instance.
     */
    private Drawable mDefaultInfoBg;

    private HistoryGroup mHistoryGroup;
    private String mTimeFormat;
    private boolean mEditMode;
    /**
     * IDs of the rows selected in edit mode. Being a set, tapping a row twice deselects it. The
     * set is cleared whenever edit mode starts or ends.
     */
    private HashSet<Long> mEventIdsToDelete = new HashSet<>();
    /**
     * Read once at construction, so a later change to the setting only takes effect in a new
     * adapter.
     */
    private boolean mShowAccountTitle;
    private int mHeaderColor;

    public HistoryDetailAdapter(@NonNull Context context, @NonNull HistoryGroup historyGroup, int headerColor) {
        super(context);
        mHistoryGroup = historyGroup;
        // Follows the system 24-hour setting as it is at construction time.
        mTimeFormat = DateFormat.is24HourFormat(AndroidUtil.getApplicationContext()) ? "kk:mm" : "hh:mm a";
        mHeaderColor = headerColor;
        mShowAccountTitle = SoftphoneGuiContext.instance().callBackUsingSameAccount.get();
    }

    @Override
    public HistoryDetailAdapter.HistoryDetailHolder onCreateEntryViewHolder(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.history_detail_child, parent, false);
        return new HistoryDetailHolder(view);
    }

    @Override
    protected int getEntriesCount() {
        return mHistoryGroup.size();
    }

    @Override
    public void onBindEntryViewHolder(HistoryDetailAdapter.HistoryDetailHolder holder, int position) {
        CallEvent event = mHistoryGroup.get(position);
        // Kept on the holder because the gesture callbacks receive only the holder and must find
        // the event from it.
        holder.eventId = event.getEventId();

        // Holders are recycled, so the background is reset on every bind: in edit mode it shows
        // the selection state, otherwise the default.
        if (mEditMode) {
            handleHolderSelected(holder, mEventIdsToDelete.contains(event.getEventId()));
        } else {
            restoreHolderInfoBg(holder);
        }

        Date timestamp = event.getTimestamp().toDate();
        // The header is hidden when the row above falls on the same day. For example, rows at
        // 18:00 and 09:00 on one day show a single header, above the first of them.
        Date previousTimestamp = position == 0 ? null : mHistoryGroup.get(position - 1).getTimestamp().toDate();

        if (previousTimestamp != null && DateTimeUtils.isSameDay(timestamp, previousTimestamp)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateUtils.formatDateTime(AndroidUtil.getApplicationContext(), timestamp.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        }

        CharSequence time = DateFormat.format(mTimeFormat, event.getTimestamp().toDate());
        holder.timeView.setText(time);

        holder.duration.setText(DateTimeUtils.formatDuration((long) event.getDuration(), DateTimeUtils.FormatType.Number));
        holder.resultView.setText(CallEvent.Result.toString(event.getResult()));
        String calledLabel = event.getAttribute("Diversion");
        // The Diversion attribute is shown only when it is non-empty and the event's account
        // enables the diversion header.
        if (!TextUtils.isEmpty(calledLabel) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
            holder.calledLabelView.setVisibility(View.VISIBLE);
            holder.calledLabelView.setText(calledLabel);
        } else {
            holder.calledLabelView.setVisibility(View.GONE);
        }
        String accountName = mShowAccountTitle ? event.getAccountName() : null;
        if (!TextUtils.isEmpty(accountName)) {
            holder.accountView.setText(accountName);
            holder.accountView.setVisibility(View.VISIBLE);
        } else {
            holder.accountView.setVisibility(View.GONE);
        }
        if (event.hasRecording()) {
            holder.recordingPlayBackControls.setRecording(event.getRecording());
            holder.recordingPlayBackControls.setPlayerProgress();
            holder.recordingPlayBackControls.setVisibility(View.VISIBLE);
            holder.recordingPlayBackControls.setControlsColor(mHeaderColor);
            // Removing the recording changes the row's layout, so the whole list is redrawn.
            holder.recordingPlayBackControls.setOnMenuListener(() -> {
                event.removeRecording();
                notifyDataSetChanged();
            });
        } else {
            holder.recordingPlayBackControls.setVisibility(View.GONE);
        }
    }


    /**
     * The steps run in this order: remove from the event store, remove rows from the group, close
     * the screen if nothing is left, then end edit mode, which clears the set and redraws.
     */
    public void deleteSelectedItems() {
        long[] ids = new long[mEventIdsToDelete.size()];
        int index = 0;
        for (long id : mEventIdsToDelete) {
            ids[index++] = id;
        }
        Instance.Events.remove(ids);

        // Indexes are collected in ascending order and removed from the last. With indexes 1 and 3
        // selected, removing 3 and then 1 stays correct; removing 1 first would shift the old 3
        // down to 2.
        ArrayDeque<Integer> indexes = new ArrayDeque<>();
        for (int i = 0; i < mHistoryGroup.size(); ++i) {
            CallEvent event = mHistoryGroup.get(i);
            long id = event.getEventId();
            if (mEventIdsToDelete.contains(id)) {
                indexes.add(i);
            }
        }
        Integer i;
        while ((i = indexes.pollLast()) != null) {
            // intValue() makes this call remove(int), removing by position rather than by object.
            mHistoryGroup.remove(i.intValue());
        }

        // An empty group leaves nothing to show, so the detail screen is closed, but only if the
        // last activity is a HistoryDetailActivity that is not already finishing.
        if (mHistoryGroup.isEmpty()) {
            Activity activity = Activity.getLast();
            if (activity instanceof HistoryDetailActivity && !activity.isFinishing()) {
                activity.finish();
            }
        }

        endEditMode();
    }

    /**
     * A repeated call returns early, so the current selection survives it. No redraw happens here;
     * rows take their selection background when they are next bound or tapped.
     */
    public void startEditMode() {
        if (mEditMode) {
            return;
        }

        AndroidUtil.toast(true, AndroidUtil.getString(R.string.select_items_to_delete));
        mEditMode = true;
        mEventIdsToDelete.clear();
    }

    public void endEditMode() {
        mEditMode =false;
        mEventIdsToDelete.clear();

        notifyDataSetChanged();
    }

    /**
     * Number of events currently selected for deletion.
     */
    public int getDeleteCount(){
        return mEventIdsToDelete.size();
    }

    private void handleHolderClick(HistoryDetailHolder holder) {
        if (! mEditMode) {
            return;
        }

        // remove returns true only if the ID was already selected, so one call both tests the
        // selection and deselects.
        if (mEventIdsToDelete.remove(holder.eventId)) {
            handleHolderSelected(holder,false);
        } else {
            mEventIdsToDelete.add(holder.eventId);
            handleHolderSelected(holder,true);
        }
    }

    private void handleDialAction(HistoryDetailHolder holder, DialActionSet dialActionSet) {
        // The event is reloaded from the store by ID. If the store returns no event, the method
        // logs and does nothing.
        Event[] events = Instance.Events.load(new long[]{holder.eventId});
        if (events.length == 0) {
            LOG.debug("Invalid event id");
            return;
        }

        Event event = events[0];
        // Only the first remote user is dialled, using its transport URI. The route depends on
        // whether calls go back through the event's own account.
        RemoteUser user = event.getRemoteUser(0);
        if (user == null) {
            LOG.debug("Can't call null remote user");
            return;
        }
        String number = user.getTransportUri();
        if (SoftphoneGuiContext.instance().callBackUsingSameAccount.get()) {
            HistoryUtil.callUsingSameAccount(event.getAccountId(), number, dialActionSet);
        } else {
            Utils.performCallAction(number, dialActionSet, "history_detail", null);
        }
    }

    /**
     * Holds the views of one row; eventId is overwritten on every bind.
     */
    class HistoryDetailHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView duration;
        TextView accountView;
        TextView resultView;
        PlaybackControlsView recordingPlayBackControls;
        TextView calledLabelView;
        View infoView;
        long eventId;

        public HistoryDetailHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date_header);
            timeView = (TextView) itemView.findViewById(R.id.time);
            duration = (TextView) itemView.findViewById(R.id.duration);
            accountView = (TextView) itemView.findViewById(R.id.account_title);
            resultView = (TextView) itemView.findViewById(R.id.call_result);
            recordingPlayBackControls = (PlaybackControlsView) itemView.findViewById(R.id.recording_playback_controls);
            calledLabelView = (TextView) itemView.findViewById(R.id.called_label);
            infoView = itemView.findViewById(R.id.info_row);

            // Gestures are attached to the info row only. In edit mode a single tap toggles
            // selection while double taps and long presses are ignored. A long press always
            // returns true, so it is consumed in both modes.
            new GestureDetector("history_detail_list", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View view) {
                    if (mEditMode) {
                        handleHolderClick(HistoryDetailHolder.this);
                    } else {
                        handleDialAction(HistoryDetailHolder.this,DialActionSet.dialActionSetForSingleTap());
                    }
                }

                @Override
                public void onDoubleClick(View view) {
                    if (!mEditMode) {
                        handleDialAction(HistoryDetailHolder.this,DialActionSet.dialActionSetForDoubleTap());
                    }
                }

                @Override
                public boolean onLongClick(View view) {
                    if (!mEditMode) {
                        handleDialAction(HistoryDetailHolder.this,DialActionSet.dialActionSetForLongPress());
                    }
                    return true;
                }
            }).setToView(infoView);
        }
    }

    /**
     * Selected rows turn light grey and unselected ones transparent. This replaces the default
     * background until restoreHolderInfoBg runs on a later bind outside edit mode.
     */
    private void handleHolderSelected(HistoryDetailHolder holder, boolean selected) {
        holder.infoView.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    private void restoreHolderInfoBg(HistoryDetailHolder holder) {
        holder.infoView.setBackground(getDefaultInfoBg());

    }

    public Drawable getDefaultInfoBg(){
        if (mDefaultInfoBg == null) {
            mDefaultInfoBg = loadDefaultInfoBgDrawable();
        }
        // Each call builds a new, mutated drawable from the cached constant state, so rows do not
        // share one drawable's state, such as pressed or ripple state.
        return mDefaultInfoBg.getConstantState().newDrawable().mutate();
    }

    private Drawable loadDefaultInfoBgDrawable(){
        //use selectableItemBackground as default
        TypedValue out = new TypedValue();
        // A resourceId of 0 means the theme has no such attribute; in that case a transparent
        // ColorDrawable stands in, and getDefaultInfoBg still works because ColorDrawable has a
        // constant state.
        AndroidUtil.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, out, true);
        if (out.resourceId == 0) {
            LOG.debug("Failed to find selectableItemBackground resource");
            return new ColorDrawable(Color.TRANSPARENT);
        }

        return AndroidUtil.getDrawable(out.resourceId);
    }
}
