package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.belvelin.app.data.UpdateChecker;
import com.belvelin.app.ui.ExamCodeActivity;
import com.belvelin.app.ui.MainActivity;
import com.belvelin.app.ui.SideCamActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 8: the dashboard, the login password dialog and the update check. */
public class DashboardTest extends AppFlow {
    /** Waits for the update offer that every dashboard start brings, and puts it off. */
    private static void laterUpdate() { tapText(root(awaitDialog("有更新可用")), "稍后"); }

    @Test public void dashboardShowsCreditsExamsApplicantsAndMenus() {
        MainActivity main = signIn();
        awaitText(main, R.id.statApplicants, "2");
        assertEquals("20", text(main, R.id.statCredits));
        assertEquals("20次", text(main, R.id.creditBadge));
        assertEquals("3", text(main, R.id.statExams));
        RecyclerView list = main.findViewById(R.id.examList);
        await("rows", () -> list.getAdapter().getItemCount() == 3 && find(list, "时长 30 分钟 · 免费") != null);

        tap(main, R.id.menu_create);
        assertEquals("创建功能：请用网页版", ShadowToast.getTextOfLatestToast());
        tap(main, R.id.menu_applicants);
        assertEquals("审核功能：请用网页版", ShadowToast.getTextOfLatestToast());
        tap(main, R.id.menu_exam_code);
        next(main, ExamCodeActivity.class);
        tap(main, R.id.menu_sidecam);
        next(main, SideCamActivity.class);
    }

    @Test public void changePasswordChecksTheOldOneAndTheRule() {
        MainActivity main = signIn();
        laterUpdate();
        String[][] tries = {
            {"wrong000", "newpass99", "newpass99", "原密码错误"},
            {PASSWORD, "abcdefgh", "abcdefgh", "密码需 8-32 位，且同时包含字母和数字"},
            {PASSWORD, "newpass99", "newpass98", "两次输入的密码不一致"},
            {PASSWORD, "newpass99", "newpass99", "密码已保存"}};
        for (String[] t : tries) {
            tap(main, R.id.menu_password);
            Dialog d = awaitDialog("修改登录密码");
            typeHint(d, "原密码", t[0]);
            typeHint(d, "新密码", t[1]);
            typeHint(d, "确认新密码", t[2]);
            tapText(root(d), "保存");
            awaitToast(t[3]);
        }
        signIn(ORGANIZER, "newpass99");
    }

    @Test public void aCodeUserSetsAPasswordWithoutAnOldOne() {
        MainActivity main = signInByCode("13700000000");
        laterUpdate();
        tap(main, R.id.menu_password);
        Dialog d = awaitDialog("设置登录密码");
        assertNull(find(root(d), "原密码"));
        typeHint(d, "新密码", "first123");
        typeHint(d, "确认新密码", "first123");
        tapText(root(d), "保存");
        awaitToast("密码已保存");
        signIn("13700000000", "first123");
    }

    @Test public void aNewerVersionIsOfferedAndItsDownloadOpened() {
        MainActivity main = signIn();
        Dialog d = awaitDialog("发现新版本 v1.1.0");
        assertTrue(find(root(d), "修复若干问题") != null);
        tapText(root(d), "立即更新");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/download/belvelin.apk", view.getDataString());
    }

    @Test public void versionsCompareNumberByNumber() {
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertTrue(UpdateChecker.isNewer("1.0.1", "1.0"));
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("1.9.9", "1.10"));
    }
}
