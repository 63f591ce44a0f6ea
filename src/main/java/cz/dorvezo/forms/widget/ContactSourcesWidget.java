/*
 * Builds a draggable list of contact sources from the form message's options array and keeps each
 * source under its option value. The widget's value is a comma-separated string of enabled values.
 * loadItems splits that string to sort every known source into the enabled or disabled list, and
 * onOrderChanged writes a new string and re-sorts. Tapping an enabled source that names a form
 * opens PreferencesActivity on that form.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.settings.ContactSourceAdapter;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.HashMap;

public class ContactSourcesWidget extends Item
{
	private static final Log LOG = Widget.createLog(ContactSourcesWidget.class);
	/**
	 * Keyed by option value, so a later option with the same value replaces an earlier one.
	 */
	private HashMap<String, Item> mContactSources = new HashMap<>();

	public ContactSourcesWidget(@Nullable Json.Dict msg)
	{
		super(LOG, msg);

		// With no message, or no options array, the map stays empty and both lists load empty.
		if (msg == null)
			return;

		Json list = msg.get(Attributes.OPTIONS);
		Json.Array array = Types.asArray(list);
		if (array == null)
			return;

		for (Json no : array)
		{
			Json.Dict dict = no.asDict();
			// Entries that are not dictionaries are skipped.
			if (dict == null)
				continue;

			String value = Types.toString(dict.get(Attributes.VALUE));
			Item item =
					new Item(Theme.getString(dict.get(Attributes.TITLE)), Theme.getString(dict.get(Attributes.DESCRIPTION)), value, Types.toString(dict.get(Attributes.FORM)));
			mContactSources.put(value, item);
		}
	}

	@Override
	protected void loadItems()
	{
		mEnabledItems.clear();
		mDisabledItems.clear();
		String item = Types.toString(getValue(), "");
		// Example: the value "a,b" splits to ["a","b"], so a source with value "c" goes to the
		// disabled list. An empty value splits to [""], which enables no source unless one has an
		// empty value.
		String[] list = item.split(",");

		for (Item ct : mContactSources.values())
		{
			if (Util.contains(list, ct.getValue()))
			{
				mEnabledItems.add(ct);
				// Only enabled sources show their description.
				ct.setShowDescription(true);
			}
			else
			{
				mDisabledItems.add(ct);
				ct.setShowDescription(false);
			}
		}
	}

	@Override
	public void onOrderChanged(@NonNull String value)
	{
		// Removes one trailing comma, so "a,b," is stored as "a,b".
		if (value.endsWith(","))
			value = value.substring(0, value.length() - 1);
		// The new value is stored first because loadItems re-sorts from getValue().
		valueChanged(value);
		loadItems();
		getAdapter().notifyDataSetChanged();
	}

	@Override
	@NonNull
	protected DraggableAdapter getAdapter()
	{
		// Every call builds a new adapter and registers this widget for its order-change events.
		ContactSourceAdapter adapter =
				new ContactSourceAdapter(AndroidUtil.getContext(), mDragStartListener, getTitleEnabled(), getTitleDisabled(), mItemClickedListener);

		adapter.setOnItemOrderChanged(this);

		return adapter;
	}

	public static class Attributes extends DraggableList.Attributes
	{
		/**
		 * Optional, JSON array, items in the form don't have to be listed here
		 *
		 * @see Item
		 */
		public static final String OPTIONS = "options";

		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";

		/**
		 * Value is comma separated list of enabled items. Items are listed in the order the views
		 * should appear.
		 * <p>
		 * String
		 */
		public static final String VALUE = "value";

		/**
		 * Name of the form opened when an enabled source is tapped; if it is empty, the tap does
		 * nothing.
		 */
		public static final String FORM = "form";
	}

	public static class Item extends ItemData<String>
	{

		private String mForm;

		public Item(String title, String description, String value, String form)
		{
			super(title, description, value, false, true);
			mForm = form;
		}

		public String getForm()
		{
			return mForm;
		}
	}

	/**
	 * Primary and secondary taps both go through onItemSecondaryActionClicked.
	 */
	DraggableAdapter.ItemClickedListener mItemClickedListener = new DraggableAdapter.ItemClickedListener()
	{
		@Override
		public void onItemPrimaryActionClicked(@NonNull String value)
		{
			//Equivalent to onItemSecondaryActionClicked
			onItemSecondaryActionClicked(value);
		}

		@Override
		public void onItemSecondaryActionClicked(@NonNull String value)
		{
			Item item = mContactSources.get(value);

			// Only sources in the current enabled value open their form.
			if (Util.contains(Types.toString(getValue(), "").split(","), value))
			{
				if (!TextUtils.isEmpty(item.getForm()))
				{
					AndroidUtil.getContext().startActivity(new Intent(AndroidUtil.getContext(), PreferencesActivity.class)
							.putExtra("FORM_NAME", item.getForm())
							.putExtra("LABEL", item.getTitle()));
				}
			}
		}
	};
}
