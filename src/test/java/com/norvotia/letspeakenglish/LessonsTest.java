/*
 * Tests the lesson lists, their per-row audio download buttons, the lesson detail screen's
 * playback, download and bookmark, and favourites that hold both lessons and talks. Media info and
 * prepare exceptions are registered on Robolectric's ShadowMediaPlayer for each data source before
 * start. Download progress and status are set on the ShadowDownloadManager request the app queued.
 * list, row and rows find the ListView of the shown screen, reaching into the pager's current page
 * when there is one. The @Config adds AppTest.Downloads as an extra shadow.
 */
package com.norvotia.letspeakenglish;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvotia.letspeakenglish.fragment.AudioStoriesFragment;
import com.norvotia.letspeakenglish.fragment.LessonDetailFragment;
import com.norvotia.letspeakenglish.fragment.TalkDetailFragment;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6, 7 and 10: lesson lists, their audio, lesson detail and favourites. */
@Config(shadows = AppTest.Downloads.class)
public class LessonsTest extends AppTest {
    /**
     * Set by the create listener to the last MediaPlayer the app creates, so a test can inspect
     * the one the detail screen plays.
     */
    private MediaPlayer player;

    @Test
    public void listsShowTheirCategorySearchAndHighlightTheLastOpened() {
        start(true);
        drawer(R.id.nav_audiostories);
        assertEquals(Arrays.asList("My Family", "At the Park", "My Cat"), rows());
        tab(2);
        assertEquals(Arrays.asList("The Old Lighthouse", "City of Bridges", "The Inventor"), rows());
        tab(0);
        search("PARK");
        assertEquals(Arrays.asList("At the Park"), rows());
        search(" ");
        assertEquals(3, rows().size());
        search("park");
        // With no lesson opened yet, the key lookup must give -1.
        assertEquals(-1, AppUtils.mainDatabase.findLessonIdByKey("LESSON_Listening1"));
        open(0);
        assertTrue(shown() instanceof LessonDetailFragment);
        assertEquals("At the Park", title());
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof AudioStoriesFragment);
        // After opening "At the Park" and pressing Back, the list must show all three rows again,
        // with only that lesson's row, row 1, tinted green.
        assertEquals(3, rows().size());
        assertEquals(Color.WHITE, background(0));
        assertEquals(Color.rgb(208, 255, 208), background(1));

        drawer(R.id.nav_conversations);
        assertEquals(Arrays.asList("At the Restaurant", "Asking the Way", "At the Doctor"), rows());
        drawer(R.id.nav_expressions);
        assertEquals(Arrays.asList("Greetings", "Thanks", "Asking for Help"), rows());
        drawer(R.id.nav_sentences);
        assertEquals(Arrays.asList("Shopping", "Travel", "Weather"), rows());
        tab(1);
        assertEquals(Arrays.asList("Saying \"Sorry\"", "Time", "The \"Big\" Day"), rows());
    }

    @Test
    public void listDownloadsToTheAudioFolderAndRemovesADownloadedFile() throws Exception {
        File file = audioFile("11.mp3");
        start(true);
        drawer(R.id.nav_conversations);
        row(0).findViewById(R.id.btn_download).performClick();
        idle();
        ShadowDownloadManager.ShadowRequest request = request();
        assertEquals("https://audio.example/lessons/10.mp3", request.getUri().toString());
        assertEquals(new File(activity.getExternalFilesDir(null), "audio/10.mp3").getPath(), request.getDestination().getPath());
        // 100 of 400 bytes must show as "25 %"; waitFor retries the check because the row is
        // updated asynchronously.
        request.setTotalSize(400);
        request.setBytesSoFar(100);
        waitFor(() -> "25 %".equals(((TextView) row(0).findViewById(R.id.text_progress)).getText().toString()));
        request.setBytesSoFar(400);
        // Marking the request successful must turn row 0's button into the delete icon.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> res(row(0).findViewById(R.id.btn_download).getBackground()) == R.drawable.delete_file);

        View remove = row(1).findViewById(R.id.btn_download);
        assertEquals(R.drawable.delete_file, res(remove.getBackground()));
        remove.performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(file.exists());
        assertEquals("Do you want to remove this lesson's audio?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(R.drawable.cloud_download, res(row(1).findViewById(R.id.btn_download).getBackground()));

        // With the storage permission denied, the third row must ask for it and queue nothing, so
        // the request count stays at 1, row 0's request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(2).findViewById(R.id.btn_download).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void detailShowsPlainTextStreamsSeeksAndBookmarksIntoFavourites() throws Exception {
        String url = "https://audio.example/lessons/13.mp3";
        // A 60000 ms duration is registered for lesson 13's stream, and an IOException for lesson
        // 14's stream, which the failing-stream step relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example/lessons/14.mp3"), new IOException("no stream"));
        start(true);
        drawer(R.id.nav_expressions);
        // A stream that cannot be prepared shows an error, plays nothing and loads again on the
        // next tap; a download that is removed ends its polling.
        open(1);
        streamFailsAndLoadsAgain();
        tap(R.id.imgDownload);
        waitFor(() -> running(LessonDetailFragment.class));
        Cursor queued = downloads().query(new DownloadManager.Query());
        assertTrue(queued.moveToLast());
        // Column 0 of the cursor's last row is the id of the most recently queued download, which
        // is then removed from the manager.
        downloads().remove(queued.getLong(0));
        waitFor(() -> !running(LessonDetailFragment.class));
        activity.onBackPressed();
        idle();
        open(0);
        assertEquals("Greetings", title());
        assertEquals("Hello, how are you?\nI am fine, thank you.\nSee you later.", content().toString());

        tap(R.id.imgPlay);
        waitFor(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        // Calls the listener directly as a user drag to 30000 ms; the player's position must
        // follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition());
        tap(R.id.imgPlay);
        assertFalse(player.isPlaying());

        tap(R.id.imgDict);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DictionaryDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // Bookmarking flips the icon from infavorite to favorite, and the lesson must then appear
        // in the favourites list.
        assertEquals(R.drawable.infavorite, res(bookmark()));
        tap(R.id.action_bookmark);
        assertEquals(R.drawable.favorite, res(bookmark()));
        drawer(R.id.nav_favorite);
        assertEquals(Arrays.asList("Greetings"), rows());
        list().performItemClick(row(0), 0, 0);
        idle();
        assertEquals("Greetings", title());
        assertFalse(content() instanceof Spanned);
        tap(R.id.action_bookmark);
        assertEquals(R.drawable.infavorite, res(bookmark()));
        activity.onBackPressed();
        idle();
        // Unbookmarking from inside favourites and pressing Back must leave the favourites list
        // empty.
        assertEquals(0, rows().size());
        // Each detail screen's receiver went with its view.
        assertFalse(downloadReceiver());
    }

    @Test
    public void detailShowsHtmlPlaysTheLocalFileAndDownloadsAgainAfterAsking() throws Exception {
        // Because 19.mp3 exists locally, Play must use the file path rather than the lesson's URL.
        File file = audioFile("19.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        start(true);
        drawer(R.id.nav_sentences);
        tab(1);
        open(0);
        assertEquals("Saying \"Sorry\"", title());
        assertTrue(content() instanceof Spanned);
        assertEquals("\"I am sorry I am late,\" she said.\nSorry, my mistake.", content().toString().trim());
        tap(R.id.imgPlay);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        tap(R.id.imgDownload);
        // No request may be queued before the user confirms the download again.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertEquals("Audio was downloaded. Download it again?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming must delete the local file and then queue a fresh request for the lesson's
        // URL.
        assertFalse(file.exists());
        ShadowDownloadManager.ShadowRequest request = request();
        assertEquals("https://audio.example/lessons/19.mp3", request.getUri().toString());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is sent by hand, since the shadow download manager does not
        // send it; the screen must toast and disable its download icon.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download Complete. ", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.download_disabled, res(((ImageView) activity.findViewById(R.id.imgDownload)).getDrawable()));
    }

    @Test
    public void favouritesListLessonsAndTalksSearchAndOpenEach() {
        start(true);
        AppUtils.mainDatabase.setFavorite(1, true);
        AppUtils.mainDatabase.updateFavorite(true, 3, "Space Travel", "Could we live on Mars?", 1);
        AppUtils.mainDatabase.updateFavorite(true, 1, "Movie Night", "Choosing a film to watch.", 1);
        // Adding and then removing talk 1 must leave it out, as isFavorite(1, 1) checks, so only
        // talk 3 joins lesson 1 in the list.
        AppUtils.mainDatabase.updateFavorite(false, 1, "Movie Night", "Choosing a film to watch.", 1);
        assertTrue(AppUtils.mainDatabase.isFavorite(3, 1));
        assertFalse(AppUtils.mainDatabase.isFavorite(1, 1));
        drawer(R.id.nav_favorite);
        assertEquals(Arrays.asList("My Family", "Space Travel"), rows());
        // Talk rows show their category in bottomtext.
        assertEquals("Science", ((TextView) row(1).findViewById(R.id.bottomtext)).getText().toString());
        search("space");
        assertEquals(Arrays.asList("Space Travel"), rows());
        list().performItemClick(row(0), 0, 0);
        idle();
        assertTrue(shown() instanceof TalkDetailFragment);
        activity.onBackPressed();
        idle();
        // Back clears the search, so row 0 is "My Family" again and opens a lesson detail.
        list().performItemClick(row(0), 0, 0);
        idle();
        assertTrue(shown() instanceof LessonDetailFragment);
        assertEquals("My Family", title());
        assertEquals("I have a small family. My mother is a nurse and my father is a teacher.", content().toString().trim());
    }

    private ListView list() {
        View root = shown().getView();
        ViewPager pager = root.findViewById(R.id.pager);
        if (pager == null)
            return root.findViewById(R.id.lstList);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the fragment for the current page.
        Fragment page = shown().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        return page.getView().findViewById(R.id.lstList);
    }

    private View row(int position) {
        ListView list = list();
        // getChildAt indexes the laid-out children, so the position is offset by the first visible
        // one; a row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private List<String> rows() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.toptext)).getText().toString());
        return titles;
    }

    private int background(int position) {
        // The cast assumes row backgrounds are plain ColorDrawables, which is how last-opened
        // highlighting is read.
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    private void open(int position) {
        row(position).findViewById(R.id.toptext).performClick();
        idle();
    }

    private void tab(int index) {
        ((TabLayout) shown().getView().findViewById(R.id.tabLayout)).getTabAt(index).select();
        idle();
    }

    private void search(String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, false);
        idle();
    }

    private Drawable bookmark() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookmark).getIcon();
    }

    private CharSequence content() {
        return ((TextView) activity.findViewById(R.id.txtContent)).getText();
    }

    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private File audioFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), AppUtils.audioFolder + "/" + name);
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file is already there, so each test must start
        // without it.
        assertTrue(file.createNewFile());
        return file;
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ShadowDownloadManager.ShadowRequest request() {
        Cursor c = downloads().query(new DownloadManager.Query());
        assertTrue(c.moveToLast());
        // The first shadowOf gives the ShadowDownloadManager, getRequest returns the queued
        // Request for that id, and the second shadowOf wraps it so its size, progress and status
        // can be set.
        return shadowOf(shadowOf(downloads()).getRequest(c.getLong(0)));
    }
}
