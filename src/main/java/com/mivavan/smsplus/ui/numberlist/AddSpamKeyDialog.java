package com.mivavan.smsplus.ui.numberlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivavan.smsplus.R;

/**
 * Asks the user for a new spam key and hands it to the owning fragment. The fragment comes through
 * the constructor, and is the parent fragment again when the system recreates the dialog.
 */
public class AddSpamKeyDialog extends DialogFragment {
    SpamKeyListFragment fragment;

    public AddSpamKeyDialog() {
    }

    AddSpamKeyDialog(SpamKeyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle bundle) {
        // SpamKeyListFragment shows this dialog in its child fragment manager.
        fragment = (SpamKeyListFragment) getParentFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.spam_key_add_title);
        builder.setMessage(R.string.spam_key_add_message);
        EditText edittext = new EditText(getActivity());
        // The field fills the dialog's width.
        edittext.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int)getResources().getDimension(R.dimen.spam_key_edit_padding);
        edittext.setPadding(padding, padding, padding, padding);
        edittext.setBackgroundResource(0);
        edittext.setHint(getString(R.string.spam_key_hint));
        edittext.setTypeface(fragment.getBase().getFontFact());
        AlertDialog dialog = builder.create();
        dialog.setView(edittext);
        // The view and the buttons are set after create() on the dialog itself.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new CancelListener(this));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new ConfirmAddListener(this, edittext));
        return dialog;
    }
}
