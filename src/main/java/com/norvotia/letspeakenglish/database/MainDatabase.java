/*
 * Wraps letspeakenglish3.db in the app's files dir. It opens the database read-write when made,
 * and open() reopens it after it has been closed. Lesson queries share readLesson, which needs the
 * columns id, category, title, description, content and audioUrl in that order. Favorite rows are
 * matched by both id and type, so a lesson and a talk with the same id stay apart.
 * getFavoriteLessons fills a talk row's category from TalkDatabase and opens that database through
 * AppUtils when needed.
 */
package com.norvotia.letspeakenglish.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvotia.letspeakenglish.entities.Lesson;
import com.norvotia.letspeakenglish.entities.Talk;
import com.norvotia.letspeakenglish.entities.VocabWord;
import com.norvotia.letspeakenglish.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * letspeakenglish3.db as MainActivity copies it into the files dir: lessons, favorites (type 0
 * lesson, 1 talk), lastvisit (highlight per list key) and dictionary.
 */
public class MainDatabase {
    private Context context;
    private SQLiteDatabase db;

    public MainDatabase(Context context) {
        // Keeps the application context, so this long-lived handle holds no activity and can still
        // open the talk database later.
        this.context = context.getApplicationContext();
        open();
    }

    public void open() {
        // Opens only when there is no handle or it was closed, so repeated calls reuse one
        // connection.
        if (db == null || !db.isOpen())
            db = SQLiteDatabase.openDatabase(new File(context.getFilesDir(), "letspeakenglish3.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Reads the current row without moving the cursor; the column indices must match the SELECT
     * lists in getLesson and getLessonsByCategory.
     */
    private Lesson readLesson(Cursor c) {
        Lesson lesson = new Lesson();
        lesson.id = c.getInt(0);
        lesson.category = c.getString(1);
        lesson.title = c.getString(2);
        lesson.description = c.getString(3);
        lesson.content = c.getString(4);
        lesson.audioUrl = c.getString(5);
        return lesson;
    }

    /**
     * Null when no lesson has that id.
     */
    public Lesson getLesson(int id) {
        Lesson lesson = null;
        Cursor c = db.rawQuery("SELECT id, category, title, description, content, audioUrl FROM lessons WHERE id = ?", new String[]{String.valueOf(id)});
        if (c.moveToFirst())
            lesson = readLesson(c);
        c.close();
        return lesson;
    }

    public ArrayList<Lesson> getLessonsByCategory(String category) {
        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
        Cursor c = db.rawQuery("SELECT id, category, title, description, content, audioUrl FROM lessons WHERE category = ? ORDER BY id", new String[]{category});
        while (c.moveToNext())
            lessons.add(readLesson(c));
        c.close();
        return lessons;
    }

    /**
     * Bookmarked lessons (type 0, with their lesson category) and talks (type 1, with their talk's
     * topic1 code), in the order they were bookmarked.
     */
    public ArrayList<Lesson> getFavoriteLessons() {
        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
        // The LEFT JOIN keeps talk rows (type 1): they match no lesson, so column 4 is null and is
        // replaced below. Ordering by rowid gives the order of insertion.
        Cursor c = db.rawQuery("SELECT f.id, f.type, f.title, f.description, l.category FROM favorites f LEFT JOIN lessons l ON f.type = 0 AND l.id = f.id ORDER BY f.rowid", null);
        while (c.moveToNext()) {
            Lesson lesson = new Lesson();
            lesson.id = c.getInt(0);
            // id and lessonId both hold the favorite's id, so a caller can use either one to open
            // the lesson or talk.
            lesson.lessonId = c.getInt(0);
            lesson.type = c.getInt(1);
            lesson.title = c.getString(2);
            lesson.description = c.getString(3);
            lesson.category = c.getString(4);
            if (lesson.type == 1) {
                // Opens talk.db on first need; a talk missing from it gives an empty category
                // rather than null.
                AppUtils.initTalkDatabase(context);
                Talk talk = AppUtils.talkDatabase.getTalkById(lesson.lessonId);
                lesson.category = talk != null ? talk.topic1 : "";
            }
            lessons.add(lesson);
        }
        c.close();
        return lessons;
    }

    /**
     * The id saved under key by saveLastLesson or saveConvoLastVisit, -1 when none.
     */
    public int findLessonIdByKey(String key) {
        int id = -1;
        Cursor c = db.rawQuery("SELECT lessonid FROM lastvisit WHERE key = ?", new String[]{key});
        if (c.moveToFirst())
            id = c.getInt(0);
        c.close();
        return id;
    }

    public void saveLastLesson(String key, int id) {
        // INSERT OR REPLACE replaces a conflicting row instead of failing, so saving again under a
        // unique key overwrites the earlier id.
        db.execSQL("INSERT OR REPLACE INTO lastvisit (key, lessonid) VALUES (?, ?)", new Object[]{key, id});
    }

    public void saveConvoLastVisit(String key, int id) {
        // Shares the lastvisit table with lessons, so a conversation key must differ from every
        // lesson key to keep its own id.
        saveLastLesson(key, id);
    }

    /**
     * Bookmarks a lesson (type 0) with its stored title and description, or removes the bookmark.
     */
    public void setFavorite(int lessonId, boolean favorite) {
        if (favorite)
            db.execSQL("INSERT OR REPLACE INTO favorites (id, type, title, description) SELECT id, 0, title, description FROM lessons WHERE id = ?", new Object[]{lessonId});
        else
            db.execSQL("DELETE FROM favorites WHERE id = ? AND type = 0", new Object[]{lessonId});
    }

    /**
     * "1" when the lesson is bookmarked, otherwise "0".
     */
    public String getFavorite(int lessonId) {
        return isFavorite(lessonId, 0) ? "1" : "0";
    }

    public void updateFavorite(boolean favorite, int id, String title, String description, int type) {
        if (favorite)
            db.execSQL("INSERT OR REPLACE INTO favorites (id, type, title, description) VALUES (?, ?, ?, ?)", new Object[]{id, type, title, description});
        else
            db.execSQL("DELETE FROM favorites WHERE id = ? AND type = ?", new Object[]{id, type});
    }

    public boolean isFavorite(int id, int type) {
        Cursor c = db.rawQuery("SELECT 1 FROM favorites WHERE id = ? AND type = ?", new String[]{String.valueOf(id), String.valueOf(type)});
        // True when at least one row matches; no column is read.
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * The dictionary entry for word, matched ignoring case, or null when absent.
     */
    public VocabWord lookupWord(String word) {
        VocabWord result = null;
        // COLLATE NOCASE lets "Gadget" match a stored "gadget"; only the first matching row is
        // used.
        Cursor c = db.rawQuery("SELECT word, type, meaning FROM dictionary WHERE word = ? COLLATE NOCASE", new String[]{word});
        if (c.moveToFirst())
            result = new VocabWord(c.getString(0), c.getString(1), c.getString(2));
        c.close();
        return result;
    }
}
