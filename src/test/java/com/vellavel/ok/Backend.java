/*
 * Talks to the stub backend over plain HTTP and reads files it leaves in a shared temporary
 * folder. post form-encodes the pairs and reads the whole reply as JSON; newUser combines mobile
 * and post, and smsCode reads the code file the backend wrote.
 */
package com.vellavel.ok;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Test-side calls to the backend of stubs/ (bash stubs/start) on 127.0.0.1:8081. */
public class Backend {

	/** POSTs name=value pairs to the path and answers the JSON reply. */
	public static JSONObject post(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs alternate name then value, so an odd count fails on the last pairs[i + 1]; only
		// values are URL-encoded, names go as given.
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/" + path).openConnection();
		// Turning on output makes the connection send a POST with this body.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// getInputStream throws on an error status, so a failing call ends the test with an
		// IOException.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** A mobile number no test has used yet. */
	public static String mobile() {
		// Takes the microsecond clock modulo 10^8 as eight zero-padded digits after 139:
		// 1234567890123 µs gives 13967890123; the digits repeat every 100 seconds.
		return String.format("139%08d", System.nanoTime() / 1000 % 100000000L);
	}

	/** The last SMS or voice code the backend sent to the mobile (bType 1 register, 2 new password), or null. */
	public static String smsCode(String mobile, int bType) throws Exception {
		java.io.File f = new java.io.File("/tmp/ok-servers/sms/" + mobile + "_" + bType);
		return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").trim() : null;
	}

	/** Makes a user (backend record and XMPP account) with a fresh mobile; answers {mobile, userNo}. */
	public static String[] newUser(String password) throws Exception {
		String mobile = mobile();
		return new String[] { mobile,
				post("admin/user", "mobile", mobile, "pwd", password, "nickName", "me").getString("userNo") };
	}
}
