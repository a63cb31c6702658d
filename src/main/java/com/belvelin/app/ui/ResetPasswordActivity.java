/*
 * Resets a forgotten password using an SMS code. The code button posts the phone number to the
 * send-code endpoint with purpose "reset". The submit button first checks all four fields locally,
 * then posts the phone, code and new password to the reset endpoint. Both requests run on
 * background threads through ExamApi.postForm, and their results come back as toasts on the main
 * thread; a successful reset closes the screen.
 */
package com.belvelin.app.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import java.net.URLEncoder;

import org.json.JSONObject;

/** 忘记密码：手机验证码 + 新密码（调用 /auth/password/reset） */
public class ResetPasswordActivity extends AppCompatActivity {
    /**
     * All of these are bound from the layout in onCreate and read only on the main thread.
     */
    private EditText phone, code, newPwd, confirmPwd;
    private Button submit;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        phone = findViewById(R.id.phoneInput);
        code = findViewById(R.id.codeInput);
        newPwd = findViewById(R.id.newPwdInput);
        confirmPwd = findViewById(R.id.confirmPwdInput);
        submit = findViewById(R.id.submitBtn);
        TextView getCode = findViewById(R.id.getCodeBtn);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        getCode.setOnClickListener(v -> sendResetCode());
        submit.setOnClickListener(v -> doReset());
    }

    private void sendResetCode() {
        final String p = phone.getText().toString().trim();
        // Only the length is checked: exactly 11 characters after trimming.
        if (p.length() != 11) { Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show(); return; }
        new Thread(() -> {
            try {
                // Every value goes through enc, so characters such as "&" or "=" cannot break the
                // form body.
                String raw = ExamApi.postForm("/api/v1/mj/auth/send-code", "phone=" + enc(p) + "&purpose=reset");
                JSONObject r = new JSONObject(raw);
                if (r.optInt("code") != 0) { toastOnUi(r.optString("message", "发送失败")); return; }
                String debug = r.optString("debug_code", "");
                boolean sent = r.optBoolean("sms_sent", false);
                // When a debug_code comes back and sms_sent is false, the code itself is shown in
                // the toast; otherwise only a "sent" notice appears.
                toastOnUi(!debug.isEmpty() && !sent ? "验证码: " + debug : "验证码已发送");
            } catch (Exception e) { toastOnUi("发送失败，请检查网络"); }
        }).start();
    }

    private void doReset() {
        final String p = phone.getText().toString().trim();
        final String c = code.getText().toString().trim();
        String np = newPwd.getText().toString();
        String cp = confirmPwd.getText().toString();
        if (p.length() != 11) { Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show(); return; }
        if (c.isEmpty()) { Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
        // Requires 8 to 32 characters, untrimmed, with at least one ASCII letter and one digit.
        // For example, "abcdefgh" fails for having no digit, while "abc12345" passes.
        if (np.length() < 8 || np.length() > 32 || !np.matches(".*[A-Za-z].*") || !np.matches(".*\\d.*")) {
            Toast.makeText(this, "密码需 8-32 位，且同时包含字母和数字", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!np.equals(cp)) { Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show(); return; }
        // Disabled to block repeated submits; both failure paths turn it back on, and success
        // finishes the activity instead.
        submit.setEnabled(false);
        new Thread(() -> {
            try {
                String raw = ExamApi.postForm("/api/v1/mj/auth/password/reset",
                        "phone=" + enc(p) + "&code=" + enc(c) + "&new_password=" + enc(np));
                JSONObject r = new JSONObject(raw);
                if (r.optInt("code") == 0) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "密码已重置，请用新密码登录", Toast.LENGTH_LONG).show();
                        finish();
                    });
                } else {
                    String msg = r.optString("message", "重置失败");
                    runOnUiThread(() -> { submit.setEnabled(true); Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); });
                }
            } catch (Exception e) {
                runOnUiThread(() -> { submit.setEnabled(true); Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show(); });
            }
        }).start();
    }

    /**
     * Lets a background thread show a short toast on the main thread.
     */
    private void toastOnUi(String msg) { runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()); }

    /**
     * Encodes the value as UTF-8 for a form body; if encoding throws, the input is returned
     * unchanged.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
}
