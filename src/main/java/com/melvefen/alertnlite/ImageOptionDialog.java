/*
 * Builds a two-item list dialog and forwards the tapped item's index to the host activity through
 * ImageOptionDialogListener. onAttach binds that listener before onCreateDialog runs.
 */
package com.melvefen.alertnlite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Offers Gallery (0) and Camera (1) as the avatar's source and hands the choice to the activity
 * that shows it.
 */
public class ImageOptionDialog extends DialogFragment {

    public interface ImageOptionDialogListener {
        void onOptionSelected(int index);
    }

    private ImageOptionDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ImageOptionDialogListener; any other context fails here
        // with a ClassCastException.
        listener = (ImageOptionDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Choose a photo")
                .setItems(new String[]{ "Gallery", "Camera" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's position in the array above. A list dialog built
                        // with setItems dismisses itself after the tap.
                        listener.onOptionSelected(which);
                    }
                })
                .create();
    }
}
