/*
 * Wizard step for the location permission, shown only when the location policy calls for it and
 * the permission is still missing. The policy merges a global setting and a per-registration
 * setting: "required" in either wins over "optional", and anything else counts as none. The static
 * helpers expose this merged result to other callers.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class LocationPermissionFragment extends PermissionFragment
{

    public LocationPermissionFragment()
    {
        super(Permissions.LOCATION, AndroidUtil.getString(R.string.form_permissions_location));

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_location_permission_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_location_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_location);

        setArguments(args);
    }

    @Override
    public boolean shouldBeShown()
    {
        return shouldAskForLocationPermission() && super.shouldBeShown();
    }

    public static boolean shouldAskForLocationPermission()
    {
        LocationPolicy policy = getLocationPolicy();
        // Only OPTIONAL and REQUIRED ask for the permission; unrecognised setting values have
        // already been turned into NONE.
        return policy == LocationPolicy.OPTIONAL || policy == LocationPolicy.REQUIRED;
    }

    public static LocationPolicy getLocationPolicy()
    {
        String globalPolicy = GuiContext.instance().locationPolicy.get();
        String registrationPolicy = GuiContext.instance().regLocationPolicy.get();

        // Either source is enough: a global "optional" with a registration "required" gives
        // REQUIRED. Null settings never match, since equals is called on the constant's value.
        if (LocationPolicy.REQUIRED.mValue.equals(globalPolicy) || LocationPolicy.REQUIRED.mValue.equals(registrationPolicy))
            return LocationPolicy.REQUIRED;
        if (LocationPolicy.OPTIONAL.mValue.equals(globalPolicy) || LocationPolicy.OPTIONAL.mValue.equals(registrationPolicy))
            return LocationPolicy.OPTIONAL;
        // Reached for null, "none" or any other text in both settings.
        return LocationPolicy.NONE;
    }

    public static boolean checkIfLocationPolicyRequired()
    {
        return getLocationPolicy() == LocationPolicy.REQUIRED;
    }

    @NonNull
    @Override
    public String getHiveID() {
        return "location_permission";
    }

    private enum LocationPolicy
    {
        NONE("none"),
        OPTIONAL("optional"),
        REQUIRED("required");

        @NonNull
        public final String mValue;

        LocationPolicy(@NonNull String value)
        {
            mValue = value;
        }
    }
}
