/*
 * Drives the location calls that a page reaches through an activity's JsBridge, with the shadow
 * LocationManager supplying GPS state and fixes and the shadow application granting or denying
 * fine location. The synchronous calls return a JSON string that is read directly. The
 * asynchronous ones answer by loading a javascript: URL into the activity's WebView once the main
 * looper runs, so each async test simulates a fix, idles, then parses that URL. Preferences set
 * through Fixtures carry the server address, the consent flag and the pending callback state, and
 * each test starts from Fixtures.reset.
 */
package com.example.wlbsdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import app.scan.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    static final String GPS = LocationManager.GPS_PROVIDER;
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * One place with string coordinates and an r of 200. The first fix used below is 0.0005° off
     * on both axes, about 74 m away on the ground at this latitude. The second is 0.0025° east,
     * about 241 m away, so the two fall on either side of 200.
     */
    static final String PLACES = "[{\"address\":\"东门\",\"longitude\":\"121.5\",\"latitude\":\"29.8\",\"r\":\"200\"}]";
    ShadowLocationManager lm;
    ShadowApplication app;

    @Before
    public void setUp() {
        Fixtures.reset(true);
        Fixtures.pref("ServerUrl", "http://127.0.0.1:9");
        // A value of "true" counts as consent here; the no-consent test sets "false" and gets only
        // the privacy tip.
        Fixtures.pref("JCollectionAuth", "true");
        app = shadowOf(RuntimeEnvironment.getApplication());
        lm = shadowOf((LocationManager) Fixtures.app().getSystemService(Context.LOCATION_SERVICE));
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Location at(double lon, double lat) {
        Location l = new Location(GPS);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    private static JSONObject callback(WebView w, String cb) throws Exception {
        // Expects a URL of the form javascript:cb("...") whose argument is a JSON object written
        // as a JS string literal. The tokenizer first reads that literal back to a plain String,
        // which is then parsed again as an object; for javascript:cb("{\"code\":1}") the result is
        // an object with code 1.
        String p = "javascript:" + cb + "(", url = shadowOf(w).getLastLoadedUrl();
        assertTrue(url, url.startsWith(p) && url.endsWith(")"));
        return json((String) new JSONTokener(url.substring(p.length(), url.length() - 1)).nextValue());
    }

    private static void idle() {
        // Async answers are checked only after this call, since they arrive through work posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncLocationByPermissionGpsAndRange() throws Exception {
        JsBridge b = main().jsBridge;
        // The codes are checked in order: without fine location both calls give -1 even though GPS
        // is untouched, then -2 with permission but GPS off, then 1 once a last known fix exists.
        app.denyPermissions(FINE);
        assertEquals(-1, json(b.getMyLocation()).getInt("code"));
        assertEquals(-1, json(b.checkLocation(PLACES)).getInt("code"));
        app.grantPermissions(FINE);
        lm.setProviderEnabled(GPS, false);
        assertEquals(-2, json(b.getMyLocation()).getInt("code"));
        assertEquals(-2, json(b.checkLocation(PLACES)).getInt("code"));
        lm.setProviderEnabled(GPS, true);
        lm.setLastKnownLocation(GPS, at(121.5005, 29.8005));
        JSONObject my = json(b.getMyLocation());
        assertEquals(1, my.getInt("code"));
        assertEquals(121.5005, my.getDouble("longitude"), 1e-9);
        assertEquals(29.8005, my.getDouble("latitude"), 1e-9);
        JSONObject in = json(b.checkLocation(PLACES));
        assertEquals(1, in.getInt("code"));
        assertEquals("在范围内", in.getString("msg"));
        assertEquals("东门", in.getString("address"));
        // Moves the fix 0.0025° east of the place, so the same place list now yields code 0.
        lm.setLastKnownLocation(GPS, at(121.5025, 29.8));
        JSONObject out = json(b.checkLocation(PLACES));
        assertEquals(0, out.getInt("code"));
        assertEquals("不在范围内", out.getString("msg"));
    }

    @Test
    public void withoutConsentLocationReturnsEmptyAndShowsTip() {
        Fixtures.pref("JCollectionAuth", "false");
        MainActivity m = main();
        // Without consent both calls return an empty string instead of JSON, and the privacy title
        // is toasted.
        assertEquals("", m.jsBridge.getMyLocation());
        assertEquals("", m.jsBridge.checkLocation(PLACES));
        assertEquals(m.getString(R.string.privacyAgreement_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asyncLocationAnswersThePageCallback() throws Exception {
        app.grantPermissions(FINE);
        lm.setProviderEnabled(GPS, true);
        MainActivity m = main();
        m.jsBridge.getMyLocationAsyn("cb");
        // The async call has registered for updates; the simulated fix is delivered and the page
        // answer is posted, so idle() must run before the callback URL is read.
        lm.simulateLocation(at(121.5, 29.8));
        idle();
        JSONObject my = callback(m.mainWebView, "cb");
        assertEquals(1, my.getInt("code"));
        assertEquals(121.5, my.getDouble("longitude"), 1e-9);
        // A finished request clears the stored callback name, and a finished range check also
        // clears the stored place list.
        assertEquals("", Fixtures.pref("KEY_CallBackName"));

        Intent i = new Intent(m, OtherActivity.class).putExtra("url", "http://127.0.0.1:9/a.html").putExtra("title", "");
        OtherActivity o = Robolectric.buildActivity(OtherActivity.class, i).setup().get();
        o.jsBridge.checkLocationAsyn(PLACES, "cb2");
        lm.simulateLocation(at(121.5001, 29.8001));
        idle();
        JSONObject in = callback(o.webView, "cb2");
        assertEquals("东门", in.getString("address"));
        assertEquals("", Fixtures.pref("KEY_CallBackName"));
        assertEquals("", Fixtures.pref("KEY_CheckLocationJson"));
    }

    @Test
    public void asyncLocationAsksForGpsAndPermission() throws Exception {
        lm.setProviderEnabled(GPS, false);
        MainActivity m = main();
        ShadowActivity s = shadowOf(m);
        m.jsBridge.getMyLocationAsyn("cb");
        assertEquals("请开启GPS定位服务。", ShadowToast.getTextOfLatestToast());
        // With GPS off each async call toasts and opens the location source settings for a result,
        // with request code 3 for getMyLocationAsyn and 2 for checkLocationAsyn.
        assertSettings(s, 3);
        m.jsBridge.checkLocationAsyn(PLACES, "cb");
        assertSettings(s, 2);
        // Clears the place list that checkLocationAsyn left pending, so the later calls start
        // without it.
        Fixtures.pref("KEY_CheckLocationJson", "");

        lm.setProviderEnabled(GPS, true);
        app.denyPermissions(FINE);
        m.jsBridge.verifyGPSPermissions();
        // Each entry point asks for fine location with its own request code, asserted here as 113,
        // 1132 and 1133.
        assertPermission(s, 113);
        m.jsBridge.checkLocationAsyn(PLACES, "cb");
        assertPermission(s, 1132);
        Fixtures.pref("KEY_CheckLocationJson", "");
        m.jsBridge.getMyLocationAsyn("cb");
        assertPermission(s, 1133);
        // A denied result for 1133 must still answer the page, with code -1, in both activities.
        m.onRequestPermissionsResult(1133, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(-1, callback(m.mainWebView, "cb").getInt("code"));
        Intent i = new Intent(m, OtherActivity.class).putExtra("url", "http://127.0.0.1:9/a.html").putExtra("title", "");
        OtherActivity o = Robolectric.buildActivity(OtherActivity.class, i).setup().get();
        o.jsBridge.getMyLocationAsyn("cb");
        o.onRequestPermissionsResult(1133, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(-1, callback(o.webView, "cb").getInt("code"));
    }

    private static void assertSettings(ShadowActivity s, int code) {
        // Reads and consumes the next activity started for a result.
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, r.intent.getAction());
        assertEquals(code, r.requestCode);
    }

    private static void assertPermission(ShadowActivity s, int code) {
        ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
        assertEquals(FINE, r.requestedPermissions[0]);
        assertEquals(code, r.requestCode);
    }
}
