/*
 * Shows the details of a bar, restaurant or hotel as a one-row grid of pages, with a short overlay
 * that explains the gestures. onCreate needs the place id and type in the intent extras, finds the
 * matching Place in the content lists, and sets the layout. The views exist only after the
 * WatchViewStub inflates, so the tutorial views, the pager, its PlaceGridPagerAdapter and the dots
 * indicator are all set up in that callback, followed by showTutorial(0). showTutorial records
 * each shown step in the default shared preferences, so a step appears once unless debug mode is
 * on.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.data.Place;
import com.obroren.wearpocketguide.rome.interfaces.OnFragmentInteractionListener;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class PlaceDetailsActivity extends Activity implements OnFragmentInteractionListener {

    /**
     * Both extras must be present, or the activity finishes at once.
     */
    public static final String PLACE_ID_EXTRA_NAME = "PLACE_ID";
    public static final String PLACE_TYPE_EXTRA_NAME = "PLACE_TYPE";
    private Place place;
    private PlaceGridPagerAdapter adapter;
    private GridViewPager pager;

    private View tutorialOverlay = null;
    private View tutorialRightPanel = null;
    private TextView tutorialTitle = null;
    private TextView tutorialRightText = null;
    private ImageView tutorialRightIcon = null;
    private View tutorialDownPanel = null;
    private TextView tutorialDownText = null;
    private ImageView tutorialDownIcon = null;
    /**
     * Tutorial steps by index. showTutorial puts entry i on the right panel and entry i + 1 on the
     * down panel.
     */
    private String[] tutorialData = {"place info", "to exit"};
    private SharedPreferences prefs;

    /**
     * Keeps references to the overlay's views and hides the overlay until showTutorial runs. It
     * must be given the inflated stub.
     */
    private void setupTutorial(WatchViewStub stub){

        tutorialTitle = (TextView) stub.findViewById(R.id.tutorial_title);
        tutorialOverlay = stub.findViewById(R.id.tutorial_overlay);
        tutorialRightPanel = stub.findViewById(R.id.tutorial_right_panel);
        tutorialRightText = (TextView) stub.findViewById(R.id.tutorial_right_text);
        tutorialRightIcon = (ImageView) stub.findViewById(R.id.tutorial_right_icon);
        tutorialDownPanel = stub.findViewById(R.id.tutorial_down_panel);
        tutorialDownText = (TextView) stub.findViewById(R.id.tutorial_down_text);
        tutorialDownIcon = (ImageView) stub.findViewById(R.id.tutorial_down_icon);
        tutorialOverlay.setVisibility(View.GONE);
        tutorialDownIcon.setImageResource(R.drawable.swipe_left);
    }

    // Returns the place with the given id, or null if there is none.
    private Place getPlaceById(Collection<Place> placeLib, String placeId) {
        for (Place p : placeLib) {
            if (p.getId().equals(placeId)) {
                return (p);
            }
        }

        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without both extras there is nothing to show, so the activity closes before any content
        // or layout is loaded.
        if (getIntent() == null || !getIntent().hasExtra(PLACE_ID_EXTRA_NAME) || !getIntent().hasExtra(PLACE_TYPE_EXTRA_NAME)) {
            finish();
        } else {


            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String placeCategory = getIntent().getExtras().getString(PLACE_TYPE_EXTRA_NAME);
            String placeId = getIntent().getExtras().getString(PLACE_ID_EXTRA_NAME);
            // The type selects which content list to search. Any other type, or an id that isn't
            // found, leaves place null.
            if ("Bar".equals(placeCategory)) {
                place = getPlaceById(Helpers.getContent(this).getBars(), placeId);
            }
            if ("Restaurant".equals(placeCategory)) {
                place = getPlaceById(Helpers.getContent(this).getRestaurants(), placeId);
            }
            if ("Hotel".equals(placeCategory)) {
                place = getPlaceById(Helpers.getContent(this).getHotels(), placeId);
            }


            setContentView(R.layout.activity_place_details);

            final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

            // The round or rectangular layout is inflated later, so every findViewById on its
            // views has to wait for this callback.
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                @Override
                public void onLayoutInflated(WatchViewStub stub) {
                    setupTutorial(stub);
                    pager = (GridViewPager) findViewById(R.id.pager);
                    adapter = new PlaceGridPagerAdapter(PlaceDetailsActivity.this, getFragmentManager());
                    adapter.setPlace(place);
                    pager.setAdapter(adapter);

                    DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.page_indicator);
                    dotsPageIndicator.setPager(pager);


                    showTutorial(0);
                }

            });

        }

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void showTutorial(int currentItem){
        // One preference flag per tutorial step, such as "placeTutorial_0".
        final String key = "placeTutorial_" + String.valueOf(currentItem);// key by row

        // Shown when the step is unseen and within tutorialData, or whenever debug mode is on.
        if ( !prefs.getBoolean(key, false) && currentItem < tutorialData.length || Helpers.isDebug(this) )
        {
            tutorialOverlay.setVisibility(View.VISIBLE);
            tutorialOverlay.setAlpha(0);

            tutorialOverlay.animate().alpha(1).setDuration(500).start();

            String text = tutorialData[currentItem];
            if ( Helpers.getWatchShape() == Helpers.WatchShape.RECT) {
                text = text.replace("for ", "");
            }
            tutorialRightText.setText(text);

            // The down panel is shown only when a next step exists. For step 0 of two it shows "to
            // exit".
            tutorialDownPanel.setVisibility((currentItem + 1) < tutorialData.length ? View.VISIBLE : View.GONE);
            if ( (currentItem + 1) < tutorialData.length)
            {
                String text2 = tutorialData[currentItem + 1];
                if ( Helpers.getWatchShape() == Helpers.WatchShape.RECT) {
                    text2 = text2.replace("for ", "");
                }
                tutorialDownText.setText(text2);
            }

            // After 3000 ms the overlay fades out. The timer runs on its own thread, so the view
            // work is posted to the UI thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The single task is done: the timer's thread may end.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only after the 200 ms fade ends is the overlay hidden and its alpha
                            // reset to 1, and the step marked as seen.
                            tutorialOverlay.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    tutorialOverlay.setVisibility(View.GONE);
                                    tutorialOverlay.setAlpha(1);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(key, true);
                                    editor.apply();
                                }
                            }).start();
                        }
                    });
                }
            }, 3000);
        }
    }
}
