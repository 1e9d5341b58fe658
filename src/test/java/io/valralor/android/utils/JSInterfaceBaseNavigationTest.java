/*
 * Robolectric tests of the JSInterfaceBase bridge as a page shown in BrowserActivity would call
 * it. Content calls load backend HTML into the same WebView, navigation calls start activities or
 * intents, and backend errors become toasts. A tapped link is routed by the WebViewClient.
 * bridge() must run first in each test, because it sets the browser and page fields that next()
 * and the assertions read.
 */
package io.valralor.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.StubBackend;
import io.appworks.player.PlayerActivity;
import io.appworks.player.model.Podcast;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.BrowserFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.youtube_player.YouTubePlayerActivity;

/** The bridge's navigation and content calls, made by a page shown in BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class JSInterfaceBaseNavigationTest {

    /**
     * The base URL every content call passes to loadDataWithBaseURL.
     */
    private static final String BASE = "https://backend.example/api/v1/android/";

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    private BrowserActivity browser;
    private WebView page;

    /** The bridge of a page in BrowserActivity. */
    private JSInterfaceBase bridge() {
        // Home is launched in English before the browser opens, so App has settings and a language
        // when the page loads.
        Launch.home("en");
        browser = Robolectric.buildActivity(BrowserActivity.class,
                BrowserActivity.getIntent(App.INSTANCE, "https://backend.example/pages/102")).setup().get();
        page = ((BrowserFragment) browser.getSupportFragmentManager().findFragmentById(R.id.container)).webView;
        // "WAI" is the name the bridge is registered under on the fragment's WebView.
        return (JSInterfaceBase) shadowOf(page).getJavascriptInterface("WAI");
    }

    private Intent next() {
        // Each call removes one recorded intent, so the calls must follow the order the bridge
        // methods ran in.
        return shadowOf(browser).getNextStartedActivity();
    }

    static String toast() {
        // Waits for a toast, because some calls show it only after a backend reply.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void contentCallsLoadWhatTheBackendReturnedIntoThePage() {
        JSInterfaceBase wai = bridge();
        // LinkedHashMap keeps the calls in the listed order, and each is paired with a fragment of
        // the HTML the backend returns for it.
        Map<Runnable, String> calls = new LinkedHashMap<>();
        calls.put(() -> wai.openMatch("7"), "<p class=\"score\">2:1</p>");
        calls.put(() -> wai.openGamePlayer("7"), "<li>B. Jones</li>");
        calls.put(() -> wai.openRoster("3"), "<td>GK</td>");
        calls.put(() -> wai.openBoxScore("7"), "<table class=\"box-score\">");
        calls.put(() -> wai.gridReels("4"), "Goal 2");
        calls.put(() -> wai.showDiscount("9", "1"), "Your prize: 10% off");
        calls.put(() -> wai.couponForm("5"), "Get 20%");
        for (Map.Entry<Runnable, String> call : calls.entrySet()) {
            call.getKey().run();
            // The previous call's data stays as the last load, so the wait is on the new call's
            // fragment, not merely on a non-null load.
            Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(call.getValue()));
            assertEquals(BASE, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        }

        // getCategory navigates the page to a URL instead of loading HTML into it.
        wai.getCategory(10);
        Wait.until(() -> "https://backend.example/pages/category/10".equals(page.getUrl()));
        wai.claimDiscount("9");
        assertEquals("You claimed: Spin the wheel", toast());
    }

    @Test
    public void backendErrorsAreShown() {
        JSInterfaceBase wai = bridge();
        // Snapshot of the last content load, used to show that failed calls load nothing.
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(page).getLastLoadDataWithBaseURL();
        wai.openMatch("99");
        // The toast ends with the server's message for the unknown match.
        assertTrue(toast(), toast().endsWith("Match 99 not found, matchId = 99"));
        // Reset so the next toast() waits for the menu error instead of returning the match error.
        ShadowToast.reset();
        wai.openMenu("999");
        assertEquals("Menu 999 not found", toast());
        assertEquals(before, shadowOf(page).getLastLoadDataWithBaseURL());
    }

    @Test
    public void navigationCallsOpenTheirScreens() {
        JSInterfaceBase wai = bridge();
        wai.url("https://news.example/contact");
        assertEquals("https://news.example/contact", next().getStringExtra("ARG_URL"));

        wai.openMenu("105");
        // openMenu starts its activity only after a backend reply, hence the wait.
        Wait.until(() -> shadowOf(browser).peekNextStartedActivity() != null);
        MenuActivity about = Robolectric.buildActivity(MenuActivity.class, next()).setup().get();
        assertEquals("https://backend.example/pages/105",
                ((BrowserFragment) about.getSupportFragmentManager().findFragmentById(R.id.container)).webView.getUrl());

        // An "mp4" video opens an ACTION_VIEW intent on the stream URL.
        wai.video("mp4", "https://backend.example/stream/goal1");
        Intent video = next();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://backend.example/stream/goal1", video.getDataString());

        wai.share("https://news.example/contact");
        // Share goes through a chooser whose inner intent carries an info.php link with the page
        // URL percent-encoded as its param.
        assertEquals("https://news.example/info.php?param=https%3A%2F%2Fnews.example%2Fcontact",
                ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        wai.externalURL("https://club.example/");
        // An external URL also opens through a chooser, with the URL as the inner intent's data.
        assertEquals("https://club.example/", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        wai.openPlayer("Episode 1", "https://backend.example/images/ep1.png", "First", "https://backend.example/stream/ep1", "11");
        Intent player = next();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The podcast's stream URL travels to PlayerActivity inside the serialized Podcast.
        assertEquals("https://backend.example/stream/ep1", ((Podcast) player.getSerializableExtra("BUNDLE_PODCAST")).fileUrl);

        wai.user();
        // user() opens the screen with left menu 107.
        assertEquals(107, next().getIntExtra("ARG_LEFT_MENU", -1));

        wai.openHomeActivity();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());

        wai.beforeUnloadPage();
        // beforeUnloadPage finishes the browser activity.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void tappedLinkOpensAsTheAppDecidesAndPlainHttpStaysOutOfThePage() {
        bridge();
        // The page's WebView never loads plain-http resources into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // Every method of this proxy returns the same Uri, so it serves only getUrl.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse("https://news.example/article/3"));
        // Returning true means the WebView does not load the link itself; the app opens
        // ArticlesActivity with article 3, taken from the link's path.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap));
        Intent article = Launch.next(browser);
        assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(3, article.getIntExtra("ARG_ARTICLE", 0));
    }

    /** A device with Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // Reports Play services as available, so the app takes its YouTube path.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void youTubeVideoPlaysInTheAppsPlayer() {
        // A "youtube" video passes just the id, which YouTubePlayerActivity turns into an embed
        // URL in its WebView.
        bridge().video("youtube", "abc123");
        Intent player = next();
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, player).setup().get();
        assertEquals("https://www.youtube.com/embed/abc123",
                shadowOf((WebView) activity.findViewById(R.id.youtube_web_view)).getLastLoadedUrl());
    }
}
