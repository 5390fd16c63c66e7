/*
 * Checks the data layer without opening any screen. It covers GuideContent built by a pull parser
 * over the inline CONTENT XML, text formatting in TextHelpers and Helpers, POI sort order,
 * GuideGridPagerAdapter backgrounds, and an ExchangeRate round trip. Most variants come from
 * string replacements on CONTENT rather than new documents. Helpers holds the sort type and
 * content path in static fields, so the tests that change them reset them at the end.
 */
package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;

import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.data.Place;
import com.obroren.wearpocketguide.rome.util.TextHelpers;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The guide's data and the rules its screens read it by.
 */
@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

    /**
     * One guide with one neighbourhood, two POIs in it and one bar. far carries an unknown nested
     * tag, a contact, hours and two transport entries under one stop name; near has only
     * coordinates.
     */
    private static final String CONTENT = "<Guide>\n"
            + " <Title>Test</Title>\n"
            + " <City><City>Rome</City><Country>Italy</Country></City>\n"
            + " <Neighborhoods><Neighborhood><ID>n1</ID><Name>North</Name><Introduction>Hills</Introduction></Neighborhood></Neighborhoods>\n"
            + " <POIs>\n"
            + "  <POI><ID>far</ID><Name>Far</Name><Latitude>41.95</Latitude><Longitude>12.50</Longitude><NeighborhoodID>n1</NeighborhoodID>\n"
            + "   <Unknown><Nested>skipped</Nested></Unknown>\n"
            + "   <Contact><Street>Via Uno</Street><Number>5</Number><Code>00100</Code><City>Rome</City><Phone>06 1</Phone></Contact>\n"
            + "   <OpenningHours><Hours><Days>Mon-Fri</Days><From>9:00</From><To>17:00</To></Hours></OpenningHours>\n"
            + "   <Transports>\n"
            + "    <Transport>\n     <Type>Bus</Type>\n     <Name>Stop A</Name>\n     <Line>40</Line>\n    </Transport>\n"
            + "    <Transport>\n     <Type>Bus</Type>\n     <Name>Stop A</Name>\n     <Line>64</Line>\n     <Instructions>walk</Instructions>\n    </Transport>\n"
            + "   </Transports>\n"
            + "  </POI>\n"
            + "  <POI><ID>near</ID><Name>Near</Name><Latitude>41.90</Latitude><Longitude>12.49</Longitude><NeighborhoodID>n1</NeighborhoodID></POI>\n"
            + " </POIs>\n"
            + " <Places><Place><ID>b1</ID><Name>Bar One</Name><Category>Bar</Category><PriceCategory>2</PriceCategory>"
            + "<Latitude>41.9</Latitude><Longitude>12.4</Longitude></Place></Places>\n"
            + "</Guide>";

    /**
     * Each call builds a fresh parser, so the same XML can be parsed again in modified forms.
     */
    private static GuideContent parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return new GuideContent(parser);
    }

    @Test
    public void contentXmlGivesWhatTheGuideScreensRead() throws Exception {
        GuideContent content = parse(CONTENT);

        assertEquals("Italy", content.getCity().getCountry());
        assertTrue(content.isNeighborhoodsActive());
        assertEquals("North", content.getNeighborhoods().get(0).getName());
        assertEquals(2, content.getPOIsCount());
        // An unknown ID gives null rather than throwing.
        assertNull(content.getPOIbyID("none"));

        LocationDescriptor far = content.getPOIbyID("far");
        // getHotPoint is an index into getPointsOfInterest that leads back to the same POI.
        assertEquals(far, content.getPointsOfInterest().get(far.getHotPoint()));
        assertEquals("n1", far.getNeighborhoodId());
        // Street and number form one line and code and city the next, each ending in a newline;
        // the phone is left out of the address.
        assertEquals("Via Uno 5\n00100 Rome\n", TextHelpers.getAddressText(far.getContact()));
        assertEquals("Mon-Fri\n9:00 to 17:00\n", TextHelpers.getOpenningHoursText(far.getOpenningHours()).toString());
        // Entries under one name merge; the last instruction of a name closes its line.
        assertEquals("Stop A, Bus, 40, 64, walk", TextHelpers.getTransportText(far).toString());
        // Written out, the tags come with no whitespace between them.
        GuideContent compact = parse(CONTENT.replaceAll(">\\s+<", "><"));
        // The regex removes only whitespace between a closing tag and an opening tag, so the text
        // content and the expected result are unchanged.
        assertEquals("Stop A, Bus, 40, 64, walk", TextHelpers.getTransportText(compact.getPOIbyID("far")).toString());
        // A POI's distance stays negative, meaning unknown, until one is set.
        assertTrue(far.getDistance() < 0);
        assertFalse(far.isVisited());

        Place bar = content.getBars().iterator().next();
        assertEquals("Bar", bar.getCategory());
        assertEquals(2, bar.getPriceCategory());
        // A place with no OpenningHours element gives an empty list, not null.
        assertEquals(0, bar.getOpenningHours().size());
        // Only a bar is listed, so the hotel collection comes back empty.
        assertTrue(content.getHotels().isEmpty());
    }

    @Test
    public void poisSortInGuideOrderOrNearestFirstWithUnknownDistancesLast() throws Exception {
        GuideContent content = parse(CONTENT);
        LocationDescriptor far = content.getPOIbyID("far");
        LocationDescriptor near = content.getPOIbyID("near");
        // Sorting a copy leaves the content's own list order untouched.
        List<LocationDescriptor> pois = new ArrayList<LocationDescriptor>(content.getPOIs());

        // Only near has a distance (100); far's stays unknown.
        near.setDistance(100);
        Helpers.setSortType(0);
        Collections.sort(pois);
        // Sort type 0 keeps guide order, so far leads because it comes first in the XML.
        assertEquals(far, pois.get(0));

        Helpers.setSortType(1);
        Collections.sort(pois);
        // Sort type 1 puts known distances first, so near at 100 leads while far is unknown.
        assertEquals(near, pois.get(0));
        far.setDistance(50);
        Collections.sort(pois);
        // With far at 50 and near at 100, the nearer one leads.
        assertEquals(far, pois.get(0));
        // The static sort type is reset so it does not carry into other tests.
        Helpers.setSortType(0);
    }

    @Test
    public void guideBackgroundsNeedNoPoiAtThePagesColumn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "guide");
        // The background is loaded from a real file under the content base plus images/; a 4x4 PNG
        // is enough.
        new File(dir, "images").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "images/near.png"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The static base now points at the cache dir holding images/near.png; the finally block
        // sets it back to null.
        Helpers.CONTENT_DIR_PATH_BASE = dir.getPath() + "/";
        Helpers.setSortType(0);
        try {
            // Without neighbourhoods, each details page shows the landmark chosen in row 1.
            GuideGridPagerAdapter landmarks = new GuideGridPagerAdapter(app, null);
            // Removing the neighbourhood block turns neighbourhoods off, and only near is given an
            // image.
            landmarks.setContent(parse(CONTENT.replaceAll("<Neighborhoods>.*</Neighborhoods>", "")
                    .replace("<ID>near</ID>", "<ID>near</ID><Image>near.png</Image>")));
            landmarks.setActivePage(1, 1);
            assertNotNull(landmarks.getBackgroundForPage(2, 0));
            // Column 4 lies past the two POIs, yet the page still gets the chosen landmark's
            // background.
            assertNotNull(landmarks.getBackgroundForPage(2, 4));

            // A neighbourhood without POIs keeps the pager's own background.
            GuideGridPagerAdapter neighbourhoods = new GuideGridPagerAdapter(app, null);
            // This adds a second neighbourhood that no POI names.
            neighbourhoods.setContent(parse(CONTENT.replace("</Neighborhoods>",
                    "<Neighborhood><ID>n2</ID><Name>Empty</Name></Neighborhood></Neighborhoods>")));
            assertNull(neighbourhoods.getBackgroundForPage(1, 1));
        } finally {
            Helpers.CONTENT_DIR_PATH_BASE = null;
        }
    }

    @Test
    public void aRateFromTheServiceSurvivesTheDataLayer() throws Exception {
        String xml = "<query><results><rate id=\"USDEUR\"><Name>USD/EUR</Name><Rate>0.9213</Rate>"
                + "<Date>3/7/2026</Date><Time>4:05pm</Time><Ask>0.9218</Ask><Bid>0.9208</Bid></rate></results></query>";
        Element element = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("rate").item(0);

        // The element is parsed, flattened to a data map and rebuilt from that map; every field
        // checked below must survive the trip.
        ExchangeRate rate = new ExchangeRate(new ExchangeRate(element).asDataMap());

        assertEquals("USD", rate.getFromCurrencyCode());
        assertEquals("EUR", rate.getToCurrencyCode());
        assertEquals(0.9213, rate.getRate(), 1e-9);
        // The reference rate is 1 even though the element gives none.
        assertEquals(1, rate.getRefRate());
        assertEquals("3/7/2026", rate.getDate());
        // The flag path for USD ends in us.png.
        assertTrue(rate.getFromFlag().endsWith("us.png"));
    }

    @Test
    public void displayTextAndDistancesFollowTheirRules() {
        // Braces hold alternatives split by |, and the first one is kept: {daily|every day} reads
        // daily.
        assertEquals("Open daily", Helpers.getDisplayText("Open {daily|every day}"));
        // A tab followed by a space comes out as one space.
        assertEquals("A B", Helpers.getDisplayText("A\t B"));
        // The result is trimmed before comparing, so spaces around it are allowed in this case.
        assertEquals("Open daily", Helpers.getDisplayText("{Open|Opened} daily").trim());
        // Adjacent choices come out with a space between them, so {every|each}{day|time} gives
        // every day.
        assertEquals("Open every day", Helpers.getDisplayText("Open {every|each}{day|time}"));
        // 850 stays in metres and 1500 becomes 1.5 km; unit "1" gives miles, so 1500 m (about 0.93
        // mi) shows as 0.9 mi.
        assertEquals("850 m", Helpers.formatDistance(850, "0"));
        assertEquals("1.5 km", Helpers.formatDistance(1500, "0"));
        assertEquals("0.9 mi", Helpers.formatDistance(1500, "1"));
    }
}
