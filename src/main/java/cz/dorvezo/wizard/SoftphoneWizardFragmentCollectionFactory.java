/*
 * Builds the ordered list of wizard steps, and the list order is the order in which they are
 * shown. The EULA step is placed first only when newEulaFragmentInstance returns non-null. The
 * remaining steps are always added. The activity later drops any step whose shouldBeShown returns
 * false.
 */
package cz.dorvezo.wizard;

import cz.dorvezo.wizard.fragment.ContactsPermissionFragment;
import cz.dorvezo.wizard.fragment.EulaFragmentBase;
import cz.dorvezo.wizard.fragment.IgnoreBatteryOptimizationFragment;
import cz.dorvezo.wizard.fragment.LocationPermissionFragment;
import cz.dorvezo.wizard.fragment.MicrophonePermissionFragment;
import cz.dorvezo.wizard.fragment.OEMFragment;
import cz.dorvezo.wizard.fragment.PhonePermissionFragment;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SoftphoneWizardFragmentCollectionFactory implements FragmentCollectionFactory {
    @Override
    public Collection<WizardFragment> buildFragmentCollection() {
        List<WizardFragment> fragments = new ArrayList<>();

        EulaFragmentBase eulaFragment = newEulaFragmentInstance();
        // The null check lets a subclass leave out the EULA step by returning null.
        if (eulaFragment != null) {
            fragments.add(eulaFragment);
        }
        fragments.add(new MicrophonePermissionFragment());
        fragments.add(new PhonePermissionFragment());
        fragments.add(new ContactsPermissionFragment());
        fragments.add(new LocationPermissionFragment());
        fragments.add(new IgnoreBatteryOptimizationFragment());
        fragments.add(new OEMFragment());
        fragments.add(new FullScreenCallsFragment());
        fragments.add(new MigrationFragment());
        return fragments;
    }

    /**
     * Extension point: a subclass can return a different EULA fragment, or null to omit it.
     */
    protected EulaFragmentBase newEulaFragmentInstance() {
        return new EulaFragmentBase();
    }
}
