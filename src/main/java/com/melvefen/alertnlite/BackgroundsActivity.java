/*
 * Shows the three bundled backgrounds in a two-column grid and opens a preview dialog for the
 * tapped cell. The grid position indexes BACKGROUNDS directly, both when the adapter binds a cell
 * and when the touch listener picks the resource to preview, so the array order is the on-screen
 * order. The static bgChanged flag is the only link to the home screen: MainActivity.onResume
 * reads it and lowers it again.
 */
package com.melvefen.alertnlite;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvefen.alertnlite.utils.RecyclerViewTouchListener;

/**
 * A grid of the bundled backgrounds; a tap previews one in BackgroundFragment.
 */
public class BackgroundsActivity extends AppCompatActivity {

    /**
     * Set when a new background is stored, so the home screen reloads it on resume.
     */
    public static boolean bgChanged = false;

    /**
     * Grid position n shows and previews BACKGROUNDS[n]. Adding an entry here adds a cell, because
     * getItemCount returns this array's length.
     */
    private static final int[] BACKGROUNDS = { R.drawable.bg_red, R.drawable.bg_green, R.drawable.bg_blue };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backgrounds);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_backgrounds);
        // With two columns, the three entries fill one full row and half of a second.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new BackgroundsAdapter());
        recyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(this, recyclerView, new RecyclerViewTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // On the back stack, so that back (and the fragment's Cancel) closes the preview
                // rather than this screen.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                // The tag "background" is how the dialog is found again, for example by tests.
                // show() adds the fragment to the given transaction and commits it.
                BackgroundFragment.newInstance(BACKGROUNDS[position]).show(transaction, "background");
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like the back key and returns to whichever screen started this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class BackgroundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.background_row, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough. No child views are
            // cached, because binding casts itemView itself to ImageView, so background_row's root
            // must be an ImageView.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageResource(BACKGROUNDS[position]);
        }

        @Override
        public int getItemCount() {
            return BACKGROUNDS.length;
        }
    }
}
