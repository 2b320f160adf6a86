/*
 * Shows a single "List" tab whose page is a LessonLookupFragment for the category "100 Common
 * Sentences", with an ad banner under it. It follows the same flow as EnglishTalkFragment:
 * onAttach keeps the activity, onCreateView sets the toolbar title, builds the pager, posts the
 * tab choice from the "Level" argument, and calls setUpAd. onDestroyView destroys the ad.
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

public class ExpressionsFragment extends Fragment implements View.OnClickListener {
	private String[] tabTitles;
    private androidx.fragment.app.FragmentActivity activity;
	
	private ViewPager pager;
	private AdView adView;
		
	@Override
	public void onAttach(Context context) {
		// Context must be a FragmentActivity; it is later cast to MainActivity and used for the
		// ad.
		activity = (androidx.fragment.app.FragmentActivity)context;
		super.onAttach(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		tabTitles = new String[] {
				"List"
			};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_expressions, container, false);
        ((MainActivity) activity).setToolbarTitle("Useful Expressions");

		pager = view.findViewById(R.id.pager);
		final TabLayout tabLayout = view.findViewById(R.id.tabLayout);
		// Page count is fixed at 1, matching tabTitles and the single case in getItem; all three
		// change together.
		pager  .setAdapter(new ExpressionsPagerAdapter(getChildFragmentManager(), 1));
		// Posted so setupWithViewPager builds the tab from the adapter title before it is
		// selected.
		tabLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				tabLayout.setupWithViewPager(pager);
				// HomeFragment's openExpressions sends no "Level" key, so getInt returns 0, the
				// only valid index here.
				int selection = getArguments().getInt("Level");
				tabLayout.getTabAt(selection).select();
			}
		});
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		// Keeps the tab indicator in step when the page is swiped.
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Unlike EnglishTalkFragment, the chosen tab is not saved to AppUtils.savedTab, so nothing
		// is restored when the view is rebuilt.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

        });
        setUpAd(view);
		return view;
	}

	/**
	 * Creates the banner in code and adds it to the layout's container; loading shows it and a
	 * failed load hides it. Both NoClassDefFoundError and other exceptions hide an ad already
	 * created, so the list still shows.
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
            AdSize adSize  	= AppUtils.getAdSize(activity);
            // Size is set before loadAd, as the Mobile Ads SDK needs.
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
	 * Inner class so getPageTitle can read tabTitles; positions past its length would throw.
	 */
	public class ExpressionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		int pageCount; 					// count no. of pages.

        public ExpressionsPagerAdapter(androidx.fragment.app.FragmentManager fm, int count) {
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
			return tabTitles[position];
		}

		@Override
		public Fragment getItem(int position)
		{
            Fragment result = null;
            Bundle bundle = new Bundle();
            switch(position) {
                case 0:
                    result = new LessonLookupFragment();
                    // The full category text is passed here, unlike the short codes used by
                    // EnglishTalkFragment.
                    bundle.putString("Category", "100 Common Sentences");
                    break;
                default:
                    // Positions other than 0 return null.
                    return null;
            }

            bundle.putInt("Favorite", 0);
            result.setArguments(bundle);
            return result;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Null when setUpAd failed before the AdView was made.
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
