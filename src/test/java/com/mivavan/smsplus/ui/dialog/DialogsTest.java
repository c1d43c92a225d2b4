/*
 * Drives two reusable dialogs directly on a bare activity, reading back what each dialog passes to
 * its callback interface. The time dialog is built from a start time in milliseconds and reports
 * either the chosen time or a cancel. The send-choice dialog reports the user's SMS-or-MMS answer
 * and, through CONFIG, the stored preference. After each button click the main looper is idled so
 * the dialog's dismissal and callbacks finish before the assertions.
 */
package com.mivavan.smsplus.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The time picker of scheduled messages and the SMS-or-MMS question of the reply box. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One plain activity serves as the host window for every dialog in a test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pickedTimeIsReturnedAndCancelIsReported() {
        Calendar start = Calendar.getInstance();
        start.set(2027, Calendar.MARCH, 14, 8, 5);
        final List<Object> calls = new ArrayList<>();
        // Records each callback in order: a Long for a chosen time and the string "cancel" for a
        // cancel, so calls.get(0) and calls.get(1) follow the click order.
        DialogPickTime.CallBack callBack = new DialogPickTime.CallBack() {
            @Override
            public void callBackOk(long time) {
                calls.add(time);
            }

            @Override
            public void callBackCancle() {
                calls.add("cancel");
            }
        };
        AlertDialog dialog = new DialogPickTime(activity, callBack, start.getTimeInMillis()).create();
        dialog.show();
        TimePicker time = (TimePicker) dialog.findViewById(R.id.widgets_timepicker);
        // Only the hour and minute change, so the reported time keeps the start's day of month,
        // 14, and takes 21:40 as its time of day.
        time.setCurrentHour(21);
        time.setCurrentMinute(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis((Long) calls.get(0));
        assertEquals(14, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(21, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(40, picked.get(Calendar.MINUTE));

        // A fresh dialog is used for the cancel path, because the first one was dismissed by its
        // positive click.
        AlertDialog again = new DialogPickTime(activity, callBack, start.getTimeInMillis()).create();
        again.show();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", calls.get(1));
    }

    @Test
    public void choiceGoesToTheCallbackAndIsRememberedOnlyWhenTicked() {
        final List<Boolean> sms = new ArrayList<>();
        DialogChoiceSend.CallBack callBack = new DialogChoiceSend.CallBack() {
            @Override
            public void callSendBysms(boolean sendBySms) {
                sms.add(sendBySms);
            }
        };
        AlertDialog dialog = new DialogChoiceSend(activity, callBack).create();
        dialog.show();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, sms.get(0));
        assertFalse(CONFIG.isSendSms(activity));

        dialog = new DialogChoiceSend(activity, callBack).create();
        dialog.show();
        // A new dialog shows the box ticked again, whatever the previous dialog ended with.
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, sms.get(1));
        // Answering with the positive button while the box is ticked reports true and leaves
        // CONFIG reporting SMS sending.
        assertTrue(CONFIG.isSendSms(activity));
    }
}
