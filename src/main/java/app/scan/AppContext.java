/*
 * Static helpers and one shared instance cover the application context, the stored server base
 * URL, query-string parsing, version comparison, cache sizing and deletion, distance checks and
 * one-shot location. A location request runs startLocation, then getLocationState, then
 * requestSingleUpdate, then sendLocation. sendLocation builds JSON through JsBridge and broadcasts
 * it from the activity held in currentActivity, choosing the action from currentPage. sendLocation
 * only reads those two static fields, and it does nothing while currentActivity is null.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.core.PrefsHelper;

/**
 * 全局帮助类（app-wide helper）：应用上下文、当前页面、定位、缓存、URL 等小工具。
 */
public class AppContext {

    /**
     * Created eagerly when the class loads. Static members that need a context, such as
     * isGpsEnabled, reach it through this instance.
     */
    public static AppContext instance = new AppContext();

    /**
     * sendLocation uses this activity to send its broadcast. While it is null, location results
     * are dropped without any error.
     */
    public static Activity currentActivity;

    // "main" / "other"；为空表示 APP 不在前台
    public static String currentPage = "";

    /**
     * The context comes from a static field on MainApplication. getTotalCacheSize is the only
     * member here that takes its context as a parameter instead.
     */
    public Context getContext() {
        return com.example.wlbsdt.MainApplication.appContext;
    }

    public void showTip(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    public String getBaseUrl() {
        // Returns an empty string when no ServerUrl has been stored in the "data" preferences.
        return PrefsHelper.getPreference("data", "ServerUrl", "", getContext());
    }

    /**
     * UserAgent 后追加 APP 标识和版本号
     */
    public static void configureWebSettings(WebSettings settings, JsBridge bridge) {
        // Appends to whatever string the settings already hold, so calling this twice on the same
        // settings adds the tag twice.
        settings.setUserAgentString(settings.getUserAgentString() + " wlbsdt/" + bridge.getAppVersion());
    }

    /**
     * 取链接中的参数值（已解码），没有则返回 null；支持 qrcode:scan?callback=cb 这类链接
     */
    public static String getQueryParam(String url, String name) {
        // Only the first '?' starts the query, and it ends at the first '#' after it. For example,
        // "qrcode:scan?callback=cb#x" gives the query "callback=cb", and name "callback" returns
        // "cb". A null url throws NullPointerException.
        int start = url.indexOf('?');
        if (start < 0) return null;
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // Keys are decoded before they are compared, so "a%20b" matches the name "a b". When a
            // key repeats, the first pair wins.
            if (name.equals(decode(key))) {
                // A key without '=' returns an empty string rather than null, so a bare flag can
                // be told apart from an absent one.
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw text is returned instead.
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static boolean isValidUrl(String url) {
        return url != null && URLUtil.isNetworkUrl(url) && !TextUtils.isEmpty(Uri.parse(url).getHost());
    }

    /**
     * 比较版本号：a 比 b 新返回 1，旧返回 -1，相同返回 0（逐段比较数字，缺少的段视为 0）
     */
    public static int compareVersion(String a, String b) {
        // The split uses a literal dot, because split takes a regex. Example: "1.10" against "1.9"
        // compares 1 with 1, then 10 with 9, and returns 1.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing segment counts as 0, so "1" equals "1.0". A non-numeric segment also
            // parses to 0, so "1.a" equals "1.0".
            double x = i < pa.length ? parseDouble(pa[i], 0) : 0;
            double y = i < pb.length ? parseDouble(pb[i], 0) : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }

    /**
     * 删除目录及其中所有文件
     */
    public static void deleteDir(File dir) {
        // Works on a plain file too, because listFiles returns null for it and the file is simply
        // deleted.
        if (dir == null) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed first because File.delete fails on a directory that is not
                // empty. Failed deletes are ignored.
                deleteDir(child);
            }
        }
        dir.delete();
    }

    public static String getTotalCacheSize(Context context) {
        // 1024-based units with two decimals. For example, 2048 bytes gives "2.00KB" and 1023
        // bytes gives "1023B". Locale.US keeps '.' as the decimal separator.
        long size = getDirSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir may return null, and getDirSize counts null as 0.
            size += getDirSize(context.getExternalCacheDir());
        }
        if (size < 1024) return size + "B";
        if (size < 1024L * 1024) return String.format(Locale.US, "%.2fKB", size / 1024d);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.2fMB", size / (1024d * 1024));
        return String.format(Locale.US, "%.2fGB", size / (1024d * 1024 * 1024));
    }

    private static long getDirSize(File file) {
        // A null or missing path adds 0. A plain file adds its length.
        if (file == null || !file.exists()) return 0;
        if (!file.isDirectory()) return file.length();
        long size = 0;
        // listFiles returns null on an I/O error, and such a directory then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    public static double parseDouble(String text, double defValue) {
        try {
            // Double.parseDouble also accepts forms such as "1e3". Null and unparseable text both
            // fall back to defValue.
            return Double.parseDouble(text);
        } catch (NullPointerException | NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * 两点间球面距离（米）是否在 r 以内
     */
    public static boolean isInRange(double lon1, double lat1, double lon2, double lat2, double r) {
        // Longitude comes before latitude in both points. The haversine formula is used with a
        // mean Earth radius of 6371000 m. As an example, two points 0.001° of latitude apart are
        // about 111 m apart.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The min clamps rounding error that would push sqrt(h) above 1, which would make asin
        // return NaN.
        double distance = 2 * 6371000d * Math.asin(Math.min(1d, Math.sqrt(h)));
        return distance <= r;
    }

    public static boolean isGpsEnabled() {
        // The method is static, so the context comes through the shared instance.
        LocationManager lm = (LocationManager) instance.getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 1：可定位；-1：无定位权限；-2：GPS 未开启
     */
    public int getLocationState() {
        // Permission is checked before GPS, so a device missing both returns -1. Only fine
        // location counts, so coarse permission alone also gives -1.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        if (!isGpsEnabled()) return -2;
        return 1;
    }

    /**
     * Falls back from the last GPS fix to the last network fix. It returns null when neither
     * provider has one, or when SecurityException signals missing permission.
     */
    public Location getLastLocation() {
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 定位一次，结果以广播发给当前页面
     */
    public void startLocation() {
        // Even when location is unavailable, a result is broadcast at once so the page still gets
        // an answer.
        if (getLocationState() != 1) {
            sendLocation();
            return;
        }
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sendLocation();
            }
        };
        try {
            // Delivers one update on the main looper. The broadcast is only sent once that fix
            // arrives.
            lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
        } catch (RuntimeException e) {
            // 无权限或无 GPS：直接返回当前结果
            e.printStackTrace();
            sendLocation();
        }
    }

    // 用 JsBridge 生成定位结果 json，广播给当前页面
    private void sendLocation() {
        // The static field is read once so that the null check and the send see the same activity.
        Activity activity = currentActivity;
        if (activity == null) return;
        Context ctx = getContext();
        JsBridge bridge = new JsBridge(activity);
        String json;
        // A stored check request takes priority over a plain location. It is cleared right after
        // use, so the next call falls back to getMyLocation. An empty value means nothing is
        // pending.
        String checkJson = PrefsHelper.getPreference("data", "KEY_CheckLocationJson", "", ctx);
        if (!TextUtils.isEmpty(checkJson)) {
            json = bridge.checkLocation(checkJson);
            PrefsHelper.putPreference("data", "KEY_CheckLocationJson", "", ctx);
        } else {
            json = bridge.getMyLocation();
        }
        // Only "main" selects the main action. Any other value, including the empty string,
        // selects the other action.
        Intent intent = new Intent("main".equals(currentPage) ? "android.wlbsdt.mainLocation" : "android.wlbsdt.otherLocation");
        intent.putExtra("json", json);
        activity.sendBroadcast(intent);
    }
}
