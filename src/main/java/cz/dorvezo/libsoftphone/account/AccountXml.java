package cz.dorvezo.libsoftphone.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

import java.util.Collections;
import java.util.Map;

/**
 * An account as provisioning describes it: an &lt;account&gt; element whose children are its settings
 * ("id", "title", "username", "host", "type", …).
 */
public class AccountXml implements AutoCloseable {
	/** Account types: SIP, and the types that place calls without SIP. */
	public enum Type {
		/**
		 * getTypeId() returns the position in this list, so reordering it changes the ids.
		 */
		sip, webCallback, callThrough
	}

	@NonNull private final Xml mXml;

	public AccountXml(@NonNull Xml xml) {
		mXml = xml;
	}

	@NonNull
	public String getId() {
		String id = getString("id");
		// A missing id gives "", never null.
		return id == null ? "" : id;
	}

	/** Defaults of the settings that an account may leave out: "icm" (incoming calls mode) follows the app's. */
	private static final Map<String, String> DEFAULTS = Collections.singletonMap("icm", "auto");

	/** The value of the named setting, its default if the account leaves it out, or null. */
	@Nullable
	public String getString(@NonNull String name) {
		String value = mXml.getChildValue(name);
		// The account's own value wins; only "icm" has a default.
		return value != null ? value : DEFAULTS.get(name);
	}

	@NonNull
	public Type getType() {
		String type = getString("type");
		for (Type value : Type.values()) {
			if (value.name().equals(type)) return value;
		}
		// A missing or unknown type counts as SIP.
		return Type.sip;
	}

	public int getTypeId() {
		return getType().ordinal();
	}

	@NonNull
	public Xml getXml() {
		return mXml;
	}

	/** A copy whose settings can be changed without changing this account. */
	@NonNull
	@Override
	public AccountXml clone() {
		Xml copy = Xml.parse(mXml.toString());
		// If the text does not parse back, the copy wraps the same Xml, and its changes reach this
		// account.
		return new AccountXml(copy != null ? copy : mXml);
	}

	@Override
	public void close() {
	}
}
