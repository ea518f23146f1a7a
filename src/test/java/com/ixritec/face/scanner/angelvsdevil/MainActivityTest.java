/*
 * Covers MainActivity outside the scan itself. It checks the camera permission screen, the loading
 * screen giving way to the menu, the sizes set when scanning starts, the share and store links,
 * the back and menu keys, the tilt hint driven by the accelerometer, and what pause and resume
 * release and restart. Most tests start through AppHost and move time with AppHost.idle. The pause
 * test reads and writes the private fields mCam and screenshot by reflection, so renaming those
 * fields breaks it.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String[] CAMERA = {Manifest.permission.CAMERA};

	/**
	 * Both permissions are granted and 5 s pass, so the menu is showing when this returns.
	 */
	private MainActivity menu() {
		MainActivity activity = AppHost.start().get();
		AppHost.idle(5000);
		return activity;
	}

	@Test
	public void cameraPermissionScreenAsksAndGrantRecreatesIntoTheFullScreen() {
		// With no permission granted, the launch itself asks for CAMERA alone with request code
		// 108.
		ActivityController<MainActivity> controller = AppHost.start(2);
		MainActivity activity = controller.get();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(108, asked.requestCode);
		assertTrue(Arrays.equals(CAMERA, asked.requestedPermissions));

		activity.findViewById(R.id.allow_but).performClick();
		// assertNotSame shows that the allow button made a new request rather than leaving the
		// first one in place.
		assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
		assertEquals(108, shadowOf(activity).getLastRequestedPermission().requestCode);

		// A denial leaves the permission screen in place.
		activity.onRequestPermissionsResult(108, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
		assertNotNull(controller.get().findViewById(R.id.allow_but));

		// The shadow grant comes first so that the granted result arrives with CAMERA really held.
		// idle(0) runs tasks that are already due without moving the clock, and controller.get()
		// is then checked for the menu instead of allow_but.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		activity.onRequestPermissionsResult(108, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
		AppHost.idle(0);
		assertNull(controller.get().findViewById(R.id.allow_but));
		assertNotNull(controller.get().findViewById(R.id.menu));
	}

	@Test
	public void loadingGivesWayToTheMenuWithATipAfterFiveSeconds() {
		MainActivity activity = AppHost.start().get();
		assertTrue(AppHost.shown(activity, R.id.loading));
		assertFalse(AppHost.shown(activity, R.id.menu_inner));
		AppHost.idle(5000);
		assertFalse(AppHost.shown(activity, R.id.loading));
		assertTrue(AppHost.shown(activity, R.id.menu_inner));
		String tip = ((TextView) activity.findViewById(R.id.tip)).getText().toString();
		// The tip must be one of the entries in R.array.tips, whichever one was picked.
		assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));
	}

	@Test
	public void startScanHidesTheMenuShowsTheCameraAndSizesTheResult() {
		MainActivity activity = AppHost.scanning();
		assertFalse(AppHost.shown(activity, R.id.menu));
		assertTrue(AppHost.shown(activity, R.id.iv));
		// Two truncations stack. For a menu 320 px wide: 320 / 1.1 = 290.9 gives 290 for mask2.
		// 290 / 1.1 = 263.6 gives 263. The top margin is then 263 × 0.27 = 71.01, so 71, and the
		// bottom margin is 263 × 0.18 = 47.34, so 47.
		int size = (int) (activity.findViewById(R.id.menu).getWidth() / 1.1f);
		assertEquals(size, activity.findViewById(R.id.mask2).getLayoutParams().width);
		ViewGroup.MarginLayoutParams cutface = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.cutface).getLayoutParams();
		assertEquals((int) ((int) (size / 1.1f) * 0.27), cutface.topMargin);
		assertEquals((int) ((int) (size / 1.1f) * 0.18), cutface.bottomMargin);
	}

	@Test
	public void vkMenuShareSignsInAndShowsTheShareDialogWithTheAppText() {
		MainActivity activity = menu();
		// Under the VKSdk in the stubs folder, sign-in completes at once, so 300 ms is enough for
		// the share dialog to be added under the tag VK_SHARE_DIALOG.
		activity.findViewById(R.id.vk_menu).performClick();
		AppHost.idle(300);
		DialogFragment share = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("VK_SHARE_DIALOG");
		assertTrue(share.getDialog().isShowing());
		// The dialog under stubs joins the text, link title and link with line breaks, so the
		// package name may come from the link rather than the text.
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.startsWith(activity.getString(R.string.post_text_vk)));
		assertTrue(message.contains(activity.getPackageName()));
	}

	/** Taps the control and returns the address of the ACTION_VIEW that it started. */
	private static String viewed(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity takes intents in order and removes each one, so every call to
		// viewed sees only the intent its own tap started.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void facebookAndTwitterFallBackToTheirWebSharers() {
		MainActivity activity = menu();
		// The Play Store link is appended without encoding, so the expected string carries its own
		// "?" and "=".
		assertEquals("https://www.facebook.com/sharer/sharer.php?u="
				+ "https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
				viewed(activity, R.id.fb_menu));
		assertEquals("https://twitter.com/intent/tweet?text=" + activity.getString(R.string.twitter_desc),
				viewed(activity, R.id.tw_menu));
	}

	@Test
	public void moreTestsSearchesTheStoreForThePublisher() {
		// The publisher name in the store search must match exactly.
		assertEquals("market://search?q=pub:ExampleDev", viewed(menu(), R.id.menu_more));
	}

	@Test
	public void backButtonAndBackKeyReturnToTheMenuAndMenuKeyIsSwallowed() {
		MainActivity activity = AppHost.scanning();
		activity.findViewById(R.id.back).performClick();
		assertTrue(AppHost.shown(activity, R.id.menu));
		assertTrue(AppHost.shown(activity, R.id.menu_inner));

		// Scanning starts again with no idle, and the back key still returns to the menu without
		// finishing the activity.
		activity.findViewById(R.id.menu_start).performClick();
		activity.onBackPressed();
		assertTrue(AppHost.shown(activity, R.id.menu));
		assertFalse(activity.isFinishing());

		// A true result means the menu key is consumed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void tiltHintShowsPastFiveMetresPerSecondSquaredOnlyWhileScanning() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before the activity starts, so the activity can find it when it
		// registers.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity activity = AppHost.scanning();

		// Only the magnitude of x decides. With 6, |6| > 5 shows reset. With -4, |−4| < 5 hides
		// it. With -6 it shows again. After back, 6 leaves it hidden because scanning has stopped.
		tilt(sensors, accelerometer, 6f);
		assertTrue(AppHost.shown(activity, R.id.reset));
		tilt(sensors, accelerometer, -4f);
		assertFalse(AppHost.shown(activity, R.id.reset));
		tilt(sensors, accelerometer, -6f);
		assertTrue(AppHost.shown(activity, R.id.reset));

		activity.findViewById(R.id.back).performClick();
		tilt(sensors, accelerometer, 6f);
		assertFalse(AppHost.shown(activity, R.id.reset));
	}

	private static void tilt(SensorManager sensors, Sensor accelerometer, float x) {
		// The y and z values stay fixed at 7 and 5 in every event, so only x changes between
		// calls.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{x, 7f, 5f}).build());
	}

	@Test
	public void pauseReleasesTheCameraSensorAndFrameTimerAndResumeRestartsThem() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<MainActivity> controller = AppHost.start();
		MainActivity activity = controller.get();
		// A camera is already open right after launch, and it is id 1, the front one in AppHost's
		// setup.
		Camera open = ReflectionHelpers.getField(activity, "mCam");
		assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());

		controller.pause();
		assertTrue(shadowOf(open).isReleased());
		assertNull(ReflectionHelpers.getField(activity, "mCam"));
		assertFalse(shadowOf(sensors).hasListener(activity));
		// screenshot is cleared by hand. If it is still false after 300 ms, no frame timer ran
		// while the activity was paused.
		ReflectionHelpers.setField(activity, "screenshot", false);
		AppHost.idle(300);
		assertFalse((Boolean) ReflectionHelpers.getField(activity, "screenshot"));

		controller.resume();
		Camera reopened = ReflectionHelpers.getField(activity, "mCam");
		assertFalse(shadowOf(reopened).isReleased());
		assertTrue(shadowOf(sensors).hasListener(activity));
		// After resume, 100 ms is enough for the restarted timer to set screenshot again.
		AppHost.idle(100);
		assertTrue((Boolean) ReflectionHelpers.getField(activity, "screenshot"));
	}
}
