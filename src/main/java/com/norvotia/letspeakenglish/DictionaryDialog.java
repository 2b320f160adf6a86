package com.norvotia.letspeakenglish;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvotia.letspeakenglish.entities.VocabWord;
import com.norvotia.letspeakenglish.util.AppUtils;

/**
 * Looks a word up in the dictionary table of the main database. The word field starts with the
 * given word, and the result shows the entry as a talk's vocabulary row does.
 */
public class DictionaryDialog extends Dialog {
    private EditText wordText;
    private TextView resultText;

    public DictionaryDialog(Context context, String word) {
        super(context);
        setTitle("Dictionary");
        setContentView(R.layout.dialog_dictionary);
        wordText = findViewById(R.id.txtWord);
        resultText = findViewById(R.id.txtResult);
        wordText.setText(word);
        findViewById(R.id.btnLookup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookUp();
            }
        });
    }

    private void lookUp() {
        String text = wordText.getText().toString().trim();
        if (text.isEmpty()) {
            resultText.setText("Not found: please enter a word.");
            return;
        }
        AppUtils.initMainDatabase(getContext());
        VocabWord w = AppUtils.mainDatabase.lookupWord(text);
        if (w == null) {
            resultText.setText("\"" + text + "\" not found.");
            return;
        }
        resultText.setText(Html.fromHtml(w.toHtml()));
    }
}
