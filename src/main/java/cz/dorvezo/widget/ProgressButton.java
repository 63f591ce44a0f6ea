/*
 * Compound button made of a label and a progress spinner, inflated from progress_button into this
 * RelativeLayout. Callers toggle the spinner and set the text. Theme rules either recolor both
 * children together or replace the label text, and onTheme declines any other rule by returning
 * false.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.theme.rule.TextRule;

public class ProgressButton extends RelativeLayout implements OnThemeListener  {
    private NoThemeAppCompatTextView mSubmit;
    private ProgressBar mSubmitProgress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The inflated children are attached to this layout, so the findViewById calls below find
        // them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.progress_button, this);

        mSubmitProgress = findViewById(R.id.button_progress);
        mSubmit = findViewById(R.id.submit);
    }

    public void setProgressStatus(boolean enable)
    {
        // GONE rather than INVISIBLE, so the hidden spinner takes no space.
        mSubmitProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setSubmitText(@NonNull String text) { mSubmit.setText(text); }

    private void setProgressColor(@ColorInt int color) {
        mSubmitProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onTheme(@NonNull Rule rule) {
        if (rule instanceof ColorRule) {
            // A color rule with no value is still reported as handled, and the current colors stay
            // as they are.
            Integer color = ((ColorRule)rule).get();
            if (color != null) {
                // The label is a NoThemeAppCompatTextView, which ignores rules itself, so its
                // color is set here.
                mSubmit.setTextColor(color);
                setProgressColor(color);
            }
            return true;
        }
        else if (rule instanceof TextRule) {
            mSubmit.setText(((TextRule) rule).get());
            return true;
        }
        return false;
    }
}
