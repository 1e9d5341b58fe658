/*
 * Robolectric tests of MyStreamService, driven by hand the way the system would drive it.
 * nextStart picks the next start intent the app sent to the service, and deliver creates the
 * service on the first intent and runs onStartCommand before idling the main looper. press clicks
 * a button in the service's latest foreground notification and delivers the resulting start. The
 * controller and service fields persist across deliveries within one test, so every start in a
 * test reaches the same instance until a test destroys it. Reader.sent for a stream path is read
 * before and after playing to wait until its count rises.
 */
package io.valralor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.saved.Reader;

@RunWith(RobolectricTestRunner.class)
public class MyStreamServiceTest {

    /**
     * The path ";stream/1" is what Reader.sent is queried with below.
     */
    private static final String RADIO = "https://radio.example/;stream/1";

    private ServiceController<MyStreamService> controller;
    private MyStreamService service;

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Test
    public void fabPlaysTheRadioAndStopsIt() {
        HomeActivity home = radioHome();
        FloatingActionButton fab = home.findViewById(R.id.floating_action_button_home);
        // Baseline count, so the wait below needs a rise caused by this play.
        int before = Reader.sent(";stream/1");

        fab.performClick();
        // The FAB switches to the pause icon at the click, before the service has run.
        assertEquals(R.drawable.ic_pause_icon, icon(fab));
        Intent start = nextStart();
        assertEquals(RADIO, start.getStringExtra("EXTRA_STREAM_URL"));
        deliver(start);

        Wait.until(() -> Reader.sent(";stream/1") > before);
        assertTrue(MyStreamService.isPlaying(home));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("musicApp", notification.getChannelId());
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their icons
        // and visibility can be read.
        View shown = notification.contentView.apply(App.INSTANCE, new FrameLayout(App.INSTANCE));
        assertEquals(R.drawable.ic_pause_icon, icon(shown.findViewById(R.id.iv_noti_play_pause)));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.iv_close).getVisibility());

        fab.performClick();
        assertEquals(R.drawable.ic_play_arrow, icon(fab));
        // A second click on the FAB sends a start that stops the stream and ends the foreground
        // state.
        deliver(nextStart());
        assertFalse(MyStreamService.isPlaying(home));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingStarts() {
        HomeActivity home = radioHome();
        // A null active network makes the FAB show "No internet" and send no start.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        home.findViewById(R.id.floating_action_button_home).performClick();

        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
        assertNull(nextStart());
    }

    @Test
    public void notificationButtonsAndAudioFocusDriveTheStream() {
        HomeActivity home = radioHome();
        FloatingActionButton fab = home.findViewById(R.id.floating_action_button_home);
        fab.performClick();
        deliver(nextStart());

        press(R.id.iv_noti_play_pause);
        assertFalse(MyStreamService.isPlaying(home));
        assertEquals(R.drawable.ic_play_arrow, icon(fab));
        // Pausing releases the wake lock, and resuming below takes it again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        int before = Reader.sent(";stream/1");
        press(R.id.iv_noti_play_pause);
        assertTrue(MyStreamService.isPlaying(home));
        assertEquals(R.drawable.ic_pause_icon, icon(fab));
        Wait.until(() -> Reader.sent(";stream/1") > before);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // the app's toggle of the same stream now stops it
        assertEquals(RADIO, MyStreamService.getPlayingUrl(home));

        press(R.id.iv_close);
        assertFalse(MyStreamService.isPlaying(home));
        // The close button stops the service through stopService. The controller is destroyed and
        // the field cleared, so the next delivery creates a fresh service.
        Intent stopped = shadowOf(App.INSTANCE).getNextStoppedService();
        assertEquals(MyStreamService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        service = null;

        // The audio focus listener outlives the destroyed service, so it still receives focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // a call's focus ends: the stream the user closed stays off; one the call stopped plays again
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After the user closed the stream, regaining focus sends no start.
        assertNull(nextStart());
        fab.performClick();
        deliver(nextStart());
        // A duckable transient loss sends no start, while a plain transient loss sends one that
        // pauses the stream.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertNull(nextStart());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        deliver(nextStart());
        assertFalse(MyStreamService.isPlaying(home));
        // Regaining focus after that pause resumes the stream.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        deliver(nextStart());
        assertTrue(MyStreamService.isPlaying(home));
    }

    @Test
    public void anotherStreamReleasesTheOldPlayerAndLocks() {
        // Counts ExoPlayer playback threads, one per live player.
        int before = playbackThreads();
        MyStreamService.startPlayIntent(App.INSTANCE, RADIO);
        deliver(nextStart());
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        MyStreamService.startPlayIntent(App.INSTANCE, "https://backend.example/stream/7");
        deliver(nextStart());
        // Switching streams releases the first wake lock.
        assertFalse(first.isHeld());
        // Only one more playback thread than before shows the first player was released.
        Wait.until(() -> playbackThreads() == before + 1);

        controller.destroy();
        // Destroying the service releases the remaining player.
        Wait.until(() -> playbackThreads() == before);
    }

    @Test
    public void pageTogglesTheStreamOfItsUrl() {
        HomeActivity home = Launch.home("en");
        JSInterfaceBase wai = Launch.pageBridge(home);
        String url = "https://backend.example/stream/7";

        // The page toggles by URL: a new URL plays, another URL switches to it, and the playing
        // URL again sends a "stop" start.
        wai.playRadioStream(url);
        deliver(nextStart());
        Wait.until(() -> Reader.sent("/stream/7") > 0);
        assertEquals(url, MyStreamService.getPlayingUrl(home));

        wai.playRadioStream(RADIO);
        Intent other = nextStart();
        assertEquals(RADIO, other.getStringExtra("EXTRA_STREAM_URL"));
        deliver(other);

        wai.playRadioStream(RADIO);
        Intent stop = nextStart();
        assertEquals("stop", stop.getStringExtra("playStop"));
        deliver(stop);
        assertFalse(MyStreamService.isPlaying(home));
    }

    /** Boom93's home with the bottom bar, top tabs and the FAB (options set once the splash loaded them). */
    private static HomeActivity radioHome() {
        // The boom93 flavor, and the bottom and top options are set after the splash has loaded
        // the settings and before HomeActivity is built.
        App.flavor = "boom93";
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Intent intent = Launch.splash(null);
        App.INSTANCE.settings.options.has_bottom = true;
        App.INSTANCE.settings.options.has_top = true;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Waits until the menu fragment with bottom and top bars has its view, so the FAB can be
        // found.
        Wait.until(() -> home.menuPagesWithBottomAndTop != null && home.menuPagesWithBottomAndTop.getView() != null);
        return home;
    }

    /** The next start of the stream service the app asked for (starts of other services skipped), or null. */
    private static Intent nextStart() {
        Intent intent;
        // Other services' starts are taken from the queue and skipped; null means no stream start
        // is left.
        while ((intent = shadowOf(App.INSTANCE).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MyStreamService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The system runs a start request in the service (created on the first one). */
    private void deliver(Intent start) {
        assertNotNull(start);
        // The service is created only on the first delivery, and the controller is kept so a test
        // can destroy it.
        if (service == null) service = (controller = Robolectric.buildService(MyStreamService.class, start).create()).get();
        service.onStartCommand(start, 0, 1);
        // Idling runs the work the service posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps a button of the service's notification; the system delivers its intent. */
    private void press(int button) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentView.apply(App.INSTANCE, new FrameLayout(App.INSTANCE)).findViewById(button).performClick();
        deliver(nextStart());
    }

    private static int playbackThreads() {
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    private static int icon(ImageView view) {
        // The id of the drawable resource the view's image was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
