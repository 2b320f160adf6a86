/*
 * Runs the main screen: a navigation drawer and one content frame whose fragment is chosen by the
 * static selectedIndex and currentTag. A drawer pick sets both fields and calls refreshScreen,
 * which clears the back stack and posts a replace through the handler. replaceFragment instead
 * pushes a screen onto the back stack and sets AppUtils.screenPushed, so the next refreshScreen
 * rebuilds the section. Back presses close the drawer, return to home from other sections, and
 * exit home only on a second press within two seconds. onCreate asks for storage permission, wires
 * the toolbar and drawer, shows home on a fresh start, copies any missing bundled databases into
 * internal storage, then opens the main database.
 */
package com.norvotia.letspeakenglish.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotia.letspeakenglish.AppInitializer;
import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.fragment.ExpressionsFragment;
import com.norvotia.letspeakenglish.fragment.HomeFragment;
import com.norvotia.letspeakenglish.fragment.LessonLookupFragment2;
import com.norvotia.letspeakenglish.fragment.SentencesFragment;
import com.norvotia.letspeakenglish.fragment.SettingsFragment;
import com.norvotia.letspeakenglish.fragment.EnglishTalkFragment;
import com.norvotia.letspeakenglish.fragment.AudioStoriesFragment;
import com.norvotia.letspeakenglish.fragment.ConversationsFragment;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registered in onCreate as its own back stack listener, so every push or pop re-runs
 * updateNavigationIcon to pick the arrow or the drawer icon.
 */
public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, FragmentManager.OnBackStackChangedListener {

    // ─── Shared state ─────────────────────────────────────────────────────────
    public static int selectedIndex = 0;
    /**
     * selectedIndex and currentTag are static, so they keep their values when the activity is
     * recreated; onCreate resets them only when savedInstanceState is null. selectedIndex is both
     * a menu position and an index into navTitles, and currentTag is the tag refreshScreen uses to
     * find the fragment already showing.
     */
    public static String currentTag = "home";

    // ─── Views & helpers ──────────────────────────────────────────────────────
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private Handler handler;

    // ─── Header views ─────────────────────────────────────────────────────────
    private ImageView headerImage;
    private View headerView;

    // ─── Titles ───────────────────────────────────────────────────────────────
    private String[] navTitles;

    // ─── Back-press control ───────────────────────────────────────────────────
    private boolean returnToHomeOnBack = true;
    /**
     * Set by the first back press on the home screen with an empty back stack; a delayed runnable
     * clears it after 2000 ms, and a second press while it is set lets the activity finish.
     */
    boolean exitPressed = false;

    /**
     * Below API 23 the permission is granted at install, so true is returned. Otherwise true comes
     * back only if already granted; else an asynchronous request with code 1 starts, false is
     * returned, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int grantStatus = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (grantStatus == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Pops one pushed screen and reports the up action as handled even when the back stack is
     * empty.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Both streams are closed on every path, and a copy that fails midway leaves no file, so the
     * next start copies again.
     */
    private void copyAsset(Context context, String assetName, String outputPath) throws IOException {
        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(outputPath)) {
            copyStream(is, os);
            os.flush();
        } catch (IOException e) {
            new File(outputPath).delete();
            throw e;
        }
    }

    /**
     * Copies in 5120-byte chunks until read returns -1 or 0, writing only the bytes read. A
     * 12000-byte asset goes out as 5120, 5120 and 1760.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        final int BUFFER = 1024 * 5;
        byte[] bytes = new byte[BUFFER];
        for (; ; ) {
            int count = is.read(bytes);
            if (count <= 0)   // << end of stream
                break;
            os.write(bytes, 0, count);
        }
    }

    /**
     * Makes sure the audio folder exists in the app-specific external files directory, then copies
     * each of three databases from the assets database folder into internal storage. An existing
     * file is never overwritten, so a newer asset is not picked up once a copy exists. A failed
     * copy is printed and skipped; copyAsset removes the partial file, so the next start tries
     * again.
     */
    private void copyDatabases() {
        String path = getExternalFilesDir(null).getPath() +
                "/" + AppUtils.audioFolder;
        File audioDir = new File(path);
        if (audioDir.exists() == false) {
            audioDir.mkdirs();
        }
        Context context = getApplicationContext();
        path = context.getFilesDir().getPath() +
                File.separator + "letspeakenglish3.db";
        File db = new File(path);
        if (db.exists() == false) {
            try {
                copyAsset(context,
                        "database/letspeakenglish3.db", path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        path = context.getFilesDir().getPath() +
                File.separator + "idioms.db";
        db = new File(path);
        if (db.exists() == false) {
            try {
                copyAsset(context,
                        "database/idioms.db", path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        path = context.getFilesDir().getPath() +
                File.separator + "talk.db";
        db = new File(path);
        if (db.exists() == false) {
            try {
                copyAsset(context,
                        "database/talk.db", path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ─── Fragment helpers ─────────────────────────────────────────────────────

    /**
     * Show a back arrow instead of the drawer hamburger icon.
     */
    private void showBackArrow() {
        // The drawer indicator is turned off before the up arrow is shown so the toggle stops
        // drawing the hamburger. The navigation click is rerouted to onBackPressed so the arrow
        // follows the same back rules instead of opening the drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Show the normal drawer hamburger icon, hiding any custom nav icon / back arrow.
     */
    private void showDrawerIcon() {
        // syncState redraws the indicator to match the drawer's current state. The click listener
        // is replaced because the one set in showBackArrow would otherwise keep calling
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Create and return the Fragment for the currently selected nav item.
     */
    private Fragment createFragment() {
        // Case numbers must match the indexes assigned in setupNavigation and the order of
        // navTitles. An unknown index falls back to the home screen.
        switch (selectedIndex) {
            case 0:
                return new HomeFragment();
            case 1:
                Fragment f1 = new EnglishTalkFragment();
                Bundle b1 = new Bundle();
                // Sections 1 and 2 get Level 100, sections 3 and 5 get Level 0, and sections 4 and
                // 6 are passed Favorite and Category instead.
                b1.putInt("Level", 100);
                f1.setArguments(b1);
                return f1;
            case 2:
                Fragment f2 = new AudioStoriesFragment();
                Bundle b2 = new Bundle();
                b2.putInt("Level", 100);
                f2.setArguments(b2);
                return f2;
            case 3:
                Fragment f3 = new ConversationsFragment();
                Bundle b3 = new Bundle();
                b3.putInt("Level", 0);
                f3.setArguments(b3);
                return f3;
            case 4:
                Fragment f4 = new ExpressionsFragment();
                Bundle b4 = new Bundle();
                b4.putInt("Favorite", 0);
                b4.putString("Category", "100 Common Sentences");
                f4.setArguments(b4);
                return f4;
            case 5:
                Fragment f5 = new SentencesFragment();
                Bundle b5 = new Bundle();
                b5.putInt("Level", 0);
                f5.setArguments(b5);
                return f5;
            case 6:
                Fragment f6 = new LessonLookupFragment2();
                Bundle b6 = new Bundle();
                b6.putInt("Favorite", 1);
                b6.putString("Category", "");
                f6.setArguments(b6);
                return f6;
            case 7:
                return new SettingsFragment();
            default:
                return new HomeFragment();
        }
    }

    /**
     * Replace the current content fragment and refresh UI chrome.
     */
    private void refreshScreen() {
        // The checked item and the title change at once, while the fragment swap below is deferred
        // to the handler.
        checkNavMenuItem();
        setTitleForSelection();

        Fragment nextFragment = getSupportFragmentManager().findFragmentByTag(currentTag);

        boolean isCurrentFragment = false;

        // A fragment found under currentTag is reused unless AppUtils.screenPushed is set.
        // replaceFragment sets that flag, so after a pushed screen the section is rebuilt even
        // when its tag matches.
        if (nextFragment != null) {
            if (AppUtils.screenPushed) {
                isCurrentFragment = false;
            } else {
                isCurrentFragment = true;
            }
        }

        if (isCurrentFragment) {
            drawerLayout.closeDrawers();
            return;
        }
        // Cleared here so that choosing the same section again, with nothing pushed in between,
        // reuses the existing fragment.
        AppUtils.screenPushed = false;

        // Removes every pushed screen, so a new section always starts with an empty back stack and
        // onBackPressed's return-to-home rule can apply.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                Fragment fragment = createFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out);
                ft.replace(R.id.frame, fragment, MainActivity.currentTag);
                ft.commit();
            }
        };
        // Posting runs the replace on a later main-loop pass, after refreshScreen returns. During
        // onCreate that means after copyDatabases and the database open have finished.
        handler.post(mPendingRunnable);

        drawerLayout.closeDrawers();

        invalidateOptionsMenu();
        // Same rule as updateNavigationIcon with an empty back stack: home shows the drawer icon,
        // any other section shows the back arrow.
        if (selectedIndex != 0) {
            showBackArrow();
        } else {
            showDrawerIcon();
        }
    }

    // ─── Header image ─────────────────────────────────────────────────────────

    private void loadHeaderImage() {
        headerImage.setImageResource(R.drawable.navheader);
    }

    // ─── Drawer / Navigation ──────────────────────────────────────────────────

    private void checkNavMenuItem() {
        // Looks the item up by menu position, so each section's place in the menu must equal its
        // selectedIndex.
        navigationView.getMenu().getItem(selectedIndex).setChecked(true);
    }

    private void setTitleForSelection() {
        // Throws if navTitles has fewer entries than selectedIndex plus one.
        getSupportActionBar().setTitle(navTitles[selectedIndex]);
    }

    private void setupNavigation() {
        // Section items set selectedIndex and currentTag, then fall through to refreshScreen.
        // Rate, privacy and more apps launch an ACTION_VIEW intent and return early, leaving the
        // selection and screen unchanged.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.nav_home:
                                selectedIndex = 0;
                                currentTag = "home";
                                break;
                            case R.id.nav_talk:
                                selectedIndex = 1;
                                currentTag = "talk";
                                break;
                            case R.id.nav_audiostories:
                                selectedIndex = 2;
                                currentTag = "stories";
                                break;
                            case R.id.nav_conversations:
                                selectedIndex = 3;
                                currentTag = "conversations";
                                break;
                            case R.id.nav_expressions:
                                selectedIndex = 4;
                                currentTag = "expressions";
                                break;
                            case R.id.nav_sentences:
                                selectedIndex = 5;
                                currentTag = "sentences";
                                break;
                            case R.id.nav_favorite:
                                selectedIndex = 6;
                                currentTag = "favorite";
                                break;

                            case R.id.nav_rate_us:
                                Intent rate = new Intent(Intent.ACTION_VIEW);
                                rate.setData(Uri.parse("market://details?id=" + "com.norvotia.letspeakenglish"));
                                startActivity(rate);
                                return true;
                            case R.id.nav_settings:
                                selectedIndex = 7;
                                currentTag = "settings";
                                break;
                            case R.id.nav_privacy_policy:
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-privacy.example/eprivacy/spe_privacy.html"));
                                startActivity(i);
                                return true;
                            case R.id.nav_more_apps:
                                Intent i2 = new Intent(Intent.ACTION_VIEW);
                                i2.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                                startActivity(i2);
                                return true;
                            default:
                                selectedIndex = 0;
                                break;
                        }

                        if (item.isChecked()) {
                            item.setChecked(false);
                        } else {
                            item.setChecked(true);
                        }

                        // Whatever the toggle above did, the item ends up checked, matching what
                        // checkNavMenuItem sets in refreshScreen.
                        item.setChecked(true);

                        refreshScreen();

                        return true;
                    }
                });

        // Links the drawer to the toolbar's navigation button; the two string resources are the
        // open and close descriptions.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.openDrawer,
                R.string.closeDrawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the indicator with the drawer's state right after the listener is attached.
        drawerToggle.syncState();
    }

    // ─── BackStack listener → update nav icon ─────────────────────────────────

    /**
     * Decide whether to show a back arrow or drawer icon based on the back stack.
     */
    public void updateNavigationIcon() {
        // Example: home with one pushed screen gives count 1 and the arrow; home with an empty
        // stack gives the drawer icon; any other section always gives the arrow.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        boolean showBack = (backStackCount > 0) || (selectedIndex > 0);
        if (showBack) {
            showBackArrow();
        } else {
            showDrawerIcon();
        }
    }

    /**
     * Also fires for pops started by onSupportNavigateUp and for pushes committed by
     * replaceFragment.
     */
    @Override
    public void onBackStackChanged() {
        // Called automatically whenever the BackStack changes.
        updateNavigationIcon();
    }

    // ─── Fragment transaction callbacks ───────────────────────────────────────

    /**
     * Replace the content container with a new instance of the given fragment class.
     */
    public void replaceFragment(final Class fragmentClass, final String tag, final Bundle args) {
        // The fragment class needs a public no-argument constructor for newInstance. Any exception
        // while creating or committing is caught and dropped, so the screen simply stays as it
        // was.
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = (Fragment) fragmentClass.newInstance();
                    // Popping this entry later does not restore currentTag; this flag makes the
                    // next refreshScreen rebuild the section anyway.
                    AppUtils.screenPushed = true;
                    currentTag = tag;
                    if (args != null) {
                        fragment.setArguments(args);
                    }
                    FragmentTransaction ft =
                            getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    // The back stack entry is named with the tag, and pressing back pops it to
                    // show the fragment underneath.
                    ft.addToBackStack(tag);
                    ft.replace(R.id.frame, fragment, currentTag);
                    ft.commit();

                } catch (Exception ex) {
                }
            }
        };
        handler.post(mPendingRunnable);
    }

    /**
     * Change the toolbar title text.
     */
    public void setToolbarTitle(String title) {
        // Holds until the next refreshScreen, which puts back the title from navTitles.
        getSupportActionBar().setTitle(title);
    }

    // ─── Back press handling ──────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        try {
            // Checked in order: an open drawer is only closed; a non-home section with nothing
            // pushed returns to home; home with nothing pushed needs a double press; otherwise the
            // default handling pops the top screen.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else if (returnToHomeOnBack && getSupportFragmentManager().getBackStackEntryCount() <= 0 && selectedIndex != 0) {
                selectedIndex = 0;
                currentTag = "home";
                refreshScreen();
            } else {
                if ((getSupportFragmentManager().getBackStackEntryCount() <= 0) && (selectedIndex == 0)) {
                    if (exitPressed) {
                        super.onBackPressed();
                        return;
                    }
                    exitPressed = true;
                    Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
                    // Example: presses at 0 s and 1.5 s exit the app, while presses at 0 s and 2.5
                    // s show the toast twice because the flag was reset in between.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPressed = false;
                        }
                    }, 2000);
                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception ex) {}

    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // Runs before any data access. storagePermissionGranted stays false until the user
            // grants the permission.
            AppUtils.storagePermissionGranted =  requestStoragePermission();
        }catch (Exception ex){

        }

        // ── Toolbar ───────────────────────────────────────────────────────────
        toolbar = findViewById(R.id.toolbar);
        // Has to come before refreshScreen and the other helpers, which all call
        // getSupportActionBar.
        setSupportActionBar(toolbar);

        // Created before refreshScreen, which posts its fragment transaction through it.
        handler = new Handler();

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        headerView = navigationView.getHeaderView(0);
        headerImage = headerView.findViewById(R.id.img_header_bg);
        navTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        loadHeaderImage();
        // Must run before refreshScreen because showBackArrow and showDrawerIcon use drawerToggle.
        setupNavigation();

        // On recreation the fragment manager restores the fragments itself, and the static fields
        // still hold the previous section.
        if (savedInstanceState == null) {
            selectedIndex = 0;
            currentTag = "home";
            refreshScreen();
        }

        // Runs before the main database is opened so the copied files are in place first.
        copyDatabases();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Called directly because the listener only fires on later back stack changes, not on the
        // state restored at start.
        updateNavigationIcon();

        AppUtils.initMainDatabase(this);
        AppUtils.mainDatabase.open();
        AppInitializer.initialize(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // An empty result array, as when the request is cancelled, throws here and is ignored.
            // The request code is not checked, and storagePermissionGranted is only ever set to
            // true.
            int n = grantResults[0];
            if (n == PackageManager.PERMISSION_GRANTED) {
                AppUtils.storagePermissionGranted = true;
            }
        }catch (Exception ex){

        }
    }
}
