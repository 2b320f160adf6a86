/*
 * Holds one idiom category name, as IdiomsDatabase.getCategories builds it.
 */
package com.norvotia.letspeakenglish.entities;

public class Category {
    public String name;

    public Category(String name) {
        this.name = name;
    }
}
