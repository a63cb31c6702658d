/*
 * Runs one exam session: it reads the exam id, the duration in minutes and an optional session id
 * from the launching intent, then sends the user to the face check screen and continues only when
 * that screen returns the success code. A background thread then opens a server session if none
 * was passed in, starts the countdown on the UI thread, and fetches the question list on the same
 * worker thread. Questions are shown one at a time, and each option click stores a choice per
 * question id in the answers map, then redraws the question, the nav bar and the buttons.
 * Submission, by button or when the timer ends, posts the answers once and hands the score to the
 * result screen.
 */
package com.belvelin.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvelin.app.R;
import com.belvelin.app.data.ExamApi;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 考试主界面 */
public class ExamActivity extends AppCompatActivity {

    private TextView examTitle, timer, proctorStats;
    private TextView questionInfo, questionContent;
    private LinearLayout optionsContainer, questionNav;
    private Button prevBtn, nextBtn, submitBtn;

    private int examId;
    private int examDuration;
    /**
     * Filled once on the worker thread by loadQuestions; list positions are the indexes used by
     * currentQ and the nav buttons.
     */
    private ArrayList<JSONObject> questions = new ArrayList<>();
    /**
     * Keys are optInt("id") values, so a question without an id is stored under 0.
     */
    private HashMap<Integer, String> answers = new HashMap<>(); // questionId -> answer key

    private CountDownTimer countDown;
    /**
     * Set first by showQuestion, and read at click time by the prev/next listeners and by buildNav
     * to mark the current button.
     */
    private int currentQ = 0;
    /**
     * Shared guard for the submit button and timer expiry, so only the first call sends; it is
     * cleared again only when the submit request throws.
     */
    private boolean submitted = false;
    /**
     * Empty means no server session yet, in which case startSessionAndLoad asks the server to
     * start one.
     */
    private String sessionId = "";
    /**
     * Starts false on each new instance, so every instance of this screen passes through the face
     * check before loading.
     */
    private boolean faceChecked = false;
    /**
     * Request code matched in onActivityResult to recognise the face check reply.
     */
    private static final int REQ_FACE = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);

        examId = getIntent().getIntExtra("exam_id", 0);
        // The intent carries minutes (default 60), which are stored as seconds; for example, 90
        // becomes 5400.
        examDuration = getIntent().getIntExtra("exam_duration", 60) * 60;
        // The camera request uses code 100, and nothing here waits for its answer before the face
        // check starts.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 100);
        }

        // 绑定所有控件
        examTitle = findViewById(R.id.examTitle);
        timer = findViewById(R.id.timer);
        proctorStats = findViewById(R.id.proctorStats);
        questionInfo = findViewById(R.id.questionInfo);
        questionContent = findViewById(R.id.questionContent);
        optionsContainer = findViewById(R.id.optionsContainer);
        questionNav = findViewById(R.id.questionNav);
        prevBtn = findViewById(R.id.prevBtn);
        nextBtn = findViewById(R.id.nextBtn);
        submitBtn = findViewById(R.id.submitBtn);

        examTitle.setText(getIntent().getStringExtra("exam_title"));
        // A missing extra is turned into "", so the isEmpty check in startSessionAndLoad decides
        // whether a session must be created.
        sessionId = getIntent().getStringExtra("session_id") != null ? getIntent().getStringExtra("session_id") : "";
        startFaceCheck();
    }

    // 先跳转人脸核验页
    private void startFaceCheck() {
        if (faceChecked) { startSessionAndLoad(); return; }
        Intent intent = new Intent(this, FaceCheckActivity.class);
        intent.putExtra("exam_id", examId);
        startActivityForResult(intent, REQ_FACE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FACE) {
            // Any other result code, including a cancel, ends the exam screen.
            if (resultCode == FaceCheckActivity.RESULT_OK_FACE) {
                faceChecked = true;
                startSessionAndLoad();
            } else {
                // 没通过或取消，退出考试
                Toast.makeText(this, "未完成人脸核验，无法进入考试", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void startTimer() {
        // Counts down the whole duration in milliseconds, ticking once per second.
        countDown = new CountDownTimer(examDuration * 1000L, 1000) {
            @Override public void onTick(long millis) {
                long sec = millis / 1000;
                // For example, 5,400,000 ms left gives 5400 s, which is shown as 01:30:00.
                timer.setText(String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60));
            }
            @Override public void onFinish() {
                // This goes through the same submitted guard as the button, so expiry after a
                // manual submit sends nothing.
                submit(); // 时间到自动提交
            }
        }.start();
    }

    private void startSessionAndLoad() {
        new Thread(() -> {
            boolean ok = true;
            String errMsg = "";
            boolean needPay = false;
            try {
                // A session id passed in by the caller skips the start call entirely.
                if (sessionId.isEmpty()) {
                    String resp = ExamApi.post("/api/v1/mj/exam/" + examId + "/start", "");
                    JSONObject j = new JSONObject(resp);
                    // A response code of 0 means the session was created; any other code carries a
                    // message and optional data.
                    if (j.optInt("code") == 0) {
                        sessionId = j.getJSONObject("data").optString("session_id", "");
                    } else {
                        ok = false;
                        errMsg = j.optString("message", "暂不满足开考条件");
                        JSONObject data = j.optJSONObject("data");
                        // need_pay only chooses which dialog is shown; both paths close the exam.
                        needPay = data != null && data.optBoolean("need_pay", false);
                    }
                }
            } catch (Exception e) {
                // Parse errors and network errors are reported as the same network message.
                ok = false;
                errMsg = "网络异常，请检查网络后重试";
            }

            // Final copies let the UI lambda read values that the try block reassigns.
            final boolean finalOk = ok;
            final boolean finalNeedPay = needPay;
            final String finalErr = errMsg;
            runOnUiThread(() -> {
                if (!finalOk) {
                    if (countDown != null) countDown.cancel(); // 取消计时器
                    if (finalNeedPay) {
                        // Neither dialog can be cancelled, so the user must press a button, and
                        // every button calls finish().
                        new AlertDialog.Builder(this)
                            .setTitle("需要先缴纳考试费")
                            .setMessage(finalErr + "\n请在官网完成缴费后再进入考试。")
                            .setPositiveButton("去官网缴费", (d, w) -> {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://portal.example/exam/")));
                                finish();
                            })
                            .setNegativeButton("返回", (d, w) -> finish())
                            .setCancelable(false)
                            .show();
                    } else {
                        new AlertDialog.Builder(this)
                            .setTitle("暂不能开考")
                            .setMessage(finalErr)
                            .setPositiveButton("知道了", (d, w) -> finish())
                            .setCancelable(false)
                            .show();
                    }
                    // finish() 由弹窗回调触发
                } else {
                    // The timer starts as soon as the session exists, before the questions have
                    // arrived.
                    startTimer();
                }
            });
            // The worker thread uses its own copy of the outcome and loads questions without
            // waiting for the UI lambda to run.
            if (!finalOk) return;
            loadQuestions();
        }).start();
    }


    /**
     * Runs on the worker thread and expects a body of the form {"data":[...]}, appending the
     * elements in order. On an exception only a toast appears, but any elements added before the
     * failure stay in the list.
     */
    private void loadQuestions() {
        try {
            String resp = ExamApi.get("/api/v1/mj/questions/list/" + examId);
            JSONArray arr = new JSONObject(resp).getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                questions.add(arr.getJSONObject(i));
            }
            // With an empty list, showQuestion returns early, so the buttons and nav bar are never
            // built.
            runOnUiThread(() -> showQuestion(0));
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "考题加载失败", Toast.LENGTH_LONG).show());
        }
    }

    private void showQuestion(int idx) {
        // currentQ is updated before the bounds check, so an out-of-range index still moves it.
        currentQ = idx;
        // Past the end, the previous question's views are left untouched.
        if (idx >= questions.size()) return;
        try {
            JSONObject q = questions.get(idx);
            // For example, index 2 of 10 with no score field gives 第 3/10 题 · 5 分.
            questionInfo.setText("第 " + (idx + 1) + "/" + questions.size() + " 题 · " + q.optInt("score", 5) + " 分");
            questionContent.setText(q.optString("content"));

            optionsContainer.removeAllViews();
            // The options may arrive as a nested object or as a JSON string. A missing or
            // unparsable value becomes an empty object, and then no options are drawn.
            JSONObject opts = q.optJSONObject("options");
            if (opts == null) {
                String optsStr = q.optString("options", "{}");
                try { opts = new JSONObject(optsStr); } catch (Exception ignored) {}
            }
            if (opts == null) opts = new JSONObject();

            // Only these six keys are rendered, in this order; any other keys are ignored.
            String[] keys = {"A", "B", "C", "D", "E", "F"};
            int qId = q.optInt("id");
            for (String key : keys) {
                if (!opts.has(key)) continue;
                String text = opts.optString(key, "");
                View item = LayoutInflater.from(this).inflate(R.layout.item_option, optionsContainer, false);
                ((TextView) item.findViewById(R.id.optionLabel)).setText(key);
                ((TextView) item.findViewById(R.id.optionText)).setText(text);

                // 已选中的选项高亮
                if (answers.containsKey(qId) && answers.get(qId).equals(key)) {
                    item.setBackgroundColor(0xFFEEF3FF);
                    TextView label = item.findViewById(R.id.optionLabel);
                    label.setBackgroundColor(0xFF0052D9);
                    label.setTextColor(0xFFFFFFFF);
                }

                // A click replaces any earlier choice for this question id, then re-renders the
                // same question so the highlight moves.
                item.setOnClickListener(v -> {
                    answers.put(qId, key);
                    showQuestion(currentQ); // 刷新高亮
                });
                optionsContainer.addView(item);
            }

            // Counts distinct answered question ids, not positions.
            proctorStats.setText("已答" + answers.size() + "题 · 当前第" + (idx + 1) + "题");
        } catch (Exception e) {
            // 单题渲染失败不影响整体，静默跳过
        }
        // This runs even if rendering threw, so the navigation stays usable.
        updateButtonState();
        buildNav();
    }

    /**
     * The nav bar is rebuilt from scratch on every showQuestion, so its colours always reflect the
     * current answers.
     */
    private void buildNav() {
        questionNav.removeAllViews();
        for (int i = 0; i < questions.size(); i++) {
            try {
                JSONObject q = questions.get(i);
                int qId = q.optInt("id");
                TextView btn = new TextView(this);
                btn.setText(String.valueOf(i + 1));
                btn.setTextSize(11);
                btn.setGravity(android.view.Gravity.CENTER);
                // Converts 32 dp to pixels; for example, a density of 2.0 gives 64 px.
                int px = (int)(32 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
                lp.setMargins(0, 0, (int)(4 * getResources().getDisplayMetrics().density), 0);
                btn.setLayoutParams(lp);
                btn.setBackgroundResource(android.R.drawable.edit_text);
                // The current index takes precedence over the answered colour.
                if (i == currentQ) {
                    btn.setTextColor(0xFF0052D9);
                } else if (answers.containsKey(qId)) {
                    btn.setTextColor(0xFF00A854);
                } else {
                    btn.setTextColor(0xFF1D2129);
                }
                // The loop index is copied into a local so the click lambda captures a fixed
                // value.
                int idx = i;
                btn.setOnClickListener(v -> showQuestion(idx));
                questionNav.addView(btn);
            } catch (Exception e) {
                // 单个按钮失败不影响其他
            }
        }
    }

    private void updateButtonState() {
        prevBtn.setVisibility(currentQ > 0 ? View.VISIBLE : View.INVISIBLE);
        // On the last question Submit replaces Next; with 10 questions, index 9 shows Submit, and
        // a single question shows Submit at once.
        if (currentQ < questions.size() - 1) {
            nextBtn.setVisibility(View.VISIBLE); submitBtn.setVisibility(View.GONE);
        } else {
            nextBtn.setVisibility(View.GONE); submitBtn.setVisibility(View.VISIBLE);
        }
        // These listeners are re-set on each call and read currentQ when clicked, not when they
        // are set.
        prevBtn.setOnClickListener(v -> showQuestion(currentQ - 1));
        nextBtn.setOnClickListener(v -> showQuestion(currentQ + 1));
        submitBtn.setOnClickListener(v -> submit());
    }

    // 提交答案到服务端接口
    private void submit() {
        if (submitted) return;
        // The flag is set on the UI thread before the worker starts, so a second tap or the timer
        // cannot send again.
        submitted = true;
        if (countDown != null) countDown.cancel();

        showToast("正在提交答案...");

        new Thread(() -> {
            try {
                // 1. 构建答案 JSON：{question_id: "A", ...}
                JSONObject answersObj = new JSONObject();
                for (Map.Entry<Integer, String> entry : answers.entrySet()) {
                    // Keys become strings because JSON object keys are strings; for example, this
                    // yields {"12":"B"}.
                    answersObj.put(String.valueOf(entry.getKey()), entry.getValue());
                }

                // 2. 调用服务端提交接口
                String body = "answers_body=" + URLEncoder.encode(answersObj.toString(), "utf-8")
                        + "&session_id=" + URLEncoder.encode(sessionId, "utf-8")
                        + "&proctor_summary=" + URLEncoder.encode("{}", "utf-8");
                String resp = ExamApi.postForm("/api/v1/mj/exam/" + examId + "/submit", body);
                JSONObject result = new JSONObject(resp);

                if (result.optInt("code") == 0) {
                    JSONObject data = result.getJSONObject("data");
                    // The server score is rounded; for example, 87.5 becomes 88.
                    int score = (int) Math.round(data.optDouble("score", 0));
                    int correct = data.optInt("correct", 0);
                    // Falls back to the local question count when the server omits total.
                    int total = data.optInt("total", questions.size());
                    boolean passed = data.optBoolean("passed", false);
                    boolean resultReleased = data.optBoolean("result_released", true);
                    String message = data.optString("message", "");
                    runOnUiThread(() -> showResult(score, correct, total, passed, resultReleased, message));
                } else {
                    String msg = result.optString("message", "提交失败");
                    runOnUiThread(() -> {
                        showToast("提交失败：" + msg);
                        // 服务器失败时用本地评分展示结果
                        int c = 0;
                        for (JSONObject q : questions) {
                            int qId = q.optInt("id");
                            String correctAnswer = q.optString("answer", "");
                            String userAns = answers.get(qId);
                            if (userAns != null && userAns.equals(correctAnswer)) c++;
                        }
                        int tot = questions.size();
                        // Integer division: 7 correct out of 9 gives 77, and 60 or more counts as
                        // passed.
                        int scr = tot > 0 ? (c * 100 / tot) : 0;
                        showResult(scr, c, tot, scr >= 60, true, "本地评分（参考）");
                    });
                }
            } catch (Exception e) {
                // Only an exception re-allows submitting; the timer is already cancelled, so a
                // retry must be manual.
                runOnUiThread(() -> { submitted = false; showToast("网络异常：" + e.getMessage()); });
            }
        }).start();
    }

    private void showResult(int score, int correct, int total, boolean passed, boolean resultReleased, String message) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("score", score);
        intent.putExtra("correct", correct);
        intent.putExtra("total", total);
        intent.putExtra("passed", passed);
        intent.putExtra("result_released", resultReleased);
        intent.putExtra("message", message);
        // finish() after launching the result screen removes the exam from the back stack.
        startActivity(intent);
        finish();
    }

    private void showToast(String msg) {
        // Posts to the UI thread so worker threads can call it.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks and the auto-submit from firing after the screen is gone.
        if (countDown != null) countDown.cancel();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never leaves the exam.
        Toast.makeText(this, "考试中不可返回", Toast.LENGTH_SHORT).show();
    }
}
