/*
 * Checks the in-app web view that Home's notice opens, for a notice of type "1" whose destination
 * is NOTICE_URL. Tapping the notice makes WebViewFragment current. The test then calls the
 * WebViewClient's page callbacks itself and checks four things: the progress bar, the title, which
 * URLs stay in the view and which go out as ACTION_VIEW intents, and how back walks the view's
 * history before it leaves for Home.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** The in-app web view opened from Home's notice. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * The notice's destination; its pages are expected to load inside the web view, with no
     * activity started.
     */
    private static final String NOTICE_URL = "https://service.example/api/notice/1";
    /**
     * This page is on a different subdomain, yet it still stays in the app, and loading it sets
     * the title to 撮影方法.
     */
    private static final String HOW_TO_USE = "https://doc.service.example/how-to-use/";

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void allowedHostStaysInAppOtherGoesToBrowserBackGoesBackInHistory() throws Exception {
        // Type "1" with a destination makes the notice open that URL in the web view; the empty
        // colour string leaves the notice's colour unset.
        server.setHomeInformation("撮影のしかたが新しくなりました", "1", NOTICE_URL, "");
        NavigationActivity nav = AppTestSupport.startAtHome("1.0");
        AppTestSupport.tap(nav.findViewById(R.id.home_notice_textView));
        assertTrue(nav.getNowFragment() instanceof WebViewFragment);
        WebView webView = nav.findViewById(R.id.web_baseView);
        assertEquals(NOTICE_URL, webView.getUrl());

        // Robolectric's web view runs no pages and keeps no history: the test plays the engine for
        // the notice page's own start and the links the user follows from it.
        WebViewClient engine = shadowOf(webView).getWebViewClient();
        engine.onPageStarted(webView, NOTICE_URL, null);
        AppTestSupport.runFor(50);
        // The progress bar is shown between onPageStarted and onPageFinished; runFor(50) lets the
        // UI work posted by each callback run before the check.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.navigation_progressBar).getVisibility());
        engine.onPageFinished(webView, NOTICE_URL);
        AppTestSupport.runFor(50);
        assertNull(shadowOf(nav).getNextStartedActivity());
        assertEquals(View.GONE, nav.findViewById(R.id.navigation_progressBar).getVisibility());
        // Both pages go into the view's history so that back has an earlier entry to return to.
        shadowOf(webView).pushEntryToHistory(NOTICE_URL);
        shadowOf(webView).pushEntryToHistory(HOW_TO_USE);
        engine.onPageStarted(webView, HOW_TO_USE, null);
        engine.onPageFinished(webView, HOW_TO_USE);
        AppTestSupport.runFor(50);
        assertNull(shadowOf(nav).getNextStartedActivity());
        assertEquals("撮影方法", nav.getTitle().toString());
        assertEquals(View.GONE, nav.findViewById(R.id.navigation_progressBar).getVisibility());

        // A host outside the allowed ones is not loaded in the view: an ACTION_VIEW intent goes to
        // the browser, and the progress bar stays hidden.
        engine.onPageStarted(webView, "https://other.example/page", null);
        AppTestSupport.runFor(50);
        Intent browser = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/page"), browser.getData());
        assertEquals(View.GONE, nav.findViewById(R.id.navigation_progressBar).getVisibility());
        // a link without a host (mail) goes to its app too
        engine.onPageStarted(webView, "mailto:support@service.example", null);
        AppTestSupport.runFor(50);
        assertEquals(Uri.parse("mailto:support@service.example"), shadowOf(nav).getNextStartedActivity().getData());

        // The first back goes back one page in history to NOTICE_URL; the second finds no earlier
        // entry and leaves the web view for Home.
        AppTestSupport.pressBack(nav);
        assertTrue(nav.getNowFragment() instanceof WebViewFragment);
        assertEquals(NOTICE_URL, webView.getUrl());
        AppTestSupport.pressBack(nav);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
    }
}
