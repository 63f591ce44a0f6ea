package cz.dorvezo.forms.condition;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.PermissionWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.util.Types;

public class PermissionCondition extends Condition implements Widget.Listener {

	// <editor-fold defaultstate="collapsed" desc="=== Constants">

	/**
	 * Attributes for {@link PermissionCondition}.
	 *
	 * <p><b>Summary</b></p>
	 * <p>Every condition attribute belonging to this condition
	 * must have its name listed here.</p>
	 *
	 * @see Condition.Attributes
	 */
	public static class Attributes extends Condition.Attributes {

		public static final String PERMISSION = "permission";
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="=== Members">

	@Nullable
	private String mPermission;

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="=== Constructors">

	public PermissionCondition(@Nullable Json.Dict attributes) {
		super(attributes);
		if (attributes != null) {
			mPermission = Types.getString(attributes.get(Attributes.PERMISSION));
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="=== Methods">

	@Override
	protected boolean evaluate() {
		// A null or empty permission gives false before checkPermission is reached.
		return !TextUtils.isEmpty(mPermission) && AndroidUtil.checkPermission(mPermission);
	}

	@Override
	public void bind(@NonNull Item item) {
		// Only a PermissionWidget gets the listener, so a change made through that widget
		// re-evaluates the condition; other items are not watched.
		if (item instanceof PermissionWidget) {
			((PermissionWidget) item).bindListener(this);
		}
	}

	@Override
	public void onValueChanged(@NonNull Object value) {
		// The value is ignored; the permission state is checked again.
		conditionChanged(evaluate());
	}

	// </editor-fold>
}
