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

    private CalendarImportTask(WebAppBridge activity) {
        this.activity = activity;
    }

    /**
     * Only urls[0] is used. Fetch or parse failures are logged and yield whatever intents were
     * built up to that point.
     */
    @Override
    protected List<Intent> doInBackground(String... urls) {
        String uriString = urls[0];
        if (uriString.startsWith("webcal")) {
            uriString = uriString.replaceFirst("webcal", "http");
        }

        InputStream in = null;
        List<Intent> intents = new ArrayList<Intent>();
        try {
            final URL url = new URL(uriString);
            in = url.openStream();
            for (Object component : new h.a.a.a.a_2().a(in).a()) {
                if (!(component instanceof h.a.a.b.q0.h_2)) {
                    continue;
                }
                final h.a.a.b.q0.h_2 event = (h.a.a.b.q0.h_2) component;
                intents.add(buildIntent(event));
            }
        } catch (final IOException | h.a.a.a.g_2 e) {
            Log.d(TAG, String.format("Failed to fetch .ics file from %s (%s)", uriString, e.getMessage()));
        }
        finally {
            // Runs on every path, including when the stream was never opened and in is still null.
            k.a.a.c.b_2.a(in);
        }
        return intents;
    }

    /**
     * Each property is added only when present. The timezone comes from the start time, or from
     * the end time when the start has none.
     */
    private Intent buildIntent(h.a.a.b.q0.h_2 event) {
        final Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI);

        h.a.a.b.q0.k_2 timezone = null;
        if (event.h() != null) {
            h.a.a.b.s0.m dtstart = event.h();
            intent.putExtra("beginTime", dtstart.d().getTime());
            if (dtstart.e() != null && dtstart.e().a() != null) {
                timezone = dtstart.e().a();
            }
        }

        if (event.f() != null) {
            h.a.a.b.s0.m dtend = event.f();
            intent.putExtra("endTime", dtend.d().getTime());
            if (timezone == null && dtend.e() != null && dtend.e().a() != null) {
                timezone = dtend.e().a();
            }
        }

        if (timezone != null) {
            intent.putExtra("eventTimezone", timezone.d().a());
        }

        if (event.i() != null) {
            intent.putExtra("title", event.i().a().trim());
        }

        if (event.d() != null) {
            intent.putExtra("description", event.d().a().trim());
        }

        if (event.g() != null) {
            intent.putExtra("eventLocation", event.g().a().trim());
        }

        if (event.j() != null) {
            // The uid2445 extra is only added on API 17 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intent.putExtra("uid2445", event.j().a());
            }
        }

        return intent;
    }

    @Override
    protected void onPostExecute(List<Intent> intents) {
        activity.startIntents(intents, R.string.calendar_intent_failure_message);
    }

    public static boolean isIcsUrl(String uri) {
        return uri.endsWith(".ics");
    }

    public static void importCalendar(WebAppBridge reader, String uri) {
        final  CalendarImportTask task = new CalendarImportTask(reader);
        task.execute(uri);
    }
}
