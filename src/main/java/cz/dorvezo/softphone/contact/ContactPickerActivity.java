/*
 * The activity keeps the picked participants in its own list, and the view reads them back through
 * getCount and getParticipant. Each change to that list is therefore followed by
 * onParticipantsChanged so the view redraws. The view reports search text, contact taps, deletions
 * and filter picks. Search and filter go to the ContactLoader that the view's list shows, and taps
 * and deletions edit the participant list. Done returns the list with RESULT_OK; back returns
 * RESULT_CANCELED with no list.
 */
package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.mvxview.ContactPickerViewMvx;
import cz.dorvezo.softphone.contact.mvxview.ContactPickerViewMvxImpl;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;

/**
 * Picks the participants of a group chat: the user taps contacts (choosing one of the numbers of a contact that has
 * several, or adding a typed number), which gather in a row on top; done returns them as "extra_participant_list".
 * The list given under that extra is where the picking starts.
 */
public class ContactPickerActivity extends SoftphoneActivity implements ContactPickerViewMvx.Listener, ContactPickerViewMvx.ParticipantList {
	public static final String EXTRA_PARTICIPANT_LIST = "extra_participant_list";
	/**
	 * Caps searches that have text; with an empty query the limit is 0, which lists all contacts.
	 */
	private static final int SEARCH_LIMIT = 50;

	private ContactPickerViewMvx mView;
	private ContactLoader mContactLoader;
	private final ArrayList<Participant> mParticipants = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContactLoader = new ContactLoader();
		mView = new ContactPickerViewMvxImpl(getLayoutInflater(), getLifecycle(), new ImageLoader(Glide.with(this)), mContactLoader);
		setContentView(mView.getRootView());
		setSupportActionBar(mView.getSupportActionBar());
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		if (!TextUtils.isEmpty(title)) mView.setTitle(title);

		// Participants passed in start the selection; without the extra it starts empty.
		ArrayList<Participant> given = getIntent().getParcelableArrayListExtra(EXTRA_PARTICIPANT_LIST);
		if (given != null) mParticipants.addAll(given);
		// The listener is registered before the first redraw, which shows any participants passed
		// in before the user taps anything.
		mView.registerListener(this);
		mView.onParticipantsChanged(this);
	}

	@Override
	protected void onDestroy() {
		mView.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mView.onCreateOptionsMenu(getMenuInflater(), menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		return mView.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public int getCount() {
		return mParticipants.size();
	}

	@Override
	public Participant getParticipant(int position) {
		return mParticipants.get(position);
	}

	@Override
	public void onSearchQueryChanged(@NonNull String query) {
		// Example: typing "an" lists at most 50 matches, and clearing the field lists everyone.
		mContactLoader.searchContacts(query, TextUtils.isEmpty(query) ? 0 : SEARCH_LIMIT);
	}

	@Override
	public void onDoneClicked() {
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_PARTICIPANT_LIST, mParticipants));
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back leaves without any result list, even when participants were picked.
		setResult(RESULT_CANCELED);
		finish();
	}

	/** A contact with several numbers asks which one; one without numbers (a typed address) is taken as it is. */
	@Override
	public void onContactClicked(@NonNull Contact clicked) {
		Contact.Entry first = clicked.getFirstPhone();
		// A typed address that no contact has is named by itself.
		Contact contact = clicked.isFake() && TextUtils.isEmpty(clicked.getDisplayName()) && first != null
				? Contact.create(null, first.uri, first.uri) : clicked;
		ArrayList<Contact.Entry> phones = contact.getPhones();
		if (phones.size() <= 1) {
			// A contact with no numbers is added with index -1, and one with a single number with
			// index 0, without asking.
			addParticipant(new Participant(contact, phones.isEmpty() ? -1 : 0));
			return;
		}
		ArrayList<String> numbers = new ArrayList<>();
		// Each choice reads "label: number", or just the number when it has no label. Because the
		// entries follow the order of getPhones, the clicked position is used directly as the
		// participant's number index.
		for (Contact.Entry phone : phones) numbers.add(TextUtils.isEmpty(phone.label) ? phone.uri : phone.label + ": " + phone.uri);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(contact.getDisplayName())
				.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, numbers),
						(d, which) -> addParticipant(new Participant(contact, which)))
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	private void addParticipant(@NonNull Participant participant) {
		// Whether a participant is already in the list depends on Participant's equals; a repeat
		// pick keeps one entry, and the view still redraws.
		if (!mParticipants.contains(participant)) mParticipants.add(participant);
		mView.onParticipantsChanged(this);
	}

	@Override
	public void onDeleteParticipantClicked(@NonNull Participant participant) {
		// Removing a participant that is not in the list changes nothing, but the view still
		// redraws.
		mParticipants.remove(participant);
		mView.onParticipantsChanged(this);
	}

	@Override
	public void onContactFilterSelected(@NonNull ContactFilter filter) {
		mContactLoader.setGuiFilter(filter);
	}
}
