/*
 * Runs a face-scan game on the live camera preview. A 100 ms timer raises the screenshot flag,
 * onPreviewFrame turns the next frame into cam_bmp, and while needScan is true setFace stores the
 * face midpoint and size. Tapping the photo button crops that face from cam_bmp, builds two
 * mirrored versions side by side and plays a timed scan animation. After WAITING, shotUpdater
 * snapshots the result view into bitmap for the save and share buttons. A 500 ms watchdog compares
 * a per-frame counter to restart a stalled preview, and every lifecycle method checks inited
 * first.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener {

	/**
	 * Code 108 is the camera request from onCreate, and recreating the activity reruns onCreate,
	 * which now takes the granted branch. Code 109 is the storage request from
	 * checkWritePermission; a grant changes nothing here, so the user has to tap the save or share
	 * button again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 108: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recreate();
				}
				break;
			}
			case 109: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				}
				break;
			}
		}
	}

	/**
	 * Without camera permission only the activity_must layout is shown and inited stays false, so
	 * none of the views, timers, players or trackers below exist; every lifecycle method tests
	 * inited before touching them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) ==  PackageManager.PERMISSION_DENIED) {
			// The first request is made at once; allow_but makes the same request again each time
			// it is tapped.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					108);
			setContentView(R.layout.activity_must);
			findViewById(R.id.allow_but).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityCompat.requestPermissions(MainActivity.this,
							new String[]{Manifest.permission.CAMERA},
							108);
				}
			});
		} else {
			inited = true;
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.activity_main);
			setTip();

			// These come from resources and must be set before loadNews, whose background thread
			// reads LIST_URL and MY_LANG.
			TAG = getResources().getString(R.string.log_tag);
			VK_ID = getResources().getString(R.string.vk_id);
			FOLDER = getResources().getString(R.string.folder);
			MY_LANG = Locale.getDefault().getLanguage();
			LIST_URL = getResources().getString(R.string.web);
			loadNews();
			// The watchdog first runs after 100 ms and then reposts itself every 500 ms; onResume
			// removes and reposts it so only one loop runs.
			watchdogHdl.postDelayed(watchdogRun, 100);

			senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			senAccelerometer = senSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// The accelerometer drives onSensorChanged, which shows the reset hint while the phone
			// is tilted during a scan.
			senSensorManager.registerListener(this, senAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);

			VKUIHelper.onCreate(this);
			VKSdk.initialize(sdkListener, VK_ID);
			// vk_link is the store page of this package; it is the link in VK posts and the URL
			// shared to Facebook.
			vk_link = "https://play.google.com/store/apps/details?id="
					+ getPackageName();

			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getString(R.string.banner_inter));
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			String[] testers = getResources().getStringArray(R.array.testersId);
			// Each listed tester device gets test ads; the same list is added to the banner
			// request below.
			for(int i = 0; i< testers.length; i++){
				adRequestBuilder.addTestDevice(testers[i]);
			}
			final AdRequest adRequest = adRequestBuilder.build();
			// Closing the interstitial loads the next one, so a later show() has an ad ready; a
			// loaded ad also hides the loading overlay.
			interstitial.setAdListener(new AdListener() {
				public void onAdClosed() {
					interstitial.loadAd(adRequest);
				}

				@Override
				public void onAdLoaded() {
					hideLoad();
				}
			});
			interstitial.loadAd(adRequest);

			AdView adView = (AdView) findViewById(R.id.adVi);
			AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
			for(int i = 0; i< testers.length; i++){
				adRequestBannerBuilder.addTestDevice(testers[i]);
			}
			final AdRequest adRequestBanner = adRequestBannerBuilder.build();
			adView.loadAd(adRequestBanner);

			Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/MYRIADPROCOND.OTF");
			((TextView) findViewById(R.id.menu_start_button)).setTypeface(tf);
			((TextView) findViewById(R.id.menu_more_button)).setTypeface(tf);

			((TextView) findViewById(R.id.loading_text)).setTypeface(tf);
			((TextView) findViewById(R.id.topbar_text)).setTypeface(tf);
			((TextView) findViewById(R.id.start_anal_text)).setTypeface(tf);
			((TextView) findViewById(R.id.stop_anal_text)).setTypeface(tf);
			((TextView) findViewById(R.id.tresult1)).setTypeface(tf);
			((TextView) findViewById(R.id.tresult)).setTypeface(tf);
			((TextView) findViewById(R.id.tip)).setTypeface(tf);

			((TextView) findViewById(R.id.portrait_text)).setTypeface(tf);

			// The loading overlay is hidden after AD_WAITING (5 s) even if the interstitial never
			// loads; if the ad already hid it, hideLoad just repeats the same visibility change.
			new Handler().postDelayed(new Runnable(){
				public void run() {
					hideLoad();
				}
			}, AD_WAITING);

			newTracker = ((GoogleAnalyticsApp) getApplication()).getTracker(
					GoogleAnalyticsApp.TrackerName.APP_TRACKER);
			newTracker.send(new HitBuilders.AppViewBuilder().build());

			// Starts the 100 ms loop that raises screenshot, which limits face detection in
			// onPreviewFrame to about ten frames a second however fast the camera delivers frames.
			findHdl.post(findUpdater);

			end = MediaPlayer.create(this, R.raw.ok);
			camera_click = MediaPlayer.create(MainActivity.this, R.raw.camera_click);

			// The second setRepeatCount replaces INFINITE, so the fade from half to full opacity
			// plays three times of 1 s each (once plus two repeats).
			AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 1.0f);
			alphaAnim.setRepeatCount(Animation.INFINITE);
			alphaAnim.setRepeatCount(2);
			alphaAnim.setDuration(1000);
			findViewById(R.id.analyzing).startAnimation(alphaAnim);

			// An empty listener makes the loading overlay clickable, so taps on it are consumed
			// instead of reaching the menu beneath.
			findViewById(R.id.loading).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

				}
			});

			findViewById(R.id.photo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Clicks and crops only when a scan is running, a face was found in the last
					// processed frame, and the button shows full alpha.
					boolean shot = needScan && count > 0 && findViewById(R.id.photo).getAlpha() == 1f;
					// The preview is stopped so the captured frame stays on screen. It restarts
					// only when needScan is true again (repeat or the start button) and the
					// watchdog then sees no new frames. checkPhoto is cleared here and set back
					// later in the same shot.
					if (checkPhoto && shot) {
						mCam.stopPreview();

						if (camera_click.isPlaying()) camera_click.pause();
						camera_click.seekTo(0);
						camera_click.start();
						checkPhoto = false;
					}

					if (shot) {
						needScan = false;

						// The crop square is aspect × distance on a side, with distance = 1.5 ×
						// eye distance from setFace. It is centred on the midpoint horizontally
						// but sits 1.2 × distance above it and 1.8 below. Example: eye distance 60
						// gives distance 90 and a 270 px square; midpoint (200, 300) gives left
						// 65, top 192.
						float aspect = 3f;

						int size = (int) (cam_bmp.getWidth()/KS);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
						lp.topMargin = (int) (fpy[0] - distance * 0.8 * aspect / 2);
						lp.leftMargin = (int) (fpx[0] - distance * aspect / 2);
						lp.height = (int) (distance * aspect);
						lp.width = (int) (distance * aspect);

						// Negative margins move to 0 without shrinking the size, so near the top
						// or left edge the crop shifts inward. Only the bottom and right checks
						// cut the size, so the crop may stop being square.
						if (lp.topMargin < 0)
						{
							lp.topMargin = 0;
						}
						if (lp.leftMargin < 0)
						{
							lp.leftMargin = 0;
						}
						if (lp.topMargin + lp.height > cam_bmp.getHeight()) {
							lp.height = cam_bmp.getHeight() - lp.topMargin;
						}
						if (lp.leftMargin + lp.width > cam_bmp.getWidth()) {
							lp.width = cam_bmp.getWidth() - lp.leftMargin;
						}

						float scaleX = (float) size / lp.width;
						float scaleY = (float) size / lp.height;

						// The clamps keep the region inside cam_bmp, which createBitmap requires;
						// cam_bmp is the last processed frame, already scaled to the preview
						// view's size.
						Bitmap cutface = Bitmap.createBitmap(cam_bmp, lp.leftMargin,
								lp.topMargin, lp.width, lp.height);

						start_scan = (ImageView) findViewById(R.id.cutface_anal);
						start_scan.setImageBitmap(cutface);

						// These are the view's size from its last layout, read before the new
						// image is laid out; they size the scan frame and the bar and set how far
						// the bar travels.
						int ssh = start_scan.getHeight();
						int ssw = start_scan.getWidth();

						findViewById(R.id.anal_text).clearAnimation();

						findViewById(R.id.linear_anal).requestLayout();
						findViewById(R.id.linear_anal).getLayoutParams().height = ssh;
						findViewById(R.id.linear_anal).getLayoutParams().width = ssw;
						findViewById(R.id.anal_text).requestLayout();
						findViewById(R.id.anal_text).getLayoutParams().width = ssw;

						// Zooms the crop 2.3 times around its horizontal centre and a point a
						// quarter of the way down, over 1 s; fillAfter holds the zoom until
						// scaleAnim2 reverses it.
						ScaleAnimation scaleAnim = new ScaleAnimation(1f, 2.3f, 1f, 2.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.25f);
						scaleAnim.setInterpolator(new LinearInterpolator());
						scaleAnim.setDuration(1000);
						scaleAnim.setFillAfter(true);
						start_scan.startAnimation(scaleAnim);

						ScaleAnimation scaleAnim2 = new ScaleAnimation(2.3f, 1f, 2.3f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.25f);
						scaleAnim2.setInterpolator(new LinearInterpolator());
						scaleAnim2.setDuration(1000);
						scaleAnim2.setFillAfter(true);

						// The bar slides down to 30 px short of the view's height and back, 750 ms
						// each way, until its animation is cleared.
						TranslateAnimation translateAnim = new TranslateAnimation( 0, 0, 0, ssh-30);
						translateAnim.setDuration(750);
						translateAnim.setFillAfter(true);
						translateAnim.setRepeatCount(Animation.INFINITE);
						translateAnim.setRepeatMode(Animation.REVERSE);

						TranslateAnimation translateAnim2 = new TranslateAnimation( 0, 0, 0, ssh-30);
						translateAnim2.setDuration(750);
						translateAnim2.setFillAfter(true);
						translateAnim2.setRepeatCount(Animation.INFINITE);
						translateAnim2.setRepeatMode(Animation.REVERSE);

						// Timeline from the tap: 0–1 s zoom in, 1–2.5 s the bar sweeps, at 2.5 s
						// zoom out and stop the bar, from 3.5 s the bar sweeps again, and at
						// WAITING (5 s) shotUpdater hides this overlay and shows the result.
						new Handler().postDelayed(new Runnable(){
							public void run() {
								findViewById(R.id.anal_text).startAnimation(translateAnim);
							}
						}, 1000);

						new Handler().postDelayed(new Runnable(){
							public void run() {
								start_scan.startAnimation(scaleAnim2);
								findViewById(R.id.anal_text).clearAnimation();
							}
						}, 2500);

						new Handler().postDelayed(new Runnable(){
							public void run() {
								findViewById(R.id.anal_text).startAnimation(translateAnim2);
							}
						}, 3500);

						findViewById(R.id.anal).setVisibility(View.VISIBLE);

						checkPhoto = true;

						// First composite: the whole crop is drawn, then its left half mirrored
						// over the right half, giving a face made only from its left side. With an
						// odd width, say 271, the halves are 135 px and the last column keeps the
						// original pixels.
						Bitmap overlaybitmap = Bitmap.createBitmap(
								cutface.getWidth(),
								cutface.getHeight(),
								cutface.getConfig());

						Canvas canvas = new Canvas(overlaybitmap);
						Matrix matrix = new Matrix();
						matrix.preScale(-1, 1);
						Bitmap dst = Bitmap.createBitmap(cutface, 0, 0, cutface.getWidth()/2, cutface.getHeight(), matrix, false);
						canvas.drawBitmap(cutface, 0, 0, new Paint());
						canvas.drawBitmap(dst, cutface.getWidth()/2, 0, new Paint());

						// Second composite: the right half is mirrored and drawn over the left
						// half, giving a face made only from its right side.
						Bitmap overlaybitmap2 = Bitmap.createBitmap(
								cutface.getWidth(),
								cutface.getHeight(),
								cutface.getConfig());

						Canvas canvas2 = new Canvas(overlaybitmap2);
						Matrix matrix2 = new Matrix();
						matrix2.preScale(-1, 1);
						Bitmap dst2 = Bitmap.createBitmap(cutface, cutface.getWidth()/2, 0, cutface.getWidth()/2, cutface.getHeight(), matrix2, false);
						canvas2.drawBitmap(cutface, 0, 0, new Paint());
						canvas2.drawBitmap(dst2, 0, 0, new Paint());

						// Both composites go side by side into one bitmap twice the crop's width,
						// left-side face first.
						Bitmap overlaybitmap3 = Bitmap.createBitmap(
								cutface.getWidth()*2,
								cutface.getHeight(),
								cutface.getConfig());
						Canvas canvas3 = new Canvas(overlaybitmap3);
						canvas3.drawBitmap(overlaybitmap, 0,0, new Paint());
						canvas3.drawBitmap(overlaybitmap2, cutface.getWidth(), 0, new Paint());

						ImageView iv = (ImageView)findViewById(R.id.cutface);
						iv.setImageBitmap(overlaybitmap3);

						// mask is the result ScrollView; onBackPressed uses its visibility to tell
						// when the result screen is showing.
						findViewById(R.id.mask).setVisibility(View.VISIBLE);
						findViewById(R.id.iv).setVisibility(View.INVISIBLE);

						// shotUpdater runs once after WAITING; onDestroy removes it if the
						// activity ends first.
						shotHdl.postDelayed(shotUpdater, WAITING);
					}
				}
			});

			// Starting turns on detection and the watchdog, and makeScreen sizes the result views
			// from the menu's laid-out width. The interstitial is shown 500 ms later, only on the
			// first start in this activity instance and only if it has loaded.
			findViewById(R.id.menu_start).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					needScan = true;
					findViewById(R.id.menu).setVisibility(View.INVISIBLE);
					findViewById(R.id.menu_inner).setVisibility(View.INVISIBLE);
					findViewById(R.id.iv).setVisibility(View.VISIBLE);
					screen = 0;
					state = 1;
					makeScreen();

					if (startAD)
					{
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (interstitial != null && interstitial.isLoaded()) {
									interstitial.show();
								}
							}
						}, 500);
						startAD = false;
					}
					newTracker.send(new HitBuilders.EventBuilder()
							.setCategory("Click button")
							.setAction("Start game")
							.setLabel(windowLink)
							.build());
				}
			});

			// With one camera the switch button is hidden and currentCameraId stays 0. Otherwise
			// the id is set to 1 before onResume, which opens currentCameraId, so camera 1 is used
			// first.
			ImageView useOtherCamera = (ImageView)findViewById(R.id.useOtherCamera);
			if (Camera.getNumberOfCameras() == 1) {
				Log.d(TAG, "Just one camera :((");
				useOtherCamera.setVisibility(View.INVISIBLE);
			} else {
				currentCameraId = 1;
				useOtherCamera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("Change camera")
								.setLabel(windowLink)
								.build());
						// The old camera is released before another is opened. If opening throws,
						// mCam stays null and surfaceCreated only keeps the holder, so there is no
						// preview until a later open succeeds.
						if(mCam != null) {
							mCam.setPreviewCallback(null);
							mCam.stopPreview();
							mCam.release();
							mCam = null;
						}
						if (currentCameraId == 0) {
							currentCameraId = 1;
						} else {
							currentCameraId = 0;
						}
						try {
							mCam = Camera.open(currentCameraId);
						} catch (Exception e) {}
						surfaceCreated(mCamSH);
					}
				});
			}

			mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
			mCamSH = mCamSV.getHolder();
			// surfaceCreated, called back once the surface exists, binds the opened camera to it;
			// the watchdog and the camera switch also call it directly.
			mCamSH.addCallback(this);
			mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			// Preview frames are decoded as RGB_565, the bitmap format that
			// android.media.FaceDetector's findFaces accepts.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			/// Share buttons
			ImageView vk = (ImageView) findViewById(R.id.vk);
			// vk_bitmap, vk_text and vk_title are fields, not arguments, because after
			// authorization sdkListener calls postVKWall again through vkRunnable and needs the
			// same post. bitmap is the result snapshot; when it is null the post goes out without
			// an image.
			vk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (checkWritePermission()) {
						vk_bitmap = bitmap;
						vk_text = getString(R.string.post_desc);
						vk_title = getString(R.string.post_title);
						postVKWall();
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("VK share")
								.setLabel(windowLink)
								.build());
					}
				}
			});

			findViewById(R.id.share).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Needs storage permission and a result snapshot. The JPEG (quality 80) goes
					// to Pictures/FOLDER/s_<millis>.jpg and is handed to whatever app takes an
					// image send; a write error is only printed and nothing is shared.
					if (checkWritePermission() && bitmap != null) {
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("Share")
								.setLabel(windowLink)
								.build());
						File wallpaperDirectory = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
										"/" + FOLDER + "/");
						// have the object build the directory structure, if needed.
						wallpaperDirectory.mkdirs();

						String mPath = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

						imageFile = new File(wallpaperDirectory, mPath);

						try {
							OutputStream fout = new FileOutputStream(imageFile);
							bitmap.compress(Bitmap.CompressFormat.JPEG,
									80, fout);
							fout.flush();
							fout.close();

							String msgBody =  getString(R.string.post_title) + " " +
									getString(R.string.post_desc)+ " " +
									getString(R.string.applink);
							createShareIntent(Uri.fromFile(imageFile), msgBody);
						} catch (FileNotFoundException fnf) {
							fnf.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			});

			// The menu VK post uses the launcher icon and app name rather than a scan result, so
			// it works before any scan.
			findViewById(R.id.vk_menu).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (checkWritePermission()) {
						vk_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						vk_text = getString(R.string.post_text_vk);
						vk_title = getString(R.string.app_name);
						postVKWall();
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("VK menu share")
								.setLabel(windowLink)
								.build());
					}
				}
			});

			// Looks among apps that accept plain-text sends for the Facebook app package. If it is
			// found, the link goes straight to it; otherwise a browser opens the web sharer with
			// vk_link appended.
			findViewById(R.id.fb_menu).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (checkWritePermission()) {
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("FB menu share")
								.setLabel(windowLink)
								.build());
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, vk_link);

						boolean facebookExist = false;
						List<ResolveInfo> matches = getPackageManager()
								.queryIntentActivities(share, 0);
						for (ResolveInfo info : matches) {
							if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
								share.setPackage(info.activityInfo.packageName);
								facebookExist = true;
								break;
							}
						}
						if (!facebookExist) {
							String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + vk_link;
							share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
							startActivity(share);
						} else {
							startActivity(share);
						}
					}
				}
			});

			findViewById(R.id.in).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The same save as the share button, but the caption leaves out the title and
					// the file goes to createInstagramIntent.
					if (checkWritePermission() && bitmap != null) {
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("INSTA share")
								.setLabel(windowLink)
								.build());
						File wallpaperDirectory = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
										"/" + FOLDER + "/");
						// have the object build the directory structure, if needed.
						wallpaperDirectory.mkdirs();

						String mPath = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

						imageFile = new File(wallpaperDirectory, mPath);

						try {
							OutputStream fout = new FileOutputStream(imageFile);
							bitmap.compress(Bitmap.CompressFormat.JPEG,
									80, fout);
							fout.flush();
							fout.close();

							String msgBody =  getString(R.string.post_desc)
									+ " " + getString(R.string.applink);
							createInstagramIntent(Uri.fromFile(imageFile), msgBody);
						} catch (FileNotFoundException fnf) {
							fnf.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			});

			findViewById(R.id.tw_menu).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Shares only text; createTwitterIntentText falls back to the web tweet page.
					if (checkWritePermission()) {
						newTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Click button")
								.setAction("TW menu share")
								.setLabel(windowLink)
								.build());
						createTwitterIntentText(getString(R.string.twitter_desc));
					}
				}
			});

			findViewById(R.id.gal).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The same save again; the file is then announced to the media scanner and a
					// confirmation is shown.
					if (checkWritePermission() && bitmap != null) {
						newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button")
								.setAction("Save to gallery").setLabel(windowLink).build());
						File wallpaperDirectory = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
										"/" + FOLDER + "/");
						wallpaperDirectory.mkdirs();

						String mPath = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

						imageFile = new File(wallpaperDirectory, mPath);

						try {
							OutputStream fout = new FileOutputStream(imageFile);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
							fout.flush();
							fout.close();

							String msgBody = getString(R.string.post_desc);
							createGalleryIntent(Uri.fromFile(imageFile), msgBody);
						} catch (FileNotFoundException fnf) {
							fnf.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			});

			// An empty listener makes the scan overlay consume taps, so they don't reach the
			// buttons under it during the animation.
			findViewById(R.id.anal).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

				}
			});

			findViewById(R.id.repeat).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					repeat();
				}
			});

			// Back from the camera screen shows the menu and stops detection. The preview keeps
			// running, and the watchdog stays idle because needScan is false.
			findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					findViewById(R.id.menu).setVisibility(View.VISIBLE);
					findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

					new Handler().postDelayed(new Runnable(){
						public void run() {
							if (interstitial != null && interstitial.isLoaded()) {
								interstitial.show();
							}
						}
					}, 500);

					needScan = false;
				}
			});

			findViewById(R.id.back2).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					repeat();
				}
			});

			findViewById(R.id.menu_more).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					moreTests();
					newTracker.send(new HitBuilders.EventBuilder()
							.setCategory("Click button")
							.setAction("More tests")
							.setLabel(windowLink)
							.build());
				}
			});
		}
	}

	/**
	 * Set from resources in onCreate; they are empty until then.
	 */
	private String TAG = "";
	private String VK_ID = "";
	private String FOLDER = "";
	private String LIST_URL = "";
	private String MY_LANG = "";
	private MediaPlayer end;

	private final int BANNER_SIZE = 115;
	/**
	 * Delays in milliseconds: the result reveal after a shot, the loading-overlay fallback, and
	 * the news dialog after a scan.
	 */
	private final int WAITING = 5000;
	private final int AD_WAITING = 5000;
	private final int DIALOG_WAITING = 2000;

	/**
	 * Latest processed preview frame, rotated and scaled to the preview view's size; setFace and
	 * the photo button read it.
	 */
	private Bitmap cam_bmp;
	private File imageFile;
	/**
	 * Snapshot of the result view made by shotUpdater; the save and share buttons require it to be
	 * non-null.
	 */
	private Bitmap bitmap = null;
	private Bitmap bbitmap = null;
	private Bitmap vk_bitmap;

	private Camera mCam;
	private SurfaceView mCamSV;
	private SurfaceHolder mCamSH;
	private SensorManager senSensorManager;
	private Sensor senAccelerometer;

	/**
	 * watchdog counts every preview frame; old_watchdog holds its value at the previous watchdog
	 * tick taken while scanning.
	 */
	private long watchdog = 0;
	private long old_watchdog = 0;
	private boolean camInited = false;
	private String vk_text = "";
	private String vk_title = "";
	private String vk_link = "";

	/**
	 * Face midpoint in cam_bmp pixels, one entry because MAX_FACES is 1; it is meaningful only
	 * while count > 0.
	 */
	private int[] fpx = null;
	private int[] fpy = null;
	private int[] fpx_eye = null;
	private int[] fpy_eye = null;

	/**
	 * 1.5 × the detected eye distance; the photo button's crop side is three times this.
	 */
	private float distance = 0;
	private float eyesdist = 0;
	/**
	 * Faces found in the last processed frame, 0 or 1; the photo button needs it above 0.
	 */
	private int count = 0;
	/**
	 * Enables face detection, the tilt hint and watchdog restarts; it is false on the menu after
	 * back and while a shot is shown.
	 */
	private boolean needScan = false;
	/**
	 * Divisor for the result area: size = menu width / 1.1.
	 */
	private final float KS = 1.1f;
	private final int MAX_FACES = 1;
	private int state = 0;
	private int screen = 0;

	private boolean needStart = false;
	private boolean startFlg = true;
	/**
	 * Raised by findUpdater every 100 ms and cleared by onPreviewFrame when it takes a frame.
	 */
	private boolean screenshot = false;
	private boolean checkPhoto = true;

	private RelativeLayout.LayoutParams lp = null;
	ImageView start_scan;
	private float ox = 0, oy = 0;

	private int DELTA = 20;

	BitmapFactory.Options options = new BitmapFactory.Options();

	private int currentCameraId = 0;
	private String result_str = "";
	private ArrayList<Integer> rImages;
	private String[] results;

	private SharedPreferences sPref;
	private String windowLink = "";
	private String windowText = "";
	private String imageLink = "";
	private String windowButtonYes = "";
	private String windowButtonNo = "";
	AlertDialog windowDialog;
	/**
	 * Dialogs shown in this run; shotUpdater stops queuing them at 2.
	 */
	private int news_counter = 0;

	private MediaPlayer camera_click;

	public Tracker newTracker;

	public InterstitialAd interstitial;
	/**
	 * True until the first start shows an interstitial.
	 */
	private boolean startAD = true;
	private int w;
	private int h;

	boolean previewing = false;
	/**
	 * True only when onCreate found camera permission and built the main screen.
	 */
	boolean inited = false;
	private Handler watchdogHdl=new Handler();
	private Runnable watchdogRun=new Runnable() {
		public void run() {
			// If a scan is on and no frame has arrived since the last tick, the preview is rebound
			// and restarted; this is also what resumes the preview a shot stopped. Example:
			// old_watchdog is 40 and frames reach 43 before the shot. After repeat, the first tick
			// sees 43 ≠ 40 and stores 43, and the next tick sees 43 = 43 and restarts, within
			// about 1 s.
			if (needScan && watchdog == old_watchdog && mCamSH != null) {
				Log.d(TAG, "watchdog");
				surfaceCreated(mCamSH);
			}
			if (needScan) {
				old_watchdog = watchdog;
			}
			watchdogHdl.postDelayed(this, 500);
		}
	};

	final Handler shotHdl=new Handler();
	final Runnable shotUpdater=new Runnable() {
		public void run() {
			findViewById(R.id.anal).setVisibility(View.INVISIBLE);
			if (end.isPlaying()) end.pause();
			end.seekTo(0);
			end.start();

			// mask2 gets an opaque background only for the capture, so the snapshot has no
			// transparent areas; it is made transparent again right after.
			ColorDrawable color_sharebg = (ColorDrawable)getResources().getDrawable(R.drawable.color_background);
			findViewById(R.id.mask2).setBackgroundDrawable(color_sharebg);

			findViewById(R.id.mask2).setDrawingCacheEnabled(true);
			// The drawing cache is copied so that bitmap outlives the cache, which is disabled on
			// the next line.
			bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
			findViewById(R.id.mask2).setDrawingCacheEnabled(false);
			findViewById(R.id.mask2).setBackgroundColor(Color.TRANSPARENT);

			Animation animBounce_cutface = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
			Animation animBounce_re = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
			Animation animBounce_vk = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
			Animation animBounce_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
			Animation animBounce_sv = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
			Animation animBounce_sh = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);

			// The result buttons bounce in one after another, 200 ms apart starting at 400 ms,
			// after the result image.
			animBounce_re.setStartOffset(400);
			animBounce_sv.setStartOffset(600);
			animBounce_vk.setStartOffset(800);
			animBounce_in.setStartOffset(1000);
			animBounce_sh.setStartOffset(1200);

			findViewById(R.id.mask2).startAnimation(animBounce_cutface);
			findViewById(R.id.repeat).startAnimation(animBounce_re);
			findViewById(R.id.gal).startAnimation(animBounce_sv);
			findViewById(R.id.vk).startAnimation(animBounce_vk);
			findViewById(R.id.in).startAnimation(animBounce_in);
			findViewById(R.id.share).startAnimation(animBounce_sh);

			// A stored scan count drives the news dialog, and a missing or bad value counts as 0.
			// The dialog is queued when the new count is even and fewer than two were shown in
			// this run. Example: stored 0 becomes 1, so no dialog; the next scan stores 2 and
			// queues one after DIALOG_WAITING.
			String sscanCnt = getVar("scanCnt");
			int scanCnt = 0;
			try {
				scanCnt = Integer.parseInt(sscanCnt);
			} catch (Exception ex1) {

			}
			setVar("scanCnt", String.valueOf(scanCnt + 1));
			Log.d(TAG, "scanCnt = " + String.valueOf(scanCnt));
			if ((scanCnt + 1)%2 == 0 && news_counter < 2) {
				Log.d("windowText", windowText);
				Log.d("windowLink", windowLink);
				if (windowText != "" && windowLink != "")
					dialogHdl.postDelayed(dialogUpdater, DIALOG_WAITING);
			}
		}
	};

	final Handler findHdl=new Handler();
	/**
	 * Raises screenshot every 100 ms, whether or not a scan is on; onPreviewFrame processes at
	 * most one frame per raise.
	 */
	final Runnable findUpdater=new Runnable() {
		public void run() {
			screenshot = true;
			findHdl.postDelayed(this, 100);
		}
	};

	/**
	 * Permissions asked for whenever postVKWall or a token expiry starts VK authorization.
	 */
	private static final String[] sMyScope = new String[]{
			"wall",
			"photos",
			"nohttps"
	};

	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}
		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sMyScope);
		}
		@Override
		public void onAccessDenied(final VKError authorizationError) {
		}
		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// A new token means authorization has finished; posting again after 200 ms retries the
			// share that started it, using the vk_* fields.
			vkHandler.postDelayed(vkRunnable, 200);
		}
		@Override
		public void onAcceptUserToken(VKAccessToken token) {
		}
	};

	private Handler vkHandler = new Handler();
	private Runnable vkRunnable =new Runnable() {
		@Override
		public void run() {
			postVKWall();
		}
	};

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
		// Activity start and stop are reported to analytics only when the main screen was built.
		if (inited) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
		if (inited) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Releases the camera and stops the sensor, watchdog and frame timer so another app can use the
	 * camera. onResume opens it again.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if (inited) {
			watchdogHdl.removeCallbacks(watchdogRun);
			findHdl.removeCallbacks(findUpdater);
			senSensorManager.unregisterListener(this);
			if (mCam != null){
				mCam.setPreviewCallback(null);
				mCam.stopPreview();
				mCam.release();
				mCam = null;
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		if (inited) {
			VKUIHelper.onResume(this);
			senSensorManager.registerListener(this, senAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			// If open throws, mCam stays null; surfaceCreated then only records the holder and no
			// preview runs.
			try {
				mCam = Camera.open(currentCameraId);
			} catch (Exception ex1) {}
			// onCreate already started both loops before the first onResume, so removing before
			// posting keeps a single watchdog loop and a single frame-timer loop.
			watchdogHdl.removeCallbacks(watchdogRun);
			watchdogHdl.postDelayed(watchdogRun, 500);
			findHdl.removeCallbacks(findUpdater);
			findHdl.post(findUpdater);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (inited) {
			VKUIHelper.onDestroy(this);
			shotHdl.removeCallbacks(shotUpdater);
			// The players exist only when inited; shotUpdater is removed because it plays end and
			// touches views.
			end.release();
			camera_click.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is swallowed; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back walks through the screens: from the result it acts like repeat, from the camera
		// screen it shows the menu and possibly an interstitial, and from the menu it leaves.
		if (!inited) {
			super.onBackPressed();
		} else if (findViewById(R.id.mask).getVisibility() == View.VISIBLE) {
			repeat();
		} else if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

			newTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click button")
					.setAction("Repeat game")
					.setLabel(windowLink)
					.build());

			new Handler().postDelayed(new Runnable(){
				public void run() {
					if(interstitial != null && interstitial.isLoaded()) {
						interstitial.show();
					}
				}
			}, 500);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		Sensor mySensor = sensorEvent.sensor;
		if (needScan) {
			if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = sensorEvent.values[0];
				float y = sensorEvent.values[1];
				float z = sensorEvent.values[2];
				Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y)+"," + String.valueOf(z));

				// Held upright, gravity falls mostly on y and x is near 0. Tilting sideways by θ
				// gives x ≈ 9.81 × sin θ, so 5 m/s² is reached near 30° and the reset hint
				// appears.
				if (Math.abs(x) > 5) {
					findViewById(R.id.reset).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.reset).setVisibility(View.INVISIBLE);
				}
			}
		} else {
			findViewById(R.id.reset).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// #############################################
	//                 SUPPORT
	// #############################################

	private void repeat() {
		// Returns from the result to the menu with detection on, so faces are searched for behind
		// the menu. The photo button is dimmed until setFace finds a face, and the watchdog
		// restarts the preview that the shot stopped.
		newTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Click button")
				.setAction("Repeat game")
				.setLabel(windowLink)
				.build());
		setTip();
		findViewById(R.id.mask).setVisibility(View.INVISIBLE);
		findViewById(R.id.photo).setAlpha(0.5f);

		findViewById(R.id.menu).setVisibility(View.VISIBLE);
		findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable(){
			public void run() {
				if(interstitial != null && interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		}, 500);
		needScan = true;
		final ScrollView main = (ScrollView)findViewById(R.id.mask);

		// The result view is scrolled back to its top, so the next result opens there.
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				main.fullScroll(ScrollView.FOCUS_UP);
			}
		}, 10);
	}

	private void setTip()
	{
			// Picks a tip at random; an empty tips array would make nextInt throw.
			Random rnd = new Random();
			String[] tips = getResources().getStringArray(R.array.tips);
			((TextView) findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
	}

	private void makeScreen()
	{
		// Must run after layout, because getWidth is 0 before it. Example: menu width 1080 gives
		// size 981 and size2 891, so the margins are top 240, sides 44, bottom 160; mask3 then
		// sits 981 + 49 + back2's height from the top.
		int size = (int) (findViewById(R.id.menu).getWidth()/KS);
		RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) findViewById(R.id.mask2).getLayoutParams();
		lpmask2.width = size;
		lpmask2.height = size;
		findViewById(R.id.mask2).setLayoutParams(lpmask2);

		int size2 = (int) (size/KS);
		RelativeLayout.LayoutParams cutfaceMask = (RelativeLayout.LayoutParams) findViewById(R.id.cutface).getLayoutParams();
		cutfaceMask.topMargin = (int)(size2*0.27);
		cutfaceMask.leftMargin = (int)(size2*0.05);
		cutfaceMask.rightMargin = (int)(size2*0.05);
		cutfaceMask.bottomMargin= (int)(size2*0.18);

		RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) findViewById(R.id.mask1).getLayoutParams();
		lpmask1.width = size;
		lpmask1.height = size;
		lpmask1.topMargin=0;
		findViewById(R.id.mask1).setLayoutParams(lpmask1);

		RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) findViewById(R.id.mask3).getLayoutParams();
		lpmask3.topMargin=(lpmask1.topMargin + lpmask1.height + (int)(size * (KS - 1)/2) + findViewById(R.id.back2).getHeight());
		findViewById(R.id.mask3).setLayoutParams(lpmask3);
	}

	/**
	 * Reads the news list off the main thread and takes the entry for MY_LANG, or "en". The fields
	 * and windowDialog are set together on the main thread; when the list can't be read they stay
	 * "" and shotUpdater queues no dialog.
	 */
	private void loadNews()
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(LIST_URL).openStream();
					// The \A delimiter makes next() return the whole stream as one token; an empty
					// response throws, and the catch below logs it.
					JSONObject list = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
					in.close();
					// A language missing from the list falls back to "en"; if that is missing too,
					// getJSONObject throws and nothing is set.
					final JSONObject news = list.has(MY_LANG) ? list.getJSONObject(MY_LANG) : list.getJSONObject("en");
					// The fields and the dialog are set on the UI thread, where shotUpdater and
					// dialogUpdater read them.
					runOnUiThread(new Runnable() {
						public void run() {
							windowText = news.optString("text");
							windowLink = news.optString("link");
							windowButtonYes = news.optString("yes");
							windowButtonNo = news.optString("no");

							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(windowText);
							builder.setCancelable(true);
							builder.setPositiveButton(windowButtonYes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
										}
									});
							builder.setNegativeButton(windowButtonNo,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							windowDialog = builder.create();
						}
					});
				} catch (Exception e) {
					Log.d(TAG, "news: " + e.toString());
				}
			}
		}).start();
	}

	private void moreTests()
	{
		// market: links open the store app; with none installed, the web search page opens
		// instead.
		try{
			startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")) );
		} catch(ActivityNotFoundException e) {
			startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleDev")) );
		}
	}

	private String getVar(String key)
	{
		String s = "";
		try {
			// Values live in a private preferences file named after the package; any failure
			// yields an empty string, which callers parse as 0.
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			s = sPref.getString(key, "");
		} catch (Exception e)	{}
		return s;
	}

	private void setVar(String key, String val)
	{
		try {
			// Failures are swallowed, so a count that can't be saved simply doesn't advance.
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(key, val);
			ed.commit();
		} catch (Exception e)	{}
	}

	private void createInstagramIntent(Uri uri, String caption)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		boolean instagramExist = false;
		// Among apps that accept an image send, the Instagram package is targeted directly;
		// without it the user picks an app from a chooser titled Share to.
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
				share.setPackage(info.activityInfo.packageName);
				instagramExist = true;
				break;
			}
		}
		if (!instagramExist) {
			startActivity(Intent.createChooser(share, "Share to"));
		} else {
			startActivity(share);
		}
	}

	private void createShareIntent(Uri uri, String caption)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		// No chooser and no target, so the system resolves the send; with no app able to take an
		// image send, startActivity throws ActivityNotFoundException.
		startActivity(share);
	}

	private void createTwitterIntent(Uri uri, String caption)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		boolean twitterExist = false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
				share.setPackage(info.activityInfo.packageName);
				twitterExist = true;
				break;
			}
		}
		if (!twitterExist) {
			String s = "https://twitter.com/intent/tweet?text=" + caption;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(s)));
		} else {
			startActivity(share);
		}
	}

	private void createTwitterIntentText(String caption)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		// If no app from the Twitter package handles this text send, the caption is appended to
		// the web tweet URL and opened in a browser.
		boolean twitterExist = false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
				share.setPackage(info.activityInfo.packageName);
				twitterExist = true;
				break;
			}
		}
		if (!twitterExist) {
			String s = "https://twitter.com/intent/tweet?text=" + caption;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(s)));
		} else {
			startActivity(share);
		}
	}

	private void createGalleryIntent(Uri uri,String caption)
	{
		// The scan broadcast makes the new file show up in gallery apps; a dismissable saved
		// notice is then shown.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		sendBroadcast(mediaScanIntent);

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getString(R.string.saved));
		builder1.setCancelable(true);

		builder1.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	private void postVKWall()
	{
		// Without a restorable session it only starts authorization, and sdkListener's
		// onReceiveNewToken calls back here once a token arrives. With a session it opens the
		// share dialog with the optional PNG image, the text and the titled link.
		if (!VKSdk.wakeUpSession()) {
			VKSdk.authorize(sMyScope);
		} else {
			VKShareDialog sh = new VKShareDialog();
			if (vk_bitmap != null) {
				sh.setAttachmentImages(
						new VKUploadImage[]{
								new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
						});
			}
			sh.setText(vk_text)
					.setAttachmentLink(vk_title, vk_link)
					.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
						@Override
						public void onVkShareComplete( int postId ) {
						}
						@Override
						public void onVkShareCancel() {
						}
					})
					.show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
		}
	}

	// ##########################################
	//            OVERRIDE METHODS
	// ##########################################

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VK authorization returns through activity results, so they are forwarded to the VK
		// helper.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void hideLoad() {
		View loading = findViewById(R.id.loading);
		// Called by the ad listener and the fallback timer, so a second call just repeats the same
		// change; the null check covers a layout without the loading view.
		if (loading != null) {
			loading.setVisibility(View.INVISIBLE);
			findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
		}
	}

	// ################################
	//              CAMERA
	// ################################

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Also called by the watchdog and the camera switch. With no open camera only the holder
		// is kept; otherwise the camera is bound, the view resized and the preview started.
		if (mCam == null){
			mCamSH = holder;
		} else {
			try {
				mCam.setPreviewDisplay(holder);
				mCam.setPreviewCallback(this);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Camera.Size previewSize = mCam.getParameters().getPreviewSize();
			float aspect = (float)previewSize.width / previewSize.height;

			int previewSurfaceWidth = mCamSV.getWidth();
			int previewSurfaceHeight = mCamSV.getHeight();

			// Portrait rotates the picture 90° and makes the view width × aspect tall; landscape
			// keeps the picture as is and makes the view height × aspect wide. Example: a 640×480
			// preview (aspect 1.333) in a 1080 px wide portrait view gives 1080×1440.
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				try {
					mCam.setDisplayOrientation(90);
				} catch (Exception ex) { }
				w = previewSurfaceWidth;
				h = (int)(previewSurfaceWidth * aspect);
			}
			else
			{
				try {
					mCam.setDisplayOrientation(0);
				} catch (Exception ex) { }
				w = (int)(previewSurfaceHeight * aspect);
				h = previewSurfaceHeight;
			}
			lp = new RelativeLayout.LayoutParams(w, h);
			// The preview view is placed just below the top bar.
			int top = findViewById(R.id.topbar).getHeight();
			lp.topMargin = top;
			findViewById(R.id.surface_camera).setLayoutParams(lp);
			mCam.startPreview();
			camInited = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Every frame bumps the watchdog count, even when it isn't processed, which is how the
		// watchdog tells a running preview from a stalled one; only one frame per findUpdater tick
		// is decoded.
		watchdog++;
		if (screenshot) {
			screenshot = false;
			Camera.Parameters parameters = camera.getParameters();
			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, width, height);
			// Preview data is NV21 by default; it goes through a JPEG at quality 90 so that
			// BitmapFactory can decode it as RGB_565.
			YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
			yuvimage.compressToJpeg(rect, 90, outstr);
			// In portrait the frame is turned 90° to match the display; for camera ids other than
			// 0 it is also mirrored.
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				if (currentCameraId == 0) {
					cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),
							options), 90f, false);
				} else {
					cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),
							options), 90f, true);
				}
			}
			else
				cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options);

			// Scaling to the view's size puts face coordinates in the same pixels as the on-screen
			// preview. Before the view has a size the frame is dropped, since createScaledBitmap
			// rejects a 0 size.
			if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
				cam_bmp = Bitmap.createScaledBitmap(cam_bmp,mCamSV.getWidth(), mCamSV.getHeight(), false);
				setFace();
			}
		}
	}

	public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
	{
		// The mirror is pre-applied and the rotation post-applied, so the image is flipped left to
		// right and then rotated; filtering smooths the result.
		Matrix matrix = new Matrix();
		if (flip)
			matrix.preScale(-1, 1);
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public void setFace()
	{
		// Runs only during a scan, building a new detector per frame for cam_bmp's size. If
		// detection throws, count stays 0 and the photo button keeps its alpha, so no shot can be
		// taken.
		if (needScan) {
			FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
			PointF midpoint = new PointF();
			int width = cam_bmp.getWidth();
			int height = cam_bmp.getHeight();
			count = 0;
			FaceDetector fd;

			try {
				fd = new FaceDetector(width, height, MAX_FACES);
				count = fd.findFaces(cam_bmp, faces);
			} catch (Exception e) {
				Log.e("face", "setFace(): " + e.toString());
				return;
			}
			Log.d(TAG, "face cnt " + String.valueOf(count));
			// A face gives the photo button full alpha and records its midpoint and 1.5 × eye
			// distance. With no face the button drops to 0.5 alpha, which also blocks the shot.
			if (count > 0) {
				findViewById(R.id.photo).setAlpha(1f);
				count = 1;

				fpx = new int[count];
				fpy = new int[count];
				fpx_eye = new int[count * 2];
				fpy_eye = new int[count * 2];

				Bitmap bmOverlay = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmOverlay);
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				for (int i = 0; i < count; i++) {
					try {
						faces[i].getMidPoint(midpoint);
						fpx[i] = (int) midpoint.x;
						fpy[i] = (int) midpoint.y;

						ox = fpx[i];
						oy = fpy[i];

						distance = faces[i].eyesDistance() * 1.5f;

						Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
					} catch (Exception e) {
						Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
					}
				}
			} else {
				findViewById(R.id.photo).setAlpha(0.5f);
				ox = -1000;
				oy = -1000;
			}
		}
	}

	public void detecFaceBitmap(Bitmap myBitmap){
		FaceDetector.Face [] myFace = new FaceDetector.Face[MAX_FACES];
		FaceDetector myFaceDetect = new FaceDetector(myBitmap.getWidth(),myBitmap.getHeight(),MAX_FACES);
		int numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);
		PointF myMidPoint = new PointF();
		Bitmap bmOverlayFace = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasFace = new Canvas(bmOverlayFace);
		canvasFace.drawBitmap(myBitmap, 0, 0, null);
		Paint myPaint = new Paint();
		myPaint.setColor(Color.WHITE);
		myPaint.setStrokeWidth(2);

		fpx_eye = new int[numberOfFaceDetected * 2];
		fpy_eye = new int[numberOfFaceDetected * 2];
		Log.d("numberOfFaceDetected",String.valueOf(numberOfFaceDetected));
		for(int i=0;i<numberOfFaceDetected;i++){
			myFace[i].getMidPoint(myMidPoint);
			eyesdist = myFace[i].eyesDistance();
			fpx_eye[i * 2] = (int)(myMidPoint.x - eyesdist/2);
			fpy_eye[i * 2] = (int)(myMidPoint.y);
			fpx_eye[i * 2 + 1] = (int)(myMidPoint.x + eyesdist/2);
			fpy_eye[i * 2 + 1] = (int)(myMidPoint.y);

			Log.d("eye_x",String.valueOf(fpx_eye[i*2]));
			Log.d("eye_y",String.valueOf(fpy_eye[i*2 + 1]));
			canvasFace.drawCircle(fpx_eye[i*2], fpy_eye[i*2], 10, myPaint);
			canvasFace.drawCircle(fpx_eye[i*2 + 1], fpy_eye[i*2+1], 10, myPaint);
		}
		ImageView imageView = (ImageView)findViewById(R.id.cutface_anal);
		imageView.setImageBitmap(bmOverlayFace);
	}

	private boolean checkWritePermission() {
		// When permission is denied it asks with code 109 and returns false, so the calling button
		// does nothing and the user taps again after granting; otherwise it returns true.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==  PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					109);
			return false;
		} else
			return true;
	}

	final Handler dialogHdl=new Handler();
	final Runnable dialogUpdater=new Runnable() {
		@Override
		public void run() {
			// Counting each showing lets shotUpdater stop queuing after two.
			news_counter++;
			newTracker.send(new HitBuilders.EventBuilder().setCategory("Dialog Window")
					.setAction("Show dialog").setLabel(String.valueOf(news_counter)).build());
			// The dialog's buttons exist only after show(), so they are styled afterwards with
			// custom background colours and white bold 20sp text.
			windowDialog.show();
			Button b = windowDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			Button b2 = windowDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if(b != null)
				b.setBackgroundColor(Color.parseColor("#ff796a"));
			b.setTextColor(Color.parseColor("#ffffff"));
			b.setTypeface(null, Typeface.BOLD);
			b.setTextSize(20);
			if(b2 != null)
				b2.setBackgroundColor(Color.parseColor("#95dc72"));
			b2.setTextColor(Color.parseColor("#ffffff"));
			b2.setTypeface(null, Typeface.BOLD);
			b2.setTextSize(20);
		}
	};
}
