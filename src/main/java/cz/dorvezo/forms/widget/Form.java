package cz.dorvezo.forms.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A form: a title and a list of widgets, described by JSON (the theme's forms/&lt;name&gt;.json):
 * {"title":"@settings", "items":[{"@":"switch", "key":"…", "title":…, "conditions":[…]}, …]}.
 * Its view is a toolbar with the title above the widgets' views.
 */
public class Form extends Item
{
	private static final Log LOG = Widget.createLog(Form.class);

	public static class Attributes extends Item.Attributes
	{
		/** Optional, the form's title. */
		public static final String TITLE = "title";
		/** JSON array of the widgets, in the order they show. */
		public static final String ITEMS = "items";
	}

	@Nullable private final String mTitle;
	@NonNull private final List<Widget> mWidgets = new ArrayList<>();

	public Form(@Nullable Json.Dict attributes)
	{
		super(attributes);
		mTitle = attributes == null ? null : Theme.getString(attributes.get(Attributes.TITLE));
		Json.Array items = attributes == null ? null : Types.asArray(attributes.get(Attributes.ITEMS));
		if (items == null)
			return;
		for (Json json : items)
		{
			Widget widget = Widget.inflate(json);
			// Entries that describe no widget are dropped; the rest keep their order.
			if (widget != null)
				mWidgets.add(widget);
		}
	}

	/** The form that the JSON describes; an empty form if there is no description. */
	@NonNull
	public static Form inflate(@Nullable Json json)
	{
		Json.Dict attributes = json == null ? null : json.asDict();
		// The problem is logged but an empty form is still returned, so callers never get null.
		if (attributes == null)
			LOG.error("No form description");
		return new Form(attributes);
	}

	@NonNull
	public List<Widget> getWidgets()
	{
		// A read-only view; the widget list is filled only by the constructor.
		return Collections.unmodifiableList(mWidgets);
	}

	@Override
	public void collectListeners(@NonNull Set<BindingListener> listeners)
	{
		super.collectListeners(listeners);
		for (Widget widget : mWidgets)
			widget.collectListeners(listeners);
	}

	@Override
	public void bindListeners(@NonNull Set<BindingListener> listeners)
	{
		super.bindListeners(listeners);
		for (Widget widget : mWidgets)
			widget.bindListeners(listeners);
	}

	public void load(@NonNull Storage storage)
	{
		for (Widget widget : mWidgets)
			widget.load(storage);
	}

	/** Saves the values the user changed that pass their validators. */
	public void save(@NonNull Storage storage)
	{
		// Each widget decides for itself; unchanged or refused values are skipped there.
		for (Widget widget : mWidgets)
			widget.save(storage);
	}

	/** Whether each shown widget's value may be saved; the widgets show why not. */
	public boolean validate(@NonNull Storage storage)
	{
		boolean valid = true;
		for (Widget widget : mWidgets)
		{
			// Hidden widgets are not checked. Every shown widget is checked, even after an earlier
			// refusal, so each one shows its own message.
			if (widget.isShown() && widget.validate(storage) != null)
				valid = false;
		}
		return valid;
	}

	@Override
	public void refresh()
	{
		super.refresh();
		for (Widget widget : mWidgets)
			widget.refresh();
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		// Inflated without a parent; the activity sets it as its content.
		View view = activity.getLayoutInflater().inflate(R.layout.form, null);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(mTitle);
		ViewGroup items = view.findViewById(R.id.form_items);
		for (Widget widget : mWidgets)
		{
			View item = widget.getView(activity);
			// A widget without a view takes no place in the form.
			if (item != null)
				items.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}
}
