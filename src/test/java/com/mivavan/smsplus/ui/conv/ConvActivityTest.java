/*
 * Robolectric tests that drive the conversation screen as a user would and then check what comes
 * out: the SmsManager shadow, the device SMS provider, DbHelper's own tables, the clipboard,
 * started intents and the rows the list shows. Each test seeds messages through ConvTestSupport
 * and opens ConvActivity, either by tapping the first thread in MainActivity or by building it
 * with the extras the app passes. It then clicks views or menu actions. Nearly every action is
 * followed by idle(), so queued main-looper work, including the AsyncTasks made synchronous in
 * setUp, has run before anything is asserted.
 */
package com.mivavan.smsplus.ui.conv;

import static com.mivavan.smsplus.ui.conv.ConvTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.colorpicker.ColorPickerSwatch;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.view.ComposeView;
import com.mivavan.smsplus.view.ConvView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvActivityTest {

    /**
     * Runs before every test, so no test depends on another having prepared the environment.
     */
    @Before
    public void setUp() {
        ConvTestSupport.setUp();
    }

    /**
     * The ListView sits inside the ConvView with id actConvList, so the lookup goes through that
     * view rather than the whole window.
     */
    private static ListView list(Activity a) {
        return (ListView) ((ConvView) a.findViewById(R.id.actConvList)).findViewById(R.id.list_view);
    }

    /**
     * Throws ClassCastException if the id in that row isn't a TextView, and NullPointerException
     * if the row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only fills the compose box; sending needs a separate click on btnSend.
     */
    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.composeEditText)).setText(text);
    }

    /** The conversation row tapped in MainActivity opens the thread. */
    private static ConvActivity openFromMainActivity() throws Exception {
        // CacheConv keeps a static sInstance, and clearing it by reflection stops this
        // MainActivity from picking up an instance built by an earlier test in the same JVM.
        java.lang.reflect.Field cache = com.mivavan.smsplus.ui.box.CacheConv.class.getDeclaredField("sInstance");
        cache.setAccessible(true);
        cache.set(null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = null;
        // Polls up to 200 times at 20 ms, about 4 seconds, until the list has at least one row
        // beyond its header views. Each pass runs the looper and searches the window again, since
        // the ListView may not exist yet.
        for (int i = 0; i < 200 && (rows == null || rows.getChildCount() <= rows.getHeaderViewsCount()); i++) {
            Thread.sleep(20);
            idle();
            rows = find(main.findViewById(R.id.main_content), ListView.class);
        }
        // The first real row's adapter position equals the header count, so 1 header gives
        // position 1. Subtracting getFirstVisiblePosition turns that into a child index, so 1 - 0
        // = 1 when the list is scrolled to the top.
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(first - rows.getFirstVisiblePosition()), first, rows.getItemIdAtPosition(first));
        // The click only records the intent MainActivity started, and building ConvActivity from
        // it gives the screen exactly the extras the app would pass.
        Intent start = shadowOf(main).getNextStartedActivity();
        ConvActivity a = Robolectric.buildActivity(ConvActivity.class, start).setup().get();
        idle();
        return a;
    }

    @Test
    public void threadShowsItsMessagesInOrderWithDatesAndStates() throws Exception {
        // The messages are inserted out of date order (2e12, 1e12, 3e12), so the assertions prove
        // the list sorts by ascending date. The last argument is the Telephony SMS type: 1 inbox,
        // 2 sent, 5 failed.
        addSms(NUMBER, "second", 2000000000000L, 2);
        addSms(NUMBER, "first", 1000000000000L, 1);
        addSms(NUMBER, "failed", 3000000000000L, 5);
        ConvActivity a = openFromMainActivity();

        List<View> rows = rows(list(a));
        assertEquals(3, rows.size());
        assertEquals("first", text(rows.get(0), R.id.msg));
        assertEquals("second", text(rows.get(1), R.id.msg));
        assertEquals("failed", text(rows.get(2), R.id.msg));
        assertFalse(text(rows.get(0), R.id.date).isEmpty());
        // Only the failed row, type 5, is checked for the status_not_send label.
        assertEquals(a.getString(R.string.status_not_send), text(rows.get(2), R.id.status));
    }

    @Test
    public void typedReplyIsSentAsSmsStoredAsSentAndShown() throws Exception {
        addSms(NUMBER, "hello", 1000000000000L, 1);
        // Opens directly with group 1's extras instead of through MainActivity, so no polling is
        // needed.
        ConvActivity a = open(group(1), deviceThread(NUMBER), null).get();
        // Another app's broadcast of the thread's update action, without extras, doesn't reach it.
        ctx().sendBroadcast(new Intent("update_conv"));
        idle();

        type(a, "on my way");
        a.findViewById(R.id.btnSend).performClick();
        idle();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertEquals("on my way", sent.getText());
        // Fires the sent PendingIntent with RESULT_OK, as the radio would report, and
        // runTaskService then runs any queued TaskService starts. Only after both does the test
        // expect the body under type = 2.
        sent.getSentIntent().send(ctx(), Activity.RESULT_OK, null);
        idle();
        runTaskService();
        assertEquals(Arrays.asList("on my way"), smsBodies("type = 2"));
        // Two rows: the seeded hello, then the newer reply.
        List<View> rows = rows(list(a));
        assertEquals(2, rows.size());
        assertEquals("on my way", text(rows.get(1), R.id.msg));
    }

    @Test
    public void replyInSecretGroupIsStoredInSecretTablesOnly() {
        DbHelper db = DbHelper.getInstance(ctx());
        // Group 2's thread is written to DbHelper's tables, not to the device provider.
        Conv secret = secretThread(NUMBER);
        ConvActivity a = open(group(2), secret, null).get();

        type(a, "hidden reply");
        a.findViewById(R.id.btnSend).performClick();
        idle();

        // The reply still goes out through SmsManager; only where it is stored differs.
        assertEquals("hidden reply", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The reply is stored in column _body under the secret thread's id with group 2, while the
        // device provider stays empty.
        assertEquals(Arrays.asList("hidden reply"), column(db.getSecretMessCursor(secret.threadId, 2L), "_body"));
        assertTrue(smsBodies(null).isEmpty());
        assertEquals("hidden reply", text(rows(list(a)).get(0), R.id.msg));
    }

    @Test
    public void replyWithPictureGoesOutAsMms() throws Exception {
        addSms(NUMBER, "send a photo", 1000000000000L, 1);
        // A real 40x30 PNG, shared through ACTION_SEND with EXTRA_STREAM and handed to
        // ConvActivity under _extra_share_intent.
        File png = new File(ctx().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        ConvActivity a = open(group(1), deviceThread(NUMBER), share).get();

        type(a, "look");
        a.findViewById(R.id.btnSend).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The MMS params aren't there after one idle, so this polls up to 100 times at 50 ms,
        // about 5 seconds.
        for (int i = 0; i < 100 && sms.getLastSentMultimediaMessageParams() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(sms.getLastSentMultimediaMessageParams());
        // With an attachment the send must go only as MMS, with no text SMS.
        assertTrue(sms.getLastSentTextMessageParams() == null);
        // newestMms reports the number and the part content types, and the PNG is expected as an
        // image/jpeg part beside the SMIL and text parts.
        assertEquals(NUMBER + " | application/smil image/jpeg text/plain", com.mivavan.smsplus.device.DeviceProviders.newestMms());
    }

    @Test
    public void messageIsCopiedForwardedSharedAndDeleted() {
        addSms(NUMBER, "keep me", 1000000000000L, 1);
        addSms(NUMBER, "drop me", 2000000000000L, 1);
        ConvActivity a = open(group(1), deviceThread(NUMBER), null).get();
        ConvView conv = (ConvView) a.findViewById(R.id.actConvList);
        ListView list = list(a);
        // Lays the list out so its row views exist before items are checked.
        rows(list);

        // Position 0 is keep me, the older message, since rows are in ascending date order.
        list.setItemChecked(0, true);
        conv.onActionItemClicked(null, new RoboMenuItem(R.id.menu_copy));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the start is checked, so anything the copy adds after the body doesn't fail the
        // test.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("keep me"));

        // The selection is set again for each action rather than assumed to survive the previous
        // one.
        list.setItemChecked(0, true);
        conv.onActionItemClicked(null, new RoboMenuItem(R.id.menu_forward));
        Intent forward = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals("ACTION_TEXT_SHARE", forward.getAction());
        assertEquals("keep me", forward.getStringExtra(Intent.EXTRA_TEXT));

        // Position 1 is drop me. Remove first shows DeleteMessageConfirm, and only its positive
        // button deletes.
        list.setItemChecked(1, true);
        conv.onActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
        idle();
        confirm(a, "DeleteMessageConfirm");
        assertEquals(Arrays.asList("keep me"), smsBodies(null));
    }

    @Test
    public void threadIsDeletedFromToolbarMenu() {
        addSms(NUMBER, "old", 1000000000000L, 1);
        // A second number's thread shows that the delete touches only the open thread.
        addSms("5559999", "other thread", 1000000000000L, 1);
        ConvActivity a = open(group(1), deviceThread(NUMBER), null).get();

        a.getConvBar().getMenu().performIdentifierAction(R.id.action_delete_thead, 0);
        idle();
        confirm(a, "DeleteThreadConfirm");

        assertEquals(Arrays.asList("other thread"), smsBodies(null));
        // Once the thread is gone, the screen finishes itself.
        assertTrue(a.isFinishing());
    }

    /**
     * Finds the support-library dialog fragment by tag, presses its positive button and drains the
     * looper. It throws NullPointerException if no fragment with that tag exists.
     */
    private static void confirm(ConvActivity a, String tag) {
        android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag(tag);
        ((android.app.AlertDialog) d.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void colourSchemePickerChangesThreadColour() {
        addSms(NUMBER, "hi", 1000000000000L, 1);
        ConvActivity a = open(group(1), deviceThread(NUMBER), null).get();

        a.toogleMenu();
        idle();
        a.findViewById(R.id.color_scheme).performClick();
        idle();
        // The picker is a platform DialogFragment, so it is looked up in getFragmentManager, not
        // the support manager that holds the delete dialogs.
        DialogFragment picker = (DialogFragment) a.getFragmentManager().findFragmentByTag("color_scheme");
        // find returns the first swatch in depth-first order, which is why the expected colour
        // below is index 0 of the palette.
        ColorPickerSwatch swatch = find(picker.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class);
        swatch.performClick();
        idle();

        // The palette comes from the group's type. The chosen colour must be saved for the number
        // in DbHelper and also applied to the open Conv.
        int chosen = (Integer) com.mivavan.smsplus.style.ColorGenerator.getListColor(group(1).type).getColors().get(0);
        assertEquals(chosen, DbHelper.getInstance(ctx()).getNumberOptions(NUMBER).color);
        assertEquals(chosen, a.mConv.getResolvedColor());
    }

    @Test
    public void templateFromTextCollectionIsInsertedIntoReply() {
        addSms(NUMBER, "hi", 1000000000000L, 1);
        ConvActivity a = open(group(1), deviceThread(NUMBER), null).get();
        ComposeView compose = (ComposeView) a.findViewById(R.id.compose_view);

        // Starts TextPuzzleActivity for a result. The test builds that activity from the recorded
        // intent, taps its first text and hands the result back by hand.
        a.onPickTextPuzzle(compose);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        TextPuzzleActivity puzzle = Robolectric.buildActivity(TextPuzzleActivity.class, pick).setup().get();
        idle();
        ListView texts = (ListView) puzzle.findViewById(R.id.list);
        rows(texts);
        texts.performItemClick(texts.getChildAt(0), 0, texts.getItemIdAtPosition(0));
        assertTrue(puzzle.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(puzzle).getResultCode());

        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(puzzle).getResultIntent());
        idle();
        // Checks only that the compose box now contains OK, the text the first template is
        // expected to hold.
        assertTrue(((EditText) a.findViewById(R.id.composeEditText)).getText().toString().contains("OK"));
    }
}
