/*
 * Handles incoming push messages and token changes for the app. Chat-library pushes go to that
 * library along with its notification settings, and nothing else runs for them. Every other
 * message is first broadcast locally so open screens can react. It is then built into a system
 * notification whose tap opens MainActivity, with the message's data copied in as extras. The
 * notification is posted only when the message has a notification part and a push_type, under an
 * id chosen by that type, and some of those ids are cleared again at once while the app is
 * visible. A new token is saved in preferences, passed to the chat library, and sent to the server
 * on a background thread when a member is stored.
 */
package com.selronex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;
import com.selronex.utils.BaseUtils;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatNotificationConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = "MyFirebaseMessagingService";
    private DefaultHttpClient httpclient;
    /**
     * Large icon from "avatar" and big picture from "body_image"; each stays null when its key is
     * absent or loading failed, and these fields only carry the images from the loading step to
     * the builders within one call.
     */
    private Bitmap bodyBitmap = null, aBigBitmap;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Context context = getApplicationContext();

        String messageBody = "", messageTitle = "";
        // Raw view of the data payload, so every value read through it is cast to String; a
        // missing key yields null, which the broadcast below stores as a null extra.
        Map data = message.getData();

        // Chat-library messages stop here: the library handles the message, the notification
        // config is set afterwards, and the return skips the local broadcasts and this service's
        // own notification.
        if (Freshchat.isFreshchatNotification(message)) {
            Freshchat.handleFcmMessage(context, message);

            FreshchatNotificationConfig freshchatNotificationConfig = new FreshchatNotificationConfig()
                    .setNotificationSoundEnabled(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(R.drawable.notification_icon)
                    .launchActivityOnFinish(MainActivity.class.getName())
                    .setPriority(Notification.PRIORITY_HIGH);
            Freshchat.getInstance(getApplicationContext()).setNotificationConfig(freshchatNotificationConfig);

            return;
        }

        // Reset for each message so images from an earlier message never appear on this one's
        // notification.
        aBigBitmap = null;
        bodyBitmap = null;
        // Any exception in this block ends the block and is logged, and the broadcasts after the
        // failing line are skipped. A data-only message, where getNotification() is null, keeps
        // an empty body.
        try {
            messageBody = message.getNotification() != null ? message.getNotification().getBody() : "";
            // A missing title, or the literal text "null", falls back to the app name, so a title
            // of "null" is shown as the app_name string.
            if (message.getNotification() != null && message.getNotification().getTitle() != null && !"null".equals(message.getNotification().getTitle())) {
                messageTitle = message.getNotification().getTitle();
            } else {
                messageTitle = getString(R.string.app_name);
            }
            // Sent for every non-chat message; location and push_type are null extras when the
            // data lacks them.
            Intent intent = new Intent("mPushUpdate");
            intent.putExtra("location", (String) data.get("location"));
            intent.putExtra("push_type", (String) data.get("push_type"));
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            //updates PrivateMessageActivity
            if (message.getData().containsKey("pcuid")) {
                Intent pmintent = new Intent("com.selronex.android.PrivateMessageActivity.UPDATE");
                // The whole data map travels as one JSON string, e.g.
                // {"pcuid":"7","push_type":"private_message"}, for the receiver to parse.
                pmintent.putExtra("message", new org.json.JSONObject(message.getData()).toString());
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(pmintent);
            }
            if (message.getData().containsKey("avatar")) {
                // loadImageSync blocks this call until the image is fetched and decoded, so each
                // image key delays posting the notification.
                aBigBitmap = ImageLoader.getInstance().loadImageSync(message.getData().get("avatar"));
            }
            if (message.getData().containsKey("body_image")) {
                bodyBitmap = ImageLoader.getInstance().loadImageSync(message.getData().get("body_image"));
            }
        } catch (Exception ce) {
            Log.e(TAG, "Failed to handle message", ce);
        }
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // finished and it receives this intent.
        Intent mintent = new Intent(this, MainActivity.class);
        mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are copied only for messages with a notification part, and each key only when
        // present, so MainActivity sees absent keys as missing rather than null.
        if (message.getNotification() != null) {
            if (message.getData().containsKey("location"))
                mintent.putExtra("location", (String) data.get("location"));

            if (message.getData().containsKey("push_type"))
                mintent.putExtra("push_type", (String) data.get("push_type"));

            if (message.getData().containsKey("member_id"))
                mintent.putExtra("member_id", (String) data.get("member_id"));

            if (message.getData().containsKey("member_uniqID"))
                mintent.putExtra("member_uniqID", (String) data.get("member_uniqID"));

            if (message.getData().containsKey("fname"))
                mintent.putExtra("fname", (String) data.get("fname"));

            if (message.getData().containsKey("username"))
                mintent.putExtra("username", (String) data.get("username"));

            if (message.getData().containsKey("url"))
                mintent.putExtra("url", (String) data.get("url"));

            if (message.getData().containsKey("page_title"))
                mintent.putExtra("page_title", (String) data.get("page_title"));

            if (message.getData().containsKey("cid"))
                mintent.putExtra("cid", (String) data.get("cid"));

            if (message.getData().containsKey("cuid"))
                mintent.putExtra("cuid", (String) data.get("cuid"));

            if (message.getData().containsKey("comp_name"))
                mintent.putExtra("comp_name", (String) data.get("comp_name"));

            if (message.getData().containsKey("cat_id"))
                mintent.putExtra("cat_id", (String) data.get("cat_id"));

            if (message.getData().containsKey("revid"))
                mintent.putExtra("revid", (String) data.get("revid"));

            if (message.getData().containsKey("revuid"))
                mintent.putExtra("revuid", (String) data.get("revuid"));

            if (message.getData().containsKey("comp_image"))
                mintent.putExtra("comp_image", (String) data.get("comp_image"));

        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives all these notifications one shared
        // PendingIntent whose extras are replaced by the latest message, so tapping an older
        // notification still on screen opens with the newest data.
        PendingIntent pending = PendingIntent.getActivity(this, 0, mintent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // Android 8.0 and later require a channel, so the channel is set up and the channel-aware
        // builder used only on that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // Low importance posts the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "my_channel_01";
            // The channel is registered on every message under the fixed id my_channel_01, which
            // the builder below must use too.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Alternating off and on durations in milliseconds, starting with a 100 ms pause.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
            // On this branch the body appears only as the summary text of the big-picture style,
            // since no content text is set; the picture is null when body_image was absent.
            Notification.BigPictureStyle bps = new Notification.BigPictureStyle()
                    .bigPicture(bodyBitmap)
                    .setSummaryText(messageBody);
            notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(messageTitle)
                    .setContentIntent(pending)
                    .setLargeIcon(aBigBitmap)
                    .setChannelId(channelId)
                    .setStyle(bps)
                    .build();
        } else {
            // Older versions get the body as expanded text and never show body_image.
            Notification.BigTextStyle bts = new Notification.BigTextStyle()
                    .bigText(messageBody);
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(messageTitle)
                    .setContentIntent(pending)
                    .setLargeIcon(aBigBitmap)
                    .setStyle(bts)
                    .build();
        }

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Nothing is posted unless there is a notification part and a push_type. Each known type
        // maps to its own string-resource id, so a newer message of the same type replaces the
        // older one, and unknown types share the app_name id.
        if (message.getNotification() != null) {
            if (message.getData().containsKey("push_type")) {
                if (message.getData().get("push_type").equals("private_message"))
                    mNotificationManager.notify(R.string.push_private_message, notification);
                else if (message.getData().get("push_type").equals("like_message"))
                    mNotificationManager.notify(R.string.push_like_message, notification);
                else if (message.getData().get("push_type").equals("checkin_message"))
                    mNotificationManager.notify(R.string.push_checkin_message, notification);
                else if (message.getData().get("push_type").equals("follow_message"))
                    mNotificationManager.notify(R.string.push_follow_message, notification);
                else if (message.getData().get("push_type").equals("comment_message"))
                    mNotificationManager.notify(R.string.push_comment_message, notification);
                else if (message.getData().get("push_type").equals("request_message"))
                    mNotificationManager.notify(R.string.push_request_message, notification);
                else if (message.getData().get("push_type").equals("offers_activity"))
                    mNotificationManager.notify(R.string.push_offers_message, notification);
                else if (message.getData().get("push_type").equals("webview_activity"))
                    mNotificationManager.notify(R.string.push_webview_message, notification);
                else if (message.getData().get("push_type").equals("update"))
                    mNotificationManager.notify(R.string.push_update_message, notification);
                else if (message.getData().get("push_type").equals("company_activity"))
                    mNotificationManager.notify(R.string.push_company_profile_message, notification);
                else if (message.getData().get("push_type").equals("rewards_activity"))
                    mNotificationManager.notify(R.string.push_rewards_message, notification);
                else if (message.getData().get("push_type").equals("add_review_activity"))
                    mNotificationManager.notify(R.string.push_add_review_message, notification);
                else if (message.getData().get("push_type").equals("bizio_level_activity"))
                    mNotificationManager.notify(R.string.push_bizio_level_message, notification);
                else if (message.getData().get("push_type").equals("bizio_saving_activity"))
                    mNotificationManager.notify(R.string.push_bizio_saving_message, notification);
                else if (message.getData().get("push_type").equals("biz_category_activity"))
                    mNotificationManager.notify(R.string.push_biz_category_message, notification);
                else if (message.getData().get("push_type").equals("profile_activity"))
                    mNotificationManager.notify(R.string.push_profile_message, notification);
                else if (message.getData().get("push_type").equals("feed_activity"))
                    mNotificationManager.notify(R.string.push_feed_message, notification);
                else if (message.getData().get("push_type").equals("nearby_activity"))
                    mNotificationManager.notify(R.string.push_nearby_message, notification);
                else if (message.getData().get("push_type").equals("main"))
                    mNotificationManager.notify(R.string.push_main_message, notification);
                else if (message.getData().get("push_type").equals("post_activity"))
                    mNotificationManager.notify(R.string.push_post_message, notification);
                else
                    mNotificationManager.notify(R.string.app_name, notification);
            }
        }
        // While the app is visible the first eight type ids are cleared, including one just posted
        // above: a like_message arriving while visible is posted and removed at once, whereas
        // feed_activity or unknown types stay.
        if (MyLifecycleHandler.isApplicationVisible()) {
            mNotificationManager.cancel(R.string.push_private_message);
            mNotificationManager.cancel(R.string.push_like_message);
            mNotificationManager.cancel(R.string.push_checkin_message);
            mNotificationManager.cancel(R.string.push_follow_message);
            mNotificationManager.cancel(R.string.push_comment_message);
            mNotificationManager.cancel(R.string.push_request_message);
            mNotificationManager.cancel(R.string.push_offers_message);
            mNotificationManager.cancel(R.string.push_webview_message);
        }
    }

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);

        // The token is stored under "udid" in the same userIDS preferences that hold the member
        // fields read below.
        SharedPreferences prefs = getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("udid", registrationId);
        editor.apply();

        Freshchat.getInstance(getApplicationContext()).setPushRegistrationToken(registrationId);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the stored member from preferences; with no member_id nothing is sent and
                // the token stays saved only locally.
                SharedPreferences prefs = getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
                String member_id = prefs.getString("member_id", "");
                String member_uniqID = prefs.getString("member_uniqID", "");
                String member_email = prefs.getString("email", "");
                if (!member_id.equals("")) {
                    // The flags are written only when registerDevice returns true; first_time ends
                    // true either way, since it is set only when not already true.
                    if (BaseUtils.registerDevice("register_device", registrationId, member_id, member_uniqID, member_email)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (!prefs.getBoolean("first_time", false)) {
                            editor.putBoolean("first_time", true);
                        }
                        editor.putBoolean("registered_for_push", true);
                        editor.apply();
                    }
                }
            }
        })).start();

    }
}
