package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A set of Android permissions that a feature needs, asked for together.
 */
public final class Permission {
	public enum Status {
		Granted, Denied, DeniedPermanently
	}

	/** Receives the answer for each permission of a request. */
	public interface OnResult {
		void onPermission(@NonNull String permission, @NonNull Status status);
	}

	@NonNull private final String[] mPermissions;

	private Permission(@NonNull String[] permissions) {
		mPermissions = permissions;
	}

	/** The permissions with these names; empty names are left out. */
	@NonNull
	public static Permission fromStrings(@NonNull String... permissions) {
		List<String> names = new ArrayList<>();
		for (String permission : permissions) {
			// Empty names are dropped; with none left, isGranted is true and request reports
			// nothing.
			if (!permission.isEmpty()) names.add(permission);
		}
		return new Permission(names.toArray(new String[0]));
	}

	@NonNull
	public String[] getPermissionStrings() {
		// Returns the array itself, not a copy.
		return mPermissions;
	}

	public static boolean check(@NonNull String permission) {
		return AndroidUtil.checkPermission(permission);
	}

	public boolean isGranted() {
		for (String permission : mPermissions) {
			if (!check(permission)) return false;
		}
		// True for an empty set.
		return true;
	}

	/** Whether the user may still be asked for the permission with an explanation (it was denied, not for good). */
	public static boolean shouldShowPermissionRationale(@NonNull String permission, @Nullable Activity activity) {
		// Without an activity there is nowhere to ask, so false.
		return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/** The permissions that the application's manifest asks for. */
	@NonNull
	public static List<String> getManifestPermissions() {
		try {
			PackageInfo info = AndroidUtil.getApplicationContext().getPackageManager()
					.getPackageInfo(AndroidUtil.getApplicationId(), PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the manifest asks for none.
			return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Asks for each permission that is not granted yet, through the engine's observer, and reports each answer;
	 * granted permissions are reported at once.
	 */
	public void request(@NonNull OnResult callback) {
		for (String permission : mPermissions) {
			if (check(permission)) {
				callback.onPermission(permission, Status.Granted);
			} else {
				// Each permission has its own callback, so answers may come in any order and after
				// the granted ones.
				Instance.getObserver().onPermissionRequested(permission, status -> callback.onPermission(permission, status));
			}
		}
	}

	/** Asks the user for the permission in the activity in front; denied if there is none. */
	public static void askUser(@NonNull String permission, @NonNull PermissionCallback callback) {
		Activity activity = LifecycleTracker.getInstance().getResumedActivity();
		// A fragment can't be committed once the state is saved, so that case is reported as
		// denied like a missing activity.
		if (!(activity instanceof FragmentActivity) || ((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
			callback.onPermissionResult(Status.Denied);
			return;
		}
		RequestFragment fragment = new RequestFragment();
		// The callback lives only in the field, not in the arguments, so a fragment the system
		// recreates has none.
		fragment.mCallback = callback;
		Bundle args = new Bundle();
		args.putString(RequestFragment.ARG_PERMISSION, permission);
		fragment.setArguments(args);
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
	}

	/** Asks for one permission and reports the answer. */
	public static class RequestFragment extends Fragment {
		static final String ARG_PERMISSION = "permission";
		@Nullable PermissionCallback mCallback;

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A recreated fragment has no one to tell, so it removes itself without asking.
			if (mCallback == null) {
				getParentFragmentManager().beginTransaction().remove(this).commit();
				return;
			}
			// Request code 1 is fixed; the result handler doesn't look at it.
			requestPermissions(new String[] {requireArguments().getString(ARG_PERMISSION)}, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			String permission = requireArguments().getString(ARG_PERMISSION);
			Status status;
			// The result arrays are ignored; the permission's current state is checked instead.
			if (permission != null && check(permission)) {
				status = Status.Granted;
			} else {
				// No rationale after a denial is read as the user having chosen not to be asked
				// again.
				status = shouldShowRequestPermissionRationale(String.valueOf(permission)) ? Status.Denied : Status.DeniedPermanently;
			}
			if (mCallback != null) mCallback.onPermissionResult(status);
			// Cleared so the answer is reported only once.
			mCallback = null;
			getParentFragmentManager().beginTransaction().remove(this).commit();
		}
	}
}
