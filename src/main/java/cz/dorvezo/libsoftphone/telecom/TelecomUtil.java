package cz.dorvezo.libsoftphone.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The system's telecom service as the library uses it: the phone accounts of this application (a system-managed
 * one, listed in the system dialer, or a self-managed one) and of the phone's SIM cards, and calls placed through
 * them.
 */
public final class TelecomUtil {
	private static final Log LOG = new Log(TelecomUtil.class);
	/** The extra of an incoming call's request that holds the engine's id of the call. */
	static final String EXTRA_CALL_ID = "cz.dorvezo.libsoftphone.telecom.CALL_ID";

	private TelecomUtil() {
	}

	/** Whether the number is one that only the system dialer may call. */
	public static boolean isEmergencyNumber(@NonNull Uri uri) {
		String number = uri.getSchemeSpecificPart();
		// A URI without a scheme-specific part is never an emergency number.
		return number != null && PhoneNumberUtils.isEmergencyNumber(number);
	}

	/** Hands an emergency number to the system dialer. */
	public static void performEmergencyCall(@NonNull Uri uri) {
		Context context = AndroidUtil.getContext();
		// ACTION_DIAL only fills in the dialer; the user still starts the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		// Needed because the context is not an activity here; starting an activity from such a
		// context takes a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The enabled calling accounts of other applications (the SIM cards); empty without the phone permission. */
	@NonNull
	public static List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
		List<PhoneAccountHandle> handles = new ArrayList<>();
		for (PhoneAccountHandle handle : getCallCapablePhoneAccounts()) {
			// This application's own accounts are left out, leaving those of other applications.
			if (!isOwn(handle)) handles.add(handle);
		}
		return handles;
	}

	/** The accounts' labels, in their order; an account the system doesn't know shows its id. */
	@NonNull
	public static CharSequence[] getAccountNamesForHandles(@NonNull PhoneAccountHandle[] handles) {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		CharSequence[] names = new CharSequence[handles.length];
		for (int i = 0; i < handles.length; i++) {
			PhoneAccount account = null;
			try {
				// Reading an account can throw SecurityException without the phone permission; the
				// name then falls back to the handle's id.
				account = telecom == null ? null : telecom.getPhoneAccount(handles[i]);
			} catch (SecurityException e) {
				LOG.warning("Cannot read phone account: %s", e);
			}
			// A label such as "SIM 1" when the system gives one; otherwise the handle's id.
			names[i] = account != null && account.getLabel() != null ? account.getLabel() : handles[i].getId();
		}
		return names;
	}

	/** Places a call to the address through the account. */
	@SuppressWarnings("MissingPermission")
	public static void callWithAccount(@NonNull Uri uri, @NonNull PhoneAccountHandle handle) {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		// Without a telecom service no call is placed, and the caller gets no sign of it.
		if (telecom == null) return;
		Bundle extras = new Bundle();
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
		try {
			telecom.placeCall(uri, extras);
		} catch (SecurityException e) {
			// Placing a call needs the call permission; without it the failure is only logged.
			LOG.error("Cannot place call through %s: %s", handle.getId(), e);
		}
	}

	/**
	 * The system-managed account of this application among all it has registered, whether or not the user has
	 * enabled it in the system's calling accounts; null if there is none.
	 */
	@Nullable
	public static PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		if (telecom == null) return null;
		// The first account that is not self-managed wins.
		for (PhoneAccountHandle handle : telecom.getPhoneAccountsForPackage()) {
			if (!isSelfManaged(handle)) return handle;
		}
		return null;
	}

	/** Whether the user has enabled the account in the system's calling accounts. */
	public static boolean isEnabled(@NonNull PhoneAccountHandle handle) {
		// The list holds only enabled accounts and is empty without the permission, so the answer
		// is then false.
		return getCallCapablePhoneAccounts().contains(handle);
	}

	/**
	 * Hands an incoming call of the engine to the system through the app's system-managed account; the system shows
	 * it and asks the connection service that serves the account for its connection
	 * ({@link ConnectionService#onCreateIncomingConnection}).
	 */
	public static void addIncomingCall(@NonNull CallEvent call) {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		PhoneAccountHandle handle = findSystemManagedPhoneAccountHandle();
		// Without a telecom service or a system-managed account the call is not handed over, and
		// nothing reports that.
		if (telecom == null || handle == null) return;
		Bundle extras = new Bundle();
		// ConnectionService#onCreateIncomingConnection reads this id back to find the call.
		extras.putLong(EXTRA_CALL_ID, call.getEventId());
		RemoteUser remote = call.getRemoteUser();
		// Uses the same address form as Connection, sip: or tel:.
		if (remote != null) extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Connection.address(remote));
		telecom.addNewIncomingCall(handle, extras);
	}

	/** The self-managed account of this application, or null. */
	@Nullable
	public static PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		if (telecom == null) return null;
		for (PhoneAccountHandle handle : telecom.getSelfManagedPhoneAccounts()) {
			// Only a handle whose connection service is in this package counts.
			if (isOwn(handle)) return handle;
		}
		return null;
	}

	/**
	 * Registers this application's calling account, served by the connection service: self-managed (the
	 * application shows its calls itself) or system-managed (the system dialer shows them).
	 */
	@SuppressWarnings("MissingPermission")
	public static void registerCallingAccount(@NonNull String id, @NonNull String label, @Nullable Icon icon,
			@NonNull ComponentName connectionService, boolean selfManaged) {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		if (telecom == null) return;
		// The handle (connection service plus id) names the account, so registering the same pair
		// again updates it. An account has either the self-managed or the call-provider
		// capability, never both.
		PhoneAccount account = PhoneAccount.builder(new PhoneAccountHandle(connectionService, id), label)
				.setIcon(icon)
				.setShortDescription(label)
				.setCapabilities(selfManaged ? PhoneAccount.CAPABILITY_SELF_MANAGED : PhoneAccount.CAPABILITY_CALL_PROVIDER)
				.addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
				.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
				.build();
		// Both schemes are the ones Connection.address produces.
		telecom.registerPhoneAccount(account);
		LOG.info("Registered %s phone account %s", selfManaged ? "self-managed" : "system-managed", id);
	}

	/** Whether the system has the screen where the user enables calling accounts. */
	public static boolean isCallingAccountListScreenAvailable() {
		Context context = AndroidUtil.getContext();
		// Some systems have no such screen, so callers can check before sending the user there.
		return new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS).resolveActivity(context.getPackageManager()) != null;
	}

	@SuppressWarnings("MissingPermission")
	@NonNull
	private static List<PhoneAccountHandle> getCallCapablePhoneAccounts() {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		if (telecom == null) return Collections.emptyList();
		try {
			// Listing needs the phone permission; without it the result is an empty list, not an
			// error.
			return telecom.getCallCapablePhoneAccounts();
		} catch (SecurityException e) {
			LOG.warning("Cannot list calling accounts: %s", e);
			return Collections.emptyList();
		}
	}

	private static boolean isOwn(@NonNull PhoneAccountHandle handle) {
		// An account belongs to this application when its connection service is in this package.
		return AndroidUtil.getApplicationId().equals(handle.getComponentName().getPackageName());
	}

	/** Whether the system knows the account as a self-managed one. */
	@SuppressWarnings("MissingPermission")
	static boolean isSelfManaged(@NonNull PhoneAccountHandle handle) {
		TelecomManager telecom = AndroidUtil.getTelecomManager();
		// An account the system does not know counts as not self-managed.
		PhoneAccount account = telecom == null ? null : telecom.getPhoneAccount(handle);
		return account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
	}
}
