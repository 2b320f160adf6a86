/*
 * Exercises the daily-phrases screen, whose ViewFlipper shows Random as child 0, List as child 1
 * and Quiz as child 2. The first test steps through Random with Next and Previous and records the
 * six titles it sees. It then checks that a trip to List keeps the Random position, that the list
 * filter ignores case, and that picking a row returns to Random on that phrase. The second test
 * opens straight on the Quiz and builds a meaning-to-title map from AppUtils.loadExerciseList. It
 * answers questions through the answer helper, which checks every set of choices before tapping
 * one.
 */
package com.norvotia.letspeakenglish;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvotia.letspeakenglish.entities.ExerciseItem;
import com.norvotia.letspeakenglish.fragment.DailyExpressionsFragment;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: daily phrases' random, list and quiz tabs. */
public class DailyPhrasesTest extends AppTest {
    /**
     * Casts the found view to TextView, so it fails on an id that names another kind of view.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tests treat the flipper's displayed child as the current tab; the assertions below
     * expect 0 for Random, 1 for List and 2 for Quiz.
     */
    private int tab() {
        return ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild();
    }

    @Test
    public void randomTabWrapsAndTheListSearchesAndShowsAPick() {
        start(true);
        tap(R.id.txtPhrases);
        assertTrue(shown() instanceof DailyExpressionsFragment);
        assertEquals("Daily Phrases", title());
        assertEquals(0, tab());
        ArrayList<String> order = new ArrayList<>();
        // Six Next taps over six phrases; a HashSet size of 6 at the end proves the recorded
        // titles are distinct, so together they form one full cycle.
        for (int i = 0; i < 6; i++) {
            order.add(text(R.id.txtTitle));
            tap(R.id.cmdNext);
        }
        assertEquals(6, new HashSet<>(order).size());
        assertEquals(order.get(0), text(R.id.txtTitle)); // Next from the last wraps to the first
        tap(R.id.cmdPrevious);
        assertEquals(order.get(5), text(R.id.txtTitle)); // Previous from the first wraps to the last
        tap(R.id.cmdNext);
        assertEquals(order.get(0), text(R.id.txtTitle));
        // Back on Random after List, the phrase shown is the one Next steps from.
        tap(R.id.cmdNext);
        // Next from order[0] has put order[1] on screen; the List and back round trip must leave
        // it there.
        tap(R.id.cmdList);
        tap(R.id.cmdRandom);
        assertEquals(order.get(1), text(R.id.txtTitle));
        tap(R.id.cmdNext);
        assertEquals(order.get(2), text(R.id.txtTitle));

        tap(R.id.cmdList);
        assertEquals(1, tab());
        ListView list = activity.findViewById(R.id.lstSearchList);
        assertEquals(6, list.getCount());
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("THE ");
        assertEquals(4, list.getCount()); // Break the ice, Hit the books, Under the weather, On the same page
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("ice");
        assertEquals(1, list.getCount());
        // The one remaining row is rebuilt through getView and handed to performItemClick; idle
        // lets the resulting switch back to Random run before the checks.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals(0, tab());
        assertEquals("Break the ice", text(R.id.txtTitle));
        assertEquals("To start a conversation in a relaxed way", text(R.id.txtMeanings));
        assertEquals("•She told a joke to break the ice.\n•Games help break the ice at parties.", text(R.id.txtExamples));
        // Next goes on from the picked phrase.
        tap(R.id.cmdNext);
        // Worked example: if "Break the ice" is order[3], Next must show order[4]; the modulo
        // makes a pick at order[5] wrap to order[0].
        assertEquals(order.get((order.indexOf("Break the ice") + 1) % 6), text(R.id.txtTitle));
        tap(R.id.cmdList);
        // Clearing the search must bring all six rows back.
        tap(R.id.imgClear);
        assertEquals(6, list.getCount());
        tap(R.id.cmdQuiz);
        assertEquals(2, tab());
        tap(R.id.cmdRandom);
        assertEquals(0, tab());
    }

    /**
     * Uses Robolectric's shadow to get the resource id the background drawable came from, which is
     * how bluebutton, correctbutton and wrongbutton are told apart.
     */
    private int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Checks the question's choices and taps the right or a wrong one; returns {right, wrong}. */
    private Button[] answer(boolean right, HashMap<String, String> titles) {
        int[] ids = {R.id.cmdAnswer1, R.id.cmdAnswer2, R.id.cmdAnswer3, R.id.cmdAnswer4};
        HashSet<String> texts = new HashSet<>();
        Button correct = null, wrong = null;
        for (int id : ids) {
            Button b = activity.findViewById(id);
            texts.add(b.getText().toString());
            assertTrue(titles.containsValue(b.getText().toString()));
            assertEquals(R.drawable.bluebutton, bg(b));
            // Exactly one button is expected to carry the tag "1"; `wrong` ends up as the last
            // untagged button scanned.
            if ("1".equals(b.getTag())) correct = b;
            else wrong = b;
        }
        assertEquals(4, texts.size());
        // The meaning on screen keys into the map, and the tagged button must show that meaning's
        // title.
        assertEquals(titles.get(text(R.id.txtQuizMeaning)), correct.getText().toString());
        // The Next Question button must stay hidden until an answer is tapped.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cmdNextQuestion).getVisibility());
        (right ? correct : wrong).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cmdNextQuestion).getVisibility());
        return new Button[]{correct, wrong};
    }

    @Test
    public void showQuizOpensOnTheQuizWhichScores() {
        start(true);
        tap(R.id.txtPhrasesQuiz);
        assertTrue(shown() instanceof DailyExpressionsFragment);
        assertEquals(2, tab());
        HashMap<String, String> titles = new HashMap<>();
        // Keyed by meaning, so if two items shared a meaning the later title would replace the
        // earlier one.
        for (ExerciseItem item : AppUtils.loadExerciseList(activity))
            titles.put(item.meaning, item.title);

        assertEquals("Score: 0", text(R.id.txtScore));
        Button[] pair = answer(true, titles);
        assertEquals("Score: 1", text(R.id.txtScore));
        // After a right answer the tapped button must take the correctbutton background.
        assertEquals(R.drawable.correctbutton, bg(pair[0]));
        tap(R.id.cmdNextQuestion);
        pair = answer(false, titles);
        assertEquals("Score: 1", text(R.id.txtScore));
        // After a wrong answer the tapped button must show wrongbutton, and the right choice must
        // also be marked with correctbutton.
        assertEquals(R.drawable.wrongbutton, bg(pair[1]));
        assertEquals(R.drawable.correctbutton, bg(pair[0]));
        // Past the last question a new round starts, and the score carries on.
        for (int i = 2; i < 8; i++) {
            tap(R.id.cmdNextQuestion);
            answer(true, titles);
        }
        assertEquals("Score: 7", text(R.id.txtScore));
    }
}
