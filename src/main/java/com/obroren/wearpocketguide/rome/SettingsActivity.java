/*
 * Shows a wearable list of settings, each a SettingsOption that cycles through a fixed list of
 * States. The constructor builds the options, and onCreate moves each one to the state that
 * matches its stored preference. The adapter then shows each row's current state by list position.
 * Tapping a row advances its option, saves the new value to the default shared preferences and
 * runs any listener on that state. The tracking listeners start DataListenerService with a stop or
 * start action.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.ArrayList;

/**
 * Activity where user could change application settings.
 */
public class SettingsActivity extends Activity implements WearableListView.ClickListener {
	/**
	 * Built by the constructor; item views and the adapter look options up in it by list
	 * position.
	 */
	private ArrayList<SettingsOption> items;
	/**
	 * Set in onCreate; item clicks write through it, so a click can only be handled once onCreate
	 * has run.
	 */
	private SharedPreferences prefs = null;

    private WearableListView mListView;

    private float mDefaultCircleRadius;
    private float mSelectedCircleRadius;

    private MyListAdapter mAdapter;

    /**
     * The first State given to each SettingsOption is its index 0, shown until restoreState finds
     * a stored value that matches another state.
     */
    public SettingsActivity() {
		items = new ArrayList<SettingsOption>();

		State state = new State();
		state.iconId = R.drawable.ic_let_screen_sleep;
		state.preferenceType = State.PreferenceType.Boolean;
		state.text = "Allow sleep";
		// This default state keeps the constructor's boolValue of false, so a stored false maps to
		// "Allow sleep" and a stored true to "Keep screen on".
		SettingsOption so = new SettingsOption("prefKeepScreenOn", state);
		items.add(so);

		state = new State();
		state.iconId = R.drawable.ic_keep_screen_on;
		state.preferenceType = State.PreferenceType.Boolean;
		state.boolValue = true;
		state.text = "Keep screen on";
		so.addState(state);
		
		state = new State();
		state.iconId = R.drawable.ic_tracking_off;
		state.preferenceType = State.PreferenceType.Boolean;
		state.boolValue = false;
		// Runs from applySetting after false has been written to prefTracking.
		state.stateListener = new State.OnStateSelectedListener() {
			@Override
			public void onStateSelected(State state) {
				Intent intent = new Intent(SettingsActivity.this,
						DataListenerService.class);
				intent.setAction(DataListenerService.STOP_TRACKING_ACTION);
				startService(intent);
			}
		};
		state.text = "Tracking off";
		so = new SettingsOption("prefTracking", state);
		items.add(so);

		state = new State();
		state.iconId = R.drawable.ic_tracking_on;
		state.preferenceType = State.PreferenceType.Boolean;
		state.boolValue = true;
		state.stateListener = new State.OnStateSelectedListener() {
			@Override
			public void onStateSelected(State state) {
				Intent intent = new Intent(SettingsActivity.this,
						DataListenerService.class);
				intent.setAction(DataListenerService.START_TRACKING_ACTION);
				startService(intent);
			}
		};
		state.text = "Tracking on";
		so.addState(state);

		// The zoom option is added only on rectangular watches, so the list has two rows on other
		// shapes and three on rectangular ones.
		if (Helpers.getWatchShape() == Helpers.WatchShape.RECT) {
			state = new State();
			state.iconId = R.drawable.ic_zoom_map_show;
			state.preferenceType = State.PreferenceType.Boolean;
			state.text = "Map zoom buttons on";
			state.boolValue = true;
			so = new SettingsOption("prefZoomMapShow", state);
			items.add(so);

			state = new State();
			state.iconId = R.drawable.ic_zoom_map_hide;
			state.preferenceType = State.PreferenceType.Boolean;
			state.boolValue = false;
			state.text = "Map zoom buttons off";
			so.addState(state);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = this.getResources();
        mDefaultCircleRadius = res.getDimension(R.dimen.default_settings_circle_radius);
        mSelectedCircleRadius = res.getDimension(R.dimen.selected_settings_circle_radius);

        // Get the list component from the layout of the activity
        mAdapter = new MyListAdapter();
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The list view exists only after the stub inflates its shape-specific layout, so
        // mListView stays null until this callback runs.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mListView = (WearableListView) stub.findViewById(R.id.sample_list_view);
                mListView.setAdapter(mAdapter);
                mListView.setClickListener(SettingsActivity.this);
            }
        });
        
        // An option whose key was never stored keeps index 0.
        for(SettingsOption so : items) {
			so.restoreState(prefs);
        }
    }

    // WearableListView click listener
    @Override
    public void onClick(WearableListView.ViewHolder v) {
    	
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    private final class MyItemView extends FrameLayout implements 
		WearableListView.OnCenterProximityListener, View.OnClickListener {

        final CircledImageView image;
        final TextView text;
        private float mScale;
        /**
         * The adapter rewrites this on every bind because a recycled view can stand for a
         * different row each time.
         */
        private int position = 0;

        public MyItemView(Context context) {
            super(context);

            View.inflate(context, R.layout.wearablelistview_item, this);
            image = (CircledImageView) findViewById(R.id.image);
            text = (TextView) findViewById(R.id.text);
            
            this.setOnClickListener(this);
        }
        
        public void setPosition(int pos) {
        	position = pos;
        }

        @Override
        public void onCenterPosition(boolean animate) {
            image.animate().scaleX(1f).scaleY(1f).alpha(1);
            text.animate().scaleX(1f).scaleY(1f).alpha(1);
        }

        @Override
        public void onNonCenterPosition(boolean animate) {
            // Rows away from the centre shrink to 80% and half opacity; onCenterPosition restores
            // full size and opacity.
            image.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
            text.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
        }

		@Override
		public void onClick(View v) {
			// For example, the tracking row at index 0 ("Tracking off") moves to index 1, writes
			// true to prefTracking, sends START_TRACKING_ACTION and then redraws this view with
			// the "Tracking on" icon and text.
			SettingsOption opt = items.get(position);
			State state = opt.nextState();
			opt.applySetting(prefs);
			image.setImageResource(state.iconId);
			text.setText(state.text);
		}

    }

    public class MyListAdapter extends WearableListView.Adapter {

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WearableListView.ViewHolder(new MyItemView(SettingsActivity.this));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            MyItemView itemView = (MyItemView)holder.itemView;
            
            holder.itemView.setTag(position);
            itemView.setPosition(position);
            
            // The current state is read at every bind, so a row that scrolls back into view shows
            // its latest value.
            State state = items.get(position).getCurentState();
            
            TextView view = (TextView) itemView.findViewById(R.id.text);
            view.setText(state.text);

            CircledImageView image = (CircledImageView) itemView.findViewById(R.id.image);
            image.setImageResource(state.iconId);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
