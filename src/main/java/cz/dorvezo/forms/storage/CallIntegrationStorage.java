/*
 * Stores a boolean preference as the call integration mode: true sets the mode to "managed", and
 * false or reset brings back the mode that was active before. The constructor saves the current
 * mode in a private setting unless it is already "managed", and save and reset read that setting
 * back. None of the methods uses the key argument.
 */
package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Types;

public class CallIntegrationStorage extends PreferencesStorage
{

	private static final String HIVE_CALL_INTEGRATION = "hive_call_integration";
	private static final String KEY_ORIGINAL_VALUE = "key_original_value";

	public CallIntegrationStorage()
	{
		// Save original value to a private store. This key-value is never changed, and is used internally
		String currentMode = SoftphoneGuiContext.instance().callIntegrationMode.get();
		// Because "managed" is never saved, the stored value stays the last non-managed mode. For
		// example, if the mode is "x" it is saved, and a later instance created while the mode is
		// "managed" keeps "x".
		if (!"managed".equals(currentMode))
			Instance.Settings.setPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE, currentMode);
	}

	@Nullable
	@Override
	public Object load(@NonNull String key)
	{
		// True only when the mode is exactly "managed".
		return SoftphoneGuiContext.instance().callIntegrationMode.get().equals("managed");
	}

	@Override
	public void save(@NonNull String key, @Nullable Object value, @Nullable Integer status)
	{
		String originalState = Instance.Settings.getPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE);

		// Turning the switch off restores the mode saved by a constructor.
		SoftphoneGuiContext.instance().callIntegrationMode.set(Types.toBool(value) ? "managed" : originalState);
	}

	@Override
	public void reset(@NonNull String key)
	{
		String originalState = Instance.Settings.getPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE);

		SoftphoneGuiContext.instance().callIntegrationMode.set(originalState);
	}
}
