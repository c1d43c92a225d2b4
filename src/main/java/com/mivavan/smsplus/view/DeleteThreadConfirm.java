package com.mivavan.smsplus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import com.mivavan.smsplus.R;

/**
 * Confirms deleting the whole thread, and is built on the view's activity.
 */
class DeleteThreadConfirm extends DialogFragment {

	final ConvView convView;

	DeleteThreadConfirm(ConvView convView) {
		this.convView = convView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(convView.activity);
		builder.setTitle(R.string.delete_conv_title);
		builder.setMessage(R.string.delete_confirm).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				convView.onDeleteThread();
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		// Shows as an application window on the view's activity, so no extra window permission is
		// needed.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		return dialog;
	}

}
