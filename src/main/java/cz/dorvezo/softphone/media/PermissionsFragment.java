/*
 * Requests Android runtime permissions for the group ids its host activity lists and reports one
 * combined granted or denied answer back to that host. The host must implement
 * PermissionFragmentInterface. onCreateView pulls the groups, expands them through
 * PERMISSIONS_REQUIRED into a deduplicated set of permission strings, and either asks the system
 * or reports success at once when all are already held. The system's answer arrives in
 * onRequestPermissionsResult, which reports back with the host's group list.
 */
package cz.dorvezo.softphone.media;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Fragment handles and requests permissions set by the attached activity
 */
public class PermissionsFragment extends Fragment {
	private static final Log LOG = new Log(PermissionsFragment.class);

	public interface PermissionFragmentInterface {
		/**
		 * Protocol for returning permission results to its attached Activity
		 */
		void onPermissionResult(boolean isGranted, List<Integer> permissions);

		/**
		 * Protocol for requesting permissions from its attached Activity
		 */
		List<Integer> requestPermissions();
	}

	public static final int STORAGE_READ = 0;

	public static final int STORAGE = 1;

	public static final int CAMERA = 2;

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({STORAGE_READ, STORAGE, CAMERA})
	public @interface Permission {}

	/**
	 * Maps each group id to permission strings; below Android Q the camera group also needs
	 * external storage read and write, and from Q on it needs only camera and audio recording.
	 */
	private static final HashMap<Integer, String[]> PERMISSIONS_REQUIRED = new HashMap<Integer, String[]>() {
		{
			put(CAMERA, Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO} :
					new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO});
			put(STORAGE_READ, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
			put(STORAGE, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	};

	/**
	 * Answers with any other request code are ignored in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 10;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		List<Integer> mRequestedPermissions = getFragmentInterface().requestPermissions();
		// An empty list means the host set no groups, which is treated as an error.
		if (mRequestedPermissions.isEmpty()) {
			throw new IllegalArgumentException("Activity type was not set!");
		}
		// A set, because groups overlap; STORAGE_READ plus STORAGE request READ_EXTERNAL_STORAGE
		// only once.
		Set<String> permissions = new HashSet<>();
		for (int permission : mRequestedPermissions) {
			permissions.addAll(Arrays.asList(PERMISSIONS_REQUIRED.get(permission)));
		}
		if (!hasPermissions(permissions.toArray(new String[]{}))) {
			requestPermissions(permissions.toArray(new String[]{}), PERMISSIONS_REQUEST_CODE);
		} else {
			// When everything is already granted, the host is told synchronously while the view is
			// still being created.
			getFragmentInterface().onPermissionResult(true, mRequestedPermissions);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Checks all permissions in String array and returns if they have been already granted
	 */
	private static boolean hasPermissions(String[] permissions) {
		// Stops at the first missing permission; an empty array counts as granted.
		for (String permission : permissions) {
			if (!AndroidUtil.checkPermission(permission)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSIONS_REQUEST_CODE) {
			return;
		}
		// A single denial is enough to report failure; an empty grantResults array skips the loop
		// and is reported as granted.
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getContext(), "Permission request denied", Toast.LENGTH_LONG).show();
				// Reports the host's group ids, not the permission strings that were requested.
				getFragmentInterface().onPermissionResult(false, getFragmentInterface().requestPermissions());
				return;
			}
		}
		getFragmentInterface().onPermissionResult(true, getFragmentInterface().requestPermissions());
	}

	private PermissionFragmentInterface getFragmentInterface() {
		// requireActivity throws if the fragment is detached, and the cast fails if the host does
		// not implement the interface.
		return ((PermissionFragmentInterface) requireActivity());
	}
}
