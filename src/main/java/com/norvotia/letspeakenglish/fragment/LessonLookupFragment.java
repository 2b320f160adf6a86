/*
 * Lists a category's lessons, or the favorites, as rows with a title, a description, a progress
 * label and a download/delete button, filtered by title from a search field in the options menu.
 * onCreateView reads the arguments, loads lessons from the shared main database, binds the adapter
 * and scrolls near the highlighted lesson. Row views carry their Lesson as the tag, so listeners
 * find it from the clicked view: text opens the lesson detail, after an interstitial ad when one
 * is loaded, and the button downloads or deletes audio. Each download gets a DownloadTracker
 * thread that writes percentages into downloadProgress keyed by row position.
 */
package com.norvotia.letspeakenglish.fragment;

import static com.norvotia.letspeakenglish.util.AppUtils.audioFolder;
import static com.norvotia.letspeakenglish.util.AppUtils.getFileName;
import static com.norvotia.letspeakenglish.util.AppUtils.hasPermissions;
import static com.norvotia.letspeakenglish.util.AppUtils.hideKeyboard;
import static com.norvotia.letspeakenglish.util.AppUtils.initMainDatabase;
import static com.norvotia.letspeakenglish.util.AppUtils.isNetworkConnected;
import static com.norvotia.letspeakenglish.util.AppUtils.showAlert;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Lesson;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-lesson state such as downloaded, checked, progressLabel and position lives on the Lesson
 * objects, so it outlives row recycling and is shared between the full and filtered lists, which
 * hold the same objects.
 */
public class LessonLookupFragment extends Fragment {
    /**
     * Set in onAttach; used as the Context for dialogs, permissions, storage paths and, through
     * DownloadTracker, for posting work to the UI thread.
     */
    FragmentActivity activity;

    private ListView listView;
    private boolean favoritesOnly;
    private String category;
    private Lesson selectedLesson;
    private InterstitialAd interstitialAd;
    private ArrayList<Lesson> lessons;
    /**
     * -1 means no highlight; scrollToHighlightedLesson skips negative ids and getView then matches
     * no lesson.
     */
    private int highlightedLessonId = -1;
    /**
     * Obtained in onCreateView after the list is first shown; startDownload and every
     * DownloadTracker query it.
     */
    DownloadManager downloadManager;
    /**
     * Maps a row position, as getView last bound it, to the latest percentage a tracker read;
     * written from tracker threads and read by ProgressUpdater on the UI thread.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<Integer, Integer>();

    private void requestStoragePermission() {
        String[] permits = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean granted = hasPermissions(this.activity, permits);
        if (!granted) {
            // Request code 1. Callers return right after asking and do not retry, so the user taps
            // again once permission is granted.
            ActivityCompat.requestPermissions(this.activity, permits, 1);
        }
    }
    /**
     * Returns false without touching the file when permission is missing (after asking for it) or
     * no file exists at filePath; otherwise calls delete and returns true.
     */
    private boolean deleteAudioFile(String filePath) {
        File file = new File(filePath);
        boolean granted = hasPermissions(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!granted) {
            requestStoragePermission();
            return false;
        } else {
            if (file.exists()) {
                file.delete();
                return true;
            }
            return false;
        }
    }
    /**
     * Shared by every row's button; the Lesson comes from the tag getView sets, and
     * lesson.downloaded chooses between downloading and the delete dialog.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            //Get lesson
            final Lesson lesson = (Lesson) v.getTag();
            if (!lesson.downloaded) {
                // lesson.position is the index getView last bound this lesson to; it becomes the
                // key in downloadProgress and locates the row for the tracker.
                startDownload(lesson, lesson.position, listView);
            }
            else {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String fileName = getFileName(lesson.audioUrl);
                                // Must match the location startDownload writes to and
                                // isAudioDownloaded checks: the external files dir, then audioFolder,
                                // then the URL's file name.
                                String filePath = LessonLookupFragment.this.activity.getExternalFilesDir(null).getPath() + "/" + audioFolder +  "/" + fileName;

                                deleteAudioFile(filePath);
                                // A file still there (no permission yet) keeps the row as it is.
                                if (new File(filePath).exists())
                                    break;
                                // v is the clicked button, so its icon switches back at once;
                                // getView shows progressLabel, so clearing it keeps the row blank
                                // on later binds.
                                v.setBackgroundResource(R.drawable.cloud_download);
                                lesson.downloaded = false;
                                lesson.progressLabel = "";

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(LessonLookupFragment.this.activity, R.style.MyAlertDialogStyle);
                builder.setMessage("Do you want to remove this lesson's audio?");
                builder.setPositiveButton("Yes", dialogClickListener);
                builder.setNegativeButton("No", dialogClickListener);
                builder.show();
            }

        }
    };
    private View.OnClickListener lessonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onLessonClick(v);
        }
    };
    private View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onLessonClick(v);
        }
    };

    /**
     * selectedLesson is stored first because openLessonDetail reads it either now or later from
     * the ad's onAdClosed callback.
     */
    private void onLessonClick(View v) {
        //Get lesson
        selectedLesson = (Lesson) v.getTag();
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else {
            openLessonDetail();
        }
    }

    /**
     * Checks network, then storage permission, then whether this file name is already being
     * fetched, and only then enqueues and starts a tracker; any exception ends in the retry alert.
     */
    private void startDownload(final Lesson lesson, int position, ListView listView) {
        try {
            final boolean connected = isNetworkConnected(this.activity);
            if (!connected) {
                showAlert(this.activity, "Network unavailable!");
                return;
            }

            boolean hasStoragePermissions = hasPermissions(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!hasStoragePermissions) {
                requestStoragePermission();
                return;
            }

            String fileName = getFileName(lesson.audioUrl);
            String remotePath = lesson.audioUrl;
            // Path relative to the app's external files dir; joined with the file name it matches
            // the path isAudioDownloaded and the delete dialog build.
            String localPath = audioFolder + "/";
            boolean isAlreadyInQueue = false;

            DownloadManager.Query query = new DownloadManager.Query();
            // OR-ing the status flags selects every download that has neither finished nor failed.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = downloadManager.query(query);
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Compares only file names, ignoring case, so another URL ending in the same name
                // also counts; e.g. .../a/Lesson1.mp3 matches .../b/lesson1.MP3. Once set, the
                // flag stays true for the rest of the scan.
                if (isAlreadyInQueue || fileName.equalsIgnoreCase(getFileName(cursor.getString(columnIndex)))) {
                    isAlreadyInQueue = true;
                }
                cursor.moveToNext();
            }
            cursor.close();

            //Check if it is downloading
            if (!isAlreadyInQueue) {
                Uri uri = Uri.parse(remotePath);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle(lesson.title);
                request.setDescription("Downloading");
                // With a null type the file lands at getExternalFilesDir(null) plus localPath and
                // fileName, the same location isAudioDownloaded checks.
                request.setDestinationInExternalFilesDir(activity, null, localPath + fileName);
                long downloadId = downloadManager.enqueue(request);

                // One thread per enqueued download; it is built here on the UI thread because its
                // constructor reads the visible row's views.
                Thread progressThread = new Thread(new DownloadTracker(this, listView, position, downloadId, lesson));
                progressThread.start();
            }
            else {
                showAlert(this.activity, "This file is being downloaded.");
            }
        }
        catch (Exception ex) {
            showAlert(this.activity, "Error. Please download again.");
        }
    }

    /**
     * Builds the same path as startDownload's destination; only existence is checked, not size or
     * completeness.
     */
    private boolean isAudioDownloaded(String fileName) {
		String filePath = activity.getExternalFilesDir(null).getPath() + "/" + audioFolder +  "/" + fileName;
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

    /**
     * Blank or whitespace-only text returns the full list object itself; otherwise keeps titles
     * containing the text, ignoring case, in source order; e.g. "hot" keeps "At the Hotel".
     */
    private ArrayList<Lesson> filterLessons(String text) {
        if (text.trim().isEmpty()) {
            return this.lessons;
        }

        ArrayList<Lesson> result = new ArrayList<Lesson>();
        for (Lesson l : this.lessons) {
            if (l.title.toLowerCase().contains(text.toLowerCase())) {
                result.add(l);
            }
        }
        
        return result;
    }

    /**
     * Keeps the list it was built on, full or filtered, so getView indexes exactly what is shown.
     */
    private class LessonAdapter extends ArrayAdapter<Lesson> {
        private ArrayList<Lesson> lessons;

        public LessonAdapter(Context context, int textViewResourceId, ArrayList<Lesson> lessons) {
            super(context, textViewResourceId, lessons);
            this.lessons = lessons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            // Recycled rows already carry a ViewHolder tag with listeners attached, so only newly
            // inflated rows look up and wire their views.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.categoryrow, null);
                holder = new ViewHolder();
                
                holder.titleView = view.findViewById(R.id.toptext);
                holder.titleView.setOnClickListener(lessonClickListener);
                holder.subtitleView = view.findViewById(R.id.bottomtext);
                holder.subtitleView.setOnClickListener(descriptionClickListener);
                holder.progressView = view.findViewById(R.id.text_progress);
                holder.downloadButton = view.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            Lesson lesson = this.lessons.get(position);
            if (lesson != null) {
                // Writes the current adapter index onto the lesson; after filtering this is the
                // filtered index, and downloads started from this row use it as their progress
                // key.
                lesson.position = position;
                holder.titleView.setTag(lesson);
                holder.subtitleView.setTag(lesson);  
                holder.downloadButton.setTag(lesson);
                holder.progressView.setText(lesson.progressLabel);

                // Stored text uses "@x@" for a double quote; the description is additionally
                // rendered as HTML.
                holder.titleView.setText(lesson.title.replace("@x@", "\""));
                holder.subtitleView.setText(Html.fromHtml(lesson.description.replace("@x@", "\"")));
                boolean isHighlighted = (lesson.id == highlightedLessonId);
                // Colors are reset on every bind because a recycled view may still carry another
                // lesson's highlight.
                holder.titleView.setTextColor(Color.rgb(0, 0, 0));
                view.setBackgroundColor(Color.WHITE);
                if (isHighlighted) {                    
                    holder.titleView.setTextColor(Color.rgb(35, 134, 73));
                    view.setBackgroundColor(Color.rgb(208, 255, 208));
                }

                // checked limits the file-system check to once per Lesson object rather than every
                // scroll; later changes to downloaded come from the download and delete paths.
                if (!lesson.checked) {
                    String audioFileName = getFileName(lesson.audioUrl);
                    boolean isAudioDownloaded = isAudioDownloaded(audioFileName);
                    if (isAudioDownloaded) {
                        lesson.downloaded = true;
                    }
                    lesson.checked = true;
                }

                holder.downloadButton.setVisibility(View.VISIBLE);
                // Reset on every bind for the same recycling reason, then overridden with the
                // delete icon for downloaded lessons.
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (lesson.downloaded) {
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            return view;
        }
    }

    /**
     * Selects the row three above the highlighted lesson so it appears with context, clamped at 0;
     * e.g. index 5 selects row 2, index 1 selects row 0. It searches this.lessons, which is the
     * list onCreateView has just shown.
     */
    private void scrollToHighlightedLesson() {
        if (this.highlightedLessonId >= 0) {
            for (int i = 0; i < this.lessons.size(); i++) {
                Lesson lesson = this.lessons.get(i);
                if (lesson.id == this.highlightedLessonId) {  
                    int targetIndex = i - 3;  
                    if (targetIndex >= 0) {
                        this.listView.setSelection(targetIndex); 
                    }
                    else {
                        this.listView.setSelection(0);
                    }                                      
                    break;  
                }  
            } 
        }
    }

    private void loadHighlightedLessonId() {
        if (!this.favoritesOnly) {
            // Favorites lists never get a highlight, leaving the id at -1; the lookup key is
            // "LESSON_" followed by the Category argument.
            this.highlightedLessonId = com.norvotia.letspeakenglish.util.AppUtils.mainDatabase.findLessonIdByKey("LESSON_" + getArguments().getString("Category"));
        }
    }

    /**
     * Returns the attached child for a visible position; otherwise the adapter builds a new
     * detached view. E.g. first visible 10 with 6 children covers positions 10 to 15.
     */
    final View getLessonRowView(int pos, ListView listView) {
        View view = null;
        int firstListItemPosition = listView.getFirstVisiblePosition();  
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            view = listView.getAdapter().getView(pos, null, listView);
        }
        else {
            view = listView.getChildAt(pos - firstListItemPosition);
        }
        return view;
    }

    /**
     * If creating or loading the ad throws, the exception is ignored and interstitialAd stays null
     * or unloaded, so onLessonClick opens the detail directly.
     */
    private void loadInterstitialAd() {
        try {
            interstitialAd = new InterstitialAd(this.activity);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the ad is what continues to the lesson the user tapped.
                    openLessonDetail();// Open lesson detail
                }

                @Override
                public void onAdLoaded() {
                }
            });

            interstitialAd.loadAd(adRequestBuilder.build());
        }
        catch (NoClassDefFoundError ex) {

        }
        catch (Exception ex) {

        }
    }

    /**
     * A new adapter is set on every call, so getView rebinds and re-stamps lesson.position for
     * whichever list is shown; exceptions are ignored and leave the previous adapter.
     */
    private void showLessons(boolean filterMode, String text) {
        try {
            LessonAdapter adapter;

            if (filterMode) {
                ArrayList<Lesson> filteredLessons = filterLessons(text);
                adapter = new LessonAdapter(this.activity, R.layout.categoryrow, filteredLessons);
                this.listView.setAdapter(adapter);
            } else {
                adapter = new LessonAdapter(this.activity, R.layout.categoryrow, this.lessons);
                this.listView.setAdapter(adapter);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Passes the lesson id and the same Category value on, and sets AppUtils.screenPushed before
     * replacing this fragment.
     */
    private void openLessonDetail() {
        try {
            Bundle data = new Bundle();
            data.putInt("LessonID", selectedLesson.id);
            data.putString("Category", getArguments().getString("Category"));
            com.norvotia.letspeakenglish.util.AppUtils.screenPushed = true;
            ((MainActivity) this.activity).replaceFragment(LessonDetailFragment.class, "LESSON_LOOKUP", data);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onAttach(Context context) {

        // Stored before any view exists; every other method relies on this field being set.
        this.activity = (FragmentActivity) context;

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the search field never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_lessonlookup, menu);

        MenuItem item = menu.findItem(R.id.menu_search);
        // Takes the action bar's themed context so the field matches the bar; this requires the
        // host activity to be MainActivity.
        SearchView searchView = new SearchView(((MainActivity)this.activity).getSupportActionBar().getThemedContext());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke; clearing the field shows the full list again through
                // filterLessons.
                showLessons(true, query);    
                return false;
            }
        });

        // Shows the text field expanded rather than only the search icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnSearchClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
            }
        }
        );

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand action view
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lessonlookup, container, false);

        this.listView = view.findViewById(R.id.lstList);
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the soft keyboard on any touch of the list; returning false lets the list
                // still scroll and handle clicks.
                hideKeyboard(LessonLookupFragment.this.activity);
                return false;
            }
        });
        this.favoritesOnly = false;
        // Any value other than 1, including a missing key (getInt gives 0), yields a category
        // list.
        if (getArguments().getInt("Favorite") == 1) {
            this.favoritesOnly = true;
        }        
        this.category = getArguments().getString("Category");

        // Must run before the lessons and the highlight id are read from AppUtils.mainDatabase
        // below.
        initMainDatabase(this.activity.getApplicationContext());
        // Load lessons
        if (!this.favoritesOnly) {
            this.lessons = com.norvotia.letspeakenglish.util.AppUtils.mainDatabase.getLessonsByCategory(this.category);
        }
        else {
            this.lessons = com.norvotia.letspeakenglish.util.AppUtils.mainDatabase.getFavoriteLessons();
        }
        
        // Load highlighted lesson's ID
        loadHighlightedLessonId();
        // List all the lessons with highlighting
        showLessons(false, "");
        // Scroll to the highlighted lesson
        scrollToHighlightedLesson();

        //Create download manager
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The ad loads last; a click before it is ready opens the detail without showing an ad.
        loadInterstitialAd();

        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    /**
     * Cached child views of one row, stored as the row's tag so getView can rebind without looking
     * them up again.
     */
    private class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;          
        public TextView progressView;
        public ImageButton downloadButton;  
    }
}
