/*
 * Drives the navigation drawer. Each in-app item must show its fragment under the matching title,
 * and Back must return Home. The rate, privacy and more-apps items must only fire ACTION_VIEW
 * intents and leave the current screen in place. The second test also checks the exit rule: a
 * first Back on Home shows a toast; pressed again after the window has passed it only toasts
 * again, and pressed again quickly it finishes the activity.
 */
package com.norvotia.letspeakenglish;

import android.content.Intent;
import android.os.Looper;

import com.norvotia.letspeakenglish.fragment.AudioStoriesFragment;
import com.norvotia.letspeakenglish.fragment.ConversationsFragment;
import com.norvotia.letspeakenglish.fragment.EnglishTalkFragment;
import com.norvotia.letspeakenglish.fragment.ExpressionsFragment;
import com.norvotia.letspeakenglish.fragment.HomeFragment;
import com.norvotia.letspeakenglish.fragment.LessonLookupFragment2;
import com.norvotia.letspeakenglish.fragment.SentencesFragment;
import com.norvotia.letspeakenglish.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {
    @Test
    public void eachSectionShowsWithItsTitleAndBackReturnsHome() {
        start(true);
        // items and sections are parallel arrays, so index i pairs a drawer id with the fragment
        // class it must show; both must keep eight entries.
        int[] items = {R.id.nav_talk, R.id.nav_audiostories, R.id.nav_conversations, R.id.nav_expressions,
                R.id.nav_sentences, R.id.nav_favorite, R.id.nav_settings, R.id.nav_home};
        Class<?>[] sections = {EnglishTalkFragment.class, AudioStoriesFragment.class, ConversationsFragment.class,
                ExpressionsFragment.class, SentencesFragment.class, LessonLookupFragment2.class, SettingsFragment.class,
                HomeFragment.class};
        String[] titles = activity.getResources().getStringArray(R.array.nav_item_activity_titles);
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertSame(sections[i], shown().getClass());
            // Titles are offset by one: nav_talk at i = 0 expects titles[1], and nav_home at i = 7
            // wraps to titles[0], so the resource array must start with the Home title.
            assertEquals(titles[(i + 1) % 8], title());
            // Home, at i = 7, is skipped, since Back there would start the exit sequence.
            if (i < 7) {
                activity.onBackPressed();
                idle();
                assertTrue(shown() instanceof HomeFragment);
                assertEquals("Home", title());
            }
        }
        // Seven Back presses into Home must not have finished the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void outsideItemsOpenAViewAndBackTwiceExits() {
        start(true);
        drawer(R.id.nav_settings);
        Object section = shown();
        String[] uris = {"market://details?id=com.norvotia.letspeakenglish",
                "http://app-privacy.example/eprivacy/spe_privacy.html", "market://search?q=pub:ExamplePublisher"};
        int[] items = {R.id.nav_rate_us, R.id.nav_privacy_policy, R.id.nav_more_apps};
        for (int i = 0; i < 3; i++) {
            drawer(items[i]);
            // getNextStartedActivity removes the recorded intent, so each pass sees only the
            // intent of its own item.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
            assertSame(section, shown());
            assertEquals("Settings", title());
        }
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof HomeFragment);
        // Back from Settings to Home must not show the exit toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by 2100 ms must outlast the exit window, so the next Back
        // counts as a first press again and shows a second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes straight after the previous one, inside the window, so the activity
        // must finish.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
