/*
 * Stand-in for the lock-pattern library's LockPatternView, which is not served: a 3x3 grid of
 * dots; dragging across them draws a pattern that is handed to the listener when the finger lifts.
 */
package com.haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    /**
     * Cells are built with a public constructor and compared by id; the library hands out shared
     * instances through Cell.of instead.
     */
    public static class Cell {
        final int row, column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getId() {
            return row * 3 + column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).getId() == getId();
        }

        @Override
        public int hashCode() {
            return getId();
        }
    }

    /**
     * Only Correct and Wrong; the library also has Animate, which replays a pattern.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private int mInProgressColor = Color.BLUE;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setInProgressColor(int color) {
        mInProgressColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    public void enableInput() {
        setEnabled(true);
    }

    private float cellCenterX(int column) {
        return (column + 0.5f) * getWidth() / 3f;
    }

    private float cellCenterY(int row) {
        return (row + 0.5f) * getHeight() / 3f;
    }

    private Cell hitCell(float x, float y) {
        int column = (int) (x * 3 / Math.max(1, getWidth()));
        int row = (int) (y * 3 / Math.max(1, getHeight()));
        if (column < 0 || column > 2 || row < 0 || row > 2) return null;
        float dx = x - cellCenterX(column), dy = y - cellCenterY(row);
        float radius = Math.min(getWidth(), getHeight()) / 6f * 0.7f;
        return dx * dx + dy * dy <= radius * radius ? new Cell(row, column) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (mListener != null) mListener.onPatternStart();
                addCell(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCell(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCell(event.getX(), event.getY());
                if (mListener != null) {
                    if (mPattern.isEmpty()) mListener.onPatternCleared();
                    else mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (mListener != null) mListener.onPatternCleared();
                return true;
        }
        return false;
    }

    /**
     * Adds only the dot under the finger, so a fast stroke can skip a dot; the library also fills
     * in an unused dot lying midway between the last dot and the new one.
     */
    private void addCell(float x, float y) {
        Cell cell = hitCell(x, y);
        if (cell != null && !mPattern.contains(cell)) {
            mPattern.add(cell);
            invalidate();
            if (mListener != null) mListener.onPatternCellAdded(new ArrayList<>(mPattern));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 24f;
        int lineColor = mDisplayMode == DisplayMode.Wrong ? Color.RED : mInProgressColor;
        mPaint.setStrokeWidth(radius);
        mPaint.setColor(lineColor);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell a = mPattern.get(i - 1), b = mPattern.get(i);
            canvas.drawLine(cellCenterX(a.column), cellCenterY(a.row), cellCenterX(b.column), cellCenterY(b.row), mPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                mPaint.setColor(mPattern.contains(new Cell(row, column)) ? lineColor : Color.GRAY);
                canvas.drawCircle(cellCenterX(column), cellCenterY(row), radius, mPaint);
            }
        }
    }
}
