/*
 * Abstract description of one listed app: package name and link are plain values, while banner and
 * text are resolved through a Context.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One app shown in the more-apps list: its package, the link that opens it, a banner and a text.
 */
public abstract class AppData {
	public enum Type {
		MARKET
	}

	public abstract String getPackageName();

	public abstract String getLink();

	public abstract Drawable getBannerDrawable(Context context);

	public abstract String getText(Context context);
}
