/*
 * Entry screen where a 6-character exam code is typed, looked up and then used to start an exam.
 * Querying posts the code to the enter endpoint, and on success showExamInfo stores the id, code,
 * duration and title in fields and shows the details and a check list. Starting needs a saved
 * login token; it posts the stored code to the start endpoint and passes the returned session id,
 * with those fields, to ExamActivity. Each request runs on a worker thread and updates views
 * through runOnUiThread.
 */
package com.belvelin.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 凭考试号进入考试的入口页。
 * 考试号 = 6 位，字符集严格 23456789ABCDEFGHJKLMNPQRSTUVWXYZ（不含 0/O/1/I/L）。
 */
public class ExamCodeActivity extends AppCompatActivity {

    // 考试号合法字符集（无 0/O/1/I/L）
    private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private EditText codeInput;
    private Button btnQuery, btnStart;
    private LinearLayout infoPanel, checkList;
    private TextView errText, examTitle, examMeta;

    /**
     * These four fields hold defaults until showExamInfo fills them from a successful query, and
     * startExam sends them on.
     */
    private String examCode = "";
    private int examId = 0;
    private int examDuration = 60;
    private String examTitleStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_code);

        codeInput  = findViewById(R.id.codeInput);
        btnQuery   = findViewById(R.id.btnQuery);
        btnStart   = findViewById(R.id.btnStart);
        infoPanel  = findViewById(R.id.infoPanel);
        checkList  = findViewById(R.id.checkList);
        errText    = findViewById(R.id.errText);
        examTitle  = findViewById(R.id.examTitle);
        examMeta   = findViewById(R.id.examMeta);

        // 输入框只允许合法字符集（自动转大写 + 过滤非法字符）
        codeInput.setFilters(new InputFilter[]{
            new InputFilter.AllCaps(),
            new InputFilter.LengthFilter(6),   // 考试号固定 6 位
            (source, start, end, dest, dstart, dend) -> {
                // Filters run in array order, so text is uppercased before this check. If any
                // inserted character is outside CODE_CHARS, the whole insertion is replaced with
                // ""; for example, pasting AB0C inserts nothing.
                for (int i = start; i < end; i++) {
                    if (CODE_CHARS.indexOf(source.charAt(i)) < 0) return "";
                }
                // null keeps the inserted text unchanged.
                return null;
            }
        });

        btnQuery.setOnClickListener(v -> queryExam());
        btnStart.setOnClickListener(v -> startExam());
    }

    private String normCode() {
        // The normalized code is used for the length check and as the fallback exam_code.
        return codeInput.getText().toString().trim().toUpperCase();
    }

    /** 查询考试信息 + 考前检查 */
    private void queryExam() {
        String code = normCode();
        // Only exactly six characters are sent; shorter input shows an error and makes no request.
        if (code.length() != 6) { showErr("请输入完整的 6 位考试号"); return; }
        errText.setVisibility(View.GONE);
        // The button stays disabled until the reply arrives, and both the success and exception
        // paths re-enable it.
        btnQuery.setEnabled(false);
        btnQuery.setText("查询中…");

        new Thread(() -> {
            try {
                String resp = ExamApi.post("/api/v1/mj/exam/enter",
                        new JSONObject().put("exam_code", code).toString());
                JSONObject j = new JSONObject(resp);
                runOnUiThread(() -> {
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询考试");
                    // A detail field is treated as an error before the code is checked.
                    if (j.has("detail")) { showErr(j.optString("detail", "查询失败")); return; }
                    if (j.optInt("code") == 0) {
                        showExamInfo(j.optJSONObject("data"));
                    } else {
                        showErr(j.optString("message", "查询失败"));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { btnQuery.setEnabled(true); btnQuery.setText("查询考试"); showErr("网络异常，请稍后重试"); });
            }
        }).start();
    }

    private void showExamInfo(JSONObject d) {
        if (d == null) { showErr("查询失败"); return; }
        examId        = d.optInt("exam_id", 0);
        // Falls back to the typed code when the response has no exam_code.
        examCode      = d.optString("exam_code", normCode());
        examDuration  = d.optInt("duration_minutes", 60);
        examTitleStr  = d.optString("title", "");

        examTitle.setText("《" + examTitleStr + "》");
        // For example, a duration of 45 with no pass_rate shows 时长 45 分钟 · 及格线 60 分.
        String meta = "时长 " + examDuration + " 分钟 · 及格线 " + d.optInt("pass_rate", 60) + " 分"
                + "\n考试时间：" + d.optString("time_info", "随时可考")
                + "\n考试号：" + examCode;
        examMeta.setText(meta);

        // 渲染考前检查清单
        checkList.removeAllViews();
        // checks is optional; non-object entries are skipped, and required items get a filled
        // marker and darker text.
        JSONArray checks = d.optJSONArray("checks");
        if (checks != null) {
            for (int i = 0; i < checks.length(); i++) {
                JSONObject c = checks.optJSONObject(i);
                if (c == null) continue;
                TextView tv = new TextView(this);
                boolean required = c.optBoolean("required", false);
                tv.setText((required ? "● " : "○ ") + c.optString("name", "")
                        + (required ? "（必检）" : "（可选）"));
                tv.setTextSize(13);
                tv.setTextColor(required ? 0xFF1D2129 : 0xFF8A8F99);
                tv.setPadding(0, 6, 0, 6);
                checkList.addView(tv);
            }
        }
        infoPanel.setVisibility(View.VISIBLE);
    }

    /** 进入考试：调 exam/start 拿 session_id → 跳 ExamActivity */
    private void startExam() {
        SharedPreferences sp = getSharedPreferences("mj", MODE_PRIVATE);
        String token = sp.getString("token", "");
        // Without a token the user is sent to login and this screen stays open.
        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录后再进入考试", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // The saved token is assigned to ExamApi's static field before the start request is made.
        ExamApi.token = token;
        btnStart.setEnabled(false);
        btnStart.setText("正在进入考试…");

        new Thread(() -> {
            try {
                // Sends the exam code stored by showExamInfo, not the current contents of the
                // input box.
                String resp = ExamApi.post("/api/v1/mj/exam/start",
                        new JSONObject().put("exam_code", examCode).toString());
                JSONObject j = new JSONObject(resp);
                runOnUiThread(() -> {
                    btnStart.setEnabled(true);
                    btnStart.setText("开始考前检查并进入考试");
                    if (j.has("detail")) { Toast.makeText(this, j.optString("detail", "进入考试失败"), Toast.LENGTH_LONG).show(); return; }
                    if (j.optInt("code") == 0) {
                        JSONObject data = j.optJSONObject("data");
                        // Missing data gives an empty session id, and ExamActivity then requests a
                        // session itself.
                        String sessionId = data != null ? data.optString("session_id", "") : "";
                        Intent intent = new Intent(this, ExamActivity.class);
                        intent.putExtra("exam_id", examId);
                        intent.putExtra("exam_title", examTitleStr);
                        intent.putExtra("exam_duration", examDuration);
                        intent.putExtra("session_id", sessionId);
                        startActivity(intent);
                        // Finishing here means leaving the exam does not return to the code
                        // screen.
                        finish();
                    } else {
                        Toast.makeText(this, j.optString("message", "进入考试失败"), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { btnStart.setEnabled(true); btnStart.setText("开始考前检查并进入考试"); Toast.makeText(this, "网络异常：" + e.getMessage(), Toast.LENGTH_SHORT).show(); });
            }
        }).start();
    }

    private void showErr(String msg) {
        errText.setText(msg);
        errText.setVisibility(View.VISIBLE);
        // Any earlier exam details are hidden so they are never shown next to an error.
        infoPanel.setVisibility(View.GONE);
    }
}
