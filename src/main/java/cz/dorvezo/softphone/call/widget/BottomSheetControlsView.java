/*
 * Shows the call's control buttons and a security message area in one bottom sheet, and passes
 * each button tap to a single listener that the host sets. updateControls takes a CallFunctions
 * snapshot. It shows or hides each call button and aligns buttons in pairs or in the centre, based
 * on how many call functions are on. showZrtpGui fills the title, text and security buttons from
 * the audio stream's ZRTP state and switches to the security background. It only ever makes views
 * visible, so hideZrtpViews is what hides them again. mPartyVerified is the one piece of call
 * state kept here; showZrtpGui sets it and the host can read or overwrite it.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.widget.ActionButton;

public class BottomSheetControlsView extends LinearLayout {

    /**
     * Receiver for every button lambda below; while it is null, taps are silently dropped.
     */
    private OnClickListener mOnClickListener;
    /**
     * onHangupClicked, called by the hangup lambda, is not declared here and comes from the
     * extended FullScreenBottomControls interface.
     */
    public interface OnClickListener extends FullScreenBottomControls.OnClickListener {
        void onRejectClicked();

        void onAnswerVideoClicked();

        void onAnswerClicked();

        void onIgnoreClicked();

        void onAttendedTransferClicked();

        void onDismissClicked();

        /**
         * Both the trust and the distrust buttons report through this single callback.
         */
        void onToggleEnrollmentClicked();

        /**
         * Fired only by tapping the message text, which is made clickable when the party counts as
         * verified.
         */
        void onZrtpClicked();

        void onVerifiedClicked();

        void onCancelTransferClicked();

        void onRetryClicked();

        void onCloseClicked();

        void onSwitchClicked();

        void onForwardClicked();
    }

    /**
     * The layout is inflated into this view as its parent, so the findViewById lookups below find
     * its children. The listener fields are instance initializers, which run after super() and
     * before this body, so they are already non-null when attached here.
     */
    public BottomSheetControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bottom_sheet_controls, this);
        mBottomSheetControls = findViewById(R.id.bottom_sheet_controls);
        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mIgnoreButton = findViewById(R.id.ignore_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mHangupButton = findViewById(R.id.hangup_btn);
        mSwitchButton = findViewById(R.id.switch_btn);
        mRetryButton = findViewById(R.id.retry_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mForwardButton = findViewById(R.id.forward_btn);
        mVerifiedButton = findViewById(R.id.verified_btn);
        mTrustButton = findViewById(R.id.trust_btn);
        mDistrustButton = findViewById(R.id.distrust_btn);
        mDismissButton = findViewById(R.id.dismiss_btn);
        mTransferButton = findViewById(R.id.att_transfer_btn);
        mCancelTransferButton = findViewById(R.id.cancel_transfer_btn);
        mMessageText = findViewById(R.id.message_text);
        mMessageTitle = findViewById(R.id.message_title);
        mMessageCallerId = findViewById(R.id.message_caller_id);

        mHangupButton.setOnClickListener(mHangupClickListener);
        mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);
        mAnswerButton.setOnClickListener(mAnswerCallClickListener);
        mIgnoreButton.setOnClickListener(mIgnoreCallClickListener);
        mRejectButton.setOnClickListener(mRejectCallClickListener);
        mSwitchButton.setOnClickListener(mSwitchCallClickListener);
        mRetryButton.setOnClickListener(mRetryCallClickListener);
        mCloseButton.setOnClickListener(mCloseCallClickListener);
        mForwardButton.setOnClickListener(mForwardCallClickListener);
        mVerifiedButton.setOnClickListener(mVerifiedClickListener);
        mTrustButton.setOnClickListener(mToggleClickListener);
        mDistrustButton.setOnClickListener(mToggleClickListener);
        mDismissButton.setOnClickListener(mDismissClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        mCancelTransferButton.setOnClickListener(mCancelTransferClickListener);

        // Read once here and applied by setZrtpTextsVisible whenever security texts are shown.
        mSecurityBgColor = AndroidUtil.getColor(R.color.security_bg_color);
    }

    /**
     * Each lambda reads mOnClickListener at tap time, so the listener may be set or replaced at
     * any point after construction.
     */
    View.OnClickListener mHangupClickListener = (view -> {
       if (mOnClickListener != null) {
           mOnClickListener.onHangupClicked();
       }
    });

    View.OnClickListener mAnswerVideoCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAnswerVideoClicked();
        }
    });

    View.OnClickListener mAnswerCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAnswerClicked();
        }
    });

    View.OnClickListener mIgnoreCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onIgnoreClicked();
        }
    });

    View.OnClickListener mRejectCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onRejectClicked();
        }
    });

    View.OnClickListener mSwitchCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onSwitchClicked();
        }
    });

    View.OnClickListener mRetryCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onRetryClicked();
        }
    });

    View.OnClickListener mCloseCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onCloseClicked();
        }
    });

    View.OnClickListener mForwardCallClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onForwardClicked();
        }
    });

    /**
     * Replaces any earlier listener; passing null turns every callback off.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Counts the nine call-function flags that are on, giving 0 to 9. attTransfer is not counted.
     * For example, answer, answer_video, ignore and forward give 4.
     */
    private int checkButtonCount(CallFunctions functions) {
        int buttonCount = 0;

        if (functions.answer) {
            buttonCount++;
        }
        if (functions.answer_video) {
            buttonCount++;
        }
        if (functions.hangup) {
            buttonCount++;
        }
        if (functions.ignore) {
            buttonCount++;
        }
        if (functions.reject) {
            buttonCount++;
        }
        if (functions.forward) {
            buttonCount++;
        }
        if (functions.retry) {
            buttonCount++;
        }
        if (functions.close) {
            buttonCount++;
        }
        if (functions.switchButton) {
            buttonCount++;
        }

        return buttonCount;
    }

    /**
     * The count is taken from the raw flags even when attTransfer hides those buttons. adjustView
     * is only called on the branches below, so a button matched by none of them gets no new
     * alignment in this pass.
     */
    public void updateControls(CallFunctions functions) {
        final int count = checkButtonCount(functions);

        // While an attended transfer is active, attTransfer hides every call button whatever its
        // own flag says.
        mAnswerVideoButton.setVisibility(!functions.attTransfer && functions.answer_video ? VISIBLE : GONE);
        mAnswerButton.setVisibility(!functions.attTransfer && functions.answer ? VISIBLE : GONE);
        mHangupButton.setVisibility(!functions.attTransfer && functions.hangup? VISIBLE : GONE);
        mIgnoreButton.setVisibility(!functions.attTransfer && functions.ignore ? VISIBLE : GONE);
        mRejectButton.setVisibility(!functions.attTransfer && functions.reject ? VISIBLE : GONE);
        mForwardButton.setVisibility(!functions.attTransfer && functions.forward ? VISIBLE : GONE);
        mRetryButton.setVisibility(!functions.attTransfer && functions.retry ? VISIBLE : GONE);
        mCloseButton.setVisibility(!functions.attTransfer && functions.close ? VISIBLE : GONE);
        mSwitchButton.setVisibility(!functions.attTransfer && functions.switchButton ? VISIBLE : GONE);

        mTransferButton.setVisibility(functions.attTransfer ? VISIBLE : GONE);

        // Always has the same visibility as the transfer button, so the two appear as a start/end
        // pair.
        mCancelTransferButton.setVisibility(!functions.attTransfer ? GONE : VISIBLE);

        if (functions.attTransfer) {
            mCancelTransferButton.adjustView(ActionButton.Align.START);
            mTransferButton.adjustView(ActionButton.Align.END);
        }
        // With a switch button, hangup moves to the end beside it; without one, hangup is centred
        // even if other buttons are showing.
        if (functions.switchButton) {
            mSwitchButton.adjustView(ActionButton.Align.START);
            mHangupButton.adjustView(ActionButton.Align.END);
        } else {
            // adjust position to be in center
            mHangupButton.adjustView(ActionButton.Align.CENTER);
        }
        if (functions.retry && functions.close) {
            mCloseButton.adjustView(ActionButton.Align.START);
            mRetryButton.adjustView(ActionButton.Align.END);
        }

        // When video answer is off, the answer button is decorated with the plain answer label,
        // answer colour and answer icon.
        if (!functions.answer_video) {
            mAnswerButton.decoreButton(getResources().getString(R.string.lbl_answer_call), AndroidUtil.getColor(R.color.answer_call_bg_color),  R.drawable.answer_call);
        }
        // Exactly three counted buttons puts forward in the centre, e.g. answer, reject and
        // forward give count 3. This cannot clash with the forward alignment below, which needs a
        // count of at least 4.
        if (mForwardButton.getVisibility() == VISIBLE && count == 3) {
            mForwardButton.adjustView(ActionButton.Align.CENTER);
        }

        // With four or more buttons they are paired: answer at start and video answer at end, and
        // forward at start and ignore at end. For example, answer, answer_video, ignore and
        // forward (count 4) set both pairs.
        if (count >= 4) {
            if (functions.answer_video) {
                mAnswerVideoButton.adjustView(ActionButton.Align.END);
                mAnswerButton.adjustView(ActionButton.Align.START);
            }
            if (functions.forward) {
                mForwardButton.adjustView(ActionButton.Align.START);
                mIgnoreButton.adjustView(ActionButton.Align.END);
            }
        }
    }

    private LinearLayout mBottomSheetControls;
    private ActionButton mAnswerVideoButton, mAnswerButton, mIgnoreButton, mRejectButton, mHangupButton, mSwitchButton,
    mRetryButton, mCloseButton, mForwardButton;
    private ActionButton mVerifiedButton, mTrustButton, mDistrustButton, mDismissButton, mTransferButton, mCancelTransferButton;

    private TextView mMessageText;
    private TextView mMessageTitle;
    private TextView mMessageCallerId;
    private int mSecurityBgColor;
    /**
     * Set to true only by the verified branch of showZrtpGui; this class never clears it except
     * through setPartyVerified.
     */
    private boolean mPartyVerified;

    /**
     * Only replaces the text; it does not change visibility or background.
     */
    public void setZrtpInfoText(String mZrtpInfoText) {
        mMessageText.setText(mZrtpInfoText);
    }

    /**
     * The caller-id line is not part of this and is made visible separately in the enrollment
     * branch.
     */
    public void setZrtpTextsVisible() {
        setBackgroundColor(mSecurityBgColor);
        mMessageText.setVisibility(VISIBLE);

        mMessageTitle.setVisibility(VISIBLE);
    }

    View.OnClickListener mDismissClickListener = (view -> {
       if (mOnClickListener != null) {
           mOnClickListener.onDismissClicked();
       }
    });

    View.OnClickListener mTransferClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAttendedTransferClicked();
        }
    });

    /**
     * Not attached in the constructor: showZrtpGui puts it on the message text in the verified
     * case and removes it outside enrollment.
     */
    View.OnClickListener mZrtpClickListener = (view -> {
       if (mOnClickListener != null) {
           mOnClickListener.onZrtpClicked();
       }
    });

    /**
     * Shared by the trust and distrust buttons, which are never visible together.
     */
    View.OnClickListener mToggleClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onToggleEnrollmentClicked();
        }
    });

    View.OnClickListener mCancelTransferClickListener = (view -> {
       if (mOnClickListener != null) {
           mOnClickListener.onCancelTransferClicked();
       }
    });

    View.OnClickListener mVerifiedClickListener = (view -> {
        if (mOnClickListener != null) {
            mOnClickListener.onVerifiedClicked();
        }
    });


    /**
     * The typeface is reset before the null check, so a monospace SAS from an earlier call does
     * not stay, even on the early returns. Only audio streams using ZRTP key exchange produce any
     * output.
     */
    public void showZrtpGui(CallEvent event, SecurityStatus securityStatus) {
        mMessageTitle.setTypeface(Typeface.DEFAULT);

        if (securityStatus == null) {
            return;
        }
        SecurityStatus.Stream audio = securityStatus.audio;

        if (audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
            // While key exchange is still running and the SAS has not been dismissed, only a blank
            // title and text with the dismiss button are shown.
            if (audio.state == SecurityStatus.State.KeyExchange
                    && !Instance.Security.ZRTP.isSasDismissed(event)) {
                // Key exchange incomplete
                mMessageTitle.setText(null);
                mMessageText.setText(null);
                mDismissButton.setVisibility(VISIBLE);
                setZrtpTextsVisible();
                return;
            }

            if (audio.zrtp == null) {
                // In case we didn't receive any more specific information, we don't show anything
                return;
            }

            // A valid confirmation shows the SAS as is; otherwise the MITM SAS is shown in
            // parentheses, e.g. "abcd" becomes "(abcd)", six characters long.
            String sas = audio.zrtp.confirmInfoValid
                    ? audio.zrtp.confirmInfoSas
                    : "(" + audio.zrtp.confirmInfoFromMitmSas + ")";

            // Show SAS
            int sasLen = sas.length();
            mMessageTitle.setText(sas);
            // Only lengths 4 and 6 get monospace, which covers a four-character SAS both bare and
            // in parentheses; any other length keeps the default from the top of the method.
            if (sasLen == 4 || sasLen == 6) {
                mMessageTitle.setTypeface(Typeface.MONOSPACE);
            }

            // An enrollment offer takes priority over SAS comparison and returns early, so the
            // dismiss and verified buttons below are not shown together with trust or distrust.
            if (audio.zrtp.pbxEnrollment && sasLen > 0 && !Instance.Security.ZRTP.isEnrollmentDismissed(event)) {
                String callerId = Instance.Security.ZRTP.getCallerId(event);
                if (callerId.length() > 0) {
                    mMessageCallerId.setText(callerId);
                    mMessageCallerId.setVisibility(VISIBLE);
                }
                // When bits 8 and 0x10 of the cache flags are both set, the distrust button
                // appears with the enrolled text; any other combination, or no cache, offers trust
                // instead.
                if (audio.zrtp.cache != null && ((audio.zrtp.cache.flags & 8) != 0) && ((audio.zrtp.cache.flags & 0x10) != 0)) {
                    mMessageText.setText(R.string.enrolled_offering_enrollment);
                    mDistrustButton.setVisibility(VISIBLE);
                } else {
                    mMessageText.setText(R.string.offering_enrollment);
                    mTrustButton.setVisibility(VISIBLE);
                }
                setZrtpTextsVisible();
                return;
            } else {
                // Outside enrollment the info icon and click handler are cleared first, so only
                // the verified branch further down can bring them back.
                mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mMessageText.setOnClickListener(null);
            }

            // SAS handling runs only for a non-empty SAS that has not been dismissed; otherwise
            // nothing more is shown.
            if (sasLen > 0 && !Instance.Security.ZRTP.isSasDismissed(event)) {
                mDismissButton.setVisibility(VISIBLE);

                // Cache flag 0x20 with no mismatch marks the party as verified. The caller-id text
                // is written only when that feature is on; otherwise the message text keeps
                // whatever it held before.
                if (audio.zrtp.cache != null && (audio.zrtp.cache.flags & 0x20) != 0 && !audio.zrtp.cache.mismatch) {
                    String callerId = Instance.Security.ZRTP.getCallerId(event);
                    if (CallUtil.isZrtpCallerIdFeatureOn(event)) {
                        if (TextUtils.isEmpty(callerId)) {
                            mMessageText.setText(R.string.unknown_party);
                        } else {
                            mMessageText.setText(callerId);
                        }
                    }
                    mPartyVerified = true;
                    mMessageText.setVisibility(VISIBLE);
                    mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_24dp, 0);
                    mMessageText.setOnClickListener(mZrtpClickListener);
                } else {
                    // A cache mismatch is shown by default. On an MITM call, the account's
                    // displayCacheMismatchInMitm setting must equal "1" to keep it; e.g. "0" falls
                    // back to the compare prompt. A missing account id or account leaves the
                    // default.
                    boolean displayCacheMismatch = audio.zrtp.cache != null && audio.zrtp.cache.mismatch;
                    if (displayCacheMismatch && audio.zrtp.mitm) {
                        String accountId = event.getAccountId();
                        if (accountId != null) {
                            AccountXml account = Instance.Registration.getAccount(accountId);
                            if (account != null) {
                                displayCacheMismatch = "1".equals(
                                        account.getString("displayCacheMismatchInMitm"));
                            }
                        }
                    }
                    if (displayCacheMismatch) {
                        mMessageText.setTextColor(Color.RED);
                        mMessageText.setText(R.string.cache_mismatch);
                    } else {
                        mMessageText.setText(R.string.please_compare);
                    }
                    // The verified button appears both for a mismatch and for the plain compare
                    // prompt.
                    mVerifiedButton.setVisibility(VISIBLE);
                }
                setZrtpTextsVisible();
            }
        }
    }

    /**
     * Colour 0 is fully transparent, which removes the security background. mPartyVerified, the
     * message text colour and the call buttons are left as they are.
     */
    public void hideZrtpViews() {
        setBackgroundColor(0x00 );

        mDismissButton.setVisibility(GONE);
        mTrustButton.setVisibility(GONE);
        mDistrustButton.setVisibility(GONE);
        mVerifiedButton.setVisibility(GONE);

        mMessageTitle.setVisibility(GONE);
        mMessageText.setVisibility(GONE);
        mMessageCallerId.setVisibility(GONE);
    }

    /**
     * Fills the given Rect with the hangup button's visible bounds in window coordinates. The
     * boolean from getGlobalVisibleRect is not passed on, so callers cannot tell from this whether
     * the button was on screen.
     */
    public void calculateEndCallButtonLocation(Rect location) {
        mHangupButton.getGlobalVisibleRect(location);
    }
    public boolean isPartyVerified() {
        return mPartyVerified;
    }

    /**
     * Lets the host restore or clear the flag that showZrtpGui otherwise only ever sets to true.
     */
    public void setPartyVerified(boolean mPartyVerified) {
        this.mPartyVerified = mPartyVerified;
    }
}
