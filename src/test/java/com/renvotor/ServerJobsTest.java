/*
 * Robolectric tests for the jobs that go through the shared ZhgmServer over HTTP. They cover every
 * login refusal and success, registering twice, the mail and code password reset, a manager
 * scoring a room, a student picking a room and then seeing its scores and the daily notice, and
 * how each screen recovers when requests fail. Requests run in the background, so each step waits
 * with waitFor for the hint, toast, dialog or server state it expects. Fixtures are built by
 * calling server.handle directly, and server.users, server.rooms and server.codes are read to
 * check the result.
 */
package com.renvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvotor.activity.CheckDormitoryActivity1;
import com.renvotor.activity.CheckDormitoryActivity3;
import com.renvotor.activity.CheckDormitoryActivity4;
import com.renvotor.activity.DormScoreActivity;
import com.renvotor.activity.LoginActivity;
import com.renvotor.activity.MainActivity;
import com.renvotor.service.DormScoreService;
import com.renvotor.utils.SPUtils;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.zhgm.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ZhgmServer;

/** The jobs that go through the server, against the stand-in. */
public class ServerJobsTest extends TestBase {

    /**
     * Every registered student uses the password 123456 and an email derived from the account,
     * which the reset test relies on.
     */
    private static void register(String account) {
        server.handle("UserAction_registerUser", Map.of("account", account, "password", "123456", "email", account + "@campus.example"));
    }

    /**
     * Builds the intent that the floor list passes to the room list. Only the building and floor
     * numbers vary between tests.
     */
    private static Intent floor(String dormNum, String floorNum) {
        return new Intent().putExtra("dorm_num", dormNum).putExtra("dorm_num_name", "楼")
                .putExtra("dorm_floor_num", floorNum).putExtra("dorm_floor_name", "层");
    }

    private static ListView rooms(CheckDormitoryActivity3 activity) {
        return (ListView) activity.findViewById(R.id.lv_building3);
    }

    @Test
    public void loginReachesMainAndEachRefusalGivesItsHint() throws Exception {
        // Setting state to 1 on the server makes this account a refused one for the third login
        // below.
        register("20190009");
        server.users.get("20190009").put("state", 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(login, R.id.et_usercode, ZhgmServer.MANAGER_ACCOUNT);
        type(login, R.id.et_password, "654321");
        login.login(null);
        // Each refusal only rewrites a hint, so the same activity is reused for every attempt.
        waitFor(() -> "密码错误".equals(hint(login, R.id.et_password)));

        type(login, R.id.et_usercode, "29999999");
        type(login, R.id.et_password, "123456");
        login.login(null);
        waitFor(() -> "账号不存在".equals(hint(login, R.id.et_usercode)));

        type(login, R.id.et_usercode, "20190009");
        type(login, R.id.et_password, "123456");
        login.login(null);
        waitFor(() -> "账号违规，请联系管理员".equals(hint(login, R.id.et_usercode)));

        type(login, R.id.et_usercode, ZhgmServer.MANAGER_ACCOUNT);
        type(login, R.id.et_password, ZhgmServer.MANAGER_PASSWORD);
        login.login(null);
        // Success first starts MainActivity, and its progress dialog closes afterwards, so each is
        // waited for on its own.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), next(login));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SPUtils.getBoolean(context(), "is_login", false));
        // The stored JSON is the server's login answer, so the user read back carries the
        // manager's role of 1.
        assertEquals(1, ZhgmUtils.getLoginUser(context()).getRole());
    }

    @Test
    public void registrationSucceedsOnceThenShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same account is registered twice: the first time succeeds, and the second shows the
        // server's refusal in the account hint.
        for (String expected : new String[] {"注册成功", "账号已存在"}) {
            login.showRegistPage(null);
            type(login, R.id.et_usercode, "20190002");
            type(login, R.id.et_email, "s2@campus.example");
            type(login, R.id.et_password, "123456");
            type(login, R.id.et_re_password, "123456");
            login.disposeRegistAccountInfo(null);
            waitFor(() -> expected.equals(hint(login, R.id.et_usercode)));
        }
        // The server kept the email given at the first registration.
        assertEquals("s2@campus.example", server.users.get("20190002").get("email"));
    }

    @Test
    public void passwordResetChecksMailAndCodeThenTheNewPasswordLogsIn() throws Exception {
        register("20190003");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.showForgetPage(null);
        type(login, R.id.et_usercode, "20190003");
        type(login, R.id.et_email, "other@campus.example");
        // An email that does not match the account's is refused before any code is sent.
        login.validateInfo(null);
        waitFor(() -> "邮箱不一致".equals(hint(login, R.id.et_email)));

        type(login, R.id.et_email, "20190003@campus.example");
        login.validateInfo(null);
        // A matching email makes the server issue a code kept in codes under the account; the
        // validation row appears at the same time.
        waitFor(() -> server.codes.containsKey("20190003"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_validate).getVisibility());

        type(login, R.id.et_validateCode, "wrong");
        type(login, R.id.et_password, "654321");
        type(login, R.id.et_re_password, "654321");
        login.modifyPassword(null);
        waitFor(() -> "验证码错误".equals(hint(login, R.id.et_validateCode)));

        // The real code is read from the server, because it is only ever sent by mail.
        type(login, R.id.et_validateCode, server.codes.get("20190003"));
        login.modifyPassword(null);
        waitFor(() -> "修改成功".equals(hint(login, R.id.et_usercode)));

        // The reset password then works for a normal login, which ends with the login flag set.
        type(login, R.id.et_usercode, "20190003");
        type(login, R.id.et_password, "654321");
        login.login(null);
        waitFor(() -> SPUtils.getBoolean(context(), "is_login", false));
    }

    @Test
    public void managerScoresARoomAndItShowsAsDone() throws Exception {
        loggedIn(ZhgmServer.MANAGER_ACCOUNT, ZhgmServer.MANAGER_PASSWORD);
        // Building 2, floor 3, which the server lists as three rooms.
        CheckDormitoryActivity3 list = Robolectric.buildActivity(CheckDormitoryActivity3.class, floor("2", "3")).setup().get();
        waitFor(() -> rooms(list).getAdapter() != null);
        assertEquals(3, rooms(list).getAdapter().getCount());
        tapRow(rooms(list), 0);
        ShadowActivity.IntentForResult toScore = shadowOf(list).getNextStartedActivityForResult();
        // Room names join the building number, a building sign, the floor and a two-digit room
        // number, so row 0 here is 2栋301.
        assertEquals("2栋301", toScore.intent.getStringExtra("dorm_name"));

        DormScoreActivity score = Robolectric.buildActivity(DormScoreActivity.class, toScore.intent).setup().get();
        ((RadioButton) score.findViewById(R.id.rb_youxiu)).performClick();
        ((CheckBox) score.findViewById(R.id.cb_c1)).setChecked(true);
        ((CheckBox) score.findViewById(R.id.cb_c7)).setChecked(true);
        type(score, R.id.et_beizhu, "有异味");
        tap(score.findViewById(R.id.btn_save));
        Map<String, String> room = Map.of("dormitory.id", toScore.intent.getStringExtra("dorm_id"));
        // The stored comment puts the typed remark first, then the texts of the checked items,
        // joined with a full-width comma. The query is repeated until the background save has
        // landed.
        waitFor(() -> server.handle("DormScoreAction_findDormScoreListByDormId", room)
                .contains("\"info\":\"优秀\",\"comment\":\"有异味，地板不干净，被子凌乱\""));
        waitFor(score::isFinishing);
        // The score screen's result is passed back to the list by hand, which marks only the
        // scored row as done.
        shadowOf(list).receiveResult(toScore.intent, shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
        View done = rooms(list).getAdapter().getView(0, null, rooms(list)).findViewById(R.id.iv_wancheng);
        View notDone = rooms(list).getAdapter().getView(1, null, rooms(list)).findViewById(R.id.iv_wancheng);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.GONE, notDone.getVisibility());
    }

    @Test
    public void studentPicksARoom() throws Exception {
        register("20190005");
        loggedIn("20190005", "123456");
        CheckDormitoryActivity3 list = Robolectric.buildActivity(CheckDormitoryActivity3.class, floor("4", "2")).setup().get();
        waitFor(() -> rooms(list).getAdapter() != null);
        tapRow(rooms(list), 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // dorm_id on the user is one-based, so the index into server.rooms is one less.
        assertEquals("4栋202", server.rooms.get((Integer) server.users.get("20190005").get("dorm_id") - 1).get("dorm_name"));
        // Picking a room sets the select flag, writes the room into the stored user JSON, starts
        // the score service and opens the room screen.
        assertTrue(SPUtils.getBoolean(context(), "is_select_dorm", false));
        assertEquals("4栋202", ZhgmUtils.getLoginUser(context()).getDormitory().getDorm_name());
        assertEquals(DormScoreService.class.getName(), shadowOf(list).getNextStartedService().getComponent().getClassName());
        Intent toRoom = shadowOf(list).getNextStartedActivity();
        assertEquals(CheckDormitoryActivity4.class.getName(), toRoom.getComponent().getClassName());
        assertEquals("4栋202", toRoom.getStringExtra("dorm_name"));
    }

    @Test
    public void studentSeesTheRoomsScoresAndTheNoticeOnceADay() throws Exception {
        register("20190006");
        // 4 times 18 is 72, the rooms in buildings 1 to 4, and plus one gives 73, because ids
        // count from 1.
        int dormId = 4 * 18 + 1; // building 5, floor 1, first room: 18 rooms a building
        server.handle("UserAction_modifyUserDorm", Map.of("account", "20190006", "dormitory.id", String.valueOf(dormId)));
        // A failing score is saved before login so that the room screen has a row and the notice
        // has something to report.
        server.handle("DormScoreAction_saveDormScore", Map.of("dormitory.id", String.valueOf(dormId), "info", "不及格", "comment", "地板不干净"));
        loggedIn("20190006", "123456");

        // A student who already has a room skips the building list and goes straight to the room
        // screen.
        CheckDormitoryActivity1 buildings = Robolectric.buildActivity(CheckDormitoryActivity1.class).setup().get();
        assertEquals(CheckDormitoryActivity4.class.getName(), next(buildings));

        CheckDormitoryActivity4 room = Robolectric.buildActivity(CheckDormitoryActivity4.class).setup().get();
        assertEquals("5栋101", ((TextView) room.findViewById(R.id.tv_dormInfo)).getText().toString());
        ListView scores = (ListView) room.findViewById(R.id.lv_dorm_pingfen);
        // The score list and the notice come from background requests, so the wait lasts until
        // both are present.
        waitFor(() -> scores.getAdapter() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        View row = scores.getAdapter().getView(0, null, scores);
        assertEquals("不及格", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        assertEquals("地板不干净", ((TextView) row.findViewById(R.id.tv_comment_no_roll)).getText().toString());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) notice.findViewById(R.id.tv_content)).getText().toString().contains("不及格宿舍：5栋101"));

        // A second room screen the same day must not show the notice again. The sleep and idle
        // give it the chance to, and the latest dialog must still be the first one.
        Robolectric.buildActivity(CheckDormitoryActivity4.class).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

        // The setting button opens the building list with an intent that keeps it open instead of
        // redirecting to the room screen.
        room.setting(null);
        CheckDormitoryActivity1 again = Robolectric.buildActivity(CheckDormitoryActivity1.class, shadowOf(room).getNextStartedActivity()).setup().get();
        assertTrue(!again.isFinishing());
        room.onBackPressed();
        assertEquals(MainActivity.class.getName(), next(room));
    }

    @Test
    public void aFailedRequestEndsTheWaitAndTellsTheUser() throws Exception {
        register("20190007");
        loggedIn("20190007", "123456");
        // Both screens are built while the server is up, so their own data loads before the
        // failures begin.
        CheckDormitoryActivity3 list = Robolectric.buildActivity(CheckDormitoryActivity3.class, floor("6", "1")).setup().get();
        waitFor(() -> rooms(list).getAdapter() != null);
        DormScoreActivity score = Robolectric.buildActivity(DormScoreActivity.class,
                new Intent().putExtra("dorm_id", "91").putExtra("item_index", "0")).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_usercode, "20190007");
        type(login, R.id.et_password, "123456");
        int port = server.port();
        // With the server stopped, the port refuses connections, which is the first kind of
        // failure.
        server.stop();
        HttpServer failing = null;
        try {
            login.login(null);
            // The progress dialog is captured now, because it has to be dismissed even though the
            // request failed.
            Dialog unreachable = ShadowDialog.getLatestDialog();
            waitFor(() -> !unreachable.isShowing() && "请求失败".equals(ShadowToast.getTextOfLatestToast()));

            // A server on the same port that answers every request with status 500 and no body is
            // the second kind of failure.
            failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            failing.createContext("/", exchange -> {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            failing.start();
            // The earlier toast with the same text is cleared, so only a new one can satisfy the
            // wait.
            ShadowToast.reset();
            login.login(null);
            Dialog refused = ShadowDialog.getLatestDialog();
            waitFor(() -> !refused.isShowing() && "请求失败".equals(ShadowToast.getTextOfLatestToast()));

            // This student has no room yet, so tapping a row tries to link one and fails with its
            // own toast.
            tapRow(rooms(list), 0);
            Dialog linking = ShadowDialog.getLatestDialog();
            waitFor(() -> !linking.isShowing() && "关联宿舍失败".equals(ShadowToast.getTextOfLatestToast()));

            View save = score.findViewById(R.id.btn_save);
            ((CheckBox) score.findViewById(R.id.cb_c2)).setChecked(true);
            tap(save);
            // The save button is disabled while saving and enabled again on failure, and the
            // screen stays open so the user can retry.
            waitFor(() -> save.isEnabled() && "保存失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(score.isFinishing());
        } finally {
            if (failing != null) {
                failing.stop(0);
            }
            // The server is static and the app's address is fixed to this port, so it has to be
            // restarted on the same port.
            server.start(port);
        }
        // The same screen, with the item still checked, now saves successfully and closes; room
        // 91's scores show the checked item's text.
        tap(score.findViewById(R.id.btn_save));
        waitFor(score::isFinishing);
        assertTrue(server.handle("DormScoreAction_findDormScoreListByDormId", Map.of("dormitory.id", "91")).contains("\"comment\":\"厕所不干净\""));
    }
}
