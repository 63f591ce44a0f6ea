package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.injector.Injector;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.theme.drawable.JsonDrawable;
import cz.dorvezo.theme.matcher.Matcher;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Conversions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The look of the application: values (colours, strings, drawables), files and forms, read from the theme that the
 * application ships in its assets (folder "theme") and from the theme folder that overrides it, if there is one.
 * A key "@name" is the theme's value "name" in theme.json, else the application's resource of that name; any other
 * key is a literal value.
 */
public class Theme {
	private static final Log LOG = createLog(Theme.class);
	private static final String META_THEME = "cz.dorvezo.theme";
	private static final String ASSETS_FOLDER = "theme";
	private static final String VALUES_FILE = "theme";
	private static final String[] JSON = {"json"};
	/**
	 * The reference doubles as the lock for creating the instance.
	 */
	private static final AtomicReference<Theme> sInstance = new AtomicReference<>();
	private static final Class<?>[] JSON_PARAMS = {Json.class};
	private static final JsonInflater<Rule> RULES = new JsonInflater<>(Rule.class, JSON_PARAMS);
	private static final JsonInflater<Matcher> MATCHERS = new JsonInflater<>(Matcher.class, JSON_PARAMS);

	static {
		// A new application drops the cached theme, so the next instance() builds one for it.
		AndroidUtil.onNewApplication(() -> sInstance.set(null));
	}

	@NonNull private Json.Dict mValues = new Json.Dict();

	/** The theme class named by the manifest's meta-data, filled by the injector and loaded. */
	@NonNull
	public static Theme instance() {
		// The lock is taken only when there is no theme yet. The check is repeated under the lock,
		// so create() runs once per application.
		Theme theme = sInstance.get();
		if (theme == null) {
			synchronized (sInstance) {
				theme = sInstance.get();
				if (theme == null) {
					theme = create();
					sInstance.set(theme);
				}
			}
		}
		return theme;
	}

	@NonNull
	private static Theme create() {
		String name = Application.instance().getMetaData().getString(META_THEME);
		// The meta-data holds a class name within this package. Without one, or if nothing is
		// inflated, a plain Theme is used.
		Theme theme = name == null ? null : (Theme) new Inflater<>().inflate(Theme.class.getPackage().getName() + '.' + name);
		if (theme == null) {
			theme = new Theme();
		}
		// Injection comes before load, because a subclass's getThemePath may read injected fields
		// (as CloudphoneTheme does).
		Injector.instance().inject(theme);
		theme.load();
		return theme;
	}

	@NonNull
	public static Log createLog(@NonNull Class<?> cls) {
		return new Log("Theme/" + cls.getSimpleName());
	}

	/** The folder whose files override the shipped theme, or null. */
	@Nullable
	protected File getThemePath() {
		return null;
	}

	/** Reads the theme's values again, e.g. after a new theme was downloaded. */
	public void reload() {
		load();
	}

	private void load() {
		Json.Dict values = new Json.Dict();
		// Shipped values are read first and overriding ones after, so the overriding theme wins
		// for the same key.
		merge(values, open(ASSETS_FOLDER, null, VALUES_FILE, JSON));
		File path = getThemePath();
		if (path != null) {
			merge(values, open(path, null, VALUES_FILE, JSON));
		}
		// The values are replaced only after both files are read.
		mValues = values;
	}

	private static void merge(@NonNull Json.Dict values, @Nullable InputStream in) {
		if (in == null) return;
		Json json = Json.parse(Conversions.toString(in));
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null) {
			LOG.error("Theme values are not a JSON object");
			return;
		}
		// Merging is by top-level key only: a later object, e.g. "views", replaces the earlier one
		// whole.
		for (Map.Entry<String, Json> entry : dict) {
			values.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Opens the theme's file {@code [folder/]name.extension} with the first extension there is a file for, in the
	 * overriding theme folder first, then in the shipped theme.
	 *
	 * @return the file's stream, or null if the theme has no such file.
	 */
	@Nullable
	public InputStream open(@Nullable File folder, @NonNull String name, @NonNull String[] extensions) {
		File path = getThemePath();
		InputStream in = path == null ? null : open(path, folder, name, extensions);
		// The overriding folder is tried first, then the shipped assets.
		return in != null ? in : open(ASSETS_FOLDER, folder, name, extensions);
	}

	@Nullable
	private static InputStream open(@NonNull File path, @Nullable File folder, @NonNull String name, @NonNull String[] extensions) {
		for (String extension : extensions) {
			// The folder is relative to the theme path, e.g. forms/<name>.json.
			File file = new File(folder == null ? path : new File(path, folder.getPath()), name + '.' + extension);
			if (file.isFile()) {
				try {
					return new FileInputStream(file);
				} catch (IOException e) {
					LOG.warning("Cannot read %s: %s", file, e);
				}
			}
		}
		return null;
	}

	@Nullable
	private static InputStream open(@NonNull String assets, @Nullable File folder, @NonNull String name, @NonNull String[] extensions) {
		String prefix = assets + '/' + (folder == null ? "" : folder.getPath() + '/') + name + '.';
		for (String extension : extensions) {
			try {
				// A missing asset throws IOException, and the next extension is tried.
				return AndroidUtil.getApplicationContext().getAssets().open(prefix + extension);
			} catch (IOException ignored) {
			}
		}
		return null;
	}

	/** The theme's own value of a "@name" key, or null. */
	@Nullable
	private static Json value(@NonNull String key) {
		// Reading a value goes through instance(), so it may create and load the theme.
		return key.startsWith("@") ? instance().mValues.get(key.substring(1)) : null;
	}

	private static int resource(@NonNull String key, @NonNull String type) {
		Context context = AndroidUtil.getApplicationContext();
		// getIdentifier gives 0 when there is no such resource, and callers then return null.
		return key.startsWith("@") ? context.getResources().getIdentifier(key.substring(1), type, context.getPackageName()) : 0;
	}

	@Nullable
	public static String getString(@Nullable String key) {
		if (key == null) return null;
		Json value = value(key);
		// A string value is a key again, so "@a" may lead to "@b", a resource or a literal.
		if (value != null) return value.isString() ? getString(value.asString()) : value.getString();
		if (!key.startsWith("@")) return key;
		int id = resource(key, "string");
		return id == 0 ? null : AndroidUtil.getString(id);
	}

	@Nullable
	public static String getString(@Nullable Json json) {
		return json == null ? null : getString(json.getString());
	}

	/** The string that the theme or the resources hold under the key, without "@". */
	@Nullable
	public static String getStringByKey(@NonNull String key) {
		return getString('@' + key);
	}

	@ColorInt
	@Nullable
	public static Integer getColor(@Nullable String key) {
		if (key == null) return null;
		Json value = value(key);
		// A theme colour is resolved again, as a key or a literal.
		if (value != null) return getColor(value.asString());
		if (!key.startsWith("@")) return Colors.parse(key);
		int id = resource(key, "color");
		return id == 0 ? null : ContextCompat.getColor(AndroidUtil.getContext(), id);
	}

	/** The colour, or transparent if there is none. */
	@ColorInt
	public static int getColorInt(@Nullable String key) {
		Integer color = getColor(key);
		// 0 is transparent black.
		return color == null ? 0 : color;
	}

	@Nullable
	public static Drawable getDrawable(@Nullable String key) {
		if (key == null) return null;
		Json value = value(key);
		if (value != null) return getDrawable(value);
		if (!key.startsWith("@")) {
			Integer color = Colors.parse(key);
			return color == null ? null : new ColorDrawable(color);
		}
		int id = resource(key, "drawable");
		try {
			return id == 0 ? null : ContextCompat.getDrawable(AndroidUtil.getContext(), id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** A drawable from a theme value: a key, or an object that describes a {@link JsonDrawable}. */
	@Nullable
	public static Drawable getDrawable(@Nullable Json json) {
		if (json == null) return null;
		if (json.isDict()) {
			JsonDrawable drawable = JsonDrawable.inflate(json.asDict());
			return drawable == null ? null : drawable.get();
		}
		return getDrawable(json.asString());
	}

	/**
	 * Applies the theme's rules for the view, by the name of its id: theme.json's "views" object maps an id name to
	 * a list of rules ({ "@"=&lt;rule type&gt;, …, "if"={ "@"=&lt;matcher type&gt;, … } }). A view that is an
	 * {@link OnThemeListener} may take a rule itself.
	 */
	public void apply(@NonNull View view) {
		// A missing "views" and one that is not an object both give null.
		Json.Dict views = mValues.get("views") == null ? null : mValues.get("views").asDict();
		if (views == null || view.getId() == View.NO_ID) return;
		Json rules;
		try {
			// Ids that are not resources (e.g. generated ones) throw NotFoundException, and the
			// view gets no rules.
			rules = views.get(view.getResources().getResourceEntryName(view.getId()));
		} catch (Resources.NotFoundException e) {
			return;
		}
		if (rules == null || !rules.isArray()) return;
		for (Json json : rules.asArray()) {
			Json condition = json.isDict() ? json.asDict().get("if") : null;
			// An "if" that is not an object, or names no known matcher, skips its rule.
			Matcher matcher = condition == null || !condition.isDict() ? null : MATCHERS.inflate(type(condition), condition);
			if (condition != null && (matcher == null || !matcher.match(view))) continue;
			// Rules apply in list order; entries that are not objects are skipped.
			Rule rule = json.isDict() ? RULES.inflate(type(json), json) : null;
			if (rule != null && !(view instanceof OnThemeListener && ((OnThemeListener) view).onTheme(rule))) {
				rule.apply(view);
			}
		}
	}

	@NonNull
	private static String type(@NonNull Json json) {
		Json type = json.asDict().get("@");
		// Without an "@" type the name is empty.
		return type == null ? "" : type.getString();
	}

	/** The description of the named form (file forms/&lt;name&gt;.json of the theme), or null. */
	@Nullable
	public static Json getForm(@NonNull String name) {
		InputStream in = instance().open(new File("forms"), name, JSON);
		return in == null ? null : Json.parse(Conversions.toString(in));
	}
}
