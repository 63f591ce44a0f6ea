/*
 * Picks which call-integration check to run from the mode attribute, which is read once at
 * construction. "managed" selects the system-managed check and "selfManaged" the self-managed one;
 * any other mode runs the general integration check.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

public class CallIntegrationCondition extends Condition
{
	// -----------------------------------------------
	// Members
	// -----------------------------------------------

	private String mIntegrationType;

	public static final String SELF_MANAGED = "selfManaged";

	public static final String MANAGED = "managed";

	public static class Attributes extends Condition.Attributes
	{
		public static final String MODE = "mode";
	}

	// -----------------------------------------------
	// Constructors
	// -----------------------------------------------

	public CallIntegrationCondition(@Nullable Json.Dict attributes)
	{
		super(attributes);
		// With no attributes the mode is empty, which falls through to the general check in
		// evaluate.
		mIntegrationType =  attributes == null ? "" : Types.getString(attributes.get(Attributes.MODE), "");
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
		// String.equals is case-sensitive, so a mode such as "Managed" matches neither constant
		// and runs the general check.
		if (mIntegrationType.equals(MANAGED)) {
			return AndroidUtil.isSystemManagedCallIntegrationEnabled();
		} else if (mIntegrationType.equals(SELF_MANAGED)) {
			return AndroidUtil.isSelfManagedCallIntegrationEnabled();
		}
		return AndroidUtil.isCallIntegrationEnabled();
	}
}
