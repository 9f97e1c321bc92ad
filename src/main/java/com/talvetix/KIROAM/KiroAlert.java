/*
 * Parses alert XML into objects that hold an id, a message and an expiration time string, and
 * turns that string into epoch milliseconds on request. Parsing runs a SAX reader with an
 * XmlItemHandler keyed on alert elements, then reads each item's three values back by index.
 * createListFromXml returns null on any parse error and an empty list when there are no alerts.
 */
package com.talvetix.KIROAM;

import android.util.Log;

import com.talvetix.handler.XmlItemHandler;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class KiroAlert {
	private static final String TAG = KiroAlert.class.getSimpleName();
	private static final String[] EXPECTED_TAGS = {"id", "alert", "expiration"};
	private static final String TAG_ITEM = "alert";
	private static final String TAG_ID = "id";
	private static final String TAG_MESSAGE = "alert";
	private static final String TAG_EXPIRATION = "expiration";
	/**
	 * The expiration text carries no zone of its own, so the zone given to getExpirationMillis
	 * decides which instant it names.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
    private String _id;
    private String _message;
    private String _expiration;
 
	public static ArrayList<KiroAlert> createListFromXml(String xmlContent) {
		
		// This stays null until parsing finishes, so each catch returns null.
		ArrayList<KiroAlert> items = null;
		
		XmlItemHandler xmlItemHandler = new XmlItemHandler(TAG_ITEM, EXPECTED_TAGS);
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// never load external entities
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.setContentHandler(xmlItemHandler);
			xmlReader.parse(new InputSource(new StringReader(xmlContent)));
		} catch (SAXException e) {
			Log.e(TAG, "SAXException parsing alerts: " + e.getMessage());
			return items;
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException parsing alerts: " + e.getMessage());
			return items;
		} catch (IOException e) {
			Log.e(TAG, "IOException parsing alerts: " + e.getMessage());
			return items;
		}
		
		// The list is sized to the handler's count, with one KiroAlert per collected item.
		items = new ArrayList<KiroAlert>(xmlItemHandler.size());

		for (int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++) {
   			items.add(new KiroAlert(
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_ID),
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_MESSAGE),
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_EXPIRATION)
   					));
		}
		
		return items;
	}
	
	private KiroAlert(String id, String message, String expiration) {
		_id = id;
		_message = message;
		_expiration = expiration;
	}
	
	public String getId() { return _id; }
    public String getMessage() { return _message; }
    public String getExpiration() { return _expiration; }
    
    /**
     * A new formatter on each call means no formatter state is shared between calls or threads.
     * With a null zone the formatter keeps the device default zone, so the same text gives
     * different milliseconds on devices in different zones. SimpleDateFormat.parse reads from the
     * start of the text and throws ParseException if that part does not fit the pattern.
     */
    public long getExpirationMillis(TimeZone timeZone) {
    	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    	if (timeZone != null) {
    		dateFormat.setTimeZone(timeZone);
    	}
    	long milliseconds;
    	try {
			milliseconds = dateFormat.parse(_expiration).getTime();
		} catch (ParseException e) {
			Log.e(TAG, "ParseException getting expiration milliseconds.");
			// 0 is the epoch instant, which is earlier than any current time.
			milliseconds = 0;
		}
    	
    	return milliseconds;
    }
}
