/*
 * Acts as the button listener of a text-prompt dialog. A positive click copies the text typed into
 * the dialog's prompt field, and any other button clears the reply. The reply is then read through
 * getPromptReply.
 */
package com.velvevio.cacomic;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class PromptListener implements DialogInterface.OnClickListener {

    private String promptReply=null;
    View promptDialogView=null;
    StripView stripView=null;
    Context context=null;
    int selectedID=0;

    public PromptListener(View inDialogView, StripView _stripView, Context c, int _selectedID){
        super();
        this.promptDialogView=inDialogView;
        this.stripView=_stripView;
        this.context=c;
        this.selectedID=_selectedID;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The reply stays null until a positive click, so reading it before then, or after
        // cancelling, gives null.
        if (button==DialogInterface.BUTTON_POSITIVE){
            promptReply=this.getPromptText();
            Log.v("error", promptReply);

            Log.v("selectedID",String.valueOf(selectedID));
        }
        else {
            promptReply=null;
        }
    }

    private String getPromptText(){
        // Looks the field up in the dialog view passed to the constructor, so that view must
        // contain editText_prompt.
        EditText et=promptDialogView.findViewById(R.id.editText_prompt);
        return et.getText().toString();
    }

    public String getPromptReply(){
        return this.promptReply;
    }

}
