/*
 * Tests the phone's MainActivity preference screen and TrackingService. Starting and stopping
 * tracking should swap the enabled buttons, post or remove an ongoing notification and set
 * prefTracking. Simulated GPS fixes should mark and notify visited POIs. Reset, the store links,
 * the licence dialog and the settings change listeners are covered too. Preference clicks and
 * changes call the listeners directly rather than going through the list view. walkTo feeds fixes
 * spaced in time, and notificationTitled finds a posted notification by its title.
 */
package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;

/**
 * The phone's preference screen and the tracking service.
 */
public class PhoneTest extends GuideTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * A shadow of the app's NotificationManager, used to read what the app posted or cancelled.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private MainActivity openPhone() {
        return host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static void click(MainActivity phone, String key) {
        Preference pref = phone.findPreference(key);
        // Calls the preference's click listener directly. A key with no listener would throw a
        // NullPointerException here.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    private Notification notificationTitled(String title) {
        for (Notification n : notifications.getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" rather than throwing. The
            // method returns null when no title matches.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    // Each fix is 11 s later than the last, past the tracker's update interval.
    private long fixes = 0;

    private void walkTo(double latitude, double longitude) {
        // The first call gives 11000 ms and the second 22000. Both the wall-clock time and the
        // elapsed-realtime nanos (milliseconds times 1000000) move by the same amount.
        long later = ++fixes * 11000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis() + later);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + later) * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.run(200);
    }

    @Test
    public void startAndStopTrackingFlipTheButtonsAndReachTheWatch() {
        MainActivity phone = openPhone();
        Preference start = phone.findPreference("prefStartTracking");
        Preference stop = phone.findPreference("prefStopTracking");
        assertTrue(start.isEnabled() && !stop.isEnabled());

        click(phone, "prefStartTracking");
        host.run(500);
        assertNotNull(host.service(TrackingService.class));
        assertTrue(!start.isEnabled() && stop.isEnabled());
        assertEquals(1, notifications.size());
        // The tracking notification must carry FLAG_ONGOING_EVENT.
        assertTrue((notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(prefs.getBoolean("prefTracking", false));

        click(phone, "prefStopTracking");
        host.run(500);
        assertNull(host.service(TrackingService.class));
        assertTrue(start.isEnabled() && !stop.isEnabled());
        assertEquals(0, notifications.size());
        assertFalse(prefs.getBoolean("prefTracking", true));
    }

    @Test
    public void walkingPastAPoiMarksAndNotifiesItOnce() {
        // The watch is started first so that the guide content, read here through
        // Helpers.getContent, is loaded.
        startWatch(new Intent(Intent.ACTION_MAIN));
        click(openPhone(), "prefStartTracking");
        host.run(300);

        walkTo(41.8902, 12.4922);
        // The visited set must contain only colosseum after the first fix at its coordinates.
        assertEquals(Collections.singleton("colosseum"), prefs.getStringSet("visitedSet", null));
        assertTrue(Helpers.getContent(app).getPOIbyID("colosseum").isVisited());
        Notification visit = notificationTitled("Colosseum");
        assertNotNull(visit.vibrate);
        Intent open = shadowOf(visit.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens the splash with the forward action and the POI id. WatchTest
        // checks that this route lands the guide on the POI.
        assertEquals(SplashActivity.FORWARD_TO_POI_ACTION, open.getAction());
        assertEquals("colosseum", open.getStringExtra(SplashActivity.POI_ID_EXTRA_NAME));

        // Still there: no new notification.
        walkTo(41.8902, 12.4922);
        // assertSame requires the very same Notification instance. A repost at the same spot would
        // make this fail.
        assertSame(visit, notificationTitled("Colosseum"));

        // With vibration off the next visit is silent.
        prefs.edit().putBoolean("prefVibrate", false).commit();
        walkTo(41.8925, 12.4853);
        assertNull(notificationTitled("Roman Forum").vibrate);
        // The fix near the Roman Forum adds a second entry to the visited set.
        assertEquals(2, prefs.getStringSet("visitedSet", null).size());
    }

    @Test
    public void resetVisitedEmptiesTheListAndClearsTheWatchsMarks() {
        startWatch(new Intent(Intent.ACTION_MAIN));
        prefs.edit().putStringSet("visitedSet", Collections.singleton("colosseum")).commit();
        LocationDescriptor colosseum = Helpers.getContent(app).getPOIbyID("colosseum");
        colosseum.setVisited(true);

        click(openPhone(), "prefResetVisited");
        // The toast shows at once, before any run. The set is emptied and the mark cleared only
        // after the run.
        assertEquals(app.getString(R.string.reset_pois_toast), ShadowToast.getTextOfLatestToast());
        host.run(300);
        // After the reset the set must be empty, not null.
        assertEquals(new HashSet<String>(), prefs.getStringSet("visitedSet", null));
        assertFalse(colosseum.isVisited());
    }

    private String lastStorePage() {
        // The last intent the host sent outside the app must be a VIEW intent, and its data is the
        // store page.
        Intent intent = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void otherGuidesAndTheCompanionAppOpenInTheStore() {
        MainActivity phone = openPhone();
        click(phone, "prefOtherApps");
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) wall.findViewById(R.id.appWall);
        // The twelve other cities: this guide (Rome) is left out.
        assertEquals(12, list.getAdapter().getCount());

        // The wall lists twelve cities, and position 9 maps to the San Francisco guide's store
        // page. Choosing it must also dismiss the dialog.
        list.performItemClick(null, 9, 9);
        host.run(100);
        assertEquals("market://details?id=com.obroren.wearpockectguide.sanfrancisco", lastStorePage());
        assertFalse(wall.isShowing());

        click(phone, "prefMobileApp");
        host.run(100);
        assertEquals("market://details?id=" + phone.getString(R.string.mobile_app_package), lastStorePage());
    }

    @Test
    public void licensesShowInADialog() {
        click(openPhone(), "prefLicenses");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("mapsforge"));
    }

    @Test
    public void settingsChangesReachTheWatchWithTheWatchsTypes() {
        MainActivity phone = openPhone();
        Preference units = phone.findPreference("prefDistanceUnits");
        // Calling the change listeners directly skips Preference's own persisting. The values read
        // back below must therefore have been written by the app's code, as a string for units and
        // a boolean for bars.
        units.getOnPreferenceChangeListener().onPreferenceChange(units, "1");
        Preference bars = phone.findPreference("prefShowBars");
        bars.getOnPreferenceChangeListener().onPreferenceChange(bars, Boolean.FALSE);
        host.run(300);

        assertEquals("1", prefs.getString("prefDistanceUnits", null));
        assertFalse(prefs.getBoolean("prefShowBars", true));
    }
}
