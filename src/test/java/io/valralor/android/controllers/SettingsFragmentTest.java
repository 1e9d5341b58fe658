/*
 * Drives the settings screen opened from the drawer and checks what each control stores or starts.
 * Language buttons restart the app through the splash screen in the chosen language. Push choices
 * set preference flags, the FCM status and auto-init, and queue topic operations. The topic tree
 * checks parent topics together with their sub-topics and keeps an "all topics" box in step.
 * `openSettings` must run first in each test, since it fills the `preferences` field that `flag`
 * and `chosenTopics` read.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.notifications.fcm.TopicsRepositoryTest;
import io.valralor.android.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The default shared preferences, set by `openSettings` and read by the helpers below.
     */
    private SharedPreferences preferences;

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /** Home in English, then the drawer's Settings item: the settings screen's view. */
    private View openSettings() {
        HomeActivity home = Launch.home("en");
        preferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        Launch.drawerItems(home);
        // Every drawer row whose text is "Settings" is clicked; rows without a text view are
        // skipped.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_text);
            if (text != null && text.getText().toString().equals("Settings")) text.performClick();
        }
        // The fragment change is asynchronous, so the test waits for it and then idles the looper
        // so the fragment's view is built before it is returned.
        Wait.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Clicks the view and waits until FCM has queued exactly these operations after it. */
    private static void clickQueuing(View view, String operations) {
        // Takes a snapshot of the FCM queue before the click, so only the operations the click
        // appended are compared with the expected string.
        String before = TopicsRepositoryTest.fcmQueue();
        view.performClick();
        TopicsRepositoryTest.assertQueued(before, operations);
    }

    private static CheckBox topic(View item) {
        return item.findViewById(R.id.checkbox);
    }

    private Set<String> chosenTopics() {
        // An empty set when nothing was ever stored under the topics key.
        return preferences.getStringSet(Constants.PREF_KEY_NOTIFICATIONS_TOPICS, Collections.emptySet());
    }

    private boolean flag(int key) {
        // Looks up the preference key from its string resource and reads false when the flag was
        // never written.
        return preferences.getBoolean(App.INSTANCE.getString(key), false);
    }

    @Test
    public void languageChoiceRestartsTheAppInIt() {
        RadioGroup choices = openSettings().findViewById(R.id.settingsLanguageChoices);
        RadioButton english = (RadioButton) choices.getChildAt(0);
        RadioButton montenegrin = (RadioButton) choices.getChildAt(1);
        // Exactly two languages are offered, English first and checked because home was opened in
        // English.
        assertEquals(2, choices.getChildCount());
        assertEquals("English", english.getText().toString());
        assertTrue(english.isChecked());
        assertEquals("Crnogorski", montenegrin.getText().toString());

        montenegrin.performClick();
        // The restart is scheduled rather than immediate, so the looper is advanced 100 ms before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent restart = shadowOf(App.INSTANCE).getNextStartedActivity();

        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps only these two bits, so the check needs both of them set and ignores any
        // other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Passing the restart intent through the splash yields the home screen, whose first drawer
        // item is now the Montenegrin title.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Launch.splash(restart)).setup().get();
        assertEquals("Početna", Launch.drawerItems(home).get(0));
    }

    @Test
    public void pushChoicesStoreTheirStateAndSubscriptions() {
        // A stored topic is seeded before the screen opens; it must survive turning pushes off, as
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).edit()
                .putStringSet(Constants.PREF_KEY_NOTIFICATIONS_TOPICS, Collections.singleton("sport_en")).commit();
        View settings = openSettings();
        View live = settings.findViewById(R.id.settingsLiveNotifications);

        // "None" empties the queue of every topic, including the live one and the seeded sport_en.
        clickQueuing(settings.findViewById(R.id.settingsPushNotificationsNone), "U!news,U!breaking_news,U!sport_en,U!sport_live_en,");
        assertFalse(flag(R.string.pref_news_notification));
        assertFalse(flag(R.string.pref_notification_topics));
        assertFalse(flag(R.string.pref_live_notification));
        // The default read is 1, so seeing 0 shows that the status was written.
        assertEquals(0, preferences.getInt(Constants.PREF_FCM_STATUS, 1));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertEquals(View.GONE, live.getVisibility());
        // Turning pushes off leaves the stored topic choice as it was.
        assertEquals(Collections.singleton("sport_en"), chosenTopics());

        // "All" queues only news and the seeded sport_en, not the breaking or live topics, and
        // shows the live switch.
        clickQueuing(settings.findViewById(R.id.settingsPushNotificationsAll), "S!news,S!sport_en,");
        assertTrue(flag(R.string.pref_news_notification));
        assertTrue(flag(R.string.pref_notification_topics));
        assertEquals(1, preferences.getInt(Constants.PREF_FCM_STATUS, 0));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertEquals(View.VISIBLE, live.getVisibility());

        // "Custom" queues the news topic as U! and the chosen sport_en as S!, clearing the news
        // flag while keeping topic pushes on.
        clickQueuing(settings.findViewById(R.id.settingsPushNotificationsCustom), "U!news,S!sport_en,");
        assertFalse(flag(R.string.pref_news_notification));
        assertTrue(flag(R.string.pref_notification_topics));

        // Each click of the live switch flips its flag and queues its single topic, S! then U!.
        clickQueuing(live, "S!sport_live_en,");
        assertTrue(flag(R.string.pref_live_notification));
        clickQueuing(live, "U!sport_live_en,");
        assertFalse(flag(R.string.pref_live_notification));
    }

    @Test
    public void topicTreeSubscribesTopicsWithTheirSubTopics() {
        View settings = openSettings();
        ViewGroup tree = settings.findViewById(R.id.settingsTopicNotificationsHolder);
        CheckBox allTopics = settings.findViewById(R.id.settingsPushAllTopics);
        View sport = tree.getChildAt(1);
        ViewGroup sportSubTopics = sport.findViewById(R.id.subtopics_holder);
        assertEquals(Arrays.asList("News", "Sport", "Culture"), Arrays.asList(topic(tree.getChildAt(0)).getText().toString(),
                topic(sport).getText().toString(), topic(tree.getChildAt(2)).getText().toString()));
        assertEquals("Football", topic(sportSubTopics.getChildAt(0)).getText().toString());
        // Collapsing Sport hides its sub-topics, yet checking Sport below still reaches them.
        sport.findViewById(R.id.btn_toggle).performClick();
        assertEquals(View.GONE, sportSubTopics.getVisibility());

        // Checking a parent queues six entries, the topic and its two sub-topics each with a live
        // variant, while the stored set keeps only the three entries without "_live".
        clickQueuing(topic(sport), "S!sport_en,S!sport_live_en,S!football_en,S!football_live_en,S!basketball_en,S!basketball_live_en,");
        assertTrue(topic(sportSubTopics.getChildAt(1)).isChecked());
        assertEquals(new HashSet<>(Arrays.asList("sport_en", "football_en", "basketball_en")), chosenTopics());
        // The "all topics" box stays unchecked until every top-level topic is checked, which the
        // next two clicks bring about.
        assertFalse(allTopics.isChecked());

        topic(tree.getChildAt(0)).performClick();
        topic(tree.getChildAt(2)).performClick();
        assertTrue(allTopics.isChecked());

        // The first click clears every stored topic and unchecks sub-topics; the second checks
        // them all again, giving five stored topics.
        allTopics.performClick();
        assertEquals(Collections.emptySet(), chosenTopics());
        assertFalse(topic(sportSubTopics.getChildAt(0)).isChecked());
        allTopics.performClick();
        assertEquals(5, chosenTopics().size());
        assertTrue(topic(sportSubTopics.getChildAt(0)).isChecked());
    }
}
