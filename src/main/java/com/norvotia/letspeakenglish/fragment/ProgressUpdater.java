/*
 * Runs on the UI thread after each progress poll: copies the percentage from the fragment's map
 * into the lesson's label, marks the lesson downloaded at 100, and, if the row is visible, shows
 * the label or, once complete, the delete icon.
 */
package com.norvotia.letspeakenglish.fragment;

import com.norvotia.letspeakenglish.R;

class ProgressUpdater implements Runnable {
    final DownloadTracker tracker;

    ProgressUpdater(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        //Update progress label
        this.tracker.lesson.progressLabel = String.valueOf(this.tracker.fragment.downloadProgress.get(this.tracker.position)) + " %";
        if (this.tracker.fragment.downloadProgress.get(this.tracker.position) >= 100) {
            this.tracker.lesson.downloaded = true;
        }                           
        //Just update the progress label on a visible row
        if (this.tracker.position >= this.tracker.listView.getFirstVisiblePosition() && this.tracker.position <= this.tracker.listView.getLastVisiblePosition()) {
            this.tracker.itemView = this.tracker.fragment.getLessonRowView(this.tracker.position, this.tracker.listView);
            this.tracker.progressText = this.tracker.itemView.findViewById(R.id.text_progress);
            this.tracker.downloadButton = this.tracker.itemView.findViewById(R.id.btn_download);
            this.tracker.progressText.setText(this.tracker.lesson.progressLabel);
            if (this.tracker.fragment.downloadProgress.get(this.tracker.position) >= 100) {
                if (this.tracker.downloadButton != null) {
                    this.tracker.downloadButton.setBackgroundResource(R.drawable.delete_file);
                    // Cleared after being shown, so later binds show no percentage beside the
                    // delete icon.
                    this.tracker.lesson.progressLabel = "";
                }
            }
        }
    }
}
