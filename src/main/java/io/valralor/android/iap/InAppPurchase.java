/*
 * Sells one in-app product through Google Play Billing from a lazily created singleton.
 * setUpBillingClient builds the billing client once and connects, and a successful connection
 * queries the product whose id equals the issue id, storing its SkuDetails. purchase only launches
 * the billing flow once that query has stored details; otherwise it shows a no-products toast.
 * Each completed purchase is consumed, then a "BUY" flag for the issue is saved in default
 * preferences and a PUT request reports it to the server, with toasts shown on the activity last
 * passed to purchase. issueId, skuDetails and context are shared across these asynchronous
 * callbacks.
 */
package io.valralor.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.CartResponse;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase {

    /* property singleton */
    private static InAppPurchase instance;

    /**
     * Built on the first setUpBillingClient call and reused after that, so purchase and
     * startConnection must only run after setUpBillingClient.
     */
    private BillingClient billingClient;
    /**
     * Default preferences of the application instance, read when the singleton is created, so they
     * do not depend on which activity calls in.
     */
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
    private SkuDetails skuDetails;
    /**
     * Set when the product query starts, not when purchase is called, so a later setup for another
     * issue changes the SKU matched, the "BUY" key and the server path used by any consume that
     * completes afterwards.
     */
    private String issueId;
    /**
     * Activity from the latest purchase call, used by the consume callback for the server request
     * and its toasts.
     */
    private Context context;

    private InAppPurchase(){

    }

    /**
     * Synchronized so two threads calling it first at the same time cannot create two instances.
     */
    public static synchronized InAppPurchase getInstance(){
        if (InAppPurchase.instance == null)
            InAppPurchase.instance = new InAppPurchase();
        return instance;
    }

    public void purchase(Activity activity) {
        if (skuDetails != null ) {
            // Launch purchase flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // Stored before the flow launches because the purchase result arrives later, through
            // the listener and consume callback that need it.
            context = activity;
            billingClient.launchBillingFlow(activity, billingFlowParams);
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_products), Toast.LENGTH_SHORT).show();
        }
    }

    private void noSKUMessage(){
    }

    private void showUIElements(){
    }

    /*------- Billing Library -------*/
    public void setUpBillingClient(Context activity, String issueId) {


        // The listener is fixed when the client is built, and the context given on later calls is
        // not used for the client.
        if(billingClient == null) {
            billingClient =
                    BillingClient.newBuilder(activity)
                            .setListener(purchaseUpdateListener)
                            .enablePendingPurchases()
                            .build();
        }
        // Runs on every call, even when the client already exists, so each new issue id triggers a
        // fresh connection and product query.
        startConnection(issueId);
    }

    public void startConnection(String issueId){
        // Setup completes asynchronously; only an OK result leads to a query, and a disconnection
        // does nothing, so there is no retry here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                //if success we can launch the queries
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryAvaliableProducts(issueId);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Asks for exactly one INAPP SKU. On a non-OK result or an empty list, skuDetails keeps
     * whatever it held before. For example, id "42" queries ["42"], and a returned SKU "42" is
     * stored.
     */
    private void queryAvaliableProducts(String id_quest){
        issueId = id_quest;
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(id_quest + "");

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null
                                && !skuDetailsList.isEmpty()){
                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                if (skuDetailsList != null) {
                                    for (int j = 0; j < skuDetailsList.size(); j++) {
                                        // Matching ignores case, and if several entries match, the
                                        // last one is kept.
                                        if (skuDetailsList.get(j).getSku().equalsIgnoreCase(issueId))
                                            skuDetails = skuDetailsList.get(j);
                                    }
                                }
                            }
                        }
                    }
                });
    }
    private void updateUI(SkuDetails skuDetail){
        skuDetails = skuDetail;
        if(skuDetail != null) {
            showUIElements();
        }
    }

    /**
     * Gets the result of every billing flow this client launches; only an OK result with a
     * non-null list is handled, so cancelled or failed flows are ignored.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null){
                for (int i = 0; i < purchases.size(); i ++){
                        handleConsumedPurchases(purchases.get(i));
                }
            }
        }
    };

    /**
     * Consuming a purchase lets the same product be bought again. Purchases that are not yet
     * PURCHASED, such as pending ones, return here and are not consumed.
     */
    private void handleConsumedPurchases(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        if(billingClient != null) {
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Written before the server call, so the flag stays set even if the
                        // request fails. With issue id 42 the key is "BUY42".
                        sharedPreferences.edit().putBoolean("BUY" + issueId, true).apply();
                        // The issue id and a fixed last segment form the PUT path; a successful
                        // response shows its success field as a toast.
                        new RequestModel<>(context, Request.Method.PUT,
                                 "https://publisher.example/api/v1/android/checkTimeSubscription/" + issueId + "/12", CartResponse.class,
                                (CartResponse response) -> {
                                    Toast.makeText(context, response.success + "", Toast.LENGTH_SHORT).show();
                                }, (VolleyError error) -> {
                            // Shows the error's localized message when it has one, and its string
                            // form otherwise.
                            if (error != null && error.getLocalizedMessage() != null) {
                                Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }else
                                Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        }
    }

    /**
     * Acknowledges a PURCHASED item once and leaves it unconsumed; an already acknowledged
     * purchase is skipped, and the acknowledge result is not checked.
     */
    private void handleNonConcumablePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if(!purchase.isAcknowledged()){
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                if(billingClient != null)
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    });
            }
        }
    }
}
