/*
 * Runs once per process, before any activity starts. The statics here last as long as the process,
 * and the locale and the server choice are applied here so every later screen sees them. The SSL
 * client is set up from an asset before its refresh thread is started.
 */
package ak.tvviet12;

import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.task.Transporter;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.AKShareStore;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Starts the app: notes the starting time, sets up the image loader, applies the stored language
 * (Croatian until one is chosen) and server, points the server client at the configured host and
 * starts its hourly refresh.
 */
public class AKApplication extends Application {

	public static long mAppStartingTime;
	public static Activity mActivity;
	/**
	 * Static guard so the refresh thread is started at most once per process.
	 */
	private static boolean mRefreshStarted;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppStartingTime = System.currentTimeMillis();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		AKShareStore store = AKShareStore.getInstance(this);
		// The same default as the language entry in Settings, so the app shows the language it names.
		Locale locale = new Locale(store.getString("language", "hr"));
		Locale.setDefault(locale);
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// The server choice is a stored string, "1" by default, copied into a static field of
		// Transporter.
		Transporter.STREAMING_SERVER = store.getString("server", "1");

		// Called only for its side effect: the store is created with this context before anything
		// else asks for it.
		AKSecureStore.getInstance(this);
		SSLTransporter transporter = SSLTransporter.getInstance();
		try {
			// A missing or unreadable asset is only logged, and the refresh thread below still
			// starts.
			InputStream is = getAssets().open("server.properties");
			transporter.Init(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!mRefreshStarted) {
			mRefreshStarted = true;
			Thread refresh = new Thread(transporter, "schedule-refresh");
			// Daemon, so this thread doesn't keep the runtime alive; it runs the transporter's
			// run().
			refresh.setDaemon(true);
			refresh.start();
		}
	}
}
