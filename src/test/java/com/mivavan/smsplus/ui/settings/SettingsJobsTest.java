/*
 * Checks that each settings page stores its values where CONFIG and the other readers look for
 * them, and that pages open one another. Pages are WrapperActivity instances chosen by the int
 * extra "f". After each build or click the helpers idle the main looper and drain the
 * started-activity queue, so each assertion sees only the intents its own step caused. Changes to
 * some settings make the app start MainActivity again, which assertRelaunched checks. mainLook
 * renders a fresh main screen so that visual settings can be compared as strings.
 */
package com.mivavan.smsplus.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.robolectric.RuntimeEnvironment;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;
import com.mivavan.about.About;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.font.FontPicker;
import com.mivavan.smsplus.receiver.TaskReceiver;
import com.mivavan.smsplus.ui.Feedback;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.PrefUtils;
import com.mivavan.util.LocaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // Several settings act only when the app is the default SMS package, so the fake telephony
        // reports it as such.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Drains every queued started activity, so the next nextStarted call returns only what later
     * steps start.
     */
    private void clearStarted() {
        while (nextStarted() != null) ;
    }

    /**
     * Opens the settings page with index f, and discards the intents the page started while
     * loading.
     */
    private WrapperActivity page(int f) {
        WrapperActivity a = Robolectric.buildActivity(WrapperActivity.class,
                new Intent(app, WrapperActivity.class).putExtra("f", f)).setup().get();
        idle();
        clearStarted();
        return a;
    }

    private static BaseSettingFragment fragment(Activity a) {
        return (BaseSettingFragment) a.getFragmentManager().findFragmentById(R.id.content);
    }

    private static Preference pref(Activity a, int key) {
        return fragment(a).findPreference(a.getString(key));
    }

    private static void click(Activity a, Preference p) {
        // Preference clicks need the screen they belong to; idling lets the click's listeners and
        // any activity start finish.
        p.performClick(fragment(a).getPreferenceScreen());
        idle();
    }

    private void assertRelaunched() {
        Intent i = nextStarted();
        assertNotNull(i);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }

    /** The toolbar and status bar colours the main screen draws with the stored settings. */
    private String mainLook() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Joins the toolbar colour and the status bar colour as "toolbar/status", so two looks
        // differ whenever either colour differs.
        return ((ColorDrawable) main.getToolBar().getBackground()).getColor() + "/" + main.getWindow().getStatusBarColor();
    }

    @Test
    public void hubOpensFromItsManifestEntryAndRowsOpenThePages() {
        // The system settings action for this package must resolve to the settings hub through the
        // manifest.
        Intent settings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        assertEquals(SettingsActivityNew.class.getName(),
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        SettingsActivityNew hub = Robolectric.buildActivity(SettingsActivityNew.class, settings).setup().get();
        int[] rows = {R.id.txt_setting_app, R.id.txt_setting_mms, R.id.txt_setting_privacy,
                R.id.txt_setting_dual_sim, R.id.txt_setting_information, R.id.txt_setting_backup};
        // Row i of the hub opens page i, so the six rows map to pages 0 to 5.
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            Intent started = nextStarted();
            assertEquals(WrapperActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(i, started.getIntExtra("f", -1));
            // every page loads its preference XML
            assertTrue(fragment(page(i)).getPreferenceScreen().getPreferenceCount() > 0);
        }
        hub.findViewById(R.id.txt_setting_feedback).performClick();
        assertEquals(Feedback.class.getName(), nextStarted().getComponent().getClassName());

        // the backup page's rows open the other backup pages
        WrapperActivity backup = page(5);
        // The first six rows of backup page 5 open pages 6 to 11, and each of those pages uses its
        // fragment's title resource as the window title.
        for (int i = 0; i < 6; i++) {
            click(backup, fragment(backup).getPreferenceScreen().getPreference(i));
            Intent started = nextStarted();
            assertEquals(WrapperActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(6 + i, started.getIntExtra("f", -1));
            WrapperActivity open = page(6 + i);
            assertEquals(open.getString(fragment(open).getTitleRes()), open.getTitle().toString());
            assertTrue(fragment(open).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void appPageChangesReachConfigAndTheMainScreen() {
        WrapperActivity a = page(0);
        String filled = mainLook();

        ListPreference size = (ListPreference) pref(a, R.string.message_font_size_key);
        // Font scale 1.2 is stored and reported both as the text scale and as the configuration's
        // fontScale, and the app is started again.
        size.setValue("1.2");
        assertRelaunched();
        assertEquals(1.2f, CONFIG.getScaleText(app), 0.001f);
        assertEquals(1.2f, CONFIG.getFont(app).fontScale, 0.001f);

        CheckBoxPreference header = (CheckBoxPreference) pref(a, R.string.pref_date_header_key);
        boolean before = CONFIG.isShowDateHeader(app);
        click(a, header);
        assertEquals(!before, CONFIG.isShowDateHeader(app));
        click(a, header);
        assertEquals(before, CONFIG.isShowDateHeader(app));

        CheckBoxPreference fill = (CheckBoxPreference) pref(a, R.string.pref_style_color_key);
        // Toolbar colour fill starts out checked; turning it off changes the main screen's look.
        assertTrue(fill.isChecked());
        click(a, fill);
        assertFalse(CONFIG.isFillToolbarColor(app));
        assertRelaunched();
        String notFilled = mainLook();
        assertFalse(filled.equals(notFilled));

        ListPreference night = (ListPreference) pref(a, R.string.pref_night_mode_key);
        // Value "2" turns night mode on and changes the look; "0" turns it off and brings back the
        // unfilled look exactly.
        night.setValue("2");
        assertTrue(CONFIG.NIGHT_MODE.isInNightMode(app));
        assertRelaunched();
        assertFalse(notFilled.equals(mainLook()));
        night.setValue("0");
        assertFalse(CONFIG.NIGHT_MODE.isInNightMode(app));
        assertRelaunched();
        assertEquals(notFilled, mainLook());
        night.setValue("1");
        assertRelaunched();

        // custom hours: the row shows up, its dialog stores the hours, then the app relaunches
        night.setValue("3");
        // Value "3" starts nothing yet, because the custom hours are picked first.
        assertEquals(null, nextStarted());
        Preference custom = pref(a, R.string.pref_key_night_mode_custom_time);
        assertNotNull(custom);
        click(a, custom);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        com.mivavan.smsplus.view.DualTimePicker picker =
                (com.mivavan.smsplus.view.DualTimePicker) dialog.findViewById(R.id.pick_time_night_mode);
        picker.setStartTime(0);
        // The range runs from minute 0 to minute 1439 (24*60-1), covering the whole day, so night
        // mode is on whatever the current time is.
        picker.setEndTime(24 * 60 - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, CONFIG.NIGHT_MODE.getCustomNightModeInfo(app).startTime);
        assertTrue(CONFIG.NIGHT_MODE.isInNightMode(app));
        assertRelaunched();

        // the font row opens the font picker
        click(a, pref(a, R.string.pref_key_font));
        assertEquals(FontPicker.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void notificationQuickReplyWearAndDeliveryRowsReachConfig() throws Exception {
        WrapperActivity a = page(0);
        // The notification content setting starts at 0, and setting "2" is read back as the int 2.
        assertEquals(0, CONFIG.getNotificationDataSettings(app));
        ((ListPreference) pref(a, R.string.pref_notification_content_key)).setValue("2");
        assertEquals(2, CONFIG.getNotificationDataSettings(app));
        // Both quick-reply options start off, and one click on each turns it on.
        assertFalse(CONFIG.getExpandQuickReply(app) || CONFIG.isPopupWithSound(app));
        click(a, pref(a, R.string.pref_quick_reply_expand_key));
        click(a, pref(a, R.string.pref_quick_reply_sound_key));
        assertTrue(CONFIG.getExpandQuickReply(app) && CONFIG.isPopupWithSound(app));

        WrapperActivity privacy = page(2);
        click(privacy, pref(privacy, R.string.pref_secret_wear_key));
        assertTrue(CONFIG.isSecrectOnWear(app));
        WrapperActivity mms = page(1);
        click(mms, pref(mms, R.string.pref_sms_delivery_report_key));
        assertTrue(CONFIG.SMSMMS.isSMSDeliveryReports(app));

        // the night-mode start and end broadcasts come from outside the app
        assertTrue(app.getPackageManager().getReceiverInfo(new ComponentName(app, TaskReceiver.class), 0).exported);
    }

    @Test
    public void languageAndAboutFromTheInformationPage() {
        WrapperActivity a = page(4);
        ListPreference language = (ListPreference) fragment(a).findPreference(LocaleUtil.LANGUAGE);
        // Choosing German stores "de" and starts the app again; a main screen built afterwards
        // uses a German configuration.
        language.setValue("de");
        assertRelaunched();
        assertEquals("de", LocaleUtil.getLangCode(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        // The default locale is process-wide, so it is set back to US to keep later tests
        // unaffected.
        Locale.setDefault(Locale.US);

        // The About row is the second preference on the information page.
        Preference about = fragment(a).getPreferenceScreen().getPreference(1);
        click(a, about);
        assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mmsRowsAreReadBackThroughMmsSettings() {
        WrapperActivity a = page(1);
        ((EditTextPreference) pref(a, R.string.pref_mmsc_key)).setText("http://mmsc.example/mms");
        ((EditTextPreference) pref(a, R.string.pref_mms_proxy_key)).setText("proxy.example");
        ((EditTextPreference) pref(a, R.string.pref_mms_port_key)).setText("8080");
        // Settings.get reads the three MMS rows back, showing that the page stores them where the
        // MMS code looks.
        com.mivavan.smsplus.mms.Settings s = com.mivavan.smsplus.mms.Settings.get(app, true);
        assertEquals("http://mmsc.example/mms", s.getMmsc());
        assertEquals("proxy.example", s.getMmsProxy());
        assertEquals("8080", s.getMmsPort());
        // The MMSC row shows the stored address as its summary.
        assertEquals("http://mmsc.example/mms", pref(a, R.string.pref_mmsc_key).getSummary());

        // a reopened page shows the stored values
        assertEquals("8080", ((EditTextPreference) pref(page(1), R.string.pref_mms_port_key)).getText());
    }

    @Test
    public void patternLockIsSetChangedAndClearedAndTheTimeoutStored() {
        WrapperActivity a = page(2);
        SecuritySettingFragment f = (SecuritySettingFragment) fragment(a);
        CheckBoxPreference lock = (CheckBoxPreference) pref(a, R.string.pref_screen_lock);

        // set: turning the lock on asks for a new pattern
        click(a, lock);
        Intent create = nextStarted();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        // A pattern is stored directly, so the result handler finds one.
        Settings.Security.setPattern(app, "1234".toCharArray());
        f.onActivityResult(17, Activity.RESULT_OK, null);
        assertTrue(CONFIG.APP_SCREEN_LOCK.hasLockApp(app));

        // change: the pattern row checks the old pattern, then asks for a new one
        click(a, pref(a, R.string.pk_pattern_edt));
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, nextStarted().getAction());
        // An OK result with code 18, which answers the compare request, leads straight to creating
        // a new pattern.
        f.onActivityResult(18, Activity.RESULT_OK, null);
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, nextStarted().getAction());

        // clear: turning the lock off needs no pattern
        click(a, lock);
        // Turning the lock off starts nothing and clears the lock.
        assertEquals(null, nextStarted());
        assertFalse(CONFIG.APP_SCREEN_LOCK.hasLockApp(app));

        // a cancelled creation leaves the lock off
        Settings.Security.setPattern(app, null);
        click(a, lock);
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, nextStarted().getAction());
        // With no stored pattern, a cancelled creation leaves the box unchecked.
        f.onActivityResult(17, Activity.RESULT_CANCELED, null);
        assertFalse(lock.isChecked());
        // Reading with a default of true shows that false was actually stored, not merely missing.
        assertFalse(PrefUtils.getBoolean(app, R.string.pref_screen_lock, true));

        ((ListPreference) pref(a, R.string.timeout_secret_screen_key)).setValue("60000");
        // The timeout row's string "60000" is read back as the int 60000.
        assertEquals(60000, CONFIG.getSecretTimeout(app));
    }
}
