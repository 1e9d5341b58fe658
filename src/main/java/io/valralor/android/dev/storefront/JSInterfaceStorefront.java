/*
 * Exposes methods that storefront page JavaScript calls through the WebView bridge, turning page
 * actions into app navigation, saved-article changes or a purchase flow. Several methods cast the
 * constructor's context to ActMain or Activity, so those calls need an activity of that kind.
 * Filtering and favoriting report their change by posting events on App.bus rather than returning
 * values. Favoriting either deletes a saved article at once or fetches it with a ProtectedRequest
 * queued on Downloader, saving it only in the success callback. Buying picks between an in-app
 * cart page and an external buy URL using resource flags.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.intellex.pcpress.R;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.JSInterfaceBase;
import io.valralor.android.dev.events.EventMySavedChanged;
import io.valralor.android.dev.events.EventStorefront;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.readerWebPage.EntityReaderWebPage;
import io.valralor.android.dev.mySaved.DBMyArticles;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;
import io.valralor.android.dev.section.ActSection;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.utils.IntentUtil;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

/**
 * Implements JSInterface methods for use in Storefront HTMLs.
 */

public class JSInterfaceStorefront extends JSInterfaceBase
{
    private static final String TAG = "JSInterfaceStorefront";

    public JSInterfaceStorefront(Context c) {
        super(c);
    }

    /**
     * Stores the filter on ActMain and posts EventStorefront so App.bus listeners can react. An
     * empty string is stored as null, so listeners see null rather than empty text. The context
     * must be an ActMain or the cast throws ClassCastException.
     */
    @JavascriptInterface
    public void filter(String json) {
        ActMain activity = (ActMain) context;

        if (json.equals("")) {
            activity.filterJSON = null;
        }
        else {
            activity.filterJSON = json;
        }

        App.bus.post(new EventStorefront());
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; if none does, the
     * ActivityNotFoundException is caught and only a short toast is shown.
     */
    @JavascriptInterface
    public void url(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(myIntent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void selectCategory(String categoryId) {
    }

    @JavascriptInterface
    public void share(String id) {
        IntentUtil.shareWebPage(context, id, null);
    }

    /**
     * Toggles the saved state. An article already in DBMyArticles is deleted at once; otherwise
     * its details are fetched first, so the save happens later and never happens if the request
     * fails. Both paths post EventMySavedChanged only after the database has changed.
     */
    @JavascriptInterface
    public void favorite(final String id) {
        if(DBMyArticles.getInstance(context).getByID(id) != null){
            DBMyArticles.getInstance(context).deleteByID(id);
            App.bus.post(new EventMySavedChanged());
        }else{
            String route   = "getArticle";
            // The id goes in the path, and the screen parameters and locale go in the query: id 42
            // gives url_backend + "getArticle/42?" + App.screenURLparams + "&lang=" + locale.
            String url     = context.getResources().getString(R.string.url_backend) + route;
                   url    += "/" + id;
                   url    += "?" + App.screenURLparams;
                   url += "&lang=" + App.getLocale();

            ProtectedRequest request = new ProtectedRequest(url, 0, null, null,
                    new Response.Listener<EntityJsonRpcResponse>() {

                        @Override
                        public void onResponse(EntityJsonRpcResponse response) {

                            // Only a non-null result is parsed; a null result, or a parse that
                            // yields null, leaves the database untouched and shows no message.
                            if (response.result != null) {

                                EntityReaderWebPage page = new Gson().fromJson(response.result, EntityReaderWebPage.class);

                                if (page != null) {
                                    // Saves under the same id that was looked up, with the fetched
                                    // title and intro image, so a later favorite call for this id
                                    // finds the row and deletes it.
                                    DBMyArticles.getInstance(context).save(id, 2 , page.title, page.introImage);
                                    App.bus.post(new EventMySavedChanged());

                                    Toast.makeText(context, context.getResources().getString(R.string.saved_articles_on_save), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Failures are logged and reported with a toast; nothing is written to
                            // the database.
                            Log.e(TAG, "response error: " + error.toString());

                            Toast.makeText(context, "Error saving article!", Toast.LENGTH_SHORT).show();
                        }
                    });
            // Queuing the request starts the fetch; the callbacks above run later.
            Downloader.getInstance(context).add(request);
        }
    }

    /**
     * The context must be an Activity for the interstitial to be shown.
     */
    private void loadInterstitial(){
        App.showDfpInterstitial((Activity) context);
    }

    /**
     * Shows the interstitial first, then opens the reader with the id, paywall flag, token and URL
     * passed straight through.
     */
    @JavascriptInterface
    public void openIssue(long id, boolean hasPaywall, String token, String url) {
        loadInterstitial();
        ActReader.createInstance(context, id, hasPaywall, token, url);
    }

    /**
     * Same as openIssue, but goes through the reader's free entry point with no paywall flag.
     */
    @JavascriptInterface
    public void openFreeIssue(long id, String token, String url) {
        loadInterstitial();
        ActReader.createInstanceFree(context, id, token, url);
    }

    /**
     * With neither the R.bool.paypal flag nor a non-empty url_buy, the call only logs, and the
     * page gets no feedback.
     */
    @JavascriptInterface
    public void buy(long id) {
        // PayPal enabled: open the cart page
        if (context.getResources().getBoolean(R.bool.paypal)) {
            openBuyPayPal(id);
        }

        // PayPal disabled: use url_buy if it is set
        else {
            String url = context.getString(R.string.url_buy);
            if (!url.equals("")) {
                openBuyUrl(url);
            }
            // can't buy anything
            else {
                Log.e(TAG, "buy - no url " + id);
            }
        }
    }

    /**
     * Opens the buy URL in an external app.
     *
     * @param url buy page url
     */
    private void openBuyUrl(final String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            ((Activity) context).startActivity(myIntent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the PayPal cart page in a webview; asks the user to log in first if there is no token.
     *
     * @param id issue id passed as the ?id param
     */
    private void openBuyPayPal(long id) {
        // Without a token the user is sent to log in instead: ActMain shows its user fragment,
        // ActSection closes itself, and any other activity only logs. Returning here means no cart
        // URL is built without a token.
        String token = UserAuth.getToken(context);
        if (token.equals("")) {
            Toast.makeText(context, context.getResources().getString(R.string.login_to_buy), Toast.LENGTH_LONG).show();
            if (context instanceof ActMain) {
                ((ActMain) context).loadUserFragment();
            }
            else if (context instanceof ActSection) {
                ((ActSection) context).closeActivityNotLoggedIn();
            }
            else {
                Log.e(TAG, "do nothing - unknown activity");
            }
            return;
        }

        // begin url building
        String url = context.getResources().getString(R.string.url_root) + "site/cart";

        // add issue id
        url += "?id=" + id;

        // add locale
        url += "&lang=" + App.getLocale();

        // add auth token
        url += "&token=" + token;

        // start webview
        Activity activity = (Activity) context;
        // The browser is started for result with request code 6015, so the calling activity's
        // onActivityResult receives that code when the browser returns.
        Intent intent = new Intent(activity, ActWebBrowser.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 6015);
    }

    /**
     * Goes through onOpenReaderWebPage so a subclass can change where the page opens, while the
     * interstitial still shows first.
     */
    @JavascriptInterface
    public void openWebPage(String url) {
        loadInterstitial();
        onOpenReaderWebPage(url);
    }

    /**
     * Opens the section directly, with no interstitial.
     */
    @JavascriptInterface
    public void openSection(String sectionId) {
        ActSection.createInstance(context, sectionId);
    }

    /**
     * Opens the given web page in the reader; subclasses may override.
     *
     * @param url page url
     */
    protected void onOpenReaderWebPage(String url) {
        ActReaderWebPage.createInstance(context, url);
    }

    @JavascriptInterface
    public void ok() {
        Log.e(TAG, "OK clicked");
        Toast.makeText(context, "OK clicked", Toast.LENGTH_SHORT).show();
    }

}
