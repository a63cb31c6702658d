/*
 * Runs a pre-exam face check and returns RESULT_OK_FACE (9002) to the caller when it passes. The
 * capture button stays disabled until the consent box is ticked, and the front camera starts only
 * once camera permission is held. A capture is saved to a cache file and read into bytes on a
 * worker thread. ensureConsentThenPrecheck then posts consent, uploads the photo and reads the
 * verdict. Every failure path goes through resetCapture, which re-arms the button. The capturing
 * flag keeps a second capture from starting while one is in flight.
 */
package com.belvelin.app.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 考试前人脸核验页 — CameraX 拍照 → 调 /face/precheck
 *
 * Intent extras:
 *   exam_id: int (可选，用于标题提示)
 * 返回码: RESULT_OK_FACE = 9002 (人脸核验通过)
 */
public class FaceCheckActivity extends AppCompatActivity {

    public static final int RESULT_OK_FACE = 9002;
    public static final String EXTRA_EXAM_ID = "exam_id";

    private PreviewView previewView;
    private TextView tvStatus, tvTitle;
    private CheckBox cbConsent;
    private Button btnCapture, btnCancel;
    private ImageCapture imageCapture;
    private ExecutorService captureExecutor = Executors.newSingleThreadExecutor();
    private boolean capturing = false;
    /**
     * Stays 0 without the extra, and then the title is left as the layout's default text.
     */
    private int examId = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_face_check);
        previewView = findViewById(R.id.facePreview);
        tvStatus    = findViewById(R.id.faceStatus);
        tvTitle     = findViewById(R.id.faceTitle);
        cbConsent   = findViewById(R.id.faceConsent);
        btnCapture  = findViewById(R.id.faceCaptureBtn);
        btnCancel   = findViewById(R.id.faceCancelBtn);
        examId      = getIntent().getIntExtra(EXTRA_EXAM_ID, 0);
        if (examId > 0) tvTitle.setText("考前人脸核验 · 考试#" + examId);
        btnCapture.setEnabled(false);
        // The button follows the checkbox, so unticking consent disables capture again.
        cbConsent.setOnCheckedChangeListener((b, checked) -> btnCapture.setEnabled(checked));
        btnCapture.setOnClickListener(v -> doCapture());
        btnCancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        ensureCamera();
    }

    /**
     * Request code 200 must match the check in onRequestPermissionsResult, which starts the camera
     * once the user grants access. If access is denied, imageCapture stays null and capture
     * requests are ignored.
     */
    private void ensureCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.CAMERA}, 200);
            return;
        }
        startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future =
            ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding to this activity's lifecycle happens
        // on the UI thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build();
                CameraSelector sel = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
                // Unbinding first lets a repeated call, such as after a permission grant, rebind
                // without use cases piling up.
                provider.unbindAll();
                provider.bindToLifecycle(this, sel, preview, imageCapture);
            } catch (Exception e) {
                runOnUiThread(() -> tvStatus.setText("摄像头初始化失败："+e.getMessage()));
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void doCapture() {
        // Ignores taps while a capture is in progress or before the camera has bound imageCapture.
        if (capturing || imageCapture == null) return;
        capturing = true;
        btnCapture.setEnabled(false);
        tvStatus.setText("正在核验…");

        // A timestamped name in the cache dir keeps each attempt in its own file. It is deleted in
        // the finally block once read, including when reading fails.
        File photoFile = new File(getCacheDir(), "face_" + System.currentTimeMillis() + ".jpg");
        ImageCapture.OutputFileOptions opt = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        imageCapture.takePicture(opt, ContextCompat.getMainExecutor(this),
            new ImageCapture.OnImageSavedCallback() {
                @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults r) {
                    // The save callback arrives on the main executor, so the file read and both
                    // network calls are moved onto a new thread.
                    new Thread(() -> {
                        try {
                            byte[] data = ExamApi.readFile(photoFile.getAbsolutePath());
                            ensureConsentThenPrecheck(data);
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                tvStatus.setText("读取照片失败："+e.getMessage());
                                resetCapture();
                            });
                        } finally { photoFile.delete(); }
                    }).start();
                }
                @Override public void onError(@NonNull ImageCaptureException e) {
                    runOnUiThread(() -> {
                        tvStatus.setText("拍摄失败："+e.getMessage());
                        resetCapture();
                    });
                }
            }
        );
    }

    /**
     * Runs on a worker thread and calls the two endpoints in order, so precheck is never sent
     * unless consent was recorded with code 0. Each failure branch shows a message, resets the
     * capture state and returns.
     */
    private void ensureConsentThenPrecheck(byte[] data) {
        // 先记录授权
        try {
            String cr = ExamApi.post("/api/v1/mj/face/consent", new JSONObject().put("consented", true).toString());
            JSONObject crj = new JSONObject(cr);
            if (crj.optInt("code") != 0) {
                runOnUiThread(() -> {
                    tvStatus.setText("授权失败："+crj.optString("message"));
                    resetCapture();
                });
                return;
            }
        } catch (Exception e) {
            runOnUiThread(() -> {
                tvStatus.setText("授权请求异常："+e.getMessage());
                resetCapture();
            });
            return;
        }
        // 再调 precheck
        try {
            // The photo bytes are sent as a multipart capture to the precheck endpoint, together
            // with the three fixed string arguments.
            String resp = ExamApi.uploadCapture("/api/v1/mj/face/precheck",
                "0", "face", "", data);
            JSONObject j = new JSONObject(resp);
            if (j.optInt("code") != 0) {
                String msg = j.optString("message", "核验失败");
                runOnUiThread(() -> {
                    tvStatus.setText("核验未通过："+msg);
                    resetCapture();
                });
                return;
            }
            JSONObject d = j.getJSONObject("data");
            // Passes if the server reports either a new enrollment or a match against the stored
            // face. Missing fields count as false, so a data object with neither key fails.
            boolean ok = d.optBoolean("enrolled", false) || d.optBoolean("match", false);
            runOnUiThread(() -> {
                if (ok) {
                    tvStatus.setText(d.optString("message", "核验通过"));
                    Toast.makeText(this, "人脸核验通过", Toast.LENGTH_SHORT).show();
                    // Waits 600 ms so the success message and toast are seen before the activity
                    // finishes with code 9002.
                    new Handler().postDelayed(() -> {
                        setResult(RESULT_OK_FACE);
                        finish();
                    }, 600);
                } else {
                    tvStatus.setText("人脸与基准不符，请确认是否为本人后重试");
                    resetCapture();
                }
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                tvStatus.setText("核验请求异常："+e.getMessage());
                resetCapture();
            });
        }
    }

    private void resetCapture() {
        // Cleared on the caller's thread while the button update is posted. The button comes back
        // enabled only if consent is still ticked.
        capturing = false;
        runOnUiThread(() -> btnCapture.setEnabled(cbConsent.isChecked()));
    }

    @Override public void onRequestPermissionsResult(int req, @NonNull String[] p,
                                                     @NonNull int[] r) {
        super.onRequestPermissionsResult(req, p, r);
        // Only the camera request started in ensureCamera is handled; a denial leaves the preview
        // empty with no message.
        if (req == 200 && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        captureExecutor.shutdown();
    }
}
