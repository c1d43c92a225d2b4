/*
 * Lists the scheduled messages that DbHelper returns, leaving out secret ones, and lets the user
 * act on each row by swiping or tapping. A left swipe only hides a message and queues it for
 * deletion behind an undo bar. The rows are really deleted from the database and device only when
 * onHide runs deleteMess, while onUndo reloads the list from the database instead. An
 * "update_future" broadcast, sent through updateFuture, reloads the list while the view exists. A
 * right swipe starts a call, and a tap opens ConvActivity for the message's thread. The inner
 * adapter draws rows through ViewHolder, with ImageLoader avatars and MMS image attachments
 * decoded in the background.
 */
package com.mivavan.smsplus.ui.box;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.SchedulerReciverMess;
import com.mivavan.smsplus.ui.BaseFragment;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;
import com.jensdriller.libs.undobar.UndoBar;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FutureFragment extends BaseFragment implements AdapterView.OnItemClickListener, UndoBar.Listener {

    Handler mHandler = new Handler();

    /**
     * Set from getBase() in onCreateView, so it is null before the view is first created; the
     * adapter and deleteMess both rely on it.
     */
    Context context;

    /**
     * Starts as group 1 and is replaced on each item click by the tapped message's group; its
     * color is also read when avatar bitmaps are built.
     */
    Group mGroup;
    /**
     * Backing list handed to AdapterMessScheduler, so adapter removals and refreshData's
     * clear/addAll change the same object the adapter shows.
     */
    private final ArrayList mListMessScheduler = new ArrayList();
    AdapterMessScheduler mAdapter;
    private SwipeActionAdapter mAdapterTemp;
    private DbHelper mDb;
    private TextView mEmptyView;
    private ListView mListView;
    private SmsHelper mSmsHelper;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so this check just guards against
            // any other intent.
            if (intent.getAction().equals("update_future")) {
                refreshData();
            }
        }
    };
    /**
     * Messages swiped away but not yet deleted: they are gone from the adapter yet still stored
     * until onHide commits them, and refreshData, onUndo and onHide all clear this list.
     */
    ArrayList mListDeleteItem = new ArrayList();
    private UndoBar undobar;

    /**
     * For each pending message, removes its database row, then its device SMS or MMS copy when
     * idMessOnDevice is 0 or more, then cancels its send broadcast. The list is not cleared here;
     * onHide does that afterwards.
     */
    private void deleteMess() {
        for (final Mess mess : (ArrayList<Mess>) mListDeleteItem) {
            mDb.deleteSecretMess(mess.id);
            if (mess.idMessOnDevice >= 0) {
                if (mess.isMms) {
                    mSmsHelper.deleteMMS(mess.idMessOnDevice);
                } else {
                    mSmsHelper.deleteSms(mess.idMessOnDevice);
                }
            }
            // The refresh key is the send action text, a space, then the message id, so each
            // message has its own scheduled broadcast.
            SchedulerReciverMess.removeBroadcastRefresh(context, "com.rootuninstaller.sms_start_send " + mess.id);
        }
    }

    /**
     * Builds a Conv from the first row of a device thread cursor. Columns are read by position: 0
     * id, 1 body, 2 date, 3 space-separated recipient ids, 4 read flag, 5 MMS flag. A null or
     * empty cursor returns a blank Conv; a non-null cursor is always closed here.
     */
    private Conv getConv(Cursor cursor) {
        Conv conv = new Conv();
        try {
        if (cursor != null && cursor.moveToFirst()) {
            HashMap hashMapNumberFolk = SmsHelperFactory.get(context).getNumberMap();
            conv.id = cursor.getLong(0);
            conv.threadId = conv.id;
            conv.body = cursor.getString(1);
            conv.setDate(cursor.getLong(2));
            String numbers = cursor.getString(3);
            // Recipients arrive as space-separated ids that getNumberMap turns into numbers, e.g.
            // "12 34" gives two ConvItems; a single id takes the else branch and adds one.
            String[] listNums = numbers.split(" ");
            if (listNums.length > 1) {
                for (String num : listNums) {
                    conv.getListNumbers().add(new ConvItem((String) hashMapNumberFolk.get(Long.parseLong(num))));
                }
            } else {
                conv.getListNumbers().add(new ConvItem((String) hashMapNumberFolk.get(Long.parseLong(listNums[0]))));
            }
            conv.read = cursor.getInt(4) != 0;
            // Counted as MMS only when the flag is set and the body is empty, so an MMS row with
            // text keeps isMms false.
            conv.isMms = (cursor.getInt(5) != 0 && TextUtils.isEmpty(conv.body));
            conv.loadContactInfo(context);
            conv.loadOptions(context);
            conv.resolvePersonalizedAttr(context, mGroup);
        }
        } finally {
            DbHelper.tryClose(cursor);
        }
        return conv;
    }

    public static FutureFragment newInstance() {
        FutureFragment fragment = new FutureFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dropping the pending deletions here and reloading from the database brings any swiped but
     * uncommitted messages back into the list. The adapter notifications are skipped before
     * onCreateView has built the adapters, and any error is printed rather than thrown.
     */
    final void refreshData() {
        try {
            mListDeleteItem.clear();
            mListMessScheduler.clear();
            mListMessScheduler.addAll(mDb.getScheduledMessagesExceptSecret());
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                mAdapterTemp.notifyDataSetChanged();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Logging.e("refreshData %s", mListMessScheduler.size());
    }

    /**
     * Removes pending messages from the adapter and therefore from mListMessScheduler without
     * touching the database; a message already removed by an earlier swipe is simply not found
     * again.
     */
    private void removeItemMess() {
        for (Mess item : (ArrayList<Mess>) mListDeleteItem) {
            mAdapter.remove(item);
        }
    }

    final void showDialogSelectCall(Mess mess) {
        // Multiple recipients are stored joined by ';', e.g. "111;222" lists two choices, and the
        // chosen index picks the number to call.
        final String[] numbers = mess.number.split(";");

        AlertDialog.Builder builder = new AlertDialog.Builder(getBase());
        builder.setTitle(R.string.sjc_select_number_call);
        builder.setItems(numbers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CONFIG.CALL.startCall(getActivity(), numbers[which]);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each swipe re-removes every pending item, so deletions pile up under one bar whose plural
     * text uses the total, e.g. three swipes give quantity 3.
     */
    final void showUndoBar() {
        removeItemMess();
        String undoBartext = getResources().getQuantityString(R.plurals.sjc_str_delete_sms, mListDeleteItem.size(), mListDeleteItem.size());

        // The bar is built once with a 5000 ms duration and reused; only its message and listener
        // are reset on each show.
        if (undobar == null) {
            undobar = new UndoBar.Builder(getBase())
                    .setListener(this)
                    .setStyle(UndoBar.Style.LOLLIPOP)
                    .setUndoColor(getResources().getColor(R.color.sjc_bg_undo_bar))
                    .setAlignParentBottom(true)
                    .create();
            undobar.setDuration(5000);
        }
        undobar.setMessage(undoBartext);
        undobar.setListener(this);
        undobar.show();
        ((MainActivity) getActivity()).showFakeUndoBar();
    }

    /**
     * Any component can call this, but only fragments whose view is alive have the receiver
     * registered to hear it.
     */
    public static void updateFuture(Context context) {
        context.sendBroadcast(new Intent("update_future"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from ConvActivity triggers a reload; a cancelled screen leaves the list
        // as it is.
        if (resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getArguments();
        context = getBase();

        View root = inflater.inflate(R.layout.sjc_fr_future_scheduler, container, false);
        mListView = (ListView) root.findViewById(R.id.list_mess_scheduler);
        mDb = DbHelper.getInstance(context);

        // Group 1 is the default until an item click loads the group of a specific message.
        mGroup = mDb.getGroup(1L);
        mEmptyView = (TextView) root.findViewById(R.id.sjc_alert_empty);
        mEmptyView.setTypeface(getBase().getFontFact());

        mSmsHelper = SmsHelperFactory.get(context);
        mListView.setEmptyView(mEmptyView);
        mListMessScheduler.addAll(mDb.getScheduledMessagesExceptSecret());
        mAdapter = new AdapterMessScheduler(this, context, mListMessScheduler);
        // SwipeActionAdapter wraps mAdapter for swipe handling, so both must be notified when data
        // changes, as refreshData does.
        mAdapterTemp = new SwipeActionAdapter(mAdapter);
        mAdapterTemp.setListView(mListView);
        mListView.setAdapter(mAdapterTemp);

        mListView.setOnItemClickListener(this);

        setHasOptionsMenu(true);

        // swipe backgrounds: left (-1) and right (1)
        mAdapterTemp.addBackground(-1, R.layout.sjc_row_swipe_delete).addBackground(1, R.layout.sjc_row_swipe_call);
        mAdapterTemp.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position) {
                return true;
            }

            @Override
            public boolean shouldDismiss(int position, int direction) {
                // Only left swipes dismiss the row; a right swipe places a call and the row stays
                // in place.
                return direction == -1 || direction == -2;
            }

            @Override
            public void onSwipe(int[] positionList, int[] directionList) {
                // positionList and directionList are parallel, one entry per swiped row.
                for (int i = 0; i < positionList.length; i++) {
                    int direction = directionList[i];
                    int position = positionList[i];
                    Mess mess = (Mess) mAdapter.getItem(position);
                    switch (direction) {
                        case -1:
                        case -2: {
                            // The contains check keeps a message from being queued twice, so the
                            // undo count stays correct.
                            if (!mListDeleteItem.contains(mess)) {
                                mListDeleteItem.add(mess);
                            }
                            showUndoBar();
                            break;
                        }
                        case 1:
                        case 2: {
                            if (mess != null) {
                                // A single number is called directly; several ';'-joined numbers
                                // open the picker dialog.
                                if (!mess.number.contains(";")) {
                                    CONFIG.CALL.startCall(FutureFragment.this.getActivity(), mess.number);
                                } else {
                                    showDialogSelectCall(mess);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });

        // Registered on every view creation and paired with the unregister in onDestroyView, so
        // updates only arrive while the view exists.
        IntentFilter filter = new IntentFilter("update_future");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        return root;
    }

    @Override
    public void onDestroyView() {
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * This is where swiped messages are really deleted; afterwards the pending list is emptied and
     * the placeholder undo bar hidden, with any failure of the MainActivity cast ignored.
     */
    @Override
    public void onHide() {
        deleteMess();
        mListDeleteItem.clear();
        mAdapter.notifyDataSetChanged();
        try {
            ((MainActivity) getActivity()).hideFakeUndoBar();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions outside the adapter's range are ignored.
        if (position < 0 || position >= parent.getCount()) {
            return;
        } else {
            Mess mess = (Mess) mAdapter.getItem(position);
            // A negative threadId means the message has no thread to open, so the user gets a
            // toast instead.
            if (mess.threadId >= 0) {
                Intent intent = new Intent(getActivity(), ConvActivity.class);
                mGroup = mDb.getGroup(mess.groupdId);
                intent.putExtra("mGroup", mGroup);
                intent.putExtra("_id", -1);
                // The group decides where the Conv comes from: the app database thread, or the
                // device thread read through getConv.
                if (mGroup.isSaveToDb()) {
                    intent.putExtra("conv", mDb.getThread(mess.threadId));
                } else {
                    intent.putExtra("conv", getConv(mSmsHelper.getThreadById(mess.threadId)));
                }
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(context, R.string.sjc_toast_empty_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu here removes every option item while this fragment is shown.
        menu.clear();
    }

    @Override
    public void onUndo(Parcelable token) {
        Toast.makeText(context, R.string.sjc_undone, Toast.LENGTH_SHORT).show();
        refreshData();
        mListDeleteItem.clear();
        try {
            ((MainActivity) getActivity()).hideFakeUndoBar();
        } catch (Throwable e) {

        }
    }

    class AdapterMessScheduler extends ArrayAdapter {

        final FutureFragment fragment;
        /**
         * Holds up to 10 decoded MMS images keyed by their Mess; a miss starts a new background
         * load.
         */
        LruCache mMmsAttachmentCache = new LruCache(10);
        private LayoutInflater mInflater;
        private final ImageLoader mImageLoader;

        public AdapterMessScheduler(final FutureFragment fragment, final Context context, ArrayList dataMessageScheduler) {
            super(context, 0, 0, dataMessageScheduler);
            this.fragment = fragment;
            mInflater = LayoutInflater.from(context);

            // Avatars are drawn by getFutureSquaredIcon using the fragment's current group color;
            // a failure is printed and yields a null bitmap.
            mImageLoader = new ImageLoader(context, Util.getListPreferredItemHeight(context)) {
                @Override
                protected Bitmap processBitmap(Object data) {
                    Mess mess = (Mess) data;

                    Bitmap bitmap = null;
                    try {
                        bitmap = mess.getFutureSquaredIcon(context, fragment.mGroup.color, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    return bitmap;
                }
            };
            // The context is cast to Activity here, so the adapter must be given an Activity
            // context.
            mImageLoader.addImageCache(((Activity) context).getFragmentManager(), 0.2f);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row inflates its layout and gets a ViewHolder that tags itself onto the view;
            // a recycled row reads that tag back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.sjc_item_mess_scheduler, parent, false);
                holder = new ViewHolder(this, convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Mess item = (Mess) this.getItem(position);
            // Display names are resolved lazily, only for messages not yet marked loaded.
            if (!item.loaded) {
                item.getNameDisplay(fragment.context);
            }
            mImageLoader.loadImage(item, holder.avatar);

            // With no name the raw number is shown; a named message with several ';'-joined
            // numbers uses a formatted string instead of the bare name.
            if (TextUtils.isEmpty(item.name)) {
                holder.address.setText(item.number);
            } else {
                if (item.number.contains(";")) {
                    holder.address.setText(fragment.getString(R.string.sjc_empty_message, item.name));
                } else {
                    holder.address.setText(item.name);
                }
            }
            holder.date.setText(DateUtils.getRelativeTimeSpanString(item.getDate()));
            holder.body.setText(item.body);


            // Only image content types get a thumbnail; every other row hides the attachment view.
            if (!TextUtils.isEmpty(item.attachmentCt) && item.attachmentCt.startsWith("image")) {
                Bitmap result = (Bitmap) mMmsAttachmentCache.get(item);
                if (result != null) {
                    holder.attachment.setImageBitmap(result);
                    holder.attachment.setVisibility(View.VISIBLE);
                } else {
                    // On a cache miss the view stays hidden while the image is decoded off the UI
                    // thread; a non-null result is cached and the adapter refreshed, so the next
                    // getView finds it, while a null result is not cached and the load is retried
                    // on the next bind.
                    holder.attachment.setVisibility(View.GONE);
                    new AsyncTask<Mess, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Mess... params) {
                            return Util.getMmsImage(fragment.context, params[0].attachmentId, params[0].attachmentData, true);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            if (result != null) {
                                mMmsAttachmentCache.put(item, result);
                                AdapterMessScheduler.this.notifyDataSetChanged();
                            }
                        }
                    }.execute(item);
                }
            } else {
                holder.attachment.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    // Views holder
    static class ViewHolder {
        final AdapterMessScheduler adapter;
        public ImageView avatar;
        public TextView address;
        public TextView body;
        public TextView date;
        public TextView days;
        public View root;
        public ImageView attachment;

        public ViewHolder(AdapterMessScheduler adapter, View root) {
            this.adapter = adapter;
            avatar = (ImageView) root.findViewById(R.id.avatar);
            body = (TextView) root.findViewById(R.id.body);
            date = (TextView) root.findViewById(R.id.date);
            days = (TextView) root.findViewById(R.id.days);
            address = (TextView) root.findViewById(R.id.address);
            attachment = (ImageView) root.findViewById(R.id.mms_attachment);
            this.root = root;

            root.setTag(this);
        }
    }
}
