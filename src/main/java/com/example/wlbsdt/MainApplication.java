/*
 * Keeps the application context in a static field and, at process start, passes the saved consent
 * preference to the push SDK's collection authorization, granting it only when the value is
 * exactly "true".
 */
package com.example.wlbsdt;

import app.core.PrefsHelper;

import android.content.Context;

import cn.jiguang.api.utils.JCollectionAuth;

import app.scan.AppContext;

public class MainApplication extends android.app.Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        String authVal = PrefsHelper.getPreference("data","JCollectionAuth", "", AppContext.instance.getContext());
        JCollectionAuth.setAuth(this, authVal.equals("true"));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
