/*
 * Builds FCM data messages as the server sends them and hands each one to a newly created
 * FirebaseMessagingService, then reads the notifications the app posted. receive turns alternating
 * key and value arguments into data entries under a unique message id. posted finds a notification
 * by its title, and tap returns the intent its content intent saved. The tests cover the screen
 * each type opens, messages with a notification part, apiCall wrapping, big-picture layouts, and
 * the STOP action, which removes a live notification and keeps later messages with its id from
 * posting.
 */
package io.valralor.android.notifications.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /** A data message as the server sends it, handed to the app's messaging service. */
    static void receive(String... data) {
        // The nanoTime suffix gives each message its own id.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com").setMessageId("m" + System.nanoTime());
        // Arguments are read in pairs, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // Each message gets a fresh service instance, created before onMessageReceived is called.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    static NotificationManager manager() {
        return (NotificationManager) App.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted notification with this title, or null. */
    static Notification posted(String title) {
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            // The first match wins; a notification without EXTRA_TITLE never matches, because
            // equals(null) is false.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /** What a tap on the notification with this title starts. */
    static Intent tap(String title) {
        // This throws a NullPointerException when no posted notification has this title.
        return shadowOf(posted(title).contentIntent).getSavedIntent();
    }

    @Test
    public void eachAcceptedTypeOpensItsScreen() {
        // a tap target is told apart by its class and arrival time (ms): the same screen is never next in line
        receive("notificationType", "article", "liveNotificationID", "1", "udid", "2", "title", "Cup final", "text", "A late goal");
        receive("notificationType", "url", "liveNotificationID", "2", "title", "Read on", "url", "https://news.example/page");
        receive("notificationType", "storefront", "liveNotificationID", "3", "title", "New in the shop");
        // A live score of the article type: its udid, 3, becomes ARG_ARTICLE below.
        receive("notificationType", "article_live_score", "liveNotificationID", "5", "udid", "3", "title", "1:0");
        // a message with a notification part (the app in the foreground): type and url come from data
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.tag", "8");
        notification.putString("gcm.n.title", "Tagged");
        notification.putString("gcm.n.body", "Body");
        // type and url sit among the message's keys next to the gcm.n entries.
        notification.putString("type", "url");
        notification.putString("url", "https://news.example/tagged");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(notification));
        // The second message is the same but carries no tag, and the Untagged assertion shows it
        // still opens its url.
        notification.remove("gcm.n.tag");
        notification.putString("gcm.n.title", "Untagged");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(notification));
        receive("notificationType", "issue", "liveNotificationID", "4", "title", "New issue");
        receive("notificationType", "url_live_score", "liveNotificationID", "6", "title", "2:0", "url", "https://news.example/live");
        receive("notificationType", "storefront_live_score", "liveNotificationID", "7", "title", "3:0");
        // Only the last title is waited for, and the assertions then expect every earlier message
        // to be posted as well.
        Wait.until(() -> posted("3:0") != null);

        assertEquals(ArticlesActivity.class.getName(), tap("Cup final").getComponent().getClassName());
        // The udid 2, not liveNotificationID 1, becomes ARG_ARTICLE.
        assertEquals(2, tap("Cup final").getIntExtra("ARG_ARTICLE", 0));
        assertEquals(BrowserActivity.class.getName(), tap("Read on").getComponent().getClassName());
        assertEquals("https://news.example/page", tap("Read on").getStringExtra("ARG_URL"));
        // Storefront, issue and storefront live-score messages all open HomeActivity.
        assertEquals(HomeActivity.class.getName(), tap("New in the shop").getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), tap("New issue").getComponent().getClassName());
        assertEquals(3, tap("1:0").getIntExtra("ARG_ARTICLE", 0));
        assertEquals("https://news.example/live", tap("2:0").getStringExtra("ARG_URL"));
        assertEquals(HomeActivity.class.getName(), tap("3:0").getComponent().getClassName());
        assertEquals("https://news.example/tagged", tap("Tagged").getStringExtra("ARG_URL"));
        assertEquals("https://news.example/tagged", tap("Untagged").getStringExtra("ARG_URL"));
        // Nine messages were received and nine notifications remain, so none replaced another.
        assertEquals(9, shadowOf(manager()).size());
        // the first message was silent; the sound channel made then still rings for later ones
        assertNotNull(manager().getNotificationChannel("live_on").getSound());
    }

    @Test
    public void eachApiCallNotificationOpensItsOwnTarget() {
        // Two article messages, each with its own apiCallUrl and udid.
        receive("notificationType", "article", "liveNotificationID", "21", "udid", "1", "title", "First", "apiCallUrl", "https://backend.example/api/v1/android/apiCall/21");
        receive("notificationType", "article", "liveNotificationID", "22", "udid", "2", "title", "Second", "apiCallUrl", "https://backend.example/api/v1/android/apiCall/22");
        // The second notification's tap must carry the second message's apiCallUrl and article,
        // not the first's.
        Intent second = tap("Second");
        assertEquals("https://backend.example/api/v1/android/apiCall/22", second.getStringExtra("apiCallUrl"));
        // The intent wrapped inside carries udid 2 as ARG_ARTICLE.
        assertEquals(2, ((Intent) second.getParcelableExtra("NOTIFICATION_DATA_KEY_MAIN_INTENT")).getIntExtra("ARG_ARTICLE", 0));
    }

    @Test
    public void bigPictureShowsTheImageAndStopEndsALiveNotification() throws Exception {
        receive("notificationType", "article", "liveNotificationID", "11", "udid", "1", "title", "Bridge",
                "text", "The vote", "imageUrl", "https://backend.example/images/bridge.png");
        receive("notificationType", "url_live_score", "liveNotificationID", "12", "title", "Derby 0:0",
                "text", "Kick-off", "url", "https://news.example/live", "imageUrl", "https://backend.example/images/derby.png");
        Wait.until(() -> posted("Bridge") != null && posted("Derby 0:0") != null);

        // The backend was asked for the image that the big picture shows.
        assertNotNull(StubBackend.last("/images/bridge.png"));
        assertNotNull(manager().getNotificationChannel("live_on").getSound());
        Notification plain = posted("Bridge");
        assertEquals(R.layout.image_notification_big, plain.bigContentView.getLayoutId());
        assertEquals(R.layout.image_notification_small, plain.contentView.getLayoutId());
        // The plain article notification has no action buttons, unlike the live one checked below.
        assertNull(plain.actions);
        // The live notification is found by 12, the liveNotificationID it was sent with.
        Notification live = shadowOf(manager()).getNotification(12);
        assertEquals(R.layout.image_notification_big_live, live.bigContentView.getLayoutId());
        assertEquals(R.layout.image_notification_small_live, live.contentView.getLayoutId());
        // Inflating the RemoteViews shows the title and image that were actually set.
        View big = live.bigContentView.apply(App.INSTANCE, null);
        assertEquals("Derby 0:0", ((TextView) big.findViewById(R.id.image_notification_title)).getText().toString());
        assertNotNull(((ImageView) big.findViewById(R.id.image_notification_image)).getDrawable());

        assertEquals("STOP", live.actions[0].title.toString());
        // Fires the STOP pending intent, and idling the main looper lets what it starts run before
        // the check.
        live.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Notification 12 has been removed.
        assertNull(shadowOf(manager()).getNotification(12));

        // A new message for the stopped id 12 must not post, while id 13 does, so waiting for 13
        // gives the message for 12 time to have been handled.
        receive("notificationType", "url_live_score", "liveNotificationID", "12", "title", "Derby 1:0",
                "url", "https://news.example/live", "imageUrl", "https://backend.example/images/derby.png");
        receive("notificationType", "url_live_score", "liveNotificationID", "13", "title", "Final 2:1",
                "url", "https://news.example/live", "imageUrl", "https://backend.example/images/final.png");
        Wait.until(() -> posted("Final 2:1") != null);
        assertNull(posted("Derby 1:0"));
    }
}
