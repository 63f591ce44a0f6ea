package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.util.Types;

/**
 * Keeps form values in the settings ({@link Instance#preferences}): a widget's key is the name of the setting.
 * A declared setting keeps its type and default; any other name is a text setting.
 */
public class PreferencesStorage implements Storage
{
	@Nullable
	@Override
	public Object load(@NonNull String key)
	{
		Preferences.Key<Object> setting = getKey(key);
		return setting == null ? null : setting.get();
	}

	@Override
	public void save(@NonNull String key, @Nullable Object value, @Nullable Integer status)
	{
		Preferences.Key<Object> setting = getKey(key);
		if (setting != null)
			setting.set(Types.toString(value));
	}

	@Override
	public void reset(@NonNull String key)
	{
		Preferences.Key<Object> setting = getKey(key);
		if (setting != null)
			setting.reset();
	}

	@Override
	public boolean canSave(@NonNull String key, @Nullable Integer status)
	{
		// Only checks that the settings exist; the key and status are not checked.
		return Instance.preferences != null;
	}

	@Nullable
	private static Preferences.Key<Object> getKey(@NonNull String name)
	{
		Preferences preferences = Instance.preferences;
		// Null before the settings exist. load then gives null, and save and reset do nothing.
		return preferences == null ? null : preferences.new Key<>(name);
	}
}
