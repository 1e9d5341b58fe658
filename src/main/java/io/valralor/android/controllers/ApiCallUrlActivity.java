package io.valralor.android.controllers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;

import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.BaseResponse;
import io.valralor.android.utils.Constants;

/**
 * Opened from a notification that carries an apiCallUrl: calls that URL, then opens the
 * notification's own target whether the call succeeded or not. Shows nothing itself.
 */
public class ApiCallUrlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String apiCallUrl = getIntent().getStringExtra(Constants.NOTIFICATION_DATA_KEY_API_CALL_URL);
        new RequestModel<>(this, Request.Method.GET, apiCallUrl, BaseResponse.class,
                response -> openTarget(), error -> openTarget());
    }

    private void openTarget() {
        Intent target = getIntent().getParcelableExtra(Constants.NOTIFICATION_DATA_KEY_MAIN_INTENT);
        startActivity(target);
        finish();
    }
}
