package io.valralor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;

import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.Settings;
import io.valralor.android.utils.LanguageManager;

import java.util.Locale;
import java.util.UUID;

/**
 * The application: holds the settings loaded by the splash screen, the login and keyboard state,
 * the build's flavor, and starts the push and sign-in SDKs.
 */
public class App extends Application {

    private static final String PREF_INSTANCE_UUID = "instance_uuid";

    public static App INSTANCE;

    /**
     * The build's flavor name, read once from R.string.flavor; the variant checks compare it.
     */
    public static String flavor;
    private static boolean hasAds;
    private static boolean fullScreen;

    public Settings settings;
    public final MutableLiveData<Boolean> isLoggedIn = new MutableLiveData<>();
    public final MutableLiveData<Integer> keyboardShown = new MutableLiveData<>();
    public float notificationBarHeightInDpx;

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    @Override
    public void onCreate() {
        INSTANCE = this;
        super.onCreate();

        flavor = getString(R.string.flavor);
        hasAds = getResources().getBoolean(R.bool.has_ads);
        fullScreen = getResources().getBoolean(R.bool.full_screen);
        notificationBarHeightInDpx = getDimensionPixelSize("status_bar_height");

        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * A UUID made on the first call and kept in preferences, so every request of this install
     * carries the same one.
     */
    public synchronized String getInstanceUUID() {
        String uuid = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_INSTANCE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_INSTANCE_UUID, uuid).apply();
        }
        return uuid;
    }

    public int getNavigationBarHeight() {
        return getDimensionPixelSize("navigation_bar_height");
    }

    private int getDimensionPixelSize(String frameworkName) {
        int id = getResources().getIdentifier(frameworkName, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Starts the app again from the splash screen, which reloads the settings in the current
     * language.
     */
    public void restartApp() {
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * No ad SDK is part of this build: there is never an ad to show, so the flow completes at once.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener listener) {
        listener.onShowAdComplete();
    }

    public static Context getContext() {
        return INSTANCE;
    }

    public static String getLocale() {
        return LanguageManager.getInstance(INSTANCE).getLanguage();
    }

    public static CharSequence getLocaleName(Context context, String code) {
        if (INSTANCE.settings != null && INSTANCE.settings.languages != null) {
            for (Language language : INSTANCE.settings.languages) {
                if (language.isCode(code)) {
                    return language.name;
                }
            }
        }
        return new Locale(code).getDisplayLanguage();
    }

    public static void setLocale(String code) {
        LanguageManager.getInstance(INSTANCE).selectLanguage(code);
    }

    public static boolean hasAds() {
        return hasAds;
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Run after each page in full-screen mode: keeps the page's top clear of the status bar.
     */
    public static String getFullScreenJS() {
        return "javascript:document.body.style.paddingTop='" + (int) (INSTANCE.notificationBarHeightInDpx
                / INSTANCE.getResources().getDisplayMetrics().density) + "px';";
    }

    public static boolean canSwipeBetweenCategories() {
        return INSTANCE.settings.options.canSwipeBetweenCategories();
    }

    private static boolean is(String name) {
        return TextUtils.equals(flavor, name);
    }

    public static boolean isDan() { return is("dan"); }
    public static boolean isVecer() { return is("vecer"); }
    public static boolean isCedevita() { return is("cedevita"); }
    public static boolean isBoom93() { return is("boom93"); }
    public static boolean isMapApp() { return is("mapapp"); }
    public static boolean isTripFoumi() { return is("tripfoumi"); }
    public static boolean isPodcast() { return is("podcast"); }
    public static boolean isKrik() { return is("krik"); }
    public static boolean isFKPartizan() { return is("fkpartizan"); }
    public static boolean isGeopoetika() { return is("geopoetika"); }
    public static boolean isSatMedia() { return is("satmedia"); }
    public static boolean isOslobodjenje() { return is("oslobodjenje"); }
    public static boolean isFonet() { return is("fonet"); }
    public static boolean isHanzaMedia() { return is("hanzamedia"); }
    public static boolean isGnkDinamo() { return is("gnkdinamo"); }
    public static boolean isGhana() { return is("ghana"); }
    public static boolean isEsake() { return is("esake"); }
    public static boolean isPeristeri() { return is("peristeri"); }
    public static boolean isHKS() { return is("hks"); }
    public static boolean isZginfo() { return is("zginfo"); }
    public static boolean isDnevnohr() { return is("dnevnohr"); }
    public static boolean isVijesti() { return is("vijesti"); }
    public static boolean isRts() { return is("rts"); }
    public static boolean isVidi() { return is("vidi"); }
    public static boolean isCorkCity() { return is("corkcity"); }
    public static boolean isSeha() { return is("seha"); }
}
