package com.belvelin.app.data;

/** One exam of the organizer's list, as MainActivity parses it from exam/list. */
public class ExamItem {
    public final int id;
    public final String title;
    public final String description;
    public final int durationMinutes;
    public final double price;
    public final String qualificationMode;
    public final int passRate;

    public ExamItem(int id, String title, String description, int durationMinutes, double price,
                    String qualificationMode, int passRate) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.durationMinutes = durationMinutes;
        this.price = price;
        this.qualificationMode = qualificationMode;
        this.passRate = passRate;
    }
}
