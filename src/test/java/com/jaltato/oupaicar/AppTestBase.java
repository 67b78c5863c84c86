package com.jaltato.oupaicar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltato.oupaicar.ble.BleCTools;
import com.jaltato.oupaicar.db.DatabaseHelper;
import com.jaltato.oupaicar.http.HttpLink;
import com.jaltato.oupaicar.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The application as the manifest creates it. Robolectric keeps static fields between tests, so the
 * app's singletons are dropped after each test and the next application starts with new ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PhoneApplication app;

    @Before
    public void setUpApp() {
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void dropSingletons() throws Exception {
        // The database is closed before its instance is dropped, so the next test opens a fresh
        // one.
        if (DatabaseHelper.getInstance() != null) {
            DatabaseHelper.getInstance().close();
        }
        // Each class must declare a static field named instance. If one is missing,
        // getDeclaredField throws and the test fails.
        for (Class<?> type : new Class<?>[]{HttpManager.class, HttpLink.class, DatabaseHelper.class, BleCTools.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds: requests answer from other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds. Each pass idles the main looper so callbacks that worker
        // threads post to it get to run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the worker threads make progress between checks.
            Thread.sleep(5);
        }
    }
}
