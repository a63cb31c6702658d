/*
 * Signs a user in by phone number, using either a one-time SMS code or a password, and opens
 * MainActivity on success. pwdMode decides which input group applyMode shows and which fields
 * doLogin sends. sendCode and doLogin both check the input on the UI thread, post a form request
 * on a new thread and report back through runOnUiThread. A successful login writes the token to
 * the "mj" preferences and to ExamApi.token before navigating. On start, any crash stack and
 * action trace saved on the device are offered in a dialog.
 */
package com.belvelin.app.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvelin.app.BelvelinApp;
import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import java.net.URLEncoder;

import org.json.JSONObject;

/** 登录：验证码登录 / 密码登录 */
public class LoginActivity extends AppCompatActivity {
    private EditText phone, code, password;
    private View codeGroup, pwdGroup;
    private TextView switchMode, forgotBtn;
    private Button login;
    /**
     * false means code mode; doLogin reads this flag to pick which fields to validate and send, so
     * it must only change through applyMode to stay in step with the visible groups.
     */
    private boolean pwdMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BelvelinApp.trace(this, "LoginActivity.onCreate start");
        setContentView(R.layout.activity_login);

        phone = findViewById(R.id.phoneInput);
        code = findViewById(R.id.codeInput);
        password = findViewById(R.id.passwordInput);
        codeGroup = findViewById(R.id.codeGroup);
        pwdGroup = findViewById(R.id.pwdGroup);
        switchMode = findViewById(R.id.switchMode);
        forgotBtn = findViewById(R.id.forgotBtn);
        TextView getCode = findViewById(R.id.getCodeBtn);
        login = findViewById(R.id.loginBtn);

        // Uses the raw, untrimmed phone text, so surrounding spaces count toward the 11-character
        // check in sendCode.
        getCode.setOnClickListener(v -> sendCode(phone.getText().toString(), "login"));
        // Flips between code and password mode; each tap inverts the current flag.
        switchMode.setOnClickListener(v -> applyMode(!pwdMode));
        forgotBtn.setOnClickListener(v -> startActivity(new Intent(this, ResetPasswordActivity.class)));
        login.setOnClickListener(v -> doLogin());

        BelvelinApp.trace(this, "LoginActivity.onCreate done");

        // 启动时展示本机记录的异常信息（崩溃堆栈 + 操作轨迹），便于自助排查
        String crash = BelvelinApp.lastCrash(this);
        String trace = BelvelinApp.lastTrace(this);
        // Builds the dialog text from whichever parts exist; a null crash or null trace adds
        // nothing, so msg can hold only the trace.
        String msg = (crash == null ? "" : "【崩溃堆栈】\n" + crash + "\n\n")
                + (trace != null ? "【操作轨迹】\n" + trace : "");
        // The dialog appears only when at least one part is non-empty; an empty crash and empty
        // trace show nothing.
        if ((crash != null && !crash.isEmpty()) || (trace != null && !trace.isEmpty())) {
            // The displayed message is cut to its first 900 characters, while "copy all" puts the
            // full msg on the clipboard. Both buttons clear the stored crash and trace, so the
            // dialog appears once per saved record.
            new AlertDialog.Builder(this)
                    .setTitle("上次异常退出·诊断信息")
                    .setMessage(msg.substring(0, Math.min(msg.length(), 900)))
                    .setPositiveButton("知道了", (d, w) -> { BelvelinApp.clearCrash(this); BelvelinApp.clearTrace(this); })
                    .setNeutralButton("复制全部", (d, w) -> {
                        ClipboardManager cm = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("crash", msg));
                        BelvelinApp.clearCrash(this); BelvelinApp.clearTrace(this);
                        Toast.makeText(this, "已复制，可粘贴发送", Toast.LENGTH_SHORT).show();
                    })
                    .show();
        }
    }

    /**
     * Keeps the flag, the visible input group, the forgot-password link and both button labels
     * consistent; the link is shown only in password mode.
     */
    private void applyMode(boolean pwd) {
        pwdMode = pwd;
        codeGroup.setVisibility(pwd ? View.GONE : View.VISIBLE);
        pwdGroup.setVisibility(pwd ? View.VISIBLE : View.GONE);
        forgotBtn.setVisibility(pwd ? View.VISIBLE : View.GONE);
        switchMode.setText(pwd ? "用验证码登录" : "用密码登录");
        login.setText(pwd ? "密码登录" : "登录");
    }

    /**
     * Validation runs on the caller's thread, the request runs on a new thread, and every outcome
     * reaches the user through tip.
     */
    private void sendCode(String ph, String purpose) {
        if (ph.length() != 11) { Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show(); return; }
        new Thread(() -> {
            try {
                String r = ExamApi.postForm("/api/v1/mj/auth/send-code",
                        "phone=" + enc(ph) + "&purpose=" + enc(purpose));
                JSONObject j = new JSONObject(r);
                // A non-zero code shows the server's message, or a default when the message is
                // absent.
                if (j.optInt("code") != 0) { tip(j.optString("message", "发送失败")); return; }
                String dc = j.optString("debug_code", "");
                boolean sent = j.optBoolean("sms_sent", false);
                // 未真实发短信时才提示验证码；真实发送成功后不显示
                tip((!dc.isEmpty() && !sent) ? "验证码: " + dc : "验证码已发送");
            } catch (Exception e) { tip("发送失败，请检查网络"); }
        }).start();
    }

    private void doLogin() {
        // Trimmed here, unlike sendCode, so " 13800000000 " passes this check.
        String ph = phone.getText().toString().trim();
        if (ph.length() != 11) { Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show(); return; }
        String params;
        if (pwdMode) {
            String pw = password.getText().toString();
            if (pw.isEmpty()) { Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show(); return; }
            params = "phone=" + enc(ph) + "&password=" + enc(pw);
        } else {
            String co = code.getText().toString().trim();
            if (co.isEmpty()) { Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
            params = "phone=" + enc(ph) + "&code=" + enc(co);
        }
        // Disabled so repeated taps don't start parallel logins; every failure path below
        // re-enables it, and success leaves it off because the activity finishes.
        login.setEnabled(false);
        BelvelinApp.trace(this, "doLogin: click, mode=" + (pwdMode ? "password" : "code"));
        new Thread(() -> {
            // Any exception, such as a network failure or a response that isn't JSON, reaches the
            // outer catch, which re-enables the button and shows a network error.
            try {
                BelvelinApp.trace(this, "doLogin: request start");
                String r = ExamApi.postForm("/api/v1/mj/auth/login", params);
                BelvelinApp.trace(this, "doLogin: response len=" + r.length());
                JSONObject j = new JSONObject(r);
                BelvelinApp.trace(this, "doLogin: parsed code=" + j.optInt("code"));
                if (j.optInt("code") == 0) {
                    // A missing "data" object or "token" field yields an empty token, which is
                    // treated as a failed login even though code was 0.
                    String t = j.optJSONObject("data") != null
                            ? j.getJSONObject("data").optString("token", "") : "";
                    if (t.isEmpty()) {
                        BelvelinApp.trace(this, "doLogin: token empty -> abort");
                        runOnUiThread(() -> { login.setEnabled(true); Toast.makeText(LoginActivity.this, "登录返回异常，请重试", Toast.LENGTH_SHORT).show(); });
                        return;
                    }
                    BelvelinApp.trace(this, "doLogin: token ok, saving");
                    // 用 commit（同步落盘）保证 token 立刻写入
                    getSharedPreferences("mj", MODE_PRIVATE).edit().putString("token", t).commit();
                    // Sets the in-memory token for later calls in this process;
                    // MainActivity.loadData also reloads it from the same preference.
                    ExamApi.token = t;
                    BelvelinApp.trace(this, "doLogin: token saved, goto MainActivity");
                    runOnUiThread(() -> {
                        // The response can arrive after the user has left the screen, so
                        // navigation is skipped on a finishing or destroyed activity.
                        if (isFinishing() || isDestroyed()) return;
                        try {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            BelvelinApp.trace(this, "doLogin: startActivity done");
                            finish();
                        } catch (Exception e) {
                            BelvelinApp.logCrash(this, "跳转主页失败", e);
                            login.setEnabled(true);
                            Toast.makeText(LoginActivity.this, "进入主页失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // A failed login shows the server message, or the default text when it is
                    // absent.
                    String m = j.optString("message", "登录失败");
                    runOnUiThread(() -> { login.setEnabled(true); Toast.makeText(LoginActivity.this, m, Toast.LENGTH_SHORT).show(); });
                }
            } catch (Exception e) { runOnUiThread(() -> { login.setEnabled(true); Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show(); }); }
        }).start();
    }

    /**
     * Safe to call from worker threads, since the toast is always posted to the UI thread.
     */
    private void tip(String s) { runOnUiThread(() -> Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show()); }

    /**
     * Form-encodes with UTF-8, so spaces become '+' and '&' or '=' can't split the parameters; if
     * encoding throws, the raw string is returned.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
}
