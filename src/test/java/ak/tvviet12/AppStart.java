/*
 * Runs AKActivity once for inspection rather than assertion. It resets TestApp, logs in on the
 * application context and starts the activity. It waits until the channel grid has rows, then
 * prints both side menus, the action bar and each channel, and draws the whole window into a PNG.
 * Native graphics mode and the landscape 1280x720 dp qualifiers let the drawn bitmap hold real
 * pixels at a landscape screen size.
 */
package ak.tvviet12;

import ak.tvviet12.content.Channel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in server, points the app at it, launches
 * AKActivity under Robolectric with the demo account logged in, prints what the screen shows and
 * writes target/screenshot.png once the grid's pictures have loaded. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		TestApp.reset();
		System.out.println("Stand-in server: " + TestApp.server().getUrl());
		TestApp.login(RuntimeEnvironment.getApplication());
		AKActivity activity = TestApp.start();
		final AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
		// The adapter is attached and filled only after start returns, so reading the grid before
		// this wait would find no adapter or no rows.
		TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

		System.out.println("Menu:");
		// Both side lists are read in turn, and each entry is cast to MenuItem to get its label.
		for (int id : new int[] { R.id.list, R.id.list2 }) {
			Adapter menu = ((ListView) activity.findViewById(id)).getAdapter();
			for (int i = 0; i < menu.getCount(); i++) {
				System.out.println("  " + ((ak.tvviet12.menus.MenuItem) menu.getItem(i)).getLabel());
			}
		}
		System.out.println("Action bar: " + activity.getActionBar().getTitle() + " - "
				+ activity.getActionBar().getSubtitle());
		// The simple class name of the content fragment names the screen that opened by default.
		System.out.println("Screen " + TestApp.content(activity).getClass().getSimpleName() + ":");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (!(item instanceof Channel)) {
				continue; // a header or its filler cell
			}
			Channel channel = (Channel) item;
			System.out.println("  " + channel.getName() + (channel.hasLink() ? "" : " (no stream)"));
		}
		((SlidingPaneLayout) activity.findViewById(R.id.sliding_pane)).openPane();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestApp.waitFor(() -> picturesLoaded((ViewGroup) grid));
		// Any failure while drawing or writing is caught, so the listing already printed still
		// stands. For example, a decor view of zero width makes createBitmap throw
		// IllegalArgumentException.
		try {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and FileOutputStream needs the target
			// directory to exist.
			File png = new File("target/screenshot.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("No screenshot: " + e);
		}
	}

	/** Whether each visible cell of the grid shows its picture (headers have none). */
	private static boolean picturesLoaded(ViewGroup grid) {
		// Only cells that hold an android.R.id.icon view are checked, so headers never block the
		// wait.
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView icon = grid.getChildAt(i).findViewById(android.R.id.icon);
			if (icon != null && icon.getDrawable() == null) {
				return false;
			}
		}
		// An empty grid counts as not loaded, so waitFor keeps polling until cells exist and all
		// their icons have drawables.
		return grid.getChildCount() > 0;
	}
}
