/*
 * Runs a four-choice quiz in which each idiom name is the question and the player picks its
 * description from four buttons. onCreateView loads the idioms, shuffles them, builds the order
 * array of indices and shows the first question. showNextQuestion advances currentIndex, draws
 * three wrong options through pickOptions, places the right description on a randomly chosen
 * button and tags that button "1". onAnswerClicked scores against that tag and locks the answers
 * until the next or finish button moves on. After the last question, it offers a restart through a
 * dialog.
 */
package com.norvotia.letspeakenglish.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.Idiom;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;

public class IdiomQuizFragment extends Fragment implements View.OnClickListener
{
	/**
	 * True once the current question has been answered; it stops a second tap from scoring again.
	 */
	private boolean answered = false;
	private androidx.fragment.app.FragmentActivity activity;
	private ArrayList<Idiom> questions;
	/**
	 * Indices into questions; initOrder rebuilds it after each shuffle of questions, so its length
	 * matches the list size.
	 */
	private int[] order;
	private Idiom currentIdiom, option1, option2, option3;
	/**
	 * Position of the current question in questions; it starts at -1 because showNextQuestion
	 * increments it before reading.
	 */
	private int currentIndex;
	private int score;
	private TextView questionText, scoreText;
	private Button answerButton1, answerButton2, answerButton3, answerButton4;
	private Button finishButton, nextButton;
	private com.google.android.gms.ads.AdView adView;
	
	/**
	 * Scans order from the start after AppUtils.shuffleKeepIndex has run on it, skips the entry
	 * equal to currentIndex and takes the next three entries as option1, option2 and option3. For
	 * example, order [4, 2, 0, 7, ...] with currentIndex 2 gives questions[4], questions[0] and
	 * questions[7]. With fewer than four questions, the loop runs past the end of the array and
	 * throws.
	 */
	private void pickOptions()
	{
		AppUtils.shuffleKeepIndex(this.order, this.currentIndex);
		
		int count = 0;
		for (int i = 0; ; i++)
		{
			if (this.order[i] != this.currentIndex)
			{
				if (count == 0)
					this.option1 = this.questions.get(this.order[i]);
				else if (count == 1)
					this.option2 = this.questions.get(this.order[i]);
				else if (count == 2)
				{
					this.option3 = this.questions.get(this.order[i]);
					break;
				}
				count++;
			}
		}
	}
	
	/**
	 * Fills order with 0 to size-1; for example, [0, 1, 2, 3] for four questions.
	 */
	private void initOrder()
	{
		this.order = new int[this.questions.size()];
		for (int i = 0; i < this.order.length; i++)
		{
			this.order[i] = i;
		}
	}
	
	/**
	 * Adds a banner AdView to adViewContainer; the banner shows once an ad loads and is hidden
	 * when loading fails. Errors, including missing ads classes, hide the banner if it was already
	 * created, so the quiz still runs.
	 */
	private void loadQuizBannerAd(View view)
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
			if (adView != null) adView.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			if (adView != null) adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Trims the text and turns each "**newline**" marker into a line break.
	 */
	private String formatText(String text)
	{
		text = text.trim();
		text = text.replace("**newline**", "\n");
		return text;
	}
	
	private void resetButtonColors()
	{
		answerButton1.setBackgroundResource(R.drawable.quizbutton);
		answerButton2.setBackgroundResource(R.drawable.quizbutton);
		answerButton3.setBackgroundResource(R.drawable.quizbutton);
		answerButton4.setBackgroundResource(R.drawable.quizbutton);
	}
	
	/**
	 * Called from the dialog's yes button. Resetting currentIndex to -1 makes showNextQuestion
	 * start at index 0 of the newly shuffled list, and initOrder rebuilds order to match that
	 * list.
	 */
	private void restartQuiz()
	{
		//reset
		this.currentIndex = -1;
		this.score = 0;
		scoreText.setText("Score: " + String.valueOf(score));
		
		//init questions
		Collections.shuffle(questions);

		//init order
		initOrder();
		
		//show first question
		showNextQuestion();
	}
	
	/**
	 * Gives the correct-answer background to the button tagged "1", which showNextQuestion gave
	 * the right description; it is used after a wrong pick so the player sees the answer.
	 */
	private void highlightCorrectAnswer()
	{
		if (this.answerButton1.getTag().toString() == "1")
		{
			this.answerButton1.setBackgroundResource(R.drawable.quizcorrectbutton);
		}
		else if (this.answerButton2.getTag().toString() == "1")
		{
			this.answerButton2.setBackgroundResource(R.drawable.quizcorrectbutton);
		}
		else if (this.answerButton3.getTag().toString() == "1")
		{
			this.answerButton3.setBackgroundResource(R.drawable.quizcorrectbutton);
		}
		else if (this.answerButton4.getTag().toString() == "1")
		{
			this.answerButton4.setBackgroundResource(R.drawable.quizcorrectbutton);
		}		
	}
	
	/**
	 * Opens the end-of-quiz dialog. No leaves the quiz through the activity's back handling, Yes
	 * reshuffles and restarts from the first question, and both dismiss the dialog.
	 */
	private void showFinishedDialog()
	{
		final Dialog dialog = AppUtils.showFinishQuizDialog(activity, "You've finished all tests. Do you wanna retest?", 140);
		Button yesButton = dialog.findViewById(R.id.btnYES);
		Button noButton = dialog.findViewById(R.id.btnNO);

		noButton.setOnClickListener(new View.OnClickListener() 
		{
      	@Override
            public void onClick(View v) 
            {
				activity.onBackPressed();
				dialog.dismiss();
            }
      });
		
		yesButton.setOnClickListener(new View.OnClickListener() 
		{
      	@Override
            public void onClick(View v) 
            {
      		restartQuiz();
				dialog.dismiss();
            }
      });
		
	}
	
	/**
	 * Clears the answered state, disables the finish button until an answer is given and
	 * re-enables the four answer buttons before showing the question at the new index. Past the
	 * last index, only these resets happen. Exceptions, such as the one from pickOptions when
	 * there are too few questions, are swallowed.
	 */
	private void showNextQuestion()
	{
		try
		{
			this.answered = false;
			setFinishButtonEnabled(false);
			this.currentIndex++;
			resetButtonColors();
			enableAnswerButtons();
			if (this.currentIndex < questions.size())
			{
				//get current question
				currentIdiom = questions.get(currentIndex);
				
				//pick 3 more options for the question
				pickOptions();
				
				//show data
				questionText.setText(formatText(currentIdiom.getName()));

				//pick a position for the correct answer button
				int correctButtonPosition = AppUtils.randomInt(1, 4);
			
				if (correctButtonPosition == 1)
				{
					answerButton1.setText(currentIdiom.getDescription());
					answerButton2.setText(option1.getDescription());
					answerButton3.setText(option2.getDescription());
					answerButton4.setText(option3.getDescription());
					//set correct
					answerButton1.setTag("1");
					answerButton2.setTag("0");
					answerButton3.setTag("0");
					answerButton4.setTag("0");					
				}
				else if (correctButtonPosition == 2)
				{
					answerButton2.setText(currentIdiom.getDescription());
					answerButton1.setText(option1.getDescription());
					answerButton3.setText(option2.getDescription());
					answerButton4.setText(option3.getDescription());
					//set correct
					answerButton1.setTag("0");
					answerButton2.setTag("1");
					answerButton3.setTag("0");
					answerButton4.setTag("0");					
				}
				else if (correctButtonPosition == 3)
				{
					answerButton3.setText(currentIdiom.getDescription());
					answerButton2.setText(option1.getDescription());
					answerButton1.setText(option2.getDescription());
					answerButton4.setText(option3.getDescription());
					//set correct
					answerButton1.setTag("0");
					answerButton2.setTag("0");
					answerButton3.setTag("1");
					answerButton4.setTag("0");					
				}
				else if (correctButtonPosition == 4)
				{
					answerButton4.setText(currentIdiom.getDescription());
					answerButton2.setText(option1.getDescription());
					answerButton3.setText(option2.getDescription());
					answerButton1.setText(option3.getDescription());
					//set correct
					answerButton1.setTag("0");
					answerButton2.setTag("0");
					answerButton3.setTag("0");
					answerButton4.setTag("1");					
				}
			}
		}
		catch (Exception ex)
		{	
		}
	}

	private void disableAnswerButtons()
	{
		answerButton1.setEnabled(false);
		answerButton2.setEnabled(false);
		answerButton3.setEnabled(false);
		answerButton4.setEnabled(false);
	}
	
	private void enableAnswerButtons()
	{
		answerButton1.setEnabled(true);
		answerButton2.setEnabled(true);
		answerButton3.setEnabled(true);
		answerButton4.setEnabled(true);
	}
	
	/**
	 * The finish button gets the disabled background when off and the navigation background when
	 * on, so its look follows its enabled state.
	 */
	private void setFinishButtonEnabled(boolean value)
	{
		finishButton.setEnabled(value);
		if (value == false) finishButton.setBackgroundResource(R.drawable.quizdisabledbutton);
		else finishButton.setBackgroundResource(R.drawable.navbutton);
	}

	public void onFinishClicked(View v)
	{
		showNextQuestion();
	}
	
	
	@Override
	public void onAttach(Context activity) 
	{
		this.activity = (androidx.fragment.app.FragmentActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) 
	{
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.fragment_idiomquiz, container, false);
        ((MainActivity)activity).setToolbarTitle("Idiom Quiz");
        
        //init controls
        questionText = view.findViewById(R.id.txtQuiz);
        scoreText = view.findViewById(R.id.txtScore);
        
        answerButton1 = view.findViewById(R.id.cmdAnswer1);
        answerButton2 = view.findViewById(R.id.cmdAnswer2);
        answerButton3 = view.findViewById(R.id.cmdAnswer3);
        answerButton4 = view.findViewById(R.id.cmdAnswer4);
        
        finishButton = view.findViewById(R.id.cmdFinish);
        nextButton = view.findViewById(R.id.cmdNext);
        
        //events
        answerButton1.setOnClickListener(this);
        answerButton2.setOnClickListener(this);
        answerButton3.setOnClickListener(this);
        answerButton4.setOnClickListener(this);
        
        finishButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        
        //init variables
        this.currentIndex = -1;
        this.score = 0;
        
        AppUtils.initIdiomsDatabase(this.activity);
		this.questions = AppUtils.idiomsDatabase.getIdioms(true);
		Collections.shuffle(questions);
		
		//init order
		initOrder();
		
		//show first question
		showNextQuestion();
		
		//show data
		scoreText.setText("Score: " + String.valueOf(score));

        loadQuizBannerAd(view);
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
	
	@Override
	public void onClick(View v) 
	{
		// Any answer button is routed to onAnswerClicked; the next and finish buttons both advance
		// to the next question.
		switch (v.getId()) 
		{
		
			case R.id.cmdAnswer1:
			case R.id.cmdAnswer2:
			case R.id.cmdAnswer3:
			case R.id.cmdAnswer4:
				this.onAnswerClicked(v);
				break;
				
			case R.id.cmdNext:
			case R.id.cmdFinish:
				this.onFinishClicked(v);
				break;
				
			default: break;
		}
	}
	
	/**
	 * Scores only the first answer to each question. A correct pick adds one point and gets the
	 * correct background. A wrong pick gets the wrong background, and the right button is
	 * highlighted. Then the answers are locked and the finish button is enabled.
	 */
	public void onAnswerClicked(View v)
	{
		if (answered == true) return;
		
		//check correct answers
		if (v.getTag().toString() == "1")
		{
			//answer is correct
			score += 1;
			v.setBackgroundResource(R.drawable.quizcorrectbutton);
		}
		else
		{
			//answer is wrong
			v.setBackgroundResource(R.drawable.quizwrongbutton);
			highlightCorrectAnswer();
		}
		
		disableAnswerButtons();
		setFinishButtonEnabled(true);
		answered = true;
		
		//show data
		scoreText.setText("Score: " + String.valueOf(score));
		
		//check end of quiz
		if (currentIndex >= questions.size() - 1)
		{
			answered = false; //reset again
			showFinishedDialog();
		}
	}
	
}
