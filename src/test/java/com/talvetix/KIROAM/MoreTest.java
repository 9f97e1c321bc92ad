/*
 * Robolectric tests of the More screen and the screens it opens. Each test starts the local
 * servers through AppHost, launches MainActivity and lets the paused main looper run four seconds.
 * It then taps the navigation bar's More button and keeps the "more" fragment's view. Tests tap
 * that view's buttons and check the fragment tagged "shownFragment", the dialog tagged "alert", or
 * the intents the activity starts. Robolectric runs queued work only when the main looper is
 * idled, so every click is followed by idle() or AppHost.idleUntil before anything is asserted.
 * The last test calls FeedItem and LiveSchedule parsing directly, with the SAX factory property
 * cleared.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvetix.view.BrowserLarge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private MainActivity activity;
	private View more;

	@Before
	public void setUp() throws Exception {
		// The servers go up before the launch so that the requests the activity makes at startup
		// get answers.
		AppHost.startServers();
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Four seconds of looper time lets the launch finish before the navigation bar is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		activity.findViewById(R.id.navigationBar).findViewById(R.id.moreButton).performClick();
		idle();
		more = fragment("more").getView();
	}

	@Test
	public void onAirScheduleListsTheWeekFromToday() {
		// Waits until the activity holds its talkback shows before the schedule is opened.
		AppHost.idleUntil(() -> activity.getTalkbackShows() != null);
		// A one-element array lets the lambda keep the schedule the listener receives, because
		// locals captured by a lambda must be effectively final.
		LiveSchedule[] schedule = new LiveSchedule[1];
		activity.registerLiveScheduleListener(s -> schedule[0] = s);
		more.findViewById(R.id.onAirScheduleButton).performClick();
		idle();
		ListView list = (ListView) fragment("shownFragment").getView().findViewById(android.R.id.list);
		// The schedule has 7 day headers, five days of 6 shows and two days of 5, so 7 + 30 + 10 =
		// 47 rows, at positions 0 to 46.
		assertEquals(7 + 5 * 6 + 2 * 5, list.getAdapter().getCount());
		assertEquals("Monday", ((RadioShow) list.getAdapter().getItem(0)).getName());
		assertEquals("Morning News", ((RadioShow) list.getAdapter().getItem(2)).getName());
		// Monday's header is at 0 and its six shows are at 1 to 6, so Tuesday's header lands at 7.
		assertEquals("Tuesday", ((RadioShow) list.getAdapter().getItem(7)).getName());
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		assertArrayEquals(new String[] {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}, index.getSections());
		// Headers fall at 0, 7, 14, 21, 28 and 35, and Saturday has 5 shows, so Sunday starts at
		// 41 and its 5 shows end at 46.
		assertEquals(41, index.getPositionForSection(6));
		// Row 6 is Monday's last show, so it is still in section 0; row 7 opens section 1.
		assertEquals(0, index.getSectionForPosition(6));
		assertEquals(1, index.getSectionForPosition(7));
		assertEquals(6, index.getSectionForPosition(46));
		// Gives the list half a second to settle on today's section before its visible rows are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String today = schedule[0].getToday();
		String shown = AppHost.visibleText(list);
		assertTrue(shown, shown.contains(today + "\n"));
		// Monday's header stays on screen only when today is Monday; on other days the list has
		// moved past it.
		assertEquals(today.equals("Monday"), shown.contains("Monday\n"));

		// A tap on a day header opens no dialog, while a tap on a show row opens an alert holding
		// the show's name and description.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(null, fragment("alert"));
		list.performItemClick(null, 2, 2);
		idle();
		AlertDialog alert = (AlertDialog) ((DialogFragment) fragment("alert")).getDialog();
		assertEquals("Morning News", shadowOf(alert).getTitle().toString());
		assertEquals("Headlines, traffic and weather to start the day.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void headlinesListTheFeedAndOpenTheLink() {
		more.findViewById(R.id.latestHeadlinesButton).performClick();
		idle();
		ListView list = (ListView) fragment("shownFragment").getView().findViewById(android.R.id.list);
		// The feed loads in the background, so the test waits for all four items before rendering
		// a row.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Harbor tunnel reopens early", text(row, R.id.itemTitle));
		assertEquals("Repairs finished a day ahead of schedule.", text(row, R.id.itemDescription));
		// The date reads like "Mon, 6 May 2024 08:00:00 -0700", with a -0700 or -0800 offset
		// depending on daylight time.
		assertTrue(text(row, R.id.itemDate).matches("\\w{3}, \\d{1,2} \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d -0[78]00"));
		// The list's visible text begins with row 0's date, so the list is at its top and the date
		// leads each row.
		assertTrue(AppHost.visibleText(list).startsWith(text(list.getAdapter().getView(0, null, list), R.id.itemDate)));
		list.performItemClick(null, 1, 1);
		// A tap on a headline starts the browser activity with the item's link as the "link"
		// extra.
		assertEquals("http://127.0.0.1:8642/news/302", browser().getStringExtra("link"));
	}

	@Test
	public void headlinesWithoutTheFeedShowTheEmptyList() {
		((HttpServer) System.getProperties().get("station.server")).stop(0);
		// The server held in the "station.server" system property was stopped just before this
		// tap, so the feed request fails.
		more.findViewById(R.id.latestHeadlinesButton).performClick();
		idle();
		View screen = fragment("shownFragment").getView();
		// The test waits on the list container rather than the adapter count, because a failed
		// fetch leaves the count at 0 the whole time.
		AppHost.idleUntil(() -> screen.findViewById(R.id.listContainer).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.progressContainer).getVisibility());
		assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void linksPhoneEmailAndVersion() {
		// browser() takes the next started activity, so each click must be checked before the next
		// one.
		more.findViewById(R.id.websiteButton).performClick();
		Intent website = browser();
		assertEquals("http://127.0.0.1:8642/web/home", website.getStringExtra("link"));
		assertEquals("Website", website.getStringExtra("title"));
		more.findViewById(R.id.scoresButton).performClick();
		assertEquals("http://127.0.0.1:8642/web/scores", browser().getStringExtra("link"));
		more.findViewById(R.id.myNorthwestButton).performClick();
		Intent news = browser();
		assertEquals("http://127.0.0.1:8642/web/local", news.getStringExtra("link"));
		assertEquals("News", news.getStringExtra("title"));
		more.findViewById(R.id.facebookButton).performClick();
		assertEquals("http://127.0.0.1:8642/web/facebook", browser().getStringExtra("link"));
		more.findViewById(R.id.twitterButton).performClick();
		assertEquals("http://127.0.0.1:8642/web/twitter", browser().getStringExtra("link"));
		more.findViewById(R.id.quavarenWeb).performClick();
		Intent developer = browser();
		assertEquals("http://127.0.0.1:8642/web/developer", developer.getStringExtra("link"));
		// Only the developer link also asks the browser to hide its title.
		assertTrue(developer.getBooleanExtra("hideTitle", false));

		// The phone button opens the dialer with the number rather than calling it.
		more.findViewById(R.id.telephoneButton).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0100", dial.getDataString());
		// Email goes through a chooser that wraps a SENDTO intent; its mailto subject is
		// percent-encoded.
		more.findViewById(R.id.quavarenEmail).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:feedback@example.com?subject=From%20the%20Talk%20Radio%20app", email.getDataString());

		// performLongClick returns true only when a listener handled it, and the banner's listener
		// toasts the version.
		assertTrue(more.findViewById(R.id.moreBanner).performLongClick());
		assertEquals("Version 1.0 (1/M01)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backRightAfterTheScheduleLoadsLeavesNoScrollBehind() {
		// Back is pressed in the same turn the schedule opens, before its delayed steps run.
		AppHost.idleUntil(() -> activity.getTalkbackShows() != null);
		more.findViewById(R.id.onAirScheduleButton).performClick();
		idle();
		activity.onBackPressed();
		idle();
		// The extra half second covers the time the schedule test allows its list to settle, so
		// any late step has run before the fragment is checked to be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(fragment("shownFragment"));
	}

	@Test
	public void feedsFromAParserThatIsNotNamespaceAware() {
		// Such a parser leaves local names empty.
		String factory = System.clearProperty("javax.xml.parsers.SAXParserFactory");
		// clearProperty returns the previous factory class name, which the finally block puts back
		// so later tests in the same JVM get it again.
		try {
			// Even so, both parsers must find their elements: two feed items with the second
			// titled Two, and Monday's one show.
			List<FeedItem> items = FeedItem.createListFromXml("<rss><channel><item><title>One</title></item>"
					+ "<item><title>Two</title></item></channel></rss>");
			assertEquals(2, items.size());
			assertEquals("Two", items.get(1).getTitle());
			LiveSchedule schedule = new LiveSchedule("<schedule zone=\"PST\"><day value=\"Monday\">"
					+ "<show id=\"1\" name=\"Night Line\" startms=\"0\" endms=\"1\"/></day></schedule>");
			assertEquals("Night Line", schedule.getShowsForDay("Monday").get(0).getName());
		} finally {
			System.setProperty("javax.xml.parsers.SAXParserFactory", factory);
		}
	}

	/**
	 * Takes the next activity the test activity started, checks that it targets BrowserLarge, and
	 * returns it so its extras can be read.
	 */
	private Intent browser() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserLarge.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Looks up a fragment in the activity's support fragment manager by tag; this is null when
	 * none is added under that tag.
	 */
	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Runs every task due now on the main looper without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
