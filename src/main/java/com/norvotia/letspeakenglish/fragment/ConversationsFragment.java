/*
 * Shows the conversations screen: a one-page ViewPager holding a LessonLookupFragment for the
 * "Listening6" category, a scrollable TabLayout and a banner ad. onCreateView sets up the adapter,
 * then posts a runnable that links the tabs to the pager and selects the tab whose index is the
 * "Level" argument. Tab selections only move the pager and are never saved in AppUtils. onAttach
 * must run first, because the stored activity is cast to MainActivity for the title and is passed
 * to the ad view.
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

public class ConversationsFragment extends Fragment implements View.OnClickListener {

    /**
     * One title gives the adapter a single page, so only tab index 0 exists.
     */
    private String[] tabTitles = new String[]{"Starter"};
    private FragmentActivity activity;
    private ViewPager viewPager;
    private AdView adView;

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

        View rootView = inflater.inflate(R.layout.fragment_conversations,
                container, false);
        ((MainActivity) activity).setToolbarTitle("Conversations");
        viewPager = rootView.findViewById(R.id.pager);
        final TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        // The child fragment manager makes this fragment, not the activity, the owner of the page
        // fragment.
        ConversationPagerAdapter adapter = new ConversationPagerAdapter(getChildFragmentManager(), tabTitles.length);
        viewPager.setAdapter(adapter);
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Tabs are rebuilt from the adapter's titles here, so the selection below must
                // follow this call.
                tabLayout.setupWithViewPager(viewPager);
                // There is no -1 or 100 mapping and no once-only flag, so the raw Level value is
                // used as the tab index on every run; for example, Level 0 selects "Starter".
                tabLayout.getTabAt(getArguments().getInt("Level")).select();
            }

        });
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Keeps the tab indicator in step with swipes, while the listener below moves the pager
        // when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Unlike AudioStoriesFragment, this never writes AppUtils.savedTab, so this screen
                // leaves the audio stories' restored tab unchanged.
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
     * requests an ad. If the view was already created, either catch block hides it, so a missing
     * ads class or any other exception still leaves the screen usable.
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
            // Visible from the start; the listener hides it if loading fails and shows it on
            // success.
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
        // Released with each destroyed view, and onCreateView creates a fresh ad view next time.
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The page count comes from the constructor, but getItem only handles position 0 and returns
     * null for any other position.
     */
    public class ConversationPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        int pageCount;

        public ConversationPagerAdapter(androidx.fragment.app.FragmentManager fm, int pageCount) {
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

            LessonLookupFragment conversationFragment;
            Bundle args;
            args = new Bundle();
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so the arguments are attached once to the new page.
            switch (position) {
                case 0:
                    conversationFragment = new LessonLookupFragment();
                    args.putString("Category", "Listening6");
                    args.putInt("Favorite", 0);
                    conversationFragment.setArguments(args);
                    return conversationFragment;
            }
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // No ids are handled, so a click routed here has no effect.
        switch (v.getId()) {

        }
    }
}
