/*
 * Shows one lesson or talk, plays its audio and downloads that audio for offline use. loadContent
 * reads the fragment arguments to load either a lesson from the database or a serialized talk,
 * renders its text, and derives audioUrl and audioFileName; every later playback, download and
 * file check builds on those two values. The play button prepares the local file when one exists
 * and otherwise streams through StreamTask, while progressUpdater moves the seek bar every 100 ms.
 * Downloads go through DownloadManager: a polling thread shows the percentage, and
 * DownloadCompleteReceiver moves the player onto the finished file. The options menu toggles a
 * favorite kept in the main database.
 */
package com.norvotia.letspeakenglish.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.DictionaryDialog;
import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Lesson;
import com.norvotia.letspeakenglish.entities.Talk;
import com.norvotia.letspeakenglish.entities.VocabWord;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks for the play, download, dictionary and page-switch buttons, and takes the storage
 * permission result.
 */
public class TalkDetailFragment extends Fragment implements OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback  {
	
	private AdView adView;
	private FragmentActivity activity;
	private TextView contentText, progressText;
	private ImageButton playButton, downloadButton, dictButton, switchButton;
	private SeekBar seekBar;
	private Lesson lesson;
	private Talk talk;
	/**
	 * Both are in milliseconds, as MediaPlayer reports them; duration becomes the seek bar's max.
	 */
	private double currentPosition = 0, duration = 0;
	private MediaPlayer mediaPlayer;
	/**
	 * Static, so the value is shared by all instances; loadContent overwrites it each time a view
	 * is created.
	 */
	private static String audioUrl = "";
	/**
	 * 0 until startAudio first sets the seek bar's max and listener, then 1, so that setup runs
	 * once per instance.
	 */
	private int seekBarReady = 0;
	private Handler handler = new Handler();
	/**
	 * paused starts true so the first play press flips it to false and starts audio;
	 * streamPrepared marks that StreamTask has prepared the remote URL on the current player.
	 */
	private boolean paused = true, streamPrepared = false;
	private String audioFileName;
    private Menu optionsMenu;
    private boolean bookmarked;
    private ProgressDialog loadingDialog;
    private AsyncTask<String, String, String> streamTask;
    private ArrayList<VocabWord> vocabList;
    private ListView vocabListView;
    
    /**
     * 0 while the flipper shows the text page, 1 while it shows the vocabulary page.
     */
    private int pageMode = 0;
    private ViewFlipper viewFlipper;
    /**
     * True once a data source is set on the current player, so togglePlay doesn't set a second
     * one.
     */
    private boolean mediaPrepared = false;
    /**
     * Written by the polling thread and read in the posted UI runnable.
     */
    private int downloadPercent;
    /**
     * Id of the most recent enqueued download; the receiver and the polling thread both filter on
     * it.
     */
    private long downloadId;
    private DownloadManager downloadManager;
	private DownloadCompleteReceiver downloadReceiver;

    /**
     * Checks the same path that getAudioPath builds: external files dir, then the audio folder,
     * then audioFileName.
     */
    private boolean isAudioDownloaded(){
    	boolean result = false;

    	String localFile = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName;
    	File fileObj = new File(localFile);
    	if (fileObj.exists() == true){
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Sets the field and the icon of the first menu item before writing to the database, so
     * optionsMenu must already have been stored by onCreateOptionsMenu.
     */
    private void setBookmark(int lessonId, boolean value){
    	bookmarked = value;
		if (bookmarked == true)
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		else
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		// Talks are keyed by talk.id with kind 1, lessons by their id with kind 0, the keys
		// updateBookmarkIcon reads.
		if (talk != null)
			AppUtils.mainDatabase.updateFavorite(bookmarked, talk.id, talk.title, talk.description, 1);
		else
			AppUtils.mainDatabase.setFavorite(lessonId, bookmarked);
    }
    
    /**
     * Reads the favorite flag for the talk (kind 1) or the lesson (kind 0) and syncs both the
     * field and the icon; it needs loadContent to have set talk or lesson first.
     */
    private void updateBookmarkIcon(){
		if (talk != null ? AppUtils.mainDatabase.isFavorite(talk.id, 1) : AppUtils.mainDatabase.isFavorite(lesson.id, 0)){
			bookmarked = true;
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		}
		else {
			bookmarked = false;
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		}
    }

	/**
	 * Receives every download-complete broadcast, but the query by downloadId limits handling to
	 * this fragment's latest download.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				// An empty cursor, such as for a download that was removed, is ignored.
				if (c.moveToFirst()) {
					handleDownloadStatus(c);
				}
				c.close();
			}
		}
	}

	/**
	 * Maps the status and reason columns to text for a toast; reason stays empty unless the status
	 * is FAILED or PAUSED. On success it changes the download icon, stops and replaces any
	 * existing player, and prepares the new one on the local file, so later playback reads from
	 * disk rather than the stream.
	 */
	private void handleDownloadStatus(Cursor c){
		String msg = "", status = "", reason = "";
		int statusInt = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		int reasonInt = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		switch (statusInt) {
			case DownloadManager.STATUS_SUCCESSFUL:
				status = "Download Complete.";
				break;

			case DownloadManager.STATUS_FAILED:
				status = "FAILED";
				switch (reasonInt) {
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
				status="STATUS_PAUSED";
				switch (reasonInt) {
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
				status = "PENDING";
				break;

			case DownloadManager.STATUS_RUNNING:
				status = "RUNNING";
				break;
		}
		// Play is re-enabled for every status because startDownload disabled it when it enqueued
		// the download.
		playButton.setEnabled(true);
		// Compares, ignoring case, against the success text set in the switch above.
		if (!status.equalsIgnoreCase("download complete.")){
            msg = status + " " + reason;
			Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
			toast.show();
		} else {
			downloadButton.setImageResource(R.drawable.downloaded);
			msg = status + " ";
			Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
			toast.show();
            if (mediaPlayer != null){
                if (mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                    paused = true;
                    playButton.setImageResource(R.drawable.play);
                }
                // The player is replaced because the old one may already hold a data source, such
                // as the stream, and setDataSource needs a fresh player.
                resetMediaPlayer();

                try{
                    // This is set before prepare; if prepare throws, it is cleared with a new
                    // player, so togglePlay sets the source again.
                    mediaPrepared = true;
                    mediaPlayer.setDataSource(getAudioPath());
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    mediaPrepared = false;
                    resetMediaPlayer();
                }
            }
		}
	}
	
	/**
	 * Enqueues a DownloadManager download of audioUrl unless a download with the same file name is
	 * already pending, running or paused. An exception at any step shows its message and
	 * re-enables play.
	 */
	private void startDownload(){
		boolean result = false;
		
		try{
			if (AppUtils.isNetworkConnected(activity) == false){
				AppUtils.showAlert(activity, "Network unavailable!");
			} else {
				// Without the permission a press only requests it, and no download starts. Once
				// storagePermissionGranted is true, a press downloads. onRequestPermissionsResult
				// sets it on a grant, and checkStoragePermission returns true right away below API 23.
				if (AppUtils.storagePermissionGranted == false){
					AppUtils.storagePermissionGranted = checkStoragePermission();
				}
				if (AppUtils.storagePermissionGranted == true){
					// Removes any existing copy first, which is what the "download it again"
					// answer in confirmDownload leads to.
					deleteAudioFile();

					// A relative path: setDestinationInExternalFilesDir with a null type places
					// the file under getExternalFilesDir(null), the same place getAudioPath reads.
					String localFile =  AppUtils.audioFolder + "/";
					DownloadManager.Query query = new DownloadManager.Query();
            		// Status flags combine with bitwise OR, so one query returns downloads in any
            		// of the three unfinished states.
            		query.setFilterByStatus(DownloadManager.STATUS_PENDING |
                    		DownloadManager.STATUS_RUNNING |
                    		DownloadManager.STATUS_PAUSED);
            		Cursor cur = downloadManager.query(query);
            		int col = cur.getColumnIndex(DownloadManager.COLUMN_URI);
            		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                		String url = cur.getString(col);
                		// Matches on file name alone, so a second press during a download shows an
                		// alert instead of starting a duplicate.
                		if (audioFileName.equalsIgnoreCase(AppUtils.getFileName(url))) {
                    		result = true;
                    		break;
                		}
            		}
            		cur.close();
				
					if (result == false){
						// Stays disabled until handleDownloadStatus runs on the completion
						// broadcast.
						playButton.setEnabled(false);
						Uri audioUri = Uri.parse(audioUrl);
						DownloadManager.Request request = new DownloadManager.Request(audioUri);
						// Wi-Fi and mobile data are both allowed; roaming is excluded on the next
						// line.
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
						request.setAllowedOverRoaming(false);
						request.setTitle("Let's Speak English");
						request.setDescription("Downloading...");
						request.setDestinationInExternalFilesDir(activity, null, localFile + audioFileName);
						downloadId = downloadManager.enqueue(request);
						
						// Poll the download and show its progress until it completes
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								boolean downloading = true;

								// The loop ends when the status reads successful or failed, when the
								// download is gone, or when a query throws. Other statuses keep it
								// polling, one query every 100 ms.
								while (downloading) {
									try{
										DownloadManager.Query q = new DownloadManager.Query();
										q.setFilterById(downloadId);

										Cursor cursor = downloadManager.query(q);
										if ((cursor.getCount() >= 1) && cursor.moveToFirst()) {
											int bytes_downloaded = cursor.getInt(cursor
													.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
											int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
											int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
											if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
												downloading = false;
											}
											if (bytes_total > 0) {
												// The product is computed as a long so it can't
												// overflow: 3,000,000 of 12,000,000 bytes gives
												// 300,000,000 / 12,000,000 = 25. A total of zero or
												// less, as reported before the size is known, skips
												// the update.
												downloadPercent = (int) ((bytes_downloaded * 100L) / bytes_total);
												// The text view may only be changed on the UI
												// thread, so the update is posted there.
												activity.runOnUiThread(new Runnable(){
													@Override
													public void run(){
														progressText.setText(String.valueOf(downloadPercent) + "%");
													}
												});
											}
										} else {
											downloading = false;
										}
										cursor.close();
										Thread.sleep(100);
									} catch (Exception e){
										// Any exception, including an interrupt during sleep, ends
										// the polling.
										break;
									}
								}
							}
						});		
						
						thread.start();

					} else {
						AppUtils.showAlert(activity, "Audio is being downloaded.");
					}
				}
			}
		} catch(Exception e){
			playButton.setEnabled(true);
			AppUtils.showAlert(activity, e.getMessage());
		}
	}

	/**
	 * Asks before downloading again over an existing file: Yes runs startDownload, which deletes
	 * and fetches the file, and No only closes the dialog. Without a local file it downloads at
	 * once.
	 */
	private void confirmDownload(){
		try{
			if (isAudioDownloaded() == true){
			
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							startDownload();
							break;
						case Dialog.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};

				new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
				.setMessage("Audio was downloaded. Download it again?").setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
				
			} else {
				startDownload();
			}
		} catch(Exception e){
			AppUtils.showAlert(activity, e.getMessage());
		}
	}
    
	/**
	 * The same path that isAudioDownloaded, deleteAudioFile and loadContent build inline.
	 */
	private String getAudioPath(){
		return activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName;
	}
	
	/**
	 * Adds a banner to the container. The listener hides it when loading fails and shows it when
	 * an ad arrives; either catch hides it if setup throws, including NoClassDefFoundError when
	 * the ads library classes are absent.
	 */
	private void loadAd(View v){
		try{
			// Create the Ad view.
			LinearLayout layout = v.findViewById(R.id.adViewContainer);
			adView = new AdView(activity);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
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
			layout.addView(adView);
			
			// Initiate a generic request.
			AdRequest adRequest = new AdRequest.Builder().build();
			
			// The size must be set before loadAd is called, so this comes ahead of the load
			// request.
			AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
			
			// Load the adView with the ad request.
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e){
			if (adView != null){
				adView.setVisibility(View.GONE);
			}
		} catch (Exception e){
			if (adView != null){
				adView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Chooses between a lesson (argument "talk" false, loaded by "LessonID") and a talk passed
	 * whole as "talkobj", sets the text and the audio URL and file name, then prepares playback.
	 * onCreateView calls it only after the views and mediaPlayer exist.
	 */
	private void loadContent(){
		if (getArguments().getBoolean("talk") == false){
			lesson = AppUtils.mainDatabase.getLesson(getArguments().getInt("LessonID"));
			// Stored text holds @x@ where a double quote belongs, and it is restored here.
			String title = lesson.title.replace("@x@", "\"");
			((MainActivity)activity).setToolbarTitle(title);
			String content = lesson.content.replace("@x@", "\"");

			// Lessons in this category are shown as plain text; all others are parsed as HTML.
			if (getArguments().getString("Category").equalsIgnoreCase("100 common sentences")){
				contentText.setText(content);
			} else {
				contentText.setText(Html.fromHtml(content));
			}
			
			audioUrl = lesson.audioUrl;
			audioFileName = AppUtils.getFileName(audioUrl);

		} else {
			
			talk = (Talk) (getArguments().getSerializable("talkobj"));
			((MainActivity)activity).setToolbarTitle(talk.title);
			// Builds HTML for the talk: newlines become <br>, h3 headings become bold lines, and
			// each speaker label gets its own color. The lookahead keeps the Voice 1 pattern from
			// matching the start of "Voice 10", which would otherwise be colored as Voice 1
			// followed by a stray 0.
			String content = talk.content.replace("\n", "<br>")
					.replace("<h3>", "<b>").replace("</h3>", "</b><br>")
					.replaceAll("Voice 1(?![0-9])", "<font color='#463DDB'><b>Voice 1</b></font>")
					.replace("Voice 2", "<font color='Red'><b>Voice 2</b></font>")
					.replace("Voice 3", "<font color='#18C632'><b>Voice 3</b></font>")
					.replace("Voice 4", "<font color='#C64E14'><b>Voice 4</b></font>")
					.replace("Voice 5", "<font color='#BF22C3'><b>Voice 5</b></font>")
					.replace("Voice 6", "<font color='#BBA127'><b>Voice 6</b></font>")
					.replace("Voice 7", "<font color='#37ACBB'><b>Voice 7</b></font>")
					.replace("Voice 8", "<font color='#188DB9'><b>Voice 8</b></font>")
					.replace("Voice 9", "<font color='#848BB9'><b>Voice 9</b></font>")
					.replace("Voice 10", "<font color='#16B985'><b>Voice 10</b></font>");
			contentText.setText(Html.fromHtml(content));
			
			loadVocabulary();
			
			// Talk audio uses the id plus "n.mp3" for both the remote and the local name, so id 42
			// gives the file 42n.mp3.
			audioUrl = "http://audio.example/talk/" + talk.id + "n.mp3";
			audioFileName = talk.id + "n.mp3";
		}

		// Stays disabled until startAudio enables it on the first playback.
		seekBar.setEnabled(false);

		File fileObj = new File(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName);
		
		if (AppUtils.streamingEnabled == false){
			if ((fileObj.exists() == true) || (fileObj.isFile() == true)){
				try {
					mediaPlayer.setDataSource(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName);
					mediaPlayer.prepare();
				} catch (IOException e) {
				}
			} else {
				playButton.setEnabled(false);
			}
		} else {
			// With a local file the player is prepared now. Without one a StreamTask is only
			// created, not run; streamAudio creates and runs its own when play is pressed.
			boolean isDownloaded = isAudioDownloaded();
			
			try {
				if (isDownloaded == true){
		    		mediaPrepared = true;
		    		mediaPlayer.setDataSource(getAudioPath());
		    		mediaPlayer.prepare();
		    	} else {
		    		streamTask = new StreamTask();
		    	}
			} catch (Exception e) {
				// A failure clears the flag and replaces the player, so the next play press sets
				// the file source again.
				mediaPrepared = false;
				resetMediaPlayer();
			}
		}
		
	}
	
	/**
	 * Each line of talk.vocabulary becomes one VocabWord; an empty vocabulary still splits into
	 * one empty line and so one entry.
	 */
	private void loadVocabulary() {
		String[] vocabWords = talk.vocabulary.split("\n");
		vocabList = new ArrayList<>();
		
		for (String str: vocabWords){
			VocabWord word = VocabWord.parse(str);
			vocabList.add(word);
		}
		
		VocabAdapter adapter = new VocabAdapter(activity, R.layout.vocab_row, vocabList);
		vocabListView.setAdapter(adapter);
		
	}

	/**
	 * Renders each word's HTML into a vocab_row, inflating a row only when no recycled view is
	 * given.
	 */
	private class VocabAdapter extends ArrayAdapter<VocabWord> {

		private ArrayList<VocabWord> items;

		public VocabAdapter(Context context, int textViewResourceId, ArrayList<VocabWord> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vocab_row, null);
			}
			VocabWord o = items.get(position);
			if (o != null) {
				TextView topText = v.findViewById(R.id.toptext);
				topText.setText(Html.fromHtml(o.toHtml()));
			}
			return v;
		}
	}

	private void pauseAudio(){
		mediaPlayer.pause();
	}
	
	/**
	 * Sets the stop icon, makes sure a player exists and starts it. On the first call it sets the
	 * seek bar's max to the duration in ms and a listener that seeks only on user drags, so the
	 * updater's own setProgress calls don't seek. It then schedules progressUpdater.
	 */
	private void startAudio() {
		playButton.setImageResource(R.drawable.stop);
		ensureMediaPlayer();

		mediaPlayer.start();
		duration = mediaPlayer.getDuration();
		currentPosition = mediaPlayer.getCurrentPosition();
        if (seekBarReady == 0){
        	seekBar.setMax((int) duration);
  			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (mediaPlayer != null && fromUser) {
						mediaPlayer.seekTo(progress);
					}
				}
			});
			seekBarReady = 1;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress((int) currentPosition);
		// Each call posts one more updater; after that the updater reschedules itself.
		handler.postDelayed(progressUpdater, 100);
	}
	
	/**
	 * Flips paused first and then acts on the new value. In streaming mode a local file takes
	 * precedence: it is prepared once (tracked by mediaPrepared) and played; without a file, the
	 * URL is streamed.
	 */
	private void togglePlay(){
		paused = !paused;
		
		if (AppUtils.streamingEnabled == false){

			if (paused == false){
				playButton.setImageResource(R.drawable.stop);
	    		startAudio();
			} else {
				playButton.setImageResource(R.drawable.play);
				pauseAudio();
			}
		} else {
			if (paused == false){
				String localFilePath = getAudioPath();
				File fileObj = new File(localFilePath); 
				if (fileObj.exists() == true){
					try{
						if (mediaPrepared == false){
				    		mediaPrepared = true;
				    		mediaPlayer.setDataSource(localFilePath);
				    		mediaPlayer.prepare();
						}
			    		playButton.setImageResource(R.drawable.stop);
			    		startAudio();
					} catch(Exception e){
						// A new player and a cleared flag let the next press set the source again.
						paused = true;
						playButton.setImageResource(R.drawable.play);
						mediaPrepared = false;
						resetMediaPlayer();
						AppUtils.showAlert(activity, "Audio could not be played.");
					}
				} else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // First the stream type is set for network playback, then streamAudio prepares
                    // and starts.
                    streamAudio();
				}
			} else {
				playButton.setImageResource(R.drawable.play);
				pauseAudio();
			}
		}
	}

	/**
	 * On the first press a StreamTask prepares the URL off the UI thread and starts playback in
	 * onPostExecute; once streamPrepared is true, later presses resume the prepared player
	 * directly.
	 */
	private void streamAudio(){
    	if (streamPrepared == false){
    		streamTask = new StreamTask();
    		streamTask.execute(audioUrl);
    	} else {
    		startAudio();
    	}
	}
	
	private void deleteAudioFile(){
		String localFile = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + audioFileName;
		File fileObj = new File(localFile);
		if (fileObj.exists() == true){
			fileObj.delete();
		}
	}
	
	// The player it replaces is released.
	private void resetMediaPlayer(){
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		// Every player this fragment creates loops, so playback restarts from the beginning when
		// it reaches the end.
		mediaPlayer.setLooping(true);
        if (AppUtils.streamingEnabled)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	private void showDictionary(){
		DictionaryDialog dicDialog = new DictionaryDialog(activity, "");
		dicDialog.show();
	}
	
	/**
	 * pageMode tracks which flipper child is showing, and the switch icon changes with each flip.
	 */
	private void togglePage(){
		if (pageMode == 0){
			pageMode = 1;
			switchButton.setImageResource(R.drawable.talkpage);
			viewFlipper.showNext();
		} else {
			pageMode = 0;
			switchButton.setImageResource(R.drawable.wordpage);
			viewFlipper.showPrevious();
		}
	}

	// Creates the player only if it was released
	private void ensureMediaPlayer(){
		// Uses the same setup as resetMediaPlayer and leaves an existing player untouched.
		if (mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			if (AppUtils.streamingEnabled)
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Below API 23 permissions are granted at install time, so it returns true. Otherwise, without
	 * the grant, it requests the permission with code 1 and returns false; the answer arrives
	 * later through onRequestPermissionsResult.
	 */
	public boolean checkStoragePermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
				return true;
			}
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			return false;
		}
		return true;
	}

	@Override
	public void onAttach(Context activity) {
		// Every other method reads this field, and the cast requires a FragmentActivity host;
		// loadContent also casts it to MainActivity.
		this.activity = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu would not be called.
		setHasOptionsMenu(true);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_lessondetail, menu);
		// Kept so setBookmark and updateBookmarkIcon can change item 0, the bookmark entry.
		optionsMenu = menu;
		updateBookmarkIcon();
		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_talkdetail, container, false);
		
		// The database must be ready before loadContent reads the lesson from it below.
		AppUtils.initMainDatabase(activity.getApplicationContext());
		contentText = v.findViewById(R.id.txtContent);
		seekBar = v.findViewById(R.id.seekBar1);
		playButton = v.findViewById(R.id.imgPlay);
		downloadButton = v.findViewById(R.id.imgDownload);
		dictButton = v.findViewById(R.id.imgDict);
		vocabListView = v.findViewById(R.id.lstVocabulary);
		switchButton = v.findViewById(R.id.imgSwitch);
		progressText = v.findViewById(R.id.txtProgress);
		progressText.setText("");
		pageMode = 0;
		switchButton.setImageResource(R.drawable.wordpage);

		playButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		dictButton.setOnClickListener(this);
		viewFlipper = v.findViewById(R.id.viewflipper);
		v.findViewById(R.id.imgSwitch).setOnClickListener(this);

		downloadButton.setVisibility(View.VISIBLE);
		
		streamPrepared = false;
		
		// Streaming mode is forced on, so loadContent and togglePlay take their streaming
		// branches.
		AppUtils.streamingEnabled = true;
		// The player must exist before loadContent, which sets its data source.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);
        if (AppUtils.streamingEnabled)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		loadContent();
		
		// Created after loadContent; only StreamTask.onPreExecute shows it, and that runs only
		// when a task executes. Cancelling the dialog cancels the task, whose onCancelled then
		// resets playback state.
		loadingDialog = new ProgressDialog(activity, R.style.StyledDialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading Audio. Please wait...");
		loadingDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (streamTask != null){
					streamTask.cancel(true);
				}
			}
		});
		
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        // The receiver is registered here and unregistered in onDestroyView, so completion is
        // handled only while this fragment's view exists.
        activity.registerReceiver(downloadReceiver, intentFilter);
        
        if (isAudioDownloaded() == true)
        	downloadButton.setImageResource(R.drawable.downloaded);
        
        // Stores the talk id as the last visit under a key built from the category.
        if (getArguments().getBoolean("talk") == true)
        	AppUtils.mainDatabase.saveConvoLastVisit("SPOTLIGHT_" + getArguments().getString("Category"), talk.id);
        
        loadAd(v);
		
		return v;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView.
		activity.unregisterReceiver(downloadReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Releases the ad, then stops and releases the player; setting mediaPlayer to null also
		// stops progressUpdater from rescheduling.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
		seekBar = null;
		if (mediaPlayer != null){
			if (mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			} 
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Copies the player position to the seek bar every 100 ms.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	    	if (mediaPlayer != null){
                currentPosition = mediaPlayer.getCurrentPosition();
	        	seekBar.setProgress((int) currentPosition);
	        	// This reschedules itself every 100 ms while a player exists. onStop removes it, and
	        	// it stops once mediaPlayer is null.
	        	handler.postDelayed(this, 100);
	    	}
	    }
	};
	
	@Override
	public void onClick(View v) {
		// All four buttons share this listener, and the view id picks the action.
		switch(v.getId()){
		case R.id.imgPlay:
			togglePlay();
			break;
			
		case R.id.imgDownload:
			confirmDownload();
			break;
			
		case R.id.imgDict:
			showDictionary();
			break;
		
		case R.id.imgSwitch:
			togglePage();
			break;
		
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because only one permission is requested; the grant is
		// kept app-wide, and the download still waits for the next press.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			AppUtils.storagePermissionGranted = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// LessonID is passed even for talks, where setBookmark uses talk.id instead.
		switch (item.getItemId()) {
        	case R.id.action_bookmark:
        		if (bookmarked == true){ 
    				setBookmark(getArguments().getInt("LessonID"), false);
            	} else {
    				setBookmark(getArguments().getInt("LessonID"), true);
            	}
        		return true;
                
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    public void onPause() {
        if (adView != null) {
        	adView.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        if (adView != null) {
        	adView.resume();
        }
        
		// Restarts the updater that onStop removed, but only while audio is still playing.
		if (mediaPlayer != null){
			if (mediaPlayer.isPlaying()){
	            seekBar.setProgress((int) currentPosition);
	            handler.postDelayed(progressUpdater, 100);
			}
		} 
    }
    
	@Override
	public void onStop() {
		super.onStop();
        handler.removeCallbacks(progressUpdater);
	}
	
	/**
	 * Prepares the remote URL on a background thread because prepare blocks while the stream
	 * buffers. On success it sets streamPrepared and starts playback; on failure or cancel it
	 * flips paused back to match the button.
	 */
	class StreamTask extends AsyncTask<String, String, String>  {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... audioLink) {
			try {
				// A task cancelled before it runs leaves the player untouched.
				if (!isCancelled()){
					mediaPlayer.setDataSource(audioLink[0]);
					mediaPlayer.prepare();
				}
			} catch (Exception e) {
				// The failed player is replaced, and the message is passed on to onPostExecute as
				// the result.
				resetMediaPlayer();
				return "Audio could not be loaded.";
			}
			
	        return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		 
		}
		
		// A non-null result is the error of a failed prepare: nothing plays, and the next press
		// loads again.
		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			if (result != null) {
				// togglePlay had already flipped paused to false, so flipping it back restores the
				// paused state.
				paused = !paused;
				AppUtils.showAlert(activity, result);
				return;
			}
			streamPrepared = true;
			startAudio();
		}
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel(true) from the loading dialog; the player
			// is replaced because its data source may already be set.
			loadingDialog.dismiss();
			streamPrepared = false;
			paused = !paused;
					
			resetMediaPlayer();
		}
		
    }

}
