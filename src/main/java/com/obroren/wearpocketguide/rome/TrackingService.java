/*
 * Runs as an unbound service that posts an ongoing tracking notification and connects Google
 * location services for high-accuracy fixes every ten seconds. Each fix is checked against every
 * POI in the guide content. A POI that is not yet in the stored visitedSet and lies within 50
 * metres is added, flagged visited and announced with a notification that opens SplashActivity on
 * that POI. The set is written back to the default shared preferences only when it grew. Start and
 * stop are both broadcast with MainActivity.NOTIFY_UI_ACTION.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.HashSet;
import java.util.Set;

/**
 * Phone-side tracker: while it runs it shows an ongoing notification, follows the location and
 * marks each point of interest the user comes near as visited, once.
 */
public class TrackingService extends Service implements
        GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * The two ids keep the ongoing notification apart from visit notifications; all visits share
     * id 2, so a newer visit replaces the previous one.
     */
    private static final int TRACKING_NOTIFICATION_ID = 1;
    private static final int VISIT_NOTIFICATION_ID = 2;
    /**
     * A point of interest counts as visited within this many metres.
     */
    private static final float VISIT_DISTANCE_M = 50;
    private static final long UPDATE_INTERVAL_MS = 10 * 1000;
    /**
     * Android vibrate pattern: no delay, buzz 400 ms, pause 200 ms, buzz 400 ms.
     */
    private static final long[] VIBRATE_PATTERN = {0, 400, 200, 400};

    private GoogleApiClient mGoogleApiClient;
    private NotificationManager notificationManager;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Ongoing, so it stays until onDestroy cancels it with the same id.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.tag_icon)
                .setLargeIcon(Helpers.getIconBitmap(this))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_on))
                .setOngoing(true)
                .build();
        notificationManager.notify(TRACKING_NOTIFICATION_ID, notification);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        mGoogleApiClient.connect();

        // Lets MainActivity's UI know that tracking has started; onDestroy sends the same action
        // when it stops.
        sendBroadcast(new Intent(MainActivity.NOTIFY_UI_ACTION));
    }

    @Override
    public void onDestroy() {
        // Updates exist only if onConnected ran, so they are removed only while connected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        notificationManager.cancel(TRACKING_NOTIFICATION_ID);

        sendBroadcast(new Intent(MainActivity.NOTIFY_UI_ACTION));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only by start and stop.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(UPDATE_INTERVAL_MS / 2);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        GuideContent content = Helpers.getContent(this);
        if (content == null) {
            // With no guide content there is nothing to compare the fix against, so it is dropped.
            return;
        }

        // The stored set must not be changed in place, so a copy is written back.
        Set<String> visited = new HashSet<String>(prefs.getStringSet("visitedSet", new HashSet<String>()));
        // The size before the loop shows afterwards whether any POI was added.
        int visitedCount = visited.size();
        for (LocationDescriptor poi : content.getPOIs()) {
            // Example: a POI 42 m away and not yet in the set is marked; at 60 m it is passed
            // over. One already in the set is never announced again, even across restarts, because
            // the set is persisted.
            if (!visited.contains(poi.getID()) && location.distanceTo(poi.getHotPoint()) <= VISIT_DISTANCE_M) {
                visited.add(poi.getID());
                poi.setVisited(true);
                notifyVisit(poi);
            }
        }
        if (visited.size() != visitedCount) {
            // apply saves asynchronously, and the write happens only when the set grew, not on
            // every fix.
            prefs.edit().putStringSet("visitedSet", visited).apply();
        }
    }

    private void notifyVisit(LocationDescriptor poi) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction(SplashActivity.FORWARD_TO_POI_ACTION);
        intent.putExtra(SplashActivity.POI_ID_EXTRA_NAME, poi.getID());
        // With request code 0 and FLAG_UPDATE_CURRENT, every visit reuses one PendingIntent whose
        // POI id extra is replaced by the latest visit's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.star_off)
                .setContentTitle(Helpers.getDisplayText(poi.getName()))
                .setContentText(getString(R.string.visited_poi))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Vibration is on unless the user has turned prefVibrate off.
        if (prefs.getBoolean("prefVibrate", true)) {
            builder.setVibrate(VIBRATE_PATTERN);
        }
        notificationManager.notify(VISIT_NOTIFICATION_ID, builder.build());
    }
}
