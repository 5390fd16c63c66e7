/*
 * Describes one point of interest parsed from a POI element. Its contact, opening hours and
 * transport options are read by the nested parsers, and a Location is built from its latitude and
 * longitude. Besides the parsed data it carries two mutable fields, visited and distance, which
 * location and tracking code update. compareTo orders POIs by guide position, or by distance under
 * sort type 1.
 */
package com.obroren.wearpocketguide.rome.data;

import android.location.Location;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocationDescriptor implements Comparable<LocationDescriptor> 
{
	private String id;
	private String name;
	private String shortInfo;
	private String imageFileName;
	/**
	 * Rating, latitude and longitude stay 0 when their elements are absent.
	 */
	private double rating;
	private double latitude;
	private double longitude;
	private Location hotPoint;
	private String neighborhoodId;
	private Contact contact;
	private Vector<OpenningHours> openningHours = new Vector<OpenningHours>();
	private Vector<Transport> transportOptions = new Vector<Transport>();
	// Position in the guide, the order of sort type 0.
	private int index;
	// Set from tracking and location threads, read by the UI.
	private volatile boolean visited = false;
	// Negative while no distance to the current location is known.
	private volatile double distance = -1;

	/**
	 * Expects the parser on the POI start tag and leaves it on its end tag. index is the POI's
	 * position in the guide.
	 */
	public LocationDescriptor(XmlPullParser parser, int index) throws XmlPullParserException, IOException 
	{
		this.index = index;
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
				else if (tagName.equalsIgnoreCase("ShortInfo")) {
					shortInfo = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Image")) {
					// The image name is trimmed, while ID, Name and ShortInfo are kept exactly as
					// written.
					imageFileName = parser.nextText().trim();
				}
				else if (tagName.equalsIgnoreCase("Rating")) {
					// Non-numeric text makes Double.parseDouble throw NumberFormatException out of
					// the constructor; the same holds for the coordinates.
					rating = Double.parseDouble(parser.nextText().trim());
				}
				else if (tagName.equalsIgnoreCase("Latitude")) {
					latitude = Double.parseDouble(parser.nextText().trim());
				}
				else if (tagName.equalsIgnoreCase("Longitude")) {
					longitude = Double.parseDouble(parser.nextText().trim());
				}
				else if (tagName.equalsIgnoreCase("NeighborhoodID")) {
					neighborhoodId = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Contact")) {
					contact = new Contact(parser);
				}
				else if (tagName.equalsIgnoreCase("OpenningHours")) {
					// Replaces the default empty vector; a second OpenningHours element would
					// replace the first one's list.
					openningHours = OpenningHours.readList(parser);
				}
				else if (tagName.equalsIgnoreCase("Transports")) {
					readTransports(parser);
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			eventType = parser.next();
		}

		// Built after the loop so it uses the final coordinates whatever order Latitude and
		// Longitude appear in.
		hotPoint = new Location("guide");
		hotPoint.setLatitude(latitude);
		hotPoint.setLongitude(longitude);
	}

	private void readTransports(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				if (parser.getName().equalsIgnoreCase("Transport")) {
					// Transport returns with the parser on its own end tag.
					transportOptions.add(new Transport(parser));
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Sort type 1 (Helpers.getSortType()): nearest first, unknown distances last. Otherwise, and
	 * between equals, the guide's order.
	 */
	@Override
	public int compareTo(LocationDescriptor another) {
		// The sort type is read on every comparison. Example under type 1: distances 80 and 120
		// put the 80 m POI first. Distances 120 and -1 put the known one first. Two unknown or
		// equal distances fall back to guide index.
		if (Helpers.getSortType() == 1) {
			boolean known = distance >= 0;
			boolean anotherKnown = another.distance >= 0;

			if (known && anotherKnown && distance != another.distance) {
				return distance < another.distance ? -1 : 1;
			}
			if (known != anotherKnown) {
				return known ? -1 : 1;
			}
		}
		// Compares with the less-than operator, not by subtraction, and returns 0 only when both
		// indexes are the same.
		return index < another.index ? -1 : (index == another.index ? 0 : 1);
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortInfo() {
		return shortInfo;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public double getRating() {
		return rating;
	}

	public Location getHotPoint() {
		return hotPoint;
	}

	public String getNeighborhoodId() {
		return neighborhoodId;
	}

	public Contact getContact() {
		return contact;
	}

	public Vector<OpenningHours> getOpenningHours() {
		return openningHours;
	}

	public Vector<Transport> getTransportOptions() {
		return transportOptions;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Any negative value marks the distance as unknown again for compareTo.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}
}
