package com.norvotia.letspeakenglish.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.database.IdiomsDatabase;
import com.norvotia.letspeakenglish.database.MainDatabase;
import com.norvotia.letspeakenglish.database.TalkDatabase;
import com.norvotia.letspeakenglish.entities.ExerciseItem;
import com.norvotia.letspeakenglish.entities.Sentence;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * State shared by the screens, the database handles and small helpers.
 */
public class AppUtils {
    /**
     * Folder under the app's external files dir that holds downloaded audio.
     */
    public static String audioFolder = "audio";
    /**
     * Set when a screen is pushed over a section, so MainActivity.refreshScreen builds the section
     * anew.
     */
    public static boolean screenPushed = false;
    /**
     * True once storage permission is granted.
     */
    public static boolean storagePermissionGranted = false;
    /**
     * When false, the detail screens play only a downloaded file; when true, they stream audio that
     * is not downloaded.
     */
    public static boolean streamingEnabled = false;
    /**
     * Tab that a tabbed list's "Level" argument asks for, or -1 for none.
     */
    public static int requestedTab = 0;
    /**
     * Tab last selected in a tabbed list, opened again when no tab is asked for.
     */
    public static int savedTab = 0;
    public static boolean fromTalkList = false;

    public static MainDatabase mainDatabase;
    public static TalkDatabase talkDatabase;
    public static IdiomsDatabase idiomsDatabase;

    private static final Random random = new Random();

    public enum IdiomMode { IDIOM_CATEGORY }

    public static void initMainDatabase(Context context) {
        if (mainDatabase == null)
            mainDatabase = new MainDatabase(context);
    }

    public static void initTalkDatabase(Context context) {
        if (talkDatabase == null)
            talkDatabase = new TalkDatabase(context);
    }

    public static void initIdiomsDatabase(Context context) {
        if (idiomsDatabase == null)
            idiomsDatabase = new IdiomsDatabase(context);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * The last path segment, e.g. "http://host/a/b/42n.mp3" gives "42n.mp3".
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Shuffles the positions in order, then puts the value index back at position index, so the
     * entries other than index come in random order and each appears once.
     */
    public static void shuffleKeepIndex(int[] order, int index) {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                order[i] = order[index];
                order[index] = index;
                break;
            }
        }
    }

    /**
     * Bytes of all files under dir, subfolders included.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files)
                size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    /**
     * 1536 bytes give "1.5 kB" with si (units of 1000) and "1.5 KiB" without (units of 1024).
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static AdSize getAdSize(Activity activity) {
        return AdSize.BANNER;
    }

    /**
     * Shows the message with Yes/No buttons (R.id.btnYES, R.id.btnNO) for the caller to wire up;
     * Back and a touch outside don't close it, so it waits for one of them.
     * minHeightDp is the dialog's minimum height in dp.
     */
    public static Dialog showFinishQuizDialog(Activity activity, String message, int minHeightDp) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_finish_quiz, null);
        view.setMinimumHeight((int) (minHeightDp * activity.getResources().getDisplayMetrics().density));
        ((TextView) view.findViewById(R.id.txtMessage)).setText(message);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Rows of a text asset split at "|". Blank lines and lines starting with "//" are skipped.
     */
    private static ArrayList<String[]> readRows(Context context, String file) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0)
                    rows.add(line.trim().split("\\|"));
            }
            reader.close();
        } catch (IOException e) {
        }
        return rows;
    }

    /**
     * The daily phrases of database/dailyphrases.txt, one a line: "id|title|meaning|examples"
     * with the examples joined by "#".
     */
    public static ArrayList<ExerciseItem> loadExerciseList(Activity activity) {
        ArrayList<ExerciseItem> items = new ArrayList<ExerciseItem>();
        for (String[] data : readRows(activity, "database/dailyphrases.txt"))
            items.add(new ExerciseItem(Integer.parseInt(data[0].trim()), data[1].trim(), data[2].trim(), data.length > 3 ? data[3].trim() : ""));
        return items;
    }

    /**
     * The speaking topics of the asset, one a line: "id|title|#RRGGBB".
     */
    public static ArrayList<Sentence> loadSentences(Context context, String asset) {
        ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        for (String[] data : readRows(context, asset))
            sentences.add(new Sentence(data[0].trim(), data[1].trim(), data[2].trim()));
        return sentences;
    }
}
