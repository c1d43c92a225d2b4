/*
 * Shows the conversation groups returned by the SMS helper inside the compose screen, and hands
 * the phone numbers of a tapped group to the hosting activity. onAttach binds the activity as the
 * listener. newInstance stores the group in the arguments. onCreateView then builds the helper,
 * the database handle, the adapter and the list before any click can arrive. Scrolling the list
 * asks a ComposeActivity host to hide the soft keyboard.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;

import java.util.ArrayList;

public class ContactGroupFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	public Context context;
	private SmsHelper smsHelper;
	private ListView mListView;
	private GroupContactAdapter mAdapter;
	private ArrayList mListConv = new ArrayList();
	private TextView mEmptyView;
	private DbHelper mDb;
	private Parcelable mGroup;
	private OnContactsInteractionListener mOnContactSelectedListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnContactsInteractionListener; if it does not, the
			// cast fails and is rethrown with a message naming the activity.
			mOnContactSelectedListener = (OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactsInteractionListener");
		}
	}

	/**
	 * Create the fragment through this factory: onCreateView reads the group back under the same
	 * "mGroup" key, and getArguments is null for a fragment built without arguments.
	 */
	public static ContactGroupFragment newInstance(Group group) {
		ContactGroupFragment fragment = new ContactGroupFragment();
		Bundle args = new Bundle();
		args.putParcelable("mGroup", group);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		View convertView = inflater.inflate(R.layout.frag_contact_group,
				container, false);
		context = getActivity();

		{ // smsHelper
			smsHelper = SmsHelperFactory.get(context);
		}

		mListView = (ListView) convertView
				.findViewById(R.id.list);

		{ // mDb
			mDb = DbHelper.getInstance(context);
		}

		{ // get Group from arguments
			mGroup = args.getParcelable("mGroup");
		}

		{ // Init Adapter
			// The rows are the helper's thread groups, and onItemClick checks its bounds against
			// this same list.
			mListConv = smsHelper.queryThreadGroup();
			mAdapter = new GroupContactAdapter(context, 0, mListConv);
		}

		{ // empty view
			mEmptyView = (TextView) convertView.findViewById(R.id.empty);
			mListView.setEmptyView(mEmptyView);
		}

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getActivity is null once the fragment is detached, and instanceof is false for
				// null, so no keyboard call is made then.
				FragmentActivity activity = getActivity();
				if (activity instanceof ComposeActivity) {
					((ComposeActivity) activity).hideKeyBoardIfNeed();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Drops positions outside the list; with 3 groups, only positions 0 to 2 pass.
		if (position < 0 || position > mListConv.size() - 1) {
			return;
		}

		Conv conv = (Conv) mAdapter.getItem(position);
		ArrayList numbers = conv.getListNumbers();
		// A group with no number list is ignored and the listener is not called.
		if (numbers != null) {
			mOnContactSelectedListener.onGroupContactSelected(numbers);
		}
	}

}
