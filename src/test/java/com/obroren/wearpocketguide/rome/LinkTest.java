package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.data.WeatherPrediction;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

import webstandin.WebServicesStandIn;

/**
 * The link between the two halves: the watch's requests, the phone's answers.
 */
public class LinkTest extends GuideTestBase {

    /**
     * Polls up to 50 runs, stopping once both Helpers lists are non-null. An empty list counts as
     * arrived, which is why the services-down test can assert size 0. One more run follows, so
     * that work queued when the data landed is done before the assertions.
     */
    private void waitForTheLink() {
        for (int i = 0; i < 50 && (Helpers.getRates() == null || Helpers.getForecasts() == null); i++) {
            host.run(100);
        }
        host.run(100);
    }

    @Test
    @Config(qualifiers = "w240dp-h240dp")
    public void watchStartBringsRatesAndAForecastWithIconsIntoTheGuide() throws IOException {
        WebServicesStandIn webServices = WebServicesStandIn.start(0);
        System.setProperty("http.proxyPort", String.valueOf(webServices.getPort()));
        try {
            GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
            waitForTheLink();

            assertEquals(3, Helpers.getRates().size());
            for (ExchangeRate rate : Helpers.getRates()) {
                assertEquals("EUR", rate.getToCurrencyCode());
                assertTrue(rate.getRate() > 0);
            }
            assertEquals(3, Helpers.getForecasts().size());
            for (WeatherPrediction forecast : Helpers.getForecasts()) {
                // Each forecast's icon must have been fetched and cached as a non-empty file under
                // WEATHER_CACHE_DIR_PATH.
                assertTrue(new File(WeatherPrediction.WEATHER_CACHE_DIR_PATH, forecast.getFilename()).length() > 0);
            }

            GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);
            // With rates and weather present, row 0 runs guide, info, weather (column 2), rates
            // (3), map (4).
            pager.setCurrentItem(0, 2);
            host.run(100);
            ViewGroup panels = (ViewGroup) pager.findViewById(R.id.weather_container);
            assertEquals(3, panels.getChildCount());
            for (int i = 0; i < 3; i++) {
                // Each of the three panels must have been laid out with a real width, not just
                // added.
                assertTrue(panels.getChildAt(i).getWidth() > 0);
            }
            // The system rebuilds a card, as after a change of configuration, from what it kept.
            ActivityController<GuideActivity> rebuilt = Robolectric.buildActivity(GuideActivity.class).setup();
            ((GridViewPager) rebuilt.get().findViewById(R.id.pager)).setCurrentItem(0, 2);
            rebuilt.recreate();
            int rebuiltCards = 0;
            // The rebuilt activity must hold exactly one weather card, and it must again show
            // three panels after recreate.
            for (Fragment card : rebuilt.get().getFragmentManager().getFragments()) {
                if (card instanceof WeatherCardFragment) {
                    assertEquals(3, ((ViewGroup) card.getView().findViewById(R.id.weather_container)).getChildCount());
                    rebuiltCards++;
                }
            }
            assertEquals(1, rebuiltCards);
            // Tears the rebuilt activity down so it does not outlive the test next to the host's
            // own.
            rebuilt.pause().stop().destroy();

            pager.setCurrentItem(0, 3);
            assertEquals(3, ((ViewGroup) pager.findViewById(R.id.cc_rates_container)).getChildCount());
            String date = ((TextView) pager.findViewById(R.id.cc_rates_date)).getText().toString();
            assertTrue(date, date.matches("Rates of \\d{4}-\\d{2}-\\d{2}"));
            pager.setCurrentItem(0, 4);
            assertEquals(guide.getString(R.string.show_map), ((TextView) pager.findViewById(R.id.action_label)).getText().toString());
        } finally {
            webServices.stop();
        }
    }

    @Test
    public void withTheWebServicesDownTheGuideShowsNeitherCard() {
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        waitForTheLink();

        assertEquals(0, Helpers.getRates().size());
        assertEquals(0, Helpers.getForecasts().size());
        GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);
        pager.setCurrentItem(0, 2);
        // With no weather data, column 2 is the map card, so no weather container exists anywhere
        // in the pager.
        assertNull(pager.findViewById(R.id.weather_container));
        assertEquals(guide.getString(R.string.show_map), ((TextView) pager.findViewById(R.id.action_label)).getText().toString());
    }

    @Test
    public void trackingSwitchedFromTheWatchSettingsStartsAndStopsTrackingService() {
        startWatch(new Intent(Intent.ACTION_MAIN));
        SettingsActivity settings = host.open(SettingsActivity.class, new Intent());
        // The list view's first child holds the settings rows. Row 1 is the tracking toggle, so
        // the first click turns tracking on and the second turns it off.
        ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.sample_list_view)).getChildAt(0);

        rows.getChildAt(1).performClick();
        host.run(500);
        assertNotNull(host.service(TrackingService.class));

        rows.getChildAt(1).performClick();
        host.run(500);
        assertNull(host.service(TrackingService.class));
    }

    @Test
    public void aCommittedPurchaseIsAcknowledgedByTheWatch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The flag is committed before MainActivity opens, so the phone sees it at start.
        prefs.edit().putBoolean("adsRemovedPref", true).commit();

        host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        host.run(500);

        assertTrue(prefs.getBoolean("purchaseCommittedPref", false));
    }
}
