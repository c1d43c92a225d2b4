/*
 * Closes the add-key dialog when its cancel button is pressed, without passing anything to the
 * fragment.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final AddSpamKeyDialog dialog;

    CancelListener(AddSpamKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
