package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One value out of a list of options; the chosen one's title shows below the widget's title, and a tap opens the
 * list to choose from.
 */
public class SelectWidget extends KeyedWidget
{
	private static final Log LOG = createLog(SelectWidget.class);

	public static class Attributes extends KeyedWidget.Attributes
	{
		/** JSON array of the options: {"title":…, "value":…}. */
		public static final String OPTIONS = "options";
		/** An option's value. */
		public static final String VALUE = "value";
	}

	/** The options' values and titles, in the same order. */
	@NonNull protected final List<Json> mValues = new ArrayList<>();
	/**
	 * Kept in step with mValues: the title of the option at index i is at i here.
	 */
	@NonNull protected final List<String> mTitles = new ArrayList<>();
	@Nullable private TextView mSelected;

	public SelectWidget(@Nullable Json.Dict attributes)
	{
		super(LOG, attributes);
		Json.Array options = attributes == null ? null : Types.asArray(attributes.get(Attributes.OPTIONS));
		if (options == null)
		{
			LOG.error("Select without options");
			return;
		}
		for (Json option : options)
		{
			Json.Dict dict = option.asDict();
			Json value = dict == null ? null : dict.get(Attributes.VALUE);
			// An option without a value is left out, so positions count only options that have
			// one.
			if (value == null)
				continue;
			String title = Theme.getString(dict.get(Attributes.TITLE));
			mValues.add(value);
			// Without a title, the option shows its value's text.
			mTitles.add(title != null ? title : Types.toString(value, ""));
		}
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		setSelectedValue();
	}

	@Override
	protected void valueChanged(@NonNull Object newValue)
	{
		super.valueChanged(newValue);
		setSelectedValue();
	}

	/** The user chose the option at the position. */
	protected void onItemSelected(int position)
	{
		valueChanged(mValues.get(position));
	}

	/** The position of the option with the value, or -1. */
	protected int getItemPositionByValue(@Nullable Object value)
	{
		// Values are compared as text, so a stored 1 matches an option value "1".
		String text = Types.toString(value);
		for (int i = 0; i < mValues.size(); i++)
		{
			if (Util.equals(Types.toString(mValues.get(i)), text))
				return i;
		}
		return -1;
	}

	/** Shows the title of the option that holds the value. */
	protected void setSelectedValue()
	{
		if (mSelected == null)
			return;
		int position = getItemPositionByValue(getValue());
		// A value that matches no option still shows, as its own text.
		mSelected.setText(position < 0 ? Types.toString(getValue(), "") : mTitles.get(position));
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		LinearLayout column = createTexts(activity);
		// The chosen value's title right below the widget's title
		View title = column.getChildAt(0);
		// No bottom padding, so the chosen value sits right below the title.
		title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), 0);
		mSelected = ViewUtil.API.createTextView(activity, R.attr.settingsSelectStyle);
		// Index 1 puts it between the title and any description.
		column.addView(mSelected, 1);
		setSelectedValue();
		column.setOnClickListener(view ->
		{
			if (!mReadOnly)
				showOptions(activity);
		});
		return column;
	}

	private void showOptions(@NonNull Activity activity)
	{
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(mTitle)
				.setSingleChoiceItems(mTitles.toArray(new String[0]), getItemPositionByValue(getValue()), (shown, which) ->
				{
					// Dismissed before the choice is taken, so the dialog is gone when listeners
					// react.
					shown.dismiss();
					onItemSelected(which);
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}
}
