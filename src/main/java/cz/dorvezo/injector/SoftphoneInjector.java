/*
 * Supplies softphone defaults: the welcome wizard gets a softphone fragment-collection factory,
 * and each browser fragment gets a URL-loading callback that returns false for every URL.
 */
package cz.dorvezo.injector;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.wizard.SoftphoneWizardFragmentCollectionFactory;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class SoftphoneInjector extends Injector {
	@Override
	protected void injectWelcomeWizardActivity(WelcomeWizardActivity a) {
		a.mFragmentFactory = new SoftphoneWizardFragmentCollectionFactory();
	}

	@Override
	protected void injectFragment(Fragment fragment) {
		super.injectFragment(fragment);
		if (fragment instanceof BrowserFragment) {
			injectBrowserFragment((BrowserFragment) fragment);
		}

	}

	/**
	 * Protected so a subclass can replace the callback, as CloudphoneInjector does.
	 */
	protected void injectBrowserFragment(BrowserFragment fragment) {
		fragment.mUrlLoadingCallback = url -> false; // Use default implementation
	}


}
