/*
 * Keeps the number rewriting rules as one XML text in the widget's value, and rebuilds the list of
 * rule rows from that XML each time the value is loaded or changed. Adding or editing starts the
 * rule editor with the current XML and the direction, under a request code made from the
 * direction. The XML that the editor returns becomes the new value. Deleting parses the XML, drops
 * one rule and stores the rewritten XML. Nothing is drawn and no editor opens until createView has
 * set the activity and the row container.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.forms.activity.RewritingAddRuleActivity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Number rewriting rules, stored as their XML under the key: lists them, adds and edits them in
 * {@link RewritingAddRuleActivity} and deletes one by its context menu.
 */
public class RewritingWidget extends KeyedWidget
{
	private static final Log LOG = createLog(RewritingWidget.class);

	public static class Attributes extends KeyedWidget.Attributes
	{
		/** The rules' direction as the rule editor takes it: 1 for incoming numbers, 2 for outgoing ones. */
		public static final String REWRITING_TYPE = "rewritingType";
	}

	/** The conditions' and actions' labels by type, as the rule editor numbers them (0: no such type). */
	private static final int[] CONDITION_LABELS = {0, R.string.condition_starts_with, R.string.condition_does_not_start_with,
			R.string.condition_equals, R.string.condition_length_equals, R.string.condition_shorter_than, R.string.condition_longer_than,
			R.string.condition_network_type, 0, 0, R.string.condition_is_numeric};
	private static final int[] ACTION_LABELS = {0, R.string.action_replace_with, R.string.action_prepend, R.string.action_append,
			R.string.action_try_others, 0, R.string.action_override_dial_out_account_ask, R.string.action_record_call,
			R.string.override_dial_action, R.string.action_set_header, R.string.action_reject_call, R.string.action_forward_call,
			R.string.action_answer_call_immediately, R.string.action_override_location_policy, R.string.action_show_custom_alert};

	private final int mType;
	private final int mRequestCode;
	@Nullable private Activity mActivity;
	@Nullable private LinearLayout mRules;

	public RewritingWidget(@Nullable Json.Dict attributes)
	{
		super(LOG, attributes);
		// -1 when the attributes are missing or hold no number under the type key.
		mType = attributes == null ? -1 : Types.getInt(attributes.get(Attributes.REWRITING_TYPE), -1);
		if (mType == -1)
			LOG.error("Rewriting without type");
		// Gives each direction its own request code, so the widget can tell its own activity
		// results from others: 1 gives 0x4e01, 2 gives 0x4e02, and -1 gives 0x4eff because only
		// the low byte is kept.
		mRequestCode = 0x4e00 + (mType & 0xff);
	}

	@NonNull
	private String getRulesXml()
	{
		// With no value yet, this gives the empty text rather than null.
		return Types.toString(getValue(), "");
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		// The value may have changed under the rows, so they are redrawn after loading.
		showRules();
	}

	@Override
	protected void valueChanged(@NonNull Object newValue)
	{
		super.valueChanged(newValue);
		// Covers both edits and deletions, because deleteRule also goes through valueChanged.
		showRules();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		if (requestCode != mRequestCode)
			return false;
		// A cancelled editor, or one that returns no XML, leaves the value as it was. The request
		// still counts as handled.
		String xml = data == null ? null : data.getStringExtra("INTENT_EXTRA_REWRITING_DATA");
		if (resultCode == Activity.RESULT_OK && xml != null)
			valueChanged(xml);
		return true;
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		// Kept so that openEditor and showRules have a context; both do nothing while it is null.
		mActivity = activity;
		LinearLayout column = createTexts(activity);
		mRules = new LinearLayout(activity);
		mRules.setOrientation(LinearLayout.VERTICAL);
		column.addView(mRules);
		// Fills the rows now, since mRules exists only from this point on.
		showRules();

		Button add = new Button(activity);
		add.setText(R.string.add_rule);
		add.setEnabled(!mReadOnly);
		// -1 opens the editor on a new rule.
		add.setOnClickListener(view -> openEditor(-1));
		ViewUtil.applyFont(add);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(Units.dp(16), 0, Units.dp(16), Units.dp(8));
		column.addView(add, params);
		return column;
	}

	/** Opens the rule editor on the rule at the index, or on a new rule (-1). */
	private void openEditor(int rule)
	{
		if (mActivity == null)
			return;
		Intent intent = new Intent(mActivity, RewritingAddRuleActivity.class)
				.putExtra("INTENT_EXTRA_REWRITING_TYPE", mType)
				.putExtra("INTENT_EXTRA_REWRITING_DATA", getRulesXml());
		// Without the index the editor gets no rule to edit, which is how a new rule is asked for.
		if (rule >= 0)
			intent.putExtra("edit_rule", rule);
		mActivity.startActivityForResult(intent, mRequestCode);
	}

	private void deleteRule(int rule)
	{
		NRewriting rewriting = new NRewriting(getRulesXml());
		rewriting.removeRuleAt(rule);
		// The result flows through valueChanged, so the listeners hear of it and the list redraws.
		valueChanged(rewriting.getRulesXML().toString());
	}

	private void showRules()
	{
		if (mRules == null || mActivity == null)
			return;
		// Clears the old rows first, so redrawing never doubles them.
		mRules.removeAllViews();
		NRewriting rewriting = new NRewriting(getRulesXml());
		int padding = Units.dp(16);
		for (int i = 0; i < rewriting.getRuleCount(); i++)
		{
			// A final copy of the loop index is needed for the click and menu lambdas below.
			final int index = i;
			TextView row = (TextView) createDescriptionView(mActivity);
			row.setPadding(padding, padding / 2, padding, padding / 2);
			row.setText(describe(rewriting.getRuleAt(i)));
			// Rows of a read-only widget get neither the tap that edits nor the context menu that
			// deletes.
			if (!mReadOnly)
			{
				row.setOnClickListener(view -> openEditor(index));
				row.setOnCreateContextMenuListener((menu, view, info) ->
				{
					mActivity.getMenuInflater().inflate(R.menu.number_rewriting, menu);
					menu.findItem(R.id.menu_nrewrite_delete).setOnMenuItemClickListener(item ->
					{
						deleteRule(index);
						return true;
					});
				});
			}
			mRules.addView(row);
		}
		// An empty list shows a single "no rules" line instead of nothing.
		if (rewriting.getRuleCount() == 0)
		{
			TextView none = (TextView) createDescriptionView(mActivity);
			none.setText(R.string.no_rules);
			mRules.addView(none);
		}
	}

	/** The rule in a line: its conditions, an arrow, its actions. */
	@NonNull
	private static String describe(@NonNull Rule rule)
	{
		List<String> conditions = new ArrayList<>();
		for (RuleCondition condition : rule.getConditions())
			conditions.add(describe(CONDITION_LABELS, condition.getType(), condition.getParam()));
		List<String> actions = new ArrayList<>();
		for (RuleAction action : rule.getActions())
			actions.add(describe(ACTION_LABELS, action.getType(), action.getParam()));
		// For example, a rule with a starts-with condition "00" and a replace-with action "+"
		// reads as the starts-with label with 00, an arrow, then the replace-with label with +.
		// Several conditions or actions are joined with commas.
		return TextUtils.join(", ", conditions) + " → " + TextUtils.join(", ", actions);
	}

	@NonNull
	private static String describe(@NonNull int[] labels, int type, @NonNull String param)
	{
		// The type indexes the label array directly, so the arrays' order must match the editor's
		// type numbers.
		String text = AndroidUtil.getString(labels[type]);
		// An empty parameter leaves the label alone, without a trailing space.
		return param.isEmpty() ? text : text + " " + param;
	}
}
