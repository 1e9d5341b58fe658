package io.valralor.android.notifications.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The live notifications the user stopped, kept in the default preferences, so later updates of a
 * stopped live notification (same id) are not shown again.
 */
public class FcmStopFilter {

    private static final String PREF_KEY_STOPPED_IDS = "stopped live notifications";

    private final SharedPreferences preferences;

    public FcmStopFilter(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isStopped(int notificationId) {
        return preferences.getStringSet(PREF_KEY_STOPPED_IDS, Collections.<String>emptySet())
                .contains(String.valueOf(notificationId));
    }

    public void stop(int notificationId) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> stopped = new HashSet<>(preferences.getStringSet(PREF_KEY_STOPPED_IDS, Collections.<String>emptySet()));
        stopped.add(String.valueOf(notificationId));
        preferences.edit().putStringSet(PREF_KEY_STOPPED_IDS, stopped).apply();
    }
}
