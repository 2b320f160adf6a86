/*
 * Shows six talk categories as swipeable tabs, each page a TalkLookupFragment given a short
 * category code, with an ad banner under them. onAttach keeps the host activity, which is later
 * cast to MainActivity for the toolbar title and used as the ad's context. onCreateView copies the
 * "Level" argument into the shared AppUtils.requestedTab, builds the pager, and posts the tab
 * choice so it runs after the TabLayout is linked to the pager. Tab changes are written to the
 * static AppUtils.savedTab, so the starting tab depends on state that outlives this instance.
 * onDestroyView destroys the ad made in setUpAd.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

public class EnglishTalkFragment extends Fragment implements View.OnClickListener {
	private String[] categoryNames;
    private androidx.fragment.app.FragmentActivity activity;
	private ViewPager pager;
	private AdView adView;
    /**
     * Per-instance flag, set by the posted runnable the first time it selects requestedTab; later
     * view rebuilds in the same instance fall back to savedTab.
     */
    private boolean levelApplied = false;

    @Override
	public void onAttach(Context context) {
		// Context must be a FragmentActivity or this cast throws ClassCastException.
		activity = (androidx.fragment.app.FragmentActivity)context;
		super.onAttach(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Index order must match the switch in TalkPagerAdapter.getItem, and the array length sets
		// the page count (6).
		categoryNames = new String[] {
				"Entertainment",
				"Science",
				"Society",
				"Healthy Living",
           		"Relationships",
				"Biography"
            };
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_englishtalk, container, false);
        ((MainActivity) activity).setToolbarTitle("English Talk");
        // Reset first, so that a negative "Level" forces no tab and AppUtils.savedTab chooses the
        // tab instead.
        AppUtils.requestedTab = -1;

        // getArguments() must not be null; a bundle without "Level" gives 0, selecting the first
        // tab.
        if (getArguments().getInt("Level") >= 0)
            AppUtils.requestedTab = getArguments().getInt("Level");

        // Level 100 is mapped to the first tab (Entertainment), since there is no tab 100.
        if (AppUtils.requestedTab == 100)
            AppUtils.requestedTab = 0;

		pager = view.findViewById(R.id.pager);
		final TabLayout tabLayout = view.findViewById(R.id.tabLayout);
		pager.setAdapter(new TalkPagerAdapter(getChildFragmentManager(), categoryNames.length));
		// Deferred to the view's message queue so the tabs are set up from the adapter titles
		// first; a selection made before setupWithViewPager would be replaced by the rebuilt tabs.
		tabLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
                tabLayout.setupWithViewPager(pager);
                // The requested level is applied only once; afterwards the last selected tab is restored
                if (AppUtils.requestedTab >= 0 && !levelApplied)
                {
                    levelApplied = true;
                    // Example: HomeFragment's Healthy label passes Level 3, so requestedTab is 3
                    // and "Healthy Living" is selected.
                    tabLayout.getTabAt(AppUtils.requestedTab).select();
                }
                else
                    tabLayout.getTabAt(AppUtils.savedTab).select();
			}
		});
        // Scrollable mode lets all six titles fit on narrow screens.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		// Moves the tab indicator on swipes; with the listener below, the tabs and pages stay in
		// step in both directions.
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored in AppUtils.savedTab so that a recreated view reopens this tab when no
                // level is pending.
                AppUtils.savedTab = tab.getPosition();
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });
        setUpAd(view);
		return view;
	}

	
	/**
	 * Builds the banner in code and adds it to the layout's container; onAdLoaded shows it and
	 * onAdFailedToLoad hides it. NoClassDefFoundError is an Error, not an Exception, so it is
	 * caught on its own; either failure hides the ad if it was already created, and the screen
	 * still opens.
	 */
	private void setUpAd(View view) {
		try {
            LinearLayout adViewContainer 	= view.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adView.setVisibility(View.GONE);
                }
			});
			adView.setVisibility(View.VISIBLE);
			adViewContainer.addView(adView);
            AdRequest adRequest 	= new AdRequest.Builder().build();
            // Size and unit ID are set before loadAd, which the Mobile Ads SDK needs.
            AdSize adSize  	= AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Inner, non-static class so getPageTitle can read the fragment's categoryNames.
	 * FragmentPagerAdapter calls getItem only for pages not already held by the child
	 * FragmentManager.
	 */
	public class TalkPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		int pageCount;

        public TalkPagerAdapter(androidx.fragment.app.FragmentManager fm, int count) {
			super(fm);
			pageCount = count;
		}

        @Override
        public int getCount() {
			return pageCount;
		}

        @Override
		public CharSequence getPageTitle(int position)
        {
			return categoryNames[position];
		}

		@Override
		public Fragment getItem(int position)
		{
            Fragment result = null;
            Bundle bundle = new Bundle();
            // Codes pair with the titles at the same index; positions outside 0..5 return null.
            switch(position) {
                case 0:
                    result = new TalkLookupFragment();
                    bundle.putString("Category", "ent");
                    break;
                case 1:
                    result = new TalkLookupFragment();
                    bundle.putString("Category", "sci");
                    break;
                case 2:
                    result = new TalkLookupFragment();
                    bundle.putString("Category", "soc");
                    break;
                case 3:
                    result = new TalkLookupFragment();
                    bundle.putString("Category", "hea");
                    break;
                case 4:
                    result = new TalkLookupFragment();
                    bundle.putString("Category", "rel");
                    break;
                case 5:
                    result = new TalkLookupFragment();
                    bundle.putString("Category", "bio");
                    break;
                default:
                    return null;
            }

            // Every page gets the same "Favorite" value of 0.
            bundle.putInt("Favorite", 0);
            result.setArguments(bundle);
            return result;
		}
	}
	
	@Override
	public void onDestroyView() {
		// adView stays null if setUpAd failed before creating it.
		if (adView != null) adView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			
		}		
	}

}
