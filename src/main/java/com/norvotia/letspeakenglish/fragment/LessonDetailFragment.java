/*
 * Shows one lesson's text and plays its audio, either from a file saved under the app's external
 * files dir or by streaming the lesson's URL, and offers a system download of that file and a
 * favorite toggle in the options menu. onCreateView finds the views, builds a looping MediaPlayer
 * and calls loadLesson, which reads the lesson from the shared database and prepares the local
 * file if one exists. Taps reach onClick: play goes through togglePlayback, either to a
 * synchronous prepare of the local file or to AudioLoadTask, which prepares the URL off the main
 * thread. Download goes through showDownloadDialog and startDownload; a polling thread shows the
 * percent, and DownloadCompleteReceiver swaps the player to the new file. The flags isPaused,
 * isDataSourceSet and isPrepared are shared by these paths, and any failure replaces the player
 * through createMediaPlayer.
 */
package com.norvotia.letspeakenglish.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.DictionaryDialog;
import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Lesson;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

/**
 * Is the click listener for the play, download and dictionary buttons. It also receives the result
 * of the storage permission request that checkStoragePermission makes.
 */
public class LessonDetailFragment extends Fragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set in onAttach before any view or lifecycle code here uses it; the file paths, dialogs,
     * toasts and receiver registration all go through it.
     */
    private FragmentActivity activity;
    private ImageButton playButton;
    private TextView contentText;
    /**
     * Replaced by createMediaPlayer after any failed prepare, and released and set to null in
     * onDestroy. The seek listener and progressUpdater check for null so that they stop once it is
     * gone.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private boolean isFavorite;
    /**
     * True means the next play tap starts playback. togglePlayback flips it before acting, so each
     * failure path must flip it back or set it to true again.
     */
    private boolean isPaused;
    /**
     * Set to true only by a successful AudioLoadTask. While it is true, loadAudio skips preparing
     * and just starts the stream it already has.
     */
    private boolean isPrepared;
    private Lesson lesson;
    private ProgressDialog progressDialog;
    private ImageButton downloadButton;
    private ImageButton dictButton;
    private DownloadManager downloadManager;
    /**
     * Id of the last request this fragment enqueued. Both the polling thread and
     * DownloadCompleteReceiver query this id, not the id carried by the broadcast.
     */
    private long downloadId;
    private String audioFileName;
    private TextView progressText;
    private AsyncTask<String, String, String> loadTask;
    private DownloadCompleteReceiver downloadReceiver;
    private Menu menu;
    /**
     * True once setDataSource has been called on the current player, so that the same player is
     * not given a second source. It is cleared whenever a failure replaces the player.
     */
    private boolean isDataSourceSet;
    /**
     * Written by the polling thread and read inside the runnable that it posts to the UI thread.
     */
    private int downloadPercent;
    /**
     * Position and length are in milliseconds, and both are cast to int for the SeekBar.
     */
    private double currentPosition;
    private Handler handler;
    private double duration;
    /**
     * Works as a flag, 0 or 1: the SeekBar max and listener are set only on the first
     * startPlayback.
     */
    private int seekSetupDone;
    /**
     * Static, so it is shared by every instance; each loadLesson overwrites it with its own
     * lesson's URL.
     */
    private static String audioUrl = "";
    private AdView adView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and
     * progressUpdater runs there. Playback starts paused, with nothing prepared and no source set.
     */
    public LessonDetailFragment() {
        duration = 0;
        currentPosition = 0;
        seekSetupDone = 0;
        handler = new Handler();
        isPaused = true;
        isPrepared = false;
        isDataSourceSet = false;
    }

    /**
     * Same path as getAudioPath: external files dir, then audioFolder, then the file name.
     */
    private boolean isAudioDownloaded() {
        String downloadLocation = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName;
        File file = new File(downloadLocation);
        return file.exists();
    }

    /**
     * Updates the field, the icon and the database together. It needs menu, which
     * onCreateOptionsMenu sets, and it treats item 0 as the bookmark item.
     */
    private void setFavorite(int id, boolean favorite) {
        isFavorite = favorite;
        menu.getItem(0).setIcon(this.getResources().getDrawable(isFavorite ? R.drawable.favorite : R.drawable.infavorite));
        AppUtils.mainDatabase.setFavorite(id, favorite);
    }

    private void updateFavoriteIcon() {
        // Only the stored string "1", compared ignoring case, counts as a favorite; any other
        // value, including an empty one, shows the other icon.
        if (!AppUtils.mainDatabase.getFavorite(getArguments().getInt("LessonID")).equalsIgnoreCase("1")) {
            isFavorite = false;
            menu.getItem(0).setIcon(this.getResources().getDrawable(R.drawable.infavorite));
        } else {
            isFavorite = true;
            menu.getItem(0).setIcon(this.getResources().getDrawable(R.drawable.favorite));
        }
    }

    /**
     * Turns the DownloadManager status and reason codes of the cursor's current row into the text
     * of a toast. The reason stays empty for pending, running and successful downloads, and for
     * codes not listed. For example, STATUS_FAILED with ERROR_INSUFFICIENT_SPACE shows "FAILED
     * ERROR_INSUFFICIENT_SPACE".
     */
    private void handleDownloadStatus(Cursor cursor) {
        String statusText = "";
        String reason = "";
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int reasonNo = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                statusText = "FAILED";
                switch (reasonNo) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        reason = "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        reason = "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        reason = "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        reason = "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        reason = "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        reason = "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        reason = "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        reason = "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        reason = "ERROR_UNKNOWN";
                        break;
                }
                break;

            case DownloadManager.STATUS_PAUSED:
                statusText = "STATUS_PAUSED";
                switch (reasonNo) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        reason = "PAUSED_QUEUED_FOR_WIFI";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        reason = "PAUSED_UNKNOWN";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        reason = "PAUSED_WAITING_FOR_NETWORK";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        reason = "PAUSED_WAITING_TO_RETRY";
                        break;
                }
                break;

            case DownloadManager.STATUS_PENDING:
                statusText = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "Download Complete.";
                break;
        }

        // startDownload disabled play, so play is enabled again whatever the outcome.
        playButton.setEnabled(true);

        // Success is detected by comparing the status text, so this check depends on the literal
        // set for STATUS_SUCCESSFUL above.
        if (statusText.equalsIgnoreCase("download complete.")) {
            downloadButton.setImageResource(R.drawable.download_disabled);
            Toast toast = Toast.makeText(activity, statusText + " ", Toast.LENGTH_LONG);
            toast.show();

            // A playing player is stopped and its icon reset first. The player is then replaced
            // and prepared synchronously on the new file, so the next tap plays the local copy
            // instead of the stream.
            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    isPaused = true;
                    playButton.setImageResource(R.drawable.play_button);
                }
                createMediaPlayer();
                try {
                    // Set before the calls; if prepare throws, it is cleared with a new player, so
                    // togglePlayback sets the source again.
                    isDataSourceSet = true;
                    mediaPlayer.setDataSource(getAudioPath());
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    isDataSourceSet = false;
                    createMediaPlayer();
                }
            }

        } else {
            Toast toast = Toast.makeText(activity, statusText + " " + reason, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Checks the network and then the permission, removes any old copy, and then refuses to
     * enqueue if a download of the same file name is already active. Otherwise it enqueues the
     * download into the external files dir and starts a thread that polls its progress. Any
     * exception re-enables play and shows its message.
     */
    private void startDownload() {
        try {
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showAlert(activity, "Network unavailable!");
                return;
            }

            // Without the permission this only asks for it and returns. The download starts on a
            // later tap, once onRequestPermissionsResult has set the flag.
            if (!AppUtils.storagePermissionGranted) {
                AppUtils.storagePermissionGranted = checkStoragePermission();
                if (!AppUtils.storagePermissionGranted)
                    return;
            }

            // The deletion happens before the queue check, whatever that check then finds.
            deleteAudioFile();

            String directory = (AppUtils.audioFolder + "/");
            DownloadManager.Query statusQuery = new DownloadManager.Query();
            // The status flags are combined with a bitwise OR, so the query matches paused,
            // pending or running downloads.
            statusQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                    DownloadManager.STATUS_PENDING |
                    DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(statusQuery);
            boolean isDownloading = false;
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);

            // The file name part of each listed download's URI is compared, ignoring case, with
            // this lesson's file name; one match is enough to block a new request.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                isDownloading = isDownloading || audioFileName.equalsIgnoreCase(
                        AppUtils.getFileName(cursor.getString(columnIndex)));
            }

            cursor.close();

            if (!isDownloading) {
                // Play stays disabled until handleDownloadStatus runs for the finished download,
                // or until the outer catch runs.
                playButton.setEnabled(false);

                Uri downloadUri = Uri.parse(audioUrl);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                // Wi-Fi and mobile networks are allowed, but not while roaming.
                request.setAllowedOverRoaming(false);
                request.setTitle("Let's Speak English");
                request.setDescription("Downloading...");
                // The relative path audioFolder/fileName under the external files dir is the same
                // path that isAudioDownloaded and getAudioPath build.
                request.setDestinationInExternalFilesDir(activity, null, directory + audioFileName);

                downloadId = downloadManager.enqueue(request);

                // Polls the download and shows its progress until it succeeds, fails or is removed.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        boolean downloading = true;

                        while (downloading) {

                            try {

                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);

                                Cursor cursor = downloadManager.query(query);

                                if (cursor.getCount() >= 1 && cursor.moveToFirst()) {

                                    // These columns are read with getInt, so sizes are held as
                                    // ints.
                                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                    // A successful or failed status ends this loop. Any exception
                                    // breaks out of it and stops the progress updates.
                                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                        downloading = false;
                                    }

                                    // The total is checked because it is not positive until the
                                    // size is known; the check also avoids a division by zero.
                                    if (bytesTotal > 0) {
                                        // The long cast keeps bytes × 100 from overflowing an int
                                        // for files above about 21 MB. For example, 3,000,000 of
                                        // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25,
                                        // shown as "25%".
                                        downloadPercent = (int) ((long) bytesDownloaded * 100l / bytesTotal);

                                        // The TextView may only be changed on the UI thread, so
                                        // the update is posted there.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                progressText.setText(String.valueOf(downloadPercent) + "%");
                                            }
                                        });
                                    }
                                } else {
                                    // No row: the download was removed.
                                    downloading = false;
                                }

                                cursor.close();
                                // The download is queried again after 100 ms.
                                Thread.sleep(100);

                            } catch (Exception e) {
                                break;
                            }
                        }

                    }
                }).start();

            } else {
                AppUtils.showAlert(activity, "Audio is being downloaded.");
            }

        } catch (Exception e) {
            playButton.setEnabled(true);
            AppUtils.showAlert(activity, e.getMessage());
        }

    }

    /**
     * If the file already exists, this asks before downloading again; "Yes" leads to
     * startDownload, which deletes the old file and fetches it again. If the file does not exist,
     * the download starts at once.
     */
    private void showDownloadDialog() {
        try {
            if (isAudioDownloaded()) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                startDownload();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                builder.setMessage("Audio was downloaded. Download it again?")
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener)
                        .show();
            } else {
                startDownload();
            }
        } catch (Exception e) {
            AppUtils.showAlert(activity, e.getMessage());
        }
    }

    private String getAudioPath() {
        String downloadLocation = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName;
        return downloadLocation;
    }

    /**
     * Adds a banner to the container that hides itself when loading fails and shows itself when
     * loading succeeds. NoClassDefFoundError is caught separately because it is an Error, which
     * the Exception clause would not catch.
     */
    private void setupAdView(View view) {
        try {
            LinearLayout adContainer = view.findViewById(R.id.adViewContainer);
            // Create a banner ad.
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                   adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            adView.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // The size is set before loadAd, because an AdView needs a size before it loads.
            AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception ex) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    private void loadLesson() {
        lesson = AppUtils.mainDatabase.getLesson(getArguments().getInt("LessonID"));
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setToolbarTitle(lesson.title.replace("@x@", "\""));

        String content = lesson.content.replace("@x@", "\"");
        if (getArguments().getString("Category").equalsIgnoreCase("100 common sentences"))
            contentText.setText(content);
        else
            contentText.setText(Html.fromHtml(content));

        audioUrl = lesson.audioUrl;
        audioFileName = AppUtils.getFileName(audioUrl);
        // The SeekBar stays disabled until startPlayback enables it.
        seekBar.setEnabled(false);

        File audioFile = new File(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName);
        // onCreateView sets AppUtils.streamingEnabled to true just before calling this method, so
        // from there the second branch is taken.
        if (!AppUtils.streamingEnabled) {
            // Play is disabled only when the file is missing.
            if (!audioFile.exists() && !audioFile.isFile()) {
                playButton.setEnabled(false);
            } else {
                try {
                    mediaPlayer.setDataSource(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                }
            }
        } else {
            boolean audioDownloaded = this.isAudioDownloaded();
            try {
                if (audioDownloaded) {
                    // The flag is set before the calls; if they throw, the catch clears it and
                    // replaces the player.
                    isDataSourceSet = true;
                    mediaPlayer.setDataSource(this.getAudioPath());
                    mediaPlayer.prepare();
                } else {
                    // The task is only created here, not run. loadAudio creates and runs a new
                    // task on the first play tap, and the dialog's cancel listener cancels
                    // whichever task is stored.
                    loadTask = new AudioLoadTask();
                }
            } catch (Exception ex) {
                isDataSourceSet = false;
                createMediaPlayer();
            }
        }
    }

    private void pauseAudio() {
        mediaPlayer.pause();
    }

    // Starts/resumes playback and syncs the SeekBar.
    private void startPlayback() {
        playButton.setImageResource(R.drawable.pause_button);

        // The player is rebuilt here only when it is null.
        ensureMediaPlayer();

        mediaPlayer.start();
        // Duration and position are read after start so the SeekBar shows where playback resumed.
        duration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();

        // The max is set only on the first start, so later calls, even on a replaced player, keep
        // the first duration as the max.
        if (seekSetupDone == 0) {
            seekBar.setMax((int) duration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Not used.
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Not used.
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (mediaPlayer != null) {
                        // Only drags by the user seek. The setProgress calls from progressUpdater
                        // report fromUser as false, so they do not cause a seek.
                        if (fromUser) {
                            mediaPlayer.seekTo(progress);
                        }
                    }
                }
            });
            seekSetupDone = 1;
        }

        seekBar.setEnabled(true);
        seekBar.setProgress((int) currentPosition);
        // The first tick runs 100 ms later; from then on each tick posts the next one.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Moves the SeekBar to the player's position every 100 ms. The chain ends when the player
     * becomes null, or when onStop removes the callback.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int) currentPosition);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * isPaused is flipped first: from true, a tap starts playback, and from false, it falls
     * through to pause. In streaming mode, an existing local file is given to the player once and
     * prepared synchronously; otherwise loadAudio streams the URL. For example, the first tap
     * flips true to false and plays, and the second flips it back and pauses.
     */
    private void togglePlayback() {
        isPaused = !isPaused;
        if (!AppUtils.streamingEnabled) {
            if (!isPaused) {
                playButton.setImageResource(R.drawable.pause_button);
                startPlayback();
                return;
            }
        } else {
            if (!isPaused) {
                String audioPath = getAudioPath();
                File audio = new File(audioPath);

                if (audio.exists()) {
                    try {
                        if (!isDataSourceSet) {
                            isDataSourceSet = true;
                            mediaPlayer.setDataSource(audioPath);
                            mediaPlayer.prepare();
                        }
                        playButton.setImageResource(R.drawable.pause_button);
                        startPlayback();
                    } catch (Exception ex) {
                        // A new player and a cleared flag let the next tap set the source again.
                        isPaused = true;
                        playButton.setImageResource(R.drawable.play_button);
                        isDataSourceSet = false;
                        createMediaPlayer();
                        AppUtils.showAlert(activity, "Audio could not be played.");
                    }
                } else {
                    // The stream type is set before loadAudio gives the player its URL source.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    loadAudio();
                }
                return;
            }
        }

        playButton.setImageResource(R.drawable.play_button);
        pauseAudio();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPlay:
                togglePlayback();
                break;
            case R.id.imgDownload:
                showDownloadDialog();
                break;
            case R.id.imgDict:
                showDictionary();
                break;
        }
    }

    /**
     * Only the first result is checked and the request code is ignored. Setting the flag lets the
     * next download tap go ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppUtils.storagePermissionGranted = true;
        }
    }

    /**
     * Prepares the stream off the UI thread, with the URL as args[0]. On an exception it replaces
     * the player and returns a message, which onPostExecute shows.
     */
    class AudioLoadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                if (!isCancelled()) {
                    mediaPlayer.setDataSource(args[0]);
                    mediaPlayer.prepare();
                }
            } catch (Exception e) {
                createMediaPlayer();
                return "Audio could not be loaded.";
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is cancelable; cancelling it calls loadTask.cancel(true), which leads to
            // onCancelled instead of onPostExecute.
            progressDialog.show();
        }

        /**
         * A non-null string is the error of a failed prepare: nothing plays, and the next tap
         * loads again.
         */
        @Override
        protected void onPostExecute(String string) {
            progressDialog.dismiss();
            if (string != null) {
                // togglePlayback had set isPaused to false, so flipping it makes it true again.
                isPaused = !isPaused;
                AppUtils.showAlert(activity, string);
                return;
            }
            isPrepared = true;
            startPlayback();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs after a cancel. It undoes the pause flip from togglePlayback and drops the possibly
         * half-prepared player, so the next tap loads the stream again.
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            isPrepared = false;
            isPaused = !isPaused;
            createMediaPlayer();
        }
    }

    /**
     * A prepared stream is only resumed; otherwise a new task is started with the static audioUrl.
     */
    private void loadAudio() {
        if (!isPrepared) {
            loadTask = new AudioLoadTask();
            loadTask.execute(audioUrl);
        } else {
            startPlayback();
        }
    }

    /**
     * Builds the same path as getAudioPath. The boolean result of delete is not checked.
     */
    private void deleteAudioFile() {
        String file = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName;
        File audioFile = new File(file);
        if (audioFile.exists())
            audioFile.delete();
    }

    /**
     * The order matters: the views and the player must exist before loadLesson uses them, and the
     * database must be opened before loadLesson reads from it. The receiver registered here is
     * unregistered in onDestroyView. The last lesson is saved under the key "LESSON_" plus the
     * category.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        AppUtils.initMainDatabase(activity.getApplicationContext());
        contentText = rootView.findViewById(R.id.txtContent);
        seekBar = rootView.findViewById(R.id.seekBar1);
        playButton = rootView.findViewById(R.id.imgPlay);
        downloadButton = rootView.findViewById(R.id.imgDownload);
        dictButton = rootView.findViewById(R.id.imgDict);

        progressText = rootView.findViewById(R.id.txtProgress);
        progressText.setText("");

        playButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        dictButton.setOnClickListener(this);
        downloadButton.setVisibility(View.VISIBLE);
        isPrepared = false;
        // Streaming is turned on here, before the stream-type check below and before loadLesson.
        AppUtils.streamingEnabled = true;
        mediaPlayer = new MediaPlayer();
        // Looping is set here and again in createMediaPlayer, so every player loops.
        mediaPlayer.setLooping(true);

        if (AppUtils.streamingEnabled)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        loadLesson();
        progressDialog = new ProgressDialog(activity, R.style.StyledDialog);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading Audio. Please wait...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loadTask != null)
                    loadTask.cancel(true);
            }
        });
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        activity.registerReceiver(downloadReceiver, intentFilter);

        if (isAudioDownloaded()) {
            downloadButton.setImageResource(R.drawable.download_disabled);
        }

        AppUtils.mainDatabase.saveLastLesson("LESSON_" + getArguments().getString("Category"),
                getArguments().getInt("LessonID"));

        setupAdView(rootView);
        return rootView;

    }

    /**
     * The context is stored before super runs; onCreateView and every path here depend on it.
     */
    @Override
    public void onAttach(Context context) {
        activity = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bookmark item flips the current favorite state and saves it.
        switch (item.getItemId()) {
            case R.id.action_bookmark:
                if (isFavorite)
                    this.setFavorite(getArguments().getInt("LessonID"), false);
                else
                    this.setFavorite(getArguments().getInt("LessonID"), true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu is stored before updateFavoriteIcon, which reads item 0 from it.
        inflater.inflate(R.menu.menu_lessondetail, menu);
        this.menu = menu;
        this.updateFavoriteIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showDictionary(){
        DictionaryDialog dictionaryDialog = new DictionaryDialog(activity, "");
        dictionaryDialog.show();
    }
    /**
     * Same setup as in onCreateView: looping, on the music stream. The player it replaces is
     * released.
     */
    private void createMediaPlayer(){
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
        if (AppUtils.streamingEnabled)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Rebuilds the player only when it is null, as it is after onDestroy.
     */
    private void ensureMediaPlayer() {
        if (mediaPlayer == null)
            createMediaPlayer();

    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView.
        activity.unregisterReceiver(downloadReceiver);
        super.onDestroyView();
    }

    /**
     * Destroys the ad, then stops and releases the player. Setting the player to null ends the
     * progressUpdater chain and silences the seek listener.
     */
    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();

        super.onDestroy();

        seekBar = null;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * From API 23 on, this checks the permission at runtime; if it is not granted, it requests it
     * with code 1 and returns false. Below API 23, the permission is granted at install, so it
     * returns true.
     */
    public boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission == PackageManager.PERMISSION_GRANTED)
                return true;

            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

        // Progress updates restart only while audio is playing, starting from the last saved
        // position.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                seekBar.setProgress((int) currentPosition);
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the 100 ms progress updates. onResume restarts them only while audio is playing.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Every completion broadcast leads to a query for downloadId. When that id has no row,
     * moveToFirst is false and nothing is shown.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    handleDownloadStatus(c);
                }
                c.close();
            }
        }
    }
}
