/*
 * Contacts tab of the number picker: lists the phone numbers from the device contacts, sorted by
 * display name, and hands the tapped name and number to NumberPicker.updateAndFinish. Contacts are
 * queried only once READ_CONTACTS is granted, either directly in onCreateView or after the
 * permission result for request code 36. The fragment owns the list cursor, closing it when it is
 * replaced or the fragment is destroyed. It also holds the avatar cache that ContactAdapter fills
 * and reads.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.PermissionUtil;

public class NumberFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    private ListView mListView;
    /**
     * Avatar drawables keyed by phone number, shared with ContactAdapter; with the default size of
     * one per entry it holds at most 300.
     */
    LruCache mIconMap = new LruCache(300);

    public Context context;
    ContactAdapter mAdapter;
    private Cursor mCursor;

    public NumberFragment() {
    }

    /**
     * Needs mListView from onCreateView, so it is called only from there or from the permission
     * callback.
     */
    private void loadData() {
        // The order of these columns fixes the indexes that ContactAdapter and onItemClick read by
        // position.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
        };

        Cursor cursor = null;
        try {
            // data1 is the column behind Phone.NUMBER, so rows without a number are skipped; if
            // the query throws, the cursor stays null and the list shows its empty view.
            cursor = getMain().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    "data1 IS NOT NULL "
                    , null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                            + " asc");
        } catch (Exception e) {
        }

        Cursor old = mCursor;
        mCursor = cursor;
        mAdapter = new ContactAdapter(this, getActivity(), cursor);
        mListView.setAdapter(mAdapter);
        // The old cursor is closed only after the new adapter is in place, so the list never binds
        // against a closed cursor.
        if (old != null && old != cursor) {
            old.close();
        }
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }

    public NumberPicker getMain() {
        return (NumberPicker) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        context = getActivity();

        View root = inflater.inflate(R.layout.lv_noheader_layout, container,
                false);

        mListView = (ListView) root.findViewById(R.id.list_view);
        mListView.setEmptyView(root.findViewById(R.id.list_empty));
        try {
            mListView.setFastScrollEnabled(true);
        } catch (Throwable e) {
        }
        mListView.setOnItemClickListener(this);
        mListView.setTextFilterEnabled(true);

        // Request code 36 must match the case handled in onRequestPermissionsResult.
        if (PermissionUtil.isPermissionGrant(getActivity(), Manifest.permission.READ_CONTACTS)) {
            loadData();
        } else {
            PermissionUtil.requestGrantPermission(this, 36, Manifest.permission.READ_CONTACTS);
        }
        return root;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position < 0) {
            return;
        }
        // getItemAtPosition returns the adapter's cursor moved to this row, so columns 1 and 2
        // give its name and number.
        Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
        String name = cursor.getString(1);
        String number = cursor.getString(2);

        getMain().updateAndFinish(name, number);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 36:
                if(PermissionUtil.isPermissionGrant(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    loadData();
                }
                break;
        }
    }
}
