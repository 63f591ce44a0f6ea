/*
 * Shows a view handed in by the caller full screen, in a black immersive dialog, and keeps it
 * upright by rotating the view itself as the device turns. Callers get a FullScreenInterface from
 * getFullScreen. Its showFullScreen stores the callback and content view, then shows the dialog
 * through the host's fragment manager; closeFullScreen dismisses it. Once the root view has been
 * measured, an orientation listener maps sensor angles to one of four rotation constants. After a
 * one-second debounce, rotateScreen rotates, offsets and resizes the content view under an
 * animated transition.
 */
package cz.dorvezo.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;

import org.jetbrains.annotations.NotNull;

public class FullScreenFragment extends DialogFragment {

    /**
     * Internal rotation codes produced by getScreenPositioning and consumed by rotateScreen; they
     * pick a layout case rather than naming the device angle, so sensor angles near 0 map to
     * ROTATION_90.
     */
    private static final int ROTATION_0 = 0;
    private static final int ROTATION_90 = 90;
    private static final int ROTATION_180 = 180;
    private static final int ROTATION_270 = 270;

    private View mContentView;
    private FullScreenCallback mCallback;
    private OrientationEventListener mOrientationListener;

    /**
     * Field initializers run before the constructor body, so mRotateAnimation is already
     * constructed here even though it is declared below.
     */
    public FullScreenFragment() {
        // Transform, bounds and fade run at the same time, so the rotation, resize and
        // reappearance of the content view animate as one step.
        mRotateAnimation.setOrdering(TransitionSet.ORDERING_TOGETHER);
        mRotateAnimation.addTransition(new ChangeTransform().setDuration(350));
        mRotateAnimation.addTransition(new ChangeBounds().setDuration(350));
        mRotateAnimation.addTransition(new Fade().setDuration(500));
        mRotateAnimation.setInterpolator(new AccelerateInterpolator());
    }

    private TransitionSet mRotateAnimation = new TransitionSet();

    /**
     * Each FullScreenInterface is bound to exactly one fragment instance, so showing and closing
     * go through the same dialog.
     */
    private FullScreenInterface mInterface = new FullScreenInterface() {
        @Override
        public void showFullScreen(View contentView, LifecycleOwner activity, FullScreenCallback callback) {
            // Without both a view and a host there is nothing to show, and the callback is not
            // stored.
            if(contentView == null || activity == null)
                return;

            mCallback = callback;
            // A host that is neither type stores the callback but shows nothing, so
            // onFullScreenReady is never called.
            if(activity instanceof AppCompatActivity)
                show(contentView, ((AppCompatActivity) activity).getSupportFragmentManager());

            if(activity instanceof Fragment)
                show(contentView, ((Fragment) activity).requireActivity().getSupportFragmentManager());

        }

        @Override
        public void closeFullScreen() {
            dismiss();
        }
    };

    public static FullScreenInterface getFullScreen(){
        // Every call creates a fresh fragment, so a later closeFullScreen only dismisses the
        // dialog shown through this same returned interface.
        return new FullScreenFragment().mInterface;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why this
        // is done while the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Settings are applied in onStart because the dialog window exists by then; the layout is
        // stretched to the whole screen over a black background.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Immersive sticky mode hides the status and navigation bars and lets them return only
        // briefly when the user swipes.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the fullscreen and no-limits flags are cleared, and the system bars are made
        // visible again when the dialog leaves the screen.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void show( @NonNull View contentView, @NonNull FragmentManager fragmentManager) {
        // The view must be stored before showing, because onCreateView reads it while the dialog
        // is being built.
        mContentView = contentView;
        // This calls the base class directly, since the public show overloads below are overridden
        // to do nothing.
        super.show(fragmentManager, getClass().getName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mContentView == null) {
            // recreated by the system: the view to show went with the screen that handed it in
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_fullscreen, container, false);
        final FrameLayout fullScreen = view.findViewById(R.id.fullscreen_content);
        fullScreen.addView(mContentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The orientation listener is created only after the first layout pass, so the root view's
        // width and height are real measured sizes and not zero.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener at once keeps later layout passes from creating more
                // orientation listeners.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                    private long delay = 1000L;
                    private Handler handler = new Handler();
                    private Runnable screenRotation = new Runnable() {
                        @Override
                        public void run() {
                            rotateScreen(currentRotation, width, height, xLandscape, yLandscape, xPortrait, yPortrait);
                        }
                    };
                    // Display.getRotation returns 0 to 3, so this always falls below 45 and starts
                    // as ROTATION_90.
                    int newRotation = getScreenPositioning(AndroidUtil.getWindowManager().
                            getDefaultDisplay().getRotation());
                    int currentRotation = newRotation;

                    int width = view.getWidth();
                    int height = view.getHeight();
                    // Half the difference between the sides centres a view whose width and height
                    // are swapped; for width 1080 and height 1920 this gives -420 for x and 420
                    // for y.
                    int xLandscape = (width - height) / 2;
                    int yLandscape= (height - width) / 2;
                    // Integer division makes the factor 0 whenever width is smaller than height,
                    // so for the sizes above both portrait offsets are 0.
                    int xPortrait = (width / height) * xLandscape;
                    int yPortrait = (width / height) * yLandscape;

                    @Override
                    public void onOrientationChanged(int orientation) {

                        newRotation = getScreenPositioning(orientation);
                        // Only a change of rotation case posts work; small angle changes inside
                        // the same case are ignored.
                        if(currentRotation != newRotation){
                            currentRotation = newRotation;

                            // debounce rotation changes
                            handler.removeCallbacks(screenRotation);
                            // The runnable reads currentRotation when it runs, so only the last
                            // case reached within one second is applied.
                            handler.postDelayed(screenRotation, delay);
                        }

                    }
                };
                mOrientationListener.enable();
            }
        });

        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mCallback != null)
            mCallback.onFullScreenReady();
    }

    /**
     * rotate and animate video view
     *
     * @param screenRotation          integer value that indicates landscape right/left or portrait rotation
     * @param width                   surface view width
     * @param height                  surface view height
     * @param sideSpaceLandscape      value in pixels for correct positioning in landscape rotation
     * @param topSpaceLandscape       value in pixels for correct positioning in landscape rotation
     * @param sideSpacePortrait       value in pixels for correct positioning in portrait rotation
     * @param topSpacePortraid        value in pixels for correct positioning in portrait rotation
     */
    private void rotateScreen(int screenRotation, int width, int height, int sideSpaceLandscape, int topSpaceLandscape, int sideSpacePortrait, int topSpacePortraid) {
        // Posted rotations can run after the view is gone, so the method does nothing without a
        // view.
        if(getView() == null)
            return;

        // map the current view rotation back to the screen rotation that produced it
        int currentRotation = 0;
        // View rotations other than 0, 90, 180 and -90 leave currentRotation at 0, which is
        // ROTATION_0.
        int currentViewRotation = (int) mContentView.getRotation();
        switch (currentViewRotation){
            case 0:
                currentRotation = ROTATION_90;
                break;
            case 90:
                currentRotation = ROTATION_0;
                break;
            case 180:
                currentRotation = ROTATION_270;
                break;
            case -90:
                currentRotation = ROTATION_180;
                break;
        }

        // The mapping above inverts the cases below, so a request for the layout already applied
        // returns here without starting an animation.
        if(currentRotation == screenRotation )
            return;

        // Hiding the view before the transition lets the fade in the set bring it back in when it
        // is made visible again.
        mContentView.setVisibility(View.INVISIBLE);
        try {
            TransitionManager.beginDelayedTransition((ViewGroup) getView().findViewById(R.id.fullscreen_root), mRotateAnimation);
        }catch (Exception e){}

        switch (screenRotation) {
            // The landscape cases swap width and height, so the rotated view fills the screen, and
            // the landscape offsets pull its centre back to the middle.
            case ROTATION_0:
                mContentView.setRotation(90);
                mContentView.setTranslationX(sideSpaceLandscape);
                mContentView.setTranslationY(topSpaceLandscape);
                mContentView.getLayoutParams().height = width;
                mContentView.getLayoutParams().width = height;
                break;
            case ROTATION_90:
                mContentView.setRotation(0);
                mContentView.setTranslationX(sideSpacePortrait);
                mContentView.setTranslationY(topSpacePortraid);
                mContentView.getLayoutParams().height = height;
                mContentView.getLayoutParams().width = width;
                break;
            case ROTATION_180:
                mContentView.setRotation(-90);
                mContentView.setTranslationX(sideSpaceLandscape);
                mContentView.setTranslationY(topSpaceLandscape);
                mContentView.getLayoutParams().height = width;
                mContentView.getLayoutParams().width = height;
                break;
            case ROTATION_270:
                mContentView.setRotation(180);
                // For 180 degrees the portrait offsets are negated to mirror the upright case.
                mContentView.setTranslationX(-sideSpacePortrait);
                mContentView.setTranslationY(-topSpacePortraid);
                mContentView.getLayoutParams().height = height;
                mContentView.getLayoutParams().width = width;
                break;
        }

        // The layout sizes set above are only applied after a new layout request.
        mContentView.requestLayout();
        mContentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the view reference lets a recreated dialog detect in onCreateView that it has
        // nothing to show; disabling the listener stops sensor updates for the destroyed fragment.
        mContentView = null;
        if(mOrientationListener != null)
            mOrientationListener.disable();
    }

    /**
     * @param rotation orientation
     * @return integer value 0, 90, 180, 270 to indicate rotation of video view
     */
    private int getScreenPositioning(int rotation){
        // Sensor angles are split into four 90-degree sectors centred on 0, 90, 180 and 270. An
        // unknown orientation of -1 falls below 45 and counts as ROTATION_90.
        if(rotation >= 315 || rotation < 45)
            return ROTATION_90;

        if(rotation >= 45 && rotation < 135)
            return ROTATION_180;

        if(rotation >= 135 && rotation < 225)
            return ROTATION_270;

        if(rotation >= 225 && rotation < 315)
            return ROTATION_0;

        return ROTATION_0;
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // Showing through a transaction is not done by this class and returns -1 as the commit id.
        return -1;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {

    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {

    }

    /**
     * Notified once the dialog has built its view around the content.
     */
    public interface FullScreenCallback{
        void onFullScreenReady();
    }

    /**
     * The handle callers use to show and close one full-screen dialog.
     */
    public interface FullScreenInterface{
        void showFullScreen(View contentView, LifecycleOwner activity, FullScreenCallback callback);
        void closeFullScreen();
    }
}
