package cz.dorvezo.softphone.service;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * This service adds a bubble (button) that allows returning to the currently running call
 * from other applications, while there is an ongoing call.
 * <p>
 * This is extension of {@link InCallOverlayService}.
 */
public class CallActivityButtonService extends InCallOverlayService {
    private static final Log LOG = new Log(VideoService.class);

    private ImageView mImageView;

    @Override
    protected View getView() {
        // Called from InCallOverlayService.onCreate; this 48 x 48 dp icon becomes the bubble that
        // is dragged and tapped to return to the call.
        mImageView = new ImageView(this);
        mImageView.setLayoutParams(new WindowManager.LayoutParams(Units.dp(48), Units.dp(48)));
        mImageView.setImageResource(R.mipmap.icon);
        return mImageView;
    }
}
