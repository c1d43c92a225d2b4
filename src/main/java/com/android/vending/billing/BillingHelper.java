/*
 * Tracks ownership of in-app products and subscriptions through the store's in-app billing
 * service, and caches each product's state as an int preference keyed by its SKU. The static
 * recheck methods bind a one-shot connection, query the owned items, rewrite the cache, run an
 * optional callback and unbind. An instance binds a long-lived connection with connect(). buy()
 * and subs() return -1 until the asynchronous callback has set mService. processPurchaseResult()
 * records the product named in the purchase screen's result, and release() unbinds only once the
 * connection is up.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.mivavan.util.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingHelper extends ContextWrapper {
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    public static String BINDING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static int REQUEST_KEY = 10;

    public static int STATE_UNKNOWN = -1;
    public static int STATE_NON_PURCHASED = 0;
    public static int STATE_PURCHASED = 1;

    public BillingHelper(Context base) {
        super(base);
    }

    /**
     * Reads the int cached under the given key. A key that was never written reads as
     * STATE_NON_PURCHASED, so STATE_UNKNOWN comes back only if it was stored explicitly.
     */
    public static int getPurchaseState(Context context, String response) {
        return PrefUtils.getInt(context, response, STATE_NON_PURCHASED);
    }

    /**
     * Gives the same result as isPurcharsed, read from the local cache without contacting the
     * billing service.
     */
    public static boolean isAwesome(Context context, String sku) {
        return isPurcharsed(context, sku);
    }

    public static boolean isPurcharsed(Context context, String sku) {
        return getPurchaseState(context, sku) == STATE_PURCHASED;
    }

    /**
     * Refreshes the cache asynchronously: the work happens in onServiceConnected after the bind
     * succeeds, so callers see updated values only once update has run.
     */
    public static void recheckPurchase(Context context, final Runnable update, final String sku) {
        final Context con = context;
        ServiceConnection service = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // API version 3 with a null continuation token fetches one page of owned
                    // in-app items for this package.
                    Bundle ownedItems = mService.getPurchases(3, con.getPackageName(), INAPP, null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Only a RESPONSE_CODE of 0 touches the cache; other codes leave it unchanged
                    // but still run update. Only the requested sku is cleared before the owned
                    // SKUs are marked. With sku x and owned list [a, x], both a and x end as 1.
                    // With owned list [a], x falls back to 0 and a becomes 1, while any other
                    // cached SKU keeps its value.
                    if (response == 0) {
                        PrefUtils.clearPref(con, sku);
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            String skuInList = ownedSkus.get(i);
                            updateCachePurchasePreference(con, skuInList, STATE_PURCHASED);
                        }

                    }
                    if (update != null)
                        update.run();
                    // This connection is used once, so it unbinds itself after the callback has
                    // run.
                    con.unbindService(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // Restricting the intent to the store package makes it explicit, which bindService
            // requires for service intents on newer platform releases.
            Intent serviceIntent =  new Intent(BINDING_ACTION).setPackage("com.android.vending");
            context.bindService(serviceIntent, service, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            if (update != null)
                update.run();
        }
    }

    public static void recheckPurchase(Context context, String sku) {
        recheckPurchase(context, null, sku);
    }

    /**
     * Same flow as recheckPurchase, but it queries the subs item type; subscription states share
     * the same preference keys as in-app products.
     */
    public static void recheckSubs(Context context, final Runnable update, final String sku) {
        final Context con = context;
        ServiceConnection service = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    Bundle ownedItems = mService.getPurchases(3, con.getPackageName(), SUBS, null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        PrefUtils.clearPref(con, sku);
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            String skuInList = ownedSkus.get(i);
                            updateCachePurchasePreference(con, skuInList, STATE_PURCHASED);
                        }
                    }
                    if (update != null)
                        update.run();
                    con.unbindService(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            Intent serviceIntent = new Intent(BINDING_ACTION).setPackage("com.android.vending");
            context.bindService(serviceIntent, service, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            if (update != null)
                update.run();
        }
    }

    public static void recheckSubs(Context context, String sku) {
        recheckSubs(context, null, sku);
    }

    /**
     * Writes state using the SKU as the preference key; both recheck paths and
     * processPurchaseResult store through here.
     */
    static void updateCachePurchasePreference(Context context, String sku, int state) {
        PrefUtils.setInt(context, sku, state);
    }

    /**
     * Set and cleared only by the mServiceConn callbacks, so it stays null between connect() and
     * the service connecting.
     */
    IInAppBillingService mService;
    boolean mIsConnected = false;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A dropped service connection resets both fields, so buy() and subs() return -1 until
            // the platform reconnects.
            mService = null;
            mIsConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            mIsConnected = true;
        }
    };

    /**
     * Returns immediately; isConnected() turns true only later, in onServiceConnected.
     */
    public void connect() {
        Intent serviceIntent = new Intent(BINDING_ACTION).setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Unbinding a connection that was never registered throws, hence the guard; the fields are
     * left as they are.
     */
    public void release() {
        if (mIsConnected) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Returns -1 when not connected, -2 when the remote call or launching the purchase screen
     * fails, and otherwise the RESPONSE_CODE from the buy-intent bundle. A response without a
     * BUY_INTENT launches nothing. The SKU doubles as the developer payload, and the result
     * arrives in the activity's onActivityResult with requestCode.
     */
    public int buy(String SKU, Activity activity, int requestCode) {
        Bundle buyIntentBundle;
        int response = -1;

        if (mService == null) {
            return response;
        }
        try {
            buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(),
                    SKU, INAPP, SKU);
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null && pendingIntent.getIntentSender() != null) {
                // The empty fill-in Intent and the three zeros leave the sender's intent and flags
                // unchanged.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            response = -2;
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            response = -2;
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same contract and return codes as buy(), but it requests the subs item type.
     */
    public int subs(String SKU, Activity activity, int requestCode) {
        Bundle buyIntentBundle;
        int response = -1;

        if (mService == null) {
            return response;
        }

        try {
            buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(),
                    SKU, SUBS, SKU);

            response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null && pendingIntent.getIntentSender() != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }


        } catch (RemoteException e) {
            response = -2;
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            response = -2;
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Pass the Intent that onActivityResult delivers for a purchase. Returns false and leaves the
     * cache alone when INAPP_PURCHASE_DATA is not JSON with a productId. For example,
     * {"productId":"x"} caches x as 1.
     */
    public boolean processPurchaseResult(Intent data) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String sku = jo.getString("productId");
            updateCachePurchasePreference(this, sku, STATE_PURCHASED);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
