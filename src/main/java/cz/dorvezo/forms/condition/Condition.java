package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.util.Types;

/**
 * A condition under which a form item shows, described by JSON: {"@":"nfcAvailable"} stands for
 * {@link NfcAvailableCondition}. A condition that depends on a widget binds to it ({@link #bind}) and reports
 * each change of its result to the item it belongs to.
 */
public abstract class Condition implements Item.BindingListener
{
	private static final Log LOG = createLog(Condition.class);
	/**
	 * Condition classes are built through a constructor that takes the Json.Dict of attributes.
	 */
	private static final JsonInflater<Condition> INFLATER = new JsonInflater<>(Condition.class, new Class<?>[] {Json.Dict.class});

	/**
	 * Attributes of every condition.
	 */
	public static class Attributes
	{
		/** The condition's type, e.g. "permission" for {@link PermissionCondition}. */
		public static final String TYPE = "@";
	}

	@Nullable private Item mOwner;
	/**
	 * Null until the first evaluation, so the first result always counts as a change.
	 */
	@Nullable private Boolean mMet;

	/**
	 * The attributes are unused here; subclasses read their own.
	 */
	protected Condition(@Nullable Json.Dict attributes)
	{
	}

	@NonNull
	public static Log createLog(@NonNull Class<?> cls)
	{
		// Conditions log the same way widgets do.
		return Widget.createLog(cls);
	}

	/** The condition that the JSON object describes, or null if it describes none. */
	@Nullable
	public static Condition inflate(@Nullable Json json)
	{
		Json.Dict attributes = json == null ? null : json.asDict();
		// Null JSON, a non-object or a missing type all give null.
		String type = attributes == null ? null : Types.asString(attributes.get(Attributes.TYPE));
		if (type == null)
		{
			LOG.error("Condition without type: %s", json);
			return null;
		}
		return INFLATER.inflate(type, attributes);
	}

	/** Makes the item the one whose visibility this condition decides. */
	public void setOwner(@NonNull Item owner)
	{
		mOwner = owner;
	}

	public boolean isMet()
	{
		// Evaluated once on first use; later results come only through refresh or
		// conditionChanged.
		if (mMet == null)
			mMet = evaluate();
		return mMet;
	}

	/** Evaluates the condition again. */
	public void refresh()
	{
		conditionChanged(evaluate());
	}

	protected abstract boolean evaluate();

	/** Takes the new result and tells the item if it changed. */
	protected void conditionChanged(boolean met)
	{
		// A first result always counts as a change, even though there is no earlier one to differ
		// from.
		boolean changed = mMet == null || mMet != met;
		mMet = met;
		// Without an owner the result is still kept.
		if (changed && mOwner != null)
			mOwner.onConditionChanged(this);
	}
}
