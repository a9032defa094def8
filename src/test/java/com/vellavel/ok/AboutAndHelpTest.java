/*
 * Robolectric tests of the About screen and the Help list. The About test binds the service first,
 * clicks both links and takes each started intent from the shadow's queue, then starts the
 * agreement screen with that very intent to read the URL its WebView loaded. The Help test checks
 * the count of eight rows and the texts of the first.
 */
package com.vellavel.ok;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavel.ok.activity.AboutUsActivity;
import com.vellavel.ok.activity.AboutUsWebViewActivity;
import com.vellavel.ok.activity.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About (company link in the browser, user agreement in the WebView) and Help's examples. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpTest {

	@Test
	public void aboutOpensCompanyAndAgreement() {
		// Registered before setup, so any bind the screen makes reaches a real service.
		BoundService.bind();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(about);
		about.findViewById(R.id.comp_id).performClick();
		Intent browser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.company.example/", browser.getDataString());

		about.findViewById(R.id.protocol).performClick();
		Intent agreement = shadow.getNextStartedActivity();
		assertEquals(AboutUsWebViewActivity.class.getName(), agreement.getComponent().getClassName());
		// Built from the captured intent, so the extras the About screen set are what the web page
		// receives.
		AboutUsWebViewActivity page = Robolectric.buildActivity(AboutUsWebViewActivity.class, agreement).setup().get();
		assertEquals("http://www.app.example/files/static/useragreement.html",
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void helpListsTheExamples() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = help.getListView();
		assertEquals(8, list.getAdapter().getCount());
		// Row 0 is built straight from the adapter, with no layout pass, which is enough to read
		// its two texts.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("订机票", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("“一张6月6日上午深圳到北京的机票”", ((TextView) first.findViewById(R.id.info)).getText().toString());
	}
}
