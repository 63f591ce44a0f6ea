package cz.dorvezo.forms;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A part of a form (a widget, or the form itself), described by JSON attributes. It shows only while each of its
 * conditions is met.
 */
public abstract class Item
{
	/** Binds itself to the items of a form, e.g. a condition that listens to a widget's value. */
	public interface BindingListener
	{
		void bind(@NonNull Item item);
	}

	public static class Attributes
	{
		/** The item's type: "switch" stands for SwitchWidget, "nfcAvailable" for NfcAvailableCondition. */
		public static final String TYPE = "@";

		/**
		 * Optional, JSON array of conditions, e.g. [{"@":"nfcAvailable"}]; the item shows only while all are met.
		 */
		public static final String CONDITIONS = "conditions";
	}

	@NonNull protected final List<Condition> mConditions = new ArrayList<>();
	@Nullable private View mView;

	protected Item(@Nullable Json.Dict attributes)
	{
		// With no attributes or no conditions array, the item has no conditions and always shows.
		Json.Array conditions = attributes == null ? null : Types.asArray(attributes.get(Attributes.CONDITIONS));
		if (conditions == null)
			return;
		for (Json json : conditions)
		{
			// Entries that Condition.inflate can't make (null) are skipped, so they never hide the
			// item.
			Condition condition = Condition.inflate(json);
			if (condition != null)
			{
				// The owner is set so the condition can report changes through onConditionChanged.
				condition.setOwner(this);
				mConditions.add(condition);
			}
		}
	}

	/** Adds the listeners that want to bind to the items of the form: this item's conditions. */
	public void collectListeners(@NonNull Set<BindingListener> listeners)
	{
		// A Set, so a listener collected from several items is bound to each item once.
		listeners.addAll(mConditions);
	}

	/** Binds each of the listeners to this item. */
	public void bindListeners(@NonNull Set<BindingListener> listeners)
	{
		for (BindingListener listener : listeners)
			listener.bind(this);
	}

	/** Whether each of the item's conditions is met. */
	public boolean isShown()
	{
		// An item without conditions is shown.
		for (Condition condition : mConditions)
		{
			if (!condition.isMet())
				return false;
		}
		return true;
	}

	/** The item's view, made the first time it is asked for; null if the item has none. */
	@Nullable
	public View getView(@NonNull Activity activity)
	{
		if (mView == null)
		{
			mView = createView(activity);
			// The new view gets the current visibility at once; later changes come through
			// onConditionChanged.
			updateVisibility();
		}
		return mView;
	}

	@Nullable
	protected abstract View createView(@NonNull Activity activity);

	public boolean viewCreated()
	{
		return mView != null;
	}

	/** Evaluates the conditions again, e.g. when the screen shows again. */
	public void refresh()
	{
		for (Condition condition : mConditions)
			condition.refresh();
	}

	/** Called by one of the item's conditions when its result changed. */
	public void onConditionChanged(@NonNull Condition condition)
	{
		updateVisibility();
	}

	private void updateVisibility()
	{
		// Before the view exists there is nothing to hide; getView applies the visibility when it
		// makes the view.
		if (mView != null)
			mView.setVisibility(isShown() ? View.VISIBLE : View.GONE);
	}
}
