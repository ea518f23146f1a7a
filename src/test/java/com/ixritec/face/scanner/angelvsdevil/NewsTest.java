/*
 * Checks the news dialog shown with a later scan. A local HTTP server sends stubs/news.json on
 * localhost:8765. The stored scan count is set to 1, the scan is run to its result, and the test
 * checks that the dialog carries the device language's entry, falls back to "en", and opens the
 * link on "yes". Each test sets the default Locale, and stop restores it and shuts the server so
 * later tests are not affected. With no server, no dialog appears and the count still goes up.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The file is read once when the class loads, relative to the working directory. If it is
	 * missing, the RuntimeException fails the class's initialisation and so every test in it.
	 */
	private static final byte[] NEWS = read();

	private HttpServer server;
	/**
	 * The default is captured before any test changes it, so stop can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	private static byte[] read() {
		try {
			return Files.readAllBytes(Paths.get("stubs/news.json"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void serve() throws IOException {
		// The port is fixed, so create throws if another process already holds localhost:8765.
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/news.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A positive length sends the body with a fixed Content-Length of exactly
				// NEWS.length bytes.
				exchange.sendResponseHeaders(200, NEWS.length);
				OutputStream out = exchange.getResponseBody();
				out.write(NEWS);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		Locale.setDefault(locale);
		// server stays null in tests that never call serve.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the scan with the news loaded (or failed), one scan already stored, and takes the second. */
	private MainActivity secondScan(String language) throws Exception {
		Locale.setDefault(new Locale(language));
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the stored "1" is in place before the activity starts
		// and this scan counts as the second.
		app.getSharedPreferences("var_" + app.getPackageName(), Context.MODE_PRIVATE)
				.edit().putString("scanCnt", "1").commit();
		MainActivity activity = AppHost.scanning();
		// The wait is in real time, at most 30 × 100 ms = 3 s, and each round runs the main looper
		// so work posted to it lands. If windowDialog is never set, the loop just ends and the
		// scan goes on.
		for (int i = 0; i < 30 && ReflectionHelpers.getField(activity, "windowDialog") == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ScanTest.result(activity);
		AppHost.idle(2000);
		return activity;
	}

	private static JSONObject entry(String language) throws Exception {
		// Parses the whole file on every call; the top-level keys are language codes.
		return new JSONObject(new String(NEWS, "UTF-8")).getJSONObject(language);
	}

	@Test
	public void secondScanShowsTheNewsOfTheDeviceLanguageAndYesOpensItsLink() throws Exception {
		serve();
		MainActivity activity = secondScan("ru");
		JSONObject ru = entry("ru");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ru.getString("text"), shadowOf(dialog).getMessage().toString());
		assertEquals(ru.getString("yes"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(ru.getString("no"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(ru.getString("link"), link.getDataString());
	}

	@Test
	public void languageWithoutAnEntryGetsTheEnglishNews() throws Exception {
		serve();
		// "fr" has no entry in the file, so the English text is expected.
		secondScan("fr");
		assertEquals(entry("en").getString("text"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void nothingServedQueuesNoDialog() throws Exception {
		secondScan("en");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Even with no news, the count goes from the stored "1" to "2".
		assertEquals("2", ScanTest.scanCount());
	}
}
