package com.obroren.wearpocketguide.rome;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test runs the app as a fresh process under the Host. The web services are unreachable
 * unless a test starts their stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuideTestBase {

    protected Host host;

    @Before
    public void startProcess() {
        // Robolectric keeps the app's static fields from test to test; a new process has none.
        Helpers.setContent(null);
        Helpers.CONTENT_DIR_PATH_BASE = null;
        Helpers.setRates(null);
        Helpers.setForecasts(null);
        Helpers.setSortType(0);
        Helpers.setCurrentLocation(null);
        Helpers.setWatchShape(Helpers.WatchShape.RECT);
        MainActivity.AdsRemoved = false;
        // A closed port: requests to the web services fail at once.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        host = new Host();
    }

    @After
    public void endProcess() {
        host.close();
    }

    /**
     * Runs the watch start until the guide shows.
     */
    protected GuideActivity startWatch(Intent intent) {
        host.open(SplashActivity.class, intent);
        for (int i = 0; i < 100 && !(host.top() instanceof GuideActivity); i++) {
            host.run(50);
        }
        return (GuideActivity) host.top();
    }

    /**
     * Hands the app a GPS fix at the given point, as the device's location provider would.
     */
    protected Location simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        return location;
    }
}
