/*
 * Before each test, registers a user stored locally with a nickname, writes four orders for it
 * into the orders stub's directory and opens My info. The first test checks the order summaries,
 * the nickname edit round trip, the links, the share panel closing on a tap, and logout. The
 * second clears the static last-request fields of the share SDK classes, taps each share button,
 * and checks what each received.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.vellavel.ok.activity.AboutUsActivity;
import com.vellavel.ok.activity.LoginActivity;
import com.vellavel.ok.activity.MyInfoActivity;
import com.vellavel.ok.activity.OrderListActivity;
import com.vellavel.ok.activity.UpdateNickNameActivity;
import com.vellavel.ok.db.DButil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My info with its orders, links and logout, and each share button through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

	private Application app;
	private MyInfoActivity screen;

	@Before
	public void openMyInfo() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		String[] user = Backend.newUser("abc123");
		DButil.getInstance(app).insertUserInfo(user[1], user[0], "abc123", "阿明", "", 0);
		// createDirectories does nothing if the directory already exists.
		Files.createDirectories(Paths.get("/tmp/ok-servers/orders"));
		// The orders file is named after user[1], the user number, and holds a JSON array of four
		// orders.
		Files.write(Paths.get("/tmp/ok-servers/orders/" + user[1] + ".json"), ("["
				+ order("A1", "订机票", 1, 1) + "," + order("A2", "送花", 7, 16) + ","
				+ order("A3", "订餐", 7, 4) + "," + order("A4", "叫快递", 7, 1) + "]").getBytes("UTF-8"));
		BoundService.bind();
		screen = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
	}

	private static String order(String no, String theme, int payStatus, int status) {
		// Builds one order; the price is always 12.5, while status and payStatus are written as
		// JSON numbers.
		return "{\"orderNo\":\"" + no + "\",\"summary\":\"" + theme + "\",\"price\":\"12.5\",\"status\":" + status
				+ ",\"payStatus\":" + payStatus + "}";
	}

	@Test
	public void ordersLinksAndLogout() throws Exception {
		assertEquals("阿明", text(R.id.nick_name));
		// The orders load asynchronously; a non-empty third title shows that the list has been
		// filled.
		Local.waitFor(() -> text(R.id.order_title_3).length() > 0, 10000);
		assertEquals("订机票", text(R.id.order_title_1));
		// Each order gets its label from its payStatus and status pair: 1 and 1, 7 and 16, and 7
		// and 4 each give a different label.
		assertEquals("待支付", text(R.id.order_pay_status_1));
		assertEquals("完成", text(R.id.order_pay_status_2));
		assertEquals("订餐", text(R.id.order_title_3));
		assertEquals("执行中", text(R.id.order_pay_status_3));
		// With four orders and only three slots, the line leading to more orders shows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.more_line).getVisibility());

		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.more_order).performClick();
		assertEquals(OrderListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.nick_name_relat).performClick();
		Intent edit = shadow.getNextStartedActivityForResult().intent;
		assertEquals(UpdateNickNameActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("阿明", edit.getStringExtra("nick_name"));
		// Sends result code 40 with the new nickname back to the screen as if the edit screen had
		// finished.
		shadow.receiveResult(edit, 40, new Intent().putExtra("nickname", "小明"));
		assertEquals("小明", text(R.id.nick_name));
		screen.findViewById(R.id.nick_name_relat).performClick(); // the second edit opens with the new name
		assertEquals("小明", shadow.getNextStartedActivityForResult().intent.getStringExtra("nick_name"));
		screen.findViewById(R.id.about_relat).performClick();
		assertEquals(AboutUsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.to_share_relat).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.share_layout).getVisibility());
		screen.findViewById(R.id.login_out).performClick(); // while the panel shows, a tap only closes it
		assertEquals(View.GONE, screen.findViewById(R.id.share_layout).getVisibility());

		screen.findViewById(R.id.login_out).performClick();
		// Logout finishes the screen asynchronously, so the test waits for it.
		Local.waitFor(() -> screen.isFinishing(), 10000);
		assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// The login_out flag in the "out" preferences must be set by logout.
		assertTrue(app.getSharedPreferences("out", Context.MODE_PRIVATE).getBoolean("login_out", false));
	}

	@Test
	public void eachShareButtonHandsItsRequestOn() throws Exception {
		// Clearing these static fields first means the assertions only see requests made by this
		// test.
		WXAPIFactory.lastReq = null;
		QQShare.lastParams = null;
		Tencent.lastQzoneParams = null;
		WeiboShareSDK.lastRequest = null;
		screen.findViewById(R.id.to_share_relat).performClick();

		screen.findViewById(R.id.weixin_friends).performClick();
		// The first button must share to the session scene and the second to the timeline scene,
		// each with the screen's TITLE and DESC and non-empty thumbnail data.
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastReq.scene);
		assertEquals(MyInfoActivity.TITLE, WXAPIFactory.lastReq.message.title);
		assertEquals(MyInfoActivity.DESC, WXAPIFactory.lastReq.message.description);
		assertEquals("http://www.app-home.example/", WXAPIFactory.lastReq.message.mediaObject.webpageUrl);
		assertTrue(WXAPIFactory.lastReq.message.thumbData.length > 0);
		screen.findViewById(R.id.weixin_qzone).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);

		screen.findViewById(R.id.qq).performClick();
		// This share fills its parameters asynchronously, so the test waits for them.
		Local.waitFor(() -> QQShare.lastParams != null, 5000);
		assertEquals(MyInfoActivity.TITLE, QQShare.lastParams.getString("title"));
		screen.findViewById(R.id.qq_qzone).performClick();
		Local.waitFor(() -> "错误".equals(ShadowToast.getTextOfLatestToast()), 5000); // no QQ app here
		assertEquals(MyInfoActivity.DESC, Tencent.lastQzoneParams.getString("summary"));

		screen.findViewById(R.id.sina_weibo).performClick();
		// Runs the work this share posted to the main looper before its request is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyInfoActivity.TITLE, WeiboShareSDK.lastRequest.multiMessage.textObject.title);
		assertTrue(WeiboShareSDK.lastRequest.multiMessage.imageObject.imageData.length > 0);
		assertEquals("取消为我下载", ShadowToast.getTextOfLatestToast()); // no Weibo app to download here
	}

	/**
	 * Reads the text currently shown by the TextView with this id.
	 */
	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
