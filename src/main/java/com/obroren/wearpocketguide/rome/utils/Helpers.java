/*
 * A grab bag of static Android helpers for a city-guide app that runs on a phone and a watch. It
 * covers file download and cache reuse, currency and exchange-rate lookup, weather fetch and
 * parsing, XML and text cleanup, bitmap and icon rendering, and a few package, service and network
 * checks. Several static fields hold state for the whole process: the loaded guide content, the
 * last rates and forecasts, the sort type, the current location, the watch shape and the user
 * currency code. The currency lookups share the currency-to-country map, which they also fill in
 * at runtime. The getRates and fetchWeather methods download into the app cache directory and
 * parse the file from there.
 */
package com.obroren.wearpocketguide.rome.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.obroren.wearpocketguide.rome.R;
import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.data.Pair;
import com.obroren.wearpocketguide.rome.data.WeatherPrediction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Helpers {



	/**
	 * Returns true only when external storage is mounted read-write; a read-only mount and every
	 * other state give false.
	 */
	public static boolean checkExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageWriteable;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = false;
		}

		return mExternalStorageWriteable;
	}

	public static final int INVALID_RESOURCE = -1;

	/**
	 * Reads a raw resource line by line and adds "\n" after each line, so the result always ends
	 * in a newline and any line break (for example "\r\n") comes back as "\n". Passing
	 * INVALID_RESOURCE fails at once with an IOException instead of a resource lookup.
	 */
	@SuppressWarnings("resource")
	public static String loadResourceAsString (Context context, int resourceId) throws IOException
	{
		if (resourceId == INVALID_RESOURCE)
		{
			throw new IOException ("invalid resource!");
		}

		InputStreamReader	isr = new InputStreamReader (context.getResources().openRawResource(resourceId));
		BufferedReader		br = new BufferedReader (isr);

		String tmp;
		StringBuilder stb = new StringBuilder();

		while ((tmp = br.readLine()) != null)
		{
			stb.append(tmp).append("\n");
		}
		br.close();

		return stb.toString();
	}

	/**
	 * Creates the bitmap with a rotation matrix and filtering on, so the result takes the size of
	 * the rotated bounds: a 200x100 bitmap turned by 90 degrees comes back 100x200.
	 */
	public static Bitmap rotateBitmap(Bitmap origBitmap, float degrees)
	{
	      Matrix matrix = new Matrix();
	      matrix.postRotate(degrees);

	      int width = origBitmap.getWidth();
	      int height = origBitmap.getHeight();

	      return Bitmap.createBitmap(origBitmap , 0, 0, width, height, matrix, true);
	}

	/**
	 * Streams the URL into destFile in 1024-byte chunks after creating the parent folders. The
	 * same timeOut, in milliseconds, limits both the connect and each read. Any exception,
	 * including a destination with no parent folder (new File(null) throws), is printed and turned
	 * into false, so callers only see the boolean.
	 */
	public static boolean downloadFile (String url, String destFile, int timeOut)
	{
		try
		{
			java.net.URL 		downloadUrl = new java.net.URL(url);

			java.net.URLConnection conn = downloadUrl.openConnection();
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);

			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

			byte[] buf = new byte[1024];

			File	newFile = new File (destFile);
			File	newDir = new File (newFile.getParent());

			newDir.mkdirs();

			FileOutputStream	fileoutputstream = new FileOutputStream (destFile);
			int n;

			while ((n = bis.read (buf, 0, 1024)) > -1)
			{
				fileoutputstream.write(buf, 0, n);
			}

			fileoutputstream.close();
			bis.close();

			return true;
		}
		catch (MalformedURLException ex)
		{
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Applies a default timeout of 35000 ms (35 seconds) to both connect and read.
	 */
	public static boolean downloadFile (String url, String destFile)
	{
		return downloadFile (url, destFile, 35000);
	}

	/**
	 * Bitmap pair per language code; the getter gives null when this map is null or has no entry
	 * for the language.
	 */
	private static HashMap<String, Pair<Bitmap, Bitmap>> lang2Resources = null;

	/**
	 * Keys are lower-case country names as the guides spell them, and values are upper-case
	 * two-letter codes; "europe" maps to "EU".
	 */
	private static Map<String, String> country2CountryCode = null;

	/**
	 * Maps an upper-case currency code to the country code used to find a flag. It is seeded below
	 * with lower-case codes, and getUserCurrencyCode and getGuideCurrencyCode add entries only for
	 * currencies that are not in it yet.
	 */
	private static Map<String, String> currency2CountryCode = new HashMap<String, String>();


	static {
		country2CountryCode = new HashMap<String, String> ();
		country2CountryCode.put("europe", "EU");
		country2CountryCode.put("germany", "DE");
		country2CountryCode.put("austria", "AT");
		country2CountryCode.put("poland", "PL");
		country2CountryCode.put("france", "FR");
		country2CountryCode.put("united kingdom", "GB");
		country2CountryCode.put("spain", "ES");
		country2CountryCode.put("puerto rico", "PR");
		country2CountryCode.put("united states", "US");
		country2CountryCode.put("denmark", "DK");
		country2CountryCode.put("italy", "IT");
		country2CountryCode.put("ireland", "IE");
		country2CountryCode.put("portugal", "PT");
		country2CountryCode.put("san marino", "SM");
		country2CountryCode.put("czech republic", "CZ");
		country2CountryCode.put("switzerland", "CH");
		country2CountryCode.put("slovenia", "SI");
		country2CountryCode.put("bulgaria", "BG");
		country2CountryCode.put("japan", "JP");
		country2CountryCode.put("turkey", "TR");
		country2CountryCode.put("bahamas", "BS");
		country2CountryCode.put("croatia", "HR");

		currency2CountryCode.put("USD", "us");
		currency2CountryCode.put("EUR", "eu");
		currency2CountryCode.put("GBP", "gb");
		currency2CountryCode.put("CHF", "ch");
		currency2CountryCode.put("JPY", "jp");
	}

	public static Pair<Bitmap, Bitmap> getButtonBitmapsByLanguage (Context context, String lang)
	{
		return (lang2Resources != null && lang2Resources.containsKey(lang)) ? lang2Resources.get(lang) : null;
	}

	/**
	 * Reads back the pipe-separated form that putStringSet writes: "a|b" gives {"a","b"}. Empty
	 * parts are dropped, so a missing key ("") gives an empty set, and a value that itself held a
	 * pipe comes back split into pieces.
	 */
	public static Set<String> getStringSet (SharedPreferences prefs, String prefName) {
		HashSet<String> set = new HashSet<String>();
		
		String rawData = prefs.getString(prefName, "");
		
		String[] data = rawData.split("\\|");
		
		for (int i = 0; i < data.length; i++ ) {
			if (data[i].length() != 0)
				set.add(data[i]);
		}
		
		return set;
	}
	
	public static boolean isDebug (Context context) {
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	/**
	 * Joins the set with "|" and no trailing separator; for example {"a","b"} is stored as "a|b"
	 * in whatever order the set iterates. A null or empty set removes the key rather than storing
	 * "", and commit writes the change synchronously.
	 */
	@SuppressLint("CommitPrefEdits")
	public static void putStringSet (SharedPreferences prefs, Set<String> set, String prefName) {
		Editor editor = prefs.edit();
		
		if (set == null || set.size() == 0) {
			editor.remove(prefName);
		} else {
			StringBuilder rawData = new StringBuilder();
			
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String value = iterator.next();
				
				rawData.append(value);
				if (iterator.hasNext()) {
					rawData.append("|");
				}
			}
			
			editor.putString(prefName, rawData.toString());
		}
		
		editor.commit();
	}
	
	/**
	 * The "&" replacement has to come first: otherwise the "&" inside every entity added by the
	 * later replacements would be escaped again, e.g. "<" would end up as "&amp;lt;".
	 */
	public static String toXmlString (String text) {
		return text.replace("&", "&amp;")
					.replace(">", "&gt;")
					.replace("<", "&lt;")
					.replace("'", "&apos;")
					.replace("\"", "&quot;");
	}
	
	/**
	 * This reverses toXmlString, and "&amp;" has to be decoded last: "&amp;lt;" must become
	 * "&lt;", not "<".
	 */
	public static String decodeXmlString (String text) {
		return text
				.replace("&gt;", ">")
				.replace("&lt;", "<")
				.replace("&apos;", "'")
				.replace("&quot;", "\"")
				.replace("&amp;", "&");
	}

	/**
	 * Returns true as soon as any network the system reports is connected, and false when none is
	 * or the list is empty.
	 */
	public static boolean isConnected (Context context) {
		boolean bResult = false;

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

		for (int i=0; i < netInfo.length; i++) {
			if (netInfo[i].isConnected()) {
				bResult = true;
				break;
			}
		}

		return bResult;
	}

	/**
	 * Uses NameNotFoundException as the "not installed" answer; unlike isAppInstalled it gives no
	 * version.
	 */
	public static boolean checkAppInstalled(Context context, String appId) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(appId, 0 );
			return info != null ;
		} catch( PackageManager.NameNotFoundException e ){
			return false;
		}
	}

	/**
	 * Expects "latitude;longitude", the format formatLocation writes, e.g. "41.9;12.49". A missing
	 * part throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException;
	 * neither is caught here.
	 */
	public static Location parseLocation (String locStr) {
		String[] data = locStr.split(";");

		Location	loc = new Location("parser");
		loc.setLatitude(Double.parseDouble(data[0]));
		loc.setLongitude(Double.parseDouble(data[1]));

		return loc;
	}

	public static String formatLocation (Location loc) {
		return String.format("%s;%s",
				String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
	}

	//	returns -1 iff uri not installed or retrives versionCode
	public static int isAppInstalled (Context context, String uri) {
		// A package that is not found leaves ver at -1, the "not installed" value.
		PackageManager pm = context.getPackageManager();
		int		ver = -1;
		try {
			ver = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES).versionCode;
		}

		catch (NameNotFoundException e) {
		}

		return ver;
	}

	public static boolean isNullOrEmpty (String str) {
		return ((str == null) || (str.length() == 0));
	}

	/**
	 * The user's currency once it has been resolved. Once set it is returned for the rest of the
	 * process, even if the SIM or locale changes.
	 */
	private static String currencyCode = null;

	/**
	 * Tries the SIM country first and then the device locale. Each currency it finds is also
	 * recorded in currency2CountryCode unless that currency is already there. For example, SIM
	 * country "it" gives EUR, which is already seeded, so the map stays unchanged. The result is
	 * null when there is no SIM country and the locale has no currency, because
	 * Currency.getInstance throws for a locale without a supported country, and the catch below
	 * only prints that.
	 */
	public static String getUserCurrencyCode (Context context) {
		if (currencyCode != null)
			return currencyCode;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(
		        Context.TELEPHONY_SERVICE);

		if (tm != null) {
			String countryCode = tm.getSimCountryIso ();

			if (countryCode != null && countryCode.length() > 0) {
				Locale country = new Locale("", countryCode);

				Currency currency = Currency.getInstance(country);
				String cc = currency.getCurrencyCode ();
				if (!currency2CountryCode.containsKey(cc))
					currency2CountryCode.put(cc, countryCode);
				currencyCode = cc;
			}
		}

		if (currencyCode != null)
			return currencyCode;

		try {
			Locale locale = context.getResources().getConfiguration().locale;
			Currency currency = Currency.getInstance(locale);
			String cc = currency.getCurrencyCode ();
			if (!currency2CountryCode.containsKey(cc))
				currency2CountryCode.put(cc, locale.getCountry());
			currencyCode = cc;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return currencyCode;
	}

	/**
	 * The country name is matched case-insensitively against country2CountryCode, e.g. "Italy"
	 * gives "IT" and then "EUR". The result is null for a country not in the map or when Currency
	 * cannot resolve the code.
	 */
	public static String getGuideCurrencyCode (String guideCountry) {
		String countryCode = country2CountryCode.get(guideCountry.toLowerCase());

		if (countryCode != null) {
			try {
				Locale countryLocale = new Locale("", countryCode);

				Currency countryCurrency = Currency.getInstance(countryLocale);

				String currencyCode = countryCurrency.getCurrencyCode();

				if (!currency2CountryCode.containsKey(currencyCode)) {
					currency2CountryCode.put(currencyCode, countryCode);
				}

				return currencyCode;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Exchange-rate cache lifetime: 8 * 60 * 60 * 1000 = 28,800,000 ms, i.e. eight hours.
	 */
	private final static long CURRENCY_CACHE_VALIDITY = 8 * 60 * 60 * 1000;
	/**
	 * The doubled percent signs become literal "%" under String.format, which leaves exactly three
	 * %s slots for the three currency-pair strings.
	 */
	private final static String EXCHANGE_RATES_REQUEST_TEMPLATE = "http://query.yahooapis.com/v1/public/yql?q=select%%20%%2a%%20from%%20yahoo.finance.xchange%%20where%%20pair%%20in%%20%%28%%22%s%%22,%%20%%22%s%%22,%%20%%22%s%%22%%29&env=store://datatables.org/alltableswithkeys";

	/**
	 * Builds exactly three pairs for the rate query, or none when the guide currency is unknown.
	 * Without a distinct user currency, the guide currency is paired with USD, EUR and CHF, and
	 * GBP replaces whichever of these is the guide currency itself. For USD the first pair is
	 * moved to the end, which gives (USD,EUR), (USD,CHF), (USD,GBP). With a user currency the
	 * pairs are the user currency, then USD (CHF when either side is USD), then EUR (GBP when
	 * either side is EUR). For example guide EUR and user USD give (EUR,USD), (EUR,CHF),
	 * (EUR,GBP).
	 */
	private static List<Pair<String, String>> getCurrencyQueryMap (String userCurrencyCode, String guideCurrencyCode) {

		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		if (guideCurrencyCode == null)
			return result;

		if (userCurrencyCode == null || guideCurrencyCode.equalsIgnoreCase (userCurrencyCode)) {
			result.add (new Pair<String, String> (guideCurrencyCode, guideCurrencyCode.equalsIgnoreCase ("USD") ? guideCurrencyCode.equalsIgnoreCase("GBP") ? "JPY" : "GBP" : "USD"));
			result.add (new Pair<String, String> (guideCurrencyCode, guideCurrencyCode.equalsIgnoreCase ("EUR") ? guideCurrencyCode.equalsIgnoreCase("GBP") ? "JPY" : "GBP" : "EUR"));
			result.add (new Pair<String, String> (guideCurrencyCode, guideCurrencyCode.equalsIgnoreCase ("CHF") ? guideCurrencyCode.equalsIgnoreCase("GBP") ? "JPY" : "GBP" : "CHF"));

			if (guideCurrencyCode.equalsIgnoreCase("USD"))
				result.add (result.remove(0));
		} else {
			if (userCurrencyCode != null && guideCurrencyCode != null) {
				result.add (new Pair<String, String> (guideCurrencyCode, userCurrencyCode));
				result.add (new Pair<String, String> (guideCurrencyCode,
						guideCurrencyCode.equalsIgnoreCase ("USD") || userCurrencyCode.equalsIgnoreCase ("USD") ?
								(guideCurrencyCode.equalsIgnoreCase("CHF") ? "GBP" : "CHF") : "USD"));
				result.add (new Pair<String, String> (guideCurrencyCode,
						guideCurrencyCode.equalsIgnoreCase ("EUR") || userCurrencyCode.equalsIgnoreCase ("EUR") ?
								(guideCurrencyCode.equalsIgnoreCase("GBP") ? "JPY" : "GBP") : "EUR"));
			}
		}

		return result;
	}

	/**
	 * Puts the second element first, so the pair (EUR,USD) becomes "USDEUR".
	 */
	private static String getPairString (Pair<String, String> pair) {
		return pair.getElement1() + pair.getElement0();
	}

	/**
	 * Downloads the three queried rates into a cache file only when that file is missing or older
	 * than eight hours, then parses every "rate" element from the file. The file is named after
	 * the guide and user currencies, e.g. "EURUSD.xml", or "EUR.xml" when there is no user
	 * currency. Any failure, from the download to the parse, ends with an empty or partial list
	 * and never with an exception.
	 */
	public static List<ExchangeRate> getRates (Context context, String userCurrencyCode, String guideCurrencyCode) {
		List<ExchangeRate> res = new ArrayList<ExchangeRate>();

		if (guideCurrencyCode == null)
			return res;

		try {
			String cacheName = context.getCacheDir().getAbsolutePath() + "/" + (userCurrencyCode != null ? guideCurrencyCode + userCurrencyCode : guideCurrencyCode) + ".xml";
			File cacheCurrency = new File (cacheName);

			if (!cacheCurrency.exists() || cacheCurrency.lastModified() + CURRENCY_CACHE_VALIDITY < System.currentTimeMillis()) {
				List<Pair<String, String>> pairs = getCurrencyQueryMap (userCurrencyCode, guideCurrencyCode);
				// getCurrencyQueryMap returns an empty list when it has nothing to ask for, and
				// the format call below needs all three pairs.
				if (pairs.size() < 3)
					return res;

				String request = String.format(EXCHANGE_RATES_REQUEST_TEMPLATE,
						getPairString(pairs.get(0)),
						getPairString(pairs.get(1)),
						getPairString(pairs.get(2)));

				if (!downloadFile (request, cacheCurrency.getAbsolutePath(), 5000)) {
					// A download that broke off may leave part of a file, which must not pass for fresh.
					cacheCurrency.delete();
					return res;
				}
			}

			if (!cacheCurrency.exists())
				return res;

			DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder		docBuilder = factory.newDocumentBuilder();

			InputStream	in = new FileInputStream (cacheCurrency);
			Document doc;
			try {
				doc = docBuilder.parse(in);
			} finally {
				in.close();
			}

			NodeList ratesList = doc.getDocumentElement().getElementsByTagName("rate");

			if (ratesList != null) {
				for (int i=0; i < ratesList.getLength(); i++) {
					Element element = (Element)ratesList.item(i);

					res.add (new ExchangeRate (element));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Returns the text of the first descendant element with that name. When there is none, item(0)
	 * is null, and the resulting exception is printed and turned into a null result.
	 */
	public static String getNodeValue (Element element, String nodeName) {
		String value = null;

		try {
			Node firstElement = element.getElementsByTagName(nodeName).item(0);
			value = firstElement.getTextContent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}
	
	/**
	 * NaN stands for both a missing node and text that does not parse as a number, so callers
	 * should test with Double.isNaN.
	 */
	public static double getNodeValueDouble (Element element, String nodeName) {
		double d = Double.NaN;
		
		try {
			String text = getNodeValue(element, nodeName);
			
			d = Double.parseDouble(text);
			
		} catch (Exception ex) {
			
		}
		
		return d;
	}

	/**
	 * Uses the empty namespace. A null value still writes an empty element, so the tag is always
	 * present in the output.
	 */
	public static void addTag(XmlSerializer serializer, String tagTitle, String tagValue) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", tagTitle); 
		if (tagValue != null)
			serializer.text(tagValue); 
		serializer.endTag("", tagTitle);
	}
	
	/**
	 * The currency is upper-cased with Locale.US to match the map keys. An unknown currency gives
	 * "" rather than null.
	 */
	public static String getCountryCode (String currency) {
		return (currency2CountryCode.containsKey(currency.toUpperCase(Locale.US))) ? currency2CountryCode.get(currency.toUpperCase(Locale.US)) : "";
	}
	
	/**
	 * Computed once when the class loads, from the external storage root at that moment.
	 */
	public static String FLAG_CACHE_DIR_PATH = Environment.getExternalStorageDirectory() + "/TAGdata/images/flags48/";
	
	/**
	 * The country name is resolved through country2CountryCode and the file name is lower-cased,
	 * e.g. "Italy" gives ".../flags48/it.png". The result is null when the country is unknown or
	 * the file has not been cached.
	 */
	public static Bitmap getCountryFlag (String country) {
		Bitmap bitmap = null; 
		
		if (country2CountryCode.containsKey(country.toLowerCase(Locale.US))) {
			File flag = new File (FLAG_CACHE_DIR_PATH + country2CountryCode.get(country.toLowerCase(Locale.US)).toLowerCase(Locale.US) + ".png");
			if (flag.exists())  {
				bitmap = BitmapFactory.decodeFile(flag.getAbsolutePath());
			}
		}
		
		return bitmap;
	}
	
	private final static String WEATHER_CACHE_PREFERENCE_KEY = "lastWeatherUpdate";
	private final static String WEATHER_LOCATION_CACHE_PREFERENCE_KEY = "lastWeatherLocation";
	
	/**
	 * Synchronized so that only one call at a time deletes, downloads or reads the single shared
	 * weather.xml. The cached file is reused only when it exists, the stored timestamp is still
	 * within WeatherPrediction.WEATHER_CACHE_VALIDITY_PERIOD, and the stored location string
	 * matches exactly. Otherwise a new download is made, and no connection or a failed download
	 * returns an empty list. Parse errors on the file are not caught and reach the caller.
	 */
	public static synchronized List<WeatherPrediction> fetchWeather (Context context, Location loc) throws IOException, XmlPullParserException {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		List<WeatherPrediction> result = new Vector<WeatherPrediction>();
		
		File cacheWeather = new File (context.getCacheDir().getAbsolutePath() + "/weather.xml");
		
		final int NUM_DAYS = 3;
		final String requestUrlStr = String.format("http://api.worldweatheronline.com/free/v1/weather.ashx?key=YOUR_WEATHER_API_KEY&q=%s&num_of_days=" + NUM_DAYS + "&format=xml",
				loc.getLatitude() + "," + loc.getLongitude());
		
		boolean validCache = false;
		// The cache key is the raw "lat,lon" text, so any change in the coordinates, however
		// small, forces a new download.
		final String requestLoc = loc.getLatitude() + "," + loc.getLongitude();
			
		if (cacheWeather.exists()) {
			validCache = true;
			
			long lastUpdate = prefs.getLong (WEATHER_CACHE_PREFERENCE_KEY, 0);
			
			if (WeatherPrediction.WEATHER_CACHE_VALIDITY_PERIOD + lastUpdate < System.currentTimeMillis()) {
				validCache = false;
			}
			
			String lastLocation = prefs.getString (WEATHER_LOCATION_CACHE_PREFERENCE_KEY, "");
			
			if (!lastLocation.equals(requestLoc)) {
				validCache = false;
			}
		}
		
		if (!validCache) {
			if (cacheWeather.exists()) {
				cacheWeather.delete();
			}

			try {
				if (!isConnected(context)) {
					return new ArrayList<WeatherPrediction>();
				}

				if (!downloadFile (requestUrlStr, cacheWeather.getAbsolutePath(), 3000)) {
					return new ArrayList<WeatherPrediction>();
				}
			} catch (Exception e) {
				return new ArrayList<WeatherPrediction>();
			}
		}
		
		BufferedInputStream bis = new BufferedInputStream (new FileInputStream(cacheWeather));
		
		try {
			XmlPullParser parser = Xml.newPullParser();
		
			parser.setInput(bis, null);
		
			int eventType = parser.getEventType();
		
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						String tagName = parser.getName();
					
						if (tagName.equalsIgnoreCase(WeatherPrediction.WEATHER_TAG)) {
							// WeatherPrediction reads its fields from the parser starting at this
							// tag, and the loop then goes on with next() from wherever that
							// constructor leaves the parser.
							WeatherPrediction wp = new WeatherPrediction(context, parser);
						
							result.add(wp);
						}
					
						break;
					}
				}
			
				eventType = parser.next();
			}
		} finally {
			bis.close();
		}

		try {
			// Icons are downloaded only when their file is missing, so they are reused across
			// forecasts. A failed icon download does not change the returned forecasts.
			for (WeatherPrediction weatherPrediction : result) {
				File image = new File (weatherPrediction.getWeatherIconFileName());
				if (!image.exists()) {
					downloadFile (weatherPrediction.getWeatherIconUrl(), weatherPrediction.getWeatherIconFileName(), 5000);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		
		// Only a new download starts the four hours of the cache again.
		if (!validCache) {
			Editor editor = prefs.edit();
			editor.putLong(WEATHER_CACHE_PREFERENCE_KEY, System.currentTimeMillis());
			editor.putString(WEATHER_LOCATION_CACHE_PREFERENCE_KEY, requestLoc);
			editor.commit();
		}
		
		return (result);
	}


	/**
	 * Returns null for a missing file. Otherwise it reads the whole file into memory in 8 KB
	 * chunks and wraps the bytes, so the whole file is held in memory at once. An error while
	 * closing the stream is ignored, since the bytes are already read.
	 */
	public static Asset toAsset(String filePath) throws IOException {
		if (!(new File(filePath)).exists())
			return null;

		BufferedInputStream byteStream = null;

		try {
			byteStream = new BufferedInputStream(new FileInputStream(filePath));

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[]		buff = new byte[8192];
			int readCnt;

			while ((readCnt = byteStream.read(buff, 0, buff.length)) != -1) {
				outputStream.write(buff, 0, readCnt);
			}

			return Asset.createFromBytes(outputStream.toByteArray());
		} finally {
			if (byteStream != null)
				try {
					byteStream.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Takes variant 0 of each {a|b} block, strips tags made of word characters, digits, spaces,
	 * "-", "+" and ".", and turns tabs into spaces. Each of the six replace passes roughly halves
	 * a run of spaces (n becomes n/2 rounded up), so a run of up to 64 spaces (64, 32, 16, 8, 4,
	 * 2, 1) ends as a single space.
	 */
	public static String getDisplayText (String rawText) {
		return getVersionedText(rawText, 0)
				.replaceAll("<[-\\+.\\w\\s\\d]+>", "")
				.replaceAll("</[-\\+.\\w\\s\\d]+>", "")
				.replaceAll("<[-\\+.\\w\\s\\d]+/>", "")
				.replace("\t", " ")
				.replace("  ", " ")
				.replace("  ", " ")
				.replace("  ", " ")
				.replace("  ", " ")
				.replace("  ", " ")
				.replace("  ", " ");
	}

	// Replaces each {a|b|...} block with the variant at index ver
	private static String getVersionedText (String rawText, int ver) {
		// Traced for "a {x|y} b" with ver 0: the text up to the character before "{" ("a") is
		// copied, then " x", then the tail " b", which gives "a x b". The character just before
		// each "{" is dropped and the variant is prefixed with a space. A block with too few
		// variants contributes nothing. An unclosed "{" stops the scan and copies the rest as it
		// is.
		int prvIdx = 0, currIdx;
		int nextIdx = 0;
		boolean failed = false;

		StringBuilder sb = new StringBuilder(rawText.length());

		while ((currIdx = rawText.indexOf('{', prvIdx)) != -1) {
			nextIdx = rawText.indexOf('}', currIdx);

			if (nextIdx == -1) {
				sb.append (rawText.substring(prvIdx));
				failed = true;
				break;
			}

			sb.append (rawText.substring(prvIdx, Math.max(prvIdx, currIdx-1)));

			String[] versions = rawText.substring(currIdx+1, nextIdx).split("\\|");

			if (versions != null && versions.length > ver)
				sb.append(" " + versions[ver]);

			prvIdx = nextIdx+1;
		}

		// When no brace was found, nextIdx is still 0 and the whole text is copied. Otherwise the
		// copy starts just after the last "}".
		if (!failed && rawText.length() > nextIdx) {
			sb.append(rawText.substring(nextIdx == 0 ? nextIdx : nextIdx+1));
		}

		return sb.toString();
	}

	/**
	 * Compares fully qualified class names against every service the system reports as running.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	public enum WatchShape {
		RECT, ROUND;
	}

	/**
	 * The process-wide shape used by layout code; it stays RECT until setWatchShape is called.
	 */
	private static WatchShape watchShape = WatchShape.RECT;

	public static WatchShape getWatchShape() {
		return watchShape;
	}

	public static void setWatchShape(WatchShape watchShape) {
		Helpers.watchShape = watchShape;
	}

	/**
	 * The view is measured at the size it already has, so it must have been laid out with a
	 * non-zero size first: Bitmap.createBitmap rejects a width or height of 0.
	 */
	public static Bitmap getViewBitmap(final View view) {
		int width = view.getWidth();
		int height = view.getHeight();

		//Pre-measure the view so that height and width don't remain null.
		view.measure(View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
				height, View.MeasureSpec.EXACTLY));

		//Assign a size and position to the view and all of its descendants
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		//Create the bitmap
		Bitmap bitmap = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);

		//Create a canvas with the specified bitmap to draw into
		android.graphics.Canvas c = new android.graphics.Canvas(bitmap);

		//Render this view (and all of its children) to the given Canvas
		view.draw(c);
		return bitmap;
	}

	public static Bitmap getIconBitmap (Context context) {
		LayoutInflater inflater =  LayoutInflater.from(context);
		View counterView = inflater.inflate(R.layout.notification_icon_view, null);

		//Assign a size and position to the view and all of its descendants
		counterView.layout (0, 0, (int)context.getResources().getDimension(R.dimen.icon_size), (int)context.getResources().getDimension(R.dimen.icon_size));

		return Helpers.getViewBitmap(counterView);
	}

	/**
	 * await() blocks the calling thread until the connected-node query completes. The result holds
	 * the id of each node connected at that moment.
	 */
	public static List<String> getNodes(GoogleApiClient apiClient) {
		List<String> results = new ArrayList<String>();

		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
		for (com.google.android.gms.wearable.Node node : nodes.getNodes()) {
			results.add(node.getId());
		}

		return results;
	}

	/**
	 * Returns 0 when the package is not installed.
	 */
	public static long getInstallTime (Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// Set by SplashActivity; getContent falls back to the same folder when the splash did not run.
	public static String CONTENT_DIR_PATH_BASE = null;

	/**
	 * The guide loaded once for the whole process. It stays null, and the next getContent call
	 * tries again, if loading fails.
	 */
	private static GuideContent content = null;

	public static synchronized void setContent(GuideContent guideContent) {
		content = guideContent;
	}

	/**
	 * Loads content.xml lazily on first use and uses the files folder when no base path has been
	 * set yet. Being synchronized, two callers never parse the file at the same time.
	 */
	public static synchronized GuideContent getContent(Context context) {
		if (content == null) {
			if (CONTENT_DIR_PATH_BASE == null)
				CONTENT_DIR_PATH_BASE = context.getFilesDir() + "/TAGData/";

			try {
				FileInputStream in = new FileInputStream(CONTENT_DIR_PATH_BASE + "content.xml");
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				content = new GuideContent(parser);
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * Children are deleted first because File.delete fails on a folder that is not empty.
	 * listFiles gives null for a plain file, which ends the recursion.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children)
				deleteRecursive(child);
		}
		fileOrDirectory.delete();
	}

	private static final int MINIATURE_WIDTH = 160;

	public static void createMiniature(LocationDescriptor loc) {
		String name = loc.getImageFileName();
		// Reads from under CONTENT_DIR_PATH_BASE, so that path has to be set first, either by the
		// splash screen or by getContent.
		Bitmap image = BitmapFactory.decodeFile(CONTENT_DIR_PATH_BASE + "images/" + name);
		if (image == null)
			return;

		// Keeps the aspect ratio at a width of 160, e.g. 1200x800 gives 160x106. The max keeps a
		// very wide image, such as 2000x10, which would compute to 0, at least 1 pixel high.
		int height = Math.max(1, image.getHeight() * MINIATURE_WIDTH / image.getWidth());
		Bitmap mini = Bitmap.createScaledBitmap(image, MINIATURE_WIDTH, height, true);

		File miniFile = new File(CONTENT_DIR_PATH_BASE + "mini_images/" + name);
		miniFile.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(miniFile);
			// PNG names stay PNG and everything else is written as JPEG. PNG is lossless, so
			// quality 85 only affects JPEG output.
			mini.compress(name.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reuses the notification icon layout as a badge: the image is hidden, the count is shown as
	 * text on the given background colour, and the view is laid out at icon_size before it is
	 * drawn.
	 */
	public static Drawable getCounter(Context context, int count, int colour) {
		View counterView = LayoutInflater.from(context).inflate(R.layout.notification_icon_view, null);
		counterView.setBackgroundColor(colour);
		counterView.findViewById(R.id.notification_icon_image).setVisibility(View.GONE);
		((TextView) counterView.findViewById(R.id.notification_icon_text)).setText(String.valueOf(count));

		int size = (int)context.getResources().getDimension(R.dimen.icon_size);
		counterView.layout(0, 0, size, size);

		return new BitmapDrawable(context.getResources(), getViewBitmap(counterView));
	}

	/**
	 * Last results held in memory for the whole process; they are null until set.
	 */
	private static List<ExchangeRate> rates = null;
	private static List<WeatherPrediction> forecasts = null;

	public static List<ExchangeRate> getRates() {
		return rates;
	}

	public static void setRates(List<ExchangeRate> exchangeRates) {
		rates = exchangeRates;
	}

	public static List<WeatherPrediction> getForecasts() {
		return forecasts;
	}

	public static void setForecasts(List<WeatherPrediction> weatherForecasts) {
		forecasts = weatherForecasts;
	}

	// 0 keeps the guide's own order, 1 sorts the nearest first
	private static int sortType = 0;

	public static int getSortType() {
		return sortType;
	}

	public static void setSortType(int type) {
		sortType = type;
	}

	/**
	 * Most recent device location, null until setCurrentLocation is called.
	 */
	private static Location currentLocation = null;

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	// units "0" metric, "1" imperial
	public static String formatDistance(double metres, String units) {
		// Miles use 1609.344 m per mile, so 2414 m gives "1.5 mi". In metric, distances under 1000
		// m are rounded to whole metres and longer ones are shown in km to one decimal, so 1234 m
		// gives "1.2 km". Because the test runs before rounding, 999.6 m prints as "1000 m". Any
		// units value other than "1" is treated as metric.
		if ("1".equals(units))
			return String.format(Locale.US, "%.1f mi", metres / 1609.344);

		if (metres < 1000)
			return String.format(Locale.US, "%d m", Math.round(metres));

		return String.format(Locale.US, "%.1f km", metres / 1000);
	}
}
