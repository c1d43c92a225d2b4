/*
 * Lists contacts with phone numbers that were contacted in the last 30 days, newest first, in the
 * same single-column layout and with the same projection as ContactsListFragment. onCreateView
 * builds the adapter and starts loader 2, and onCreateLoader builds a query bounded by time.
 * onLoadFinished hands the cursor to the adapter, and a tap forwards a ConvItem to the host
 * activity through the listener captured in onAttach. Image loading is paused during a fling and
 * resumed on any other scroll state and on onPause.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;

public class ContactsListFrequentFragment extends Fragment implements LoaderManager.LoaderCallbacks,
		View.OnClickListener, AdapterView.OnItemClickListener {
	private OnContactsInteractionListener mOnContactSelectedListener;

	/**
	 * Stores the group under "mGroup", the same key ContactsListFragment uses.
	 */
	public static ContactsListFrequentFragment newInstance(Group group) {
		ContactsListFrequentFragment frag = new ContactsListFrequentFragment();
		Bundle args = new Bundle();
		args.putParcelable("mGroup", group);
		frag.setArguments(args);
		return frag;
	}

	private GridView mGridView;
	ContactsAdapter mAdapterAll;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This interface should be implemented by activities that contain this
		// fragment to allow an interaction in this fragment to be communicated
		// to the activity and potentially other fragments contained in that
		// activity.
		try {
			mOnContactSelectedListener = (OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Report to the system that this fragment would like to participate in
		// populating the options menu by receiving a call to
		// {@link #onCreateOptionsMenu}
		// and related methods.
		setHasOptionsMenu(true);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		// Must match the id passed to initLoader in onCreateView; any other id returns null.
		if (id == 2) {
			String select = "";
			// The cutoff is taken once, when the loader is created, so a reused loader keeps it;
			// DAY_IN_MILLIS is a long, so 30 days is 2,592,000,000 ms, and with now at
			// 3,000,000,000 the cutoff is 407,999,…, that is 408,000,000 minus nothing more than
			// the subtraction gives: 3,000,000,000 − 2,592,000,000 = 408,000,000.
			String time = String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 30);
			// The cutoff is bound through the ? placeholder from the selection arguments rather
			// than concatenated into the string.
			select += Phone.LAST_TIME_CONTACTED + ">? AND ";
			// Rows never contacted are dropped even if their last-contact time passes the cutoff.
			select += Phone.TIMES_CONTACTED + ">0 AND ";
			select += ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=1 AND ";
			select += Phone.HAS_PHONE_NUMBER + "= 1";
			// Ordering by LAST_TIME_CONTACTED DESC puts the most recently contacted numbers first.
			loader = new CursorLoader(getActivity(), Phone.CONTENT_URI,
					ContactsListFragment.ContactsQuery.PROJECTION_ALL, select,
					new String[] { time }, Phone.LAST_TIME_CONTACTED + " DESC") {
				// Any failure in the query yields null, which onLoadFinished ignores.
				protected Cursor onLoadInBackground() {
					Cursor cursor = null;
					try {
						cursor = (Cursor) super.onLoadInBackground();
					} catch (Throwable e) {
					}
					return cursor;
				};
			};
		}

		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.prog_sms_fragment_compose_contact_list, container, false);
		Bundle b = getArguments();
		// No alphabet headers here, since rows are ordered by time rather than by name.
		mAdapterAll = new ContactsAdapter(getActivity(), true);
		mAdapterAll.setShouldGroupSamePesionInContact(true);
		mAdapterAll.setShouldShowPhoneType(true);
		mGridView = (GridView) root.findViewById(R.id.grid_contact);
		mGridView.setNumColumns(1);
		mGridView.setAdapter(mAdapterAll);
		mGridView.setOnItemClickListener(this);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pause image loading while flinging to ensure smoother scrolling
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mAdapterAll.pauseImageLoader(true);
				} else {
					mAdapterAll.pauseImageLoader(false);
				}

				Activity act = getActivity();
				if (act instanceof ComposeActivity) {
					((ComposeActivity) act).hideKeyBoardIfNeed();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// Initialize the frequent contacts loader
		getLoaderManager().initLoader(2, null, this);

		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// Relies on the adapter returning its cursor moved to the tapped position.
		Cursor c = (Cursor) mAdapterAll.getItem(arg2);
		long id = c.getLong(c.getColumnIndex(Phone._ID));
		String displayName = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
		String phoneNumber = c.getString(c.getColumnIndex(Phone.NUMBER));
		String photo = c.getString(c.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
		ConvItem i = new ConvItem(phoneNumber);
		i.id = id;
		i.name = displayName;
		i.photoUri = photo;
		mOnContactSelectedListener.onContactSelected(i);
	}

	/**
	 * A null cursor is skipped, so a failed load leaves the list unchanged.
	 */
	public void onLoadFinished(Loader loader, Cursor cursor) {
		if (loader != null && cursor != null) {
			if (loader.getId() == 2) {
				mAdapterAll.swapCursor(cursor);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object obj) {
		onLoadFinished(loader, (Cursor) obj);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader != null) {
			if (loader.getId() == 2) {
				Log.e("onLoaderReset", "onLoaderReset");
				// Releases the adapter's hold on the old cursor before the loader discards it.
				mAdapterAll.swapCursor(null);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Make sure the image loader isn't left paused
		mAdapterAll.pauseImageLoader(false);
	}
}
