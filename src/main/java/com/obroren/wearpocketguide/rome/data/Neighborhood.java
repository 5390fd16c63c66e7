/*
 * Holds one neighborhood parsed from a Neighborhood element: its id, name and introduction text,
 * with any other child skipped.
 */
package com.obroren.wearpocketguide.rome.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Neighborhood 
{
	private String neighborhoodId;
	private String name;
	private String introduction;

	/**
	 * Expects the parser on the Neighborhood start tag and leaves it on its end tag.
	 */
	public Neighborhood(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		String tagName;
		// nextText leaves the parser on each child's end tag and skipTag does the same, so the
		// first end tag the loop meets is the Neighborhood's own.
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("ID")) {
					neighborhoodId = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Name")) {
					name = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Introduction")) {
					introduction = parser.nextText();
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	public String getNeighborhoodId() {
		return neighborhoodId;
	}

	public String getName() {
		return name;
	}

	public String getIntroduction() {
		return introduction;
	}
}
