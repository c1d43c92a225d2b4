/*
 * Tests the start screen in Robolectric: group lists, search, delete with its undo delay, swipes,
 * the locked secret box, the group editor and the scheduled list. setUp resets the DbHelper and
 * CacheConv singletons and fills the device providers with one contact and two SMS threads. start
 * sets the default SMS package and waits until both rows are bound. rows, row and findShownList
 * read the list of the current page from the view tree. touch, swipe and draw feed raw
 * MotionEvents so gestures go through the real touch handling. Idling the main looper, sometimes
 * for a set time, moves posted work and delays forward.
 */
package com.mivavan.smsplus.ui.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SampleDevice;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.SchedulerReciverMess;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.ui.compose.ComposeActivity;
import com.mivavan.smsplus.util.CONFIG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The start screen's jobs: the group lists, search, delete with undo, swipes, the secret box, the editor, the scheduled list. */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // Clears both singletons so each test gets a fresh database helper and conversation cache.
        for (Field f : new Field[]{DbHelper.class.getDeclaredField("INSTANCE"), CacheConv.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // The +15550002222 message is unread and sorts first in the inbox, as the first test
        // checks.
        SampleDevice.fill(app, Arrays.asList(
                "contact|Alice Martin|+15550001111",
                "sms|+15550001111|inbox|300|1|Are we still on for lunch?",
                "sms|+15550002222|inbox|5|0|Call me when you land"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept so the secret box test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(boolean defaultSmsApp) throws Exception {
        // Either this app or another package is set as the default SMS app, which decides whether
        // swipe-to-delete is allowed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(defaultSmsApp ? app.getPackageName() : "com.other.sms");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitForRows(activity, 2);
        return activity;
    }

    /** The conversation cache fills on its own thread; waits until the list shows count bound rows. */
    private static void waitForRows(MainActivity activity, int count) throws Exception {
        // Polls for up to 10 seconds, idling each round. On timeout it fails with the rows then
        // shown.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (rows(activity).size() >= count) return;
        }
        throw new AssertionError("rows shown: " + rows(activity));
    }

    private static ListView findShownList(View view) {
        // Only the shown ListView counts, so the list of the current page is found and not one on
        // an off-screen page.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findShownList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** The address of each conversation row on screen, with its list position. */
    private static java.util.LinkedHashMap<String, Integer> rows(Activity activity) {
        // The LinkedHashMap keeps screen order. Each key is the trimmed address text, and rows
        // with a blank address are skipped.
        java.util.LinkedHashMap<String, Integer> rows = new java.util.LinkedHashMap<>();
        ListView list = findShownList(activity.findViewById(R.id.main_content));
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView address = (TextView) list.getChildAt(i).findViewById(R.id.address);
            if (address != null && address.getText().toString().trim().length() > 0) {
                // Adding the first visible position turns the child index into an adapter
                // position.
                rows.put(address.getText().toString().trim(), list.getFirstVisiblePosition() + i);
            }
        }
        return rows;
    }

    private static View row(Activity activity, String address) {
        ListView list = findShownList(activity.findViewById(R.id.main_content));
        // Subtracts the first visible position again to turn the adapter position back into a
        // child index.
        return list.getChildAt(rows(activity).get(address) - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags across the row from one share of its width to another. */
    private static void swipe(Activity activity, String address, float from, float to) {
        ListView list = findShownList(activity.findViewById(R.id.main_content));
        View row = row(activity, address);
        // Touches at the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        // From and to are fractions of the list width: on a 400 pixel list, 0.9 to 0.1 presses at
        // 360, moves through 200 and 40, and lifts at 40.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() * from, y);
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * (from + to) / 2, y);
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * to, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() * to, y);
        idle();
    }

    /** Draws a pattern through the given dots (0..8, row by row) on a lock pattern view. */
    private static void draw(LockPatternView view, int... cells) {
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        for (int i = 0; i < cells.length; i++) {
            // Column is the cell mod 3 and row is the cell divided by 3, each touched at its
            // centre. Cell 5 is column 2, row 1, at 2.5w and 1.5h.
            float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
            // The first dot is a down and the rest are moves, so the whole pattern is one gesture.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        int last = cells[cells.length - 1];
        touch(view, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * w, (last / 3 + 0.5f) * h);
        idle();
    }

    private static TextView undoButton(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The undo bar is taken as the last child of the content view.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Returns the button only when the bar has exactly two children and the second reads UNDO.
        // Otherwise it returns null.
        return bar.getChildCount() == 2 && "UNDO".equals(((TextView) bar.getChildAt(1)).getText().toString())
                ? (TextView) bar.getChildAt(1) : null;
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        // Idles first so the toolbar menu is up to date before the item is looked up.
        idle();
        return activity.getToolBar().getMenu().findItem(id);
    }

    private int threadCount() {
        // Counts the threads in the device's combined SMS and MMS conversation list.
        Cursor c = app.getContentResolver().query(Uri.parse("content://mms-sms/conversations"), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void inboxListsTheDeviceThreadsWithNameSnippetDateAndUnread() throws Exception {
        MainActivity activity = start(true);
        // The unread thread sorts first. A number with no contact is shown in its formatted form,
        // and Alice's row shows her contact name.
        assertEquals(Arrays.asList("+1-555-000-2222", "Alice Martin"), new java.util.ArrayList<>(rows(activity).keySet()));
        View unread = row(activity, "+1-555-000-2222");
        assertEquals("Call me when you land", text(unread, R.id.body));
        assertFalse(text(unread, R.id.date).isEmpty());
        assertEquals(Typeface.BOLD, ((TextView) unread.findViewById(R.id.body)).getTypeface().getStyle() & Typeface.BOLD);
        View read = row(activity, "Alice Martin");
        assertEquals("Are we still on for lunch?", text(read, R.id.body));
        Typeface readFace = ((TextView) read.findViewById(R.id.body)).getTypeface();
        // A null typeface counts as not bold.
        assertTrue(readFace == null || (readFace.getStyle() & Typeface.BOLD) == 0);

        activity.findViewById(R.id.main_new_item).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The compose button passes the inbox group, whose id is 1.
        assertEquals(1L, ((Group) compose.getParcelableExtra("mGroup")).id);

        // A recycled row that showed another row's picture hides it for an MMS whose attachment is
        // no picture.
        long voiceNote = DeviceProviders.addMms("+15550003333", "listen to this", System.currentTimeMillis() / 1000, 1);
        ContentValues audio = new ContentValues();
        audio.put("ct", "audio/amr");
        app.getContentResolver().insert(Uri.parse("content://mms/" + voiceNote + "/part"), audio);
        Field cache = CacheConv.class.getDeclaredField("sInstance");
        cache.setAccessible(true);
        // Resetting the cache makes the second activity load the new MMS thread.
        cache.set(null, null);
        MainActivity again = start(true);
        waitUntil(() -> rows(again).containsKey("+1-555-000-3333")
                && "listen to this".equals(text(row(again, "+1-555-000-3333"), R.id.body)));
        View mms = row(again, "+1-555-000-3333");
        // Forces the attachment visible, as a recycled row would leave it, and then rebinds that
        // same view through getView.
        mms.findViewById(R.id.attachment).setVisibility(View.VISIBLE);
        ListView list = findShownList(again.findViewById(R.id.main_content));
        list.getAdapter().getView(rows(again).get("+1-555-000-3333"), mms, list);
        assertEquals(View.GONE, mms.findViewById(R.id.attachment).getVisibility());
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        MainActivity activity = start(true);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menuItem(activity, R.id.action_search));
        // Upper-case ALICE must still match Alice Martin.
        search.setQuery("ALICE", false);
        waitUntil(() -> rows(activity).size() == 1);
        assertEquals(Arrays.asList("Alice Martin"), new java.util.ArrayList<>(rows(activity).keySet()));
        // Clearing the query brings back both rows.
        search.setQuery("", false);
        waitForRows(activity, 2);

        // Hangul letters grow when decomposed, so the match lies past the end of the row text.
        java.util.concurrent.Future<CharSequence> marked = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> ConvAdapter.highlight(activity, "lunch", "안녕하세요 lunch"));
        assertEquals("안녕하세요 lunch", marked.get(5, TimeUnit.SECONDS).toString());
    }

    @Test
    public void deletingSelectedRowsWaitsForTheUndoBarThenRunsTaskService() throws Exception {
        MainActivity activity = start(true);
        GroupFragment fragment = activity.getCurrentGroupFragment();
        ListView list = findShownList(activity.findViewById(R.id.main_content));

        // Undo brings the row back and deletes nothing.
        list.setItemChecked(rows(activity).get("Alice Martin"), true);
        // Checking a row starts selection mode, which hides the compose button.
        assertEquals(View.GONE, activity.findViewById(R.id.main_new_item).getVisibility());
        fragment.onActionItemClicked(null, fragment.mActioModeMenu.findItem(R.id.nav_delete));
        idle();
        // The row leaves the list at once, while the fake undo bar offers undo.
        assertFalse(rows(activity).containsKey("Alice Martin"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_fake_undo_bar).getVisibility());
        undoButton(activity).performClick();
        idle();
        assertTrue(rows(activity).containsKey("Alice Martin"));
        // Undo must not start any service, so nothing is deleted.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        list.setItemChecked(rows(activity).get("Alice Martin"), true);
        fragment.onActionItemClicked(null, fragment.mActioModeMenu.findItem(R.id.nav_delete));
        // Moves the main looper just past five seconds, so the undo bar times out and the delete
        // goes ahead.
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.main_fake_undo_bar).getVisibility());
        Intent delete = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.rootuninstaller.ACTION_DELETE_THREADS", delete.getAction());
        assertEquals(1, delete.getLongArrayExtra("convs_id").length);
        // Two threads remain until the delete service actually runs, and then one.
        assertEquals(2, threadCount());
        Robolectric.buildIntentService(TaskService.class, delete).create().handleIntent();
        assertEquals(1, threadCount());
    }

    @Test
    public void notificationsTurnOffAndOnForSelectedRows() throws Exception {
        MainActivity activity = start(true);
        GroupFragment fragment = activity.getCurrentGroupFragment();
        ListView list = findShownList(activity.findViewById(R.id.main_content));
        Group inbox = fragment.mGroup;
        assertTrue(CONFIG.isNotificationOn(app, inbox, "+15550002222"));

        list.setItemChecked(rows(activity).get("+1-555-000-2222"), true);
        assertTrue(fragment.mActioModeMenu.findItem(R.id.action_notification_off).isVisible());
        fragment.onActionItemClicked(null, fragment.mActioModeMenu.findItem(R.id.action_notification_off));
        // The change is written asynchronously, so the test polls for it.
        waitUntil(() -> !CONFIG.isNotificationOn(app, inbox, "+15550002222"));
        waitForRows(activity, 2);
        // A muted thread gets a drawable to the left of its address.
        assertNotNull(((TextView) row(activity, "+1-555-000-2222").findViewById(R.id.address)).getCompoundDrawables()[0]);
        // Only the selected number is muted; Alice keeps her notifications.
        assertTrue(CONFIG.isNotificationOn(app, inbox, "+15550001111"));

        list.setItemChecked(rows(activity).get("+1-555-000-2222"), true);
        fragment.onActionItemClicked(null, fragment.mActioModeMenu.findItem(R.id.action_notification_on));
        waitUntil(() -> CONFIG.isNotificationOn(app, inbox, "+15550002222"));
    }

    @Test
    public void swipeLeftDeletesOnlyAsDefaultAppAndSwipeRightCalls() throws Exception {
        MainActivity activity = start(false);
        // A swipe from right to left asks for deletion. Since another app is the default, a toast
        // asks for the default and the row stays.
        swipe(activity, "Alice Martin", 0.9f, 0.1f);
        assertEquals(app.getString(R.string.TXT_MUST_SET_DEFAULT_MSG), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(activity).containsKey("Alice Martin"));
        // No default SMS app at all counts as not being it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        ShadowToast.reset();
        swipe(activity, "Alice Martin", 0.9f, 0.1f);
        assertEquals(app.getString(R.string.TXT_MUST_SET_DEFAULT_MSG), ShadowToast.getTextOfLatestToast());

        // A swipe to the right calls the raw number, not its formatted form.
        swipe(activity, "Alice Martin", 0.3f, 0.9f);
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550001111", call.getDataString());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        swipe(activity, "Alice Martin", 0.9f, 0.1f);
        // As the default app, the left swipe removes the row at once, and the delete service
        // starts after the undo delay.
        assertFalse(rows(activity).containsKey("Alice Martin"));
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        Intent delete = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.rootuninstaller.ACTION_DELETE_THREADS", delete.getAction());
    }

    @Test
    public void secretBoxAsksForItsPatternBeforeItShows() throws Exception {
        MainActivity activity = start(true);
        java.util.ArrayList<Group> groups = new com.mivavan.smsplus.model.Groups(app).getGroups();
        // Finds the page of group id 2, the locked secret group, by its position among the groups.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id == 2L) activity.selectPage(i);
        }
        idle();
        GroupFragment fragment = activity.getCurrentGroupFragment();
        assertTrue(fragment.mGroup.mLock);
        // While locked, the list is invisible and search is hidden.
        assertEquals(View.INVISIBLE, fragment.mListView.getVisibility());
        assertFalse(menuItem(activity, R.id.action_search).isVisible());

        // First use: the pattern is created.
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        ActivityController<LockPatternActivity> creator = Robolectric.buildActivity(LockPatternActivity.class, create).setup();
        LockPatternView creatorView = findPatternView(creator.get().getWindow().getDecorView());
        // The pattern is drawn twice, once to enter it and once to confirm it.
        draw(creatorView, 0, 1, 2, 5, 8);
        draw(creatorView, 0, 1, 2, 5, 8);
        assertTrue(creator.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creator.get()).getResultCode());
        // The creator's result is handed back so the app stores the pattern.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, shadowOf(creator.get()).getResultIntent());
        idle();

        // Then it is checked: a wrong pattern keeps the box shut, the right one opens it.
        fragment.mPrePatternView.findViewById(R.id.txt_secret_view).performClick();
        idle();
        assertEquals(View.VISIBLE, fragment.mPatternView.getVisibility());
        // The left column and bottom middle dot are not the stored pattern, so the box stays
        // locked.
        draw(fragment.mLockPatternView, 0, 3, 6, 7);
        assertTrue(fragment.mGroup.mLock);
        assertEquals(View.INVISIBLE, fragment.mListView.getVisibility());
        draw(fragment.mLockPatternView, 0, 1, 2, 5, 8);
        assertFalse(fragment.mGroup.mLock);
        assertEquals(View.VISIBLE, fragment.mListView.getVisibility());
        assertTrue(menuItem(activity, R.id.action_search).isVisible());

        // With a secret timeout, coming back after it has run out locks the box again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.timeout_secret_screen_key), "30000").commit();
        CONFIG.setLastVisibleSecretScreen(app, System.currentTimeMillis() - 10000);
        controller.pause().resume();
        idle();
        assertFalse(fragment.mGroup.mLock);
        CONFIG.setLastVisibleSecretScreen(app, System.currentTimeMillis() - 60000);
        controller.pause().resume();
        idle();
        assertTrue(fragment.mGroup.mLock);
        assertEquals(View.INVISIBLE, fragment.mListView.getVisibility());
        assertEquals(View.GONE, fragment.mPatternView.getVisibility());
    }

    private static LockPatternView findPatternView(View view) {
        // Depth-first search that returns the first LockPatternView found.
        if (view instanceof LockPatternView) return (LockPatternView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LockPatternView found = findPatternView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void groupEditorSavesTheGroupAndHandsItBack() throws Exception {
        MainActivity activity = start(true);
        shadowOf(activity).clickMenuItem(R.id.action_edit_group);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupEditor.class.getName(), edit.getComponent().getClassName());
        GroupEditor editor = Robolectric.buildActivity(GroupEditor.class, edit).setup().get();
        // The extra is the fragment's own Group under Robolectric, so its state is copied first.
        Group before = new Group.Builder().build();
        // Saves the id and flags now, because the editor changes the same Group object the extra
        // holds.
        before.id = ((Group) edit.getParcelableExtra("mGroup")).id;
        before.flags = ((Group) edit.getParcelableExtra("mGroup")).flags;

        ((EditText) editor.findViewById(R.id.group_label)).setText("Friends");
        Switch master = (Switch) editor.findViewById(R.id.notif_master_cb);
        // Each notification setting is inverted, so the check below does not depend on its
        // starting value.
        master.setChecked(!master.isChecked());
        editor.findViewById(R.id.notif_vibrate_parent).performClick();
        editor.findViewById(R.id.notif_light_parent).performClick();
        editor.findViewById(R.id.notification_sound_parent).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // Going back saves the group and sets the result with is_removed false.
        editor.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertFalse(result.getBooleanExtra("is_removed", true));
        Group saved = DbHelper.getInstance(app).getGroup(before.id);
        assertEquals("Friends", saved.label);
        assertEquals(!before.isNotificationMaster(), saved.isNotificationMaster());
        assertEquals(!before.isNotificationVibrate(), saved.isNotificationVibrate());
        assertEquals(!before.isLight(), saved.isLight());
        assertEquals(sound.toString(), saved.soundUri);

        // Passing the result back must rename both the fragment's group and the first tab.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        idle();
        assertEquals("Friends", activity.getCurrentGroupFragment().mGroup.label);
        assertEquals("Friends", ((TextView) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0)).getText().toString());
    }

    @Test
    public void scheduledListShowsMessagesAndASwipeDeletesOneAndCancelsItsAlarm() throws Exception {
        DbHelper db = DbHelper.getInstance(app);
        // Stored with type 6, no thread and no device id, one hour ahead, in group 1.
        Mess mess = new Mess.Builder().setNumber("+15550001111").setBody("Happy birthday!").setType(6)
                .setGroupId(1L).setThreadId(-1).setIdOnDevice(-1).setDate(System.currentTimeMillis() + 3600000L).build();
        db.insertSecretMess(mess);
        // The scheduler broadcast arms the alarm for the stored message.
        SchedulerReciverMess.broadcast(app, "com.rootuninstaller.sms_start_scheduler");
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        MainActivity activity = start(true);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.main_tabs);
        // The scheduled list is the last tab.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        idle();
        ListView list = findShownList(activity.findViewById(R.id.main_content));
        assertEquals(1, list.getCount());
        assertEquals("Happy birthday!", text(list.getChildAt(0), R.id.body));
        // its new-message button opens the composer without a group, the composer's scheduling path
        activity.findViewById(R.id.main_new_item).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        // Without a group extra the composer takes its scheduling path; it is built to check that
        // it starts.
        assertNull(compose.getParcelableExtra("mGroup"));
        Robolectric.buildActivity(ComposeActivity.class, compose).setup();

        float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
        // A swipe from right to left removes the row from the list, but the message stays in the
        // database until the undo delay ends.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() * 0.9f, y);
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.5f, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() * 0.1f, y);
        idle();
        assertEquals(0, list.getCount());
        assertEquals(1, db.getScheduledMessagesExceptSecret().size());
        // After just over five seconds the message is deleted and its alarm is cancelled.
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertTrue(db.getScheduledMessagesExceptSecret().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
