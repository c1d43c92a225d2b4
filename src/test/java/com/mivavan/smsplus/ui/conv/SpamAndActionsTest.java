/*
 * Exercises the conversation screens end to end under Robolectric, with ConvTestSupport supplying
 * the shared setup, the message helpers and the idle and row-reading helpers. The spam test builds
 * a secret thread through DbHelper, opens it in ConvActivity and drives the choice-mode actions,
 * each followed by a platform confirmation dialog. The other tests send intents to ActionActivity
 * and check what it starts or queues: marking as read, calling, and a shortcut built by CONFIG.
 * The last test walks the template list through creating and deleting a template. Each scenario
 * runs its steps in order, because later assertions depend on earlier state.
 */
package com.mivavan.smsplus.ui.conv;

import static com.mivavan.smsplus.ui.conv.ConvTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.util.CONFIG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpamAndActionsTest {

    @Before
    public void setUp() {
        // Resets the shared test state before each test, so every test starts from the same
        // stores.
        ConvTestSupport.setUp();
    }

    /**
     * Builds a thread for NUMBER under group id 3 and fills it with one incoming message per body,
     * in the order given.
     */
    private static Conv spamThread(String... bodies) {
        DbHelper db = DbHelper.getInstance(ctx());
        Conv conv = new Conv();
        conv.addItem(new ConvItem(NUMBER));
        conv.groupId = 3L;
        db.insertThread(conv);
        ArrayList<Mess> list = new ArrayList<>();
        // Each message is dated 1000 ms after the previous one, so the first body is the oldest:
        // 1000000001000, then 1000000002000, and so on.
        long date = 1000000000000L;
        for (String body : bodies) {
            list.add(new Mess.Builder().setNumber(NUMBER).setBody(body).setType(1).setDate(date += 1000).build());
        }
        db.insertMutilSecretMess(list, conv);
        // Reads the thread back from the database so the returned Conv carries the id the insert
        // assigned.
        return db.getThread(NUMBER, 3L);
    }

    /**
     * Presses the positive button of every platform DialogFragment the activity holds, then idles
     * so the confirmed work runs before the caller asserts.
     */
    private static void confirmPlatformDialog(Activity a) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof android.app.DialogFragment) {
                ((AlertDialog) ((android.app.DialogFragment) f).getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        idle();
    }

    @Test
    public void spamThreadRevertsAndRemovesMessages() {
        Conv spam = spamThread("win a prize", "claim it", "last call");
        DbHelper db = DbHelper.getInstance(ctx());
        ConvActivity a = open(group(3), spam, null).get();
        SpamMessageListFragment f = (SpamMessageListFragment) a.getFragmentManager().findFragmentById(R.id.content_container);
        ListView list = (ListView) f.getView().findViewById(R.id.list);
        // All three seeded messages appear as rows.
        assertEquals(3, rows(list).size());

        // The list shows the newest message first, so row 2 holds the oldest, "win a prize";
        // reverting it moves only that message into the device inbox.
        list.setItemChecked(2, true);
        f.mChoiceModeListener.onActionItemClicked(null, new RoboMenuItem(R.id.revert));
        idle();
        confirmPlatformDialog(a);
        assertEquals(Arrays.asList("win a prize"), smsBodies(null));
        // The spam cursor also returns the newest first, so the two remaining messages come back
        // as "last call", then "claim it".
        assertEquals(Arrays.asList("last call", "claim it"), column(db.getInboxSpamMessCursor(spam.id, 3L), "_body"));

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        f.mChoiceModeListener.onActionItemClicked(null, new RoboMenuItem(R.id.remove));
        idle();
        confirmPlatformDialog(a);
        assertEquals(Arrays.asList("win a prize"), smsBodies(null));
        // Removing the last two rows drops them without restoring them to the inbox, and the
        // emptied thread is deleted as well.
        assertNull(db.getThread(NUMBER, 3L));
    }

    @Test
    public void notificationActionsMarkReadAndCall() throws Exception {
        addSms(NUMBER, "unread one", 1000000000000L, 1);
        addSms(NUMBER, "unread two", 2000000000000L, 1);
        Conv conv = deviceThread(NUMBER);

        Intent read = new Intent(ctx(), ActionActivity.class).setAction("com.rootuninstaller.ACTION_MARK_IS_READ_MESS_ACTIVITY")
                .putExtra("mGroup", group(1)).putExtra("convs_id", new long[]{conv.threadId});
        ActionActivity a = Robolectric.buildActivity(ActionActivity.class, read).setup().get();
        // ActionActivity finishes right after handing the mark-as-read work off.
        assertTrue(a.isFinishing());
        // The read marking only reaches the device store once the queued task service work runs.
        runTaskService();
        assertTrue(smsBodies("read = 0").isEmpty());

        Intent call = new Intent(ctx(), ActionActivity.class).setAction(TaskService.ACTION_CALL).putExtra("_number", NUMBER);
        ActionActivity b = Robolectric.buildActivity(ActionActivity.class, call).setup().get();
        // The call action starts a dial activity whose data is a tel: URI built from the number
        // extra.
        Intent dial = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + NUMBER, dial.getDataString());
    }

    @Test
    public void shortcutOpensItsThread() {
        addSms(NUMBER, "hi", 1000000000000L, 1);
        Conv conv = deviceThread(NUMBER);
        CONFIG.createShortCut(ctx(), conv, group(1));
        // The first recorded broadcast is the shortcut install request; it carries a bitmap icon
        // and the intent the launcher would fire.
        Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertTrue(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof android.graphics.Bitmap);
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // Firing the shortcut intent makes ActionActivity start ConvActivity with the conversation
        // parcelled under "conv".
        ActionActivity a = Robolectric.buildActivity(ActionActivity.class, shortcut).setup().get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ConvActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(conv.id, ((Conv) started.getParcelableExtra("conv")).id);
        ConvActivity c = Robolectric.buildActivity(ConvActivity.class, started).setup().get();
        // The opened conversation's bar title matches the thread's display label.
        assertEquals(conv.getDisplayLabel(c), c.getConvBar().getTitle().toString());
    }

    @Test
    public void textCollectionListsCreatesAndDeletesTemplates() {
        DbHelper db = DbHelper.getInstance(ctx());
        // EXTRA_EDIT opens the template collection in edit mode, where the add menu and the delete
        // action are available.
        Intent edit = new Intent(ctx(), TextPuzzleActivity.class).putExtra("EXTRA_EDIT", true);
        TextPuzzleActivity a = Robolectric.buildActivity(TextPuzzleActivity.class, edit).setup().get();
        layout(a);
        TextPuzzleFragment f = (TextPuzzleFragment) a.getSupportFragmentManager().getFragments().get(0);
        ListView list = (ListView) f.getView().findViewById(R.id.list);
        // The collection starts with some templates already in the list, so `before` is the
        // baseline count.
        int before = rows(list).size();
        assertTrue(before > 0);

        shadowOf(a).clickMenuItem(R.id.add_new);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        TextCreateActivity c = Robolectric.buildActivity(TextCreateActivity.class, create).setup().get();
        ((EditText) c.findViewById(R.id.template_edit)).setText("See you at 8");
        c.findViewById(R.id.dialog_button_ok).performClick();
        // Feeds the create screen's result back to the list activity by hand, as Robolectric does
        // not deliver results between activities itself.
        shadowOf(a).receiveResult(create, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        idle();
        assertEquals(before + 1, rows(list).size());
        assertTrue(column(db.getCursorMessPuzzles(0), "_body").contains("See you at 8"));

        // The new template lands at the end of the list, so position `before` is the row just
        // added.
        list.setItemChecked(before, true);
        f.onActionItemClicked(null, new RoboMenuItem(R.id.delete));
        idle();
        // The delete action asks through a support DialogFragment held in the fragment's child
        // manager, not through the activity's manager.
        android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment)
                f.getChildFragmentManager().getFragments().get(0);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(before, rows(list).size());
        assertTrue(!column(db.getCursorMessPuzzles(0), "_body").contains("See you at 8"));
    }
}
