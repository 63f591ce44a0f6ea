/*
 * Immutable record of one Wi-Fi hotspot: its name, SSID, BSSID, category, protection and position.
 * Category and Protection limit the int fields to the listed constants through lint only, with
 * SOURCE retention, so nothing checks them at runtime.
 */
package cz.dorvezo.softphone.wifimap;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the information for a Wi-Fi hotspot
 */
public class Hotspot {

	/**
	 * Values for the Category annotation. CATEGORY_OTHER (0) is the catch-all.
	 */
	static final int CATEGORY_OTHER = 0;
	static final int CATEGORY_RESTAURANT = 1;
	static final int CATEGORY_HOTEL = 2;
	static final int CATEGORY_STORE = 3;
	static final int CATEGORY_CAFE = 4;

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({CATEGORY_OTHER, CATEGORY_RESTAURANT, CATEGORY_HOTEL, CATEGORY_STORE, CATEGORY_CAFE})
	public @interface Category {}

	/**
	 * Values for the Protection annotation. PROTECTION_UNKNOWN (0) means the protection is not
	 * known.
	 */
	static final int PROTECTION_UNKNOWN = 0;
	static final int PROTECTION_OPEN = 1;
	static final int PROTECTION_WEP = 2;
	static final int PROTECTION_WPA = 3;

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({PROTECTION_UNKNOWN, PROTECTION_OPEN, PROTECTION_WEP, PROTECTION_WPA})
	public @interface Protection {}

	/** Human-readable hotspot name */
	@NonNull public final String name;

	@NonNull public final String ssid;

	@NonNull public final String bssid;

	@Category public final int category;
	@Protection public final int protection;

	public final double latitude;
	public final double longitude;

	/**
	 * Stores its arguments as given, with no range or null checks, so out-of-range ints or
	 * coordinates reach the fields unchanged.
	 */
	public Hotspot(@NotNull String name, @NotNull String ssid, @NotNull String bssid, @Category int category, @Protection int protection, double latitude, double longitude) {
		this.name = name;
		this.ssid = ssid;
		this.bssid = bssid;
		this.category = category;
		this.protection = protection;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
