package com.cyvofen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;

import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.rennozo.android.error.RennozoException;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server replacement and waits for work that the app hands to other threads. */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    /**
     * Starts the server replacement once per JVM and puts its data back to the seed. Call it from
     * {@code @BeforeClass}: that runs before Robolectric creates RBPApplication for a test.
     */
    public static synchronized StubServer startServer() {
        if (server == null) {
            server = StubServer.start(8089);
        }
        server.reset();
        return server;
    }

    /** The application once its start (application token and forced update check) is done. */
    public static RBPApplication app() {
        final RBPApplication app = (RBPApplication) RuntimeEnvironment.getApplication();
        await(() -> app.getStoreManager().getApplicationToken() != null
                && app.getStoreManager().getDatabaseUpdateTimestamp() != null);
        return app;
    }

    /** Logs the seeded user in through the session manager. */
    public static void login(RBPApplication app) {
        final Object[] outcome = new Object[1];
        app.getSessionManager().login("user@example.com", "password1", new RBSBaseManager.Listener<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome[0] = Boolean.TRUE;
            }

            @Override
            public void onFailure(RennozoException e) {
                outcome[0] = e;
            }
        });
        await(() -> outcome[0] != null);
        if (outcome[0] != Boolean.TRUE) {
            throw new AssertionError("login failed", (Throwable) outcome[0]);
        }
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The base resources with other values, by id, for settings that the shipped ones fix. */
    public static Resources with(Resources base, Map<Integer, Object> values) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return values.containsKey(id) ? (String) values.get(id) : super.getString(id);
            }

            @Override
            public String[] getStringArray(int id) {
                return values.containsKey(id) ? (String[]) values.get(id) : super.getStringArray(id);
            }

            @Override
            public boolean getBoolean(int id) {
                return values.containsKey(id) ? (Boolean) values.get(id) : super.getBoolean(id);
            }
        };
    }

    /** Lets background requests finish and runs what they posted to the main thread. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
