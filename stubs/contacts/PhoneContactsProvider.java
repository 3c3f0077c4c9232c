/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which only a phone
 * has; tests register it. It keeps what is inserted in an in-memory SQLite database and answers
 * the queries that the import screen makes.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhoneContactsProvider extends ContentProvider {

    /**
     * The column of the contacts table that holds the display photo's bytes.
     */
    public static final String DISPLAY_PHOTO = "display_photo";

    private static final int CONTACTS = 1;
    private static final int CONTACTS_FILTER = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int CONTACT_DISPLAY_PHOTO = 4;
    private static final int LOOKUP_DATA = 5;
    private static final int DATA = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*/#/data", LOOKUP_DATA);
        MATCHER.addURI(authority, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, "
                + "data15 BLOB, " + DISPLAY_PHOTO + " BLOB)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any URI that does not match contacts is inserted into the data table, where Android's
        // provider rejects URIs it does not handle.
        String table = MATCHER.match(uri) == CONTACTS ? "contacts" : "data";
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_FILTER:
                // Finds the filter text anywhere in the display name, ignoring case, where
                // Android's provider matches the start of words in the name.
                return db.query("contacts", projection, "instr(lower(display_name), lower(?)) > 0",
                        new String[]{ uri.getLastPathSegment() }, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("contacts", projection, "_id = ?", new String[]{ uri.getPathSegments().get(1) },
                        null, null, null);
            case LOOKUP_DATA:
                String where = "contact_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
                return db.query("data", projection, where, new String[]{ uri.getPathSegments().get(3) },
                        null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_DISPLAY_PHOTO)
            throw new FileNotFoundException(uri.toString());
        Cursor cursor = db.query("contacts", new String[]{ DISPLAY_PHOTO }, "_id = ?",
                new String[]{ uri.getPathSegments().get(1) }, null, null, null);
        byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        if (photo == null)
            throw new FileNotFoundException("No display photo for " + uri);
        try {
            File file = File.createTempFile("display_photo", ".img", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(photo);
            out.close();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, 0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android's provider, which returns the contacts MIME
        // types.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports zero rows, unlike Android's provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows, unlike Android's provider.
        return 0;
    }
}
