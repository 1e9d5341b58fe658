/*
 * Shows the content for a url in a WebView, with an "isQr: true" header on each load made here.
 * When App.isCedevita() is true the url is loaded directly; otherwise RequestModel fetches it as a
 * QRScannerResponse, loads the returned url and saves it through DBSavedCategories under a
 * category id taken from the url's last path segment. If that request fails, the url itself is
 * loaded as an html page. Pull-to-refresh reloads the WebView, and the WebViewClient only shows
 * and hides the progress bar.
 */
package io.valralor.android.controllers;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.saved.DBSavedCategories;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.QRScannerResponse;
import io.valralor.android.utils.JSInterfaceBase;

import java.util.HashMap;

public class ResultFragment extends BaseFragment {

    private static final String TAG = "ResultFragment";

    private static final String ARG_URL = "ARG_URL";
    public WebView webView;
    View progressBar;


    @NonNull
    public static ResultFragment getInstance(String url) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_menu_type_fragment, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"onViewCreated");

        Bundle args = getArguments();
        if (args != null) {
            webView = view.findViewById(R.id.webView);
            progressBar = view.findViewById(R.id.progressBar);


            String url = getArguments().getString(ARG_URL);
            webView.setVisibility(View.VISIBLE);
            webView.setVerticalScrollBarEnabled(false);
            // On API level 24 and lower the WebView is set to LAYER_TYPE_NONE.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
            }


            HashMap<String, String> headers = new HashMap<>();
            // This map is reused for the WebView loads here; the network request gets the same
            // header separately through appendHeaders.
            headers.put("isQr" ,"true");


            if (App.isCedevita()) {
                webView.loadUrl(url,headers);
            }
            else {
                new RequestModel<QRScannerResponse>(getActivity(), Request.Method.GET, url, QRScannerResponse.class, response -> {
                    try {
                        // With no url in the response only the server's message is shown, but the
                        // code still goes on to the category save with a null url.
                        if (response.url != null) {
                            webView.loadUrl(response.url, headers);
                        } else {
                            Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                        }
                        String categoryId = "0";
                        try {
                            if (url != null) {
                                // Example: "a/b/42" gives "42". A null url keeps "0", which parses
                                // and is saved as is.
                                categoryId = url.split("/")[url.split("/").length - 1];

                            }
                            // The parsed value is discarded; the call only checks that the id is
                            // numeric. Otherwise a toast appears and the return skips the save.
                            Integer.parseInt(categoryId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Category id isn't a number!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                       // An exception here, for example from save, reaches the outer catch and is
                       // only logged.
                       DBSavedCategories.getInstance(getContext()).save(categoryId,2,response.type.toString(),response.url,response.featuredImage,"category "+categoryId);
                    } catch (Exception e) {
                        Log.e("TAG","exception at parseURL "+e.getMessage());
                    }
                }, error -> {
                    Log.e("TAG","OnError Called "+error.toString());
                    try {
                        // Example: "a/b/42" is loaded as "a/b/42/html", while a url ending in
                        // "html" is loaded unchanged.
                        if (url.endsWith("html")) {
                            webView.loadUrl(url,headers);
                        } else {
                            webView.loadUrl(url + "/html",headers);
                        }
                    } catch (Exception e) {
                        Log.e("TAG","exception at loadurl"+e.getMessage());
                    }
                }) {
                    @Override
                    protected void appendHeaders(HashMap<String, String> params) {
                        // Adds the same isQr header to the network request that the WebView loads
                        // carry.
                        params.put("isQr","true");
                    }
                };
            }

            SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    webView.reload();
                    ((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).setRefreshing(false);
                }
            });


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
        }
    }


}
