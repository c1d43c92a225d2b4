/*
 * Builds a dialog that asks whether to send as SMS or as MMS and reports the choice through
 * CallBack.callSendBysms (true for SMS, false for MMS). A checkbox lets the user keep the choice:
 * when it is checked, the SMS button stores 1 and the MMS button stores 2 through
 * CONFIG.setSendLikeSms, before the callback runs. Callers construct it and then show it through
 * the inherited AlertDialog.Builder methods.
 */
package com.mivavan.smsplus.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;

public class DialogChoiceSend extends AlertDialog.Builder{

	private View input;

	CheckBox checkBoxSave;

	public interface CallBack{
		public void callSendBysms(boolean sendBySms);
	}
	
	public DialogChoiceSend(Context context, CallBack callBack) {
		super(context, 0);
		init(context, callBack);
	}

	private void init(final Context context, final CallBack callBack) {

		setTitle(R.string.send);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		input = inflater.inflate(R.layout.dialog_choice_send, null);
		checkBoxSave = (CheckBox) input.findViewById(R.id.checkbox);
		// The box starts checked only when CONFIG.isSendSms returns false.
		checkBoxSave.setChecked(!CONFIG.isSendSms(context));


		setPositiveButton(R.string.send_like_sms,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// If the callback throws, the error is logged and the explicit dismiss
						// below is skipped.
						try {



							// The setting is written only when the box is checked, so an unchecked
							// box leaves the stored value as it was.
							if (checkBoxSave.isChecked()) {
								CONFIG.setSendLikeSms(context,1);
							}
							callBack.callSendBysms(true);
							dialog.dismiss();

						} catch (Throwable e) {
							Log.e("DialogChoiceSend", "Sending by SMS failed", e);
						}
					}
				});

		setNegativeButton(R.string.send_like_mms,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Any failure from the setting write or the callback is dropped without
						// logging, and the dismiss call is skipped.
						try {


							if (checkBoxSave.isChecked()) {
								// Stores 2 for MMS, against the 1 that the SMS button stores.
								CONFIG.setSendLikeSms(context,2);
							}
							callBack.callSendBysms(false);
							dialog.dismiss();

						} catch (Throwable e) {
						}
					}
				});

		// Attaches the inflated layout, so the checkbox found above is the one the dialog shows.
		setView(input);

	}
}
