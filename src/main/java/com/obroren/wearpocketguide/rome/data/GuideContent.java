/*
 * Builds the whole guide in one pull-parser pass. The constructor walks the Guide element's
 * children and hands each section to a reader. Every reader and entity constructor starts on its
 * start tag and returns on its matching end tag, so the calling loop can simply step on with next.
 * Unknown elements are passed over with skipTag. POIs are kept both as a list in guide order and
 * in a map by hot point, and places are split by category. The getters return the live
 * collections, not copies.
 */
package com.obroren.wearpocketguide.rome.data;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The guide read from content.xml: Guide holds Title, Description, City (Contact's tags),
 * Neighborhoods (Neighborhood), POIs (POI) and Places (Place).
 */
public class GuideContent 
{
	private String title;
	private String description;
	private Contact city;
	private List<Neighborhood> neighborhoods = new ArrayList<Neighborhood>();
	private List<LocationDescriptor> pois = new ArrayList<LocationDescriptor>();
	// Keyed by each POI's hot point, in guide order.
	private Map<Location, LocationDescriptor> pointsOfInterest = new LinkedHashMap<Location, LocationDescriptor>();
	/**
	 * Places whose category is none of the three recognised ones end up in no list.
	 */
	private List<Place> bars = new ArrayList<Place>();
	private List<Place> restaurants = new ArrayList<Place>();
	private List<Place> hotels = new ArrayList<Place>();

	/**
	 * Takes a parser at the start of the document (or on the Guide start tag) and reads up to the
	 * Guide end tag.
	 */
	public GuideContent(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		String tagName;
		int eventType = parser.getEventType();

		// Skips the document start and anything else before the first start tag, which is taken to
		// be Guide.
		while (eventType != XmlPullParser.START_TAG) {
			eventType = parser.next();
		}
		// Moves off the Guide start tag onto its first child or the text before it.
		eventType = parser.next();

		// Text between children is stepped over. The loop stops at the first end tag met at this
		// level, the end tag of Guide, because every child handler consumes its child up to that
		// child's own end tag.
		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("Title")) {
					title = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Description")) {
					description = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("City")) {
					// Contact reads the City element's children, so the guide's city uses the same
					// child tags as any contact.
					city = new Contact(parser);
				}
				else if (tagName.equalsIgnoreCase("Neighborhoods")) {
					readNeighborhoods(parser);
				}
				else if (tagName.equalsIgnoreCase("POIs")) {
					readPOIs(parser);
				}
				else if (tagName.equalsIgnoreCase("Places")) {
					readPlaces(parser);
				}
				else {
					skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	private void readNeighborhoods(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				if (parser.getName().equalsIgnoreCase("Neighborhood")) {
					neighborhoods.add(new Neighborhood(parser));
				}
				else {
					skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	private void readPOIs(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				if (parser.getName().equalsIgnoreCase("POI")) {
					// The list size before adding gives the new POI its 0-based position: the
					// first gets 0, the third gets 2.
					LocationDescriptor poi = new LocationDescriptor(parser, pois.size());
					pois.add(poi);
					pointsOfInterest.put(poi.getHotPoint(), poi);
				}
				else {
					skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	private void readPlaces(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				if (parser.getName().equalsIgnoreCase("Place")) {
					Place place = new Place(parser);

					// The comparison is exact and case-sensitive, unlike the tag names; a null
					// category matches none of the three.
					if ("Bar".equals(place.getCategory())) {
						bars.add(place);
					}
					else if ("Restaurant".equals(place.getCategory())) {
						restaurants.add(place);
					}
					else if ("Hotel".equals(place.getCategory())) {
						hotels.add(place);
					}
				}
				else {
					skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Skips an element the parser is on the start tag of, nested ones included, and leaves the
	 * parser on its end tag.
	 */
	static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		// Counts nesting from the start tag already passed. For <a><b/></a> the depth goes 1, then
		// 2 at <b>, 1 at </b> and 0 at </a>, where the loop stops.
		int depth = 1;

		while (depth > 0) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				depth++;
			}
			else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Contact getCity() {
		return city;
	}

	public List<Neighborhood> getNeighborhoods() {
		return neighborhoods;
	}

	public boolean isNeighborhoodsActive() {
		// True when at least one Neighborhood element was read.
		return neighborhoods.size() > 0;
	}

	public List<LocationDescriptor> getPOIs() {
		return pois;
	}

	public int getPOIsCount() {
		return pois.size();
	}

	public LocationDescriptor getPOIbyIndex(int index) {
		// An index outside 0 to getPOIsCount() - 1 throws IndexOutOfBoundsException.
		return pois.get(index);
	}

	/**
	 * Returns null when no POI has this id.
	 */
	public LocationDescriptor getPOIbyID(String id) {
		// Linear scan in guide order; if ids repeat, the first POI wins.
		for (LocationDescriptor poi : pois) {
			if (poi.getID().equals(id)) {
				return poi;
			}
		}
		return null;
	}

	public Map<Location, LocationDescriptor> getPointsOfInterest() {
		return pointsOfInterest;
	}

	public Collection<Place> getBars() {
		return bars;
	}

	public Collection<Place> getRestaurants() {
		return restaurants;
	}

	public Collection<Place> getHotels() {
		return hotels;
	}
}
