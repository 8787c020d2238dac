/*
 * Builds the error manager and the tracker lazily on first request, each at most once, under this
 * object's monitor. It also exposes a separate reentrant lock for building other shared managers.
 */
package com.rennozo.android.ui;

import android.app.Application;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.tracker.RennozoTracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Application base: a reentrant lock for building shared managers, the error manager and the
 * tracker, each made once.
 */
public abstract class RennozoBaseApplication extends Application {
    private final Lock initLock = new ReentrantLock();
    private RennozoErrorManager errorManager;
    private RennozoTracker tracker;

    public Lock getInitLock() {
        return initLock;
    }

    public synchronized RennozoErrorManager getErrorManager() {
        if (errorManager == null) {
            errorManager = new RennozoErrorManager(this);
        }
        return errorManager;
    }

    public synchronized RennozoTracker getTracker() {
        if (tracker == null) {
            // A subclass's buildTracker runs while this object's monitor is held.
            tracker = buildTracker();
        }
        return tracker;
    }

    protected abstract RennozoTracker buildTracker();
}
