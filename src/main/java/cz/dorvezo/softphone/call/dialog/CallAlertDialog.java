/*
 * Shows a generic alert with an optional title, an optional message and up to two buttons,
 * configured through chained setters before it is shown. The stored values are read only in
 * onCreateView, so setters called after the view exists do not change it. Each part left unset is
 * hidden. Subclasses change what the buttons do by overriding the two click hooks, which by
 * default just dismiss.
 */
package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.gui.softphone.R;

/**
 * A dialog shown for displaying an alert with custom message and buttons
 */
public class CallAlertDialog extends BaseDialogFragment {

    private String mTitle;
    private TextView mTitleView;
    /**
     * 0, the default, means no message; every resource id here counts as set only when it is
     * positive.
     */
    @StringRes private int mMessageRes;
    private TextView mMessageView;
    @StringRes private int mPositiveButtonRes;
    private Button mPositiveButton;
    @StringRes private int mNegativeButtonRes;
    private Button mNegativeButton;

    /**
     * Returns this so calls can be chained, as CallDialogManager does.
     */
    public CallAlertDialog setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public CallAlertDialog setMessage(@StringRes int message) {
        this.mMessageRes = message;
        return this;
    }

    public CallAlertDialog setPositiveButton(@StringRes int button) {
        this.mPositiveButtonRes = button;
        return this;
    }

    public CallAlertDialog setNegativeButton(@StringRes int button) {
        this.mNegativeButtonRes = button;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.call_alert_dialog, container);

        mTitleView = contentView.findViewById(R.id.title);
        mMessageView = contentView.findViewById(R.id.message);
        mPositiveButton = contentView.findViewById(R.id.positive);
        mNegativeButton = contentView.findViewById(R.id.negative);

        // Null and empty both hide the title, since TextUtils.isEmpty covers both cases.
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleView.setText(mTitle);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        // An unset message leaves its view GONE, so the layout collapses around it instead of
        // showing a blank line.
        if (mMessageRes > 0) {
            mMessageView.setText(mMessageRes);
        } else {
            mMessageView.setVisibility(View.GONE);
        }

        if (mPositiveButtonRes > 0) {
            mPositiveButton.setText(mPositiveButtonRes);
        } else {
            mPositiveButton.setVisibility(View.GONE);
        }

        if (mNegativeButtonRes > 0) {
            mNegativeButton.setText(mNegativeButtonRes);
        } else {
            mNegativeButton.setVisibility(View.GONE);
        }

        // Listeners are attached even to hidden buttons; they only matter for buttons that are
        // shown.
        mPositiveButton.setOnClickListener(v -> onPositiveButtonClicked());
        mNegativeButton.setOnClickListener(v -> onNegativeButtonClicked());

        return contentView;
    }

    /**
     * Hook for subclasses; an override that does not call dismiss leaves the dialog open after the
     * tap.
     */
    protected void onPositiveButtonClicked() {
        dismiss();
    }

    protected void onNegativeButtonClicked() {
        dismiss();
    }
}
