/*
 * Wraps one WebView set up for HTML5 games and the container it fills. The constructor adds the
 * view, and loadUrl installs fresh clients that pass finish and progress events to the caller's
 * callbacks and route every request through blocked. loadUrl needs the view, so it must come
 * before onDestroy. After onDestroy, onPause and onResume do nothing.
 */
package app.minigames2018.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.minigames2018.models.Request;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * The web view a game runs in, filling the given container. Requests that match
 * Common.BLOCKED_CONTENT are not fetched.
 */
public class GameWebview {

    private RelativeLayout mContainer;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public GameWebview(Activity activity, RelativeLayout container) {
        mContainer = container;
        mWebView = new WebView(activity);

        // HTML5 games need JavaScript and DOM storage.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        mContainer.addView(mWebView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Each call replaces both clients, so only the most recent callbacks get events. Progress
     * comes from the chrome client and the finished event from the web view client.
     */
    public void loadUrl(String url, final WebViewCallbacks callbacks) {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                callbacks.onPageFinished();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return blocked(url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                callbacks.onPageProgressChanged(newProgress);
            }
        });
        mWebView.loadUrl(url);
    }

    /**
     * A request whose address contains an entry's request is answered here instead of fetched:
     * with the entry's replace as a body of its type when intercept is set, else with an empty
     * body. Null lets the web view fetch it.
     */
    static WebResourceResponse blocked(String url) {
        // Substring match on the full address, and entries with a null request are skipped. For
        // example, an entry with request "x.js", type "text/javascript" and intercept false
        // answers any address containing "x.js" with an empty script. The response's type is the
        // entry's type, and its charset is always UTF-8.
        for (Request request : Common.BLOCKED_CONTENT) {
            if (request.request != null && url.contains(request.request)) {
                String body = request.intercept && request.replace != null ? request.replace : "";
                return new WebResourceResponse(request.type, "UTF-8",
                        new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8"))));
            }
        }
        return null;
    }

    public void onPause() {
        if (mWebView != null)
            mWebView.onPause();
    }

    public void onResume() {
        if (mWebView != null)
            mWebView.onResume();
    }

    /**
     * Takes the web view out of its container and destroys it. Safe to call twice.
     */
    public void onDestroy() {
        if (mWebView != null) {
            // The view is removed from its container before being destroyed, so the layout never
            // holds a destroyed view.
            mContainer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
