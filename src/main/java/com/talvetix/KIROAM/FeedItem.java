/*
 * Turns feed XML text into items that hold title, link, description and publication date strings.
 * A SAX reader streams the text into an XmlItemHandler keyed on item elements. Each collected item
 * is then read back by index and tag name. The result is null when parsing fails and an empty list
 * when the text has no items.
 */
package com.talvetix.KIROAM;

import android.util.Log;

import com.talvetix.handler.XmlItemHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FeedItem {
	
	private static final String TAG = FeedItem.class.getSimpleName();
	/**
	 * The handler collects these child element names for each item, and the lookups below use the
	 * same four names.
	 */
	private static final String[] EXPECTED_TAGS = {"title", "link", "description", "pubDate"};
	private static final String TAG_ITEM = "item";
	private static final String TAG_TITLE = "title";
	private static final String TAG_LINK = "link";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_DATE = "pubDate";
	
    private String _title;
    private String _link;
    private String _description;
    private String _date;
 
	public static ArrayList<FeedItem> createListFromXml(String xmlContent) {
		
		// This stays null until parsing succeeds, so every catch returns null rather than a
		// partial list.
		ArrayList<FeedItem> items = null;
		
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
			Log.e(TAG, "SAXException parsing feed: " + e.getMessage());
			return items;
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException parsing feed: " + e.getMessage());
			return items;
		} catch (IOException e) {
			Log.e(TAG, "IOException parsing feed: " + e.getMessage());
			return items;
		}
		
		// Example: text with three item elements yields a list of three FeedItems in the handler's
		// index order.
		items = new ArrayList<FeedItem>(xmlItemHandler.size());

		for (int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++) {
   			items.add(new FeedItem(
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_TITLE),
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_LINK),
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_DESCRIPTION),
   					xmlItemHandler.getValueForIndex(itemIndex, TAG_DATE)
   					));
		}
		
		return items;
	}
	
	/**
	 * Private, so instances come only from createListFromXml.
	 */
	private FeedItem(String title, String link, String description, String date) {
		_title = title;
		_link = link;
		_description = description;
		_date = date;
	}
	
	public String getTitle() { return _title; }
    public String getLink() { return _link; }
    public String getDescription() { return _description; }
    public String getDate() { return _date; }
}
