/*
 * Holds one day's forecast read from a weather XML element and passes it on in two forms: an XML
 * element through serialize and a Wearable DataMap through asDataMap, which the DataMap
 * constructor turns back into an object. The XML constructor also derives a local path for the
 * forecast's icon under the app's files directory and creates that folder. Two static flags,
 * shared by every instance, choose the temperature and windspeed units serialize writes and the
 * windspeed unit asDataMap sends. The DataMap constructor overwrites both flags from the map it
 * reads.
 */
package com.obroren.wearpocketguide.rome.data;

import android.content.Context;
import android.os.Environment;

import com.google.android.gms.wearable.DataMap;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WeatherPrediction
{ 
    /**
     * In milliseconds: 1000 * 60 * 60 * 4 = 14,400,000.
     */
    public static final long WEATHER_CACHE_VALIDITY_PERIOD = 1000 * 60 * 60 * 4; // 4 hours

	public static final String WEATHER_CACHE_WEB_PATH   = "weatherCache";
	/**
	 * Not final, and built at class load from the external storage root plus
	 * /TAGdata/images/weatherCache. The XML constructor builds its icon folder from the app's
	 * files directory instead and shares only the last segment, WEATHER_CACHE_WEB_PATH.
	 */
	public static String WEATHER_CACHE_DIR_PATH   = Environment.getExternalStorageDirectory() + "/TAGdata/images/" + WEATHER_CACHE_WEB_PATH;
	
    public static final String WEATHER_TAG = "weather"; 
    /**
     * A String.format template whose single %s takes the location query. It asks for three days of
     * forecast in XML.
     */
    public static final String WEATHER_REQUEST_URL_PROTOTYPE = "http://api.worldweatheronline.com/free/v1/weather.ashx?key=YOUR_API_KEY&q=%s&num_of_days=3&format=xml";
    
    /**
     * Keys shared by asDataMap and the DataMap constructor. Both sides must use the same strings
     * for a value to survive the round trip.
     */
    public static final String XML_DATE     = "date";
    public static final String XML_TEMP_C_MIN      = "tempCMin";
    public static final String XML_TEMP_C_MAX      = "tempCMax";
    public static final String XML_TEMP_F_MIN      = "tempFMin";
    public static final String XML_TEMP_F_MAX      = "tempFMax";
    
    /**
     * These match the tag names serialize writes, though serialize spells them as literals.
     */
    public static final String XML_TEMP_MIN      = "tempMin";
    public static final String XML_TEMP_MAX      = "tempMax";
    
    public static final String XML_WINDSPEED          = "windspeed";
    public static final String XML_WINDDIRECTION          = "winddirection";
    public static final String XML_WINDDIR_16_POINT= "winddir16Point";
    public static final String XML_WINDDIR_DEGREE     = "winddirDegree";
    public static final String XML_WEATHER_CODE       = "weatherCode";
    public static final String XML_WEATHER_ICON_URL   = "weatherIconUrl";
    public static final String XML_WEATHER_ICON_FILE_NAME   = "weatherIconFileName";
    
    /**
     * These are static, so a change through the setters or a DataMap read affects every instance's
     * later output.
     */
    private static      boolean CorF            = true;			// true for Celsius, false for Fahrenheit
    private static      boolean KMHorMILES      = true;			// true for km/hour, false for miles/hour
    
    /**
     * Both units are kept as parsed, and which one is emitted is decided only at write time.
     */
    private float tempMinC;
    private float tempMinF;
    private float tempMaxC;
    private float tempMaxF;
    
    private String date;
    private float windspeedKmph;
    private float windspeedMiles;
    private String winddirection;
    private String winddir16Point;
    private float winddirDegree;
    private int weatherCode;
    private String weatherIconUrl;
    private String weatherIconFileName;
    private float precipMM;
    private String weatherDesc;
    
    /**
     * The bare icon name taken from the URL after its last slash, such as rain.png. It is null
     * when no usable name was found.
     */
    private String fileName;
    
    /**
     * Expects the parser on the weather start tag and stops at its end tag. Numeric children go
     * through Float.parseFloat or Integer.parseInt, so non-numeric text throws
     * NumberFormatException out of the constructor. Children that are absent leave numbers at 0
     * and strings null.
     */
    public WeatherPrediction(Context context, XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        int eventType = parser.nextTag();
        String tagName = null;
        
        while (eventType != XmlPullParser.END_TAG) 
        {
            switch (eventType) 
            {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();

                    if (tagName.equalsIgnoreCase("date")) {
                        setDate(parser.nextText());
                    }
                    else if (tagName.equalsIgnoreCase("precipMM")) {
                        setPrecipMM(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("weatherDesc")) {
                        setWeatherDesc(parser.nextText());
                    }
                    else if (tagName.equalsIgnoreCase("tempMaxC")) {
                    	setTempMaxC(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("tempMaxF")) {
                    	setTempMaxF(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("tempMinC")) {
                    	setTempMinC(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("tempMinF")) {
                    	setTempMinF(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("windspeedMiles")) {
                    	setWindspeedMiles(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("windspeedKmph")) {
                    	setWindspeedKmph(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("winddirection")) {
                    	setWinddirection(parser.nextText());
                    }
                    else if (tagName.equalsIgnoreCase("winddir16Point")) {
                    	setWinddir16Point(parser.nextText());
                    }
                    else if (tagName.equalsIgnoreCase("winddirDegree")) {
                    	setWinddirDegree(Float.parseFloat(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("weatherCode")) {
                    	setWeatherCode(Integer.parseInt(parser.nextText()));
                    }
                    else if (tagName.equalsIgnoreCase("weatherIconUrl")) {
                    	setWeatherIconUrl(parser.nextText());
                    }
                    else {
                        // when encounter unknown tag, till end tag
                        String wrongTag = tagName;
                        // Steps over an unknown child by reading until an event carries its name
                        // again, normally its end tag.
                        do {
                            parser.next();
                            tagName = parser.getName();
                        } while (!wrongTag.equals(tagName));
                    }
                    break;
                default:
            }
            
            if (parser.getEventType() == XmlPullParser.TEXT) {
                parser.nextTag();
            }
            
            eventType = parser.getEventType();
            
            // The child's end tag is stepped over with nextTag. That lands on either the next
            // child's start tag or the weather end tag, which ends the loop.
            if (eventType == XmlPullParser.END_TAG) {
                if (!tagName.equalsIgnoreCase(WEATHER_TAG))
                    eventType = parser.nextTag();
            }
        }
        
        // Derives the icon's local name only if the URL has a slash that is not its last
        // character. For x/y/rain.png, lastIndexOf gives 3, fileName becomes rain.png and
        // weatherIconFileName becomes the files directory plus /weatherCache/rain.png. A URL with
        // no slash, or one ending in a slash, leaves both null.
        if (weatherIconUrl != null)
        {
            final int startIndexOfIconName = weatherIconUrl.lastIndexOf('/');
            
            if ((startIndexOfIconName != -1) && (startIndexOfIconName < weatherIconUrl.length() - 1))
            {
            	final String outFileDirPath = context.getFilesDir() + "/" + WeatherPrediction.WEATHER_CACHE_WEB_PATH + "/";
            	
               	// Prepare destination path
                final File outFileDir = new File(outFileDirPath);
                // Creates the whole folder chain; the icon file itself is not written by this
                // constructor.
                outFileDir.mkdirs();
                fileName = weatherIconUrl.substring(startIndexOfIconName + 1);
                
                weatherIconFileName = outFileDirPath + fileName;
            	        
            }
        }
    }

	/**
	 * Writes one unit per measure, chosen by the static flags at call time: with CorF true,
	 * tempMaxC 24 and tempMaxF 75, tempMax holds 24.0. precipMM and weatherDesc are not written.
	 * The icon path is written relative to the cache folder, as weatherCache/ plus fileName,
	 * rather than as the absolute weatherIconFileName.
	 */
	public void serialize(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		serializer.startTag("", "WeatherPrediction");
		
        Helpers.addTag(serializer, "date", date);
        Helpers.addTag(serializer, "tempMax", String.valueOf(CorF ? tempMaxC : tempMaxF));
        Helpers.addTag(serializer, "tempMin", String.valueOf(CorF ? tempMinC : tempMinF));
        
        Helpers.addTag(serializer, "windspeed", String.valueOf(KMHorMILES ? windspeedKmph : windspeedMiles));
        Helpers.addTag(serializer, "winddirection", winddirection);
        Helpers.addTag(serializer, "winddir16Point", winddir16Point);
        Helpers.addTag(serializer, "winddirDegree", String.valueOf(winddirDegree));
        Helpers.addTag(serializer, "weatherCode", String.valueOf(weatherCode));
        Helpers.addTag(serializer, "weatherIconUrl", weatherIconUrl);
        Helpers.addTag(serializer, "weatherIconFileName", WEATHER_CACHE_WEB_PATH + '/' + fileName);
		
		serializer.endTag("", "WeatherPrediction");
	}

	public float getTempMaxC() 
    {
        return tempMaxC;
    }

    public void setTempMaxC(float tempMaxC) 
    {
        this.tempMaxC = tempMaxC;
    }

    public float getTempMaxF() 
    {
        return tempMaxF;
    }

    public void setTempMaxF(float tempMaxF) 
    {
        this.tempMaxF = tempMaxF;
    }
    
    public float getTempMinC() 
    {
        return tempMinC;
    }

    public void setTempMinC(float tempMinC) 
    {
        this.tempMinC = tempMinC;
    }
    
    public float getTempMinF() {
        return tempMinF;
    }

    public void setTempMinF(float tempMinF) {
        this.tempMinF = tempMinF;
    }

    public float getWindspeedMiles() 
    {
        return windspeedMiles;
    }

    public void setWindspeedMiles(float windspeedMiles) 
    {
        this.windspeedMiles = windspeedMiles;
    }
    
    public float getWindspeedKmph() 
    {
        return windspeedKmph;
    }

    public void setWindspeedKmph(float windspeedKmph) 
    {
        this.windspeedKmph = windspeedKmph;
    }

    public String getWinddirection() 
    {
        return winddirection;
    }

    public void setWinddirection(String winddirection) 
    {
        this.winddirection = winddirection;
    }
    
    public String getWinddir16Point() 
    {
        return winddir16Point;
    }

    public void setWinddir16Point(String winddir16Point) 
    {
        this.winddir16Point = winddir16Point;
    }
    
    public float getWinddirDegree() 
    {
        return winddirDegree;
    }

    public void setWinddirDegree(float winddirDegree) 
    {
        this.winddirDegree = winddirDegree;
    }

    public int getWeatherCode() 
    {
        return weatherCode;
    }

    public void setWeatherCode(int weatherCode) 
    {
        this.weatherCode = weatherCode;
    }

    public String getWeatherIconUrl() 
    {
        return weatherIconUrl;
    }

    public void setWeatherIconUrl(String weatherIconUrl) 
    {
        this.weatherIconUrl = weatherIconUrl;
    }

    /**
     * Returns the bare icon name, whereas getWeatherIconFileName returns the absolute path built
     * by the XML constructor.
     */
    public String getFilename()
    {
        return fileName;
    }

    public String getWeatherIconFileName() 
    {
        return weatherIconFileName;
    }

    public void setWeatherIconFileName(String weatherIconFileName) 
    {
        this.weatherIconFileName = weatherIconFileName;
    }

    public static boolean isCorF() 
    {
        return CorF;
    }

    /**
     * Changes the temperature unit for every instance's later serialize output, not only this
     * one's.
     */
    public static void setCorF(boolean corF) 
    {
        WeatherPrediction.CorF = corF;
    }

    public static boolean isKMHorMILES() 
    {
        return KMHorMILES;
    }

    public static void setKMHorMILES(boolean kMHorMILES) 
    {
        KMHorMILES = kMHorMILES;
    }
    
    public String getDate() 
    {
        return date;
    }

    public void setDate(String date) 
    {
        this.date = date;
    }
    
    public String getWeatherDesc() 
    {
        return weatherDesc;
    }

    public void setWeatherDesc(String weatherDesc) 
    {
        this.weatherDesc = weatherDesc;
    }
    
    public float getPrecipMM() 
    {
        return precipMM;
    }

    public void setPrecipMM(float precipMM) 
    {
        this.precipMM = precipMM;
    }

    /**
     * Sends the date, both flags and all four temperatures as strings, but only the windspeed in
     * the unit KMHorMILES selects. The icon goes as the bare fileName. precipMM, weatherDesc and
     * the absolute icon path are not included.
     */
    public DataMap asDataMap() 
    {
    	final DataMap dataMap = new DataMap();
    	
    	dataMap.putString(XML_DATE, date);
    	dataMap.putBoolean("CorF", CorF);
    	dataMap.putString(XML_TEMP_C_MAX, String.valueOf(tempMaxC));
    	dataMap.putString(XML_TEMP_C_MIN, String.valueOf(tempMinC));
    	dataMap.putString(XML_TEMP_F_MAX, String.valueOf(tempMaxF));
    	dataMap.putString(XML_TEMP_F_MIN, String.valueOf(tempMinF));
    	dataMap.putBoolean("KMHorMILES", KMHorMILES);
    	
    	dataMap.putString(XML_WINDSPEED, String.valueOf(KMHorMILES ? windspeedKmph : windspeedMiles));
        dataMap.putString(XML_WINDDIRECTION, winddirection);
        dataMap.putString(XML_WINDDIR_16_POINT, winddir16Point);
        dataMap.putString(XML_WINDDIR_DEGREE, String.valueOf(winddirDegree));
        dataMap.putString(XML_WEATHER_CODE, String.valueOf(weatherCode));
        dataMap.putString(XML_WEATHER_ICON_URL, weatherIconUrl);
        dataMap.putString(XML_WEATHER_ICON_FILE_NAME, fileName);
        return dataMap;
    }
    
    /**
     * Rebuilds a forecast from a map made by asDataMap. Reading the flags here sets the static
     * CorF and KMHorMILES for every instance. Each numeric key must hold parseable text or the
     * constructor throws. Only the windspeed field matching the flag is filled, so the other stays
     * 0, and weatherIconFileName stays null.
     */
    public WeatherPrediction(DataMap dataMap)
    {
    	date = dataMap.getString(XML_DATE);
    	CorF = dataMap.getBoolean("CorF");
    	
    	tempMaxC = Float.parseFloat(dataMap.getString(XML_TEMP_C_MAX));
    	tempMinC = Float.parseFloat(dataMap.getString(XML_TEMP_C_MIN));
    	tempMaxF = Float.parseFloat(dataMap.getString(XML_TEMP_F_MAX));
    	tempMinF = Float.parseFloat(dataMap.getString(XML_TEMP_F_MIN));	
    	KMHorMILES = dataMap.getBoolean("KMHorMILES");
    	
    	if (KMHorMILES)
    	{
    		windspeedKmph = Float.parseFloat(dataMap.getString(XML_WINDSPEED));
    		
    	}
    	else
    	{
    		windspeedMiles = Float.parseFloat(dataMap.getString(XML_WINDSPEED));
    	}
    	
    	date = dataMap.getString(XML_DATE);
        winddirection = dataMap.getString(XML_WINDDIRECTION);
        winddir16Point = dataMap.getString(XML_WINDDIR_16_POINT);
        winddirDegree = Float.parseFloat(dataMap.getString(XML_WINDDIR_DEGREE));
        weatherCode = Integer.parseInt(dataMap.getString(XML_WEATHER_CODE));
        weatherIconUrl = dataMap.getString(XML_WEATHER_ICON_URL);
        fileName = dataMap.getString(XML_WEATHER_ICON_FILE_NAME);
    }
}
