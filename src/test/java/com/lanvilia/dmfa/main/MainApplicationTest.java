package com.lanvilia.dmfa.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Analytics: the manifest's application gives a tracker of the real Google Analytics (checked here only: GA is a
 * singleton that outlives the test). */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
	@Test
	public void theTrackerStoresHitsUnderTheTrackingIdFromTheStrings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MainApplication);
		// The tracker is asked for only after both permissions are granted.
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		Tracker tracker = ((MainApplication) app).getTracker(MainApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder("test", "hit").build());

		// GA keeps its hits in its own database until it sends them
		final File hits = app.getDatabasePath("google_analytics_v4.db");
		final String hit = "tid=" + app.getString(R.string.ga_trackingId);
		// Hits are written to the database in the background, so this polls until the row appears.
		AppDriver.waitFor(() -> {
			if (!hits.exists())
				return false;
			SQLiteDatabase db = SQLiteDatabase.openDatabase(hits.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			// A row counts only when it holds the tracking id from the strings and the event
			// action "hit" sent above.
			try (Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2", null)) {
				return cursor.moveToFirst() && cursor.getString(0).contains(hit) && cursor.getString(0).contains("ea=hit");
			} catch (SQLiteException tableNotYetMade) {
				return false;
			} finally {
				// Closed on every poll, including failed ones, so no handle is left open between
				// tries.
				db.close();
			}
		});
	}
}
