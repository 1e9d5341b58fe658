package io.valralor.android.controllers.articles;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;

import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.OpenMatchResponse;

/**
 * Loads the backend's pages for article-like content into a given web view.
 */
public class ArticlesPresenter {

    private static final String BASE_URL = "https://backend.example/api/v1/android/";

    /**
     * Shows the match page the backend renders for the id.
     */
    public static void openMatch(String matchId, WebView webView, Activity activity) {
        new RequestModel<OpenMatchResponse>(activity, Request.Method.GET, BASE_URL + "openMatch/" + Uri.encode(matchId),
                OpenMatchResponse.class,
                response -> webView.loadDataWithBaseURL(BASE_URL, response.html, "text/html", "utf-8", null),
                error -> {
                    Toast.makeText(activity, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                });
    }
}
