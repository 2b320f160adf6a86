/*
 * Keeps one list row's download progress in step with DownloadManager from a worker thread that
 * LessonLookupFragment starts right after enqueuing. The constructor runs on the UI thread and
 * captures the row's views. run posts ZeroProgressUpdater, then on each poll that knows the total
 * size stores the percentage in the fragment's downloadProgress map before posting a
 * ProgressUpdater, which reads that map and may replace itemView, progressText and downloadButton
 * with a freshly looked-up row.
 */
package com.norvotia.letspeakenglish.fragment;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.entities.Lesson;

/**
 * Polls DownloadManager for one download id every 100 ms until it succeeds, fails or is gone. It
 * records the percentage under the row position and posts each UI update to the UI thread.
 */
class DownloadTracker implements Runnable {
    final LessonLookupFragment fragment;
    final int position;
    final long downloadId;
    final Lesson lesson;
    final ListView listView;
    View itemView;
    TextView progressText;
    ImageButton downloadButton;

    DownloadTracker(LessonLookupFragment f, ListView listView, int position, long downloadId, Lesson lesson) {
        this.fragment = f;
        this.listView = listView;
        this.position = position;
        this.downloadId = downloadId;
        this.lesson = lesson;
        // position is an adapter index, but getChildAt counts only attached children starting at
        // the first visible one; e.g. position 12 with first visible position 9 gives child 2.
        this.itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        this.progressText = itemView.findViewById(R.id.text_progress);
        this.downloadButton = itemView.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {
        try {
            this.fragment.activity.runOnUiThread(new ZeroProgressUpdater(this));

            boolean downloading = true;
            while (downloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(this.downloadId);
                Cursor cursor = this.fragment.downloadManager.query(q);
                // An empty cursor means DownloadManager no longer knows this id, so polling stops
                // without posting any further update.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    break;
                }
                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Status is read before the progress step, so the final poll still stores and
                // posts its percentage before the loop ends.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                }
                // Total size stays non-positive until DownloadManager learns it, so those polls
                // post nothing.
                if (bytes_total > 0) {
                    // Multiplies as a long before dividing: 3,000,000 of 12,000,000 bytes gives
                    // 300,000,000 / 12,000,000 = 25.
                    long dl_progress = bytes_downloaded * 100L / bytes_total;
                    this.fragment.downloadProgress.put(this.position, (int) dl_progress);
                    //Update UI
                    this.fragment.activity.runOnUiThread(new ProgressUpdater(this));
                }
                cursor.close();
                Thread.sleep(100);
            }
        }
        catch (Exception ex) {

        }
    }
}
