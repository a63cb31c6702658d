package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.belvelin.app.data.ExamApi;
import com.belvelin.app.ui.LoginActivity;
import com.belvelin.app.ui.MainActivity;
import com.belvelin.app.ui.ResetPasswordActivity;
import com.belvelin.app.ui.SquareActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 5: sign-in by code or password, the crash diagnostics, and the password reset. */
public class SignInTest extends AppFlow {
    @Test public void codeSignInSavesTheTokenAndOpensTheDashboard() {
        MainActivity main = signInByCode("13700000000");
        String token = main.getSharedPreferences("mj", Context.MODE_PRIVATE).getString("token", "");
        assertEquals(32, token.length());
        assertEquals(token, ExamApi.token);
    }

    @Test public void signInRefusesBadInput() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.phoneInput, "1380000");
        tap(login, R.id.getCodeBtn);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        tap(login, R.id.loginBtn);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phoneInput, " " + ORGANIZER + " ");
        tap(login, R.id.loginBtn);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.codeInput, "000000");
        tap(login, R.id.loginBtn);
        awaitToast("验证码错误或已过期");

        tap(login, R.id.switchMode);
        assertTrue(login.findViewById(R.id.forgotBtn).isShown());
        assertEquals("密码登录", text(login, R.id.loginBtn));
        tap(login, R.id.loginBtn);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.passwordInput, "wrong123");
        tap(login, R.id.loginBtn);
        awaitToast("手机号或密码错误");
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
        assertTrue(!login.isFinishing());
    }

    @Test public void resetPasswordByCodeThenSignInWithIt() {
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.id.switchMode);
        tap(login, R.id.forgotBtn);
        ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);
        type(reset, R.id.phoneInput, ORGANIZER);
        type(reset, R.id.codeInput, requestCode(reset));
        type(reset, R.id.newPwdInput, "newpass99");
        type(reset, R.id.confirmPwdInput, "newpass99");
        tap(reset, R.id.submitBtn);
        awaitToast("密码已重置，请用新密码登录");
        assertTrue(reset.isFinishing());
        signIn(ORGANIZER, "newpass99");
    }

    @Test public void resetRefusesBadInput() {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        type(reset, R.id.phoneInput, "139");
        tap(reset, R.id.getCodeBtn);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.phoneInput, "13912345678");
        tap(reset, R.id.getCodeBtn);
        awaitToast("该手机号未注册");
        type(reset, R.id.phoneInput, ORGANIZER);
        tap(reset, R.id.submitBtn);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.codeInput, "000000");
        type(reset, R.id.newPwdInput, "abcdefgh");
        tap(reset, R.id.submitBtn);
        assertEquals("密码需 8-32 位，且同时包含字母和数字", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.newPwdInput, "abcd1234");
        type(reset, R.id.confirmPwdInput, "abcd12345");
        tap(reset, R.id.submitBtn);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.confirmPwdInput, "abcd1234");
        tap(reset, R.id.submitBtn);
        awaitToast("验证码错误或已过期");
        assertTrue(reset.findViewById(R.id.submitBtn).isEnabled());
    }

    @Test public void anUncaughtCrashIsOfferedOnceAtSignInAndCopied() throws Exception {
        start(SquareActivity.class);
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        t.join();

        LoginActivity login = start(LoginActivity.class);
        android.app.Dialog d = awaitDialog("上次异常退出·诊断信息");
        assertTrue(find(root(d), "boom") != null);
        tapText(root(d), "复制全部");
        String copied = String.valueOf(((ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        assertTrue(copied.startsWith("【崩溃堆栈】\n未捕获异常（线程 worker）"));
        assertTrue(copied.contains("【操作轨迹】") && copied.contains("SquareActivity.onCreate"));
        assertEquals("已复制，可粘贴发送", ShadowToast.getTextOfLatestToast());
        assertNull(BelvelinApp.lastCrash(login));

        int shown = ShadowDialog.getShownDialogs().size();
        start(LoginActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test public void otherScreensShowAStoredCrashOnce() {
        SquareActivity square = start(SquareActivity.class);
        BelvelinApp.logCrash(square, "loadData失败", new RuntimeException("no data"));
        start(SquareActivity.class);
        awaitDialog("no data");
        assertNull(BelvelinApp.lastCrash(square));
        assertNull(BelvelinApp.lastTrace(square));
        int shown = ShadowDialog.getShownDialogs().size();
        start(SquareActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
