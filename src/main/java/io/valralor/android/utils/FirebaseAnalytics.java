/*
 * Each public method puts one string under a fixed key in a Bundle. It passes that Bundle with a
 * fixed event name to log, which forwards it to the Firebase Analytics instance of the given
 * context.
 */
package io.valralor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's analytics events, logged through Firebase Analytics.
 */
public class FirebaseAnalytics {

    public static void sendScreen(Activity activity, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        log(activity, "screen_view", bundle);
    }

    public static void logHomePageCategory(Context context, String category) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        log(context, "home_page_category", bundle);
    }

    public static void logShare(Context context, String content) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", content);
        log(context, "share", bundle);
    }

    private static void log(Context context, String event, Bundle bundle) {
        // A null context drops the event silently, because getInstance needs a context.
        if (context != null) {
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        }
    }
}
