package io.valralor.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import io.valralor.android.R;

/**
 * Shows one web page (or, with an id, a match page) in a BrowserFragment.
 * Extras: "ARG_URL", "ARG_ID" and "NOTIFICATION" (opened from a push: leaving goes home).
 */
public class BrowserActivity extends PushTargetActivity {

    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_ID = "ARG_ID";

    public static void start(Context context, String url) {
        Intent intent = getIntent(context, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent getIntent(Context context, String url) {
        return new Intent(context, BrowserActivity.class).putExtra(ARG_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, BrowserFragment.getInstance(
                            getIntent().getStringExtra(ARG_URL), getIntent().getStringExtra(ARG_ID)))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BrowserFragment && ((BrowserFragment) fragment).webView != null
                && ((BrowserFragment) fragment).webView.canGoBack()) {
            ((BrowserFragment) fragment).webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
