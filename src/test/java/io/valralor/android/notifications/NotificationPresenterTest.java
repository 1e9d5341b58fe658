/*
 * Tests NotificationPresenter. show posts through showNotification with a fixed body, "1" and page
 * URL, and posted counts what the NotificationManager holds. Only accepted types are posted, an
 * exact repeat of the last message is dropped, and an id stopped through FcmStopFilter posts
 * nothing. splashFromTray hands tray extras to Launch.splash and returns the intent the splash
 * then starts. That intent targets ArticlesActivity for an article, or ApiCallUrlActivity wrapping
 * a BrowserActivity intent when an apiCallUrl is given.
 */
package io.valralor.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.controllers.ApiCallUrlActivity;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.notifications.fcm.FcmStopFilter;
import io.valralor.android.utils.LanguageManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPresenterTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    private static void show(String type, String id, String title) {
        // The four trailing nulls stay empty, and every call passes the same body, "1" and URL, so
        // only type, id and title vary between calls.
        NotificationPresenter.showNotification(App.INSTANCE, type, id, title, "Body", "1",
                "https://news.example/page", null, null, null, null);
    }

    private static int posted() {
        // Counts the notifications that the shadow NotificationManager holds for this test's
        // application.
        return shadowOf((NotificationManager) App.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** The splash started by a tap on a tray notification (the app was in the background). */
    private static Intent splashFromTray(Intent extras) {
        // English is selected again before each splash, so both checks start from the same
        // language.
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        return Launch.splash(extras);
    }

    @Test
    public void splashFromATrayNotificationOpensItsTarget() {
        Intent article = splashFromTray(new Intent().putExtra("type", "article").putExtra("param", "2"));
        assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
        // The param "2" arrives as the int extra ARG_ARTICLE 2, and the NOTIFICATION flag is set
        // on the intent.
        assertEquals(2, article.getIntExtra("ARG_ARTICLE", 0));
        assertTrue(article.getBooleanExtra(NotificationPresenter.NOTIFICATION, false));

        Intent url = splashFromTray(new Intent().putExtra("type", "url").putExtra("url", "https://news.example/page")
                .putExtra("apiCallUrl", "https://backend.example/api/v1/android/apiCall/tray"));
        assertEquals(ApiCallUrlActivity.class.getName(), url.getComponent().getClassName());
        // With an apiCallUrl present, the intent to the url's browser travels inside the
        // ApiCallUrlActivity intent.
        Intent target = url.getParcelableExtra("NOTIFICATION_DATA_KEY_MAIN_INTENT");
        assertEquals(BrowserActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("https://news.example/page", target.getStringExtra("ARG_URL"));
    }

    @Test
    public void onlyAcceptedTypesArePosted() {
        show("poll", "1", "Unknown");
        show("", "2", "No type");
        show(null, "3", "No type either");
        // An unknown type, an empty type and a null type each post nothing.
        assertEquals(0, posted());

        show("teaser_issue", "4", "Teaser");
        assertEquals(1, posted());
    }

    @Test
    public void aRepeatOfTheLastMessageIsNotShownAgain() {
        show("article", "1", "Cup final");
        // The same type, id and title twice in a row post only once.
        show("article", "1", "Cup final");
        assertEquals(1, posted());

        // The changed title posts. After it, "Cup final" is no longer the last message, so it
        // posts too: 1 + 2 = 3.
        show("article", "1", "Cup final, extra time");
        show("article", "1", "Cup final");
        assertEquals(3, posted());
    }

    @Test
    public void aStoppedIdIsDroppedOthersAreShown() {
        // Id 7 is stopped before any message for it arrives.
        new FcmStopFilter(App.INSTANCE).stop(7);

        show("article_live_score", "7", "Derby 1:0");
        assertEquals(0, posted());
        // A different id of the same type still posts.
        show("article_live_score", "8", "Final 1:0");
        assertEquals(1, posted());
    }
}
