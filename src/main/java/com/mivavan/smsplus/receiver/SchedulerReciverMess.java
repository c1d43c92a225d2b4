/*
 * Dispatches broadcast actions for scheduled sends, snooze alarms and MMS transaction events, and
 * keeps MMS records in step between the telephony provider and the app's DbHelper store. onReceive
 * is the single entry point: each action is routed to one private handler, and some handlers hand
 * work on to TaskService. Alarms are armed and cancelled through the static helpers. Those helpers
 * always use request code 0 with flag 0, so the action string alone tells one PendingIntent from
 * another. For groups whose isSaveToDb is true, MMS rows are copied or retyped into the app
 * database, then deleted from the provider before views are refreshed.
 */
package com.mivavan.smsplus.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.db.TelephonyV8;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.quickreply.QuickReplyService;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.FabricHelper;
import com.mivavan.smsplus.util.Logging;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

 public class SchedulerReciverMess extends BroadcastReceiver {
   SchedulerReciverMess context = this;

   /**
    * Sends an explicit broadcast back to this receiver, so the given action reaches onReceive even
    * when nothing else listens for it.
    */
   public static void broadcast(Context context, String action) {
      Intent service = new Intent(context, SchedulerReciverMess.class);
      service.setAction(action);
      context.sendBroadcast(service);
   }

   /**
    * Builds a Conv from the first row only, reading id, snippet body, date and a space-separated
    * list of recipient ids in columns 0 to 3. Each recipient id is turned into a number through
    * the SmsHelper number map, so "12 34" yields two ConvItems. A null or empty cursor returns a
    * bare Conv with no numbers, which callers detect through an empty getNumber(). The cursor is
    * always closed here, so callers must not read it afterwards. A non-numeric recipient token
    * throws NumberFormatException.
    */
   private Conv getConv(Cursor cursor, Context context) {
      Conv conv = new Conv();

      try {
      if (cursor != null && cursor.moveToFirst()) {
         HashMap<Long, String> numberMap = SmsHelperFactory.get(context).getNumberMap();
         conv.id = cursor.getLong(0);
         conv.threadId = conv.id;
         conv.body = cursor.getString(1);
         conv.setDate(cursor.getLong(2));
         String valueRecip = cursor.getString(3);
         String[] valueRecipArr = valueRecip.split(" ");

         if (valueRecipArr.length > 1) {

            for (String recpient : valueRecipArr) {
               ConvItem convItem = new ConvItem(numberMap.get(Long.parseLong(recpient)));
               conv.getListNumbers().add(convItem);
            }
         } else {
            ConvItem convItem = new ConvItem(numberMap.get(Long.parseLong(valueRecipArr[0])));
            conv.getListNumbers().add(convItem);
         }
         conv.loadContactInfo(context);
      }
      } finally {
         DbHelper.tryClose(cursor);
      }

      return conv;
   }

   /**
    * Reassigned on every onReceive call.
    */
   private Context mContext;

   /**
    * Chooses how an incoming MMS is announced. An active snooze suppresses everything. Save-to-db
    * groups get a plain notification if notifications are on for that number. Other groups act
    * only when conv.id is non-negative and notifications are on, and then the result depends on
    * the working-conversation key and the screen state. The handled cases end in quick reply, a
    * full notification, or a vibration with an action-bar refresh.
    */
   private void notifiMessMms(final Context context, Mess mess, Conv conv, Group group, GroupNumber groupNumber) {
      if (CONFIG.isHasSnooze(context)) {
         return;
      }
      if (group.isSaveToDb()) {
         if (CONFIG.isNotificationOn(context, group, groupNumber.number)) {
            TaskService.notifyOneConv(context, mess, group, groupNumber, conv);
         }

      } else {
         String _key = CONFIG.getKeyConversationWorking(context);
         if (conv.id >= 0) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            if (CONFIG.isNotificationOn(context, group, conv.getNumber())) {
               // Quick reply is used only with the screen on, key "-2" and quick reply enabled.
               // The service gets the MMS id with mess_mms set, and no notification is posted.
               if (isScreenOn && _key.equals("-2")
                     && CONFIG.isQuickReplyOn(context, group, conv.getNumber())) {
                  Intent intent = new Intent(context, QuickReplyService.class)
                        .putExtra("_number", groupNumber).putExtra("mGroup", group)
                        .putExtra("_id", mess.id).putExtra("mess_mms", true);
                  context.startService(intent);
                  return;
               } else if (_key.equals("-2") || PhoneNumberUtils.compare(_key, groupNumber.getNumber())) {
                  if (_key.equals("-2")) {
                     // Contact, options and personalized attributes are loaded before
                     // notifyOneConv so the notification reflects this conversation's settings.
                     conv.loadContactInfo(context);
                     conv.loadOptions(context);
                     conv.resolvePersonalizedAttr(context, group);
                     TaskService.notifyOneConv(context, mess, group, groupNumber, conv);

                  } else {
                     // A 100 ms vibration is used when the key matches this sender, versus 200 ms
                     // for a different number.
                     if (CONFIG.isVibrateOn(context, group, conv.getNumber()))
                        vibrate(context, 100L);
                     SmsApp.sendBroadcastUpdateActionBarConv(context, groupNumber.getNumber());
                     return;
                  }

               } else {
                  if (CONFIG.isVibrateOn(context, group, conv.getNumber()))
                     vibrate(context, 200L);
                  SmsApp.sendBroadcastUpdateActionBarConv(context, groupNumber.getNumber());
                  return;
               }
            }

         }
      }
   }

   /**
    * Takes the newest MMS in msg_box 5 and treats it as the failed message. The intent is not
    * read. If the thread's number belongs to a save-to-db group, the app-side thread is found or
    * created, the stored message is set to type 5 and the thread date is bumped. The provider copy
    * is then deleted. Views are refreshed with the app thread id when the message was moved,
    * otherwise with the provider thread id.
    */
   private void onMMSError(Context context, Intent intent) {
      // Query to get the mms info

      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(TelephonyV8.Mms.CONTENT_URI,
               new String[] {"_id", "thread_id", "msg_box", "date"},
               "msg_box = 5", null, "date desc");
         if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            long messId = cursor.getLong(0);
            long threadId = cursor.getLong(1);
            int type = cursor.getInt(2);
            // Closed early because getConv and the helper queries below open their own cursors;
            // the finally block closes it again.
            DbHelper.tryClose(cursor);
            SmsHelper helper = SmsHelperFactory.get(context);
            Conv conv = getConv(helper.getThreadById(threadId), context);
            // Group id 1 is the fallback whenever the thread has no resolvable number or the
            // number's group is missing.
            Group group = new Group.Builder().setId(1).build();
            if (!TextUtils.isEmpty(conv.getNumber())) {
               DbHelper dbHelper = DbHelper.getInstance(context);
               GroupNumber groupNumber = dbHelper.getNumber(conv.getNumber());
               group = dbHelper.getGroup(groupNumber.groupId);
               if (group == null) {
                  group = new Group.Builder().setId(1).build();
               }
               if (group.isSaveToDb()) {
                  // The thread is read back after insertOrUpdateSecretThread so conv.id holds the
                  // stored row id, which threadId then takes.
                  conv = dbHelper.getThread(conv.getNumber(), groupNumber.groupId);
                  if (conv == null) {
                     conv = new Conv();
                     conv.addItem(new ConvItem(groupNumber.number));
                     conv.setDate(System.currentTimeMillis());
                     conv.groupId = group.id;
                     dbHelper.insertOrUpdateSecretThread(conv);
                     conv = dbHelper.getThread(conv.getNumber(), groupNumber.groupId);
                  }
                  threadId = conv.id;
                  dbHelper.updateSecretMessTypeMms(messId, 5);
                  conv.setDate(System.currentTimeMillis());
                  dbHelper.insertOrUpdateSecretThread(conv);
                  helper.deleteMMS(messId);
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
    * Marks the sent MMS row as box 2 when the result is RESULT_OK and box 5 otherwise, then
    * forwards the canonical MMS URI and result code to TaskService. A missing content_uri extra
    * makes Uri.parse throw before the try block. If the provider row is not found, the original
    * URI is forwarded unchanged.
    */
   private void onMMSSent(Context context, Intent intent) {
      Cursor cursor = null;
      Uri contentUri = Uri.parse(intent.getStringExtra("content_uri"));
      ContentResolver contentResolver = context.getContentResolver();
      try {
         cursor = contentResolver.query(contentUri,
               new String[] {"_id"}, null, null, null);

         // Update the sent message and get its URI.
         int result = getResultCode();
         if (cursor != null && cursor.moveToFirst()) {
            long messageId = cursor.getLong(0);
            ContentValues values = new ContentValues(1);

            // Set the proper message type for our new message.
            values.put("msg_box",
                  result == android.app.Activity.RESULT_OK ? 2 : 5);
            // Update the content uri.
            contentResolver.update(contentUri, values, null, null);

            // Rewrites the URI to TelephonyV8.Mms.CONTENT_URI plus the row id, so TaskService
            // receives the provider form; for example, id 57 becomes that URI with /57 appended.
            contentUri = ContentUris.withAppendedId(TelephonyV8.Mms.CONTENT_URI, messageId);
         }

         // RESULT_OK is -1, so the file in file_path is deleted only after a successful send.
         if (result == -1) {
            String path = intent.getStringExtra("file_path");
            File file = new File(path);
            file.delete();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      } finally {
         DbHelper.tryClose(cursor);
      }
      Intent service = new Intent(context, TaskService.class);
      service.putExtra("content_uri", contentUri.toString());
      service.putExtra("_result_code", getResultCode());
      service.setAction("com.rootuninstaller.ACTION_MMS_SENT_API22");
      context.startService(service);

   }

   /**
    * Expects Integer "progress" and Long "token" extras, with the token used as a thread id. A
    * missing or mistyped extra throws during unboxing or casting, and the catch reports it.
    * Refreshes group 1 and the conversation view, then dumps the intent whether or not that
    * succeeded.
    */
   private void onProgressStatus(Context context, Intent intent) {

      try {
         if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
               int progress = (Integer) extras.get("progress");
               long threadId = (Long) extras.get("token");
               Group group = new Group.Builder().setId(1).build();
               SmsApp.sendBroadcastUpdate(context, group, threadId);
               SmsApp.sendBroadcastConv(context, threadId);
            }
         }
      } catch (Throwable e) {
         FabricHelper.report(this, "onProgressStatus", e);
      }
      Logging.dump(intent);
   }

   /**
    * Cancels both snooze alarms first so that repeated starts never leave duplicates. It re-arms
    * only the finish alarm, at the end time computed from the snooze start and style, and only
    * while a snooze is still active.
    */
   private void onStartNotifySnooze(Context context, Intent intent) {
      long lastOpen = CONFIG.getTimeStartSnooze(context);
      int style = CONFIG.getStyleSnooze(context);
      long timeNextOpen = CONFIG.getTimeSnoozeWithStyle(context, style, lastOpen);
      removeBroadcastRefresh(context, "com.rootuninstaller.notify_when_snooze");
      removeBroadcastRefresh(context, "com.rootuninstaller.notify_when_snooze_finish");

      if (CONFIG.isHasSnooze(context)) {
         setAlarmTime(context, timeNextOpen, "com.rootuninstaller.notify_when_snooze_finish");

      }

   }

   /**
    * Runs when a snooze ends and catches up on notifications that were held back. It queries the
    * threads that count as notifiable since the last app open and notifies under group 1, using
    * the first thread's latest message. If that thread has no message, an empty placeholder is
    * used instead. One thread gives a single-conversation notification, and more than one gives a
    * combined notification. No result gives no notification.
    */
   private void onStartNotifySnoozeFinish(Context context, Intent intent) {
      DbHelper dbHelper = DbHelper.getInstance(context);
      removeBroadcastRefresh(context, "com.rootuninstaller.notify_when_snooze_finish");
      SmsHelper smsHelper = SmsHelperFactory.get(context);
      HashMap<Long, String> numberMap = smsHelper.getNumberMap();
      long lastOpenApp = CONFIG.getLastTimeOpenApp(context);
      ArrayList<Conv> results = smsHelper.queryNotifiableThreads(numberMap, lastOpenApp);
      if (results != null && !results.isEmpty()) {
         Mess mess;
         int countNoti = results.size();
         Conv conv0 = results.get(0);
         Group group = dbHelper.getGroup(1);
         conv0.loadMessLaster(group, context);
         if (conv0.messLatest != null) {
            mess = conv0.messLatest;
         } else {
            mess = new Mess.Builder().setBody("").setGroupId(group.id).setThreadId(conv0.id)
                  .build();
         }
         GroupNumber groupNumber = dbHelper.getNumber(conv0.getNumber());
         if (countNoti == 1) {
            TaskService.notifyOneConv(context, mess, group, groupNumber, conv0);

         } else if (countNoti > 1) {
            TaskService.notifyManyConvs(context, results, group, groupNumber, mess);
         }
      }

   }

   /**
    * Re-arms every scheduled message, for example after a reboot. The existing alarm is cancelled
    * before a new one is set at the message's date. The action embeds the id, for example
    * "com.rootuninstaller.sms_start_send 42", so each message keeps its own PendingIntent.
    */
   private void onStartScheduler(Context context, Intent intent) {
      DbHelper dbHelper = DbHelper.getInstance(context);
      final ArrayList<Mess> mess = dbHelper.getSecretMessScheduler();
      if (mess != null && !mess.isEmpty()) {
         for (Mess item : mess) {
            removeBroadcastRefresh(context, "com.rootuninstaller.sms_start_send " + item.id);
            setAlarmSendMess(context, item.getDate(), item.id);

         }
      }
   }

   /**
    * Only state 1 is handled, using the message URI from the extras. A row in box 1 is treated as
    * received and any other box as sent. Received MMS in save-to-db groups are copied into the app
    * database and removed from the provider. Received MMS in other groups are checked against spam
    * keys, and a spam hit returns early with no notification or refresh. Sent MMS in save-to-db
    * groups are retyped and removed from the provider. Errors are reported rather than rethrown.
    */
   private void onTransactionCompleted(Context context, Intent intent) {
      try {
         Bundle bundle = intent.getExtras();
         int state = (Integer) bundle.get("state");
         long groupIdInbox = 1;
         DbHelper dbHelper = DbHelper.getInstance(context);
         switch (state) {

            case 1:
               Uri uri = (Uri) bundle.get("uri");

               ContentResolver resolver = context.getContentResolver();
               Cursor cursor = resolver.query(uri,
                     new String[] {"_id", "thread_id", "msg_box", "date"},
                     null, null, null);
               try {
               if (cursor != null && cursor.moveToFirst()) {
                  long id = cursor.getLong(0);
                  long threadId = cursor.getLong(1);
                  int type = cursor.getInt(2);
                  long msgDate = cursor.getLong(3);

                  Group group = new Group.Builder().setId(groupIdInbox).build();
                  if (type == 1) {
                     Logging.e("TRANSACTION_COMPLETED_ACTION GROUP_INBOX_ID  %s", id);
                     SmsHelper smsHelper = SmsHelperFactory.get(context);
                     Conv conv = getConv(smsHelper.getThreadById(threadId), context);

                     if (!TextUtils.isEmpty(conv.getNumber())) {

                        GroupNumber groupNumber = dbHelper.getNumber(conv.getNumber());
                        groupNumber.loadContactInfo(context);
                        group = dbHelper.getGroup(groupNumber.groupId);
                        if (group == null) {
                           // For received mail, an unknown group is resolved through
                           // TaskService.getGroup, while the sent path below falls back to group
                           // 1.
                           group = TaskService.getGroup(context, dbHelper, groupNumber);
                        }
                        Logging.e("group  %s", group.label);

                        Mess mess = new Mess.Builder().setMMS(true).setId(id).setThreadId(threadId)
                           .setNumber(conv.getNumber()).setType(type).build();
                        mess.loadMMSFromDefault(smsHelper);
                        mess.groupdId = groupNumber.groupId;
                        if (group.isSaveToDb()) {
                           conv = dbHelper.getThread(conv.getNumber(), groupNumber.groupId);
                           if (conv == null) {
                              conv = new Conv();
                              conv.addItem(new ConvItem(groupNumber.number));
                              conv.setDate(System.currentTimeMillis());
                              conv.groupId = group.id;
                              conv.id = dbHelper.insertOrUpdateSecretThread(conv);
                              conv = dbHelper.getThread(conv.getNumber(), groupNumber.groupId);
                           }

                           Logging.e("conv  %s", conv.getNumber());

                           // An id of -1 makes insertOrUpdateSecretMess create a new row, and
                           // idMessOnDevice keeps the provider id as a back-reference.
                           mess.id = -1;
                           mess.idMessOnDevice = id;
                           // Images are stored before the message row is written. The result is
                           // reassigned because saveBitmapToDb returns the Mess to be persisted.
                           mess = BitmapUtil.saveBitmapToDb(context, mess);
                           threadId = conv.id;
                           mess.threadId = threadId;
                           // The stored message keeps the provider's date, while the thread date
                           // below takes the current time.
                           mess.setDate(msgDate);
                           dbHelper.insertOrUpdateSecretMess(mess);

                           conv.body = mess.body;
                           conv.read = false;
                           conv.setDate(System.currentTimeMillis());
                           dbHelper.insertOrUpdateSecretThread(conv);
                           smsHelper.deleteMMS(id);
                        } else {
                           ArrayList<String> spamKeys = dbHelper.getSpamKeys();
                           // The first spam key found in the body, case-insensitively, wins. An
                           // empty body ends the search with no match.
                           if (!spamKeys.isEmpty()) {
                              // find the first spam key contained in the message body and store the message as spam
                              String keySpam = null;

                              for (String spamKey : spamKeys) {
                                 if (TextUtils.isEmpty(mess.body)) {
                                    break;
                                 } else if (mess.body.toLowerCase().contains(spamKey.toLowerCase())) {
                                    keySpam = spamKey;
                                    break;
                                 }
                              }

                              if (!TextUtils.isEmpty(keySpam)) {
                                 mess.idMessOnDevice = id;
                                 mess.isMms = true;
                                 smsHelper.insertSpamMess(keySpam, mess);
                                 // Returning here skips notification and refresh broadcasts; the
                                 // finally block still closes the cursor.
                                 DbHelper.tryClose(cursor);
                                 return;
                              }
                           }
                        }

                        notifiMessMms(context, mess, conv, group, groupNumber);

                     }
                  } else {
                     Logging.e("TRANSACTION_COMPLETED_ACTION mess send GROUP_INBOX_ID  %s", id);
                     SmsHelper smsHelper = SmsHelperFactory.get(context);
                     Conv conv = getConv(smsHelper.getThreadById(threadId), context);
                     if (!TextUtils.isEmpty(conv.getNumber())) {
                        GroupNumber groupNumber = dbHelper.getNumber(conv.getNumber());
                        group = dbHelper.getGroup(groupNumber.groupId);
                        if (group == null) {
                           group = new Group.Builder().setId(groupIdInbox).build();
                        }
                        Logging.e("group  %s", group.label);
                        if (group.isSaveToDb()) {

                           conv = dbHelper.getThread(conv.getNumber(), groupNumber.groupId);
                           if (conv == null) {
                              conv = new Conv();
                              conv.addItem(new ConvItem(groupNumber.number));
                              conv.setDate(System.currentTimeMillis());
                              conv.groupId = group.id;
                              dbHelper.insertOrUpdateSecretThread(conv);
                              conv = dbHelper.getThread(conv.getNumber(), groupNumber.groupId);
                           }

                           Logging.e("TRANSACTION_COMPLETED_ACTION update secrect send conv  %s",
                              conv.getNumber());
                           threadId = conv.id;
                           // The stored copy takes the provider's box value, so a sent or failed
                           // state carries over before the provider row is deleted.
                           dbHelper.updateSecretMessTypeMms(id, type);
                           conv.setDate(System.currentTimeMillis());
                           dbHelper.insertOrUpdateSecretThread(conv);
                           smsHelper.deleteMMS(id);
                        }

                     }

                  }

                  SmsApp.sendBroadcastConv(context, threadId);
                  SmsApp.sendBroadcastUpdate(context, group, threadId);
               }
               } finally {
                  DbHelper.tryClose(cursor);
               }
               break;

            default:
               break;
         }
      } catch (Throwable e) {
         FabricHelper.report(this, "onTransactionCompleted", e);
      }

      Logging.dump(intent);
   }

   /**
    * An alarm is cancelled only by a matching PendingIntent, so this rebuilds it with the same
    * kind (service or broadcast), the same component, action and request code 0 that were used
    * when it was set. Cancelling an alarm that was never set has no effect.
    */
   public static void removeBroadcastRefresh(Context context, String action) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // A scheduled send is armed by setAlarmSendMess as a TaskService PendingIntent.
      boolean send = action.startsWith("com.rootuninstaller.sms_start_send");
      Intent intent = new Intent(context, send ? TaskService.class : SchedulerReciverMess.class);
      intent.setAction(action);
      PendingIntent sender = send ? PendingIntent.getService(context, 0, intent, 0) : PendingIntent.getBroadcast(context, 0, intent, 0);
      am.cancel(sender);
   }

   /**
    * The time is an absolute wall-clock value in milliseconds, and RTC_WAKEUP wakes the device to
    * send. Because the PendingIntent for a given id is always the same, calling this again
    * replaces that message's earlier alarm.
    */
   public static void setAlarmSendMess(Context context, long time, long id) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Set the alarm here.
      Calendar calendar;
      calendar = Calendar.getInstance();
      Intent intent = new Intent(context, TaskService.class);
      intent.setAction("com.rootuninstaller.sms_start_send " + id);

      PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
      am.set(AlarmManager.RTC_WAKEUP, time, sender);
   }

   /**
    * Arms a one-shot wake-up alarm that delivers the action back to this receiver. Any pending
    * alarm with the same action is replaced.
    */
   public static void setAlarmTime(Context context, long time, String action) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Set the alarm here.
      Calendar calendar;
      calendar = Calendar.getInstance();

      Intent intent = new Intent(context, SchedulerReciverMess.class);
      intent.setAction(action);

      PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
      am.set(AlarmManager.RTC_WAKEUP, time, sender);
   }

   /**
    * The duration is in milliseconds.
    */
   private void vibrate(Context context, long mis) {
      Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(mis);
   }

   /**
    * The handling of each action is decided here. Boot completion does not re-arm alarms directly:
    * it rebroadcasts the scheduler action, which then runs onStartScheduler. MMS_PROGRESS, REFRESH
    * and NEW_MMS_DOWNLOADED are only logged. Any action not listed is dumped to the log.
    */
   @Override
   public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      mContext = context;

      if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
         broadcast(context, "com.rootuninstaller.sms_start_scheduler");
      } else if ("com.rootuninstaller.sms_start_scheduler".equals(action)) {
         onStartScheduler(context, intent);

      } else   if (action.equals("com.klinker.android.send_message.MMS_PROGRESS")) {
         int status = intent.getIntExtra("progress", -3);
         Logging.e("Transaction.MMS_PROGRESS %s", status);
      } else if (action.equals("com.klinker.android.send_message.REFRESH")) {
         Logging.e("Transaction.MMS_PROGRESS MMS");
         Logging.dump(intent);
      } else if (action.equals("com.klinker.android.messaging.NEW_MMS_DOWNLOADED")) {
         Logging.e("Transaction.NOTIFY_OF_MMS");
         Logging.dump(intent);
      } else if (action.equals("com.klinker.android.send_message.MMS_ERROR")) {
         onMMSError(context, intent);
      } else if ("com.android.mms.PROGRESS_STATUS".equals(action)) {
         onProgressStatus(context, intent);
      } else if ("android.intent.action.TRANSACTION_COMPLETED_ACTION".equals(action)) {
         onTransactionCompleted(context, intent);
      } else if ("com.rootuninstaller.notify_when_snooze".equals(action)) {
         onStartNotifySnooze(context, intent);
      } else if ("com.rootuninstaller.notify_when_snooze_finish".equals(action)) {
         onStartNotifySnoozeFinish(context, intent);
      } else if (action.equals("com.klinker.android.messaging.MMS_SENT")) {
         onMMSSent(context, intent);
      } else if (action.equals("com.klinker.android.messaging.MMS_RECEIVED")) {

         // Received MMS are handed to TaskService with every original extra copied onto the
         // service intent.
         Intent service = new Intent(context, TaskService.class);
         service.setAction("com.rootuninstaller.ACTION_MMS_RECEIVED_API22");
         Bundle bundle = intent.getExtras();
         service.putExtras(bundle);
         context.startService(service);

      } else {
         Logging.dump(intent);
      }
   }
}
