/*
 * Models a trip as an id, title, description, an ordered list of POI id strings and a list of
 * POIPath objects, read from a TripPlan XML element and written back in the same layout. Equality
 * and hashing use tripId alone. setPOIs hands an id-to-location map to the paths already loaded,
 * so it has to run after parsing or after setTripPOIsPaths.
 */
package com.obroren.wearpocketguide.rome.data;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TripPlan
{
	public static final String TAG_NAME = "TripPlan";

	private Vector<String> tripPOIs = new Vector<String>();
	private Vector<POIPath> tripPOIsPaths = new Vector<POIPath>();
	private String title = "";
	private String description = "";
	private String tripId = null;
	
	private boolean reversedDirection = false;
	
	private HashMap<String, LocationDescriptor> idToPOIs = null;
	
	/**
	 * Expects the parser on the TripPlan start tag. tagName holds the last child name read, and
	 * the checks at the bottom use it to step past a child's end tag and stop at the TripPlan one.
	 * An empty element skips the loop, leaving tripId null and both texts empty.
	 */
	public TripPlan(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.nextTag();	
		String tagName = null;

		while (eventType != XmlPullParser.END_TAG)
		{
			switch (eventType) 
			{
			case XmlPullParser.START_TAG:
			{
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("TripId")) {
					tripId = parser.nextText();	
				}
				else if (tagName.equalsIgnoreCase("Title")) {
					title = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Description")) {
					description = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("POIs")) 
				{
					eventType = parser.nextTag();

					// After nextText the parser sits on a POIID end tag, which is stepped past.
					// The loop therefore ends on the POIs end tag while tagName still reads POIID,
					// and the outer check then moves past POIs.
					while (eventType != XmlPullParser.END_TAG)
					{
						tagName = parser.getName();

						if ((eventType == XmlPullParser.START_TAG) && tagName.equals("POIID"))
						{
							tripPOIs.add(parser.nextText());
						}

						if (parser.getEventType() == XmlPullParser.TEXT) {
							parser.nextTag();
						}

						eventType = parser.getEventType();

						if ((eventType == XmlPullParser.END_TAG) && !"POIs".equalsIgnoreCase(tagName)) {
							eventType = parser.nextTag();
						}
					}
				}
				else if (tagName.equalsIgnoreCase("Paths")) 
				{
					eventType = parser.nextTag();

					while (eventType != XmlPullParser.END_TAG)
					{
						// The POIPath constructor reads the element. An end tag it leaves behind
						// is passed with nextTag, reaching either the next POIPath start or the
						// Paths end that ends the loop.
						if ((eventType == XmlPullParser.START_TAG) && (tagName = parser.getName()).equals("POIPath")) {
							tripPOIsPaths.add(new POIPath(parser));
						}

						eventType = parser.getEventType();

						if ((eventType == XmlPullParser.END_TAG) && !"Paths".equalsIgnoreCase(tagName)) {
							eventType = parser.nextTag();
						}
					}
				}
				else 
				{
					// when encounter unknown tag, till end tag
					String wrongTag = tagName;

					do 
					{
						parser.next();
						tagName = parser.getName();
					}
					while (!wrongTag.equals(tagName));
				}
			}
			break;
			default:
			}

			// Reading a child may stop on text or on its end tag. Both are passed, so the loop
			// next sees either the following child's start or the TripPlan end tag.
			if (parser.getEventType() == XmlPullParser.TEXT) {
				parser.nextTag();
			}

			eventType = parser.getEventType();

			if (eventType == XmlPullParser.END_TAG)
			{
				if (!TAG_NAME.equalsIgnoreCase(tagName)) {
					eventType = parser.nextTag();
				}
			}
		}
	}

	public Vector<String> getTripPOIs()
	{
		return tripPOIs;
	}

	public void setTripPOIs(Vector<String> tripPOIs)
	{
		this.tripPOIs = tripPOIs;
	}

	public Vector<POIPath> getTripPOIsPaths() 
	{
		return tripPOIsPaths;
	}

	public void setTripPOIsPaths(Vector<POIPath> tripPOIsPaths) 
	{
		this.tripPOIsPaths = tripPOIsPaths;
	}

	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public String getTripId() 
	{
		return tripId;
	}

	public void setTripId(String tripId)
	{
		this.tripId = tripId;
	}

	public void serialize(XmlSerializer serializer) 
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag("", TAG_NAME);

		Helpers.addTag(serializer, "TripId", tripId);
		Helpers.addTag(serializer, "Title", title);
		Helpers.addTag(serializer, "Description", description);		
		serializer.startTag("", "POIs");

		for (String poiid : tripPOIs)
		{
			Helpers.addTag(serializer, "POIID", poiid);
		}

		serializer.endTag("", "POIs");
		serializer.startTag("", "Paths");

		for (POIPath path : tripPOIsPaths)
		{
			path.serialize(serializer);
		}

		serializer.endTag("", "Paths");
		serializer.endTag("", TAG_NAME);
	}

	/**
	 * Two null tripIds count as equal, and any other type falls back to Object identity. hashCode
	 * hashes the same id, 0 for null, to stay consistent with this.
	 */
	@Override
	public boolean equals(Object o) 
	{
		if (!(o instanceof TripPlan)) {
			return super.equals(o);
		}

		final String otherTripId = ((TripPlan)o).tripId;
		return (this.tripId == null) ? (otherTripId == null) : this.tripId.equals(otherTripId);
	}

	@Override
	public int hashCode() 
	{
		return (tripId == null) ? 0 : tripId.hashCode();
	}

	public boolean isReversedDirection() 
	{
		return reversedDirection;
	}

	public void setReversedDirection(boolean reversedDirection)
	{
		this.reversedDirection = reversedDirection;
	}

	public void setPOIs(HashMap<String, LocationDescriptor> idToPOIs)
	{
		this.idToPOIs = idToPOIs;
		
		for (POIPath poiPath : tripPOIsPaths)
		{
			poiPath.setPOIs(idToPOIs);
		}
	}
}
