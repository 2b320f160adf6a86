/*
 * Reads idioms and their category names from idioms.db, which is opened read-write when the object
 * is made. getCategories lists each distinct category name in alphabetical order. The two idiom
 * queries select name, description and examples in that order and hand their cursor to readIdioms,
 * which maps columns 0 to 2 onto an Idiom.
 */
package com.norvotia.letspeakenglish.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvotia.letspeakenglish.entities.Category;
import com.norvotia.letspeakenglish.entities.Idiom;

import java.io.File;
import java.util.ArrayList;

/**
 * idioms.db as MainActivity copies it into the files dir: one idioms table, each idiom with its
 * category name.
 */
public class IdiomsDatabase {
    private SQLiteDatabase db;

    public IdiomsDatabase(Context context) {
        db = SQLiteDatabase.openDatabase(new File(context.getFilesDir(), "idioms.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Closes the cursor it is given, so a caller must not use it afterwards; a query with no rows
     * gives an empty list.
     */
    private ArrayList<Idiom> readIdioms(Cursor c) {
        ArrayList<Idiom> idioms = new ArrayList<Idiom>();
        while (c.moveToNext())
            idioms.add(new Idiom(c.getString(0), c.getString(1), c.getString(2)));
        c.close();
        return idioms;
    }

    public ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<Category>();
        // DISTINCT makes a category appear once however many idioms it holds.
        Cursor c = db.rawQuery("SELECT DISTINCT category FROM idioms ORDER BY category", null);
        while (c.moveToNext())
            categories.add(new Category(c.getString(0)));
        c.close();
        return categories;
    }

    public ArrayList<Idiom> getIdiomsByCategory(String name) {
        // The name is bound as a parameter, so an unknown category simply gives an empty list.
        return readIdioms(db.rawQuery("SELECT name, description, examples FROM idioms WHERE category = ? ORDER BY name", new String[]{name}));
    }

    /**
     * Every idiom, in random order when shuffled, otherwise by name.
     */
    public ArrayList<Idiom> getIdioms(boolean shuffled) {
        // Only the ORDER BY clause changes with shuffled; RANDOM() gives a fresh order on each
        // call.
        return readIdioms(db.rawQuery("SELECT name, description, examples FROM idioms ORDER BY " + (shuffled ? "RANDOM()" : "name"), null));
    }
}
