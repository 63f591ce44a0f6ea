/*
 * Wraps the T9 contact adapter in a vertical list that re-runs the search only when the dialled
 * query changes, and tells the caller whether any rows are shown. Calls to set the listener and
 * image loader are passed straight to the adapter.
 */
package cz.dorvezo.softphone.keypad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class T9ContactsControl extends RecyclerView {

    private T9ContactListAdapter mT9ContactListAdapter;
    /**
     * Last query sent to the adapter; it is null until the first search.
     */
    String mQuery;


    public interface T9ContactsControlListener {
        void onNumberSelected(String number);
    }

    public T9ContactsControl(Context context) {

        this(context, null);
    }

    public T9ContactsControl(Context context, @Nullable AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public T9ContactsControl(Context context, @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mQuery = null;
        mT9ContactListAdapter = new T9ContactListAdapter();
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(mT9ContactListAdapter);

        int t9_contact_list_bg = R.drawable.t9_contact_list_bg;



        setBackgroundResource(t9_contact_list_bg);
    }

    /**
     * Returns false without searching when T9 contact search is turned off or the query is empty,
     * leaving the adapter and the stored query unchanged. A repeated query, such as 52 after 52,
     * reuses the previous results, while a new one such as 523 runs a fresh search.
     */
    public boolean refreshQuery(String query){
        if(!SoftphoneGuiContext.instance().t9ContactsSearch.get()) {
            return false;
        }
        if(TextUtils.isEmpty(query)) {
            return false;
        }

        if(query.equals(mQuery)) {
            return mT9ContactListAdapter.getItemCount() > 0;
        }
        mQuery = query;
        mT9ContactListAdapter.setContactQuery(mQuery);
        return mT9ContactListAdapter.getItemCount() > 0;
    }

    public void setListener(T9ContactsControlListener listener) {

        mT9ContactListAdapter.setListener(listener);
    }

    public void setImageLoader(@NonNull ImageLoader imageLoader) {

        mT9ContactListAdapter.setImageLoader(imageLoader);
    }
}
