package io.valralor.android.dev.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.intellex.pcpress.R;

import io.valralor.android.App;

public class ChromeCustomTab {

    private final static String TAG = "ChromeCustomTab";

    /**
     * Opens URL in a Chrome Custom Tab. Errors are only logged.
     *
     * @param context context used to launch the tab
     * @param url url to open
     */
    public static void openTab(Context context, String url) {

        // openTab url in Custom Tab
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(App.getContext().getResources().getColor(R.color.primary));
            CustomTabsIntent customTabsIntent = builder.build();

            customTabsIntent.launchUrl(context, Uri.parse(url));
        }

        catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

}
