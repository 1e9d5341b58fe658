/*
 * Covers the issue screens under Robolectric against the stub backend. It tests opening an issue
 * by id, error toasts for unknown or unreachable issues and categories, saving an issue's pages
 * through the download manager into the saved-issues database, and buying through the billing
 * client. Each test starts from Reader.freshProcess. Each ends by clearing
 * BillingClient.Builder.factory and making the backend reachable again, so a paid store or an
 * outage set by one test does not carry into the next. PaidStore is a BillingClient whose calls
 * all answer at once with success, which lets the purchase path run to its end.
 */
package io.valralor.android.controllers.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;


import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.saved.DBSavedIssues;
import io.valralor.android.controllers.saved.Reader;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.utils.Constants;
import io.valralor.android.utils.JSInterfaceBase;

@RunWith(RobolectricTestRunner.class)
public class IssuesActivityTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Before
    public void fresh() throws ReflectiveOperationException {
        Reader.freshProcess();
    }

    @After
    public void reset() {
        BillingClient.Builder.factory = null;
        StubBackend.setReachable(true);
    }

    @Test
    public void pageOpensTheIssueFromTheFlavorsHost() {
        // The test expects this flavor to send the issue request to publisher-one.example; the
        // issue's name and its three pages are then shown.
        App.flavor = "hanzamedia";
        IssuesActivity issues = Reader.openIssue(Launch.home("en"), "1");

        assertEquals("publisher-one.example", StubBackend.last("/getIssue/1").get("host"));
        assertEquals("Weekly Magazine 1/2024", ((TextView) issues.findViewById(R.id.issue_name)).getText().toString());
        assertEquals(3, Reader.layOut(issues.findViewById(R.id.issue_pages)).getChildCount());
    }

    @Test
    public void unknownOrUnreachableIssueShowsTheError() {
        HomeActivity home = Launch.home("en");
        JSInterfaceBase page = Reader.bridge(Reader.homePage(home));

        // An unknown id gives a toast naming it. With the backend unreachable, the second toast is
        // the generic loading error and no activity starts.
        page.openIssue("99");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Issue 99 not found", ShadowToast.getTextOfLatestToast());

        StubBackend.setReachable(false);
        page.openIssue("1");
        // The wait is on the toast count rather than on any toast, because the first toast stays
        // the latest one until the second appears.
        Wait.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(home.getString(R.string.error_loading_issue), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void savingQueuesThePagesAndSaysWhenAllAreSaved() throws Exception {
        IssuesActivity issues = Reader.openIssue(Launch.home("en"), "1");

        // Save queues one download per page. Reader.download is given the page count, 3, and
        // returns the manager that holds the requests.
        issues.findViewById(R.id.issue_save).performClick();
        DownloadManager manager = Reader.download(issues, 3);
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(issues.getString(R.string.issue_saved_successfully), ShadowToast.getTextOfLatestToast());
        // Request 1 is the second page. Its source is issue1-2.png, and its destination is the
        // same file as the second saved page's image, stored under .issuestore/1 as 1_2.jpg.
        assertEquals("https://backend.example/images/issue1-2.png", shadowOf(shadowOf(manager).getRequest(1)).getUri().toString());
        List<SavedIssue> pages = DBSavedIssues.getInstance(issues).getAll(DBSavedIssues.TYPE_PAGE);
        assertEquals(3, pages.size());
        assertEquals(new File(shadowOf(shadowOf(manager).getRequest(1)).getDestination().getPath()), new File(pages.get(1).image));
        assertTrue(pages.get(1).image.endsWith("/Pictures/.issuestore/1/1_2.jpg"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(issues);
        // After the last page the downloading flag is cleared; the default of true makes this
        // assertion fail if the flag is missing.
        assertFalse(prefs.getBoolean(Constants.PREF_KEY_IS_ISSUE_CURRENTLY_DOWNLOADING, true));
        assertEquals(2, prefs.getInt(Constants.PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES, 0)); // the last page ends the count
    }

    @Test
    public void buyingFindsNoProductAtTheStore() {
        IssuesActivity issues = Reader.openIssue(Launch.home("en"), "1");
        // Counts the subscription reports sent so far, to show that a purchase which finds no
        // product adds none.
        int sent = Reader.sent("/checkTimeSubscription/1/12");
        shadowOf(Looper.getMainLooper()).idle(); // the store answers the product query

        issues.findViewById(R.id.issue_buy).performClick();

        assertEquals(issues.getString(R.string.no_products), ShadowToast.getTextOfLatestToast());
        // With the default billing client no product is found, which gives a no_products toast, no
        // BUY1 flag and no new report.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(issues).contains("BUY1"));
        assertEquals(sent, Reader.sent("/checkTimeSubscription/1/12"));
    }

    @Test
    public void paidPurchaseIsConsumedRecordedAndSent() {
        // Every billing client is now built as a PaidStore, which receives the purchases listener
        // the app passes in.
        BillingClient.Builder.factory = PaidStore::new;
        IssuesActivity issues = Reader.openIssue(Launch.home("en"), "3");

        issues.findViewById(R.id.issue_buy).performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);

        // The test expects the purchase result toast to read true, the issue to be flagged as
        // bought under BUY3, and a PUT report to be sent for issue 3.
        assertEquals("true", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(issues).getBoolean("BUY3", false));
        assertEquals("PUT", StubBackend.last("/checkTimeSubscription/3/12").get("method"));
    }

    @Test
    public void pageLoadsTheIssuesListOrItsMessage() {
        WebView page = Reader.homePage(Launch.home("en"));

        // openIssues loads the category's issues as HTML whose entries call WAI.openIssue with
        // their ids; an unknown category gives a toast instead.
        Reader.bridge(page).openIssues("10");
        Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("WAI.openIssue('1')") && html.contains("Weekly Magazine 2/2024"));

        Reader.bridge(page).openIssues("99");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Category 99 not found", ShadowToast.getTextOfLatestToast());
    }

    /** The billing stand-in made paid: it sells the product with the issue's id and the purchase goes through. */
    private static class PaidStore extends BillingClient {
        /**
         * One success result shared by every answer.
         */
        private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        private final com.android.billingclient.api.PurchasesUpdatedListener listener;

        PaidStore(com.android.billingclient.api.PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener l) {
            // Reports setup as finished at once, on the caller's thread.
            l.onBillingSetupFinished(OK);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
            try {
                // Offers one in-app product whose id, 3, is the issue's id, so the purchase of
                // issue 3 finds it; a JSON error fails the test.
                l.onSkuDetailsResponse(OK, Collections.singletonList(new SkuDetails("{\"productId\":\"3\",\"type\":\"inapp\"}")));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                // Skips any store screen: it reports one purchase with token token-3 straight to
                // the app's listener, then returns success.
                listener.onPurchasesUpdated(OK, Collections.singletonList(new Purchase("{\"purchaseToken\":\"token-3\"}", "")));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return OK;
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
            // Consuming succeeds and hands back the purchase's own token.
            l.onConsumeResponse(OK, params.getPurchaseToken());
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        }
    }
}
