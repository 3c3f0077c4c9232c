/*
 * Stores contacts and background images in two SQLite tables of one database; SQLiteOpenHelper
 * creates the tables on first open. Every contact query goes through queryContacts, which sorts by
 * name ignoring case and maps rows with readContact by column position, so CONTACT_COLUMNS fixes
 * the index each getter uses. Inserts and updates share toValues, which leaves out the id, so
 * SQLite assigns it on insert and an update never changes it. Background images are appended, and
 * the newest row is read back by descending id.
 */
package com.melvefen.alertnlite.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvefen.alertnlite.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved contacts and the chosen home backgrounds.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alert.db";
    /**
     * Raising this number makes existing installs run onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_BACKGROUNDS = "backgrounds";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_IMAGE = "image";

    /**
     * readContact reads by index in this order: id 0, name 1, phone 2, email 3, image 4.
     */
    private static final String[] CONTACT_COLUMNS = { KEY_ID, KEY_NAME, KEY_PHONE, KEY_EMAIL, KEY_IMAGE };

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_PHONE + " TEXT, " + KEY_EMAIL + " TEXT, " + KEY_IMAGE + " BLOB)");
        db.execSQL("CREATE TABLE " + TABLE_BACKGROUNDS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_IMAGE + " BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKGROUNDS);
        // Any version change drops both tables, so saved contacts and backgrounds are discarded
        // before the tables are recreated empty.
        onCreate(db);
    }

    private ContentValues toValues(Contact contact) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.name);
        values.put(KEY_PHONE, contact.phone);
        values.put(KEY_EMAIL, contact.email);
        // A null image is stored as SQL NULL and comes back as null from getBlob.
        values.put(KEY_IMAGE, contact.userImage);
        return values;
    }

    /**
     * Returns the new row id, or -1 on failure. The id is also written into the contact.
     */
    public long addContact(Contact contact) {
        long id = getWritableDatabase().insert(TABLE_CONTACTS, null, toValues(contact));
        // On failure the contact keeps its old id, so callers must check the return value.
        if (id != -1)
            contact.id = id;
        return id;
    }

    /**
     * Returns how many of the contacts were added.
     */
    public int addContacts(List<Contact> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        // A single transaction covers all the inserts. addContact calls getWritableDatabase again,
        // which returns this same open database, so each insert joins the transaction. A failed
        // insert returns -1 and is simply not counted. An exception skips setTransactionSuccessful
        // and rolls every insert back.
        db.beginTransaction();
        try {
            for (Contact contact : contacts) {
                if (addContact(contact) != -1)
                    added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public List<Contact> getContacts() {
        return queryContacts(null, null);
    }

    /**
     * The contacts whose name contains the query, in any case.
     */
    public List<Contact> searchContacts(String query) {
        // instr finds a plain substring, so % and _ in the query have no wildcard meaning.
        // Lowering both sides makes the match ignore case, so "L" matches names containing "l" or
        // "L". The query is bound as an argument, so quotes in it need no escaping.
        return queryContacts("instr(lower(" + KEY_NAME + "), lower(?)) > 0", new String[]{ query });
    }

    private List<Contact> queryContacts(String selection, String[] args) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_CONTACTS, CONTACT_COLUMNS, selection, args,
                null, null, KEY_NAME + " COLLATE NOCASE");
        while (cursor.moveToNext())
            contacts.add(readContact(cursor));
        // The cursor is closed once it has been fully read; no returned object refers to it.
        cursor.close();
        return contacts;
    }

    private Contact readContact(Cursor cursor) {
        return new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getBlob(4));
    }

    public int updateContact(Contact contact) {
        // Returns the number of rows changed: 1 when the id is stored, 0 when no row has it.
        return getWritableDatabase().update(TABLE_CONTACTS, toValues(contact), KEY_ID + " = ?",
                new String[]{ String.valueOf(contact.id) });
    }

    public int deleteContact(long id) {
        // Returns 0 when the id is not stored, for example 999 in a table without that id.
        return getWritableDatabase().delete(TABLE_CONTACTS, KEY_ID + " = ?", new String[]{ String.valueOf(id) });
    }

    /**
     * The contact with this id, or null.
     */
    public Contact getShakeContact(long id) {
        List<Contact> contacts = queryContacts(KEY_ID + " = ?", new String[]{ String.valueOf(id) });
        // id is the primary key, so the list holds at most one contact.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    public long addBackgroundImage(byte[] image) {
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE, image);
        // Returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert(TABLE_BACKGROUNDS, null, values);
    }

    /**
     * The newest background's bytes, or null when none was set.
     */
    public byte[] getBackgroundImage() {
        Cursor cursor = getReadableDatabase().query(TABLE_BACKGROUNDS, new String[]{ KEY_IMAGE }, null, null,
                null, null, KEY_ID + " DESC", "1");
        byte[] image = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        return image;
    }
}
