/*
 * Holds one opening-hours entry as raw strings for days, from, to and a notice, and reads the list
 * of such entries for a POI or a place. readList walks an OpenningHours element and builds one
 * entry per Hours child. Both methods start on a start tag and end on the matching end tag, like
 * the other guide parsers.
 */
package com.obroren.wearpocketguide.rome.data;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpenningHours 
{
	/**
	 * Kept as the text in the XML; days and times are not parsed into values.
	 */
	private String daysString;
	private String from;
	private String to;
	private String notice;

	/**
	 * Expects the parser on an Hours start tag and leaves it on its end tag.
	 */
	public OpenningHours(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		String tagName;
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("Days")) {
					daysString = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("From")) {
					from = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("To")) {
					to = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Notice")) {
					notice = parser.nextText();
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Reads the Hours children of an OpenningHours element (parser on its start tag, left on its
	 * end tag).
	 */
	static Vector<OpenningHours> readList(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		// Returned even when there are no Hours children, so callers get an empty Vector rather
		// than null.
		Vector<OpenningHours> list = new Vector<OpenningHours>();
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				// The tag name is matched case-insensitively; any other child is skipped whole.
				if (parser.getName().equalsIgnoreCase("Hours")) {
					list.add(new OpenningHours(parser));
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			eventType = parser.next();
		}
		return list;
	}

	public String getDaysString() {
		return daysString;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getNotice() {
		return notice;
	}
}
