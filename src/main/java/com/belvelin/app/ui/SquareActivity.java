/*
 * The launcher: the public square where anyone browses before signing in. Built in code like
 * DetailActivity: a header, entries to the device check, sign-in and the organizer side, then the
 * exams that organizers promote, loaded from the backend on a new thread. A tap on an exam opens
 * DetailActivity with the extras it reads (kind, title, desc, price).
 */
package com.belvelin.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvelin.app.BelvelinApp;
import com.belvelin.app.data.ExamApi;

import org.json.JSONArray;
import org.json.JSONObject;

/** 明镜广场：公开推广的考试 + 设备检测 / 登录 / 主考方入口。 */
public class SquareActivity extends Activity {
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        BelvelinApp.trace(this, "SquareActivity.onCreate");
        BelvelinApp.showCrashIfAny(this);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F2F3F5"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Header
        TextView hd = new TextView(this); hd.setText("明镜广场"); hd.setTextColor(0xFFFFFFFF); hd.setTextSize(17);
        hd.setTypeface(null, android.graphics.Typeface.BOLD);
        hd.setBackgroundColor(Color.parseColor("#0052D9")); hd.setPadding(32, 28, 20, 16);
        root.addView(hd);

        // Entries
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setWeightSum(3); row.setPadding(16, 16, 16, 8);
        row.addView(entry("🔧 设备检测", DeviceCheckActivity.class));
        row.addView(entry("登录", LoginActivity.class));
        row.addView(entry("主考方 ›", OrganizerActivity.class));
        root.addView(row);

        TextView lt = new TextView(this); lt.setText("公开考试"); lt.setTextSize(15);
        lt.setTextColor(Color.parseColor("#1D2129")); lt.setTypeface(null, android.graphics.Typeface.BOLD);
        lt.setPadding(32, 16, 32, 8);
        root.addView(lt);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL); list.setPadding(16, 0, 16, 30);
        root.addView(list);

        sv.addView(root);
        setContentView(sv);
        loadSquare();
    }

    /** A text button taking a third of the row that opens the given screen. */
    private TextView entry(String text, Class<?> target) {
        TextView e = new TextView(this); e.setText(text); e.setTextSize(14); e.setGravity(Gravity.CENTER);
        e.setTextColor(Color.parseColor("#0052D9")); e.setBackgroundColor(Color.parseColor("#EEF4FF"));
        e.setPadding(8, 30, 8, 30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.setMargins(6, 0, 6, 0);
        e.setLayoutParams(lp);
        e.setOnClickListener(v -> startActivity(new Intent(this, target)));
        return e;
    }

    private void loadSquare() {
        new Thread(() -> {
            JSONArray arr;
            try {
                arr = new JSONObject(ExamApi.get("/api/v1/mj/square/list")).getJSONArray("data");
            } catch (Exception e) {
                BelvelinApp.trace(this, "loadSquare ERROR: " + e.getMessage());
                arr = null;
            }
            JSONArray items = arr;
            runOnUiThread(() -> {
                list.removeAllViews();
                if (items == null || items.length() == 0) { addRow(items == null ? "加载失败，请检查网络" : "暂无推广内容", null); return; }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i); if (o == null) continue;
                    double price = o.optDouble("price", 0);
                    addRow(o.optString("title") + "\n" + (price > 0 ? "¥" + price : "免费") + " · " + o.optInt("duration_minutes", 60) + " 分钟", v -> {
                        Intent it = new Intent(this, DetailActivity.class);
                        it.putExtra("kind", "明镜");
                        it.putExtra("title", o.optString("title"));
                        it.putExtra("desc", o.optString("description"));
                        it.putExtra("price", price);
                        startActivity(it);
                    });
                }
            });
        }).start();
    }

    private void addRow(String text, android.view.View.OnClickListener l) {
        TextView r = new TextView(this); r.setText(text); r.setTextSize(14); r.setTextColor(Color.parseColor("#1D2129"));
        r.setBackgroundColor(0xFFFFFFFF); r.setPadding(24, 20, 24, 20);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(8, 6, 8, 6);
        r.setLayoutParams(p);
        if (l != null) r.setOnClickListener(l);
        list.addView(r);
    }
}
