/*
 * Intent and navigation helpers: sharing articles as deep links or text, opening URLs externally,
 * resolving a tapped URL to an in-app article, loading an e-book reader by reflection and
 * launching the QR scanner. checkNewUrl is the main flow. It filters the URL, signals start on the
 * main thread, asks the publisher API through checkUrl for a matching article, then opens
 * ArticlesActivity on a hit or BrowserActivity on a miss or error, signalling end in both cases.
 */
package io.valralor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.valralor.android.R;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.QrCodeScannerActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.request.model.ArticleSearchResult;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class IntentUtil {
    private static final String TAG = "IntentUtil";
    /**
     * Entries are matched as plain substrings of the host, so "poll" matches any host containing
     * those four letters.
     */
    private static final String[] REDIRECTION_RESTRICT_SITES = new String[]{"paypal.com", "facebook.com", "poll", "laguna", "https://test-wallet.corvuspay.com/"};

    /**
     * Request code used with startActivityForResult; the activity's onActivityResult has to check
     * for 901.
     */
    public static final int QRCODE = 901;

    public static void shareWebPage(Context context, ArticleDetails article) {
        Log.d(TAG, "shareWebPage: " + article);
        if (article == null) {
            Toast.makeText(context, context.getResources().getString(R.string.error_sharing_article), Toast.LENGTH_SHORT).show();
            return;
        }
        String msg;
        // When the reader_share_option_active resource is true, the shared text is a deep link
        // <scheme>://<host>/info.php?param=<article id>; otherwise it is the title and the article
        // URL on two lines.
        if (context.getResources().getBoolean(R.bool.reader_share_option_active)) {
            Uri uri = new Uri.Builder()
                    .scheme(context.getResources().getString(R.string.deep_link_scheme))
                    .authority(context.getResources().getString(R.string.deep_link_host))
                    .appendPath("info.php").appendQueryParameter("param", String.valueOf(article.id))
                    .build();
            msg = uri.toString();
        } else {
            msg = article.title + " \n" + article.url;
        }
        share(context, msg);

        // Logged after the chooser is started, with the article title as the shared item.
        FirebaseAnalytics.logShare(context, article.title);
    }

    public static void shareWebPage(Context context, String url) {
        // A null or empty URL does nothing. Otherwise Uri.Builder encodes the whole URL into the
        // param query value of the same deep link, and that link is logged.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = new Uri.Builder()
                    .scheme(context.getResources().getString(R.string.deep_link_scheme))
                    .authority(context.getResources().getString(R.string.deep_link_host))
                    .appendPath("info.php")
                    .appendQueryParameter("param", url)
                    .build();
            String msg = uri.toString();
            share(context, msg);

            FirebaseAnalytics.logShare(context, msg);
        }
    }

    private static void share(Context context, String msg) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }


    public static void openExternal(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.common_open_on_phone)));
    }

    public static boolean isSearchIntentUrl(String url) {
        // True when the URL begins with the search endpoint including its query prefix, for
        // example ".../getSearch?search=abc".
        return !TextUtils.isEmpty(url) && url.startsWith(getSearchIntentUrl());
    }


    private static boolean isRedirectionHost(String host) {
        for (String siteStr : REDIRECTION_RESTRICT_SITES) {
            if (host.contains(siteStr)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns without calling the listener for a null context, an empty or malformed URL, or a
     * host on the restricted list. Otherwise onStart and onEnd are each posted to the main looper
     * once.
     */
    public static void checkNewUrl(Context context, String url, ResponseListener response) {
        if (context == null) return;
        try {
            if (TextUtils.isEmpty(url)) return;
            URL newUrl = new URL(url);
            if (isRedirectionHost(newUrl.getHost())) return;
        } catch (MalformedURLException e) {
            return;
        }

        // Posted rather than called directly, so onStart runs on the main thread whatever thread
        // calls checkNewUrl.
        new Handler(context.getMainLooper()).post(() -> {
            response.onStart();
        });
        checkUrl(context, url, result -> {
            new Handler(context.getMainLooper()).post(() -> {
                response.onEnd();
            });
            // A found result opens the article by its id; anything else falls back to showing the
            // URL in the in-app browser.
            if (result.found) {
                ArticlesActivity.start(context, result.articleId);
            } else {
                BrowserActivity.start(context, url);
            }
        }, error -> {
            // On a request error the URL still opens in BrowserActivity.
            new Handler(context.getMainLooper()).post(response::onEnd);
            BrowserActivity.start(context, url);
        });
    }

    /**
     * Brackets the network lookup: onStart before the request, onEnd after success or error, both
     * on the main thread. Neither is called for URLs that checkNewUrl filters out.
     */
    public interface ResponseListener {
        void onStart();

        void onEnd();
    }

    /**
     * Builds a POST to the article lookup endpoint with the URL as a form field; the parsed
     * ArticleSearchResult or the error goes to the given listeners.
     */
    public static void checkUrl(Context context, String url, Response.Listener<ArticleSearchResult> onArticle, Response.ErrorListener errorListener) {
        new RequestModel<ArticleSearchResult>(context, Request.Method.POST, "https://publisher-panel.example/api/v1/android/getArticleId", ArticleSearchResult.class, onArticle, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = super.getParams();
                // Keeps whatever params the base class supplies and adds url, starting from an
                // empty map if it returns null.
                if (p == null) p = new HashMap<>();
                p.put("url", url);
                return p;
            }
        };
    }

    public static String getSearchIntentUrl() {
        return "https://publisher-panel.example/api/v1/android/getSearch?search=";
    }

    /**
     * The reader class is looked up by name at run time and is not referenced at compile time. Its
     * constructor receives (context, url, name), and the instance is not kept. Any failure,
     * including a missing class, is recorded to Crashlytics and shown as a short error toast.
     */
    public static void openEbook(Context context, String url, String name) {
        try {
            Class<?> cls = Class.forName("io.appworks.ebook_reader.Helper");
            Constructor<?> constructor = cls.getConstructor(Context.class, String.class, String.class);
            constructor.newInstance(context, url, name);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, R.string.error_loading_book, Toast.LENGTH_SHORT).show();

        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any status other than SUCCESS, including one the user could resolve by updating, counts
        // as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }


    /**
     * The scan result comes back to the activity's onActivityResult under request code QRCODE.
     */
    public static void startQRCodeRead(Activity context) {
        Intent intent = new Intent(context, QrCodeScannerActivity.class);
        context.startActivityForResult(intent, QRCODE);
    }

}
