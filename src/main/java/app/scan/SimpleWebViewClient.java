/*
 * A WebViewClient with default behaviour: the constructor ignores its activity argument, and
 * onPageFinished only calls the superclass.
 */
package app.scan;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.wlbsdt.MainActivity;

public class SimpleWebViewClient extends WebViewClient {
    public SimpleWebViewClient(MainActivity activity) {
        super();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
