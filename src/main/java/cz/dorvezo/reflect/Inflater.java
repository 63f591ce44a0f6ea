package cz.dorvezo.reflect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.lang.reflect.Constructor;

/**
 * Creates objects by class name through the constructor that takes the given parameter types.
 */
public class Inflater<T> {
	private static final Log LOG = new Log(Inflater.class);

	@NonNull private final Class<?>[] mParams;

	public Inflater() {
		this(new Class<?>[0]);
	}

	public Inflater(@NonNull Class<?>[] params) {
		mParams = params;
	}

	/** A new object of the named class made with the arguments, or null if there is no such class or it failed. */
	@Nullable
	@SuppressWarnings("unchecked")
	public T inflate(@NonNull String name, Object... args) {
		Class<?> cls = resolve(name);
		if (cls == null) {
			LOG.error("No class for “%s”", name);
			return null;
		}
		try {
			Constructor<?> constructor = cls.getDeclaredConstructor(mParams);
			constructor.setAccessible(true);
			return (T) constructor.newInstance(args);
		} catch (Exception | LinkageError e) {
			LOG.error("Failed to create %s: %s", cls.getName(), e);
			return null;
		}
	}

	/** The class that the name stands for, or null. */
	@Nullable
	protected Class<?> resolve(@NonNull String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
