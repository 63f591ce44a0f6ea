package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;

/**
 * Single purpose wizard fragment to be used in Wizard
 *
 * Each fragment should provide a title, description and a picture, if not overridden, provide AndroidUtil.getString(R.string.wizard_next) as next position button text
 */
public abstract class WizardFragment extends Fragment
{
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_TEXT = "text";
    protected static final String KEY_IMAGE = "image";
    /**
     * The wizard host sets this listener. getListener returns null until setListener is called.
     */
    private Listener mListener;
    private boolean mSelected = false;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.wizard_fragment, container, false);
        Bundle args = getArguments();

        // Without arguments, the layout keeps its own default title, text and image.
        if ( args != null)
        {
            TextView title = view.findViewById(R.id.title);

            title.setText( AndroidUtil.getString(args.getInt(KEY_TITLE)));

            TextView text = view.findViewById(R.id.text);
            text.setText( args.getString(KEY_TEXT) );

            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(args.getInt(KEY_IMAGE));
        }

        return view;
    }

    /**
     * Subclasses must call super so isSelected stays accurate. OEMFragment checks it before
     * reopening its dialog after an activity result.
     */
    @CallSuper
    public void onSelected()
    {
        mSelected = true;
    }

    @CallSuper
    public void onDeselected()
    {
        mSelected = false;
    }

    /**
     * Determines if current screen should be shown
     * Means all conditions met for current screen and all steps needed were achieved
     *
     * @return whether fragment should be shown to the user
     */
    public abstract boolean shouldBeShown();

    public String getNextButtonText()
    {
        return AndroidUtil.getString(R.string.wizard_next);
    }

    /**
     * User clicked on next button
     * Implement here an action party if user agreed to current screen
     * e.g. Asked for a permission, disabled battery optimization, EULA agreed
     *
     * @return true to move to the next screen, false to stay on the current one
     */
    public abstract boolean onAgree();

    /**
     * The id also seeds getRequestCode, so renaming it changes the request code.
     */
    @NonNull
    public abstract String getHiveID();

    /**
     * Fragment request codes may use only the lower 16 bits, so the hash is masked to 0..65535.
     * For example, a hash of 0x12345678 gives 0x5678. Distinct ids can still produce the same
     * code.
     */
    public int getRequestCode()
    {
        return getHiveID().hashCode() & 0xFFFF;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public interface Listener
    {
        void onFragmentFlowFinished(@NonNull WizardFragment wizardFragment);

        void showClarificationDialog(@NonNull WizardFragment wizardFragment, @NonNull String source, boolean permanentlyDenied);
    }

    public Listener getListener()
    {
        return mListener;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }
}
