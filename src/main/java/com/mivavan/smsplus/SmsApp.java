/*
 * Holds process-wide state shared by the app's screens: an event bus, an avatar cache, the last
 * known location, and a foreground flag that the activity lifecycle calls switch. Its helpers
 * announce conversation, group and download changes by broadcast, and refresh the conversation
 * cache first where a group changed. onCreate runs the parent setup, then sets up crash reporting,
 * the mail library debug switches, the avatar size and the analytics proxy, and finally
 * initializes downloads.
 */
package com.mivavan.smsplus;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import com.android.mms.util.DownloadManager;
import com.mivavan.smsplus.backup.preferences.Preferences;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.box.CacheConv;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.FabricHelper;
import com.fsck.k9.mail.K9MailLib;
import com.squareup.otto.Bus;

import java.util.List;

public class SmsApp extends MultiDexApp {

    public static final Bus bus = new Bus();

    static LocationManager mLocationManager;
    public static Location mLastLocation;

    /**
     * Keyed by number string and sized by bitmap data in KiB, as BitmapLruCache defines.
     */
    public static LruCache mInfoMap = new BitmapLruCache();

    /**
     * Avatar size in pixels; it is 0 until onCreate reads the head_size dimension.
     */
    public static int HEAD_SIZE = 0;

    /**
     * True between view_resumed and the next view_paused, view_stopped or view_destroy.
     */
    private static boolean _from_forceground;
    public static boolean converData = false;

    /**
     * Drops the cached avatar of a number, so it is built again from fresh contact data.
     */
    public static void clearInfoMap(String key) {
        if (key != null)
            mInfoMap.remove(key);
    }

    public static boolean getConvertData() {
        return converData;
    }

    public static boolean isForceground() {
        return _from_forceground;
    }

    public static void retrieveLocation(final Context context) {
        // Runs only while no location is known; each call made before the thread sets one starts
        // another thread.
        if (mLastLocation == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (SmsApp.mLocationManager == null)
                        SmsApp.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Only enabled providers matching an empty Criteria are asked. The first one
                    // with a non-null last known location wins; if none has one, mLastLocation
                    // stays null.
                    List<String> providers = SmsApp.mLocationManager.getProviders(new Criteria(), true);
                    for (String provider : providers) {
                        Location location = SmsApp.mLocationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            SmsApp.mLastLocation = location;
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it, unlike the
     * other helpers, which use the system-wide sendBroadcast.
     */
    public static void sendBroadcastConv(Context context, long convId) {
        Intent intent = new Intent("update_conv");
        intent.putExtra("_id", convId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBroadcastDownloadDone(Context context, Group group) {
        Intent intent = new Intent("DOWNLOAD_DONE");
        intent.putExtra("mGroup", group);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcastDownloadDone(Context context, NumberOptions option) {
        Intent intent = new Intent("DOWNLOAD_DONE_CONV");
        intent.putExtra("_option", option);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcastUpdate(Context context, Group group, long _previous) {
        // A negative _previous skips the cache eviction and only broadcasts.
        if (_previous >= 0)
            CacheConv.getInstance(context).remove(group.getKeyCache(_previous));
        Intent intent = new Intent("update_group");
        intent.putExtra("mGroup", group);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcastUpdate(Context context, Group group, Conv conv) {
        CacheConv cache = CacheConv.getInstance(context);
        // The conversation is cached again under the group's key, and if that fails the old entry
        // is still removed. A null conv leaves the cache untouched, but the broadcast is still
        // sent.
        try {
            if (conv != null) {
                // Cached under this group's key, which the group's list looks up.
                conv.groupId = group.id;
                cache.remove(group.getKeyCache(conv.id));
                cache.put(conv);
            }
        } catch (Exception e) {
            cache.remove(group.getKeyCache(conv.id));
        }
        Intent intent = new Intent("update_group");
        intent.putExtra("mGroup", group);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcastUpdateActionBarConv(Context context, String working) {
        Intent intent = new Intent(ConvActivity.UPDATE_ACTION_BAR_CONV);
        intent.putExtra("EXTRA_WORKING", working);
        context.sendBroadcast(intent);
    }

    public static void setCheckConvertData(boolean checkConvertData) {
        converData = checkConvertData;
    }

    public static void view_destroy(BaseActivity bs) {
        _from_forceground = false;
    }

    public static void view_paused(BaseActivity bs) {
        _from_forceground = false;
    }

    public static void view_resumed(BaseActivity bs) {
        _from_forceground = true;
    }

    public static void view_stopped(BaseActivity bs) {
        _from_forceground = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FabricHelper.get(getApplicationContext()).setup();

        final Preferences pref = new Preferences(this);

        // enabled() reads the preference on each query, so a change to the log setting applies
        // without a restart; debugSensitive always reports false.
        K9MailLib.setDebugStatus(new K9MailLib.DebugStatus() {
            @Override
            public boolean enabled() {
                return pref.isAppLogDebug();
            }

            @Override
            public boolean debugSensitive() {
                return false;
            }
        });
        HEAD_SIZE = getResources().getDimensionPixelSize(R.dimen.head_size);
        // Goes through MultiDexApp.setAnalyticProxy, which binds the proxy to this application and
        // stores it.
        setAnalyticProxy(new AnalyticProxyImpl());
        DownloadManager.init(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
