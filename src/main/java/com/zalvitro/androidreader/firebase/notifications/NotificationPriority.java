/*
 * Lists the four notification channel kinds. Each bundles string resources for the channel id,
 * name and description, a fixed preference key, and an optional raw sound name. FirebaseHelper
 * uses them to create channels and to remember the last id per kind, and the messaging service
 * picks one by constant name from the push payload. The silent kinds have a null sound name, which
 * gives a channel with no sound.
 */
package com.zalvitro.androidreader.firebase.notifications;

import air.com.yudu.ReaderAIR3118732.R;

import android.app.NotificationManager;

public enum NotificationPriority {

    DEFAULT(
            R.string.notification_channel_id_default,
            R.string.notification_channel_name,
            R.string.notification_channel_description,
            "defaultNotificationChannelId",
            "defaultsound"
    ),
    HIGH(
            R.string.notification_channel_id_high_priority,
            R.string.notification_channel_name_high_priority,
            R.string.notification_channel_description_high_priority,
            "highPriorityNotificationChannelId",
            "highprioritysound"
    ),
    DEFAULT_SILENT(
            R.string.notification_channel_id_default_silent,
            R.string.notification_channel_name_default_silent,
            R.string.notification_channel_description_default_silent,
            "silentdefaultNotificationChannelId",
            null
    ),
    HIGH_SILENT(
            R.string.notification_channel_id_high_priority_silent,
            R.string.notification_channel_name_high_priority_silent,
            R.string.notification_channel_description_high_priority_silent,
            "silenthighPriorityNotificationChannelId",
            null
    )
    ;

    private final int channelIdRes;
    /**
     * Preference key under which FirebaseHelper stores the channel id it created last for this
     * kind; this key is not itself passed to the system as a channel id.
     */
    private final String channelId;
    private final int channelNameRes;
    private final int channelDescriptionRes;
    private final String soundName;

    /**
     * The parameter order differs from the field order: channelId comes after the description
     * resource.
     */
    NotificationPriority(int channelIdRes,int channelNameRes, int channelDescriptionRes, String channelId, String soundName) {
        this.channelIdRes = channelIdRes;
        this.channelId = channelId;
        this.channelNameRes = channelNameRes;
        this.channelDescriptionRes = channelDescriptionRes;
        this.soundName = soundName;
    }

    public int getDescriptionRes() {
        return channelDescriptionRes;
    }

    public int getChannelIdRes() {
        return channelIdRes;
    }

    public int getNameRes() {
        return channelNameRes;
    }

    /**
     * HIGH and HIGH_SILENT give IMPORTANCE_HIGH, while DEFAULT and DEFAULT_SILENT fall through to
     * IMPORTANCE_DEFAULT.
     */
    public int getImportance() {
        switch (this){
            case HIGH:
            case HIGH_SILENT:
                return NotificationManager.IMPORTANCE_HIGH;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSoundName() {
        return soundName;
    }
}
