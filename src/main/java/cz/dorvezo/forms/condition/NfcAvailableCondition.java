/*
 * True when the device has an NFC adapter at all, since getDefaultAdapter returns null when there
 * is no NFC hardware; whether NFC is switched on is not checked.
 */
package cz.dorvezo.forms.condition;

import android.nfc.NfcAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

public class NfcAvailableCondition extends Condition {

	// <editor-fold defaultstate="collapsed" desc="=== Constructors">

	public NfcAvailableCondition(@Nullable Json.Dict attributes) {
		super(attributes);
	}

	// </editor-fold>

	@Override
	protected boolean evaluate() {
		return NfcAdapter.getDefaultAdapter(AndroidUtil.getContext()) != null;
	}

	@Override
	public void bind(@NonNull Item item) {}
}
