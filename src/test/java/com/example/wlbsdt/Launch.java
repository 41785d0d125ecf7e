package com.example.wlbsdt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the phone's launcher would (README: "Start"): MainApplication, then the
 * manifest's launcher activity, or the deep link given as -Dlink; -Dserver sets the ServerUrl
 * setting, -Doffline starts without network. Prints what the screen then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Network is on unless -Doffline is given, with any value. The reset runs before any pref
        // is written.
        Fixtures.reset(System.getProperty("offline") == null);
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) Fixtures.pref("ServerUrl", server);
        String link = System.getProperty("link", "");
        // With no -Dlink this is the manifest's launcher intent. A link is pinned to this package,
        // so no other installed app can take it.
        Intent intent = link.isEmpty()
                ? Fixtures.app().getPackageManager().getLaunchIntentForPackage(Fixtures.app().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(Fixtures.app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("main page: " + shadowOf(main.mainWebView).getLastLoadedUrl());
        // Only the first activity MainActivity started, such as one opened by a deep link, is
        // followed. If there is none, only the main page is printed.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            OtherActivity other = Robolectric.buildActivity(OtherActivity.class, next).setup().get();
            // titleView can be null, so an empty title is printed instead of failing.
            System.out.println("other page: " + shadowOf(other.webView).getLastLoadedUrl() + "  title: " + (other.titleView == null ? "" : other.titleView.getText()));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
