package com.milerio.datareader.android.getblue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command for the data reader app (excluded from the normal test run):
 * GetBlueApplication from the manifest, its service, and Main as the launcher starts it. Prints the
 * texts the screen shows and writes target/getblue-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GetBlueStart {

	@Test
	public void start() throws Exception {
		AppRun.service(null);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		final Main main = controller.get();
		final String select = main.getString(R.string.main_tap_to_select);
		AppRun.until("the service connection", () -> AppRun.texts(main.findViewById(R.id.data_io_control_input)).contains(select));
		// as on a device, the window gets the focus after its first layout
		controller.windowFocusChanged(true);
		AppRun.until("the layout", () -> !main.getWindow().getDecorView().isLayoutRequested());

		View decor = main.getWindow().getDecorView();
		System.out.println("--- " + main.getTitle() + " ---");
		System.out.print(AppRun.texts(decor));

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "getblue-main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("--- screen written to " + png.getPath() + " ---");
	}
}
