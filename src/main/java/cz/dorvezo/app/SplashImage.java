/*
 * Image view that holds the caller in a nested main-looper loop until the view has drawn once.
 * show() runs Looper.loop(); the first onDraw posts a task that throws Terminator 100 ms later,
 * which unwinds the nested loop and returns from show().
 */
package cz.dorvezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;

public class SplashImage extends AppCompatImageView {

	public SplashImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SplashImage(Context context) {
		super(context);
	}

	protected static class Terminator extends RuntimeException {}

	private static Runnable sTerminator = () -> {throw new Terminator();};

	/**
	 * Cleared on the first draw, so the exit task is posted only once per view.
	 */
	private boolean mTerminate = true;

	@MainThread
	public void show() {
		try {
			Looper.loop();
		} catch (Terminator ignored) {}
	}

	@Override
	@MainThread
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);

		if (!mTerminate) return;
		mTerminate = false;

		AndroidUtil.handler.postDelayed(sTerminator, 100);
	}

}
