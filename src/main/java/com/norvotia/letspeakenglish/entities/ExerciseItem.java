package com.norvotia.letspeakenglish.entities;

/**
 * One daily phrase. examples holds the examples joined by "#".
 */
public class ExerciseItem {
    public int id;
    public String title;
    public String meaning;
    public String examples;

    public ExerciseItem(int id, String title, String meaning, String examples) {
        this.id = id;
        this.title = title;
        this.meaning = meaning;
        this.examples = examples;
    }
}
