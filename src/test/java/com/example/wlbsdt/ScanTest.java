/*
 * Tests the QR scanner activity and the way pages consume its result. A live decode is fed through
 * the BarcodeView's private callback. Album picks write a real QR bitmap to a PNG and wait for the
 * asynchronous decode. The torch, album and back buttons and the camera and album permission paths
 * are clicked or answered directly. The returned qr_scan_result extra is then passed to
 * MainActivity and OtherActivity under request code 11002, and the viewfinder checks lay the
 * custom view out at a fixed size and step its scan-line animator.
 */
package com.example.wlbsdt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void setUp() {
        Fixtures.reset(true);
    }

    private static ScanQrCodeActivity scanner() {
        return Robolectric.buildActivity(ScanQrCodeActivity.class).setup().get();
    }

    private static BarcodeCallback callback(BarcodeView view) throws Exception {
        // The callback lives in a private field; reflection lets the test deliver a result without
        // a camera.
        Field f = BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        return (BarcodeCallback) f.get(view);
    }

    private static Intent scanned(String text) {
        return new Intent().putExtra("qr_scan_result", text);
    }

    @Test
    public void liveScanResultGoesBackToThePage() throws Exception {
        ScanQrCodeActivity scan = scanner();
        BarcodeView view = scan.barcodeView.getBarcodeView();
        callback(view).barcodeResult(new BarcodeResult(new com.google.zxing.Result("text", null, null, BarcodeFormat.QR_CODE), null));
        // After one result the view drops its callback, so no second decode reaches the activity.
        assertNull(callback(view));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent data = shadowOf(scan).getResultIntent();
        assertEquals("text", data.getStringExtra("qr_scan_result"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The returned intent opens OtherActivity, so the same checks then run there with a
        // different URL.
        Intent next = resultGoesToCallbackOrOpens(main, main.mainWebView, data, "http://127.0.0.1/q");
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, next).setup().get();
        resultGoesToCallbackOrOpens(other, other.webView, data, "https://127.0.0.1/r");
    }

    // the page's callback gets the text once; then a non-URL fails and a URL opens in OtherActivity
    private static Intent resultGoesToCallbackOrOpens(Activity page, WebView web, Intent data, String url) {
        ShadowToast.reset();
        // With a stored callback name, the text goes to the page as a quoted JS argument and the
        // name is cleared. Repeating the same non-URL result with no name left fails with a toast,
        // while a URL result opens OtherActivity.
        Fixtures.pref("KEY_CallBackName", "cb");
        shadowOf(page).callOnActivityResult(11002, Activity.RESULT_OK, data);
        assertEquals("javascript:cb(\"text\")", shadowOf(web).getLastLoadedUrl());
        assertEquals("", Fixtures.pref("KEY_CallBackName"));
        shadowOf(page).callOnActivityResult(11002, Activity.RESULT_OK, data);
        assertEquals("扫描失败！", ShadowToast.getTextOfLatestToast());
        shadowOf(page).callOnActivityResult(11002, Activity.RESULT_OK, scanned(url));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        return next;
    }

    private static Uri png(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoded modules match the
            // matrix exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void pick(ScanQrCodeActivity scan, Uri uri) throws Exception {
        scan.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(uri));
        // Decoding finishes away from the test's own call, so the loop idles the main looper and
        // sleeps until the activity finishes or a toast appears. It gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!scan.isFinishing() && ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumImageDecodes() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("http://127.0.0.1/album", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++)
                qr.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        ScanQrCodeActivity scan = scanner();
        ShadowToast.reset();
        pick(scan, png(qr));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("http://127.0.0.1/album", shadowOf(scan).getResultIntent().getStringExtra("qr_scan_result"));

        scan = scanner();
        ShadowToast.reset();
        // A blank white image must yield the no-QR toast and leave the scanner open.
        qr.eraseColor(0xffffffff);
        pick(scan, png(qr));
        assertEquals("图片中未识别到二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void torchSwitchesIconAndToast() {
        ScanQrCodeActivity scan = scanner();
        // Each click flips flashEnabled and swaps the icon and the toast, so two clicks return to
        // the off state.
        scan.flashButton.performClick();
        assertTrue(scan.flashEnabled);
        assertEquals(R.mipmap.flash_on, shadowOf(scan.flashButton.getDrawable()).getCreatedFromResId());
        assertEquals("手电筒已开启", ShadowToast.getTextOfLatestToast());
        scan.flashButton.performClick();
        assertFalse(scan.flashEnabled);
        assertEquals(R.mipmap.flash_off, shadowOf(scan.flashButton.getDrawable()).getCreatedFromResId());
        assertEquals("手电筒已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsAndPermissions() {
        ScanQrCodeActivity scan = scanner();
        scan.albumButton.performClick();
        assertPick(scan);
        // A denied album permission only toasts, and a grant for the same request code 101 opens
        // the picker again. Neither answer finishes the scanner.
        scan.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请授予相册权限以选择图片", ShadowToast.getTextOfLatestToast());
        scan.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertPick(scan);
        assertFalse(scan.isFinishing());
        scan.findViewById(R.id.btn_back).performClick();
        assertTrue(scan.isFinishing());

        scan = scanner();
        assertFalse(scan.isFinishing());
        // A fresh scanner asks for the camera with request 100 on start; denying it toasts and
        // finishes the activity.
        assertEquals(100, shadowOf(scan).getLastRequestedPermission().requestCode);
        scan.onRequestPermissionsResult(100, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请授予相机权限以使用扫码功能", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    private static void assertPick(ScanQrCodeActivity scan) {
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(101, pick.requestCode);
    }

    private static CustomViewfinderView finder(int w, int h) {
        CustomViewfinderView v = scanner().findViewById(R.id.custom_view_finder);
        // Laying the view out at a fixed size computes the framing rect and starts the scan
        // animation.
        v.layout(0, 0, w, h);
        return v;
    }

    private static void assertScanLine(CustomViewfinderView v) {
        Rect r = v.framingRect;
        v.scanAnimator.setCurrentFraction(0f);
        // The line moves linearly from 80 dp below the frame top to 120 dp above its bottom. In
        // square mode at a density of 1 it sits at 230 at fraction 0, at (230 + 330) / 2 = 280 at
        // 0.5, and at 330 at 1.
        assertEquals(r.top + v.dpToPx(80), v.scanLinePosition, 0.5f);
        v.scanAnimator.setCurrentFraction(0.5f);
        assertEquals((r.top + v.dpToPx(80) + r.bottom - v.dpToPx(120)) / 2f, v.scanLinePosition, 0.5f);
        v.scanAnimator.setCurrentFraction(1f);
        assertEquals(r.bottom - v.dpToPx(120), v.scanLinePosition, 0.5f);
    }

    @Test
    public void viewfinderFrameAndScanLine() {
        CustomViewfinderView v = finder(400, 600);
        // By default the frame fills the whole view, and the barcode view decodes from a region of
        // the same size.
        assertEquals(new Rect(0, 0, 400, 600), v.framingRect);
        assertEquals(new Size(400, 600), ((ScanQrCodeActivity) v.getContext()).barcodeView.getBarcodeView().getFramingRectSize());
        assertTrue(v.scanAnimator.isStarted());
        assertScanLine(v);

        Fixtures.pref("ScanQrCodeMode", "square");
        v = finder(400, 600);
        // Square mode gives a centred 300-pixel square, three quarters of the 400-pixel width:
        // (400 − 300) / 2 = 50 and (600 − 300) / 2 = 150.
        assertEquals(new Rect(50, 150, 350, 450), v.framingRect);
        assertEquals(new Size(300, 300), ((ScanQrCodeActivity) v.getContext()).barcodeView.getBarcodeView().getFramingRectSize());
        assertScanLine(v);
    }
}
