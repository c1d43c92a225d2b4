/*
 * Provides a combined date and time picker whose date and time widgets share one ViewSwitcher,
 * with two buttons to flip between them. A Calendar field holds the chosen moment. The date and
 * time listeners each update only their part of it, setTime pushes a stored value into both
 * widgets, and getDateTimeMillis reads the widgets directly to produce epoch milliseconds.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.Logging;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The date and time layouts are inflated without a parent and added to the switcher at index 0
     * and 1, so the date picker is shown first. Both widgets start at the current time and report
     * changes to this view.
     */
    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.com_mivavan_smsplus_layout_date_time_picker,
                this, true);
        LinearLayout datePickerLayout = (LinearLayout) inflater.inflate(
                R.layout.com_mivavan_smsplus_layout_date_picker, null);
        LinearLayout timePickerLayout = (LinearLayout) inflater.inflate(
                R.layout.com_mivavan_smsplus_layout_time_picker, null);
        mCalendar = Calendar.getInstance();
        viewSwitcher = (ViewSwitcher) findViewById(R.id.widgets_render_datetime_picker_switcher);
        datePicker = (DatePicker) datePickerLayout
                .findViewById(R.id.widget_datepicker);
        datePicker.init(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), mCalendar
                        .get(Calendar.DAY_OF_MONTH), this);
        timePicker = (TimePicker) timePickerLayout
                .findViewById(R.id.widgets_timepicker);
        timePicker.setOnTimeChangedListener(this);
        Button btnDate = (Button) findViewById(R.id.widgets_render_datetime_picker_btnDate);
        btnDate.setOnClickListener(this);
        Button btnHour = (Button) findViewById(R.id.widgets_render_datetime_picker_btnHour);
        btnHour.setOnClickListener(this);

        this.viewSwitcher.addView(datePickerLayout, 0);
        this.viewSwitcher.addView(timePickerLayout, 1);
    }

    /**
     * Reads year, month, day, hour and minute from the widgets rather than relying on mCalendar.
     * This set call leaves seconds and milliseconds untouched, so they keep whatever mCalendar
     * held from construction or the last setTime.
     */
    public long getDateTimeMillis() {
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();
        // Update calendar object with current value of timePicker.
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        mCalendar.set(year, month, day, hour, minute);
        return mCalendar.getTimeInMillis();

    }

    @Override
    public void onClick(View v) {
        // Each button disables and selects itself and re-enables the other, so the pressed button
        // cannot be clicked again and the switcher moves only one step per choice. The date button
        // calls showNext and the hour button calls showPrevious.
        switch (v.getId()) {
            case R.id.widgets_render_datetime_picker_btnDate:
                v.setEnabled(false);
                v.setSelected(true);
                findViewById(R.id.widgets_render_datetime_picker_btnHour)
                        .setEnabled(true);
                findViewById(R.id.widgets_render_datetime_picker_btnHour)
                        .setSelected(false);
                viewSwitcher.showNext();
                break;
            case R.id.widgets_render_datetime_picker_btnHour:
                v.setEnabled(false);
                v.setSelected(true);
                findViewById(R.id.widgets_render_datetime_picker_btnDate)
                        .setEnabled(true);
                findViewById(R.id.widgets_render_datetime_picker_btnDate)
                        .setSelected(false);
                viewSwitcher.showPrevious();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        // Keeps the stored hour and minute while replacing the date, so changing 4 March to 5
        // March while 14:30 is held yields 5 March 14:30.
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        mCalendar.set(year, monthOfYear, dayOfMonth, hour, minute);

    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Likewise keeps the stored date and replaces only the hour and minute.
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        mCalendar.set(year, month, dayOfMonth, hourOfDay, minute);
        Logging.e("time change %s %s %s", mCalendar.getTimeInMillis(),
                hourOfDay, minute);
    }

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Calendar mCalendar;

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    public void setShowMonth(boolean isShowMonth) {
        // The calendar view stays hidden whatever is passed.
        datePicker.setCalendarViewShown(false);
    }

    private ViewSwitcher viewSwitcher;

    /**
     * Loads the given epoch milliseconds into mCalendar and then into both widgets, registering
     * this view again as the date listener.
     */
    public void setTime(long time) {
        mCalendar.setTimeInMillis(time);
        datePicker.init(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), this);

        timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        requestLayout();
    }

    /**
     * Puts the buttons in the same state as a click on the date button and advances the switcher
     * one child. With two children, a second call wraps back to the date layout. It does nothing
     * if the switcher is missing.
     */
    public void showHour() {
        if (viewSwitcher != null) {
            findViewById(R.id.widgets_render_datetime_picker_btnDate)
                    .setEnabled(false);
            findViewById(R.id.widgets_render_datetime_picker_btnDate)
                    .setSelected(true);
            findViewById(R.id.widgets_render_datetime_picker_btnHour)
                    .setEnabled(true);
            findViewById(R.id.widgets_render_datetime_picker_btnHour)
                    .setSelected(false);
            viewSwitcher.showNext();
        }
    }

}
