/*
 * Hosts the upper part of the call screen: a user photo, the call info block, the call action
 * buttons and the top control bar, mostly passing updates straight to the child views. Its height
 * has two settings, a compact one for outgoing calls and a tall one for incoming calls.
 * adjustViewHeight either sets one of them at once or animates from tall to compact with
 * ResizeViewAnimation. The shared mAnimationListener and mListenerType make the action buttons
 * fade in when that shrink starts.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Units;

public class TopView extends FrameLayout
{
	private ImageView mUserPhotoView;
	private CallActionsView mCallActionsView;
	private CallInfoView mCallInfoView;
	private LinearLayout mTopControlLayout;

	private Resources mRes;

	/**
	 * Compact height, used for outgoing calls and as the transition target: two call-action
	 * margins, plus one action-item height, plus the call-info height, all taken from dimension
	 * resources.
	 */
	private int mViewHeight;
	private int mCallInfoHeight;
	/**
	 * Tall height for incoming calls: the full display height minus a fixed 290 dp header and
	 * minus the status bar height, so it depends on the device screen.
	 */
	private int mViewHeightLarge;

	public final static int MENU_NO_VIDEO = 0;
	public final static int MENU_FRONT_CAMERA = 1;
	public final static int MENU_REAR_CAMERA = 2;
	public final static int MENU_STOP_VIDEO = 3;

	/**
	 * 0.80 × 255 = 204 after truncation to int; it is applied to the buttons in the top control
	 * layout on every background color change.
	 */
	public final static int CALL_ACTION_ALPHA = (int) (0.80f * 255); // alpha of 80%

	public TopView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mRes = getResources();
		mViewHeight = mRes.getDimensionPixelOffset(R.dimen.call_action_margin) * 2 + mRes.getDimensionPixelOffset(R.dimen.call_action_item_height) + mRes.getDimensionPixelSize(R.dimen.call_info_height);
		mCallInfoHeight = mRes.getDimensionPixelSize(R.dimen.call_info_height);
		int statusBarHeight = Utils.getStatusBarHeight(getResources());
		int headerHeight = (int) Units.dp(290);
		mViewHeightLarge = mRes.getDisplayMetrics().heightPixels - headerHeight - statusBarHeight;


		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.top_view, this);

		mUserPhotoView = (ImageView) findViewById(R.id.user_photo);
		mCallActionsView = (CallActionsView) findViewById(R.id.call_actions);
		mCallInfoView = (CallInfoView) findViewById(R.id.callInfo);
		mTopControlLayout = (LinearLayout) findViewById(R.id.topControlLayout);

		// The actions start hidden until adjustViewHeight or the transition's fade-in shows them.
		mCallActionsView.setVisibility(View.GONE);
	}

	/**
	 * Writes into getLayoutParams() of this view and of the call info view, so it must run once
	 * the view has layout params from its parent.
	 */
	public void adjustViewHeight(TransitionType type)
	{
		switch(type)
		{
			case OutgoingNoTransition:
				mCallActionsView.setVisibility(View.VISIBLE);
				getLayoutParams().height = mViewHeight;
				mCallInfoView.getLayoutParams().height = mCallInfoHeight;
				requestLayout();
				break;
			case IncomingNoTransition:
				getLayoutParams().height = mViewHeightLarge;
				mCallInfoView.getLayoutParams().height = mViewHeightLarge;
				requestLayout();
				mCallActionsView.setVisibility(View.GONE);
				break;
			case PerformTransition:
				// Shrinks this view from the tall height to the compact one over 500 ms; the
				// listener starts the actions fade-in when this animation begins.
				ResizeViewAnimation animation = new ResizeViewAnimation(this, mViewHeightLarge, mViewHeight);
				animation.setAnimationListener(mAnimationListener);
				startAnimation(animation);

				// The call info view shrinks in parallel from the tall height to mCallInfoHeight,
				// without a listener of its own.
				ResizeViewAnimation animation1 = new ResizeViewAnimation(mCallInfoView, mViewHeightLarge, mCallInfoHeight);
				mCallInfoView.startAnimation(animation1);
				break;
		}
	}

	/**
	 * Passing true sets the actions, the call info and the top control layout all to INVISIBLE;
	 * passing false sets all three to VISIBLE.
	 */
	public void setViewVisibility(boolean show)
	{
		mCallActionsView.setVisibility(show ? INVISIBLE : VISIBLE);
		mCallInfoView.setVisibility(show ? INVISIBLE : VISIBLE);
		mTopControlLayout.setVisibility(!show ? VISIBLE : INVISIBLE);
	}

	public void changeMuteState(boolean muted)
	{
		mCallActionsView.changeMuteState(muted);
	}

	public void setCallAudioRouteIcon(@Nullable AudioRoute route)
	{
		mCallActionsView.setAudioRouteIcon(route);
	}

	public void updateCallActions(CallFunctions functions)
	{
		mCallActionsView.updateControls(functions);
	}

	public void startCallElapsedTime(long connectedTimestamp)
	{
		mCallInfoView.startEventElapsedTime(connectedTimestamp);
	}

	public void stopCallElapsedTime()
	{
		mCallInfoView.stopEventElapsedTime();
	}

	public void updateCallInfo(@NonNull CallInfo callInfo)
	{
		// Takes the bar color from the CallInfo first, then lets the call info view update its own
		// fields.
		setTopViewBackgroundColor(callInfo.getBackgroundColor());
		mCallInfoView.updateCallInfo(callInfo);
	}

	public void setUserImageBitmap(Bitmap bitmap)
	{
		mUserPhotoView.setImageBitmap(bitmap);
	}

	public void setUserImageDrawable(Drawable drawable)
	{
		mUserPhotoView.setImageDrawable(drawable);
	}

	public void setTopViewBackgroundColor(int color)
	{
		mTopControlLayout.setBackgroundColor(color);
		DrawableUtil.setButtonAlpha(mTopControlLayout, CALL_ACTION_ALPHA);
	}

	public void setVideoActionDrawable(Drawable drawable)
	{
		mCallActionsView.setVideoActionDrawable(drawable);
	}

	public void updateFullScreenVideoButtonVisibility(boolean isInFullScreenMode)
	{
		mCallActionsView.updateFullScreenVideoButtonVisibility(isInFullScreenMode);
	}

	public void setCallActionsListener(CallActionsView.CallActionsListener listener)
	{
		mCallActionsView.setCallActionsListener(listener);
	}

	public enum TransitionType
	{
		OutgoingNoTransition,
		IncomingNoTransition,
		PerformTransition
	}

	public enum AnimationListenerType
	{
		CallActions,
		CallInfo,
		PhotoView
	}

	/**
	 * Shared state of mAnimationListener. It starts as CallInfo, and animateCallActionsView(true)
	 * switches it to CallActions. After that, only the first resize starts a fade, and later
	 * resizes just make the actions visible when they begin.
	 */
	AnimationListenerType mListenerType = AnimationListenerType.CallInfo;

	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
			// On the first resize this starts the fade-in, whose own start then lands in the
			// CallActions branch; PhotoView has no branch here.
			if(mListenerType == AnimationListenerType.CallInfo) animateCallActionsView(true);
			else if(mListenerType == AnimationListenerType.CallActions) mCallActionsView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	};

	/**
	 * With show false the actions become visible at once; with true they fade from transparent to
	 * opaque over 500 ms.
	 */
	public void animateCallActionsView(boolean show)
	{
		if(show)
		{
			mListenerType = AnimationListenerType.CallActions;
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(500);
			alphaAnimation.setAnimationListener(mAnimationListener);
			mCallActionsView.startAnimation(alphaAnimation);
		}
		else
		{
			mCallActionsView.setVisibility(View.VISIBLE);
		}
	}

	public CallInfoView getCallInfoView()
	{
		return mCallInfoView;
	}

	public int getViewHeight()
	{
		// Reads the layout parameter, so during a ResizeViewAnimation it returns the current
		// interpolated height, not a measured size.
		return getLayoutParams().height;
	}

	public void changeHoldState(String state)
	{
		mCallInfoView.changeHoldState(state);
	}

	public void setOnCallInfoClickListener(View.OnClickListener onClickListener)
	{
		mCallInfoView.setOnCallInfoClickListener(onClickListener);
	}


	/**
	 * Animates a view's real layout height by rewriting its LayoutParams on each frame instead of
	 * scaling it, so the surrounding layout follows the change.
	 */
	public class ResizeViewAnimation extends Animation
	{
		View mView;
		int mFromHeight;
		int mToHeight;

		public ResizeViewAnimation(View view, int fromHeight, int toHeight)
		{
			setDuration(500);
			mView = view;
			mFromHeight = fromHeight;
			mToHeight = toHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation)
		{
			// Linear interpolation: going from 1000 to 400 px at interpolatedTime 0.5 gives 1000 +
			// (−600 × 0.5) = 700 px; the int cast drops fractions.
			int height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
			mView.getLayoutParams().height = height;
			// Changing the params alone does not re-layout; requestLayout makes the new height
			// take effect on the next layout pass.
			mView.requestLayout();
		}
	}
}
