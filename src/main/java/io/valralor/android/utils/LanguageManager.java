package io.valralor.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Keeps the user's language (a Language.getCode() code) in the default preferences of the
 * context it is bound to, and applies it to a context.
 */
public class LanguageManager {

    private static final String PREF_LANGUAGE = "selected_language";

    private final Context context;

    private LanguageManager(Context context) {
        this.context = context;
    }

    public static LanguageManager getInstance(Context context) {
        return new LanguageManager(context);
    }

    public void selectLanguage(String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LANGUAGE, code).commit();
    }

    /**
     * The stored code, or null when no language was chosen yet.
     */
    public String getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, null);
    }

    /**
     * Makes the stored language the default locale and returns a context configured for it; the
     * bound context itself when none is stored.
     */
    public Context applyLanguage() {
        String code = getLanguage();
        if (TextUtils.isEmpty(code)) {
            return context;
        }
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
