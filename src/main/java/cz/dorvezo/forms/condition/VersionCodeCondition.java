package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

public class VersionCodeCondition extends Condition {

	// <editor-fold defaultstate="collapsed" desc="=== Constants">

	/**
	 * Possible attributes for {@link VersionCodeCondition}.
	 *
	 * <p><b>Summary</b></p>
	 * <p>Every condition attribute belonging to this condition
	 * must have its name listed here.</p>
	 *
	 * @see Condition.Attributes
	 */
	public static class Attributes extends Condition.Attributes {

		public static final String MIN_VERSION_CODE = "min";
		public static final String MAX_VERSION_CODE = "max";
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="=== Members">

	private int mMinVersionCode;
	private int mMaxVersionCode;

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="=== Constructors">

	public VersionCodeCondition(@Nullable Json.Dict attributes) {
		super(attributes);
		// With no attributes, the range is 0 to Integer.MAX_VALUE, so every version passes. With
		// attributes but no "min", the lower bound is 1; for example, {"max": 100} accepts codes 1
		// to 100.
		mMinVersionCode = (attributes == null) ? 0 : Types.getInt(attributes.get(VersionCodeCondition.Attributes.MIN_VERSION_CODE), 1);
		mMaxVersionCode = (attributes == null) ? Integer.MAX_VALUE : Types.getInt(attributes.get(VersionCodeCondition.Attributes.MAX_VERSION_CODE), Integer.MAX_VALUE);
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="=== Methods">

	@Override
	protected boolean evaluate() {
		final int versionCode = AndroidUtil.getApplicationVersionCode();
		// Both bounds are inclusive, and a min above max makes the condition always false.
		return (versionCode >= mMinVersionCode) && (versionCode <= mMaxVersionCode);
	}

	@Override
	public void bind(@NonNull Item item) {
		// Nothing to do here.
	}

	// </editor-fold>

}
