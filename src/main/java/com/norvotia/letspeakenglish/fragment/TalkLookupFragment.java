/*
 * Shows the talks of one category, or the bookmarked talks, as a searchable list whose rows open a
 * talk's detail screen and download or delete its audio. onCreateView reads the arguments, fills
 * talks from the databases, finds the highlighted talk and sets the adapter; each change of the
 * search text sets a new adapter over a filtered list. The title, description and download button
 * of each row carry their Talk as a tag, so the click listeners work from the Talk rather than
 * from view positions. Each download gets its own DownloadProgressTask thread, which writes
 * percentages into downloadProgress, keyed by row position, for ProgressUpdateRunnable to show. A
 * title or description click shows a loaded interstitial first and opens the detail once it
 * closes.
 */
package com.norvotia.letspeakenglish.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Lesson;
import com.norvotia.letspeakenglish.entities.Talk;
import com.norvotia.letspeakenglish.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TalkLookupFragment extends Fragment {
	/**
	 * The full list for this screen; filterTalks returns this same list for a blank query and a
	 * new list otherwise.
	 */
	private ArrayList<Talk> talks;
	private boolean favoritesOnly;
	private String category;
	private ListView listView;
	/**
	 * Percent done, keyed by list position; polling threads write it and ProgressUpdateRunnable
	 * reads it on the UI thread.
	 */
	HashMap<Integer,Integer> downloadProgress = new HashMap<>();
	/**
	 * Id of the talk to tint and scroll to; -1 means none, and the favorites view never changes
	 * it.
	 */
	private int highlightedId = -1;
	DownloadManager downloadManager;
	private com.google.android.gms.ads.InterstitialAd interstitialAd;
	/**
	 * Kept while the interstitial is up so that onAdClosed can open the talk that was clicked
	 * before the ad.
	 */
	private Talk selectedTalk;
	
	/**
	 * Set in onAttach; the package-level poller and runnables reach the UI thread and the download
	 * manager through this field and downloadManager.
	 */
	androidx.fragment.app.FragmentActivity activity;

	/**
	 * Cached row views, stored as the row's tag so that a reused row skips findViewById.
	 */
	private class ViewHolder {
		public TextView titleView;
		public TextView descriptionView;
		public TextView progressView;
		public ImageButton downloadButton;
	}
	
	private View.OnClickListener titleClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View view) {
        	onTalkClick(view);        
        }     
             
    };
    
    private View.OnClickListener descriptionClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View view) {
        	onTalkClick(view);        
        }    
             
    };		
	
	/**
	 * Starts a download for audio not yet on disk, or asks before deleting audio that is.
	 * talk.position is the adapter position set in getView, which the poller uses to find the row.
	 */
	private View.OnClickListener downloadClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View view) {
        	final Talk talk = (Talk)view.getTag();
        	if (!talk.audioDownloaded) {
        		downloadAudio(talk, talk.position, listView);
            }
        	else {
        		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	            	   @Override
	            	   public void onClick(DialogInterface dialog, int which) {
	            	       switch (which){
	            	       case DialogInterface.BUTTON_POSITIVE:
	            	    	   //delete audio
	            	    	   String fileName = talk.id + "n.mp3";
	               		    	
	               		    	// This is the same path downloadAudio writes to: the app's
	               		    	// external files dir, the audio folder, then id + "n.mp3".
	               		    	String filePath = TalkLookupFragment.this.activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + fileName;
	               		    	deleteLocalFile(filePath);
	               		    	// A file still there (no permission yet) keeps the row as it is.
	               		    	if (new File(filePath).exists())
	               		    		break;
	               		    	// view is the clicked button, so the row switches back to the
	               		    	// download icon.
	               		    	view.setBackgroundResource(R.drawable.cloud_download);
	               		    	talk.audioDownloaded = false;
	               		    	talk.progressText = "";
	            	           break;

	            	       case DialogInterface.BUTTON_NEGATIVE:
	            	           dialog.dismiss();
	            	           break;
	            	       }
	            	   }
	            	};
	            	
	        		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TalkLookupFragment.this.activity, R.style.MyAlertDialogStyle);
		            	builder.setMessage("Do you want to remove this lesson's audio?")
		            	.setPositiveButton("Yes", dialogClickListener)
		            	.setNegativeButton("No", dialogClickListener).show();
        	}
         }     
             
    };
    
    /**
     * Asks for storage write access only when it is not granted, using request code 1; callers
     * return without retrying, so the user has to tap again after granting.
     */
    private void requestStoragePermission() {
        final String[] PERMISSIONS_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(activity, PERMISSIONS_STORAGE))
        	androidx.core.app.ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
    }
    
    /**
     * Returns true only when the permission is held and the file existed; without the permission
     * it asks for it and returns false, leaving the file in place.
     */
    private boolean deleteLocalFile(String fileName) {
    	File file = new File(fileName);
    	if (!AppUtils.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		requestStoragePermission();
    		return false;
    	}
    	else if (file.exists()) {
    		file.delete();
    		return true;
    	}
    	
    	return false;
    }

	@Override
	public void onAttach(final Context _activity) {
		// Later code relies on this context being the hosting activity, and the options menu and
		// openTalkDetail also cast it to MainActivity.
		activity = (androidx.fragment.app.FragmentActivity)_activity;
		
		super.onAttach(_activity);
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Built with the action bar's themed context so the search view takes the bar's styling.
        final SearchView searchView = new SearchView(((MainActivity)activity).getSupportActionBar().getThemedContext());
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        // onQueryTextChange passes every query to showTalks(true, ...), so the list refilters as the text changes.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				
				// Filtering already happens on every text change, so submitting adds nothing;
				// false keeps the default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				showTalks(true, query);
				return false;
			}
        });
        // Shown as an open field rather than an icon that must be tapped first.
        searchView.setIconifiedByDefault(false);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            }
        });

        // Both callbacks return true, which allows the action view to expand and collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
            	
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_talklookup, container, false);
		listView = view.findViewById(R.id.lstList);
		// Touching the list hides the keyboard; returning false lets scrolling and clicks go on as
		// usual.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(TalkLookupFragment.this.activity);
				
				return false;
			}
		});
		
		favoritesOnly = false;
		// Favorite == 1 switches to bookmarks; any other value shows the given category.
		if(getArguments().getInt("Favorite")==1) {
			favoritesOnly = true;
 		}
		category = getArguments().getString("Category");
        
		// The main and talk databases must be set up before loadHighlightPosition and getTalks use
		// them.
		AppUtils.initMainDatabase(activity.getApplicationContext());
    	AppUtils.initTalkDatabase(activity.getApplicationContext());
    	if (!favoritesOnly)
    		talks = AppUtils.talkDatabase.getTalks(category);
    	else {
    		// The bookmarked talks, in the order they were bookmarked.
    		talks = new ArrayList<Talk>();
    		for (Lesson favorite : AppUtils.mainDatabase.getFavoriteLessons()) {
    			// Only bookmarks of type 1 are talks; other types, and ids the talk database does
    			// not return, are skipped.
    			Talk talk = favorite.type == 1 ? AppUtils.talkDatabase.getTalkById(favorite.lessonId) : null;
    			if (talk != null)
    				talks.add(talk);
    		}
    	}
    	
    	// The highlight id has to be known before showTalks colours rows and before
    	// scrollToHighlight searches for it.
    	loadHighlightPosition();
    	
    	showTalks(false, "");
    	
    	scrollToHighlight();
		
		downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    	
		loadAd();
		
        return view;
	}
	
	@Override
	public void onDetach() {
		
		super.onDetach();
	}
	
	/**
	 * Binds talks to talk_row views and sets every row property on each call, because views are
	 * reused.
	 */
	private class TalkAdapter extends ArrayAdapter<Talk> {

		private ArrayList<Talk> talks;

		public TalkAdapter(Context context, int textViewResourceId,  ArrayList<Talk> talks) {
			super(context, textViewResourceId, talks);
			this.talks = talks;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
		        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = vi.inflate(R.layout.talk_row, null);
		        holder = new ViewHolder();
		        holder.titleView = convertView.findViewById(R.id.toptext);
		        holder.titleView.setOnClickListener(titleClickListener);
		        holder.descriptionView = convertView.findViewById(R.id.bottomtext);
		        holder.descriptionView.setOnClickListener(descriptionClickListener);
		        holder.progressView = convertView.findViewById(R.id.text_progress);
		        holder.downloadButton = convertView.findViewById(R.id.btn_download);
		        holder.downloadButton.setOnClickListener(downloadClickListener);
		        convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Talk talk = talks.get(position);
			if (talk != null) {
				// The position is recorded again on every bind, so after a search it refers to the
				// filtered list.
				talk.position = position;
				holder.titleView.setTag(talk);
				holder.descriptionView.setTag(talk);
				holder.downloadButton.setTag(talk);
				holder.progressView.setText(talk.progressText);
				holder.titleView.setText(talk.title);
				holder.descriptionView.setText(talk.description);
				
				final boolean highlighted = talk.id == highlightedId;
				// Colours are reset before highlighting because a reused view may still show an
				// earlier highlight.
				holder.titleView.setTextColor(Color.rgb(0, 0, 0));
				convertView.setBackgroundColor(Color.WHITE);
				if (highlighted) {
					holder.titleView.setTextColor(Color.rgb(35, 134, 73));
					convertView.setBackgroundColor(Color.rgb(232, 246, 176));
				}
				
				// Disk is checked once per Talk object; after that, downloads and deletions keep
				// audioDownloaded current.
				if (!talk.audioChecked) {
					final boolean audioDownloaded = isAudioDownloaded(talk.id + "n.mp3");
					if (audioDownloaded)
						talk.audioDownloaded = true;

					talk.audioChecked = true;
				}
				
				holder.downloadButton.setVisibility(View.VISIBLE);
				// The download icon is set first and then replaced for downloaded audio, so a
				// reused row never keeps the other icon.
				holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
				if (talk.audioDownloaded)
					holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
			}
		
			return convertView;
		}
	}
	
	/**
	 * Checks the network and the storage permission, then refuses if a pending, running or paused
	 * download already targets the same file name. Otherwise it queues a request into the app's
	 * external files dir and starts a polling thread. Any exception shows a toast asking to
	 * download again.
	 */
	private void downloadAudio(final Talk talk, final int position, final ListView listView) {
		try {
			final boolean networkAvailable = AppUtils.isNetworkConnected(activity);
			if (!networkAvailable) {
				AppUtils.showToast(activity, "Network unavailable!");
				return;
		    }

			boolean permissionAvailable = AppUtils.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!permissionAvailable) {
				requestStoragePermission();
				return;
			}
			
			String fileName = talk.id + "n.mp3";
			String url = "http://lessons.example/talk/" + fileName;
			
			String downloadPath = AppUtils.audioFolder + "/";
			
			// a pending, running or paused download of the same file blocks a new one
			boolean downloadExists = false;
			final DownloadManager.Query dQuery = new DownloadManager.Query();
			dQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
			Cursor cursor = downloadManager.query(dQuery);
			int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
			cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		        // Once a match is found, downloadExists stays true. For example, queued 12n.mp3
		        // and 7n.mp3 while fetching 7n.mp3 give true.
		        if(!downloadExists && !fileName.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(columnIndex))))
		        	downloadExists = false;
		        else
		        	downloadExists = true;
		        
		        cursor.moveToNext();
		    }
		    cursor.close();

		    if (!downloadExists) {
				Uri uri = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setAllowedNetworkTypes(
		                DownloadManager.Request.NETWORK_WIFI
		                        | DownloadManager.Request.NETWORK_MOBILE);
				// Mobile data is allowed, but not while roaming.
				request.setAllowedOverRoaming(false);
	            request.setTitle(talk.title);
	            request.setDescription("Downloading");
	            // This destination is the path that isAudioDownloaded and the delete dialog check.
	            request.setDestinationInExternalFilesDir(activity, null, downloadPath + fileName);
	
	            long downloadId = downloadManager.enqueue(request);
	            // The task captures the row views in its constructor, so it is built here on the
	            // UI thread right after the click.
	            new Thread(new DownloadProgressTask(TalkLookupFragment.this, listView, position, downloadId, talk)).start();
	        } else {
	        	AppUtils.showToast(activity, "This file is being downloaded.");
	        }
		}
		catch (final Exception ex) {
			AppUtils.showToast(TalkLookupFragment.this.activity, "Error. Please download again.");
		}
	}

	/**
	 * True if the file exists in the app's audio folder; file is only the name, such as 12n.mp3.
	 */
	private boolean isAudioDownloaded(final String file) {
    	boolean fileExists = false;
    	
    	String fileName = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder + "/" + file;
    	File f = new File(fileName);
    	if (f.exists())
    		fileExists = true;
    	
    	return fileExists;
    }
    
    /**
     * Case-insensitive substring match on titles only; a blank or whitespace-only query returns
     * talks itself.
     */
    private ArrayList<Talk> filterTalks(final String query) {
    	if (query.trim().isEmpty())
    		return talks;
    	else {
    		ArrayList<Talk> filteredTalks = new ArrayList<Talk>();
        	for(Talk talk : talks) {
        	    if (talk.title.toLowerCase().contains(query.toLowerCase()))
        	    	filteredTalks.add(talk);
        	}
        	
        	return filteredTalks;
    	}
    }
    
    /**
     * Scrolls so the highlighted talk sits about three rows below the top: index 5 selects 2,
     * while index 1 gives -2, which is raised to 0. Nothing scrolls if the id is not in the list.
     */
    private void scrollToHighlight() {
    	if (highlightedId >= 0) {
	    	int highlightIndex = 0;
	    	for (int i = 0; i < talks.size(); i++) {
	    		if (talks.get(i).id == highlightedId) {
	    			highlightIndex = i-3;
	    			if (highlightIndex <= 0)
	    				highlightIndex = 0;
	    			listView.setSelection(highlightIndex);
	    			return;
	    		}
	    	}
    	}
    }
    
    /**
     * Finds the lesson stored under "SPOTLIGHT_" plus the category; for favorites, highlightedId
     * stays at -1.
     */
    private void loadHighlightPosition() {
		if (!favoritesOnly) {
			Bundle args = getArguments();
			highlightedId = AppUtils.mainDatabase.findLessonIdByKey("SPOTLIGHT_" + args.getString("Category"));
		}
	}
    
    /**
     * Returns the on-screen child for a visible position, or otherwise a new view from the adapter
     * that is not attached to the list. For example, first visible 4 with 6 children makes 4 to 9
     * visible, and position 6 is child 2.
     */
    final View getListItemView(int position, ListView listView) {
        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = firstPosition + listView.getChildCount() - 1;
        
        return (position < firstPosition || position > lastPosition) ? listView.getAdapter().getView(position, null, listView) : listView.getChildAt(position - firstPosition);
     }
    
    /**
     * Creates one interstitial and starts loading it; if anything fails, including the ads library
     * being absent at runtime, no ad is ready and clicks go straight to the detail.
     */
    private void loadAd()
    {
    	try {
	    	interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			final com.google.android.gms.ads.AdRequest.Builder adBuilder = new com.google.android.gms.ads.AdRequest.Builder();
				
			// onAdClosed opens the selected talk, so a click that showed the ad still leads to the detail
			// screen.
			interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdLoaded() {
				}
					
				@Override
				public void onAdClosed() {
					openTalkDetail();
				}
			});
			
			interstitialAd.loadAd(adBuilder.build());
    	}
    	catch (NoClassDefFoundError ex) {

    	}
    	catch (Exception ex) {
    		
    	}
    }
    
    /**
     * Each call sets a new adapter, so rows are rebound and talk.position follows the list now
     * shown.
     */
    private void showTalks(final boolean search, final String searchKey) {
    	try
    	{
	    	if (search) {
	    		ArrayList<Talk> filteredTalks = filterTalks(searchKey);
	    		TalkAdapter filteredTalkAdapter = new TalkAdapter(activity, R.layout.talk_row, filteredTalks);
	    		listView.setAdapter(filteredTalkAdapter);
	    	} else {
	    		TalkAdapter lessonAdapter = new TalkAdapter(activity, R.layout.talk_row, talks);
	    		listView.setAdapter(lessonAdapter);
	    	}
    	}
    	catch (Exception ex) {

    	}
    }
    
    /**
     * The tag of the clicked title or description is its Talk; when an ad is ready, the detail
     * opens only from onAdClosed.
     */
    private void onTalkClick(final View view) {
    	selectedTalk = (Talk)view.getTag();
    	
    	if (interstitialAd != null && interstitialAd.isLoaded())
    		interstitialAd.show();
    	else {
    		openTalkDetail();
    	}
    }
    
    /**
     * Passes the talk and its category to the detail fragment, setting fromTalkList before the
     * fragment is replaced.
     */
    private void openTalkDetail() {
    	try
    	{
	    	Bundle bundle = new Bundle();
	    	bundle.putSerializable("talkobj", selectedTalk);
	    	bundle.putBoolean("talk", true);
	    	bundle.putString("Category", getArguments().getString("Category"));
	    	
	    	AppUtils.fromTalkList = true;
	    	((MainActivity)activity).replaceFragment(TalkDetailFragment.class, "TALK_DETAIL", bundle);
    	}
    	catch (Exception ex) {
    		
    	}
    }
}
