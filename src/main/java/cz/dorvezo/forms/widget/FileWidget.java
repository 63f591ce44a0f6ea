/*
 * A preference row that shows a title, the chosen file's name and an optional description. Tapping
 * it starts the system content picker, filtered by the MIME type from the message. The picker's
 * result is not handled here: the activity must pass it to setFileName, which updates the label
 * and stores the value. sRequestCode is static, so every instance uses the same code, and it is
 * taken from the title hash only while it holds -1.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class FileWidget extends KeyedWidget
{
	/**
	 * Static, so all instances share one code; with no initializer it starts at 0.
	 */
	public static int sRequestCode;
	private static final Log LOG = Widget.createLog(FileWidget.class);

	@NonNull
	private String mType;
	private TextView mFilename;

	public FileWidget(@Nullable Json.Dict msg)
	{
		super(LOG, msg);
		mType = AndroidUtil.coalesce(msg == null ? null : Types.getString(msg.get(Attributes.TYPE)), "*/*");
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		// mFilename exists only after createView, which shows the current value by itself.
		if (viewCreated())
			showFileName(getValue());
	}

	public static class Attributes extends KeyedWidget.Attributes
	{
		/**
		 * MIME type, e.g. "image/jpeg"
		 * <p>
		 * String
		 */
		public static final String TYPE = "type";
	}

	@Nullable
	@Override
	protected View createView(@NonNull Activity context)
	{
		// Without a title no view is built, and the label methods must not be called.
		if (mTitle == null)
			return null;

		LinearLayout viewContainer = new LinearLayout(context);
		viewContainer.setOrientation(LinearLayout.VERTICAL);

		TextView title = (TextView) createTitleView(context);
		title.setText(mTitle);
		//No bottom padding on the title, the filename below keeps its own top padding
		title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), 0);
		viewContainer.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mFilename = ViewUtil.API.createTextView(context, R.attr.settingsSelectStyle);
		showFileName(getValue());
		viewContainer.addView(mFilename);

		if (mDescription != null)
		{
			TextView description = (TextView) createDescriptionView(context);
			description.setText(mDescription);
			viewContainer.addView(description);
			description.setEnabled(false);
		}

		viewContainer.setOnClickListener(v ->
		{
			if (mReadOnly)
				return;

			if (sRequestCode == -1)
				sRequestCode = FileWidget.this.getTitle().hashCode() & 0xffff;

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mType);
			context.startActivityForResult(intent, sRequestCode);
		});

		return viewContainer;
	}

	public void setFileName(String filename)
	{
		showFileName(filename);
		// A null name is stored as "", since valueChanged takes a non-null value.
		valueChanged(filename != null ? filename : "");
	}

	public void showFileName(Object object)
	{
		// Null becomes "", which shows the no-file text.
		showFileName(object != null ? object.toString() : "");
	}

	public void showFileName(String filename)
	{
		// Only the last path segment is shown; for example, "/sdcard/a/b.txt" shows "b.txt". This
		// needs createView to have run first.
		if (TextUtils.isEmpty(filename))
		{
			mFilename.setText(AndroidUtil.getString(R.string.no_file));
		}
		else
		{
			File file = new File(filename);
			mFilename.setText(file.getName());
		}
	}

}
