// Stand-in for the Flurry analytics SDK: logs events with android.util.Log and keeps their names in memory.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init");
    }

    public static void setVersionName(String versionName) {
        Log.i(TAG, "version " + versionName);
    }

    public static void onStartSession(Context context, String sessionName) {
        Log.i(TAG, "session start " + sessionName);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(eventId);
        Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.e(TAG, "error " + errorId + ": " + message, exception);
    }

    // The stand-in's own record of the event names logged so far, oldest first.
    public static List<String> getLoggedEvents() {
        return events;
    }
}
