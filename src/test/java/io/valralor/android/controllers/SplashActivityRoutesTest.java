/*
 * Starts the splash screen with app links, notification extras and offline builds, and follows the
 * screen it starts next. Link tests check the target activity and its extras, and for the home
 * screen the page it shows. The offline tests swap in a Resources shadow that reports the
 * offline-mode flag as true and make the stub backend unreachable. A reflected field turns ads on
 * to check that the splash still starts its route after the ad has run.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.utils.LanguageManager;

/** Where the splash screen sends a user who opens a link of the app, and a build with offline mode. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityRoutesTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * Offline tests make the backend unreachable; it is reset after each test so later tests reach
     * it again.
     */
    @After
    public void reachable() {
        StubBackend.setReachable(true);
    }

    private static Intent open(String link) {
        // Fixes the language to English before each launch, so titles and URLs asserted afterwards
        // are the English ones.
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        return Launch.splash(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void leftMenuLinkOpensHomeOnThatItem() {
        // A left_menu query routes to the home screen.
        Intent next = open("https://news.example/?left_menu=105");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Home opens on the menu item with that id, e.g. 105 shows the "About us" page from the
        // backend's /pages/105.
        Wait.until(() -> shown(home) instanceof BrowserFragment);
        assertEquals("About us", home.getSupportActionBar().getTitle());
        assertEquals("https://backend.example/pages/105", ((BrowserFragment) shown(home)).webView.getUrl());
    }

    @Test
    public void articleLinksOpenTheArticleAndOtherLinksThePage() {
        // A "param" query gives the article id directly, with no backend call.
        Intent param = open("https://news.example/info.php?param=2");
        assertEquals(ArticlesActivity.class.getName(), param.getComponent().getClassName());
        assertEquals(2, param.getIntExtra("ARG_ARTICLE", 0));

        Intent article = open("https://news.example/article/3");
        // An /article/ path is resolved by posting the URL-encoded link to /getArticleId, whose
        // answer, 3 here, becomes the article extra.
        assertTrue(StubBackend.last("/getArticleId").get("body").startsWith("url=https%3A%2F%2Fnews.example%2Farticle%2F3"));
        assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(3, article.getIntExtra("ARG_ARTICLE", 0));

        // Any other link on the site opens in the in-app browser with the link unchanged.
        Intent page = open("https://news.example/contact");
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://news.example/contact", page.getStringExtra("ARG_URL"));
    }

    /** A build whose R.bool.has_got_offline_mode is true. */
    @Implements(Resources.class)
    public static class OfflineBuild extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only the offline-mode id is forced to true; every other id goes to the real method
            // through a direct reflector, which bypasses this shadow and so cannot call back into
            // it.
            return id == R.bool.has_got_offline_mode || reflector(Real.class, real).getBoolean(id);
        }

        @ForType(value = Resources.class, direct = true)
        interface Real {
            boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = OfflineBuild.class)
    public void offlineBuildGoesHomeInItsFirstLanguageAndOffersRetry() {
        StubBackend.setReachable(false);
        // With no launch intent and no backend, the offline build still routes to the home screen
        // and picks the first language, English.
        Intent next = Launch.splash(null);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("en", LanguageManager.getInstance(App.INSTANCE).getLanguage());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The drawer shrinks to one item, and the menu page's web view loads the base URL.
        assertEquals(1, Launch.drawerItems(home).size());
        Wait.until(() -> home.menuPagesFragment.fragmentToSelect != null && home.menuPagesFragment.fragmentToSelect.onWebView.getValue() != null);
        assertEquals(home.getString(R.string.base_url), home.menuPagesFragment.fragmentToSelect.onWebView.getValue().getUrl());
        TextView message = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(home.getString(R.string.error_network_connection), message.getText().toString());
        // The default read is true, so false means the preference was written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getBoolean("offlineMode", true));

        // The snackbar's retry action starts the splash screen again.
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith("SplashActivity"));
    }

    @Test
    public void withAdsTheSplashStaysUntilTheAdHasRun() throws Exception {
        // hasAds is a static field set through reflection, so null stands for the instance.
        Field ads = App.class.getDeclaredField("hasAds");
        ads.setAccessible(true);
        ads.setBoolean(null, true);
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/?left_menu=105"))).setup().get();
        // The splash finishes only after the ad, so the test polls before reading which screen it
        // started.
        Wait.until(splash::isFinishing);
        assertEquals(105, shadowOf(splash).getNextStartedActivity().getIntExtra("ARG_LEFT_MENU", 0));
    }

    @Test
    @Config(shadows = OfflineBuild.class)
    public void offlineArticleVariantOpensTheNotifiedArticle() {
        App.flavor = "vecer";
        StubBackend.setReachable(false);
        // Notification extras of type "article" route to that article even offline, with the
        // string "2" read as article id 2.
        Intent next = Launch.splash(new Intent().putExtra("type", "article").putExtra("param", "2"));
        assertEquals(ArticlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("ARG_ARTICLE", 0));
    }
}
