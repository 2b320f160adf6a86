/*
 * Checks every link on the home screen and the toolbar menu items. Each row of links gives a view
 * id, the fragment class it must open and the tab it must land on. tab() reads that tab from a
 * ViewPager, checking that the TabLayout agrees, or from a ViewFlipper, and gives -1 when the
 * screen has neither. After each link Back must return to HomeFragment, so every link is tapped
 * from the home screen.
 */
package com.norvotia.letspeakenglish;

import android.app.Dialog;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvotia.letspeakenglish.fragment.AudioStoriesFragment;
import com.norvotia.letspeakenglish.fragment.CategoryListFragment;
import com.norvotia.letspeakenglish.fragment.ConversationsFragment;
import com.norvotia.letspeakenglish.fragment.DailyExpressionsFragment;
import com.norvotia.letspeakenglish.fragment.EnglishTalkFragment;
import com.norvotia.letspeakenglish.fragment.ExpressionsFragment;
import com.norvotia.letspeakenglish.fragment.HomeFragment;
import com.norvotia.letspeakenglish.fragment.IdiomQuizFragment;
import com.norvotia.letspeakenglish.fragment.LessonLookupFragment2;
import com.norvotia.letspeakenglish.fragment.SentencesFragment;
import com.norvotia.letspeakenglish.fragment.SettingsFragment;
import com.norvotia.letspeakenglish.fragment.SpeakingTopicsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {
    /** The shown screen's tab: the pager's page (the same as the selected tab), or the flipper's child; -1 for none. */
    private int tab() {
        View view = shown().getView();
        ViewPager pager = view.findViewById(R.id.pager);
        if (pager != null) {
            TabLayout tabs = view.findViewById(R.id.tabLayout);
            // The pager page and the selected tab must match, so a screen that moves one without
            // the other fails here.
            assertEquals(pager.getCurrentItem(), tabs.getSelectedTabPosition());
            return pager.getCurrentItem();
        }
        ViewFlipper flipper = view.findViewById(R.id.viewflipper);
        // The -1 case matches the entries in links for screens that have neither a pager nor a
        // flipper.
        return flipper == null ? -1 : flipper.getDisplayedChild();
    }

    @Test
    public void eachLinkOpensItsScreenOnItsTab() {
        start(true);
        // Every entry is {Integer id, Class, Integer tab}; the casts and comparisons in the loop
        // rely on that shape.
        Object[][] links = {
                {R.id.imgAudioStories, AudioStoriesFragment.class, 0},
                {R.id.txtListeningForStarter, AudioStoriesFragment.class, 0},
                {R.id.txtListeningIntermediate, AudioStoriesFragment.class, 1},
                {R.id.txtListeningAdvanced, AudioStoriesFragment.class, 2},
                {R.id.imgConversations, ConversationsFragment.class, 0},
                {R.id.txtConverStarter, ConversationsFragment.class, 0},
                {R.id.imgExpressions, ExpressionsFragment.class, 0},
                {R.id.txtExpressions, ExpressionsFragment.class, 0},
                {R.id.imgSentences, SentencesFragment.class, 0},
                {R.id.txtSentences, SentencesFragment.class, 0},
                {R.id.txtDailyTopics, SpeakingTopicsFragment.class, -1},
                {R.id.imgTalk, EnglishTalkFragment.class, 0},
                {R.id.txtEntertainment, EnglishTalkFragment.class, 0},
                {R.id.txtScience, EnglishTalkFragment.class, 1},
                {R.id.txtSociety, EnglishTalkFragment.class, 2},
                {R.id.txtHealthy, EnglishTalkFragment.class, 3},
                {R.id.txtRelationships, EnglishTalkFragment.class, 4},
                {R.id.txtBiography, EnglishTalkFragment.class, 5},
                {R.id.imgIdioms, CategoryListFragment.class, -1},
                {R.id.txtIdioms, CategoryListFragment.class, -1},
                {R.id.txtIdiomQuiz, IdiomQuizFragment.class, -1},
                {R.id.imgPhrases, DailyExpressionsFragment.class, 0},
                {R.id.txtPhrases, DailyExpressionsFragment.class, 0},
                {R.id.txtPhrasesTitle, DailyExpressionsFragment.class, 0},
                {R.id.txtPhrasesQuiz, DailyExpressionsFragment.class, 2},
        };
        for (Object[] link : links) {
            // The id's resource entry name is passed as the assertion message, so a failure names
            // the link.
            String name = activity.getResources().getResourceEntryName((Integer) link[0]);
            tap((Integer) link[0]);
            assertSame(name, link[1], shown().getClass());
            assertEquals(name, link[2], tab());
            activity.onBackPressed();
            idle();
            assertTrue(name, shown() instanceof HomeFragment);
        }
        // Extra check that the idioms link titles its screen "Idiom Topics".
        tap(R.id.txtIdioms);
        assertEquals("Idiom Topics", title());
    }

    @Test
    public void theMenuOpensBookmarksDictionaryAndSettings() {
        start(true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_bookmarks, 0);
        idle();
        assertSame(LessonLookupFragment2.class, shown().getClass());
        // Bookmarks must open the lookup fragment with the argument "Favorite" set to 1.
        assertEquals(1, shown().getArguments().getInt("Favorite"));
        activity.onBackPressed();
        idle();

        toolbar.getMenu().performIdentifierAction(R.id.action_dictionary, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DictionaryDialog && dialog.isShowing());
        dialog.dismiss();

        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        assertSame(SettingsFragment.class, shown().getClass());
        assertEquals("Settings", title());
    }
}
