/*
 * Lists the speaking topics from database/speaking.txt with two topic panels per row, and opens
 * SpeakingPhrasesFragment for the tapped panel. loadTopics pairs consecutive Sentence entries into
 * Topic objects. TopicAdapter draws each pair with its titles and colour strips. The two click
 * listeners read the Topic from the panel's tag and pass that side's id and title as topic_id and
 * title. onCreateView runs loadTopics before it builds the adapter and then starts the banner ad,
 * which onDestroyView destroys.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Sentence;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SpeakingTopicsFragment extends Fragment {
    private FragmentActivity activity;

    private ListView listView;
    private TopicAdapter adapter;
    /**
     * Rows built by loadTopics; the adapter keeps this same list.
     */
    private ArrayList<Topic> topics;

    private AdView adView;

    /**
     * Adds a banner ad to adViewContainer. It is hidden when loading fails, when an exception is
     * thrown or when ad classes are missing, and shown when an ad loads.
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
     * One list row holding up to two topics. Both ids start empty, and an empty right id marks a
     * row with a left topic only.
     */
    private class Topic{
        public Topic()
        {
            this.idLeft = "";
            this.idRight = "";
        }

        public String titleLeft;
        public String colorLeft;

        public String titleRight;
        public String colorRight;

        public String idLeft;
        public String idRight;
    }




    /**
     * Views of one row, looked up once when the row is inflated and kept in the row's tag.
     */
    private class TopicViewHolder{
        public TextView leftTitle;
        public View leftTop;
        public RelativeLayout leftPanel;
        public TextView rightTitle;
        public View rightTop;
        public RelativeLayout rightPanel;

    }

    /**
     * Both panels of a row carry the same Topic tag, so each listener picks its own side's id and
     * title.
     */
    private View.OnClickListener topicLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Topic topic = (Topic)view.getTag();

            // Shared AppUtils flag, set before the fragment is replaced.
            AppUtils.screenPushed = true;
            Bundle bundle = new Bundle();
            bundle.putString("topic_id", topic.idLeft);
            bundle.putString("title", topic.titleLeft);

            ((MainActivity) activity).replaceFragment(SpeakingPhrasesFragment.class, "", bundle);
        }
    };

    private View.OnClickListener topicRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Topic topic = (Topic)view.getTag();

            AppUtils.screenPushed = true;
            Bundle bundle = new Bundle();
            bundle.putString("topic_id", topic.idRight);
            bundle.putString("title", topic.titleRight);

            ((MainActivity) activity).replaceFragment(SpeakingPhrasesFragment.class, "", bundle);
        }
    };

    // Groups the topics two per row: left panel first, then right panel
    private void loadTopics()
    {
        ArrayList<Sentence> sentences = AppUtils.loadSentences(activity, "database/speaking.txt");
        topics = new ArrayList<Topic>();


        // Topic being filled. A new Topic starts only after the current one's right side is set.
        Topic topic = new Topic();

        for(int i = 0; i < sentences.size(); i++)
        {
            Sentence sentence = sentences.get(i);

            // A fresh Topic still holds the empty id set by its constructor, so this sentence
            // takes the left side.
            if (topic.idLeft == "")
            {
                topic.idLeft = sentence.id;
                topic.titleLeft = sentence.title;
                topic.colorLeft = sentence.color;

                // The last sentence, when it has no partner, is added alone. Example: five
                // sentences give rows (1,2), (3,4) and (5), and the last row has an empty right
                // id. No sentences give no rows.
                if (i == sentences.size() - 1)
                    topics.add(topic);

            }
            else
            {
                topic.idRight = sentence.id;
                topic.titleRight = sentence.title;
                topic.colorRight = sentence.color;

                // Row complete, with both sides filled.
                topics.add(topic);

                topic = new Topic();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment join the options menu; no items are added here.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_speaking_topics, container, false);

        ((MainActivity) activity).setToolbarTitle("Topics");

        listView = v.findViewById(R.id.lstList);

        // Must come before the adapter is built, because the adapter keeps the list it is given.
        loadTopics();

        adapter = new TopicAdapter(activity, R.layout.row_speaking_topic, topics);
        listView.setAdapter(adapter);

        loadAd(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Draws each Topic as a row_speaking_topic row with a left and a right panel.
     */
    private class TopicAdapter extends ArrayAdapter<Topic> {

        private ArrayList<Topic> items;

        public TopicAdapter(Context context, int textViewResourceId, ArrayList<Topic> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            TopicViewHolder holder = null;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_speaking_topic, null);

                // Listeners are attached once per inflated row. The Topic tag is set on every
                // bind, so a recycled row opens its current topics.
                holder = new TopicViewHolder();
                holder.leftTitle = v.findViewById(R.id.txtLeftTitle);
                holder.leftTop = v.findViewById(R.id.leftTop);
                holder.leftPanel = v.findViewById(R.id.relLeftPanel);
                holder.leftPanel.setOnClickListener(topicLeftClickListener);

                holder.rightTitle = v.findViewById(R.id.txtRightTitle);
                holder.rightTop = v.findViewById(R.id.rightTop);
                holder.rightPanel = v.findViewById(R.id.relRightPanel);
                holder.rightPanel.setOnClickListener(topicRightClickListener);

                v.setTag(holder);
            }
            else
            {
                holder = (TopicViewHolder)v.getTag();
            }


            Topic topic = items.get(position);
            if (topic != null) {

                // Both panels get the same Topic; the listeners choose the side.
                holder.leftPanel.setTag(topic);
                holder.rightPanel.setTag(topic);

                holder.leftTitle.setText(topic.titleLeft);
                holder.rightTitle.setText(topic.titleRight);

                // Every row has a left topic, so its colour is always parsed; the right colour is
                // parsed only when a right topic exists.
                holder.leftTop.setBackgroundColor(Color.parseColor(topic.colorLeft));
                if (topic.idRight != "")
                    holder.rightTop.setBackgroundColor(Color.parseColor(topic.colorRight));
                // A row without a right topic shows its left side only, so no empty panel opens.
                holder.rightPanel.setVisibility(topic.idRight != "" ? View.VISIBLE : View.INVISIBLE);
            }
            return v;
        }

    }
}
