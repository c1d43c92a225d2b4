/*
 * Robolectric tests for CONFIG's night mode, call and contact intents, and SIMUtils' text sending.
 * Each test drives the helpers with the application context and checks the outcome through
 * Robolectric's shadows: the latest toast, the next started activity, or the last text sent by the
 * default SmsManager.
 */
package com.mivavan.smsplus.util;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.SmsManager;

import android.provider.ContactsContract;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nightModeFollowsItsActivation() {
        // With activation 0 the test expects isInNightMode to echo the last setInNightMode value,
        // true and then false.
        CONFIG.NIGHT_MODE.setNightModeActivation(app, 0);
        CONFIG.NIGHT_MODE.setInNightMode(app, true);
        assertTrue(CONFIG.NIGHT_MODE.isInNightMode(app));
        CONFIG.NIGHT_MODE.setInNightMode(app, false);
        assertFalse(CONFIG.NIGHT_MODE.isInNightMode(app));

        // Activation 2 must report night mode even though the flag was just set to false.
        CONFIG.NIGHT_MODE.setNightModeActivation(app, 2);
        assertTrue(CONFIG.NIGHT_MODE.isInNightMode(app));

        Calendar now = Calendar.getInstance();
        // Minutes since midnight: at 14:30 this is 870, so the window set below runs from 869 to
        // 872; Math.max keeps the start at 0 just after midnight.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        CONFIG.NIGHT_MODE.setNightModeActivation(app, 3);
        CONFIG.NIGHT_MODE.setCustomNightModeInfo(app, Math.max(0, minute - 1), minute + 2);
        assertTrue(CONFIG.NIGHT_MODE.isInNightMode(app));
        // Once the custom window is cleared, activation 3 alone no longer gives night mode.
        CONFIG.NIGHT_MODE.invalidateCustomNightModeInfo(app);
        assertFalse(CONFIG.NIGHT_MODE.isInNightMode(app));
    }

    @Test
    public void customNightWindowMustEndAfterItStarts() {
        CONFIG.NIGHT_MODE.setCustomNightModeInfo(app, 60, 360);
        // The later start of 1320 against an end of 360 is refused with a toast, leaving the
        // stored window at 60 to 360.
        CONFIG.NIGHT_MODE.setCustomNightModeInfo(app, 1320, 360);
        assertEquals(app.getString(R.string.night_time_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(60, CONFIG.NIGHT_MODE.getCustomNightModeInfo(app).startTime);
        assertEquals(360, CONFIG.NIGHT_MODE.getCustomNightModeInfo(app).endTime);
    }

    @Test
    public void nightColoursAreDarkerOnlyAtNight() {
        int color = Color.rgb(200, 100, 50);
        assertEquals(color, CONFIG.NIGHT_MODE.getColorInNightMode(false, color));
        int night = CONFIG.NIGHT_MODE.getColorInNightMode(true, color);
        float[] hsv = new float[3];
        Color.colorToHSV(night, hsv);
        // For rgb(200, 100, 50) the HSV value is the largest channel, 200/255 ≈ 0.78, so the night
        // colour must come out below 0.39, under half that brightness.
        assertTrue(hsv[2] < Color.red(color) / 255f * 0.5f);
    }

    @Test
    public void startCallDialsValidNumbersOnly() {
        CONFIG.CALL.startCall(app, "+15551234");
        // getNextStartedActivity removes the intent it returns, so the assertNull below sees only
        // what the invalid call started.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15551234", call.getDataString());

        CONFIG.CALL.startCall(app, "not a number");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void simTextFallsBackToTheDefaultSmsManager() {
        SIMUtils.sendTextMessage(app, "+15550001", null, "hello", null, null, 0);
        // ShadowSmsManager records the last sendTextMessage call, so the address and body prove
        // the message went through the default manager.
        assertEquals("+15550001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void contactBadgeShowsTheCardOfAKnownNumberElseAddsIt() {
        DeviceProviders.register();
        DeviceProviders.addContact("Ann", "+15550003");
        Conv known = new Conv();
        known.addItem(new ConvItem("+15550003"));
        // A number present in the contacts yields a QuickContact intent; one that is not, below,
        // yields the show-or-create action with a tel: URI for that number.
        CONFIG.addContact(app, known);
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, card.getAction());

        Conv stranger = new Conv();
        stranger.addItem(new ConvItem("+15550004"));
        CONFIG.addContact(app, stranger);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals("tel:+15550004", add.getDataString());
    }
}
