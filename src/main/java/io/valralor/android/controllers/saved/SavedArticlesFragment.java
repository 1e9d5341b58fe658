package io.valralor.android.controllers.saved;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.BEBaseResponse;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.JSInterfaceBase;

/**
 * The user's favourite articles: the page the backend renders for them, in a web view with the
 * "WAI" bridge. Pull to refresh asks again.
 */
public class SavedArticlesFragment extends BaseFragment {

    private static final String BASE_URL = "https://backend.example/api/v1/android/";

    private WebView webView;
    private View progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_menu_type_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(() -> {
            load();
            swipeContainer.setRefreshing(false);
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {
        }, "WAI");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        load();
    }

    private void load() {
        progressBar.setVisibility(View.VISIBLE);
        new RequestModel<BEBaseResponse>(getActivity(), Request.Method.GET, BASE_URL + "favoriteArticles",
                BEBaseResponse.class,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    if (getContext() == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                    }
                    if (response.html != null) {
                        webView.loadDataWithBaseURL(BASE_URL, response.html, "text/html", "utf-8", null);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    if (getContext() != null) {
                        Toast.makeText(getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
