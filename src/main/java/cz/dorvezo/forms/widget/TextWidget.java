/*
 * Keeps a single-line text value, edited in an input placed below the title. The input is made in
 * createView, filled from the value and refilled on load. Every edit whose text differs from the
 * value becomes the new value.
 */
package cz.dorvezo.forms.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

/**
 * A text the user types, below the widget's title.
 */
public class TextWidget extends KeyedWidget
{
	private static final Log LOG = createLog(TextWidget.class);

	@Nullable private WrapTextInput mInput;

	public TextWidget(@Nullable Json.Dict attributes)
	{
		super(LOG, attributes);
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		// Setting the text fires afterTextChanged, but the text equals the loaded value, so no
		// change is reported.
		if (mInput != null)
			mInput.setText(Types.toString(getValue(), ""));
	}

	@Override
	protected void showError(@Nullable String message)
	{
		// Before the view exists, errors fall back to the base widget's display.
		if (mInput != null)
			mInput.setError(message);
		else
			super.showError(message);
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		LinearLayout column = createTexts(activity);
		mInput = new WrapTextInput(activity);
		mInput.setWrap(false, true);
		mInput.setSingleLine();
		mInput.setEnabled(!mReadOnly);
		mInput.setText(Types.toString(getValue(), ""));
		mInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String text = s.toString();
				// The comparison treats a null value as empty text. It keeps programmatic refills
				// and identical text from counting as user changes.
				if (!Util.equals(text, Types.toString(getValue(), "")))
					valueChanged(text);
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = Units.dp(16);
		params.setMargins(margin, 0, margin, margin);
		// Index 1 puts the input right after the title, and above the description when createTexts
		// added one.
		column.addView(mInput, 1, params);
		return column;
	}
}
