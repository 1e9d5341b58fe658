/*
 * Posts a notification that shows a downloaded image. execute downloads imageUrl to a Bitmap off
 * the main thread. onPostExecute then either uses the texts it was given or fetches a title and
 * description from jsonUrl, and postImageNotification fills custom small and big layouts and posts
 * under the given id. Live notifications use their own layouts and get a STOP action that
 * broadcasts to DismissReceiver. A failed download gives a null bitmap instead of stopping, and a
 * failed JSON fetch falls back to the passed texts.
 */
package io.valralor.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.notifications.fcm.DismissReceiver;
import io.valralor.android.notifications.fcm.NotificationChannels;
import io.valralor.android.request.RequestModel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The String arguments to execute are ignored; the image URL comes from the constructor.
 */
public class ImageNotificationTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "ImageNotificationTask";

    private Context context;
    private Intent intent;
    private String title, text, imageUrl, jsonUrl;
    /**
     * Serves as the notification id and as the request code of both pending intents; callers may
     * pass -1.
     */
    private int id;
    /**
     * Picks the live layouts, adds the STOP action and makes the JSON fetch happen whatever the
     * resource flag says.
     */
    private boolean live;


    public ImageNotificationTask(Context context, Intent intent, int id, String title, String text, String imageUrl, String jsonUrl, boolean live){
       this.context = context;
       this.intent = intent;
       this.title = title;
       this.text = text;
       this.imageUrl = imageUrl;
       this.id = id;
       this.live = live;
       this.jsonUrl = jsonUrl;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {

        Bitmap bmp = null;
        HttpURLConnection request = null;

        try {

            // Wrapped by Firebase Performance so the image download is traced as a network
            // request.
            request = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(imageUrl).openConnection());
            request.setDoInput(true);
            request.connect();

            InputStream input = request.getInputStream();

            bmp = BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error downloading notification image: " + e.getMessage());
        } finally {
            if (request != null) request.disconnect();
        }

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // JSON is fetched only when jsonUrl is non-empty and either live is true or the resource
        // flag is on. For example, live false with the flag off uses the given title and text even
        // when a jsonUrl is set.
        if (TextUtils.isEmpty(jsonUrl) ||
                (!live && !context.getResources().getBoolean(R.bool.push_notifications_load_data_from_url))){
            postImageNotification(new ImageNotificationResult(bitmap, title, text));
        } else {
            // Only title and description come from the response; the bitmap downloaded earlier is
            // reused either way, and on any error the given texts are used.
            new RequestModel<>(context, Request.Method.GET,
                    jsonUrl, ImageNotificationResult.class,
                    response -> {
                        postImageNotification(new ImageNotificationResult(bitmap, response.title, response.description));
                    }, error -> {
                        postImageNotification(new ImageNotificationResult(bitmap, title, text));
                    });
        }
    }

    private void postImageNotification(ImageNotificationResult imageNotificationResult) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The request code and the intent's own action keep this pending intent apart from other
        // notifications; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Dismiss action for live notifications
        Log.e(TAG, "create dismiss receiver | notification id: "+id);
        // Carries the id so the receiver can tell which notification to stop.
        Intent dismissIntent = new Intent(context, DismissReceiver.class);
        dismissIntent.putExtra("id", id);
        // Built every time but only attached as an action when live is true.
        PendingIntent dismissPendingIntent =
                PendingIntent.getBroadcast(context, id, dismissIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews bigContentView = new RemoteViews(App.INSTANCE.getPackageName(), live ? R.layout.image_notification_big_live : R.layout.image_notification_big);
        bigContentView.setImageViewBitmap(R.id.image_notification_image, imageNotificationResult.image);
        bigContentView.setTextViewText(R.id.image_notification_title, imageNotificationResult.title);
        // A description that is empty or just "." counts as absent, and GONE removes the text row
        // from the big layout.
        if (!TextUtils.isEmpty(imageNotificationResult.description) && !imageNotificationResult.description.equalsIgnoreCase(".")){
            bigContentView.setTextViewText(R.id.image_notification_text, imageNotificationResult.description);
            bigContentView.setViewVisibility(R.id.image_notification_text, View.VISIBLE);
        } else {
            bigContentView.setViewVisibility(R.id.image_notification_text, View.GONE);
        }

        // The collapsed view gets the image and title only.
        RemoteViews smallContentView = new RemoteViews(App.INSTANCE.getPackageName(), live ? R.layout.image_notification_small_live:R.layout.image_notification_small);
        smallContentView.setImageViewBitmap(R.id.image_notification_image, imageNotificationResult.image);
        smallContentView.setTextViewText(R.id.image_notification_title, imageNotificationResult.title);

        Uri soundUri = null;
        // Only a "sound" extra of "on", in any case, gives the default notification sound; any
        // other value leaves soundUri null and silent.
        if(!TextUtils.isEmpty(intent.getStringExtra("sound")) && intent.getStringExtra("sound").equalsIgnoreCase("on"))
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.getLiveChannelId())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(bigContentView)
                .setCustomContentView(smallContentView)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(imageNotificationResult.title)
                .setContentText(imageNotificationResult.description)
                .setLights(context.getResources().getColor(R.color.notification_light_color), 100, 900)
                .setVibrate(new long[] {0, 200})
                .setSound(soundUri)
                .setAutoCancel(true);
        if(live)
         notificationBuilder.addAction (R.drawable.ic_stop, "STOP",
                    dismissPendingIntent);

        notificationBuilder.setContentIntent(pendingIntent);

            // On Android O and later the channel, not the builder, decides the sound, so both
            // channels are created on each post and the choice is made by id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Set settings for Oreo version and higher
                String channelOnId = NotificationChannels.getLiveChannelId() + "_on";
                NotificationChannel channelON = new NotificationChannel(channelOnId, "Channel sound on", NotificationManager.IMPORTANCE_HIGH);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                // A channel keeps the sound it was made with, so it gets the sound even when this one is silent.
                channelON.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
                notificationManager.createNotificationChannel(channelON);

                String channelOffId = NotificationChannels.getLiveChannelId() + "_off";
                NotificationChannel channelOFF = new NotificationChannel(channelOffId, "Channel sound off", NotificationManager.IMPORTANCE_HIGH);
                channelOFF.setSound(null, null);
                notificationManager.createNotificationChannel(channelOFF);

                // For example, sound "on" gives a non-null soundUri and so the "_on" channel.
                notificationBuilder.setChannelId(
                        soundUri == null ? channelOffId : channelOnId
                );
            }

            // Posting again with the same id replaces the notification already shown, so repeated
            // updates for one id stay a single entry.
            notificationManager.notify(id,notificationBuilder.build());
    }

    /**
     * Used both for values built here and as the target type the JSON response is parsed into.
     */
    private class ImageNotificationResult {
        // Not in the fetched JSON; transient keeps the parser off the bitmap's own fields.
        private transient Bitmap image;
        private String title, description;

        private ImageNotificationResult(Bitmap image, String title, String description){
            this.image = image;
            this.title = title;
            this.description = description;
        }
    }
}
