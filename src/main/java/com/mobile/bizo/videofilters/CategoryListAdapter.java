/*
 * Shows filter categories as a RecyclerView row of thumbnails, where a null entry in the list
 * stands for "all categories" with its own name, icon and white color. The adapter keeps one
 * selected index. Binding marks the matching row activated, and a click moves the index, rebinds
 * the old row so it loses the mark, and reports the category and position to the listener. Rows
 * and text get a real size only after setThumbSize is called, since the default is WRAP_CONTENT on
 * both axes.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.CategoryViewHolder> {
	protected Context context;

	protected List<FilterCategory> categories;
	/**
	 * Position in categories of the activated row; it is not checked against the list size.
	 */
	protected int selectedIndex;

	protected Point thumbSize;

	protected OnCategorySelectedListener listener;

	public CategoryListAdapter(Context context, List<FilterCategory> categories, int initialIndex) {
		this.context = context;
		this.categories = categories;

		// WRAP_CONTENT on both axes until setThumbSize supplies pixel sizes; onBindViewHolder
		// copies these into each row's layout params.
		thumbSize = new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		this.selectedIndex = initialIndex;
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, final int position) {
		final FilterCategory category = categories.get(position);

		holder.nameView.setMaxLines(1);
		holder.nameView.setText(category != null ? category.getNameResId() : R.string.filters_category_all);
		// Text height is half the row height in pixels, e.g. a 120 px thumbnail gets 60 px text.
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.5f * thumbSize.y);
		holder.iconView.setImageResource(category != null ? category.getIconResId() : R.drawable.filter_category_all);
		holder.colorView.setBackgroundColor(category != null ? category.getColor() : Color.WHITE);

		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// Rows without layout params keep their inflated size.
		if(params != null) {
			params.width = thumbSize.x;
			params.height = thumbSize.y;
			holder.itemView.setLayoutParams(params);
		}

		holder.itemView.setActivated(selectedIndex == position);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int oldIndex = selectedIndex;
				selectedIndex = position;
				// Rebinding the old row clears its activated state, while the clicked row is
				// activated directly instead of waiting for a rebind. Clicking the selected row
				// again keeps it selected and still calls the listener.
				notifyItemChanged(oldIndex);
				holder.itemView.setActivated(true);

				if(listener != null) {
					listener.onCategorySelected(category, position);
				}
			}
		});
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter_category, parent, false);
		return new CategoryViewHolder(view);
	}

	public interface OnCategorySelectedListener {
		public void onCategorySelected(FilterCategory category, int position);
	}

	public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
		this.listener = listener;
	}

	public void setThumbSize(Point size) {
		thumbSize = size;
		// Rebinds every row so the new width, height and text size apply.
		notifyDataSetChanged();
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
		protected final ViewGroup container;
		protected final TextView nameView;
		protected final ImageView iconView;
		protected final View colorView;

		public CategoryViewHolder(View itemView) {
			super(itemView);
			container = (ViewGroup) itemView.findViewById(R.id.container);
			nameView = (TextView) itemView.findViewById(R.id.name);
			iconView = (ImageView) itemView.findViewById(R.id.icon);
			colorView = itemView.findViewById(R.id.color);
		}
	}
}
