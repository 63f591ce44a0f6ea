package cz.dorvezo.softphone.jitsi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

public class TogetherFragment extends HomeFragment {

    private static final Log Log = new Log(TogetherFragment.class);

    private FrameLayout mParentView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a FrameLayout, otherwise this cast throws ClassCastException.
        mParentView = (FrameLayout) inflater.inflate(R.layout.together_fragment, container, false);
        return mParentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attach the landing page web view to this fragment.
        ConferenceWebViewManager.getInstance().addLandingPageView(mParentView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the landing page web view from this fragment.
        ConferenceWebViewManager.getInstance().removeLandingPageView(mParentView);
    }

    @Override
    public boolean onBackPressed() {
        if (ConferenceWebViewManager.getInstance().onBackPressed()) {
            // WebView handled the back action.
            return true;
        } else {
            // WebView had nowhere to go, let the fragment handle it.
            return super.onBackPressed();
        }
    }

    /**
     * Resize mode shrinks the window when the keyboard opens, so the web page's inputs stay
     * visible above it.
     */
    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

}
