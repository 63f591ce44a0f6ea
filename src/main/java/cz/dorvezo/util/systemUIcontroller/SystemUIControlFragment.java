package cz.dorvezo.util.systemUIcontroller;

import androidx.fragment.app.FragmentActivity;

/**
 * Interface for {@link androidx.fragment.app.Fragment} that allows to retrieve instance of {@link SystemUIController}
 */
public interface SystemUIControlFragment {

    /**
     * Provides the host {@link SystemUIControlActivity} whose {@link SystemUIController} allows to
     * {@link SystemUIController#hideSystemBars()} and {@link SystemUIController#restoreSystemBars()}
     *
     * @return the host activity as {@link SystemUIControlActivity}
     */
    default SystemUIControlActivity getSystemUIControlProvider() {
        // Throws ClassCastException when the host activity does not implement
        // SystemUIControlActivity; requireActivity() itself throws while the fragment is not
        // attached.
        return (SystemUIControlActivity) requireActivity();
    }

    /**
     * Implemented in {@link androidx.fragment.app.Fragment} class
     *
     * @return instance of {@link FragmentActivity} for the given Fragment
     */
    FragmentActivity requireActivity();

}
