/*
 * Lists a contact's phone numbers in two-line rows for picking one. Each row shows the entry's uri
 * on the first line and its label on the second. getView fills both lines itself, so rows without
 * an entry come out blank rather than failing.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;

/**
 * The phone numbers of a contact for choosing one: each with its label under it.
 */
public class PhoneNumberAdapter extends ArrayAdapter<Contact.Entry> {
	public PhoneNumberAdapter(@NonNull Context context, @NonNull Contact contact) {
		// The entries are taken from contact.getPhones() as they come. text1 is the view that
		// ArrayAdapter would fill on its own, but getView below sets it directly.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, contact.getPhones());
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		// A recycled row is reused as it is. Both of its lines are overwritten below, so nothing
		// from the previous entry stays.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		Contact.Entry phone = getItem(position);
		TextView label = view.findViewById(android.R.id.text2);
		((TextView) view.findViewById(android.R.id.text1)).setText(phone == null ? "" : phone.uri);
		label.setText(phone == null ? null : phone.label);
		// An empty or missing label removes the second line instead of leaving a blank gap, so a
		// number without a label takes up a single line.
		label.setVisibility(phone == null || TextUtils.isEmpty(phone.label) ? View.GONE : View.VISIBLE);
		return view;
	}
}
