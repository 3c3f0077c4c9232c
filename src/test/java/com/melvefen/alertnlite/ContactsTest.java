/*
 * Runs the contact screens under Robolectric and drives them through clicks, menu items, search
 * queries and activity results. It then checks the intents they start, the rows they show, and
 * what ends up in DatabaseHandler and Prefs. Contacts are stored up front with
 * TestSupport.saveContact, so each activity starts from known rows, and the db and prefs fields
 * read the same store afterwards. The last test checks DatabaseHandler's search, ordering,
 * missing-id and background rules directly.
 */
package com.melvefen.alertnlite;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.Prefs;
import com.melvefen.alertnlite.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.melvefen.alertnlite.TestSupport.app;
import static com.melvefen.alertnlite.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private DatabaseHandler db;
    private Prefs prefs;

    @Before
    public void setUp() {
        db = new DatabaseHandler(app());
        prefs = new Prefs(app());
        // Utils.callPhone fires ACTION_CALL, which needs CALL_PHONE; granting the permission lets
        // the tests check the call intents.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private RecyclerView list(ContactsActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_contacts);
    }

    /**
     * findViewByPosition returns null until the row has been laid out, so callers run idle()
     * first.
     */
    private String rowName(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.tv_contact_name))
                .getText().toString();
    }

    @Test
    public void listShowsSavedContactsWithShakeStarAndFilters() {
        // This contact becomes the shake contact, so its row should carry the star.
        Contact anna = TestSupport.saveContact("Anna Lee", "111", "anna@example.com");
        TestSupport.saveContact("ben Stone", "222", "");
        prefs.setShakeContact(anna.id);
        // The activity is launched as a search for "stone". The case-insensitive substring match
        // leaves only the second contact.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stone");
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class, search).setup();
        ContactsActivity activity = controller.get();
        RecyclerView list = list(activity);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ben Stone", rowName(list, 0));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "e" occurs in both names. setQuery with false filters the list without submitting the
        // query.
        searchView.setQuery("e", false);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        View first = list.getLayoutManager().findViewByPosition(0), second = list.getLayoutManager().findViewByPosition(1);
        // The upper-case name comes first because the list is sorted ignoring case.
        assertEquals("Anna Lee", rowName(list, 0));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_fav).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.iv_fav).getVisibility());
        // The contact without a photo shows the person_empty drawable.
        assertEquals(R.drawable.person_empty,
                shadowOf(((ImageView) second.findViewById(R.id.contact_avatar)).getDrawable()).getCreatedFromResId());

        searchView.setQuery("LEE", false);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        Spanned name = (Spanned) ((TextView) list.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.tv_contact_name)).getText();
        TextAppearanceSpan span = name.getSpans(0, name.length(), TextAppearanceSpan.class)[0];
        // "LEE" is matched ignoring case, and the highlight span covers just the matched surname:
        // characters 5 to 8, with the end exclusive.
        assertEquals(5, name.getSpanStart(span));
        assertEquals(8, name.getSpanEnd(span));

        searchView.setQuery("nobody", false);
        // A query with no match shows the empty layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());

        // A new search intent sent to the running activity replaces the filter, and "BEN" still
        // finds the lower-case name.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "BEN"));
        idle();
        assertEquals("ben Stone", rowName(list, 0));
    }

    @Test
    public void tapOpensDetailFabOpensImportSwipesCallOrMessageAndCallDenialCloses() throws Exception {
        Contact anna = TestSupport.saveContact("Anna Lee", "111", "");
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        RecyclerView list = list(activity);
        idle();

        // A tap on the row opens the detail screen, with the contact passed as the serializable
        // extra "Contact" and carrying the same id.
        TestSupport.tap(list, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(anna.id, ((Contact) detail.getSerializableExtra("Contact")).id);

        // The floating button opens ContactListActivity.
        activity.findViewById(R.id.fab_add).performClick();
        assertEquals(ContactListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The swipe helper is the list's only decoration; its callback gets the finished swipe.
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        // mCallback is a private field of ItemTouchHelper, so it is reached through reflection;
        // the lookup depends on that field name.
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // onSwiped is called directly, skipping the drag gesture. A right swipe must place a call
        // to the row's number.
        callback.onSwiped(row, ItemTouchHelper.RIGHT);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getDataString());

        // A left swipe opens an SMS to the same number. Only the start of the body is checked,
        // because the location part changes with the fix.
        callback.onSwiped(row, ItemTouchHelper.LEFT);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:111", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Help! My Location: "));

        // A denied CALL_PHONE result under request code 302 is expected to close the screen.
        activity.onRequestPermissionsResult(302, new String[]{ Manifest.permission.CALL_PHONE },
                new int[]{ PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
    }

    private ContactDetailActivity detail(Contact contact) {
        Intent intent = new Intent(app(), ContactDetailActivity.class).putExtra("Contact", contact);
        return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
    }

    @Test
    public void detailShowsContactStarsCallsAndShowsEdit() {
        Contact anna = TestSupport.saveContact("Anna Lee", "111", "");
        ContactDetailActivity activity = detail(anna);

        assertEquals("Anna Lee", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals("111", ((TextView) activity.findViewById(R.id.tv_phone)).getText().toString());
        // An empty e-mail hides the whole e-mail row.
        assertEquals(View.GONE, activity.findViewById(R.id.email_layout).getVisibility());

        View star = activity.findViewById(R.id.fab_favourite);
        // The star toggles. The first click makes this contact the shake contact, and the second
        // stores 0, which means none.
        star.performClick();
        assertEquals(anna.id, prefs.getShakeContact());
        star.performClick();
        assertEquals(0, prefs.getShakeContact());

        activity.findViewById(R.id.phone_layout).performClick();
        assertEquals("tel:111", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditContactActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The edit screen is opened for a result, in MODE_EDIT.
        assertEquals(EditContactActivity.MODE_EDIT, edit.intent.getIntExtra("Mode", -1));
        Contact edited = new Contact(anna.id, "Anna Lee", "333", "anna@example.com", null);
        // Delivering RESULT_OK with a changed contact must refresh the shown fields: the new
        // phone, and the e-mail row that now has text.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("Contact", edited));
        assertEquals("333", ((TextView) activity.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_layout).getVisibility());
    }

    @Test
    public void deletingShakeContactClearsShakeToCall() {
        Contact anna = TestSupport.saveContact("Anna Lee", "111", "");
        // Both shake settings point at this contact before it is deleted.
        prefs.setShakeContact(anna.id);
        prefs.setShakeToCall(true);
        ContactDetailActivity activity = detail(anna);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete goes through a confirmation dialog, and its positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(db.getContacts().isEmpty());
        assertEquals(0, prefs.getShakeContact());
        // Deleting the shake contact clears both settings; MainActivity's switch follows this on
        // resume.
        assertFalse(prefs.getShakeToCall());
        assertTrue(activity.isFinishing());
    }

    private ActivityController<EditContactActivity> edit(int mode, Contact contact) {
        // The edit screen reads its mode from the "Mode" extra and its contact from the "Contact"
        // extra.
        Intent intent = new Intent(app(), EditContactActivity.class).putExtra("Mode", mode).putExtra("Contact", contact);
        return Robolectric.buildActivity(EditContactActivity.class, intent).setup();
    }

    private void type(EditContactActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void editSavesChangesOrCancelsOnBack() {
        Contact anna = TestSupport.saveContact("Anna Mae Lee", "111", "");
        EditContactActivity activity = edit(EditContactActivity.MODE_EDIT, anna).get();
        // The first-name field gets only the first word of the stored three-word name.
        assertEquals("Anna", ((EditText) activity.findViewById(R.id.et_firstname)).getText().toString());
        type(activity, R.id.et_phone, "999");
        type(activity, R.id.et_email, "anna@example.com");
        // Saving both returns the edited contact as the result and writes it to the database.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("999", ((Contact) shadowOf(activity).getResultIntent().getSerializableExtra("Contact")).phone);
        Contact stored = db.getShakeContact(anna.id);
        assertEquals("999", stored.phone);
        // The name was not touched, so it comes back unchanged after passing through the split
        // name fields.
        assertEquals("Anna Mae Lee", stored.name);
        assertEquals("anna@example.com", stored.email);

        EditContactActivity back = edit(EditContactActivity.MODE_EDIT, anna).get();
        // Back discards the form: the result is RESULT_CANCELED and the screen closes.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void newContactIsTypedInSavedAndItsDetailOpened() {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // The add menu item opens the edit screen. Its intent is reused, so the test runs with the
        // same extras the app sends.
        shadowOf(contacts).clickMenuItem(R.id.action_add);
        EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        type(activity, R.id.et_firstname, "Cara");
        type(activity, R.id.et_surname, "Diaz");
        type(activity, R.id.et_phone, "555");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        List<Contact> saved = db.getContacts();
        assertEquals(1, saved.size());
        // First name and surname are joined with one space.
        assertEquals("Cara Diaz", saved.get(0).name);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Contact shown = (Contact) next.getSerializableExtra("Contact");
        // After a new contact is saved, its detail screen opens with the id the database assigned.
        assertEquals(saved.get(0).id, shown.id);
    }

    @Test
    public void emptyNameOrPhoneIsRefused() {
        // Add mode with a blank contact: a missing name is refused first, then a missing phone.
        EditContactActivity activity = edit(EditContactActivity.MODE_ADD, new Contact(0, "", "", "", null)).get();
        type(activity, R.id.et_phone, "555");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        // The error text is searched for in the view tree, so it must be on screen after idle().
        assertNotNull(TestSupport.findText(activity.getWindow().getDecorView(), "Name can not be empty"));

        type(activity, R.id.et_firstname, "Cara");
        type(activity, R.id.et_phone, "");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        assertNotNull(TestSupport.findText(activity.getWindow().getDecorView(), "Phone number can not be empty"));
        assertTrue(db.getContacts().isEmpty());
        // Both refusals leave the screen open and store nothing.
        assertFalse(activity.isFinishing());
    }

    private void chooseImageOption(EditContactActivity activity, int option) {
        // The avatar button shows ImageOptionDialog. idle() lets the dialog fragment appear before
        // it is looked up.
        activity.findViewById(R.id.fab_avatar).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list item by index, as a tap would, which calls the dialog's item listener.
        dialog.getListView().performItemClick(null, option, option);
        idle();
    }

    /**
     * The phone's media provider: Android has it scan the camera's output file.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            // Answers a scan request with a file uri for the path given as the argument, under
            // EXTRA_STREAM.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // No setup is needed; returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedImageIsCroppedShownAndSaved() throws Exception {
        // Registers the provider under the media store's authority, so calls meant for the media
        // provider reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Contact anna = TestSupport.saveContact("Anna Lee", "111", "");
        ActivityController<EditContactActivity> controller = edit(EditContactActivity.MODE_EDIT, anna);
        EditContactActivity activity = controller.get();

        chooseImageOption(activity, 1);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // The camera option asks for a capture into a file given as EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        chooseImageOption(activity, 0);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery option starts a chooser. The request inside EXTRA_INTENT opens an image
        // document.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = new File(app().getCacheDir(), "picked.png");
        // A 200x100 bitmap is written as PNG into the cache directory, and its uri is returned as
        // the picked image.
        Files.write(picked.toPath(), Utils.bitmap2Bytes(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));

        // The picked image must lead to a crop request, started for a result.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // The cropper itself is run and must finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The edit screen is recreated before the crop result arrives, so it must keep across
        // recreation whatever it needs to apply that result.
        activity = controller.recreate().get();
        // The crop result carries no data intent.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        ImageView avatar = (ImageView) activity.findViewById(R.id.avatar);
        // The avatar no longer shows the empty-person drawable.
        assertTrue(shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.person_empty);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving stores the cropped image with the contact.
        assertNotNull(db.getShakeContact(anna.id).userImage);
    }

    @Test
    public void databaseRules() {
        TestSupport.saveContact("Anna O'Lee", "111", "");
        TestSupport.saveContact("bob", "222", "");
        TestSupport.saveContact("Carl", "333", "");

        // A quote inside the query needs no escaping.
        assertEquals("Anna O'Lee", db.searchContacts("o'l").get(0).name);
        // % is a plain character to the search, not a wildcard, so it matches no name.
        assertTrue(db.searchContacts("%").isEmpty());
        // "L" matches two of the three names ignoring case; the third has no l.
        assertEquals(2, db.searchContacts("L").size());
        // Sorting ignores case, so the lower-case name is second of the three.
        assertEquals("bob", db.getContacts().get(1).name);

        assertNull(db.getShakeContact(999));
        // Unknown ids give null and a count of 0 rather than errors.
        assertEquals(0, db.deleteContact(999));

        assertNull(db.getBackgroundImage());
        db.addBackgroundImage(new byte[]{ 1 });
        db.addBackgroundImage(new byte[]{ 2 });
        // The newest of several stored backgrounds is the one returned.
        assertArrayEquals(new byte[]{ 2 }, db.getBackgroundImage());
    }
}
