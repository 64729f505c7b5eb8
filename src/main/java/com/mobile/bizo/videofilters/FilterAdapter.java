/*
 * Shows a list of Filter items in a RecyclerView and tracks one selected position. Each row gets a
 * name, an icon, lock and trial badges and a label coloured by category. Binding marks the row at
 * selectedPosition as activated, which drives the overlay drawable. A click reports the filter to
 * the optional listener, moves the selection, rebinds the old row to clear its highlight and
 * activates the clicked row directly. setItemSize rebinds every row so that visible items pick up
 * the new size.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
	protected Context context;

	protected List<Filter> filters;

	protected Point itemSize;

	protected FilterClickListener listener;

	/**
	 * Index of the highlighted row, taken from the constructor without a range check; a value
	 * outside the list matches no row.
	 */
	protected int selectedPosition;

	public FilterAdapter(Context context, List<Filter> filters, int selected) {
		this.context = context;
		this.filters = filters;
		// WRAP_CONTENT on both axes until setItemSize supplies a fixed size.
		itemSize = new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		selectedPosition = selected;
	}

	@Override
	public int getItemCount() {
		return filters.size();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public void onBindViewHolder(final FilterViewHolder holder, final int position) {
		final Filter filter = filters.get(position);
		holder.label.setMaxLines(1);
		holder.label.setMaxSize(50);
		holder.label.setText(filter.getNameResId());
		holder.thumbnail.setImageResource(filter.getIconResId());
		// The lock shows when the filter is not unlocked for this context, and the trial badge
		// shows only while a free trial is active.
		holder.lockBadge.setVisibility(filter.isUnlockedFor(context) ? View.GONE : View.VISIBLE);
		holder.premiumBadge.setVisibility(filter.isFreeTrialActive(context) ? View.VISIBLE : View.GONE);
		int color = filter.getCategory().getColor();
		holder.label.setBackgroundColor(color);

		StateListDrawable selectedOverlayDrawable = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, so activated (alpha 96) wins
		// over pressed (alpha 64); the empty set at the end is the transparent fallback.
		selectedOverlayDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(Color.argb(96, 0, 0, 0)));
		selectedOverlayDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.argb(64, 0, 0, 0)));
		selectedOverlayDrawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		holder.selectionOverlay.setBackground(selectedOverlayDrawable);

		ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
		// Skipped when the view has no layout params yet, which leaves it at its inflated size.
		if (lp != null) {
			lp.width = itemSize.x;
			lp.height = itemSize.y;
			holder.itemView.setLayoutParams(lp);
		}

		holder.itemView.setActivated(selectedPosition == position);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener runs before selectedPosition changes, so getSelectedPosition
					// called inside the callback still returns the old row.
					listener.onFilterClick(filter, position);
				}
				int oldSelectedPosition = selectedPosition;
				selectedPosition = position;
				// Only the old row is rebound, which clears its activated state; the clicked row
				// is activated in place instead of being rebound.
				notifyItemChanged(oldSelectedPosition);
				holder.itemView.setActivated(true);
			}
		});
	}

	@Override
	public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vf_item_filter, parent, false);
		return new FilterViewHolder(view);
	}

	public void setListener(FilterClickListener listener) {
		this.listener = listener;
	}

	public void setItemSize(Point size) {
		itemSize = size;
		notifyDataSetChanged();
	}

	public static interface FilterClickListener {
		public void onFilterClick(Filter filter, int position);
	}

	public static class FilterViewHolder extends RecyclerView.ViewHolder {
		protected final ViewGroup container;

		protected final TextFitTextView label;

		protected final ImageView thumbnail;

		protected final ImageView lockBadge;

		protected final ImageView premiumBadge;

		protected final View selectionOverlay;

		public FilterViewHolder(View itemView) {
			super(itemView);
			container = (ViewGroup) itemView.findViewById(R.id.vf_filterItemContainer);
			label = (TextFitTextView) itemView.findViewById(R.id.vf_filterLabel);
			thumbnail = (ImageView) itemView.findViewById(R.id.vf_filterThumbnail);
			lockBadge = (ImageView) itemView.findViewById(R.id.vf_filterLockBadge);
			premiumBadge = (ImageView) itemView.findViewById(R.id.vf_filterPremiumBadge);
			selectionOverlay = itemView.findViewById(R.id.vf_selectionOverlay);
		}
	}
}
