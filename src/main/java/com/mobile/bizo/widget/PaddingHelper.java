/*
 * Holds padding as fractions that applyTo turns into pixels. Left and right are scaled by the
 * width, top and bottom by the height, and each is rounded; for example, 0.1 of a 200 px width
 * gives 20 px.
 */
package com.mobile.bizo.widget;

import android.view.View;

/**
 * Padding given as fractions of a view's size.
 */
public class PaddingHelper {

	public static class RelativePadding {
		public final float left;
		public final float top;
		public final float right;
		public final float bottom;

		public RelativePadding(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		void applyTo(View view, int width, int height) {
			view.setPadding(Math.round(left * width), Math.round(top * height), Math.round(right * width), Math.round(bottom * height));
		}
	}
}
