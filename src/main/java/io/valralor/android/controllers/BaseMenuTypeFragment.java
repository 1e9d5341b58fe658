package io.valralor.android.controllers;

import android.os.Bundle;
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
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.BEBaseResponse;
import io.valralor.android.ui.PageWebViewClient;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.JSInterfaceBase;

/**
 * A menu screen whose page the backend renders: GETs the subclass's API path and shows the returned
 * HTML in a web view with the "WAI" bridge. Pull to refresh asks again.
 */
public abstract class BaseMenuTypeFragment extends BaseFragment {

    private static final String BASE_URL = "https://backend.example/api/v1/android/";

    protected WebView webView;
    protected View progressBar;

    private final String apiPath;

    public BaseMenuTypeFragment() {
        this(null);
    }

    /**
     * A subclass in another package gives its endpoint here, as it can't override getAPIPath().
     */
    protected BaseMenuTypeFragment(String apiPath) {
        this.apiPath = apiPath;
    }

    /**
     * The endpoint under the backend base, e.g. "userProfile"; the subclasses of this package
     * override it.
     */
    String getAPIPath() {
        return apiPath;
    }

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
            onRefresh();
            swipeContainer.setRefreshing(false);
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(createJSInterfaceBase(), "WAI");
        webView.setWebViewClient(createWebViewClient());

        onRefresh();
    }

    protected JSInterfaceBase createJSInterfaceBase() {
        return new JSInterfaceBase(getActivity(), webView) {
        };
    }

    /**
     * Links of the page open as the other pages' links do: an article or the browser.
     */
    protected WebViewClient createWebViewClient() {
        return new PageWebViewClient(this::getContext, progressBar, false);
    }

    /**
     * Loads the page again from the backend.
     */
    void onRefresh() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new RequestModel<BEBaseResponse>(getActivity(), Request.Method.GET, BASE_URL + getAPIPath(),
                BEBaseResponse.class,
                this::onResponse,
                error -> {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (getContext() != null) {
                        Toast.makeText(getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void onResponse(BEBaseResponse result) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.loadDataWithBaseURL(BASE_URL, result.html, "text/html", "utf-8", null);
        }
    }
}
