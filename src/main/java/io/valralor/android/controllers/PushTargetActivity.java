package io.valralor.android.controllers;

import android.content.Intent;

import io.valralor.android.notifications.NotificationPresenter;

/**
 * A screen a push notification opens (extra "NOTIFICATION"): back leaves it, and leaving it while it
 * is alone in its task opens the app.
 */
public class PushTargetActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(NotificationPresenter.NOTIFICATION, false)) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        if (getIntent().getBooleanExtra(NotificationPresenter.NOTIFICATION, false) && isTaskRoot()) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        super.finish();
    }
}
