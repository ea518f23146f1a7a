/*
 * Drives the scan screen with fake camera frames and the shadow face detector. frame builds NV21
 * previews with or without a face, and preview feeds one to the open camera's callback. result
 * chains a face frame, the photo tap and the analysis wait. scanCount and saved read back what the
 * activity stored in preferences and in the Pictures folder. The tests cover the photo button
 * lighting up, switching cameras, the 5 s analysis, the mirrored result image, saving and sharing
 * the JPEG, and the three ways back to the menu. NewsTest reuses result and scanCount.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** An NV21 preview frame, 640x480: dark, or with a bright oval that has a dark spot on one side. */
	static byte[] frame(boolean face) {
		// NV21 holds one luma byte per pixel and then half as many bytes of interleaved chroma:
		// 307200 + 153600 = 460800.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 30);
		// A chroma value of 128 means no colour, so the frame is grey.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		// The face flag is part of the loop condition, so a dark frame skips the drawing entirely.
		for (int y = 0; y < 480 && face; y++) {
			for (int x = 0; x < 640; x++) {
				// The oval is centred at (320, 240) with radii 70 and 90, and the spot at (290,
				// 215) with radius 14. (320, 240) lies inside the oval and, with sx = 30/14 ≈ 2.1,
				// outside the spot, so it turns bright. (290, 215) lies inside both, so it stays
				// at 30.
				float dx = (x - 320) / 70f, dy = (y - 240) / 90f;
				float sx = (x - 290) / 14f, sy = (y - 215) / 14f;
				if (dx * dx + dy * dy <= 1 && sx * sx + sy * sy > 1) {
					nv21[y * 640 + x] = (byte) 210;
				}
			}
		}
		return nv21;
	}

	static void preview(MainActivity activity, boolean face) {
		// 100 ms of posted work runs first, so mCam and its preview callback are in place before
		// the frame arrives.
		AppHost.idle(100);
		Camera camera = ReflectionHelpers.getField(activity, "mCam");
		shadowOf(camera).invokePreviewCallback(frame(face));
	}

	static float photoAlpha(MainActivity activity) {
		return activity.findViewById(R.id.photo).getAlpha();
	}

	/** Finds a face, takes the photo and waits for the result screen. */
	static void result(MainActivity activity) {
		preview(activity, true);
		activity.findViewById(R.id.photo).performClick();
		// The 5000 ms matches the analysis time that
		// photoOfAFaceShowsTwoSymmetricFacesAndCountsTheScan pins down.
		AppHost.idle(5000);
	}

	static String scanCount() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences("var_" + app.getPackageName(), Context.MODE_PRIVATE)
				.getString("scanCnt", "");
	}

	static File[] saved(MainActivity activity) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				activity.getString(R.string.folder));
		File[] files = folder.listFiles();
		// listFiles gives null when the folder does not exist yet, and that is turned into an
		// empty array.
		return files == null ? new File[0] : files;
	}

	private static void faceLightsThePhotoButton() {
		MainActivity activity = AppHost.scanning();
		preview(activity, true);
		// A delta of 0 demands exactly 1 with a face and exactly 0.5 without one.
		assertEquals(1f, photoAlpha(activity), 0f);
		preview(activity, false);
		assertEquals(0.5f, photoAlpha(activity), 0f);
	}

	@Test
	public void faceInThePreviewLightsThePhotoButtonInPortrait() {
		faceLightsThePhotoButton();
	}

	@Test
	@Config(qualifiers = "land")
	public void faceInThePreviewLightsThePhotoButtonInLandscape() {
		faceLightsThePhotoButton();
	}

	@Test
	public void switchCameraClosesOneAndOpensTheOther() {
		MainActivity activity = AppHost.scanning();
		Camera first = ReflectionHelpers.getField(activity, "mCam");
		// Scanning starts on id 1, the front camera. Switching releases it, opens id 0 with the
		// preview running, and a second tap goes back to id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		activity.findViewById(R.id.useOtherCamera).performClick();
		assertTrue(shadowOf(first).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(activity, "mCam")).isPreviewing());
		activity.findViewById(R.id.useOtherCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void switchCameraIsHiddenWithOneCamera() {
		// With one camera, only id 0 exists, so it is the one opened and the switch stays hidden.
		MainActivity activity = AppHost.scanning(1, Manifest.permission.CAMERA);
		assertFalse(AppHost.shown(activity, R.id.useOtherCamera));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void photoOfAFaceShowsTwoSymmetricFacesAndCountsTheScan() {
		MainActivity activity = AppHost.scanning();
		preview(activity, true);
		activity.findViewById(R.id.photo).performClick();
		assertTrue(AppHost.shown(activity, R.id.anal));
		// At 4900 ms the analysis is still showing and nothing is counted. The count is written
		// only when the result appears at 5000 ms.
		AppHost.idle(4900);
		assertTrue(AppHost.shown(activity, R.id.anal));
		assertEquals("", scanCount());
		AppHost.idle(100);
		assertFalse(AppHost.shown(activity, R.id.anal));
		assertTrue(AppHost.shown(activity, R.id.mask));
		assertEquals("1", scanCount());
		assertNotNull(ReflectionHelpers.getField(activity, "bitmap"));

		Bitmap faces = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cutface)).getDrawable()).getBitmap();
		// cutface holds two faces side by side, each half the bitmap wide. Each face must mirror
		// about its own centre. With a width of 200, the second face spans columns 200–399, and
		// the centre pair 299 and 300 must match, then 298 and 301, and so on.
		int width = faces.getWidth() / 2;
		boolean light = false, dark = false;
		for (int face = 0; face < 2; face++) {
			for (int y = 0; y < faces.getHeight(); y++) {
				for (int x = 0; x < width / 2; x++) {
					int left = faces.getPixel(face * width + width / 2 - 1 - x, y);
					assertEquals(left, faces.getPixel(face * width + width / 2 + x, y));
					light |= Color.red(left) > 150;
					dark |= Color.red(left) < 60;
				}
			}
		}
		// The bright oval and the dark spot must both survive, so an image that is mirrored but
		// blank does not pass.
		assertTrue(light && dark);
	}

	@Test
	public void photoWithoutAFaceShowsNoResult() {
		MainActivity activity = AppHost.scanning();
		// A dark frame has no face, so the photo tap shows neither analysis nor result and the
		// count stays "".
		preview(activity, false);
		activity.findViewById(R.id.photo).performClick();
		AppHost.idle(5000);
		assertFalse(AppHost.shown(activity, R.id.mask));
		assertFalse(AppHost.shown(activity, R.id.anal));
		assertEquals("", scanCount());
	}

	@Test
	public void saveWritesTheJpegToThePicturesFolderAndSaysSo() throws Exception {
		MainActivity activity = AppHost.scanning();
		activity.findViewById(R.id.gal).performClick();
		// Saving before any result writes no file.
		assertEquals(0, saved(activity).length);

		result(activity);
		activity.findViewById(R.id.gal).performClick();
		File[] files = saved(activity);
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("s_\\d+\\.jpg"));
		byte[] jpeg = java.nio.file.Files.readAllBytes(files[0].toPath());
		assertNotNull(android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		// The first broadcast must be the media scan of the very file written, so the gallery can
		// list it.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(files[0]), scan.getData());
		assertEquals(activity.getString(R.string.saved),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void saveWithoutStoragePermissionAsksAndWritesNothing() {
		// Only the camera is granted, so saving asks for storage with code 109 and writes nothing.
		MainActivity activity = AppHost.scanning(2, Manifest.permission.CAMERA);
		result(activity);
		activity.findViewById(R.id.gal).performClick();
		assertEquals(109, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(0, saved(activity).length);
	}

	@Test
	public void shareAndInstagramSendTheJpegWithTheCaption() {
		MainActivity activity = AppHost.scanning();
		result(activity);
		activity.findViewById(R.id.share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share sends the file that sharing wrote into the same Pictures folder. The caption
		// is title, description and app link joined by single spaces.
		assertEquals(Uri.fromFile(saved(activity)[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(activity.getString(R.string.post_title) + " " + activity.getString(R.string.post_desc)
				+ " " + activity.getString(R.string.applink), share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.in).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent instagram = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, instagram.getAction());
		assertNotNull(instagram.getParcelableExtra(Intent.EXTRA_STREAM));
		// Instagram's caption leaves out the title, and its SEND intent comes wrapped in a
		// chooser.
		assertEquals(activity.getString(R.string.post_desc) + " " + activity.getString(R.string.applink),
				instagram.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void vkResultShareShowsTheResultImage() {
		MainActivity activity = AppHost.scanning();
		result(activity);
		activity.findViewById(R.id.vk).performClick();
		AppHost.idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.post_desc)));
		Bitmap image = ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap();
		// sameAs compares size, config and pixels, so the dialog must show the scan's result
		// bitmap and not some other image.
		assertTrue(image.sameAs((Bitmap) ReflectionHelpers.getField(activity, "bitmap")));
	}

	@Test
	public void repeatButtonBack2AndBackKeyReturnToTheMenuAndRearmScanning() {
		MainActivity activity = AppHost.scanning();
		String[] tips = activity.getResources().getStringArray(R.array.tips);
		for (int way = 0; way < 3; way++) {
			result(activity);
			((TextView) activity.findViewById(R.id.tip)).setText("");
			if (way == 0) {
				activity.findViewById(R.id.repeat).performClick();
			} else if (way == 1) {
				activity.findViewById(R.id.back2).performClick();
			} else {
				activity.onBackPressed();
			}
			assertFalse(AppHost.shown(activity, R.id.mask));
			assertTrue(AppHost.shown(activity, R.id.menu));
			assertEquals(0.5f, photoAlpha(activity), 0f);
			assertTrue(Arrays.asList(tips).contains(((TextView) activity.findViewById(R.id.tip)).getText().toString()));
			// 600 ms lets the preview restart, as in AppHost.scanning, so the next face frame
			// lights the button again.
			AppHost.idle(600);
			preview(activity, true);
			assertEquals(1f, photoAlpha(activity), 0f);
		}
		// Each of the three rounds counted one scan.
		assertEquals("3", scanCount());
	}

	@Test
	public void detecFaceBitmapMarksTheEyesOnAFreshScreen() {
		MainActivity activity = AppHost.start().get();
		// RGB_565 is the only config the shadow detector accepts.
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLACK);
		Paint skin = new Paint();
		skin.setColor(Color.rgb(200, 150, 120));
		// Against the black corner, the skin colour differs by 200 + 150 + 120 = 470 > 96, so the
		// face box is about columns 70–129 and rows 50–149. That puts the midpoint near (99.5,
		// 99.5) and the eye distance at 60 / 3 = 20.
		canvas.drawOval(70, 50, 130, 150, skin);
		activity.detecFaceBitmap(picture);
		Bitmap marked = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cutface_anal)).getDrawable()).getBitmap();
		// Columns 90 and 110 lie about half the eye distance either side of 99.5, while column 30
		// lies outside the face and stays black.
		assertEquals(Color.WHITE, marked.getPixel(90, 100));
		assertEquals(Color.WHITE, marked.getPixel(110, 100));
		assertEquals(Color.BLACK, marked.getPixel(30, 100));
	}
}
