/*
 * Tests the SMS helper over the device's SMS, MMS and thread providers, taking the helper from its
 * factory after the providers are registered. Each test writes rows through DeviceProviders and
 * reads them back through the helper or the group model. The cases are: grouping messages into one
 * inbox conversation with its contact name, hiding threads whose number is stored in the app
 * database, merging SMS and MMS by date, reusing the thread of a new recipient, and moving a
 * message into the spam group.
 */
package com.mivavan.smsplus.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Groups;
import com.mivavan.smsplus.model.Mess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmsHelperTest {

    /**
     * The number in the form the messages store it; the tests compare thread numbers against this
     * exact string.
     */
    private static final String ANN = "+15550100";
    private Application app;
    private SmsHelper sms;

    @Before
    public void setUp() {
        DeviceProviders.register();
        app = RuntimeEnvironment.getApplication();
        sms = SmsHelperFactory.get(app);
    }

    @Test
    public void deviceConversationIsReadBackAsConvOfTheInbox() {
        // The contact is saved with spaces, unlike ANN, so its name shows up only if the lookup
        // matches numbers across formatting.
        DeviceProviders.addContact("Ann", "+1 555 0100");
        DeviceProviders.addSms(ANN, "hello", 1700000000000L, 1);
        DeviceProviders.addSms(ANN, "bye", 1700000005000L, 2);

        // The conversation's body must be the later of the two messages, bye, even though that one
        // is a sent message.
        Conv conv = new Groups(app).getInbox().getConversation(app, 0);
        assertEquals(ANN, conv.getNumber());
        assertEquals("bye", conv.body);
        assertEquals("Ann", conv.getListNumbers().get(0).name);
        assertEquals(conv.threadId, sms.queryThreadByNumber(ANN).threadId);
    }

    @Test
    public void threadsOfSecretNumbersStayOutOfTheDeviceList() {
        DeviceProviders.addSms(ANN, "hello", 1700000000000L, 1);
        DeviceProviders.addSms("+15550199", "hidden", 1700000001000L, 1);
        GroupNumber secret = new GroupNumber.Builder().setNumber("+15550199").build();
        secret.groupId = 2;
        // Storing this number in group 2 of the app database must keep its device thread out of
        // queryThreadsCursor, which leaves one row.
        DbHelper.getInstance(app).insertNumber(secret);

        Cursor c = sms.queryThreadsCursor(app);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Column 1 of the remaining thread must hold the text of its only message.
        assertEquals("hello", c.getString(1));
        c.close();
    }

    @Test
    public void conversationMergesSmsAndMmsByDateWithoutDrafts() {
        long first = DeviceProviders.addSms(ANN, "one", 1700000000000L, 1);
        // MMS dates are in seconds, so 1700000001 s falls between the SMS dates 1700000000000 ms
        // and 1700000002000 ms, and the merge must scale it by 1000 to place it second.
        long mms = DeviceProviders.addMms(ANN, "two", 1700000001L, 1);
        long last = DeviceProviders.addSms(ANN, "three", 1700000002000L, 2);
        // Type 3 is a draft, which the conversation query must leave out; that is why only three
        // rows are expected.
        DeviceProviders.addSms(ANN, "draft", 1700000003000L, 3);
        long thread = sms.queryThreadByNumber(ANN).threadId;

        Cursor c = sms.queryConversation(thread);
        DbHelper db = DbHelper.getInstance(app);
        assertEquals(3, c.getCount());
        long[] ids = {first, mms, last};
        boolean[] isMms = {false, true, false};
        for (int i = 0; i < 3; i++) {
            assertTrue(c.moveToPosition(i));
            assertEquals(ids[i], c.getLong(0));
            // Both the row id and the SMS or MMS flag must match at each position, so the merged
            // cursor has to be sorted by the scaled dates.
            assertEquals(isMms[i], db.isMms(c));
        }
        c.moveToPosition(1);
        Mess part = new Mess.Builder().setId(mms).build();
        // The text of an MMS is stored in its part rows, so the body is loaded through the helper
        // from the id alone.
        part.loadMMSFromDefault(sms);
        assertEquals("two", part.body);
        c.close();

        Mess draft = new Mess.Builder().setNumber(ANN).setBody("see you").setType(3).setMMS(true)
                .setDate(1700000004000L).setThreadId(thread).build();
        // An MMS draft written through the helper must be found again by its thread through
        // queryDraftMms.
        sms.insertOrUpdateMms(draft);
        assertEquals("see you", sms.queryDraftMms(thread).body);
    }

    @Test
    public void sendingToANewNumberCreatesOneThreadForIt() {
        ArrayList<ConvItem> to = new ArrayList<ConvItem>();
        to.add(new ConvItem("+15550123"));
        long thread = sms.insertOrUpdateThread(to);
        assertTrue(thread > 0);
        // A second call with the same recipient must return the same id rather than create another
        // thread.
        assertEquals(thread, sms.insertOrUpdateThread(to));

        Mess out = new Mess.Builder().setNumber("+15550123").setBody("on my way").setType(2)
                .setDate(1700000000000L).setThreadId(thread).build();
        assertTrue(sms.insertOrUpdateSms(out) > 0);
        assertEquals("on my way", sms.queryLatestSms(thread).body);
        assertEquals(thread, sms.queryThreadByNumber("+15550123").threadId);
    }

    @Test
    public void spamMessageMovesFromTheDeviceIntoTheSpamGroup() {
        long id = DeviceProviders.addSms(ANN, "win a prize", 1700000000000L, 1);
        Mess mess = sms.querySmsById(id);
        mess.number = ANN;

        sms.insertSpamMess(ANN, mess);

        assertNull(sms.querySmsById(id));
        // The spam key must no longer count any device message once the only one containing it has
        // been moved.
        assertFalse(sms.queryMessageCountBySpamKey(app, "prize") > 0);
        // The moved message must now be in the spam thread for ANN in the app database, which also
        // holds its body.
        Conv spam = DbHelper.getInstance(app).getThreadSpam(ANN);
        assertNotNull(spam);
        assertEquals("win a prize", DbHelper.getInstance(app).getSecretMess(spam.threadId).get(0).body);
    }
}
