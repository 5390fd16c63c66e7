/*
 * Shows one landmark, picked by the POI_ID string extra, as swipeable cards on a watch, with a
 * first-run hint overlay. onCreate looks up the landmark through Helpers.getContent, then waits
 * for the WatchViewStub to inflate its layout before wiring any views. setupTutorial must run
 * before showTutorial(0), because the overlay fields it fills are what showTutorial reads. The
 * adapter gets the landmark before it is attached to the pager, and the dots indicator follows
 * that pager. The hint fades in, stays three seconds, fades out, and only then is it marked seen
 * in the default shared preferences.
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

import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.interfaces.OnFragmentInteractionListener;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.Timer;
import java.util.TimerTask;

public class LandmarkDetailsActivity extends Activity implements OnFragmentInteractionListener {


    /************************/
    /* Statics              */
    /************************/

    public static final String POI_ID_EXTRA_NAME = "POI_ID";

    /************************/
    /* Parameters           */
    /************************/

    private LandmarkGridPagerAdapter adapter;

    private GridViewPager pager;

    private LocationDescriptor landmark = null;

    private SharedPreferences prefs;


    // Tutorial
    private TextView tutorialTitle = null;
    private View tutorialOverlay = null;
    private View tutorialRightPanel = null;
    private TextView tutorialRightText = null;
    private ImageView tutorialRightIcon = null;
    private View tutorialDownPanel = null;
    private TextView tutorialDownText = null;
    private ImageView tutorialDownIcon = null;

    /**
     * Entry n is the hint for tutorial page n; the entry after it, when present, fills the down
     * panel.
     */
    private String[] tutorialData = {
            "sight info",
            "to exit"
    };

    /************************/
    /* Helper methods       */
    /************************/

    private void setupTutorial(WatchViewStub stub) {
        tutorialTitle = (TextView) stub.findViewById(R.id.tutorial_title);

        tutorialOverlay = stub.findViewById(R.id.tutorial_overlay);
        tutorialRightPanel = stub.findViewById(R.id.tutorial_right_panel);
        tutorialRightText = (TextView) stub.findViewById(R.id.tutorial_right_text);
        tutorialRightIcon = (ImageView) stub.findViewById(R.id.tutorial_right_icon);
        tutorialDownPanel = stub.findViewById(R.id.tutorial_down_panel);
        tutorialDownText = (TextView) stub.findViewById(R.id.tutorial_down_text);
        tutorialDownIcon = (ImageView) stub.findViewById(R.id.tutorial_down_icon);

        // Starts hidden so nothing is shown until showTutorial decides whether this hint should
        // appear.
        tutorialOverlay.setVisibility(View.GONE);
        tutorialDownIcon.setImageResource(R.drawable.swipe_left);
    }


    /************************/
    /* Overrides            */
    /************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the landmark id nothing can be looked up, so the activity closes; the return
        // stops the rest of onCreate from running after finish().
        if(getIntent() == null || !getIntent().hasExtra(POI_ID_EXTRA_NAME)) {
            finish();
            return;
        }

        // Loaded here, before the layout listener can fire, because showTutorial reads prefs
        // inside that callback.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The looked-up descriptor is handed to the adapter as-is.
        landmark = Helpers.getContent(this).getPOIbyID(getIntent().getExtras().getString(POI_ID_EXTRA_NAME));

        setContentView(R.layout.activity_landmark_details);

        // Setup tutorial
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // Views exist only after the stub inflates its shape-specific layout, so every lookup
        // happens in this callback rather than right after setContentView.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                setupTutorial(stub);

                pager = (GridViewPager) findViewById(R.id.pager);
                adapter = new LandmarkGridPagerAdapter(LandmarkDetailsActivity.this, getFragmentManager());
                adapter.setLandmark(landmark);
                pager.setAdapter(adapter);

                final DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.page_indicator);
                dotsPageIndicator.setPager(pager);

                showTutorial(0);
            }
        });

    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        //you can leave it empty
    }

    private void showTutorial(int page) {
        // Each page has its own key, so page 0 uses landmarkTutorial_0, and marking one page seen
        // leaves the other pages' hints unaffected.
        final String key = "landmarkTutorial_" + String.valueOf(page);

        // && binds tighter than ||. So when Helpers.isDebug is true the hint shows every time,
        // ignoring both the stored flag and the page bound. Otherwise it needs an unseen key and a
        // page inside tutorialData.
        if(!prefs.getBoolean(key,false) && page < tutorialData.length || Helpers.isDebug(this)) {
            tutorialOverlay.setVisibility(View.VISIBLE);
            // Alpha is set to 0 right after the overlay becomes visible, so the 500 ms fade always
            // starts from transparent.
            tutorialOverlay.setAlpha(0f);
            tutorialOverlay.animate().alpha(1f).setDuration(500).start();

            String rightText = tutorialData[page];
            // On rectangular watches every "for " is removed from the hint text before it is
            // shown.
            if (Helpers.getWatchShape() == Helpers.WatchShape.RECT)
                rightText = rightText.replace("for ", "");
            tutorialRightText.setText(rightText);

            // For page 0: 0 + 1 < 2, so the down panel shows "to exit". A last page would hide the
            // panel and leave its text untouched.
            tutorialDownPanel.setVisibility(page + 1 < tutorialData.length ? View.VISIBLE : View.GONE);
            if(page + 1 < tutorialData.length) {
                String downText = tutorialData[page+1];
                if (Helpers.getWatchShape() == Helpers.WatchShape.RECT)
                    downText = downText.replace("for ", "");
                tutorialDownText.setText(downText);
            }

            // A new Timer is made on each call, and its task fires once after 3000 ms on the
            // timer's own thread, so the view work is posted back with runOnUiThread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The single task is done: the timer's thread may end.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tutorialOverlay.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    tutorialOverlay.setVisibility(View.GONE);
                                    // Alpha goes back to 1 so the hidden overlay is left fully
                                    // opaque for any later visibility change.
                                    tutorialOverlay.setAlpha(1f);

                                    // The seen flag is saved only when the fade-out finishes, and
                                    // apply() writes it without blocking the UI thread.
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
