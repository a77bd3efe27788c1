/*
 * Robolectric tests for score notifications. Each test registers a student in a room on the shared
 * ZhgmServer, stores the login, and starts DormScoreService the same way picking a room does. They
 * then save scores through the server until the service, which connects to the broker in the
 * background, posts a notification. One test checks a single notification, one checks that two
 * services do not disturb each other, and one checks that a broker that never answers does not
 * block starting and leads to a toast.
 */
package com.renvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.renvotor.activity.CheckDormitoryActivity4;
import com.renvotor.service.DormScoreService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a new score for the student's room arrives through the broker as a notification. */
public class NotificationTest extends TestBase {

    private NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Registers a student in the room, logs in and starts the service as picking the room does. */
    private ServiceController<DormScoreService> serviceFor(String account, String room) {
        // The room is linked on the server before login, so the stored user JSON already carries
        // the dormitory that the service follows.
        server.handle("UserAction_registerUser", Map.of("account", account, "password", "123456", "email", account + "@campus.example"));
        server.handle("UserAction_modifyUserDorm", Map.of("account", account, "dormitory.id", room));
        loggedIn(account, "123456");
        return Robolectric.buildService(DormScoreService.class).create().startCommand(0, 1);
    }

    /** Saves scores for the room until one is notified: the service connects in the background. */
    private void scoreUntilNotified(String room) throws Exception {
        // The save is repeated on each attempt because scores published before the background
        // subscription is ready are never delivered.
        waitFor(() -> {
            server.handle("DormScoreAction_saveDormScore", Map.of("dormitory.id", room, "info", "优秀", "comment", ""));
            Thread.sleep(50);
            // Exactly one notification is required, so an extra delivery also keeps the wait from
            // succeeding.
            return shadowOf(manager()).size() == 1;
        });
    }

    @Test
    public void savedScoreBecomesANotificationThatOpensTheRoom() throws Exception {
        ServiceController<DormScoreService> service = serviceFor("20190012", "100");
        scoreUntilNotified("100");
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the duration the service asked for, here 500 milliseconds.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        Notification notification = shadowOf(manager()).getAllNotifications().get(0);
        // The notification title is the student's account, not the room.
        assertEquals("20190012", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification has to open the room screen, CheckDormitoryActivity4.
        assertEquals(CheckDormitoryActivity4.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void twoStudentsServicesEachKeepTheirConnection() throws Exception {
        ServiceController<DormScoreService> first = serviceFor("20190014", "102");
        scoreUntilNotified("102");
        ServiceController<DormScoreService> second = serviceFor("20190015", "103");
        // The first student's notifications are cleared so that the count of one for room 103 can
        // come only from the second service.
        manager().cancelAll();
        scoreUntilNotified("103");
        // Stray deliveries are allowed to land and are cleared; the score for room 102 afterwards
        // must still reach the first service after the second one connected.
        Thread.sleep(200);
        manager().cancelAll();
        server.handle("DormScoreAction_saveDormScore", Map.of("dormitory.id", "102", "info", "及格", "comment", ""));
        waitFor(() -> shadowOf(manager()).size() == 1);
        first.destroy();
        second.destroy();
    }

    @Test
    public void aBrokerThatDoesNotAnswerHoldsUpNoStartAndItsFailureIsToasted() throws Exception {
        // The real broker is stopped, and a socket on the same port accepts connections but holds
        // each for a second without a reply, so the client's connect hangs.
        server.stopBroker();
        try (ServerSocket silent = new ServerSocket(brokerPort, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (!silent.isClosed()) {
                    try (Socket connection = silent.accept()) {
                        Thread.sleep(1000);
                    } catch (Exception closed) {
                        // the test is over
                    }
                }
            }).start();
            serviceFor("20190013", "101");
            // No toast right after startCommand shows that starting the service did not wait on
            // the connect.
            assertNull(ShadowToast.getTextOfLatestToast());
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // Only the start of the failure text is fixed, because the rest depends on the error.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong!"));
        } finally {
            // The broker is static and shared by every test, so it has to come back on the same
            // port whatever happens here.
            server.startBroker(brokerPort);
        }
    }
}
