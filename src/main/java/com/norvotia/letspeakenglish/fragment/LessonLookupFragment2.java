/*
 * Shows a list of lessons and lets the user filter them by title from a search view in the options
 * menu. The fragment arguments decide whether the list holds one category's lessons or the
 * favorite lessons. onCreateView loads the list from AppUtils.mainDatabase into the lessons field,
 * and populateList and filterLessons read that field to rebuild the adapter on each query change.
 * A tap stores the row's Lesson in selectedLesson; if an interstitial ad is loaded it is shown and
 * its close callback opens the lesson, otherwise openSelectedLesson runs at once. A banner ad is
 * added to the layout, and its visibility follows the load result.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Lesson;
import com.norvotia.letspeakenglish.entities.Talk;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class LessonLookupFragment2 extends Fragment {
    /**
     * Set in onAttach and used as the context for ads and adapters, and cast to MainActivity for
     * navigation and the action bar.
     */
    private FragmentActivity activity;
    /**
     * Full result of the database query; filterLessons never changes it, and either returns it as
     * is or builds a new list from it.
     */
    private ArrayList<Lesson> lessons;
    private ListView listView;

    private String category;
    /**
     * True when the Favorite argument is 1; in that case the favorites query is used and category
     * plays no part in loading.
     */
    private boolean favoritesOnly;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Lesson from the last tap, read by openSelectedLesson either directly or later when the
     * interstitial closes.
     */
    private Lesson selectedLesson;

    /**
     * Any Exception or NoClassDefFoundError here is swallowed. Depending on where it is thrown,
     * interstitialAd is left null or created but never loaded, and the click handler treats both
     * cases as "open the lesson directly".
     */
    private void loadInterstitialAd() {
        try {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // onAdClosed() opens selectedLesson, so the click handler must set selectedLesson before
            // handing control to the ad.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    openSelectedLesson();
                }

                @Override
                public void onAdLoaded() {
                }
            });
            interstitialAd.loadAd(adRequestBuilder.build());

        } catch (NoClassDefFoundError | Exception ex) {
        }
    }

    /**
     * Adds a banner to adViewContainer, with its size taken from AppUtils.getAdSize and set before
     * loadAd. If setup throws, a banner that was already created is hidden so the container shows
     * nothing.
     */
    private void loadBannerAd(View view) {
        try {
            LinearLayout adViewContainer = view.findViewById(R.id.adViewContainer);

            bannerAd = new AdView(activity);

            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    bannerAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });
            // Shown before the request. onAdFailedToLoad hides it again, so it stays visible only
            // while loading or after onAdLoaded().
            bannerAd.setVisibility(View.VISIBLE);
            adViewContainer.addView(bannerAd);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(activity);

            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(adRequest);

        } catch (NoClassDefFoundError ex) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Installs a new adapter on each call instead of updating the old one. With filter false, or
     * with a blank query (where filterLessons returns lessons itself), the adapter wraps the
     * lessons list; otherwise it wraps a freshly filtered list. Exceptions leave the previous
     * adapter in place.
     */
    private void populateList(boolean filter, String filter_text) {
        try {
            if (filter) {
                ArrayList<Lesson> new_arraylist = filterLessons(filter_text);

                CategoryAdapter adapter = new CategoryAdapter(activity, R.layout.categoryrow, new_arraylist);
                listView.setAdapter(adapter);

            } else {
                CategoryAdapter adapter = new CategoryAdapter(activity, R.layout.categoryrow, lessons);
                listView.setAdapter(adapter);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Chooses the target by selectedLesson.type. Type 0 passes the lesson id and category to
     * LessonDetailFragment. Type 1 looks the talk up by lessonId in AppUtils.talkDatabase and
     * passes it serialized to TalkDetailFragment. Any other type does nothing. Both branches set
     * AppUtils.screenPushed before replacing the fragment under the LESSON_LOOKUP_FOOTER tag, and
     * any exception, such as a null selectedLesson, ends the method without navigating.
     */
    private void openSelectedLesson() {
        try {
            MainActivity mainactivity = (MainActivity) activity;
            Bundle bundle;
            if (selectedLesson.type == 0) {
                bundle = new Bundle();
                bundle.putInt("LessonID", selectedLesson.lessonId);
                bundle.putString("Category", selectedLesson.category);
                AppUtils.screenPushed = true;
                mainactivity.replaceFragment(LessonDetailFragment.class, "LESSON_LOOKUP_FOOTER", bundle);
            } else if (selectedLesson.type == 1) {
                bundle = new Bundle();
                bundle.putSerializable("talkobj", AppUtils.talkDatabase.getTalkById(selectedLesson.lessonId));
                bundle.putBoolean("talk", true);
                AppUtils.screenPushed = true;
                mainactivity.replaceFragment(TalkDetailFragment.class, "LESSON_LOOKUP_FOOTER", bundle);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onAttach(Context activity) {
        // The cast requires the host to be a FragmentActivity.
        this.activity = (FragmentActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, which is where the search view is
        // installed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);

        // Search menu
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // The SearchView is built in code with the action bar's themed context, so this needs a
        // MainActivity that has a support action bar.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());

        // IF_ROOM combined with COLLAPSE_ACTION_VIEW lets the item sit as an icon that expands
        // into the search field.
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        // onQueryTextChange() refilters with the query text on each call. Both methods return false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                populateList(true, query);
                return false;
            }
        });
        // Not iconified by default, so once the item expands the query field appears already open.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Set a listener for user action "expand" or "collapse" for item search
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            // Returning true from both callbacks lets the expand and the collapse go ahead.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lessonlookupwithfooter, container, false);

        // Must be found before populateList, which sets the adapter on listView.
        listView = view.findViewById(R.id.lstList);

        favoritesOnly = false;
        // getArguments() must be non-null here. A missing Favorite key reads as 0, and any value
        // other than 1 means category mode.
        if (getArguments().getInt("Favorite") == 1) {
            favoritesOnly = true;
        }

        category = getArguments().getString("Category");

        // The database is initialized before either query runs.
        AppUtils.initMainDatabase(activity.getApplicationContext());
        lessons = ((!favoritesOnly) ? AppUtils.mainDatabase.getLessonsByCategory(category) : AppUtils.mainDatabase.getFavoriteLessons());

        populateList(false, "");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View listitem_view, int position, long id) {
                // Read from the list view, so it refers to the current, possibly filtered,
                // adapter. For example, position 0 after filtering by "co" is the first matching
                // lesson, not lessons.get(0).
                selectedLesson = (Lesson) listView.getItemAtPosition(position);

                // When interstitialAd.isLoaded() is true, opening is left to the listener's onAdClosed() instead
                // of happening here. A failed setup leaves no interstitial, and the lesson opens here.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    openSelectedLesson();
                }
            }
        });

        // Ads are set up after the list, so a tap before the interstitial finishes loading opens
        // the lesson directly.
        loadBannerAd(view);
        loadInterstitialAd();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the banner when the view is torn down; the next onCreateView creates a new one.
        if (bannerAd != null) bannerAd.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Case-insensitive substring match on title. A blank or whitespace-only query returns lessons
     * itself, not a copy, and a query with no matches returns an empty list. Only the emptiness
     * check trims the text, so " co" with a leading space matches only titles that contain " co".
     */
    private ArrayList<Lesson> filterLessons(String filter_text) {
        if (filter_text.trim().isEmpty()) {
            return lessons;

        } else {
            ArrayList<Lesson> new_lessons_list = new ArrayList<Lesson>();

            for (Lesson lesson : lessons) {
                if (lesson.title.toLowerCase().contains(filter_text.toLowerCase())) {
                    new_lessons_list.add(lesson);
                }
            }
            return new_lessons_list;
        }
    }

    /**
     * Binds lessons to categoryrow rows and keeps its own reference to the list so getView can
     * read rows by position.
     */
    private class CategoryAdapter extends ArrayAdapter<Lesson> {
        private ArrayList<Lesson> items;

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Lesson> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused as they are, and the fields below overwrite the previous
            // lesson's text.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.categoryrow, null);
            }

            Lesson lesson = items.get(position);
            if (lesson != null) {
                TextView toptext = view.findViewById(R.id.toptext);
                // Each @x@ marker in the stored text is shown as a double quote, so @x@Hi@x@
                // becomes "Hi".
                toptext.setText(lesson.title.replace("@x@", "\""));

                TextView bottomtext = view.findViewById(R.id.bottomtext);
                CharSequence description = null;
                // Type 0 lessons show their description parsed as HTML. Type 1 lessons show text
                // from Talk.fromCategory for the lesson's category instead. Other types leave
                // bottomtext untouched.
                if (lesson.type == 0) {
                    description = Html.fromHtml(lesson.description.replace("@x@", "\""));
                    bottomtext.setText(description);
                } else if (lesson.type == 1) {
                    description = Talk.fromCategory(lesson.category);
                    bottomtext.setText(description);
                }

                View relButtons = view.findViewById(R.id.relButtons);
                // The row's button area is hidden in this list but still takes up space, since it
                // is INVISIBLE rather than GONE.
                relButtons.setVisibility(View.INVISIBLE);
            }
            return view;
        }

    }

}
