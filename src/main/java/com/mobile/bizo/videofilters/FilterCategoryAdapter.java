/*
 * Supplies the dropdown rows of a spinner of filter categories, each with the category's name,
 * icon and color. The closed spinner view comes from ArrayAdapter's default getView with the given
 * text view resource, and recycled dropdown rows are reused with only their contents refilled.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FilterCategoryAdapter extends ArrayAdapter<FilterCategory> {
	protected LayoutInflater layoutInflater;

	public FilterCategoryAdapter(Context context, int textViewResourceId, FilterCategory[] values) {
		super(context, textViewResourceId, values);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			// Inflated without a parent, so the root's layout attributes from the XML are not
			// applied as layout params.
			convertView = layoutInflater.inflate(R.layout.spinner_item_filter_category_dropdown, null);
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
		View colorView = convertView.findViewById(R.id.color);

		FilterCategory category = getItem(position);
		// Three spaces pad the end of the name text.
		nameView.setText(getContext().getString(category.getNameResId()) + "   ");
		iconView.setImageResource(category.getIconResId());
		colorView.setBackgroundColor(category.getColor());

		return convertView;
	}
}
