/*
 * Robolectric tests of the per-number options screen, ActivityOptionConv, which openOptions
 * reaches from an open conversation. Blocking is checked end to end: after confirmation the device
 * thread is gone and its messages sit in DbHelper's group-3 tables. Pressing block again on a
 * fresh screen moves them back. Other tests check that block does nothing unless this app is the
 * default SMS app, and that vibrate, light, sound and the notification switch are stored per
 * number through CONFIG.
 */
package com.mivavan.smsplus.ui.conv;

import static com.mivavan.smsplus.ui.conv.ConvTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CompoundButton;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.util.CONFIG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConvOptionsTest {

    @Before
    public void setUp() {
        ConvTestSupport.setUp();
    }

    /** Opens the per-number options the way the conversation's options panel does. */
    private static ActivityController<ActivityOptionConv> openOptions() {
        ConvActivity conv = open(group(1), deviceThread(NUMBER), null).get();
        conv.toogleMenu();
        idle();
        // color_picker starts the options screen for a result, and its recorded intent is used to
        // build ActivityOptionConv with the same extras.
        conv.findViewById(R.id.color_picker).performClick();
        Intent i = shadowOf(conv).getNextStartedActivityForResult().intent;
        ActivityController<ActivityOptionConv> a = Robolectric.buildActivity(ActivityOptionConv.class, i).setup();
        layout(a.get());
        return a;
    }

    @Test
    public void blockMovesThreadToSpamTablesAndUnblockMovesItBack() {
        addSms(NUMBER, "buy now", 1000000000000L, 1);
        addSms(NUMBER, "last chance", 2000000000000L, 1);
        DbHelper db = DbHelper.getInstance(ctx());

        ActivityController<ActivityOptionConv> options = openOptions();
        // This click only shows the question; recreate() follows before it is answered.
        options.get().findViewById(R.id.conv_menu_option_block).performClick();
        idle();
        // Rotated while it asks: the recreated screen drops the question and blocks nothing.
        ActivityOptionConv a = options.recreate().get();
        idle();
        assertNull(a.getFragmentManager().findFragmentByTag(OptionConvFragment.BlockDialogFragment.class.getSimpleName()));
        assertNotNull(deviceThread(NUMBER));
        // The recreated window has to be laid out again before its controls can be found.
        layout(a);
        a.findViewById(R.id.conv_menu_option_block).performClick();
        idle();
        DialogFragment ask = (DialogFragment) a.getFragmentManager()
                .findFragmentByTag(OptionConvFragment.BlockDialogFragment.class.getSimpleName());
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After confirmation the provider holds no messages and no thread for the number.
        assertTrue(smsBodies(null).isEmpty());
        assertNull(deviceThread(NUMBER));
        // The thread is now found under group 3. getInboxSpamMessCursor returns its messages
        // newest first, the reverse of smsBodies' date ASC order.
        long spamThread = db.getThread(NUMBER, 3L).id;
        assertEquals(Arrays.asList("last chance", "buy now"), column(db.getInboxSpamMessCursor(spamThread, 3L), "_body"));
        assertTrue(a.isFinishing());

        // A new screen for the blocked number, started with _number and mGroup. This time block
        // acts as unblock and shows no confirmation dialog.
        Intent i = new Intent(ctx(), ActivityOptionConv.class).putExtra("_number", NUMBER)
                .putExtra("mGroup", group(1));
        ActivityOptionConv again = Robolectric.buildActivity(ActivityOptionConv.class, i).setup().get();
        layout(again);
        again.findViewById(R.id.conv_menu_option_block).performClick();
        idle();

        // Unblocking restores both messages to the provider, recreates the device thread and
        // leaves no group-3 thread.
        assertEquals(Arrays.asList("buy now", "last chance"), smsBodies(null));
        assertNotNull(deviceThread(NUMBER));
        assertNull(db.getThread(NUMBER, 3L));
    }

    @Test
    public void blockingNeedsTheDefaultSmsApp() {
        addSms(NUMBER, "hi", 1000000000000L, 1);
        ActivityOptionConv a = openOptions().get();
        // Set only after the screen is open, so the check happens at the moment block is pressed.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");

        a.findViewById(R.id.conv_menu_option_block).performClick();
        idle();

        // No confirmation appears, and the message stays in the provider.
        assertNull(a.getFragmentManager().findFragmentByTag(OptionConvFragment.BlockDialogFragment.class.getSimpleName()));
        assertEquals(Arrays.asList("hi"), smsBodies(null));
    }

    @Test
    public void notificationSoundVibrateAndLedAreSetPerNumber() {
        addSms(NUMBER, "hi", 1000000000000L, 1);
        Group inbox = group(1);
        // The current values are read first, so the assertions hold whatever the defaults are:
        // each click must flip its setting.
        boolean vibrate = CONFIG.isVibrateOn(ctx(), inbox, NUMBER);
        boolean light = CONFIG.isLightOn(ctx(), inbox, NUMBER);
        ActivityOptionConv a = openOptions().get();

        a.findViewById(R.id.conv_menu_option_notif_enable_vibrate).performClick();
        a.findViewById(R.id.conv_menu_option_notif_enable_light).performClick();
        a.findViewById(R.id.conv_menu_option_notif_sound).performClick();
        // The sound row starts the ringtone picker for a result, and the test answers it with a
        // chosen URI.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ((CompoundButton) a.findViewById(R.id.conv_menu_option_notif_enable)).setChecked(false);

        assertEquals(!vibrate, CONFIG.isVibrateOn(ctx(), inbox, NUMBER));
        assertEquals(!light, CONFIG.isLightOn(ctx(), inbox, NUMBER));
        assertEquals(tone.toString(), CONFIG.getSoundUri(ctx(), inbox, NUMBER));
        // Switching notifications off affects only NUMBER; another number keeps them on.
        assertFalse(CONFIG.isNotificationOn(ctx(), inbox, NUMBER));
        assertTrue(CONFIG.isNotificationOn(ctx(), inbox, "5550000"));
    }
}
