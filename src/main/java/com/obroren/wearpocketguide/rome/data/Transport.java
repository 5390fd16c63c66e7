/*
 * Holds one transport option's type, name, line and instructions, read from the child elements of
 * an XML element and written back as a Transport element. The constructor expects the parser on
 * the opening tag and consumes events up to the matching closing tag. serialize emits the four
 * children in a fixed order.
 */
package com.obroren.wearpocketguide.rome.data;

import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Transport 
{
	private String type;
	private String name;
	private String line;
	private String instructions;

	/**
	 * Reads child elements until the first end tag seen at this level, which is the enclosing
	 * element's own close. Known children are matched ignoring case, and whitespace text between
	 * children falls through the default branch. A child that is absent leaves its field null.
	 */
	public Transport(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		String tagName;
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_TAG) 
		{
			switch (eventType) 
			{
			case XmlPullParser.START_TAG:
				tagName = parser.getName();

				if (tagName.equalsIgnoreCase("Name")) {
					// nextText leaves the parser on the child's end tag; the loop's own next() reads
					// on from there.
					setName(parser.nextText());
				}
				else if (tagName.equalsIgnoreCase("Type")) {
					setType(parser.nextText());
				}
				else if (tagName.equalsIgnoreCase("Line")) {
					setLine(parser.nextText());
				}
				else if (tagName.equalsIgnoreCase("Instructions")) {
					setInstructions(parser.nextText());
				}
				else {

					// when encounter unknown tag, till end tag
					String wrongTag = tagName;
					// Steps over an unrecognised child by reading events until one carries the
					// same name again, normally its end tag, so the outer loop resumes after it.
					do {
						parser.next();
						tagName = parser.getName();
					}
					while (!wrongTag.equals(tagName));
				}

				break;
			default:
			}
			eventType = parser.next();
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public void serialize(XmlSerializer serializer) 
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "Transport");
		Helpers.addTag(serializer, "Type", type);
		Helpers.addTag(serializer, "Name", name);
		Helpers.addTag(serializer, "Line", line);
		Helpers.addTag(serializer, "Instructions", instructions);
		serializer.endTag("", "Transport");
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
}
