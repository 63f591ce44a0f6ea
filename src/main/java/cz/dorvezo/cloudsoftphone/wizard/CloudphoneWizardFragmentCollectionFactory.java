package cz.dorvezo.cloudsoftphone.wizard;

import android.text.TextUtils;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.wizard.SoftphoneWizardFragmentCollectionFactory;
import cz.dorvezo.wizard.fragment.EulaFragmentBase;

/**
 * Wizard fragment factory with {@link CloudEulaFragment} instead of default EulaFragmentBase implementation.
 */
public class CloudphoneWizardFragmentCollectionFactory extends SoftphoneWizardFragmentCollectionFactory
{
	@Override
	protected EulaFragmentBase newEulaFragmentInstance()
	{
		// With no EULA URL, the EULA is marked agreed and registrations are refreshed before null
		// is returned instead of a fragment.
		if(TextUtils.isEmpty(GuiContext.instance().eulaUrl.get())){
			// we don't have eula or we don't use eula in this theme
			GuiContext.instance().eulaAgreed.set(true);
			Instance.Registration.updateAll();
			return null;
		}
		return new CloudEulaFragment();
	}
}
