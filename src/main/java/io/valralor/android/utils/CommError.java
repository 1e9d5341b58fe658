package io.valralor.android.utils;

import android.text.TextUtils;

import com.android.volley.VolleyError;

/**
 * Turns a Volley error into text for the user: the backend's message when there is one.
 */
public class CommError {

    public static String volleyErrorToString(VolleyError error) {
        if (!TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        if (error.networkResponse != null) {
            return "HTTP " + error.networkResponse.statusCode;
        }
        return error.getClass().getSimpleName();
    }
}
