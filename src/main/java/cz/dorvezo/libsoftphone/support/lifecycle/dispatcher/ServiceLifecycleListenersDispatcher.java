/*
 * Turns the four pre-super Service lifecycle hooks into calls on the matching
 * ServiceLifecycleListeners method. No hook calls a listener directly. Each hook posts the call to
 * AndroidUtil.handler, so listeners run after the hook returns and after the Service's own super
 * call in that turn. Because all calls go through the same handler, they run in the order the
 * hooks fired.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.dispatcher;

import android.app.Service;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ServiceLifecycleListeners;

/**
 * Post-processing wrapper around ServiceLifecycleListeners listeners, implementing the
 * ServiceLifecycleDispatcher interface, supposed to be used by the Service wrapper.
 */
public class ServiceLifecycleListenersDispatcher implements ServiceLifecycleDispatcher
{
    private ServiceLifecycleListeners mListeners;

    public ServiceLifecycleListenersDispatcher(@NonNull ServiceLifecycleListeners listeners)
    {
        mListeners = listeners;
    }


    @Override
    public void onServicePreSuperOnCreate(@NonNull Service service)
    {
        // The Service reference is captured by the lambda and delivered later, when the handler
        // runs the posted task.
        AndroidUtil.handler.post(() -> mListeners.onServiceCreated(service));
    }

    @Override
    public void onServicePreSuperOnBind(@NonNull Service service)
    {
        AndroidUtil.handler.post(() -> mListeners.onServiceBound(service));
    }

    @Override
    public void onServicePreSuperOnStart(@NonNull Service service)
    {
        AndroidUtil.handler.post(() -> mListeners.onServiceStarted(service));
    }

    @Override
    public void onServicePreSuperOnDestroy(@NonNull Service service)
    {
        AndroidUtil.handler.post(() -> mListeners.onServiceDestroyed(service));
    }
}
