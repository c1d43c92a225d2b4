/*
 * Builds a dialog around a DateTimePicker, preloaded with the given time and set to 12-hour mode
 * with the hour field shown. OK passes the picker's date-time in milliseconds to callBackOk.
 * Cancel calls callBackCancle. Both buttons then dismiss the dialog. Callers construct it and then
 * show it through the inherited AlertDialog.Builder methods.
 */
package com.mivavan.smsplus.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.view.DateTimePicker;

public class DialogPickTime extends AlertDialog.Builder{

	private View input;

	DateTimePicker mDateTimePicker;

	public interface CallBack{
		public void callBackOk(long time);
		public void callBackCancle();
	}
	
	/**
	 * time is handed unchanged to the picker's setTime as the starting value.
	 */
	public DialogPickTime(Context context, CallBack callBack, long time) {
		super(context, 0);
		init(context, callBack, time );
	}

	private void init(Context context, final CallBack callBack, long time) {

		setTitle(R.string.set_time);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		input = inflater.inflate(R.layout.dialog_datetime_picker, null);
		mDateTimePicker = (DateTimePicker) input.findViewById(R.id.datetime_picker);
		mDateTimePicker.setIs24HourView(false);
		mDateTimePicker.showHour();
		mDateTimePicker.setTime(time);

		setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {

							// Focus is cleared before the value is read, so a field still being
							// edited can finish first.
							mDateTimePicker.clearFocus();
							// Any exception from reading the value or from the callback is logged,
							// and the dismiss call below is skipped.
							callBack.callBackOk(mDateTimePicker.getDateTimeMillis());
							dialog.dismiss();

						} catch (Throwable e) {
							Log.e("DialogPickTime", "Failed to deliver picked time", e);
						}
					}
				});

		setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Failures here are dropped without logging, and the dismiss call is then
						// skipped.
						try {

							callBack.callBackCancle();
							dialog.dismiss();

						} catch (Throwable e) {
						}
					}
				});

		setView(input);

	}
}
