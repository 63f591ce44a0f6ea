package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where a form loads its values from and saves them to, each value under its widget's key.
 */
public interface Storage
{
	/** The value stored under the key, or null if there is none. */
	@Nullable
	Object load(@NonNull String key);

	/**
	 * Stores the value under the key.
	 *
	 * @param status a status that the storage may keep with the value or check; null for none
	 */
	void save(@NonNull String key, @Nullable Object value, @Nullable Integer status);

	/** Forgets the value stored under the key, so that its default applies again. */
	void reset(@NonNull String key);

	/** Whether a value with the status may be stored under the key. */
	boolean canSave(@NonNull String key, @Nullable Integer status);
}
