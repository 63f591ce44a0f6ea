/*
 * Base for wizard steps that each request one Permission group. A step is shown while any string
 * in its group that is declared in the manifest is not yet granted. onAgree requests the whole
 * group under the fragment's request code, and a refusal is passed to the listener as a
 * clarification dialog, marked permanent when no rationale would be shown.
 */
package cz.dorvezo.wizard.fragment;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.List;

public abstract class PermissionFragment extends WizardFragment
{

    private Permission mPermission;
    private String mPermissionName;

    PermissionFragment(@NonNull Permission permission, String permissionName)
    {
        mPermission = permission;
        mPermissionName = permissionName;
    }

    @Override
    public boolean shouldBeShown()
    {
        return !permissionGranted();
    }

    private boolean permissionGranted()
    {
        List<String> manifestPermissions = Permission.getManifestPermissions();
        for ( String permission: mPermission.getPermissionStrings())
        {
            // Strings that are not declared in the manifest are ignored, so a group with no
            // declared strings, or an empty group, counts as granted.
            if ( manifestPermissions.contains(permission)
                    && ContextCompat.checkSelfPermission( AndroidUtil.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    @Override
    public boolean onAgree()
    {
        if (permissionGranted())
            return true;

        requestPermissions(mPermission.getPermissionStrings(), getRequestCode());
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (!mPermission.isGranted())
        {
            // An empty result array, or no rationale for the first string, makes the listener
            // treat the denial as permanent.
            boolean shouldShowRationale = permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]);

            getListener().showClarificationDialog(this, mPermissionName, !shouldShowRationale);
        }
    }

    public Permission getPermission()
    {
        return mPermission;
    }

    public String getPermissionName()
    {
        return mPermissionName;
    }
}
