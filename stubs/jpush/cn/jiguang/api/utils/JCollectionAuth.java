// Stand-in for the JPush (JCore) SDK class of the same name, which no package registry serves.
// It only keeps the settings the app makes, in public fields that tests can read.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    // Consent to collect data; JPushInterface reports alias results as failed without it.
    public static boolean auth;
    public static boolean autoWakeup = true;

    public static void setAuth(Context context, boolean auth) {
        JCollectionAuth.auth = auth;
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }
}
