package cz.dorvezo.wizard;

import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.Collection;

/**
 * Builds the steps of the welcome wizard, in their order; the injector gives the wizard the app's factory.
 */
public interface FragmentCollectionFactory
{
	/**
	 * The step order is the collection's iteration order.
	 */
	Collection<WizardFragment> buildFragmentCollection();
}
