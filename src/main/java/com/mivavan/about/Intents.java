/*
 * Static launchers for browser, email, store listing, support and plain activity screens. Most of
 * them catch any Throwable and only print it, so a failed launch shows nothing to the user. The
 * support launcher instead falls back to a URL, and startActivity reports success as a boolean.
 * Intents built here, other than in startActivity, carry NEW_TASK and CLEAR_TASK so that a
 * non-activity context can launch them.
 */
package com.mivavan.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.analytics.AnalyticApp;
import com.ralrolor.mobihelp.b_2;

public class Intents {

    /**
     * Takes a string resource id, not a URL; the resource's text is parsed as the URI.
     */
    public static void openUrl(Context context, int url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context
                    .getString(url)));
            // NEW_TASK lets a non-activity context start the activity. Combined with CLEAR_TASK,
            // it clears the target's existing task before the activity starts.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void startEmailIntent(Context context,
                                        String email, String subject, String text) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            // EXTRA_EMAIL expects an array, so the single address is wrapped.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{email});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context does nothing; otherwise this opens the listing for this app's own package.
     */
    public static void startMarketAppActivity(Context context) {
        if (context != null)
            startMarketAppActivity(context, context.getPackageName());
    }

    /**
     * Formats the market pattern resource with packageName, then appends a URL-encoded referrer
     * naming this app as utm_source. For package com.foo, the suffix begins
     * &referrer=utm_source%3Dcom.foo%26utm_campaign%3D.
     */
    public static void startMarketAppActivity(Context context, String packageName) {
        try {
            String url = context.getString(R.string.common_market_app_pattern,
                    packageName);
            url = url
                    + "&referrer=utm_source%3D" + context.getPackageName()
                    + "%26utm_campaign%3DExamplesoft";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With AnalyticApp.API10 set, title and tags go to b_2 under the keys title and track before
     * b_2.a(context) is called. Any throw there falls back to the support_url resource. With the
     * flag unset, a fixed helpdesk address opens instead.
     */
    public static void openMivaVanSupport(Context context, String title, String tags) {
        if (AnalyticApp.API10) {
            try {
                b_2.a("title", title);
                b_2.a("track", tags);
                b_2.a(context);
            } catch (Throwable e) {
                openUrl(context, R.string.support_url);
            }
        } else {
            openUrl(context, "https://helpdesk.examplesoft.example");
        }
    }

    public static void openMivaVanStore(Context context) {
        String mStore = "http://m.examplesoft.example/play?";
        // The integer resource picks the link variant: 1 and 2 select alternates, and any other
        // value keeps the default. The package name is then appended as the query string.
        switch (context.getResources()
                .getInteger(R.integer.mivavan_store)) {
            case 1:
                mStore = "http://m.examplesoft.example/amazon?";
                break;
            case 2:
                mStore = "http://m.examplesoft.example/samsung?";
                break;
        }

        openUrl(context, mStore + context.getPackageName());
    }

    /**
     * Starts clazz explicitly in the given context without extra flags. It returns false instead
     * of throwing when the start fails, for example for an activity missing from the manifest.
     */
    public static boolean startActivity(Context context, Class clazz) {
        try {
            context.startActivity(new Intent(context, clazz));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }
}
