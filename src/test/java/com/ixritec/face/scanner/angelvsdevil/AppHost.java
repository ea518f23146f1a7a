/*
 * Drives MainActivity under Robolectric into known states for the tests. start prepares the host
 * before launch: it registers cameras, makes every media source playable, grants the given
 * permissions, then builds the launcher activity and runs it through setup. idle moves the main
 * looper's clock forward, so any timer the activity posted runs only when a test calls it.
 * scanning uses start and idle to get past the loading screen and tap menu_start. shown reads a
 * view's visibility. The cameras and media provider must be registered before setup, because the
 * activity is created and resumed inside it.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: cameras, media, permissions and time, then the manifest's launcher activity.
 */
final class AppHost {

	private static final String[] ALLOWED = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	static ActivityController<MainActivity> start(int cameras, String... granted) {
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Id 0 is back-facing and every later id front-facing, so the default of two cameras
			// gives one of each and a single camera is only a back one.
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every data source reports a 300 ms duration and no preparation delay; without a
				// provider, ShadowMediaPlayer throws on a data source it has no media info for.
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// Only the listed permissions are granted, so start(2) with none shows the activity as a
		// user who has allowed nothing.
		shadowOf(app).grantPermissions(granted);
		// The intent comes from the manifest's launcher entry, so the activity starts as it would
		// from the home screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	static ActivityController<MainActivity> start() {
		// The default grants both camera and storage, so save tests can write files.
		return start(2, ALLOWED);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts, waits for the menu and starts the scan; the watchdog then starts the preview. */
	static MainActivity scanning(int cameras, String... granted) {
		MainActivity activity = start(cameras, granted).get();
		// The 5000 ms covers the loading screen, which MainActivityTest shows giving way to the
		// menu at that point.
		idle(5000);
		activity.findViewById(R.id.menu_start).performClick();
		idle(600);
		return activity;
	}

	static MainActivity scanning() {
		return scanning(2, ALLOWED);
	}

	static boolean shown(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
