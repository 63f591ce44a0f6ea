package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;

import java.util.LinkedHashSet;

/**
 * Shows a settings form: the theme's form that the extra "FORM_NAME" names, with the title that the extra "LABEL"
 * gives (else the form's own). Its values are the settings ({@link PreferencesStorage}); the ones the user changed
 * are saved whenever the screen leaves. Back stays on the screen while a changed value is refused.
 */
public class PreferencesActivity extends Activity
{
	private static final Log LOG = new Log(PreferencesActivity.class);

	@NonNull private final Storage mStorage = new PreferencesStorage();
	@Nullable private Form mForm;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("FORM_NAME");
		if (name == null)
		{
			LOG.error("No form to show");
			finish();
			return;
		}

		// No file chooser of this screen is pending yet. -1 matches no FileWidget request code,
		// because those codes range from 0 to 0xffff.
		FileWidget.sRequestCode = -1;
		mForm = Form.inflate(Theme.getForm(name));
		// Every listener of the form is collected before any is bound, so each item binds against
		// the full set whatever its position.
		LinkedHashSet<Item.BindingListener> listeners = new LinkedHashSet<>();
		mForm.collectListeners(listeners);
		mForm.bindListeners(listeners);
		mForm.load(mStorage);

		View view = mForm.getView(this);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		String label = getIntent().getStringExtra("LABEL");
		if (label != null)
			toolbar.setTitle(label);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(v -> onBackPressed());
		setContentView(view);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mForm != null)
			mForm.refresh();
	}

	@Override
	protected void onPause()
	{
		if (mForm != null)
			mForm.save(mStorage);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// A refused changed value keeps the screen open; validate shows why.
		if (mForm == null || mForm.validate(mStorage))
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mForm == null)
			return;
		if (requestCode == FileWidget.sRequestCode)
		{
			// The file chooser of the FileWidget whose title gave the request code
			FileWidget.sRequestCode = -1;
			Uri uri = data == null ? null : data.getData();
			for (Widget widget : mForm.getWidgets())
			{
				// The request code is the title's hash cut to 16 bits, e.g. a hash of 0x12345
				// gives 0x2345. A cancelled or empty result leaves the file name as it was.
				if (widget instanceof FileWidget && widget.getTitle() != null && (widget.getTitle().hashCode() & 0xffff) == requestCode && resultCode == RESULT_OK && uri != null)
					((FileWidget) widget).setFileName(uri.toString());
			}
			return;
		}
		for (Widget widget : mForm.getWidgets())
		{
			// The first widget that claims the result stops the search.
			if (widget.onActivityResult(requestCode, resultCode, data))
				return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A permission answer may change which conditions are met and what the widgets show.
		if (mForm != null)
			mForm.refresh();
	}
}
