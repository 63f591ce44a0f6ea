package cz.dorvezo.forms.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A form item that shows a value and lets the user change it. JSON: {"@":"switch", "title":…, …} stands for
 * {@link SwitchWidget}; the Attributes classes name the keys each widget reads.
 */
public abstract class Widget extends Item
{
	private static final Log LOG = createLog(Widget.class);
	/**
	 * Widgets are made through a constructor that takes a Json.Dict, the parameter types given
	 * here.
	 */
	private static final JsonInflater<Widget> INFLATER = new JsonInflater<>(Widget.class, new Class<?>[] {Json.Dict.class});

	/** Hears each change of a widget's value. */
	public interface Listener
	{
		void onValueChanged(@NonNull Object value);
	}

	public static class Attributes extends Item.Attributes
	{
		/** Optional, the title; a "@name" key of the theme or a plain text. */
		public static final String TITLE = "title";
		/** Optional, the text below the title. */
		public static final String DESCRIPTION = "description";
		/** Optional boolean, whether the user may not change the value. */
		public static final String READ_ONLY = "readOnly";
	}

	@Nullable protected String mTitle;
	@Nullable protected String mDescription;
	protected boolean mReadOnly;
	@Nullable private Object mValue;
	@NonNull private final List<Listener> mListeners = new ArrayList<>();

	protected Widget(@NonNull Log log, @Nullable Json.Dict attributes)
	{
		super(attributes);
		if (attributes != null)
		{
			mTitle = Theme.getString(attributes.get(Attributes.TITLE));
			mDescription = Theme.getString(attributes.get(Attributes.DESCRIPTION));
			// A missing or unreadable readOnly means editable.
			mReadOnly = Types.toBool(attributes.get(Attributes.READ_ONLY), false);
		}
	}

	@NonNull
	public static Log createLog(@NonNull Class<?> cls)
	{
		return new Log("Forms/" + cls.getSimpleName());
	}

	/** The widget that the JSON object describes, or null if it describes none. */
	@Nullable
	public static Widget inflate(@Nullable Json json)
	{
		Json.Dict attributes = json == null ? null : json.asDict();
		// Without a type there is no class to make, so the result is null.
		String type = attributes == null ? null : Types.asString(attributes.get(Attributes.TYPE));
		if (type == null)
		{
			LOG.error("Widget without type: %s", json);
			return null;
		}
		return INFLATER.inflate(type, attributes);
	}

	@Nullable
	public String getTitle()
	{
		return mTitle;
	}

	@Nullable
	public Object getValue()
	{
		return mValue;
	}

	public void bindListener(@NonNull Listener listener)
	{
		// Binding the same listener twice still calls it once per change.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	/** Takes the value that the user (or the widget) set and tells the listeners. */
	protected void valueChanged(@NonNull Object newValue)
	{
		// The value is set before the listeners run, so getValue() in a listener gives the new
		// one.
		setValue(newValue);
		// Iterates a copy, so a listener may bind another while it is being told.
		for (Listener listener : new ArrayList<>(mListeners))
			listener.onValueChanged(newValue);
	}

	/** Sets the value without telling anyone, e.g. when it is loaded. */
	protected void setValue(@Nullable Object value)
	{
		// Listeners are not told; callers that report a change use valueChanged.
		mValue = value;
	}

	/** Loads the widget's value from the storage. */
	public void load(@NonNull Storage storage)
	{
	}

	/** Saves the widget's value to the storage. */
	public void save(@NonNull Storage storage)
	{
	}

	/** Null if the value may be saved to the storage, else the message that says why not (the widget shows it too). */
	@Nullable
	public String validate(@NonNull Storage storage)
	{
		return null;
	}

	/** Takes the result of an activity the widget started; false if the request is not the widget's. */
	public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		return false;
	}

	/** The title above the description (if there is one), as a column. */
	@NonNull
	protected LinearLayout createTexts(@NonNull Context context)
	{
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = (TextView) createTitleView(context);
		// A null title shows an empty line.
		title.setText(mTitle);
		// Title at index 0, description at 1; SelectWidget and TextWidget insert their own view at
		// 1 and count on this order.
		texts.addView(title);
		if (mDescription != null)
		{
			TextView description = (TextView) createDescriptionView(context);
			description.setText(mDescription);
			description.setEnabled(false);
			texts.addView(description);
		}
		return texts;
	}

	/** The title and description with the switch at their end, as a row. */
	@NonNull
	protected LinearLayout createSwitchRow(@NonNull Context context, @NonNull SwitchCompat view)
	{
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1: the texts take whatever width the switch leaves.
		row.addView(createTexts(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMarginEnd(Units.dp(16));
		row.addView(view, params);
		return row;
	}

	@NonNull
	protected View createTitleView(@NonNull Context context)
	{
		TextView view = new TextView(context);
		TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Material_Subhead);
		int padding = Units.dp(16);
		view.setPadding(padding, padding, padding, padding);
		ViewUtil.applyFont(view);
		return view;
	}

	@NonNull
	protected View createDescriptionView(@NonNull Context context)
	{
		TextView view = new TextView(context);
		TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Material_Body1);
		int padding = Units.dp(16);
		// No top padding, so the description sits close under the title, which has padding all
		// round.
		view.setPadding(padding, 0, padding, padding);
		ViewUtil.applyFont(view);
		return view;
	}
}
