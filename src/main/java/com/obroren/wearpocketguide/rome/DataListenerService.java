/*
 * Routes requests between watch and phone over the Wearable APIs. Intents sent to onStartCommand
 * become messages or data items. onMessageReceived answers rate and weather requests by publishing
 * data items and also drives tracking and POI reset, while onDataChanged stores arriving rates,
 * forecasts, preferences and purchase replies. One GoogleApiClient, connected in onCreate and
 * disconnected in onDestroy, is shared by every handler and by the worker threads they start. Data
 * items that must raise an event on every send carry a current-time stamp, since an unchanged item
 * raises no change event.
 */
package com.obroren.wearpocketguide.rome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.data.WeatherPrediction;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Bridge between the watch and the phone halves. The phone side answers watch requests and forwards
 * local actions as data items or messages; the watch side sends the watch's requests and takes in
 * what the phone sends.
 */
public class DataListenerService extends WearableListenerService {
    private static final String TAG = "DataListenerService";
    /**
     * Each fetch path names both the request message and the data item that carries the answer
     * back; onMessageReceived and onDataChanged both switch on it.
     */
    private static final String EXCHANGE_RATE_FETCH_PATH = "/fetchExchangeRate";
    private static final String WEATHER_FETCH_PATH = "/fetchWeather";
    /**
     * Keys inside the answer data items: rates and forecasts go as lists of data maps, and up to
     * three forecast icons go as separate assets matched by position.
     */
    private static final String EXCHANGE_RATES_KEY = "EXCHANGE_RATES_KEY";
    private static final String FORECAST_KEY = "FORECAST_KEY";
    private static final String FORECAST_ICON_1_KEY = "FORECAST_ICON_1_KEY";
    private static final String FORECAST_ICON_2_KEY = "FORECAST_ICON_2_KEY";
    private static final String FORECAST_ICON_3_KEY = "FORECAST_ICON_3_KEY";
    /**
     * SET_PREFERENCE_ACTION and COMMIT_PURCHASE_ACTION are intent actions matched in
     * onStartCommand; the paths beside them carry the resulting data items and replies.
     */
    public static final String SET_PREFERENCE_PATH = "/setPreference";
    public static final String SET_PREFERENCE_ACTION = "SetPreference";
    public static final String PREFERENCE_BUNDLE_KEY = "PreferenceBundle";
    public static final String COMMIT_PURCHASE_PATH = "/commitPurchasePath";
    public static final String COMMIT_PURCHASE_ACTION = "commitPurchaseAction";
    public static final String COMMIT_PURCHASE_RESPONSE_PATH = "/commitPurchaseResponsePath";
    public static final String REQUEST_QUERY_TRIAL_STATUS_ACTION = "requestQueryTrialStatusAction";
    public static final String REQUEST_QUERY_TRIAL_STATUS_PATH = "/requestQueryTrialStatusPath";
    public static final String REQUEST_QUERY_TRIAL_STATUS_RESPONSE_PATH = "/requestQueryTrialStatusResponsePath";
    /**
     * Key under which the trial-status reply carries the adsRemovedPref flag.
     */
    public static final String REQUEST_QUERY_TRIAL_STATUS_EXTRA = "trialStatusExtra";
    /**
     * The reset, shape and tracking requests travel only as messages, never as data items.
     */
    public static final String RESET_POIS_ACTION = "ResetPOIs";
    private static final String RESET_POIS_PATH = "/resetPOIs";
    private static final String SET_SHAPE_PATH = "/setShape";
    private static final String START_TRACKING_PATH = "/startTracking";
    private static final String STOP_TRACKING_PATH = "/stopTracking";
    /**
     * Handled by onStartCommand: INIT_ACTION sends the shape, rate and weather requests, and the
     * tracking actions send empty messages.
     */
    public static final String INIT_ACTION = "initAction";
    public static final String START_TRACKING_ACTION = "startTrackingAction";
    public static final String STOP_TRACKING_ACTION = "stopTrackingAction";
    // Keys for shared preference input/output
    public static final String KEY_EXTRA_NAME = "key";
    public static final String VALUE_EXTRA_NAME = "value";
    /**
     * Built in onCreate, where connect() is called without waiting; every Wearable call in this
     * class passes it, including those made on worker threads.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Default shared preferences, loaded in onCreate; read for adsRemovedPref and written by
     * incoming preference bundles.
     */
    private SharedPreferences prefs = null;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d(TAG, "Mobile.onCreate");
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        // Frozen copies are taken because the buffer is closed at once and its items are no longer
        // valid afterwards, while the loop still reads them.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.close();
        for (DataEvent event : events) {
            // Every branch below checks TYPE_CHANGED, so deletion events are ignored.
            final Uri uri = event.getDataItem().getUri();
            final String path = uri.getPath();
            if ((event.getType() == DataEvent.TYPE_CHANGED) && path.equals(REQUEST_QUERY_TRIAL_STATUS_PATH)) {
                // A reply is written only when ads were removed; otherwise the requester gets no
                // reply item.
                boolean adsRemoved = prefs.getBoolean("adsRemovedPref", false);
                if (adsRemoved) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The timestamp makes each reply differ from the last, so the peer
                            // gets a change event even when the flag value repeats.
                            PutDataMapRequest dataRequest = PutDataMapRequest.create(REQUEST_QUERY_TRIAL_STATUS_RESPONSE_PATH);
                            dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataListenerService.this);
                            dataRequest.getDataMap().putBoolean(REQUEST_QUERY_TRIAL_STATUS_EXTRA, prefs.getBoolean("adsRemovedPref", false));
                            Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest()).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {

                                }
                            });
                        }
                    }).start();
                }
                // Deleting the request, which blocks until done, lets an identical request raise a
                // change event next time.
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri).await();
            }
            if ((event.getType() == DataEvent.TYPE_CHANGED) && path.equals(EXCHANGE_RATE_FETCH_PATH)) {
                // Each incoming rate map becomes an ExchangeRate, and the whole list goes to
                // Helpers.setRates before GUIDE_DATA_CHANGED_ACTION is broadcast, so receivers see
                // the new list.
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                List<ExchangeRate> rates = new ArrayList<ExchangeRate>();
                for (DataMap rateMap : dataMap.getDataMapArrayList(EXCHANGE_RATES_KEY)) {
                    rates.add(new ExchangeRate(rateMap));
                }
                Helpers.setRates(rates);
                sendBroadcast(new Intent(GuideActivity.GUIDE_DATA_CHANGED_ACTION));
            }
            if ((event.getType() == DataEvent.TYPE_CHANGED) && path.equals(WEATHER_FETCH_PATH)) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                List<WeatherPrediction> forecasts = new ArrayList<WeatherPrediction>();
                // Same key order as the sender in onMessageReceived; both walk the forecasts in
                // list order.
                String keys[] = {FORECAST_ICON_1_KEY, FORECAST_ICON_2_KEY, FORECAST_ICON_3_KEY};
                for (DataMap forecastMap : dataMap.getDataMapArrayList(FORECAST_KEY)) {
                    WeatherPrediction wp = new WeatherPrediction(forecastMap);
                    // The icon of the n-th prediction travels under the n-th key.
                    if (forecasts.size() < keys.length && dataMap.getAsset(keys[forecasts.size()]) != null) {
                        // Icon files are written before Helpers.setForecasts and the broadcast,
                        // under each prediction's filename in WEATHER_CACHE_DIR_PATH. Example: the
                        // third map is read while forecasts.size() is 2 and takes
                        // FORECAST_ICON_3_KEY; a fourth finds size 3, fails the bound check and
                        // gets no icon.
                        saveAsset(dataMap.getAsset(keys[forecasts.size()]), new File(WeatherPrediction.WEATHER_CACHE_DIR_PATH, wp.getFilename()));
                    }
                    forecasts.add(wp);
                }
                Helpers.setForecasts(forecasts);
                sendBroadcast(new Intent(GuideActivity.GUIDE_DATA_CHANGED_ACTION));
            }
            if ((event.getType() == DataEvent.TYPE_CHANGED) && path.equals(COMMIT_PURCHASE_PATH)) {
                // Acknowledges a purchase commit with a reply item holding only a timestamp, which
                // also makes each acknowledgement a change.
                PutDataMapRequest dataRequest = PutDataMapRequest.create(COMMIT_PURCHASE_RESPONSE_PATH);
                dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest());
            }
            if ((event.getType() == DataEvent.TYPE_CHANGED) && path.equals(SET_PREFERENCE_PATH)) {
                // Reads the bundle built by the SET_PREFERENCE_ACTION branch of onStartCommand,
                // which holds one key and value per item.
                DataMap prefBundle = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getDataMap(PREFERENCE_BUNDLE_KEY);
                SharedPreferences.Editor editor = prefs.edit();
                // Flags arrive as "true" or "false" and are kept as booleans; other values, such as
                // the distance units, stay strings.
                for (String key : prefBundle.keySet()) {
                    String value = prefBundle.getString(key);
                    if ("true".equals(value) || "false".equals(value)) {
                        editor.putBoolean(key, Boolean.parseBoolean(value));
                    } else {
                        editor.putString(key, value);
                    }
                }
                // apply writes to disk in the background, while the in-memory preferences change
                // at once.
                editor.apply();
            }
            if ((event.getType() == DataEvent.TYPE_CHANGED) && path.equals(COMMIT_PURCHASE_RESPONSE_PATH)) {
                // Any commit reply marks the purchase committed; the reply carries no other data.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("purchaseCommittedPref", true);
                editor.apply();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // At most one branch runs per call; a null intent or an unmatched action goes straight to
        // the base class.
        if ((intent != null) && (COMMIT_PURCHASE_ACTION.equals(intent.getAction()))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The commit is published from a worker thread as a timestamped data item; the
                    // peer answers on COMMIT_PURCHASE_RESPONSE_PATH.
                    PutDataMapRequest dataRequest = PutDataMapRequest.create(COMMIT_PURCHASE_PATH);
                    dataRequest.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                    Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest.asPutDataRequest()).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {

                        }
                    });
                }
            }).start();
        } else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(SET_PREFERENCE_ACTION))) {
            // Both extras are needed; if either is missing, nothing is sent.
            if (intent.hasExtra(KEY_EXTRA_NAME) && intent.hasExtra(VALUE_EXTRA_NAME)) {
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(SET_PREFERENCE_PATH);
                // A fresh request has no bundle yet, so a new DataMap is made, and it holds the
                // single key and value from the extras, both as strings.
                DataMap prefBundle = putDataMapRequest.getDataMap().getDataMap(PREFERENCE_BUNDLE_KEY);
                if (prefBundle == null)
                    prefBundle = new DataMap();
                prefBundle.putString(intent.getStringExtra(KEY_EXTRA_NAME), intent.getStringExtra(VALUE_EXTRA_NAME));
                putDataMapRequest.getDataMap().putDataMap(PREFERENCE_BUNDLE_KEY, prefBundle);
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            }
        } else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(RESET_POIS_ACTION))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the first connected node gets the reset; with no node, nothing is sent.
                    List<String> nodes = Helpers.getNodes(mGoogleApiClient);
                    if ((nodes != null) && (nodes.size() > 0)) {
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, nodes.get(0), RESET_POIS_PATH, new byte[0]);
                    }
                }
            }).start();
        } else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(INIT_ACTION))) {
            // The shape is read from the screen configuration and stored before its name is sent,
            // so the peer's WatchShape.valueOf call gets exactly ROUND or RECT.
            Helpers.setWatchShape(getResources().getConfiguration().isScreenRound() ? Helpers.WatchShape.ROUND : Helpers.WatchShape.RECT);
            GuideContent content = Helpers.getContent(this);
            sendToPhone(SET_SHAPE_PATH, Helpers.getWatchShape().name());
            if (content != null) {
                // Rates are requested only when the country maps to a currency code. Weather
                // always uses the first POI's hot point, formatted by Helpers.formatLocation to
                // match Helpers.parseLocation on the receiving side.
                String guideCC = Helpers.getGuideCurrencyCode(content.getCity().getCountry());
                if (guideCC != null) {
                    sendToPhone(EXCHANGE_RATE_FETCH_PATH, guideCC);
                }
                sendToPhone(WEATHER_FETCH_PATH, Helpers.formatLocation(content.getPOIbyIndex(0).getHotPoint()));
            }
        } else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(START_TRACKING_ACTION))) {
            // Tracking requests carry no data; the empty string becomes a zero-length payload.
            sendToPhone(START_TRACKING_PATH, "");
        } else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(STOP_TRACKING_ACTION))) {
            sendToPhone(STOP_TRACKING_PATH, "");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Log.d(TAG, "Mobile.onMessageReceived");
        // Each path here is a request from the peer; the rate and weather requests are answered by
        // a data item on the same path.
        if (EXCHANGE_RATE_FETCH_PATH.equals(messageEvent.getPath())) {
            // The payload bytes are decoded with the platform charset, matching data.getBytes in
            // sendToPhone.
            String guideCC = new String(messageEvent.getData());
            // Rates are fetched for the user's currency code and the guide's code, in that order;
            // each one becomes one data map in the reply list under EXCHANGE_RATES_KEY.
            List<ExchangeRate> rates = Helpers.getRates(getApplicationContext(), Helpers.getUserCurrencyCode(getApplicationContext()), guideCC);
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(EXCHANGE_RATE_FETCH_PATH);
            ArrayList<DataMap> ratesList = new ArrayList<DataMap>();
            for (ExchangeRate rate : rates) {
                ratesList.add(rate.asDataMap());
            }
            putDataMapRequest.getDataMap().putDataMapArrayList(EXCHANGE_RATES_KEY, ratesList);
            // The timestamp forces a change event even when the rates equal the last reply.
            putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    // Both outcomes are only logged; a failed put is not retried.
                    if (!dataItemResult.getStatus().isSuccess()) {
                        Log.e(TAG, "ERROR: failed to putDataItem, status code: "
                                + dataItemResult.getStatus().getStatusCode());
                    } else {
                        Log.e(TAG, "SUCCESS: to putDataItem, status code: "
                                + dataItemResult.getStatus().getStatusCode());
                    }
                }
            });
            Log.d(TAG, "Mobile.RatesDone");
        } else if (WEATHER_FETCH_PATH.equals(messageEvent.getPath())) {
            // Reverses Helpers.formatLocation from the sender's INIT_ACTION branch.
            Location loc = Helpers.parseLocation(new String(messageEvent.getData()));
            try {
                List<WeatherPrediction> forecast = Helpers.fetchWeather(getApplicationContext(), loc);
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(WEATHER_FETCH_PATH);
                putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
                ArrayList<DataMap> forecastList = new ArrayList<DataMap>();
                String keys[] = {FORECAST_ICON_1_KEY, FORECAST_ICON_2_KEY, FORECAST_ICON_3_KEY};
                // cnt rises only while icon keys remain, so the first three forecasts get assets
                // under keys 1 to 3 in order; later ones travel without icons, though toAsset
                // still runs for them.
                int cnt = 0;
                for (WeatherPrediction wp : forecast) {
                    forecastList.add(wp.asDataMap());
                    Asset asset = Helpers.toAsset(wp.getWeatherIconFileName());
                    if (cnt < keys.length) {
                        putDataMapRequest.getDataMap().putAsset(keys[cnt++], asset);
                    }
                }
                putDataMapRequest.getDataMap().putDataMapArrayList(FORECAST_KEY, forecastList);
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                Log.d(TAG, "Mobile.WeatherDone");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        } else if (SET_SHAPE_PATH.equals(messageEvent.getPath())) {
            // valueOf throws unless the payload is exactly the name of a WatchShape constant.
            Helpers.setWatchShape(Helpers.WatchShape.valueOf(new String(messageEvent.getData())));
        } else if (START_TRACKING_PATH.equals(messageEvent.getPath())) {
            // TrackingService is started only when it is not running, so repeated requests don't
            // send it another start command.
            if (!Helpers.isServiceRunning(this, TrackingService.class)) {
                Intent startIntent = new Intent(this, TrackingService.class);
                startService(startIntent);
            }
        } else if (STOP_TRACKING_PATH.equals(messageEvent.getPath())) {
            Intent stopIntent = new Intent(this, TrackingService.class);
            stopIntent.setAction("dismissNotification");
            stopService(stopIntent);
        } else if (RESET_POIS_PATH.equals(messageEvent.getPath())) {
            // Clears the visited flag on each POI of the loaded content; when no content is
            // loaded, nothing changes.
            GuideContent content = Helpers.getContent(this);
            if (content != null) {
                for (LocationDescriptor poi : content.getPOIs()) {
                    poi.setVisited(false);
                }
            }
        }
    }

    /**
     * Sends a message to the first connected node from a worker thread, like the reset above.
     */
    private void sendToPhone(final String path, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> nodes = Helpers.getNodes(mGoogleApiClient);
                if ((nodes != null) && (nodes.size() > 0)) {
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, nodes.get(0), path, data.getBytes());
                }
            }
        }).start();
    }

    private void saveAsset(Asset asset, File file) {
        try {
            // await blocks until the asset's descriptor is ready; this method is called only from
            // onDataChanged, which runs off the main thread.
            InputStream in = Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await().getInputStream();
            // Creates the cache directory on first use, before the file is opened.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
    }
}
