/*
 * Shows one page in a WebView, chosen from the fragment arguments: an id is handed to
 * ArticlesPresenter.openMatch, otherwise the url is loaded directly. After that, a WebViewClient
 * catches every navigation and routes it through checkUrl, which either loads it in place or hands
 * it to IntentUtil.checkNewUrl. onPageFinished injects the configured stylesheet, the full-screen
 * script and, on the comments login page, a beforeunload hook that calls back into the "WAI"
 * JavaScript interface. The shouldReInit flag links that login step to onResume, which reloads the
 * page once when the user comes back.
 */
package io.valralor.android.controllers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesPresenter;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.JSInterfaceBase;

import org.json.JSONObject;

public class BrowserFragment extends BaseFragment {

    private static final String TAG = "BrowserFragment";

    private static final String ARG_URL = "ARG_URL";
    public static final String ARG_ID = "ARG_ID";
    private boolean isRedirected;
    public WebView webView;
    View progressBar;
    /**
     * Set by checkUrl when navigation goes to the comments login page; onResume reloads once and
     * clears it, so each login visit causes at most one reload.
     */
    boolean shouldReInit = false;
   /**
    * Read once when the fragment object is constructed, so reassigning the settings value later
    * does not reach a fragment that already exists.
    */
   String css = App.INSTANCE.settings.webViewCss;

    @NonNull
    public static BrowserFragment getInstance(String url) {
        // Passes a null id, so onViewCreated takes the url branch.
        return getInstance(url, null);
    }

    @NonNull
    public static BrowserFragment getInstance(String url, String id) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldReInit) {
            webView.reload();
            shouldReInit = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_fragment, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                ((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).setRefreshing(false);
            }
        });


        // Without arguments none of the web view wiring below runs.
        Bundle args = getArguments();
        if (args != null) {
            webView = view.findViewById(R.id.webView);
            progressBar = view.findViewById(R.id.progressBar);
            String url = getArguments().getString(ARG_URL);
            String id = getArguments().getString(ARG_ID);
            // An id wins over a url: when both are set, only openMatch runs and the url is used
            // just for the analytics check below.
            if (!TextUtils.isEmpty(id)) {
                progressBar.setVisibility(View.VISIBLE);
                ArticlesPresenter.openMatch(id, webView, getActivity());
            } else if (!TextUtils.isEmpty(url)) {
                // A url containing "Cart" is not loaded on this first pass, and no message is
                // shown for it.
                if (!url.contains("Cart")) {
                    webView.loadUrl(appendUrlParams(url));
                }
            } else {
                // With neither id nor url, the early return also skips the analytics, the
                // JavaScript interface and the WebViewClient below.
                Toast.makeText(getContext(), R.string.error_network_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            // Opening the comments stream embed counts as a "TalkNewsComments" screen in each of
            // the three analytics helpers.
            if (!TextUtils.isEmpty(url) && url.startsWith("https://talk.comments.example/embed/stream")) {
                FirebaseAnalytics.sendScreen(getActivity(), "TalkNewsComments");
                DotMetricsAnalytics.send(getActivity(), "TalkNewsComments");
                AudienceAnalytics.send(getActivity(), "TalkNewsComments");
            }



            // Registered under the name "WAI", which the beforeunload script injected in
            // onPageFinished calls into.
            webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {

            }, "WAI");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                    // For urls containing "Cart" the progress bar is hidden again right after
                    // being shown, so no spinner appears for them.
                    if (url.contains("Cart")) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    checkUrl(urlNewString);
                    // Returning true stops the WebView from navigating on its own; every later
                    // load happens only through the explicit loadUrl calls in checkUrl or through
                    // IntentUtil.
                    return true;
                }

                // Checks run in order: a search-intent url reached from a search-intent page stays
                // in the WebView, then the store prefix is loaded in place, and everything else,
                // the login url included after it sets shouldReInit, goes to
                // IntentUtil.checkNewUrl, whose onStart and onEnd drive the progress bar.
                private void checkUrl(String url) {
                    if (IntentUtil.isSearchIntentUrl(webView.getUrl()) && IntentUtil.isSearchIntentUrl(url)) {
                        webView.loadUrl(url);
                        return;
                    }
                    if (url.startsWith("https://www.bookshop.example/")) {
                        webView.loadUrl(appendUrlParams(url));
                        return;
                    }
                    if (url.startsWith("https://talk.comments.example/login")) {
                        shouldReInit = true;
                    }

                    IntentUtil.checkNewUrl(getContext(), url, new IntentUtil.ResponseListener() {
                        @Override
                        public void onStart() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onEnd() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Inject the configured stylesheet into the loaded page
                    if (!url.startsWith("https://talk.comments.example") && !TextUtils.isEmpty(css)) {
                        try {
                            // JSONObject.quote turns the trimmed stylesheet into a quoted, escaped
                            // string literal, so quotes or line breaks in the CSS cannot break the
                            // script that appends the style element to head.
                            webView.loadUrl("javascript:{var parent = document.getElementsByTagName('head').item(0); var style = document.createElement('style'); style.type = 'text/css'; style.innerHTML = " + JSONObject.quote(css.trim()) + "; parent.appendChild(style)}");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (App.isFullScreen()) {
                        webView.loadUrl(App.getFullScreenJS());
                    }

                    // When the login page is left, the listener calls WAI.beforeUnloadPage on the
                    // interface registered above.
                    if (url.startsWith("https://talk.comments.example/login")) {
                        view.loadUrl("javascript:{window.addEventListener(\"beforeunload\", function(){ WAI.beforeUnloadPage()" +
                                "});}");
                    }

                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // This overload forwards the request's url to the string overload, so both
                    // paths end in the same checkUrl logic.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }
            });

        }
    }

    /**
     * Returns the url unchanged, so every load wrapped in it uses the url exactly as given.
     */
    String appendUrlParams(String url) {
        return url;
    }

}
