package com.norvotia.letspeakenglish;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does and drives it as a user would; each job's test extends it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void resetSharedState() {
        // The app's static state outlives one test in Robolectric's sandbox.
        AppUtils.mainDatabase = null;
        AppUtils.talkDatabase = null;
        AppUtils.idiomsDatabase = null;
        AppUtils.screenPushed = false;
        AppUtils.storagePermissionGranted = false;
        AppUtils.savedTab = 0;
        AppUtils.requestedTab = 0;
    }

    protected MainActivity start(boolean storageGranted) {
        if (storageGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Taps a drawer item. */
    protected void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps a view of the shown screen. */
    protected void tap(int viewId) {
        View view = activity.findViewById(viewId);
        view.performClick();
        idle();
    }

    /** Runs the main looper until done holds, for at most about 5 s. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether a thread still runs code of one of type's inner classes, such as a download poller. */
    protected static boolean running(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(type.getName() + "$"))
                    return true;
        return false;
    }

    /** Whether the latest alert says message. */
    private static boolean alerted(String message) {
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && message.equals(String.valueOf(shadowOf(alert).getMessage()));
    }

    /**
     * Taps play on a detail screen whose stream cannot be prepared: an error shows, nothing plays,
     * and the next tap loads again.
     */
    protected void streamFailsAndLoadsAgain() throws InterruptedException {
        tap(R.id.imgPlay);
        waitFor(() -> alerted("Audio could not be loaded."));
        android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(((SeekBar) activity.findViewById(R.id.seekBar1)).isEnabled());
        tap(R.id.imgPlay);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error && alerted("Audio could not be loaded."));
    }

    /** Whether a receiver still waits for finished downloads. */
    protected static boolean downloadReceiver() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Robolectric's DownloadManager cursor has no isAfterLast and gives 0 for the byte counts
     * through getInt; its rows are handed on in a full cursor.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Resetter
        public static void reset() {
            ShadowDownloadManager.reset();
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            Cursor c = super.query(query);
            MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            if (c.moveToFirst()) {
                do {
                    rows.addRow(new Object[]{c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)),
                            c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)),
                            c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)), 0,
                            c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                            c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))});
                } while (c.moveToNext());
            }
            return rows;
        }
    }
}
