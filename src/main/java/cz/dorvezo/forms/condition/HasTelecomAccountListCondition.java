/*
 * True when TelecomUtil reports the calling-account list screen is available; bind does nothing,
 * so widget changes never trigger re-evaluation here.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

public class HasTelecomAccountListCondition extends Condition {

	public HasTelecomAccountListCondition(@Nullable Json.Dict attributes) {
		super(attributes);
	}

	@Override
	protected boolean evaluate() {
		return TelecomUtil.isCallingAccountListScreenAvailable();
	}

	@Override
	public void bind(@NonNull Item item) {

	}
}
