/*
 * Static helpers shared by the Robolectric tests. server() starts the local StreamHubServer once
 * per JVM and points the SSLTransporter singleton at it. reset() also clears the static fragment
 * instances by reflection. login seeds credentials in AKSecureStore, start builds AKActivity, and
 * idle and waitFor pump the main looper. Call reset or server before start, so the activity's
 * requests go to this server.
 */
package ak.tvviet12;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ak.tvviet12.fragments.MoviesFragment;
import ak.tvviet12.fragments.SeriesFragment;
import ak.tvviet12.fragments.SettingsFragment;
import ak.tvviet12.fragments.TvGroupFragment;
import ak.tvviet12.fragments.TvOnDemandFragment;
import ak.tvviet12.fragments.TvOnlineFragment;
import ak.tvviet12.fragments.VodGroupFragment;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.utils.AKSecureStore;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.StreamHubServer;

/** Shared test set-up: the stand-in server, a clean start of the app, and waiting for its tasks. */
public final class TestApp {

	/**
	 * Shared by all tests in the JVM, so accounts registered or removed by one test stay that way
	 * for the rest.
	 */
	private static StreamHubServer sServer;

	private TestApp() {
	}

	/** The stand-in server, started once, with the server client pointed at it. */
	public static StreamHubServer server() {
		if (sServer == null) {
			sServer = StreamHubServer.start(0);
		}
		// Runs on every call, not only the first, so a test that pointed the client elsewhere is
		// reconnected by the next setUp.
		SSLTransporter.getInstance().Init(new ByteArrayInputStream(("server=" + sServer.getUrl()).getBytes()));
		return sServer;
	}

	/** Forgets the fragments' shared instances, which outlive each test's activity, and points at the server. */
	public static void reset() throws Exception {
		Class<?>[] owners = { TvOnlineFragment.class, TvGroupFragment.class, TvOnDemandFragment.class,
				VodGroupFragment.class, SettingsFragment.class, MoviesFragment.class, SeriesFragment.class };
		for (Class<?> owner : owners) {
			for (Field field : owner.getDeclaredFields()) {
				// Only static fields whose type is a Fragment are cleared; other static state in
				// these classes is left as it is. setAccessible reaches private fields.
				if (Modifier.isStatic(field.getModifiers()) && Fragment.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		server();
	}

	public static void login(Context context) {
		login(context, "demo", "demo");
	}

	public static void login(Context context, String username, String password) {
		AKSecureStore store = AKSecureStore.getInstance(context);
		store.setUsername(username);
		store.setPassword(password);
		store.setLoginStatus("1");
	}

	public static AKActivity start() {
		// setup() takes the activity through create, start and resume and makes it visible; idle
		// then runs what those steps posted.
		AKActivity activity = Robolectric.buildActivity(AKActivity.class).setup().get();
		idle();
		return activity;
	}

	public static Fragment content(AKActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks go on; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// The condition is checked after each idle, so a test fails only when the condition is
		// still false after 10 s. Background tasks get 20 ms sleeps between passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait goes on until the condition holds or
				// time runs out.
				Thread.currentThread().interrupt();
			}
		}
	}
}
