/*
 * Exposes methods to JavaScript running in a WebView, so page scripts can open native screens,
 * play media and call backend endpoints for the signed-in user. Each @JavascriptInterface method
 * either starts an activity or intent directly, or issues a request (Retrofit for related
 * articles, RequestModel for the rest). The request callbacks show a Toast, load returned HTML
 * back into the same WebView, or launch another screen. The constructor's context and WebView are
 * the shared state, and many handlers act differently depending on whether context is a
 * HomeActivity, BaseActivity or plain Activity. Cart, upload and most favorite actions first check
 * UserAuth.isLoggedIn and otherwise show a login-required Toast.
 */
package io.valralor.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.QrCodeScannerActivity;
import io.valralor.android.controllers.UploadContentActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.issues.IssuesActivity;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.request.LogoutRequest;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.AddToCartResponse;
import io.valralor.android.request.model.BEBaseResponse;
import io.valralor.android.request.model.BaseResponse;
import io.valralor.android.request.model.CartResponse;
import io.valralor.android.request.model.CategoryDetails;
import io.valralor.android.request.model.CouponFormResponse;
import io.valralor.android.request.model.IsAdminResponse;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;
import io.valralor.android.request.model.OpenMatchResponse;
import io.valralor.android.request.model.OpenRosterResponse;
import io.valralor.android.request.model.RelatedArticlesResponse;
import io.valralor.android.youtube_player.YouTubePlayerActivity;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JSInterfaceBase {

    /**
     * Built from the application-wide App.INSTANCE context in a field initializer, so it is set
     * before the constructor body runs and does not depend on the context argument.
     */
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
    /**
     * Host for every Toast, resource lookup and startActivity call; handlers test its runtime type
     * to decide how to navigate or which progress bar to stop.
     */
    private final Context context;
    /**
     * Page this bridge serves; several handlers replace its contents with backend HTML or make it
     * visible again after a failed request.
     */
    private final WebView webView;
    /**
     * Static, so one value is shared by every bridge instance rather than kept per page.
     */
    private static String previousUrl = "";

    /**
     * Arguments are stored without null checks; only playRadioStream and doLogout test context for
     * null, and only showDiscount and gridReels test webView.
     */
    public JSInterfaceBase(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Looks up related articles first, but the article screen opens in every outcome; the related
     * list is passed only when a body came back.
     */
    @JavascriptInterface
    public void openArticle(int articleId) {
        RetrofitInstance.getRetrofitInstance().create(RetrofitInstance.RetrofitService.class)
                .getRelatedArticlesRetrofit(articleId)
                .enqueue(new Callback<RelatedArticlesResponse>() {
                    @Override
                    public void onResponse(Call<RelatedArticlesResponse> call, Response<RelatedArticlesResponse> response) {
                        // Retrofit gives a null body for a non-2xx status, so such a response
                        // falls to the plain start, the same as a network failure.
                        if (response.body() != null) {
                            // there are related articles
                            ArticlesActivity.start(context, articleId, response.body().result);
                        } else {
                            ArticlesActivity.start(context, articleId);
                        }
                    }

                    @Override
                    public void onFailure(Call<RelatedArticlesResponse> call, Throwable t) {
                        // A network or parsing failure still opens the article, just without
                        // related items.
                        ArticlesActivity.start(context, articleId);
                    }
                });
    }

    /**
     * Opens the address in the app's own browser screen; externalURL is the variant that hands it
     * to another app through IntentUtil.openExternal.
     */
    @JavascriptInterface
    public void url(String url) {
        Log.d("JSInterfaceBase", "url: ");
        BrowserActivity.start(context, url);
    }

    @JavascriptInterface
    public void openMenu(String menuId) {

        // Uri.encode keeps the id inside one path segment, e.g. menuId "a/b" is sent as "a%2Fb".
        // As everywhere in this class, the RequestModel is created and dropped with no later call,
        // so any sending starts from its constructor.
        new RequestModel<MenuItem>(context, Request.Method.GET, "https://backend.example/api/v1/android/getMenu/" + Uri.encode(menuId),
                MenuItem.class,
                response -> {
                    // open this menu
                    MenuActivity.start(context, response);
                }, error -> {
            // CommError converts the Volley error into display text.
            Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
        });

    }

    @JavascriptInterface
    public void beforeUnloadPage() {
        // Closes the host screen when the page reports it is unloading; with a non-Activity
        // context the call has no effect.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @JavascriptInterface
    public void video(String videoType, String videoUrl) {

        // Only the exact, case-sensitive type "youtube" takes the YouTube path, where the second
        // argument is treated as a video id; any other type is opened as a URL. A null videoType
        // throws NullPointerException here.
        if (videoType.equals("youtube")) {
            playYouTubeVideo(videoUrl);
        } else {
            playVideo(videoUrl);
        }

    }

    /**
     * Returns whether an installed app accepted the ACTION_VIEW intent; video() ignores the
     * result, so no handler means nothing visible happens.
     */
    private boolean playVideo(String videoUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) { // no app can handle the intent
            return false;
        }
    }

    @JavascriptInterface
    public void share(String url) {
        // Delegates to IntentUtil.shareWebPage with the page address supplied by the script.
        IntentUtil.shareWebPage(context, url);
    }

    private void playYouTubeVideo(String videoId) {

        // Plays in the in-app player when Google Play services are available; otherwise the id is
        // appended to the YouTube watch address and opened outside the app.
        if (IntentUtil.isGooglePlayServicesAvailable(context)) {
            YouTubePlayerActivity.playId(context, videoId);
        } else {
            IntentUtil.openExternal(context, "https://www.youtube.com/watch?v=" + videoId);
        }

    }

    @JavascriptInterface
    public void openPlayer(String title, String image, String description, String fileUrl, String id) {
        // player classes are looked up by name
        try {
            // The player activity and its Podcast model are resolved by fully qualified name at
            // run time. If either class or the matching constructor is absent, a caught exception
            // prints its stack trace and nothing opens.
            Intent intent = new Intent(context, Class.forName("io.appworks.player.PlayerActivity"));
            intent.putExtra("base", "https://backend.example/api/v1/android/");
            // getConstructor needs the exact declared types: six Strings then the boxed Long, so a
            // constructor declared with primitive long would not match and would raise
            // NoSuchMethodException.
            Class[] cArg = new Class[7];
            cArg[0] = String.class;
            cArg[1] = String.class;
            cArg[2] = String.class;
            cArg[3] = String.class;
            cArg[4] = String.class;
            cArg[5] = String.class;
            cArg[6] = Long.class;
            // Constructor arguments run id, title, image, description, fileUrl, a fixed sixth
            // string, 0L, which differs from this method's parameter order. The cast to
            // Serializable is what lets the object travel as an intent extra.
            intent.putExtra("BUNDLE_PODCAST", (Serializable) Class.forName("io.appworks.player.model.Podcast")
                    .getConstructor(cArg)
                    .newInstance(id, title, image, description, fileUrl, "", 0L));
            // SINGLE_TOP reuses a player already on top of the task instead of stacking another;
            // that instance receives the intent through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openIssue(String issueId) {

        String baseUrl = "https://backend.example/api/v1/android/";
        // Flavor checks run in order and the first true one wins; if none is true, the default
        // base set above is kept.
        if (App.isHanzaMedia()) {
            baseUrl = "https://publisher-one.example/api/v1/android/";
        } else if (App.isVidi()) {
            baseUrl = "https://publisher-two.example/api/v2/android/";
        } else if (App.isGeopoetika()) {
            baseUrl = "https://publisher-three.example/api/v2/android/";
        } else if (App.isCorkCity()) {
            baseUrl = "https://publisher-four.example/api/v2/android/";
        }
        new RequestModel<IssueResponse>(context, Request.Method.POST,
                baseUrl + "getIssue/" + Uri.encode(issueId),
                IssueResponse.class,
                response -> {
                    // A non-null message means the backend declined. The spinner is stopped on the
                    // bottom-navigation fragment when that chain exists, otherwise on the menu
                    // pages fragment; outside HomeActivity no spinner is touched.
                    if (response.message != null) {
                        // show error message
                        if (context instanceof HomeActivity &&
                                ((HomeActivity) context).menuPagesWithBottom != null &&
                                ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                            ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
                        } else if (context instanceof HomeActivity &&
                                ((HomeActivity) context).menuPagesFragment != null &&
                                ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                            ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
                        }
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    } else if (App.isGeopoetika() && response.issue != null && response.issue.ebook && !TextUtils.isEmpty(response.issue.pdf_url)) {
                        if (context instanceof HomeActivity) {
                            ((HomeActivity) context).downloadAndShowBook(response.issue);
                        }
                    } else {
                        // start issues activity
                        IssuesActivity.start(context, response);
                    }
                }, error -> {
            // Same spinner shutdown as the message branch, then a localized generic error instead
            // of the Volley detail.
            if (context instanceof HomeActivity &&
                    ((HomeActivity) context).menuPagesWithBottom != null &&
                    ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
            } else if (context instanceof HomeActivity &&
                    ((HomeActivity) context).menuPagesFragment != null &&
                    ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
            }
            Toast.makeText(context, context.getResources().getString(R.string.error_loading_issue), Toast.LENGTH_SHORT).show();
        });

    }

    @JavascriptInterface
    public void openIssues(String categoryId) {

        // Always uses the default backend and, on success, replaces the current page with the
        // returned HTML rather than starting a screen like openIssue does.
        new RequestModel<CartResponse>(context, Request.Method.POST,
                "https://backend.example/api/v1/android/getIssues/" + Uri.encode(categoryId),
                CartResponse.class,
                response -> {
                    if (response.message != null) {
                        // show error message
                        if (context instanceof HomeActivity &&
                                ((HomeActivity) context).menuPagesWithBottom != null &&
                                ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                            ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
                        } else if (context instanceof HomeActivity &&
                                ((HomeActivity) context).menuPagesFragment != null &&
                                ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                            ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
                        }
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    } else {
                        // show the issues page
                        webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                    }
                }, error -> {
            if (context instanceof HomeActivity &&
                    ((HomeActivity) context).menuPagesWithBottom != null &&
                    ((HomeActivity) context).menuPagesWithBottom.currentFrag != null) {
                ((HomeActivity) context).menuPagesWithBottom.currentFrag.showProgressBarOnUIThread(false);
            } else if (context instanceof HomeActivity &&
                    ((HomeActivity) context).menuPagesFragment != null &&
                    ((HomeActivity) context).menuPagesFragment.fragmentToSelect != null) {
                ((HomeActivity) context).menuPagesFragment.fragmentToSelect.showProgressBarOnUIThread(false);
            }
            Toast.makeText(context, context.getResources().getString(R.string.error_loading_issues), Toast.LENGTH_SHORT).show();
        });
    }

    @JavascriptInterface
    public void addFavoriteArticles(String articleId) {
        // Login is checked before posting; the action literal "favorite" pairs with "unfavorite"
        // in removeFavoriteArticles.
        if (!UserAuth.isLoggedIn(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        } else {
            toggleFavoriteArticles(articleId, "favorite");
        }
    }

    @JavascriptInterface
    public void removeFavoriteArticles(String articleId) {
        if (!UserAuth.isLoggedIn(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        } else {
            toggleFavoriteArticles(articleId, "unfavorite");
        }
    }

    @JavascriptInterface
    public void favorites(String categoryId) {

        if (!UserAuth.isLoggedIn(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        } else {
            // Category favorites send the spelling "favourite"/"unfavourite", unlike article
            // favorites; the server receives whichever literal is passed.
            toggleFavorite(categoryId, "favourite");
        }
    }

    @JavascriptInterface
    public void user() {
        // Bridge calls arrive on a WebView background thread, so the profile menu is shown through
        // runOnUiThread.
        if (context instanceof HomeActivity) {
            ((HomeActivity) context).runOnUiThread(() -> ((HomeActivity) context).showUserProfileMenu());
        } else {
            // From any other screen, home is restarted as a fresh task: NEW_TASK with CLEAR_TASK
            // discards the existing back stack.
            Intent intent = new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (App.INSTANCE.settings != null && App.INSTANCE.settings.getSelectedLanguage() != null && App.INSTANCE.settings.getSelectedLanguage().leftMenus() != null){
                // Every left-menu entry is scanned and each user-type match overwrites the extra,
                // so with several matches the last id wins; with none, no ARG_LEFT_MENU extra is
                // sent.
                for (MenuItem menu : App.INSTANCE.settings.getSelectedLanguage().leftMenus()){
                    if (menu.type == MenuType.user){
                        intent.putExtra("ARG_LEFT_MENU", menu.id);
                    }
                }
            }
            context.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void removeFavorites(String categoryId) {
        // Unlike favorites(), this posts without a login check.
        toggleFavorite(categoryId, "unfavourite");
    }

    @JavascriptInterface
    public void getCategory(int id) {
        // The id is an int, so it needs no encoding; the returned url is loaded into this same
        // WebView.
        new RequestModel<CategoryDetails>(context, Request.Method.GET,
                "https://backend.example/api/v1/android/getCategory/" + id,
                CategoryDetails.class,
                response -> {
                    // load category
                    webView.loadUrl(response.url);
                },
                error -> {
                    Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
                });
    }

    public void toggleFavorite(String categoryId, final String action) {

        // POST whose form fields come from the getParams override below, e.g. {action=unfavourite,
        // category_id=12}.
        new RequestModel<BaseResponse>(context, Request.Method.POST, "https://backend.example/api/v1/android/favorites",
                BaseResponse.class,
                response -> {
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            // On failure the WebView is made visible again and no error text is shown.
            webView.setVisibility(View.VISIBLE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Starts from the parent's parameters so they are kept, substituting an empty map
                // for null; put overwrites any parent value with the same key.
                Map<String, String> params = super.getParams();
                params = params == null ? new HashMap<>() : params;
                params.put("action", action);
                params.put("category_id", categoryId);
                return params;
            }
        };
    }

    public void toggleFavoriteArticles(String articleId, final String action) {

        // Same request shape as toggleFavorite, against favoriteArticles with article_id instead
        // of category_id.
        new RequestModel<BaseResponse>(context, Request.Method.POST, "https://backend.example/api/v1/android/favoriteArticles",
                BaseResponse.class,
                response -> {
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            webView.setVisibility(View.VISIBLE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                params = params == null ? new HashMap<>() : params;
                params.put("action", action);
                params.put("article_id", articleId);
                return params;
            }
        };
    }

    @JavascriptInterface
    public void openMatch(String matchId) {

        // Fetches match HTML and swaps it into the current page; on failure the raw Volley error
        // and the id are toasted and the stack trace printed.
        new RequestModel<OpenMatchResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/openMatch/" + Uri.encode(matchId),
                OpenMatchResponse.class,
                response -> {
                    webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                }, error -> {
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });

    }

    @JavascriptInterface
    public void openGamePlayer(String matchId) {

        // Same flow as openMatch against openGamePlayer.
        new RequestModel<OpenMatchResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/openGamePlayer/" + Uri.encode(matchId),
                OpenMatchResponse.class,
                response -> {
                    webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                }, error -> {
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    @JavascriptInterface
    public void openRoster(String matchId) {
        // Same flow as openMatch, decoded as OpenRosterResponse.
        new RequestModel<OpenRosterResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/openRoster/" + Uri.encode(matchId),
                OpenRosterResponse.class,
                response -> {
                    webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                }, error -> {
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    @JavascriptInterface
    public void openBoxScore(String matchId) {
        // Same flow as openMatch against openBoxScore, with an extra log of the HTTP response.
        new RequestModel<OpenMatchResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/openBoxScore/" + Uri.encode(matchId),
                OpenMatchResponse.class,
                response -> {
                    webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                }, error -> {
            // Volley leaves networkResponse null when no HTTP reply arrived, such as on timeout or
            // no connection, so the log then shows null.
            Log.d("JSIB", "openMatch: " + error.networkResponse);
            Toast.makeText(context, error.toString() + ", matchId = " + matchId, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    @JavascriptInterface
    public void addToCart(String productId) {
        if (UserAuth.isLoggedIn(context)) {
            new RequestModel<AddToCartResponse>(context, Request.Method.POST, "https://backend.example/api/v1/android/addToCart/" + Uri.encode(productId),
                    AddToCartResponse.class,
                    new com.android.volley.Response.Listener<AddToCartResponse>() {
                        @Override
                        public void onResponse(AddToCartResponse response) {
                            // triggerCart is optional HTML that replaces the page when present;
                            // the message is toasted in either case.
                            if (response.triggerCart != null)
                                webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.triggerCart, "text/html", "utf-8", null);
                            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    webView.setVisibility(View.VISIBLE);
                }
            }) {
            };
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void subscriptionOffers() {
        // Alias for cart(); both post to subscriptionOffers.
        cart();
    }

    @JavascriptInterface
    public void cart() {
        if (UserAuth.isLoggedIn(context)) {
            new RequestModel<CartResponse>(context, Request.Method.POST, "https://backend.example/api/v1/android/subscriptionOffers",
                    CartResponse.class,
                    new com.android.volley.Response.Listener<CartResponse>() {
                        @Override
                        public void onResponse(CartResponse response) {
                            // A non-empty message is treated as the whole outcome and shown;
                            // otherwise the returned HTML becomes the current page.
                            if (!TextUtils.isEmpty(response.message)) {
                                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = BrowserActivity.getIntent(context, response.html);
                                Log.d("JSIB", "onResponse: intent = " + intent.getExtras().toString());
                                webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                            }
                        }
                    }, error -> {
                webView.setVisibility(View.VISIBLE);
            }) {
            };
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void addToCartNew(String optionId, String productId) {
        if (UserAuth.isLoggedIn(context)) {
            // The path puts productId before optionId, the reverse of the parameter order, e.g.
            // addToCartNew("7","42") posts to addToCartNew/42/7.
            new RequestModel<AddToCartResponse>(context, Request.Method.POST, "https://backend.example/api/v1/android/addToCartNew/" + Uri.encode(productId) + "/" + Uri.encode(optionId),
                    AddToCartResponse.class,
                    response -> {
                        if (response.triggerCart != null)
                            webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.triggerCart, "text/html", "utf-8", null);
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }, error -> {
                webView.setVisibility(View.VISIBLE);
            }) {
            };
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void openHomeActivity() {
        // From HomeActivity, home is relaunched as a new task that clears the current one; from
        // any other screen it starts without clearing and carries a boolean extra set to true.
        if (context instanceof HomeActivity) {
            ((HomeActivity) context).startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("login link called from article activity", true);
            context.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void couponForm(String couponId) {
        new RequestModel<CouponFormResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/couponForm/" + Uri.encode(couponId),
                CouponFormResponse.class,
                response -> {
                    if (response.html != null)
                        webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                    if (!TextUtils.isEmpty(response.message))
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                }, error -> {
            webView.setVisibility(View.VISIBLE);
        }) {
        };
    }

    @JavascriptInterface
    public void externalURL(String url) {
        // Hands the address to IntentUtil.openExternal, leaving the app's own browser screen out.
        IntentUtil.openExternal(context, url);
    }

    @JavascriptInterface
    public void qrCodeScan() {
        ((Activity) context).startActivityForResult(new Intent(context, QrCodeScannerActivity.class), IntentUtil.QRCODE);
    }

    @JavascriptInterface
    public void claimDiscount(String spinImageId) {
        // Only the response message is used; errors show the Volley text.
        new RequestModel<BaseResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/claimDiscount/" + Uri.encode(spinImageId),
                BaseResponse.class,
                response -> {
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
        }) {
        };
    }

    @JavascriptInterface
    public void showDiscount(String spinImageId, String result) {
        // Both values become separate encoded path segments, e.g. ("5","win") requests
        // showDiscount/5/win.
        new RequestModel<BEBaseResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/showDiscount/" + Uri.encode(spinImageId) + "/" + Uri.encode(result),
                BEBaseResponse.class,
                response -> {
                    // html and message are handled independently, so one response can both replace
                    // the page and show a Toast.
                    if (response.html != null && webView != null)
                        webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
        }) {
        };
    }

    @JavascriptInterface
    public void uploadContent() {
        if (UserAuth.isLoggedIn(context)) {
            // Asks the backend whether the user is an admin and passes that flag to the upload
            // screen. A BaseActivity host starts it for a result under
            // UploadContentActivity.REQUEST_CODE; any other host starts it with no result. When
            // success is false nothing opens, but a message is still shown.
            new RequestModel<IsAdminResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/isAdmin",
                    IsAdminResponse.class,
                    response -> {
                        if (response.success) {
                            if (context instanceof BaseActivity)
                                ((BaseActivity) context).startActivityForResult(new Intent(context, UploadContentActivity.class).putExtra("BUNDLE_IS_ADMIN", response.isAdmin), UploadContentActivity.REQUEST_CODE);
                            else
                                context.startActivity(new Intent(context, UploadContentActivity.class).putExtra("BUNDLE_IS_ADMIN", response.isAdmin));
                        }
                        if (!TextUtils.isEmpty(response.message)) {
                            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
            }) {
            };
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void gridReels(String gridId) {
        // Same handling as showDiscount against gridReels, with one encoded path segment.
        new RequestModel<BEBaseResponse>(context, Request.Method.GET, "https://backend.example/api/v1/android/gridReels/" + Uri.encode(gridId),
                BEBaseResponse.class,
                response -> {
                    if (response.html != null && webView != null)
                        webView.loadDataWithBaseURL("https://backend.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                    if (!TextUtils.isEmpty(response.message)) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
        }) {
        };
    }

    @JavascriptInterface
    public void playRadioStream(String url) {
        // Passes the url to MyStreamService.togglePlay; skipped when context is null.
        if (context != null) {
            MyStreamService.togglePlay(context, url);
        }
    }

    @JavascriptInterface
    public void logout() {
        doLogout();
    }

    /**
     * Creating the LogoutRequest is the whole action; the object isn't kept, so any work it does
     * starts from its constructor.
     */
    private void doLogout(){
        if (context != null) {
            new LogoutRequest(context);
        }
    }

}
