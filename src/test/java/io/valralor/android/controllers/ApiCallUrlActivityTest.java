/*
 * Checks the screen a tap on a url push starts when the push carries an apiCallUrl. That screen
 * requests the URL and then opens the push's page in BrowserActivity and finishes, whether or not
 * the backend answers. Each test posts the push through FirebaseMessagingService and takes the
 * intent saved in the notification's content PendingIntent. It then launches that intent as a
 * Robolectric activity and inspects what StubBackend recorded.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.notifications.fcm.FirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class ApiCallUrlActivityTest {

    /**
     * Started once for the whole class. The tests share it and read the requests it received
     * through StubBackend.last.
     */
    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * Restores reachability after each test, because unreachableBackendStillOpensTheTarget
     * switches it off and the shared backend would otherwise stay down for the next test.
     */
    @After
    public void reachable() {
        StubBackend.setReachable(true);
    }

    /** A url push with an apiCallUrl arrives; returns what a tap on its notification starts. */
    private static Intent tapPushWithApiCall(String call) {
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app@fcm.googleapis.com")
                        .addData("notificationType", "url").addData("liveNotificationID", "21")
                        .addData("title", "Poll").addData("url", "https://news.example/poll")
                        .addData("apiCallUrl", "https://backend.example/api/v1/android/apiCall/" + call).build());
        NotificationManager manager = (NotificationManager) App.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted in this test. Its contentIntent is the PendingIntent
        // a tap would fire, and its saved Intent is what the tests launch.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void tapCallsTheUrlThenOpensTheTarget() {
        Intent tap = tapPushWithApiCall("seen-21");
        assertEquals(ApiCallUrlActivity.class.getName(), tap.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ApiCallUrlActivity.class, tap).setup().get();
        // Launch.next runs the main looper until the activity starts its next screen, so the
        // backend's record of the call is read only after that.
        Intent target = Launch.next(activity);

        Map<String, String> call = StubBackend.last("/apiCall/seen-21");
        assertNotNull(call);
        assertEquals("GET", call.get("method"));
        assertEquals(BrowserActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("https://news.example/poll", target.getStringExtra("ARG_URL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableBackendStillOpensTheTarget() {
        Intent tap = tapPushWithApiCall("seen-22");
        // Reachability is cut after the notification is built but before the activity runs. As a
        // result, only the api call meets an unreachable backend.
        StubBackend.setReachable(false);

        Activity activity = Robolectric.buildActivity(ApiCallUrlActivity.class, tap).setup().get();
        Intent target = Launch.next(activity);

        assertEquals(BrowserActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
