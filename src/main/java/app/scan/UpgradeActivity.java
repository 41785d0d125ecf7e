/*
 * Checks a server for a newer app version, offers it to the user, downloads the APK and opens the
 * system installer for it. checkVersionTask calls fetchLatestVersion, sets upgradeUrl when the
 * server version is higher, then posts message 3; the handler then shows either the upgrade prompt
 * or, for a manual check, a no-new-version toast. Accepting the prompt starts downloadTask on a
 * thread, which streams the file into the app's external downloads folder, posting message 1 for
 * progress, 2 on completion and 4 on failure. Message 2 runs startUpgrade, which opens the
 * installer only if the saved archive carries this app's package name and signatures.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.wlbsdt.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class UpgradeActivity extends Activity {

    public Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                if(!upgradeUrl.startsWith("http")) { upgradeUrl = "http://" + upgradeUrl; }
                URL url = new URL(upgradeUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.connect();
                int length = conn.getContentLength();  //获取文件大小
                InputStream inputStream = conn.getInputStream();

                String apkName = context.getPackageName();
                File folder = new ContextWrapper(context).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // The file is named after the package, in the same folder and under the same name
                // that startUpgrade looks for.
                File apkFile = new File(folder, apkName);

                FileOutputStream fos = new FileOutputStream(apkFile);//创建写入文件内存流

                byte[] buffer = new byte[1024];
                int len;    //每次读取的文件长度
                int total = 0;

                // The cancelled flag is tested only after a chunk is written, so cancelling ends
                // the loop without sending message 2 and leaves the partial file in place.
                do{
                    len = inputStream.read(buffer);
                    total += len;

                    // For a length of 2048 and two full 1024-byte reads, total becomes 1024 then
                    // 2048, giving progress 50 then 100.
                    progress = (int)((float)total / length * 100);
                    // Progress is posted before the end check, so the bar is updated on every
                    // read, the last one included.
                    handler.sendEmptyMessage(1);

                    // read returns -1 at end of stream; message 2 then dismisses the dialog and
                    // starts the install.
                    if (len <= 0) {
                        handler.sendEmptyMessage(2);   //下载完成
                        break;
                    }

                    fos.write(buffer, 0, len);  //写入文件缓冲

                }while(!cancelled);

                fos.close();    //关闭写入流
                inputStream.close();    //关闭读取流
            }catch(MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(4);    //下载失败
            }catch(IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(4);    //下载失败
            }
        }};

    /**
     * Volatile because the cancel button sets it on the UI thread while the download thread reads
     * it.
     */
    public volatile boolean cancelled = false;

    public Dialog dialog;
    public ProgressBar progressBar;
    /**
     * Download percentage written by the download thread and read when message 1 is handled.
     */
    public int progress;
    public Context context;
    /**
     * Stays unset until checkVersionTask finds a newer version; the handler treats null, empty or
     * the text "null" as no update.
     */
    public String upgradeUrl;
    public String upgradeNotes;
    /**
     * When true, a check with no update shows a toast and the loading dialog is dismissed;
     * otherwise a check without an update shows nothing.
     */
    public boolean manualCheck = false;
    /**
     * Message 1 updates the progress bar, 2 finishes the download, 3 reports the version check
     * result, and 4 reports a failed download.
     */
    public Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1: progressBar.setProgress(progress); break;
                case 2: dialog.dismiss(); startUpgrade(); break;
                case 3:
                    // Only a non-empty upgradeUrl means a newer version was found.
                    if(upgradeUrl != null && !upgradeUrl.equals("") && !upgradeUrl.equals("null")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setIcon(R.mipmap.alert_dialog_icon);
                        dialog.setTitle(context.getString(R.string.commonlibs_upgrade_title));
                        String msg2 = "";
                        try {
                            msg2 = context.getString(R.string.commonlibs_upgrade_message) + "\n";
                            if(!upgradeNotes.equals("")) {
                                String[] tmp = upgradeNotes.split("#");
                                for(int i = 0; i < tmp.length; i++) {
                                    msg2 += (i + 1) + "\u9286\ufffd" + tmp[i] + "\n";
                                }
                            }
                        }catch(Exception ex) {}
                        dialog.setMessage(msg2);
                        dialog.setPositiveButton(context.getString(R.string.commonlibs_confirm_ok), new StartDownloadListener(UpgradeActivity.this));
                        // The negative button has no listener, so it just closes the prompt until
                        // the next check.
                        dialog.setNegativeButton(context.getString(R.string.commonlibs_upgrade_nexttime), null);
                        // Back and outside taps cannot close the prompt, so one of the two buttons
                        // must be chosen.
                        dialog.setCancelable(false);
                        dialog.create();
                        dialog.show();
                    } else {
                        if(manualCheck) {
                            Toast.makeText(context, R.string.commonlibs_upgrade_nonewver, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // Message 4 comes only from the download thread, after StartDownloadListener has
                // created the dialog it dismisses.
                case 4: dialog.dismiss(); Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_LONG).show(); break;
            }
        }};

    public Runnable checkVersionTask = new Runnable() {
        @Override public void run() {
            Context context = UpgradeActivity.this.context;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String gitVersion = fetchLatestVersion();
                // fetchLatestVersion returns "1" on any failure; only a result of 1 from
                // AppContext.compareVersion sets upgradeUrl.
                if (AppContext.compareVersion(gitVersion, packageInfo.versionName) == 1)
                {
                    // The download address is the base URL joined to the path held in the
                    // commonlibs_upgrade_url string resource.
                    upgradeUrl =
                            AppContext.instance.getBaseUrl() + "/" + AppContext.instance.getContext().getResources().getString(R.string.commonlibs_upgrade_url);
                    upgradeNotes = "";
                }
            }catch(Exception ex) {
            }
            try { Thread.sleep(1000); } catch(InterruptedException e) { e.printStackTrace(); }
            // The loading dialog is dismissed and cleared only for a manual check.
            if(manualCheck && LoadingDialog.dialog != null) { LoadingDialog.dialog.dismiss(); LoadingDialog.dialog = null; }
            // Message 3 is sent in every case, whether or not an update was found.
            handler.sendEmptyMessage(3);
        }};

    /**
     * Every dialog, file path and package lookup in the class uses this context.
     */
    public UpgradeActivity(Context ctx) { this.context = ctx; }

    public void startUpgrade() {
        try {
            String apkName = context.getPackageName();
            File folder = new ContextWrapper(context).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File apkFile = new File(folder, apkName);  //下载文件路径
            // A missing file, or one that fails the package and signature match, means the
            // installer is not opened and nothing is shown.
            if(apkFile.exists() && matchesInstalledPackage(apkFile)) {
                //打开文件
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The file is shared through this FileProvider authority so the installer receives
                // a content URI instead of a file path.
                Uri apkUri = FileProvider.getUriForFile(context, "com.example.wlbsdt.fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the archive parses, declares this app's package name, carries at least one
     * signature, and its signature array equals the installed app's element by element.
     */
    private boolean matchesInstalledPackage(File apkFile) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        return archive.signatures != null && archive.signatures.length > 0
                && Arrays.equals(archive.signatures, installed.signatures);
    }

    /**
     * POSTs a form field named WebRequest holding a JSON request for the Android version and
     * returns the Data field when the response has RetCode 0.
     */
    public String fetchLatestVersion() {
        // Returned unchanged for a non-200 status, a nonzero RetCode or any exception.
        String version = "1";
        HttpURLConnection conn = null;
        try {
            String url = AppContext.instance.getBaseUrl() + "/_layouts/15/ZWUWSBS/Api/PublicApi.aspx";
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            // Only the read is limited to 3 seconds; no connect timeout is set.
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(("WebRequest={\"Type\":\"AndroidVersion\"}").getBytes());
            os.flush();
            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder ret = new StringBuilder();
                String line = null;
                // Lines are joined without separators before JSON parsing, which is fine for a
                // JSON body.
                while((line = reader.readLine()) != null) {
                    ret.append(line);
                }
                JSONObject jsonObj = new JSONObject(ret.toString());
                if(jsonObj.getInt("RetCode") == 0) {
                    version = jsonObj.getString("Data");
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            // The connection is closed on every path, and an error while closing is only printed.
            if(conn != null) {
                try{ conn.disconnect(); }
                catch(Exception e) { System.out.println(e.getMessage()); } 
            } //结束后，关闭信息流
        }
        return version;
    }
}
