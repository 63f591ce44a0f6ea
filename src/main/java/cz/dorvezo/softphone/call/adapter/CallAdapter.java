/*
 * Builds the rows of the call list: one row per call and, for a conference with several calls, a
 * header row. notifyDataSetChanged rebuilds mItems from the softphone library's call state, using
 * the current pick type to choose which calls and conferences appear. getView then binds each row
 * and looks at the neighbouring rows' conference ids to decide on the mixing label and the
 * separator. Call setPickType before notifyDataSetChanged, because setting the mode alone does not
 * rebuild the list. Contact photos load asynchronously, and the ImageView tag ties each result to
 * the row that asked for it.
 */
package cz.dorvezo.softphone.call.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.ConferenceCallSeperator;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

public class CallAdapter extends ArrayAdapter<CallAdapter.Item> {

    /**
     * Pick modes select which rows notifyDataSetChanged builds and how getView fills a conference
     * header row.
     */
    public static final int PICK_TYPE_ANOTHER_CALL = 0;
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    public static final int PICK_TYPE_SWITCH = 3;

    private int mPickType = PICK_TYPE_ANOTHER_CALL;

    private Context mContext;
    private ImageLoader mImageLoader;

    /**
     * Backing list for every row; the ArrayAdapter's own storage stays empty, which is why
     * getCount and getItem read from this list instead.
     */
    private ArrayList<Item> mItems;

    public CallAdapter(@NonNull Context context, @NonNull ImageLoader imageLoader) {
        // The layout id passed here is not used for rows, because getView inflates its own view.
        super(context, R.layout.call_view);
        mContext = context;
        mImageLoader = imageLoader;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CallViewHolder viewHolder;
        View view;

        // A recycled row already holds its view holder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            viewHolder = new CallViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.call_view, null);

            viewHolder.mUserPhotoContainer = view.findViewById(R.id.user_photo_container);
            viewHolder.mUserPhotoView = (ImageView)view.findViewById(R.id.userPhoto);
            viewHolder.mUsernameView = (TextView)view.findViewById(R.id.nameField);
            viewHolder.mUsernumberView = (TextView)view.findViewById(R.id.numberField);
            viewHolder.mMixingView = (TextView)view.findViewById(R.id.mixingField);
            viewHolder.mPausedView = (ImageView)view.findViewById(R.id.pausedIcon);
            viewHolder.mCallTimeView = (Chronometer)view.findViewById(R.id.calltime);
            viewHolder.mCallView = (RelativeLayout)view.findViewById(R.id.call_view);
            viewHolder.mConferenceCallSeperator = (ConferenceCallSeperator)view.findViewById(R.id.conference_call_seperator);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (CallViewHolder) convertView.getTag();
        }

        // Recycled rows keep visibility from their earlier binding, so these three views are reset
        // before each row is filled in.
        viewHolder.mPausedView.setVisibility(View.GONE);
        viewHolder.mConferenceCallSeperator.setVisibility(View.GONE);
        viewHolder.mCallTimeView.setVisibility(View.VISIBLE);

        final Item item = getItem(position);
        final String conference = item.mConference;

        CallEvent event;
        if (!item.isConference()) {

            // Get call event
            CallItem callItem = (CallItem) item;
            event = callItem.mEvent;

            // Setup remote user view
            final RemoteUser user = event.getRemoteUser();

            // The title falls back to the transport URI when the display name is null or empty.
            String masterText = user.getDisplayName();
            if (TextUtils.isEmpty(masterText)) {
                masterText = user.getTransportUri();
            }
            viewHolder.mUsernameView.setText(masterText);

            // Setup number view
            String slaveText;
            // The second line prefixes the URI with the contact label when there is one, e.g.
            // label "Work" with URI "100" gives "Work 100".
            if (TextUtils.isEmpty(user.getContactLabel())) {
                slaveText = user.getTransportUri();
            } else {
                slaveText = user.getContactLabel() + ' ' + user.getTransportUri();
            }
            viewHolder.mUsernumberView.setText(slaveText);

            ContactId contactId = user.getContactId();
            // A ringing incoming call takes precedence over hold: its number line is replaced by
            // the formatted incoming status and its timer is hidden. Only a call that is not
            // ringing shows the pause icon when held.
            if (Instance.Calls.getState(event) == Call.State.IncomingRinging) {
                viewHolder.mPausedView.setVisibility(View.GONE);
                viewHolder.mUsernumberView.setText(AndroidUtil.getString(
                        R.string.incoming_call_status,
                        AndroidUtil.getString(R.string.lbl_incoming_call),
                        slaveText));

                viewHolder.mCallTimeView.setVisibility(View.GONE);
            } else if (callItem.mHeld) {
                viewHolder.mPausedView.setVisibility(View.VISIBLE);
                viewHolder.mPausedView.setImageResource(R.drawable.ic_pause_24dp);
            }

            // The row counts as part of a group when either neighbour has the same conference id.
            // In pick-another-call mode the header row shares that id, so every call under a
            // header matches. A group that is not the active conference shows "mixing" instead of
            // the pause icon.
            if ((position > 0 && getItem(position - 1).mConference.equals(conference))
            || (position < getCount() - 1 && getItem(position + 1).mConference.equals(conference))) {
                boolean isMixing = !conference.equals(Instance.Calls.Conferences.getActive());
                if (isMixing) {
                    viewHolder.mPausedView.setVisibility(View.GONE);
                }
                viewHolder.mMixingView.setVisibility(isMixing ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.mMixingView.setVisibility(View.GONE);
            }

            viewHolder.mUserPhotoContainer.setVisibility(View.VISIBLE);

            // The avatar background colour is derived from the remote party matched against the
            // default account, then made about 70% opaque (alpha 179 of 255).
            StreamParty party = new StreamParty(event.getRemoteUser().getTransportUri());
            party.match(Instance.Registration.getDefaultAccountId());
            int peerColor = AvatarDrawable.pickColor(party);
            int alphaColor = Color.argb(179, Color.red(peerColor), Color.green(peerColor), Color.blue(peerColor));

            loadContactPhoto(contactId, viewHolder.mUserPhotoView, alphaColor);

            // Show conference call seperator
            {
                // The separator appears only in pick-another-call mode, never on the first or last
                // row, and only on the last call of a group, where the previous row shares the
                // conference and the next row does not.
                if (getPickType() != PICK_TYPE_ANOTHER_CALL) {
                    /* Do not show when we are adding calls to a conference directly */
                } else if (position <= 0 || position >= getCount() - 1) {
                    /* First or last element */
                } else if (getItem(position - 1).mConference.equals(conference) && !getItem(position + 1).mConference.equals(conference)) {
                    /* Last call of a conference followed by another conference */
                    viewHolder.mConferenceCallSeperator.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Conference header row: it shows the participant names joined with ". ", the
            // participant count, and no photo.
            viewHolder.mMixingView.setVisibility(View.GONE);

            int participants;
            StringBuilder users = new StringBuilder();
            // In this mode the header is always followed by its own call rows, so position + 1 is
            // cast to CallItem. The loop counts the rows that share the conference. Example:
            // header at 0, calls at 1 to 3, another conference at 4, so the loop stops at i = 4
            // and participants = 4 - 0 - 1 = 3. The first call's event drives the timer.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL) {
                int i = position + 1;

                CallItem callItem = (CallItem)getItem(i);
                event = callItem.mEvent;
                RemoteUser remoteUser = event.getRemoteUser();
                String label = remoteUser.getContactLabel();
                // Only a null label falls back to the URI; an empty label is appended as it is.
                users.append(label == null ? remoteUser.getTransportUri() : label);
                i++;

                for (; i < mItems.size() && getItem(i).mConference.equals(conference); i++) {
                    callItem = (CallItem)getItem(i);
                    remoteUser = callItem.mEvent.getRemoteUser();
                    label = remoteUser.getContactLabel();
                    users.append(". ").append(label == null ? remoteUser.getTransportUri() : label);
                }

                participants = i - position - 1;
            } else {
                // In the other modes a conference gets a single row and no call rows follow it, so
                // the calls are read from the library and the first one drives the timer.
                CallEvent[] conferenceCalls = Instance.Calls.Conferences.getCalls(conference);
                event = conferenceCalls[0];
                RemoteUser remoteUser = event.getRemoteUser();
                String label = remoteUser.getContactLabel();
                users.append(label == null ? remoteUser.getTransportUri() : label);

                for (int i = 1; i < conferenceCalls.length; i++) {
                    remoteUser = conferenceCalls[i].getRemoteUser();
                    label = remoteUser.getContactLabel();
                    users.append(". ").append(label == null ? remoteUser.getTransportUri() : label);
                }

                participants = conferenceCalls.length;
            }

            viewHolder.mUsernameView.setText(users.toString());
            viewHolder.mUsernumberView.setText(AndroidUtil.getString(R.string.lbl_participants, participants));
            viewHolder.mUserPhotoContainer.setVisibility(View.INVISIBLE);

            // A header at the top row recolours the status bar, which requires mContext to be a
            // CallActivity.
            if (position == 0)
                ((CallActivity)mContext).setConferenceStatusBarColor();
        }

        // The timer base is moved from wall-clock time to the elapsedRealtime clock. Example: now
        // wall 10,000 ms, elapsed 3,000 ms, established at wall 7,000 ms gives base 3,000 - 10,000
        // + 7,000 = 0, so the timer shows 3 seconds. A call that is not established stops the
        // timer.
        Timestamp timestamp = event.getTimeEstablished();
        if (timestamp != null) {
            viewHolder.mCallTimeView.setBase(SystemClock.elapsedRealtime() - System.currentTimeMillis() + timestamp.toMilliseconds());
            viewHolder.mCallTimeView.start();
        } else {
            viewHolder.mCallTimeView.stop();
        }

        return view;
    }

    /**
     * The tag records which contact the ImageView currently shows. A null contact gets the theme's
     * default avatar at once, with no load.
     */
    private void loadContactPhoto(@Nullable ContactId contactId, ImageView userPhoto, int bgColor) {
        userPhoto.setTag(contactId);
        if (contactId == null) {
            setUserPhoto(userPhoto, bgColor, Theme.getDrawable("@avatar"));
            return;
        }

        // The callback can arrive after the row has been recycled for another contact, so a result
        // is dropped unless the tag is still the same ContactId reference. A null bitmap falls
        // back to the default avatar.
        mImageLoader.loadContactAvatar(contactId, false, bitmap -> {
            if (userPhoto.getTag() != contactId) return;
            Drawable drawable = bitmap == null
                    ? Theme.getDrawable("@avatar")
                    : new BitmapDrawable(mContext.getResources(), bitmap);
            setUserPhoto(userPhoto, bgColor, drawable);
        });
    }

    /**
     * The position is ignored, so rows are either all clickable or all not. They are clickable
     * only when more than one call is allowed and more than one non-terminal call exists.
     */
    @Override
    public boolean isEnabled(int position) {
        return CallUtil.getMaxAllowedCalls() != 1 && Instance.Calls.getNonTerminalCount() > 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The colour layer sits below the photo, so it shows through any transparent parts of the
     * avatar.
     */
    private void setUserPhoto(ImageView userPhoto, int bgColor, Drawable drawable) {
        LayerDrawable dr = new LayerDrawable(new Drawable[]{new ColorDrawable(bgColor), drawable});
        userPhoto.setImageDrawable(dr);
    }

    /**
     * Sets only the coloured background, with no photo layer.
     */
    private void setUserPhoto(ImageView userPhoto, int bgColor) {
        ColorDrawable colorDrawable = new ColorDrawable(bgColor);
        userPhoto.setImageDrawable(colorDrawable);
    }

    public boolean isPickingAnotherCall() {
        return mPickType == PICK_TYPE_ANOTHER_CALL;
    }

    public int getPickType() {
        return mPickType;
    }

    /**
     * Returns the backing list itself, so any change a caller makes alters the rows until the next
     * rebuild.
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    /**
     * Changing the mode does not rebuild rows; notifyDataSetChanged must be called afterwards.
     */
    public void setPickType(int pickType) {
        mPickType = pickType;
    }

    /**
     * Rebuilds mItems from the library before notifying the list. With no controlled call the list
     * is left empty.
     */
    @Override
    public void notifyDataSetChanged() {
        mItems.clear();

        CallEvent controlledCall = GuiCallHandler.getInstance().getControlledCall();
        if (controlledCall == null) {
            super.notifyDataSetChanged();
            return;
        }

        switch (getPickType()) {
            // Terminal calls are skipped. A call counts as held when either the local or the
            // remote side holds it. The header is added only when at least two live calls remain,
            // and it is placed before its calls, an order getView depends on.
            case PICK_TYPE_ANOTHER_CALL: {
                // List all conferences and/or calls with corresponding items
                for (String conference : Instance.Calls.Conferences.list()) {
                    ArrayList<CallItem> callItems = new ArrayList<>();
                    for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(conference)) {
                        if (Instance.Calls.getState(callEvent).isTerminal()) {
                            continue;
                        }

                        Call.HoldStates hold = Instance.Calls.isHeld(callEvent);
                        CallItem callItem = new CallItem(
                                conference,
                                callEvent,
                                Call.HoldState.Held == hold.local || Call.HoldState.Held == hold.remote);
                        callItems.add(callItem);
                    }

                    // If more than one call is present add a conference item
                    if (callItems.size() > 1) {
                        mItems.add(new Item(conference));
                    }
                    mItems.addAll(callItems);
                }
                break;
            }
            // Each alternative conference yields one row: a header when it has several calls, a
            // call row when it has exactly one, and nothing when it has none. Calls are not
            // filtered by terminal state in this mode.
            case PICK_TYPE_CONFERENCE:
            case PICK_TYPE_SWITCH: {
                // List all conferences with corresponding conference or call items
                for (String conference : CallUtil.getAlternativeConferences(controlledCall)) {
                    CallEvent[] conferenceCalls = Instance.Calls.Conferences.getCalls(conference);

                    if (conferenceCalls.length == 0) {
                        continue;
                    } else if (conferenceCalls.length > 1) {
                        Item item = new Item(conference);
                        mItems.add(item);
                    } else {
                        CallEvent callEvent = conferenceCalls[0];
                        Call.HoldStates hold = Instance.Calls.isHeld(callEvent);
                        CallItem item = new CallItem(
                                conference,
                                callEvent,
                                Call.HoldState.Held == hold.local || Call.HoldState.Held == hold.remote);
                        mItems.add(item);
                    }
                }
                break;
            }
            // Lists every non-terminal call except the controlled one, matched by event id, as
            // plain call rows with no headers.
            case PICK_TYPE_ATTENDED_TRANSFER: {
                // List all calls with corresponding items
                for (String conference : Instance.Calls.Conferences.list()) {
                    for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(conference)) {
                        if (controlledCall.getEventId() == callEvent.getEventId()) {
                            continue;
                        }

                        if (Instance.Calls.getState(callEvent).isTerminal()) {
                            continue;
                        }

                        Call.HoldStates hold = Instance.Calls.isHeld(callEvent);
                        CallItem item = new CallItem(
                                conference,
                                callEvent,
                                Call.HoldState.Held == hold.local || Call.HoldState.Held == hold.remote);
                        mItems.add(item);
                    }
                }
                break;
            }
        }

        // Notifying the base adapter makes the ListView ask for rows again, which then reads the
        // rebuilt list.
        super.notifyDataSetChanged();
    }

    /**
     * Reads mItems directly, so a position outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Caches the row's views in its tag so a recycled row can be bound without looking its views
     * up again.
     */
    public static class CallViewHolder {
        public View mUserPhotoContainer;
        public ImageView mUserPhotoView;
        public TextView mUsernameView;
        public TextView mUsernumberView;
        public TextView mMixingView;
        public ImageView mPausedView;
        public Chronometer mCallTimeView;
        public RelativeLayout mCallView;
        public ConferenceCallSeperator mConferenceCallSeperator;
    }

    /**
     * Base row type, used as it is for a conference header; mConference is compared with equals to
     * group the rows.
     */
    public class Item {

        public String mConference;

        public Item(String conference) {
            mConference = conference;
        }

        public boolean isConference() {
            return true;
        }
    }

    /**
     * Row for a single call. mHeld is captured when the list is rebuilt, so it can be out of date
     * until the next notifyDataSetChanged.
     */
    public class CallItem extends Item {

        public CallEvent mEvent;
        public boolean mHeld;

        /**
         * This constructor leaves mEvent null and mHeld false.
         */
        public CallItem(String conference) {
            super(conference);
        }

        public CallItem(String conference, CallEvent event, boolean held) {
            super(conference);
            mEvent = event;
            mHeld = held;
        }

        @Override
        public boolean isConference() {
            return false;
        }
    }
}
