/*
 * Shows a list of the current calls in a dialog so the user can pick one for a conference, an
 * attended transfer, a call switch or a plain jump to another call. init stores the triggering
 * event, the pick type and a click listener, and these must be set before the view is built.
 * onCreateView builds the adapter, gives it an integer pick code and sets a header for that pick
 * type. Each repository, state, hold or media callback refreshes the list. A click turns the
 * adapter's code back into a pick type, reports it with the chosen item, and closes the dialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.adapter.CallAdapter;

public class CallListDialog extends BaseDialogFragment implements Listeners.OnCallStateChanged, Listeners.OnCallRepositoryChanged, Listeners.OnCallHoldStateChanged, Listeners.OnMediaStatusChanged {

	private CallDialogManager.CallListItemClickListener mCallListItemClickListener;
	private CallAdapter mCallAdapter;
	/**
	 * Hold and media callbacks refresh only for this event's id. While it is null, those two
	 * callbacks never refresh.
	 */
	private CallEvent mCallEvent;
	/**
	 * onCreateView reads this for both the adapter code and the header, so it is only honoured if
	 * init ran before the view was created.
	 */
	private CallDialogManager.PickType mPickType;

	private TextView mListHeaderView;
	private ListView mCallListView;

	public CallListDialog() {}

	/**
	 * Plain setter for the three fields. Call it before the fragment's view is created, or the
	 * dialog starts with a null pick type, which means adapter code 0 and no header.
	 */
	public void init(CallEvent callEvent, CallDialogManager.PickType pickType, CallDialogManager.CallListItemClickListener callListItemClickListener) {
		mCallEvent = callEvent;
		mCallListItemClickListener = callListItemClickListener;
		mPickType = pickType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.call_list, container, false);

		mListHeaderView = (TextView) v.findViewById(R.id.call_list_header);

		mCallListView = (ListView) v.findViewById(R.id.callList);
		mCallAdapter = new CallAdapter(AndroidUtil.getContext(), new ImageLoader(Glide.with(AndroidUtil.getContext())));
		mCallListView.setAdapter(mCallAdapter);
		mCallListView.setOnItemClickListener(mOnItemClickListener);
		// This must come after the adapter is created, because setCallPickType writes straight
		// into mCallAdapter.
		setCallPickType(mPickType);
		updateCallList();

		setListHeaderText(getHeaderText(mPickType));

		return v;
	}

	/**
	 * Closes the dialog once fewer than two calls are non-terminal, and otherwise redraws the
	 * rows. For example, a count of 1 dismisses the dialog, while 2 or more calls
	 * notifyDataSetChanged.
	 */
	private void updateCallList() {
		if (Instance.Calls.getNonTerminalCount() < 2) {
			dismiss();
		} else {
			mCallAdapter.notifyDataSetChanged();
		}
	}

	private void setListHeaderText(String text) {
		mListHeaderView.setText(text);
		// A null or empty text hides the header completely instead of leaving a blank row.
		mListHeaderView.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Any pick type other than the three named ones, or a null one, gives null. The header is then
	 * hidden.
	 */
	private String getHeaderText(CallDialogManager.PickType pickType) {
        String headerText = null;
        if (pickType != null) switch (pickType) {
            case Conference:
            headerText = getResources().getString(R.string.conference);
            break;
            case AttendedTransfer:
            headerText = getResources().getString(R.string.attended);
            break;
            case Switch:
            headerText = getResources().getString(R.string.pick_call_switch);
            break;
            default:
            headerText = null;
        }
		return headerText;
	}

	/**
	 * Needs mCallAdapter to exist already. The list click handler reads the stored code back to
	 * decide what a tap means.
	 */
	public void setCallPickType(CallDialogManager.PickType pickType) {
        // adapter pick types: 0 none, 1 conference, 2 attended transfer, 3 switch
        int callPickType = 0;
		if (pickType != null) switch (pickType) {
            case Conference:
			callPickType = 1;
            break;
            case AttendedTransfer:
			callPickType = 2;
            break;
            case Switch:
            callPickType = 3;
            break;
            default:
			callPickType = 0;
		}
		mCallAdapter.setPickType(callPickType);
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
		updateCallList();
	}

	@Override
	public void onCallRepositoryChanged() {
		updateCallList();
	}

	@Override
	public void onCallHoldStateChanged(@NonNull CallEvent event, @NonNull Call.HoldStates hold) {
		// Compares event ids rather than object identity, so a different CallEvent instance for
		// the same call still triggers a refresh.
		if (mCallEvent != null && event.getEventId() == mCallEvent.getEventId()) {
			updateCallList();
		}
	}

	@Override
	public void onMediaStatusChanged(@NonNull CallEvent e) {
		if (mCallEvent != null && e.getEventId() == mCallEvent.getEventId())
			updateCallList();
	}

	/**
	 * Maps the adapter's integer code back to a pick type. Codes 1 to 3 keep the dialog's own
	 * purpose. Any other code means a free pick, which becomes AnotherCallConference or
	 * AnotherCall depending on the tapped row.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
		// The conference name is read from every row and passed on whatever the pick type, so
		// listeners must cope with it for non-conference picks too.
		String conferenceName = mCallAdapter.getItem(position).mConference;
		int pickType = mCallAdapter.getPickType();
		CallDialogManager.PickType callPickType;
		CallEvent callEvent = null;
		switch (pickType) {
			case 2:
				callPickType = CallDialogManager.PickType.AttendedTransfer;
				break;
			case 3:
				callPickType = CallDialogManager.PickType.Switch;
				break;
			case 1:
				callPickType = CallDialogManager.PickType.Conference;
				break;
			default:
				callPickType = (mCallAdapter.getItem(position)).isConference() ? CallDialogManager.PickType.AnotherCallConference : CallDialogManager.PickType.AnotherCall;
				if (!mCallAdapter.getItem(position).isConference()) {
					// Only non-conference rows get an event, and the cast relies on those rows
					// being CallItem instances. Conference picks pass a null event and are
					// identified by name alone.
					callEvent = ((CallAdapter.CallItem) mCallAdapter.getItem(position)).mEvent;
				}
		}
		if (mCallListItemClickListener != null) {
			mCallListItemClickListener.onCallListItemClick(callPickType, callEvent, conferenceName);
		}
		// Dismisses after notifying the listener, so the dialog closes whether or not a listener
		// was set.
		dismiss();
	};
}
