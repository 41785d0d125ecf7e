/*
 * Robolectric tests for file downloads, file naming, failure messages and the app update flow. A
 * local HTTP server serves files from a temporary folder. setUp resets the app's static state,
 * starts the server and points the ServerUrl preference at it. Each test starts a download through
 * the web view's DownloadListener or JsBridge. It then polls the main looper until a toast
 * appears, and checks that the progress dialog was dismissed, the saved bytes and the ACTION_VIEW
 * intent that opened the file.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.widget.ProgressBar;

import com.example.wlbsdt.Fixtures;
import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.scan.CancelDownloadListener;
import app.scan.LoadingDialog;
import app.scan.UpgradeActivity;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Serves as the HTTP server's root. It is a new folder for each test and is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Static app state survives between tests in one JVM, so it is reset here with the network
        // online.
        Fixtures.reset(true);
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = PortalServer.start(tmp.getRoot(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the app at the local server, so the files that put and checkUpdate place there
        // are what the app requests.
        Fixtures.pref("ServerUrl", base);
        // The folder where downloaded and update files are expected to land.
        dir = Fixtures.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port.
        server.stop(0);
    }

    private MainActivity start(boolean consent) {
        // The consent preference is stored before the activity is built. The test at
        // pageDownloadWithoutConsent shows that "false" blocks downloads.
        Fixtures.pref("JCollectionAuth", String.valueOf(consent));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void put(String name, byte[] bytes) throws Exception {
        // The name may include folders, which are created as needed. The file is then served at
        // base + "/" + name.
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round runs the tasks posted to the main looper, such as the runnable that
            // reports completion. The work itself finishes off the main looper, so the loop sleeps
            // 20 ms between checks and fails with "timed out" after 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so earlier toasts do not satisfy the wait.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertProgressGone() {
        // The latest dialog must be the ProgressDialog, and it must have been dismissed, not just
        // hidden.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog);
        assertTrue(shadowOf(d).hasBeenDismissed());
        assertFalse(d.isShowing());
    }

    private Intent assertOpened(File f) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // activity start. The data must be a content URI under the FileProvider authority whose
        // last segment is the file name.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.example.wlbsdt.fileprovider", view.getData().getAuthority());
        assertEquals(f.getName(), view.getData().getLastPathSegment());
        return view;
    }

    @Test
    public void pageDownloadSavesUnderItsNameOpensItAndNumbersRepeats() throws Exception {
        put("docs/a.pdf", "pdf-1".getBytes());
        MainActivity main = start(true);
        // The shadow returns the listener that MainActivity registered on its web view, so calling
        // it acts like a download started by the page.
        DownloadListener listener = shadowOf(main.mainWebView).getDownloadListener();
        listener.onDownloadStart(base + "/docs/a.pdf", "UA", "attachment", "application/pdf", 5);
        // The progress dialog is already showing before any waiting, so it is shown synchronously.
        assertTrue(main.downloadManager.progressDialog.isShowing());
        File a = new File(dir, "a.pdf");
        awaitToast("下载完成: " + a.getPath());
        assertProgressGone();
        assertEquals("pdf-1", new String(Files.readAllBytes(a.toPath())));
        // The type is derived from the saved file name, so ".pdf" gives "application/pdf".
        assertEquals("application/pdf", assertOpened(a).getType());

        // The same URL again keeps the existing a.pdf and saves the new copy as a(1).pdf.
        listener.onDownloadStart(base + "/docs/a.pdf", "UA", "attachment", "application/pdf", 5);
        File a1 = new File(dir, "a(1).pdf");
        awaitToast("下载完成: " + a1.getPath());
        assertTrue(a1.isFile());
        assertOpened(a1);
    }

    @Test
    public void pageDownloadWithoutConsentOnlyShowsPrivacyTip() {
        MainActivity main = start(false);
        shadowOf(main.mainWebView).getDownloadListener()
                .onDownloadStart(base + "/a.pdf", "UA", "attachment", "application/pdf", 5);
        // One idle is enough here, because without consent nothing is started off the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.privacyAgreement_title), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // The progress dialog was never created, not merely hidden.
        assertNull(main.downloadManager.progressDialog);
    }

    @Test
    public void streamFileFromPageDownloadsThroughBroadcast() throws Exception {
        put("f/report.txt", "hello".getBytes());
        MainActivity main = start(true);
        main.jsBridge.downloadStreamFile(base + "/f/report.txt");
        File f = new File(dir, "report.txt");
        awaitToast("下载完成: " + f.getPath());
        assertProgressGone();
        assertEquals("hello", new String(Files.readAllBytes(f.toPath())));
        // The ".txt" name gives "text/plain".
        assertEquals("text/plain", assertOpened(f).getType());
    }

    @Test
    public void failedDownloadsDismissProgressAndToastTheCause() throws Exception {
        MainActivity main = start(true);
        main.jsBridge.downloadStreamFile(base + "/missing.pdf");
        // A missing file makes the server answer 404, and that status code appears in the message.
        awaitToast("下载失败: 服务器响应错误: 404");
        assertProgressGone();
        // The ".invalid" domain is reserved and never resolves, so this is the network-failure
        // case.
        main.jsBridge.downloadStreamFile("http://nohost.invalid/a.pdf");
        awaitToast("下载失败: 网络连接失败，请检查网络");
        assertProgressGone();
        main.jsBridge.downloadStreamFile("not a url");
        awaitToast("下载失败: 无效的下载地址");
        assertProgressGone();
        // None of the three failures opens a viewer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void fileNameFromContentDispositionOrUrl() {
        Downloader d = start(true).downloadManager;
        // The percent-encoded UTF-8 filename* form is decoded, including the encoded space.
        assertEquals("报告 1.pdf", d.parseFileName("attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A%201.pdf", "http://h/x"));
        assertEquals("a.pdf", d.parseFileName("attachment; filename=\"a.pdf\"", "http://h/x"));
        assertEquals("a.pdf", d.parseFileName("attachment; filename=a.pdf", "http://h/x"));
        // Path parts are stripped, so only "x.pdf" is kept from a name that tries to climb
        // folders.
        assertEquals("x.pdf", d.parseFileName("attachment; filename=\"../../x.pdf\"", "http://h/y"));
        // Without a usable filename parameter, the last segment of the URL path is used.
        assertEquals("c.docx", d.parseFileName(null, "http://h/files/c.docx"));
        assertEquals("c.docx", d.parseFileName("inline", "http://h/files/c.docx"));
    }

    private MainActivity checkUpdate(String version, byte[] apk) throws Exception {
        // Writes the served version text and APK bytes, then starts the update check from
        // JsBridge.
        put("version.txt", version.getBytes());
        put("apk/app.apk", apk);
        MainActivity main = start(true);
        main.jsBridge.checkAppUpdate();
        return main;
    }

    private static AlertDialog awaitUpgradeDialog(MainActivity main) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The first alert asks to upgrade, and its message ends with a newline. Clicking the
        // positive button replaces it with a different alert, titled "软件版本更新", which shows
        // download progress.
        assertEquals(main.getString(R.string.commonlibs_upgrade_message) + "\n", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(alert, progress);
        assertEquals("软件版本更新", shadowOf(progress).getTitle().toString());
        return progress;
    }

    @Test
    public void newerVersionDownloadsApkButInstallsOnlyThisApp() throws Exception {
        byte[] apk = new byte[5000];
        // "9.9" is newer than the app version "1.0" reported by getAppVersion, so the update is
        // offered.
        MainActivity main = checkUpdate("9.9", apk);
        Dialog loading = LoadingDialog.dialog;
        assertTrue(loading.isShowing());
        AlertDialog progress = awaitUpgradeDialog(main);
        // The loading dialog from the check closes once the upgrade alert has appeared.
        assertFalse(loading.isShowing());
        await(() -> !progress.isShowing());
        // The APK is saved under the name "com.example.wlbsdt" with no extension. After the
        // download, no activity is started.
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "com.example.wlbsdt").toPath()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedApkDownloadClosesProgressAndSaysSo() throws Exception {
        // No APK is placed on the server, so the download fails after the user confirms.
        put("version.txt", "9.9".getBytes());
        MainActivity main = start(true);
        main.jsBridge.checkAppUpdate();
        AlertDialog progress = awaitUpgradeDialog(main);
        awaitToast("下载失败，请稍后重试");
        assertFalse(progress.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cancelStopsTheApkDownload() throws Exception {
        // 8 << 20 is 8,388,608 bytes, far more than is written before the cancel takes effect.
        put("apk/app.apk", new byte[8 << 20]);
        MainActivity main = start(true);
        UpgradeActivity upgrade = new UpgradeActivity(main);
        upgrade.upgradeUrl = base + "/apk/app.apk";
        upgrade.progressBar = new ProgressBar(main);
        upgrade.dialog = new Dialog(main);
        upgrade.dialog.show();
        // Cancel is pressed before the task runs. The task then runs synchronously on the test
        // thread.
        new CancelDownloadListener(upgrade).onClick(upgrade.dialog, DialogInterface.BUTTON_NEGATIVE);
        upgrade.downloadTask.run();
        assertFalse(upgrade.dialog.isShowing());
        // Exactly 1024 bytes are written, so the task stops after its first 1024-byte write once
        // cancelled.
        assertEquals(1024, new File(dir, "com.example.wlbsdt").length());
    }

    @Test
    public void sameVersionSaysNoNewVersion() throws Exception {
        // "1.0" equals the app version, so compareVersion returns 0 and no upgrade is offered.
        MainActivity main = checkUpdate("1.0", new byte[10]);
        awaitToast(main.getString(R.string.commonlibs_upgrade_nonewver));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No loading dialog was ever created, because Fixtures.reset left it null.
        assertNull(LoadingDialog.dialog);
    }
}
