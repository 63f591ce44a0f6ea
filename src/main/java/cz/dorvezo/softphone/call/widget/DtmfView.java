/*
 * A dark translucent strip that shows the DTMF digits typed during a call, with a cross that
 * dismisses it. It starts hidden, and setText makes it visible. The cross first notifies the
 * OnCrossClickedListener, then clears the digits and hides the strip.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class DtmfView extends RelativeLayout {

	private TextView mDtmfView;
	private ImageView mDeleteView;
	private OnCrossClickedListener mOnCrossClickedListener;

	public DtmfView(final Context ctx, final AttributeSet attrs){
		super(ctx, attrs);
		final LayoutInflater li=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.dtmf_view, this, true);
		mDtmfView = (TextView) findViewById(R.id.calldmtf);
		mDeleteView = (ImageView) findViewById(R.id.dtmf_cross);
		mDeleteView.setOnClickListener(v -> {
            if (mOnCrossClickedListener!= null){
                mOnCrossClickedListener.onCrossClicked();
            }
            mDtmfView.setText("");
            setVisibility(GONE);
        });

		// The ImageButton src attribute in the layout can replace the cross icon; the default is
		// the 24dp close drawable, which is tinted white below.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);
		int src = typedArray.getResourceId(R.styleable.ImageButton_src, R.drawable.ic_close_24dp);
		mDeleteView.setImageDrawable(AndroidUtil.getDrawable(src));
		DrawableUtil.setDrawableColor(mDeleteView.getDrawable(), AndroidUtil.getColor(R.color.white_color));
		final int dtmfBackgroundColor = 0xFF000000; // black, with 0% transparency
		setBackgroundColor (dtmfBackgroundColor);
		final int alpha = 64; // 25% alpha
		DrawableUtil.setButtonAlpha(this, alpha);

		// Release the typed array so that it can be reused.
		typedArray.recycle();
		// Stays hidden until the first setText call.
		setVisibility(GONE);
	}

	public void setText(final String newText)
	{
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
		}
		mDtmfView.setText(newText);
		// The content description wraps the digits in a localized label for accessibility.
		mDtmfView.setContentDescription(AndroidUtil.getString(R.string.lbl_dtmf_cd, newText));
	}

	public interface OnCrossClickedListener {
		void onCrossClicked();
	}

	public void setOnCrossClickedListener(OnCrossClickedListener onCrossClickedListener){
		mOnCrossClickedListener = onCrossClickedListener;
	}
}
