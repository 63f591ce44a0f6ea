/*
 * Shows a call alert dialog with an editable text field, optionally prefilled through setId, and
 * reports the entered text to a listener. Both buttons hide the soft keyboard and pass the current
 * text with a flag (true for positive, false for negative) before handing off to the base handler.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public class PbxDialog extends CallAlertDialog {
    private EditText mEditText;
    private String mId;
    private InputMethodManager mInputMethodManager;
    private FrameLayout mLayout;
    /**
     * May be left null; the callbacks then do nothing.
     */
    CallDialogManager.PbxDialogListener mPbxDialogListener;

    /**
     * Returns this so it can be chained. The value is copied into the field only when the view is
     * created, so it must be set before that.
     */
    public PbxDialog setId(String id) {
        mId = id;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);
        mLayout = baseView.findViewById(R.id.custom_view);
        // The field is put into the base dialog's custom_view container, which starts hidden and
        // is shown once the field is added.
        mEditText = (EditText) inflater.inflate(R.layout.pbx_edit_text, container);
        mInputMethodManager =  (InputMethodManager)AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);

        // A null or empty id leaves the field blank.
        if (!TextUtils.isEmpty(mId)) {
            mEditText.setText(mId);
        }
        mLayout.addView(mEditText);
        mLayout.setVisibility(View.VISIBLE);
        return baseView;
    }

    @Override
    protected void onPositiveButtonClicked() {
        hideSoftInputFromWindow();
        // The listener gets the text exactly as typed, including an empty string if the field is
        // cleared.
        onSaSVerified(mEditText.getText().toString(), true);
        super.onPositiveButtonClicked();
    }

    @Override
    protected void onNegativeButtonClicked() {
        hideSoftInputFromWindow();
        onSaSVerified(mEditText.getText().toString(), false);
        super.onNegativeButtonClicked();
    }

    private void hideSoftInputFromWindow() {
        // Uses the field's window token, so the keyboard is hidden before the base click handling
        // runs.
        mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void onSaSVerified(String sas, boolean isConfirmed) {
        if (mPbxDialogListener != null) {
            mPbxDialogListener.onSaSVerified(sas, isConfirmed);
        }
    }

    public void setPbxDialogListener(CallDialogManager.PbxDialogListener pbxDialogListener) {
        mPbxDialogListener = pbxDialogListener;
    }
}
