/*
 * Opens the number rewriting editor from settings, adds or edits a rule through its buttons,
 * dialogs and context menu, and confirms it with the toolbar's done action. It hands the result
 * back to settings with receiveResult, and pausing settings stores the rules. Each test then
 * parses the stored XML with NRewriting and checks the rule's conditions and actions. The last
 * test recreates the editor before confirming and expects the edits to survive.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.gui.R;

@RunWith(RobolectricTestRunner.class)
public class RewritingAddRuleActivityTest {
	private CloudphoneApplication mApp;

	@Before
	public void start() {
		mApp = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		Xml.parse(TestProvisioning.xml("Alice")).save(mApp.getProvisioningFile());
		Application.start();
	}

	/** Taps the view with the text in the settings and returns the editor's intent it started. */
	private Intent tap(ActivityController<PreferencesActivity> settings, String text) {
		// The first view in depth-first order with the text is tapped, and the tap is expected to
		// start the editor.
		PreferencesActivityTest.text(settings.get(), text).performClick();
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static void add(RewritingAddRuleActivity editor, int button, int choice, String param) {
		editor.findViewById(button).performClick();
		// The add button opens a dialog of kinds; tapping a kind appends a row for it.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		// Conditions and actions have separate lists; the new row is the last child of the
		// matching list, and its param field is filled.
		ViewGroup list = editor.findViewById(button == R.id.add_conditions ? R.id.list_conditions : R.id.list_actions);
		((EditText) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.param)).setText(param);
	}

	private static Intent done(RewritingAddRuleActivity editor) {
		// The toolbar is the first child of the content view's first child, as the editor's layout
		// builds it.
		Toolbar toolbar = (Toolbar) ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Done must finish with RESULT_OK; the intent it returns carries the rule.
		toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	@Test
	public void ruleAddedInTheEditorIsStoredForIncomingNumbers() {
		ActivityController<PreferencesActivity> settings = PreferencesActivityTest.openSettings(mApp);
		// Depth-first order finds the first "Add rule", which belongs to incoming numbers, as the
		// type extra 1 confirms.
		Intent open = tap(settings, "Add rule"); // the first one: incoming numbers
		assertEquals(1, open.getIntExtra("INTENT_EXTRA_REWRITING_TYPE", -1));
		RewritingAddRuleActivity editor = Robolectric.buildActivity(RewritingAddRuleActivity.class, open).setup().get();
		add(editor, R.id.add_conditions, R.id.start_with, "00420");
		add(editor, R.id.add_actions, R.id.replace_with, "+420");
		// The reject action takes no parameter, so its field is left empty.
		add(editor, R.id.add_actions, R.id.reject_call_action, "");
		// Delivers the editor's result to settings as if the editor returned, and the pause stores
		// the rules.
		shadowOf(settings.get()).receiveResult(open, Activity.RESULT_OK, done(editor));
		settings.pause();

		NRewriting stored = new NRewriting(GuiContext.instance().numberRewritingIncoming.get());
		assertEquals(1, stored.getRuleCount());
		Rule rule = stored.getRuleAt(0);
		// The asserts expect type 1 for the start-with condition, 1 for the replace-with action
		// and 10 for reject.
		assertEquals(1, rule.getConditions().get(0).getType());
		assertEquals("00420", rule.getConditions().get(0).getParam());
		assertEquals(1, rule.getActions().get(0).getType());
		assertEquals("+420", rule.getActions().get(0).getParam());
		assertEquals(10, rule.getActions().get(1).getType());
		// Serializing the parsed rules must give back the stored text exactly.
		assertEquals(GuiContext.instance().numberRewritingIncoming.get(), stored.getRulesXML().toString());
	}

	@Test
	public void editedRuleLosesTheConditionDeletedByItsContextMenu() {
		// One rule with two conditions, shown in settings by the summary tapped below.
		GuiContext.instance().numberRewritingOutgoing.set("<rewriting><rule><condition type=\"start_with\" param=\"00\"/>"
				+ "<condition type=\"longer_than\" param=\"6\"/><action type=\"prepend\" param=\"9\"/></rule></rewriting>");
		ActivityController<PreferencesActivity> settings = PreferencesActivityTest.openSettings(mApp);
		Intent open = tap(settings, "Starts with 00, Longer than 6 → Prepend 9");
		// The editor is opened on the rule at index 0.
		assertEquals(0, open.getIntExtra("edit_rule", -1));
		RewritingAddRuleActivity editor = Robolectric.buildActivity(RewritingAddRuleActivity.class, open).setup().get();

		ViewGroup conditions = editor.findViewById(R.id.list_conditions);
		// The long press opens the context menu on the first condition; delete removes start_with,
		// so longer_than moves to row 0 and gets the new value 8.
		conditions.getChildAt(0).performLongClick();
		editor.onContextItemSelected(new RoboMenuItem(R.id.menu_nrewrite_delete));
		((EditText) conditions.getChildAt(0).findViewById(R.id.param)).setText("8");
		shadowOf(settings.get()).receiveResult(open, Activity.RESULT_OK, done(editor));
		// Idling lets settings store the returned rule before the pause.
		shadowOf(Looper.getMainLooper()).idle();
		settings.pause();

		Rule rule = new NRewriting(GuiContext.instance().numberRewritingOutgoing.get()).getRuleAt(0);
		// One condition is left, longer_than with type 6 and param 8, and the action is kept.
		assertEquals(1, rule.getConditions().size());
		assertEquals(6, rule.getConditions().get(0).getType());
		assertEquals("8", rule.getConditions().get(0).getParam());
		assertEquals("9", rule.getActions().get(0).getParam());
	}

	/** An edited rule whose editor was recreated (the screen rotated) is saved with its old values, the edits lost. */
	@Test
	public void ruleEditedAcrossARecreationKeepsTheEdits() {
		GuiContext.instance().numberRewritingOutgoing.set("<rewriting><rule><condition type=\"start_with\" param=\"00\"/>"
				+ "<action type=\"prepend\" param=\"9\"/></rule></rewriting>");
		ActivityController<PreferencesActivity> settings = PreferencesActivityTest.openSettings(mApp);
		Intent open = tap(settings, "Starts with 00 → Prepend 9");
		// The controller is kept so the editor can be recreated with its saved state.
		ActivityController<RewritingAddRuleActivity> controller = Robolectric.buildActivity(RewritingAddRuleActivity.class, open).setup();
		ViewGroup conditions = controller.get().findViewById(R.id.list_conditions);
		((EditText) conditions.getChildAt(0).findViewById(R.id.param)).setText("07");
		ViewGroup actions = controller.get().findViewById(R.id.list_actions);
		((EditText) actions.getChildAt(0).findViewById(R.id.param)).setText("8");
		// Recreation goes through the activity's save and restore; the asserts expect the typed
		// values 07 and 8 to come through it.
		RewritingAddRuleActivity editor = controller.recreate().get();
		shadowOf(settings.get()).receiveResult(open, Activity.RESULT_OK, done(editor));
		shadowOf(Looper.getMainLooper()).idle();
		settings.pause();

		Rule rule = new NRewriting(GuiContext.instance().numberRewritingOutgoing.get()).getRuleAt(0);
		assertEquals("07", rule.getConditions().get(0).getParam());
		assertEquals("8", rule.getActions().get(0).getParam());
	}
}
