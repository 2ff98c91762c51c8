/*
 * Runs one Robolectric test from a plain main method to show the app's first screen. It starts
 * AppHost, launches the launcher activity, prints the server's two ports and the text of every
 * shown text view, including any dialog still on top, then draws the screen and dialog into
 * target/start-screen.png. Each failure's trace is printed, and the exit status is 0 when the run
 * passed and 1 otherwise.
 */
package com.weldalia.mykijunior;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalia.mykijunior.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: the stand-in server, then the app's launcher activity under Robolectric (its Android host
 * here). Prints the text of the first screen's visible views and writes the screen to target/start-screen.png.
 */
public class Start {

	public static void main(String[] args) {
		// Set before JUnitCore builds the Robolectric runner, which reads this property when it
		// loads the Android jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Screen.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * A fixed 360x640 dp screen at xxhdpi, three pixels per dp, gives a 1080x1920 px window, so
	 * the picture has a known size; native graphics mode makes draw() put real pixels into the
	 * bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public static class Screen {

		@Test
		public void showFirstScreen() throws Exception {
			AppHost.start();
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			System.out.println("Stand-in server: http://127.0.0.1:" + AppHost.server.getHttpPort()
					+ ", wss://localhost:" + AppHost.server.getWssPort());
			System.out.println("First screen (" + activity.getClass().getSimpleName() + "):");
			View screen = activity.getWindow().getDecorView();
			print(screen);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog that was created but has since been dismissed is left out, so only a dialog
			// still over the screen is printed and drawn.
			View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
			if (over != null) {
				System.out.println("Dialog over it:");
				print(over);
			}

			// The bitmap takes the decor view's laid-out size, so it is only meaningful after
			// setup() has measured the window.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			screen.draw(canvas);
			if (over != null) {
				// Dims everything drawn so far with black at alpha 120 of 255, as a dialog's
				// backdrop would, before the dialog goes on top.
				canvas.drawARGB(120, 0, 0, 0);
				// Centres the dialog: on a 1080 px wide screen a 900 px wide dialog is shifted
				// (1080 - 900) / 2 = 90 px right, and the height is treated the same way.
				canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
				over.draw(canvas);
			}
			try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/start-screen.png");
		}

		/**
		 * Walks the view tree depth first. A text view with text prints it, and an empty one
		 * prints its hint in brackets. isShown is false for a hidden view and for any view under a
		 * hidden ancestor, so the return skips that whole branch.
		 */
		private static void print(View view) {
			if (!view.isShown())
				return;
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				if (text.getText().length() > 0)
					System.out.println("  " + text.getText());
				else if (text.getHint() != null)
					System.out.println("  [" + text.getHint() + "]");
			}
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i));
		}
	}
}
