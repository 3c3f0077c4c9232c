/*
 * Previews one drawable in a dialog-style fragment and, when the user confirms, stores the full
 * image as a background in the database. newInstance puts the drawable id into the arguments.
 * onCreate reads it back and creates the database handler and a progress dialog the user cannot
 * dismiss. onCreateView shows a copy sampled for 720 by 1024 so the preview stays small in memory.
 * Set decodes the full resource on a worker thread, writes its bytes and marks
 * BackgroundsActivity.bgChanged on success. It then posts back to the UI thread to close the
 * dialogs, while Cancel simply goes back through the host activity.
 */
package com.melvefen.alertnlite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.Utils;

public class BackgroundFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Bundle key under which newInstance stores the drawable id and onCreate reads it.
     */
    public static final String ARG_RESOURCE_ID = "resource_id";

    private int resourceId;
    private DatabaseHandler db;
    private ProgressDialog progressDialog;

    /**
     * The id travels in the arguments bundle because the framework recreates fragments with their
     * arguments, not with constructor values.
     */
    public static BackgroundFragment newInstance(int resourceId){

        BackgroundFragment fragment = new BackgroundFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RESOURCE_ID, resourceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the fragment to be built by newInstance; without arguments getArguments returns
        // null and this line throws.
        resourceId = getArguments().getInt(ARG_RESOURCE_ID);
        db = new DatabaseHandler(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Setting Background...");
        // Not cancelable, so the user cannot close it mid-write; only the UI callback after the
        // write dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_background, container, false);
        ImageView iv_background = (ImageView) v.findViewById(R.id.iv_background);
        Bitmap bm = Utils.decodeSampledBitmapFromResource(getActivity().getResources(),
                resourceId, 720, 1024);
        iv_background.setImageBitmap(bm);

        Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
        Button btn_set = (Button) v.findViewById(R.id.btn_set);

        btn_cancel.setOnClickListener(this);
        btn_set.setOnClickListener(this);

        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which
        // DialogFragment does after this method returns; this removes the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.btn_cancel:
                // Closes the preview by delegating to the activity's back handling.
                getActivity().onBackPressed();
                break;

            case R.id.btn_set:
                progressDialog.show();

                // The full decode and the database write run off the main thread. UI changes are
                // posted back through runOnUiThread, on the activity taken here, since the
                // fragment may be detached by then; a detached fragment's UI is left alone.
                final FragmentActivity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Decodes at full resolution, unlike the sampled preview, so the stored
                        // bytes are the whole image.
                        Bitmap b = BitmapFactory.decodeResource(activity.getResources(), resourceId);
                        final long r = db.addBackgroundImage(Utils.bitmap2Bytes(b));
                        // A result of -1 is treated as failure; only success sets the flag and
                        // closes the preview. Either way the progress dialog closes, with a
                        // message on failure.
                        if (r != -1)
                            BackgroundsActivity.bgChanged = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (isAdded()) {
                                    progressDialog.dismiss();
                                    if (r != -1)
                                        getActivity().onBackPressed();
                                    else
                                        Toast.makeText(activity, "Background could not be set", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
                break;
        }
    }
}
