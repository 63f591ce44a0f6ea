/*
 * Full-screen dialog that explains why a permission is needed. One button continues without the
 * permission; the other asks again, or opens settings when the permission is marked prohibited.
 * The flag and the permission name travel in the fragment arguments. newInstance sets the listener
 * directly, and when none is set it is looked up from the parent fragment or the host activity.
 * Each button calls the listener, then dismisses the dialog.
 */
package cz.dorvezo.wizard;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;

public class ClarificationDialog extends DialogFragment {
    protected static final String KEY_PROHIBITED = "isProhibited";
    protected static final String KEY_PERMISSION_NAME = "permissionName";

    public interface Listener {
        /**
         * ignore the permission and continue
         */
        void onClarificationContinue();

        /**
         * skip this screen and open permission dialog
         */
        void onClarificationRetry();

        /**
         * skip this screen and open settings
         */
        void onClarificationSettings();
    }

    private Listener mListener;

    /**
     * The framework keeps only the arguments bundle. The listener set here is a plain field that
     * is gone after the fragment is recreated, so onCreateView looks for one again.
     */
    public static ClarificationDialog newInstance(boolean prohibited, String permissionName, Listener listener) {
        ClarificationDialog frag = new ClarificationDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_PROHIBITED, prohibited);
        args.putString(KEY_PERMISSION_NAME, permissionName);
        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_clarification, container, false);
        Bundle bundle = getArguments();

        if (mListener == null) {
            // The parent fragment is preferred over the activity when both implement Listener.
            if (getParentFragment() instanceof Listener) {
                mListener = (Listener) getParentFragment();
            } else if (getActivity() instanceof Listener) {
                mListener = (Listener) getActivity();
            }
        }

        // Defaults used when no arguments were set: not prohibited and no permission name.
        boolean prohibited = false;
        String permissionName = null;

        if (bundle != null) {
            prohibited = bundle.getBoolean(KEY_PROHIBITED, false);
            permissionName = bundle.getString(KEY_PERMISSION_NAME);
        }

        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        Button left = view.findViewById(R.id.left);
        Button right = view.findViewById(R.id.right);

        title.setText(AndroidUtil.getString(R.string.wizard_clarification_title));

        // The permission name is formatted into the description; without arguments null is passed.
        String descriptionText = AndroidUtil.getString(R.string.wizard_clarification_description, permissionName);
        description.setText(descriptionText);

        left.setOnClickListener(v -> {
            mListener.onClarificationContinue();
            dismiss();
        });
        right.setOnClickListener(v -> {
            mListener.onClarificationRetry();
            dismiss();
        });

        // Prohibited mode appends a second line, renames the right button and replaces its retry
        // listener, so that button opens settings instead of retrying.
        if (prohibited) {
            description.setText(descriptionText + "\n" + AndroidUtil.getString(R.string.wizard_clarification_description_prohibited));
            right.setText(R.string.settings);
            right.setOnClickListener(v -> {
                mListener.onClarificationSettings();
                dismiss();
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT in both directions is set in onStart, once the dialog window exists, so
            // the dialog covers the screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    private void setListener(Listener listener) {
        mListener = listener;
    }
}
