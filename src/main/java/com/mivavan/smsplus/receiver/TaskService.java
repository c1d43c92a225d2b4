/*
 * Background worker for the messaging app. It receives incoming SMS and MMS, sends scheduled and
 * wearable replies, records sent and delivered results, marks threads read, deletes threads and
 * builds the phone and wearable notifications. onHandleIntent runs each queued intent one at a
 * time on the IntentService worker thread and picks a handler from the intent's action string. A
 * group whose isSaveToDb() is true keeps its messages in the app's own DbHelper tables, and copies
 * in the device provider are deleted. Other groups use the device store through SmsHelper. Most
 * handlers end with SmsApp.sendBroadcastConv/sendBroadcastUpdate so open screens reload the
 * changed thread.
 */
package com.mivavan.smsplus.receiver;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.chathead.ChatHeadService;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.db.TelephonyV8.Mms;
import com.mivavan.smsplus.db.TelephonyV8.Sms;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.quickreply.QuickReplyService;
import com.mivavan.smsplus.style.ColorGenerator;
import com.mivavan.smsplus.ui.box.CacheConv;
import com.mivavan.smsplus.ui.box.FutureFragment;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.ui.conv.ActionActivity;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.FabricHelper;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;
import com.mivavan.smsplus.util.Util;
import com.google.android.gms.maps.model.LatLng;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * IntentService subclass, so each startService call is queued and handled off the main thread. The
 * static notification and action builders are also called from outside through notifyOneConv and
 * notifyManyConvs.
 */
public class TaskService extends IntentService {
    /**
     * These action names are matched in onHandleIntent and ActionActivity. FORWARD_ACTION_MESS is
     * compared with equals. ACTION_SPAM_MESS is compared with contains, because the wearable spam
     * action appends the conversation number to it.
     */
    public static String FORWARD_ACTION_MESS = "FORWARD_ACTION_MESS";
    public static String ACTION_SPAM_MESS = "ACTION_SPAM_MESS";
    public static String ACTION_CALL = "ACTION_CALL";
    /**
     * Created while the service object is constructed, which Android does on the main thread, so
     * this Handler posts to the main looper. Toasts are posted through it because onHandleIntent
     * runs on a worker thread.
     */
    Handler mHandler = new Handler();

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public TaskService() {
        super("TaskService");
    }

    /**
     * Small Runnable that carries a context and a text to the main thread so that Toast.makeText
     * runs there.
     */
    class DisplayToast implements Runnable {
        Context mContext;
        CharSequence mText;

        public DisplayToast(Context context, CharSequence text) {
            mContext = context;
            mText = text;
        }

        public void run() {
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any handler can call this from the worker thread. The toast appears later, once the main
     * looper runs the posted DisplayToast.
     */
    void showToast(String text) {
        mHandler.post(new DisplayToast(getApplicationContext(), text));
    }

    /**
     * Writes a message after a send attempt. For a group stored on the device, it removes the
     * app-side copy and upserts the SMS in the provider under its device id. For a group stored in
     * the app, it refreshes the app thread's preview, type and date, then upserts the message
     * linked to that thread. In the device branch conv stays the empty new Conv, so both
     * broadcasts carry that Conv's default id.
     */
    final void insertToDb(Context context, final Mess mess) {
        DbHelper db = DbHelper.getInstance(context);
        SmsHelper smsHelper = SmsHelperFactory.get(context);
        Group mGroup = db.getGroup(mess.groupdId);
        Conv conv = new Conv();
        // deleteSecretMess must run before the next line, because it uses mess.id, which is then
        // overwritten with idMessOnDevice.
        if (!mGroup.isSaveToDb()) {
            db.deleteSecretMess(mess.id);
            mess.id = mess.idMessOnDevice;
            smsHelper.insertOrUpdateSms(mess);
        } else {
            conv = db.getThread(mess.threadId);
            conv.isMms = mess.isMms;
            conv.body = mess.body;
            conv.type = mess.type;
            // The thread date is the time of this write, not the message's own date, so the thread
            // sorts as just changed.
            conv.setDate(System.currentTimeMillis());
            db.insertOrUpdateSecretThread(conv);
            // Copies the thread id only after insertOrUpdateSecretThread has run, and sets the
            // message's id from the returned row id, so the message row points at the thread as
            // written.
            mess.threadId = conv.threadId;
            mess.groupdId = mGroup.id;
            mess.id = db.insertOrUpdateSecretMess(mess);
        }
        SmsApp.sendBroadcastConv(context, conv.id);
        SmsApp.sendBroadcastUpdate(context, mGroup, conv.id);
    }

    /**
     * Convenience wrapper that marks a single conversation read by passing its threadId as a
     * one-element array.
     */
    public static void markAsRead(Context context, Conv conv, Group group) {
        markAsReadManys(context, getArrayLongId(conv), group);
    }

    /**
     * Does no work itself. It queues this service with the mark-read action, and
     * onMarkAsReadMessage handles it. The group goes in as a Parcelable extra and the thread ids
     * as a long array.
     */
    public static void markAsReadManys(Context context, long[] convs_id, Group group) {
        Intent marker = new Intent(context, TaskService.class);
        marker.setAction("com.rootuninstaller.ACTION_MARK_IS_READ_MESS");
        marker.putExtra("mGroup", group);
        marker.putExtra("convs_id", convs_id);
        context.startService(marker);
    }


    /**
     * For each thread id, marks it read in the device store without that helper's own broadcast,
     * then sends one update broadcast using the best data it can find. The first choice is a fresh
     * Conv from the group. If that is null or throws, it uses the cached Conv set to read. If
     * neither exists, it broadcasts only the id.
     */
    private void onMarkAsReadMessage(final Intent intent) {
        try {
            SmsHelper smsHelper = SmsHelperFactory.get(this);

            CacheConv cacheConv = CacheConv.getInstance(this);
            Group mGroup = intent.getParcelableExtra("mGroup");
            long[] convs_id = intent.getLongArrayExtra("convs_id");
            // A null or empty id array skips straight to clearing notifications.
            if (convs_id != null && convs_id.length > 0) {
                for (long id : convs_id) {
                    Logging.e("onMarkAsReadMessage %s %s,", id, convs_id.length);
                    smsHelper.markAsReadByIDNotSendBroadcast(id, mGroup);
                    Conv conv = null;
                    // Failure to rebuild the conversation is silent, so the cache and id-only
                    // fallbacks below still run for this id.
                    try {
                        conv = mGroup.getConversation(this, smsHelper.getThreadById(id), false);
                        if (conv != null) {
                            SmsApp.sendBroadcastUpdate(this, mGroup, conv);
                        }
                    } catch (Throwable e) {
                    }
                    if (conv == null) {
                        conv = cacheConv.get(mGroup.getKeyCache(id));
                        if (conv != null) {
                            conv.read = true;
                            SmsApp.sendBroadcastUpdate(this, mGroup, conv);
                        }
                    }
                    if (conv == null) {
                        SmsApp.sendBroadcastUpdate(this, mGroup, id);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs after the try block, so notifications are cleared and the clear time is recorded
        // even when marking failed or the id array was empty.
        Util.cancelAllNotifications(this);
        CONFIG.setLastClearNotification(this);
    }

    private static long[] getArrayLongId(Conv conv) {
        return new long[]{conv.threadId};
    }

    /**
     * Collects the threadId of each conversation in list order. An empty list gives an empty
     * array.
     */
    private static long[] getArrayLongId(ArrayList<Conv> convs) {
        long[] convs_id = new long[convs.size()];
        for (int i = 0; i < convs.size(); i++) {
            Conv conv = convs.get(i);
            convs_id[i] = conv.threadId;
        }
        return convs_id;
    }

    /**
     * Builds the "mark as read" button for a single conversation. It opens ActionActivity with the
     * group, the thread id and the message id. PendingIntents are matched by action, not by
     * extras, so with request code 0 and FLAG_UPDATE_CURRENT all phone buttons share one
     * PendingIntent whose extras are replaced by the latest ones. The wearable variant appends the
     * number to the action, so each conversation keeps its own.
     */
    private static NotificationCompat.Action getMarkReadAction(Context context, Group group,
                                                               Conv conv, Mess mess, boolean mark_on_wear) {
        Intent markReadIntent = new Intent(context, ActionActivity.class);
        markReadIntent.setAction(mark_on_wear ? "com.rootuninstaller.ACTION_MARK_IS_READ_MESS_ACTIVITY_ON_WEAR" + conv.getNumber() :
                "com.rootuninstaller.ACTION_MARK_IS_READ_MESS_ACTIVITY");
        Bundle bundle = new Bundle();
        bundle.putParcelable("mGroup", group);
        bundle.putLongArray("convs_id", getArrayLongId(conv));
        bundle.putLong("_id", mess.id);
        markReadIntent.putExtras(bundle);
        PendingIntent markReadPendingIntent =
                PendingIntent.getActivity(context, 0, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(R.drawable.ic_mark_is_read_96,
                context.getString(R.string.mess_mark_is_read), markReadPendingIntent)
                .build();
    }

    /**
     * Variant for the grouped notification. It always uses the phone action and carries the thread
     * ids of every listed conversation, so one tap marks them all.
     */
    private static NotificationCompat.Action getMarkReadAction(Context context, Group group,
                                                               ArrayList<Conv> conv, Mess mess, boolean mark_on_wear) {
        Intent markReadIntent = new Intent(context, ActionActivity.class);
        markReadIntent.setAction("com.rootuninstaller.ACTION_MARK_IS_READ_MESS_ACTIVITY");
        Bundle bundle = new Bundle();
        bundle.putParcelable("mGroup", group);
        bundle.putLongArray("convs_id", getArrayLongId(conv));
        bundle.putLong("_id", mess.id);
        markReadIntent.putExtras(bundle);
        PendingIntent markReadPendingIntent =
                PendingIntent.getActivity(context, 0, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(R.drawable.ic_mark_is_read_96,
                context.getString(R.string.mess_mark_is_read), markReadPendingIntent)
                .build();
    }

    /**
     * Hands the url and number to DownloadBackgroundTask. This method does no download work
     * itself.
     */
    private void downloadImageFromServer(String url, final String _number) {
        new DownloadBackgroundTask(this, _number).executeParalel(url);
    }

    /**
     * "Spam" button that passes only the number to ActionActivity. On a wearable the number is
     * appended to the action, so each conversation's PendingIntent stays distinct and
     * FLAG_UPDATE_CURRENT does not overwrite another conversation's number.
     */
    private static NotificationCompat.Action getSpamAction(Context context, Conv conv, boolean on_wear) {
        Intent spamIntent = new Intent(context, ActionActivity.class);
        spamIntent.setAction(on_wear ? ACTION_SPAM_MESS + conv.getNumber() : ACTION_SPAM_MESS);
        Bundle bundle = new Bundle();
        bundle.putString("_number", conv.getNumber());
        spamIntent.putExtras(bundle);
        PendingIntent spamPendingIntent =
                PendingIntent.getActivity(context, 0, spamIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(R.drawable.ic_spam_96,
                context.getString(R.string.menu_spam), spamPendingIntent)
                .build();
    }

    /**
     * Shared key: getReplyAction registers the RemoteInput under it, and getMessageText reads the
     * typed or chosen reply back under it.
     */
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * Returns null when the intent carries no RemoteInput results, which onStartSendMessageOnWear
     * treats as an empty reply and does not send.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }

    /**
     * Builds the wearable reply button. Its PendingIntent targets this service, so the reply comes
     * back through onHandleIntent to onStartSendMessageOnWear, matched with contains. The quick
     * choices come from the app database, and the resource array is used only when that returns
     * null.
     */
    private static NotificationCompat.Action getReplyAction(Context context, Group group, Conv conv, boolean wear) {
        String replyLabel = context.getResources().getString(R.string.reply_label);
        DbHelper db = DbHelper.getInstance(context);
        String[] choices = db.getMessQuick();
        if (choices == null) {
            choices = context.getResources().getStringArray(R.array.quickreplies);
        }
        RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                .setLabel(replyLabel)
                .setChoices(choices)
                .build();
        Intent replyIntent = new Intent(context, TaskService.class);
        // Appending the number makes each wearable conversation's reply PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not replace another conversation's group and conv extras.
        replyIntent.setAction(wear ? "com.rootuninstaller.sms_send_from_wear" + conv.getNumber() : "com.rootuninstaller.sms_send_from_wear");
        Bundle b = new Bundle();
        b.putParcelable("mGroup", group);
        b.putParcelable("conv", conv);
        // onStartSendMessageOnWear reads this back as the notification id to cancel. 1001 is the
        // id notifyOneConv and notifyManyConvs use for groups stored on the device.
        b.putInt("_id", 1001);
        replyIntent.putExtras(b);


        PendingIntent replyPendingIntent = PendingIntent.getService(context,
                0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(R.drawable.ic_reply_96, context.getResources().getString(R.string.reply_label), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();
    }

    /**
     * "Call" button that opens ActionActivity with the number. The action is fixed, so all call
     * buttons share one PendingIntent, and FLAG_UPDATE_CURRENT leaves it holding the most recent
     * number.
     */
    private static NotificationCompat.Action getCallAction(Context context, Group group, Conv conv, Mess mess) {
        Intent phoneCallIntent = new Intent(context, ActionActivity.class);
        phoneCallIntent.setAction(ACTION_CALL);
        Bundle bundle = new Bundle();
        bundle.putString("_number", conv.getNumber());
        phoneCallIntent.putExtras(bundle);
        PendingIntent callPendingIntent =
                PendingIntent.getActivity(context, 0, phoneCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(R.drawable.ic_call_24,
                context.getString(R.string.call_via_google_voice), callPendingIntent)
                .build();
    }

    /**
     * Builds the phone notification for one conversation. For a group stored in the app it shows
     * only the generic secret title and text, with no preview or action buttons. Otherwise it
     * applies the privacy setting, adds the sender icon and an MMS picture, and adds mark-read,
     * call (valid numbers only) and spam (numbers not in contacts) buttons. Light, sound and
     * vibration come from per-number CONFIG lookups in both cases.
     */
    public static Notification getOneConvNotificationOnPhone(Context context, Mess mess, Group group, GroupNumber number, Conv conv, boolean show) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (group.isSaveToDb()) {
            builder.setContentTitle(context.getString(R.string.secret_conv_title));
            builder.setContentText(context.getString(R.string.secret_conv_content));
            builder.setSmallIcon(R.drawable.ic_status);
        } else {
            // 0: show sender and preview, 2: hide everything
            int style_notification = CONFIG.getNotificationDataSettings(context);
            // Worked case: with setting 0 the body is shown under the sender's label. With setting
            // 1 the sender's label is shown with the generic "new message" text. With setting 2
            // both the title and the text are generic and no sender icon is added.
            String contentText = style_notification == 0 ? mess.body : context.getString(R.string.you_have_a_new_message);
            builder.setContentTitle(style_notification == 2 ? context.getString(R.string.secret_conv_title) : number.getDisplayLabel(context));
            builder.setContentText(contentText);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            builder.setSmallIcon(R.drawable.ic_status);
            if (style_notification != 2) {
                builder.setLargeIcon(conv.getSquareIcon(context, group.type, true));
            }

            // setStyle replaces the BigTextStyle set above, so an MMS shows its image instead of
            // the long text.
            if (mess.isMms) {
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(Util.getMmsImage(context, mess.attachmentId, mess.attachmentData, false)));
            }

            boolean is_friend = number.inContactBook;
            builder.addAction(getMarkReadAction(context, group, conv, mess, false));
            if (NumberUtil.isValidPhoneNumber(conv.getNumber())) {
                builder.addAction(getCallAction(context, group, conv, mess));
            }
            if (!is_friend) {
                builder.addAction(getSpamAction(context, conv, false));
            }
        }
        if (CONFIG.isLightOn(context, group, number.getNumber())) {
            builder.setLights(CONFIG.getColorLightNumber(context, group, number.getNumber()), 1000, 3000);
        }
        String sound = CONFIG.getSoundUri(context, group, number.number);
        // An empty value or the literal "NONE" means no sound is set on the notification.
        if (!TextUtils.isEmpty(sound) && !sound.equals("NONE")) {
            builder.setSound(Uri.parse(sound));
        }
        builder.setPriority(Notification.PRIORITY_HIGH);
        if (CONFIG.isVibrateOn(context, group, number.number)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        // Visibility and category are set only from Lollipop on, the level where the platform
        // added them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }
        // Tapping a secret notification only opens MainActivity, with no conversation extras and
        // no auto-cancel.
        if (group.isSaveToDb()) {
            Intent contentIntent = new Intent(context, MainActivity.class);
            PendingIntent contentNotify =
                    PendingIntent.getActivity(context, 0, contentIntent, 0);
            builder.setContentIntent(contentNotify);
        } else {
            Intent intent = new Intent(context, ConvActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle b = new Bundle();
            b.putParcelable("mGroup", group);
            b.putParcelable("conv", conv);
            intent.putExtras(b);
            // FLAG_CANCEL_CURRENT with request code 0 replaces the previous conversation's content
            // intent, so an older notification cannot open stale extras.
            PendingIntent contentNotify =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentNotify);
            builder.setAutoCancel(true);
        }
        // Shares the group key with the wearable notifications and marks this one as the summary.
        // setLocalOnly keeps it off bridged devices, which get their own per-conversation
        // notifications from sendNotificationToWear.
        builder.setGroup("group_key_messager");
        builder.setGroupSummary(true);
        builder.setLocalOnly(true);
        return builder.build();
    }

    /**
     * Builds one inbox-style summary for several conversations, or returns null when none has
     * notifications enabled. Each conversation's number is looked up to find its group, and only
     * conversations whose group allows notifications add a line and count toward the number shown
     * in the title.
     */
    public static Notification getManyConvNotificationForPhone(Context context, ArrayList<Conv> convs, Group group, GroupNumber _number, Mess mess) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        int style_notification = CONFIG.getNotificationDataSettings(context);
        builder.setSmallIcon(R.drawable.ic_status);
        if (style_notification != 2) {
            builder.setLargeIcon(BitmapUtil.getBitMapDefaultNotificaton(context, group.color));
        }
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        int count = 0;
        boolean is_show = false;
        DbHelper db = DbHelper.getInstance(context);
        int index_first = -1;
        boolean first = true;
        // Each pass does a database lookup plus a contact load, so cost grows with the number of
        // conversations passed in.
        for (Conv conv : convs) {
            GroupNumber number = db.getNumber(conv.getNumber());
            number.loadContactInfo(context);
            Group cGroup = getGroup(context, db, number);
            if (CONFIG.isNotificationOn(context, cGroup, conv.getNumber())) {
                // Remembers the first notifiable conversation. Its number decides the light and
                // vibration settings below.
                if (index_first == -1) {
                    index_first = convs.indexOf(conv);
                }
                count++;
                if (cGroup.isSaveToDb()) {
                    inboxStyle.addLine(context.getString(R.string.secret_conv_title) + " - " + context.getString(R.string.secret_conv_content));
                } else {
                    String prefix = style_notification == 2 ? context.getString(R.string.secret_conv_title) : number.getDisplayLabel(context);
                    // Lines use each conversation's own last body when the setting is 0, or the
                    // generic text otherwise.
                    inboxStyle.addLine(prefix + " - " + (style_notification == 0 ? conv.body : context.getString(R.string.new_message)));
                    // The collapsed text comes from the first notifiable conversation in a
                    // non-secret group, but it shows the new message's body. For example, with
                    // setting 0 and conversations [secretA, B, C] all notifiable, B's label is
                    // paired with mess.body.
                    if (first) {
                        first = false;
                        builder.setContentText(prefix + " - " + (style_notification == 0 ? mess.body : context.getString(R.string.new_message)));
                    }
                }
            }
            // flag 64: show the message preview on the lock screen
            is_show = is_show | cGroup.hasFlag(64);
        }
        // No notifiable conversation: notifyManyConvs sees null and posts nothing.
        if (index_first == -1) {
            return null;
        }
        Conv first_conv = convs.get(index_first);
        builder.setStyle(inboxStyle);
        // count is the number of notifiable conversations, and it is used both in the title string
        // and as the badge number.
        builder.setContentTitle(context.getString(R.string.new_many_message, count));
        builder.setSmallIcon(R.drawable.ic_status);
        builder.setNumber(count);
        builder.addAction(getMarkReadAction(context, group, convs, mess, false));
        // Sound is looked up with the key "-1" rather than a real number, while light and
        // vibration use the first notifiable conversation's number. The light colour is always the
        // fixed stranger colour.
        String sound = CONFIG.getSoundUri(context, group, "-1");
        if (!TextUtils.isEmpty(sound) && !sound.equals("NONE")) {
            builder.setSound(Uri.parse(sound));
        }
        if (CONFIG.isLightOn(context, group, first_conv.getNumber())) {
            builder.setLights(ColorGenerator.STRANGER_COLOR, 1000, 3000);
        }
        builder.setPriority(Notification.PRIORITY_HIGH);
        if (CONFIG.isVibrateOn(context, group, first_conv.getNumber())) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (is_show) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        Intent contentIntent = new Intent(context, MainActivity.class);
        PendingIntent contentNotify =
                PendingIntent.getActivity(context, 0, contentIntent, 0);
        builder.setContentIntent(contentNotify);
        builder.setGroup("group_key_messager");
        builder.setGroupSummary(true);
        builder.setLocalOnly(true);
        return builder.build();
    }

    /**
     * Posts the single-conversation phone notification, then a wearable copy for that one
     * conversation. Secret groups use id 1003 and other groups 1001, so each kind replaces its own
     * predecessor without removing the other.
     */
    public static void notifyOneConv(Context context, Mess _mess, Group group, GroupNumber _number, Conv conv) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = getOneConvNotificationOnPhone(context, _mess, group, _number, conv, true);
        nm.notify(group.isSaveToDb() ? 1003 : 1001, notif);
        ArrayList<Conv> convs = new ArrayList<>();
        convs.add(conv);
        sendNotificationToWear(context, convs, group, _mess);
    }

    /**
     * Posts the summary under 1001, replacing any single-conversation notification for a
     * device-stored group. When nothing is notifiable it returns early, so no wearable
     * notifications are sent either.
     */
    public static void notifyManyConvs(Context context, ArrayList<Conv> convs, Group group, GroupNumber _number, Mess mess) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notif = getManyConvNotificationForPhone(context, convs, group, _number, mess);
        if (notif == null) {
            return;
        }
        nm.notify(1001, notif);

        sendNotificationToWear(context, convs, group, mess);
    }

    /**
     * Sends one message, or records its failure. failureNotif marks the message failed (type 5),
     * saves it and shows the failure notification without sending. Otherwise, wearable replies are
     * first written as outbox rows. SMS bodies go through the configured sender with sent and
     * delivery PendingIntents aimed at SmsMmsReceiver, and MMS goes through an MMS Transaction
     * built from the app's MMSC settings. Recipients are split on ";".
     */
    public void sendMess(final Context context, final Mess mess, final boolean on_wear, boolean failureNotif) {

        final String[] numbers = mess.number.split(";");
        if (TextUtils.isEmpty(mess.attachmentData)) {
            // The type is decided only when there is no attachment. For example, "111;222" becomes
            // MMS unless CONFIG.isSendSms is on, while a single number always becomes SMS. Any
            // attachment keeps whatever isMms already holds.
            mess.isMms = numbers.length > 1 && !CONFIG.isSendSms(context);
        }
        if (failureNotif) {
            // 5: failed
            mess.type = 5;
            // An MMS failure scheduled from the phone is written by type update: into the device
            // provider for device-stored groups, or as an app row with no device id for groups
            // stored in the app. Other failures go through insertToDb.
            if (!on_wear && mess.isMms) {
                Group mGroup = DbHelper.getInstance(context).getGroup(mess.groupdId);
                if (!mGroup.isSaveToDb()) {
                    // A negative threadId means none is known yet, so one is fetched or created
                    // from the recipient numbers before the provider update.
                    if (mess.threadId < 0) {
                        mess.threadId = Utils.getOrCreateThreadId(context, Util.converArrayString(numbers));
                    }
                    SmsHelperFactory.get(context).updateTypeMms(mess);
                    DbHelper.getInstance(context).deleteSecretMess(mess.id);
                } else {
                    mess.idMessOnDevice = -1;
                    DbHelper.getInstance(context).insertOrUpdateSecretMess(mess);
                }
                SmsApp.sendBroadcastUpdate(context, mGroup, mess.threadId);
                SmsApp.sendBroadcastConv(context, mess.threadId);
            } else {
                insertToDb(this, mess);
            }
            if (!on_wear) {
                FutureFragment.updateFuture(this);
            }
            showFailureSchedulerNotification(mess, on_wear);
        } else {
            if (on_wear) {
                // 4: outbox
                mess.type = 4;
                mess.read = 1;
                insertToDb(this, mess);
                mess.idMessOnDevice = mess.id;
            }

            CONFIG.OnTextSendListener listener = new SendResultListener(this, context, mess, on_wear);
            SmsManager smsManager = SmsManager.getDefault();
            if (!mess.isMms) {
                // divideMessage splits a long body into carrier-sized parts. With no SmsManager,
                // parts is null and the single-part branch is used.
                ArrayList<String> parts = smsManager != null ? smsManager.divideMessage(mess.body) : null;
                if (parts != null && parts.size() > 1) {
                    ArrayList<PendingIntent> sents = new ArrayList<>();
                    ArrayList<PendingIntent> delivers = new ArrayList<>();
                    Intent sent_intent = new Intent(TaskService.this, SmsMmsReceiver.class);
                    // The action ends with mess.id, so every message gets its own broadcast
                    // PendingIntent even though request code 0 is reused. The extras (device id,
                    // thread, number, group id and the scheduler flag) are the keys
                    // handleMessageSent reads back.
                    sent_intent.setAction("com.rootuninstaller.ACTION_SENT_" + mess.id).putExtra("_id", mess.idMessOnDevice);
                    sent_intent.putExtra("conv", mess.threadId);
                    sent_intent.putExtra("_number", mess.number);
                    sent_intent.putExtra("mGroup", mess.groupdId);
                    sent_intent.putExtra(TaskService.EXTRA_SCHEDULER_NOTIFICATION, true);
                    PendingIntent sentPI = PendingIntent.getBroadcast(TaskService.this, 0, sent_intent, 0);
                    Intent deliver_intent = new Intent(TaskService.this, SmsMmsReceiver.class);
                    deliver_intent.setAction("com.rootuninstaller.ACTION_DELIVERY_" + mess.id).putExtra("_id", mess.idMessOnDevice);
                    deliver_intent.putExtra("conv", mess.threadId);
                    deliver_intent.putExtra("_number", mess.number);
                    // "name" is used only by handleMessageDelivery to word its "delivered to"
                    // toast.
                    deliver_intent.putExtra("name", mess.getDisplayLabel(context));
                    deliver_intent.putExtra("mGroup", mess.groupdId);
                    PendingIntent deliveredPI = PendingIntent.getBroadcast(TaskService.this, 0, deliver_intent, 0);
                    try {
                        // Every part reuses the same two PendingIntents, so a sent and a delivery
                        // broadcast can arrive once per part.
                        for (int i = 0; i < parts.size(); i++) {
                            sents.add(i, sentPI);
                            delivers.add(i, deliveredPI);
                        }

                        // Each recipient gets its own send call, but all of them share the same
                        // PendingIntents and listener.
                        if (numbers.length > 1) {
                            for (String number : numbers) {
                                CONFIG.SMSMMS.sendSMSMultipartText(TaskService.this, number, null, parts, sents, delivers, listener, CONFIG.getSimSlotInFutureTask(context));
                            }
                        } else {
                            CONFIG.SMSMMS.sendSMSMultipartText(TaskService.this, mess.number, null, parts, sents, delivers, listener, CONFIG.getSimSlotInFutureTask(context));
                        }
                    } catch (final Throwable e) {
                        mess.type = 5;
                        insertToDb(TaskService.this, mess);
                        FutureFragment.updateFuture(context);
                        showFailureSchedulerNotification(mess, on_wear);
                    }
                } else {
                    Intent sent_intent = new Intent(TaskService.this, SmsMmsReceiver.class);
                    sent_intent.setAction("com.rootuninstaller.ACTION_SENT_" + mess.id).putExtra("_id", mess.idMessOnDevice);
                    sent_intent.putExtra("_number", mess.number);
                    sent_intent.putExtra("conv", mess.threadId);
                    sent_intent.putExtra("mGroup", mess.groupdId);
                    sent_intent.putExtra(TaskService.EXTRA_SCHEDULER_NOTIFICATION, true);
                    PendingIntent sentPI = PendingIntent.getBroadcast(TaskService.this, 0, sent_intent, 0);
                    Intent deliver_intent = new Intent(TaskService.this, SmsMmsReceiver.class);
                    deliver_intent.setAction("com.rootuninstaller.ACTION_DELIVERY_" + mess.id).putExtra("_id", mess.idMessOnDevice);
                    deliver_intent.putExtra("conv", mess.threadId);
                    deliver_intent.putExtra("_number", mess.number);
                    deliver_intent.putExtra("name", mess.getDisplayLabel(context));
                    deliver_intent.putExtra("mGroup", mess.groupdId);
                    PendingIntent deliveredPI = PendingIntent.getBroadcast(TaskService.this, 0, deliver_intent, 0);
                    try {
                        if (numbers.length > 1) {
                            for (String number : numbers) {
                                CONFIG.SMSMMS.sendSMSText(TaskService.this, number, null, mess.body, sentPI, deliveredPI, listener, CONFIG.getSimSlotInFutureTask(context));
                            }
                        } else {
                            CONFIG.SMSMMS.sendSMSText(TaskService.this, mess.number, null, mess.body, sentPI, deliveredPI, listener, CONFIG.getSimSlotInFutureTask(context));
                        }
                    } catch (final Throwable e) {
                        mess.type = 5;
                        insertToDb(TaskService.this, mess);
                        showFailureSchedulerNotification(mess, on_wear);
                        e.printStackTrace();
                    }
                }
            } else {
                // MMSC address, proxy and port are copied from the app's MMS settings into the
                // Settings object that the Transaction uses.
                com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                com.mivavan.smsplus.mms.Settings setting = com.mivavan.smsplus.mms.Settings.get(context);
                sendSettings.setMmsc(setting.getMmsc());
                sendSettings.setProxy(setting.getMmsProxy());
                sendSettings.setPort(setting.getMmsPort());

                Transaction sendTransaction = new Transaction(context, sendSettings);
                com.klinker.android.send_message.Message message;
                if (numbers.length <= 1) {
                    message = new com.klinker.android.send_message.Message(mess.body, mess.number);
                } else {
                    message = new com.klinker.android.send_message.Message(mess.body, numbers);
                }
                Group mGroup = DbHelper.getInstance(context).getGroup(mess.groupdId);
                // Only device-stored groups need a provider thread. App-stored groups keep their
                // own thread ids.
                if (mess.threadId < 0 && !mGroup.isSaveToDb()) {
                    mess.threadId = Utils.getOrCreateThreadId(context, Util.converArrayString(numbers));
                }
                // An attachment is sent as an image decoded from its uri. Without one, the body
                // becomes the text part.
                if (!TextUtils.isEmpty(mess.attachmentData)) {
                    message.setImage(BitmapUtil.decodeBitmapFromUri(context, mess.attachmentData));
                } else {
                    message.setText(mess.body);
                }
                // Ensures the MMS always has a non-empty text part: a single space is used when
                // the text is empty.
                if (TextUtils.isEmpty(message.getText())) {
                    message.setText(" ");
                }
                // Groups with id above 1 pass -1 instead of the thread id.
                Util.sendMMS(context, setting, message, mess.groupdId > 1 ? -1 : mess.threadId);
                // For device-stored groups, the earlier device MMS row and the app-side copy of
                // this message are both removed after the send call.
                if (!mGroup.isSaveToDb()) {
                    SmsHelperFactory.get(context).deleteMMS(mess.idMessOnDevice);
                    DbHelper.getInstance(context).deleteSecretMess(mess.id);
                }
            }
            mess.getNameDisplay(context);
            if (!on_wear) {
                FutureFragment.updateFuture(this);
            }
            // The analytics label tells wearable replies apart from scheduled sends.
            Util.setAnalyticActionSendMess(context, on_wear ? "From Task service, wear" : "From Task service, scheduler");
        }
    }

    /**
     * Returns the _id of the first row the SMS inbox query yields, or -1 when it is empty. No sort
     * order is given, so which row comes first depends on the provider's default ordering.
     */
    public long getIdSms() {
        ContentResolver contentResolver = this.getContentResolver();
        Cursor smsInboxCursor = contentResolver.query(Sms.Inbox.CONTENT_URI, null, null, null, null);
        long id = -1;
        if (smsInboxCursor != null && smsInboxCursor.moveToFirst()) {
            String indexStr = smsInboxCursor.getString(smsInboxCursor.getColumnIndex("_id"));
            id = Long.parseLong(indexStr);
        }
        DbHelper.tryClose(smsInboxCursor);
        return id;
    }

    /**
     * Like getIdSms(), but only unread rows dated after timestamp. The polling loop in
     * handleSMSReceived uses it to detect when the system has stored the incoming message.
     */
    public long getIdSms(long timestamp) {
        ContentResolver contentResolver = this.getContentResolver();
        Cursor smsInboxCursor = contentResolver.query(Sms.Inbox.CONTENT_URI, null, "read = 0 AND date > " + timestamp, null, null);
        long id = -1;
        if (smsInboxCursor != null && smsInboxCursor.moveToFirst()) {
            String indexStr = smsInboxCursor.getString(smsInboxCursor.getColumnIndex("_id"));
            id = Long.parseLong(indexStr);
        }
        DbHelper.tryClose(smsInboxCursor);
        return id;
    }

    /**
     * The real broadcast is wrapped in the "_intent" extra. SMS_RECEIVED and SMS_DELIVER both go
     * to the PDU parser, and WAP push goes on only when its MIME type is the MMS one.
     */
    private void onSMSReceived(final Intent intent) {

        Intent tmp = intent.getParcelableExtra("_intent");
        final String action = tmp.getAction();
        final String type = tmp.getType();
        if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            handleSMSReceived(tmp);
        } else if ("android.provider.Telephony.SMS_DELIVER".equals(action)) {
            handleSMSReceived(tmp);
        } else if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {
            if ("application/vnd.wap.mms-message".equals(type)) {
                handleMMSReceived(tmp);
            }
        }
    }

    /**
     * True only when Build.BRAND equals the brand checked here and the trimmed body starts with
     * the given prefix. handleSMSReceived drops such messages.
     */
    private boolean isSprintVisualVoicemail(String body) {
        return "sprint".equals(Build.BRAND) && (body != null) && body.trim().startsWith("//ANDROID:");
    }


    private void handleMMSReceived(final Intent intent) {
    }

    /**
     * Resolves the group for a number in order: the number's own group, then the stranger group
     * (type 1) when the number is not in contacts and CONFIG.useStrangerGroup is on, else the
     * normal group (type 0), and finally type 0 again. For example, an unknown number with the
     * stranger option off resolves to the type 0 group.
     */
    static Group getGroup(Context context, DbHelper db, GroupNumber number) {
        Group group_to = db.getGroup(number.groupId);
        if (group_to == null) {
            // type 1: strangers, type 0: normal
            group_to = db.getGroupByType(!number.inContactBook && CONFIG.useStrangerGroup(context) ? 1 : 0);
        }
        if (group_to == null) {
            group_to = db.getGroupByType(0);
        }
        return group_to;
    }

    /**
     * Turns the "pdus" extra into SmsMessage objects, one per PDU in the order received. A missing
     * or empty extra gives null, which callers treat as "nothing to do".
     */
    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
        if (messages == null) {
            return null;
        } else if (messages.length == 0) {
            return null;
        } else {
            byte[][] pduObjs = new byte[messages.length][];
            for (int i = 0; i < messages.length; i++) {
                pduObjs[i] = (byte[]) (byte[]) messages[i];
            }

            byte[][] pdus = new byte[pduObjs.length][];
            int numPdus = pdus.length;
            SmsMessage msgs[] = new SmsMessage[numPdus];
            for (int i = 0; i < numPdus; i++) {
                pdus[i] = pduObjs[i];
                msgs[i] = SmsMessage.createFromPdu(pdus[i]);
            }

            return msgs;
        }
    }


    /**
     * Reads only the first part's class and address. Class 0 messages are skipped entirely.
     */
    private void handleSMSReceived(final Intent intent) {
        try {
            SmsMessage[] msgs = getMessagesFromIntent(intent);
            if (msgs != null && msgs.length > 0) {
                SmsMessage sms = (SmsMessage) msgs[0];
                String address = sms.getDisplayOriginatingAddress();
                address = sms.getOriginatingAddress();
                if (sms.getMessageClass() != SmsMessage.MessageClass.CLASS_0) {
                    String message = "";
                    try {
                        // A long message may arrive split into several parts; join them.
                        if ((msgs.length == 1) || sms.isReplace()) {
                            message = sms.getDisplayMessageBody();
                        } else {
                            StringBuilder bodyText = new StringBuilder();
                            for (int i = 0; i < msgs.length; i++) {
                                bodyText.append(msgs[i].getDisplayMessageBody());
                            }
                            message = bodyText.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (message != null) {
                        if (address == null) {
                            // if there is no address, then just use a blank address.
                            address = "";
                        }
                        if (!isSprintVisualVoicemail(message)) {
                            handleSMSReceived(address, message, false);
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores and announces one incoming text. In an app-stored group, it finds or creates the app
     * thread, inserts the message there and notifies. Otherwise it checks spam keys, makes sure
     * the device provider holds the message, finds the provider thread, and then chooses between
     * quick reply, vibration only, or a phone notification. fake is true only for FAKE_INCOMING,
     * and it inserts directly instead of waiting for the system store.
     */
    private void handleSMSReceived(String address, String body, boolean fake) {
        Context context = getApplicationContext();
        Mess _mess = new Mess.Builder()
                .setBody(body)
                .setDate(System.currentTimeMillis())
                .setNumber(address)
                .setType(1)
                .build();
        DbHelper db = DbHelper.getInstance(context);
        GroupNumber _number = db.getNumber(_mess.number);
        _number.loadContactInfo(context);
        Group mGroup = getGroup(context, db, _number);
        SmsHelper smsHelper = SmsHelperFactory.get(getApplicationContext());
        long threadId = -1;
        Conv conv = null;
        // For app-stored groups the thread is looked up by number and group. A new thread is
        // created with this message as its preview, and an existing one has its preview, date and
        // read state overwritten.
        if (mGroup.isSaveToDb()) {
            Log.e("mGroup isSaveToDb", mGroup.label);
            conv = db.getThread(_mess.number, mGroup.id);
            Log.e("number ", _mess.number);
            if (conv == null) {
                conv = new Conv();
                conv.body = _mess.body;
                conv.setDate(_mess.getDate());
                conv.addItem(new ConvItem(_mess.number));
                conv.read = _mess.read != 0;
                conv.isMms = _mess.isMms;
                conv.groupId = mGroup.id;
                _mess.threadId = db.insertThread(conv);
            } else {
                conv.body = _mess.body;
                conv.setDate(_mess.getDate());
                conv.read = _mess.read != 0;
                conv.isMms = _mess.isMms;
                conv.groupId = mGroup.id;
                db.updateSecretThread(conv);
            }
            _mess.threadId = conv.id;
            threadId = conv.id;
            _mess.groupdId = mGroup.id;
            db.insertSecretMess(_mess);
            // Below API 19, the code waits 500 ms and then deletes every SMS in the provider's
            // thread for this number, so the message remains only in the app tables.
            if (!SmsApp.API19) {
                try {
                    Thread.sleep(500);
                    Conv smsThread = smsHelper.queryThreadByNumber(_mess.number);
                    threadId = smsThread.threadId;
                    smsHelper.deleteAllSmsByThreadId(threadId);
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
            if (CONFIG.isNotificationOn(context, mGroup, _mess.number) && !CONFIG.isHasSnooze(this)) {
                notifyOneConv(context, _mess, mGroup, _number, conv);
            }
        } else {
            // Spam keys match as case-insensitive substrings, and the first match wins. For
            // example, key "promo" matches "PROMO today". An empty body stops the search, so it is
            // never spam.
            ArrayList<String> keys = db.getSpamKeys();
            String key = null;
            if (!keys.isEmpty()) {
                for (String i : keys) {
                    if (TextUtils.isEmpty(_mess.body)) {
                        break;
                    }
                    if (_mess.body.toLowerCase().contains(i.toLowerCase())) {
                        key = i;
                        break;
                    }
                }
            }
            // A spam message is copied into the spam store under the first inbox id and the method
            // returns before any notification or broadcast.
            if (!TextUtils.isEmpty(key)) {
                _mess.idMessOnDevice = getIdSms();
                smsHelper.insertSpamMess(key, _mess);
                return;
            } else {
                // Below API 19 for real messages, the code polls up to 10 times, sleeping 500 ms
                // after each check, so it waits at most about 5000 ms. It polls for an unread
                // inbox row dated after 5000 ms before this message. Otherwise the message is
                // inserted into the provider directly.
                if (!SmsApp.API19 && !fake) {
                    // wait for the system to store the message
                    long time = _mess.getDate() - 5000;
                    for (int i = 0; i < 10; i++) {
                        try {
                            if (getIdSms(time) != -1) {
                                Logging.e("BINGO !!!");
                                break;
                            }
                            Thread.sleep(500);
                        } catch (final Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    smsHelper.insertOrUpdateSms(_mess);
                }
                _mess.idMessOnDevice = getIdSms();
                // In this branch threadId is still -1, so the provider thread is always queried
                // here. If no thread is found, no notification is considered.
                if (threadId < 0) {
                    conv = smsHelper.queryThreadByNumber(_mess.number);
                    if (conv != null) {
                        threadId = conv.threadId;
                        conv.loadContactInfo(context);
                        conv.loadOptions(context);
                        conv.resolvePersonalizedAttr(context, mGroup);
                    }
                }
                Logging.e("add to inbox,%s,%s", mGroup.label, _mess.number);
                // The key of the conversation currently open, where "-2" means none is open.
                String uid = CONFIG.getKeyConversationWorking(this);

                if (threadId >= 0 && !CONFIG.isHasSnooze(this)) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    boolean screenWake = pm.isScreenOn();
                    if (CONFIG.isNotificationOn(context, mGroup, _mess.number)) {
                        // "-2": no conversation is open
                        if (screenWake && uid.equals("-2") && CONFIG.isQuickReplyOn(context, mGroup, _mess.number)) {
                            startService(new Intent(this, QuickReplyService.class)
                                    .putExtra("_number", _number)
                                    .putExtra("mGroup", mGroup)
                                    .putExtra("_id", _mess.idMessOnDevice)
                                    .putExtra("mess_mms", false));
                            // The chat head for the sender opens the conversation.
                            startService(new Intent(this, ChatHeadService.class)
                                    .putExtra("_number", _number).putExtra("mGroup", mGroup));
                            if (CONFIG.isVibrateOn(context, mGroup, _mess.number)) {
                                vibrate(100);
                            }
                        } else if (!uid.equals("-2") && !PhoneNumberUtils.compare(uid, _number.getNumber())) {
                            if (CONFIG.isVibrateOn(context, mGroup, _mess.number)) {
                                vibrate(200);
                            }
                            SmsApp.sendBroadcastUpdateActionBarConv(context, _number.getNumber());
                        } else {
                            // With no conversation open (screen off or quick reply off), it
                            // notifies about every thread with messages since the app was last
                            // opened: one thread gives the single-conversation notification, more
                            // give the summary, and none gives nothing. With the sender's own
                            // conversation open, it only refreshes and vibrates.
                            if (uid.equals("-2")) {
                                ArrayList<Conv> notifiableConvs = smsHelper.queryNotifiableThreads(SmsHelperFactory.get(context).getNumberMap(), CONFIG.getLastTimeOpenApp(context));
                                int size = notifiableConvs.size();
                                if (!CONFIG.isHasSnooze(this)) {
                                    if (size == 1) {
                                        notifyOneConv(context, _mess, mGroup, _number, conv);
                                    } else if (size > 1) {
                                        notifyManyConvs(context, notifiableConvs, mGroup, _number, _mess);
                                    }
                                }
                            } else {
                                SmsApp.sendBroadcastUpdateActionBarConv(context, _number.getNumber());
                                if (CONFIG.isVibrateOn(context, mGroup, _mess.number)) {
                                    vibrate(100);
                                }
                            }
                        }
                    }

                }
            }
        }
        // The broadcast carries a fully loaded Conv when one was found, and otherwise only the
        // thread id, which may still be -1.
        if (conv != null && mGroup != null) {
            conv.loadContactInfo(this);
            conv.loadOptions(this);
            conv.isNotification(this, mGroup);
            conv.resolvePersonalizedAttr(this, mGroup);
            conv.loadMessLaster(mGroup, this);
            SmsApp.sendBroadcastUpdate(context, mGroup, conv);
        } else {
            SmsApp.sendBroadcastUpdate(context, mGroup, threadId);
        }
        SmsApp.sendBroadcastConv(context, threadId);
    }

    /**
     * time is in milliseconds.
     */
    private void vibrate(long time) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }

    /**
     * A missing result code defaults to RESULT_OK and is treated as a successful send.
     */
    private void handleMMSSentAPI22(Intent intent) {
        int resultCode = intent.getIntExtra("_result_code", Activity.RESULT_OK);
        if (resultCode == Activity.RESULT_OK) {
            onMMSSent(this, intent);
        } else {
            onMMSError(this, intent);
        }
    }

    /**
     * Handles a finished MMS send. It reads the provider row named by "content_uri", rebuilds the
     * conversation from its thread, and looks up the group of the first number, using a group with
     * id 1 when there is none. For an app-stored group it finds or creates the app thread, marks
     * the app copy of the MMS sent (type 2), refreshes the thread date and deletes the device
     * copy. Errors are reported, and the cursor is closed in finally.
     */
    private void onMMSSent(Context context, Intent intent) {
        Cursor cursor = null;
        try {
            DbHelper db = DbHelper.getInstance(context);
            Uri uri = Uri.parse(intent.getStringExtra("content_uri"));
            cursor = context
                    .getContentResolver()
                    .query(uri,
                            new String[]{"_id", "thread_id", "msg_box", "date"},
                            null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                long mmsId = cursor.getLong(0);

                long threadId = cursor.getLong(1);

                int mmsType = cursor.getInt(2);

                long date = cursor.getLong(3);

                Group group = new Group.Builder().setId(1L).build();
                SmsHelper smsHelper = SmsHelperFactory.get(context);
                Conv conv = getConv(smsHelper.getThreadById(threadId), context);
                if (!TextUtils.isEmpty(conv.getNumber())) {
                    GroupNumber number = db.getNumber(conv.getNumber());
                    group = db.getGroup(number.groupId);
                    if (group == null) {
                        group = new Group.Builder().setId(1L).build();
                    }
                    Logging.e("group  %s", group.label);
                    if (group.isSaveToDb()) {
                        conv = db.getThread(conv.getNumber(), number.groupId);
                        if (conv == null) {
                            conv = new Conv();
                            conv.addItem(new ConvItem(number.number));
                            conv.setDate(System.currentTimeMillis());
                            conv.groupId = group.id;
                            // The thread is inserted and then read back, so conv holds the stored
                            // row, including the id used as threadId below.
                            db.insertOrUpdateSecretThread(conv);
                            conv = db.getThread(conv.getNumber(), number.groupId);
                        }
                        Logging.e("TRANSACTION_COMPLETED_ACTION update secrect send conv  %s", conv.getNumber());
                        threadId = conv.id;
                        db.updateSecretMessTypeMms(mmsId, 2);
                        conv.setDate(System.currentTimeMillis());
                        db.insertOrUpdateSecretThread(conv);
                        smsHelper.deleteMMS(mmsId);
                    }
                }
                SmsApp.sendBroadcastConv(context, threadId);
                SmsApp.sendBroadcastUpdate(context, group, threadId);
            }
        } catch (Throwable e) {
            Logging.e(e);
            FabricHelper.report(this, "onTransactionCompleted", e);
        } finally {
            DbHelper.tryClose(cursor);
        }
        Logging.dump(intent);
    }


    /**
     * Mirror of onMMSSent for a failed send: the same thread resolution, but the app copy is
     * marked failed (type 5).
     */
    private void onMMSError(Context context, Intent intent) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(intent.getStringExtra("content_uri"));

            cursor = context
                    .getContentResolver()
                    .query(uri,
                            new String[]{"_id", "thread_id", "msg_box", "date"},
                            null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                long mmsId = cursor.getLong(0);

                long threadId = cursor.getLong(1);

                int mmsType = cursor.getInt(2);

                Group group = new Group.Builder().setId(1L).build();
                SmsHelper smsHelper = SmsHelperFactory.get(context);
                Conv conv = getConv(smsHelper.getThreadById(threadId), context);
                if (!TextUtils.isEmpty(conv.getNumber())) {
                    DbHelper db = DbHelper.getInstance(context);
                    GroupNumber number = db.getNumber(conv.getNumber());
                    group = db.getGroup(number.groupId);
                    if (group == null) {
                        group = new Group.Builder().setId(1L).build();
                    }
                    if (group.isSaveToDb()) {
                        conv = db.getThread(conv.getNumber(), number.groupId);
                        if (conv == null) {
                            conv = new Conv();
                            conv.addItem(new ConvItem(number.number));
                            conv.setDate(System.currentTimeMillis());
                            conv.groupId = group.id;
                            db.insertOrUpdateSecretThread(conv);
                            conv = db.getThread(conv.getNumber(), number.groupId);
                        }
                        threadId = conv.id;
                        db.updateSecretMessTypeMms(mmsId, 5);
                        conv.setDate(System.currentTimeMillis());
                        db.insertOrUpdateSecretThread(conv);
                        smsHelper.deleteMMS(mmsId);
                    }
                }
                SmsApp.sendBroadcastConv(context, threadId);
                SmsApp.sendBroadcastUpdate(context, group, threadId);
            }
        } catch (Throwable e) {
            FabricHelper.report(this, "onMMSError", e);
        } finally {
            DbHelper.tryClose(cursor);
        }
    }


    /**
     * Builds a Conv from a thread cursor in the column order id, snippet, date, recipient ids. It
     * takes ownership of the cursor and closes it. A null or empty cursor gives a bare Conv, whose
     * number callers check with TextUtils.isEmpty before using it.
     */
    private Conv getConv(Cursor cursor, Context context) {
        Conv conv = new Conv();
        if (cursor != null && cursor.moveToFirst()) {
            SmsHelper helper = SmsHelperFactory.get(context);
            HashMap<Long, String> numberMap = helper.getNumberMap();
            conv.id = cursor.getLong(0);
            conv.threadId = conv.id;
            conv.body = cursor.getString(1);
            conv.setDate(cursor.getLong(2));
            String number = cursor.getString(3);
            // Recipient ids are space separated and mapped to numbers through getNumberMap. For
            // example, "12 15" becomes two ConvItems for the numbers stored under ids 12 and 15.
            String[] numbers = number.split(" ");
            if (numbers.length > 1) {
                for (String sNumber : numbers) {
                    conv.getListNumbers().add(new ConvItem(numberMap.get(Long.parseLong(sNumber))));
                }
            } else {
                conv.getListNumbers().add(new ConvItem(numberMap.get(Long.parseLong(numbers[0]))));
            }
            conv.loadContactInfo(context);
        }
        DbHelper.tryClose(cursor);
        return conv;
    }

    /**
     * Records the result of an SMS send. The message id, group id, thread and number come from the
     * extras sendMess put on the sent intent. Group 1 updates the provider row's type, and other
     * groups update the app message and thread. Type 2 is written on success and 5 on the listed
     * errors, then the thread and list are refreshed.
     */
    private void handleMessageSent(Intent intent) {
        DbHelper db = DbHelper.getInstance(this);
        long messId = intent.getLongExtra("_id", -1);
        long groupId = intent.getLongExtra("mGroup", 1L);
        long threadId = intent.getLongExtra("conv", -1);
        boolean schedulerNotification = intent.getBooleanExtra(TaskService.EXTRA_SCHEDULER_NOTIFICATION, false);
        String number = intent.getStringExtra("_number");

        // When the sent intent carried no device id, the first outbox row is used instead, in the
        // provider's default order.
        Cursor cursor = getContentResolver().query(Sms.Outbox.CONTENT_URI, null, null, null, null);
        String idMessOnDevice = "";
        if (cursor != null && cursor.moveToFirst()) {
            idMessOnDevice = cursor.getString(cursor.getColumnIndex("_id"));
        }
        DbHelper.tryClose(cursor);
        if (messId < 0 && !TextUtils.isEmpty(idMessOnDevice)) {
            messId = Long.parseLong(idMessOnDevice);
        }

        Conv conv = null;
        Group mGroup = db.getGroup(groupId);
        // Only group 1 with a known number reads the provider thread. Other groups read the app
        // thread, and only if that group stores in the app.
        if (!TextUtils.isEmpty(number) && groupId == 1L) {
            if (threadId >= 0) {
                conv = SmsHelperFactory.get(this).queryThreadByNumber(threadId, number);
            } else {
                conv = SmsHelperFactory.get(this).queryThreadByNumber(number);
            }
            if (conv != null) {
                threadId = conv.id;
            }
        } else {
            if (mGroup != null && mGroup.isSaveToDb()) {
                conv = db.getThread(threadId);
            }
        }
        if (conv != null) {
            conv.loadContactInfo(this);
        }
        String label = conv != null ? conv.getDisplayLabel(this) : number;
        String msgSent = getString(R.string.sent_to, label);
        String msgSentFailure = getString(R.string.failure_send_to, label);
        // A missing extra gives -1, which equals Activity.RESULT_OK, so it is recorded as sent.
        // Result codes not listed below leave the type unchanged but still refresh the screens.
        int resultCode = intent.getIntExtra("_result_code", -1);
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (groupId == 1L) {
                    SmsHelper helper = SmsHelperFactory.get(getApplicationContext());
                    helper.updateSMSType(messId, 2);
                } else {
                    DbHelper.getInstance(this).updateSecretMessType(messId, 2);
                    DbHelper.getInstance(this).updateSecretThreadType(threadId, 2);
                }
                // Success is announced only for sends flagged as scheduled.
                if (schedulerNotification) {
                    showNotificationSend(this, mGroup, conv, number, msgSent, schedulerNotification, null);
                }
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                if (groupId == 1L) {
                    SmsHelper helper = SmsHelperFactory.get(getApplicationContext());
                    helper.updateSMSType(messId, 5);
                } else {
                    DbHelper.getInstance(this).updateSecretMessType(messId, 5);
                    DbHelper.getInstance(this).updateSecretThreadType(threadId, 5);
                }
                // Unscheduled sends get a toast naming the error. Scheduled ones get a
                // notification reading "failure sending to <label>", where the label is the
                // contact name or the number.
                showNotificationSend(this, mGroup, conv, number, (!schedulerNotification ? getString(R.string.result_error_generic_failure) : msgSentFailure), schedulerNotification, null);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                if (groupId == 1L) {
                    SmsHelper helper = SmsHelperFactory.get(getApplicationContext());
                    helper.updateSMSType(messId, 5);
                } else {
                    DbHelper.getInstance(this).updateSecretMessType(messId, 5);
                    DbHelper.getInstance(this).updateSecretThreadType(threadId, 5);
                }
                showNotificationSend(this, mGroup, conv, number, (!schedulerNotification ? getString(R.string.result_error_radio_off) : msgSentFailure), schedulerNotification, null);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                if (groupId == 1L) {
                    SmsHelper helper = SmsHelperFactory.get(getApplicationContext());
                    helper.updateSMSType(messId, 5);
                } else {
                    DbHelper.getInstance(this).updateSecretMessType(messId, 5);
                    DbHelper.getInstance(this).updateSecretThreadType(threadId, 5);
                }
                showNotificationSend(this, mGroup, conv, number, (!schedulerNotification ? getString(R.string.result_error_null_pdu) : msgSentFailure), schedulerNotification, null);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                if (groupId == 1L) {
                    SmsHelper helper = SmsHelperFactory.get(getApplicationContext());
                    helper.updateSMSType(messId, 5);
                } else {
                    DbHelper.getInstance(this).updateSecretMessType(messId, 5);
                    DbHelper.getInstance(this).updateSecretThreadType(threadId, 5);
                }
                showNotificationSend(this, mGroup, conv, number, (!schedulerNotification ? getString(R.string.result_error_no_service) : msgSentFailure), schedulerNotification, null);
                break;
        }
        SmsApp.sendBroadcastConv(this, threadId);
        if (conv != null && mGroup != null) {
            conv.loadContactInfo(this);
            conv.loadOptions(this);
            conv.isNotification(this, mGroup);
            conv.resolvePersonalizedAttr(this, mGroup);
            conv.loadMessLaster(mGroup, this);
            // The update broadcast uses a Group holding only the id from the intent, not the
            // database group.
            Group group = new Group.Builder().setId(groupId).build();
            SmsApp.sendBroadcastUpdate(this, group, conv);
        } else {
            Group group = new Group.Builder().setId(groupId).build();
            SmsApp.sendBroadcastUpdate(this, group, threadId);
        }
    }

    /**
     * Marks a delivered SMS. Group 1 updates the first outbox or sent row in the provider and does
     * not use messId. Other groups set the app message and thread to sent with status 0. A toast
     * names the recipient, falling back to the number.
     */
    private void handleMessageDelivery(Intent intent) {
        long messId = intent.getLongExtra("_id", 0);
        long threadId = intent.getLongExtra("conv", -1);
        long groupID = intent.getLongExtra("mGroup", 1L);
        String number = intent.getStringExtra("_number");
        String name = intent.getStringExtra("name");
        Logging.e("handleMessageDelivery: %s,%s,%s,%s", messId, threadId, groupID, number);
        if (groupID == 1L) {
            markFirstAsSent(this);
        } else {
            DbHelper.getInstance(this).updateSecretMessType(messId, 2);
            DbHelper.getInstance(this).updateSecretThreadType(threadId, 2);
            DbHelper.getInstance(this).updateSecretMessStatus(messId, 0);
        }
        showToast(getString(R.string.delivered_to, TextUtils.isEmpty(name) ? number : name));
        SmsApp.sendBroadcastConv(this, threadId);
    }

    /**
     * Marks the first row of the outbox as sent, read, with status 0. If the outbox is empty, it
     * marks the first row of the sent box instead. The outbox cursor is closed before being
     * replaced, and the remaining one is closed at the end.
     */
    private void markFirstAsSent(Context context) {
        Cursor cursor = context.getContentResolver().query(Sms.Outbox.CONTENT_URI, null, null, null, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            String idMessOnDevice = cursor.getString(cursor.getColumnIndex("_id"));
            ContentValues values = new ContentValues();
            values.put("type", 2);
            values.put("read", 1);
            values.put("status", 0);
            context.getContentResolver().update(Sms.Outbox.CONTENT_URI, values, "_id =" + idMessOnDevice, null);
        } else {
            DbHelper.tryClose(cursor);
            cursor = context.getContentResolver().query(Sms.Sent.CONTENT_URI, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                String idMessOnDevice = cursor.getString(cursor.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                values.put("type", 2);
                values.put("read", 1);
                values.put("status", 0);
                context.getContentResolver().update(Sms.Sent.CONTENT_URI, values, "_id =" + idMessOnDevice, null);
            }
        }
        DbHelper.tryClose(cursor);
    }

    /**
     * Deletes threads only when both the id array and EXTRA_GROUP_ID are present. Group ids above
     * 1 delete app threads, and others delete the provider thread and all its SMS and MMS. A
     * failing id is skipped and the rest still run.
     */
    private void handleDeleteThreads(Intent intent) {
        long[] convs_id = intent.getLongArrayExtra("convs_id");
        Long groupId = intent.getLongExtra("EXTRA_GROUP_ID", -1);
        if (convs_id == null || groupId == -1) {
            return;
        }
        DbHelper db = DbHelper.getInstance(this);
        SmsHelper helper = SmsHelperFactory.get(this);
        boolean secret = groupId > 1;
        if (secret) {
            for (long id : convs_id) {
                try {
                    db.deleteSecretThread(id);
                } catch (final Throwable e) {
                }
            }
        } else {
            for (long id : convs_id) {
                try {
                    helper.deleteThread(id);
                    helper.deleteAllSmsMMs(id);
                } catch (final Throwable e) {
                }
            }

        }
    }

    /**
     * Handles an incoming MMS by reading the newest inbox MMS (sorted date desc). It builds a Mess
     * from that MMS and its thread, then either moves it into the app tables for app-stored groups
     * or checks spam keys. It finishes with notifiMessMms and broadcasts. Nothing happens when the
     * inbox is empty or the thread has no number.
     */
    private void handleMMSReceivedAPI22(Intent intent) {
        DbHelper db = DbHelper.getInstance(this);

        String[] proj = new String[]{
                "_id",
                "thread_id",
                "date", "msg_box",
                "read", "ct_t",
                "sub",
        };
        Uri uri = Mms.Inbox.CONTENT_URI;
        Cursor cursor = getContentResolver().query(uri, proj, null, null,
                "date desc");
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                long mmsId = cursor.getLong(0);

                long threadId = cursor.getLong(1);

                // The projection order is _id, thread_id, date, msg_box, so index 3 is msg_box and
                // index 2 is date.
                int mmsType = cursor.getInt(3);

                long date = cursor.getLong(2);

                SmsHelper smsHelper = SmsHelperFactory.get(this);

                Cursor smsCursor = smsHelper.getThreadById(threadId);
                Conv conv = getConv(smsCursor, this);
                if (!TextUtils.isEmpty(conv.getNumber())) {
                    GroupNumber number = db.getNumber(conv.getNumber());
                    number.loadContactInfo(this);
                    Group mGroup = db.getGroup(number.groupId);
                    // When the number's own group is missing, getGroup's fallback is used, but
                    // _mess.groupdId below still takes number.groupId.
                    if (mGroup == null) {
                        mGroup = getGroup(this, db, number);
                    }
                    Logging.e("group  %s", mGroup.label);
                    Mess _mess = new Mess.Builder()
                            .setMMS(true)
                            .setId(mmsId)
                            .setThreadId(threadId)
                            .setNumber(conv.getNumber())
                            .setType(mmsType)
                            .build();
                    _mess.loadMMSFromDefault(smsHelper);
                    _mess.groupdId = number.groupId;
                    if (mGroup.isSaveToDb()) {
                        conv = db.getThread(conv.getNumber(), number.groupId);

                        if (conv == null) {
                            conv = new Conv();
                            conv.addItem(new ConvItem(number.number));
                            conv.setDate(System.currentTimeMillis());
                            conv.groupId = mGroup.id;
                            // The new thread is inserted and then read back, so conv holds the
                            // stored row, whose id becomes the message's threadId.
                            conv.id = db.insertOrUpdateSecretThread(conv);
                            conv = db.getThread(conv.getNumber(), number.groupId);
                        }
                        Logging.e("conv  %s", conv.getNumber());
                        // mess.id is set to -1 and the provider id kept in idMessOnDevice.
                        // saveBitmapToDb returns the Mess that is then dated and inserted into the
                        // app tables. The thread is marked unread and the device MMS is deleted.
                        _mess.id = -1;
                        _mess.idMessOnDevice = mmsId;
                        _mess = BitmapUtil.saveBitmapToDb(this, _mess);
                        threadId = conv.id;
                        _mess.threadId = threadId;
                        _mess.setDate(date);
                        db.insertOrUpdateSecretMess(_mess);
                        conv.body = _mess.body;
                        conv.read = false;
                        conv.setDate(System.currentTimeMillis());
                        db.insertOrUpdateSecretThread(conv);
                        smsHelper.deleteMMS(mmsId);
                    } else {
                        ArrayList<String> keys = db.getSpamKeys();
                        String key = null;
                        if (!keys.isEmpty()) {
                            for (String i : keys) {
                                if (TextUtils.isEmpty(_mess.body)) {
                                    break;
                                }
                                if (_mess.body.toLowerCase().contains(i.toLowerCase())) {
                                    key = i;
                                    break;
                                }
                            }
                        }
                        // Spam matching works as for SMS. A match stores the MMS in the spam store
                        // and returns with no notification or broadcast.
                        if (!TextUtils.isEmpty(key)) {
                            _mess.idMessOnDevice = mmsId;
                            _mess.isMms = true;
                            smsHelper.insertSpamMess(key, _mess);
                            return;
                        }
                    }
                    notifiMessMms(this, _mess, conv, mGroup, number);
                    SmsApp.sendBroadcastConv(this, threadId);
                    SmsApp.sendBroadcastUpdate(this, mGroup, threadId);
                }
            }
        } catch (final Throwable e) {
            Logging.e(e);
        } finally {
            DbHelper.tryClose(cursor);
        }

    }

    /**
     * Notification choice for an incoming MMS. Snooze suppresses everything. App-stored groups get
     * the single notification when enabled. For other groups the rules follow the SMS path, with
     * two differences: quick reply adds no vibration, and with no conversation open only this
     * conversation is notified, never the multi-conversation summary.
     */
    private void notifiMessMms(Context context, Mess _mess, Conv conv, Group mGroup, GroupNumber _number) {
        if (!CONFIG.isHasSnooze(context)) {
            if (mGroup.isSaveToDb()) {
                if (CONFIG.isNotificationOn(context, mGroup, _number.number)) {
                    notifyOneConv(context, _mess, mGroup, _number, conv);
                }
            } else {
                String uid = CONFIG.getKeyConversationWorking(context);
                // Requires a resolved conversation id. A negative id means no device thread, so
                // nothing is shown.
                if (conv.id >= 0) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean screenWake = pm.isScreenOn();
                    if (CONFIG.isNotificationOn(context, mGroup, conv.getNumber())) {
                        // "-2": no conversation is open
                        if (screenWake && uid.equals("-2") && CONFIG.isQuickReplyOn(context, mGroup, conv.getNumber())) {
                            context.startService(new Intent(context, QuickReplyService.class)
                                    .putExtra("_number", _number)
                                    .putExtra("mGroup", mGroup)
                                    .putExtra("_id", _mess.id)
                                    .putExtra("mess_mms", true));
                            context.startService(new Intent(context, ChatHeadService.class)
                                    .putExtra("_number", _number).putExtra("mGroup", mGroup));

                        } else if (!uid.equals("-2") && !PhoneNumberUtils.compare(uid, _number.getNumber())) {
                            if (CONFIG.isVibrateOn(context, mGroup, conv.getNumber())) {
                                vibrate(200);
                            }
                            SmsApp.sendBroadcastUpdateActionBarConv(context, _number.getNumber());
                        } else {
                            if (uid.equals("-2")) {
                                conv.loadContactInfo(context);
                                conv.loadOptions(context);
                                conv.resolvePersonalizedAttr(context, mGroup);
                                notifyOneConv(context, _mess, mGroup, _number, conv);
                            } else {
                                if (CONFIG.isVibrateOn(context, mGroup, conv.getNumber())) {
                                    vibrate(100);
                                }
                                SmsApp.sendBroadcastUpdateActionBarConv(context, _number.getNumber());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Set to true on the sent intents built by sendMess. handleMessageSent uses it to choose
     * between a notification and a toast.
     */
    private static final String EXTRA_SCHEDULER_NOTIFICATION = "_extra_scheduler";

    /**
     * Builds a temporary Conv from the message's ";"-separated numbers and thread id, then always
     * shows a notification. The text names the contact, or the raw number when no name is set.
     * Wearable replies get their own title and text.
     */
    final void showFailureSchedulerNotification(Mess _mess, boolean on_wear) {
        String[] numbers = _mess.number.split(";");
        Conv conv = new Conv();
        for (String number : numbers) {
            conv.addItem(new ConvItem(number));
        }
        conv.id = _mess.threadId;
        conv.threadId = _mess.threadId;
        conv.name = _mess.name;
        String name = conv.name;
        String msg = getString(R.string.failure_send_to,
                TextUtils.isEmpty(name) ? _mess.number : name);
        String tilte = null;
        if (on_wear) {
            msg = getString(R.string.fail_to_repply_automatic_from_wear, _mess.number);
            tilte = getString(R.string.failure_repply);
        }
        showNotificationSend(TaskService.this, DbHelper.getInstance(this).getGroup(_mess.groupdId), conv,
                _mess.number, msg, true, tilte);
    }


    /**
     * With show false it only toasts msg. Otherwise it posts a notification whose id is the
     * conversation id cast to int, so each conversation keeps one result notice. Tapping opens
     * ConvActivity for that conversation. Secret groups show only the generic texts.
     */
    private void showNotificationSend(Context context, Group group, Conv conv, String number, String msg, boolean show, String title) {
        try {
            if (show) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        context);
                if (group.isSaveToDb()) {
                    builder.setContentTitle(context
                            .getString(R.string.secret_conv_title));
                    builder.setContentText(context
                            .getString(R.string.secret_conv_content));

                    builder.setSmallIcon(R.drawable.ic_status);
                } else {
                    // A missing conversation is replaced by one built from the number, so the
                    // icon, sound and vibration lookups have a number to use.
                    if (conv == null) {
                        conv = new Conv();
                        conv.addItem(new ConvItem(number));
                    }
                    builder.setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.sendscheduler) : title);
                    builder.setContentText(msg);
                    builder.setSmallIcon(R.drawable.ic_status);
                    builder.setLargeIcon(conv != null ? conv.getSquareIcon(context, group.type, true) : BitmapUtil.getBitMapDefaultNotificaton(context, group.getColor(getResources().getColor(R.color.background_mark_all_normal))));
                }
                // Sound is added only when the popup-with-sound setting is on. Vibration depends
                // only on the per-number setting.
                if (CONFIG.isPopupWithSound(context)) {
                    String sound = CONFIG.getSoundUri(context, group, conv.getNumber());
                    if (!TextUtils.isEmpty(sound) && !sound.equals("NONE")) {
                        Uri soundURI = Uri.parse(sound);
                        if (soundURI != null) {
                            builder.setSound(soundURI);
                        }
                    }
                }
                if (CONFIG.isVibrateOn(context, group, conv.getNumber())) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
                // The priority is set only above API 15 and is low, so these notices rank below
                // incoming-message notifications.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    builder.setPriority(Notification.PRIORITY_LOW);
                Intent intent = new Intent(context, ConvActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putParcelable("mGroup", group);
                b.putParcelable("conv", conv);
                intent.putExtras(b);
                PendingIntent notifyl =
                        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(notifyl);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify((int) conv.id, notification);
            } else {
                showToast(msg);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a scheduled message. The action is "<prefix> <id>", and the second space-separated
     * token is parsed as the app message id, for example "... 57" gives 57. An MMS with an empty
     * body counts as " " so it still sends. <NAME_CONTACT> is filled in at once. <ADDRESS> and
     * <MAP_URL> wait for a location callback, and the send happens inside that callback.
     */
    private void onStartSendMessage(Intent intent, String action) {
        long idMess = Long.parseLong(action.split(" ")[1]);
        final Mess mess = DbHelper.getInstance(this).getSecretMessFromIdMess(idMess);
        if (mess != null) {
            String body = mess.isMms && TextUtils.isEmpty(mess.body) ? " " : mess.body;
            if (!TextUtils.isEmpty(body)) {
                if (!body.contains("<ADDRESS>") && !body.contains("<NAME_CONTACT>") && !body.contains("<MAP_URL>")) {
                    sendMess(this, mess, false, false);
                } else {
                    if (body.contains("<NAME_CONTACT>")) {
                        mess.body = mess.body.replace("<NAME_CONTACT>", mess.getDisplayLabel(TaskService.this));
                    }
                    if (body.contains("<ADDRESS>") && body.contains("<MAP_URL>")) {
                        new SmsLocationConnectionCallbacks(TaskService.this, new SmsLocationConnectionCallbacks.LocationListener() {
                            @Override
                            public void sendMessage(LatLng latlng, Address address, String map_url) {
                                String text = mess.body;
                                if (!TextUtils.isEmpty(address.getAddressLine(0))) {
                                    text = text.replace("<ADDRESS>", address.getAddressLine(0));
                                }
                                if (!TextUtils.isEmpty(address.getSubLocality())) {
                                    text = text.replace("<ADDRESS>", address.getSubLocality());
                                }
                                text = text.replace("<MAP_URL>", map_url);
                                mess.body = text;
                                sendMess(TaskService.this, mess, false, false);
                            }
                        });
                    } else if (body.contains("<ADDRESS>")) {
                        new SmsLocationConnectionCallbacks(TaskService.this, new SmsLocationConnectionCallbacks.LocationListener() {
                            @Override
                            public void sendMessage(LatLng latlng, Address address, String map_url) {
                                String text = mess.body;
                                if (!TextUtils.isEmpty(address.getAddressLine(0))) {
                                    text = text.replace("<ADDRESS>", address.getAddressLine(0));
                                }
                                if (!TextUtils.isEmpty(address.getSubLocality())) {
                                    text = text.replace("<ADDRESS>", address.getSubLocality());
                                }
                                mess.body = text;
                                sendMess(TaskService.this, mess, false, false);
                            }
                        });
                    } else if (body.contains("<MAP_URL>")) {
                        new SmsLocationConnectionCallbacks(TaskService.this, new SmsLocationConnectionCallbacks.LocationListener() {

                            @Override
                            public void sendMessage(LatLng latlng, Address address, String map_url) {
                                mess.body = mess.body.replace("<MAP_URL>", map_url);
                                sendMess(TaskService.this, mess, false, false);

                            }
                        });
                    } else if (body.contains("<NAME_CONTACT>")) {
                        sendMess(TaskService.this, mess, false, false);
                    }

                }
            }
        }

    }

    /**
     * Handles a wearable reply: it reads the RemoteInput text, builds an outbox Mess for the
     * conversation, applies the same placeholder rules as scheduled sends, sends with on_wear true
     * and marks the conversation read. In finally it cancels the notification id from the intent
     * (default 1001), even when the reply was empty or something threw.
     */
    private void onStartSendMessageOnWear(Intent intent, String action) {
        int _notification_id = 1001;
        try {
            final CharSequence replyText = getMessageText(intent);
            Group mGroup = intent.getParcelableExtra("mGroup");
            Conv conv = intent.getParcelableExtra("conv");
            _notification_id = intent.getIntExtra("_id", 1001);
            if (!TextUtils.isEmpty(replyText) && conv != null) {
                SmsHelper smsHelper = SmsHelperFactory.get(this);
                final Mess _mess = new Mess.Builder().build();
                _mess.isMms = false;
                _mess.setDate(System.currentTimeMillis());
                _mess.body = replyText.toString();
                _mess.number = conv.getNumber();
                _mess.groupdId = mGroup.id;
                _mess.threadId = conv.threadId;
                // 4: outbox
                _mess.type = 4;
                final String body = _mess.isMms && TextUtils.isEmpty(_mess.body) ? " " : _mess.body;
                if (!TextUtils.isEmpty(body)) {
                    if (!body.contains("<ADDRESS>") && !body.contains("<NAME_CONTACT>") && !body.contains("<MAP_URL>")) {
                        sendMess(this, _mess, true, false);
                    } else {
                        // Unlike scheduled sends, the name is filled in only for contacts. For
                        // other numbers the placeholder text is sent as written.
                        if (body.contains("<NAME_CONTACT>") && conv.getIsContactBook()) {
                            _mess.body = _mess.body.replace("<NAME_CONTACT>", conv.getDisplayLabel(TaskService.this));
                        }
                        if (body.contains("<ADDRESS>") && body.contains("<MAP_URL>")) {
                            new SmsLocationConnectionCallbacks(TaskService.this, new SmsLocationConnectionCallbacks.LocationListener() {
                                @Override
                                public void sendMessage(LatLng latlng, Address address, String map_url) {
                                    String text = _mess.body;
                                    if (!TextUtils.isEmpty(address.getAddressLine(0))) {
                                        text = text.replace("<ADDRESS>", address.getAddressLine(0));
                                    }
                                    if (!TextUtils.isEmpty(address.getSubLocality())) {
                                        text = text.replace("<ADDRESS>", address.getSubLocality());
                                    }
                                    text = text.replace("<MAP_URL>", map_url);
                                    _mess.body = text;
                                    sendMess(TaskService.this, _mess, true, false);
                                }
                            });
                        } else if (body.contains("<ADDRESS>")) {
                            new SmsLocationConnectionCallbacks(TaskService.this, new SmsLocationConnectionCallbacks.LocationListener() {
                                @Override
                                public void sendMessage(LatLng latlng, Address address, String map_url) {
                                    String text = _mess.body;
                                    if (!TextUtils.isEmpty(address.getAddressLine(0))) {
                                        text = text.replace("<ADDRESS>", address.getAddressLine(0));
                                    }
                                    if (!TextUtils.isEmpty(address.getSubLocality())) {
                                        text = text.replace("<ADDRESS>", address.getSubLocality());
                                    }
                                    _mess.body = text;
                                    sendMess(TaskService.this, _mess, true, false);
                                }
                            });
                        } else if (body.contains("<MAP_URL>")) {
                            new SmsLocationConnectionCallbacks(TaskService.this, new SmsLocationConnectionCallbacks.LocationListener() {

                                @Override
                                public void sendMessage(LatLng latlng, Address address, String map_url) {
                                    _mess.body = _mess.body.replace("<MAP_URL>", map_url);
                                    sendMess(TaskService.this, _mess, true, false);
                                }
                            });
                        } else if (body.contains("<NAME_CONTACT>")) {
                            sendMess(TaskService.this, _mess, true, false);
                        }

                    }
                }
                smsHelper.markAsRead(conv, mGroup);
            }
        } catch (final Throwable e) {
        } finally {
            Logging.e("notification id %s", _notification_id);
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(_notification_id);
        }
    }

    /**
     * Loads the SMS with the given provider id and hands its body and attachment to the share
     * helper. All notifications are cleared whether or not a message was found.
     */
    private void onForwardMessage(final Intent intent) {
        Conv conv = intent.getParcelableExtra("conv");
        Group mGroup = intent.getParcelableExtra("mGroup");
        long _id = intent.getLongExtra("_id", -1);
        if (_id != -1) {
            Mess _mess = SmsHelperFactory.get(getBaseContext()).querySmsById(_id);
            if (_mess != null) {
                Util.shareMess(_mess.body, _mess.attachmentData, getBaseContext());
            }
        }
        Util.cancelAllNotifications(this);
    }

    /**
     * Posts one wearable notification per conversation, with the number's hashCode as its id.
     * Reposting cancels that id first. Secrecy comes from number.groupId > 1, and secret content
     * is hidden unless the secret-on-wear setting is on. The reply button uses the conversation's
     * own group, while the light, priority, vibration, visibility and content intent come from the
     * group passed in.
     */
    private static void sendNotificationToWear(Context context, ArrayList<Conv> convs, Group group, Mess _mess) {

        DbHelper db = DbHelper.getInstance(context);
        for (Conv conv : convs) {
            GroupNumber number = db.getNumber(conv.getNumber());
            number.loadContactInfo(context);
            Group cGroup = getGroup(context, db, number);
            conv.loadContactInfo(context);
            conv.loadOptions(context);
            String contentTitle = conv.getDisplayLabel(context);
            String contentText = conv.body;
            boolean secret = number.groupId > 1;
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_status)
                            .setGroup("group_key_messager")
                            .setAutoCancel(true);
            if (!secret || CONFIG.isSecrectOnWear(context)) {
                // The sender icon is omitted when the privacy setting is 2, matching the phone
                // notification.
                if (CONFIG.getNotificationDataSettings(context) != 2) {
                    builder.setLargeIcon(conv.getSquareIcon(context, group.type, true));
                }
            } else {
                contentTitle = context.getString(R.string.secret_conv_title);
                contentText = context.getString(R.string.secret_conv_content);
            }
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.addAction(getReplyAction(context, cGroup, conv, true));

            boolean friend = number.inContactBook;
            if (!friend) {
                builder.addAction(getSpamAction(context, conv, true));
            }
            if (group.isNotificationLED()) {
                builder.setLights(ColorGenerator.STRANGER_COLOR, 1000, 3000);
            }
            // Popup groups get high priority with default vibration only from API 21. Flag 128
            // adds vibration regardless.
            if (group.isNotificationPopup() && SmsApp.API21) {
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            // flag 128: vibrate
            if (group.hasFlag(128)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            boolean is_show = false;
            // Visibility is public only when the group's master notification switch is on and flag
            // 64 is set, and private otherwise.
            if (group.isNotificationMaster()) {
                is_show = is_show | group.hasFlag(64);
            }
            if (is_show) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            } else {
                builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            }
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            if (group.isSaveToDb()) {
                Intent contentIntent = new Intent(context, MainActivity.class);
                PendingIntent contentNotify =
                        PendingIntent.getActivity(context, 0, contentIntent, 0);
                builder.setContentIntent(contentNotify);
            } else {
                Intent intent = new Intent(context, ConvActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putParcelable("mGroup", group);
                b.putParcelable("conv", conv);
                intent.putExtras(b);
                // A random request code gives each conversation its own content PendingIntent, so
                // FLAG_CANCEL_CURRENT does not invalidate another conversation's tap target.
                PendingIntent contentNotify =
                        PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(contentNotify);
                builder.setAutoCancel(true);
            }
            builder.addAction(getMarkReadAction(context, group, conv, _mess, true));
            // Same group key as the phone summary. These are not marked local-only, so they can be
            // bridged to a watch while the phone summary stays on the phone.
            builder.setGroup("group_key_messager");
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(conv.getNumber().hashCode());
            notificationManager.notify(conv.getNumber().hashCode(), builder.build());
        }
    }

    /**
     * Dispatches on the action. A null intent is ignored. Send results, deliveries and scheduled
     * sends are matched by prefix because their actions end with an id. Wearable reply and spam
     * actions are matched with contains because they end with a number. Branches are tried in
     * order and the first match wins.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            onSMSReceived(intent);
        } else if ("com.rootuninstaller.FAKE_INCOMING".equals(action)) {
            // Test path: the text comes from extras and fake=true makes the handler insert into
            // the provider itself instead of polling for the system copy.
            handleSMSReceived(intent.getStringExtra("_number"), intent.getStringExtra("_text"), true);
        } else if (action.startsWith("com.rootuninstaller.ACTION_SENT_")) {
            handleMessageSent(intent);
        } else if (action.startsWith("com.rootuninstaller.ACTION_DELIVERY_")) {
            handleMessageDelivery(intent);
        } else if (action.startsWith("com.rootuninstaller.sms_start_send")) {
            onStartSendMessage(intent, action);
        } else if (action.contains("com.rootuninstaller.sms_send_from_wear")) {
            onStartSendMessageOnWear(intent, action);
        } else if (action.equals("com.rootuninstaller.ACTION_MARK_IS_READ_MESS")) {
            onMarkAsReadMessage(intent);
        } else if (action.equals(FORWARD_ACTION_MESS)) {
            onForwardMessage(intent);
        } else if (action.contains(ACTION_SPAM_MESS)) {
            intent.getStringExtra("name");
        } else if (action.equals("com.rootuninstaller.ACTION_SCAN_AND_INSERT_SPAM_BY_KEY")) {
            String key = intent.getStringExtra("EXTRA_SPAM_KEY");
            CONFIG.SPAM.scanAndInsertSpamByKey(getApplicationContext(), key);
        } else if (action.equals("com.rootuninstaller.ACTION_REVERT_SPAM_INTO_INBOX")) {
            String key = intent.getStringExtra("EXTRA_SPAM_KEY");
            CONFIG.SPAM.scanAndInsertSpamByKey(getApplicationContext(), key);
        } else if (action.equals("DOWNLOAD_BACKGROUND")) {
            String _url = intent.getStringExtra("EXTRA_URL");
            String number = intent.getStringExtra("_number");
            downloadImageFromServer(_url, number);
        } else if (action.equals("com.rootuninstaller.ACTION_MMS_RECEIVED_API22")) {
            handleMMSReceivedAPI22(intent);
        } else if (action.equals("com.rootuninstaller.ACTION_MMS_SENT_API22")) {
            handleMMSSentAPI22(intent);
        } else if (action.equals("com.rootuninstaller.ACTION_DELETE_THREADS")) {
            handleDeleteThreads(intent);
        }
    }

}
