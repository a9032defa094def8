/*
 * Tests the update check from the my-info screen. With a version 2 entry and its file in the local
 * server's folders, the check shows a dialog with the release notes. Confirming starts
 * UpdateVersionService with the file's address, and running that service downloads the file and
 * starts the installer on it. Once the version entry is removed, a second check says the app is up
 * to date.
 */
package com.vellavel.ok;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.vellavel.ok.activity.MyInfoActivity;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.service.UpdateVersionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A newer version on the server is offered, downloaded and handed to the installer; else "up to date". */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Test
	public void newerVersionIsDownloadedElseUpToDate() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		String[] user = Backend.newUser("abc123");
		DButil.getInstance(app).insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BoundService.bind();
		MyInfoActivity screen = Robolectric.buildActivity(MyInfoActivity.class).setup().get();

		byte[] apk = "the new apk".getBytes("UTF-8");
		Path version = Paths.get("/tmp/ok-servers/version.json");
		Files.createDirectories(Paths.get("/tmp/ok-servers/files/app"));
		Files.write(Paths.get("/tmp/ok-servers/files/app/ok-ui-2.apk"), apk);
		// The remark's <br/> must become a line break, with one more at the end, so "a<br/>b"
		// shows as "a\nb\n".
		Files.write(version, "{\"versionNo\":2,\"file\":\"ok-ui-2.apk\",\"remark\":\"a<br/>b\",\"updateEnforce\":0}".getBytes("UTF-8"));
		try {
			screen.findViewById(R.id.check_update_relat).performClick();
			// the latest dialog is the progress dialog until the answer comes
			Local.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.description) != null, 10000);
		} finally {
			// Removing version.json in finally makes the second check find no newer version, and
			// leaves no entry behind for other tests even when this one fails.
			Files.delete(version);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("a\nb\n", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();

		Intent download = shadowOf(app).getNextStartedService();
		// Other services may have been started first, so started services are skipped until the
		// update one; if it was never started, download becomes null and this line throws.
		while (!download.getComponent().getClassName().equals(UpdateVersionService.class.getName())) {
			download = shadowOf(app).getNextStartedService();
		}
		// The address joins the server base, files/app/ and the file name taken from version.json.
		assertEquals("http://127.0.0.1:8081/okws/files/app/ok-ui-2.apk", download.getStringExtra("update_url"));
		// The test only records the service start, so the service is built and started by hand.
		Robolectric.buildService(UpdateVersionService.class, download).create().startCommand(0, 1);
		Local.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must hold exactly the bytes the server holds.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		screen.findViewById(R.id.check_update_relat).performClick();
		Local.waitFor(() -> "你已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}
}
