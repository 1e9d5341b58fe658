package io.valralor.android.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen views for audience measurement. Its SDK is not part of this build: the names are
 * recorded here.
 */
public class AudienceAnalytics {

    public static final List<String> sent = new ArrayList<>();

    public static void send(Activity activity, String screenName) {
        sent.add(screenName);
    }
}
