package com.belvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvelin.app.ui.ExamActivity;
import com.belvelin.app.ui.ExamCodeActivity;
import com.belvelin.app.ui.ExamDetailActivity;
import com.belvelin.app.ui.FaceCheckActivity;
import com.belvelin.app.ui.LoginActivity;
import com.belvelin.app.ui.MainActivity;
import com.belvelin.stubs.BackendStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user does (taps, typing, waiting) against a fresh backend stand-in per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {
    public static final String ORGANIZER = "13800000000", PASSWORD = "abc12345";

    @Before public void freshBackend() throws Exception {
        BackendStandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Runs the main looper, letting the clock move on, until cond holds. */
    public static void await(String what, BooleanSupplier cond) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    public static void awaitToast(String text) {
        await("toast " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    public static void awaitText(Activity a, int id, String text) {
        await(text, () -> text(a, id).contains(text));
    }

    public static String text(Activity a, int id) { return String.valueOf(((TextView) a.findViewById(id)).getText()); }

    public static <T extends Activity> T start(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

    public static <T extends Activity> T start(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }

    /** The screen that a tap started, checked to be of class c. */
    public static Intent next(Activity from, Class<?> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + c.getSimpleName(), i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Runs what the tap started as the next screen. */
    public static <T extends Activity> T follow(Activity from, Class<T> c) { return start(c, next(from, c)); }

    public static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    public static void tap(Activity a, int id) { a.findViewById(id).performClick(); }

    /** Taps the first shown view whose text contains s. */
    public static void tapText(View root, String s) {
        View v = find(root, s);
        assertNotNull("no view with text " + s, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown text view whose text or hint contains s. */
    public static View find(View v, String s) {
        if (v instanceof TextView && v.isShown() && (String.valueOf(((TextView) v).getText()).contains(s)
                || String.valueOf(((TextView) v).getHint()).contains(s))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    public static View root(Activity a) { return a.getWindow().getDecorView(); }

    public static View root(Dialog d) { return d.getWindow().getDecorView(); }

    public static Dialog awaitDialog(String text) {
        await("dialog " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(root(ShadowDialog.getLatestDialog()), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button (DialogInterface.BUTTON_POSITIVE, …), framework or AppCompat dialog. */
    public static void press(Dialog d, int which) {
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the dialog's field with the given hint. */
    public static void typeHint(Dialog d, String hint, String text) { ((EditText) find(root(d), hint)).setText(text); }

    /** Taps "get code" and reads the code from the toast the SMS stand-in leads to. */
    public static String requestCode(Activity a) {
        ShadowToast.reset();
        tap(a, R.id.getCodeBtn);
        awaitToast("验证码: ");
        return ShadowToast.getTextOfLatestToast().substring("验证码: ".length());
    }

    /** Signs in by password on the login screen, as a user does; returns the dashboard that opens. */
    public static MainActivity signIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.id.switchMode);
        type(login, R.id.phoneInput, phone);
        type(login, R.id.passwordInput, password);
        return submitLogin(login);
    }

    public static MainActivity signIn() { return signIn(ORGANIZER, PASSWORD); }

    /** Signs in by SMS code (a new phone gets an account); returns the dashboard that opens. */
    public static MainActivity signInByCode(String phone) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.phoneInput, phone);
        type(login, R.id.codeInput, requestCode(login));
        return submitLogin(login);
    }

    private static MainActivity submitLogin(LoginActivity login) {
        tap(login, R.id.loginBtn);
        await("login", login::isFinishing);
        return follow(login, MainActivity.class);
    }

    /** From the dashboard: enters the exam by its code and starts it. */
    public static ExamActivity enterByCode(MainActivity main, String code) {
        tap(main, R.id.menu_exam_code);
        ExamCodeActivity ec = follow(main, ExamCodeActivity.class);
        type(ec, R.id.codeInput, code);
        tap(ec, R.id.btnQuery);
        await("exam info", () -> ec.findViewById(R.id.infoPanel).isShown());
        tap(ec, R.id.btnStart);
        await("exam start", ec::isFinishing);
        return follow(ec, ExamActivity.class);
    }

    /** Taps the row of the dashboard's exam list at the given position. */
    public static void tapExam(MainActivity main, int position) {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.examList);
        await("exam rows", () -> list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens the detail of the dashboard's exam at the given position. */
    public static ExamDetailActivity detail(MainActivity main, int position) {
        tapExam(main, position);
        return follow(main, ExamDetailActivity.class);
    }

    /** Asks the detail page for the side-camera QR and reads it as the second phone's scanner would. */
    public static String pairingQr(ExamDetailActivity detail) throws Exception {
        await("side panel", () -> detail.findViewById(R.id.sidePanel).isShown());
        tap(detail, R.id.sideConnectBtn);
        ImageView qr = detail.findViewById(R.id.sideQr);
        await("qr", () -> qr.isShown() && qr.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** Runs the face check that the exam screen asks for and hands its result back; returns it. */
    public static int faceCheck(ExamActivity exam) {
        ShadowActivity.IntentForResult asked = shadowOf(exam).getNextStartedActivityForResult();
        assertEquals(FaceCheckActivity.class.getName(), asked.intent.getComponent().getClassName());
        FaceCheckActivity face = start(FaceCheckActivity.class, asked.intent);
        ((CheckBox) face.findViewById(R.id.faceConsent)).setChecked(true);
        tap(face, R.id.faceCaptureBtn);
        await("face check", face::isFinishing);
        int result = shadowOf(face).getResultCode();
        shadowOf(exam).receiveResult(asked.intent, result, null);
        return result;
    }

    /** Answers the shown question with the option at index i. */
    public static void answer(ExamActivity exam, int i) {
        ((ViewGroup) exam.findViewById(R.id.optionsContainer)).getChildAt(i).performClick();
    }
}
