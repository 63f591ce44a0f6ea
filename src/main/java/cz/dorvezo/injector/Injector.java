/*
 * Assigns collaborator fields on app objects. inject sorts an object into activity, fragment,
 * theme, action or cloud-ID-consumer hooks, which do nothing here and are filled in by subclasses.
 * The concrete subclass is chosen from the application's manifest meta-data and cached in a static
 * reference by instance(). It falls back to this base class when the entry is missing or the named
 * class cannot be inflated.
 */
package cz.dorvezo.injector;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.CloudIdHelpers;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.util.concurrent.atomic.AtomicReference;

public class Injector {
	private static final String META_INJECTOR = "cz.dorvezo.injector";
	private static final Log LOG = new Log(Injector.class);
	private static final AtomicReference<Object> sInstanceCache = new AtomicReference<>();

	@CheckResult
	@NonNull
	private static Injector create() {
		// Example: a meta-data value of "CloudphoneInjector" becomes the class name
		// "cz.dorvezo.injector.CloudphoneInjector" below, so the value must be a simple class name
		// in this package.
		String injector = Application.instance().getMetaData().getString(META_INJECTOR);
		if (injector == null) {
			LOG.fail("No “%s” meta-data in manifest, using base injector class “%s”", META_INJECTOR, Injector.class.getSimpleName());
			return new Injector(); // Return default injector if no meta-data available
		}
		// Inflate injector by class name
		Injector result = (Injector) new Inflater<>().inflate(Injector.class.getPackage().getName() + '.' + injector);

		// Inflating injector failed, return basic injector as fallback
		if (result == null) {
			LOG.fail("Failed to inflate injector class “%s”, falling back to “%s”", injector, Injector.class.getSimpleName());
			return new Injector();
		}

		LOG.debug("Loaded injector: %s", injector);
		return result;
	}

	@CallSuper
	public void inject(Object o) {
		// Checks run in this order, so an object of several types, such as a Fragment that is also
		// a CloudIdConsumer, reaches only the first matching hook; objects of none of these types
		// are ignored.
		if (o instanceof Activity) {
			injectActivity((Activity) o);
		} else if (o instanceof Fragment) {
			injectFragment((Fragment) o);
		} else if (o instanceof Theme) {
			injectTheme((Theme) o);
		} else if (o instanceof Action) {
			injectAction((Action) o);
		} else if (o instanceof CloudIdHelpers.CloudIdConsumer) {
			injectCloudIdConsumer((CloudIdHelpers.CloudIdConsumer) o);
		}
	}

	public static Injector instance() {
		Object value = sInstanceCache.get();
		if (value == null) {
			// The second get inside the lock stops two threads that both saw null from each
			// creating and storing an injector.
			synchronized (sInstanceCache) {
				value = sInstanceCache.get();
				if (value == null) {
					value = create();
					sInstanceCache.set(value);
				}
			}
		}
		return value == sInstanceCache ? null : (Injector) value;
	}

	@CallSuper
	protected void injectActivity(cz.dorvezo.app.Activity a) {
		// Subclasses overriding injectActivity must call super for this wizard hook to fire.
		if (a instanceof WelcomeWizardActivity) {
			injectWelcomeWizardActivity((WelcomeWizardActivity) a);
		}
	}

	/**
	 * Empty hooks make the base injector a no-op; subclasses override only the ones they need.
	 */
	protected void injectWelcomeWizardActivity(WelcomeWizardActivity a) {

	}

	public void injectAction(Action action) {

	}

	protected void injectCloudIdConsumer(CloudIdHelpers.CloudIdConsumer cloudIdConsumer) {

	}

	@CallSuper
	protected void injectFragment(Fragment fragment) {

	}

	@CallSuper
	protected void injectTheme(Theme t) {

	}
}
