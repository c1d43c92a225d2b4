/*
 * Exercises the app database through its singleton. setUp registers the providers, which also
 * clears the singleton, so each test starts from the rows written on first open. The tests cover
 * the seeded groups and quick replies, a secret thread and message read back through their group,
 * and the owner's details taken from the contacts profile.
 */
package com.mivavan.smsplus.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Groups;
import com.mivavan.smsplus.model.Mess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private Application app;
    private DbHelper db;

    @Before
    public void setUp() {
        DeviceProviders.register();
        app = RuntimeEnvironment.getApplication();
        // getInstance must follow register(), which clears the previous instance; otherwise a
        // database from an earlier test would be reused.
        db = DbHelper.getInstance(app);
    }

    @Test
    public void firstRunSeedsTheThreeDefaultGroupsAndQuickReplies() {
        ArrayList<Group> groups = db.getGroups();
        assertEquals(3, groups.size());
        // Ids and types are checked position by position, so getGroups must return the seeded
        // groups ordered by id.
        long[] ids = {1, 2, 3};
        int[] types = {0, 3, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], groups.get(i).id);
            assertEquals(types[i], groups.get(i).type);
        }
        assertEquals("Spam", db.getGroup(3).label);
        assertEquals(1L, new Groups(app).getInbox().id);
        assertEquals("OK", db.getMessQuick()[0]);
    }

    @Test
    public void secretThreadAndMessageAreReadBack() {
        Conv conv = new Conv();
        conv.groupId = 2;
        conv.addItem(new ConvItem("+15550111"));
        conv.body = "psst";
        conv.type = 2;
        conv.setDate(1700000000000L);
        // The message below is built after this call because it takes conv.threadId, which must
        // match the thread read back later.
        db.insertOrUpdateSecretThread(conv);
        Mess mess = new Mess.Builder().setBody("psst").setNumber("+15550111").setType(1)
                .setDate(1700000000000L).setThreadId(conv.threadId).setGroupId(2).build();
        db.insertOrUpdateSecretMess(mess);

        // getConversation(app, 0, false) reads from group 2, where the thread was stored; the same
        // call on group 3 returns null, because nothing was written there.
        Conv back = db.getGroup(2).getConversation(app, 0, false);
        assertEquals(conv.threadId, back.threadId);
        assertEquals("+15550111", back.getNumber());
        assertEquals(2, back.type);
        ArrayList<Mess> messages = db.getSecretMess(conv.threadId);
        assertEquals(1, messages.size());
        assertEquals("psst", messages.get(0).body);
        assertEquals(2L, messages.get(0).groupdId);
        assertNull(db.getGroup(3).getConversation(app, 0, false));
    }

    @Test
    public void ownerInfoComesFromTheProfile() {
        // With no profile row the owner still has a name, M; after addProfile, both the name and
        // the photo URI come from the profile.
        assertEquals("M", DbHelper.getOwnerInfo(app).name);
        DeviceProviders.addProfile("Me", "file:///me.png");
        ConvItem owner = DbHelper.getOwnerInfo(app);
        assertNotNull(owner);
        assertEquals("Me", owner.name);
        assertEquals("file:///me.png", owner.photoUri);
    }
}
