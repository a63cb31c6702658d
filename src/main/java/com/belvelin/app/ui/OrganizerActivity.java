/*
 * Builds the organizer dashboard entirely in code. onCreate checks for a saved login token and
 * copies it into ExamApi.token. It then lays out a header, a balance card, two rows of action
 * buttons and a shared content list, and starts loading the balance and the exam list. Each
 * OrganizerApi request runs on its own new thread, its result is turned into a JSONObject by
 * OrganizerApi.obj, and view changes are posted back with runOnUiThread. Buying goes from
 * showPlans to a pick list, then to buy, which opens a QR image of the returned payment link and
 * reloads the balance.
 */
package com.belvelin.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelin.app.data.ExamApi;
import com.belvelin.app.data.OrganizerApi;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主考方工作台：余额/套餐/创建考试/考生审核。 */
public class OrganizerActivity extends Activity {
    /**
     * The balance card text; it is created in onCreate and only rewritten from loadBalance's
     * main-thread callback.
     */
    private TextView balanceView;
    /**
     * The shared content area below the buttons; loadExams and loadApplicants each clear it, then
     * refill it through addHeader and addLine.
     */
    private LinearLayout list;
    /** Counts list loads; a pending exam list whose load is no longer the latest is dropped. */
    private int listLoads;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.belvelin.app.BelvelinApp.trace(this, "OrganizerActivity.onCreate");
        com.belvelin.app.BelvelinApp.showCrashIfAny(this);
        // A missing key gives the empty default, so the user is sent to LoginActivity and this
        // activity ends before any layout is built or any request is started.
        String token = getSharedPreferences("mj", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        // Set before loadBalance and loadExams start their threads at the end of onCreate.
        ExamApi.token = token;

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F2F3F5"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 标题条
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setBackgroundColor(Color.parseColor("#1D2129"));
        head.setPadding(20, 30, 20, 18);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("主考方工作台");
        title.setTextColor(Color.WHITE); title.setTextSize(17); title.setTypeface(null, android.graphics.Typeface.BOLD);
        // Width 0 with weight 1 lets the title take all the row space left after the switch link.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView back = new TextView(this);
        back.setText("切考生端 ›"); back.setTextColor(Color.parseColor("#93C5FD")); back.setTextSize(12);
        back.setPadding(12, 8, 12, 8);
        // Finishes this activity after starting SquareActivity, so going back does not return
        // here.
        back.setOnClickListener(v -> { startActivity(new Intent(this, SquareActivity.class)); finish(); });
        head.addView(title); head.addView(back);
        root.addView(head);

        // 余额大卡
        balanceView = new TextView(this);
        balanceView.setText("监考次数：加载中…");
        balanceView.setTextColor(Color.WHITE); balanceView.setTextSize(16);
        balanceView.setBackgroundColor(Color.parseColor("#0052D9"));
        balanceView.setPadding(28, 28, 28, 28);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bLp.setMargins(16, 16, 16, 8); balanceView.setLayoutParams(bLp);
        root.addView(balanceView);

        // 动作按钮行1
        LinearLayout row1 = new LinearLayout(this);
        // A weight sum of 2, with each btn weighted 1, splits the row into two equal halves.
        row1.setOrientation(LinearLayout.HORIZONTAL); row1.setWeightSum(2); row1.setPadding(16, 4, 16, 4);
        row1.addView(btn("创建考试", Color.parseColor("#0052D9"), v -> showCreateExam()));
        row1.addView(btn("购买次数", Color.parseColor("#0E9F6E"), v -> showPlans()));
        root.addView(row1);
        // 动作按钮行2
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL); row2.setWeightSum(2); row2.setPadding(16, 4, 16, 10);
        row2.addView(btn("我的考试", Color.parseColor("#7C3AED"), v -> loadExams()));
        row2.addView(btn("考生审核", Color.parseColor("#E9761F"), v -> loadApplicants()));
        root.addView(row2);

        // 内容列表
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL); list.setPadding(16, 8, 16, 30);
        list.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(list);

        // 底部提示
        TextView tip = new TextView(this);
        tip.setText("完整配置请用网页工作台 https://webconsole.example/console/");
        tip.setTextSize(11); tip.setTextColor(Color.parseColor("#98A0AC"));
        tip.setGravity(Gravity.CENTER); tip.setPadding(20, 6, 20, 30);
        root.addView(tip);

        scroll.addView(root);
        setContentView(scroll);
        // Both calls return at once; the card and the list fill in later, when their background
        // requests come back.
        loadBalance(); loadExams();
    }

    /**
     * Makes a solid-colored text button with width 0 and weight 1, so it shares its row equally
     * with its sibling.
     */
    private TextView btn(String text, int bg, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(text); b.setTextColor(Color.WHITE); b.setTextSize(14);
        b.setGravity(Gravity.CENTER); b.setBackgroundColor(bg); b.setPadding(16, 30, 16, 30);
        b.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        b.setOnClickListener(l);
        return b;
    }

    // ===== 数据加载 =====
    private void loadBalance() {
        new Thread(() -> {
            // A missing data object leaves both counts at 0, so a failed request reads as zero
            // credits rather than as an error.
            JSONObject b = OrganizerApi.obj(OrganizerApi.balance()); JSONObject d = b.optJSONObject("data");
            int rem = d == null ? 0 : d.optInt("remaining", 0), tot = d == null ? 0 : d.optInt("total", 0);
            // View changes must run on the main thread, so the text is posted back from the
            // worker.
            runOnUiThread(() -> balanceView.setText("监考次数：剩余 " + rem + " / 共 " + tot + " 次"));
        }).start();
    }

    private void loadExams() {
        // Cleared at once on the main thread; the header and lines appear only when the request
        // returns, so the list stays blank until then.
        list.removeAllViews();
        int load = ++listLoads;
        new Thread(() -> {
            JSONObject r = OrganizerApi.obj(OrganizerApi.exams()); JSONArray d = r.optJSONArray("data");
            // Accepts data either as an array or as an object holding an exams array; any other
            // shape ends up as an empty list.
            if (d == null && r.optJSONObject("data") != null) d = r.optJSONObject("data").optJSONArray("exams");
            if (d == null) d = new JSONArray();
            // Copied into an effectively final local so that the UI lambda can capture it.
            JSONArray exams = d;
            runOnUiThread(() -> {
                if (load != listLoads) return;
                addHeader("我的考试（" + exams.length() + "）");
                if (exams.length() == 0) addLine("暂无考试，点上方「创建考试」");
                for (int i = 0; i < exams.length(); i++) {
                    JSONObject e = exams.optJSONObject(i); if (e == null) continue;
                    // Only exam_type "open" shows as public; any other value, or a missing one
                    // (defaulting to "invite"), shows as invite-only.
                    String type = "open".equals(e.optString("exam_type", "invite")) ? "公开" : "邀请制";
                    // Each entry reads as "#12 Title", with the type on a second line.
                    addLine("#" + e.optInt("id") + " " + e.optString("title") + "\n" + type);
                }
            });
        }).start();
    }

    /**
     * Makes no request; it only replaces the list content with a note pointing to the web console.
     */
    private void loadApplicants() {
        listLoads++;
        list.removeAllViews();
        addHeader("考生审核");
        addLine("请在网页工作台审核：https://webconsole.example/console/");
    }

    // ===== 动作弹窗 =====
    private void showCreateExam() {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(36, 20, 36, 10);
        EditText title = new EditText(this); title.setHint("考试名称"); title.setInputType(InputType.TYPE_CLASS_TEXT);
        // Duration and fee are prefilled, and a field the user empties falls back to the same
        // default (60 or 0) on submit.
        EditText dur = new EditText(this); dur.setHint("时长(分钟) 默认60"); dur.setInputType(InputType.TYPE_CLASS_NUMBER); dur.setText("60");
        EditText price = new EditText(this); price.setHint("考试费(元) 默认0"); price.setInputType(InputType.TYPE_CLASS_NUMBER); price.setText("0");
        CheckBox open = new CheckBox(this); open.setText("公开考试（上架商品，需登录购买）");
        CheckBox promote = new CheckBox(this); promote.setText("进明镜广场推广");
        form.addView(title); form.addView(dur); form.addView(price); form.addView(open); form.addView(promote);
        new AlertDialog.Builder(this).setTitle("创建考试").setView(form).setPositiveButton("创建", (d, w) -> {
            String t = title.getText().toString().trim();
            // A blank title stops here with a toast, and the dialog still closes because the
            // positive button dismisses it.
            if (t.isEmpty()) { Toast.makeText(this, "请填名称", Toast.LENGTH_SHORT).show(); return; }
            if (!dur.getText().toString().matches("\\d{0,9}")) { Toast.makeText(this, "请填正确的时长", Toast.LENGTH_SHORT).show(); return; }
            new Thread(() -> {
                // The checkboxes map to exam type "open" or "invite" and to a promote flag. An
                // empty duration becomes "60" and an empty fee becomes "0" before parsing; for
                // example, a fee of "25" is sent as 25.0.
                JSONObject r = OrganizerApi.obj(OrganizerApi.createExam(t, open.isChecked() ? "open" : "invite", promote.isChecked(),
                        Integer.parseInt(dur.getText().toString().isEmpty() ? "60" : dur.getText().toString()),
                        Double.parseDouble(price.getText().toString().isEmpty() ? "0" : price.getText().toString())));
                // A code of 0 counts as success and shows the new exam_id from data, e.g. "ID=42".
                // Otherwise it shows the server message, or a default failure text when there is
                // none.
                String msg = r.optInt("code") == 0 ? "创建成功 ID=" + r.optJSONObject("data").optInt("exam_id") : r.optString("message", "创建失败");
                // The exam list is reloaded after both success and failure.
                runOnUiThread(() -> { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); loadExams(); });
            }).start();
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Fetches the plans in the background, then shows them as a pick list on the main thread;
     * tapping a row calls buy with that row's plan key.
     */
    private void showPlans() {
        new Thread(() -> {
            JSONObject r = OrganizerApi.obj(OrganizerApi.plans()); JSONObject data = r.optJSONObject("data");
            // data is read as an object keyed by plan id. names() returns those keys, or null for
            // an empty object, which the next line treats as zero plans.
            JSONArray keys = data == null ? new JSONArray() : data.names();
            int n = keys == null ? 0 : keys.length();
            String[] names = new String[n]; String[] ids = new String[n];
            for (int i = 0; i < n; i++) {
                String pid = keys.optString(i); JSONObject p = data.optJSONObject(pid);
                // The row label joins name, price and credits; for example, a price of 99 and 10
                // credits give "… · ¥99.0 · 10次".
                names[i] = p.optString("name") + " · ¥" + p.optDouble("price") + " · " + p.optInt("credits") + "次";
                // names and ids share an index, so the dialog position w picks the matching plan
                // key.
                ids[i] = pid;
            }
            runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("购买监考次数（选套餐后扫码支付）")
                    .setItems(names, (d, w) -> buy(ids[w], names[w])).setNegativeButton("取消", null).show());
        }).start();
    }

    /**
     * Orders the plan pkgId on a background thread, then handles the payment link on the main
     * thread.
     */
    private void buy(String pkgId, String desc) {
        new Thread(() -> {
            JSONObject r = OrganizerApi.obj(OrganizerApi.buy(pkgId));
            JSONObject d = r.optJSONObject("data");
            // A missing data object or a missing code_url both leave url empty.
            String url = d == null ? "" : d.optString("code_url", "");
            String msg = r.optInt("code") == 0 ? "下单成功，请扫码支付" : r.optString("message", "下单失败");
            runOnUiThread(() -> {
                // Without a payment link, only the message is shown, whatever the code was, and
                // the balance is not reloaded.
                if (url.isEmpty()) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); return; }
                // The payment link is URL-encoded into the query of a public QR-image service, and
                // that image is opened in an external viewer for the user to scan.
                String qr = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=" + android.net.Uri.encode(url);
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(qr)));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // Reloaded as soon as the viewer opens, so the count shown may not yet include
                // this purchase.
                loadBalance();
            });
        }).start();
    }

    // ===== 列表项 =====
    private void addHeader(String t) {
        // Appends a bold section title to the shared list.
        TextView h = new TextView(this); h.setText(t); h.setTextSize(15); h.setTextColor(Color.parseColor("#1D2129"));
        h.setTypeface(null, android.graphics.Typeface.BOLD); h.setPadding(8, 16, 8, 8); list.addView(h);
    }

    /**
     * Appends a white, margined row to the shared list; the text may contain line breaks, as the
     * exam entries do.
     */
    private void addLine(String t) {
        TextView l = new TextView(this); l.setText(t); l.setTextSize(13); l.setTextColor(Color.parseColor("#4E5969"));
        l.setBackgroundColor(Color.WHITE); l.setPadding(24, 20, 24, 20);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(8, 6, 8, 6);
        l.setLayoutParams(p); list.addView(l);
    }
}
