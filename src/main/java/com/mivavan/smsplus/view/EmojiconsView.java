/*
 * Builds, on the first loadData, an emoji panel: a grid filling the space above a full-width
 * backspace button. The grid's click listener may be set before or after loadData, since it is
 * stored and handed on either way. The static helpers edit an EditText's text at its selection, so
 * listeners can delete or insert with them, and setHeight lets the panel follow a measured height.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivavan.smsplus.view.emojicon.emoji.Emojicon;

import java.util.ArrayList;

/**
 * The emoji keyboard of the reply box: a grid of emoji above a backspace key.
 */
public class EmojiconsView extends LinearLayout {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * Code points in grid order, from both the basic and the supplementary planes; fromCodePoint
     * turns each into one or two chars.
     */
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F619, 0x1F61A, 0x1F642, 0x1F917, 0x1F610, 0x1F611,
            0x1F636, 0x1F60F, 0x1F612, 0x1F61E, 0x1F614, 0x1F61F, 0x1F615, 0x1F641, 0x1F623, 0x1F616,
            0x1F62B, 0x1F629, 0x1F622, 0x1F62D, 0x1F624, 0x1F620, 0x1F621, 0x1F631, 0x1F633, 0x1F634,
            0x1F44D, 0x1F44E, 0x1F44C, 0x270C, 0x1F44F, 0x1F64F, 0x1F4AA, 0x2764, 0x1F494, 0x1F389};

    private EmojiconGridView mGrid;
    private OnEmojiconBackspaceClickedListener mBackspaceListener;
    private EmojiconGridView.OnEmojiconClickedListener mClickedListener;

    public EmojiconsView(Context context) {
        this(context, null);
    }

    public EmojiconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        mBackspaceListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        mClickedListener = listener;
        // The grid exists only after loadData; before that the stored listener is passed on when
        // the grid is built.
        if (mGrid != null) mGrid.setOnEmojiconClickedListener(listener);
    }

    /**
     * Builds the grid and the backspace key once.
     */
    public void loadData() {
        // A second call would otherwise add a second grid and a second backspace key.
        if (mGrid != null) return;
        ArrayList<Emojicon> list = new ArrayList<Emojicon>();
        for (int codePoint : EMOJI) {
            list.add(Emojicon.fromCodePoint(codePoint));
        }
        mGrid = new EmojiconGridView(getContext());
        mGrid.setEmojicons(list);
        mGrid.setOnEmojiconClickedListener(mClickedListener);
        // Height 0 with weight 1 gives the grid all the height left after the backspace key's
        // wrap_content.
        addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        Button backspace = new Button(getContext());
        backspace.setText("\u232B");
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after loadData still works.
                if (mBackspaceListener != null) mBackspaceListener.onEmojiconBackspaceClicked(v);
            }
        });
        addView(backspace, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The panel takes the keyboard's height; heights of 0 or less (not measured yet) are ignored.
     */
    public void setHeight(int height) {
        // Layout params are null until the view has a parent, and then the call does nothing.
        if (height > 0 && getLayoutParams() != null) {
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * Deletes the selection, or the character before the cursor.
     */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        // The selection can run backwards, so min and max put its ends in order.
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        // A negative selection means no cursor; it is treated as a cursor at the end of the text.
        if (start < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(start, end);
        } else if (start > 0) {
            // Stepping back by one code point removes a two-char emoji whole: after one, cursor 2
            // deletes 0 to 2.
            text.delete(Character.offsetByCodePoints(text, start, -1), start);
        }
    }

    /**
     * Puts the emoji in place of the selection, or at the cursor.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        // A null field or emoji leaves the text unchanged.
        if (editText == null || emojicon == null) return;
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (start < 0) {
            text.append(emojicon.getEmoji());
        } else {
            // With an empty selection start equals end, so the replace is a plain insert at the
            // cursor.
            text.replace(start, end, emojicon.getEmoji());
        }
    }
}
