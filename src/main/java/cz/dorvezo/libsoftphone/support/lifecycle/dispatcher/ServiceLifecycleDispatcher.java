package cz.dorvezo.libsoftphone.support.lifecycle.dispatcher;

import android.app.Service;

import androidx.annotation.NonNull;

/**
 * To be used by our Service wrapper to inform us about lifecycle events.
 */
public interface ServiceLifecycleDispatcher
{
    /**
     * Called by the Service wrapper with the service instance; the service must not be null.
     */
    void onServicePreSuperOnCreate(@NonNull Service service);
    void onServicePreSuperOnBind(@NonNull Service service);
    void onServicePreSuperOnStart(@NonNull Service service);
    void onServicePreSuperOnDestroy(@NonNull Service service);
}
