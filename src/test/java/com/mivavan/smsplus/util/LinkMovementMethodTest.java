/*
 * Checks that LinkMovementMethodCustom.getInstance keeps only the listener from its latest call: a
 * tap on a URLSpan in a laid-out TextView must reach the second listener, not the first, and still
 * start the link's activity.
 */
package com.mivavan.smsplus.util;

import android.app.Activity;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkMovementMethodTest {

    private TextView linkView(Activity activity) {
        TextView view = new TextView(activity);
        SpannableString text = new SpannableString("http://a.example");
        text.setSpan(new URLSpan("http://a.example"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        activity.setContentView(view);
        // Measuring and laying out gives the TextView a Layout, which touch handling needs to map
        // the tap's coordinates to a character offset.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 200);
        return view;
    }

    private static void press(TextView view, long heldMs) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point (2, 2), which lies on the link's first character, heldMs
        // apart.
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.onTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    @Test
    public void quickReplyLinkClickCallsTheLatestListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 0 counts the first, superseded listener and index 1 the one set on the view; an
        // array lets the anonymous classes increment them.
        final int[] calls = new int[2];
        LinkMovementMethodCustom.getInstance(new LinkMovementMethodCustom.onClickItem() {
            @Override
            public void onClick() {
                calls[0]++;
            }
        });
        TextView view = linkView(activity);
        view.setMovementMethod(LinkMovementMethodCustom.getInstance(new LinkMovementMethodCustom.onClickItem() {
            @Override
            public void onClick() {
                calls[1]++;
            }
        }));
        press(view, 10);
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals("http://a.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
