package cz.dorvezo.forms.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A draggable list of entries whose value is the comma separated list of the enabled entries' values, in the order
 * they show. Subclasses fill the enabled and disabled entries from the value ({@link #loadItems}); the enabled
 * ones then show in the value's order.
 */
public abstract class Item extends DraggableList implements DraggableAdapter.OnItemOrderChanged
{
	public static class Attributes extends DraggableList.Attributes
	{
	}

	@NonNull protected final List<ItemData<String>> mEnabledItems = new ArrayList<>();
	@NonNull protected final List<ItemData<String>> mDisabledItems = new ArrayList<>();

	protected Item(@NonNull Log log, @Nullable Json.Dict attributes)
	{
		super(log, attributes);
	}

	/** Fills the enabled and disabled entries from the value. */
	protected abstract void loadItems();

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		// The lists are rebuilt after the value is set, then passed to the adapter if a view
		// already exists.
		reloadItems();
		DraggableAdapter adapter = getAttachedAdapter();
		if (adapter != null)
			adapter.setItems(mEnabledItems, mDisabledItems);
	}

	@Override
	protected void valueChanged(@NonNull Object newValue)
	{
		super.valueChanged(newValue);
		reloadItems();
	}

	@Override
	protected void onAdapterCreated(@NonNull DraggableAdapter adapter)
	{
		// The value may have been loaded before the view existed.
		reloadItems();
		adapter.setItems(mEnabledItems, mDisabledItems);
	}

	private void reloadItems()
	{
		loadItems();
		// The value's order, e.g. "b,a" gives [b, a]. An empty value gives [""].
		List<String> order = Arrays.asList(Types.toString(getValue(), "").split(","));
		// Entries missing from the value get index -1 and sort first. The sort is stable, so
		// entries with equal indexes keep their loaded order.
		Collections.sort(mEnabledItems, (a, b) -> order.indexOf(a.getValue()) - order.indexOf(b.getValue()));
	}
}
