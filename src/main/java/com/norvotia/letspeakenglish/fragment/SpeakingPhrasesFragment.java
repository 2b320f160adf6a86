/*
 * Shows the phrases of one speaking topic and plays a recorded clip for each phrase that has one.
 * onCreateView reads topic_id and title from the arguments. loadPhrases then reads the asset
 * database/speaking/<topic_id>.txt into Phrase objects and binds them through PhraseAdapter.
 * Phrases with an audio key are drawn as buttons that share phraseClickListener, which builds the
 * clip name from the topic id and the key and calls playAudio. The busy flag allows one clip at a
 * time, and each Phrase's playing flag turns its button green while its clip runs.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SpeakingPhrasesFragment extends Fragment {
    private FragmentActivity activity;

    private ListView listView;
    /**
     * Backing list shared by the adapter and playAudio. playAudio indexes it by the row position
     * stored in each Phrase.
     */
    private ArrayList<Phrase> phrases;
    /**
     * Player most recently created by playAudio; each call replaces it with a new one.
     */
    private MediaPlayer player;

    /**
     * Id from the topic_id argument. It names the phrase file and is the prefix of every clip file
     * name.
     */
    private String topicId;

    private AdView adView;

    /**
     * Must run after onCreateView has set topicId and listView. readPhrases returns null when the
     * asset cannot be read.
     */
    private void loadPhrases()
    {

        phrases = readPhrases(activity, "database/speaking/" + topicId + ".txt");
        adapter = new PhraseAdapter(activity, R.layout.row_speaking_phrase, phrases);
        listView.setAdapter(adapter);
    }

    // Each line is "audioKey|text"; a line without a key becomes a plain label
    private ArrayList<Phrase> readPhrases(Context context, String file) {
        try {
            ArrayList<Phrase> phrases = new ArrayList<Phrase>();

            AssetManager am = context.getAssets();
            InputStream is = am.open(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";

            while ((line = reader.readLine()) != null) {

                // Blank lines and lines whose trimmed text starts with // are skipped.
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    // split takes a regex, so the bar is escaped, and only the first two fields
                    // are used. Example: "greet | Good morning" gives audio key greet and text
                    // Good morning. "key|" splits into one field, because split drops trailing
                    // empty strings, so the whole trimmed line becomes a label.
                    String[] data = line.split("\\|");

                    if (data.length > 1) {
                        String id = data[0].trim();
                        String text = data[1].trim();

                        phrases.add(new Phrase(id, text));

                    }
                    else
                    {
                        phrases.add(new Phrase("", line.trim()));
                    }

                }
            }
            reader.close();
            is.close();
            return phrases;

        } catch (Exception e) {return null;}
    }

    /**
     * Adds a banner ad to adViewContainer. The listener hides the ad when loading fails and shows
     * it when an ad arrives. A thrown exception or a missing ad class hides the view if it was
     * already created.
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
     * One list row. audioKey is empty for a plain label. playing selects the green colour, and
     * position is the row index that getView writes so that a click can find the row.
     */
    private class Phrase
    {
        public Phrase(String audioKey, String text)
        {
            this.audioKey = audioKey;
            this.text = text;
            this.playing = false;
            // position stays -1 until getView first draws the row.
            this.position = -1;
        }

        public String text = "";
        public String audioKey = "";
        public boolean playing = false;
        public int position = -1;
    }

    private PhraseAdapter adapter;
    /**
     * Binds each Phrase to a row_speaking_phrase row that holds both a button and a label; each
     * bind shows exactly one of the two.
     */
    private class PhraseAdapter extends ArrayAdapter<Phrase> {

        private ArrayList<Phrase> items;

        public PhraseAdapter(Context context, int textViewResourceId, ArrayList<Phrase> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PhraseViewHolder holder = null;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_speaking_phrase, null);

                // The holder lookups and the click listener are set up once per inflated row.
                // Recycled rows reuse them, and only the tag, text and colour change on each bind.
                holder = new PhraseViewHolder();
                holder.phraseButton = v.findViewById(R.id.btnPhrase);
                holder.labelView = v.findViewById(R.id.txtLabel);

                holder.phraseButton.setOnClickListener(phraseClickListener);
                v.setTag(holder);
            }
            else
            {
                holder = (PhraseViewHolder)v.getTag();
            }


            Phrase o = items.get(position);
            if (o != null) {

                // Recorded here because the click handler gets only the Phrase from the button tag
                // and needs its index for playAudio.
                o.position = position;

                if (!o.audioKey.isEmpty())
                {
                    holder.phraseButton.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the hidden view's space in the row layout.
                    holder.labelView.setVisibility(View.INVISIBLE);

                    // The tag ties the shared listener to this row's Phrase. It is set again on
                    // every bind because rows are recycled.
                    holder.phraseButton.setTag(o);
                    holder.phraseButton.setText(o.text);
                    // Grey is set first on every bind, so a recycled button that was green for
                    // another phrase returns to grey.
                    holder.phraseButton.setBackgroundColor(Color.parseColor("#636568"));
                    if (o.playing)
                        holder.phraseButton.setBackgroundColor(Color.parseColor("#64A469"));


                }
                else
                {
                    holder.phraseButton.setVisibility(View.INVISIBLE);
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setText(o.text);

                }

            }
            return v;
        }

    }

    private class PhraseViewHolder{
        public Button phraseButton;
        public TextView labelView;
    }


    /**
     * Plays one asset clip and marks its row green until it finishes. Taps while busy are ignored.
     * On any error, the player is released and busy and the row mark are reset so the next tap can
     * play.
     */
    public void playAudio(String fileName, int position)
    {
        try
        {
            // A tap while a clip is playing returns here and changes nothing.
            if (busy)
                return;

            busy = true;

            // Marks the row before playback starts; notifyDataSetChanged redraws it green.
            phrases.get(position).playing = true;
            adapter.notifyDataSetChanged();

            player = new MediaPlayer();
            // On completion, the listener clears busy, releases this player and resets the row,
            // ready for the next tap.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    busy = false;
                    mediaPlayer.release();

                    phrases.get(position).playing = false;
                    adapter.notifyDataSetChanged();

                }
            });

            // Reads the clip from the app's assets. The descriptor's offset and length select the
            // clip's bytes, and the descriptor may be closed once setDataSource returns.
            AssetFileDescriptor assetFileDescriptor = activity.getAssets().openFd("database/speaking_audios/" + fileName);
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            // prepare is synchronous, so the clip is ready before start is called.
            player.prepare();
            player.start();

        }catch (Exception e){
            busy = false;
            if (player != null) player.release();

            phrases.get(position).playing = false;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * True from the start of playAudio until the clip completes, an error occurs or onDestroyView
     * runs.
     */
    private boolean busy = false;

    private View.OnClickListener phraseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Phrase phrase = (Phrase)view.getTag();

            // Example: topic id travel and audio key 3 give travel.3.mp3 in
            // database/speaking_audios.
            String fileName = topicId + "." + phrase.audioKey + ".mp3";
            playAudio(fileName, ((Phrase) view.getTag()).position);
        }
    };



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
        // attachToRoot is false because the fragment manager attaches the view itself.
        View v = inflater.inflate(R.layout.fragment_speaking_phrases, container, false);

        ((MainActivity) activity).setToolbarTitle(getArguments().getString("title"));

        // Read before loadPhrases, which builds the file name from it.
        topicId = getArguments().getString("topic_id");

        listView = v.findViewById(R.id.lstList);

        loadPhrases();

        loadAd(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        if (adView != null) adView.destroy();
        // A clip still playing stops with the screen, and the next visit can play again.
        if (player != null) player.release();
        busy = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
