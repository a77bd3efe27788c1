/*
 * Base for every Robolectric test. A static initialiser starts one ZhgmServer and its broker on
 * free loopback ports, once per JVM, and publishes their addresses as system properties before any
 * test runs. Helpers write the login state the app keeps in preferences, read the next started
 * activity and field hints, type into fields, and tap views and list rows after moving the clock
 * past the app's double-click guard. waitFor alternates sleeping and running the main looper so
 * that results from background threads can arrive.
 */
package com.renvotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvotor.utils.SPUtils;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stub.ZhgmServer;

/** Runs every test against one stand-in server on a free loopback port, which the app reaches through its setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    /**
     * Static and final, so every test class shares the same server and its data; tests use
     * distinct accounts and rooms so they do not collide.
     */
    protected static final ZhgmServer server;
    protected static final int brokerPort;

    static {
        try {
            // Port 0 lets the system pick a free port, which port() then reports.
            server = new ZhgmServer().start(0);
            brokerPort = server.startBroker(0);
        } catch (Exception e) {
            // A static initialiser cannot throw checked exceptions, so start-up failures are
            // wrapped and fail class loading.
            throw new IllegalStateException(e);
        }
        // Set in the same initialiser, so the addresses are in place before any activity or
        // service is built.
        System.setProperty("zhgm_web", "http://127.0.0.1:" + server.port() + "/zhgm_web");
        System.setProperty("zhgm_broker", "tcp://127.0.0.1:" + brokerPort);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores what a successful login stores. */
    protected void loggedIn(String userJson) {
        // Writes the same two keys that MainActivity checks and that logout clears.
        SPUtils.putBoolean(context(), "is_login", true);
        SPUtils.putString(context(), "login_user_json", userJson);
    }

    protected static String next(Activity activity) {
        // Consumes the next started activity, so two calls in a row return two different launches.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    protected static String hint(Activity activity, int id) {
        // String.valueOf turns a missing hint into the text null instead of throwing, so
        // conditions inside waitFor just stay false.
        return String.valueOf(((TextView) activity.findViewById(id)).getHint());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Logs a user in at the stand-in and stores what the app stores then. */
    protected String loggedIn(String account, String password) {
        String json = server.handle("UserAction_login", Map.of("account", account, "password", password));
        loggedIn(json);
        return json;
    }

    private static long lastTap;

    /** Moves the clock a second past the last tap of any test: the app ignores fast double clicks. */
    private static void afterLastTap() {
        // Worked example: with uptime 5000 and lastTap 0, lastTap becomes 6000 and the clock moves
        // 1000 forward. A tap at uptime 6000 gives 7000. Each tap therefore lands at least a
        // second after the previous one, past the 500 millisecond window. The max keeps this true
        // even if a test's clock starts below the stored value.
        lastTap = Math.max(SystemClock.uptimeMillis(), lastTap) + 1000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(lastTap - SystemClock.uptimeMillis()));
    }

    protected void tap(View view) {
        afterLastTap();
        view.performClick();
    }

    protected void tapRow(ListView list, int position) {
        afterLastTap();
        // performItemClick needs a row view, so one is built from the adapter and the adapter's id
        // is passed, as a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Runs the main looper until the app's background work has brought the condition about. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of a 10 millisecond sleep, about five seconds. The sleep lets
        // background threads progress, and idle runs whatever they posted to the main thread.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails the test here and not at a later
        // assertion.
        assertTrue(condition.call());
    }
}
