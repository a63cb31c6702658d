package com.belvelin.app.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** Asks the backend for the latest app version and opens its download. */
public class UpdateChecker {
    public static class Info {
        public String version, notes, url;
    }

    /** The latest version, or null on any failure. */
    public static Info check() {
        try {
            JSONObject j = new JSONObject(ExamApi.get("/api/v1/mj/app/version"));
            JSONObject d = j.optJSONObject("data");
            if (j.optInt("code") != 0 || d == null) return null;
            Info i = new Info();
            i.version = d.optString("version", "");
            i.notes = d.optString("notes", "");
            i.url = d.optString("url", "");
            return i;
        } catch (Exception e) {
            return null;
        }
    }

    /** Compares dotted versions number by number: "1.10" is newer than "1.9". */
    public static boolean isNewer(String remote, String current) {
        String[] r = remote.split("\\."), c = (current == null ? "" : current).split("\\.");
        for (int i = 0; i < Math.max(r.length, c.length); i++) {
            int a = i < r.length ? num(r[i]) : 0, b = i < c.length ? num(c[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (Exception e) { return 0; }
    }

    public static void openDownload(Context ctx, String url) {
        if (url == null || url.isEmpty()) return;
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
