/*
 * Builds its views in code, with no layout: a vertical LinearLayout holding an image, a title, a
 * description and one button, all filled in by showPage. currentPage is the only navigation state.
 * A click either advances it or dismisses the dialog, and onSaveInstanceState stores it under
 * "page" so onCreate can resume there. pages must hold at least one page, because showPage indexes
 * it directly.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.videolibrary.R;

/**
 * Shows its pages one after another: an image, a title and a description each. The button moves
 * to the next page and closes the dialog after the last one.
 */
public class OnboardingDialog extends Dialog {

	/**
	 * One page. rawRes is the page's animation; a device plays it, here the drawable stands for it.
	 */
	public static class Page {
		public final int drawableRes;
		public final int rawRes;
		public final int titleRes;
		public final int descriptionRes;

		public Page(int drawableRes, int rawRes, int titleRes, int descriptionRes) {
			this.drawableRes = drawableRes;
			this.rawRes = rawRes;
			this.titleRes = titleRes;
			this.descriptionRes = descriptionRes;
		}
	}

	protected final Page[] pages;
	protected int currentPage;
	protected ImageView imageView;
	protected TextView titleView;
	protected TextView descriptionView;
	protected Button nextButton;

	public OnboardingDialog(Activity activity, Page[] pages) {
		super(activity);
		this.pages = pages;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 16dp converted to this device's pixels, used on all four sides.
		int padding = (int) Util.pxFromDp(getContext(), 16);
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(padding, padding, padding, padding);

		imageView = new ImageView(getContext());
		imageView.setAdjustViewBounds(true);
		// The image area is a fixed 200dp tall; adjustViewBounds keeps the image's aspect ratio
		// within it.
		root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Util.pxFromDp(getContext(), 200)));
		titleView = new TextView(getContext());
		titleView.setTextSize(20);
		titleView.setGravity(Gravity.CENTER);
		root.addView(titleView);
		descriptionView = new TextView(getContext());
		descriptionView.setGravity(Gravity.CENTER);
		root.addView(descriptionView);
		nextButton = new Button(getContext());
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages, a click on index 1 shows index 2; on index 2 the test 3 < 3
				// fails and the dialog closes.
				if (currentPage + 1 < pages.length) {
					showPage(currentPage + 1);
				} else {
					dismiss();
				}
			}
		});
		root.addView(nextButton);
		setContentView(root);
		// Resumes the saved page or starts at the first; a saved index must still fit in pages.
		showPage(savedInstanceState != null ? savedInstanceState.getInt("page", 0) : 0);
	}

	protected void showPage(int index) {
		currentPage = index;
		// An index outside pages throws ArrayIndexOutOfBoundsException.
		Page page = pages[index];
		imageView.setImageResource(page.drawableRes);
		titleView.setText(page.titleRes);
		descriptionView.setText(page.descriptionRes);
		// The last page's button gets the done label, matching the click that dismisses.
		nextButton.setText(index + 1 < pages.length ? R.string.onboarding_next : R.string.onboarding_done);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("page", currentPage);
		return state;
	}
}
