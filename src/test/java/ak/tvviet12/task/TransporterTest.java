/*
 * Calls SSLTransporter against the StreamHubServer that TestApp.server() starts and checks what
 * the client parses from it: channels and groups, a channel's recordings, films and series
 * episodes, programme schedules, and the account calls. Transporter.mScheduleMap is a static cache
 * that getScheduleAll fills; setUp empties it so one test's schedules don't reach another. Request
 * parameters for some calls are given as hand-built "&key=value" strings.
 */
package ak.tvviet12.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ak.tvviet12.TestApp;
import ak.tvviet12.content.Category;
import ak.tvviet12.content.Channel;
import ak.tvviet12.content.Schedule;
import ak.tvviet12.content.Series;
import ak.tvviet12.content.Video;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server client against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TransporterTest {

	/**
	 * The server takes a token in place of a password, so this query logs in as demo.
	 */
	private static final String LOGIN = "&user=demo&token=demo";

	private SSLTransporter transporter;

	@Before
	public void setUp() {
		TestApp.server();
		transporter = SSLTransporter.getInstance();
		Transporter.mScheduleMap.clear();
	}

	@Test
	public void channelsAndTheirGroupsInNameOrder() {
		List<Channel> channels = transporter.getAllChannelTV("demo", "demo");
		// Index 7 is a channel without a link.
		assertEquals(8, channels.size());
		Channel news = channels.get(0);
		assertEquals("News One", news.getStaticName());
		assertTrue(news.isFree() && news.hasLink() && news.getRecordable() == 1);
		assertFalse(channels.get(7).hasLink());

		List<String> groups = new ArrayList<>();
		for (Category group : transporter.getAllGroup("demo", "demo")) {
			groups.add(group.getName());
		}
		assertEquals(Arrays.asList("Entertainment", "Family", "News", "Sports"), groups);
		// Group names come out sorted. Within the News group, "News One" comes before "City News",
		// so channels keep the list order rather than being sorted by name.
		assertEquals(Arrays.asList("News One", "City News"), names(transporter.getAllGroup("demo", "demo").get(2).getmChannelList()));

		// the player gets its channel as a parcel
		Parcel parcel = Parcel.obtain();
		news.writeToParcel(parcel, 0);
		// Rewinds before reading; without it createFromParcel would start at the end of the
		// written data.
		parcel.setDataPosition(0);
		Channel copy = Channel.CREATOR.createFromParcel(parcel);
		assertEquals(news.getLink(), copy.getLink());
		assertTrue(copy.isFree());

		// A wrong password gives an empty list, not null.
		assertTrue(transporter.getAllChannelTV("demo", "wrong").isEmpty());
	}

	@Test
	public void recordingsOfAChannelByPageAndSearch() throws Exception {
		String channel = LOGIN + "&channel=News One";
		List<Video> first = transporter.getChannel_TVOD(channel);
		// The channel has 22 programmes: page 1 holds the first 20, and page 2 holds the remaining
		// 2.
		assertEquals(20, first.size());
		assertEquals("Night News", first.get(0).getTitle());
		assertEquals("2024-05-01 01:00", first.get(0).getDate());
		assertTrue(first.get(0).getMp4Path().endsWith(".mp4"));
		assertEquals(Arrays.asList("Late News", "Review"), titles(transporter.getChannel_TVOD(channel + "&page=2")));

		// The search ignores case and matches 7 titles. An encoded phrase "morning NEWS" matches
		// only "Morning News".
		assertEquals(7, transporter.getChannel_TVOD(channel + "&search=news").size());
		String query = URLEncoder.encode("morning NEWS", "UTF-8");
		assertEquals(Arrays.asList("Morning News"), titles(transporter.getChannel_TVOD(channel + "&search=" + query)));
		// keyword works like search; all 7 matches fit on page 1, so page 2 is empty.
		assertTrue(transporter.getChannel_TVOD(channel + "&page=2&keyword=news").isEmpty());

		// not recordable; wrong token
		assertTrue(transporter.getChannel_TVOD(LOGIN + "&channel=Music Hits").isEmpty());
		assertTrue(transporter.getChannel_TVOD("&user=demo&token=x&channel=News One").isEmpty());
	}

	@Test
	public void vodSplitsIntoFilmsAndEpisodesFoundByCategoryAndSeries() {
		// getVideoFromCategories and getVideoFromSeries are given only an id, so they work from
		// what this call fetched just before.
		transporter.getAllVOD(LOGIN);

		List<Series> categories = transporter.getAllCategories(LOGIN);
		assertEquals(Arrays.asList("Action", "Comedy", "Drama"), seriesTitles(categories));
		List<Video> action = transporter.getVideoFromCategories(Integer.valueOf(categories.get(0).getID()));
		assertEquals(Arrays.asList("Fast Lane", "Iron Bridge"), titles(action));
		// For a film, getDate holds the running time, and type 0 marks it as a film.
		assertEquals("1:30:00", action.get(0).getDate());
		assertEquals(0, action.get(0).getType());

		List<Series> series = transporter.getAllSeries(LOGIN);
		assertEquals(Arrays.asList("Harbour Lights", "Mountain Road"), seriesTitles(series));
		List<Video> episodes = transporter.getVideoFromSeries(Integer.valueOf(series.get(0).getID()));
		assertEquals(Arrays.asList("Harbour Lights 1", "Harbour Lights 2", "Harbour Lights 3"), titles(episodes));
		assertTrue(episodes.get(0).getMp4Path().endsWith(".mp4"));
		// episodes are no films
		assertTrue(transporter.getVideoFromCategories(0).isEmpty());
	}

	@Test
	public void scheduleOfOneChannelAndOfAll() {
		Schedule kids = transporter.getAllScheduleTV("demo", "demo", "Kids Fun");
		assertEquals("Kids Fun", kids.channel);
		assertEquals(4, kids.epgList.size());
		assertEquals("Cartoon Time", kids.epgList.get(0).get("name"));
		assertEquals("07:00", kids.epgList.get(0).get("time"));
		// A channel without programmes, or a wrong password, gives a schedule with an empty list,
		// not null.
		assertTrue(transporter.getAllScheduleTV("demo", "demo", "Travel World").epgList.isEmpty());
		assertTrue(transporter.getAllScheduleTV("demo", "x", "Kids Fun").epgList.isEmpty());

		transporter.getScheduleAll("demo", "demo");
		assertEquals(new HashSet<>(Arrays.asList("News One", "Sport Plus", "Kids Fun", "Movie Box", "Music Hits")),
				Transporter.mScheduleMap.keySet());
		Schedule news = Transporter.mScheduleMap.get("News One");
		assertEquals("2024-05-01", news.date);
		assertEquals(22, news.originEpgList.size());
	}

	@Test
	public void guideTakesTheRefreshedFullScheduleAndAsksTheServerForOtherChannels() throws Exception {
		transporter.getScheduleAll("demo", "demo");
		// Removing this entry forces the next lookup for News One to go to the server, which
		// returns 22 programmes.
		Transporter.mScheduleMap.remove("News One"); // a channel the refresh doesn't hold
		assertEquals(22, transporter.getAllScheduleTV("demo", "demo", "News One").epgList.size());

		List<?> kids = Transporter.mScheduleMap.get("Kids Fun").originEpgList;
		int closed;
		// The socket is opened and closed only to get a port nothing listens on, so requests to it
		// fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		transporter.Init(new ByteArrayInputStream(("server=http://localhost:" + closed).getBytes()));
		assertEquals(4, kids.size());
		// Kids Fun comes from the cache as the same list object, with no request made.
		assertSame(kids, transporter.getAllScheduleTV("demo", "demo", "Kids Fun").epgList);
		// News One was not kept in the cache by the earlier request, so it is asked for again. The
		// failed request gives null, not an empty schedule.
		assertNull(transporter.getAllScheduleTV("demo", "demo", "News One"));
	}

	@Test
	public void registerLoginDeactivateAndWrongPassword() throws Exception {
		// The space, & and = must be encoded by the client. Sent raw, "p&ss=1" would be split by
		// the server into pass "p" and a separate parameter ss=1.
		String user = "ann smith", pass = "p&ss=1";
		assertEquals(0, new JSONObject(transporter.register(user, pass, "1234", "ann@example.com")).getInt("error"));
		// Registering a name that is taken gives error 1.
		assertEquals(1, new JSONObject(transporter.register(user, "other", "1", "x@example.com")).getInt("error"));

		assertEquals("0", transporter.login(user, pass, null, null));
		assertNull(transporter.login(user, "wrong", null, null));
		// the credentials reach the server whole, reserved characters and all
		assertEquals(8, transporter.getAllChannelTV(user, pass).size());
		assertEquals(4, transporter.getAllScheduleTV(user, pass, "Kids Fun").epgList.size());

		// A wrong password leaves the account in place; only the right one removes it, and login
		// then fails.
		assertFalse(transporter.deactivateAccount(user, "wrong"));
		assertTrue(transporter.deactivateAccount(user, pass));
		assertNull(transporter.login(user, pass, null, null));
	}

	private static List<String> titles(List<Video> videos) {
		List<String> titles = new ArrayList<>();
		for (Video video : videos) {
			titles.add(video.getTitle());
		}
		return titles;
	}

	private static List<String> seriesTitles(List<Series> series) {
		List<String> titles = new ArrayList<>();
		for (Series item : series) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	private static List<String> names(List<Channel> channels) {
		List<String> names = new ArrayList<>();
		for (Channel channel : channels) {
			names.add(channel.getName());
		}
		return names;
	}
}
