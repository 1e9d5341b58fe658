/*
 * Keeps the login session (token, auth type, email and names) in the default shared preferences.
 * It answers login state from the token alone and mirrors login and logout onto
 * App.INSTANCE.isLoggedIn.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.valralor.android.App;
import io.valralor.android.request.model.Login;

public class UserAuth {

    /**
     * Auth type values stored by login; getType returns 0 when none is stored.
     */
    public static final int TYPE_CLASSIC = 1;
    public static final int TYPE_FACEBOOK = 2;
    public static final int TYPE_GOOGLE = 3;

    private static final String TOKEN = "auth_token";
    private static final String TYPE = "auth_type";

    private static final String EMAIL = "user_email";
    private static final String FIRST_NAME = "user_first_name";
    private static final String LAST_NAME = "user_last_name";

    /**
     * Returns "" rather than null when no token is stored; RetrofitInstance then sends no
     * X-Authorized header.
     */
    public static String getToken(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN, ""); }

    public static int getType(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getInt(TYPE, 0); }

    public static void login(Context context, Login login, int authType) {
        // commit() writes synchronously, so the token is stored before isLoggedIn changes and
        // observers reading getToken see it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TOKEN, login.token)
                .putString(EMAIL, login.email)
                .putString(FIRST_NAME, login.firstName)
                .putString(LAST_NAME, login.lastName)
                .putInt(TYPE, authType)
                .commit();

        App.INSTANCE.isLoggedIn.setValue(true);
    }

    public static String getFirstName(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getString(FIRST_NAME, ""); }

    public static String getLastName(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_NAME, ""); }

    public static String getEmail(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getString(EMAIL, ""); }

    public static boolean isLoggedIn(Context context) {
        // A stored empty token counts as logged out, the same as a missing one.
        return !TextUtils.isEmpty(getToken(context));
    }


    public static void logout(Context context){
        // Every session key is removed, so the getters fall back to "" and getType to 0.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(TOKEN)
            .remove(TYPE)
            .remove(EMAIL)
            .remove(FIRST_NAME)
            .remove(LAST_NAME)
            .commit();

        App.INSTANCE.isLoggedIn.postValue(false);
    }

    private static final String TAG = "UserAuth";
}
