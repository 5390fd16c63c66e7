package com.obroren.wearpocketguide.rome.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Contact 
{
	private String street;
	private String number;
	private String code;
	private String city;
	private String state;
	private String country;
	private String phone;
	private String email;

	/**
	 * Expects the parser on the start tag (Contact, or City for the guide's city) and leaves it on
	 * the matching end tag.
	 */
	public Contact(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		String tagName;
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			if (eventType == XmlPullParser.START_TAG) 
			{
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("Street")) {
					street = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Number")) {
					number = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Code")) {
					code = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("City")) {
					city = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("State")) {
					state = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Country")) {
					country = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Phone")) {
					phone = parser.nextText();
				}
				else if (tagName.equalsIgnoreCase("Email")) {
					email = parser.nextText();
				}
				else {
					GuideContent.skipTag(parser);
				}
			}
			// The parser is on a child's end tag or on text between children: step on.
			eventType = parser.next();
		}
	}

	public String getStreet() {
		return street;
	}

	public String getNumber() {
		return number;
	}

	public String getCode() {
		return code;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}
}
