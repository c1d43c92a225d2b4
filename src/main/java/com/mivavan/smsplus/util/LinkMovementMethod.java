/*
 * Turns touches on URL spans in a TextView into either opening the link or a long-press callback
 * carrying a fixed row position. A down over a link selects that link's span, and the following up
 * clears the selection and compares the press duration with the system long-press timeout to pick
 * the listener or a URLSpanCustom click. Touches off any link clear the selection and fall through
 * to the framework's handling, as do moves and cancels.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * The long-press sibling of LinkMovementMethodCustom: a tap on a link opens it, while a press held
 * on a link for the long-press time reports the row's position to the listener instead.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    public interface onLongClickItem {
        void onLongClick(int pos);
    }

    private final onLongClickItem listener;
    private final int position;
    private final long longPressTimeout;

    public LinkMovementMethod(onLongClickItem listener, Context context, int position) {
        this.listener = listener;
        this.position = position;
        // The timeout is read once here and reused for every touch this instance handles.
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Each call builds a fresh instance because the listener and the position belong to one row,
     * so a shared instance could not carry them.
     */
    public static MovementMethod getInstance(onLongClickItem listener, Context context, int position) {
        return new LinkMovementMethod(listener, context, position);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Subtracting padding and adding scroll turns view coordinates into layout
            // coordinates, so the offset lookup stays right when the text is scrolled.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // Finds the spans covering that exact character offset; the array is empty when the
            // touch is not on a link.
            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                } else {
                    Selection.removeSelection(buffer);
                    // Held time from down to up: with a 500 ms timeout, a 600 ms press calls the
                    // listener and a 300 ms press opens the link.
                    if (event.getEventTime() - event.getDownTime() >= longPressTimeout) {
                        if (listener != null) {
                            listener.onLongClick(position);
                        }
                    } else {
                        new URLSpanCustom(links[0].getURL()).onClick(widget);
                    }
                }
                // Consuming the event keeps the superclass from running its own click on the same
                // link.
                return true;
            }
            Selection.removeSelection(buffer);
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
