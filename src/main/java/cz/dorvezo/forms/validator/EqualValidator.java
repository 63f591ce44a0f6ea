/*
 * Refuses any value whose text form differs from the expected one, giving the validator's message,
 * or the default one, for the refusal.
 */
package cz.dorvezo.forms.validator;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Util;
import cz.dorvezo.util.Types;

/**
 * Passes a value that equals the given one, compared as text.
 */
public class EqualValidator extends Validator
{
	public static class Attributes extends Validator.Attributes
	{
		public static final String VALUE = "value";
	}

	@Nullable private final Json mValue;

	public EqualValidator(@Nullable Json value)
	{
		// The cast picks the attributes constructor, so this validator has no message of its own
		// and refuses with the default text.
		super((Json.Dict) null);
		mValue = value;
	}

	public EqualValidator(@Nullable Json.Dict attributes)
	{
		super(attributes);
		mValue = attributes == null ? null : attributes.get(Attributes.VALUE);
	}

	@Nullable
	@Override
	public String validate(@Nullable Object value)
	{
		// Comparing text forms lets a stored value of another type pass when it prints the same.
		return Util.equals(Types.toString(mValue), Types.toString(value)) ? null : getMessage();
	}
}
