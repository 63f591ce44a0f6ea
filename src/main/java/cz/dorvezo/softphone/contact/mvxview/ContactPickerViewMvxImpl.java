/*
 * Builds the contact picker screen. The constructor inflates the layout, wires a
 * ContactAdapter-backed list whose clicks go to listeners, shows a filter button when there are
 * several contact sources, and sets up a horizontal strip of chosen participants. The toolbar menu
 * is created later through onCreateOptionsMenu and holds the search field plus done and add items.
 * Their visibility follows the participant list and the search text. The controller pushes the
 * list through onParticipantsChanged, which the inner adapter reads directly, and every user
 * action is forwarded to all registered listeners.
 */
package cz.dorvezo.softphone.contact.mvxview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.util.ViewUtil;

public class ContactPickerViewMvxImpl extends BaseObservableViewMvx<ContactPickerViewMvx.Listener> implements ContactPickerViewMvx, ContactAdapter.OnContactClicked, SearchView.OnQueryTextListener {
    /**
     * Kept as a field because the inner adapter inflates its rows with it.
     */
    private LayoutInflater mInflater;
    private SearchView mSearchView;
    private ParticipantPickerAdapter mParticipantsAdapter;
    private RecyclerView mParticipantRecyclerView;
    private TextView mContactFilter;
    private Toolbar mToolbar;
    /**
     * Null until the first onParticipantsChanged call, and every reader treats null as an empty
     * list.
     */
    private ParticipantList mParticipantsList;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs.
     */
    private MenuItem mMenuItemDone;
    private MenuItem mMenuItemAdd;

    public ContactPickerViewMvxImpl(@NonNull LayoutInflater inflater, @NonNull Lifecycle lifecycle, @NonNull ImageLoader imageLoader, @NonNull ContactLoader contactLoader) {
        mInflater = inflater;
        setRootView(mInflater.inflate(R.layout.contact_picker, null));

        mContactFilter = (TextView) findViewById(R.id.button_contact_filter);
        mToolbar = (Toolbar) findViewById(cz.dorvezo.gui.R.id.toolbar);
        mToolbar.setTitle(AndroidUtil.getString(R.string.contact_pick));

        ContactListView contactListView = (ContactListView) findViewById(R.id.contactListView);
        ContactAdapter contactAdapter = new ContactAdapter(getContext(), lifecycle, imageLoader, contactLoader);
        // Whenever the loader calls back, the contact list is redrawn.
        contactLoader.setListener(contactAdapter::notifyDataSetChanged);
        // Row actions are hidden and clicks come back to this view, which forwards them to
        // listeners.
        contactAdapter.setShowActions(false);
        contactAdapter.setOnContactClicked(this);
        contactListView.setAdapter(contactAdapter);

        ContactFilter currentFilter = ContactFilterHelper.getCurrentContactFilter();
        // The filter button appears only when more than one contact source exists, and it starts
        // out showing the current filter's label.
        if (ContactFilterHelper.isMultipleContactSources()) {
            mContactFilter.setVisibility(View.VISIBLE);
            mContactFilter.setText(currentFilter.getLabel());
            mContactFilter.setOnClickListener((View v) -> {
                // Re-checked at click time because the source count may change after construction.
                if (!ContactFilterHelper.isMultipleContactSources()) {
                    return;
                }
                PopupMenu popup = new PopupMenu(getContext(), v);
                ContactFilterHelper.populateMenu(popup.getMenu());
                ViewUtil.API.applyFontToMenu(popup.getMenu(), true);
                popup.setOnMenuItemClickListener(item -> {
                    // The clicked menu id is mapped back to a filter, listeners are told, and then
                    // the button label becomes the item's title.
                    ContactPickerViewMvxImpl.this.onContactFilterSelected(ContactFilterHelper.filterFromMenuItemId(item.getItemId()));
                    mContactFilter.setText(item.toString());
                    return true;
                });
                popup.show();
            });
        } else {
            mContactFilter.setVisibility(View.GONE);
        }

        mParticipantRecyclerView = (RecyclerView) findViewById(R.id.participants_list_view);
        mParticipantRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Participants are laid out as a horizontal strip rather than the default vertical list.
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mParticipantRecyclerView.setLayoutManager(linearLayoutManager);
        mParticipantsAdapter = new ParticipantPickerAdapter(imageLoader);
        mParticipantRecyclerView.setAdapter(mParticipantsAdapter);
        // mParticipantsList is always null at this point, so the strip starts hidden until a
        // non-empty list arrives.
        mParticipantRecyclerView.setVisibility((mParticipantsList == null || mParticipantsList.getCount() <= 0) ? View.GONE : View.VISIBLE);

    }

    private void onContactFilterSelected(@NonNull ContactFilter filter) {
        for (ContactPickerViewMvx.Listener l : getListeners()) {
            l.onContactFilterSelected(filter);
        }
    }

    @Override
    public void onContactClicked(@NonNull Contact c, @NonNull final ContactAdapter.ClickType clickType) {
        for (ContactPickerViewMvx.Listener l : getListeners()) {
            l.onContactClicked(c);
        }
    }

    private void onDeleteParticipantClicked(Participant participant) {
        for (ContactPickerViewMvx.Listener l : getListeners()) {
            l.onDeleteParticipantClicked(participant);
        }
    }

    private void onBackPressed() {
        for (ContactPickerViewMvx.Listener l : getListeners()) {
            l.onBackPressed();
        }
    }

    private void onDoneClicked() {
        for (ContactPickerViewMvx.Listener l : getListeners()) {
            l.onDoneClicked();
        }
    }

    @Override
    public Toolbar getSupportActionBar() {
        return mToolbar;
    }

    @Override
    public void setTitle(@NonNull String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(cz.dorvezo.gui.R.menu.search_menu, menu);

        MenuItem searchMenuItem = menu.findItem(cz.dorvezo.gui.R.id.menu_item_search);
        // The search listener is attached only here, so query callbacks cannot arrive before
        // mMenuItemAdd is assigned below.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint(AndroidUtil.getString(cz.dorvezo.gui.R.string.menu_search));
        TextView searchTextView = (TextView) mSearchView.findViewById(cz.dorvezo.gui.R.id.search_src_text);
        // The text field may not be found, in which case it keeps its default colours.
        if (searchTextView != null) {
            searchTextView.setTextColor(Color.WHITE);
            searchTextView.setHintTextColor(Color.WHITE);
        }

        mMenuItemDone = menu.findItem(R.id.menu_action_done);
        mMenuItemAdd = menu.findItem(R.id.menu_action_add);
        // Same rule as in onParticipantsChanged, applied here because the list may have arrived
        // before the menu existed: with 0 participants the done item is hidden, with 1 or more it
        // is shown.
        mMenuItemDone.setVisible(mParticipantsList == null || mParticipantsList.getCount() <= 0 ? false : true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unknown ids return false so other handlers can process them.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_action_done) {
            onDoneClicked();
        } else if (id == R.id.menu_action_add) {
            // Turns the typed text into a new contact and forwards it like a list tap, then clears
            // the query without submitting. Clearing fires onQueryTextChange with empty text,
            // which hides the add item again.
            onContactClicked(Contact.create(mSearchView.getQuery().toString()), ContactAdapter.ClickType.SingleTapConfirmed);
            mSearchView.setQuery("", false);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onParticipantsChanged(@NonNull ParticipantList participantList) {
        // The adapter reads this field directly, so it must be stored before notifyDataSetChanged.
        mParticipantsList = participantList;
        mParticipantsAdapter.notifyDataSetChanged();
        // For example, a count of 0 hides both the strip and the done item, while a count of 2
        // shows both.
        mParticipantRecyclerView.setVisibility(mParticipantsList.getCount() <= 0 ? View.GONE : View.VISIBLE);
        // The menu may not exist yet, and onCreateOptionsMenu applies the same rule once it does.
        if (mMenuItemDone != null) {
            mMenuItemDone.setVisible(mParticipantsList.getCount() > 0);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        for (ContactPickerViewMvx.Listener l : getListeners()) {
            l.onSearchQueryChanged(newText);
        }
        // The add item shows only when a participant list has been supplied and the text is
        // non-empty, so typing "123" shows it and clearing the field hides it.
        mMenuItemAdd.setVisible(mParticipantsList != null && !TextUtils.isEmpty(newText));
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView, and the submit button is disabled
        // in onCreateOptionsMenu.
        return false;
    }

    /**
     * Has no list of its own and reads the outer mParticipantsList, so it depends on
     * onParticipantsChanged calling notifyDataSetChanged.
     */
    public class ParticipantPickerAdapter extends RecyclerView.Adapter<ParticipantPickerAdapter.ViewHolder> {
        private ImageLoader mImageLoader;

        public ParticipantPickerAdapter(ImageLoader imageLoader) {
            mImageLoader = imageLoader;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = mInflater.inflate(R.layout.participant_picker_view, parent, false);

            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Participant participant = mParticipantsList.getParticipant(position);
            // The tag marks which participant this holder currently shows.
            holder.mParticipantView.setTag(participant);
            mImageLoader.loadContactAvatar(participant.getContact().getContactId(), false, (final Bitmap imageBitmap) -> {
                // The avatar may load after the holder has been recycled for another position. The
                // identity check then drops the stale result so the wrong picture is not shown.
                if (holder.mParticipantView.getTag() != participant) return;
                if(imageBitmap != null) {
                    holder.mParticipantView.setImageBitmap(imageBitmap);
                } else {
                    // With no bitmap, a default avatar built from the contact is used instead.
                    Drawable drawable = DrawableUtil.getDefaultAvatarForContact(participant.getContact());
                    holder.mParticipantView.setImageDrawable(drawable);
                }
            });

            holder.mDelParticipantView.setOnClickListener(view -> {
                // Captures the participant bound at this moment, so the delete goes to the row's
                // current occupant after rebinding.
                onDeleteParticipantClicked(participant);
            });
            holder.mParticipantName.setText(participant.getContact().getDisplayName());
        }

        @Override
        public int getItemCount() {
            // A null list counts as 0 items, so the strip stays empty before the first
            // onParticipantsChanged.
            return mParticipantsList == null ? 0 : mParticipantsList.getCount();
        }

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mDelParticipantView;
            ImageView mParticipantView;
            TextView mParticipantName;

            public ViewHolder(View view) {
                super(view);
                // Views are looked up once per holder and reused on every rebind.
                mDelParticipantView = (ImageView) view.findViewById(R.id.delete_participant);
                mParticipantView = (ImageView) view.findViewById(R.id.participant_view);
                mParticipantName = (TextView) view.findViewById(R.id.participant_name);
            }
        }
    }
}
