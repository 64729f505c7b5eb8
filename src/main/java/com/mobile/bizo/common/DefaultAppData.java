/*
 * Keeps every field fixed from construction and resolves the banner and text resource ids only
 * when asked. It resolves them against the Context passed in, so they follow that Context's theme
 * and locale.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An AppData built into the app: banner and text are resources.
 */
public class DefaultAppData extends AppData {
	protected final int id;
	protected final String packageName;
	protected final Type type;
	protected final String link;
	protected final int drawableRes;
	protected final int textRes;

	public DefaultAppData(int id, String packageName, Type type, String link, int drawableRes, int textRes) {
		this.id = id;
		this.packageName = packageName;
		this.type = type;
		this.link = link;
		this.drawableRes = drawableRes;
		this.textRes = textRes;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public String getLink() {
		return link;
	}

	@Override
	public Drawable getBannerDrawable(Context context) {
		// Passing the Context's theme lets theme attributes referenced by the drawable resolve.
		return context.getResources().getDrawable(drawableRes, context.getTheme());
	}

	@Override
	public String getText(Context context) {
		return context.getString(textRes);
	}
}
