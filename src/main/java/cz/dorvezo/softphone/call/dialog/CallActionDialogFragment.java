package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;

/**
 * DialogFragment that can be used to easily create dialogs that have items with string values and
 * perform an action when an item is selected
 * use abstract {@link #getAdapter()} and {@link #onItemClick(AdapterView, View, int, long)} methods to control the UI
 */
public abstract class CallActionDialogFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(AndroidUtil.getColor(R.color.call_info_screen_bg));
        listView.setDividerHeight(0);
        listView.setAdapter(getAdapter());
        // Every click closes the dialog, and it does so after the subclass action, so onItemClick
        // still runs while the fragment is attached.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            onItemClick(adapterView, view, i, l);
            dismiss();
        });

        return listView;
    }

    /**
     * Called once per view creation, so subclasses can build per-view state here, such as the
     * position-to-item mapping used by onItemClick.
     */
    protected abstract CallActionItemAdapter getAdapter();

    protected abstract void onItemClick(AdapterView<?> adapterView, View view, int i, long l);


}
