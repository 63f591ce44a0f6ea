/*
 * Each created view gets its own ContactLoader, wired to a ContactAdapter: after each load the
 * loader makes the adapter redraw. The search field and the filter menu feed new text and sources
 * into the loader, and row gestures come back to onContactClicked. The adapter's lifecycle
 * observer starts and stops the loader's listening for changes along with the fragment.
 */
package cz.dorvezo.softphone.contact;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.util.Utils;

/**
 * The contacts tab: the contacts of the selected source (the filter button picks another when there are several),
 * narrowed by the search text. A tap opens the contact's detail; a double tap or long press runs its dial action on
 * the contact's first number.
 */
public class ContactListFragment extends Fragment implements ContactAdapter.OnContactClicked {
	private ContactLoader mContactLoader;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
		// Its constructor already loads the contacts of the current filter, before any search
		// text.
		mContactLoader = new ContactLoader();
		ContactAdapter adapter = new ContactAdapter(requireContext(), getLifecycle(), new ImageLoader(Glide.with(this)), mContactLoader);
		// This listener is what redraws the list after each search, filter change or contact
		// change.
		mContactLoader.setListener(adapter::notifyDataSetChanged);
		adapter.setOnContactClicked(this);
		((ContactListView) view.findViewById(R.id.contactListView)).setAdapter(adapter);

		EditText search = view.findViewById(R.id.contact_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reloads with the whole field text; 0 sets no cap, so the tab lists
				// every match.
				mContactLoader.searchContacts(s.toString(), 0);
			}
		});

		TextView filterButton = view.findViewById(R.id.button_contact_filter);
		ContactFilter filter = ContactFilterHelper.getCurrentContactFilter();
		// With no current filter, or only one source, the button is left as the layout sets it and
		// gets no menu.
		if (filter != null && ContactFilterHelper.isMultipleContactSources()) {
			filterButton.setVisibility(View.VISIBLE);
			filterButton.setText(filter.getLabel());
			filterButton.setOnClickListener(v -> {
				PopupMenu popup = new PopupMenu(requireContext(), v);
				ContactFilterHelper.populateMenu(popup.getMenu());
				popup.setOnMenuItemClickListener(item -> {
					// The chosen filter also becomes the current one for the other contact lists,
					// and the button takes the chosen item's title.
					mContactLoader.setGuiFilter(ContactFilterHelper.filterFromMenuItemId(item.getItemId()));
					filterButton.setText(item.getTitle());
					return true;
				});
				popup.show();
			});
		}
		return view;
	}

	@Override
	public void onContactClicked(@NonNull Contact contact, @NonNull ContactAdapter.ClickType clickType) {
		// Read once for both dial cases: a contact without numbers ignores double taps and long
		// presses, but a tap still opens its detail.
		Contact.Entry phone = contact.getFirstPhone();
		switch (clickType) {
			case SingleTapConfirmed:
				ContactDetailActivity.start(requireContext(), contact);
				break;
			case DoubleTap:
				if (phone != null) Utils.performCallAction(phone.uri, DialActionSet.dialActionSetForDoubleTap(), "contact_list", null);
				break;
			case LongPress:
				if (phone != null) Utils.performCallAction(phone.uri, DialActionSet.dialActionSetForLongPress(), "contact_list", null);
				break;
		}
	}
}
