/*
 * Exposes to web pages, through @JavascriptInterface, the SparktruthUserInfo value that
 * PrefsHelper reads from the "data" preferences.
 */
package app.scan;

import android.webkit.JavascriptInterface;

import app.core.PrefsHelper;

public class UserInfoBridge {
    @JavascriptInterface
    public String getSparktruthUserInfo() {
        return PrefsHelper.getPreference("data", "SparktruthUserInfo", "", AppContext.instance.getContext());
    }
}
