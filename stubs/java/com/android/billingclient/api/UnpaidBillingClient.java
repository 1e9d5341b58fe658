// Part of the Play Billing stand-in (no billing service here): the default client. It connects,
// finds no product and buys nothing; like the library, it answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

class UnpaidBillingClient extends BillingClient {

    private final PurchasesUpdatedListener purchasesListener;

    UnpaidBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Setup always reports OK without reaching any billing service, unlike the library, which
        // connects to Google Play.
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // Every product query answers OK with an empty list, whatever ids or type the params name,
        // where the library returns the matching products from Google Play.
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), Collections.emptyList()));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result(BillingResponseCode.ITEM_UNAVAILABLE, "no product is sold here");
        post(() -> purchasesListener.onPurchasesUpdated(result, null));
        return result;
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing was bought"),
                params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing was bought")));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
