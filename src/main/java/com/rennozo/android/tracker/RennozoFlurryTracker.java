/*
 * Sends analytics events and caught exceptions to FlurryAgent, setting the agent up with the
 * stored API key and version name the first time any logging method runs. Each of the three
 * logging methods calls init before it reaches the agent.
 */
package com.rennozo.android.tracker;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker over FlurryAgent, which is set up with the API key on first use.
 */
public class RennozoFlurryTracker extends RennozoTracker {
    private final String apiKey;
    private final String versionName;
    private boolean initialized = false;

    public RennozoFlurryTracker(String apiKey, String versionName) {
        this.apiKey = apiKey;
        this.versionName = versionName;
    }

    /**
     * Synchronized so that first calls from several threads configure the agent only once; the
     * version name is set before init.
     */
    private synchronized void init(Context context) {
        if (!initialized) {
            FlurryAgent.setVersionName(versionName);
            FlurryAgent.init(context.getApplicationContext(), apiKey);
            initialized = true;
        }
    }

    @Override
    public void logEvent(Context context, String event) {
        init(context);
        FlurryAgent.logEvent(event);
    }

    @Override
    public void logEventWithObjectsAndKeys(Context context, String event, Object... keysAndValues) {
        init(context);
        Map<String, String> params = new HashMap<String, String>();
        // Reads pairs two at a time and drops a trailing key that has no value, e.g. ("a", 1, "b")
        // gives {a=1}. A null becomes "null", and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        FlurryAgent.logEvent(event, params);
    }

    @Override
    public void logException(Context context, Exception exception) {
        init(context);
        // getMessage may be null, and String.valueOf turns that into "null".
        FlurryAgent.onError(exception.getClass().getSimpleName(), String.valueOf(exception.getMessage()), exception);
    }
}
