/*
 * Holds the values the call screen's header is filled from, as a plain mutable bean with no
 * checks. Every String setter turns null into an empty string, so every String getter returns
 * non-null text. The strings start empty, the flags false and the colour 0 until set.
 */
package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;

/**
 * What the call screen's header shows of the controlled call or conference.
 */
public class CallInfo {
	/**
	 * Empty strings, not null, so a fresh instance can be read before any setter runs.
	 */
	@NonNull private String mIncomingAccountTitle = "";
	@NonNull private String mCurrentCallState = "";
	private boolean mCallHd;
	@NonNull private String mCallHoldState = "";
	@NonNull private String mCallNumber = "";
	@NonNull private String mCallUsername = "";
	private boolean mConferenceMode;
	/**
	 * Only stored; whether a swap control appears is up to the screen that reads it.
	 */
	private boolean mShowSwapCall;
	/**
	 * 0 until setBackgroundColor is called.
	 */
	private int mBackgroundColor;

	@NonNull
	public String getIncomingAccountTitle() {
		return mIncomingAccountTitle;
	}

	public void setIncomingAccountTitle(String incomingAccountTitle) {
		mIncomingAccountTitle = incomingAccountTitle == null ? "" : incomingAccountTitle;
	}

	@NonNull
	public String getCurrentCallState() {
		return mCurrentCallState;
	}

	public void setCurrentCallState(String currentCallState) {
		mCurrentCallState = currentCallState == null ? "" : currentCallState;
	}

	public boolean isCallHd() {
		return mCallHd;
	}

	public void setCallHd(boolean callHd) {
		mCallHd = callHd;
	}

	/** The hold text: empty when the call is not held. */
	@NonNull
	public String getCallHoldState() {
		return mCallHoldState;
	}

	public void setCallHoldState(String callHoldState) {
		// Null and empty both end up as the not-held case.
		mCallHoldState = callHoldState == null ? "" : callHoldState;
	}

	@NonNull
	public String getCallNumber() {
		return mCallNumber;
	}

	public void setCallNumber(String callNumber) {
		mCallNumber = callNumber == null ? "" : callNumber;
	}

	@NonNull
	public String getCallUsername() {
		return mCallUsername;
	}

	public void setCallUsername(String callUsername) {
		mCallUsername = callUsername == null ? "" : callUsername;
	}

	public boolean isConferenceMode() {
		return mConferenceMode;
	}

	public void setConferenceMode(boolean conferenceMode) {
		mConferenceMode = conferenceMode;
	}

	public boolean isShowSwapCall() {
		return mShowSwapCall;
	}

	public void setShowSwapCall(boolean showSwapCall) {
		mShowSwapCall = showSwapCall;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
	}
}
