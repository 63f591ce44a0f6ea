/*
 * Wizard step that asks for the contacts permission when the address book is enabled, and once the
 * permission is granted starts a sync of address book contacts; requesting the permission and
 * reporting a denial to the listener are inherited from PermissionFragment.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Permissions;

public class ContactsPermissionFragment extends PermissionFragment
{
    public ContactsPermissionFragment()
    {
        super(Permissions.CONTACT, AndroidUtil.getString(R.string.form_permissions_contacts));

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_contacts_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_contacts_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_contacts);

        setArguments(args);
    }

    @Override
    public boolean shouldBeShown()
    {
        // The address book check comes first, so with the address book disabled the step is
        // skipped without looking at the permission at all.
        return ContactFilterHelper.isAddressBookEnabled() && super.shouldBeShown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs after the parent's result handling; a sync starts only if the permission counts as
        // granted after the result.
        if (getPermission().isGranted())
            Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
    }

    @NonNull
    @Override
    public String getHiveID() {
        return "contacts_permission";
    }
}
