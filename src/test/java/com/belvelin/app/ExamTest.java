package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvelin.app.data.ExamApi;
import com.belvelin.app.ui.ExamActivity;
import com.belvelin.app.ui.ExamCodeActivity;
import com.belvelin.app.ui.ExamDetailActivity;
import com.belvelin.app.ui.FaceCheckActivity;
import com.belvelin.app.ui.LoginActivity;
import com.belvelin.app.ui.MainActivity;
import com.belvelin.app.ui.ResultActivity;
import com.belvelin.app.ui.SideCamActivity;
import com.belvelin.stubs.BackendStandIn;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 13: exam detail and side-camera pairing, entry by code, face check, the exam, the result. */
public class ExamTest extends AppFlow {
    static Intent resultOf(ExamActivity exam) {
        tap(exam, R.id.submitBtn);
        await("submit", exam::isFinishing);
        return next(exam, ResultActivity.class);
    }

    @Test public void dualCameraExamStartsOnlyOnceTheScannedSideCameraIsOnline() throws Exception {
        ExamDetailActivity detail = detail(signIn(), 1);
        await("side panel", () -> detail.findViewById(R.id.sidePanel).isShown());
        assertEquals("🛡️ 人脸验证 · 切屏检测 · 防粘贴 · 双机位监考", text(detail, R.id.detailProctor));
        assertEquals("通过线：70%", text(detail, R.id.detailPassRate));
        tap(detail, R.id.startExamBtn);
        assertEquals("双机位考试请先连接副机位", ShadowToast.getTextOfLatestToast());

        String qr = pairingQr(detail);
        assertTrue(qr, qr.matches("belvelin://sidecam\\?exam_id=2&token=[2-9A-Z]{8}"));
        awaitText(detail, R.id.sideStatus, "等待副机绑定…");

        SideCamActivity side = start(SideCamActivity.class);
        tap(side, R.id.sideScan);
        ShadowActivity.IntentForResult scan = shadowOf(side).getNextStartedActivityForResult();
        shadowOf(side).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        assertEquals("2", text(side, R.id.sideExamId));
        assertEquals(qr.substring(qr.length() - 8), text(side, R.id.sideToken));
        tap(side, R.id.sideBind);
        awaitText(side, R.id.sideStatus, "✅ 已绑定");

        awaitText(detail, R.id.sideStatus, "✅ 副机位已连接");
        assertFalse(detail.findViewById(R.id.sideQr).isShown());
        tap(detail, R.id.startExamBtn);
        Intent exam = next(detail, ExamActivity.class);
        assertEquals(2, exam.getIntExtra("exam_id", 0));
        assertEquals("双机位结业考试", exam.getStringExtra("exam_title"));
    }

    @Test public void aClosedDetailPageStopsPollingTheSideCamera() throws Exception {
        MainActivity main = signIn();
        tapExam(main, 1);
        ActivityController<ExamDetailActivity> page = Robolectric.buildActivity(ExamDetailActivity.class, next(main, ExamDetailActivity.class)).setup();
        ExamDetailActivity detail = page.get();
        pairingQr(detail);
        BackendStandIn.hold(true);   // the status poll is still on its way when the page closes
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            page.pause().stop().destroy();
        } finally {
            BackendStandIn.hold(false);
        }
        awaitText(detail, R.id.sideStatus, "等待副机绑定…");
        ((TextView) detail.findViewById(R.id.sideStatus)).setText("");
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50); }
        assertEquals("", text(detail, R.id.sideStatus));
    }

    @Test public void singleCameraExamStartsFromItsDetailAtOnce() {
        ExamDetailActivity detail = detail(signIn(), 0);
        awaitText(detail, R.id.detailDuration, "时长：30 分钟");
        assertFalse(detail.findViewById(R.id.sidePanel).isShown());
        tap(detail, R.id.startExamBtn);
        next(detail, ExamActivity.class);
    }

    @Test public void examCodeQueryShowsTheChecklistAndStartsASession() {
        MainActivity main = signIn();
        tap(main, R.id.menu_exam_code);
        ExamCodeActivity ec = follow(main, ExamCodeActivity.class);
        type(ec, R.id.codeInput, "k7m3q9");
        assertEquals("K7M3Q9", text(ec, R.id.codeInput));
        tap(ec, R.id.btnQuery);
        await("exam info", () -> ec.findViewById(R.id.infoPanel).isShown());
        assertEquals("《安全生产知识测验》", text(ec, R.id.examTitle));
        assertTrue(text(ec, R.id.examMeta).contains("时长 30 分钟 · 及格线 60 分"));
        ViewGroup checks = ec.findViewById(R.id.checkList);
        assertEquals(4, checks.getChildCount());
        assertTrue(find(checks, "● 人脸核验（必检）") != null && find(checks, "○ 副机位连接（可选）") != null);
        tap(ec, R.id.btnStart);
        await("start", ec::isFinishing);
        Intent exam = next(ec, ExamActivity.class);
        assertEquals(1, exam.getIntExtra("exam_id", 0));
        assertEquals(30, exam.getIntExtra("exam_duration", 0));
        assertEquals(16, exam.getStringExtra("session_id").length());
    }

    @Test public void examCodeRefusesBadCodesUnpaidExamsAndSignedOutUsers() {
        ExamCodeActivity ec = start(ExamCodeActivity.class);
        type(ec, R.id.codeInput, "K0M3Q9");
        assertEquals("", text(ec, R.id.codeInput));
        type(ec, R.id.codeInput, "K7M3");
        tap(ec, R.id.btnQuery);
        assertEquals("请输入完整的 6 位考试号", text(ec, R.id.errText));
        type(ec, R.id.codeInput, "ZZZZZZ");
        tap(ec, R.id.btnQuery);
        awaitText(ec, R.id.errText, "考试号不存在");
        assertFalse(ec.findViewById(R.id.infoPanel).isShown());

        type(ec, R.id.codeInput, "P9R5T6");
        tap(ec, R.id.btnQuery);
        await("exam info", () -> ec.findViewById(R.id.infoPanel).isShown());
        tap(ec, R.id.btnStart);
        assertEquals("请先登录后再进入考试", ShadowToast.getTextOfLatestToast());
        next(ec, LoginActivity.class);

        signIn();
        tap(ec, R.id.btnStart);
        awaitToast("考试费 ¥99 尚未缴纳");
        assertFalse(ec.isFinishing());
    }

    @Test public void faceCheckNeedsConsentAndReturns9002() {
        ExamActivity exam = enterByCode(signIn(), "K7M3Q9");
        ShadowActivity.IntentForResult asked = shadowOf(exam).getNextStartedActivityForResult();
        FaceCheckActivity face = start(FaceCheckActivity.class, asked.intent);
        assertEquals("考前人脸核验 · 考试#1", text(face, R.id.faceTitle));
        assertFalse(face.findViewById(R.id.faceCaptureBtn).isEnabled());
        tap(face, R.id.faceConsent);
        tap(face, R.id.faceCaptureBtn);
        await("face check", face::isFinishing);
        assertEquals("已录入人脸基准", text(face, R.id.faceStatus));
        assertEquals(FaceCheckActivity.RESULT_OK_FACE, shadowOf(face).getResultCode());
        shadowOf(exam).receiveResult(asked.intent, FaceCheckActivity.RESULT_OK_FACE, null);
        awaitText(exam, R.id.questionInfo, "第 1/3 题");

        ExamActivity again = enterByCode(signIn(), "K7M3Q9");
        assertEquals(FaceCheckActivity.RESULT_OK_FACE, faceCheck(again));
    }

    @Test public void withoutAFaceCheckTheExamCloses() {
        ExamActivity exam = enterByCode(signIn(), "K7M3Q9");
        ShadowActivity.IntentForResult asked = shadowOf(exam).getNextStartedActivityForResult();
        FaceCheckActivity face = start(FaceCheckActivity.class, asked.intent);
        tap(face, R.id.faceCancelBtn);
        shadowOf(exam).receiveResult(asked.intent, shadowOf(face).getResultCode(), null);
        assertEquals("未完成人脸核验，无法进入考试", ShadowToast.getTextOfLatestToast());
        assertTrue(exam.isFinishing());
    }

    @Test public void takeAnExamAnswerNavigateAndSubmit() {
        ExamActivity exam = enterByCode(signIn(), "K7M3Q9");
        faceCheck(exam);
        awaitText(exam, R.id.questionInfo, "第 1/3 题 · 40 分");
        assertEquals("发现火情时，首先应当做什么？", text(exam, R.id.questionContent));
        assertEquals(View.INVISIBLE, exam.findViewById(R.id.prevBtn).getVisibility());
        answer(exam, 1);
        assertEquals("已答1题 · 当前第1题", text(exam, R.id.proctorStats));
        tap(exam, R.id.nextBtn);
        answer(exam, 0);
        ((ViewGroup) exam.findViewById(R.id.questionNav)).getChildAt(2).performClick();
        assertEquals("第 3/3 题 · 30 分", text(exam, R.id.questionInfo));
        assertFalse(exam.findViewById(R.id.nextBtn).isShown());
        tap(exam, R.id.prevBtn);
        assertTrue(text(exam, R.id.questionInfo).startsWith("第 2/3 题"));
        tap(exam, R.id.nextBtn);
        answer(exam, 2);
        await("timer", () -> text(exam, R.id.timer).matches("00:[0-2]\\d:\\d\\d"));
        exam.onBackPressed();
        assertEquals("考试中不可返回", ShadowToast.getTextOfLatestToast());
        assertFalse(exam.isFinishing());

        ResultActivity result = start(ResultActivity.class, resultOf(exam));
        assertEquals("100分", text(result, R.id.scoreDisplay));
        assertEquals("正确 3/3 题", text(result, R.id.scoreLabel));
        assertEquals("通过", text(result, R.id.passBadge));
        assertFalse(result.findViewById(R.id.proctorReport).isShown());
    }

    @Test public void aSubmitCutOffByTheNetworkCanBeSentAgain() {
        ExamActivity exam = enterByCode(signIn(), "K7M3Q9");
        faceCheck(exam);
        awaitText(exam, R.id.questionInfo, "第 1/3 题");
        answer(exam, 1);
        String server = ExamApi.base;
        ExamApi.base = "http://127.0.0.1:9";
        tap(exam, R.id.submitBtn);
        awaitToast("网络异常");
        assertFalse(exam.isFinishing());
        ExamApi.base = server;
        Intent result = resultOf(exam);
        assertEquals(40, result.getIntExtra("score", 0));
        assertEquals("", result.getStringExtra("message"));
    }

    @Test public void aClosedExamScreenDoesNotSubmitWhenItsTimeRunsOut() {
        ExamDetailActivity detail = detail(signIn(), 0);
        tap(detail, R.id.startExamBtn);
        ActivityController<ExamActivity> screen = Robolectric.buildActivity(ExamActivity.class, next(detail, ExamActivity.class)).setup();
        ExamActivity exam = screen.get();
        faceCheck(exam);
        await("timer", () -> text(exam, R.id.timer).startsWith("00:29"));
        screen.pause().stop().destroy();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void aPaidExamAsksForPaymentBeforeItStarts() {
        ExamDetailActivity detail = detail(signIn(), 2);
        assertEquals("¥99.0", text(detail, R.id.detailPrice));
        assertTrue(text(detail, R.id.detailQualifications).startsWith("本科及以上"));
        tap(detail, R.id.startExamBtn);
        Intent started = next(detail, ExamActivity.class);
        assertEquals(120, started.getIntExtra("exam_duration", 0));
        ExamActivity exam = start(ExamActivity.class, started);
        faceCheck(exam);
        android.app.Dialog pay = awaitDialog("需要先缴纳考试费");
        assertTrue(find(root(pay), "考试费 ¥99 尚未缴纳") != null);
        tapText(root(pay), "去官网缴费");
        assertEquals(Intent.ACTION_VIEW, shadowOf(exam).getNextStartedActivity().getAction());
        assertTrue(exam.isFinishing());
    }

    @Test public void aRefusedSubmitIsScoredLocally() throws Exception {
        ExamActivity exam = enterByCode(signIn(), "K7M3Q9");
        faceCheck(exam);
        awaitText(exam, R.id.questionInfo, "第 1/3 题");
        answer(exam, 1);
        tap(exam, R.id.nextBtn);
        answer(exam, 0);
        tap(exam, R.id.nextBtn);
        answer(exam, 0);
        BackendStandIn.start();   // the server restarts and forgets the session; the user signs in again
        signIn();
        Intent result = resultOf(exam);
        assertEquals("提交失败：考试会话无效，请重新进入考试", ShadowToast.getTextOfLatestToast());
        assertEquals(66, result.getIntExtra("score", 0));
        assertEquals(2, result.getIntExtra("correct", 0));
        assertTrue(result.getBooleanExtra("passed", false));
        assertEquals("本地评分（参考）", result.getStringExtra("message"));
    }

    @Test public void aResultUnderReviewHidesTheScore() {
        ExamActivity exam = enterByCode(signIn(), "D2X8P4");
        faceCheck(exam);
        awaitText(exam, R.id.questionInfo, "第 1/2 题");
        answer(exam, 0);
        tap(exam, R.id.nextBtn);
        answer(exam, 1);
        ResultActivity result = start(ResultActivity.class, resultOf(exam));
        assertEquals("--", text(result, R.id.scoreDisplay));
        assertEquals("审核中", text(result, R.id.passBadge));
        assertEquals("答卷已提交，成绩待主考方审核后发布", text(result, R.id.proctorReport));
        tap(result, R.id.backBtn);
        next(result, MainActivity.class);
        assertTrue(result.isFinishing());
    }

    @Test public void aReleasedFailShowsTheScoreAndTheFailBadge() {
        ResultActivity result = start(ResultActivity.class, new Intent().putExtra("score", 40)
                .putExtra("correct", 1).putExtra("total", 3).putExtra("passed", false).putExtra("result_released", true));
        assertEquals("40分", text(result, R.id.scoreDisplay));
        assertEquals("未通过", text(result, R.id.passBadge));
        assertFalse(result.findViewById(R.id.proctorReport).isShown());
    }
}
