package com.norvotia.letspeakenglish.entities;

/**
 * A lesson row, or a favorite row (type 0 lesson, 1 talk) whose lessonId is the lesson's or talk's
 * id. position, progressLabel, downloaded and checked are list state only.
 */
public class Lesson {
    public int id;
    public String title;
    public String description;
    public String content;
    public String audioUrl;
    public String category;
    public int type;
    public int lessonId;

    public int position;
    public String progressLabel = "";
    public boolean downloaded;
    public boolean checked;
}
