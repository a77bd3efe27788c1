package com.renvotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.renvotor.utils.SPUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stub.ZhgmServer;

/** Runs every test against one stand-in server on a free loopback port, which the app reaches through its setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    protected static final ZhgmServer server;

    static {
        try {
            server = new ZhgmServer().start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("zhgm_web", "http://127.0.0.1:" + server.port() + "/zhgm_web");
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores what a successful login stores. */
    protected void loggedIn(String userJson) {
        SPUtils.putBoolean(context(), "is_login", true);
        SPUtils.putString(context(), "login_user_json", userJson);
    }

    /** Taps a view, a second after the last tap (the app ignores fast double clicks). */
    protected void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    protected void tapRow(ListView list, int position) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Runs the main looper until the app's background work has brought the condition about. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
