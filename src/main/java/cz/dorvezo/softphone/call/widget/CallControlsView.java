/*
 * A ViewPager that shows in-call controls across swipeable pages: page 0 holds the call buttons,
 * page 1 holds the volume boost sliders and jitter and packet loss text, and a third page with a
 * grid of stored DTMF actions is added only when storage holds more than one action. Every page
 * view is inflated once in the constructor and handed to WorkspaceAdapter, which attaches and
 * detaches those same instances as the pager asks. Button clicks go through one shared listener,
 * created by setCallControlListener, that dispatches to CallControlListener. The owner then pushes
 * state in through updateControls, updateStats and the record animation methods.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.adapter.InCallDtmfGridAdapter;
import cz.dorvezo.softphone.call.util.ActionButtonStyler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;

public class CallControlsView extends ViewPager {

    public static final int CALL_CONTROLS_PAGE = 0;
    public static final int VOLUME_CONTROLS_PAGE = 1;
    /**
     * This index has a page only when the constructor added the DTMF grid, which needs at least
     * two stored actions; otherwise the adapter has two pages.
     */
    public static final int DTMF_COMMANDS_PAGE = 2;

    private CallControlListener mCallControlListener;
    private ViewGroup mCallControlLayout;
    private ViewGroup mVolumeControlLayout;
    private TextView mJitterView;
    private TextView mPacketLossView;
    private CallControlButton mKeypadButton;
    private CallControlButton mHoldButton;
    private CallControlButton mRecordButton;
    private CallControlButton mTransferButton;
    private CallControlButton mJoinButton;
    private CallControlButton mAddCallButton;
    private CallControlButton mSplitButton;
    private CallControlButton mAttTransferButton;
    private CallControlButton mDtmfCommandsButton;

    private View.OnClickListener mButtonClickListener;
    private int mRecordButtonColor;
    /**
     * Read from storage once in the constructor, so actions added or removed later change neither
     * the pages nor the check in updateControls.
     */
    private int mCommandsCount;

    private WorkspaceAdapter mAdapter;

    public CallControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCallControlLayout = (ViewGroup) li.inflate(R.layout.call_control_functions, null);
        mVolumeControlLayout = (ViewGroup) li.inflate(R.layout.volume_booster, null);

        mJitterView = (TextView) mVolumeControlLayout.findViewById(R.id.jitter);
        mPacketLossView = (TextView) mVolumeControlLayout.findViewById(R.id.packet_loss);

        mKeypadButton = (CallControlButton) mCallControlLayout.findViewById(R.id.keypad_btn);
        mHoldButton = (CallControlButton) mCallControlLayout.findViewById(R.id.hold_btn);
        mRecordButton = (CallControlButton) mCallControlLayout.findViewById(R.id.recording_btn);
        mTransferButton = (CallControlButton) mCallControlLayout.findViewById(R.id.transfer_btn);
        mJoinButton = (CallControlButton) mCallControlLayout.findViewById(R.id.join_btn);
        mAddCallButton = (CallControlButton) mCallControlLayout.findViewById(R.id.add_call_btn);
        mSplitButton = (CallControlButton) mCallControlLayout.findViewById(R.id.split_btn);
        mAttTransferButton = (CallControlButton) mCallControlLayout.findViewById(R.id.att_transfer_btn);
        mDtmfCommandsButton = (CallControlButton) mCallControlLayout.findViewById(R.id.dtmf_commands_btn);

        mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);

        DrawableUtil.setButtonAlpha(mJoinButton, 153);

        setUpSeekBars();

        ArrayList<View> views = new ArrayList<>();
        views.add(mCallControlLayout);
        views.add(mVolumeControlLayout);

        ActionButtonStorage storage = SoftphoneGuiContext.instance().getActionButtonStorage();
        mCommandsCount = storage.getItemCount();
        // With no stored actions, no image loader is made and no third page is added.
        if (mCommandsCount > 0) {
            ImageLoader dtmfImageLoader = new ImageLoader(Glide.with(context));
            // With exactly one action, it is styled onto the existing commands button instead of
            // adding a grid page.
            if (mCommandsCount == 1) {
                new ActionButtonStyler(dtmfImageLoader).apply(mDtmfCommandsButton, storage.getItem(0));
            } else {
                InCallDtmfView iv = (InCallDtmfView) li.inflate(R.layout.in_call_dtmf, null);
                // The lambda reads mCallControlListener at click time, so whatever listener
                // setCallControlListener stored last receives grid actions.
                iv.setAdapter(new InCallDtmfGridAdapter(li, dtmfImageLoader, action -> mCallControlListener.onActionClicked(action)));
                views.add(iv);
            }
        }

        mAdapter = new WorkspaceAdapter(views);
        // The list must be complete before this call, because the adapter takes its page count
        // from it.
        setAdapter(mAdapter);
    }

    public void setCallControlListener(@NonNull CallControlListener listener) {
        mCallControlListener = listener;
        // Must run before updateControls or updateKeypadButton, since those attach
        // mButtonClickListener, which stays null until this builds it.
        registerButtonListeners();
    }

    private void registerButtonListeners() {
        mButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        };

        mKeypadButton.setOnClickListener(mButtonClickListener);
        mHoldButton.setOnClickListener(mButtonClickListener);
        mRecordButton.setOnClickListener(mButtonClickListener);
        mTransferButton.setOnClickListener(mButtonClickListener);
        mAttTransferButton.setOnClickListener(mButtonClickListener);
        mJoinButton.setOnClickListener(mButtonClickListener);
        mAddCallButton.setOnClickListener(mButtonClickListener);
        mSplitButton.setOnClickListener(mButtonClickListener);
        mDtmfCommandsButton.setOnClickListener(mButtonClickListener);
    }

    /**
     * Dispatch compares the clicked view's parent against each button, not the view itself, so
     * only a direct child of one of these buttons triggers a callback; any other view falls
     * through every branch and nothing is called.
     */
    private void onButtonClick(View view) {
        if (mCallControlListener == null) return;

        ViewParent parent = view.getParent();

        if (parent == mKeypadButton) {
            // Focus is cleared before the callback runs, and only when Util reports TalkBack as
            // on.
            clearKeypadButtonAccessibilityFocus();
            mCallControlListener.onKeypadButtonClicked();
        } else if (parent == mHoldButton) {
            mCallControlListener.onHoldClicked();
        } else if (parent == mRecordButton) {
            mCallControlListener.onRecordClicked();
        } else if (parent == mTransferButton) {
            mCallControlListener.onTransferClicked();
        } else if (parent == mAttTransferButton) {
            mCallControlListener.onAttTransferClicked();
        } else if (parent == mJoinButton) {
            mCallControlListener.onJoinClicked();
        } else if (parent == mAddCallButton) {
            mCallControlListener.onAddCallClicked();
        } else if (parent == mSplitButton) {
            mCallControlListener.onSplitClicked();
        } else if (parent == mDtmfCommandsButton) {
            mCallControlListener.onCommandsButtonClicked();
        }
    }

    /**
     * Each slider is wired only if the volume layout contains it; a missing slider is skipped
     * without error.
     */
    public void setUpSeekBars() {
        ContinuousSlider inputSeekBar = mVolumeControlLayout.findViewById(R.id.input_boost_seek_bar);
        ContinuousSlider outputSeekBar = mVolumeControlLayout.findViewById(R.id.output_boost_seek_bar);

        if (null != inputSeekBar) {
            inputSeekBar.setMax(15); // slider position is the boost value shifted by 7

            // Example: a stored boost of -7 puts the thumb at 0, and a stored 0 puts it at 7.
            inputSeekBar.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);

            inputSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {

                @Override
                public void onStopTracking(BaseSlider slider) {

                }

                @Override
                public void onStartTracking(BaseSlider slider) {

                }

                @Override
                public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
                    // The cast binds before the subtraction, so a float position of 10.6 truncates
                    // to 10 and stores a boost of 3, and position 15 stores 8. The empty tracking
                    // callbacks mean every progress change, whether from the user or from code,
                    // writes straight to the setting.
                    GuiContext.instance().volumeBoostMicrophone.set((int) progress - 7);
                }
            });
        }

        if (null != outputSeekBar) {
            outputSeekBar.setMax(15); // slider position is the boost value shifted by 7

            outputSeekBar.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);

            outputSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onStopTracking(BaseSlider slider) {

                }

                @Override
                public void onStartTracking(BaseSlider slider) {

                }

                @Override
                public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
                    GuiContext.instance().volumeBoostPlayback.set((int) progress - 7);
                }
            });
        }
    }

    /**
     * The pager's own params are cast to RelativeLayout.LayoutParams, so calling this when the
     * pager's parent supplies another params type throws ClassCastException. The same top margin
     * is then applied to four of the buttons.
     */
    public void setMargins(int topMargin) {

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        relativeLayoutParams.topMargin = topMargin;

        ViewGroup.LayoutParams lp;

        lp = mTransferButton.getLayoutParams();
        setMargins(lp, topMargin);

        lp = mJoinButton.getLayoutParams();
        setMargins(lp, topMargin);

        lp = mSplitButton.getLayoutParams();
        setMargins(lp, topMargin);

        lp = mAttTransferButton.getLayoutParams();
        setMargins(lp, topMargin);
    }

    /**
     * Only RelativeLayout and FrameLayout params receive the margin; params of any other type are
     * left unchanged.
     */
    private void setMargins(ViewGroup.LayoutParams lp, int topMargin) {
        if (lp instanceof RelativeLayout.LayoutParams) {
            setMargins((RelativeLayout.LayoutParams) lp, topMargin);
        }

        if (lp instanceof FrameLayout.LayoutParams) {
            setMargins((FrameLayout.LayoutParams) lp, topMargin);
        }
    }

    private void setMargins(RelativeLayout.LayoutParams lp, int topMargin) {
        lp.topMargin = topMargin;
    }

    private void setMargins(FrameLayout.LayoutParams lp, int topMargin) {
        lp.topMargin = topMargin;
    }

    /**
     * A null argument leaves every control as it was.
     */
    public void updateControls(CallFunctions functions) {
        if (functions == null) {
            return;
        }

        mHoldButton.setVisibility(functions.hold ? View.VISIBLE : View.GONE);
        mRecordButton.setVisibility(functions.record ? View.VISIBLE : View.GONE);

        // The hold button shows its pressed colour exactly when the keypad state is DISABLED, and
        // its normal colour for any other state.
        changeHoldState(functions.keypad == CallFunctions.ControlState.DISABLED);

        boolean inConference = false;

        // Split and add call appear together only in CONFERENCE. JOIN shows only join, ADD shows
        // only add call, and any other mode hides all three.
        switch (functions.conferenceMode) {
            case CONFERENCE:
                inConference = true;

                mSplitButton.setVisibility(View.VISIBLE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.VISIBLE);
                break;

            case JOIN:
                inConference = false;

                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.VISIBLE);
                mAddCallButton.setVisibility(View.GONE);
                break;

            case ADD:
                inConference = false;

                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.VISIBLE);
                break;

            default:
                inConference = false;

                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.GONE);
                break;
        }

        updateKeypadButton(functions.keypad);

        mRecordButton.setVisibility(functions.record ? View.VISIBLE : View.GONE);
        // Transfer needs both functions.transfer and a mode other than CONFERENCE, and it
        // collapses with GONE. Attended transfer ignores the conference mode and uses INVISIBLE,
        // so its slot keeps its space.
        mTransferButton.setVisibility(inConference || !functions.transfer ? View.GONE : View.VISIBLE);
        mAttTransferButton.setVisibility(functions.transfer ? View.VISIBLE : View.INVISIBLE);
        // The commands button needs both the call allowing commands and at least one action
        // counted at construction; when hidden it still keeps its space.
        mDtmfCommandsButton.setVisibility(functions.commands && mCommandsCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateStats(@NonNull Call.Statistics stats) {
        // The jitter value is divided by 1000 and truncated. Example: 25400 gives 25 and is shown,
        // 500 gives 0, and 1000000 gives 1000; both of the last two fall outside 1 to 999 and show
        // the not-available label.
        int jitterValue = (int) (stats.meteredNetworkJitter / 1000d);
        String jitter = jitterValue > 0 && jitterValue < 1000 ? AndroidUtil.getString(R.string.lbl_jitter_value, jitterValue) : AndroidUtil.getString(R.string.lbl_na);
        mJitterView.setText(AndroidUtil.getString(R.string.lbl_jitter_template, AndroidUtil.getString(R.string.lbl_jitter), jitter));
        // Packet loss is passed to the template as is, with no range check.
        mPacketLossView.setText(AndroidUtil.getString(R.string.lbl_packet_loss_template, AndroidUtil.getString(R.string.lbl_packet_loss), stats.jitterBufferPacketLossPercentage));
    }

    public void changeHoldState(boolean pressed) {
        // The caller decides the look; the hold button's state is not read here.
        int color = pressed ? mHoldButton.getPressedColor() : mHoldButton.getColor();
        mHoldButton.setButtonBackground(color);
    }

    /**
     * GONE hides the button. ENABLED shows it at full opacity with the shared listener. Every
     * other state shows it at half opacity with its click listener removed, so taps on it do
     * nothing.
     */
    public void updateKeypadButton(@NonNull CallFunctions.ControlState state) {
        final boolean enabled = state == CallFunctions.ControlState.ENABLED;
        mKeypadButton.setVisibility(state == CallFunctions.ControlState.GONE ? View.GONE : View.VISIBLE);
        mKeypadButton.setAlpha(enabled ? 1.0f : 0.5f);
        mKeypadButton.setOnClickListener(enabled ? mButtonClickListener : null);
    }

    private void clearKeypadButtonAccessibilityFocus() {
        if (Util.isTalkBackEnabled()) {
            mKeypadButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        }
    }

    /**
     * Each callback except onActionClicked is fired by onButtonClick for one button.
     * onActionClicked comes only from the DTMF grid page, which exists only when there are
     * multiple actions.
     */
    public interface CallControlListener {
        public void onKeypadButtonClicked();

        public void onHoldClicked();

        public void onRecordClicked();

        public void onTransferClicked();

        public void onAttTransferClicked();

        public void onJoinClicked();

        public void onAddCallClicked();

        public void onSplitClicked();

        void onCommandsButtonClicked();

        void onActionClicked(Action action);
    }

    public void stopRecordButtonAnimation() {
        mRecordButton.stopBackgroundAnimation();
    }

    public void startRecordButtonAnimation() {
        // The colour comes from resources once in the constructor and is reused for each start.
        mRecordButton.playBackgroundAnimation(mRecordButtonColor);
    }

    /**
     * Scales all nine call buttons by the same factor.
     */
    public void adjustViewsDimensions(float heightScaleFactor) {
        mKeypadButton.adjustDimenssions(heightScaleFactor);
        mHoldButton.adjustDimenssions(heightScaleFactor);
        mRecordButton.adjustDimenssions(heightScaleFactor);
        mTransferButton.adjustDimenssions(heightScaleFactor);
        mJoinButton.adjustDimenssions(heightScaleFactor);
        mAddCallButton.adjustDimenssions(heightScaleFactor);
        mAttTransferButton.adjustDimenssions(heightScaleFactor);
        mSplitButton.adjustDimenssions(heightScaleFactor);
        mDtmfCommandsButton.adjustDimenssions(heightScaleFactor);
    }

    public void setDtmfCommandButtonVisibility(int visibility) {
        mDtmfCommandsButton.setVisibility(visibility);
    }

    /**
     * Fills the given rect with the commands button's visible bounds in screen coordinates, which
     * is only meaningful after the button has been laid out.
     */
    public void calculateDtmfCommandButtonLocation(Rect rect) {
        mDtmfCommandsButton.getGlobalVisibleRect(rect);
    }



    /**
     * Serves a fixed list of prebuilt views: each page's key object is its view, so the pager
     * keeps the same instances rather than creating new ones.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {
        private final ArrayList<View> mViews;

        public WorkspaceAdapter(ArrayList<View> views) {
            mViews = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            // Visibility is forced back to VISIBLE each time a page is attached.
            view.setVisibility(View.VISIBLE);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the view that instantiateItem returned, so it can be removed directly.
            container.removeView((View) object);
        }

        /**
         * This returns the adapter's own list, not a copy. Any change to it also changes the page
         * count, and the pager must be told via notifyDataSetChanged.
         */
        public ArrayList<View> getViews() {
            return mViews;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }
    }
}
