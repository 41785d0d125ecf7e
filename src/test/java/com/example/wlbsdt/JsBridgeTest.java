/*
 * Robolectric tests for the JsBridge methods that web pages call. They compare the bridge in
 * MainActivity with the one in OtherActivity. Each test resets static state and sets ServerUrl to
 * a local address that no test here starts a server for. MainActivity's bridge allows preference
 * storage and account calls. OtherActivity's bridge rejects reserved keys, account setters,
 * main-page flags, badges and open-page callbacks.
 */
package com.example.wlbsdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.scan.JsBridge;
import app.scan.UserInfoBridge;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    @Before
    public void setUp() {
        Fixtures.reset(true);
        Fixtures.pref("ServerUrl", "http://127.0.0.1:9");
    }

    private MainActivity main() {
        // setup drives the activity through create, start and resume, so its web views and bridge
        // exist.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private OtherActivity other(String url) {
        // OtherActivity is started with "url" and "title" extras.
        Intent i = new Intent(Fixtures.app(), OtherActivity.class).putExtra("url", url).putExtra("title", "t");
        return Robolectric.buildActivity(OtherActivity.class, i).setup().get();
    }

    private static void idle() {
        // Runs the tasks that bridge calls post to the main looper before the test checks their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainPageKeepsCacheValuesAndUserKeys() {
        JsBridge b = main().jsBridge;
        // The main page may read, write and remove even the reserved ignoreLinkPopupHost key.
        b.SaveCacheValue("ignoreLinkPopupHost", "a.example");
        assertEquals("a.example", b.GetCacheValue("ignoreLinkPopupHost"));
        b.RemoveCacheValue("ignoreLinkPopupHost");
        assertEquals("", Fixtures.pref("ignoreLinkPopupHost"));
        b.setUserID("u1");
        b.setPassword("p1");
        b.setRemember("true");
        assertEquals("u1", b.getUserID());
        assertEquals("p1", b.getPassword());
        assertEquals("true", b.getRemember());
        b.setCurIsMainPage("true");
        assertEquals("true", b.curIsMainPage);
    }

    @Test
    public void otherPageRefusesReservedKeysAndUserCalls() {
        Fixtures.pref("JCollectionAuth", "true");
        Fixtures.pref("KEY_UserID", "u1");
        Fixtures.pref("KEY_Password", "p1");
        JsBridge b = other("http://127.0.0.1:9/a.html").jsBridge;
        // For every reserved key, a write is ignored and a read returns "". The read is empty even
        // when the preference holds a value.
        for (String key : new String[]{"JCollectionAuth", "KEY_UserID", "KEY_Password", "ignoreLinkPopupHost"}) {
            b.SaveCacheValue(key, "x");
            assertEquals("", b.GetCacheValue(key));
        }
        // Removing a reserved key leaves the stored value in place.
        b.RemoveCacheValue("KEY_UserID");
        assertEquals("u1", Fixtures.pref("KEY_UserID"));
        assertEquals("true", Fixtures.pref("JCollectionAuth"));
        assertEquals("", Fixtures.pref("ignoreLinkPopupHost"));
        // An ordinary key works normally on this page.
        b.SaveCacheValue("k", "v");
        assertEquals("v", b.GetCacheValue("k"));
        b.RemoveCacheValue("k");
        assertEquals("", Fixtures.pref("k"));
        // Account setters are ignored, and the getters return "" while the stored values stay as
        // they were.
        b.setUserID("u2");
        b.setPassword("p2");
        assertEquals("", b.getUserID());
        assertEquals("u1", Fixtures.pref("KEY_UserID"));
        assertEquals("", b.getPassword());
        assertEquals("p1", Fixtures.pref("KEY_Password"));
        // On this page the main-page flag stays "false".
        b.setCurIsMainPage("true");
        assertEquals("false", b.curIsMainPage);
        // The badge call is ignored, so it stays at the reset value of 0.
        b.setBadge("5");
        assertEquals(0, JPushInterface.badge);
        // The three-argument form stores no callback name from this page.
        b.OpenPage("http://127.0.0.1:9/b.html", "B", "cb");
        assertEquals("", Fixtures.pref("KEY_openPageCallBackName"));
    }

    @Test
    public void openPageCallbackRunsWhenMainStartsAgain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        // With two arguments, OtherActivity is started with the url and title, and no callback
        // name is stored.
        m.jsBridge.OpenPage("http://127.0.0.1:9/b.html", "B");
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/b.html", next.getStringExtra("url"));
        assertEquals("B", next.getStringExtra("title"));
        assertEquals("", Fixtures.pref("KEY_openPageCallBackName"));
        m.jsBridge.OpenPage("http://127.0.0.1:9/c.html", "C", "done");
        assertEquals("http://127.0.0.1:9/c.html", shadowOf(m).getNextStartedActivity().getStringExtra("url"));
        assertEquals("done", Fixtures.pref("KEY_openPageCallBackName"));
        // Leaving and returning to MainActivity makes it load "javascript:done()" and clear the
        // stored name, so the callback runs only once.
        c.pause().stop().restart().start().resume();
        assertEquals("javascript:done()", shadowOf(m.mainWebView).getLastLoadedUrl());
        assertEquals("", Fixtures.pref("KEY_openPageCallBackName"));
    }

    @Test
    public void loadHiddenViewLoadsUrlInHiddenWebView() {
        MainActivity m = main();
        // The URL, query included, reaches the hidden web view only after the main looper runs.
        m.jsBridge.loadHiddenView("http://127.0.0.1:9/h.html?x=1");
        idle();
        assertEquals("http://127.0.0.1:9/h.html?x=1", shadowOf(m.hiddenWebView).getLastLoadedUrl());
    }

    @Test
    public void privacyValueTurnsPushAndSensorsOnAndOff() {
        MainActivity m = main();
        // stopped is set first so that resuming push becomes visible.
        JPushInterface.stopped = true;
        m.jsBridge.setPrivacyValue("true");
        idle();
        // Consent is saved as "true", JCollectionAuth is enabled, push resumes and the activity
        // registers itself as a sensor listener. "false" reverses each of these.
        assertEquals("true", Fixtures.pref("JCollectionAuth"));
        assertTrue(JCollectionAuth.auth);
        assertFalse(JPushInterface.stopped);
        SensorManager sm = m.sensorManager;
        assertTrue(shadowOf(sm).hasListener(m));
        m.jsBridge.setPrivacyValue("false");
        idle();
        assertEquals("false", Fixtures.pref("JCollectionAuth"));
        assertTrue(JPushInterface.stopped);
        assertFalse(shadowOf(sm).hasListener(m));
    }

    @Test
    public void cacheSizeCountsFilesAndClearAllCacheRemovesThem() throws Exception {
        MainActivity m = main();
        // Clearing first removes any earlier cache content, so the size below counts only this
        // file.
        m.jsBridge.clearAllCache();
        File f = new File(m.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        // 2048 bytes is 2.00 KB by the 1024-based units of AppContext.getTotalCacheSize.
        assertEquals("2.00KB", m.jsBridge.getTotalCacheSize());
        m.jsBridge.clearAllCache();
        assertFalse(f.exists());
        // After clearing, the file is gone and the size reads "0B".
        assertEquals("0B", m.jsBridge.getTotalCacheSize());
    }

    @Test
    public void closeActivityPageFinishesOnlyOtherActivity() {
        MainActivity m = main();
        // MainActivity ignores the close request. OtherActivity finishes.
        m.jsBridge.closeActivityPage();
        assertFalse(m.isFinishing());
        OtherActivity o = other("http://127.0.0.1:9/a.html");
        o.jsBridge.closeActivityPage();
        assertTrue(o.isFinishing());
    }

    @Test
    public void systemIntentsVersionToastAndBadge() {
        MainActivity m = main();
        m.jsBridge.openLinkBySystem("http://127.0.0.1:9/x.pdf");
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:9/x.pdf", view.getDataString());
        // An empty or null package falls back to the app's own package. An explicit package is
        // used as given.
        m.jsBridge.openAppInfoPage("");
        Intent info = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.wlbsdt", info.getDataString());
        m.jsBridge.openAppInfoPage(null);
        assertEquals("package:com.example.wlbsdt", shadowOf(m).getNextStartedActivity().getDataString());
        m.jsBridge.openAppInfoPage("com.other.app");
        assertEquals("package:com.other.app", shadowOf(m).getNextStartedActivity().getDataString());
        assertEquals("1.0", m.jsBridge.getAppVersion());
        m.jsBridge.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // "12" is applied, while "3a" is unparseable and "-1" is negative. Both of those are
        // ignored, so the badge stays at 12.
        m.jsBridge.setBadge("12");
        assertEquals(12, JPushInterface.badge);
        m.jsBridge.setBadge("3a");
        m.jsBridge.setBadge("-1");
        assertEquals(12, JPushInterface.badge);
    }

    @Test
    public void sparktruthPagesGetUserInfoBridge() {
        Fixtures.pref("SparktruthUserInfo", "{\"id\":\"u1\"}");
        // The UserInfoBridge is exposed as "AppBridge" when the page's host matches. It returns
        // the stored user info JSON.
        OtherActivity o = other("http://sparktruth.galaxy-spark.example/app");
        UserInfoBridge b = (UserInfoBridge) shadowOf(o.webView).getJavascriptInterface("AppBridge");
        assertEquals("{\"id\":\"u1\"}", b.getSparktruthUserInfo());
        // The same text placed in the query string instead of the host gives no interface.
        assertNull(shadowOf(other("http://127.0.0.1:9/a.html?r=sparktruth.galaxy-spark").webView).getJavascriptInterface("AppBridge"));
    }
}
