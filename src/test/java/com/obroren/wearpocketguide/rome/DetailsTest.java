/*
 * Checks the watch's details screens and settings through the host inherited from GuideTestBase.
 * Landmark pages are opened by POI_ID, place pages by PLACE_ID and PLACE_TYPE, and the settings
 * list directly. The details tests call startWatch first so guide content is loaded. Card texts
 * are read through one helper that maps non-breaking spaces to plain ones, so expected strings are
 * written with ordinary spaces.
 */
package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch's landmark and place details and its settings.
 */
public class DetailsTest extends GuideTestBase {

    /**
     * This throws if the id is missing or is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00A0', ' ');
    }

    private static GridViewPager pager(Activity activity) {
        return (GridViewPager) activity.findViewById(R.id.pager);
    }

    @Test
    public void landmarkDetailsShowThePoiThenItsCards() {
        startWatch(new Intent(Intent.ACTION_MAIN));
        Activity colosseum = host.open(LandmarkDetailsActivity.class, new Intent().putExtra("POI_ID", "colosseum"));
        GridViewPager pager = pager(colosseum);
        assertEquals("Colosseum", text(pager, R.id.wearLabel));
        int[] titles = {R.string.description, R.string.openning_hours, R.string.address, R.string.transport, R.string.contact};
        for (int i = 0; i < titles.length; i++) {
            // Row 0 holds the details: column 0 is the POI label page, and columns 1 to 5 are the
            // cards in this order.
            pager.setCurrentItem(0, i + 1);
            assertEquals(colosseum.getString(titles[i]), text(pager, R.id.title));
        }
        // After the loop the pager shows the last card, contact.
        assertTrue(text(pager, R.id.text).contains("+39 06 3996 7700"));
        // Six columns: the label page plus five cards.
        assertEquals(6, pager.getAdapter().getColumnCount(0));
        // run lets layout happen, so the page indicator has a measured width.
        host.run(100);
        int colosseumDots = colosseum.findViewById(R.id.page_indicator).getWidth();

        // No phone or e-mail: no contact card.
        Activity pantheon = host.open(LandmarkDetailsActivity.class, new Intent().putExtra("POI_ID", "pantheon"));
        assertEquals(5, pager(pantheon).getAdapter().getColumnCount(0));
        host.run(100);
        int pantheonDots = pantheon.findViewById(R.id.page_indicator).getWidth();
        assertTrue(pantheonDots > 0);
        // The indicator width is proportional to the page count: 6 pages for Colosseum and 5 for
        // Pantheon give 6 × Pantheon's width = 5 × Colosseum's.
        assertEquals(6 * pantheonDots, 5 * colosseumDots);
    }

    @Test
    public void placeDetailsShowItsCardsOnItsPriceBackground() {
        startWatch(new Intent(Intent.ACTION_MAIN));
        Activity bar = host.open(PlaceDetailsActivity.class,
                new Intent().putExtra("PLACE_ID", "bar_fori").putExtra("PLACE_TYPE", "Bar"));
        GridViewPager pager = pager(bar);
        // The first card shows the place's name as title and its description as text.
        assertEquals("Enoteca dei Fori", text(pager, R.id.title));
        assertTrue(text(pager, R.id.text).startsWith("A wine bar"));
        pager.setCurrentItem(0, 1);
        assertEquals(bar.getString(R.string.address), text(pager, R.id.title));
        pager.setCurrentItem(0, 2);
        assertEquals(bar.getString(R.string.openning_hours), text(pager, R.id.title));
        // No image: the background is the bar's price drawable (price category 1).
        android.graphics.Bitmap background = ((BitmapDrawable) pager.getChildAt(0).getBackground()).getBitmap();
        // sameAs compares pixels, so the background must match the decoded bar1 resource exactly.
        assertTrue(background.sameAs(BitmapFactory.decodeResource(bar.getResources(), R.drawable.bar1)));

        // No opening hours: two cards.
        Activity hotel = host.open(PlaceDetailsActivity.class,
                new Intent().putExtra("PLACE_ID", "hotel_fori").putExtra("PLACE_TYPE", "Hotel"));
        assertEquals("Palazzo dei Fori", text(pager(hotel), R.id.title));
        // Without opening hours only the first two cards remain.
        assertEquals(2, pager(hotel).getAdapter().getColumnCount(0));
    }

    @Test
    public void settingsRowsChangeOnTapAndAreRestored() {
        SettingsActivity settings = host.open(SettingsActivity.class, new Intent());
        // The list's first child holds the rows, and each row's text states its setting's current
        // value.
        ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.sample_list_view)).getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals("Allow sleep", text(rows.getChildAt(0), R.id.text));
        assertEquals("Tracking off", text(rows.getChildAt(1), R.id.text));
        assertEquals("Map zoom buttons on", text(rows.getChildAt(2), R.id.text));

        // A tap flips the setting, rewrites the row's text at once and stores the choice under
        // prefKeepScreenOn.
        rows.getChildAt(0).performClick();
        assertEquals("Keep screen on", text(rows.getChildAt(0), R.id.text));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("prefKeepScreenOn", false));
        settings.finish();
        // Finishing then running lets Host destroy this instance before the screen is opened
        // again.
        host.run(100);

        // Opened again, on a round watch: no zoom-buttons row, the choice kept.
        Helpers.setWatchShape(Helpers.WatchShape.ROUND);
        settings = host.open(SettingsActivity.class, new Intent());
        rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.sample_list_view)).getChildAt(0);
        // A round watch drops the zoom-buttons row, leaving 2, and the first row shows the stored
        // choice.
        assertEquals(2, rows.getChildCount());
        assertEquals("Keep screen on", text(rows.getChildAt(0), R.id.text));
    }
}
