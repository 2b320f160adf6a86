/*
 * Checks the dictionary dialog opened from the home toolbar menu and from the lesson and talk
 * detail screens. shownDictionary takes Robolectric's latest dialog and asserts it is a
 * DictionaryDialog that is showing. lookUp types a word, presses Look up and returns the result
 * text.
 */
package com.norvotia.letspeakenglish;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norvotia.letspeakenglish.fragment.LessonDetailFragment;
import com.norvotia.letspeakenglish.fragment.TalkDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DictionaryTest extends AppTest {
    private Dialog shownDictionary() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DictionaryDialog && dialog.isShowing());
        return dialog;
    }

    private String lookUp(Dialog dialog, String word) {
        ((EditText) dialog.findViewById(R.id.txtWord)).setText(word);
        dialog.findViewById(R.id.btnLookup).performClick();
        // Non-breaking spaces in the result become plain spaces, so the expected strings can be
        // written with ordinary spaces.
        return String.valueOf(((TextView) dialog.findViewById(R.id.txtResult)).getText()).replace('\u00A0', ' ');
    }

    /** Opens the first row of the shown list, as a tap on its title does. */
    private void openFirstRow() {
        ListView list = activity.findViewById(R.id.lstList);
        // Reads row 0 through the adapter, so the list must have at least one row; the click goes
        // to the row's toptext view instead of the ListView item.
        list.getAdapter().getView(0, null, list).findViewById(R.id.toptext).performClick();
        idle();
    }

    @Test
    public void theHomeMenuDictionaryLooksWordsUp() {
        start(true);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_dictionary, 0);
        idle();
        Dialog dialog = shownDictionary();
        assertEquals("", ((EditText) dialog.findViewById(R.id.txtWord)).getText().toString());
        assertEquals("apple | noun\na round fruit with red or green skin", lookUp(dialog, "apple"));
        // Surrounding spaces and a capital letter must still find "speak", so input is expected to
        // be trimmed and matched without regard to case.
        assertEquals("speak | verb\nto say words", lookUp(dialog, " Speak "));
        assertEquals("\"zebra\" not found.", lookUp(dialog, "zebra"));
        // A blank entry must get its own message rather than the quoted not-found form.
        assertEquals("Not found: please enter a word.", lookUp(dialog, "  "));
    }

    @Test
    public void lessonAndTalkDetailsOpenTheDictionary() {
        start(true);
        drawer(R.id.nav_audiostories);
        openFirstRow();
        assertSame(LessonDetailFragment.class, shown().getClass());
        tap(R.id.imgDict);
        Dialog fromLesson = shownDictionary();
        fromLesson.dismiss();

        drawer(R.id.nav_talk);
        openFirstRow();
        assertSame(TalkDetailFragment.class, shown().getClass());
        tap(R.id.imgDict);
        // The talk screen must show a new dialog instance, not the one dismissed after the lesson
        // screen.
        assertNotSame(fromLesson, shownDictionary());
    }
}
