/*
 * Asks for a tag for an imported image in a dialog with one text field, prefilled from the public
 * tag field. On OK it passes the entered text to the host activity through
 * CustomImageTagDialogListener. Cancel does nothing.
 */
package com.velvevio.cacomic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

public class CustomImageTagDialog extends AppCompatDialogFragment {

    private EditText editTextTag;
    private CustomImageTagDialogListener listener;

    /**
     * Set by the caller before the dialog is shown; null leaves the field empty.
     */
    public String tag;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_dialog_taginput, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle("Enter Tag for imported image")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                })
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tag = editTextTag.getText().toString();
                        // The text is passed on as typed, so an empty field gives applyTag an
                        // empty string.
                        listener.applyTag(tag);
                    }
                });
        editTextTag = view.findViewById(R.id.edit_tag);
        editTextTag.setText(tag);
        return builder.create() ;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CustomImageTagDialogListener; otherwise this cast
        // throws a ClassCastException when the dialog attaches.
        listener = (CustomImageTagDialogListener) context;
    }

    public interface CustomImageTagDialogListener {
        void applyTag(String tag);
    }
}
