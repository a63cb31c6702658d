package com.belvelin.app.data;

import org.json.JSONObject;

/**
 * The organizer workbench's backend calls, through ExamApi (same address and token). Each returns
 * the response body, or null on failure, and never throws: OrganizerActivity calls them on plain
 * threads.
 */
public class OrganizerApi {
    private interface Call { String run() throws Exception; }

    private static String safe(Call c) {
        try { return c.run(); } catch (Exception e) { return null; }
    }

    /** The body as a JSONObject; an empty one for null or invalid text. */
    public static JSONObject obj(String body) {
        if (body == null) return new JSONObject();
        try { return new JSONObject(body); } catch (Exception e) { return new JSONObject(); }
    }

    public static String balance() { return safe(() -> ExamApi.get("/api/v1/mj/credits/balance")); }

    public static String exams() { return safe(() -> ExamApi.get("/api/v1/mj/exam/list")); }

    public static String plans() { return safe(() -> ExamApi.get("/api/v1/mj/credits/plans")); }

    public static String buy(String pkgId) {
        return safe(() -> ExamApi.post("/api/v1/mj/credits/order", new JSONObject().put("plan_id", pkgId).toString()));
    }

    public static String createExam(String title, String examType, boolean promote, int durationMinutes, double price) {
        return safe(() -> ExamApi.post("/api/v1/mj/exam/create", new JSONObject().put("title", title)
                .put("exam_type", examType).put("promote", promote)
                .put("duration_minutes", durationMinutes).put("price", price).toString()));
    }
}
