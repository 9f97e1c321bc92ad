/*
 * Models one show and turns the server's show XML into a list of them. parseShows runs a SAX parse
 * through an XmlItemHandler set up with the expected child tags, then builds one KiroShow per
 * record the handler holds, reading each field by record index and tag name. toBundle and
 * fromBundle copy all thirteen fields to and from a Bundle under matching keys, so a show can be
 * passed as Android arguments or saved state. compareTo orders shows by alpha name ignoring case,
 * and KiroShowLoader uses it to sort the parsed list.
 */
package com.talvetix.KIROAM;

import android.os.Bundle;
import android.util.Log;

import com.talvetix.handler.XmlItemHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class KiroShow implements Comparable<KiroShow> {
	private static final String TAG = KiroShow.class.getSimpleName();
	
	private static final String TAG_SHOW = "show";
	private static final String TAG_ID = "id";
	private static final String TAG_ALPHA_NAME = "alpha_name";
	private static final String TAG_SHORT_NAME = "short_name";
	private static final String TAG_FULL_NAME = "full_name";
	private static final String TAG_SHOW_LINK = "url";
	private static final String TAG_IMAGE_LINK = "image";
	private static final String ATTRIBUTE_IMAGE_LINK = "url";
	private static final String TAG_CATEGORY_ID = "category_id";
	private static final String TAG_CATEGORY_NAME = "category";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_HOUR_FORMAT = "hour_format";
	private static final String TAG_STATION_ID = "station_id";
	private static final String TAG_STATION_NAME = "station";
	private static final String TAG_FAVORITE = "favorite";
	
	/**
	 * Every field read back in parseShows must be listed here; TAG_SHOW is passed separately as
	 * the element that wraps one show.
	 */
	private static final String[] EXPECTED_TAGS = { TAG_ID, TAG_ALPHA_NAME, TAG_SHORT_NAME, TAG_FULL_NAME, TAG_SHOW_LINK,
			TAG_IMAGE_LINK, TAG_CATEGORY_ID, TAG_CATEGORY_NAME, TAG_DESCRIPTION, TAG_HOUR_FORMAT, TAG_STATION_ID,
			TAG_STATION_NAME, TAG_FAVORITE };
	
	private String _id;
	private String _alphaName;
	private String _shortName;
	private String _fullName;
	private String _showLink;
	private String _imageLink;
	private String _categoryId;
	private String _categoryName;
	private String _description;
	private String _hourFormat;
	private String _stationId;
	private String _stationName;
	private boolean _isFavorite;
	
	public static ArrayList<KiroShow> parseShows(String xml) {
		XmlItemHandler handler = new XmlItemHandler(TAG_SHOW, EXPECTED_TAGS);
		handler.useAttributeValueForTag(TAG_IMAGE_LINK, ATTRIBUTE_IMAGE_LINK);
		
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// External general and parameter entities are turned off, so the parser does not
			// resolve external references in the response. A parser that does not recognise a
			// feature throws SAXException, which is ignored so that parsing still goes ahead.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException se) {
				// parser does not support these features; continue with its defaults
			}
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		}
		catch (SAXException se) {
			Log.e(TAG, "SAXException parsing items: " + se.getMessage());
			return null;
		}
		catch (ParserConfigurationException pce) {
			Log.e(TAG, "ParserConfigurationException parsing items: " + pce.getMessage());
			return null;
		}
		catch (IOException ioe) {
			Log.e(TAG, "IOException parsing items: " + ioe.getMessage());
			return null;
		}
		
		// Sized to the handler's record count, so the list holds exactly one show per record.
		final ArrayList<KiroShow> items = new ArrayList<KiroShow>(handler.size());
		for (int index = 0; index < handler.size(); index++) {
			// The favorite flag is false only when the value is exactly "0"; "1", any other text,
			// or null all give true.
			items.add(new KiroShow(handler.getValueForIndex(index, TAG_ID),
					handler.getValueForIndex(index, TAG_ALPHA_NAME),
					handler.getValueForIndex(index, TAG_SHORT_NAME),
					handler.getValueForIndex(index, TAG_FULL_NAME),
					handler.getValueForIndex(index, TAG_SHOW_LINK),
					handler.getValueForIndex(index, TAG_IMAGE_LINK),
					handler.getValueForIndex(index, TAG_CATEGORY_ID),
					handler.getValueForIndex(index, TAG_CATEGORY_NAME),
					handler.getValueForIndex(index, TAG_DESCRIPTION),
					handler.getValueForIndex(index, TAG_HOUR_FORMAT),
					handler.getValueForIndex(index, TAG_STATION_ID),
					handler.getValueForIndex(index, TAG_STATION_NAME),
					!"0".equals(handler.getValueForIndex(index, TAG_FAVORITE))));
		}
		
		return items;
	}
	
	/**
	 * Builds a placeholder entry for a list heading. Its id is "0", the title goes into the three
	 * name fields and the description, every link, category and station field is null, and it is
	 * not a favorite.
	 */
	public static KiroShow showSectionHeader(String title) {
		return new KiroShow("0", title, title, title, null, null, null, null, title, null, null,
				null, false);
	}
	
	/**
	 * Reads the keys written by toBundle. A missing string key gives null and a missing isFavorite
	 * gives false, so a Bundle without these keys yields a show whose fields are all null.
	 */
	public static KiroShow fromBundle(Bundle bundle) {
		return new KiroShow(bundle.getString("id"), bundle.getString("alphaName"), bundle.getString("shortName"),
				bundle.getString("fullName"), bundle.getString("showLink"), bundle.getString("imageLink"),
				bundle.getString("categoryId"), bundle.getString("categoryName"), bundle.getString("description"),
				bundle.getString("hourFormat"), bundle.getString("stationId"), bundle.getString("stationName"),
				bundle.getBoolean("isFavorite"));
	}
	
	public KiroShow(String id, String alphaName, String shortName, String fullName, String showLink, String imageLink,
			String categoryId, String categoryName, String description, String hourFormat, String stationId,
			String stationName, boolean isFavorite) {
		_id = id;
		_alphaName = alphaName;
		_shortName = shortName;
		_fullName = fullName;
		_showLink = showLink;
		_imageLink = imageLink;
		_categoryId = categoryId;
		_categoryName = categoryName;
		_description = description;
		_hourFormat = hourFormat;
		_stationId = stationId;
		_stationName = stationName;
		_isFavorite = isFavorite;
	}
	
	public Bundle toBundle() {
		// The capacity of 13 matches the thirteen values put below, and each key here must stay in
		// step with fromBundle.
		final Bundle bundle = new Bundle(13);
		
		bundle.putString("id", _id);
		bundle.putString("alphaName", _alphaName);
		bundle.putString("shortName", _shortName);
		bundle.putString("fullName", _fullName);
		bundle.putString("showLink", _showLink);
		bundle.putString("imageLink", _imageLink);
		bundle.putString("categoryId", _categoryId);
		bundle.putString("categoryName", _categoryName);
		bundle.putString("description", _description);
		bundle.putString("hourFormat", _hourFormat);
		bundle.putString("stationId", _stationId);
		bundle.putString("stationName", _stationName);
		bundle.putBoolean("isFavorite", _isFavorite);
		
		return bundle;
	}
	
	public String getId() {
		return _id;
	}
	
	public String getAlphaName() {
		return _alphaName;
	}
	
	public String getShortName() {
		return _shortName;
	}
	
	public String getFullName() {
		return _fullName;
	}
	
	public String getImageLink() {
		return _imageLink;
	}
	
	public boolean isFavorite() {
		return _isFavorite;
	}
	
	/**
	 * This is the only setter; every other field is fixed at construction.
	 */
	public void setIsFavorite(boolean isFavorite) {
		_isFavorite = isFavorite;
	}
	
	/**
	 * Shows with a null alpha name sort before all others and tie with each other. Otherwise names
	 * compare ignoring case, so "abc" against "ABD" is negative and "Jazz" against "jazz" is zero.
	 */
	@Override
	public int compareTo(KiroShow that) {
		if (this._alphaName == null)
			return ((that.getAlphaName() == null) ? 0 : -1);
		
		if ((that == null) || (that.getAlphaName() == null))
			return 1;
		
		return this._alphaName.compareToIgnoreCase(that.getAlphaName());
	}
}
