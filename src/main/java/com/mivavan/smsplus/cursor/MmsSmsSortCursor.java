package com.mivavan.smsplus.cursor;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * One date-ordered view over an SMS cursor and an MMS cursor of the same thread, each sorted by
 * date ascending. MMS dates are in seconds and SMS dates in milliseconds, so they are compared in
 * milliseconds; on equal dates the SMS row comes first. Each row is read from the cursor it came
 * from, columns and column indexes included: an MMS row has "msg_box", an SMS row "status".
 */
public class MmsSmsSortCursor extends AbstractCursor {

    private final Cursor[] mCursors;
    /** For each merged row: its source (0 SMS, 1 MMS) and its position there. */
    private final ArrayList<long[]> mRows = new ArrayList<long[]>();
    private Cursor mCurrent;

    public MmsSmsSortCursor(Cursor sms, Cursor mms) {
        mCursors = new Cursor[]{sms, mms};
        int smsCount = sms != null ? sms.getCount() : 0;
        int mmsCount = mms != null ? mms.getCount() : 0;
        int dateSms = sms != null ? sms.getColumnIndex("date") : -1;
        int dateMms = mms != null ? mms.getColumnIndex("date") : -1;
        int i = 0, j = 0;
        while (i < smsCount || j < mmsCount) {
            boolean takeSms;
            if (i >= smsCount) {
                takeSms = false;
            } else if (j >= mmsCount) {
                takeSms = true;
            } else {
                sms.moveToPosition(i);
                mms.moveToPosition(j);
                takeSms = sms.getLong(dateSms) <= toMillis(mms.getLong(dateMms));
            }
            mRows.add(takeSms ? new long[]{0, i++} : new long[]{1, j++});
        }
        mCurrent = sms != null ? sms : mms;
    }

    /** Provider MMS dates are seconds; a value that is already milliseconds is kept. */
    private static long toMillis(long date) {
        return date < 100000000000L ? date * 1000 : date;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        long[] row = mRows.get(newPosition);
        mCurrent = mCursors[(int) row[0]];
        return mCurrent.moveToPosition((int) row[1]);
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public String[] getColumnNames() {
        return mCurrent != null ? mCurrent.getColumnNames() : new String[0];
    }

    @Override
    public int getColumnIndex(String columnName) {
        return mCurrent != null ? mCurrent.getColumnIndex(columnName) : -1;
    }

    @Override
    public String getString(int column) {
        return mCurrent.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCurrent.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCurrent.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCurrent.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCurrent.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCurrent.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCurrent.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return mCurrent.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCurrent.isNull(column);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) c.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) c.unregisterContentObserver(observer);
        }
    }

    @Override
    public void close() {
        super.close();
        for (Cursor c : mCursors) {
            if (c != null) c.close();
        }
    }
}
