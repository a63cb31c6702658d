/*
 * Builds a detail page entirely in code from four intent extras (kind, title, desc, price). It
 * lays out a header with a back arrow, an icon chosen by kind, the title, a price line, the
 * description, a fixed notice and a button that opens LoginActivity with the title. Every view is
 * created once in onCreate and placed in a ScrollView that becomes the content view.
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

/**
 * Holds no fields: all page state comes from the launching intent and is read once in onCreate.
 */
public class DetailActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        BelvelinApp.trace(this, "DetailActivity.onCreate");
        // Runs before any view is built, in the same order as the other screens' onCreate.
        BelvelinApp.showCrashIfAny(this);

        // A missing extra reads as null. Title and desc get fallback text below, while a null kind
        // falls through to the default icon.
        String kind = getIntent().getStringExtra("kind");
        String title = getIntent().getStringExtra("title");
        String desc = getIntent().getStringExtra("desc");
        // A missing price defaults to 0, which the price line shows as free. Negative values are
        // also shown as free, because only price > 0 takes the paid branch.
        double price = getIntent().getDoubleExtra("price", 0);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F2F3F5"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The column fills the width and grows with its content inside the scroll view.
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Header
        LinearLayout hd = new LinearLayout(this);
        hd.setOrientation(LinearLayout.HORIZONTAL);
        hd.setBackgroundColor(Color.parseColor("#0052D9"));
        hd.setPadding(20, 28, 20, 16);
        hd.setGravity(Gravity.CENTER_VERTICAL);
        TextView bk = new TextView(this); bk.setText("‹"); bk.setTextColor(0xFFFFFFFF); bk.setTextSize(22);
        bk.setOnClickListener(v -> finish());
        TextView ht = new TextView(this); ht.setText("详情"); ht.setTextColor(0xFFFFFFFF); ht.setTextSize(17);
        // Width 0 with weight 1 gives the title all the space left after the back arrow.
        ht.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        hd.addView(bk); hd.addView(ht); root.addView(hd);

        // Icon
        TextView icon = new TextView(this);
        // Calling equals on the literal keeps a null kind from throwing. Any kind other than the
        // two matched strings gets the last glyph.
        icon.setText("明镜".equals(kind) ? "📋" : "course".equals(kind) ? "📘" : "📝");
        icon.setTextSize(56); icon.setTextColor(0xFFFFFFFF); icon.setGravity(Gravity.CENTER);
        icon.setBackgroundColor(Color.parseColor("#0052D9")); icon.setPadding(20,60,20,60);
        root.addView(icon);

        // Content
        LinearLayout ct = new LinearLayout(this);
        ct.setOrientation(LinearLayout.VERTICAL); ct.setPadding(32, 28, 32, 40);
        ct.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView tt = new TextView(this); tt.setText(title != null ? title : "");
        tt.setTextSize(20); tt.setTextColor(Color.parseColor("#1D2129")); tt.setTypeface(null, android.graphics.Typeface.BOLD);
        ct.addView(tt);

        TextView pr = new TextView(this);
        // The double is concatenated as is, so 9.9 shows as ¥9.9 and 10 shows as ¥10.0.
        pr.setText(price > 0 ? "¥" + price + "（申请购买后参加）" : "免费（仍需登录申请）");
        pr.setTextSize(18); pr.setTextColor(Color.parseColor("#E9761F")); pr.setPadding(0,12,0,12);
        ct.addView(pr);

        TextView dc = new TextView(this);
        dc.setText(desc != null ? desc : "暂无介绍");
        dc.setTextSize(13); dc.setTextColor(Color.parseColor("#5B6472")); dc.setPadding(0,10,0,20);
        ct.addView(dc);

        TextView acc = new TextView(this);
        acc.setText("公开课程/考试 = 主考方上架的商品，均需注册登录才能申请购买。浏览免费，购买需登录。");
        acc.setTextSize(12); acc.setTextColor(Color.parseColor("#92400E"));
        acc.setBackgroundColor(Color.parseColor("#FFF7E6")); acc.setPadding(24,20,24,20);
        ct.addView(acc);

        // CTA
        TextView cta = new TextView(this); cta.setText("登录并申请购买 →"); cta.setTextColor(0xFFFFFFFF);
        cta.setTextSize(15); cta.setGravity(Gravity.CENTER);
        cta.setBackgroundColor(Color.parseColor("#0052D9")); cta.setPadding(20,30,20,30);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        clp.setMargins(0, 28, 0, 16); cta.setLayoutParams(clp);
        // The lambda captures title as read in onCreate, so a null title is passed on as a null
        // extra. from_detail marks for LoginActivity that the user came from this page.
        cta.setOnClickListener(v -> {
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("from_detail", true);
            i.putExtra("target_title", title);
            startActivity(i);
        });
        ct.addView(cta);

        root.addView(ct);
        // A ScrollView takes only one direct child, so every view goes through root.
        sv.addView(root);
        setContentView(sv);
    }
}
