package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/**
 * Push through Firebase Cloud Messaging: registering asks Firebase for the device's token and hands it to the engine;
 * {@link MessagingService} passes the messages that arrive to {@link Application#handlePush}.
 */
public class FirebasePushHandler extends PushHandler {
    private static final Log LOG = new Log(FirebasePushHandler.class);

    @Override
    public void register() {
        // The token arrives asynchronously; on failure the engine is given no new token and the
        // failure is only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                LOG.info("Registered for push");
                Instance.Notifications.Push.setToken(task.getResult());
            } else {
                LOG.warning("Push registration failed: %s", task.getException());
            }
        });
    }

    /** Receives Firebase's push messages and new tokens. */
    public static class MessagingService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(@NonNull RemoteMessage message) {
            // The message's data goes on as is; Application decides what it means.
            Application.handlePush(message.getData());
        }

        @Override
        public void onNewToken(@NonNull String token) {
            // Firebase calls this off the main thread, so the token is handed to the engine
            // through AndroidUtil.handler rather than from the service's thread.
            AndroidUtil.handler.post(() -> Instance.Notifications.Push.setToken(token));
        }
    }
}
