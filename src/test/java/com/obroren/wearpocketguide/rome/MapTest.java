/*
 * Tests MapActivity as opened from the guide. It checks which marker bitmaps stand for POIs and
 * places, where a tap on a marker leads, how Show on map centres the view, how a GPS fix moves the
 * own-location overlay, and when the trial blur appears. Markers are told apart by comparing their
 * bitmaps pixel for pixel with the star drawables. The tap helper finds a marker layer by its
 * exact LatLong and calls its onTap directly. Preferences are committed before the activities that
 * read them are opened.
 */
package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.Place;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The watch's map. */
public class MapTest extends GuideTestBase {

    /**
     * The default shared preferences of the Robolectric application. Tests edit them before
     * startWatch or host.open so the activities see the values.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static MapView mapView(MapActivity map) {
        // The map view is taken as the first child of map_container.
        return (MapView) ((ViewGroup) map.findViewById(R.id.map_container)).getChildAt(0);
    }

    private static LatLong latLong(Location loc) {
        return new LatLong(loc.getLatitude(), loc.getLongitude());
    }

    private static android.graphics.Bitmap icon(MapActivity map, int id) {
        // Turns the drawable into a mapsforge bitmap and back, the same way marker bitmaps are
        // read below, so sameAs compares like with like.
        return AndroidGraphicFactory.getBitmap(AndroidGraphicFactory.convertToBitmap(map.getResources().getDrawable(id)));
    }

    // The guide's map card: column 2 while no rates or weather came.
    private MapActivity openMap(GuideActivity guide) {
        ((GridViewPager) guide.findViewById(R.id.pager)).setCurrentItem(0, 2);
        // In this state column 2 is the map card, and its action button opens MapActivity. The run
        // lets the new activity come to the top.
        guide.findViewById(R.id.action_button).performClick();
        host.run(300);
        return (MapActivity) host.top();
    }

    private boolean tap(MapActivity map, LatLong at) {
        // The LatLong is projected to a pixel, and that point is passed as both arguments to
        // onTap. Only a marker at exactly the same LatLong is tapped. With none there the result
        // is false, so a true result means such a marker existed and handled the tap.
        Point p = new MapViewProjection(mapView(map)).toPixels(at);
        for (Layer layer : mapView(map).getLayerManager().getLayers()) {
            if (layer instanceof Marker && at.equals(((Marker) layer).getLatLong())) {
                return layer.onTap(at, p, p);
            }
        }
        return false;
    }

    @Test
    public void mapShowsAStarPerPoiAndTheAllowedPlaces() {
        // Bars are hidden before the guide starts, so no bar marker should be on the map.
        prefs.edit().putBoolean("prefShowBars", false).commit();
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        GuideContent content = Helpers.getContent(guide);
        // A visited POI is expected to get the star_off bitmap; the others get star_on.
        content.getPOIbyID("forum").setVisited(true);
        MapActivity map = openMap(guide);

        android.graphics.Bitmap starOn = icon(map, R.drawable.star_on);
        android.graphics.Bitmap starOff = icon(map, R.drawable.star_off);
        int on = 0;
        List<LatLong> off = new ArrayList<LatLong>();
        List<LatLong> places = new ArrayList<LatLong>();
        for (Layer layer : mapView(map).getLayerManager().getLayers()) {
            // MyLocationOverlay is itself a Marker, so it is left out before the bitmaps are
            // sorted.
            if (layer instanceof Marker && !(layer instanceof MyLocationOverlay)) {
                Marker marker = (Marker) layer;
                android.graphics.Bitmap bitmap = AndroidGraphicFactory.getBitmap(marker.getBitmap());
                if (bitmap.sameAs(starOn)) {
                    on++;
                } else if (bitmap.sameAs(starOff)) {
                    off.add(marker.getLatLong());
                } else {
                    places.add(marker.getLatLong());
                }
            }
        }
        // The guide has five POIs: four unvisited stars on, plus the forum alone with its star
        // off.
        assertEquals(4, on);
        assertEquals(Collections.singletonList(latLong(content.getPOIbyID("forum").getHotPoint())), off);
        // The two hotels and the two restaurants, no bar.
        assertEquals(4, places.size());
        for (Place bar : content.getBars()) {
            assertFalse(places.contains(latLong(bar.getHotPoint())));
        }
    }

    @Test
    public void tapOnAStarOrABarOpensItsDetails() {
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        MapActivity map = openMap(guide);
        // The layer count is recorded before leaving the map. If returning to the map added its
        // markers again, the check after finish would fail.
        int layers = mapView(map).getLayerManager().getLayers().size();

        assertTrue(tap(map, latLong(Helpers.getContent(guide).getPOIbyID("colosseum").getHotPoint())));
        host.run(300);
        assertTrue(host.top() instanceof LandmarkDetailsActivity);
        assertEquals("colosseum", host.top().getIntent().getStringExtra("POI_ID"));

        host.top().finish();
        host.run(200);
        // Back on the map: each marker and the own-location overlay once.
        assertEquals(layers, mapView(map).getLayerManager().getLayers().size());
        // These are the bar_fori coordinates. This test leaves prefShowBars unset, unlike the one
        // above, and the tap must find that bar's marker.
        assertTrue(tap(map, new LatLong(41.8937, 12.4900)));
        host.run(300);
        assertTrue(host.top() instanceof PlaceDetailsActivity);
        assertEquals("bar_fori", host.top().getIntent().getStringExtra("PLACE_ID"));
        assertEquals("Bar", host.top().getIntent().getStringExtra("PLACE_TYPE"));
    }

    @Test
    public void showOnMapCentresOnThePoiAndOwnLocationFollowsGps() {
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);
        // The steps go row 1, column 1, then row 2, column 1 (the Roman Forum), then row 3, column
        // 4. The forum has no phone or e-mail, so that fifth card is Show on map.
        pager.setCurrentItem(1, 1);
        pager.setCurrentItem(2, 1);
        pager.setCurrentItem(3, 4);
        pager.findViewById(R.id.action_button).performClick();
        host.run(300);
        MapView mapView = mapView((MapActivity) host.top());

        LatLong forum = latLong(Helpers.getContent(guide).getPOIbyID("forum").getHotPoint());
        assertEquals(15, mapView.getModel().mapViewPosition.getZoomLevel());
        assertEquals(forum.latitude, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-5);
        assertEquals(forum.longitude, mapView.getModel().mapViewPosition.getCenter().longitude, 1e-5);

        Location here = simulateLocation(41.8950, 12.4800);
        host.run(300);
        Layers layers = mapView.getLayerManager().getLayers();
        // The own-location overlay is expected as the last layer, moved to the simulated fix.
        assertEquals(latLong(here), ((MyLocationOverlay) layers.get(layers.size() - 1)).getLatLong());
    }

    @Test
    public void trialBlurShowsUntilThePurchaseIsCommitted() {
        startWatch(new Intent(Intent.ACTION_MAIN));
        prefs.edit().putBoolean("purchaseCommittedPref", true).commit();
        // The first map opens with the purchase committed; the second opens after the flag is
        // turned back off.
        MapActivity paid = host.open(MapActivity.class, new Intent());
        prefs.edit().putBoolean("purchaseCommittedPref", false).commit();
        MapActivity trial = host.open(MapActivity.class, new Intent());
        View blur = trial.findViewById(R.id.blur_trial);
        assertEquals(View.GONE, blur.getVisibility());

        for (int i = 0; i < 100 && blur.getVisibility() != View.VISIBLE; i++) {
            host.run(100);
        }
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertEquals(View.VISIBLE, trial.findViewById(R.id.msg_trial).getVisibility());
        // Both maps exist at once, and the flag is false by the end. The paid map's blur must
        // still stay GONE, so each map goes by the flag as it stood when it opened.
        assertEquals(View.GONE, paid.findViewById(R.id.blur_trial).getVisibility());
    }
}
