/*
 * Members are kept in the order they joined, together with a parallel list of the text size each
 * had when it joined; that size is its own maximum when the group has none. TextFit views call
 * fit() themselves when their size or text changes, while other TextViews get a layout listener
 * that refits only when their width or height actually changes. Every addView refits the whole
 * group at once.
 */
package com.mobile.bizo.widget;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives several views one text size: the largest at which every one of them fits, up to a
 * maximum (in sp; without one, each view's own size counts as its maximum).
 */
public class TextFitGroup {
	protected final List<TextView> views = new ArrayList<>();
	protected final List<Float> ownMaxSizes = new ArrayList<>();
	protected float maxSize;
	/**
	 * Guards against re-entry: applying a size to one member can lead back into fit() through that
	 * member's refit, and the flag makes any such nested call return at once.
	 */
	protected boolean fitting;

	public TextFitGroup() {
		this(0);
	}

	public TextFitGroup(float maxSize) {
		this.maxSize = maxSize;
	}

	public void addView(TextView view) {
		if (view == null || views.contains(view)) {
			return;
		}
		views.add(view);
		ownMaxSizes.add(view.getTextSize());
		if (view instanceof TextFitTextView) {
			((TextFitTextView) view).group = this;
		} else if (view instanceof TextFitButton) {
			((TextFitButton) view).group = this;
		} else {
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					if (r - l != or - ol || b - t != ob - ot) {
						fit();
					}
				}
			});
		}
		fit();
	}

	public void addViews(TextView... views) {
		for (TextView view : views) {
			addView(view);
		}
	}

	/**
	 * Sets the common size; views not laid out yet are left out of the measure.
	 */
	void fit() {
		if (fitting) {
			return;
		}
		fitting = true;
		try {
			float common = Float.MAX_VALUE;
			for (int i = 0; i < views.size(); i++) {
				TextView view = views.get(i);
				// A group maximum of 14 sp is converted for each view's own display; with maxSize
				// 0, each view's size at join time is its maximum.
				float max = maxSize > 0 ? TextFitTextView.spToPx(view, maxSize) : ownMaxSizes.get(i);
				float size = TextFitTextView.fitSize(view, max);
				// A size of 0 means the view has no size yet, so it is skipped instead of forcing
				// the whole group to 0; for example, fitted sizes 20, 0 and 16 give a common size
				// of 16.
				if (size > 0) {
					common = Math.min(common, size);
				}
			}
			// If no member has been laid out yet, common stays at Float.MAX_VALUE and no size is
			// changed.
			if (common != Float.MAX_VALUE) {
				for (TextView view : views) {
					TextFitTextView.applySize(view, common);
				}
			}
		} finally {
			fitting = false;
		}
	}
}
