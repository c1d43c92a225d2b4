/*
 * SMS-log tab of the number picker: reads messages from the SMS provider newest first and keeps
 * one entry per non-empty number. It shows them through SmsLogsAdapter, which then loads contact
 * details and avatars in the background. Tapping a row passes that entry's name and number to
 * NumberPicker.updateAndFinish.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivavan.smsplus.R;

import java.util.ArrayList;

public class SMSFragment extends Fragment implements
        AdapterView.OnItemClickListener {
    private ListView mListView;
    private ArrayList mData;

    public SMSFragment() {
    }

    public NumberPicker getMain() {
        return (NumberPicker) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lv_noheader_layout, container ,false);

        mListView = (ListView) root.findViewById(R.id.list_view);
        mListView.setEmptyView(root.findViewById(R.id.list_empty));
        try {
            mListView.setFastScrollEnabled(true);
        } catch (Throwable t) {
        }
        mListView.setOnItemClickListener(this);

        // Columns read below by index: 1 person, 2 address (the number), 3 body.
        String[] projection = new String[]{"_id", "person", "address",
                "body"};

        Cursor c = null;
        try {
            // A failed query leaves c null, which gives an empty list.
            c = getMain().getContentResolver().query(
                    Uri.parse("content://sms"), projection, null, null,
                    "date DESC");
        } catch (Exception e) {
        }

        mData = new ArrayList();
        if (c != null && c.moveToFirst()) {
            do {
                SmsEntry entry = new SmsEntry(this);
                entry.name = c.getString(1);
                entry.setNumber(c.getString(2));
                entry.mBody = c.getString(3);

                // Rows arrive newest first, and contains uses SmsEntry.equals, which compares
                // numbers, so each number keeps its most recent message; for example, two messages
                // from one address leave only the later one.
                if (!mData.contains(entry) && !TextUtils.isEmpty(entry.getNumber())) {
                    mData.add(entry);
                }
            } while (c.moveToNext());

        }
        if (c != null) {
            c.close();
        }
        SmsLogsAdapter adapter = new SmsLogsAdapter(this, getMain() , mData);
        mListView.setAdapter(adapter);
        adapter.loadDataAsync();


        return root;
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position < 0)
            return;
        // Positions index mData directly, because the adapter wraps that same list and the list
        // has no headers.
        SmsEntry entry = (SmsEntry) mData.get(position);

        getMain().updateAndFinish(entry.name, entry.getNumber());
    }

}
