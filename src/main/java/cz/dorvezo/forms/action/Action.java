package cz.dorvezo.forms.action;

import cz.dorvezo.injector.Injector;

/**
 * Something a form item does when the user picks it. The injector fills each action when it is made.
 */
public abstract class Action
{
	protected Action()
	{
		// Runs before the subclass's field initializers, which would overwrite any injected field
		// they also set.
		Injector.instance().inject(this);
	}

	public abstract void execute();
}
