/*
 * Shows the numbers stored for one Group and keeps them in step with the database and the message
 * stores. The add item opens NumberPicker with request code 4. A returned number is saved and then
 * processed by setDataTolock, which runs CONFIG.addNumberToSecret in the background. Removing a
 * number from the context menu deletes it and runs setDataToUnlock, which copies that number's
 * group messages into the device SMS/MMS store. Both tasks show the progress dialog and then send
 * update broadcasts for group id 1 and for the current group. mNumbers backs the adapter directly,
 * so context-menu positions index straight into it.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.ui.numberpicker.NumberPicker;
import com.mivavan.smsplus.util.AsyncTaskCompat;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;

public class NumberListFragment extends BaseNumberListFragment {

	private ArrayList mNumbers;
	private ListAdapter mAdapter;
	/**
	 * Hides the base class field of the same name. Both are read from the "mGroup" argument, and
	 * this class and its adapter read this one.
	 */
	Group mGroup;


	/**
	 * The steps run in order: load contact info, insert into the database, add to the list,
	 * refresh, then start the background task. Any exception is swallowed, and the steps already
	 * done stay done, so a failed insert leaves the list unchanged.
	 */
	private void addNumber(GroupNumber number) {
		try {
			// save number to database
			number.loadContactInfo(getActivity());
			mDb.insertNumber(number);
			mNumbers.add(number);
			mAdapter.notifyDataSetChanged();
			setDataTolock(number);
		} catch (Throwable e) {
		}

	}

	/**
	 * The group goes in under "mGroup", the key both onCreate methods read back.
	 */
	public static NumberListFragment newInstance(Group group, int title) {
		NumberListFragment fragment = new NumberListFragment();

		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putParcelable("mGroup", group);

		fragment.setArguments(args);
		return fragment;
	}

	protected void addItem() {

		// Request code 4 must match the case in onActivityResult.
		startActivityForResult(new Intent(getActivity(), NumberPicker.class).putExtra("mGroup", mGroup), 4);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 4:

			if (resultCode == Activity.RESULT_OK) {

				// The picker returns the number under "_number". A null number is ignored.
				GroupNumber temp = (GroupNumber) data.getParcelableExtra("_number");
				if (temp != null) {
					addNumber(temp);
				}
			}

			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	public boolean onContextItemSelected(MenuItem item) {

		// Context-menu picks reach every attached fragment, so a fragment that is not visible
		// passes the item on.
		if (!getUserVisibleHint())
			return super.onContextItemSelected(item);
		int id = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// info.position is the row index and is valid here because the adapter shows mNumbers
		// unchanged.
		GroupNumber number = (GroupNumber) mNumbers.get(info.position);

		Logging.e("remove %s", number.getNumber() + " ");

		if (id == R.id.menu_remove) {
			// The database row is deleted by number, the list entry by position, and then the
			// unlock task runs.
			mDb.deleteGroupNumber(number.getNumber());
			mNumbers.remove(info.position);
			mAdapter.notifyDataSetChanged();
			setDataToUnlock(number);
		}

		// Returns true for any item while visible, including items other than remove.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mGroup = (Group) args.getParcelable("mGroup");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		GroupNumber number = (GroupNumber) mNumbers.get(info.position);
		menu.setHeaderTitle(number.getDisplayLabel(getActivity()));
		getActivity().getMenuInflater().inflate(R.menu.menu_context, menu);
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.app_list_layout, container, false);

		init(view);

		// mDb is set by init, so init must run first.
		mNumbers = mDb.getNumbers(mGroup.id);

		mAdapter = new ListAdapter(this, getActivity(), mNumbers);

		mListView.setAdapter(mAdapter);


		// For group id 2 with no numbers yet, the picker opens right away.
		if (mGroup.id == 2L && mNumbers.size() == 0) {
			addItem();
		}

		((TextView) view.findViewById(R.id.empty_view)).setTypeface(getBase().getFontFact());

		return view;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_add).setIcon(ThemeUtil.getResId(getBase(), R.attr.addCountactLock));
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs with a non-cancellable progress dialog. If the number has no conversation in this
	 * group, nothing is moved and the broadcasts are sent with the id of a new, empty Conv.
	 */
	protected void setDataToUnlock(final GroupNumber number) {
		new AsyncTaskCompat<Void, Conv, Conv>() {

			protected void onPreExecute() {
				createProgreeBar(false);
			}

			protected Conv doInBackground(Void... params) {
				Conv id = mDb.getThread(number.getNumber(), mGroup.id);
				if (id != null) {
					Logging.e("setDataToUnlock %s", id.id);
					SmsApp.clearInfoMap(number.getNumber());

					// lay tin nhắn từ secret
					// lưu tin nhắn vào default
					// xóa thread in secret
					ArrayList<Mess> mess = mDb.getSecretMess(id.id);
					long threadIdDf = Utils.getOrCreateThreadId(getActivity(), number.getNumber());
					boolean mmsFailed = false;
					for (Mess m : mess) {
						// Both ids are reset to -1 before the insert-or-update call, so ids from
						// the group's own store are not carried into the device rows.
						m.id = -1;
						m.idMessOnDevice = -1;
						Logging.e("insert to default sms %s %s %s", m.isMms, m.id, m.attachmentData);
						m.threadId = threadIdDf;
						if (!m.isMms) {
							mSmsHelper.insertOrUpdateSms(m);
						} else {
							Logging.e("insert to default mms %s %s %s", m.isMms, m.id, m.attachmentData);
							try {
								m.threadId = threadIdDf;
								mSmsHelper.insertOrUpdateMms(m);
							} catch (Throwable e) {
								// One failed MMS insert sets mmsFailed, which keeps both the
								// attachment files and the group thread below.
								mmsFailed = true;
								e.printStackTrace();
							}

						}

					}
					try {
						Thread.sleep(100);
						// Attachment files are deleted only when every MMS insert succeeded.
						// Failures of the SMS inserts are not tracked.
						for (Mess m : mess) {
							if (m.isMms && !mmsFailed)
								try {
									BitmapUtil.deleteFile(m.attachmentData);
								} catch (Throwable e) {
								}
						}
					} catch (Throwable e) {

					}

					if (!mmsFailed)
						mDb.deleteSecretThread(id.id);
					// The returned Conv is pointed at the device thread when its id is not
					// negative, so markAsReadWhenUnlock and the broadcasts use that id.
					if (threadIdDf >= 0) {
						id.id = threadIdDf;
						id.threadId = threadIdDf;
					}
					mSmsHelper.markAsReadWhenUnlock(id.threadId);

					for (Mess i : mess) {
						// Messages of type 6 are passed to CONFIG.insertScheduledInboxMess. Their
						// date is saved before that call and restored after it, so the record
						// written back to the group store keeps its original date.
						if (i.type == 6) {

							long date = i.getDate();
							CONFIG.insertScheduledInboxMess(getActivity(), i, 1L, id);
							i.setDate(date);
							mDb.insertOrUpdateSecretMess(i);
						}
					}
				}

				return id;
			}

			protected void onPostExecute(Conv result) {

				dismissProgreeBar();

				try {
					// A null result is replaced so the broadcasts still go out.
					if (result == null) {
						result = new Conv();
					}
					SmsApp.sendBroadcastUpdate(getActivity(), new Group.Builder().setId(1).build(), result.id);
					SmsApp.sendBroadcastUpdate(getActivity(), mGroup, result.id);
				} catch (Throwable e) {
					e.printStackTrace();
				}

			};

		}.executeParallely();
	}

	/**
	 * Runs with a cancellable progress dialog. The Conv returned by CONFIG.addNumberToSecret
	 * supplies the id for both broadcasts.
	 */
	protected void setDataTolock(final GroupNumber number) {
		new AsyncTaskCompat<Void, Conv, Conv>() {

			protected void onPreExecute() {
				createProgreeBar(true);
			}

			protected Conv doInBackground(Void... params) {

				return CONFIG.addNumberToSecret(getActivity(), mGroup, number);
			}

			protected void onPostExecute(Conv result) {

				dismissProgreeBar();

				try {
					SmsApp.sendBroadcastUpdate(getActivity(), new Group.Builder().setId(1).build(), result.id);
					SmsApp.sendBroadcastUpdate(getActivity(), mGroup, result.id);
				} catch (Throwable e) {
					e.printStackTrace();
				}

			};

		}.executeParallely();
	}

	/**
	 * Each row's avatar comes from an ImageLoader sized to the list's preferred item height. Its
	 * processBitmap turns the number's icon for the group's type into a bitmap and returns null if
	 * that fails.
	 */
	class ListAdapter extends ArrayAdapter {

		private LayoutInflater mInflater;
		private final ImageLoader mImageLoader;

		final NumberListFragment fragment;

		public ListAdapter(final NumberListFragment fragment, Context context, ArrayList data) {
			super(context, 0, data);
			this.fragment = fragment;
			mInflater = LayoutInflater.from(context);
			mImageLoader = new ImageLoader(context, Util.getListPreferredItemHeight(context)) {

				@Override
				protected Bitmap processBitmap(Object data) {
					final GroupNumber number = (GroupNumber) data;
					Bitmap bm = null;
					try {
						bm = BitmapUtil.drawableToBitmap(fragment.getActivity(), number.getIcon(ListAdapter.this.getContext(),fragment.mGroup.type));
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return bm;
				}
			};
			// The context is cast to Activity, so the adapter must be built with an Activity.
			mImageLoader.addImageCache(((Activity) context).getFragmentManager(), 0.5f);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, and only new rows are
			// inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.unlock_number_item, parent, false);
				holder = new ViewHolder(fragment, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupNumber number = (GroupNumber) getItem(position);
			holder.name.setText(number.getDisplayLabel(fragment.getActivity()));

			holder.number.setText(number.getNumber());
			// The number line is hidden when the number is empty.
			holder.number.setVisibility(TextUtils.isEmpty(number.getNumber()) ? View.GONE : View.VISIBLE);

			mImageLoader.loadImage(number, holder.avatar);
			return convertView;
		}

	}

	/**
	 * Caches the name, number and avatar views of one row. The constructor also stores itself as
	 * the view's tag.
	 */
	class ViewHolder {
		TextView name, number;
		ImageView avatar;
		final NumberListFragment fragment;

		public ViewHolder(NumberListFragment fragment, View view) {
			this.fragment = fragment;
			name = (TextView) view.findViewById(R.id.txt_name);
			number = (TextView) view.findViewById(R.id.txt_number);
			avatar = (ImageView) view.findViewById(R.id.img_avatar);
			view.setTag(this);
		}
	}
}
