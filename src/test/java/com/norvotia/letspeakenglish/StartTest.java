/*
 * Checks that a first start shows the home fragment titled "Home" and leaves each of the three
 * database files non-empty in the app's files directory.
 */
package com.norvotia.letspeakenglish;

import com.norvotia.letspeakenglish.fragment.HomeFragment;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void startShowsHomeAndCopiesTheDatabases() {
        start(true);
        assertTrue(shown() instanceof HomeFragment);
        assertEquals("Home", title());
        for (String name : new String[]{"letspeakenglish3.db", "idioms.db", "talk.db"})
            assertTrue(name, new File(activity.getFilesDir(), name).length() > 0);
    }
}
