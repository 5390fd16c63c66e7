/*
 * Tests the watch start and the guide's grid. The covered steps are unpacking the content, the
 * first page's labels, cancelling the splash and moving between rows and columns. A kept details
 * card must follow the active POI. The guide must open at a forwarded POI and list the nearest POI
 * first in the chosen units. It must also keep the screen on when the setting says so. The text
 * helper reads a TextView and turns non-breaking spaces into plain ones, so the expected strings
 * can use ordinary spaces.
 */
package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The watch start and the guide's grid.
 */
public class WatchTest extends GuideTestBase {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString().replace('\u00A0', ' ');
    }

    @Test
    public void splashUnpacksTheGuideOpensItAndCloses() {
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));

        // startProcess cleared CONTENT_DIR_PATH_BASE, so these files prove the splash unpacked the
        // guide again.
        assertTrue(new File(Helpers.CONTENT_DIR_PATH_BASE, "content.xml").exists());
        assertTrue(new File(Helpers.CONTENT_DIR_PATH_BASE, "images/flags48/zw.png").exists());
        assertEquals("Rome", Helpers.getContent(guide).getTitle());

        View pager = guide.findViewById(R.id.pager);
        assertEquals("Rome\nGuide", text(pager, R.id.wearLabel));
        assertEquals("5", text(pager, R.id.counter_text));
        assertNotNull(((ImageView) pager.findViewById(R.id.country_flag)).getDrawable());

        // After a long run the data listener must be running, and the guide must still be on top
        // and not finishing. Closing the splash must not take the guide with it.
        host.run(8000);
        assertNotNull(host.service(DataListenerService.class));
        assertEquals(guide, host.top());
        assertTrue(guide.getFragmentManager() != null && !guide.isFinishing());
    }

    @Test
    public void backCancelsTheSplash() {
        // The splash's loading thread stores the guide it parsed through Helpers' lock, so holding
        // that lock keeps the thread from going on until back has been pressed.
        synchronized (Helpers.class) {
            // Back is pressed while the loading thread is still blocked on Helpers' lock.
            SplashActivity splash = host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            splash.onBackPressed();
        }
        // The loading thread's last step starts the link.
        for (int i = 0; i < 100 && host.service(DataListenerService.class) == null; i++) {
            host.run(50);
        }
        // Once the link has started, the splash must not have gone on to the guide.
        assertFalse(host.top() instanceof GuideActivity);
    }

    @Test
    public void guideGoesFromNeighbourhoodsToAPoisDetailsAndOpensSettings() {
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);

        // setCurrentItem takes the row and then the column. Row 1 is the neighbourhoods, row 2 the
        // POIs of the chosen one, row 3 the chosen POI's cards.
        pager.setCurrentItem(1, 1);
        assertEquals("Ancient Rome", text(pager, R.id.title));
        pager.setCurrentItem(2, 0);
        assertEquals("Colosseum", text(pager, R.id.wearLabel));
        pager.setCurrentItem(3, 4);
        assertEquals(guide.getString(R.string.contact), text(pager, R.id.title));
        assertTrue(text(pager, R.id.text).contains("Phone"));
        // A POI without phone or e-mail has no contact card: its fifth card shows it on the map.
        pager.setCurrentItem(2, 1);
        pager.setCurrentItem(3, 4);
        assertEquals(guide.getString(R.string.shon_on_map), text(pager, R.id.action_label));

        // With neither rates nor weather, the main row is: guide, info, map, settings.
        pager.setCurrentItem(0, 3);
        // Column 3 is the settings card here, and its action button opens SettingsActivity.
        pager.findViewById(R.id.action_button).performClick();
        host.run(200);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void aDetailsCardKeptByThePagerFollowsTheChosenPoi() {
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);
        GuideGridPagerAdapter adapter = (GuideGridPagerAdapter) pager.getAdapter();
        pager.setCurrentItem(1, 1);
        pager.setCurrentItem(2, 0);
        pager.setCurrentItem(3, 4);
        // The contact TextView is held across the changes below. The same view must update as the
        // active POI changes.
        TextView contact = (TextView) pager.findViewById(R.id.text);

        // The user picks another POI of the row while the pager keeps the contact card.
        adapter.setActivePage(2, 1);
        // For the second POI, which has no contact data, the held view must be hidden or not list
        // a phone.
        assertFalse(contact.getVisibility() == View.VISIBLE && contact.getText().toString().contains("Phone"));
        adapter.setActivePage(2, 0);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertTrue(contact.getText().toString().contains("Phone"));
    }

    @Test
    public void guideOpensAtThePoiTheSplashWasGiven() {
        Intent intent = new Intent(SplashActivity.FORWARD_TO_POI_ACTION);
        intent.putExtra(SplashActivity.POI_ID_EXTRA_NAME, "forum");
        GuideActivity guide = startWatch(intent);
        GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);

        // getCurrentItem gives the column as x and the row as y. The forum sits at column 1 of row
        // 2.
        assertEquals(new Point(1, 2), pager.getCurrentItem());
        assertEquals("Roman Forum", text(pager, R.id.wearLabel));
    }

    @Test
    public void guideListsTheNearestFirstWithDistancesInTheChosenUnits() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefDistanceUnits", "1").commit();
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));
        GridViewPager pager = (GridViewPager) guide.findViewById(R.id.pager);
        pager.setCurrentItem(1, 0);

        // The fix is near Piazza Navona, so after sorting it must come first in the row.
        simulateLocation(41.8990, 12.4730);
        host.run(100);

        pager.setCurrentItem(2, 0);
        assertEquals("Piazza Navona", text(pager, R.id.wearLabel));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.distance_container).getVisibility());
        // The distance rounds to 0.0 at this fix. The label must also be visible, with the unit.
        assertEquals("0.0 mi", text(pager, R.id.wearDistance));
        pager.setCurrentItem(2, 2);
        assertTrue(text(pager, R.id.wearDistance).endsWith(" mi"));
    }

    @Test
    public void guideKeepsTheScreenOnWhenTheSettingSaysSo() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefKeepScreenOn", true).commit();
        GuideActivity guide = startWatch(new Intent(Intent.ACTION_MAIN));

        int flags = guide.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
