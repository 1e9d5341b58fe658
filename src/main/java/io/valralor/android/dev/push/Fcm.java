package io.valralor.android.dev.push;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import io.valralor.android.utils.Constants;

/**
 * Turns FCM push on and off for this device and remembers the choice as a status (1 on, 0 off)
 * in the default preferences.
 */
public class Fcm {

    private static final String TAG = "Fcm";

    private final Context context;

    public Fcm(FragmentActivity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * Lets FCM create its token (again) and fetches it.
     */
    public void register() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> Log.d(TAG, "token: " + token));
        setStatus(1);
    }

    /**
     * Deletes the token, so nothing more is delivered, and keeps FCM from making a new one at
     * the next start.
     */
    public void unregister() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseMessaging.getInstance().deleteToken();
        setStatus(0);
    }

    /**
     * The stored status; push counts as on (1) until it is turned off.
     */
    public int checkStatus() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.PREF_FCM_STATUS, 1);
    }

    private void setStatus(int status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(Constants.PREF_FCM_STATUS, status).apply();
    }
}
