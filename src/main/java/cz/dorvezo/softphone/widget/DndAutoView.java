/*
 * Shows or hides a DND label and an auto-answer label, dimming a label's background when its
 * feature is on for an account other than the one being checked. Both public entry points feed
 * adjustView with an account id and the id of the account that has the feature on, or null; they
 * return without changing anything when their account id is null or empty.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.AccountUtil;

/**
 * View that shows whether Dnd or Auto answer are active for any or current account
 * */
public class DndAutoView extends LinearLayout {

    /**
     * Alpha values on the 0–255 scale: 0xFF is fully opaque and 0x80 (128) is about half.
     */
    private static final int FULL_OPAQUE_BG = 0xFF;
    private static final int HALF_OPAQUE_BG = 0x80;

    private TextView mDndView;
    private TextView mAutoView;

    /**
     * Constructor responsible for inflating dnd auto view layout and reference all the view's
     * components
     * */
    public DndAutoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dnd_auto_view, this);

        mDndView = findViewById(R.id.txt_dnd);
        mAutoView = findViewById(R.id.txt_auto);
    }

    /**
     * Checks for dnd/auto active for any account.
     * */
    public void checkForDndAndAuto() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        if (TextUtils.isEmpty(defaultAccountId)) return;

        // Compares the default account against whichever account AccountUtil reports, so the label
        // stays visible but half opaque when only a non-default account has the feature on.
        checkDnd(defaultAccountId, AccountUtil.getDndActiveAccount());
        checkAutoAnswer(defaultAccountId, AccountUtil.getAutoAnswerEnabledAccount());
    }

    /**
     * Checks for dnd/auto active for selected account.
     * */
    public void checkForDndAndAuto(String currentAccountId) {
        if (TextUtils.isEmpty(currentAccountId)) return;

        // Passing the account's own id when the feature is on makes the background fully opaque;
        // passing null hides the label.
        checkDnd(
                currentAccountId,
                AccountUtil.isDndActive(currentAccountId) ? currentAccountId : null);
        checkAutoAnswer(
                currentAccountId,
                AccountUtil.isAutoAnswerEnabled(currentAccountId) ? currentAccountId : null);
    }

    private void checkDnd(@NonNull String currentAccountId, @Nullable String dndActiveAccountId) {
        adjustView(mDndView, currentAccountId, dndActiveAccountId);
    }

    private void checkAutoAnswer(
            @NonNull String currentAccountId, @Nullable String autoAnswerAccountId) {
        adjustView(mAutoView, currentAccountId, autoAnswerAccountId);
    }

    private void adjustView(
            @NonNull View view, @NonNull String currentAccountId, @Nullable String accountId) {
        // A null or empty id means the feature is off, so the label is removed from layout with
        // GONE.
        if (!TextUtils.isEmpty(accountId)) {
            view.setVisibility(VISIBLE);
            adjustViewBg(view, currentAccountId.equals(accountId));
        } else {
            view.setVisibility(GONE);
        }
    }

    private void adjustViewBg(@NonNull View view, boolean isCurrentAccount) {
        Drawable bg = view.getBackground();
        if (bg != null) {
            // mutate() gives this view its own drawable state, so the alpha change does not carry
            // over to other views sharing the same background resource.
            bg.mutate().setAlpha(isCurrentAccount ? FULL_OPAQUE_BG : HALF_OPAQUE_BG);
            view.setBackground(bg);
        }
    }
}
