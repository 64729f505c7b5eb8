/*
 * Defines six filter categories. Each one bundles a string resource for its name, a drawable
 * resource for its icon and a display color. The constructor stores the three values and the
 * getters return them unchanged.
 */
package com.mobile.bizo.videofilters;

import android.graphics.Color;

/**
 * Category of a filter with its name, icon and color.
 *
 */
public enum FilterCategory {
    /**
     * Order of declaration fixes each constant's ordinal and the order values() returns them in.
     * Color.rgb gives each color full alpha, so every category color is opaque.
     */
    CLASSIC(R.string.filter_category_name_classic, R.drawable.filter_category_classic_icon, Color.rgb(67, 207, 247)), RETRO(R.string.filter_category_name_retro, R.drawable.filter_category_retro_icon, Color.rgb(255, 255, 187)), COLOR(R.string.filter_category_name_color, R.drawable.filter_category_color_icon, Color.rgb(255, 187, 187)), ART(R.string.filter_category_name_art, R.drawable.filter_category_art_icon, Color.rgb(223, 255, 125)), EFFECTS(R.string.filter_category_name_effects, R.drawable.filter_category_effects_icon, Color.rgb(157, 255, 228)), GEOMETRY(R.string.filter_category_name_geometry, R.drawable.filter_category_geometry_icon, Color.rgb(255, 188, 125));

    /**
     * Resource id holding category name.
     */
    private int nameResId;

    /**
     * Resource id holding category icon.
     */
    private int iconResId;

    /**
     * Assigned color for this category.
     */
    private int color;

    private FilterCategory(int nameResId, int iconResId, int color) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getNameResId() {
        return nameResId;
    }
}
