/*
 * Checks a theme string, looked up by the key attribute, with a validator built from the method
 * attribute, or from the value attribute when no method is given. The condition holds when that
 * validator reports no error, and it is false every time if neither attribute yields a validator.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.validator.EqualValidator;
import cz.dorvezo.forms.validator.Validator;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

public class StringCondition extends Condition
{
	// -----------------------------------------------
	// Constants
	// -----------------------------------------------

	private static final Log LOG = createLog(StringCondition.class);

	/**
	 * Possible attributes for {@link StringCondition}.
	 *
	 * <p><b>Summary</b></p>
	 * <p>Every condition attribute belonging to this condition
	 * must have its name listed here.</p>
	 *
	 * @see cz.dorvezo.forms.condition.Condition.Attributes
	 */
	public static class Attributes extends Condition.Attributes
	{
		public static final String METHOD = "method";
		public static final String KEY = "key";
		public static final String VALUE = "value";
	}

	// -----------------------------------------------
	// Members
	// -----------------------------------------------

	protected Validator mMethod;
	protected String mKey;
	protected Json mValue;

	// -----------------------------------------------
	// Constructors
	// -----------------------------------------------

	public StringCondition(@Nullable Json.Dict attributes)
	{
		super(attributes);
		// Without attributes, inflate receives null, and key and value are null too.
		mMethod = Validator.inflate(attributes == null ? null : attributes.get(Attributes.METHOD));
		mKey = Types.getString(attributes == null ? null : attributes.get(Attributes.KEY));
		mValue = attributes == null ? null : attributes.get(Attributes.VALUE);
		// A method attribute takes precedence, and a value alone becomes an equality validator on
		// the stored JSON: {"key": "k", "value": "x"} with no method builds an EqualValidator for
		// "x".
		if(mMethod == null && mValue != null)
			mMethod = new EqualValidator(mValue);
		// If mMethod is still null here, evaluate returns false every time.
		if(mMethod == null)
			LOG.error("Invalid specification");
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.Constraint
	// -----------------------------------------------

	@Override
	public void bind(@NonNull Item item) {
		// Nothing to do here.
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.condition.Condition
	// -----------------------------------------------

	@Override
	protected boolean evaluate() {
		// A null result from validate means the string passed; any non-null result counts as
		// failure.
		return mMethod != null && mMethod.validate(Theme.getStringByKey(mKey)) == null;
	}
}
