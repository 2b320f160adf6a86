/*
 * Posted to the UI thread before polling starts; shows "0 %" in the row view that the task
 * captured.
 */
package com.norvotia.letspeakenglish.fragment;

class ZeroProgressRunnable implements Runnable {
	final DownloadProgressTask task;

	ZeroProgressRunnable(final DownloadProgressTask _task) {
		this.task = _task;
	}
	
	@Override
	public void run() {
		this.task.progressText.setText("0 %");
	}

}
