package io.valralor.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.util.Supplier;

import io.valralor.android.App;
import io.valralor.android.utils.IntentUtil;

import org.json.JSONObject;

/**
 * The web view client of the app's pages: the progress bar shows while a page loads. With a host,
 * a tapped link opens as IntentUtil.checkNewUrl decides (an article or the browser), the bar
 * showing meanwhile; without one, links load in the web view. A styled page gets the settings'
 * stylesheet and, in full screen, the full-screen script once loaded.
 */
public class PageWebViewClient extends WebViewClient {

    private final Supplier<Context> host;
    private final View progressBar;
    private final boolean styled;

    /**
     * @param host the context links open from, asked at the tap (null: links load in the page)
     */
    public PageWebViewClient(Supplier<Context> host, View progressBar, boolean styled) {
        this.host = host;
        this.progressBar = progressBar;
        this.styled = styled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (host == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        IntentUtil.checkNewUrl(host.get(), url, new IntentUtil.ResponseListener() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd() {
                progressBar.setVisibility(View.GONE);
            }
        });
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (styled) {
            // Inject the configured stylesheet into the loaded page
            String css = App.INSTANCE.settings.webViewCss;
            if (!TextUtils.isEmpty(css)) {
                view.loadUrl("javascript:{var parent = document.getElementsByTagName('head').item(0); var style = document.createElement('style'); style.type = 'text/css'; style.innerHTML = " + JSONObject.quote(css.trim()) + "; parent.appendChild(style)}");
            }
            if (App.isFullScreen()) {
                view.loadUrl(App.getFullScreenJS());
            }
        }
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }
}
