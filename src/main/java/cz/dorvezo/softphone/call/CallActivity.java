package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.fragment.BaseCallFragment;
import cz.dorvezo.softphone.call.fragment.CallFragment;
import cz.dorvezo.softphone.call.fragment.VideoCallFragment;

/**
 * The call screen: it shows the controlled call in {@link CallFragment}, or its video full screen in
 * {@link VideoCallFragment}, and closes when no call is left to control.
 */
public class CallActivity extends Activity implements CallFragment.CallActionListener, VideoCallFragment.CallActionListener,
		GuiCallHandler.Listener {

	/** Extra: the screen shows over the lock screen and turns the screen on (an incoming call in the background). */
	private static final String EXTRA_SHOW_WHEN_LOCKED = "showWhenLocked";

	private CallDialogManager mDialogManager;

	@NonNull
	public static Intent getStartCallActivityIntent(@NonNull Context context, boolean showWhenLocked) {
		// NEW_TASK allows starting from the application context; SINGLE_TOP and REORDER_TO_FRONT
		// reuse a running screen, whose onNewIntent then gets the intent.
		return new Intent(context, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra(EXTRA_SHOW_WHEN_LOCKED, showWhenLocked);
	}

	/**
	 * This start never shows over the lock screen; that needs the intent built with showWhenLocked
	 * true.
	 */
	public static void startCallActivity(@NonNull Context context) {
		context.startActivity(getStartCallActivityIntent(context, false));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// fragments restored after a configuration change get their listener too
		getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> bindFragment(fragment));
		// Must come after the attach listener is added, because this call attaches the restored
		// fragments.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_activity);
		mDialogManager = new CallDialogManager(this, getSupportFragmentManager());
		showWhenLocked(getIntent());
		// Registered even when the screen closes at once below; onDestroy unregisters it in every
		// case.
		GuiCallHandler.getInstance().registerListener(this);
		// With no controlled call there is nothing to show, so the screen closes at once.
		if (GuiCallHandler.getInstance().getControlledCall() == null) {
			finish();
			return;
		}
		// After recreation the fragment manager restores the shown fragment, so only a fresh start
		// adds CallFragment.
		if (savedInstanceState == null) {
			showFragment(new CallFragment(), CallFragment.TAG);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() in step with the latest start.
		setIntent(intent);
		showWhenLocked(intent);
	}

	@Override
	protected void onDestroy() {
		GuiCallHandler.getInstance().unregisterListener(this);
		super.onDestroy();
	}

	private void showWhenLocked(@NonNull Intent intent) {
		// The lock-screen flags are only ever turned on: a later intent without the extra leaves
		// them set.
		if (!intent.getBooleanExtra(EXTRA_SHOW_WHEN_LOCKED, false)) {
			return;
		}
		// From API 27 the activity methods replace the window flags, which are deprecated there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	private void bindFragment(@NonNull Fragment fragment) {
		if (fragment instanceof CallFragment) {
			((CallFragment) fragment).setCallActionListener((CallFragment.CallActionListener) this);
		} else if (fragment instanceof VideoCallFragment) {
			((VideoCallFragment) fragment).setCallActionListener((VideoCallFragment.CallActionListener) this);
		}
	}

	private void showFragment(@NonNull Fragment fragment, @NonNull String tag) {
		// Applied synchronously, so getCurrentFragment sees the new fragment at once, and it does
		// not throw after the state is saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.call_fragment_container, fragment, tag)
				.commitNowAllowingStateLoss();
	}

	@Nullable
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.call_fragment_container);
	}

	@Override
	public void onControlledCallChanged(@Nullable CallEvent controlledCall, boolean presentConference) {
		if (controlledCall == null) {
			// another call may take over in the same step (retry), so the screen closes only if none does
			AndroidUtil.handler.post(() -> {
				// The isFinishing check keeps finish from running twice when several changes queue
				// up.
				if (GuiCallHandler.getInstance().getControlledCall() == null && !isFinishing()) {
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();
		// CallFragment gets first say on the back key; if it declines, the screen handles the key
		// as usual.
		if (fragment instanceof CallFragment && ((CallFragment) fragment).onBackClicked()) {
			return;
		}
		if (fragment instanceof VideoCallFragment) {
			// When the video full screen declines the key it returns to the call view, and the
			// screen stays open.
			if (!((VideoCallFragment) fragment).onBackPressed()) {
				onBackClicked();
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the fragment showing now gets the result; one replaced while the request was open
		// does not.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof BaseCallFragment) {
			((BaseCallFragment) fragment).onPermissionRequestResult(requestCode, permissions, grantResults);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// What the fragments ask of the screen

	@Override
	public CallDialogManager getDialogManager() {
		return mDialogManager;
	}

	/** The video full screen. */
	@Override
	public void onFullScreenClicked() {
		// Replaces the call view; back or onBackClicked brings a new CallFragment.
		showFragment(new VideoCallFragment(), VideoCallFragment.TAG);
	}

	/** Back from the video full screen to the call. */
	@Override
	public void onBackClicked() {
		showFragment(new CallFragment(), CallFragment.TAG);
	}

	/** Home, to dial another call or the number to redirect to; the call goes on. */
	@Override
	public void onHomeClicked() {
		// CLEAR_TOP brings an existing home screen forward and closes the activities above it in
		// the task.
		startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	public void setStatusBarColor(int color) {
		getWindow().setStatusBarColor(color);
	}

	/** The status bar takes the colour of the conference screen. */
	public void setConferenceStatusBarColor() {
		setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
	}

	/** Whether the in-call bubble shows although this screen is in front: it is on its way out. */
	public boolean shouldShowOverlay() {
		return isFinishing();
	}
}
