/*
 * Describes one bar, restaurant or hotel parsed from a Place element. Its contact and opening
 * hours are read by the shared nested parsers. A Location is built from its coordinates once all
 * children are read. GuideContent sorts places into its lists by the trimmed category string.
 */
package com.obroren.wearpocketguide.rome.data;

import android.location.Location;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Place 
{
	private String id;
	private String name;
	private String description;
	private String category;
	/**
	 * Stays 0 when no PriceCategory element is present.
	 */
	private int priceCategory;
	private String imageFileName;
	private double latitude;
	private double longitude;
	private Location hotPoint;
	private Contact contact;
	private Vector<OpenningHours> openningHours = new Vector<OpenningHours>();

	/**
	 * Expects the parser on the Place start tag and leaves it on its end tag. Category is "Bar",
	 * "Restaurant" or "Hotel"; PriceCategory is 0, 1 or 2.
	 */
	public Place(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		String tagName;
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("ID")) {
					id = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Name")) {
					name = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Description")) {
					description = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Category")) {
					// Trimmed so that whitespace around the text still matches GuideContent's
					// exact category comparisons.
					category = parser.nextText().trim();
				}
				else if (tagName.equalsIgnoreCase("PriceCategory")) {
					// Non-numeric text makes Integer.parseInt throw NumberFormatException out of
					// the constructor.
					priceCategory = Integer.parseInt(parser.nextText().trim());
				}
				else if (tagName.equalsIgnoreCase("Image")) {
					imageFileName = parser.nextText().trim();
				}
				else if (tagName.equalsIgnoreCase("Latitude")) {
					latitude = Double.parseDouble(parser.nextText().trim());
				}
				else if (tagName.equalsIgnoreCase("Longitude")) {
					longitude = Double.parseDouble(parser.nextText().trim());
				}
				else if (tagName.equalsIgnoreCase("Contact")) {
					contact = new Contact(parser);
				}
				else if (tagName.equalsIgnoreCase("OpenningHours")) {
					// Replaces the default empty vector with the Hours entries read from this
					// element.
					openningHours = OpenningHours.readList(parser);
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			eventType = parser.next();
		}

		// Built after the loop; missing coordinates stay 0.0, giving a point at latitude 0,
		// longitude 0.
		hotPoint = new Location("guide");
		hotPoint.setLatitude(latitude);
		hotPoint.setLongitude(longitude);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public int getPriceCategory() {
		return priceCategory;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public Location getHotPoint() {
		return hotPoint;
	}

	public Contact getContact() {
		return contact;
	}

	public Vector<OpenningHours> getOpenningHours() {
		return openningHours;
	}
}
