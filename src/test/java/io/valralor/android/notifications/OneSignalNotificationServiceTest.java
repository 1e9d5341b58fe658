/*
 * Feeds pushes to OneSignal.notificationReceived and checks that the call returns null while the
 * app posts its own single notification with the push's title. receiveAndTap returns the intent
 * saved in that notification's content intent. For an article URL on news.example, the app looks
 * up the id at /getArticleId on the publisher-panel host, and the notification opens
 * ArticlesActivity with that id. A URL elsewhere, or a lookup that fails because StubBackend is
 * unreachable, gives a BrowserActivity tap with the URL itself.
 */
package io.valralor.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Wait;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;

@RunWith(RobolectricTestRunner.class)
public class OneSignalNotificationServiceTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @After
    public void reachable() {
        // Reachability is restored after every test, even one whose assertions failed, so a
        // cut-off backend never carries over to the next test.
        StubBackend.setReachable(true);
    }

    /** OneSignal receives a push with this launch URL; returns what a tap on the app's notification starts. */
    private static Intent receiveAndTap(String title, String launchUrl) {
        OSNotification shownByOneSignal = OneSignal.notificationReceived(App.INSTANCE,
                new OSNotification(title, "Body", launchUrl, null));
        assertNull(shownByOneSignal);
        NotificationManager manager = (NotificationManager) App.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait lets the posting finish, which in the article cases follows a backend lookup.
        Wait.until(() -> shadowOf(manager).size() > 0);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, and it is the app's own.
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void articleLaunchUrlBecomesAnArticleNotification() {
        Intent tap = receiveAndTap("Museum", "https://news.example/article/3");

        // The lookup for the article id went to the publisher-panel.example host.
        assertEquals("publisher-panel.example", StubBackend.last("/getArticleId").get("host"));
        assertEquals(ArticlesActivity.class.getName(), tap.getComponent().getClassName());
        // The id from the lookup, 3, arrives as the int extra ARG_ARTICLE.
        assertEquals(3, tap.getIntExtra("ARG_ARTICLE", 0));
    }

    @Test
    public void otherLaunchUrlBecomesAUrlNotification() {
        Intent tap = receiveAndTap("Elsewhere", "https://other.example/story");

        assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://other.example/story", tap.getStringExtra("ARG_URL"));
    }

    @Test
    public void lookupErrorGivesAUrlNotification() {
        // With the lookup failing, even an article URL falls back to a browser notification.
        StubBackend.setReachable(false);
        Intent tap = receiveAndTap("Offline", "https://news.example/article/1");

        assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://news.example/article/1", tap.getStringExtra("ARG_URL"));
    }
}
