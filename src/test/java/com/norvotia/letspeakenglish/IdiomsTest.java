/*
 * Covers the idiom topic and idiom list screens and the idiom quiz. The first test goes from the
 * topic list to the "Animals" idioms and checks the row contents, the examples that are hidden or
 * shown, view reuse and the toolbar SearchView filter by name. The second test builds a
 * name-to-description map from AppUtils.idiomsDatabase.getIdioms(false) and answers questions with
 * the answer helper. It plays two rounds to the retest dialog, answering Yes and then No.
 */
package com.norvotia.letspeakenglish;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.letspeakenglish.entities.Idiom;
import com.norvotia.letspeakenglish.fragment.CategoryListFragment;
import com.norvotia.letspeakenglish.fragment.HomeFragment;
import com.norvotia.letspeakenglish.fragment.IdiomListFragment;
import com.norvotia.letspeakenglish.fragment.IdiomQuizFragment;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 (idiom topics, idioms with examples, search) and 12 (idiom quiz). */
public class IdiomsTest extends AppTest {
    /**
     * Builds row i fresh from the adapter with no view to reuse, so rows that are not on screen
     * can be read too.
     */
    private View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void topicsThenIdiomsWithExamplesAndSearchByName() {
        start(true);
        tap(R.id.txtIdioms);
        assertTrue(shown() instanceof CategoryListFragment);
        assertEquals("Idiom Topics", title());
        ListView topics = activity.findViewById(R.id.lstList);
        assertEquals(2, topics.getCount());
        assertEquals("Animals", text(row(topics, 0), R.id.toptext));
        assertEquals("Food", text(row(topics, 1), R.id.toptext));

        // Clicks the "Animals" row, position 0 with id 0, and lets the switch to the idiom list
        // run.
        topics.performItemClick(row(topics, 0), 0, 0);
        idle();
        assertTrue(shown() instanceof IdiomListFragment);
        assertEquals("Animals", title());
        ListView idioms = activity.findViewById(R.id.lstList);
        assertEquals(3, idioms.getCount());
        // By name: Let the cat..., The elephant... (no examples), When pigs fly.
        View cat = row(idioms, 0), elephant = row(idioms, 1);
        assertEquals("Let the cat out of the bag", text(cat, R.id.idiom_name));
        assertEquals("To tell a secret by mistake", text(cat, R.id.idiom_desc));
        assertEquals(View.VISIBLE, cat.findViewById(R.id.idiom_examples).getVisibility());
        assertEquals("He let the cat out of the bag about the party.\nDon't let the cat out of the bag!",
                text(cat, R.id.idiom_examples));
        assertEquals("The elephant in the room", text(elephant, R.id.idiom_name));
        assertEquals(View.GONE, elephant.findViewById(R.id.idiom_examples).getVisibility());
        assertEquals(View.GONE, elephant.findViewById(R.id.idiom_examples_text).getVisibility());
        // A row recycled from an idiom without examples shows the next one's again.
        View reused = idioms.getAdapter().getView(2, elephant, idioms);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.idiom_examples).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // "PIGS" in capitals must still find "When pigs fly", so the name filter ignores case.
        search.setQuery("PIGS", false);
        assertEquals(1, idioms.getCount());
        assertEquals("When pigs fly", text(row(idioms, 0), R.id.idiom_name));
        search.setQuery("secret", false); // in a description only
        assertEquals(0, idioms.getCount());
        search.setQuery("", false);
        assertEquals(3, idioms.getCount());
    }

    private int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Answers every question (right or wrong as asked) and returns the buttons of the last one. */
    private Button[] answer(boolean right, HashMap<String, String> descriptions) {
        Button[] buttons = {activity.findViewById(R.id.cmdAnswer1), activity.findViewById(R.id.cmdAnswer2),
                activity.findViewById(R.id.cmdAnswer3), activity.findViewById(R.id.cmdAnswer4)};
        HashSet<String> texts = new HashSet<>();
        Button correct = null, wrong = null;
        for (Button b : buttons) {
            texts.add(b.getText().toString());
            assertTrue(descriptions.containsValue(b.getText().toString()));
            assertTrue(b.isEnabled());
            assertEquals(R.drawable.quizbutton, bg(b));
            if ("1".equals(b.getTag())) correct = b;
            else wrong = b;
        }
        // Four distinct choices: the question's own description and three others.
        assertEquals(4, texts.size());
        String question = ((TextView) activity.findViewById(R.id.txtQuiz)).getText().toString();
        assertEquals(descriptions.get(question), correct.getText().toString());
        // Finish, which moves to the next question, must stay disabled until an answer is tapped.
        assertFalse(activity.findViewById(R.id.cmdFinish).isEnabled());
        (right ? correct : wrong).performClick();
        return new Button[]{correct, wrong};
    }

    private String score() {
        return ((TextView) activity.findViewById(R.id.txtScore)).getText().toString();
    }

    @Test
    public void quizScoresMarksAnswersAndOffersARetestAtTheEnd() {
        start(true);
        tap(R.id.txtIdiomQuiz);
        assertTrue(shown() instanceof IdiomQuizFragment);
        assertEquals("Idiom Quiz", title());
        HashMap<String, String> descriptions = new HashMap<>();
        for (Idiom idiom : AppUtils.idiomsDatabase.getIdioms(false))
            descriptions.put(idiom.getName(), idiom.getDescription());
        // Six idioms give six questions per round, which the loop counts below rely on.
        assertEquals(6, descriptions.size());
        assertEquals("Score: 0", score());

        Button[] pair = answer(true, descriptions);
        assertEquals("Score: 1", score());
        assertEquals(R.drawable.quizcorrectbutton, bg(pair[0]));
        assertFalse(pair[0].isEnabled());
        pair[1].performClick(); // a second answer to the same question is not taken
        assertEquals(R.drawable.quizbutton, bg(pair[1]));
        assertTrue(activity.findViewById(R.id.cmdFinish).isEnabled());
        tap(R.id.cmdFinish);

        pair = answer(false, descriptions);
        assertEquals("Score: 1", score());
        assertEquals(R.drawable.quizwrongbutton, bg(pair[1]));
        assertEquals(R.drawable.quizcorrectbutton, bg(pair[0]));
        // Four more right answers (i runs from 2 to 5) complete six questions: 1 + 0 + 4 gives a
        // score of 5, and the last answer brings up the retest dialog.
        for (int i = 2; i < 6; i++) {
            tap(R.id.cmdFinish);
            answer(true, descriptions);
        }
        assertEquals("Score: 5", score());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You've finished all tests. Do you wanna retest?",
                ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        dialog.onBackPressed(); // it waits for Yes or No
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnYES).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Score: 0", score());

        // After Yes the round starts again at its first question, so Finish is tapped only between
        // questions; all six answers are wrong and the score stays 0.
        for (int i = 0; i < 6; i++) {
            if (i > 0) tap(R.id.cmdFinish);
            answer(false, descriptions);
        }
        assertEquals("Score: 0", score());
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNO).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // No must close the dialog and return to the home screen.
        assertTrue(shown() instanceof HomeFragment);
    }
}
