/*
 * Lets the user build or edit one number-rewriting rule as two lists, conditions and actions, and
 * hands the whole rule set back to the caller as XML. onCreate reads the rewriting type and rule
 * set from the Intent, then picks a new Rule or the one at the edit index and builds one row per
 * entry. The add buttons first hide the choices already used in a reused dialog view, then
 * showAddRuleDialog binds each choice so a click appends an entry with a numeric type code to
 * mRule and adds its row. Each row is tagged by type, so deletion and saveRuleParams find it again
 * with findViewWithTag; this relies on at most one row per type. Text and spinner values live only
 * in the views until saveRuleParams copies them into mRule, which saveAndClose and
 * onSaveInstanceState call before serialising.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.Locale;

public class RewritingAddRuleActivity extends RewritingBase
{

	/**
	 * Logger for this class; here it only reports a missing rewriting type before the activity
	 * finishes.
	 */
	private static final Log LOG = new Log(RewritingAddRuleActivity.class);
	/**
	 * Short aliases for the View visibility constants. NO_PARAM, passed as the hint resource to
	 * bindRuleItemView, means the row has no visible text field.
	 */
	private static final int GONE = View.GONE, VISIBLE = View.VISIBLE, NO_PARAM = -1;
	/**
	 * The whole rule set parsed from the Intent. In edit mode mRule is one of its rules, so edits
	 * to mRule reach the result in place.
	 */
	private NRewriting mNRewriting;
	/**
	 * The rule being built. Its condition and action lists are the model, and each entry is
	 * expected to have exactly one row in the matching list view.
	 */
	private Rule mRule;
	/**
	 * Rows, placeholders and the dialog sub-views whose visibility the prepare methods toggle. The
	 * two dialog views are inflated once in onCreate and reused every time a dialog opens.
	 */
	private View mSeparatorView, mTextNoConditions, mTextNoActions, mConditionsDialogView, mActionsDialogView, mConditionsPrefix, mConditionPrefixDSW, mConditionsLength, mConditionNetworkType;
	private LinearLayout mListConditionsView, mListActionsView;
	private FloatingActionButton mButtonAddCondition, mButtonAddAction;
	/**
	 * mType comes from the Intent and decides which choices are offered. mSelectedToDeleteType
	 * holds the type code of the row last long-pressed, and -1 when none is marked.
	 */
	private int mType, mSelectedToDeleteType = -1;
	/**
	 * Tell which list the long-pressed row belongs to. The long-click handlers set exactly one of
	 * the two, and onContextItemSelected clears both after acting. mModeEdit is true when the
	 * Intent named a rule index.
	 */
	private boolean mConditionIsSelectedToDeleted = false, mActionIsSelectedToDeleted = false, mModeEdit = false;
	/**
	 * Codes passed to showAddRuleDialog to choose between the conditions dialog and the actions
	 * dialog.
	 */
	private static final int DIALOG_SHOW_CONDITIONS = 1001, DIALOG_SHOW_ACTIONS = 1002;

    /**
     * Order matters. The override-dial-action spinner lists these labels in this order, and
     * saveRuleParams maps the selected position back into this array to store that action's id.
     */
    private static final DialAction[] DIAL_ACTIONS = {
            DialAction.AUTO_CALL,
            DialAction.VOICE_CALL,
            DialAction.VIDEO_CALL,
            DialAction.GSM_CALL,
            DialAction.WEB_CALLBACK,
            DialAction.CALL_THROUGH,
            DialAction.TEXT,
            DialAction.SHOW_OPTIONS,
            DialAction.OFF
    };

    /**
     * Values stored as the override-location-policy param. Entry i here must match label i of
     * ACTION_LOCATION_POLICY, because the spinner position is the only link between the two.
     */
    private static final String[] LOCATION_POLICY_VALUES = {
            "none",
            "optional",
            "optionalWithWait",
            "required"
    };

    /**
     * Display labels for the location-policy spinner, loaded once when the class is initialised.
     */
    private static final String[] ACTION_LOCATION_POLICY = AndroidUtil.getStringArray(R.array.actions_location_policy);

    /**
     * REWRITING_NODE is the empty root used to serialise a single rule into saved state. Each TAG
     * constant marks the row of one type so it can be found again with findViewWithTag.
     */
    private static final String REWRITING_NODE = "<rewriting/>",
            TAG_START_WITH = "start_with", TAG_PREPEND = "prepend", TAG_APPEND = "append", TAG_REPLACE_WITH = "replace_with",
            TAG_SHORTER_THAN = "shorter_than", TAG_LONGER_THAN = "longer_than", TAG_IS_NUMERIC = "is_numeric", TAG_LENGTH_EQUALS = "length_equals",
            TAG_DOES_NOT_START_WITH = "does_not_start_with",
            TAG_TRY_OTHERS = "try_others", TAG_EQUALS = "equals", TAG_NETWORK_TYPE = "network_type", TAG_RECORD_CALL = "record_call", TAG_OVERRIDE_DIAL_OUT_ACCOUNT = "override_dial_out_account",
            TAG_SET_HEADER = "set_header", TAG_OVERRIDE_DIAL_ACTION = "override_dial_action", TAG_FORWARD_CALL = "forward_call", TAG_REJECT_CALL = "reject_call",
            TAG_ANSWER_CALL_IMMEDIATELY = "answer_call_immediately", TAG_OVERRIDE_LOCATION_POLICY = "override_location_policy",
            TAG_SHOW_CUSTOM_ALERT = "show_custom_alert";

	/**
	 * Network-type labels. A stored network-type param is matched against these ignoring case,
	 * because saveRuleParams stores the selected label in lower case.
	 */
	private String [] mNetworkTypes = AndroidUtil.getStringArray(R.array.condition_network_types);
	/**
	 * Finishes at once when no rewriting type was given; otherwise it prepares views and
	 * listeners, then chooses the rule. After a restart the bundle holds a one-rule XML set. In
	 * edit mode its conditions and actions are copied into the rule inside mNRewriting, which is
	 * re-parsed from the Intent, so the result keeps the edit at its original index. In add mode
	 * the restored rule is used as it is.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get all required data from Intent and check it out
		mType = getIntent().getIntExtra("INTENT_EXTRA_REWRITING_TYPE", -1);
		// -1 is the default getIntExtra returns when the extra is missing.
		if (mType == -1)
		{
			LOG.fail("Rewriting type not specified, finishing...");
			finish();
			// The return is needed after finish() so none of the view setup below runs on an
			// activity that is closing.
			return;
		}

		// Prepare Views which are necessary for show/hide dialogs for conditions/actions
		mButtonAddCondition = findViewById(R.id.add_conditions);
		mButtonAddAction = findViewById(R.id.add_actions);
		ViewCompat.setElevation(mButtonAddCondition, 0f);
		ViewCompat.setElevation(mButtonAddAction, 0f);
		mTextNoConditions = findViewById(R.id.no_conditions);
		mTextNoActions = findViewById(R.id.no_actions);
		mListConditionsView = findViewById(R.id.list_conditions);
		mListActionsView = findViewById(R.id.list_actions);
        mSeparatorView = findViewById(R.id.separator);
		mSeparatorView.setBackgroundColor(0xFFA0A0A0);
		// Inflated with no parent so they can be attached to each new AlertDialog;
		// removeFromParent detaches them from the previous dialog first.
		mConditionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_conditions_dialog, null);
		mActionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_actions_dialog, null);
		mConditionsPrefix = mConditionsDialogView.findViewById(R.id.condition_prefix);
		mConditionPrefixDSW = mConditionsDialogView.findViewById(R.id.doesnt_start_with_condition);
		mConditionsLength = mConditionsDialogView.findViewById(R.id.condition_length);
        mConditionNetworkType = mConditionsDialogView.findViewById(R.id.network_type);
        // Type 1 gets forward, reject and answer-immediately actions and loses the network
        // condition, the override choice and location policy; every other type gets the reverse.
        mConditionsDialogView.findViewById(R.id.condition_network).setVisibility(mType != 1 ? VISIBLE : GONE);
        mActionsDialogView.findViewById(R.id.action_override).setVisibility(mType != 1 ? VISIBLE : GONE);
        mActionsDialogView.findViewById(R.id.action_forward_call).setVisibility(mType == 1 ? VISIBLE : GONE);
        mActionsDialogView.findViewById(R.id.action_reject_call).setVisibility(mType == 1 ? VISIBLE : GONE);
        mActionsDialogView.findViewById(R.id.action_answer_call_immediately).setVisibility(mType == 1 ? VISIBLE : GONE);
        mActionsDialogView.findViewById(R.id.action_override_location_policy).setVisibility(mType != 1 ? VISIBLE : GONE);

		// Set onCLickListeners for add buttons
		mButtonAddCondition.setOnClickListener(view -> {
			prepareShowConditionsDialog();
			showAddRuleDialog(DIALOG_SHOW_CONDITIONS);
        });

        mButtonAddAction.setOnClickListener(view -> {
			prepareShowActionDialog();
			showAddRuleDialog(DIALOG_SHOW_ACTIONS);
        });

		// Start processing data
		mNRewriting = new NRewriting(getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));
		int ruleNumber = getIntent().getIntExtra("edit_rule", -1);
		// Any index other than -1 means an existing rule is being edited.
		mModeEdit = ruleNumber != -1;
		if (savedInstanceState != null)
		{
			// onSaveInstanceState stored the rule as the only rule of its own set, so it is always
			// at index 0.
			Rule restoredRule = new NRewriting(savedInstanceState.getString("INTENT_EXTRA_REWRITING_DATA")).getRuleAt(0);
			if (mModeEdit)
			{
				mRule = mNRewriting.getRuleAt(ruleNumber);
				// Clearing and refilling keeps the same Rule object that mNRewriting holds,
				// instead of replacing it with the restored copy.
				mRule.getConditions().clear();
				mRule.getConditions().addAll(restoredRule.getConditions());
				mRule.getActions().clear();
				mRule.getActions().addAll(restoredRule.getActions());
			} else
			{
				mRule = restoredRule;
			}
			bindExistedRule();
		} else if (!mModeEdit)
		{
			// A new rule starts empty, so no rows are built and the placeholders stay visible.
			mRule = new Rule();
		} else
		{
			mRule = mNRewriting.getRuleAt(ruleNumber);
			bindExistedRule();
		}
	}

	/**
	 * Builds one row per existing condition, then one per action, in list order. Each call also
	 * refreshes placeholders, backgrounds and add-button visibility.
	 */
	private void bindExistedRule()
	{
		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			addConditionView(ruleCondition);
		}
		for (RuleAction ruleAction : mRule.getActions())
		{
			addActionView(ruleAction);
		}
	}

	/**
	 * Builds a fresh AlertDialog around one of the reused dialog views and binds every choice
	 * button to that dialog. Conditions use type codes 1 to 7 and 10; actions use 1 to 4 and 6 to
	 * 14. Any other param shows nothing.
	 */
	public void showAddRuleDialog(int param)
	{
		// initialize TextView
		TextView titleView = Util.createDialogTitle(this, "");
		// initialize Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(titleView);
		AlertDialog dialog;

		switch (param)
		{
		case DIALOG_SHOW_CONDITIONS:
			titleView.setText(R.string.condition_type);
			// The view may still be attached to the previous dialog; setView needs it detached.
			removeFromParent(mConditionsDialogView);
			builder.setView(mConditionsDialogView);
			dialog = builder.create();
            // The last argument is the condition type code the new entry gets. That code, not the
            // button id, decides how the row is built, saved and removed.
            processButtonDialog(dialog, mConditionsDialogView, R.id.start_with,
                    false, 1);
			processButtonDialog(dialog, mConditionsDialogView, R.id.does_not_start_with,
                    false, 2);
            processButtonDialog(dialog, mConditionsDialogView, R.id.equals,
                    false, 3);
            processButtonDialog(dialog, mConditionsDialogView, R.id.length_equals,
                    false, 4);
            processButtonDialog(dialog, mConditionsDialogView, R.id.shorter_than,
                    false, 5);
            processButtonDialog(dialog, mConditionsDialogView, R.id.longer_than,
                    false, 6);
            processButtonDialog(dialog, mConditionsDialogView, R.id.is_numeric,
                    false, 10);
			// The network-type button is bound only for types other than 1; for type 1 its
			// container is hidden in onCreate.
			if (mType != 1)
			{
				processButtonDialog(dialog, mConditionsDialogView, R.id.network_type,
						false, 7);
			}
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
            // The width is applied after show(). For example, a screen 1080 px wide gives a dialog
            // 864 px wide.
            setDialogWidth(dialog);
			break;
		case DIALOG_SHOW_ACTIONS:
			removeFromParent(mActionsDialogView);
			titleView.setText(R.string.action_type);
			builder.setView(mActionsDialogView);
			dialog = builder.create();
            // true marks these as actions. No button here uses action code 5.
            processButtonDialog(dialog, mActionsDialogView, R.id.replace_with,
                    true, 1);
            processButtonDialog(dialog, mActionsDialogView, R.id.prepend,
                    true, 2);
            processButtonDialog(dialog, mActionsDialogView, R.id.append,
                    true, 3);
            processButtonDialog(dialog, mActionsDialogView, R.id.try_others,
                    true, 4);
            processButtonDialog(dialog, mActionsDialogView, R.id.record_calls,
                    true, 7);
            processButtonDialog(dialog, mActionsDialogView, R.id.override_dial_out_account,
                    true, 6);
            processButtonDialog(dialog, mActionsDialogView, R.id.set_header_action,
                    true, 9);
            processButtonDialog(dialog, mActionsDialogView, R.id.forward_call_action,
                    true, 11);
            processButtonDialog(dialog, mActionsDialogView, R.id.reject_call_action,
                    true, 10);
            processButtonDialog(dialog, mActionsDialogView, R.id.answer_call_immediately_action,
                    true, 12);
            processButtonDialog(dialog, mActionsDialogView, R.id.override_location_policy,
                    true, 13);
            processButtonDialog(dialog, mActionsDialogView, R.id.show_custom_alert,
                    true, 14);
			// Override dial action is bound only for types other than 1, matching the container
			// hidden in onCreate.
			if (mType != 1)
			{
				processButtonDialog(dialog, mActionsDialogView, R.id.override_dial_action,
						true, 8);
			}

            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
            setDialogWidth(dialog);
			break;
		default:
			break;
		}
	}

    /**
     * Rebinds a choice button each time a dialog opens, replacing its previous listener so the
     * click dismisses the current dialog rather than an old one. The view parameter shadows the
     * field of the same name; when actionType is false it is the conditions view. On click the new
     * entry is appended to mRule before its row is built, so the add-button checks inside
     * addActionView and addConditionView already count it.
     */
    private void processButtonDialog(AlertDialog dialog,
                                     View mActionsDialogView,
                                     int item,
                                     boolean actionType,
                                     int type)
    {
        Button button = mActionsDialogView.findViewById(item);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        button.setOnClickListener(paramView ->
		{
			dialog.dismiss();
			if (actionType)
			{
				RuleAction action = new RuleAction();
				action.setType(type);
				mRule.getActions().add(action);
				addActionView(action);
			} else
			{
				RuleCondition condition = new RuleCondition();
				condition.setType(type);
				mRule.getConditions().add(condition);
				addConditionView(condition);
			}
		});
    }

	/**
	 * Inflates a row for one action, tags it with its type's tag and binds its label, param and
	 * hint. Types 6, 8 and 13 use a switch or spinner instead of, or beside, the text field. The
	 * row is then registered for the context menu and appended to the actions list, and the
	 * placeholder and add-button state are refreshed. A type not listed in the switch still gets a
	 * row, with no tag.
	 */
	protected void addActionView(final RuleAction action)
	{
        View viewItem = getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
        viewItem.setSaveFromParentEnabled(false); // the rows share ids; the rule itself is restored
		switch (action.getType())
        {
        case 1:
			viewItem.setTag(TAG_REPLACE_WITH);
			bindRuleItemView(viewItem, R.string.action_replace_with, action.getParam(), R.string.prefix);
			break;
		case 2:
			viewItem.setTag(TAG_PREPEND);
			bindRuleItemView(viewItem, R.string.action_prepend, action.getParam(), R.string.prefix);
			break;
		case 3:
			viewItem.setTag(TAG_APPEND);
			bindRuleItemView(viewItem, R.string.action_append, action.getParam(), R.string.suffix);
			break;
		case 4:
			viewItem.setTag(TAG_TRY_OTHERS);
			bindRuleItemView(viewItem, R.string.action_try_others, action.getParam(), NO_PARAM);
			break;
        case 6:
        {
            viewItem.setTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
            SwitchCompat switchView = viewItem.findViewById(R.id.switch_dial_out_account);
            switchView.setVisibility(VISIBLE);
            // The param is read as a boolean, false by default; saveRuleParams writes it back as
            // "1" or "0".
            switchView.setChecked(Types.toBool(action.getParam(), false));
            // NO_PARAM hides the text field, leaving only the switch as input.
            bindRuleItemView(viewItem, R.string.action_override_dial_out_account_ask, action.getParam(), NO_PARAM);
            break;
        }
        case 7:
            viewItem.setTag(TAG_RECORD_CALL);
			bindRuleItemView(viewItem, R.string.action_record_call, action.getParam(), NO_PARAM);
            break;
        case 9:
		    viewItem.setTag(TAG_SET_HEADER);
			bindRuleItemView(viewItem, R.string.action_set_header, action.getParam(), R.string.set_header_hint);
			break;
        case 10:
            viewItem.setTag(TAG_REJECT_CALL);
			bindRuleItemView(viewItem, R.string.action_reject_call, action.getParam(), NO_PARAM);
			break;
        case 11:
            viewItem.setTag(TAG_FORWARD_CALL);
			bindRuleItemView(viewItem, R.string.action_forward_call, action.getParam(), R.string.forward_to);
			break;
        case 12:
            viewItem.setTag(TAG_ANSWER_CALL_IMMEDIATELY);
			bindRuleItemView(viewItem, R.string.action_answer_call_immediately, action.getParam(), NO_PARAM);
			break;
        case 13:
        {
            viewItem.setTag(TAG_OVERRIDE_LOCATION_POLICY);
            ((TextView)viewItem.findViewById(R.id.type)).setText(R.string.action_override_location_policy);
            // The text field is hidden; the spinner holds the value instead.
            viewItem.findViewById(R.id.param).setVisibility(GONE);
            Spinner spinner = viewItem.findViewById(R.id.spinner);
            spinner.setVisibility(VISIBLE);
            // Adapter over the location-policy labels whose getView and getDropDownView apply the
            // app's default font to each shown item and each drop-down row.
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ACTION_LOCATION_POLICY)
                    {

                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                        {
                            TextView item = (TextView)super.getView(position, convertView, parent);
                            item.setTypeface(Application.instance().getDefaultFont());
                            return item;
                        }

                        @NonNull
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                        {
                            TextView item = (TextView)super.getDropDownView(position, convertView, parent);
                            item.setTypeface(Application.instance().getDefaultFont());
                            return item;
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Position 0 is the fallback when the stored param matches no value, which includes a
            // new, empty action.
            spinner.setSelection(0);
            // set the current value
            String param = action.getParam();
            // The stored value is found by exact match; for example "optionalWithWait" selects
            // position 2.
            for (int i=0; i<LOCATION_POLICY_VALUES.length; ++i) {
                if (LOCATION_POLICY_VALUES[i].equals(param)) {
                    spinner.setSelection(i);
                    break;
                }
            }
            break;
        }
        case 14:
            viewItem.setTag(TAG_SHOW_CUSTOM_ALERT);
            bindRuleItemView(viewItem, R.string.action_show_custom_alert, action.getParam(), R.string.alert_message);
            break;
        case 8:
		{
			viewItem.setTag(TAG_OVERRIDE_DIAL_ACTION);
            ((TextView)viewItem.findViewById(R.id.type)).setText(R.string.override_dial_action);
			viewItem.findViewById(R.id.param).setVisibility(GONE);
			Spinner spinner = viewItem.findViewById(R.id.spinner);
			spinner.setVisibility(VISIBLE);
			// Labels come from DialAction.getLabel in DIAL_ACTIONS order, so spinner position i
			// always stands for DIAL_ACTIONS[i].
			ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                            Types.convert(DIAL_ACTIONS, new String[DIAL_ACTIONS.length],
                            DialAction::getLabel))
                    {

                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                        {
                            TextView item = (TextView)super.getView(position, convertView, parent);
                            item.setTypeface(Application.instance().getDefaultFont());
                            return item;
                        }

                        @NonNull
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                        {
                            TextView item = (TextView)super.getDropDownView(position, convertView, parent);
                            item.setTypeface(Application.instance().getDefaultFont());
                            return item;
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
			spinner.setSelection(0);
			// set the current value
			String param = action.getParam();
			// DialAction.is decides the match against the stored param. With no match the spinner
			// stays at position 0, AUTO_CALL.
			for (int i=0; i<DIAL_ACTIONS.length; ++i) {
				if (DIAL_ACTIONS[i].is(param)) {
					spinner.setSelection(i);
					break;
				}
			}
			break;
		}
		default:
			break;
		}
        if (viewItem != null)
        {
            viewItem.setOnCreateContextMenuListener(this);
            // Returning false leaves the long click unconsumed, so the context menu registered
            // above still opens. The handler only records which row was pressed.
            viewItem.setOnLongClickListener(paramView ->
			{
				mSelectedToDeleteType = action.getType();
				mActionIsSelectedToDeleted = true;
				mConditionIsSelectedToDeleted = false;
				return false;
            });
            // The text field gets the same handler, so a long press on it also marks this action
            // for deletion.
            viewItem.findViewById(R.id.param).setOnLongClickListener(paramView ->
			{
				mSelectedToDeleteType = action.getType();
				mActionIsSelectedToDeleted = true;
				mConditionIsSelectedToDeleted = false;
				return false;
			});
            // Each row fills the list width at ROW_HEIGHT. Backgrounds are redrawn because the row
            // that used to be last no longer is.
            mListActionsView.addView(viewItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            fillActionsBackground();
		}
		// The placeholder is only hidden here; removeActionView shows it again when the model list
		// becomes empty.
		if (mRule.getActions().size() > 0)
		{
			mTextNoActions.setVisibility(View.GONE);
		}
		checkDisableAddActionButton();
	}

	/**
	 * Inflates a row for one condition, tags it with its type's tag and binds label, param and
	 * hint; the network-type row (7) uses a spinner instead of the text field. The row is
	 * registered for the context menu, appended to the conditions list, and the backgrounds,
	 * placeholder and add-button state are refreshed.
	 */
	protected void addConditionView(final RuleCondition condition)
	{
        View viewItem = getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
        viewItem.setSaveFromParentEnabled(false); // the rows share ids; the rule itself is restored
        switch (condition.getType())
        {
        case 1:
            viewItem.setTag(TAG_START_WITH);
            bindRuleItemView(viewItem, R.string.condition_starts_with, condition.getParam(), R.string.prefix);
            break;
        case 2:
        	viewItem.setTag(TAG_DOES_NOT_START_WITH);
        	bindRuleItemView(viewItem, R.string.condition_does_not_start_with, condition.getParam(), R.string.prefix);
        	break;
	    case 3:
	    	viewItem.setTag(TAG_EQUALS);
            bindRuleItemView(viewItem, R.string.condition_equals, condition.getParam(), R.string.number_equal);
            break;
        case 4:
            viewItem.setTag(TAG_LENGTH_EQUALS);
            bindRuleItemView(viewItem, R.string.condition_length_equals, condition.getParam(), R.string.length);
            break;
        case 5:
            viewItem.setTag(TAG_SHORTER_THAN);
            bindRuleItemView(viewItem, R.string.condition_shorter_than, condition.getParam(), R.string.length);
            break;
        case 6:
            viewItem.setTag(TAG_LONGER_THAN);
            bindRuleItemView(viewItem, R.string.condition_longer_than, condition.getParam(), R.string.length);
            break;
            // Is-numeric takes no value, so NO_PARAM hides the text field.
            case 10:
                viewItem.setTag(TAG_IS_NUMERIC);
                bindRuleItemView(viewItem, R.string.condition_is_numeric, condition.getParam(), NO_PARAM);
                break;
        case 7:
		{
			viewItem.setTag(TAG_NETWORK_TYPE);
            ((TextView)viewItem.findViewById(R.id.type)).setText(R.string.condition_network_type);
			viewItem.findViewById(R.id.param).setVisibility(GONE);
			Spinner spinner = viewItem.findViewById(R.id.spinner);
			spinner.setVisibility(VISIBLE);
			// Loaded from the same array resource as mNetworkTypes, so spinner position i matches
			// mNetworkTypes[i].
			String[] networkTypesName = AndroidUtil.getStringArray(R.array.condition_network_types);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, networkTypesName)
                    {

                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                        {
                            TextView item = (TextView)super.getView(position, convertView, parent);
                            item.setTypeface(Application.instance().getDefaultFont());
                            return item;
                        }

                        @NonNull
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                        {
                            TextView item = (TextView)super.getDropDownView(position, convertView, parent);
                            item.setTypeface(Application.instance().getDefaultFont());
                            return item;
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
			spinner.setSelection(0);
			// set the current value
			String param = condition.getParam();
			for (int i=0; i<mNetworkTypes.length; ++i) {
				// Matched ignoring case because saveRuleParams stores the label lower-cased; a
				// stored lower-case label still selects its original entry.
				if (mNetworkTypes[i].equalsIgnoreCase(param)) {
					spinner.setSelection(i);
					break;
				}
			}
			break;
			}
		default:
			break;
		}
        if (viewItem != null)
        {
            viewItem.setOnCreateContextMenuListener(this);
            viewItem.findViewById(R.id.param).setOnLongClickListener(paramView ->
			{
				mSelectedToDeleteType = condition.getType();
				mConditionIsSelectedToDeleted = true;
				mActionIsSelectedToDeleted = false;
				return false;
			});
            viewItem.setOnLongClickListener(paramView ->
			{
				mSelectedToDeleteType = condition.getType();
				mConditionIsSelectedToDeleted = true;
				mActionIsSelectedToDeleted = false;
				return false;
			});
            mListConditionsView.addView(viewItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
		}
		// Backgrounds are recomputed for all rows because adding a row changes which row is last.
		fillConditionsBackground();
		if (mRule.getConditions().size() > 0)
		{
			mTextNoConditions.setVisibility(View.GONE);
		}
		checkDisableAddConditionButton();
	}

	/**
	 * Sets the row's label and either hides its text field (NO_PARAM) or prepares it with a hint
	 * or the current value. Text size is in raw pixels from TEXT_SMALL_SIZE.
	 */
	private void bindRuleItemView(View itemView, int type_resource, String param, int hint_resource)
	{
		((TextView)itemView.findViewById(R.id.type)).setText(type_resource);
        EditText paramText = (EditText)itemView.findViewById(R.id.param);
        paramText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        if (hint_resource == NO_PARAM)
        {
            paramText.setVisibility(GONE);
        } else
        {
            // These types take free text; other types keep the input type the row layout defines.
            if (type_resource == R.string.override_dial_action || type_resource == R.string.action_set_header
                    || type_resource == R.string.action_show_custom_alert)
			{
                paramText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
            if (type_resource == R.string.action_show_custom_alert)
            {
                // Weight 1 lets the alert-message field take the rest of its row's width; the cast
                // assumes the field's parent is a LinearLayout.
                LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) paramText.getLayoutParams());
                layoutParams.weight = 1f;
                paramText.setLayoutParams(layoutParams);
            }
			// An empty param shows the hint and takes focus, so a just-added row is ready for
			// typing.
			if (TextUtils.isEmpty(param))
			{
				paramText.setHint(hint_resource);
				paramText.requestFocus();
			} else
			{
				paramText.setText(param);
			}
		}
	}

	/**
	 * Gives the visible condition rows a rounded group look. A single visible row gets rounded_bg;
	 * with more, the first gets top_rounded_bg, the last bottom_rounded_bg and those between
	 * no_rounded_bg. For example, with three visible rows: 0 top, 1 none, 2 bottom.
	 */
	private void fillConditionsBackground()
	{
        int childCount = mListConditionsView.getChildCount();
        int firstVisibleChild = -1;
		int lastVisibleChild = -1;
		for (int i=0; i<childCount; i++)
		{
            View child = mListConditionsView.getChildAt(i);
            // Padding is applied to hidden rows as well; only visible rows count for the rounded
            // ends.
            child.setPadding(10, 3, 10, 3);
			if (child.getVisibility() == View.VISIBLE)
			{
				// The first visible row is skipped here and styled after the loop, once it is
				// known whether it is also the last.
				if (firstVisibleChild == -1)
				{
					firstVisibleChild = i;
				} else
				{
                    child.setBackgroundResource(R.drawable.no_rounded_bg);
					lastVisibleChild = i;
				}
			}
		}
		// With no visible rows nothing is restyled.
		if (firstVisibleChild != -1)
		{
			if (lastVisibleChild == -1)
			{
				mListConditionsView.getChildAt(firstVisibleChild).setBackgroundResource(R.drawable.rounded_bg);
            } else
			{
				mListConditionsView.getChildAt(firstVisibleChild).setBackgroundResource(R.drawable.top_rounded_bg);
				mListConditionsView.getChildAt(lastVisibleChild).setBackgroundResource(R.drawable.bottom_rounded_bg);
			}
		}
	}

	/**
	 * Hides the add-condition button when no more useful conditions are left to add, judged only
	 * from the types already in the rule.
	 */
	private void checkDisableAddConditionButton()
	{
        // Starts true and turns false once a start-with, does-not-start-with or equals condition
        // exists.
        boolean equals = true;
        boolean lengthEquals = false;
		boolean shorterThan = false;
		boolean longerThan = false;
		int type;
		for (RuleCondition condition : mRule.getConditions())
		{
			type = condition.getType();
			switch (type)
			{
			case 3:
            case 1:
            case 2:
				equals = false;
				break;
			case 4:
				lengthEquals = true;
				break;
			case 5:
				shorterThan = true;
				break;
			case 6:
				longerThan = true;
				break;
			}
		}
        // && binds tighter than ||. The button hides only when a prefix or equals condition exists
        // and either length-equals exists or both shorter-than and longer-than do. For example,
        // start-with plus shorter-than leaves the button shown; adding longer-than hides it.
        if (!equals && (lengthEquals || shorterThan && longerThan))
		{
            mButtonAddCondition.hide();
        } else
		{
            mButtonAddCondition.show();
		}
	}

	/**
	 * Same rounding as fillConditionsBackground, applied to the actions list: one visible row
	 * fully rounded, otherwise rounded top and bottom ends with plain rows between.
	 */
	private void fillActionsBackground()
	{
        int childCount = mListActionsView.getChildCount();

        int firstVisibleChild = -1;
		int lastVisibleChild = -1;
		for (int i=0; i<childCount; i++)
		{
            View child = mListActionsView.getChildAt(i);
            child.setPadding(10, 3, 10, 3);
			if (child.getVisibility() == View.VISIBLE)
			{
				if (firstVisibleChild == -1)
				{
					firstVisibleChild = i;
				} else
				{
                    child.setBackgroundResource(R.drawable.no_rounded_bg);
					lastVisibleChild = i;
				}
			}
		}
		if (firstVisibleChild != -1)
		{
			if (lastVisibleChild == -1)
			{
				mListActionsView.getChildAt(firstVisibleChild).setBackgroundResource(R.drawable.rounded_bg);
            } else
			{
				mListActionsView.getChildAt(firstVisibleChild).setBackgroundResource(R.drawable.top_rounded_bg);
				mListActionsView.getChildAt(lastVisibleChild).setBackgroundResource(R.drawable.bottom_rounded_bg);
			}
		}
	}

	/**
	 * Hides the add-action button only when the actions it tracks are all present, judged only
	 * from the rule's current entries.
	 */
	private void checkDisableAddActionButton()
	{
        boolean replaceWith = false;
        boolean prepend = false;
        boolean append = false;
        boolean tryOthers = false;
        boolean startWith = false;
        boolean accountOverride = false;
		boolean overrideDialAction = false;
		for (RuleAction ruleAction : mRule.getActions())
		{
			switch (ruleAction.getType())
			{
            case 1:
				replaceWith = true;
				break;
			case 2:
				prepend = true;
				break;
			case 3:
				append = true;
				break;
			case 4:
				tryOthers = true;
				break;
            case 6:
				accountOverride = true;
				break;
			case 8:
				overrideDialAction = true;
				break;
			default:
				break;
			}
		}

		// Check if any prefix or equals condition exists
		for (RuleCondition condition : mRule.getConditions())
        {
            switch (condition.getType())
			{
            case 3:
            case 1:
            case 2:
				startWith = true;
				break;
			default:
				break;
			}
		}

        // Shown while any of prepend, append, try-others, account override or override dial action
        // is missing, or while a prefix or equals condition lacks replace-with. For example, a
        // rule holding all five and no prefix condition hides the button. No other action type is
        // consulted.
        if ((startWith && !replaceWith) || !prepend || !append || !tryOthers || !accountOverride || !overrideDialAction)
        {
			mButtonAddAction.show();
        } else
		{
			mButtonAddAction.hide();
		}
	}

	/**
	 * Hides the choices in the reused conditions dialog that the rule already uses or that exclude
	 * an existing one. It must run before showAddRuleDialog because the dialog shows the view as
	 * left here.
	 */
	public void prepareShowConditionsDialog()
	{
		boolean startWith = true, LengthCheck = false, shorterThan = false, longerThan = false, networkType = false, isNumeric = false;
		for (RuleCondition condition : mRule.getConditions())
		{
			switch (condition.getType())
			{
            case 1:
            case 2:
			case 3:
				startWith = false;
				break;
			case 4:
				LengthCheck = true;
				break;
			case 5:
				shorterThan = true;
				break;
			case 6:
				longerThan = true;
				break;
			case 7:
				networkType = true;
				break;
            case 10:
                isNumeric = true;
                break;
			default:
				break;
			}
		}

		// StartWith Condition
		if (startWith)
		{
			// The three prefix-style conditions exclude each other: once any one exists, both
			// prefix groups are hidden.
			mConditionsPrefix.setVisibility(View.VISIBLE);
			mConditionPrefixDSW.setVisibility(View.VISIBLE);
		} else
		{
			mConditionsPrefix.setVisibility(View.GONE);
			mConditionPrefixDSW.setVisibility(View.GONE);
		}

		// Length Condition
		if (LengthCheck)
		{
			// An existing length-equals hides the whole length group.
			mConditionsLength.setVisibility(View.GONE);
		} else
		{
			mConditionsLength.setVisibility(View.VISIBLE);
		}
        // The buttons' parents are toggled so each choice's whole row disappears, not only its
        // button.
        View shorterThanParentView =
                (View)mConditionsLength.findViewById(R.id.shorter_than).getParent();
        View lengthEqualsParentView =
                (View)mConditionsLength.findViewById(R.id.length_equals).getParent();
        View longerThanParentView =
                (View)mConditionsLength.findViewById(R.id.longer_than).getParent();
        View isNumericParentView =
                (View)mConditionsDialogView.findViewById(R.id.is_numeric).getParent();
		if (shorterThan)
		{
			shorterThanParentView.setVisibility(View.GONE);
		} else
		{
			shorterThanParentView.setVisibility(View.VISIBLE);
		}
		if (longerThan)
		{
			longerThanParentView.setVisibility(View.GONE);
		} else
		{
			longerThanParentView.setVisibility(View.VISIBLE);
		}
		// Length-equals and the shorter/longer pair exclude each other. For example, after adding
		// shorter-than its own row and length-equals are hidden while longer-than is still
		// offered.
		if (shorterThan || longerThan)
		{
			lengthEqualsParentView.setVisibility(View.GONE);
		} else
		{
			lengthEqualsParentView.setVisibility(View.VISIBLE);
		}

		// Network type Condition
		if (networkType)
		{
			// Only one network-type condition per rule is offered.
			mConditionNetworkType.setVisibility(View.GONE);
		} else
		{
			mConditionNetworkType.setVisibility(View.VISIBLE);
		}
		// Is Numeric condition
		isNumericParentView.setVisibility(isNumeric ? View.GONE : View.VISIBLE);
    }

	/**
	 * Hides the choices in the reused actions dialog that are already in the rule or don't fit the
	 * rewriting type. The location-policy and custom-alert buttons are not toggled here, so this
	 * method does not hide them.
	 */
	public void prepareShowActionDialog()
	{
		boolean replaceWith = false, prepend = false, append = false, tryOthers = false, accountOverride = false, setHeader = false, overrideDialAction = false, forwardCall = false, rejectCall = false, answerCallImmediately = false;
		for (RuleAction ruleAction : mRule.getActions())
		{
			switch (ruleAction.getType())
			{
            case 1:
				replaceWith = true;
				break;
			case 2:
				prepend = true;
				break;
			case 3:
				append = true;
				break;
			case 4:
				tryOthers = true;
				break;
            case 6:
				accountOverride = true;
				break;
			case 8:
				overrideDialAction = true;
				break;
			case 9:
				setHeader = true;
				break;
            case 11:
				forwardCall = true;
				break;
            case 10:
                rejectCall = true;
				break;
            case 12:
                answerCallImmediately = true;
				break;
            default:
                break;
			}
		}

        // Parents are looked up so the whole row of each choice is hidden, not only its button.
        View replaceWithParentView =
                (View)mActionsDialogView.findViewById(R.id.replace_with).getParent();
        View prependParentView =
                (View)mActionsDialogView.findViewById(R.id.prepend).getParent();
        View appendParentView =
                (View)mActionsDialogView.findViewById(R.id.append).getParent();
        View tryOthersParentView =
                (View)mActionsDialogView.findViewById(R.id.try_others).getParent();
        View recordCallParentView =
                (View)mActionsDialogView.findViewById(R.id.record_calls).getParent();
        View accountOverrideParentView =
                (View)mActionsDialogView.findViewById(R.id.override_dial_out_account).getParent();
        View overrideDialActionParentView =
                (View)mActionsDialogView.findViewById(R.id.override_dial_action).getParent();

        View setHeaderActionView = mActionsDialogView.findViewById(R.id.set_header_action);
        View forwardCallActionView = mActionsDialogView.findViewById(R.id.forward_call_action);
        View rejectCallActionView = mActionsDialogView.findViewById(R.id.reject_call_action);
        View answerCallImmediatelyActionView =
                mActionsDialogView.findViewById(R.id.answer_call_immediately_action);

        // Replace-with is offered only when the rule has a start-with, does-not-start-with or
        // equals condition, and only once.
        boolean startWith = false;
		for (RuleCondition condition : mRule.getConditions())
		{
            switch (condition.getType())
			{
            case 3:
            case 1:
            case 2:
				startWith = true;
				break;
			default:
				break;
			}
        }

        // Replace With Action
        if (startWith && !replaceWith)
        {
			replaceWithParentView.setVisibility(View.VISIBLE);
        } else
		{
			replaceWithParentView.setVisibility(View.GONE);
		}

		// Prepend Action
		if (prepend)
		{
			prependParentView.setVisibility(View.GONE);
        } else
		{
			prependParentView.setVisibility(View.VISIBLE);
		}

		// Append Action
		if (append)
		{
			appendParentView.setVisibility(View.GONE);
        } else
		{
			appendParentView.setVisibility(View.VISIBLE);
		}

		// Try Others Action
		if (tryOthers)
		{
			tryOthersParentView.setVisibility(View.GONE);
        } else
		{
			tryOthersParentView.setVisibility(View.VISIBLE);
		}

		// Account Override Action
		if (mType != 1 && mType != 0 && !accountOverride)
		{
			accountOverrideParentView.setVisibility(View.VISIBLE);
        } else
		{
			accountOverrideParentView.setVisibility(View.GONE);
		}

		// Record Action - Visibility based on recording setting
		if (GuiContext.instance().recordingDisabled.get()) {
			recordCallParentView.setVisibility(View.GONE);
		} else {
			recordCallParentView.setVisibility(View.VISIBLE);
		}

		// Set Header Action
		if (setHeader)
		{
			setHeaderActionView.setVisibility(View.GONE);
        } else
		{
			setHeaderActionView.setVisibility(View.VISIBLE);
        }

		// Override Dial Action
		if (mType != 1 && !overrideDialAction)
		{
			// Override dial action is offered only for types other than 1, and only once.
			overrideDialActionParentView.setVisibility(View.VISIBLE);
        } else
		{
			overrideDialActionParentView.setVisibility(View.GONE);
		}

        // Forward Call Action
        if (mType == 1 && !forwardCall)
        {
            // Forward, reject and answer-immediately are offered only for type 1, each at most
            // once.
            forwardCallActionView.setVisibility(View.VISIBLE);
        } else
        {
            forwardCallActionView.setVisibility(View.GONE);
        }

        // Reject Call Action
        if (mType == 1 && !rejectCall)
        {
            rejectCallActionView.setVisibility(View.VISIBLE);
        } else
        {
            rejectCallActionView.setVisibility(View.GONE);
        }

        // Answer Call Immediately Action
        if (mType == 1 && !answerCallImmediately)
        {
            answerCallImmediatelyActionView.setVisibility(View.VISIBLE);
        } else
        {
            answerCallImmediatelyActionView.setVisibility(View.GONE);
        }
    }

	/**
	 * Called for any row registered in addActionView or addConditionView. Clearing first keeps
	 * items from stacking before the delete menu is inflated.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
        // Clear all old items in Menu first
        menu.clear();
        getMenuInflater().inflate(R.menu.number_rewriting, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * On delete, removes the first entry of the marked list whose type equals the recorded type,
     * then removes that type's row by tag. Both flags and the type are reset afterwards, so
     * choosing delete again without a new long press does nothing. Other menu items go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        if (item.getItemId() == R.id.menu_nrewrite_delete)
		{
			if (mConditionIsSelectedToDeleted)
			{
				RuleCondition ruleCondition = null;
				for (RuleCondition condition : mRule.getConditions())
				{
					if (condition.getType() == mSelectedToDeleteType)
					{
						ruleCondition = condition;
						break;
					}
				}
				// null means no entry of that type remains; only the flag is reset.
				if (ruleCondition != null)
				{
					mRule.getConditions().remove(ruleCondition);
                    removeConditionView(ruleCondition.getType());
				}
				mConditionIsSelectedToDeleted = false;
			}
			if (mActionIsSelectedToDeleted)
			{
				RuleAction ruleAction = null;
				for (RuleAction action : mRule.getActions())
				{
					if (action.getType() == mSelectedToDeleteType) {
						ruleAction = action;
						break;
					}
				}
				if (ruleAction != null)
				{
					mRule.getActions().remove(ruleAction);
					removeActionView(ruleAction.getType());
				}
				mActionIsSelectedToDeleted = false;
			}
			mSelectedToDeleteType = -1;
			return true;
		}
        return super.onContextItemSelected(item);
    }

	/**
	 * Maps a type code to its tag and removes that row. An unknown code removes nothing but still
	 * refreshes the placeholder and the add button. findViewWithTag returns the first match, so
	 * this relies on one row per type.
	 */
	private void removeConditionView(int type)
	{
        View viewToRemove = null;
        switch (type)
        {
        case 3:
            viewToRemove = mListConditionsView.findViewWithTag(TAG_EQUALS);
			break;
		case 1:
            viewToRemove = mListConditionsView.findViewWithTag(TAG_START_WITH);
			break;
        case 2:
        	viewToRemove = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
        	break;
        case 4:
            viewToRemove = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
			break;
		case 5:
            viewToRemove = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
			break;
		case 6:
            viewToRemove = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
            break;
        case 7:
        	viewToRemove = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
			break;
        case 10:
            viewToRemove = mListConditionsView.findViewWithTag(TAG_IS_NUMERIC);
            break;
        }

        if (viewToRemove != null)
        {
            mListConditionsView.removeView(viewToRemove);
			fillConditionsBackground();
		}
		// The placeholder comes back only when the model list is empty, not when the view list is.
		if (mRule.getConditions().size() == 0)
		{
			mTextNoConditions.setVisibility(View.VISIBLE);
		}
		checkDisableAddConditionButton();
	}

    /**
     * Same as removeConditionView for the actions list, covering every action code that
     * addActionView tags.
     */
    private void removeActionView(int type)
    {
        View viewToRemove = null;
        switch (type)
        {
        case 2:
            viewToRemove = mListActionsView.findViewWithTag(TAG_PREPEND);
            break;
        case 3:
            viewToRemove = mListActionsView.findViewWithTag(TAG_APPEND);
            break;
        case 1:
            viewToRemove = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
            break;
        case 4:
            viewToRemove = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
            break;
        case 6:
            viewToRemove = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
            break;
        case 8:
            viewToRemove = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
            break;
        case 7:
            viewToRemove = mListActionsView.findViewWithTag(TAG_RECORD_CALL);
            break;
        case 9:
            viewToRemove = mListActionsView.findViewWithTag(TAG_SET_HEADER);
            break;
        case 11:
            viewToRemove = mListActionsView.findViewWithTag(TAG_FORWARD_CALL);
            break;
        case 10:
            viewToRemove = mListActionsView.findViewWithTag(TAG_REJECT_CALL);
            break;
        case 12:
            viewToRemove = mListActionsView.findViewWithTag(TAG_ANSWER_CALL_IMMEDIATELY);
            break;
        case 13:
            viewToRemove = mListActionsView.findViewWithTag(TAG_OVERRIDE_LOCATION_POLICY);
            break;
        case 14:
            viewToRemove = mListActionsView.findViewWithTag(TAG_SHOW_CUSTOM_ALERT);
            break;
        }

        if (viewToRemove != null)
        {
            mListActionsView.removeView(viewToRemove);
            fillActionsBackground();
        }
        if (mRule.getActions().size() == 0)
        {
            mTextNoActions.setVisibility(View.VISIBLE);
        }
        checkDisableAddActionButton();
    }

	/**
	 * Detaches the reused dialog view by clearing every child of its parent, which is cast to
	 * FrameLayout.
	 */
	private void removeFromParent(View view)
	{
        if (view.getParent() != null)
        {
			((FrameLayout)view.getParent()).removeAllViews();
		}
	}
    /**
     * Fixes the dialog window width at 80% of the screen width, truncated to int; the height wraps
     * the content.
     */
    private void setDialogWidth(AlertDialog dialog)
    {
        // Set width of Dialog to 80% of screen width
		dialog.getWindow()
                .setLayout((int)(AndroidUtil.getScreenWidth() * 0.8),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
    }

	/**
	 * Copies the row values into mRule, adds the rule when it is new, and returns the full set as
	 * XML with RESULT_OK before the base class closes the screen.
	 */
	@Override
	protected void saveAndClose()
	{
		// Must come first, or text typed since the rows were built would be lost.
		saveRuleParams();
		// In edit mode mRule already belongs to mNRewriting, so only a new rule needs adding.
		if (!mModeEdit && mNRewriting != null)
        {
			mNRewriting.addRule(mRule);
		}

		// Create new Intent and return the complete rules to the caller
		Intent returnIntent = new Intent();
        // The result carries the full rule set, not just this rule, under the same key the caller
        // used to pass it in.
        returnIntent.putExtra("INTENT_EXTRA_REWRITING_DATA", mNRewriting.getRulesXML().toString());
		setResult(RESULT_OK, returnIntent);
		mNRewriting = null;

        super.saveAndClose();
	}

	/**
	 * Inflated with no parent; it must contain the ids onCreate looks up, such as the two lists
	 * and the add buttons.
	 */
	@Override
	protected View createContent()
	{
		return getLayoutInflater().inflate(R.layout.rewriting_edit_rule, null);
	}

	/**
	 * Saves the rule alone, wrapped in a fresh set built from REWRITING_NODE, so onCreate can read
	 * it back as rule 0. saveRuleParams runs first so typed values survive the restart, since the
	 * rows themselves don't save their state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		saveRuleParams();
        NRewriting nRewriting = new NRewriting(REWRITING_NODE);
        nRewriting.addRule(mRule);
        savedInstanceState.putString("INTENT_EXTRA_REWRITING_DATA", nRewriting.getRulesXML().toString());
    }

    /**
     * For every condition and action, finds its row by tag, reads the value from the text field,
     * switch or spinner, and stores it as the entry's param. Null or empty values become "". An
     * entry whose row is not found keeps its previous param.
     */
    private void saveRuleParams()
    {
		// Process conditions
		for (RuleCondition condition : mRule.getConditions())
		{
			View viewItem = null;
			switch (condition.getType())
			{
            case 1:
                viewItem = mListConditionsView.findViewWithTag(TAG_START_WITH);
				break;
            case 2:
            	viewItem = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
            	break;
            case 3:
                viewItem = mListConditionsView.findViewWithTag(TAG_EQUALS);
				break;
            case 4:
                viewItem = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
				break;
            case 5:
                viewItem = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
				break;
            case 6:
                viewItem = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
				break;
            case 7:
            	viewItem = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
                break;
            case 10:
                viewItem = mListConditionsView.findViewWithTag(TAG_IS_NUMERIC);
                break;
            }
            // A model entry without a matching row is skipped and keeps its old param.
            if (viewItem == null)
            {
                continue;
            }
            String param = null;
			switch (condition.getType())
			{
            case 3:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                param = ((EditText)viewItem.findViewById(R.id.param)).getText().toString();
				break;
			case 7:
				// Stored as the selected label lower-cased in the root locale, so the result
				// doesn't depend on the device language; addConditionView matches it back ignoring
				// case.
				param = ((Spinner)viewItem.findViewById(R.id.spinner)).getSelectedItem().toString()
						.toLowerCase(Locale.ROOT);
				break;
			case 10:
				// The is-numeric text field is hidden by bindRuleItemView, so this reads the
				// hidden field's text.
				param = ((EditText)viewItem.findViewById(R.id.param)).getText().toString();
				break;
			}
			// Null and empty both become "", for example a type not covered by the switch above.
			if (TextUtils.isEmpty(param))
			{
				param = "";
			}
			condition.setParam(param);
		}
		// Process actions
		for (RuleAction action : mRule.getActions())
		{
			View viewItem = null;
            // Record call (type 7) has no case here, so its row is not looked up and its param is
            // left unchanged.
            switch (action.getType())
            {
            case 1:
                viewItem = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
                break;
            case 2:
                viewItem = mListActionsView.findViewWithTag(TAG_PREPEND);
                break;
            case 3:
                viewItem = mListActionsView.findViewWithTag(TAG_APPEND);
                break;
            case 4:
                viewItem = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
                break;
            case 6:
                viewItem = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                break;
            case 8:
                viewItem = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
                break;
            case 9:
                viewItem = mListActionsView.findViewWithTag(TAG_SET_HEADER);
                break;
            case 11:
                viewItem = mListActionsView.findViewWithTag(TAG_FORWARD_CALL);
                break;
            case 10:
                viewItem = mListActionsView.findViewWithTag(TAG_REJECT_CALL);
                break;
            case 12:
                viewItem = mListActionsView.findViewWithTag(TAG_ANSWER_CALL_IMMEDIATELY);
                break;
            case 13:
                viewItem = mListActionsView.findViewWithTag(TAG_OVERRIDE_LOCATION_POLICY);
                break;
            case 14:
                viewItem = mListActionsView.findViewWithTag(TAG_SHOW_CUSTOM_ALERT);
                break;
            }
            if (viewItem == null)
            {
                continue;
            }
            String param = null;
			switch (action.getType())
			{
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
				// For types 4, 10 and 12 the text field was hidden with NO_PARAM, so this reads
				// the hidden field's text.
				param = ((EditText)viewItem.findViewById(R.id.param)).getText().toString();
				break;
            case 6:
                SwitchCompat switchView = viewItem.findViewById(R.id.switch_dial_out_account);
                // Stored as "1" or "0", which addActionView reads back with Types.toBool.
                param = switchView.isChecked()?"1":"0";
				break;
			case 8:
				// Spinner position indexes DIAL_ACTIONS directly, since the adapter was built from
				// it in the same order.
				param = DIAL_ACTIONS[((Spinner)viewItem.findViewById(R.id.spinner)).getSelectedItemPosition()].id;
				break;
            case 13:
                // Same position link: the label array and LOCATION_POLICY_VALUES must stay in the
                // same order, or the wrong policy is saved.
                param =
                        LOCATION_POLICY_VALUES[((Spinner)viewItem.findViewById(
                                R.id.spinner)).getSelectedItemPosition()];
                break;
			}
			if (TextUtils.isEmpty(param))
			{
				param = "";
			}
			action.setParam(param);
		}
	}
}
