/*
 * Replaces the platform link movement method so that spans of the nested LongClickableSpan type
 * can receive both taps and long presses. On a press over such a span, it selects the span text
 * and schedules onLongClick after the system long-press timeout on the shared AndroidUtil handler.
 * On release, it cancels pending callbacks and fires onClick only if the long press has not
 * already fired. The single shared instance keeps the long-press flag between the down and up
 * events, so every widget using it shares that flag.
 */
package cz.dorvezo.softphone.message;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;

/**
 * This movement method is customized version of
 * {@link android.text.method.LinkMovementMethod} to handle long press events.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    /**
     * Created lazily by getInstance and then reused.
     */
    private static LinkMovementMethod sInstance;
    /**
     * Set by the delayed long-press callback, read and cleared on ACTION_UP so that a completed
     * long press suppresses the following click.
     */
    private boolean mIsLongPressed;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_CANCEL) {
            // Removes every pending callback and message on the shared handler, which drops a
            // scheduled long press when the gesture is cancelled.
            AndroidUtil.handler.removeCallbacksAndMessages(null);
        }

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, so the text offset matches what is drawn.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            final LongClickableSpan[] links = buffer.getSpans(off, off, LongClickableSpan.class);

            if (links.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    AndroidUtil.handler.removeCallbacksAndMessages(null);
                    if (!mIsLongPressed) {
                        links[0].onClick(widget);
                    }
                    // Reset on every release over a span so the next gesture starts without a long
                    // press.
                    mIsLongPressed = false;
                } else {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));

                    // Fires after the long-press timeout unless ACTION_UP or ACTION_CANCEL removes
                    // it first.
                    AndroidUtil.handler.postDelayed(() -> {
                        links[0].onLongClick(widget);
                        mIsLongPressed = true;
                    }, ViewConfiguration.getLongPressTimeout());
                }

                // Consumes events over a long-clickable span, so the superclass does not handle
                // them.
                return true;
        } else if (action == MotionEvent.ACTION_UP) {
            AndroidUtil.handler.removeCallbacksAndMessages(null);
            mIsLongPressed = false;
        }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public static LinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementMethod();
        }

        return sInstance;
    }

    /**
     * Subclasses implement onClick, inherited from ClickableSpan, for taps and onLongClick for
     * presses held past the long-press timeout.
     */
    public static abstract class LongClickableSpan extends ClickableSpan {

        public abstract void onLongClick(View widget);
    }
}
