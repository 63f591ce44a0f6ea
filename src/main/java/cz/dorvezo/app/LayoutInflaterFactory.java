/*
 * Creates views during layout inflation. An inflater from create() uses Factory, which first asks
 * the activity's AppCompat delegate and otherwise builds the view by reflection through its
 * (Context, AttributeSet) constructor. Class lookups are cached in sInfoMap by tag name, and bare
 * names are tried under the four android package prefixes in order. Each view built here is passed
 * to Theme.instance().apply before it is returned.
 */
package cz.dorvezo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class LayoutInflaterFactory {
	
	private static final Log LOG = new Log(LayoutInflaterFactory.class);

	private static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class[] { 
		Context.class,
		AttributeSet.class
	};

	private static final String[] PREFIXES = new String[] {
		 "android.view.",
		 "android.widget.",
		 "android.webkit.",
		 "android.app."
	};

	private static class Info {
		@NonNull Class<? extends View> cls;
		/**
		 * Null when the class has no public (Context, AttributeSet) constructor, because
		 * getConstructor finds only public ones.
		 */
		@Nullable Constructor<? extends View> constructor;

		Info(@NonNull Class<? extends View> cls)
			throws NoSuchMethodException {
			this.cls = cls;
			try {
				constructor = cls.getConstructor(CONSTRUCTOR_SIGNATURE);
			} catch (NoSuchMethodException e) {
				constructor = null;
			}
		}
	}

	@NonNull
	public static LayoutInflater create(@NonNull Activity activity) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.setFactory2(new Factory());
		return inflater;
	}

	/**
	 * Keys are both full and short names. For a short name, a null value records that no prefix
	 * matched, so the search is skipped next time; failed dotted names are not stored.
	 */
	private static HashMap<String, Info> sInfoMap = new HashMap<>();

	@Nullable
	private static Info getInfoExact(@NonNull String fullName) {
		if (sInfoMap.containsKey(fullName)) {
			return sInfoMap.get(fullName);
		}
		Info info;
		try {
			// Any failure, such as a missing class or one that is not a View (asSubclass throws),
			// gives null.
			info = new Info(AndroidUtil.getContext()
					.getClassLoader()
					.loadClass(fullName)
					.asSubclass(View.class));
		} catch (Exception e) {
			return null;
		}
		sInfoMap.put(fullName, info);
		return info;
	}

	@Nullable
	private static Info getInfo(@NonNull String name) {
		if (sInfoMap.containsKey(name)) {
			return sInfoMap.get(name);
		}
		Info info;
		// A dot means a full class name. "TextView" tries android.view.TextView, then
		// android.widget.TextView, which loads and is stored under both keys.
		if (name.indexOf('.') >= 0) {
			info = getInfoExact(name);
		} else {
			info = null;
			for (String prefix : PREFIXES) {
				info = getInfoExact(prefix + name);
				if (info != null) break;
			}
			sInfoMap.put(name, info);
		}
		return info;
	}

	@Nullable
	private static View createView(
		@Nullable View parent,
		@NonNull final String name,
		@NonNull Context context,
		@NonNull AttributeSet attrs)
	{
		AppCompatDelegate delegate = null;
		if (context instanceof Activity) {
			delegate = ((Activity) context).getDelegate();
		}
		// The delegate gets the first chance; it returns null for tags it does not handle.
		View v = delegate == null ? null : delegate.createView(parent, name, context, attrs);
		if (v == null) {
			Info info = getInfo(name);
			if (info == null) {
				LOG.error("Unknown view %s", name);
				v = null;
			} else if (info.constructor == null) {
				LOG.error("No default constructor for %s", name);
				v = null;
			} else {
				try {
					v = info.constructor.newInstance(context, attrs);
				} catch (Exception e) {
					LOG.error("Failed to inflate %s: %s", name, e);
					v = null;
				}
			}
		}
		// Theme is applied to views from both the delegate and reflection.
		if (v != null) Theme.instance().apply(v);
		return v;
	}

	@Nullable
	public static Class<? extends View> findViewClass(@NonNull String name) {
		Info info = getInfo(name);
		return info == null ? null : info.cls;
	}

	protected static class Factory implements LayoutInflater.Factory2 {

		@Nullable
		@Override
		public View onCreateView(
			@NonNull String name,
			@NonNull Context context,
			@NonNull AttributeSet attrs)
		{
			return createView(null, name, context, attrs);
		}

		@Nullable
		@Override
		public View onCreateView(
			@Nullable View parent,
			@NonNull String name,
			@NonNull Context context,
			@NonNull AttributeSet attrs)
		{
			return createView(parent, name, context, attrs);
		}
	}

}
