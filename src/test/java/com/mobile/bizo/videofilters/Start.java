/*
 * Launches the app through FilterVideoEditorTest.startLauncher, draws the window's decor view into
 * an ARGB bitmap saved as a PNG, and prints the activity, application and pixel size, then every
 * visible non-empty text in view order. Native graphics mode is what makes the draw produce real
 * pixels. The qualifiers give a 360x640 dp portrait screen at xhdpi's factor of 2, i.e. 720x1280
 * px.
 */
package com.mobile.bizo.videofilters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -B -q test -Dtest=Start): starts the app at its launcher
 * activity on a phone-sized screen, writes target/menu.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = FilterVideoEditorTest.startLauncher();
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, or its zero width and height make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, so it lands in target/ under the working directory; that folder must
		// exist or FileOutputStream throws, and an existing file is overwritten.
		File png = new File("target/menu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + " on " + activity.getApplication().getClass().getSimpleName()
				+ ", " + root.getWidth() + "x" + root.getHeight() + " px, screenshot " + png.getAbsolutePath());
		printTexts(root);
	}

	/**
	 * Depth-first walk; isShown is false when the view or any ancestor is not visible, so a hidden
	 * group's whole subtree is skipped.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
