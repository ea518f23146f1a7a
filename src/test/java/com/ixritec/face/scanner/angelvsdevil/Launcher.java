/*
 * Renders what a user who has allowed only the camera sees and asserts nothing. After 6 s of
 * looper time it draws the decor view into a bitmap of the view's own laid-out size and writes it
 * as PNG to target/screen.png, relative to the working directory.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app as a user who has allowed the camera sees it 6 s after launch, saved to
 * target/screen.png. Run with mvn -B test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		MainActivity activity = AppHost.start(2, Manifest.permission.CAMERA).get();
		AppHost.idle(6000);
		View screen = activity.getWindow().getDecorView();
		// The width and height are already set because setup has measured and laid out the window;
		// PNG quality 100 is lossless.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
