/*
 * Drives ContactListActivity under Robolectric against a fake contacts provider and checks four
 * things: the alphabetical listing, search highlighting, what a denied permission does, and how
 * picked contacts are saved to DatabaseHandler. Before each test, setUp registers
 * PhoneContactsProvider for the contacts authority, makes AsyncTasks run inline, inserts three
 * contacts with their phone and email rows, and grants READ_CONTACTS. Each test opens the screen
 * through start(), which also drains the main looper, and reads what is shown through rows(). The
 * tests read saved results back through the db field.
 */
package com.melvefen.alertnlite;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import contacts.PhoneContactsProvider;

import static com.melvefen.alertnlite.TestSupport.app;
import static com.melvefen.alertnlite.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportContactsTest {

    /**
     * Reads back what the activity saved when a contact is picked; the tests treat the list it
     * returns as ordered and index into it.
     */
    private final DatabaseHandler db = new DatabaseHandler(app());

    /**
     * Inserts one Contacts row, with lookup key "key" plus the id and the same bytes under both
     * photo columns, then one mobile Phone data row per number. With no numbers only the contact
     * row exists, and a null name leaves the display name empty.
     */
    private void phoneContact(long id, String name, byte[] thumbnail, String... phones) {
        ContentResolver resolver = app().getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.LOOKUP_KEY, "key" + id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
        contact.put(ContactsContract.Contacts.Photo.PHOTO, thumbnail);
        contact.put(PhoneContactsProvider.DISPLAY_PHOTO, thumbnail);
        resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String phone : phones)
            data(id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
    }

    /**
     * Adds one Data row for a contact: DATA1 holds the number or address, and DATA2 holds the type
     * constant, for example Email.TYPE_WORK.
     */
    private void data(long id, String mimetype, String value, int type) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, id);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put(ContactsContract.Data.DATA1, value);
        row.put(ContactsContract.Data.DATA2, type);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Before
    public void setUp() {
        // The provider must be registered before the inserts below, or they would have no provider
        // to reach under ContactsContract.AUTHORITY.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        // Runs AsyncTask work synchronously on the calling thread, so contact loading has finished
        // by the time idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        phoneContact(1, "anna", null, "111");
        // Work is inserted before home, so saving the home address cannot come from insertion
        // order; it has to come from the type, since TYPE_HOME is 1 and TYPE_WORK is 2.
        data(1, Email.CONTENT_ITEM_TYPE, "work@example.com", Email.TYPE_WORK);
        data(1, Email.CONTENT_ITEM_TYPE, "home@example.com", Email.TYPE_HOME);
        // Only Alex gets a real photo, a 4x4 bitmap encoded by Utils.bitmap2Bytes, and only Alex
        // has two numbers, which is what makes tapping him open a number-choice dialog.
        phoneContact(2, "Alex", Utils.bitmap2Bytes(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), "222", "333");
        phoneContact(3, "ben", null, "444");
        // Granted here so start() reaches the list; the denial test revokes it afterwards.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    private ContactListActivity start() {
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // work loading posted to the main looper.
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * A header row is recognised by the row view's own id being tv_header; any other row is read
     * from its name view. All rows must be laid out, because findViewByPosition returns null for a
     * position that is off screen.
     */
    private List<String> rows(ContactListActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            TextView text = (TextView) row.findViewById(row.getId() == R.id.tv_header ? R.id.tv_header : R.id.tv_contact_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private RecyclerView list(ContactListActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_contacts);
    }

    @Test
    public void listsPhoneContactsUnderOneHeaderPerFirstLetter() {
        // A nameless contact with no numbers is expected to be listed as "(No name)" under a "("
        // header ahead of A. That puts Alex at position 3 and anna at 4, and shows that grouping
        // and ordering ignore case.
        phoneContact(4, null, null);
        ContactListActivity activity = start();
        assertEquals("[(, (No name), A, Alex, anna, B, ben]", rows(activity).toString());
        RecyclerView list = list(activity);
        ImageView alex = (ImageView) list.getLayoutManager().findViewByPosition(3).findViewById(R.id.contact_avatar);
        ImageView anna = (ImageView) list.getLayoutManager().findViewByPosition(4).findViewById(R.id.contact_avatar);
        // Alex has thumbnail bytes, so his avatar must not be the person_empty placeholder; anna
        // has none, so hers must be.
        assertTrue(shadowOf(alex.getDrawable()).getCreatedFromResId() != R.drawable.person_empty);
        assertEquals(R.drawable.person_empty, shadowOf(anna.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deniedContactsPermissionClosesTheScreen() {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContactListActivity activity = start();
        // Answers the permission dialog with the request code the activity itself used, as the
        // system would after the user refuses.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{ Manifest.permission.READ_CONTACTS }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchListsMatchesHighlighted() {
        ContactListActivity activity = start();
        ((SearchView) activity.findViewById(R.id.search)).setQuery("NN", false);
        idle();
        assertEquals("[A, anna]", rows(activity).toString());
        Spanned name = (Spanned) ((TextView) list(activity).getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.tv_contact_name)).getText();
        // The first span on the name must start at 1, where "nn" begins in "anna".
        assertEquals(1, name.getSpanStart(name.getSpans(0, name.length(), Object.class)[0]));
    }

    @Test
    public void tappingContactSavesItsNumberLowestEmailAndPhoto() {
        ContactListActivity activity = start();
        // Without the nameless contact the rows are A, Alex, anna, B, ben, so position 2 is anna;
        // she has one number, so she is saved at once and the screen closes.
        TestSupport.tap(list(activity), 2);
        Contact anna = db.getContacts().get(0);
        assertEquals("111", anna.phone);
        // Home is expected over work because it has the lower type value, 1 against 2.
        assertEquals("home@example.com", anna.email);
        assertNull(anna.userImage);
        assertTrue(activity.isFinishing());

        activity = start();
        // Position 1 is Alex, who has two numbers, so the tap must only show a dialog; the count
        // stays at 1 until a number is chosen.
        TestSupport.tap(list(activity), 1);
        assertEquals(1, db.getContacts().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // Alex is expected at index 0, ahead of anna, who was saved earlier.
        Contact alex = db.getContacts().get(0);
        assertEquals("333", alex.phone);
        assertNotNull(alex.userImage);
    }

    @Test
    public void selectionModeSavesAllSelected() {
        ContactListActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        // A long press on Alex starts selection mode with him selected. Tapping ben adds him, and
        // tapping anna twice selects and then deselects her, which leaves two.
        TestSupport.longPress(list(activity), 1);
        assertNotNull(TestSupport.findText(decor, "1 contacts selected"));
        TestSupport.tap(list(activity), 4);
        TestSupport.tap(list(activity), 2);
        TestSupport.tap(list(activity), 2);
        assertNotNull(TestSupport.findText(decor, "2 contacts selected"));

        TestSupport.findText(decor, "Done").performClick();
        List<Contact> saved = db.getContacts();
        assertEquals(2, saved.size());
        // Alex is saved with his first number, "222", so selection mode saves without asking which
        // number to use.
        assertEquals("222", saved.get(0).phone);
        assertEquals("444", saved.get(1).phone);
        assertTrue(activity.isFinishing());
    }
}
