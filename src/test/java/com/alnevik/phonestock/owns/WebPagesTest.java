/*
 * Checks that the profile tab's web screens and About load the right page and close on their back
 * control. cacheLoginUrls puts the about, index and contact URLs into ACache before each test,
 * because three of the screens are expected to load them with no Intent given.
 * assertLoadsAndCloses builds each screen, compares its WebView's last loaded URL with the
 * expected one, and taps back.
 */
package com.alnevik.phonestock.owns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.news.Find_news;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web-page screens of the profile tab and About, with the URLs the login caches. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/**
	 * Used both by the about web screen and by About's user-agreement link.
	 */
	private static final String ABOUT_URL = "http://www.stockdata.example/about.html";

	@Before
	public void cacheLoginUrls() {
		// Login_DengLu / Login_MoNi cache these from the tradeLogin reply.
		ACache cache = ACache.get(MyApplication.getAppInstance().getBaseContext());
		cache.put("aboutUrl", ABOUT_URL);
		cache.put("indexUrl", "http://www.stockdata.example/index.html");
		cache.put("contactUrl", "http://www.stockdata.example/contact.html");
	}

	/** Starts the screen, checks the URL its WebView loaded, then taps its back control. */
	private void assertLoadsAndCloses(Class<? extends Activity> screen, Intent intent, int webId, int backId,
			String url) {
		// With a null Intent, Robolectric gives the screen a default one.
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		WebView web = (WebView) activity.findViewById(webId);
		// The screen's name is the assertion message, so a failure says which screen broke.
		assertEquals(screen.getSimpleName(), url, shadowOf(web).getLastLoadedUrl());
		activity.findViewById(backId).performClick();
		assertTrue(screen.getSimpleName(), activity.isFinishing());
	}

	@Test
	public void webPagesLoadTheirUrlAndBackClosesThem() {
		Intent none = null;
		assertLoadsAndCloses(UserRuleActivity.class, none, R.id.own_guanyu_web, R.id.companyinfo_title_back,
				ABOUT_URL);
		assertLoadsAndCloses(GuanWang.class, none, R.id.own_guanwang_web, R.id.companyinfo_title_back,
				"http://www.stockdata.example/index.html");
		assertLoadsAndCloses(BangZhu.class, none, R.id.own_bangzhu_web, R.id.companyinfo_title_back,
				"http://www.stockdata.example/contact.html");
		// KeFu's expected URL is its myurl field, read from a fresh instance rather than from the
		// cache.
		assertLoadsAndCloses(KeFu.class, none, R.id.own_kefu, R.id.own_kefu_title_fanhui, new KeFu().myurl);
		String findUrl = "http://www.stockdata.example/find/index.html?data=1";
		// Find_news takes its URL from the reqUrl extra instead of the cache.
		Intent find = new Intent(MyApplication.getAppInstance(), Find_news.class).putExtra("reqUrl", findUrl);
		assertLoadsAndCloses(Find_news.class, find, R.id.news_find_zixuan_3, R.id.companyinfo_title_back, findUrl);
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheUserAgreement() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_softVersionNo)).getText().toString());
		about.findViewById(R.id.about_rule).performClick();
		// The agreement opens as an ACTION_VIEW Intent whose data is the cached about URL, not
		// inside the app's own WebView.
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(ABOUT_URL, browser.getDataString());
	}
}
