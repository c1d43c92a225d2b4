/*
 * Tests the number-list screen the way a user reaches it: through GroupEditor's number row, then
 * NumberPicker for additions, with each result handed back to NumberList by hand. Data goes from
 * the device providers registered by DeviceProviders, through the picker tabs, into DbHelper's
 * group numbers, and some messages move between the device SMS store and the app's own store.
 * Background work in a list fragment is treated as done when its progress dialog has been created
 * and is no longer showing, and waitUntil polls for that. The spam-key tests also drive the add,
 * confirm and delete dialogs on the second page, including across activity recreation.
 */
package com.mivavan.smsplus.ui.numberlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.device.TelephonyStubProvider;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.ReceiverJobsTest;
import com.mivavan.smsplus.ui.box.GroupEditor;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.ui.numberpicker.CustomFragment;
import com.mivavan.smsplus.ui.numberpicker.NumberFragment;
import com.mivavan.smsplus.ui.numberpicker.NumberPicker;
import com.mivavan.smsplus.ui.numberpicker.SMSFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** A group's numbers and the spam keys, opened from the group editor as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class NumberListTest {
    /**
     * The Robolectric application, used for content queries, permissions, strings and the cache
     * directory.
     */
    private Application app;
    /**
     * The app's database singleton, inspected directly to check what the screens stored.
     */
    private DbHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installs the fake device contacts and SMS providers before any activity queries them.
        DeviceProviders.register();
        db = DbHelper.getInstance(app);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between checks, so the wait
     * is bounded at about five seconds; if the condition still fails, the final assert fails the
     * test.
     */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The fragment's background work has run and its progress dialog is gone. */
    private static boolean idle(BaseNumberListFragment f) {
        // A null progress dialog counts as not idle, so a wait that starts before the work has
        // begun does not pass too early.
        return f.mProgressBar != null && !f.mProgressBar.isShowing();
    }

    private int smsFrom(String address) {
        // Counts the rows for one address in the device SMS store; 0 means the messages were moved
        // out of it.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?", new String[]{address}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private ActivityController<NumberList> openNumberList(Group group) {
        // Opens GroupEditor for the group, requires its number-list row to be visible, clicks it
        // and builds the started NumberList, so the intent extras are the ones GroupEditor itself
        // supplies.
        GroupEditor editor = Robolectric.buildActivity(GroupEditor.class,
                new Intent(app, GroupEditor.class).putExtra("mGroup", group)).setup().get();
        View row = editor.findViewById(R.id.numberlist_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(NumberList.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NumberList.class, started).setup();
    }

    /**
     * Returns the first support fragment of the given type, or fails with that type's simple name.
     */
    private static <T> T page(android.support.v4.app.FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static ListView listOf(Fragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    /** Opens the picker from the add item, lets pick choose, and hands the result to the list. */
    private void addThroughPicker(NumberList list, int tab, PickAction pick) throws Exception {
        // The add item starts NumberPicker for a result; `tab` selects its page: 0 is the SMS log,
        // 1 is contacts and 2 is a typed number, as the tests below use them.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NumberPicker picker = Robolectric.buildActivity(NumberPicker.class, started.intent).setup().get();
        ((ViewPager) picker.findViewById(R.id.vp_main)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        pick.run(picker);
        // A successful pick always finishes the picker; the result is then delivered manually and
        // the list fragment's save work is awaited.
        assertTrue(picker.isFinishing());
        shadowOf(list).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        NumberListFragment numbers = page(list, NumberListFragment.class);
        waitUntil(() -> idle(numbers));
    }

    interface PickAction {
        void run(NumberPicker picker) throws Exception;
    }

    /** Long-press menu of a list row, then the menu's first item. */
    private static void contextMenuFirstItem(ListView list, int position) {
        // Turns the adapter position into a child index by subtracting the first visible position;
        // the click opens a dialog, whose first item is then chosen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds a number's row by comparing each adapter item's number; returns -1 when the number is
     * absent.
     */
    private static int positionOf(ListView list, String number) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (number.equals(((GroupNumber) a.getItem(i)).getNumber())) return i;
        }
        return -1;
    }

    @Test
    public void numbersAreAddedFromContactsSmsLogAndTypedThenRemoved() throws Exception {
        // The contacts tab reads contacts only once this permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceProviders.addContact("Ann", "+15550001111");
        DeviceProviders.addSms("+15550002222", "from the log", System.currentTimeMillis(), 1);
        Group group = new Group.Builder().setType(10).setLabel("Private").setFlags(9).build();
        db.insertGroup(group);
        NumberList list = openNumberList(group).get();

        addThroughPicker(list, 1, picker -> {
            ListView contacts = listOf(page(picker, NumberFragment.class), R.id.list_view);
            // Contacts load asynchronously, so the test waits until the adapter holds the single
            // seeded contact before tapping it.
            waitUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
            contacts.performItemClick(null, 0, 0);
        });
        // A number the group already has is refused and the picker stays open.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        // The typed-number page has the edit text as child 0 and the add button as child 1.
        NumberPicker twice = Robolectric.buildActivity(NumberPicker.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((ViewPager) twice.findViewById(R.id.vp_main)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup typed = (ViewGroup) page(twice, CustomFragment.class).getView();
        ((EditText) typed.getChildAt(0)).setText("+15550001111");
        typed.getChildAt(1).performClick();
        assertFalse(twice.isFinishing());
        assertEquals(app.getString(R.string.mk_number_existed_in_cur_group), ShadowToast.getTextOfLatestToast());

        addThroughPicker(list, 0, picker -> {
            ListView log = listOf(page(picker, SMSFragment.class), R.id.list_view);
            assertEquals(1, log.getAdapter().getCount());
            log.performItemClick(null, 0, 0);
        });
        addThroughPicker(list, 2, picker -> {
            ViewGroup custom = (ViewGroup) page(picker, CustomFragment.class).getView();
            ((EditText) custom.getChildAt(0)).setText("+15550003333");
            custom.getChildAt(1).performClick();
        });

        ArrayList<String> stored = new ArrayList<>();
        for (GroupNumber n : db.getNumbers(group.id)) stored.add(n.getNumber());
        // The assertion message prints the stored list, so a failure shows which number is
        // missing.
        assertTrue(stored.toString(), stored.contains("+15550001111") && stored.contains("+15550002222") && stored.contains("+15550003333"));
        // The logged number's messages moved into the group's own store.
        assertEquals(0, smsFrom("+15550002222"));

        ListView numbers = listOf(page(list, NumberListFragment.class), R.id.list);
        assertEquals(3, numbers.getAdapter().getCount());
        // The context menu's first item removes the number, and the group then holds two numbers
        // in the view and in the database.
        contextMenuFirstItem(numbers, positionOf(numbers, "+15550002222"));
        NumberListFragment fragment = page(list, NumberListFragment.class);
        waitUntil(() -> idle(fragment));
        assertEquals(2, numbers.getAdapter().getCount());
        assertEquals(2, db.getNumbers(group.id).size());
        // Removing the number puts its one message back into the device SMS store.
        assertEquals(1, smsFrom("+15550002222"));
    }

    @Test
    public void secretNumberIsConfirmedOnFirstUseAndTheOpenInboxStaysBound() throws Exception {
        // Making the app the default SMS package lets it write to and delete from the device
        // store.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        DeviceProviders.addSms("+15550001111", "Keep me", System.currentTimeMillis() - 1000, 2);
        DeviceProviders.addSms("+15550002222", "Move me", System.currentTimeMillis(), 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View inbox = main.findViewById(R.id.main_content);
        // The inbox stays open for the whole test, so the final check shows that it follows data
        // changes made from another screen.
        waitUntil(() -> ReceiverJobsTest.shows(inbox, "Keep me") && ReceiverJobsTest.shows(inbox, "Move me"));

        NumberList list = openNumberList(db.getGroup(2L)).get();
        // Rotated while either question shows, the picker drops it and adds nothing.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        ActivityController<NumberPicker> rotated = Robolectric.buildActivity(NumberPicker.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup();
        // Step 0 recreates while the first question shows; step 1 confirms that question and
        // recreates while the second shows. In both cases no DialogFragment survives the
        // recreation.
        for (int step = 0; step < 2; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            page(rotated.get(), SMSFragment.class).onItemClick(null, null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (step == 1) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            rotated.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : rotated.get().getSupportFragmentManager().getFragments()) assertFalse(f instanceof DialogFragment);
        }
        // After both interrupted attempts the number still has group id -1, so nothing was added.
        assertEquals(-1L, db.getNumber("+15550002222").groupId);
        addThroughPicker(list, 0, picker -> {
            page(picker, SMSFragment.class).onItemClick(null, null, 0, 0);
            // first use: the notice, then the "don't show again" confirmation
            for (int step = 0; step < 2; step++) {
                shadowOf(Looper.getMainLooper()).idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
        });
        // After both questions are confirmed, the number belongs to group 2.
        assertEquals(2L, db.getNumber("+15550002222").groupId);
        waitUntil(() -> ReceiverJobsTest.shows(inbox, "Keep me") && !ReceiverJobsTest.shows(inbox, "Move me"));
    }

    @Test
    public void spamKeysAreAddedScannedAndDeleted() throws Exception {
        long now = System.currentTimeMillis();
        DeviceProviders.addSms("+15550004444", "You win a prize today", now, 1);
        DeviceProviders.addSms("+15550005555", "See you at six", now, 1);
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<NumberList> opened = openNumberList(db.getGroup(3));
        NumberList list = opened.get();
        ((ViewPager) list.findViewById(R.id.vp_main)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        SpamKeyListFragment keys = page(list, SpamKeyListFragment.class);

        // A key that no message holds is stored at once; one that matches asks first, then scans.
        typeKey(list, "lottery");
        // "lottery" matches no message, so the key is stored without a question and no spam thread
        // exists for it.
        assertNull(db.getThreadSpam("lottery"));
        typeKey(list, "prize");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The scan moves only the message containing "prize" out of the device store; the other
        // sender's message stays.
        waitUntil(() -> idle(keys) && smsFrom("+15550004444") == 0);
        assertEquals(1, smsFrom("+15550005555"));
        assertEquals(2, db.getSpamKeys().size());
        Conv spam = db.getThreadSpam("prize");
        assertEquals(1, db.getSecretMess(spam.id).size());

        // Adding a key that already exists shows a toast and leaves the key count at 2.
        typeKey(list, "prize");
        assertEquals(app.getString(R.string.spam_key_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getSpamKeys().size());

        // Deleting with restore puts the message back in the inbox.
        ListView rows = listOf(keys, R.id.list);
        // Row 1 holds "prize" at this point; confirming the deletion restores its message to the
        // inbox and removes both the key and its spam thread.
        contextMenuFirstItem(rows, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> idle(keys) && smsFrom("+15550004444") == 1);
        assertFalse(db.getSpamKeys().contains("prize"));
        assertNull(db.getThreadSpam("prize"));
        assertEquals(1, rows.getAdapter().getCount());

        // An MMS that the device store refuses stays in the spam thread, picture and all.
        DeviceProviders.addSms("+15550006666", "Special offer inside", now, 1);
        typeKey(list, "offer");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> idle(keys) && smsFrom("+15550006666") == 0);
        // An MMS with an image attachment is placed into the "offer" spam thread, so the thread
        // holds the scanned SMS and this MMS.
        Mess mms = new Mess.Builder().setMMS(true).setNumber("+15550006666").setThreadId(db.getThreadSpam("offer").id)
                .setAttachmentCt("image/png").setAttachmentData(new File(app.getCacheDir(), "offer.png").getPath()).build();
        assertTrue(new File(mms.attachmentData).createNewFile());
        db.insertSecretMess(mms);
        // From here on, every insert into the "mms" authority fails, so the MMS cannot be
        // restored.
        Robolectric.setupContentProvider(RefusingMmsProvider.class, "mms");
        contextMenuFirstItem(rows, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> idle(keys) && smsFrom("+15550006666") == 1);
        assertEquals(2, db.getSecretMess(db.getThreadSpam("offer").id).size());
        // The assertions expect the thread to still count two entries and the attachment file to
        // remain on disk.
        assertTrue(new File(mms.attachmentData).exists());

        // Rotated while the add dialog shows, the recreated dialog still adds the key.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating while the add dialog shows means the latest dialog is the recreated one, so
        // typeIntoAddDialog types into it.
        opened.recreate();
        typeIntoAddDialog("winner");
        assertTrue(db.getSpamKeys().contains("winner"));
    }

    /** The device's MMS store refusing every new message. */
    public static class RefusingMmsProvider extends TelephonyStubProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    private static void typeKey(NumberList list, String key) {
        shadowOf(list).clickMenuItem(R.id.menu_add);
        typeIntoAddDialog(key);
    }

    /** Types into the add dialog that is showing and confirms it. */
    private static void typeIntoAddDialog(String key) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
