/*
 * Hosts the welcome wizard. It builds the steps from mFragmentFactory, keeps those that want to be
 * shown, and displays one at a time under the FRAGMENT_TAG_CURRENT tag. The position is always
 * derived by looking up that tagged fragment in mFragments. Next asks the current step's onAgree
 * before next() moves on. Steps can also advance themselves through onFragmentFlowFinished or the
 * clarification dialog. Passing the last step writes a done-tag file containing
 * WIZARD_DONE_VERSION and launches the home alias. The hive id of the current step is saved so
 * that recreation resumes there.
 */
package cz.dorvezo.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity which goes through all the logic in Welcome Wizard
 */

public class WelcomeWizardActivity extends Activity
        implements WizardFragment.Listener, ClarificationDialog.Listener {
    private static final Log LOG = new Log(WelcomeWizardActivity.class);

    private static final String FRAGMENT_TAG_CLARIFICATION_DIALOG = "clarification";
    private static final String FRAGMENT_TAG_CURRENT = "current_ww_fragment";

    private static final String STATE_FRAGMENT_ID = "fragment_id";

    /**
     * A version of the wizard for which the done tag file is saved.
     * Done tag is used to decide whether the wizard was completed on the previous launch.
     * Number format: yyyyMMdd
     */
    public static final String WIZARD_DONE_VERSION = "20200729";

    private static final String WIZARD_DONE_FILE_NAME = "welcome_wizard_done";


    private FrameLayout mFragmentContainer;
    private Button mButtonNext;

    private ArrayList<WizardFragment> mFragments = new ArrayList<>();

    /**
     * initFragments uses this factory without a null check, so it must be assigned before onCreate
     * runs.
     */
    public FragmentCollectionFactory mFragmentFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkPermissions returns true when something is missing, so the wizard is skipped only
        // if it was completed for this version and every mandatory permission is granted.
        if (isWizardDone() && !checkPermissions()) {
            finishWizard();
            return;
        }
        setContentView(R.layout.wizard_activity);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mButtonNext = findViewById(R.id.next);
        mButtonNext.setOnClickListener(v -> onNextPressed());

        initFragments();

        // If every step was filtered out, the wizard finishes at once.
        if (mFragments.isEmpty()) {
            finishWizard();
            return;
        }

        // -1 means there is no saved step, or the saved hive id is no longer in the filtered list;
        // both cases fall back to the first step.
        int position = -1;

        if (savedInstanceState != null) {
            String fragmentId = savedInstanceState.getString(STATE_FRAGMENT_ID, null);

            if (fragmentId != null)
                position = getFragmentIndexForId(fragmentId);
        }

        if (position == -1)
            position = 0;

        // The first display is not animated.
        moveToPosition(position, false);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        // Re-checks the steps on each resume, for example after a permission was granted in system
        // settings.
        refreshFragmentsList();

        if (mFragments.size() == 0) {
            finishWizard();
        }
    }

    private void initFragments() {

        // Clearing first keeps repeated calls from duplicating steps.
        mFragments.clear();
        mFragments.addAll(mFragmentFactory.buildFragmentCollection());

        List<WizardFragment> unnecessary = new ArrayList<>();

        for (WizardFragment fragment : mFragments) {
            if (fragment.shouldBeShown()) {
                // Only steps that stay in the list receive this activity as their listener.
                fragment.setListener(this);
            } else {
                unnecessary.add(fragment);
            }
        }

        // Removal happens after the loop so the list is not modified while it is being iterated.
        mFragments.removeAll(unnecessary);
    }

    private void refreshFragmentsList() {
        int currentFragmentIndex = getCurrentFragmentIndex();
        boolean didRemoveCurrent = false;

        // Only the current step is tested, and other steps stay in the list. For example, if the
        // current index is 2 and that step no longer wants to be shown, next() moves to 3, or
        // finishes if 2 was the last step.
        for (int i = mFragments.size() - 1; i >= 0; i--) {

            if (!mFragments.get(i).shouldBeShown() && currentFragmentIndex == i) {
                didRemoveCurrent = true;
                break;
            }
        }

        if (didRemoveCurrent) {
            ClarificationDialog clarificationDialog = getClarificationDialog();
            if (clarificationDialog != null) {
                // An open clarification dialog belongs to the step being left, so it is dismissed
                // first.
                clarificationDialog.dismiss();
            }
            next();
        }
    }

    private void finishWizard() {

        // The tag is written before leaving, so the next launch can skip the wizard.
        createWizardDoneTag();

        Intent intent = new Intent();
        // Targets the home alias by class name. CLEAR_TOP combined with finish() removes the
        // wizard from the task.
        intent.setClassName(getPackageName(), "cz.dorvezo.HomeAlias");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private int getCurrentFragmentIndex() {

        WizardFragment currentFragment = getCurrentFragment();
        for (int i = 0; i < mFragments.size(); i++) {

            // Identity comparison; the result is -1 when no fragment is tagged or the tagged one
            // is not in the list.
            if (mFragments.get(i) == currentFragment) {
                return i;
            }
        }

        return -1;
    }

    private int getFragmentIndexForId(@NonNull String hiveId) {

        for (int i = 0; i < mFragments.size(); i++) {

            if (mFragments.get(i).getHiveID().equals(hiveId)) {
                return i;
            }
        }

        return -1;
    }

    @Nullable
    private WizardFragment getCurrentFragment() {

        // Returns null until the first replace transaction has committed.
        return (WizardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CURRENT);
    }

    private void onFragmentTransactionFinished() {

        WizardFragment currentFragment = getCurrentFragment();

        // Every listed step learns whether it is now selected or deselected.
        for (WizardFragment fragment : mFragments) {
            if (fragment == currentFragment) {
                fragment.onSelected();
            } else {
                fragment.onDeselected();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // we want to STOP wizard from being closeable
        int currentFragmentIndex = getCurrentFragmentIndex();

        // On the first step back does nothing, so the back key never closes the wizard.
        if (currentFragmentIndex > 0) {
            moveToPosition(currentFragmentIndex - 1);
        }
    }

    private void onNextPressed() {

        WizardFragment fragment = getCurrentFragment();

        // The current step decides whether Next proceeds; if there is no current fragment, nothing
        // happens.
        if (fragment != null && fragment.onAgree()) {

            next();
        }
    }

    private void next() {

        int currentFragmentIndex = getCurrentFragmentIndex();

        // At the last index the wizard finishes. When the index is -1 (no current step), this goes
        // to position 0.
        if (currentFragmentIndex >= mFragments.size() - 1) {

            finishWizard();

        } else {

            moveToPosition(currentFragmentIndex + 1);
        }

    }

    /*
     * Stores the current fragment so the wizard can continue from it after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        WizardFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            // Restored by getFragmentIndexForId in onCreate.
            outState.putString(STATE_FRAGMENT_ID, currentFragment.getHiveID());
        }
    }

    private void moveToPosition(int position) {
        moveToPosition(position, true);
    }

    public void moveToPosition(int position, boolean animate) {
        // position must be a valid index into mFragments, or get throws.
        WizardFragment fragment = mFragments.get(position);

        mButtonNext.setText(mFragments.get(position).getNextButtonText());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(animate) {
            // Direction is computed against the still-current index before the replace; for
            // example, moving from 1 to 2 sets right to true.
            boolean right = position > getCurrentFragmentIndex();
            final int animEnter;
            final int animExit;
            final boolean rtl = ViewUtil.API.isRtl( mFragmentContainer );
            // Equivalent to rtl != right: moving forward in a left-to-right layout slides right to
            // left, and an RTL layout mirrors this.
            if ((rtl && !right) || (!rtl && right)) {
                animEnter = R.anim.enter_right_to_left;
                animExit = R.anim.exit_right_to_left;
            } else {
                animEnter = R.anim.enter_left_to_right;
                animExit = R.anim.exit_left_to_right;
            }

            transaction.setCustomAnimations(
                    animEnter, animExit);
        }

        transaction.replace(R.id.fragment_container, fragment, FRAGMENT_TAG_CURRENT);
        // Back navigation is handled by onBackPressed, not by the fragment back stack.
        transaction.disallowAddToBackStack();
        // Selection callbacks run only after the commit, when the new fragment can be found by its
        // tag.
        transaction.runOnCommit(this::onFragmentTransactionFinished);
        transaction.commit();
    }

    // Implementation of WizardFragment.Listeners

    @Override
    public void onFragmentFlowFinished(@NonNull WizardFragment fragment) {

        WizardFragment currentFragment = getCurrentFragment();
        // Finishes reported by a step that is no longer current are ignored, for example a
        // migration that completes after the user has moved away.
        if (fragment == currentFragment) {
            next();
        }
    }

    @Override
    public void showClarificationDialog(@NonNull WizardFragment fragment, @NonNull String content, boolean retryable) {
        // make sure only selected fragment shows this
        if (fragment != getCurrentFragment()) {
            LOG.warning("Won't show clarification dialog for unselected fragment!");
            return;
        }
        // The tag lets getClarificationDialog find this dialog later in order to dismiss it.
        ClarificationDialog dialog = ClarificationDialog.newInstance(retryable, content, this);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CLARIFICATION_DIALOG);
    }

    //Implementation of ClarificationDialog.Listener

    @Override
    public void onClarificationRetry() { }

    @Override
    public void onClarificationContinue() {
        // Continue always advances, regardless of the current step's onAgree.
        next();
    }

    @Override
    public void onClarificationSettings() {
        Util.showAppSettings();
    }

    @Override
    public boolean shouldAskPermissionFromSdk() {

        return false;
    }

    @Nullable
    public ClarificationDialog getClarificationDialog() {

        return (ClarificationDialog) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_CLARIFICATION_DIALOG);

    }

    /**
     * Returns true if any of the mandatory permissions declared in the manifest
     * is not granted.
     */
    public static boolean checkPermissions() {

        List<String> manifestPermissions = Permission.getManifestPermissions();

        List<String> requestedPermissions = new ArrayList<>();

        // Microphone and phone permissions are always requested; contacts are added only when the
        // address book is enabled.
        requestedPermissions.addAll(Arrays.asList(Permissions.MICROPHONE.getPermissionStrings()));
        requestedPermissions.addAll(Arrays.asList(Permissions.PHONE.getPermissionStrings()));

        if(ContactFilterHelper.isAddressBookEnabled()) {
            requestedPermissions.addAll(Arrays.asList(Permissions.CONTACT.getPermissionStrings()));
        }

        for (String permission: requestedPermissions) {

            // Only permissions declared in the manifest are checked, so undeclared ones never
            // count as missing.
            if (manifestPermissions.contains(permission)) {

                int code = ContextCompat.checkSelfPermission(
                        AndroidUtil.getApplicationContext(), permission);

                if (code != PackageManager.PERMISSION_GRANTED) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the done tag file exists and starts with the current
     * {@link #WIZARD_DONE_VERSION}.
     *
     * @return true if the Welcome Wizard was completed before on this installation.
     */
    public static boolean isWizardDone() {
        File wizardDone = getWizardDoneFile();
        if (!wizardDone.exists()) {
            return false;
        }
        // The content must start with the current version string; a tag written with a different
        // version fails startsWith, and the wizard is shown again.
        final String content = FileUtil.readFile(wizardDone);
        return !TextUtils.isEmpty(content) && content.startsWith(WIZARD_DONE_VERSION);
    }

    public static File getWizardDoneFile() {
        // Lives in the app's private "data" directory.
        return new File(AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE), WIZARD_DONE_FILE_NAME);
    }

    /**
     * Creates a file (or tag) telling us that the Welcome Wizard was finished
     * and used for {@link #isWizardDone()} method
     */

    public void createWizardDoneTag() {
        final File file = getWizardDoneFile();
        try {
            // Fails quietly if the file already exists; the writer below overwrites it anyway.
            file.createNewFile();
        } catch (IOException e) {
            LOG.warning("Failed to create wizard done tag file: %s", e);
            return;
        }

        // PrintWriter truncates the file and writes only the version string.
        try (PrintWriter pw = new PrintWriter(file)) {
            pw.write(WIZARD_DONE_VERSION);
        } catch (FileNotFoundException e) {
            LOG.warning("Wizard done tag file not found!");
        }
    }
}
