/*
 * Robolectric tests for screens that make no server request. They cover the login gate on the home
 * screen, the me tab and logout, the check type menu, the building and floor lists and the extras
 * they pass on, and the local field checks on the login and registration forms. Login state is
 * written straight into preferences through TestBase.loggedIn.
 */
package com.renvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvotor.activity.CheckDormitoryActivity1;
import com.renvotor.activity.CheckDormitoryActivity2;
import com.renvotor.activity.CheckDormitoryActivity3;
import com.renvotor.activity.CheckTypeActivity;
import com.renvotor.activity.LoginActivity;
import com.renvotor.activity.MainActivity;
import com.renvotor.activity.RegisterServerInfoActivity;
import com.renvotor.activity.SettingActivity;
import com.renvotor.utils.SPUtils;
import com.renvotor.zhgm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The screens that need no server. */
public class ScreensTest extends TestBase {

    /**
     * User JSON in the shape the login returns. Its role of 1 marks the manager in these tests.
     */
    static final String MANAGER = "{\"account\":\"10000001\",\"name\":\"宿管老师\",\"nickname\":\"王老师\",\"role\":1,\"state\":0,\"info\":\"成功\"}";

    @Test
    public void launcherGoesToLoginUntilLoggedIn() {
        // Only create is run, because onCreate finishes and returns early when no one is logged in
        // and a full setup would touch views that were never set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(LoginActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());

        loggedIn(MANAGER);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(!main.isFinishing());
        // fl_content sits inside the pager layout, so finding it proves the message tab's root was
        // added to the frame.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_content).getVisibility());
        main.check(null);
        assertEquals(CheckTypeActivity.class.getName(), next(main));
    }

    @Test
    public void meTabShowsUserAndLogoutReturnsToLogin() {
        loggedIn(MANAGER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showMyself(null);
        // The me tab prefixes the account with a label and shows the nickname from the stored
        // JSON.
        assertEquals("校卡号:10000001", ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
        assertEquals("王老师", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());

        // tap moves the clock forward first, so the shared double-click guard never swallows this
        // click.
        tap(main.findViewById(R.id.activity_myself_rl_setting));
        // Settings is started for a result, which is how the logout code gets back to the home
        // screen.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, forResult.intent).setup().get();
        setting.logout(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is run so that work posted after the dialog's positive button runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setting.isFinishing());
        assertEquals(666, shadowOf(setting).getResultCode());
        // Logout clears both the flag and the stored user JSON, so a later getLoginUser returns
        // null.
        assertTrue(!SPUtils.getBoolean(context(), "is_login", false));
        assertNull(SPUtils.getString(context(), "login_user_json", null));

        // The result recorded from settings is handed back by hand, since Robolectric does not
        // route it between the two controllers.
        shadowOf(main).receiveResult(forResult.intent, 666, null);
        assertEquals(LoginActivity.class.getName(), next(main));
    }

    @Test
    public void checkTypeOpensBuildingsAndToastsTheOthers() {
        // The check type menu needs no login; only the dormitory check opens a screen, and the
        // other three only show a toast.
        CheckTypeActivity type = Robolectric.buildActivity(CheckTypeActivity.class).setup().get();
        type.checkDorm(null);
        assertEquals(CheckDormitoryActivity1.class.getName(), next(type));
        type.checkClass(null);
        assertEquals("检查班级", ShadowToast.getTextOfLatestToast());
        type.checkHealth(null);
        assertEquals("检查卫生", ShadowToast.getTextOfLatestToast());
        type.checkLate(null);
        assertEquals("检查迟到", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildingThenFloorCarryTheirNames() {
        loggedIn(MANAGER);
        CheckDormitoryActivity1 buildings = Robolectric.buildActivity(CheckDormitoryActivity1.class).setup().get();
        // Row index 2 carries building number 3, since the numbers are one-based.
        tapRow((ListView) buildings.findViewById(R.id.lv_building), 2);
        Intent toFloors = shadowOf(buildings).getNextStartedActivity();
        assertEquals("3", toFloors.getStringExtra("dorm_num"));

        CheckDormitoryActivity2 floors = Robolectric.buildActivity(CheckDormitoryActivity2.class, toFloors).setup().get();
        assertEquals("三栋学生公寓", ((TextView) floors.findViewById(R.id.tv_dormInfo)).getText().toString());
        // Floor row 3 becomes floor number 4, and the building number and name from the incoming
        // intent are passed along unchanged.
        tapRow((ListView) floors.findViewById(R.id.lv_building2), 3);
        Intent toRooms = shadowOf(floors).getNextStartedActivity();
        assertEquals(CheckDormitoryActivity3.class.getName(), toRooms.getComponent().getClassName());
        assertEquals("第四层", toRooms.getStringExtra("dorm_floor_name"));
        assertEquals("4", toRooms.getStringExtra("dorm_floor_num"));
        assertEquals("三栋学生公寓", toRooms.getStringExtra("dorm_num_name"));
        assertEquals("3", toRooms.getStringExtra("dorm_num"));
    }

    @Test
    public void loginAndRegistrationFormsCheckTheirFieldsBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On the plain login page the email row is hidden; the registration page shows it.
        assertEquals(View.GONE, login.findViewById(R.id.ll_email).getVisibility());
        // With both fields empty, login puts the error text into each field's hint instead of
        // sending anything.
        login.login(null);
        assertEquals("输入校卡", hint(login, R.id.et_usercode));
        assertEquals("输入密码", hint(login, R.id.et_password));

        // showRegistPage both starts the server info screen and switches this form into
        // registration mode.
        login.showRegistPage(null);
        assertEquals(RegisterServerInfoActivity.class.getName(), next(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_regist).getVisibility());
        // Each value fails its own rule (seven digits, no at sign, five characters), so all three
        // hints are set in one pass.
        type(login, R.id.et_usercode, "2019001");
        type(login, R.id.et_email, "student.campus");
        type(login, R.id.et_password, "12345");
        type(login, R.id.et_re_password, "12345");
        login.disposeRegistAccountInfo(null);
        assertEquals("校卡需要输入8位", hint(login, R.id.et_usercode));
        assertEquals("格式错误", hint(login, R.id.et_email));
        assertEquals("小于六位", hint(login, R.id.et_password));

        // Now everything is valid except the repeated password, which is the last check.
        type(login, R.id.et_usercode, "20190001");
        type(login, R.id.et_email, "student@campus.example");
        type(login, R.id.et_password, "123456");
        type(login, R.id.et_re_password, "1234567");
        login.disposeRegistAccountInfo(null);
        assertEquals("密码不一致", hint(login, R.id.et_re_password));
        // No dialog means no request was started; a request would first show its progress dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
