/*
 * Receives each engine notification through one method per kind of change and passes it on to
 * every registered object that implements the matching nested interface, in the order they
 * registered. Registration takes a plain object, so one object can implement several interfaces
 * and is reached through each of them. The list is emptied when a new application starts. The
 * ringtone and permission methods ask for something rather than notify; they answer with defaults
 * that a subclass can override.
 */
package cz.dorvezo.libsoftphone.support;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's observer ({@link cz.dorvezo.libsoftphone.Instance#setObserver}): the engine tells it each change on
 * the main thread, and it hands each one to the registered objects that implement the matching interface.
 */
@MainThread
public class Listeners {

	public interface OnCallStateChanged {
		void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state);
	}

	public interface OnCallHoldStateChanged {
		void onCallHoldStateChanged(@NonNull CallEvent event, @NonNull Call.HoldStates holdStates);
	}

	public interface OnMediaStatusChanged {
		void onMediaStatusChanged(@NonNull CallEvent event);
	}

	/** Calls were added to or removed from the engine's calls, or moved between conferences. */
	public interface OnCallRepositoryChanged {
		void onCallRepositoryChanged();
	}

	public interface OnAudioRouteChanged {
		void onAudioRouteChanged(@Nullable AudioRoute audioRoute);
	}

	public interface OnAudioAvailableRoutesChanged {
		void onAudioAvailableRoutesChanged(@NonNull AudioRoute[] audioRoutes);
	}

	public interface OnNetworkChangeDetected {
		void onNetworkChangeDetected(@NonNull Network network);
	}

	public interface OnVideoFlowChanged {
		void onVideoFlowChanged(boolean previewFlowing, boolean incomingFlowing);
	}

	public interface OnCertificateVerification {
		void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] certificates, @NonNull String reason);
	}

	public interface OnNewMessage {
		void onNewMessage(@NonNull MessageEvent event);
	}

	public interface OnPushTestArrived {
		void onPushTestArrived(@Nullable String accountId);
	}

	public interface OnPushTestScheduled {
		void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result);
	}

	public interface OnRegistrationStateChanged {
		void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state);
	}

	public interface OnVoicemail {
		void onVoicemail(@Nullable String accountId, @Nullable Voicemail.Record record);
	}

	public interface OnEventsChanged {
		void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams);
	}

	public interface OnContactsChanged {
		void onContactsChanged(@NonNull ContactSource source);
	}

	/**
	 * Holds every registered object whatever its interface; the copy-on-write list lets register
	 * and unregister run while a dispatch loop iterates, without a
	 * ConcurrentModificationException.
	 */
	private final List<Object> mRegistered = new CopyOnWriteArrayList<>();

	public Listeners() {
		// Starting a new application empties the list, so objects registered under an earlier
		// application stop receiving changes.
		AndroidUtil.onNewApplication(mRegistered::clear);
	}

	/** Registers an object for each of the interfaces above that it implements. */
	public void register(@NonNull Object listener) {
		// The contains check, which uses equals, keeps an object in the list at most once, so it
		// gets each change once even if it is registered twice.
		if (!mRegistered.contains(listener)) mRegistered.add(listener);
	}

	public void unregister(@NonNull Object listener) {
		// Removing an object that was never registered does nothing; because register keeps no
		// duplicates, one call removes the object completely.
		mRegistered.remove(listener);
	}

	@NonNull
	private <T> List<T> registered(@NonNull Class<T> type) {
		// Builds a new list on each call, so a dispatch works on a fixed set of objects. A
		// listener that another listener unregisters during the same dispatch is still called for
		// this change, and one it registers is not.
		List<T> result = new ArrayList<>();
		for (Object listener : mRegistered) {
			// isInstance also matches implementors, so an object that implements both OnNewMessage
			// and OnContactsChanged is returned for either type, at its registration position.
			if (type.isInstance(listener)) result.add(type.cast(listener));
		}
		return result;
	}

	/** The tone to ring an incoming call with: a Uri or a file descriptor; null for none. */
	@Nullable
	public Object getRingtone(@NonNull CallEvent event) {
		// Returns null by default, which means no ringtone; a subclass overrides this to give a
		// Uri or a file descriptor for each call.
		return null;
	}

	/** The engine needs a permission: asks the user for it in the activity in front, if there is one. */
	public void onPermissionRequested(@NonNull String permission, @NonNull PermissionCallback callback) {
		// Permission.askUser answers Denied at once when the resumed activity is not a
		// FragmentActivity or its state is already saved; otherwise a RequestFragment reports the
		// answer later.
		Permission.askUser(permission, callback);
	}

	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
		// Every dispatch method has this shape: filter the registered objects by the interface,
		// then call each one in registration order. With A and B registered in that order, A is
		// told before B.
		for (OnCallStateChanged l : registered(OnCallStateChanged.class)) l.onCallStateChanged(event, state);
	}

	public void onCallHoldStateChanged(@NonNull CallEvent event, @NonNull Call.HoldStates holdStates) {
		for (OnCallHoldStateChanged l : registered(OnCallHoldStateChanged.class)) l.onCallHoldStateChanged(event, holdStates);
	}

	public void onMediaStatusChanged(@NonNull CallEvent event) {
		for (OnMediaStatusChanged l : registered(OnMediaStatusChanged.class)) l.onMediaStatusChanged(event);
	}

	public void onCallRepositoryChanged() {
		// Carries no arguments, so a listener learns that the calls changed but not which ones.
		for (OnCallRepositoryChanged l : registered(OnCallRepositoryChanged.class)) l.onCallRepositoryChanged();
	}

	public void onAudioRouteChanged(@Nullable AudioRoute audioRoute) {
		for (OnAudioRouteChanged l : registered(OnAudioRouteChanged.class)) l.onAudioRouteChanged(audioRoute);
	}

	public void onAudioAvailableRoutesChanged(@NonNull AudioRoute[] audioRoutes) {
		// The same array object goes to every listener, so one listener that modifies it changes
		// what later listeners see.
		for (OnAudioAvailableRoutesChanged l : registered(OnAudioAvailableRoutesChanged.class)) l.onAudioAvailableRoutesChanged(audioRoutes);
	}

	public void onNetworkChangeDetected(@NonNull Network network) {
		for (OnNetworkChangeDetected l : registered(OnNetworkChangeDetected.class)) l.onNetworkChangeDetected(network);
	}

	public void onVideoFlowChanged(boolean previewFlowing, boolean incomingFlowing) {
		for (OnVideoFlowChanged l : registered(OnVideoFlowChanged.class)) l.onVideoFlowChanged(previewFlowing, incomingFlowing);
	}

	public void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] certificates, @NonNull String reason) {
		for (OnCertificateVerification l : registered(OnCertificateVerification.class)) l.onCertificateVerificationFailed(host, certificates, reason);
	}

	public void onNewMessage(@NonNull MessageEvent event) {
		for (OnNewMessage l : registered(OnNewMessage.class)) l.onNewMessage(event);
	}

	public void onPushTestArrived(@Nullable String accountId) {
		for (OnPushTestArrived l : registered(OnPushTestArrived.class)) l.onPushTestArrived(accountId);
	}

	public void onVoicemail(@Nullable String accountId, @Nullable Voicemail.Record record) {
		for (OnVoicemail l : registered(OnVoicemail.class)) l.onVoicemail(accountId, record);
	}

	public void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state) {
		for (OnRegistrationStateChanged l : registered(OnRegistrationStateChanged.class)) l.onRegistrationStateChanged(accountId, state);
	}

	public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
		// Both change sets reach each listener together, in one call.
		for (OnEventsChanged l : registered(OnEventsChanged.class)) l.onEventsChanged(changedEvents, changedStreams);
	}

	public void onContactsChanged(@NonNull ContactSource source) {
		// In this method and the others, an exception thrown by one listener leaves the loop, so
		// the listeners after it miss that change.
		for (OnContactsChanged l : registered(OnContactsChanged.class)) l.onContactsChanged(source);
	}
}
