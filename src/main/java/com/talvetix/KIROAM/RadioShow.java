/*
 * Holds one radio show's metadata and converts it between three forms: SAX XML attributes, an
 * Android Bundle and typed getters. The XML attribute names double as Bundle keys, so the output
 * of toBundle fed back into the Bundle constructor rebuilds the same fields; TalkBackFragment
 * relies on this to pass a show through fragment arguments. showSectionHeader builds a title-only
 * placeholder through the same Bundle path, and compareTo orders shows by name without regard to
 * case.
 */
package com.talvetix.KIROAM;

import android.os.Bundle;

import org.xml.sax.Attributes;

public class RadioShow implements Comparable<RadioShow> {
	
	/**
	 * Each constant is both an XML attribute name read by the Attributes constructor and a Bundle
	 * key read and written by the Bundle methods, so renaming one changes both formats at once.
	 */
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_IMAGE_LINK = "graphic";
	private static final String ATTRIBUTE_SHOW_LINK = "link";
	private static final String ATTRIBUTE_START_TIME = "start";
	private static final String ATTRIBUTE_END_TIME = "end";
	private static final String ATTRIBUTE_START_MS = "startms"; // start time in milliseconds
	private static final String ATTRIBUTE_END_MS = "endms";
	private static final String ATTRIBUTE_MULTIDAY = "multiday";
	private static final String ATTRIBUTE_TALKBACK = "talkback";
	private static final String ATTRIBUTE_EMAIL = "email";
	private static final String ATTRIBUTE_TWITTER = "twitter";
	private static final String ATTRIBUTE_FACEBOOK = "facebook";
	
	private String _id;
	private String _name;
	private String _description;
	private String _imageLink;
	private String _showLink;
	private String _startTime;
	private String _endTime;
	private int _startMilliseconds;
	private int _endMilliseconds;
	private boolean _isMultiday;
	private boolean _usesTalkback;
	private String _emailContact;
	private String _twitterLink;
	private String _facebookLink;
	
	/**
	 * Builds a row that carries only a title: id "0", name and description set to headerTitle, and
	 * every other field null, 0 or false. Going through the Bundle constructor keeps the
	 * field-by-key mapping in one place.
	 */
	public static RadioShow showSectionHeader(String headerTitle) {
		// The capacity of 14 matches the fourteen keys put below.
		Bundle b = new Bundle(14);
		b.putString(ATTRIBUTE_ID, "0");
		b.putString(ATTRIBUTE_NAME, headerTitle);
		b.putString(ATTRIBUTE_DESCRIPTION, headerTitle);
		b.putString(ATTRIBUTE_IMAGE_LINK, null);
		b.putString(ATTRIBUTE_SHOW_LINK, null);
		b.putString(ATTRIBUTE_START_TIME, null);
		b.putString(ATTRIBUTE_END_TIME, null);
		b.putInt(ATTRIBUTE_START_MS, 0);
		b.putInt(ATTRIBUTE_END_MS, 0);
		b.putBoolean(ATTRIBUTE_MULTIDAY, false);
		b.putBoolean(ATTRIBUTE_TALKBACK, false);
		b.putString(ATTRIBUTE_EMAIL, null);
		b.putString(ATTRIBUTE_TWITTER, null);
		b.putString(ATTRIBUTE_FACEBOOK, null);
		return new RadioShow(b);
	}
	
	/**
	 * Bundle getters return null for a missing string key, 0 for a missing int and false for a
	 * missing boolean, so a partial Bundle still constructs. Extra keys, such as the live flag
	 * added by TalkBackFragment, are ignored.
	 */
	public RadioShow(Bundle showInfo) {
		_id = showInfo.getString(ATTRIBUTE_ID);
		_name = showInfo.getString(ATTRIBUTE_NAME);
		_description = showInfo.getString(ATTRIBUTE_DESCRIPTION);
		_imageLink = showInfo.getString(ATTRIBUTE_IMAGE_LINK);
		_showLink = showInfo.getString(ATTRIBUTE_SHOW_LINK);
		_startTime = showInfo.getString(ATTRIBUTE_START_TIME);
		_endTime = showInfo.getString(ATTRIBUTE_END_TIME);
		_startMilliseconds = showInfo.getInt(ATTRIBUTE_START_MS);
		_endMilliseconds = showInfo.getInt(ATTRIBUTE_END_MS);
		_isMultiday = showInfo.getBoolean(ATTRIBUTE_MULTIDAY);
		_usesTalkback = showInfo.getBoolean(ATTRIBUTE_TALKBACK);
		_emailContact = showInfo.getString(ATTRIBUTE_EMAIL);
		_twitterLink = showInfo.getString(ATTRIBUTE_TWITTER);
		_facebookLink = showInfo.getString(ATTRIBUTE_FACEBOOK);
	}
	
	/**
	 * Reads a show from one XML element's attributes; any absent string attribute becomes null.
	 */
	public RadioShow(Attributes showInfo) {
		_id = showInfo.getValue(ATTRIBUTE_ID);
		_name = showInfo.getValue(ATTRIBUTE_NAME);
		_description = showInfo.getValue(ATTRIBUTE_DESCRIPTION);
		_imageLink = showInfo.getValue(ATTRIBUTE_IMAGE_LINK);
		_showLink = showInfo.getValue(ATTRIBUTE_SHOW_LINK);
		_startTime = showInfo.getValue(ATTRIBUTE_START_TIME);
		_endTime = showInfo.getValue(ATTRIBUTE_END_TIME);
		// Both millisecond attributes must be present decimal integers: Integer.valueOf throws
		// NumberFormatException on a null or non-numeric value. For example, startms="3600000"
		// parses to 3600000.
		_startMilliseconds = Integer.valueOf(showInfo.getValue(ATTRIBUTE_START_MS));
		_endMilliseconds = Integer.valueOf(showInfo.getValue(ATTRIBUTE_END_MS));
		// The two flags use different spellings: multiday is true only for exactly "true", and
		// talkback only for exactly "1". Any other value, including an absent attribute, gives
		// false.
		_isMultiday = "true".equals(showInfo.getValue(ATTRIBUTE_MULTIDAY));
		_usesTalkback = "1".equals(showInfo.getValue(ATTRIBUTE_TALKBACK));
		_emailContact = showInfo.getValue(ATTRIBUTE_EMAIL);
		_twitterLink = showInfo.getValue(ATTRIBUTE_TWITTER);
		_facebookLink = showInfo.getValue(ATTRIBUTE_FACEBOOK);
	}

	/**
	 * Orders by name ignoring case, and a null name sorts before any non-null one. For example,
	 * "abc" against "ABD" compares 'c' with 'd' and returns a negative value. A non-null name
	 * compared with a null other show returns 1.
	 */
	@Override
	public int compareTo(RadioShow another) {
		if (_name == null) {
			return another.getName() == null ? 0 : -1;
		}
		return (another == null || another.getName() == null) ? 1 : _name.compareToIgnoreCase(another.getName());
	}
	
	/**
	 * Writes all fourteen fields under the keys the Bundle constructor reads, so new
	 * RadioShow(show.toBundle()) reproduces the show.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle(14);
		b.putString(ATTRIBUTE_ID, _id);
		b.putString(ATTRIBUTE_NAME, _name);
		b.putString(ATTRIBUTE_DESCRIPTION, _description);
		b.putString(ATTRIBUTE_IMAGE_LINK, _imageLink);
		b.putString(ATTRIBUTE_SHOW_LINK, _showLink);
		b.putString(ATTRIBUTE_START_TIME, _startTime);
		b.putString(ATTRIBUTE_END_TIME, _endTime);
		b.putInt(ATTRIBUTE_START_MS, _startMilliseconds);
		b.putInt(ATTRIBUTE_END_MS, _endMilliseconds);
		b.putBoolean(ATTRIBUTE_MULTIDAY, _isMultiday);
		b.putBoolean(ATTRIBUTE_TALKBACK, _usesTalkback);
		b.putString(ATTRIBUTE_EMAIL, _emailContact);
		b.putString(ATTRIBUTE_TWITTER, _twitterLink);
		b.putString(ATTRIBUTE_FACEBOOK, _facebookLink);
		return b;		
	}
	
	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}
	
	public String getDescription() {
		return _description;
	}

	public String getImageLink() {
		return _imageLink;
	}

	public String getStartTime() {
		return _startTime;
	}

	public String getEndTime() {
		return _endTime;
	}
	
	public int getStartMilliseconds() {
		return _startMilliseconds;
	}
	
	public int getEndMilliseconds() {
		return _endMilliseconds;
	}
	
	public boolean usesTalkback() {
		return _usesTalkback;
	}

	public String getEmailContact() {
		return _emailContact;
	}

	public String getTwitterLink() {
		return _twitterLink;
	}

	public String getFacebookLink() {
		return _facebookLink;
	}
}
