/*
 * Robolectric tests of the FCM topic subscriptions the app queues and the topics it keeps in the
 * default preferences. The first test covers a first language pick in the splash dialog, and the
 * second covers a later TopicsRepository.setTopics call. Each test takes the queue string from
 * fcmQueue before acting, and assertQueued then checks only what was appended after it. Operations
 * queued by earlier tests in the same JVM therefore do not affect the result. The stub backend is
 * started once for the class.
 */
package io.valralor.android.notifications.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.Wait;
import io.valralor.android.controllers.SplashActivity;
import io.valralor.android.utils.Constants;
import io.valralor.android.utils.LanguageManager;

@RunWith(RobolectricTestRunner.class)
public class TopicsRepositoryTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * The topic (un)subscriptions FirebaseMessaging has queued, "S!topic," or "U!topic," each; without
     * Play services none is sent, so they stay. It keeps them in the preferences file of the
     * application it started with in this JVM, read here from the file as it is written.
     */
    public static String fcmQueue() {
        // The queue is read from the gms app-id preferences file inside the data directory of the
        // application FirebaseApp was started with.
        File file = new File(FirebaseApp.getInstance().getApplicationContext().getApplicationInfo().dataDir,
                "shared_prefs/com.google.android.gms.appid.xml");
        try {
            // The group captures the element's text, from the closing '>' of the
            // topic_operation_queue entry up to the next '<'; a file without that entry yields "".
            Matcher queue = Pattern.compile("\"topic_operation_queue\">([^<]*)<")
                    .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return queue.find() ? queue.group(1) : "";
        } catch (IOException notYetWritten) {
            return "";
        }
    }

    /** Waits until FirebaseMessaging has queued exactly these operations after the queue given. */
    public static void assertQueued(String before, String operations) {
        try {
            // Wait.until signals a timeout with an AssertionError, caught below.
            Wait.until(() -> fcmQueue().equals(before + operations));
        } catch (AssertionError timedOut) {
            // On timeout the comparison is repeated as assertEquals on only the appended part, so
            // the failure shows what was queued: before "S!a," and queue "S!a,S!b," report "S!b,".
            assertEquals(operations, fcmQueue().substring(before.length()));
        }
    }

    @Test
    public void firstLanguagePickSubscribesItsDefaultTopics() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash shows its language list as an AlertDialog, and the test waits for it before
        // clicking.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String before = fcmQueue();
        // Clicks row 0 of the language list through the adapter's view for that row; the expected
        // topics below all end in "_en".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Launch.next(splash);

        // Each default topic is subscribed together with its "_live" variant, but only the plain
        // topic ends up stored in the preferences (next assertion).
        assertQueued(before, "S!news_en,S!news_live_en,");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        assertEquals(Collections.singleton("news_en"), preferences.getStringSet(Constants.PREF_KEY_NOTIFICATIONS_TOPICS, null));
        assertTrue(preferences.getBoolean(Constants.PREF_KEY_DEFAULT_TOPICS_SELECTED, false));
    }

    @Test
    public void laterRunsKeepTheLanguagesChosenTopicsAndDropOthers() {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Launch.splash(null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        // commit() writes synchronously, so setTopics below already reads these stored topics and
        // the flag saying defaults were chosen.
        preferences.edit().putBoolean(Constants.PREF_KEY_DEFAULT_TOPICS_SELECTED, true).putStringSet(
                Constants.PREF_KEY_NOTIFICATIONS_TOPICS, new HashSet<>(Arrays.asList("football_en", "culture_me"))).commit();
        String before = fcmQueue();

        TopicsRepository.getInstance(App.INSTANCE).setTopics();

        // With "en" selected, culture_me and its live variant are unsubscribed and football_en and
        // its live variant are subscribed, unsubscriptions first.
        assertQueued(before, "U!culture_me,U!culture_live_me,S!football_en,S!football_live_en,");
        // Only the topic of the selected language stays stored.
        assertEquals(Collections.singleton("football_en"), preferences.getStringSet(Constants.PREF_KEY_NOTIFICATIONS_TOPICS, null));
    }
}
