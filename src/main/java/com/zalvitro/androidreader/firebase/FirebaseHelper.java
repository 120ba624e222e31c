/*
 * Registers this device's push token with a configured server and sets up Android notification
 * channels. A token comes from the instance-id lookup or from a new-token callback, enters
 * uploadToken, and reaches postRegistration. That method posts the JSON built by PushRegistration
 * on one shared Volley queue and retries on failure. A needs-update flag kept in app preferences
 * links separate runs: failed or unconfigured uploads set it, and the next initNotifications sees
 * it and fetches the token again. Channels are created only on Android O and later, and the last
 * channel id used for each priority is remembered so that a changed id replaces the old channel.
 */
package com.zalvitro.androidreader.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.firebase.notifications.NotificationPriority;

import org.json.JSONObject;

public class FirebaseHelper {

    /**
     * Created lazily from the application context on the first post, then reused for every later
     * post and retry.
     */
    private static RequestQueue requestQueue;

    /**
     * Passes the application context so the asynchronous listener keeps no reference to the
     * caller's context.
     */
    public static void updateToken(Context context){
        fetchInstanceId(context.getApplicationContext());
    }

    /**
     * The fetch is asynchronous, so the token reaches uploadToken only later, in the listener
     * callback, and never before this method returns.
     */
    static void fetchInstanceId(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed fetch uploads nothing, so the stored token is kept.
                if (task.isSuccessful())
                    uploadToken(context, task.getResult().getToken());
            }
        });
    }

    /**
     * Called at start-up. It refetches the token only when an earlier upload left the needs-update
     * flag set, and on O and later it makes sure the DEFAULT channel exists.
     */
    public static void initNotifications(Context context) {

        if (PushRegistration.needsTokenUpdate())
            fetchInstanceId(context.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(context.getApplicationContext(), NotificationPriority.DEFAULT);
    }

    /**
     * Builds the registration from the token plus session and stored state, then allows 3 retries,
     * so there are up to 4 attempts in all.
     */
    public static void uploadToken(Context context, String token) {
        final PushRegistration registration = new PushRegistration(token);
        postRegistration(context.getApplicationContext(), registration, 3);
    }

    /**
     * Each retry reposts the same JSON on the one Volley queue. Once retries reach 0, the
     * flag is set so the next initNotifications tries again.
     */
    private static void postRegistration(final Context context, final PushRegistration registration, final int retries) {
        // Also checked on each retry. Nothing is posted when neither the token nor the user or
        // subscriber changed since the last successful save, and the flag is left unchanged.
        if (!registration.shouldRegister()) return;

        final String url = PushRegistration.getRegistrationUrl();
        // With no registration URL configured, the token is marked for update so a later
        // initNotifications tries again.
        if (url == null){
            PushRegistration.setTokenNeedsUpdate(true);
            return;
        }

        final JSONObject json = registration.toJson();

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(new JsonObjectRequest(Request.Method.POST,
                url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a status of OK, in any case, counts as success. Saving the state
                        // makes shouldRegister return false next time for the same values.
                        // Starting from 3, a server that never answers OK sees calls with 3, 2, 1
                        // and 0 retries, and the call with 0 sets the flag.
                        if ("OK".equalsIgnoreCase(response.optString("status", ""))) {
                            registration.saveState();
                            PushRegistration.setTokenNeedsUpdate(false);
                        } else if (retries > 0)
                            postRegistration(context, registration, retries - 1);
                        else
                            PushRegistration.setTokenNeedsUpdate(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors use the same countdown as a non-OK response, and
                        // each retry is sent at once with no delay.
                        if (retries > 0)
                            postRegistration(context, registration, retries - 1);
                        else
                            PushRegistration.setTokenNeedsUpdate(true);
                    }
                }
        ));
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(final Context context, NotificationPriority notificationPriority) {

        // Without a notification manager, no channel is created.
        final NotificationManager manager = context.getSystemService(NotificationManager.class);

        if(manager == null)
            return;

        final String notificationChannelId = context.getString(notificationPriority.getChannelIdRes());

        final NotificationChannel channel = new NotificationChannel(
                notificationChannelId,
                context.getString(notificationPriority.getNameRes()),
                notificationPriority.getImportance());

        channel.setDescription(context.getString(notificationPriority.getDescriptionRes()));

        // Only an id that is new to the system gets a sound and cleanup, because the platform
        // keeps a channel's sound once the channel exists. An existing channel is still passed to
        // createNotificationChannel with its current name and description.
        if(manager.getNotificationChannel(notificationChannelId) == null){

            // Remove the channel previously stored for this priority before creating the new one
            final String channelPreferenceKey = notificationPriority.getChannelId();
            // The key is the priority's fixed getChannelId name, and its value is the channel id
            // created last time, which may differ from the current resource value. That old
            // channel is deleted before the new one is created.
            final String previousNotificationChannelId = Reader.getAppPreferences().getString(channelPreferenceKey, null);

            if(previousNotificationChannelId != null)
                manager.deleteNotificationChannel(previousNotificationChannelId);

            Reader.getAppPreferences().putString(channelPreferenceKey, notificationChannelId);

            AudioAttributes attributes = null;

            Uri soundUri = null;
            // Silent priorities have no sound name, so setSound(null, null) gives a channel with
            // no sound.
            if(notificationPriority.getSoundName() != null) {
                soundUri = getSoundUri(context, notificationPriority.getSoundName());
                attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
            }
            channel.setSound(soundUri, attributes);
        }

        manager.createNotificationChannel(channel);
    }

    public static Uri getSoundUri(Context context, String soundName){
        int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        if(soundId == 0)
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse(String.format("android.resource://%s/raw/%s", context.getPackageName(), soundName));
    }
}
