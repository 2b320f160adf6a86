/*
 * Checks AppUtils helpers and the idioms database against the bundled assets. It covers file names
 * taken from URLs and paths, the inclusive range of randomInt, file sizes in decimal and binary
 * units, and the parsing of the phrase and speaking assets. It also covers the category and idiom
 * queries. assetLinesAndIdiomCategories calls start(true) first because the loaders take the
 * activity as context. initIdiomsDatabase must run before idiomsDatabase is queried.
 */
package com.norvotia.letspeakenglish;

import com.norvotia.letspeakenglish.entities.Category;
import com.norvotia.letspeakenglish.entities.ExerciseItem;
import com.norvotia.letspeakenglish.entities.Idiom;
import com.norvotia.letspeakenglish.entities.Sentence;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The AppUtils rules the screens rest on (issue 4) and the idioms database's filters (issue 5). */
public class UtilRulesTest extends AppTest {
    @Test
    public void fileNamesRandomRangeAndSizes() {
        // The result is the text after the last slash, or the whole string when there is no slash.
        assertEquals("42n.mp3", AppUtils.getFileName("http://host/a/b/42n.mp3"));
        assertEquals("x.mp3", AppUtils.getFileName("/sdcard/audio/x.mp3"));
        assertEquals("x.mp3", AppUtils.getFileName("x.mp3"));

        int[] seen = new int[6];
        // With 2000 draws from 1 to 4, a value missed by chance has odds of about (3/4)^2000;
        // slots 0 and 5 catch an off-by-one at either end.
        for (int i = 0; i < 2000; i++)
            seen[AppUtils.randomInt(1, 4)]++; // out of range throws
        assertEquals(0, seen[0] + seen[5]);
        for (int n = 1; n <= 4; n++)
            assertTrue("never " + n, seen[n] > 0);

        // Decimal mode divides by 1000 and binary by 1024, with one decimal place; 1000 in binary
        // mode stays below 1024, so it prints as bytes, while 1536/1024 gives 1.5 KiB.
        assertEquals("0 B", AppUtils.formatFileSize(0, true));
        assertEquals("999 B", AppUtils.formatFileSize(999, true));
        assertEquals("1.5 kB", AppUtils.formatFileSize(1536, true));
        assertEquals("1.5 KiB", AppUtils.formatFileSize(1536, false));
        assertEquals("1000 B", AppUtils.formatFileSize(1000, false));
        assertEquals("1.0 MB", AppUtils.formatFileSize(1000000, true));
        assertEquals("2.0 MiB", AppUtils.formatFileSize(2 * 1048576, false));
    }

    /**
     * Joining names with ';' lets one assertion compare both the members and their order.
     */
    private String names(ArrayList<Idiom> idioms) {
        StringBuilder s = new StringBuilder();
        for (Idiom idiom : idioms) s.append(idiom.name).append(';');
        return s.toString();
    }

    @Test
    public void assetLinesAndIdiomCategories() {
        start(true);
        // dailyphrases.txt: a // line, a blank line and six phrases.
        ArrayList<ExerciseItem> items = AppUtils.loadExerciseList(activity);
        assertEquals(6, items.size());
        ExerciseItem first = items.get(0), fourth = items.get(3);
        assertEquals(1, first.id);
        assertEquals("Break the ice", first.title);
        assertEquals("To start a conversation in a relaxed way", first.meaning);
        assertEquals("She told a joke to break the ice.#Games help break the ice at parties.", first.examples);
        // Ids count only the phrases, so the lines that are skipped do not shift them.
        assertEquals(4, fourth.id);
        ArrayList<Sentence> topics = AppUtils.loadSentences(activity, "database/speaking.txt");
        assertEquals(5, topics.size());
        // Ids of sentences are strings; the fifth topic has "5".
        assertEquals("5", topics.get(4).id);
        assertEquals("Eating Out", topics.get(4).title);
        assertEquals("#C0392B", topics.get(4).color);

        AppUtils.initIdiomsDatabase(activity);
        ArrayList<Category> categories = AppUtils.idiomsDatabase.getCategories();
        assertEquals(2, categories.size());
        assertEquals("Animals", categories.get(0).name);
        assertEquals("Food", categories.get(1).name);
        assertEquals("A piece of cake;Bring home the bacon;Spill the beans;",
                names(AppUtils.idiomsDatabase.getIdiomsByCategory("Food")));
        // An unknown category gives an empty list, not null, since names() iterates it.
        assertEquals("", names(AppUtils.idiomsDatabase.getIdiomsByCategory("Sports")));
        Idiom spill = AppUtils.idiomsDatabase.getIdiomsByCategory("Food").get(2);
        assertEquals("To tell people a secret", spill.description);
        // An idiom stored without examples reads back as an empty string.
        assertEquals("", spill.examples);
        // Both flag values return all six idioms here; with false they come in name order.
        assertEquals(6, AppUtils.idiomsDatabase.getIdioms(true).size());
        assertEquals("A piece of cake;Bring home the bacon;Let the cat out of the bag;Spill the beans;The elephant in the room;When pigs fly;",
                names(AppUtils.idiomsDatabase.getIdioms(false)));
    }
}
