/*
 * Builds a card with one panel per weather forecast, each with a cached icon, the date and rounded
 * maximum and minimum temperatures. Forecasts come from create() or, if there are none, from
 * Helpers; when neither has any, the card is empty. The "prefDistanceUnits" preference picks
 * Celsius when it is missing, "0" or not a number, and Fahrenheit for any other integer.
 */
package com.obroren.wearpocketguide.rome;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.CardFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.data.WeatherPrediction;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying current and future weather data.
 */
public class WeatherCardFragment extends CardFragment {
	/**
	 * Set by create(). A fragment the system recreated has none and shows the forecasts the
	 * watch holds.
	 */
	private List<WeatherPrediction> forecasts = null;

	/**
	 * Create a {@link WeatherCardFragment}.
	 * 
	 * @param forecasts
	 *            the weather predictions to display.
	 */
	public static WeatherCardFragment create(List<WeatherPrediction> forecasts) {
		WeatherCardFragment fragment = new WeatherCardFragment();
		fragment.forecasts = forecasts;
		return fragment;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weather_card_content, container,
				false);
		LinearLayout weatherContainer = (LinearLayout) view
				.findViewById(R.id.weather_container);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean isCorF = true;
		try {
			// For example, "1" gives false and shows Fahrenheit, while "abc" throws and the value
			// stays true for Celsius.
			isCorF = (Integer.parseInt(prefs.getString(
					"prefDistanceUnits", "0")) == 0);
		} catch (Exception ignored) {
		}

		if (forecasts == null) {
			forecasts = (Helpers.getForecasts() != null) ? Helpers.getForecasts() : new ArrayList<WeatherPrediction>();
		}
		for (WeatherPrediction wp : forecasts) {
			View weatherPanel = inflater.inflate(R.layout.weather_panel, container,
					false);
			ImageView weatherIcon = (ImageView) weatherPanel
					.findViewById(R.id.weather_icon);
			TextView detailsText = (TextView) weatherPanel
					.findViewById(R.id.weather_details);

			float textSize = detailsText.getTextSize();
			// getTextSize returns pixels, so the size is set in pixels, here to 92% of the
			// layout's size.
			detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.92f);

			// If the cached icon file is missing, decodeFile returns null and the image view is
			// left empty.
			Bitmap bmp = BitmapFactory.decodeFile(WeatherPrediction.WEATHER_CACHE_DIR_PATH + "/"
					+ wp.getFilename());
			weatherIcon.setImageBitmap(bmp);
			// Temperatures are rounded with Math.round, so a maximum of 24.6 shows as "max: 25°".
			detailsText.setText(" "
					+ wp.getDate()
					+ " \nmax: "
					+ String.valueOf(Math.round(isCorF ? wp.getTempMaxC() : wp
							.getTempMaxF())) + "°" + "\nmin: "
					+ String.valueOf(Math.round(isCorF ? wp.getTempMinC() : wp
							.getTempMinF())) + "°");
			weatherContainer.addView(weatherPanel);
		}

		return view;
	}
}
