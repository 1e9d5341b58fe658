/*
 * Shows a splash screen, with a looping video for some app variants, while it fetches the app
 * settings over the network, then sends the user to the next screen. The settings request reports
 * back to onResponse or onErrorResponse. onResponse stores the settings in App.INSTANCE, then
 * either asks for a language or calls nextStep after a one-second delay. nextStep applies a
 * language and picks the target: a login screen, a notification target, a deep-linked menu, an
 * article, a web page, or HomeActivity. Every exit goes through startIntent, which can wait for an
 * app-open ad before starting the target and finishing this activity.
 */
package io.valralor.android.controllers;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.notifications.NotificationPresenter;
import io.valralor.android.notifications.fcm.TopicsRepository;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.request.model.ArticleSearchResult;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;
import io.valralor.android.request.model.Settings;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.UserAuth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends BaseActivity implements Response.Listener, Response.ErrorListener {

    private static final String TAG = "SplashActivity";

    /**
     * Root view of the splash layout; the retry Snackbar is anchored to it when the settings fail
     * to load.
     */
    private View view;
    /**
     * Set to true when the settings request fails and back to false when settings arrive. The
     * offline fallback writes it, as true, to the offlineMode preference before calling
     * onResponse, which then resets the field to false.
     */
    private boolean offlineMode = false;
    /**
     * The ad wait of setupOpenAds, cancelled when the splash is destroyed.
     */
    private CountDownTimer countDownTimer;

    /**
     * Only the variants for which App.isKrik or App.isFKPartizan return true get the video layout
     * and the looping player.
     */
    private boolean hasVideo() {
        return App.isKrik() || App.isFKPartizan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must contain R.id.splash_main_view, since it is looked up right after this
        // line whichever layout was chosen.
        setContentView(hasVideo() ? R.layout.splash_activity_video : R.layout.splash_activity);

        view = findViewById(R.id.splash_main_view);

        if (hasVideo()) {
            VideoView videoHolder = findViewById(R.id.video_view);

            // Pokretanje videa
            String uri = "android.resource://" + getPackageName() + "/" + R.raw.splash_video;
            // Plays a video bundled as a resource of this package, addressed by an
            // android.resource URI built from the package name.
            videoHolder.setVideoURI(Uri.parse(uri));

            // Playback starts in the prepared callback, so it begins only once the media has
            // loaded.
            videoHolder.setOnPreparedListener(mp -> {
                mp.start();
            });

            // Video se ponavlja u krug
            videoHolder.setOnCompletionListener(mp -> mp.start());

            // SurfaceView se inace crta ispod normalnih Viewova
            videoHolder.setZOrderOnTop(true);
        }

        // Settings are requested in every case; the video keeps playing until routing finishes
        // this activity.
        loadContent();
    }

    // Ovde se ucitavaju podesavanja
    private void loadContent() {
        // The map-app variant asks a different settings endpoint; both responses are parsed as
        // Settings.
        String url = "https://cms.example/api/v1/android/" + (App.isMapApp() ? "getSettingsMapApp" : "getSettings");
        // This activity is both the success and the error listener, so the result arrives in
        // onResponse or onErrorResponse. No reference to the request object is kept, and the retry
        // action simply calls loadContent again.
        new RequestModel<Settings>(this, Request.Method.GET, url, Settings.class, this, this);
    }

    private MenuItem[] hanzaLeftMenuForTesting(Settings settings) {
        MenuItem[] newLeftMenu = new MenuItem[settings.languages[0].leftMenus.length + 1];

        int newMenuIndex = settings.languages[0].leftMenus.length;
        for (int i = 0; i < settings.languages[0].leftMenus.length; i++) {
            newLeftMenu[i] = settings.languages[0].leftMenus[i];
        }

        newLeftMenu[newMenuIndex] = new MenuItem();
        newLeftMenu[newMenuIndex].id = 11;
        newLeftMenu[newMenuIndex].title = "Moja izdanja";
        newLeftMenu[newMenuIndex].sort = 11;
        newLeftMenu[newMenuIndex].type = MenuType.my_issues;
        newLeftMenu[newMenuIndex].icon = "ic_download";
        newLeftMenu[newMenuIndex].url = null;
        newLeftMenu[newMenuIndex].rightMenu = new MenuItem[0];

        return newLeftMenu;
    }

    /**
     * Handles both response types this activity asks for: Settings from loadContent, and
     * ArticleDetails from the notification path in nextStep.
     */
    @Override
    public void onResponse(Object response) {
        if (response instanceof Settings) {
            Settings settings = (Settings) response;

            // Settings are stored globally before any routing, because selectLanguage,
            // getDefaultLanguageCode and nextStep all read App.INSTANCE.settings.
            App.INSTANCE.setSettings(settings);

            // The language dialog appears only when no language is selected and the settings allow
            // several languages. Otherwise routing continues after a one-second delay, so the
            // splash stays on screen.
            if (settings.getSelectedLanguage() == null && settings.options.multilanguage) {
                selectLanguage();
            } else {
                new Handler(getMainLooper()).postDelayed(this::nextStep, 1000);
            }

            offlineMode = false;
        }

        // An ArticleDetails response comes from the notification request in nextStep. Its url is
        // opened outside the app, and an installed package whose name contains "chrome" is
        // preferred.
        if (response instanceof ArticleDetails) {
            Uri webpage = Uri.parse(((ArticleDetails) response).url);

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, webpage);

            boolean urlHandled = false;

            PackageManager pm = getPackageManager();
            // MATCH_ALL lists every activity that can view the URL, not only the default one.
            List<ResolveInfo> browserList = pm
                    .queryIntentActivities(viewIntent,
                            PackageManager.MATCH_ALL);

            // When no handler is found, the generic view intent is still sent through startIntent.
            if (browserList == null || browserList.isEmpty()) {
                startIntent(new Intent(Intent.ACTION_VIEW, webpage));
                urlHandled = true;
            } else {
                for (int i = 0; i < browserList.size(); i++) {
                    // A matching package is started through its own launch intent, with the
                    // article URL as its data, and this activity finishes.
                    if (browserList.get(i).activityInfo.packageName
                            .contains("chrome")) {
                        Intent browserIntent = pm
                                .getLaunchIntentForPackage(browserList.get(i).activityInfo.packageName);
                        browserIntent.setData(webpage);
                        startActivity(browserIntent);
                        finish();
                        urlHandled = true;
                    }
                }
            }

            // When handlers exist but none has "chrome" in its package name, the generic view
            // intent is used instead.
            if (!urlHandled) {
                startIntent(new Intent(Intent.ACTION_VIEW, webpage));
            }
        }
    }

    /**
     * Shows a dialog that can't be cancelled, listing the configured languages. The tapped index
     * is used to index settings.languages, so getLanguageList must return the names in the same
     * order.
     */
    private void selectLanguage() {
        new AlertDialog.Builder(this)
                .setItems(App.INSTANCE.settings.getLanguageList(), (dialog, which) -> {
                    dialog.dismiss();

                    LanguageManager.getInstance(this).selectLanguage(App.INSTANCE.settings.languages[which].getCode());
                    // Topic subscriptions are refreshed after the language is saved and before
                    // routing continues.
                    TopicsRepository.getInstance(this).setTopics();

                    nextStep();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Called when the settings request fails, or the notification article request in a build
     * without the offline-mode resource flag. Without the flag, an indefinite Snackbar offers a
     * retry that sends the settings request again. With the flag, built-in offline settings are
     * used instead.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        offlineMode = true;
        if (!getResources().getBoolean(R.bool.has_got_offline_mode)) {
            Snackbar snackbar = Snackbar
                    .make(view, getString(R.string.error_network_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.retry), view -> loadContent());

            snackbar.show();
        } else {
            Settings settings = Settings.getOfflineModeSettings();
            // Stores the offline flag, which is true at this point, in the default shared
            // preferences.
            PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).edit().putBoolean("offlineMode", offlineMode).apply();

            LanguageManager languageManager = LanguageManager.getInstance(this);
            // The first language of the offline settings is selected and applied, then those
            // settings go through the normal onResponse path.
            languageManager.selectLanguage(settings.languages[0].getCode());
            languageManager.applyLanguage();

            onResponse(settings);
        }
    }

    /**
     * Returns the language to force. The Esake variant always gets a fixed code. Otherwise it
     * returns the code of the language marked as default, or the only language when exactly one
     * exists and none is marked. It returns an empty string when nothing applies, for example two
     * languages with no default.
     */
    private String getDefaultLanguageCode() {
        if (App.isEsake()) {
            return "grk";
        }

        String code    = "";

        for (Language language : App.INSTANCE.settings.languages) {
            // There is no break, so if several languages are marked as default, the last one wins.
            if (language.isDefault()) {
                code = language.getCode();
            }
        }

        if (code.equals("") && App.INSTANCE.settings.languages.length == 1) {
            code = App.INSTANCE.settings.languages[0].getCode();
        }

        return code;
    }

    /**
     * Sends the user to the first real screen. It runs after the settings delay or after a
     * language is picked, and always reads the settings stored in App.INSTANCE.
     */
    private void nextStep() {
        String code = getDefaultLanguageCode();

        Log.d(TAG, "nextStep: code = " + code);

        // An empty code, or a language the user already chose, leaves the choice untouched.
        if (!code.equals("") && App.INSTANCE.settings.getSelectedLanguage() == null) {
            LanguageManager languageManager = LanguageManager.getInstance(this);
            languageManager.selectLanguage(code);
            languageManager.applyLanguage();
        }

        // The Cedevita variant requires a login first. An unauthenticated user is sent to
        // UserActivity, started directly rather than through startIntent, so there is no ad and no
        // task-clearing flags.
        if (App.isCedevita() && !UserAuth.isLoggedIn(this)) {
            startActivity(new Intent(this, UserActivity.class));
            finish();
        } else if (NotificationPresenter.isFromNotification(getIntent().getExtras())) {
            if (App.isVecer()) {
                // Offline settings would only route back here and ask again, so in an offline-mode
                // build a failed article request opens the notification's own screen instead.
                new RequestModel<ArticleDetails>(this, Request.Method.GET, "https://cms.example/api/v1/android/getArticle/" + getIntent().getExtras().getString("param"), ArticleDetails.class, this, error -> {
                    if (getResources().getBoolean(R.bool.has_got_offline_mode)) {
                        startIntent(NotificationPresenter.getNotificationIntent(this, getIntent().getExtras()));
                    } else {
                        onErrorResponse(error);
                    }
                });
            } else {
                startIntent(NotificationPresenter.getNotificationIntent(this, getIntent().getExtras()));
            }
        } else if (getIntent().getData() != null && getIntent().getData().isHierarchical() && !TextUtils.isEmpty(getIntent().getDataString())) {
            // Web browsing
            Uri data = Uri.parse(getIntent().getDataString());

            // Deep link. A left_menu query value made only of digits opens HomeActivity on that
            // menu; for example ?left_menu=5 passes ARG_LEFT_MENU 5. Any other value moves on to
            // the param check.
            String menu = data.getQueryParameter("left_menu");

            if (!TextUtils.isEmpty(menu) && menu.matches("\\d+")) {
                // Zelimo da prvo otvorimo HomeActivity sa odredjenim menijem; startIntent finishes
                // the splash, after the ad when ads are on.
                startIntent(new Intent(this, HomeActivity.class)
                                .putExtra("ARG_LEFT_MENU", Integer.parseInt(menu))
                );
            } else {
                // A non-empty param is treated as an article id. If it isn't an integer, parseInt
                // throws and the link is shown in BrowserActivity instead.
                String param = data.getQueryParameter("param");

                if (param != null && !TextUtils.isEmpty(param)) {
                    // Ovo znaci da je u pitanju clanak i da ne treba da prikazujemo ga u BrowserActivity

                    try {
                        startIntent(ArticlesActivity.getIntent(this, Integer.parseInt(param), null, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                        startIntent(BrowserActivity.getIntent(this, getIntent().getData().toString()));
                    }
                } else {
                    // Any other URL: one specific address opens HomeActivity with the task
                    // cleared, and everything else is sent to the server to see whether it maps to
                    // an article.
                    String url = getIntent().getData().toString();

                    if (url.equals("http://audio-portal.example")) {
                        Intent intent = new Intent(this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // POSTs the URL to getArticleId. A found result opens ArticlesActivity for
                        // the returned id; not found, or any error, opens the URL in
                        // BrowserActivity, so the user leaves the splash in every case.
                        new RequestModel<ArticleSearchResult>(this, Request.Method.POST, "https://cms.example/api/v1/android/getArticleId", ArticleSearchResult.class, result -> {
                            if (result.found) {
                                startIntent(ArticlesActivity.getIntent(this, result.articleId));
                            } else {
                                startIntent(BrowserActivity.getIntent(this, url));
                            }
                        }, error -> startIntent(BrowserActivity.getIntent(this, url))) {
                            @Override
                            protected Map<String, String> getParams() {
                                // getParams is overridden to add the url form field. A null map
                                // from the parent is replaced with a new one so that put cannot
                                // fail.
                                Map<String, String> params = super.getParams();

                                if (params == null) {
                                    params = new HashMap<>();
                                }

                                params.put("url", url);

                                return params;
                            }
                        };
                    }
                }
            }
        } else {
            // No login gate, notification or link applies, so HomeActivity opens.
            startIntent(new Intent(this, HomeActivity.class));
        }
    }

    /**
     * Single exit path for routing. When ads are enabled, starting the target is delayed by
     * setupOpenAds. Otherwise the target starts in a new, cleared task, so Back does not return to
     * the splash, and this activity finishes.
     */
    private void startIntent(Intent intent) {
        if (App.hasAds()) {
            setupOpenAds(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // A user who leaves during the ad wait is not sent on to the target.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Waits two seconds, then asks App to show an app-open ad, and starts the target only when the
     * ad flow reports it is done. On this path the target intent gets no task-clearing flags.
     */
    private void setupOpenAds(Intent intent) {
        // Create a timer so the SplashActivity will be displayed
        countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Empty for CountdownTimer
            }

            @Override
            public void onFinish() {
                Application application = getApplication();

                // If the application is not an instance of App, log an error message and
                // start the next activity without showing the app open ad.
                if (!(application instanceof App)) {
                    // If the Application is not an App, the ad is skipped and the target starts at
                    // once.
                    Log.e("TAG", "Failed to cast application to MyApplication.");
                    startMainActivity(intent);
                    return;
                }

                // Show the app open ad.
                ((App) application)
                        .showAdIfAvailable(
                                SplashActivity.this,
                                new App.OnShowAdCompleteListener() {
                                    @Override
                                    public void onShowAdComplete() {
                                        startMainActivity(intent);
                                    }
                                });
            }
        };
        countDownTimer.start();
    }

    /**
     * Starts the target and finishes the splash; setupOpenAds calls it on the ad path.
     */
    public void startMainActivity(Intent intent) {
        // Start the main activity
        startActivity(intent);

        // Close this activity
        finish();
    }

    public void setupVideoView() {

    }
}
