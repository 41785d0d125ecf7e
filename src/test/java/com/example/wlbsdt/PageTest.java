/*
 * Exercises the WebView clients of MainActivity and OtherActivity against a local PortalServer
 * whose address becomes the ServerUrl preference. Tests feed URLs and errors straight into the
 * shadow WebView's WebViewClient and WebChromeClient. They then read the last loaded URL, the next
 * started activity, requested permissions, dialogs and toasts. Consent in JCollectionAuth gates
 * calls, the camera, file picking and the shake listener, and Fixtures.reset(false) takes the
 * network away mid-test to reach the offline pages. Timed behaviour such as error retries and page
 * timeouts is driven by idling the main looper for whole seconds.
 */
package com.example.wlbsdt;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import app.core.WebErrorHandler;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Offline page that the main screen loads when it cannot reach the server.
     */
    static final String NO_NET = "file:////android_asset/web/noNetwork.html";
    HttpServer portal;
    String server;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset(true);
        // Port 0 lets the system pick a free port, which is then read back from the server
        // address.
        portal = PortalServer.start(Files.createTempDirectory("portal").toFile(), 0);
        server = "http://127.0.0.1:" + portal.getAddress().getPort();
        Fixtures.pref("ServerUrl", server);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges.
        portal.stop(0);
    }

    MainActivity main(boolean consent) {
        // With consent false, JCollectionAuth keeps the value reset gave it, which the no-consent
        // test treats as no consent.
        if (consent) Fixtures.pref("JCollectionAuth", "true");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    OtherActivity other(String url) {
        return otherController(url).get();
    }

    ActivityController<OtherActivity> otherController(String url) {
        // OtherActivity reads its page from the url extra; every test passes an empty title extra.
        Intent i = new Intent(Fixtures.app(), OtherActivity.class).putExtra("url", url).putExtra("title", "");
        return Robolectric.buildActivity(OtherActivity.class, i).setup();
    }

    static WebViewClient client(WebView w) {
        return shadowOf(w).getWebViewClient();
    }

    static String last(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    static void permit(boolean grant, String... p) {
        if (grant) shadowOf((Application) Fixtures.app()).grantPermissions(p);
        else shadowOf((Application) Fixtures.app()).denyPermissions(p);
    }

    static WebResourceRequest req(String url, boolean mainFrame) {
        // A dynamic proxy stands in for the request. Only getUrl and isForMainFrame answer, and
        // every other method returns null, so the clients under test are expected to read just
        // these two.
        return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    static WebResourceResponse resp(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Error " + code, null, null);
    }

    String errorPage(String page, String failed) {
        // The page argument carries its own ? or & so it can extend a configured URL with or
        // without a query. For example, errorPage("/404.html?t=1&", u) gives
        // server/404.html?t=1&pageType=appOtherActivity&Source= followed by u percent-encoded.
        return server + page + "pageType=appOtherActivity&Source=" + URLEncoder.encode(failed);
    }

    static void idle(int seconds) {
        // Advances the main looper clock and runs any delayed task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // tel: and qrcode: with consent; a denied permission is asked for with `callCode`, and its grant dials
    static void dialAndScan(Activity a, WebView w, int callCode) {
        ShadowActivity s = shadowOf(a);
        // Both permissions start denied, so the first tel: and qrcode: go through a permission
        // request, while the second, after granting, act directly.
        permit(false, CALL_PHONE, CAMERA);
        assertTrue(client(w).shouldOverrideUrlLoading(w, "tel:10086"));
        ShadowActivity.PermissionsRequest p = s.getLastRequestedPermission();
        assertEquals(callCode, p.requestCode);
        assertArrayEquals(new String[]{CALL_PHONE}, p.requestedPermissions);
        // The grant delivered to the result callback alone must complete the pending dial.
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_DIAL, s.getNextStartedActivity().getAction());
        permit(true, CALL_PHONE);
        client(w).shouldOverrideUrlLoading(w, "tel:10086");
        Intent dial = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(client(w).shouldOverrideUrlLoading(w, "qrcode:scan?callback=cb"));
        // The callback value from the qrcode: URL's query is stored before the camera is even
        // asked for.
        assertEquals("cb", Fixtures.pref("KEY_CallBackName"));
        assertEquals(110, s.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA}, s.getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(110, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertScanStarted(s);
        permit(true, CAMERA);
        client(w).shouldOverrideUrlLoading(w, "qrcode:scan?callback=cb");
        assertScanStarted(s);
        // Drops leftover intents so that the callers' assertNull on the next started activity sees
        // only their own links.
        s.clearNextStartedActivities();
    }

    static void assertScanStarted(ShadowActivity s) {
        IntentForResult scan = s.getNextStartedActivityForResult();
        assertEquals(ScanQrCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        // 11002 is the request code under which the pages later take the scan result back.
        assertEquals(11002, scan.requestCode);
    }

    @Test
    public void mainPageLinks() {
        MainActivity m = main(true);
        WebView w = m.mainWebView;
        dialAndScan(m, w, 115);

        // Host matching ignores case: the preference says Cdn.Example, and the cdn.example link
        // still loads in place.
        Fixtures.pref("ignoreLinkPopupHost", "Cdn.Example");
        // A foreign host, and a mailto: link, open OtherActivity with the URL as its url extra.
        // The server's own pages and the listed host load in the same WebView.
        assertTrue(client(w).shouldOverrideUrlLoading(w, "http://other.example/x"));
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://other.example/x", open.getStringExtra("url"));
        assertTrue(client(w).shouldOverrideUrlLoading(w, "mailto:a@b.example"));
        assertEquals("mailto:a@b.example", shadowOf(m).getNextStartedActivity().getStringExtra("url"));
        for (String u : new String[]{server + "/a.html", "http://cdn.example/b.html"}) {
            assertTrue(client(w).shouldOverrideUrlLoading(w, u));
            assertEquals(u, last(w));
        }
        assertNull(shadowOf(m).getNextStartedActivity());

        // Offline, even the server's own link is swapped for the no-network page and a toast.
        Fixtures.reset(false);
        assertTrue(client(w).shouldOverrideUrlLoading(w, server + "/c.html"));
        assertEquals(NO_NET, last(w));
        assertEquals("无法连接到服务器，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherPageLinks() {
        Fixtures.pref("JCollectionAuth", "true");
        // Entries are separated by ';' and, as the mixed case shows, matched without regard to
        // case. Only URLs under a listed prefix are percent-decoded before loading.
        Fixtures.pref("nodecodeurls", "X.example/Dec;y.example/");
        Fixtures.pref("NetworkNotUrl", server + "/nonet.html");
        OtherActivity o = other(server + "/p.html");
        WebView w = o.webView;
        dialAndScan(o, w, 116);

        // Other links load exactly as given, still encoded, and none of them opens a new activity.
        for (String u : new String[]{"http://other.example/a%20b", server + "/c%20d"}) {
            assertTrue(client(w).shouldOverrideUrlLoading(w, u));
            assertEquals(u, last(w));
        }
        client(w).shouldOverrideUrlLoading(w, "http://x.example/dec?q=a%20b");
        assertEquals("http://x.example/dec?q=a b", last(w));
        assertNull(shadowOf(o).getNextStartedActivity());

        Fixtures.reset(false);
        client(w).shouldOverrideUrlLoading(w, "http://other.example/c");
        // Offline, OtherActivity loads the configured NetworkNotUrl with the failed URL appended
        // as Source.
        assertEquals(errorPage("/nonet.html?", "http://other.example/c"), last(w));
    }

    @Test
    public void withoutConsentPagesOnlyShowTheTip() {
        permit(true, CALL_PHONE, CAMERA, WRITE_EXTERNAL_STORAGE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) Fixtures.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(acc);
        MainActivity m = main(false);
        // Without consent, MainActivity does not register for sensor events at all.
        assertFalse(shadowOf(sm).hasListener(m));
        gated(m, m.mainWebView);
        OtherActivity o = other(server + "/p.html");
        gated(o, o.webView);
    }

    void gated(Activity a, WebView w) {
        // Each gated action must only toast the privacy title. tel: and qrcode: are consumed, and
        // the file chooser returns false without a dialog or a call to its callback. No activity,
        // permission request or stored callback name results.
        String tip = a.getString(R.string.privacyAgreement_title);
        for (String u : new String[]{"tel:10086", "qrcode:scan?callback=cb"}) {
            ShadowToast.reset();
            assertTrue(client(w).shouldOverrideUrlLoading(w, u));
            assertEquals(tip, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        // The callback fails the test if it is invoked, so a false return alone is the expected
        // answer.
        assertFalse(shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> fail(), null));
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("", Fixtures.pref("KEY_CallBackName"));
    }

    @Test
    public void shakeOpensTheYyyPage() {
        Fixtures.pref("yyyurl", server + "/yyy.html");
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) Fixtures.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(acc);
        MainActivity m = main(true);
        assertTrue(shadowOf(sm).hasListener(m, acc));
        // The first reading, with a magnitude of about 21.6 and y at -19, does not open the page.
        // The second, with y at -25, does, so the trigger lies between them.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{5, -19, 9}).build());
        assertNull(shadowOf(m).getNextStartedActivity());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, -25, 0}).build());
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server + "/yyy.html", open.getStringExtra("url"));
    }

    @Test
    public void mainPageErrorShowsErrorPageAndRetries() {
        MainActivity m = main(false);
        WebView w = m.mainWebView;
        WebViewClient c = client(w);
        View welcome = m.findViewById(R.id.welcomeImageView);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // The welcome image stays visible until the first page finishes, then becomes invisible.
        c.onPageFinished(w, server);
        assertEquals(View.INVISIBLE, welcome.getVisibility());

        WebResourceError err = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_FAILED";
            }
        };
        // Failures of sub-resources such as scripts leave the page loaded; only main-frame
        // failures switch to the offline page.
        c.onReceivedError(w, req(server + "/x.js", false), err);
        c.onReceivedHttpError(w, req(server + "/y.js", false), resp(500));
        assertEquals(server, last(w));

        c.onReceivedHttpError(w, req(server + "/b.html", true), resp(500));
        assertEquals(NO_NET, last(w));
        // After 3 seconds the handler toasts and reloads the failed URL.
        idle(3);
        assertEquals("尝试重新加载，请稍等~", ShadowToast.getTextOfLatestToast());
        assertEquals(server + "/b.html", last(w));

        // A network error toasts at once. Idling 2 seconds and then 1 more shows that the reload
        // lands at the 3-second mark, not before.
        c.onReceivedError(w, req(server + "/a.html", true), err);
        assertEquals("无法连接到服务器，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals(NO_NET, last(w));
        idle(2);
        assertEquals(NO_NET, last(w));
        idle(1);
        assertEquals(server + "/a.html", last(w));
    }

    @Test
    public void otherPageHttpErrorsLoadConfiguredPages() {
        Fixtures.pref("WebPageErrorUrl", server + "/err.html");
        Fixtures.pref("Page404Url", server + "/404.html?t=1");
        String u = server + "/p.html";
        OtherActivity o = other(u);
        WebView w = o.webView;
        // A sub-resource 404 is ignored. A main-frame 404 loads Page404Url, and any other
        // main-frame status, here 500, loads WebPageErrorUrl, each with the failed page appended
        // as Source.
        client(w).onReceivedHttpError(w, req(server + "/img.png", false), resp(404));
        assertEquals(u, last(w));
        client(w).onReceivedHttpError(w, req(u, true), resp(404));
        assertEquals(errorPage("/404.html?t=1&", u), last(w));
        client(w).onReceivedHttpError(w, req(u, true), resp(500));
        assertEquals(errorPage("/err.html?", u), last(w));
    }

    @Test
    public void otherPageTimesOutAfterReminderTime() {
        // With "3|5" the page is still shown after 4 seconds and replaced at 5, so the timeout
        // follows the number after the bar.
        Fixtures.pref("PageFriendlyReminderTime", "3|5");
        Fixtures.pref("NetworkNotUrl", server + "/nonet.html");
        String u = server + "/slow.html";
        OtherActivity o = other(u);
        idle(4);
        assertEquals(u, last(o.webView));
        idle(1);
        assertEquals(errorPage("/nonet.html?", u), last(o.webView));
        assertEquals("网络连接超时，请检查网络后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherPageClosedWhileLoadingDoesNotCrash() {
        ActivityController<OtherActivity> c = otherController(server + "/slow.html");
        // Closes through the back button while the slow page is still loading. The 9-second idle
        // then runs any pending timeout or retry tasks against the destroyed activity, and the
        // test passes if none of them throws.
        c.get().backButton.performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        idle(9);
    }

    @Test
    public void mainFileChooserCancelAndPick() {
        MainActivity m = main(true);
        WebChromeClient cc = shadowOf(m.mainWebView).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Returns true and shows a chooser dialog; its cancel button hands null to the callback
        // and dismisses the dialog.
        assertTrue(cc.onShowFileChooser(m.mainWebView, got::add, null));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_cancel).performClick();
        assertNull(got.get(0));
        assertFalse(d.isShowing());

        permit(false, WRITE_EXTERNAL_STORAGE);
        cc.onShowFileChooser(m.mainWebView, got::add, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_pic).performClick();
        IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals(1, r.requestCode);
        Uri pic = Uri.parse("content://media/external/images/media/7");
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(pic));
        assertArrayEquals(new Uri[]{pic}, got.get(1));
    }

    @Test
    public void otherFileChooserBackAndPhoto() {
        Fixtures.pref("JCollectionAuth", "true");
        OtherActivity o = other(server + "/p.html");
        WebChromeClient cc = shadowOf(o.webView).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        assertTrue(cc.onShowFileChooser(o.webView, got::add, null));
        // Dialog.cancel delivers its cancel message through the main looper, so the null reaches
        // the callback only after idling.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got.get(0));

        permit(true, CAMERA);
        cc.onShowFileChooser(o.webView, got::add, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        IntentForResult r = shadowOf(o).getNextStartedActivityForResult();
        // With the camera granted, the photo button asks for a capture into a FileProvider content
        // URI. On RESULT_OK with no data, the callback gets a file: URI with the same file name.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(1, r.requestCode);
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals("com.example.wlbsdt.fileprovider", out.getAuthority());
        shadowOf(o).receiveResult(r.intent, Activity.RESULT_OK, null);
        Uri photo = got.get(1)[0];
        assertEquals("file", photo.getScheme());
        assertEquals(out.getLastPathSegment(), photo.getLastPathSegment());

        // Denied storage also leads to the GET_CONTENT picker in OtherActivity.
        permit(false, WRITE_EXTERNAL_STORAGE);
        cc.onShowFileChooser(o.webView, got::add, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_pic).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(o).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Fake WebView permission request: grant records the resources it is given, and deny records
     * the word denied, so the list shows which answer was chosen.
     */
    static PermissionRequest capture(String origin, List<String> granted, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            public String[] getResources() {
                return resources;
            }

            public void grant(String[] r) {
                granted.addAll(Arrays.asList(r));
            }

            public void deny() {
                granted.add("denied");
            }
        };
    }

    @Test
    public void otherPageGrantsCaptureOnlyToItsOwnHost() {
        Fixtures.pref("JCollectionAuth", "true");
        permit(true, CAMERA);
        OtherActivity o = other(server + "/p.html");
        WebChromeClient cc = shadowOf(o.webView).getWebChromeClient();
        List<String> granted = new ArrayList<>();
        // A request from a host other than the page's own is denied. From the page's own host only
        // video capture is granted, and the protected media id is dropped.
        cc.onPermissionRequest(capture("http://other.example/", granted, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(List.of("denied"), granted);
        granted.clear();
        cc.onPermissionRequest(capture(server + "/", granted, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
    }

    @Test
    public void retryAfterThePageIsGoneEndsTheCycle() {
        // The context is created inside another method so that no strong reference survives here.
        // The loop calls System.gc up to 100 times until the weak reference clears.
        WeakReference<Context> page = showRetryingError();
        for (int i = 0; i < 100 && page.get() != null; i++) System.gc();
        assertNull(page.get());
        idle(3);
        // When the retry fires after the page's context is gone, the handler must reset its shared
        // retrying flag instead of scheduling another round.
        assertFalse(WebErrorHandler.retrying);
    }

    WeakReference<Context> showRetryingError() {
        Context c = new ContextWrapper(Fixtures.app());
        // Shows a retrying error on a bare WebView bound to a throwaway context.
        WebErrorHandler.showError(c, new WebView(c), -2, "net::ERR_FAILED", server + "/a.html", true, true, null);
        // Clears the recorded toasts so that the toast list holds nothing that could keep c
        // reachable.
        ShadowToast.reset();
        return new WeakReference<>(c);
    }
}
