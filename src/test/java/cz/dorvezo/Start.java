package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The program's start under Robolectric, its host here: Robolectric creates the Application the manifest names;
 * this starts the manifest's launcher activity, or the intent given with -Dstart.component, -Dstart.action,
 * -Dstart.data and -Dstart.extras (key=value,key=value), runs the main looper for -Dstart.seconds (default 5),
 * follows the activities the program starts, and prints the texts that the screen it reaches shows.
 * Not a test: README's start command runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + application.getClass().getName());
		Intent intent = intent(application);
		Activity activity = null;
		// At most 10 activities are followed, so a chain of redirects that loops still ends.
		for (int i = 0; intent != null && i < 10; i++) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				System.out.println("Nothing handles " + intent);
				break;
			}
			System.out.println("Starting " + component.getClassName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target(application, component));
			// setup() takes the activity through create, start and resume, as a real launch would.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			activity = controller.get();
			// Lets background work started in onCreate post back before the next started activity
			// is read.
			run();
			// Reading the next started activity consumes it; null ends the loop and leaves the
			// last activity as the screen.
			intent = shadowOf(activity).getNextStartedActivity();
			// An intent without a component is matched through the package manager; if nothing
			// matches, the last screen is printed.
			if (intent != null && intent.getComponent() == null) {
				ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
				if (info == null) break;
				intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			}
		}
		if (activity != null) {
			System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
			print(activity.getWindow().getDecorView(), "  ");
		}
	}

	/** Runs the main looper, waiting for background work to post back, for the given number of seconds. */
	private static void run() throws InterruptedException {
		// Seconds from -Dstart.seconds; the default 5 gives 5000 ms.
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
		// do-while, so the looper runs at least once even with 0 seconds.
		do {
			// idleFor moves the looper's clock 100 ms ahead; the sleep gives background threads
			// real time to post back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	private static Intent intent(Application application) {
		String component = System.getProperty("start.component");
		String action = System.getProperty("start.action");
		String data = System.getProperty("start.data");
		// With none of the three properties, the manifest's launcher activity of this package is
		// started.
		if (component == null && action == null && data == null) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
			ResolveInfo info = application.getPackageManager().resolveActivity(launcher, 0);
			// If no launcher resolves, the bare intent has no component and start() reports that
			// nothing handles it.
			return info == null ? launcher : launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		}
		// Without -Dstart.action the intent is a VIEW.
		Intent intent = new Intent(action == null ? Intent.ACTION_VIEW : action);
		if (data != null) intent.setData(Uri.parse(data));
		String extras = System.getProperty("start.extras");
		if (extras != null && !extras.isEmpty()) {
			for (String pair : extras.split(",")) {
				// Each pair needs an '='; the key ends at the first one, so "a=b=c" gives key "a"
				// and value "b=c".
				int eq = pair.indexOf('=');
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if (component != null) {
			intent.setComponent(new ComponentName(application.getPackageName(), component));
		} else {
			// from outside the app, as another app's intent: only the exported activities take it
			for (ResolveInfo info : application.getPackageManager().queryIntentActivities(intent, 0)) {
				// Only exported activities take the intent; the first exported match wins.
				if (!info.activityInfo.exported) continue;
				intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				break;
			}
		}
		return intent;
	}

	/** The activity class of the component: an alias's target, or the component itself. */
	private static String target(Application application, ComponentName component) throws PackageManager.NameNotFoundException {
		// MATCH_DISABLED_COMPONENTS lets an alias that is disabled in the manifest still resolve.
		ActivityInfo info = application.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
		return info.targetActivity != null ? info.targetActivity : info.name;
	}

	private static void print(View view, String indent) {
		// Invisible or gone views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = view instanceof EditText ? ((EditText) view).getHint() : null;
			// The text is shown if there is any; otherwise an EditText's hint is shown in
			// brackets.
			if (text != null && text.length() > 0) System.out.println(indent + text);
			else if (hint != null && hint.length() > 0) System.out.println(indent + "[" + hint + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children keep the same indent, so the output is a flat list in tree order.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
		}
	}
}
