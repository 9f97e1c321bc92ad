package com.talvetix.KIROAM;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** This class manages the live stream schedule. */
public class LiveSchedule {
	/** Tag for logging. */
	private static final String TAG = LiveSchedule.class.getSimpleName();
	/** Map timezone abbreviations to a timezone id. */
	private static final HashMap<String, String> TIMEZONE_MAP = new HashMap<String, String>(1);
	static {
		// Convert the timezone abbreviations used by the feed to timezone IDs.
		TIMEZONE_MAP.put("PST", "US/Pacific");
		// Standard and daylight abbreviations map to one region id, so daylight saving follows the
		// date rather than the feed's label.
		TIMEZONE_MAP.put("PDT", "US/Pacific");
		TIMEZONE_MAP.put("MST", "US/Mountain");
		TIMEZONE_MAP.put("MDT", "US/Mountain");
		TIMEZONE_MAP.put("CST", "US/Central");
		TIMEZONE_MAP.put("CDT", "US/Central");
		TIMEZONE_MAP.put("EST", "US/Eastern");
		TIMEZONE_MAP.put("EDT", "US/Eastern");
	}
	/** Tags and attributes for the schedule XML feed. */
	private static final String
	TAG_SCHEDULE = "schedule",
	TAG_DAY = "day",
	TAG_SHOW = "show",
	ATTRIBUTE_TIMEZONE = "zone",
	ATTRIBUTE_DAY_VALUE = "value";
	/** Days of the week. */
	private static final String[] DAY_NAMES = {"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	/** The timezone of the schedule. */
	private String _timeZone;
	/** Used to parse the XML feed for the schedule. */
	private DefaultHandler _xmlHandler = new DefaultHandler() {
		private String _currentDay;
		@Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
			// A parser that is not namespace-aware leaves localName empty; qName then names the tag.
			localName = localName.length() > 0 ? localName : qName;
			if (TAG_SCHEDULE.equals(localName)) {
				_timeZone = attributes.getValue(ATTRIBUTE_TIMEZONE);
			}
			else if (TAG_DAY.equals(localName)) {
				_currentDay = attributes.getValue(ATTRIBUTE_DAY_VALUE);
				// Day values must match a DAY_NAMES entry, since only those keys exist in _days. A
				// repeated day replaces that day's shows instead of adding to them.
				if (_currentDay != null) {
					// Remove all existing shows for the day.
					_days.get(_currentDay).clear();
				}
			}
			else if (_currentDay != null) {
				if (TAG_SHOW.equals(localName)) {
					RadioShow show = new RadioShow(attributes);
					_days.get(_currentDay).add(show);
					// Talkback shows are kept once per id, and the first one parsed wins.
					if (show.usesTalkback() && !_talkbackShowMap.containsKey(show.getId())) {
						_talkbackShowMap.put(show.getId(), show);
					}
				}
			}
		}

		@Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
			localName = localName.length() > 0 ? localName : qName;
			if (TAG_DAY.endsWith(localName)) {
				_currentDay = null;
			}
		}
	};
	/** A list of talkback shows. */
	private ArrayList<RadioShow> _talkbackShows;
	/** Key by talkback show id and will be removed after the list is populated. */
	private HashMap<String, RadioShow> _talkbackShowMap = new HashMap<String, RadioShow>();
	/** Map days to shows. */
	private HashMap<String, ArrayList<RadioShow>> _days = new HashMap<String, ArrayList<RadioShow>>(7);

	/**
	 * Constructor. Parses the schedule XML feed.
	 * @param xmlScheduleFeed The XML feed of the radio schedule.
	 */
	public LiveSchedule(String xmlScheduleFeed) {
		// Initialize the map of days.
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			// Index 0 is skipped because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7
			// (Saturday).
			_days.put(DAY_NAMES[i], new ArrayList<RadioShow>());
		}
		// Parse the XML feed.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never resolve external entities from the feed.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(_xmlHandler);
			// If parsing fails partway, the shows read so far stay in _days and the talkback list
			// is still built from them.
			xr.parse(new InputSource(new StringReader(xmlScheduleFeed)));
		} catch (SAXException e) {
			Log.e(TAG, "SAXException processing schedule feed.", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException processing schedule feed.", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException processing schedule feed.", e);
		}
		// Sort the talkback shows.
		_talkbackShows = new ArrayList<RadioShow>(_talkbackShowMap.values());
		// After this the handler can no longer add talkback shows, so the feed is parsed only
		// here.
		_talkbackShowMap = null;
		Collections.sort(_talkbackShows);
	}

	/**
	 * Gets the current day of the week.
	 * @return Day of the week as a string.
	 */
	public String getToday() {
		GregorianCalendar liveCalendar = new GregorianCalendar(getTimeZone());
		// DAY_OF_WEEK is taken in the schedule's time zone, so the day can differ from the
		// device's local day.
		return DAY_NAMES[liveCalendar.get(GregorianCalendar.DAY_OF_WEEK)];
	}

	/**
	 * Gives the timezone to use for the KIRO live schedule.
	 * @return The timezone of the schedule.
	 */
	public TimeZone getTimeZone() {
		if (_timeZone == null || _timeZone.length() == 0) {
			// Use the device default time zone if the schedule didn't specify.
			return TimeZone.getDefault();
		}
		else if (TIMEZONE_MAP.containsKey(_timeZone)) {
			// Convert from time zone abbreviation to time zone id.
			return TimeZone.getTimeZone(TIMEZONE_MAP.get(_timeZone));
		}
		else {
			// For ids it does not recognise, TimeZone.getTimeZone returns GMT.
			return TimeZone.getTimeZone(_timeZone);
		}
	}

	/**
	 * Get the RadioShow associated with the current time.
	 * @return The RadioShow that is currently playing on the schedule.
	 */
	public RadioShow getCurrentRadioShow() {
		GregorianCalendar liveCalendar = new GregorianCalendar(getTimeZone());
		// This is milliseconds since midnight in the schedule's zone. For example, 14:30:05.250
		// gives ((14*60+30)*60+5)*1000+250 = 52205250.
		int liveTime = (((((liveCalendar.get(GregorianCalendar.HOUR_OF_DAY) * 60)
				+ liveCalendar.get(GregorianCalendar.MINUTE)) * 60)
				+ liveCalendar.get(GregorianCalendar.SECOND)) * 1000)
				+ liveCalendar.get(GregorianCalendar.MILLISECOND);
		ArrayList<RadioShow> radioShows = _days.get(DAY_NAMES[liveCalendar.get(GregorianCalendar.DAY_OF_WEEK)]);
		for (RadioShow radioShow : radioShows) {
			// The start time is inclusive and the end time exclusive. The first matching show in
			// feed order wins, and a gap in the schedule returns null.
			if (liveTime >= radioShow.getStartMilliseconds() && liveTime < radioShow.getEndMilliseconds()) {
				return radioShow;
			}
		}
		return null;
	}

	/**
	 * Gets the start time of the next show.
	 * @return A calendar instance set to the time when the next show starts.
	 */
	public Calendar getNextShowStart() {
		RadioShow currentShow = getCurrentRadioShow();
		if (currentShow == null) {
			return null;
		}
		else {
			GregorianCalendar nextStart = new GregorianCalendar(getTimeZone());
			nextStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
			nextStart.set(GregorianCalendar.MINUTE, 0);
			nextStart.set(GregorianCalendar.SECOND, 0);
			nextStart.set(GregorianCalendar.MILLISECOND, 0);
			// The result is midnight today plus the current show's end plus one second. For
			// example, an end of 36000000 ms gives 10:00:01.
			nextStart.add(GregorianCalendar.MILLISECOND, currentShow.getEndMilliseconds() + 1000);
			return nextStart;
		}
	}

	/**
	 * Get a list of shows that allow talkback.
	 * @return List of talkback radio shows.
	 */
	public List<RadioShow> getTalkbackShows() {
		return _talkbackShows;
	}

	/**
	 * Get a list of radio shows for the given day.
	 * @param day The day of the week.
	 * @return A list of shows for the day.
	 */
	public List<RadioShow> getShowsForDay(String day) {
		return _days.get(day);
	}
}
