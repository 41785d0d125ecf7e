/*
 * Robolectric tests of app startup and navigation: MainApplication reading push consent from
 * preferences, MainActivity loading the stored or default server URL, deep links and url extras
 * handing off to OtherActivity, and back-key handling in both activities. Each test starts from
 * Fixtures.reset(true). The helpers build each activity through create, start and resume with
 * setup(), then read the URL the WebView shadow last loaded, so no page is fetched.
 */
package com.example.wlbsdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.LongSupplier;

import cn.jiguang.api.utils.JCollectionAuth;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * MainActivity loads this URL and writes it to the ServerUrl preference when none is stored.
     */
    static final String DEFAULT = "https://portal.campus.example:8080";

    @Before
    public void setUp() {
        Fixtures.reset(true);
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static OtherActivity other(String url, String title) {
        Intent i = new Intent(Fixtures.app(), OtherActivity.class).putExtra("url", url).putExtra("title", title);
        return Robolectric.buildActivity(OtherActivity.class, i).setup().get();
    }

    static String loaded(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    /**
     * Only the key-up event is sent, and it goes straight to onKeyUp, so these tests reach back
     * handling only where the activities do it in onKeyUp.
     */
    static void back(android.app.Activity a) {
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void applicationSetsPushConsentFromPrefs() {
        // onCreate runs again on the same application after each preference change, so the flip
        // from true to false shows consent is read from preferences on every call.
        MainApplication app = (MainApplication) Fixtures.app();
        Fixtures.pref("JCollectionAuth", "true");
        app.onCreate();
        assertTrue(JCollectionAuth.auth);
        Fixtures.pref("JCollectionAuth", "false");
        app.onCreate();
        assertFalse(JCollectionAuth.auth);
    }

    @Test
    public void mainLoadsStoredServerOrStoresDefault() {
        // With no ServerUrl stored, the launch loads DEFAULT and stores it. A second launch after
        // the preference is written loads the new value instead.
        MainActivity m = main(null);
        assertEquals(DEFAULT, loaded(m.mainWebView));
        assertEquals(DEFAULT, Fixtures.pref("ServerUrl"));
        assertSame(m.jsBridge, shadowOf(m.mainWebView).getJavascriptInterface("android"));
        assertTrue(m.mainWebView.getSettings().getUserAgentString().endsWith(" wlbsdt/1.0"));
        Fixtures.pref("ServerUrl", "http://127.0.0.1:9/portal");
        assertEquals("http://127.0.0.1:9/portal", loaded(main(null).mainWebView));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainDestroyUnregistersItsReceivers() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Counts only receivers whose class is declared inside MainActivity, such as its anonymous
        // or inner receivers, so receivers registered elsewhere don't affect the 4 before destroy
        // or the 0 after.
        LongSupplier mine = () -> app.getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getEnclosingClass() == MainActivity.class).count();
        assertEquals(4, mine.getAsLong());
        c.pause().stop().destroy();
        assertEquals(0, mine.getAsLong());
    }

    @Test
    public void offlineMainShowsBundledErrorPage() {
        // Offline, MainActivity loads the bundled no-network page from assets and shows the
        // Chinese connection-failure toast; both strings are compared exactly.
        Fixtures.reset(false);
        MainActivity m = main(null);
        assertEquals("file:////android_asset/web/noNetwork.html", loaded(m.mainWebView));
        assertEquals("无法连接到服务器，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinkOpensOtherPageWithCutTitle() {
        String url = "http://127.0.0.1:9/a.html?x=1";
        // Both query values are encoded so that the inner URL, with its own query, and the title
        // survive parsing of the wlbsdt link.
        MainActivity m = main(new Intent(Intent.ACTION_VIEW,
                Uri.parse("wlbsdt://open?url=" + Uri.encode(url) + "&title=" + Uri.encode("一二三四五六七八九十十一"))));
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), next.getComponent().getClassName());
        OtherActivity o = Robolectric.buildActivity(OtherActivity.class, next).setup().get();
        // The 12-character title is cut to its first 10 characters plus "...", while the
        // 10-character title in the next test is kept whole.
        assertEquals("一二三四五六七八九十...", o.titleView.getText().toString());
        assertEquals(url, loaded(o.webView));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, o.webView.getSettings().getMixedContentMode());
        o.findViewById(R.id.button_backward).performClick();
        assertTrue(o.isFinishing());
    }

    @Test
    public void urlExtrasAndNodecodeUrls() {
        // The percent-escape in the url extra is forwarded to OtherActivity and loaded unchanged
        // while nodecodeurls is unset.
        Intent i = new Intent().putExtra("url", "http://h.example/p?n=%E9%80%9A").putExtra("title", "一二三四五六七八九十");
        Intent next = shadowOf(main(i)).getNextStartedActivity();
        assertEquals("http://h.example/p?n=%E9%80%9A", next.getStringExtra("url"));
        OtherActivity o = Robolectric.buildActivity(OtherActivity.class, next).setup().get();
        assertEquals("一二三四五六七八九十", o.titleView.getText().toString());
        assertEquals("http://h.example/p?n=%E9%80%9A", loaded(o.webView));
        // The list is split on semicolons, and its second entry differs from the URL only in
        // letter case. Even so, the same URL is now loaded with %E9%80%9A decoded to 通.
        Fixtures.pref("nodecodeurls", "x.example;H.EXAMPLE/p");
        assertEquals("http://h.example/p?n=通", loaded(other(next.getStringExtra("url"), "").webView));
    }

    @Test
    public void backKeyOnMainPage() {
        MainActivity m = main(null);
        ShadowWebView w = shadowOf(m.mainWebView);
        // With history and the main page not yet marked, back calls goBack and shows no toast.
        w.setCanGoBack(true);
        back(m);
        assertEquals(1, w.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Once the bridge marks the main page, back no longer calls goBack, though history
        // remains, and shows the exit tip instead.
        m.jsBridge.setCurIsMainPage("true");
        back(m);
        assertEquals(1, w.getGoBackInvocations());
        assertEquals(m.getString(R.string.main_press_again_exit_tip), ShadowToast.getTextOfLatestToast());
        // A fresh activity with no history also shows the tip without calling goBack; the count of
        // 2 covers toasts from both activities.
        MainActivity m2 = main(null);
        back(m2);
        assertEquals(0, shadowOf(m2.mainWebView).getGoBackInvocations());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void backKeyOnOtherPage() {
        OtherActivity o = other("http://127.0.0.1:9/b", "b");
        // OtherActivity goes back in its WebView while history exists and finishes only when there
        // is none.
        shadowOf(o.webView).setCanGoBack(true);
        back(o);
        assertEquals(1, shadowOf(o.webView).getGoBackInvocations());
        assertFalse(o.isFinishing());
        shadowOf(o.webView).setCanGoBack(false);
        back(o);
        assertTrue(o.isFinishing());
    }
}
