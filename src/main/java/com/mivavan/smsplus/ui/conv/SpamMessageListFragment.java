/*
 * Shows the spam messages of one conversation in a list and lets the user copy, call, web-search,
 * delete, or restore them to the device message store. The rows come from
 * `DbHelper.getInboxSpamMessCursor`, called with the conversation's thread id and 3. Tapping a row
 * builds a context menu and caches that row's `Mess` in `mMess` for `onContextItemSelected`. The
 * multi-choice action mode fills `mSelection` (list position to `Mess`), which feeds detail, batch
 * remove and batch revert. Batch actions run after a confirmation dialog inside
 * `LoadingAsync.onPostExecute`, then finish the action mode and call `deleteThreadIfany`.
 * `onCreateView` must run before any action, since it creates `mAdapter`, `mSmsHelper` and
 * `mDbHelper`.
 */
package com.mivavan.smsplus.ui.conv;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.style.ColorUtil;
import com.mivavan.smsplus.ui.BaseFragment;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;
import com.mivavan.smsplus.view.ConvToolbar;
import com.klinker.android.send_message.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SpamMessageListFragment extends BaseFragment {

	/**
	 * Group from the arguments; its color tints the toolbar and it is sent with every update
	 * broadcast.
	 */
	private Group mGroup;

	/**
	 * Set to the conversation name only when the conversation is viewed by spam key; otherwise
	 * null when handed to the adapter.
	 */
	private String spamKey;

	private ListView mListView;
	SpamMessageListAdapter mAdapter;

	Conv mConv;

	/**
	 * Raw map from boxed list position to the `Mess` built when that row was checked;
	 * `clearSelection` replaces it rather than emptying it.
	 */
	HashMap mSelection = new HashMap();
	MenuItem mDetailMenuItem;

	/**
	 * Message of the row whose context menu was built last; `onContextItemSelected` acts on it.
	 */
	private Mess mMess;
	SmsHelper mSmsHelper;

	ActionMode mActionMode;
	private DbHelper mDbHelper;

	/**
	 * The toast is shown before the body check, so an empty body still shows it while the
	 * clipboard stays unchanged.
	 */
	private void copyMess(Mess mess) {
		Toast.makeText(getBase(), R.string.copied, Toast.LENGTH_SHORT).show();

		if (!TextUtils.isEmpty(mess.body)) {
			copyToClipboard(mess.body);
		}
	}

	@SuppressLint("NewApi")
	private void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getBase()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("label", text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Requeries with the same thread id and 3L as `onCreateView` and swaps the result into the
	 * adapter. Only when no rows remain is the secret thread deleted and an update broadcast sent.
	 */
	final void deleteThreadIfany() {
		// delete thread if need
		Cursor c = DbHelper.getInstance(getBase()).getInboxSpamMessCursor(
				mConv.threadId, 3L);
		mAdapter.changeCursor(c);

		if (mAdapter.getCount() == 0) {
			mDbHelper.deleteSecretThread(mConv.threadId);
			SmsApp.sendBroadcastUpdate(getBase(), mGroup, mConv.threadId);
		}
	}

	/**
	 * Acts on the first key of the `HashMap`, whose order is unspecified; the detail item is only
	 * visible when exactly one row is checked. Finishing the mode then clears the selection
	 * through `onDestroyActionMode`.
	 */
	final void detail() {
		Set c = mSelection.keySet();
		for (Iterator iterator = c.iterator(); iterator.hasNext();) {
			Integer key = (Integer) iterator.next();
			Mess mess = (Mess) mSelection.get(key);
			onDetail(mess);
			break;
		}
		if (mActionMode != null)
			mActionMode.finish();
	}

	/**
	 * Runs from `onDestroy`, so any failure is printed and swallowed. The broadcast here carries
	 * `mConv.id`, where the other broadcasts use `threadId`.
	 */
	private void markIsRead() {

		try {
			if (!mConv.read) {
				mConv.read = true;
				DbHelper.getInstance(getActivity()).updateSecretThread(mConv);
				SmsApp.sendBroadcastUpdate(getBase(), mGroup, mConv.id);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * The keys "conv" and "mGroup" must match those read in `onCreate`.
	 */
	public static SpamMessageListFragment newInstance(Group mGroup, Conv conv) {
		SpamMessageListFragment listFragment = new SpamMessageListFragment();
		Bundle b = new Bundle();
		b.putParcelable("conv", conv);
		b.putParcelable("mGroup", mGroup);
		listFragment.setArguments(b);
		return listFragment;
	}

	private void onCall(Mess mess) {
		CONFIG.CALL.startCall(getBase(), mess.number);
	}

	private void onDetail(Mess mess) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getBase());
		dialog.setTitle(R.string.details_title);

		StringBuilder message = new StringBuilder();
		// A type of 1 selects the "receive" wording for the recipient and time lines; every other
		// value selects the "send" wording.
		String typeStr = mess.isMms ? getString(R.string.mms) : getString(R.string.sms);
		message.append(getString(R.string.type_detail, typeStr)).append("\n");
		message.append(getString(mess.type == 1 ? R.string.recipient_detail_receive
				: R.string.recipient_detail_send, mess.number)).append("\n");

		message.append(getString(R.string.contact_detail, mess.name));

		message.append("\n")
				.append(getString(mess.type == 1 ? R.string.time_detail_receive
						: R.string.time_detail_send,
						DateUtils.formatDateTime(getBase(), mess.getDate(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_MONTH)));
		dialog.setMessage(message.toString()).setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = dialog.create();

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			alert.show();
		}
	}

	/**
	 * Does not requery; callers follow it with `deleteThreadIfany`, directly or through
	 * `LoadingAsync`.
	 */
	final void onRemove(Mess mess) {
		long messId = mess.id;
		mDbHelper.deleteSecretMess(messId);
		mAdapter.clearCache(messId);
	}

	/**
	 * The secret copy is deleted after the device insert. If the MMS insert throws, the secret
	 * copy is kept.
	 */
	final void onRevert(Mess mess) {
		long secretId = mess.id;

		// The device thread for the sender's number is looked up, or created if absent, before the
		// copy is inserted.
		long threadId = Utils.getOrCreateThreadId(getBase(), mess.number);
		// Ids are set to -1 so the re-inserted copy is not tied to the spam-table row deleted
		// below.
		mess.id = -1L;
		mess.idMessOnDevice = -1L;
		mess.threadId = threadId;
		if (!mess.isMms) {
			// An SMS insert failure is not caught here; it propagates to the caller before the
			// secret copy is deleted.
			mSmsHelper.insertOrUpdateSms(mess);

		} else {
			try {
				mess.threadId = threadId;
				mSmsHelper.insertOrUpdateMms(mess);
			} catch (Throwable e) {
				e.printStackTrace();
				// Restores the id so the object still refers to the spam-table row that is kept.
				mess.id = secretId;
				return;
			}
		}

		mDbHelper.deleteSecretMess(secretId);
		mAdapter.clearCache(secretId);

		// Marks the device thread read, using the id set above.
		mSmsHelper.markAsReadWhenUnlock(mess.threadId);
	}

	/**
	 * Web search only works when the host is a `ConvActivity` with a toolbar; otherwise nothing
	 * happens.
	 */
	private void onWebSearch(Mess mess) {
		Activity activity = getActivity();
		if (activity instanceof ConvActivity) {
			ConvToolbar convToolbar = ((ConvActivity) activity).getConvBar();
			if (convToolbar != null) {
				convToolbar.onWebSearch(mess.number);
			}
		}
	}

	/**
	 * After confirmation, the deletions run in `onPostExecute` on the main thread, because
	 * `doInBackground` does nothing. They must run before `super.onPostExecute`, which finishes
	 * the action mode and thereby replaces `mSelection`.
	 */
	final void remove() {
		showConfirmDialog(getString(R.string.remove_confirmation),
				getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == Dialog.BUTTON_POSITIVE) {
							new LoadingAsync() {
								@Override
								protected void onPostExecute(Object result) {
									try {
										Set s = mSelection.keySet();
										for (Iterator iterator = s.iterator(); iterator
												.hasNext();) {
											Integer c = (Integer) iterator.next();
											Mess mess = (Mess) mSelection.get(c);
											onRemove(mess);
										}
									} catch (Throwable t) {
									}
									super.onPostExecute(result);
								}
							}.execute();
						}
					}
				});

	}

	/**
	 * Same structure as `remove`, calling `onRevert` for each selected message; a failed MMS
	 * revert leaves that message in the list.
	 */
	final void revert() {
		showConfirmDialog(getString(R.string.revert_confirmation),
				getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == Dialog.BUTTON_POSITIVE) {
							new LoadingAsync() {
								@Override
								protected void onPostExecute(Object result) {

									try {
										Set s = mSelection.keySet();
										for (Iterator iterator = s.iterator(); iterator
												.hasNext();) {
											Integer c = (Integer) iterator.next();
											Mess mess = (Mess) mSelection.get(c);
											onRevert(mess);
										}
									} catch (Throwable t) {
									}
									super.onPostExecute(result);
								}
							}.execute();
						}
					}
				});
	}

	/**
	 * Colors both the platform action bar and the base activity's toolbar, each only if present.
	 */
	private void setBackgroundToorBar(int color) {
		// level of actionbar
		ActionBar bar = getBase().getActionBar();
		if (bar != null) {
			ColorDrawable cd = new ColorDrawable(color);
			bar.setBackgroundDrawable(cd);
		}

		// level of toolbar
		if (getBase().getToolBar() != null)
			getBase().getToolBar().setBackgroundColor(color);
	}

	/**
	 * Takes content before title and passes them to `DialogUtils` as title then content. If the
	 * activity is finishing, no dialog is shown and the listener never runs.
	 */
	private void showConfirmDialog(String content, String title,
			DialogInterface.OnClickListener listener) {
		DialogFragment dialogFragment = DialogUtils.getFragmentDialog(title, content,
				getString(android.R.string.ok), getString(android.R.string.cancel), listener);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			dialogFragment.show(getFragmentManager(), null);
		}
	}

	AbsListView.MultiChoiceModeListener mChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Kept so `detail` and `LoadingAsync` can finish the mode.
			mActionMode = mode;
			// Inflate a menu resource providing context menu items
			clearSelection();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.chb_spam_contextual, menu);

			View actionModeView = Util.getActionModeView(getBase());
			if (actionModeView != null) {
				// With the fill-toolbar preference the bar uses a darkened conversation color;
				// otherwise it uses the default toolbar drawable.
				if (CONFIG.isFillToolbarColor(getActivity())) {
					int color = mConv.getResolvedColor();
					actionModeView.setBackgroundColor(ColorUtil.darken(color));
				} else
					actionModeView.setBackgroundResource(R.drawable.chb_toolbar_bg);
			}

			mDetailMenuItem = menu.findItem(R.id.detail);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports the menu unchanged.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.remove:
				remove();

				break;
			case R.id.detail:
				detail();
				break;
			case R.id.revert:
				revert();
				break;
			default:
				break;
			}
			// Returns false for handled items too; the mode is ended by `detail` or
			// `LoadingAsync`, so it stays open while a confirmation dialog is up.
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			clearSelection();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
				boolean checked) {
			// Track the selection and update the title in the CAB
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			Mess mess = mSmsHelper.convertSpamMessByKeyCursorToMess(cursor);
			mess.loadContactInfoFromAddress(getBase());

			if (checked)
				setSelection(position, mess);
			else
				removeSelection(position);

			// The title is the count, for example "2"; detail is shown only for a count of exactly
			// 1.
			int checkedCount = getSelectionCount();
			mDetailMenuItem.setVisible(checkedCount == 1);
			mode.setTitle(String.valueOf(checkedCount));

		}
	};

	public void clearSelection() {
		mSelection = new HashMap();
	}

	public int getSelectionCount() {
		return mSelection.size();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// With no cached row message, the item is passed to the superclass untouched.
		if (mMess == null)
			return super.onContextItemSelected(item);

		switch (id) {

		case R.id.call: {
			onCall(mMess);
			break;
		}

		case R.id.remove:
			// Unlike the batch actions, context-menu remove and revert run without confirmation
			// and requery right away.
			onRemove(mMess);

			// delete thread if need
			deleteThreadIfany();

			break;

		case R.id.revert: {
			onRevert(mMess);
			deleteThreadIfany();
			break;
		}

		case R.id.web_search: {
			onWebSearch(mMess);
			break;
		}

		case R.id.copy_text: {
			copyMess(mMess);
			break;
		}

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		mGroup = b.getParcelable("mGroup");
		mConv = b.getParcelable("conv");
		// Also controls whether call and web search appear in the row context menu.
		if (mConv.isViewBySpamKey())
			spamKey = mConv.name;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row position comes from the menu info; the converted message becomes `mMess` for the
		// item handler.
		int position = mi.position;

		Cursor cursor = (Cursor) mAdapter.getItem(position);
		SmsHelper mSmsHelper = this.mSmsHelper;
		mMess = mSmsHelper.convertSpamMessByKeyCursorToMess(cursor);

		menu.setHeaderTitle(CONFIG.getDisplayLabel(getBase(), mMess));

		MenuInflater inflater = (MenuInflater) getBase().getMenuInflater();
		inflater.inflate(R.menu.conv_context_menu_spam, menu);

		MenuItem weSearch = menu.findItem(R.id.web_search);
		// Call and web search appear only when viewing by spam key.
		weSearch.setVisible(mConv.isViewBySpamKey());

		MenuItem call = menu.findItem(R.id.call);
		call.setVisible(mConv.isViewBySpamKey());

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getBase()).inflate(R.layout.frg_msg_list_fast, container,
				false);
		mListView = (ListView) view.findViewById(R.id.list);
		// Same query as `deleteThreadIfany`, so both show the same rows.
		Cursor cursor = DbHelper.getInstance(getBase()).getInboxSpamMessCursor(mConv.threadId,
				3L);
		mAdapter = new SpamMessageListAdapter(getBase(), cursor, spamKey);
		mListView.setAdapter(mAdapter);

		// Created after the adapter; every menu action depends on these two helpers.
		mSmsHelper = SmsHelperFactory.get(getBase());
		mDbHelper = DbHelper.getInstance(getBase());

		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// A tap opens the row's context menu instead of any other view.
				view.showContextMenu();
			}
		});
		mListView.setMultiChoiceModeListener(mChoiceModeListener);

		setHasOptionsMenu(true);
		// Adjust background from preference
		int color = getResources().getColor(
				ThemeUtil.getResId(getActivity(), R.attr.chb_view_background));
		// Uses the group color with the fill preference, otherwise the theme's
		// `chb_view_background` color.
		setBackgroundToorBar(CONFIG.isFillToolbarColor(getActivity()) ? mGroup.color : color);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(mListView);
		if (mAdapter != null) {
			// Releases the adapter's cursor before marking the conversation read.
			mAdapter.changeCursor(null);
		}
		markIsRead();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

	}

	public void removeSelection(int position) {
		// `HashMap` has no `remove(int)`, so the position is boxed to `Integer`, matching the keys
		// stored by `setSelection`.
		mSelection.remove(position);
	}

	public void setSelection(int position, Mess mess) {
		mSelection.put(position, mess);
	}

	/**
	 * Does no background work. Subclasses do their work in `onPostExecute` on the main thread,
	 * then call super to dismiss the progress dialog, end the action mode and requery.
	 */
	private class LoadingAsync extends AsyncTask {
		private ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object[] arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (mActionMode != null)
				mActionMode.finish();

			// delete thread if need
			deleteThreadIfany();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getBase());
			// The same "restoring" message is shown for both remove and revert.
			progressDialog.setMessage(getString(R.string.restoring));
			progressDialog.show();
		}

	}

}
