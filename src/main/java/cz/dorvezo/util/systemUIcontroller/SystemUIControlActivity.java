package cz.dorvezo.util.systemUIcontroller;

/**
 * Interface for {@link androidx.appcompat.app.AppCompatActivity} that allows to provider of
 * {@link #getSystemUIController()} by a fragment in the way {@link Activity} was declared
 */
public interface SystemUIControlActivity {

    /**
     * Provides {@link SystemUIController} that allows the provider to {@link SystemUIController#hideSystemBars()} and
     * {@link SystemUIController#restoreSystemBars()}
     *
     * @return instance of {@link SystemUIController}
     */
    SystemUIController getSystemUIController();
}
