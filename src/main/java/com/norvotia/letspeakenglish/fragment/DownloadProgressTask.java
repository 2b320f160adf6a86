/*
 * Polls the download manager for one enqueued download and passes its percentage to the list row
 * that started it. The constructor captures that row's views while the row is on screen. run works
 * on a worker thread: it first posts ZeroProgressRunnable to show "0 %". Then, on each pass, it
 * stores the percentage in the fragment's downloadProgress map under the row position and posts
 * ProgressUpdateRunnable, which reads that map on the UI thread. The map entry must be written
 * before the post, because the UI runnable reads it.
 */
package com.norvotia.letspeakenglish.fragment;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.entities.Talk;

/**
 * Background poller for one download. It queries DownloadManager by id every 100 ms until the
 * status is successful or failed, or the download is gone.
 */
class DownloadProgressTask implements Runnable {
	final TalkLookupFragment fragment;
	final ListView listView;
	final int position;
	final long downloadId;
	final Talk talk;
	/**
	 * The row views are not final because ProgressUpdateRunnable looks them up again on the UI
	 * thread each time it runs.
	 */
	View itemView;
	TextView progressText;
	ImageButton downloadButton;

	DownloadProgressTask(final TalkLookupFragment _fragment, final ListView _listView, final int _position, final long _downloadId, final Talk _talk) {
		this.fragment = _fragment;
		this.listView = _listView;
		this.position = _position;
		this.downloadId = _downloadId;
		this.talk = _talk;
		
		// The list only has children for visible rows, so the adapter position is offset by the
		// first visible position; for example, position 7 with first visible 5 is child 2.
		this.itemView = this.listView.getChildAt(this.position - this.listView.getFirstVisiblePosition());
		this.progressText = this.itemView.findViewById(R.id.text_progress);
		this.downloadButton = this.itemView.findViewById(R.id.btn_download);
	}
	
	@Override
	public void run() {
		try {
			this.fragment.activity.runOnUiThread(new ZeroProgressRunnable(this));

			boolean downloadingFlag = true;
            
            while (downloadingFlag) {
            	DownloadManager.Query downloadQuery = new DownloadManager.Query();
	        	downloadQuery.setFilterById(this.downloadId);
	        	Cursor downloadCursor = this.fragment.downloadManager.query(downloadQuery);
            	
            	// An empty cursor means the download manager no longer knows this id, so polling
            	// stops.
            	if (!downloadCursor.moveToFirst()) {
            		downloadCursor.close();
            		break;
            	}
                int bytesDownloaded = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int bytesTotal = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                
                int status = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // The loop ends only after this pass, so a finished download still publishes its
                // final percentage.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    downloadingFlag = false;
                }

                // The total size stays at zero or below until it is known, and skipping the pass
                // then avoids dividing by zero. The 100l makes the product a long: 512 of 2048
                // bytes gives 51200 / 2048 = 25.
                if (bytesTotal > 0) {
                	this.fragment.downloadProgress.put(this.position, (int)((bytesDownloaded * 100l) / bytesTotal));
                	this.fragment.activity.runOnUiThread(new ProgressUpdateRunnable(this));
                }
                
                downloadCursor.close();
                Thread.sleep(100);
            }
		} catch (Exception ex) {
			
		}
	}
	
}
