/*
 * Sets OutgoingCallReceiver's one-shot skip flag on any broadcast it receives, without reading the
 * intent.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.Log;

public class IgnoreNextCallReceiver extends BroadcastReceiver {

	private static final Log LOG = new Log(IgnoreNextCallReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		OutgoingCallReceiver.ignoreNextCall();
	}
}
