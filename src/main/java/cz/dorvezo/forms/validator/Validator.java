package cz.dorvezo.forms.validator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

/**
 * Checks a value, described by JSON: {"@":"equal", "value":…, "message":…} stands for {@link EqualValidator}.
 */
public abstract class Validator
{
	private static final Log LOG = new Log(Validator.class);
	/**
	 * Validator classes are built through a constructor that takes the Json.Dict of attributes.
	 */
	private static final JsonInflater<Validator> INFLATER = new JsonInflater<>(Validator.class, new Class<?>[] {Json.Dict.class});

	public static class Attributes
	{
		public static final String TYPE = "@";

		/** Optional, the text that says why a value is refused; a "@name" key of the theme or a plain text. */
		public static final String MESSAGE = "message";
	}

	@Nullable private final String mMessage;

	protected Validator(@Nullable Json.Dict attributes)
	{
		// The message is resolved once, when the validator is made.
		mMessage = attributes == null ? null : Theme.getString(attributes.get(Attributes.MESSAGE));
	}

	/** The validator that the JSON object describes, or null if it describes none. */
	@Nullable
	public static Validator inflate(@Nullable Json json)
	{
		Json.Dict attributes = json == null ? null : json.asDict();
		// A missing or non-object description is dropped without a log, unlike one that has no
		// type.
		if (attributes == null)
			return null;
		String type = Types.asString(attributes.get(Attributes.TYPE));
		if (type == null)
		{
			LOG.error("Validator without type: %s", json);
			return null;
		}
		return INFLATER.inflate(type, attributes);
	}

	/** Null if the value passes, else the message that says why it doesn't. */
	@Nullable
	public abstract String validate(@Nullable Object value);

	@NonNull
	protected String getMessage()
	{
		// Without a message in the JSON, the generic invalid-value text is used.
		return mMessage != null ? mMessage : AndroidUtil.getString(R.string.invalid_value);
	}
}
