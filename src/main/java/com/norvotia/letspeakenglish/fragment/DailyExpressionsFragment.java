/*
 * Shows a list of daily expressions in three tabs held in one ViewFlipper: a browse view that
 * steps through a shuffled copy of the list, a searchable list, and a four-choice quiz that shows
 * a meaning and asks for the matching title. onCreateView loads every entry once, builds separate
 * shuffled copies for browsing and for the quiz, wires the buttons to onClick, and opens the
 * browse or the quiz tab depending on the ShowQuiz argument. The field mode records which flipper
 * child is visible, and the tab methods move the flipper relative to it, so mode must change only
 * through them and selectFromList. Quiz state lives in quizIndex, score, quizExpressions and
 * shuffledIndices: loadQuizQuestion fills the answer buttons, and checkAnswer grades one click and
 * reshuffles after the last question. A banner ad is added to the layout and follows the
 * fragment's pause, resume and destroy.
 */
package com.norvotia.letspeakenglish.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.entities.ExerciseItem;
import com.norvotia.letspeakenglish.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class DailyExpressionsFragment extends Fragment implements View.OnClickListener {

    // Composants
    private ViewFlipper viewFlipper;
    /**
     * Set in onAttach from the host context and used for inflation, the toolbar title, hiding the
     * keyboard and the ad view.
     */
    private androidx.fragment.app.FragmentActivity activity;
    private Button randomButton, listButton, quizButton, nextButton, previousButton;
    private Button answerButton1, answerButton2, answerButton3, answerButton4, nextQuestionButton;
    private TextView quizMeaningText, scoreText, titleText, meaningsText, examplesText;
    private ExpressionAdapter adapter;
    private ListView searchList;
    private EditText searchText;
    /**
     * currentExpression is the quiz question, and option2 to option4 are the wrong answers chosen
     * by pickWrongAnswers.
     */
    private ExerciseItem currentExpression, option2, option3, option4;
    private com.google.android.gms.ads.AdView adView;

    // Gestion des données
    private int mode = 0;
    /**
     * Position in shuffledExpressions shown on the browse tab; the next and previous methods wrap
     * it around both ends.
     */
    private int currentIndex = 0;
    /**
     * Starts at -1 because loadQuizQuestion increments before it reads, so the first question is
     * index 0; checkAnswer sets it back to -1 after the last question.
     */
    private int quizIndex = -1;
    /**
     * Counts correct answers across rounds and is shown in scoreText.
     */
    private int score = 0;
    /**
     * Quiz order, created once from allExpressions and reshuffled in place for each round.
     */
    private ArrayList<ExerciseItem> quizExpressions;
    /**
     * Entries in loaded order; backs the list tab and is the source that search filters.
     */
    private ArrayList<ExerciseItem> allExpressions;
    /**
     * Browse order, shuffled once when the view is created.
     */
    private ArrayList<ExerciseItem> shuffledExpressions;
    /**
     * Positions in quizExpressions from which wrong answers are drawn; resetQuizOrder rebuilds it
     * as 0 to n-1.
     */
    private int[] shuffledIndices;


    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host is not a FragmentActivity, and
        // onCreateView also casts it to MainActivity.
        this.activity = (androidx.fragment.app.FragmentActivity)context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dailyexpressions, container, false);
        ((MainActivity)this.activity).setToolbarTitle("Daily Phrases");

        // Viewflipper = cảnh cuộn ngang
        viewFlipper= view.findViewById(R.id.viewflipper);

        // Khởi động các thành phần
        randomButton = view.findViewById(R.id.cmdRandom); // Random tab
        listButton = view.findViewById(R.id.cmdList); // List tab
        quizButton= view.findViewById(R.id.cmdQuiz); // Quiz tab
        randomButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        quizButton.setOnClickListener(this);

        searchText =view.findViewById(R.id.txtSearch); // Search EditText
        searchList =view.findViewById(R.id.lstSearchList); // List tab's list view
        // Touching the list hides the keyboard; returning false leaves the event unconsumed, so
        // scrolling and item clicks still work.
        searchList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(activity);
                return false;
            }
        });

        titleText = view.findViewById(R.id.txtTitle);
        meaningsText =view.findViewById(R.id.txtMeanings);
        examplesText =view.findViewById(R.id.txtExamples);
        nextButton =view.findViewById(R.id.cmdNext);
        previousButton =view.findViewById(R.id.cmdPrevious);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        quizMeaningText =view.findViewById(R.id.txtQuizMeaning);
        answerButton1 = view.findViewById(R.id.cmdAnswer1);
        answerButton2 = view.findViewById(R.id.cmdAnswer2);
        answerButton3 = view.findViewById(R.id.cmdAnswer3);
        answerButton4 = view.findViewById(R.id.cmdAnswer4);
        scoreText = view.findViewById(R.id.txtScore);
        answerButton1.setOnClickListener(this);
        answerButton2.setOnClickListener(this);
        answerButton3.setOnClickListener(this);
        answerButton4.setOnClickListener(this);

        view.findViewById(R.id.imgClear).setOnClickListener(this);

        nextQuestionButton =view.findViewById(R.id.cmdNextQuestion);
        nextQuestionButton.setOnClickListener(this);

        // Load up từ mới từ nguồn từ vựng + tạo ngẫu nhiên danh sách hiển thị
        allExpressions= AppUtils.loadExerciseList(activity);
        // The shallow clone shares the item objects but has its own order, so shuffling it changes
        // the browse order only.
        shuffledExpressions = (ArrayList<ExerciseItem>) allExpressions.clone();
        Collections.shuffle(shuffledExpressions);
        // On this first call shuffleQuiz also creates quizExpressions.
        shuffleQuiz();

        // The list tab starts with every entry, unfiltered.
        updateSearchList(false);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Refilters after each edit and installs a new adapter each time.
                updateSearchList(true);
            }
        });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the current adapter, which may hold a filtered list, so
                // position is not an index into allExpressions.
                ExerciseItem selectedExpression = (ExerciseItem) searchList.getItemAtPosition(position);
                selectFromList(selectedExpression);
                adapter.notifyDataSetChanged();
            }
        });

        // getArguments must not be null here, or the next line throws.
        Bundle arguments= this.getArguments();

        // A missing key gives 0, so the browse tab opens.
        int startQuiz = arguments.getInt("ShowQuiz");

        if (startQuiz==1) {
            showQuizTab();
        } else {
            showFirstExpression();
        }

        // Must follow shuffleQuiz because it is sized from quizExpressions, and must precede
        // loadQuizQuestion because pickWrongAnswers reads shuffledIndices.
        resetQuizOrder();
        loadQuizQuestion();

        loadAd(view);

        return view;
    }

    private void showRandomTab() {
        // mode 0 is browse, 1 is list and 2 is quiz, matching the flipper's child order; the
        // flipper wraps, so from quiz (2) showNext lands on browse (0).
        if (mode!=0) {
            // Shows the entry at currentIndex again, so returning to the tab keeps the reader's
            // place.
            highlightRandomTab(shuffledExpressions.get(currentIndex));
            if (mode==1) viewFlipper.showPrevious();
            if (mode==2) viewFlipper.showNext();
            mode=0;
        }
    }

    private void showFirstExpression() {
        // currentIndex is still 0 here, so the first Next shows index 1.
        ExerciseItem selectedExpression =shuffledExpressions.get(0);
        highlightRandomTab(selectedExpression);
    }

    private void showListTab() {
        if (mode !=1) {
            highlightListTab();
            if (mode ==0) viewFlipper.showNext();
            if (mode ==2) viewFlipper.showPrevious();
            mode =1;
        }
    }

    private void showQuizTab() {
        if (mode !=2) {
            highlightQuizTab();
            // From browse (0), showPrevious wraps to the last child, the quiz.
            if (mode ==0) viewFlipper.showPrevious();
            if (mode ==1) viewFlipper.showNext();
            mode =2;
        }
    }

    private void loadQuizQuestion() {
        try {
            // Increments before loading, so each call moves to the next question.
            quizIndex++;
            resetAnswerColors();
            enableAnswers();
            // INVISIBLE, so the button is hidden but keeps its space; checkAnswer shows it again.
            nextQuestionButton.setVisibility(View.INVISIBLE);
            if (quizIndex < quizExpressions.size()) {
                currentExpression = quizExpressions.get(quizIndex);
                // Must run before the buttons are filled because it sets option2 to option4.
                pickWrongAnswers();
                quizMeaningText.setText(currentExpression.meaning);
                // Only the values 1 to 4 are handled; the button holding the right title gets tag
                // "1" and the others "0", which checkAnswer and highlightCorrectAnswer read.
                int correctNumber = AppUtils.randomInt(1, 4);
                if (correctNumber == 1) {
                    answerButton1.setText(currentExpression.title);
                    answerButton2.setText(option2.title);
                    answerButton3.setText(option3.title);
                    answerButton4.setText(option4.title);
                    answerButton1.setTag("1");
                    answerButton2.setTag("0");
                    answerButton3.setTag("0");
                    answerButton4.setTag("0");
                } else if (correctNumber == 2) {
                    answerButton2.setText(currentExpression.title);
                    answerButton1.setText(option2.title);
                    answerButton3.setText(option3.title);
                    answerButton4.setText(option4.title);
                    answerButton1.setTag("0");
                    answerButton2.setTag("1");
                    answerButton3.setTag("0");
                    answerButton4.setTag("0");
                } else if (correctNumber == 3) {
                    // Example: for 3, the correct title goes to button 3, and option3, which would
                    // have sat there, moves to button 1.
                    answerButton3.setText(currentExpression.title);
                    answerButton2.setText(option2.title);
                    answerButton1.setText(option3.title);
                    answerButton4.setText(option4.title);
                    answerButton1.setTag("0");
                    answerButton2.setTag("0");
                    answerButton3.setTag("1");
                    answerButton4.setTag("0");
                } else if (correctNumber == 4) {
                    answerButton4.setText(currentExpression.title);
                    answerButton2.setText(option2.title);
                    answerButton3.setText(option3.title);
                    answerButton1.setText(option4.title);
                    answerButton1.setTag("0");
                    answerButton2.setTag("0");
                    answerButton3.setTag("0");
                    answerButton4.setTag("1");
                }
            }

        } catch (Exception e) {
            // Any exception, such as one thrown in pickWrongAnswers, abandons this question; the
            // buttons keep the text they had before.
            return;
        }

    }

    private void advanceQuiz() {
        loadQuizQuestion();
    }

    private void showNextExpression() {
        // Wraps: with 5 entries, Next at index 4 goes to 0.
        if (currentIndex < shuffledExpressions.size() - 1) currentIndex++;
        else currentIndex = 0;
        ExerciseItem selectedExpression = shuffledExpressions.get(currentIndex);
        displayExpression(selectedExpression);
    }

    private void showPreviousExpression() {
        // Wraps: Previous at index 0 goes to the last entry.
        if (currentIndex > 0) currentIndex--;
        else currentIndex = shuffledExpressions.size() -1;
        ExerciseItem selectedExpression = shuffledExpressions.get(currentIndex);
        displayExpression(selectedExpression);
    }

    private void resetAnswerColors() {
        answerButton1.setBackgroundResource(R.drawable.bluebutton);
        answerButton2.setBackgroundResource(R.drawable.bluebutton);
        answerButton3.setBackgroundResource(R.drawable.bluebutton);
        answerButton4.setBackgroundResource(R.drawable.bluebutton);
    }

    public void checkAnswer(View v) {
        // A right answer turns the clicked button green and adds to the score; a wrong one marks
        // it and also shows which button was right.
        if (v.getTag().toString()=="1") {
            score++;
            scoreText.setText("Score: " + String.valueOf(score));
            Button button = (Button)v;
            button.setBackgroundResource(R.drawable.correctbutton);
        } else {
            Button button=(Button)v;
            button.setBackgroundResource(R.drawable.wrongbutton);
            highlightCorrectAnswer();
        }
        // Disabling all four buttons lets each question be graded only once, until
        // loadQuizQuestion enables them again.
        disableAnswers();
        // After the last question (quizIndex equal to size - 1) the quiz is reset: index -1,
        // quizExpressions reshuffled in place and indices rebuilt, so the next load starts round
        // two at question 0.
        if (quizIndex >= quizExpressions.size() -1) {
            quizIndex = -1;
            shuffledIndices=null;
            shuffleQuiz();
            resetQuizOrder();
        }
        // Shown only after grading; loadQuizQuestion hides it again.
        nextQuestionButton.setVisibility(View.VISIBLE);
    }

    private void highlightCorrectAnswer() {
        // Finds the button tagged "1" and leaves all four unchanged if none is tagged.
        Button correctButton = null;
        if (answerButton1.getTag().toString() =="1") {
            correctButton = answerButton1;
        } else if (answerButton2.getTag().toString() =="1") {
            correctButton = answerButton2;
        } else if (answerButton3.getTag().toString() =="1") {
            correctButton = answerButton3;
        } else if (answerButton4.getTag().toString() =="1") {
            correctButton = answerButton4;
        }
        if (correctButton == null) {
            return;
        }
        correctButton.setBackgroundResource(R.drawable.correctbutton);
    }

    private void disableAnswers() {
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        answerButton4.setEnabled(false);
    }

    private void enableAnswers() {
        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);
        answerButton4.setEnabled(true);

    }

    private int indexOfExpression(int expressionId) {
        // Linear search by id; if no entry matches, it returns 0, so browsing falls back to the
        // first shuffled entry.
        int positionInList = 0;
        for (int i =0; i < shuffledExpressions.size(); i++) {
            if (shuffledExpressions.get(i).id ==expressionId) {
                positionInList = i;
                break;
            }
        }
        return positionInList;
    }

    @SuppressWarnings("unchecked")
    private void shuffleQuiz() {
        // Created only once; later calls reshuffle the same list, so its size still matches
        // shuffledIndices.
        if (quizExpressions ==null) quizExpressions = (ArrayList<ExerciseItem>)allExpressions.clone();
        Collections.shuffle(quizExpressions);
    }

    // Takes the first three shuffled entries other than the current question as wrong answers;
    // with fewer than four entries the index runs past the array and the caller's catch ends the load.
    private void pickWrongAnswers() {
        // shuffledIndices must be non-null and sized to quizExpressions, and skipping quizIndex
        // below keeps the question itself out of the wrong answers.
        AppUtils.shuffleKeepIndex(shuffledIndices, quizIndex);
        int counter =0;
        // The loop has no upper bound and ends only at the break after the third wrong answer.
        for (int i = 0; ; i++) {
            if (shuffledIndices[i] == quizIndex) continue;
            if (counter ==0) option2 =quizExpressions.get(shuffledIndices[i]);
            else if (counter ==1) option3 =quizExpressions.get(shuffledIndices[i]);
            else if (counter ==2) {
                option4 =quizExpressions.get(shuffledIndices[i]);
                break;
            }
            counter++;
        }
    }

    @Override
    public void onClick(View view) {
        // Every button wired in onCreateView, and the clear icon, arrive here; ids not listed are
        // ignored.
        int id = view.getId();
        switch(id) {
            case R.id.cmdRandom:
                showRandomTab();
                break;
            case R.id.cmdList:
                showListTab();
                break;
            case R.id.cmdQuiz:
                showQuizTab();
                break;
            case R.id.imgClear:
                clear_click(view);
                break;
            case R.id.cmdNext:
                showNextExpression();
                break;
            case R.id.cmdPrevious:
                showPreviousExpression();
                break;
            case R.id.cmdAnswer1:
            case R.id.cmdAnswer2:
            case R.id.cmdAnswer3:
            case R.id.cmdAnswer4:
                checkAnswer(view);
                break;
            case R.id.cmdNextQuestion:
                advanceQuiz();
                break;
        }
    }

    private void highlightListTab() {
        // The selected tab is bold and white, the other two normal and grey.
        randomButton.setTypeface(null, Typeface.NORMAL);
        listButton.setTypeface(null, Typeface.BOLD);
        quizButton.setTypeface(null, Typeface.NORMAL);
        randomButton.setTextColor(Color.rgb(205, 200, 203));
        listButton.setTextColor(Color.rgb(255, 255, 255));
        quizButton.setTextColor(Color.rgb(205, 200, 203));

    }

    private void highlightQuizTab() {
        randomButton.setTypeface(null, Typeface.NORMAL);
        listButton.setTypeface(null, Typeface.NORMAL);
        quizButton.setTypeface(null, Typeface.BOLD);
        randomButton.setTextColor(Color.rgb(205, 200, 203));
        quizButton.setTextColor(Color.rgb(255, 255, 255));
        listButton.setTextColor(Color.rgb(205, 200, 203));
    }

    private void highlightRandomTab(ExerciseItem expression) {
        randomButton.setTypeface(null, Typeface.BOLD);
        listButton.setTypeface(null, Typeface.NORMAL);
        quizButton.setTypeface(null, Typeface.NORMAL);
        randomButton.setTextColor(Color.rgb(255, 255, 255));
        listButton.setTextColor(Color.rgb(205, 200, 203));
        quizButton.setTextColor(Color.rgb(205, 200, 203));
        // Also redraws the content, so each move to the browse tab refreshes title, meaning and
        // examples.
        displayExpression(expression);
    }

    private void displayExpression(ExerciseItem expression) {
        titleText.setText(expression.title);
        meaningsText.setText(expression.meaning);
        // Examples are stored joined by '#'; "a#b" becomes "•a\n•b" after trim drops the final
        // newline.
        String[] exampleList = expression.examples.split("#");
        String examplesString = "";
        for (String s : exampleList) examplesString += "•" + s + "\n";
        examplesString = examplesString.trim();
        examplesText.setText(examplesString);
    }

    private void selectFromList(ExerciseItem expression) {
        // The list is only visible in mode 1, so this steps the flipper back one child to browse,
        // and currentIndex makes Next and Previous continue from the chosen entry in shuffled
        // order.
        if (mode !=0) {
            highlightRandomTab(expression);
            if (mode ==1) viewFlipper.showPrevious();
            mode=0;
            currentIndex = indexOfExpression(expression.id);
        }
    }

    private void clear_click(View v) {
        // Empties the search box and shows the full list again.
        searchText.setText("");
        updateSearchList(false);
    }

    private void updateSearchList(boolean matchText) {
        // Replaces the adapter instead of updating it; on an exception the previous adapter stays
        // in place.
        try {
            if (matchText) {
                ArrayList<ExerciseItem> filteredExpressions = filterExpressions(searchText.getText().toString());
                adapter=new ExpressionAdapter(activity,R.layout.row_expression,filteredExpressions);
                searchList.setAdapter(adapter);
            } else {
                adapter=new ExpressionAdapter(activity,R.layout.row_expression,allExpressions);
                searchList.setAdapter(adapter);
            }
        } catch (Exception e) { }
    }

    /**
     * Hàm thực hiện tìm kiếm chuỗi query trong text từ vựng
     */
    private ArrayList<ExerciseItem> filterExpressions(String query) {
        // A blank or whitespace-only query returns allExpressions itself, not a copy.
        if (query.trim().isEmpty()) return allExpressions;
        ArrayList<ExerciseItem> filteredExpressions= new ArrayList<ExerciseItem>();
        for (ExerciseItem expression : allExpressions) {
            // Case-insensitive substring match on the title only; "GOOD" matches "Good morning",
            // but meanings are not searched.
            if (expression.title.toLowerCase().contains(query.toLowerCase())) filteredExpressions.add(expression);
        }
        return filteredExpressions;
    }

    private class ExpressionAdapter extends ArrayAdapter<ExerciseItem> {

        // Danh sách chứa các từ vựng.
        private ArrayList<ExerciseItem> expressions;

        public ExpressionAdapter(Context context, int textViewResourceId, ArrayList<ExerciseItem> objects) {
            super(context, textViewResourceId, objects);
            // Kept so getView reads rows from the same list the adapter was built with.
            this.expressions = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when one is given and inflates a new one only when it is not.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_expression, null);
            }
            ExerciseItem expression = expressions.get(position);

            if (expression!=null) {
                TextView top = v.findViewById(R.id.toptext);
                top.setText(expression.title);
            }
            return v;
        }
    }

    private void resetQuizOrder() {
        // Identity order: for 4 questions it holds {0, 1, 2, 3}.
        shuffledIndices = new int[quizExpressions.size()];
        for (int i =0; i < shuffledIndices.length; i++) shuffledIndices[i] = i;
    }
    private void loadAd(View v) {
        try {
            LinearLayout adViewContainer = v.findViewById(R.id.adViewContainer);
            // Built in code and added to the container; the listener below hides it on failure and
            // shows it on load.
            adView=new com.google.android.gms.ads.AdView(activity);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
            adViewContainer.addView(adView);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch;
            // adView is still null if the failure came before it was created.
            if (adView == null) return;
            adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView == null) return;
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the fragment itself is destroyed.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad pauses before the fragment does, and in onResume it resumes only after the
        // fragment has.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
