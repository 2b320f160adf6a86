package com.norvotia.letspeakenglish.entities;

/**
 * A speaking topic: id, title and a colour such as "#3F7FBF".
 */
public class Sentence {
    public String id;
    public String title;
    public String color;

    public Sentence(String id, String title, String color) {
        this.id = id;
        this.title = title;
        this.color = color;
    }
}
