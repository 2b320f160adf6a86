package com.norvotia.letspeakenglish.entities;

/**
 * examples holds the examples separated by "^^^", or "" when there are none.
 */
public class Idiom {
    public String name;
    public String description;
    public String examples;

    public Idiom(String name, String description, String examples) {
        this.name = name;
        this.description = description;
        this.examples = examples;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
