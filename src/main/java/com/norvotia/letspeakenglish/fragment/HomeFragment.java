/*
 * Home screen that sends the user to each learning section and can fetch new talks from a server.
 * onCreateView sets up the talk database, makes this fragment the click listener for every tile
 * and label, and records the last stored talk id. onClick maps each view id to an open* helper
 * that builds an argument bundle and asks MainActivity to replace the content with a target
 * fragment class and tag; level numbers in these bundles are tab or list indexes read by the
 * target screens. The options menu adds bookmarks, a dictionary dialog and settings. updateTalks
 * posts the recorded id and adds the returned talks to AppUtils.talkDatabase.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.norvotia.letspeakenglish.DictionaryDialog;
import com.norvotia.letspeakenglish.MyApplication;
import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Talk;
import com.norvotia.letspeakenglish.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private androidx.fragment.app.FragmentActivity activity;

    private ImageButton audioStoriesButton;
	private TextView listeningStarterText;
	private TextView listeningIntermediateText;
	private TextView listeningAdvancedText;

    private ImageButton conversationsButton;
	private TextView converStarterText;

    private ImageButton expressionsButton;
	private TextView expressionsText;

    private ImageButton sentencesButton;
	private TextView sentencesText;

    private ImageButton talkButton;
	private TextView entertainmentText;
	private TextView scienceText;
	private TextView societyText;
	private TextView healthyText;
	private TextView relationshipsText;
	private TextView biographyText;

    private ImageButton idiomsButton;
	private TextView idiomsText;

    private TextView idiomQuizText;
	private TextView updateTalkText;
	
	/**
	 * Set only in onCreateView from the database and sent as the "minid" parameter in updateTalks.
	 */
	private int minId;

    @Override
    public void onAttach(Context context) {
        activity = (androidx.fragment.app.FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_home, container, false);
        ((MainActivity) activity).setToolbarTitle("Home");

        // Must run before getLastTalkId below, which uses AppUtils.talkDatabase.
        AppUtils.initTalkDatabase(activity);

		audioStoriesButton = view.findViewById(R.id.imgAudioStories);
        audioStoriesButton.setOnClickListener(this);
		
		listeningStarterText = view.findViewById(R.id.txtListeningForStarter);
        listeningStarterText.setOnClickListener(this);
		listeningIntermediateText = view.findViewById(R.id.txtListeningIntermediate);
        listeningIntermediateText.setOnClickListener(this);
		listeningAdvancedText = view.findViewById(R.id.txtListeningAdvanced);
        listeningAdvancedText.setOnClickListener(this);

		conversationsButton = view.findViewById(R.id.imgConversations);
        conversationsButton.setOnClickListener(this);
		converStarterText = view.findViewById(R.id.txtConverStarter);
        converStarterText.setOnClickListener(this);

        expressionsButton = view.findViewById(R.id.imgExpressions);
        expressionsButton.setOnClickListener(this);
		expressionsText = view.findViewById(R.id.txtExpressions);
        expressionsText.setOnClickListener(this);

        sentencesButton = view.findViewById(R.id.imgSentences);
        sentencesButton.setOnClickListener(this);
		sentencesText = view.findViewById(R.id.txtSentences);
        sentencesText.setOnClickListener(this);

        talkButton = view.findViewById(R.id.imgTalk);
        talkButton.setOnClickListener(this);
		entertainmentText = view.findViewById(R.id.txtEntertainment);
        entertainmentText.setOnClickListener(this);
		scienceText = view.findViewById(R.id.txtScience);
        scienceText.setOnClickListener(this);
		societyText = view.findViewById(R.id.txtSociety);
        societyText.setOnClickListener(this);
		healthyText = view.findViewById(R.id.txtHealthy);
        healthyText.setOnClickListener(this);
		relationshipsText = view.findViewById(R.id.txtRelationships);
        relationshipsText.setOnClickListener(this);
		biographyText = view.findViewById(R.id.txtBiography);
        biographyText.setOnClickListener(this);

        idiomsButton = view.findViewById(R.id.imgIdioms);
        idiomsButton.setOnClickListener(this);
		idiomsText = view.findViewById(R.id.txtIdioms);
        idiomsText.setOnClickListener(this);

        idiomQuizText = view.findViewById(R.id.txtIdiomQuiz);
        idiomQuizText.setOnClickListener(this);

        view.findViewById(R.id.imgPhrases).setOnClickListener(this);
        view.findViewById(R.id.txtPhrases).setOnClickListener(this);
        view.findViewById(R.id.txtPhrasesTitle).setOnClickListener(this);
        view.findViewById(R.id.txtPhrasesQuiz).setOnClickListener(this);
        view.findViewById(R.id.txtDailyTopics).setOnClickListener(this);

		updateTalkText = view.findViewById(R.id.txtUpdateTalk);
        updateTalkText.setOnClickListener(this);
		minId = AppUtils.talkDatabase.getLastTalkId();

		return view;
	}
	
	/**
	 * Level 0, 1 or 2 comes from the starter, intermediate or advanced labels.
	 */
	private void openLessonList(int level)
	{
		// Every screen switch from here sets AppUtils.screenPushed first. openDictionary and
		// openBookmarks do not.
		AppUtils.screenPushed = true;
		Bundle bundle = new Bundle();
		bundle.putInt("Level", level);
        ((MainActivity)activity).replaceFragment(AudioStoriesFragment.class, "LESSON_LOOKUP", bundle);
	}
	
	private void openConversationList(int level)
	{
		AppUtils.screenPushed = true;
		Bundle bundle = new Bundle();
		bundle.putInt("Level", level);
		((MainActivity)activity).replaceFragment(ConversationsFragment.class, "CONVERSATION_LOOKUP", bundle);
	}

	/**
	 * Level is the tab index in EnglishTalkFragment, in the order of its categoryNames; for
	 * example the Science label sends 1.
	 */
	private void openTalkList(int level)
	{
		AppUtils.screenPushed = true;
		Bundle bundle = new Bundle();
		bundle.putInt("Level", level);
		((MainActivity)activity).replaceFragment(EnglishTalkFragment.class, "TALK_LOOKUP", bundle);
	}

	/**
	 * ExpressionsFragment reads only "Level" from these arguments; with no such key it gets 0 and
	 * selects its single tab.
	 */
	private void openExpressions()
    {
		AppUtils.screenPushed = true;
		Bundle bundle = new Bundle();
		bundle.putInt("Favorite", 0);
		bundle.putString("Category", "100 Common Sentences");
		((MainActivity)activity).replaceFragment(ExpressionsFragment.class, "EXPRESSION_LOOKUP", bundle);
	}

	private void openSentenceLookup()
	{
		AppUtils.screenPushed = true;
		Bundle bundle = new Bundle();
		bundle.putInt("Level", 0);
		((MainActivity)activity).replaceFragment(SentencesFragment.class, "SENTENCE_LOOKUP", bundle);
	}

    private void openDailyTopics()
    {
        // No argument bundle, and it uses the same tag as openSentenceLookup.
        AppUtils.screenPushed = true;
        ((MainActivity)activity).replaceFragment(SpeakingTopicsFragment.class, "SENTENCE_LOOKUP", null);
    }

    /**
     * Same target as openPhraseQuizAnswers; only "ShowQuiz" differs, 0 here and 1 there.
     */
    private void openPhraseQuiz()
    {
        AppUtils.screenPushed = true;
        Bundle bundle = new Bundle();
        bundle.putInt("ShowQuiz", 0);
        ((MainActivity)activity).replaceFragment(DailyExpressionsFragment.class, "", bundle);
    }

    private void openPhraseQuizAnswers()
    {
        AppUtils.screenPushed = true;
        Bundle bundle = new Bundle();
        bundle.putInt("ShowQuiz", 1);
        ((MainActivity)activity).replaceFragment(DailyExpressionsFragment.class, "", bundle);
    }

    private void openIdiomTopics()
	{
        AppUtils.screenPushed = true;
        Bundle bundle = new Bundle();
        // The enum is stored as a Serializable, so the receiver must read it back with
        // getSerializable.
        bundle.putSerializable("ListType", AppUtils.IdiomMode.IDIOM_CATEGORY);
        bundle.putString("TITLE", "Idiom Topics");
        ((MainActivity)activity).replaceFragment(CategoryListFragment.class, "", bundle);
	}

    private void openIdiomQuiz()
    {
        AppUtils.screenPushed = true;
        // An empty bundle is passed rather than null.
        Bundle bundle = new Bundle();
        ((MainActivity)activity).replaceFragment(IdiomQuizFragment.class, "", bundle);
    }

	private void openDictionary()
	{
		// Opens a dialog over the current screen instead of replacing the fragment.
		new DictionaryDialog(activity, "").show();
	}

	/**
	 * Disables the label while the request runs so it cannot be sent twice, and restores it on
	 * every end: after parsing, on a network error, and if building or queueing the request
	 * throws.
	 */
	private void updateTalks()
	{
		try
		{		
			updateTalkText.setText("\u25BC Updating");
			updateTalkText.setEnabled(false);
			// URL comes from the "talks.url" system property, with a built-in default.
			StringRequest request = new StringRequest(Request.Method.POST, System.getProperty("talks.url", "https://talks.example/talk_service/gettalks.php"), new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONArray responseArray = new JSONArray(response);
						// An empty array shows no message; finally still restores the label.
						if (responseArray.length() > 0) {
								for (int i = 0; i < responseArray.length(); i ++) {
								JSONObject talkObj =  responseArray.getJSONObject(i);

                                // Each object must have all seven keys; a missing one throws
                                // JSONException, showing the error toast while talks already added
                                // stay stored.
                                Talk talk = new Talk(talkObj.getInt("talkid"), talkObj.getString("title"), talkObj.getString("shortdesc"), talkObj.getString("topic1"), talkObj.getString("topic2"), talkObj.getString("content"), talkObj.getString("words"));

                                AppUtils.talkDatabase.addTalk(talk);
                            }
         					Toast.makeText(activity, "Successfully Updated.", Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e) {
         				Toast.makeText(activity, "Update Error.", Toast.LENGTH_SHORT).show();
					}
					finally
					{
						updateTalkText.setText("\u25BC Update");
						updateTalkText.setEnabled(true);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
         			Toast.makeText(activity, "Update Error.", Toast.LENGTH_SHORT).show();
					updateTalkText.setText("\u25BC Update");
					updateTalkText.setEnabled(true);
				}
			}) {
	
					// Volley sends these as the form-encoded POST body.
					@Override
				protected Map<String, String> getParams()
				{
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("minid", String.valueOf(minId));
					return params;
				}
			};
			MyApplication.getInstance().addToRequestQueue(request, "get_news");
		}
		catch (Exception e) 
		{
 			// Catches only failures while building or queueing; errors in the later callbacks are
 			// handled there.
 			Toast.makeText(activity, "Update Error.", Toast.LENGTH_SHORT).show();
			updateTalkText.setText("\u25BC Update");
			updateTalkText.setEnabled(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.main, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Always returns the superclass result, even for items handled here.
	    int id = item.getItemId();

	    if (id == R.id.action_bookmarks) {
	    	openBookmarks();
	    } 
	    else if (id == R.id.action_dictionary) {
	    	openDictionary();
	    }
	    else if (id == R.id.action_settings) {
			AppUtils.screenPushed = true;
			Bundle bundle = new Bundle();
	        ((MainActivity)activity).replaceFragment(SettingsFragment.class, "", bundle);
	    }
	    return super.onOptionsItemSelected(item);
	}

	private void openBookmarks()
	{
        // Unlike the other screens, bookmarks pass "Favorite" 1 with an empty category.
        Bundle bundle = new Bundle();
		bundle.putInt("Favorite", 1);
		bundle.putString("Category", "");
        ((MainActivity)activity).replaceFragment(LessonLookupFragment2.class, "", bundle);
	}

	public void onClick(View v) {
		// Several ids share a case: each image tile opens the same screen as its first label, so
		// the talk and audio images start at level 0.
		switch (v.getId()) {
			case R.id.txtDailyTopics:
                openDailyTopics();
                break;
			case R.id.imgSentences:
			case R.id.txtSentences:
				openSentenceLookup();
				break;

            case R.id.imgPhrases:
            case R.id.txtPhrases:
            case R.id.txtPhrasesTitle:
                openPhraseQuiz();
                break;
            case R.id.txtPhrasesQuiz:
                openPhraseQuizAnswers();
                break;

            case R.id.imgAudioStories:
			case R.id.txtListeningForStarter:
				openLessonList(0);
				break;
			case R.id.txtListeningIntermediate:
				openLessonList(1);
				break;
			case R.id.txtListeningAdvanced:
				openLessonList(2);
				break;

            case R.id.imgConversations:
			case R.id.txtConverStarter:
				openConversationList(0);
				break;

            case R.id.imgExpressions:
			case R.id.txtExpressions:
				openExpressions();
				break;

            case R.id.imgTalk:
			case R.id.txtEntertainment:
				openTalkList(0);
				break;
			case R.id.txtScience:
				openTalkList(1);
				break;
			case R.id.txtSociety:
				openTalkList(2);
				break;
			case R.id.txtHealthy:
				openTalkList(3);
				break;
			case R.id.txtRelationships:
				openTalkList(4);
				break;
			case R.id.txtBiography:
				openTalkList(5);
				break;
			case R.id.txtUpdateTalk:
				updateTalks();
				break;

            case R.id.imgIdioms:
			case R.id.txtIdioms:
				openIdiomTopics();
				break;

			case R.id.txtIdiomQuiz:
				openIdiomQuiz();
				break;
		}
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	}
}
