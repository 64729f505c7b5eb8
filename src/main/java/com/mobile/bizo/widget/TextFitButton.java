/*
 * A button that keeps its text at a fitted size whenever its size or text changes. It hands the
 * sizing to its TextFitGroup when one has claimed it, and otherwise fits alone up to the size it
 * had when constructed. Relative padding is turned into pixels again on every size change, before
 * the refit, so the fit measures against the new padding. The icon is drawn after the button's own
 * content, scaled into the rectangle that the icon fractions leave free.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose text is sized to fit like TextFitTextView's, with an optional icon drawn into a
 * part of the button given by relative padding, and a text padding relative to its size.
 */
public class TextFitButton extends Button {
	protected float maxSizePx;
	/**
	 * Set only by TextFitGroup.addView; once it is set, refit leaves the sizing entirely to the
	 * group.
	 */
	TextFitGroup group;
	protected Bitmap iconBitmap;
	protected RectF iconRelPadding = new RectF();
	protected Matrix.ScaleToFit iconScaleToFit = Matrix.ScaleToFit.CENTER;
	protected PaddingHelper.RelativePadding relPadding;
	protected final Matrix iconMatrix = new Matrix();
	protected final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public TextFitButton(Context context) {
		this(context, null);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxSizePx = getTextSize();
	}

	/**
	 * relPadding holds the fractions of the width (left, right) and height (top, bottom) left free
	 * around the icon.
	 */
	public void setIcon(Bitmap icon, RectF relPadding, Matrix.ScaleToFit scaleToFit) {
		this.iconBitmap = icon;
		// A copy is kept, so the caller can change its own RectF later without moving the icon.
		this.iconRelPadding = new RectF(relPadding);
		this.iconScaleToFit = scaleToFit;
		invalidate();
	}

	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public void setRelPadding(PaddingHelper.RelativePadding relPadding) {
		this.relPadding = relPadding;
		// A width of 0 means the button is not laid out yet; in that case onSizeChanged applies
		// the padding once the size is known.
		if (getWidth() > 0) {
			relPadding.applyTo(this, getWidth(), getHeight());
		}
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (relPadding != null) {
			relPadding.applyTo(this, w, h);
		}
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
			TextFitTextView.applySize(this, TextFitTextView.fitSize(this, maxSizePx));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (iconBitmap != null && getWidth() > 0 && getHeight() > 0) {
			// For example, with left and right fractions of 0.25 on a 200 px wide button, the icon
			// area runs from x 50 to x 150; the ScaleToFit setting then places the bitmap inside
			// that area.
			RectF target = new RectF(iconRelPadding.left * getWidth(), iconRelPadding.top * getHeight(),
					getWidth() - iconRelPadding.right * getWidth(), getHeight() - iconRelPadding.bottom * getHeight());
			iconMatrix.setRectToRect(new RectF(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()), target, iconScaleToFit);
			canvas.drawBitmap(iconBitmap, iconMatrix, iconPaint);
		}
	}
}
