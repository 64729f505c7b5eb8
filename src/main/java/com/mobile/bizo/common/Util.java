/*
 * Unrelated static helpers: a reversible XOR-plus-Base64 text encoding, a dp-to-pixel conversion
 * used here and by other classes, a foreground check for the current process, and two view
 * adjustments. The spacing fix needs a dialog that is already shown, because its buttons and
 * message view exist only after show. adjustTextSize registers a listener that acts on every later
 * layout.
 */
package com.mobile.bizo.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class Util {

	/**
	 * XORs the UTF-8 bytes of text with the key's bytes (repeated) and returns them as Base64.
	 */
	public static String encodeXOR(String text, String key) {
		// Text and key are both taken as UTF-8; NO_WRAP keeps the output on one line.
		return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
	}

	/**
	 * Reverses encodeXOR; an empty or malformed input gives an empty string.
	 */
	public static String decodeXOR(String encoded, String key) {
		try {
			// Decoding needs the same key, since XOR with it twice restores the original bytes.
			return new String(xor(Base64.decode(encoded, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on bad characters or padding; empty
			// input decodes to zero bytes and so also gives "".
			return "";
		}
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats: 5 data bytes with a 2-byte key use key bytes 0,1,0,1,0. An empty
			// key with non-empty data makes i % 0 throw ArithmeticException.
			result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
		}
		return result;
	}

	public static float pxFromDp(Context context, float dp) {
		// 16dp at density 2.0 gives 32px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * True when this process is in the foreground, i.e. one of its activities is visible.
	 */
	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// Fills info for the calling process without an ActivityManager instance.
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * The material alert theme leaves no room between stacked buttons and the message: the
	 * buttons of a shown dialog get a small horizontal margin and the message some side padding.
	 */
	public static void fixAlertDialogMaterialSpacings(AlertDialog dialog) {
		if (dialog == null) {
			return;
		}
		// 8dp for the buttons; the message gets twice that.
		int spacing = (int) pxFromDp(dialog.getContext(), 8);
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		for (int which : buttons) {
			Button button = dialog.getButton(which);
			if (button != null) {
				// Only horizontal padding changes; a button the dialog lacks comes back null and
				// is skipped.
				button.setPadding(spacing, button.getPaddingTop(), spacing, button.getPaddingBottom());
			}
		}
		TextView message = dialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setPadding(2 * spacing, message.getPaddingTop(), 2 * spacing, message.getPaddingBottom());
		}
	}

	/**
	 * Sizes the text to the given fraction of the view's height, once the view is laid out.
	 */
	public static void adjustTextSize(final TextView textView, final float heightFraction) {
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// A view 100px tall with fraction 0.5 gets 50px text.
				float size = (bottom - top) * heightFraction;
				// size > 0 skips layouts of zero height. Skipping an unchanged size matters
				// because setTextSize asks for a new layout, which calls this listener again. The
				// listener is never removed, so every resize recomputes the size.
				if (size > 0 && size != textView.getTextSize()) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		});
	}
}
