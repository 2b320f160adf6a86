/*
 * Drives the speaking section from the home screen through three levels. First it checks the topic
 * grid shown two topics to a row, then a topic's phrase list mixing labels and phrases, and
 * finally a phrase tap that plays its asset clip through Robolectric's shadow media player. The
 * row helper builds views straight from the adapter, so the checks don't depend on what the
 * ListView has laid out. The @After hook resets DataSource's static descriptor transform so it
 * cannot leak into other tests.
 */
package com.norvotia.letspeakenglish;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.letspeakenglish.fragment.SpeakingPhrasesFragment;
import com.norvotia.letspeakenglish.fragment.SpeakingTopicsFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: speaking topics two to a row, a topic's phrases, a phrase's clip from assets. */
public class SpeakingTest extends AppTest {
    @After
    public void resetDataSource() {
        // setFileDescriptorTransform is static state shared by every test in the run; resetting it
        // after each test restores the default keys for asset sources.
        DataSource.reset();
    }

    private View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row for that position, so each
        // check sees a view built for it alone; the reuse case below passes an old view on
        // purpose.
        return list.getAdapter().getView(i, null, list);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private int color(View v) {
        // Assumes the view's background is a plain ColorDrawable; any other drawable throws
        // ClassCastException and fails the test.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void topicsTwoARowThenPhrasesWhoseTapPlaysTheClip() throws Exception {
        start(true);
        tap(R.id.txtDailyTopics);
        assertTrue(shown() instanceof SpeakingTopicsFragment);
        assertEquals("Topics", title());
        ListView topics = activity.findViewById(R.id.lstList);
        // Five topics make three rows: (Greetings, Shopping), (At Work, Travel) and (Eating Out,
        // empty), so the odd fifth topic sits alone on the left of row 2.
        assertEquals(3, topics.getCount());
        View first = row(topics, 0), last = row(topics, 2);
        assertEquals("Greetings", text(first, R.id.txtLeftTitle));
        assertEquals("Shopping", text(first, R.id.txtRightTitle));
        assertEquals(Color.parseColor("#3F7FBF"), color(first.findViewById(R.id.leftTop)));
        assertEquals(Color.parseColor("#4CAF50"), color(first.findViewById(R.id.rightTop)));
        assertEquals("At Work", text(row(topics, 1), R.id.txtLeftTitle));
        assertEquals("Eating Out", text(last, R.id.txtLeftTitle));
        assertEquals(Color.parseColor("#C0392B"), color(last.findViewById(R.id.leftTop)));
        assertEquals("", text(last, R.id.txtRightTitle));
        // The odd last topic stands on the left only; a row reused for a full pair shows both again.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.relRightPanel).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.relRightPanel).getVisibility());
        // Feeds the lone-topic row back in as the convertView for row 1 to prove the adapter makes
        // the right panel visible again and refills its title when a full pair reuses it.
        View reused = topics.getAdapter().getView(1, last, topics);
        assertEquals("Travel", text(reused, R.id.txtRightTitle));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.relRightPanel).getVisibility());

        // The right panel opens its own topic (title "Shopping"). After going back, the list is
        // looked up again because the fragment's views are rebuilt.
        first.findViewById(R.id.relRightPanel).performClick();
        idle();
        assertEquals("Shopping", title());
        activity.onBackPressed();
        idle();
        first = row((ListView) activity.findViewById(R.id.lstList), 0);
        first.findViewById(R.id.relLeftPanel).performClick();
        idle();
        assertTrue(shown() instanceof SpeakingPhrasesFragment);
        assertEquals("Greetings", title());
        ListView phrases = activity.findViewById(R.id.lstList);
        // 1.txt: a comment, two labels and three phrases.
        assertEquals(5, phrases.getCount());
        // Parallel arrays: a non-null entry in labels marks a label row, otherwise texts holds the
        // phrase shown on the button.
        String[] labels = {"Meeting people", null, null, "Saying goodbye", null};
        String[] texts = {null, "Hello, nice to meet you.", "How are you today?", null, "See you tomorrow."};
        for (int i = 0; i < 5; i++) {
            View r = row(phrases, i);
            boolean label = labels[i] != null;
            // Label rows show txtLabel and hide the phrase button, and phrase rows do the
            // opposite; INVISIBLE keeps the hidden view's space in the layout.
            assertEquals(label ? View.VISIBLE : View.INVISIBLE, r.findViewById(R.id.txtLabel).getVisibility());
            assertEquals(label ? View.INVISIBLE : View.VISIBLE, r.findViewById(R.id.btnPhrase).getVisibility());
            assertEquals(label ? labels[i] : texts[i], text(r, label ? R.id.txtLabel : R.id.btnPhrase));
        }

        // The clip is told apart by its place in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor clip = activity.getAssets().openFd("database/speaking_audios/1.a2.mp3");
        // MediaInfo(1000, 0) gives the clip a 1000 ms duration and no preparation delay, so it
        // starts on the click without idling the looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + clip.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        int grey = Color.parseColor("#636568"), green = Color.parseColor("#64A469");
        Button second = row(phrases, 2).findViewById(R.id.btnPhrase);
        second.performClick();
        assertEquals(green, color(row(phrases, 2).findViewById(R.id.btnPhrase)));
        assertEquals(grey, color(row(phrases, 1).findViewById(R.id.btnPhrase)));
        // Another tap while the clip plays is ignored.
        row(phrases, 1).findViewById(R.id.btnPhrase).performClick();
        assertEquals(grey, color(row(phrases, 1).findViewById(R.id.btnPhrase)));
        // At 500 ms the 1000 ms clip is still playing and the row stays green; after another 600
        // ms, 1100 ms in total, playback has completed and the row is grey again.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(green, color(row(phrases, 2).findViewById(R.id.btnPhrase)));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(grey, color(row(phrases, 2).findViewById(R.id.btnPhrase)));

        // Another phrase's clip, here 1.a1.mp3, has no media registered: the player fails and the row is cleared.
        row(phrases, 1).findViewById(R.id.btnPhrase).performClick();
        assertEquals(grey, color(row(phrases, 1).findViewById(R.id.btnPhrase)));
    }
}
