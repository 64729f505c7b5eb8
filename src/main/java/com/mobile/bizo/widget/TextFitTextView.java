/*
 * Keeps the text at the largest size that fits, using a binary search over StaticLayout
 * measurements, and refits on every size or text change. The static helpers here are shared with
 * TextFitButton and TextFitGroup. The cap starts at the size from the layout attributes, and the
 * fitted sizes set later through applySize never raise it.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size is the largest that fits the view, up to a maximum (by default the
 * size the layout gives it). A TextFitGroup may size it instead, together with other views.
 */
public class TextFitTextView extends TextView {
	protected float maxSizePx;
	TextFitGroup group;

	public TextFitTextView(Context context) {
		this(context, null);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxSizePx = getTextSize();
	}

	/**
	 * The largest text size, in sp.
	 */
	public void setMaxSize(float maxSize) {
		maxSizePx = spToPx(this, maxSize);
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	protected void refit() {
		if (group != null) {
			group.fit();
		} else if (maxSizePx > 0) {
			applySize(this, fitSize(this, maxSizePx));
		}
	}

	static float spToPx(TextView view, float sp) {
		// Uses the display metrics, including the user's font scale; for example, 14 sp at a
		// scaled density of 2 gives 28 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, view.getResources().getDisplayMetrics());
	}

	static void applySize(TextView view, float sizePx) {
		// Skips the call when the size is unchanged within 0.01 px, because setTextSize asks for a
		// new layout; a size of 0, meaning nothing could be measured, is ignored as well.
		if (sizePx > 0 && Math.abs(view.getTextSize() - sizePx) > 0.01f) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
		}
	}

	/**
	 * The largest size not above maxSizePx at which the text fits inside the view's padding, in
	 * whole words per line and within the line limit; 0 while the view has no size.
	 */
	static float fitSize(TextView view, float maxSizePx) {
		int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) {
			return 0;
		}
		CharSequence text = view.getText();
		// Measure what is shown: a Button's all-caps transformation widens the text.
		if (text != null && view.getTransformationMethod() != null) {
			text = view.getTransformationMethod().getTransformation(text, view);
		}
		if (text == null || text.length() == 0) {
			// Empty text fits at any size, so the cap is returned unchanged.
			return maxSizePx;
		}
		// The search works on a copy, so trying out sizes never alters the paint the view draws
		// with.
		TextPaint paint = new TextPaint(view.getPaint());
		float low = 1, high = maxSizePx;
		// Quick path: if the text already fits at the cap, the search is skipped.
		if (fits(text, paint, high, width, height, view.getMaxLines())) {
			return high;
		}
		// The bisection stops once the gap is 0.5 px or less and returns the last size that fit.
		// The low end starts at 1 without being tested, so if nothing fits the result is 1. For
		// example, with a cap of 40 where text fits up to 22, the trials go 20.5 (fits), 30.25
		// (no), 25.4 (no), and so on toward 22.
		while (high - low > 0.5f) {
			float mid = (low + high) / 2;
			if (fits(text, paint, mid, width, height, view.getMaxLines())) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	static boolean fits(CharSequence text, TextPaint paint, float size, int width, int height, int maxLines) {
		paint.setTextSize(size);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		// The text fails if its laid-out height is taller than the space inside the padding, or if
		// it needs more lines than the view allows.
		if (layout.getHeight() > height || layout.getLineCount() > maxLines) {
			return false;
		}
		// A word broken over two lines does not fit either.
		for (int i = 0; i < layout.getLineCount() - 1; i++) {
			int end = layout.getLineEnd(i);
			// When both the character before and the one after a line break are not whitespace,
			// StaticLayout has split a word that was wider than the line, for example "Download"
			// into "Downlo" and "ad", so that size is rejected.
			if (end > 0 && end < text.length() && !Character.isWhitespace(text.charAt(end - 1)) && !Character.isWhitespace(text.charAt(end))) {
				return false;
			}
		}
		return true;
	}
}
