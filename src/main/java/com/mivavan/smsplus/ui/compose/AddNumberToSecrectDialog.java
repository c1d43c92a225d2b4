/*
 * Asks whether the recipient now chosen in ComposeActivity should be added to the secret group,
 * naming that recipient by the display label of the host's conversation. Yes adds the number at
 * once when the secret feature was confirmed earlier. Otherwise it first shows a confirmation
 * through CONFIG, whose OK button stores the user's choice and then adds the number. No closes the
 * host activity. ComposeActivity shows this dialog from loadComView when a locked group does not
 * yet hold the number.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DialogUtils;

public class AddNumberToSecrectDialog extends DialogFragment {

    /**
     * Host screen, set by the one-argument constructor and set again in onCreateDialog from
     * getActivity(), so a fragment rebuilt through the no-argument constructor still reaches its
     * host.
     */
    ComposeActivity activity;

    /**
     * Constructor the framework uses to rebuild the fragment; activity stays null until
     * onCreateDialog assigns it.
     */
    public AddNumberToSecrectDialog() {
        super();
    }

    public AddNumberToSecrectDialog(ComposeActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() instanceof ComposeActivity) {
            activity = (ComposeActivity) getActivity();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_to_secret_dialog_title);
        // The message is built from activity.mConv, so activity must be set by this point, either
        // by the constructor or by the instanceof check above.
        builder
                .setMessage(getString(R.string.add_to_secret_dialog_message, activity.mConv.getDisplayLabel(activity)))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ComposeActivity _activity = activity;
                        if (_activity != null) {
                            // If the secret feature was confirmed before, the number is added
                            // directly; otherwise the extra confirmation decides first.
                            if (CONFIG.secretConfirmed(_activity)) {
                                activity.addSecretNumber();
                            } else
                                CONFIG.confirmToAddSecretNumber(_activity, activity.getSupportFragmentManager(), new DialogUtils.OnDialogButtonClick() {
                                    @Override
                                    public void onOKButton(boolean apply) {
                                        ComposeActivity _activity = activity;
                                        if (_activity != null) {
                                            // The apply flag is saved as the confirmed setting,
                                            // which controls whether secretConfirmed skips this
                                            // step next time; the number is added whatever apply
                                            // is.
                                            CONFIG.setSecretConfirmed(_activity, apply);
                                            activity.addSecretNumber();
                                        }
                                    }

                                    @Override
                                    public void onCancelButton() {

                                    }
                                });
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining finishes the host activity, so the user does not stay on a
                        // screen whose recipient is outside the locked group.
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
