/*
 * True when AccountUtil reports that any account has video enabled. The condition reads no
 * attributes of its own, and since bind does nothing it is not re-evaluated on widget changes.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.AccountUtil;

public class VideoEnabledCondition extends Condition
{
	// -----------------------------------------------
	// Constructors
	// -----------------------------------------------

	public VideoEnabledCondition(@Nullable Json.Dict attributes)
	{
		super(attributes);
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.Constraint
	// -----------------------------------------------

	@Override
	public void bind(@NonNull Item item) {
		// Nothing to do here.
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.condition.Condition
	// -----------------------------------------------

	@Override
	protected boolean evaluate() {
		// Nothing is cached here; each evaluation asks AccountUtil again.
		return AccountUtil.isAnyAccountVideoEnabled();
	}
}
