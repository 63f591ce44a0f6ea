package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.injector.Injector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the application's activities: the injector fills each one, each one gets the engine's events whose
 * {@link cz.dorvezo.libsoftphone.support.Listeners} interfaces it implements while it lives, and the live ones are
 * known, the last of them being the one the user sees or saw last.
 */
public class Activity extends AppCompatActivity {
	/**
	 * Creation order is kept, so onDestroy can fall back to the latest created activity still
	 * alive.
	 */
	private static final Set<Activity> sLive = new LinkedHashSet<>();
	@Nullable private static Activity sLast;

	static {
		// Activities of an earlier application are forgotten when the application changes.
		AndroidUtil.onNewApplication(() -> {
			sLive.clear();
			sLast = null;
		});
	}

	private boolean mResumed;

	/** The activity created or resumed last that is not destroyed yet, or null. */
	@MainThread
	@Nullable
	public static Activity getLast() {
		return sLast;
	}

	/** The live activity of that class created or resumed last, or null. */
	@MainThread
	@Nullable
	public static <T extends Activity> T getLast(Class<T> type) {
		// If the last activity is not of the type, the latest created live one of that type is
		// answered.
		if (type.isInstance(sLast)) return type.cast(sLast);
		T last = null;
		for (Activity activity : sLive) if (type.isInstance(activity)) last = type.cast(activity);
		return last;
	}

	@MainThread
	public static void finishAll() {
		// The loop runs over a copy, so activities leaving sLive meanwhile do not disturb it.
		for (Activity activity : new ArrayList<>(sLive)) {
			activity.finish();
		}
	}

	@Override
	@CallSuper
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Before super.onCreate: the inflater factory and injected fields must be in place before
		// the base class inflates or restores views.
		LayoutInflaterFactory.create(this);
		Injector.instance().inject(this);
		sLive.add(this);
		sLast = this;
		Application.listeners.register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	@CallSuper
	protected void onResume() {
		super.onResume();
		mResumed = true;
		// Resuming makes an activity the last one, even if it was created earlier.
		sLast = this;
	}

	@Override
	@CallSuper
	protected void onPause() {
		mResumed = false;
		super.onPause();
	}

	@Override
	@CallSuper
	protected void onDestroy() {
		Application.listeners.unregister(this);
		sLive.remove(this);
		if (sLast == this) {
			Activity previous = null;
			// The last becomes the latest created survivor, not the latest resumed one.
			for (Activity activity : sLive) previous = activity;
			sLast = previous;
		}
		super.onDestroy();
	}

	public boolean isActivityResumed() {
		return mResumed;
	}

	/** The view that {@code setContentView} set, or null. */
	@Nullable
	public View getContentView() {
		ViewGroup content = findViewById(android.R.id.content);
		return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
	}

	/** Whether a permission that the library asks for may be asked from the user while this activity shows. */
	public boolean shouldAskPermissionFromSdk() {
		return true;
	}
}
