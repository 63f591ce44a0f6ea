package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;

/**
 * The detail of a contact: its name, and its numbers and other entries ({@link ContactDetailAdapter}), whose taps,
 * double taps and long presses run the dial actions on the number.
 */
public class ContactDetailActivity extends Activity {
	/** Opens the detail of the contact: by its id, or by its name and number for one that is not in the contacts. */
	public static void start(@NonNull Context context, @NonNull Contact contact) {
		Intent intent = new Intent(context, ContactDetailActivity.class);
		if (contact.getContactId() != null) {
			// The cast picks the Parcelable overload of putExtra for the id.
			intent.putExtra(Contact.INTENT_EXTRA_CONTACT, (Parcelable) contact.getContactId());
		} else {
			Contact.Entry phone = contact.getFirstPhone();
			intent.putExtra(Contact.INTENT_EXTRA_DISPLAY_NAME, contact.getDisplayName());
			// A contact without a number passes a null URI.
			intent.putExtra(Contact.INTENT_EXTRA_URI, phone == null ? null : phone.uri);
		}
		// Starting from a context that is not an activity needs a new task, or startActivity
		// throws.
		if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Contact contact = Contact.from(getIntent());
		// An intent that yields no contact closes the screen before any layout is set.
		if (contact == null) {
			finish();
			return;
		}
		setContentView(R.layout.contact_detail_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(contact.getDisplayName());
		setSupportActionBar(toolbar);
		RecyclerView list = findViewById(R.id.contact_detail_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new ContactDetailAdapter(this, contact));
	}
}
