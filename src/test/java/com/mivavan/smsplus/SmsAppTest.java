/*
 * Checks two pieces of app-wide behaviour under Robolectric. Analytics hits are detected in the
 * log lines captured by ShadowLog under the GAv4 tag, and one entry of the shared static map is
 * cleared by its number.
 */
package com.mivavan.smsplus;

import android.app.Activity;
import android.graphics.Bitmap;

import com.mivavan.smsplus.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmsAppTest {

    private static String hits() {
        StringBuilder sb = new StringBuilder();
        // Joins every message logged under GAv4, so that one contains check can match a hit
        // anywhere in the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void analyticsOfActivitiesReachTheAppTracker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.setAnalyticActionBar(activity, "on");
        String hits = hits();
        // The joined log doubles as the failure message, so a failing run shows every hit that was
        // recorded.
        assertTrue(hits, hits.contains("ea=Action bar fill color"));
    }

    @Test
    public void clearInfoMapDropsOnlyThatNumber() {
        Bitmap a = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The same bitmap sits under two keys, which shows that clearInfoMap removes entries by
        // number and not by value.
        SmsApp.mInfoMap.put("+100", a);
        SmsApp.mInfoMap.put("+200", a);
        SmsApp.clearInfoMap("+100");
        assertNull(SmsApp.mInfoMap.get("+100"));
        assertNotNull(SmsApp.mInfoMap.get("+200"));
    }
}
