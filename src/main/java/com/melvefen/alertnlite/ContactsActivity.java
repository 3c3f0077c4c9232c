/*
 * Shows the stored contacts in a searchable list and lets the user open, call or text each one.
 * The list is reloaded from DatabaseHandler by getContacts on every resume, on every change of the
 * search text and on each search intent, and the result replaces the adapter's list. The
 * Activity's contactList and the adapter's list are the same object after each reload, so a row
 * position from a tap or swipe indexes the contact shown in that row. A right swipe places a call
 * and a left swipe sends an SMS with the current location. The contact id stored in Prefs as the
 * shake contact is re-read on each reload to mark that row.
 */
package com.melvefen.alertnlite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.FusedLocationService;
import com.melvefen.alertnlite.utils.Prefs;
import com.melvefen.alertnlite.utils.RecyclerViewTouchListener;
import com.melvefen.alertnlite.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsActivity extends AppCompatActivity {
    private DatabaseHandler db;
    /**
     * Replaced, not refilled, by getContacts; until the first reload it is the empty list handed
     * to the adapter.
     */
    private List<Contact> contactList;
    private ContactsAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout empty_layout;
    /**
     * Empty means no filter; a non-empty value both narrows the database query and selects the
     * substring highlighted in each name.
     */
    private String searchQuery = "";
    private Toolbar toolbar;
    /**
     * Compared with each contact's id in onBindViewHolder to show the marker icon on one row.
     */
    private int shakeId;
    private SearchView searchView;
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 19 only, lets the layout extend under the status bar while keeping a stable
        // inset.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            Window w = getWindow();
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = new Prefs(this);
        db = new DatabaseHandler(this);
        contactList = new ArrayList<>();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ContactsActivity.this, ContactListActivity.class);
                startActivity(intent);
            }
        });

        empty_layout = (FrameLayout) findViewById(R.id.empty_layout);
        recyclerView = (RecyclerView) findViewById(R.id.rv_contacts);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewTouchListener listener = new RecyclerViewTouchListener(this, recyclerView , new RecyclerViewTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Reads the Activity's list, which holds the same object the adapter displays, so
                // the position matches the tapped row.
                Contact contact = contactList.get(position);
                Intent intent = new Intent(ContactsActivity.this, ContactDetailActivity.class);
                intent.putExtra("Contact", contact);
                // From API 21 the avatar view is shared with the detail screen under the
                // transition name string, so it animates between the two.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    CircleImageView avatar = (CircleImageView) view.findViewById(R.id.contact_avatar);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(ContactsActivity.this, avatar, getString(R.string.transition_avatar));
                    startActivity(intent, options.toBundle());
                }
                else
                    startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });

        recyclerView.addOnItemTouchListener(listener);
        // Scrolling the list drops focus from the search field; returning false leaves the event
        // to the RecyclerView so the scroll still happens.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (searchView.hasFocus())
                            searchView.clearFocus();
                }
                return false;
            }
        });

        adapter = new ContactsAdapter(this, contactList);
        recyclerView.setAdapter(adapter);
        setUpItemTouchHelper();

        // A search intent that started this activity sets the query before the list is first
        // loaded; it runs once the list and its empty view exist.
        handleIntent(getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The CALL_PHONE request result is handled in onRequestPermissionsResult, which closes
            // this screen if it is refused.
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
                    Snackbar.make(recyclerView, "Call permission is required to make a call from your phone.", Snackbar.LENGTH_LONG).show();
                requestPermissions(new String[]{ Manifest.permission.CALL_PHONE }, 302);
            }
        }

    }

    /**
     * Runs on the UI thread and is called from onResume, handleIntent and every change of search
     * text, so each keystroke triggers a fresh database query.
     */
    private void getContacts(){
        // Re-read on every reload so a shake contact changed on another screen shows up when the
        // user returns.
        shakeId = prefs.getShakeContact();
        if (searchQuery.isEmpty())
            contactList = db.getContacts();
        else
            contactList = db.searchContacts(searchQuery);

        // The empty view covers the list only when the query, filtered or not, returns no
        // contacts.
        if (contactList.size() > 0) empty_layout.setVisibility(View.INVISIBLE);
        else empty_layout.setVisibility(View.VISIBLE);
        // Passes the same list object the Activity keeps, which keeps tap and swipe positions in
        // step with what is displayed.
        adapter.addAll(contactList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContacts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so a later getIntent returns this search rather than the one
        // that first started the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Other intents leave the current query and list unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())){
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            getContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 302) {
            // An interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Every change of the query text, including clearing it, refilters the list at once.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default action, which sends an
                // ACTION_SEARCH intent to the searchable component set below; that intent comes
                // back through onNewIntent and handleIntent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                getContacts();
                return true;
            }
        });

        // Points the SearchView at this Activity's searchable configuration, which supplies the
        // target of submitted searches.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.action_add) {
            // A contact typed in by hand: the edit screen in add mode, with an empty contact.
            Intent intent = new Intent(this, EditContactActivity.class);
            intent.putExtra("Mode", EditContactActivity.MODE_ADD);
            // Id 0 and empty name, phone and email give the edit screen blank fields to fill; a
            // null image leaves the default avatar in place.
            intent.putExtra("Contact", new Contact(0L, "", "", "", null));
            startActivity(intent);
        }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    private void setUpItemTouchHelper() {

        // No drag directions and both horizontal swipe directions: rows cannot be reordered, and a
        // swipe runs an action instead of removing the row.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Indexes the Activity's contactList, which is the list the adapter shows, so the
                // swiped row and the contact match.
                int swipedPosition = viewHolder.getAdapterPosition();
                Contact contact = contactList.get(swipedPosition);
                if (swipeDir == ItemTouchHelper.RIGHT)
                    Utils.callPhone(ContactsActivity.this, contact.phone);
                else if (swipeDir == ItemTouchHelper.LEFT) {
                    // The text carries a map link built from the last location kept in
                    // FusedLocationService.
                    String msg = "Help! My Location: " + Utils.getGoogleMapPath(FusedLocationService.location);
                    Utils.sendSMS(ContactsActivity.this, new String[]{ contact.phone }, msg);
                }

                // The row is not removed, so rebinding it makes it return to its place after the
                // swipe action.
                recyclerView.getAdapter().notifyItemChanged(swipedPosition);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The sign of dX picks the background for the direction of travel: negative (left)
                // shows the message label on orange, positive (right) shows the call label on
                // green; at zero the previous background stays.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (dX < 0)
                        ((ContactsAdapter.ItemViewHolder) viewHolder).setLeftSwipeView();
                    else if (dX > 0)
                        ((ContactsAdapter.ItemViewHolder) viewHolder).setRightSwipeView();
                    // Only the foreground view is moved, so the coloured background behind it
                    // shows through as the row slides.
                    getDefaultUIUtil().onDraw(c, recyclerView, ((ContactsAdapter.ItemViewHolder) viewHolder).getSwipableView(), dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets the foreground view that onChildDraw moved, since the row itself was
                // never translated.
                getDefaultUIUtil().clearView(((ContactsAdapter.ItemViewHolder) viewHolder).getSwipableView());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Binds each contact to a row view: the name with the search match highlighted, the avatar
     * from stored image bytes or a placeholder, and the marker for the shake contact.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ItemViewHolder> {
        private LayoutInflater inflater;
        private Context context;
        private List<Contact> contactList;
        /**
         * One span object is reused for every highlighted row.
         */
        private TextAppearanceSpan highlightTextSpan;

        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;

        private ContactsAdapter(Context context, List<Contact> contactList) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.contactList = contactList;
            highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHighlight);
        }

        /**
         * Swaps in the new list and redraws every row; the Activity passes its own contactList so
         * both refer to the same list.
         */
        private void addAll(List<Contact> contactList) {
            this.contactList = contactList;
            notifyDataSetChanged();
        }

        /**
         * Matches case-insensitively in the default locale. For example, name "Anna Bell" with
         * query "bel" gives "anna bell".indexOf("bel") = 5. An empty query returns -1, meaning
         * nothing is highlighted.
         */
        private int indexOfSearchQuery(String displayName) {
            if (!TextUtils.isEmpty(searchQuery))
                return displayName.toLowerCase(Locale.getDefault()).indexOf(searchQuery.toLowerCase(Locale.getDefault()));
            return -1;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.contact_row, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            Contact contact = contactList.get(position);
            int startIndex = indexOfSearchQuery(contact.name);
            if (startIndex == -1)
                holder.tv_name.setText(contact.name);
            else {
                SpannableString highlightedName = new SpannableString(contact.name);
                // The span covers as many characters as the query, starting at the match: in the
                // example, from 5 to 8, which is "Bel" in the original name.
                highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + searchQuery.length(), 0);
                holder.tv_name.setText(highlightedName);
            }

            // Every branch sets the avatar, so a recycled row never keeps the image from a contact
            // it showed before.
            if (contact.userImage != null)
                holder.contact_avatar.setImageBitmap(Utils.createBitmapFromBytes(contact.userImage, null));
            else
                holder.contact_avatar.setImageResource(R.drawable.person_empty);

            // The else branch is needed for the same reason: recycled rows must not keep the
            // marker of another contact.
            if(contact.id == shakeId)
                holder.iv_fav.setVisibility(View.VISIBLE);
            else
                holder.iv_fav.setVisibility(View.INVISIBLE);

        }

        @Override
        public int getItemCount() {
            return contactList.size();
        }

        /**
         * Holds the row's views; the swipeable foreground moves over the background frame, and the
         * two labels on that frame show which action a swipe will run.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private CircleImageView contact_avatar;
            private TextView tv_name;
            private TextView tv_call;
            private TextView tv_message;
            private FrameLayout frameLayout;
            private View swipeableView;
            private ImageView iv_fav;

            private ItemViewHolder(View itemView) {
                super(itemView);
                frameLayout = (FrameLayout) itemView.findViewById(R.id.item_background);
                tv_call = (TextView) itemView.findViewById(R.id.tv_call);
                tv_message = (TextView) itemView.findViewById(R.id.tv_message);
                swipeableView = itemView.findViewById(R.id.swipeable);

                contact_avatar = (CircleImageView) itemView.findViewById(R.id.contact_avatar);
                tv_name = (TextView) itemView.findViewById(R.id.tv_contact_name);
                iv_fav = (ImageView) itemView.findViewById(R.id.iv_fav);
            }

            private View getSwipableView() {
                return swipeableView;
            }

            private void setRightSwipeView() {
                frameLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                tv_message.setVisibility(View.INVISIBLE);
                tv_call.setVisibility(View.VISIBLE);
            }

            private void setLeftSwipeView() {
                frameLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                tv_message.setVisibility(View.VISIBLE);
                tv_call.setVisibility(View.INVISIBLE);
            }

        }
    }

}
