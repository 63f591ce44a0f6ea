package cz.dorvezo.data.nrewrite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The number rewriting rules of incoming or outgoing numbers, in the order they apply, read from and written to
 * their XML: &lt;rewriting&gt;&lt;rule&gt;…&lt;/rule&gt;…&lt;/rewriting&gt;.
 */
public class NRewriting
{
	private static final Log LOG = new Log(NRewriting.class);
	private static final String ROOT = "rewriting", RULE = "rule";

	@NonNull private final List<Rule> mRules = new ArrayList<>();

	/** The rules that the XML holds; none if it is empty or not rules. */
	public NRewriting(@Nullable String xml)
	{
		// Null or empty XML gives no rules without a warning. Other unparsable or foreign XML is
		// logged and also gives no rules.
		Xml root = xml == null || xml.isEmpty() ? null : Xml.parse(xml);
		if (root == null || !ROOT.equals(root.getName()))
		{
			if (xml != null && !xml.isEmpty())
				LOG.warning("Not number rewriting rules: %s", xml);
			return;
		}
		for (Xml child : root.getChildren())
		{
			// Children other than <rule> are skipped.
			if (!RULE.equals(child.getName()))
				continue;
			Rule rule = new Rule();
			// The rule is kept even if reading dropped all its conditions and actions.
			rule.read(child);
			mRules.add(rule);
		}
	}

	public int getRuleCount()
	{
		return mRules.size();
	}

	@NonNull
	public Rule getRuleAt(int index)
	{
		return mRules.get(index);
	}

	public void addRule(@NonNull Rule rule)
	{
		mRules.add(rule);
	}

	public void removeRuleAt(int index)
	{
		mRules.remove(index);
	}

	/** The rules as XML. */
	@NonNull
	public Xml getRulesXML()
	{
		Xml root = Xml.create(ROOT);
		for (Rule rule : mRules)
			rule.write(root.addChild(RULE));
		return root;
	}
}
