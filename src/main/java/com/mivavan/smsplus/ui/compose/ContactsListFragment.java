/*
 * Shows every visible contact that has a phone number in a single-column grid and reports the
 * tapped number to the host activity. onCreateView builds the ContactsAdapter, wires the click and
 * scroll listeners, then starts loader 2. onCreateLoader queries the phone data table,
 * onLoadFinished swaps the resulting cursor into the adapter, and onLoaderReset clears it. A tap
 * reads the tapped row and passes a ConvItem through the listener captured in onAttach, so the
 * host activity must implement OnContactsInteractionListener. Image loading in the adapter is
 * paused during a fling and resumed on any other scroll state and on onPause.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;

public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Set in onAttach from the host activity and called by onItemClick for each tapped row.
     */
    private OnContactsInteractionListener mOnContactSelectedListener;
	private Context mContext;

	private Group mGroup;

	private DbHelper mDb;
	private SmsHelper smsHelper;

	/**
	 * Column sets for the phone queries; ContactsListFrequentFragment reads PROJECTION_ALL from
	 * here too, so edits affect both lists.
	 */
	public interface ContactsQuery {
		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

		String[] PROJECTION = {
				Phone._ID,
				Phone.LOOKUP_KEY,
				Phone.DISPLAY_NAME,
				Phone.PHOTO_THUMBNAIL_URI,
				"sort_key",
				Phone.CONTACT_ID,
				Phone.NUMBER,
				Phone.LAST_TIME_CONTACTED,
				Phone.TYPE
		};
		/**
		 * onItemClick in both fragments looks up _ID, DISPLAY_NAME, NUMBER and PHOTO_THUMBNAIL_URI
		 * by name, so those columns must stay in this projection.
		 */
		String[] PROJECTION_ALL = {
				Phone._ID,
				Phone.LOOKUP_KEY,
				Phone.DISPLAY_NAME,
				Phone.PHOTO_THUMBNAIL_URI,
				"sort_key",
				"name_raw_contact_id",
				Phone.CONTACT_ID,
				Phone.NUMBER,
				Phone.LAST_TIME_CONTACTED,
				Phone.TYPE
		};
	}

	/**
	 * The group goes into the arguments Bundle under "mGroup", the same key onCreateView reads it
	 * back with, so it survives fragment recreation.
	 */
	public static ContactsListFragment newInstance(Group group) {
		ContactsListFragment frag = new ContactsListFragment();
		Bundle args = new Bundle();
		args.putParcelable("mGroup", group);
		frag.setArguments(args);
		return frag;
	}

	private GridView mGridView;
	ContactsAdapter mAdapterAll;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This interface should be implemented by activities that contain this
		// fragment to allow an interaction in this fragment to be communicated
		// to the activity and potentially other fragments contained in that
		// activity.
		try {
			// A host that does not implement the interface fails here, with a message naming the
			// activity, rather than later on the first tap.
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
		// Only id 2, the id onCreateView passes to initLoader, builds a query; any other id is
		// logged and null is returned.
		if (id == 2) {
			// Phone.CONTENT_URI yields one row per phone number, so a contact with two numbers
			// gives two rows, sorted by the contacts sort key; the selection keeps rows in a
			// visible group that have a phone number.
			loader = new CursorLoader(getActivity(), Phone.CONTENT_URI, ContactsQuery.PROJECTION_ALL,
			// Select only contacts who are in a visible group
					ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=1 AND " +
					// And who have phone numbers
							Phone.HAS_PHONE_NUMBER + "= 1", null,
					// Sort by the contacts sort key
					"sort_key") {
				// Any Throwable from the query is swallowed and null is returned; onLoadFinished
				// skips a null cursor, so the adapter keeps whatever it showed before.
				protected Cursor onLoadInBackground() {
					Cursor cursor = null;
					try {
						cursor = (Cursor) super.onLoadInBackground();
					} catch (Throwable e) {
					}
					return cursor;
				};
			};
		} else {
			Log.e("ContactsListFragment", "onCreateLoader - incorrect ID provided (" + id + ")");
		}

		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mContext must be set here before DbHelper and SmsHelperFactory are asked for instances
		// below.
		mContext = getActivity();
		View root = inflater.inflate(R.layout.prog_sms_fragment_compose_contact_list, container, false);
		Bundle b = getArguments();
		// Needs the arguments set by newInstance; getArguments returns null for a fragment built
		// any other way.
		mGroup = b.getParcelable("mGroup");
		mDb = DbHelper.getInstance(mContext);
		smsHelper = SmsHelperFactory.get(mContext);
		// Alphabet headers suit this list because rows arrive ordered by sort key.
		mAdapterAll = new ContactsAdapter(getActivity(), false);
		mAdapterAll.setShouldShowAlphabet(true);
		mAdapterAll.setShouldShowPhoneType(true);
		mAdapterAll.setShouldGroupSamePesionInContact(true);

		mGridView = (GridView) root.findViewById(R.id.grid_contact);
		mGridView.setNumColumns(1);
		// If enabling fast scroll throws, the grid simply runs without it.
		try {
			mGridView.setFastScrollEnabled(true);
		} catch (Throwable e) {

		}
		mGridView.setAdapter(mAdapterAll);
		mGridView.setOnItemClickListener(this);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Any state other than a fling, including idle, resumes loading; a scroll of any kind
			// also hides the keyboard when the host is a ComposeActivity.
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

		// Initialize the contacts loader
		getLoaderManager().initLoader(2, null, this);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		ContactsAdapter adt = mAdapterAll;
		// The cast assumes the adapter returns its cursor moved to the tapped position, so the
		// reads below come from that row.
		Cursor c = (Cursor) adt.getItem(arg2);
		long id = c.getLong(c.getColumnIndex(Phone._ID));
		String displayName = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
		String phoneNumber = c.getString(c.getColumnIndex(Phone.NUMBER));
		String photo = c.getString(c.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
		ConvItem i = new ConvItem(phoneNumber);
		// This id is the phone data row _ID from the query, not the CONTACT_ID column.
		i.id = id;
		i.name = displayName;
		i.photoUri = photo;
		mOnContactSelectedListener.onContactSelected(i);
	}

	/**
	 * Typed overload reached through the Object callback below; a null cursor from a failed query
	 * is ignored.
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
				// Dropping the cursor here lets the loader release the old one without the adapter
				// still reading from it.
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
