/*
 * Resets the static fields that tests depend on and sets the simulated network state. reset must
 * run before each test builds an activity. The pref helpers read and write the same "data"
 * preferences file that the app reads, for example for ServerUrl.
 */
package com.example.wlbsdt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import app.core.NetworkUtils;
import app.core.PrefsHelper;
import app.core.WebErrorHandler;
import app.scan.AppContext;
import app.scan.LoadingDialog;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

/** Shared test set-up: the app's static state is kept between tests in one JVM, so it is reset here. */
public final class Fixtures {
    private Fixtures() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets the app's static state and sets the network (online = validated internet). */
    public static void reset(boolean online) {
        // Clearing the stored online value and its check time keeps a previous test's network
        // result from being reused.
        NetworkUtils.cachedOnline = null;
        NetworkUtils.lastCheckTime = 0L;
        WebErrorHandler.retrying = false;
        WebErrorHandler.retryCount = 0;
        WebErrorHandler.retryHandler = null;
        AppContext.currentActivity = null;
        AppContext.currentPage = "";
        LoadingDialog.dialog = null;
        JCollectionAuth.auth = false;
        JPushInterface.stopped = false;
        JPushInterface.badge = 0;
        JPushInterface.alias = null;
        // FileProvider caches its roots, but each test has new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Code that checks storage state, such as getTotalCacheSize, then includes external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Online means the network has both the INTERNET and VALIDATED capabilities. Offline
        // leaves the capability set empty.
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Replaces the capabilities of the current active network, which is what online checks
        // read.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public static void pref(String key, String value) {
        PrefsHelper.putPreference("data", key, value, app());
    }

    public static String pref(String key) {
        // A missing key reads as an empty string, which tests use to assert that a value was
        // removed.
        return PrefsHelper.getPreference("data", key, "", app());
    }
}
