/*
 * The application class. At start it hands the backend address setting (R.string.api_base) to
 * ExamApi and routes uncaught exceptions through logCrash before the default handler, so the next
 * start can show them. It also gives CameraX its configuration. The static helpers keep a bounded
 * action trace and the last crash in the "diag" preferences on the device.
 */
package com.belvelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;

import com.belvelin.app.data.ExamApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BelvelinApp extends Application implements CameraXConfig.Provider {
    /** The trace keeps only its newest lines. */
    private static final int TRACE_LINES = 80;

    @Override public void onCreate() {
        super.onCreate();
        ExamApi.base = getString(R.string.api_base);
        Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            logCrash(this, "未捕获异常（线程 " + t.getName() + "）", e);
            if (def != null) def.uncaughtException(t, e);
        });
    }

    @NonNull @Override public CameraXConfig getCameraXConfig() { return Camera2Config.defaultConfig(); }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("diag", Context.MODE_PRIVATE);
    }

    /** Appends "HH:mm:ss.SSS action" to the trace, dropping the oldest lines past TRACE_LINES. */
    public static synchronized void trace(Context c, String action) {
        SharedPreferences sp = prefs(c);
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(new Date()) + " " + action;
        String[] old = sp.getString("trace", "").split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, old.length - TRACE_LINES + 1); i < old.length; i++)
            if (!old[i].isEmpty()) sb.append(old[i]).append('\n');
        sp.edit().putString("trace", sb.append(line).toString()).apply();
    }

    /** Stores message and stack as the last crash, with a copy of the trace so far; written at once. */
    public static synchronized void logCrash(Context c, String message, Throwable e) {
        StringWriter sw = new StringWriter();
        if (e != null) e.printStackTrace(new PrintWriter(sw));
        SharedPreferences sp = prefs(c);
        sp.edit().putString("crash", message + "\n" + sw)
                .putString("last_trace", sp.getString("trace", "")).commit();
    }

    public static String lastCrash(Context c) { return prefs(c).getString("crash", null); }
    public static String lastTrace(Context c) { return prefs(c).getString("last_trace", null); }
    public static void clearCrash(Context c) { prefs(c).edit().remove("crash").commit(); }
    public static void clearTrace(Context c) { prefs(c).edit().remove("last_trace").commit(); }

    /** Shows a stored crash with its trace once, then clears both. */
    public static void showCrashIfAny(Activity a) {
        String crash = lastCrash(a);
        if (crash == null || crash.isEmpty()) return;
        String trace = lastTrace(a);
        String msg = "【崩溃堆栈】\n" + crash + (trace == null || trace.isEmpty() ? "" : "\n\n【操作轨迹】\n" + trace);
        clearCrash(a); clearTrace(a);
        new AlertDialog.Builder(a)
                .setTitle("上次异常退出·诊断信息")
                .setMessage(msg.substring(0, Math.min(msg.length(), 900)))
                .setPositiveButton("知道了", null)
                .show();
    }
}
