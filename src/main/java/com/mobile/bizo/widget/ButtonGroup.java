/*
 * Gives TextFitGroup entry points for buttons. Buttons and plain TextViews join the group through
 * addViews, and fitTextSize changes the shared maximum in sp and refits every member at once.
 */
package com.mobile.bizo.widget;

import android.widget.TextView;

/**
 * A TextFitGroup of buttons (or button labels) that share one text size.
 */
public class ButtonGroup extends TextFitGroup {

	public ButtonGroup() {
		super();
	}

	public ButtonGroup(float maxSize) {
		super(maxSize);
	}

	public void addButtons(TextFitButton... buttons) {
		addViews(buttons);
	}

	public void arrange(TextView... views) {
		addViews(views);
	}

	/**
	 * Fits the text again with a new maximum, in sp.
	 */
	public void fitTextSize(float maxSize) {
		this.maxSize = maxSize;
		fit();
	}
}
