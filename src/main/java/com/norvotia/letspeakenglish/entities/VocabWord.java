package com.norvotia.letspeakenglish.entities;

public class VocabWord {
    public String word;
    public String wordType;
    public String meaning;

    public VocabWord(String word, String wordType, String meaning) {
        this.word = word;
        this.wordType = wordType;
        this.meaning = meaning;
    }

    /**
     * One line of a talk's words, "word|type|meaning", e.g. "gadget|noun|a small useful tool".
     * Missing fields are empty.
     */
    public static VocabWord parse(String line) {
        String[] data = line.split("\\|", 3);
        return new VocabWord(data[0].trim(), data.length > 1 ? data[1].trim() : "", data.length > 2 ? data[2].trim() : "");
    }
}
