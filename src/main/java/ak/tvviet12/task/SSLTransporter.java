/*
 * The shared Transporter, with server addresses read from a properties stream. getInstance
 * replaces any other kind of Transporter held in the shared instance field with an SSLTransporter.
 * Init derives every API address from one "server" value. getAllScheduleTV prefers the schedules
 * cached in mScheduleMap. deactivateAccount posts the account and reads the "error" field of the
 * reply.
 */
package ak.tvviet12.task;

import ak.tvviet12.content.Schedule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The Transporter every screen uses. Init points it at the server named by the "server" key of a
 * properties stream (assets/server.properties ships http://streamhub.example).
 */
public class SSLTransporter extends Transporter {

	/**
	 * Created on the first deactivation and reused afterwards.
	 */
	private BaseService base;

	protected SSLTransporter() {
	}

	public static SSLTransporter getInstance() {
		// Any other kind of Transporter held in the shared field, or none, is replaced here, so
		// later calls all get this subclass.
		if (!(instance instanceof SSLTransporter)) {
			instance = new SSLTransporter();
		}
		return (SSLTransporter) instance;
	}

	@Override
	public void Init(InputStream is) {
		Properties properties = new Properties();
		try {
			properties.load(is);
			is.close();
		} catch (IOException e) {
			// When reading fails, the addresses keep whatever values they had before.
			return;
		}
		// Trailing slashes are removed, so a value ending in "/" or "//" still gives a single "/"
		// before "api/".
		String server = properties.getProperty("server", "").trim().replaceAll("/+$", "");
		if (server.length() == 0) {
			// A missing or blank key also leaves every address as it was.
			return;
		}
		String api = server + "/api/";
		CHANNEL_TV = api + "channel?&p=HLS";
		CHANNEL_TVOD = api + "tvod?";
		VOD = api + "vod?";
		SERIES = api + "series?";
		CATEGORIES = api + "categories?";
		SCHEDULE_TV = api + "schedule?";
		SCHEDULE_FULL = api + "scheduleAll?";
		REGISTER_URL = api + "register";
		LOGIN_URL = api + "login";
		DEACTIVATE_ACCOUNT_URL = api + "deactivate";
		ADS_URL = api + "ads";
		IPCHECK_URL = api + "checkIP";
		FORGOT_URL = server + "/user/forgot.html";
	}

	/** The TV guide: the hourly refresh's full schedule where it holds the channel, else the server's. */
	@Override
	public Schedule getAllScheduleTV(String username, String password, String channel) {
		Schedule schedule = mScheduleMap.get(channel);
		if (schedule == null) {
			return super.getAllScheduleTV(username, password, channel);
		}
		// The cached object is shared by all callers, so epgList is reset to originEpgList each
		// time before it is returned.
		schedule.epgList = schedule.originEpgList;
		return schedule;
	}

	@Override
	public boolean deactivateAccount(String username, String password) {
		if (base == null) {
			base = new BaseService();
		}
		try {
			JSONObject rspObj = new JSONObject(base.doPost(DEACTIVATE_ACCOUNT_URL, username, password, null, null));
			// Only a reply whose "error" field is 0 counts as success; a missing field, a reply
			// that isn't JSON or a network failure all give false.
			return rspObj.has("error") && rspObj.getInt("error") == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
