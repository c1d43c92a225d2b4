/*
 * Stacks a label and a 24-hour TimePicker for a start and an end time, and converts between each
 * picker and one minutes-of-day integer. Setters split the minutes into hour and minute; getters
 * join them back, so the results run from 0 to 1439.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivavan.smsplus.R;

/**
 * Two time pickers, for the start and the end of a window. Times are minutes of the day.
 */
public class DualTimePicker extends LinearLayout {

    private TimePicker mStart;
    private TimePicker mEnd;

    public DualTimePicker(Context context) {
        this(context, null);
    }

    public DualTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mStart = addPicker(context, R.string.dual_time_start);
        mEnd = addPicker(context, R.string.dual_time_end);
    }

    private TimePicker addPicker(Context context, int label) {
        TextView title = new TextView(context);
        title.setText(label);
        addView(title);
        TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(true);
        addView(picker);
        return picker;
    }

    private static void set(TimePicker picker, int minutes) {
        // an unset time (-1) leaves the picker at the current time
        if (minutes < 0) return;
        // For example, 615 gives hour 10 and minute 15; the % 24 wraps larger values, so 1500
        // gives hour 1 and minute 0.
        picker.setCurrentHour((minutes / 60) % 24);
        picker.setCurrentMinute(minutes % 60);
    }

    private static int get(TimePicker picker) {
        // A -1 passed to a setter reads back as the picker's own time, not as -1.
        return picker.getCurrentHour() * 60 + picker.getCurrentMinute();
    }

    public void setStartTime(int minutes) {
        set(mStart, minutes);
    }

    public void setEndTime(int minutes) {
        set(mEnd, minutes);
    }

    public int getStartTime() {
        return get(mStart);
    }

    public int getEndTime() {
        return get(mEnd);
    }
}
