/*
 * Starts the app, stamps each of the three copied database files with a fixed modification time,
 * builds a second MainActivity, and expects every stamp unchanged, so a second start leaves
 * databases already copied as they are.
 */
package com.norvotia.letspeakenglish;

import com.norvotia.letspeakenglish.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class StartAgainTest extends AppTest {
    @Test
    public void aSecondStartKeepsTheCopiedDatabases() {
        start(true);
        File[] dbs = {new File(activity.getFilesDir(), "letspeakenglish3.db"),
                new File(activity.getFilesDir(), "idioms.db"), new File(activity.getFilesDir(), "talk.db")};
        for (File db : dbs)
            db.setLastModified(100000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        for (File db : dbs)
            assertEquals(db.getName(), 100000L, db.lastModified());
    }
}
