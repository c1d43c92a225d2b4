/*
 * Stand-in for UndoBar (com.jensdriller.libs.undobar), which is not served: a bar with a message
 * and an UNDO button laid over the bottom of the activity's content. A tap on UNDO hides it and
 * calls onUndo; otherwise it hides after the duration and calls onHide.
 */
package com.jensdriller.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UndoBar {

    public interface Listener {
        void onHide();

        void onUndo(Parcelable token);
    }

    public enum Style {
        LOLLIPOP
    }

    public static class Builder {
        private final Activity mActivity;
        private Listener mListener;
        private int mUndoColor = Color.BLACK;
        private boolean mAlignParentBottom = true;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The style is ignored, so every bar has the same look; the library lays out the bar
         * differently for each style.
         */
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setUndoColor(int color) {
            mUndoColor = color;
            return this;
        }

        public Builder setAlignParentBottom(boolean alignParentBottom) {
            mAlignParentBottom = alignParentBottom;
            return this;
        }

        public UndoBar create() {
            UndoBar bar = new UndoBar(mActivity, mUndoColor, mAlignParentBottom);
            bar.setListener(mListener);
            return bar;
        }
    }

    private final Activity mActivity;
    private final LinearLayout mView;
    private final TextView mMessage;
    private final boolean mAlignParentBottom;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private int mDuration = 5000;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (remove() && mListener != null) mListener.onHide();
        }
    };

    UndoBar(Activity activity, int undoColor, boolean alignParentBottom) {
        mActivity = activity;
        mAlignParentBottom = alignParentBottom;
        mView = new LinearLayout(activity);
        mView.setBackgroundColor(0xffeeeeee);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        mView.setPadding(pad, pad / 2, pad, pad / 2);
        mMessage = new TextView(activity);
        mMessage.setTextColor(0xff212121);
        mView.addView(mMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView undo = new TextView(activity);
        undo.setText("UNDO");
        undo.setTextColor(undoColor);
        undo.setPadding(pad, pad / 2, 0, pad / 2);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mHideRunnable);
                // onUndo always gets null here; the library passes back the Parcelable token set
                // on the bar.
                if (remove() && mListener != null) mListener.onUndo(null);
            }
        });
        mView.addView(undo);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    public void show() {
        if (mView.getParent() == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mAlignParentBottom ? Gravity.BOTTOM : Gravity.TOP));
        }
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, mDuration);
    }

    private boolean remove() {
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent == null) return false;
        parent.removeView(mView);
        return true;
    }
}
