/*
 * Wizard step that requests the microphone permission; PermissionFragment decides whether it is
 * shown and handles the request, while this class supplies only the permission group, its display
 * name, the screen's title, text and image, and its hive ID.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class MicrophonePermissionFragment extends PermissionFragment
{
    public MicrophonePermissionFragment()
    {
        super(Permissions.MICROPHONE, AndroidUtil.getString(R.string.form_permissions_microphone));

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_microphone_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_microphone_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_microphone);

        setArguments(args);
    }

    @NonNull
    @Override
    public String getHiveID() {
        return "microphone_permission";
    }
}
