package com.rennozo.android.tracker;

import android.content.Context;

/**
 * Analytics events and exceptions.
 */
public abstract class RennozoTracker {
    public abstract void logEvent(Context context, String event);

    /**
     * keysAndValues alternate key, value: ("error", code) gives error=code.
     */
    public abstract void logEventWithObjectsAndKeys(Context context, String event, Object... keysAndValues);

    public abstract void logException(Context context, Exception exception);
}
