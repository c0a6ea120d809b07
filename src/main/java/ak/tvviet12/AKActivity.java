/*
 * Puts the side menu and the content fragment side by side in a sliding pane and passes events
 * between them. onCreate wires the pane and, on a fresh start only, places MenuFragment and TV
 * online. Later, switchContent swaps the content and closes the pane. Pane opening and closing,
 * and login changes, go only to the fragment currently in the content frame, and only if it
 * implements the matching interface. The channel list set through setmChannels is held here so
 * other screens, such as the favourites dialog, can read the same list.
 */
package ak.tvviet12;

import ak.tvviet12.content.Channel;
import ak.tvviet12.fragments.MenuFragment;
import ak.tvviet12.fragments.TvOnlineFragment;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.OnLoginChangeListener;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.util.ArrayList;

/**
 * The app's only screen host: the side menu in a sliding pane beside the content frame.
 */
public class AKActivity extends Activity implements OnLoginChangeListener {

	/**
	 * Content fragments that show a refresh indicator hide it while the pane is open.
	 */
	public interface PullToRefresh {
		void setVisibility(boolean show);
	}

	/**
	 * Null until onCreate, which is why isSlideableAndOpen checks it.
	 */
	private SlidingPaneLayout mSlidingPane;
	/**
	 * Starts empty, so readers get no null until setmChannels is given one; setmChannels stores
	 * the caller's list itself, not a copy.
	 */
	private ArrayList<Channel> mChannels = new ArrayList<Channel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSlidingPane = (SlidingPaneLayout) findViewById(R.id.sliding_pane);
		// Keeps PullToRefresh content in step with the pane: false when it opens, true when it
		// closes.
		mSlidingPane.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
			@Override
			public void onPanelOpened(View panel) {
				setContentVisibility(false);
			}

			@Override
			public void onPanelClosed(View panel) {
				setContentVisibility(true);
			}
		});
		// After a recreation the fragment manager restores both frames itself; replacing them
		// again would throw away the restored fragments and their state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new MenuFragment())
					.replace(R.id.content_frame, TvOnlineFragment.getInstance())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private Fragment getContent() {
		return getFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void setContentVisibility(boolean show) {
		Fragment content = getContent();
		if (content instanceof PullToRefresh) {
			((PullToRefresh) content).setVisibility(show);
		}
	}

	/**
	 * The old content is replaced without being added to the back stack, and the pane is closed so
	 * the new content is seen at once.
	 */
	public void switchContent(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mSlidingPane.closePane();
	}

	/**
	 * False when the pane sits side by side (not slideable), even if it counts as open.
	 */
	public boolean isSlideableAndOpen() {
		return mSlidingPane != null && mSlidingPane.isSlideable() && mSlidingPane.isOpen();
	}

	/**
	 * Logged in means the stored login status is non-empty; DeactivateAccount sets it to an empty
	 * string, which reads as logged out.
	 */
	public boolean isLogged() {
		return !TextUtils.isEmpty(AKSecureStore.getInstance(this).getLoginStatus());
	}

	@Override
	public void onLoginChange() {
		Fragment content = getContent();
		if (content instanceof OnLoginChangeListener) {
			((OnLoginChangeListener) content).onLoginChange();
		}
	}

	/**
	 * Schedules the app's relaunch after delayMillis, then ends this process.
	 */
	public void restart(int delayMillis) {
		Intent intent = new Intent(this, AKActivity.class);
		// NEW_TASK together with CLEAR_TASK makes the relaunch start in a fresh task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT replaces a relaunch left pending by an earlier call, so only the
		// latest delay counts.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC is wall-clock time and does not wake the device; restart(500) fires about half a
		// second later if the device is awake.
		alarm.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pending);
		finish();
		// The process dies here, so the relaunch starts in a new process with fresh statics and
		// AKApplication.onCreate runs again.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Asks the server to deactivate the logged-in account; on success the stored login is cleared
	 * and the open screen is told.
	 */
	public void DeactivateAccount() {
		// The credentials are read on the UI thread before the task starts, so the background call
		// uses the values stored at the moment of the call.
		final AKSecureStore store = AKSecureStore.getInstance(this);
		final String username = store.getUsername();
		final String password = store.getPassword();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return SSLTransporter.getInstance().deactivateAccount(username, password);
			}

			@Override
			protected void onPostExecute(Boolean done) {
				// All three values are cleared before onLoginChange(), so the content already sees
				// isLogged() as false when it is told.
				if (done) {
					store.setUsername("");
					store.setPassword("");
					store.setLoginStatus("");
					Toast.makeText(AKActivity.this, R.string.deactivated, Toast.LENGTH_LONG).show();
					onLoginChange();
				} else {
					Toast.makeText(AKActivity.this, R.string.deactivate_failed, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	public void setmChannels(ArrayList<Channel> channels) {
		mChannels = channels;
	}

	public ArrayList<Channel> getmChannels() {
		return mChannels;
	}
}
