/*
 * Hosts a view pager of two LessonLookupFragment pages, each built with a fixed category, plus a
 * banner ad. The tab layout is connected to the pager inside a posted runnable, which then selects
 * the tab stored in AppUtils.savedTab. Tab selection writes the position back to AppUtils.savedTab
 * and moves the pager, while a page listener keeps the tabs following swipes.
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
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

/**
 * Two tabs, each a LessonLookupFragment for one sentence category. The selected tab is kept in
 * AppUtils.savedTab so it is restored on the next visit.
 */
public class SentencesFragment extends Fragment implements View.OnClickListener {
    private FragmentActivity activity;
    private AdView bannerAd;
    private ViewPager pager;
    /**
     * Titles by page position. Their count sets the pager's page count, so it must match the cases
     * handled in getItem.
     */
    private String[] tabTitles = new String[]{"General", "Topics"};

    /**
     * Adds a banner to adViewContainer. The banner is visible while loading or after a successful
     * load, and hidden when the load fails or setup throws.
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

    @Override
    public void onAttach(Context activity) {
        this.activity = (FragmentActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sentences, container, false);

        ((MainActivity) activity).setToolbarTitle("Sentences");

        pager = view.findViewById(R.id.pager);
        final TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        // Uses the child fragment manager because the page fragments belong to this fragment, not
        // to the activity.
        pager.setAdapter(new SentencesPagerAdapter(getChildFragmentManager(), tabTitles.length));

        // Posted so setup and tab selection run after the current layout pass. AppUtils.savedTab
        // must stay within the tab range, since getTabAt returns null for an out-of-range index.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(pager);
                tabLayout.getTabAt(AppUtils.savedTab).select();
            }
        });

        // Scrollable mode lets the tabs keep their natural width instead of being squeezed to fit
        // the screen.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Makes the tab selection and indicator follow page swipes.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            // Keeps AppUtils.savedTab and the pager on the same index, which is what gets restored
            // above.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                AppUtils.savedTab = tab.getPosition();
                pager.setCurrentItem(tab.getPosition());
            }
        });

        loadBannerAd(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (bannerAd != null) bannerAd.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    /**
     * Creates page fragments on demand in getItem; pageCount comes from the caller, which passes
     * tabTitles.length.
     */
    public class SentencesPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        int pageCount;

        public SentencesPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position indexes tabTitles directly, so it must stay below tabTitles.length.
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            Fragment fragment = null;
            // Each position maps to one fixed category, and any position beyond 1 returns null
            // before arguments are set.
            switch (position) {
                case 0:
                    bundle.putString("Category", "400 Sentences");
                    fragment = new LessonLookupFragment();
                    break;
                case 1:
                    bundle.putString("Category", "900 Basic Sentences");
                    fragment = new LessonLookupFragment();
                    break;
                default:
                    return null;
            }

            // Shared by both cases; the bundle is attached before the fragment is returned, so the
            // arguments are in place when the pager adds the page.
            bundle.putInt("Favorite", 0);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

}
