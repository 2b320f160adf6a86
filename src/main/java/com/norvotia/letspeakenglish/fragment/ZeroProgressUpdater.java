/*
 * Shows "0 %" on the row its tracker captured, posted once before polling begins.
 */
package com.norvotia.letspeakenglish.fragment;

class ZeroProgressUpdater implements Runnable {
    final DownloadTracker tracker;

    ZeroProgressUpdater(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        this.tracker.progressText.setText("0 %");
    }
}
