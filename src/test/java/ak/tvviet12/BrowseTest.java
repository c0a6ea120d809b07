/*
 * Drives AKActivity's browsing screens as a user would: side-menu clicks, grid and list clicks,
 * dpad keys, touch pulls and text typed into the search box. It then checks the row labels each
 * screen shows against what TestApp's server returns. setUp gives every test a reset TestApp and a
 * logged-in activity. The helpers look views up inside the current content fragment, read labels
 * by building each row from the adapter, and idle the main looper after clicks so screen switches
 * finish before the next lookup. Rows arrive after a screen opens, so checks poll through
 * TestApp.waitFor instead of reading at once.
 */
package ak.tvviet12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.tvviet12.fragments.MoviesFragment;
import ak.tvviet12.fragments.SeriesFragment;
import ak.tvviet12.fragments.TvOnDemand_ChannelFragment;
import ak.tvviet12.fragments.TvOnline_GroupFragment;
import ak.tvviet12.menus.MenuItem;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.utils.AKSecureStore;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The browsing screens, opened from the side menu, filled from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The process-death test reassigns this field to a rebuilt activity. view and clickMenu always
     * act on whichever activity was assigned last.
     */
    private AKActivity activity;

    @Before
    public void setUp() throws Exception {
        // The order matters: reset first, then login on the application context, then start. The
        // activity therefore opens already logged in and fills the TV online grid.
        TestApp.reset();
        TestApp.login(RuntimeEnvironment.getApplication());
        activity = TestApp.start();
    }

    @Test
    public void tvOnlineFiltersAndPullReloadsWithFavouritesFirst() {
        AdapterView<?> grid = view(R.id.grid_view);
        // Eight is the full TV online channel count from this server, so later waits on eight
        // confirm the unfiltered list came back.
        TestApp.waitFor(() -> rows(grid).size() == 8);
        assertEquals(activity.getString(R.string.tv_online), activity.getActionBar().getSubtitle());

        EditText search = (EditText) view(R.id.searching);
        // The filter ignores case: typing NEWS leaves exactly the two channels whose names contain
        // news, in grid order.
        search.setText("NEWS");
        TestApp.waitFor(() -> rows(grid).equals(Arrays.asList("News One", "City News")));
        search.setText("");
        TestApp.waitFor(() -> rows(grid).size() == 8);
        // Before any favourite is stored, Kids Fun is not first, which is what gives the check
        // after the pull its meaning.
        assertNotEquals("Kids Fun", rows(grid).get(0));

        // A pull past the threshold reloads, and the reload puts the new favourite first.
        AKSecureStore.getInstance(activity).setFavouriteChannels("5");
        // The pull drags from y 10 to y 400, far enough to start a reload that reads the favourite
        // just stored.
        pull(view(R.id.ptr_layout));
        TestApp.waitFor(() -> rows(grid).size() == 8 && rows(grid).get(0).equals("Kids Fun"));
    }

    @Test
    public void logoutEmptiesTheGridAndNoSpinnerOutlastsAPullOrOpeningWithNoLoad() {
        AdapterView<?> grid = view(R.id.grid_view);
        TestApp.waitFor(() -> rows(grid).size() == 8);
        // as account deactivation does: the stored login goes, then the open screen is told
        AKSecureStore.getInstance(activity).setLoginStatus("");
        activity.onLoginChange();
        // No wait is needed because onLoginChange clears the grid before it returns.
        assertTrue(rows(grid).isEmpty());
        pull(view(R.id.ptr_layout));
        // With nobody logged in there is nothing to load, so the pull must leave the bar hidden.
        assertFalse(spinning(view(R.id.ptr_layout)));

        clickMenu(R.string.films);
        assertFalse(spinning(view(R.id.ptr_layout)));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network sends the next pull down the no-connection path. The
        // original info is kept so it can be restored before TV online opens again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(view(R.id.ptr_layout));
        assertFalse(spinning(view(R.id.ptr_layout)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        clickMenu(R.string.tv_online);
        // Opening TV online while logged out starts no load, so the bar stays hidden here too.
        assertFalse(spinning(view(R.id.ptr_layout)));
    }

    @Test
    public void groupsThenOneGroupsChannels() {
        clickMenu(R.string.tv_group);
        assertEquals(activity.getString(R.string.tv_group), activity.getActionBar().getSubtitle());
        AdapterView<?> grid = view(R.id.grid_view);
        // The group screen lists exactly these four group names in this order.
        TestApp.waitFor(() -> rows(grid).equals(Arrays.asList("Entertainment", "Family", "News", "Sports")));

        click(grid, "Sports");
        // A group click replaces the content fragment, so the grid is looked up again. The earlier
        // reference belongs to the replaced view.
        assertTrue(TestApp.content(activity) instanceof TvOnline_GroupFragment);
        AdapterView<?> channels = view(R.id.grid_view);
        TestApp.waitFor(() -> rows(channels).equals(Arrays.asList("Sport Plus", "Sport Max")));
    }

    @Test
    public void onDemandRecordingsPageTwoAndSearch() {
        clickMenu(R.string.tv_ondemand);
        AdapterView<?> grid = view(R.id.grid_view);
        // On demand shows four channels and leaves out City News, so this list is not the TV
        // online one.
        TestApp.waitFor(() -> rows(grid).size() == 4);
        assertFalse(rows(grid).contains("City News"));

        click(grid, "News One");
        assertTrue(TestApp.content(activity) instanceof TvOnDemand_ChannelFragment);
        ListView list = view(android.R.id.list);
        // The first page of recordings holds 20 rows.
        TestApp.waitFor(() -> rows(list).size() == 20);

        // Moving down to the last row asks for page 2, which the server has 2 more of.
        list.requestFocus();
        // Twenty presses from the first row are enough to reach row 19, the last. Idling after
        // each press lets the list move focus before the next key.
        for (int i = 0; i < 20; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            TestApp.idle();
        }
        TestApp.waitFor(() -> rows(list).size() == 22);

        // The options menu as the action bar builds it, with the screen's items.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView sv = (SearchView) menu.findItem(R.id.search).getActionView();
        // Passing true submits the query. Every remaining row must contain news, and fewer than 20
        // rows shows that the list was cut.
        sv.setQuery("news", true);
        TestApp.waitFor(() -> !rows(list).isEmpty());
        for (String row : rows(list)) {
            assertTrue(row, row.toLowerCase().contains("news"));
        }
        assertTrue(rows(list).size() < 20);
    }

    @Test
    public void recordingsScreenRebuiltAfterProcessDeathKeepsItsChannel() {
        // The controller is built here instead of using TestApp.start, so the test can save state
        // and tear the activity down.
        ActivityController<AKActivity> controller = Robolectric.buildActivity(AKActivity.class).setup();
        activity = controller.get();
        clickMenu(R.string.tv_ondemand);
        AdapterView<?> grid = view(R.id.grid_view);
        TestApp.waitFor(() -> rows(grid).size() == 4);
        click(grid, "Kids Fun");
        Bundle state = new Bundle();
        // The state is saved before destroy, so the bundle holds the recordings screen.
        // setup(state) then rebuilds the activity from that bundle alone.
        controller.saveInstanceState(state).pause().stop().destroy();

        activity = Robolectric.buildActivity(AKActivity.class).setup(state).get();
        assertTrue(TestApp.content(activity) instanceof TvOnDemand_ChannelFragment);
        ListView list = view(android.R.id.list);
        // Kids Fun's four recordings load, which shows the rebuilt fragment still knows its
        // channel.
        TestApp.waitFor(() -> rows(list).size() == 4);
    }

    @Test
    public void filmsOfACategoryReloadOnRefresh() {
        // a password with characters that a query reserves
        SSLTransporter.getInstance().register("film fan", "f&n=1", null, null);
        // Logging in with the new account, after the demo login in setUp, makes the films screen
        // load under credentials that hold & and =.
        TestApp.login(activity, "film fan", "f&n=1");
        clickMenu(R.string.films);
        assertEquals(activity.getString(R.string.films), activity.getActionBar().getSubtitle());
        AdapterView<?> grid = view(R.id.grid_view);
        TestApp.waitFor(() -> rows(grid).equals(Arrays.asList("Action", "Comedy", "Drama")));

        click(grid, "Action");
        assertTrue(TestApp.content(activity) instanceof MoviesFragment);
        ListView list = view(android.R.id.list);
        List<String> films = Arrays.asList("Fast Lane", "Iron Bridge");
        // No wait is needed because the film list is already filled once the category click has
        // idled.
        assertEquals(films, rows(list));

        // The refresh empties the list and loads it again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The count is read right after the menu click, before any idle, so refresh empties the
        // list at once and reloads it afterwards.
        assertEquals(0, list.getAdapter().getCount());
        TestApp.waitFor(() -> rows(list).equals(films));

        ((EditText) view(R.id.searching)).setText("iron");
        TestApp.waitFor(() -> rows(list).equals(Arrays.asList("Iron Bridge")));
    }

    @Test
    public void seriesThenOneSeriesEpisodes() {
        clickMenu(R.string.series);
        assertEquals(activity.getString(R.string.series), activity.getActionBar().getSubtitle());
        AdapterView<?> grid = view(R.id.grid_view);
        TestApp.waitFor(() -> rows(grid).equals(Arrays.asList("Harbour Lights", "Mountain Road")));

        click(grid, "Mountain Road");
        assertTrue(TestApp.content(activity) instanceof SeriesFragment);
        ListView list = view(android.R.id.list);
        TestApp.waitFor(() -> rows(list).size() == 1);
        pull(view(R.id.ptr_layout)); // empties the list and loads it again
        // The pull empties the list at once, before any idle.
        assertTrue(rows(list).isEmpty());
        // Waiting for the bar to hide as well confirms the reload started by the pull has
        // finished.
        TestApp.waitFor(() -> rows(list).size() == 1 && !spinning(view(R.id.ptr_layout)));
    }

    /**
     * Searches the view of the content fragment shown now, not the whole activity, so it must be
     * called again after every screen switch.
     */
    private <T extends View> T view(int id) {
        return TestApp.content(activity).getView().findViewById(id);
    }

    /** The names or titles the rows show, in order; headers and fillers carry none. */
    private static List<String> rows(AdapterView<?> view) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = (ListAdapter) view.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            // getView with a null convertView inflates a fresh row for every position. Rows the
            // grid has not laid out are therefore read too.
            TextView text = adapter.getView(p, null, (ViewGroup) view).findViewById(android.R.id.text1);
            if (text != null) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** The pull layout's bar, its last child, shows while a refresh runs. */
    private static boolean spinning(ViewGroup layout) {
        // This works only while the bar is the last child of the pull layout.
        return layout.getChildAt(layout.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the first row whose text1 equals name exactly, passing a freshly built row, its
     * position and its adapter id. It then idles so any screen switch completes, and fails the
     * test if no row matches.
     */
    private static void click(AdapterView<?> view, String name) {
        ListAdapter adapter = (ListAdapter) view.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            View row = adapter.getView(p, null, (ViewGroup) view);
            TextView text = row.findViewById(android.R.id.text1);
            if (text != null && text.getText().toString().equals(name)) {
                view.performItemClick(row, p, adapter.getItemId(p));
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Sends a down at y 10 and moves at y 40, 100, 160, 220, 280, 340 and 400, then an up at y
     * 400. All events are at the horizontal centre and stamped 0 to 500 ms after t, a 390-pixel
     * drag in all.
     */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }

    /**
     * Only the first side list is searched, by label. The click passes a null view and the
     * position as id, then idles.
     */
    private void clickMenu(int label) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        String text = activity.getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((MenuItem) list.getAdapter().getItem(i)).getLabel())) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }
}
