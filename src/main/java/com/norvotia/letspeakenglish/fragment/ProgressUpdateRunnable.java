/*
 * Runs on the UI thread to apply the percentage stored in downloadProgress. It writes "N %" into
 * the talk, marks the audio downloaded at 100 or more, and, if the row is on screen, refreshes the
 * row's text and switches its button to the delete icon.
 */
package com.norvotia.letspeakenglish.fragment;

import com.norvotia.letspeakenglish.R;

class ProgressUpdateRunnable implements Runnable {
	final DownloadProgressTask task;

	ProgressUpdateRunnable(final DownloadProgressTask _task) {
		this.task = _task;
	}
	
	@Override
	public void run() {
		this.task.talk.progressText = String.valueOf(this.task.fragment.downloadProgress.get(this.task.position)) + " %";
		if (this.task.fragment.downloadProgress.get(this.task.position) >= 100)
			this.task.talk.audioDownloaded = true;
		
		// Rows out of view are left alone; the adapter shows talk.progressText when they are bound
		// again.
		if (this.task.position >= this.task.listView.getFirstVisiblePosition()
				&& this.task.position <= this.task.listView.getLastVisiblePosition()) {
			this.task.itemView = this.task.fragment.getListItemView(this.task.position, this.task.listView);
			this.task.progressText = this.task.itemView.findViewById(R.id.text_progress);
			this.task.downloadButton = this.task.itemView.findViewById(R.id.btn_download);
			this.task.progressText.setText(this.task.talk.progressText);
			
			if (this.task.fragment.downloadProgress.get(this.task.position) >= 100) {
				if (this.task.downloadButton != null) {
					this.task.downloadButton.setBackgroundResource(R.drawable.delete_file);
					// The text is cleared only in the talk, so "100 %" stays on this row until the
					// row is rebound.
					this.task.talk.progressText = "";
				}
			}
		}
	}
};
