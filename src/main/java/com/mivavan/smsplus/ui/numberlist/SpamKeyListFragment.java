/*
 * Lists the user's spam keys and lets the user add or delete them. Adding goes from
 * AddSpamKeyDialog to onAddSpam, which refuses duplicates, asks for confirmation when the key
 * matches existing messages, and then calls insertKeySpam to store the key, update the list and
 * scan when messages matched. Deleting is offered from a long-press context menu whose dialog
 * buttons start DeleteSpamKeyTask with or without reverting messages. mSpamKeys is the list the
 * adapter shows, so each change to it is followed by notifyDataSetChanged.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.util.ThemeUtil;

import java.util.ArrayList;

public class SpamKeyListFragment extends BaseNumberListFragment {
    /**
     * Loaded from the database in onCreateView and null before that, so the add and delete paths
     * need the view to exist already.
     */
    ArrayList mSpamKeys;
    SpamKeyListAdapter mAdapter;

    final void onAddSpam(String s) {
        // Duplicate keys are refused with a toast; contains compares with equals, so only an
        // exact, case-sensitive match counts as a duplicate.
        if (mSpamKeys.contains(s)) {
            Toast.makeText(getActivity(), R.string.spam_key_exists, Toast.LENGTH_LONG).show();
        } else {
            // i is the number of existing messages the key matches: 0 adds the key at once with no
            // scan, while 5 opens the confirm dialog quoting 5.
            int i = CONFIG.SPAM.getMatchedMessagesWithSpamKey(getActivity(), s);
            if (i == 0) {
                insertKeySpam(s, 0);
            } else {
                // Existing messages match the key: ask before moving them to spam
                DialogUtils.getSupportFragmentDialog(String.format(getString(R.string.spam_key_confirm_title), new Object[]{
                                s
                        }), String.format(getString(R.string.spam_key_confirm_message), new Object[]{
                                Integer.valueOf(i)
                        }), getString(android.R.string.ok), getString(android.R.string.cancel), new InsertConfirmListener(this, s, i)
                ).show(getChildFragmentManager(), null);
            }
        }
    }

    /**
     * The title id and the group go into the arguments bundle, which Android keeps when it
     * recreates the fragment.
     */
    public static SpamKeyListFragment newInstance(Group group, int titleId) {
        SpamKeyListFragment fragment = new SpamKeyListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleId);
        bundle.putParcelable("mGroup", group);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Using the child fragment manager lets the dialog reach this fragment again after it is
     * recreated.
     */
    @Override
    protected void addItem() {
        (new AddSpamKeyDialog(this)).show(getChildFragmentManager(), null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // When this fragment is not the visible one, the event goes to the superclass instead of
        // opening the delete dialog.
        if (!getUserVisibleHint())
            return super.onContextItemSelected(menuitem);
        int i = menuitem.getItemId();
        android.widget.AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (android.widget.AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo();
        switch (i) {
            // Delete-only is the negative button and delete-with-revert is the positive one; both
            // read the long-pressed row from the menu info.
            case R.id.menuDelete:
                (new android.app.AlertDialog.Builder(getActivity())).setTitle(R.string.spam_key_delete_title).setMessage(R.string.spam_key_delete_message).setNegativeButton(R.string.spam_key_delete_only, new DeleteListener(this, adaptercontextmenuinfo)).setPositiveButton(R.string.spam_key_delete_revert, new DeleteAndRevertListener(this, adaptercontextmenuinfo)).create().show();
                break;
        }
        // Returning true marks the event as handled, even for other menu ids.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        android.widget.AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (android.widget.AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        // The menu header shows the long-pressed key.
        contextmenu.setHeaderTitle((String)mSpamKeys.get(adaptercontextmenuinfo.position));
        getActivity().getMenuInflater().inflate(R.menu.spam_key_context, contextmenu);
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        View view = layoutinflater.inflate(R.layout.spam_key_list_layout, viewgroup, false);
        init(view);
        // A fresh list is read on each view creation, and the new adapter is built on it.
        mSpamKeys = this.mDb.getSpamKeys();
        mAdapter = new SpamKeyListAdapter(this, getActivity(), mSpamKeys);
        mListView.setAdapter(mAdapter);
        ((TextView)view.findViewById(R.id.txtThreadItemsTitle)).setTypeface(getBase().getFontFact());
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The delete-all icon comes from the current theme's deleteSpamKeysIcon attribute.
        menu.findItem(R.id.menuDeleteSelectAll).setIcon(ThemeUtil.getResId(getBase(), R.attr.deleteSpamKeysIcon));
        super.onPrepareOptionsMenu(menu);
    }

    final void insertKeySpam(String spamKey, int mMessageCount) {
        // The key is stored and shown before any scan, so the list updates at once while matching
        // messages are handled in the background.
        this.mDb.insertSpamKey(spamKey);
        mSpamKeys.add(spamKey);
        mAdapter.notifyDataSetChanged();
        // A count of 0, as when no messages matched, adds the key without a scan.
        if (mMessageCount > 0)
            (new ScanSpamKeyTask(this, spamKey)).executeParalel();
    }

    /**
     * List and adapter updates are left to the calling listener; this method only starts the
     * background removal.
     */
    final void deleteKeySpam(String key, boolean revertMess) {
        (new DeleteSpamKeyTask(this, key, revertMess)).executeParalel();
    }
}
