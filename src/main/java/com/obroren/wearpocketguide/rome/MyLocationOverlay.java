package com.obroren.wearpocketguide.rome;

import android.content.Context;
import android.location.Location;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Map layer that draws the given bitmap at the last known location. Nothing is drawn before the
 * first fix.
 */
public class MyLocationOverlay extends Marker {

    private final MapViewPosition mapViewPosition;
    private boolean centerAtNextFix = false;

    public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
        super(null, bitmap, 0, 0);
        this.mapViewPosition = mapViewPosition;
    }

    /**
     * With centerAtFirstFix the map is moved to the next location that arrives.
     */
    public void enableMyLocation(boolean centerAtFirstFix) {
        centerAtNextFix = centerAtFirstFix;
    }

    public void onLocationChanged(Location location) {
        LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
        setLatLong(latLong);

        if (centerAtNextFix) {
            centerAtNextFix = false;
            mapViewPosition.setCenter(latLong);
        }
        requestRedraw();
    }
}
