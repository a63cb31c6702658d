package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvelin.app.data.ExamApi;
import com.belvelin.app.ui.DetailActivity;
import com.belvelin.app.ui.DeviceCheckActivity;
import com.belvelin.app.ui.LoginActivity;
import com.belvelin.app.ui.OrganizerActivity;
import com.belvelin.app.ui.SideCamActivity;
import com.belvelin.app.ui.SquareActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the public square, an item's detail, the organizer side and the device check. */
public class SquareTest extends AppFlow {
    @Test public void squareShowsPromotedExamsAndDetailLeadsToSignIn() {
        SquareActivity square = start(SquareActivity.class);
        await("square list", () -> find(root(square), "注册建造师模拟考") != null);
        assertTrue(find(root(square), "安全生产知识测验\n免费 · 30 分钟") != null);
        assertEquals(null, find(root(square), "双机位结业考试"));   // invite-only, not promoted

        tapText(root(square), "注册建造师模拟考");
        DetailActivity detail = follow(square, DetailActivity.class);
        assertTrue(find(root(detail), "¥99.0（申请购买后参加）") != null);
        assertTrue(find(root(detail), "付费模拟考，需审核报名条件。") != null);
        tapText(root(detail), "登录并申请购买");
        Intent login = next(detail, LoginActivity.class);
        assertEquals("注册建造师模拟考", login.getStringExtra("target_title"));
    }

    @Test public void organizerSideSendsASignedOutUserToSignIn() {
        SquareActivity square = start(SquareActivity.class);
        tapText(root(square), "主考方 ›");
        OrganizerActivity organizer = follow(square, OrganizerActivity.class);
        assertTrue(organizer.isFinishing());
        next(organizer, LoginActivity.class);
    }

    @Test public void squareTellsOfANetworkFailure() {
        ExamApi.base = "http://127.0.0.1:9";
        SquareActivity square = start(SquareActivity.class);
        await("failure row", () -> find(root(square), "加载失败，请检查网络") != null);
    }

    @Test public void deviceCheckHandsOffToTheCameraAndOpensTheSideCamera() {
        SquareActivity square = start(SquareActivity.class);
        tapText(root(square), "设备检测");
        DeviceCheckActivity check = follow(square, DeviceCheckActivity.class);
        tapText(root(check), "前置摄像头预览（点击开启）");
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(check).getNextStartedActivity().getAction());
        tapText(root(check), "双机位演练");
        next(check, SideCamActivity.class);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapText(root(check), "前置摄像头预览（点击开启）");
        assertEquals("此设备无相机应用", ShadowToast.getTextOfLatestToast());
    }
}
