/*
 * Wizard step for the phone permission; showing the step, requesting the permission and reporting
 * a denial all come from PermissionFragment.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class PhonePermissionFragment extends PermissionFragment
{
    public PhonePermissionFragment()
    {
        super(Permissions.PHONE, AndroidUtil.getString(R.string.form_permissions_phone));

        Bundle args = new Bundle();

        // WizardFragment.onCreateView reads these arguments to fill in the title, text and image.
        args.putInt(KEY_TITLE, R.string.wizard_phone_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_phone_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);

        setArguments(args);
    }

    @NonNull
    @Override
    public String getHiveID() {
        return "phone_permission";
    }
}
