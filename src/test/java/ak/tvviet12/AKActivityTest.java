/*
 * Robolectric test that starts AKActivity as a logged-in user. It checks that the side menu lists
 * its eight rows in a fixed order and that TvOnlineFragment is shown first. It then checks that
 * tapping the second row shows TvGroupFragment with its subtitle.
 */
package ak.tvviet12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.tvviet12.fragments.TvGroupFragment;
import ak.tvviet12.fragments.TvOnlineFragment;
import ak.tvviet12.menus.MenuItem;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AKActivityTest {

	@Before
	public void setUp() throws Exception {
		// Reset before login, so state left by an earlier test doesn't affect this one.
		TestApp.reset();
		// Logged in before start, so the activity begins with an account.
		TestApp.login(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startShowsMenuAndTvOnlineAndMenuSwitchesContent() {
		AKActivity activity = TestApp.start();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		int[] labels = { R.string.tv_online, R.string.tv_group, R.string.tv_ondemand, R.string.films, R.string.series,
				R.string.settings, R.string.support, R.string.restart };
		assertEquals(labels.length, menu.getAdapter().getCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(activity.getString(labels[i]), ((MenuItem) menu.getAdapter().getItem(i)).getLabel());
		}
		assertTrue(TestApp.content(activity) instanceof TvOnlineFragment);

		// Position 1 is the second row, the group TV entry in the labels array.
		menu.performItemClick(null, 1, 1);
		// Runs the main-thread work queued by the click, so the fragment switch is done before the
		// asserts.
		TestApp.idle();
		assertTrue(TestApp.content(activity) instanceof TvGroupFragment);
		// The subtitle must follow the switch, not stay from the first screen.
		assertEquals(activity.getString(R.string.tv_group), activity.getActionBar().getSubtitle());
	}
}
