/*
 * Specializes the softphone injector by assigning Cloudphone-specific collaborators to fields of
 * the objects it receives. The four dispatch overrides first call the parent's version, then test
 * the object's concrete type. Login, URL-command and theme objects each get a new
 * CloudphoneContextInterface, and reset and reprovision objects get their own context objects. The
 * wizard and browser hooks replace the parent's assignments outright. The EULA URL and cloud ID
 * are supplied as lambdas, so they read CloudphoneContext when called rather than at injection.
 */
package cz.dorvezo.injector;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.UrlCommandActivity;
import cz.dorvezo.cloudsoftphone.browser.UrlLoadingCallback;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.cloudsoftphone.reprovision.ReprovisionContext;
import cz.dorvezo.cloudsoftphone.reset.ResetContext;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment;
import cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentCollectionFactory;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.action.ReprovisionAction;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.theme.CloudphoneTheme;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.CloudIdHelpers;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class CloudphoneInjector extends SoftphoneInjector {
	@Override
	public void injectActivity(cz.dorvezo.app.Activity a) {
		// Running the parent first lets the base class route WelcomeWizardActivity to the override
		// of injectWelcomeWizardActivity below.
		super.injectActivity(a);

		// Only the first matching branch runs, so an activity that is both an InitialActivityBase
		// and a ResetActivity gets only its login field set.
		if (a instanceof InitialActivityBase) {
			injectLoginActivity((InitialActivityBase) a);
		} else if (a instanceof ResetActivity) {
			injectResetActivity((ResetActivity) a);
		} else if (a instanceof UrlCommandActivity) {
			injectUrlCommandActivity((UrlCommandActivity) a);
		}
	}

	@Override
	protected void injectFragment(Fragment fragment) {
		// The parent call lets SoftphoneInjector dispatch BrowserFragment, which then reaches the
		// injectBrowserFragment override here.
		super.injectFragment(fragment);

		if (fragment instanceof CloudEulaFragment) {
			injectCloudEulaFragment((CloudEulaFragment) fragment);
		}
	}

	@Override
	protected void injectTheme(Theme t) {
		super.injectTheme(t);

		if (t instanceof CloudphoneTheme) {
			injectCloudphoneTheme((CloudphoneTheme) t);
		}
	}

	@Override
	public void injectAction(Action action) {
		super.injectAction(action);

		if (action instanceof ReprovisionAction) {
			injectReprovisionAction((ReprovisionAction) action);
		}
	}

	private void injectCloudphoneTheme(CloudphoneTheme theme) {
		theme.mContextInterface = new CloudphoneContextInterface();
	}

	private void injectCloudEulaFragment(CloudEulaFragment fragment) {
		// The lambda reads the singleton's eulaUrl each time the callback runs and passes it
		// through replaceUrlParams, so a URL changed after injection is still picked up.
		fragment.mCallback = () -> CloudphoneContext.instance().replaceUrlParams(CloudphoneContext.instance().eulaUrl.get());
	}

	private void injectLoginActivity(InitialActivityBase a) {
		a.mLoginContext = new CloudphoneContextInterface();
	}

	@Override
	protected void injectWelcomeWizardActivity(WelcomeWizardActivity a) {
		a.mFragmentFactory = new CloudphoneWizardFragmentCollectionFactory();
	}

	private void injectResetActivity(ResetActivity a) {
		a.mResetContext = new ResetContext();
	}

	private void injectUrlCommandActivity(UrlCommandActivity a) {
		a.mContextInterface = new CloudphoneContextInterface();
		a.mAndroidUrlCommandProcessor = new CloudphoneAndroidUrlCommandProcessor();
	}

	@Override
	protected void injectBrowserFragment(BrowserFragment fragment) {
		// Replaces the softphone lambda, which returns false for every URL, with a new
		// UrlLoadingCallback instance.
		fragment.mUrlLoadingCallback = new UrlLoadingCallback(); // Use default CS implementation
	}

	private void injectReprovisionAction(ReprovisionAction reprovisionAction) {
		reprovisionAction.mReprovisioningContext = new ReprovisionContext();
	}

	@Override
	protected void injectCloudIdConsumer(CloudIdHelpers.CloudIdConsumer cloudIdConsumer) {
		// The provider lambda reads provCode from the singleton each time the consumer asks, not
		// once at injection.
		cloudIdConsumer.setProvider(() -> CloudphoneContext.instance().provCode.get());
	}
}
