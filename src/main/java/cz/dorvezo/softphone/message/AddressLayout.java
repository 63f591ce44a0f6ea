package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * The recipient bar: the recipients' bubbles in rows, wrapped to the width, followed by the input, which is its
 * first child and takes the rest of the last row (a new row if little is left).
 */
public class AddressLayout extends ViewGroup {
	public AddressLayout(Context context) {
		super(context);
	}

	public AddressLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/** The children in the order they are shown: the bubbles, then the input. */
	private View shown(int i) {
		// The input is child 0 but is shown last. E.g. with 3 children, i = 0, 1, 2 give children
		// 1, 2, 0.
		return getChildAt((i + 1) % getChildCount());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An unbounded width puts every child in one row.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = Integer.MAX_VALUE;
		int inner = width - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, maxRight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = shown(i);
			if (child.getVisibility() == GONE) continue;
			// The last shown child is the input. If it is GONE, nothing gets stretched.
			boolean input = i == getChildCount() - 1;
			measureChild(child, MeasureSpec.makeMeasureSpec(inner, MeasureSpec.AT_MOST), heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// A child that does not fit starts a new row, unless it is first in its row, where it
			// stays even if wider than the row.
			if (x > 0 && x + w > inner) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			// E.g. inner 300 and x 220. An input wanting 60 fits and gets 80. One wanting 120
			// wrapped, so x is 0 and it gets 300.
			if (input) {
				// The input stretches over what is left of its row.
				child.measure(MeasureSpec.makeMeasureSpec(Math.max(w, inner - x), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
				w = child.getMeasuredWidth();
			}
			x += w;
			maxRight = Math.max(maxRight, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		// The width is that of the widest row, at most the inner width. With no visible child it
		// is just the padding.
		setMeasuredDimension(resolveSize(Math.min(maxRight, inner) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The row breaks repeat those of onMeasure, using the measured widths, so both place rows
		// alike when the final width is the measured one.
		int inner = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = shown(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth();
			if (x > 0 && x + w > inner) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + child.getMeasuredHeight());
			x += w;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
