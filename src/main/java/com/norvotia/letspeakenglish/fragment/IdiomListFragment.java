/*
 * Shows the idioms of one category in a scrolling list, with a search box that narrows the list by
 * name, plus banner and interstitial ads. onAttach keeps the host activity, which later serves as
 * the context for inflation, the database, the search view and the ads, so it must run before
 * onCreateView and onCreateOptionsMenu. onCreateView reads the "Category" argument, loads that
 * category's idioms into the idioms field and shows them all through updateList. Each change to
 * the search text calls updateList again, which builds a new IdiomAdapter over a list filtered
 * from that same field.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Idiom;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class IdiomListFragment extends Fragment
{
	private String category;
	/**
	 * Full list for the current category; filterIdioms reads from this list every time, so
	 * narrowing the search and then widening it again brings every item back.
	 */
	private ArrayList<Idiom> idioms;
	/**
	 * Set in onAttach and used as the Context for inflating rows, opening the database, building
	 * the search view and creating ads.
	 */
	private androidx.fragment.app.FragmentActivity activity;
	private ListView listView;
	private com.google.android.gms.ads.AdView adView;
	private InterstitialAd interstitialAd;

	
	/**
	 * Binds each Idiom to an idiomdetail_row view, reading items from the list reference it keeps
	 * from its constructor.
	 */
	private class IdiomAdapter extends ArrayAdapter<Idiom>
	{
		private ArrayList<Idiom> items;
		
		public IdiomAdapter(Context context, int textViewResourceId, ArrayList<Idiom> objects)
		{
			super(context, textViewResourceId, objects);
			this.items = objects;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                View view = convertView;
                // Rows are recycled, so a null convertView means there is no row to reuse and a
                // new one is inflated.
                if (view == null) 
                {
                    LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.idiomdetail_row, null);
                }
                Idiom item = items.get(position);
                if (item != null) 
                {
                		((TextView)view.findViewById(R.id.idiom_name)).setText(item.name);
                		((TextView)view.findViewById(R.id.idiom_desc)).setText(item.description);
                		TextView examplesText = view.findViewById(R.id.idiom_examples);
                		TextView examplesLabel = view.findViewById(R.id.idiom_examples_text);
                		// Both example views are made visible first because a recycled row may
                		// still be hidden from an earlier idiom that had no examples; without this
                		// reset, such rows would lose their examples.
                		examplesText.setVisibility(View.VISIBLE);
                		examplesLabel.setVisibility(View.VISIBLE);
                		if (item.examples.trim().length() > 0)
                		{
                			// Examples are stored as one string with "^^^" between entries; for
                			// example, "A^^^B" is shown as two lines, A and B.
                			String text = item.examples.replace("^^^", "\n").trim();
                			examplesText.setText(text);
                		}
                		else
                		{
                			examplesText.setVisibility(View.GONE);
                			examplesLabel.setVisibility(View.GONE);
                		}
                }
                return view;
        }

	}
    
    /**
     * Returns the shared idioms list itself when the keywords are blank or only whitespace.
     * Otherwise it returns a new list of the idioms whose name contains the keywords, ignoring
     * case. The keywords are matched untrimmed, so "cat" matches "Let the cat out of the bag", but
     * "cat " only matches where a space follows.
     */
    private ArrayList<Idiom> filterIdioms(String keywords) 
    {
    		if (keywords.trim().isEmpty())
    		{
    			return this.idioms;
    		}
    		else
    		{
    			ArrayList<Idiom> items = new ArrayList<Idiom>();
			for (Idiom item : this.idioms)
			{
				if (item.name.toLowerCase().contains(keywords.toLowerCase()))
				{
					items.add(item);
				}
			}
			return items;
    		}
    }    
	
    /**
     * Creates an interstitial ad for the host activity and starts loading it. Its listener
     * callbacks do nothing, and any error, including the ads classes missing at runtime, is
     * swallowed so the list still opens.
     */
    private void loadInterstitialAd()
    {
		try
		{
			interstitialAd = new InterstitialAd(this.activity);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			AdRequest.Builder adRequest = new AdRequest.Builder();
			
			interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener()
			{
				@Override
				public void onAdLoaded()
				{
				}
				@Override
				public void onAdClosed()
				{
				}
			});
			interstitialAd.loadAd(adRequest.build());
		}
		catch (NoClassDefFoundError ex)
		{	
		}
		catch (Exception ex)
		{
		}
    }
    
    /**
     * Adds a banner AdView to the adViewContainer layout; the banner shows once an ad loads and is
     * hidden if loading fails. The size from AppUtils.getAdSize is set before loadAd is called.
     */
    private void loadListBannerAd(View view)
    {
		try
		{
			LinearLayout adViewContainer = view.findViewById(R.id.adViewContainer);
	
			// Create an ad.
			adView = new com.google.android.gms.ads.AdView(activity);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			
			adView.setAdListener(new com.google.android.gms.ads.AdListener() 
			{
				@Override
				public void onAdLoaded()
				{
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int i)
				{
					adView.setVisibility(View.GONE);
				}
			});
			adView.setVisibility(View.VISIBLE);
			adViewContainer.addView(adView);
	
			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = new AdRequest.Builder().build();
			
			com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(activity);
			adView.setAdSize(adSize);
			//load banner ad.
			adView.loadAd(adRequest);
		}
		catch (NoClassDefFoundError ex)
		{
			// adView may still be null here if the failure came before it was created.
			if (adView != null) adView.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			if (adView != null) adView.setVisibility(View.GONE);
		}
    }
    
    /**
     * Each call replaces the list's adapter; with filtered set to false, the whole category list
     * is shown and the keywords are ignored.
     */
    private void updateList(boolean filtered, String keywords)
	{
		try
		{
			if (filtered)
			{
				ArrayList<Idiom> items = filterIdioms(keywords);
				IdiomAdapter listAdapter = new IdiomAdapter(activity, R.layout.idiomdetail_row, items);
				listView.setAdapter(listAdapter);
			}
			else
			{
				IdiomAdapter listAdapter = new IdiomAdapter(activity, R.layout.idiomdetail_row, idioms);
				listView.setAdapter(listAdapter);
			}
		}
		catch (Exception ex)
		{
		}
	}
    
	@Override
	public void onAttach(Context activity) 
	{
		// The cast throws ClassCastException if the host is not a FragmentActivity.
		this.activity = (androidx.fragment.app.FragmentActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu would not be called and the search box
		// would not appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) 
	{
	     inflater.inflate(R.menu.menu_lessonlookup, menu);
	     MenuItem myActionMenuItem = menu.findItem( R.id.menu_search);
	     // The search view uses the action bar's themed context so it takes on the toolbar's
	     // styling; this requires the host to be a MainActivity with a support action bar.
	     SearchView searchView = new SearchView(((MainActivity)activity).getSupportActionBar().getThemedContext());
	     androidx.core.view.MenuItemCompat.setShowAsAction(myActionMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	     androidx.core.view.MenuItemCompat.setActionView(myActionMenuItem, searchView);
	          
	     searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
	     {
	          @Override
	          public boolean onQueryTextChange(String keywords) 
	          {
              	  // Every keystroke refilters the list and rebuilds the adapter; returning false
              	  // leaves the default handling of the text change to the SearchView.
              	  updateList(true, keywords);
	              return false;
	          }
	         
	          @Override
	          public boolean onQueryTextSubmit(String query)
	          {	      
	              return false;
	          }
	     });
		searchView.setIconifiedByDefault(false); //Do not iconify the widget; expand it by default
		searchView.setOnSearchClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
		    }	
		});
		
		androidx.core.view.MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener()
		{
	        public boolean onMenuItemActionCollapse(MenuItem item) 
	        {
	        	return true; //tells the android to change the 'collapse icon' to 'expand icon'
	        }
	        public boolean onMenuItemActionExpand(MenuItem item) 
	        {
	        	// Returning true lets the search action view expand.
	        	return true;
	        }
		});
		
	     super.onCreateOptionsMenu(menu, inflater);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.fragment_idiomlist, container, false);
        
        listView = view.findViewById(R.id.lstList);
        // Touching the list hides the soft keyboard; returning false lets the ListView still
        // handle the touch for scrolling and clicks.
        listView.setOnTouchListener(new View.OnTouchListener() 
        {
        	@Override
            public boolean onTouch(View v, MotionEvent e)
        	{
            	AppUtils.hideKeyboard(activity);
	      	  	return false;
            }
        });
        
        Bundle args = getArguments();
        // The fragment must be created with a "Category" argument; if there is no arguments
        // bundle, getArguments returns null and this line throws.
        this.category = args.getString("Category");
        ((MainActivity)activity).setToolbarTitle(category);
        
        // The database must be initialised before idiomsDatabase is queried on the next line.
        AppUtils.initIdiomsDatabase(this.activity);
        this.idioms = AppUtils.idiomsDatabase.getIdiomsByCategory(this.category);
        this.updateList(false, "");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
            public void onItemClick(AdapterView<?>  adapter, View view, int position, long id)
            {
            } 
        }); 
        
        loadListBannerAd(view);
        this.loadInterstitialAd();
        return view;
	}

	@Override
	public void onDestroyView()
	{
		// The banner is destroyed together with the view it was added to.
		if (adView != null) adView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

}
