package cz.dorvezo.libsoftphone;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.internal.network.NetworkInterfaceManager;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EngineAccess;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.internal.SDKForegroundService;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;
import cz.dorvezo.util.Types;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * STAND-IN ENGINE. This class stands in for the library's native engine (SIP signalling, media, the provider's
 * servers), which can't be had here. It keeps everything in memory: the accounts that provisioning describes, the
 * calls and their conferences, the conversations and the event history, the contacts and their search index.
 * Calls posted with {@link Events#post} move through their states; the user's actions change them; {@link Remote}
 * plays the other party (an incoming call, answering or hanging up, a message). Each change reaches the observer
 * ({@link #setObserver}) on the main thread. There is no media: audio energy is 0 and statistics are empty.
 */
@MainThread
public final class Instance {
	private static final Log LOG = new Log(Instance.class);

	/** The settings; null until the application's context is created. */
	@Nullable public static Preferences preferences;
	/** The loaded library (the application it runs in); null until {@link #loadLibrary}. */
	@Nullable public static Object library;

	/**
	 * Replaced by setObserver; every change is told through this one object.
	 */
	@NonNull private static Listeners sObserver = new Listeners();
	/** The app's side of call handling, which the engine alerts where it fails to place a call or send a message. */
	@Nullable private static CallHandlerAppInterface sAppInterface;
	@Nullable private static NetworkInterfaceManager sNetworkManager;
	/**
	 * Ids start at 1 and clear() never resets them, so an event id is never used twice in a
	 * process.
	 */
	private static long sLastId;

	static {
		// A new application must not see the calls, accounts or network watch of the one before.
		AndroidUtil.onNewApplication(() -> {
			// Disabled first, so the old network watcher stops calling an observer that is gone.
			if (sNetworkManager != null) sNetworkManager.disable();
			sNetworkManager = null;
			library = null;
			preferences = null;
			sObserver = new Listeners();
			sAppInterface = null;
			clear();
			Video.sCameraId = null;
			Network.sExceptions.clear();
		});
	}

	private Instance() {
	}

	/** Forgets the calls, conversations, accounts and contacts: the engine starts afresh. */
	private static void clear() {
		// sLastId and the conference and stream counters are kept, so ids stay unique after a
		// clear.
		Calls.sCalls.clear();
		Calls.Conferences.sActive = null;
		Events.sHistory.clear();
		Events.sStreams.clear();
		Registration.sAccounts.clear();
		Registration.sStates.clear();
		Contacts.sContacts.clear();
		Contacts.sSources.clear();
		Audio.sMuted = false;
		Audio.sRoute = AudioRoute.Receiver;
		State.sTerminating = false;
	}

	/** Starts the library in the application: follows its activities, the network and the audio outputs. */
	public static void loadLibrary(@NonNull Application application) {
		library = application;
		application.registerActivityLifecycleCallbacks(LifecycleTracker.getInstance());
		// Each network change reports the current network kind to whatever observer is set at that
		// time.
		sNetworkManager = new NetworkInterfaceManager(() -> sObserver.onNetworkChangeDetected(Network.get()), null, true);
		sNetworkManager.enable();
		AudioManager audio = AndroidUtil.getSystemService(AudioManager.class);
		// Added or removed outputs (headset, Bluetooth) change the available routes; the callbacks
		// run on the main handler.
		if (audio != null) audio.registerAudioDeviceCallback(new AudioDeviceCallback() {
			@Override
			public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
				sObserver.onAudioAvailableRoutesChanged(Audio.getAvailableCallAudioRoutes());
			}

			@Override
			public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
				sObserver.onAudioAvailableRoutesChanged(Audio.getAvailableCallAudioRoutes());
			}
		}, AndroidUtil.handler);
	}

	/**
	 * Takes the settings and the accounts of the provisioning: a new settings object starts the engine afresh,
	 * the same one again (reprovisioning) keeps the calls and the history.
	 */
	public static void init(@NonNull Preferences settings, @Nullable Xml provisioning) {
		// Compared by identity, not by equals.
		if (preferences != settings) clear();
		preferences = settings;
		sProvisioning = provisioning;
		settings.provision(provisioning);
		// Loading the accounts does not register them; updateAll does that.
		Registration.load(provisioning);
		Contacts.load(provisioning);
		FileStorageManager.onContextInitialized();
	}

	@Nullable private static Xml sProvisioning;

	/** The provisioning that {@link #init} took last; the GUI's storages (action buttons) merge their items from it. */
	@Nullable
	public static Xml getProvisioning() {
		return sProvisioning;
	}

	public static void setObserver(@NonNull Listeners observer) {
		sObserver = observer;
	}

	public static void setAppInterface(@NonNull CallHandlerAppInterface appInterface) {
		sAppInterface = appInterface;
	}

	@NonNull
	public static Listeners getObserver() {
		return sObserver;
	}

	private static long nextId() {
		return ++sLastId;
	}

	@NonNull
	private static SharedPreferences store(@NonNull String name) {
		// Private to the app; each name is its own preferences file.
		return AndroidUtil.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A switch of the settings, by its name; off while there are none. */
	private static boolean isOn(@NonNull String name) {
		// A missing value reads as off, as does having no settings at all.
		return preferences != null && Boolean.TRUE.equals(preferences.new Key<Boolean>(name).get());
	}

	// ---------------------------------------------------------------------------------------------
	// Accounts

	public static final class Registration {
		/**
		 * Preferences file of the accounts the user saved: their XML by account id.
		 */
		private static final String SAVED = "accounts";

		@NonNull private static final List<AccountXml> sAccounts = new ArrayList<>();
		@NonNull private static final Map<String, RegistrationState> sStates = new HashMap<>();

		/** The accounts of the provisioning's &lt;accounts&gt;, as the user last saved them. */
		static void load(@Nullable Xml provisioning) {
			sAccounts.clear();
			Xml accounts = provisioning == null ? null : provisioning.getChild("accounts");
			if (accounts != null) {
				for (Xml account : accounts.getChildren()) {
					// An account without an id gets one from its position: the third one becomes
					// "account3".
					if (account.getChildValue("id") == null) account.replaceChild("id", "account" + (sAccounts.size() + 1));
					// A saved edit replaces the provisioned account; saved XML that can't be
					// parsed falls back to the provisioning.
					String saved = store(SAVED).getString(account.getChildValue("id"), null);
					Xml edited = saved == null ? null : Xml.parse(saved);
					sAccounts.add(new AccountXml(edited != null ? edited : account));
				}
			}
		}

		public static int getAccountCount() {
			return sAccounts.size();
		}

		@Nullable
		public static AccountXml getAccount(int index) {
			// An index out of range gives null, not an exception.
			return index >= 0 && index < sAccounts.size() ? sAccounts.get(index) : null;
		}

		@Nullable
		public static AccountXml getAccount(@Nullable String id) {
			return getAccount(getAccountIndex(id));
		}

		/** The index of the account with that id, or -1. */
		public static int getAccountIndex(@Nullable String id) {
			for (int i = 0; i < sAccounts.size(); i++) {
				// A null id matches no account, so the result is -1.
				if (sAccounts.get(i).getId().equals(id)) return i;
			}
			return -1;
		}

		public static boolean isAccountEnabled(@Nullable String id) {
			AccountXml account = getAccount(id);
			// Only "disabled" = 1 disables; a missing value means enabled.
			return account != null && !"1".equals(account.getString("disabled"));
		}

		/** The account marked default ("default" = 1) if it is enabled, else the first enabled one. */
		@Nullable
		public static String getDefaultAccountId() {
			String first = null;
			for (AccountXml account : sAccounts) {
				if (!isAccountEnabled(account.getId())) continue;
				// A default found later still wins over an earlier enabled account.
				if ("1".equals(account.getString("default"))) return account.getId();
				if (first == null) first = account.getId();
			}
			// Null when no account is enabled.
			return first;
		}

		@Nullable
		public static AccountXml getDefaultAccount() {
			return getAccount(getDefaultAccountId());
		}

		@NonNull
		public static int[] getEnabledAccountIndexes() {
			return indexes(true);
		}

		@NonNull
		public static int[] getDisabledAccountIndexes() {
			return indexes(false);
		}

		@NonNull
		private static int[] indexes(boolean enabled) {
			List<Integer> result = new ArrayList<>();
			for (int i = 0; i < sAccounts.size(); i++) {
				// Keeps the accounts' order.
				if (isAccountEnabled(sAccounts.get(i).getId()) == enabled) result.add(i);
			}
			int[] array = new int[result.size()];
			for (int i = 0; i < array.length; i++) array[i] = result.get(i);
			return array;
		}

		/** Ids of the enabled accounts. */
		@NonNull
		public static String[] getEnabledAccounts() {
			int[] indexes = getEnabledAccountIndexes();
			String[] ids = new String[indexes.length];
			for (int i = 0; i < ids.length; i++) ids[i] = sAccounts.get(indexes[i]).getId();
			return ids;
		}

		/**
		 * Stores the account in place of the one with its id (or as a new one) and registers it again.
		 *
		 * @return the account's id, or null if it has none and can't be stored.
		 */
		@Nullable
		public static String saveAccount(@NonNull AccountXml account) {
			// An account without an id can't be keyed, neither in the list nor in the store.
			if (account.getId().isEmpty()) return null;
			int index = getAccountIndex(account.getId());
			if (index < 0) {
				sAccounts.add(account);
			} else {
				// The same id replaces the old XML in place, keeping its index.
				sAccounts.set(index, account);
			}
			// Persisted, so the next load takes this edit over the provisioning.
			store(SAVED).edit().putString(account.getId(), account.getXml().toString()).apply();
			update(account);
			return account.getId();
		}

		/** Registers each enabled account and unregisters each disabled one. */
		public static void updateAll() {
			// Iterates a copy, as setState notifies the observer, which may save or change
			// accounts.
			for (AccountXml account : new ArrayList<>(sAccounts)) update(account);
		}

		/**
		 * An enabled account registers, once the user agreed to the EULA, when it names its user and server
		 * ("username", "host"); it ends in Error without them. A disabled one, any before the EULA is agreed, or any
		 * while the engine terminates, goes to None.
		 */
		private static void update(@NonNull AccountXml account) {
			String id = account.getId();
			// Checked first: a disabled account, a terminating engine or no EULA agreement never
			// reaches Registering.
			if (!isAccountEnabled(id) || State.sTerminating || !isOn("eulaAgreed")) {
				setState(id, RegistrationState.None);
				return;
			}
			// Registering is set before any result, so a result arriving later finds it.
			setState(id, RegistrationState.Registering);
			String host = account.getString("host");
			boolean complete = !TextUtils.isEmpty(account.getString("username")) && !TextUtils.isEmpty(host);
			// Only TLS accounts with a user and a host contact a server; the rest finish on the
			// handler.
			if (!complete || !"tls".equalsIgnoreCase(account.getString("transport"))) {
				// Posted, not called, so the observer sees Registering before the result.
				AndroidUtil.handler.post(() -> registered(id, complete));
				return;
			}
			// Port 5061 when none, or an unreadable one, is given.
			int port = Types.getInt(account.getString("port"), 5061);
			// The TLS handshake blocks, so it runs off the main thread; its result goes back
			// through the handler.
			new Thread(() -> {
				String failure = verifyServer(host, port);
				AndroidUtil.handler.post(() -> registered(id, failure == null));
			}, "tls-" + id).start();
		}

		private static void registered(@NonNull String id, boolean success) {
			// A result counts only while the account is still Registering: one disabled or
			// unregistered meanwhile stays None.
			if (getRegistrationState(id) == RegistrationState.Registering) {
				setState(id, success ? RegistrationState.Registered : RegistrationState.Error);
			}
		}

		/**
		 * Connects to the server with TLS and checks its certificate: null if it is trusted (or trusted by exception),
		 * else why not; a certificate that fails verification is handed to the observer, which may trust it.
		 */
		@Nullable
		private static String verifyServer(@NonNull String host, int port) {
			try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port)) {
				SSLParameters parameters = socket.getSSLParameters();
				// Makes the handshake check that the certificate names the host.
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(parameters);
				socket.startHandshake();
				return null;
			} catch (SSLException e) {
				// A host trusted by exception registers even though its certificate fails.
				if (Network.Certificates.isException(host)) return null;
				// The chain is read on this background thread; the observer gets it with the
				// reason on the main thread.
				X509Certificate[] chain = serverChain(host, port);
				AndroidUtil.handler.post(() -> sObserver.onCertificateVerificationFailed(host, chain, String.valueOf(e.getMessage())));
				return String.valueOf(e.getMessage());
			} catch (IOException e) {
				// Other I/O failures, such as a refused connection, fail the registration without
				// asking the observer.
				return String.valueOf(e.getMessage());
			}
		}

		/** The server's certificates, read without verifying them. */
		@NonNull
		private static X509Certificate[] serverChain(@NonNull String host, int port) {
			// A one-element array, since the anonymous trust manager can't assign a local; it
			// stays empty if the handshake never reaches the check.
			X509Certificate[][] chain = {new X509Certificate[0]};
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] {new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] certificates, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certificates, String authType) {
						chain[0] = certificates;
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}}, null);
				try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
					socket.startHandshake();
				}
			} catch (IOException | GeneralSecurityException ignored) {
			}
			return chain[0];
		}

		private static void setState(@NonNull String id, @NonNull RegistrationState state) {
			// An unchanged state is not reported again.
			if (sStates.get(id) == state) return;
			sStates.put(id, state);
			sObserver.onRegistrationStateChanged(id, state);
		}

		@NonNull
		public static RegistrationState getRegistrationState(@Nullable String id) {
			RegistrationState state = id == null ? null : sStates.get(id);
			// An account that was never updated reads None.
			return state == null ? RegistrationState.None : state;
		}

		@NonNull
		public static RegistrationState getRegistrationState(int index) {
			AccountXml account = getAccount(index);
			return getRegistrationState(account == null ? null : account.getId());
		}

		/** Whether the account is registered: calls and messages go through it. */
		private static boolean isRegistered(@Nullable String id) {
			return getRegistrationState(id) == RegistrationState.Registered;
		}

		/** Whether the account's do-not-disturb ("dnd" = 1) is on. */
		public static boolean isDndActive(@Nullable String id) {
			AccountXml account = getAccount(id);
			return account != null && "1".equals(account.getString("dnd"));
		}

		/** Whether the account is registered and allows video ("video" not 0). */
		public static boolean readyForVideo(@Nullable String id) {
			AccountXml account = getAccount(id);
			// A missing "video" allows video; only "0" turns it off.
			return account != null && isRegistered(id) && !"0".equals(account.getString("video"));
		}

		/** The account that a push selector names ("selector"), or null. */
		@Nullable
		public static String getAccountIdForSelector(@Nullable String selector) {
			for (AccountXml account : sAccounts) {
				// Returns the first account with that selector; a null selector finds none.
				if (selector != null && selector.equals(account.getString("selector"))) return account.getId();
			}
			return null;
		}

		/**
		 * Asks the provider's rate service for the price of calling the address. The stand-in has no rate service,
		 * so there is no query: null.
		 */
		@Nullable
		public static Handle queryRate(@Nullable String accountId, @NonNull String uri, @NonNull RateCallback callback) {
			return null;
		}

		/** Loads the validators of the account settings again (their texts follow the locale); none here. */
		public static void loadValidatorsForAllAccounts() {
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Calls

	/** What the engine keeps of a call while it is in {@link Calls}. */
	private static final class CallData {
		@NonNull Call.State state = Call.State.Unknown;
		@NonNull Call.HoldState localHold = Call.HoldState.None;
		@NonNull Call.DesiredMedia desiredMedia = new Call.DesiredMedia(true, false);
		boolean remoteOffersVideo;
		boolean remoteSendsVideo;
		boolean videoOut;
		boolean videoIn;
		boolean recording;
		/** A rewriting rule asked to record the call once it is established. */
		boolean recordWhenEstablished;
		@Nullable Timestamp recordingSince;
		/**
		 * Set by Calls.add; empty only before the call is added.
		 */
		@NonNull String conference = "";
		/**
		 * The digits sent in the call so far; keypad tones and dial-string tones append here.
		 */
		@NonNull final StringBuilder dtmfDigits = new StringBuilder();
		/**
		 * The digits after a pause in the dialled number, waiting for the call to be established.
		 */
		@Nullable String dtmfToDial;
		boolean dtmfNeedsConfirmation;
		@Nullable String zrtpCallerId;
		boolean sasVerified;
		boolean sasDismissed;
		boolean enrollmentDismissed;
	}

	public static final class Calls {
		/** The calls in order of their start, until they are closed. */
		@NonNull private static final Map<CallEvent, CallData> sCalls = new LinkedHashMap<>();

		@NonNull
		private static CallData data(@NonNull CallEvent call) {
			CallData data = sCalls.get(call);
			// A call the engine doesn't have gets a fresh record that is not stored: reads give
			// defaults and writes are lost.
			return data != null ? data : new CallData();
		}

		/** The call's state; Terminated for calls the engine no longer has. */
		@NonNull
		public static Call.State getState(@NonNull CallEvent call) {
			CallData data = sCalls.get(call);
			// Closed calls and calls never added read Terminated.
			return data == null ? Call.State.Terminated : data.state;
		}

		public static int getNonTerminalCount() {
			int count = 0;
			for (CallData data : sCalls.values()) {
				if (!data.state.isTerminal()) count++;
			}
			return count;
		}

		/**
		 * Places an outgoing call: it tries, then rings until the remote party answers or someone hangs up. The
		 * outgoing number rewriting applies first ({@link Rewriting}).
		 */
		static void place(@NonNull CallEvent call) {
			RemoteUser remote = call.getRemoteUser();
			String uri = remote == null ? "" : remote.getTransportUri();
			CallData data = new CallData();
			// The earliest ',' or ';' splits the number: "123,45" dials 123 and sends 45 once
			// established, while "123;45" waits for the user to confirm 45.
			int pause = firstIndexOf(uri, ',', ';');
			if (pause >= 0) {
				data.dtmfToDial = uri.substring(pause + 1);
				data.dtmfNeedsConfirmation = uri.charAt(pause) == ';';
				uri = uri.substring(0, pause);
			}
			// Outgoing rewriting runs on the number without its tone digits.
			Rewriting rewriting = new Rewriting(uri, false);
			String forcedAccount = Registration.getDefaultAccountId();
			// Action type 6 overrides the dial-out account.
			RuleAction override = rewriting.take(6);
			// Applies only when the call names an account other than the default one.
			if (override != null && call.getAccountId() != null && forcedAccount != null && !forcedAccount.equals(call.getAccountId())) {
				// Any param but "1" forces the default account silently; "1" asks the user.
				if (!"1".equals(override.getParam())) {
					call.setAccountId(forcedAccount);
				} else if (sAppInterface != null && call.transients.get("dialOutAsked") == null) {
					// the user picks the account; the call comes back through the call handler
					call.transients.put("dialOutAsked", "1");
					// The dialOutAsked flag, set just above, lets the returning call pass this
					// branch without a second prompt.
					sAppInterface.alertForcedDialing(call.getAccountId(), call, DialActionSet.dialActionSetForDialAction(DialAction.VOICE_CALL));
					// Nothing is admitted or stored before the user picks an account.
					return;
				}
			}
			// The remote user is replaced only when rewriting changed the address.
			if (remote != null && !rewriting.uri.equals(remote.getTransportUri())) {
				EngineAccess.setRemoteUser(call, 0, new RemoteUser(rewriting.uri));
			}
			boolean online = Network.get() != cz.dorvezo.libsoftphone.network.Network.None;
			// A call without an account takes the default one, which is null when no account is
			// enabled.
			if (call.getAccountId() == null) call.setAccountId(Registration.getDefaultAccountId());
			// Action type 4 (try others): an unregistered account gives way to the first
			// registered enabled one.
			if (rewriting.take(4) != null && !Registration.isRegistered(call.getAccountId())) {
				for (String other : Registration.getEnabledAccounts()) {
					if (Registration.isRegistered(other)) {
						call.setAccountId(other);
						break;
					}
				}
			}
			// Reachability is fixed now; the Ringing or Error 500 ms later uses this result, not
			// the state at that time.
			boolean reachable = online && Registration.isRegistered(call.getAccountId());
			// Admitted before it is added, so it has its id and stream when observers first see
			// it.
			Events.admit(call, Event.DIRECTION_OUTGOING);
			add(call, data);
			// Set after add, since setState ignores calls that are not in sCalls.
			setState(call, Call.State.Trying);
			// The rule's call actions run last, once the call is stored; recording waits for
			// Established.
			rewriting.apply(call, data);
			AndroidUtil.handler.postDelayed(() -> {
				// A call hung up or answered within the 500 ms keeps its state.
				if (getState(call) != Call.State.Trying) return;
				setState(call, reachable ? Call.State.Ringing : Call.State.Error);
				if (!reachable && sAppInterface != null) {
					// Online but unregistered points the user to registration; offline points to
					// the network.
					if (online) sAppInterface.showRegistrationAlert();
					else sAppInterface.showNoNetworkAlert();
				}
			}, 500);
		}

		private static int firstIndexOf(@NonNull String text, char... chars) {
			int first = -1;
			for (char c : chars) {
				int i = text.indexOf(c);
				// Keeps the smallest index found; -1 if none of the chars occur.
				if (i >= 0 && (first < 0 || i < first)) first = i;
			}
			return first;
		}

		/** Takes a new call into its own conference; an outgoing one's becomes the active one. */
		static void add(@NonNull CallEvent call, @NonNull CallData data) {
			// Each new call starts alone in a conference named like "call-3".
			data.conference = Conferences.generate("call");
			sCalls.put(call, data);
			// An outgoing call becomes what the user hears, putting established calls of other
			// conferences on hold; incoming calls wait to be answered.
			if (call.getDirection() == Event.DIRECTION_OUTGOING) Conferences.activate(data.conference);
			sObserver.onCallRepositoryChanged();
			// The foreground service follows the count of calls not yet ended.
			SDKForegroundService.update(getNonTerminalCount());
		}

		static void setState(@NonNull CallEvent call, @NonNull Call.State state) {
			CallData data = sCalls.get(call);
			// Unknown calls and repeated states are ignored, so the observer hears each state
			// once.
			if (data == null || data.state == state) return;
			data.state = state;
			if (state == Call.State.Established) {
				// The established time is set before the observer hears of it; the duration counts
				// from it.
				Events.established(call);
				// Tones after ',' go out now; tones after ';' wait for executeDtmfAndClear.
				if (data.dtmfToDial != null && !data.dtmfNeedsConfirmation) {
					data.dtmfDigits.append(data.dtmfToDial);
					data.dtmfToDial = null;
				}
			}
			if (state.isTerminal()) {
				// An ended call stops recording, and its file is written before the call goes into
				// the history.
				if (data.recording) {
					data.recording = false;
					Recordings.write(call, data.recordingSince);
				}
				Events.ended(call, state);
				SDKForegroundService.update(getNonTerminalCount());
			}
			sObserver.onCallStateChanged(call, state);
			// Started after the observer heard of Established, so the media change follows the
			// state change.
			if (state == Call.State.Established && (data.recordWhenEstablished || isOn("recordAllCalls"))) setRecording(call, true);
		}

		/** Tells the observer that the call's media changed, and the video flow when it changed. */
		static void mediaChanged(@NonNull CallEvent call) {
			sObserver.onMediaStatusChanged(call);
			StreamAvailability video = isVideoAvailable(call);
			CallData data = sCalls.get(call);
			// The video flow event fires only when either direction changed.
			if (data != null && (data.videoOut != video.outgoing || data.videoIn != video.incoming)) {
				data.videoOut = video.outgoing;
				data.videoIn = video.incoming;
				sObserver.onVideoFlowChanged(video.outgoing, video.incoming);
			}
		}

		/** Answers an incoming call with the media the user chose. */
		public static void answerIncoming(@NonNull CallEvent call, @NonNull Call.DesiredMedia media) {
			if (isIncomingAlerting(call)) {
				data(call).desiredMedia = media;
				// Answering makes the call's conference the active one, putting the others on
				// hold.
				Conferences.activate(data(call).conference);
				setState(call, Call.State.Established);
				Calls.mediaChanged(call);
			}
		}

		public static void hangup(@NonNull CallEvent call, @Nullable String reason) {
			Call.State state = getState(call);
			if (state.isTerminal()) return;
			LOG.info("Hanging up call %d: %s", call.getEventId(), reason);
			// An incoming call hung up before it was established counts as rejected, not as ended.
			if (call.getDirection() == Event.DIRECTION_INCOMING && state != Call.State.Established) {
				setState(call, Call.State.IncomingRejected);
			} else {
				setState(call, Call.State.Terminated);
			}
		}

		/** Blind transfer: the remote party is connected to the address; the call ends for this side. */
		public static void transfer(@NonNull CallEvent call, @NonNull String uri) {
			Call.State state = getState(call);
			// Only an established or ringing call can be transferred.
			if (state != Call.State.Established && state != Call.State.Ringing) return;
			// The transfer target is kept on the call as an attribute.
			call.setAttribute("transferredTo", uri);
			setState(call, Call.State.Terminated);
		}

		/** An incoming call that still alerts is sent on to the address. */
		public static void forwardIncoming(@NonNull CallEvent call, @NonNull String uri) {
			if (!isIncomingAlerting(call)) return;
			call.setAttribute("forwardedTo", uri);
			setState(call, Call.State.IncomingForwarded);
		}

		/** Rejects an incoming call on this device only. */
		public static void rejectIncomingHere(@NonNull CallEvent call) {
			if (isIncomingAlerting(call)) setState(call, Call.State.IncomingRejected);
		}

		/** Rejects an incoming call on all the user's devices. */
		public static void rejectIncomingEverywhere(@NonNull CallEvent call) {
			if (isIncomingAlerting(call)) {
				call.setAttribute("rejectedEverywhere", "1");
				setState(call, Call.State.IncomingRejected);
			}
		}

		/** Silences an incoming call; it can still be answered until the caller gives up. */
		public static void ignoreIncoming(@NonNull CallEvent call) {
			if (isIncomingAlerting(call)) setState(call, Call.State.IncomingIgnored);
		}

		private static boolean isIncomingAlerting(@NonNull CallEvent call) {
			Call.State state = getState(call);
			// Ignored calls still alert: they can be answered, rejected or forwarded.
			return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored;
		}

		/** Removes an ended call from the engine's calls. */
		public static void close(@NonNull CallEvent call) {
			CallData data = sCalls.get(call);
			if (data == null) return;
			// A call still going is hung up first, so it ends in the history before it leaves the
			// engine.
			if (!data.state.isTerminal()) hangup(call, "closed");
			sCalls.remove(call);
			sObserver.onCallRepositoryChanged();
		}

		@NonNull
		public static Call.HoldStates isHeld(@NonNull CallEvent call) {
			CallData data = data(call);
			// Only the local hold is kept; the remote side never holds.
			return new Call.HoldStates(data.localHold, Call.HoldState.None);
		}

		/** A call taken off hold makes its conference the active one, which holds the others. */
		public static void setHeld(@NonNull CallEvent call, boolean held) {
			CallData data = sCalls.get(call);
			// Taking a call off hold goes through its conference, so the calls of other
			// conferences go on hold; putting it on hold affects this call only.
			if (!held && data != null) {
				Conferences.activate(data.conference);
			} else {
				hold(call, held);
			}
		}

		private static void hold(@NonNull CallEvent call, boolean held) {
			CallData data = sCalls.get(call);
			// Only established calls go on or off hold.
			if (data == null || data.state != Call.State.Established) return;
			Call.HoldState hold = held ? Call.HoldState.Held : Call.HoldState.None;
			if (data.localHold == hold) return;
			data.localHold = hold;
			sObserver.onCallHoldStateChanged(call, isHeld(call));
			Calls.mediaChanged(call);
		}

		@NonNull
		public static Call.DesiredMedia getDesiredMedia(@NonNull CallEvent call) {
			return data(call).desiredMedia;
		}

		public static void setDesiredMedia(@NonNull CallEvent call, @NonNull Call.DesiredMedia media) {
			CallData data = sCalls.get(call);
			if (data == null) return;
			data.desiredMedia = media;
			Calls.mediaChanged(call);
		}

		/** Whether the remote party's video comes in and this side's goes out. */
		@NonNull
		public static StreamAvailability isVideoAvailable(@NonNull CallEvent call) {
			CallData data = data(call);
			// Video flows only in an established call that is not on hold.
			boolean live = data.state == Call.State.Established && data.localHold == Call.HoldState.None;
			// Incoming video needs the remote to send it and the user to want it; outgoing video
			// needs the user to want it and the account to be ready for video.
			return new StreamAvailability(live && data.remoteSendsVideo && data.desiredMedia.incomingVideoEnabled,
					live && data.desiredMedia.outgoingVideoEnabled && Registration.readyForVideo(call.getAccountId()));
		}

		/** Whether the caller of an incoming call offers video. */
		public static boolean offersIncomingVideo(@NonNull CallEvent call) {
			return data(call).remoteOffersVideo;
		}

		@NonNull
		public static Call.RecordingStatus isRecording(@NonNull CallEvent call) {
			return new Call.RecordingStatus(data(call).recording ? Call.RecordingStatus.State.Recording : Call.RecordingStatus.State.Off);
		}

		public static void setRecording(@NonNull CallEvent call, boolean recording) {
			CallData data = sCalls.get(call);
			// Recording needs an established call; asking for the current state does nothing.
			if (data == null || data.state != Call.State.Established || data.recording == recording) return;
			data.recording = recording;
			if (recording) {
				// The start is kept to size the silent file when recording stops.
				data.recordingSince = Timestamp.now();
			} else {
				Recordings.write(call, data.recordingSince);
			}
			Calls.mediaChanged(call);
		}

		/** The stand-in carries no media: no jitter or loss measured, round trip unknown. */
		@NonNull
		public static Call.Statistics getStatistics(@NonNull CallEvent call) {
			return new Call.Statistics(0, 0, -1);
		}

		@NonNull
		public static Call.MediaStatus getMediaStatus(@NonNull CallEvent call) {
			CallData data = data(call);
			// Audio flows both ways exactly while the call is established and not held.
			boolean audio = data.state == Call.State.Established && data.localHold == Call.HoldState.None;
			StreamAvailability video = isVideoAvailable(call);
			return new Call.MediaStatus(new Call.MediaStatus.Stream(audio, audio, "", ""),
					new Call.MediaStatus.Stream(video.incoming, video.outgoing, "", ""));
		}

		/** The loudness of the incoming audio, 0 to 1: no audio flows through the stand-in. */
		public static float getIncomingAudioEnergy(@NonNull CallEvent call) {
			return 0f;
		}

		public static float getOutgoingAudioEnergy(@NonNull CallEvent call) {
			return 0f;
		}

		/** The DTMF digits sent in the call so far. */
		@NonNull
		public static String getDtmfDigits(@NonNull CallEvent call) {
			return data(call).dtmfDigits.toString();
		}

		public static void clearDtmfDigits(@NonNull CallEvent call) {
			data(call).dtmfDigits.setLength(0);
		}

		/** The digits that the dialled number held after a ';', waiting for the user to confirm them, or null. */
		@Nullable
		public static String getDtmfToDial(@NonNull CallEvent call) {
			return data(call).dtmfToDial;
		}

		public static boolean isCallWaitingForDtmfConfirmation(@NonNull CallEvent call) {
			CallData data = data(call);
			// Pending only once the call is established, and only for digits that followed a ';'.
			return data.state == Call.State.Established && data.dtmfToDial != null && data.dtmfNeedsConfirmation;
		}

		/** Sends the waiting digits if accepted, and forgets them either way. */
		public static void executeDtmfAndClear(@NonNull CallEvent call, boolean accept) {
			CallData data = data(call);
			// Rejecting drops the digits unsent.
			if (accept && data.dtmfToDial != null) data.dtmfDigits.append(data.dtmfToDial);
			data.dtmfToDial = null;
		}

		/** Sends the digits as tones in the call, if it is established. */
		public static void sendDtmf(@NonNull CallEvent call, @NonNull String digits) {
			// Tones in any other state are dropped.
			if (getState(call) == Call.State.Established) data(call).dtmfDigits.append(digits);
		}

		/** The established call of the active conference, to which keypad tones go. */
		@Nullable
		static CallEvent getAudioCall() {
			// The first established call of the active conference; null when no conference is
			// active.
			for (CallEvent call : Conferences.getCalls(Conferences.sActive)) {
				if (getState(call) == Call.State.Established) return call;
			}
			return null;
		}

		/** Calls grouped for the audio mix: a call is in one conference at a time. */
		public static final class Conferences {
			@Nullable private static String sActive;
			private static int sGenerated;

			/** Ids of the conferences that hold calls. */
			@NonNull
			public static String[] list() {
				Set<String> ids = new LinkedHashSet<>();
				// A set, so a conference with several calls is listed once, in the order of its
				// first call.
				for (CallData data : sCalls.values()) ids.add(data.conference);
				return ids.toArray(new String[0]);
			}

			public static int count() {
				return list().length;
			}

			/** The conference of the call, or null. */
			@Nullable
			public static String get(@NonNull CallEvent call) {
				CallData data = sCalls.get(call);
				return data == null ? null : data.conference;
			}

			/** Ids of the conferences that hold calls of the account. */
			@NonNull
			public static String[] list(@Nullable String accountId) {
				Set<String> ids = new LinkedHashSet<>();
				for (Map.Entry<CallEvent, CallData> entry : sCalls.entrySet()) {
					if (AndroidUtil.equals(accountId, entry.getKey().getAccountId())) ids.add(entry.getValue().conference);
				}
				return ids.toArray(new String[0]);
			}

			/** The calls of the call's conference. */
			@NonNull
			public static CallEvent[] getCalls(@NonNull CallEvent call) {
				return getCalls(get(call));
			}

			@NonNull
			public static CallEvent[] getCalls(@Nullable String conference) {
				List<CallEvent> calls = new ArrayList<>();
				for (Map.Entry<CallEvent, CallData> entry : sCalls.entrySet()) {
					// A null conference matches no call, since each stored call's conference is a
					// non-null string.
					if (entry.getValue().conference.equals(conference)) calls.add(entry.getKey());
				}
				return calls.toArray(new CallEvent[0]);
			}

			public static int getSize(@Nullable String conference) {
				return getCalls(conference).length;
			}

			public static int getSize(@NonNull CallEvent call) {
				return getSize(get(call));
			}

			/** The conference whose calls this side hears and speaks to, or null. */
			@Nullable
			public static String getActive() {
				return sActive;
			}

			public static void setActive(@Nullable String conference) {
				activate(conference);
				// setActive tells the observer; activate alone doesn't.
				sObserver.onCallRepositoryChanged();
			}

			/** The conference becomes the one this side hears: its established calls go off hold, the others' on hold. */
			static void activate(@Nullable String conference) {
				sActive = conference;
				// Iterates a copy, as hold reports to the observer, which may close calls.
				for (Map.Entry<CallEvent, CallData> entry : new ArrayList<>(sCalls.entrySet())) {
					// Calls of the conference go off hold and all others go on hold; hold leaves
					// calls that aren't established alone.
					hold(entry.getKey(), !entry.getValue().conference.equals(conference));
				}
			}

			/** A new conference id that no conference has, made from the hint. */
			@NonNull
			public static String generate(@NonNull String hint) {
				// The counter is shared by all hints and never reset: "call-1", then "split-2".
				return hint + '-' + (++sGenerated);
			}

			public static void move(@NonNull CallEvent call, @NonNull String conference) {
				CallData data = sCalls.get(call);
				// A call that is unknown or already there changes nothing and is not reported.
				if (data == null || data.conference.equals(conference)) return;
				data.conference = conference;
				sObserver.onCallRepositoryChanged();
			}

			/** Takes the call out of its conference into a new one of its own, made active if asked. */
			public static void split(@NonNull CallEvent call, boolean activate) {
				String conference = generate("split");
				// A split call keeps its hold state unless its new conference is made active.
				move(call, conference);
				if (activate) setActive(conference);
			}

			/** Connects the remote parties of the two calls to each other; both calls end for this side. */
			public static void attendedTransfer(@NonNull CallEvent call, @NonNull CallEvent target) {
				// The first call must be established or ringing; the target must merely not have
				// ended.
				if (getState(call) != Call.State.Established && getState(call) != Call.State.Ringing) return;
				if (getState(target).isTerminal()) return;
				call.setAttribute("transferredTo", target.getRemoteUser() == null ? null : target.getRemoteUser().getTransportUri());
				setState(call, Call.State.Terminated);
				setState(target, Call.State.Terminated);
			}
		}
	}

	/**
	 * Number rewriting: the first rule of the incoming or the outgoing rules (numberRewritingIncoming/Outgoing) whose
	 * conditions all hold for the number's user part rewrites it (prepend, append, replace_with: the prefix that the
	 * rule's start_with names, else the whole number); its other actions are for the call.
	 */
	private static final class Rewriting {
		@NonNull String uri;
		@NonNull private final List<RuleAction> mCallActions = new ArrayList<>();

		Rewriting(@NonNull String uri, boolean incoming) {
			this.uri = uri;
			// Without settings there are no rules, and the address stays as it is.
			if (preferences == null) return;
			NRewriting rules = new NRewriting((incoming ? preferences.numberRewritingIncoming : preferences.numberRewritingOutgoing).get());
			// The number is the user part: after a sip:, sips: or tel: scheme and before any '@';
			// "sip:0042@host" gives "0042".
			int start = uri.matches("(sips?|tel):.*") ? uri.indexOf(':') + 1 : 0;
			int end = uri.indexOf('@') < 0 ? uri.length() : uri.indexOf('@');
			String number = uri.substring(start, end);
			for (int i = 0; i < rules.getRuleCount(); i++) {
				Rule rule = rules.getRuleAt(i);
				String prefix = null;
				boolean matches = true;
				for (RuleCondition condition : rule.getConditions()) {
					// A starts_with condition names the prefix that replace_with cuts off; with
					// several, the last one counts.
					if (condition.getType() == 1) prefix = condition.getParam();
					// All conditions must hold; a rule with none matches every number.
					matches &= holds(condition.getType(), condition.getParam(), number);
				}
				// Only the first matching rule applies; later rules are not tried.
				if (!matches) continue;
				for (RuleAction action : rule.getActions()) {
					String param = action.getParam();
					switch (action.getType()) {
						// Replace: with prefix "00" and param "+", "0042" becomes "+42"; without a
						// starts_with, the whole number becomes the param.
						case 1: number = param + (prefix != null ? number.substring(prefix.length()) : ""); break;
						case 2: number = param + number; break;
						case 3: number = number + param; break;
						// Actions that don't change the number are kept for the call, in the
						// rule's order.
						default: mCallActions.add(action);
					}
				}
				// The scheme and domain are kept: "sip:0042@host" becomes "sip:+42@host".
				this.uri = uri.substring(0, start) + number + uri.substring(end);
				return;
			}
		}

		/** Whether the condition (by its type in the rule editor) holds for the number. */
		private static boolean holds(int type, @NonNull String param, @NonNull String number) {
			switch (type) {
				case 1: return number.startsWith(param);
				case 2: return !number.startsWith(param);
				case 3: return number.equals(param);
				// An unreadable length never matches: -1 for equals, 0 for shorter than, MAX_VALUE
				// for longer than.
				case 4: return number.length() == Types.getInt(param, -1);
				case 5: return number.length() < Types.getInt(param, 0);
				case 6: return number.length() > Types.getInt(param, Integer.MAX_VALUE);
				// Compared with the name of the current network kind, ignoring case.
				case 7: return param.equalsIgnoreCase(Network.get().name());
				// Digits with an optional leading '+'.
				case 10: return number.matches("\\+?[0-9]+");
				// Types 8, 9 and unknown ones never hold, so a rule with such a condition never
				// matches.
				default: return false;
			}
		}

		/** The rule's action of the type, taken out of those left for the call; null if it has none. */
		@Nullable
		RuleAction take(int type) {
			for (RuleAction action : mCallActions) {
				if (action.getType() == type) {
					// The method returns right after the removal, so iteration never continues
					// over the changed list.
					mCallActions.remove(action);
					return action;
				}
			}
			return null;
		}

		/** Takes the rule's actions for the call: record, headers, a custom alert; an incoming one is rejected, forwarded or answered. */
		void apply(@NonNull CallEvent call, @NonNull CallData data) {
			// Runs after the call is in sCalls, so reject, forward and answer find an incoming
			// call still alerting.
			for (RuleAction action : mCallActions) {
				String param = action.getParam();
				int colon = param.indexOf(':');
				switch (action.getType()) {
					case 7: data.recordWhenEstablished = true; break;
					// A param "Name: value" sets the attribute Name to value; without a colon
					// after the first character, nothing is set.
					case 9: if (colon > 0) call.setAttribute(param.substring(0, colon).trim(), param.substring(colon + 1).trim()); break;
					case 10: Calls.rejectIncomingHere(call); break;
					case 11: Calls.forwardIncoming(call, param); break;
					case 12: Calls.answerIncoming(call, new Call.DesiredMedia(false, false)); break;
					case 14: if (sAppInterface != null) sAppInterface.showCustomAlert(param); break;
					// the stand-in has no other dial actions to pick or location to send: kept on the call
					case 8: call.setAttribute("dialAction", param); break;
					case 13: call.setAttribute("locationPolicy", param); break;
				}
			}
		}
	}

	/**
	 * Call recordings: the stand-in carries no audio, so a recording is a WAV file of silence as long as the
	 * recording lasted, named the way the recordings migration reads recording names.
	 */
	private static final class Recordings {
		private static final int SAMPLE_RATE = 8000;

		static void write(@NonNull CallEvent call, @Nullable Timestamp since) {
			if (since == null) return;
			// At 8000 samples per second, a recording of 2.5 s (2,500,000 µs) gives 20,000
			// samples, which is 40,000 bytes of 16-bit silence.
			int samples = (int) Math.max(0, (Timestamp.now().toMicroseconds() - since.toMicroseconds()) * SAMPLE_RATE / 1_000_000);
			RemoteUser remote = call.getRemoteUser();
			// The last four digits of the address go into the file's name.
			String digits = remote == null ? "" : remote.getTransportUri().replaceAll("\\D", "");
			SimpleDateFormat time = new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH);
			// Times in the name are in GMT, so names don't depend on the device's zone.
			time.setTimeZone(TimeZone.getTimeZone("GMT"));
			// E.g. event 12345, an address ending 6789 and account index 1 give
			// rec_2345_6789_0001@<time>.wav; a 2-digit address "12" becomes "0012" through the
			// space replacement, and an unknown account is named as index 0.
			String name = String.format(Locale.ROOT, "rec_%04d_%4s_%04d@%s.wav", call.getEventId() % 10000,
					digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits, Math.max(0, Registration.getAccountIndex(call.getAccountId())),
					time.format(since.toDate())).replace(' ', '0');
			File file = FileStorageManager.getFile(name, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL);
			// The file is created when the storage has none by that name yet.
			if (file == null) {
				FileStorageManager.create(name, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL);
				file = FileStorageManager.getFile(name, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL);
			}
			if (file == null) {
				LOG.error("Cannot create the recording %s", name);
				return;
			}
			// A 44-byte WAV header, then the silence.
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
				int bytes = samples * 2;
				out.writeBytes("RIFF");
				// WAV is little-endian while DataOutputStream writes big-endian, hence the byte
				// reversals; 36 is the header length after this field, without the data.
				out.writeInt(Integer.reverseBytes(36 + bytes));
				out.writeBytes("WAVEfmt ");
				out.writeInt(Integer.reverseBytes(16));
				// Format 1 (PCM), then 1 channel.
				out.writeShort(Short.reverseBytes((short) 1));
				out.writeShort(Short.reverseBytes((short) 1));
				out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
				// Byte rate 8000 samples x 2 bytes = 16000 per second; then block align 2 and 16
				// bits per sample.
				out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
				out.writeShort(Short.reverseBytes((short) 2));
				out.writeShort(Short.reverseBytes((short) 16));
				out.writeBytes("data");
				out.writeInt(Integer.reverseBytes(bytes));
				// Zero bytes are 16-bit PCM silence.
				out.write(new byte[bytes]);
			} catch (IOException e) {
				LOG.error("Cannot write the recording %s: %s", file, e);
				return;
			}
			// The path is set only when the file was written.
			call.updateRecordingFilePath(file.getPath());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The remote party

	/** Plays the other side of calls and conversations, so that the application's incoming paths run. */
	public static final class Remote {
		/**
		 * An incoming call from the address rings on the account (null for the default one), after the incoming
		 * number rewriting ({@link Rewriting}), whose rule may reject, forward or answer it.
		 */
		@NonNull
		public static CallEvent call(@Nullable String accountId, @NonNull String fromUri, boolean offersVideo) {
			// Incoming rewriting runs before the call exists, so the history and observers see the
			// rewritten caller.
			Rewriting rewriting = new Rewriting(fromUri, true);
			CallEvent call = incoming(accountId, rewriting.uri);
			CallData data = new CallData();
			data.remoteOffersVideo = offersVideo;
			// A caller that offers video also sends it once answered.
			data.remoteSendsVideo = offersVideo;
			Calls.add(call, data);
			// IncomingRinging is set before the rule's actions run, so reject, forward and answer
			// find the call alerting.
			Calls.setState(call, Call.State.IncomingRinging);
			// The system's telecom service hears of the call only while its integration is on.
			if (AndroidUtil.isSystemManagedCallIntegrationEnabled()) TelecomUtil.addIncomingCall(call);
			Object tone = sObserver.getRingtone(call);
			// The observer's ringtone is kept on the call as text.
			if (tone != null) call.transients.put("ringtone", String.valueOf(tone));
			rewriting.apply(call, data);
			return call;
		}

		@NonNull
		private static CallEvent incoming(@Nullable String accountId, @NonNull String fromUri) {
			CallEvent call = new CallEvent(fromUri);
			call.setAccountId(accountId != null ? accountId : Registration.getDefaultAccountId());
			Events.admit(call, Event.DIRECTION_INCOMING);
			return call;
		}

		/** A call from the address was missed while this side was away: it goes into the history, without ringing. */
		static void missed(@Nullable String accountId, @NonNull String fromUri) {
			// A missed call is never added to the calls; it goes straight into the history.
			CallEvent call = incoming(accountId, new Rewriting(fromUri, true).uri);
			Events.ended(call, Call.State.IncomingMissed);
			sObserver.onCallStateChanged(call, Call.State.IncomingMissed);
		}

		/** The called party answers an outgoing call, with video if it sends it. */
		public static void answer(@NonNull CallEvent call, boolean sendsVideo) {
			Call.State state = Calls.getState(call);
			// Only a trying or ringing outgoing call can be answered by the remote side.
			if (state == Call.State.Trying || state == Call.State.Ringing) {
				Calls.data(call).remoteSendsVideo = sendsVideo;
				Calls.setState(call, Call.State.Established);
				Calls.mediaChanged(call);
			}
		}

		/** The other party ends the call: a ringing incoming call is missed, a ringing outgoing one busy. */
		public static void hangup(@NonNull CallEvent call) {
			Call.State state = Calls.getState(call);
			if (state.isTerminal()) return;
			// An alerting incoming call that the caller gives up on is missed, even if it was
			// ignored.
			if (Calls.isIncomingAlerting(call)) {
				Calls.setState(call, Call.State.IncomingMissed);
			} else if (state == Call.State.Trying || state == Call.State.Ringing) {
				Calls.setState(call, Call.State.Busy);
			} else {
				Calls.setState(call, Call.State.Terminated);
			}
		}

		/**
		 * The other party completes a ZRTP key exchange (in an established call, or over the early media of a ringing
		 * outgoing one): the call's audio is encrypted, with the short authentication
		 * string to compare, through a trusted MitM (a PBX) if {@code mitm}, offering PBX enrollment if
		 * {@code pbxEnrollment}, and the cache flags of what the party remembers of this side.
		 */
		public static void secure(@NonNull CallEvent call, @NonNull String sas, boolean mitm, boolean pbxEnrollment, int cacheFlags) {
			Call.State state = Calls.getState(call);
			if (state != Call.State.Established && state != Call.State.Ringing) return;
			// Through a MitM, the SAS comes from the MitM and the confirm info is marked invalid;
			// otherwise the SAS is the party's own.
			Json.Dict zrtp = new Json.Dict().put("mitm", mitm).put("pbxEnrollment", pbxEnrollment).put("confirmInfoValid", !mitm)
					.put("confirmInfoSas", mitm ? "" : sas).put("confirmInfoFromMitmSas", mitm ? sas : "")
					.put("cache", new Json.Dict().put("flags", cacheFlags).put("mismatch", false));
			Json.Dict audio = new Json.Dict().put("active", true).put("keyExchange", "ZRTP").put("state", "Encrypted")
					.put("cipherSuite", "AES_CM_128_HMAC_SHA1_80").put("zrtp", zrtp);
			call.transients.put("security", new Json.Dict().put("audio", audio));
			Calls.mediaChanged(call);
		}

		/** The account's voicemail box tells how many new and old messages it holds. */
		public static void voicemail(@Nullable String accountId, int newMessages, int oldMessages) {
			sObserver.onVoicemail(accountId != null ? accountId : Registration.getDefaultAccountId(), new Voicemail.Record(newMessages, oldMessages));
		}

		/** A message from the address arrives in the one-to-one conversation with it. */
		@NonNull
		public static MessageEvent message(@Nullable String accountId, @NonNull String fromUri, @NonNull String body) {
			StreamParty party = new StreamParty(fromUri);
			party.match(accountId);
			// Messages from one address share one conversation, which the first message creates.
			EventStream stream = Events.getSingleStream(party, true);
			MessageEvent message = new MessageEvent();
			message.setStream(stream);
			message.setBody(body);
			message.setAccountId(accountId != null ? accountId : Registration.getDefaultAccountId());
			message.addRemoteUser(RemoteUser.from(party));
			// Admitted (given an id and time) before it is stored and reported.
			Events.admit(message, Event.DIRECTION_INCOMING);
			Events.store(message);
			sObserver.onNewMessage(message);
			return message;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The provider's callback services

	/**
	 * The provider's web callback and call-through services, for accounts that place calls without SIP. The
	 * stand-in answers from the request and the account's settings, a moment later, through the app's interface.
	 */
	public static final class Callbacks {
		/**
		 * Web callback: the provider rings the user's phone (the account's "wcb_number") and connects it with the
		 * address; the app hears the number that the callback rings, or why the provider refused.
		 */
		public static void requestWebCallback(@NonNull String uri, @Nullable String accountId) {
			AccountXml account = Registration.getAccount(accountId);
			String phone = account == null ? null : account.getString("wcb_number");
			// No network refuses at once; otherwise a missing number, or an address without
			// digits, refuses.
			String error = Network.get() == cz.dorvezo.libsoftphone.network.Network.None ? "No network"
					: refusal(uri, phone, "phone number to call back");
			// Posted, so the answer always comes after the request returns.
			AndroidUtil.handler.post(() -> {
				if (sAppInterface != null) sAppInterface.alertWebCallbackComplete(phone, error == null, error);
			});
		}

		/**
		 * Call-through: the phone dials the provider's access number (the account's "cth_number") and, after a
		 * pause, the address's digits; the app hears the access number, or why the call can't go through.
		 */
		public static void requestCallThrough(@NonNull String uri, @Nullable String accountId) {
			AccountXml account = Registration.getAccount(accountId);
			String access = account == null ? null : account.getString("cth_number");
			String error = refusal(uri, access, "call-through number");
			AndroidUtil.handler.post(() -> {
				if (sAppInterface == null) return;
				// The phone dials the access number, a pause (','), then the digits: access A and
				// address sip:123@host dial "A,123".
				if (error == null) sAppInterface.dialGsm(access + ',' + digits(uri), "callThrough");
				// The app hears the access number on success, the reason otherwise.
				sAppInterface.alertCallThroughComplete(accountId, error == null, error == null ? access : error, "callThrough-" + accountId);
			});
		}

		/** Why the provider refuses to connect the address through the account's number, or null. */
		@Nullable
		private static String refusal(@NonNull String uri, @Nullable String number, @NonNull String what) {
			if (TextUtils.isEmpty(number)) return "The account has no " + what;
			// An address without dialable characters, like "sip:office@host", is refused.
			return digits(uri).isEmpty() ? "Not a phone number: " + uri : null;
		}

		/** The dialable characters of the address's user part. */
		@NonNull
		private static String digits(@NonNull String uri) {
			// "sip:+12#@host" gives "+12#": the domain goes, then everything except digits, '+',
			// '*' and '#'.
			return uri.replaceFirst("@.*", "").replaceAll("[^0-9+*#]", "");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Events, conversations and the history

	public static final class Events {
		@NonNull private static final List<Event> sHistory = new ArrayList<>();
		/**
		 * Conversations by key, in creation order; the call history has its own stream.
		 */
		@NonNull private static final Map<String, EventStream> sStreams = new LinkedHashMap<>();
		/**
		 * Never reset by clear(), so stream keys stay unique.
		 */
		private static int sStreamCount;

		/** Gives a new event its id, time, direction, account and stream. */
		static void admit(@NonNull Event event, int direction) {
			EngineAccess.admit(event, nextId(), direction);
			// An event without an account goes to the default account.
			if (event.getAccountId() == null) event.setAccountId(Registration.getDefaultAccountId());
			if (event instanceof CallEvent) {
				// All calls share the call history stream.
				event.setStream(callHistory());
				RemoteUser remote = ((CallEvent) event).getRemoteUser();
				if (remote != null) {
					StreamParty party = remote.toStreamParty();
					party.match(event.getAccountId());
					// The remote user is replaced by one matched against the contacts for the
					// event's account.
					EngineAccess.setRemoteUser(event, 0, RemoteUser.from(party));
				}
			}
		}

		@NonNull
		private static EventStream callHistory() {
			String key = StreamQuery.legacyCallHistoryStreamKey();
			EventStream stream = sStreams.get(key);
			if (stream == null) {
				stream = new EventStream(key);
				sStreams.put(key, stream);
			}
			return stream;
		}

		/**
		 * Posts an event: a call is placed, a message is sent to its stream's parties and kept in the history.
		 */
		public static void post(@NonNull Event event) {
			if (event instanceof CallEvent) {
				Calls.place((CallEvent) event);
			} else if (event instanceof MessageEvent) {
				EventStream stream = event.getStream();
				// Recipients come from the stream only when the message names none; parties marked
				// isMe are left out.
				if (stream != null && event.getRemoteUserCount() == 0) {
					for (int i = 0; i < stream.getStreamPartyCount(); i++) {
						if (TextUtils.isEmpty(stream.getStreamParty(i).getAttribute("isMe"))) {
							event.addRemoteUser(RemoteUser.from(stream.getStreamParty(i)));
						}
					}
				}
				admit(event, Event.DIRECTION_OUTGOING);
				// Sent needs a recipient, a network and a registered account; otherwise the
				// message is stored as failed.
				boolean sent = event.getRemoteUserCount() > 0 && Network.get() != cz.dorvezo.libsoftphone.network.Network.None
						&& Registration.isRegistered(event.getAccountId());
				event.setAttribute("status", sent ? "sent" : "failed");
				// Stored either way, so a failed message stays in the conversation.
				store(event);
				// The app hears the result under the event's id as text.
				if (sAppInterface != null) sAppInterface.messageSendingComplete(String.valueOf(event.getEventId()), sent);
			}
		}

		static void established(@NonNull CallEvent call) {
			EngineAccess.setTimeEstablished(call, Timestamp.now());
		}

		/** An ended call gets its result and duration, and goes into the history. */
		static void ended(@NonNull CallEvent call, @NonNull Call.State state) {
			int result;
			switch (state) {
				case IncomingMissed: result = CallEvent.Result.MISSED; break;
				case IncomingRejected: result = CallEvent.Result.REJECTED; break;
				case IncomingAnsweredElsewhere: result = CallEvent.Result.ANSWERED_ELSEWHERE; break;
				case IncomingForwarded: result = CallEvent.Result.FORWARDED; break;
				// Other endings count as answered when the call was ever established, else as
				// failed.
				default: result = call.getTimeEstablished() != null ? CallEvent.Result.ANSWERED : CallEvent.Result.FAILED;
			}
			Timestamp established = call.getTimeEstablished();
			// Seconds: established 90,500,000 µs ago gives 90.5; never established gives 0.
			double duration = established == null ? 0 : (Timestamp.now().toMicroseconds() - established.toMicroseconds()) / 1e6;
			EngineAccess.end(call, result, duration);
			store(call);
		}

		static void store(@NonNull Event event) {
			// An event stored again is not duplicated but is still reported.
			if (!sHistory.contains(event)) sHistory.add(event);
			changed(event.getStreamKey());
		}

		private static void changed(@Nullable String streamKey) {
			sObserver.onEventsChanged(new ChangedEvents(), streamKey == null ? new ChangedStreams() : new ChangedStreams(streamKey));
		}

		@NonNull
		public static EventFetchResult fetch(@NonNull EventQuery query) {
			return fetch(query, new EventPaging());
		}

		/** The events of the history that the query picks, in the paging's order, at most its limit. */
		@NonNull
		public static EventFetchResult fetch(@NonNull EventQuery query, @NonNull EventPaging paging) {
			List<Event> events = new ArrayList<>();
			for (Event event : sHistory) {
				if (matches(query, event)) events.add(event);
			}
			// Sorted oldest first; descending paging reverses it, so the limit keeps the newest.
			events.sort((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()));
			if (paging.order == EventPaging.DESCENDING) Collections.reverse(events);
			// A limit of 0 or less takes all.
			if (paging.limit > 0 && events.size() > paging.limit) events = events.subList(0, paging.limit);
			return new EventFetchResult(events.toArray(new Event[0]), new EventStream[0]);
		}

		private static boolean matches(@NonNull EventQuery query, @NonNull Event event) {
			if (query.streamKey != null && !query.streamKey.equals(event.getStreamKey())) return false;
			// Direction d is bit 1 << (d - 1): direction 1 is bit 1, direction 2 is bit 2; a mask
			// of 0 takes every direction.
			if (query.directionMask != 0 && (query.directionMask & (1 << (event.getDirection() - 1))) == 0) return false;
			if (query.eventType != null && !query.eventType.isInstance(event)) return false;
			// newerThan is exclusive: an event at exactly that time is left out.
			if (query.newerThan != null && event.getTimestamp().compareTo(query.newerThan) <= 0) return false;
			if (query instanceof CallEventQuery) {
				CallEventQuery callQuery = (CallEventQuery) query;
				CallEvent call = (CallEvent) event;
				// Results are bit flags; a mask of 0 takes every result.
				if (callQuery.resultMask != 0 && (callQuery.resultMask & call.getResult()) == 0) return false;
				if (callQuery.withRecording && call.getRecording() == null) return false;
				RemoteUser remote = call.getRemoteUser();
				// The pattern is matched as a substring of the remote address.
				if (callQuery.remoteUserPattern != null
						&& (remote == null || !remote.getTransportUri().contains(callQuery.remoteUserPattern))) return false;
			}
			return true;
		}

		/** The conversations, the latest one first. */
		@NonNull
		public static EventFetchResult fetch(@NonNull StreamQuery query) {
			List<EventStream> streams = new ArrayList<>(sStreams.values());
			Map<EventStream, Long> latest = new HashMap<>();
			for (Event event : sHistory) {
				// Later events overwrite earlier ones, so each stream gets the time of its last
				// event in history order.
				if (event.getStream() != null) latest.put(event.getStream(), event.getTimestamp().toMicroseconds());
			}
			// Newest first; streams with no events sort last (0).
			streams.sort((a, b) -> Long.compare(latest.getOrDefault(b, 0L), latest.getOrDefault(a, 0L)));
			return new EventFetchResult(new Event[0], streams.toArray(new EventStream[0]));
		}

		/** The events with these ids, in this order; ids not in the history are left out. */
		@NonNull
		public static Event[] load(@NonNull long[] ids) {
			List<Event> events = new ArrayList<>();
			for (long id : ids) {
				for (Event event : sHistory) {
					// A duplicate id in the request gives the event twice.
					if (event.getEventId() == id) events.add(event);
				}
			}
			return events.toArray(new Event[0]);
		}

		public static void remove(@NonNull long[] ids) {
			Set<String> streams = new HashSet<>();
			for (Event event : load(ids)) {
				sHistory.remove(event);
				if (event.getStreamKey() != null) streams.add(event.getStreamKey());
			}
			// One report covers all the streams touched.
			sObserver.onEventsChanged(new ChangedEvents(), new ChangedStreams(streams.toArray(new String[0])));
		}

		/** Removes the conversation with all its events. */
		public static void remove(@NonNull EventStream stream) {
			// The events go before the stream, and the observer hears of the key afterwards.
			sHistory.removeIf(event -> stream.key.equals(event.getStreamKey()));
			sStreams.remove(stream.key);
			changed(stream.key);
		}

		/** Drops the history and its conversations (a reset of the app), leaving the events in the backup file. */
		public static void drop(@NonNull File backup) {
			// An empty history writes no backup; a failed write is logged and the history is
			// dropped anyway.
			if (!sHistory.isEmpty()) {
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backup))) {
					// A copy of the list, written with Java serialization.
					out.writeObject(new ArrayList<>(sHistory));
				} catch (IOException e) {
					LOG.error("Cannot write the event history backup %s: %s", backup, e);
				}
			}
			sHistory.clear();
			sStreams.clear();
		}

		/** Takes the events that {@link #drop} left in a backup file back into the history; false if it can't be read. */
		@SuppressWarnings("unchecked")
		public static boolean restore(@NonNull File backup) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup))) {
				for (Event event : (List<Event>) in.readObject()) {
					EventStream stream = event.getStream();
					// A stream already known by its key is reused, so restored events share one
					// object per conversation.
					if (stream != null) event.setStream(sStreams.computeIfAbsent(stream.key, key -> stream));
					// store() skips events already in the history and reports each one.
					store(event);
				}
				return true;
			} catch (IOException | ClassNotFoundException e) {
				LOG.error("Cannot read the event history backup %s: %s", backup, e);
				return false;
			}
		}

		@Nullable
		public static EventStream getStream(@NonNull String key) {
			return sStreams.get(key);
		}

		/** The conversation whose one party has the party's address, made if asked. */
		@Nullable
		public static EventStream getSingleStream(@NonNull StreamParty party, boolean create) {
			for (EventStream stream : sStreams.values()) {
				// Only unnamed one-party streams: a named stream is a group even with one party.
				if (stream.getStreamPartyCount() == 1 && stream.getAttribute("name") == null && stream.getStreamParty(0).equals(party)) {
					return stream;
				}
			}
			return create ? newStream(Collections.singletonList(party)) : null;
		}

		@NonNull
		static EventStream newStream(@NonNull List<StreamParty> parties) {
			// Keys run "stream-1", "stream-2", and so on.
			EventStream stream = new EventStream("stream-" + (++sStreamCount));
			EngineAccess.parties(stream).addAll(parties);
			sStreams.put(stream.key, stream);
			return stream;
		}

		/** Marks the conversation seen up to now. */
		public static void markSeen(@NonNull EventStream stream) {
			EngineAccess.setLastSeen(stream, Timestamp.now());
			changed(stream.key);
		}
	}

	/** Group conversations: the stand-in is their server, so each change succeeds unless it makes no sense. */
	public static final class GroupManagement {
		public interface CreateCallback {
			void onResult(boolean success, @Nullable String streamKey);
		}

		public interface Callback {
			void onResult(boolean success);
		}

		public static void createGroupChat(@Nullable String accountId, @NonNull GroupChatMetadata metadata, @NonNull CreateCallback callback) {
			List<StreamParty> parties = new ArrayList<>();
			// Null members are skipped; a group with no one else fails.
			for (StreamParty party : metadata.members) if (party != null) parties.add(party);
			if (parties.isEmpty()) {
				// Callbacks always come through the handler, after createGroupChat returns.
				AndroidUtil.handler.post(() -> callback.onResult(false, null));
				return;
			}
			StreamParty me = new StreamParty(accountId);
			me.setAttribute("isMe", "1");
			me.setRights(me.getRights().setAdmin(true));
			// This side comes first, as an admin, marked isMe so that messages aren't sent to it.
			parties.add(0, me);
			EventStream stream = Events.newStream(parties);
			apply(stream, metadata.properties);
			Events.changed(stream.key);
			AndroidUtil.handler.post(() -> callback.onResult(true, stream.key));
		}

		public static void updateGroupChat(@Nullable String accountId, @NonNull EventStream stream, @NonNull GroupChatProperties properties, @NonNull Callback callback) {
			apply(stream, properties);
			done(stream, true, callback);
		}

		public static void addMembers(@Nullable String accountId, @NonNull EventStream stream, @NonNull StreamParty[] parties, @NonNull Callback callback) {
			List<StreamParty> members = EngineAccess.parties(stream);
			// Parties already among the members (by equals) are not added twice.
			for (StreamParty party : parties) if (party != null && !members.contains(party)) members.add(party);
			done(stream, true, callback);
		}

		/** Takes the rights of the given parties for the members with their addresses. */
		public static void updateMembers(@Nullable String accountId, @NonNull EventStream stream, @NonNull StreamParty[] parties, @NonNull Callback callback) {
			boolean found = false;
			for (StreamParty party : parties) {
				for (StreamParty member : EngineAccess.parties(stream)) {
					if (member.equals(party)) {
						member.setRights(party.getRights());
						found = true;
					}
				}
			}
			// Fails when no given party is a member.
			done(stream, found, callback);
		}

		/** Removes the members at these positions. */
		public static void removeMembers(@Nullable String accountId, @NonNull EventStream stream, @NonNull int[] positions, @NonNull Callback callback) {
			List<StreamParty> members = EngineAccess.parties(stream);
			int[] sorted = positions.clone();
			Arrays.sort(sorted);
			// All positions must be in range, else none is removed.
			boolean valid = sorted.length > 0 && sorted[0] >= 0 && sorted[sorted.length - 1] < members.size();
			if (valid) {
				// Removed from the highest position down, so removals don't shift the positions
				// still to go: {1, 3} removes 3, then 1.
				for (int i = sorted.length - 1; i >= 0; i--) members.remove(sorted[i]);
			}
			done(stream, valid, callback);
		}

		private static void apply(@NonNull EventStream stream, @Nullable GroupChatProperties properties) {
			if (properties == null) return;
			if (properties.name != null) EngineAccess.setAttribute(stream, "name", properties.name);
			if (properties.description != null) EngineAccess.setAttribute(stream, "description", properties.description);
			if (properties.avatar != null && properties.avatar.path != null) EngineAccess.setAvatar(stream, properties.avatar.path);
		}

		private static void done(@NonNull EventStream stream, boolean success, @NonNull Callback callback) {
			// A failure changes nothing and tells no observer.
			if (success) Events.changed(stream.key);
			AndroidUtil.handler.post(() -> callback.onResult(success));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Audio and video

	public static final class Audio {
		private static boolean sMuted;
		@NonNull private static AudioRoute sRoute = AudioRoute.Receiver;

		public static boolean isMuted() {
			return sMuted;
		}

		public static void setMuted(boolean muted) {
			sMuted = muted;
			CallEvent call = Calls.getAudioCall();
			// Muting reports a media change on the call the user hears, if there is one.
			if (call != null) Calls.mediaChanged(call);
		}

		/**
		 * The routes the call's audio can take, from the device's audio outputs: the receiver (or a wired headset in
		 * its place) and the speaker, and each Bluetooth output that is connected.
		 */
		@NonNull
		public static AudioRoute[] getAvailableCallAudioRoutes() {
			boolean headset = false, sco = false, a2dp = false;
			AudioManager audio = AndroidUtil.getSystemService(AudioManager.class);
			if (audio != null) {
				for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
					switch (device.getType()) {
						case AudioDeviceInfo.TYPE_WIRED_HEADSET:
						case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: headset = true; break;
						case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: sco = true; break;
						case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: a2dp = true; break;
					}
				}
			}
			List<AudioRoute> routes = new ArrayList<>();
			// A wired headset takes the receiver's place and the speaker is always there; the
			// first route is the fallback.
			routes.add(headset ? AudioRoute.Headset : AudioRoute.Receiver);
			routes.add(AudioRoute.Speaker);
			if (sco) routes.add(AudioRoute.BluetoothSCO);
			if (a2dp) routes.add(AudioRoute.BluetoothA2DP);
			return routes.toArray(new AudioRoute[0]);
		}

		@NonNull
		public static AudioRoute getCurrentHardwareAudioRoute() {
			// A chosen route that is no longer available (e.g. Bluetooth gone) reads as the first
			// available one.
			return Arrays.asList(getAvailableCallAudioRoutes()).contains(sRoute) ? sRoute : getAvailableCallAudioRoutes()[0];
		}

		public static void setCallAudioRoute(@NonNull AudioRoute route) {
			// An unavailable route, or the current one, changes nothing.
			if (!Arrays.asList(getAvailableCallAudioRoutes()).contains(route) || route == sRoute) return;
			sRoute = route;
			AudioManager audio = AndroidUtil.getSystemService(AudioManager.class);
			// Only the speaker is switched on the device; any other route just turns it off.
			if (audio != null) audio.setSpeakerphoneOn(route == AudioRoute.Speaker);
			sObserver.onAudioRouteChanged(route);
		}

		/** Starts the tone of a keypad key; in an established call the digit is sent. */
		public static void dtmfOn(byte key) {
			CallEvent call = Calls.getAudioCall();
			// The key byte is taken as a character, e.g. '5'; without an established call, nothing
			// is sent.
			if (call != null) Calls.data(call).dtmfDigits.append((char) key);
		}

		public static void dtmfOff() {
		}
	}

	public static final class Video {
		@Nullable private static String sCameraId;

		/** The device's cameras, from its camera service. */
		@NonNull
		public static CameraInfo[] enumerateCameras() {
			List<CameraInfo> cameras = new ArrayList<>();
			CameraManager manager = AndroidUtil.getSystemService(CameraManager.class);
			// No camera service means no cameras.
			if (manager == null) return new CameraInfo[0];
			try {
				for (String id : manager.getCameraIdList()) {
					CameraInfo camera = new CameraInfo();
					camera.id = id;
					camera.name = "Camera " + id;
					Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
					camera.position = facing == null ? CameraInfo.Position.Unknown
							: facing == CameraCharacteristics.LENS_FACING_FRONT ? CameraInfo.Position.Front
							: facing == CameraCharacteristics.LENS_FACING_BACK ? CameraInfo.Position.Back
							: CameraInfo.Position.Unknown;
					Boolean flash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					camera.hasFlash = flash != null && flash;
					// A torch is assumed wherever there is a flash.
					camera.hasTorch = camera.hasFlash;
					cameras.add(camera);
				}
			} catch (CameraAccessException | RuntimeException e) {
				// A failure keeps the cameras listed before it.
				LOG.warning("Cannot list cameras: %s", e);
			}
			return cameras.toArray(new CameraInfo[0]);
		}

		/** The camera video is sent from: the one switched to, else the front one, else the first. */
		@Nullable
		public static CameraInfo getCurrentCamera() {
			CameraInfo[] cameras = enumerateCameras();
			CameraInfo front = null;
			for (CameraInfo camera : cameras) {
				// A camera that was switched to but no longer exists falls back to the front one,
				// then the first.
				if (camera.id.equals(sCameraId)) return camera;
				if (front == null && camera.position == CameraInfo.Position.Front) front = camera;
			}
			return front != null ? front : cameras.length > 0 ? cameras[0] : null;
		}

		public static void switchCamera(@NonNull String cameraId) {
			// Takes any id; getCurrentCamera falls back when the id is unknown.
			sCameraId = cameraId;
			CallEvent call = Calls.getAudioCall();
			if (call != null) Calls.mediaChanged(call);
		}

		/** Shows the remote party's video in the view; no video flows through the stand-in, so it shows none. */
		public static void addIncomingPreview(@NonNull IncomingVideoCallView view) {
		}

		public static void removeIncomingPreview(@NonNull IncomingVideoCallView view) {
		}

		/** Shows the camera's video in the view; no video flows through the stand-in, so it shows none. */
		public static void addOutgoingPreview(@NonNull OutgoingVideoCallView view) {
		}

		public static void removeOutgoingPreview(@NonNull OutgoingVideoCallView view) {
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Contacts

	public static final class Contacts {
		private static final String AUXILIARY = "contactsAuxiliary";

		@NonNull private static final Map<ContactId, Json.Dict> sContacts = new LinkedHashMap<>();
		@NonNull private static final Set<ContactSource> sSources = new LinkedHashSet<>();

		/** The address book, and each source whose contacts the provisioning's &lt;contacts source="…"&gt; lists. */
		static void load(@Nullable Xml provisioning) {
			sContacts.clear();
			sSources.clear();
			// The address book is always a source, even without permission to read it.
			sSources.add(ContactSource.ADDRESS_BOOK);
			readAddressBook();
			Xml[] sections = provisioning == null ? new Xml[0] : provisioning.getChildren();
			for (Xml section : sections) {
				// Only <contacts> sections with a known source attribute count.
				ContactSource source = "contacts".equals(section.getName()) ? ContactSource.from(section.getAttribute("source")) : null;
				if (source == null) continue;
				sSources.add(source);
				// Numbers the contacts without an id, per section: the source id, then "-1", "-2",
				// and so on.
				int n = 0;
				for (Xml contact : section.getChildren()) {
					Json.Dict dict = new Json.Dict();
					Json.Array entries = new Json.Array();
					for (Xml field : contact.getChildren()) {
						if ("number".equals(field.getName())) {
							// Entry ids are the numbers' positions in the contact: "0", "1", and
							// so on.
							entries.add(new Json.Dict().put("entryId", String.valueOf(entries.size())).put("type", "tel")
									.put("uri", field.getValue()).put("label", field.getAttribute("label")));
						} else {
							dict.put(field.getName(), field.getValue());
						}
					}
					String id = string(dict, "id");
					// an id of its own across the sources: the search documents carry only the id
					put(source, id.isEmpty() ? source.id + '-' + (++n) : id, dict.put("contactEntries", entries));
				}
			}
		}

		private static void put(@NonNull ContactSource source, @NonNull String id, @NonNull Json.Dict contact) {
			// Source and id overwrite any such fields the contact had.
			contact.put("source", source.id).put("id", id);
			if (contact.get("displayName") == null) {
				// Without a displayName, the first and last names are joined; a missing one leaves
				// no stray space.
				String name = (string(contact, "fname") + ' ' + string(contact, "lname")).trim();
				contact.put("displayName", name);
			}
			sContacts.put(new ContactId(source, id), contact);
		}

		@NonNull
		private static String string(@NonNull Json.Dict dict, @NonNull String key) {
			return Types.asString(dict.get(key), "");
		}

		/** Reads the device's address book, if the application may. */
		private static void readAddressBook() {
			// Old address book contacts go first, so a revoked permission leaves none behind.
			sContacts.keySet().removeIf(id -> id.source == ContactSource.ADDRESS_BOOK);
			if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) return;
			Context context = AndroidUtil.getApplicationContext();
			Map<String, Json.Dict> contacts = new LinkedHashMap<>();
			try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data._ID,
							ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
					null, null, null)) {
				// Rows of all data kinds arrive per contact id; a contact is made on its first
				// row.
				while (cursor != null && cursor.moveToNext()) {
					String contactId = cursor.getString(0);
					Json.Dict contact = contacts.get(contactId);
					if (contact == null) {
						contact = new Json.Dict().put("contactEntries", new Json.Array());
						contacts.put(contactId, contact);
					}
					String mime = cursor.getString(1);
					if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
						// For a name row, DATA1 is the display name, DATA2 the given name and
						// DATA3 the family name.
						contact.put("displayName", cursor.getString(3));
						contact.put("fname", cursor.getString(4));
						contact.put("lname", cursor.getString(5));
					} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime) && cursor.getString(3) != null) {
						// For a phone row, DATA1 is the number, DATA2 its type and DATA3 a custom
						// label; the platform turns the type and label into a label text.
						CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), cursor.getInt(4), cursor.getString(5));
						contact.get("contactEntries").asArray().add(new Json.Dict().put("entryId", cursor.getString(2))
								.put("type", "tel").put("uri", cursor.getString(3)).put("label", String.valueOf(label)));
					}
				}
			} catch (RuntimeException e) {
				// A failure keeps the rows read before it.
				LOG.warning("Cannot read the address book: %s", e);
			}
			for (Map.Entry<String, Json.Dict> contact : contacts.entrySet()) {
				put(ContactSource.ADDRESS_BOOK, contact.getKey(), contact.getValue());
			}
		}

		@NonNull
		public static ContactSource[] getSources() {
			return sSources.toArray(new ContactSource[0]);
		}

		/** The contact, with its auxiliary data under "__aux", or null. */
		@Nullable
		public static Json.Dict get(@Nullable ContactId id) {
			Json.Dict contact = id == null ? null : sContacts.get(id);
			if (contact == null) return null;
			// Auxiliary data is read afresh on each get.
			Json aux = Json.parse(store(AUXILIARY).getString(id.toString(), null));
			// Removed first, so auxiliary data deleted from the store doesn't linger on the
			// contact.
			contact.remove("__aux");
			if (aux != null && aux.isDict()) contact.put("__aux", aux.asDict());
			return contact;
		}

		/** Stores data the application keeps with a contact (its ringtone …); null removes it. */
		public static void setAuxiliary(@NonNull ContactSource source, @NonNull String id, @Nullable Json.Dict auxiliary) {
			String key = new ContactId(source, id).toString();
			if (auxiliary == null) {
				// Null removes the entry rather than storing an empty one.
				store(AUXILIARY).edit().remove(key).apply();
			} else {
				store(AUXILIARY).edit().putString(key, auxiliary.toString()).apply();
			}
		}

		/** The file of a contact's picture, by the name the contact's "avatar" gives. */
		@NonNull
		public static File getAvatarPath(@NonNull ContactSource source, @NonNull String avatar) {
			return new File(new File(AndroidUtil.getApplicationContext().getCacheDir(), "avatars/" + source.id), avatar);
		}

		/** Reads the source again and tells the observer. */
		public static void sync(@NonNull ContactSource source) {
			if (source == ContactSource.ADDRESS_BOOK) readAddressBook();
			sObserver.onContactsChanged(source);
		}

		/**
		 * The contacts that the query matches, at most {@code max}, as documents with the fields "source", "name",
		 * "t9" (the name's words in keypad digits) and "contactEntries" (the numbers' digits). With
		 * {@code withPositions}, each match tells where the text stands in the name's words and in the numbers.
		 */
		@NonNull
		public static IndexMatch[] search(@NonNull IndexQuery query, int max, boolean withPositions, @NonNull String text) {
			List<IndexMatch> matches = new ArrayList<>();
			for (Map.Entry<ContactId, Json.Dict> entry : sContacts.entrySet()) {
				// A max of 0 or less means no limit; the limit counts matches, not the contacts
				// looked at.
				if (max > 0 && matches.size() >= max) break;
				Json.Dict contact = entry.getValue();
				IndexDocument document = document(entry.getKey(), contact);
				if (!query.matches(document)) continue;
				matches.add(withPositions ? new IndexMatch(document, namePositions(string(contact, "displayName"), text), entryPositions(contact, text))
						: new IndexMatch(document, null, null));
			}
			return matches.toArray(new IndexMatch[0]);
		}

		@NonNull
		static IndexDocument document(@NonNull ContactId id, @NonNull Json.Dict contact) {
			String name = string(contact, "displayName");
			StringBuilder numbers = new StringBuilder();
			Json entries = contact.get("contactEntries");
			if (entries != null && entries.isArray()) {
				// Each entry's digits, joined by spaces.
				for (Json e : entries.asArray()) numbers.append(digits(string(e.asDict(), "uri"))).append(' ');
			}
			return new IndexDocument(id.id).put("source", id.source.id).put("name", name).put("t9", t9(name))
					.put("contactEntries", numbers.toString().trim());
		}

		/** The text in keypad digits: letters become the digit of their key; spaces stay; the rest goes. */
		@NonNull
		private static String t9(@NonNull String text) {
			// Letters a to z in order on the keypad: a, b and c are 2, and so on, up to w, x, y
			// and z, which are 9.
			String keys = "22233344455566677778889999";
			StringBuilder out = new StringBuilder();
			// NFD splits accents off the letters, so "Café" gives "2233"; the accent marks are
			// dropped.
			for (char c : Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).toCharArray()) {
				if (c >= 'a' && c <= 'z') out.append(keys.charAt(c - 'a'));
				else if (Character.isDigit(c) || Character.isWhitespace(c)) out.append(c);
			}
			return out.toString();
		}

		/** Where the words of the name start whose keypad digits start with the text. */
		@NonNull
		private static Integer[] namePositions(@NonNull String name, @NonNull String text) {
			List<Integer> positions = new ArrayList<>();
			int start = 0;
			// The -1 limit keeps empty words, so positions count every space: in "Ab  Cd" with
			// text "2", "Ab" (22) is at 0 and "Cd" (23) is at 4.
			for (String word : name.split(" ", -1)) {
				if (!word.isEmpty() && t9(word).startsWith(text)) positions.add(start);
				start += word.length() + 1;
			}
			return positions.toArray(new Integer[0]);
		}

		/** Per entry id, where the text stands in the entry's number. */
		@NonNull
		private static Json.Dict entryPositions(@NonNull Json.Dict contact, @NonNull String text) {
			Json.Dict result = new Json.Dict();
			Json entries = contact.get("contactEntries");
			// An empty text would be found at every index without end, so it gives no positions.
			if (entries == null || !entries.isArray() || text.isEmpty()) return result;
			for (Json e : entries.asArray()) {
				String uri = string(e.asDict(), "uri");
				Json.Array positions = new Json.Array();
				// Overlapping hits count: "11" in "111" is found at 0 and at 1.
				for (int i = uri.indexOf(text); i >= 0; i = uri.indexOf(text, i + 1)) positions.add(i);
				if (positions.size() > 0) result.put(string(e.asDict(), "entryId"), positions);
			}
			return result;
		}

		/** The label ("mobile", "work") of the contact's entry with that address, or null. */
		@Nullable
		public static String getEntryLabel(@NonNull ContactId id, @NonNull String address) {
			Json.Dict contact = sContacts.get(id);
			Json entries = contact == null ? null : contact.get("contactEntries");
			if (entries == null || !entries.isArray()) return null;
			for (Json e : entries.asArray()) {
				// The first entry with the same normalized address gives the label.
				if (sameAddress(address, string(e.asDict(), "uri"))) return Types.asString(e.asDict().get("label"));
			}
			return null;
		}

		/** Fills in the contact whose number or address is the party's. */
		public static void match(@NonNull StreamParty party) {
			String address = party.getCurrentTransportUri();
			if (address == null) return;
			for (Map.Entry<ContactId, Json.Dict> entry : sContacts.entrySet()) {
				Json entries = entry.getValue().get("contactEntries");
				if (entries == null || !entries.isArray()) continue;
				for (Json e : entries.asArray()) {
					if (sameAddress(address, string(e.asDict(), "uri"))) {
						// The first contact with a matching entry wins.
						party.contactId = entry.getKey();
						party.displayName = string(entry.getValue(), "displayName");
						return;
					}
				}
			}
		}

		/** The address without its scheme and domain, a number resolved as calls use it ({@link ResolvedPeerAddress}). */
		@NonNull
		public static String normalize(@Nullable String address) {
			if (address == null) return "";
			// E.g. "sip:123@host" gives the resolved form of "123".
			String user = address.replaceFirst("^(sips?|tel):", "");
			int at = user.indexOf('@');
			return new ResolvedPeerAddress(at >= 0 ? user.substring(0, at) : user).get();
		}

		public static boolean sameAddress(@Nullable String a, @Nullable String b) {
			// Addresses that normalize to empty never match, not even each other.
			return !normalize(a).isEmpty() && normalize(a).equals(normalize(b));
		}

		@NonNull
		private static String digits(@NonNull String text) {
			return text.replaceAll("\\D", "");
		}

		/** Smart contacts: the provider's directory of people reachable through its network, which the stand-in lacks. */
		public static final class Smart {
			public static boolean isEnabled() {
				return false;
			}

			@NonNull
			public static Json.Dict[] list() {
				return new Json.Dict[0];
			}

			@Nullable
			public static Json.Dict find(@NonNull String address) {
				return null;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Settings, security, notifications, network, system, state

	public static final class Settings {
		private static final String PRIVATE = "private";

		/** A value the application keeps for itself, by hive (its part) and key; null if there is none. */
		@Nullable
		public static String getPrivateValue(@NonNull String hive, @NonNull String key) {
			// Stored under "hive/key", e.g. "addons/pro".
			return store(PRIVATE).getString(hive + '/' + key, null);
		}

		public static void setPrivateValue(@NonNull String hive, @NonNull String key, @Nullable String value) {
			// A null value removes the key, as SharedPreferences does.
			store(PRIVATE).edit().putString(hive + '/' + key, value).apply();
		}

		public static void setAddonEnabled(@NonNull String addon, boolean enabled) {
			// Add-ons are kept as "1" or "0" in the hive "addons".
			setPrivateValue("addons", addon, enabled ? "1" : "0");
		}
	}

	public static final class Security {
		public static final class ZRTP {
			public static void setSasVerified(@NonNull CallEvent call, boolean verified) {
				Calls.data(call).sasVerified = verified;
			}

			public static void dismissSas(@NonNull CallEvent call) {
				Calls.data(call).sasDismissed = true;
			}

			public static boolean isSasDismissed(@NonNull CallEvent call) {
				CallData data = Calls.data(call);
				// A verified SAS counts as dismissed too.
				return data.sasDismissed || data.sasVerified;
			}

			/** The user answered the PBX's enrollment offer; the stand-in has no PBX to enroll with, so the offer goes. */
			public static void toggleEnrollmentAccepted(@NonNull CallEvent call) {
				// Any answer dismisses the offer.
				Calls.data(call).enrollmentDismissed = true;
			}

			public static boolean isEnrollmentDismissed(@NonNull CallEvent call) {
				return Calls.data(call).enrollmentDismissed;
			}

			/** The name the user gave the ZRTP peer, or an empty text. */
			@NonNull
			public static String getCallerId(@NonNull CallEvent call) {
				String callerId = Calls.data(call).zrtpCallerId;
				return callerId == null ? "" : callerId;
			}

			public static void setCallerId(@NonNull CallEvent call, @Nullable String callerId) {
				Calls.data(call).zrtpCallerId = callerId;
			}
		}

		public static final class TLS {
			/** The cipher suites of the platform's TLS, comma separated. */
			@NonNull
			public static String getAllCipherSuites() {
				try {
					return TextUtils.join(",", SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
				} catch (NoSuchAlgorithmException e) {
					return "";
				}
			}

			/** The named elliptic curves TLS offers, comma separated. */
			@NonNull
			public static String getAllNamedEllipticCurves() {
				return "x25519,secp256r1,secp384r1,secp521r1";
			}
		}

		public static final class SDES {
			/** The SRTP crypto suites SDES offers (RFC 4568, RFC 6188), comma separated. */
			@NonNull
			public static String getAllCipherSuites() {
				return "AES_CM_128_HMAC_SHA1_80,AES_CM_128_HMAC_SHA1_32,AES_256_CM_HMAC_SHA1_80,AES_256_CM_HMAC_SHA1_32";
			}
		}

		public static final class DTLS {
			/** The SRTP protection profiles DTLS-SRTP offers (RFC 5764, RFC 7714), comma separated. */
			@NonNull
			public static String getAllCipherSuites() {
				return "SRTP_AES128_CM_SHA1_80,SRTP_AES128_CM_SHA1_32,SRTP_AEAD_AES_128_GCM,SRTP_AEAD_AES_256_GCM";
			}
		}
	}

	public static final class Notifications {
		/** The channel of the status notification that the engine shows. */
		public static final String CHANNEL_ID = "status";
		public static final int STATUS_NOTIFICATION_ID = 1;

		/** Shows the status notification, replacing the one before. */
		public static void update(@NonNull Notification notification) {
			Context context = AndroidUtil.getApplicationContext();
			NotificationManager manager = AndroidUtil.getSystemService(NotificationManager.class);
			if (manager == null) return;
			// Channels exist from Android 8 (O) on; this one is made once, at low importance.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW));
			}
			// The fixed id makes each update replace the last one.
			manager.notify(STATUS_NOTIFICATION_ID, notification);
			// The foreground service shows the same notification.
			SDKForegroundService.setNotification(notification);
		}

		public static final class Push {
			/**
			 * Handles a push message: a test push ("type" = test) arrives; a call push ("from", no alert) rings the call
			 * it announces; a missed call push ("alert" = incoming_call_missed) puts the missed call into the history.
			 */
			public static void handle(@NonNull Xml push) {
				// An unknown selector gives null, and the default account takes the call.
				String account = Registration.getAccountIdForSelector(push.getChildValue("selector"));
				// A test push is checked before anything else; it needs no "from".
				if ("test".equals(push.getChildValue("type"))) {
					sObserver.onPushTestArrived(account);
					return;
				}
				String from = push.getChildValue("from");
				// A push without "from" is ignored.
				if (from == null) return;
				if ("incoming_call_missed".equals(push.getChildValue("alert"))) {
					Remote.missed(account, from);
				} else {
					// Pushed calls ring without video.
					Remote.call(account, from, false);
				}
			}

			/**
			 * The token that push messages to this device are addressed with (the push service gives it); the engine
			 * would hand it to the provider's push server, which the stand-in has not.
			 */
			public static void setToken(@Nullable String token) {
			}
		}
	}

	public static final class Network {
		@NonNull private static final Set<String> sExceptions = new HashSet<>();

		/** The kind of the network the device uses now. */
		@SuppressWarnings("deprecation")
		@NonNull
		public static cz.dorvezo.libsoftphone.network.Network get() {
			ConnectivityManager manager = AndroidUtil.getSystemService(ConnectivityManager.class);
			NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
			// No network, or one that is not connected, is None.
			if (info == null || !info.isConnected()) return cz.dorvezo.libsoftphone.network.Network.None;
			// Any connected network other than mobile counts as Wifi.
			return info.getType() == ConnectivityManager.TYPE_MOBILE ? cz.dorvezo.libsoftphone.network.Network.Cellular
					: cz.dorvezo.libsoftphone.network.Network.Wifi;
		}

		public static final class Certificates {
			/** Trusts the host's certificate from now on, in spite of the reason it failed verification. */
			public static void addException(@NonNull String host, @NonNull String reason) {
				// Kept until a new application starts; the host alone is the key, on any port.
				sExceptions.add(host);
				LOG.info("Certificate of %s trusted in spite of: %s", host, reason);
				// Accounts register again, so those on this host can now succeed.
				Registration.updateAll();
			}

			private static boolean isException(@NonNull String host) {
				return sExceptions.contains(host);
			}
		}
	}

	public static final class System {
		/** The audio codecs of the engine, with their RTP payload numbers (RFC 3551 and the dynamic Opus). */
		@NonNull
		public static CodecInfo[] getAudioCodecs() {
			// 0, 8, 9 and 18 are static payload types; 111 is in the dynamic range.
			return new CodecInfo[] {new CodecInfo("0", "PCMU"), new CodecInfo("8", "PCMA"), new CodecInfo("9", "G722"),
					new CodecInfo("18", "G729"), new CodecInfo("111", "Opus")};
		}

		@NonNull
		public static CodecInfo[] getVideoCodecs() {
			// Both are in the dynamic range (96 and up).
			return new CodecInfo[] {new CodecInfo("96", "VP8"), new CodecInfo("102", "H264")};
		}
	}

	public static final class State {
		private static boolean sTerminating;

		public static boolean isTerminating() {
			return sTerminating;
		}

		/** Ends the calls and unregisters the accounts. */
		public static void terminate() {
			// Set first, so updateAll below sends every account to None.
			sTerminating = true;
			// Iterates a copy of the calls, as hanging up notifies the observer, which may close
			// them.
			for (CallEvent call : Calls.sCalls.keySet().toArray(new CallEvent[0])) Calls.hangup(call, "terminating");
			Registration.updateAll();
		}

		public static void resume() {
			// Accounts are not registered again here; that takes an update.
			sTerminating = false;
		}
	}
}
