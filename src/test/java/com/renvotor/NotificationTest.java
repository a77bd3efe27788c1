package com.renvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.renvotor.activity.CheckDormitoryActivity4;
import com.renvotor.service.DormScoreService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a new score for the student's room arrives through the broker as a notification. */
public class NotificationTest extends TestBase {

    @Test
    public void savedScoreBecomesANotificationThatOpensTheRoom() throws Exception {
        server.handle("UserAction_registerUser", Map.of("account", "20190012", "password", "123456", "email", "s12@campus.example"));
        server.handle("UserAction_modifyUserDorm", Map.of("account", "20190012", "dormitory.id", "100"));
        loggedIn("20190012", "123456");
        ServiceController<DormScoreService> service = Robolectric.buildService(DormScoreService.class).create().startCommand(0, 1);

        server.handle("DormScoreAction_saveDormScore", Map.of("dormitory.id", "100", "info", "优秀", "comment", ""));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 500);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("20190012", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CheckDormitoryActivity4.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void noBrokerGivesTheToast() throws Exception {
        server.handle("UserAction_registerUser", Map.of("account", "20190013", "password", "123456", "email", "s13@campus.example"));
        server.handle("UserAction_modifyUserDorm", Map.of("account", "20190013", "dormitory.id", "101"));
        loggedIn("20190013", "123456");
        server.stopBroker();
        try {
            Robolectric.buildService(DormScoreService.class).create().startCommand(0, 1);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong!"));
        } finally {
            server.startBroker(brokerPort);
        }
    }
}
