package com.mivavan.smsplus.ui.numberlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivavan.smsplus.R;

/**
 * Asks the user for a new spam key and hands it to the owning fragment. The fragment comes through
 * the constructor, not the arguments.
 */
public class AddSpamKeyDialog extends DialogFragment {
    final SpamKeyListFragment fragment;

    AddSpamKeyDialog(SpamKeyListFragment spamkeylistfragment) {
        fragment = spamkeylistfragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle bundle) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.spam_key_add_title);
        builder.setMessage(R.string.spam_key_add_message);
        EditText edittext = new EditText(getActivity());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field fills the dialog's width.
        edittext.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -2));
        int j = (int)getResources().getDimension(R.dimen.spam_key_edit_padding);
        edittext.setPadding(j, j, j, j);
        edittext.setBackgroundResource(0);
        edittext.setHint(getString(R.string.spam_key_hint));
        edittext.setTypeface(fragment.getBase().getFontFact());
        AlertDialog dialog = builder.create();
        dialog.setView(edittext);
        // -2 and -1 are BUTTON_NEGATIVE and BUTTON_POSITIVE. The view and the buttons are set
        // after create() on the dialog itself.
        dialog.setButton(-2, getString(android.R.string.cancel), new CancelListener(this));
        dialog.setButton(-1, getString(android.R.string.ok), new ConfirmAddListener(this, edittext));
        return dialog;
    }
}
