package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;

/**
 * Closes the add dialog without reading the input.
 */
class CancelListener implements DialogInterface.OnClickListener {
    final AddSpamKeyDialog dialog;

    CancelListener(AddSpamKeyDialog addspamkeydialog) {
        this.dialog = addspamkeydialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
