package cz.dorvezo.data.nrewrite;

import androidx.annotation.NonNull;

/**
 * An action of a number rewriting rule: a change of the number or of how the call is placed or taken.
 */
public class RuleAction extends RulePart
{
	/** The actions' names by type, as the rule editor numbers them. */
	private static final String[] NAMES = {
			null, "replace_with", "prepend", "append", "try_others", null, "override_dial_out_account", "record_call",
			"override_dial_action", "set_header", "reject_call", "forward_call", "answer_call_immediately",
			"override_location_policy", "show_custom_alert"
	};

	@NonNull
	@Override
	String[] getTypeNames()
	{
		// The index is the type. The null slots, 0 and 5, name no action, so reading never
		// produces those types.
		return NAMES;
	}
}
