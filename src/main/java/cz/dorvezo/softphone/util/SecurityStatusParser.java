package cz.dorvezo.softphone.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.util.Types;

/**
 * Reads a call's "security" transient, in which the engine describes the encryption of the call's streams:
 * <pre>
 * {"audio": {"active": true, "keyExchange": "ZRTP", "state": "Encrypted", "cipherSuite": "AES_CM_128_HMAC_SHA1_80",
 *            "zrtp": {"mitm": false, "pbxEnrollment": false, "confirmInfoValid": true, "confirmInfoSas": "ab12",
 *                     "confirmInfoFromMitmSas": "", "cache": {"flags": 0, "mismatch": false}}},
 *  "video": {…}}
 * </pre>
 * keyExchange and state name the values of {@link SecurityStatus.KeyExchange} and {@link SecurityStatus.State}.
 */
public class SecurityStatusParser {

	/** The status the transient describes, or null when the engine has given none. */
	@Nullable
	public SecurityStatus parse(@Nullable Json security) {
		// A transient that is not a dict counts as no status.
		Json.Dict dict = security == null ? null : security.asDict();
		if (dict == null) {
			return null;
		}
		SecurityStatus status = new SecurityStatus();
		// A missing stream leaves that stream as the new SecurityStatus made it.
		parseStream(dict.get("audio"), status.audio);
		parseStream(dict.get("video"), status.video);
		return status;
	}

	private void parseStream(@Nullable Json json, @NonNull SecurityStatus.Stream stream) {
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null) {
			return;
		}
		stream.active = Types.toBool(dict.get("active"), false);
		stream.keyExchange = parseEnum(dict.get("keyExchange"), SecurityStatus.KeyExchange.class, SecurityStatus.KeyExchange.None);
		stream.state = parseEnum(dict.get("state"), SecurityStatus.State.class, SecurityStatus.State.Unencrypted);
		stream.cipherSuite.description = Types.toString(dict.get("cipherSuite"), "");
		// The zrtp and cache objects are created only when present, so a null one means the engine
		// gave no such details.
		Json.Dict zrtp = dict.get("zrtp") == null ? null : dict.get("zrtp").asDict();
		if (zrtp != null) {
			stream.zrtp = new SecurityStatus.Zrtp();
			stream.zrtp.mitm = Types.toBool(zrtp.get("mitm"), false);
			stream.zrtp.pbxEnrollment = Types.toBool(zrtp.get("pbxEnrollment"), false);
			stream.zrtp.confirmInfoValid = Types.toBool(zrtp.get("confirmInfoValid"), false);
			stream.zrtp.confirmInfoSas = Types.toString(zrtp.get("confirmInfoSas"), "");
			stream.zrtp.confirmInfoFromMitmSas = Types.toString(zrtp.get("confirmInfoFromMitmSas"), "");
			Json.Dict cache = zrtp.get("cache") == null ? null : zrtp.get("cache").asDict();
			if (cache != null) {
				stream.zrtp.cache = new SecurityStatus.Cache();
				stream.zrtp.cache.flags = Types.getInt(cache.get("flags"), 0);
				stream.zrtp.cache.mismatch = Types.toBool(cache.get("mismatch"), false);
			}
		}
	}

	@NonNull
	private static <E extends Enum<E>> E parseEnum(@Nullable Json value, @NonNull Class<E> type, @NonNull E fallback) {
		// Exact, case-sensitive match of the constant's name; an unknown or missing name gives the
		// fallback.
		String name = Types.asString(value);
		for (E e : type.getEnumConstants()) {
			if (e.name().equals(name)) {
				return e;
			}
		}
		return fallback;
	}
}
