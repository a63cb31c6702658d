/*
 * Shows an exam's details, gates the start button on a second camera when the exam needs one, and
 * opens ExamActivity. onCreate first fills the views from the list screen's intent extras, then a
 * background request replaces them with server values and sets dualCamera, which reveals the
 * side-camera panel. Pressing the connect button fetches a token, draws its QR payload with genQr
 * and then calls startPolling. Polling repeats until the server reports the side device online,
 * which sets sideConnected. Only then will the start button proceed for a dual-camera exam.
 * onDestroy clears pending polls.
 */
package com.belvelin.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import org.json.JSONObject;

/** 获取考试基础信息 + 识别双机位 + 展示二维码 + 轮询状态 */
public class ExamDetailActivity extends AppCompatActivity {

    /**
     * Defaults to 0 when the caller passes no exam_id, and every server path below is built from
     * it.
     */
    private int examId;
    private TextView name, duration, questions, passRate, proctor, price, qual;
    private Button startBtn;
    private LinearLayout sidePanel;
    private Button sideConnectBtn;
    private ImageView sideQr;
    private TextView sideStatus;
    /**
     * Written by the detail-loading thread and read by the start button; it stays false if that
     * request fails, so the exam is then treated as single-camera.
     */
    private boolean dualCamera = false;
    /**
     * Set only on the UI thread by a poll that saw online=true; once true, polling stops
     * rescheduling.
     */
    private boolean sideConnected = false;
    /**
     * Created on the main thread, so its posted runnables run on the main looper; each run starts
     * its own network thread.
     */
    private final Handler pollHandler = new Handler();
    private Runnable pollRunnable;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_exam_detail);

        examId = getIntent().getIntExtra("exam_id", 0);
        name = findViewById(R.id.detailName);
        duration = findViewById(R.id.detailDuration);
        questions = findViewById(R.id.detailQuestions);
        passRate = findViewById(R.id.detailPassRate);
        proctor = findViewById(R.id.detailProctor);
        price = findViewById(R.id.detailPrice);
        qual = findViewById(R.id.detailQualifications);
        startBtn = findViewById(R.id.startExamBtn);
        sidePanel = findViewById(R.id.sidePanel);
        sideConnectBtn = findViewById(R.id.sideConnectBtn);
        sideQr = findViewById(R.id.sideQr);
        sideStatus = findViewById(R.id.sideStatus);

        // 从列表预填（快速展示）
        name.setText(getIntent().getStringExtra("exam_title"));
        duration.setText("时长：" + getIntent().getIntExtra("exam_duration", 60) + " 分钟");
        passRate.setText("通过线：" + getIntent().getIntExtra("exam_pass", 60) + "%");
        proctor.setText("🛡️ 人脸验证 · 切屏检测 · 防粘贴");
        // A missing or zero price shows the free label, and a positive one is shown with one
        // decimal, e.g. 12.5 gives "¥12.5".
        double p = getIntent().getDoubleExtra("exam_price", 0);
        price.setText(p > 0 ? "¥" + String.format("%.1f", p) : "免费");
        String qualFlag = getIntent().getStringExtra("exam_qual");
        qual.setText("无特殊报名条件");
        // Only the exact flag "review" swaps in the longer conditions text; null or any other
        // value keeps the default.
        if ("review".equals(qualFlag)) qual.setText("本科及以上 · 3年以上工作经验 · 建筑相关专业\n需上传：学历证明、工作简历、专业证书");

        // 侧机位连接按钮
        sideConnectBtn.setOnClickListener(v -> connectSideCam());

        // 开始考试
        startBtn.setOnClickListener(v -> {
            if (dualCamera && !sideConnected) {
                Toast.makeText(this, "双机位考试请先连接副机位", Toast.LENGTH_SHORT).show();
                return;
            }
            // The title is read back from the TextView, so it is the server title if the detail
            // load finished first. The duration is still the list's extra, not the server's
            // duration_minutes.
            Intent intent = new Intent(this, ExamActivity.class);
            intent.putExtra("exam_id", examId);
            intent.putExtra("exam_title", name.getText().toString());
            intent.putExtra("exam_duration", getIntent().getIntExtra("exam_duration", 60));
            startActivity(intent);
        });

        // 加载考试详情（补充字段 + 识别双机位）
        new Thread(() -> {
            try {
                String body = ExamApi.get("/api/v1/mj/exam/" + examId);
                JSONObject resp = new JSONObject(body);
                JSONObject d = resp.getJSONObject("data");
                // Set before posting to the UI thread, so the start button can already see it
                // while the view update is queued.
                dualCamera = d.optInt("dual_camera", 0) == 1;

                runOnUiThread(() -> {
                    name.setText(d.optString("title"));
                    duration.setText("时长：" + d.optInt("duration_minutes", 60) + " 分钟");
                    passRate.setText("通过线：" + d.optInt("pass_rate", 60) + "%");

                    if (dualCamera) {
                        sidePanel.setVisibility(LinearLayout.VISIBLE);
                        proctor.setText("🛡️ 人脸验证 · 切屏检测 · 防粘贴 · 双机位监考");
                    }
                });
            } catch (Exception e) { /* 用列表数据兜底 */ }
        }).start();
    }

    /** 获取副机位token并展示二维码 */
    private void connectSideCam() {
        new Thread(() -> {
            try {
                // POST /exam/{id}/side-cam/token 获取token
                String body = ExamApi.post("/api/v1/mj/exam/" + examId + "/side-cam/token", "");
                JSONObject resp = new JSONObject(body);
                // A missing code reads as 0 through optInt, so only an explicit non-zero code is
                // treated as a failure.
                if (resp.optInt("code") != 0) {
                    runOnUiThread(() -> sideStatus.setText("获取二维码失败：" + resp.optString("message")));
                    return;
                }
                JSONObject data = resp.getJSONObject("data");
                String qr = data.optString("qr");
                // Runs QR encoding and the pixel loop on this background thread; only the finished
                // bitmap is handed to the UI.
                Bitmap bmp = genQr(qr, 400);
                runOnUiThread(() -> {
                    sideQr.setImageBitmap(bmp);
                    sideQr.setVisibility(ImageView.VISIBLE);
                    sideStatus.setText("请副机扫码绑定…");
                    // Polling starts only after the QR is visible. Each press of the connect
                    // button schedules another polling runnable.
                    startPolling();
                });
            } catch (Exception e) {
                runOnUiThread(() -> sideStatus.setText("获取二维码出错：" + e.getMessage()));
            }
        }).start();
    }

    /** 轮询副机在线状态 */
    private void startPolling() {
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // A queued run that fires after a successful poll does nothing.
                if (sideConnected) return;
                new Thread(() -> {
                    try {
                        String body = ExamApi.get("/api/v1/mj/exam/" + examId + "/side-cam/status");
                        JSONObject resp = new JSONObject(body);
                        boolean online = resp.getJSONObject("data").optBoolean("online", false);
                        runOnUiThread(() -> {
                            if (online) {
                                sideConnected = true;
                                sideStatus.setText("✅ 副机位已连接");
                                sideStatus.setTextColor(0xFF00A854);
                                sideQr.setVisibility(ImageView.GONE);
                            } else {
                                sideStatus.setText("等待副机绑定…");
                            }
                        });
                    } catch (Exception ignored) {}
                    // Reschedules itself 3 s after each request ends, whether it succeeded, failed
                    // or threw, unless the screen was destroyed meanwhile. The first check comes
                    // 1.5 s after the QR appears.
                    if (!sideConnected && !isDestroyed()) pollHandler.postDelayed(this, 3000);
                }).start();
            }
        };
        pollHandler.postDelayed(pollRunnable, 1500);
    }

    /** 生成 QR 码 Bitmap */
    private Bitmap genQr(String content, int size) throws Exception {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bm = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
        // RGB_565 uses no alpha, which is enough for the pure black and white modules written
        // below.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        // Fills one pixel per matrix cell, where set cells are black and clear cells white; size
        // 400 means 160,000 setPixel calls.
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                bmp.setPixel(x, y, bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return bmp;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops any poll still waiting on the handler so no further requests are queued for this
        // screen.
        pollHandler.removeCallbacksAndMessages(null);
    }
}
