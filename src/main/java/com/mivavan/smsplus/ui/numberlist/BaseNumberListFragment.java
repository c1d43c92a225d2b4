/*
 * Holds the shared setup for fragments that list the phone numbers of a Group, which they read
 * from the "mGroup" argument. Subclasses call init(view) from onCreateView. That call fetches the
 * SMS helper and the DbHelper and wires the list with its empty view and a context menu. A tap on
 * a row opens the context menu. The options menu's add item is passed to the abstract addItem. One
 * progress dialog is created on first use and is then shown and dismissed around background work
 * by createProgreeBar and dismissProgreeBar.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.ui.BaseFragmentV4;
import com.mivavan.smsplus.util.Logging;

public abstract class BaseNumberListFragment extends BaseFragmentV4 {

	protected DbHelper mDb;
	protected ProgressDialog mProgressBar;
	protected SmsHelper mSmsHelper;
	protected ListView mListView;
	protected Group mGroup;

	public void onCreate(Bundle savedInstanceState) {

		// getArguments() returns null when no arguments bundle was set, so the fragment must be
		// created with one.
		mGroup = (Group) getArguments().getParcelable("mGroup");
		// Turning on the options menu is what routes the add item to onOptionsItemSelected.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	protected abstract void addItem();

	/**
	 * The same dialog is reused on each call and only the cancellable flag changes. It is shown
	 * only while the activity is attached, is not finishing and the dialog is not already showing,
	 * so repeated calls never stack dialogs.
	 */
	protected void createProgreeBar(boolean cancellable) {
		if (mProgressBar == null) {
			mProgressBar = new ProgressDialog(getActivity());
			mProgressBar.setMessage(getString(R.string.title_processing));
		}
		mProgressBar.setCancelable(cancellable);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing() && !mProgressBar.isShowing())
			mProgressBar.show();
	}

	/**
	 * Does nothing if the dialog was never created or is already hidden. Any exception from
	 * dismissing is logged rather than thrown.
	 */
	protected void dismissProgreeBar() {
		try {
			if (mProgressBar != null && mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}
		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	/**
	 * Must run before mDb, mSmsHelper or mListView are used. Subclasses call it from onCreateView.
	 */
	protected void init(View view) {

		mSmsHelper = SmsHelperFactory.get(getActivity());
		mDb = DbHelper.getInstance(getActivity());

		// get view
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setEmptyView(view.findViewById(R.id.empty_view));
		// Registering the list for a context menu is what lets the tap handler below open that
		// menu.
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A plain tap opens the same menu a long press would.
				v.showContextMenu();

			}
		});

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// handle the add menu item
		if (item.getItemId() == R.id.menu_add) {
			addItem();

			return true;
		} else {
			// Items other than add go to the default handling.
			return super.onOptionsItemSelected(item);
		}

	}
}
