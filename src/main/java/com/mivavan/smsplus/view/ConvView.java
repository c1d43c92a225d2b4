/*
 * Shows one SMS/MMS conversation as a list of chat bubbles and lets the user copy, forward,
 * inspect, delete and resend messages. Messages come either from the device message store through
 * SmsHelper or, when the group saves to its own database, from DbHelper tables. Loading starts
 * only after both setConversation has supplied group and conv and onFinishInflate has found the
 * list; whichever of the two comes second starts a single background query, and its cursor feeds
 * the inner ConvAdapter. The adapter's ViewHolder binds each row by peeking at the neighbouring
 * cursor rows to group bubbles and place day headers, and it keeps MMS data and images in LRU
 * caches. Selection runs through the list's modal multi-choice mode: the adapter keeps the
 * selected positions, and the action menu handlers read those rows back from the cursor.
 */
package com.mivavan.smsplus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.LruCache;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.chathead.ConvWrapper;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.mms.Settings;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.ObService;
import com.mivavan.smsplus.receiver.SmsMmsReceiver;
import com.mivavan.smsplus.style.ColorUtil;
import com.mivavan.smsplus.style.FormatUtil;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.box.FutureFragment;
import com.mivavan.smsplus.util.AsyncTaskCompat;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.LinkMovementMethod;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;
import com.mivavan.smsplus.util.Util;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ConvView extends LinearLayout implements AbsListView.MultiChoiceModeListener {

    /**
     * Context from the constructor, used for system services, resources, toasts and queries
     * throughout the view.
     */
    Context context;
    /**
     * Null until setConversation runs. A threadId or id of -1 marks a conversation that is not yet
     * stored; notifyDataSetChangedIsDb and updateIdConvNew replace those values.
     */
    Conv conv = null;
    /**
     * Chooses the storage back end through isSaveToDb(). Its type selects avatar and number
     * colours, and its id goes into send intents and into rows of the app database.
     */
    Group group;
    SmsHelper mSms;
    DbHelper mDb;
    /**
     * Avatar of the other party. setConversation sets it from conv.getIcon, and it is drawn on
     * incoming rows that begin a run of bubbles.
     */
    Drawable mYourAvatar;
    ListView mListView;
    /**
     * Set in onFinishInflate once mListView exists; loadConversation needs it together with a
     * non-null conv.
     */
    private boolean layoutReady = false;
    /**
     * Non-null while the multi-choice menu is open. During that time onItemClick ignores taps and
     * bind removes the link movement method, so taps select rows instead.
     */
    protected ActionMode mActionMode = null;
    /**
     * True only while an activity is attached; it controls whether the remove action appears in
     * the selection menu.
     */
    private boolean mWritable = false;
    ComposeView mComposeView;
    /**
     * Owner avatar for outgoing rows: the owner's photo, rounded, or a round initial when there is
     * no photo or loading it throws.
     */
    Drawable mMyAvatar;
    /**
     * Round check-mark avatar shown on selected rows, tinted with mSelectedColor.
     */
    TextDrawable mSelectedAvatar;
    /**
     * Multiply tint for selected bubbles: the darkened conversation colour when the toolbar is
     * filled, otherwise a fixed holo blue.
     */
    int mSelectedColor;
    ConvAdapter mAdapter;
    BaseActivity activity;
    /**
     * Bubble padding in pixels; onFinishInflate replaces the 16 with the bubble_padding dimension.
     */
    int padding = 16;
    /**
     * Search text that is highlighted in message bodies and scrolled to after loading; an empty
     * value means no highlight and no scroll.
     */
    String textQuery = "";
    /**
     * Held true only during the synthetic click in clickItemWhenFist, so that onItemClick returns
     * before it can resend a message or open an attachment.
     */
    boolean longClickItem = false;
    /**
     * While true, ConvAdapter.isEnabled reports every row as disabled; a long press on message
     * text sets it for 601 ms.
     */
    boolean mNotEnable = false;
    /**
     * Guards loadConversation so that the adapter and query are set up once, even though two
     * methods call it.
     */
    private boolean loaded = false;
    private ConvWrapper.MyBackPress myBackPress;

    private ConvItem mOwner;

    /**
     * When true, releasing the back key goes to myBackPress and key events are reported as
     * handled.
     */
    private boolean listerBack;
    private int mVisibleThreshold = 1; 
    /**
     * Largest totalItemCount the scroll listener has seen.
     */
    int mPreviousTotal = 0;

    /**
     * Every constructor runs init, so the helpers and the owner avatar exist before inflation
     * finishes.
     */
    public ConvView(Context context) {
        super(context);
        init(context);
    }

    public ConvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConvView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ConvView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Selects a row as if it had been long-pressed. longClickItem is raised around
     * performItemClick so that the click listener returns at once. setItemChecked(pos, true) then
     * opens the action mode, because the list is in modal choice mode, and reaches
     * onItemCheckedStateChanged, which toggles the row in the adapter's selection.
     */
    final void clickItemWhenFist(int pos) {
        Logging.e("clickItemWhenFist %s", pos);
        longClickItem = true;
        mListView.performItemClick(mListView, pos, mListView.getItemIdAtPosition(pos));
        longClickItem = false;
        mListView.setItemChecked(pos, true);
    }

    /**
     * Converts a timestamp to milliseconds. A value that divides into the current time more than
     * 100 times is treated as too small and multiplied by 1000. With now at 3,000,000,000 and a
     * date of 2,000,000 the ratio is 1500, so 2,000,000,000 is returned. A date of 2,900,000,000
     * gives a ratio of 1 and is kept. Values of 1000 or less are returned unchanged, and that
     * check also keeps the division away from zero.
     */
    final long convertDateMms(long date) {
        if ((date > 1000) && ((int) (System.currentTimeMillis() / date) > 100)) {
            date *= 1000;
        }
        return date;
    }

    /**
     * Puts plain text on the system clipboard under a fixed label, replacing whatever was there
     * before.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Collects each contact's number in list order, one array slot per ConvItem; resentMMS uses
     * the result to address MMS recipients.
     */
    final String[] getArrayAddress(ArrayList<ConvItem> listContacts) {
        int count = listContacts.size();
        String[] numers = new String[listContacts.size()];
        for (int i = 0; i < count; i++) {
            numers[i] = listContacts.get(i).getNumber();
        }
        return numers;
    }

    /**
     * Bubble colour for incoming rows and for the action bar. Without a conversation it falls back
     * to the bubble colour resource. A conversation colour of -1 means none is set, and the first
     * number's colour for the group type is used instead, so conv must then hold at least one
     * number.
     */
    final int getConvResolvedColor() {
        int color;
        if (conv == null) {
            color = context.getResources().getColor(R.color.im_lhs_bubble_color);
        } else {
            color = conv.getResolvedColor();
            if (color == -1) {
                color = conv.getListNumbers().get(0).getResolvedColor(group.type);
            }
        }
        return color;
    }

    /**
     * Round placeholder showing the first character of the owner's name on a light grey fill,
     * drawn in the body text colour.
     */
    private Drawable getMyNameDrawable() {
        return TextDrawable.builder(context).beginConfig()
                .textColor(getResources().getColor(R.color.im_body_text)).endConfig()
                .buildRound(NumberUtil.extractFirstChar(mOwner.name, ""), 0xffe5e5e5);
    }

    /**
     * Opens the owner photo through the content resolver, decodes it safely and rounds it.
     * Failures propagate to init, which then uses the name drawable instead.
     */
    private Drawable getMyPhotoDrawable() throws IOException {
        Uri myPhotoUri = Uri.parse(mOwner.photoUri);
        InputStream input = context.getContentResolver().openInputStream(myPhotoUri);
        Bitmap my = BitmapUtil.getSafeBitmap(context, input);
        if (input != null) input.close();
        Drawable dr = new BitmapDrawable(context.getResources(),
                BitmapUtil.getRoundedBitmap(my));
        return dr;
    }

    /**
     * Adds a background span to every match of query in content. Matching runs on a folded copy of
     * content (decomposed to NFD, combining marks removed, lower-cased), while query is used
     * exactly as given, so it must already be lower case and without accents to match. For content
     * "Café" and query "cafe" the folded text is "cafe" and the span covers 0 to 4 of the
     * original. Offsets are clamped to the length of content, each search resumes after the
     * previous match, and a colour of 0 selects the undefined-contact colour resource.
     */
    public static CharSequence highlight(Context context, String query, String content, int highlightColor) {
        if (TextUtils.isEmpty(query)) return content;
        String queryLowCase = content;
        String temp2 = Normalizer.normalize(queryLowCase, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String temp3 = pattern.matcher(temp2).replaceAll("");
        String temp4 = temp3.toLowerCase();
        int indexOf = temp4.indexOf(query);
        if (indexOf < 0) return content;
        Spannable ret = new SpannableString(content);
        while (indexOf >= 0) {
            int start = Math.min(indexOf, content.length());
            int end = Math.min(indexOf + query.length(), content.length());
            int color = highlightColor == 0 ? context.getResources().getColor(R.color.quick_contact_undefined_color) : highlightColor;
            ret.setSpan(new BackgroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            indexOf = temp4.indexOf(query, end);
        }
        return ret;
    }

    /**
     * Shared by all constructors: fetches both storage helpers and the owner record, then builds
     * the owner avatar. Any Throwable while reading the photo falls back to the initial drawable.
     */
    private void init(Context context) {
        this.context = context;
        mSms = SmsHelperFactory.get(context);
        mDb = DbHelper.getInstance(context);
        mOwner = DbHelper.getOwnerInfo(context);
        if (!TextUtils.isEmpty(mOwner.photoUri)) {
            try {
                mMyAvatar = getMyPhotoDrawable();
            } catch (Throwable e) {
                mMyAvatar = getMyNameDrawable();
            }
        } else {
            mMyAvatar = getMyNameDrawable();
        }
    }

    /**
     * Runs once: when conv is set, the layout is inflated and nothing has loaded yet. Both
     * setConversation and onFinishInflate call it, so the order of those two calls does not
     * matter. It installs the row click handler, attaches an adapter with no cursor, and queries
     * the messages on the thread pool.
     */
    private void loadConversation() {
        if (conv != null && layoutReady && !loaded) {
            loaded = true;
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Taps during a synthetic long-press click, or while rows are being selected,
                    // do nothing here.
                    if (longClickItem || mActionMode != null) {
                        return;
                    }
                    Cursor cursor = mAdapter.getCursor();
                    if (DbHelper.isInvalidCursor(cursor)) return;
                    cursor.moveToPosition(position);
                    // Column 3 holds the message type. Type 5 leads to a resend below; other types
                    // only open MMS attachments.
                    int type = cursor.getInt(3);
                    Mess mess;
                    // App-database rows are read by index 0 to 11 into a full message, with the
                    // date passed through convertDateMms.
                    if (group.isSaveToDb()) {
                        Mess.Builder builder = new Mess.Builder();

                        builder.setId(cursor.getLong(0));             //id
                        builder.setBody(cursor.getString(1));       //body
                        builder.setDate(convertDateMms(cursor.getLong(2)));             //date
                        builder.setType(cursor.getInt(3));           // type
                        builder.setThreadId(cursor.getLong(4));        //thread id
                        builder.setNumber(cursor.getString(5));                    //number
                        builder.setState(cursor.getInt(6));   //state
                        builder.setAttachmentCt(cursor.getString(7));           //mimstype
                        builder.setAttachmentID(cursor.getLong(8));         //attachmentId
                        builder.setAttachmentData(cursor.getString(9));      //path attach data
                        builder.setGroupId(cursor.getLong(10));
                        builder.setIdOnDevice(cursor.getLong(11));
                        mess = builder.build();

                    } else {

                        // Device rows provide id, body, date and type in columns 0 to 3, and the
                        // row id also serves as the id on the device.
                        final long id_mess = cursor.getLong(0);
                        if (!isMms(cursor)) {

                            Mess.Builder builder = new Mess.Builder();
                            builder.setId(id_mess);
                            builder.setBody(cursor.getString(1));
                            builder.setDate(cursor.getLong(2));
                            builder.setType(cursor.getInt(3));
                            builder.setIdOnDevice(id_mess);
                            builder.setMMS(false);
                            mess = builder.build();

                        } else {

                            // Reuses the MMS that bindMms cached under the same "<id> mms" key.
                            // Otherwise it builds one and loads its parts from the device store
                            // before continuing.
                            mess = mAdapter.mMmsCache.get(id_mess + " mms");
                            if (mess == null) {
                                Mess.Builder builder = new Mess.Builder();
                                builder.setId(id_mess);
                                mess = builder.build();
                                mess.setDate(cursor.getLong(2));
                                mess.type = cursor.getInt(3);
                                mess.isMms = true;
                                mess.loadMMSFromDefault(mSms);
                            }
                            // These fields are set on cached and new messages alike, because
                            // resending and viewing attachments need the device id, thread and
                            // group.
                            mess.isMms = true;
                            mess.idMessOnDevice = id_mess;
                            mess.threadId = conv.threadId;
                            mess.groupdId = group.id;
                        }
                    }

                    // Type 5 rows are resent. For every other type only MMS rows react, by showing
                    // their image.
                    if (type == 5) {
                        resend(mess);
                    } else {
                        if (mess.isMms) Util.showAttachImage(context, mess);
                    }
                }
            });
            // The adapter starts with a null cursor, so the list stays empty until the query
            // finishes.
            mAdapter = new ConvAdapter(this, context, null);
            mListView.setAdapter(mAdapter);
            new AsyncTask<Conv, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Conv... params) {
                    // A failed device query returns a null cursor, which onPostExecute treats like
                    // an empty conversation.
                    if (!group.isSaveToDb()) {
                        try {
                            return SmsHelperFactory.get(context).queryConversation(conv.threadId);
                        } catch (Throwable e) {
                            return null;
                        }
                    }
                    return mDb.getSecretMessCursor(conv.threadId, group.id);
                }

                @Override
                protected void onPostExecute(Cursor result) {
                    try {
                        // changeCursor also closes the previous cursor. An empty or missing result
                        // opens the keyboard so the user can start writing. Errors here are
                        // swallowed, and moveToQuery still runs.
                        mAdapter.changeCursor(result);
                        if (result == null || result.getCount() == 0) {
                            mComposeView.setShowKeyBoard();
                        }
                    } catch (Throwable e) {
                    }
                    moveToQuery();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conv);
        }
    }

    /**
     * Waits 300 ms after loading, then scrolls to the first row whose body contains textQuery. A
     * result of -1 from the adapter means no match, and nothing scrolls. Any error is only
     * printed.
     */
    final void moveToQuery() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(textQuery)) {

                        int posto = mAdapter.getPositonTextQuery(textQuery);
                        Logging.e("textQuery %s,%s", textQuery, posto);
                        if (posto != -1) {
                            scrollMyListViewToPositon(posto);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    /**
     * Forwards a back press to the registered callback, if one is set.
     */
    private void onBackKeyPressed() {
        if (myBackPress != null) {
            myBackPress.callbackCall();
        }
    }

    /**
     * Deletes the whole conversation after confirmation. App-database threads are deleted by
     * conv.id. Device threads are deleted by threadId: first the thread, then all of its SMS and
     * MMS. When an activity is attached, listeners are notified and the activity finishes. A
     * missing context, group or conv makes the call a no-op.
     */
    final void onDeleteThread() {
        if (context == null) return;
        if (group == null) return;
        if (conv == null) return;

        if (group.isSaveToDb()) { // xoa trong secret
            DbHelper db = DbHelper.getInstance(context);
            db.deleteSecretThread(conv.id);
        } else {
            SmsHelper db = SmsHelperFactory.get(context);
            db.deleteThread(conv.threadId);
            db.deleteAllSmsMMs(conv.threadId);
        }
        if (activity != null) {
            SmsApp.sendBroadcastUpdate(context, group, conv.id);
            activity.finish();
        }
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears mActionMode and the selection.
     */
    final void releaseActiobMode() {
        if (mActionMode != null) mActionMode.finish();
    }

    /**
     * Resends a message whose body may hold <ADDRESS> and <MAP_URL> placeholders, filling them
     * from the current location first. An empty body becomes a single space so the later steps
     * have text to send.
     */
    final void resend(final Mess mess) {
        if (mess == null || conv == null) {
            return;
        }
        if (!TextUtils.isEmpty(mess.body)) mess.body = mess.body;
        else mess.body = " ";

        String body = mess.body;
        if (body.contains("<ADDRESS>") || body.contains("<MAP_URL>")) {
            // With both placeholders present, the link callback only substitutes the URL and the
            // address callback sends the message. The sent body therefore holds the link only when
            // getLocationLink ran before getAddress. An empty address or a failed request shows
            // the location-not-found toast and sends nothing.
            if (body.contains("<ADDRESS>") && body.contains("<MAP_URL>")) {
                @SuppressWarnings("unused")
                SmsLocationConnectionCallbacks getAddress = new SmsLocationConnectionCallbacks
                        (context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {

                            @Override
                            public void getLocationLink(String location) {
                                if (!TextUtils.isEmpty(location)) {
                                    mess.body = mess.body.replace("<MAP_URL>", location);
                                }
                            }

                            @Override
                            public void getAddress(String address) {
                                if (!TextUtils.isEmpty(address)) {
                                    mess.body = mess.body.replace("<ADDRESS>", address);
                                    // The address is non-empty on this branch, so the flag is
                                    // false and the message goes out.
                                    resentMess(mess, TextUtils.isEmpty(address));
                                } else {
                                    resentMess(mess, true);
                                }
                            }

                            @Override
                            public void failRequest() {
                                resentMess(mess, true);
                            }
                        });
            } else if (body.contains("<ADDRESS>")) {
                // Address only: the link callback is ignored, and the address callback alone
                // decides between sending and showing the toast.
                @SuppressWarnings("unused")
                SmsLocationConnectionCallbacks getAddress = new SmsLocationConnectionCallbacks
                        (context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {

                            @Override
                            public void getLocationLink(String location) {
                            }

                            @Override
                            public void getAddress(String address) {
                                if (!TextUtils.isEmpty(address)) {
                                    mess.body = mess.body.replace("<ADDRESS>", address);
                                    resentMess(mess, TextUtils.isEmpty(address));
                                } else {
                                    resentMess(mess, true);
                                }
                            }

                            @Override
                            public void failRequest() {
                                resentMess(mess, true);
                            }
                        });

            } else if (body.contains("<MAP_URL>")) {
                // Map link only: the link callback sends the message, and an empty link is
                // reported as a failure.
                @SuppressWarnings("unused")
                SmsLocationConnectionCallbacks getAddress = new SmsLocationConnectionCallbacks
                        (context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {

                            @Override
                            public void getLocationLink(String location) {
                                if (!TextUtils.isEmpty(location)) {
                                    mess.body = mess.body.replace("<MAP_URL>", location);
                                }
                                resentMess(mess, TextUtils.isEmpty(location));
                            }

                            @Override
                            public void getAddress(String address) {
                            }

                            @Override
                            public void failRequest() {
                                resentMess(mess, true);
                            }
                        });
            }
        } else {
            // Without placeholders the message is sent at once.
            resentMess(mess, false);
        }

    }

    /**
     * Sends an SMS again and tracks the outcome through onTextSendListener. A failure stores type
     * 5; a success stores type 4 and reloads the list. An empty body is only logged.
     */
    private void resendSms(final Mess mess) {
        if (TextUtils.isEmpty(mess.body)) {
            Logging.e("sms %s", mess.body);
            return;
        }

        CONFIG.OnTextSendListener onTextSendListener = new CONFIG.OnTextSendListener() {
            @Override
            public void onTextSend(boolean sent, String message) {
                if (!sent) {
                    mess.type = 5;
                    updateSms(mess);
                } else {
                    mess.type = 4;
                    updateSms(mess);
                    notifyDataSetChangedIsDb(false);
                }
            }
        };
        // A body that fits in one part, or a missing SmsManager, takes the single-part path; for a
        // longer body, divideMessage decides the parts.
        SmsManager smsManager = SmsManager.getDefault();
        if (smsManager == null || smsManager.divideMessage(mess.body).size() <= 1) {

            // The action ends in the message id, so the sent and delivery PendingIntents of
            // different messages stay distinct. The extras tell SmsMmsReceiver which message,
            // conversation and group to update.
            Intent _intent1 = new Intent(context, SmsMmsReceiver.class);
            _intent1.setAction("com.rootuninstaller.ACTION_SENT_" + mess.id)
                    .putExtra("_id", mess.id);
            _intent1.putExtra("conv", conv.id);
            _intent1.putExtra("mGroup", group.id);
            PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, _intent1, 0);

            Intent _intent2 = new Intent(context, SmsMmsReceiver.class);
            _intent2.setAction("com.rootuninstaller.ACTION_DELIVERY_" + mess.id)
                    .putExtra("_id", mess.id);
            _intent2.putExtra("conv", conv.id);
            _intent2.putExtra("mGroup", group.id);
            // Only the delivery intent carries the contact name and number.
            _intent2.putExtra("name", conv.getDisplayLabel(context));
            _intent2.putExtra("_number", conv.getNumber());
            PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, _intent2, 0);
            try {
                Logging.e("send to address %s", conv.getAddressGet());
                CONFIG.SMSMMS.sendSMSTextWithChoiceModeIfAny(context, conv.getNumber(), null, mess.body, pi1, pi2, onTextSendListener);

            } catch (Throwable e) {
                // A throw while sending marks the message as failed (type 5), stores it and tells
                // the user.
                mess.type = 5;
                Toast.makeText(context, R.string.send_fail, Toast.LENGTH_SHORT).show();
                updateSms(mess);
                e.printStackTrace();
            }
        } else {
            ArrayList<String> arrayList = smsManager.divideMessage(mess.body);
            ArrayList<PendingIntent> sendList = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveryList = new ArrayList<PendingIntent>();
            Intent _intent1 = new Intent(context, SmsMmsReceiver.class);
            _intent1.setAction("com.rootuninstaller.ACTION_SENT_" + mess.id)
                    .putExtra("_id", mess.id);
            _intent1.putExtra("conv", conv.id);
            _intent1.putExtra("mGroup", group.id);
            PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, _intent1, 0);

            Intent _intent2 = new Intent(context, SmsMmsReceiver.class);
            _intent2.setAction("com.rootuninstaller.ACTION_DELIVERY_" + mess.id)
                    .putExtra("_id", mess.id);
            _intent2.putExtra("conv", conv.id);
            _intent2.putExtra("mGroup", group.id);
            _intent2.putExtra("name", conv.getDisplayLabel(context));
            _intent2.putExtra("_number", conv.getNumber());
            PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, _intent2, 0);
            try {
                // The same sent and delivery intents are repeated once per part, so each list has
                // as many entries as arrayList.
                for (int k = 0; k < arrayList.size(); k++) {
                    sendList.add(k, pi1);
                    deliveryList.add(k, pi2);
                }
                CONFIG.SMSMMS.sendSMSMultipartTextWithChoiceModeIfAny(context, conv.getNumber(), null,
                        arrayList, sendList, deliveryList, onTextSendListener);
            } catch (Throwable e) {
                e.printStackTrace();
                mess.type = 5;
                updateSms(mess);
                Toast.makeText(context, R.string.send_fail, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends an MMS. It is first stored as type 4 so the list shows it as sending, and
     * app-database messages also register a retry listener with ObService. The send itself runs on
     * a new thread, while the list reload at the end runs immediately on the caller's thread.
     */
    private void resentMMS(final Mess mess) {

        mess.type = 4;
        if (group.isSaveToDb()) {
            mDb.insertOrUpdateSecretMess(mess);
            ObService.setListernerMMsRetry(context, mess.id);
        } else {
            mSms.insertOrUpdateMms(mess);
        }
        new Thread(new Runnable() {
            public void run() {

                // MMSC, proxy and port come from the app's Settings and are copied into the
                // send_message library's Settings.
                Settings sendSettings = Settings.get(context);
                com.klinker.android.send_message.Settings settings = new com.klinker.android.send_message.Settings();
                settings.setMmsc(sendSettings.getMmsc());
                settings.setProxy(sendSettings.getMmsProxy());
                settings.setPort(sendSettings.getMmsPort());
                new Transaction(context, settings);
                String numbers[] = getArrayAddress(conv.getListNumbers());
                Logging.e("number %s", numbers[0]);
                Message message;
                // One recipient uses the single-address constructor and several use the array
                // form; the first number is logged in either case.
                if (numbers.length <= 1) {
                    message = new Message(mess.body, numbers[0]);
                } else {
                    message = new Message(mess.body, numbers);
                }
                // The image is fetched again from the stored attachment. A null result sends text
                // only, and empty text is replaced by a single space.
                Bitmap image = Util.getMmsImage(context, mess.attachmentId, mess.attachmentData, false);
                if (image != null) message.setImage(image);
                if (TextUtils.isEmpty(message.getText())) {
                    message.setText(" ");
                }
                // The thread id is passed only when groupdId is 1 or less; otherwise -1 is passed.
                // For device messages, the old MMS record is deleted after the send call returns.
                Util.sendMMS(context, sendSettings, message, mess.groupdId <= 1 ? mess.threadId : -1);
                if (!group.isSaveToDb()) mSms.deleteMMS(mess.id);
            }
        }).start();
        notifyDataSetChangedIsDb(false);
    }

    /**
     * Sends a resend down the MMS or SMS path. A true flag shows the location-not-found toast and
     * stops there.
     */
    final void resentMess(final Mess mess, boolean isFailGetAddress) {
        if (isFailGetAddress) {
            Toast.makeText(context, R.string.location_not_found,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (mess.isMms) {
            resentMMS(mess);
        } else {
            resendSms(mess);
        }
    }

    /**
     * Posting to the list delays the scroll until pending layout, such as a new cursor, has run;
     * errors are logged.
     */
    final void scrollMyListViewToPositon(final int positon) {
        mListView.post(new Runnable() {

            @Override
            public void run() {
                try {
                    mListView.smoothScrollToPosition(positon);
                } catch (Throwable e) {
                    Logging.e(e);
                }
            }
        });

    }

    /**
     * Stores the message in the device store or in the app database, matching the group's storage.
     */
    final void updateSms(Mess mess) {
        if (!group.isSaveToDb()) mSms.insertOrUpdateSms(mess);
        else {
            mDb.insertOrUpdateSecretMess(mess);
        }
    }

    /**
     * Copies body column 1 of the selected rows. A single row is copied as it is; several rows are
     * joined in the order they were selected, each followed by a newline. The toast shows even
     * when nothing was copied.
     */
    protected void copySelectedItem() {
        ArrayList<Integer> list = mAdapter.getSelectedPos();
        int count = list.size();
        Cursor cursor = mAdapter.getCursor();
        if (count == 1) {
            cursor.moveToPosition(list.get(0));
            copyToClipboard(cursor.getString(1));
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(list.get(i));
                builder.append(cursor.getString(1)).append("\n");
            }
            if (builder.length() > 0) {
                copyToClipboard(builder.toString());
            }
        }
        Toast.makeText(context, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the keyboard and asks for confirmation; without a live activity, no dialog is shown.
     */
    public void deleteThread() {
        Util.hiddenKeyBoard(ConvView.this);
        DialogFragment dialogThreadConfirm = new DeleteThreadConfirm(ConvView.this);
        if (activity == null || activity.isFinishing()) return;
        dialogThreadConfirm.show(activity.getSupportFragmentManager(), DeleteThreadConfirm.class.getSimpleName());
    }

    /**
     * Shows message details only when exactly one row is selected. Type 1 uses the "from" and
     * "received" labels and other types use "to" and "sent". The address is always the
     * conversation's, and the date goes through convertDateMms.
     */
    protected void detailSelectedItem() {

        ArrayList<Integer> list = mAdapter.getSelectedPos();
        int count = list.size();
        Cursor cursor = mAdapter.getCursor();
        if (count == 1) {
            Util.hiddenKeyBoard(ConvView.this);
            cursor.moveToPosition(list.get(0));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.detail_title);
            String msg = context.getString(R.string.message_type_label,
                    isMms(cursor) ? context.getString(R.string.message_type_mms) :
                            context.getString(R.string.message_type_sms));
            String address = context.getString(
                    cursor.getInt(3) == 1 ? R.string.sent_type_label_from :
                            R.string.sent_type_label_to, conv.getDisplayLabel(context));
            address += "\n" + context.getString(R.string.phone_number_label, conv.getAddressGet()) + "\n";

            String sentDate = context.getString(cursor.getInt(3) == 1 ? R.string.received_label :
                    R.string.sent_label, DateUtils.formatDateTime(context,
                    convertDateMms(cursor.getLong(2)),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_MONTH
            ));
            builder.setMessage(msg + "\n" + address + sentDate)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            Dialog dialog = builder.create();
            if (activity == null || activity.isFinishing()) return;
            dialog.show();
        }
    }

    /**
     * Releasing the back key calls myBackPress only when listerBack is set, and reports the event
     * as handled with the same flag. Releasing the menu key always calls it and reports the event
     * as unhandled. Every other event returns listerBack as its handled result.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isListerBack()) {
                    onBackKeyPressed();
                }
                return isListerBack();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                onBackKeyPressed();
                return false;
            }
        }
        return isListerBack();
    }

    /**
     * Shares one selected message. An SMS shares its body text. An MMS is rebuilt from the
     * app-database columns or loaded from the device store, then shared with its attachment path
     * when Util.getPathShare finds one, and as plain text otherwise.
     */
    protected void forwardSelectedItem() {
        ArrayList<Integer> list = mAdapter.getSelectedPos();
        int count = list.size();
        Cursor cursor = mAdapter.getCursor();
        if (count == 1) {
            cursor.moveToPosition(list.get(0));
            if (!isMms(cursor)) {
                Util.shareMess(cursor.getString(1), "", context);
            } else {
                Mess mms;
                if (group.isSaveToDb()) {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setId(cursor.getLong(0));
                    builder.setAttachmentData(cursor.getString(9));
                    builder.setAttachmentCt(cursor.getString(7));
                    builder.setAttachmentID(cursor.getLong(8));
                    mms = builder.build();
                    mms.setDate(cursor.getLong(2));
                    mms.type = cursor.getInt(3);
                    mms.body = cursor.getString(1);
                    mms.loaded = true;

                } else {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setId(cursor.getLong(0));
                    mms = builder.build();
                    mms.setDate(cursor.getLong(2));
                    mms.type = cursor.getInt(3);
                    mms.loadMMSFromDefault(mSms);
                }
                final String mess = mms.body;
                String path = Util.getPathShare(mms);
                Logging.e("path mms %s", path);
                if (TextUtils.isEmpty(path)) {
                    Util.shareMess(mess, "", context);
                } else {
                    Util.shareMess(mess, path, context);
                }
            }

        }
    }

    public boolean isListerBack() {
        return listerBack;
    }

    /**
     * Decides whether a cursor row is an MMS. For device cursors, the test is whether the cursor
     * has a msg_box column at all. For app-database rows, a mime type, attachment data or an
     * attachment id of 0 or more marks an MMS, so SMS rows need a negative attachment id and empty
     * attachment fields.
     */
    boolean isMms(Cursor cursor) {
        boolean isMms;
        if (!group.isSaveToDb()) {
            isMms = cursor.getColumnIndex("msg_box") >= 0;
        } else {
            String mimstype = cursor.getString(7);
            long attachmentId = cursor.getLong(8);
            String attachData = cursor.getString(9);
            isMms = !TextUtils.isEmpty(mimstype) || attachmentId >= 0
                    || !TextUtils.isEmpty(attachData);
        }
        return isMms;
    }

    /**
     * Rebinds the rows without running the query again.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Queries again after a send or change and scrolls to the last row. Errors are printed, and
     * the list keeps its current rows.
     */
    public void notifyDataSetChangedIsDb(boolean updateAddress) {
        try {
            if (mAdapter != null) {
                Cursor newCursor = null;
                if (!group.isSaveToDb()) {
                    // A threadId of -1 marks a conversation not yet stored. If the lookup by
                    // number returns null, conv is kept and the refresh stops.
                    if (conv.threadId == -1) {
                        Conv found = mSms.queryThreadByNumber(conv.getNumber());
                        if (found == null) return;
                        conv = found;
                    } else {
                        conv.read = false;
                    }
                    newCursor = mSms.queryConversation(conv.threadId);

                } else {
                    // A new app-database conversation is looked up by number within this group. If
                    // it is absent, it is created with that number, the current time and the group
                    // id, then read back so that conv gets its stored ids.
                    if (conv.threadId == -1) {
                        String number = conv.getNumber();
                        conv = mDb.getThread(number, group.id);
                        if (conv == null) {
                            conv = new Conv();
                            conv.addItem(new ConvItem(number));
                            conv.setDate(System.currentTimeMillis());
                            conv.groupId = group.id;
                            mDb.insertOrUpdateSecretThread(conv);
                            conv = mDb.getThread(number, group.id);
                        }
                    } else {
                        conv.read = false;
                    }
                    newCursor = mDb.getSecretMessCursor(conv.threadId, group.id);
                }
                // A null cursor leaves the current rows on screen.
                if (newCursor != null) {
                    mAdapter.changeCursor(newCursor);
                    scrollMyListViewToPositon(mAdapter.getCount() - 1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy, forward and detail close the selection at once. Remove leaves it open for
     * DeleteMessageConfirm, which closes it after the user confirms. Unknown items finish the mode
     * and are reported as unhandled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_copy:
                copySelectedItem();
                releaseActiobMode();
                break;

            case R.id.menu_remove:
                removeSelectedItem();
                break;

            case R.id.menu_forward:
                forwardSelectedItem();
                releaseActiobMode();
                break;

            case R.id.menu_detail:
                detailSelectedItem();
                releaseActiobMode();
                break;

            default:
                mode.finish();
                ret = false;
        }
        return ret;
    }

    /**
     * Inflates the selection menu, hiding remove when no activity is attached. The action-mode bar
     * takes the conversation's option colour if one is set, otherwise the resolved colour. That
     * colour is darkened when toolbar filling is on; otherwise a fixed dark background is used. If
     * styling fails, the bar stays unstyled but the mode still opens.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.state_mess, menu);
        menu.findItem(R.id.menu_remove).setVisible(mWritable);
        if (activity == null) return true;
        try {
            View topActionBar = Util.getActionModeView(activity);
            int color = getConvResolvedColor();
            if (conv.getOptions() != null)
                color = conv.getOptions().color;
            if (CONFIG.isFillToolbarColor(context)) {
                if (topActionBar != null)
                    topActionBar.setBackgroundColor(ColorUtil.darken(color));
            } else {
                if (topActionBar != null)
                    topActionBar.setBackgroundResource(R.drawable.bg_ab_stacked_solid_holo_dark);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Runs however the mode ends; clearing the adapter's selection here keeps stale positions from
     * staying highlighted.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mAdapter.clearSelection();
    }

    /**
     * Wires up the list once the layout is inflated: modal multi-choice selection with this view
     * as the listener. It then marks the layout ready and tries to load, since setConversation may
     * already have run.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A host layout that leaves this view empty gets its standard content.
        if (getChildCount() == 0) inflate(getContext(), R.layout.conv_view_content, this);
        padding = getResources().getDimensionPixelOffset(R.dimen.bubble_padding);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(this);
        layoutReady = true;
        loadConversation();
        // The list's own background is kept so that it can be restored when the content no longer
        // scrolls.
        final Drawable defaultDrawable = mListView.getBackground();
         mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if(totalItemCount > mPreviousTotal) {
                    mPreviousTotal = totalItemCount;
                }
                // The last row is on screen when first plus visible equals total; for example, 20
                // rows with 8 visible starting at row 12. The default background returns only when
                // the last visible child ends exactly at the list's bottom, or when no child is
                // found. When rows remain below, the pattern background is set.
                if(totalItemCount-visibleItemCount ==firstVisibleItem){
                    View v =  mListView.getChildAt(visibleItemCount - 1);
                    int result = (v == null) ? mListView.getHeight() : v.getBottom();
                    if(result ==mListView.getHeight()) {
                        ViewUtil.setBackground(mListView,defaultDrawable);
                    }
                }else if (totalItemCount - visibleItemCount > firstVisibleItem) {//can scroll
                    ViewUtil.setBackground(mListView, getResources().getDrawable(R.drawable.bg_pattern));
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling closes any open compose panel.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (mComposeView != null)
                        mComposeView.goneAllMode();
                }
            }
         });
    }

    /**
     * The position is toggled in the adapter's own list and the checked flag from the list is
     * ignored, so the menu handlers read the adapter's list.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {
        mActionMode = mode;
        toggleSelection(position);
    }

    /**
     * Returning false means the menu is not refreshed here; toggleSelection edits it directly.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Drops cached MMS messages and decoded images; rows load them again the next time they are
     * bound.
     */
    public void releaseCache() {
        if (mAdapter != null) {
            if (mAdapter.mMmsAttachmentCache != null) mAdapter.mMmsAttachmentCache.evictAll();
            if (mAdapter.mMmsCache != null) mAdapter.mMmsCache.evictAll();
        }
    }

    /**
     * Hides the keyboard and shows the delete confirmation; the actual delete runs in
     * removeSelectedItemExec.
     */
    protected void removeSelectedItem() {
        Util.hiddenKeyBoard(ConvView.this);
        DialogFragment dialogMessConfirm = new DeleteMessageConfirm(ConvView.this);
        if (activity == null || activity.isFinishing()) return;
        dialogMessConfirm.show(activity.getSupportFragmentManager(), DeleteMessageConfirm.class.getSimpleName());

    }

    /**
     * Splits the selected rows into SMS ids and MMS entries, then deletes them from the matching
     * store. Device deletions also remove any future-message rows with the same ids from the app
     * database. App-database MMS also lose their attachment file. The cursor is left on the last
     * selected row.
     */
    protected void removeSelectedItemExec() {

        ArrayList<Integer> list = mAdapter.getSelectedPos();
        int count = list.size();
        Cursor cursor = mAdapter.getCursor();
        DbHelper mDb = DbHelper.getInstance(context);

        ArrayList<Long> lstsms = new ArrayList<Long>();
        ArrayList<Mess> lstmms = new ArrayList<Mess>();

        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(list.get(i));
            Logging.dumpOne(cursor);
            if (isMms(cursor)) {
                if (group.isSaveToDb()) {
                    Mess.Builder b = new Mess.Builder();
                    b.setId(cursor.getLong(0));
                    b.setAttachmentData(cursor.getString(9));
                    lstmms.add(b.build());
                } else {
                    Mess.Builder b = new Mess.Builder();
                    b.setId(cursor.getLong(0));
                    lstmms.add(b.build());
                }
            } else {
                lstsms.add(cursor.getLong(0));
            }
        }
        if (!group.isSaveToDb()) {
            if (lstsms.size() > 0) {
                mSms.deleteSms(lstsms);
                for (Long id : lstsms) {
                    mDb.deleteFutureMess(id);
                }
            }
            if (lstmms.size() > 0) {
                mSms.deleteMms(lstmms);
                for (Mess mms : lstmms) {
                    mDb.deleteFutureMess(mms.id);
                }
            }
        } else {

            if (lstsms.size() > 0) {
                for (Long id : lstsms) {
                    mDb.deleteSecretMess(id);
                }
            }
            if (lstmms.size() > 0) {
                for (Mess data : lstmms) {
                    mDb.deleteSecretMess(data.id);
                    BitmapUtil.deleteFile(data.attachmentData);
                }
            }
        }

    }

    /**
     * Attaching an activity enables removal and the dialogs; passing null disables both.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
        mWritable = activity != null;
    }

    /**
     * Passes the current group and conversation on, so setConversation must run first or the
     * compose view receives nulls.
     */
    public void setComposeView(ComposeView mComposeView) {
        this.mComposeView = mComposeView;
        this.mComposeView.setConversation(group, conv);
    }

    /**
     * Sets what to show and where to read it from. conv and mGroup must be non-null, because the
     * avatar is read from them straight away. The selected colour and check-mark avatar are
     * computed before loading so that the first bind can use them.
     */
    public void setConversation(Group mGroup, Conv conv, String textQuery) {
        this.group = mGroup;
        this.conv = conv;
        this.textQuery = textQuery;
        mYourAvatar = conv.getIcon(context, mGroup.type);
        if (CONFIG.isFillToolbarColor(context)) {
            mSelectedColor = ColorUtil.darken(getConvResolvedColor());
        } else {
            mSelectedColor = getResources().getColor(R.color.holo_blue_dark);
        }
        mSelectedAvatar = TextDrawable.builder(context).buildRound("\u2713", mSelectedColor);
        loadConversation();
    }

    public void setListerBack(boolean listerBack) {
        Log.e("setListerBack", "setListerBack " + listerBack);
        this.listerBack = listerBack;
    }

    public void setOnBackPress(ConvWrapper.MyBackPress mOnBackPress) {
        this.myBackPress = mOnBackPress;
    }

    /**
     * Updates the menu after each checked change. With no selected rows the mode closes; otherwise
     * the title shows the count, and forward and detail appear only when a single row is selected.
     */
    protected void toggleSelection(int position) {
        mAdapter.toggleSelection(position);
        int checkedCount = mAdapter.getSelectedCount();
        if (checkedCount == 0) {
            releaseActiobMode();
            mActionMode = null;
        } else {
            if (mActionMode != null) {
                mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()));
                mActionMode.getMenu().findItem(R.id.menu_forward).setVisible(checkedCount == 1);
                mActionMode.getMenu().findItem(R.id.menu_detail).setVisible(checkedCount == 1);
            }
        }
    }

    /**
     * Gives a newly stored conversation its id, but only while the id is still -1.
     */
    public void updateIdConvNew(long id) {
        if (conv != null && conv.id == -1) {
            conv.id = id;
        }
    }

    /**
     * Confirmation for deleting the selected messages. Yes deletes them, notifies the conversation
     * and update listeners and refreshes future messages; errors are swallowed, and the selection
     * mode is closed either way. No does nothing and keeps the selection.
     */
    public static class DeleteMessageConfirm extends DialogFragment {

        final ConvView convView;

        public DeleteMessageConfirm(ConvView convView) {
            super();
            this.convView = convView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.q_remove_selected_msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                convView.removeSelectedItemExec();
                                SmsApp.sendBroadcastConv(convView.context, convView.conv.id);
                                SmsApp.sendBroadcastUpdate(convView.context,
                                        convView.group, convView.conv.id);
                                FutureFragment.updateFuture(convView.context);
                            } catch (Throwable e) {

                            }
                            convView.releaseActiobMode();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return builder.create();
        }
    }

    /**
     * Confirmation for deleting the whole conversation; yes calls onDeleteThread.
     */
    public static class DeleteThreadConfirm extends DialogFragment {

        final ConvView convView;

        public DeleteThreadConfirm(ConvView convView) {
            super();
            this.convView = convView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog is built on the view's activity, so an activity must be attached.
            AlertDialog.Builder builder = new AlertDialog.Builder(convView.activity);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.q_remove_selected_msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            convView.onDeleteThread();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            Dialog d = builder.create();
            // Shows as an application window on the view's activity, so no extra window permission
            // is needed.
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            return d;
        }
    }

    /**
     * Cursor adapter for the message rows, with two row types: incoming and outgoing. It keeps the
     * selected positions in selection order and holds two LRU caches counted by entries: up to 200
     * MMS messages keyed "<id> mms" and 100 decoded attachment images keyed by message id.
     */
    static class ConvAdapter extends CursorAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;
        final ConvView convView;
        int position = -1;
        protected ArrayList<Integer> mSelectedPos;
        public LruCache<String, Mess> mMmsCache;
        public LruCache<Long, Bitmap> mMmsAttachmentCache;
        /**
         * Typeface shared by the body, date and day labels of every row.
         */
        final Typeface mCacheTypeFace;

        public ConvAdapter(ConvView convView, Context context, Cursor c) {
            // The true flag makes the adapter query again automatically when the cursor's content
            // changes.
            super(context, c, true);
            this.convView = convView;
            mInflater = LayoutInflater.from(context);
            mSelectedPos = new ArrayList<Integer>();
            mCacheTypeFace = FontFactory.getInstance().getCacheTypeFace();
            mMmsCache = new LruCache<String, Mess>(200);
            mMmsAttachmentCache = new LruCache<Long, Bitmap>(100);
        }

        /**
         * Moves a cursor that is still before its first row onto row 0.
         */
        final void fixCursor(Cursor cursor) {
            if (cursor.getPosition() < 0) cursor.moveToPosition(0);
        }

        /**
         * Returns the position of the first row whose body contains textQuery, matched
         * case-sensitively, or -1. A cursor with a msg_box column is skipped entirely. It moves
         * the adapter's cursor, and later binding positions it again.
         */
        final int getPositonTextQuery(String textQuery) {
            Cursor cursor = getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getColumnIndex("msg_box") < 0) {
                        String body = cursor.getString(1);
                        if (body.contains(textQuery)) {
                            return cursor.getPosition();
                        }
                    }
                } while (cursor.moveToNext());
            }
            return -1;
        }

        /**
         * Hides the status line without resetting a view that is already gone.
         */
        final void hideLoading(View statusLoadingView) {
            if (statusLoadingView.getVisibility() != View.GONE) {
                statusLoadingView.setVisibility(View.GONE);
            }
        }

        /**
         * Returning false makes the list ask isEnabled for each row, which lets mNotEnable disable
         * them all.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A failure while binding leaves the row as it was last bound and is logged.
         */
        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            try {
                ViewHolder holder = (ViewHolder) view.getTag();
                fixCursor(cursor);
                holder.bind(context, cursor);
            } catch (Throwable e) {
                Logging.e(e);
            }
        }

        public void clearSelection() {
            mSelectedPos.clear();
            notifyDataSetChanged();
        }

        /**
         * Type 1 rows map to view type 0 and all others to 1, matching the layouts newView
         * inflates, so recycled views keep the right holder. An unreadable row counts as outgoing.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                return ((Cursor) getItem(position)).getInt(3) == 1 ? 0 : 1;
            } catch (Throwable e) {
                return 1;
            }
        }

        public int getSelectedCount() {
            return mSelectedPos.size();
        }

        public ArrayList<Integer> getSelectedPos() {
            return mSelectedPos;
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            if (convView.mNotEnable) return false;
            return super.isEnabled(position);
        }

        /**
         * A position below 0 is treated as row 0.
         */
        protected boolean isSelected(Cursor cursor) {
            final int pos = cursor.getPosition();
            return mSelectedPos.contains(pos <= 0 ? 0 : pos);
        }

        /**
         * Type 1 rows get the incoming layout with a clickable avatar; every other type gets the
         * outgoing layout.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            int type = cursor.getInt(3);
            if (type == 1) {
                View v = mInflater.inflate(R.layout.conv_incoming_view, parent, false);
                return new ViewHolder(this, v, true).root;
            } else {
                View v = mInflater.inflate(R.layout.conv_outgoing_view, parent, false);
                return new ViewHolder(this, v, false).root;
            }
        }

        /**
         * Only the avatar reacts: it opens or adds the conversation's contact, anchored to the
         * tapped view.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.avatar) {
                Util.viewOrAddContactLikeBadge(convView.context, convView.conv.getNumber(), v);
            }
        }

        /**
         * Red "not sent" status shown under failed outgoing messages.
         */
        public void showFailIndicator(TextView status, Conv conv) {
            status.setTextColor(convView.getResources().getColor(R.color.red));
            status.setText(R.string.status_not_send);
            status.setVisibility(View.VISIBLE);
        }

        /**
         * "Sending" status, also shown while an MMS image loads.
         */
        public void showLoading(TextView status, Conv conv) {
            status.setTextColor(convView.getResources().getColor(R.color.im_lhs_bubble_color));
            status.setVisibility(View.VISIBLE);
            status.setText(R.string.sending);
        }

        /**
         * Removes by value through Integer.valueOf, because remove(int) would drop the entry at
         * that index instead.
         */
        public void toggleSelection(int position) {
            if (mSelectedPos.contains(position)) {
                mSelectedPos.remove(Integer.valueOf(position));
            } else {
                mSelectedPos.add(position);
            }
            notifyDataSetChanged();
        }

        /**
         * Holds one row's views plus the flags isContinuos and isShowTime, which loadTime
         * recomputes on every bind.
         */
        static class ViewHolder {

            public View root, content;
            public ImageView avatar;
            public TextView body, date;
            private ImageView attachment;
            private TextView days;
            private TextView status;
            final ConvAdapter adapter;
            private boolean isContinuos;
            private boolean isShowTime;

            public ViewHolder(ConvAdapter adapter, View root, boolean isIncoming) {
                this.adapter = adapter;
                this.isContinuos = false;
                this.isShowTime = false;
                this.root = root;
                content = root.findViewById(R.id.content);
                avatar = (ImageView) root.findViewById(R.id.avatar);
                // A tap on the other party's avatar shows or adds their contact.
                if (isIncoming) avatar.setOnClickListener(adapter);
                body = (TextView) root.findViewById(R.id.msg);
                date = (TextView) root.findViewById(R.id.date);
                days = (TextView) root.findViewById(R.id.days);
                status = (TextView) root.findViewById(R.id.status);
                attachment = (ImageView) root.findViewById(R.id.img_attachment);
                body.setTypeface(adapter.mCacheTypeFace);
                date.setTypeface(adapter.mCacheTypeFace);
                days.setTypeface(adapter.mCacheTypeFace);
                this.root.setTag(this);
            }

            /**
             * Continuous rows keep the avatar's space as INVISIBLE so the bubbles stay aligned.
             * Other rows show the check mark when selected, and otherwise the other party's or the
             * owner's avatar.
             */
            private void bindAvatar(boolean isSelected, boolean isContinuous, boolean isIncoming) {
                if (isContinuous) {
                    avatar.setVisibility(View.INVISIBLE);
                } else {
                    avatar.setVisibility(View.VISIBLE);
                    if (isSelected) {
                        avatar.setBackgroundDrawable(adapter.convView.mSelectedAvatar);
                    } else {
                        avatar.setBackgroundDrawable(isIncoming ? adapter.convView.mYourAvatar : adapter.convView.mMyAvatar);
                    }
                }
            }

            /**
             * Shows a day header above a row when FormatUtil.isDiff reports that its date differs
             * from the next row's; the last row compares against 0. The cursor moves forward and
             * back, so it ends on the same row.
             */
            private void bindDays(Context context, Cursor cursor) { // them ngay va giờ gửi
                long dateNow = adapter.convView.convertDateMms(cursor.getLong(2));
                long previewdDay = 0;
                if (cursor.getPosition() < cursor.getCount() - 1) {
                    boolean isMoved = cursor.moveToNext();
                    if (isMoved) {
                        previewdDay = adapter.convView.convertDateMms(cursor.getLong(2));
                        cursor.moveToPrevious();
                    }

                }

                if (FormatUtil.isDiff(dateNow, previewdDay)) {
                    days.setVisibility(View.VISIBLE);
                    days.setText(FormatUtil.formatDayByRange(adapter.convView.getContext(), dateNow));
                    days.setTextColor(adapter.convView.conv.getColorTextDay());
                } else {
                    days.setVisibility(View.GONE);
                }
            }

            /**
             * Binds an MMS row. The message comes from mMmsCache or is built fresh. App-database
             * rows carry body and attachment columns and are marked loaded. Device rows hold only
             * id, date and type; their parts load in the background, after which the whole list is
             * bound again. The type is refreshed from the cursor each time.
             */
            private void bindMms(final Context context, Cursor cursor, boolean isContinuous, boolean isShowTime) {
                final long id = cursor.getLong(0);
                Mess mms = adapter.mMmsCache.get(id + " mms");
                attachment.setVisibility(View.VISIBLE);
                if (mms == null) {
                    if (adapter.convView.group.isSaveToDb()) {
                        Mess.Builder b = new Mess.Builder();
                        b.setId(cursor.getLong(0));
                        b.setAttachmentData(cursor.getString(9));
                        b.setAttachmentCt(cursor.getString(7));
                        b.setAttachmentID(cursor.getLong(8));
                        mms = b.build();
                        mms.setDate(cursor.getLong(2));
                        mms.type = cursor.getInt(3);
                        mms.body = cursor.getString(1);
                        mms.loaded = true;
                    } else {
                        Mess.Builder b = new Mess.Builder();
                        b.setId(id);
                        mms = b.build();
                        mms.setDate(cursor.getLong(2));
                        mms.type = cursor.getInt(3);
                    }
                    adapter.mMmsCache.put(id + " mms", mms);
                }
                mms.type = cursor.getInt(3);
                boolean isSeleted = adapter.isSelected(cursor);
                setDate(mms.getDate(), isShowTime, mms.type == 1);
                if (mms.type == 1) {
                    bindAvatar(isSeleted, isContinuous, true);
                    setIncomingBackground(adapter.convView.conv, isSeleted, isContinuous, isShowTime);
                    adapter.hideLoading(status);
                } else {
                    bindAvatar(isSeleted, isContinuous, false);
                    setOutgoingBackground(adapter.convView.conv, isSeleted, isContinuous, isShowTime);
                    // Type 4 shows the sending status and type 5 the failure label; other outgoing
                    // types hide the status.
                    if (mms.type == 4) {
                        adapter.showLoading(status, adapter.convView.conv);
                    } else if (mms.type == 5) {
                        adapter.showFailIndicator(status, adapter.convView.conv);
                    } else {
                        adapter.hideLoading(status);
                    }
                }
                // Only image attachments are shown. A cached bitmap is used at once. Otherwise a
                // background load caches the bitmap and binds the list again, with the sending
                // status showing in the meantime.
                if (mms.loaded) {
                    setBody(mms.body, mms.type == 1, isSeleted);
                    if (!TextUtils.isEmpty(mms.attachmentCt)) {
                        if (mms.attachmentCt.startsWith("image")) {
                            Bitmap bitmap = adapter.mMmsAttachmentCache.get(mms.id);
                            Logging.e("load mms mess.id %s", mms.id);
                            if (bitmap != null) {
                                attachment.setImageBitmap(bitmap);
                                attachment.setVisibility(View.VISIBLE);
                            } else {
                                adapter.showLoading(status, adapter.convView.conv);
                                final Mess m = mms;
                                new AsyncTaskCompat<Mess, Void, Bitmap>() {

                                    @Override
                                    protected Bitmap doInBackground(Mess... params) {
                                        return Util.getMmsImage(context, params[0].attachmentId, params[0].attachmentData, true);
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap result) {
                                        if (result != null) {
                                            adapter.mMmsAttachmentCache.put(m.id, result);
                                            Logging.e("put mms mess.id %s", m.id);
                                            if (adapter.convView.mAdapter != null) {
                                                adapter.convView.mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }

                                }.executeParallely(mms);
                            }
                        } else {
                            attachment.setVisibility(View.GONE);
                        }
                    } else {
                        attachment.setVisibility(View.GONE);
                    }
                } else {
                    // The body stays blank until the parts load; the rebind then finds the same
                    // cached message object.
                    body.setText("");

                    new AsyncTaskCompat<Mess, Void, Void>() {

                        @Override
                        protected Void doInBackground(Mess... params) {
                            params[0].loadMMSFromDefault(adapter.convView.mSms);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if (adapter.convView.mAdapter != null) {
                                adapter.convView.mAdapter.notifyDataSetChanged();
                            }
                        }
                    }.executeParallely(mms);
                }
            }

            /**
             * Binds an SMS row. The outgoing status follows the type, as for MMS, and the date is
             * set after the body. Then a delivery status of 0 with delivery reports turned on adds
             * the failed icon to the date. The status column is _state for group id 2 and status
             * otherwise; a missing column is only logged.
             */
            private void bindSms(Context context, Cursor cursor, boolean isContinuous, boolean isShowTime) { // khong phai mms
                boolean isSeleted = adapter.isSelected(cursor);
                int type = cursor.getInt(3);
                attachment.setVisibility(View.GONE);
                if (type == 1) {
                    bindAvatar(isSeleted, isContinuous, true);
                    setIncomingBackground(adapter.convView.conv, isSeleted, isContinuous, isShowTime);
                    adapter.hideLoading(status);
                } else {

                    bindAvatar(isSeleted, isContinuous, false);
                    setOutgoingBackground(adapter.convView.conv, isSeleted, isContinuous, isShowTime);
                    if (type == 4) {
                        adapter.showLoading(status, adapter.convView.conv);
                    } else if (type == 5) {
                        adapter.showFailIndicator(status, adapter.convView.conv);
                    } else {
                        adapter.hideLoading(status);
                    }

                }

                setBody(cursor.getString(1), type == 1, isSeleted);
                setDate(adapter.convView.convertDateMms(cursor.getLong(2)), isShowTime, type == 1);// them gio
                try {
                    int status = adapter.convView.group.id != 2L ? cursor.getInt(cursor.getColumnIndex("status")) : cursor.getInt(cursor.getColumnIndex("_state"));
                    if (status == 0 && CONFIG.SMSMMS.isSMSDeliveryReports(context)) {
                        // This must come after setDate, which clears the date's drawables.
                        date.setCompoundDrawablesWithIntrinsicBounds(null, null, BitmapUtil.getSafeDrawable(context, R.drawable.stat_notify_sms_failed_no_pad), null);
                        date.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                    Logging.e(e);
                }
            }

            /**
             * Sets isShowTime when the next row has the same type and
             * FormatUtil.isDiffMinute(nextDate, thisDate) holds. Sets isContinuos when the
             * previous row has the same type and isDiffMinute(thisDate, previousDate) holds. Both
             * flags start false, so the first and last rows only get the flag that applies to
             * them. The cursor returns to its own row after each peek.
             */
            private void loadTime(Cursor cursor) {
                isShowTime = false;
                isContinuos = false;
                long dateNow = adapter.convView.convertDateMms(cursor.getLong(2));

                int type = cursor.getInt(3);
                if (cursor.getPosition() < cursor.getCount() - 1) {
                    boolean isMoved = cursor.moveToNext();
                    if (isMoved) {
                        long previewdTime = adapter.convView.convertDateMms(cursor.getLong(2));
                        int typeNext = cursor.getInt(3);
                        cursor.moveToPrevious();
                        isShowTime = type == typeNext && FormatUtil.isDiffMinute(previewdTime, dateNow);
                    }

                }
                if (cursor.getPosition() > cursor.getCount() - 1) {
                    return;
                }
                boolean isMoved = cursor.moveToPrevious();//tin truoc
                if (isMoved) {
                    long nextTime = adapter.convView.convertDateMms(cursor.getLong(2));
                    int nextType = cursor.getInt(3);
                    cursor.moveToNext();
                    this.isContinuos = type == nextType && FormatUtil.isDiffMinute(dateNow, nextTime);
                }
            }

            /**
             * Incoming bubbles get white text and the incoming timestamp colour. Outgoing bubbles
             * get the im_background_material text colour, or white when selected. The text is then
             * read back and set again with query highlights. Links are white (-1) on incoming or
             * selected bubbles and black otherwise.
             */
            private void setBody(String bodyText, boolean isIncoming, boolean isSeleted) {
                body.setText(bodyText);
                int colorDate = R.color.im_timestamp_color;
                int colorText = R.color.white;
                if (isIncoming) {
                    colorDate = R.color.im_lhs_timestamp;
                } else if (!isSeleted) {
                    colorText = R.color.im_background_material;
                }
                date.setTextColor(adapter.convView.getResources().getColor(colorDate));
                String ban = body.getText().toString();
                body.setTextColor(adapter.convView.getResources().getColor(colorText));
                body.setText(highlight(adapter.convView.context, adapter.convView.textQuery, ban, 0));
                body.setLinkTextColor(isIncoming || isSeleted ? -1 : Color.BLACK);
            }

            /**
             * Shows a timestamp only when isShowTime is false and the date exceeds a hundredth of
             * the current time. With now at 5,000,000 the threshold is 50,000, so a date of 40,000
             * stays hidden. Future dates read as scheduled; others get a week-range day label.
             * Compound drawables are cleared first so that a recycled row drops an old status
             * icon.
             */
            private void setDate(long dateNow, boolean isShowTime, boolean isIncoming) {
                date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (dateNow > (System.currentTimeMillis() / 100) && !isShowTime) {

                    if (dateNow > System.currentTimeMillis()) {
                        date.setText(adapter.convView.getResources()
                                .getString(R.string.scheduled_message_on
                                        , FormatUtil.formatDateTimeByRange(adapter.convView.getContext(), dateNow)));
                    } else {
                        date.setText(FormatUtil.formatDayByRangeWeek(adapter.convView.context, dateNow));
                    }

                    date.setVisibility(View.VISIBLE);
                } else {
                    date.setText("");
                    date.setVisibility(View.GONE);
                }
            }

            /**
             * The order of steps matters: bindDays and loadTime peek at neighbouring rows before
             * the row is bound, and fixCursor handles a cursor before the first row. Outside
             * selection mode, a long press on the body text disables the list, selects the row
             * through clickItemWhenFist, and enables the list again 601 ms later. In selection
             * mode the movement method is removed so taps reach the list.
             */
            public void bind(Context context, Cursor cursor) {
                bindDays(context, cursor);
                loadTime(cursor);
                adapter.fixCursor(cursor);
                if (adapter.convView.isMms(cursor)) {
                    bindMms(context, cursor, this.isContinuos, isShowTime);
                } else {
                    bindSms(context, cursor, this.isContinuos, isShowTime);
                }

                if (adapter.convView.mActionMode == null) {

                    final int position = cursor.getPosition();
                    body.setMovementMethod(LinkMovementMethod.getInstance(new LinkMovementMethod.onLongClickItem() {

                        @Override
                        public void onLongClick(int pos) {
                            adapter.convView.mListView.setEnabled(false);
                            adapter.convView.mListView.setClickable(false);
                            adapter.convView.mNotEnable = true;
                            adapter.convView.clickItemWhenFist(pos);
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    adapter.convView.mNotEnable = false;
                                    adapter.convView.mListView.setEnabled(true);
                                    adapter.convView.mListView.setClickable(true);
                                }
                            }, 601);

                        }
                    }, context, position));
                } else {

                    body.setMovementMethod(null);
                }
            }

            /**
             * Incoming bubble: continuous rows use a separate drawable, multiplied by the selected
             * colour or the conversation colour. Top padding shrinks to 2 px for a continuous row,
             * and bottom padding to 2 px when isShowTime holds, so grouped bubbles sit close
             * together.
             */
            public void setIncomingBackground(Conv conv, boolean isSelected, boolean isContinuous, boolean isShowTime) {

                Drawable drawable = adapter.convView.getResources().getDrawable(
                        isContinuous ? R.drawable.bg_them_gioi_dt : R.drawable.bg_them_gioi_de);
                if (isSelected) {
                    drawable.setColorFilter(adapter.convView.mSelectedColor, PorterDuff.Mode.MULTIPLY);
                } else {

                    drawable.setColorFilter(adapter.convView.getConvResolvedColor(), PorterDuff.Mode.MULTIPLY);
                }
                ViewUtil.setBackground(content, drawable);
                root.setPadding(adapter.convView.padding,
                        isContinuous ? 2 : adapter.convView.padding,
                        adapter.convView.padding,
                        !isShowTime ? adapter.convView.padding : 2);
            }

            /**
             * Outgoing bubble, laid out like the incoming one, except that unselected bubbles are
             * multiplied by white, which leaves the drawable's own colours unchanged.
             */
            public void setOutgoingBackground(Conv conv, boolean isSelected, boolean isContinuous, boolean isShowTime) {
                Drawable drawable = adapter.convView.getResources().getDrawable(
                        isContinuous ? R.drawable.bg_them_gioi_di_dt : R.drawable.bg_them_gioi_di_de);
                if (isSelected) {
                    drawable.setColorFilter(adapter.convView.mSelectedColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }
                ViewUtil.setBackground(content, drawable);
                root.setPadding(adapter.convView.padding,
                        isContinuous ? 2 : adapter.convView.padding,
                        adapter.convView.padding,
                        !isShowTime ? adapter.convView.padding : 2);
            }

        }
    }

}
