/*
 * Keeps a per-contact ringtone in the contact's auxiliary data. load returns the contact's app
 * ringtone, save sends a dictionary holding just the given key, and reset passes null for that
 * contact's source and id. canSave always allows saving.
 */
package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Types;

public class ContactRingtoneStorage implements Storage
{

	@NonNull
	private final Contact mContact;

	public ContactRingtoneStorage(@NonNull Contact contact)
	{
		mContact = contact;
	}

	@Override
	@Nullable
	public Object load(@NonNull String key)
	{
		return mContact.getAppRingtone();
	}

	@Override
	public void reset(@NonNull String key)
	{
		Instance.Contacts.setAuxiliary(mContact.getContactId().source, mContact.getContactId().id, null);
	}

	@Override
	public void save(@NonNull String key, @Nullable Object value, @Nullable Integer status)
	{
		Json.Dict aux = new Json.Dict();
		// The value is converted to a string and is the only entry in the dictionary sent.
		aux.put(key, Types.toString(value));

		Instance.Contacts.setAuxiliary(mContact.getContactId().source, mContact.getContactId().id, aux);
	}

	@Override
	public boolean canSave(@NonNull String key, @Nullable Integer status)
	{
		return true;
	}

}
