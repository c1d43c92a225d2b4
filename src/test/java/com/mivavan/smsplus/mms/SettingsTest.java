/*
 * Checks that Settings keeps the MMS values it last read. Strings written under the MMS settings
 * page's preference keys stay unseen by the cached instance until get is called with true. After
 * that call, the MMSC, proxy and port match the stored strings and agree with CONFIG.getMmsc.
 */
package com.mivavan.smsplus.mms;

import android.content.Context;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void readsWhatTheMmsSettingsPageStoredAfterReload() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds an instance while nothing is stored yet, so the plain get below returns a cache
        // made before the writes.
        Settings.get(context, true);
        // The MMS settings page stores its rows under these keys.
        PrefUtils.setString(context, context.getString(R.string.pref_mmsc_key), "http://mmsc.example/mms");
        PrefUtils.setString(context, context.getString(R.string.pref_mms_proxy_key), "10.0.0.1");
        PrefUtils.setString(context, context.getString(R.string.pref_mms_port_key), "8080");

        // Without the true flag, get hands back that earlier instance, so its MMSC is still empty.
        assertEquals("", Settings.get(context).getMmsc());
        Settings settings = Settings.get(context, true);
        assertEquals("http://mmsc.example/mms", settings.getMmsc());
        assertEquals("10.0.0.1", settings.getMmsProxy());
        assertEquals("8080", settings.getMmsPort());
        assertEquals(CONFIG.getMmsc(context), settings.getMmsc());
    }
}
