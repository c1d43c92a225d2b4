/*
 * Confirmation dialog for deleting the messages selected in convView. The yes button removes them,
 * broadcasts the change and ends action mode, and no only closes the dialog.
 */
package com.mivavan.smsplus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;

public class DeleteMessageConfirm extends DialogFragment {

    final ConvView convView;

    public DeleteMessageConfirm(ConvView convView) {
        this.convView = convView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses getActivity(), so the dialog can only be created while the fragment is
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_conv_title);
        builder.setMessage(R.string.delete_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal runs before the two broadcasts for convView.conv.id, and action
                        // mode is released only after both are sent.
                        convView.removeSelectedItemExec();
                        SmsApp.sendBroadcastConv(convView.context, convView.conv.id);
                        SmsApp.sendBroadcastUpdate(convView.context, convView.group, convView.conv.id);
                        convView.releaseActiobMode();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder.create();
    }

}
