/*
 * Keeps one Analytics tracker per TrackerName for the whole application, built on first request
 * from the ga_tracking_id string and returned again on later requests; the method is synchronized
 * so two threads cannot each build a tracker for one name.
 */
package com.ixritec.face.scanner.angelvsdevil;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one Analytics tracker per name.
 */
public class GoogleAnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this)
					.newTracker(getString(R.string.ga_tracking_id)));
		}
		return mTrackers.get(trackerId);
	}
}
