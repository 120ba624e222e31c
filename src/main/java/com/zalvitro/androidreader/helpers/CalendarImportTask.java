/*
 * Imports calendar events from an iCalendar URL without blocking the UI thread. importCalendar
 * starts the task; doInBackground fetches and parses the file with ical4j and turns each VEvent
 * into an ACTION_INSERT intent for the system calendar. onPostExecute then passes the list to
 * WebAppBridge.startIntents along with a failure-message resource. A fetch or parse error is only
 * logged, and an empty list is still delivered.
 */
package com.zalvitro.androidreader.helpers;

import air.com.yudu.ReaderAIR3118732.R;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.zalvitro.androidreader.WebAppBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CalendarImportTask extends AsyncTask<String, Void, List<Intent>> {
    private static final String TAG = CalendarImportTask.class.getName();
    private final WebAppBridge activity;

    /**
     * Private, so instances are created only through importCalendar.
     */
    private CalendarImportTask(WebAppBridge activity) {
        this.activity = activity;
    }

    @Override
    protected List<Intent> doInBackground(String... urls) {
        // Only the first URL is used.
        String uriString = urls[0];
        if (uriString.startsWith("webcal")) {
            uriString = uriString.replaceFirst("webcal", "http");
        }

        InputStream in = null;
        List<Intent> intents = new ArrayList<Intent>();
        try {
            final URL url = new URL(uriString);
            in = url.openStream();
            // The whole calendar is parsed before the loop, so any parse failure happens before an
            // intent is built.
            for (Object component : new net.fortuna.ical4j.data.CalendarBuilder().build(in).getComponents()) {
                // Timezone, to-do and other non-event components are skipped.
                if (!(component instanceof net.fortuna.ical4j.model.component.VEvent)) {
                    continue;
                }
                final net.fortuna.ical4j.model.component.VEvent event = (net.fortuna.ical4j.model.component.VEvent) component;
                intents.add(buildIntent(event));
            }
        } catch (final IOException | net.fortuna.ical4j.data.ParserException e) {
            Log.d(TAG, String.format("Failed to fetch .ics file from %s (%s)", uriString, e.getMessage()));
        }
        finally {
            // Also runs when the URL or the stream could not be opened, in which case in is still
            // null.
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
        return intents;
    }

    /**
     * The extra names are the calendar provider's insert keys. Times are epoch milliseconds, and
     * the text values are trimmed.
     */
    private Intent buildIntent(net.fortuna.ical4j.model.component.VEvent event) {
        final Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI);

        net.fortuna.ical4j.model.component.VTimeZone timezone = null;
        if (event.getStartDate() != null) {
            net.fortuna.ical4j.model.property.DateProperty dtstart = event.getStartDate();
            intent.putExtra("beginTime", dtstart.getDate().getTime());
            // The start date's timezone takes precedence; the end date's is used only when the
            // start supplies none.
            if (dtstart.getTimeZone() != null && dtstart.getTimeZone().getVTimeZone() != null) {
                timezone = dtstart.getTimeZone().getVTimeZone();
            }
        }

        if (event.getEndDate() != null) {
            net.fortuna.ical4j.model.property.DateProperty dtend = event.getEndDate();
            intent.putExtra("endTime", dtend.getDate().getTime());
            if (timezone == null && dtend.getTimeZone() != null && dtend.getTimeZone().getVTimeZone() != null) {
                timezone = dtend.getTimeZone().getVTimeZone();
            }
        }

        if (timezone != null) {
            intent.putExtra("eventTimezone", timezone.getTimeZoneId().getValue());
        }

        if (event.getSummary() != null) {
            intent.putExtra("title", event.getSummary().getValue().trim());
        }

        if (event.getDescription() != null) {
            intent.putExtra("description", event.getDescription().getValue().trim());
        }

        if (event.getLocation() != null) {
            intent.putExtra("eventLocation", event.getLocation().getValue().trim());
        }

        if (event.getUid() != null) {
            // The uid2445 event column exists only from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intent.putExtra("uid2445", event.getUid().getValue());
            }
        }

        return intent;
    }

    @Override
    protected void onPostExecute(List<Intent> intents) {
        // Runs on the UI thread, so starting the intents is safe from here.
        activity.startIntents(intents, R.string.calendar_intent_failure_message);
    }

    public static boolean isIcsUrl(String uri) {
        // The check is case-sensitive and must match the very end: "a.ICS" and "a.ics?x=1" both
        // return false.
        return uri.endsWith(".ics");
    }

    public static void importCalendar(WebAppBridge reader, String uri) {
        final  CalendarImportTask task = new CalendarImportTask(reader);
        task.execute(uri);
    }
}
