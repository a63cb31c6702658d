/*
 * HTTP client of the exam backend. The base address is a setting (R.string.api_base) that
 * BelvelinApp hands over at start; token, when not empty, goes out as a bearer Authorization
 * header. Every call returns the response body, error statuses included, since callers read
 * code, message and detail from it, and throws IOException on network failure.
 */
package com.belvelin.app.data;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ExamApi {
    public static String token = "";
    public static String base = "";

    public static String get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    public static String post(String path, String json) throws IOException {
        return send("POST", path, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static String postForm(String path, String form) throws IOException {
        return send("POST", path, "application/x-www-form-urlencoded; charset=utf-8", form.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts multipart/form-data: exam_id, kind, token and the JPEG as the file part. */
    public static String uploadCapture(String path, String examId, String kind, String token, byte[] jpeg) throws IOException {
        String b = "----belvelin" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[][] fields = {{"exam_id", examId}, {"kind", kind}, {"token", token}};
        for (String[] f : fields)
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"capture.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(jpeg);
        out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", path, "multipart/form-data; boundary=" + b, out.toByteArray());
    }

    public static byte[] readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) { return readAll(in); }
    }

    private static String send(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
