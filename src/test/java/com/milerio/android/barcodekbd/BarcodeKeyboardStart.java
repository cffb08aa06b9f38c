/*
 * Renders the setup wizard and the camera keyboard with Robolectric's native graphics and prints
 * their texts for inspection; nothing is asserted. The wizard is built as a started activity, its
 * decor view is walked for visible texts and drawn to a PNG. Then a KeyboardRun binds the keyboard
 * to a text field, lists each key, types a word, and draws the keyboard view at the screen's
 * width.
 */
package com.milerio.android.barcodekbd;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerio.android.barcodekbd.activity.SetupWizard;

/**
 * The README's start command for the Barcode Keyboard (excluded from the normal test run): BarcodeKeyboardApplication
 * from its manifest, the launcher SetupWizard, and the input method bound to a text field. Prints the texts of the
 * wizard's screen and the keyboard's keys, writes target/barcodekbd-setup.png and target/barcodekbd-keyboard.png.
 */
@RunWith(BarcodeKeyboardTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BarcodeKeyboardStart {

	@After
	public void reset() {
		// Runs after the test whether it passed or failed.
		KeyboardRun.reset();
	}

	@Test
	public void start() throws Exception {
		// setup takes the activity through create, start and resume, so its views are laid out
		// before they are printed and drawn.
		SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
		View screen = wizard.getWindow().getDecorView();
		System.out.println("--- " + wizard.getApplication().getClass().getSimpleName() + ": " + wizard.getClass().getSimpleName() + " ---");
		print(screen);
		png(screen, "barcodekbd-setup.png");

		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(InputType.TYPE_CLASS_TEXT, 0, "com.example");
		StringBuilder keys = new StringBuilder("--- keyboard:");
		for (Keyboard.Key key : run.view.getKeyboard().getKeys()) {
			// A key without a label is shown by its first code in brackets.
			keys.append(' ').append(key.label != null ? key.label : "[" + key.codes[0] + "]");
		}
		System.out.println(keys);
		run.type("hello");
		System.out.println("--- typed: " + run.text());
		int width = screen.getWidth();
		// The keyboard view is not attached to the screen, so it is measured at the screen's exact
		// width and an unbounded height, then laid out at that size. Without this its size stays 0
		// and createBitmap would throw.
		run.view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		run.view.layout(0, 0, width, run.view.getMeasuredHeight());
		png(run.view, "barcodekbd-keyboard.png");
	}

	/**
	 * Depth-first walk that prints the text of each visible, non-empty TextView. An invisible or
	 * gone view is skipped together with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
				print(((ViewGroup) view).getChildAt(j));
			}
		}
	}

	private static void png(View view, String name) throws Exception {
		// Draws the view at its current size, so the view must already be laid out. The target
		// directory must exist under the working directory, or FileOutputStream throws. The
		// quality of 100 has no effect on PNG output.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("--- written to " + png.getPath() + " ---");
	}
}
