/*
 * Opens outside activities from any Context: a web URL (given directly or as a string resource), a
 * prefilled email, or a package's store page with a referrer appended. Each method adds NEW_TASK
 * and CLEAR_TASK to its intent and catches every Throwable, so a missing handling app only prints
 * a stack trace.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.smsplus.R;

public class Intents {

    public static void openMivaVanSupport(Context context) {
        openUrl(context, R.string.antteksupport_url);
    }

    public static void openUrl(Context context, int stringId) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(stringId)));
            // NEW_TASK lets a context that is not an activity start the activity, and together
            // with it CLEAR_TASK clears the target task before the activity starts.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(myIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the resource version, but takes the URL string itself.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(myIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void startEmailIntent(Context context, String email, String title, String body) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("plain/text");
            // EXTRA_EMAIL takes an array of addresses; here it holds the single given one.
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, body);
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(send);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context does nothing; otherwise this app's own store page is opened.
     */
    public static void startMarketAppActivity(Context context) {
        if (context != null) {
            startMarketAppActivity(context, context.getPackageName());
        }
    }

    public static void startMarketAppActivity(Context context, String packageName) {
        try {
            // app_file_url is a format string, filled in with packageName as its argument.
            String url = context.getString(R.string.app_file_url, packageName);

            // The "&" requires the formatted url to already have a query. %3D and %26 encode "="
            // and "&", so both utm values stay inside the one referrer parameter. For example,
            // "com.mivavan.smsplus" gives
            // "&referrer=utm_source%3Dcom.mivavan.smsplus%26utm_campaign%3DMivaVan". utm_source is
            // always this app's package, not packageName.
            url += "&referrer=utm_source%3D" + context.getPackageName() + "%26utm_campaign%3DMivaVan";

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
