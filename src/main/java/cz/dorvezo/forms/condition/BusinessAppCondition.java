/*
 * True only when the shared GUI context's isBusiness value equals 1, and any other value gives
 * false; bind does nothing, so no widget change triggers re-evaluation from here.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class BusinessAppCondition extends Condition {

	// <editor-fold defaultstate="collapsed" desc="=== Constructors">

	public BusinessAppCondition(@Nullable Json.Dict attributes) {
		super(attributes);
	}

	// </editor-fold>

	@Override
	protected boolean evaluate() {
		return SoftphoneGuiContext.instance().isBusiness.get() == 1;
	}

	@Override
	public void bind(@NonNull Item item) {}
}
