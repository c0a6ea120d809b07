/*
 * Robolectric tests that drive the app's settings screen inside a real AKActivity. Each test
 * starts the activity, logged in through TestApp or not, and puts SettingsFragment into the
 * content frame. It then calls the preferences' click and change listeners directly and checks the
 * results: AKShareStore and AKSecureStore values, dialogs, toasts, started activities and
 * scheduled alarms. Entries are found by position: entry(i) reads the group at index 1 of the
 * screen, so reordering the preference layout shifts every index used here. setUp clears the
 * shared fragment instances and reconnects the server client, and tearDown puts back the default
 * Locale that the language test changes.
 */
package ak.tvviet12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.tvviet12.content.Channel;
import ak.tvviet12.fragments.SettingsFragment;
import ak.tvviet12.fragments.TvOnlineFragment;
import ak.tvviet12.players.AKStreamPlayer;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.AKShareStore;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: summaries, player choice, favourites, deactivation, cache, language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Captured when the test object is built, before any test changes the default; tearDown
	 * restores it so later tests in the same JVM keep the starting language.
	 */
	private final Locale initial = Locale.getDefault();
	private AKActivity activity;
	/**
	 * Set by openSettings; after a switch to another fragment it still points at the old
	 * SettingsFragment until openSettings runs again.
	 */
	private SettingsFragment settings;

	@Before
	public void setUp() throws Exception {
		// Without this, getInstance() would hand back fragments still bound to an earlier test's
		// activity.
		TestApp.reset();
	}

	@After
	public void tearDown() {
		Locale.setDefault(initial);
	}

	@Test
	public void showsVersionAndPlayerSummariesAndOutsidePlayerIsUsed() throws Exception {
		// Stored before the activity starts, so the first play already reads this player choice.
		AKShareStore.getInstance(RuntimeEnvironment.getApplication()).saveString("videoPlayer", "2");
		startLoggedIn("demo", "demo");
		playFirstWithLink();
		assertEquals(AKStreamPlayer.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		openSettings();
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		// The version summary is the version string, trimmed, then one space and versionName; it
		// is the screen's own first preference, not one inside the group.
		assertEquals(activity.getString(R.string.version).trim() + " " + version,
				settings.getPreferenceScreen().getPreference(0).getSummary());
		String[] summary = activity.getResources().getStringArray(R.array.player_summary);
		assertEquals(summary[0], entry(3).getSummary());
		assertEquals(summary[1], entry(4).getSummary());
		// After choosing 2 for entry 3, its summary moves to the second player_summary text. The
		// next play then starts no activity and only shows the not_found toast.
		choose(3, "2");
		assertEquals(summary[1], entry(3).getSummary());

		showTvOnline();
		playFirstWithLink();
		assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void favouritesChosenInDialogComeFirstOnTvOnline() {
		startLoggedIn("demo", "demo");
		// This is the activity's own list, which a reload refills in place, so the later waitFor
		// sees the new order through it; before is a copy of the first order.
		List<Channel> channels = activity.getmChannels();
		List<Channel> before = new ArrayList<>(channels);
		openSettings();
		AlertDialog dialog = openFavourites();
		tick(dialog, 2);
		// Cancelling discards the tick, so nothing is stored and the favourites string stays
		// empty.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", AKSecureStore.getInstance(activity).getFavouriteChannels());

		dialog = openFavourites();
		assertFalse(dialog.getListView().isItemChecked(2)); // the cancelled tick is gone
		tick(dialog, 6);
		tick(dialog, 4);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The stored order follows list position, not tick order: 6 was ticked before 4, yet the
		// result is "id4,id6".
		assertEquals(before.get(4).getId() + "," + before.get(6).getId(),
				AKSecureStore.getInstance(activity).getFavouriteChannels());

		// TV online's next load lists the stored favourites first
		showTvOnline();
		TvOnlineFragment.getInstance().onRefreshStarted(null);
		// Waits until the list is full again and no longer starts with the old first channel, so a
		// half-refilled list is not checked. Expected result: [c4, c6, c0, …], with the favourites
		// first in stored order and the rest after them.
		TestApp.waitFor(() -> channels.size() == before.size() && channels.get(0) != before.get(0));
		assertEquals(before.get(4).getId(), channels.get(0).getId());
		assertEquals(before.get(6).getId(), channels.get(1).getId());
		assertEquals(before.get(0).getId(), channels.get(2).getId());
	}

	@Test
	public void deactivationLogsOutAndServerRefusesThatLogin() {
		// A fresh account is registered for this test: the server lives for the whole JVM and
		// keeps its accounts there, so deactivating demo would break the other tests.
		SSLTransporter.getInstance().register("leaver", "pw", "1234", "leaver@example.com");
		startLoggedIn("leaver", "pw");
		openSettings();
		click(8);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deactivation finishes on a background task, so the main looper is pumped until the
		// activity reports it is logged out.
		TestApp.waitFor(() -> !activity.isLogged());
		assertEquals(activity.getString(R.string.deactivated), ShadowToast.getTextOfLatestToast());
		assertNull(SSLTransporter.getInstance().login("leaver", "pw", null, null));

		showTvOnline();
		openSettings(); // logged out: the entry says so and a click asks nothing
		assertEquals(activity.getString(R.string.login_note), entry(8).getSummary());
		AlertDialog last = latestDialog();
		click(8);
		// No new dialog appeared, so the latest one is still the confirmation shown before.
		assertSame(last, latestDialog());
	}

	@Test
	public void clearCacheEmptiesImageCachesAndLicencesOpenOnBackStack() throws Exception {
		ImageLoader loader = ImageLoader.getInstance();
		loader.getMemoryCache().put("pic", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// The cache directory is made before saving, since save writes a file into it.
		loader.getDiskCache().getDirectory().mkdirs();
		loader.getDiskCache().save("http://img/pic.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		File cached = loader.getDiskCache().get("http://img/pic.png");
		assertTrue(cached.exists());
		activity = TestApp.start();
		openSettings();
		click(0);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(loader.getMemoryCache().keys().isEmpty());
		// Clearing removes both the in-memory bitmap and the file on disk.
		assertFalse(cached.exists());

		// The third item of the screen is a group whose first entry opens the licences fragment;
		// its first child view holds the licence text.
		Preference licenses = ((PreferenceGroup) settings.getPreferenceScreen().getPreference(2)).getPreference(0);
		licenses.getOnPreferenceClickListener().onPreferenceClick(licenses);
		TestApp.idle();
		TextView text = (TextView) ((ViewGroup) TestApp.content(activity).getView()).getChildAt(0);
		assertTrue(text.getText().toString().contains("jsoup"));
		activity.getFragmentManager().popBackStackImmediate();
		// Popping the back stack brings back the same SettingsFragment instance, not a new one.
		assertSame(settings, TestApp.content(activity));
	}

	@Test
	public void languageShownInSettingsIsTheOneInUseUntilAnotherIsChosen() {
		activity = TestApp.start(); // nothing stored
		openSettings();
		String shown = ((ListPreference) entry(5)).getValue();
		// With no stored language, the list shows the language in use, which matches both the
		// default Locale and the resource configuration.
		assertEquals(shown, Locale.getDefault().getLanguage());
		assertEquals(shown, activity.getResources().getConfiguration().locale.getLanguage());
		// Running Application.onCreate again changes nothing, so opening Settings did not store
		// another language.
		RuntimeEnvironment.getApplication().onCreate(); // the next start, after Settings was opened
		assertEquals(shown, Locale.getDefault().getLanguage());

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		choose(5, shown); // the language in use: nothing to restart
		// Choosing the current language schedules no restart alarm.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		choose(5, "en");
		assertEquals("en", AKShareStore.getInstance(activity).getString("language", null));
		// A different language is stored under "language" and a restart is scheduled: an alarm
		// whose PendingIntent starts AKActivity. The current activity is then finished.
		assertEquals(AKActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// the next start of the app, in Croatian until it applies the stored language
		RuntimeEnvironment.setQualifiers("hr");
		Locale.setDefault(new Locale("hr"));
		// This check proves the Croatian qualifiers are in effect, so the English string after
		// onCreate can only come from the stored language.
		assertEquals("Postavke", RuntimeEnvironment.getApplication().getString(R.string.settings));
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("en", Locale.getDefault().getLanguage());
		assertEquals("Settings", RuntimeEnvironment.getApplication().getString(R.string.settings));
	}

	private void startLoggedIn(String user, String pass) {
		// Credentials and login status are written before start, so the activity comes up logged
		// in; it is ready once the server's 8 channels are loaded.
		TestApp.login(RuntimeEnvironment.getApplication(), user, pass);
		activity = TestApp.start();
		TestApp.waitFor(() -> activity.getmChannels().size() == 8);
	}

	private void playFirstWithLink() {
		int position = 0; // the free channels lead the grid
		// This loop throws IndexOutOfBoundsException if no channel has a link.
		while (!activity.getmChannels().get(position).hasLink()) {
			position++;
		}
		// The parent and view are null; the position is passed as both position and id.
		TvOnlineFragment.getInstance().onItemClick(null, null, position, position);
	}

	private void showTvOnline() {
		activity.switchContent(TvOnlineFragment.getInstance());
		TestApp.idle();
	}

	private void openSettings() {
		activity.switchContent(SettingsFragment.getInstance());
		TestApp.idle();
		settings = (SettingsFragment) TestApp.content(activity);
	}

	private Preference entry(int index) {
		// Index 1 of the screen is the group holding the numbered entries used throughout these
		// tests.
		return ((PreferenceGroup) settings.getPreferenceScreen().getPreference(1)).getPreference(index);
	}

	private void click(int index) {
		entry(index).getOnPreferenceClickListener().onPreferenceClick(entry(index));
		// The listener is called directly rather than through a real click. Idling then runs the
		// dialogs and fragment transactions that the listener posted to the main looper.
		TestApp.idle();
	}

	/** As the list dialog does: the change listener first, then the value is kept. */
	private void choose(int index, String value) {
		ListPreference preference = (ListPreference) entry(index);
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			// When the listener returns false, the value is not kept, as with a rejected choice in
			// the real dialog.
			preference.setValue(value);
		}
	}

	private AlertDialog openFavourites() {
		click(1);
		return latestDialog();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the button's listener and anything it posts finish before the caller checks
		// results.
		TestApp.idle();
	}

	private static void tick(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		// performItemClick needs a row view, so one is made from the adapter for that position.
		// The click toggles the item's check in the dialog's list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
