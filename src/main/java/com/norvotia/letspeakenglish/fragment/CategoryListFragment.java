/*
 * Shows the idiom categories read from the idioms database in a list, with a banner ad below it,
 * and opens the idiom list for the category the user taps. onAttach keeps the host activity. Later
 * code casts that activity to MainActivity to set the toolbar title and to replace the fragment.
 * onCreateView reads the TITLE and ListType arguments, sets up the databases, binds
 * CategoryAdapter, wires the click handler and starts the ad. A tap stores selectedCategory, and
 * openCategory then passes that category's name on in a Bundle.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Category;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment{
    /**
     * Host activity, set in onAttach. The adapter, the ad view and the database setup all use it,
     * so none of them may run before the fragment is attached.
     */
    private FragmentActivity activity;

    private ListView listView;
    /**
     * Mode taken from the ListType argument. Only IDIOM_CATEGORY loads categories and lets a tap
     * open one.
     */
    private AppUtils.IdiomMode listType;

    private ArrayList<Category> categories;
    /**
     * Row last tapped. The item click listener sets it just before openCategory reads it.
     */
    private Category selectedCategory;
    private AdView adView;

    /**
     * Builds a banner ad in code and adds it to the adViewContainer inside rootView. The view is
     * visible while the ad loads; the listener hides it when loading fails and shows it when an ad
     * arrives. If an exception occurs, or a NoClassDefFoundError when ad library classes cannot
     * load, the view is hidden if it already exists, and the list keeps working.
     */
    private void loadAd(View rootView)
    {
        try
        {

            LinearLayout linearLayout = rootView.findViewById(R.id.adViewContainer);

            adView = new AdView(activity);

            String adUnitID = "ca-app-pub-0000000000000000/0000000000";

            adView.setAdUnitId(adUnitID);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    adView.setVisibility(View.GONE);
                }
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);

                }
            });

            adView.setVisibility(View.VISIBLE);

            linearLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad library needs the ad unit id and a size set before loadAd is called, so both
            // are set first.
            AdSize adSize = AppUtils.getAdSize(activity);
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
     * Opens IdiomListFragment with selectedCategory's name under the key Category. In any mode
     * other than IDIOM_CATEGORY it does nothing. Any exception is caught and dropped, including a
     * ClassCastException from a host that is not a MainActivity, so a tap cannot crash the list.
     */
    private void openCategory()
    {
        try
        {

            if (listType == AppUtils.IdiomMode.IDIOM_CATEGORY)
            {
                // Shared AppUtils flag, set before the fragment is replaced.
                AppUtils.screenPushed = true;
                Bundle bundle = new Bundle();
                bundle.putString("Category", selectedCategory.name);
                ((MainActivity) activity).replaceFragment(IdiomListFragment.class, "", bundle);
            }

        }catch (Exception ex){}
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach. The cast requires the host to be a FragmentActivity.
        activity = (FragmentActivity)context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment join the options menu; onCreateOptionsMenu adds no items of its own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_simplelistwithfooter, container, false);

        ((MainActivity) activity).setToolbarTitle(getArguments().getString("TITLE"));

        listView = v.findViewById(R.id.lstList);

        // Any touch on the list hides the soft keyboard. Returning false lets the list still
        // handle the touch for scrolling and item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(activity);
                return false;
            }
        });

        // The main database is set up in every mode; the idioms database is set up only in
        // IDIOM_CATEGORY mode.
        AppUtils.initMainDatabase(activity.getApplicationContext());

        listType = (AppUtils.IdiomMode) getArguments().getSerializable("ListType");
        if (listType == AppUtils.IdiomMode.IDIOM_CATEGORY)
        {
            AppUtils.initIdiomsDatabase(activity);
            // categories is filled only in this mode.
            categories = AppUtils.idiomsDatabase.getCategories();
        }

        CategoryAdapter adapter = new CategoryAdapter(activity, R.layout.simplelistrow, categories);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item comes from the adapter at the tapped position, so it is the Category
                // shown in that row.
                selectedCategory = (Category)listView.getItemAtPosition(i);
                openCategory();

            }
        });

        loadAd(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        // adView is null when loadAd failed before it could create the view.
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Draws each Category as its name in a simplelistrow layout and reuses convertView when the
     * list recycles a row.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {

        private ArrayList<Category> items;

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simplelistrow, null);
            }
            Category o = items.get(position);
            // A null entry leaves a recycled row showing its previous text.
            if (o != null) {
                TextView tt = v.findViewById(R.id.toptext);

                tt.setText(o.name);
            }
            return v;
        }

    }
}
