/*
 * Shows the guide as a GridViewPager whose pages come from GuideGridPagerAdapter, fed with
 * Helpers.getContent. When the intent carries a POI id, it jumps straight to that POI. While
 * resumed, it listens for GUIDE_DATA_CHANGED_ACTION broadcasts that make the adapter refresh, and
 * it connects a Google API client for fused location updates. Each fix is stored through Helpers,
 * updates every POI's distance and is handed to the adapter, which is then invalidated. onPause
 * undoes the receiver, the location updates and the connection that onResume and onConnected set
 * up.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.interfaces.OnFragmentInteractionListener;
import com.obroren.wearpocketguide.rome.utils.Helpers;

/**
 * The watch's guide: a grid of cards from GuideGridPagerAdapter, opened by SplashActivity.
 */
public class GuideActivity extends Activity implements OnFragmentInteractionListener,
        GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Sent when the link has brought new exchange rates or forecasts.
     */
    public static final String GUIDE_DATA_CHANGED_ACTION = "com.obroren.wearpocketguide.rome.GuideActivity.data_changed";

    /**
     * Five seconds between requested fixes; onConnected allows fixes at most twice as often, every
     * 2500 ms.
     */
    private static final long UPDATE_INTERVAL_MS = 5 * 1000;

    private GridViewPager pager;
    private GuideGridPagerAdapter adapter;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Registered in onResume and unregistered in onPause, so refreshes only reach the adapter
     * while the activity is in front.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The main row reads the rates and forecasts again when it is counted.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        pager = (GridViewPager) findViewById(R.id.pager);
        adapter = new GuideGridPagerAdapter(this, getFragmentManager());
        // The content and the pager are handed to the adapter before it is attached with
        // setAdapter below.
        adapter.setContent(Helpers.getContent(this));
        adapter.setPager(pager);

        pager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                                       int rowOffsetPixels, int columnOffsetPixels) {
                // No vertical offset: the user scrolls along the row.
                if (rowOffset == 0) {
                    adapter.onColumnScroll(row);
                }
            }

            @Override
            public void onPageSelected(int row, int column) {
                // Tells the adapter which page is now showing, as a row and column pair.
                adapter.setActivePage(row, column);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setAdapter(adapter);

        // Runs after setAdapter so that setCurrentItem has pages to move to.
        if (getIntent() != null && getIntent().hasExtra(SplashActivity.POI_ID_EXTRA_NAME)) {
            adapter.navigateTo(getIntent().getStringExtra(SplashActivity.POI_ID_EXTRA_NAME));
            // The point holds the row in x and the column in y.
            Point navigationPoint = adapter.getNavigationPoint();
            pager.setCurrentItem(navigationPoint.x, navigationPoint.y);
        }

        // Only built here; onResume connects it, and location updates start in onConnected once
        // the connection completes.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, new IntentFilter(GUIDE_DATA_CHANGED_ACTION));
        mGoogleApiClient.connect();

        // Read on every resume, default false, so a change made in the settings takes effect when
        // the user comes back.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        // Updates can only have been requested after onConnected, so they are removed only while
        // connected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(UPDATE_INTERVAL_MS / 2);
        // The activity itself receives the fixes in onLocationChanged until onPause removes it.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        Helpers.setCurrentLocation(location);
        // Location.distanceTo gives metres; each POI's stored distance becomes non-negative and so
        // counts as known for distance sorting.
        for (LocationDescriptor poi : Helpers.getContent(this).getPOIs()) {
            poi.setDistance(location.distanceTo(poi.getHotPoint()));
        }
        adapter.updateLocation(location);
        // Called after updateLocation so the redrawn pages show the new distances.
        adapter.invalidate();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
