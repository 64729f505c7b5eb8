/*
 * Shows a translucent dialog with no title bar, anchored to the bottom centre of the screen, with
 * OK, cancel and close buttons. The OK and cancel buttons only forward to the listener given
 * through setListener and do not dismiss the dialog themselves. The close button dismisses the
 * dialog without notifying the listener. onCreate wires the buttons and then sizes the window
 * through layoutWindow, which is public and recomputes the size each time it is called.
 */
package com.mobile.bizo.videofilters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.ButtonGroup;
import com.mobile.bizo.widget.TextFitButton;

public class FilterDialog extends Dialog {

	protected FilterDialogListener listener;

	public FilterDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public FilterDialogListener getListener() {
		return listener;
	}

	protected boolean isPortrait() {
		Configuration configuration = this.getContext().getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public void setListener(FilterDialogListener listener) {
		this.listener = listener;
	}

	public void layoutWindow() {
		int windowWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		// The height is 80% of the screen width, and in landscape both values are halved; a 2400
		// px wide screen gives 1200 by 960.
		int windowHeight = (int) (windowWidth * 0.8f);

		if (!isPortrait()) {
			windowHeight /= 2;
			windowWidth /= 2;
		}

		getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		getWindow().setLayout(windowWidth, windowHeight);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vf_filter_dialog);

		TextFitButton buttonOk = this.findViewById(R.id.vf_btnDialogOk);
		TextFitButton buttonCancel = this.findViewById(R.id.vf_btnDialogCancel);
		TextFitButton buttonClose = this.findViewById(R.id.vf_btnDialogClose);
		ButtonGroup btnGroup = new ButtonGroup();
		btnGroup.addButtons(buttonOk, buttonCancel, buttonClose);
		Drawable drawable = buttonOk.getBackground();
		
		// round the corners of the ok button's bitmap background
		if(drawable instanceof BitmapDrawable) {
			BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
			Bitmap bmp = bmpDrawable.getBitmap();
			RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), bmp);
			roundedDrawable.setCornerRadius(Util.pxFromDp(getContext(), 10f));
			buttonOk.setBackground(roundedDrawable);
		}

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Passes this dialog so the receiver can act on it; with no listener set, the
					// tap does nothing.
					listener.onConfirm(FilterDialog.this);
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onCancel(FilterDialog.this);
				}
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the dialog without calling either listener method.
				dismiss();
			}
		});

		// Touching outside cancels the dialog, and that path does not call listener.onCancel.
		setCanceledOnTouchOutside(true);
		layoutWindow();
	}

	public interface FilterDialogListener {
		public void onConfirm(FilterDialog dialog);
		public void onCancel(FilterDialog dialog);
	}
}
