/*
 * HTTP requests to the server: getJsonString does a GET and doPost sends a URL-encoded form. Both
 * open their connection through open, which escapes the URL and sets the timeouts. Both read
 * through read, which returns the body as UTF-8 text and always disconnects. An error status or a
 * timeout ends as an IOException thrown to the caller.
 */
package ak.tvviet12.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls to the streaming server: a GET of a JSON reply and a form POST.
 */
public class BaseService {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 20000;

	public String getJsonString(String url) throws IOException {
		return read(open(url));
	}

	/** Posts the fields that are not null as a form and returns the reply. */
	public String doPost(String url, String user, String pass, String pin, String mail) throws IOException {
		StringBuilder form = new StringBuilder();
		// The field order is fixed, so the form always lists user, pass, pin, mail in that order.
		String[][] fields = { { "user", user }, { "pass", pass }, { "pin", pin }, { "mail", mail } };
		for (String[] field : fields) {
			// A null field is left out: deactivation passes null PIN and mail, so its form is just
			// "user=...&pass=...".
			if (field[1] != null) {
				// URLEncoder turns a space into "+" and non-ASCII characters into UTF-8 percent
				// escapes.
				form.append(form.length() > 0 ? "&" : "").append(field[0]).append('=')
						.append(URLEncoder.encode(field[1], "UTF-8"));
			}
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		// Makes the request have a body; the form is written before read asks for the reply.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(form.toString().getBytes(StandardCharsets.UTF_8));
		os.close();
		return read(conn);
	}

	/** Spaces and other bytes that a URL can't hold as they are (channel names have them) are escaped. */
	private HttpURLConnection open(String url) throws IOException {
		StringBuilder escaped = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative and
			// is escaped too. A space gives "%20", a quote gives "%22", and the first byte of "é"
			// (0xC3) gives "%C3".
			if (b <= ' ' || b == '"') {
				escaped.append(String.format("%%%02X", b & 0xff));
			} else {
				// Other bytes, including "%", "?" and "&", pass unchanged, so escapes already in
				// the URL are kept.
				escaped.append((char) b);
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(escaped.toString()).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private String read(HttpURLConnection conn) throws IOException {
		try {
			// For an error status, HttpURLConnection throws an IOException here, and the finally
			// block still disconnects.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The whole body is buffered in memory first, then decoded at once, so a multi-byte
			// character split across reads stays intact.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
