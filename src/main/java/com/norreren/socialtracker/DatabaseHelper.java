/*
 * Keeps three tables in SQLite: the friends list from the last check, the change log, and the last
 * followers ranking. Reads return rows in insertion order through ORDER BY _id. Writes that
 * replace a whole list go through replaceAll in one transaction. loadStoredFriends and
 * syncFollowers both read the stored list first and then overwrite it with the current one, so
 * each check compares against the previous one. Every public method opens the database and closes
 * it before returning.
 */
package com.norreren.socialtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's database: the stored friends list (id "0" for a deactivated account), the recorded
 * changes, and the last followers ranking. Callers pass null for the name and 1 for the version;
 * the helper always opens the app's own database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "socialtracker.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, _id keeps rising even after rows are deleted, so ordering by _id
        // always gives insertion order.
        db.execSQL("CREATE TABLE friends (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE changes (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id TEXT, friend_id TEXT, "
                + "name TEXT, first_date TEXT, second_date TEXT, type TEXT)");
        db.execSQL("CREATE TABLE followers (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Collects the first column of every row and closes the cursor, so each call needs a fresh
     * query. A query with no rows gives an empty list.
     */
    private static ArrayList<String> column(Cursor cursor) {
        ArrayList<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** Replaces a table's rows with the given values, in order, in one transaction. */
    private static void replaceAll(SQLiteDatabase db, String table, ArrayList<String> ids, ArrayList<String> names) {
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. If an insert throws,
            // endTransaction runs without setTransactionSuccessful, the work is rolled back, and
            // the old rows stay.
            db.delete(table, null, null);
            for (int i = 0; i < ids.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("profile_id", ids.get(i));
                // When names is not null it needs at least as many entries as ids, matched by
                // index; the followers table has no name column, so it is passed null.
                if (names != null) {
                    values.put("name", names.get(i));
                }
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the first fetched list as the baseline. */
    public void saveFriends(FriendDiff friends) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            replaceAll(db, "friends", friends.getFriendIds(), friends.getNames());
        }
    }

    /**
     * Returns the stored friends, in stored order, and stores the given current list in their
     * place for the next comparison.
     */
    public FriendDiff loadStoredFriends(ArrayList<String> ids, ArrayList<String> names) {
        FriendDiff stored = new FriendDiff();
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The read must come before replaceAll. Swapping the two would return the list just
            // passed in. For example, with [a, b] stored and [a, c] passed, the method returns [a,
            // b] and leaves [a, c] stored.
            try (Cursor cursor = db.rawQuery("SELECT profile_id, name FROM friends ORDER BY _id", null)) {
                while (cursor.moveToNext()) {
                    stored.getFriendIds().add(cursor.getString(0));
                    stored.getNames().add(cursor.getString(1));
                }
            }
            replaceAll(db, "friends", ids, names);
        }
        return stored;
    }

    public void addChange(String profileId, String friendId, String name, String firstDate, String secondDate, String type) {
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("friend_id", friendId);
        values.put("name", name);
        values.put("first_date", firstDate);
        values.put("second_date", secondDate);
        values.put("type", type);
        // Each change is one row; the rows are read back in this order by getFriendDiff.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert("changes", null, values);
        }
    }

    /** The recorded changes, oldest first, in the lists that FriendDiff describes. */
    public FriendDiff getFriendDiff() {
        FriendDiff diff = new FriendDiff();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT first_date, second_date, profile_id, name, type FROM changes ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                diff.getAdded().add(cursor.getString(0));
                diff.getDeleted().add(cursor.getString(1));
                diff.getDeactivated().add(cursor.getString(2));
                diff.getReactivated().add(cursor.getString(3));
                diff.getDates().add(cursor.getString(4));
            }
        }
        return diff;
    }

    /** The names of the stored friends whose account is deactivated (id "0"). */
    public ArrayList<String> getDeactivatedFriends() {
        try (SQLiteDatabase db = getReadableDatabase()) {
            return column(db.rawQuery("SELECT name FROM friends WHERE profile_id = ? ORDER BY _id", new String[]{"0"}));
        }
    }

    /** Drops repeated stored friends with the same id, keeping the first; id "0" may repeat. */
    public void fixDatabase() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // For each id the row with the smallest _id is kept. For example, rows (1,"7"),
            // (2,"7"), (3,"0") and (4,"0") lose only row 2, because rows with id "0" are excluded
            // before the subquery is checked.
            db.delete("friends", "profile_id != ? AND _id NOT IN (SELECT MIN(_id) FROM friends GROUP BY profile_id)",
                    new String[]{"0"});
        }
    }

    /** Returns the stored followers ranking and, unless ids is null, stores ids in its place. */
    public ArrayList<String> syncFollowers(ArrayList<String> ids) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The first call finds an empty table and returns an empty list. Passing null only
            // reads.
            ArrayList<String> stored = column(db.rawQuery("SELECT profile_id FROM followers ORDER BY _id", null));
            if (ids != null) {
                replaceAll(db, "followers", ids, null);
            }
            return stored;
        }
    }
}
