/*
 * Reads every extra once in onCreate and fills the label and input from them. Done returns
 * RESULT_OK with the trimmed text, while Cancel only finishes.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;

/**
 * Edits a group chat's name ("extra_info_type" 0) or description (1): shows the text "extra_info" under the label
 * whose string resource id "LABEL" holds, and returns the edited text as "extra_info".
 */
public class AddEditGroupInfoActivity extends SoftphoneActivity {
	public static final String EXTRA_INFO = "extra_info";
	public static final String EXTRA_INFO_TYPE = "extra_info_type";
	public static final String EXTRA_LABEL = "LABEL";

	private EditText mInputView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_group_info_activity);
		Intent intent = getIntent();
		TextView labelView = findViewById(R.id.info_label);
		mInputView = findViewById(R.id.info_input);
		try {
			// The label extra is a string that is first tried as a resource id. A non-numeric or
			// null value, or an id with no resource, throws and falls back to the raw text.
			labelView.setText(Integer.parseInt(intent.getStringExtra(EXTRA_LABEL)));
		} catch (RuntimeException e) {
			labelView.setText(intent.getStringExtra(EXTRA_LABEL));
		}
		// A missing type reads as 0, which keeps the layout's single-line input. Only 1 allows
		// line breaks and capitalises sentences.
		if (intent.getIntExtra(EXTRA_INFO_TYPE, 0) == 1) {
			mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}
		String text = intent.getStringExtra(EXTRA_INFO);
		mInputView.setText(text);
		// This puts the cursor at the end of the given text.
		if (text != null) mInputView.setSelection(text.length());
		findViewById(R.id.info_done).setOnClickListener(v -> {
			// Surrounding spaces are dropped, so "  Team  " comes back as "Team".
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_INFO, mInputView.getText().toString().trim()));
			finish();
		});
		// No result is set here, so the caller gets Android's default RESULT_CANCELED.
		findViewById(R.id.info_cancel).setOnClickListener(v -> finish());
	}
}
