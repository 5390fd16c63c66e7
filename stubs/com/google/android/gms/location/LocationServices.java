// Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the fused
// provider hands requests on to Android's LocationManager (GPS provider, of the application context).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocation();

    private LocationServices() {
    }

    private static final class FusedLocation implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> wrappers =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        // A new request for the same listener replaces its earlier one.
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            // No connection check is made here, whereas the real API throws when the client is not
            // connected.
            LocationManager manager = manager(client);
            android.location.LocationListener wrapper = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            synchronized (wrappers) {
                android.location.LocationListener old = wrappers.put(listener, wrapper);
                if (old != null) {
                    manager.removeUpdates(old);
                }
                // Only the interval is passed on here, with no minimum distance, and priority and
                // fastest interval are dropped, whereas the real fused provider uses both.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, wrapper,
                        Looper.getMainLooper());
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            synchronized (wrappers) {
                android.location.LocationListener wrapper = wrappers.remove(listener);
                if (wrapper != null) {
                    manager(client).removeUpdates(wrapper);
                }
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }
    }
}
