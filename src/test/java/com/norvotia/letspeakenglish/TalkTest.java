/*
 * Exercises the English Talk section against the bundled talk data. It covers category tabs and
 * search, the detail screen with voice colours, the vocabulary flip, bookmarking and the
 * dictionary dialog, then the visited-row highlight. It also drives downloads through the shadow
 * DownloadManager with permission and network checks, playback from a stream versus a downloaded
 * file, opening a lesson and the bookmark list, and adding talks. Helpers locate a tab's list by
 * its fragment's "Category" argument, map rows to talk ids through the adapter, and write sized
 * files into the audio folder. @Config adds AppTest.Downloads as an extra shadow.
 */
package com.norvotia.letspeakenglish;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.norvotia.letspeakenglish.entities.Lesson;
import com.norvotia.letspeakenglish.entities.Talk;
import com.norvotia.letspeakenglish.fragment.EnglishTalkFragment;
import com.norvotia.letspeakenglish.fragment.TalkDetailFragment;
import com.norvotia.letspeakenglish.fragment.TalkLookupFragment;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AppTest.Downloads.class)
public class TalkTest extends AppTest {
    /**
     * Category codes in tab order: tab(i) selects the tab whose list is list(CODES[i]).
     */
    private static final String[] CODES = {"ent", "sci", "soc", "hea", "rel", "bio"};

    /** The list of the talk tab with this category code. */
    private ListView list(String code) {
        // Scans the shown fragment's child fragments for the one whose "Category" argument matches
        // the code, and fails with AssertionError when none does.
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (code.equals(f.getArguments().getString("Category")))
                return f.getView().findViewById(R.id.lstList);
        throw new AssertionError("no tab " + code);
    }

    private List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Ids come from the adapter's items in order, so they include rows not yet on screen and
        // reflect any search filter.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Talk) list.getAdapter().getItem(i)).id);
        return ids;
    }

    private View row(ListView list, int talkId) {
        // Uses the adapter index as a child index, which holds only while every row is laid out
        // from position 0. An id not in the list gives index -1, for which getChildAt returns
        // null.
        return list.getChildAt(ids(list).indexOf(talkId));
    }

    private void tab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(index).select();
        idle();
    }

    private int color(Spanned text, String word) {
        // Takes the first occurrence of the word and the first ForegroundColorSpan covering it;
        // indexing [0] throws if no span covers it.
        int at = text.toString().indexOf(word);
        return text.getSpans(at, at + word.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private boolean favorite(int id) {
        // A bookmark counts only when both the lesson id and type 1 match, type 1 being what the
        // talk bookmarks in this file are checked against.
        for (Lesson l : AppUtils.mainDatabase.getFavoriteLessons())
            if (l.lessonId == id && l.type == 1)
                return true;
        return false;
    }

    private File audio(String name) {
        // Same folder the app downloads into, so files written here are the ones its download
        // buttons see.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), AppUtils.audioFolder + "/" + name);
    }

    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Ends the app's polling of a queued download. */
    private void finish(long id) {
        // Equal total and so-far sizes of 100 with a successful status make the shadowed query
        // report a completed download.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        request.setTotalSize(100);
        request.setBytesSoFar(100);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void tabsListTheirTalksSearchAndAVisitedTalkShowsItsDetailThenTheHighlight() {
        start(true);
        drawer(R.id.nav_talk);
        assertTrue(shown() instanceof EnglishTalkFragment);
        assertEquals("English Talk", title());
        // topic1 or topic2, newest first
        Integer[][] expected = {{10, 2, 1}, {11, 4, 3}, {6, 5, 2}, {8, 7}, {10, 9}, {12, 11}};
        // Going from tab 5 down to 0 selects each tab before its list is read. A talk can appear
        // in two tabs: talk 10 is in both ent and rel, and talk 2 in both ent and soc.
        for (int i = 5; i >= 0; i--) {
            tab(i);
            assertEquals(CODES[i], Arrays.asList(expected[i]), ids(list(CODES[i])));
        }

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // Only talk 2 in ent matches "FESTIVAL" despite the case difference. A query of a single
        // space brings back all three talks, so whitespace alone does not filter.
        search.setQuery("FESTIVAL", false);
        idle();
        assertEquals(Arrays.asList(2), ids(list("ent")));
        search.setQuery(" ", false);
        idle();
        assertEquals(Arrays.asList(10, 2, 1), ids(list("ent")));

        row(list("ent"), 2).findViewById(R.id.toptext).performClick();
        idle();
        TalkDetailFragment detail = (TalkDetailFragment) shown();
        assertEquals("Music Festivals", title());
        Spanned content = (Spanned) ((TextView) activity.findViewById(R.id.txtContent)).getText();
        assertTrue(content.toString().startsWith("Voice 1: Have you been to a festival?\nVoice 2: Yes"));
        // Each voice gets its own colour; the two values pin down which colour goes with which
        // voice.
        assertEquals(0xFF463DDB, color(content, "Voice 1"));
        assertEquals(Color.RED, color(content, "Voice 2"));

        tap(R.id.imgSwitch);
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());
        ListView vocabulary = activity.findViewById(R.id.lstVocabulary);
        assertEquals(2, vocabulary.getCount());
        // Non-breaking spaces in the rendered entry are turned into plain ones before comparing.
        assertEquals("crowd | noun\na large group of people", ((TextView) vocabulary.getChildAt(0)).getText().toString().replace('\u00a0', ' '));
        tap(R.id.imgSwitch);
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());

        android.view.MenuItem bookmark = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookmark);
        // Calling onOptionsItemSelected directly toggles the bookmark: the first call adds talk 2
        // and the second removes it.
        detail.onOptionsItemSelected(bookmark);
        assertTrue(favorite(2));
        detail.onOptionsItemSelected(bookmark);
        assertFalse(favorite(2));

        tap(R.id.imgDict);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DictionaryDialog);
        ShadowDialog.getLatestDialog().dismiss();

        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof EnglishTalkFragment);
        ListView ent = list("ent");
        // After going back, only the visited talk 2 has the highlight background, while its
        // neighbours 10 and 1 stay white.
        assertEquals(Color.rgb(232, 246, 176), ((ColorDrawable) row(ent, 2).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(ent, 10).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(ent, 1).getBackground()).getColor());
    }

    @Test
    public void listDownloadsWithPermissionAndNetworkAsksWithoutAndRemovesAfterYes() throws IOException {
        // A 10-byte file for talk 1 already exists, so talk 1's button asks to delete instead of
        // downloading.
        File stored = audio("1n.mp3");
        write(stored, 10);
        start(true);
        drawer(R.id.nav_talk);
        ListView ent = list("ent");

        // The first click queues one request whose source and destination both end in "10n.mp3"
        // from talk id 10. A second click while it is queued only shows a toast, and the count
        // stays 1.
        row(ent, 10).findViewById(R.id.btn_download).performClick();
        idle();
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse("http://lessons.example/talk/10n.mp3"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(audio("10n.mp3")), shadowOf(request).getDestination());
        row(ent, 10).findViewById(R.id.btn_download).performClick();
        idle();
        assertEquals("This file is being downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        // Completing request 0 ends the app's polling of it before the next download starts.
        finish(0);

        row(ent, 1).findViewById(R.id.btn_download).performClick();
        idle();
        // No keeps the stored file and Yes deletes it; a third click then downloads to the same
        // path as request 1.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(stored.exists());
        row(ent, 1).findViewById(R.id.btn_download).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(stored.exists());
        row(ent, 1).findViewById(R.id.btn_download).performClick();
        idle();
        assertEquals(Uri.fromFile(stored), shadowOf(downloads().getRequest(1)).getDestination());
        finish(1);

        // With the permission denied, a click asks for it and queues nothing, so the count stays
        // at 2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(ent, 2).findViewById(R.id.btn_download).performClick();
        idle();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(2, downloads().getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null active network yields the "Network unavailable!" toast and still no new request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(ent, 2).findViewById(R.id.btn_download).performClick();
        idle();
        assertEquals("Network unavailable!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void detailStreamsWithoutAFileDownloadsAndThenPlaysTheDownloadedFile() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given and answers each with a 4321 ms duration;
        // talk 2's stream URL is separately registered to fail with an IOException.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(4321, 0);
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example/talk/2n.mp3"), new IOException("no stream"));
        start(true);
        drawer(R.id.nav_talk);
        row(list("ent"), 10).findViewById(R.id.bottomtext).performClick();
        idle();
        assertEquals("First Date", title());

        tap(R.id.imgPlay);
        SeekBar seek = activity.findViewById(R.id.seekBar1);
        // The seek bar is enabled once the player is prepared. With no local file yet, the only
        // source so far is talk 10's stream, and the bar's max takes the 4321 duration.
        waitFor(() -> seek.isEnabled());
        assertEquals(Arrays.asList(DataSource.toDataSource("http://audio.example/talk/10n.mp3")), sources);
        assertEquals(4321, seek.getMax());
        tap(R.id.imgPlay);

        tap(R.id.imgDownload);
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse("http://audio.example/talk/10n.mp3"), shadowOf(request).getUri());
        File file = audio("10n.mp3");
        assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());
        // Marks the request done, writes 1500 bytes at its destination and broadcasts completion;
        // the detail then toasts and switches its source to the local path, the last one recorded.
        finish(0);
        write(file, 1500);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download Complete. ", ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));

        // The file now exists, so the download button asks first; No leaves the request count at 1
        // and keeps the file.
        tap(R.id.imgDownload);
        assertEquals("Audio was downloaded. Download it again?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, downloads().getRequestCount());
        assertTrue(file.exists());

        activity.onBackPressed();
        idle();
        // After leaving the detail, downloadReceiver() reports false.
        assertFalse(downloadReceiver());
        sources.clear();
        row(list("ent"), 10).findViewById(R.id.toptext).performClick();
        idle();
        tap(R.id.imgPlay);
        // Reopened, talk 10 plays from the downloaded path only, not from the stream.
        assertEquals(Arrays.asList(DataSource.toDataSource(file.getPath())), sources);
        assertEquals(4321, ((SeekBar) activity.findViewById(R.id.seekBar1)).getMax());

        // A stream that cannot be prepared shows an error, plays nothing and loads again on the
        // next press; a failed download ends its polling.
        activity.onBackPressed();
        idle();
        row(list("ent"), 2).findViewById(R.id.toptext).performClick();
        idle();
        streamFailsAndLoadsAgain();
        tap(R.id.imgDownload);
        // The second download, request 1, is set to FAILED while TalkDetailFragment is running,
        // and the test waits for it to stop.
        waitFor(() -> running(TalkDetailFragment.class));
        shadowOf(downloads().getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> !running(TalkDetailFragment.class));
    }

    @Test
    public void detailOpensALessonAndTheListOpensTheBookmarkedTalks() {
        start(true);
        Bundle lesson = new Bundle();
        lesson.putInt("LessonID", 1);
        lesson.putString("Category", "Listening1");
        // A LessonID with the "Listening1" category makes the detail show a lesson ("My Family")
        // instead of a talk; its bookmark is then checked with isFavorite(1, 0).
        activity.replaceFragment(TalkDetailFragment.class, "", lesson);
        idle();
        assertEquals("My Family", title());
        ((TalkDetailFragment) shown()).onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookmark));
        assertTrue(AppUtils.mainDatabase.isFavorite(1, 0));

        // A talk bookmark written straight to the database; the lookup opened with Favorite=1 and
        // an empty category lists only its id 3.
        AppUtils.mainDatabase.updateFavorite(true, 3, "Space Travel", "Could we live on Mars?", 1);
        Bundle favorites = new Bundle();
        favorites.putInt("Favorite", 1);
        favorites.putString("Category", "");
        activity.replaceFragment(TalkLookupFragment.class, "", favorites);
        idle();
        assertEquals(Arrays.asList(3), ids(shown().getView().findViewById(R.id.lstList)));
    }

    @Test
    public void addedTalksJoinTheirTabsOnceAndRaiseTheLastId() {
        start(true);
        // 12 is the highest id in the bundled talk data, matching the largest id expected in the
        // tabs above.
        assertEquals(12, AppUtils.talkDatabase.getLastTalkId());
        AppUtils.talkDatabase.addTalk(new Talk(13, "Old Title", "d", "hea", "", "Voice 1: Hi", "hi|interjection|hello"));
        // Adding id 13 a second time leaves one row showing the new title, and its second topic
        // "bio" puts it in that tab as well as "hea".
        AppUtils.talkDatabase.addTalk(new Talk(13, "Sleeping Well", "d", "hea", "bio", "Voice 1: Hi\nVoice 10: Bye", "hi|interjection|hello"));
        assertEquals(13, AppUtils.talkDatabase.getLastTalkId());
        drawer(R.id.nav_talk);
        tab(3);
        assertEquals(Arrays.asList(13, 8, 7), ids(list("hea")));
        assertEquals("Sleeping Well", ((TextView) row(list("hea"), 13).findViewById(R.id.toptext)).getText().toString());
        tab(5);
        assertEquals(Arrays.asList(13, 12, 11), ids(list("bio")));
        // Voice 10 gets its own colour, not Voice 1's.
        row(list("bio"), 13).findViewById(R.id.toptext).performClick();
        idle();
        Spanned content = (Spanned) ((TextView) activity.findViewById(R.id.txtContent)).getText();
        // indexOf finds "Voice 1" on the first line, before "Voice 10" appears, so each lookup
        // lands on a different voice's span.
        assertEquals(0xFF463DDB, color(content, "Voice 1"));
        assertEquals(0xFF16B985, color(content, "Voice 10"));

        // Flag 0 is OPEN_READWRITE; emptying the table through a separate connection makes
        // getLastTalkId report 0.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(activity.getFilesDir(), "talk.db").getPath(), null, 0);
        db.execSQL("DELETE FROM talks");
        db.close();
        assertEquals(0, AppUtils.talkDatabase.getLastTalkId());
    }
}
