/*
 * Builds the audio stories screen: a ViewPager of three LessonLookupFragment pages linked to a
 * scrollable TabLayout, with a banner ad below. onCreateView copies the "Level" argument into the
 * static AppUtils.requestedTab. It then posts a runnable that connects the tabs to the pager and
 * selects either the requested tab, the first time for this instance, or AppUtils.savedTab. Every
 * tab selection writes AppUtils.savedTab, so later visits reopen the last chosen tab. onAttach
 * must run before onCreateView, because the stored activity is cast to MainActivity for the title
 * and is used to build the ad view.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

public class AudioStoriesFragment extends Fragment implements View.OnClickListener {

    /**
     * Its length sets the adapter's page count and each entry titles the tab at that index, so it
     * has to stay in step with the cases in LevelPagerAdapter.getItem.
     */
    private String[] tabTitles = new String[]{"Starter", "Intermediate", "Advanced"};
    private FragmentActivity activity;
    private ViewPager viewPager;
    private AdView adView;
    /**
     * Instance field: it starts false for each new fragment instance, while AppUtils.requestedTab
     * and AppUtils.savedTab are static and outlive it.
     */
    private boolean levelApplied = false;
    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be a FragmentActivity.
        activity = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_audiostories,
                container, false);
        ((MainActivity) activity).setToolbarTitle("Audio Stories");
        // -1 means no requested level, so the posted runnable restores AppUtils.savedTab instead.
        AppUtils.requestedTab = -1;
        // Worked cases: Level 2 sets requestedTab to 2 and opens the third tab, while a negative
        // Level leaves it at -1 so the runnable falls back to savedTab.
        if (getArguments().getInt("Level") >= 0) {
            AppUtils.requestedTab = getArguments().getInt("Level");
        }
        // Level 100 falls back to the first tab
        if (AppUtils.requestedTab == 100) {
            AppUtils.requestedTab = 0;
        }
        viewPager = rootView.findViewById(R.id.pager);
        final TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        LevelPagerAdapter adapter = new LevelPagerAdapter(getChildFragmentManager(), tabTitles.length);
        viewPager.setAdapter(adapter);
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // setupWithViewPager rebuilds the tabs from the adapter's page titles, so any
                // selection has to come after it.
                tabLayout.setupWithViewPager(viewPager);
                // The requested level is applied only once, afterwards the last selected tab is restored
                if (AppUtils.requestedTab >= 0 && !levelApplied) {
                    levelApplied = true;
                    tabLayout.getTabAt(AppUtils.requestedTab).select();
                }
                else {
                    // savedTab holds whatever onTabSelected last stored, possibly from an earlier
                    // instance of this fragment.
                    tabLayout.getTabAt(AppUtils.savedTab).select();
                }

            }

        });
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Keeps the tab indicator in step with swipes, while the listener below moves the pager
        // when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored before paging, including for selections made by the posted runnable, so
                // the next visit restores this position.
                AppUtils.savedTab = tab.getPosition();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadAd(rootView);
        return rootView;
    }

    /**
     * Creates the banner in code, adds it to adViewContainer, sizes it with AppUtils.getAdSize and
     * requests an ad. Both catch blocks hide the view if it was already created, so a missing ads
     * class or any other exception leaves the screen usable without a banner.
     */
    private void loadAd(View rootView) {
        try {
            LinearLayout adContainer = rootView.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(){
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int iError){
                    adView.setVisibility(View.GONE);
                }
            });
            // Visible from the start; onAdFailedToLoad turns it GONE so the container collapses.
            adView.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(activity);
            // The size has to be set before loadAd is called.
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }
        catch (NoClassDefFoundError e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The ad view is released with each destroyed view, and the next onCreateView builds a new
        // one.
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * The page count comes from the constructor, but getItem only has cases 0 to 2 and returns
     * null for any other position.
     */
    public class LevelPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        int pageCount;

        public LevelPagerAdapter(androidx.fragment.app.FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];

        }

        @Override
        public Fragment getItem(int position) {

            LessonLookupFragment storiesFragment;
            Bundle args;
            args = new Bundle();
            // Each position gets a new LessonLookupFragment with its own Category and Favorite 0.
            // FragmentPagerAdapter calls getItem only when the child manager has no fragment for
            // that position yet.
            switch (position) {
                case 0:
                    storiesFragment = new LessonLookupFragment();
                    args.putString("Category", "Listening1");
                    args.putInt("Favorite", 0);
                    storiesFragment.setArguments(args);
                    return storiesFragment;

                case 1:
                    storiesFragment = new LessonLookupFragment();
                    args.putString("Category", "Listening2");
                    args.putInt("Favorite", 0);
                    storiesFragment.setArguments(args);
                    return storiesFragment;

                case 2:
                    storiesFragment = new LessonLookupFragment();
                    args.putString("Category", "Listening5");
                    args.putInt("Favorite", 0);
                    storiesFragment.setArguments(args);
                    return storiesFragment;
            }
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // No ids are handled, so any click routed here does nothing.
        switch (v.getId()) {

        }
    }
}
