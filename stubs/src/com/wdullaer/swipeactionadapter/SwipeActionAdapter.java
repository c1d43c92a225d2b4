/*
 * Stand-in for SwipeActionAdapter (com.wdullaer.swipeactionadapter), which is not served. It wraps
 * a list adapter; a horizontal drag on a row of the ListView slides the row over the background
 * layout registered for that direction and, on release past a third of the width, reports the
 * swipe: -1/1 for a normal swipe to the left/right, -2/2 past two thirds of the width.
 */
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

    public interface SwipeActionListener {
        boolean hasActions(int position);

        boolean shouldDismiss(int position, int direction);

        void onSwipe(int[] positionList, int[] directionList);
    }

    private final BaseAdapter mAdapter;
    private final SparseIntArray mBackgrounds = new SparseIntArray();
    private SwipeActionListener mListener;
    private ListView mListView;

    private float mDownX, mDownY;
    private int mDownPosition = ListView.INVALID_POSITION;
    private SwipeRow mRow;
    private boolean mSwiping;

    public SwipeActionAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        mListView = listView;
        listView.setOnTouchListener(this);
        return this;
    }

    public SwipeActionAdapter addBackground(int direction, int layoutRes) {
        mBackgrounds.put(direction, layoutRes);
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(parent);
        View content = mAdapter.getView(position, row.content, row);
        row.setContent(content);
        row.slide(0);
        return row;
    }

    /** A row: the background layouts behind the adapter's own view. */
    private class SwipeRow extends FrameLayout {
        final SparseArray<View> backgrounds = new SparseArray<>();
        View content;

        SwipeRow(ViewGroup parent) {
            super(parent.getContext());
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (int i = 0; i < mBackgrounds.size(); i++) {
                View bg = inflater.inflate(mBackgrounds.valueAt(i), this, false);
                bg.setVisibility(GONE);
                addView(bg);
                backgrounds.put(mBackgrounds.keyAt(i), bg);
            }
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) removeView(content);
                content = view;
                addView(view);
            }
        }

        void slide(float dx) {
            if (content != null) content.setTranslationX(dx);
            int direction = dx < 0 ? -1 : 1;
            for (int i = 0; i < backgrounds.size(); i++) {
                int key = backgrounds.keyAt(i);
                backgrounds.valueAt(i).setVisibility(dx != 0 && Integer.signum(key) == direction ? VISIBLE : GONE);
            }
        }
    }

    private int directionOf(float dx, int width) {
        float abs = Math.abs(dx);
        if (width <= 0 || abs < width / 3f) return 0;
        int normal = dx < 0 ? -1 : 1;
        return abs > width * 2f / 3f ? normal * 2 : normal;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getX();
                mDownY = event.getY();
                mSwiping = false;
                mRow = null;
                mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
                if (mDownPosition != ListView.INVALID_POSITION && mListener != null && mListener.hasActions(mDownPosition)) {
                    View child = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
                    if (child instanceof SwipeRow) mRow = (SwipeRow) child;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mRow == null) return false;
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (!mSwiping && Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy)) {
                    mSwiping = true;
                    // The list must not take the gesture as a tap, long press or scroll.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                    mListView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mRow.slide(dx);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mSwiping || mRow == null) {
                    mRow = null;
                    return false;
                }
                int direction = event.getActionMasked() == MotionEvent.ACTION_UP ? directionOf(event.getX() - mDownX, mRow.getWidth()) : 0;
                final SwipeRow row = mRow;
                mRow = null;
                mSwiping = false;
                if (direction != 0 && mListener.shouldDismiss(mDownPosition, direction)) {
                    // The row stays out of sight a moment; a row whose item the listener keeps
                    // comes back.
                    row.slide(direction < 0 ? -row.getWidth() : row.getWidth());
                    row.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            row.slide(0);
                        }
                    }, 300);
                } else {
                    row.slide(0);
                }
                if (direction != 0) {
                    mListener.onSwipe(new int[]{mDownPosition}, new int[]{direction});
                }
                return true;
            }
        }
        return false;
    }
}
