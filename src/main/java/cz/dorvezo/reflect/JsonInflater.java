package cz.dorvezo.reflect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the subclasses of a base class from their type names in JSON ("@"=&lt;type&gt;): the type "styled" of
 * the base JsonDrawable stands for the class StyledJsonDrawable in the base's package. A name with dots is a class
 * name as it is.
 */
public class JsonInflater<T> extends Inflater<T> {
	/** Type names that are short for a longer class name prefix. */
	private static final Map<String, String> ABBREVIATIONS = new HashMap<>();
	static {
		ABBREVIATIONS.put("grad", "Gradient");
		ABBREVIATIONS.put("desc", "Description");
		ABBREVIATIONS.put("prefkey", "PrefKey");
	}

	@NonNull private final Class<T> mBase;

	public JsonInflater(@NonNull Class<T> base, @NonNull Class<?>[] params) {
		super(params);
		mBase = base;
	}

	@Nullable
	@Override
	protected Class<?> resolve(@NonNull String type) {
		if (type.isEmpty()) return null;
		String name = type;
		if (type.indexOf('.') < 0) {
			String prefix = ABBREVIATIONS.get(type);
			if (prefix == null) prefix = Character.toUpperCase(type.charAt(0)) + type.substring(1);
			name = mBase.getPackage().getName() + '.' + prefix + mBase.getSimpleName();
		}
		Class<?> cls = super.resolve(name);
		return cls != null && mBase.isAssignableFrom(cls) ? cls : null;
	}
}
