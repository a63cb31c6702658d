/*
 * Turns the phone into a side camera for an exam: the user binds it to an exam by scanning a QR
 * code or typing the exam ID and pairing code, then toggles monitoring. Binding posts both values
 * to the backend, and on success it enables the Ready button and opens the back camera. While the
 * shared running flag is true, two self-rescheduling main-thread runnables run: one sends a
 * heartbeat every 10 seconds, the other captures a JPEG and uploads it. Network calls run on fresh
 * threads, and results reach the status text through runOnUiThread.
 */
package com.belvelin.app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 副机位监考 —— 把一台 Android 手机当副机位。
 *
 * 扫码/输入 exam_id + token 绑定后，定时画面帧经后端 /api/v1/mj/upload-capture
 * 上传；定时心跳报『在线』。
 */
public class SideCamActivity extends AppCompatActivity {

    private EditText etExam, etToken;
    private Button btnScan, btnBind, btnReady;
    private TextView tvStatus, tvBack;
    private PreviewView previewView;

    /**
     * examId and token are shared by binding, heartbeats and uploads; parseQr or doBind sets them,
     * and doBind re-reads both from the text fields, so the fields decide what is bound.
     */
    private int examId = 0;
    private String token = "";

    /**
     * Both runnables check this flag first, so a tick that was already queued when stopCapture ran
     * just returns without rescheduling.
     */
    private boolean running = false;
    private final Handler handler = new Handler();
    private ExecutorService captureExecutor = Executors.newSingleThreadExecutor();
    private ImageCapture imageCapture;

    /**
     * Sets the gap between captures: with 30, captureRunnable reposts itself after 30 * 1000L =
     * 30000 ms.
     */
    private int intervalSec = 30;

    /**
     * Runs on the main thread but posts from a new thread, because network calls must stay off the
     * UI thread; it reschedules every 10 s whatever the post returns, and failures are swallowed,
     * so missed heartbeats are silent.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            new Thread(() -> {
                try {
                    ExamApi.post("/api/v1/mj/side-cam/heartbeat",
                            new JSONObject().put("exam_id", examId).put("token", token).toString());
                } catch (Exception ignored) {}
            }).start();
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * takeAndUpload only starts an asynchronous capture, so the next tick is scheduled at once and
     * does not wait for the previous upload to finish.
     */
    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            takeAndUpload();
            handler.postDelayed(this, intervalSec * 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_side_cam);

        etExam = findViewById(R.id.sideExamId);
        etToken = findViewById(R.id.sideToken);
        btnScan = findViewById(R.id.sideScan);
        btnBind = findViewById(R.id.sideBind);
        btnReady = findViewById(R.id.sideReady);
        tvStatus = findViewById(R.id.sideStatus);
        tvBack = findViewById(R.id.sideBack);
        previewView = findViewById(R.id.sidePreview);

        // 若通过 Intent 携带 qr 进入，自动解析
        String embedded = getIntent().getStringExtra("qr");
        // Only text with the exact sidecam scheme prefix is parsed; any other extra is ignored,
        // and the fields stay empty.
        if (embedded != null && embedded.startsWith("belvelin://sidecam?")) {
            parseQr(embedded);
        }

        tvBack.setOnClickListener(v -> finish());
        btnScan.setOnClickListener(v -> new IntentIntegrator(this)
                .setPrompt("扫描操作机上的副机位二维码").initiateScan());
        btnBind.setOnClickListener(v -> doBind());
        // One button toggles monitoring on and off; doBind enables it only after the backend
        // accepts the binding.
        btnReady.setOnClickListener(v -> {
            if (!running) startCapture();
            else stopCapture();
        });
    }

    /**
     * Reads the exam_id and token query parameters, e.g. "...?exam_id=12&token=ab" gives examId 12
     * and token "ab". A missing or non-numeric exam_id makes parseInt throw before anything is
     * assigned, so the fields keep their old values.
     */
    private void parseQr(String qr) {
        try {
            Uri u = Uri.parse(qr);
            examId = Integer.parseInt(u.getQueryParameter("exam_id"));
            token = u.getQueryParameter("token");
            etExam.setText(String.valueOf(examId));
            etToken.setText(token);
        } catch (Exception ignored) {}
    }

    /**
     * An empty or non-numeric exam ID makes parseInt throw and shows the first toast; a blank
     * token shows the second. Only when both checks pass is the bind request sent from a worker
     * thread.
     */
    private void doBind() {
        try {
            examId = Integer.parseInt(etExam.getText().toString().trim());
            token = etToken.getText().toString().trim();
        } catch (Exception e) {
            Toast.makeText(this, "请填写考试ID和配对码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (token.isEmpty()) {
            Toast.makeText(this, "请填写配对码", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                String resp = ExamApi.post("/api/v1/mj/side-cam/bind",
                        new JSONObject().put("exam_id", examId).put("token", token).toString());
                // A response that is not JSON throws here and lands in the catch, which shows the
                // error text instead of a result.
                JSONObject j = new JSONObject(resp);
                runOnUiThread(() -> {
                    if (j.optInt("code") == 0) {
                        tvStatus.setText("✅ 已绑定，请摆好副机位后点「就位」");
                        btnReady.setEnabled(true);
                        ensureCamera();
                    } else {
                        tvStatus.setText("绑定失败：" + j.optString("message"));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> tvStatus.setText("绑定出错：" + e.getMessage()));
            }
        }).start();
    }

    /**
     * Request code 200 is matched in onRequestPermissionsResult; if the user denies permission,
     * the camera never starts, imageCapture stays null, and every capture tick returns early.
     */
    private void ensureCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding to this activity's lifecycle happens
        // on the UI thread. unbindAll clears earlier use cases, so binding again does not stack a
        // second preview or capture.
        providerFuture.addListener(() -> {
            try {
                ProcessCameraProvider provider = providerFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                CameraSelector selector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                provider.unbindAll();
                provider.bindToLifecycle(this, selector, preview, imageCapture);
            } catch (Exception e) {
                runOnUiThread(() -> tvStatus.setText("摄像头初始化失败：" + e.getMessage()));
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void startCapture() {
        running = true;
        btnReady.setText("停止监考");
        tvStatus.setText("🔴 副机位监考中…");
        // The first capture comes after 1.5 s, so feedback is quick; the first heartbeat waits the
        // full 10 s period.
        handler.postDelayed(heartbeatRunnable, 10000);
        handler.postDelayed(captureRunnable, 1500);
    }

    /**
     * removeCallbacks drops queued ticks, and clearing running covers a tick already dispatched; a
     * capture or upload already in flight still completes and updates the status.
     */
    private void stopCapture() {
        running = false;
        handler.removeCallbacks(captureRunnable);
        handler.removeCallbacks(heartbeatRunnable);
        btnReady.setText("就位（开始监考）");
        tvStatus.setText("已停止");
    }

    /**
     * Each frame goes to a cache file named by the current millisecond. The save callback runs on
     * the main executor, so reading and uploading move to a new thread, and the finally block
     * deletes the file whether the upload succeeded or failed.
     */
    private void takeAndUpload() {
        if (imageCapture == null) return;
        File out = new File(getCacheDir(), "side_" + System.currentTimeMillis() + ".jpg");
        ImageCapture.OutputFileOptions opts = new ImageCapture.OutputFileOptions.Builder(out).build();
        imageCapture.takePicture(opts, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults r) {
                        new Thread(() -> {
                            try {
                                byte[] data = ExamApi.readFile(out.getAbsolutePath());
                                String resp = ExamApi.uploadCapture(
                                        "/api/v1/mj/upload-capture",
                                        String.valueOf(examId), "side", token, data);
                                // A reply with code 0 shows the local time of upload, e.g.
                                // "14:05:09"; any other reply is shown raw.
                                String status = new JSONObject(resp).optInt("code") == 0
                                        ? "🟢 已上传帧 " +
                                                new SimpleDateFormat("HH:mm:ss", Locale.CHINA)
                                                        .format(new Date())
                                        : "⚠️ 上传返回：" + resp;
                                runOnUiThread(() -> tvStatus.setText(status));
                            } catch (Exception e) {
                                runOnUiThread(() -> tvStatus.setText("上传失败：" + e.getMessage()));
                            } finally {
                                out.delete();
                            }
                        }).start();
                    }
                    @Override public void onError(@NonNull ImageCaptureException e) {
                        runOnUiThread(() -> tvStatus.setText("截帧失败：" + e.getMessage()));
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    /**
     * A cancelled scan gives null contents and is ignored. A sidecam URI fills both fields, while
     * any other scanned text is treated as the pairing code alone, so the exam ID must still be
     * typed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            String c = result.getContents();
            if (c.startsWith("belvelin://sidecam?")) {
                parseQr(c);
            } else {
                etToken.setText(c); // 扫到纯码也当作配对码
            }
        }
    }

    /**
     * Stopping capture here removes pending heartbeat and capture posts, so the handler stops
     * firing once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCapture();
        captureExecutor.shutdown();
    }
}
