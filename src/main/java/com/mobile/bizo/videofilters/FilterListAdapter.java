/*
 * Shows filter thumbnails in a RecyclerView, limited by filterByCategory to one category or to all
 * of them, and tracks at most one selected filter. Each row shows lock and trial badges from the
 * filter's own state, a name strip in the category color, and an overlay that darkens when the row
 * is activated or pressed. A click on another filter selects it, a click on the selected one
 * clears the selection, and in both cases the listener is told. The selection is held by
 * reference, not by position, so it survives category changes even while hidden.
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

import java.util.ArrayList;
import java.util.List;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterViewHolder> {
	protected Context context;

	protected List<Filter> filters;
	/**
	 * Subset of filters in their original order, rebuilt by filterByCategory; every position the
	 * RecyclerView uses indexes this list.
	 */
	protected List<Filter> visibleFilters;

	protected Point thumbSize;

	/**
	 * May be null, or a filter that is not in visibleFilters after a category change.
	 */
	protected Filter selectedFilter;

	protected OnFilterSelectedListener listener;

	public FilterListAdapter(Context context, List<Filter> filters, Filter selectedFilter) {
		this.context = context;
		this.filters = filters;
		this.selectedFilter = selectedFilter;

		thumbSize = new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		visibleFilters = new ArrayList<Filter>();
		filterByCategory(null);
	}

	@Override
	public int getItemCount() {
		return visibleFilters.size();
	}

	public Point getThumbSize() {
		return thumbSize;
	}

	public Filter getSelectedFilter() {
		return selectedFilter;
	}

	public int getSelectedPosition() {
		// Returns -1 when nothing is selected or when the current category hides the selected
		// filter.
		return visibleFilters.indexOf(selectedFilter);
	}

	@Override
	public void onBindViewHolder(FilterViewHolder holder, final int position) {
		final Filter filter = visibleFilters.get(position);

		holder.nameView.setMaxLines(1);
		holder.nameView.setMaxSize(50);
		holder.nameView.setText(filter.getNameResId());
		holder.iconView.setImageResource(filter.getIconResId());
		// The lock icon shows while the filter is locked for this context; the badge shows only
		// while its free trial runs.
		holder.lockView.setVisibility(filter.isUnlockedFor(context) ? View.GONE : View.VISIBLE);
		holder.badgeView.setVisibility(filter.isFreeTrialActive(context) ? View.VISIBLE : View.GONE);
		int color = filter.getCategory().getColor();
		holder.nameView.setBackgroundColor(color);

		StateListDrawable backgroundSelector = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so on a selected row activated
		// (alpha 96) wins over pressed (alpha 64), and the empty set, added last, matches every
		// other state.
		backgroundSelector.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(Color.argb(96, 0, 0, 0)));
		backgroundSelector.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.argb(64, 0, 0, 0)));
		backgroundSelector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		holder.backgroundView.setBackground(backgroundSelector);

		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		if(params != null) {
			params.width = thumbSize.x;
			params.height = thumbSize.y;
			holder.itemView.setLayoutParams(params);
		}

		// Filters are enum constants, so reference equality finds the selected one.
		holder.itemView.setActivated(selectedFilter == filter);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedFilter != filter) {
					// Read before the selection changes; it is -1 when nothing was selected or the
					// old filter is hidden, and then no row is refreshed.
					int oldPosition = visibleFilters.indexOf(selectedFilter);

					selectedFilter = filter;

					if(listener != null) {
						listener.onFilterSelected(selectedFilter, position);
					}

					holder.itemView.setActivated(true);
					if (oldPosition >= 0) {
						notifyItemChanged(oldPosition);
					}
				} else {
					// Clicking the selected filter again deselects it and reports a null filter
					// with position -1.
					selectedFilter = null;

					if(listener != null) {
						listener.onFilterSelected(selectedFilter, -1);
					}

					holder.itemView.setActivated(false);
				}
			}
		});
	}

	@Override
	public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter, parent, false);
		return new FilterViewHolder(view);
	}

	public void filterByCategory(FilterCategory category) {
		visibleFilters.clear();
		for(Filter f : filters) {
			// Filters match by category reference, and a null category keeps every filter. The
			// current selection is left as it is.
			if(category == null || f.getCategory() == category) {
				visibleFilters.add(f);
			}
		}
		notifyDataSetChanged();
	}

	public interface OnFilterSelectedListener {
		public void onFilterSelected(Filter filter, int position);
	}

	public void setOnFilterSelectedListener(FilterListAdapter.OnFilterSelectedListener listener) {
		this.listener = listener;
	}

	public void setThumbSize(Point size) {
		thumbSize = size;
		// Rebinds every row so the new width and height apply.
		notifyDataSetChanged();
	}

	public static class FilterViewHolder extends RecyclerView.ViewHolder {
		protected final ViewGroup container;
		protected final TextFitTextView nameView;
		protected final ImageView iconView;
		protected final ImageView badgeView;
		protected final ImageView lockView;
		protected final View backgroundView;

		public FilterViewHolder(View itemView) {
			super(itemView);
			container = (ViewGroup) itemView.findViewById(R.id.container);
			nameView = (TextFitTextView) itemView.findViewById(R.id.filter_name);
			iconView = (ImageView) itemView.findViewById(R.id.filter_icon);
			badgeView = (ImageView) itemView.findViewById(R.id.badge);
			lockView = (ImageView) itemView.findViewById(R.id.lock);
			backgroundView = itemView.findViewById(R.id.background);
		}
	}
}
