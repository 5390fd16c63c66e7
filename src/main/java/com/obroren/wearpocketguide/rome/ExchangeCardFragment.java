/*
 * Builds a watch card listing currency exchange rates, with one inflated panel per rate holding
 * two flag images decoded from file paths and the reference and converted amounts, plus a date
 * line taken from the first rate. The rates come from create() or, failing that, from
 * Helpers.getRates() when the content view is first made.
 */
package com.obroren.wearpocketguide.rome;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.List;

public class ExchangeCardFragment extends CardFragment {
	
	/**
	 * Set by create(). A fragment the system recreated has none and shows the rates the watch
	 * holds.
	 */
	private List<ExchangeRate> rates = null;
	
	public static ExchangeCardFragment create(List<ExchangeRate> rateList) {
		ExchangeCardFragment fragment = new ExchangeCardFragment();
		// A null list, with no rates held by the watch, shows no rate panels and hides the date
		// line.
		fragment.rates = rateList;
		return fragment;
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exchange_rates_card_content, container, false);

		LinearLayout ratesList = (LinearLayout) view.findViewById(R.id.cc_rates_container);
		// The fetched list is kept in the field, so later view creations reuse it instead of
		// asking Helpers again.
		if (rates == null) {
			rates = Helpers.getRates();
		}
		
		if (rates != null) {
			for (ExchangeRate rate : rates) {
				// Inflated against the container only for layout parameters and not attached; it
				// is added to ratesList once filled.
				View ratePanel = inflater.inflate(R.layout.exchange_rate_panel, container, false);

				ImageView fromCCIcon = (ImageView) ratePanel.findViewById(R.id.from_cc_icon);
				fromCCIcon.setImageBitmap(BitmapFactory.decodeFile(rate.getFromFlag()));
				
				ImageView toCCIcon = (ImageView) ratePanel.findViewById(R.id.to_cc_icon);
				toCCIcon.setImageBitmap(BitmapFactory.decodeFile(rate.getToFlag()));
				
				TextView fromToCCText = (TextView) ratePanel.findViewById(R.id.from_to_cc_text);
				// The rate is rounded to two decimals, e.g. 1.23456 gives round(123.456) = 123,
				// shown as 1.23; trailing zeros drop, so 1.2 shows as 1.2.
				fromToCCText.setText(
						rate.getRefRate() + " " + rate.getFromCurrencyCode() + "\n" +
						(Math.round(rate.getRate() * 100d) / 100d) + " " + rate.getToCurrencyCode()
				);
				float textSize = fromToCCText.getTextSize();
				// Scales the inflated text size in pixels, e.g. 20px becomes 17.6px on a round
				// watch or 19px otherwise.
				fromToCCText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * ((Helpers.getWatchShape() == Helpers.WatchShape.ROUND) ? (0.88f) : (0.95f)));
				
				
				ratesList.addView(ratePanel);

			}
		}
		
		TextView cc_rates_date = (TextView)view.findViewById(R.id.cc_rates_date);
		
		if (rates != null && rates.size() != 0) {
			cc_rates_date.setVisibility(View.VISIBLE);
			String date = rates.get(0).getDate();
			String[] dateSplit = date.split("/");
			// Three slash-separated parts A/B/C are reordered as C-A-B, padding single-digit A and
			// B with a zero; any other shape is shown unchanged.
			if (dateSplit.length == 3) {
				if (dateSplit[0].length() == 1)
					dateSplit[0] = "0" + dateSplit[0];
				if (dateSplit[1].length() == 1)
					dateSplit[1] = "0" + dateSplit[1];
				date = dateSplit[2] + "-" + dateSplit[0] + "-" + dateSplit[1];
			}
			cc_rates_date.setText(getActivity().getString(R.string.rate_date) + date);
		}
		else
			cc_rates_date.setVisibility(View.GONE);
		
		return view;
	}
}
