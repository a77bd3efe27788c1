/*
 * Runs one screen that switches between login, registration and forgot-password modes by showing
 * and hiding field rows and buttons instead of opening new activities. Each button handler first
 * checks the EditText fields on the UI thread and reports problems through the field hints. Only
 * when every check passes does it open the shared wait dialog and start a worker thread that POSTs
 * a form with OkHttp. The worker parses the reply and posts UI changes back with runOnUiThread,
 * and the wait dialog is dismissed there. Forgot-password takes two steps: account plus email
 * first, then the code plus the new password.
 */
package com.renvotor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.renvotor.domain.User;
import com.renvotor.utils.SPUtils;
import com.renvotor.global.ConstantValues;
import com.renvotor.zhgm.R;

import java.io.IOException;

/**
 * 登陆的地方
 */

public class LoginActivity extends BaseActivity {

  /**
   * Filled once by initViews and read by every handler and worker thread, so they stay null until
   * onCreate has set the layout.
   */
  private EditText et_usercode,et_password,et_validateCode,et_email,et_re_password;
  private Button btn_login,btn_regist,btn_modifyPassword,btn_validateInfo;
  private LinearLayout ll_forgetAndRegist,ll_email,ll_repassword,ll_password,ll_forgetAndLogin,ll_validate,ll_usercode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    initNetwork();
    initImmersion();
    // initViews must come after setContentView, because findViewById only searches the layout that
    // has already been inflated.
    initViews();
  }

  @Override
  public void onBackPressed() {
    // Sends the user to the home screen without calling super, so this activity is not finished
    // and stays in the back stack.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    startActivity(intent);
  }

  /**
   * Holds only the latest wait dialog; waitDialog replaces it on each request, so closeDialog can
   * dismiss just the most recent one.
   */
  private AlertDialog alertDialogWait;
  private void waitDialog() {
    AlertDialog.Builder builder  = new AlertDialog.Builder(this);
    View waitDialog = View.inflate(getApplicationContext(), R.layout.dialog_wait, null);
    alertDialogWait = builder.create();
    alertDialogWait.setView(waitDialog);
    alertDialogWait.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    alertDialogWait.getWindow().setDimAmount(0.2f);
    alertDialogWait.show();
    // The size is applied after show() because the window attributes are set up once the dialog is
    // shown; LayoutParams width and height are in pixels, so the dialog is 400 by 400 pixels.
    WindowManager.LayoutParams attributes = alertDialogWait.getWindow().getAttributes();
    attributes.width = 400;
    attributes.height = 400;
    alertDialogWait.getWindow().setAttributes(attributes);
  }

  private void closeDialog(){
    // Null before the first request, for example when onDestroy runs without any request having
    // been made.
    if(alertDialogWait != null){
      alertDialogWait.dismiss();
    }
  }

  //请求失败（网络不通或服务器出错）时关闭等待对话框并提示
  private void requestFailed(){
    // Called from worker threads, so the UI work is posted to the main thread; the Thread object
    // is only used as a Runnable and is never started.
    runOnUiThread(new Thread(){
      @Override
      public void run() {
        closeDialog();
        Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void initNetwork(){
    new Thread() {
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder().add("dorm_num", String.valueOf(9))
            .add("dorm_floor", String.valueOf(215)).build();
        final Request request = new Request.Builder()
            .url(ConstantValues.get_dorm)
            .post(body)
            .build();
        try {
          final Response response = client.newCall(request).execute();
          if (response.isSuccessful()) {
            response.body().string();
          } else {
            response.body().close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Each id must exist in activity_login, otherwise the field stays null and the first handler
   * that touches it throws.
   */
  public void initViews() {
    et_validateCode = findViewById(R.id.et_validateCode);
    et_password = findViewById(R.id.et_password);
    et_usercode = findViewById(R.id.et_usercode);
    et_email = findViewById(R.id.et_email);
    et_re_password = findViewById(R.id.et_re_password);
    btn_regist = findViewById(R.id.btn_regist);
    btn_login = findViewById(R.id.btn_login);
    btn_modifyPassword = findViewById(R.id.btn_modifyPassword);
    btn_validateInfo = findViewById(R.id.btn_validateInfo);
    ll_forgetAndRegist = findViewById(R.id.ll_forgetAndRegist);
    ll_email = findViewById(R.id.ll_email);
    ll_repassword = findViewById(R.id.ll_repassword);
    ll_password = findViewById(R.id.ll_password);
    ll_forgetAndLogin = findViewById(R.id.ll_forgetAndLogin);
    ll_validate = findViewById(R.id.ll_validate);
    ll_usercode = findViewById(R.id.ll_usercode);
  }

  //忘记密码页面
  public void validateInfo(View view) {
    // Both checks run before deciding, so an empty account and an empty email both get their hint
    // from a single tap.
    boolean flag = true;
    if(TextUtils.isEmpty(et_usercode.getText().toString().trim())){
      et_usercode.setHint("输入校卡");
      flag = false;
    }
    if(TextUtils.isEmpty(et_email.getText().toString().trim())){
      et_email.setHint("输入邮箱");
      flag = false;
    }
    if(flag){
      processValidateEmail(et_usercode.getText().toString().trim(),
          et_email.getText().toString().trim());
    }
  }

  /**
   * 处理前端验证
   * @param account
   * @param email
   */
  private void processValidateEmail(final String account, final String email) {
    // Opened on the UI thread before the worker starts; every outcome path below dismisses it,
    // either directly or through requestFailed.
    waitDialog();
    new Thread() {
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder().add("account", account)
            .build();
        final Request request = new Request.Builder()
            .url(ConstantValues.find_user_by_account)
            .post(body)
            .build();
        try {
          final Response response = client.newCall(request).execute();
          if (response.isSuccessful()) {
            String json = response.body().string();
            Gson gson = new Gson();
            final User user = gson.fromJson(json,User.class);
            // The server replies with a User. Only the info text 成功 means the account exists, and
            // the typed email must then match the stored one exactly, because String.equals is
            // case-sensitive.
            if("成功".equals(user.getInfo())){
              if(user.getEmail().equals(email)){
                runOnUiThread(new Thread(){
                  @Override
                  public void run() {
                    // showForgetOtherViews hides the account row but keeps its text, and
                    // modifyPassword later reads that text as the account; the code request runs
                    // on its own thread, so it does not block the UI here.
                    showForgetOtherViews();
                    sendRequestGenerateValidateCode(account,email);
                    closeDialog();
                  }
                });
              }else{
                //邮箱不一致
                runOnUiThread(new Thread(){
                  @Override
                  public void run() {
                    et_email.setText("");
                    et_email.setHint("邮箱不一致");
                    closeDialog();
                  }
                });
              }
            }else{
              //账号不存在
              runOnUiThread(new Thread(){
                @Override
                public void run() {
                  et_usercode.setText("");
                  et_email.setText("");
                  et_email.setHint("输入邮箱");
                  et_usercode.setHint("账号不存在");
                  closeDialog();
                }
              });
            }
          } else {
            response.body().close();
            requestFailed();
          }
        } catch (IOException e) {
          e.printStackTrace();
          requestFailed();
        }
      }
    }.start();
  }

  /**
   * 显示忘记密码所需的其余布局
   */
  private void showForgetOtherViews() {
    // Second forgot-password step: the code, new-password and repeat rows appear, and the account
    // and email rows are hidden.
    btn_modifyPassword.setVisibility(View.VISIBLE);
    ll_password.setVisibility(View.VISIBLE);
    ll_repassword.setVisibility(View.VISIBLE);
    ll_validate.setVisibility(View.VISIBLE);
    btn_validateInfo.setVisibility(View.GONE);
    ll_usercode.setVisibility(View.GONE);
    ll_email.setVisibility(View.GONE);
  }

  /**
   * 发送请求生成验证码
   * @param account
   */
  private void sendRequestGenerateValidateCode(final String account, final String email) {
    // Shows no wait dialog and reports nothing to the UI; the response body is closed for every
    // status so the connection is released.
    new Thread(){
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder().add("account", account)
            .add("email",email)
            .build();
        final Request request = new Request.Builder()
            .url(ConstantValues.send_request_generate_validatecode)
            .post(body)
            .build();
        try {
          final Response response = client.newCall(request).execute();
          if (response.isSuccessful()) { }
          response.body().close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  //修改密码
  public void modifyPassword(View view) {
    boolean flag = true;
    // Everything after this line shows new password rules that the form must meet before the
    // request is sent.
    if(et_validateCode.getText().toString().trim().length() == 0){
      et_validateCode.setText("");
      et_validateCode.setHint("输入验证码");
      flag = false;
    }
    if(TextUtils.isEmpty(et_password.getText().toString().trim())){
      et_password.setHint("输入密码");
      flag = false;
    }
    // This runs even when the empty check above failed, so an empty password ends up with the
    // too-short hint. For example "abc12" (5 characters) clears both password fields, while
    // "abc123" goes on to the match check.
    if(et_password.getText().toString().trim().length() < 6){
      et_password.setHint("小于六位");
      et_re_password.setHint("小于六位");
      et_password.setText("");
      et_re_password.setText("");
      flag = false;
    } else {
      // The trimmed password is compared with the trimmed repeat; on a mismatch both fields are
      // cleared so the user must type both again.
      if(!et_password.getText().toString().trim().equals(et_re_password.getText().toString().trim())){
        et_password.setHint("密码不一致");
        et_re_password.setHint("密码不一致");
        et_password.setText("");
        et_re_password.setText("");
        flag = false;
      }
    }
    if(flag){
      waitDialog();
      new Thread(){
        @Override
        public void run() {
          OkHttpClient client = new OkHttpClient();
          // The account comes from the hidden account row, which still holds the value checked in
          // validateInfo because the mode switch only changed its visibility.
          RequestBody body = new FormEncodingBuilder().add("account",et_usercode.getText().toString().trim())
              .add("password", et_password.getText().toString().trim())
              .add("code", et_validateCode.getText().toString().trim())
              .build();
          final Request request = new Request.Builder()
              .url(ConstantValues.modify_password_url)
              .post(body)
              .build();
          try {
            final Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
              String json = response.body().string();
              Gson gson = new Gson();
              final User user = gson.fromJson(json,User.class);
              // On success the screen returns to login mode, and the hint is set after
              // showLoginPage because resetViewValue inside it overwrites the hints. A code error
              // clears only the code field.
              if("成功".equals(user.getInfo())){
                runOnUiThread(new Thread(){
                  @Override
                  public void run() {
                    showLoginPage(null);
                    et_usercode.setHint("修改成功");
                    closeDialog();
                  }
                });
              }else if("验证码错误".equals(user.getInfo())){
                runOnUiThread(new Thread(){
                  @Override
                  public void run() {
                    et_validateCode.setText("");
                    et_validateCode.setHint(user.getInfo());
                    closeDialog();
                  }
                });
              }
            } else {
              response.body().close();
              requestFailed();
            }
          } catch (IOException e) {
            e.printStackTrace();
            requestFailed();
          }
        }
      }.start();

    }
  }

  //登陆
  public void login(View view) {
    boolean flag = true;
    // These checks use the untrimmed text, while sendRequestLogin sends the trimmed values.
    if(TextUtils.isEmpty(et_usercode.getText().toString())){
      et_usercode.setHint("输入校卡");
      flag  = false;
    }
    if(TextUtils.isEmpty(et_password.getText().toString())){
      et_password.setHint("输入密码");
      flag  = false;
    }
    if(flag){
      //向服务器发送请求
      sendRequestLogin();
    }
  }

  //忘记密码
  public void showForgetPage(View view) {
    // Clears all text and hints first, then shows only the account row, the email row and the
    // verify button of step one.
    resetViewValue();
    btn_login.setVisibility(View.GONE);
    btn_regist.setVisibility(View.GONE);
    ll_password.setVisibility(View.GONE);
    ll_repassword.setVisibility(View.GONE);
    ll_forgetAndRegist.setVisibility(View.GONE);
    ll_validate.setVisibility(View.GONE);
    btn_validateInfo.setVisibility(View.VISIBLE);
    ll_usercode.setVisibility(View.VISIBLE);
    ll_email.setVisibility(View.VISIBLE);
    ll_forgetAndLogin.setVisibility(View.VISIBLE);
  }

  //登陆页面
  public void showLoginPage(View view) {
    // Also called with null after a successful password change or registration; its callers set
    // their own hint afterwards because the reset here restores the default hints.
    resetViewValue();
    et_usercode.setHint("输入校卡");
    et_password.setHint("输入密码");
    btn_validateInfo.setVisibility(View.GONE);
    ll_usercode.setVisibility(View.VISIBLE);
    btn_modifyPassword.setVisibility(View.GONE);
    ll_validate.setVisibility(View.GONE);
    ll_password.setVisibility(View.VISIBLE);
    ll_forgetAndRegist.setVisibility(View.VISIBLE);
    ll_repassword.setVisibility(View.GONE);
    ll_email.setVisibility(View.GONE);
    ll_forgetAndLogin.setVisibility(View.GONE);
    btn_regist.setVisibility(View.GONE);
    btn_login.setVisibility(View.VISIBLE);
  }

  private void resetViewValue() {
    et_email.setText("");
    et_password.setText("");
    et_re_password.setText("");
    et_usercode.setText("");
    et_usercode.setHint("输入校卡");
    et_email.setHint("输入邮箱");
    et_password.setHint("输入密码");
    et_re_password.setHint("再次输入");
  }

  //注册页面
  public void showRegistPage(View view) {
    resetViewValue();
    // The notice activity opens on top while this screen switches to registration mode underneath,
    // so the form is ready when the notice is closed.
    Intent intent = new Intent(getApplicationContext(), RegisterServerInfoActivity.class);
    startActivity(intent);
    ll_usercode.setVisibility(View.VISIBLE);
    btn_modifyPassword.setVisibility(View.GONE);
    btn_validateInfo.setVisibility(View.GONE);
    ll_validate.setVisibility(View.GONE);
    ll_email.setVisibility(View.VISIBLE);
    btn_regist.setVisibility(View.VISIBLE);
    ll_password.setVisibility(View.VISIBLE);
    ll_repassword.setVisibility(View.VISIBLE);
    ll_forgetAndLogin.setVisibility(View.VISIBLE);
    btn_login.setVisibility(View.GONE);
    ll_forgetAndRegist.setVisibility(View.GONE);
  }

  //处理从前端输入进来的注册信息
  public void disposeRegistAccountInfo(View view) {
    boolean flag = true;
    // An empty account fails both this check and the length check below, so the eight-digit hint
    // overwrites this one. For example "2019001" (7 characters) is cleared and rejected.
    if(TextUtils.isEmpty(et_usercode.getText().toString().trim())){
      et_usercode.setHint("输入校卡");
      flag  = false;
    }
    if(et_usercode.getText().toString().trim().length() != 8){
      et_usercode.setText("");
      et_usercode.setHint("校卡需要输入8位");
      flag  = false;
    }
    if(TextUtils.isEmpty(et_password.getText().toString().trim())){
      et_password.setHint("输入密码");
      flag = false;
    }
    if(TextUtils.isEmpty(et_email.getText().toString().trim())){
      et_email.setHint("输入邮箱");
      flag = false;
    }
    if(!et_email.getText().toString().trim().matches("^[a-z0-9A-Z]+[- | a-z0-9A-Z . _]+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-z]{2,}$")){
      et_email.setText("");
      et_email.setHint("格式错误");
      flag = false;
    }
    // Same password rule as modifyPassword: at least six characters after trimming, and equal to
    // the repeat field.
    if(et_password.getText().toString().trim().length() < 6){
      et_password.setHint("小于六位");
      et_re_password.setHint("小于六位");
      et_password.setText("");
      et_re_password.setText("");
      flag = false;
    } else {
      if(!et_password.getText().toString().trim().equals(et_re_password.getText().toString().trim())){
        et_password.setHint("密码不一致");
        et_re_password.setHint("密码不一致");
        et_password.setText("");
        et_re_password.setText("");
        flag = false;
      }
    }
    if(flag){
      sendRequestRegistAccount();
    }
  }

  //新建帐户的时候发送请求
  private void sendRequestRegistAccount() {
    waitDialog();
    new Thread(){
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder().add("account",et_usercode.getText().toString().trim())
            .add("password",et_password.getText().toString().trim())
            .add("email", et_email.getText().toString().trim())
            .build();
        final Request request = new Request.Builder()
            .url(ConstantValues.regist_url)
            .post(body)
            .build();
        try {
          final Response response = client.newCall(request).execute();
          if (response.isSuccessful()) {
            // Registration answers with plain text instead of JSON: only "success" counts, and any
            // other text is shown as the account hint exactly as received.
            final String result = response.body().string();
            if("success".equals(result)){
              //跳转到登陆的界面，并且显示注册成功
              runOnUiThread(new Thread(){
                @Override
                public void run() {
                  showLoginPage(null);
                  et_usercode.setText("");
                  et_usercode.setHint("注册成功");
                  closeDialog();
                }
              });
            }else{
              runOnUiThread(new Thread(){
                @Override
                public void run() {
                  et_usercode.setText("");
                  et_usercode.setHint(result);
                  closeDialog();
                }
              });
            }
          } else {
            response.body().close();
            requestFailed();
          }
        } catch (IOException e) {
          e.printStackTrace();
          requestFailed();
        }
      }
    }.start();
  }

  /**
   * 发送用户登陆的请求
   */
  private void sendRequestLogin() {
    waitDialog();
    new Thread() {
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder().add("account",et_usercode.getText().toString().trim())
            .add("password",et_password.getText().toString().trim())
            .build();
        final Request request = new Request.Builder()
            .url(ConstantValues.login_url)
            .post(body)
            .build();
        try {
          final Response response = client.newCall(request).execute();
          if (response.isSuccessful()) {
            final String json = response.body().string();
            Gson gson = new Gson();
            final User user = gson.fromJson(json,User.class);
            // A state other than 0 blocks login whatever the info says; with state 0 the info text
            // picks the branch, and 成功 leads on to enterHome.
            if(user.getState() == 0){//账号状态正常,继续判断返回信息
              if(user.getInfo().equals("密码错误")){
                runOnUiThread(new Thread(){
                  @Override
                  public void run() {
                    et_password.setText("");
                    et_password.setHint(user.getInfo());
                    closeDialog();
                  }
                });
                // 密码不正确，刷新页面，同时密码输入框显示密码错误;
              }else if(user.getInfo().equals("账号不存在")){
                runOnUiThread(new Thread(){
                  @Override
                  public void run() {
                    et_usercode.setText("");
                    et_usercode.setHint(user.getInfo());
                    et_password.setText("");
                    et_password.setHint("输入密码");
                    closeDialog();
                  }
                });
                // 校卡不存在，刷新页面，同时校卡帐号输入框提示账号不存在
              }else if(user.getInfo().equals("成功")){
                // enterHome is called directly from this worker thread, not through runOnUiThread,
                // and it dismisses the wait dialog itself.
                enterHome(json);
              }
            }else{
              runOnUiThread(new Thread(){
                @Override
                public void run() {
                  et_usercode.setText("");
                  et_password.setText("");
                  et_password.setHint("输入密码");
                  et_usercode.setHint("账号违规，请联系管理员");
                  closeDialog();
                }
              });
            }
          } else {
            response.body().close();
            requestFailed();
          }
        } catch (IOException e) {
          e.printStackTrace();
          requestFailed();
        }
      }
    }.start();
  }


  /**
   * 此方法处理登陆成功之后需要做的事情
   */
  public void enterHome(String json) {
    // Stores the login flag and the server's raw JSON under these keys before leaving; finish()
    // removes this screen so the back button does not return to it.
    SPUtils.putBoolean(getApplicationContext(), "is_login", true);
    SPUtils.putString(getApplicationContext(), "login_user_json", json);
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    startActivity(intent);
    finish();
    closeDialog();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses any wait dialog still showing so it does not outlive this activity's window.
    closeDialog();
  }
}
