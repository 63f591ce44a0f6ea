package cz.dorvezo.libsoftphone.callback;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.Rate;

/**
 * Receives the answer of a rate query.
 */
public interface RateCallback {
	void onRateReceived(@NonNull Rate.Record record);
}
