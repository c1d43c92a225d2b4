package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

class ConfirmAddListener implements DialogInterface.OnClickListener {
    final AddSpamKeyDialog dialog;
    final EditText editText;

    ConfirmAddListener(AddSpamKeyDialog addspamkeydialog, EditText edittext) {
        this.dialog = addspamkeydialog;
        this.editText = edittext;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();

        // Empty input is dropped without any message. Any other text goes to onAddSpam, which
        // handles duplicates.
        String s = editText.getText().toString();
        if(!TextUtils.isEmpty(s)) {
            dialog.fragment.onAddSpam(s);
        }
    }
}
