package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.belvelin.app.data.ExamApi;
import com.belvelin.app.data.OrganizerApi;
import com.belvelin.app.ui.OrganizerActivity;
import com.belvelin.app.ui.SquareActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the organizer workbench, from the square. */
public class OrganizerTest extends AppFlow {
    static OrganizerActivity workbench() {
        SquareActivity square = start(SquareActivity.class);
        tapText(root(square), "主考方 ›");
        return follow(square, OrganizerActivity.class);
    }

    @Test public void workbenchCreatesAPromotedExamBuysCreditsAndSwitchesBack() {
        signIn();
        OrganizerActivity org = workbench();
        View root = root(org);
        await("balance", () -> find(root, "监考次数：剩余 20 / 共 50 次") != null);
        await("exams", () -> find(root, "我的考试（3）") != null);
        assertTrue(find(root, "#2 双机位结业考试\n邀请制") != null);

        tapText(root, "创建考试");
        Dialog create = awaitDialog("进明镜广场推广");
        typeHint(create, "考试名称", "消防演练考核");
        typeHint(create, "时长(分钟)", "40");
        tapText(root(create), "公开考试");
        tapText(root(create), "进明镜广场推广");
        press(create, DialogInterface.BUTTON_POSITIVE);
        awaitToast("创建成功 ID=4");
        await("new exam", () -> find(root, "#4 消防演练考核\n公开") != null);
        SquareActivity square = start(SquareActivity.class);
        await("square", () -> find(root(square), "消防演练考核\n免费 · 40 分钟") != null);

        tapText(root, "购买次数");
        AlertDialog plans = (AlertDialog) awaitDialog("体验包 · ¥99.0 · 10次");
        shadowOf(plans).clickOnItem(0);
        awaitToast("下单成功，请扫码支付");
        Intent pay = shadowOf(org).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().startsWith("https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=http%3A%2F%2F127.0.0.1%3A18080%2Fpay%2FMJ"));
        await("balance", () -> find(root, "剩余 20 / 共 50") != null);   // unpaid: credits unchanged

        tapText(root, "考生审核");
        assertTrue(find(root, "请在网页工作台审核") != null);
        tapText(root, "切考生端 ›");
        next(org, SquareActivity.class);
        assertTrue(org.isFinishing());
    }

    @Test public void aNameIsNeededAndFailuresReadAsEmpty() {
        signIn();
        OrganizerActivity org = workbench();
        tapText(root(org), "创建考试");
        press(awaitDialog("进明镜广场推广"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("请填名称", ShadowToast.getTextOfLatestToast());

        assertEquals(0, OrganizerApi.obj(null).length());
        assertEquals(0, OrganizerApi.obj("<html>502</html>").length());
        ExamApi.base = "http://127.0.0.1:9";
        OrganizerActivity offline = workbench();
        await("offline", () -> find(root(offline), "剩余 0 / 共 0 次") != null && find(root(offline), "暂无考试") != null);
    }
}
