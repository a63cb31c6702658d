/*
 * Dashboard shown after login: it reads the saved token, then on a background thread loads the
 * credit balance, the exam list and a count of pending applicants, posting each result to the
 * screen as soon as it arrives. The exam list is backed by a shared ArrayList that is only
 * replaced on the UI thread. Menu entries open other screens, and the exams and credits entries
 * rerun the full load. A silent update check and a two-step password dialog (fetch status, then
 * build the form) each run their network work off the UI thread.
 */
package com.belvelin.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvelin.app.BelvelinApp;
import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;
import com.belvelin.app.data.ExamItem;
import com.belvelin.app.data.ExamListAdapter;
import com.belvelin.app.data.UpdateChecker;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Summary counters plus a badge that repeats the remaining credits with a unit suffix.
     */
    private TextView statExams, statCredits, statApplicants, creditBadge;
    private RecyclerView examList;
    private ExamListAdapter adapter;
    /**
     * Handed by reference to the adapter, so it must only be changed on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private java.util.ArrayList<ExamItem> items = new java.util.ArrayList<>();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        BelvelinApp.trace(this, "MainActivity.onCreate start");
        setContentView(R.layout.activity_main);
        statExams = findViewById(R.id.statExams);
        statCredits = findViewById(R.id.statCredits);
        statApplicants = findViewById(R.id.statApplicants);
        creditBadge = findViewById(R.id.creditBadge);
        examList = findViewById(R.id.examList);
        examList.setLayoutManager(new LinearLayoutManager(this));
        // A tap opens the exam detail screen with the item's fields as the extras it reads.
        adapter = new ExamListAdapter(items, item -> {
            Intent intent = new Intent(MainActivity.this, ExamDetailActivity.class);
            intent.putExtra("exam_id", item.id);
            intent.putExtra("exam_title", item.title);
            intent.putExtra("exam_duration", item.durationMinutes);
            intent.putExtra("exam_pass", item.passRate);
            intent.putExtra("exam_price", item.price);
            intent.putExtra("exam_qual", item.qualificationMode);
            startActivity(intent);
        });
        examList.setAdapter(adapter);

        findViewById(R.id.menu_exam_code).setOnClickListener(v ->
            startActivity(new Intent(MainActivity.this, ExamCodeActivity.class)));
        findViewById(R.id.menu_sidecam).setOnClickListener(v ->
            startActivity(new Intent(MainActivity.this, SideCamActivity.class)));
        // Both this entry and the credits entry rerun the full loadData, not a partial refresh.
        findViewById(R.id.menu_exams).setOnClickListener(v -> loadExams());
        findViewById(R.id.menu_create).setOnClickListener(v ->
            Toast.makeText(this, "创建功能：请用网页版", Toast.LENGTH_SHORT).show());
        findViewById(R.id.menu_credits).setOnClickListener(v -> loadBalance());
        findViewById(R.id.menu_applicants).setOnClickListener(v ->
            Toast.makeText(this, "审核功能：请用网页版", Toast.LENGTH_SHORT).show());
        findViewById(R.id.menu_password).setOnClickListener(v -> openPasswordDialog());
        BelvelinApp.trace(this, "MainActivity.onCreate views OK");
        // Returns without any request when no token is saved, leaving the counters unchanged.
        loadData();
        BelvelinApp.trace(this, "MainActivity loadData called");
        // 后台静默检查应用更新（有新版本才弹窗）
        checkUpdate();
        BelvelinApp.trace(this, "MainActivity onCreate done");
    }

    /** 检查应用版本更新，仅更高版本弹窗 */
    private void checkUpdate() {
        new Thread(() -> {
            // A null result or an empty version means nothing is shown.
            final UpdateChecker.Info info = UpdateChecker.check();
            if (info == null || info.version == null || info.version.isEmpty()) return;
            // Fallback used when the package lookup throws, so the comparison still runs.
            String cur = "0.0.1";
            try {
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                cur = pi.versionName;
            } catch (Exception ignore) {}
            // Compares the remote version with the installed one and stops unless isNewer says the
            // remote is newer.
            if (!UpdateChecker.isNewer(info.version, cur)) return;
            runOnUiThread(() -> {
                try {
                    String msg = "发现新版本 v" + info.version + "\n" + (info.notes == null ? "" : info.notes);
                    // Any exception while building or showing the dialog is swallowed, so such a
                    // failure just skips the prompt.
                    new AlertDialog.Builder(this)
                            .setTitle("有更新可用")
                            .setMessage(msg)
                            .setPositiveButton("立即更新", (d, w) -> UpdateChecker.openDownload(this, info.url))
                            .setNegativeButton("稍后", null)
                            .show();
                } catch (Exception ignore) {}
            });
        }).start();
    }

    /** 打开修改/设置密码对话框（密码规则：8-32位，字母+数字） */
    private void openPasswordDialog() {
        new Thread(() -> {
            boolean has = false;
            try {
                // Any failure here (network, a missing data object) leaves has false, so the
                // dialog opens in "set password" mode without an old-password field.
                String r = ExamApi.postForm("/api/v1/mj/auth/password/status", "");
                has = new org.json.JSONObject(r).getJSONObject("data").optBoolean("has_password", false);
            } catch (Exception ignore) {}
            final boolean hasPwd = has;
            // The dialog has to be built on the UI thread, after the status request finishes.
            runOnUiThread(() -> buildPasswordDialog(hasPwd));
        }).start();
    }

    private void buildPasswordDialog(boolean hasPwd) {
        // Converts 20 dp to pixels; at density 3.0 that gives 60 px on the sides and 30 px on top.
        int pad = (int)(20 * getResources().getDisplayMetrics().density);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        android.widget.EditText oldP = null;
        // The old-password field exists only when a password is already set; otherwise oldP stays
        // null and submitPassword sends an empty old password.
        if (hasPwd) { oldP = pwdField("原密码"); box.addView(oldP); }
        android.widget.EditText newP = pwdField("新密码（8-32 位，含字母和数字）"); box.addView(newP);
        android.widget.EditText conf = pwdField("确认新密码"); box.addView(conf);

        // oldP is reassigned above, so the lambda needs this final copy.
        final android.widget.EditText oldRef = oldP;
        // The positive button closes the dialog before submitPassword runs, so a validation
        // failure shows only a toast and the user has to reopen the dialog.
        new AlertDialog.Builder(this)
                .setTitle(hasPwd ? "修改登录密码" : "设置登录密码")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> submitPassword(oldRef, newP, conf))
                .setNegativeButton("取消", null)
                .show();
    }

    private android.widget.EditText pwdField(String hint) {
        android.widget.EditText e = new android.widget.EditText(this);
        e.setHint(hint); e.setSingleLine(true);
        // The password variation masks the typed characters.
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    private void submitPassword(android.widget.EditText oldP, android.widget.EditText newP, android.widget.EditText conf) {
        String np = newP.getText().toString(), cp = conf.getText().toString();
        String op = oldP == null ? "" : oldP.getText().toString();
        // Rules: length 8 to 32 inclusive, at least one ASCII letter and one digit (Java's \d
        // matches only 0-9). matches needs a whole-string match, hence the .* wrapping. "abc12345"
        // passes, "abcdefgh" fails for lacking a digit, and a 33-character input fails on length.
        if (np.length() < 8 || np.length() > 32 || !np.matches(".*[A-Za-z].*") || !np.matches(".*\\d.*")) {
            Toast.makeText(this, "密码需 8-32 位，且同时包含字母和数字", Toast.LENGTH_SHORT).show();
            return;
        }
        // The confirmation is compared only after the new password meets the rules.
        if (!np.equals(cp)) { Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show(); return; }
        new Thread(() -> {
            try {
                // Both values are UTF-8 form-encoded, and an empty old password is sent as an
                // empty value.
                String params = "old_password=" + java.net.URLEncoder.encode(op, "UTF-8")
                        + "&new_password=" + java.net.URLEncoder.encode(np, "UTF-8");
                String r = ExamApi.postForm("/api/v1/mj/auth/password/set", params);
                org.json.JSONObject j = new org.json.JSONObject(r);
                // Code 0 means saved; otherwise the server's message, or a default, is shown.
                String msg = j.optInt("code") == 0 ? "密码已保存" : j.optString("message", "保存失败");
                runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(MainActivity.this, "网络错误", Toast.LENGTH_SHORT).show()); }
        }).start();
    }

    private void loadData() {
        SharedPreferences sp = getSharedPreferences("mj", MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) return;
        // Set before any request, so the calls below carry the saved token.
        ExamApi.token = token;
        new Thread(() -> {
            try {
                BelvelinApp.trace(this, "loadData: balance request");
                // getJSONObject and getJSONArray throw when "data" is missing, which jumps to the
                // catch and skips the remaining steps. Counters already updated stay as they are.
                String br = ExamApi.get("/api/v1/mj/credits/balance");
                JSONObject bj = new JSONObject(br);
                // A missing "remaining" shows as 0.
                int remaining = bj.getJSONObject("data").optInt("remaining", 0);
                runOnUiThread(() -> {
                    statCredits.setText(String.valueOf(remaining));
                    creditBadge.setText(remaining + "次");
                });
                BelvelinApp.trace(this, "loadData: balance ok");
                String lr = ExamApi.get("/api/v1/mj/exam/list");
                // The shown exam count is the array length, posted before the items are parsed.
                JSONArray arr = new JSONObject(lr).getJSONArray("data");
                runOnUiThread(() -> statExams.setText(String.valueOf(arr.length())));
                // 解析并填充考试列表
                java.util.ArrayList<ExamItem> parsed = new java.util.ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    // Missing fields fall back to id 0, empty strings, 60 minutes, price 0, mode
                    // "none" and pass rate 60.
                    parsed.add(new ExamItem(
                        item.optInt("id"),
                        item.optString("title"),
                        item.optString("description"),
                        item.optInt("duration_minutes", 60),
                        item.optDouble("price", 0),
                        item.optString("qualification_mode", "none"),
                        item.optInt("pass_rate", 60)
                    ));
                }
                // The whole list is replaced in one UI-thread step, so the adapter never sees a
                // half-filled list.
                runOnUiThread(() -> {
                    items.clear();
                    items.addAll(parsed);
                    adapter.notifyDataSetChanged();
                });
                // 待审核考生数
                if (arr.length() > 0) {
                    int applicants = 0;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject e = arr.getJSONObject(i);
                        String ar = ExamApi.get("/api/v1/mj/exam/" + e.optInt("id") + "/applicants");
                        JSONArray aj = new JSONObject(ar).getJSONArray("data");
                        for (int j = 0; j < aj.length(); j++)
                            if ("pending".equals(aj.getJSONObject(j).optString("status"))) applicants++;
                    }
                    final int fApp = applicants;
                    runOnUiThread(() -> statApplicants.setText(String.valueOf(fApp)));
                }
            } catch (Exception e) {
                // Any failure is recorded through both logCrash and trace; results already posted
                // to the screen stay visible.
                BelvelinApp.logCrash(this, "loadData失败", e);
                BelvelinApp.trace(this, "loadData ERROR: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Both aliases reload everything, including the applicant requests for every exam.
     */
    private void loadExams() { loadData(); }
    private void loadBalance() { loadData(); }
}
