/*
 * Shows a static device-check page built in code: a header, an intro note, four numbered check
 * rows from a fixed table and two action buttons. The rows have no click handlers. Only the
 * buttons act: the first hands off to any app that answers the image-capture intent, and the
 * second opens SideCamActivity. Nothing is measured or stored here, and the page keeps no state
 * beyond its views.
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
import android.widget.Toast;

import com.belvelin.app.BelvelinApp;

/**
 * DeviceCheckActivity — 设备检测模块
 * 列出检测项，并提供相机预览与双机位演练入口。
 */
public class DeviceCheckActivity extends Activity {
    /**
     * Crash display runs before the views are built, matching the order used in DetailActivity.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        BelvelinApp.trace(this, "DeviceCheckActivity.onCreate");
        BelvelinApp.showCrashIfAny(this);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F2F3F5"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Header
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL);
        h.setBackgroundColor(Color.parseColor("#0052D9")); h.setPadding(20,28,20,16);
        TextView bk=new TextView(this); bk.setText("‹"); bk.setTextColor(0xFFFFFFFF); bk.setTextSize(22);
        bk.setOnClickListener(v->finish());
        TextView t=new TextView(this); t.setText("🔧 设备检测"); t.setTextColor(0xFFFFFFFF); t.setTextSize(17);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        // Width 0 with weight 1 lets the title fill the row after the back arrow.
        t.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        h.addView(bk); h.addView(t); root.addView(h);

        // Intro
        TextView intro = new TextView(this);
        intro.setText("这是工具，不是考试。提前确认摄像头、双机位、网络没问题，避免正式考试出故障。不计分、不发证、不写学时、不扣费。");
        intro.setTextSize(12); intro.setTextColor(Color.parseColor("#33507E"));
        intro.setBackgroundColor(Color.parseColor("#EEF4FF")); intro.setPadding(24,20,24,20);
        // Setting the side margins on the layout params keeps the tinted background inset from the
        // screen edges. Padding alone would not do that.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); ilp.setMargins(16,16,16,8);
        intro.setLayoutParams(ilp); root.addView(intro);

        // Check items
        String[][] checks = {
            {"1","前置摄像头预览","看取景是否合适（本地预览，不上传）"},
            {"2","双机位连接测试","另一台手机扫码，看副机位画面是否正常"},
            {"3","网络与切屏测试","测速 + 切屏提示演示，确认环境稳定"},
            {"4","设备状态报告","显示摄像头/网络/双机位是否就绪"}
        };
        // Each entry is {number, title, hint}. Index 0 fills the badge, and indexes 1 and 2 are
        // joined by a newline into one text view. Every entry therefore needs at least three
        // elements, or building the row throws ArrayIndexOutOfBoundsException. Adding a check only
        // takes a new entry.
        for (String[] c : checks) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundColor(0xFFFFFFFF); row.setPadding(20,18,20,18); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
            rlp.setMargins(16,6,16,6); row.setLayoutParams(rlp);
            TextView num=new TextView(this); num.setText(c[0]); num.setTextColor(0xFFFFFFFF);
            num.setBackgroundColor(Color.parseColor("#0052D9")); num.setGravity(Gravity.CENTER);
            // 56 by 56 is in raw pixels, so the badge's physical size changes with screen density.
            num.setLayoutParams(new LinearLayout.LayoutParams(56,56));
            TextView txt=new TextView(this);
            txt.setText(c[1]+"\n"+c[2]); txt.setTextSize(13); txt.setTextColor(Color.parseColor("#1D2129"));
            txt.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            row.addView(num); row.addView(txt); root.addView(row);
        }

        // Camera preview button
        TextView camBtn = new TextView(this); camBtn.setText("📷 前置摄像头预览（点击开启）");
        camBtn.setTextColor(0xFFFFFFFF); camBtn.setTextSize(14); camBtn.setGravity(Gravity.CENTER);
        // The vertical padding of 80 makes the button tall like a preview area, even though it
        // only starts another app.
        camBtn.setBackgroundColor(Color.parseColor("#1E293B")); camBtn.setPadding(20,80,20,80);
        LinearLayout.LayoutParams cblp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cblp.setMargins(16,16,16,8);
        camBtn.setLayoutParams(cblp);
        camBtn.setOnClickListener(v -> {
            // startActivity throws ActivityNotFoundException when no app handles image capture,
            // and the catch turns that into a short toast. Any captured image is never returned,
            // because startActivity is used rather than startActivityForResult.
            try { startActivity(new Intent("android.media.action.IMAGE_CAPTURE")); }
            catch (Exception e) { Toast.makeText(this, "此设备无相机应用", Toast.LENGTH_SHORT).show(); }
        });
        root.addView(camBtn);

        // DualCam button
        TextView dualBtn = new TextView(this); dualBtn.setText("📱 双机位演练（用另一台手机扫码连接）");
        dualBtn.setTextColor(Color.parseColor("#0052D9")); dualBtn.setTextSize(14); dualBtn.setGravity(Gravity.CENTER);
        dualBtn.setBackgroundColor(Color.parseColor("#EEF4FF")); dualBtn.setPadding(20,30,20,30);
        LinearLayout.LayoutParams dblp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); dblp.setMargins(16,8,16,16);
        dualBtn.setLayoutParams(dblp);
        // Opens SideCamActivity with no extras, so that screen gets nothing from this page.
        dualBtn.setOnClickListener(v -> startActivity(new Intent(this, SideCamActivity.class)));
        root.addView(dualBtn);

        // Footer
        TextView ft = new TextView(this);
        ft.setText("设备检测全程本地演示，零后端成本。正式考试仍需登录申请购买。");
        ft.setTextSize(11); ft.setTextColor(Color.parseColor("#A0A6B0"));
        ft.setGravity(Gravity.CENTER); ft.setPadding(20,10,20,40);
        root.addView(ft);

        // root is the ScrollView's only child, as the ScrollView requires.
        sv.addView(root); setContentView(sv);
    }
}
