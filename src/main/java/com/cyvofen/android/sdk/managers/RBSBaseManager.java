/*
 * Gives SDK managers two threads to work on. executeAsync runs work on one cached pool shared by
 * every manager, while executeOnMain and failOnMain post to the main looper so listener callbacks
 * run on the UI thread.
 */
package com.cyvofen.android.sdk.managers;

import android.os.Handler;
import android.os.Looper;

import com.rennozo.android.error.RennozoException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the SDK managers: listeners get their results on the main thread, work runs on a
 * shared background pool.
 */
public abstract class RBSBaseManager {

    public interface Listener<T> {
        void onSuccess(T result);

        void onFailure(RennozoException e);
    }

    /**
     * Static, so all managers share it; a cached pool starts threads on demand and reuses idle
     * ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper whatever thread builds the manager.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void executeOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void failOnMain(final Listener listener, final RennozoException e) {
        executeOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
    }

    public void executeAsync(Runnable runnable) {
        executor.execute(runnable);
    }
}
