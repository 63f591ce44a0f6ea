package cz.dorvezo.data.nrewrite;

import androidx.annotation.NonNull;

/**
 * A condition of a number rewriting rule on the number (its prefix, length, …) or the network.
 */
public class RuleCondition extends RulePart
{
	/** By type: 1 starts with, 2 does not start with, 3 equals, 4-6 length equals/shorter/longer, 7 network, 10 numeric. */
	private static final String[] NAMES = {
			null, "start_with", "does_not_start_with", "equals", "length_equals", "shorter_than", "longer_than", "network_type",
			null, null, "is_numeric"
	};

	@NonNull
	@Override
	String[] getTypeNames()
	{
		// The index is the type. The null slots, 0, 8 and 9, name no condition, so reading never
		// produces them.
		return NAMES;
	}
}
