/*
 * Follows a font choice from the picker's web page to the relaunched main screen. After the
 * providers are registered and the app is set as the default SMS package, the picker opens and its
 * web fragment is found. The page's JavaScript bridge is then called directly to apply a font,
 * which must be stored in CONFIG and make the picker finish with RESULT_OK. A settings page next
 * receives that result; it must clear the cached typeface and start the main activity, whose
 * startup loads the typeface again.
 */
package com.mivavan.smsplus.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.ui.settings.BaseSettingFragment;
import com.mivavan.smsplus.ui.settings.WrapperActivity;
import com.mivavan.smsplus.util.CONFIG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class FontPickerTest {

    @Test
    public void pickedFontIsStoredAndAppliedAfterTheRelaunch() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // Set before any screen starts, so each screen here sees the app as the default SMS
        // package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        FontPicker picker = Robolectric.buildActivity(FontPicker.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FontPicker.WebViewFragment page = null;
        // The web fragment is found by type, because the manager may hold other fragments besides
        // it.
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof FontPicker.WebViewFragment) page = (FontPicker.WebViewFragment) f;
        }
        assertNotNull(page);
        // the catalog page holds a JavaScript bridge, so it comes over HTTPS only
        assertTrue(shadowOf((WebView) page.getView().findViewById(R.id.wv)).getLastLoadedUrl().startsWith("https://"));

        // the page's JavaScript calls App.onApply(name, url, type); type 1 is a system font
        new FontPicker.WebViewFragment.JsInterface(page).onApply("serif", "", "1");
        // The looper is drained so that any work posted by onApply is done before the stored font
        // and the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CONFIG.getFont(app).type);
        assertEquals("serif", CONFIG.getFont(app).name);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // the app page that started the picker takes the result and relaunches the main screen
        WrapperActivity settings = Robolectric.buildActivity(WrapperActivity.class,
                new Intent(app, WrapperActivity.class).putExtra("f", 0)).setup().get();
        // The fragment comes from the framework fragment manager, not the support one, and sits in
        // R.id.content.
        BaseSettingFragment f = (BaseSettingFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The result is delivered straight to the fragment rather than through the activity.
        f.onActivityResult(13, Activity.RESULT_OK, null);
        // Clearing the cached typeface makes the next screen build it again from the stored font.
        assertNull(FontFactory.getInstance().getCacheTypeFace());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, relaunch).setup();
        // Starting the main activity from the relaunch intent must rebuild the typeface cache from
        // the stored choice.
        assertNotNull(FontFactory.getInstance().getCacheTypeFace());
    }
}
