/*
 * Shows a full-screen offline map of Rome on a watch, drawn by mapsforge from a local map file,
 * with markers for landmarks, hotels, restaurants and bars and an own-location marker fed by fused
 * location updates. onCreate builds the views, the tile cache and the Google API client, and
 * onStart adds the tile layer and every marker, which onStop clears again. onResume connects the
 * client and may center on a POI named in the launching Intent, while onPause disconnects it and
 * writes the map center and zoom to SharedPreferences. onDestroy frees the map resources and
 * deletes those saved keys. Tapping a marker opens a detail activity for the nearest item, and in
 * trial mode the map is blurred after seven seconds.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.DismissOverlayView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fivehundredpx.android.blur.BlurringView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.data.Place;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Activity for a full screen map dedicated for visual exploration of the Rome
 * landmarks
 */
public class MapActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "MapActivity";

    private DismissOverlayView mDismissOverlayView = null;
    private GestureDetector mGestureDetector = null;
    private TextView trialMessage = null;
    private BlurringView blurringView = null;
    private SharedPreferences prefs = null;

    /**
     * Created once in onCreate and destroyed in onDestroy; its layer list is refilled in each
     * onStart and emptied in each onStop.
     */
    private MapView mapView;
    /**
     * Built once in onCreate from the MapView's tile size and overdraw factor, reused by every
     * tile layer that onStart makes, and destroyed in onDestroy.
     */
    private TileCache tileCache;
    /**
     * Replaced on each onStart and destroyed in the matching onStop, so it only points at a live
     * layer between those two calls.
     */
    private TileRendererLayer tileRendererLayer;

    private TextView tutorialTitle = null;
    private View tutorialOverlay = null;

    private View tutorialRightPanel = null;
    private TextView tutorialRightText = null;
    private ImageView tutorialRightIcon = null;

    private View tutorialDownPanel = null;
    private TextView tutorialDownText = null;
    private ImageView tutorialDownIcon = null;

    /**
     * Own-location overlay, null until the first onStart, which is why onLocationChanged checks it
     * before forwarding a fix.
     */
    private MyLocationOverlay myLocMarker = null;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Location updates are asked for every 5000 ms, and FASTEST_INTERVAL_MS lets them arrive as
     * often as every 2500 ms.
     */
    private static final long UPDATE_INTERVAL_MS = 5 * 1000; // milliseconds
    public static final long FASTEST_INTERVAL_MS = UPDATE_INTERVAL_MS / 2;

    /**
     * Together with SHOW_ON_MAP_ACTION this lets another activity open the map centered on one
     * POI; onResume reads both.
     */
    public static final String POI_ID_EXTRA_NAME = "poiIdExtraName";
    public static final String SHOW_ON_MAP_ACTION = "showOnMap";

    private static final String MAPFILE = "content.map";

    /**
     * These keys are used both in the saved-instance Bundle (byte zoom, double coordinates) and in
     * SharedPreferences (int zoom, float coordinates), so the stored types differ by store.
     */
    public static final String ZOOM_LEVEL = "ZOOM_LEVEL";
    public static final String CENTER_LAT = "CENTER_LAT";
    public static final String CENTER_LNG = "CENTER_LNG";

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Each touch goes to the gesture detector first and only skips the view hierarchy if the
        // detector reports it handled; the listener returns the default SimpleOnGestureListener
        // results, so scrolls and double taps still reach the map view.
        return mGestureDetector.onTouchEvent(e) || super.dispatchTouchEvent(e);
    }

    /**
     * One entry per tutorial row; showTutorial shows a row together with the following one, and
     * the array length bounds which rows can be shown.
     */
    private String[] tutorialData = {
            "sight info",
            "bar, etc…"
    };

    /**
     * Must run after setContentView and before showTutorial, since it looks up map_container and
     * fills the tutorial fields that showTutorial uses. The rectangular or round layout is chosen
     * by watch shape, and the overlay starts hidden.
     */
    private void setupTutorial() {
        RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.map_container);
        // With attachToRoot set to true, inflate returns the container itself, so the lookups
        // below search the whole container.
        View tutorial = LayoutInflater.from(this).inflate(Helpers.getWatchShape() == Helpers.WatchShape.RECT ?
                R.layout.rect_tutorial : R.layout.round_tutorial, viewContainer, true);

        tutorialTitle = (TextView) tutorial.findViewById(R.id.tutorial_title);
        tutorialOverlay = tutorial.findViewById(R.id.tutorial_overlay);

        tutorialRightPanel = tutorial.findViewById(R.id.tutorial_right_panel);
        tutorialRightText = (TextView) tutorial.findViewById(R.id.tutorial_right_text);
        tutorialRightIcon = (ImageView) tutorial.findViewById(R.id.tutorial_right_icon);

        tutorialDownPanel = tutorial.findViewById(R.id.tutorial_down_panel);
        tutorialDownText = (TextView) tutorial.findViewById(R.id.tutorial_down_text);
        tutorialDownIcon = (ImageView) tutorial.findViewById(R.id.tutorial_down_icon);

        tutorialTitle.setText("click");
        tutorialOverlay.setVisibility(View.GONE);
        tutorialRightIcon.setImageResource(R.drawable.star_on);
        tutorialDownIcon.setImageResource(R.drawable.ico_bar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The mapsforge graphic factory must exist before the MapView is built and before
        // convertToBitmap is used here and in the marker helpers.
        AndroidGraphicFactory.createInstance(this.getApplication());

        setContentView(R.layout.activity_map);

        setupTutorial();

        // Overlay that tells users how to leave the map; it is shown on a long press.
        mDismissOverlayView = (DismissOverlayView) findViewById(R.id.dismiss_map);
        mDismissOverlayView.setIntroText(getString(R.string.dismiss_into_text_map));

        // A GestureDetector refreshes the blur while scrolling and shows
        // the dismiss overlay on a long press.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The blur view is only assigned in trial mode; invalidating it while scrolling
                // makes the blurred copy follow the moving map.
                if (MapActivity.this.blurringView != null) {
                    MapActivity.this.blurringView.invalidate();
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Show message on how to leave map activity
                mDismissOverlayView.show();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }
        });

        // Built in code and inserted at child index 0 of the container, so it is drawn beneath the
        // tutorial, blur and trial message views declared in the layout.
        mapView = new MapView(this);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(true);
        // Zoom is limited to levels 10 through 20; onStart's default of 12 and the Intent zoom of
        // 15 both fall inside this range.
        mapView.getMapZoomControls().setZoomLevelMin((byte) 10);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
        mapView.setKeepScreenOn(true);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.map_container);
        rl.addView(mapView, 0);

        // create a tile cache of suitable size
        tileCache = AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());

        // Create an instance of the Google Fused Location Provider Client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // show the tutorial
        showTutorial(0);

        // in the trial mode add a message and a timer to show it
        if (!prefs.getBoolean("purchaseCommittedPref", false) || Helpers.isDebug(this)) {
            // Trial mode applies when purchaseCommittedPref is missing or false, or whenever the
            // debug check is true.
            this.blurringView = (BlurringView) findViewById(R.id.blur_trial);
            this.trialMessage = (TextView) findViewById(R.id.msg_trial);

            // The TimerTask runs on a timer thread after 7000 ms, so the view changes are posted
            // to the UI thread with runOnUiThread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A light blur (radius 2, downsample 2) with a faint white tint is
                            // applied over the live map, and the trial message is shown above it.
                            blurringView.setBlurRadius(2);
                            blurringView.setDownsampleFactor(2);
                            blurringView.setOverlayColor(0x11ffffff);
                            blurringView.setBlurredView(mapView);
                            blurringView.setVisibility(View.VISIBLE);
                            trialMessage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 7000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Center on the saved position, or on the first POI by default.
        Location loc = Helpers.getContent(this).getPOIbyIndex(0).getHotPoint();
        // Float coordinates from preferences are used when present; otherwise the map centers on
        // the hot point of the POI at index 0.
        mapView.getModel().mapViewPosition.setCenter(new LatLong(
                prefs.getFloat(CENTER_LAT, (float) loc.getLatitude()),
                prefs.getFloat(CENTER_LNG, (float) loc.getLongitude())));
        // Zoom 12 is the default when onPause has never saved a level or onDestroy has removed it.
        mapView.getModel().mapViewPosition.setZoomLevel((byte) prefs.getInt(ZOOM_LEVEL, 12));

        // A new tile layer and new markers are created on every start and removed in onStop, so
        // the two methods must stay paired.
        tileRendererLayer = new TileRendererLayer(tileCache, new MapFile(getMapFile()),
                mapView.getModel().mapViewPosition, false, true,
                AndroidGraphicFactory.INSTANCE);
        // Tiles are drawn with the OSMARENDER theme built into mapsforge.
        tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        // Added before any marker, so the tiles sit at the bottom of the layer stack and the
        // markers are drawn over them.
        mapView.getLayerManager().getLayers().add(tileRendererLayer);

        mapView.getMapScaleBar().setVisible(false);
        // Zoom buttons appear only on rectangular watches, and there only when prefZoomMapShow is
        // true (true by default).
        mapView.getMapZoomControls().
                setShowMapZoomControls(Helpers.getWatchShape() == Helpers.WatchShape.RECT &&
                        prefs.getBoolean("prefZoomMapShow", true));

        // a marker for every landmark, visited ones with a different icon
        for (LocationDescriptor loci : Helpers.getContent(this).getPointsOfInterest().values()) {
            // Visited landmarks get the star_off icon, unvisited ones star_on.
            LatLong ll = new LatLong(loci.getHotPoint().getLatitude(), loci.getHotPoint().getLongitude());
            Marker marker = createTappableLandmarkMarker(this, loci.isVisited() ? R.drawable.star_off : R.drawable.star_on, ll);
            mapView.getLayerManager().getLayers().add(marker);
        }

        // Each place category can be hidden through its own preference, and each defaults to
        // shown.
        if (prefs.getBoolean("prefShowHotels", true)) {
            for (Place place : Helpers.getContent(this).getHotels()) {
                LatLong ll = new LatLong(place.getHotPoint().getLatitude(), place.getHotPoint().getLongitude());
                // Every marker receives the whole category collection, so a tap resolves to the
                // nearest hotel rather than to this marker's own entry.
                Marker marker = createTappablePlaceMarker(this, R.drawable.ico_hotel, ll, Helpers.getContent(this).getHotels());
                mapView.getLayerManager().getLayers().add(marker);
            }
        }

        if (prefs.getBoolean("prefShowRestaurants", true)) {
            for (Place place : Helpers.getContent(this).getRestaurants()) {
                LatLong ll = new LatLong(place.getHotPoint().getLatitude(), place.getHotPoint().getLongitude());
                Marker marker = createTappablePlaceMarker(this, R.drawable.ico_restaurant, ll, Helpers.getContent(this).getRestaurants());
                mapView.getLayerManager().getLayers().add(marker);
            }
        }

        if (prefs.getBoolean("prefShowBars", true)) {
            for (Place place : Helpers.getContent(this).getBars()) {
                LatLong ll = new LatLong(place.getHotPoint().getLatitude(), place.getHotPoint().getLongitude());
                Marker marker = createTappablePlaceMarker(this, R.drawable.ico_bar, ll, Helpers.getContent(this).getBars());
                mapView.getLayerManager().getLayers().add(marker);
            }
        }

        // The current-position icon is converted to a mapsforge bitmap and shrunk to three fifths
        // with integer math, e.g. a 50x50 icon becomes 30x30 (50*3 = 150, 150/5 = 30).
        Bitmap bitmap = AndroidGraphicFactory
                .convertToBitmap(getResources().getDrawable(R.drawable.ic_maps_indicator_current_position));
        bitmap.scaleTo(bitmap.getWidth() * 3/5, bitmap.getHeight()*3/5);
        // Added after all markers, so the own-location icon is drawn on top of them.
        myLocMarker = new MyLocationOverlay(this, mapView.getModel().mapViewPosition, bitmap);
        mapView.getLayerManager().getLayers().add(myLocMarker);

        // The prefCenterMap preference, false by default, is handed to the overlay when location
        // display is turned on.
        myLocMarker.enableMyLocation(prefs.getBoolean("prefCenterMap", false));

        // in debug mode move the location marker to the first POI
        // so that it can be seen without a real position
        if (Helpers.isDebug(this)) {
            // In debug mode, 2000 ms after start, the first POI's hot point is fed to the overlay
            // as a location fix from the timer thread.
            Timer movingTimer = new Timer();
            movingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myLocMarker.onLocationChanged(Helpers.getContent(MapActivity.this).getPOIbyIndex(0).getHotPoint());
                }
            }, 2000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The zoom is stored as a byte and the center as doubles; onRestoreInstanceState reads
        // them back with the same types.
        outState.putByte(ZOOM_LEVEL, mapView.getModel().mapViewPosition.getZoomLevel());
        outState.putDouble(CENTER_LAT, mapView.getModel().mapViewPosition.getCenter().latitude);
        outState.putDouble(CENTER_LNG, mapView.getModel().mapViewPosition.getCenter().longitude);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The framework calls this after onStart and before onResume, so these values replace the
        // ones set in onStart, and onResume may then overwrite them again from preferences.
        if (savedInstanceState != null) {
            // Restore UI state from the savedInstanceState.
            // This bundle has also been passed to onCreate.
            if (savedInstanceState.containsKey(ZOOM_LEVEL)) {
                mapView.getModel().mapViewPosition.setZoomLevel(savedInstanceState.getByte(ZOOM_LEVEL));
            }
            if (savedInstanceState.containsKey(CENTER_LAT) && savedInstanceState.containsKey(CENTER_LNG)) {
                mapView.getModel().mapViewPosition.setCenter(
                        new LatLong(savedInstanceState.getDouble(CENTER_LAT),
                                savedInstanceState.getDouble(CENTER_LNG)));
            }
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Location updates can only be removed while the client is connected; disconnect is called
        // in every case.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();

        // The position is written here so onStart and onResume can restore it. Floats keep roughly
        // 0.4 m of precision at Rome's latitude, since the float step near 41.9 degrees is 2^-18,
        // about 3.8e-6 degrees.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ZOOM_LEVEL, mapView.getModel().mapViewPosition.getZoomLevel());
        editor.putFloat(CENTER_LAT, (float) mapView.getModel().mapViewPosition.getCenter().latitude);
        editor.putFloat(CENTER_LNG, (float) mapView.getModel().mapViewPosition.getCenter().longitude);
        editor.apply();
    }

    /**
     * We show a map centered and zoomed around the specified POI
     * if the Intent action is equal to the predefined SHOW_ON_MAP_ACTION
     * that makes it possible to call the current activity
     * from other activities
     * and also a necessary Intent extra POI_ID_EXTRA_NAME
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Connection completes asynchronously, and location updates are only requested once
        // onConnected runs.
        mGoogleApiClient.connect();

        if (getIntent() != null &&
                MapActivity.SHOW_ON_MAP_ACTION.equals(getIntent().getAction())
                && getIntent().hasExtra(MapActivity.POI_ID_EXTRA_NAME)) {

            // All three checks must hold: a non-null Intent, the SHOW_ON_MAP_ACTION action and the
            // POI id extra.
            String poiID = getIntent().getStringExtra(POI_ID_EXTRA_NAME);
            // Looks up the landmark by the id carried in the Intent; the zoom and center below
            // come from its hot point.
            LocationDescriptor loci = Helpers.getContent(this).getPOIbyID(poiID);

            // set zoom
            mapView.getModel().mapViewPosition.setZoomLevel((byte) 15);

            // center to the landmark
            mapView.getModel().mapViewPosition.setCenter(
                    new LatLong((float) loci.getHotPoint().getLatitude(),
                            (float) loci.getHotPoint().getLongitude()));

            // remove extra to not jump every time back here
            getIntent().removeExtra(POI_ID_EXTRA_NAME);

        } else {
            // The saved zoom and center are applied only when onPause has stored them and
            // onDestroy has not yet removed them.
            if (prefs.contains(ZOOM_LEVEL)) {
                mapView.getModel().mapViewPosition.setZoomLevel((byte) prefs.getInt(ZOOM_LEVEL, 12));
            }
            if (prefs.contains(CENTER_LAT) && prefs.contains(CENTER_LNG)) {
                Location loc = Helpers.getContent(this).getPOIbyIndex(0).getHotPoint();
                mapView.getModel().mapViewPosition.setCenter(new LatLong(
                        prefs.getFloat(CENTER_LAT, (float) loc.getLatitude()),
                        prefs.getFloat(CENTER_LNG, (float) loc.getLongitude())));
            }
        }
    }

    /**
     * Builds a landmark marker centered on its position (zero offsets), with the bitmap's
     * reference count raised for the marker's use. On a tap inside the icon it opens
     * LandmarkDetailsActivity for the landmark nearest to the tapped point and returns true to
     * mark the tap handled; other taps return false.
     */
    private Marker createTappableLandmarkMarker(Context c, int drawableMarkerIdentifier, LatLong latLong) {
        Drawable drawable = c.getResources().getDrawable(drawableMarkerIdentifier);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        bitmap.incrementRefCount();
        return new Marker(latLong, bitmap, 0, 0) {
            @Override
            public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                if (contains(viewPosition, tapPoint)) {
                    Log.w("Tapp", "The Marker was touched with onTap: " + getLatLong().toString());

                    // The search uses the tapped geo point, not this marker's own position, so
                    // where icons overlap the landmark closest to the finger wins.
                    LocationDescriptor loci = findClosestLandmark(geoPoint);
                    Intent myIntent = new Intent();
                    myIntent.putExtra(LandmarkDetailsActivity.POI_ID_EXTRA_NAME, loci.getID());
                    myIntent.setClass(MapActivity.this, LandmarkDetailsActivity.class);
                    startActivity(myIntent);
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public void onConnected(Bundle bundle) {
        // High-accuracy fixes, requested every 5000 ms and accepted as often as every 2500 ms, are
        // delivered to this activity's onLocationChanged.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(FASTEST_INTERVAL_MS);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, locationRequest, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Success is logged only when debug logging is enabled for TAG; failures
                        // are always logged with the status code and message.
                        if (status.getStatus().isSuccess()) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Successfully requested location updates");
                            }
                        } else {
                            Log.e(TAG,
                                    "Failed in requesting location updates, "
                                            + "status code: "
                                            + status.getStatusCode() + ", message: " + status
                                            .getStatusMessage());
                        }
                    }
                });

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are dropped until onStart has created the overlay.
        if (myLocMarker != null) {
            myLocMarker.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Builds a place marker whose icon is scaled to half size with integer division, e.g. 48x48
     * becomes 24x24. The vertical offset is half the scaled height (12 in that example), and the
     * category collection is attached for tap lookup.
     */
    private Marker createTappablePlaceMarker(Context c, int drawableMarkerIdentifier, LatLong latLong, Collection<Place> places) {
        Drawable drawable = c.getResources().getDrawable(drawableMarkerIdentifier);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        // shrink the icon by a factor of 2
        bitmap.scaleTo(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        bitmap.incrementRefCount();

        PlaceMarker marker = new PlaceMarker(latLong, bitmap, 0, bitmap.getHeight() / 2);
        marker.setPlaces(places);
        return marker;
    }

    // linear search for the place nearest to the given point
    private Place findClosestsPlace(Collection<Place> places, LatLong geoLatLong) {
        Place res = null;
        double minDistance = Double.MAX_VALUE;
        for (Place pi : places) {
            LatLong lloc = new LatLong(
                    pi.getHotPoint().getLatitude(), pi.getHotPoint().getLongitude());
            double distance = lloc.distance(geoLatLong);
            if (minDistance > distance) {
                minDistance = distance;
                res = pi;
            }
        }

        return res;
    }

    // linear search for the landmark nearest to the given point
    private LocationDescriptor findClosestLandmark(LatLong geoLatLong) {
        LocationDescriptor res = null;
        double minDistance = Double.MAX_VALUE;
        Map<Location, LocationDescriptor> loc2Landmark = Helpers.getContent(this).getPointsOfInterest();
        for (Location loc : loc2Landmark.keySet()) {
            LatLong lloc = new LatLong(loc.getLatitude(), loc.getLongitude());
            double distance = lloc.distance(geoLatLong);
            if (minDistance > distance) {
                minDistance = distance;
                res = loc2Landmark.get(loc);
            }
        }
        return res;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tile layer is removed and destroyed here because onStart always makes a new one.
        mapView.getLayerManager().getLayers().remove(tileRendererLayer);
        tileRendererLayer.onDestroy();
        // onStart adds the markers and the own-location overlay again.
        mapView.getLayerManager().getLayers().clear();
    }

    @Override
    protected void onDestroy() {
        // Releases the tile cache, map position, map view and cached resource bitmaps built in
        // onCreate. The saved center and zoom are then deleted, so a fresh launch starts at the
        // first POI with zoom 12.
        super.onDestroy();
        tileCache.destroy();
        mapView.getModel().mapViewPosition.destroy();
        mapView.destroy();
        AndroidResourceBitmap.clearResourceBitmaps();

        // remove old settings after destruction
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ZOOM_LEVEL);
        editor.remove(CENTER_LAT);
        editor.remove(CENTER_LNG);
        editor.apply();
    }

    /**
     * @return the map file in the content directory.
     */
    private File getMapFile() {
        // The map file is read from the content directory under the name content.map.
        return new File(Helpers.CONTENT_DIR_PATH_BASE, MAPFILE);
    }

    // shows a simple tutorial (only on the first run, always in debug mode)
    private void showTutorial(final int row) {
        // Each row has its own preference flag, e.g. "mapTutorial_0" for row 0.
        final String key = "mapTutorial_" + String.valueOf(row);
        // Row 0 is shown once its flag is unset and the row is in range; in debug mode it is shown
        // every time.
        if ((!prefs.getBoolean(key, false) && row < tutorialData.length) || Helpers.isDebug(this)) {
            // The overlay fades in from alpha 0 to 1 over 500 ms.
            tutorialOverlay.setVisibility(View.VISIBLE);
            tutorialOverlay.setAlpha(0.0f);
            tutorialOverlay.animate().alpha(1.0f).setDuration(500).start();

            String tutorialText = tutorialData[row];
            if (Helpers.getWatchShape() == Helpers.WatchShape.RECT) {
                // On rectangular watches "for " is stripped from the text; neither current entry
                // contains it, so both stay unchanged.
                tutorialText = tutorialText.replace("for ", "");
            }
            tutorialRightText.setText(tutorialText);

            // if there is another row, show it as well
            tutorialDownPanel.setVisibility(row + 1 >= tutorialData.length ? View.GONE : View.VISIBLE);
            if (row + 1 < tutorialData.length) {
                String tutorialText2 = tutorialData[row + 1];
                if (Helpers.getWatchShape() == Helpers.WatchShape.RECT) {
                    tutorialText2 = tutorialText2.replace("for ", "");
                }
                tutorialDownText.setText(tutorialText2);
            }

            Timer movingTimer = new Timer();
            // After 3000 ms the fade-out is posted to the UI thread, because view animation must
            // start there.
            movingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The 200 ms fade-out ends by hiding the overlay and restoring its
                            // alpha, so the layout state matches what setupTutorial left.
                            tutorialOverlay.animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    tutorialOverlay.setVisibility(View.GONE);
                                    tutorialOverlay.setAlpha(1.0f);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The row's flag is set only after the fade finishes, so a
                                    // tutorial cut short before then is shown again on the next
                                    // start.
                                    editor.putBoolean(key, true);
                                    editor.apply();

                                    // The dismiss intro is requested only after the tutorial has
                                    // faded out, so the two overlays appear one after the other.
                                    mDismissOverlayView.showIntroIfNecessary();
                                }
                            }).start();
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Marker for a hotel, restaurant or bar that keeps its whole category collection, set by
     * createTappablePlaceMarker right after construction. A tap inside the icon opens
     * PlaceDetailsActivity for the place nearest the tapped point, passing its id and category,
     * and returns true.
     */
    private class PlaceMarker extends Marker {

        private Collection<Place> places = null;

        public PlaceMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
            super(latLong, bitmap, horizontalOffset, verticalOffset);
        }

        public void setPlaces(Collection<Place> places) {
            this.places = places;
        }

        @Override
        public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
            if (contains(viewPosition, tapPoint)) {
                Log.w("Tapp", "The Marker was touched with onTap: " + getLatLong().toString());

                // Nearest to the tap within this marker's category only, so a tap on a hotel icon
                // cannot resolve to a bar.
                Place place = findClosestsPlace(places, geoPoint);
                Intent myIntent = new Intent();
                myIntent.putExtra(PlaceDetailsActivity.PLACE_ID_EXTRA_NAME, place.getId());
                myIntent.putExtra(PlaceDetailsActivity.PLACE_TYPE_EXTRA_NAME, place.getCategory());
                myIntent.setClass(MapActivity.this, PlaceDetailsActivity.class);
                startActivity(myIntent);
                return true;
            }
            return false;
        }
    }
}
