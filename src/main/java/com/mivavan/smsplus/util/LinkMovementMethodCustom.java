/*
 * Lets a TextView move a selection between clickable spans with the arrow keys, and open URL links
 * by tap or by Enter or D-pad center. A listener is called just before each link opens. The
 * private action method does the work for three codes: 2 selects the previous clickable span on
 * screen, 3 selects the next one, and 1 opens the selected link. Up and left use code 2, down and
 * right use code 3, and Enter uses code 1. A marker span records whether focus arrived from below.
 */
package com.mivavan.smsplus.util;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class LinkMovementMethodCustom extends ScrollingMovementMethod {

	public interface onClickItem {
		public void onClick();
	}

	/**
	 * Marker span that is not copied with the text. Its presence at offset 0 means focus arrived
	 * backward, and action reads it when nothing is selected.
	 */
	private static Object FROM_BELOW = new NoCopySpan.Concrete();

	/**
	 * Shared instance handed out by getInstance; its listener is replaced on every call.
	 */
	private static LinkMovementMethodCustom sInstance;

	private onClickItem onClickLink;

	public LinkMovementMethodCustom(onClickItem onClickLink) {
		this.onClickLink = onClickLink;
	}

	/**
	 * Returns true only when it moved the selection (codes 2 and 3). Code 1 opens a link but still
	 * returns false, so the Enter key also reaches the superclass.
	 */
	private boolean action(int what, TextView widget, Spannable buffer) {
		boolean result = false;
		Layout layout = widget.getLayout();

		// Visible range runs from the scroll offset to the scroll offset plus height minus
		// vertical padding. It is mapped to the start of the top line and the end of the bottom
		// line, so only spans on screen are candidates.
		int padding = widget.getTotalPaddingTop()
				+ widget.getTotalPaddingBottom();
		int areaTop = widget.getScrollY();
		int areaBot = areaTop + widget.getHeight() - padding;

		int lineTop = layout.getLineForVertical(areaTop);
		int lineBot = layout.getLineForVertical(areaBot);

		int first = layout.getLineStart(lineTop);
		int last = layout.getLineEnd(lineBot);

		ClickableSpan[] candidates = buffer.getSpans(first, last,
				ClickableSpan.class);

		int a = Selection.getSelectionStart(buffer);
		int b = Selection.getSelectionEnd(buffer);

		int selStart = Math.min(a, b);
		int selEnd = Math.max(a, b);

		// With no selection, a from-below focus starts at the end of the text, so moving backward
		// finds the last link.
		if (selStart < 0) {
			if (buffer.getSpanStart(FROM_BELOW) >= 0) {
				selEnd = selStart = buffer.length();
			}
		}

		// A selection outside the visible range is reset to a sentinel so the search starts from
		// the screen edge. For example, selStart past last becomes Integer.MAX_VALUE, so every
		// visible span ends before it in code 2.
		if (selStart > last) {
			selEnd = selStart = Integer.MAX_VALUE;
		}
		if (selEnd < first) {
			selEnd = selStart = -1;
		}

		switch (what) {
		case 2:
			int bestStart, bestEnd;

			bestStart = -1;
			bestEnd = -1;

			// Keeps the span ending latest among those ending before selEnd, or among all visible
			// spans when the selection is empty.
			for (int i = 0; i < candidates.length; i++) {
				int end = buffer.getSpanEnd(candidates[i]);

				if (end < selEnd || selStart == selEnd) {
					if (end > bestEnd) {
						bestStart = buffer.getSpanStart(candidates[i]);
						bestEnd = end;
					}
				}
			}

			if (bestStart >= 0) {
				// Anchor goes at the span end and the edge at its start.
				Selection.setSelection(buffer, bestEnd, bestStart);
				result = true;
			}
			break;

		case 3:
			bestStart = Integer.MAX_VALUE;
			bestEnd = Integer.MAX_VALUE;

			for (int i = 0; i < candidates.length; i++) {
				int start = buffer.getSpanStart(candidates[i]);

				// Keeps the span starting earliest among those starting after selStart, or among
				// all visible spans when the selection is empty; selStart of -1 lets every span
				// qualify.
				if (start > selStart || selStart == selEnd) {
					if (start < bestStart) {
						bestStart = start;
						bestEnd = buffer.getSpanEnd(candidates[i]);
					}
				}
			}

			if (bestEnd < Integer.MAX_VALUE) {
				Selection.setSelection(buffer, bestStart, bestEnd);
				result = true;
			}
			break;

		case 1:
			// Opens a link only when the selection covers exactly one URL span; the listener runs
			// before the link's own click.
			if (selStart != selEnd) {
				URLSpan[] link = buffer.getSpans(selStart, selEnd,
						URLSpan.class);
				if (link.length == 1) {
					// The link is re-wrapped as URLSpanCustom from its URL, and that object
					// handles the click.
					URLSpan span = new URLSpanCustom(link[0].getURL());
					onClickLink.onClick();
					span.onClick(widget);
				}
			}
			break;

		}
		return result;
	}

	/**
	 * One shared instance; each call makes the given listener the one that a link click calls.
	 */
	public static MovementMethod getInstance(onClickItem onClickLink) {
		if (sInstance == null) {
			sInstance = new LinkMovementMethodCustom(onClickLink);
		}
		sInstance.onClickLink = onClickLink;
		return sInstance;
	}

	@Override
	public boolean canSelectArbitrarily() {
		return true;
	}

	@Override
	protected boolean down(TextView widget, Spannable buffer) {
		if (action(3, widget, buffer)) {
			return true;
		}
		return super.down(widget, buffer);
	}

	@Override
	protected boolean handleMovementKey(TextView widget, Spannable buffer,
			int keyCode, int movementMetaState, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Only an unmodified, non-repeated key press can open a link; anything else falls
			// through to the superclass.
			if (KeyEvent.metaStateHasNoModifiers(movementMetaState)) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0 && action(1, widget, buffer)) {
					return true;
				}
			}
			break;
		}
		return super.handleMovementKey(widget, buffer, keyCode,
				movementMetaState, event);
	}

	@Override
	public void initialize(TextView widget, Spannable text) {
		// New text starts with no selection and no from-below marker.
		Selection.removeSelection(text);
		text.removeSpan(FROM_BELOW);
	}

	@Override
	protected boolean left(TextView widget, Spannable buffer) {
		if (action(2, widget, buffer)) {
			return true;
		}

		return super.left(widget, buffer);
	}

	@Override
	public void onTakeFocus(TextView view, Spannable text, int dir) {
		Selection.removeSelection(text);

		// Backward focus sets the marker so the next backward move starts at the end of the text;
		// any other direction clears it.
		if ((dir & View.FOCUS_BACKWARD) != 0) {
			text.setSpan(FROM_BELOW, 0, 0, Spannable.SPAN_POINT_POINT);
		} else {
			text.removeSpan(FROM_BELOW);
		}
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts the touch point to layout coordinates by removing padding and adding
			// scroll.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// Zero-width query at the touched offset returns the URL spans covering it.
			URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
			if (links.length != 0) {
				// Release opens the first link found and press only highlights it; both consume
				// the event.
				if (action == MotionEvent.ACTION_UP) {
					URLSpan span = new URLSpanCustom(links[0].getURL());
					onClickLink.onClick();
					span.onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
							buffer.getSpanEnd(links[0]));
				}
				return true;
			} else {
				// A touch off any link clears the selection before default handling.
				Selection.removeSelection(buffer);
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}

	@Override
	protected boolean right(TextView widget, Spannable buffer) {
		if (action(3, widget, buffer)) {
			return true;
		}
		return super.right(widget, buffer);
	}

	@Override
	protected boolean up(TextView widget, Spannable buffer) {
		if (action(2, widget, buffer)) {
			return true;
		}
		return super.up(widget, buffer);
	}

}
