package com.mivavan.smsplus.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.chathead.ChatHeadService;
import com.mivavan.smsplus.chathead.ChatHeadWrapper;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.quickreply.QuickReplyService;
import com.mivavan.smsplus.ui.box.CacheConv;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.ui.conv.ActionActivity;
import com.mivavan.smsplus.util.CONFIG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Receiving, scheduled sending, reports, quick reply and chat heads, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {

    /**
     * In international form with a leading plus, so deliverPdu gives it the 0x91 address type.
     */
    private static final String NUMBER = "+15551234567";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks the app as the default SMS package, so the code under test takes the default-app
        // path.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Clears the CacheConv singleton through reflection so conversation rows cached by an
        // earlier test cannot show up in this one.
        Field cache = CacheConv.class.getDeclaredField("sInstance");
        cache.setAccessible(true);
        cache.set(null, null);
        DeviceProviders.register();
    }

    /** A GSM SMS-DELIVER PDU from number with a UCS-2 body. */
    static byte[] deliverPdu(String number, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = number.replace("+", "");
        // A service centre length of zero means no service centre address follows.
        out.write(0x00);
        // TP-MTI bits 00 mark SMS-DELIVER, and bit 2 set means no more messages are waiting.
        out.write(0x04);
        // The address length counts digits, not octets: "+15551234567" gives 11.
        out.write(digits.length());
        out.write(number.startsWith("+") ? 0x91 : 0x81);
        // Digits go in swapped pairs, and an odd count is padded with F. For "15551234567" the
        // padded string "15551234567F" becomes 0x51 0x55 0x21 0x43 0x65 0xF7.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0x00);
        // Coding scheme 0x08 selects UCS-2, which matches the UTF-16BE body below.
        out.write(0x08);
        // Seven semi-octet bytes for the service centre timestamp, as the layout requires.
        byte[] scts = {0x52, 0x21, 0x71, 0x51, 0x02, 0x00, 0x00};
        out.write(scts, 0, scts.length);
        // For UCS-2 the length byte counts octets, two per character: "Hello there" is 11
        // characters, so 22 is written.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(ud.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every TaskService start that is waiting, as its worker thread would. */
    private void runTaskService() {
        Intent started;
        // Keeps draining because a handled intent can start further services. Starts of any other
        // service are taken off the queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(TaskService.class.getName())) {
                // Calls onHandleIntent directly, so the work runs on the test thread, and then
                // idles for anything it posted to the main looper.
                Robolectric.setupService(TaskService.class).onHandleIntent(started);
                idle();
            }
        }
    }

    /** The system's SMS_DELIVER broadcast, then the service it starts. */
    private void receiveSms(String number, String body) {
        // The format extra tells the platform's PDU parser to read the bytes as 3GPP.
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(number, body)})
                .putExtra("format", "3gpp");
        app.sendBroadcast(deliver);
        // Idling lets the receiver run and queue its TaskService start before runTaskService looks
        // for it.
        idle();
        runTaskService();
    }

    private Cursor sms(String where, String... args) {
        return app.getContentResolver().query(Uri.parse("content://sms"), null, where, args, null);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    private long secretGroup() {
        // Returns secret.id as it stands after insertGroup has stored the group.
        Group secret = new Group.Builder().setType(10).setLabel("Private").setFlags(9).build();
        DbHelper.getInstance(app).insertGroup(secret);
        return secret.id;
    }

    private void putNumber(String number, long groupId) {
        DbHelper.getInstance(app).insertNumber(new GroupNumber.Builder().setNumber(number).setGroupId(groupId).build());
    }

    @Test
    public void incomingSmsIsStoredNotifiedAndListed() throws Exception {
        // Ann is a contact and already has a thread, so the later message from her updates an
        // existing inbox row rather than adding one.
        DeviceProviders.addContact("Ann", "+15550001111");
        DeviceProviders.addSms("+15550001111", "Earlier", System.currentTimeMillis() - 60000, 2);
        DeviceProviders.addSms("+15550002222", "Other", System.currentTimeMillis() - 90000, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the inbox has loaded before any SMS arrives, so the new messages reach an
        // already bound list.
        waitShown(main, "Other");
        receiveSms(NUMBER, "Hello there");

        Cursor c = sms("address = ? AND type = 1", NUMBER);
        assertTrue(c.moveToFirst());
        assertEquals("Hello there", c.getString(c.getColumnIndex("body")));
        c.close();

        // 1001 is the id the inbox notification is looked up under throughout these tests.
        Notification n = notifications().getNotification(1001);
        assertNotNull(n);
        assertEquals("Hello there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // mark read, call, and spam for a sender who is not a contact
        assertEquals(3, n.actions.length);
        assertEquals(app.getString(R.string.mess_mark_is_read), n.actions[0].title.toString());

        // the open inbox binds the new row and an updated one
        receiveSms("+15550001111", "From Ann");
        waitShown(main, "From Ann");
        waitShown(main, "Hello there");
    }

    private static void waitShown(MainActivity main, String body) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round, because rows
        // are bound after background loading.
        for (long end = System.currentTimeMillis() + 10000; !shows(main.findViewById(R.id.main_content), body); Thread.sleep(20)) {
            assertTrue("inbox row " + body, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Whether a shown text view in this tree has this text. */
    public static boolean shows(View view, String body) {
        // A TextView matches only while it is shown, so text on hidden rows or pages does not
        // count.
        if (view instanceof TextView) {
            return view.isShown() && body.equals(((TextView) view).getText().toString());
        }
        // Searches children depth-first and stops at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), body)) return true;
        }
        return false;
    }

    @Test
    public void secretBlockedAndSpamKeySendersStayOutOfTheInbox() {
        long secret = secretGroup();
        putNumber("+15550000001", secret);
        // Group 3 holds the sender whose message the test calls blocked.
        putNumber("+15550000002", 3L);
        DbHelper db = DbHelper.getInstance(app);
        // The spam key is lower case while the incoming text has "LOTTERY", so matching must
        // ignore case for the spam thread to be found.
        db.insertSpamKey("lottery");

        receiveSms("+15550000001", "for your eyes");
        Conv secretThread = db.getThread("+15550000001", secret);
        assertNotNull(secretThread);
        assertEquals("for your eyes", secretThread.body);
        // Secret messages are notified under id 1003 with the secret title and never under the
        // inbox id 1001.
        Notification n = notifications().getNotification(1003);
        assertEquals(app.getString(R.string.secret_conv_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notifications().getNotification(1001));

        receiveSms("+15550000002", "blocked text");
        assertNotNull(db.getThread("+15550000002", 3L));

        receiveSms("+15550000003", "You won the LOTTERY");
        assertNotNull(db.getThreadSpam("lottery"));

        Cursor c = sms(null);
        assertEquals(0, c.getCount());
        c.close();
        // only the secret one, on the phone and for the watch
        assertEquals(2, notifications().size());
    }

    @Test
    public void incomingMmsFromANumberInNoGroupIsNotified() {
        DeviceProviders.addContact("Ann", "+15550001111");
        // MMS dates are stored in seconds, hence the division by 1000.
        DeviceProviders.addMms("+15550001111", "Look at this", System.currentTimeMillis() / 1000, 1);
        // as android-smsmms broadcasts it once the download is stored
        app.sendBroadcast(new Intent("com.klinker.android.messaging.MMS_RECEIVED").putExtra("location_url", "http://mmsc/1"));
        idle();
        runTaskService();

        Notification n = notifications().getNotification(1001);
        assertNotNull(n);
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** A scheduled message stored the way the compose box stores it, with its alarm armed. */
    private void schedule(String number, String body) {
        // Arms the alarm one minute ahead for group 1. The sending itself happens only when
        // fireAlarms sends the alarm's PendingIntent.
        Conv conv = new Conv();
        conv.addItem(new ConvItem(number));
        Mess mess = new Mess.Builder().setBody(body).setNumber(number).setDate(System.currentTimeMillis() + 60000).build();
        CONFIG.insertScheduledInboxMess(app, mess, 1L, conv);
        SchedulerReciverMess.broadcast(app, "com.rootuninstaller.sms_start_scheduler");
        idle();
    }

    private void fireAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            // Each alarm is removed before it is sent, so getNextScheduledAlarm moves on and the
            // loop ends.
            alarms.getScheduledAlarms().remove(alarm);
            alarm.operation.send();
        }
        runTaskService();
    }

    /** The radio's answer to a sent or delivery PendingIntent. */
    private void report(android.app.PendingIntent pi, int resultCode) {
        // Resends the intent saved in the PendingIntent as an ordered broadcast whose initial
        // result code is resultCode. The receiver reads the radio's answer from that code.
        app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, resultCode, null, null);
        idle();
        runTaskService();
    }

    @Test
    public void scheduledMessageIsSentWhenItsAlarmFiresAndReportsUpdateIt() throws Exception {
        // Turns on delivery reports so the sent message also carries a delivery PendingIntent.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_sms_delivery_report_key), true).commit();
        schedule(NUMBER, "see you at 8");
        assertEquals(1, DbHelper.getInstance(app).getSecretMessScheduler().size());

        fireAlarms();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertEquals("see you at 8", sent.getText());
        // After sending, the message must be gone from the scheduled list.
        assertTrue(DbHelper.getInstance(app).getSecretMessScheduler().isEmpty());

        report(sent.getSentIntent(), Activity.RESULT_OK);
        Cursor c = sms("body = ?", "see you at 8");
        assertTrue(c.moveToFirst());
        // Type 2 is Telephony's sent type, written once the sent report succeeds.
        assertEquals(2, c.getInt(c.getColumnIndex("type")));
        c.close();

        report(sent.getDeliveryIntent(), Activity.RESULT_OK);
        c = sms("body = ?", "see you at 8");
        assertTrue(c.moveToFirst());
        // Status 0 is Telephony's complete status, written by the delivery report.
        assertEquals(0, c.getInt(c.getColumnIndex("status")));
        c.close();

        schedule(NUMBER, "this one fails");
        fireAlarms();
        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        report(sent.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        c = sms("body = ?", "this one fails");
        assertTrue(c.moveToFirst());
        // Type 5 is Telephony's failed type, which a generic failure report must set.
        assertEquals(5, c.getInt(c.getColumnIndex("type")));
        c.close();
        boolean failureShown = false;
        for (Notification n : notifications().getAllNotifications()) {
            // Formatting failure_send_to with an empty argument leaves its fixed prefix, so any
            // notification starting with that prefix counts.
            failureShown |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .startsWith(app.getString(R.string.failure_send_to, ""));
        }
        assertTrue(failureShown);
    }

    @Test
    public void cancellingAScheduledMessageCancelsItsAlarm() {
        schedule(NUMBER, "cancel me");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        long id = DbHelper.getInstance(app).getSecretMessScheduler().get(0).id;
        // The send alarm is keyed by this action with the message id appended, so removing it by
        // that key must clear the single armed alarm.
        SchedulerReciverMess.removeBroadcastRefresh(app, "com.rootuninstaller.sms_start_send " + id);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void fakeIncomingMarkReadAndDeleteThreads() throws Exception {
        // as ui/Debug starts it
        app.startService(new Intent(app, TaskService.class).setAction("com.rootuninstaller.FAKE_INCOMING")
                .putExtra("_number", NUMBER).putExtra("_text", "fake one"));
        runTaskService();
        Cursor c = sms("body = ? AND read = 0", "fake one");
        assertEquals(1, c.getCount());
        c.close();
        // The thread is read now because the delete step below needs its threadId.
        Conv conv = SmsHelperFactory.get(app).queryThreadByNumber(NUMBER);

        // the notification's mark-read action
        notifications().getNotification(1001).actions[0].actionIntent.send();
        idle();
        Robolectric.buildActivity(ActionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        runTaskService();
        c = sms("body = ? AND read = 1", "fake one");
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(0, notifications().size());

        // as ui/box/GroupFragment starts it
        app.startService(new Intent(app, TaskService.class).setAction("com.rootuninstaller.ACTION_DELETE_THREADS")
                .putExtra("convs_id", new long[]{conv.threadId}).putExtra("EXTRA_GROUP_ID", 1L));
        runTaskService();
        c = sms(null);
        assertEquals(0, c.getCount());
        c.close();
    }

    private Intent popupStart(String className) {
        Intent started;
        // Services started before the wanted one are taken off the queue and dropped. Null means
        // no start of that class was queued.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(className)) {
                return started;
            }
        }
        return null;
    }

    private void receiveWithPopups(String body) {
        // The overlay permission lets the quick reply and chat head services be started for the
        // incoming message.
        shadowOf(app).grantPermissions("android.permission.SYSTEM_ALERT_WINDOW");
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(NUMBER, body)});
        app.sendBroadcast(deliver);
        idle();
        // The first queued start is run directly as TaskService. The popup service starts it
        // queues stay queued for popupStart.
        Robolectric.setupService(TaskService.class).onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void quickReplyShowsTheMessageAndSendsTheReply() {
        receiveWithPopups("are you coming?");
        Intent start = popupStart(QuickReplyService.class.getName());
        assertNotNull(start);
        Robolectric.buildService(QuickReplyService.class, start).create().startCommand(0, 1);
        idle();
        // The popup is the most recently added window.
        View popup = windows().get(windows().size() - 1);
        TextView body = (TextView) popup.findViewById(R.id.body);
        assertEquals("are you coming?", body.getText().toString());

        // Tapping the body opens the reply box that holds the text field and send button.
        body.performClick();
        View replyBox = popup.findViewById(R.id.quickreply_reply_box);
        assertEquals(View.VISIBLE, replyBox.getVisibility());
        ((EditText) popup.findViewById(R.id.quickreply_text)).setText("yes, 5 min");
        popup.findViewById(R.id.quickreply_send).performClick();
        idle();
        runTaskService();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertEquals("yes, 5 min", sent.getText());
        // Sending must also remove the popup window.
        assertFalse(windows().contains(popup));
    }

    @Test
    public void chatHeadShowsForTheMessageAndOpensItsConversation() throws Exception {
        receiveWithPopups("chat with me");
        Intent start = popupStart(ChatHeadService.class.getName());
        assertNotNull(start);
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class, start).create().startCommand(0, 1).get();
        idle();
        View head = windows().get(windows().size() - 1);
        assertNotNull(head.findViewById(R.id.chat_head));
        // The head starts on its own, with its conversation closed.
        assertFalse(service.getConv().isShowing());

        long t = SystemClock.uptimeMillis();
        // A down and up at the same point 50 ms apart acts as a tap, which must open the
        // conversation.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(service.getConv().isShowing());
        // The conversation window is taken as the third added window.
        View convWindow = windows().get(2);
        for (long end = System.currentTimeMillis() + 10000; !shows(convWindow, "chat with me"); Thread.sleep(20)) {
            assertTrue("conversation shown", System.currentTimeMillis() < end);
            idle();
        }
        assertEquals(ChatHeadWrapper.MODE_OPEN_CONVERTATION, ((ChatHeadWrapper) service.getChathead()).getMode());
    }
}
