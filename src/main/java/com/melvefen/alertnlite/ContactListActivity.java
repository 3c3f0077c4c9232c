/*
 * Lets the user pick phone contacts and store them in the app's own database through
 * DatabaseHandler. On creation it checks the READ_CONTACTS permission and runs a background task
 * that reads contacts sorted by name and inserts single-letter header strings between them. The
 * resulting mixed list goes to an inner adapter that draws header rows and contact rows. A tap on
 * a contact reads its email, display photo and phone number (asking the user to choose when there
 * are several), saves it and goes back. A long press starts an action mode in which several
 * contacts are checked and added in one batch. Typed search text or a search intent sets
 * searchQuery, reloads through the provider's filter URI and highlights the match, with the click
 * handlers, adapter and task sharing customContactList, searchQuery, action_mode and
 * selectionList.
 */
package com.melvefen.alertnlite;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.RecyclerViewTouchListener;
import com.melvefen.alertnlite.utils.UIUtils;
import com.melvefen.alertnlite.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactListActivity extends AppCompatActivity {

    /**
     * Columns and filter for email rows in a contact's data directory; ID, ADDRESS and TYPE are
     * positions in PROJECTION and must follow its order, and sorting by type means moveToFirst
     * lands on the row with the lowest type code.
     */
    public interface ContactEmailQuery {
        String[] PROJECTION = { ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE, };

        int ID = 0;
        int ADDRESS = 1;
        int TYPE = 2;

        String SELECTION = ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        String SORT_ORDER = ContactsContract.CommonDataKinds.Email.TYPE;
    }

    /**
     * Columns and filter for phone rows in a contact's data directory; with no sort order given,
     * the first row is whatever order the provider returns.
     */
    public interface ContactPhoneQuery {
        String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, };

        int ID = 0;
        int NUMBER = 1;
        int TYPE = 2;

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
    }

    /**
     * Columns for the contact list; the third entry is the display name column picked by platform
     * version, and doInBackground reads it by the bare index 2.
     */
    private static final String[] PROJECTION = { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME

    };

    /**
     * Positions in PROJECTION above; reordering those columns means changing these and the literal
     * 2 in doInBackground.
     */
    private static final int CONTACT_ID_INDEX = 0;
    private static final int LOOKUP_KEY_INDEX = 1;

    private RecyclerView recyclerView;
    /**
     * Rows exactly as shown: String entries are section headers and Contact entries are people.
     * Click positions index this list directly, so it has to be the same list the adapter holds.
     */
    private ArrayList<Object> customContactList;
    private ContactsAdapter adapter;
    private ProgressBar progressBar;
    private SearchView searchView;
    private String searchQuery;
    private Toolbar toolbar;
    private DatabaseHandler db;
    /**
     * Non-null only while multi-select is active; prepareSelection sets its title, so it may only
     * run after startSupportActionMode.
     */
    private ActionMode mActionMode;
    /**
     * Read by the click handler to choose between saving one contact and toggling a selection, and
     * by onBindViewHolder to show checkboxes.
     */
    private boolean action_mode = false;
    /**
     * Contacts checked in action mode; emptied when the mode ends and saved as one batch on the
     * done action.
     */
    private ArrayList<Contact> selectionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customContactList = new ArrayList<>();
        selectionList = new ArrayList<>();
        db = new DatabaseHandler(this);
        // A task started here touches the adapter only in onPostExecute, which runs on the main
        // thread after onCreate returns, so the adapter is set by then.
        handleIntent(getIntent());
        setupSearch();

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        recyclerView = (RecyclerView) findViewById(R.id.rv_contacts);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(this, recyclerView, new RecyclerViewTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Header entries are Strings, so taps on section letters are ignored.
                if (!(customContactList.get(position) instanceof String)) {
                    if (!action_mode) {
                        Contact contact = (Contact) customContactList.get(position);
                        // Get the lookup URI for the contact
                        final Uri contactUri = ContactsContract.Contacts.getLookupUri(contact.contactId, contact.contactKey);
                        final Uri finalUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                        getContactDetails(contact, finalUri);
                    }
                    else {
                        // The new state is the opposite of the row's current checkbox;
                        // notifyItemChanged then rebinds the row so the checkbox is redrawn from
                        // selectionList.
                        ContactsAdapter.ItemViewHolder itemViewHolder = (ContactsAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        prepareSelection(view, position, !itemViewHolder.checkBox.isChecked());
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                if (!(customContactList.get(position) instanceof String)) {
                    if (!action_mode) {
                        action_mode = true;
                        // A long press opens the action mode and selects the pressed contact; the
                        // full rebind makes every contact row show its checkbox.
                        mActionMode = startSupportActionMode(mActionModeCallback);
                        prepareSelection(view, position, true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }));
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (searchView.hasFocus())
                            searchView.clearFocus();
                        break;
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works;
                // a drag only drops the search field's focus and keyboard.
                return false;
            }
        });

        adapter = new ContactsAdapter(this, customContactList);
        recyclerView.setAdapter(adapter);
        getContacts();
    }

    /**
     * Shows the progress bar before loading. On Android M and later without the permission, it
     * asks with request code 304, which onRequestPermissionsResult answers; older versions grant
     * it at install time.
     */
    private void getContacts() {
        progressBar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                new GetContactsTask().execute();
            }
            else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    Snackbar.make(recyclerView, "Read contact permission is required to get contacts from your phone.", Snackbar.LENGTH_LONG)
                            .show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 304);
            }
        }
        else {
            new GetContactsTask().execute();
        }
    }

    /**
     * Fills email, full-size photo and phone for one tapped contact from its data directory URI,
     * then saves it, either at once or after the user picks a number.
     */
    private void getContactDetails(final Contact contact, final Uri finalUri) {
        // Query and loop for every email of the contact
        Cursor emailCur = getContentResolver().query(finalUri, ContactEmailQuery.PROJECTION, ContactEmailQuery.SELECTION, null, ContactEmailQuery.SORT_ORDER);
        // Only the first email row is kept, which by the sort order is the lowest type.
        if (emailCur.moveToFirst()) {
            contact.email = emailCur.getString(ContactEmailQuery.ADDRESS);
        }
        emailCur.close();
        // The full-size display photo replaces the thumbnail loaded for the list row.
        contact.userImage = openDisplayPhoto(contact.contactId);

        // Query and loop for every phone number of the contact
        final Cursor pCur = getContentResolver().query(finalUri, ContactPhoneQuery.PROJECTION, ContactPhoneQuery.SELECTION, null, null);
        // With more than one number the user picks one from a dialog. The numbers are copied out
        // and the cursor closed first; the contact is saved only inside the choice callback, so
        // nothing is stored until a number is chosen.
        if (pCur.getCount() > 1) {
            final ArrayList<String> phones = new ArrayList<>();
            if (pCur.moveToFirst()) {
                do {
                    phones.add(pCur.getString(ContactPhoneQuery.NUMBER));
                } while (pCur.moveToNext());
            }
            pCur.close();
            UIUtils.showListDialog(this, contact.name, phones.toArray(new String[phones.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    contact.phone = phones.get(position);
                    saveContactDatabase(contact);
                }
            });
        }
        else {
            if (pCur.moveToFirst()) {
                contact.phone = pCur.getString(ContactPhoneQuery.NUMBER);
            }
            pCur.close();
            saveContactDatabase(contact);
        }
    }

    /**
     * A result above zero from addContact counts as stored and leaves the screen; otherwise the
     * user stays on the list.
     */
    private void saveContactDatabase(Contact contact) {
        if (db.addContact(contact) > 0)
            onBackPressed();
    }

    private void setupSearch() {
        searchView = (SearchView) findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // user hit "Enter" in the input method
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // user changed the query text (but didn't press Enter)
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // don't do anything if the filter hasn't actually changed
                if (!((searchQuery == null) && (newFilter == null))
                        && !((searchQuery != null) &&
                        searchQuery.equals(newFilter))) {
                    searchQuery = newFilter;
                    // Each change starts a new task, whose constructor captures the searchQuery
                    // just set.
                    new GetContactsTask().execute();
                }
                return true;
            }
        });
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, a later getIntent would still return the intent that first started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handle search intents
     */
    private void handleIntent(final Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            new GetContactsTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // 304 matches the request made in getContacts; a denial closes the activity, since there
        // is nothing it can list.
        switch (requestCode) {
            case 304:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new GetContactsTask().execute();
                } else {
                    ContactListActivity.this.finish();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds or removes the contact at the position and shows the count in the action mode title,
     * for example "3 contacts selected", or "Select Contact" when nothing is left.
     */
    private void prepareSelection(View view, int position, boolean selected) {
        if (selected)
            selectionList.add((Contact) customContactList.get(position));
        else
            selectionList.remove(customContactList.get(position));
        mActionMode.setTitle(selectionList.size() == 0 ? "Select Contact" : selectionList.size() + " contacts selected");
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Grey status bar while selecting; onDestroyActionMode puts back colorPrimaryDark.
                getWindow().setStatusBarColor(ContextCompat.getColor(ContactListActivity.this, R.color.darkGrey));
            }
            mode.getMenuInflater().inflate(R.menu.menu_select_contact_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_done)  {
                // Each selected contact is filled from the provider in the same way as a single
                // tap, but with no choice dialog.
                for (Contact contact : selectionList) {
                    // Get the lookup URI for the contact
                    final Uri contactUri = ContactsContract.Contacts.getLookupUri(contact.contactId, contact.contactKey);
                    final Uri finalUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                    Cursor pCur = getContentResolver().query(finalUri, ContactPhoneQuery.PROJECTION, ContactPhoneQuery.SELECTION, null, null);
                    if (pCur.moveToFirst()) {
                        // Only the first phone row is taken for a batch add, with no choice
                        // dialog.
                        contact.phone = pCur.getString(ContactPhoneQuery.NUMBER);
                    }
                    pCur.close();

                    Cursor emailCur = getContentResolver().query(finalUri, ContactEmailQuery.PROJECTION, ContactEmailQuery.SELECTION, null, ContactEmailQuery.SORT_ORDER);
                    if (emailCur.moveToFirst()) {
                        // The lowest email type is stored.
                        contact.email = emailCur.getString(ContactEmailQuery.ADDRESS);
                    }
                    emailCur.close();

                    contact.userImage = openDisplayPhoto(contact.contactId);
                }

                // The whole selection is saved at once; on success a toast is shown and the
                // activity finishes, otherwise the action mode stays open.
                if (db.addContacts(selectionList) > 0) {
                    Toast.makeText(ContactListActivity.this, "Contacts added.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            // Every item reports as handled, including ones other than done.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears all selection state and rebinds so that every checkbox is hidden again.
            mActionMode = null;
            action_mode = false;
            selectionList.clear();
            adapter.notifyDataSetChanged();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(ContactListActivity.this, R.color.colorPrimaryDark));
            }
        }
    };

    /**
     * Loads contacts off the main thread and returns them as one flat list with a header letter
     * before each group that starts with a new first letter.
     */
    private class GetContactsTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        List<Contact> contactList = new ArrayList<>();
        ContentResolver cr = getContentResolver();
        Uri contentUri;
        /**
         * Runs on the UI thread when the task is created, so the URI is fixed to the query at that
         * moment. A non-null query is URI-encoded and appended to the provider's filter URI, which
         * does the matching.
         */
        public GetContactsTask() {
            if (searchQuery == null)
                contentUri = ContactsContract.Contacts.CONTENT_URI;
            else
                contentUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(searchQuery));
        }

        protected ArrayList<Object> doInBackground(Void... nothing) {
            // Sorting by the upper-cased name keeps case variants together, so "alex" sorts next
            // to "Ann" and both fall under one header.
            Cursor cur = cr.query(contentUri, PROJECTION, null, null, "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + ") ASC");
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Contact contact = new Contact();
                    long contactId = cur.getLong(CONTACT_ID_INDEX);
                    String contactKey = cur.getString(LOOKUP_KEY_INDEX);
                    // Column 2 is the display name, the third entry of PROJECTION. A contact
                    // without one is listed under a placeholder.
                    String contactName = cur.getString(2);
                    contact.contactId = contactId;
                    contact.contactKey = contactKey;
                    // The placeholder keeps every name non-empty, which the substring(0, 1) calls
                    // below need.
                    contact.name = !TextUtils.isEmpty(contactName) ? contactName : "(No name)";
                    // Get user image from contact id
                    contact.userImage = openPhoto(contactId);
                    contactList.add(contact);
                }
            }
            cur.close();

            // The background load builds a new list. The click handlers index customContactList,
            // so onPostExecute sets the field when it hands the adapter the same list, which keeps
            // their positions in step with the rows shown.
            ArrayList<Object> sectionedList = new ArrayList<>();
            if (contactList.size() > 0) {
                // Worked example: names Ann, alex, Bob give ["A", Ann, alex, "B", Bob]. The first
                // header comes from the first contact, and equalsIgnoreCase below keeps Ann and
                // alex in one section.
                sectionedList.add(contactList.get(0).name.substring(0, 1).toUpperCase());
                for(int i=0; i < contactList.size(); i++) {
                    sectionedList.add(contactList.get(i));
                    try {
                        // Compares each name with the next one. For the last contact, i+1 is past
                        // the end, so get throws and the catch ends that step without adding a
                        // header.
                        if (!contactList.get(i).name.substring(0, 1).equalsIgnoreCase(contactList.get(i+1).name.substring(0, 1))) {
                            sectionedList.add(contactList.get(i+1).name.substring(0, 1).toUpperCase());
                        }
                    }
                    catch (IndexOutOfBoundsException iob) {
                        iob.printStackTrace();
                    }
                }
            }

            return sectionedList;
        }

        protected void onPostExecute(ArrayList<Object> sectionedList) {
            progressBar.setVisibility(View.GONE);
            // The same list object goes to the field and to the adapter, so click positions match
            // the rows drawn.
            customContactList = sectionedList;
            adapter.addAll(sectionedList);
        }
    }

    /**
     * Binds the mixed list: String entries become header rows and Contact entries become rows with
     * avatar, name and an optional checkbox.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<Object> contacts;
        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;
        private TextAppearanceSpan highlightTextSpan;

        private ContactsAdapter(Context context, ArrayList<Object> contacts) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.contacts = contacts;
            highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHighlight);
        }

        /**
         * Replaces the list reference without copying it, then redraws every row.
         */
        private void addAll(ArrayList<Object> contacts) {
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        /**
         * Look for occurrences of the search query within the display name.
         */
        private int indexOfSearchQuery(String displayName) {
            // Case-insensitive match in the default locale. It returns -1 when there is no query
            // or no match, which tells onBindViewHolder to show the plain name.
            return !TextUtils.isEmpty(searchQuery) ?
                    displayName.toLowerCase(Locale.getDefault()).indexOf(
                            searchQuery.toLowerCase(Locale.getDefault())) : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows the entry's class, so a position's header or item layout
            // always matches what getItemViewType reported.
            return contacts.get(position) instanceof Contact ? TYPE_ITEM : TYPE_HEADER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case TYPE_ITEM:
                    View rowView = inflater.inflate(R.layout.select_contact_row, parent, false);
                    holder = new ItemViewHolder(rowView);
                    break;
                case TYPE_HEADER:
                    View v = inflater.inflate(R.layout.contact_row_header, parent, false);
                    holder = new HeaderViewHolder(v);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == TYPE_ITEM) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                Contact cur = (Contact) contacts.get(position);
                int startIndex = indexOfSearchQuery(cur.name);
                if (startIndex == -1) {
                    itemViewHolder.tv_name.setText(cur.name);
                } else {
                    SpannableString highlightedName = new SpannableString(cur.name);
                    // The span covers the match, for example name "Joanna" with query "ann" gives
                    // start 3 and end 6; it uses searchQuery's length, which equals the lowercased
                    // match length.
                    highlightedName.setSpan(highlightTextSpan, startIndex, startIndex +
                            searchQuery.length(), 0);
                    itemViewHolder.tv_name.setText(highlightedName);
                }
                // Stored photo bytes are decoded for the avatar; a contact with no photo gets the
                // default person image.
                if (cur.userImage != null)
                    itemViewHolder.contact_avatar.setImageBitmap(Utils.createBitmapFromBytes(cur.userImage, null));
                else
                    itemViewHolder.contact_avatar.setImageResource(R.drawable.person_empty);

                if (action_mode) {
                    itemViewHolder.checkBox.setVisibility(View.VISIBLE);
                    // Holders are reused across rows, so the box is reset first and then checked
                    // only when selectionList holds a contact with the same contactId.
                    itemViewHolder.checkBox.setChecked(false);
                    for (Contact c : selectionList) {
                        if (c.contactId == cur.contactId) {
                            itemViewHolder.checkBox.setChecked(true);
                            break;
                        }
                    }
                }
                else
                    itemViewHolder.checkBox.setVisibility(View.GONE);
            }
            else {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                String header = (String) contacts.get(position);
                headerViewHolder.tv_header.setText(header);
            }
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private CircleImageView contact_avatar;
            private TextView tv_name;
            private CheckBox checkBox;
            public ItemViewHolder(View itemView) {
                super(itemView);
                contact_avatar = (CircleImageView) itemView.findViewById(R.id.contact_avatar);
                tv_name = (TextView) itemView.findViewById(R.id.tv_contact_name);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_header;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                tv_header = (TextView) itemView.findViewById(R.id.tv_header);
            }
        }
    }

    /**
     * Returns the contact's thumbnail blob from its photo directory, or null when the query gives
     * no cursor, no row or a null blob; the finally closes the cursor on every path that opened
     * it.
     */
    public byte[] openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = getContentResolver().query(photoUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return data;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Opens the full-size display photo, decodes it and passes the bitmap to Utils.bitmap2Bytes. A
     * contact without a display photo makes openAssetFileDescriptor throw FileNotFoundException,
     * an IOException, so null is returned.
     */
    public byte[] openDisplayPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try {
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(photoUri, "r");
            Bitmap bitmap = BitmapFactory.decodeStream(fd.createInputStream());
            fd.close();
            return Utils.bitmap2Bytes(bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
