package cz.dorvezo.softphone.app;

import android.view.WindowManager;

import cz.dorvezo.app.Fragment;

/**
 * A tab of {@link HomeActivity}. Home tells it when it is the selected tab, hands it the back key first and sets
 * the window's soft input mode it asks for.
 */
public class HomeFragment extends Fragment {
    /**
     * Package-private setter: only classes in this package change the selection, and the tab reads
     * it through isSelected.
     */
    private boolean mSelected;

    public boolean isSelected() {
        return mSelected;
    }

    void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * @return true if the tab handled the back key
     */
    public boolean onBackPressed() {
        // By default a tab does not take the back key.
        return false;
    }

    /**
     * Default for tabs: the window pans to keep the focused field in view instead of resizing.
     */
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}
