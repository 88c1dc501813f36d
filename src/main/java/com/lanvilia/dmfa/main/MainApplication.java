/*
 * Application subclass that creates Google Analytics trackers on demand and keeps one per
 * TrackerName key. Each tracker is built from the same tracking-id string resource.
 */
package com.lanvilia.dmfa.main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.lanvilia.android.dm.browser.R;

import java.util.HashMap;

public class MainApplication extends Application {
	public static int GENERAL_TRACKER = 0;    
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    
    /**
     * Synchronized, so two threads asking for the same missing key cannot both create and store a
     * tracker. Each new tracker has verbose logging, advertising-id collection and exception
     * reporting turned on, and automatic activity tracking turned off.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker tracker = analytics.newTracker(getResources().getString(R.string.ga_trackingId));
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(true);
            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }

}
