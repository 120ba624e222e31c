/*
 * Receives Firebase pushes, turns each data message into a system notification, and passes
 * refreshed tokens to FirebaseHelper.uploadToken. Messages carrying an editionId get a new-edition
 * title and body, chosen by isSubscriptionRelease, unless customTitle or customBody override them.
 * Other messages use customBody with a generic title. The notificationPriority field picks the
 * channel, falling back to DEFAULT, and every payload field is copied into the intent that opens
 * BaseActivity on tap.
 */
package com.zalvitro.androidreader.firebase;

import air.com.yudu.ReaderAIR3118732.R;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.firebase.notifications.NotificationPriority;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class YuduFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Custom values override generated ones. A message without an editionId and without customBody
     * keeps a null body and is dropped in showNotification.
     */
    private void buildNotificationData(Map<String, String> data){
        String notificationBody = data.get("customBody");
        String notificationTitle = data.get("customTitle");
        String editionId = data.get("editionId");

        if(editionId != null){
            String editionName = data.get("editionName");
            // BooleanUtils.toBoolean accepts values such as true, yes or on in any case. Anything
            // else, including a missing key, gives false.
            boolean editionIsSubscription = org.apache.commons.lang3.BooleanUtils.toBoolean(data.get("isSubscriptionRelease"));

            if (StringUtils.isEmpty(notificationBody))
                notificationBody = buildBody(editionName, editionIsSubscription);

            if (StringUtils.isEmpty(notificationTitle)){
                if(editionIsSubscription)
                    notificationTitle = getString(R.string.notification_title_for_new_subscription_edition);
                else
                    notificationTitle = getString(R.string.notification_title_for_new_edition);
            }
        }
        else {
            if (StringUtils.isEmpty(notificationTitle))
                notificationTitle = getString(R.string.notification_title_for_custom_message);
        }

        showNotification(notificationBody, notificationTitle, data);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled, so a message with an empty data map shows nothing.
        if (remoteMessage.getData().size() > 0) {
            buildNotificationData(remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        FirebaseHelper.uploadToken(this, token);
    }

    /**
     * The value must match a constant name exactly, such as HIGH_SILENT. A missing key makes
     * valueOf throw NullPointerException and an unknown name throws IllegalArgumentException; both
     * give DEFAULT.
     */
    private NotificationPriority parsePriority(Map<String, String> data) {

        try {
            return NotificationPriority.valueOf(data.get("notificationPriority"));
        } catch (IllegalArgumentException | NullPointerException e){
            return NotificationPriority.DEFAULT;
        }
    }

    private void showNotification(String body, String title, Map<String, String> data) {

        // An empty or null body means no notification is shown.
        if(StringUtils.isEmpty(body)) return;

        NotificationPriority priority = parsePriority(data);

        // initNotifications creates DEFAULT's channel, so only the other priorities create their
        // channel here on demand, on O and later.
        if (priority != NotificationPriority.DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            FirebaseHelper.createNotificationChannel(getApplicationContext(), priority);

        PendingIntent pendingIntent = createContentIntent(data);

        // The channel id comes from the same string resource that was used to create the channel.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getString(priority.getChannelIdRes()))
                .setSmallIcon(R.drawable.ic_stat_notify_general)
                .setContentTitle(title == null ? getString(R.string.app_name) : title)
                .setContentText(body)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notificationIconColour));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                .bigText(body);
        notificationBuilder.setStyle(bigStyle);

        notificationBuilder
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Before Android O the sound is set on the notification instead of the channel
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && priority.getSoundName() != null)
            notificationBuilder.setSound(FirebaseHelper.getSoundUri(this, priority.getSoundName()));

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * The body resources are format strings that take the edition name. When the name is empty or
     * formatting throws, the matching no-name string is returned.
     */
    private String buildBody(String editionName, boolean editionIsSubscription) {
        if(StringUtils.isNotEmpty(editionName)) {
            String body;
            if (editionIsSubscription) {
                body = getString(R.string.notification_body_for_new_subscription_edition);
            }
            else {
                body = getString(R.string.notification_body_for_new_edition);
            }
            try {
                return String.format(body, editionName);
            } catch (Exception ignore) {
            }
        }

        if (editionIsSubscription) {
            return getString(R.string.notification_body_for_new_subscription_edition_with_no_name);
        } else {
            return getString(R.string.notification_body_for_new_edition_with_no_name);
        }
    }

    private PendingIntent createContentIntent(Map<String, String> data){
        Intent i = new Intent(this, BaseActivity.class);

        // Each data field becomes a string extra for BaseActivity.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet())
                i.putExtra(entry.getKey(), entry.getValue());
        }
        // Request code 0 with FLAG_ONE_SHOT: the intent can fire only once; FLAG_UPDATE_CURRENT gives
        // the pending intent the extras of the newest push.
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
