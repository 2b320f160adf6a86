package com.norvotia.letspeakenglish.entities;

import java.io.Serializable;

/**
 * A talk of talk.db. vocabulary holds one VocabWord line per word. position, progressText,
 * audioDownloaded and audioChecked are list state only.
 */
public class Talk implements Serializable {
    public int id;
    public String title;
    public String description;
    public String topic1;
    public String topic2;
    public String content;
    public String vocabulary;

    public int position;
    public String progressText = "";
    public boolean audioDownloaded;
    public boolean audioChecked;

    public Talk(int id, String title, String description, String topic1, String topic2, String content, String vocabulary) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.topic1 = topic1;
        this.topic2 = topic2;
        this.content = content;
        this.vocabulary = vocabulary;
    }

    /**
     * The name EnglishTalkFragment shows for a category code, e.g. "sci" gives "Science".
     */
    public static String fromCategory(String code) {
        switch (code) {
            case "ent": return "Entertainment";
            case "sci": return "Science";
            case "soc": return "Society";
            case "hea": return "Healthy Living";
            case "rel": return "Relationships";
            case "bio": return "Biography";
            default: return "";
        }
    }
}
