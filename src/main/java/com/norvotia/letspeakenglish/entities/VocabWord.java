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

    /**
     * The word, its type and its meaning as a talk's vocabulary row and the dictionary show them.
     */
    public String toHtml() {
        String text = "<b><font color='Blue'>" + word + "</font></b>&nbsp;<font color='#BDC1D1'>|</font>&nbsp;<font color='#50B778'><i>" + wordType
                + "</i></font><br>";
        text += "<font color='#2D3031'>" + meaning + "</font>";
        return text;
    }
}
