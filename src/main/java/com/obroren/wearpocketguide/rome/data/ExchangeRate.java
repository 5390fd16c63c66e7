/*
 * Holds one currency conversion rate, read either from an XML element of the rate service or from
 * a Wearable DataMap. asDataMap writes the same five keys that the DataMap constructor reads, so a
 * rate survives the round trip. Flag image paths are built from the currency codes through
 * Helpers.getCountryCode.
 */
package com.obroren.wearpocketguide.rome.data;

import com.google.android.gms.wearable.DataMap;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.w3c.dom.Element;

public class ExchangeRate 
{
	// Keys shared by asDataMap and the DataMap constructor.
	private static final String KEY_FROM = "from";
	private static final String KEY_TO = "to";
	private static final String KEY_RATE = "rate";
	private static final String KEY_REF_RATE = "refRate";
	private static final String KEY_DATE = "date";

	private String fromCurrencyCode;
	private String toCurrencyCode;
	private double rate;
	// The amount of fromCurrencyCode the rate is quoted for.
	private long refRate = 1;
	private String date;

	/**
	 * Reads one rate element of the exchange-rate service, e.g. Name "USD/EUR" (USD to EUR),
	 * Rate 0.92, Date "12/17/2026" (M/D/YYYY).
	 */
	public ExchangeRate(Element element) 
	{
		// Splitting "USD/EUR" at the slash gives "USD" and "EUR"; trim also accepts "USD / EUR".
		String[] codes = Helpers.getNodeValue(element, "Name").split("/");
		fromCurrencyCode = codes[0].trim();
		toCurrencyCode = codes[1].trim();
		rate = Helpers.getNodeValueDouble(element, "Rate");
		date = Helpers.getNodeValue(element, "Date");
	}

	public ExchangeRate(DataMap dataMap) 
	{
		fromCurrencyCode = dataMap.getString(KEY_FROM);
		toCurrencyCode = dataMap.getString(KEY_TO);
		rate = dataMap.getDouble(KEY_RATE);
		refRate = dataMap.getLong(KEY_REF_RATE);
		date = dataMap.getString(KEY_DATE);
	}

	public DataMap asDataMap() 
	{
		DataMap dataMap = new DataMap();
		dataMap.putString(KEY_FROM, fromCurrencyCode);
		dataMap.putString(KEY_TO, toCurrencyCode);
		dataMap.putDouble(KEY_RATE, rate);
		dataMap.putLong(KEY_REF_RATE, refRate);
		dataMap.putString(KEY_DATE, date);
		return dataMap;
	}

	public String getFromCurrencyCode() {
		return fromCurrencyCode;
	}

	public String getToCurrencyCode() {
		return toCurrencyCode;
	}

	public double getRate() {
		return rate;
	}

	public long getRefRate() {
		return refRate;
	}

	public String getDate() {
		return date;
	}

	public String getFromFlag() {
		// The path is the flag cache directory, then the country code for the currency, then
		// ".png".
		return Helpers.FLAG_CACHE_DIR_PATH + Helpers.getCountryCode(fromCurrencyCode) + ".png";
	}

	public String getToFlag() {
		return Helpers.FLAG_CACHE_DIR_PATH + Helpers.getCountryCode(toCurrencyCode) + ".png";
	}
}
