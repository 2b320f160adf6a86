package com.norvotia.letspeakenglish.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvotia.letspeakenglish.entities.Talk;

import java.io.File;
import java.util.ArrayList;

/**
 * talk.db as MainActivity copies it into the files dir: one talks table keyed by talkid.
 */
public class TalkDatabase {
    private static final String COLUMNS = "SELECT talkid, title, shortdesc, topic1, topic2, content, words FROM talks";
    private SQLiteDatabase db;

    public TalkDatabase(Context context) {
        db = SQLiteDatabase.openDatabase(new File(context.getFilesDir(), "talk.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private Talk readTalk(Cursor c) {
        return new Talk(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6));
    }

    /**
     * Talks whose topic1 or topic2 is the code, newest first.
     */
    public ArrayList<Talk> getTalks(String categoryCode) {
        ArrayList<Talk> talks = new ArrayList<Talk>();
        Cursor c = db.rawQuery(COLUMNS + " WHERE topic1 = ? OR topic2 = ? ORDER BY talkid DESC", new String[]{categoryCode, categoryCode});
        while (c.moveToNext())
            talks.add(readTalk(c));
        c.close();
        return talks;
    }

    /**
     * Null when no talk has that id.
     */
    public Talk getTalkById(int id) {
        Talk talk = null;
        Cursor c = db.rawQuery(COLUMNS + " WHERE talkid = ?", new String[]{String.valueOf(id)});
        if (c.moveToFirst())
            talk = readTalk(c);
        c.close();
        return talk;
    }

    /**
     * The highest stored talkid, 0 when there are no talks.
     */
    public int getLastTalkId() {
        Cursor c = db.rawQuery("SELECT MAX(talkid) FROM talks", null);
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }

    /**
     * Stores the talk, replacing a stored talk with the same id.
     */
    public void addTalk(Talk talk) {
        db.execSQL("INSERT OR REPLACE INTO talks (talkid, title, shortdesc, topic1, topic2, content, words) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{talk.id, talk.title, talk.description, talk.topic1, talk.topic2, talk.content, talk.vocabulary});
    }
}
