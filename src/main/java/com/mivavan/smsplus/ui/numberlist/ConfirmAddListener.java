/*
 * Handles the add-key dialog's OK button by closing the dialog and passing the typed text to the
 * owning fragment as a new spam key.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

class ConfirmAddListener implements DialogInterface.OnClickListener {
    final AddSpamKeyDialog dialog;
    final EditText editText;

    ConfirmAddListener(AddSpamKeyDialog dialog, EditText editText) {
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();

        String key = editText.getText().toString();
        // Empty text adds nothing, but text made only of spaces still passes this check.
        if(!TextUtils.isEmpty(key)) {
            dialog.fragment.onAddSpam(key);
        }
    }
}
