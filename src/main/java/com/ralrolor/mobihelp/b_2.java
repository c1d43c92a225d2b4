package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.about.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Public facade of the help-desk SDK, with the calls the about screens make: custom data, the
 * support screen and the rate prompt. The SDK's own screens are not in the app, so support opens
 * the help desk's web page, carrying the custom data as query parameters.
 */
public class b_2 {

    private static final Map<String, String> sCustomData = new LinkedHashMap<String, String>();

    /** Adds a custom data field sent with the next support request. */
    public static void a(String key, String value) {
        synchronized (sCustomData) {
            sCustomData.put(key, value);
        }
    }

    /** Opens the support screen. */
    public static void a(Context context) {
        Uri.Builder uri = Uri.parse(context.getString(R.string.support_url)).buildUpon();
        synchronized (sCustomData) {
            for (Map.Entry<String, String> e : sCustomData.entrySet()) {
                if (e.getValue() != null) {
                    uri.appendQueryParameter(e.getKey(), e.getValue());
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Rate prompt: rate in the store, send feedback to support, or not now. */
    public static void d(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mobihelp_rating_dialog_title)
                .setMessage(R.string.mobihelp_rating_dialog_text)
                .setPositiveButton(R.string.mobihelp_rating_dialog_rate_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.mobihelp_rating_dialog_feedback_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a(activity);
                    }
                })
                .setNegativeButton(R.string.mobihelp_rating_dialog_not_now_button, null)
                .show();
    }
}
