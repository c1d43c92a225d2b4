/*
 * Shows the saved texts of one group as a list backed by a database cursor, and lets the user
 * pick, add, edit or delete them. A plain tap either returns the tapped text to the calling
 * activity and closes it, or, in edit mode, opens the editor for that row. Long-press selection
 * runs a contextual action mode whose checked row ids collect in mSelection, which the delete and
 * edit actions then read. Adding and editing both go through newOrEditText, which remembers the
 * target row id in idMessTemp so onActivityResult can choose between insert and update and then
 * reload the cursor.
 */
package com.mivavan.smsplus.ui.conv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.MessPuzzle;
import com.mivavan.smsplus.style.ColorUtil;
import com.mivavan.smsplus.ui.BaseFragmentV4;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.util.ThemeUtil;

import java.util.ArrayList;

public class TextPuzzleFragment extends BaseFragmentV4 implements AbsListView.MultiChoiceModeListener {

    private View mRoot;
    ActionMode mActionMode;

    /**
     * Builds one pager page; the position becomes the group id that selects which rows the page
     * lists, read back in onCreateView.
     */
    public static TextPuzzleFragment newInstance(int position, boolean editMode) {
        TextPuzzleFragment f = new TextPuzzleFragment();
        Bundle args = new Bundle();
        args.putInt("mGroup", position);
        args.putBoolean("EXTRA_EDIT", editMode);
        f.setArguments(args);
        return f;
    }

    private ListView mListView;
    AdapteTextPuzzle mAdapter;
    DbHelper mDb;
    /**
     * Row id that the pending editor result applies to; -1 means a new row, set by newOrEditText
     * before the result comes back.
     */
    private long idMessTemp;
    private int mGroupTextID;

    public void clearSelection() {
        mSelection.clear();

    }

    public int getSelectionCount() {
        return mSelection.size();
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                handleDelete();
                break;

            case R.id.edit:
                editItem();
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActioModeMenu = menu;
        mActionMode = mode;
        clearSelection();
        mode.getMenuInflater().inflate(R.menu.action_edit, menu);

        // The action mode bar is found by resource name in the app's package and recoloured: a
        // darkened primary-dark colour when the toolbar-fill setting is on, otherwise the
        // tab-selected drawable.
        int resId = getResources().getIdentifier("action_mode_bar", "id",
                getBase().getPackageName());

        if (CONFIG.isFillToolbarColor(getActivity())) {
            int color = ThemeUtil.getColor(getBase(),
                    R.attr.colorPrimaryDark);
            getActivity().findViewById(resId).setBackgroundColor(ColorUtil.darken(color));
        } else {
            getActivity().findViewById(resId).setBackgroundResource(R.drawable.tab_selected);
        }

        mEditITem = menu.findItem(R.id.edit);

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_new_text, menu);
        // Group 1 gets no add entry, so new texts can only be added on other pages.
        menu.findItem(R.id.add_new).setVisible(mGroupTextID != 1);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.frag_puzzletext, container, false);
        mGroupTextID = getArguments().getInt("mGroup", 0);
        mEditMode = getArguments().getBoolean("EXTRA_EDIT", false);

        mListView = (ListView) mRoot.findViewById(R.id.list);
        mDb = DbHelper.getInstance(getBase());
        // The cursor holds only this group's rows; refreshList later swaps in a fresh cursor for
        // the same group.
        mAdapter = new AdapteTextPuzzle(getBase(), mDb.getCursorMessPuzzles(mGroupTextID));
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mRoot.findViewById(R.id.emptyView));

        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The bounds check guards against positions outside the cursor; column 0 is read
                // as the row id and column 2 as the text.
                if (position >= 0 && position < mAdapter.getCount()) {
                    Cursor cursor = mAdapter.getCursor();
                    if (mEditMode) {
                        if (cursor.moveToPosition(position)) {
                            MessPuzzle messPuzzle = mDb.getMessPuzzles(cursor.getLong(0));
                            if (messPuzzle != null) {
                                newOrEditText(messPuzzle.body, messPuzzle.id);
                            }
                        }
                    } else {
                        // Outside edit mode a tap ends the screen, handing the text back under the
                        // _text extra with RESULT_OK, or with RESULT_CANCELED if the cursor cannot
                        // reach the row.
                        if (cursor.moveToPosition(position)) {
                            String text = mAdapter.getCursor().getString(2);
                            Intent data = new Intent();
                            data.putExtra("_text", text);
                            getBase().setResult(getActivity().RESULT_OK, data);
                            getBase().finish();
                        } else {
                            getBase().setResult(getActivity().RESULT_CANCELED);
                            getBase().finish();
                        }
                    }
                }
            }
        });

        setHasOptionsMenu(true);

        return mRoot;
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            // changeCursor closes the old cursor, so detaching it here releases the query when the
            // view goes away.
            mAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;

        clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        mActionMode = mode;

        if (checked) {
            setSelection(id);
        } else {
            removeSelection(id);
        }

        // The action mode title shows how many rows are checked, e.g. 3 after checking three rows.
        mode.setTitle(String.valueOf(getSelectionCount()));

        mEditITem.setVisible(getSelectionCount() == 1);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_new:
                newOrEditText("", -1);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public void removeSelection(long id) {
        // Boxing explicitly makes this call ArrayList.remove(Object) rather than remove(int
        // index), which would treat the id as a position.
        mSelection.remove(Long.valueOf(id));
    }

    public void setSelection(long id) {
        // Duplicates are skipped, so each id appears once and deletion runs once per row.
        if (!mSelection.contains(id)) {
            mSelection.add(id);
        }
    }

    private MenuItem mEditITem;
    private Menu mActioModeMenu;
    boolean mEditMode;

    private void editItem() {
        // The edit item is visible only while exactly one row is checked, so index 0 holds that
        // row's id.
        long id = mSelection.get(0);
        MessPuzzle messPuzzle = mDb.getMessPuzzles(id);

        if (messPuzzle != null) {
            newOrEditText(messPuzzle.body, messPuzzle.id);
        }

        refreshList();
    }

    private void handleDelete() {
        DialogFragment dialog = DialogUtils.getSupportFragmentDialog(getString(R.string.delect),
                getString(R.string.are_you_delete_this_item),
                getString(android.R.string.ok),
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK deletes every selected row and reloads the list; cancel ends the
                        // action mode and empties the selection instead.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            for (Long item : mSelection) {
                                mDb.deleteMessPuzzle(item);
                            }
                            refreshList();
                        } else {
                            if (mActionMode != null) {

                                mActionMode.finish();

                                clearSelection();
                            }
                        }

                        dialog.dismiss();
                    }
                });
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), null);
    }

    final void newOrEditText(String text, long idMess) {
        Intent it = new Intent(getBase(), TextCreateActivity.class);
        it.putExtra("_text", text);
        // Request code 15 links the editor's result back to onActivityResult; the text passed in
        // is empty for a new entry.
        startActivityForResult(it, 15);// new or
                                       // edit text
        idMessTemp = idMess;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 15) {
            if (resultCode == getActivity().RESULT_OK && data != null) {
                // add or edit a row in db
                String newtext = data.getStringExtra("_text");
                // An empty result changes nothing and only shows a toast; otherwise a non-negative
                // idMessTemp updates that row and -1 inserts a new one into this group.
                if (!TextUtils.isEmpty(newtext)) {
                    if (idMessTemp >= 0) {
                        mDb.editMessPuzzle(newtext, idMessTemp, mGroupTextID);
                    } else {
                        mDb.insertMessPuzzle(newtext, mGroupTextID);
                    }
                    refreshList();

                } else {
                    Toast.makeText(getBase(), R.string.please_enter_sms_text, Toast.LENGTH_SHORT)
                            .show();
                }

            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void refreshList() {
        // Swapping the cursor re-runs the group query so the list shows the latest rows, and the
        // old cursor is closed.
        mAdapter.changeCursor(mDb.getCursorMessPuzzles(mGroupTextID));
    }

    /**
     * Checked row ids in the order they were checked; editItem reads the first.
     */
    ArrayList<Long> mSelection = new ArrayList<Long>();

    class AdapteTextPuzzle extends CursorAdapter {

        private final LayoutInflater mInflater;

        public AdapteTextPuzzle(Context context, Cursor cursor) {
            super(context, cursor);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            String body = cursor.getString(2);
            cursor.getLong(0);

            holder.body.setText(body);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with a null parent leaves layout params to the list; the holder tags the
            // view with itself so bindView can reach its text view via getTag.
            final ViewHolder holder = new ViewHolder(mInflater.inflate(R.layout.item_puzzle_text, null));

            return holder.root;
        }

    }

    /**
     * Caches the body text view of a row; the constructor stores itself as the view's tag.
     */
    public static class ViewHolder {
        public View root;
        public TextView body;

        public ViewHolder(View v) {
            body = (TextView) v.findViewById(R.id.body);

            root = v;

            v.setTag(this);
        }

    }

}
