/*
 * Plays one audio stream in a started service that is steered only by intents, with no binding.
 * The static helpers send a "play" or "stop" extra, while the notification buttons send "pause",
 * "play" or "stop" actions. onStartCommand handles the action first and then the extra. The
 * playing flag and URL live in the "isPlaying" preferences file, which other components read
 * through isPlaying and getPlayingUrl. getNotification reads the same file to choose the icon and
 * the next action. A Wi-Fi lock and a partial wake lock are taken while playing and released
 * whenever playback stops or the player is destroyed.
 */
package io.valralor.android.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import io.valralor.android.R;

public class MyStreamService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Reassigned on each getNotification call, which builds from whatever this holds once its try
     * block ends.
     */
    NotificationCompat.Builder builder;

    /**
     * Built by initPlayer for the current URL; each play() prepares it again, so the
     * notification's play action restarts this same stream.
     */
    private MediaSource mediaSource;
    private WifiManager.WifiLock mWiFiLock;
    private PowerManager.WakeLock mWakeLock;
    private ExoPlayer player;
    /**
     * URL last passed to initPlayer; the "play" action stores it as the playing URL.
     */
    private String streamUrl;

    private static final String TAG = "MyStreamService";

    /**
     * Extra keys read in onStartCommand. A play/stop value of "play" starts playback, and any
     * other value, null included, stops it.
     */
    private static final String EXTRA_PLAY_STOP = "playStop";
    private static final String EXTRA_STREAM_URL = "EXTRA_STREAM_URL";


    /**
     * onStartCommand answers this by building a fresh player for url, playing it and recording url
     * as playing.
     */
    public static void startPlayIntent(Context context, String url) {
        Intent intent = new Intent(context, MyStreamService.class);
        intent.putExtra(EXTRA_PLAY_STOP, "play");
        intent.putExtra(EXTRA_STREAM_URL, url);
        context.startService(intent);
    }

    public static void stopIntent(Context context) {
        Intent intent = new Intent(context, MyStreamService.class);
        intent.putExtra(EXTRA_PLAY_STOP, "stop");
        context.startService(intent);
    }

    /**
     * The choice comes from the persisted state. Example: playing "a", toggling "a" stops; playing
     * "a", toggling "b" starts "b", which replaces the player.
     */
    public static void togglePlay(Context context, String url) {
        // getPlayingUrl never returns null, since it defaults to "", so equals is safe to call on
        // it.
        if (isPlaying(context) && getPlayingUrl(context).equals(url))
            stopIntent(context);
        else
            startPlayIntent(context, url);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources, such as the notification label, then resolve in the language chosen through
        // LanguageManager.
        super.attachBaseContext(LanguageManager.getInstance(base).applyLanguage());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "pause":
                        // The flag is written before getNotification, which reads it to pick the
                        // icon and the button's next action. apply() updates the in-memory
                        // preferences at once, so that read sees the new value.
                        setIsPlaying(false, "");
                        stop();
                        Intent pauseBroadcast = new Intent();
                        pauseBroadcast.setAction("pause");
                        sendBroadcast(pauseBroadcast);
                        // startForeground posts or refreshes notification 1. stopForeground(false)
                        // then leaves the foreground state but keeps the notification visible.
                        startForeground(1, getNotification());
                        stopForeground(false);
                        break;
                    case "play":
                        // Resumes with the existing player and mediaSource; no new player is built
                        // here.
                        setIsPlaying(true, streamUrl);
                        play();
                        Intent playBroadcast = new Intent();
                        playBroadcast.setAction("play");
                        sendBroadcast(playBroadcast);
                        startForeground(1, getNotification());
                        break;
                    case "stop":
                        setIsPlaying(false, "");
                        Intent stopBroadcast = new Intent();
                        stopBroadcast.setAction("stop");
                        sendBroadcast(stopBroadcast);
                        stop();
                        startForeground(1, getNotification());
                        stopForeground(false);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception at onStart Command " + e.toString());
        }

        try {
            // This pass comes from startPlayIntent and stopIntent; "play" always rebuilds the
            // player for the given URL.
            if (intent != null && intent.hasExtra(EXTRA_PLAY_STOP)) {
                String playStop = intent.getStringExtra(EXTRA_PLAY_STOP);
                if (playStop != null && playStop.equals("play")) {
                    String url = intent.getStringExtra(EXTRA_STREAM_URL);
                    initPlayer(url);
                    play();
                    setIsPlaying(true, intent.getStringExtra(EXTRA_STREAM_URL));
                    startForeground(1, getNotification());
                } else {
                    stop();
                    setIsPlaying(false, "");
                    startForeground(1, getNotification());
                    stopForeground(false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception at playstop " + e.toString());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The player is released and any lock still held is freed before the service goes away.
        Log.e(TAG, "OnDestroy called Stream Service");
        stop();
        destroyPlayer();
        super.onDestroy();
    }


    /**
     * The play/pause button and the close button both use request code 0. Their PendingIntents
     * still differ because the actions differ, and FLAG_UPDATE_CURRENT refreshes an existing one
     * in place.
     */
    private Notification getNotification() {

        try {
            Context context = LanguageManager.getInstance(this).applyLanguage();
            Intent notificationIntent = new Intent(context, MyStreamService.class);
            notificationIntent.setAction(isPlaying(context) ? "pause" : "play");

            RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.remoteview_notification);
            collapsedView.setTextViewText(R.id.txt_label, context.getResources().getString(R.string.listen_live));
            collapsedView.setImageViewResource(R.id.iv_noti_play_pause, isPlaying(context) ? R.drawable.ic_pause_icon : R.drawable.ic_play_arrow);
            collapsedView.setOnClickPendingIntent(R.id.iv_noti_play_pause, PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			Intent closeIntent = new Intent(context, MyStreamService.class);
			closeIntent.setAction("stop");
			collapsedView.setOnClickPendingIntent(R.id.iv_close, PendingIntent.getService(context, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			
			builder = new NotificationCompat.Builder(this, "musicApp")
					.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
					.setContentText(getString(R.string.app_name))
					.setContent(collapsedView)
					.setSmallIcon(R.drawable.ic_logo)
					.setOngoing(false)
					.setSound(null)
					.setAutoCancel(true);

            // Creating a channel that already exists does not add a second one, so this can run on
            // every rebuild.
            createNotificationChannel(context);

        } catch (Exception e) {
            Log.e(TAG, "Exception at setup Noti " + e.toString());
        }

        return builder.build();
    }

    private static void createNotificationChannel(Context context) {

        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "com.example.newsapp";

            String CHANNEL_ID = "musicApp";
            // IMPORTANCE_LOW posts without a sound, which matches setSound(null) above.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Audio Focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.e(TAG, "OnAudio Focus Change Called focusChange " + focusChange);
        // Both full and transient loss stop playback and end the process; gain and ducking changes
        // are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            stop();
            System.exit(0);
        }
    }

    /**
     * prepare runs on every call because stop() leaves the player idle. setForegroundMode(true)
     * lets the player keep its resources while idle.
     */
    private void play() {
        try {
            player.setForegroundMode(true);
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
            // stop() released the locks, so a resumed stream takes them again.
            lockWiFi();
            lockCPU();

        } catch (Exception e) {
            Log.e(TAG, "Exception at play " + e.toString());
        }
    }

    /**
     * The locks are released outside the try, so they are freed even if the player calls throw.
     */
    private void stop() {
        // The locks are only needed while the stream plays.
        unlockCPU();
        unlockWiFi();
        try {
            player.setPlayWhenReady(false);
            player.stop();

        } catch (Exception e) {
            Log.e(TAG, "Exception at stop " + e.toString());
        }
    }

    //Player functions
    private void initPlayer(String url) {
        try {
            // The old player is stopped, which frees its locks, and released before being
            // replaced.
            if (player != null) stop();
            destroyPlayer();
            streamUrl = url;
            player = new ExoPlayer.Builder(getApplicationContext()).build();
            // The user agent string is built from the app context and the "exoPlayerSample" label
            // and sent with stream requests.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(getApplicationContext(), "exoPlayerSample"));
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));

            // The Wi-Fi lock and the partial wake lock keep streaming alive with the screen off.
            // They are released when the stream stops.
            lockWiFi();
            lockCPU();

        } catch (Exception e) {
            Log.e(TAG, "Exception at init player" + e.toString());
        }
    }

    /**
     * The player is released, but the field keeps the released instance until initPlayer replaces
     * it. The locks are freed here as well in case stop() did not run first.
     */
    private void destroyPlayer() {
        if (player != null) player.release();
        unlockCPU();
        unlockWiFi();
    }

    /**
     * Returns early while the lock is held, so calls from both initPlayer and play() acquire it
     * only once. The lock has no timeout and stays held until unlockCPU.
     */
    @SuppressLint("WakelockTimeout")
    private void lockCPU() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null || (mWakeLock != null && mWakeLock.isHeld())) return;
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
            mWakeLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "Lock Cpu Exception " + e.toString());
        }
    }

    /**
     * Nulling the field makes the next lockCPU create a fresh lock.
     */
    private void unlockCPU() {
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The Wi-Fi lock is taken only when Wi-Fi is connected; on other networks no lock is held.
     */
    private void lockWiFi() {
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null || (mWiFiLock != null && mWiFiLock.isHeld())) return;

        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                mWiFiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, MyStreamService.class.getSimpleName());
                mWiFiLock.acquire();
            }
        }
    }

    private void unlockWiFi() {
        if (mWiFiLock != null && mWiFiLock.isHeld()) {
            mWiFiLock.release();
            mWiFiLock = null;
        }
    }

    //Functions use Outside
    public static boolean isPlaying(Context context) {
        // Defaults to false when nothing has been written yet.
        return context.getApplicationContext().getSharedPreferences("isPlaying", Context.MODE_PRIVATE).getBoolean("isPlaying", false);
    }

    public static String getPlayingUrl(Context context) {
        return context.getApplicationContext().getSharedPreferences("isPlaying", Context.MODE_PRIVATE).getString("url", "");
    }

    /**
     * The flag and URL are written together, so a stop stores "" as the URL.
     */
    private void setIsPlaying(boolean isPlaying, String url) {
        getApplicationContext().getSharedPreferences("isPlaying", Context.MODE_PRIVATE).edit().putBoolean("isPlaying", isPlaying).putString("url", url).apply();
    }
}
