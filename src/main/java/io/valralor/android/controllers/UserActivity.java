/*
 * Shows the user screen from the user_activity layout and leaves all other behaviour to
 * BaseActivity.
 */
package io.valralor.android.controllers;

import android.os.Bundle;

import io.valralor.android.R;

public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity);
    }


    // logo shouldn't do anything for user activity
    @Override
    protected void onLogoClick() {

    }
}
