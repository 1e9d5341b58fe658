/*
 * Turns push payload fields into posted notifications and rebuilds tap intents from launch extras.
 * showNotification filters by type, drops an exact repeat of the previous notification and ids the
 * stop filter blocks, routes the tap intent by type, and may wrap it in an ApiCallUrlActivity
 * intent. It then posts a plain text notification through postNotification or hands off to
 * ImageNotificationTask. getNotificationIntent routes a launch extras bundle the same way without
 * posting anything. Both methods write the static ID when they route an article.
 */
package io.valralor.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.ApiCallUrlActivity;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.notifications.fcm.FcmStopFilter;
import io.valralor.android.notifications.fcm.NotificationChannels;

public class NotificationPresenter {

    public static final String NOTIFICATION = "NOTIFICATION";
    /**
     * Set as a side effect by both routing methods to the last article id they parsed.
     */
    public static int ID;
    private static final String TAG = "NotificationPresenter";

    /**
     * True only when one of the three App checks holds; then url_live_score intents also carry the
     * article id as ARG_ID.
     */
    private static boolean canOpenArticleDetailsForLiveUrl() {
        return App.isEsake() || App.isPeristeri() || App.isHKS();
    }

   public static void showNotification(Context context, String type, String id, String title, String body, String articleId, String url, String bigPicture, String jsonUrl, String sound, String apiCallUrl) {
       // Eight types are accepted; an empty, null or unknown type returns silently without
       // recording anything.
       if(TextUtils.isEmpty(type) || !(type.equals("storefront") || type.equals("issue") || type.equals("teaser_issue") || type.equals("article") || type.equals("article_live_score") || type.equals("storefront_live_score") || type.equals("url_live_score") || type.equals("url"))  )
            return;


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int lastHash = sharedPreferences.getInt("last notification hash", 0);
        // Only the immediately preceding notification is suppressed: A, A shows A once, but A, B,
        // A shows all three.
        int hash = (type + "|" + title + "|" + body + "|" + articleId).hashCode();
        if (hash == lastHash)
            return;

        // Saved before the stop filter and routing run, so a notification dropped later still
        // counts as the last one.
        sharedPreferences.edit().putInt("last notification hash", hash).apply();

        Intent intent = new Intent();
        // A unique action makes each intent differ for pending intent matching, so
        // postNotification's shared request code 0 does not reuse an earlier notification's
        // pending intent and extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtra("sound", sound);

       Intent apiCallUrlIntent = null;
       // When an API call URL is present, the notification opens ApiCallUrlActivity, which carries
       // the routed intent under "NOTIFICATION_DATA_KEY_MAIN_INTENT".
       if(!TextUtils.isEmpty(apiCallUrl)) {
           apiCallUrlIntent = new Intent(context, ApiCallUrlActivity.class);
           // Its own action, as the main intent has, keeps another notification's pending intent from being reused.
           apiCallUrlIntent.setAction(intent.getAction());
           apiCallUrlIntent.putExtra("sound", sound);
           apiCallUrlIntent.putExtra("apiCallUrl", apiCallUrl);
           apiCallUrlIntent.putExtra("NOTIFICATION_DATA_KEY_MAIN_INTENT", intent);
       }

        // Stays -1 when no id is given, and that value is passed on to the image task as its
        // notification id.
        int notificationId = -1;

        if(!TextUtils.isEmpty(id)) {
            // A non-numeric id throws NumberFormatException out of this method.
            int notificationIdInt = Integer.parseInt(id);
            FcmStopFilter stopFilter = new FcmStopFilter(context);
            // Ids blocked by FcmStopFilter are dropped here, after the hash has been saved.
            if (stopFilter.isStopped(notificationIdInt))
                return;
            notificationId = notificationIdInt;
        }

        switch (type) {
            case "article":
            case "article_live_score":
                intent.setClass(context, ArticlesActivity.class);
                intent.putExtra(NOTIFICATION, true);
                // articleId must parse as an int; a null or non-numeric value throws here.
                intent.putExtra("ARG_ARTICLE", Integer.valueOf(articleId));
                ID = Integer.parseInt(articleId);

                    if(!TextUtils.isEmpty(bigPicture)) {
                        // The image path is taken only when bigPicture is non-empty, and the live
                        // layouts are used only for article_live_score.
                        ImageNotificationTask task = new ImageNotificationTask(context, apiCallUrlIntent != null ? apiCallUrlIntent:intent, notificationId, title, body, bigPicture, jsonUrl, type.equals("article_live_score") ? true : false);
                        task.execute();
                    } else {
                        postNotification(apiCallUrlIntent != null ? apiCallUrlIntent:intent, context, title, body);
                    }

                break;
            case "url":
            case "url_live_score":
                intent.setClass(context, BrowserActivity.class);
                intent.putExtra("ARG_URL", url);
                // For url_live_score on the flavours above, the article id is added so the browser
                // screen can link back to the article.
                if (canOpenArticleDetailsForLiveUrl() && type.equals("url_live_score")) {
                    intent.putExtra("ARG_ID", articleId);
                }

                if(!TextUtils.isEmpty(bigPicture)) {
                    ImageNotificationTask task = new ImageNotificationTask(context, apiCallUrlIntent != null ? apiCallUrlIntent:intent, notificationId, title, body, bigPicture, jsonUrl, type.equals("url_live_score") ? true : false);
                    task.execute();
                } else {
                    postNotification(apiCallUrlIntent != null ? apiCallUrlIntent:intent, context, title, body);
                }

                break;
            case "storefront_live_score":
                intent.setClass(context, HomeActivity.class);

                // This type always goes through the image task, even with an empty bigPicture; the
                // download then fails inside the task and the notification is posted with a null
                // image.
                ImageNotificationTask task = new ImageNotificationTask(context, apiCallUrlIntent != null ? apiCallUrlIntent:intent, notificationId, title, body, bigPicture, jsonUrl, true);
                task.execute();
                break;
            default:
                // storefront, issue and teaser_issue open HomeActivity with a plain text
                // notification.
                intent.setClass(context, HomeActivity.class);
                postNotification( apiCallUrlIntent != null ? apiCallUrlIntent:intent, context, title, body);
                break;
        }
    }

    private static void postNotification(Intent intent, Context context, String title, String body) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every plain notification uses request code 0; the action set in showNotification keeps
        // their pending intents separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = null;
        if (!TextUtils.isEmpty(intent.getStringExtra("sound")) && intent.getStringExtra("sound").equalsIgnoreCase("on"))
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.getDefaultChannelId())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setLights(context.getResources().getColor(R.color.notification_light_color), 100, 900)
                .setVibrate(new long[]{0, 200})
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        // A random id from 0 to 987654321, so plain notifications stack rather than replace one
        // another; Math.random() of 0.5 gives 493827160.5, which rounds to 493827161.
        int notificationId = (int) Math.round(Math.random() * 987654321);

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

            notificationBuilder.setChannelId(
                   soundUri == null ? channelOffId : channelOnId
            );
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    public static boolean isFromNotification(Bundle extras) {
        // A launch counts as coming from a notification only when it has a type and either a param
        // or a url.
        return extras != null
                && extras.containsKey("type")
                && (extras.containsKey("param") ||  extras.containsKey("url"));
    }

    public static Intent getNotificationIntent(Context context, Bundle extras) {
        // Unlike showNotification there is no type whitelist: an empty or unknown type, or a
        // missing param or url, leaves the HomeActivity intent.
        String type = extras.getString("type");
        Intent intent = new Intent(context, HomeActivity.class);
        Intent apiCallUrlIntent = null;

        if (TextUtils.isEmpty(type))
            return intent;


        String apiCallUrl = extras.getString("apiCallUrl");

        if(!TextUtils.isEmpty(apiCallUrl)) {
            apiCallUrlIntent = new Intent(context, ApiCallUrlActivity.class);
            // The wrapper is flagged as coming from a notification, but unlike showNotification it
            // carries no sound extra.
            apiCallUrlIntent.putExtra("NOTIFICATION", true);
            apiCallUrlIntent.putExtra("apiCallUrl", apiCallUrl);
            apiCallUrlIntent.putExtra("NOTIFICATION_DATA_KEY_MAIN_INTENT", intent);
        }

        switch (type) {
            case "article":
            case "article_live_score":
                String articleId = extras.getString("param");
                if (!TextUtils.isEmpty(articleId)) {
                    intent.setClass(context, ArticlesActivity.class);
                    intent.putExtra(NOTIFICATION, true);
                    intent.putExtra("ARG_ARTICLE", Integer.valueOf(articleId));
                    ID = Integer.parseInt(articleId);
                }
                break;
            case "url":
            case "url_live_score":
                String url = extras.getString("url");
                if(!TextUtils.isEmpty(url)){
                    intent.setClass(context, BrowserActivity.class);
                    intent.putExtra("NOTIFICATION", true);
                    intent.putExtra("ARG_URL", url);
                    if (canOpenArticleDetailsForLiveUrl() && type.equals("url_live_score")) {
                        intent.putExtra("ARG_ID", extras.getString("param"));
                    }
                }
                break;
            default:
                break;
        }

        // Whenever an API call URL was present, the wrapper is returned instead of the routed
        // intent.
        return apiCallUrlIntent != null ? apiCallUrlIntent:intent;
    }
}
