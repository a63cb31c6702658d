package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvelin.app.ui.MainActivity;
import com.belvelin.app.ui.SideCamActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the side camera binds by exam id and pairing code, beats, uploads frames and stops. */
public class SideCamTest extends AppFlow {
    @Test public void aBoundSideCameraUploadsFramesUntilStopped() throws Exception {
        MainActivity main = signIn();
        String qr = pairingQr(detail(main, 1));
        tap(main, R.id.menu_sidecam);
        SideCamActivity side = follow(main, SideCamActivity.class);
        assertFalse(side.findViewById(R.id.sideReady).isEnabled());
        type(side, R.id.sideExamId, "2");
        type(side, R.id.sideToken, qr.substring(qr.indexOf("token=") + 6));
        tap(side, R.id.sideBind);
        awaitText(side, R.id.sideStatus, "✅ 已绑定，请摆好副机位后点「就位」");
        assertTrue(side.findViewById(R.id.sideReady).isEnabled());

        tap(side, R.id.sideReady);
        assertEquals("停止监考", text(side, R.id.sideReady));
        awaitText(side, R.id.sideStatus, "🟢 已上传帧 ");
        tap(side, R.id.sideReady);
        assertEquals("已停止", text(side, R.id.sideStatus));
        assertEquals("就位（开始监考）", text(side, R.id.sideReady));
    }

    @Test public void bindingNeedsBothFieldsAndAValidCode() {
        SideCamActivity side = start(SideCamActivity.class);
        tap(side, R.id.sideBind);
        assertEquals("请填写考试ID和配对码", ShadowToast.getTextOfLatestToast());
        type(side, R.id.sideExamId, "1");
        tap(side, R.id.sideBind);
        assertEquals("请填写配对码", ShadowToast.getTextOfLatestToast());
        type(side, R.id.sideToken, "ABCDEFGH");
        tap(side, R.id.sideBind);
        awaitText(side, R.id.sideStatus, "绑定失败：配对码无效或已过期");
        assertFalse(side.findViewById(R.id.sideReady).isEnabled());

        tap(side, R.id.sideScan);
        Intent scan = shadowOf(side).getNextStartedActivityForResult().intent;
        shadowOf(side).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "K4M7P2Q9"));
        assertEquals("K4M7P2Q9", text(side, R.id.sideToken));
        assertEquals("1", text(side, R.id.sideExamId));
    }
}
