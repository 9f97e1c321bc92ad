/*
 * Holds one audio file entry and turns server XML into lists of entries, using XmlItemHandler to
 * collect tag values for each "file" element. parseFiles chooses between the full tag set and a
 * smaller bookmark tag set, then maps each collected item into the constructor. fileSectionHeader
 * makes placeholder entries that the list adapter shows as date headings. toBundle and fromBundle
 * use the same keys, so an entry can be passed through a Bundle and rebuilt. getDatePublished
 * reformats the stored date text for display.
 */
package com.talvetix.KIROAM;

import android.os.Bundle;
import android.util.Log;

import com.talvetix.handler.XmlItemHandler;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class KiroFile {
  private static final String TAG = KiroFile.class.getSimpleName();

  /**
   * Name of the element that delimits one entry in both feed formats.
   */
  private static final String TAG_FILE = "file";

  private static final String TAG_ID = "id";
  private static final String TAG_DATE_PUBLISHED = "date_published";
  private static final String TAG_CATEGORY_ID = "category_id";
  private static final String TAG_SHOW_ID = "show_id";
  private static final String TAG_SHOW_NAME = "show_name";
  private static final String TAG_TITLE = "title";
  private static final String TAG_DESCRIPTION = "description";
  private static final String TAG_IMAGE_LINK = "image";
  private static final String TAG_MEDIA_LINK = "enclosure";
  private static final String TAG_SAVED = "saved";

  /**
   * Read in the full format only: the short text fills in for an empty description, and the full
   * text goes into the long description.
   */
  private static final String TAG_DESCRIPTION_SHORT = "short_description";
  private static final String TAG_DESCRIPTION_LONG = "full_description";

  /**
   * For these tags the handler stores the named attribute's value instead of the element text.
   */
  private static final String ATTRIBUTE_IMAGE_LINK = "url";
  private static final String ATTRIBUTE_MEDIA_LINK = "url";

  /**
   * Tag list for the full feed; every tag listed here can be read back from the handler by index.
   */
  private static final String[] EXPECTED_TAGS = new String[]{
      TAG_ID, TAG_DATE_PUBLISHED, TAG_CATEGORY_ID, TAG_SHOW_ID, TAG_SHOW_NAME, // Strings
      TAG_TITLE, TAG_DESCRIPTION, TAG_DESCRIPTION_SHORT, TAG_DESCRIPTION_LONG, // Strings
      TAG_IMAGE_LINK, TAG_MEDIA_LINK, // Strings
      TAG_SAVED}; // Boolean

  private static final String TAG_DATE_ADDED = "date_added";

  /**
   * Bookmark feeds carry only an ID, the date added and the media link; parseFiles copies the date
   * into the display fields.
   */
  private static final String[] EXPECTED_BOOKMARK_TAGS = new String[]{
      TAG_ID, TAG_DATE_ADDED, // Strings
      TAG_MEDIA_LINK}; // Strings

  /**
   * Parse formats for stored publish dates, shared by all entries; the date-time form is tried
   * first.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Parses a full feed; equal to parseFiles(input, false).
   */
  public static ArrayList<KiroFile> parseFiles(String input) {
    return parseFiles(input, false);
  }

  /**
   * Returns null on any parse or parser setup error, otherwise one entry per "file" element in
   * document order, possibly an empty list.
   */
  public static ArrayList<KiroFile> parseFiles(String input, boolean isBookmarks) {
    XmlItemHandler handler;
    if (isBookmarks) {
      handler = new XmlItemHandler(TAG_FILE, EXPECTED_BOOKMARK_TAGS);
    } else {
      handler = new XmlItemHandler(TAG_FILE, EXPECTED_TAGS);
      // Only the full feed reads the image attribute; the media link attribute is set for both
      // formats just below.
      handler.useAttributeValueForTag(TAG_IMAGE_LINK, ATTRIBUTE_IMAGE_LINK);
    }
    handler.useAttributeValueForTag(TAG_MEDIA_LINK, ATTRIBUTE_MEDIA_LINK);

    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      // External entity loading is turned off where the parser allows it; if it does not support
      // these features, parsing goes ahead anyway.
      try {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException e) {
        // The parser does not support turning off external entities
      }
      reader.setContentHandler(handler);
      reader.parse(new InputSource(new StringReader(input)));
    } catch (SAXException e) {
      Log.e(TAG, "SAXException parsing items: " + e.getMessage());
      return null;
    } catch (ParserConfigurationException e) {
      Log.e(TAG, "ParserConfigurationException parsing items: " + e.getMessage());
      return null;
    } catch (IOException e) {
      Log.e(TAG, "IOException parsing items: " + e.getMessage());
      return null;
    }
    // Items are read by index after parsing ends, so the handler must already hold every entry at
    // this point.
    ArrayList<KiroFile> files = new ArrayList<KiroFile>(handler.size());
    if (isBookmarks) {
      for (int i = 0; i < handler.size(); ++i) {
        // The date added fills the display text fields, so a bookmark row shows its date as title
        // and description; isSaved is always true.
        String dateAdded = handler.getValueForIndex(i, TAG_DATE_ADDED);
        files.add(new KiroFile(handler.getValueForIndex(i, TAG_ID),
                               dateAdded, // Date Published
                               null, // Category ID
                               null, // Show ID
                               dateAdded, // Show Name
                               dateAdded, // Title
                               dateAdded, // Description
                               dateAdded, // Long Description
                               null, // Image Link
                               handler.getValueForIndex(i, TAG_MEDIA_LINK),
                               true));
      }
    } else {
      for (int i = 0; i < handler.size(); ++i) {
        // Worked case: description "" with short_description "Intro" gives "Intro"; if both are
        // empty, the short value is used even if it is itself null or empty.
        String description = handler.getValueForIndex(i, TAG_DESCRIPTION);
        // Fall back to the short description when there is no description
        if ((description == null) || (description.length() == 0)) {
          description = handler.getValueForIndex(i, TAG_DESCRIPTION_SHORT);
        }

        files.add(new KiroFile(handler.getValueForIndex(i, TAG_ID),
                               handler.getValueForIndex(i, TAG_DATE_PUBLISHED),
                               handler.getValueForIndex(i, TAG_CATEGORY_ID),
                               handler.getValueForIndex(i, TAG_SHOW_ID),
                               handler.getValueForIndex(i, TAG_SHOW_NAME),
                               handler.getValueForIndex(i, TAG_TITLE),
                               description,
                               handler.getValueForIndex(i, TAG_DESCRIPTION_LONG),
                               handler.getValueForIndex(i, TAG_IMAGE_LINK),
                               handler.getValueForIndex(i, TAG_MEDIA_LINK),
                               !"0".equals(handler.getValueForIndex(i, TAG_SAVED))));
      }
    }
    return files;
  }

  /**
   * Header rows use ID "0" and carry the heading text in the text fields; the adapter shows a
   * header through getTitle.
   */
  public static KiroFile fileSectionHeader(String sectionDate) {
    return new KiroFile("0", // ID
                        null, // Date Published
                        null, // Category ID
                        null, // Show ID
                        sectionDate, // Show Name
                        sectionDate, // Title
                        sectionDate, // Description
                        sectionDate, // Long Description
                        null, // Image Link
                        null, // Media Link
                        false);
  }

  /**
   * Reads the keys written by toBundle; a missing boolean key gives false.
   */
  public static KiroFile fromBundle(Bundle bundle) {
    return new KiroFile(bundle.getString("id"),
                        bundle.getString("datePublished"),
                        bundle.getString("categoryId"),
                        bundle.getString("showId"),
                        bundle.getString("showName"),
                        bundle.getString("title"),
                        bundle.getString("description"),
                        bundle.getString("longDescription"),
                        bundle.getString("imageLink"),
                        bundle.getString("mediaLink"),
                        bundle.getBoolean("isSaved"));
  }

  private String _id;
  private String _datePublished;
  private String _categoryId;
  private String _showId;
  private String _showName;
  private String _title;
  private String _description;
  private String _longDescription;
  private String _imageLink;
  private String _mediaLink;
  private boolean _isSaved;

  public KiroFile(String id,
                  String datePublished,
                  String categoryId,
                  String showId,
                  String showName,
                  String title,
                  String description,
                  String longDescription,
                  String imageLink,
                  String mediaLink,
                  boolean isSaved) {
    _id = id;
    _datePublished = datePublished;
    _categoryId = categoryId;
    _showId = showId;
    _showName = showName;
    _title = title;
    _description = description;
    _longDescription = longDescription;
    _imageLink = imageLink;
    _mediaLink = mediaLink;
    _isSaved = isSaved;
  }

  public Bundle toBundle() {
    // Sized for the eleven values stored below.
    Bundle bundle = new Bundle(11);
    bundle.putString("id", _id);
    bundle.putString("datePublished", _datePublished);
    bundle.putString("categoryId", _categoryId);
    bundle.putString("showId", _showId);
    bundle.putString("showName", _showName);
    bundle.putString("title", _title);
    bundle.putString("description", _description);
    bundle.putString("longDescription", _longDescription);
    bundle.putString("imageLink", _imageLink);
    bundle.putString("mediaLink", _mediaLink);
    bundle.putBoolean("isSaved", _isSaved);
    return bundle;
  }

  @Override
  public String toString() {
    // Gives the title, so a plain ArrayAdapter row or a header row shows its heading.
    return _title;
  }

  public String getId() {
    return _id;
  }

  /**
   * Returns "" for a missing date and the raw text when no format is given. Otherwise "2024-03-05
   * 14:07" parses with the date-time form, "2024-03-05" fails it and parses with the date-only
   * form, and text matching neither is logged and returned unchanged.
   */
  public String getDatePublished(SimpleDateFormat format) {
    if (_datePublished == null) {
      return "";
    }
    if (format == null) {
      return _datePublished;
    }
    Date date = null;
    try {
      date = DATE_TIME_FORMAT.parse(_datePublished);
    } catch (ParseException e) {
    }
    if (date == null) {
      try {
        date = DATE_FORMAT.parse(_datePublished);
      } catch (ParseException e) {
        Log.e(TAG, "ParseException with date published: " + _datePublished);
        return _datePublished;
      }
    }
    return format.format(date);
  }

  public String getShowName() {
    return _showName;
  }

  /**
   * The only setter: the show name can change after the entry is built.
   */
  public void setShowName(String name) {
    _showName = name;
  }

  public String getTitle() {
    return _title;
  }

  public String getDescription() {
    return _description;
  }

  public String getImageLink() {
    return _imageLink;
  }

  public String getMediaLink() {
    return _mediaLink;
  }

  public boolean isSaved() {
    return _isSaved;
  }
}
