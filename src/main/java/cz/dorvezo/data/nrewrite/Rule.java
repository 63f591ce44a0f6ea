/*
 * Parses a rule element's children into conditions and actions, and writes them back. Reading
 * keeps only parts whose type attribute matches a known name.
 */
package cz.dorvezo.data.nrewrite;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A number rewriting rule: when all its conditions hold, its actions apply.
 * XML: &lt;rule&gt;&lt;condition type="…" param="…"/&gt;…&lt;action type="…" param="…"/&gt;…&lt;/rule&gt;.
 */
public class Rule
{
	private static final String CONDITION = "condition", ACTION = "action";

	@NonNull private final List<RuleCondition> mConditions = new ArrayList<>();
	@NonNull private final List<RuleAction> mActions = new ArrayList<>();

	/**
	 * Returns the live list, not a copy, so edits through it change what write emits.
	 */
	@NonNull
	public List<RuleCondition> getConditions()
	{
		return mConditions;
	}

	@NonNull
	public List<RuleAction> getActions()
	{
		return mActions;
	}

	/**
	 * Children that are neither conditions nor actions are skipped. A part whose type names no
	 * known type is dropped, so reading and then writing can lose parts.
	 */
	void read(@NonNull Xml element)
	{
		for (Xml child : element.getChildren())
		{
			if (CONDITION.equals(child.getName()))
			{
				RuleCondition condition = new RuleCondition();
				if (condition.read(child))
					mConditions.add(condition);
			}
			else if (ACTION.equals(child.getName()))
			{
				RuleAction action = new RuleAction();
				if (action.read(child))
					mActions.add(action);
			}
		}
	}

	/**
	 * All conditions are written before all actions, whatever their order in the XML that was
	 * read.
	 */
	void write(@NonNull Xml element)
	{
		for (RuleCondition condition : mConditions)
			condition.write(element.addChild(CONDITION));
		for (RuleAction action : mActions)
			action.write(element.addChild(ACTION));
	}
}
