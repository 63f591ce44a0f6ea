package cz.dorvezo.util.systemUIcontroller;

import android.view.View;
import android.view.WindowInsets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Provides means to interact with the part of the activity layout that displaying system UI like status bar and navigation bar.
 * Use this class to hide/restore system UI in activities or fragments.
 * <p>
 * For establish SystemUIController for an activity see {@link SystemUIControlActivity}
 * For establish SystemUIController for an fragment see {@link SystemUIControlFragment}
 * <br>
 * Note that for fragments the activity needs to be an instance of SystemUIControlActivity
 */
public abstract class SystemUIController {

    /**
     * getRootView() is called here, inside the superclass constructor and before subclass fields
     * are assigned, so implementations must return the view without relying on them.
     */
    public SystemUIController() {
        getRootView().setOnApplyWindowInsetsListener((v, insets) -> {
            // Insets that are zero on every side are not published, so the LiveData keeps the last
            // non-zero value.
            if (hasInsets(insets)) {
                systemBarsInsets.setValue(insets);
            }

            // Consuming the system window insets keeps them from reaching child views; clients
            // read them from getSystemBarsInsets().
            return insets.consumeSystemWindowInsets();
        });
    }

    private boolean hasInsets(WindowInsets insets) {
        // The non-short-circuit | evaluates all four sides; the result matches ||.
        return insets.hasInsets() && (insets.getSystemWindowInsetLeft() > 0 |
                insets.getSystemWindowInsetRight() > 0 |
                insets.getSystemWindowInsetTop() > 0 |
                insets.getSystemWindowInsetBottom() > 0);

    }

    private MutableLiveData<WindowInsets> systemBarsInsets = new MutableLiveData<>();

    /**
     * Provides {@link WindowInsets} and notifies clients about changes of insets occupied by system bars.
     *
     * @return instance of {@link LiveData} that holds insets occupied by system bars
     */
    public LiveData<WindowInsets> getSystemBarsInsets() {
        return systemBarsInsets;
    }

    /**
     * Meant to be overridden by {@link android.app.Activity} or {@link androidx.fragment.app.Fragment} class.
     * Provides the top most ViewGroup that is filling whole {@link android.app.Activity} window.
     * Used to collect {@link WindowInsets} and determine exact space occupied by system bars.
     *
     * @return instance of {@link View} - assumably an instance of ViewGroup
     */
    public abstract View getRootView();

    /**
     * Hides system bars - status bar and navigation bar (if exists) for the host {@link Activity}
     */
    public abstract void hideSystemBars();

    /**
     * Restores system bars - status bar and navigation bar (if exists) for the host {@link Activity}
     */
    public abstract void restoreSystemBars();
}
